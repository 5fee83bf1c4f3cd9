/*
 * Opens the A-share websocket through OkHttp with an AShareStreamingListener and sends
 * subscription topics Base64-encoded. connect must run first: send does nothing while the socket
 * is null, and switchCode uses the listener that connect creates. switchCode pins the current
 * quote on the listener, subscribes to the next code and re-sends the previous code.
 */
package app.streaming;

import com.valletro.mwinner.Util;

import app.model.MarketStatusIntent;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public class StreamingClient {

    /**
     * The stream URL setting (system property): the A-share websocket the client opens.
     */
    public static final String STREAM_URL = "ashare.stream.url";

    /**
     * Prepended to every topic that subscribe and switchCode build.
     */
    private String prefix = "";

    private OkHttpClient client;
    private WebSocket socket;
    private AShareStreamingListener listener;
    private StreamListener callback;
    /**
     * The last code passed to switchCode; it is re-sent through subscribe on the next switch.
     */
    private String currentCode = null;


    public StreamingClient(StreamListener callback) {
        this.callback = callback;

        try {
            // Uses 15-second connect and read timeouts and retries on connection failure.
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The URL comes from the STREAM_URL system property. Each call creates a new listener, so
     * authentication and cached quotes start over.
     */
    public void connect() {
        final Request request = new Request.Builder()
                .addHeader("Connection", "close")
                .addHeader("Origin", "http://www.quotes.example")
                .url(System.getProperty(STREAM_URL, ""))
                .build();

        listener = new AShareStreamingListener(callback);

        socket = client.newWebSocket(request, listener);
    }

    /**
     * Builds the topic from the prefix and the code, and sends it through send.
     */
    public synchronized void subscribe(final String code) {
        String topic = prefix + code;
        if (code.startsWith("6") || code.startsWith("9") || code.startsWith("5"))
            topic += "";
        else
            topic += "";

        send(topic);
    }

    /**
     * Shuts down the dispatcher's executor, then closes the socket with normal-closure code 1000.
     */
    public void disconnect() {
        client.dispatcher().executorService().shutdown();
        socket.close(1000, "Socket Close");
    }

    public synchronized void switchCode(final MarketStatusIntent current, final String next) {
        String topic = prefix + next;
        if (next.startsWith("6") || next.startsWith("9") || next.startsWith("5"))
            topic += "";
        else
            topic += "";

        // Pinning before the send means the records that follow apply to the current quote,
        // whatever code they carry.
        listener.setQuote(current);

        send(topic);

        // subscribe is also synchronized on this object, and Java locks are reentrant, so this
        // nested call does not block. The first switch sends nothing extra.
        if (currentCode != null)
            subscribe(currentCode);

        currentCode = next;
    }

    /**
     * Messages are Base64-encoded. Failures are logged through Util.logException and are not
     * rethrown.
     */
    public void send(final String message) {
        try {
            if (socket != null)
                socket.send(AShareStreamingListener.encodeBase64(message));
        } catch (Exception e) {
            Util.logException(e);
        }
    }
}
