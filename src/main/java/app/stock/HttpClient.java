package app.stock;

import android.os.Handler;
import android.os.Looper;

import app.cookie.CookieStore;
import app.flags.Flags;

import com.valletro.mwinner.Util;

import j9.a_2;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import v8.a0_2;
import v8.c0_2;
import v8.e0_2;
import v8.e_2;
import v8.f_2;
import v8.u_2;
import v8.x_2;

public class HttpClient {

    public static final String TAG = "c";
    private static HttpClient instance;
    public a0_2 client;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpClient() {
        a_2 httpLoggingInterceptor = new a_2();
        httpLoggingInterceptor.c(Flags.DEBUG ? a_2.a_3.BODY : a_2.a_3.NONE);
        client = new a0_2.a_2()
                .c(10, TimeUnit.SECONDS)
                .M(true)
                .d(new CookieStore())
                .a(httpLoggingInterceptor)
                .b();
    }

    private String buildUrl(String url, HashMap<String, String> params) {
        x_2.a_2 urlBuilder = x_2.l(url).j();
        if (params == null) {
            return urlBuilder.b().toString();
        }
        for (String key : params.keySet()) {
            String value = params.get(key);
            urlBuilder.a(key, value);
        }
        return urlBuilder.b().toString();
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void get(String url, final HashMap<String, String> params, final ResponseListener listener) {
        c0_2 request = new c0_2.a_2().i(buildUrl(url, params)).b();
        Util.logMessage(TAG, "[GET] " + request.i().toString());
        client.J(request).u0(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                String url = call.a0().i().toString();
                Util.logExceptionWithTag(TAG, "onFailure: " + url, e);
                if (e instanceof UnknownHostException) {
                    listener.onUnknownHost(url, e.getMessage());

                } else {
                    mainHandler.post(() -> notifyError(listener, url, e));
                }
            }

            @Override
            public void b(e_2 call, e0_2 response) {
                String url = call.a0().i().toString();
                String value = response.a().f();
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

    public void post(String url, final HashMap<String, String> params, final ResponseListener listener) {
        u_2.a_2 formBuilder = new u_2.a_2();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.a(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        c0_2 request = new c0_2.a_2().i(url).g(formBuilder.b()).b();
        Util.logMessage(TAG, "[POST] " + request.i().toString());
        client.J(request).u0(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                String url = call.a0().i().toString();
                Util.logExceptionWithTag(TAG, "onFailure: " + url, e);
                if (e instanceof UnknownHostException) {
                    listener.onUnknownHost(url, e.getMessage());
                } else {
                    mainHandler.post(() -> notifyError(listener, url, e));
                }
            }

            @Override
            public void b(e_2 call, e0_2 response) {
                String url = call.a0().i().toString();
                final String value = response.a().f();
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

    public interface ResponseListener {
        void onSuccess(String url, Object obj);

        void onError(String url, String msg);

        void onUnknownHost(String url, String msg);
    }

}
