package com.valletro.struc;

/**
 * An observer that a DataSet hands its events to instead of handling them itself (see
 * DataSet#setDataSynchronizer): it hears the events and re-broadcasts them for the set.
 */
public interface DataSetListener extends DataSetObserver {

	void setSynchronizingSet(DataSet<?> synchronizingSet);

	void setSynchronizingSource(DataSet<?> source);

	void fireDataAddedFromObserved(DataSet<?> source, int start, int end, int capacity);

	void fireDataInsertedFromObserved(DataSet<?> source, int start, int end, int capacity);

	void fireDataUpdatedFromObserved(DataSet<?> source, int start, int end, int capacity);

	void fireDatumAddedFromObserved(DataSet<?> source, int index, double datum, int capacity);

	void fireDatumUpdatedFromObserved(DataSet<?> source, int index, double datum, int capacity);

	void fireLimitChangedFromObserved(DataSet<?> source, int limit);

	void fireOffsetChangedFromObserved(DataSet<?> source, int offset);
}
