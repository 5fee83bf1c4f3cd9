/*
 * Drives a pushed price alert through a live MainActivity. Setup launches the activity to its home
 * page, logs a member in and turns alert sound off. The test then hands the service two pushes
 * that differ only in message text: one while the activity is resumed, which is checked through
 * the latest AlertDialog, and one after pause, which is checked through the posted notification.
 * That notification's saved intent is replayed into the activity and must pass the trading login
 * and disclaimer before page 95 tops the page stack. Teardown closes the trading session that
 * login opened.
 */
package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.fragment.HomeFragment;

import com.valletro.cms.GCMIntentService;
import com.valletro.cms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A price alert pushed to the device (through the GCM stand-in's service) while the app is
 * in the background becomes a notification; tapping it brings the app back and routes the alert
 * (MainActivity.onClick(DialogInterface,int)) to the price alerts page, a client page that asks for
 * the trading login first. In the foreground the alert is shown in a dialog instead.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        // Statics outlive a test, so they are reset to start as a fresh process would.
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.setLoginIntent(null);
        // Setup fails here if the home page never reaches container_body.
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_body) instanceof HomeFragment));
        // the alerts are a member's
        MemberLoginTest.login(activity, "demo", "demo123").dismiss();
        StandIns.settle(50);
        // sound off (Robolectric has no ringtone to play)
        activity.getAppSettings().putExtra("alert_sound", false);
        AppSettingsStore.saveAlertSound(activity, activity.getAppSettings());
        // Keeps the disclaimer dialog in the tapped path, which the test waits for after the
        // trading login.
        activity.getAppSettings().putExtra("skip_login_disclaimer", false);
    }

    @After
    public void endTradingSession() {
        TradingSession.close();
    }

    /**
     * Polls until the tagged fragment is an added DialogFragment with a view, so callers can type
     * into its fields; the assertion message names the missing tag.
     */
    private DialogFragment await(String tag) throws InterruptedException {
        assertTrue(tag + " did not show", StandIns.runUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f instanceof DialogFragment && f.isAdded() && f.getView() != null;
        }));
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Only the message changes between calls, which ties each dialog or notification to the push
     * that caused it.
     */
    private static Intent push(String message) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("CMCCSMessage", message);
        push.putExtra("CMCCSAlertType", "2");
        push.putExtra("AAExt", "P,700,42");
        push.putExtra("Symbol", "700");
        push.putExtra("Name", "TENCENT");
        push.putExtra("Price", "400");
        push.putExtra("Cond", ">=");
        return push;
    }

    @Test
    public void alertInTheBackgroundIsNotifiedAndOpensThePriceAlerts() throws Exception {
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        // in the foreground: a dialog with the alert
        ShadowAlertDialog.reset();
        service.onHandleIntent(push("700 reached 400"));
        assertTrue(StandIns.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("700 reached 400", shadowOf(shown).getMessage().toString());
        shown.dismiss();

        // Out of the foreground, the service posts a notification instead of a dialog.
        controller.pause();
        service.onHandleIntent(push("700 reached 410"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 relies on the foreground push having posted no notification.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("700 reached 410", shadowOf(notification).getContentText().toString());

        // the user taps it
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        // The tap reaches the activity as a new intent before it resumes, as it would from the
        // status bar.
        controller.newIntent(tapped).resume();
        DialogFragment login = await("UserLoginDialog");
        TradingSession.type(login, R.id.edit_text_username, "C001");
        TradingSession.type(login, R.id.edit_text_password, "pass1234");
        TradingSession.click(login, R.id.button_login);
        TradingSession.click(await("DisclaimerAgreementDialog"), R.id.button_agree);
        // Index 0 of page_stack is read as the page now shown.
        assertTrue(StandIns.runUntil(() -> activity.getAppSettings().getIntegerArrayListExtra("page_stack").get(0) == 95));
        // getIntExtra defaults to 0 here, so it stays 0 if the alert's route never chose a tab.
        assertEquals(1, activity.getAppSettings().getIntExtra("price_alert_tab_id", 0));
    }
}
