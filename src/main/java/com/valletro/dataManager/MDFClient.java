package com.valletro.dataManager;

import app.net.connect.Connection;
import app.settings.Criteria;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import com.valletro.data.socket.AbstractSocketService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The client of the MDF feed over one socket. Every message, both ways, is one frame:
 * <pre>
 *   header  10 bytes: short message id, int offsets length, int data length (big-endian)
 *   offsets offsets-length bytes
 *   data    data-length bytes
 * </pre>
 * The data is what the handlers write for a request (handleIncremental, or handleDelete for a
 * cancel) and read from a reply (handleFull, offsets and data). Requests carry no offsets. The
 * reader gives the header, then the offsets, then the data to the read loop (states 1, 3, 4); a
 * negative length resets the connection (state 5).
 */
class MDFClient extends AbstractSocketService {

    static final int HEADER_SIZE = 10;

    private final HandlerRegistry registry;
    private final IMDFCacheEngine cacheEngine;
    private final Object writeLock = new Object();
    /** offsets or data of the frame being read, filled across reads */
    private ByteBuffer pending;

    MDFClient(Connection connection, HandlerRegistry registry, IMDFCacheEngine cacheEngine,
              ThreadPoolExecutor executor, ScheduledThreadPoolExecutor scheduler, IMDFClient.ClientObserver observer) {
        super(connection, registry, cacheEngine, executor, scheduler, 64 * 1024);
        this.registry = registry;
        this.cacheEngine = cacheEngine;
        if (observer != null) {
            addObserver(observer);
        }
    }

    @Override
    protected ByteBuffer parseBuffer(ByteBuffer source, ByteBuffer header, ByteBuffer offsets, ByteBuffer extra,
                                     ParseState state) {
        try {
            switch (state.getState()) {
                case 0: {
                    if (source.remaining() < HEADER_SIZE) {
                        return null;
                    }
                    ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE);
                    source.get(h.array());
                    pending = null;
                    state.setState(h.getInt(2) < 0 || h.getInt(6) < 0 ? 5 : 1);
                    return h;
                }
                case 1:
                    return fill(source, header.getInt(2), state, 3);
                case 3:
                    return fill(source, header.getInt(6), state, 4);
                default:
                    return null;
            }
        } finally {
            // leaves the unread bytes at the start, ready for the next read
            source.compact();
        }
    }

    /**
     * Copies what the source holds of a part of length bytes; once the part is whole, moves to
     * next and returns it (not flipped).
     */
    private ByteBuffer fill(ByteBuffer source, int length, ParseState state, int next) {
        if (pending == null) {
            pending = ByteBuffer.allocate(length);
        }
        int n = Math.min(pending.remaining(), source.remaining());
        ByteBuffer part = source.slice();
        part.limit(n);
        pending.put(part);
        source.position(source.position() + n);
        if (pending.hasRemaining()) {
            return null;
        }
        ByteBuffer done = pending;
        pending = null;
        state.setState(next);
        return done;
    }

    @Override
    protected short parseMessageId(ByteBuffer header, ByteBuffer offsets, ByteBuffer data) {
        return header.getShort(0);
    }

    /**
     * Sends the request for messageId. Returns null, as the base does.
     */
    @Override
    public int[] collectValues(short messageId, Criteria criteria) {
        send(messageId, criteria, false);
        return null;
    }

    /**
     * Sends the cancel of a request for messageId.
     */
    @Override
    public int[] collectIndexes(short messageId, Criteria criteria) {
        send(messageId, criteria, true);
        return null;
    }

    /**
     * Clears what the handlers hold of earlier requests, so that requests made again are sent
     * again (after a reconnect, the server has forgotten them).
     */
    @Override
    public void flush() {
        for (DataHandler<?, Criteria> handler : registry.getAllHandlers()) {
            handler.reset();
        }
    }

    private void send(short messageId, Criteria criteria, boolean cancel) {
        if (!isConnected()) {
            logInfo("DROP: " + messageId + " Message: " + criteria);
            return;
        }
        DataHandler<AbstractSocketService, Criteria> handler = getHandler(messageId, criteria);
        int size = Math.max(0, cancel ? handler.getLength(messageId, criteria) : handler.getSizeFor(messageId, criteria));
        ByteBuffer frame = ByteBuffer.allocate(HEADER_SIZE + size);
        frame.putShort(messageId).putInt(0).putInt(size);
        ByteBuffer payload = frame.slice();
        byte result = cancel
                ? handler.handleDelete(this, cacheEngine, messageId, payload, criteria)
                : handler.handleIncremental(this, cacheEngine, messageId, payload, criteria);
        // 5: nothing to send
        if (result == 5) {
            return;
        }
        notifyRequest(messageId, payload);
        frame.clear();
        try {
            synchronized (writeLock) {
                while (frame.hasRemaining()) {
                    writeChannel.write(frame);
                }
            }
            logWithTag(cancel ? "CANCEL" : "REQUEST", "MSGID:" + messageId + " MsgLen:" + size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
