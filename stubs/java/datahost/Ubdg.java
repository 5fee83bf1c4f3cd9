package datahost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the UBDG reference-data host (the container's UBDG.remoteURI, sent here by the
 * data.host setting): each task /ubdg/<market>/<task> answers as a zip of one entry, named by the
 * app's code name for it (market and task, e.g. hkperfinfo) and dated with the data's time (the
 * newest time the data file holds), that holds a record file: the record count, the header the
 * app's DefaultSeries reads (type, version, fields with the key flagged), then the records.
 * /ubdg/hk/perfinfo and /ubdg/cn/perfinfo answer the performance record of each stock of the
 * market that has DAY records in the data file: its code as the app keys it (600000.SH as
 * 2600000, 000001.SZ as 1000001) and the low and high of its last 5, 10, 22, 44, 66 and 250 daily
 * bars (one week to 52 weeks).
 * /ubdg/hk/ also answers the other Hong Kong data masters (config/mdf.mobility.properties), in the
 * same form, each under the record type its view is set up with: the futures (FUTCOMM records)
 * with their index's id, the FUT contracts mapped to them, the FUTCOMM tech charts, the AHFT
 * after-hours mappings, each FX rate as a conversion to HKD, and the index, industry and ETF
 * categories (INDEX, INDUSTRY, ETF records), each with its Hong Kong stocks (CONSTITUENTS records,
 * STOCK's industry field) in an association task. The calendars' tables: a market's holidays
 * (/ubdg/hk, cn and us/publicholidayinfo, HOLIDAY records), Hong Kong's half days
 * (halfdaytradeinfo, HALFDAY) and the economic events (/ubdg/fx/econcalendarinfo, ECON), each on
 * its day of this year and of next year (the calendars show next year in December); the IPO
 * schedule (ipoeventinfo: each IPO record's offer start and end, its listing) and the IPO names
 * (ipoinfo).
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
        MarketData data = host.data;
        for (String market : new String[] { "hk", "cn" }) {
            on(host, "/ubdg/" + market + "/perfinfo", req -> perfInfo(data, market));
        }
        // task (a Hong Kong one, or market/task) -> its record file
        Map<String, DataHost.Handler> hk = new LinkedHashMap<String, DataHost.Handler>();
        hk.put("futurecomminfo", req -> file(10060, new int[] { 30000, 30001, 30002, 30003, 1, 2, 3 }, 1,
                rows(data.all("FUTCOMM"), f -> new Object[] { f[0], data.find("INDEX", 0, f[1])[1], f[2], f[3], f[5], f[7],
                        f[6] })));
        hk.put("futuremapping", req -> file(10061, new int[] { 30001, 30000, 30002, 30003, 30005 }, 1,
                rows(data.all("FUT"), f -> {
                    String[] comm = data.find("FUTCOMM", 1, f[1]);
                    return new Object[] { f[0], comm[0], f[2].replace("/", ""), comm[4], comm[4] };
                })));
        hk.put("ahftmappinginfo", req -> file(10062, new int[] { 30000, 30001, 1 }, 1, rows(data.all("AHFT"), a -> a)));
        hk.put("futurechartinfo", req -> file(10063, new int[] { 30000, 1, 2, 3 }, 1,
                rows(data.all("FUTCOMM"), f -> new Object[] { f[4], f[5], f[7], f[6] })));
        hk.put("warrantcbbccurrencyconversioninfo", req -> file(10064, new int[] { 1, 2, 150001 }, 2,
                rows(data.all("FX"), fx -> new Object[] { fx[0], "HKD", fx[2] })));
        // categories (code, names) and their stocks (code, stock code)
        List<String[]> indices = new ArrayList<String[]>(), indexStocks = new ArrayList<String[]>(),
                industryStocks = new ArrayList<String[]>(), etfStocks = new ArrayList<String[]>();
        for (String[] c : data.all("CONSTITUENTS")) {
            String[] index = data.find("INDEX", 0, c[0]);
            if (index != null) {
                indices.add(new String[] { index[1], index[2], index[4], index[3] });
            }
            for (String code : c[1].split(",")) {
                (index != null ? indexStocks : etfStocks).add(new String[] { index != null ? index[1] : c[0], code });
            }
        }
        for (String[] s : data.all("STOCK")) {
            if (s[MarketData.MARKET].equals("HK")) {
                industryStocks.add(new String[] { s[MarketData.INDUSTRY], s[MarketData.CODE] });
            }
        }
        int[] category = { 30000, 1, 2, 3 }, member = { 30000, 30001 };
        hk.put("indicesinfo", req -> file(10008, category, 1, indices));
        hk.put("indicesassociation", req -> file(10008, member, 0, indexStocks));
        hk.put("sectorinfo", req -> file(10006, category, 1, rows(data.all("INDUSTRY"), t -> new Object[] { t[0], t[1], t[3], t[2] })));
        hk.put("sectorassociation", req -> file(10006, member, 0, industryStocks));
        hk.put("etfinfo", req -> file(10010, category, 1, rows(data.all("ETF"), t -> new Object[] { t[0], t[1], t[3], t[2] })));
        hk.put("etfassociation", req -> file(10010, member, 0, etfStocks));
        int[] day = { 60000, 1, 2, 3 };
        for (String market : new String[] { "hk", "cn", "us" }) {
            hk.put(market + "/publicholidayinfo", req -> file(10071, day, 1, days(data.all("HOLIDAY"), market)));
        }
        hk.put("halfdaytradeinfo", req -> file(10070, day, 1, days(data.all("HALFDAY"), "hk")));
        hk.put("fx/econcalendarinfo", req -> file(10074, new int[] { 60000, 30000, 1, 2, 3 }, 3, days(data.all("ECON"), null)));
        hk.put("ipoeventinfo", req -> {
            List<Object[]> schedule = new ArrayList<Object[]>();
            for (String[] ipo : data.all("IPO")) {
                String[] offer = ipo[MarketData.I_OFFER_DAYS].replace("/", "").split("-");
                String listed = ipo[MarketData.I_LISTED].replace("/", "");
                schedule.add(new Object[] { ipo[MarketData.I_CODE], "offer", offer[0], offer[offer.length - 1] });
                schedule.add(new Object[] { ipo[MarketData.I_CODE], "listing", listed, listed });
            }
            return file(10072, new int[] { 30000, 1, 60001, 60002 }, 2, schedule);
        });
        hk.put("ipoinfo", req -> file(10073, category, 1, rows(data.all("IPO"),
                i -> new Object[] { i[MarketData.I_CODE], i[MarketData.I_NAME], i[MarketData.I_NAME], i[MarketData.I_NAME] })));
        for (Map.Entry<String, DataHost.Handler> task : hk.entrySet()) {
            on(host, "/ubdg/" + (task.getKey().contains("/") ? "" : "hk/") + task.getKey(), task.getValue());
        }
    }

    /** Answers the task's path with its record file as a zip entry, named by market and task, dated with the data's time. */
    private static void on(DataHost host, String path, DataHost.Handler task) {
        host.on(path, req -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                ZipEntry entry = new ZipEntry(path.substring("/ubdg/".length()).replace("/", ""));
                entry.setLastModifiedTime(FileTime.fromMillis(host.data.time().getTime()));
                zip.putNextEntry(entry);
                zip.write(task.answer(req).getBytes(StandardCharsets.ISO_8859_1));
            }
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        });
        host.charset(path, "ISO-8859-1");
    }

    private static List<Object[]> rows(List<String[]> records, Function<String[], Object[]> row) {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (String[] r : records) {
            rows.add(row.apply(r));
        }
        return rows;
    }

    /**
     * The rows of a market's records (HOLIDAY, HALFDAY: market, day, names), or with no market of
     * the ECON records (type, day, names): the day (MM/dd) in this year and in the next as
     * yyyyMMdd, the type, the names as the views read them (English, traditional, simplified).
     */
    private static List<Object[]> days(List<String[]> records, String market) {
        int year = Calendar.getInstance(DataHost.HK).get(Calendar.YEAR);
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int y = year; y <= year + 1; y++) {
            for (String[] r : records) {
                String date = y + r[1].replace("/", "");
                if (market == null) {
                    rows.add(new Object[] { date, r[0], r[2], r[4], r[3] });
                } else if (r[0].equalsIgnoreCase(market)) {
                    rows.add(new Object[] { date, r[2], r[4], r[3] });
                }
            }
        }
        return rows;
    }

    /**
     * A record file's start: the record count, then the header: the record type, version 3, the
     * fields with the first keys ones flagged as the key.
     */
    private static void header(DataOutputStream out, int count, int type, int[] fields, int keys) throws IOException {
        out.writeInt(count);
        out.writeInt(12 + 16 + 12 * fields.length);
        out.writeInt(type);
        out.writeInt(3);
        out.writeInt(fields.length);
        out.write(new byte[16]);
        for (int i = 0; i < fields.length; i++) {
            out.writeInt(fields[i]);
            out.writeInt(0);
            out.writeInt(i < keys ? 1 : 0);
        }
    }

    /**
     * A record file: the count and header, then each row's values as the fields' types are read:
     * a string as its UTF-8 length and bytes, an int, a long, a double.
     */
    private static String file(int type, int[] fields, int keys, List<? extends Object[]> rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        header(out, rows.size(), type, fields, keys);
        for (Object[] row : rows) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream values = new DataOutputStream(record);
            for (int i = 0; i < fields.length; i++) {
                String value = row[i].toString();
                if (fields[i] < 10000) {
                    byte[] text = value.getBytes(StandardCharsets.UTF_8);
                    values.writeInt(text.length);
                    values.write(text);
                } else if (fields[i] < 60000) {
                    values.writeInt(Integer.parseInt(value));
                } else if (fields[i] < 100000) {
                    values.writeLong(Long.parseLong(value));
                } else {
                    values.writeDouble(Double.parseDouble(value));
                }
            }
            out.writeInt(record.size());
            out.write(record.toByteArray());
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static String perfInfo(MarketData data, String market) throws IOException {
        // each code's daily (high, low), in date order
        Map<String, List<double[]>> days = new LinkedHashMap<String, List<double[]>>();
        for (String[] r : data.all("DAY")) {
            String[] stock = data.stock(r[0]);
            if (stock != null && market.equals(stock[MarketData.MARKET].equals("HK") ? "hk"
                    : stock[MarketData.MARKET].equals("US") ? "us" : "cn")) {
                days.computeIfAbsent(r[0], k -> new ArrayList<double[]>())
                        .add(new double[] { Double.parseDouble(r[3]), Double.parseDouble(r[4]) });
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        header(out, days.size(), PERF_INFO, FIELDS, 1);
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
