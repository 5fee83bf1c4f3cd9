/*
 * Maps int keys to byte values in three parallel arrays (keys, states, values) that share one slot
 * index, using the probing inherited from the parent class to choose slots. Writes go through
 * insertionIndex, then putAt stores the entry and calls incrementSize, which may call resize to
 * rebuild all three arrays. Reads, equality, hashing, text output and serialization all walk the
 * occupied slots through forEachEntry with an EntryVisitor.
 */
package app.collections;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Open-addressing hash map from int keys to byte values.
 */
public class IntByteHashMap extends AbstractHashMap {

    protected transient byte[] values;
    private final EntryVisitor putter = new EntryVisitor() {
        @Override
        public boolean visit(final int key, final byte val) {
            put(key, val);
            return true;
        }
    };

    /**
     * Stores the value at the slot returned by {@link #insertionIndex(int)};
     * returns the previous value, or 0 for a new key.
     */
    private byte putAt(final int key, final byte val, final int idx_)
    {
        byte retval;
        boolean newkey = true, added = false;
        int index = idx_;
        // A negative index means the key is already stored at -idx_ - 1 (for example, -4 means
        // slot 3), so the old value is returned and the size is left unchanged.
        if (idx_ < 0) {
            newkey = false;
            retval = values[(index = -idx_ - 1)];
        } else
            retval = 0;
        // The state is read before it is overwritten, so a key placed in a never-used slot (state
        // 0) lowers the free count, while one placed in a removed slot (state 2) does not.
        byte state = states[index];
        keys[index] = key;
        states[index] = 1;
        values[index] = val;
        if (newkey) {
            added = state == 0;
            incrementSize(added);
        }
        return retval;
    }
    /**
     * Visits every entry; returns false if the visitor stopped the visit.
     */
    public boolean forEachEntry(final EntryVisitor visitor)
    {
        byte[] arr_ = this.states;
        int[] keys_ = this.keys;
        byte[] vals_ = this.values;
        int non_null_elems_ = 0;
        // Walks the slots from last to first, so entries come out in slot order, not insertion
        // order; non_null_elems_ stays 0, so every slot is checked.
        for (int index = keys_.length ; index-- > non_null_elems_ ; )
        {
            if (arr_[index] == 1)
                if ( ! visitor.visit(keys_[index], vals_[index]))
                    return false;
        }
        return true;
    }
	public byte get(final int key) {
        final int index = findIndex(key);
        // An absent key and a stored 0 both return 0; use containsKey to tell them apart.
        return index < 0 ? (byte) 0 : values[index];
	}

    public byte put(final int key, final byte val)
    {
        return putAt(key, val, insertionIndex(key));
    }

    @Override
    public Object clone() {
        IntByteHashMap c = (IntByteHashMap) super.clone();
        c.values = values.clone();
        return c;
    }

    public IntByteHashMap() {}

    public IntByteHashMap(int initialCapacity)
    {
        super(initialCapacity);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntByteHashMap)) return false;
        IntByteHashMap geom = (IntByteHashMap) o;
        if (geom.size() != size()) return false;
        return forEachEntry(new EqualityVisitor(geom));
    }

    @Override
    public int hashCode() {
        final HashSumVisitor generator = new HashSumVisitor();
        forEachEntry(generator);
        return generator.getSum();
    }

    @Override
    protected void resize(int arrayLength)
    {
        int[] keys_ = this.keys;
        int length = keys_.length;
        byte[] vals_ = this.values;
        byte[] states_ = this.states;
        // The new arrays are installed before reinserting because insertionIndex probes this.keys
        // and this.states; since those start all free, it returns a non-negative slot for each
        // distinct key.
        this.keys = new int[arrayLength];
        this.values = new byte[arrayLength];
        this.states = new byte[arrayLength];
        while (length-- > 0)
        {
            if (states_[length] == 1)
            {
                int key_ = keys_[length];
                int idx_ = insertionIndex(key_);
                keys[idx_] = key_;
                values[idx_] = vals_[length];
                states[idx_] = 1;
            }
        }
    }

    @Override
    protected int initCapacity(int desired)
    {
        int capacity = super.initCapacity(desired);
        values = new byte[capacity];
        return capacity;
    }
    
    @Override
    public void readExternal(final ObjectInput input) throws IOException
    {
        // version byte
        input.readByte();
        // Reads the layout that writeExternal writes: a version byte, the entry count, then that
        // many key and byte pairs, each added through put.
        int len = input.readInt();
        initCapacity(len);
        while (len-- > 0)
        {
            put(input.readInt(), input.readByte());
        }
    }
    
    @Override
    public String toString() {
        // Entries appear in slot order, for example {5=3,2=-1}; the first flag keeps a comma off
        // the front.
        final StringBuilder builder = new StringBuilder("{");
        forEachEntry(new EntryVisitor() {
            private boolean first = true;
            @Override
            public boolean visit(int key, byte val) {
                if (first) first = false;
                else
                    builder.append(",");
                builder.append(key);
                builder.append("=");
                builder.append(val);
                return true;
            }
        });
        return builder.append("}").toString();
    }
    
    @Override
    public void writeExternal(final ObjectOutput output) throws IOException {
        // version byte
        output.writeByte(0);
        output.writeInt(size);
        ObjectWriterVisitor visitor = new ObjectWriterVisitor(output);
        // A false result means ObjectWriterVisitor caught an IOException; it is rethrown after the
        // count has already been written.
        if ( ! forEachEntry(visitor))
            throw visitor.writeError ;
    }
    
    private static final class EqualityVisitor implements EntryVisitor {
    
        private final IntByteHashMap map;

        EqualityVisitor(final IntByteHashMap toCheck) {
            this.map = toCheck;
        }

        private final boolean bytesEqual(byte a, byte b) {
            return a == b;
        }

        @Override
        public final boolean visit(final int key, final byte val) {
            // The findIndex check is needed because get returns 0 for an absent key, which would
            // otherwise match a stored 0. With equal sizes and unique keys, matching every entry
            // in one direction proves the maps equal.
            return map.findIndex(key) >= 0 && bytesEqual(val, map.get(key));
        }
    }

    private final class HashSumVisitor implements EntryVisitor {

        private int sum = 0;
        public int getSum() {
            return this.sum;
        }

        @Override
        public final boolean visit(final int key, final byte val) {
            // Summing makes the result independent of slot order, so equal maps with different
            // capacities get the same hash.
            sum += hasher.hash(key) ^ HashMathUtil.multiplyBy31(val);
            return true;
        }
    }
}
