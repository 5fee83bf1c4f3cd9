package app.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;

import datahost.DataHost;

import manager.DataManager;

import org.robolectric.RuntimeEnvironment;

/** Sends requests through the dispatcher to the data host stand-in on loopback. */
public class DataHostRun {

    private static DataHost host;

    /** The stand-in, started once for the test run; the data host setting points at it. */
    public static synchronized DataHost host() throws Exception {
        if (host == null) {
            host = DataHost.start();
        }
        System.setProperty("data.host", "127.0.0.1:" + host.port());
        return host;
    }

    /** A request with the id and extras (name, value pairs). */
    public static PairedFlagIntent request(int id, Object... extras) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setParts(id, 0);
        for (int i = 0; i < extras.length; i += 2) {
            String name = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                request.putExtra(name, (Integer) value);
            } else if (value instanceof Float) {
                request.putExtra(name, (Float) value);
            } else if (value instanceof Boolean) {
                request.putExtra(name, (Boolean) value);
            } else if (value instanceof int[]) {
                request.putExtra(name, (int[]) value);
            } else if (value instanceof java.util.ArrayList) {
                request.putExtra(name, (java.util.ArrayList<?>) value);
            } else {
                request.putExtra(name, (String) value);
            }
        }
        return request;
    }

    /** Sends the request as the screens do and waits for the answer on the UI thread. */
    public static Response send(PairedFlagIntent request) throws Exception {
        host();
        return sendAsIs(request);
    }

    /** send, with the data host setting as it stands. */
    public static Response sendAsIs(PairedFlagIntent request) throws Exception {
        final Response[] answer = new Response[1];
        new DataManager(RuntimeEnvironment.getApplication()).request(request, new TaskCallback() {
            @Override
            public void onResponse(Response response) {
                answer[0] = response;
            }

            @Override
            public boolean canRequest(PairedFlagIntent r) {
                return true;
            }
        }, 1);
        long end = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (answer[0] == null) {
            throw new AssertionError("no answer to request " + request.getHighPart());
        }
        return answer[0];
    }
}
