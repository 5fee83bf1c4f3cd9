/*
 * Sends asynchronous GET and form-POST requests through one OkHttp client and reports each outcome
 * to a ResponseListener. Every request goes through request(), which rewrites the target and may
 * add a forwarded-host header; get also folds its parameters into the query string. Success and
 * ordinary failure callbacks are posted to the main thread through mainHandler, but unknown-host
 * failures are reported directly on OkHttp's callback thread. Callers normally use the lazily
 * created singleton from getInstance.
 */
package app.stock;

import android.os.Handler;
import android.os.Looper;

import app.cookie.CookieStore;
import app.flags.Flags;

import com.valletro.mwinner.Util;


import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.config.NetUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClient {

    public static final String TAG = "c";
    /**
     * Set once by getInstance under the class lock, but the constructor is public, so other
     * clients can still be built, each with its own cookie jar and connection pool.
     */
    private static HttpClient instance;
    public OkHttpClient client;

    /**
     * Bound to the main looper, so callbacks posted here run on the UI thread whichever OkHttp
     * worker thread finished the call.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only when Flags.DEBUG is set; otherwise the
        // interceptor logs nothing.
        httpLoggingInterceptor.setLevel(Flags.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // Connection attempts time out after 10 seconds and are retried on connection failure, and
        // cookies carry across calls through the CookieStore jar.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .cookieJar(new CookieStore())
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }

    /**
     * HttpUrl.get throws IllegalArgumentException for a malformed URL, so a bad URL fails here
     * before any call is queued. Each map entry is added as an encoded query parameter after any
     * already in the URL. A null map returns the parsed URL with no parameters added.
     */
    private String buildUrl(String url, HashMap<String, String> params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params == null) {
            return urlBuilder.build().toString();
        }
        for (String key : params.keySet()) {
            String value = params.get(key);
            urlBuilder.addQueryParameter(key, value);
        }
        return urlBuilder.build().toString();
    }

    /** A request to the URL; the data host setting sends it to this machine (NetUtil.DATA_HOST). */
    private static Request.Builder request(String url) {
        // The forwarded-host value is looked up twice and added as a header only when it is
        // non-null.
        Request.Builder builder = new Request.Builder().url(NetUtil.localUrl(url));
        if (NetUtil.forwardedHost(url) != null) {
            builder.header("X-Forwarded-Host", NetUtil.forwardedHost(url));
        }
        return builder;
    }

    /**
     * Synchronized so that concurrent first calls still create just one client.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void get(String url, final HashMap<String, String> params, final ResponseListener listener) {
        // The URL logged below is the one returned by request(), not the one the caller passed.
        Request request = request(buildUrl(url, params)).build();
        Util.logMessage(TAG, "[GET] " + request.url().toString());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String url = call.request().url().toString();
                Util.logExceptionWithTag(TAG, "onFailure: " + url, e);
                // This branch calls the listener directly, not through mainHandler, so
                // onUnknownHost runs off the main thread.
                if (e instanceof UnknownHostException) {
                    listener.onUnknownHost(url, e.getMessage());

                } else {
                    mainHandler.post(() -> notifyError(listener, url, e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String url = call.request().url().toString();
                // string() reads the whole body into memory and closes it. The HTTP status is not
                // examined, so any completed response, whatever its status, is delivered through
                // onSuccess.
                String value = response.body().string();
                Util.logMessage(TAG, String.format(Locale.getDefault(), "onResponse: %1$s [%2$s]", value, url));
                // The body has already been read on the worker thread; only the listener call
                // moves to the main thread.
                mainHandler.post(() -> notifySuccess(listener, url, value));
            }

            private void notifySuccess(ResponseListener listener, String url, String value) {
                listener.onSuccess(url, value);

            }

            private void notifyError(ResponseListener listener, String url, IOException e) {
                listener.onError(url, e.getMessage());
            }

        });
    }

    public void post(String url, final HashMap<String, String> params, final ResponseListener listener) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // params must be non-null because it is iterated directly; String.valueOf turns a null key
        // or value into the text null.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        // Unlike get, the URL goes to request() without buildUrl, so the parameters travel only in
        // the form body.
        Request request = request(url).post(formBuilder.build()).build();
        Util.logMessage(TAG, "[POST] " + request.url().toString());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String url = call.request().url().toString();
                Util.logExceptionWithTag(TAG, "onFailure: " + url, e);
                // Threading is the same as in get: unknown-host failures are reported on the
                // callback thread and all other failures are posted to the main thread.
                if (e instanceof UnknownHostException) {
                    listener.onUnknownHost(url, e.getMessage());
                } else {
                    mainHandler.post(() -> notifyError(listener, url, e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String url = call.request().url().toString();
                final String value = response.body().string();
                Util.logMessage(TAG, String.format(Locale.getDefault(), "onResponse: %1$s [%2$s]", value, url));
                mainHandler.post(() -> notifySuccess(listener, url, value));
            }

            private void notifySuccess(ResponseListener listener, String url, String value) {
                listener.onSuccess(url, value);
            }

            private void notifyError(ResponseListener listener, String url, IOException e) {
                listener.onError(url, e.getMessage());
            }
        });

    }

    /**
     * Implemented by callers of get and post. onSuccess receives the response body, a String,
     * typed as Object.
     */
    public interface ResponseListener {
        void onSuccess(String url, Object obj);

        void onError(String url, String msg);

        void onUnknownHost(String url, String msg);
    }

}
