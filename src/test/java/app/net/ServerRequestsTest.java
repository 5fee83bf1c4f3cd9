/*
 * Fetches the app's start files from the local DataHost through ServerRequests and parses each
 * answer as JSON. A separate test checks that StreamUtils.copy reports each chunk it copies.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.download.DataHostRun;
import app.io.StreamUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start chain's files (version, config, notices) as the app fetches them. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    /**
     * Starts the data host, then runs the request with a callback that stores the data, or the
     * string "failure" or "unknown host". It idles the main looper every 10 ms until an answer
     * arrives or 10 s pass, and returns null on timeout.
     */
    private static Object fetch(java.util.function.Consumer<HttpClient.ResultCallback> request) throws Exception {
        DataHostRun.host();
        final Object[] answer = new Object[1];
        request.accept(new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String url, Object data) {
                answer[0] = data;
            }

            @Override
            public void onFailure(String url) {
                answer[0] = "failure";
            }

            @Override
            public void onHostUnknown() {
                answer[0] = "unknown host";
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    @Test
    public void versionConfigAndNoticesComeFromTheDataHost() throws Exception {
        // A failure string or null here would make the JSONObject constructor throw, so the test
        // fails at this call rather than on a field.
        JSONObject version = new JSONObject((String) fetch(cb -> ServerRequests.fetchMobileVersion("en", cb)));
        assertEquals("0.1", version.getString("android_app_version"));
        JSONObject config = new JSONObject((String) fetch(ServerRequests::fetchConfig));
        assertEquals(5, config.getInt("count_down_second"));
        // ipoStatus holds a JSON object encoded as a string inside the config, so it is parsed a
        // second time.
        assertTrue(new JSONObject(config.getString("ipoStatus")).has("9999"));
        JSONObject notices = new JSONObject((String) fetch(cb -> ServerRequests.fetchPopupNotices("en", cb)));
        assertEquals(2, notices.getInt("Count"));
    }

    @Test
    public void copyReportsEachChunkCopied() throws Exception {
        List<Integer> sizes = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 10240 bytes are copied as one full 8192-byte chunk and a 2048-byte remainder, so the
        // listener fires twice with those sizes.
        StreamUtils.copy(new ByteArrayInputStream(new byte[10240]), out, (event, in, o, buffer, bytes) -> sizes.add(bytes));
        assertEquals(Arrays.asList(8192, 2048), sizes);
        assertEquals(10240, out.size());
    }
}
