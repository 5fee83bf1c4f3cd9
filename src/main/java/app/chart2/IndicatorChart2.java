/*
 * Draws an indicator sub-chart (momentum, MACD, stochastics, RSI, DMI, volume, turnover and
 * similar) from the open, high, low, close, volume and turnover series of a StockChartInfo.
 * applySeriesData walks the indicator expressions in order. It resolves each name with
 * parseIndicatorType, then computes the series or takes it from the cache through buildIndicator.
 * It binds the result to a DataSeries and widens the shared maxValue/minValue range, which
 * updateYLabels turns into a scale, an offset and three reference lines. setData lays out the x
 * axis for the current interval, either as a sliding 60-point window or as session minutes taken
 * from the trading profile. loadRange recomputes the y range on an AsyncTask and redraws on the UI
 * thread.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.MotionEvent;

import app.chart2.CombinedChart.Interval;
import app.chart3.StockChartInfo;
import app.format.ValueFormatter;
import app.render.ChartRenderer;
import app.render.LineRenderer;
import app.render.RenderDefaults;
import app.series.DataSeries;
import app.series.IndicatorExpression;
import app.series.LabelStyle;
import app.series.SeriesConfig;
import com.valletro.calculator.Functions;
import com.valletro.cms.R;
import com.valletro.mwinner.Util;
import com.valletro.struc.DataSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import trading.TradingProfile;

/**
 * Plugs into IndicatorChart through the overridden create* and applySeriesData hooks, so the base
 * class decides when they run.
 */
public class IndicatorChart2 extends IndicatorChart {

    /**
     * The single period 14 equals the fallback that buildIndicator passes to Functions.RSI.
     */
    public static final int[] DEFAULT_RSI_PERIODS = new int[]{14};

    /**
     * The first two values, 26 and 12, are the same fallbacks buildIndicator uses for the EMADiff
     * parameters.
     */
    public static final int[] DEFAULT_MACD_PERIODS = new int[]{26, 12, 9};

    /**
     * The leading 9 equals the FastKD fallback period in buildIndicator.
     */
    public static final int[] DEFAULT_STOCH_PERIODS = new int[]{9, 3, 3};

    public static final int[] DEFAULT_SMA_PERIODS = new int[]{10};

    /**
     * Starts at the most negative double so that the first real value replaces it; updateYLabels
     * treats this start value as no data and skips the labels.
     */
    private double maxValue = -Double.MAX_VALUE;

    /**
     * Mirror of maxValue: starts at the largest double and is only ever lowered by Math.min until
     * clearRange resets it.
     */
    private double minValue = Double.MAX_VALUE;

    /**
     * Read by applyTimeAxis (through setData), addGridLines and formatLabel. Changing it with
     * setInterval has no effect on the axis until setData runs again.
     */
    private Interval interval = Interval._1MIN;

    /**
     * Insertion-ordered, with an initial capacity of 5. It is emptied on every refreshChart.
     */
    private LinkedHashMap<DataSeries, LineRenderer> rendererBySeries;

    /**
     * Maps an x index, in trading minutes since the first session opened, to a four-character
     * hour-minute string. buildTimeLabels fills it and the MIN_HOUR branch of addGridLines draws
     * it.
     */
    protected Map<Integer, String> timeLabels = new HashMap<Integer, String>();


    public IndicatorChart2(Context context, StockChartInfo stockData, IndicatorType indicatorType, int[] mParams) {
        super(context, stockData, indicatorType, mParams);
        this.rendererBySeries = new LinkedHashMap<DataSeries, LineRenderer>(5);
    }


    /**
     * Any null argument leaves the renderer untouched. MIN_HOUR gets session-based labels, and
     * buildTimeLabels adds the grid labels itself at its end. Every other interval gets a window
     * of at most 60 points that ends at the last record, plus the 30-point labels from
     * addGridLines.
     */
    private void applyTimeAxis(Interval interval, Context context, StockChartInfo info, ChartRenderer renderer) {
        if (info == null || context == null || interval == null || renderer == null) {
            return;
        }

        switch (interval) {
            case MIN_HOUR: {
                buildTimeLabels(context, info, renderer);
                break;
            }
            case _1MIN:
            case _2MIN:
            case _3MIN:
            case _5MIN:
            default: {
                // The -0.5 and 5.5 put half a slot around the bars. For example, 100 records give
                // max 99.5 and min 39.5, which shows the last 60 points; 3 records give max 5.5
                // and min -0.5, so a short series still spans at least six slots.
                final double max = Math.max(info.getRecordCount() - 0.5, 5.5);
                final double min = Math.max(max - 60, -0.5);
                renderer.setRangeMax(max);
                renderer.setRangeMin(min);
                // The same bounds go to axis index 1 as well, so both scales of the two-axis
                // renderer cover the same x window.
                renderer.setRangeMaxAt(max, 1);
                renderer.setRangeMinAt(min, 1);
                addGridLines(context, renderer);
                break;
            }
        }
    }

    /**
     * Reads the stockData field, not a parameter, so setData must store the data before this runs.
     * Old labels are cleared first, which keeps repeated calls from stacking labels.
     */
    private void addGridLines(final Context context, ChartRenderer renderer) {
        if (context == null || renderer == null || stockData == null) {
            return;
        }

        renderer.clearGridLabels();
        final int recordCount = stockData.getRecordCount();
        final int TEXT_COLOR = context.getResources().getColor(R.color.dynamic_chart_grid_color);
        final int BG_COLOR = context.getResources().getColor(R.color.dynamic_chart_pre_close_color);

        switch (interval) {
            case _1MIN:
            case _2MIN:
            case _3MIN:
            case _5MIN: {
                for (int i = 0; i < recordCount; i++) {
                    // Labels land at indices 29, 59, 89 and so on, every 30th point counted from
                    // one. The loop runs up to but not including recordCount.
                    if (i != 0 && (i + 1) % 30 == 0) {
                        renderer.putLabel(i, new LabelStyle()
                                .setText(formatLabel(stockData.getTimeSeries().getDatum2I(i)))
                                .setBold(true).setColor(TEXT_COLOR).setBackground(BG_COLOR).setOffsetY(-8));
                    }
                }
                break;
            }
            // Keys come from buildTimeLabels. The first session start is keyed 0 and the
            // renderer's range min is -0.5, which casts to 0, so the first label gets offset -15.
            // The last key equals the int range max, so it gets +15.
            case MIN_HOUR: {
                for (int key : timeLabels.keySet()) {
                    LabelStyle style = new LabelStyle(context).setText(formatTimeLabel(timeLabels.get(key)))
                            .setColor(TEXT_COLOR).setBold(true).setStrokeWidth(2f).setBackground(BG_COLOR);
                    if (key == (int) renderer.getRangeMin()) {
                        style.setOffsetY(-15f);
                    } else if (key == (int) renderer.getRangeMax()) {
                        style.setOffsetY(15f);
                    }
                    style.setVisible(true);
                    renderer.putLabel(key, style);
                }
                break;
            }
            default: {
                // Unlike the 1 to 5 minute case above, labels here start at index 0 and fall on 0,
                // 30, 60 and so on.
                for (int i = 0; i < recordCount; i += 30) {
                    renderer.putLabel(i, new LabelStyle()
                            .setText(formatLabel(stockData.getTimeSeries().getDatum2I(i)))
                            .setBold(true).setColor(TEXT_COLOR).setBackground(BG_COLOR).setOffsetY(-8));
                }
                break;
            }
        }
    }

    /**
     * Returns {max, min} over indices start to end inclusive, with both ends clamped to the data.
     * For example, with length 10, start -3 and end 20, it scans indices 0 to 9. Nulls, values
     * whose intValue is Integer.MIN_VALUE (this includes any float at or below -2^31) and elements
     * that throw are skipped. If nothing qualifies, the sentinels {-Float.MAX_VALUE,
     * Float.MAX_VALUE} are returned. The result is null only when ds is null.
     */
    private float[] getSeriesMinMax(DataSet<?> ds, int start, int end) {
        if (ds == null) {
            return null;
        }
        int len = Math.max(0, Math.min(ds.getLength(), end + 1));
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;

        for (int i = Math.max(0, Math.min(ds.getLength(), start)); i < len; i++) {
            try {
                Float val = ds.getDatum2F(i);
                if (val != null && val.intValue() != Integer.MIN_VALUE) {
                    max = Math.max(val, max);
                    min = Math.min(min, val);
                }
            } catch (Exception ignored) {
            }
        }

        return new float[]{max, min};
    }

    /**
     * Chooses a divisor for the y labels from the first loop that finds a step i in 1 to limit-1
     * with i*base+max below its threshold. For language index 0 the thresholds are 1e3, 1e6 and
     * otherwise 1e6; for example, max 0 and base 2000 fail 1000 at i=1 and i=2, then pass 1e6, so
     * it returns 1000. For other languages the thresholds are 10, 1e3, 1e4 and 1e5, and above
     * those it returns 100000. getVolumeLabel turns each result into its unit caption.
     */
    private int getYUnit(final double max, final double base, double limit) {
        boolean isChinese = Util.getDefaultLanguageIndex() != 0;
        if (!isChinese) {
            for (int i = 1; i < limit; i++) {
                if (((i * base + max) / 1000d) < 1d) {
                    return 1;
                }
            }
            for (int i = 1; i < limit; i++) {
                if (((i * base + max) / 1000000d) < 1d) {
                    return 1000;
                }
            }
            return 1000000;
        } else {
            for (int i = 1; i < limit; i++) {
                if (((i * base + max) / 10d) < 1d) {
                    return 1;
                }
            }
            for (int i = 1; i < limit; i++) {
                if (((i * base + max) / 1000d) < 1d) {
                    return 10;
                }
            }
            for (int i = 1; i < limit; i++) {
                if (((i * base + max) / 10000d) < 1d) {
                    return 1000;
                }
            }
            for (int i = 1; i < limit; i++) {
                if (((i * base + max) / 100000d) < 1d) {
                    return 10000;
                }
            }
            return 100000;
        }
    }

    // Colour palettes are picked by the indicator type
    private int[] getSeriesColors() {
        // Any other type returns null. createSeriesRenderers indexes the result by series, so
        // every type drawn as Line, Bar or BarLine needs a case here with at least as many colours
        // as series.
        switch (indicatorType) {
            case MACD:
                return org.achartengine.ChartPalettes.macd(0);

            case DMI:
                return org.achartengine.ChartPalettes.dmi(0);

            case FAST_STC:
            case SLOW_STC:
                return org.achartengine.ChartPalettes.stochastics(0);

            case MTM:
            case ROC:
            case OBV:
                // Each of these palettes is a one-element array, so only series index 0 has a
                // colour.
                return new int[]{org.achartengine.ChartPalettes.SINGLE_LINE[0]};

            case PVT:
                return new int[]{org.achartengine.ChartPalettes.PVT_LINE[0]};

            case RSI:
                return new int[]{org.achartengine.ChartPalettes.RSI_LINE[0]};

            case TURNOVER:
            case TURNOVER_PLUS:
                return org.achartengine.ChartPalettes.turnover(0);

            // For Bar series of these types, createSeriesRenderers also reads entries 2 and 3 of
            // the returned palette as the up and down colours.
            case VOLUME:
            case VOLUME_PLUS:
                return org.achartengine.ChartPalettes.volume(0);

            case WILLIAM_PCT_R:
                return new int[]{org.achartengine.ChartPalettes.WILLIAMS_R_LINE[0]};
        }

        return null;
    }

    /**
     * Works like updateMinMax in mode 0, but returns {max, min} instead of writing the shared
     * fields, which lets RangeTask call it off the UI thread. Note the argument order: end comes
     * before start. With two sets, the max comes only from ds0 and the min only from ds1. Any mode
     * other than 0 returns null, which RangeTask ignores.
     */
    private double[] computeRange(int end, int start, DataSet<?> ds0, DataSet<?> ds1, int mode) {
        if (ds0 == null) {
            return null;
        }

        switch (mode) {
            case 0: {
                double max, min;
                double[] ret = new double[2];
                if (ds1 == null) {
                    float[] range = getSeriesMinMax(ds0, start, end);
                    if (range == null) {
                        ds0.calculateMaxAndMin();
                        max = ds0.getMax();
                        min = ds0.getMin();
                        ret[0] = max;
                        ret[1] = min;
                    } else {
                        ret[0] = range[0];
                        ret[1] = range[1];
                    }
                } else {
                    float[] range = getSeriesMinMax(ds0, start, end);
                    float[] range2 = getSeriesMinMax(ds1, start, end);
                    if (range == null || range2 == null) {
                        ds0.calculateMaxAndMin();
                        ds1.calculateMaxAndMin();
                        max = ds0.getMax();
                        min = ds1.getMin();
                        ret[0] = max;
                        ret[1] = min;
                    } else {
                        ret[0] = range[0];
                        ret[1] = range2[1];
                    }
                }
                return ret;
            }
            default:
                return null;
        }
    }

    /**
     * Results are cached in the stock's cached-series map under exp.id, and the cache is checked
     * before anything is computed. Raw price, volume and turnover series are returned as they are
     * and are not cached. Each computed indicator is stored after it is built. Composite
     * expressions (EMA, MINUS, ADX, SMA) first build their nested expressions recursively, each
     * cached under its own id, so a child shared by several parents is computed once. An
     * unrecognised name leaves series null, and nothing is cached for it.
     */
    private DataSet<?> buildIndicator(IndicatorType type, StockChartInfo stock, IndicatorExpression exp) {
        if (stock == null || type == null) {
            return null;
        }

        DataSet<?> series = stock.getCachedSeries().get(exp.id);
        // We get cache here
        if (series != null) {
            return series;
        }

        switch (type) {
            case CLOSE:
                series = stock.getCloseSeries();
                break;

            case MTM:
                series = Functions.MTM(((Number) exp.getParam(0, 14)).intValue(), stock.getCloseSeries(), true);
                stock.getCachedSeries().put(exp.id, series);
                break;

            case ROC:
                series = Functions.ROC(((Number) exp.getParam(0, 14)).intValue(), stock.getCloseSeries(), true);
                stock.getCachedSeries().put(exp.id, series);
                break;

            case OPEN:
                series = stock.getOpenSeries();
                break;

            case HIGH:
                series = stock.getHighSeries();
                break;

            case LOW:
                series = stock.getLowSeries();
                break;

            case VOLUME:
                series = stock.getVolumeSeries();
                break;

            case VOLUME_PLUS:
                // The raw volume series is returned at once and never cached. Only the SMA overlay
                // is computed and stored.
                if (exp.name.equals("VOL")) {
                    return stock.getVolumeSeries();
                } else if (exp.name.equals("SMA")) {
                    series = Functions.SMA(((Number) exp.getParam(0, 0)).intValue(), stock.getVolumeSeries(), null, true);
                    stock.getCachedSeries().put(exp.id, series);
                }
                break;

            case TURNOVER:
                series = stock.getTurnoverSeries();
                break;

            case TURNOVER_PLUS:
                if (exp.name.equals("TURN")) {
                    return stock.getTurnoverSeries();
                } else if (exp.name.equals("SMA")) {
                    series = Functions.SMA(((Number) exp.getParam(0, 0)).intValue(), stock.getTurnoverSeries(), null, true);
                    stock.getCachedSeries().put(exp.id, series);
                }
                break;

            case MACD:
                if (exp.name.equals("EMADiff")) {
                    // Parameter 0 (fallback 26) and parameter 1 (fallback 12) are passed to
                    // EMADiff in that order.
                    Number fast = exp.getParam(0, 26), slow = exp.getParam(1, 12);
                    series = Functions.EMADiff(fast.intValue(), slow.intValue(), stock.getCloseSeries(), null, true);
                    stock.getCachedSeries().put(exp.id, series);
                } else if (exp.name.equals("EMA")) {
                    Number range = exp.getParam(0, 26);
                    // Parameter 1 is a nested expression used as the EMA input. It is built with
                    // the same MACD type, not through parseIndicatorType, so it resolves only
                    // through the EMADiff, EMA and MINUS names of this case.
                    IndicatorExpression series2 = exp.getParam(1, null);
                    if (series2 != null) {
                        DataSet<?> inSeries = buildIndicator(type, stock, series2);
                        series = Functions.EMA(range.intValue(), inSeries, null, true);
                        stock.getCachedSeries().put(exp.id, series);
                    }
                } else if (exp.name.equals("MINUS")) {
                    // MINUS takes its two nested expressions from parameters 0 and 1. Both are
                    // resolved under MACD, and nothing is computed or cached unless both are
                    // present.
                    IndicatorExpression series0 = exp.getParam(0, null);
                    IndicatorExpression series1 = exp.getParam(1, null);
                    if (series0 != null && series1 != null) {
                        DataSet<?> inSeries0 = buildIndicator(type, stock, series0);
                        DataSet<?> inSeries1 = buildIndicator(type, stock, series1);
                        series = Functions.MINUS(inSeries0, inSeries1, true);
                        stock.getCachedSeries().put(exp.id, series);
                    }
                }
                break;

            case RSI:
                series = Functions.RSI(((Number) exp.getParam(0, 14)).intValue(), stock.getCloseSeries(), null, true);
                stock.getCachedSeries().put(exp.id, series);
                break;

            case FAST_STC:
            case SLOW_STC:
                if (exp.name.equals("FastKD")) {
                    series = Functions.FASTK(((Number) exp.getParam(0, 9)).intValue(), stock.getOpenSeries(), stock.getHighSeries(), stock.getLowSeries(), stock.getCloseSeries(), null, true);
                    stock.getCachedSeries().put(exp.id, series);
                } else if (exp.name.equals("SMA")) {
                    Number range = exp.getParam(0, 0);
                    IndicatorExpression series0 = exp.getParam(1, null);
                    if (series0 != null) {
                        // Here the child's type does come from parseIndicatorType. A FastKD child
                        // resolves to FAST_STC, and a nested SMA resolves to this chart's own
                        // indicatorType.
                        DataSet<?> inSeries = buildIndicator(parseIndicatorType(series0.name), stock, series0);
                        series = Functions.SMA(range.intValue(), inSeries, null, true);
                        stock.getCachedSeries().put(exp.id, series);
                    }
                }
                break;

            case WILLIAM_PCT_R:
                series = Functions.WILLIAMR(((Number) exp.getParam(0, 14)).intValue(), stock.getOpenSeries(), stock.getHighSeries(), stock.getLowSeries(), stock.getCloseSeries(), null, true);
                stock.getCachedSeries().put(exp.id, series);
                break;

            case OBV:
                series = Functions.OBV(((Number) exp.getParam(0, 12)).intValue(), stock.getCloseSeries(), stock.getVolumeSeries(), null, true);
                stock.getCachedSeries().put(exp.id, series);
                break;

            case PVT:
                series = Functions.PVT(stock.getCloseSeries(), stock.getVolumeSeries(), null, true);
                stock.getCachedSeries().put(exp.id, series);
                break;

            case DMI:
                if (exp.name.equals("DIPos")) {
                    series = Functions.DIPos(((Number) exp.getParam(0, 14)).intValue(), stock.getHighSeries(), stock.getLowSeries(), stock.getCloseSeries(), null, true);
                    stock.getCachedSeries().put(exp.id, series);
                } else if (exp.name.equals("DINeg")) {
                    series = Functions.DINeg(((Number) exp.getParam(0, 14)).intValue(), stock.getHighSeries(), stock.getLowSeries(), stock.getCloseSeries(), null, true);
                    stock.getCachedSeries().put(exp.id, series);
                } else if (exp.name.equals("ADX")) {
                    // ADX reads its period from parameter 0 and two nested expressions from
                    // parameters 1 and 2. The nested expressions are built under DMI, so they
                    // resolve through the DIPos, DINeg and ADX names.
                    Number range = exp.getParam(0, 14);
                    IndicatorExpression series0 = exp.getParam(1, null);
                    IndicatorExpression series1 = exp.getParam(2, null);
                    if (series0 != null && series1 != null) {
                        DataSet<?> inSeries0 = buildIndicator(type, stock, series0);
                        DataSet<?> inSeries1 = buildIndicator(type, stock, series1);
                        series = Functions.ADX(range.intValue(), inSeries0, inSeries1, null, true);
                        stock.getCachedSeries().put(exp.id, series);
                    }
                }
                break;

            default:
                break;
        }

        return series;
    }

    /**
     * Formats chart_label_vol with a unit word picked from getYUnit's result. For language index
     * 0, 1000 maps to million, 1000000 to billion and any other value to thousand. Otherwise 10
     * maps to wan, 1000 to baiwan, 10000 to qianwan, 100000 to yi and anything else to qian.
     */
    private String getVolumeLabel(Context context, int multiplier) {
        boolean isChinese = Util.getDefaultLanguageIndex() != 0;
        if (!isChinese) {
            switch (multiplier) {
                case 1000: {
                    return context.getString(R.string.chart_label_vol, context.getString(R.string.million));
                }
                case 1000000: {
                    return context.getString(R.string.chart_label_vol, context.getString(R.string.billion));
                }
                default: {
                    return context.getString(R.string.chart_label_vol, context.getString(R.string.thousand));
                }
            }
        } else {
            switch (multiplier) {
                case 10: {
                    return context.getString(R.string.chart_label_vol, context.getString(R.string.wan));
                }
                case 1000: {
                    return context.getString(R.string.chart_label_vol, context.getString(R.string.baiwan));
                }
                case 10000: {
                    return context.getString(R.string.chart_label_vol, context.getString(R.string.qianwan));
                }
                case 100000: {
                    return context.getString(R.string.chart_label_vol, context.getString(R.string.yi));
                }
                default: {
                    return context.getString(R.string.chart_label_vol, context.getString(R.string.qian));
                }
            }
        }
    }

    /**
     * Sub-expression names map to their parent type: EMADiff, EMA and MINUS map to MACD, and
     * DIPos, DINeg and ADX map to DMI, so buildIndicator routes them to the matching case. An
     * unknown name returns null, and buildIndicator then returns null, so that series is skipped.
     * A null name throws, and applySeriesData catches and logs it.
     */
    private IndicatorType parseIndicatorType(String name) {
        if (name.equals("CLOSE")) {
            return IndicatorType.CLOSE;
        } else if (name.equals("OPEN")) {
            return IndicatorType.OPEN;
        } else if (name.equals("HIGH")) {
            return IndicatorType.HIGH;
        } else if (name.equals("LOW")) {
            return IndicatorType.LOW;
        } else if (name.equals("VOL")) {
            return IndicatorType.VOLUME;
        } else if (name.equals("TURN")) {
            return IndicatorType.TURNOVER;
        } else if (name.equals("RSI")) {
            return IndicatorType.RSI;
        } else if (name.equals("MACD")) {
            return IndicatorType.MACD;
        } else if (name.equals("MTM")) {
            return IndicatorType.MTM;
        } else if (name.equals("ROC")) {
            return IndicatorType.ROC;
        } else if (name.equals("FASTK")) {
            return IndicatorType.FAST_STC;
        } else if (name.equals("SLOWK")) {
            return IndicatorType.SLOW_STC;
        } else if (name.equals("W%R")) {
            return IndicatorType.WILLIAM_PCT_R;
        } else if (name.equals("OBV")) {
            return IndicatorType.OBV;
        } else if (name.equals("PVT")) {
            return IndicatorType.PVT;
        } else if (name.equals("DMI")) {
            return IndicatorType.DMI;
        } else if (name.equals("EMADiff")) {
            return IndicatorType.MACD;
        } else if (name.equals("EMA")) {
            return IndicatorType.MACD;
        } else if (name.equals("MINUS")) {
            return IndicatorType.MACD;
        } else if (name.equals("DIPos")) {
            return IndicatorType.DMI;
        } else if (name.equals("DINeg")) {
            return IndicatorType.DMI;
        } else if (name.equals("ADX")) {
            return IndicatorType.DMI;
        } else if (name.equals("SMA")) {
            // For example, in a VOLUME_PLUS chart an SMA expression is built under VOLUME_PLUS and
            // averages the volume series.
            return indicatorType; // Return its parent type
        } else if (name.equals("FastKD")) {
            return IndicatorType.FAST_STC;
        }

        return null;
    }

    /**
     * Turns an HHMM string into HH:MM, for example 0930 into 09:30. An empty string is returned
     * unchanged. Any other string needs at least four characters, or substring throws.
     */
    private String formatTimeLabel(String label) {
        if (label.equals("")) {
            return label;
        }

        return label.subSequence(0, 2) + ":" + label.substring(2, 4);
    }

    /**
     * Restores both sentinels so the next round of updateMinMax or RangeTask starts from an empty
     * range.
     */
    private void clearRange() {
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
    }


    /**
     * Uses the renderer's saved window for this mode as the scan range. A sentinel there means no
     * window is saved, so the whole series from 0 to its length is scanned. For example, a saved
     * max of 120.7 and min of 60.2 become end 120 and start 60, and indices 60 to 120 are scanned.
     */
    private void updateRangeFromSeries(DataSet<?> primary, DataSet<?> secondary, int mode) {
        if (primary == null) {
            return;
        }
        int max = getRenderer().getSavedMax(mode) == -Double.MAX_VALUE ? primary.getLength() : (int) getRenderer().getSavedMax(mode);
        int min = getRenderer().getSavedMin(mode) == Double.MAX_VALUE ? 0 : (int) getRenderer().getSavedMin(mode);

        updateMinMax(max, min, primary, secondary, mode);
    }

    /**
     * Mode 0 only widens the shared maxValue/minValue. Any other mode leaves them alone and sets
     * axis 1 from 0 to twice the series max. For example, a max of 500 gives a secondary range of
     * 0 to 1000. As in computeRange, with two sets the max comes from ds0 and the min from ds1.
     */
    private void updateMinMax(int end, int start, DataSet<?> ds0, DataSet<?> ds1, int mode) {
        double max;
        if (ds0 == null) {
            return;
        }

        switch (mode) {
            case 0: {
                if (ds1 == null) {
                    float[] range = getSeriesMinMax(ds0, start, end);
                    if (range == null) {
                        ds0.calculateMaxAndMin();
                        maxValue = Math.max(maxValue, ds0.getMax());
                        minValue = Math.min(minValue, ds0.getMin());
                    } else {
                        maxValue = Math.max(maxValue, range[0]);
                        minValue = Math.min(minValue, range[1]);
                    }
                } else {
                    float[] range = getSeriesMinMax(ds0, start, end);
                    float[] range2 = getSeriesMinMax(ds1, start, end);
                    if (range == null || range2 == null) {
                        ds0.calculateMaxAndMin();
                        ds1.calculateMaxAndMin();
                        maxValue = Math.max(maxValue, ds0.getMax());
                        minValue = Math.min(minValue, ds1.getMin());
                    } else {
                        maxValue = Math.max(maxValue, range[0]);
                        minValue = Math.min(minValue, range2[1]);
                    }
                }
                break;
            }
            default: {
                ds0.calculateMaxAndMin();
                max = ds0.getMax();
                getRenderer().setSecondaryMax(max * 2d, 1);
                getRenderer().setSecondaryMin(0d, 1);
                break;
            }
        }
    }

    /**
     * Stores info before laying out the axis, because addGridLines and buildTimeLabels read the
     * stockData field. The method is synchronized like refreshChart.
     */
    public synchronized void setData(Context context, StockChartInfo info) {
        stockData = info;

        applyTimeAxis(this.interval, context, info, getRenderer());
    }

    /**
     * Compresses the trading day into contiguous minute indices: x is the minutes since the first
     * session opened minus all break minutes before it. For example, with sessions 09:30-12:00 and
     * 13:00-16:00, firstValue is 570 and key 0 is labelled 0930. The first break puts key
     * 720-570-0=150 under the label 1300 and adds 60 break minutes. The last session ends at
     * 960-60-570=330, which becomes both the key for 1600 and the range max.
     */
    protected void buildTimeLabels(Context context, StockChartInfo info, ChartRenderer renderer) {
        if (info == null || renderer == null) {
            return;
        }

        if (info.getDataSource() == null) {
            return;
        }

        renderer.reset();
        TradingProfile profile = info.getDataSource();
        int[] begin, firstStart, end, lastEnd;
        int sessionCount = profile.getSessionCount();
        int time = 0;
        // total minutes of the breaks between sessions seen so far
        int breakMinutes = 0;
        // Minutes after midnight of the first session start; it is the zero point for every x
        // index.
        int firstValue = 0;
        String sDate;
        try {
            // Padded with one leading zero when the length isn't 8. If reading it throws, the
            // fallback 00000000 is used. Characters 4-6 and 6-8 are later compared with each
            // session's start hour and minute.
            sDate = stockData.getFirstValue() + "";
            if (sDate.length() != 8) {
                sDate = "0" + sDate;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sDate = "00000000";
        }
        firstStart = new int[0];
        timeLabels.clear();
        boolean startTimeSet = false;
        for (int session = 0; session < sessionCount; session++) {
            if (session == 0) {
                // firstStart is set only here. Later hours below its hour get 24 added, so
                // sessions that cross midnight still increase. For example, an 02:00 end after an
                // 18:00 start is treated as 26:00.
                firstStart = profile.getSessionStartHM(session);
                renderer.setRangeMin(-0.5);
                firstValue = firstStart[0] * 60 + firstStart[1];
                timeLabels.put(0, ValueFormatter.formatDecimal(firstStart[0], 2, true, 0) + ValueFormatter.formatDecimal(firstStart[1], 2, true, 0));
            } else if (session == sessionCount - 1) {
                lastEnd = profile.getSessionEndHM(session);
                if (lastEnd[0] < firstStart[0]) {
                    lastEnd[0] += 24;
                }
                // The label keeps the hour modulo 24, while the x position uses the hour with 24
                // added.
                time = (lastEnd[0] * 60 + lastEnd[1]) - breakMinutes - firstValue;
                timeLabels.put(time, ValueFormatter.formatDecimal(lastEnd[0] % 24, 2, true, 0) + ValueFormatter.formatDecimal(lastEnd[1], 2, true, 0));
                renderer.setRangeMax(time);
            }

            if (session != sessionCount - 1) {
                begin = profile.getSessionStartHM(session + 1);
                end = profile.getSessionEndHM(session);

                if (begin[0] < firstStart[0]) {
                    begin[0] += 24;
                }
                if (end[0] < firstStart[0]) {
                    end[0] += 24;
                }

                time = (end[0] * 60 + end[1]) - firstValue - breakMinutes;
                // The boundary key is labelled with the next session's start time, not this
                // session's end, because the break takes no x space.
                timeLabels.put(time, ValueFormatter.formatDecimal(begin[0] % 24, 2, true, 0) + ValueFormatter.formatDecimal(begin[1], 2, true, 0));


                //set the day_edge index
                if (startTimeSet == false && begin[0] % 24 > 6) {
                    this.setStartTime(time);
                    startTimeSet = true;
                }

                // place the cursor where a session starts at the hour and minute of the first value
                if (ValueFormatter.formatDecimal(begin[0] % 24, 2, true, 0).equals(sDate.substring(4, 6))
                        && (ValueFormatter.formatDecimal(begin[1], 2, true, 0).equals(sDate.substring(6))
                        || ValueFormatter.formatDecimal(begin[1] + 1, 2, true, 0).equals(sDate.substring(6)))) {
                    getSeriesData()[0].setCursor(time);
                }

                // Both times are already adjusted for wrap-around, so the gap is counted correctly
                // across midnight.
                breakMinutes += Math.abs((begin[0] * 60 + begin[1]) - (end[0] * 60 + end[1]));
            }
        }

        addGridLines(context, renderer);
    }

    /**
     * Records the label mode even when there is no range yet. The top of the scale is max plus 10%
     * of the span. Bars, except ROC, start at 0, and the other types start at min minus 10%. When
     * all values are equal the span falls back to maxValue. For example, min 20 and max 80 give
     * span 60, scale 86 and offset 14.
     */
    protected void updateYLabels(int mode) {
        Util.logInfo(logTag, "update y label in subchart");
        getRenderer().setLabelIndex(mode);
        if (minValue == Double.MAX_VALUE || maxValue == -Double.MAX_VALUE) {
            return;
        }

        double range = maxValue - minValue;
        double span = range != 0d ? range : maxValue;
        // Whether the chart counts as a bar chart depends only on the first series type.
        boolean isBar = getSeriesNames()[0].equals("Bar") && !indicatorType.equals(IndicatorType.ROC);

        if (isBar) {
            setScale(maxValue + (0.1d * span));
            setOffset(0d);
        } else {
            setScale(maxValue + (0.1d * span));
            setOffset(minValue - (0.1d * span));
        }

        Util.logInfo(logTag, "subchart : scale, min, max, diff:" + mode + "," + minValue + "," + maxValue + "," + span);
        switch (mode) {
            case 0: {
                if (Double.compare(minValue, maxValue) != 0) {
                    int col = getChart().getContext().getResources().getColor(R.color.dynamic_chart_grid_color);
                    int bgcol = getChart().getContext().getResources().getColor(R.color.dynamic_chart_pre_close_color);
                    double yStart = isBar ? 0d : minValue;
                    // Three lines at yStart + i*y. For a line chart from 20 to 80 that gives 20,
                    // 50 and 80; for a bar chart with max 4000 it gives 0, 2000 and 4000. The
                    // first line carries the unit caption instead of a number.
                    double y = isBar ? maxValue / 2d : span / 2d;
                    // The unit is picked from minValue plus one or two steps of y. In the bar
                    // example with language index 0, this gives unit 1000, so the labels read 2
                    // and 4.
                    int unit = getYUnit(minValue, y, 3);
                    for (int i = 0; i < 3; i++) {
                        double value = (i * y) + yStart;
                        LabelStyle labelStyle = i == 0 ?
                                new LabelStyle().setBackground(bgcol).setBold(false).setSize(110f, 20f).setVisible(true)
                                        .setText(getVolumeLabel(getChart().getContext(), unit))
                                :
                                new LabelStyle().setBackground(bgcol).setColor(col).setBold(true).setLineStyle(RenderDefaults.LINE_STROKE).setStrokeWidth(2f).setSize(110f, 20f)
                                        .setVisible(true)
                                        .setText(ValueFormatter.formatNumber(value / unit, 2));
                        addReferenceLine(value, labelStyle, 0);
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Creates len empty series that start invisible, then fills them through applySeriesData.
     * Series i is paired with indicator expression i.
     */
    @Override
    protected DataSeries[] createSeriesData(DataSet<?> xSource, DataSet<?> ySource, StockChartInfo info, int len) {
        DataSeries[] series = new DataSeries[len];

        for (int i = 0; i < len; i++) {
            series[i] = new DataSeries("");
            series[i].setVisible(false);
        }

        applySeriesData(series, xSource, ySource, info);
        Util.logWarning(logTag, "built series:" + len);

        return series;
    }

    /**
     * Two-axis renderer with built-in axis labels, grid and legend turned off. The x labels come
     * from putLabel and the y values from reference lines. The 0 to 330 x range holds until
     * setData sets the real range.
     */
    @Override
    protected ChartRenderer createRenderer(Context context) {
        ChartRenderer renderer = new ChartRenderer(2, context);
        renderer.setTitle("");
        renderer.setSubtitle("");
        renderer.setFooter("");
        renderer.setGridColor(context.getResources().getColor(R.color.dynamic_chart_grid_color));
        renderer.setTextColor(context.getResources().getColor(R.color.dynamic_chart_normal_text_color));
        renderer.setLabelColorAt(0, context.getResources().getColor(R.color.dynamic_chart_normal_text_color));
        renderer.setAxisColor(context.getResources().getColor(R.color.dynamic_chart_grid_color));
        renderer.setLeftAlign(Paint.Align.LEFT, 0);
        renderer.setRightAlign(Paint.Align.LEFT, 0);
        renderer.setTextSize(10f);
        renderer.setTickCount(3);
        renderer.setLabelCount(10);
        renderer.setMargin(0);
        renderer.setLineSpacing(8f);
        renderer.setShowXLabels(false);
        renderer.setShowYLabels(false);
        renderer.setShowGrid(false);
        renderer.setShowYAxis(true);
        renderer.setShowXAxis(true);
        renderer.setShowLegend(false);
        renderer.setShowTitle(false);
        renderer.setAutoScale(true);
        renderer.setAxisWidth(2f);
        renderer.setClipping(true, false);
        renderer.setInteractive(true);
        renderer.setBorderVisible(true, false);
        renderer.setShowTicks(false);
        renderer.setStrokeWidth(1.3f);
        renderer.setPadding(new int[]{0, context.getResources().getDimensionPixelSize(R.dimen.dynamic_chart_frame_margin), 0, 10});
        renderer.setRangeMin(0d);
        renderer.setRangeMax(330d);
        renderer.setShowBorder(false);
        renderer.setMaxLabels(50);
        renderer.setShowRange(false);
        renderer.setShowPreClose(false);
        renderer.setBackgroundColor(context.getResources().getColor(org.achartengine.ChartPalettes.BACKGROUND[0]));
        renderer.setAnimated(false);
        renderer.setBarSpacing(0.2d);
        renderer.setSmooth(false);

        return renderer;
    }

    @Override
    protected org.achartengine.GraphicalView createChart(Context context, SeriesConfig seriesConfig, ChartRenderer renderer) {
        // The per-series type names ("Line", "Bar", "BarLine") decide how the combined chart draws
        // each series.
        return org.achartengine.ChartFactory.getCombinedXYChartView(context, seriesConfig, renderer, getSeriesNames());
    }

    /**
     * Builds one renderer per series from its type name. The colour for series i is colors[i], so
     * the palette must be at least as long as the series count. Unknown type names get a plain
     * LineRenderer, so the array has no null entries.
     */
    @Override
    protected LineRenderer[] createSeriesRenderers(Context context, int len) {
        LineRenderer[] renderers = new LineRenderer[len];
        int[] colors = getSeriesColors();
        String[] types = getSeriesNames();
        ArrayList<IndicatorExpression> series = getIndicatorSeries();

        for (int i = 0; i < len; i++) {
            if (types[i].equals("Line")) {
                renderers[i] = new LineRenderer();
                LineRenderer renderer = renderers[i];
                renderer.setPointStyle(MarkerShape.POINT);
                renderer.setShowPoints(false);
                renderer.setAntiAlias(true);
                renderer.setColor(context.getResources().getColor(colors[i]));
                renderer.setShowLine(true);
                renderer.setStyle(RenderDefaults.LINE_STROKE);
                renderer.setLineWidth(context.getResources().getDimension(R.dimen.dynamic_chart_line_width));

                // A MINUS line also draws its points and gets a min line and a max line at 0 in
                // its own colour.
                if (series.get(i).name.startsWith("MINUS")) {
                    renderer.setShowPoints(true);
                    renderer.setMinLine(0d, context.getResources().getColor(colors[i]));
                    renderer.setMaxLine(0d, context.getResources().getColor(colors[i]));
                }
            } else if (types[i].equals("Bar")) {
                renderers[i] = new LineRenderer();
                LineRenderer renderer = renderers[i];
                renderer.setColor(context.getResources().getColor(colors[i]));

                if (indicatorType.equals(IndicatorType.VOLUME_PLUS)
                        || indicatorType.equals(IndicatorType.TURNOVER_PLUS)
                        || indicatorType.equals(IndicatorType.TURNOVER)
                        || indicatorType.equals(IndicatorType.VOLUME)
                        ) {
                    // When Util.signMultiplier is 1, rising bars use palette entry 2 and falling
                    // bars entry 3. Any other value swaps them.
                    boolean isUpColor = Util.signMultiplier == 1;
                    renderer = renderers[i];
                    renderer.setPositiveColor(context.getResources().getColor(colors[isUpColor ? 2 : 3]));
                    renderer.setNegativeColor(context.getResources().getColor(colors[isUpColor ? 3 : 2]));
                }
            } else if (types[i].equals("BarLine")) {
                renderers[i] = new LineRenderer();
                LineRenderer renderer = renderers[i];
                renderer.setColor(context.getResources().getColor(colors[i]));
                renderer.setShowLine(false);
                renderer.setStyle(RenderDefaults.LINE_STROKE);
                renderer.setLineWidth(context.getResources().getDimension(R.dimen.dynamic_chart_line_width));

                // ROC bar-lines draw no value labels.
                if (series.get(i).name.startsWith("ROC")) {
                    renderer.setLabelsEnabled(false);
                }
            } else {
                renderers[i] = new LineRenderer();
            }
        }

        Util.logWarning(logTag, "built renderers:" + len);
        return renderers;
    }

    /**
     * Resets the range, sets volume mode for volume and turnover types, then builds series i from
     * expression i. The expression list must be at least as long as the array. If a build throws
     * or returns null, that series keeps its old data and adds nothing to the range. Afterwards,
     * updateYLabels redraws the y lines from the new range.
     */
    @Override
    protected void applySeriesData(DataSeries[] series, DataSet<?> xSource, DataSet<?> ySource, StockChartInfo stockData) {
        if (stockData == null) {
            return;
        }

        clearRange();
        DataSet<?> source;

        if (indicatorType != null) {
            if (indicatorType.equals(IndicatorType.VOLUME) ||
                    indicatorType.equals(IndicatorType.VOLUME_PLUS) ||
                    indicatorType.equals(IndicatorType.TURNOVER) ||
                    indicatorType.equals(IndicatorType.TURNOVER_PLUS)
                    ) {
                getRenderer().setVolumeMode(true);
            } else {
                getRenderer().setVolumeMode(false);
            }
        }

        ArrayList<IndicatorExpression> indicators = getIndicatorSeries();

        for (int i = 0; i < series.length; i++) {
            Util.logWarning(logTag, "[updateDataSeries] Expression=" + indicators.get(i).id);
            IndicatorType innerType = null;
            try {
                innerType = parseIndicatorType(indicators.get(i).name);
                source = buildIndicator(innerType, stockData, indicators.get(i));
            } catch (Exception e) {
                Util.logExceptionWithMessage(logTag, e);
                source = null;
            }

            if (source != null) {
                series[i].clear();
                series[i].setExpression(indicators.get(i));
                series[i].setXSource(xSource);
                series[i].setYSource(source);
                // In the PLUS charts only the raw VOL or TURN series is stacked, not the SMA
                // overlays. In plain VOLUME and TURNOVER charts every series is stacked.
                if ((indicatorType.equals(IndicatorType.VOLUME_PLUS) && indicators.get(i).name.equals("VOL")) ||
                        (indicatorType.equals(IndicatorType.TURNOVER_PLUS) && indicators.get(i).name.equals("TURN"))
                        ||
                        (indicatorType.equals(IndicatorType.TURNOVER)) ||
                        (indicatorType.equals(IndicatorType.VOLUME))
                        ) {
                    // Volume and turnover bars take their colour from the open and close series
                    series[i].setStacked(true);
                    series[i].setSources(new DataSet[]{stockData.getOpenSeries(), stockData.getCloseSeries()});

                    try {
                        // Highlights the series when the first open is above ySource's first
                        // value. Any exception is ignored, and the flag is left unset.
                        series[i].setHighlighted(stockData.getOpenSeries().getDatum2F(0) > ySource.getDatum2F(0));
                    } catch (Exception ignored) {
                    }
                }

                // Track the max and min for the Y axis
                updateRangeFromSeries(source, null, 0);
            }
        }


        updateYLabels(0);
    }

    /**
     * Clears the range on the calling thread before the task starts. Until onPostExecute runs,
     * updateYLabels sees the sentinels and draws nothing. End goes before start, the order
     * RangeTask reads them in.
     */
    public void loadRange(int end, int start) {
        clearRange();
        new RangeTask().execute(end, start);
    }

    /**
     * Passes the touch straight to the chart view, so scrolling and zooming are handled there.
     */
    public void onTouchChart(MotionEvent e) {
        getChart().onTouchEvent(e);
    }

    /**
     * Truncates the value to an int and adds one leading zero if it has fewer than 8 digits. For
     * 12345678 the 1 to 60 minute intervals give 12/34(56:78), day and week give 78/56, and month
     * gives 1234. Other intervals, such as MIN_HOUR, and any exception give an empty string.
     */
    public String formatLabel(double value) {
        int timestamp = (int) value;
        String str;
        try {
            Util.logMessage(logTag, "label timestamp value=" + timestamp);
            str = "" + timestamp;
            if (str.length() < 8) {
                str = "0" + str; // Compensate for 0 at front i.e. 01234567 -> 1234567
            }

            switch (interval) {
                case _1MIN:
                case _2MIN:
                case _3MIN:
                case _5MIN:
                case _10MIN:
                case _30MIN:
                case _1HR: {
                    return str.substring(0, 2) + "/" + str.substring(2, 4) + "(" + str.substring(4, 6) + ":" + str.substring(6) + ")";
                }
                case _1DAY:
                case _1WEEK: {
                    return str.substring(6) + "/" + str.substring(4, 6);
                }
                case _1MONTH: {
                    return "" + (timestamp / 10000);
                }
            }
        } catch (Exception ignored) {
        }
        return "";

    }

    @Override
    public synchronized void refreshChart() {
        super.refreshChart();

        // Runs after the base refresh, so the map is empty once the refresh has finished.
        this.rendererBySeries.clear();
    }

    /**
     * Only stores the value. The axis keeps its old layout until setData is called again.
     */
    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    /**
     * Resets the range before the base class acts, so any range it builds starts from the
     * sentinels.
     */
    @Override
    public void selectFirstSeries() {
        this.maxValue = -Double.MAX_VALUE;
        this.minValue = Double.MAX_VALUE;

        super.selectFirstSeries();
    }

    /**
     * Computes the y range off the UI thread using computeRange, which doesn't touch the shared
     * fields. onPostExecute then merges the result on the UI thread and redraws. It expects two
     * Integer parameters, end then start.
     */
    private class RangeTask extends AsyncTask<Object, Void, Double[]> {

        @Override
        protected Double[] doInBackground(Object... params) {
            int end = (Integer) params[0];
            int start = (Integer) params[1];
            int len = getDataSet().size();
            double[] range;
            double max = -Double.MAX_VALUE;
            double min = Double.MAX_VALUE;

            // A NullPointerException in the middle of the loop is logged, and the range gathered
            // so far is still returned. If no series contributes, the sentinels come back and the
            // merge changes nothing.
            try {
                for (int i = 0; i < len; i++) {
                    DataSeries series = getDataSet().getSeries(i);

                    // For a dual series the max comes from the primary set and the min from the
                    // secondary one.
                    if (series.isDualSeries()) {
                        range = computeRange(end, start, series.getPrimary(), series.getSecondary(), series.getMode());
                    } else {
                        range = computeRange(end, start, series.getSingle(), null, series.getMode());
                    }

                    if (range != null) {
                        max = Math.max(max, range[0]);
                        min = Math.min(min, range[1]);
                    }
                }
            } catch (NullPointerException ex) {
                Util.logExceptionWithMessage(logTag, ex);
            }

            return new Double[]{max, min};
        }

        @Override
        protected void onPostExecute(Double[] result) {
            if (result != null) {
                // Merges with the current fields instead of replacing them. loadRange has just
                // cleared them, so in effect the task's result is used.
                maxValue = Math.max(maxValue, result[0]);
                minValue = Math.min(minValue, result[1]);
            }

            updateYLabels(0);
            invalidateChart();
        }

    }
}
