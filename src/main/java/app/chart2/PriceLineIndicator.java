/*
 * Price line chart built on TimeLineChart that marks the previous close, the high and the low with
 * reference-line styles, in one of two layouts. The constructor applies the full layout through
 * configure. Calling configure again with isForCompact true switches to a compact layout: text
 * labels instead of icons, a thicker line, and no y axis or x labels. configure rebuilds the
 * styles first and then reads the high, low and previous close from the stock data.
 */
package app.chart2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.valletro.cms.R;
import app.chart3.StockChartInfo;
import app.series.LabelStyle;
import app.render.RenderDefaults;

public class PriceLineIndicator extends TimeLineChart {
    private boolean compactMode = false;
    private boolean nightMode = true;

    public PriceLineIndicator(Context context, StockChartInfo stockData, boolean nightMode) {
        // -1 is passed unchanged to TimeLineChart as the axis type.
        this(context, stockData, nightMode, -1);
    }

    public PriceLineIndicator(Context context, StockChartInfo stockData, boolean nightMode, int axisType) {
        super(context, stockData, axisType);
        // Set before configure, which sets the same margins again in full mode.
        this.setMargins(new int[] { 8, 5, 0, 50 });

        if (nightMode) {
            this.setBackgroundColor(context.getResources().getColor(R.color.graph_night_zone));
        }

        // Always starts in the full layout; stockData must be non-null, because configure reads
        // its series.
        this.configure(context, false, stockData);

        this.nightMode = nightMode;
    }

    /**
     * Initial line renderers.
     */
    protected void initLineRenderers(Context context) {
        // Compact styles show text in 100-wide labels without icons and leave extraLine null. Full
        // styles hide the text and draw an icon for each line with its own vertical offset, and
        // the extra style draws no line.
        if (this.compactMode) {
            Resources res = context.getResources();
            this.preCloseLine = new LabelStyle(context).setLabelWidth(100).setLabelOffsetY(0).setLineVisible(true).setLineColor(res.getColor(R.color.graph_pre_close_line)).setLineStyle(RenderDefaults.REFERENCE_LINE_STYLE);
            this.highLine = new LabelStyle(context).setLabelWidth(100).setLabelOffsetY(0).setLineVisible(true).setLineColor(res.getColor(R.color.graph_high_low_line));
            this.lowLine = new LabelStyle(context).setLabelWidth(100).setLabelOffsetY(0).setLineVisible(true).setLineColor(res.getColor(R.color.graph_high_low_line));
            this.extraLine = null;
        } else {
            Resources res = context.getResources();
            int yellow = res.getColor(R.color.graph_pre_close_line);
            int white = res.getColor(R.color.graph_high_low_line);
            this.preCloseLine = new LabelStyle(context).setLabelWidth(8).setLabelOffsetY(0).setTextVisible(false).setIcon(new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.previous))).setIconOffsetY(-7).setLineVisible(true).setLineColor(yellow).setLineStyle(RenderDefaults.REFERENCE_LINE_STYLE);
            this.highLine = new LabelStyle(context).setLabelWidth(8).setLabelOffsetY(-5).setTextVisible(false).setIcon(new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.high))).setIconOffsetY(-13).setLineVisible(true).setLineColor(white);
            this.lowLine = new LabelStyle(context).setLabelWidth(8).setLabelOffsetY(8).setTextVisible(false).setIcon(new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.low))).setIconOffsetY(0).setLineVisible(true).setLineColor(white);
            this.extraLine = new LabelStyle(context).setLabelWidth(8).setLabelOffsetY(0).setTextVisible(false).setIcon(new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.last))).setIconOffsetY(-7);
        }
    }

    public void configure(Context context, boolean isForCompact, StockChartInfo stockData) {
        // compactMode is set first, because initLineRenderers reads it.
        this.compactMode = isForCompact;
        this.initLineRenderers(context);

        // Max and min are recalculated before getMax and getMin are read, so the high and low
        // lines follow the current series.
        stockData.getHighSeries().calculateMaxAndMin();
        stockData.getLowSeries().calculateMaxAndMin();
        this.setHighValue(stockData.getHighSeries().getMax());
        this.setLowValue(stockData.getLowSeries().getMin());
        this.setPreCloseValue(stockData.getPrevClose());
        if (isForCompact) {
            // Compact mode narrows the margins and hides the y axis and x labels; only another
            // call with isForCompact false restores them.
            this.setMargins(new int[] { 0, 5, 0, 8 });
            this.setYAxisVisible(false);
            this.setLineWidth(5);
            this.setXLabelsVisible(false);
            this.setBarWidth(0);
        } else {
            this.setBarWidth(8f);
            this.setSpacingHint(stockData.getLastValue2());
            this.setMargins(new int[] { 8, 5, 0, 50 });
            this.setYAxisVisible(true);
            this.setLineWidth(1);
            this.setXLabelsVisible(true);
        }
    }
}
