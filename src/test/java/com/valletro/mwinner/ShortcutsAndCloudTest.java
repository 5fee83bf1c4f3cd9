package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.PageIntent;
import app.fragment.AACloudFragment;
import app.fragment.HomeFragment;
import app.fragment.MenuEditFragment;
import app.model.Portfolio;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home shortcuts edited (page 101) and shown flagged on home; the AA cloud (page 102)
 * backing a member's latest searches and portfolios up to the data host and restoring them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsAndCloudTest {

    private MainActivity activity;

    @After
    public void logout() {
        TradingSession.close();
    }

    @Before
    public void launch() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setLoginIntent(null);
        assertTrue(StandIns.runUntil(() -> in(R.id.container_body) instanceof HomeFragment));
    }

    private Fragment in(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static int positionOf(Adapter adapter, int pageId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PageIntent && ((PageIntent) item).getIntExtra("page_id", -1) == pageId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void shortcutsChosenShowOnHome() throws Exception {
        assertTrue(StandIns.closeNoticeBox(activity));
        activity.openPage(101);
        StandIns.settle(100);
        Fragment editor = in(R.id.container_body);
        assertTrue(editor instanceof MenuEditFragment);
        // four slots; of the stored shortcuts the detailed quote (0) and the indices (19) are pages
        // of the tabs
        ViewGroup slots = editor.getView().findViewById(R.id.layout_shortcut_preview_container);
        assertEquals(2, slots.getChildCount());
        // each tab's counter tells how many of the shortcuts are its pages
        assertEquals("1", ((TextView) editor.getView().findViewById(R.id.text_view_tab_quote_counter)).getText().toString());
        assertEquals("1", ((TextView) editor.getView().findViewById(R.id.text_view_tab_market_counter)).getText().toString());
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.layout_tab_market_counter_container).getVisibility());

        // the quote tab's chart (8) and latest search (115) fill the slots
        GridView grid = editor.getView().findViewById(R.id.grid_view);
        for (int page : new int[] { 8, 115 }) {
            int at = positionOf(grid.getAdapter(), page);
            grid.performItemClick(null, at, at);
        }
        assertEquals(4, slots.getChildCount());
        editor.getView().findViewById(R.id.button_confirm).performClick();
        StandIns.settle(100);

        assertEquals(Arrays.asList(2, 1, 0, 19, 8, 115),
                AppSettingsStore.loadAppSettings(activity).getIntegerArrayListExtra("menu_shortcut"));
        assertTrue(in(R.id.container_body) instanceof HomeFragment);
        View home = in(R.id.container_body).getView();
        home.findViewById(R.id.layout_main_menu_header_quote).performClick();
        ListView menu = home.findViewById(R.id.section_list_view_menu);
        PageIntent chart = (PageIntent) menu.getAdapter().getItem(positionOf(menu.getAdapter(), 8));
        assertTrue(chart.getBooleanExtra("shortcut", false));
    }

    /** This device, bound to the account by the trading login; the syncing arrows loop, so
     * frames run only as the test moves the clock. */
    private void bindThisDevice() throws Exception {
        TradingSession session = new TradingSession();
        activity = session.activity;
        DeviceSyncTest.bind(session);
        StandIns.settle(50);
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void latestSearchesAndPortfoliosBackedUpAndRestored() throws Exception {
        bindThisDevice();
        // two stocks looked up, three in two of My portfolio's portfolios
        activity.getAppSettings().putIntegerArrayListExtra("latest_search", new ArrayList<>(Arrays.asList(700, 5)));
        portfolios(Arrays.asList(5, 700), Arrays.asList(388));

        run(100);
        assertEquals("700|5", backedUp("LS"));

        // CCB added, the latest searches gone; the cloud counts what went up
        activity.getAppSettings().putIntegerArrayListExtra("latest_search", new ArrayList<>());
        portfolios(Arrays.asList(939, 5, 700), Arrays.asList(388));
        assertEquals(Arrays.asList("2", "3"), run(200));
        assertEquals(Arrays.asList(700, 5), AppSettingsStore.loadAppSettings(activity).getIntegerArrayListExtra("latest_search"));
        ArrayList<Portfolio> restored = AppSettingsStore.loadMyPortfolioHk(activity);
        assertEquals(Arrays.asList(5, 700), restored.get(0).getIntegerArrayListExtra("my_portfolio_list"));
        assertEquals(Arrays.asList(388), restored.get(1).getIntegerArrayListExtra("my_portfolio_list"));
    }

    @Test
    public void aRestoreOpenedFromTheLatestSearchLeavesItsEmptyCloudCopyOut() throws Exception {
        bindThisDevice();
        // an empty latest search backed up: its cloud row has nothing to restore
        activity.getAppSettings().putIntegerArrayListExtra("latest_search", new ArrayList<>());
        run(100);
        assertEquals("", backedUp("LS"));
        activity.getAppSettings().putIntegerArrayListExtra("latest_search", new ArrayList<>(Arrays.asList(700, 5)));

        // the restore opened from the latest search (page 1) restores My portfolio alone
        Bundle args = new Bundle();
        args.putInt("type", 200);
        args.putInt("page", 1);
        activity.handleFullScreenRequest(102, args, R.id.container_surface_2);
        Fragment cloud = in(R.id.container_surface_2);
        ViewGroup rows = cloud.getView().findViewById(R.id.layout_aacloud_list);
        assertTrue(StandIns.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rows.getChildCount() > 0;
        }));
        rows.getChildAt(1).findViewById(R.id.image_view_aacloud_check_restore).performClick();
        cloud.getView().findViewById(R.id.button_confirm_restore).performClick();
        View done = cloud.getView().findViewById(R.id.text_view_restore_proces_is_completed);
        assertTrue(StandIns.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getVisibility() == View.VISIBLE;
        }));
        assertEquals(Arrays.asList(700, 5), activity.getAppSettings().getIntegerArrayListExtra("latest_search"));
    }

    /** Stores the codes of My portfolio's first portfolios, as adding stocks to them does. */
    @SafeVarargs
    private final void portfolios(List<Integer>... codes) {
        ArrayList<Portfolio> mine = AppSettingsStore.loadMyPortfolioHk(activity);
        for (int i = 0; i < codes.length; i++) {
            mine.get(i).putIntegerArrayListExtra("my_portfolio_list", new ArrayList<>(codes[i]));
        }
        activity.savePortfolio(null, mine, null, false);
    }

    /**
     * Opens the AA cloud as the settings page does; confirmed with nothing ticked it asks for a
     * pick; then ticks the latest search and My portfolio and confirms. Gives the two rows' cloud
     * counts as the page opened with them.
     */
    private List<String> run(int mode) throws Exception {
        Bundle args = new Bundle();
        args.putInt("type", mode);
        activity.handleFullScreenRequest(102, args, R.id.container_surface_2);
        Fragment cloud = in(R.id.container_surface_2);
        assertTrue(cloud instanceof AACloudFragment);
        ViewGroup rows = cloud.getView().findViewById(R.id.layout_aacloud_list);
        assertTrue(StandIns.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rows.getChildCount() > 0;
        }));
        View confirm = cloud.getView().findViewById(mode == 100 ? R.id.button_confirm_backup : R.id.button_confirm_restore);
        confirm.performClick();
        assertEquals(activity.getString(mode == 100 ? R.string.aacloud_backup_please_select_item
                : R.string.aacloud_restore_please_select_item),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        List<String> counts = new ArrayList<>();
        for (int row = 0; row < 2; row++) {
            counts.add(((TextView) rows.getChildAt(row).findViewById(R.id.text_view_aacloud_remote_record_qty)).getText().toString());
            rows.getChildAt(row).findViewById(mode == 100 ? R.id.image_view_aacloud_check_backup : R.id.image_view_aacloud_check_restore)
                    .performClick();
        }
        confirm.performClick();
        View done = cloud.getView().findViewById(mode == 100 ? R.id.text_view_backup_finish_message
                : R.id.text_view_restore_proces_is_completed);
        assertTrue(StandIns.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getVisibility() == View.VISIBLE;
        }));
        cloud.getView().findViewById(R.id.button_finish).performClick();
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        StandIns.settle(50);
        return counts;
    }

    /** What the data host holds for this device's type. */
    private static String backedUp(String type) throws Exception {
        String json = DeviceSyncTest.get("/apps/data/iphone/AACloud/GetAACloudBackupByType.ashx?deviceid=" + DeviceSyncTest.ACCOUNT + "&type=" + type);
        return new org.json.JSONObject(json).getJSONObject(type).getString("Content");
    }
}
