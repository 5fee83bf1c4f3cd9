package com.valletro.mwinner;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.fragment.HomeFragment;

import com.valletro.cms.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * Starts the program against the stand-ins (StandIns), waits for home, and goes through the
 * trading login the way a user does: the page asked for opens the login dialog, the disclaimer
 * is agreed, and the page opens once the login chain is done.
 */
final class TradingSession {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** The last session's activity, whose static member session close() ends. */
    private static MainActivity last;

    TradingSession() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        if (MainActivity.appSettings != null) {
            MainActivity.appSettings.removeExtra("aa01");
            MainActivity.appSettings.putExtra("skip_login_disclaimer", false);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        last = activity;
        assertTrue("home did not open", StandIns.runUntil(() -> body() instanceof HomeFragment));
    }

    /**
     * Ends the trading session the static settings hold, and the (empty) member session the
     * trading login installs, so later tests start logged out.
     */
    static void close() {
        if (MainActivity.appSettings != null) {
            MainActivity.appSettings.removeExtra("aa01");
        }
        if (last != null) {
            last.setLoginIntent(null);
            last = null;
        }
    }

    Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** A dialog showing with the tag, the activity's or the page's own (child fragment manager). */
    DialogFragment dialog(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null && body() != null && body().isAdded()) {
            f = body().getChildFragmentManager().findFragmentByTag(tag);
        }
        return f instanceof DialogFragment && f.isAdded() && f.getView() != null ? (DialogFragment) f : null;
    }

    DialogFragment await(String tag) throws Exception {
        assertTrue(tag + " did not show", StandIns.runUntil(() -> dialog(tag) != null));
        return dialog(tag);
    }

    static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
    }

    static void click(Fragment f, int id) {
        click(f.getView(), id);
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    /** Opens a trading page: the login dialog comes first, then the disclaimer; waits for the page. */
    <T extends Fragment> T open(int page, Class<T> screen, String user, String password) throws Exception {
        return open(page, null, screen, user, password);
    }

    <T extends Fragment> T open(int page, android.os.Bundle args, Class<T> screen, String user, String password) throws Exception {
        activity.openPageWithBundle(page, args);
        DialogFragment login = await("UserLoginDialog");
        type(login, R.id.edit_text_username, user);
        type(login, R.id.edit_text_password, password);
        click(login, R.id.button_login);
        agreeDisclaimer();
        assertTrue(screen.getSimpleName() + " did not open", StandIns.runUntil(() -> screen.isInstance(body()) && body().getView() != null));
        return screen.cast(body());
    }

    /** The last request of a command the trading host stand-in received, or null. */
    static Map<String, String> received(String command) {
        synchronized (StandIns.trading) {
            for (int i = StandIns.trading.received.size() - 1; i >= 0; i--) {
                if (command.equals(StandIns.trading.received.get(i).get("command"))) {
                    return StandIns.trading.received.get(i);
                }
            }
        }
        return null;
    }

    void agreeDisclaimer() throws Exception {
        click(await("DisclaimerAgreementDialog"), R.id.button_agree);
    }
}
