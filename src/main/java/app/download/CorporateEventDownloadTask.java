/*
 * Fetches corporate events, either for one stock code or for a date, and parses the reply into
 * CorporateEvent objects. validateRequest requires language, date, data_type and code, and logs
 * every missing one before failing. buildUrls chooses between a symbol query and a date query
 * based on the code value. parseResponse maps the bare replies "2" and "1" to status 3 and 6.
 * Otherwise it splits an optional quality header off the text and reads '|'-separated records
 * whose layout depends on the event type.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.CorporateEvent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class CorporateEventDownloadTask extends HttpRequestTask {

    private static final String corporateEventsUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getcorpeventscdf.ashx";

    public CorporateEventDownloadTask(Context context, PairedFlagIntent sourceIntent, TaskCallback backgroundCallback, TaskCallback foregroundCallback) {
        super(context, sourceIntent, backgroundCallback, foregroundCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent intent) {
        // All four checks run even after one fails, so every missing extra is logged in a single
        // pass.
        boolean valid = true;
        if (!intent.hasExtra("language")) {
            valid = false;
            NetUtil.logInfo("CorporateEventDownloadTask", "MISSING PARAMETER: language");
        }
        if (!intent.hasExtra("date")) {
            valid = false;
            NetUtil.logInfo("CorporateEventDownloadTask", "MISSING PARAMETER: date");
        }
        if (!intent.hasExtra("data_type")) {
            valid = false;
            NetUtil.logInfo("CorporateEventDownloadTask", "MISSING PARAMETER: data_type");
        }
        if (!intent.hasExtra("code")) {
            valid = false;
            NetUtil.logInfo("CorporateEventDownloadTask", "MISSING PARAMETER: code");
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent intent) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(corporateEventsUrl);
        urlBuilder.append("?language="
                + DateFormats.languageCodes[intent.getIntExtra("language", 0)]);

        // A nonzero code selects a per-stock query. The code is zero-padded to five digits (5
        // becomes 00005), and period defaults to 1. A code of 0 switches to the date query
        // instead.
        if (intent.getIntExtra("code", 0) != 0) {
            urlBuilder.append("&symbol=" + String.format("%05d", intent.getIntExtra("code", 0)));
            urlBuilder.append("&period=" + intent.getIntExtra("period", 1));
        } else {
            urlBuilder.append("&date=" + intent.getStringExtra("date"));
        }
        urlBuilder.append("&datatype=" + intent.getIntExtra("data_type", 0));

        return new String[] {urlBuilder.toString()};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent intent, String... pages) {
        Response response = new Response();
        if (pages[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", pages[0]);
        } else
        if (pages[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", pages[0]);
        } else {
            response.putExtra("status", 0);
            ResponseHeader header = new ResponseHeader();
            // With a '#', the text before it becomes the header's quality and the text after it
            // becomes the record list. For "Q#rec1|rec2#x", quality is Q and the trailing #x is
            // dropped. Without a '#', the header stays empty.
            if (pages[0].contains("#")) {
                TokenReader tk = TokenizerFactory.createFor(pages[0], "#");
                header.putExtra("quality", tk.nextToken());
                pages[0] = tk.nextToken();
            }
            response.putExtra("header", header);

            ArrayList<Intent> result = new ArrayList<Intent>();
            TokenReader stk = TokenizerFactory.createFor(pages[0], "|");
            while (stk.hasMoreTokens()) {
                // Every record starts with five common fields: type, title, event date, symbol and
                // name. Further fields are read only for the RA, DA, CR and SSSM types below;
                // other types keep just the common fields.
                TokenReader stk2 = TokenizerFactory.createFor(stk.nextToken(), ";");
                CorporateEvent eve = new CorporateEvent();
                String mytype = stk2.nextToken();
                eve.putExtra("event_type", mytype);
                eve.putExtra("event_title", stk2.nextToken());

                // If the event date does not parse, the stack trace is printed and event_date is
                // left unset rather than given a default.
                try {
                    eve.putExtra("event_date", DateFormats.eventDateFormat.parse(stk2.nextToken()).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String symbol = stk2.nextToken();
                // A symbol containing '.' keeps only the integer part before the dot, so "123.4"
                // is stored as 123. Otherwise the whole field is parsed as an integer.
                if (symbol.contains(".")) {
                    eve.putExtra("symbol", TokenizerFactory.createFor(symbol, ".").nextInt());
                } else {
                    eve.putExtra("symbol", Integer.parseInt(symbol));
                }
                eve.putExtra("name", stk2.nextToken());
                if (mytype.equals("RA")) {
                    eve.putExtra("period", stk2.nextToken());
                } else if (mytype.equals("DA")) {
                    // Dividend records carry five more fields in order: type, ex date, details,
                    // pay date and close date. Dates that fail to parse are stored as 0.
                    eve.putExtra("type", stk2.nextToken());
                    try {
                        eve.putExtra("ex_date", DateFormats.dividendDateFormat.parse(stk2.nextToken()).getTime());
                    } catch (Exception e) {
                        eve.putExtra("ex_date", 0L);
                    }
                    eve.putExtra("details", stk2.nextToken());
                    try {
                        eve.putExtra("pay_date", DateFormats.dividendDateFormat.parse(stk2.nextToken()).getTime());
                    } catch (ParseException e) {
                        eve.putExtra("pay_date", 0L);
                    }
                    eve.putExtra("close_date", stk2.nextToken());
                } else if (mytype.equals("CR")) {
                    try {
                        eve.putExtra("place_price", stk2.nextFloat());
                    } catch (Exception e) {
                        eve.putExtra("place_price", Float.NaN);
                    }
                    eve.putExtra("fund_raising_method", stk2.nextToken());
                    eve.putExtra("fund_raising_particular", stk2.nextToken());
                    try {
                        // Thousands separators are removed before parsing, so "1,250.5" becomes
                        // 1250.5. Any failure stores NaN.
                        eve.putExtra("exist_pct", Float.parseFloat(stk2.nextToken().replaceAll(",", "")));
                    } catch (Exception e) {
                        eve.putExtra("exist_pct", Float.NaN);
                    }
                    try {
                        eve.putExtra("enlarged_pct", Float.parseFloat(stk2.nextToken().replaceAll(",", "")));
                    } catch (Exception e) {
                        eve.putExtra("enlarged_pct", Float.NaN);
                    }
                } else if (mytype.equals("SSSM")) {
                    eve.putExtra("details", stk2.nextToken());
                }
                result.add(eve);
            }
            response.putParcelableArrayListExtra("body", result);
        }
        return response;
    }
}
