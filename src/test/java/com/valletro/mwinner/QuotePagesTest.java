package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valletro.cms.R;
import com.valletro.struc.Market;
import com.valletro.util.ClockRegistry;

import app.dialog.StockInputDialogFragment;
import app.dialog2.LotPriceCalculatorDialog;
import app.dialog2.PriceAlertSettingDialog;
import app.fragment.BasicFundamentalFragment;
import app.fragment.BasicQuoteFragment;
import app.fragment.HomeFragment;
import app.fragment.PriceAlertFragment;
import app.fragment.QuoteDetailFragment;
import app.fragment.TeletextDualQuoteFragment;
import app.fragment.TeletextFragment;
import app.fragment.TeletextFragment2;
import app.fragment.TeletextFragment3;
import app.fragment.TeletextQuoteFragment;
import app.fragment.UsQuoteFragment;
import app.fragment.WatchlistFragment;
import app.model.AccountInfo;
import app.model3.ProductInfo;
import app.order.ChinaQuoteFragment;
import app.order.DetailedQuoteFragment;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The quote and teletext pages opened from the start through the app's navigation,
 * for a stock code, against the stand-ins: each shows that stock's data, and their actions work.
 * Access levels are entitlements the login server grants: a test sets one by code here.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotePagesTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body() instanceof HomeFragment));
    }

    @After
    public void logOut() {
        activity.setLoginIntent(null);
        TradingSession.close();
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private void grant(int accessLevel) {
        AccountInfo member = new AccountInfo();
        member.putExtra("member_id", "M1");
        member.putExtra("access_level", accessLevel);
        activity.setLoginIntent(member);
    }

    private void open(int page, int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        activity.openPageWithBundle(page, bundle);
    }

    /** Runs until the page shows the text in one of its views. */
    private boolean shows(String text) throws InterruptedException {
        return StandIns.runUntil(() -> text(activity.findViewById(R.id.container_body)).contains("|" + text + "|"));
    }

    /** What the rows of a list show, built by its adapter as the list builds them. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder("|");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out.toString();
    }

    /** Picks the row with the given text in the list popup the page opened. */
    private void choose(String row) {
        ListView list = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Runs until the dialog with the tag shows. */
    private DialogFragment shown(String tag) throws InterruptedException {
        assertTrue(tag, StandIns.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null));
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder("|");
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText().toString().trim()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Runs until the quote page's intraday chart has dropped its placeholder and draws its price
     * line to the given last bar's close (resume's refresh, which requests it, waits 500 ms).
     */
    private boolean drawsTheDay(int bars, float last) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        GraphicalView chart = (GraphicalView) ((ViewGroup) activity.findViewById(R.id.layout_chart)).getChildAt(0);
        int line = activity.getResources().getColor(R.color.graph_line);
        return StandIns.runUntil(() -> {
            if (activity.findViewById(R.id.progress_bar_chart).getVisibility() != View.GONE || chart.getHeight() == 0) {
                return false;
            }
            Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
            chart.draw(new Canvas(bitmap));
            int x = chart.toScreenX(bars - 1);
            int y = (int) Math.round(chart.toScreenY(last));
            boolean near = false;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    near |= y + dy >= 0 && y + dy < bitmap.getHeight() && bitmap.getPixel(x + dx, y + dy) == line;
                }
            }
            return near;
        });
    }

    /** Types a code into the stock picker the page opened and confirms it. */
    private void pick(String code) {
        StockInputDialogFragment picker = (StockInputDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(StockInputDialogFragment.class.getCanonicalName());
        EditText input = picker.getDialog().findViewById(R.id.edit_text_input_code);
        input.setText(code);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void detailedQuoteShowsTheStockAddsItToThePortfolioAndOpensTheLotCalculator() throws Exception {
        // page 73 without Shenzhen access: the snapshot detailed quote, on the app's A-share default
        activity.openPage(73);
        assertTrue(body() instanceof DetailedQuoteFragment);
        assertTrue(shows("SPD BANK"));
        assertTrue(shows("9.010"));

        body().getView().findViewById(R.id.button_add_panel).performClick();
        assertTrue(AppSettingsStore.loadGroupedMyPortfolioCn(activity).getIntegerArrayListExtra("my_portfolio_list")
                .contains(600000));

        body().getView().findViewById(R.id.button_calculator_11).performClick();
        StandIns.settle(200);
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag(LotPriceCalculatorDialog.class.getCanonicalName()).isAdded());
    }

    @Test
    public void detailedQuoteAddsAPriceAlertForTheStockItShows() throws Exception {
        // alerts go by the device's id, which the trading login binds to the account
        activity.openPage(95);
        DialogFragment login = shown("UserLoginDialog");
        TradingSession.type(login, R.id.edit_text_username, "C001");
        TradingSession.type(login, R.id.edit_text_password, "pass1234");
        TradingSession.click(login, R.id.button_login);
        TradingSession.click(shown("DisclaimerAgreementDialog"), R.id.button_agree);
        assertTrue(StandIns.runUntil(() -> body() instanceof PriceAlertFragment));
        grant(1);
        activity.openPage(73);
        enter("5");
        enter("700");
        assertTrue(shows("TENCENT"));

        activity.findViewById(R.id.button_add_price_alert).performClick();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.price_alert_reminder_message), shadowOf(reminder).getMessage().toString());
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the member's alerts on the stock, from the data host: none, so a new one on it
        DialogFragment alert = shown(PriceAlertSettingDialog.class.getCanonicalName());
        assertTrue(StandIns.runUntil(() -> text(alert.getDialog().getWindow().getDecorView()).contains("|00700|TENCENT|")));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void quoteDetailShowsTheStockAndAnotherPickedOne() throws Exception {
        open(0, 700);
        assertTrue(body() instanceof QuoteDetailFragment);
        // the title bar: the page's title, its Info and News buttons
        View bar = activity.findViewById(R.id.container_header);
        assertTrue(bar.findViewById(R.id.text_view_title).isShown() && bar.findViewById(R.id.button_shortcut_left).isShown()
                && bar.findViewById(R.id.button_shortcut_right).isShown());
        assertTrue(shows("TENCENT"));
        assertTrue(shows("380.20"));
        // the intraday line of the feed stand-in's minute bars: three trades, the last at 386.40
        assertTrue(drawsTheDay(3, 386.40f));

        activity.findViewById(R.id.text_view_input).performClick();
        StandIns.settle(200);
        pick("5");
        assertTrue(shows("HSBC HOLDINGS"));
        assertEquals(5, activity.getAppSettings().getIntExtra("last_quote", 0));
        assertTrue(drawsTheDay(4, 61.00f));

        // a warrant: its quote, strike / underlying
        enter("12345");
        assertTrue(shows("TENCENT CALL"));
        assertTrue(shows("0.265"));
        assertTrue(shows("400.00/00700"));
    }

    /**
     * A chart the quote page leaves is purged from memory into the app's file cache:
     * the file holds it whole, its header (version 6, the code) with the time it was loaded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChartLeftBehindIsWrittenWholeToTheFileCache() throws Exception {
        open(0, 700);
        assertTrue(shows("TENCENT"));
        assertTrue(drawsTheDay(3, 386.40f));
        long loaded = ClockRegistry.getDefaultClock().currentCalendar().getTimeInMillis();
        enter("5");
        assertTrue(shows("HSBC HOLDINGS"));
        enter("939");
        assertTrue(shows("CCB"));
        File file = new File(activity.getCacheDir(), "data/rt/min/00700.HK.idata");
        assertTrue(StandIns.runUntil(() -> file.length() > 48));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        assertEquals(6, header.getShort());
        assertEquals(700, header.getInt());
        // the load time, by the app's clock (the feed's server time), kept to the second
        long time = header.getLong(40);
        assertTrue(time + " loaded at " + loaded, Math.abs(time - loaded) < 60000);
    }

    /** Runs until the page's result dialog (or its alert) shows the text. */
    private boolean tells(String message) throws InterruptedException {
        return StandIns.runUntil(() -> {
            Fragment result = body().getChildFragmentManager().findFragmentByTag("SuccessFailDialog");
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return result != null && result.getView() != null && text(result.getView()).contains("|" + message + "|")
                    || alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
        });
    }

    /** Types a code into the stock picker of the page's code field. */
    private void enter(String code) throws InterruptedException {
        activity.findViewById(R.id.text_view_input).performClick();
        StandIns.settle(200);
        pick(code);
    }

    @Test
    public void anUnknownCodeShowsEachScreensIncorrectCodeMessage() throws Exception {
        String incorrect = activity.getString(R.string.incorrect_code);
        open(0, 700);
        enter("8888");
        assertTrue(tells(incorrect));
        enter("5");
        assertTrue(shows("HSBC HOLDINGS"));
        enter("700");
        assertTrue(shows("TENCENT"));
        // the A-share detailed quote and the fundamentals
        for (int page : new int[] { 73, 22 }) {
            activity.openPage(page);
            StandIns.settle(500);
            enter("8888");
            assertTrue("page " + page, tells(incorrect));
        }
    }

    @Test
    public void basicUsAndChinaQuotesShowTheirStocks() throws Exception {
        activity.openPage(84);
        assertTrue(body() instanceof BasicQuoteFragment);
        assertTrue(shows("CKH HOLDINGS"));
        // the market-data container the Application starts tells the page once it is up: the
        // page then fills its performance info from the container's perfInfo data masters, the
        // UBDG reference data (ranges of the data host's daily bars; Shanghai codes + 2000000)
        MWinnerApplication app = (MWinnerApplication) activity.getApplication();
        app.startApplication(true);
        assertTrue(StandIns.runUntil(app::isStarted));
        StandIns.settle(500);
        assertTrue(shows("CKH HOLDINGS"));
        ProductInfo hsbc = (ProductInfo) app.getSdk().getDataMaster("perfInfo", Market.HK).getEntries().get("5");
        assertEquals(60.5f, hsbc.getFloat(100009), 0.001f); // 1-month high
        assertEquals(56.15f, hsbc.getFloat(100008), 0.001f); // 1-month low
        ProductInfo spd = (ProductInfo) app.getSdk().getDataMaster("perfInfo", Market.CN).getEntries().get("2600000");
        assertEquals(8.66f, spd.getFloat(100017), 0.001f); // 52-week low

        Bundle us = new Bundle();
        us.putString("code", "AAPL");
        activity.openPageWithBundle(15, us);
        assertTrue(body() instanceof UsQuoteFragment);
        assertTrue(shows("APPLE INC"));

        // page 108, the China quote's Hong Kong side, on the last Hong Kong code
        activity.getAppSettings().putExtra("last_quote", 5);
        activity.openPage(108);
        assertTrue(body() instanceof ChinaQuoteFragment);
        assertTrue(shows("HSBC HOLDINGS"));
        // page 109: its A-share side, on the last Shanghai code
        activity.openPage(109);
        assertTrue(body() instanceof ChinaQuoteFragment);
        assertTrue(shows("SPD BANK"));
    }

    /**
     * The US quote's chart and the China quote's K-line tabs load their images
     * from the data host, where the chart stand-in draws them from the data's bars; a code with no
     * bars gets an empty chart. Robolectric has no web engine: the test fetches what the web view
     * was given, as it would.
     */
    @Test
    public void usAndChinaQuoteChartsDrawTheDataHostsBars() throws Exception {
        String host = "http://" + System.getProperty("data.host") + "/";
        Bundle us = new Bundle();
        us.putString("code", "AAPL");
        activity.openPageWithBundle(15, us);
        // the day's 39 bars as a close line, the last bar's close the quote's last
        String aapl = usChart(host, "AAPL");
        assertTrue(aapl, aapl.contains("AAPL.US APPLE INC  O 191.98 H 192.45 L 191.83 C 192.30<"));
        assertEquals(39, StockChartTest.count(aapl.substring(aapl.indexOf("class=\"price\"")), ","));
        enter("MSFT");
        String msft = usChart(host, "MSFT");
        assertTrue(msft, msft.contains("MSFT.US MICROSOFT CORP  O 413.70 H 414.26 L 413.46 C 414.10<"));

        activity.openPage(109);
        assertTrue(shows("SPD BANK"));
        String title = "600000.SH SPD BANK  O ";
        String daily = kLine(host + "iChart2/chartgen?sid=600000.SH&p=53&", R.id.text_view_daily_k);
        assertTrue(daily, daily.contains(title + "8.9200 H 8.9800 L 8.8400 C 8.9000<"));
        String weekly = kLine(host + "iChart2/chartgen?sid=600000.SH&p=59&", R.id.text_view_weekly_k);
        assertTrue(weekly, weekly.contains(title + "8.7000 H 8.9800 L 8.6600 C 8.9000<"));
        String monthly = kLine(host + "iChart2/chartgen?sid=600000.SH&p=62&", R.id.text_view_monthly_k);
        body().getView().findViewById(R.id.text_view_min_opt).performClick();
        String min30 = kLine(host + "iChart2/chartgen?sid=600000.SH&p=21&", R.id.text_view_min_opt_30min);
        assertTrue(min30, min30.contains(title + "8.9800 H 9.0100 L 8.9800 C 9.0100<"));
        // candles: 64 days from October, 13 weeks, 4 months, the day's 8 half hours; each with its volume
        int[] bars = { 64, 13, 4, 8 };
        String[] charts = { daily, weekly, monthly, min30 };
        for (int i = 0; i < 4; i++) {
            assertEquals(bars[i], StockChartTest.count(charts[i], "class=\"bar\""));
            assertEquals(1, StockChartTest.count(charts[i], "class=\"VOL\""));
        }

        enter("601988");
        String none = kLine(host + "iChart2/chartgen?sid=601988.SH&p=21&", 0);
        assertTrue(none, none.matches("(?s)<svg [^>]*>\\s*<rect [^>]*/>\\s*</svg>\\s*"));
    }

    /** Runs until the US quote's chart shows the code's image, from the data host; returns the image. */
    private String usChart(String host, String code) throws Exception {
        WebView web = body().getView().findViewById(R.id.web_view_chart);
        Pattern image = Pattern.compile("src=\"(" + Pattern.quote(host + "servlet/Charts?com=70002&stockid=" + code + ".US&") + "[^\"]+)\"");
        assertTrue(StandIns.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && image.matcher(shadowOf(web).getLastLoadDataWithBaseURL().data).find()));
        Matcher m = image.matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        m.find();
        return StockChartTest.fetch(m.group(1));
    }

    /** Taps the China quote's chart tab (none: 0), runs until its web view loads the URL and returns the image. */
    private String kLine(String url, int tab) throws Exception {
        WebView web = body().getView().findViewById(R.id.web_view_chart);
        if (tab != 0) {
            body().getView().findViewById(tab).performClick();
        }
        assertTrue(url, StandIns.runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(url)));
        return StockChartTest.fetch(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void fundamentalsShowThePageChosenFromTheTitleMenu() throws Exception {
        activity.getAppSettings().putExtra("basic_fundamental_stock_code", 700);
        activity.openPage(22);
        assertTrue(body() instanceof BasicFundamentalFragment);
        assertTrue(shows("TENCENT"));

        // the menu's row is matched to its page by the row's text
        activity.findViewById(R.id.button_shortcut).performClick();
        choose("Short selling");
        ListView list = body().getView().findViewById(R.id.bounce_list_view);
        // the stock's short-selling turnover today
        assertTrue(StandIns.runUntil(() -> rows(list).contains("|00700|560M|")));
    }

    @Test
    public void relatedSecuritiesOfTheStockOnTheQuotePage() throws Exception {
        String[][] stocks = {
                {"5", "HSBC HOLDINGS", "|00939|CCB|4.780-4.860|4.850|+0.050|+1.042%|03988|BANK OF CHINA|3.150-3.250"
                        + "|3.160|-0.040|-1.250%|01299|AIA|65.500-67.000|66.800|+0.800|+1.212%|"},
                {"700", "TENCENT", "|00992|LENOVO GROUP|8.950-9.180|9.100|+0.100|+1.111%|"}};
        for (String[] stock : stocks) {
            activity.openPage(0);
            activity.findViewById(R.id.text_view_input).performClick();
            StandIns.settle(200);
            pick(stock[0]);
            assertTrue(shows(stock[1]));
            // the title bar's left button (not shown while its parent is hidden) to the fundamentals
            activity.findViewById(R.id.button_shortcut_left).performClick();
            assertTrue(StandIns.runUntil(() -> body() instanceof BasicFundamentalFragment));
            activity.findViewById(R.id.button_shortcut).performClick();
            choose("Related securities");
            StandIns.settle(200);
            ListView list = activity.getSupportFragmentManager().findFragmentByTag(WatchlistFragment.class.getCanonicalName())
                    .getView().findViewById(R.id.bounce_list_view);
            assertTrue(StandIns.runUntil(() -> rows(list).endsWith(stock[2])));
        }
    }

    @Test
    public void teletextIsTheDemoWithoutAccessAndStreamsItsTabsBehindIt() throws Exception {
        open(60, 700);
        assertTrue(body() instanceof TeletextFragment);
        assertNotNull(shadowOf((WebView) body().getView().findViewById(R.id.web_view)).getLastLoadedUrl());

        activity.openPage(62);
        grant(3);
        open(60, 700);
        assertTrue(body() instanceof TeletextFragment2);
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.layout_teletext_container) instanceof TeletextQuoteFragment));
        assertTrue(shows("TENCENT"));
        assertTrue(shows("386.80"));
        // leaving cancels the page's streams, which the feed then acknowledges
        assertTrue(StandIns.closeNoticeBox(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(StandIns.runUntil(() -> body() instanceof HomeFragment));
        open(60, 5);
        assertTrue(shows("HSBC HOLDINGS"));
        assertTrue(shows("60.900"));

        activity.findViewById(R.id.relative_layout_teletext_dual_quote).performClick();
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.layout_teletext_container) instanceof TeletextDualQuoteFragment));
    }

    @Test
    public void theTeletextTabAddsTheStockItShowsToThePortfolio() throws Exception {
        grant(3);
        open(60, 700);
        assertTrue(body() instanceof TeletextFragment2);
        activity.findViewById(R.id.relative_layout_teletext_teletext).performClick();
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.layout_teletext_container) instanceof TeletextFragment3));
        assertTrue(shows("TENCENT"));

        activity.findViewById(R.id.button_add_panel).performClick();
        assertEquals("[700]", AppSettingsStore.loadGroupedMyPortfolioHk(activity)
                .getIntegerArrayListExtra("my_portfolio_list").toString());
    }

    @Test
    public void theQuotePageFollowsTheMembersAccessLevel() throws Exception {
        open(0, 700);
        assertTrue(body() instanceof QuoteDetailFragment);
        activity.openPage(62);
        grant(1);
        open(0, 700);
        assertTrue(body() instanceof DetailedQuoteFragment);
        activity.openPage(62);
        grant(3);
        open(0, 700);
        assertTrue(body() instanceof TeletextFragment2);

        // the detailed quote's twin stands behind Shenzhen access
        AccountInfo member = new AccountInfo();
        member.putExtra("member_id", "M1");
        member.putExtra("access_level_sz", 2);
        activity.setLoginIntent(member);
        activity.openPage(73);
        assertTrue(body() instanceof app.fragment.DetailedQuoteFragment);
    }

    @Test
    public void belowLevelThreeTeletextKeepsItsFirstTabAndShowsTheOthersAsWebPages() throws Exception {
        grant(2);
        open(60, 700);
        assertTrue(body() instanceof TeletextFragment2);
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.layout_teletext_container) instanceof TeletextQuoteFragment));

        activity.findViewById(R.id.relative_layout_teletext_dual_quote).performClick();
        StandIns.settle(200);
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.layout_teletext_container) instanceof TeletextQuoteFragment);
        WebView web = body().getView().findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNotNull(shadowOf(web).getLastLoadedUrl());
    }
}
