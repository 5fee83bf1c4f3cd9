package datahost;

import static datahost.DataHost.json;
import static datahost.DataHost.n;
import static datahost.DataHost.pct;
import static datahost.MarketData.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data host's member and device stores, kept while the stand-in runs: Portfolio Anywhere
 * (portfolios and holdings with profit and loss at the data file's prices), the device's
 * portfolios, watchlists and cloud backup, device ids, device binding, and price alerts. Price
 * alerts are a paid service and the members hold none: setting or syncing one is refused
 * (code -1012), the lists stay empty.
 */
class Members {

    /** One Portfolio Anywhere portfolio. */
    static class Portfolio {
        final int id;
        String name;
        final List<String[]> holdings = new ArrayList<String[]>(); // seq, code, entry, shares, pos

        Portfolio(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static void register(DataHost host) {
        MarketData data = host.data;
        String aid = "/apps/data/iphone/";
        Map<String, List<Portfolio>> portfolios = new HashMap<String, List<Portfolio>>();
        int[] next = { 1 };

        // Portfolio Anywhere: 1 create (answers the id), 2 rename, 3 delete, 7 add a holding
        // (answers its sequence), 8 edit a holding, 9 delete a holding; -101 for an unknown member
        host.on(aid + "manageportfolio.ashx", req -> {
            String member = req.get("memberid", "");
            if (data.find("USER", 2, member) == null) {
                return "-101";
            }
            List<Portfolio> list = portfolios.computeIfAbsent(member, k -> new ArrayList<Portfolio>());
            int action = req.getInt("action", 0);
            if (action == 1) {
                Portfolio p = new Portfolio(next[0]++, req.get("pname", ""));
                list.add(p);
                return "" + p.id;
            }
            Portfolio p = null;
            for (Portfolio each : list) {
                p = each.id == req.getInt("pid", 0) ? each : p;
            }
            if (p == null) {
                return "-102";
            }
            switch (action) {
                case 2:
                    p.name = req.get("pname", p.name);
                    return "1";
                case 3:
                    list.remove(p);
                    return "1";
                case 7:
                    if (data.stock(req.get("symbol", "")) == null) {
                        return "-103";
                    }
                    String seq = "" + next[0]++;
                    p.holdings.add(new String[] { seq, req.get("symbol"), req.get("entry", "0"), req.get("shares", "0"),
                            req.get("pos", "0") });
                    return seq;
                case 8:
                case 9:
                    for (String[] h : new ArrayList<String[]>(p.holdings)) {
                        if (h[0].equals(req.get("seq_id"))) {
                            if (action == 9) {
                                p.holdings.remove(h);
                            } else {
                                h[2] = req.get("entry", h[2]);
                                h[3] = req.get("shares", h[3]);
                                h[4] = req.get("pos", h[4]);
                            }
                            return "1";
                        }
                    }
                    return "-103";
                default:
                    return "0";
            }
        });
        // datatype 1: pid;name|...; 3: pid;date#summary; 2: pid;name#summary#page;pages|holdings;
        // 5: pid;date#summary#page;pages|code;name;news count;titles;ids;dates. Summary: market
        // value;profit;profit pct;cost;date. Holding: code;name;last;chg;pct;entry;shares;pos;cost;
        // P/L;P/L pct;market value;industry;seq.
        host.on(aid + "getportfoliocdf.ashx", req -> {
            List<Portfolio> list = portfolios.get(req.get("memberid", ""));
            if (list == null || list.isEmpty()) {
                return "1";
            }
            int type = req.getInt("datatype", 1);
            if (type == 1) {
                List<String> rows = new ArrayList<String>();
                for (Portfolio p : list) {
                    rows.add(p.id + ";" + p.name);
                }
                return String.join("|", rows);
            }
            Portfolio p = null;
            for (Portfolio each : list) {
                p = each.id == req.getInt("pid", 0) ? each : p;
            }
            if (p == null) {
                return "1";
            }
            double cap = 0, cost = 0;
            List<String> rows = new ArrayList<String>();
            for (String[] h : p.holdings) {
                String[] s = data.stock(h[1]);
                double entry = Double.parseDouble(h[2]), shares = Double.parseDouble(h[3]);
                double last = num(s, LAST), value = last * shares, paid = entry * shares;
                cap += value;
                cost += paid;
                String industry = data.find("INDUSTRY", 0, s[INDUSTRY]) == null ? ""
                        : name(data.find("INDUSTRY", 0, s[INDUSTRY]), 1, req.language());
                rows.add(h[1] + ";" + name(s, NAME, req.language()) + ";" + s[LAST] + ";" + n(last - num(s, PREV)) + ";"
                        + n(pct(last, num(s, PREV))) + ";" + h[2] + ";" + h[3] + ";" + h[4] + ";" + n(paid) + ";"
                        + n(value - paid) + ";" + n(pct(value, paid)) + ";" + n(value) + ";" + industry + ";" + h[0]);
            }
            String date = Lists.today();
            String summary = n(cap) + ";" + n(cap - cost) + ";" + n(pct(cap, cost)) + ";" + n(cost) + ";" + date;
            if (type == 3) {
                return p.id + ";" + date + "#" + summary;
            }
            if (type == 2) {
                return p.id + ";" + p.name + "#" + summary + "#1;1" + (rows.isEmpty() ? "" : "|" + String.join("|", rows));
            }
            StringBuilder news = new StringBuilder(p.id + ";" + date + "#" + summary + "#1;1");
            for (String[] h : p.holdings) {
                List<String[]> items = new ArrayList<String[]>();
                for (String[] item : data.all("NEWS")) {
                    if (item[4].equals(h[1])) {
                        items.add(item);
                    }
                }
                news.append('|').append(h[1]).append(';').append(name(data.stock(h[1]), NAME, req.language())).append(';')
                        .append(items.size());
                for (int field : new int[] { 5, 0, 1 }) {
                    for (String[] item : items) {
                        news.append(';').append(item[field]);
                    }
                }
            }
            return news.toString();
        });

        // the device's portfolios: #id;name;T or F real time;codes|... ; set answers 1
        Map<String, Map<String, String>> devicePortfolios = new HashMap<String, Map<String, String>>();
        host.on(aid + "getmyportfolio.ashx", req -> {
            Map<String, String> saved = devicePortfolios.get(req.get("uid", ""));
            return saved == null ? "D#" : "D#" + String.join("|", saved.values());
        });
        host.on(aid + "setmyportfolio.ashx", req -> {
            String id = req.get("portfolioid", "");
            devicePortfolios.computeIfAbsent(req.get("uid", ""), k -> new LinkedHashMap<String, String>())
                    .put(id, id + ";" + req.get("name", "") + ";" + ("1".equals(req.get("realtime")) ? "T" : "F") + ";"
                            + req.get("stocklist", ""));
            return "1";
        });

        // watchlists of a device, by market, item and type (0 portfolio, 1 latest search): action 0
        // reads (ResCode, desp, Symbol1...), others save the symbol list; ResCode 201 without a device
        Map<String, String[]> watchlists = new HashMap<String, String[]>();
        DataHost.Handler watchlist = req -> {
            String device = req.get("acc_id", "");
            if (device.isEmpty() || device.equals("null")) {
                return "<Result><ResCode>201</ResCode></Result>";
            }
            String key = device + "/" + req.get("market", "") + "/" + req.get("item_id", "") + "/" + req.get("type", "");
            if (req.getInt("action", 0) != 0) {
                watchlists.put(key, new String[] { req.get("desp", ""), req.get("symbol_list", "") });
                return "<Result><ResCode>100</ResCode></Result>";
            }
            String[] saved = watchlists.get(key);
            StringBuilder out = new StringBuilder("<Result><ResCode>100</ResCode><List desp=\"")
                    .append(DataHost.xml(saved == null ? "" : saved[0])).append("\">");
            if (saved != null && !saved[1].isEmpty()) {
                int i = 1;
                for (String symbol : saved[1].split(",")) {
                    out.append("<Symbol").append(i).append('>').append(symbol).append("</Symbol").append(i++).append('>');
                }
            }
            return out.append("</List></Result>").toString();
        };
        host.on("/snapshot/cmcc/mobileapp/managewatchlist2.ashx", watchlist);
        host.on("/snapshot/broker/mobileapp/managewatchlist2.ashx", watchlist);
        // ResCode 100 and the account id (the device id, or one made from the login id)
        host.on("/snapshot/cmcc/mobileapp/setacctinfo.ashx", req -> "<Result><ResCode>100</ResCode><AccID>"
                + DataHost.xml(req.get("acc_id", "A" + Math.abs(req.get("login_id", "").hashCode()))) + "</AccID></Result>");

        // cloud backup of a device: type -> its lists, each a name, content (| separated codes)
        // and time; a portfolio type (P, ASP) comes as P<n>#name#codes;... and keeps each
        // portfolio under its P<n>, any other type one list
        Map<String, Map<String, Map<String, String[]>>> cloud = new HashMap<String, Map<String, Map<String, String[]>>>();
        host.on(aid + "aacloud/setaacloud.ashx", req -> {
            String device = req.get("deviceid", "");
            if (device.isEmpty() || device.equals("null")) {
                return "{\"Code\":101,\"Error\":\"No device\"}";
            }
            String type = req.get("type", ""), content = req.get("content", ""), time = DataHost.now("yyyy-MM-dd HH:mm:ss");
            Map<String, String[]> lists = new LinkedHashMap<String, String[]>();
            if (type.equals("P") || type.equals("ASP")) {
                for (String portfolio : content.split(";")) {
                    int name = portfolio.indexOf('#'), codes = portfolio.lastIndexOf('#');
                    if (name < codes) {
                        lists.put(portfolio.substring(0, name),
                                new String[] { portfolio.substring(name + 1, codes), portfolio.substring(codes + 1), time });
                    }
                }
            } else {
                lists.put("", new String[] { "", content, time });
            }
            cloud.computeIfAbsent(device, k -> new HashMap<String, Map<String, String[]>>()).put(type, lists);
            return "{\"Code\":100}";
        });
        host.on(aid + "aacloud/getaacloudbackupbytype.ashx", req -> {
            String type = req.get("type", "");
            Map<String, String[]> lists = cloud.getOrDefault(req.get("deviceid", ""),
                    new HashMap<String, Map<String, String[]>>()).get(type);
            if (lists == null) {
                return "{\"Code\":100}";
            }
            List<String> entries = new ArrayList<String>();
            for (Map.Entry<String, String[]> e : lists.entrySet()) {
                String[] saved = e.getValue();
                String entry = "\"Content\":" + json(saved[1]) + ",\"LU\":" + json(saved[2]);
                entries.add(e.getKey().isEmpty() ? entry : json(e.getKey()) + ":{\"Name\":" + json(saved[0]) + "," + entry + "}");
            }
            return "{\"Code\":100," + json(type) + ":{" + String.join(",", entries) + "}}";
        });
        host.on(aid + "aacloud/getaacloudsummary.ashx", req -> {
            StringBuilder out = new StringBuilder("{\"Code\":100");
            for (Map.Entry<String, Map<String, String[]>> t : cloud.getOrDefault(req.get("deviceid", ""),
                    new HashMap<String, Map<String, String[]>>()).entrySet()) {
                List<String> entries = new ArrayList<String>();
                for (Map.Entry<String, String[]> e : t.getValue().entrySet()) {
                    String[] saved = e.getValue();
                    int count = saved[1].isEmpty() ? 0 : saved[1].split("\\|").length;
                    String entry = "\"C\":" + count + ",\"LU\":" + json(saved[2]) + ",\"DC\":0,\"DLU\":\"\",\"AACC\":" + count
                            + ",\"AACLU\":" + json(saved[2]);
                    entries.add(e.getKey().isEmpty() ? entry : json(e.getKey()) + ":{" + entry + "}");
                }
                out.append(',').append(json(t.getKey())).append(":{").append(String.join(",", entries)).append('}');
            }
            return out.append('}').toString();
        });

        // device ids: the one the device holds, or a new one (the app keeps only ids starting PRO)
        int[] devices = { 1000 };
        host.on("/apps/getaadeviceid.ashx", req -> {
            String device = req.get("deviceid");
            if (device == null || device.isEmpty() || device.equals("null")) {
                device = "PRO" + devices[0]++;
            }
            return "{\"Code\":100,\"DeviceID\":" + json(device) + ",\"Error\":\"\"}";
        });
        // device binding: member -> device
        Map<String, String> bound = new HashMap<String, String>();
        host.on(aid + "aapricealert/getbounddeviceinfo.ashx", req -> "{\"Code\":100,\"Error\":\"\",\"Result\":{\"ValidBound\":"
                + (req.get("deviceid", "").equals(bound.get(req.get("mbr_id", ""))) ? 1 : 0) + "}}");
        host.on(aid + "aapricealert/setbounddevice.ashx", req -> {
            bound.put(req.get("memberid", ""), req.get("deviceid", ""));
            return "{\"Code\":100,\"Error\":\"\",\"Result\":{\"ValidBound\":1}}";
        });

        // price alerts: no member holds the paid service
        String unpaid = "{\"Code\":-1012,\"Error\":\"Price alert service not subscribed\"}";
        host.on("/snapshot/cmcc/pricealert/setpricealert.ashx", req -> unpaid);
        host.on(aid + "aapricealert/syncpricealert.ashx", req -> unpaid);
        host.on("/snapshot/cmcc/pricealert/getpricealertconfig.ashx",
                req -> "{\"Code\":100,\"Error\":\"\",\"OverallStatus\":0,\"Result\":[]}");
        host.on("/snapshot/cmcc/pricealert/getpricealertcounter.ashx",
                req -> "{\"Code\":100,\"Error\":\"\",\"PriceAlertCount\":0}");
        host.on("/snapshot/cmcc/pricealert/getpricealerthist.ashx", req -> "{\"Code\":100,\"Error\":\"\",\"Result\":[]}");
        host.on(aid + "aapricealert/getpricealertsummary.ashx", req -> "{\"Code\":100,\"Error\":\"\",\"Result\":"
                + "{\"DC\":0,\"AACC\":0,\"DLU\":\"\",\"AACLU\":\"\"}}");

        // eIPO names of the codes asked for: [{"Symbol","_StockName"}]
        host.on("/datafeed/geteipoinfo.ashx", req -> {
            List<String> items = new ArrayList<String>();
            for (String code : req.get("s", "").split(",")) {
                String[] ipo = data.find("IPO", I_CODE, code.trim());
                if (ipo != null) {
                    items.add("{\"Symbol\":" + json(ipo[I_CODE]) + ",\"_StockName\":" + json(ipo[I_NAME]) + "}");
                }
            }
            return items.isEmpty() ? "" : "[" + String.join(",", items) + "]";
        });
    }
}
