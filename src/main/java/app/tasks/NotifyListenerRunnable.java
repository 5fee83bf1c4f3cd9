package app.tasks;

import com.google.android.gms.tasks.Task;

/**
 * Delivers a failed task's exception to the owner's failure listener.
 */
final class NotifyListenerRunnable implements Runnable {
    final Task task;
    final ExecutorCompletionListener owner;

    NotifyListenerRunnable(ExecutorCompletionListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        // The listener may have been cleared since the task completed: it is read again under
        // the owner's lock.
        synchronized (ExecutorCompletionListener.getLock(this.owner)) {
            if (ExecutorCompletionListener.getListener(this.owner) != null) {
                ExecutorCompletionListener.getListener(this.owner).onFailure(this.task.getException());
            }
        }
    }
}
