/*
 * A single daemon thread checks once a second how long it has been since the last recorded beat.
 * Callers record beats through updateHeartbeat and start or stop the watch. After one onTimeout
 * call, made on the heartbeat thread, the thread ends.
 */
package app.config;

/**
 * Watches the streaming connection: when no heartbeat (a KeepAlive line) has come for
 * TIMEOUT_MS, the listener is told once.
 */
public class HeartbeatThread {

    public interface HeartbeatListener {
        void onTimeout();
    }

    public static final long TIMEOUT_MS = 90 * 1000;

    private final HeartbeatListener listener;
    private volatile long lastBeat;
    private Thread thread;

    public HeartbeatThread(HeartbeatListener listener) {
        this.listener = listener;
    }

    public synchronized void startHeartbeat() {
        // Recording a beat first makes a restart count from now rather than from an old beat. A
        // second start while the thread runs only refreshes the beat.
        updateHeartbeat();
        if (thread != null) {
            return;
        }
        thread = new Thread("Heartbeat") {
            @Override
            public void run() {
                try {
                    // With one-second polling, a timeout is noticed up to about a second after
                    // TIMEOUT_MS has passed.
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        if (System.currentTimeMillis() - lastBeat > TIMEOUT_MS) {
                            listener.onTimeout();
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void updateHeartbeat() {
        lastBeat = System.currentTimeMillis();
    }

    public synchronized void stopHeartbeat() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
