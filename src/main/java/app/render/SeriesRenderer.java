package app.render;

/**
 * How one series is drawn; the base holds its colour.
 */
public class SeriesRenderer {
    private int color = 0xFF0000FF;

    public void setColor(int c) {
        color = c;
    }

    public int getColor() {
        return color;
    }
}
