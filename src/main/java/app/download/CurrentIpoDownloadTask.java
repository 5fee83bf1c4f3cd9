/*
 * Downloads the list of current IPOs in the requested language and parses the plain-text reply
 * into IpoItem intents. buildUrls chooses a debug or a live endpoint from Flags.DEBUG on each
 * call, and parseResponse reads only responses[0]. A bare "2" or "1" is treated as a status reply.
 * Anything else is a '|'-separated list of records, each with ';'-separated fields in a fixed
 * order.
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
import app.flags.Flags;
import app.model.IpoItem;
import app.model.PairedFlagIntent;
import app.model.Response;

public class CurrentIpoDownloadTask extends
        HttpRequestTask
{

    private static final String currentIpoUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getcurrentipo.ashx";

    public CurrentIpoDownloadTask(Context context, PairedFlagIntent request, TaskCallback listener,
            TaskCallback errorListener)
    {
        super(context, request, listener, errorListener);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request)
    {
        if (!request.hasExtra("language"))
        {
            NetUtil.logInfo("CurrentIpoDownloadTask", "MISSING PARAMETER: language");
            return false;
        }
        return true;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request)
    {
        // Flags.DEBUG is read on every call here, so the endpoint follows the flag's current
        // value.
        String url = (Flags.DEBUG ? "http://uat2.quotes.example/apps/data/iphone/getcurrentipo.ashx"
                : currentIpoUrl);
        // The language int is used as an index into DateFormats.languageCodes. An index outside
        // that array throws ArrayIndexOutOfBoundsException.
        url += ("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        url += ("&ls=2");
        return new String[]
        { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... responses)
    {
        Response response = new Response();
        // These are exact whole-string matches: "2" gives status 3 and "1" gives status 6. Both
        // put the raw reply in the body.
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
            // Only the text before the first '#' is kept as the record list. Anything after it is
            // discarded.
            if (responses[0].contains("#"))
            {
                TokenReader tr = TokenizerFactory.createFor(responses[0], "#");
                responses[0] = tr.nextToken();
            }
            ArrayList<Intent> bodies = new ArrayList<Intent>();
            TokenReader tr1 = TokenizerFactory.createFor(responses[0], "|");
            while (tr1.hasMoreTokens())
            {
                // Each record yields 17 fields, read strictly in order. Every nextToken advances
                // the reader, so adding or removing a read shifts every later field.
                TokenReader tr2 = TokenizerFactory.createFor(tr1.nextToken(), ";");
                Intent item = new IpoItem();
                item.putExtra("code", tr2.nextInt());
                item.putExtra("name", tr2.nextToken());
                item.putExtra("inductry_name", tr2.nextToken());
                item.putExtra("offer_day", tr2.nextToken());
                item.putExtra("offer_price", tr2.nextToken());
                item.putExtra("lotsize", NetUtil.parseLongOrMin(tr2.nextToken()));
                item.putExtra("entry_fee", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                try
                {
                    // The token is consumed before parsing, so a bad date only leaves listed_date
                    // unset, stored as epoch millis when it parses, and the later fields stay
                    // aligned.
                    item.putExtra("listed_date", DateFormats.listedDateFormat.parse(tr2.nextToken()).getTime());
                }
                catch (ParseException e)
                {
                }
                item.putExtra("market_price", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                item.putExtra("trade_currency", tr2.nextToken());
                item.putExtra("industry_code", tr2.nextToken());
                item.putExtra("transaction_levy", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                item.putExtra("ex_trade_fee", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                item.putExtra("upper_limit", NetUtil.parseFloatOrNaN(tr2.nextToken()));
                // Only the text before the first '(' is parsed. For example, "1000(10%)" is read
                // as 1000.
                item.putExtra("hk_offer_shares", NetUtil.parseDoubleOrNaN(tr2.nextToken().split("\\(")[0]));
                item.putExtra("no_offer_shares", NetUtil.parseDoubleOrNaN(tr2.nextToken()));
                item.putExtra("sponsor", tr2.nextToken());
                bodies.add(item);
            }
            // There is no try/catch in this method, so anything thrown while tokenizing a record
            // propagates out of parseResponse.
            response.putParcelableArrayListExtra("body", bodies);
        }
        return response;
    }
}
