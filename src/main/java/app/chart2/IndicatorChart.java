/*
 * Abstract base for an achartengine stock chart that shows either a price series with optional
 * overlays or a single technical indicator, and that turns the chosen type and parameters into
 * formula strings. Each constructor first builds a list of series kinds, then asks the subclass
 * hooks for one renderer and one data series per kind and pairs them by position in the shared
 * renderer and SeriesConfig. initChart must run before any method that touches the chart view,
 * because that field stays null until then. Overlay and indicator formulas come back through one
 * reused list, and most setters only forward to the renderer.
 */
package app.chart2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import com.valletro.mwinner.Util;
import com.valletro.struc.DataSet;
import app.chart3.StockChartInfo;
import app.series.DataSeries;
import app.series.IndicatorExpression;
import app.series.LabelStyle;
import app.series.SeriesConfig;
import app.chart.base.ChartListener;
import app.render.ChartRenderer;
import app.render.LineRenderer;

public abstract class IndicatorChart {
    /**
     * Overlay kinds drawn over the price series; NA means no overlay and yields neither series
     * kinds nor formulas.
     */
    public enum OverlayType {
        SMA, WMA, EMA, SAR, BOLLINGER, NA, AVG
    }

    /**
     * Indicator kinds. When enough parameters are given, each kind except OPEN, HIGH, LOW and
     * CLOSE gives as many formulas in buildIndicatorFormulas as it gives series kinds in
     * buildSeriesNames.
     */
    public enum IndicatorType {
        OPEN, HIGH, LOW, CLOSE, VOLUME, RSI, MACD, MTM, ROC, FAST_STC, SLOW_STC, WILLIAM_PCT_R, OBV, PVT, DMI, VOLUME_PLUS, TURNOVER, TURNOVER_PLUS
    }

    /**
     * Series kind strings kept in seriesNames, one per drawn series, and handed to the chart view
     * as the series names in rebuildSeries.
     */
    public final static String SERIES_LINE = "Line";
    public final static String SERIES_BAR = "Bar";
    public final static String SERIES_BARLINE = "BarLine";
    public final static String SERIES_SCATTER = "Scatter";

    protected final String logTag = this.getClass().getSimpleName();
    /**
     * One entry per series to draw, in drawing order: the caller's series first, then any overlay
     * kinds. Only the constructors fill it, and its size sets how many renderers and data series
     * are created.
     */
    protected ArrayList<String> seriesNames = new ArrayList<>();
    /** reused result list of overlay or indicator expressions */
    private ArrayList<IndicatorExpression> overlaySeries = new ArrayList<>(5);
    protected OverlayType overlayType;
    /**
     * Read by buildOverlayFormulas in order: one period per formula for SMA, WMA and EMA, days
     * then factor for BOLLINGER, two values for SAR, and only the first value for AVG.
     */
    protected float[] overlayParams;
    protected IndicatorType indicatorType;
    /**
     * Never null after the indicator constructor, which turns null into an empty array; the
     * overlay constructor leaves it null together with indicatorType.
     */
    protected int[] indicatorParams;

    /** all series */
    private DataSeries[] seriesData;
    /**
     * Passed to createSeriesData and applySeriesData. The overlay constructor takes them from the
     * stock's time and close series, the indicator constructor leaves both null, and setXData and
     * setYData replace them.
     */
    private DataSet<?> xData;
    private DataSet<?> yData;
    /**
     * Shared renderer that holds one series renderer per data series, registered in the same order
     * as the dataset.
     */
    private ChartRenderer renderer;
    /** for all series */
    private SeriesConfig dataSet;
    /** line renderers according to series */
    private LineRenderer[] seriesRenderers;
    /**
     * Created by initChart and null before it, so toScreenX, toScreenY, setAxisChangeListener2 and
     * rebuildSeries depend on initChart having run.
     */
    private org.achartengine.GraphicalView chart;
    protected StockChartInfo stockData;
    /**
     * Equals seriesData.length after each build and bounds the pairing loops.
     */
    private int seriesCount;

    /**
     * One line series and no overlay.
     */
    protected IndicatorChart(Context context, StockChartInfo stockData) {
        this(context, stockData, 1, new String[] { SERIES_LINE }, null, null);
    }

    /**
     * Build formula for overlay.<br/>
     * ex. for SMA with 5, 10 : {SMA(5.0,(CLOSE())), SMA(10.0,(CLOSE()))}
     * 
     * @return null if no recognize overlayType or no overlay param specify
     */
    private String[] buildOverlayFormulas(OverlayType overlayType) {
        // A null or empty parameter array yields no formulas for every overlay type, so
        // getOverlaySeries then returns an empty list.
        if (this.overlayParams == null || this.overlayParams.length == 0) {
            return null;
        }

        String[] formulas = null;
        int paramLength = this.overlayParams.length;
        switch (overlayType) {
            case SMA:
                formulas = new String[this.overlayParams.length];
                // One formula per parameter, which matches the one line kind per parameter that
                // buildNamesWithOverlay adds for SMA, WMA and EMA.
                for (int i = 0; i < this.overlayParams.length; i++) {
                    formulas[i] = "SMA(" + this.overlayParams[i] + ",(CLOSE()))";
                }
                break;
            case WMA:
                formulas = new String[this.overlayParams.length];
                for (int i = 0; i < this.overlayParams.length; i++) {
                    formulas[i] = "WMA(" + this.overlayParams[i] + ",(CLOSE()))";
                }
                break;
            case EMA:
                formulas = new String[this.overlayParams.length];
                for (int i = 0; i < this.overlayParams.length; i++) {
                    formulas[i] = "EMA(" + this.overlayParams[i] + ",(CLOSE()))";
                }
                break;
            case SAR:
                // SAR needs exactly two values, placed in order ahead of the high and low series.
                if (paramLength != 2) {
                    return null;
                }
                formulas = new String[] {
                        "SAR(" + this.overlayParams[0] + "," + this.overlayParams[1] + ",(HIGH()),(LOW()))" };
                break;
            case BOLLINGER:
                if (paramLength != 2) {
                    return null;
                }
                float days = this.overlayParams[0];
                float factor = this.overlayParams[1];
                // Three formulas in this order, matching the three line kinds for BOLLINGER. With
                // days 20 and factor 2 they are BOLL(20.0,2.0,(CLOSE())), SMA(20.0,(CLOSE())) and
                // BOLL(20.0,-2.0,(CLOSE())), and the two BOLL formulas differ only in the sign of
                // the factor.
                formulas = new String[] { "BOLL(" + days + "," + (1.0f * factor) + ",(CLOSE()))",
                        "SMA(" + days + ",(CLOSE()))", "BOLL(" + days + "," + (-1.0f * factor) + ",(CLOSE()))" };
                break;
            case AVG:
                // Only the first parameter is read; extra values are ignored.
                formulas = new String[] { "AVL2(" + this.overlayParams[0]
                        + ",(TURNOVER()),(PCLOSE()),(TIMESTAMP()),(VOL()))" };
                break;
        }
        return formulas;
    }

    /**
     * Build formula for indicator with specify type.<br/>
     * 
     * @return null if not recognized or missing required parameters, otherwise string array contain the formulas
     */
    private String[] buildIndicatorFormulas(IndicatorType indicatorType) {
        if (indicatorType == null) {
            return null;
        }

        String[] formulas = null;
        // indicatorParams is non-null here, because only the indicator constructor sets
        // indicatorType and it also turns null params into an empty array.
        int paramLength = this.indicatorParams.length;
        String s;
        switch (indicatorType) {
            case RSI:
                if (paramLength < 1) {
                    return null;
                }
                formulas = new String[] { "RSI(" + this.indicatorParams[0] + ",(CLOSE()))" };
                break;
            case MACD:
                // Fills three slots in stages and returns early with later slots left null. With
                // params {12, 26, 9}, slot 1 is EMADiff(26,12,(CLOSE())), the larger period first
                // whatever the input order, slot 2 is EMA(9,(slot 1)) and slot 0 is MINUS((slot
                // 1),(slot 2)). With two params only slot 1 is set.
                formulas = new String[3];
                if (paramLength < 2) {
                    return formulas;
                }
                formulas[1] = "EMADiff(" + Math.max(this.indicatorParams[0], this.indicatorParams[1]) + ","
                        + Math.min(this.indicatorParams[0], this.indicatorParams[1]) + ",(CLOSE()))";
                if (paramLength < 3) {
                    return formulas;
                }
                formulas[2] = "EMA(" + this.indicatorParams[2] + ",(" + formulas[1] + "))";
                formulas[0] = "MINUS((" + formulas[1] + "),(" + formulas[2] + "))";
                break;
            case ROC:
                if (paramLength < 1) {
                    return null;
                }
                formulas = new String[] { "ROC(" + this.indicatorParams[0] + ",(CLOSE()))" };
                break;
            case FAST_STC:
                // With {9, 3}, slot 0 is FastKD(9,...) and slot 1 is SMA(3,(slot 0)); one param
                // sets only slot 0, and none leaves both slots null.
                formulas = new String[2];
                if (paramLength < 1) {
                    return formulas;
                }
                formulas[0] = "FastKD(" + this.indicatorParams[0] + ",(OPEN()),(HIGH()),(LOW()),(CLOSE()))";
                if (paramLength < 2) {
                    return formulas;
                }
                formulas[1] = "SMA(" + this.indicatorParams[1] + ",(" + formulas[0] + "))";
                break;
            case SLOW_STC:
                // Both slots stay null unless two params are given. With {9, 3}, slot 0 is
                // SMA(3,(FastKD(9,...))) and slot 1 is SMA(3,(slot 0)), both smoothings using the
                // second parameter.
                formulas = new String[2];
                if (paramLength < 1) {
                    return formulas;
                }
                s = "FastKD(" + this.indicatorParams[0] + ",(OPEN()),(HIGH()),(LOW()),(CLOSE()))";
                if (paramLength < 2) {
                    return formulas;
                }
                formulas[0] = "SMA(" + this.indicatorParams[1] + ",(" + s + "))";
                formulas[1] = "SMA(" + this.indicatorParams[1] + ",(" + formulas[0] + "))";
                break;
            case WILLIAM_PCT_R:
                if (paramLength < 1) {
                    return null;
                }
                formulas = new String[] {
                        "W%R(" + this.indicatorParams[0] + ",(OPEN()),(HIGH()),(LOW()),(CLOSE()))" };
                break;
            case OBV:
                // Fixed formula; indicatorParams are not read for OBV, PVT, VOLUME, TURNOVER,
                // their PLUS forms or the four price fields, so these build even from an empty
                // array.
                formulas = new String[] { "OBV(10,(CLOSE()), (VOL()))" };
                break;
            case PVT:
                formulas = new String[] { "PVT((CLOSE()),(VOL()))" };
                break;
            case DMI:
                if (paramLength < 1) {
                    return null;
                }
                // ADX embeds the full text of both DI formulas, so slot 2 repeats slots 0 and 1
                // inside it.
                formulas = new String[3];
                formulas[0] = "DIPos(" + this.indicatorParams[0] + ",(HIGH()),(LOW()),(CLOSE()))";
                formulas[1] = "DINeg(" + this.indicatorParams[0] + ",(HIGH()),(LOW()),(CLOSE()))";
                formulas[2] = "ADX(" + this.indicatorParams[0] + ",(" + formulas[0] + "),(" + formulas[1] + "))";
                break;
            case MTM:
                if (paramLength < 1) {
                    return null;
                }
                formulas = new String[] { "MTM(" + this.indicatorParams[0] + ",(CLOSE()))" };
                break;
            case VOLUME:
                formulas = new String[] { "VOL()" };
                break;
            case TURNOVER:
                formulas = new String[] { "TURN()" };
                break;
            case VOLUME_PLUS:
                // The PLUS forms add a second formula, an SMA with a fixed first argument of 20
                // over the same series, which matches the extra line kind in buildSeriesNames.
                formulas = new String[] { "VOL()","SMA(20, (VOL()))" };
                break;
            case TURNOVER_PLUS:
                formulas = new String[] { "TURN()","SMA(20, (TURN()))" };
                break;
            case OPEN:
                formulas = new String[] { "OPEN()" };
                break;
            case HIGH:
                formulas = new String[] { "HIGH()" };
                break;
            case LOW:
                formulas = new String[] { "LOW()" };
                break;
            case CLOSE:
                formulas = new String[] { "CLOSE()" };
                break;
            default:
                formulas = null;
        }
        return formulas;
    }

    /**
     * Subclass hooks. Both constructors call createRenderer, createSeriesRenderers and
     * createSeriesData, so these run before the subclass's own field initializers and constructor
     * body. createChart runs only from initChart, and applySeriesData only from refreshChart.
     */
    protected abstract org.achartengine.GraphicalView createChart(Context context, SeriesConfig dataset,
            ChartRenderer renderer);

    protected abstract ChartRenderer createRenderer(Context context);

    protected abstract LineRenderer[] createSeriesRenderers(Context context, int seriesNo);

    /**
     * The returned array must have the same length as the one from createSeriesRenderers, or the
     * caller throws IllegalArgumentException. The indicator constructor passes null for x and y.
     */
    protected abstract DataSeries[] createSeriesData(DataSet<?> x, DataSet<?> y, StockChartInfo stockData,
            int seriesNo);

    protected abstract void applySeriesData(DataSeries[] datas, DataSet<?> x, DataSet<?> y, StockChartInfo stockData);

    /**
     * 
     * @param series
     *            Display series with its same-order name.<br/>
     *            Color of series is depend on their position.
     * @param overlayType
     *            null if none.
     * @param overlayParams
     *            parameters of the overlay type.
     */
    protected IndicatorChart(Context context, StockChartInfo stockData, int seriesNo, String[] series, OverlayType overlayType, float[] overlayParams) {
        // Overlay mode: the indicator fields are cleared, so getIndicatorSeries returns an empty
        // list for this chart.
        this.indicatorType = null;
        this.indicatorParams = null;
        DataSet<?> xData = null;
        DataSet<?> yData = null;
        if (stockData != null) {
            xData = stockData.getTimeSeries();
            yData = stockData.getCloseSeries();
        }
        // A length mismatch between the time and close series is only logged: the exception is
        // caught at once and construction goes on with both series.
        if (xData != null && yData != null && yData.getLength() != xData.getLength()) {
            try {
                throw new IllegalArgumentException("size of data is different");
            } catch (IllegalArgumentException iae) {
                Util.logExceptionWithMessage(logTag, iae);
            }
        }
        // overlay series follow the given series
        this.seriesNames.addAll(buildNamesWithOverlay(series, overlayType, overlayParams));
        // Stored as given, without the checks in setOverlay. SAR with three values still adds one
        // scatter kind to seriesNames, but buildOverlayFormulas then yields no formula for it.
        this.overlayType = overlayType;
        this.overlayParams = overlayParams;

        this.xData = xData;
        this.yData = yData;

        // For example, series {Line} with SMA {5, 10, 20} gives four names, and so four renderers
        // and four data series.
        int seriesCount = this.seriesNames.size();
        this.renderer = this.createRenderer(context);
        this.dataSet = new SeriesConfig();
        this.seriesRenderers = this.createSeriesRenderers(context, seriesCount);
        this.seriesData = createSeriesData(xData, yData, stockData, seriesCount);
        // Renderers and data series are paired by index, so the two hooks must agree on the count.
        if (this.seriesData.length != this.seriesRenderers.length) {
            throw new IllegalArgumentException("series count not match");
        }

        this.seriesCount = this.seriesData.length;
        for (int i = 0; i < this.seriesCount; i++) {
            this.renderer.addSeriesRenderer(this.seriesRenderers[i]);
            this.dataSet.addSeries(this.seriesData[i]);
        }

    }

    /**
     * 
     * @param indicatorParams
     *            with corresponding to indicatorType see {@link #buildIndicatorFormulas(IndicatorType)}.
     */
    protected IndicatorChart(Context context, StockChartInfo stockData,
            IndicatorType indicatorType, int[] indicatorParams) {
        // Indicator mode: the overlay fields are cleared, and x and y are never assigned, so
        // createSeriesData receives null for both.
        this.overlayType = null;
        this.overlayParams = null;
        this.indicatorType = indicatorType;
        // With an empty array, every parameterised formula comes out null or has null slots, while
        // fixed ones such as VOL() still build.
        this.indicatorParams = (indicatorParams == null) ? new int[0] : indicatorParams;
        this.seriesNames.addAll(this.buildSeriesNames(indicatorType, this.indicatorParams));
        int seriesCount = this.seriesNames.size();
        this.renderer = this.createRenderer(context);
        this.dataSet = new SeriesConfig();
        this.seriesRenderers = this.createSeriesRenderers(context, seriesCount);
        this.seriesData = this.createSeriesData(null, null, stockData, seriesCount);
        if (this.seriesData.length != this.seriesRenderers.length) {
            throw new IllegalArgumentException("series count not match");
        }
        this.seriesCount = this.seriesData.length;
        for (int i = 0; i < this.seriesCount; i++) {
            this.renderer.addSeriesRenderer(this.seriesRenderers[i]);
            this.dataSet.addSeries(this.seriesData[i]);
        }
    }

    public String[] getSeriesNames() {
        // Returns a new array on each call, so changes to it do not reach seriesNames.
        return this.seriesNames.toArray(new String[0]);
    }

    public DataSeries[] getSeriesData() {
        // Returns the live array; rebuildSeries replaces the field with a new array rather than
        // changing this one.
        return this.seriesData;
    }

    public int getDataCount() {
        // Zero when no stock data is held.
        return (this.stockData == null) ? 0 : this.stockData.getRecordCount();
    }

    /**
     * 
     * @return series names, one for each series to draw.
     */
    protected ArrayList<String> buildSeriesNames(IndicatorType indicatorType, int[] indicatorParams) {
        // The counts match buildIndicatorFormulas: MACD and DMI give three lines, the stochastics
        // give two, ROC and MTM give one bar-line, and the PLUS forms give a bar plus a line.
        ArrayList<String> series = new ArrayList<>();
        // The indicator constructor never passes null here, because it turns null into an empty
        // array.
        if (indicatorParams == null) {
            return series;
        }

        // OPEN, HIGH, LOW and CLOSE have no case and return an empty list, so those types build
        // zero series.
        switch (indicatorType) {
            case RSI:
                series.add(SERIES_LINE);
                break;
            case MACD:
                for (int i = 0; i < 3; i++) {
                    series.add(SERIES_LINE);
                }
                break;
            case ROC:
                series.add(SERIES_BARLINE);
                break;
            case FAST_STC:
            case SLOW_STC:
                for (int i = 0; i < 2; i++) {
                    series.add(SERIES_LINE);
                }
                break;
            case WILLIAM_PCT_R:
                series.add(SERIES_LINE);
                break;
            case OBV:
                series.add(SERIES_LINE);
                break;
            case PVT:
                series.add(SERIES_LINE);
                break;
            case DMI:
                for (int i = 0; i < 3; i++) {
                    series.add(SERIES_LINE);
                }
                break;
            case MTM:
                series.add(SERIES_BARLINE);
                break;
            case VOLUME:
            case TURNOVER:
                series.add(SERIES_BAR);
                break;
            case VOLUME_PLUS:
            case TURNOVER_PLUS:
                series.add(SERIES_BAR);
                series.add(SERIES_LINE);
                break;
        }

        return series;
    }

    /**
     * 
     * @param overlayType
     *            if null returning same name array as series,
     */
    protected ArrayList<String> buildNamesWithOverlay(String[] series, OverlayType overlayType, float[] overlayParams) {
        // Copies the caller's array into a growable list so overlay kinds can be appended after
        // it.
        ArrayList<String> seriesWithOverlay = new ArrayList<>(Arrays.asList(series));
        if (overlayParams == null || overlayType == null) {
            return seriesWithOverlay;
        }

        switch (overlayType) {
            case SMA:
            case EMA:
            case WMA:
            default:
                // SMA, EMA and WMA get one line per parameter, matching one formula per parameter.
                for (int i = 0; i < overlayParams.length; i++) {
                    seriesWithOverlay.add(SERIES_LINE);
                }
                break;
            case SAR:
                // SAR gets one scatter series whatever the length of its parameter array.
                seriesWithOverlay.add(SERIES_SCATTER);
                break;
            case BOLLINGER:
                for (int i = 0; i < 3; i++) {
                    seriesWithOverlay.add(SERIES_LINE);
                }
                break;
            case NA:
                break;
            case AVG:
                // AVG gets one line, matching its single formula.
                seriesWithOverlay.add(SERIES_LINE);
                break;
        }

        return seriesWithOverlay;
    }

    public double toScreenY(float value) {
        // Goes through the chart view, so initChart must have run.
        return this.chart.toScreenY(value);
    }

    public org.achartengine.GraphicalView getChart() {
        return this.chart;
    }

    public ChartRenderer getRenderer() {
        return this.renderer;
    }

    /**
     * 
     * @return screen x for the value
     */
    public int toScreenX(float value) {
        // Goes through the chart view, so initChart must have run; unlike toScreenY, it returns an
        // int.
        return this.chart.toScreenX(value);
    }

    public ArrayList<IndicatorExpression> getOverlaySeries() {
        // The shared list is cleared first. A null type, NA, or parameters that yield no formulas
        // all return it empty; otherwise it holds one IndicatorExpression per formula, in formula
        // order.
        this.overlaySeries.clear();
        if (this.overlayType != null) {
            if (!this.overlayType.equals(OverlayType.NA)) {
                String[] formula = this.buildOverlayFormulas(this.overlayType);
                if (formula == null) {
                    return this.overlaySeries;
                }
                for (int i = 0; i < formula.length; i++) {
                    IndicatorExpression iExp = new IndicatorExpression();
                    iExp.setFormula(formula[i]);
                    this.overlaySeries.add(iExp);
                }
            }
        }

        return this.overlaySeries;
    }

    public SeriesConfig getDataSet() {
        return this.dataSet;
    }

    public StockChartInfo getStockData() {
        return this.stockData;
    }

    public ArrayList<IndicatorExpression> getIndicatorSeries() {
        // Clears the same list that getOverlaySeries returns. Null slots from partly filled MACD
        // or stochastic arrays become expressions whose formula is null.
        this.overlaySeries.clear();
        if (this.indicatorType != null) {
            String[] formula = this.buildIndicatorFormulas(this.indicatorType);
            if (formula == null) {
                return this.overlaySeries;
            }
            for (int i = 0; i < formula.length; i++) {
                IndicatorExpression iExp = new IndicatorExpression();
                iExp.setFormula(formula[i]);
                this.overlaySeries.add(iExp);
            }
        }

        return this.overlaySeries;
    }

    public synchronized void invalidateChart() {
        // Does nothing before initChart.
        if (this.chart != null) {
            this.chart.repaint();
        }
    }

    public void setAxisChangeListener2(ChartListener axisChangeListener) {
        // getChart is null until initChart, so this needs the view to exist.
        this.getChart().setAxisChangeListener(axisChangeListener);
    }

    public void setBarWidth(float barWidth) {
        this.renderer.setBarWidth(barWidth);
    }

    public void setStartTime(long startTime) {
        this.renderer.setStartTime(startTime);
    }

    public void setSeriesColor(int color) {
        // Index 0 is the first series, the caller's first one in overlay mode.
        this.setSeriesColorAt(color, 0);
    }

    public void setSeriesColorAt(int color, int index) {
        // index selects the series, which must lie within seriesData.
        this.seriesData[index].setColor(color);
    }

    /**
     * 
     * @param overlayParams
     *            SAR and BOLLINGER take two values, SMA, WMA and EMA at least one.
     */
    public boolean setOverlay(OverlayType overlayType, float[] overlayParams) {
        // Returns false and keeps the previous overlay when SAR or BOLLINGER does not get exactly
        // two values, or when SMA, WMA or EMA gets an empty array. Null input, NA and AVG always
        // return true. seriesNames is not changed here, so the series count stays as it was built.
        boolean result = false;
        if (overlayType == null || overlayParams == null) {
            this.overlayType = null;
            this.overlayParams = null;
            result = true;
        } else {
            switch (overlayType) {
                case SAR:
                case BOLLINGER:
                    if (overlayParams.length == 2) {
                        this.overlayType = overlayType;
                        this.overlayParams = overlayParams;
                        result = true;
                    }
                    break;
                case SMA:
                case WMA:
                case EMA:
                    if (overlayParams.length > 0) {
                        this.overlayType = overlayType;
                        this.overlayParams = overlayParams;
                        result = true;
                    }
                    break;
                case AVG:
                    // AVG accepts any length; an empty array later gives no formula, because
                    // buildOverlayFormulas returns null for empty params.
                    this.overlayType = overlayType;
                    this.overlayParams = overlayParams;
                    result = true;
                    break;
                case NA:
                default:
                    this.overlayType = null;
                    this.overlayParams = null;
                    result = true;
                    break;
            }
        }

        return result;
    }

    public void setRowCount(int rowCount) {
        this.renderer.setRowCount(rowCount);
    }

    public void setTextSize(int textSize) {
        this.renderer.setTextSize(textSize);
    }

    public void setLabelCount(int labelCount) {
        this.renderer.setLabelCount(labelCount);
    }

    /**
     * 
     * @param margins
     *            must have length 4.
     */
    public void setMargins(int[] margins) {
        // Checked here so the renderer only ever receives four values; the array itself is passed
        // on unchanged.
        if (margins.length != 4) {
            throw new IllegalArgumentException("margins must have length : 4");
        }
        this.renderer.setMargins(margins);
    }

    public void setBackgroundColor(int color) {
        this.renderer.setBackgroundColor(color);
    }

    public void setSeriesVisible(boolean isVisible) {
        this.setSeriesVisibleAt(isVisible, 0);
    }

    public void setSeriesVisibleAt(boolean isVisible, int index) {
        // index must lie within seriesData, as for setSeriesColorAt.
        this.seriesData[index].setVisible(isVisible);
    }

    public void setXLabelsVisible(boolean visible) {
        this.renderer.setShowXLabels(visible);
    }

    public void setYAxisVisible(boolean visible) {
        this.renderer.setShowYAxis(visible);
    }

    public void setGridVisible(boolean visible) {
        this.renderer.setShowGrid(visible);
    }

    public void setMinValue(double min) {
        this.renderer.setMinValue(min);
    }

    public void setMinValueAt(double min, int index) {
        this.renderer.setMinValueAt(min, index);
    }

    public void setMaxValue(double max) {
        this.renderer.setMaxValue(max);
    }

    public void setMaxValueAt(double max, int index) {
        this.renderer.setMaxValueAt(max, index);
    }

    public void setLineWidth(int lineWidth) {
        this.renderer.setLineWidth(lineWidth);
    }

    public synchronized void setXData(DataSet<?> xData) {
        // Synchronized with setYData and refreshChart, so a refresh sees either the old or the new
        // x data. The new data is used at the next refreshChart or rebuildSeries.
        this.xData = xData;
    }

    public void setScale(double scale) {
        setScaleAt(scale, 0);
    }

    public void setScaleAt(double scale, int index) {
        this.renderer.setScaleAt(scale, index);
    }

    public void setOffset(double offset) {
        setOffsetAt(offset, 0);
    }

    /**
     * 
     * @see ChartRenderer#addReferenceLine(double, LabelStyle, int)
     */
    public void addReferenceLine(double y, LabelStyle labelStyle, int axisId) {
        // A null style is dropped silently and never reaches the renderer.
        if (labelStyle == null) {
            return;
        }
        this.renderer.addReferenceLine(y, labelStyle, axisId);
    }

    public void setOffsetAt(double offset, int index) {
        this.renderer.setOffsetAt(offset, index);
    }

    public void setRange(int range) {
        setRangeAt(0, range);
    }

    /**
     * The index comes first here, unlike setScaleAt and setOffsetAt, which take the value first.
     */
    public void setRangeAt(int index, int range) {
        this.renderer.setRangeAt(index, range);
    }

    public synchronized void setYData(DataSet<?> yData) {
        this.yData = yData;
    }

    public synchronized void updateLatestValue(float latestIndex, float latestValue, int latestVolume, float latestYValue, boolean hasLatestValue, boolean isUpdateView) {
        // Does nothing when no stock data is held.
        if (stockData == null) {
            return;
        }

        // The cast truncates the reference index: latestIndex 250 with a reference index of 239.7
        // gives 239. Any exception thrown here, such as calling getChart() before initChart, is
        // swallowed without logging.
        try {
            // the index never goes past the renderer's reference index
            float index = Math.min(latestIndex, (int) this.renderer.getReferenceValueIndex());
            // Without a latest value the point is set to NaN and the latest y value keeps its old
            // value, while the volume is always written.
            this.getRenderer().setLatestPoint(index, (!hasLatestValue) ? Float.NaN : latestValue);
            if (hasLatestValue) {
                this.getRenderer().setLatestYValue(latestYValue);
            }

            this.getRenderer().setLatestVolume(latestVolume);
            // Without isUpdateView the values are only stored and appear at the next repaint.
            if (isUpdateView) {
                this.getChart().repaint();
            }

        } catch (Exception e) {
        }

    }

    /**
     * Builds the view from the dataset and renderer filled by the constructor; it is final, so
     * subclasses customise the view only through createChart.
     */
    public final org.achartengine.GraphicalView initChart(Context context) {
        this.chart = this.createChart(context, this.dataSet, this.renderer);
        return this.chart;
    }

    public synchronized void refreshChart() {
        // Refills the series from the current x and y data and stock data through the subclass
        // hook, then repaints only if the view already exists.
        this.applySeriesData(this.seriesData, this.xData, this.yData, this.stockData);
        if (this.chart != null) {
            this.chart.repaint();
        }
    }

    /**
     * Rebuild series. Change data, series, color.
     * 
     * @param finalSeriesNo
     *            used when no overlay is set, otherwise the number of series names is used.
     */
    public void rebuildSeries(Context context, int finalSeriesNo) {
        // finalSeriesNo counts only when no overlay is set. With an overlay, the count is taken
        // from seriesNames as the constructor built it, so series {Line} with BOLLINGER gives
        // four.
        int seriesCount = finalSeriesNo;
        if (this.overlayParams != null && this.overlayType != null) {
            seriesCount = this.seriesNames.size();
        }
        Util.logInfo(logTag, "[rebuildSeries] finalSeriesNo="
                + seriesCount + " ;series=" + this.seriesNames.toString());
        this.seriesRenderers = this.createSeriesRenderers(context, seriesCount);
        this.seriesData = this.createSeriesData(this.xData, this.yData, this.stockData,
                seriesCount);

        // The check runs before the dataset is cleared, so a mismatch leaves the old dataset in
        // place, although seriesData and seriesRenderers already hold the new arrays.
        if (this.seriesData.length != this.seriesRenderers.length) {
            throw new IllegalArgumentException("series count not match");
        }

        this.dataSet.clear();
        this.seriesCount = this.seriesData.length;
        for (int i = 0; i < this.seriesCount; i++) {
            this.dataSet.addSeries(this.seriesData[i]);
        }

        // All series renderers are replaced, in the same order as the dataset, so renderer i stays
        // paired with data series i.
        this.renderer.removeAllSeriesRenderers();
        for (int i = 0; i < this.seriesCount; i++) {
            this.renderer.addSeriesRenderer(this.seriesRenderers[i]);
        }

        // Hands the rebuilt dataset, renderer and names to the view, so initChart must have run.
        this.getChart().setSeries(this.dataSet, this.renderer, this.getSeriesNames());
    }

    /**
     * Select first series
     */
    public void selectFirstSeries() {
        this.selectSeries(0);
    }

    /**
     * Select series only, not repaint.
     */
    public void selectSeries(int seriesIndex) {
        try {
            // If the seriesData access fails for an out-of-range index, the renderer call before
            // it has already run; the exception is only logged.
            this.renderer.setSelectedSeries(seriesIndex);
            this.seriesData[seriesIndex].markSelected();
        } catch (Exception e) {
            Util.logExceptionWithMessage(logTag, e);
        }
    }
}
