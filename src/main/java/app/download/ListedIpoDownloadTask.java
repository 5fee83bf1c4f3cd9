/*
 * Downloads already-listed IPOs in the requested language and parses the plain-text reply into a
 * ResponseHeader plus a list of IpoItem intents. parseResponse reads only responses[0]. "2" and
 * "1" are treated as status replies. Otherwise an optional '#'-prefixed quality token comes first,
 * then a '|'-separated stream whose first token is a last-update timestamp and whose remaining
 * tokens are ';'-separated records.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.text.ParseException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.IpoItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

public class ListedIpoDownloadTask extends
        HttpRequestTask
{

    private static final String listedIpoUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getListedipo.ashx";

    public ListedIpoDownloadTask(Context context, PairedFlagIntent request, TaskCallback listener,
            TaskCallback errorListener)
    {
        super(context, request, listener, errorListener);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request)
    {
        if (!request.hasExtra("language"))
        {
            NetUtil.logInfo("ListedIpoDownloadTask", "MISSING PARAMETER: language");
            return false;
        }
        return true;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request)
    {
        String url = listedIpoUrl;
        // As in the other IPO task, the language int indexes DateFormats.languageCodes, and an
        // out-of-range index throws.
        url += ("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        return new String[]
        { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... responses)
    {
        Response response = new Response();
        if (responses[0].equals("2"))
        {
            response.putExtra("status", 3);
            response.putExtra("body", responses[0]);
        }
        else if (responses[0].equals("1"))
        {
            response.putExtra("status", 6);
            response.putExtra("body", responses[0]);
        }
        else
        {
            response.putExtra("status", 0);
            ResponseHeader header = new ResponseHeader();
            // The quality extra is set only when the reply contains '#'. The second '#' token then
            // replaces the reply as the text to parse.
            if (responses[0].contains("#"))
            {
                TokenReader tr = TokenizerFactory.createFor(responses[0], "#");
                header.putExtra("quality", tr.nextToken());
                responses[0] = tr.nextToken();
            }
            ArrayList<Intent> bodies = new ArrayList<Intent>();
            TokenReader tr1 = TokenizerFactory.createFor(responses[0], "|");
            try
            {
                // The first '|' token is consumed whether or not it parses. A bad timestamp leaves
                // last_update unset, and the records still start at the second token.
                header.putExtra("last_update", DateFormats.fullDateFormat.parse(tr1.nextToken()).getTime());
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // The header is attached before the records are read, so it is present even when there
            // are no records.
            response.putExtra("header", header);
            while (tr1.hasMoreTokens())
            {
                // Each record yields 14 fields in a fixed order. The fields are read positionally,
                // so the order of the reads below must match the server's order.
                TokenReader tr2 = TokenizerFactory.createFor(tr1.nextToken(), ";");
                Intent bodyItem = new IpoItem();
                bodyItem.putExtra("code", tr2.nextInt());
                bodyItem.putExtra("name", tr2.nextToken());
                bodyItem.putExtra("inductry_name", tr2.nextToken());
                bodyItem.putExtra("issue_price", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                bodyItem.putExtra("over_sub_rate", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                bodyItem.putExtra("1_lot_success_rate", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                bodyItem.putExtra("per_change_in_listed_date", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                bodyItem.putExtra("acc_per_change", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                bodyItem.putExtra("last", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                bodyItem.putExtra("change", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                bodyItem.putExtra("pct_change", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                try
                {
                    // The token is consumed before parsing, so a bad date only drops listed_date,
                    // stored as epoch millis when present, and keeps trade_currency and
                    // industry_code aligned.
                    bodyItem.putExtra("listed_date", DateFormats.listedDateFormat.parse(tr2.nextToken()).getTime());
                }
                catch (ParseException e)
                {
                }
                bodyItem.putExtra("trade_currency", tr2.nextToken());
                bodyItem.putExtra("industry_code", tr2.nextToken());
                bodies.add(bodyItem);
            }
            // As in the current-IPO task, nothing here catches tokenizer errors, so they propagate
            // to the caller.
            response.putParcelableArrayListExtra("body", bodies);
        }
        return response;
    }
}
