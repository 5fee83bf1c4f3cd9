package app.chart2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import com.valletro.cms.R;
import com.valletro.struc.DataSets;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.chart.ChartController;
import app.chart3.StockChartInfo;
import app.market.ChartInfoObserver;
import app.model3.AbstractModel;
import com.valletro.mwinner.MainActivity;
import trading.TradingProfile;

/**
 * The intraday line chart drawn from a day of minute bars kept in a StockChartInfo: the session
 * labels come from the trading profile, the price line is drawn where the chart maps each bar,
 * and the previous-close line crosses the plot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeLineChartTest {

    private static float price(int minute) {
        return 60 + (float) Math.sin(minute / 40.0) * 2 + minute / 100f;
    }

    private static StockChartInfo day() {
        StockChartInfo info = new StockChartInfo("5");
        info.initialize(0);
        info.setDataSource(TradingProfile.HK_2012);
        // One bar a minute from 09:30 (time packed as MMddHHmm, 2 January), lunch 12:00-13:00
        // left out; the price climbs and dips.
        for (int minute = 0; minute < 329; minute++) {
            int ofDay = 570 + minute + (minute >= 150 ? 60 : 0);
            int time = 1020000 + ofDay / 60 * 100 + ofDay % 60;
            float price = price(minute);
            info.add(DataSets.FloatSeriesFactory.wrapFloats(
                    new float[] {time, price, price + 0.1f, price - 0.1f, price, 1000, price * 1000}));
        }
        info.setPrevClose(60.5);
        return info;
    }

    private static Bitmap draw(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void drawsTheDayWithSessionLabelsAndThePreviousClose() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context context = activity;
        StockChartInfo info = day();
        TimeLineChart chart = new TimeLineChart(context, info);
        GraphicalView view = chart.initChart(context);

        // The chart is fed as the quote screens do: the controller keeps the info by code and,
        // once bars arrive, refreshes the chart with its price bounds.
        ChartInfoObserver model = new ChartInfoObserver(info);
        model.setLabel("00005.HK");
        int[] refreshed = {0};
        ChartController controller = new ChartController(activity) {
            @Override
            public void refresh() {
                refreshed[0]++;
                chart.setLowValue(getMinPrice(5));
                chart.setHighValue(getMaxPrice(5));
                chart.setPreCloseValue(info.getPrevClose());
                chart.refreshChart();
            }
        };
        model.addListener(controller::modelPropertyChange);
        controller.modelPropertyInit(new AbstractModel[] {model});
        info.add(DataSets.FloatSeriesFactory.wrapFloats(new float[] {1021559, 61.5f, 61.6f, 61.4f, 61.5f, 1000, 61500}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshed[0] > 0);
        float high = 0, low = Float.MAX_VALUE;
        for (int minute = 0; minute < 329; minute++) {
            high = Math.max(high, price(minute) + 0.1f);
            low = Math.min(low, price(minute) - 0.1f);
        }
        assertEquals(high, controller.getMaxPrice(5), 1e-4);
        assertEquals(low, controller.getMinPrice(5), 1e-4);
        assertEquals(61.5, controller.getLastPrice(5), 1e-4);

        // Sessions 09:30-12:00 and 13:00-16:00: labels at 0, 150 and 330 minutes.
        assertEquals("[0.0, 150.0, 330.0]", chart.getRenderer().getXTextLabels().keySet().toString());
        assertEquals(330, chart.getRenderer().getXAxisMax(), 0);

        Bitmap bitmap = draw(view, 480, 240);
        int line = context.getResources().getColor(R.color.graph_line);
        int preClose = context.getResources().getColor(R.color.graph_pre_close_line);
        assertTrue(count(bitmap, line) > 300);
        assertTrue(count(bitmap, preClose) > 100);
        // The bar at minute 200 is drawn where the chart maps it.
        int x = view.toScreenX(200);
        int y = (int) Math.round(view.toScreenY(info.getCloseAt(200)));
        boolean near = false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                near |= bitmap.getPixel(x + dx, y + dy) == line;
            }
        }
        assertTrue(near);
    }
}
