/*
 * Holds the configuration and executors that data connectors share: name, handler, thread pools,
 * timeouts, retry settings, clock id and a feed sink, with observer storage inherited from
 * ObserverList. Getters for the thread pool and scheduler create one on first use when none was
 * set, and the setters for both ignore null, so a pool once present cannot be cleared. Changing
 * the name rebuilds the logger so later log lines carry it.
 */
package com.valletro.data.framework;

import app.net.connect.Connection;
import app.feed.FeedSink;
import app.feed.NoOpFeedSink;
import app.settings.DataConnector;

import com.valletro.dataManager.MdfUtils;
import com.valletro.util.ChartConstants;
import com.valletro.util.ObserverList;
import com.valletro.util.Logger2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class ServiceClientBase<O, R>
        extends ObserverList<O> implements DataConnector<O,R> {

    /**
     * Runs before the name initializer below, so name is still null here and the logger is named
     * after the concrete class's simple name until setName replaces it.
     */
    protected Logger2 logger = createLogger();

    protected ThreadPoolExecutor executor;
    protected ScheduledThreadPoolExecutor scheduledExecutor;

    private String name = "";

    protected Connection listener;
    /**
     * Milliseconds. Only setRetryInterval changes it, and only with positive values.
     */
    protected int timeoutMillis = 1500;
    protected int maxReconnects = 10;
    private int clockId;
    protected int retries = 3;
    /**
     * Milliseconds. HttpServiceClient uses it as the connect and read timeout of each attempt.
     * setTimeout overwrites it.
     */
    protected long timeout = 35000L;
    protected volatile boolean running = false;
    private FeedSink metrics = new NoOpFeedSink();

    /**
     * Null is ignored; any other handler replaces the current one, except that an equal handler
     * leaves the stored instance in place.
     */
    @Override
    public void setHandler(Connection handler){
        if(handler != null) {
            if (listener == null) {
                listener = handler;
            } else if (!listener.equals(handler)) {
                listener = handler;
            }
        }
    }

    @Override
    public ThreadPoolExecutor getThreadPool(){
        // Lazily falls back to the shared executor from the ChartConstants singleton when no pool
        // was set.
        if(executor == null){
            this.executor = ChartConstants.getInstance().getExecutor();
        }
        return executor;
    }

    public int getMaxReconnects() {
        return maxReconnects;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public int getRetries() {
        return retries;
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public void setClockId(int id){
        this.clockId = id;
    }

    public boolean hasNoScheduler() {
        return scheduledExecutor == null;
    }

    @Override
    public int getClockId() {
        return clockId;
    }

    public boolean hasNoExecutor() {
        return executor == null;
    }

    protected void logInfo(String msg){
        logWithTag(null, msg);
    }

    @Override
    public void setThreadPool(ThreadPoolExecutor threadPool) {
        if(threadPool != null){
            this.executor = threadPool;
        }
    }

    /**
     * The debug source is the name plus "Client", so a client named Quotes logs as QuotesClient.
     */
    protected void logWithTag(String tag, String msg){
        MdfUtils.logDebug(getName()+"Client", tag, msg);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setScheduler(ScheduledThreadPoolExecutor scheduler) {
        if(scheduler != null){
            this.scheduledExecutor = scheduler;
        }
    }

    /**
     * Falls back to the class's simple name when the name is null, as during field initialization
     * or after setName(null).
     */
    protected Logger2 createLogger() {
        return Logger2.create(getName() == null ? getClass().getSimpleName() : getName());
    }

    /**
     * No range check; HttpServiceClient casts the value to int for its connection timeouts.
     */
    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public FeedSink getFeedSink() {
        return metrics;
    }

    @Override
    public void setMaxReconnects(int max) {
        this.maxReconnects = max;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        logger = createLogger();
    }

    @Override
    public ScheduledThreadPoolExecutor getScheduler() {
        // Creates a ten-thread scheduled pool on first use if none was injected; the cast holds
        // because the JDK returns a ScheduledThreadPoolExecutor from this factory.
        if(scheduledExecutor == null){
            this.scheduledExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(10);
        }
        return scheduledExecutor;
    }

    @Override
    public void setRetryInterval(int millis) {
        if(millis > 0){
            this.timeoutMillis = millis;
        }
    }
}
