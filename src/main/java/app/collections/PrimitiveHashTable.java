package app.collections;

/**
 * Hash table whose slots are tracked by a state array: 0 free, 1 full, 2 removed.
 */
public abstract class PrimitiveHashTable extends AbstractHashTable {

    protected transient byte[] states;

    public PrimitiveHashTable() {
        super();
    }

    public PrimitiveHashTable(int initialCapacity) {
        super(initialCapacity, 0.5F);
    }

    public PrimitiveHashTable(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    @Override
    protected int capacity() {
        return states.length;
    }

    @Override
    public Object clone() {
        PrimitiveHashTable c = (PrimitiveHashTable) super.clone();
        c.states = states.clone();
        return c;
    }

    @Override
    protected void removeEntry(final int index) {
        states[index] = 2;
        super.removeEntry(index);
    }

    @Override
    protected int initCapacity(int desired) {
        int capacity = super.initCapacity(desired);
        states = new byte[capacity];
        return capacity;
    }
}
