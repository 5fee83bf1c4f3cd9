package app.config;

import android.content.Context;

import com.valletro.mwinner.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The download tasks' HTTP call and the parsing, digest and logging helpers they share.
 */
public class NetUtil {

    /**
     * The data host setting: host:port that every task request goes to instead of the host in
     * its URL (the path and query stay; the URL's own host is sent as X-Forwarded-Host). Read
     * from the system property of this name; unset, the URL is used as it is.
     */
    public static final String DATA_HOST = "data.host";

    /**
     * The data host's TLS listener (host:port), for the requests the code opens as an
     * HttpsURLConnection (localHttpsUrl); the run trusts its key through the javax.net.ssl
     * settings.
     */
    public static final String DATA_HOST_TLS = "data.host.tls";

    /** Characters of a request signature digest that the servers compare. */
    public static int signatureLength = 8;

    /** Set while a request that carries the session cookies is on its way. */
    public static boolean cookiesChanged;

    /** Session cookies sent with each request (name=value), kept between requests. */
    public static final List<String> cookies = new ArrayList<String>();

    private static final int TIMEOUT = 20 * 1000;

    /**
     * GETs the URL and returns the body. A body that is not UTF-8 (nonUtf8) is returned one char
     * per byte, for decodeBig5 / decodeGb2312 to decode field by field.
     */
    public static String httpRequest(Context context, String url, boolean nonUtf8) throws IOException {
        logDebug("NetUtil", url);
        HttpURLConnection connection = open(url);
        try {
            synchronized (cookies) {
                if (!cookies.isEmpty()) {
                    connection.setRequestProperty("Cookie", String.join("; ", cookies));
                }
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                synchronized (cookies) {
                    for (String c : setCookies) {
                        String pair = c.split(";", 2)[0];
                        String name = pair.split("=", 2)[0];
                        cookies.removeIf(old -> old.startsWith(name + "="));
                        cookies.add(pair);
                    }
                }
            }
            byte[] body = readAll(connection.getInputStream());
            return new String(body, nonUtf8 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Opens the URL, or the same path and query on the data host setting when it is set. */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(localUrl(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        String originalHost = forwardedHost(url);
        if (originalHost != null) {
            connection.setRequestProperty("X-Forwarded-Host", originalHost);
        }
        return connection;
    }

    /**
     * The URL's path and query on the data host setting, or the URL when it is not set. A URL on
     * a hidden base that comes out empty (AppConfig's) is its path alone: that path is taken.
     */
    public static String localUrl(String url) {
        return onHost(url, "http://", System.getProperty(DATA_HOST));
    }

    /** As localUrl, on the data host's TLS listener (DATA_HOST_TLS). */
    public static String localHttpsUrl(String url) {
        return onHost(url, "https://", System.getProperty(DATA_HOST_TLS));
    }

    private static String onHost(String url, String scheme, String host) {
        if (host == null || host.isEmpty()) {
            return url;
        }
        try {
            return scheme + host + new URL(new URL(scheme + host + "/"), url).getFile();
        } catch (java.net.MalformedURLException e) {
            return url;
        }
    }

    /** The URL's own host:port while the data host setting sends it elsewhere, else null. */
    public static String forwardedHost(String url) {
        String host = System.getProperty(DATA_HOST);
        if (host == null || host.isEmpty()) {
            return null;
        }
        try {
            return new URL(url).getAuthority();
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String md5(String text) {
        return digest("MD5", text);
    }

    public static String sha256(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return Util.bytesToHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            logException("NetUtil", e);
            return "";
        }
    }

    /**
     * The enc_key of the snapshot services. The servers' key is not in the tree: a digest with a
     * placeholder key stands in for it.
     */
    public static String encrypt(String text) {
        return sha256(text + "ENC_KEY_PLACEHOLDER");
    }

    public static String urlEncode(String text, String charset) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, charset);
    }

    /** Replaces the HTML character references in quote names (&amp;amp; &amp;#39; ...). */
    public static String unescapeHtml(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            if (end > i && end - i <= 8) {
                String entity = text.substring(i + 1, end);
                String value = null;
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    value = codePoint(entity.substring(2), 16);
                } else if (entity.startsWith("#")) {
                    value = codePoint(entity.substring(1), 10);
                } else if (entity.equals("amp")) {
                    value = "&";
                } else if (entity.equals("lt")) {
                    value = "<";
                } else if (entity.equals("gt")) {
                    value = ">";
                } else if (entity.equals("quot")) {
                    value = "\"";
                } else if (entity.equals("apos")) {
                    value = "'";
                } else if (entity.equals("nbsp")) {
                    value = " ";
                }
                if (value != null) {
                    out.append(value);
                    i = end + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String codePoint(String digits, int radix) {
        try {
            return new String(Character.toChars(Integer.parseInt(digits, radix)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Text read one char per byte (see httpRequest), decoded as UTF-8; decoded text is kept. */
    public static String decodeUtf8(String raw) {
        return decode(raw, StandardCharsets.UTF_8);
    }

    public static String decodeGb2312(String raw) {
        return decode(raw, Charset.forName("GB2312"));
    }

    public static String decodeBig5(String raw) {
        return decode(raw, Charset.forName("Big5"));
    }

    private static String decode(String raw, Charset charset) {
        if (raw == null) {
            return null;
        }
        for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) > 0xFF) {
                return raw;
            }
        }
        return new String(raw.getBytes(StandardCharsets.ISO_8859_1), charset);
    }

    public static Float parseFloatOrNaN(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    /** A price field: zero means no price and reads as NaN. */
    public static Float parseFloatNonZero(String text) {
        Float value = parseFloatOrNaN(text);
        return value == 0 ? Float.NaN : value;
    }

    public static double parseDoubleOrNaN(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    public static int parseIntOrZero(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLongOrMin(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    /** A volume or amount, plain or with a K / M / B multiplier ("1.5M"); NaN when unreadable. */
    public static float parseVolume(String text) {
        if (text == null) {
            return Float.NaN;
        }
        String t = text.trim().replace(",", "");
        float multiplier = 1;
        if (t.length() > 0) {
            switch (Character.toUpperCase(t.charAt(t.length() - 1))) {
                case 'K':
                    multiplier = 1e3f;
                    break;
                case 'M':
                    multiplier = 1e6f;
                    break;
                case 'B':
                    multiplier = 1e9f;
                    break;
            }
            if (multiplier != 1) {
                t = t.substring(0, t.length() - 1);
            }
        }
        return parseFloatOrNaN(t) * multiplier;
    }

    /** A date yyyyMMdd or yyyy/MM/dd (Hong Kong time); null when unreadable. */
    public static Calendar parseDate(String text) {
        String t = text.trim().replace("/", "").replace("-", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        TimeZone zone = TimeZone.getTimeZone("Etc/GMT-8");
        format.setTimeZone(zone);
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance(zone);
            calendar.setTime(format.parse(t));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole calendar days from the second day to the first (negative when it is earlier). */
    public static int daysBetween(Calendar to, Calendar from) {
        return (int) ((dayStart(to) - dayStart(from)) / (24L * 60 * 60 * 1000));
    }

    private static long dayStart(Calendar c) {
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.clear();
        u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return u.getTimeInMillis();
    }

    public static String formatNumber(int number, String pattern) {
        return new DecimalFormat(pattern).format(number);
    }

    /** Whether a positive stock code is a Shanghai code (six digits) rather than a Hong Kong one. */
    public static boolean checkFlag(int code) {
        return code >= 100000;
    }

    public static void logDebug(String tag, String message) {
        Util.logTrace(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Util.logInfo(tag, message);
    }

    public static void logMessage(String tag, String message) {
        Util.logMessage(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Util.logWarning(tag, message);
    }

    public static void logException(String tag, Exception e) {
        Util.logExceptionWithTag(tag, String.valueOf(e.getMessage()), e);
    }
}
