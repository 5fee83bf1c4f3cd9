/*
 * Builds the market-data container the way the application's start-up does, but points its feed
 * connection at a local FeedHost stub through system properties, then drives screens through a
 * BaseController subclass that collects the models and property changes it is handed. Tests wait
 * by polling: waitFor idles the Robolectric main looper and sleeps until a condition on the stub's
 * received log or the controller's lists holds. Setup saves the three feed properties before
 * overwriting them and teardown turns realtime off, stops the stub and restores them. The last
 * test builds no delegate and uses no feed.
 */
package com.valletro.dataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.chart3.StockChartInfo;
import app.container.AppContainer;
import app.container.CachedAppContainer;
import app.market.StockDataProvider;
import app.model3.AbstractModel;
import app.model3.PropertyEvent;
import com.valletro.struc.Market;
import controller.BaseController;
import feedhost.FeedHost;
import request.ChartRequest;
import request.LevelRequest;
import ubdg.UbdgTaskRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * The market-data container built as the Application builds it, against the feed stand-in: it
 * connects, subscribes, and quotes reach the quote models a screen's controller holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerTest {

    private static final String[] FEED_SETTINGS = {"mdf.CCSHost", "mdf.CCSPort", "mdf.CCSConnectionType"};
    private FeedHost feed;
    private AppContainer delegate;
    /**
     * saved[i] holds the value FEED_SETTINGS[i] had before the test, or null when it was unset.
     */
    private final String[] saved = new String[FEED_SETTINGS.length];

    @Before
    public void startFeed() throws Exception {
        for (int i = 0; i < saved.length; i++) {
            saved[i] = System.getProperty(FEED_SETTINGS[i]);
        }
        feed = new FeedHost(Paths.get("stubs/feed-host.txt"), 300);
        // start(0) returns the port the stub actually listens on, which the properties below then
        // name.
        int port = feed.start(0);
        // The container's feed connection follows these mdf.* properties, so it reaches the stub
        // on loopback rather than the hosts named in its own properties.
        System.setProperty("mdf.CCSHost", "127.0.0.1");
        System.setProperty("mdf.CCSPort", String.valueOf(port));
        System.setProperty("mdf.CCSConnectionType", "direct");
    }

    @After
    public void stopFeed() throws Exception {
        // The delegate is null when a test never built the container, as in the last test, or
        // failed before assigning it.
        if (delegate != null) {
            delegate.disableRealtime();
        }
        feed.stop();
        for (int i = 0; i < saved.length; i++) {
            // System.setProperty throws on a null value, so a property that was unset before the
            // test is cleared instead.
            if (saved[i] == null) {
                System.clearProperty(FEED_SETTINGS[i]);
            } else {
                System.setProperty(FEED_SETTINGS[i], saved[i]);
            }
        }
    }

    /** What MWinnerApplication's start-up task does with the container. */
    private CachedAppContainer buildContainer() throws Exception {
        // Each build gets a fresh temporary directory as the application's home.
        final String home = Files.createTempDirectory("container").toString();
        Properties appProps = new Properties();
        appProps.setProperty("app.i18n.locale", "eng");
        CachedAppContainer sdk = new CachedAppContainer(appProps) {
            @Override
            public String getAppHome() {
                return home;
            }

            // Posted work runs at once on the calling thread, so it has finished when post
            // returns; the returned future is always null.
            @Override
            public Future<?> post(Runnable runnable) {
                runnable.run();
                return null;
            }
        };
        Properties sdkProps = new Properties();
        sdkProps.setProperty("CCSHost", "chart.example");
        sdkProps.setProperty("CCSPort", "443");
        sdkProps.setProperty("mdf.config.url", "/config/mdf.mobility.properties");
        sdkProps.setProperty("initialMode", String.valueOf(0));
        sdkProps.setProperty("CCSConnectionType", "auto");
        // Defaults are registered and the delegate created before it is fetched; it is initialized
        // with the properties before realtime is enabled, and kept in the field so teardown can
        // disable realtime.
        sdk.registerDefaults();
        sdk.initDelegate();
        delegate = sdk.getDelegate();
        delegate.initialize(sdkProps, (byte) 1);
        delegate.enableRealtime();
        return sdk;
    }

    /** A quote screen's controller: channel 9, one level-1 request. */
    private static class QuoteController extends BaseController {
        /**
         * Copy-on-write lists let callbacks add entries while the test thread reads them in
         * waitFor.
         */
        final List<AbstractModel> models = new CopyOnWriteArrayList<>();
        final List<String> changes = new CopyOnWriteArrayList<>();

        QuoteController() {
            this(9);
        }

        QuoteController(int channel) {
            setChannelId(channel);
        }

        void request(String... codes) {
            LevelRequest request = new LevelRequest();
            request.setCodes(codes);
            sendRequest(9, request);
        }

        void requestChart(ChartRequest request) {
            // Chart requests go out with 5, the channel the weekly chart test builds its
            // controller with.
            sendRequest(5, request);
        }

        @Override
        public void modelPropertyInit(AbstractModel[] models) {
            for (AbstractModel m : models) {
                // The same models may be handed over more than once; skipping ones already held
                // keeps one entry per model, so the size checks count distinct models.
                if (!this.models.contains(m)) {
                    this.models.add(m);
                }
            }
        }

        @Override
        public void modelPropertyChange(PropertyEvent event) {
            changes.add(event.getPropertyName());
        }
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds; each round first runs the work queued
        // on the main looper so callbacks posted there are delivered.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The last check gives the failure the message what when the condition never held.
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void connectsSubscribesAndQuotesReachTheModels() throws Exception {
        buildContainer();
        assertTrue("connected", delegate.waitForReady(5000));
        // 993 is the hello the client sends first on each connection, as the protocol test reads
        // it.
        waitFor("hello", () -> feed.received.contains("993"));

        QuoteController screen = new QuoteController();
        screen.start();
        screen.getViewManager().setUpdateMode(app.anim.ViewManager.UpdateMode.IMMEDIATE);
        screen.request("00005.HK", "00700.HK");

        // One log entry naming both codes, 5 and 700, shows the two codes went out in a single
        // subscription.
        waitFor("subscribed", () -> feed.received.contains("1 5,700"));
        waitFor("two quote models", () -> screen.models.size() == 2);
        // Models arrive in request order, confirmed by the first one's display name.
        StockDataProvider hsbc = (StockDataProvider) screen.models.get(0);
        assertEquals("00005.HK", hsbc.getDisplayName().toString());
        // Field 100009 is set once the snapshot arrives; it later moves to 60.90 with a live
        // update, which must also show up as a "100009" property change.
        waitFor("snapshot price", () -> hsbc.getFloat(100009) > 0);
        assertEquals(61.10f, hsbc.getFloat(100007), 0.001f);
        waitFor("live price", () -> Math.abs(hsbc.getFloat(100009) - 60.90f) < 0.001f);
        assertTrue(screen.changes.contains("100009"));
        screen.dispose();
    }

    @Test
    public void eachScreenCancelsItsSubscriptionWhenItLeaves() throws Exception {
        buildContainer();
        assertTrue("connected", delegate.waitForReady(5000));
        QuoteController first = new QuoteController();
        QuoteController second = new QuoteController();
        for (QuoteController screen : new QuoteController[] {first, second}) {
            screen.start();
            screen.getViewManager().setUpdateMode(app.anim.ViewManager.UpdateMode.IMMEDIATE);
            screen.request("00005.HK");
        }
        // Two separate "1 5" entries show that each screen sent its own subscription for the same
        // code.
        waitFor("both subscribed", () -> feed.received.stream().filter("1 5"::equals).count() == 2);
        waitFor("models", () -> second.models.size() == 1);

        first.dispose();
        // Disposing the first screen must send exactly its cancel while the second still holds the
        // code.
        waitFor("first cancel", () -> feed.received.contains("cancel 1 5"));
        // the code still has a subscriber, so its price keeps moving on the second screen
        StockDataProvider quote = (StockDataProvider) second.models.get(0);
        // The price read now is the reference; polling until the field differs shows updates still
        // arrive for the second screen.
        float before = quote.getFloat(100009);
        waitFor("still live", () -> quote.getFloat(100009) != before);

        second.dispose();
        // A second "cancel 1 5" shows the last screen's dispose sent its own cancel.
        waitFor("second cancel", () -> feed.received.stream().filter("cancel 1 5"::equals).count() == 2);
    }

    /** Mode 4, a queued online state like 1: requests go out through the online container. */
    @Test
    public void modeFourServesRequestsOnline() throws Exception {
        buildContainer();
        assertTrue("connected", delegate.waitForReady(5000));
        // The state is read back as 4 before any request so the test is known to run in that mode.
        delegate.getConnection().setState((byte) 4);
        assertEquals(4, delegate.getConnection().getState());
        QuoteController screen = new QuoteController();
        screen.start();
        screen.getViewManager().setUpdateMode(app.anim.ViewManager.UpdateMode.IMMEDIATE);
        screen.request("00005.HK");
        waitFor("subscribed", () -> feed.received.contains("1 5"));
        screen.dispose();
    }

    /**
     * Chart-server switching as MainActivity does it (switchCcsToDelay: a new CCS host and port
     * applied to the session's client container); the feed setting points the host at a second
     * stand-in, which the client reconnects to.
     */
    @Test
    public void switchingTheChartServerReconnects() throws Exception {
        buildContainer();
        assertTrue("connected", delegate.waitForReady(5000));
        // A second stub listens on its own port.
        FeedHost delayed = new FeedHost(Paths.get("stubs/feed-host.txt"), 300);
        try {
            System.setProperty("mdf.CCSPort", String.valueOf(delayed.start(0)));
            Properties p = new Properties();
            p.setProperty("CCSHost", "delayed.quotes.example");
            p.setProperty("CCSPort", "2828");
            p.setProperty("CCSConnectionType", "auto");
            p.setProperty("mdf.config.url", "config/mdf.mobility.properties");
            p.setProperty("initialMode", String.valueOf(0));
            // Reconfiguring the client must open a new connection, proven when the new stub
            // receives the hello 993.
            delegate.getConnection().getClient().configure(p);
            waitFor("hello on the new server", () -> delayed.received.contains("993"));
        } finally {
            // Stopped in finally so its port and threads do not outlive a failure.
            delayed.stop();
        }
    }

    /** The weekly chart a screen asks for (period 57): the container re-samples daily bars. */
    @Test
    public void weeklyChartFromTheDailyBars() throws Exception {
        // Bar dates are compared as yyyymmdd integers, which depend on the default time zone; the
        // previous zone is restored in finally.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            buildContainer();
            assertTrue("connected", delegate.waitForReady(5000));
            QuoteController screen = new QuoteController(5);
            screen.start();
            screen.getViewManager().setUpdateMode(app.anim.ViewManager.UpdateMode.IMMEDIATE);
            ChartRequest request = new ChartRequest();
            request.setCodes(new String[] {"00005.HK"});
            request.setPeriod(57);
            screen.requestChart(request);

            // The log entry for the daily chart request for code 5 shows the weekly period is
            // served from daily data.
            waitFor("daily chart request", () -> feed.received.contains("17220 5"));
            waitFor("weekly model", () -> screen.models.size() == 1);
            StockChartInfo week = ((app.market.ChartInfoObserver) screen.models.get(0)).getInfo();
            waitFor("three weeks", () -> week.getRecordCount() == 3);
            assertEquals(57, week.getPeriod());
            // 2 to 5 January 2024, 8 to 12 January, then today's bar of the quote
            int[] dates = {20240105, 20240112};
            // Index 0 of each row is unused: the loop compares fields 1 to 5, and field 0 is
            // checked separately as the date.
            float[][] bars = {{0, 59.00f, 60.20f, 58.80f, 59.10f, 66500000},
                    {0, 59.10f, 60.60f, 59.00f, 59.90f, 82000000}};
            for (int i = 0; i < bars.length; i++) {
                assertEquals(dates[i], week.getInt(0, i));
                for (int field = 1; field < 6; field++) {
                    assertEquals(bars[i][field], week.getFloat(field, i), 0.01f);
                }
            }
            // The third record's close comes from today's quote, not from the stub's daily bars.
            assertEquals(60.85f, week.getCloseAt(2), 0.001f);
            screen.dispose();
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aListedMarketWithoutTasksStillGetsItsClient() throws Exception {
        // No delegate is built here, so teardown skips disabling realtime.
        CachedAppContainer sdk = new CachedAppContainer(new Properties());
        sdk.registerDefaults();
        Map<Object, Object> config = new HashMap<>();
        // The configuration lists the US market, yet this test gives no task settings for it; a
        // client must still exist for it.
        config.put("mdf.ubdgV1.UBDG.markets", "hk|us");
        new UBDGCacheResolverFactoryV1().loadConfig(config);
        UbdgTaskRegistry registry = (UbdgTaskRegistry) sdk.getLegacyDataMaster(18, null);
        assertNotNull(registry.getClient(Market.US));
    }
}
