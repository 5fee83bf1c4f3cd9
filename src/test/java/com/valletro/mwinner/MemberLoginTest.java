package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.fragment.HomeFragment;
import app.fragment.LoginFragment;
import app.model.AccountInfo;

import com.valletro.cms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;

/**
 * Member login from home's footer against the data host, the relogin (request 4) the app
 * sends when it comes back to the foreground, and the duplicate-login check of a paid member.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        // a new process: the settings and the member session are loaded afresh
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.setLoginIntent(null);
        assertTrue(StandIns.runUntil(() -> in(R.id.container_body) instanceof HomeFragment));
    }

    private Fragment in(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** Logs in through the login page as the user does; answers the dialog the page shows. */
    static AlertDialog login(MainActivity activity, String user, String password) throws Exception {
        activity.findViewById(R.id.button_main_menu_footer_login).performClick();
        StandIns.settle(100);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container_surface);
        assertTrue(page instanceof LoginFragment);
        ((EditText) page.getView().findViewById(R.id.edit_text_user_id)).setText(user);
        ((EditText) page.getView().findViewById(R.id.edit_text_password)).setText(password);
        ShadowAlertDialog.reset();
        page.getView().findViewById(R.id.button_login).performClick();
        assertTrue(StandIns.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loginThenReloginOnReturn() throws Exception {
        AlertDialog dialog = login(activity, "demo", "demo123");
        // the data host grants no paid access: the free member's welcome
        assertEquals(activity.getString(R.string.login_success_free_user_desc),
                Shadows.shadowOf(dialog).getMessage().toString());
        AccountInfo session = activity.getUserSession();
        assertEquals("M1001", session.getStringExtra("member_id"));
        assertFalse(activity.hasFullAccess());
        assertTrue(AppSettingsStore.loadAppSettings(activity).getBooleanExtra("is_login", false));

        // back to the app: the stored login is sent again and its answer replaces the session
        controller.pause().resume();
        assertTrue(StandIns.runUntil(() -> activity.getUserSession() != session));
        assertEquals("M1001", activity.getUserSession().getStringExtra("member_id"));
        assertNotSame(session, activity.getUserSession());
    }

    @Test
    public void reloginRefusedOnReturnLogsOut() throws Exception {
        login(activity, "demo", "demo123").dismiss();
        String dataHost = System.getProperty("data.host");
        // the password is changed on another device
        get(dataHost, "/product/qwmobile/login/changepassword.ashx?username=demo&password="
                + Util.md5Hex("demo123") + "&npassword=" + Util.md5Hex("demo456"));
        try {
            controller.pause().resume();
            assertTrue(StandIns.runUntil(() -> !activity.hasLaunchIntent()));
            assertFalse(AppSettingsStore.loadAppSettings(activity).getBooleanExtra("is_login", true));
        } finally {
            get(dataHost, "/product/qwmobile/login/changepassword.ashx?username=demo&password="
                    + Util.md5Hex("demo456") + "&npassword=" + Util.md5Hex("demo123"));
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        AlertDialog dialog = login(activity, "demo", "wrong");
        assertEquals(activity.getString(R.string.login_fail), Shadows.shadowOf(dialog).getMessage().toString());
        assertFalse(activity.hasLaunchIntent());
        assertEquals(-1, AppSettingsStore.loadAppSettings(activity).getIntExtra("user_access_level", 0));
    }

    @Test
    public void aLoginElsewhereEndsThisOne() throws Exception {
        String dataHost = System.getProperty("data.host");
        HttpServer paid = paidAccess(dataHost);
        System.setProperty("data.host", "127.0.0.1:" + paid.getAddress().getPort());
        try {
            login(activity, "demo", "demo123");
            assertTrue(activity.hasFullAccess());
            // the relogin on return starts the check of a paid member's login
            AccountInfo session = activity.getUserSession();
            controller.pause().resume();
            assertTrue(StandIns.runUntil(() -> activity.getUserSession() != session));

            // the same member logs in on another device
            get(dataHost, "/product/QWMobile/login/login.ashx?username=demo&password=" + Util.md5Hex("demo123"));
            ShadowAlertDialog.reset();
            String duplicate = activity.getString(R.string.cms_duplicate_login);
            assertTrue(StandIns.runUntil(() -> {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && duplicate.equals(Shadows.shadowOf(d).getMessage().toString());
            }));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            StandIns.settle(50);
            assertFalse(activity.hasLaunchIntent());
            assertFalse(AppSettingsStore.loadAppSettings(activity).getBooleanExtra("is_login", true));
        } finally {
            System.setProperty("data.host", dataHost);
            paid.stop(0);
        }
    }

    /**
     * Test-only stand-in for a paid member: passes every request on to the data host and grants
     * the login's answer access level 2 (the data host's members hold none).
     */
    private static HttpServer paidAccess(String dataHost) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + dataHost + exchange.getRequestURI()).openConnection();
            String host = exchange.getRequestHeaders().getFirst("X-Forwarded-Host");
            if (host != null) {
                c.setRequestProperty("X-Forwarded-Host", host);
            }
            // the data host's own status goes back too: an unanswered error would hold the app's
            // request (and, one at a time, every request after it)
            int status = c.getResponseCode();
            byte[] body;
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                body = in == null ? new byte[0]
                        : new String(in.readAllBytes(), "UTF-8").replace("<AL>0</AL>", "<AL>2</AL>").getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static String get(String host, String path) throws Exception {
        try (InputStream in = new URL("http://" + host + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
