/*
 * Creates, edits and deletes price alerts on a remote service, choosing the host by Flags.DEBUG.
 * buildUrls builds one URL from the action code and adds symbol and alert fields for each action.
 * It also adds an enc_key derived from the environment, the device id and the current minute.
 * parseResponse maps the replies "2" and "1" to statuses 3 and 6 and otherwise reads Code, Error
 * and DeviceID from JSON.
 */
package app.download;

import android.content.Context;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.flags.Flags;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.Util;

public class SetPriceAlertDownloadTask extends HttpRequestTask {

	/**
	 * Fixed at class load from Flags.DEBUG.
	 */
	private static final String priceAlertUrl = "http://" + (Flags.DEBUG ? DateFormats.uatHost : DateFormats.proHost)
			+ "/Snapshot/CMCC/PriceAlert/SetPriceAlert.ashx";

	public SetPriceAlertDownloadTask(final Context context, final PairedFlagIntent request, final TaskCallback successCallback, final TaskCallback errorCallback) {
		super(context, request, successCallback, errorCallback);
	}

	@Override
	protected boolean validateRequest(final PairedFlagIntent request) {
		boolean valid = true;

		// The else-if stops at the first missing parameter, so at most one is logged per call.
		if (!request.hasExtra("language")) {
			NetUtil.logInfo("SetPriceAlertDownloadTask", "MISSING PARAMETER: language");
			valid = false;
		} else if (!request.hasExtra("device_id")) {
			NetUtil.logInfo("SetPriceAlertDownloadTask", "MISSING PARAMETER: device_id");
			valid = false;
		}

		return valid;
	}

	@Override
	protected String[] buildUrls(final PairedFlagIntent request) {
		// Formatted to the minute with the pattern yyyyMMddHHmm, giving twelve digits in the
		// default time zone.
		final String timeParam = new SimpleDateFormat("yyyyMMddHHmm").format(Util.currentTimeWithOffset());
		final String accountId = request.getStringExtra("device_id");

		final StringBuilder builder = new StringBuilder();
		builder.append(priceAlertUrl);
		builder.append("?Language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
		builder.append("&acc_id=" + accountId);
		builder.append("&action=" + request.getStringExtra("action"));
		builder.append("&validationtype=2");
		// The key input is "UAT" or "PRO", then the device id, then the minute stamp, so it
		// changes every minute. The prefix follows the same Flags.DEBUG switch as the host.
		builder.append("&enc_key=" + NetUtil.encrypt((Flags.DEBUG ? "UAT" : "PRO") + accountId + timeParam));
		// A and E send the symbol plus the first alert's type, value, repeat and status. D, ER and
		// DR send the symbol, and ER and DR also send the record id. EM, DM and any other action
		// send nothing more.
		if ("A".equals(request.getStringExtra("action")) || "E".equals(request.getStringExtra("action"))) {
			// %1$05d zero-pads to five digits, e.g. code 700 becomes "00700"; a missing code gives
			// "00000".
			builder.append("&symbol=" + String.format("%1$05d", request.getIntExtra("code", 0)));
			builder.append("&AT1=" + request.getStringExtra("alert_type_1"));
			builder.append("&V1=" + request.getStringExtra("monitor_value_1"));
			builder.append("&R1=" + request.getIntExtra("repeat_1", 0));
			builder.append("&S1=" + request.getIntExtra("status_1", 0));

			// The second alert set is sent only when alert_type_2 is present.
			if (request.getStringExtra("alert_type_2") != null) {
				builder.append("&AT2=" + request.getStringExtra("alert_type_2"));
				builder.append("&V2=" + request.getStringExtra("monitor_value_2"));
				builder.append("&R2=" + request.getIntExtra("repeat_2", 0));
				builder.append("&S2=" + request.getIntExtra("status_2", 0));
			}
		} else if ("D".equals(request.getStringExtra("action"))) {
			builder.append("&symbol=" + String.format("%1$05d", request.getIntExtra("code", 0)));
		} else if ("EM".equals(request.getStringExtra("action")) || "DM".equals(request.getStringExtra("action"))) {
			// no further parameters for these actions
		} else if ("ER".equals(request.getStringExtra("action"))) {
			builder.append("&symbol=" + String.format("%1$05d", request.getIntExtra("code", 0)));
			builder.append("&sid=" + request.getIntExtra("record_id", 0));
		} else if ("DR".equals(request.getStringExtra("action"))) {
			builder.append("&symbol=" + String.format("%1$05d", request.getIntExtra("code", 0)));
			builder.append("&sid=" + request.getIntExtra("record_id", 0));
		}
		return new String[] { builder.toString() };
	}

	@Override
	protected Response parseResponse(final PairedFlagIntent request, final String... rawData) {
		final Response response = new Response();
		NetUtil.logDebug("SetPriceAlertDownloadTask", "rawData:" + rawData[0]);
		if (rawData[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", rawData[0]);
		} else if (rawData[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", rawData[0]);
		} else {

			response.putExtra("status", 0);
			try {
				final JSONObject responseJson = new JSONObject(rawData[0]);
				response.putExtra("response_code", responseJson.optInt("Code"));
				response.putExtra("message", responseJson.optString("Error"));
				// DeviceID is read as a long; optLong returns 0 when it is absent.
				response.putExtra("body", responseJson.optLong("DeviceID"));
			} catch (final JSONException e) {
				// Invalid JSON replaces the status 0 set above with 3.
				response.putExtra("status", 3);
				NetUtil.logException("SetPriceAlertDownloadTask", e);
			}
		}

		return response;

	}

}
