package app.view;

/**
 * A view the container starts when its session starts and deactivates when it stops.
 */
public interface ActivatableView {

    void start();

    void deactivate();
}
