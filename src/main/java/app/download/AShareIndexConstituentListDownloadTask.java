/*
 * Downloads the stock list for one market or index and turns it into a list of MarketStatusIntent
 * entries. validateRequest requires type_id and language, buildUrls places both in a single query
 * on the main host, and parseResponse reads the codes from the reply. Each entry carries a signed
 * numeric code and the exchange string from Util.getMarketType; codes whose exchange string
 * contains "SZ" are stored negated. A parsing failure yields status 5 with the raw reply as the
 * body.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class AShareIndexConstituentListDownloadTask extends HttpRequestTask {

    /**
     * Base endpoint only; buildUrls appends the query string on each call.
     */
    private static final String listUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getstocklist.ashx";
    
    public AShareIndexConstituentListDownloadTask(Context context, PairedFlagIntent request, TaskCallback responseTaskCallback, TaskCallback taskCallback) {
        super(context, request, responseTaskCallback, taskCallback);
    }
    
    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean isValid = true;
        if (!request.hasExtra("type_id")) {
            NetUtil.logInfo("AShareIndexConstituentListDownloadTask", "MISSING PARAMETER: " + "type_id");
            isValid = false;
        }
        if (!request.hasExtra("language")) {
            NetUtil.logInfo("AShareIndexConstituentListDownloadTask", "MISSING PARAMETER: " + "language");
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = listUrl;
        // The language extra is an index into DateFormats.languageCodes, 0 when absent; an index
        // outside that array throws.
        url += ("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        url += ("&market_id=" + request.getStringExtra("type_id"));
        return new String[] { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request,
            String... response) {
        Response resp = new Response();
        try {
            resp.putExtra("status", 0);
            // Only the first '#'-separated token of the reply is used, and it is split again on
            // '|' into one token per stock.
            TokenReader header = TokenizerFactory.createFor(response[0], "#");
            TokenReader body = TokenizerFactory.createFor(header.nextToken(), "|");
            
            ArrayList<Intent> responseBody = new ArrayList<Intent>();
            while (body.hasMoreTokens()) {
                Intent stock = new MarketStatusIntent();
                String tmp = body.nextToken();
                // Tokens longer than six characters lose their first character, so a
                // seven-character token such as "X600000" becomes "600000"; shorter tokens are
                // kept whole.
                if (tmp.length() > 6) {
                    tmp = tmp.substring(1);
                }
                // Integer.valueOf drops leading zeros, so "000001" becomes 1; a non-numeric token
                // throws and the catch discards every entry parsed so far.
                int code = Integer.valueOf(tmp);
                String exchange = Util.getMarketType(tmp).toString();
                // With the sign, the same digits yield different stored codes by exchange:
                // "000001" on an exchange string containing "SZ" is stored as -1, and on any other
                // as 1.
                int sign = 1;
                if (exchange.contains("SZ")) {
                    sign = -1;
                }
                stock.putExtra("code", sign * code);
                stock.putExtra("exchange", exchange);
                responseBody.add(stock);
            }
            resp.putParcelableArrayListExtra("body", responseBody);
        } catch (Exception e) {
            NetUtil.logException("AShareIndexConstituentListDownloadTask", e);
            resp.putExtra("status", 5);
            resp.putExtra("body", response[0]);
        }
        return resp;
    }
}
