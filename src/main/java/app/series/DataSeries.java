package app.series;

import com.valletro.struc.DataSet;

/**
 * One drawn series: x and y data sets and, for candlesticks, open/high/low; the scale (y axis) it
 * is drawn against, its colour and state. The several setters for one datum are the names the
 * chart classes use for it.
 */
public class DataSeries {
    private final String title;
    private DataSet<?> xData;
    private DataSet<?> yData;
    private DataSet<?> openData;
    private DataSet<?> highData;
    private DataSet<?> lowData;
    private DataSet<?>[] sources;
    private Object tag;
    private int scaleNumber;
    private int color;
    private boolean colorSet;
    private boolean visible = true;
    private boolean selected;
    private boolean rising;
    private boolean stacked;
    private int gapIndex = -1;
    private int markIndex = -1;
    private int cursor = -1;

    public DataSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Drops the data; colour and visibility stay. */
    public void clear() {
        xData = null;
        yData = null;
        openData = null;
        highData = null;
        lowData = null;
        sources = null;
    }

    public void setXData(DataSet<?> x) {
        xData = x;
    }

    public void setXValues(DataSet<?> x) {
        setXData(x);
    }

    public void setXSource(DataSet<?> x) {
        setXData(x);
    }

    public DataSet<?> getXData() {
        return xData;
    }

    public void setYData(DataSet<?> y) {
        yData = y;
    }

    public void setYValues(DataSet<?> y) {
        setYData(y);
    }

    public void setYSource(DataSet<?> y) {
        setYData(y);
    }

    public DataSet<?> getYData() {
        return yData;
    }

    public DataSet<?> getSingle() {
        return yData;
    }

    public void setOpenData(DataSet<?> d) {
        openData = d;
    }

    public DataSet<?> getOpenData() {
        return openData;
    }

    public void setHighData(DataSet<?> d) {
        highData = d;
    }

    public DataSet<?> getHighData() {
        return highData;
    }

    public void setLowData(DataSet<?> d) {
        lowData = d;
    }

    public DataSet<?> getLowData() {
        return lowData;
    }

    /** A candlestick series has its open, high and low beside the close (the y data). */
    public boolean isCandlestick() {
        return openData != null && highData != null && lowData != null;
    }

    /** Two sets drawn together, e.g. volume bars coloured by open against close. */
    public void setSources(DataSet<?>[] s) {
        sources = s;
    }

    public boolean isDualSeries() {
        return sources != null && sources.length >= 2;
    }

    public DataSet<?> getPrimary() {
        return sources[0];
    }

    public DataSet<?> getSecondary() {
        return sources[1];
    }

    public void setStacked(boolean s) {
        stacked = s;
    }

    public boolean isStacked() {
        return stacked;
    }

    public void setTag(Object t) {
        tag = t;
    }

    public void setExpression(IndicatorExpression e) {
        setTag(e);
    }

    public Object getTag() {
        return tag;
    }

    /** The y axis (scale) the series is drawn against. */
    public void setScaleNumber(int n) {
        scaleNumber = n;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public int getMode() {
        return scaleNumber;
    }

    public int getDataCount() {
        return yData == null ? 0 : yData.getLength();
    }

    public void setColor(int c) {
        color = c;
        colorSet = true;
    }

    /** The colour set on the series, or the given renderer colour when none was. */
    public int getColor(int rendererColor) {
        return colorSet ? color : rendererColor;
    }

    /** Whether the series carries the chart's latest-value marker; every series with data is drawn. */
    public void setVisible(boolean v) {
        visible = v;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public void markSelected() {
        setSelected(true);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setHighlighted(boolean h) {
        setRising(h);
    }

    public void setRising(boolean r) {
        rising = r;
    }

    public boolean isRising() {
        return rising;
    }

    /** Index where the line breaks (no segment drawn into it), e.g. the session break. */
    public void setGapIndex(int i) {
        gapIndex = i;
    }

    public void setMarkIndex(int i) {
        setGapIndex(i);
    }

    public int getGapIndex() {
        return gapIndex;
    }

    public void setCursor(int i) {
        cursor = i;
    }

    public int getCursor() {
        return cursor;
    }
}
