package app.settings;

import app.feed.FeedSink;
import app.net.connect.Connection;
import com.valletro.util.Observable;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Observable connector to a data feed, configured with a thread pool, a scheduler, a retry
 * interval and a timeout. R is the request type used by collectValues.
 */
public interface DataConnector<O, R>
        extends Observable<O> {

    int[] collectIndexes(short type, Criteria req);

    void setHandler(Connection h);

    ThreadPoolExecutor getThreadPool();

    void flush();

    void setClockId(int id);

    int getClockId();

    void setThreadPool(ThreadPoolExecutor tp);

    void setScheduler(ScheduledThreadPoolExecutor stp);

    void setTimeout(long timeout);

    String getName();

    boolean isConnected();

    FeedSink getFeedSink();

    void setMaxReconnects(int max);

    void setName(String name);

    void shutdown();

    void start();

    void stop();

    ScheduledThreadPoolExecutor getScheduler();

    int[] collectValues(short type, R req);

    void setRetryInterval(int millis);

    /**
     * Callbacks for opening, closing, a failed connect and failure of a connection of type C.
     */
    interface Listener<C> {

        void onOpen(C conn);

        void onClose(C conn);

        void onConnectFailed(C conn, int errorCode);

        void onFailure(C conn);
    }
}
