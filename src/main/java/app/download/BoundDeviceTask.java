/*
 * Asks the server whether a device ID is bound. It builds one signed GET URL from the request's
 * extras and turns the text reply into a Response. The base class passes the request through
 * validateRequest, then buildUrls, then parseResponse. Because only one URL is built, resultParts
 * holds a single element. The bare replies "2" and "1" become status 3 and 6, and any other reply
 * is read as JSON.
 */
package app.download;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.valletro.mwinner.AppUrls;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;

public class BoundDeviceTask extends HttpRequestTask {

    /**
     * The host comes from AppUrls.mirrorHost and is read once, when the class loads.
     */
    private static final String BOUND_DEVICE_URL = "http://" + AppUrls.mirrorHost + "/apps/data/iphone/aapricealert/getbounddeviceinfo.ashx";

    public BoundDeviceTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback defaultCallback) {
        super(context, request, callback, defaultCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean valid = true;
        // Only device_id is checked. In buildUrls, language falls back to index 0 and member_id is
        // read without a check.
        if (!request.hasExtra("device_id")) {
            NetUtil.logInfo("BoundDeviceDownloadTask", "MISSING PARAMETER: device_id");
            valid = false;
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = BOUND_DEVICE_URL;
        String language = "?Language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)];
        String member_id = "&mbr_id=" + request.getStringExtra("member_id");
        String device_id = "&deviceid=" + request.getStringExtra("device_id");
        // cs is the NetUtil.md5 digest of the device ID with a fixed suffix appended. It has to be
        // computed from the same device ID that deviceid carries.
        String cs = "&cs=" + NetUtil.md5(request.getStringExtra("device_id") + "AAID_SALT_PLACEHOLDER");
        return new String[]{url + language + member_id + device_id + cs};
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
            // Any other reply is parsed as JSON. Code and Error go to response_code and message,
            // and Result.ValidBound becomes the body. optInt gives 0 when a key is missing, and
            // when Result itself is absent no body is stored.
            response.putExtra("status", 0);
            try {
                JSONObject object = new JSONObject(resultParts[0]);
                response.putExtra("response_code", object.optInt("Code"));
                response.putExtra("message", object.optString("Error"));
                JSONObject subObj = object.optJSONObject("Result");
                if (subObj != null) {
                    response.putExtra("body", subObj.optInt("ValidBound"));
                }
            } catch (JSONException e) {
                // Malformed JSON turns status 0 into 3, the same code as a bare "2" reply. No body
                // is set on this path.
                response.putExtra("status", 3);
                NetUtil.logException("BoundDeviceDownloadTask", e);
            }
        }
        return response;
    }
}
