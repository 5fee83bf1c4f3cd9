package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.order.AccountInfoFragment;
import app.order.GreyMarketFragment;
import app.order.MyPortfolioFragment;
import app.order.OrderEntryFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The trading pages on a phone-sized screen: once their data is in, every text of order entry (503),
 * account info (505), the brokerage portfolio (516) and the grey market page (524) is on screen
 * or inside a view that scrolls, and each list on them shows all its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class TradingPagesPhoneTest {

    /** The process-wide layout mode, which a screen of 360 dp or more sets to 5 for later tests too. */
    private final int layoutMode = MainActivity.shortcutCount;

    @After
    public void logout() {
        TradingSession.close();
        MainActivity.shortcutCount = layoutMode;
    }

    /** Whether each parent up to the window shows the view's rect; a parent that scrolls shows all it holds. */
    private static boolean seen(View view) {
        Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View v = view; !r.isEmpty() && v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            ViewGroup p = (ViewGroup) v.getParent();
            r.offset(v.getLeft() - p.getScrollX(), v.getTop() - p.getScrollY());
            if (p instanceof ScrollView || p instanceof NestedScrollView || p instanceof AbsListView
                    || p instanceof RecyclerView || p instanceof ViewPager) {
                r.set(0, 0, p.getWidth(), p.getHeight());
            } else if (!r.intersect(0, 0, p.getWidth(), p.getHeight())) {
                return false;
            }
        }
        return !r.isEmpty();
    }

    /** The shown texts a user can't see, and the shown lists that leave rows out. */
    private static List<String> unseen(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && !((TextView) view).getText().toString().trim().isEmpty() && !seen(view)) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int rows = view instanceof AdapterView ? ((AdapterView<?>) view).getCount()
                    : view instanceof RecyclerView ? ((RecyclerView) view).getAdapter().getItemCount() : 0;
            if (view.isShown() && rows > group.getChildCount()) {
                out.add(view.getResources().getResourceEntryName(view.getId()) + " shows " + group.getChildCount() + " of " + rows + " rows");
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                unseen(group.getChildAt(i), out);
            }
        }
        return out;
    }

    private static String text(TradingSession s, int id) {
        return ((TextView) s.body().getView().findViewById(id)).getText().toString();
    }

    /** Waits for the page's data, then for its texts to be seen. */
    private static void allSeen(TradingSession s, int page, java.util.function.BooleanSupplier loaded) throws Exception {
        if (page != 0) {
            s.activity.openPage(page);
        }
        assertTrue(page + " loaded", StandIns.runUntil(() -> s.body().getView() != null && loaded.getAsBoolean()));
        StandIns.runUntil(() -> unseen(s.body().getView(), new ArrayList<>()).isEmpty());
        assertEquals(s.body().getClass().getSimpleName(), new ArrayList<>(), unseen(s.body().getView(), new ArrayList<>()));
    }

    @Test
    public void everyTextOfTheTradingPagesCanBeSeenOrScrolledTo() throws Exception {
        TradingSession s = new TradingSession();
        OrderEntryFragment entry = s.open(503, OrderEntryFragment.class, "C001", "pass1234");
        OrderEntryTest.code(s, entry, "700");
        allSeen(s, 0, () -> !text(s, R.id.text_view_place_order_total_purchasing_power).isEmpty());
        View total = entry.getView().findViewById(R.id.text_view_place_order_total_purchasing_power);
        assertTrue("the order's total is shown", total.isShown() && seen(total));
        allSeen(s, 505, () -> s.body() instanceof AccountInfoFragment && !s.activity.isDialogShowing() && !text(s, R.id.text_view_ledger_balance_value).isEmpty());
        allSeen(s, 516, () -> s.body() instanceof MyPortfolioFragment && !s.activity.isDialogShowing()
                && ((RecyclerView) s.body().getView().findViewById(R.id.list_view_my_portfolio_holdings)).getAdapter().getItemCount() == 2);
        allSeen(s, 524, () -> s.body() instanceof GreyMarketFragment && !text(s, R.id.text_view_place_order_account_id).isEmpty());
    }
}
