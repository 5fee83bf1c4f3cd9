package datahost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the UBDG reference-data host (the container's UBDG.remoteURI, sent here by the
 * data.host setting): /ubdg/hk/perfinfo and /ubdg/cn/perfinfo answer, as a record file (the
 * header the app's DefaultSeries reads: type, version, fields with the key flagged; then one
 * record per stock), the performance record of each stock of the market that has DAY records in
 * the data file: its code as the app keys it (600000.SH as 2600000, 000001.SZ as 1000001) and the
 * low and high of its last 5, 10, 22, 44, 66 and 250 daily bars (one week to 52 weeks).
 */
final class Ubdg {

    /** The record type the perfInfo data masters are set up with (config/mdf.mobility.properties). */
    private static final int PERF_INFO = 10030;
    /** The code (an int field, the key), then the low and high field of each span. */
    private static final int[] FIELDS = { 30000, 100002, 100003, 100005, 100006, 100008, 100009, 100011, 100012,
            100014, 100015, 100017, 100018 };
    private static final int[] SPANS = { 5, 10, 22, 44, 66, 250 };

    private Ubdg() {
    }

    static void register(DataHost host) {
        for (String market : new String[] { "hk", "cn" }) {
            host.on("/ubdg/" + market + "/perfinfo", req -> perfInfo(host.data, market));
            host.charset("/ubdg/" + market + "/perfinfo", "ISO-8859-1");
        }
    }

    static String perfInfo(MarketData data, String market) throws IOException {
        // each code's daily (high, low), in date order
        Map<String, List<double[]>> days = new LinkedHashMap<String, List<double[]>>();
        for (String[] r : data.all("DAY")) {
            String[] stock = data.stock(r[0]);
            if (stock != null && market.equals(stock[MarketData.MARKET].equals("HK") ? "hk" : "cn")) {
                days.computeIfAbsent(r[0], k -> new ArrayList<double[]>())
                        .add(new double[] { Double.parseDouble(r[3]), Double.parseDouble(r[4]) });
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(12 + 16 + 12 * FIELDS.length);
        out.writeInt(PERF_INFO);
        out.writeInt(3);
        out.writeInt(FIELDS.length);
        out.write(new byte[16]);
        for (int field : FIELDS) {
            out.writeInt(field);
            out.writeInt(0);
            out.writeInt(field == FIELDS[0] ? 1 : 0);
        }
        for (Map.Entry<String, List<double[]>> stock : days.entrySet()) {
            int code = Integer.parseInt(stock.getKey());
            out.writeInt(4 + 4 * (FIELDS.length - 1));
            out.writeInt(code < 0 ? 1000000 - code : market.equals("cn") ? 2000000 + code : code);
            List<double[]> bars = stock.getValue();
            for (int span : SPANS) {
                double high = Double.NEGATIVE_INFINITY, low = Double.POSITIVE_INFINITY;
                for (double[] bar : bars.subList(Math.max(0, bars.size() - span), bars.size())) {
                    high = Math.max(high, bar[0]);
                    low = Math.min(low, bar[1]);
                }
                out.writeFloat((float) low);
                out.writeFloat((float) high);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
