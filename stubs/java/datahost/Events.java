package datahost;

import static datahost.MarketData.*;

import java.util.ArrayList;
import java.util.List;

/**
 * The data host's calendars: corporate events, dividend history (paged), the next dividend of a
 * stock, days without trading and the IPO calendar of a month. Delimited text.
 */
class Events {

    // EVENT fields
    private static final int DATE = 0, TYPE = 1, E_CODE = 2, TITLE = 3, DETAIL = 4;
    // DIVIDEND fields
    private static final int D_CODE = 0, ANNOUNCED = 1, YEAR_END = 2, D_TYPE = 3, PARTICULAR = 4, EX = 5,
            CLOSE = 6, PAY = 7;

    private static final String[] TYPES = { "RA", "DA", "CR", "SSSM" };

    static void register(DataHost host) {
        MarketData data = host.data;
        String aid = "/apps/data/iphone/";

        // data type (the corporate event screens' filters) 2 results, 3 dividends, 4 fund raising,
        // 5 splits and suspensions; 1 (or 0) all.
        // type;title;date;code.HK;name; then RA: period, DA: type;ex date;details;pay date;close
        // period, CR: price;method;particular;existing pct;enlarged pct, SSSM: details. The
        // stock's events, or those of a month (yyyyMM) or a date (yyyy/MM/dd or yyyyMMdd), or all.
        host.on(aid + "getcorpeventscdf.ashx", req -> {
            String symbol = req.get("symbol");
            String date = req.get("date", "").replace("-", "").replace("/", "");
            int type = req.getInt("datatype", 0);
            List<String> rows = new ArrayList<String>();
            for (String[] e : data.all("EVENT")) {
                String[] s = data.stock(e[E_CODE]);
                if (s == null || (symbol != null && Integer.parseInt(symbol) != Integer.parseInt(e[E_CODE]))
                        || (symbol == null && !date.isEmpty() && !e[DATE].replace("/", "").startsWith(date))
                        || (type > 1 && type - 2 < TYPES.length && !e[TYPE].equals(TYPES[type - 2]))) {
                    continue;
                }
                String row = e[TYPE] + ";" + e[TITLE] + ";" + e[DATE] + ";" + symbol(s) + ";" + name(s, NAME, req.language());
                switch (e[TYPE]) {
                    case "RA":
                        row += ";" + e[DETAIL];
                        break;
                    case "DA":
                        // the stock's dividend the event announces (announced on its date): with
                        // none in the data, its columns stay empty
                        String[] d = null;
                        for (String[] dividend : data.all("DIVIDEND")) {
                            if (dividend[D_CODE].equals(e[E_CODE]) && dividend[ANNOUNCED].equals(e[DATE])) {
                                d = dividend;
                            }
                        }
                        row += d == null ? ";;;" + e[DETAIL] + ";;"
                                : ";" + d[D_TYPE] + ";" + d[EX] + ";" + e[DETAIL] + ";" + d[PAY] + ";" + d[CLOSE];
                        break;
                    case "CR":
                        row += ";" + DataHost.n(num(s, LAST)) + ";Placing;" + e[DETAIL] + ";5;4.76";
                        break;
                    default:
                        row += ";" + e[DETAIL];
                }
                rows.add(row);
            }
            return rows.isEmpty() ? "1" : String.join("|", rows);
        });
        // rows to this page;all rows|code;name;announced;event;year end;type;particular;ex date;close
        // period;pay date (the page asked for, newest first): the stock's dividends, or without a
        // stock every stock's, latest announced first; market=SH: the A-share ones, in their rows
        host.on(aid + "getdividendhistory.ashx", req -> {
            String symbol = req.get("symbol");
            List<String[]> all = new ArrayList<String[]>();
            for (String[] d : data.all("DIVIDEND")) {
                if ((symbol == null || Integer.parseInt(d[D_CODE]) == Integer.parseInt(symbol)) && data.stock(d[D_CODE]) != null) {
                    all.add(d);
                }
            }
            if (all.isEmpty()) {
                return "1";
            }
            if (symbol == null) {
                all.sort((a, b) -> b[ANNOUNCED].compareTo(a[ANNOUNCED]));
            }
            boolean aShare = "SH".equalsIgnoreCase(req.get("market"));
            if (aShare) {
                all.removeIf(d -> data.stock(d[D_CODE])[MARKET].equals("HK"));
            }
            int size = req.getInt("pagesize", 10), page = req.getInt("pageno", 1);
            int end = Math.min(all.size(), page * size);
            StringBuilder out = new StringBuilder(end + ";" + all.size());
            for (int i = (page - 1) * size; i < end; i++) {
                String[] d = all.get(i), s = data.stock(d[D_CODE]);
                out.append('|').append(symbol(s)).append(';');
                // A-share rows (market=SH): code;name;announced;year end;particular;record date;ex date;pay date
                out.append(aShare ? name(s, NAME, req.language()) + ";" + d[ANNOUNCED] + ";" + d[YEAR_END] + ";"
                        + d[PARTICULAR] + ";" + d[CLOSE].split("-")[0] + ";" + d[EX] + ";" + d[PAY]
                        : dividendTail(d, name(s, NAME, req.language()), "/"));
            }
            return out.toString();
        });
        // quality#header#the stock's latest dividend, ISO dates
        host.on(aid + "getcorpeventscountdown.ashx", req -> {
            String[] s = data.stock("" + Integer.parseInt(req.get("symbol", "0")));
            String[] d = s == null ? null : data.find("DIVIDEND", D_CODE, s[CODE]);
            if (d == null) {
                return "1";
            }
            return "D#" + name(s, NAME, req.language()) + "#" + symbol(s) + ";"
                    + dividendTail(d, name(s, NAME, req.language()), "-");
        });
        // quality#date;name|... the days of the month without trading
        host.on(aid + "getcanceltradingevent.ashx", req -> {
            String month = String.format("%04d/%02d", req.getInt("year", 0), req.getInt("month", 0));
            List<String> rows = new ArrayList<String>();
            for (String[] e : data.all("EVENT")) {
                if (e[TYPE].equals("CT") && e[DATE].startsWith(month)) {
                    rows.add(e[DATE].replace("/", "-") + ";" + e[TITLE]);
                }
            }
            return "D#" + String.join("|", rows);
        });
        // date;type (S offer starts, E offer ends, L listing);name of the IPO days of the month
        host.on(aid + "getipoevents.ashx", req -> {
            String month = String.format("%04d/%02d", req.getInt("year", 0), req.getInt("month", 0));
            List<String> rows = new ArrayList<String>();
            for (String[] ipo : data.all("IPO")) {
                String[] offer = ipo[I_OFFER_DAYS].split("-");
                String[][] days = { { offer[0], "S" }, { offer[offer.length - 1], "E" }, { ipo[I_LISTED], "L" } };
                for (String[] day : days) {
                    if (day[0].startsWith(month)) {
                        rows.add(day[0] + ";" + day[1] + ";" + ipo[I_NAME]);
                    }
                }
            }
            return rows.isEmpty() ? "1" : String.join("|", rows);
        });
    }

    private static String dividendTail(String[] d, String name, String dateSeparator) {
        return name + ";" + d[ANNOUNCED].replace("/", dateSeparator) + ";Dividend;" + d[YEAR_END] + ";" + d[D_TYPE]
                + ";" + d[PARTICULAR] + ";" + d[EX].replace("/", dateSeparator) + ";" + d[CLOSE] + ";"
                + d[PAY].replace("/", dateSeparator);
    }
}
