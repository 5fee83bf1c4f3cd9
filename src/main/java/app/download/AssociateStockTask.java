/*
 * Fetches the stocks associated with one stock code and turns the reply into MarketStatusIntent
 * rows. buildUrls returns a single URL, and parseResponse reads only bodies[0]. Exact replies "2"
 * and "1" become statuses 3 and 6 with the raw text as body. Anything else is parsed as an
 * optional '#' header followed by '|'-separated stock rows.
 */
package app.download;

import android.content.Context;

import java.text.ParseException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import app.model.MarketStatusIntent;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class AssociateStockTask extends HttpRequestTask {

    private static final String associateUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getassociatestockcdf.ashx";
    /**
     * Indexed by the data_type extra: 0 sends "1", and 1 or 2 send "0". Any other index throws
     * ArrayIndexOutOfBoundsException in buildUrls.
     */
    private static final String[] DATA_TYPES = new String[]{"1", "0", "0"};

    public AssociateStockTask(Context context, PairedFlagIntent request, TaskCallback ui, TaskCallback overlay) {
        super(context, request, ui, overlay);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // Each missing extra is logged before returning, so one call reports every absent
        // parameter, not only the first.
        boolean valid = true;

        if (!request.hasExtra("language")) {
            NetUtil.logInfo("AssociateStockDownloadTask", "MISSING PARAMETER: language");
            valid = false;
        }
        if (!request.hasExtra("code")) {
            NetUtil.logInfo("AssociateStockDownloadTask", "MISSING PARAMETER: code");
            valid = false;
        }
        if (!request.hasExtra("data_type")) {
            NetUtil.logInfo("AssociateStockDownloadTask", "MISSING PARAMETER: data_type");
            valid = false;
        }

        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = associateUrl;

        // language and data_type are array indexes and default to 0 when absent. code is appended
        // as an int.
        url += "?language=" + DateFormats.LANGUAGE_CODES[request.getIntExtra("language", 0)];
        url += "&symbol=" + request.getIntExtra("code", 0);
        url += "&datatype=" + DATA_TYPES[request.getIntExtra("data_type", 0)];

        return new String[] { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... bodies) {
        Response response = new Response();

        if (bodies[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", bodies[0]);
        } else if (bodies[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", bodies[0]);
        } else {
            response.putExtra("status", 0);

            // Parse response header
            ResponseHeader header = new ResponseHeader();
            // With a header the body reads quality#model_id#rows. The third token replaces
            // bodies[0], so the row loop sees only the rows.
            if (bodies[0].contains("#")) {
                TokenReader st = TokenizerFactory.createFor(bodies[0], "#");
                header.putExtra("quality", st.nextToken());
                header.putExtra("model_id", st.nextInt());
                bodies[0] = st.nextToken();
            }
            response.putExtra("header", header);

            // Parse response
            String line;
            TokenReader st = TokenizerFactory.createFor(bodies[0], "|");
            ArrayList<MarketStatusIntent> stockList = new ArrayList<MarketStatusIntent>();
            while (st.hasMoreTokens()) {
                line = st.nextToken();
                // Each row is code;desp;last;change;pct_change;last_update, so
                // "700;Name;1.5;-0.2;-1.3;..." gives code 700 and last 1.5. code is read with no
                // try, so a non-numeric one throws out of this method.
                TokenReader stockTokens = TokenizerFactory.createFor(line, ";");
                MarketStatusIntent stock = new MarketStatusIntent();
                stock.putExtra("code", stockTokens.nextInt());
                stock.putExtra("desp", stockTokens.nextToken());

                // A failure reading a price field, including a missing token, stores NaN and the
                // row is still added.
                try {
                    stock.putExtra("last", stockTokens.nextFloat());
                } catch (Exception e) { stock.putExtra("last", Float.NaN); }
                try {
                    stock.putExtra("change", stockTokens.nextFloat());
                } catch (Exception e) { stock.putExtra("change", Float.NaN); }
                try {
                    stock.putExtra("pct_change", stockTokens.nextFloat());
                } catch (Exception e) { stock.putExtra("pct_change", Float.NaN); }
                try {
                    // Stored as epoch milliseconds. An unparseable value becomes 0L.
                    stock.putExtra("last_update", DateFormats.LAST_UPDATE_FORMAT.parse(stockTokens.nextToken()).getTime());
                } catch (ParseException e) {
                    stock.putExtra("last_update", 0L);
                }

                stockList.add(stock);
            }
            response.putParcelableArrayListExtra("body", stockList);
        }

        return response;
    }
}
