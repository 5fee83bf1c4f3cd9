/*
 * Requests the stocks of one category and parses them into QuoteItem intents. buildUrls sends
 * category_id as market_id, along with a language code and showdesp=1. parseResponse keeps only
 * the reply before the first '#' and splits it into '|' records of code;desp. It always returns
 * the list as body, even when the list is empty.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.QuoteItem;
import app.model.Response;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
* Downloads the stock list of a category.
*/
public class StockListTask extends HttpRequestTask {

    private static final String stockListUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getstocklist.ashx";

    public StockListTask(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
        super(context, request, onSuccess, onFailure);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // Both checks run so that each missing extra is logged, under a fixed tag string rather
        // than the inherited tag.
        boolean result = true;
        if (!request.hasExtra("category_id")) {
            result = false;
            NetUtil.logInfo("TradableStockTask", "MISSING PARAMETER: category_id");
        }
        if (!request.hasExtra("language")) {
            result = false;
            NetUtil.logInfo("TradableStockTask", "MISSING PARAMETER: language");
        }
        return result;
    }//end mehtod

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = stockListUrl;
        url += "?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)];
        // category_id is appended as it stands, without encoding.
        url += "&market_id=" + request.getStringExtra("category_id");
        url += "&showdesp=1";
        return new String[] {
                url
        };
    }//end mehtod

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... result) {
        Response res = new Response();
        ArrayList<Intent> entities = new ArrayList<Intent>();//Save list of stocks
        
        // Anything after the first '#' is discarded before the records are split on '|'.
        TokenReader reader = TokenizerFactory.createFor(TokenizerFactory.createFor(result[0], "#").nextToken(), "|");//Split the string and #

        // Status 0 is set only when at least one record exists; otherwise the status is 6 and the
        // body is an empty list.
        if (reader.hasMoreTokens()) {//Whether the stocks in
            res.putExtra("status", 0);

            while (reader.hasMoreTokens()) {
                QuoteItem stock = new QuoteItem();//Create a Stock 
                // For example, "1;A|2#x" yields two items: code 1 with desp A, and code 2 with
                // desp "" after the missing-field exception is logged.
                TokenReader stockInfo = TokenizerFactory.createFor(reader.nextToken(), ";");
                stock.putExtra("code", stockInfo.nextToken());//get stockcode
                try {
                    stock.putExtra("desp", stockInfo.nextToken());//get stock desp
                } catch (NoSuchElementException nsee) {
                    NetUtil.logException("TradableStockTask", nsee);
                    stock.putExtra("desp", "");//set desp = ""
                }
                // A failure reading the code itself is not caught, so it leaves parseResponse.
                entities.add(stock);
            }
        } else {
        	// no data found
            res.putExtra("status", 6);
        }//end if reader.hasMoreTokens()
        // Add the stock collection
        res.putParcelableArrayListExtra("body", entities);
        
        return res;
    }//end mehtod

}//end class
