package app.collections;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the hash tables: keeps the size, the free slot count and the
 * thresholds that decide when the table is resized.
 * <p>
 * This is a cloneable, externalizable object.
 */
public abstract class AbstractHashTable implements Cloneable, Externalizable {

    /** incremented when an entry is added */
	protected transient int size;

	protected transient int free;

    /**
     * Determines how full the internal table can be before we resize its
     * dimensions and re-allocate the entries
     */
    protected int threshold;

    /** how full the table is allowed to become before we re-allocate */
    protected float loadFactor;

    protected float shrinkFactor;

    protected abstract int capacity();

    /** removals left before the table is rehashed to shrink it */
    protected int countdown;

    /** when set, removals do not trigger a rehash */
    private transient boolean rehashing = false;

    private void updateThresholds(final int capacity)
    {
        threshold = Math.min(capacity - 1, (int) (capacity * loadFactor));
        free = capacity - size;
    }
    
    private void updateCountdown(final int desired)
    {
        if (shrinkFactor != 0)
            countdown = (int) (desired * shrinkFactor + 0.5f);
    }

    public void clear() {
        size = 0;
        free = capacity();
    }

    /** returns the cloned object or <code>null</code> if cloning fails */
    @Override
    public Object clone() {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * Resizes the table to fit the current number of entries.
     */
    public void rehash()
    {
        int newCapacity = TableSizes.nextSize(HashMathUtil.ceilToInt(size() / loadFactor) + 1);
        resize(newCapacity);
        updateThresholds(capacity());
        if (shrinkFactor != 0)
            updateCountdown(size());
    }

    /**
     * Grows the map enough to add the specified number of elements without
     * resizing
     * @param   quantity    number of elements to be added
     */
    public void ensureCapacity(final int quantity)
    {
        if (quantity > threshold - size())
        {
            int newCapacity = TableSizes.nextSize(HashMathUtil.ceilToInt((quantity + size()) / loadFactor) + 1);
            resize(newCapacity);
            updateThresholds(capacity());
        }
            
    }
    
    /**
     * Helper method for the most-derived class to resize its internal
     * structure.
     */
    protected abstract void resize(final int capacity);

    public boolean isEmpty() { return size == 0; }

    /**
     * Called by classes when they <b>add</b> an entry to the map.
     */
    protected final void incrementSize(final boolean entryCreated)
    {
        if (entryCreated) free--;
        if (++this.size > threshold || free == 0)
        {
            int newCapacity = this.size > threshold ? TableSizes.nextSize(capacity() << 1) : capacity();
            resize(newCapacity);
            updateThresholds(capacity());
        }
    }
    
    /**
     * Called by classes when they remove the entry at the given index.
     */
    protected void removeEntry(final int index)
    {
        size--;
        if (shrinkFactor != 0)
        {
            int shrink = --countdown;
            if (rehashing || shrink > 0) return;
            rehash();
        }
    }

    /**
     * Called by the child to establish a starting capacity.
     * @return  The true capacity to be used for the arrays
     */
    protected int initCapacity(final int desired)
    {
        int capacity = TableSizes.nextSize(desired);
        updateThresholds(capacity);
        updateCountdown(desired);
        return capacity;
    }

    public int size() { return size; }

    @Override
    public void readExternal(final ObjectInput input)
    throws IOException, ClassNotFoundException
    {
        // version byte
        input.readByte();
        float lf = this.loadFactor;
        loadFactor = input.readFloat();
        shrinkFactor = input.readFloat();
        if (lf != loadFactor) initCapacity((int) Math.ceil(10.0F / loadFactor));
    }
    
    @Override
    public void writeExternal(final ObjectOutput output) throws IOException {
        // version byte
        output.writeByte(0);
        output.writeFloat(loadFactor);
        output.writeFloat(shrinkFactor);
    }
    
    public AbstractHashTable() {
        this(10, 0.5F);
    }
  
    public AbstractHashTable( int desired, float fullness )
    {
        loadFactor = fullness;
        shrinkFactor = loadFactor;
        initCapacity(HashMathUtil.ceilToInt(desired / loadFactor));
    }

}
