package app.once;

import x7.b_2;

public final class StartOnce implements Starter {
    volatile boolean started;

    void dispatch(b_2<Starter> block) {}

    @Override
    public void start() {
        if (started) return;
        synchronized (this) {
            // Only one caller passes this locked check and reaches dispatch.
            if (started) return;
            started = true;
        }
        dispatch(null);
    }
}
