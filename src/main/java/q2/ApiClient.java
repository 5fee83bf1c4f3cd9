package q2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.http.HttpConnector;
import app.net.ServerRequests;
import app.transaction.TransactionTable;

/**
 * Makes trading requests and sends them to the trading host one after another, off the caller's
 * thread; the request's listener is told of the result on the sending thread.
 * The host is the setting "trading.server" (a base URL such as http://host:port/WebServer/), by
 * default the app's server (ServerRequests.serverBaseUrl).
 */
public class ApiClient {
    public static final String SERVER_SETTING = "trading.server";

    private final HttpConnector protocol = new TransactionTable();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "trading-sender");
        thread.setDaemon(true);
        return thread;
    });

    public ApiClient() {
        try {
            URL url = new URL(System.getProperty(SERVER_SETTING, ServerRequests.serverBaseUrl));
            protocol.setHost(url.getProtocol() + "://" + url.getAuthority());
            protocol.setPath(url.getPath().replaceAll("^/+|/+$", ""));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public Request createRequest(Request.Listener listener) {
        return protocol.createRequest(listener);
    }

    public Request newRequest(Request.Listener listener) {
        return createRequest(listener);
    }

    public Request create(Request.Listener listener) {
        return createRequest(listener);
    }

    public void send(final short code, final Request request) {
        ((BaseRequest) request).setStatusCode(code);
        sender.execute(() -> protocol.send(code, request));
    }
}
