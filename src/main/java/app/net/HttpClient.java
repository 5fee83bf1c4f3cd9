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

import v8.a0_2;
import v8.c0_2;
import v8.e0_2;
import v8.e_2;
import v8.f_2;
import v8.x_2;

public class HttpClient {
    public static final String TAG = "e";

    /**
     * Chosen once at class load from the debug flag.
     */
    public static final String hostUrl = Flags.DEBUG
        ? AppConfig.signingKey
        :AppConfig.signingSeed;

    private static HttpClient instance;
    private a0_2 client;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * If one of the caught exceptions occurs, client is left null.
     */
    public HttpClient() {
        j9.a_2 logger = new j9.a_2();
        logger.c(Flags.DEBUG
            ? j9.a_2.a_3.BODY
            : j9.a_2.a_3.NONE);
        try {

            // A null KeyStore makes the factory use the platform's default trust store.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one X509TrustManager is required; otherwise this IllegalStateException is
            // not caught here and escapes the constructor.
            if (trustManagers.length!=1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            // The context is built from the same trust manager handed to the builder, so both use
            // one set of trusted certificates.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            a0_2.a_2 builder = new a0_2.a_2();

            client = builder
                .N(sslSocketFactory, trustManager)
                .M(true)
                .a(logger)
                .c(3, TimeUnit.SECONDS)
                .b();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * With null params the base URL is returned as rebuilt. Parameter order follows HashMap
     * iteration, so it is not fixed.
     */
    private String buildUrl(String baseUrl, HashMap<String, String> params) {
        x_2.a_2 urlBuilder = x_2.l(baseUrl).j();
        if (params==null) return urlBuilder.b().toString();

        for (String key : params.keySet()) {
            urlBuilder.a(key, params.get(key));
        }
        return urlBuilder.b().toString();
    }

    public interface ResultCallback {
        void onResponse(String url, Object data);
        void onFailure(String url);
        void onHostUnknown();
    }

    /**
     * Synchronized so concurrent first calls create only one client.
     */
    public synchronized static HttpClient getInstance() {
        if (instance==null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void get(String url, HashMap<String, String> params, final ResultCallback callback) {
        String fullUrl = buildUrl(url, params);

        c0_2 r = new c0_2.a_2().i(fullUrl).b();
        Util.logMessage(TAG, "[GET Encoded] "+ r.i().toString());

        // Results come back through the methods below: a on failure, b with a response.
        client.J(r).u0(new f_2() {
            @Override
            public void a(e_2 call, IOException ex) {
                final String url = call.a0().i().toString();
                Util.logExceptionWithTag(TAG, "onFailure: "+url, ex);
                // Unknown hosts go straight to onHostUnknown on the callback's own thread, not
                // through mainHandler.
                if (ex instanceof UnknownHostException) {
                    callback.onHostUnknown();
                } else {
                    mainHandler.post(()->notifyFailure(callback, url));
                }
            }

            @Override
            public void b(e_2 call, e0_2 response) {
                String url = call.a0().i().toString();
                // The response text is taken here, so the main-thread callback receives only the
                // string.
                final String responseStr = response.a().f();
                Util.logMessage(TAG, String.format(Locale.getDefault(),"onResponse: %1$s [%2$s]", responseStr, url));
                // onResponse and onFailure always run on the main thread.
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
