package app.collections;

/**
 * Backing key array maintenance for int-keyed hash classes, with the lookup
 * and insertion probing. Slot states: 0 free, 1 full, 2 removed.
 */
public abstract class AbstractHashMap extends PrimitiveHashTable implements IntHasher {

    protected transient int[] keys;

    protected IntHasher hasher = this;

    /**
     * Creates a deep copy of my internal array
     */
    @Override
    public Object clone() {
        AbstractHashMap c = (AbstractHashMap) super.clone();
        c.keys = this.keys.clone();
        return c;
    }

    @Override
    protected void removeEntry(final int index)
    {
        keys[index] = 0;
        super.removeEntry(index);
    }
    
    @Override
    protected int initCapacity(int desired)
    {
        int capacity = super.initCapacity(desired);
        keys = new int[capacity];
        return capacity;
    }

    public AbstractHashMap() {}

    public AbstractHashMap(int initialCapacity)
    {
        super(initialCapacity);
    }
    
    public AbstractHashMap(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }
    
    @Override
    public final int hash(int key)
    {
        return HashMathUtil.multiplyBy31(key);
    }
    
	public boolean containsKey(final int object) {
        return findIndex(object) >= 0;
	}

    /**
     * @return the index of the key, or -1 if it is absent
     */
    protected int findIndex(final int entry )
    {
        int index_ = -1;
        byte[] states_ = states;
        int[] keys_ = keys;
        int length_ = states_.length;
        final int hash_ = hasher.hash(entry) & 0x7FFFFFFF ;
        index_ = hash_ % length_;
        byte state_ = states_[index_];

        if (state_ == 0) return -1;
        if (state_ == 1 && keys_[index_] == entry) return index_;

        // double hashing step
        int probe_ = 1 + (hash_ % (length_ - 2));
        
        do {
            index_ -= probe_;
            if (index_ < 0) {
                index_ += length_;
            }
            state_ = states_[index_];
            if (state_ == 0) return -1;
        } while (state_ == 2 || keys_[index_] != entry);

        return states_[index_] == 0 ? -1 : index_;
    }
    
    /**
     * @return the slot to insert the key into, or {@code -index - 1}
     *         if the key is already stored at index
     */
    protected int insertionIndex(final int entry)
    {
        byte[] states_ = states;
        int[] keys_ = keys;
        final int length_ = states_.length;
        final int hash_ = hasher.hash(entry) & 0x7FFFFFFF;
        int index = hash_ % length_;
        
        byte state_ = states_[index];
        
        if (state_ == 0) {
            return index;
        }
        if (state_ == 1 && keys_[index] == entry) {
            return -index - 1;
        }
        // double hashing step
        final int probe_ = 1 + (hash_ % (length_ - 2));

        if (state_ != 2) {
            do {
                index -= probe_;
                if (index < 0) {
                    index += length_;
                }
            } while (states_[index] == 1 && keys_[index] != entry);
        }
        
        if (states_[index] == 1)
            return -index - 1;         // already stored
        else {
            state_ = states_[index];
            if (state_ == 2) {
                // reuse the removed slot unless the key is stored further down the chain
                int startingPlaceHolder = index;
                while (state_ != 0 && (state_ == 2 || keys_[index] != entry)) {
                    index -= probe_;
                    if (index < 0) {
                        index += length_;
                    }
                    state_ = states_[index];
                }
                return state_ == 1 ? -index - 1 : startingPlaceHolder;
            } else
                return index;
        }
    }

}
