/*
 * Runs StreamingClient against a local AShareHost that each test starts and stops. Before each
 * test the host's address goes into the stream-URL and data-host system properties, so a client
 * built later in the test connects there. A connected client's listener puts session-ready
 * responses in one queue and streaming data in another. The test thread waits on these queues with
 * ten-second polls, which return null rather than block forever. The last test skips the socket
 * and hands encoded messages straight to AShareStreamingListener.
 */
package app.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.MarketStatusIntent;
import app.model.Response;
import app.model.TradingSession;
import app.config.NetUtil;
import asharehost.AShareHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The A-share websocket: session handshake, snapshot and live updates, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamingClientTest {

    /**
     * Replaced in every test by startHost and stopped by stopHost, so no host outlives its test.
     */
    private AShareHost host;
    /**
     * Blocking queues let the test thread wait for listener callbacks: ready gets session
     * responses, data gets streaming ones.
     */
    private final BlockingQueue<Response> ready = new LinkedBlockingQueue<>();
    private final BlockingQueue<Response> data = new LinkedBlockingQueue<>();

    @Before
    public void startHost() throws Exception {
        host = new AShareHost(Paths.get("stubs/ashare-host.txt"), 1000);
        // Port 0 is passed to start, and the port it returns is the one written into both
        // properties below.
        int port = host.start(0);
        System.setProperty(StreamingClient.STREAM_URL, "ws://127.0.0.1:" + port + "/");
        System.setProperty(NetUtil.DATA_HOST, "127.0.0.1:" + port);
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    /** A client connected to the stand-in, its session ready; its data goes to {@link #data}. */
    private StreamingClient connected() throws Exception {
        // Each callback only enqueues, so the test decides when and how long to wait for it.
        StreamingClient client = new StreamingClient(new StreamListener() {
            @Override
            public void onSessionReady(Response response) {
                ready.add(response);
            }

            @Override
            public void onStreamingData(Response response) {
                data.add(response);
            }
        });
        client.connect();
        // A null from poll means no session-ready response came within ten seconds, and the
        // assertion fails instead of the test hanging.
        assertTrue("session ready", ready.poll(10, TimeUnit.SECONDS) != null);
        return client;
    }

    @Test
    public void sessionThenSnapshotThenUpdates() throws Exception {
        StreamingClient client = connected();
        assertTrue(host.received.contains("auth ok"));

        // the quote screen hands over its quote, with the day's trading hours
        MarketStatusIntent quote = new MarketStatusIntent();
        // One trading session with start 0 and end 1 goes under trading_hours on the quote handed
        // over.
        TradingSession session = new TradingSession();
        session.putExtra("start", 0L);
        session.putExtra("end", 1L);
        ArrayList<TradingSession> hours = new ArrayList<>();
        hours.add(session);
        quote.putParcelableArrayListExtra("trading_hours", hours);
        client.switchCode(quote, "600000");

        // The assertions below read prices from the quote object passed to switchCode, not from
        // the snapshot, so they pass only if the snapshot is written into that quote.
        Response snapshot = data.poll(10, TimeUnit.SECONDS);
        // The first data response carries streaming_response 3 and the next one 4, as the update
        // below checks.
        assertEquals(3, snapshot.getIntExtra("streaming_response", 0));
        assertEquals(808, snapshot.getParcelableExtra("request", app.model.PairedFlagIntent.class).getHighPart());
        assertEquals(7.10f, quote.getFloatExtra("prev_close", 0), 0.001f);
        assertEquals(0.05f, quote.getFloatExtra("change", 0), 0.001f); // last 7.15 against it
        assertEquals(7.20f, quote.getFloatExtra("high", 0), 0.001f);

        Response update = data.poll(10, TimeUnit.SECONDS);
        assertEquals(4, update.getIntExtra("streaming_response", 0));
        // The update moves the same quote's last price from 7.15 to 7.16.
        assertEquals(7.16f, quote.getFloatExtra("last", 0), 0.001f);
        client.disconnect();
    }

    /** A code subscribed before any quote is handed over: the snapshot makes the quote. */
    @Test
    public void snapshotWithoutAQuoteIsDelivered() throws Exception {
        StreamingClient client = connected();
        // No quote has been handed over here, so the quote is read from the first element of the
        // snapshot's body list.
        client.subscribe("600000");

        Response snapshot = data.poll(10, TimeUnit.SECONDS);
        assertTrue("snapshot delivered", snapshot != null);
        assertEquals(3, snapshot.getIntExtra("streaming_response", 0));
        MarketStatusIntent quote = (MarketStatusIntent) snapshot.getParcelableArrayListExtra("body").get(0);
        assertEquals(600000, quote.getIntExtra("code", 0));
        assertEquals(0.05f, quote.getFloatExtra("change", 0), 0.001f);
        client.disconnect();
    }

    /** A snapshot's conversion ratio (10) stays on a quote that has no entitlement ratio. */
    @Test
    public void snapshotKeepsItsConversionRatio() throws Exception {
        // Built without a client or socket, and onMessage gets null as its first argument, so the
        // listener works from the message text alone.
        AShareStreamingListener listener = new AShareStreamingListener(new StreamListener() {
            @Override
            public void onSessionReady(Response response) {
            }

            @Override
            public void onStreamingData(Response response) {
                data.add(response);
            }
        });
        listener.onMessage(null, AShareStreamingListener.encodeBase64("key")); // its token, from the stand-in
        listener.onMessage(null, AShareStreamingListener.encodeBase64(
                "Q#W#600000.SH#7.10;1;0;0;100;CNY;0.42;0;1000;5.5;10;0#0####0#0#0##"));
        Response snapshot = data.poll(10, TimeUnit.SECONDS);
        MarketStatusIntent quote = (MarketStatusIntent) snapshot.getParcelableArrayListExtra("body").get(0);
        assertEquals(10f, quote.getFloatExtra("conv_ratio", 0), 0.001f);
    }
}
