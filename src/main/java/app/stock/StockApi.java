/*
 * Builds request parameters for the watchlist, stock search and quote services and sends them
 * through the HttpClient singleton, so results reach the caller's ResponseListener asynchronously.
 * Each method turns symbol lists into comma-joined codes, adding or stripping market suffixes, and
 * maps a numeric language index to the code that service expects. The watchlist and quote calls
 * also add timestamp-based keys. The watchlist change is sent as a form POST, while searches and
 * quotes are GET requests with their parameters in the query string.
 */
package app.stock;

import app.config.NetUtil;
import app.flags.Flags;
import app.quote.MarketInfo;

import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public class StockApi {

    /**
     * Flags.DEBUG chooses between the test and production watchlist hosts. The enc_key prefix in
     * updateWatchlist follows the same flag, so the host and the key always match.
     */
    private static final String MANAGE_WATCHLIST_URL = Flags.DEBUG
            ? "https://uat.quotes.example/snapshot/broker/mobileapp/managewatchlist2.ashx"
            : "https://quotes.example/snapshot/broker/mobileapp/managewatchlist2.ashx";


    public static void updateWatchlist(boolean add, boolean isSymbol, String id, ArrayList<String> list, HttpClient.ResponseListener listener) {
        // Minute-resolution timestamp in the device's default time zone, unlike getQuotes, which
        // fixes GMT+8. It is used only inside enc_key.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmm").format(Util.currentTimeWithOffset());
        StringBuilder sb = new StringBuilder();
        // A null list sends an empty symbol_list.
        if (list != null) {
            for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
                String code = it.next();
                // Each code gets a suffix from its market type: HK, SH for both SHA and SHB, SZ
                // for both SZA and SZB, and US. For example, if getMarketType classes 00700 as HK
                // and 600000 as SHA, the list becomes 00700.HK,600000.SH. A code in any other
                // market adds no text of its own.
                if (Util.getMarketType(code) == AppUrls.MarketCode.HK) {
                    sb.append(code + ".HK");
                }
                if (Util.getMarketType(code) == AppUrls.MarketCode.SHA || Util.getMarketType(code) == AppUrls.MarketCode.SHB) {
                    sb.append(code + ".SH");
                }
                if (Util.getMarketType(code) == AppUrls.MarketCode.SZA || Util.getMarketType(code) == AppUrls.MarketCode.SZB) {
                    sb.append(code + ".SZ");
                }
                if (Util.getMarketType(code) == AppUrls.MarketCode.US) {
                    sb.append(code + ".US");
                }
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
        }

        HashMap<String, String> allParams = new HashMap<>();
        // action is 1 to add and 0 to remove; type is 0 when the ids are symbols and 1 otherwise.
        allParams.put("action", add ? "1" : "0");
        allParams.put("acc_id", id);
        allParams.put("type", isSymbol ? "0" : "1");
        // The key is NetUtil.encrypt of the environment prefix, the account id and the timestamp,
        // so it changes with the account and every minute.
        allParams.put("enc_key", NetUtil.encrypt((Flags.DEBUG ? "UAT" : "PRO") + id + timeStamp));
        allParams.put("symbol_list", sb.toString());
        HttpClient.getInstance().post(MANAGE_WATCHLIST_URL, allParams, listener);
    }

    public static void searchByMarket(ArrayList<String> symbols, MarketInfo.Region reg, int language, HttpClient.ResponseListener listener) {
        StringBuilder sb = new StringBuilder();
        // symbols must be non-null. Every .US is stripped from each symbol, so ABC.US becomes ABC,
        // and the results are joined by commas into Keyword.
        for (Iterator<String> it = symbols.iterator(); it.hasNext(); ) {
            String code = it.next();
            sb.append(code.replace(".US", ""));
            if (it.hasNext()) {
                sb.append(",");
            }
        }
        String lang = "";
        // Language 1 maps to s, 0 to a and any other value to t. searchKeyword uses a different
        // code table for the same indexes.
        switch (language) {
            case 1:
                lang = "s";
                break;
            case 0:
                lang = "a";
                break;
            default:
                lang = "t";
                break;
        }
        HashMap<String, String> allParams = new HashMap<>();
        // The region picks the Market_id list, and OTHER covers all six markets. A null region
        // throws NullPointerException from the enum switch.
        switch (reg) {
            case OTHER:
                allParams.put("Market_id", "HK,SHA,SZA,SHB,SZB,US");
                break;
            case US:
                allParams.put("Market_id", "US");
                break;
            case HK:
                allParams.put("Market_id", "HK");
                break;
            case CN:
                allParams.put("Market_id", "SHA,SZA,SHB,SZB");
                break;
        }
        allParams.put("Keyword", sb.toString());
        allParams.put("Platform", "Android");
        allParams.put("companymodule", "BROKER");
        allParams.put("Pagesize", "60,60,60");
        allParams.put("Pageno", "1");
        allParams.put("Categoryid", "4");
        allParams.put("Lang", lang);
        allParams.put("cnetf", "1");
        // Sent as a GET, so HttpClient.buildUrl encodes every parameter into the query string.
        HttpClient.getInstance().get("http://search.broker.example:20080/apps/getstocksearch.ashx", allParams, listener);
    }

    public static void searchKeyword(String keyword, int language, HttpClient.ResponseListener listener) {
        String lang = "en";
        // Language 0 maps to en, 1 to sc and 2 to tc; any other index keeps the en default.
        switch (language) {
            case 0:
                lang = "en";
                break;
            case 1:
                lang = "sc";
                break;
            case 2:
                lang = "tc";
                break;
        }
        HashMap<String, String> allParams = new HashMap<>();
        allParams.put("Keyword", keyword);
        allParams.put("Lang", lang);
        allParams.put("cnetf", "1");
        HttpClient.getInstance().get("http://search.broker.example:20080/apps/getstocksearchbroker.ashx", allParams, listener);
    }

    public static void getQuotes(ArrayList<String> primary, ArrayList<String> secondary, String id,  int language, HttpClient.ResponseListener listener) {
        String typeNum;
        // The timestamp has second resolution, is taken from the offset-adjusted clock and is
        // always formatted in GMT+8, whatever the device's zone. The same string is sent as t and
        // signed into d2, so both must come from this one value.
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        TimeZone hongkongTimeZone = TimeZone.getTimeZone("GMT+8");
        format.setTimeZone(hongkongTimeZone);
        String timeStamp = format.format(new Date(Util.currentTimeWithOffset()));

        // d2 is the first NetUtil.signatureLength characters of the SHA-256 digest of the id, a
        // constant and the timestamp, upper-cased after truncation.
        String uBackend = NetUtil.sha256(id + "SALT_PLACEHOLDER" + timeStamp).substring(0, NetUtil.signatureLength).toUpperCase();
        StringBuilder builder1 = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();

        // Language 2 gives 103, 1 gives 104, 0 gives 105 and any other value gives t. typeNum is
        // appended after the symbol list of each group.
        switch (language) {
            case 2:
                typeNum = "103";
                break;
            case 1:
                typeNum = "104";
                break;
            case 0:
                typeNum = "105";
                break;
            default:
                typeNum = "t";
                break;
        }

        // US codes first pass through Util.identityText. Each code then gets the suffix for its
        // market, commas separate the codes and a bar follows the last one. For example, a primary
        // list holding only the HK code 00700, with language 0, gives grp0 as 00700.HK|105,45,-1.
        // An empty list adds no bar, leaving only the type number and the trailing fields.
        for (Iterator<String> it = primary.iterator(); it.hasNext(); ) {
            String code = it.next();
            AppUrls.MarketCode market = Util.getMarketType(code);
            if (market == AppUrls.MarketCode.US) {
                builder1.append(Util.identityText(code));
            } else {
                builder1.append(code);
            }
            switch (market) {
                case SHA:
                case SHB:
                    builder1.append(".SH");
                    break;
                case SZA:
                case SZB:
                    builder1.append(".SZ");
                    break;
                case US:
                    builder1.append(".US");
                    break;
                case HK:
                    builder1.append(".HK");
                    break;
                default:
                    break;
            }
            if (it.hasNext()) {
                builder1.append(",");
            }
            if (!it.hasNext()) {
                builder1.append("|");
            }
        }

        // Built the same way as the primary group, but sent as grp1 with different trailing
        // fields.
        for (Iterator<String> it = secondary.iterator(); it.hasNext(); ) {
            String code = it.next();
            AppUrls.MarketCode market = Util.getMarketType(code);
            if (market == AppUrls.MarketCode.US) {
                builder2.append(Util.identityText(code));
            } else {
                builder2.append(code);
            }
            switch (market) {
                case SHA:
                case SHB:
                    builder2.append(".SH");
                    break;
                case SZA:
                case SZB:
                    builder2.append(".SZ");
                    break;
                case US:
                    builder2.append(".US");
                    break;
                case HK:
                    builder2.append(".HK");
                    break;
                default:
                    break;
            }
            if (it.hasNext()) {
                builder2.append(",");
            }
            if (!it.hasNext()) {
                builder2.append("|");
            }
        }

        HashMap<String, String> hashMap = new HashMap<>();
        // Each group is its symbol list and bar, then the type number, then two fixed fields:
        // 45,-1 for grp0 and -1,14 for grp1.
        hashMap.put("grp0", builder1.toString() + typeNum + ",45,-1");
        hashMap.put("grp1", builder2.toString() + typeNum + ",-1,14");
        hashMap.put("format", "text");
        // Concatenating an empty string turns a null id into the text null.
        hashMap.put("u", id + "");
        hashMap.put("t", timeStamp);
        hashMap.put("d2", uBackend);
        HttpClient.getInstance().get("http://data.broker.example:20080/g2ce/Quote/getQuote", hashMap, listener);
    }
}
