/*
 * Builds a watch-list request URL for a remote endpoint from the extras of a PairedFlagIntent,
 * then turns the key/value reply into a Response with a numeric status and, for action 0, the
 * returned symbol lists. validateRequest runs first and requires four extras, buildUrls produces
 * one URL whose reply arrives as contents[0] in parseResponse, and enc_key ties the request to the
 * device ID and the current minute. Stock codes are ints in both directions: negative means SZ, so
 * toSymbolCode and the parsing loop in parseResponse are the two halves of one encoding.
 */
package app.download;

import android.content.Context;
import android.text.Html;

import app.config.ConfigStore;
import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.flags.Flags;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.Util;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ManageWatchListTask extends HttpRequestTask {

  /**
   * Picked once when the class loads, so a later change to Flags.DEBUG does not affect it.
   */
  private static final String baseUrl;

  static {
    // The host is the UAT host when Flags.DEBUG is set and the production host otherwise, and the
    // path is fixed.
    final StringBuilder builder = new StringBuilder();
    builder.append("http://");
    builder.append(Flags.DEBUG ? DateFormats.uatHost : DateFormats.proHost);
    builder.append("/snapshot/cmcc/mobileapp/managewatchlist2.ashx");
    baseUrl = builder.toString();
  }
  
  public ManageWatchListTask(final Context context, final PairedFlagIntent request, final TaskCallback quoteCallback, 
      final TaskCallback listCallback) {
    super(context, request, quoteCallback, listCallback);
  }
  
  /**
   * A negative ID is sent as its absolute value with width 6 and ".SZ", so -1 is formatted from 1
   * and gets ".SZ". A non-negative ID gets width 6 and ".SH" when NetUtil.checkFlag accepts it,
   * otherwise width 5 and ".HK".
   */
  private String toSymbolCode(final int itemID) {
    if (itemID < 0) {
      return Util.formatNumberNoGrouping(Math.abs(itemID), 6, false) + ".SZ";
    }
    if (NetUtil.checkFlag(itemID)) {
      return Util.formatNumberNoGrouping(itemID, 6, false) + ".SH";
    } else {
      return Util.formatNumberNoGrouping(itemID, 5, false) + ".HK";
    }
  }
  
  private String toUsSymbol(final String symbol) {
    return symbol + ".US";
  }
  
  @Override
  protected boolean validateRequest(final PairedFlagIntent request) {
    if (!request.hasExtra("action")) {
      NetUtil.logInfo("ManageWatchListDownloadTask", "MISSING PARAMETER: action");
      return false;
    }
    if (!request.hasExtra("device_id")) {
      NetUtil.logInfo("ManageWatchListDownloadTask", "MISSING PARAMETER: device_id");
      return false;
    }
    if (!request.hasExtra("market")) {
      NetUtil.logInfo("ManageWatchListDownloadTask", "MISSING PARAMETER: market");
      return false;
    }
    if (!request.hasExtra("item_id")) {
      NetUtil.logInfo("ManageWatchListDownloadTask", "MISSING PARAMETER: item_id");
      return false;
    }
    return true;
  }
  
  @Override
  protected String[] buildUrls(final PairedFlagIntent request) {
    final StringBuilder urlBuilder = new StringBuilder();
    // Minute resolution in the default time zone, unlike the explicit zone used elsewhere; the
    // value is used only inside enc_key below.
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
    final String date = formatter.format(Util.currentTimeWithOffset());
    final int action = request.getIntExtra("action", 0);
    final String deviceID = request.getStringExtra("device_id");
    final int stockCode = request.getIntExtra("item_id", 0);
    final String market = request.getStringExtra("market");
    final String description = request.getStringExtra("desp");
    urlBuilder.append(baseUrl);
    // Only desp is URL-encoded; deviceID and market are appended as given.
    urlBuilder.append("?action=" + action);
    urlBuilder.append("&acc_id=" + deviceID);
    urlBuilder.append("&market=" + market);
    urlBuilder.append("&item_id=" + stockCode);
    // If encoding throws, desp is left out and the URL is still returned.
    if (description != null) {
      try {
        urlBuilder.append("&desp=" + NetUtil.urlEncode(description, "UTF-8"));
      } catch (final UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    // Codes are joined with commas and no trailing comma, so [-1, 5] yields the SZ code for 1
    // followed by a comma and the code for 5. An empty list leaves an empty symbol_list value.
    if (request.getIntegerArrayListExtra("symbol_list") != null) {
      urlBuilder.append("&symbol_list=");
      final ArrayList<Integer> symbolList = request.getIntegerArrayListExtra("symbol_list");
      for (int i = 0; i < symbolList.size(); i++) {
        urlBuilder.append(toSymbolCode(symbolList.get(i).intValue()));
        if (i != symbolList.size() - 1) {
          urlBuilder.append(",");
        }
      }
    }
    if (request.getIntegerArrayListExtra("symbol_list_us") != null) {
      // US symbols go under the same symbol_list parameter name, so a request carrying both lists
      // repeats that parameter.
      urlBuilder.append("&symbol_list=");
      final ArrayList<String> symbolList = request.getStringArrayListExtra("symbol_list_us");
      for (int i = 0; i < symbolList.size(); i++) {
        urlBuilder.append(toUsSymbol(symbolList.get(i)));
        if (i != symbolList.size() - 1) {
          urlBuilder.append(",");
        }
      }
    }
    urlBuilder.append("&validationtype=2");
    // The "UAT"/"PRO" prefix matches the host picked for baseUrl; changing the prefix, the
    // concatenation order or the date pattern changes the key.
    urlBuilder.append("&enc_key=" + NetUtil.encrypt((Flags.DEBUG ? "UAT" : "PRO") + deviceID + date));
    return new String[] {urlBuilder.toString()};
  }
  
  @Override
  protected Response parseResponse(final PairedFlagIntent request, final String... contents) {
    final Response response = new Response();
    try {
      // Without a ResCode the response has no status extra at all. Any exception is printed and
      // the Response is returned with whatever extras were already set.
      final ConfigStore configStore = new ConfigStore(contents[0]);
      if (configStore.get("ResCode") != null) {
        final int resCode = Integer.parseInt(configStore.get("ResCode"));
        final ArrayList<Integer> symbolList = new ArrayList<Integer>();
        final ArrayList<String> symbolListUs = new ArrayList<String>();
        // ResCode 100 and 301 both map to status 0, 201 to 11, 102 to 8, 999 to 3, and any other
        // code to 5.
        switch (resCode) {
          case 100:
            response.putExtra("status", 0);
            // Only action 0 (also the default when the extra is absent) reads symbols back; other
            // actions get just the status.
            if (request.getIntExtra("action", 0) == 0) {
              response.putExtra("desp", configStore.getAttribute("desp"));
              for (final String key : configStore.orderedTable.keySet()) {
                // Any key containing "symbol" in any case counts, in the table's own order.
                // Html.fromHtml unescapes entities before the value is split on dots.
                if (key.toLowerCase().contains("symbol")) {
                  try {
                    final String[] symbol = Html
                        .fromHtml(configStore.orderedTable.get(key)).toString()
                        .split("\\.");
                    // "AAPL.US" goes to the US list as "AAPL", "1.SZ" becomes -1, and "700.HK"
                    // stays 700. A value without a dot or with a non-numeric non-US code throws
                    // here, and a 0 is added instead.
                    final String market = symbol[1];
                    if (market != null && market.contains("US")) {
                      symbolListUs.add(symbol[0]);
                    } else {
                      int stockCode = Integer.parseInt(symbol[0]);
                      // Shenzhen codes are kept as negative numbers
                      if (market != null && market.contains("SZ")) {
                        stockCode *= -1;
                      }
                      symbolList.add(stockCode);
                    }
                  } catch (final Exception e) {
                    symbolList.add(0);
                  }
                }
              }
              // Both lists are attached even when empty.
              response.putExtra("list", symbolList);
              response.putExtra("list_us", symbolListUs);
            }
            break;
          case 201:
            response.putExtra("status", 11);
            break;
          case 102:
            response.putExtra("status", 8);
            break;
          case 301:
            response.putExtra("status", 0);
            break;
          case 999:
            response.putExtra("status", 3);
            break;
          default:
            response.putExtra("status", 5);
            break;
        }
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return response;
  }
  
}
