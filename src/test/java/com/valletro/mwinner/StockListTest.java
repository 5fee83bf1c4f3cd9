package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valletro.cms.R;
import com.valletro.mwinner.view.TouchInterceptor;
import com.valletro.struc.Market;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.fragment.HomeFragment;
import app.fragment.WatchListFragment;
import app.model.MarketStatusIntent;

/**
 * The latest search list (page 1) from the start: it shows the data host's quotes of the stored
 * codes (136), and a reorder made in edit mode (events 20, drop, 21) is stored. The index, industry
 * and ETF lists (pages 10 to 12) list the stocks of the category picked.
 */
@RunWith(RobolectricTestRunner.class)
public class StockListTest {

    @Test
    public void latestSearchShowsQuotesAndStoresAReorder() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        SearchHistoryIntent settings = activity.getAppSettings();
        settings.getIntegerArrayListExtra("latest_search").clear();
        settings.addLatestSearch(5);
        settings.addLatestSearch(700);
        AppSettingsStore.saveLatestSearch(activity, settings);

        activity.openPage(1);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof WatchListFragment && row(activity, 0) != null));
        // newest search first, each row with the host's last price
        assertEquals(700, row(activity, 0).getIntExtra("code", 0));
        assertEquals(380.2f, row(activity, 0).getFloatExtra("last", 0), 0.001f);
        assertEquals(5, row(activity, 1).getIntExtra("code", 0));

        activity.dispatchToFragments(20, null);
        ((TouchInterceptor.DropListener) body(activity)).drop(0, 1);
        activity.dispatchToFragments(21, null);
        assertEquals(Arrays.asList(5, 700),
                AppSettingsStore.loadAppSettings(activity).getIntegerArrayListExtra("latest_search"));
    }

    @Test
    public void aShareListsAndAStocksWarrantsAndCbbcsShowTheirRows() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        // the A-share latest search and index constituents, each row drawn with its period mark
        for (int page : new int[] { 76, 80 }) {
            activity.openPage(page);
            assertTrue("page " + page, StandIns.runUntil(() -> row(activity, 0) != null));
        }
        // the warrants (page 16) and CBBCs (17) of the stock typed into the page's code field
        for (int page : new int[] { 16, 17 }) {
            activity.openPage(page);
            StandIns.settle(500);
            activity.findViewById(R.id.text_view_related_stock_input).performClick();
            StandIns.settle(200);
            StockInputDialogFragment picker = (StockInputDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(StockInputDialogFragment.class.getCanonicalName());
            EditText input = picker.getDialog().findViewById(R.id.edit_text_input_code);
            input.setText("700");
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            int warrant = page == 16 ? 12345 : 56789;
            assertTrue("page " + page, StandIns.runUntil(() -> row(activity, 0) != null
                    && row(activity, 0).getIntExtra("code", 0) == warrant));
        }
    }

    @Test
    public void constituentPagesListTheStocksOfTheCategoryPicked() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null; // held statically: an earlier test's stored login would log in again
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setLoginIntent(null); // no member session of an earlier test
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment
                && ((MWinnerApplication) activity.getApplication()).isStarted()));
        MemberLoginTest.login(activity, "demo", "demo123").dismiss();
        // the container's reference data loaded, the ETFs' stock lists last
        MWinnerApplication app = (MWinnerApplication) activity.getApplication();
        assertTrue(StandIns.runUntil(() -> {
            java.util.Map<CharSequence, Object> etfs = app.getSdk().getDataMaster("etfInfo", Market.HK).getEntries();
            return etfs.keySet().stream().anyMatch(key -> Util.getListFromMap(etfs, key) != null);
        }));

        // the categories of the container's reference data on the title-bar button, two picks a page
        open(activity, 10);
        pick(activity, "HS CHINA ENT INDEX", Arrays.asList(939, 3988));
        pick(activity, "HANG SENG INDEX", Arrays.asList(1, 5, 700, 939, 1299, 3988));
        assertEquals(38.9f, row(activity, 0).getFloatExtra("last", 0), 0.001f);
        open(activity, 11);
        pick(activity, "INFORMATION TECHNOLOGY", Arrays.asList(700, 992));
        pick(activity, "FINANCIALS", Arrays.asList(5, 939, 3988, 1299));
        open(activity, 12);
        pick(activity, "EQUITY ETF", Arrays.asList(2800));
        pick(activity, activity.getString(R.string.watchlist_all), Arrays.asList(2800));
        assertEquals(18.36f, row(activity, 0).getFloatExtra("last", 0), 0.001f);
        // the ETFs' NAV conversion loaded the rates of the container's conversion data
        assertEquals(7.812f, activity.getCurrencyRate("USD", "HKD"), 0.0001f);
        activity.setLoginIntent(null);
    }

    private static void open(MainActivity activity, int page) {
        activity.openPage(page);
        // the page builds its categories in the refresh its resume posts 500 ms on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Picks the category on the page's title-bar button; the page then lists the stocks with their
     * quotes (the rows of the category shown before may stay until the answer comes).
     */
    private static void pick(MainActivity activity, String category, List<Integer> stocks) throws Exception {
        List<Object> items = new ArrayList<Object>();
        ListView[] popup = new ListView[1];
        assertTrue(StandIns.runUntil(() -> {
            // tapped again while no popup shows (the page's categories not built yet)
            android.widget.PopupWindow shown = shadowOf(activity.getApplication()).getLatestPopupWindow();
            if (shown == null || !shown.isShowing()) {
                activity.findViewById(R.id.button_shortcut_left).performClick();
                return false;
            }
            popup[0] = shown.getContentView().findViewById(R.id.list_view);
            items.clear();
            for (int i = 0; i < popup[0].getAdapter().getCount(); i++) {
                items.add(popup[0].getAdapter().getItem(i));
            }
            return items.contains(category);
        }));
        int position = items.indexOf(category);
        popup[0].performItemClick(popup[0].getAdapter().getView(position, null, popup[0]), position, position);
        List<Integer> codes = new ArrayList<Integer>();
        StandIns.runUntil(() -> {
            codes.clear();
            for (int i = 0; row(activity, i) != null && row(activity, i).getFloatExtra("last", 0) > 0; i++) {
                codes.add(row(activity, i).getIntExtra("code", 0));
            }
            return codes.equals(stocks);
        });
        // the title bar's sub title names the category shown
        assertEquals(category, ((TextView) activity.findViewById(R.id.layout_title).findViewById(R.id.text_view_sub_title))
                .getText().toString());
        assertEquals(stocks, codes);
    }

    private static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * The index-th stock row of the list (the list's adapter holds section headers too), each row
     * drawn by the adapter as the list draws it.
     */
    private static MarketStatusIntent row(MainActivity activity, int index) {
        ListView list = (ListView) body(activity).getView().findViewById(R.id.bounce_list_view);
        int found = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            list.getAdapter().getView(i, null, list);
            if (item instanceof MarketStatusIntent && found++ == index) {
                return (MarketStatusIntent) item;
            }
        }
        return null;
    }
}
