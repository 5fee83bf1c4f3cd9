/*
 * Implements IMDFClient with no socket behind it. Connection, timeout, reconnect, lifecycle and
 * observer calls change nothing, and the thread pool and scheduler are looked up from the running
 * app on each call. Only the name and the clock id are stored. The engine given to the constructor
 * is held for subclasses, which reach it through getEngine.
 */
package com.valletro.dataManager;

import app.core.AppHolder;
import app.feed.FeedSink;
import app.feed.NoOpFeedSink;
import app.net.connect.Connection;
import app.settings.Criteria;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * An MDF client with no connection of its own, over a cache engine: requests and cancels do
 * nothing until a subclass serves them (from the cache, or made up by a simulator). It reports
 * not connected and keeps no observers.
 */
public class MDFClientAdaptor implements IMDFClient {

    private final IMDFCacheEngine engine;
    /**
     * A no-op sink, so getFeedSink returns a sink object even though there is no feed.
     */
    private final FeedSink sink = new NoOpFeedSink();
    /**
     * Starts as an empty string, so getName gives null only after setName(null).
     */
    private String name = "";
    private int clockId;

    public MDFClientAdaptor(IMDFCacheEngine engine) {
        this.engine = engine;
    }

    protected IMDFCacheEngine getEngine() {
        return engine;
    }

    @Override
    public int[] collectValues(short msgId, Criteria request) {
        // Returns null, the same value MDFClient returns after sending a request.
        return null;
    }

    @Override
    public int[] collectIndexes(short msgId, Criteria request) {
        return null;
    }

    @Override
    public void setHandler(Connection connection) {
    }

    @Override
    public ThreadPoolExecutor getThreadPool() {
        // Read from the current app on every call; setThreadPool has no effect on what is
        // returned.
        return AppHolder.currentApp().getThreadPool();
    }

    @Override
    public ScheduledThreadPoolExecutor getScheduler() {
        // Read from the current app on every call; setScheduler is ignored.
        return AppHolder.currentApp().getScheduledExecutor();
    }

    @Override
    public void setThreadPool(ThreadPoolExecutor pool) {
    }

    @Override
    public void setScheduler(ScheduledThreadPoolExecutor scheduler) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void setClockId(int id) {
        this.clockId = id;
    }

    @Override
    public int getClockId() {
        return clockId;
    }

    @Override
    public void setTimeout(long timeout) {
    }

    @Override
    public void setMaxReconnects(int max) {
    }

    @Override
    public void setRetryInterval(int millis) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isConnected() {
        // Always false, so callers that check the connection treat this client as offline.
        return false;
    }

    @Override
    public FeedSink getFeedSink() {
        return sink;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void run() {
    }

    /**
     * Observers are dropped, which is why deleteObserver always answers false.
     */
    @Override
    public void addObserver(IMDFClient.ClientObserver observer) {
    }

    @Override
    public boolean deleteObserver(IMDFClient.ClientObserver observer) {
        return false;
    }
}
