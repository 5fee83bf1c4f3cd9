package com.valletro.struc;

/**
 * Receives the changes of an observed DataSet: ranges added, inserted or updated, single datums
 * added or updated, and moves of the offset or limit.
 */
public interface DataSetObserver {

	void dataAdded(DataSet<?> source, int start, int end, int capacity);

	void dataInserted(DataSet<?> source, int start, int end, int capacity);

	void dataUpdated(DataSet<?> source, int start, int end, int capacity);

	void datumAdded(DataSet<?> source, int index, double datum, int capacity);

	void datumUpdated(DataSet<?> source, int index, double datum);

	void limitChanged(DataSet<?> source, int limit);

	void offsetChanged(DataSet<?> source, int offset);

	/**
	 * The set this observer listens to, if it keeps one.
	 */
	default DataSet<?> getObservingSet() {
		return null;
	}
}
