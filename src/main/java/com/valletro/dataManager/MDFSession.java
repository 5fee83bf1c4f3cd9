/*
 * Describes a data session that turns model lists into requests and receives and dispatches
 * messages by short code. It also flushes its client and cache, and exposes its client, cache
 * units, state byte and executors.
 */
package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public interface MDFSession {
    Criteria createRequest(List<AbstractModel> list);

    void onMessage(short code, Criteria request);

    void onDispatch(short code, Criteria request);

    void flushClient();

    void flushCache();

    void reset();

    int getTimeout();

    void close();

    void setExecutor(ThreadPoolExecutor executor);

    void setScheduler(ScheduledThreadPoolExecutor scheduler);

    byte getState();

    void setState(byte state);

    CacheManager getClient();

    AbstractModel[] getCacheUnits(short code, Criteria request);

    Criteria convert(Criteria request);

    void addObserver(SessionListener listener);

    /**
     * Lifecycle callbacks; each receives the session that raised it, so one listener can tell
     * several sessions apart.
     */
    interface SessionListener {
        void onStart(final MDFSession source);
        void onStop(final MDFSession source);
        void onReset(final MDFSession source);
    }
}
