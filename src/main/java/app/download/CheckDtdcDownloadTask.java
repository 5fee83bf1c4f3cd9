/*
 * Searches stocks by keyword on a remote service and turns its JSON reply into a list of stock
 * entries. Each entry can carry a nested list of related symbol and currency pairs.
 * validateRequest checks the request extras, and buildUrls turns them into a single query URL.
 * parseResponse reads only rawData[0] into a Response whose status is 0 with the list as body, or
 * 6 when the reply is empty or cannot be read.
 */
package app.download;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;

public class CheckDtdcDownloadTask extends HttpRequestTask {

	public CheckDtdcDownloadTask(final Context context, final PairedFlagIntent request, final TaskCallback successCallback, final TaskCallback errorCallback) {
		super(context, request, successCallback, errorCallback);
	}

	@Override
	protected boolean validateRequest(final PairedFlagIntent request) {
		// Every check runs and logs its own missing parameter instead of stopping at the first, so
		// one call reports all gaps.
		boolean valid = true;

		if (!request.hasExtra("language")) {
			NetUtil.logInfo("CheckDTDCDownloadTask", "MISSING PARAMETER: language");
			valid = false;
		}
		if (!request.hasExtra("market_id")) {
			NetUtil.logInfo("CheckDTDCDownloadTask", "MISSING PARAMETER: market_id");
			valid = false;
		}
		
		return valid;
	}

	@Override
	protected String[] buildUrls(final PairedFlagIntent request) {
		final StringBuilder builder = new StringBuilder();

		try {
			String marketId = ""; 
			// A missing market_id defaults to 1 (HK). Ids 1, 2, 3 and 7 each map to a
			// comma-separated list of market codes; any other id leaves Market_id empty in the
			// URL.
			int id = request.getIntExtra("market_id", 1); 
			if (id == 1) {
				marketId = "HK";
			} else if (id == 2) {
				marketId = "SHA,SZA,SHB,SZB";
			} else if (id == 7){
				marketId = "US";
			} else if (id == 3)
				marketId = "HK,SHA,SZA,SHB,SZB,US";

			builder.append("http://stocksearch.broker.example:20080/apps/getstocksearch.ashx").append("?");
			
			String keywordContent = ""; 
			ArrayList<String> keywordList = request.getStringArrayListExtra("keyword");
			// Joins keywords with commas and no trailing separator, e.g. ["700", "5"] gives
			// "700,5", which is then URL-encoded as one value.
			for (int i =0; i<keywordList.size(); i++) {
				keywordContent += keywordList.get(i);
				if (keywordList.size()-1 > i)
					keywordContent += ",";
			}
			builder.append("Keyword=" + NetUtil.urlEncode(keywordContent, "UTF-8"));
			builder.append("&companymodule=CMCC");
			builder.append("&Market_id=" + marketId);
			
			// The single page_size value is sent three times, e.g. 20 becomes "Pagesize=20,20,20".
			if (request.hasExtra("page_size")) 
				builder.append("&Pagesize=" + request.getIntExtra("page_size", 0) + "," 
						+ request.getIntExtra("page_size", 0) + "," + request.getIntExtra("page_size", 0));
			
			if (request.hasExtra("page_no"))
				builder.append("&Pageno=" + request.getIntExtra("page_no", 0));
			
			if (request.hasExtra("category_id"))
				builder.append("&Categoryid=" + request.getStringExtra("category_id"));

			// the US market always uses the first language code
			int lang = request.getIntExtra("language", 0);
			if (id == 7) 
				lang = 0;
			builder.append("&Lang=" + DateFormats.languageCodes[lang]);

		} catch (final Exception e) {
			// A failure while building is only logged; the URL returned is whatever was appended
			// before the exception, possibly nothing.
			NetUtil.logException("CheckDTDCDownloadTask", e);
		}

		return new String[] { builder.toString() };
	}

	@Override
	protected Response parseResponse(final PairedFlagIntent request, final String... rawData) {
		final Response response = new Response();
		ArrayList<MarketStatusIntent> marketList = new ArrayList<MarketStatusIntent>();

		try {

			final JSONObject responseJson = new JSONObject(rawData[0]);
			JSONArray stockArray = responseJson.optJSONArray("Stock"); 
			// A missing "Stock" key makes optJSONArray return null, so length() throws and the
			// catch below sets status 6, the same as for an empty array.
			if (stockArray.length() == 0) {
				response.putExtra("status", 6);
				return response;
			}

			for (int i=0; i<stockArray.length(); i++) {
				JSONObject stock = stockArray.optJSONObject(i);
				MarketStatusIntent marketStatus = new MarketStatusIntent();
				String symbol = stock.optString("Symbol").trim();
				String desp = stock.optString("Desp").trim();

				AppUrls.MarketCode code = Util.getMarketType(symbol); 
				// Util.getMarketType decides the type of "code": US symbols stay strings, all
				// others are parsed as integers, e.g. "00700" becomes 700. A non-numeric symbol
				// throws and discards the whole list via the catch.
				switch (code) {
				case US:
					marketStatus.putExtra("code", symbol);
					break;
				default:
					marketStatus.putExtra("code", Integer.parseInt(symbol));
					break;
				}

				marketStatus.putExtra("desp", desp);

				if (stock.optJSONArray("DTDC") != null) {
					ArrayList<MarketStatusIntent> dtdcList = new ArrayList<MarketStatusIntent>(); 

					JSONArray dtdcArray = stock.optJSONArray("DTDC");
					for (int j=0; j<dtdcArray.length(); j++) {
						JSONObject dtdc = dtdcArray.optJSONObject(j);
						MarketStatusIntent dtdcStatus = new MarketStatusIntent(); 
						String dtdcSymbol = dtdc.optString("Symbol").trim();
						String dtdcCurrency = dtdc.optString("Currency").trim();

						dtdcStatus.putExtra("dtdc_symbol", dtdcSymbol);
						dtdcStatus.putExtra("dtdc_currency", dtdcCurrency);

						dtdcList.add(dtdcStatus);
					}

					// The nested list is stored under the key "dtdc_currency", the same key each
					// nested entry uses for its currency string.
					marketStatus.putExtra("dtdc_currency", dtdcList);

				}
				
				marketList.add(marketStatus);
			}

		} catch (Exception e) {
			// Any parse error ends the whole parse with status 6 and no partial body.
			e.printStackTrace();
			response.putExtra("status", 6);
			return response;
		}
		
		response.putExtra("status", 0);
		response.putParcelableArrayListExtra("body", marketList);
		return response;
	}
}
