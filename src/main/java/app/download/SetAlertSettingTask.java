/*
 * Registers a device's alert settings with the server. validateRequest requires four extras.
 * buildUrls composes one URL with fixed alertChannel and DataType values plus the device OS
 * release. parseResponse maps the reply text to a status and always keeps that text as body.
 */
package app.download;

import android.content.Context;
import android.os.Build;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class SetAlertSettingTask extends HttpRequestTask {

    private static final String setAlertUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/setdevicealert.ashx";

    public SetAlertSettingTask(Context context, PairedFlagIntent request, TaskCallback ui, TaskCallback overlay) {
        super(context, request, ui, overlay);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // Every missing extra is logged before returning, so all absent parameters show up in one
        // pass.
        boolean valid = true;

        if(!request.hasExtra("device_token")) {
            NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: device_token");
            valid = false;
        }
        if(!request.hasExtra("member_id")) {
            NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: member_id");
            valid = false;
        }
        if(!request.hasExtra("app_version")) {
            NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: app_version");
            valid = false;
        }
        if(!request.hasExtra("language")) {
            NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: language");
            valid = false;
        }

        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = setAlertUrl;

        url +=      "?alertChannel=3";
        url += "&devicetoken=" + request.getStringExtra("device_token");
        url += "&deviceID=" + request.getStringExtra("device_id");
        // The checksum covers device_id plus a fixed suffix, the same scheme used by the price
        // alert sync request.
        url += "&cs=" + NetUtil.md5(request.getStringExtra("device_id") + "SALT_PLACEHOLDER");
        url += "&memberid=" + request.getStringExtra("member_id");
        url += "&AppVersion=" + request.getStringExtra("app_version");
        // Build.VERSION.RELEASE is the Android version string of the running device, read each
        // time a URL is built.
        url += "&DeviceVersion=" + Build.VERSION.RELEASE;
        url += "&DataType=" + "4";
        url += "&language=" + DateFormats.LANGUAGE_CODES[request.getIntExtra("language", 0)];

        return new String[] { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... bodies) {
        Response response = new Response();

        // The replies "-1", "-998" and "-999" all give status 3. Any other text, including an
        // empty body, gives status 0. In both cases the raw reply is kept as body.
        if (bodies[0].equals("-1")) {
            response.putExtra("status", 3);
            response.putExtra("body", bodies[0]);
        } else if (bodies[0].equals("-998")) {
            response.putExtra("status", 3);
            response.putExtra("body", bodies[0]);
        } else if (bodies[0].equals("-999")) {
            response.putExtra("status", 3);
            response.putExtra("body", bodies[0]);
        } else {
            response.putExtra("status", 0);
            response.putExtra("body", bodies[0]);
        }

        return response;
    }
}
