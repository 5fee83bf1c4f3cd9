/*
 * Recycles heap ByteBuffers. release clears a buffer and queues it, and acquire with reuse set
 * hands back a queued buffer with enough remaining space. When no queued buffer fits, or reuse is
 * off, acquire allocates a new buffer.
 */
package com.valletro.dataManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.PriorityBlockingQueue;

public class ByteBufferPool implements BufferPool {
    PriorityBlockingQueue<ByteBuffer> pool;

    public ByteBufferPool() {
        this.pool = new PriorityBlockingQueue<ByteBuffer>(100);
    }

    @Override
    public ByteBuffer acquire(int size, boolean reuse) {
        if (reuse) {
            for (final ByteBuffer buffer : pool) {
                // Released buffers were cleared, so remaining equals their capacity here, and the
                // buffer returned may be larger than size.
                if (buffer.remaining() >= size) {
                    pool.remove(buffer);
                    return buffer;
                }
            }

            return ByteBuffer.allocate(size);
        }

        return ByteBuffer.allocate(size);
    }

    @Override
    public void release(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }

        ((Buffer) buffer).clear();
        // Clearing first resets position to zero and limit to capacity, so the next acquire sees
        // the full capacity as remaining.
        pool.add(buffer);
    }
}
