/*
 * Builds brokerage.json afresh on each request from the FEE records, grouping items by exchange in
 * first-seen order; dp and round go in unquoted, the other fields through DataHost.json.
 */
package datahost;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data host's fee table, brokerage.json (the app opens it on AppConfig's hidden base, over
 * TLS): {"fee":[{"exch_code","item":[{id,type,ratio,min,max,dp,round}]}]}, one entry an exchange,
 * its items the FEE records in file order.
 */
class Brokerage {

    // FEE fields
    private static final int EXCHANGE = 0, ID = 1, TYPE = 2, RATIO = 3, MIN = 4, MAX = 5, DP = 6, ROUND = 7;

    static void register(DataHost host) {
        host.on("/brokerage.json", req -> {
            Map<String, StringBuilder> exchanges = new LinkedHashMap<String, StringBuilder>();
            for (String[] fee : host.data.all("FEE")) {
                StringBuilder items = exchanges.computeIfAbsent(fee[EXCHANGE], e -> new StringBuilder());
                items.append(items.length() > 0 ? "," : "").append("{\"id\":").append(DataHost.json(fee[ID]))
                        .append(",\"type\":").append(DataHost.json(fee[TYPE]))
                        .append(",\"ratio\":").append(DataHost.json(fee[RATIO]))
                        .append(",\"min\":").append(DataHost.json(fee[MIN]))
                        .append(",\"max\":").append(DataHost.json(fee[MAX]))
                        .append(",\"dp\":").append(fee[DP]).append(",\"round\":").append(fee[ROUND]).append("}");
            }
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, StringBuilder> exchange : exchanges.entrySet()) {
                out.append(out.length() > 0 ? "," : "").append("{\"exch_code\":").append(DataHost.json(exchange.getKey()))
                        .append(",\"item\":[").append(exchange.getValue()).append("]}");
            }
            return "{\"fee\":[" + out + "]}";
        });
    }
}
