/*
 * Interface for obtaining ByteBuffers of a requested capacity and handing them back.
 */
package com.valletro.dataManager;

import java.nio.ByteBuffer;

public interface BufferPool {
	ByteBuffer acquire(int capacity, boolean b);

	void release(ByteBuffer readBuffer);
}
