/*
 * Presents a wrapped container through a padded, scaled view. The container goes to ScaledDataSet
 * along with offsets, padding, capacity, type, mapper and accessor. Data-set lookups, count and
 * resource mode go straight to the container. Structural changes and the compaction threshold go
 * to DataSetUtils.unsupported.
 */
package com.valletro.struc;

public class PaddedDataSetContainer extends ScaledDataSet<DataSet<?>[]> implements DataSetContainer {
	private final DataSetContainer delegate;

	/**
	 * The constructor is protected, so views are created only by subclasses or from within the
	 * package.
	 */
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
	public final void appendDataSet(DataSet<?> dataset) {
		DataSetUtils.unsupported("addDataSet(ds)");
	}

	@Override
	public void clearDataSets() {
		DataSetUtils.unsupported("removeAllDataSet()");
	}

	@Override
	public final byte resolveDataType() {
		// Reports this view's own type through getDataType rather than asking the wrapped
		// container.
		return super.getDataType();
	}

	@Override
	public void setCompactThreshold(int threshold) {
		// This is unsupported here, whereas DelegatingDataSetContainer forwards the threshold.
		DataSetUtils.unsupported("setCompactThreshold()");
	}

	@Override
	public void add(DataSet<?> ds, boolean reset) {
		DataSetUtils.unsupported("addDataSet(ds,boolean)");
	}

	@Override
	public final void insertDataSetAt(int idx, DataSet<?> dataset) {
		DataSetUtils.unsupported("addDataSet(int,ds)");
	}

	@Override
	public void setResourceFreeMode(byte bType) {
		delegate.setResourceFreeMode(bType);
	}

	@Override
	public final int getDataSetCount() {
		return delegate.getDataSetCount();
	}

	@Override
	public final DataSet<?> getDataSet(int idx) {
		// The index is forwarded as given, in the wrapped container's numbering.
		return delegate.getDataSet(idx);
	}

	@Override
	public int getDataSetOffset(int idx) {
		return delegate.getDataSetOffset(idx);
	}

	@Override
	public int[] resolveIndexPair(int iValue, boolean greaterOnly) {
		// The value is translated with mapToGetIndex, as the view's reads translate it, before the
		// delegate searches, so callers give indexes in this view's coordinates. getDataSetIndex
		// passes its index through without this step.
		return delegate.resolveIndexPair(mapToGetIndex(iValue), greaterOnly);
	}
}
