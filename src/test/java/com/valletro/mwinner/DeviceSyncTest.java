package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fragment.HomeFragment;
import app.order.AccountInfoFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/**
 * From the start: a trading login binds the device to the account (432) and brings its
 * portfolio and latest searches back from the cloud watchlist; the member's relogin on return
 * registers the bound device with the data host (268), the member's latest searches go up to the
 * device's cloud watchlist once a minute while the app is in front, and the latest search is there
 * after a new start.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {

    static final String WATCHLIST = "/snapshot/broker/mobileapp/managewatchlist2.ashx";
    /** The device id the trading host's binding (432) gives account C001. */
    static final String ACCOUNT = "A" + Math.abs("C001".hashCode());

    @After
    public void reset() {
        TradingSession.close();
        MainActivity.appSettings = null;
        MainActivity.initialized = false;
    }

    private static ActivityController<MainActivity> start() throws Exception {
        // a new process: the settings and the member session are loaded afresh
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        return controller;
    }

    private static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void theTradingLoginBindsTheDeviceWhichIsRegisteredAndSynced() throws Exception {
        StandIns.start();
        // the account's portfolio (type 0), saved from another device
        get(WATCHLIST + "?action=1&type=0&acc_id=" + ACCOUNT + "&symbol_list=00388.HK");
        TradingSession s = new TradingSession();
        bind(s);
        assertEquals(ACCOUNT, MainActivity.appSettings.getStringExtra("aa_device_id"));
        assertTrue(StandIns.runUntil(() -> Integer.valueOf(388).equals(first(
                AppSettingsStore.loadGroupedMyPortfolioHk(s.activity).getIntegerArrayListExtra("my_portfolio_list")))));
        // back in the app, the member's stored login is sent again and its answer registers the
        // bound device (all alerts off)
        s.controller.pause().resume();
        String alerts = "/apps/data/iphone/getdevicealert.ashx?deviceid=" + ACCOUNT;
        assertTrue(StandIns.runUntil(() -> (ACCOUNT + ";0;0;0;0;0;0").equals(get(alerts))));

        // a stock looked up as the search page does: a minute later the member's latest searches
        // are in the cloud, and the next start loads them
        s.activity.getAppSettings().addLatestSearch(700);
        AppSettingsStore.saveLatestSearch(s.activity, s.activity.getAppSettings());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String read = WATCHLIST + "?action=0&type=1&acc_id=" + ACCOUNT;
        assertTrue(StandIns.runUntil(() -> get(read).contains("<Symbol1>00700.HK</Symbol1>")));
        s.activity.setLoginIntent(null);
        assertEquals(Integer.valueOf(700), start().get().getAppSettings().getIntegerArrayListExtra("latest_search").get(0));
    }

    /**
     * The trading login binds this device to account C001 (432) and brings back the latest search
     * the account saved from another device (5); once the account page has loaded, back home, where
     * the member session the trading login left is logged out and the member logs in.
     */
    static void bind(TradingSession s) throws Exception {
        get(WATCHLIST + "?action=1&type=1&acc_id=" + ACCOUNT + "&symbol_list=00005.HK");
        AccountInfoFragment info = s.open(505, AccountInfoFragment.class, "C001", "pass1234");
        TextView balance = info.getView().findViewById(R.id.text_view_ledger_balance_value);
        assertTrue(StandIns.runUntil(() -> !s.activity.isDialogShowing() && balance.length() > 0 && Integer.valueOf(5).equals(
                first(AppSettingsStore.loadAppSettings(s.activity).getIntegerArrayListExtra("latest_search")))));
        s.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(StandIns.runUntil(() -> body(s.activity) instanceof HomeFragment));
        // the user's touches keep the trading session from idling out (Robolectric's clicks don't
        // pass through the activity)
        s.activity.onUserInteraction();
        s.activity.findViewById(R.id.button_main_menu_footer_login).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.settle(100);
        MemberLoginTest.login(s.activity, "demo", "demo123").dismiss();
    }

    private static Integer first(java.util.List<Integer> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    static String get(String path) {
        try (InputStream in = new URL("http://" + System.getProperty("data.host") + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
