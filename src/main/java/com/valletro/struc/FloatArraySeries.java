/*
 * Stores the series in a float[] and gives ArraySeries data type 2; a double written here is
 * narrowed to float, so it may read back rounded.
 */
package com.valletro.struc;

import com.valletro.util.Tagged;

/**
 * A DataSet over a float[] (data type 2).
 */
class FloatArraySeries extends ArraySeries<float[]> {

	FloatArraySeries(float[] data, int offset, int stride, int limit, double max, double min, Tagged<float[]> pool) {
		super(data, offset, stride, limit, max, min, (byte) 2, pool);
	}

	@Override
	protected float readF(int pos) {
		return data[pos];
	}

	@Override
	protected double readD(int pos) {
		// Widening float to double is exact, so a stored float reads back unchanged.
		return data[pos];
	}

	@Override
	protected void writeF(int pos, float v) {
		data[pos] = v;
	}

	@Override
	protected void writeD(int pos, double v) {
		data[pos] = (float) v;
	}
}
