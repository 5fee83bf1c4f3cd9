package app.streaming;

import com.valletro.mwinner.Util;

import app.model.MarketStatusIntent;

import java.util.concurrent.TimeUnit;

import v8.a0_2;
import v8.c0_2;
import v8.i0_2;

public class StreamingClient {

    private String prefix = "";

    private a0_2 client;
    private i0_2 socket;
    private AShareStreamingListener listener;
    private StreamListener callback;
    private String currentCode = null;


    public StreamingClient(StreamListener callback) {
        this.callback = callback;

        try {
            client = new a0_2.a_2()
                    .M(true)
                    .c(15, TimeUnit.SECONDS)
                    .L(15, TimeUnit.SECONDS)
                    .b();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void connect() {
        final c0_2 request = new c0_2.a_2()
                .a("Connection", "close")
                .a("Origin", "http://www.quotes.example")
                .i("")
                .b();

        listener = new AShareStreamingListener(callback);

        socket = client.K(request, listener);
    }

    public synchronized void subscribe(final String code) {
        String topic = prefix + code;
        if (code.startsWith("6") || code.startsWith("9") || code.startsWith("5"))
            topic += "";
        else
            topic += "";

        send(topic);
    }

    public void disconnect() {
        client.t().b().shutdown();
        socket.e(1000, "Socket Close");
    }

    public synchronized void switchCode(final MarketStatusIntent current, final String next) {
        String topic = prefix + next;
        if (next.startsWith("6") || next.startsWith("9") || next.startsWith("5"))
            topic += "";
        else
            topic += "";

        listener.setQuote(current);

        send(topic);

        if (currentCode != null)
            subscribe(currentCode);

        currentCode = next;
    }

    public void send(final String message) {
        try {
            if (socket != null)
                socket.a(AShareStreamingListener.encodeBase64(message));
        } catch (Exception e) {
            Util.logException(e);
        }
    }
}
