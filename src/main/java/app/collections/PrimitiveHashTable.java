/*
 * Adds the per-slot state byte array to the base hash table and keeps it in step with the base on
 * capacity, clear, clone and removal.
 */
package app.collections;

import java.util.Arrays;

/**
 * Slot-state array shared by the open-addressing tables: each slot is free (0), full (1) or
 * removed (2).
 */
public abstract class PrimitiveHashTable extends AbstractHashTable {

    protected transient byte[] states;

    public PrimitiveHashTable() {}

    public PrimitiveHashTable(int initialCapacity)
    {
        super(initialCapacity, 0.5F);
    }

    public PrimitiveHashTable(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    @Override
    protected int capacity()
    {
        // Capacity is the states array's length, which initCapacity sets.
        return states.length;
    }

    @Override
    public void clear()
    {
        super.clear();
        Arrays.fill(states, (byte) 0);
    }

    @Override
    public Object clone()
    {
        PrimitiveHashTable c = (PrimitiveHashTable) super.clone();
        c.states = states.clone();
        return c;
    }

    @Override
    protected void removeEntry(final int index)
    {
        // Marking the slot removed (2) rather than free (0) keeps probe chains through it intact,
        // so keys placed beyond it can still be found.
        states[index] = 2;
        super.removeEntry(index);
    }

    @Override
    protected int initCapacity(int desired)
    {
        int capacity = super.initCapacity(desired);
        states = new byte[capacity];
        return capacity;
    }
}
