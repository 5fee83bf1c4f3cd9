package app.tasks;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Holds the success listener that NotifyCompleteRunnable delivers a task's result to, and the
 * lock that guards it.
 */
final class TaskCompletionHolder<TResult> {
    private final OnSuccessListener<? super TResult> listener;
    private final Object lock = new Object();

    TaskCompletionHolder(OnSuccessListener<? super TResult> listener) {
        this.listener = listener;
    }

    static OnSuccessListener getListener(TaskCompletionHolder holder) {
        return holder.listener;
    }

    static Object getLock(TaskCompletionHolder holder) {
        return holder.lock;
    }
}
