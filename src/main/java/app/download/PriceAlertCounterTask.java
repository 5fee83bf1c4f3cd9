/*
 * Asks the price-alert service how many alerts a device has and returns that count. Flags.DEBUG
 * selects the host. The same flag picks the "UAT" or "PRO" prefix passed into NetUtil.encrypt for
 * enc_key, so the key is always built for the host it is sent to. parseResponse treats "2" and "1"
 * like the other tasks and otherwise reads a JSON object.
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

public class PriceAlertCounterTask extends HttpRequestTask {
	private static final String priceAlertCounterUrl =
			"http://" + (Flags.DEBUG ? DateFormats.uatHost : DateFormats.proHost)
					+ "/Snapshot/CMCC/PriceAlert/GetPriceAlertCounter.ashx";

	public PriceAlertCounterTask(Context cxt, PairedFlagIntent request, TaskCallback handler,
			TaskCallback errorHandler) {
		super(cxt, request, handler, errorHandler);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		// device_id is checked only when language is present, so at most one missing parameter is
		// logged.
		boolean validated = true;
		if (!request.hasExtra("language")) {
			validated = false;
			NetUtil.logInfo("PriceAlertCounterDownloadTask",
					"MISSING PARAMETER: language");
		} else if (!request.hasExtra("device_id")) {
			validated = false;
			NetUtil.logInfo("PriceAlertCounterDownloadTask",
					"MISSING PARAMETER: device_id");
		}

		return validated;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		StringBuilder urls = new StringBuilder();
		// The timestamp has minute resolution and comes from Util.currentTimeWithOffset, so
		// enc_key changes every minute and follows that offset clock.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
		String currentTime = formatter.format(Util.currentTimeWithOffset());
		String deviceId = request.getStringExtra("device_id");
		{
			// enc_key is built by concatenating the environment prefix, the device id and the
			// timestamp, in that order, and passing the result to NetUtil.encrypt.
			urls.append(priceAlertCounterUrl).append(
					"?Language=" + DateFormats.languageCodes[request.getIntExtra(
							"language", 0)])
					.append("&acc_id=" + deviceId).append("&validationtype=2").append(
					"&enc_key="
							+ NetUtil.encrypt((Flags.DEBUG ? "UAT" : "PRO") + deviceId + currentTime));
		}
		return new String[] { urls.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... responses) {
		Response response = new Response();

		if (responses[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", responses[0]);
			return response;
		} else if (responses[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", responses[0]);
			return response;
		} else {
			response.putExtra("status", 0);

			try {
				JSONObject resultObject = new JSONObject(responses[0]);
				// optInt and optString return 0 and an empty string for missing fields, so a reply
				// without PriceAlertCount gives a body of 0.
				response.putExtra("response_code", resultObject.optInt("Code"));
				response.putExtra("message", resultObject.optString("Error"));
				response.putExtra("body", resultObject.optInt("PriceAlertCount"));
			} catch (JSONException e) {
				// Malformed JSON replaces status 0 with 3 and leaves no body.
				response.putExtra("status", 3);
				NetUtil.logException("PriceAlertCounterDownloadTask", e);
			}
		}
		return response;
	}
}
