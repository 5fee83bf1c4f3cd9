package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.fragment.HomeFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/**
 * Job 6 from the start: a member's device, bound in an earlier session, is registered with the data
 * host when the next start's relogin succeeds (268), the latest search saved in the earlier run is
 * there after the new start, and the member's latest searches go up to the device's cloud
 * watchlist once a minute while the app is in front; a trading login binds the account (432) and
 * brings its portfolio and latest searches back from the cloud watchlist.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {

    private static final String WATCHLIST = "/snapshot/broker/mobileapp/managewatchlist2.ashx";

    @After
    public void reset() {
        TradingSession.close();
        MainActivity.launchIntent = null;
        MainActivity.initialized = false;
    }

    private static ActivityController<MainActivity> start() throws Exception {
        // a new process: the settings and the member session are loaded afresh
        MainActivity.initialized = false;
        MainActivity.launchIntent = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        return controller;
    }

    private static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void deviceRegisteredAndLatestSearchKeptAndSynced() throws Exception {
        StandIns.start();
        MainActivity first = start().get();
        first.setLoginIntent(null);
        MemberLoginTest.login(first, "demo", "demo123").dismiss();
        StandIns.settle(50);
        // the device id bound in an earlier session, and a stock looked up as the search page does
        first.getLaunchIntent().putExtra("aa_device_id", "D66");
        AppSettingsStore.saveDeviceId(first, first.getLaunchIntent());
        first.getLaunchIntent().addLatestSearch(700);
        AppSettingsStore.saveLatestSearch(first, first.getLaunchIntent());
        assertEquals("1", get("/apps/data/iphone/getdevicealert.ashx?deviceid=D66"));
        first.setLoginIntent(null);

        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        try {
            assertEquals(Integer.valueOf(700), activity.getLaunchIntent().getIntegerArrayListExtra("latest_search").get(0));
            // the stored login is sent again; its answer registers the device (all alerts off)
            assertTrue(StandIns.runUntil(() -> activity.getUserSession() != null));
            assertTrue(StandIns.runUntil(() -> !"1".equals(get("/apps/data/iphone/getdevicealert.ashx?deviceid=D66"))));
            assertEquals("D66;0;0;0;0;0;0", get("/apps/data/iphone/getdevicealert.ashx?deviceid=D66"));

            // back in front as a member: a minute later the latest searches are in the cloud
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            String read = WATCHLIST + "?action=0&type=1&acc_id=D66";
            assertTrue(StandIns.runUntil(() -> get(read).contains("<Symbol1>00700.HK</Symbol1>")));
        } finally {
            activity.setLoginIntent(null);
        }
    }

    @Test
    public void theAccountsListsComeBackWhenTheTradingLoginBindsIt() throws Exception {
        StandIns.start();
        // the account's portfolio (type 0) and latest search (type 1), saved from another device
        String account = "A" + Math.abs("C001".hashCode());
        get(WATCHLIST + "?action=1&type=0&acc_id=" + account + "&symbol_list=00388.HK");
        get(WATCHLIST + "?action=1&type=1&acc_id=" + account + "&symbol_list=00005.HK");

        TradingSession s = new TradingSession();
        s.open(505, app.order.AccountInfoFragment.class, "C001", "pass1234");
        assertTrue(StandIns.runUntil(() -> Integer.valueOf(5).equals(first(
                AppSettingsStore.loadAppSettings(s.activity).getIntegerArrayListExtra("latest_search")))));
        assertEquals(account, MainActivity.launchIntent.getStringExtra("aa_device_id"));
        assertTrue(StandIns.runUntil(() -> Integer.valueOf(388).equals(first(
                AppSettingsStore.loadGroupedMyPortfolioHk(s.activity).getIntegerArrayListExtra("my_portfolio_list")))));
    }

    private static Integer first(java.util.List<Integer> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static String get(String path) {
        try (InputStream in = new URL("http://" + System.getProperty("data.host") + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
