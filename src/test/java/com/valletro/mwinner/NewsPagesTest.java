/*
 * Drives MainActivity under Robolectric through the news, commentary, IPO, calendar and
 * price-alert pages, reached either by page numbers or by push-alert intents, and asserts the
 * text, intents and dialogs those pages produce. Each test starts from a fresh launch that waits
 * for HomeFragment in container_body. The in and page helpers resolve whatever fragment currently
 * fills a container. The shows helper lays that fragment out and gathers its visible text, and
 * tapPushAlert delivers a new intent to the running activity. Dialogs are found by fragment tag,
 * and TradingSession.close runs after every test.
 */
package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.dialog.StockInputDialogFragment;
import app.dialog2.NumberInputDialog;
import app.dialog2.PriceAlertSettingDialog;
import app.fragment.CalendarEventFragment;
import app.fragment.HomeFragment;
import app.fragment.IpoListFragment;
import app.fragment.PriceAlertLandingFragment;
import app.model.CommentaryItem;
import app.model.EventIntent;
import app.model3.DataRecord;

import com.valletro.cms.R;
import com.valletro.mwinner.fragment.NewsContentFragment;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.struc.Market;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

/**
 * News, IPO lists, calendars and price alerts, opened from the start through the app's pages and
 * its push alerts, showing what the stand-ins answer.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsPagesTest {

    /**
     * Kept beside the activity so tests can pause it, resume it and hand it new intents.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        // Both statics are cleared before the activity is built, so its setup does not start from
        // values an earlier test left in them.
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Every test assumes the home page is open before it navigates anywhere else.
        assertTrue("home did not open", StandIns.runUntil(() -> in(R.id.container_body) instanceof HomeFragment));
    }

    /**
     * Returns null when the container holds no fragment.
     */
    private Fragment in(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private View page() {
        // Assumes a body fragment with a created view; otherwise this throws a
        // NullPointerException.
        return in(R.id.container_body).getView();
    }

    /** Waits until the page shows the text (laid out as on a phone screen). */
    private boolean shows(int container, String text) throws InterruptedException {
        return StandIns.runUntil(() -> {
            // During a fragment change the container may be empty or its view not yet created, so
            // this check counts as not shown yet.
            View view = in(container) == null ? null : in(container).getView();
            if (view == null) {
                return false;
            }
            // Lists only create their row views on layout, so the tree is measured and laid out at
            // 1080 by 1920 on every check to pick up rows for newly arrived data.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
            StringBuilder shown = new StringBuilder();
            collect(view, shown);
            // The search is a plain substring over the newline-joined texts, so a short text also
            // matches inside a longer one.
            return shown.toString().contains(text);
        });
    }

    /**
     * Walks the tree depth first; an INVISIBLE or GONE view is skipped along with its whole
     * subtree, and each TextView (buttons and edit fields included) adds its text and a newline.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A push alert the user taps: the app resumes with its extras. */
    private void tapPushAlert(String type, String... extras) {
        Intent alert = new Intent(activity, MainActivity.class).putExtra("message", "alert").putExtra("type", type)
                .putExtra("flag", "");
        // Extras come as name and value pairs, so ("symbol", "700") adds symbol=700, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            alert.putExtra(extras[i], extras[i + 1]);
        }
        // Pausing, delivering the intent and resuming makes the existing activity receive it
        // rather than a new one being started.
        controller.pause().newIntent(alert).resume();
    }

    @Test
    public void aNewsCategoryShowsItsHeadlinesAndAHeadlineItsArticle() throws Exception {
        activity.openPage(5);
        ListView menu = page().findViewById(R.id.bounce_list_view);
        menu.performItemClick(null, 1, 0); // latest news
        assertTrue(shows(R.id.container_body, "Tencent shares close higher"));
        assertTrue(shows(R.id.container_body, "Morning brief"));

        ListView headlines = page().findViewById(R.id.bounce_list_view);
        // The header count is added so the index lands past the list headers, on its second data
        // row.
        headlines.performItemClick(null, headlines.getHeaderViewsCount() + 1, 0);
        StandIns.settle(200);
        String article = shadowOf((WebView) page().findViewById(R.id.web_view)).getLastLoadedUrl();
        // The URL is passed as the message so a failure shows what was loaded; the article must
        // come from the host named by the data.host system property.
        assertTrue(article, article.startsWith("http://" + System.getProperty("data.host") + "/"));
        // Reads the article from that host over a real connection and decodes it as UTF-8.
        String content = new String(new URL(article).openStream().readAllBytes(), "UTF-8");
        assertTrue(content, content.contains("Tencent rose 1.4 per cent on the day."));
    }

    /** An article shared twice (the share menu's third item) sends the same text both times. */
    @Test
    public void anArticleSharedTwiceSendsTheSameTextEachTime() throws Exception {
        activity.openPage(5);
        ((ListView) page().findViewById(R.id.bounce_list_view)).performItemClick(null, 1, 0); // latest news
        assertTrue(shows(R.id.container_body, "Tencent shares close higher"));
        ListView headlines = page().findViewById(R.id.bounce_list_view);
        headlines.performItemClick(null, headlines.getHeaderViewsCount() + 1, 0);
        StandIns.settle(200);
        NewsContentFragment article = (NewsContentFragment) in(R.id.container_body);
        // the loaded article hands its header, content and time to the page's script interface
        NewsContentFragment.WebAppInterface script = (NewsContentFragment.WebAppInterface)
                shadowOf((WebView) page().findViewById(R.id.web_view)).getJavascriptInterface("AndroidFunction");
        script.getHTMLbyID("Tencent shares close higher");
        script.getHTMLbyID("Tencent rose 1.4 per cent on the day.");
        script.getHTMLbyID("2024/01/05 16:10");
        // Sharing twice checks that nothing the first share builds carries into the second, for
        // example the text being appended again.
        for (int share = 0; share < 2; share++) {
            article.onItemClick(null, null, 2, 0);
            // The started intent is a chooser, and the send intent sits inside it under
            // EXTRA_INTENT.
            Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Tencent shares close higher", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            // Built as two newlines, then the content, a newline and the time: "\n\n" + "Tencent
            // rose 1.4 per cent on the day." + "\n" + "2024/01/05 16:10".
            assertEquals("\n\nTencent rose 1.4 per cent on the day.\n2024/01/05 16:10", sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void theCommentariesPulledToRefreshShowEachCommentaryOnce() throws Exception {
        activity.openPage(68);
        assertTrue(shows(R.id.container_body, "Range trading"));
        // the list pulled down at its top and let go
        BounceListView list = page().findViewById(R.id.list_view);
        // All three events share downtime t; the move from y 10 to y 1000 is a 990-pixel drag.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 1000, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 1000, 0));
        assertTrue(StandIns.runUntil(() -> !list.isRefreshing()));
        int commentaries = 0;
        // The adapter may hold rows other than commentaries, so only CommentaryItem rows are
        // counted; exactly 2 means the refresh did not add the same commentaries a second time.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CommentaryItem) {
                commentaries++;
            }
        }
        assertEquals(2, commentaries);
    }

    @Test
    public void anIpoAlertOpensTheCurrentIposAndTheListedOnesShowTheirFirstDay() throws Exception {
        tapPushAlert("1");
        assertTrue(shows(R.id.container_body, "EXAMPLE TECH"));
        assertTrue(in(R.id.container_body) instanceof IpoListFragment);

        activity.openPage(30);
        assertTrue(shows(R.id.container_body, "DEMO MEDICAL"));
        assertTrue(shows(R.id.container_body, "TRIAL ENERGY"));
    }

    @Test
    public void aMonthShowsItsEventsAndAStockItsDividends() throws Exception {
        Bundle january2024 = new Bundle();
        january2024.putInt("displayed_year", 2024);
        // The month is zero-based, as in java.util.Calendar, so 0 with 2024 is January 2024.
        january2024.putInt("displayed_month", 0);
        activity.openPageWithBundle(40, january2024);
        // the calendar's data are in (the event the calendar load sends)
        activity.dispatchEvent(37);
        page().findViewById(R.id.button_calendar_month_list).performClick();
        assertTrue(shows(R.id.container_body, "Typhoon: no trading"));

        activity.getAppSettings().putExtra("search_dividend_history", 939);
        activity.openPage(21);
        assertTrue(shows(R.id.container_body, "RMB 0.36"));
        assertTrue(shows(R.id.container_body, "RMB 0.20"));
    }

    @Test
    public void theCalendarsDrawTheirYearAndAMonthListsItsHolidaysHalfDaysAndEconomicEvents() throws Exception {
        // the container's calendar tables are in (the economic events' market loads last), each
        // row stamped with the reference data's time: the data file's newest, 2024/01/05 17:30 in Hong Kong
        MWinnerApplication app = (MWinnerApplication) activity.getApplication();
        // The calendar tables load asynchronously, so the test waits until the FX econcalendarinfo
        // master has at least one entry.
        assertTrue(StandIns.runUntil(() -> !app.getSdk().getDataMaster("econcalendarinfo", Market.FX).getEntries().isEmpty()));
        SimpleDateFormat hongKong = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        hongKong.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
        Date dataTime = hongKong.parse("2024/01/05 17:30");
        for (DataRecord row : app.getSdk().<DataRecord>getDataMaster("econcalendarinfo", Market.FX).getEntries().values()) {
            // Each row's header stamp must equal the epoch milliseconds of 17:30 on 2024/01/05 in
            // Hong Kong.
            assertEquals(dataTime.getTime(), row.getHeader().getStamp());
        }
        // Formatted in the JVM's default time zone; this is the text each page is then checked
        // for.
        String updated = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(dataTime);
        for (int calendar : new int[] { 29, 23 }) {
            activity.openPage(calendar);
            // Advances the main looper's clock by one second, running every task posted to run
            // within it.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page's refresh loads the calendar
            // the year, once the calendar load has built it, drawn as on a phone screen
            assertTrue(StandIns.runUntil(() -> ((ViewPager) page().findViewById(R.id.view_pager_year_calendar)).getAdapter() != null));
            draw();
            assertTrue(calendar + " updated", shows(R.id.container_body, updated));
        }
        // the year's December tapped, shown as a list
        ((ViewGroup) ((ViewGroup) page().findViewById(R.id.year_view)).getChildAt(3)).getChildAt(2).performClick();
        draw();
        assertTrue(shows(R.id.container_body, updated));
        page().findViewById(R.id.button_calendar_month_list).performClick();
        for (String day : new String[] { "Christmas Day", "The first weekday after Christmas Day", "Christmas Eve: half-day trading",
                "New Year's Eve: half-day trading", "US CPI", "Euro area HICP" }) {
            // The newlines on both sides match only a TextView whose whole text is the day, so
            // "Christmas Day" cannot pass by matching inside "The first weekday after Christmas
            // Day".
            assertTrue(day, shows(R.id.container_body, "\n" + day + "\n"));
        }
        // the title bar's Event: the event list
        activity.findViewById(R.id.container_header).findViewById(R.id.button_shortcut_right).performClick();
        assertTrue(StandIns.runUntil(() -> in(R.id.container_body) instanceof CalendarEventFragment));
        assertTrue(shows(R.id.container_body, updated));
    }

    /** Draws the page as a phone screen does (a view that can't draw fails the test). */
    private void draw() {
        // Draws at 400 by 800 into a real bitmap, so any exception thrown while a view draws fails
        // the test.
        View view = page();
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);
        view.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theIpoCalendarsMonthListsAndMarksTheIposDaysAndLeavesOutTheMarketsDaysWithoutTrading() throws Exception {
        activity.openPage(29);
        Bundle january2024 = new Bundle();
        january2024.putInt("displayed_year", 2024);
        january2024.putInt("displayed_month", 0);
        activity.openPageWithBundle(40, january2024);
        activity.dispatchEvent(37);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page().findViewById(R.id.button_calendar_month_list).performClick();
        assertTrue(shows(R.id.container_body, "EXAMPLE TECH"));
        assertTrue(shows(R.id.container_body, "SAMPLE FOODS"));
        ListAdapter rows = ((ListView) page().findViewById(R.id.list_view_calendar_month_event)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Any row that is an EventIntent must be a special event; rows of other types pass
            // unchecked.
            assertTrue(!(rows.getItem(i) instanceof EventIntent) || ((EventIntent) rows.getItem(i)).isSpecialEvent());
            // an offer's first day is labelled as such
            if (rows.getItem(i) instanceof EventIntent && ((EventIntent) rows.getItem(i)).getIntExtra("event_type", 0) == -5) {
                // getView with a null convertView inflates a fresh row, which is then checked for
                // the application-start label.
                assertEquals(activity.getString(R.string.calendar_application_start), ((TextView) rows.getView(i, null,
                        (ViewGroup) page()).findViewById(R.id.text_view_type)).getText().toString());
            }
        }
        // Switching back to the calendar view and drawing it checks that the same month also
        // renders as a grid.
        page().findViewById(R.id.button_calendar_month_calendar).performClick();
        draw();
    }

    @Test
    public void settingAnAlertIsRefusedForAMemberWithoutThePaidServiceAndAFiredAlertLands() throws Exception {
        activity.getAppSettings().putExtra("aa_device_id", "PRO1000");
        // the price alert page is for the broker's clients: it asks for the trading login first
        activity.getAppSettings().putExtra("skip_login_disclaimer", false);
        activity.openPage(95);
        // Waits by tag until the login dialog is added and has a view, then fills it through
        // TradingSession.
        DialogFragment login = await("UserLoginDialog");
        TradingSession.type(login, R.id.edit_text_username, "C001");
        TradingSession.type(login, R.id.edit_text_password, "pass1234");
        TradingSession.click(login, R.id.button_login);
        TradingSession.click(await("DisclaimerAgreementDialog"), R.id.button_agree);
        assertTrue(shows(R.id.container_body, activity.getString(R.string.dialogs_price_alert_add)));

        // turning all alerts on, and adding one on the alert dialog, go to the stand-in
        page().findViewById(R.id.toggle_button_overall_status).performClick();
        // Toggling the overall status must bring up the refusal dialog.
        assertRefused();
        page().findViewById(R.id.layout_add_alert).performClick();
        StandIns.settle(100);
        // Dialogs opened from the alert page are tagged with their class's canonical name.
        PriceAlertSettingDialog alert = (PriceAlertSettingDialog) opened(PriceAlertSettingDialog.class);
        alert.getDialog().findViewById(R.id.text_view_symbol_input).performClick();
        StandIns.settle(100);
        EditText code = opened(StockInputDialogFragment.class).getDialog().findViewById(R.id.edit_text_input_code);
        code.setText("700");
        // Only a key-down ENTER is sent to submit the code 700.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandIns.settle(100);
        alert.getDialog().findViewById(R.id.text_view_trigger_price_input_1).performClick();
        StandIns.settle(100);
        DialogFragment pad = opened(NumberInputDialog.class);
        // Keys 4, 0 and 0 enter 400 as the trigger price, and button_search then closes the pad.
        pad.getDialog().findViewById(R.id.button_code_4).performClick();
        pad.getDialog().findViewById(R.id.button_code_0).performClick();
        pad.getDialog().findViewById(R.id.button_code_0).performClick();
        pad.getDialog().findViewById(R.id.button_search).performClick();
        // the price steps the dialog checks the price against load from the stand-in first
        assertTrue(StandIns.runUntil(() -> {
            if (alert.getDialog() != null) {
                alert.getDialog().findViewById(R.id.button_popup_confirm).performClick();
            }
            return !alert.isAdded();
        }));
        assertRefused();

        // a member's alert that fired: its landing page over the alert records
        activity.getAppSettings().putExtra("is_login", true).putExtra("user_id", "demo").putExtra("password", Util.md5Hex("demo123"));
        controller.pause().resume();
        assertTrue(StandIns.runUntil(activity::hasLaunchIntent));
        // After the type, the extras go in pairs: symbol 700, name TENCENT, price 400.00,
        // condition "2" and a time; the landing page must show the greater-than wording.
        tapPushAlert("2", "symbol", "700", "name", "TENCENT", "price", "400.00", "cond", "2", "time", "2024/01/05 10:00");
        assertTrue(shows(R.id.container_price_alert, "TENCENT"));
        assertTrue(in(R.id.container_price_alert) instanceof PriceAlertLandingFragment);
        assertTrue(shows(R.id.container_price_alert, activity.getString(R.string.price_alert_greater_than)));
    }

    @After
    public void endTradingSession() {
        // Runs after every test, failed ones included, so no trading session carries into the next
        // test.
        TradingSession.close();
    }

    private DialogFragment await(String tag) throws InterruptedException {
        // Requires a DialogFragment that is added and has a view; the tag is named in the failure
        // message.
        assertTrue(tag + " did not show", StandIns.runUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f instanceof DialogFragment && f.isAdded() && f.getView() != null;
        }));
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private DialogFragment opened(Class<?> type) {
        // Returns null when no dialog of that type is shown, and throws ClassCastException if the
        // tagged fragment is not a DialogFragment.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getCanonicalName());
    }

    private void assertRefused() throws InterruptedException {
        // Waits for the latest alert dialog to be showing.
        assertTrue(StandIns.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Price alert service not subscribed", shadowOf(refusal).getMessage().toString());
        // After dismissal the same dialog no longer counts as showing, so a later call waits for a
        // new refusal to appear.
        refusal.dismiss();
    }
}
