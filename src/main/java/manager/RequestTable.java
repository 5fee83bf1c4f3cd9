package manager;

import android.content.Context;
import android.util.SparseArray;

import app.config.TaskCallback;
import app.download.AbstractDownloadTask;
import app.model.PairedFlagIntent;

/**
 * Request id (the high part of a PairedFlagIntent's flags) -> the download task that answers it.
 * One line a request id; the tasks of app/download join here as they come into the build.
 */
public final class RequestTable {

    /** Builds the task for one request; the download tasks' constructors fit it. */
    public interface TaskFactory {
        AbstractDownloadTask create(Context context, PairedFlagIntent request, TaskCallback callback,
                TaskCallback errorCallback);
    }

    private static final SparseArray<TaskFactory> TASKS = new SparseArray<TaskFactory>();

    static {
        // put(256, ServerTimeDownloadTask::new); ... as the tasks come in
    }

    private RequestTable() {
    }

    public static TaskFactory get(int requestId) {
        return TASKS.get(requestId);
    }

    /** Also used by tests to answer a request id with a task of their own. */
    public static void put(int requestId, TaskFactory factory) {
        TASKS.put(requestId, factory);
    }
}
