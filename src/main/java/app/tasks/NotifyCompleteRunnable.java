/*
 * Passes a task's result to the success listener kept by a TaskCompletionHolder, reading and
 * calling that listener while holding the holder's lock.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

final class NotifyCompleteRunnable implements Runnable {
    final Task task;
    final TaskCompletionHolder owner;

    NotifyCompleteRunnable(TaskCompletionHolder owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        // With no listener set, the run does nothing and getResult is never called.
        synchronized (TaskCompletionHolder.getLock(this.owner)) {
            if (TaskCompletionHolder.getListener(this.owner) != null) {
                TaskCompletionHolder.getListener(this.owner).onSuccess(this.task.getResult());
            }
        }
    }
}
