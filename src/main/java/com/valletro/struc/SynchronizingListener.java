/*
 * Keeps a second data set in step with one source set. Every callback first checks that the sender
 * is the very object stored as synchronizingSource and ignores all others, so nothing happens
 * until setSynchronizingSource has been called. On adds and inserts it copies capacity, then
 * offset and limit, as selected by flags; on offset and limit changes it copies only offset and
 * limit; updates copy nothing. The fire…FromObserved callbacks re-fire each event from
 * synchronizingSet, with the source's indices unchanged.
 */
package com.valletro.struc;

import com.valletro.util.BitFlags;

public class SynchronizingListener implements DataSetListener {
	
	protected byte flags;
	protected DataSet<?> synchronizingSource = null;
	protected DataSet<?> synchronizingSet = null;
	
	public SynchronizingListener(byte flags) {
		this.flags = flags;
	}
	
	private boolean isFromSource(DataSet<?> dataSet) {
		// Compares by identity, not by equals.
		return dataSet == synchronizingSource; 
	}
	
	// flag bit 4: synchronize capacity
	void syncCapacity(DataSet<?> dataSet, DataSet<?> dest, int capacity) {
		// A null or non-AbstractDataSet dest fails the instanceof test and is skipped. The
		// capacity field is written directly, then correctOffsetAndLimit is called with the same
		// capacity.
		if (BitFlags.isSet(flags, 4) && dest instanceof AbstractDataSet<?>) {
			AbstractDataSet<?> absDest = (AbstractDataSet<?>)dest;
			absDest.m_iCapacity = capacity;
			absDest.correctOffsetAndLimit(capacity);
		}
	}

	// flag bit 1: synchronize offset, flag bit 2: synchronize limit
	void syncOffsetAndLimit(DataSet<?> dataSet, DataSet<?> dest) {
		if (BitFlags.isSet(flags, 1)) {
			// dest must be non-null whenever bit 1 or bit 2 is set; it is called here without a
			// null check. In the add and insert callbacks this runs after syncCapacity.
			dest.setOffset(dataSet.getOffset(), false);
		}
		if (BitFlags.isSet(flags, 2)) {
			dest.setLimit(dataSet.getLimit(), false);
		}
	}

	@Override
	public void setSynchronizingSet(DataSet<?> synchronizingSet) {
		// A null argument is ignored, so once a target is set this method cannot clear it.
		if (synchronizingSet != null) {
			this.synchronizingSet = synchronizingSet;
		}
	}
	
	@Override
	public void setSynchronizingSource(DataSet<?> source) {
		if (source != null) {
			this.synchronizingSource = source;
		}
	}

	@Override
	public void datumAdded(DataSet<?> dataSet, int offset, double d, int capacity) {
		if (!isFromSource(dataSet)) {
			return;
		}
		// synchronizingSet must be set before the source fires events, because the copy steps use
		// it directly.
		syncCapacity(dataSet, synchronizingSet, capacity);
		syncOffsetAndLimit(dataSet, synchronizingSet);
	}

	@Override
	public void datumUpdated(DataSet<?> dataSet, int offset, double d) {
	}

	@Override
	public void dataAdded(DataSet<?> dataSet, int from, int to, int capacity) {
		if (!isFromSource(dataSet)) {
			return;
		}
		syncCapacity(dataSet, synchronizingSet, capacity);
		syncOffsetAndLimit(dataSet, synchronizingSet);
	}

	@Override
	public void dataInserted(DataSet<?> dataSet, int from, int to, int capacity) {
		if (!isFromSource(dataSet)) {
			return;
		}
		syncCapacity(dataSet, synchronizingSet, capacity);
		syncOffsetAndLimit(dataSet, synchronizingSet);
	}

	@Override
	public void dataUpdated(DataSet<?> dataSet, int from, int to, int capacity) {
	}

	@Override
	public void offsetChanged(DataSet<?> dataSet, int offset) {
		if (!isFromSource(dataSet)) {
			return;
		}
		syncOffsetAndLimit(dataSet, synchronizingSet);
	}

	@Override
	public void limitChanged(DataSet<?> dataSet, int limit) {
		if (!isFromSource(dataSet)) {
			return;
		}
		syncOffsetAndLimit(dataSet, synchronizingSet);
	}

	@Override
	public void fireDatumAddedFromObserved(DataSet<?> dataSet, int offset, double d, int capacity) {
		if (!isFromSource(dataSet)) {
			return;
		}
		// Index, value and capacity from the source are passed on unmapped, with synchronizingSet
		// named as the sender.
		synchronizingSet.fireDatumAdded(synchronizingSet, offset, d, capacity);
	}

	@Override
	public void fireDatumUpdatedFromObserved(DataSet<?> dataSet, int offset, double d, int capacity) {
		if (!isFromSource(dataSet)) {
			return;
		}
		synchronizingSet.fireDatumUpdated(synchronizingSet, offset, d, capacity);
	}

	@Override
	public void fireDataAddedFromObserved(DataSet<?> dataSet, int from, int to, int capacity) {
		if (!isFromSource(dataSet)) {
			return;
		}
		synchronizingSet.fireDataAdded(synchronizingSet, from, to, capacity);
	}

	@Override
	public void fireDataInsertedFromObserved(DataSet<?> dataSet, int from, int to, int capacity) {
		if (!isFromSource(dataSet)) {
			return;
		}
		synchronizingSet.fireDataInserted(synchronizingSet, from, to, capacity);
	}

	@Override
	public void fireDataUpdatedFromObserved(DataSet<?> dataSet, int from, int to, int capacity) {
		if (!isFromSource(dataSet)) {
			return;
		}
		synchronizingSet.fireDataUpdated(synchronizingSet, from, to, capacity);
	}

	@Override
	public void fireOffsetChangedFromObserved(DataSet<?> dataSet, int offset) {
		if (!isFromSource(dataSet)) {
			return;
		}
		synchronizingSet.fireOffsetChanged(offset);
	}

	@Override
	public void fireLimitChangedFromObserved(DataSet<?> dataSet, int limit) {
		if (!isFromSource(dataSet)) {
			return;
		}
		// The new limit is passed as both arguments.
		synchronizingSet.fireLimitChanged(limit, limit);
	}
}
