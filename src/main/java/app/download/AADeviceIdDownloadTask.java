/*
 * Requests a device id by sending language, device and app details in one GET URL to one of two
 * hosts picked at random, then reads the DeviceID field from the JSON reply. The bodies "2" and
 * "1" pass through with status 3 and 6, and any other body is parsed as JSON with status 0.
 */
package app.download;

import android.content.Context;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

@Deprecated
public class AADeviceIdDownloadTask extends HttpRequestTask {
	private final static String deviceIdUrl = "http://" + AppUrls.chartHost + "/apps/getaadeviceid.ashx";
	private final static String deviceIdBackupUrl = "http://" + DateFormats.backupHost + "/apps/getaadeviceid.ashx";

	public AADeviceIdDownloadTask(Context context, PairedFlagIntent requestIntent, TaskCallback uiCallback, TaskCallback iClassCallback) {
		super(context, requestIntent, uiCallback, iClassCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent requestIntent) {
		boolean valid = true;
		if (!requestIntent.hasExtra("language")) {
			NetUtil.logInfo("AADeviceIDDownloadTask", "MISSING PARAMETER: language");
			valid = false;
		}
		return valid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent requestIntent) {
		final StringBuilder builder = new StringBuilder();
		// SecureRandom.nextInt(2) yields 0 or 1, so each call goes to the chart host or the backup
		// host with equal odds.
		if (new SecureRandom().nextInt(2) == 0)
			builder.append(deviceIdUrl);
		else
			builder.append(deviceIdBackupUrl);
		// The language extra is an index into DateFormats.languageCodes and must lie within that
		// array.
		builder.append("?Language=" + DateFormats.languageCodes[requestIntent.getIntExtra("language", 0)]);
		// device_id and its checksum are sent only when that extra is present. The remaining
		// extras are appended without a check, so an absent one is written as the text null.
		if (requestIntent.getStringExtra("device_id") != null) {
			builder.append("&deviceid=" + requestIntent.getStringExtra("device_id"));
			builder.append("&cs=" + NetUtil.md5(requestIntent.getStringExtra("device_id") + "CHECKSUM_SALT"));
		}
		builder.append("&devicetoken=" + requestIntent.getStringExtra("device_token"));
		builder.append("&Alertchannel=3");
		builder.append("&Deviceversion=" + requestIntent.getStringExtra("device_version"));
		builder.append("&Appversion=" + requestIntent.getStringExtra("app_version"));
		builder.append("&info=" + requestIntent.getStringExtra("info"));
		return new String[] { builder.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent requestIntent, String... responseBodies) {
		final Response response = new Response();
		if (responseBodies[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", responseBodies[0]);
		} else if (responseBodies[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", responseBodies[0]);
		} else {
			response.putExtra("status", 0);
			try {
				final JSONObject jsonObject = new JSONObject(responseBodies[0]);
				response.putExtra("response_code", jsonObject.optInt("Code"));
				response.putExtra("message", jsonObject.optString("Error"));
				// body holds the DeviceID text, empty when the field is missing, alongside the
				// server's Code and Error values.
				response.putExtra("body", jsonObject.optString("DeviceID"));
			} catch (JSONException e) {
				response.putExtra("status", 3);
				NetUtil.logException("AADeviceIDDownloadTask", e);
			}
		}
		return response;
	}

}
