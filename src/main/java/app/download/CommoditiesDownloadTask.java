/*
 * Downloads commodity quotes for a chosen language and turns the delimited text reply into a list
 * of QuoteEntry objects. validateRequest only requires a language index. buildUrls maps that index
 * through DateFormats.languageCodes into a single URL requesting format 1. parseResponse reads
 * pages[0], maps the bare replies "2" and "1" to status 3 and 6, and parses anything else as quote
 * data under status 0.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.QuoteEntry;
import app.model.Response;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class CommoditiesDownloadTask extends HttpRequestTask {

    private static final String commoditiesUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getmetal.ashx";

    public CommoditiesDownloadTask(Context context, PairedFlagIntent sourceIntent, TaskCallback backgroundCallback, TaskCallback foregroundCallback) {
        super(context, sourceIntent, backgroundCallback, foregroundCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent intent) {
        boolean valid = true;
        if (!intent.hasExtra("language")) {
            valid = false;
            NetUtil.logInfo("CommoditiesDownloadTask", "MISSING PARAMETER: language");
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent intent) {
        // language is an index into DateFormats.languageCodes, so it must lie within that array's
        // bounds or the lookup throws; it defaults to 0.
        String url = commoditiesUrl
                + "?language=" + DateFormats.languageCodes[intent.getIntExtra("language", 0)]
                + "&format=1";
        return new String[] {url};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent intent, String... pages) {
        Response response = new Response();
        if (pages[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", pages[0]);
        } else if (pages[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", pages[0]);
        } else {
            response.putExtra("status", 0);
            // Only the text before the first '#' is kept, so "G;Gold;...|S;Silver;...#extra" is
            // cut down to its two records.
            if (pages[0].contains("#")) pages[0] = TokenizerFactory.createFor(pages[0], "#").nextToken();
            ArrayList<Intent> result = new ArrayList<Intent>();
            // Records are separated by '|'. Each record holds eleven ';' fields, read strictly in
            // order: symbol, description, bid, ask, high, low, timestamp, last, change, percent
            // change and unit.
            TokenReader stk1 = TokenizerFactory.createFor(pages[0], "|");
            while (stk1.hasMoreTokens()) {
                TokenReader stk2 = TokenizerFactory.createFor(stk1.nextToken(), ";");
                QuoteEntry quote = new QuoteEntry();
                quote.putExtra("symbol", stk2.nextToken());
                quote.putExtra("description", stk2.nextToken());
                quote.putExtra("bid", NetUtil.parseFloatOrNaN(stk2.nextToken()));
                quote.putExtra("ask", NetUtil.parseFloatOrNaN(stk2.nextToken()));
                quote.putExtra("high", NetUtil.parseFloatOrNaN(stk2.nextToken()));
                quote.putExtra("LOW", NetUtil.parseFloatOrNaN(stk2.nextToken()));
                try {
                    // Reading and parsing the timestamp both sit inside the try, so a timestamp
                    // that fails to parse stores 0 instead of aborting the whole reply.
                    quote.putExtra("last_update", DateFormats.quoteDateFormat.parse(stk2.nextToken()).getTime());
                } catch (Exception e) {
                    quote.putExtra("last_update", 0L);
                }
                quote.putExtra("last", NetUtil.parseFloatOrNaN(stk2.nextToken()));
                quote.putExtra("change", NetUtil.parseFloatOrNaN(stk2.nextToken()));
                quote.putExtra("pct_change", NetUtil.parseFloatOrNaN(stk2.nextToken()));
                quote.putExtra("unit", stk2.nextToken());
                result.add(quote);
            }
            response.putParcelableArrayListExtra("body", result);
        }
        return response;
    }
}
