/*
 * Stores what an x/y chart drawer needs and does no drawing itself. Per-scale arrays, sized once
 * by the constructor, hold each scale's y range, x range, y-label alignment and y-label colour.
 * Many setters are aliases that write the same slot: setScaleAt, setMaxValueAt and setSecondaryMax
 * all set a scale's y maximum. Reference lines, x labels, grid labels and skipped ranges are
 * collections guarded by the object's lock and handed out as copies. reset clears the per-draw
 * marks and keeps ranges and styling.
 */
package app.render;

import android.content.Context;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.series.LabelStyle;

/**
 * The settings of an x/y chart with one or more scales (y axes): each scale has its own y range
 * and x range; the chart has reference lines across it at given values, labels along the x axis,
 * the latest point, and the colours and margins it is drawn with. An unset range is
 * (Double.MAX_VALUE, -Double.MAX_VALUE) and is then taken from the data. The chart classes use
 * several names for one range; they are kept side by side here.
 */
public class ChartRenderer extends BarRenderer {

    /**
     * getOrientation returns HORIZONTAL in every case.
     */
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /** A line across the chart at a y value of one scale, drawn with a label style. */
    public static final class ReferenceLine {
        public final double value;
        public final LabelStyle style;
        public final int scale;

        /**
         * Built by addReferenceLine, which clamps the scale into range first.
         */
        ReferenceLine(double value, LabelStyle style, int scale) {
            this.value = value;
            this.style = style;
            this.scale = scale;
        }
    }

    /**
     * Every per-scale array has this length, so a scale index outside 0..scales-1 throws
     * ArrayIndexOutOfBoundsException in the scale getters and setters.
     */
    private final int scales;
    private final double[] yMin;
    private final double[] yMax;
    private final double[] xMin;
    private final double[] xMax;
    private final Paint.Align[] yLabelsAlign;
    private final int[] yLabelsColor;
    /**
     * Keyed by style: re-adding a style replaces its line but keeps its first insertion position,
     * so getReferenceLines lists lines in the order their styles first appeared.
     */
    private final Map<LabelStyle, ReferenceLine> referenceLines = new LinkedHashMap<>();
    /**
     * Sorted by x, and a second label at the same x replaces the first.
     */
    private final TreeMap<Double, LabelStyle> xTextLabels = new TreeMap<>();
    private final TreeMap<Double, LabelStyle> xGridLabels = new TreeMap<>();
    /**
     * Each entry is {from, to} as passed to addSkippedRange.
     */
    private final List<int[]> skippedRanges = new ArrayList<>();
    /**
     * Order is {top, left, bottom, right}.
     */
    private int[] margins = {20, 30, 10, 20};
    private int marginsColor;
    private int axesColor = 0xFF808080;
    private int gridColor = 0x40808080;
    private int xLabelsColor = 0xFF808080;
    private float gridLineWidth = 1;
    private float axisLineWidth = 1;
    private float lineWidth = 1;
    private float textSize = 10;
    private boolean showGridX = true;
    private boolean showGridY = true;
    private boolean showAxes = true;
    private boolean showXLabels = true;
    private boolean showYLabels = true;
    private boolean antialiasing = true;
    private int xLabels = 5;
    private int yLabels = 5;
    /**
     * Last non-zero x label count, restored when setShowTicks turns ticks back on.
     */
    private int shownXLabels = xLabels;
    private int upColor = 0xFF00A000;
    private int downColor = 0xFFE00000;
    private float barWidth;
    private double barSpacing;
    private float pointSize = 3;
    private int activeScale;
    private int selectedSeries;
    private int dataSize;
    /**
     * -1 means no day break is set.
     */
    private long startTime = -1;
    private double highValue = Double.NaN;
    private double lowValue = Double.NaN;
    private LabelStyle highLabelStyle;
    private LabelStyle lowLabelStyle;
    /**
     * NaN index and value mean there is no latest point.
     */
    private float latestIndex = Float.NaN;
    private float latestValue = Float.NaN;
    private float latestYValue = Float.NaN;
    private int latestVolume;
    private int rangeColor;
    private int labelIndex;
    private boolean volumeMode;

    public ChartRenderer() {
        this(1, null);
    }

    public ChartRenderer(Context context) {
        this(1, context);
    }

    /**
     * The overloads that take no scale use index 0, so they need scales to be at least 1.
     */
    public ChartRenderer(int scales, Context context) {
        this.scales = scales;
        yMin = new double[scales];
        yMax = new double[scales];
        xMin = new double[scales];
        xMax = new double[scales];
        yLabelsAlign = new Paint.Align[scales];
        yLabelsColor = new int[scales];
        for (int i = 0; i < scales; i++) {
            // MAX_VALUE as the minimum and -MAX_VALUE as the maximum mark a range as unset;
            // isYRangeSet and isXRangeSet test for exactly these values.
            yMin[i] = xMin[i] = Double.MAX_VALUE;
            yMax[i] = xMax[i] = -Double.MAX_VALUE;
            yLabelsAlign[i] = Paint.Align.LEFT;
            // Copied once here, so a later setXLabelsColor does not change the y label colours.
            yLabelsColor[i] = xLabelsColor;
        }
        if (context != null) {
            // Scales the default size by the user's font scaling: a scaledDensity of 2.0 gives 20
            // pixels. Without a context the size stays 10.
            textSize = context.getResources().getDisplayMetrics().scaledDensity * 10;
        }
    }

    public int getScalesCount() {
        return scales;
    }

    public Orientation getOrientation() {
        return Orientation.HORIZONTAL;
    }

    // ---- y ranges of the scales

    public void setYAxisMax(double max, int scale) {
        yMax[scale] = max;
    }

    public void setYAxisMin(double min, int scale) {
        yMin[scale] = min;
    }

    public double getYAxisMax(int scale) {
        return yMax[scale];
    }

    public double getYAxisMin(int scale) {
        return yMin[scale];
    }

    public boolean isYRangeSet(int scale) {
        // Both ends must be set. After only setYAxisMax(50, 0) this is still false, and the range
        // is taken from the data.
        return yMin[scale] != Double.MAX_VALUE && yMax[scale] != -Double.MAX_VALUE;
    }

    /** The top of a scale (the chart classes' "scale"). */
    public void setScaleAt(double max, int scale) {
        setYAxisMax(max, scale);
    }

    /** The bottom of a scale (the chart classes' "offset"). */
    public void setOffsetAt(double min, int scale) {
        setYAxisMin(min, scale);
    }

    /**
     * Writes the same slot as setYAxisMax, setScaleAt and setSecondaryMax.
     */
    public void setMaxValueAt(double max, int scale) {
        setYAxisMax(max, scale);
    }

    public void setMinValueAt(double min, int scale) {
        setYAxisMin(min, scale);
    }

    public void setMaxValue(double max) {
        // Applies to scale 0 only.
        setYAxisMax(max, 0);
    }

    public void setMinValue(double min) {
        setYAxisMin(min, 0);
    }

    public void setSecondaryMax(double max, int scale) {
        setYAxisMax(max, scale);
    }

    public void setSecondaryMin(double min, int scale) {
        setYAxisMin(min, scale);
    }

    // ---- x ranges (the visible part of the data)

    public void setXAxisMax(double max, int scale) {
        xMax[scale] = max;
    }

    public void setXAxisMin(double min, int scale) {
        xMin[scale] = min;
    }

    public void setXAxisMax(double max) {
        setXAxisMax(max, 0);
    }

    public void setXAxisMin(double min) {
        setXAxisMin(min, 0);
    }

    public double getXAxisMax(int scale) {
        return xMax[scale];
    }

    public double getXAxisMin(int scale) {
        return xMin[scale];
    }

    public double getXAxisMax() {
        return getXAxisMax(0);
    }

    public double getXAxisMin() {
        return getXAxisMin(0);
    }

    public boolean isXRangeSet(int scale) {
        // Same test as isYRangeSet, applied to the x arrays.
        return xMin[scale] != Double.MAX_VALUE && xMax[scale] != -Double.MAX_VALUE;
    }

    public void setRangeMax(double max) {
        setXAxisMax(max, 0);
    }

    public void setRangeMin(double min) {
        setXAxisMin(min, 0);
    }

    public void setRangeMaxAt(double max, int scale) {
        setXAxisMax(max, scale);
    }

    public void setRangeMinAt(double min, int scale) {
        setXAxisMin(min, scale);
    }

    public double getRangeMax() {
        return getXAxisMax(0);
    }

    public double getRangeMin() {
        return getXAxisMin(0);
    }

    /**
     * Returns the x range itself, which is the same slot that setXAxisMax and setRangeMaxAt write.
     */
    public double getSavedMax(int scale) {
        return getXAxisMax(scale);
    }

    public double getSavedMin(int scale) {
        return getXAxisMin(scale);
    }

    /** The last x index a latest point may take: the end of the x range. */
    public double getReferenceValueIndex() {
        // With no x range set this returns Double.MAX_VALUE, so any index compares as within it.
        // Example: after setXAxisMin(0) and setXAxisMax(239), it returns 239.
        return isXRangeSet(0) ? xMax[0] : Double.MAX_VALUE;
    }

    // ---- reference lines and labels

    /** A line at value on a scale; adding the same style again moves its line. */
    public synchronized void addReferenceLine(double value, LabelStyle style, int scale) {
        // Clamps scale into 0..scales-1: with two scales, -1 becomes 0 and 5 becomes 1.
        referenceLines.put(style, new ReferenceLine(value, style, Math.min(Math.max(scale, 0), scales - 1)));
    }

    public synchronized List<ReferenceLine> getReferenceLines() {
        // Returns a copy, so callers can iterate while lines are added or replaced.
        return new ArrayList<>(referenceLines.values());
    }

    public synchronized void addXTextLabel(double x, LabelStyle style) {
        xTextLabels.put(x, style);
    }

    /**
     * The int x widens to a double key, so putLabel(10, s) and addXTextLabel(10.0, s) write the
     * same entry.
     */
    public void putLabel(int x, LabelStyle style) {
        addXTextLabel(x, style);
    }

    public synchronized void clearXTextLabels() {
        xTextLabels.clear();
    }

    public synchronized Map<Double, LabelStyle> getXTextLabels() {
        // A sorted copy that does not follow later changes.
        return new TreeMap<>(xTextLabels);
    }

    /** A vertical grid line at x. */
    public synchronized void addXGridLabel(double x, LabelStyle style) {
        xGridLabels.put(x, style);
    }

    public synchronized void clearXGridLabels() {
        xGridLabels.clear();
    }

    public void clearGridLabels() {
        clearXGridLabels();
    }

    public synchronized Map<Double, LabelStyle> getXGridLabels() {
        return new TreeMap<>(xGridLabels);
    }

    /** X values from..to that hold no data (a break between sessions). */
    public synchronized void addSkippedRange(int from, int to) {
        // Stored as given: the pair is neither reordered nor merged with earlier ranges.
        skippedRanges.add(new int[] {from, to});
    }

    public synchronized void clearSkippedRanges() {
        skippedRanges.clear();
    }

    public synchronized List<int[]> getSkippedRanges() {
        // The list is new, but the int[] pairs in it are the stored arrays.
        return new ArrayList<>(skippedRanges);
    }

    /**
     * reset leaves the high and low values, and their styles, untouched.
     */
    public void setHighValue(double v) {
        highValue = v;
    }

    public void setLowValue(double v) {
        lowValue = v;
    }

    public double getHighValue() {
        return highValue;
    }

    public double getLowValue() {
        return lowValue;
    }

    public void setHighLabelStyle(LabelStyle s) {
        highLabelStyle = s;
    }

    public void setLowLabelStyle(LabelStyle s) {
        lowLabelStyle = s;
    }

    public LabelStyle getHighLabelStyle() {
        return highLabelStyle;
    }

    public LabelStyle getLowLabelStyle() {
        return lowLabelStyle;
    }

    /** The latest data point, marked on the chart; NaN value hides it. */
    public void setLatestPoint(float index, float value) {
        // Sets index and value together; reset returns both to NaN.
        latestIndex = index;
        latestValue = value;
    }

    public float getLatestIndex() {
        return latestIndex;
    }

    public float getLatestValue() {
        return latestValue;
    }

    public void setLatestYValue(float v) {
        latestYValue = v;
    }

    public void setLatestVolume(int v) {
        latestVolume = v;
    }

    /** Drops the reference lines, labels and latest point, keeping the ranges and colours. */
    public synchronized void reset() {
        // Skipped ranges, high and low values with their styles, latestYValue and latestVolume all
        // survive a reset.
        referenceLines.clear();
        xTextLabels.clear();
        xGridLabels.clear();
        latestIndex = Float.NaN;
        latestValue = Float.NaN;
    }

    // ---- drawing settings

    /** Margins {top, left, bottom, right}. */
    public void setMargins(int[] m) {
        // Copied, so later changes to the caller's array do not move the margins. The array is
        // read in the order {top, left, bottom, right}.
        margins = m.clone();
    }

    public void setMargin(int m) {
        // Example: setMargin(8) gives {8, 8, 8, 8}.
        setMargins(new int[] {m, m, m, m});
    }

    public void setPadding(int[] p) {
        setMargins(p);
    }

    public int[] getMargins() {
        // Returns a copy, so the stored margins cannot be changed through it.
        return margins.clone();
    }

    public void setMarginsColor(int c) {
        marginsColor = c;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setAxesColor(int c) {
        axesColor = c;
    }

    public void setAxisColor(int c) {
        setAxesColor(c);
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setGridColor(int c) {
        gridColor = c;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setXLabelsColor(int c) {
        xLabelsColor = c;
    }

    public void setTextColor(int c) {
        // Sets only the x label colour; y label colours are kept per scale by setYLabelsColor.
        setXLabelsColor(c);
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setYLabelsColor(int scale, int c) {
        yLabelsColor[scale] = c;
    }

    public void setLabelColorAt(int scale, int c) {
        setYLabelsColor(scale, c);
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColor[scale];
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        yLabelsAlign[scale] = align;
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        setYLabelsAlign(align, scale);
    }

    public void setLeftAlign(Paint.Align align, int scale) {
        setYLabelsAlign(align, scale);
    }

    /**
     * Like setYAxisAlign and setLeftAlign, this stores whatever align is given for the scale.
     */
    public void setRightAlign(Paint.Align align, int scale) {
        setYLabelsAlign(align, scale);
    }

    public Paint.Align getYLabelsAlign(int scale) {
        return yLabelsAlign[scale];
    }

    public void setGridLineWidth(float w) {
        gridLineWidth = w;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public void setAxisLineWidth(float w) {
        axisLineWidth = w;
    }

    public void setAxisWidth(float w) {
        setAxisLineWidth(w);
    }

    public void setStrokeWidth(float w) {
        setAxisLineWidth(w);
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    /** A width for every series line. */
    public void setLineWidth(float w) {
        // Stores the width for the chart, then passes it on to each LineRenderer among the series
        // renderers present now. Renderers of other kinds, and renderers added later, keep their
        // own width.
        lineWidth = w;
        for (int i = 0; i < getSeriesRendererCount(); i++) {
            SeriesRenderer r = getSeriesRendererAt(i);
            if (r instanceof LineRenderer) {
                ((LineRenderer) r).setLineWidth(w);
            }
        }
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setTextSize(float s) {
        textSize = s;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setShowGrid(boolean s) {
        // Sets both grid directions at once; setShowGridX and setShowGridY set them separately.
        showGridX = s;
        showGridY = s;
    }

    public void setShowGridX(boolean s) {
        showGridX = s;
    }

    public void setShowGridY(boolean s) {
        showGridY = s;
    }

    public boolean isShowGridX() {
        return showGridX;
    }

    public boolean isShowGridY() {
        return showGridY;
    }

    public void setShowAxes(boolean s) {
        showAxes = s;
    }

    public void setShowXAxis(boolean s) {
        setShowAxes(s);
    }

    public void setBorderVisible(boolean s, boolean t) {
        // One axes flag serves both arguments: the axes show if either is true.
        setShowAxes(s || t);
    }

    public void setShowBorder(boolean s) {
        setShowAxes(s);
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowXLabels(boolean s) {
        showXLabels = s;
    }

    public boolean isShowXLabels() {
        return showXLabels;
    }

    public void setShowYLabels(boolean s) {
        showYLabels = s;
    }

    public void setShowYAxis(boolean s) {
        setShowYLabels(s);
    }

    public boolean isShowYLabels() {
        return showYLabels;
    }

    public void setAntialiasing(boolean a) {
        antialiasing = a;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    /** Number of x labels / grid steps. */
    public void setXLabels(int n) {
        xLabels = n;
    }

    public void setLabelCount(int n) {
        setXLabels(n);
    }

    public void setTickCount(int n) {
        setXLabels(n);
    }

    public void setMaxLabels(int n) {
        setXLabels(n);
    }

    public int getXLabels() {
        return xLabels;
    }

    /** Number of y labels / grid rows. */
    public void setYLabels(int n) {
        yLabels = n;
    }

    public void setRowCount(int n) {
        setYLabels(n);
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setShowTicks(boolean s) {
        // Saves the count before ticks are turned off. Example: with xLabels at 5,
        // setShowTicks(false) saves 5 and sets xLabels to 0. Then setShowTicks(true) sees 0, keeps
        // the saved 5, and sets xLabels back to 5.
        if (xLabels != 0) {
            shownXLabels = xLabels;
        }
        setShowTicks(s, shownXLabels);
    }

    public void setShowTicks(boolean s, int count) {
        // Showing sets xLabels to count; hiding sets it to 0 whatever count is.
        setXLabels(s ? count : 0);
    }

    public void setShowTickMarks(boolean s) {
        setShowTicks(s);
    }

    /** Colours of rising and falling candles and bars. */
    public void setUpColor(int c) {
        upColor = c;
    }

    public void setDownColor(int c) {
        downColor = c;
    }

    public int getUpColor() {
        return upColor;
    }

    public int getDownColor() {
        return downColor;
    }

    /** Bar width in pixels; 0 fits the bars to the x range. */
    public void setBarWidth(float w) {
        barWidth = w;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /** Space between bars in percent of the slot. */
    public void setBarSpacing(double s) {
        barSpacing = s;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setPointSize(float s) {
        pointSize = s;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setActiveScale(int s) {
        activeScale = s;
    }

    public int getActiveScale() {
        return activeScale;
    }

    public void setSelectedSeries(int i) {
        selectedSeries = i;
    }

    public int getSelectedSeries() {
        return selectedSeries;
    }

    public void setDataSize(int n) {
        dataSize = n;
    }

    /** The x of the day break (the first session start after the night). */
    public void setStartTime(long x) {
        // -1, the initial value, means no break.
        startTime = x;
    }

    public long getStartTime() {
        return startTime;
    }

    /** The colour of the band between the high and low lines of scale index. */
    public void setRangeAt(int scale, int color) {
        rangeColor = color;
    }

    public int getRangeColor() {
        // Returns the colour from the latest setRangeAt call.
        return rangeColor;
    }

    public void setLabelIndex(int i) {
        labelIndex = i;
    }

    public void setVolumeMode(boolean v) {
        volumeMode = v;
    }

    public boolean isVolumeMode() {
        return volumeMode;
    }

    // Settings of an interactive chart view (titles, zooming, panning, clicks); the chart is
    // drawn for display only, so these are taken and not used.

    public void setChartTitle(String t) {
    }

    public void setTitle(String t) {
    }

    public void setSubtitle(String t) {
    }

    public void setFooter(String t) {
    }

    public void setXTitle(String t) {
    }

    public void setYTitle(String t) {
    }

    public void setShowTitle(boolean s) {
    }

    public void setAxisTitleTextSize(float s) {
    }

    public void setShowValues(boolean s) {
    }

    public void setShowCrosshair(boolean s) {
    }

    public void setShowPreClose(boolean s) {
    }

    public void setShowRange(boolean s) {
    }

    public void setHasEnoughSpace(boolean s) {
    }

    public void setLineSpacing(float s) {
    }

    public void setRangeMargin(double m) {
    }

    public void setSmooth(boolean s) {
    }

    public void setAutoScale(boolean a) {
    }

    public void setClipping(boolean x, boolean y) {
    }

    public void setAnimated(boolean a) {
    }

    public void setInteractive(boolean i) {
    }

    public void setClickEnabled(boolean c) {
    }

    public void setInScroll(boolean s) {
    }

    public void setPanEnabled(boolean p) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean z) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setZoomButtonsVisible(boolean v) {
    }

    public void setZoomRate(float r) {
    }
}
