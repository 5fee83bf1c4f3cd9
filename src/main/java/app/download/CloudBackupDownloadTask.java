/*
 * Sends a device's code list to the cloud backup endpoint and reads back a JSON result code.
 * validateRequest rejects the intent unless device_id, type_id and code_list are present.
 * buildUrls packs those extras, plus member_id and a checksum, into one GET URL. parseResponse
 * turns the JSON reply in pages[0] into a Response carrying status and response_code.
 */
package app.download;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.AppUrls;

public class CloudBackupDownloadTask extends HttpRequestTask {

    /**
     * Built once at class load from AppUrls.mainHost; buildUrls appends the query parameters for
     * each request.
     */
    private static final String cloudBackupUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/AACloud/SetAACloud.ashx";

    public CloudBackupDownloadTask(Context context, PairedFlagIntent sourceIntent, TaskCallback backgroundCallback, TaskCallback foregroundCallback) {
        super(context, sourceIntent, backgroundCallback, foregroundCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent intent) {
        // The checks run in order and return at the first missing extra, so only that one is
        // logged.
        if (!intent.hasExtra("device_id")) {
            NetUtil.logInfo("AACloudBackupDownloadTask", "MISSING PARAMETER: device_id");
            return false;
        }
        if (!intent.hasExtra("type_id")) {
            NetUtil.logInfo("AACloudBackupDownloadTask", "MISSING PARAMETER: type_id");
            return false;
        }
        if (!intent.hasExtra("code_list")) {
            NetUtil.logInfo("AACloudBackupDownloadTask", "MISSING PARAMETER: code_list");
            return false;
        }
        return true;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent intent) {
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(cloudBackupUrl);
        urlBuilder.append("?deviceid=").append(intent.getStringExtra("device_id"));
        // Checksum over the device id and a fixed salt
        urlBuilder.append("&cs=").append(NetUtil.md5(intent.getStringExtra("device_id") + "YOUR_CHECKSUM_SALT"));
        urlBuilder.append("&memberid=").append(intent.getStringExtra("member_id"));
        urlBuilder.append("&type=").append(intent.getStringExtra("type_id"));
        try {
            // code_list is URL-encoded as UTF-8 because it is placed in a query string; the other
            // values are appended as they are.
            urlBuilder.append("&content=").append(NetUtil.urlEncode(intent.getStringExtra("code_list"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // ignore (never happen)
        }

        return new String[] {urlBuilder.toString()};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent intent, String... pages) {
        Response response = new Response();
        try {
            JSONObject jo = new JSONObject(pages[0]);
            // optInt yields 0 when Code is absent or not numeric, so such a reply takes the
            // non-100 branch and gets status 5 with the Error text.
            int code = jo.optInt("Code");
            response.putExtra("response_code", code);
            if (code == 100) {
                response.putExtra("status", 0);
            } else {
                response.putExtra("status", 5);
                response.putExtra("body", jo.optString("Error"));
            }
        } catch (Exception e) {
            response.putExtra("status", 3);
            NetUtil.logException("AACloudBackupDownloadTask", e);
        }
        return response;
    }
}
