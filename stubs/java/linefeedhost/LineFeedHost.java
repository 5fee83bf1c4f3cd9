/*
 * Serves TCP clients on loopback, one line per request. Each session thread splits its request
 * lines on '#' and answers them from the index, stock and trade rows that the constructor loads. A
 * single scheduled pusher visits every session once per period. It sends KeepAlive, then the next
 * trade, in cyclic order, for each code that session subscribed with L or T. Running volume and
 * turnover are kept per session in state. Call start before stop, because stop uses the pusher and
 * server that start creates.
 */
package linefeedhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the line streaming feed (teletext quotes): a TCP server on loopback that reads the
 * request lines the app's streaming task writes (CRLF-ended) and answers in the feed's '#'/';'
 * line format, computed from a small data file (stubs/line-feed-host.txt):
 * <ul>
 * <li>A#I#1 / A#I#2: the index list, A#I#F#code;chinese;english;last;turnover;prev#...;</li>
 * <li>L#lang#code: Q#X#code#static#equity#bid#ask#status, then every push period
 * Q#L#code#equity with the next trade as the last price;</li>
 * <li>T#lang#code: Q#Z#code#ticks, then Q#T#code#tick with each next trade;</li>
 * <li>B#lang#code: Q#Y#code#bid brokers#ask brokers;</li>
 * <li>D#L|B|T#code: D#L|B|T#code, and the code's pushes of that kind stop.</li>
 * </ul>
 * A KeepAlive line goes out every push period. Start:
 * {@code java linefeedhost.LineFeedHost stubs/line-feed-host.txt [port]}; point the app at it with
 * the setting stream.host=127.0.0.1:port.
 */
public class LineFeedHost {

    private final Map<Integer, String[]> indexes = new LinkedHashMap<>();
    private final Map<Integer, String[]> stocks = new LinkedHashMap<>();
    private final Map<Integer, List<String[]>> trades = new LinkedHashMap<>();
    /** Each request line received. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final long pushMillis;
    private ServerSocket server;
    private ScheduledExecutorService pusher;

    public LineFeedHost(Path dataFile, long pushMillis) throws IOException {
        this.pushMillis = pushMillis;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            int code = Integer.parseInt(f[1]);
            switch (f[0]) {
                case "index": indexes.put(code, f); break;
                case "stock": stocks.put(code, f); break;
                case "trade": trades.computeIfAbsent(code, k -> new ArrayList<>()).add(f); break;
                default: break;
            }
        }
    }

    public int start(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        pusher = Executors.newSingleThreadScheduledExecutor();
        pusher.scheduleAtFixedRate(this::push, pushMillis, pushMillis, TimeUnit.MILLISECONDS);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session s = new Session(server.accept());
                    sessions.add(s);
                    new Thread(s, "linefeedhost-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "linefeedhost-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        pusher.shutdownNow();
        server.close();
        for (Session s : sessions) {
            s.close();
        }
    }

    private void push() {
        for (Session s : sessions) {
            s.push();
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private final Set<Integer> live = new LinkedHashSet<>();
        private final Set<Integer> tickers = new LinkedHashSet<>();
        private final Map<Integer, long[]> state = new LinkedHashMap<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) {
                        received.add(line);
                        handle(line.split("#"));
                    }
                }
            } catch (IOException e) {
                // connection dropped
            } finally {
                close();
            }
        }

        private void handle(String[] f) throws IOException {
            if (f[0].equals("A")) {
                StringBuilder sb = new StringBuilder("A#I#F");
                for (String[] i : indexes.values()) {
                    sb.append('#').append(i[1]).append(';').append(i[2]).append(';').append(i[3]).append(';')
                            .append(i[4]).append(';').append(i[5]).append(';').append(i[6]);
                }
                send(sb.toString());
                return;
            }
            if (f[0].equals("D")) {
                int code = Integer.parseInt(f[2]);
                synchronized (this) {
                    (f[1].equals("T") ? tickers : live).remove(code);
                }
                send("D#" + f[1] + "#" + code);
                return;
            }
            int code = Integer.parseInt(f[2]);
            String[] s = stocks.get(code);
            if (s == null) {
                return;
            }
            switch (f[0]) {
                case "L":
                    synchronized (this) {
                        live.add(code);
                        state.putIfAbsent(code, new long[] {0, Long.parseLong(s[16]), Long.parseLong(s[17])});
                    }
                    String stat = s[2] + ";" + s[3] + ";" + s[4] + ";" + s[5] + ";" + s[6] + ";" + s[7] + ";" + s[8]
                            + ";" + s[9] + ";" + s[10] + ";" + s[11] + ";0;0;0";
                    send("Q#X#" + code + "#" + stat + "#" + equity(s, s[15], s[16], s[17]) + "#" + queue(s[18])
                            + "#" + queue(s[19]) + "#NORMAL");
                    break;
                case "T":
                    synchronized (this) {
                        tickers.add(code);
                        state.putIfAbsent(code, new long[] {0, Long.parseLong(s[16]), Long.parseLong(s[17])});
                    }
                    StringBuilder ticks = new StringBuilder();
                    for (String[] t : trades.getOrDefault(code, new ArrayList<>())) {
                        if (ticks.length() > 0) {
                            ticks.append('|');
                        }
                        ticks.append(tick(t));
                    }
                    send("Q#Z#" + code + "#" + ticks);
                    break;
                case "B":
                    send("Q#Y#" + code + "#+1;1234;5678;+2;2345#+1;3456;+3;4567");
                    break;
                default:
                    break;
            }
        }

        private String equity(String[] s, String last, String volume, String turnover) {
            return "N;" + s[12] + ";" + s[13] + ";" + s[14] + ";" + last + ";" + volume + ";" + turnover + ";0;0";
        }

        private String queue(String price) {
            StringBuilder sb = new StringBuilder(price);
            for (int i = 0; i < 5; i++) {
                sb.append(';').append(i + 2).append(';').append((5 - i) * 4000);
            }
            return sb.toString();
        }

        private String tick(String[] t) {
            return t[2] + ";" + t[3] + ";" + t[4] + ";" + t[5];
        }

        void push() {
            try {
                send("KeepAlive");
                List<Integer> liveCodes;
                List<Integer> tickerCodes;
                synchronized (this) {
                    liveCodes = new ArrayList<>(live);
                    tickerCodes = new ArrayList<>(tickers);
                }
                for (int code : liveCodes) {
                    String[] t = nextTrade(code);
                    if (t != null) {
                        long[] st = state.get(code);
                        send("Q#L#" + code + "#" + equity(stocks.get(code), t[4], String.valueOf(st[1]), String.valueOf(st[2])));
                    }
                }
                for (int code : tickerCodes) {
                    String[] t = nextTrade(code);
                    if (t != null) {
                        send("Q#T#" + code + "#" + tick(t));
                    }
                }
            } catch (IOException e) {
                close();
            }
        }

        private synchronized String[] nextTrade(int code) {
            List<String[]> list = trades.get(code);
            if (list == null || list.isEmpty()) {
                return null;
            }
            long[] st = state.get(code);
            String[] t = list.get((int) (st[0] % list.size()));
            st[0]++;
            long qty = Long.parseLong(t[3]);
            st[1] += qty;
            st[2] += Math.round(qty * Double.parseDouble(t[4]));
            return t;
        }

        private synchronized void send(String line) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        LineFeedHost host = new LineFeedHost(Paths.get(args[0]), 3000);
        int port = host.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("line feed host on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
