package asharehost;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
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
 * Stand-in for the A-share streaming service: one port on loopback that answers the session-token
 * request over HTTP (GET /datafeed/getSessionToken.ashx?...&sessionKey=K gives the token of K) and
 * opens websockets on any other path. On a websocket, every text frame is Base64 text, as the
 * app's AShareStreamingListener reads and writes it: the server sends a session key, expects the
 * token of that key back, then sends "2" (session ready). Each code the client sends then gets
 * "Q#W#code.EX#info#x#summary#bid#ask#x#x#x#ticks#fundamentals" (computed from the data file,
 * stubs/ashare-host.txt) and, every push period, "Q#L#code.EX#summary" with the next trade.
 * Start: {@code java asharehost.AShareHost stubs/ashare-host.txt [port]}; point the app at it with
 * the settings ashare.stream.url=ws://127.0.0.1:port/ and data.host=127.0.0.1:port (token).
 */
public class AShareHost {

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final Map<String, String[]> stocks = new LinkedHashMap<>();
    private final Map<String, List<String[]>> trades = new LinkedHashMap<>();
    /** What the clients did: "token K", "open", "auth ok", "auth bad", "subscribe CODE". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final long pushMillis;
    private ServerSocket server;
    private ScheduledExecutorService pusher;
    private int keys;

    public AShareHost(Path dataFile, long pushMillis) throws IOException {
        this.pushMillis = pushMillis;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("stock")) {
                stocks.put(f[1], f);
            } else if (f[0].equals("trade")) {
                trades.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
            }
        }
    }

    /** The token the service issues for a session key. */
    static String tokenOf(String key) {
        return "T" + Integer.toHexString(key.hashCode() * 31 + 7);
    }

    public int start(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        pusher = Executors.newSingleThreadScheduledExecutor();
        pusher.scheduleAtFixedRate(this::push, pushMillis, pushMillis, TimeUnit.MILLISECONDS);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "asharehost-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "asharehost-accept");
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

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            Map<String, String> headers = new LinkedHashMap<>();
            String requestLine = readLine(in);
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String path = requestLine.split(" ")[1];
            OutputStream out = socket.getOutputStream();
            if (path.startsWith("/datafeed/getSessionToken.ashx")) {
                String key = URLDecoder.decode(path.replaceAll(".*sessionKey=([^&]*).*", "$1"), "UTF-8");
                received.add("token " + key);
                byte[] body = tokenOf(key).getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                socket.close();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((headers.get("sec-websocket-key") + GUID).getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Session session = new Session(socket);
            sessions.add(session);
            session.run();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private void push() {
        for (Session s : sessions) {
            for (String code : s.subscribed()) {
                s.pushTrade(code);
            }
        }
    }

    private final class Session {
        private final Socket socket;
        private final String key = "K" + (++keys) + Long.toHexString(System.nanoTime());
        private final Set<String> codes = new LinkedHashSet<>();
        private final Map<String, long[]> state = new LinkedHashMap<>();
        private boolean ready;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized Set<String> subscribed() {
            return new LinkedHashSet<>(codes);
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void run() throws IOException {
            received.add("open");
            sendText(key);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            try {
                while (true) {
                    int b0 = in.readUnsignedByte();
                    int b1 = in.readUnsignedByte();
                    long len = b1 & 0x7f;
                    if (len == 126) {
                        len = in.readUnsignedShort();
                    } else if (len == 127) {
                        len = in.readLong();
                    }
                    byte[] mask = new byte[4];
                    // A client frame without the mask bit is accepted and read as it stands; RFC
                    // 6455 has the server fail the connection on an unmasked client frame.
                    if ((b1 & 0x80) != 0) {
                        in.readFully(mask);
                    }
                    byte[] payload = new byte[(int) len];
                    in.readFully(payload);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    int opcode = b0 & 0x0f;
                    // Only close and text frames are acted on. A ping gets no pong, and a
                    // continuation frame is dropped, whereas RFC 6455 requires a pong and joins
                    // fragments into one message. On close, the session ends without sending a
                    // close frame back, which the standard expects.
                    if (opcode == 8) {
                        break;
                    } else if (opcode == 1) {
                        onText(new String(Base64.getMimeDecoder().decode(payload), StandardCharsets.UTF_8).trim());
                    }
                }
            } finally {
                close();
            }
        }

        private void onText(String text) throws IOException {
            if (!ready) {
                if (text.equals(tokenOf(key))) {
                    ready = true;
                    received.add("auth ok");
                    sendText("2");
                } else {
                    received.add("auth bad");
                    close();
                }
                return;
            }
            received.add("subscribe " + text);
            String[] s = stocks.get(text);
            if (s == null) {
                return;
            }
            String lot = s[5];
            String info = s[3] + ";" + s[4] + ";0;0;" + lot + ";" + s[6] + ";" + s[7] + ";0;" + s[8] + ";0;0;0";
            String summary = summary(s, s[12], s[13], s[14]);
            String bid = queue();
            String ask = queue();
            StringBuilder ticks = new StringBuilder();
            for (String[] t : trades.getOrDefault(text, new ArrayList<>())) {
                if (ticks.length() > 0) {
                    ticks.append('|');
                }
                ticks.append(t[2]).append(';').append(t[3]).append(';').append(t[4]).append(';').append(t[5]);
            }
            String fundamentals = s[16] + ";0;" + s[15] + ";0;0;0;0;0;0;0;0;0;0;0;0;0;0;0";
            // the snapshot goes out before the code joins the pushes, and the first trade follows a
            // full push period later, so no update overtakes or crowds it
            synchronized (this) {
                sendText("Q#W#" + text + "." + s[2] + "#" + info + "#0#" + summary + "#" + bid + "#" + ask
                        + "#0#0#0#" + ticks + "#" + fundamentals);
                codes.add(text);
                state.put(text, new long[] {0, Long.parseLong(s[13]), Long.parseLong(s[14]), System.currentTimeMillis()});
            }
        }

        private String summary(String[] s, String last, String volume, String turnover) {
            return "0;" + s[10] + ";" + s[11] + ";" + s[9] + ";" + last + ";" + volume + ";" + turnover + ";0;0";
        }

        private String queue() {
            StringBuilder sb = new StringBuilder("5");
            for (int i = 0; i < 5; i++) {
                sb.append(';').append(i + 3).append(';').append((5 - i) * 1000);
            }
            return sb.toString();
        }

        void pushTrade(String code) {
            List<String[]> list = trades.get(code);
            if (list == null || list.isEmpty()) {
                return;
            }
            String[] t;
            long[] st;
            synchronized (this) {
                st = state.get(code);
                if (System.currentTimeMillis() - st[3] < pushMillis) {
                    return;
                }
                t = list.get((int) (st[0] % list.size()));
                st[0]++;
                long qty = Long.parseLong(t[3]);
                st[1] += qty;
                st[2] += Math.round(qty * Double.parseDouble(t[4]));
            }
            String[] s = stocks.get(code);
            try {
                sendText("Q#L#" + code + "." + s[2] + "#" + summary(s, t[4], String.valueOf(st[1]), String.valueOf(st[2])));
            } catch (IOException e) {
                close();
            }
        }

        /** One unmasked text frame holding Base64 of the text. */
        synchronized void sendText(String text) throws IOException {
            byte[] payload = Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            out.write(0x81);
            // Writes only the two-byte length form; RFC 6455 needs the 127 form with an eight-byte
            // length for payloads of 65536 bytes or more.
            if (payload.length < 126) {
                out.write(payload.length);
            } else {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            }
            out.write(payload);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        AShareHost host = new AShareHost(Paths.get(args[0]), 3000);
        int port = host.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("A-share host on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
