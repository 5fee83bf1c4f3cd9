/*
 * Keeps one shared table of price spreads, loaded asynchronously over HTTP and parsed from JSON,
 * and answers spread and tick-validity questions from it. ensureLoaded starts a request only while
 * the table is null. The response callback stores the parsed table and then notifies the
 * registered listeners, so callers should wait for onSpreadLoaded or check isLoaded. getMarket
 * sorts a symbol into an exchange. getSpread uses that exchange to pick the HK level lists, the SH
 * or SZ group maps, or a fixed US tick. isPriceValid checks that a price is a whole multiple of
 * that spread.
 */
package app.spread;

import android.text.TextUtils;
import android.util.Log;

import model.SpreadLevel;
import model.SpreadTable;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.config.NetUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Must call {@link #ensureLoaded()} first
 */
public class SpreadManager {

    private static final String TAG = "a";
    private static final String SPREAD_URL = "http://data.example:20080/datafeed/getstockspreadinfo.ashx?companymodule=demo&format=json";

    /**
     * When true, enables all Log calls and sets the HTTP logging interceptor to log full request
     * and response bodies.
     */
    private boolean debug = true;
    private static SpreadManager instance;
    /**
     * Written on the HTTP callback thread and read by callers on other threads; volatile makes the
     * new table visible once assigned, and null means not loaded.
     */
    private volatile SpreadTable spreadTable;
    /**
     * Guarded by synchronizing on the set itself in addListener, removeListener and the response
     * callback.
     */
    private HashSet<SpreadListener> listeners = new HashSet<>();

    private SpreadManager() {
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still get
     * one object.
     */
    public static SpreadManager getInstance() {
        synchronized (SpreadManager.class) {
            if (instance == null) {
                instance = new SpreadManager();
            }
            return instance;
        }
    }

    /**
     * find out the market of stock code, US VS HK
     */
    public static Exchange getMarket(String stockCode) {
        if (TextUtils.isEmpty(stockCode)) {
            return Exchange.NA;
        } else {
            // Suffixes are checked before digits, so "00005.HK" is HK and "ABC.NASDAQ" is US.
            if (stockCode.endsWith(".US") || stockCode.endsWith(".NYSE") || stockCode.endsWith(".AMEX")
                    || stockCode.endsWith(".NASDAQ")) {
                return Exchange.US;
            } else if (stockCode.endsWith(".SH")) {
                return Exchange.SH;
            } else if (stockCode.endsWith(".SZ")) {
                return Exchange.SZ;
            } else if (stockCode.endsWith(".HK")) {
                return Exchange.HK;
            } else if (TextUtils.isDigitsOnly(stockCode)) {
                int codeLen = stockCode.length();
                if (codeLen <= 5) {
                    return Exchange.HK;
                } else if (codeLen == 6) {
                    char firstChar = stockCode.charAt(0);
                    switch (firstChar) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                            return Exchange.SZ;
                        case '5':
                        case '6':
                        case '7':
                        case '9':
                            return Exchange.SH;
                        default:
                            return Exchange.NA;
                    }
                }
            } else {
                // Any other non-empty string without a known suffix and not all digits, such as
                // "ABC", is treated as US.
                return Exchange.US;// no HK prefix code, try as US code
            }

            return Exchange.NA;
        }
    }

    /**
     * Asynchronous: enqueue returns at once and the table is set later on the HTTP client's
     * callback thread.
     */
    private void loadSpreads() {
        if (debug) {
            Log.i(TAG, "loading Spread...");
        }

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(debug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        //Define the http client
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(10L, TimeUnit.SECONDS).build();
        //Define the http request
        // the data host setting sends the request to this machine (NetUtil.DATA_HOST)
        Request.Builder requestBuilder = new Request.Builder()
                .get()
                .url(NetUtil.localUrl(SPREAD_URL));
        // The header is added only when forwardedHost returns a value; it is looked up twice.
        if (NetUtil.forwardedHost(SPREAD_URL) != null) {
            requestBuilder.header("X-Forwarded-Host", NetUtil.forwardedHost(SPREAD_URL));
        }
        Request request = requestBuilder.build();
        //create the call
        Call call = httpClient.newCall(request);
        //request with call to server
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // The table stays null after a failure, so a later ensureLoaded starts a new
                // request.
                if (debug) {
                    Log.e(TAG, "", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {

                // Read outside the try, so a failure while reading the body leaves this method
                // instead of reaching the catch below.
                String responseBody = response.body().string();
                try {
                    Gson gson = new GsonBuilder().setLenient().create();
                    // The table is assigned before listeners run, so isLoaded is already true
                    // inside onSpreadLoaded; if parsing throws, the old value is kept.
                    spreadTable = gson.fromJson(responseBody, SpreadTable.class);

                    HashSet<SpreadListener> snapshot;
                    // Listeners are copied under the lock and called outside it, so a listener can
                    // add or remove listeners without changing the set being iterated; an
                    // exception from one listener skips the rest and goes to the catch.
                    synchronized (listeners) {
                        snapshot = new HashSet<>(listeners);
                    }
                    for (SpreadListener listener : snapshot) {
                        listener.onSpreadLoaded();
                    }
                    if (debug) {
                        Log.i(TAG, "loaded Spread");
                    }
                } catch (Exception e) {
                    if (debug) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        });
    }

    public interface SpreadListener {
        void onSpreadLoaded();
    }

    public void addListener(SpreadListener listener) {
        // A HashSet holds each listener once, and a listener added after the table has loaded is
        // not called until another load succeeds.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * @param isBid whether is bid or ask spread
     * @param code stock code; a negative value is formatted as a six-digit code
     * @param last current last price
     * @return spread
     */
    public double getSpreadByTick(boolean isBid, int code, double last) {
        // Returns 0 until the table is loaded, the same value getSpread gives.
        if (!isLoaded()) {
            return 0;
        }

        String symbol;
        // A negative code becomes a six-digit symbol and a non-negative one five digits, for
        // example -1 gives "000001" (SZ) and 5 gives "00005" (HK).
        if (code < 0) {
            code = Math.abs(code);
            symbol = String.format(Locale.US, "%06d", code);
        } else {
            symbol = String.format(Locale.US, "%05d", code);
        }

        return getSpread(isBid, symbol, last);
    }

    /**
     * Returns the spread of the symbol at the last price, 0 if not loaded or unknown.
     */
    public double getSpread(boolean isBid, String symbol, double last) {
        if (!isLoaded()) {
            return 0;
        }

        try {
            if (debug) {
                Log.d(TAG, "[getSpread] symbol:" + symbol);
            }

            // Group used when the symbol has no entry in the exchange's group map.
            String spreadGp = "01";
            double result;
            Exchange market = getMarket(symbol);
            switch (market) {
                case HK:
                    // Strips the suffix and leading zeros but keeps one digit, so "00005.HK"
                    // becomes "5" and "00000" becomes "0".
                    String code = symbol.replace(".HK", "").replaceFirst("^0+(?!$)", "");
                    if (spreadTable.hkSpreadGroups.containsKey(code)) {
                        spreadGp = spreadTable.hkSpreadGroups.get(code);
                    }

                    List<SpreadLevel> levels = spreadTable.hkSpreadLevels.get(spreadGp);
                    // A group with no level list gives spread 0.
                    if (levels == null) {
                        return 0;
                    }
                    // Walks the levels from the last index down and returns the first whose upper
                    // bound reaches the price: bid accepts equality and ask does not, so at last
                    // 10.0 with a bound of 10.0 a bid matches and an ask moves on to the next
                    // lower index. With none matching, the first level's spread is used, and an
                    // empty list throws inside the try and yields 0.
                    for (int i = levels.size() - 1; i >= 0; i--) {
                        SpreadLevel level = levels.get(i);
                        if (isBid) {
                            if (Double.compare(last, level.upperBound) <= 0) {
                                result = level.spread;
                                if (debug) {
                                    Log.d(TAG, "[getSpread] spreadGp: " + spreadGp + " isBid: " + isBid + " ,symbol: " + code + " ,last: " + last + " ===> spread: " + result);
                                }
                                return result;
                            }
                        } else {
                            if (Double.compare(last, level.upperBound) < 0) {
                                result = level.spread;
                                if (debug) {
                                    Log.d(TAG, "[getSpread] spreadGp: " + spreadGp + " isBid: " + isBid + " ,symbol: " + code + " ,last: " + last + " ===> spread: " + result);
                                }
                                return result;
                            }
                        }
                    }
                    // default fall back to smallest spread gp
                    return levels.get(0).spread;
                case SH:
                    String code1 = symbol.replace(".SH", "").replaceFirst("^0+(?!$)", "");
                    if (spreadTable.shSpreadGroups.containsKey(code1)) {
                        spreadGp = spreadTable.shSpreadGroups.get(code1);
                    }
                    // A group missing from the spread map gives 0.
                    Double spread = spreadTable.shSpreads.get(spreadGp);
                    if (debug) {
                        Log.d(TAG, "[getSpread] SZ isBid: " + isBid + " ,symbol: " + code1 + " ,last: " + last + " ===> spread: " + spread);
                    }
                    return spread != null ? spread : 0;
                case SZ:
                    String code2 = symbol.replace(".SZ", "").replaceFirst("^0+(?!$)", "");
                    if (spreadTable.szSpreadGroups.containsKey(code2)) {
                        spreadGp = spreadTable.szSpreadGroups.get(code2);
                    }
                    spread = spreadTable.szSpreads.get(spreadGp);
                    if (debug) {
                        Log.d(TAG, "[getSpread] SZ isBid: " + isBid + " ,symbol: " + code2 + " ,last: " + last + " ===> spread: " + spread);
                    }
                    return spread != null ? spread : 0;
                // US symbols use a fixed 0.01 without consulting the table.
                case US:
                    // default to 1 cent
                    return 0.01;
            }
        } catch (Exception e) {
            if (debug) {
                Log.e(TAG, "", e);
            }
        }

        // Reached for NA symbols and for any exception inside the switch.
        return 0;
    }

    /**
     * Must call {@link #ensureLoaded()} first
     *
     * @param isBid is bid or ask price
     * @param symbol stock symbol
     * @param last new last price
     * @return true if new last price is valid, false if invalid
     */
    public boolean isPriceValid(boolean isBid, String symbol, double last) {
        try {
            // Example: spread 0.05 makes 10.05 valid (remainder 0.00) and 10.03 invalid (remainder
            // 0.03).
            double spread = getSpread(isBid, symbol, last);
            // could be invalid input, i.e symbol & last price mismatch, so returns true
            BigDecimal newLast = BigDecimal.valueOf(last);
            // A spread of 0 from an unloaded table or unknown symbol makes BigDecimal.remainder
            // throw ArithmeticException, which lands in the catch and returns true.
            BigDecimal diff = newLast.remainder(BigDecimal.valueOf(spread));

            // Comparing the double value ignores scale, so a remainder of 0.00 counts as zero.
            return diff.doubleValue() == 0;
        } catch (Exception e) {
            if (debug) {
                Log.e(TAG, "", e);
            }
        }
        return true;
    }

    public enum Exchange {
        HK, SH, SZ, US, NA
    }

    public boolean isLoaded() {
        // True once any response has been parsed and assigned, even if the parsed table is
        // incomplete.
        return spreadTable != null;
    }

    public void ensureLoaded() {
        // Every call made while no response has been stored starts another request, since nothing
        // marks a load as in progress.
        if (!isLoaded()) {
            loadSpreads();
        }
    }

    public void removeListener(SpreadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

}
