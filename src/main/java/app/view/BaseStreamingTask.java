package app.view;

/**
 * A streaming view the container starts and stops with its session.
 */
public interface BaseStreamingTask {

    void startStreaming();

    void stopStreaming();
}
