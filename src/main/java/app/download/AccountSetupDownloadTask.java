/*
 * Asks the server to set up or validate an account and turns its reply into a status code.
 * validateRequest stops at the first of four required extras that is missing. buildUrls adds
 * account fields and an encrypted key to one request URL; the key is built from a mode prefix,
 * identity fields and the current minute. parseResponse reads the reply as key/value config and
 * maps ResCode to a status number. The three overrides share only the static URL and read the same
 * intent.
 */
package app.download;

import android.content.Context;

import java.text.SimpleDateFormat;

import com.valletro.mwinner.Util;

import app.config.NetUtil;
import app.config.ConfigStore;
import app.config.DateFormats;
import app.config.TaskCallback;
import app.flags.Flags;
import app.model.PairedFlagIntent;
import app.model.Response;

public class AccountSetupDownloadTask extends HttpRequestTask {

    private static final String accountSetupUrl;

    static {
        String host = Flags.DEBUG ? DateFormats.uatHost : DateFormats.proHost;
        accountSetupUrl = "http://" + host + "/Snapshot/CMCC/MobileApp/SetAcctInfo.ashx";
    }

    public AccountSetupDownloadTask( Context context, PairedFlagIntent intent,
                                     TaskCallback uiCallback, TaskCallback syncCallback ) {

        super( context, intent, uiCallback, syncCallback );
    }

    @Override
    protected boolean validateRequest( PairedFlagIntent intent ) {

        // Checks return at the first missing extra, so only one missing parameter is logged per
        // call. device_id is not required: buildUrls uses its absence to pick validation type 1.
        if (!intent.hasExtra( "action" )) {
            NetUtil.logInfo( "AccountSetupDownloadTask", "MISSING PARAMETER: action" );
            return false;
        }

        if (!intent.hasExtra( "acc_type" )) {
            NetUtil.logInfo( "AccountSetupDownloadTask", "MISSING PARAMETER: acc_type" );
            return false;
        }

        if (!intent.hasExtra( "login_id" )) {
            NetUtil.logInfo( "AccountSetupDownloadTask", "MISSING PARAMETER: login_id" );
            return false;
        }

        if (!intent.hasExtra( "device_token" )) {
            NetUtil.logInfo( "AccountSetupDownloadTask", "MISSING PARAMETER: device_token" );
            return false;
        }

        return true;
    }

    @Override
    protected String[] buildUrls( PairedFlagIntent intent ) {

        StringBuilder urlBuilder = new StringBuilder();

        // Minute precision ("yyyyMMddHHmm"), taken from the offset-adjusted clock; the same string
        // goes into enc_key below.
        String currentTime = new SimpleDateFormat( "yyyyMMddHHmm" ).format( Util.currentTimeWithOffset() );

        // Defaults of 1 only matter if the extra holds some other type, since validateRequest has
        // already checked that both keys are present.
        int action = intent.getIntExtra( "action", 1 );
        int accType = intent.getIntExtra( "acc_type", 1 );
        String accID = intent.getStringExtra( "device_id" );
        String loginID = intent.getStringExtra( "login_id" );
        String deviceToken = intent.getStringExtra( "device_token" );

        urlBuilder.append( accountSetupUrl );

        urlBuilder.append( "?action=" + action );
        urlBuilder.append( "&acc_type=" + accType );
        urlBuilder.append( "&login_id=" + loginID );
        urlBuilder.append( "&channel=3" );
        urlBuilder.append( "&device=" + deviceToken );

        String prefix = Flags.DEBUG ? "UAT" : "PRO";

        // With no device_id (null or ""), the key covers prefix, acc_type and login_id. With PRO,
        // acc_type 2 and login "u1", the encrypt input is "PRO2u1" followed by the 12-digit time.
        // Otherwise acc_id is sent and the key covers prefix, acc_id and the time.
        if (accID == null || accID.equals("")) {
            urlBuilder.append( "&validationtype=1" );
            urlBuilder.append( "&enc_key=" + NetUtil.encrypt( prefix + accType + loginID + currentTime ) );
        } else {
            urlBuilder.append( "&acc_id=" + accID );
            urlBuilder.append( "&validationtype=2" );
            urlBuilder.append( "&enc_key=" + NetUtil.encrypt( prefix + accID + currentTime ) );
        }

        return new String[] { urlBuilder.toString() };
    }

    @Override
    protected Response parseResponse( PairedFlagIntent intent, String... raw ) {

        Response response = new Response();

        try {
            // Any failure, including a non-numeric ResCode in parseInt, is caught below and
            // returns a Response with no status extra.
            ConfigStore config = new ConfigStore( raw[ 0 ] );

            if (config.get( "ResCode" ) != null) {

                int responseCode = Integer.parseInt( config.get( "ResCode" ) );

                // 100 maps to status 0 with AccID as body, or "" if absent; 201 maps to 11, 102 to
                // 8 and 999 to 3; any other code maps to 5.
                switch (responseCode) {
                    case 100:
                        response.putExtra( "status", 0 );
                        response.putExtra( "body", config.getOrDefault( "AccID", "" ) );
                        break;
                    case 201:
                        response.putExtra( "status", 11 );
                        break;
                    case 102:
                        response.putExtra( "status", 8 );
                        break;
                    case 999:
                        response.putExtra( "status", 3 );
                        break;
                    default:
                        response.putExtra( "status", 5 );
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
}
