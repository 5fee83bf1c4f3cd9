package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.valletro.calculator.AVL3;
import com.valletro.cms.R;
import com.valletro.struc.DataSet;

import app.chart.quote.ChinaQuoteChartController;
import app.chart2.CombinedChart;
import app.chart2.IndicatorChart2;
import app.chart3.StockChartInfo;
import app.order.ChinaQuoteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The China chart page from the start: the China quote page's minute tab draws the day's
 * bars the market-data container fetched from the feed stand-in, the price with its average-price
 * line (AVG, the calculator's AVL3) above and the volume below.
 */
@RunWith(RobolectricTestRunner.class)
public class ChinaChartPageTest {

    @Test
    public void minuteTabDrawsThePriceWithItsAverageAndTheVolume() throws Exception {
        StandIns.start();
        // The flag is static and can carry over from an earlier test in the same JVM, so it is
        // reset before the activity is built.
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_body)
                instanceof app.fragment.HomeFragment));
        MWinnerApplication app = (MWinnerApplication) activity.getApplication();
        app.startApplication(true);
        assertTrue(StandIns.runUntil(app::isStarted));

        // The quote code is stored before the page opens so page 108 shows code 5.
        activity.getAppSettings().putExtra("last_quote", 5);
        activity.openPage(108);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(page instanceof ChinaQuoteFragment);
        // The fields are looked up by name, so renaming them in the page or controller breaks this
        // test.
        ChinaQuoteChartController chart = ReflectionHelpers.getField(page, "quotePresenter");
        CombinedChart main = ReflectionHelpers.getField(chart, "mainChartView");
        IndicatorChart2 sub = ReflectionHelpers.getField(chart, "subChartView");

        page.getView().findViewById(R.id.text_view_min_hr).performClick();
        // Two series on the main chart means the price and its average line are both in place.
        assertTrue(StandIns.runUntil(() -> !chart.getChartManager().isBusy() && main.getStockData() != null
                && main.getStockData().getRecordCount() > 0 && main.getSeriesData().length == 2));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.layout_main_chart_container).getVisibility());

        // the day's trades of the stand-in, the last at 61.00
        StockChartInfo bars = main.getStockData();
        int n = bars.getRecordCount();
        assertEquals(61.00f, bars.getCloseAt(n - 1), 0.001f);
        // The expected average is computed independently with the chart's own default parameter on
        // the turnover, previous close, time and volume series.
        DataSet<?> avg = (DataSet<?>) new AVL3().execute(new Object[] {CombinedChart.DEFAULT_AVG_PARAM[0]},
                bars.getTurnoverSeries(), bars.getPrevCloseSeries(), bars.getTimeSeries(), bars.getVolumeSeries());
        DataSet<?> volume = bars.getVolumeSeries();
        // the day's turnover over its volume
        assertEquals((730800 + 487600 + 1216000 + 951600) / 55600.0, main.getSeriesData()[1].getYData().getDatum2F(n - 1), 0.001);
        // Every bar is compared, not only the last, each within 1e-6.
        for (int i = 0; i < n; i++) {
            assertEquals(bars.getCloseAt(i), main.getSeriesData()[0].getYData().getDatum2F(i), 1e-6);
            assertEquals(avg.getDatum2F(i), main.getSeriesData()[1].getYData().getDatum2F(i), 1e-6);
            assertEquals(volume.getDatum2F(i), sub.getSeriesData()[0].getYData().getDatum2F(i), 1e-6);
        }
    }
}
