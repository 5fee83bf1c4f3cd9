package com.valletro.struc;

/**
 * A DataSet whose data is an array of child DataSets.
 */
public interface DataSetContainer extends DataSet<DataSet<?>[]>{

	public void appendDataSet(DataSet<?> dataSet);

	/**
	 * Copies the contents of dataSet into free room, or attaches it as a new child when none is
	 * left.
	 */
	public void add(DataSet<?> dataSet, final boolean triggerEvent);

	public void insertDataSetAt(final int index, DataSet<?> dataSet);

	public void clearDataSets();

	public DataSet<?> getDataSet(final int index);

	public int getDataSetCount();

	public int getDataSetOffset(final int index);

	public byte resolveDataType();

	public int[] resolveIndexPair(final int index, final boolean useStartOffset);

	public void setCompactThreshold(final int threshold);

	/**
	 * 0 releases the children with the container, 1 only detaches them (they are shared).
	 */
	public void setResourceFreeMode(final byte resourceFreeMode);

	/**
	 * Supplies the children of a DataSetContainer.
	 */
	public static interface DataSetFactory {

		public DataSet<?> createDataSet(final DataSetContainer container, final int capacity);

		/**
		 * Capacity added when an append finds no room left.
		 */
		public int getChunkSize(DataSetContainer container);

	}

}
