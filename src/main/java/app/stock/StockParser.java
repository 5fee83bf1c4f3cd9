/*
 * Converts text from the stock services into model objects. A JSON stock list becomes MarketInfo
 * entries, a key-value search reply becomes a StockList of symbols and market groups, and a quote
 * payload split by control characters becomes QuoteItem rows. buildQuotes also works out change,
 * P/E, yield and reference figures from the parsed prices and marks rows as new against two symbol
 * lists. It then merges names, or placeholder rows, from a MarketInfo list. The two other parsers
 * catch errors and return what they have, while buildQuotes lets malformed records throw.
 */
package app.stock;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.ConfigStore;
import app.config.NetUtil;
import app.quote.MarketInfo;
import app.quote.QuoteBase;
import app.quote.QuoteItem;
import app.quote.StockList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StockParser {

    /**
     * Used for both timestamp fields in buildQuotes and parses in the device's default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static ArrayList<MarketInfo> parseStockList(String data) {
        ArrayList<MarketInfo> list = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(data);
            // optJSONArray returns null when Stock is absent, and the NullPointerException that
            // follows is caught below, giving an empty list.
            JSONArray stocks = json.optJSONArray("Stock");
            for (int i = 0; i < stocks.length(); i++) {
                // optString returns an empty string for a missing field, so trim never sees null.
                // A non-object entry stops the loop through the catch, keeping the entries read so
                // far.
                JSONObject stock = stocks.optJSONObject(i);
                MarketInfo info = new MarketInfo();
                info.symbol = stock.optString("Symbol").trim();
                info.description = stock.optString("Desp").trim();
                info.id = stock.optString("AAMarketID").trim();
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static StockList parseSearchResult(String str) {
        StockList stockList = new StockList();
        ArrayList<String> types = new ArrayList<String>();
        ArrayList<String> symbols = new ArrayList<String>();
        try {
            ConfigStore config = new ConfigStore(str);
            // ResCode is copied to title whenever it is present, but keys are scanned only when it
            // parses as 100. A non-numeric code throws NumberFormatException, caught below, which
            // also skips setting symbols and names.
            if (config.get("ResCode") != null) {
                stockList.title = config.get("ResCode");
                if (Integer.parseInt(config.get("ResCode")) == 100) {
                    Set set = config.table.keySet();
                    String code = "";
                    for (Iterator it = set.iterator(); it.hasNext(); ) {
                        String key = (String) it.next();
                        // Any key whose lower-cased name contains symbol is read as one search
                        // hit. A failure on one key is swallowed and the scan moves on.
                        if (key.toLowerCase().contains("symbol")) {
                            try {
                                // The HTML-decoded value is tested for HK, SH, SZ and US in that
                                // order, and the last match wins. For example, 00700.HK sets code
                                // to HK and splitting on .HK leaves 00700. With no match the code
                                // is empty, so the split is on dots and the text before the first
                                // dot is kept.
                                String val = Html.fromHtml(config.table.get(key)).toString();
                                if (val.contains("HK")) {
                                    code = "HK";
                                }
                                if (val.contains("SH")) {
                                    code = "SH";
                                }
                                if (val.contains("SZ")) {
                                    code = "SZ";
                                }
                                if (val.contains("US")) {
                                    code = "US";
                                }
                                String[] cols = val.split("\\." + code);
                                // Symbols and market groups stay unique, and SH and SZ both map to
                                // the CN group.
                                if (!symbols.contains(cols[0])) {
                                    symbols.add(cols[0]);
                                }
                                if (code.equalsIgnoreCase("HK")) {
                                    if (!types.contains("HK")) {
                                        types.add("HK");
                                    }
                                }
                                if (code.equalsIgnoreCase("SH") || code.equalsIgnoreCase("SZ")) {
                                    if (!types.contains("CN")) {
                                        types.add("CN");
                                    }
                                }
                                if (code.equalsIgnoreCase("US")) {
                                    if (!types.contains("US")) {
                                        types.add("US");
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            // Reached only when nothing above threw, so a failure leaves symbols and names as the
            // new StockList had them.
            stockList.symbols = symbols;
            stockList.names = types;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stockList;
    }

    public static ArrayList<QuoteItem> buildQuotes(Context ctx, ArrayList<String> hisSymbol, ArrayList<String> newSymbols, ArrayList<MarketInfo> list, String str) {
        ArrayList<QuoteItem> items = new ArrayList<>();
        // str must be non-null; an empty string returns an empty list.
        if (str.isEmpty()) {
            return items;
        }
        // The payload is split four levels deep on the ASCII file, group, record and unit
        // separator characters (28 to 31). Only the first record-level token of each group is
        // parsed, and an empty one is skipped.
        TokenReader tk = TokenizerFactory.createFor(str, String.valueOf((char) 28));
        while (tk.hasMoreTokens()) {
            TokenReader tk2 = TokenizerFactory.createFor(tk.nextToken(), String.valueOf((char) 29));
            for (; tk2.hasMoreTokens(); ) {
                TokenReader tk3 = TokenizerFactory.createFor(tk2.nextToken(), String.valueOf((char) 30));
                String value = tk3.nextToken();
                if (!value.isEmpty()) {
                    TokenReader tk4 = TokenizerFactory.createFor(value, String.valueOf((char) 31));
                    // Sized from the count of unit separators plus one, so a record with n
                    // separators is read into n+1 fields.
                    String[] cols = new String[StringUtils.countMatches(value, String.valueOf((char) 31)) + 1];
                    int idx = 0;
                    while (tk4.hasMoreTokens()) {
                        cols[idx] = tk4.nextToken();
                        idx++;
                    }
                    LinkedList<String> vals = new LinkedList<String>(Arrays.asList(cols));
                    QuoteItem item = new QuoteItem();
                    // Fields are taken in a fixed order: an ignored first field, the symbol as
                    // code.market, the name, then the numeric and date fields below. Too few
                    // fields make pop throw NoSuchElementException, and a symbol without a dot
                    // throws ArrayIndexOutOfBoundsException. Neither is caught here.
                    String unused = vals.pop();
                    String symbol = vals.pop();
                    item.code = symbol.split("\\.")[0];
                    item.market = symbol.split("\\.")[1];
                    item.name = vals.pop();
                    item.column3 = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.dividendPerShare = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.earningsPerShare = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.fallbackReferencePrice = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.column7 = vals.pop();
                    try {
                        // An unparseable time gives 0 instead of failing the row.
                        item.updateTimeMillis = dateFormat.parse(vals.pop()).getTime();
                    } catch (ParseException e) {
                        item.updateTimeMillis = 0;
                    }
                    item.previousCloseValue = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.lastPrice = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.highPrice = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.lowPrice = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.volumeValue = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.turnoverValue = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.column15 = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.referencePercent = NetUtil.parseDoubleOrNaN(vals.pop());
                    item.column17 = NetUtil.parseDoubleOrNaN(vals.pop());
                    // The raw text is kept so that the fallback below can test whether the field
                    // was empty, not just whether it parsed to zero.
                    String rtp = vals.pop();
                    item.referencePrice = NetUtil.parseDoubleOrNaN(rtp);
                    try {
                        item.referenceTime = dateFormat.parse(vals.pop()).getTime();
                    } catch (ParseException e) {
                        item.referenceTime = 0;
                    }
                    unused = vals.pop();
                    item.column21 = NetUtil.parseIntOrZero(vals.pop());
                    item.column22 = NetUtil.parseIntOrZero(vals.pop());
                    item.column23 = NetUtil.parseIntOrZero(vals.pop());
                    item.flagged = vals.pop().equalsIgnoreCase("Y");
                    item.column25 = NetUtil.parseIntOrZero(vals.pop());
                    // This is plain double division, so earnings of 0 give infinity or NaN instead
                    // of throwing.
                    item.peValue = item.lastPrice / item.earningsPerShare;
                    // A previous close of 0 leaves change and percent at 0. For example, a
                    // previous close of 10 and a last price of 11 give a change of 1 and 10
                    // percent.
                    item.changeValue = item.previousCloseValue != 0 ? item.lastPrice - item.previousCloseValue : 0;
                    item.changePercent = item.previousCloseValue != 0 ? (item.changeValue / item.previousCloseValue) * 100 : 0;
                    // Yield is set only for a nonzero dividend. For example, 0.5 against a last
                    // price of 25 gives 2 percent.
                    if (item.dividendPerShare != 0) {
                        item.dividendYieldValue = (item.dividendPerShare / item.lastPrice) * 100;
                    }
                    // For example, a reference of 20 and a last price of 22 give 10 percent. A
                    // reference or last price that is not positive gives 0.
                    if (item.referencePrice != 0) {
                        if (item.referencePrice > 0 && item.lastPrice > 0) {
                            item.referenceChangePercent = ((item.lastPrice - item.referencePrice) / item.referencePrice) * 100;
                        } else {
                            item.referenceChangePercent = 0;
                        }
                    }
                    // Without a reference price, fall back to the alternative price for the percentage
                    if (TextUtils.isEmpty(rtp) && item.lastPrice > 0 && item.fallbackReferencePrice > 0) {
                        // For example, a last price of 11 against a fallback of 10 gives 10
                        // percent, which replaces the reference price, reference percent and
                        // reference change percent together.
                        double av = ((item.lastPrice - item.fallbackReferencePrice) / item.fallbackReferencePrice) * 100;
                        item.referencePrice = item.fallbackReferencePrice;
                        item.referencePercent = av;
                        item.referenceChangePercent = av;
                    }
                    // hisSymbol is checked second, so a code in both lists ends up not new. A code
                    // in neither list keeps the QuoteItem default.
                    if (newSymbols.contains(item.code)) {
                        item.isNew = true;
                    }
                    if (hisSymbol.contains(item.code)) {
                        item.isNew = false;
                    }
                    // refresh runs only for rows parsed from the payload; rows added by the merge
                    // below are never refreshed.
                    item.refresh(ctx);
                    items.add(item);
                }
            }
        }
        // The merge runs only when at least one row was parsed and list is non-null and non-empty.
        if (!items.isEmpty()) {
            if (list != null && !list.isEmpty()) {
                for (MarketInfo info : list) {
                    boolean found = false;
                    for (int i = 0; i < items.size(); i++) {
                        QuoteBase item = items.get(i);
                        // Every row visited is rewritten through Util.passThrough, again on each
                        // pass over list.
                        item.code = Util.passThrough(item.code);
                        // A case-insensitive match on the symbol replaces the row's name with the
                        // description and ends the scan for that entry.
                        if (item.code.equalsIgnoreCase(info.symbol)) {
                            item.name = info.description;
                            found = true;
                            break;
                        }
                    }
                    // An unmatched entry is appended as a new row with only name, code and market
                    // US set, and later entries in list can then match it too.
                    if (!found) {
                        QuoteItem item = new QuoteItem();
                        item.name = info.description;
                        item.code = info.symbol;
                        item.market = "US";
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

}
