/*
 * Fetches the trading-platform list for the Android platform in one language and turns the reply
 * into a header plus ArticleItem entries. validateRequest requires only language, which buildUrls
 * uses as an index into the language names. parseResponse checks for the literal replies "2" and
 * "1". Otherwise it reads an optional "quality#" prefix, then splits items on '|' and their fields
 * on ';'.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.ArticleItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

public class TradingPlatformDownloadTask extends HttpRequestTask {

    private static final String tradingPlatformUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getmobiletrade.ashx";

    public TradingPlatformDownloadTask( Context context, PairedFlagIntent intent,
                                        TaskCallback uiCallback, TaskCallback syncCallback ) {

        super( context, intent, uiCallback, syncCallback );
    }

    @Override
    protected boolean validateRequest( PairedFlagIntent intent ) {

        boolean isIntentValid = true;

        // Only language is required; platform is always sent as "android".
        if (!intent.hasExtra( "language" )) {
            NetUtil.logInfo( "TradingPlatformDownloadTask", "MISSING PARAMETER: language" );
            isIntentValid = false;
        }

        return isIntentValid;
    }

    @Override
    protected String[] buildUrls( PairedFlagIntent intent ) {

        String requestUrl = tradingPlatformUrl;
        String platformQuery = "?platform=android";
        // The index must be within DateFormats.languageNames, or this line throws.
        String languageQuery = "&language=" + DateFormats.languageNames[ intent.getIntExtra( "language", 0 ) ];

        requestUrl += platformQuery + languageQuery;

        return new String[] { requestUrl };
    }

    @Override
    protected Response parseResponse( PairedFlagIntent intent, String... raw ) {

        Response response = new Response();

        // A bare "2" gives status 3 and a bare "1" gives status 6, with the raw text as body.
        if (raw[0].equals( "2" )) {
            response.putExtra( "status", 3 );
            response.putExtra( "body", raw[0] );
        } else if (raw[0].equals( "1" )) {
            response.putExtra( "status", 6 );
            response.putExtra( "body", raw[0] );
        } else {
            response.putExtra( "status", 0 );

            ResponseHeader header = new ResponseHeader();

            // If the reply has a '#', its first part becomes the quality header and raw[0] is
            // replaced by the second part for the item parsing below. Without a '#', the header
            // stays empty.
            if (raw[0].contains( "#" )) {
                TokenReader tr = TokenizerFactory.createFor( raw[0], "#" );
                header.putExtra( "quality", tr.nextToken() );
                raw[0] = tr.nextToken();
            }

            response.putExtra( "header", header );

            ArrayList<Parcelable> tickerList = new ArrayList<Parcelable>();

            // No exception handling here, so anything the tokenizer throws on a malformed item
            // leaves this method.
            TokenReader tr = TokenizerFactory.createFor( raw[0], "|" );

            while (tr.hasMoreTokens()) {
                // Each item is id;name;url;type, e.g. "7;Broker;u;A" gives id 7. The id is read
                // with nextInt and the rest as strings.
                TokenReader tr2 = TokenizerFactory.createFor( tr.nextToken(), ";" );

                Intent article = new ArticleItem();

                article.putExtra( "id", tr2.nextInt() );
                article.putExtra( "name", tr2.nextToken() );
                article.putExtra( "url", tr2.nextToken() );
                article.putExtra( "type", tr2.nextToken() );

                tickerList.add( article );
            }

            response.putParcelableArrayListExtra( "body", tickerList );
        }

        return response;
    }
}
