/*
 * Starts MainActivity under Robolectric, opens market pages through openPage, and checks the rows
 * each page's ListView holds as Intent extras and how header or button clicks reorder them. The
 * @Before launch resets static activity state, builds the activity and waits for HomeFragment;
 * open then waits through StandIns.runUntil until the page's wrapped adapter has rows. rows strips
 * the list's header views, so row positions count data rows only. The expected numbers come from
 * the data the StandIns hosts serve, so each assertion depends on that fixed data.
 */
package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.SectionedListAdapter2;
import app.fragment.HomeFragment;
import app.model.MarketStatusIntent;

import com.valletro.cms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The market screens opened from home through the app's own navigation, showing
 * what the stand-ins on this machine computed; their sorting rules.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {

    /**
     * Rebuilt before every test; the helpers read the current body page from it each time.
     */
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        // Static flag, so without this reset an earlier test's activity would decide how this one
        // starts.
        MainActivity.initialized = false;
        MainActivity.appSettings = null; // held statically: the forex tab an earlier test chose
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home arrives asynchronously, so until this wait passes, body() may still be null or the
        // landing page.
        assertTrue(StandIns.runUntil(() -> body() instanceof HomeFragment));
    }

    /**
     * The fragment in the body container changes with every openPage, so callers fetch it anew
     * instead of keeping it.
     */
    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** Opens the page and waits until its list holds rows. */
    private ListView open(int page, int listId) throws Exception {
        // The next line reads body().getView() at once, so the page's view must be in place when
        // openPage returns.
        activity.openPage(page);
        ListView list = body().getView().findViewById(listId);
        assertTrue("page " + page + " shows no rows", StandIns.runUntil(() -> rows(list).getCount() > 0));
        return list;
    }

    private static Adapter rows(ListView list) {
        // The lists carry header views, so their adapter is a HeaderViewListAdapter; the wrapped
        // adapter's positions exclude those headers.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static Intent row(ListView list, int position) {
        // Each item is read as an Intent, and the tests take their fields from its extras.
        return (Intent) rows(list).getItem(position);
    }

    private String text(int id) {
        return ((TextView) body().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void indicesShowTheRegionsIndices() throws Exception {
        ListView list = open(19, R.id.bounce_list_view);
        assertEquals(activity.getString(R.string.indices_method_hong_kong), text(R.id.text_view_header));
        // section header, then the Hong Kong indices the dynamic quote host computed
        Intent hsi = row(list, 0);
        assertEquals("HANG SENG INDEX", hsi.getStringExtra("desp"));
        assertEquals(120.3f, hsi.getFloatExtra("change", 0), 1e-3);
        assertEquals(2, rows(list).getCount());
    }

    @Test
    public void aTappedAShareIndexOpensThatIndex() throws Exception {
        // The regions list is read from the app settings, so setting it before open makes the page
        // show A shares.
        activity.getAppSettings().putExtra("indices_regions_id", new int[] {2}); // A shares
        ListView list = open(19, R.id.bounce_list_view);
        int position = 0;
        // Skips rows that are not MarketStatusIntent or carry no symbol, and stops at the first
        // index with one.
        while (!(row(list, position) instanceof MarketStatusIntent)
                || row(list, position).getStringExtra("symbol") == null) {
            position++;
        }
        String symbol = row(list, position).getStringExtra("symbol");
        // performItemClick counts the header views too, so they are added to the adapter position.
        list.performItemClick(null, position + list.getHeaderViewsCount(), 0);
        assertEquals(symbol, activity.getChartSettings().getStringExtra("stock_id"));
    }

    @Test
    public void ahListSortsByCodeOrPremiumBothWays() throws Exception {
        ListView list = open(13, R.id.bounce_list_view);
        // The default order puts 939 first; the A price 7.18 × 1.085 gives 7.7903 HKD, and 7.7903
        // / 4.85 − 1 ≈ 0.6062, the 60.62 checked next.
        assertEquals(939, row(list, 0).getIntExtra("h_symbol", 0));
        // the A price in HKD (7.18 CNY x 1.085) over the H price 4.85
        assertEquals(60.62f, row(list, 0).getFloatExtra("premium", 0), 0.01f);

        View premium = body().getView().findViewById(R.id.button_order_by_premium);
        // Each tap flips the direction: premium sorts descending first, then ascending; code sorts
        // ascending first, then descending.
        premium.performClick();
        assertEquals(3988, row(list, 0).getIntExtra("h_symbol", 0)); // 71.68% first
        premium.performClick();
        assertEquals(939, row(list, 0).getIntExtra("h_symbol", 0));
        View code = body().getView().findViewById(R.id.button_order_by_symbol);
        code.performClick();
        assertEquals(939, row(list, 0).getIntExtra("h_symbol", 0));
        code.performClick();
        assertEquals(3988, row(list, 0).getIntExtra("h_symbol", 0)); // codes descending
    }

    @Test
    public void shortSellingHeadersSortTheList() throws Exception {
        ListView list = open(38, R.id.bounce_list_view);
        SectionedListAdapter2<?, ?> sections = (SectionedListAdapter2<?, ?>) rows(list);
        assertEquals(4, sections.getCount()); // the update time, then three stocks
        body().getView().findViewById(R.id.text_view_sort_code).performClick();
        // Position 0 is the update time, so codes ascending put 5 at 1 and 939 at 3.
        assertEquals(5, row(list, 1).getIntExtra("code", 0));
        assertEquals(939, row(list, 3).getIntExtra("code", 0));
        body().getView().findViewById(R.id.text_view_sort_short_sell_pct).performClick();
        // HSBC 150M of 1,228M turnover, Tencent 560M of 4,695M, CCB 98M of 1,110M
        assertEquals(5, row(list, 1).getIntExtra("code", 0));
        // 150/1228 ≈ 12.2%, 560/4695 ≈ 11.9%, 98/1110 ≈ 8.8%, so the descending order puts 700
        // second.
        assertEquals(700, row(list, 2).getIntExtra("code", 0));
        // Unlike the A/H buttons, a second tap on this header does not reverse the sort.
        body().getView().findViewById(R.id.text_view_sort_short_sell_pct).performClick();
        assertEquals(700, row(list, 1).getIntExtra("code", 0)); // back to the server's order
    }

    /** A view of the title bar, shown. */
    private View titleBar(int id) {
        View view = activity.findViewById(R.id.container_header).findViewById(id);
        // isShown needs the view and all its ancestors visible, so a hidden title bar fails here.
        assertTrue(view.isShown());
        return view;
    }

    @Test
    public void forexRatesAgainstUsdThenHkd() throws Exception {
        ListView list = open(3, R.id.bounce_list_view);
        assertEquals("Forex", ((TextView) titleBar(R.id.text_view_title)).getText().toString());
        assertEquals("EURUSD", row(list, 1).getStringExtra("symbol"));
        assertEquals(1.0829f, row(list, 1).getFloatExtra("last", 0), 1e-4); // 8.46 / 7.812

        titleBar(R.id.button_shortcut_right).performClick(); // Against HKD
        // Switching the base currency reloads the rows asynchronously, hence the wait for USDHKD
        // at row 0.
        assertTrue(StandIns.runUntil(() -> "USDHKD".equals(row(list, 0).getStringExtra("symbol"))));
        assertEquals(7.812f, row(list, 0).getFloatExtra("last", 0), 1e-4);
        titleBar(R.id.button_shortcut_left).performClick(); // Against USD
        assertTrue(StandIns.runUntil(() -> "EURUSD".equals(row(list, 1).getStringExtra("symbol"))));
    }

    @Test
    public void bmpFuturesQuoteJoinsTheLatestFuturesSearches() throws Exception {
        activity.setLoginIntent(null); // no member session of an earlier test
        // Login is attempted only once the application reports its start done.
        assertTrue(StandIns.runUntil(((MWinnerApplication) activity.getApplication())::isStarted));
        // The dialog is dismissed so it does not sit over the pages opened next.
        MemberLoginTest.login(activity, "demo", "demo123").dismiss();
        activity.openPage(63);
        // Advances the main looper's clock so posts delayed up to 500 ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a member's pages load then
        ListView list = body().getView().findViewById(R.id.list_view_bmp_futures);
        // the HSI contracts' delayed quotes, with their index from the container's futures mapping
        assertTrue(StandIns.runUntil(() -> rows(list).getCount() == 2));
        assertEquals("100101", row(list, 0).getStringExtra("symbol"));
        assertEquals("110000", row(list, 0).getStringExtra("underlying_index"));

        // the second contract's real-time button: its quote, kept as a latest futures search
        rows(list).getView(1, null, list).findViewById(R.id.button_future_real_time).performClick();
        // The tap leaves one row, whose data_type R marks the real-time quote.
        assertTrue(StandIns.runUntil(() -> rows(list).getCount() == 1 && "R".equals(row(list, 0).getStringExtra("data_type"))));
        assertEquals(17318f, row(list, 0).getFloatExtra("last", 0), 0.1f);
        activity.openPage(67);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView searches = body().getView().findViewById(R.id.bounce_list_view);
        // The adapter is checked first because rows() casts it and would fail while it is still
        // null.
        assertTrue(StandIns.runUntil(() -> searches.getAdapter() != null && rows(searches).getCount() == 2));
        assertEquals("HSI", row(searches, 0).getStringExtra("code"));
        assertEquals("100102", row(searches, 1).getStringExtra("code"));
        // Ends logged out so later tests do not inherit this member session.
        activity.setLoginIntent(null);
    }

    @Test
    public void futuresDemoPageForNonSubscribers() throws Exception {
        // The launch cleared the session, so this page shows the demo fragment.
        activity.openPage(66);
        assertTrue(body() instanceof app.fragment.RtFutureDemoFragment);
        WebView web = body().getView().findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // the theme picks the page's style (themes 0 to 3: styles 3, 4, 6, 5)
        int language = activity.getAppSettings().getIntExtra("language", 2);
        // With Util.themeIndex 2 the style is 6; language falls back to 2 when the settings hold
        // none.
        assertEquals(AppUrls.productFuturesDemoUrl + "&style=" + new int[] { 3, 4, 6, 5 }[Util.themeIndex] + "&language="
                + AppUrls.languageCodes[language], url);
    }
}
