package manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.config.TaskCallback;
import app.download.AbstractDownloadTask;
import app.download.TaskTable;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The request dispatcher. request() looks up the download task that the request id (the high
 * part of the request's flags) names in {@link RequestTable}, runs it on a worker thread, and
 * hands its Response to the callback on the UI thread, as long as the callback still wants it
 * (TaskCallback.canRequest).
 */
public class DataManager {

    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public DataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @param mode the callers send 1 (a plain request)
     * @throws IllegalArgumentException when no task serves the request id
     */
    public void request(final PairedFlagIntent request, final TaskCallback callback, int mode) {
        final RequestTable.TaskFactory factory = RequestTable.get(request.getHighPart());
        if (factory == null) {
            // the download tasks (app/download): TaskTable starts the id's task, which answers
            // on the UI thread; it throws IllegalArgumentException for an id it doesn't serve
            TaskTable.request(context, request, callback);
            return;
        }
        final TaskCallback toUiThread = new TaskCallback() {
            @Override
            public void onResponse(final Response response) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.canRequest(request)) {
                            callback.onResponse(response);
                        }
                    }
                });
            }

            @Override
            public boolean canRequest(PairedFlagIntent r) {
                return callback.canRequest(r);
            }
        };
        workers.execute(new Runnable() {
            @Override
            public void run() {
                AbstractDownloadTask task = factory.create(context, request, toUiThread, toUiThread);
                task.execute(request, toUiThread);
            }
        });
    }

    public void shutdown() {
        workers.shutdown();
    }
}
