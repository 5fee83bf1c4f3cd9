/*
 * Syncs price alerts for a device and reads back a JSON result code and message. The request is
 * one GET URL signed with an MD5 checksum of the device id plus a fixed suffix. parseResponse
 * first checks for the short replies "2" and "1", then parses any other body as JSON.
 */
package app.download;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.NetUtil;
import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class PriceAlertSyncTask extends HttpRequestTask {

    private static final String priceAlertUrl = "http://" + AppUrls.mirrorHost + "/apps/data/iphone/aapricealert/syncpricealert.ashx";

    public PriceAlertSyncTask(Context context, PairedFlagIntent request, TaskCallback ui, TaskCallback overlay) {
        super(context, request, ui, overlay);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean valid = true;

        // Only device_id is checked. The method returns false as soon as it is missing.
        if(!request.hasExtra("device_id")) {
            NetUtil.logInfo("PriceAlertSyncDownloadTask", "MISSING PARAMETER: device_id");
            return false;
        }

        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = priceAlertUrl;

        url += "?Language=" + DateFormats.LANGUAGE_CODES[request.getIntExtra("language", 0)];
        url += "&action=" + request.getStringExtra("action");
        url += "&Memberid=" + request.getStringExtra("member_id");
        url += "&deviceid=" + request.getStringExtra("device_id");
        // cs is the MD5 of device_id followed by a fixed suffix, so it changes only when the
        // device id does.
        url += "&cs=" + NetUtil.md5(request.getStringExtra("device_id") + "SALT_PLACEHOLDER");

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

            // Parse response
            try {
                JSONObject jsonObject = new JSONObject(bodies[0]);
                // optInt and optString fall back to 0 and an empty string when Code or Error is
                // absent.
                response.putExtra("response_code", jsonObject.optInt("Code"));
                response.putExtra("message", jsonObject.optString("Error"));
            } catch (JSONException e) {
                // A body that is not a JSON object replaces the earlier status 0 with 3 and is
                // logged. No body extra is stored in that case.
                response.putExtra("status", 3);
                NetUtil.logException("PriceAlertSyncDownloadTask", e);
            }
        }

        return response;
    }
}
