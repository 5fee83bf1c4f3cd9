package com.valletro.struc;

/**
 * A padded view over a container that uses this data set's own layout. Structural changes and
 * setCompactThreshold are rejected, while counts and member lookups are answered by the delegate.
 */
public class PaddedDataSetContainer extends ScaledDataSet<DataSet<?>[]> implements DataSetContainer {
	private final DataSetContainer delegate;

	protected PaddedDataSetContainer(DataSetContainer ds,
			int iLdOffset, int iOffset, int iLimit, int iPadding, int iPaddingGroupSize,
			int iCapacity, byte bDataType, double dMaxCapacity, double dMinCapacity,
			IndexMapper idxResolver, DatumAccessor drResolver) {
		super(ds,
				iLdOffset, iOffset, iLimit, iPadding, iPaddingGroupSize,
				iCapacity, bDataType, dMaxCapacity, dMinCapacity, idxResolver,
				drResolver);
		delegate = ds;
	}

	@Override
	public final void add(DataSet<?> dataset) {
		DataSetUtils.unsupported("addDataSet(ds)");
	}

	@Override
	public void removeAll() {
		DataSetUtils.unsupported("removeAllDataSet()");
	}

	@Override
	public final byte getElementType() {
		// Reported from this view's data type, not the delegate's, while setElementType writes to
		// the delegate.
		return super.getDataType();
	}

	@Override
	public void setCompactThreshold(int threshold) {
		DataSetUtils.unsupported("setCompactThreshold()");
	}

	@Override
	public void add(DataSet<?> ds, boolean reset) {
		DataSetUtils.unsupported("addDataSet(ds,boolean)");
	}

	@Override
	public final void insert(int idx, DataSet<?> dataset) {
		DataSetUtils.unsupported("addDataSet(int,ds)");
	}

	@Override
	public void setElementType(byte bType) {
		delegate.setElementType(bType);
	}

	@Override
	public final int getCount() {
		return delegate.getCount();
	}

	@Override
	public final DataSet<?> getDataSet(int idx) {
		return delegate.getDataSet(idx);
	}

	@Override
	public int getDataSetIndex(int idx) {
		return delegate.getDataSetIndex(idx);
	}

	@Override
	public int[] findIndices(int iValue, boolean greaterOnly) {
		// The value is translated with mapIndex before the delegate searches, so callers give
		// indexes in this view's coordinates. getDataSetIndex passes its index through without
		// this step.
		return delegate.findIndices(mapIndex(iValue), greaterOnly);
	}
}
