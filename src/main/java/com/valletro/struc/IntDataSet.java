/*
 * Stores the series in an int[] and gives ArraySeries data type 1.
 */
package com.valletro.struc;

import com.valletro.util.Tagged;

/**
 * A DataSet over an int[] (data type 1).
 */
class IntDataSet extends ArraySeries<int[]> {

	IntDataSet(int[] data, int offset, int stride, int limit, double max, double min, Tagged<int[]> pool) {
		super(data, offset, stride, limit, max, min, (byte) 1, pool);
	}

	@Override
	protected int readI(int pos) {
		return data[pos];
	}

	@Override
	protected double readD(int pos) {
		return data[pos];
	}

	@Override
	protected void writeI(int pos, int v) {
		data[pos] = v;
	}

	@Override
	protected void writeD(int pos, double v) {
		// The cast truncates toward zero, so 2.7 is stored as 2 and -2.7 as -2. NaN becomes 0, and
		// values beyond the int range clamp to its ends.
		data[pos] = (int) v;
	}
}
