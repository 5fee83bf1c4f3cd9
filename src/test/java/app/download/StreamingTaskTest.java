package app.download;

import static app.download.DataHostRun.request;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;

import manager.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The streaming feed (request 16): a live quote subscribed and its snapshot read. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTaskTest {

    @Test
    public void liveQuoteArrivesInTheChosenLanguage() throws Exception {
        DataHostRun.host();
        PairedFlagIntent live = request(16, "feed_message", 1, "quality", 3, "language", 2, "code", 700);
        live.setAction("StreamingTaskTest");
        List<Response> answers = new ArrayList<Response>();
        new DataManager(RuntimeEnvironment.getApplication()).request(live, new TaskCallback() {
            @Override
            public void onResponse(Response response) {
                answers.add(response);
            }

            @Override
            public boolean canRequest(PairedFlagIntent request) {
                return true;
            }
        }, 1);
        long end = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Response snapshot = answers.get(0);
        assertEquals(3, snapshot.getIntExtra("streaming_response", 0));
        Intent tencent = snapshot.<Intent>getParcelableArrayListExtra("body").get(0);
        assertEquals("騰訊控股", tencent.getStringExtra("desp"));
        assertEquals(380.2f, tencent.getFloatExtra("last", 0), 1e-4);
        assertEquals(5.2f, tencent.getFloatExtra("change", 0), 1e-3);
        assertEquals(380.0f, tencent.getFloatExtra("bid", 0), 1e-4);
    }
}
