/*
 * Builds the entry list at construction through EntryListBase helpers, using the scheme mdf.chart.
 * It reads a comma-separated market list, a per-market instance count, and per-instance settings
 * for instances numbered from 1. An instance whose market id, host, port and range all pass the
 * checks is added with its accept list. A failing instance is logged and skipped.
 */
package com.valletro.dataManager;

import com.valletro.util.ParseUtils;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Reads the chart instance configuration from a property map.
 */
public class PropertyChartProvider extends EntryListBase {

    private final Map<Object, Object> properties;

    public PropertyChartProvider(Map<Object, Object> properties) {
        // Must be assigned before loadInstances runs, because loading reads this field.
        this.properties = properties;
        this.loadInstances();
    }

    protected void loadInstances() {

        Map<Object, Object> prop = this.properties;
        final String scheme = "mdf.chart";
        int iInstance = 0;
        String instanceName;
        String market = "";
        // Example: "hk, us" gives two markets, trimmed and upper-cased to HK and US below.
        String[] markets = (super.getString(prop, scheme, "", "market")).split(",");
        int iMarket = markets.length;
        for (int id = 0; id < iMarket; id++) {
            market = markets[id];
            super.logInfo("PARSE", "Parsing " + market + " instance");
            market = market.trim().toUpperCase();
            iInstance = super.getInt(prop, scheme, market, "instance", 0);
            // A missing count defaults to 0, so that market is logged and skipped.
            if (iInstance == 0) {
                super.logInfo("PARSE", "No instance for market: " + markets[id]);
                continue;
            }

            for (int ii = 1; ii <= iInstance; ii++) {
                // Instance names append the 1-based number. For example, a count of 2 for HK gives
                // HK1 and HK2.
                instanceName = market + ii;
                int mid = super.getInt(prop, scheme, instanceName, "mid", -1);
                String host = super.getString(prop, scheme, instanceName, "host");
                int port = super.getInt(prop, scheme, instanceName, "port", -1);
                int mID = super.getInt(prop, scheme, instanceName, "rangeStart", -1);
                int MID = super.getInt(prop, scheme, instanceName, "rangeEnd", -1);
                String strAccept = super.getString(prop, scheme, instanceName, "accept");
                // Every check below runs even after one fails, so all problems with an instance
                // are logged before it is dropped.
                boolean isLegal = true;

                short[] accept = null;
                int iAccept = 0;
                if (mid <= -1) {
                    super.logErrorTagged("PARSE-001", "Invalid marketId for instance: " + instanceName);
                    isLegal = false;
                }
                if (ParseUtils.isEmptyString(host)) {
                    super.logErrorTagged("PARSE-002", "Empty host for instance: " + instanceName);
                    isLegal = false;
                }
                if (port == -1) {
                    super.logErrorTagged("PARSE-003", "Illegal port for instance: " + instanceName);
                    isLegal = false;
                }
                if (mID == -1 || MID == -1) {
                    super.logErrorTagged("PARSE-004", "Illegal service port range for instance: " + instanceName + "[" + mID + "-" + MID + "]");
                    isLegal = false;
                }
                // Example: accept "12,34" becomes {12, 34}. An empty value leaves accept null.
                if (!ParseUtils.isEmptyString(strAccept)) {
                    super.logErrorTagged("PARSE-005", "No message ID accepting by this instance: " + instanceName);
                    String[] tokens = strAccept.split(",");
                    iAccept = tokens.length;
                    accept = new short[iAccept];
                    for (int i = 0; i < iAccept; i++) {
                        // Each value is cast to short, so numbers above 32767 wrap.
                        accept[i] = (short) ParseUtils.parseInt(tokens[i]);
                    }
                }
                if (isLegal) {
                    super.logInfo("PARSE", MessageFormat.format("Instance {0} [{1}:{2}] mid: {3}, sRange [{4}:{5}] accept [{6}]", ii, host, port, mid, mID, MID, strAccept));
                    super.addEntry(instanceName, ii, host, port, mid, mID, MID, accept);
                }
            }
        }
    }
}
