/*
 * Fetches live quotes for a list of stock codes. The list is split into batches, each batch
 * becomes one getDynamicQuote URL, and the '#'-delimited replies are parsed into quote objects.
 * The class reuses QuoteDetailTask's validation, cache, URL signing and per-field parse helpers.
 * buildUrls clears that cache on its first call for a request. fallbackResponse receives one
 * result part per URL and merges them all into one stock list and one header. type_id must be the
 * same when URLs are built and when replies are parsed, because it picks both the fields requested
 * and the tokens read back.
 */
package app.download;

import android.content.Context;

import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DynamicQuoteTask extends QuoteDetailTask {

    public DynamicQuoteTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback defaultCallback) {
        super(context, request, callback, defaultCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // The superclass checks run first. Every extra below is then checked, and each missing one
        // is logged, so one call reports all gaps.
        boolean valid = super.validateRequest(request);
        if (!request.hasExtra("code_list")) {
            NetUtil.logInfo(tag, "MISSING PARAMETER: code_list");
            valid = false;
        }
        if (!request.hasExtra("is_update")) {
            NetUtil.logInfo(tag, "MISSING PARAMETER: is_update");
            valid = false;
        }
        // language is only required when is_update is false. If it is absent, buildUrls uses
        // languageCodes index 0.
        if (!request.getBooleanExtra("is_update", false)) {
            if (!request.hasExtra("language")) {
                NetUtil.logInfo(tag, "MISSING PARAMETER: language");
                valid = false;
            }
        }
        if (!request.hasExtra("type_id")) {
            NetUtil.logInfo(tag, "MISSING PARAMETER: type_id");
            valid = false;
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        // Setting cleared_cache on the request limits the cache clear to the first buildUrls call
        // for this request object, so later calls keep what is already cached.
        if (!request.getBooleanExtra("cleared_cache", false)) {
            clearCache();
            request.putExtra("cleared_cache", true);
        }
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<Integer> codeList = request.getIntegerArrayListExtra("code_list");
        int nextStartIndex = 0;
        int nextEndIndex;
        // With quality 1, the first batch holds at most 20 codes and later batches at most 30. Any
        // other quality puts the whole list into one URL. Example: 75 codes at quality 1 give
        // batches 0-20, 20-50 and 50-75; at quality 2 they give one batch, 0-75.
        if (request.getIntExtra("quality", 2) != 1) {
            nextEndIndex = codeList.size();
        } else {
            nextEndIndex = Math.min(codeList.size(), 20);
        }
        while (nextStartIndex < codeList.size()) {
            StringBuilder builder = new StringBuilder();

            switch (request.getIntExtra("quality", 2)) {
            case 0:
                builder.append("http://quote-mp.broker.example:20080");
                break;
            case 1:
                // Under quality 1, only the first batch goes to the fp host and every later batch
                // goes to dp1.
                if (nextStartIndex == 0) {
                    builder.append("http://quote-fp.broker.example:20080");
                } else {
                    builder.append("http://quote-dp1.broker.example:20080");
                }
                break;
            case 2:
                builder.append("http://quote-dp1.broker.example:20080");
                break;
            }
            builder.append("/servlet/getDynamicQuote");
            String codes = "";
            List<Integer> subList = codeList.subList(nextStartIndex, nextEndIndex);
            for (Integer code : subList) {
                // Codes of zero or below are dropped from the stockid list. The start index still
                // advances by the full sublist size, so dropped codes never shift the batches.
                if (code <= 0)
                    continue;
                if (codes.length() != 0)
                    codes += ",";
                codes += code;
            }
            builder.append("?stockid=" + codes);
            builder.append("&lang=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
            // Determine quotation fields by category
            switch (request.getIntExtra("type_id", 0)) {
            case 1:
                builder.append("&q=511");
                break;
            case 2:
                builder.append("&q=511&f=12");
                break;
            case 3:
                builder.append("&q=511&f=32&etf=7");
                break;
            }
            builder.append("&s=2070");
            builder.append("&" + buildSignedParams(request.getStringExtra("member_id")));
            urls.add(builder.toString());
            nextStartIndex += subList.size();
            // After the first batch, Math.min caps each batch at 30 codes and at the list end. An
            // empty code list skips the loop and yields no URLs.
            nextEndIndex = Math.min(nextStartIndex + 30, codeList.size());
        }
        return urls.toArray(new String[0]);
    }

    @Override
    protected Response fallbackResponse(Response response, PairedFlagIntent request, String... resultParts) {
        response.putExtra("status", 0);
        ArrayList<MarketStatusIntent> stockList = new ArrayList<MarketStatusIntent>();
        ResponseHeader header = new ResponseHeader();

        // Partition part counter
        int partCounter = 0;

        // For every partition
        for (String resultPart : resultParts) {
            // Parse stock quote
            // Read token according to delimiter #
            TokenReader tr = TokenizerFactory.createFor(resultPart, "#");
            // Each part starts with a stock count. The inner loop stops early if tokens run out
            // before that count is reached.
            int size = tr.nextInt();

            // For all stock code
            for (int i = 0; i < size; i++) {
                if (!tr.hasMoreTokens())
                    break;

                // Get stock entry for the code
                MarketStatusIntent stock = getItem(tr.nextInt());

                // Get Description
                parseDescription(stock, tr.nextToken());

                // Determine quotation fields by category
                switch (request.getIntExtra("type_id", 0)) {
                case 2:
                    parseDividend(stock, tr.nextToken());
                    break;
                case 3:
                    parseNav(stock, tr.nextToken());
                    parseEtfNav(stock, tr.nextToken());
                    break;
                }

                // Get Quote
                parseQuote(stock, tr.nextToken());

                // Calculate ratios
                computeRatios(stock);

                // Store stock into list
                stockList.add(stock);
            }

            // Parse time
            String timeStr = null;
            // The trailing time token is optional. A part without one adds stocks but no header
            // entry.
            if (!tr.hasMoreTokens())
                continue;
            try {
                timeStr = tr.nextToken();
                // Header keys are numbered by successful time parses: last_update, then
                // last_update1, last_update2, and so on. A time that fails to parse does not
                // advance partCounter, so the next part reuses that key.
                header.putExtra("last_update" + (partCounter > 0 ? partCounter : ""), DateFormats.dateTimeFormat.parse(timeStr).getTime());
                partCounter++;
            } catch (ParseException e) {
                NetUtil.logException(tag, e);
            }
        }
        // Put response into lists
        response.putExtra("header", header);
        response.putExtra("body", stockList);
        return response;
    }
}
