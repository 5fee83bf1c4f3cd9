/*
 * Stores the series in a long[] and gives ArraySeries data type 6.
 */
package com.valletro.struc;

import com.valletro.util.Tagged;

/**
 * A DataSet over a long[] (data type 6).
 */
class LongArraySeries extends ArraySeries<long[]> {

	LongArraySeries(long[] data, int offset, int stride, int limit, double max, double min, Tagged<long[]> pool) {
		super(data, offset, stride, limit, max, min, (byte) 6, pool);
	}

	@Override
	protected long readL(int pos) {
		return data[pos];
	}

	@Override
	protected double readD(int pos) {
		// Longs beyond 2^53 in magnitude are not all exact as doubles, so readD may round them.
		return data[pos];
	}

	@Override
	protected void writeL(int pos, long v) {
		data[pos] = v;
	}

	@Override
	protected void writeD(int pos, double v) {
		// The cast truncates toward zero, and NaN is stored as 0.
		data[pos] = (long) v;
	}
}
