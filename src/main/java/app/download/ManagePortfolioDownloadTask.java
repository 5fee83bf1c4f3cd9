/*
 * Sends one portfolio operation, chosen by the type_id extra, and returns the server's raw reply
 * with a mapped status. type_id 1 to 6 selects which extras validateRequest requires and which
 * query buildUrls writes. buildUrls sends action 1, 2 or 3 for types 1 to 3, and 7, 8 or 9 for
 * types 4 to 6. parseResponse maps a few literal error replies to status codes and otherwise
 * reports success. Both validateRequest and buildUrls switch on the same type_id, so a new
 * operation needs a case in each.
 */
package app.download;

import android.content.Context;

import com.valletro.mwinner.AppUrls;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.config.NetUtil;

public class ManagePortfolioDownloadTask extends HttpRequestTask {

    public static final String portfolioUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/manageportfolio.ashx";

    public ManagePortfolioDownloadTask( Context context, PairedFlagIntent intent,
                                        TaskCallback uiCallback, TaskCallback syncCallback) {

        super( context, intent, uiCallback, syncCallback );
    }

    @Override
    protected boolean validateRequest( PairedFlagIntent intent ) {

        // type_id defaults to 0. Types outside 1 to 6 match no case and pass validation with no
        // checks.
        switch (intent.getIntExtra( "type_id", 0 )) {

            // Type 1 needs member_id and portfolio_name, the two values its query carries.
            case 1:

                if (!intent.hasExtra( "member_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: member_id" );
                    return false;
                }

                if (!intent.hasExtra( "portfolio_name" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: portfolio_name" );
                    return false;
                }

                break;

            // Type 2 adds portfolio_id to type 1's requirements, matching the pid it sends.
            case 2:

                if (!intent.hasExtra( "member_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: member_id" );
                    return false;
                }

                if (!intent.hasExtra( "portfolio_name" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: portfolio_name" );
                    return false;
                }

                if (!intent.hasExtra( "portfolio_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: portfolio_id" );
                    return false;
                }

                break;

            // Type 3 needs only member_id and portfolio_id.
            case 3:

                if (!intent.hasExtra( "member_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: member_id" );
                    return false;
                }

                if (!intent.hasExtra( "portfolio_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: portfolio_id" );
                    return false;
                }

                break;

            // Type 4 requires six extras; each one is written into the action=7 query.
            case 4:

                if (!intent.hasExtra( "member_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: member_id" );
                    return false;
                }

                if (!intent.hasExtra( "portfolio_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: portfolio_id" );
                    return false;
                }

                if (!intent.hasExtra( "code" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: code" );
                    return false;
                }

                if (!intent.hasExtra( "entry" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: entry" );
                    return false;
                }

                if (!intent.hasExtra( "share" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: share" );
                    return false;
                }

                if (!intent.hasExtra( "pos" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: pos" );
                    return false;
                }

                break;

            // Type 5 checks the same six extras as type 4. The seq_id it also sends is not checked
            // and is read with a default of 0.
            case 5:

                if (!intent.hasExtra( "member_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: member_id" );
                    return false;
                }

                if (!intent.hasExtra( "portfolio_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: portfolio_id" );
                    return false;
                }

                if (!intent.hasExtra( "code" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: code" );
                    return false;
                }

                if (!intent.hasExtra( "entry" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: entry" );
                    return false;
                }

                if (!intent.hasExtra( "share" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: share" );
                    return false;
                }

                if (!intent.hasExtra( "pos" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: pos" );
                    return false;
                }

                break;

            // Type 6 checks member_id, portfolio_id and code. seq_id is read with a default of 0,
            // as in type 5.
            case 6:

                if (!intent.hasExtra( "member_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: member_id" );
                    return false;
                }

                if (!intent.hasExtra( "portfolio_id" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: portfolio_id" );
                    return false;
                }

                if (!intent.hasExtra( "code" )) {
                    NetUtil.logInfo( tag, "MISSING PARAMETER: code" );
                    return false;
                }

                break;
        }

        return true;
    }

    @Override
    protected String[] buildUrls( PairedFlagIntent intent ) {

        StringBuilder urlBuilder = new StringBuilder();
        // The query is appended after the base URL. For a type_id with no case, only the bare
        // portfolioUrl is returned.
        urlBuilder.append( portfolioUrl );

        switch (intent.getIntExtra( "type_id", 0 )) {

            case 1:

                // Portfolio name and member id are appended as they are; combine=0 and action=1
                // are fixed for this type.
                urlBuilder.append( "?pname=" + intent.getStringExtra( "portfolio_name" ) );
                urlBuilder.append( "&memberid=" + intent.getStringExtra( "member_id" ) );
                urlBuilder.append( "&combine=0&action=1" );

                break;

            case 2:

                urlBuilder.append( "?memberid=" + intent.getStringExtra( "member_id" ) );
                // portfolio_id is read as an int with default 0, so only an int-valued extra
                // reaches the query.
                urlBuilder.append( "&pid=" + intent.getIntExtra( "portfolio_id", 0 ) );
                urlBuilder.append( "&pname=" + intent.getStringExtra( "portfolio_name" ) );
                urlBuilder.append( "&action=2&combine=0&real=2" );

                break;

            case 3:

                urlBuilder.append( "?memberid=" + intent.getStringExtra( "member_id" ) );
                urlBuilder.append( "&pid=" + intent.getIntExtra( "portfolio_id", 0 ) );
                urlBuilder.append( "&action=3" );

                break;

            case 4:

                urlBuilder.append( "?pid=" + intent.getIntExtra( "portfolio_id", 0 ) );
                urlBuilder.append( "&memberid=" + intent.getStringExtra( "member_id" ) );
                // code is sent as the symbol parameter. entry is a float, so for example 12.5 is
                // written as "12.5" and a default 0 as "0.0".
                urlBuilder.append( "&symbol=" + intent.getIntExtra( "code", 0 ) );
                urlBuilder.append( "&entry=" + intent.getFloatExtra( "entry", 0 ) );
                urlBuilder.append( "&shares=" + intent.getIntExtra( "share", 0 ) );
                urlBuilder.append( "&pos=" + intent.getIntExtra( "pos", 0 ) );
                urlBuilder.append( "&action=7" );

                break;

            case 5:

                urlBuilder.append( "?pid=" + intent.getIntExtra( "portfolio_id", 0 ) );
                urlBuilder.append( "&memberid=" + intent.getStringExtra( "member_id" ) );
                urlBuilder.append( "&symbol=" + intent.getIntExtra( "code", 0 ) );
                urlBuilder.append( "&entry=" + intent.getFloatExtra( "entry", 0 ) );
                urlBuilder.append( "&shares=" + intent.getIntExtra( "share", 0 ) );
                urlBuilder.append( "&pos=" + intent.getIntExtra( "pos", 0 ) );
                // Same parameters as type 4 plus seq_id, with action 8.
                urlBuilder.append( "&seq_id=" + intent.getIntExtra( "seq_id", 0 ) );
                urlBuilder.append( "&action=8" );

                break;

            case 6:

                // Type 6 sends no entry, shares or pos; it identifies the row by symbol and seq_id
                // with action 9.
                urlBuilder.append( "?memberid=" + intent.getStringExtra( "member_id" ) );
                urlBuilder.append( "&pid=" + intent.getIntExtra( "portfolio_id", 0 ) );
                urlBuilder.append( "&symbol=" + intent.getIntExtra( "code", 0 ) );
                urlBuilder.append( "&seq_id=" + intent.getIntExtra( "seq_id", 0 ) );
                urlBuilder.append( "&action=9" );

                break;
        }

        return new String[] { urlBuilder.toString() };
    }

    @Override
    protected Response parseResponse( PairedFlagIntent intent, String... raw ) {

        Response response = new Response();

        // Replies "0", "-998" and "-999" give status 3, "-101" gives 11, and "-102" or "-103" give
        // 5. Any other text, such as "15", counts as success (0).
        if (raw[0].equals( "0" ) || raw[0].equals( "-998" ) || raw[0].equals( "-999" )) {
            response.putExtra( "status", 3 );
        } else if (raw[0].equals( "-101" )) {
            response.putExtra( "status", 11 );
        } else if (raw[0].equals( "-102" ) || raw[0].equals( "-103" )) {
            response.putExtra( "status", 5 );
        } else {
            response.putExtra( "status", 0 );
        }

        // The raw reply is always returned as body, whichever status was chosen.
        response.putExtra( "body", raw[ 0 ] );

        return response;
    }
}
