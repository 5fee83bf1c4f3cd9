/*
 * Drives a periodic keepalive on a client. onOpen sends code 993 with a new SymbolRequest, then
 * starts a task on the client's scheduler that sends code 988 with no request, at once and every
 * intervalMillis after that. onClose cancels the task. Both methods are synchronized, so the task
 * field is changed by one thread at a time.
 */
package com.valletro.dataManager;

import request.SymbolRequest;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartbeatObserver implements IMDFClient.ClientObserver {
    /**
     * Non-null while a heartbeat is scheduled; a second onOpen without an onClose keeps the
     * existing task instead of starting another.
     */
    private ScheduledFuture heartbeatTask;
    private int intervalMillis;

    public HeartbeatObserver(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    @Override
    public synchronized void onOpen(IMDFClient client) {
        client.collectValues((short) 993, new SymbolRequest());

        if (heartbeatTask == null) {
            ScheduledThreadPoolExecutor executor = client.getScheduler();

            // Nothing is scheduled on a shut-down executor. The field then stays null, so a later
            // onOpen can try again.
            if (!executor.isShutdown()) {
                // intervalMillis must be positive, because scheduleAtFixedRate rejects a zero or
                // negative period.
                heartbeatTask = executor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        client.collectValues((short) 988, null);
                    }
                }, 0L, intervalMillis, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public synchronized void onClose(IMDFClient client) {
        if (heartbeatTask != null) {
            // cancel(true) may interrupt a heartbeat send that is in progress.
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
    }

    @Override
    public void onConnectFailed(IMDFClient client, int errorCode) {
    }

    @Override
    public void onFailure(IMDFClient client) {
    }
}
