/*
 * The first start call sets started under a lock and calls dispatch; later or concurrent calls
 * return without dispatching.
 */
package app.once;

import io.reactivex.functions.Consumer;

public final class StartOnce implements Starter {
    volatile boolean started;

    void dispatch(Consumer<Starter> block) {}

    @Override
    public void start() {
        if (started) return;
        synchronized (this) {
            if (started) return;
            started = true;
        }
        dispatch(null);
    }
}
