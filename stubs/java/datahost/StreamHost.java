package datahost;

import static datahost.DataHost.n;
import static datahost.MarketData.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Hong Kong streaming feed (lines over a socket, CRLF), on loopback, answering
 * the app's request lines from the data file: A#I#n the index list (A#I#F#code;Chinese name in
 * Big5;English name;last;turnover;prev close#...), L#lang#code a stock's snapshot
 * (Q#X#code#static#equity#bid queue#ask queue#suspension, the name in the language's charset:
 * E ASCII, G GB2312, C Big5), D#x#code the unsubscription acknowledged (D#x#code). Every
 * KEEP_ALIVE_MS it sends KeepAlive. start() sets the app's stream.host setting to it.
 */
public class StreamHost {

    public static final long KEEP_ALIVE_MS = 20 * 1000;

    private final MarketData data;
    private ServerSocket server;

    public StreamHost(MarketData data) {
        this.data = data;
    }

    /** Starts on a free loopback port with the data host's data and points the app at it. */
    public static StreamHost start(DataHost host) throws IOException {
        StreamHost stream = new StreamHost(host.data);
        stream.listen(0);
        System.setProperty("stream.host", "127.0.0.1:" + stream.server.getLocalPort());
        return stream;
    }

    public void listen(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "StreamHost session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "StreamHost");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            OutputStream out = s.getOutputStream();
            Thread keepAlive = new Thread(() -> {
                try {
                    while (!s.isClosed()) {
                        Thread.sleep(KEEP_ALIVE_MS);
                        send(out, "KeepAlive");
                    }
                } catch (Exception e) {
                    // the session ended
                }
            });
            keepAlive.setDaemon(true);
            keepAlive.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line;
            while ((line = in.readLine()) != null) {
                String answer = answer(line.trim());
                if (answer != null) {
                    send(out, answer);
                }
            }
        } catch (IOException e) {
            // the app closed the feed
        }
    }

    private static synchronized void send(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** The answer line to one request line (one char per byte), or null. */
    String answer(String request) {
        String[] part = request.split("#");
        if (part.length >= 3 && part[0].equals("A") && part[1].equals("I")) {
            StringBuilder out = new StringBuilder("A#I#F");
            for (String[] x : data.all("INDEX")) {
                out.append('#').append(x[Quotes.X_ID]).append(';').append(raw(x[Quotes.X_NAME + 2], "Big5")).append(';')
                        .append(x[Quotes.X_NAME]).append(';').append(x[Quotes.X_LAST]).append(';')
                        .append(x[Quotes.X_TURNOVER]).append(';').append(x[Quotes.X_PREV]);
            }
            return out.toString();
        }
        if (part.length >= 3 && part[0].equals("D")) {
            return "D#" + part[1] + "#" + Integer.parseInt(part[2]);
        }
        if (part.length >= 3 && part[0].equals("L")) {
            String[] s = data.stock("" + Integer.parseInt(part[2]));
            if (s == null) {
                return null;
            }
            int lang = part[1].equals("G") ? 1 : part[1].equals("C") ? 2 : 0;
            String name = lang == 0 ? s[NAME] : raw(name(s, NAME, lang), lang == 1 ? "GB2312" : "Big5");
            double last = num(s, LAST), step = Quotes.step(last);
            long lot = Long.parseLong(s[LOT]);
            String staticData = name + ";" + s[PREV] + ";" + Lists.marketId(s) + ";" + s[HIGH52] + ";" + s[LOW52] + ";" + lot
                    + ";" + s[CURRENCY] + ";" + s[DIVIDEND] + ";" + s[EPS] + ";" + s[SHARES] + ";;;";
            String equity = "N;" + s[HIGH] + ";" + s[LOW] + ";" + s[OPEN] + ";" + s[LAST] + ";" + s[VOLUME] + ";"
                    + s[TURNOVER] + ";;";
            StringBuilder bid = new StringBuilder(n(last - step));
            StringBuilder ask = new StringBuilder(n(last + step));
            for (int level = 1; level <= 5; level++) {
                bid.append(';').append(level).append(';').append(lot * level * 10);
                ask.append(';').append(level).append(';').append(lot * level * 10);
            }
            return "Q#X#" + s[CODE] + "#" + staticData + "#" + equity + "#" + bid + "#" + ask + "# ";
        }
        return null;
    }

    /** Text in a charset, one char per byte. */
    private static String raw(String text, String charset) {
        return new String(text.getBytes(Charset.forName(charset)), StandardCharsets.ISO_8859_1);
    }
}
