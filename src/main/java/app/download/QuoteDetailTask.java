/*
 * Shared base for quote-detail tasks: it checks the member_id and quality extras, maps a few short
 * reply bodies straight to status codes, and hands any other body to the subclass through
 * fallbackResponse. Subclasses fill one MarketStatusIntent per stock code with the parse helpers,
 * each reading a semicolon-separated field list into named extras, then derive ratios with
 * computeRatios from extras those helpers set. Helper order matters: parseEtfNav reads "nav" from
 * parseNav, and computeRatios reads last, eps, dividend, etf_nav, shares_issued and the close
 * history. getItem keeps those objects in a static cache shared by every instance until clearCache
 * empties it.
 */
package app.download;

import android.content.Context;
import android.util.SparseArray;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.Util;
import com.valletro.util.TokenizerFactory;
import com.valletro.util.TokenReader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class QuoteDetailTask extends HttpRequestTask {

  /**
   * Static, so entries outlive any single task and are shared by all subclasses.
   */
  private static SparseArray<MarketStatusIntent> itemCache;
  
  static {
    itemCache = new SparseArray<MarketStatusIntent>();
  }
  
  public QuoteDetailTask(final Context context, final PairedFlagIntent request, final TaskCallback quoteCallback, 
      final TaskCallback listCallback) {
    super(context, request, quoteCallback, listCallback);
  }
  
  @Override
  protected boolean validateRequest(final PairedFlagIntent request) {
    // Checks both extras and logs every missing one before returning.
    boolean result = true;
    if (!request.hasExtra("member_id")) {
      result = false; 
      NetUtil.logInfo(tag, "MISSING PARAMETER: member_id");
    }
    if (!request.hasExtra("quality")) {
      result = false; 
      NetUtil.logInfo(tag, "MISSING PARAMETER: quality");
    }
    return result;
  }
  
  @Override
  protected Response parseResponse(final PairedFlagIntent request, final String... responseBody) {
    final Response response = new Response();
    // Exact matches only: "" gives status 6, "1" gives 8, "A" gives 9, "B" gives 10, "C" gives 5,
    // each with the raw body attached.
    if (responseBody[0].equals("")) {
      response.putExtra("status", 6);
      response.putExtra("body", responseBody[0]);
    } else if (responseBody[0].equals("1")) {
      response.putExtra("status", 8);
      response.putExtra("body", responseBody[0]);
    } else if (responseBody[0].equals("A")) {
      response.putExtra("status", 9);
      response.putExtra("body", responseBody[0]);
    } else if (responseBody[0].equals("B")) {
      response.putExtra("status", 10);
      response.putExtra("body", responseBody[0]);
    } else if (responseBody[0].equals("C")) {
      response.putExtra("status", 5);
      response.putExtra("body", responseBody[0]);
    } else {
      // The subclass receives the same fresh Response, not a cached item.
      return fallbackResponse(response, request, responseBody);
    }
    return response;
  }
  
  public void clearCache() {
    itemCache.clear();
  }
  
  protected abstract Response fallbackResponse(final Response response, final PairedFlagIntent request, final String... responseBody);
  
  protected MarketStatusIntent parseWeekRange(final MarketStatusIntent response, final String extra) {
    // First token is the 52-week high, second the low.
    final TokenReader tokenReader = TokenizerFactory.createFor(extra, ";");
    response.putExtra("52_week_high", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("52_week_low", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    return response;
  }
  
  /**
   * Missing inputs read as 0, which skips the ratios that divide by them.
   */
  protected MarketStatusIntent computeRatios(final MarketStatusIntent response) {
    final float last = response.getFloatExtra("last", 0);
    final float eps = response.getFloatExtra("eps", 0);
    final float dividend = response.getFloatExtra("dividend", 0);
    final float etfNAV = response.getFloatExtra("etf_nav", 0);
    final float sharesIssued = response.getFloatExtra("shares_issued", 0);
    final float close10 = response.getFloatExtra("10_day_close", 0);
    final float close1M = response.getFloatExtra("1_month_close", 0);
    final float close2M = response.getFloatExtra("2_month_close", 0);
    // A negative or NaN ratio is stored as 0: last 10, eps 2 gives 5, eps -2 gives 0.
    if (eps != 0) {
      final float pe = last / eps;
      if (pe >= 0) response.putExtra("pe", pe);
      else response.putExtra("pe", 0);
    } else {
      response.putExtra("pe", 0);
    }
    if (dividend != 0) {
      // dividend 0.5, last 10 gives yield 5; yield stays unset when dividend is 0.
      if (last != 0) response.putExtra("yield", dividend / last * 100);
      else response.putExtra("yield", 0);
    }
    if (etfNAV != 0) {
      // last 10.5 and NAV 10 give a premium of 5.
      if (etfNAV > 0 && last > 0) response.putExtra("premium_pct", (last - etfNAV) / etfNAV * 100);
      else response.putExtra("premium_pct", 0);
    }
    if (sharesIssued != 0) {
      // shares_issued is scaled by one million: 2.5 shares at last 10 gives 25,000,000.
      response.putExtra("market_cap", (long) (sharesIssued * last * 1000000));
    }
    if (close10 != 0) {
      // last 11 against a 10-day close of 10 gives 10.
      response.putExtra("10_day_change", (last - close10) / close10 * 100);
    }
    if (close1M != 0) {
      response.putExtra("1_month_change", (last - close1M) / close1M * 100);
    }
    if (close2M != 0) {
      response.putExtra("2_month_change", (last - close2M) / close2M * 100);
    }
    return response;
  }
  
  protected MarketStatusIntent parseDividend(final MarketStatusIntent response, final String extra) {
    // Dividend then EPS, with shares issued as an optional third token.
    final TokenReader tokenReader = TokenizerFactory.createFor(extra, ";");
    response.putExtra("dividend", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("eps", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    if (tokenReader.hasMoreTokens()) response.putExtra("shares_issued", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    return response;
  }
  
  protected MarketStatusIntent parseEtfNav(final MarketStatusIntent response, final String extra) {
    final TokenReader tokenReader = TokenizerFactory.createFor(extra, ";");
    float etfNav = NetUtil.parseFloatOrNaN(tokenReader.nextToken());
    // fall back to the plain NAV when no ETF NAV is given
    if (etfNav == 0) etfNav = response.getFloatExtra("nav", 0);
    response.putExtra("etf_nav", etfNav);
    response.putExtra("nav_update", tokenReader.nextToken().trim());
    response.putExtra("nav_currency", tokenReader.nextToken().trim());
    return response;
  }
  
  protected MarketStatusIntent parseNav(final MarketStatusIntent response, final String extra) {
    final TokenReader tokenReader = TokenizerFactory.createFor(extra, ";");
    response.putExtra("nav", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    return response;
  }
  
  protected MarketStatusIntent parseCloseHistory(final MarketStatusIntent response, final String extra) {
    final TokenReader tokenReader = TokenizerFactory.createFor(extra, ";");
    response.putExtra("10_day_close", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("1_month_close", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("2_month_close", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    return response;
  }
  
  protected MarketStatusIntent parseDescription(final MarketStatusIntent response, final String extra) {
    // Description first, then an optional integer market ID and an optional bull/bear token.
    final TokenReader tokenReader = TokenizerFactory.createFor(extra, ";");
    response.putExtra("desp", tokenReader.nextToken());
    if (tokenReader.hasMoreTokens()) response.putExtra("market_id", tokenReader.nextInt());
    if (tokenReader.hasMoreTokens()) response.putExtra("bull_bear", tokenReader.nextToken());
    return response;
  }
  
  protected MarketStatusIntent parseQuote(final MarketStatusIntent response, final String extra) {
    // Token order is last, previous close, high, low, open, volume, turnover, ask, bid. last 10.5
    // and previous 10 give change 0.5 and pct_change 5; a previous close of 0 leaves both unset.
    final TokenReader tokenReader = TokenizerFactory.createFor(extra, ";");
    final float last = NetUtil.parseFloatOrNaN(tokenReader.nextToken());
    final float previous = NetUtil.parseFloatOrNaN(tokenReader.nextToken());
    response.putExtra("last", last);
    response.putExtra("prev_close", previous);
    if (previous != 0) response.putExtra("change", last - previous);
    if (previous != 0) response.putExtra("pct_change", (last - previous) / previous * 100);
    response.putExtra("high", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("low", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("open", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    // Java casts a NaN float to 0, so an unparsable volume or turnover becomes 0.
    response.putExtra("volume", (long) (float) NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("turnover", (long) (float) NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("ask", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    response.putExtra("bid", NetUtil.parseFloatOrNaN(tokenReader.nextToken()));
    return response;
  }
  
  protected String buildSignedParams(final String stockCode) {
    // Second-resolution timestamp in GMT+8. The signature is the SHA-256 of code, fixed string and
    // timestamp, cut to NetUtil.signatureLength characters and upper-cased.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    final String date = dateFormat.format(new Date(Util.currentTimeWithOffset()));
    final String hash = NetUtil.sha256(stockCode + "SIGNING_KEY_PLACEHOLDER" + date).substring(0, NetUtil.signatureLength).toUpperCase();
    // The result starts with "&", so callers append it to a URL that already has a query.
    final StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("&u=").append(stockCode);
    urlBuilder.append("&t=").append(date);
    urlBuilder.append("&d2=").append(hash);
    urlBuilder.append("&a=1");
    return urlBuilder.toString();
  }
  
  /**
   * Creates and caches an item on first request, setting "code" only then; later calls return that
   * same object, so every caller mutates one shared instance.
   */
  protected MarketStatusIntent getItem(final int stockCode) {
    MarketStatusIntent response = itemCache.get(stockCode);
    if (response == null) {
      response = new MarketStatusIntent();
      response.putExtra("code", stockCode);
      itemCache.put(stockCode, response);
    }
    return response;
  }
  
}
