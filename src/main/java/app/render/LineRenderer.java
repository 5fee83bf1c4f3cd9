package app.render;

/**
 * How one series is drawn: line width and stroke, the point marker, fills below the line (plain
 * or as a gradient), the colours of rising and falling bars, and lines at fixed values.
 */
public class LineRenderer extends SeriesRenderer {
    private float lineWidth = 1;
    private int stroke = RenderDefaults.SOLID;
    private int pointStyle;
    private float pointStrokeWidth = 1;
    private boolean fillPoints;
    private boolean showLine = true;
    private boolean showPoints;
    private boolean smoothLine;
    private boolean antiAlias = true;
    private boolean fillBelowLine;
    private boolean gradientEnabled;
    private int gradientStartColor;
    private int gradientStopColor;
    private int fillAboveColor;
    private int fillBelowColor;
    private boolean fillBody = true;
    private boolean labelsEnabled = true;
    private int positiveColor;
    private int negativeColor;
    private boolean signColors;
    private double minLineValue = Double.NaN;
    private int minLineColor;
    private double maxLineValue = Double.NaN;
    private int maxLineColor;

    public void setLineWidth(float w) {
        lineWidth = w;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** One of the RenderDefaults strokes. */
    public void setStroke(int s) {
        stroke = s;
    }

    public void setStyle(int s) {
        setStroke(s);
    }

    public int getStroke() {
        return stroke;
    }

    /** One of the MarkerShape values. */
    public void setPointStyle(int s) {
        pointStyle = s;
    }

    public int getPointStyle() {
        return pointStyle;
    }

    public void setPointStrokeWidth(float w) {
        pointStrokeWidth = w;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void setFillPoints(boolean f) {
        fillPoints = f;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setShowLine(boolean s) {
        showLine = s;
    }

    public boolean isShowLine() {
        return showLine;
    }

    public void setShowPoints(boolean s) {
        showPoints = s;
    }

    public boolean isShowPoints() {
        return showPoints;
    }

    public void setSmoothLine(boolean s) {
        smoothLine = s;
    }

    public boolean isSmoothLine() {
        return smoothLine;
    }

    public void setAntiAlias(boolean a) {
        antiAlias = a;
    }

    public boolean isAntiAlias() {
        return antiAlias;
    }

    public void setFillBelowLine(boolean f) {
        fillBelowLine = f;
    }

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    /** The fill below the line fades from the start colour at the line to the stop colour. */
    public void setGradientEnabled(boolean g) {
        gradientEnabled = g;
    }

    public boolean isGradientEnabled() {
        return gradientEnabled;
    }

    public void setGradientStart(double value, int color) {
        gradientStartColor = color;
    }

    public int getGradientStartColor() {
        return gradientStartColor;
    }

    public void setGradientStop(double value, int color) {
        gradientStopColor = color;
    }

    public int getGradientStopColor() {
        return gradientStopColor;
    }

    public void setFillAbove(int level, int color) {
        fillAboveColor = color;
    }

    public void setFillBelow(int level, int color) {
        fillBelowColor = color;
    }

    /** The colour filled below the line: the fill-below colour, or the series colour. */
    public int getFillBelowColor() {
        return fillBelowColor != 0 ? fillBelowColor : getColor();
    }

    /** Candle bodies filled, or drawn as outlines. */
    public void setFillBody(boolean f) {
        fillBody = f;
    }

    public boolean isFillBody() {
        return fillBody;
    }

    public void setLabelsEnabled(boolean l) {
        labelsEnabled = l;
    }

    public boolean isLabelsEnabled() {
        return labelsEnabled;
    }

    /** Bars at or above 0 take the positive colour, bars below it the negative one. */
    public void setPositiveColor(int c) {
        positiveColor = c;
        signColors = true;
    }

    public void setNegativeColor(int c) {
        negativeColor = c;
        signColors = true;
    }

    /** The colour of a bar of the given value. */
    public int getColorFor(double value) {
        if (!signColors) {
            return getColor();
        }
        return value >= 0 ? positiveColor : negativeColor;
    }

    /** A horizontal line at a fixed value, e.g. the zero line of an oscillator. */
    public void setMinLine(double value, int color) {
        minLineValue = value;
        minLineColor = color;
    }

    public void setMaxLine(double value, int color) {
        maxLineValue = value;
        maxLineColor = color;
    }

    public double getMinLineValue() {
        return minLineValue;
    }

    public int getMinLineColor() {
        return minLineColor;
    }

    public double getMaxLineValue() {
        return maxLineValue;
    }

    public int getMaxLineColor() {
        return maxLineColor;
    }
}
