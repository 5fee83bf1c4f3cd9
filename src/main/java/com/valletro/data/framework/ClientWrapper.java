/*
 * Forwards each DataConnector call to a wrapped delegate and returns its result unchanged, adding
 * no state or behavior of its own. A subclass can override any method except getThreadPool, which
 * is final, to change one operation while the rest still pass straight through. Observers,
 * handler, executors, timeouts and lifecycle all live in the delegate, so setting them through the
 * wrapper or directly on the delegate has the same effect.
 */
package com.valletro.data.framework;

import app.net.connect.Connection;
import app.feed.FeedSink;
import app.settings.Criteria;
import app.settings.DataConnector;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class ClientWrapper<O> implements DataConnector<O, Criteria> {

    /**
     * Protected and not final, so subclasses may read or replace it; every call dereferences it,
     * so a null delegate fails with NullPointerException on first use rather than at construction.
     */
    protected DataConnector<O, Criteria> delegate;

    /**
     * Stores the delegate as given, without a null check.
     */
    public ClientWrapper(DataConnector<O, Criteria> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public int[] collectIndexes(short functionId, Criteria request) {
        return delegate.collectIndexes(functionId, request);
    }

    @Override
    public void setHandler(Connection listener) {
        delegate.setHandler(listener);
    }

    /**
     * Final, so no subclass can change which pool is reported; it is always the delegate's.
     */
    @Override
    public final ThreadPoolExecutor getThreadPool() {
        return delegate.getThreadPool();
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void addObserver(O o) {
        delegate.addObserver(o);
    }

    @Override
    public boolean deleteObserver(O o) {
        return delegate.deleteObserver(o);
    }

    @Override
    public int[] collectValues(short functionId, Criteria request) {
        return delegate.collectValues(functionId, request);
    }

    @Override
    public void setClockId(int id) {
        delegate.setClockId(id);
    }

    @Override
    public int getClockId() {
        return delegate.getClockId();
    }

    @Override
    public void setThreadPool(ThreadPoolExecutor threadPool) {
        delegate.setThreadPool(threadPool);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public void setScheduler(ScheduledThreadPoolExecutor scheduler) {
        delegate.setScheduler(scheduler);
    }

    @Override
    public void setTimeout(long timeout) {
        delegate.setTimeout(timeout);
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public FeedSink getFeedSink() {
        return delegate.getFeedSink();
    }

    @Override
    public void setMaxReconnects(int max) {
        delegate.setMaxReconnects(max);
    }

    @Override
    public void setName(String name) {
        delegate.setName(name);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public ScheduledThreadPoolExecutor getScheduler() {
        return delegate.getScheduler();
    }

    @Override
    public void setRetryInterval(int millis) {
        delegate.setRetryInterval(millis);
    }
}
