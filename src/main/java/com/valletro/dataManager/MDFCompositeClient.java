/*
 * A composite client with no connection of its own. It hands null to the wrapper base and forwards
 * each call, in list order, to the child clients that subclasses place in mClients. Whatever a
 * child returns is dropped, so both collect methods hand back null to the caller. Beyond the child
 * list, the only state held here is the name set through setName and the clock id passed to the
 * base.
 */
package com.valletro.dataManager;

import app.net.connect.Connection;
import app.settings.Criteria;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Fans calls out to child clients. Lifecycle and setting calls reach every client in mClients;
 * collectValues and collectIndexes reach only the clients that selectClients picks for the request.
 */
abstract class MDFCompositeClient extends MDFClientWrapper {

    /**
     * Starts empty, and nothing in this class adds to it, so every broadcast below does nothing
     * until a subclass fills the list.
     */
    protected final List<IMDFClient> mClients = new ArrayList<>();

    /**
     * The collect methods iterate the returned array directly, so it must not be null. An empty
     * array sends the request to no child.
     */
    public abstract IMDFClient[] selectClients(Criteria req);

    protected MDFCompositeClient() {
        // Wraps no single client; requests reach children only through the overrides in this
        // class.
        super(null);
    }

    @Override
    public int[] collectValues(short msgID, Criteria req) {
        IMDFClient[] clients = selectClients(req);
        for (IMDFClient c : clients) {
            // The child's result is ignored, so callers get null no matter how many children
            // answer.
            c.collectValues(msgID, req);
        }
        return null;
    }

    @Override
    public void setHandler(Connection c) {
        for (IMDFClient client : mClients) {
            client.setHandler(c);
        }
    }

    @Override
    public void flush() {
        for (IMDFClient client : mClients) {
            client.flush();
        }
    }

    @Override
    public int[] collectIndexes(short msgID, Criteria req) {
        IMDFClient[] clients = selectClients(req);
        for (IMDFClient c : clients) {
            c.collectIndexes(msgID, req);
        }
        return null;
    }

    @Override
    public void addObserver(IMDFClient.ClientObserver obs) {
        for (IMDFClient client : mClients) {
            client.addObserver(obs);
        }
    }

    @Override
    public void setClockId(int id) {
        // The composite keeps its own id as well as pushing it to every child.
        super.setClockId(id);
        for (IMDFClient client : mClients) {
            client.setClockId(id);
        }
    }

    @Override
    public void setThreadPool(ThreadPoolExecutor executor) {
        for (IMDFClient client : mClients) {
            client.setThreadPool(executor);
        }
    }

    /**
     * Null until setName is called; getName returns it unchanged.
     */
    private String mName;

    @Override
    public final String getName() {
        return this.mName;
    }

    @Override
    public void setScheduler(ScheduledThreadPoolExecutor executor) {
        for (IMDFClient client : mClients) {
            client.setScheduler(executor);
        }
    }

    @Override
    public void setTimeout(long timeout) {
        for (IMDFClient client : mClients) {
            client.setTimeout(timeout);
        }
    }

    @Override
    public void setMaxReconnects(int max) {
        for (IMDFClient client : mClients) {
            client.setMaxReconnects(max);
        }
    }

    @Override
    public void run() {
        for (IMDFClient client : mClients) {
            client.run();
        }
    }

    @Override
    public final void setName(String name) {
        this.mName = name;
    }

    @Override
    public void shutdown() {
        for (IMDFClient client : mClients) {
            client.shutdown();
        }
    }

    @Override
    public void start() {
        for (IMDFClient client : mClients) {
            client.start();
        }
    }

    @Override
    public void stop() {
        for (IMDFClient client : mClients) {
            client.stop();
        }
    }

    @Override
    public void setRetryInterval(int millis) {
        for (IMDFClient client : mClients) {
            client.setRetryInterval(millis);
        }
    }

}
