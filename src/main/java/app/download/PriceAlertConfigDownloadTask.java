/*
 * Fetches the price-alert setup for one device account, optionally for one symbol, and turns the
 * JSON reply into a list of AlertItem entries. validateRequest requires only device_id. buildUrls
 * adds language, the account id and an encrypted key made from a mode prefix, the account id and
 * the current minute. parseResponse first checks for the literal replies "2" and "1", then reads
 * the JSON object. Each symbol becomes one AlertItem holding parallel arrays, one slot per alert.
 */
package app.download;

import android.content.Context;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valletro.mwinner.Util;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.flags.Flags;
import app.model.AlertItem;
import app.model.PairedFlagIntent;
import app.model.Response;

public class PriceAlertConfigDownloadTask extends HttpRequestTask {

    private static final String priceAlertConfigUrl;

    static {
        String host = Flags.DEBUG ? DateFormats.uatHost : DateFormats.proHost;
        priceAlertConfigUrl = "http://" + host + "/Snapshot/CMCC/PriceAlert/GetPriceAlertConfig.ashx";
    }

    public PriceAlertConfigDownloadTask( Context context, PairedFlagIntent intent,
                                         TaskCallback uiCallback, TaskCallback syncCallback ) {

        super( context, intent, uiCallback, syncCallback );
    }

    @Override
    protected boolean validateRequest( PairedFlagIntent intent ) {

        boolean isIntentValid = true;

        // language and code are optional: language defaults to index 0 and code 0 omits the symbol
        // parameter.
        if (!intent.hasExtra( "device_id" )) {
            NetUtil.logInfo( "PriceAlertConfigDownloadTask", "MISSING PARAMETER: device_id" );
            isIntentValid = false;
        }

        return isIntentValid;
    }

    @Override
    protected String[] buildUrls( PairedFlagIntent intent ) {

        StringBuilder urlBuilder = new StringBuilder();

        // The minute-precision time from the offset-adjusted clock is part of the encrypted key
        // below.
        String currentTime = new SimpleDateFormat( "yyyyMMddHHmm" ).format( Util.currentTimeWithOffset() );

        String accID = intent.getStringExtra( "device_id" );

        urlBuilder.append( priceAlertConfigUrl );

        urlBuilder.append( "?Language=" + DateFormats.languageNames[ intent.getIntExtra( "language", 0 ) ] );
        urlBuilder.append( "&acc_id=" + accID );
        // Validation type 2 is always used here, so the key always covers prefix + acc_id + time,
        // e.g. "UAT" + "a1" + the 12-digit time.
        urlBuilder.append( "&validationtype=2" );

        String prefix = Flags.DEBUG ? "UAT" : "PRO";

        urlBuilder.append( "&enc_key=" + NetUtil.encrypt( prefix + accID + currentTime ) );

        // A code of 0 or no code leaves the request for all symbols; any other code is formatted
        // by Util.formatNumberNoGrouping with width 5.
        if (intent.getIntExtra( "code", 0 ) != 0) {
            urlBuilder.append( "&symbol=" + Util.formatNumberNoGrouping( intent.getIntExtra( "code", 0 ), 5, false ) );
        }

        return new String[] { urlBuilder.toString() };
    }

    @Override
    protected Response parseResponse( PairedFlagIntent intent, String... raw ) {

        Response response = new Response();

        // Literal "2" gives status 3 and "1" gives status 6, with the raw text as body; JSON is
        // parsed only in the other case.
        if (raw[0].equals( "2" )) {
            response.putExtra( "status", 3 );
            response.putExtra( "body", raw[0] );
        } else if (raw[0].equals( "1" )) {
            response.putExtra( "status", 6 );
            response.putExtra( "body", raw[0] );
        } else {
            response.putExtra( "status", 0 );

            try {

                JSONObject jsonBody = new JSONObject( raw[ 0 ] );

                // org.json opt getters return 0 or "" for missing keys, so absent fields show up
                // as zero or empty values rather than errors.
                response.putExtra( "response_code", jsonBody.optInt( "Code" ) );
                response.putExtra( "message", jsonBody.optString( "Error" ) );
                response.putExtra( "header", jsonBody.optInt( "OverallStatus" ) );

                ArrayList<Parcelable> list = new ArrayList<Parcelable>();

                JSONArray jsonSymbols = jsonBody.optJSONArray( "Result" );

                // With no Result array, body becomes an empty list and status stays 0.
                if (jsonSymbols != null) {
                    for (int i = 0; i < jsonSymbols.length(); i++) {

                        AlertItem item = new AlertItem();

                        JSONObject jsonSymbol = jsonSymbols.optJSONObject( i );

                        item.putExtra( "symbol", jsonSymbol.optString( "Symbol" ) );
                        item.putExtra( "name", jsonSymbol.optString( "Name" ) );
                        item.putExtra( "last_update", jsonSymbol.optString( "LastUpdate" ) );
                        item.putExtra( "editable", jsonSymbol.optInt( "Editable" ) );

                        // A missing Content array is replaced with an empty one, so total is 0 and
                        // all six arrays have length 0.
                        JSONArray jsonAlerts = jsonSymbol.optJSONArray( "Content" );
                        if (jsonAlerts == null) {
                            jsonAlerts = new JSONArray();
                        }
                        item.putExtra( "total", jsonAlerts.length() );

                        // Index j refers to the same alert in every array. With two alerts,
                        // ids[1], value[1] and the other [1] slots all describe the second one.
                        int[] ids = new int[jsonAlerts.length()];
                        int[] repeat = new int[jsonAlerts.length()];
                        int[] status = new int[jsonAlerts.length()];
                        int[] priceMatched = new int[jsonAlerts.length()];
                        String[] alertType = new String[jsonAlerts.length()];
                        float[] value = new float[jsonAlerts.length()];

                        for (int j = 0; j < jsonAlerts.length(); j++) {

                            JSONObject jsonAlert = jsonAlerts.optJSONObject( j );

                            ids[j] = jsonAlert.optInt( "ID" );
                            repeat[j] = jsonAlert.optInt( "Repeat" );
                            status[j] = jsonAlert.optInt( "Status" );
                            priceMatched[j] = jsonAlert.optInt( "PriceMatched" );
                            alertType[j] = jsonAlert.optString( "AlertType" );
                            // optDouble gives NaN for a missing Value, and the cast keeps it NaN
                            // as a float.
                            value[j] = (float) jsonAlert.optDouble( "Value" );
                        }

                        item.putExtra( "id", ids );
                        item.putExtra( "repeat", repeat );
                        item.putExtra( "status", status );
                        item.putExtra( "price_matched", priceMatched );
                        item.putExtra( "alert_type", alertType );
                        item.putExtra( "value", value );

                        list.add( item );
                    }
                }

                response.putExtra( "body", list );

            } catch (JSONException e) {

                // Malformed JSON changes the status to 3. Extras already put, such as
                // response_code, stay on the response, but body is not set.
                response.putExtra( "status", 3 );

                NetUtil.logException( "PriceAlertConfigDownloadTask", e );
            }
        }

        return response;
    }
}
