/*
 * Builds threads through the JDK default factory, wraps each task in WrappedRunnable, and gives
 * every thread the name passed at construction. All threads from one factory therefore share that
 * name.
 */
package util.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.util.Checks;

public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    public NamedThreadFactory(String name) {
        Checks.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread th = defaultFactory.newThread(new WrappedRunnable(r, 0));
        // Replaces the numbered name that the default factory assigns, such as pool-1-thread-1.
        th.setName(name);
        return th;
    }
}
