package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valletro.cms.R;
import com.valletro.mwinner.view.TouchInterceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.fragment.HomeFragment;
import app.fragment.WatchListFragment;
import app.model.MarketStatusIntent;

/**
 * The latest search list (page 1) from the start: it shows the data host's quotes of the stored
 * codes (136), and a reorder made in edit mode (events 20, drop, 21) is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StockListTest {

    @Test
    public void latestSearchShowsQuotesAndStoresAReorder() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        SearchHistoryIntent settings = activity.getLaunchIntent();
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
        MainActivity.launchIntent = null;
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
