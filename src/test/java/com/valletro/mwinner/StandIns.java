package com.valletro.mwinner;

import android.os.Looper;

import org.robolectric.Shadows;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import asharehost.AShareHost;
import datahost.DataHost;
import feedhost.FeedHost;
import linefeedhost.LineFeedHost;
import tradinghost.TradingHost;

/**
 * Starts the stand-in servers of stubs/ on this machine, once per run, and points the app at them
 * by their settings: data.host (market-data host), trading.server (trading host), mdf.CCSHost /
 * CCSPort / CCSConnectionType (MDF feed), stream.host (line feed), ashare.stream.url (A-share feed).
 */
final class StandIns {

    private static boolean started;
    private static FeedHost feed;
    private static int feedPort;
    /** The trading host stand-in, whose received requests the trading tests look at. */
    static TradingHost trading;
    private static String tradingUrl;

    private StandIns() {
    }

    static synchronized void start() throws Exception {
        if (!started) {
            DataHost.start(); // sets data.host
            trading = new TradingHost(Paths.get("stubs/trading-host.txt"));
            tradingUrl = trading.start(0);
            feed = new FeedHost(Paths.get("stubs/feed-host.txt"), 3000);
            feedPort = feed.start(0);
            int line = new LineFeedHost(Paths.get("stubs/line-feed-host.txt"), 3000).start(0);
            System.setProperty("stream.host", "127.0.0.1:" + line);
            int ashare = new AShareHost(Paths.get("stubs/ashare-host.txt"), 3000).start(0);
            System.setProperty("ashare.stream.url", "ws://127.0.0.1:" + ashare + "/");
            started = true;
        }
        // set on every start: a test of the container alone points the feed setting elsewhere, and
        // a test in another sandbox (its own copy of this class) points them at its own stand-ins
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
