package datahost;

import static datahost.DataHost.n;
import static datahost.DataHost.pct;
import static datahost.MarketData.*;

import datahost.DataHost.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

/**
 * The data host's quotes: the dynamic-quote servlet (stocks by code, indices by id, top ranks,
 * industry constituents, related warrants and CBBCs) and the snapshot quote of one stock
 * (control-character text, Base64). Bid and ask sit one price step under and over the last price.
 */
class Quotes {

    // INDEX fields
    static final int X_SYMBOL = 0, X_ID = 1, X_NAME = 2, X_PREV = 5, X_OPEN = 6, X_HIGH = 7, X_LOW = 8, X_LAST = 9,
            X_TURNOVER = 10;

    static void register(DataHost host) {
        MarketData data = host.data;

        // n#code#section#...#time; per stock: desp;market id[#dividend;eps;shares with f=12]
        // [#nav#ETF nav;update;currency with f=32]#last;prev;high;low;open;volume;turnover;ask;bid
        host.on("/servlet/getdynamicquote", req -> {
            int lang = req.language();
            List<String> items = new ArrayList<String>();
            if (req.get("stockid") != null) {
                String f = req.get("f", "");
                for (String code : req.get("stockid").split(",")) {
                    String[] s = code.isEmpty() ? null : data.stock(code.trim());
                    if (s == null) {
                        continue;
                    }
                    String item = s[CODE] + "#" + name(s, NAME, lang) + ";" + Lists.marketId(s);
                    if (f.equals("12")) {
                        item += "#" + s[DIVIDEND] + ";" + s[EPS] + ";" + s[SHARES];
                    } else if (f.equals("32")) {
                        item += "#" + s[LAST] + "#" + s[LAST] + ";" + Lists.today() + ";" + s[CURRENCY];
                    }
                    items.add(item + "#" + quote(s));
                }
            } else if (req.get("indexid") != null) {
                boolean withName = "95".equals(req.get("q"));
                for (String id : req.get("indexid").split(",")) {
                    String[] x = data.find("INDEX", X_ID, id.trim());
                    if (x != null) {
                        items.add(x[X_ID] + (withName ? "#" + name(x, X_NAME, lang) : "") + "#" + indexQuote(x));
                    }
                }
            } else if (req.get("toprank") != null) {
                // the market's stocks by percentage change, highest first; desp#52w high;low#quote
                List<String[]> ranked = market(data, req.getInt("marketid", 1));
                ranked.sort(Comparator.comparingDouble(s -> -pct(num(s, LAST), num(s, PREV))));
                for (String[] s : ranked) {
                    items.add(s[CODE] + "#" + name(s, NAME, lang) + "#" + s[HIGH52] + ";" + s[LOW52] + "#" + quote(s));
                }
            } else if (req.get("industryconstid") != null) {
                // the industry's stocks (id 0: all of Hong Kong); desp#dividend#closes#quote
                String industry = req.get("industryconstid");
                for (String[] s : market(data, 1)) {
                    if (industry.equals("0") || s[INDUSTRY].equals(industry)) {
                        items.add(s[CODE] + "#" + name(s, NAME, lang) + "#" + s[DIVIDEND] + ";" + s[EPS] + ";"
                                + s[SHARES] + "#;;#" + quote(s));
                    }
                }
            } else if (req.get("relatedid") != null) {
                // the underlying's warrants (relatedwarrant) or CBBCs (relatedcbbc): C calls or
                // bulls, P puts or bears, or ALL; desp;market id;C or P#quote
                boolean cbbc = req.get("relatedwarrant") == null;
                String side = req.get(cbbc ? "relatedcbbc" : "relatedwarrant", "ALL");
                for (String[] w : data.all("WARRANT")) {
                    if (w[W_UNDERLYING].equals(req.get("relatedid")) && cbbc == warrantMarket(w).equals("24")
                            && (side.equals("ALL") || side.equals(callPut(w)))) {
                        items.add(w[CODE] + "#" + name(w, NAME, lang) + ";" + warrantMarket(w) + ";" + callPut(w) + "#"
                                + quote(w));
                    }
                }
            }
            return items.size() + (items.isEmpty() ? "" : "#" + String.join("#", items)) + "#"
                    + DataHost.now("yyyy/MM/dd HH:mm");
        });

        // g2ce getQuote: the detailed quote (quote?data.broker hosts) and the US list (quote-data)
        host.on("/g2ce/quote/getquote", req -> {
            if ("xml".equals(req.get("format")) && req.host.startsWith("quote-data.")) {
                return usQuoteXml(data, req);
            } else if ("xml".equals(req.get("format"))) {
                return indexBarXml(data, req);
            } else if (!"text".equals(req.get("format"))) {
                return null;
            } else if (req.host.contains("data.broker") && req.get("d2") != null
                    && !req.get("grp0", "").contains("|U3,") && !req.get("grp0", "").matches("[^|]*\\|9[345],.*")) {
                // the detailed quotes are signed too: they are told apart by their field groups
                // (grp0 ...|U3,1,-1| or a field list starting with 93 to 95)
                return watchlist(data, req);
            } else if (req.host.contains("data.broker")) {
                return detailed(data, req);
            } else if (req.host.startsWith("quote-data.")) {
                return usList(data, req);
            } else if (req.host.matches("quote[ast]\\.example.*")) {
                return aShareList(data, req);
            } else if (req.host.matches("quote-[ast]\\.example.*")) {
                return aShareDetailed(data, req);
            } else if (req.host.startsWith("cmsfc")) {
                return basic(data, req);
            }
            return null;
        });

        // a US stock's snapshot: status#meter#type|Base64(fields US-separated)
        host.on("/apps/data/iphone/getsnapshotquoteus.ashx", req -> {
            String[] s = data.bySymbol(req.get("symbol", ""));
            if (s == null || !s[MARKET].equals("US")) {
                return "100#0#A";
            }
            double last = num(s, LAST);
            String[] values = { s[CODE], symbol(s), name(s, NAME, req.language()), s[CURRENCY], "", "NASDAQ", "", "",
                    s[HIGH52], s[LOW52], s[HIGH52], s[LOW52], s[HIGH52], s[LOW52], "", DataHost.now("yyyy/MM/dd HH:mm"),
                    s[PREV], s[LAST], s[OPEN], s[HIGH], s[LOW], s[TURNOVER], s[VOLUME], "", "", n(last - 0.01),
                    n(last + 0.01), "0" };
            String fields = String.join(String.valueOf(US), values) + RS + GS + FS;
            return "100#1#A|" + Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
        });

        // status#meter#type|Base64(fields US-separated RS spot GS FS market status)
        // one stock's details (DataType 1): code;S;desp;last;bid;ask;open;prev;chg;pct;high;low;
        // volume;turnover;eps;yield;pe;lot;market cap;52w high;52w low;time;dividend;suspended;
        // currency;pb;4 unused;dividend header;dividends code^name^announced^event^year end^type^
        // particular^ex^close period^pay, split by |
        DataHost.Handler details = req -> {
            String[] s = data.stock(req.get("symbol", "0"));
            if (s == null) {
                return ""; // an unknown code: no records
            }
            double last = num(s, LAST), prev = num(s, PREV);
            double eps = num(s, EPS), dividend = num(s, DIVIDEND);
            StringBuilder out = new StringBuilder(s[CODE] + ";S;" + name(s, NAME, req.language()) + ";" + s[LAST] + ";"
                    + n(last - step(last)) + ";" + n(last + step(last)) + ";" + s[OPEN] + ";" + s[PREV] + ";"
                    + n(last - prev) + ";" + n(pct(last, prev)) + ";" + s[HIGH] + ";" + s[LOW] + ";" + s[VOLUME] + ";"
                    + s[TURNOVER] + ";" + s[EPS] + ";" + n(dividend / last * 100) + ";" + (eps == 0 ? "" : n(last / eps))
                    + ";" + s[LOT] + ";" + n(last * num(s, SHARES) * 1e6) + ";" + s[HIGH52] + ";" + s[LOW52] + ";"
                    + DataHost.now("yyyy/MM/dd HH:mm") + ";" + s[DIVIDEND] + ";N;" + s[CURRENCY] + ";;;;;;Dividend");
            List<String> dividends = new ArrayList<String>();
            for (String[] d : data.all("DIVIDEND")) {
                if (d[0].equals(s[CODE])) {
                    dividends.add(symbol(s) + "^" + name(s, NAME, req.language()) + "^" + d[1] + "^Dividend^" + d[2] + "^"
                            + d[3] + "^" + d[4] + "^" + d[5] + "^" + d[6] + "^" + d[7]);
                }
            }
            if (!dividends.isEmpty()) {
                out.append(';').append(String.join("|", dividends));
            }
            return out.toString();
        };
        // DataType 2, the delayed quotes of Symbol's codes: code;name;last;chg;pct;time;volume;
        // turnover;ask;bid#...
        DataHost.Handler delayed = req -> {
            List<String> rows = new ArrayList<String>();
            for (String code : req.get("symbol", "").split(",")) {
                String[] s = data.stock(code.trim());
                if (s != null) {
                    double last = num(s, LAST);
                    rows.add(s[CODE] + ";" + name(s, NAME, req.language()) + ";" + Lists.quoteTail(s) + ";"
                            + DataHost.now("yyyy/MM/dd HH:mm") + ";" + s[VOLUME] + ";" + s[TURNOVER] + ";"
                            + n(last + step(last)) + ";" + n(last - step(last)));
                }
            }
            return rows.isEmpty() ? "1" : String.join("#", rows);
        };
        host.on("/apps/data/iphone/getdelayquotecdf.ashx",
                req -> "1".equals(req.get("datatype")) ? details.answer(req) : delayed.answer(req));

        host.on("/apps/data/iphone/getsnapshotquote.ashx", req -> {
            if (req.get("fieldtype") == null) {
                return details.answer(req);
            }
            String[] s = data.stock(req.get("symbol", "0"));
            if (s == null) {
                return "100#0#A";
            }
            boolean full = "1".equals(req.get("real"));
            return "100#1#" + (full ? "A" : "B") + "|" + Base64.getEncoder().encodeToString(
                    snapshot(data, s, req.language(), full).getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The watchlist's quotes (g2ce getQuote, text, signed with d2): the symbols of grp0 and grp1
     * (symbol,symbol|type,fields) as StockParser.buildQuotes reads them, one record a stock (RS
     * ends its fields, FS the record): -, symbol, name, -, dividend, EPS, -, -, time, previous
     * close, last, high, low, volume, turnover, -, -, -, -, -, -, -, -, -, suspended (N), -.
     */
    static String watchlist(MarketData data, Req req) {
        StringBuilder out = new StringBuilder();
        String time = DataHost.now("yyyy-MM-dd HH:mm:ss");
        // the field list's first number names the language: 103 traditional, 104 simplified
        String fields = req.get("grp0", "").contains("|") ? req.get("grp0", "").split("\\|", -1)[1] : "";
        int lang = fields.startsWith("103") ? 2 : fields.startsWith("104") ? 1 : 0;
        for (String group : new String[] { req.get("grp0", ""), req.get("grp1", "") }) {
            for (String symbol : group.split("\\|")[0].split(",")) {
                String[] s = symbol.isEmpty() ? null : data.bySymbol(symbol);
                if (s == null) {
                    continue;
                }
                String[] values = { "", symbol(s), name(s, NAME, lang), "", s[DIVIDEND], s[EPS], "", "", time,
                        s[PREV], s[LAST], s[HIGH], s[LOW], s[VOLUME], s[TURNOVER], "", "", "", "", "", "", "", "", "", "N",
                        "" };
                out.append(String.join(String.valueOf(US), values)).append(RS).append(FS);
            }
        }
        return out.toString();
    }

    /**
     * The detailed quote of a Hong Kong stock (g2ce getQuote, text), in the order
     * DetailedQuoteDownloadTask reads it: values US-separated in the first record, the dividends
     * in the second file (#countdown#code;name;announced;event;year end;type;particular;ex;close
     * period;pay|...). Other markets' symbols get no values (no data). A warrant or CBBC (WARRANT
     * record) adds its terms, premium and gearing, and its underlying's symbol and price as the
     * second record.
     */
    static String detailed(MarketData data, Req req) {
        String symbol = req.get("grp0", "").split("\\|")[0];
        String[] s = symbol.endsWith(".HK") ? data.bySymbol(symbol) : null;
        if (s == null) {
            return "" + RS + GS + FS;
        }
        int lang = req.language();
        double last = num(s, LAST), step = step(last);
        String time = DataHost.now("yyyy/MM/dd HH:mm");
        int news = 0;
        for (String[] item : data.all("NEWS")) {
            news += item[4].equals(s[CODE]) ? 1 : 0;
        }
        String[] a = auction(data, s);
        String[] values = { s[CODE], symbol(s), name(s, NAME, lang), s[CURRENCY], s[LOT], s[MARKET],
                "" + Lists.marketId(s), n(last * 0.9), n(last * 1.1), s[DIVIDEND], s[EPS], s[SHARES] + "M", s[DIVIDEND],
                "", s[SHARES], "", "", "", "", "", "", "", "", s[HIGH52], s[LOW52], s[HIGH52], s[LOW52], s[HIGH52],
                s[LOW52], "N", "", s[CURRENCY], a[0], a[1], "N", "", "", "N", time, s[PREV], s[LAST], s[OPEN], s[HIGH],
                s[LOW], s[TURNOVER], s[VOLUME], n(step), n(step), "", "", "", "", "", "", "", "", "", "", "", "", "",
                "0", "" + news, "" + news, "" + news, "N", "", "", a[2], a[3], a[4], a[5], a[6], a[7], "", a[8], a[9], "0",
                "", "", "", "", "", "", "", n(last - step), n(last + step), "", "", marketStatus(a) };
        String[] u = s.length > W_UNDERLYING ? data.stock(s[W_UNDERLYING]) : null;
        if (u != null) {
            double spot = num(u, LAST), ratio = num(s, W_RATIO);
            values[6] = warrantMarket(s);
            values[17] = values[6].equals("24") ? s[W_STRIKE] : "";
            values[18] = s[W_STRIKE];
            values[19] = n(1 / ratio);
            values[20] = s[W_EXPIRY] + " 16:00";
            values[50] = n(((callPut(s).equals("C") ? 1 : -1) * (num(s, W_STRIKE) - spot) + last * ratio) / spot * 100);
            values[51] = n(spot / (last * ratio));
        }
        StringBuilder dividends = new StringBuilder("D#Dividend;#");
        boolean first = true;
        for (String[] d : data.all("DIVIDEND")) {
            if (d[0].equals(s[CODE])) {
                dividends.append(first ? "" : "|").append(symbol(s)).append(';').append(name(s, NAME, lang)).append(';')
                        .append(d[1]).append(";Dividend;").append(d[2]).append(';').append(d[3]).append(';').append(d[4])
                        .append(';').append(d[5]).append(';').append(d[6]).append(';').append(d[7]);
                first = false;
            }
        }
        return String.join(String.valueOf(US), values) + RS + (u == null ? "" : symbol(u) + US + u[LAST] + RS) + GS
                + FS + dividends;
    }

    /** A warrant's market id: 23, a CBBC's (Bull, Bear): 24. */
    static String warrantMarket(String[] w) {
        return w[W_TYPE].startsWith("B") ? "24" : "23";
    }

    /** C for a call or bull, P for a put or bear. */
    static String callPut(String[] w) {
        return w[W_TYPE].equals("Call") || w[W_TYPE].equals("Bull") ? "C" : "P";
    }

    /** The period high/low mark: 365 at or over the 52-week high, -365 at or under the low, else 0. */
    static String periodMark(String[] s) {
        double last = num(s, LAST);
        return last >= num(s, HIGH52) ? "365" : last <= num(s, LOW52) ? "-365" : "0";
    }

    /**
     * US stocks of a list (grp0 "AAPL.US,MSFT.US|32,..."): a record each (GS), its values
     * US-separated: id;code.US;name;currency;exchange;dividend;eps;1m high;1m low;3m high;3m low;
     * 52w high;52w low;-;time;prev;last;open;high;low;-;volume.
     */
    static String usList(MarketData data, Req req) {
        List<String> records = new ArrayList<String>();
        for (String symbol : req.get("grp0", "").split("\\|")[0].split(",")) {
            String[] s = data.bySymbol(symbol);
            if (s == null || !s[MARKET].equals("US")) {
                continue;
            }
            String[] values = { s[CODE], symbol(s), name(s, NAME, req.language()), s[CURRENCY], "NASDAQ", s[DIVIDEND],
                    s[EPS], s[HIGH52], s[LOW52], s[HIGH52], s[LOW52], s[HIGH52], s[LOW52], "",
                    DataHost.now("yyyy/MM/dd HH:mm"), s[PREV], s[LAST], s[OPEN], s[HIGH], s[LOW], "", s[VOLUME] };
            records.add(String.join(String.valueOf(US), values) + RS);
        }
        return String.join(String.valueOf(GS), records) + FS;
    }

    /**
     * A-share (and Hong Kong) stocks of a list (grp0 "600000.SH,000001.SZ|language,type,attr"):
     * id;code;name;dividend;eps[;news counts with type 12 (delayed)];time;prev;last;open;high;low;
     * turnover;volume;period high/low mark[;news counts with type 4 (real time) or 29][;bid;ask
     * with 4].
     */
    static String aShareList(MarketData data, Req req) {
        String[] group = req.get("grp0", "").split("\\|");
        String[] settings = group.length > 1 ? group[1].split(",") : new String[0];
        String type = settings.length > 1 ? settings[1] : "12";
        List<String> records = new ArrayList<String>();
        for (String symbol : group[0].split(",")) {
            String[] s = data.bySymbol(symbol);
            if (s == null) {
                continue;
            }
            int news = 0;
            for (String[] item : data.all("NEWS")) {
                news += item[4].equals(s[CODE]) ? 1 : 0;
            }
            String counts = "" + news + US + news + US + news;
            double last = num(s, LAST);
            StringBuilder r = new StringBuilder().append(s[CODE]).append(US).append(symbol(s)).append(US)
                    .append(name(s, NAME, req.language())).append(US).append(s[DIVIDEND]).append(US).append(s[EPS]);
            if (type.equals("12")) {
                r.append(US).append(counts);
            }
            r.append(US).append(DataHost.now("yyyy/MM/dd HH:mm")).append(US).append(s[PREV]).append(US).append(s[LAST])
                    .append(US).append(s[OPEN]).append(US).append(s[HIGH]).append(US).append(s[LOW]).append(US)
                    .append(s[TURNOVER]).append(US).append(s[VOLUME]).append(US).append(periodMark(s));
            if (!type.equals("12")) {
                r.append(US).append(counts);
            }
            if (type.equals("4")) {
                r.append(US).append(n(last - step(last))).append(US).append(n(last + step(last)));
            }
            records.add(r.append(RS).toString());
        }
        return String.join(String.valueOf(GS), records) + FS;
    }

    /**
     * A US stock's quote as XML (root/gp/stock): s0 id, s1 code, s4 name, s5 currency, s11
     * exchange, s42..s55 ranges, then d0.. (delayed, grp0 ending ",10") or r0.. (real time):
     * time, prev, last, open, high, low, turnover, volume, bid (10), ask (40), indicator (105).
     */
    static String usQuoteXml(MarketData data, Req req) {
        String[] group = req.get("grp0", "").split("\\|");
        String[] s = data.bySymbol(group[0]);
        if (s == null || !s[MARKET].equals("US")) {
            return "<root><gp><stock></stock></gp></root>";
        }
        String p = group.length > 1 && group[1].endsWith(",10") ? "d" : "r";
        double last = num(s, LAST);
        String[][] values = { { "s0", "" + Math.abs(s[CODE].hashCode()) }, { "s1", symbol(s) },
                { "s4", name(s, NAME, req.language()) }, { "s5", s[CURRENCY] }, { "s11", "NASDAQ" }, { "s42", s[HIGH52] },
                { "s43", s[LOW52] }, { "s48", s[HIGH52] }, { "s49", s[LOW52] }, { "s54", s[HIGH52] }, { "s55", s[LOW52] },
                { p + "0", DataHost.now("yyyy/MM/dd HH:mm") }, { p + "1", s[PREV] }, { p + "2", s[LAST] },
                { p + "3", s[OPEN] }, { p + "4", s[HIGH] }, { p + "5", s[LOW] }, { p + "6", s[TURNOVER] },
                { p + "7", s[VOLUME] }, { p + "10", n(last - 0.01) }, { p + "40", n(last + 0.01) }, { p + "105", "0" } };
        StringBuilder out = new StringBuilder("<root><gp><stock>");
        for (String[] v : values) {
            out.append('<').append(v[0]).append('>').append(DataHost.xml(v[1])).append("</").append(v[0]).append('>');
        }
        return out.append("</stock></gp></root>").toString();
    }

    /**
     * The index bar (grp0 "HSI.HK,HSCEI.HK,000001.SH|market..."): root/gp/quote per index with
     * s0 its id, d1/r1 prev close, d2/r2 last, d6/r6 turnover (delayed and real-time names).
     */
    static String indexBarXml(MarketData data, Req req) {
        StringBuilder out = new StringBuilder("<root><gp>");
        for (String symbol : req.get("grp0", "").split("\\|")[0].split(",")) {
            String[] x = data.find("INDEX", X_SYMBOL, symbol.replace(".HK", ""));
            if (x == null) {
                continue;
            }
            out.append("<quote><s0>").append(x[X_ID]).append("</s0>");
            for (String p : new String[] { "d", "r" }) {
                out.append('<').append(p).append("1>").append(x[X_PREV]).append("</").append(p).append("1><").append(p)
                        .append("2>").append(x[X_LAST]).append("</").append(p).append("2><").append(p).append("6>")
                        .append(x[X_TURNOVER]).append("</").append(p).append("6>");
            }
            out.append("</quote>");
        }
        return out.append("</gp></root>").toString();
    }

    /**
     * An A-share's detailed quote (grp0 "600000.SH|..."), in the order
     * AShareDetailedQuoteDownloadTask reads it, five price levels each side (price, volume), the
     * dividends in the second file.
     */
    static String aShareDetailed(MarketData data, Req req) {
        String[] s = data.bySymbol(req.get("grp0", "").split("\\|")[0]);
        if (s == null || !(s[MARKET].equals("SH") || s[MARKET].equals("SZ"))) {
            return "" + RS + GS + FS;
        }
        double last = num(s, LAST), step = 0.01;
        long lot = Long.parseLong(s[LOT]);
        List<String> v = new ArrayList<String>(java.util.Arrays.asList(s[CODE], symbol(s), name(s, NAME, req.language()),
                s[CURRENCY], s[LOT], s[MARKET], "" + Lists.marketId(s), n(last * 0.9), n(last * 1.1), s[DIVIDEND], s[EPS],
                s[SHARES] + "M", s[DIVIDEND], "", s[SHARES], "", "", "", "", "", "", "", "", s[HIGH52], s[LOW52], s[HIGH52],
                s[LOW52], s[HIGH52], s[LOW52], "N", "", s[CURRENCY], DataHost.now("yyyy/MM/dd HH:mm"), s[PREV], s[LAST],
                s[OPEN], s[HIGH], s[LOW], s[TURNOVER], s[VOLUME], n(step), n(step), "", "", "", "", "", "0", "0", "0", "0",
                "N"));
        for (int side = -1; side <= 1; side += 2) {
            for (int level = 1; level <= 5; level++) {
                v.add(n(last + side * step * level));
                v.add("" + lot * level * 10);
            }
        }
        StringBuilder dividends = new StringBuilder("D#Dividend;#");
        boolean first = true;
        for (String[] d : data.all("DIVIDEND")) {
            if (d[0].equals(s[CODE])) {
                dividends.append(first ? "" : "|").append(symbol(s)).append(';').append(name(s, NAME, req.language()))
                        .append(';').append(d[1]).append(";Dividend;").append(d[2]).append(';').append(d[3]).append(';')
                        .append(d[4]).append(';').append(d[5]).append(';').append(d[6]).append(';').append(d[7]);
                first = false;
            }
        }
        return String.join(String.valueOf(US), v) + RS + GS + FS + dividends;
    }

    /**
     * The basic quote (grp0 "00700.HK|..." or "600000.SH|..."), in the order
     * BasicQuoteDownloadTask reads it: a Hong Kong stock with the CAS / VCM fields (request 312),
     * an A-share without (308); ISO dates; the dividends in the second file.
     */
    static String basic(MarketData data, Req req) {
        String[] s = data.bySymbol(req.get("grp0", "").split("\\|")[0]);
        if (s == null || s[MARKET].equals("US")) {
            return "" + RS + GS + FS;
        }
        boolean hk = s[MARKET].equals("HK");
        String[] a = auction(data, s);
        List<String> v = new ArrayList<String>(java.util.Arrays.asList(s[CODE], symbol(s), name(s, NAME, req.language()),
                s[CURRENCY], s[LOT], s[MARKET], "" + Lists.marketId(s), s[DIVIDEND], s[EPS], "", "", "", "", "", "", "",
                s[HIGH52], s[LOW52], "N"));
        if (hk) {
            v.addAll(java.util.Arrays.asList(a[0], a[1], "N"));
        }
        v.addAll(java.util.Arrays.asList(DataHost.now("yyyy-MM-dd HH:mm"), s[PREV], s[LAST], s[OPEN], s[HIGH], s[LOW],
                s[TURNOVER], s[VOLUME], "", "", "", "0", "0", "0", "0", "N"));
        if (hk) {
            v.addAll(java.util.Arrays.asList(a[2], a[3], a[4], a[5], a[6], a[7], "", a[8], a[9]));
        }
        StringBuilder dividends = new StringBuilder("D#Dividend;");
        boolean first = true;
        for (String[] d : data.all("DIVIDEND")) {
            if (d[0].equals(s[CODE])) {
                dividends.append(first ? "#" : "|").append(symbol(s)).append(';').append(name(s, NAME, req.language()))
                        .append(';').append(d[1].replace('/', '-')).append(";Dividend;").append(d[2]).append(';')
                        .append(d[3]).append(';').append(d[4]).append(';').append(d[5].replace('/', '-')).append(';')
                        .append(d[6]).append(';').append(d[7].replace('/', '-'));
                first = false;
            }
        }
        return String.join(String.valueOf(US), v) + RS + GS + FS + dividends;
    }

    /**
     * A stock's closing auction (CAS record) and volatility control (VCM records, its triggers)
     * fields: CAS and VCM eligibility (Y with a record, N without), the CAS reference price, lower
     * and upper limit, imbalance direction and quantity, the triggers (reference;lower;upper;
     * cooling-off start;end, | between two), IEP and IEV; blanks without the records.
     */
    static String[] auction(MarketData data, String[] s) {
        String[] cas = data.find("CAS", 0, s[CODE]);
        String[] c = cas != null ? cas : new String[] { "", "", "", "", "", "", "", "" };
        List<String> triggers = new ArrayList<String>();
        for (String[] v : data.all("VCM")) {
            if (v[0].equals(s[CODE])) {
                triggers.add(String.join(";", java.util.Arrays.copyOfRange(v, 1, 6)));
            }
        }
        return new String[] { cas != null ? "Y" : "N", triggers.isEmpty() ? "N" : "Y", c[1], c[2], c[3], c[4], c[5],
                String.join("|", triggers), c[6], c[7] };
    }

    /** The market status a quote carries: CAS for a stock in its closing auction, else T (trading) or C (closed). */
    static String marketStatus(String[] auction) {
        return auction[0].equals("Y") ? "CAS" : StartChain.hkTradingNow() ? "T" : "C";
    }

    /** last;prev;high;low;open;volume;turnover;ask;bid */
    static String quote(String[] s) {
        double last = num(s, LAST);
        return s[LAST] + ";" + s[PREV] + ";" + s[HIGH] + ";" + s[LOW] + ";" + s[OPEN] + ";" + s[VOLUME] + ";"
                + s[TURNOVER] + ";" + n(last + step(last)) + ";" + n(last - step(last));
    }

    static String indexQuote(String[] x) {
        return x[X_LAST] + ";" + x[X_PREV] + ";" + x[X_HIGH] + ";" + x[X_LOW] + ";" + x[X_OPEN] + ";0;" + x[X_TURNOVER]
                + ";;";
    }

    /** The market's stocks: 1 Hong Kong, 2 Shanghai, 3 Shenzhen, 7 US. */
    static List<String[]> market(MarketData data, int marketId) {
        List<String[]> list = new ArrayList<String[]>();
        for (String[] s : data.all("STOCK")) {
            if (Lists.marketId(s) == marketId) {
                list.add(s);
            }
        }
        return list;
    }

    /** The Hong Kong price step at a price. */
    static double step(double price) {
        if (price < 0.25) {
            return 0.001;
        } else if (price < 0.5) {
            return 0.005;
        } else if (price < 10) {
            return 0.01;
        } else if (price < 20) {
            return 0.02;
        } else if (price < 100) {
            return 0.05;
        } else if (price < 200) {
            return 0.1;
        } else if (price < 500) {
            return 0.2;
        }
        return 0.5;
    }

    private static final char FS = 28, GS = 29, RS = 30, US = 31;

    /** The snapshot's fields in the order SnapshotQuoteDownloadTask reads them. */
    private static String snapshot(MarketData data, String[] s, int lang, boolean orderBook) {
        double last = num(s, LAST), step = step(last);
        long lot = Long.parseLong(s[LOT]);
        String[] a = auction(data, s);
        List<String> f = new ArrayList<String>();
        String[] head = { s[CODE], symbol(s), name(s, NAME, lang), s[CURRENCY], s[LOT], s[MARKET],
                "" + Lists.marketId(s), n(last * 0.9), n(last * 1.1), s[DIVIDEND], s[EPS], s[SHARES] + "M", s[DIVIDEND],
                "", s[SHARES], "", "", "", "", "", "", "", "", s[HIGH52], s[LOW52], s[HIGH52], s[LOW52], s[HIGH52],
                s[LOW52], "N", "930|1200;1300|1600", s[CURRENCY], a[0], a[1], "N", "N", Lists.today(), s[PREV], s[LAST],
                s[OPEN], s[HIGH], s[LOW], s[TURNOVER], s[VOLUME], n(step), n(step) };
        for (String h : head) {
            f.add(h);
        }
        long bidTotal = 0, askTotal = 0;
        if (orderBook) {
            for (int side = 0; side < 2; side++) {
                for (int level = 1; level <= 5; level++) {
                    double price = side == 0 ? last - step * level : last + step * level;
                    long volume = lot * level * 10;
                    f.add(n(price));
                    f.add("" + level);
                    f.add("" + volume);
                    if (side == 0) {
                        bidTotal += volume;
                    } else {
                        askTotal += volume;
                    }
                }
            }
        }
        int news = 0;
        for (String[] item : data.all("NEWS")) {
            news += item[4].equals(s[CODE]) ? 1 : 0;
        }
        String[] tail = { "" + bidTotal, "" + askTotal, "", "", "", "", "", "", "", "", "", "", "", "0", "" + news,
                "" + news, "" + news, "N", "", "", a[2], a[3], a[4], a[5], a[6], a[7], "", a[8], a[9], "", "", "", "", "",
                "", "" };
        for (String t : tail) {
            f.add(t);
        }
        if (!orderBook) {
            f.add(n(last - step));
            f.add(n(last + step));
        }
        return String.join(String.valueOf(US), f) + RS + "" + GS + FS + s[MARKET] + US + marketStatus(a);
    }
}
