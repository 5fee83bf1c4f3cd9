/*
 * Requests dynamic quotes for a market id and builds one MarketStatusIntent per returned item,
 * plus a header holding the feed time. It builds on QuoteDetailTask. validateRequest adds its own
 * required extras to the parent's checks. buildUrls clears the cache once, then picks a host by
 * quality. fallbackResponse parses the '#'-delimited reply using the inherited getItem and parse
 * helpers.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class MarketQuoteDownloadTask extends QuoteDetailTask {

    public MarketQuoteDownloadTask(Context context, PairedFlagIntent sourceIntent, TaskCallback backgroundCallback, TaskCallback foregroundCallback) {
        super(context, sourceIntent, backgroundCallback, foregroundCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent intent) {
        // The parent's verdict is kept, and each check below can only turn it false, so every
        // missing extra is logged.
        boolean valid = super.validateRequest(intent);
        if (!intent.hasExtra("market_id")) {
            valid = false;
            NetUtil.logInfo(tag, "MISSING PARAMETER: market_id");
        }
        if (!intent.hasExtra("quote_detail")) {
            valid = false;
            NetUtil.logInfo(tag, "MISSING PARAMETER: quote_detail");
        }
        if (!intent.hasExtra("language")) {
            valid = false;
            NetUtil.logInfo(tag, "MISSING PARAMETER: language");
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent intent) {
        // The cleared_cache flag is stored on the intent itself, so the cache is cleared only on
        // the first URL build for that intent.
        if (!intent.getBooleanExtra("cleared_cache", false)) {
            this.clearCache();
            intent.putExtra("cleared_cache", true);
        }
        StringBuilder urlBuilder = new StringBuilder();
        // The data host depends on the requested quality
        switch (intent.getIntExtra("quality", 2)) {
            case 0:
                urlBuilder.append("http://quotes-a.example:20080");
                break;
            case 1:
                urlBuilder.append("http://quotes-b.example:20080");
                break;
            case 2:
                urlBuilder.append("http://quotes-c.example:20080");
                break;
        }
        urlBuilder.append("/servlet/getDynamicQuote")
                .append("?industryconstid=").append(intent.getIntExtra("market_id", 0))
                .append("&q=").append(intent.getIntExtra("quote_detail", 511))
                .append("&lang=").append(DateFormats.languageCodes[intent.getIntExtra("language", 0)])
                .append("&s=2070&f=28&prc=100&industrytop=20&").append(buildSignedParams(intent.getStringExtra("member_id")));
        return new String[] {urlBuilder.toString()};
    }

    @Override
    protected Response fallbackResponse(Response response, PairedFlagIntent intent, String... pages) {
        response.putExtra("status", 0);
        TokenReader stk1 = TokenizerFactory.createFor(pages[0], "#");
        // The reply starts with a market count, followed by five tokens per market: id,
        // description, dividend, close history and quote. The loop stops at the count or when no
        // token remains, and computeRatios runs only after all four parts are filled in.
        int nMarket = stk1.nextInt();
        ArrayList<Intent> result = new ArrayList<Intent>();
        for (int i = 0; i < nMarket && stk1.hasMoreTokens(); ++i) {
            MarketStatusIntent marketStatus = getItem(stk1.nextInt());
            parseDescription(marketStatus, stk1.nextToken());
            parseDividend(marketStatus, stk1.nextToken());
            parseCloseHistory(marketStatus, stk1.nextToken());
            parseQuote(marketStatus, stk1.nextToken());
            computeRatios(marketStatus);
            result.add(marketStatus);
        }
        ResponseHeader header = new ResponseHeader();
        try {
            // The token after the last market is the feed time. If it fails to parse, the error is
            // logged and the header has no last_update.
            header.putExtra("last_update", DateFormats.quoteHeaderDateFormat.parse(stk1.nextToken()).getTime());
        } catch (ParseException e) {
            NetUtil.logException(tag, e);
        }

        response.putExtra("body", result);
        response.putExtra("header", header);
        return response;
    }
}
