/*
 * Downloads a dollar index quote and, depending on data_type, either a list of currency rows or
 * range and moving-average figures, then packs them into a QuoteBundle. The reply is one string
 * split on '#' into sections read in a fixed order. First comes the quality header, then the index
 * quote, then either a '|'-separated forex list (data_type 2) or range highs/lows and SMA values
 * (data_type 3). Each private put method parses one section with its own delimiter and returns the
 * bundle it was given. Numbers pass through NetUtil.parseFloatOrNaN, and a timestamp that fails to
 * parse is stored as 0.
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
import app.model.QuoteBundle;
import app.model.ForexItem;
import app.model.Response;
import app.model.ResponseHeader;

import java.util.ArrayList;
import java.util.List;

public class ForexIndexTask extends HttpRequestTask {

    private static final String FOREX_URL = "http://" + AppUrls.mainHost + "/apps/data/iphone/getforexdollarindex.ashx";

    public ForexIndexTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback defaultCallback) {
        super(context, request, callback, defaultCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean valid = true;
        // Because of the else-if, only the first missing extra is logged, and language is not
        // looked at when data_type is absent. Both must be present for the request to pass.
        if (!request.hasExtra("data_type")) {
            NetUtil.logInfo("UsDollarIndexDownloadTask", "MISSING PARAMETER: data_type");
            valid = false;
        } else if (!request.hasExtra("language")) {
            NetUtil.logInfo("UsDollarIndexDownloadTask", "MISSING PARAMETER: language");
            valid = false;
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = FOREX_URL;
        // data_type defaults to 1 here and in parseResponse. With 1, only the quality and quote
        // sections are read.
        String dataType = "?datatype=" + request.getIntExtra("data_type", 1);
        String language = "&language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)];
        return new String[]{url + dataType + language};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... resultParts) {
        Response response = new Response();
        // The bare replies map the same way as in the other tasks: "1" becomes status 6 and "2"
        // becomes status 3, each with the raw reply as body.
        if (resultParts[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", resultParts[0]);
        } else if (resultParts[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", resultParts[0]);
        } else {
            // Create response intent
            response.putExtra("status", 0);
            ResponseHeader header = new ResponseHeader();

            // This bundle is threaded through each put method below. Each method adds keys to it
            // and returns it.
            QuoteBundle bundle = new QuoteBundle();

            // Parse header
            TokenReader tr = TokenizerFactory.createFor(resultParts[0], "#");
            // The quality token goes into the header as a string, not into the bundle.
            header.putExtra("quality", tr.nextToken());
            // Parse data
            bundle = putForexQuote(bundle, tr.nextToken());

            // data_type is read again from the request with the same default. It therefore decides
            // which trailing sections are parsed, and it must match what buildUrls sent.
            if (request.getIntExtra("data_type", 1) == 2) {
                bundle = putForexList(bundle, tr.nextToken());
            } else if (request.getIntExtra("data_type", 1) == 3) {
                bundle = putRangeHighLow(bundle, tr.nextToken());
                bundle = putSmaValues(bundle, tr.nextToken());
            }

            response.putExtra("header", header);
            response.putExtra("body", bundle);
        }
        return response;
    }

    private QuoteBundle putForexQuote(QuoteBundle response, String data) {
        // The quote section holds six ';'-separated numbers (last, high, low, open, change,
        // pct_change) followed by a timestamp.
        TokenReader tk2 = TokenizerFactory.createFor(data, ";");
        response.putExtra("last", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        response.putExtra("high", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        response.putExtra("low", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        response.putExtra("open", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        response.putExtra("change", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        response.putExtra("pct_change", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        // Any exception in the timestamp step stores 0L instead of failing the whole response.
        try {
            response.putExtra("last_update", DateFormats.forexDateFormat.parse(tk2.nextToken()).getTime());
        } catch (Exception e) {
            response.putExtra("last_update", 0L);
        }
        return response;
    }

    private QuoteBundle putForexList(QuoteBundle bundle, String data) {
        List<Intent> forexList = new ArrayList<Intent>();

        // Each '|' record is one currency row of ten ';' fields. Symbol and description stay
        // strings, and the timestamp sits between low and last.
        TokenReader tk1 = TokenizerFactory.createFor(data, "|");
        while (tk1.hasMoreTokens()) {
            TokenReader tk2 = TokenizerFactory.createFor(tk1.nextToken(), ";");
            // Rows are ForexItem objects held as Intent, so they fit the list stored under forex.
            Intent response = new ForexItem();

            response.putExtra("symbol", tk2.nextToken());
            response.putExtra("desp", tk2.nextToken());
            response.putExtra("bid", NetUtil.parseFloatOrNaN(tk2.nextToken()));
            response.putExtra("ask", NetUtil.parseFloatOrNaN(tk2.nextToken()));
            response.putExtra("high", NetUtil.parseFloatOrNaN(tk2.nextToken()));
            response.putExtra("low", NetUtil.parseFloatOrNaN(tk2.nextToken()));
            try {
                response.putExtra("last_update", DateFormats.forexDateFormat.parse(tk2.nextToken()).getTime());
            } catch (Exception e) {
                response.putExtra("last_update", 0L);
            }
            response.putExtra("last", NetUtil.parseFloatOrNaN(tk2.nextToken()));
            response.putExtra("change", NetUtil.parseFloatOrNaN(tk2.nextToken()));
            response.putExtra("pct_change", NetUtil.parseFloatOrNaN(tk2.nextToken()));

            forexList.add(response);
        }
        // The cast holds because forexList was created as an ArrayList above.
        bundle.putExtra("forex", (ArrayList<Intent>) forexList);
        return bundle;
    }

    private QuoteBundle putRangeHighLow(QuoteBundle bundle, String data) {
        // Turning every ';' into '|' lets one reader walk all ten values whichever delimiter
        // separates them. They come as high/low pairs for 5 days, 1, 2 and 3 months, and 1 year.
        // Example: "1;2|3;4" reads as 1, 2, 3, 4.
        TokenReader tk2 = TokenizerFactory.createFor(data.replaceAll(";", "|"), "|");
        bundle.putExtra("5d_high", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("5d_low", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("1m_high", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("1m_low", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("2m_high", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("2m_low", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("3m_high", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("3m_low", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("1y_high", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("1y_low", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        return bundle;
    }

    private QuoteBundle putSmaValues(QuoteBundle bundle, String data) {
        // Five ';'-separated moving averages, in this order: 10, 20, 50, 100 and 250 days.
        TokenReader tk2 = TokenizerFactory.createFor(data, ";");
        bundle.putExtra("10d_sma", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("20d_sma", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("50d_sma", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("100d_sma", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        bundle.putExtra("250d_sma", NetUtil.parseFloatOrNaN(tk2.nextToken()));
        return bundle;
    }
}
