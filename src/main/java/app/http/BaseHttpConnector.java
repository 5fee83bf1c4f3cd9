/*
 * Sends one message per send call over HttpURLConnection and reports the outcome to the request's
 * listener. The handler registered for the message id acts as an ApiRequest: it sizes and writes
 * the body and sets the request text to the target URL, built from fullUrl, which setHost and
 * setPath keep up to date. The connection then gets timeouts, an optional SSL context and a
 * cookie, and the body is written under a write timeout. A 200 reply is read as text and handed
 * back to the handler's parseResponse. The listener hears onPrepared and onSent, then normally one
 * of onSuccess, onFailure, onCancel, onTimeout or onError.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import q2.Request;

/**
 * An abstract base class for HttpConnector.
 */
public abstract class BaseHttpConnector implements HttpConnector {
    private static final String[] tlsProtocols = {"TLSv1"};
    private static final String[] cipherSuites = {
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "SSL_RSA_WITH_RC4_128_MD5",
            "SSL_RSA_WITH_RC4_128_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_RSA_WITH_RC4_128_SHA",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA"};

    private String host = "";
    private String path = "";
    /**
     * fullUrl stays null until host and path are both non-empty, and it keeps its last value when
     * either later becomes empty.
     */
    private String fullUrl;
    private boolean ready = false;

    private String cookie = "";
    private String encoding = "UTF-8";

    /**
     * Holds one handler per message id, and send expects each one to be an ApiRequest.
     */
    private Map<Short, Handler> handlers = new HashMap<Short, Handler>();
    private ScheduledThreadPoolExecutor scheduler;
    private SSLContext sslContext;

    int bufferSize = 1500;
    private int maxConnections = 10;
    private int retryLimit = 3;

    /**
     * Used for the connect, read and body-write timeouts alike, cast to int milliseconds.
     */
    long timeoutMillis = 10000;

    private void updateFullUrl() {
        if ("".equals(host) || "".equals(path)) {
            ready = false;
            return;
        }

        // A '/' is added after host and after path unless one is already there. For example, host
        // "h" and path "api" give "h/api/", to which each ApiRequest appends its own path.
        fullUrl = host;
        if (!fullUrl.endsWith("/")) {
            fullUrl += "/";
        }

        fullUrl += path;

        if (!path.endsWith("/")) {
            fullUrl += "/";
        }

        ready = true;
    }

    @Override
    public Request createRequest(Request.Listener handler) {
        return new DefaultPayloadRequest(null, handler);
    }


    @Override
    public void setHost(String host) throws MalformedURLException {
        if (host != null) {
            // Constructing a URL only validates the text, so a malformed host throws before
            // anything is stored, and a null host is ignored.
            new URL(host);

            this.host = host;

            updateFullUrl();
        }
    }

    @Override
    public void setPath(String path) {
        this.path = path;

        updateFullUrl();
    }

    @Override
    public String getFullUrl() {
        return fullUrl;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public byte send(short msgId, Request request) {
        HttpURLConnection conn = null;
        boolean failed = true;
        Request.Listener handler = request.getHandler();
        WritableByteChannel channel = null;

        try {
            Handler messageHandler = getHandler(msgId);
            boolean multiplePartRequest = messageHandler instanceof ApiRequest;
            boolean payloadRequest = request instanceof PayloadRequest;

            // Requires a registered ApiRequest handler for msgId and a PayloadRequest; otherwise
            // an unchecked exception escapes send.
            ApiRequest apiRequest = (ApiRequest)messageHandler;
            PayloadRequest httpRequest = (PayloadRequest)request;

            // create buffer for request post body
            ByteBuffer buffer = null;
            // The length is computed before writeBody so the buffer can be allocated; for GET it
            // is 0 and nothing is written.
            int contentLength = apiRequest.getBodyLength(msgId, request);
            if (contentLength >= 0) {
                buffer = ByteBuffer.allocate(contentLength);
            }

            // writeBody also sets the request text to the URL, which the connection below reads,
            // so this call must come first.
            apiRequest.writeBody(this, msgId, buffer, httpRequest);

            // The listener sees the request once its URL is final, before any connection is made.
            handler.onPrepared(httpRequest);

            URL url = new URL(httpRequest.getText().toString());
            conn = (HttpURLConnection) url.openConnection();

            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;

                if (sslContext != null) {
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }

            // useCookies returns false here, so cookie handling runs only in subclasses that
            // override it.
            if (useCookies()) conn.setRequestProperty("Cookie", cookie);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout((int)timeoutMillis);
            conn.setReadTimeout((int)timeoutMillis);

            String method = apiRequest.getMethod();
            // POST bodies are sent form-encoded
            if ("POST".equals(method)) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            conn.setRequestMethod(method);
            final WritableByteChannel writer;
            if (contentLength > 0) {
                // The filled buffer is switched to reading so the channel writes from its start.
                buffer.flip();

                channel = writer = Channels.newChannel(conn.getOutputStream());

                // Register a write timeout callback;
                Future<?> flushTimeout = getScheduler().schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    writer.close();
                                }
                                catch (IOException e) {
                                }
                            }
                        },
                        timeoutMillis,
                        TimeUnit.MILLISECONDS);

                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }

                flushTimeout.cancel(true);
            }

            if (useCookies()) {
                // The cookie is replaced from Set-Cookie for ids 500 and 547, or when none is held
                // yet, and id 512 clears it. Reading a header field makes the connection send the
                // request and read the reply headers.
                if (
                        msgId == 500 || msgId == 547 ||
                        cookie == null || cookie.length() == 0) {

                    if (conn.getHeaderField("Set-Cookie") != null) {
                        cookie = conn.getHeaderField("Set-Cookie");
                    }
                }

                if (msgId == 512) cookie = "";
            }

            handler.onSent(request);

            // Only status 200 is parsed; any other status goes to onFailure with the request's
            // current result.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //get result
                BufferedReader in = null;
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), encoding));
                String s, data = new String();
                StringBuilder response = new StringBuilder();
                // readLine drops line breaks, so a multi-line reply is joined into one line before
                // parsing.
                while (( s = in.readLine()) != null){
                    response.append(s);
                }

                data = response.toString();
                if (data == null) {
                    data = "R01|Error.login.E|E";
                }

                // The text is re-encoded with the connector encoding while parseResponse decodes
                // it as UTF-8, which agree with the default encoding.
                apiRequest.parseResponse(this, msgId, ByteBuffer.wrap(data.getBytes(encoding)), (PayloadRequest)request);

                // Cancellation is checked after parsing, so a cancelled request still has its
                // response parsed.
                if (!request.isCancelled()) {
                    handler.onSuccess(httpRequest, request.getResult());
                }
                else {
                    handler.onCancel();
                }
            }
            else {
                if (conn.getErrorStream() != null) {
                    BufferedReader error = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    // Only the first line of the error body is read, and it is discarded.
                    error.readLine();
                    error.close();
                }

                if (!request.isCancelled()) {
                    handler.onFailure(httpRequest, request.getResult());
                }
                else {
                    handler.onCancel();
                }
            }

            // Reached for any HTTP status, so send reports success whenever the exchange completed
            // without an I/O error.
            failed = false;
        }
        catch (SocketTimeoutException e) {
            // A timeout leaves failed true, so send returns 1.
            handler.onTimeout(request, e);
        }
        catch (IOException e) {
            failed = true;
            if (!request.isCancelled()) {
                handler.onError(request, e);
            }
            else {
                // A request cancelled during an I/O error counts as not failed.
                handler.onCancel();
                failed = false;
            }
        }
        finally {
            // Close the request body channel
            if (channel != null) {
                try {
                    channel.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Failing to close the body channel marks the send failed, even after a good
                    // reply.
                    failed = true;
                }
            }
        }

        // Returns 1 for failure and 0 otherwise.
        return (byte)(failed ? 1 : 0);
    }

    public ScheduledThreadPoolExecutor getScheduler() {
        if (scheduler == null) {
            // The scheduler, with 10 core threads, is created lazily on the first body write that
            // needs a timeout.
            int corePoolSize = 10;
            scheduler = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(corePoolSize);
        }

        return scheduler;
    }

    public Handler getHandler(short msgId) {
        return handlers.get(msgId);
    }

    @Override
    public void setTimeout(long millis) {
        timeoutMillis = millis;
    }

    public boolean useCookies() {
        // Subclasses return true to send and capture cookies in send.
        return false;
    }

    public void registerHandler(short msgId, Handler handler) {
        // A later registration for the same id replaces the earlier one.
        handlers.put(msgId, handler);
    }
}
