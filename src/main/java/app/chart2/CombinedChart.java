/*
 * Builds a combined stock chart from a StockChartInfo: candles or lines for price, one line per
 * overlay indicator, volume bars on a second scale, and a close line. setData calls
 * configureRenderer, which picks the X window: intraday session labels for MIN_HOUR, the last 60
 * bars for other intervals, or a stored range selection. applySeriesData fills each DataSeries
 * according to its series name, and applyRange widens the shared maxValue/minValue pair as it
 * goes. updateAxes then turns that pair into the main scale, its padding and seven reference
 * lines. A range selection is stored by setSelection and applied by applyRangeSelection, which can
 * start RangeTask to recompute the visible max/min in the background and merge it back into the
 * same fields before redrawing.
 */
package app.chart2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import com.valletro.calculator.AVL3;
import com.valletro.calculator.Functions;
import com.valletro.cms.R;
import com.valletro.mwinner.Util;
import com.valletro.struc.DataSet;

import app.chart3.StockChartInfo;
import app.format.ValueFormatter;
import app.series.DataSeries;
import app.series.IndicatorExpression;
import app.series.LabelStyle;
import app.series.SeriesConfig;
import app.render.ChartRenderer;
import app.render.LineRenderer;
import app.render.RenderDefaults;
import trading.TradingProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CombinedChart extends IndicatorChart {

    public static final float[] TICK_VALUES = {10.0F, 20.0F, 50.0F, 100.0F, 150.0F};

    public static final float[] MARGIN_VALUES = {20.0F, 2.0F};
    public static final float[] SCALE_FACTORS = {0.02F, 0.2F};
    /**
     * Default first parameter for an AVG overlay when its expression supplies none;
     * getRelatedDataSet passes it to AVL3.
     */
    public static final float[] DEFAULT_AVG_PARAM = {10000.0F};
    private static final SimpleDateFormat MONTH_NUMBER_FORMAT = new SimpleDateFormat("MM", Locale.US);
    private static final SimpleDateFormat[] MONTH_NAME_FORMATS = {
            new SimpleDateFormat("MMM", Locale.US),
            new SimpleDateFormat("MMM", Locale.SIMPLIFIED_CHINESE),
            new SimpleDateFormat("MMM", Locale.TRADITIONAL_CHINESE)
    };
    /**
     * Chooses the X layout in configureRenderer and applyGridLabels and the divisor in
     * getPixelsPerBar. It starts at _1MIN, so session labels and the previous-close line stay off
     * until setInterval(MIN_HOUR) is called.
     */
    private Interval interval = Interval._1MIN;
    private LabelStyle lastLabel;
    private LabelStyle highLabel;
    /**
     * Running range of the main scale. The sentinels -MAX/+MAX mean no value seen yet, and
     * updateAxes skips scaling while either is still a sentinel. The applyRange path and RangeTask
     * only ever widen these values, so callers reset them with resetRange first.
     */
    private double maxValue = -Double.MAX_VALUE, minValue = Double.MAX_VALUE;
    private LabelStyle lowLabel;
    /**
     * Set by setSelection and cleared by clearSelection. When true, configureRenderer reuses the
     * stored selection instead of the default window.
     */
    private boolean rangeSelected = false;
    /**
     * While true, setSelection returns without changing the stored selection.
     */
    private boolean panLocked = false;
    /**
     * anchorIndex is the record count when the selection was made; spanIndex is the selection
     * width in bars.
     */
    private Integer anchorIndex = null, spanIndex = null;
    /**
     * startOffset is the selection's left edge as a bar position, never below 0.
     */
    private Double startOffset = null, endOffset = null;
    private int pendingCount = 0;
    private boolean dirty = false;

    private int seriesIndex = 0;
    private LabelStyle preCloseLabel;
    /**
     * Previous close drawn as a dashed line; NaN means no line. updatePreClose keeps a value only
     * for MIN_HOUR.
     */
    private double preClose = Double.NaN;
    private boolean useColorScale = true;
    /**
     * Maps an X bar position (minutes since the first session start, with session breaks removed)
     * to an HHmm label. buildMinuteLabels fills it and applyGridLabels draws a grid line at each
     * key.
     */
    protected Map<Integer, String> timeLabels = new HashMap<>();
    private LinkedHashMap<DataSeries, LineRenderer> renderCache = new LinkedHashMap<>(5);

    /**
     * Lazily computed by getIndicatorPeriod and cleared in refreshChart so that new overlay
     * parameters take effect.
     */
    private Integer cachedPeriod = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("Mdd");
    private int counter = 0;

    /**
     * The superclass receives seriesTypes.length as the series count. initLabels installs the
     * high/low label styles on getRenderer(), so it runs after the superclass constructor.
     */
    public CombinedChart(Context context,  int seriesIndex, StockChartInfo stockData, String[] seriesTypes, OverlayType overlayType, float[] overlayParam) {
        super(context, stockData, seriesTypes.length, seriesTypes, overlayType, overlayParam);
        this.seriesIndex = seriesIndex;

        setSeriesVisible(true);
        setGridVisible(false);
        initLabels(context);

    }

    /**
     * Maps an overlay name to its type; both AVG and AVL2 map to AVG. Any other name, such as
     * CLOSE, gives NA, which has no computing case in getRelatedDataSet. A null name throws here.
     */
    private OverlayType parseIndicatorType(String type) {
        if (type.equals("SMA")) {
            return OverlayType.SMA;
        } else if (type.equals("WMA")) {
            return OverlayType.WMA;
        } else if (type.equals("EMA")) {
            return OverlayType.EMA;
        } else if (type.equals("SAR")) {
            return OverlayType.SAR;
        } else if (type.equals("BOLL")) {
            return OverlayType.BOLLINGER;
        } else if (type.equals("AVG") || type.equals("AVL2")
                ) {
            return OverlayType.AVG;
        }

        return OverlayType.NA;
    }

    /**
     * Restores the empty-range sentinels so the next recomputation reflects only the new window
     * and does not keep a wider earlier range.
     */
    private void resetRange() {
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
    }

    /**
     * Converts the renderer's current X window on the given scale into integer bounds. An unset
     * max (the -MAX sentinel) becomes the full dataset length and an unset min becomes 0. For
     * example, an axis max of 59.5 truncates to 59, which findFloatRange treats as inclusive.
     */
    private void applyRange(DataSet dt1, DataSet dt2, int axisIndex) {
        if (dt1 == null) {
            return;
        }

        updateRange((int) (getRenderer().getXAxisMax(axisIndex) == -Double.MAX_VALUE ? dt1.getLength() : getRenderer().getXAxisMax(axisIndex)),
                (int) (getRenderer().getXAxisMin(axisIndex) == Double.MAX_VALUE ? 0 : getRenderer().getXAxisMin(axisIndex)),
                dt1, dt2, axisIndex);
    }

    /**
     * For scale 1, writes the Y axis directly as [0, max × 2.14], so the tallest value reaches
     * about 47% of the height; a maximum of 1000 gives an axis max of 2140. For scale 0 it only
     * widens maxValue/minValue and never narrows them. When dt2 is given, the max comes from dt1
     * and the min from dt2, as with high and low series.
     */
    private void updateRange(int max, int min, DataSet dt1, DataSet dt2, int axisIndex) {
        if (dt1 == null) {
            return;
        }

        // Secondary scale: range starts at zero
        if (axisIndex != 0) {
            float[] minMaxValues = findFloatRange(dt1, min, max);
            if (minMaxValues == null) {
                dt1.calculateMaxAndMin();
                getRenderer().setYAxisMax(dt1.getMax() * 2.14, 1);
                getRenderer().setYAxisMin(0, 1);
            } else {

                getRenderer().setYAxisMax(minMaxValues[0] * 2.14, 1);
                getRenderer().setYAxisMin(0, 1);
            }
            return;
        }

        // Main scale: widen the tracked value range
        if (dt2 == null) {
            float[] minMaxValues = findFloatRange(dt1, min, max);
            if (minMaxValues == null) {
                dt1.calculateMaxAndMin();
                maxValue = Math.max(maxValue, dt1.getMax());
                minValue = Math.min(minValue, dt1.getMin());
            } else {
                maxValue = Math.max(maxValue, minMaxValues[0]);
                minValue = Math.min(minValue, minMaxValues[1]);
            }
        } else {
            float[] minMaxValues1 = findFloatRange(dt1, min, max);
            float[] minMaxValues2 = findFloatRange(dt2, min, max);
            if (minMaxValues1 == null || minMaxValues2 == null) {
                dt1.calculateMaxAndMin();
                dt2.calculateMaxAndMin();
                maxValue = Math.max(maxValue, dt1.getMax());
                minValue = Math.min(minValue, dt2.getMin());
            } else {
                maxValue = Math.max(maxValue, minMaxValues1[0]);
                minValue = Math.min(minValue, minMaxValues2[1]);
            }
        }


        // Includes the previous close so its dashed line stays inside the scaled range.
        if (!Double.isNaN(preClose)) {
            maxValue = Math.max(maxValue, preClose);
        }

        if (!Double.isNaN(preClose)) {
            minValue = Math.min(minValue, preClose);
        }
    }

    /**
     * Returns early if any argument is null. Without a selection, non-MIN_HOUR intervals show up
     * to 60 bars ending at the last record. With 200 records, max = 199.5 and min = 139.5; with 3
     * records, max = 5.5 and min = -0.5, so at least six slots are always laid out. Both scales
     * get the same window. With a selection, the window is reapplied without starting RangeTask.
     */
    private void configureRenderer(Interval interval, Context context, StockChartInfo data, ChartRenderer renderer) {
        if (data == null || context == null || interval == null || renderer == null) {
            return;
        }

        if (!rangeSelected) {
            switch (interval) {
                case MIN_HOUR:
                    buildMinuteLabels(context, data, renderer);
                    break;
                default:
                    double max = Math.max(data.getRecordCount() - 0.5, 5.5);
                    double min = Math.max(max - 60.0, -0.5);
                    renderer.setXAxisMax(max);
                    renderer.setXAxisMin(min);
                    renderer.setXAxisMax(max, 1);
                    renderer.setXAxisMin(min, 1);
                    break;
            }
        } else {
            applyRangeSelection(false);
        }
        applyGridLabels(context, renderer);
    }

    /**
     * Reads colours and dimensions from resources and builds the label styles. Only the high and
     * low styles are installed on the renderer here; preCloseLabel is used by updateAxes when a
     * previous close is set.
     */
    private void initLabels(Context context) {

        int normalTextColor = context.getResources().getColor(
                R.color.dynamic_chart_normal_text_color);
        int labelBackgroundColor = context.getResources().getColor(R.color.dynamic_chart_high_low_grid_color);
        int preCloseColor = context.getResources().getColor(R.color.dynamic_chart_pre_close_color);
        float labelLineWidth = context.getResources().getDimension(R.dimen.valletro_chart_label_line_width);

        float marginRight = context.getResources().getDimension(R.dimen.dynamic_chart_margin_pos_10);
        float labelShift = context.getResources().getDimension(R.dimen.dynamic_chart_margin_neg_10);
        float verticalShift = context.getResources().getDimension(R.dimen.dynamic_chart_margin_neg_20);

        lastLabel = new LabelStyle()
                .setOffsetX(marginRight)
                .setOffsetY(0)
                .setTextColor(normalTextColor)
                .setShowLine(false)
                .setFloating(false)
                .setBackground(new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.dynamic_chart_last_label_bg))).setBackgroundOffset(labelShift);
        highLabel = new LabelStyle()
                .setOffsetX(marginRight)
                .setOffsetY(labelShift)
                .setTextColor(normalTextColor)
                .setShowLine(true)
                .setLineColor(labelBackgroundColor)
                .setFloating(false)
                .setBackground(new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.dynamic_chart_high_label_bg)))
                .setBackgroundOffset(verticalShift);
        lowLabel = new LabelStyle()
                .setOffsetX(marginRight)
                .setOffsetY(marginRight)
                .setTextColor(normalTextColor)
                .setShowLine(true)
                .setLineColor(labelBackgroundColor)
                .setFloating(false)
                .setBackground(new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.dynamic_chart_low_label_bg))).setBackgroundOffset(0);

        preCloseLabel = new LabelStyle(context).setTextColor(preCloseColor).setShowLine(true).setLineColor(preCloseColor)
                .setLineStroke(RenderDefaults.DASHED).setAlignRight(false)
                .setLineWidth(labelLineWidth).setShowText(false);
        getRenderer().setHighLabelStyle(highLabel);
        getRenderer().setLowLabelStyle(lowLabel);
    }

    /**
     * Treats end as inclusive. It converts end to end+1 and clamps both bounds to [0, length];
     * with length 100, start 40 and end 120, the loop covers indices 40 through 99. Failed reads
     * and Integer.MIN_VALUE gap markers are skipped. With no usable value the result is
     * {Float.MIN_VALUE, Float.MAX_VALUE}. It returns null only for a null data set.
     */
    private float[] findFloatRange(DataSet dataSet, int start, int end) {
        if (dataSet != null) {
            float maxValue = Float.MIN_VALUE;
            float minValue = Float.MAX_VALUE;

            end = Math.max(0, Math.min(dataSet.getLength(), end + 1));
            start = Math.max(0, Math.min(dataSet.getLength(), start));

            Float value;
            for (int i = start; i < end; i++) {
                try {
                    value = dataSet.getDatum2F(i);
                } catch (Exception e) {
                    continue;
                }
                // A value whose int form is Integer.MIN_VALUE is a gap marker and is left out of
                // the range.
                if (value != null && value.intValue() != Integer.MIN_VALUE) {
                    maxValue = Math.max(
                            value.floatValue(), maxValue);
                    minValue = Math.min(
                            minValue, value.floatValue());
                }
            }
            return new float[]{maxValue, minValue};
        }

        return null;
    }

    /**
     * Same rules as updateRange, but the main-scale range is returned as {max, min} instead of
     * being merged into the fields, so RangeTask can compute it in doInBackground and merge in
     * onPostExecute. For scale 1 it still sets the renderer's Y axis to [0, max × 2.14] and
     * returns null, so RangeTask leaves that series out of the merge.
     */
    private double[] computeRange(int max, int min, DataSet dt1, DataSet dt2, int axisIndex) {
        if (dt1 == null) {
            return null;
        }
        double[] computedRange = null;

        // Secondary scale: range starts at zero
        if (axisIndex != 0) {
            float[] minMaxValues = findFloatRange(dt1, min, max);
            if (minMaxValues == null) {
                dt1.calculateMaxAndMin();
                getRenderer().setYAxisMax(dt1.getMax() * 2.14, 1);
                getRenderer().setYAxisMin(0, 1);
            } else {

                getRenderer().setYAxisMax(minMaxValues[0] * 2.14, 1);
                getRenderer().setYAxisMin(0, 1);
            }
            return null;
        }

        // Main scale: max and min of the visible part
        computedRange = new double[2];
        if (dt2 == null) {
            float[] minMaxValues = findFloatRange(dt1, min, max);
            if (minMaxValues == null) {
                dt1.calculateMaxAndMin();
                computedRange[0] = dt1.getMax();
                computedRange[1] = dt1.getMin();
            } else {
                computedRange[0] = minMaxValues[0];
                computedRange[1] = minMaxValues[1];
            }
        } else {
            float[] minMaxValues1 = findFloatRange(dt1, min, max);
            float[] minMaxValues2 = findFloatRange(dt2, min, max);
            if (minMaxValues1 == null || minMaxValues2 == null) {
                dt1.calculateMaxAndMin();
                dt2.calculateMaxAndMin();
                computedRange[0] = dt1.getMax();
                computedRange[1] = dt2.getMin();
            } else {
                computedRange[0] = minMaxValues1[0];
                computedRange[1] = minMaxValues2[1];
            }
        }

        return computedRange;
    }

    /**
     * Resolves an overlay's values. A CLOSE name gives the close series. Otherwise the result is
     * looked up in the data's cache by the full expression string, so the same indicator with
     * different parameters is cached separately. Only on a miss is the series computed and stored.
     * Defaults are: BOLL period 20 and deviation 2, EMA/SMA/WMA period 0, SAR 2 and 20. An
     * unmatched type returns null and caches nothing.
     */
    private DataSet getRelatedDataSet(OverlayType type,  IndicatorExpression expr, StockChartInfo data) {
        DataSet relatedDataSet = null;

        Util.logInfo("ValleTroCombinedChart", "[getRelatedDataSet] expression=" + expr.expression);
        if (expr.name.equals("CLOSE")) {
            relatedDataSet = data.getCloseSeries();
        } else if ((relatedDataSet = data.getCachedSeries().get(expr.expression)) != null) {
            // existed in cache
        } else {
            switch (type) {
                case BOLLINGER:
                    Number period = expr.getParam(0, 20.0F);

                    Number deviation = expr.getParam(1, 2.0F);

                    // The deviation goes through intValue, so a fractional parameter such as 2.5
                    // is passed as 2.
                    relatedDataSet = Functions.STDDEVS(period.intValue(), deviation.intValue(), data.getCloseSeries(), null, true);
                    data.getCachedSeries().put(expr.expression, relatedDataSet);
                    break;
                case EMA:
                    Number emaPeriod = expr.getParam(0, 0.0F);

                    relatedDataSet = Functions.EMA(emaPeriod.intValue(), data.getCloseSeries(), null, true);
                    data.getCachedSeries().put(expr.expression, relatedDataSet);
                    break;
                case SAR:
                    Number acceleration = expr.getParam(0, 2.0F);

                    Number maximum = expr.getParam(1, 20.0F);

                    // Both SAR parameters are multiplied by 100 before the call; for example, 0.02
                    // becomes 2.
                    relatedDataSet = Functions
                            .SAR(acceleration.floatValue() * 100.0F, maximum.floatValue() * 100.0F,
                                    data.getHighSeries(), data.getLowSeries(), true);
                    data.getCachedSeries().put(expr.expression, relatedDataSet);
                    break;
                case SMA:
                    Number smaPeriod = expr.getParam(0, 0.0F);

                    relatedDataSet = Functions.SMA(smaPeriod.intValue(), data.getCloseSeries(), null, true);
                    data.getCachedSeries().put(expr.expression, relatedDataSet);
                    break;
                case WMA:
                    Number wmaPeriod = expr.getParam(0, 0.0F);

                    relatedDataSet = Functions.WMA(wmaPeriod.intValue(), data.getCloseSeries(), null, true);
                    data.getCachedSeries().put(expr.expression, relatedDataSet);
                    break;
                case AVG:
                    Number avgParam = expr.getParam(0, DEFAULT_AVG_PARAM[0]);


                    // AVL3 takes the parameter wrapped in an Object array plus four input series,
                    // and its result is cast to a DataSet.
                    relatedDataSet = (DataSet) (new AVL3()).execute(new Object[]{avgParam},
                            data.getTurnoverSeries(), data.getPrevCloseSeries(), data.getTimeSeries(), data.getVolumeSeries());

                    data.getCachedSeries().put(expr.expression, relatedDataSet);
                    break;
            }
        }

        return relatedDataSet;

    }

    /**
     * Returns the record count divided by a per-interval divisor, not a pixel measure. For 1- to
     * 30-minute bars the divisor is 330 divided by the minutes per bar: 330, 165, 110, 66, 33, 11.
     * For example, 660 records at _1MIN give 2.0, and MIN_HOUR shares the _1MIN divisor.
     */
    private double getPixelsPerBar() {
        double pixelsPerBar = 0;

        int recordCount = stockData.getRecordCount();
        switch (interval) {
            case MIN_HOUR:
            case _1MIN:

                pixelsPerBar = (double) recordCount / 330;
                break;
            case _2MIN:
                pixelsPerBar = (double) recordCount / 165;
                break;
            case _3MIN:
                pixelsPerBar = (double) recordCount / 110;
                break;
            case _5MIN:
                pixelsPerBar = (double) recordCount / 66;
                break;
            case _10MIN:
                pixelsPerBar = (double) recordCount / 33;
                break;
            case _30MIN:
                pixelsPerBar = (double) recordCount / 11;
                break;
            case _1HR:
                pixelsPerBar = (double) recordCount / 132;
                break;
            case _1DAY:
                pixelsPerBar = (double) recordCount / 72;
                break;
            case _1WEEK:
                pixelsPerBar = (double) recordCount / 52;
                break;
            case _1MONTH:
                pixelsPerBar = (double) recordCount / 12;
                break;
            default:
                break;
        }
        return pixelsPerBar;
    }

    /**
     * Multiplies the visible fraction of records by the rounded getPixelsPerBar value and compares
     * the result with 4. With 660 records at _1MIN and bars 0 to 329 visible: vr = 329/660 ≈
     * 0.498, the guess is 2, and the product is about 1.0, so the result is true.
     */
    private boolean hasEnoughSpace() {

        double vr = (double) (getLastVisibleIndex() - getFirstVisibleIndex()) / stockData.getRecordCount();
        int guessNumberOfPairLabels = (int) (getPixelsPerBar() + 0.5);
        boolean hasEnoughSpace = vr * guessNumberOfPairLabels < 4;

        Util.logInfo("ValleTroCombinedChart", "[hasEnoughSpace] visibleArea=" + vr + " ;guessNumberOfPairLabels=" + guessNumberOfPairLabels + " ;hasEnoughSpace=" + hasEnoughSpace);

        return hasEnoughSpace;
    }

    /**
     * Lays out the intraday X axis in minutes from the first session start, with break minutes
     * subtracted so sessions sit side by side. For sessions 09:30–11:30 and 13:00–15:00: xAdjust
     * is 570 and 0 gets "0930". The break point x = 690 − 570 − 0 = 120 gets "1300", then sum
     * becomes 90. The last end gives x = 900 − 90 − 570 = 240, labelled "1500", and the X max is
     * set to 240. With a single session no end label is added and the X max is not set.
     */
    protected void buildMinuteLabels(Context context, StockChartInfo data, ChartRenderer renderer) {
        if (data == null || renderer == null) {
            return;
        }
        if (data.getDataSource() == null) {
            return;
        }
        renderer.clearXTextLabels();
        TradingProfile tp = data.getDataSource();

        int sessionCount = tp.getSessionCount();
        String date;
        try {
            // Turns the first value into text padded to eight characters with one leading zero.
            // Characters 5–6 are then compared with hours and 7–8 with minutes when placing the
            // mark index. If conversion throws, an all-zero string is used instead.
            date = "" + stockData.getFirstValue();
            if (date.length() != 8) {
                date = "0" + date;
            }
        } catch (Exception e) {
            e.printStackTrace();
            date = "00000000";
        }

        timeLabels.clear();
        int[] firstStart = null;
        // minutes of the breaks between sessions seen so far
        int sum = 0;
        // minutes from midnight to the first session start
        int xAdjust = 0;
        boolean startTimeSet = false;
        for (int i = 0; i < sessionCount; i++) {
            if (i == 0) {
                // draw the start index
                firstStart = tp.getSessionStartHM(i);
                renderer.setXAxisMin(-0.5);
                xAdjust = (firstStart[0] * 60) + firstStart[1];
                timeLabels.put(0,
                        ValueFormatter.formatDecimal(firstStart[0], 2, true, 0)
                                + ValueFormatter.formatDecimal(firstStart[1], 2, true, 0));
            } else if (i == sessionCount - 1) {
                // draw the end index
                int[] lastEnd = tp.getSessionEndHM(i);
                // Hours earlier than the first session's start hour are taken to be after
                // midnight, so 24 is added to keep positions increasing for sessions that cross
                // midnight.
                if (lastEnd[0] < firstStart[0]) {
                    lastEnd[0] += 24;
                }
                int x = (lastEnd[0] * 60) + lastEnd[1] - sum - xAdjust;
                timeLabels.put(x,
                        ValueFormatter.formatDecimal(lastEnd[0] % 24, 2, true, 0)
                                + ValueFormatter.formatDecimal(lastEnd[1], 2, true, 0));
                renderer.setXAxisMax(x);
            }
            if (i != sessionCount - 1) {
                int[] sessionEnd = tp.getSessionEndHM(i);
                int[] nextStart = tp.getSessionStartHM(i + 1);
                if (nextStart[0] < firstStart[0]) {
                    nextStart[0] += 24;
                }
                if (sessionEnd[0] < firstStart[0]) {
                    sessionEnd[0] += 24;
                }

                int x = (sessionEnd[0] * 60) + sessionEnd[1] - xAdjust - sum;
                timeLabels.put(x,
                        ValueFormatter.formatDecimal(nextStart[0] % 24, 2, true, 0)
                                + ValueFormatter.formatDecimal(nextStart[1], 2, true, 0));
                // Only the first break whose next session starts after hour 6 sets the start time.
                if (!startTimeSet && (nextStart[0] % 24) > 6) {
                    setStartTime(x);
                    startTimeSet = true;
                }
                // When the next session start matches the hour and minute held in the padded first
                // value (or the minute one earlier), series 0 gets its mark index at this break
                // position.
                if (ValueFormatter.formatDecimal(nextStart[0] % 24, 2, true, 0).equals(date.substring(4, 6))
                        && (ValueFormatter.formatDecimal(nextStart[1], 2, true, 0).equals(date.substring(6))
                        || ValueFormatter.formatDecimal(nextStart[1] + 1, 2, true, 0).equals(date.substring(6)))) {
                    getSeriesData()[0].setMarkIndex(x);
                }
                // Adds this break's length in minutes to sum, which shifts every later position
                // left by that amount.
                int diff = Math.abs((nextStart[0] * 60 + nextStart[1])
                        - (sessionEnd[0] * 60 + sessionEnd[1]));
                sum += diff;

            }
        }


        applyGridLabels(context, renderer);
    }

    // Every reference line uses the given default colour.
    private int pickColor(double fixedValue, double closePrice, boolean isClosePositive, int colorHigh, int colorLow, int idColor) {
        return idColor;
    }

    /**
     * Keeps setSelection from changing the selection until unlockPan or clearSelection is called.
     */
    public synchronized void lockPan() {
        panLocked = true;
    }


    /**
     * Passes the hasEnoughSpace result to the renderer; it does nothing when no renderer exists.
     */
    public void updateEnoughSpace() {
        if (getRenderer() != null) {
            getRenderer().setHasEnoughSpace(hasEnoughSpace());
        }
    }

    /**
     * The window start is shifted right by the number of records added since the selection was
     * made, plus startOffset. For example, a selection made at 100 records with startOffset 50 and
     * spanIndex 20 becomes the window 55–75 once there are 105 records. With recalculate, the
     * range is reset and RangeTask gets (max, min) truncated to ints. While rangeSelected is true,
     * setSelection has filled all four boxed fields it reads.
     */
    public synchronized void applyRangeSelection(boolean recalculate) {
        if (rangeSelected) {
            int start = stockData.getRecordCount() - anchorIndex.intValue();
            double viewStart = start + startOffset;
            getRenderer().setXAxisMin(viewStart);
            getRenderer().setXAxisMax(spanIndex.intValue() + viewStart);
            getRenderer().setXAxisMin(viewStart, 1);
            getRenderer().setXAxisMax(viewStart + spanIndex.intValue(), 1);
            if (recalculate) {
                resetRange();
                new RangeTask().execute(Integer.valueOf((int) (spanIndex.intValue() + viewStart)), Integer.valueOf((int) viewStart));
            }
        }
    }

    /**
     * anchor acts as the right edge and span as the left edge. For anchor 80.4 and span 50.2,
     * startOffset is 50.2 and spanIndex is round(30.2) = 30. The current record count is stored as
     * the anchor. The view does not move until applyRangeSelection is called.
     */
    public synchronized void setSelection(double anchor, double span) {
        if (panLocked || stockData == null) {
            return;
        }

        endOffset = Math.min(stockData.getRecordCount(), anchor);
        startOffset = Math.max(0, span);
        anchorIndex = stockData.getRecordCount();
        spanIndex = (int) Math.round(anchor - span);

        rangeSelected = true;
    }



    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    /**
     * Applies the previous close to scale 0.
     */
    public void setPreClose(double preClose) {
        Util.logInfo("ValleTroCombinedChart", "[setPreClose] price: " + preClose);
        updatePreClose(preClose, 0);
    }

    /**
     * The interval must already be set. For any interval other than MIN_HOUR the value is dropped
     * to NaN and the axes are not updated. A non-positive price is stored and its line drawn, but
     * it does not widen the range.
     */
    public void updatePreClose(double preClose, int seriesIndex) {
        if (interval != Interval.MIN_HOUR) {
            this.preClose = Double.NaN;
        } else {
            this.preClose = preClose;
            if (preClose > 0) {

                minValue = Math.min(minValue, preClose);
                maxValue = Math.max(preClose, maxValue);
            }

            updateAxes(seriesIndex);
        }
    }

    /**
     * Replaces the superclass's series-name list with the indicator names combined with the
     * overlay, then records the overlay type and parameters.
     */
    public void setIndicators(String[] indicators, OverlayType overlayType, float[] overlayParam) {
        super.seriesNames.clear();
        super.seriesNames.addAll(buildNamesWithOverlay(indicators, overlayType, overlayParam));

        setOverlay(overlayType, overlayParam);
    }

    /**
     * Swaps the data source and recomputes the X window and grid labels; the series contents are
     * not rebuilt here.
     */
    public synchronized void setData(Context context, StockChartInfo data) {
        stockData = data;

        configureRenderer(interval, context, data, getRenderer());
    }

    public synchronized void unlockPan() {
        panLocked = false;
    }

    /**
     * Pads the range 10% above and 5% below. With max 110 and min 100, span = 10, scale = 111 and
     * offset = 99.5. A flat range uses max as its span: with max = min = 100 the scale is 110, the
     * offset is 95, and no reference lines are drawn because span equals max. The same skip
     * happens whenever min is 0. The previous-close line is added on the requested scale whenever
     * it is set.
     */
    protected void updateAxes(int seriesIndex) {
        getRenderer().setActiveScale(seriesIndex);



        if (minValue != Double.MAX_VALUE && this.maxValue != -Double.MAX_VALUE) {


            if (seriesIndex == 0) {

                getRenderer().setHighValue(this.maxValue);
                getRenderer().setLowValue(minValue);
            }


            double span = maxValue - minValue;
            if (span == 0.0) {
                span = maxValue;
            }

            setScale(maxValue + 0.1 * span);
            setOffset(minValue - 0.05 * span);

            if (seriesIndex == 0 && Double.compare(maxValue, span) != 0) {

                // Seven lines from min to max in steps of span/6; for the 100–110 range they fall
                // at 100, 101.67 and so on up to 110.
                double stepSize = span / 6;

                int upColor = getChart().getContext().getResources().getColor(
                        R.color.dynamic_chart_green);
                int downColor = getChart().getContext().getResources().getColor(
                        R.color.detailed_quote_red_color);
                int fixedColor = getChart().getContext().getResources().getColor(
                        R.color.dynamic_chart_grid_color);
                int idColor = getChart()
                        .getContext()
                        .getResources()
                        .getColor(
                                R.color.dynamic_chart_pre_close_color);
                for (int i = 0; i < 7; i++) {
                    double val = minValue + (i * stepSize);
                    double closePrice = getStockData().getLastValue2();
                    int fixedColor2 = pickColor(val, closePrice, useColorScale, upColor, downColor, idColor);
                    addReferenceLine(val, new LabelStyle()
                                    .setTextColor(fixedColor2)
                                    .setLineColor(fixedColor)
                                    .setShowLine(true)
                                    .setLineStroke(RenderDefaults.SOLID)
                                    .setLineWidth(2.0F)
                                    .setLabelSize(110.0F, 20.0F)
                                    .setBehindSeries(true)
                                    .setText(Util.formatNumberSigned(val, 1, false, -1)),
                            0);
                }
            }
        }

        if (!Double.isNaN(preClose)) {
            addReferenceLine(preClose, preCloseLabel, seriesIndex);
        }
    }



    /**
     * Creates seriesCount empty, unselected series, then fills them through applySeriesData, which
     * also recomputes the range and axes.
     */
    @Override
    protected DataSeries[] createSeriesData(DataSet dt1, DataSet dt2, StockChartInfo data, int seriesCount) {


        DataSeries[] series = new DataSeries[seriesCount];
        for (int i = 0; i < seriesCount; i++) {
            series[i] = new DataSeries("");
            series[i].setSelected(false);

        }
        Util.logWarning("ValleTroCombinedChart", "built XYSeries =" + seriesCount);

        applySeriesData(series, dt1, dt2, data);
        return series;
    }

    /**
     * Sets up two scales: scale 0 has its labels on the left and scale 1 on the right, as volume
     * bars use. Zoom and pan work on the X axis only. The up and down colours swap with
     * Util.signMultiplier; when it is 1, palette entry 0 is the up colour.
     */
    @Override
    protected ChartRenderer createRenderer(Context c) {


        ChartRenderer multipleRenderer = new ChartRenderer(2, c);

        multipleRenderer.setChartTitle("");
        multipleRenderer.setXTitle("");
        multipleRenderer.setYTitle("");
        multipleRenderer.setAxesColor(c.getResources().getColor(R.color.dynamic_chart_grid_color));

        multipleRenderer.setXLabelsColor(c.getResources().getColor(
                R.color.dynamic_chart_normal_text_color));
        multipleRenderer.setYLabelsColor(0, c.getResources().getColor(
                R.color.dynamic_chart_normal_text_color));
        multipleRenderer.setGridColor(c.getResources().getColor(R.color.dynamic_chart_grid_color));

        multipleRenderer.setYLabelsAlign(Paint.Align.LEFT, 0);
        multipleRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
        multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT, 1);
        multipleRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        multipleRenderer.setLabelsTextSize(10);

        multipleRenderer.setYLabels(0);
        multipleRenderer.setXLabels(10);
        multipleRenderer.setMarginsColor(Color.TRANSPARENT);
        multipleRenderer.setPointSize(8);
        multipleRenderer.setShowLabels(false);
        multipleRenderer.setShowLegend(false);
        multipleRenderer.setShowGrid(false);
        multipleRenderer.setShowGridX(true);
        multipleRenderer.setShowGridY(true);
        multipleRenderer.setShowAxes(false);
        multipleRenderer.setShowTickMarks(false);
        multipleRenderer.setAntialiasing(true);
        multipleRenderer.setGridLineWidth(2);
        multipleRenderer.setZoomEnabled(true, false);
        multipleRenderer.setInScroll(true);
        multipleRenderer.setPanEnabled(true, false);
        multipleRenderer.setZoomButtonsVisible(false);
        multipleRenderer.setZoomRate(1.3f);

        multipleRenderer.setMargins(
                new int[]{0, c.getResources().getDimensionPixelSize(R.dimen.dynamic_chart_frame_margin), 0, 10});

        multipleRenderer.setShowYLabels(false);
        multipleRenderer.setShowValues(false);

        int[] trendColors = org.achartengine.ChartPalettes.riseAndFall(0);
        int upColor = trendColors[Util.signMultiplier == 1 ? 0 : 1];
        int downColor = trendColors[Util.signMultiplier == 1 ? 1 : 0];

        multipleRenderer.setUpColor(c.getResources().getColor(upColor));
        multipleRenderer.setDownColor(c.getResources().getColor(downColor));
        multipleRenderer.setBarSpacing(50);

        multipleRenderer.setShowXLabels(false);
        multipleRenderer.setShowCrosshair(false);
        multipleRenderer.setBackgroundColor(c.getResources().getColor(org.achartengine.ChartPalettes.BACKGROUND[0]));
        multipleRenderer.setApplyBackgroundColor(false);
        multipleRenderer.setShowTicks(true, 8);
        multipleRenderer.setRangeMargin(0.2);
        return multipleRenderer;
    }

    @Override
    protected org.achartengine.GraphicalView createChart(Context c, SeriesConfig seriesConfig, ChartRenderer r) {
        // Builds a combined XY view so each series is drawn with the chart type given by its
        // series name.
        return org.achartengine.ChartFactory.getCombinedXYChartView(c, seriesConfig, r, getSeriesNames());
    }

    /**
     * Makes one renderer per series slot. A "Line" name expands into one renderer per overlay
     * expression, advancing i inside the inner loop; the final i-- cancels the outer loop's
     * increment. Slots for all overlays must follow the "Line" slot, and when "Line" is present
     * the overlay list must not be empty, because its first element is read.
     */
    @Override
    protected LineRenderer[] createSeriesRenderers(Context c, int numRenderers) {

        LineRenderer[] r = new LineRenderer[numRenderers];

        String[] seriesNames = getSeriesNames();

        for (int i = 0; i < numRenderers; i++) {
            if (seriesNames[i].equals("Candlestick") || seriesNames[i].equals("OHLC") || seriesNames[i].equals("HLC")) {
                r[i] = new LineRenderer();
                r[i].setColor(c.getResources().getColor(
                        R.color.graph_bar));
                r[i].setFillBody(false);
                r[i].setLineWidth(c.getResources().getDimension(R.dimen.dynamic_chart_line_width));
            } else if (seriesNames[i].equals("Line")) {
                // one renderer per overlay expression
                ArrayList<IndicatorExpression> expr = getOverlaySeries();
                int[] colors = org.achartengine.ChartPalettes.overlayLines(0);
                // When the first overlay is CLOSE(), it takes the close-line colour and later
                // overlays use the palette shifted back by one entry.
                boolean closeStart = expr.get(0).expression.equals("CLOSE()") ? true : false;

                for (int j = 0; j < expr.size(); j++) {
                    LineRenderer rI = new LineRenderer();

                    rI.setPointStyle(MarkerShape.POINT);

                    rI.setFillBelowLine(seriesNames[i].equals("FilledLine"));
                    rI.setShowLine(true);
                    if (closeStart) {
                        if (j == 0) {
                            rI.setColor(c.getResources().getColor(
                                    org.achartengine.ChartPalettes.CLOSE_LINE[0]));
                        } else {
                            rI.setColor(c.getResources().getColor(colors[j - 1]));
                        }
                    } else {
                        rI.setColor(c.getResources().getColor(colors[j]));
                    }
                    if (rI.isFillBelowLine()) {
                        rI.setFillAbove(0, rI.getColor());
                        rI.setFillBelow(0, rI.getColor());
                    }

                    rI.setSmoothLine(true);
                    rI.setStroke(RenderDefaults.SOLID);
                    rI.setLineWidth(c.getResources().getDimension(R.dimen.dynamic_chart_line_width));
                    // Bollinger bands after the first expression share palette colour 0.
                    if (expr.get(j).name.equals("BOLL") && j > 0) {
                        rI.setColor(c.getResources().getColor(colors[0]));
                    }

                    r[i++] = rI;
                }
                i--;
            } else if (seriesNames[i].equals(
                    "Scatter")) {
                r[i] = new LineRenderer();
                r[i].setFillPoints(true);
                r[i].setLineWidth(c.getResources().getDimension(R.dimen.dynamic_chart_line_width));
                r[i].setColor(c.getResources().getColor(
                        org.achartengine.ChartPalettes.SAR_POINTS[0]));
                r[i].setPointStyle(MarkerShape.CIRCLE);
                r[i].setStroke(RenderDefaults.SOLID);
            } else if (seriesNames[i].equals(
                    "Bar")) {
                r[i] = new LineRenderer();
                r[i].setColor(Color.argb(152, 7, 52, 74));
                r[i].setLineWidth(c.getResources().getDimension(R.dimen.dynamic_chart_line_width));


            } else if (seriesNames[i].equals("LastLine")
                    || seriesNames[i].equals(
                    "FilledLine")) {
                LineRenderer rI = new LineRenderer();

                rI.setPointStyle(MarkerShape.POINT);
                rI.setFillBelowLine(seriesNames[i].equals("FilledLine"));
                rI.setColor(c.getResources().getColor(
                        org.achartengine.ChartPalettes.CLOSE_LINE[0]));
                rI.setShowLine(true);
                if (rI.isFillBelowLine()) {
                    // A 50/255 alpha, about 20% opacity, tints the area above and below the filled
                    // close line.
                    rI.setFillAbove(0, ColorUtils.setAlphaComponent(rI.getColor(), 50));
                    rI.setFillBelow(0, ColorUtils.setAlphaComponent(rI.getColor(), 50));
                }

                rI.setSmoothLine(true);
                rI.setStroke(RenderDefaults.SOLID);
                rI.setLineWidth(c.getResources().getDimension(R.dimen.dynamic_chart_line_width));
                r[i] = rI;
            } else if (seriesNames[i].equals("MainBar")) {
                r[i] = new LineRenderer();
                r[i].setColor(c.getResources().getColor(
                        org.achartengine.ChartPalettes.CLOSE_LINE[0]));
                r[i].setLineWidth(c.getResources().getDimension(R.dimen.dynamic_chart_line_width));

            } else {
                r[i] = new LineRenderer();
            }
        }

        Util.logWarning("ValleTroCombinedChart", "built XYSeriesRenderer =" + numRenderers);
        return r;
    }

    /**
     * Routes each series by its name and rebuilds the range from empty before calling
     * updateAxes(0). Candles take close values plus open/high/low and widen scale 0 from high/low.
     * "Line" and "Scatter" expand into one slot per overlay, as in createSeriesRenderers. "Bar"
     * takes volume on scale 1. With null data, series are cleared and get only X data, so the
     * range stays empty and updateAxes skips scaling.
     */
    @Override
    protected void applySeriesData(DataSeries[] series, DataSet dt1, DataSet dt2, StockChartInfo data) {

        String[] seriesNames = getSeriesNames();
        resetRange();
        for (int i = 0; i < series.length; i++) {
            series[i].clear();
            series[i].setSelected(false);

            series[i].setXData(dt1);

            if (data != null && (seriesNames[i].equals("Candlestick") || seriesNames[i].equals("OHLC") || seriesNames[i].equals("HLC"))) {
                series[i].setYData(dt2);

                series[i].setOpenData(data.getOpenSeries());
                series[i].setHighData(data.getHighSeries());
                series[i].setLowData(data.getLowSeries());
                applyRange(data.getHighSeries(), data.getLowSeries(), 0);
                try {
                    // setRising gets whether the first previous close is greater than the first
                    // value of dt2. A read failure is logged and leaves rising unchanged.
                    series[i].setRising(data.getPrevCloseSeries().getDatum2F(0) > dt2.getDatum2F(0) ? true : false);
                } catch (Exception e) {
                    Util.logExceptionWithMessage("ValleTroCombinedChart", e);
                }
                series[i].setScaleNumber(0);
            } else if (data != null && (seriesNames[i].equals("Line") || seriesNames[i].equals("Scatter"))) {
                ArrayList<IndicatorExpression> expr = getOverlaySeries();
                for (int j = 0; j < expr.size(); j++) {

                    IndicatorExpression ie = expr.get(j);
                    DataSet ds = null;
                    try {
                        ds = getRelatedDataSet(parseIndicatorType(ie.name), ie, data);
                    } catch (Exception e) {
                        Util.logExceptionWithMessage("ValleTroCombinedChart", e);
                    }
                    // X data is set again because i now points at the next overlay's slot, which
                    // the outer loop has not yet visited.
                    series[i].setXData(dt1);
                    series[i].setYData(ds);
                    series[i].setScaleNumber(0);
                    // A CLOSE-based overlay with one data point or fewer takes its range from the
                    // stock's high/low series instead.
                    if (ie.expression.startsWith("CLOSE") && getDataCount() <= 1) {
                        applyRange(stockData.getHighSeries(), stockData.getLowSeries(), 0);
                    } else {
                        applyRange(ds, null, 0);
                    }

                    series[i].setTag(ie);

                    i++;
                }
                // Undoes the extra increment only if the loop ran at least once; with no overlays
                // the slot is consumed normally.
                if (!expr.isEmpty()) {
                    i--;
                }
            } else if (data != null && seriesNames[i].equals("Bar")) {
                series[i].setYData(data.getVolumeSeries());
                series[i].setScaleNumber(1);

                applyRange(data.getVolumeSeries(), null, 1);
            } else if (data != null && (seriesNames[i].equals("LastLine")
                    || seriesNames[i].equals("FilledLine") || seriesNames[i].equals("MainBar"))) {
                series[i].setXData(dt1);
                series[i].setYData(data.getCloseSeries());
                series[i].setScaleNumber(0);

                applyRange(stockData.getHighSeries(), stockData.getLowSeries(), 0);
            }

        }

        updateAxes(0);
    }



    /**
     * For MIN_HOUR, draws a vertical grid line at every session boundary stored in timeLabels. For
     * other intervals, draws one every 30 indices starting at 0. Exceptions from adding a label
     * are ignored so the remaining labels still get added.
     */
    public void applyGridLabels(Context c, ChartRenderer r) {

        if (c == null || r == null || stockData == null) {
            return;
        }

        r.clearXGridLabels();

        int dataNum = stockData.getRecordCount();
        switch (interval) {
            case MIN_HOUR:
                int gridColor = c.getResources().getColor(
                        R.color.dynamic_chart_grid_color);
                int idColor = c.getResources().getColor(
                        R.color.dynamic_chart_pre_close_color);

                for (Integer x : timeLabels.keySet()) {
                    LabelStyle s = new LabelStyle(c).setLineColor(gridColor).setShowLine(true).setLineWidth(2).setTextColor(idColor);
                    s.setBehindSeries(true);
                    r.addXGridLabel(x.intValue(), s);
                }

                break;
            default:
                for (int i = 0; i < dataNum; i += 30) {

                    try {

                        r.addXGridLabel(i, new LabelStyle().setShowLine(true).setOffsetX(-8));
                    } catch (Exception e) {
                    }


                }
                break;
        }
    }

    /**
     * Also unlocks panning, so the next setSelection call takes effect.
     */
    public synchronized void clearSelection() {
        anchorIndex = null;
        spanIndex = null;
        endOffset = null;
        startOffset = null;
        rangeSelected = false;
        panLocked = false;
    }

    /**
     * The range is cleared first, so the merged result covers only bars min to max; the arguments
     * are passed in the (max, min) order RangeTask reads.
     */
    public void calculateRange(int max, int min) {

        resetRange();
        new RangeTask().execute(max, min);
    }

    public Interval getInterval() {
        return interval;
    }

    /**
     * Returns the largest overlay parameter, starting from Float.MIN_VALUE; for parameters {20, 2}
     * it returns 20.
     */
    public float getMaxDataValue() {
        float maxDataValue = Float.MIN_VALUE;
        for (float f : overlayParams) {
            maxDataValue = Math.max(maxDataValue, f);
        }
        return maxDataValue;
    }

    /**
     * Computed once and cached until refreshChart. BOLL, EMA, SMA and WMA use the largest
     * parameter truncated to an int, so {20, 2} gives 20. SAR gives 1, and a null or any other
     * type gives 0.
     */
    public int getIndicatorPeriod() {
        if (cachedPeriod == null) {
            if (this.overlayType == null) {
                cachedPeriod = Integer.valueOf(0);
            } else {
                switch (overlayType) {
                    case BOLLINGER:
                        cachedPeriod = Integer.valueOf((int) getMaxDataValue());
                        break;
                    case EMA:
                        cachedPeriod = Integer.valueOf((int) getMaxDataValue());
                        break;
                    case SAR:
                        cachedPeriod = Integer.valueOf(1);
                        break;
                    case SMA:
                        cachedPeriod = Integer.valueOf((int) getMaxDataValue());
                        break;
                    case WMA:
                        cachedPeriod = Integer.valueOf((int) getMaxDataValue());
                        break;
                    default:
                        cachedPeriod = Integer.valueOf(0);
                        break;
                }
            }
        }

        return cachedPeriod.intValue();
    }

    /**
     * Truncates the axis max and caps it at the last time index; an axis max of 199.5 gives 199.
     */
    public int getLastVisibleIndex() {
        return Math.min(stockData.getTimeSeries().getLength() - 1, (int) getRenderer().getXAxisMax());
    }

    /**
     * Adds 0.45 before truncating. An axis min of -0.5 becomes 0, 139.5 becomes 139, and 139.6
     * becomes 140.
     */
    public int getFirstVisibleIndex() {
        return Math.max(0, (int) (getRenderer().getXAxisMin() + 0.45));
    }

    /**
     * After the superclass refresh, clears the cached period, the renderer cache and the pending
     * count and flag.
     */
    @Override
    public synchronized void refreshChart() {
        super.refreshChart();
        this.cachedPeriod = null;
        this.renderCache.clear();
        this.pendingCount = 0;
        this.dirty = false;
    }

    public void onTouch(MotionEvent event) {
        getChart().onTouchEvent(event);
    }

    /**
     * Resets the shared range before delegating, so the next series selection does not keep a
     * range widened by earlier data.
     */
    @Override
    public void selectFirstSeries() {
        this.maxValue = -Double.MAX_VALUE;
        this.minValue = Double.MAX_VALUE;
        super.selectFirstSeries();
    }

    public enum Interval {
        _1MIN, _2MIN, _3MIN, _5MIN, _10MIN, _30MIN, _1HR, _1DAY, _1WEEK, _1MONTH,
        /**
         * MIN_HOUR selects the session-based intraday layout and is the only interval that keeps a
         * previous close.
         */
        MIN_HOUR;
    }

    /**
     * Parameters are (max, min) as Integers, giving the inclusive bar window. doInBackground
     * merges computeRange results over all series in the data set. Candles use high/low;
     * CLOSE-tagged series with more than one point use their own Y data, otherwise the stock's
     * high/low; other series use their Y data. onPostExecute widens the shared fields, calls
     * updateAxes(0) and redraws.
     */
    private class RangeTask extends AsyncTask<Object, Void, Double[]> {

        @Override
        protected Double[] doInBackground(Object... params) {
            Double[] result = null;

            int max = (Integer) params[0];
            int min = (Integer) params[1];

            int len = getDataSet().getSeriesCount();

            double actualMax = -Double.MAX_VALUE;
            double actualMin = Double.MAX_VALUE;

            for (int i = 0; i < len; i++) {

                try {

                    DataSeries s = getDataSet().getSeries(i);

                    double cResults[] = null;
                    if (s.isCandlestick()) {
                        cResults = computeRange(max, min, s.getHighData(), s.getLowData(), s.getScaleNumber());
                    } else {
                        IndicatorExpression expr = (IndicatorExpression) s.getTag();
                        if (expr != null && expr.expression.startsWith("CLOSE")) {
                            if (s.getDataCount() > 1) {
                                cResults = computeRange(max, min, s.getYData(), null, s.getScaleNumber());
                            } else {
                                cResults = computeRange(max, min, stockData.getHighSeries(), stockData.getLowSeries(), s.getScaleNumber());
                            }
                        } else {
                            cResults = computeRange(max, min, s.getYData(), null, s.getScaleNumber());
                        }

                    }


                    if (cResults != null) {
                        actualMax = Math.max(actualMax, cResults[0]);
                        actualMin = Math.min(actualMin, cResults[1]);
                    }
                } catch (NullPointerException e) {

                    // The first series that throws NullPointerException stops the scan; only the
                    // series before it count toward the result.
                    break;
                }
            }

            // If no series contributes, the result keeps the sentinels, and merging them leaves
            // maxValue and minValue unchanged.
            result = new Double[2];
            result[0] = actualMax;
            result[1] = actualMin;

            return result;
        }

        @Override
        protected void onPostExecute(Double[] result) {
            if (result != null) {
                maxValue = Math.max(maxValue, result[0].doubleValue());
                minValue = Math.min(minValue, result[1].doubleValue());
                updateAxes(0);
                invalidateChart();
            }
        }

    }
}
