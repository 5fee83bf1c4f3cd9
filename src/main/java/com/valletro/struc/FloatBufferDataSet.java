/*
 * Stores float values in a byte buffer, four bytes each, at positions given by the inherited index
 * mapping. The double accessors narrow to float on write and widen on read.
 */
package com.valletro.struc;

import com.valletro.util.Tagged;
import java.nio.ByteBuffer;

class FloatBufferDataSet extends BufferDataSet {
	FloatBufferDataSet(int leadingOffset, int padding, int paddingGroupSize, int capacity, Tagged<ByteBuffer> p) {
		super(leadingOffset, padding, paddingGroupSize, 4, capacity, p);
	}

	@Override
	public DataSet<ByteBuffer> deriveImpl(int start, int end, int capacity) {
		super.getPool();
		// The copy keeps the leading offset, padding and group size, takes the given capacity and
		// has a null pool. Its offset is set before its limit.
		final FloatBufferDataSet dataSet = new FloatBufferDataSet(
				super.getLeadingOffset(),
				super.getPadding(),
				super.getPaddingGroupSize(),
				capacity,
				null);
		dataSet.setOffset(start);
		dataSet.setLimit(end);
		return dataSet;
	}

	@Override
	public final int determineSize(int m) {
		return 1;
	}

	@Override
	public byte getDataType() {
		return 2;
	}

	@Override
	public double getDatum2D(int iIndex) {
		return buffer.getFloat(super.mapToGetIndex(iIndex));
	}

	@Override
	public float getDatum2F(int iIndex) {
		return buffer.getFloat(super.mapToGetIndex(iIndex));
	}

	@Override
	public int getPaddingUnit() {
		return 4;
	}

	@Override
	public void setDatum2D(int iKey, double dValue) {
		// The cast rounds to float precision, and doubles beyond float range become infinities.
		buffer.putFloat(super.mapToSetIndex(iKey), (float) dValue);
	}

	@Override
	public void setDatum2F(int iKey, float fValue) {
		buffer.putFloat(super.mapToSetIndex(iKey), fValue);
	}
}
