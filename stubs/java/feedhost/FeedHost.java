package feedhost;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the MDF ("CCS") market-data feed: a TCP server on loopback that speaks the feed's
 * binary protocol as the app's MDF client writes and reads it, answering from a small data file
 * (stubs/feed-host.txt) and the subscriptions it has received.
 * <p>
 * Every message, both ways, is one frame, big-endian: a 10-byte header (short message id, int
 * offsets length, int data length), the offsets, then the data. The server answers:
 * <ul>
 * <li>993 hello ('1' 'A' 'A'): 998 status 'G', then 996 server time, Hong Kong's (int yyyymmdd,
 * int hhmmss);</li>
 * <li>988 heartbeat: 988 back;</li>
 * <li>1 / 11 quote subscription (seq byte, level, minute byte, int n, n x (int code, int working
 * set)): 2 / 12, the snapshot of each code (high, low, last, open, volume, turnover, lot, five
 * bid and ask levels, base, pe; the base is the previous close, or a warrant's underlying's
 * nominal), and from then on, every push period, 43 with the
 * code's next trade of the data file (last, volume and turnover so far, vwap);</li>
 * <li>a cancel (short id, byte 0, int n, n x (int code, int key)): one subscription of each code
 * is dropped; a code is pushed while it has one left;</li>
 * <li>17201 / 17205 / 17220 chart snapshot: the bars of the code (see chart).</li>
 * </ul>
 * Codes are the ints the client sends (00005.HK is 5, x.SZ adds 100000000, x.SH 200000000).
 * Start: {@code java feedhost.FeedHost stubs/feed-host.txt [port]}; point the app at it with the
 * settings mdf.CCSHost=127.0.0.1, mdf.CCSPort=port, mdf.CCSConnectionType=direct.
 */
public class FeedHost {

    static final int HEADER = 10;
    /** The feed's clock: its server time and today are Hong Kong's, as the app reads them. */
    static final TimeZone HK = TimeZone.getTimeZone("Asia/Hong_Kong");

    /**
     * quote rows by code int: code, prev close, open, high, low, last, volume, turnover, lot, step,
     * pe, and for a warrant or CBBC its underlying's code
     */
    private final Map<Integer, String[]> quotes = new LinkedHashMap<>();
    /** trade rows by code int: time, price, volume */
    private final Map<Integer, List<String[]>> trades = new LinkedHashMap<>();
    /** daily history rows by code int: date, open, high, low, close, volume */
    private final Map<Integer, List<String[]>> days = new LinkedHashMap<>();
    /** Each message received, as "id" or "id code,code" for subscriptions and cancels. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final long pushMillis;
    private ServerSocket server;
    private ScheduledExecutorService pusher;

    public FeedHost(Path dataFile, long pushMillis) throws IOException {
        this.pushMillis = pushMillis;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("quote")) {
                quotes.put(codeOf(f[1]), java.util.Arrays.copyOfRange(f, 1, f.length));
            } else if (f[0].equals("trade")) {
                trades.computeIfAbsent(codeOf(f[1]), k -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(f, 2, f.length));
            } else if (f[0].equals("day")) {
                days.computeIfAbsent(codeOf(f[1]), k -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(f, 2, f.length));
            }
        }
    }

    /** The int the client sends for "CODE.MK". */
    static int codeOf(String code) {
        int dot = code.lastIndexOf('.');
        int n = Integer.parseInt(code.substring(0, dot));
        switch (code.substring(dot + 1)) {
            case "SZ": return n + 100000000;
            case "SH": return n + 200000000;
            case "US": return n + 600000000;
            default: return n;
        }
    }

    /** Listens on 127.0.0.1 (port 0: any free port); returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        pusher = Executors.newSingleThreadScheduledExecutor();
        pusher.scheduleAtFixedRate(this::pushTrades, pushMillis, pushMillis, TimeUnit.MILLISECONDS);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Session session = new Session(s);
                    sessions.add(session);
                    new Thread(session, "feedhost-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "feedhost-accept");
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

    /** Drops every connection (the client is expected to reconnect). */
    public void dropConnections() {
        for (Session s : sessions) {
            s.close();
        }
    }

    private void pushTrades() {
        for (Session s : sessions) {
            for (int code : s.subscribed()) {
                s.pushNextTrade(code);
            }
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        /** subscriptions per code: each subscription adds one, each cancel takes one away */
        private final Map<Integer, Integer> codes = Collections.synchronizedMap(new LinkedHashMap<>());
        private final Map<Integer, long[]> state = new LinkedHashMap<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        Set<Integer> subscribed() {
            synchronized (codes) {
                return new LinkedHashSet<>(codes.keySet());
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            sessions.remove(this);
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    short id = in.readShort();
                    byte[] offsets = new byte[in.readInt()];
                    byte[] data = new byte[in.readInt()];
                    in.readFully(offsets);
                    in.readFully(data);
                    handle(id, ByteBuffer.wrap(data));
                }
            } catch (EOFException e) {
                // client closed
            } catch (IOException e) {
                // connection dropped
            } finally {
                close();
            }
        }

        private void handle(short id, ByteBuffer data) throws IOException {
            // A cancel starts with its own message id (a request starts with a sequence byte, 1-126)
            if (id != 993 && id != 988 && data.remaining() >= 7 && data.getShort(0) == id) {
                cancel(id, data);
                return;
            }
            switch (id) {
                case 993:
                    received.add("993");
                    send((short) 998, new byte[0], new byte[] {'G'});
                    Calendar now = Calendar.getInstance(HK);
                    ByteBuffer time = ByteBuffer.allocate(8);
                    time.putInt(now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH));
                    time.putInt(now.get(Calendar.HOUR_OF_DAY) * 10000 + now.get(Calendar.MINUTE) * 100 + now.get(Calendar.SECOND));
                    send((short) 996, new byte[0], time.array());
                    break;
                case 988:
                    received.add("988");
                    send((short) 988, new byte[0], new byte[0]);
                    break;
                case 1:
                case 11:
                    subscribe(id, data);
                    break;
                case 17201:
                case 17205:
                case 17220:
                    chart(id, data);
                    break;
                default:
                    received.add(String.valueOf(id));
                    break;
            }
        }

        private void subscribe(short id, ByteBuffer data) throws IOException {
            byte seq = data.get();
            data.get();
            data.get();
            int n = data.getInt();
            List<Integer> asked = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                asked.add(data.getInt());
                data.getInt();
            }
            received.add(id + " " + names(asked));
            List<Integer> known = new ArrayList<>();
            for (int code : asked) {
                if (quotes.containsKey(code)) {
                    known.add(code);
                    codes.merge(code, 1, Integer::sum);
                }
            }
            ByteBuffer b = ByteBuffer.allocate(9 + known.size() * 200);
            b.put(seq);
            b.putInt(known.size());
            for (int code : known) {
                String[] q = quotes.get(code);
                float last = f(q[5]);
                float step = f(q[9]);
                synchronized (state) {
                    state.put(code, new long[] {0, Long.parseLong(q[6]), Long.parseLong(q[7])});
                }
                b.putInt(code);
                b.put((byte) 0);
                b.putFloat(f(q[3])).putFloat(f(q[4])).putFloat(last).putFloat(f(q[2]));
                b.putLong(Long.parseLong(q[6])).putLong(Long.parseLong(q[7]));
                b.putFloat(last);
                b.putLong(Long.parseLong(q[8]));
                b.putLong(0L);
                b.put((byte) 5);
                long lot = Long.parseLong(q[8]);
                b.putFloat(last - step);
                for (int i = 0; i < 5; i++) {
                    b.putFloat(i + 2).putLong(lot * (10 - i));
                }
                b.putFloat(last + step);
                for (int i = 0; i < 5; i++) {
                    b.putFloat(i + 1).putLong(lot * (8 - i));
                }
                // a warrant's row names its underlying: the base is the underlying's nominal
                String[] und = q.length > 11 ? quotes.get(codeOf(q[11])) : null;
                b.putFloat(und != null ? f(und[5]) : f(q[1])).putFloat(f(q[10]));
                b.put((byte) '0');
            }
            b.putInt(3);
            b.flip();
            byte[] body = new byte[b.remaining()];
            b.get(body);
            send((short) (id + 1), new byte[0], body);
        }

        /**
         * A chart snapshot (1-minute 17201, 5-minute 17205, daily 17220): window byte, int code,
         * int date, int blocks, int start, int end, int indicator type. The answer has the same id:
         * offsets window byte, int code, int record count, short market code; data one record per
         * bar, int time and float open, high, low, close, volume, turnover. Intraday bars (time
         * MMddHHmm) are the code's trades (one a minute, grouped by five for 17205). Daily bars
         * (time yyyyMMdd) answer a range of months (date yyyyMM and a count of months, back from it
         * when negative): a range before this month gets the code's daily history up to its last
         * month (the history the data file holds), a range reaching this month the history inside
         * it and today's bar from the quote.
         */
        private void chart(short id, ByteBuffer data) throws IOException {
            byte window = data.get();
            int code = data.getInt();
            int date = data.getInt();
            int blocks = data.getInt();
            received.add(id + " " + code);
            String[] q = quotes.get(code);
            List<float[]> bars = new ArrayList<>();
            List<Integer> dates = new ArrayList<>();
            Calendar today = Calendar.getInstance(HK);
            int monthDay = (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);
            int thisMonth = today.get(Calendar.YEAR) * 100 + today.get(Calendar.MONTH) + 1;
            if (q != null && id == 17220) {
                int last = blocks < 0 ? date : addMonths(date, blocks - 1);
                int first = blocks < 0 ? addMonths(date, blocks + 1) : date;
                for (String[] d : days.getOrDefault(code, new ArrayList<>())) {
                    int month = Integer.parseInt(d[0]) / 100;
                    if (month < thisMonth && month <= last && (last < thisMonth || month >= first)) {
                        bars.add(new float[] {0, f(d[1]), f(d[2]), f(d[3]), f(d[4]), Long.parseLong(d[5]),
                                f(d[4]) * Long.parseLong(d[5])});
                        dates.add(Integer.parseInt(d[0]));
                    }
                }
                if (first <= thisMonth && thisMonth <= last) {
                    bars.add(new float[] {0, f(q[2]), f(q[3]), f(q[4]), f(q[5]), Long.parseLong(q[6]),
                            Long.parseLong(q[7])});
                    dates.add(thisMonth * 100 + today.get(Calendar.DAY_OF_MONTH));
                }
            } else if (q != null) {
                int group = id == 17205 ? 5 : 1;
                float[] bar = null;
                for (String[] t : trades.getOrDefault(code, new ArrayList<>())) {
                    int hhmm = Integer.parseInt(t[0]);
                    int slot = (hhmm / 100) * 100 + (hhmm % 100) / group * group;
                    float price = f(t[1]);
                    float vol = Long.parseLong(t[2]);
                    if (bar == null || bar[0] != monthDay * 10000 + slot) {
                        bar = new float[] {monthDay * 10000 + slot, price, price, price, price, 0, 0};
                        bars.add(bar);
                    }
                    bar[2] = Math.max(bar[2], price);
                    bar[3] = Math.min(bar[3], price);
                    bar[4] = price;
                    bar[5] += vol;
                    bar[6] += vol * price;
                }
            }
            ByteBuffer offsets = ByteBuffer.allocate(11);
            offsets.put(window).putInt(code).putInt(bars.size()).putShort((short) 0);
            ByteBuffer body = ByteBuffer.allocate(bars.size() * 28);
            for (int b = 0; b < bars.size(); b++) {
                float[] bar = bars.get(b);
                body.putInt(id == 17220 ? dates.get(b) : (int) bar[0]);
                for (int i = 1; i < 7; i++) {
                    body.putFloat(bar[i]);
                }
            }
            send(id, offsets.array(), body.array());
        }

        private void cancel(short id, ByteBuffer data) {
            data.getShort();
            data.get();
            int n = data.getInt();
            List<Integer> dropped = new ArrayList<>();
            for (int i = 0; i < n && data.remaining() >= 4; i++) {
                int code = data.getInt();
                if (data.remaining() >= 4) {
                    data.getInt();
                }
                dropped.add(code);
                codes.computeIfPresent(code, (k, count) -> count > 1 ? count - 1 : null);
            }
            received.add("cancel " + id + " " + names(dropped));
        }

        /** 43: the code's next trade of the data file, with the volume and turnover so far. */
        void pushNextTrade(int code) {
            List<String[]> list = trades.get(code);
            if (list == null || list.isEmpty()) {
                return;
            }
            long[] s;
            String[] t;
            synchronized (state) {
                s = state.get(code);
                t = list.get((int) (s[0] % list.size()));
                s[0]++;
                long vol = Long.parseLong(t[2]);
                s[1] += vol;
                s[2] += Math.round(vol * Double.parseDouble(t[1]));
            }
            ByteBuffer b = ByteBuffer.allocate(4 + 4 + 8 + 8 + 4 + 8 + 4 * 4);
            b.putInt(code);
            b.putFloat(f(t[1]));
            b.putLong(s[1]).putLong(s[2]);
            b.putFloat((float) s[2] / s[1]);
            b.putLong(Long.parseLong(t[2]));
            b.putInt(0).putInt(0).putInt(0);
            b.putFloat(0f);
            try {
                send((short) 43, new byte[0], b.array());
            } catch (IOException e) {
                close();
            }
        }

        private synchronized void send(short id, byte[] offsets, byte[] data) throws IOException {
            ByteBuffer h = ByteBuffer.allocate(HEADER);
            h.putShort(id).putInt(offsets.length).putInt(data.length);
            OutputStream out = socket.getOutputStream();
            out.write(h.array());
            out.write(offsets);
            out.write(data);
            out.flush();
        }
    }

    /** yyyyMM plus a number of months. */
    private static int addMonths(int yearMonth, int months) {
        int m = yearMonth / 100 * 12 + yearMonth % 100 - 1 + months;
        return m / 12 * 100 + m % 12 + 1;
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    private String names(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        for (int code : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(code);
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        FeedHost host = new FeedHost(Paths.get(args[0]), 3000);
        int port = host.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("feed host on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
