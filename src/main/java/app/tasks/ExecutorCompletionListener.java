/*
 * Forwards task failures to a failure listener on a chosen executor. onComplete ignores tasks that
 * succeeded or were canceled. For any other task it checks under the lock whether a listener is
 * set, and if so it hands a NotifyListenerRunnable to the executor. The static accessors expose
 * the listener and the lock to other code in this package.
 */
package app.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class ExecutorCompletionListener<TResult> implements OnCompleteListener<TResult> {
    @Nullable
    @GuardedBy("mLock")
    private OnFailureListener listener;
    private final Executor executor;
    private final Object lock = new Object();

    public ExecutorCompletionListener(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnFailureListener getListener(ExecutorCompletionListener completionListener) {
        return completionListener.listener;
    }

    static Object getLock(ExecutorCompletionListener completionListener) {
        return completionListener.lock;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Only tasks that neither succeeded nor were canceled are dispatched.
        if (!(task.isSuccessful() || task.isCanceled())) {
            // A null listener ends the call without scheduling anything.
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            // The runnable runs on the executor, not on the thread that completed the task.
            this.executor.execute(new NotifyListenerRunnable(this, task));
        }
    }
}
