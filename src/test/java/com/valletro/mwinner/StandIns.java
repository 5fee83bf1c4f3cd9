package com.valletro.mwinner;

import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Shadows;

import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import asharehost.AShareHost;
import datahost.DataHost;
import feedhost.FeedHost;
import linefeedhost.LineFeedHost;
import tradinghost.TradingHost;

/**
 * Starts the stand-in servers of stubs/ on this machine, once per run, and points the app at them
 * by their settings: data.host and data.host.tls (market-data host), trading.server (trading
 * host), mdf.CCSHost / CCSPort / CCSConnectionType (MDF feed), stream.host (line feed),
 * ashare.stream.url (A-share feed).
 */
final class StandIns {

    private static boolean started;
    private static FeedHost feed;
    private static int feedPort;
    /** The trading host stand-in, whose received requests the trading tests look at. */
    static TradingHost trading;
    private static String tradingUrl;
    private static String dataHost;
    private static String dataHostTls;
    private static int linePort;
    private static int asharePort;

    private StandIns() {
    }

    static synchronized void start() throws Exception {
        // an earlier test's application may still be building its container on the shared pool:
        // let it finish first, so that the container this test starts is the current one
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (!started) {
            dataHost = "127.0.0.1:" + DataHost.start().port();
            dataHostTls = System.getProperty("data.host.tls");
            trading = new TradingHost(Paths.get("stubs/trading-host.txt"));
            tradingUrl = trading.start(0);
            feed = new FeedHost(Paths.get("stubs/feed-host.txt"), 3000);
            feedPort = feed.start(0);
            linePort = new LineFeedHost(Paths.get("stubs/line-feed-host.txt"), 3000).start(0);
            asharePort = new AShareHost(Paths.get("stubs/ashare-host.txt"), 3000).start(0);
            started = true;
        }
        // set on every start: a test of one server alone points its setting at its own stand-in,
        // and a test in another sandbox (its own copy of this class) points them at its own
        System.setProperty("data.host", dataHost);
        System.setProperty("data.host.tls", dataHostTls);
        System.setProperty("stream.host", "127.0.0.1:" + linePort);
        System.setProperty("ashare.stream.url", "ws://127.0.0.1:" + asharePort + "/");
        System.setProperty("trading.server", tradingUrl);
        System.setProperty("mdf.CCSHost", "127.0.0.1");
        System.setProperty("mdf.CCSPort", String.valueOf(feedPort));
        System.setProperty("mdf.CCSConnectionType", "direct");
    }

    /** The MDF feed stand-in the app's market-data container talks to. */
    static FeedHost feed() {
        return feed;
    }

    /** Runs the main looper for the given time, letting answers arrive. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Closes the notice box the start opens over home for the data host's latest notice, as its
     * user does (it takes the back key before the page under it); false if none opened.
     */
    static boolean closeNoticeBox(MainActivity activity) throws InterruptedException {
        androidx.fragment.app.FragmentManager fragments = activity.getSupportFragmentManager();
        if (!runUntil(() -> fragments.findFragmentById(com.valletro.cms.R.id.container_notice_box) != null)) {
            return false;
        }
        fragments.findFragmentById(com.valletro.cms.R.id.container_notice_box).getView()
                .findViewById(com.valletro.cms.R.id.button_notice_box_close).performClick();
        return true;
    }

    /** Runs the main looper, letting the answers of the stand-ins arrive, until done or 20 s. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
