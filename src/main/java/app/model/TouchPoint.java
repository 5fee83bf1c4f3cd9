package app.model;

/**
 * A point touched on a chart, in screen coordinates.
 */
public class TouchPoint {
    public final float x;
    public final float y;

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
