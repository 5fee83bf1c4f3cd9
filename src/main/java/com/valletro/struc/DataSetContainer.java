package com.valletro.struc;

/**
 * A DataSet whose data is an array of child DataSets.
 */
public interface DataSetContainer extends DataSet<DataSet<?>[]>{

	public void attachChild(DataSet<?> newChild, final boolean atFront);

	public void addChild(DataSet<?> child);

	public void clearChildren();

	public DataSet<?> getChildAt(final int index);

	public int getChildCount();

	public byte getChildType();

	public int childIndexOf(final int index);

	public int[] getChildIndices(final int offset, final boolean sorted);

	public void setChildAt(final int index, DataSet<?> child);

	public void setChildLimit(final int index);
    
    public void setChildType(final byte type);
    
	/**
	 * Supplies the children of a DataSetContainer.
	 */
	public static interface DataSetFactory {
		
		/**
		 * DataSets passes a null factory for its shared empty collection, so a container may have
		 * no factory at all.
		 */
		public int countChildren(DataSetContainer collectionSet);
		
		public DataSet<?> createChild(final DataSetContainer collectionSet, final int index);
		
	}

}
