/*
 * Requests a snapshot quote for one US symbol and parses the reply into a single
 * MarketStatusIntent. buildUrls sets the shared static NetUtil.cookiesChanged flag and
 * parseResponse clears it, so the flag stays true from URL building until the reply is parsed. The
 * reply is '|'-separated. Its first part is a '#'-separated header holding a server code, a quote
 * meter and an optional quote type. Its second part is a base64 payload that decodes to UTF-8 text
 * split by control characters into records and fields, which are read by position.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.flags.Flags;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

public class SnapshotQuoteUsDownloadTask extends
        HttpRequestTask
{

    /**
     * The host is fixed once at class initialisation, so changing Flags.DEBUG afterwards does not
     * affect this URL.
     */
    private static final String host = (Flags.DEBUG ? "uat2" : "www");
    private static final String snapshotUrl = "http://" + host + ".quotes.example/apps/data/iphone/GetSnapshotQuoteUS.ashx";

    public SnapshotQuoteUsDownloadTask(Context context, PairedFlagIntent request, TaskCallback listener,
            TaskCallback errorListener)
    {
        super(context, request, listener, errorListener);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request)
    {
        // This is an else-if chain, so only the first missing parameter is logged before false is
        // returned.
        if (!request.hasExtra("language"))
        {
            NetUtil.logInfo("SnapshotQuoteUSDownloadTask", "MISSING PARAMETER: language");
            return false;
        }
        else if (!request.hasExtra("us_quote"))
        {
            NetUtil.logInfo("SnapshotQuoteUSDownloadTask", "MISSING PARAMETER: us_quote");
            return false;
        }
        else if (!request.hasExtra("quality"))
        {
            NetUtil.logInfo("SnapshotQuoteUSDownloadTask", "MISSING PARAMETER: quality");
            return false;
        }
        return true;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request)
    {
        // This sets the shared static flag that parseResponse clears again when the reply arrives.
        NetUtil.cookiesChanged = true;
        String url = String.valueOf(snapshotUrl);
        url += ("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        // real is 0 only when quality equals 2. Any other value sends 1.
        url += ("&real=" + (request.getIntExtra("quality", 2) == 2 ? "0" : "1"));
        // An empty symbol is sent empty. Any other symbol is upper-cased, so "abc" is sent as
        // "ABC".
        url += ("&symbol=" + (request.getStringExtra("us_quote").isEmpty() ? "" : request.getStringExtra("us_quote")
                .toUpperCase()));
        return new String[]
        { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... responses)
    {
        Response response = new Response();
        // The flag is cleared first, before any checks, so it is reset even for an empty reply.
        NetUtil.cookiesChanged = false;
        // A null or empty reply gives status 4 and no body.
        if (responses[0] != null && !responses[0].equals(""))
        {
            try
            {
                TokenReader tr = TokenizerFactory.createFor(responses[0], "|");
                TokenReader headerReader = TokenizerFactory.createFor(tr.nextToken(), "#");
                String errorCode = headerReader.nextToken();
                String quoteMeter = headerReader.nextToken();
                // The quote type is optional. When the header has only two fields, quote_type is
                // stored as null.
                String quoteType = (headerReader.hasMoreTokens() ? headerReader.nextToken() : null);

                // Five codes map to status 0, set before the payload is decoded, so later failures
                // can overwrite it with 4 or 6. Any other code returns status 6 at once, without
                // quote_meter or quote_type.
                switch (errorCode)
                {
                case "100":
                case "201":
                case "203":
                case "101":
                    response.putExtra("status", 0);
                    break;
                case "202":
                    response.putExtra("status", 0);
                    break;
                default:
                    response.putExtra("status", 6);
                    return response;
                }
                response.putExtra("quote_meter", quoteMeter);
                response.putExtra("quote_type", quoteType);
                // With no payload part, status becomes 6 only if a non-empty symbol was requested.
                // Otherwise status stays 0 and there is no body.
                if (tr.hasMoreTokens())
                {
                    String encodedBase64 = tr.nextToken();
                    String decodedResponse = null;
                    try
                    {
                        // Invalid base64 makes Base64.decode throw IllegalArgumentException. The
                        // outer catch turns that into status 6, while an unsupported charset gives
                        // status 4 below.
                        byte[] data = Base64.decode(encodedBase64, Base64.DEFAULT);
                        decodedResponse = new String(data, "UTF-8");
                        NetUtil.logMessage("SnapshotQuoteUSDownloadTask", "decodedResponse=" + decodedResponse);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        response.putExtra("status", 4);
                        return response;
                    }
                    ArrayList<Intent> bodies = new ArrayList<Intent>();
                    // the decoded payload is split by the ASCII FS, GS, RS and US separators
                    tr = TokenizerFactory.createFor(decodedResponse, String.valueOf((char) 28));
                    // Only the first FS section, and within it only the first GS section, is used.
                    // Splitting that by RS gives the records: the first holds the quote fields and
                    // the optional second holds the underlying symbol.
                    tr = TokenizerFactory.createFor(tr.nextToken(), String.valueOf((char) 29));
                    tr = TokenizerFactory.createFor(tr.nextToken(), String.valueOf((char) 30));

                    TokenReader snapshotQuoteStr = TokenizerFactory.createFor(tr.nextToken(),
                            String.valueOf((char) 31));
                    // An empty quote record gives status 6 without a body.
                    if (!snapshotQuoteStr.hasMoreTokens())
                    {
                        response.putExtra("status", 6);
                        return response;
                    }

                    Intent snapshotQuoteItem = new MarketStatusIntent();
                    String underlyingSymbol;
                    if (tr.hasMoreTokens())
                    {
                        underlyingSymbol = tr.nextToken();
                        if (underlyingSymbol == null || underlyingSymbol.equals(""))
                        {
                            underlyingSymbol = "";
                        }
                        else
                        {
                            // The underlying symbol is the first US-separated field, cut at the
                            // first '.'. For example, "ABC.X" becomes "ABC". A missing or empty
                            // record gives an empty string.
                            TokenReader tr2 = TokenizerFactory.createFor(underlyingSymbol, String.valueOf((char) 31));
                            underlyingSymbol = tr2.nextToken();
                            TokenReader tr3 = TokenizerFactory.createFor(underlyingSymbol, ".");
                            if (tr3.hasMoreTokens())
                            {
                                underlyingSymbol = tr3.nextToken();
                            }
                        }
                    }
                    else
                    {
                        underlyingSymbol = "";
                    }

                    snapshotQuoteItem.putExtra("underlying_symbol", underlyingSymbol);

                    // The fields are read strictly by position. The bare nextToken calls below
                    // skip fields that are not stored and must stay, or every later field shifts.
                    String id = snapshotQuoteStr.nextToken();
                    String usQuoteCode = snapshotQuoteStr.nextToken();
                    String description = snapshotQuoteStr.nextToken();
                    String currency = snapshotQuoteStr.nextToken();
                    snapshotQuoteItem.putExtra("id", id);
                    snapshotQuoteItem.putExtra("us_code", usQuoteCode);
                    snapshotQuoteItem.putExtra("desp", description);
                    snapshotQuoteItem.putExtra("currency", currency);
                    // The lot size is not read from the reply. It is always stored as 1.
                    long lotSize = 1L;
                    snapshotQuoteItem.putExtra("lot_size", lotSize);
                    snapshotQuoteStr.nextToken();
                    String exchange = snapshotQuoteStr.nextToken();
                    snapshotQuoteItem.putExtra("exchange", exchange);
                    snapshotQuoteStr.nextToken();
                    snapshotQuoteStr.nextToken();

                    String _1_month_high = snapshotQuoteStr.nextToken();
                    String _1_month_low = snapshotQuoteStr.nextToken();
                    String _3_month_high = snapshotQuoteStr.nextToken();
                    String _3_month_low = snapshotQuoteStr.nextToken();
                    String _52_week_high = snapshotQuoteStr.nextToken();
                    String _52_week_low = snapshotQuoteStr.nextToken();
                    snapshotQuoteItem.putExtra("_1_month_high", NetUtil.parseFloatOrNaN(_1_month_high));
                    snapshotQuoteItem.putExtra("_1_month_low", NetUtil.parseFloatOrNaN(_1_month_low));
                    snapshotQuoteItem.putExtra("_3_month_high", NetUtil.parseFloatOrNaN(_3_month_high));
                    snapshotQuoteItem.putExtra("_3_month_low", NetUtil.parseFloatOrNaN(_3_month_low));
                    // The 52-week keys lack the leading underscore that the 1- and 3-month keys
                    // use. Readers must use these exact strings.
                    snapshotQuoteItem.putExtra("52_week_high", NetUtil.parseFloatOrNaN(_52_week_high));
                    snapshotQuoteItem.putExtra("52_week_low", NetUtil.parseFloatOrNaN(_52_week_low));
                    snapshotQuoteStr.nextToken();
                    String _lastUpdate = snapshotQuoteStr.nextToken();

                    String prevClose = snapshotQuoteStr.nextToken();
                    String last = snapshotQuoteStr.nextToken();
                    String open = snapshotQuoteStr.nextToken();
                    String high = snapshotQuoteStr.nextToken();
                    String low = snapshotQuoteStr.nextToken();
                    String turnover = snapshotQuoteStr.nextToken();
                    String volume = snapshotQuoteStr.nextToken();

                    snapshotQuoteItem.putExtra("prev_close", NetUtil.parseFloatOrNaN(prevClose));
                    snapshotQuoteItem.putExtra("last", NetUtil.parseFloatOrNaN(last));
                    snapshotQuoteItem.putExtra("open", NetUtil.parseFloatOrNaN(open));
                    snapshotQuoteItem.putExtra("high", NetUtil.parseFloatOrNaN(high));
                    snapshotQuoteItem.putExtra("low", NetUtil.parseFloatOrNaN(low));
                    snapshotQuoteItem.putExtra("turnover", NetUtil.parseFloatOrNaN(turnover));
                    snapshotQuoteItem.putExtra("volume", NetUtil.parseFloatOrNaN(volume));

                    snapshotQuoteStr.nextToken();
                    snapshotQuoteStr.nextToken();
                    String bid = snapshotQuoteStr.nextToken();
                    String ask = snapshotQuoteStr.nextToken();
                    String high_low_indicator = snapshotQuoteStr.nextToken();
                    snapshotQuoteItem.putExtra("bid", NetUtil.parseFloatOrNaN(bid));
                    snapshotQuoteItem.putExtra("ask", NetUtil.parseFloatOrNaN(ask));
                    snapshotQuoteItem.putExtra("high_low_indicator", NetUtil.parseFloatOrNaN(high_low_indicator));

                    // The change is computed locally rather than read from the reply. For example,
                    // last 10.5 and previous close 10 give a change of 0.5 and a pct_change of 5.
                    float nLast = NetUtil.parseFloatOrNaN(last);
                    float nPrevClose = NetUtil.parseFloatOrNaN(prevClose);
                    float fChange = nLast - nPrevClose;
                    if (nPrevClose == 0)
                    {
                        fChange = 0;
                    }
                    snapshotQuoteItem.putExtra("change", fChange);
                    snapshotQuoteItem.putExtra("pct_change", (fChange / nPrevClose) * 100);
                    // A timestamp that fails to parse throws ParseException, which the outer catch
                    // turns into status 6. Because the body is only added afterwards, the whole
                    // quote is dropped in that case.
                    snapshotQuoteItem.putExtra("last_update", DateFormats.fullDateFormat.parse(_lastUpdate)
                            .getTime());

                    bodies.add(snapshotQuoteItem);
                    // The body is attached only after every field has been read, so a Response
                    // with status 0 and a body always holds exactly one item.
                    response.putExtra("body", bodies);
                }
                else if (request.hasExtra("us_quote") && !request.getStringExtra("us_quote").isEmpty())
                {
                    response.putExtra("status", 6);
                }
            }
            catch (Exception e)
            {
                // Any failure while reading the header, decoding the payload or reading fields
                // ends here with status 6.
                NetUtil.logException("SnapshotQuoteUSDownloadTask", e);
                response.putExtra("status", 6);
            }
        }
        else
        {
            response.putExtra("status", 4);
        }
        return response;
    }
}
