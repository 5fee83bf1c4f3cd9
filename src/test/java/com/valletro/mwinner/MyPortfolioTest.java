package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.adapter.PortfolioPagerAdapter2;
import app.fragment.HomeFragment;
import app.fragment.MyPortfolioFragment;
import app.fragment.MyPortfolioFragment2;
import app.fragment.StockSearchFragment;
import app.model.MarketStatusIntent;

/**
 * My portfolio watchlists from the start (page 2): a stock found through the first portfolio's add
 * page (18) goes into the portfolio, which keeps it in the store.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPortfolioTest {

    @Test
    public void aStockAddedToTheFirstPortfolioIsStored() throws Exception {
        // a new page holds an empty portfolio: its add button opens the add page
        MainActivity activity = myPortfolio();
        // the title bar: the portfolio's title with its arrow (tapped to switch portfolio)
        assertTrue(activity.findViewById(R.id.container_header).findViewById(R.id.image_view_title_arrow).isShown());
        find(activity, R.id.button_add_stock).performClick();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof StockSearchFragment));

        TextView field = (TextView) body(activity).getView().findViewById(R.id.edit_text_stock_search);
        field.setText("HSBC");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = (ListView) body(activity).getView().findViewById(R.id.list_view);
        assertTrue(StandIns.runUntil(() -> results.getAdapter().getCount() > 0));
        View row = results.getAdapter().getView(0, null, results);
        row.findViewById(R.id.button_add).performClick();

        assertEquals(Arrays.asList(5), AppSettingsStore.loadMyPortfolioHk(activity).get(0)
                .getIntegerArrayListExtra("my_portfolio_list"));
    }

    /** The list header names the figure of the sort mode: today's low (9) shows its % from the 52-week low. */
    @Test
    public void theTodayLowSortModeHeadsItsFigureAsPercentFromThe52WeekLow() throws Exception {
        MainActivity activity = myPortfolio();
        ViewPager pager = body(activity).getView().findViewById(R.id.view_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            ((PortfolioPagerAdapter2) pager.getAdapter()).updateSortMode(activity, page, 9);
        }
        assertEquals("% from 52-week low",
                ((TextView) pager.findViewById(R.id.text_view_sort_data_field_2)).getText().toString());
    }

    /** My US portfolio (100): a stock opened in its list asks the feed for that stock's chart. */
    @Test
    public void aStockSelectedInTheUsPortfolioAsksForItsOwnChart() throws Exception {
        MainActivity activity = home();
        activity.openPage(100);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof MyPortfolioFragment2 && body(activity).isResumed()));
        // the feed is up (as the application tells at its start): the page starts its chart streamer
        activity.dispatchEvent(19);
        int asked = StandIns.feed().received.size();
        MarketStatusIntent stock = new MarketStatusIntent();
        stock.putExtra("code", "00005"); // the page's rows hold their codes as text
        ((MyPortfolioFragment2) body(activity)).onDataSelected(stock);
        assertTrue(StandIns.runUntil(() -> StandIns.feed().received.subList(asked, StandIns.feed().received.size())
                .contains("17201 5")));
    }

    /** The program started as Android starts it, at its home page. */
    private static MainActivity home() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        return activity;
    }

    /** My portfolio (page 2), opened from home, once its empty portfolio shows its add button. */
    private static MainActivity myPortfolio() throws Exception {
        MainActivity activity = home();
        activity.openPage(2);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof MyPortfolioFragment
                && find(activity, R.id.button_add_stock) != null));
        return activity;
    }

    private static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** A view of the body page, once the page's pager has laid it out. */
    private static View find(MainActivity activity, int id) {
        View root = body(activity).getView();
        if (root == null) {
            return null;
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View view = root.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }
}
