/*
 * Downloads quotes for a set of indices as JSON and builds one ExtendedMarketIntent per element of
 * the Data array, including computed change and percent change. Two header timestamps come from
 * the "lu" field of two specific symbols. Parsing happens in fallbackResponse, which fills the
 * Response passed in; tag and the callback wiring come from QuoteDetailTask.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.ExtendedMarketIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

public class IndexQuoteDownloadTask extends QuoteDetailTask {

    public IndexQuoteDownloadTask(Context context, 
            PairedFlagIntent request, TaskCallback responseTaskCallback, 
            TaskCallback taskCallback) {
        super(context, request, responseTaskCallback, taskCallback);
    }
    
    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean isValid = true;
        if (!request.hasExtra("language")) {
            NetUtil.logInfo(tag, "MISSING PARAMETER: " + "language");
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        // Host, port and extversion are fixed in the string; only lang comes from the request.
        String url = "http://cmswdata.cmschina.com.hk:20080/apps/getindex.ashx?extversion=CMCCS_1.6.3";
        url += ("&lang=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        return new String[] { url  };
    }

    @Override
    protected Response fallbackResponse(Response resp, PairedFlagIntent request,
            String... response) {
        try {
            ArrayList<Intent> responseBody = new ArrayList<Intent>();
            JSONObject json = new JSONObject(response[0]);
            JSONArray stocks = json.getJSONArray("Data");
            // An empty Data array gives status 6 with no header or body. A reply without Data
            // makes getJSONArray throw JSONException, which the outer catch handles.
            if(stocks.length() == 0){
                resp.putExtra("status", 6);
                return resp;
            }
            resp.putExtra("status", 0);
            Intent header = new ResponseHeader();
            for(int i=0; i<stocks.length(); i++){
                JSONObject stock = stocks.optJSONObject(i);
                Intent currentStock = new ExtendedMarketIntent();
                // Text fields default to an empty string; numeric fields go through
                // NetUtil.parseFloatOrNaN.
                currentStock.putExtra("symbol", stock.optString("s", ""));
                currentStock.putExtra("desp", stock.optString("n", ""));
                currentStock.putExtra("last", NetUtil.parseFloatOrNaN(stock.optString("l")));
                currentStock.putExtra("prev_close", NetUtil.parseFloatOrNaN(stock.optString("pq")));
                currentStock.putExtra("high",NetUtil.parseFloatOrNaN(stock.optString("dh")));
                currentStock.putExtra("low",NetUtil.parseFloatOrNaN(stock.optString("dl")));
                currentStock.putExtra("open", NetUtil.parseFloatOrNaN(stock.optString("o")));
                currentStock.putExtra("turnover_s", stock.optString("t", ""));
                // Change is derived from the stored floats: last 3010.5 and prev_close 3000 give
                // change 10.5 and pct_change 0.35. A prev_close of 0 makes the float division
                // return Infinity or NaN, and NaN inputs carry through as NaN.
                float last = currentStock.getFloatExtra("last", 0);
                float previousClose = currentStock.getFloatExtra("prev_close", 0);
                float change = last - previousClose;
                float perChange = change / previousClose * 100;
                currentStock.putExtra("change", change);
                currentStock.putExtra("pct_change", perChange);
                // "000001.SH" sets last_update_extra and "399015.SZ" sets last_update; if a symbol
                // appears twice, the later one wins. An empty or unparsable "lu" is logged and
                // leaves only that key unset.
                if(stock.optString("s", "").equalsIgnoreCase("000001.SH")){
                    try {
                        header.putExtra("last_update_extra", DateFormats.lastUpdateFormat.parse(stock.optString("lu", "")).getTime());
                    } catch (ParseException e) {
                        NetUtil.logException(tag, e);
                    }
                }
                
                if(stock.optString("s", "").equalsIgnoreCase("399015.SZ")){
                    try {
                        header.putExtra("last_update", DateFormats.lastUpdateFormat.parse(stock.optString("lu", "")).getTime());
                    } catch (ParseException e) {
                        NetUtil.logException(tag, e);
                    }
                }
                
                responseBody.add(currentStock);
            }
            resp.putExtra("header", header);
            resp.putExtra("body", responseBody);
            return resp;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resp;
    }
}
