/*
 * Runs a StreamingDownloadTask against a LineFeedHost that replays stubs/line-feed-host.txt on a
 * free local port. StreamingThread.STREAM_HOST points at that port, and the host is started before
 * and stopped after each test. The screen callback collects every Response into a shared list, and
 * awaitResponse picks responses out by their streaming_response value. The host records each line
 * the task sends in host.received, so the test can check both the subscribe and the cancel
 * command.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.StreamingThread;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import linefeedhost.LineFeedHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The line streaming feed (teletext quotes) through the app's streaming task, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamingFeedTest {

    private LineFeedHost host;
    /**
     * Iteration works on a snapshot of this list, so awaitResponse can remove a response inside
     * its loop without a ConcurrentModificationException.
     */
    private final List<Response> responses = new CopyOnWriteArrayList<>();

    @Before
    public void startHost() throws Exception {
        host = new LineFeedHost(Paths.get("stubs/line-feed-host.txt"), 1000);
        // start(0) binds any free port, and the returned port goes into the host setting the task
        // reads.
        System.setProperty(StreamingThread.STREAM_HOST, "127.0.0.1:" + host.start(0));
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s). Each round idles the main looper so posted
     * callbacks run, then takes the first response with the wanted value. It removes that response
     * so a later wait cannot return it again, and returns null on timeout.
     */
    private Response awaitResponse(int streamingResponse) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Response r : responses) {
                if (r.getIntExtra("streaming_response", -1) == streamingResponse) {
                    responses.remove(r);
                    return r;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void liveQuoteSnapshotUpdateAndCancel() throws Exception {
        StreamingDownloadTask task = new StreamingDownloadTask(RuntimeEnvironment.getApplication(), null);
        TaskCallback screen = new TaskCallback() {
            @Override
            public void onResponse(Response response) {
                responses.add(response);
            }

            @Override
            public boolean canRequest(PairedFlagIntent request) {
                return true;
            }
        };
        PairedFlagIntent request = new PairedFlagIntent();
        request.setHighPart(16);
        request.putExtra("quality", 3);
        // feed_message 1 for code 5 first brings a response tagged streaming_response 3, holding
        // the full quote. A response tagged 4 follows, with a changed last price.
        request.putExtra("feed_message", 1);
        request.putExtra("code", 5);
        request.putExtra("language", 0);
        task.startJob(request, screen);

        Response snapshot = awaitResponse(3);
        assertNotNull("snapshot", snapshot);
        MarketStatusIntent quote = (MarketStatusIntent) snapshot.getParcelableArrayListExtra("body").get(0);
        assertEquals("HSBC HOLDINGS", quote.getStringExtra("desp"));
        assertEquals(60.80f, quote.getFloatExtra("bid", 0), 0.001f);

        Response update = awaitResponse(4);
        assertNotNull("live update", update);
        quote = (MarketStatusIntent) update.getParcelableArrayListExtra("body").get(0);
        assertEquals(60.90f, quote.getFloatExtra("last", 0), 0.001f);
        // The first line the host got carries code 5, zero-padded to six digits.
        assertEquals("L#E#000005", host.received.get(0));

        PairedFlagIntent cancel = new PairedFlagIntent();
        cancel.setHighPart(16);
        cancel.putExtra("quality", 3);
        // feed_message 5 for the same code, with no callback, makes the task send D#L#000005. The
        // loop below waits up to 50 × 100 ms for that line to reach the host.
        cancel.putExtra("feed_message", 5);
        cancel.putExtra("code", 5);
        task.startJob(cancel, null);
        for (int i = 0; i < 50 && !host.received.contains("D#L#000005"); i++) {
            Thread.sleep(100);
        }
        assertTrue(host.received.contains("D#L#000005"));
        // Ends the task before stopHost stops the host.
        task.cancel();
    }
}
