/*
 * Fetches the latest futures quotes for a list of underlyings and groups each future under its
 * underlying. buildUrls packs the code_list entries into one sq parameter. parseResponse walks the
 * '|'-separated rows in order and keeps the most recent underlying in a local variable, so each
 * following 'F' row attaches to it. Any exception while parsing is caught and reported as status 5
 * with the raw body.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.DefaultMarketIntent;
import app.model.ExtendedMarketIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class FuturesSearchTask extends HttpRequestTask {

    private static final String futuresUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getfutureslatestsearchcdf.ashx";

    public FuturesSearchTask(Context context, PairedFlagIntent request, TaskCallback ui, TaskCallback overlay) {
        super(context, request, ui, overlay);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean valid = true;

        // Both extras are required. Missing ones are not logged here.
        valid &= request.hasExtra("language");
        valid &= request.hasExtra("code_list");

        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
    	StringBuilder url = new StringBuilder(futuresUrl);

    	// Parse parameters
        url.append("?language=").append(DateFormats.LANGUAGE_CODES[request.getIntExtra("language", 0)]);

        // Parse stock list
        ArrayList<String> codeList = request.getStringArrayListExtra("code_list");
        // consolidate code list string
        StringBuilder codeListStr = new StringBuilder();
        // Entries look like "group,code". Codes in a run with the same group, ignoring case, are
        // joined with ',' and a change of group inserts ';', so ["A,1","a,2","B,3"] becomes
        // "1,2;3". Entries that do not split into exactly two parts are skipped and leave previous
        // unchanged. The group itself is never sent.
        String previous = "";
        for (int i = 0; i < codeList.size(); i++) {
            String[] code = codeList.get(i).split(",");
            if (code.length == 2) {
                if (codeListStr.length() > 0) {
                    if (previous.equalsIgnoreCase(code[0])) {
                        codeListStr.append(",");
                    } else {
                        codeListStr.append(";");
                    }
                }
                previous = code[0];
                codeListStr.append(code[1]);
            }
        }
        url.append("&sq=").append(codeListStr.toString());

        return new String[] { url.toString() };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... bodies) {
        // Create the response object
        Response response = new Response();
        try {
            // Parse response body
            TokenReader st = TokenizerFactory.createFor(bodies[0], "#");
            ArrayList<ExtendedMarketIntent> codeList = new ArrayList<ExtendedMarketIntent>();
            // The body is first#lastUpdate#rows. The first token is discarded, and lastUpdate is
            // kept as a raw string for every item.
            st.nextToken();
            String lastUpdate = st.nextToken();
            st = TokenizerFactory.createFor(st.nextToken(), "|");
            String line;
            Intent item;
            char codeStatus;
            // Holds the last accepted 'U' row. A 'U' row with an empty code resets it to null, so
            // the futures after it are parsed but kept nowhere.
            ExtendedMarketIntent underlying = null;

            while (st.hasMoreTokens()) {
                line = st.nextToken();
                TokenReader stockTokens = TokenizerFactory.createFor(line, ";");
                // An empty first token makes charAt(0) throw, which the outer catch turns into
                // status 5.
                codeStatus = stockTokens.nextToken().charAt(0);
                switch (codeStatus) {
                    case 'U':
                        item = new ExtendedMarketIntent();
                        item.putExtra("code", stockTokens.nextToken());
                        item.putExtra("desp", stockTokens.nextToken());
                        item.putExtra("format_last", stockTokens.nextToken());
                        item.putExtra("format_change", stockTokens.nextToken());
                        item.putExtra("format_pct_change", stockTokens.nextToken());
                        // The formatted text is kept as sent and is also parsed to floats, with
                        // NaN wherever parsing fails.
                        item.putExtra("last", NetUtil.parseFloatOrNaN(item.getStringExtra("format_last")));
                        item.putExtra("change", NetUtil.parseFloatOrNaN(item.getStringExtra("format_change")));
                        item.putExtra("pct_change", NetUtil.parseFloatOrNaN(item.getStringExtra("format_pct_change")));
                        // Each underlying starts with its own empty list, which later 'F' rows
                        // fill.
                        item.putParcelableArrayListExtra("future_list", new ArrayList<DefaultMarketIntent>());
                        if (item.getStringExtra("code").length() == 0) {
                            underlying = null;
                        } else {
                            underlying = (ExtendedMarketIntent) item;
                            codeList.add(underlying);
                        }
                        break;
                    case 'F':
                        item = new DefaultMarketIntent();
                        item.putExtra("code", stockTokens.nextToken());

                        item.putExtra("format_last", stockTokens.nextToken());
                        item.putExtra("format_change", stockTokens.nextToken());
                        item.putExtra("format_pct_change", stockTokens.nextToken());

                        item.putExtra("format_day_high", stockTokens.nextToken());
                        item.putExtra("format_day_low", stockTokens.nextToken());
                        item.putExtra("last", NetUtil.parseFloatOrNaN(item.getStringExtra("format_last")));
                        item.putExtra("change", NetUtil.parseFloatOrNaN(item.getStringExtra("format_change")));
                        item.putExtra("pct_change", NetUtil.parseFloatOrNaN(item.getStringExtra("format_pct_change")));
                        item.putExtra("high", NetUtil.parseFloatOrNaN(item.getStringExtra("format_day_high")));
                        item.putExtra("low", NetUtil.parseFloatOrNaN(item.getStringExtra("format_day_low")));
                        // The premium field is optional, so rows with only six fields get no
                        // premium extras.
                        if (stockTokens.hasMoreTokens()) {
                            item.putExtra("format_premium", stockTokens.nextToken());
                            item.putExtra("premium", NetUtil.parseFloatOrNaN(item.getStringExtra("format_premium")));
                        }
                        // A future reaches the response only through its underlying's future_list.
                        // For example, U;A;... then F;B;... then F;C;... yields one underlying A
                        // holding B and C, each with underlying_index "A".
                        if (underlying != null) {
                            item.putExtra("underlying_index", underlying.getStringExtra("code"));
                            underlying.getParcelableArrayListExtra("future_list").add((DefaultMarketIntent) item);
                        }
                        break;
                    default:
                        // Rows starting with any other character are skipped. item is set to null
                        // so the timestamp step below ignores them.
                        item = null;
                        // Unknown item
                        break;
                }
                if (item != null) {
                    // This runs after the switch and still reaches the stored objects, because the
                    // lists hold these same instances.
                    item.putExtra("last_update", lastUpdate);
                }
            }

            // Status 0 and the list are set only after the whole body parses. A failure midway
            // leaves only the raw body and status 5.
            response.putParcelableArrayListExtra("body", codeList);
            response.putExtra("status", 0);
        } catch (Exception e) {
            response.putExtra("body", bodies[0]);
            response.putExtra("status", 5);
        }

        return response;
    }
}
