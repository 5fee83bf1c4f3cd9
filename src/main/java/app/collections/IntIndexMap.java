/*
 * Keeps int values in a values array parallel to the base table's keys and states arrays. Any code
 * that places a key at an index must place its value at that same index.
 */
package app.collections;

/**
 * Open-addressing hash map from int keys to int values (an index by key).
 */
public class IntIndexMap extends AbstractHashMap {

    protected transient int[] values;

    public IntIndexMap(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    /** The value of key, or 0 when it is absent. */
    public int get(final int key)
    {
        final int index = findIndex(key);
        return index < 0 ? 0 : values[index];
    }

    /** Stores val under key; returns the previous value, or 0 for a new key. */
    public int put(final int key, final int val)
    {
        // A non-negative index is a free slot for a new key. A negative one encodes an existing
        // key's slot as -index - 1, so it is decoded back and the old value returned.
        int index = insertionIndex(key);
        int retval = 0;
        boolean newkey = index >= 0;
        if (!newkey) {
            index = -index - 1;
            retval = values[index];
        }
        byte state = states[index];
        keys[index] = key;
        states[index] = 1;
        values[index] = val;
        if (newkey)
            incrementSize(state == 0);
        return retval;
    }

    @Override
    public Object clone() {
        IntIndexMap c = (IntIndexMap) super.clone();
        c.values = values.clone();
        return c;
    }

    @Override
    protected void resize(int arrayLength)
    {
        int[] keys_ = this.keys;
        int length = keys_.length;
        int[] vals_ = this.values;
        byte[] states_ = this.states;
        this.keys = new int[arrayLength];
        this.values = new int[arrayLength];
        this.states = new byte[arrayLength];
        // Each full old slot is reinserted into the new arrays. Free and removed slots are
        // dropped.
        while (length-- > 0)
        {
            if (states_[length] == 1)
            {
                int idx_ = insertionIndex(keys_[length]);
                keys[idx_] = keys_[length];
                values[idx_] = vals_[length];
                states[idx_] = 1;
            }
        }
    }

    @Override
    protected int initCapacity(int desired)
    {
        int capacity = super.initCapacity(desired);
        values = new int[capacity];
        return capacity;
    }
}
