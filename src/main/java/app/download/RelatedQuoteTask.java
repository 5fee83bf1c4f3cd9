/*
 * Downloads the instruments related to one stock code and turns them into a list of
 * MarketStatusIntent entries, one per record in the reply. The reply may start with a quality
 * token before '#'. The rest is '|'-separated records. In each record, the first ';' field names
 * the kind (Call, Put, Bull or Bear) and the remaining fields are integer codes. The bare replies
 * "2" and "1" become status 3 and 6 instead.
 */
package app.download;

import android.content.Context;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.util.ArrayList;

public class RelatedQuoteTask extends HttpRequestTask {

    private static final String RELATED_URL = "http://" + AppUrls.mainHost + "/apps/data/iphone/getrelatedquotecdf.ashx";

    public RelatedQuoteTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback defaultCallback) {
        super(context, request, callback, defaultCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean valid = true;
        if (!request.hasExtra("code")) {
            NetUtil.logInfo("RelatedQuoteDownloadTask", "MISSING PARAMETER: code");
            valid = false;
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = RELATED_URL;
        // code is read as an int. validateRequest has already ensured it is present, so the
        // default 0 only applies if the check is bypassed.
        String param = "?symbol=" + request.getIntExtra("code", 0);
        return new String[]{url + param};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... resultParts) {
        Response response = new Response();
        if (resultParts[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", resultParts[0]);
        } else if (resultParts[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", resultParts[0]);
        } else {
            response.putExtra("status", 0);

            ResponseHeader header = new ResponseHeader();
            // The quality prefix is optional. Without '#', the whole reply is the record list and
            // the header stays empty. With it, resultParts[0] is overwritten by the text after
            // '#', so the list reader below sees only records.
            if (resultParts[0].contains("#")) {
                TokenReader tr = TokenizerFactory.createFor(resultParts[0], "#");
                header.putExtra("quality", tr.nextToken());
                resultParts[0] = tr.nextToken();
            }
            response.putExtra("header", header);

            TokenReader stockList = TokenizerFactory.createFor(resultParts[0], "|");

            ArrayList<MarketStatusIntent> list = new ArrayList<MarketStatusIntent>();
            while (stockList.hasMoreTokens()) {
                TokenReader token = TokenizerFactory.createFor(stockList.nextToken(), ";");
                MarketStatusIntent stock = new MarketStatusIntent();

                // The kind name is matched case-insensitively. Call, Put, Bull and Bear map to
                // type 1 to 4, and any other name leaves type unset.
                String typeStr = token.nextToken();
                if (typeStr.equalsIgnoreCase("Call")) {
                    stock.putExtra("type", 1);
                } else if (typeStr.equalsIgnoreCase("Put")) {
                    stock.putExtra("type", 2);
                } else if (typeStr.equalsIgnoreCase("Bull")) {
                    stock.putExtra("type", 3);
                } else if (typeStr.equalsIgnoreCase("Bear")) {
                    stock.putExtra("type", 4);
                }

                // Every field after the kind is read as an int. Example: "Bull;123;456" gives type
                // 3 and related_quote [123, 456].
                ArrayList<Integer> array = new ArrayList<Integer>();
                while (token.hasMoreTokens()) {
                    array.add(token.nextInt());
                }

                stock.putIntegerArrayListExtra("related_quote", array);

                list.add(stock);
            }

            // The whole list is stored as a parcelable list under body, next to the header.
            response.putParcelableArrayListExtra("body", list);
        }
        return response;
    }
}
