/*
 * Runs the keyword stock search from a fresh MainActivity. It waits for home, opens page 18, and
 * types "HSBC" with Enter. It then polls until the result list fills and checks that the first row
 * carries code 5. Clicking that row must put 5 first in the stored "latest_search" integer list.
 */
package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valletro.cms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.fragment.HomeFragment;
import app.fragment.StockSearchFragment;
import app.model.MarketStatusIntent;

/**
 * Stock search from the start (page 18): a keyword finds the data host's stocks (108), and the
 * picked one leads the stored latest search list.
 */
@RunWith(RobolectricTestRunner.class)
public class StockSearchTest {

    @Test
    public void aPickedResultLeadsTheStoredLatestSearch() throws Exception {
        StandIns.start();
        // The flag is static, so it is reset here and each test builds the activity from the same
        // value whatever ran before it.
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));

        activity.openPage(18);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof StockSearchFragment));
        TextView field = (TextView) body(activity).getView().findViewById(R.id.edit_text_stock_search);
        field.setText("HSBC");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = (ListView) body(activity).getView().findViewById(R.id.list_view);
        assertTrue(StandIns.runUntil(() -> results.getAdapter().getCount() > 0));
        MarketStatusIntent hsbc = (MarketStatusIntent) results.getAdapter().getItem(0);
        assertEquals(5, hsbc.getIntExtra("code", 0));

        results.performItemClick(null, 0, 0);
        assertEquals(Integer.valueOf(5),
                AppSettingsStore.loadAppSettings(activity).getIntegerArrayListExtra("latest_search").get(0));
    }

    /**
     * Looked up afresh each time, because opening a page replaces the fragment in container_body.
     */
    private static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }
}
