/*
 * Stores the series in a double[] and gives ArraySeries data type 3; the double hooks read and
 * write the array element at the storage position directly.
 */
package com.valletro.struc;

import com.valletro.util.Tagged;

/**
 * A DataSet over a double[] (data type 3).
 */
class DoubleArraySeries extends ArraySeries<double[]> {

	DoubleArraySeries(double[] data, int offset, int stride, int limit, double max, double min, Tagged<double[]> pool) {
		super(data, offset, stride, limit, max, min, (byte) 3, pool);
	}

	@Override
	protected double readD(int pos) {
		return data[pos];
	}

	@Override
	protected void writeD(int pos, double v) {
		data[pos] = v;
	}
}
