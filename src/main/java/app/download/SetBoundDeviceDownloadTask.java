/*
 * Registers a device id for a member on a remote service and reads back a bound-validity code.
 * buildUrls adds an MD5 checksum of the device id to its single URL. parseResponse maps the
 * literal replies "2" and "1" to statuses 3 and 6 and reads any other reply as JSON.
 */
package app.download;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class SetBoundDeviceDownloadTask extends HttpRequestTask {

	/**
	 * Uses AppUrls.mirrorHost rather than the mainHost the other tasks use.
	 */
	private static final String setBoundUrl = "http://" + AppUrls.mirrorHost + "/apps/data/iphone/aapricealert/setbounddevice.ashx";

	public SetBoundDeviceDownloadTask(final Context context, final PairedFlagIntent request, final TaskCallback successCallback, final TaskCallback errorCallback) {
		super(context, request, successCallback, errorCallback);
	}

	@Override
	protected boolean validateRequest(final PairedFlagIntent request) {
		boolean valid = true;

		if (!request.hasExtra("device_id")) {
			NetUtil.logInfo("SetBoundDeviceDownloadTask", "MISSING PARAMETER: device_id");
			valid = false;
		}

		return valid;
	}

	@Override
	protected String[] buildUrls(final PairedFlagIntent request) {
		final StringBuilder builder = new StringBuilder();

		builder.append(setBoundUrl);
		// Only device_id is validated; a missing language defaults to index 0.
		builder.append("?Language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
		builder.append("&Memberid=" + request.getStringExtra("member_id"));
		builder.append("&deviceid=" + request.getStringExtra("device_id"));
		// cs is the MD5 of device_id followed by a fixed suffix.
		builder.append("&cs=" + NetUtil.md5(request.getStringExtra("device_id") + "CHECKSUM_SALT_PLACEHOLDER"));

		return new String[] { builder.toString() };
	}

	@Override
	protected Response parseResponse(final PairedFlagIntent request, final String... rawData) {
		final Response response = new Response();
		if (rawData[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", rawData[0]);
		} else if (rawData[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", rawData[0]);
		}else {
			response.putExtra("status", 0);
			try {
				final JSONObject responseJson = new JSONObject(rawData[0]);
				response.putExtra("response_code", responseJson.optInt("Code"));
				final JSONObject jsonResult = responseJson.optJSONObject("Result");
				response.putExtra("message", responseJson.optString("Error"));
				// Result is optional: without it body stays unset, while response_code and message
				// are still filled.
				if (jsonResult != null) {
					response.putExtra("body", jsonResult.optInt("ValidBound"));
				}
			} catch (final JSONException e) {
				// A reply that is not valid JSON replaces the status 0 set above with 3.
				response.putExtra("status", 3);
				NetUtil.logException("SetBoundDeviceDownloadTask", e);
			}
		}
		
		return response;
	}
}
