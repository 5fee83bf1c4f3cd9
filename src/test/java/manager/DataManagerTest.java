/*
 * Drives MainActivity.sendRequest under Robolectric with a request id that setUp maps in
 * RequestTable to EchoTask, whose execute answers at once with the request's echo extra. The task
 * records its thread and releases a latch, so each test first waits for the task to finish and
 * then drains the main looper to let the delivery run. Receiver notes which thread delivered the
 * answer, and through canRequest says whether it still accepts one.
 */
package manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.TaskCallback;
import app.download.AbstractDownloadTask;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The dispatcher's rules: the task runs off the UI thread, the answer comes back on it, and
 *  only to a callback that still wants it. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * setUp maps this id to EchoTask in RequestTable before each test, and request puts it as the
     * first part.
     */
    private static final int REQUEST_ID = 9990;
    /**
     * volatile because execute sets it on the worker thread and the test thread reads it
     * afterwards.
     */
    private static volatile Thread taskThread;
    /**
     * Replaced in setUp so each test waits on its own count of one.
     */
    private static CountDownLatch answered;

    /** Answers with the request's "echo" extra. */
    public static class EchoTask extends AbstractDownloadTask {
        /**
         * Has the constructor shape that EchoTask::new needs to serve as the factory given to
         * RequestTable.put.
         */
        public EchoTask(android.content.Context c, PairedFlagIntent r, TaskCallback cb, TaskCallback err) {
        }

        @Override public void prepare() {}
        @Override public boolean validateParams(PairedFlagIntent request) { return true; }
        @Override public String[] createUrls(PairedFlagIntent request) { return new String[0]; }
        @Override public Response createResponse(PairedFlagIntent request, String... data) { return null; }
        @Override public void onResponse(Response response) {}
        @Override public boolean canRequest(PairedFlagIntent request) { return true; }

        @Override
        public void execute(PairedFlagIntent request, TaskCallback callback) {
            taskThread = Thread.currentThread();
            Response response = new Response();
            response.putExtra("status", 0);
            response.putExtra("body", request.getStringExtra("echo"));
            // The callback handed in here is the dispatcher's, not the Receiver: the tests find
            // the Receiver still empty after this returns, so delivery is deferred to the main
            // looper.
            callback.onResponse(response);
            // Counted down only after the callback returns, so once await succeeds the answer is
            // already on its way to the main thread.
            answered.countDown();
        }
    }

    static class Receiver implements TaskCallback {
        boolean wanted = true;
        Response response;
        Thread thread;

        @Override public void onResponse(Response r) { response = r; thread = Thread.currentThread(); }
        @Override public boolean canRequest(PairedFlagIntent request) { return wanted; }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        RequestTable.put(REQUEST_ID, EchoTask::new);
        answered = new CountDownLatch(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PairedFlagIntent request(String echo) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setParts(REQUEST_ID, 1);
        request.putExtra("echo", echo);
        return request;
    }

    @Test
    public void taskRunsOffTheUiThreadAndTheAnswerComesBackOnIt() throws Exception {
        Receiver receiver = new Receiver();
        activity.sendRequest(request("hello"), receiver);
        // The wait covers the worker only; the delivery stays queued on the main looper until
        // idle() runs it, as the next assert checks.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        assertNull("not before the UI thread runs", receiver.response);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", receiver.response.getStringExtra("body"));
        assertSame(Looper.getMainLooper().getThread(), receiver.thread);
        assertTrue(taskThread != Looper.getMainLooper().getThread());
    }

    @Test
    public void answerIsDroppedWhenTheCallbackNoLongerWantsIt() throws Exception {
        Receiver receiver = new Receiver();
        activity.sendRequest(request("late"), receiver);
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // Flipped after the task has answered but before the main looper runs the delivery, so the
        // answer can only be dropped by a check made at delivery time on the main thread.
        receiver.wanted = false;
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(receiver.response);
    }
}
