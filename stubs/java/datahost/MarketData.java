package datahost;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the market-data host's database: the records of the data file
 * (stubs/data/datahost.txt), one list a record type, each record its fields.
 */
public class MarketData {

    private final Map<String, List<String[]>> records = new LinkedHashMap<String, List<String[]>>();

    public MarketData(String file) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\|", -1);
                String[] record = new String[fields.length - 1];
                System.arraycopy(fields, 1, record, 0, record.length);
                all(fields[0]).add(record);
            }
        }
    }

    /** The records of a type (STOCK, INDEX, NEWS ...), in file order. */
    public List<String[]> all(String type) {
        List<String[]> list = records.get(type);
        if (list == null) {
            list = new ArrayList<String[]>();
            records.put(type, list);
        }
        return list;
    }

    private static final Pattern TIME = Pattern.compile("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d");

    /** The data's time, found on the first call (the records don't change). */
    private Date time;

    /** The data's time: the newest time (yyyy/MM/dd HH:mm, Hong Kong) a record holds. */
    public Date time() throws ParseException {
        if (time != null) {
            return time;
        }
        String newest = "";
        for (List<String[]> type : records.values()) {
            for (String[] r : type) {
                for (String field : r) {
                    if (TIME.matcher(field).matches() && field.compareTo(newest) > 0) {
                        newest = field;
                    }
                }
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        format.setTimeZone(DataHost.HK);
        time = format.parse(newest);
        return time;
    }

    /** The first record of the type whose field holds the value, or null. */
    public String[] find(String type, int field, String value) {
        for (String[] r : all(type)) {
            if (r[field].equalsIgnoreCase(value)) {
                return r;
            }
        }
        return null;
    }

    // STOCK fields
    public static final int CODE = 0, MARKET = 1, NAME = 2, CURRENCY = 5, LOT = 6, PREV = 7, OPEN = 8,
            HIGH = 9, LOW = 10, LAST = 11, VOLUME = 12, TURNOVER = 13, EPS = 14, DIVIDEND = 15,
            SHARES = 16, HIGH52 = 17, LOW52 = 18, INDUSTRY = 19;

    // WARRANT fields after the STOCK ones
    public static final int W_UNDERLYING = 20, W_TYPE = 21, W_STRIKE = 22, W_RATIO = 23, W_EXPIRY = 24;

    // IPO fields
    public static final int I_CODE = 0, I_NAME = 1, I_INDUSTRY = 2, I_OFFER_DAYS = 3, I_OFFER_PRICE = 4, I_LOT = 5,
            I_LISTED = 6, I_STATUS = 7, I_SPONSOR = 8, I_HK_SHARES = 9, I_INTL_SHARES = 10, I_ISSUE = 11,
            I_OVER_SUB = 12, I_ONE_LOT = 13, I_FIRST_DAY = 14, I_LAST = 15;

    /** The stock (or warrant) of a code as the app holds it (700, 600000, -1 for 000001.SZ, AAPL). */
    public String[] stock(String code) {
        String[] s = find("STOCK", CODE, code.trim());
        return s != null ? s : find("WARRANT", CODE, code.trim());
    }

    /** A name field in the language (0 English, 1 simplified, 2 traditional Chinese). */
    public static String name(String[] record, int nameField, int language) {
        return record[nameField + Math.max(0, Math.min(2, language))];
    }

    public static double num(String[] record, int field) {
        return Double.parseDouble(record[field]);
    }

    /** The exchange symbol of a stock: 00700.HK, 600000.SH, 000001.SZ, AAPL.US. */
    public static String symbol(String[] stock) {
        String market = stock[MARKET];
        if (market.equals("HK")) {
            return String.format("%05d.HK", Integer.parseInt(stock[CODE]));
        } else if (market.equals("SH") || market.equals("SZ")) {
            return String.format("%06d.%s", Math.abs(Integer.parseInt(stock[CODE])), market);
        }
        return stock[CODE] + ".US";
    }

    /** The stock of an exchange symbol (00700.HK, 000001.SZ, 600000.SH, AAPL, AAPL.US), or null. */
    public String[] bySymbol(String symbol) {
        String s = symbol.trim();
        int dot = s.lastIndexOf('.');
        String market = dot < 0 ? "" : s.substring(dot + 1).toUpperCase();
        String code = dot < 0 ? s : s.substring(0, dot);
        if (market.equals("SZ")) {
            return stock("-" + Integer.parseInt(code));
        }
        if (code.matches("\\d+")) {
            return stock("" + Integer.parseInt(code));
        }
        return stock(code);
    }
}
