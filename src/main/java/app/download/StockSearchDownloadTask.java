/*
 * Searches for stocks by keyword or by a list of US symbols and returns the matches as
 * MarketStatusIntent entries. buildUrls maps market_id to a market filter and uses the general
 * search endpoint, or for market 6 a separate endpoint that takes only the keyword; both also get
 * Lang and cnetf. parseResponse reads the Stock JSON array, storing US symbols as strings and all
 * others as ints. Every entry goes into "body", and entries whose AAMarketID is -1 also go into
 * "body_2".
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.Util;

public class StockSearchDownloadTask extends HttpRequestTask {

    public StockSearchDownloadTask(Context context, 
            PairedFlagIntent request, TaskCallback responseTaskCallback, 
            TaskCallback taskCallback) {
        super(context, request, responseTaskCallback, taskCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean isValid = true;
        if (!request.hasExtra("language")) {
            NetUtil.logInfo("StockSearchDownloadTask", "MISSING PARAMETER: " + "language");
            isValid = false;
        }
        if (!request.hasExtra("market_id")) {
            NetUtil.logInfo("StockSearchDownloadTask", "MISSING PARAMETER: " + "market_id");
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        StringBuilder url = new StringBuilder();
        try {
            // market_id defaults to 1. Ids other than 1, 2, 3, 6 and 7 leave marketStr empty, so
            // Market_id is sent with no value.
            int marketId = request.getIntExtra("market_id", 1);
            
            String marketStr = "";
            if (marketId == 1) {
                marketStr = "HK";
            } else if (marketId == 2) {
                marketStr = "SHA,SZA,SHB,SZB";
            } else if (marketId == 7) {
                marketStr = "US";
            } else if (marketId == 3) {
                marketStr = "HK,SHA,SZA,SHB,SZB,US";
            }
            // market 6 uses the separate CMCC search endpoint
            if (marketId != 6) {
                url.append("http://cmswdata.cmschina.com.hk:20080/apps/getstocksearch.ashx");

                // handle different keywords here
                String keyword = "";
                // symbol_list_us takes precedence over keyword: every ".US" is removed and the
                // symbols are joined by commas, so ["ABC.US","XYZ.US"] gives "ABC,XYZ".
                if (request.hasExtra("symbol_list_us")) {
                    ArrayList<String> symbolList = request.getStringArrayListExtra("symbol_list_us");
                    for (int i=0; i < symbolList.size(); i++) {
                        keyword += symbolList.get(i).replace(".US", "");
                        if (i != symbolList.size() - 1) {
                            keyword += ",";
                        }
                    }
                } else {
                    keyword = request.getStringExtra("keyword");
                }
                url.append("?Keyword=" + NetUtil.urlEncode(keyword, "UTF-8"));
                url.append("&Platform=Android");
                url.append("&companymodule=CMCC");
                url.append("&Market_id=" + marketStr);
                if (request.hasExtra("page_size")) {
                    // One page_size value is repeated three times: 20 gives "Pagesize=20,20,20".
                    url.append("&Pagesize=" + request.getIntExtra("page_size", 0) + "," + request.getIntExtra("page_size", 0) + 
                            "," + request.getIntExtra("page_size", 0));
                }
                if (request.hasExtra("page_no")) {
                    url.append("&Pageno=" + request.getIntExtra("page_no", 0));
                }
                if (request.hasExtra("category_id")) {
                    url.append("&Categoryid=" + request.getStringExtra("category_id"));
                }
            } else {
                url.append("http://cmswdata.cmschina.com.hk:20080/apps/getstocksearchcmcc.ashx");
                url.append("?Keyword=" + NetUtil.urlEncode(request.getStringExtra("keyword"), "UTF-8"));
            }
            // Shared by both branches. Market 7 always uses language index 0, whatever the request
            // holds.
            url.append("&Lang=" + DateFormats.languageCodes[marketId == 7 ? 0 : request.getIntExtra("language", 0) ]);
            url.append("&cnetf=1");
        } catch (Exception e) {
            NetUtil.logInfo("StockSearchDownloadTask", "URL BUILD FAILED: " + e);
            return new String[0];
        }
        return new String[] { url.toString() };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... responseStr) {
        Response response = new Response();
        ArrayList<Intent> responseBody = new ArrayList<Intent>();
        ArrayList<Intent> extendedResponseBody = new ArrayList<Intent>();
        
        try {
        	JSONObject json = new JSONObject(responseStr[0]);
        	JSONArray stocks = json.optJSONArray("Stock");
        	// An empty Stock array gives status 6 with no body. A missing Stock array makes
        	// optJSONArray return null, and length() then throws into the catch, giving status 5.
        	if(stocks.length() == 0){
        		response.putExtra("status", 6);
        		return response;
        	}
        	for(int i=0; i<stocks.length(); i++){
        		JSONObject stock = stocks.optJSONObject(i);
        		Intent currentStock = new MarketStatusIntent();
        		String symbol = stock.optString("Symbol").trim();
        		String description = stock.optString("Desp").trim();
        		// US symbols keep the trimmed string with stock_code_type 1; all others are parsed
        		// to int with type 0, so "00700" becomes 700. A non-numeric non-US symbol throws,
        		// and the whole response becomes status 5.
        		switch(Util.getMarketType(symbol)) {
	        		case US:
	        			currentStock.putExtra("stock_code_type", 1);
	        			currentStock.putExtra("code", symbol);
	        			break;
	        		default:
	        			currentStock.putExtra("stock_code_type", 0);
	        			currentStock.putExtra("code", Integer.parseInt(symbol));
	        			break;
        		}
        		currentStock.putExtra("market_id", stock.optInt("AAMarketID"));
        		currentStock.putExtra("exchange", Util.getMarketType(symbol).toString());
        		currentStock.putExtra("desp", description);
        		responseBody.add(currentStock);
        		// AAMarketID is compared as the string "-1"; the same Intent instance is then held
        		// in both lists.
        		if (stock.optString("AAMarketID").equalsIgnoreCase("-1")) {
        			extendedResponseBody.add(currentStock);
        		}
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        	response.putExtra("status", 5);
        	return response;
        }
        
        // Status 0 is set only after every entry has parsed.
        response.putExtra("status", 0);
        response.putParcelableArrayListExtra("body", responseBody);
        response.putParcelableArrayListExtra("body_2", extendedResponseBody);
        return response;
    }
}
