package com.valletro.struc;

import java.nio.ByteBuffer;

import com.valletro.util.Tagged;

/**
 * A byte DataSet (data type 0) kept in a heap byte array behind a ByteBuffer.
 */
class ByteArraySeries extends BufferDataSet<ByteBuffer> {

	ByteArraySeries(int leadingOffset, int padding, int paddingGroupSize, int capacity, Tagged<ByteBuffer> pool) {
		super(leadingOffset, padding, paddingGroupSize, 1, capacity, pool);
	}
}
