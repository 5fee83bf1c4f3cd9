package com.valletro.dataManager;

import app.net.connect.Connection;
import app.settings.Criteria;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Fans calls out to child clients. Lifecycle and setting calls reach every client in mClients;
 * fetchAll and queryAll reach only the clients that selectClients picks for the request.
 */
abstract class MDFCompositeClient extends MDFClientWrapper {

    private List<IMDFClient> mClients;

    /**
     * Picks the children that receive a fetch or query for this request. The result is iterated
     * directly, so it must not be null; an empty array sends nothing.
     */
    public abstract IMDFClient[] selectClients(Criteria req);

    protected MDFCompositeClient() {
        // There is no single delegate, so the wrapper gets null.
        super(null);
    }

    @Override
    public int[] fetchAll(short msgID, Criteria req) {
        IMDFClient[] clients = selectClients(req);
        for (IMDFClient c : clients) {
            c.fetchAll(msgID, req);
        }
        // Child results are discarded; callers always get null.
        return null;
    }

    @Override
    public void forwardRequest(Connection c) {
        for (IMDFClient client : mClients) {
            client.forwardRequest(c);
        }
    }

    @Override
    public void initAll() {
        for (IMDFClient client : mClients) {
            client.initAll();
        }
    }

    @Override
    public int[] queryAll(short msgID, Criteria req) {
        IMDFClient[] clients = selectClients(req);
        for (IMDFClient c : clients) {
            c.queryAll(msgID, req);
        }
        return null;
    }

    @Override
    public void handleEvent(IMDFClient.ClientObserver obs) {
        for (IMDFClient client : mClients) {
            client.handleEvent(obs);
        }
    }

    @Override
    public void setLimit(int limit) {
        // The composite keeps its own limit as well as pushing it to every child.
        super.setLimit(limit);
        for (IMDFClient client : mClients) {
            client.setLimit(limit);
        }
    }

    @Override
    public void setExecutor(ThreadPoolExecutor executor) {
        for (IMDFClient client : mClients) {
            client.setExecutor(executor);
        }
    }

    private String mName;

    @Override
    public final String getName() {
        return this.mName;
    }

    @Override
    public void setScheduledExecutor(ScheduledThreadPoolExecutor executor) {
        for (IMDFClient client : mClients) {
            client.setExecutor(executor);
        }
    }

    @Override
    public void setInterval(long interval) {
        for (IMDFClient client : mClients) {
            client.setInterval(interval);
        }
    }

    @Override
    public void setBufferSize(int bufferSize) {
        for (IMDFClient client : mClients) {
            client.setBufferSize(bufferSize);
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
    public void setTimeoutMs(int timeoutMs) {
        for (IMDFClient client : mClients) {
            client.setTimeoutMs(timeoutMs);
        }
    }

}
