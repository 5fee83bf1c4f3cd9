/*
 * Stores 32-bit values in a byte buffer, four bytes per slot, with two pairs of accessors over the
 * same bytes. The int pair reads and writes the slot as int, and the double pair reads and writes
 * it as float.
 */
package com.valletro.struc;

import com.valletro.util.Tagged;
import java.nio.ByteBuffer;

class IntBufferDataSet extends BufferDataSet {
	IntBufferDataSet(ByteBuffer buffer, int offset, int limit, int padding, int paddingGroupSize,
			final int capacity, final double max, final double min, Tagged<ByteBuffer> p) {
		// Super receives limit before offset, the reverse of this constructor's parameter order.
		super(buffer, limit, offset, padding, paddingGroupSize, 4, capacity, max, min, p);
	}

	IntBufferDataSet(int leadingOffset, int padding, int paddingGroupSize, int capacity, Tagged<ByteBuffer> p) {
		super(leadingOffset, padding, paddingGroupSize, 4, capacity, p);
	}

	@Override
	public DataSet<ByteBuffer> deriveImpl(int start, int end, int capacity) {
		// Unlike the float variant, the copy keeps this set's pool.
		final IntBufferDataSet dataSet = new IntBufferDataSet(
				super.getLeadingOffset(),
				super.getPadding(),
				super.getPaddingGroupSize(),
				capacity,
				super.getPool());
		dataSet.setOffset(start);
		dataSet.setLimit(end);
		return dataSet;
	}

	@Override
	public final int determineSize(int m) {
		// Yields one per four started, with a minimum of 1: m = 0 gives 1 and m = 9 gives 3.
		return (int) Math.max(1, Math.ceil(m / 4.0));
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
	public int getDatum2I(int iIndex) {
		return buffer.getInt(super.mapToGetIndex(iIndex));
	}

	@Override
	public int getPaddingUnit() {
		return 4;
	}

	@Override
	public void setDatum2D(int iKey, double dValue) {
		buffer.putFloat(super.mapToSetIndex(iKey), (float) dValue);
	}

	@Override
	public void setDatum2I(final int iKey, final int iValue) {
		buffer.putInt(super.mapToSetIndex(iKey), iValue);
	}
}
