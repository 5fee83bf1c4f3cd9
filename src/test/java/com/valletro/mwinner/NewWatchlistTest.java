package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.fragment.HomeFragment;
import app.watchlist.WatchlistFragment;
import app.watchlist2.WatchlistEditFragment;

/**
 * The newer watchlist's editor from the start (page 113): a stock found through its search dialog
 * (StockSearchViewModel, the stock search host) and ticked joins the list, and saving stores it
 * as the latest search. My watchlist (116), in portrait and in landscape, from the bottom bar.
 * The latest search (115) on a phone: an opened row's day chart.
 */
@RunWith(RobolectricTestRunner.class)
public class NewWatchlistTest {

    @Test
    public void aStockPickedInTheSearchDialogIsStoredWithTheList() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickTencentInTheEditor(activity);

        // saving (59) stores the edited list as the latest search
        activity.dispatchToFragments(59, null);
        assertEquals(Arrays.asList(700),
                AppSettingsStore.loadAppSettings(activity).getIntegerArrayListExtra("latest_search"));
    }

    /** A stock picked in the editor (113) outlives a pause and resume before saving. */
    @Test
    public void aPickStaysInTheEditorOverAPauseAndIsStored() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        pickTencentInTheEditor(activity);

        // the app goes to the background and comes back, then the list is saved (59)
        controller.pause().resume();
        activity.dispatchToFragments(59, null);
        assertEquals(Arrays.asList(700),
                AppSettingsStore.loadAppSettings(activity).getIntegerArrayListExtra("latest_search"));
    }

    @Test
    public void myWatchlistShowsItsEmptyLabelThenTheStocksAdded() throws Exception {
        myWatchlist();
    }

    @Test
    @Config(qualifiers = "land")
    public void myWatchlistInLandscape() throws Exception {
        myWatchlist();
    }

    /**
     * My watchlist (116) from the bottom bar: empty, it shows its label; its add button opens the
     * editor (114), where 700 and 5 are picked and saved, and back on the list both show.
     */
    private static void myWatchlist() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        ((ViewGroup) activity.findViewById(R.id.menu)).getChildAt(0).performClick();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof WatchlistFragment && body(activity).getView() != null));
        View page = body(activity).getView();
        assertTrue(page.findViewById(R.id.layout_portfolio_all_market_empty_container).isShown());
        assertEquals("Your portfolio is empty", ((TextView) page.findViewById(R.id.text_view_all_market_empty_label)).getText().toString());

        page.findViewById(R.id.layout_portfolio_add_btn_container).performClick();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof WatchlistEditFragment));
        activity.dispatchToFragments(24, null);
        assertTrue(StandIns.runUntil(() -> dialog(activity) != null && dialog(activity).getView() != null));
        View search = dialog(activity).getView();
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_view_stock_search);
        for (String[] stock : new String[][] {{"TENCENT", "00700"}, {"HSBC", "00005"}}) {
            ((TextView) search.findViewById(R.id.edit_text_stock_search)).setText(stock[0]);
            RecyclerView.ViewHolder row = results.getAdapter().createViewHolder(results, 0);
            assertTrue(StandIns.runUntil(() -> results.getAdapter().getItemCount() > 0 && bound(results, row)
                    .equals(stock[1])));
            row.itemView.findViewById(R.id.image_view_stock_selector).performClick();
        }
        search.findViewById(R.id.text_view_close).performClick();
        activity.dispatchToFragments(59, null);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof WatchlistFragment && body(activity).getView() != null));
        View list = body(activity).getView();
        RecyclerView rows = list.findViewById(R.id.recyclerview_watch_list);
        assertTrue(StandIns.runUntil(() -> laidOut(list).contains("|TENCENT|") && texts(rows).contains("|HSBC HOLDINGS|")));
        assertFalse(list.findViewById(R.id.layout_portfolio_all_market_empty_container).isShown());
    }

    /**
     * Latest search (115) on a phone, after 700 is looked up on quote detail: the rows of 700 and
     * 1, opened by their expand box, show the day line of the feed's trades, as rows and zoomed
     * (the title bar's Zoom); the closed row of 600000 shows no chart.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOpenedLatestSearchRowShowsItsDayChartOnAPhone() throws Exception {
        StandIns.start();
        MainActivity.appSettings = null;
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.closeNoticeBox(activity);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        activity.openPage(0);
        StandIns.settle(500);
        QuoteScreensPhoneTest.enter(activity, "700");
        assertTrue(StandIns.runUntil(() -> texts(body(activity).getView()).contains("|TENCENT|")));
        activity.openPage(115);
        assertTrue(StandIns.runUntil(() -> row(activity, "TENCENT") != null && row(activity, "CKH HOLDINGS") != null));
        row(activity, "TENCENT").findViewById(R.id.layout_btn_expand_bow_container).performClick();
        row(activity, "CKH HOLDINGS").findViewById(R.id.layout_btn_expand_bow_container).performClick();
        // the list's first layout, then the other one, which the title bar's Zoom puts in new rows
        View shown = null;
        for (int mode = 0; mode < 2; mode++) {
            View before = shown;
            // each line ends at its third bar, the feed's last trade: 700 at 386.40, 1 at 38.90
            assertTrue(StandIns.runUntil(() -> row(activity, "TENCENT") != before
                    && drawsTheDay(activity, "TENCENT", 386.40f) && drawsTheDay(activity, "CKH HOLDINGS", 38.90f)));
            assertFalse(row(activity, "SPD BANK").findViewById(R.id.layout_chart).isShown());
            shown = row(activity, "TENCENT");
            activity.findViewById(R.id.button_zoom).performClick();
        }
        MainActivity.appSettings = null;
        MainActivity.shortcutCount = 4;
    }

    /** The list's row that shows the name. */
    /** From home, the editor (113) picks 00700 through its search dialog (the stock search host). */
    private static void pickTencentInTheEditor(MainActivity activity) throws Exception {
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        activity.openPage(113);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof WatchlistEditFragment));
        activity.dispatchToFragments(24, null);
        assertTrue(StandIns.runUntil(() -> dialog(activity) != null && dialog(activity).getView() != null));
        View search = dialog(activity).getView();
        ((TextView) search.findViewById(R.id.edit_text_stock_search)).setText("TENCENT");
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_view_stock_search);
        assertTrue(StandIns.runUntil(() -> results.getAdapter().getItemCount() > 0));
        RecyclerView.ViewHolder row = results.getAdapter().createViewHolder(results, 0);
        results.getAdapter().bindViewHolder(row, 0);
        assertEquals("00700", ((TextView) row.itemView.findViewById(R.id.text_view_symbol)).getText().toString());
        row.itemView.findViewById(R.id.image_view_stock_selector).performClick();
        search.findViewById(R.id.text_view_close).performClick();
    }

    private static View row(MainActivity activity, String name) {
        RecyclerView rows = body(activity).getView() == null ? null : body(activity).getView().findViewById(R.id.recyclerview_watch_list);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).startsWith(name + "|")) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the screen shows the row's chart line through the price at the third bar. */
    private static boolean drawsTheDay(MainActivity activity, String name, float last) {
        GraphicalView chart = (GraphicalView) ((ViewGroup) row(activity, name).findViewById(R.id.layout_chart)).getChildAt(0);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        Rect seen = new Rect();
        if (!chart.getGlobalVisibleRect(seen) || seen.height() < chart.getHeight()) {
            return false;
        }
        int x = seen.left + chart.toScreenX(2);
        int y = seen.top + (int) Math.round(chart.toScreenY(last));
        int line = activity.getResources().getColor(R.color.graph_line);
        boolean near = false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                near |= seen.contains(x + dx, y + dy) && bitmap.getPixel(x + dx, y + dy) == line;
            }
        }
        return near;
    }

    /** The symbol the search list's first row shows. */
    private static String bound(RecyclerView results, RecyclerView.ViewHolder row) {
        results.getAdapter().bindViewHolder(row, 0);
        return ((TextView) row.itemView.findViewById(R.id.text_view_symbol)).getText().toString();
    }

    /** The texts of a page once laid out on a phone's screen. */
    private static String laidOut(View page) {
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1920);
        return texts(page);
    }

    /**
     * As in a new process: the view models' factory is static and would keep an earlier test's
     * application, whose stored portfolios the watchlist would read.
     */
    @Before
    public void newViewModelFactory() throws Exception {
        Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The static settings outlive the test: a later start would reopen the bottom bar's page. */
    @After
    public void forgetLastPage() {
        if (MainActivity.appSettings != null) {
            MainActivity.appSettings.removeExtra("last_access_page");
        }
    }

    /** The texts a view shows, each followed by "|". */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) body(activity).getChildFragmentManager()
                .findFragmentByTag(WatchlistEditFragment.class.getCanonicalName());
    }

    private static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }
}
