/*
 * Maps int keys to objects using two parallel arrays kept sorted by key, so lookups are binary
 * searches over the first count slots. Slots holding TOMBSTONE count as absent. gc() compacts them
 * out when needsGc is set and a method needs dense indexes, or when the arrays are full. put
 * inserts at the search position, either reusing a tombstone slot or shifting later entries right
 * and growing the arrays through ArrayHelpers.idealArraySize. append is a shortcut for keys larger
 * than every stored key. clone copies both arrays so the copies' slots are independent, while the
 * value objects themselves are shared.
 */
package app.collect;

public class SparseMap<E> implements Cloneable {
    // Placeholder value for a deleted slot; gc() compacts these away.
    private static final Object TOMBSTONE = new Object();
    /**
     * When true, the arrays may hold tombstones, so size, keyAt, valueAt and indexOfValue compact
     * first.
     */
    private boolean needsGc;
    private int[] keys;
    private Object[] values;
    /**
     * Number of used slots in keys and values, counting tombstones until gc runs; slots at or
     * beyond count are unused.
     */
    private int count;

    public SparseMap() {
        this(10);
    }

    /**
     * Two-pointer compaction, where i scans every used slot and o is the next slot to fill: values
     * [a, T, b] become [a, b] with count 2, and the vacated last slot is set to null.
     */
    private void gc() {
        int count = this.count;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for(int i = 0; i < count; ++i) {
            Object val = values[i];
            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                ++o;
            }
        }

        this.needsGc = false;
        this.count = o;
    }

    public void append(int key, E value) {
        // A key not above the current last key goes through put, which keeps the order and
        // replaces duplicates.
        if (this.count != 0 && key <= this.keys[this.count - 1]) {
            this.put(key, value);
        } else {
            // Compacting first can free enough room to avoid growing the arrays.
            if (this.needsGc && this.count >= this.keys.length) {
                this.gc();
            }

            int pos = this.count;
            if (pos >= this.keys.length) {
                int n = ArrayHelpers.idealArraySize(pos + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                this.keys = nkeys;
                this.values = nvalues;
            }

            this.keys[pos] = key;
            this.values[pos] = value;
            this.count = pos + 1;
        }
    }

    public void clear() {
        int n = this.count;
        Object[] values = this.values;

        // Values are cleared so the map no longer references them; keys stay in place because
        // count bounds every read.
        for(int i = 0; i < n; ++i) {
            values[i] = null;
        }

        this.count = 0;
        this.needsGc = false;
    }

    @Override
    public SparseMap<E> clone() {
        try {
            // super.clone copies the fields shallowly, so both arrays are cloned to keep puts on
            // one map from showing in the other.
            SparseMap<E> clone = (SparseMap) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public E get(int key) {
        return getOrDefault(key, null);
    }

    public E getOrDefault(int key, E valueIfKeyNotFound) {
        // Only the first count slots are searched; a negative result means the key is absent.
        int i = ArrayHelpers.binarySearch(this.keys, this.count, key);
        if (i < 0) {
            return valueIfKeyNotFound;
        } else {
            Object value = this.values[i];
            // A tombstone slot is treated as a missing key.
            return (E) (value == TOMBSTONE ? valueIfKeyNotFound : value);
        }
    }

    public int indexOfValue(E value) {
        if (this.needsGc) {
            this.gc();
        }

        for(int i = 0; i < this.count; ++i) {
            // Values are compared by reference, not by equals, and the first matching index or -1
            // is returned.
            if (this.values[i] == value) {
                return i;
            }
        }

        return -1;
    }

    public int keyAt(int index) {
        if (this.needsGc) {
            this.gc();
        }

        // index must lie in 0..size()-1.
        return this.keys[index];
    }

    public void put(int key, E value) {
        int i = ArrayHelpers.binarySearch(this.keys, this.count, key);
        // An existing key has its value replaced in place.
        if (i >= 0) {
            this.values[i] = value;
        } else {
            // ~i turns the search result into the insertion point that keeps keys sorted: for keys
            // [2, 5, 9] and key 7 the point is 2, and 9 moves right to give [2, 5, 7, 9].
            i = ~i;
            // A tombstone at the insertion point can be overwritten without shifting, since the
            // key order still holds.
            if (i < this.count && this.values[i] == TOMBSTONE) {
                this.keys[i] = key;
                this.values[i] = value;
            } else {
                if (this.needsGc && this.count >= this.keys.length) {
                    this.gc();
                    // gc moves entries, so the insertion point has to be searched again.
                    i = ~ArrayHelpers.binarySearch(this.keys, this.count, key);
                }

                if (this.count >= this.keys.length) {
                    int n = ArrayHelpers.idealArraySize(this.count + 1);
                    int[] nkeys = new int[n];
                    Object[] nvalues = new Object[n];
                    System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                    System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                    this.keys = nkeys;
                    this.values = nvalues;
                }

                // Entries from i to count-1 shift one slot right to open slot i.
                if (this.count - i != 0) {
                    System.arraycopy(this.keys, i, this.keys, i + 1, this.count - i);
                    System.arraycopy(this.values, i, this.values, i + 1, this.count - i);
                }

                this.keys[i] = key;
                this.values[i] = value;
                ++this.count;
            }
        }
    }

    public int size() {
        if (this.needsGc) {
            this.gc();
        }

        return this.count;
    }

    public E valueAt(int index) {
        if (this.needsGc) {
            this.gc();
        }

        Object value = this.values[index];
        return (E) value;
    }

    @Override
    public String toString() {
        // size() runs gc first, so the loop sees a compact array with no tombstones.
        if (this.size() <= 0) {
            return "{}";
        } else {
            StringBuilder strings = new StringBuilder(this.count * 28);
            strings.append('{');

            for(int i = 0; i < this.count; ++i) {
                if (i > 0) {
                    strings.append(", ");
                }

                int key = this.keyAt(i);
                strings.append(key);
                strings.append('=');
                E value = this.valueAt(i);
                // A map that contains itself is printed as a label instead of recursing without
                // end.
                if (value != this) {
                    strings.append(value);
                } else {
                    strings.append("(this Map)");
                }
            }

            strings.append('}');
            return strings.toString();
        }
    }

    public SparseMap(int initialCapacity) {
        this.needsGc = false;
        // A capacity of 0 shares the empty arrays, and the first insert grows them.
        if (initialCapacity == 0) {
            this.keys = ArrayHelpers.EMPTY_INTS;
            this.values = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            int n = ArrayHelpers.idealArraySize(initialCapacity);
            this.keys = new int[n];
            this.values = new Object[n];
        }

    }
}
