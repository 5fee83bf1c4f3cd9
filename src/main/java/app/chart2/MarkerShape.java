package app.chart2;

/**
 * The shape drawn at a series' data points.
 */
public final class MarkerShape {
    /** A small square point. */
    public static final int POINT = 0;
    public static final int CIRCLE = 1;

    private MarkerShape() {
    }
}
