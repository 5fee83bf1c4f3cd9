/*
 * Runs asynchronous GET requests through one OkHttp client, with getInstance lazily creating a
 * shared instance. get adds the query parameters, rewrites the URL through NetUtil, may add an
 * X-Forwarded-Host header, then enqueues the call. OkHttp's background thread logs the outcome and
 * posts the body text or the failure to the caller's ResultCallback on the main thread; an unknown
 * host is reported straight from the background thread instead. The constructor sets up TLS with
 * the platform's default trust manager and turns on full body logging only in debug builds.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

import com.valletro.mwinner.Util;

import app.core2.AppConfig;
import app.flags.Flags;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.config.NetUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClient {
    public static final String TAG = "e";

    /**
     * Picks between two AppConfig values by the debug flag; nothing else in this class reads it.
     */
    public static final String hostUrl = Flags.DEBUG
        ? AppConfig.signingKey
        :AppConfig.signingSeed;

    private static HttpClient instance;
    private OkHttpClient client;
    /**
     * Moves the success and failure callbacks onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpClient() {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(Flags.DEBUG
            ? HttpLoggingInterceptor.Level.BODY
            : HttpLoggingInterceptor.Level.NONE);
        try {

            // Takes the platform's default trust manager, built from the default key store (null),
            // and insists on exactly one X509TrustManager, because sslSocketFactory must be given
            // the same manager the SSL context was built with.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length!=1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Retries on connection failure and gives up connecting after 3 seconds; read and
            // write timeouts keep OkHttp's defaults.
            client = builder
                .sslSocketFactory(sslSocketFactory, trustManager)
                .retryOnConnectionFailure(true)
                .addInterceptor(logger)
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each params entry as an encoded query parameter in the map's iteration order; null
     * params leave the URL as HttpUrl normalises it. HttpUrl.get throws IllegalArgumentException
     * on a malformed baseUrl.
     */
    private String buildUrl(String baseUrl, HashMap<String, String> params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(baseUrl).newBuilder();
        if (params==null) return urlBuilder.build().toString();

        for (String key : params.keySet()) {
            urlBuilder.addQueryParameter(key, params.get(key));
        }
        return urlBuilder.build().toString();
    }

    /**
     * onResponse and onFailure arrive on the main thread; onHostUnknown arrives on OkHttp's
     * callback thread.
     */
    public interface ResultCallback {
        void onResponse(String url, Object data);
        void onFailure(String url);
        void onHostUnknown();
    }

    /**
     * Synchronized so concurrent first calls create just one instance.
     */
    public synchronized static HttpClient getInstance() {
        if (instance==null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void get(String url, HashMap<String, String> params, final ResultCallback callback) {
        String fullUrl = buildUrl(url, params);

        // the data host setting sends the request to this machine (NetUtil.DATA_HOST)
        Request.Builder requestBuilder = new Request.Builder().url(NetUtil.localUrl(fullUrl));
        // The header is added only when NetUtil reports a forwarded host for the original URL.
        if (NetUtil.forwardedHost(fullUrl) != null) {
            requestBuilder.header("X-Forwarded-Host", NetUtil.forwardedHost(fullUrl));
        }
        Request r = requestBuilder.build();
        Util.logMessage(TAG, "[GET Encoded] "+ r.url().toString());

        // Results come back through the methods below: onFailure on failure, onResponse with a response.
        client.newCall(r).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                final String url = call.request().url().toString();
                Util.logExceptionWithTag(TAG, "onFailure: "+url, ex);
                // An UnknownHostException calls onHostUnknown at once without the main-thread
                // post; any other IO failure reports the request URL through onFailure.
                if (ex instanceof UnknownHostException) {
                    callback.onHostUnknown();
                } else {
                    mainHandler.post(()->notifyFailure(callback, url));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String url = call.request().url().toString();
                // Reads the whole body as text whatever the HTTP status, so error responses also
                // reach onResponse.
                final String responseStr = response.body().string();
                Util.logMessage(TAG, String.format(Locale.getDefault(),"onResponse: %1$s [%2$s]", responseStr, url));
                mainHandler.post(()->notifyResponse(callback, url, responseStr));
            }

            private void notifyFailure(ResultCallback callback, String url) {
                callback.onFailure(url);
            }

            private void notifyResponse(ResultCallback callback, String url, String s) {
                callback.onResponse(url, s);
            }
        });
    }
}
