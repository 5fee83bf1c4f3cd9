package util.thread;

/**
 * Runs a task on a pool thread and logs what it throws (with the task's id) before passing it on.
 */
public class WrappedRunnable implements Runnable {

    private final Runnable task;
    private final int id;

    public WrappedRunnable(Runnable task, int id) {
        this.task = task;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            System.err.println("Task " + id + " on " + Thread.currentThread().getName() + " failed: " + e);
            throw e;
        }
    }
}
