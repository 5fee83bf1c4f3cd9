package com.valletro.util;

import app.io.StreamListener;

/**
 * Follows one stream from its first transfer to its end or failure and hands each chunk of bytes
 * to a StreamListener. With log set, each event is also written to the debug log, at most
 * logLimit bytes of each chunk (-1: all of it).
 */
public class StreamTracker {

    private final boolean log;
    private final int logLimit;
    private StreamListener listener;
    private final Logger2 logger = Logger2.create("StreamTracker");

    public StreamTracker(boolean log, int logLimit) {
        this.log = log;
        this.logLimit = logLimit;
    }

    public void setListener(StreamListener listener) {
        this.listener = listener;
    }

    public void begin() {
        if (log) {
            logger.debug("BEGIN", "stream opened");
        }
        if (listener != null) {
            listener.start();
        }
    }

    /**
     * The bytes of b from index from up to, not including, index to.
     */
    public void record(byte[] b, int from, int to) {
        if (log) {
            int end = (logLimit < 0) ? to : Math.min(to, from + logLimit);
            logger.debug("DATA", new String(b, from, end - from));
        }
        if (listener != null) {
            listener.write(b, from, to - from);
        }
    }

    public void end() {
        if (log) {
            logger.debug("END", "stream ended");
        }
        if (listener != null) {
            listener.finish();
        }
    }

    public void fail(Exception e) {
        logger.logErrorTagged("FAIL", String.valueOf(e));
        if (listener != null) {
            listener.finish();
        }
    }
}
