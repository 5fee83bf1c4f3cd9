/*
 * Downloads short-selling figures, either a market-wide list or the records for one stock, and
 * parses them into MarketStatusIntent entries plus a header date. type_id, defaulting to 0, drives
 * all three methods. validateRequest demands code only for type 1, buildUrls picks the summary or
 * per-stock endpoint, and parseResponse reads pages[0] the same way for both. Both endpoints are
 * built per instance in the constructor from AppUrls.mainHost.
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

import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class ShortSellingDownloadTask extends HttpRequestTask {

    private final String shortSellingUrl;
    private final String shortSellingRecordsUrl;

    public ShortSellingDownloadTask(Context context, PairedFlagIntent sourceIntent, TaskCallback backgroundCallback, TaskCallback foregroundCallback) {
        super(context, sourceIntent, backgroundCallback, foregroundCallback);
        String host = AppUrls.mainHost;
        shortSellingUrl = "http://" + host + "/apps/data/iphone/getshortselling.ashx";
        shortSellingRecordsUrl = "http://" + host + "/apps/data/iphone/getshortsellingrecords.ashx";
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent intent) {
        boolean valid = true;
        // code is checked only for type_id 1 because only that branch of buildUrls puts a symbol
        // into the URL.
        int typeId =  intent.getIntExtra("type_id", 0);
        if (!intent.hasExtra("language")) {
            valid = false;
            NetUtil.logInfo(tag, "MISSING PARAMETER: language");
        }
        if (typeId == 1 && !intent.hasExtra("code")) {
            valid = false;
            NetUtil.logInfo(tag, "MISSING PARAMETER: code");
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent intent) {
        StringBuilder urlBuilder = new StringBuilder();
        int typeId =  intent.getIntExtra("type_id", 0);
        switch (typeId) {
            case 0: {
                urlBuilder.append(shortSellingUrl);
                urlBuilder.append("?language=").append(DateFormats.languageCodes[intent.getIntExtra("language", 0)]);
            }
            break;
            case 1: {
                urlBuilder.append(shortSellingRecordsUrl);
                urlBuilder.append("?language=").append(DateFormats.languageCodes[intent.getIntExtra("language", 0)]);
                // The code defaults to 1 and is formatted to five digits, without grouping, for
                // the symbol parameter.
                urlBuilder.append("&symbol=").append(Util.formatNumberNoGrouping(intent.getIntExtra("code", 1), 5, false));
            }
            break;
        }
        return new String[] {urlBuilder.toString()};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent intent, String... pages) {
        Response response = new Response();
        // The bare replies "1" and "2" map to status 6 and 3; any other text is parsed as data
        // under status 0.
        if (pages[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", pages[0]);
        } else
        if (pages[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", pages[0]);
        } else {
            response.putExtra("status", 0);
            ArrayList<Intent> result = new ArrayList<Intent>();
            TokenReader stk1 = TokenizerFactory.createFor(pages[0], "#");
            // The segment before the first '#' is skipped and the records come from the second
            // segment; any later segments are ignored.
            stk1.nextToken();
            TokenReader stk2 = TokenizerFactory.createFor(stk1.nextToken(), "|");
            String updateDate = "";
            while (stk2.hasMoreTokens()) {
                // Each record has seven ';' fields: code, description, short-sell amount, total
                // turnover, short-sell percentage, record date and an update date. A record date
                // that fails to parse is stored as 0.
                TokenReader stk3 = TokenizerFactory.createFor(stk2.nextToken(), ";");
                MarketStatusIntent marketStatus = new MarketStatusIntent();
                marketStatus.putExtra("code", stk3.nextInt());
                marketStatus.putExtra("desp", stk3.nextToken());
                marketStatus.putExtra("short_sell", NetUtil.parseFloatOrNaN(stk3.nextToken()));
                marketStatus.putExtra("total_turn", NetUtil.parseFloatOrNaN(stk3.nextToken()));
                marketStatus.putExtra("short_sell_pct", NetUtil.parseFloatOrNaN(stk3.nextToken()));
                try {
                    marketStatus.putExtra("last_update", DateFormats.shortSellDateFormat.parse(stk3.nextToken()).getTime());
                } catch (ParseException e) {
                    marketStatus.putExtra("last_update", 0L);
                }
                // Each record overwrites updateDate, so the header takes its date from the last
                // record's final field.
                updateDate = stk3.nextToken();
                result.add(marketStatus);
            }
            ResponseHeader header = new ResponseHeader();
            try {
                // A parse failure here only prints the stack trace, which leaves the header
                // without last_update.
                header.putExtra("last_update", DateFormats.shortSellDateFormat.parse(updateDate).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            response.putParcelableArrayListExtra("body", result);
            response.putExtra("header", header);
        }
        return response;
    }
}
