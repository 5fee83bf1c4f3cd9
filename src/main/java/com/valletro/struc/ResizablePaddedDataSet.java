/*
 * A padded view whose padding, group size, leading offset and type can be changed in place by
 * resize, which also rebuilds its index mapper. Deriving sub-ranges is unsupported.
 */
package com.valletro.struc;

class ResizablePaddedDataSet<E> extends ScaledDataSet<E> implements ResizableDataSet<E> {
	protected ResizablePaddedDataSet(DataSet<E> ds, int iLdOffset, int iOffset,
			int iLimit, int iPadding, int iPaddingGroupSize, int iCapacity) {
		super(ds, iLdOffset, iOffset, iLimit, iPadding, iPaddingGroupSize,
				iCapacity, ds.getDataType(), 0.0d, 0.0d, null, null);
	}

	@Override
	public void resize(int newLeadingOffset, int padding, int paddingGroupSize, byte dataType) {
		// Both ratios use the old padding and group size, so they must be computed before those
		// fields are overwritten. Example: changing padding from 3 to 6 with group size kept gives
		// ratio 1 and ratio2 2, which halves the capacity.
		double ratio = (double) paddingGroupSize / this.m_iPaddingGroupSize;
		double ratio2 = (double) padding / this.m_iPadding / ratio;
		this.m_iCapacity = (int) (this.m_iCapacity / ratio2);
		m_iLdOffset = super.getPaddingUnit() * newLeadingOffset;
		this.m_iPadding = padding;
		this.m_iPaddingGroupSize = paddingGroupSize;
		// The mapper inputs are in padding units: the leading offset, padding and group size each
		// multiplied by the unit, followed by the unit itself.
		int[] inputData = new int[]{
				newLeadingOffset * getPaddingUnit(), padding * getPaddingUnit(),
				paddingGroupSize * getPaddingUnit(), getPaddingUnit()};
		this.m_oIdxResolver = DataSetUtils.createIndexMapper(inputData);
		this.m_iPaddingInPU = inputData[1];
		this.m_iPaddingGroupSizeInPU = inputData[2];
		this.dataType = dataType;
	}

	@Override
	public DataSet<E> deriveImpl(int start, int end, int capacity) {
		DataSetUtils.unsupported("sizeChanged(I)");
		return null;
	}
}
