/*
 * Builds the two panes the way the page does. Each chart is created, its view is made with
 * initChart, then it gets its interval and series, then setData with the StockChartInfo, and
 * refreshChart comes last. The MACD values are checked against Functions.EMADiff, computed
 * separately. Both views are then rendered to bitmaps at a fixed size, and each series is looked
 * for in its own colour near the screen point its view maps for two sample bars.
 */
package app.chart2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.valletro.calculator.Functions;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chart3.StockChartInfo;

/**
 * The China chart page's two panes on 80 daily bars, built, fed and refreshed the way the page
 * does it: the price with Bollinger bands above, MACD below. Every line is drawn where the chart
 * maps its values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChinaChartsTest {

    /**
     * The first value rises by one per bar, so it only orders the bars. The price is a sine wave
     * on a slow rise, so the indicators have turns to follow. For example, at d = 40 the price is
     * 10 + sin(5) + 1, about 10.04. High and low sit 0.2 either side of the price.
     */
    private static StockChartInfo days() {
        StockChartInfo info = new StockChartInfo("600000");
        info.initialize(0);
        for (int d = 0; d < 80; d++) {
            float price = 10 + (float) Math.sin(d / 8.0) + d / 40f;
            info.add(DataSets.FloatSeriesFactory.wrapFloats(
                    new float[] {20240101 + d, price, price + 0.2f, price - 0.2f, price, 1000 + d * 10, price * 1000}));
        }
        info.setPrevClose(10);
        return info;
    }

    private static Bitmap draw(View view, int w, int h) {
        // Measuring with EXACTLY specs and then laying out gives the view a real size before draw.
        // Without this the view would draw at zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A mostly opaque pixel of the colour (lines are drawn smoothed). */
    private static boolean like(int pixel, int color) {
        // The pixel must be more than half opaque, and each RGB channel must be within 11 of the
        // series colour. This tolerates the anti-aliased edges of smoothed lines.
        return Color.alpha(pixel) > 0x80 && Math.abs(Color.red(pixel) - Color.red(color)) < 12
                && Math.abs(Color.green(pixel) - Color.green(color)) < 12 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 12;
    }

    /** Whether each series of the chart shows its colour where the view maps its value at index. */
    private static void assertLinesDrawn(IndicatorChart chart, GraphicalView view, Bitmap bitmap, int index) {
        // Every series of the chart must pass, so an indicator line that is missing or
        // mis-coloured fails with its index in the message.
        for (int i = 0; i < chart.getSeriesData().length; i++) {
            DataSet<?> y = chart.getSeriesData()[i].getYData();
            int color = chart.getRenderer().getSeriesRendererAt(i).getColor();
            int x = view.toScreenX(index);
            int sy = (int) Math.round(view.toScreenY(y.getDatum2F(index)));
            boolean near = false;
            // The search covers a 3 by 5 pixel window around the mapped point, which absorbs
            // rounding and line width.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    // Only y is clamped to the bitmap rows, because a value at the top or bottom
                    // of the range can map to the very edge. The x indices used here sit well
                    // inside the plot.
                    near |= like(bitmap.getPixel(x + dx, Math.max(0, Math.min(bitmap.getHeight() - 1, sy + dy))), color);
                }
            }
            assertTrue("series " + i + " at " + index, near);
        }
    }

    @Test
    public void priceWithBollingerAboveAndMacdBelow() {
        Context context = RuntimeEnvironment.getApplication();
        StockChartInfo info = days();

        CombinedChart main = new CombinedChart(context, 0, null, new String[] {"FilledLine"},
                IndicatorChart.OverlayType.BOLLINGER, new float[] {20, 2});
        // The returned GraphicalView is the one drawn into a bitmap later and asked for screen
        // positions.
        GraphicalView mainView = main.initChart(context);
        main.setInterval(CombinedChart.Interval._1DAY);
        main.setXData(info.getTimeSeries());
        // Only the price pane gets a Y series before setData. The MACD pane takes all it needs
        // from the StockChartInfo.
        main.setYData(info.getCloseSeries());
        main.setPreClose(10);
        main.setData(context, info);
        // refreshChart comes after all inputs are set, so the series are built from the complete
        // data.
        main.refreshChart();

        IndicatorChart2 sub = new IndicatorChart2(context, null, IndicatorChart.IndicatorType.MACD,
                IndicatorChart2.DEFAULT_MACD_PERIODS);
        GraphicalView subView = sub.initChart(context);
        sub.setInterval(CombinedChart.Interval._1DAY);
        sub.setXData(info.getTimeSeries());
        sub.setData(context, info);
        sub.refreshChart();

        // price and the three bands; below, the gap between the MACD line (EMA12 - EMA26) and
        // its 9-day EMA, the line, the EMA
        assertEquals(4, main.getSeriesData().length);
        assertEquals(3, sub.getSeriesData().length);
        DataSet<?> gap = sub.getSeriesData()[0].getYData();
        DataSet<?> macd = sub.getSeriesData()[1].getYData();
        DataSet<?> signal = sub.getSeriesData()[2].getYData();
        // The last bar, 79, has the most history. There the MACD series must match the 12/26 EMA
        // difference computed directly from the closes.
        assertEquals(Functions.EMADiff(12, 26, info.getCloseSeries(), null, true).getDatum2F(79), macd.getDatum2F(79), 1e-6);
        // The first sub series is the MACD line minus the signal, at the same bar.
        assertEquals(macd.getDatum2F(79) - signal.getDatum2F(79), gap.getDatum2F(79), 1e-6);

        // Both views are drawn first, so the screen mapping read in assertLinesDrawn belongs to
        // views that have been laid out and drawn at these sizes.
        Bitmap top = draw(mainView, 480, 240);
        Bitmap bottom = draw(subView, 480, 120);
        // Both indices lie past the first 26 bars, so the longest EMA already has a full span.
        for (int index : new int[] {40, 70}) {
            assertLinesDrawn(main, mainView, top, index);
            assertLinesDrawn(sub, subView, bottom, index);
        }
    }
}
