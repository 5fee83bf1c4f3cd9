/*
 * Answers the data host's market pages from the fixed records of MarketData, stamping each time
 * field with the current clock through DataHost.now rather than with a time read from the records.
 */
package datahost;

import static datahost.DataHost.json;
import static datahost.DataHost.n;
import static datahost.DataHost.pct;
import static datahost.DataHost.xml;
import static datahost.MarketData.*;
import static datahost.Quotes.X_HIGH;
import static datahost.Quotes.X_LAST;
import static datahost.Quotes.X_LOW;
import static datahost.Quotes.X_NAME;
import static datahost.Quotes.X_OPEN;
import static datahost.Quotes.X_PREV;
import static datahost.Quotes.X_SYMBOL;
import static datahost.Quotes.X_TURNOVER;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The data host's other markets: index futures, indices (XML and JSON), the Stock Connect quota
 * (XML), forex, related stocks, broker names (in Big5 / GB2312 for the Chinese pages), the price
 * spread table and the top-20 lists.
 */
class Markets {

    // FUT fields
    private static final int F_CODE = 0, F_INDEX = 1, F_MONTH = 2, F_PREV = 3, F_OPEN = 4, F_HIGH = 5, F_LOW = 6,
            F_LAST = 7, F_VOLUME = 8, F_OI = 9, F_1M_HIGH = 10, F_1M_LOW = 11;

    static void register(DataHost host) {
        MarketData data = host.data;
        String aid = "/apps/data/iphone/";
        String time = "yyyy/MM/dd HH:mm";

        // index;name of the indices with futures
        host.on(aid + "getfuturesindexlist.ashx", req -> {
            List<String> rows = new ArrayList<String>();
            for (String[] x : data.all("INDEX")) {
                if (data.find("FUT", F_INDEX, x[X_SYMBOL]) != null) {
                    rows.add(x[X_SYMBOL] + ";" + name(x, X_NAME, req.language()));
                }
            }
            return String.join("|", rows);
        });
        // the contract (cmonthid, its real-time quote: type R) or an index's contracts (futureid,
        // delayed: F): type;contract;month;last;chg;pct;1m high;1m low;open interest;premium;high;low;
        // open;prev;volume;time
        host.on(aid + "getfuturesindexcdf.ashx", req -> {
            List<String> rows = new ArrayList<String>();
            for (String[] f : data.all("FUT")) {
                if (f[F_CODE].equalsIgnoreCase(req.get("cmonthid", "")) || f[F_INDEX].equalsIgnoreCase(req.get("futureid", ""))) {
                    double last = Double.parseDouble(f[F_LAST]), prev = Double.parseDouble(f[F_PREV]);
                    double index = num(data.find("INDEX", X_SYMBOL, f[F_INDEX]), X_LAST);
                    rows.add((req.get("cmonthid") != null ? "R;" : "F;") + f[F_CODE] + ";" + f[F_MONTH] + ";" + f[F_LAST] + ";" + n(last - prev) + ";"
                            + n(pct(last, prev)) + ";" + f[F_1M_HIGH] + ";" + f[F_1M_LOW] + ";" + f[F_OI] + ";"
                            + n(last - index) + ";" + f[F_HIGH] + ";" + f[F_LOW] + ";" + f[F_OPEN] + ";" + f[F_PREV] + ";"
                            + f[F_VOLUME] + ";" + DataHost.now(time));
                }
            }
            return rows.isEmpty() ? "1" : String.join("|", rows);
        });
        // contracts asked for, by index (sq: codes, "," within an index, ";" between):
        // quality#time#U;index;name;last;chg;pct|F;contract;last;chg;pct;high;low;premium|...
        host.on(aid + "getfutureslatestsearchcdf.ashx", req -> {
            List<String> rows = new ArrayList<String>();
            for (String group : req.get("sq", "").split(";")) {
                String index = null;
                for (String code : group.split(",")) {
                    String[] f = data.find("FUT", F_CODE, code.trim());
                    if (f == null) {
                        continue;
                    }
                    String[] x = data.find("INDEX", X_SYMBOL, f[F_INDEX]);
                    if (!x[X_SYMBOL].equals(index)) {
                        index = x[X_SYMBOL];
                        double last = num(x, X_LAST), prev = num(x, X_PREV);
                        rows.add("U;" + x[X_SYMBOL] + ";" + name(x, X_NAME, req.language()) + ";" + x[X_LAST] + ";"
                                + n(last - prev) + ";" + n(pct(last, prev)));
                    }
                    double last = Double.parseDouble(f[F_LAST]), prev = Double.parseDouble(f[F_PREV]);
                    rows.add("F;" + f[F_CODE] + ";" + f[F_LAST] + ";" + n(last - prev) + ";" + n(pct(last, prev)) + ";"
                            + f[F_HIGH] + ";" + f[F_LOW] + ";" + n(last - num(x, X_LAST)));
                }
            }
            return "D#" + DataHost.now(time) + "#" + String.join("|", rows);
        });

        // <Index><index>symbol,name,last,chg,pct,high,low,1m high,1m low,52w high,52w low,
        // turnover,time,[region,]open,prev</index>...</Index> of the market (1 Hong Kong, 2 China,
        // 7 the world indices, which carry their region)
        host.on(aid + "getdelayindex.ashx", req -> {
            int market = req.getInt("market_id", 1);
            StringBuilder out = new StringBuilder("<Index>");
            int count = 0;
            for (String[] x : data.all("INDEX")) {
                boolean china = x[X_SYMBOL].endsWith(".SH") || x[X_SYMBOL].endsWith(".SZ");
                String[] world = data.find("WORLD", 0, x[X_SYMBOL]);
                boolean hongKong = !china && world == null;
                if (!(market == 1 && hongKong || market == 2 && china || market == 7 && world != null)) {
                    continue;
                }
                double last = num(x, X_LAST), prev = num(x, X_PREV);
                // The 1-month and 52-week high and low fields just repeat the day's high and low
                // here, whereas a real feed reports those ranges as values of their own.
                List<String> values = new ArrayList<String>(java.util.Arrays.asList(x[X_SYMBOL],
                        name(x, X_NAME, req.language()), x[X_LAST], n(last - prev), n(pct(last, prev)), x[X_HIGH],
                        x[X_LOW], x[X_HIGH], x[X_LOW], x[X_HIGH], x[X_LOW], x[X_TURNOVER], DataHost.now(time)));
                if (world != null) {
                    values.add(name(world, 1, req.language()));
                }
                values.add(x[X_OPEN]);
                values.add(x[X_PREV]);
                out.append("<index>");
                for (String v : values) {
                    out.append("<v>").append(xml(v)).append("</v>");
                }
                out.append("</index>");
                count++;
            }
            return count == 0 ? "<Index><error_code>1</error_code></Index>" : out.append("</Index>").toString();
        });
        // {"Data":[{"s","n","l","pq","dh","dl","o","t","lu"}]}
        host.on("/apps/getindex.ashx", req -> {
            List<String> items = new ArrayList<String>();
            for (String[] x : data.all("INDEX")) {
                if (data.find("WORLD", 0, x[X_SYMBOL]) != null) {
                    continue;
                }
                items.add("{\"s\":" + json(x[X_SYMBOL]) + ",\"n\":" + json(name(x, X_NAME, req.language())) + ",\"l\":"
                        + json(x[X_LAST]) + ",\"pq\":" + json(x[X_PREV]) + ",\"dh\":" + json(x[X_HIGH]) + ",\"dl\":"
                        + json(x[X_LOW]) + ",\"o\":" + json(x[X_OPEN]) + ",\"t\":" + json(x[X_TURNOVER]) + ",\"lu\":"
                        + json(DataHost.now(time)) + "}");
            }
            return "{\"Data\":[" + String.join(",", items) + "]}";
        });
        // [{"name","last","change","pctChange","lastUpdate","chart"}]: the first index
        host.on("/nweb/cmcc/datafeed/getfrontindex.ashx", req -> {
            String[] x = data.all("INDEX").get(0);
            double last = num(x, X_LAST), prev = num(x, X_PREV);
            // The chart field is always an empty string in this stub.
            return "[{\"name\":" + json(name(x, X_NAME, req.language())) + ",\"last\":" + x[X_LAST] + ",\"change\":"
                    + n(last - prev) + ",\"pctChange\":" + json(n(pct(last, prev))) + ",\"lastUpdate\":"
                    + json(DataHost.now(time)) + ",\"chart\":\"\"}]";
        });
        // <Quota><Northbound>balance,currency,time</Northbound>...</Quota>
        host.on(aid + "getquotabalance.ashx", req -> {
            StringBuilder out = new StringBuilder("<Quota>");
            for (String[] q : data.all("QUOTA")) {
                out.append('<').append(q[0]).append("><v>").append(q[1]).append("</v><v>").append(q[2]).append("</v><v>")
                        .append(DataHost.now(time)).append("</v></").append(q[0]).append('>');
            }
            return out.append("</Quota>").toString();
        });

        // forex against a currency (HKD unless "against"): pair;name;bid;ask;high;low;date;last;chg;pct
        host.on(aid + "getforex.ashx", req -> {
            String against = req.get("against", "HKD");
            double base = rate(data, against);
            List<String> rows = new ArrayList<String>();
            for (String[] fx : data.all("FX")) {
                if (fx[0].equalsIgnoreCase(against)) {
                    continue;
                }
                double last = Double.parseDouble(fx[2]) / base, prev = Double.parseDouble(fx[3]) / prevRate(data, against);
                // Bid and ask are derived from last with a fixed spread of 0.05% either side (last
                // 7.80 gives 7.7961 and 7.8039), and high and low are only the larger and smaller
                // of last and previous, not quoted prices.
                rows.add(fx[0] + against + ";" + fx[1] + ";" + n(last * 0.9995) + ";" + n(last * 1.0005) + ";"
                        + n(Math.max(last, prev)) + ";" + n(Math.min(last, prev)) + ";" + Lists.today() + ";" + n(last)
                        + ";" + n(last - prev) + ";" + n(pct(last, prev)));
            }
            return String.join("|", rows);
        });
        // value of a currency in the others: quality#rate;pct;time#code;name;value|...
        host.on(aid + "getforexcurrencyconvert.ashx", req -> {
            String from = req.get("symbol", "HKD");
            double value = Double.parseDouble(req.get("value", "1"));
            double hkd = value * rate(data, from);
            List<String> rows = new ArrayList<String>();
            rows.add("HKD;HONG KONG DOLLAR;" + n(hkd));
            for (String[] fx : data.all("FX")) {
                rows.add(fx[0] + ";" + fx[1] + ";" + n(hkd / Double.parseDouble(fx[2])));
            }
            return "D#" + n(rate(data, from)) + ";" + n(pct(rate(data, from), prevRate(data, from))) + ";"
                    + DataHost.now(time) + "#" + String.join("|", rows);
        });
        // the US dollar index: quality#last;high;low;open;chg;pct;date, then with datatype 2 the
        // currencies against the US dollar (as getforex.ashx), with 3 the ranges (5 days ... 1
        // year, high|low each) and the 10 to 250-day averages
        host.on(aid + "getforexdollarindex.ashx", req -> {
            String[] x = data.all("USDX").get(0);
            double last = Double.parseDouble(x[0]), prev = Double.parseDouble(x[4]);
            String out = "D#" + x[0] + ";" + x[1] + ";" + x[2] + ";" + x[3] + ";" + n(last - prev) + ";" + n(pct(last, prev))
                    + ";" + Lists.today();
            int type = req.getInt("datatype", 1);
            if (type == 2) {
                out += "#" + host.answer(new DataHost.Req(aid + "getforex.ashx", "against=USD", ""));
            } else if (type == 3) {
                out += "#" + String.join(";", java.util.Arrays.copyOfRange(x, 5, 15)) + "#"
                        + String.join(";", java.util.Arrays.copyOfRange(x, 15, 20));
            }
            return out;
        });
        // pair;name;index of the pairs with charts
        host.on(aid + "getforexchartindexlist.ashx", req -> {
            List<String> rows = new ArrayList<String>();
            for (String[] fx : data.all("FX")) {
                rows.add(fx[0] + "HKD;" + fx[1] + ";" + fx[0] + "HKD");
            }
            return String.join("|", rows);
        });

        // the stocks of the same industry: code;name;last;chg;pct;time (with datatype), or the
        // codes only: quality#model#code|code
        host.on(aid + "getassociatestockcdf.ashx", req -> {
            String[] s = data.stock(req.get("symbol", "0"));
            if (s == null) {
                return "1";
            }
            List<String> rows = new ArrayList<String>();
            for (String[] other : Quotes.market(data, Lists.marketId(s))) {
                if (other != s && other[INDUSTRY].equals(s[INDUSTRY])) {
                    rows.add(req.get("datatype") == null ? other[CODE]
                            : other[CODE] + ";" + name(other, NAME, req.language()) + ";" + Lists.quoteTail(other) + ";"
                                    + DataHost.now(time));
                }
            }
            if (rows.isEmpty()) {
                return "1";
            }
            return (req.get("datatype") == null ? "D#0#" : "") + String.join("|", rows);
        });
        // warrants and CBBCs of an underlying by type: Call;code;code|Put;...|Bull;...|Bear;...
        host.on(aid + "getrelatedquotecdf.ashx", req -> {
            List<String> rows = new ArrayList<String>();
            for (String type : new String[] { "Call", "Put", "Bull", "Bear" }) {
                String row = type;
                for (String[] w : data.all("WARRANT")) {
                    row += w[W_UNDERLYING].equals(req.get("symbol")) && w[W_TYPE].equals(type) ? ";" + w[CODE] : "";
                }
                if (!row.equals(type)) {
                    rows.add(row);
                }
            }
            return rows.isEmpty() ? "1" : String.join("|", rows);
        });

        // id;name|... in English, GB2312 or Big5 (DataHost sends these pages in their charset)
        for (int lang = 0; lang < 3; lang++) {
            int language = lang;
            host.on("/bkrid" + new String[] { "eng", "gb", "chi" }[lang] + ".htm", req -> {
                List<String> rows = new ArrayList<String>();
                for (String[] b : data.all("BROKER")) {
                    rows.add(b[0] + ";" + name(b, 1, language));
                }
                return String.join("|", rows);
            });
        }
        host.charset("/bkridgb.htm", "GB2312");
        host.charset("/bkridchi.htm", "Big5");
        // the Hong Kong price steps: step;price up to|...; and the stocks on another table (none)
        double[][] table = { { 0.001, 0.25 }, { 0.005, 0.5 }, { 0.01, 10 }, { 0.02, 20 }, { 0.05, 100 }, { 0.1, 200 },
                { 0.2, 500 }, { 0.5, 1000 }, { 1, 2000 }, { 2, 5000 }, { 5, 9995 } };
        host.on("/dataservice/getspreadinfo.asp", req -> {
            List<String> rows = new ArrayList<String>();
            for (double[] row : table) {
                rows.add(n(row[0]) + ";" + n(row[1]));
            }
            return String.join("|", rows);
        });
        // This page always answers with an empty body in this stub.
        host.on("/dataservice/getspreadtable3stocks.asp", req -> "");
        // the same steps as JSON (SpreadManager), highest price band first: every Hong Kong
        // stock in group "01", one step of 0.01 for Shanghai and Shenzhen
        host.on("/datafeed/getstockspreadinfo.ashx", req -> {
            List<String> levels = new ArrayList<String>();
            for (double[] row : table) {
                levels.add(0, "{\"upperBound\":" + n(row[1]) + ",\"spread\":" + n(row[0]) + "}");
            }
            return "{\"hkSpreadGroups\":{},\"hkSpreadLevels\":{\"01\":[" + String.join(",", levels)
                    + "]},\"shSpreadGroups\":{},\"shSpreads\":{\"01\":0.01},\"szSpreadGroups\":{},"
                    + "\"szSpreads\":{\"01\":0.01}}";
        });

        // top 20 of a Stock Connect market: <Top20><Quote>code,name,last,chg,pct,prev,high,low,
        // open,volume,turnover,bid,ask,period high/low,time</Quote>...; category 1 gainers,
        // 2 losers, 3 turnover, else volume; the period high/low is 365 at or over the 52-week
        // high, -365 at or under the 52-week low, else 0
        DataHost.Handler top20Xml = req -> {
            String market = req.get("market_id", "HKCONNECT").toUpperCase();
            int marketId = market.startsWith("SHCONNECT") ? 2 : market.startsWith("SZCONNECT") ? 3 : 1;
            StringBuilder out = new StringBuilder("<Top20>");
            for (String[] s : top(data, marketId, req.get("categoryid", ""))) {
                double last = num(s, LAST);
                String code = symbol(s);
                // Bid and ask here are last minus and plus one price step from Quotes.step, not
                // order-book prices.
                String[] values = { "" + Math.abs(Integer.parseInt(s[CODE])), name(s, NAME, req.language()), s[LAST],
                        n(last - num(s, PREV)), n(pct(last, num(s, PREV))), s[PREV], s[HIGH], s[LOW], s[OPEN], s[VOLUME],
                        s[TURNOVER], n(last - Quotes.step(last)), n(last + Quotes.step(last)), Quotes.periodMark(s),
                        DataHost.now(time) };
                out.append("<Quote>");
                for (String v : values) {
                    out.append("<v>").append(xml(v)).append("</v>");
                }
                out.append("</Quote>");
            }
            return out.append("</Top20>").toString();
        };
        host.on("/datafeed/getdelaytop20.ashx", top20Xml);
        host.on("/datafeed/getrttop20.ashx", top20Xml);
        // type#count#code;name;last;chg;pct;volume;turnover;bid;ask;high;low;open;prev=...#time
        host.on("/servlet/getmobilequote", req -> {
            String type = req.get("type", "");
            if (type.equals("24") || type.equals("27")) {
                // the stocks of stockIdList: x#code;name;prev;last;volume;turnover;ask;bid;high;low+...#time
                // (27, an update: no names, no time)
                boolean update = type.equals("27");
                List<String> rows = new ArrayList<String>();
                for (String code : req.get("stockidlist", "").split(",")) {
                    String[] s = data.stock(code.trim());
                    if (s != null) {
                        double last = num(s, LAST);
                        // Ask and bid are again last plus and minus one price step rather than
                        // quoted prices.
                        rows.add(s[CODE] + (update ? "" : ";" + name(s, NAME, req.language())) + ";" + s[PREV] + ";"
                                + s[LAST] + ";" + s[VOLUME] + ";" + s[TURNOVER] + ";" + n(last + Quotes.step(last)) + ";"
                                + n(last - Quotes.step(last)) + ";" + s[HIGH] + ";" + s[LOW]);
                    }
                }
                return rows.isEmpty() ? "1" : "D#" + String.join("+", rows) + (update ? "" : "#" + DataHost.now(time));
            }
            if (!"23".equals(type)) {
                return "1";
            }
            List<String> rows = new ArrayList<String>();
            for (String[] s : top(data, req.getInt("stockid", 1), req.get("category", ""))) {
                double last = num(s, LAST);
                rows.add(s[CODE] + ";" + name(s, NAME, req.language()) + ";" + Lists.quoteTail(s) + ";" + s[VOLUME] + ";"
                        + s[TURNOVER] + ";" + n(last - Quotes.step(last)) + ";" + n(last + Quotes.step(last)) + ";"
                        + s[HIGH] + ";" + s[LOW] + ";" + s[OPEN] + ";" + s[PREV]);
            }
            return "3#" + rows.size() + "#" + String.join("=", rows) + "#" + DataHost.now(time);
        });
    }

    /** The market's top 20: category 1 gainers, 2 losers, 3 turnover, else volume. */
    private static List<String[]> top(MarketData data, int marketId, String category) {
        List<String[]> list = Quotes.market(data, marketId);
        Comparator<String[]> order;
        switch (category) {
            case "1":
                order = Comparator.comparingDouble(s -> -pct(num(s, LAST), num(s, PREV)));
                break;
            case "2":
                order = Comparator.comparingDouble(s -> pct(num(s, LAST), num(s, PREV)));
                break;
            case "3":
                order = Comparator.comparingDouble(s -> -num(s, TURNOVER));
                break;
            default:
                order = Comparator.comparingDouble(s -> -num(s, VOLUME));
        }
        list.sort(order);
        return list.subList(0, Math.min(20, list.size()));
    }

    /** HKD per unit of the currency. */
    private static double rate(MarketData data, String currency) {
        String[] fx = data.find("FX", 0, currency);
        return fx == null ? 1 : Double.parseDouble(fx[2]);
    }

    private static double prevRate(MarketData data, String currency) {
        String[] fx = data.find("FX", 0, currency);
        return fx == null ? 1 : Double.parseDouble(fx[3]);
    }
}
