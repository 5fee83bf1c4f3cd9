/*
 * Exposes another container as a read-only view. The structural changes (append, clear, add,
 * insert) go to DataSetUtils.unsupported. Type, capacity, resource mode, compaction threshold and
 * every data-set lookup are forwarded unchanged to the wrapped container. The same container also
 * goes to the superclass together with the filter prototype.
 */
package com.valletro.struc;

import app.filter.Filter2;

class DelegatingDataSetContainer extends AbstractDataSetContainer<DataSet<?>[]> implements DataSetContainer {
	private DataSetContainer delegate;

	public DelegatingDataSetContainer(DataSetContainer ds, Filter2 prototype) {
		super(ds, prototype);
		// This assignment comes after super returns, so delegate ends up as ds even if
		// beforeConstructor assigned it earlier.
		delegate = ds;
	}

	@Override
	public void appendDataSet(DataSet<?> dataset) {
		DataSetUtils.unsupported("addDataSet#(I,IDataSet)");
	}

	@Override
	public void clearDataSets() {
		DataSetUtils.unsupported("removeAllDataSet#()");
	}

	@Override
	public byte resolveDataType() {
		return this.delegate.resolveDataType();
	}

	@Override
	public void setCompactThreshold(int threshold) {
		this.delegate.setCompactThreshold(threshold);
	}

	@Override
	protected void beforeConstructor(Object container) {
		super.beforeConstructor(container);
		// The container is cast to DataSetContainer, so any other type throws ClassCastException
		// here.
		this.delegate = (DataSetContainer) container;
	}

	@Override
	public void add(DataSet<?> ds, boolean reset) {
		DataSetUtils.unsupported("addDataSet#(I,B)");
	}

	@Override
	public int getCapacity() {
		return delegate.getCapacity();
	}

	@Override
	public void insertDataSetAt(int idx, DataSet<?> dataset) {
		DataSetUtils.unsupported("addDataSet#(I,IDataSet)");
	}

	@Override
	public void setResourceFreeMode(byte bType) {
		this.delegate.setResourceFreeMode(bType);
	}

	@Override
	public int getDataSetCount() {
		return this.delegate.getDataSetCount();
	}

	@Override
	public DataSet<?> getDataSet(int idx) {
		return this.delegate.getDataSet(idx);
	}

	@Override
	public int getDataSetOffset(int idx) {
		return this.delegate.getDataSetOffset(idx);
	}

	/**
	 * The value is forwarded untranslated, unlike PaddedDataSetContainer, which maps it through
	 * mapToGetIndex first.
	 */
	@Override
	public int[] resolveIndexPair(int iValue, boolean greaterOnly) {
		return this.delegate.resolveIndexPair(iValue, greaterOnly);
	}
}
