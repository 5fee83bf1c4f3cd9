/*
 * Fetches the corporate-event countdown and one dividend record for a stock code. buildUrls adds a
 * zero-padded symbol when the code is non-zero, and always adds a language name. parseResponse
 * maps a reply of 2 or 1 to an error status. Any other reply is parsed as #-separated text into a
 * one-item list whose MarketStatusIntent holds the header text, the code and a single-record
 * dividend_hisory list.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.NetUtil;
import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.DividendRecord;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;

public class QuoteDividendHistoryDownloadTask extends HttpRequestTask {

    private static final String url = "http://" + AppUrls.mainHost + "/apps/data/iphone/getcorpeventscountdown.ashx";

    public QuoteDividendHistoryDownloadTask(Context context,
                                  PairedFlagIntent request,
                                  TaskCallback callback,
                                  TaskCallback errorCallback) {
        super(context, request, callback, errorCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // Because of the else if, a request missing both extras logs only the language line.
        boolean ok = true;
        if (!request.hasExtra("language")) {
            NetUtil.logInfo("QuoteDividendHistoryDownloadTask", "MISSING PARAMETER: language");
            ok = false;
        }
        else if (!request.hasExtra("code")) {
            NetUtil.logInfo("QuoteDividendHistoryDownloadTask", "MISSING PARAMETER: code");
            ok = false;
        }
        return ok;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // A code of 0, including a missing extra, adds no symbol. %1$05d pads to five digits, so
        // code 5 becomes symbol=00005.
        if( request.getIntExtra("code", 0) != 0){
            sb.append("?symbol=" + String.format("%1$05d", request.getIntExtra("code", 0)));
        }

        // The separator is ? or & depending on whether a symbol was added. The language value
        // indexes DateFormats.languageNames, so a value outside that array throws
        // ArrayIndexOutOfBoundsException.
        sb.append((sb.indexOf("?") < 0 ? "?" : "&") + "language=" + DateFormats.languageNames[request.getIntExtra("language", 0)]);
        return new String[] {sb.toString()};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... r) {
        Response response = new Response();
        // Exact replies 2 and 1 give status 3 and status 6, with the raw reply as body.
        if (r[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", r[0]);
        } else if (r[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", r[0]);
        }  else {
            response.putExtra("status", 0);
            ArrayList<Intent> list = new ArrayList<Intent>();
            MarketStatusIntent item = new MarketStatusIntent();
            String announceDate;
            String eventName;
            String yearEnd;
            String dividendType;
            String particular;
            String exDate;
            String closePeriod;
            String payDate;

            ArrayList<Intent> dividend_hisory_list = new ArrayList<>();
            DividendRecord dividend_item = new DividendRecord();
            // The reply is #-separated: the first token is skipped, the second is stored as
            // dividend_hisory_header, and the third is one ;-separated record. Only that one
            // record is read.
            TokenReader trSymbol = TokenizerFactory.createFor(r[0], "#");
            trSymbol.nextToken();
            item.putExtra("dividend_hisory_header", trSymbol.nextToken());
            TokenReader trItem = TokenizerFactory.createFor(trSymbol.nextToken(), ";");


            String codeRaw = trItem.nextToken();
            // A dotted code keeps only its numeric part, and unlike the quote task no exchange is
            // stored. The parsed code is also copied onto the item.
            if (codeRaw.contains(".")) {
                TokenReader codeTr = TokenizerFactory.createFor(codeRaw, ".");
                dividend_item.putExtra("code", codeTr.nextInt());
            } else {
                // A non-numeric code without a dot makes Integer.parseInt throw
                // NumberFormatException, and nothing in this branch catches it.
                dividend_item.putExtra("code", Integer.parseInt(codeRaw));
            }
            item.putExtra("code", dividend_item.getIntExtra("code", 0));

            String velocityCode = trItem.nextToken();
            dividend_item.putExtra("name", velocityCode);
            // Each date defaults to 0 when it is missing or DateFormats.sdfDateIso cannot parse
            // it.
            try {
                announceDate = trItem.nextToken();
                dividend_item.putExtra("announced_date", DateFormats.sdfDateIso.parse(announceDate).getTime());
            } catch (Exception e) {
                dividend_item.putExtra("announced_date", 0l);
            }
            eventName = trItem.nextToken();
            dividend_item.putExtra("event", eventName);
            yearEnd = trItem.nextToken();
            dividend_item.putExtra("year_end", yearEnd);
            dividendType = trItem.nextToken();
            dividend_item.putExtra("type", dividendType);
            particular = trItem.nextToken();
            dividend_item.putExtra("particular", particular);
            try {
                exDate = trItem.nextToken();
                dividend_item.putExtra("ex_date", DateFormats.sdfDateIso.parse(exDate).getTime());
            } catch (Exception e) {
                dividend_item.putExtra("ex_date", 0l);
            }
            closePeriod = trItem.nextToken();
            dividend_item.putExtra("close_period", closePeriod);
            try {
                payDate = trItem.nextToken();
                dividend_item.putExtra("pay_date", DateFormats.sdfDateIso.parse(payDate).getTime());
            } catch (Exception e) {
                dividend_item.putExtra("pay_date", 0l);
            }
            dividend_hisory_list.add(dividend_item);
            item.putParcelableArrayListExtra("dividend_hisory", dividend_hisory_list);


            list.add(item);

            response.putParcelableArrayListExtra("body", list);
        }
        return response;
    }

}
