/*
 * Registers the list endpoints on a DataHost. Each handler reads MarketData tables when a request
 * comes in and joins the rows with | and the fields with ;, while the stock search builds its JSON
 * by hand from a page window of the matches and adds the total count.
 */
package datahost;

import static datahost.DataHost.n;
import static datahost.DataHost.pct;
import static datahost.MarketData.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data host's market lists: ADR, A/H, metals, stock lists, short selling, sponsors, live
 * picks, industry and ETF types, trading platforms, IPOs and the stock search (JSON).
 * Delimited text: records split by |, fields by ;, an optional quality prefix before #.
 */
class Lists {

    static void register(DataHost host) {
        MarketData data = host.data;
        String aid = "/apps/data/iphone/";

        // adr update;hk update;USD rate|name;code.HK;last;pct;ADR;ADR USD;ADR HKD;ADR pct;ratio;premium
        host.on(aid + "getadr.ashx", req -> {
            double usd = num(data.find("FX", 0, "USD"), 2);
            StringBuilder out = new StringBuilder("D#" + today() + ";" + today() + ";" + n(usd));
            for (String[] adr : data.all("ADR")) {
                String[] s = data.stock(adr[0]);
                double ratio = Double.parseDouble(adr[2]);
                double adrUsd = Double.parseDouble(adr[3]);
                double adrHkd = adrUsd * usd / ratio;
                out.append('|').append(name(s, NAME, req.language())).append(';').append(symbol(s)).append(';')
                        .append(n(num(s, LAST))).append(';').append(n(pct(num(s, LAST), num(s, PREV)))).append(';')
                        .append(adr[1]).append(';').append(n(adrUsd)).append(';').append(n(adrHkd)).append(';')
                        .append(n(pct(adrUsd, Double.parseDouble(adr[4])))).append(';').append(adr[2]).append(';')
                        .append(n(pct(adrHkd, num(s, LAST))));
            }
            return out.toString();
        });
        // HK time;CN time;CNY rate|name;H code;H last;H chg;H pct;A code;A last;A chg;A pct;premium
        // (of the A price in HKD: the rate is HKD per yuan)
        host.on(aid + "getah.ashx", req -> {
            double cny = num(data.find("FX", 0, "CNY"), 2);
            StringBuilder out = new StringBuilder("D#" + DataHost.now("yyyy/MM/dd HH:mm") + ";"
                    + DataHost.now("yyyy/MM/dd HH:mm") + ";" + n(cny));
            for (String[] ah : data.all("AH")) {
                String[] h = data.stock(ah[0]);
                String[] a = data.stock(ah[1]);
                double aInHkd = num(a, LAST) * cny;
                out.append('|').append(name(h, NAME, req.language())).append(';').append(symbol(h)).append(';')
                        .append(quoteTail(h)).append(';').append(symbol(a)).append(';').append(quoteTail(a)).append(';')
                        .append(n(pct(aInHkd, num(h, LAST))));
            }
            return out.toString();
        });
        // symbol;name;bid;ask;high;low;date;last;chg;pct;unit
        host.on(aid + "getmetal.ashx", req -> {
            List<String> rows = new ArrayList<String>();
            for (String[] m : data.all("METAL")) {
                double last = Double.parseDouble(m[6]), prev = Double.parseDouble(m[7]);
                rows.add(m[0] + ";" + m[1] + ";" + m[2] + ";" + m[3] + ";" + m[4] + ";" + m[5] + ";" + today() + ";"
                        + m[6] + ";" + n(last - prev) + ";" + n(pct(last, prev)) + ";" + m[8]);
            }
            return String.join("|", rows);
        });
        // codes of a market (HK, SH, SZ, US), of Stock Connect (northbound: the A shares,
        // southbound: Hong Kong) or an industry: code;name with showdesp=1, else codes
        host.on(aid + "getstocklist.ashx", req -> {
            String market = req.get("market_id", "HK");
            boolean desp = "1".equals(req.get("showdesp"));
            List<String> rows = new ArrayList<String>();
            for (String[] s : data.all("STOCK")) {
                boolean connect = market.equalsIgnoreCase("northbound") && !s[MARKET].equals("HK") && !s[MARKET].equals("US")
                        || market.equalsIgnoreCase("southbound") && s[MARKET].equals("HK");
                if (connect || s[MARKET].equalsIgnoreCase(market) || s[INDUSTRY].equals(market)) {
                    String code = symbol(s);
                    code = code.substring(0, code.indexOf('.'));
                    rows.add(desp ? code + ";" + name(s, NAME, req.language()) : code);
                }
            }
            return rows.isEmpty() ? "1" : String.join("|", rows);
        });
        // quality#code;name;short sell;turnover;pct;date;update date (all, or the symbol's)
        DataHost.Handler shortSelling = req -> {
            String symbol = req.get("symbol");
            List<String> rows = new ArrayList<String>();
            for (String[] ss : data.all("SHORT")) {
                String[] s = data.stock(ss[0]);
                if (symbol != null && Integer.parseInt(symbol) != Integer.parseInt(ss[0])) {
                    continue;
                }
                double shortSell = Double.parseDouble(ss[1]);
                rows.add(s[CODE] + ";" + name(s, NAME, req.language()) + ";" + n(shortSell) + ";" + s[TURNOVER] + ";"
                        + n(shortSell / num(s, TURNOVER) * 100) + ";" + today() + ";" + today());
            }
            return rows.isEmpty() ? "1" : "D#" + String.join("|", rows);
        };
        host.on(aid + "getshortselling.ashx", shortSelling);
        host.on(aid + "getshortsellingrecords.ashx", shortSelling);
        // quality#date|sponsor;IPOs;rose;fell;avg first-day pct;avg pct to now;best;best pct;worst;
        // worst pct
        host.on(aid + "getsponsorperformance.ashx", req -> {
            Map<String, List<String[]>> bySponsor = new LinkedHashMap<String, List<String[]>>();
            for (String[] ipo : data.all("IPO")) {
                if (ipo[I_STATUS].equals("L")) {
                    bySponsor.computeIfAbsent(ipo[I_SPONSOR], k -> new ArrayList<String[]>()).add(ipo);
                }
            }
            StringBuilder out = new StringBuilder("D#" + today());
            for (Map.Entry<String, List<String[]>> e : bySponsor.entrySet()) {
                int rose = 0, fell = 0;
                double firstDay = 0, toNow = 0;
                String[] best = null, worst = null;
                for (String[] ipo : e.getValue()) {
                    double d = Double.parseDouble(ipo[I_FIRST_DAY]);
                    rose += d > 0 ? 1 : 0;
                    fell += d < 0 ? 1 : 0;
                    firstDay += d;
                    toNow += accPct(ipo);
                    best = best == null || accPct(ipo) > accPct(best) ? ipo : best;
                    worst = worst == null || accPct(ipo) < accPct(worst) ? ipo : worst;
                }
                int count = e.getValue().size();
                out.append('|').append(e.getKey()).append(';').append(count).append(';').append(rose).append(';')
                        .append(fell).append(';').append(n(firstDay / count)).append(';').append(n(toNow / count))
                        .append(';').append(best[I_NAME]).append(';').append(n(accPct(best))).append(';').append(worst[I_NAME])
                        .append(';').append(n(accPct(worst)));
            }
            return out.toString();
        });
        // date;model id|code.HK;name;run id: the stocks whose last beats the 52-week midpoint
        host.on(aid + "getailivepickcdf.ashx", req -> {
            StringBuilder out = new StringBuilder(today() + ";" + req.getInt("model_id", 5));
            int run = 1;
            for (String[] s : data.all("STOCK")) {
                if (s[MARKET].equals("HK") && num(s, LAST) > (num(s, HIGH52) + num(s, LOW52)) / 2) {
                    out.append('|').append(symbol(s)).append(';').append(name(s, NAME, req.language())).append(';')
                            .append(run++);
                }
            }
            return out.toString();
        });
        // code;name
        DataHost.Handler industries = req -> types(data.all("INDUSTRY"), req.language());
        host.on(aid + "getindustrylist.ashx", industries);
        host.on(aid + "getindconindustrylistcdf.ashx", industries);
        host.on(aid + "getetftypelistcdf.ashx", req -> types(data.all("ETF"), req.language()));
        // id;name;url;type
        host.on(aid + "getmobiletrade.ashx", req -> {
            List<String> rows = new ArrayList<String>();
            for (String[] p : data.all("PLATFORM")) {
                rows.add(String.join(";", p));
            }
            return rows.isEmpty() ? "1" : String.join("|", rows);
        });

        // code;name;industry;offer days;offer price;lot;entry fee;listed date;market price;currency;
        // industry code;levy;trading fee;upper limit[;HK offer shares;intl offer shares;sponsor]
        host.on(aid + "getcurrentipo.ashx", req -> ipoList(data, "C", true));
        host.on(aid + "getupcomingipo.ashx", req -> ipoList(data, "U", false));
        // date|code;name;industry;issue price;over-subscription;one-lot rate;first-day pct;pct to
        // now;last;chg;pct (no day change kept);listed date;currency;industry code
        host.on(aid + "getlistedipo.ashx", req -> {
            StringBuilder out = new StringBuilder("D#" + today());
            for (String[] ipo : data.all("IPO")) {
                if (ipo[I_STATUS].equals("L")) {
                    out.append('|').append(ipo[I_CODE]).append(';').append(ipo[I_NAME]).append(';').append(ipo[I_INDUSTRY])
                            .append(';').append(ipo[I_ISSUE]).append(';').append(ipo[I_OVER_SUB]).append(';')
                            .append(ipo[I_ONE_LOT]).append(';').append(ipo[I_FIRST_DAY]).append(';').append(n(accPct(ipo)))
                            .append(';').append(ipo[I_LAST]).append(";0;0;").append(ipo[I_LISTED])
                            .append(";HKD;0");
                }
            }
            return out.toString();
        });

        // {"Stock":[{"Symbol","Desp","AAMarketID"}]}: the stocks whose code or name holds the
        // keyword (any of a comma list), of the markets asked for, the page asked for
        DataHost.Handler search = req -> {
            String[] keywords = req.get("keyword", "").toUpperCase(Locale.ROOT).split(",");
            String markets = req.get("market_id", "HK,SHA,SZA,SHB,SZB,US").toUpperCase(Locale.ROOT);
            List<String[]> found = new ArrayList<String[]>();
            for (String[] s : data.all("STOCK")) {
                String market = s[MARKET].equals("HK") || s[MARKET].equals("US") ? s[MARKET] : s[MARKET] + "A";
                String sym = symbol(s);
                String code = sym.substring(0, sym.indexOf('.'));
                for (String k : keywords) {
                    String key = k.trim();
                    if (markets.contains(market) && (code.contains(key) || s[NAME].contains(key)
                            || s[NAME + 1].contains(key) || s[NAME + 2].contains(key))) {
                        found.add(s);
                        break;
                    }
                }
            }
            int size = Integer.parseInt(req.get("pagesize", "20").split(",")[0]);
            int page = req.getInt("pageno", 1);
            StringBuilder out = new StringBuilder("{\"Stock\":[");
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                String[] s = found.get(i);
                String sym = symbol(s);
                String code = s[MARKET].equals("US") ? s[CODE] : sym.substring(0, sym.indexOf('.'));
                out.append(i > (page - 1) * size ? "," : "").append("{\"Symbol\":").append(DataHost.json(code))
                        .append(",\"Desp\":").append(DataHost.json(name(s, NAME, req.language())))
                        .append(",\"Currency\":").append(DataHost.json(s[CURRENCY]))
                        .append(",\"DTDC\":").append(DataHost.json(s[MARKET].equals("HK") ? "N" : "Y"))
                        .append(",\"AAMarketID\":").append(marketId(s)).append("}");
            }
            return out.append("],\"Total\":").append(found.size()).append("}").toString();
        };
        host.on("/apps/getstocksearch.ashx", search);
        host.on("/apps/getstocksearchcmcc.ashx", search);
        host.on("/apps/getstocksearchbroker.ashx", search);
    }

    /** The app's market ids: 1 HK, 2 Shanghai, 3 Shenzhen, 7 US. */
    static int marketId(String[] s) {
        switch (s[MARKET]) {
            case "SH":
                return 2;
            case "SZ":
                return 3;
            case "US":
                return 7;
            default:
                return 1;
        }
    }

    /** last;chg;pct of a stock. */
    static String quoteTail(String[] s) {
        double last = num(s, LAST), prev = num(s, PREV);
        return n(last) + ";" + n(last - prev) + ";" + n(pct(last, prev));
    }

    static String today() {
        return DataHost.now("yyyy/MM/dd");
    }

    private static double accPct(String[] ipo) {
        return pct(Double.parseDouble(ipo[I_LAST]), Double.parseDouble(ipo[I_ISSUE]));
    }

    private static String types(List<String[]> types, int language) {
        List<String> rows = new ArrayList<String>();
        for (String[] t : types) {
            rows.add(t[0] + ";" + name(t, 1, language));
        }
        return String.join("|", rows);
    }

    private static String ipoList(MarketData data, String status, boolean withOffer) {
        List<String> rows = new ArrayList<String>();
        for (String[] ipo : data.all("IPO")) {
            if (!ipo[I_STATUS].equals(status)) {
                continue;
            }
            String[] range = ipo[I_OFFER_PRICE].split("-");
            double top = Double.parseDouble(range[range.length - 1]);
            int lot = Integer.parseInt(ipo[I_LOT]);
            // entry fee: one lot at the top price with 1% brokerage, 0.0027% levy, 0.00565% fee
            double fee = top * lot * (1 + 0.01 + 0.000027 + 0.0000565);
            String row = ipo[I_CODE] + ";" + ipo[I_NAME] + ";" + ipo[I_INDUSTRY] + ";" + ipo[I_OFFER_DAYS] + ";"
                    + ipo[I_OFFER_PRICE] + ";" + lot + ";" + n(fee) + ";" + ipo[I_LISTED] + ";" + n(top) + ";HKD;0;0.0027;0.00565;" + n(top);
            if (withOffer) {
                row += ";" + ipo[I_HK_SHARES] + ";" + ipo[I_INTL_SHARES] + ";" + ipo[I_SPONSOR];
            }
            rows.add(row);
        }
        return rows.isEmpty() ? "1" : String.join("|", rows);
    }
}
