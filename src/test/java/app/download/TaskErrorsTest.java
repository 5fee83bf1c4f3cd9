package app.download;

import static app.download.DataHostRun.request;
import static app.download.DataHostRun.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a request gets when it is incomplete, answered "no data", or finds no server. */
@RunWith(RobolectricTestRunner.class)
public class TaskErrorsTest {

    @Test
    public void incompleteRequestIsRefusedBeforeItIsSent() throws Exception {
        try {
            send(request(20));
            fail();
        } catch (IllegalArgumentException expected) {
            // AdrListTask needs the language
        }
    }

    @Test
    public void noDataAndNoServerHaveTheirOwnStatus() throws Exception {
        // an unknown device: the server answers "1"
        assertEquals(6, send(request(144, "device_id", "unknown")).getIntExtra("status", -1));
        // nothing listens on the port: a network error
        DataHostRun.host();
        String host = System.getProperty("data.host");
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            System.setProperty("data.host", "127.0.0.1:" + closed.getLocalPort());
        }
        try {
            assertEquals(4, DataHostRun.sendAsIs(request(20, "language", 0)).getIntExtra("status", -1));
        } finally {
            System.setProperty("data.host", host);
        }
    }
}
