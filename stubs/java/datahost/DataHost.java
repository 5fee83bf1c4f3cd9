package datahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the market-data HTTP host (quotes, lists, news, IPOs, calendars, alerts, login,
 * the chart images, the version check, config and notices of the start chain, the UBDG reference
 * data), on loopback.
 * Each answer is computed from the request's path and parameters and the records of MarketData,
 * in the format the task that asks parses: delimited text, control-character text, XML or JSON
 * (the chart images: SVG). The request's own host
 * (the app sends it as X-Forwarded-Host) picks between hosts that share a path.
 *
 * start() binds a free port on 127.0.0.1 and sets the app's data.host setting to it, and a second
 * one with TLS for data.host.tls (listenTls); with the datahost.log property set, each request is
 * printed.
 */
public class DataHost {

    /** One request: lower-cased path, parameters by lower-cased name, the host the app named. */
    public static class Req {
        public final String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public final String host;

        public Req(String path, String query, String host) {
            this.path = path.toLowerCase(Locale.ROOT);
            this.host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                        // kept as sent
                    }
                    params.put(name.toLowerCase(Locale.ROOT), value);
                }
            }
        }

        public String get(String name) {
            return params.get(name.toLowerCase(Locale.ROOT));
        }

        public String get(String name, String fallback) {
            String v = get(name);
            return v == null || v.isEmpty() ? fallback : v;
        }

        public int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /** The language asked for: 0 English, 1 simplified, 2 traditional Chinese. */
        public int language() {
            String v = get("language", get("lang", get("ln", "en"))).toLowerCase(Locale.ROOT);
            if (v.equals("sc") || v.equals("chn") || v.equals("g") || v.equals("zh-cn")) {
                return 1;
            }
            if (v.equals("tc") || v.equals("chi") || v.equals("c") || v.equals("zh-tw")) {
                return 2;
            }
            return 0;
        }
    }

    /** One endpoint's answer. */
    public interface Handler {
        String answer(Req req) throws Exception;
    }

    final MarketData data;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, String> charsets = new HashMap<String, String>();
    private HttpServer server;

    public DataHost(MarketData data) {
        this.data = data;
        StartChain.register(this);
        Lists.register(this);
        Quotes.register(this);
        News.register(this);
        Events.register(this);
        Accounts.register(this);
        Members.register(this);
        Markets.register(this);
        Charts.register(this);
        Ubdg.register(this);
        Brokerage.register(this);
    }

    /** Answers the path (lower case) with the handler. */
    public void on(String path, Handler handler) {
        handlers.put(path.toLowerCase(Locale.ROOT), handler);
    }

    /** Sends the path's answers in a charset other than UTF-8. */
    public void charset(String path, String charset) {
        charsets.put(path.toLowerCase(Locale.ROOT), charset);
    }

    /** The answer to one request; null when no endpoint has the path. */
    public String answer(Req req) throws Exception {
        Handler handler = handlers.get(req.path);
        return handler == null ? null : handler.answer(req);
    }

    /**
     * Starts the data host on a free loopback port with the data file (stubs/data/datahost.txt
     * unless the datahost.file property names another) and points the app at it.
     */
    public static DataHost start() throws Exception {
        String file = System.getProperty("datahost.file", "stubs/data/datahost.txt");
        DataHost host = new DataHost(new MarketData(file));
        host.listen(0);
        System.setProperty("data.host", "127.0.0.1:" + host.port());
        System.setProperty("data.host.tls", "127.0.0.1:" + host.listenTls());
        return host;
    }

    /** Runs the stand-in on its own: java datahost.DataHost [data file] [port]. */
    public static void main(String[] args) throws Exception {
        DataHost host = new DataHost(new MarketData(args.length > 0 ? args[0] : "stubs/data/datahost.txt"));
        host.listen(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("data host on 127.0.0.1:" + host.port() + " (set data.host=127.0.0.1:" + host.port() + ")");
        System.out.println("with TLS on 127.0.0.1:" + host.listenTls() + " (set data.host.tls to it; the key: javax.net.ssl.trustStore="
                + System.getProperty("javax.net.ssl.trustStore") + ", password " + KEY_PASSWORD + ")");
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (tlsServer != null) {
            tlsServer.stop(0);
        }
    }

    // ---- TLS: the same answers over HTTPS, for the requests the app opens as an HttpsURLConnection

    static final String KEY_PASSWORD = "datahost";
    private HttpsServer tlsServer;

    /**
     * Also listens with TLS on a free loopback port; returns the port. The key (for 127.0.0.1) is
     * made once a run with the JDK's keytool and named in the javax.net.ssl.trustStore settings,
     * so that the run's HTTPS connections trust it.
     */
    public int listenTls() throws Exception {
        // one key a run (the datahost.key setting names it): the JVM reads its trust store once,
        // and every data host, in every test sandbox, serves with that key
        if (System.getProperty("datahost.key") == null) {
            Path store = Files.createTempDirectory("datahost").resolve("key.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD,
                    "-alias", "datahost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the key");
            }
            store.toFile().deleteOnExit();
            store.getParent().toFile().deleteOnExit();
            System.setProperty("datahost.key", store.toString());
            System.setProperty("javax.net.ssl.trustStore", store.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("datahost.key")))) {
            keys.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/", this::serve);
        tlsServer.start();
        return tlsServer.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // a form sent by POST counts as more parameters
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            query = query == null || query.isEmpty() ? form : query + "&" + form;
        }
        Req req = new Req(exchange.getRequestURI().getRawPath(), query,
                exchange.getRequestHeaders().getFirst("X-Forwarded-Host"));
        if (System.getProperty("datahost.log") != null) {
            System.out.println("datahost: " + req.host + " " + exchange.getRequestURI());
        }
        int status = 200;
        String body;
        try {
            body = answer(req);
            if (body == null) {
                status = 404;
                body = "";
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        String charset = charsets.getOrDefault(req.path, "UTF-8");
        byte[] bytes = body.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type",
                (body.startsWith("<html") ? "text/html" : body.startsWith("<svg") ? "image/svg+xml" : "text/plain")
                        + "; charset=" + charset);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    // ---- shared formatting

    static final TimeZone HK = TimeZone.getTimeZone("Asia/Hong_Kong");

    private static final ThreadLocal<DecimalFormat> NUMBER = ThreadLocal.withInitial(
            () -> new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)));

    /** A number as the servers write it: no grouping, up to four decimals. */
    static String n(double value) {
        return Double.isNaN(value) ? "" : NUMBER.get().format(value);
    }

    /** The change and percentage change of last against prev close. */
    static double change(double last, double prev) {
        return last - prev;
    }

    static double pct(double last, double prev) {
        return prev == 0 ? 0 : (last - prev) / prev * 100;
    }

    /** Now, in a pattern, Hong Kong time. */
    static String now(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(HK);
        return format.format(new Date());
    }

    /** Escapes text for an XML element. */
    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Escapes text for a JSON string. */
    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
