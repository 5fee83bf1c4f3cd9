package app.config;

import android.os.AsyncTask;

/**
 * Starts background tasks (downloads, file and cache work) on the shared thread pool, so that
 * they run side by side rather than one after another.
 */
public class FileUtils {

    @SafeVarargs
    public static <P, G, R> AsyncTask<P, G, R> execute(AsyncTask<P, G, R> task, P... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public static <P, G, R> AsyncTask<P, G, R> executeTask(AsyncTask<P, G, R> task, P... params) {
        return execute(task, params);
    }
}
