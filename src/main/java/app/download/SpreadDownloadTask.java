/*
 * Fetches two plain-text feeds: a spread table and a list of special stock codes. Both are parsed
 * by position into a SpreadInfo body. Every request is accepted without validation. If fewer than
 * two downloads arrive, the response has status 5 and no body.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.SpreadInfo;
import app.config.NetUtil;
import app.config.TaskCallback;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class SpreadDownloadTask extends HttpRequestTask {
    public SpreadDownloadTask(Context app, PairedFlagIntent request, TaskCallback request_handler, TaskCallback response_handler) {
        super(app, request, request_handler, response_handler);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        return true;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String date_url = "http://data.spread-feed.example/dataservice/getSpreadInfo.asp";
        String chi_special_stock_url = "http://data.spread-feed.example/dataservice/getSpreadTable3Stocks.asp";
        // The order matters: parseResponse reads the spread table from index 0 and the stock list
        // from index 1.
        return new String[]{date_url, chi_special_stock_url};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... download_data) {
        Response response = new Response();

        if (download_data.length < 2) {
            response.putExtra("status", 5);
            return response;
        } else {
            Tokenizer tokenizer = TokenizerFactory.createFor(download_data[0], "|");

            // The arrays are sized from the number of "|"-separated entries, and each entry holds
            // step;price. For example, "0.01;0.25|0.05;5" gives spread_step {0.01, 0.05} and
            // spread_price {0.25, 5}.
            int months = tokenizer.countTokens();
            float[] spread_step = new float[months];
            float[] spread_price = new float[months];

            for (int i = 0; i < months && tokenizer.hasMoreTokens(); i++) {
                TokenReader tk = TokenizerFactory.createFor(tokenizer.nextToken(), ";");
                // Each half of an entry is parsed with NetUtil.parseFloatOrNaN.
                spread_step[i] = NetUtil.parseFloatOrNaN(tk.nextToken());
                spread_price[i] = NetUtil.parseFloatOrNaN(tk.nextToken());
            }

            // The second feed is a ";"-separated list whose tokens are read as ints.
            tokenizer = TokenizerFactory.createFor(download_data[1], ";");
            ArrayList<Integer> special_stocks = new ArrayList<Integer>();

            while (tokenizer.hasMoreTokens()) {
                special_stocks.add(tokenizer.nextInt());
            }

            Intent body = new SpreadInfo();
            body.putExtra("spread_price", spread_price);
            body.putExtra("spread_step", spread_step);
            body.putIntegerArrayListExtra("special_stocks", special_stocks);

            response.putExtra("body", body);
            // Status 0 is set only after both feeds have been parsed.
            response.putExtra("status", 0);
            return response;
        }
    }
}
