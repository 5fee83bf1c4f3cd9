/*
 * Requests a price alert summary for a member and device, and turns the JSON reply into one
 * PriceAlertSummary. The summary holds counts and last-update strings for the device and aacloud
 * alerts. The cs parameter is an MD5 of the device id plus a fixed salt. Bare "1" and "2" replies
 * become statuses 6 and 3 without parsing.
 */
package app.download;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.PriceAlertSummary;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class PriceAlertSummaryTask extends HttpRequestTask {
	private static final String priceAlertSummaryUrl = "http://" + AppUrls.mirrorHost + "/apps/data/iphone/aapricealert/getpricealertsummary.ashx";

	public PriceAlertSummaryTask(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
		super(context, request, onSuccess, onFailure);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		boolean v = true;
		if (!request.hasExtra("device_id")) {
			NetUtil.logInfo("PriceAlertSummaryDownloadTask", "MISSING PARAMETER: device_id");
			v = false;
		}
		return v;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		String url = priceAlertSummaryUrl;
		url = url + "?Language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)];
		// member_id is not validated. If it is absent, getStringExtra returns null and string
		// concatenation puts the text "null" into the query.
		url = url + "&memberid=" + request.getStringExtra("member_id");
		url = url + "&deviceid=" + request.getStringExtra("device_id");
		// cs depends on both device_id and the salt constant, so changing either one changes the
		// checksum.
		url = url + "&cs=" + NetUtil.md5(request.getStringExtra("device_id") + "CHECKSUM_SALT");
		String[] urls = { url };

		return urls;
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... strs) {
		Response result = new Response();
		if (strs[0].equals("2")) {
			result.putExtra("status", 3);
			result.putExtra("body", strs[0]);
		} else if (strs[0].equals("1")) {
			result.putExtra("status", 6);
			result.putExtra("body", strs[0]);
		} else {
			result.putExtra("status", 0);
			try {
				JSONObject wrapperObj = new JSONObject(strs[0]);
				result.putExtra("response_code", wrapperObj.optInt("Code"));
				result.putExtra("message", wrapperObj.optString("Error"));
				JSONObject dataObj = wrapperObj.optJSONObject("Result");
				// When Result is missing or not an object, no body is stored, so status 0 can
				// arrive without a body.
				if (dataObj != null) {
					PriceAlertSummary data = new PriceAlertSummary();
					data.putExtra("device_price_alert_count", dataObj.optInt("DC"));
					data.putExtra("aacloud_price_alert_count", dataObj.optInt("AACC"));
					data.putExtra("device_price_alert_last_update", dataObj.optString("DLU"));
					data.putExtra("aacloud_price_alert_last_update", dataObj.optString("AACLU"));
					result.putExtra("body", data);
				}
			} catch (JSONException e) {
				// Only the JSONObject constructor can throw here, because the opt calls return
				// defaults. A failure therefore leaves just status 3, with no response_code or
				// message.
				result.putExtra("status", 3);
				NetUtil.logException("PriceAlertSummaryDownloadTask", e);
			}
		}
		return result;
	}

}
