package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fragment.HomeFragment;
import app.fragment.StockChartFragment;

import com.valletro.cms.R;
import com.valletro.mwinner.view.ChartWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The technical chart page opened through the app's own navigation, for a forex pair from
 * the forex page and for a stock: the chart image it asks of the chart servlet stand-in for the
 * chosen period, chart type and indicators.
 * Robolectric has no web engine, so the test fetches the image the page's HTML names, as the web
 * view would.
 */
@RunWith(RobolectricTestRunner.class)
public class StockChartTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body() instanceof HomeFragment));
    }

    /** Opens the stock chart (page 8) for a stock picked on another page, as the portfolio page does. */
    private void openStockChart() throws Exception {
        activity.getChartSettings().putExtra("stock_id", "5");
        activity.openPage(8);
        assertTrue(body() instanceof StockChartFragment);
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private void click(int id) {
        body().getView().findViewById(id).performClick();
    }

    private String lastImage = null;

    /** Waits for the page to load a new chart and returns the URL of its image. */
    private String nextChart() throws Exception {
        ChartWebView web = body().getView().findViewById(R.id.chart_web_view);
        String before = lastImage;
        assertTrue(StandIns.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && !image(web).equals(before)));
        lastImage = image(web);
        return lastImage;
    }

    private static String image(ChartWebView web) {
        Matcher m = Pattern.compile("src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(m.find());
        return m.group(1);
    }

    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** From the start: the forex page's chart button opens the technical chart (page 65) of that pair. */
    @Test
    public void forexPairsChartFromTheForexPage() throws Exception {
        activity.openPage(3);
        ListView list = body().getView().findViewById(R.id.bounce_list_view);
        View hkd = activity.findViewById(R.id.container_header).findViewById(R.id.button_shortcut_right);
        assertTrue(hkd.isShown());
        hkd.performClick(); // the title bar's Against HKD tab: the pairs with charts
        assertTrue(StandIns.runUntil(() -> list.getChildCount() > 1
                && list.getChildAt(1).findViewById(R.id.button_tech_chart).getVisibility() == View.VISIBLE));
        View chartButton = list.getChildAt(1).findViewById(R.id.button_tech_chart);
        assertEquals("USDHKD", chartButton.getTag());
        chartButton.performClick();
        assertTrue(body() instanceof StockChartFragment);
        String url = nextChart();
        // the forex settings' default period, three months of daily bars
        assertTrue(url, url.contains("&stockid=USDHKD&period=7&"));
        String svg = fetch(url);
        assertEquals(15, count(svg, "class=\"bar\""));
        assertTrue(svg, svg.contains("USDHKD  O 7.8105 H 7.8132 L 7.8094 C 7.8120"));
    }

    /**
     * A tap on the chart shows it full screen (the bottom bar hidden); back then only collapses it,
     * and the next back leaves the page with the chart's page type (from_page) reset.
     */
    @Test
    public void backCollapsesAnExpandedChartBeforeLeavingIt() throws Exception {
        assertTrue(StandIns.closeNoticeBox(activity));
        activity.getChartSettings().putExtra("stock_id_forex", "USDHKD");
        activity.openPage(65);
        StandIns.settle(200);
        ChartWebView web = body().getView().findViewById(R.id.chart_web_view);
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(((StockChartFragment) body()).isExpanded() && activity.isBottomBarHidden());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(body() instanceof StockChartFragment);
        assertTrue(!((StockChartFragment) body()).isExpanded() && !activity.isBottomBarHidden());
        assertEquals(3, activity.getChartSettings().getIntExtra("from_page", 0));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(body() instanceof HomeFragment);
        assertEquals(0, activity.getChartSettings().getIntExtra("from_page", -1));
    }

    @Test
    public void chartOfTheStockFollowsPeriodAndType() throws Exception {
        openStockChart();
        // the title bar's SMA, EMA, BB and share buttons
        for (int id : new int[] { R.id.button_shortcut_left, R.id.button_shortcut_center, R.id.button_shortcut_right, R.id.button_share }) {
            assertTrue(activity.findViewById(R.id.container_header).findViewById(id).isShown());
        }
        String url = nextChart();
        assertTrue(url, url.startsWith("http://" + System.getProperty("data.host") + "/servlet/Charts?"));
        assertTrue(url, url.contains("stockid=5.HK&period=0&"));
        String svg = fetch(url);
        // the day's 33 bars of the stand-in as OHLC bars (the stored chart type 2), the last at 61.00
        assertEquals(33, count(svg, "class=\"bar\""));
        assertTrue(svg.contains("5.HK HSBC HOLDINGS  O 60.71 H 61.05 L 60.66 C 61.00"));
        // the stored main chart (SMA 10, 20, 50 ...: only 10 and 20 have bars enough) and sub charts
        assertTrue(svg.contains("class=\"SMA10\"") && svg.contains("class=\"SMA20\"") && !svg.contains("SMA50"));
        assertTrue(url, svg.contains("class=\"VOL\"") && svg.contains("class=\"RSI") && svg.contains("class=\"MACD12_26\""));

        click(R.id.relative_layout_type_1M); // a month of daily bars
        url = nextChart();
        assertTrue(url, url.contains("&period=5&"));
        svg = fetch(url);
        assertEquals(22, count(svg, "class=\"bar\""));
        assertTrue(svg.contains(" C 60.50<"));

        click(R.id.button_type_selected);
        click(R.id.button_type_line);
        svg = fetch(nextChart());
        assertEquals(0, count(svg, "class=\"bar\""));
        assertTrue(svg.contains("<polyline class=\"price\""));
    }

    /**
     * The sub charts' parameters are stored a row a chart type (ChartUrls.indexOfPeriodType), the
     * rows the chart URL reads: the settings panel shows, and the parameter dialog edits and resets,
     * that row.
     */
    @Test
    public void subChartParametersAreTheOnesTheChartUses() throws Exception {
        openStockChart();
        nextChart();
        click(R.id.relative_layout_more);
        View panel = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("RSI (14)", ((TextView) panel.findViewById(R.id.button_sub_chart_2)).getText().toString());
        panel.findViewById(R.id.button_setting3).performClick(); // sub chart 2: RSI
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView param = dialog.findViewById(R.id.text_view_param1);
        assertEquals("14", param.getText().toString());
        param.setText("9");
        dialog.findViewById(R.id.button_param_ok).performClick();
        panel.findViewById(R.id.button_ok).performClick();
        String svg = fetch(nextChart());
        assertTrue(lastImage, lastImage.contains("&subChart2=2&ref2para1=9&"));
        assertTrue(svg.contains("class=\"RSI9\""));

        panel.findViewById(R.id.button_setting3).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("9", ((TextView) dialog.findViewById(R.id.text_view_param1)).getText().toString());
        dialog.findViewById(R.id.button_param_reset).performClick();
        assertEquals("14", ((TextView) dialog.findViewById(R.id.text_view_param1)).getText().toString());
    }
}
