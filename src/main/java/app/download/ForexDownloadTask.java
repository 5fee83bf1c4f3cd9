/*
 * Fetches a currency conversion for one symbol and value, then parses the '#'-delimited text reply
 * into a header plus a list of ForexItem entries. validateRequest checks the three extras that
 * buildUrls puts into the query. parseResponse first treats the literal replies "2" and "1" as
 * status codes. Anything else is split with TokenReader at three levels: '#' sections, '|' items
 * and ';' fields.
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
import app.model.ForexItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

public class ForexDownloadTask extends HttpRequestTask {

    private static final String forexUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getforexcurrencyconvert.ashx";

    public ForexDownloadTask( Context context, PairedFlagIntent intent,
                              TaskCallback uiCallback, TaskCallback syncCallback ) {

        super( context, intent, uiCallback, syncCallback );
    }

    @Override
    protected boolean validateRequest( PairedFlagIntent intent ) {

        // All three checks run even after a failure, so every missing parameter is logged before
        // false is returned.
        boolean isIntentValid = true;

        if (!intent.hasExtra( "language" )) {
            NetUtil.logInfo( "ForexDownloadTask", "MISSING PARAMETER: language" );
            isIntentValid = false;
        }

        if (!intent.hasExtra( "from" )) {
            NetUtil.logInfo( "ForexDownloadTask", "MISSING PARAMETER: from" );
            isIntentValid = false;
        }

        if (!intent.hasExtra( "value" )) {
            NetUtil.logInfo( "ForexDownloadTask", "MISSING PARAMETER: value" );
            isIntentValid = false;
        }

        return isIntentValid;
    }

    @Override
    protected String[] buildUrls( PairedFlagIntent intent ) {

        String requestUrl = forexUrl;
        // language is an index into DateFormats.languageNames; an index outside the array throws
        // ArrayIndexOutOfBoundsException here.
        String languageQuery = "?language=" + DateFormats.languageNames[ intent.getIntExtra( "language", 0 ) ];
        String symbolQuery = "&symbol=" + intent.getStringExtra( "from" );
        String valueQuery = "&value=" + intent.getStringExtra( "value" );

        requestUrl += languageQuery + symbolQuery + valueQuery;

        return new String[] { requestUrl };
    }

    @Override
    protected Response parseResponse( PairedFlagIntent intent, String... raw ) {

        Response response = new Response();

        // A bare "2" gives status 3 and a bare "1" gives status 6; in both cases the raw text is
        // kept as body.
        if (raw[0].equals( "2" )) {
            response.putExtra( "status", 3 );
            response.putExtra( "body", raw[0] );
        } else if (raw[0].equals( "1" )) {
            response.putExtra( "status", 6 );
            response.putExtra( "body", raw[0] );
        } else {

            response.putExtra( "status", 0 );

            ResponseHeader header = new ResponseHeader();
            ArrayList<Parcelable> list = new ArrayList<Parcelable>();

            try {

                // Expected layout is section0#last;pct;time#SYM;name;value|SYM;name;value. The
                // first section is skipped. For example "x#7.8;0.1;t#USD;Dollar;7.8|EUR;Euro;8.5"
                // gives header last=7.8 and two items.
                TokenReader tr = TokenizerFactory.createFor( raw[0], "#" );
                tr.nextToken();

                TokenReader tr2 = TokenizerFactory.createFor( tr.nextToken(), ";" );
                header.putExtra( "last", tr2.nextToken() );
                header.putExtra( "pct_change", tr2.nextToken() );
                header.putExtra( "last_update", tr2.nextToken() );

                tr2 = TokenizerFactory.createFor( tr.nextToken(), "|" );
                while (tr2.hasMoreTokens()) {
                    Intent item = new ForexItem();
                    TokenReader tr3 = TokenizerFactory.createFor( tr2.nextToken(), ";" );
                    item.putExtra( "symbol", tr3.nextToken() );
                    item.putExtra( "name", tr3.nextToken() );
                    item.putExtra( "value", tr3.nextToken() );

                    list.add( item );
                }

            } catch (Exception e) {
                NetUtil.logException( "ForexDownloadTask", e );
            }

            response.putExtra( "header", header );
            response.putParcelableArrayListExtra( "body", list );
        }

        return response;
    }
}
