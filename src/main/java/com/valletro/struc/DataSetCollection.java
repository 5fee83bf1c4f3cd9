package com.valletro.struc;

import app.filter.Filter2;
import com.valletro.calculator.Functions;

import java.util.Arrays;

/**
 * A data set aggregating an array of underlying data sets into one continuous
 * index space. Each index of the collection is resolved into the pair
 * [data set index, index within that data set].
 */
public class DataSetCollection extends AbstractDataSet<DataSet<?>[]>
        implements DataSetContainer {
    /**
     * Lazily created on first use. Each thread gets its own two-int pair, which the resolvers
     * overwrite on every call. A pair returned by resolveIndex or resolveIndexAt must be read
     * before the next resolve on the same thread.
     */
    private static ThreadLocal<int[]> indexBuffer;
    /**
     * A second per-thread pair for resolveIndexPair. A pair handed out to callers is therefore not
     * overwritten by the internal getters and setters running on the same thread.
     */
    private static ThreadLocal<int[]> externalIndexBuffer;
    private static final DataSet<?>[] EMPTY_DATA_SETS = new DataSet<?>[0];
    static DataSetFactory DEFAULT_FACTORY = new DefaultDataSetFactory();
    /**
     * Resolvers hold no state, so one instance of each is shared by all collections.
     */
    private static final IndexResolver EMPTY_RESOLVER = new EmptyIndexResolver();
    private static final IndexResolver SINGLE_RESOLVER = new BoundedIndexResolver();
    private static final IndexResolver PAIR_RESOLVER = new SortedIndexResolver();
    private static final IndexResolver MULTI_RESOLVER = new OffsetIndexResolver();

    /**
     * Prefix sums of the data set lengths, with dataSetCount + 1 entries. Entry i is the start of
     * data set i in the collection index space, and the last entry is the total length. Lengths 3,
     * 5 and 2 give [0, 3, 8, 10]. The resolvers read fixed entries of this array, so it must be
     * rebuilt after every change of the data set array and before the next resolve.
     */
    private volatile int[] offsets;
    private IndexResolver savedResolver;
    private byte resourceFreeMode = 0;
    private byte cachedDataType = -1;
    private int compactThreshold = -1;
    private int compactIndex = 0;
    private final int[] spareIndexPair = new int[2];
    private final int[] spareIndexPair2 = new int[2];
    private double maxValue;
    private double minValue;
    private DataSet<?>[] dataSets;
    private final DataSetFactory dataSetFactory;
    private int dataSetCount;
    private int lastDataSetIndex;
    private IndexResolver indexResolver;

    /**
     * Create an empty collection
     */
    protected DataSetCollection() {
        // Starts with no children and the default factory, which cannot create a data set yet. The
        // first data set has to come through add or appendDataSet.
        this(DataSetCollection.EMPTY_DATA_SETS, 0, 0, 1, 1, 0, 0, 0,
                DataSetCollection.DEFAULT_FACTORY);
    }

    /**
     * Resolve the {@link IndexResolver} fitting the number of the given data
     * sets.
     * 
     * @param dataSets
     *            The given array of {@link DataSet} to aggregate
     * @return The corresponding {@link IndexResolver} for the given array of
     *         data sets
     */
    static IndexResolver resolverFor(DataSet<?>[] dataSets) {
        if (dataSets == null || dataSets.length == 0) {
            return DataSetCollection.EMPTY_RESOLVER;
        }
        // The pair and single resolvers read offsets[2] and offsets[1] directly, so they are only
        // valid while the array length matches the count they were chosen for. resizeDataSets
        // picks the resolver again each time it replaces the array.
        switch (dataSets.length) {
        case 1:
            return DataSetCollection.SINGLE_RESOLVER;
        case 2:
            return DataSetCollection.PAIR_RESOLVER;
        default:
            return DataSetCollection.MULTI_RESOLVER;
        }
    }

    /**
     * Wrap the given resolver so that indices are first mapped through the
     * given sorted index data set.
     * 
     * @param paddingDataSet
     *            The sorted index data set
     * @param indexResolver
     *            The resolver to delegate to
     * @param resolveLogic
     *            True to map the index itself, false to map by padding unit
     * @return The new wrapping {@link IndexResolver}
     */
    static IndexResolver wrapResolver(DataSet<?> paddingDataSet,
            IndexResolver indexResolver, boolean resolveLogic) {
        if (resolveLogic) {
            return new DatumIndexResolver(indexResolver, paddingDataSet);
        }
        return new PaddedIndexResolver(indexResolver, paddingDataSet);
    }

    /**
     * Resolve proper capacity of the given data sets.
     * 
     * @param dataSets
     *            The given data sets
     * @param leadingOffset
     *            The leading offset
     * @param capacity
     *            The given capacity, or the auto-expand flag
     * @param unitSize
     *            The padding
     * @param paddingGroupSize
     *            The pad group size
     * @return The resolved capacity
     */
    static int resolveCapacity(final DataSet<?>[] dataSets, int leadingOffset,
            final int capacity, final int unitSize, int paddingGroupSize) {
        // auto-expand flag
        if (capacity == -992365412) {
            // Only the auto-expand flag triggers a computation. The result is length beyond
            // leadingOffset divided by units per group, clamped at 0. Total 100, leadingOffset 4,
            // unitSize 8, paddingGroupSize 2 give 96 / 4 = 24. unitSize must be at least
            // paddingGroupSize, or the integer divisor is 0 and the division throws.
            return Math.max(0, DataSetUtils.totalLength(dataSets)
                    - leadingOffset)
                    / (unitSize / paddingGroupSize);
        }
        return capacity;
    }

    /**
     * Insert a new data set to the tail of underlying collection of the data
     * set.
     * 
     * @param resetLimit
     *            True to reset limit
     * @param triggerEvent
     *            True to trigger event
     * @param addObserver
     *            True to add observer to the given data set
     */
    private void insertDataSet(DataSet<?> dataSet, boolean resetLimit,
            final boolean triggerEvent, boolean addObserver) {
        if (dataSet == null)
            throw new NullPointerException("Missing 'dataSet' to expand");

        int ldCount;

        // Padding 0 adds no capacity. Otherwise the length counts in padding/group units: length
        // 40, padding 8 and group 2 add 10.
        if (this.getPadding() == 0)
            ldCount = 0;
        else
            ldCount = dataSet.getLength()
                    / (this.getPadding() / this.getPaddingGroupSize());

        // The array is full when the last filled slot is its last slot, so it grows by exactly
        // one.
        if (this.lastDataSetIndex == this.dataSetCount - 1)
            this.resizeDataSets(this.getDataSetCount() + 1, 0, 0, -1);

        this.dataSets[++lastDataSetIndex] = dataSet;
        this.m_iCapacity += ldCount;

        // Offsets are rebuilt before compaction and before events, so that listeners resolving
        // indices see the new layout.
        this.updateOffsets();

        if (addObserver)
            dataSet.addObserver(this);

        // Compaction re-enters this method through compact. The nested check stops only once the
        // data set count falls below compactThreshold.
        this.compactIfNeeded(false);

        if (resetLimit)
            this.setLimit(-992365412);

        // Reports the newly covered range [capacity - ldCount, capacity).
        if (triggerEvent)
            this.fireDataAdded(this, this.m_iCapacity - ldCount,
                    this.m_iCapacity, this.m_iCapacity);
    }

    private final int[] getExternalIndexBuffer() {
        if (DataSetCollection.externalIndexBuffer == null)
            DataSetCollection.externalIndexBuffer = new ThreadLocal<int[]>() {
                @Override
                protected int[] initialValue() {
                    return new int[2];
                }
            };

        return DataSetCollection.externalIndexBuffer.get();
    }

    private final int[] getIndexBuffer() {
        if (DataSetCollection.indexBuffer == null)
            DataSetCollection.indexBuffer = new ThreadLocal<int[]>() {
                @Override
                protected int[] initialValue() {
                    return new int[2];
                }
            };

        return DataSetCollection.indexBuffer.get();
    }

    /**
     * Matches by identity, not equals. A data set added twice is found at its first slot.
     */
    private int indexOfDataSet(DataSet<?> ds) {
        int count = this.dataSets.length;
        for (int i = 0; i < count; i++)
            if (this.dataSets[i] == ds)
                return i;

        return -1;
    }

    /**
     * Private to log debug information.
     * 
     * @param key
     *            The debug key
     * @param message
     *            The message
     */
    static void debugLog(final String key, String message) {
        DataSetUtils.log(key + " " + message, 0);
    }

    /**
     * Resize the collection data sets, the collection might be able to shift or
     * change the pointer of the given data sets encapsulated.
     * 
     * @param newLength
     *            The new length of array collection
     * @param copyIndex
     *            The start index to copy content
     * @param delta
     *            The delta >0 for shifting to right, <0 for shifting to left
     * @param copyCount
     *            The length to copy, -1 to use actual data length
     */
    private final void resizeDataSets(final int newLength, final int copyIndex,
            final int delta, int copyCount) {
        // Builds the new array in at most two copies: the head before copyIndex, then the rest
        // shifted by delta. Inserting at 1 into 4 sets (newLength 5, delta 1) copies [0,1) and
        // then 3 sets from 1 to 2, leaving slot 1 null for the caller. Removing 2 at index 1 from
        // 5 sets (newLength 3, delta -2) copies [0,1) and then sets 3 and 4 into slots 1 and 2.
        DataSet<?>[] newDataSets = new DataSet<?>[newLength];
        if (copyCount == -1)
            copyCount = Math.min(this.dataSetCount, newLength);

        int src = copyIndex - (delta > 0 ? 0 : delta);
        int dst = (delta < 0 ? 0 : delta) + copyIndex;

        if (copyIndex == 0)
            System.arraycopy(this.dataSets, src, newDataSets, dst, copyCount);
        else {
            System.arraycopy(this.dataSets, 0, newDataSets, 0, copyIndex);
            System.arraycopy(this.dataSets, src, newDataSets, dst, copyCount
                    - copyIndex);
        }

        this.dataSets = newDataSets;
        // dataSetCount always equals the array length, while lastDataSetIndex tracks the last slot
        // the collection has filled.
        this.dataSetCount = newDataSets.length;

        // Chosen from the new length. In a sorted view the sort wrapper is kept and only its
        // delegate is swapped, so the sorted mapping survives the resize.
        IndexResolver resolver = DataSetCollection.resolverFor(newDataSets);
        // In a sorted view only the delegate of the sorting resolver is
        // replaced
        if (this.m_bSortedView)
            ((ChainedIndexResolver) this.indexResolver).setDelegate(resolver);
        else
            this.indexResolver = resolver;
    }

    /**
     * Resolve the logical index into the index pair [data set index, index
     * within the data set] using the external buffer.
     * 
     * @param index
     *            The logical index
     * @param relative
     *            Passed on to the index resolver
     * @return The un-null index pair, -1 in the pair each if non-resolvable
     */
    private final int[] resolveExternalIndex(final int index,
            boolean relative) {
        int[] pair = this.getExternalIndexBuffer();

        try {
            return this.indexResolver.resolve(this, index, pair, this.offsets,
                    relative);
        } catch (Throwable x) {
            pair[1] = -1;
            pair[0] = -1;
            DataSetCollection.debugLog(this.getDebugKey(),
                    "Unable to resolve external V2DSIdx: " + index);
        }

        return pair;
    }

    /**
     * Resolve the logical index into the index pair [data set index, index
     * within the data set].
     * 
     * @param index
     *            The logical index
     * @return The un-null array pair for resolved nested array index, the [0]
     *         to the data set index, [1] to the internal data set index as,-1
     *         in the pair each if non-resolvable.
     */
    private final int[] resolveIndex(int index) {
        int[] pair = this.getIndexBuffer();
        try {
            return this.indexResolver.resolve(this, index, pair, this.offsets,
                    false);
        } catch (Throwable x) {
            pair[1] = -1;
            pair[0] = -1;
            DataSetCollection.debugLog(this.getDebugKey(),
                    "Unable to resolve V2DSIdx: " + index);
            x.printStackTrace();
        }

        return pair;
    }

    /**
     * Resolve the logical index into the index pair [data set index, index
     * within the data set].
     * 
     * @param index
     *            The logical index
     * @return The un-null array pair for resolved nested array index, the [0]
     *         to the data set index, [1] to the internal data set index as,-1
     *         in the pair each if non-resolvable.
     */
    private final int[] resolveIndexAt(int index, boolean relative) {
        int[] pair = this.getIndexBuffer();

        try {
            return this.indexResolver.resolve(this, index, pair, this.offsets,
                    relative);
        } catch (Throwable x) {
            pair[1] = -1;
            pair[0] = -1;
            DataSetCollection.debugLog(this.getDebugKey(),
                    "Unable to resolve V2DSIdx: " + index);
            x.printStackTrace();
        }

        return pair;
    }

    /**
     * Recalculate the capacity if the given data set is contained.
     * 
     * @param dataSet
     *            The dataSet to check and update capacity if needed
     * @return True if the data set is contained and capacity is recalculated
     */
    private boolean recalculateIfContained(DataSet<?> dataSet) {
        if (this.indexOfDataSet(dataSet) != -1) {
            this.recalculateCapacity();
            return true;
        }
        return false;
    }

    /**
     * Compact the collection if compact threshold is reached; does nothing in
     * resource free mode 1.
     * 
     * @param force
     *            True to force compact with data set available
     */
    private void compactIfNeeded(final boolean force) {
        // Mode 1 never compacts, not even when forced.
        if (this.resourceFreeMode == 1)
            return;

        // A threshold of -1 disables automatic compaction, and force ignores the threshold. The
        // range always runs from compactIndex to the last data set.
        if ((this.compactThreshold != -1 && this.dataSetCount >= this.compactThreshold)
                || force)
            this.compact(this.compactIndex, this.dataSetCount - 1);
    }

    /**
     * Release the data sets and associated reference. In resource free mode 0
     * the resources of the data sets are cleared as well.
     * 
     * @param deleteObserver
     *            True to also clear the resource of the last data set
     */
    private void releaseDataSets(final boolean deleteObserver) {
        // In mode 0 observers are removed and resources are cleared, except on the last data set
        // unless deleteObserver is true. In mode 1 only the observers are removed.
        // setResourceFreeMode admits no other mode.
        if (this.dataSets != null) {
            for (int i = 0; i < this.dataSetCount; i++) {
                DataSet<?> ds = this.dataSets[i];
                if (ds == null)
                    continue;
                switch (this.resourceFreeMode) {
                case 0:
                    ds.deleteObserver(this);
                    if (deleteObserver || i != this.dataSetCount - 1)
                        this.dataSets[i].clearResource();
                    break;
                case 1:
                    ds.deleteObserver(this);
                    break;
                }
            }

            this.setOffset(0);
            this.setLimit(0);
            this.m_iCapacity = 0;
            this.dataSets = DataSetCollection.EMPTY_DATA_SETS;
            this.lastDataSetIndex = -1;
            this.dataSetCount = 0;

            this.m_bSortedView = false;
            // With the empty resolver every index resolves to [-1,-1], so the stale offsets are
            // never read.
            this.indexResolver = DataSetCollection.EMPTY_RESOLVER;
        }
    }

    /**
     * Compact the data-set by re-creating the backing store from the data sets
     * in the range [iStartIdx, iEndIdx] and replacing them by the newly created
     * data set.
     * 
     * @param iStartIdx
     *            The index to start... (inclusive)
     * @param iEndIdx
     *            The index to end... (inclusive)
     */
    private void compact(int iStartIdx, int iEndIdx) {
        DataSetUtils.logTagged("DSColl", "Compacting data-set by range ["
                + iStartIdx + "," + iEndIdx + "]: compact index ["
                + this.compactIndex + "]", 0);

        for (int k = 0; k < this.dataSets.length; k++) {
            DataSetUtils.logTagged("DSColl", "DataSet-" + k + " size "
                    + this.dataSets[k].getCapacity(), 0);
        }
        long t0 = System.currentTimeMillis();

        iStartIdx = Math.max(0, iStartIdx);
        iEndIdx = Math.min(this.dataSets.length - 1, iEndIdx);

        // Stash current limit to re-apply after compaction
        int iLimit = this.getLimit();

        int iLd = 0;
        for (int k = iStartIdx; k <= iEndIdx; k++)
            iLd += this.dataSets[k].getLength();

        int iLdCap = DataSetUtils.computeCapacity(this.m_iLdOffset, iLd,
                this.m_iPadding, this.m_iPaddingGroupSize, 1);

        DataSet<?> pDS = this.dataSetFactory.createDataSet(this, iLdCap);
        // Starting from limit 0 makes addAll append each old data set from the beginning, in index
        // order.
        pDS.setLimit(0);

        // Append old data into new data-set
        for (int k = iStartIdx; k <= iEndIdx; k++) {
            pDS.addAll(this.dataSets[k], false);
        }

        DataSetUtils.logTagged("DSColl",
                "Compacting data-set Done, taken: "
                        + ((System.currentTimeMillis() - t0) / 1e3),
                0);

        // Kick out old and insert new data-set
        this.removeDataSets(iStartIdx, iEndIdx + 1);
        this.insertDataSet(pDS, false, false, true);
        // Restoring limit
        this.recalculateCapacity();
        this.setLimit(iLimit);

        DataSetUtils.logTagged("DSColl",
                "Complete Compacting data-set Done, taken: "
                        + ((System.currentTimeMillis() - t0) / 1e3),
                0);
    }

    /**
     * Recalculate the capacity of the collection.
     */
    private void recalculateCapacity() {
        int oldMax = this.m_iCapacity;

        // Recomputed from scratch rather than adjusted. This also discards the running sum kept by
        // insertDataSet.
        this.m_iCapacity = DataSetUtils.computeCapacity(this.m_iLdOffset,
                DataSetUtils.totalLength(this.dataSets), this.m_iPadding,
                this.m_iPaddingGroupSize, 1);

        this.correctOffsetAndLimit(this.m_iCapacity);
        // A limit sitting at the old capacity follows the new capacity
        if (this.m_iLimit == oldMax)
            this.m_iLimit = this.m_iCapacity;

        this.updateOffsets();
    }

    @Override
    public void appendDataSet(DataSet<?> dataSet) {
        this.add(dataSet, true);
    }

    @Override
    public void clearDataSets() {
        this.releaseDataSets(true);
    }

    @Override
    public byte resolveDataType() {
        DataSet<?>[] dataSets = this.dataSets;
        if (dataSets != null && dataSets.length != 0) {
            // 7 is this class's own data type, so a nested collection is asked again, recursively
            // down the first data sets.
            byte dataType = dataSets[0].getDataType();
            // 7 is the type of a nested collection
            return dataType == 7 ? ((DataSetContainer) this.dataSets[0])
                    .resolveDataType() : dataType;
        }
        // -1 marks the type as not yet known. When there are no children, a throwaway data set of
        // capacity 1 from the factory supplies the type, and the result is cached.
        if (this.cachedDataType == -1) {
            DataSetFactory factory = this.dataSetFactory;
            if (factory == null)
                return this.getDataType();
            this.cachedDataType = factory.createDataSet(this, 1).getDataType();
        }
        return this.cachedDataType;
    }

    @Override
    public DataSet<?>[] getData() {
        return this.dataSets;
    }

    /**
     * Update offsets: entry i holds the total length of the data sets before
     * data set i.
     */
    final void updateOffsets() {
        int l = this.dataSetCount + 1;
        this.offsets = new int[l];
        this.offsets[0] = 0;
        for (int i = 1; i < l; i++)
            this.offsets[i] = this.offsets[i - 1] + this.dataSets[i - 1].getLength();
    }

    @Override
    public void setCompactThreshold(final int threshold) {
        this.compactThreshold = threshold;
    }

    public DataSet<?> removeDataSet(final int idx) {
        if (idx > this.dataSetCount)
            throw new IllegalArgumentException(
                    "Illegal data set 'iIdx' > " + this.dataSetCount);

        if (idx < 0)
            throw new IllegalArgumentException("Illegal data set 'iIdx' < 0");

        DataSet<?> ds = this.dataSets[idx];
        // Drops slot idx by shifting later data sets one place left.
        this.resizeDataSets(this.dataSetCount - 1, idx, -1, -1);
        this.lastDataSetIndex--;

        this.updateOffsets();
        ds.deleteObserver(this);

        return ds;
    }

    /**
     * count is an exclusive end index, not a number of data sets: (1,3) removes data sets 1 and 2.
     * The two early returns run before any range check.
     */
    public DataSet<?>[] removeDataSets(final int idx, final int count) {
        if (count == idx)
            return new DataSet<?>[0];
        if (idx + 1 == count)
            return new DataSet<?>[] { this.removeDataSet(idx) };

        if (count < idx)
            throw new IllegalArgumentException(
                    "Illegal end index < start index : (" + idx + "," + count
                            + ")");
        if (idx > this.dataSetCount)
            throw new IllegalArgumentException("Illegal start data set 'iIdx' "
                    + idx + " > " + this.dataSetCount);

        if (count > this.dataSetCount)
            throw new IllegalArgumentException("Illegal end data set 'iIdx' "
                    + count + " > " + this.dataSetCount);

        if (idx < 0)
            throw new IllegalArgumentException("Illegal start data set 'iIdx' "
                    + idx + " < 0 ");

        if (count < 0)
            throw new IllegalArgumentException(
                    "Illegal end data set 'iIdx' " + count + " < 0 ");

        int deltaLength = count - idx;
        DataSet<?>[] dataSets = new DataSet<?>[deltaLength];

        for (int i = idx; i < count; i++) {
            DataSet<?> data = this.dataSets[i];
            dataSets[i - idx] = data;
            data.deleteObserver(this);
        }

        // Observers were detached above, before the array shrinks.
        this.resizeDataSets(this.dataSetCount - deltaLength, idx, -deltaLength,
                -1);

        // Reset index of last data set
        this.lastDataSetIndex = this.lastDataSetIndex - deltaLength;

        this.updateOffsets();

        return dataSets;
    }

    /**
     * Report out of scope of the collection.
     * 
     * @param index
     *            The index out of scope
     * @param pair
     *            The index pair to resolve {@link #resolveIndex(int)}
     */
    int reportOutOfScope(final int index, int[] pair) {
        // Returns -1 so that the getters can pass it on as their value. An out-of-range read
        // therefore yields -1 in the getter's type instead of throwing.
        DataSetUtils
                .logError(
                        this,
                        this.getKey()
                                + "out of viewable scope:"
                                + index
                                + "(map->{" + pair[0] + ","
                                + pair[1] + "}, accum->{"
                                + Arrays.toString(this.offsets) + "})");
        return -1;
    }

    @Override
    public final void addDatum(double datum, boolean triggerEvent) {
        this.addDatum(datum, this.resolveDataType(), triggerEvent);
    }

    @Override
    public boolean addDatum2B(byte datum, final boolean triggerEvent) {
        int requirement = this.determineSize(1);

        // Rise size on full max
        if (this.getRemaining() - requirement < 0)
            this.ensureCapacity(this.getCapacity()
                    + this.dataSetFactory.getChunkSize(this));

        int iAdr = this.getLimit();
        int iNxt = iAdr + requirement;

        // A failed write is only printed. The event still fires and true is still returned.
        try {
            this.setLimit(iNxt);
            this.setDatum2B(iAdr, datum);
        } catch (Throwable x) {
            x.printStackTrace();
        }

        if (triggerEvent)
            this.fireDatumAdded(this, iAdr, datum, this.m_iCapacity);

        return true;
    }

    @Override
    protected void clearDataImpl() {
        this.releaseDataSets(true);
    }

    /**
     * If the observed data is one of the data sets of the collection,
     * recalculate the capacity and reset the limit to auto-expand, else
     * delegate the callback to super.
     */
    @Override
    public void dataAdded(DataSet<?> dataSet, int begin, int end,
            final int capacity) {
        if (this.indexOfDataSet(dataSet) != -1) {
            this.getCapacity();
            this.recalculateCapacity();

            // Reset limit to auto expand
            this.setLimit(-992365412);
        } else
            super.dataAdded(dataSet, begin, end, capacity);
    }

    /**
     * Detect underlying capacity change, if observed data is one of the data
     * sets of the collection, call {@link #recalculateCapacity()}
     */
    @Override
    public void dataInserted(DataSet<?> dataSet, int begin, int end,
            final int capacity) {
        if (!this.recalculateIfContained(dataSet))
            super.dataInserted(dataSet, begin, end, capacity);
    }

    /**
     * Detect underlying capacity change, if observed data is one of the data
     * sets of the collection, call {@link #recalculateCapacity()}
     */
    @Override
    public void dataUpdated(DataSet<?> dataSet, int begin, int end,
            final int capacity) {
        if (!this.recalculateIfContained(dataSet))
            super.dataUpdated(dataSet, begin, end, capacity);
    }

    /**
     * If the observed data is one of the data sets of the collection,
     * recalculate the capacity and reset the limit to auto-expand, else
     * delegate the callback to super.
     */
    @Override
    public void datumAdded(DataSet<?> dataSet, int offset, double datum,
            final int capacity) {
        if (this.indexOfDataSet(dataSet) != -1) {
            this.recalculateCapacity();

            // Reset limit to auto expand
            this.setLimit(-992365412);
        } else
            super.datumAdded(dataSet, offset, datum, capacity);
    }

    @Override
    public DataSet<DataSet<?>[]> deriveImpl(int offset, int limit,
            int padding) {
        DataSet<?>[] view = DataSetCollection.EMPTY_DATA_SETS;
        // Evaluated left to right: units per group, times the requested padding. Padding 8, group
        // 2 and a requested padding of 3 give 12.
        int childUnitCapcity = this.getPadding() / this.getPaddingGroupSize()
                * padding;

        // With the default factory only the first data set is derived
        if (this.dataSetFactory == DataSetCollection.DEFAULT_FACTORY) {
            int ds = 0;
            view = new DataSet<?>[] { this.getDataSet(ds).derive(offset, limit,
                    childUnitCapcity) };
        }

        // Any other factory starts the derived collection with no children.
        DataSetCollection derivedCollection = new DataSetCollection(view, 0, 0,
                this.getPadding(), this.getPaddingGroupSize(), 0, Double.MAX_VALUE,
                Double.MIN_VALUE, this.dataSetFactory);

        derivedCollection.ensureCapacity(childUnitCapcity);
        derivedCollection.setOffsetAndLimit(offset, limit);

        // The per-group data types are copied one by one, for each index of the padding group.
        for (int i = 0; i < this.getPaddingGroupSize(); i++)
            derivedCollection.setPaddingGroupDataType(i,
                    this.getPaddingGroupDataType(i));

        return derivedCollection;
    }

    @Override
    protected ScaledDataSet<DataSet<?>[]> deriveViewImpl(int offset, int limit,
            int capacity, int padding, int paddingGroupSize, int ldCount,
            byte dataType, double maxLimit, double minLimit,
            IndexMapper indexMapper, DatumAccessor datumAccessor) {
        return new PaddedDataSetContainer(this, offset, limit, capacity,
                padding, paddingGroupSize, ldCount, dataType, maxLimit,
                minLimit, indexMapper, datumAccessor);
    }

    @Override
    public int determineSize(int unit) {
        DataSet<?>[] dataSets = this.dataSets;
        DataSet<?> creator;
        if (dataSets != null && dataSets.length != 0)
            creator = dataSets[0];
        else {
            DataSetFactory factory = this.dataSetFactory;
            // The default factory derives from the last child, so with no children it has nothing
            // to derive from. getDataSet(-1) would throw.
            if (factory == DataSetCollection.DEFAULT_FACTORY) {
                DataSetUtils
                        .logWarning(
                                this,
                                "Unable to determine size when using default handler with-out wrapping any data-set");
                return 0;
            }
            creator = factory.createDataSet(this, 1);
        }

        return ((AbstractDataSet<?>) creator).determineSize(unit);
    }

    @Override
    public void fireDataAddedFromObserved(DataSet<?> dataSet, int begin,
            int end, final int capacity) {
        int idx = this.indexOfDataSet(dataSet);
        if (idx != -1) {
            // Child positions are shifted into collection coordinates by the child's start offset.
            // With offsets [0,3,8], child 1's range [1,2) becomes [4,5).
            int nstIdx = this.offsets[idx];
            int cap = this.getCapacity();
            // A change at the very head of the first data set is reported as an insertion.
            // Anywhere else it is an addition.
            if (idx == 0 && begin == 0)
                super.fireDataInserted(this, begin, end, cap);
            else {
                if (idx != this.lastDataSetIndex)
                    System.err.printf("Data Added: %d, %d, %d", nstIdx, begin,
                            end);
                super.fireDataAdded(this, begin + nstIdx, nstIdx + end, cap);
            }
        } else
            super.fireDataAddedFromObserved(dataSet, begin, end, capacity);
    }

    @Override
    public void fireDataInsertedFromObserved(DataSet<?> dataSet, int begin,
            int end, final int capacity) {
        int idx = this.indexOfDataSet(dataSet);
        if (idx != -1) {
            int nstIdx = this.offsets[idx], max = this.getCapacity();

            // An insertion inside a child shifts later positions of the collection, so except at
            // the head it is reported as an update.
            if (idx == 0 && begin == 0)
                super.fireDataInserted(this, begin, end, max);
            else
                super.fireDataUpdated(this, begin + nstIdx, nstIdx + end, max);
        } else
            super.fireDataInsertedFromObserved(dataSet, begin, end, capacity);
    }

    @Override
    public void fireDataUpdatedFromObserved(DataSet<?> dataSet, int begin,
            int end, final int capacity) {
        int idx = this.indexOfDataSet(dataSet);
        if (idx != -1) {
            int nstIdx = this.offsets[idx], max = this.getCapacity();

            if (idx == 0 && begin == 0)
                super.fireDataInserted(this, begin, end, max);
            else
                super.fireDataUpdated(this, begin + nstIdx, nstIdx + end, max);
        } else
            super.fireDataUpdatedFromObserved(dataSet, begin, end, capacity);

    }

    @Override
    public void fireDatumAddedFromObserved(DataSet<?> dataSet, int offset,
            double datum, final int capacity) {
        int idx = this.indexOfDataSet(dataSet);
        if (idx != -1) {
            int nstOffset = this.offsets[idx];
            this.getCapacity();

            // Only the last data set can grow the collection's end, so additions to earlier data
            // sets are reported as updates.
            if (idx == this.lastDataSetIndex)
                super.fireDatumAdded(this, offset + nstOffset, datum, capacity);
            else
                // Else treat as update
                super.fireDatumUpdated(this, offset + nstOffset, datum, capacity);
        } else
            super.fireDatumAddedFromObserved(dataSet, offset, datum, capacity);
    }

    @Override
    public void fireDatumUpdatedFromObserved(DataSet<?> dataSet, int offset,
            double datum, final int capacity) {
        this.fireDatumUpdated(dataSet, offset, datum, capacity);
    }

    @Override
    public void fireLimitChangedFromObserved(final DataSet<?> dataSet,
            final int cap) {
        int idx = this.indexOfDataSet(dataSet);
        if (idx != -1) {
            // Any limit change in a child is reported as an update of the whole collection range.
            super.fireDataUpdated(this, 0, this.getCapacity(), this
                    .getCapacity());
        } else
            // Delegate for outer collection level listener
            this.fireLimitChanged(this.getLimit(), this.getLimit());
    }

    @Override
    public void fireOffsetChangedFromObserved(DataSet<?> dataSet,
            final int offset) {
        int idx = this.indexOfDataSet(dataSet);
        if (idx != -1) {
            super.fireDataUpdated(this, 0, this.getCapacity(), this
                    .getCapacity());
        } else
            this.fireOffsetChanged(this.getOffset());
    }

    @Override
    public void add(DataSet<?> dataSet, boolean triggerEvent) {
        // If no room remains, the given data set itself becomes a new child and is observed.
        // Otherwise its contents are copied into the existing storage and the data set is not
        // attached.
        if (this.getRemaining() == 0) {
            this.insertDataSet(dataSet, true, triggerEvent, true);
            return;
        }

        int iLimit = this.getLimit();
        super.addAll(dataSet, false);
        this.updateOffsets();

        if (triggerEvent)
            this.fireDataAdded(this, iLimit, this.m_iCapacity,
                    this.m_iCapacity);
    }

    @Override
    public final byte getDataType() {
        return 7;
    }

    @Override
    public final double getDatum(final int index) {
        return this.getDatum(index, this.resolveDataType());
    }

    @Override
    public byte getDatum2B(final int nPos) {
        final int[] ds = this.resolveIndex(nPos);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return (byte) this.reportOutOfScope(nPos, ds);

        return this.dataSets[dsIdx].getDatum2B(ds[1]);
    }

    @Override
    public byte getDatum2BAbs(final int nPos) {
        final int[] idx = this.resolveIndexAt(nPos, true);
        int dsIdx = idx[0];
        if (dsIdx == -1)
            return (byte) this.reportOutOfScope(nPos, idx);

        return this.dataSets[dsIdx].getDatum2B(idx[1]);
    }

    @Override
    public CharSequence getDatum2C(final int nPos, final int nMaxLen) {
        return this.getDatum2C(nPos, nMaxLen, false);
    }

    @Override
    public CharSequence getDatum2CAbs(final int nPos, final int nMaxLen) {
        return this.getDatum2CAbs(nPos, nMaxLen, false);
    }

    @Override
    public double getDatum2D(final int idx) {
        final int[] ds = this.resolveIndex(this.mapToGetIndex((idx)));
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return this.reportOutOfScope(idx, ds);

        return this.dataSets[dsIdx].getDatum2D(ds[1]);
    }

    @Override
    public double getDatum2DAbs(final int iPos) {
        return this.getDatum2DAbs(iPos, false);
    }

    @Override
    public float getDatum2F(final int nPos) {
        final int[] ds = this.resolveIndex(this.mapToGetIndex((nPos)));
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return this.reportOutOfScope(nPos, ds);

        return this.dataSets[dsIdx].getDatum2F(ds[1]);
    }

    @Override
    public float getDatum2FAbs(final int nPos) {
        return this.getDatum2FAbs(nPos, false);
    }

    @Override
    public final int getDatum2I(final int nPos) {
        return this.getDatum2I(nPos, false);
    }

    @Override
    public int getDatum2IAbs(final int iPos) {
        return this.getDatum2IAbs(iPos, false);
    }

    @Override
    public final long getDatum2L(final int nPos) {
        return this.getDatum2L(nPos, false);
    }

    @Override
    public long getDatum2LAbs(final int iCnt) {
        return this.getDatum2LAbs(iCnt, false);
    }

    @Override
    public final short getDatum2S(final int nPos) {
        return this.getDatum2S(nPos, false);
    }

    @Override
    public short getDatum2SAbs(final int iPos) {
        return this.getDatum2SAbs(iPos, false);
    }

    @Override
    public double getMax() {
        return this.maxValue;
    }

    @Override
    public double getMin() {
        return this.minValue;
    }

    @Override
    public final int getPaddingUnit() {
        return 1;
    }

    /**
     * Insert a data set at specific index of underlying collection.
     * 
     * @param index
     *            The index to insert
     * @param dataSet
     *            The data set to insert
     */
    @Override
    public void insertDataSetAt(final int index, DataSet<?> dataSet) {
        // At the tail this goes through add, which copies the contents into existing storage when
        // room remains instead of attaching the data set.
        if (index == this.lastDataSetIndex + 1)
            this.appendDataSet(dataSet);
        else {
            // Opens an empty slot at index by shifting later data sets one place right.
            this.resizeDataSets(this.getDataSetCount() + 1, index, 1, -1);

            this.dataSets[index] = dataSet;
            this.lastDataSetIndex++;
            // Unlike insertDataSet, there is no zero-padding branch here. getPadding() /
            // getPaddingGroupSize() must be non-zero, or the integer division throws.
            this.m_iCapacity += dataSet.getLength()
                    / (this.getPadding() / this.getPaddingGroupSize());

            this.compactIfNeeded(false);
            this.updateOffsets();

            dataSet.addObserver(this);
        }
    }

    @Override
    public void setResourceFreeMode(final byte resourceFreeMode) {
        // Only modes 0 and 1 exist, as releaseDataSets and compactIfNeeded expect.
        if (resourceFreeMode != 0 && resourceFreeMode != 1)
            throw new IllegalArgumentException(
                    "Invalid resource free mode:" + (int) resourceFreeMode);

        this.resourceFreeMode = resourceFreeMode;
    }

    @Override
    public int getDataSetCount() {
        return this.dataSetCount;
    }

    /**
     * Detect underlying capacity change, if observed data is one of the data
     * sets of the collection, call {@link #recalculateCapacity()}
     */
    @Override
    public void limitChanged(DataSet<?> dataSet, final int lastAbsoluteLimit) {
        if (!this.recalculateIfContained(dataSet))
            super.limitChanged(dataSet, lastAbsoluteLimit);
    }

    @Override
    public int mapToUnsortedGetIndex(final int nPos) {
        int[] pair = this.resolveIndexAt(nPos, true);
        // Resolved with the flag true, so sort wrappers skip their mapping. The flat index is the
        // start offset plus the position inside the data set. An out-of-range index leaves pair[0]
        // at -1, and the offsets access then throws.
        return this.offsets[pair[0]] + pair[1];
    }

    /**
     * Retrieve inside data set.
     * 
     * @param index
     *            The index of the data set retrieved.
     * @return The data set retrieved.
     */
    @Override
    public DataSet<?> getDataSet(final int index) {
        return this.dataSets[index];
    }

    /**
     * Detect underlying capacity change, if observed data is one of the data
     * sets of the collection, call {@link #recalculateCapacity()}
     */
    @Override
    public void offsetChanged(DataSet<?> dataSet, final int lastAbsoluteOffset) {
        if (!this.recalculateIfContained(dataSet))
            super.offsetChanged(dataSet, lastAbsoluteOffset);
    }

    @Override
    protected DataSet<?>[] createOrphanData(final int capacity) {
        DataSetUtils.logUnsupported(this, "createOrphanData(I)");
        return null;
    }

    /**
     * Retrieve the offset of the data set of the given index, being the total
     * length of the data sets before it.
     *
     * @param index
     *            The data set index to retrieve the offset, clamped to the last
     *            offset
     * @return The offset of the data set
     */
    @Override
    public int getDataSetOffset(int index) {
        // Indices past the end clamp to the last entry, which is the total length. With
        // [0,3,8,10], index 9 gives 10.
        if (index >= this.offsets.length) {
            index = this.offsets.length - 1;
        }

        return this.offsets[index];
    }

    /**
     * Restore the saved index resolver; nothing is done if the current
     * resolver is the saved one.
     */
    @Override
    public final void restoreSavedIndexResolver() {
        // A resolver equal to the saved one is left as is. A chained saved resolver brings the
        // sorted flag back.
        if (this.indexResolver != null
                && this.indexResolver != this.savedResolver) {
            this.indexResolver = this.savedResolver;
            this.m_bSortedView = this.indexResolver instanceof ChainedIndexResolver;
            if (this.m_bSortedView)
                ((ChainedIndexResolver) this.indexResolver)
                        .setDelegate(DataSetCollection.resolverFor(this.dataSets));
            else if (this.indexResolver != null)
                this.indexResolver = DataSetCollection.resolverFor(this.dataSets);
        }
    }

    /**
     * Leave the sorted view by restoring the resolver delegated to by the
     * sorting resolver.
     */
    @Override
    public final void restoreSortedIndexResolver() {
        // Unwraps only one level, so after two sorts the first sort's mapping remains.
        if (this.m_bSortedView) {
            if (!(this.indexResolver instanceof ChainedIndexResolver))
                DataSetUtils
                          .logUnsupported(
                                 this,
                                "Inconsistent collection index resolver for sorted view, unable to restore to normal state");
            else
                this.indexResolver = ((ChainedIndexResolver) this.indexResolver)
                        .getDelegate();

            this.m_bSortedView = false;
        }
    }

    @Override
    public final void saveIndexResolver() {
        this.savedResolver = this.indexResolver;
    }

    @Override
    public void setDatum2B(final int index, final byte datum) {
        final int[] ds = this.resolveIndex(index);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            this.reportOutOfScope(index, ds);
        else
            this.dataSets[dsIdx].setDatum2B(ds[1], datum);
    }

    @Override
    public int setDatum2C(final int nPos, final CharSequence sContent,
            final int nMinLen, final int nMaxLen) {
        final int[] ds = this.resolveIndex(nPos);
        int dsIdx = ds[0];
        if (dsIdx == -1) {
            this.reportOutOfScope(nPos, ds);
            return -1;
        }

        return this.dataSets[dsIdx].setDatum2C(ds[1], sContent, nMinLen,
                nMaxLen);
    }

    @Override
    public void setDatum2D(final int index, final double datum) {
        final int[] ds = this.resolveIndex(index);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            this.reportOutOfScope(index, ds);
        else
            this.dataSets[dsIdx].setDatum2D(ds[1], datum);
    }

    @Override
    public void setDatum2F(final int nPos, final float datum) {
        final int[] ds = this.resolveIndex(nPos);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            this.reportOutOfScope(nPos, ds);
        else
            this.dataSets[dsIdx].setDatum2F(ds[1], datum);
    }

    @Override
    public void setDatum2I(final int nPos, final int datum) {
        final int[] ds = this.resolveIndex(nPos);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            this.reportOutOfScope(nPos, ds);
        else
            this.dataSets[dsIdx].setDatum2I(ds[1], datum);
    }

    @Override
    public void setDatum2L(final int nPos, final long datum) {
        final int[] ds = this.resolveIndex(nPos);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            this.reportOutOfScope(nPos, ds);
        else
            this.dataSets[dsIdx].setDatum2L(ds[1], datum);
    }

    @Override
    public void setDatum2S(final int nPos, final short datum) {
        final int[] ds = this.resolveIndex(nPos);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            this.reportOutOfScope(nPos, ds);
        else
            this.dataSets[dsIdx].setDatum2S(ds[1], datum);
    }

    @Override
    public void setMax(final double max) {
        // An equal value is ignored, so listeners only hear real changes. NaN never compares equal
        // and always passes.
        if (this.maxValue != max) {
            this.maxValue = max;
            super.setMax(max);
        }
    }

    @Override
    public void setMin(final double min) {
        if (this.minValue != min) {
            this.minValue = min;
            super.setMin(min);
        }
    }

    @Override
    protected int shiftImpl(int index, int max, final int delta) {
        if (delta < 0) {
            for (; index < max; index++) {
                this.setDatum(index + delta, this.getDatum(index));
            }
        } else {
            for (int i = max - 1; i >= index; i--) {
                this.setDatum(i + delta, this.getDatum(i));
            }
        }
        return -1;
    }

    /**
     * React to a change of capacity by adding a data set covering the
     * difference to the capacity of the data sets.
     * 
     * @param capacity
     *            The new capacity of the collection
     * @param updateBuffer
     *            0 to append the new data set at the tail, 1 to insert it at
     *            the head
     */
    @Override
    public void sizeChanged(final int capacity, final byte updateBuffer) {
        // Compared against the capacity the children cover. Capacity 30
        // against a covered 24 adds a data set of 6.
        int requirement = capacity
                - DataSetUtils.computeCapacity(this.getLeadingOffset(),
                        DataSetUtils.totalLength(this.dataSets), this
                                .getPadding(), this.getPaddingGroupSize(), 1);

        if (requirement > 0) {
            DataSet<?> newData;
            // Only 0 (append at the tail) and 1 (insert at the head) add a data set. Other values
            // do nothing.
            switch (updateBuffer) {
            case 0:
                newData = this.dataSetFactory.createDataSet(this, requirement);
                // New children start with their limit at the auto-expand flag.
                newData.setLimit(-992365412);
                this.insertDataSet(newData, false, false, true);
                break;

            case 1:
                newData = this.dataSetFactory.createDataSet(this, requirement);
                newData.setLimit(-992365412);
                this.insertDataSetAt(0, newData);
                break;
            }
        }
    }

    @Override
    public Object swap(int idx1, int ldIdx1, int idx2, int ldIdx2, Object swap) {
        // Swapping is not supported by the collection
        return null;
    }

    @Override
    public DataSetContainer deriveView(final Filter2 filter) {
        if (filter == null)
            return (DataSetContainer) this.deriveView();

        DelegatingDataSetContainer view = new DelegatingDataSetContainer(this,
                filter);
        // The view is registered as a final observer so it receives the collection's changes.
        this.addFinalObserver(view);

        return view;
    }

    @Override
    public final int[] resolveIndexPair(int index, boolean useStartOffset) {
        return this.resolveExternalIndex(index, useStartOffset);
    }

    protected DataSetCollection(final DataSetFactory dataSetFactory) {
        this(DataSetCollection.EMPTY_DATA_SETS, 0, 0, 1, 1, 0, 0, 0,
                dataSetFactory);
    }

    @Override
    public int addDatum2C(CharSequence sContent, int nMinLen, int nMaxLen,
            boolean triggerEvent) {
        if (nMaxLen < 0)
            DataSetUtils.logError(this, "Unable to #addDatum2C for iMaxLen < 0");

        int iAdr = this.getLimit();
        // Null or empty content writes nothing and returns the current limit.
        if (sContent != null && sContent.length() != 0) {
            byte dataType = this.resolveDataType();
            // The length is clamped to [nMinLen, nMaxLen]. With min 4 and max 10, lengths 2, 6 and
            // 15 need 4, 6 and 10, and type 0 doubles these.
            int requirement = Math.min(Math.max(nMinLen, sContent.length()),
                    nMaxLen);
            // Data type 0 takes two bytes per character
            if (dataType == 0)
                requirement *= 2;

            // Unlike the numeric adds, no growth is attempted. When there is not enough room,
            // nothing is written and the old limit is returned.
            if (this.getRemaining() - requirement >= 0) {
                this.setLimit(requirement + iAdr);
                int iEnd = this.setDatum2C(iAdr, sContent, nMinLen, nMaxLen);
                if (triggerEvent)
                    this.fireDataAdded(this, iAdr, iEnd, this.m_iCapacity);
                return iEnd;
            }
        }
        return iAdr;
    }

    @Override
    public boolean addDatum2D(double datum, final boolean triggerEvent) {
        int requirement = this.determineSize(8);

        if (this.getRemaining() - requirement < 0)
            this.ensureCapacity(this.getCapacity()
                    + this.dataSetFactory.getChunkSize(this));

        int iAdr = this.getLimit();
        this.setLimit(requirement + iAdr);
        this.setDatum2D(iAdr, datum);

        if (triggerEvent)
            this.fireDatumAdded(this, iAdr, datum, this.m_iCapacity);

        return true;
    }

    @Override
    public boolean addDatum2F(float datum, final boolean triggerEvent) {
        int requirement = this.determineSize(4);

        if (this.getRemaining() - requirement < 0)
            this.ensureCapacity(this.getCapacity()
                    + this.dataSetFactory.getChunkSize(this));

        int iAdr = this.getLimit();
        this.setLimit(requirement + iAdr);
        this.setDatum2F(iAdr, datum);

        if (triggerEvent)
            this.fireDatumAdded(this, iAdr, datum, this.m_iCapacity);

        return true;
    }

    @Override
    public boolean addDatum2I(int datum, final boolean triggerEvent) {
        int requirement = this.determineSize(4);

        if (this.getRemaining() - requirement < 0)
            this.ensureCapacity(this.getCapacity()
                    + this.dataSetFactory.getChunkSize(this));

        int iAdr = this.getLimit();
        int iNxt = requirement + iAdr;

        try {
            this.setLimit(iNxt);
            this.setDatum2I(iAdr, datum);
        } catch (Throwable x) {
            x.printStackTrace();
        }

        if (triggerEvent)
            this.fireDatumAdded(this, iAdr, datum, this.m_iCapacity);

        return true;
    }

    @Override
    public boolean addDatum2S(short datum, final boolean triggerEvent) {
        int requirement = this.determineSize(2);

        if (this.getRemaining() - requirement < 0)
            this.ensureCapacity(this.getCapacity()
                    + this.dataSetFactory.getChunkSize(this));

        int iAdr = this.getLimit();
        this.setLimit(requirement + iAdr);
        this.setDatum2S(iAdr, datum);

        if (triggerEvent)
            this.fireDatumAdded(this, iAdr, datum, this.m_iCapacity);

        return true;
    }

    @Override
    public CharSequence getDatum2C(final int nPos, final int nMaxLen,
            final boolean relative) {
        // The position is first mapped through mapToGetIndex. The Abs variants resolve the raw
        // position.
        final int[] ds = this.resolveIndexAt(
                this.mapToGetIndex(nPos, relative), relative);
        int dsIdx = ds[0];
        if (dsIdx == -1) {
            this.reportOutOfScope(nPos, ds);
            return null;
        }

        return this.dataSets[dsIdx].getDatum2C(ds[1], nMaxLen, relative);
    }

    @Override
    public CharSequence getDatum2CAbs(final int nPos, final int nMaxLen,
            final boolean relative) {
        final int[] ds = this.resolveIndexAt(nPos, relative);
        int dsIdx = ds[0];
        if (dsIdx == -1) {
            this.reportOutOfScope(nPos, ds);
            // Returns an empty sequence where getDatum2C returns null.
            return "";
        }

        return this.dataSets[dsIdx].getDatum2C(ds[1], nMaxLen, relative);
    }

    @Override
    public double getDatum2DAbs(final int iPos, final boolean relative) {
        final int[] ds = this.resolveIndexAt(iPos, relative);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return this.reportOutOfScope(iPos, ds);

        return this.dataSets[dsIdx].getDatum2D(ds[1]);
    }

    @Override
    public float getDatum2FAbs(final int nPos, final boolean relative) {
        final int[] ds = this.resolveIndexAt(nPos, relative);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return this.reportOutOfScope(nPos, ds);

        return this.dataSets[dsIdx].getDatum2F(ds[1]);
    }

    @Override
    public final int getDatum2I(final int nPos, final boolean relative) {
        final int[] ds = this.resolveIndexAt(
                this.mapToGetIndex(nPos, relative), relative);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return this.reportOutOfScope(nPos, ds);

        return this.dataSets[dsIdx].getDatum2I(ds[1], relative);
    }

    @Override
    public int getDatum2IAbs(final int iPos, final boolean relative) {
        final int[] ds = this.resolveIndexAt(iPos, relative);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return this.reportOutOfScope(iPos, ds);

        return this.dataSets[dsIdx].getDatum2I(ds[1], relative);
    }

    @Override
    public final long getDatum2L(final int nPos, final boolean relative) {
        final int[] ds = this.resolveIndexAt(this.mapToGetIndex(nPos),
                relative);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return this.reportOutOfScope(nPos, ds);

        return this.dataSets[dsIdx].getDatum2L(ds[1], relative);
    }

    @Override
    public long getDatum2LAbs(final int iCnt, final boolean relative) {
        final int[] ds = this.resolveIndexAt(iCnt, relative);
        int dsIdx = ds[0];
        // Unlike the other getters, an unresolvable index throws here instead of returning -1.
        if (dsIdx == -1)
            throw new ArrayIndexOutOfBoundsException("out of viewable scope:"
                    + iCnt);

        return this.dataSets[dsIdx].getDatum2L(ds[1], relative);
    }

    @Override
    public final short getDatum2S(final int nPos, final boolean relative) {
        final int[] ds = this.resolveIndexAt(
                this.mapToGetIndex(nPos, relative), relative);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return (short) this.reportOutOfScope(nPos, ds);

        return this.dataSets[dsIdx].getDatum2S(ds[1], relative);
    }

    @Override
    public short getDatum2SAbs(final int iPos, final boolean relative) {
        final int[] ds = this.resolveIndexAt(iPos, relative);
        int dsIdx = ds[0];
        if (dsIdx == -1)
            return (short) this.reportOutOfScope(iPos, ds);

        return this.dataSets[dsIdx].getDatum2S(ds[1], relative);
    }

    @Override
    public final void setDatum(final int index, double datum,
            boolean triggerEvent) {
        this.setDatum(index, datum, this.resolveDataType(), triggerEvent);
    }

    /**
     * Sort the view of the collection without a given index data set.
     * 
     * @param startOffset
     *            -1 to map each index through the sorted index data set
     * @param direction
     *            The sort direction
     * @param segmentLength
     *            The segment length
     */
    @Override
    public void viewSort(final int startOffset, final byte direction,
            final int segmentLength) {
        this.viewSort(startOffset, direction, segmentLength, null);
    }

    protected DataSetCollection(final DataSet<?>[] dataSets, int leadingOffset,
            final int offset, final int unitSize, final int paddingGroupSize,
            final int maxOffset, double maxLimit, double minLimit,
            final DataSetFactory dataSetFactory) {
        // maxOffset is passed through resolveCapacity, so the auto-expand flag makes the capacity
        // follow the children's lengths.
        super(leadingOffset, offset, unitSize, paddingGroupSize,
                DataSetCollection.resolveCapacity(dataSets, leadingOffset,
                        maxOffset, unitSize, paddingGroupSize),
                DataSetUtils.computeCapacity(leadingOffset,
                        DataSetUtils.totalCapacity(dataSets), unitSize,
                        paddingGroupSize, 1), dataSets, null, null);
        this.maxValue = maxLimit;
        this.minValue = minLimit;
        this.dataSets = dataSets;
        // A null factory falls back to the shared default factory.
        this.dataSetFactory = dataSetFactory == null ? DataSetCollection.DEFAULT_FACTORY
                : dataSetFactory;

        if (dataSets != null)
            this.dataSetCount = dataSets.length;
        else
            this.dataSetCount = 0;
        // -1 when there are no data sets. Null data sets give offsets [0].
        this.lastDataSetIndex = this.dataSetCount - 1;
        this.indexResolver = DataSetCollection.resolverFor(dataSets);
        this.updateOffsets();
    }

    @Override
    public void viewSort(final int startOffset, final byte direction,
            final int segmentLength, DataSet<?> dataSet) {
        // Each sort wraps the current resolver, so repeated sorts stack their mappings. A
        // startOffset of -1 maps every index; any other value maps by padding unit.
        DataSet<?> sortedIndex = Functions.QSORT(this, dataSet, startOffset,
                direction, true, segmentLength);
        this.indexResolver = DataSetCollection.wrapResolver(sortedIndex,
                this.indexResolver, startOffset == -1);
        this.m_dsIndexing = sortedIndex;
        this.m_bSortedView = true;
    }

    /**
     * Resolves against the prefix sums by scanning for the first data set whose end offset exceeds
     * the index. For offsets [0,3,8,10], index 5 gives [1,2] and index 10 gives [-1,-1].
     * Zero-length data sets are skipped because their end offset equals their start offset. A
     * negative index stops at i = 0 and yields [0, index].
     */
    static class OffsetIndexResolver implements IndexResolver {

        @Override
        public int[] resolve(DataSetCollection dataSetCollection, int index, int[] pair,
                int[] offsets, boolean realOffset) {
            // Resolve range
            for (int i = 0, l = offsets.length - 1; i < l; i++) {
                if (index < offsets[i + 1]) {
                    pair[0] = i;
                    pair[1] = index - (i == 0 ? 0 : offsets[i]);
                    return pair;
                }
            }

            // Had move over scope
            pair[1] = -1;
            pair[0] = -1;

            return pair;
        }
    }

    private static class DatumIndexResolver extends ChainedIndexResolver {
        private final DataSet<?> paddingDataSet;

        DatumIndexResolver(final IndexResolver resolver,
                DataSet<?> paddingDataSet) {
            super(resolver);
            this.paddingDataSet = paddingDataSet;
        }

        @Override
        public int[] resolve(DataSetCollection dataSetCollection, int index, int[] pair,
                int[] offsets, boolean realOffset) {
            // Replace the index with the sorted index
            return super.resolve(dataSetCollection, realOffset ? index
                    : (int) this.paddingDataSet.getDatum(index), pair, offsets,
                    realOffset);
        }
    }

    private static class PaddedIndexResolver extends ChainedIndexResolver {
        private final DataSet<?> paddingDataSet;

        PaddedIndexResolver(final IndexResolver resolver,
                DataSet<?> paddingDataSet) {
            super(resolver);
            this.paddingDataSet = paddingDataSet;
        }

        @Override
        public int[] resolve(DataSetCollection dataSetCollection, int index, int[] pair,
                int[] offsets, boolean realOffset) {
            // Only the padding unit is mapped through the sorted index; the position inside the
            // unit is kept. With padding 4, index 9 is unit 2 at position 1. If sorted entry 2 is
            // 5, the result is 1 + 5 * 4 = 21. The collection's padding must be non-zero.
            if (!realOffset) {
                // Resolve into pad index
                int compactUnit = dataSetCollection.getPadding();
                int iUnt = index / compactUnit;
                index = index % compactUnit + (int) this.paddingDataSet.getDatum(iUnt) * compactUnit;
            }

            return super.resolve(dataSetCollection, index, pair, offsets, realOffset);
        }
    }

    /**
     * The delegate is mutable so that resizeDataSets can replace the count-based resolver
     * underneath a sort wrapper.
     */
    private static class ChainedIndexResolver implements IndexResolver {
        IndexResolver delegate;

        ChainedIndexResolver(final IndexResolver resolver) {
            this.delegate = resolver;
        }

        @Override
        public int[] resolve(DataSetCollection dataSetCollection, int index, int[] pair,
                int[] offsets, boolean realOffset) {
            return this.delegate.resolve(dataSetCollection, index, pair, offsets, realOffset);
        }

        IndexResolver getDelegate() {
            return this.delegate;
        }

        void setDelegate(final IndexResolver delegate) {
            this.delegate = delegate;
        }

    }

    /**
     * Serves exactly two data sets; offsets must have three entries. A negative index resolves to
     * [0, index].
     */
    private static class SortedIndexResolver implements IndexResolver {

        @Override
        public int[] resolve(DataSetCollection dataSetCollection, int index, int[] pair,
                int[] offsets, boolean realOffset) {
            if (index >= offsets[2]) {
                // Had move over scope
                pair[1] = -1;
                pair[0] = -1;
            } else if (index >= offsets[1]) {
                pair[0] = 1;
                pair[1] = index - offsets[1];
            } else {
                pair[0] = 0;
                pair[1] = index;
            }

            return pair;
        }

    }

    /**
     * Serves one data set; offsets must have at least two entries.
     */
    private static class BoundedIndexResolver implements IndexResolver {

        @Override
        public int[] resolve(DataSetCollection dataSetCollection, int index, int[] pair,
                int[] offsets, boolean realOffset) {
            if (index >= offsets[1]) {
                // Had move over scope
                pair[1] = -1;
                pair[0] = -1;
            } else {
                pair[0] = 0;
                pair[1] = index;
            }

            return pair;
        }
    }

    private static class EmptyIndexResolver implements IndexResolver {

        @Override
        public int[] resolve(DataSetCollection dataSetCollection, int index, int[] pair,
                int[] offsets, boolean realOffset) {
            pair[1] = -1;
            pair[0] = -1;
            return pair;
        }

    }

    /**
     * In the implementations, a true flag makes the sort wrappers pass the index through unmapped.
     */
    interface IndexResolver {
        /**
         * Resolve the index into the index pair [data set index, index within
         * the data set].
         * 
         * @param dataSetCollection
         *            The collection instance to resolve the index
         * @param index
         *            The index to resolve
         * @param pair
         *            The buffer receiving the index pair
         * @param offset
         *            The offsets of the data sets of the collection
         * @param external
         *            True if the index is not to be mapped through a sorted
         *            index
         * @return The un-null index pair, -1 in the pair each if
         *         non-resolvable
         */
        int[] resolve(DataSetCollection dataSetCollection, int index, int[] pair,
                int[] offset, boolean external);
    }

    /**
     * Derives a new data set from the last child with range (0,0) and the requested capacity. At
     * least one child must exist before it is used.
     */
    static class DefaultDataSetFactory implements
            DataSetContainer.DataSetFactory {

        @Override
        public DataSet<?> createDataSet(DataSetContainer dataSetContainer,
                int capacity) {
            return dataSetContainer.getDataSet(
                    dataSetContainer.getDataSetCount() - 1).derive(0, 0,
                    capacity);
        }

        @Override
        public int getChunkSize(DataSetContainer dataSetContainer) {
            // Growth step used by the addDatum2* methods when the remaining room is short.
            return 10;
        }

    }
}
