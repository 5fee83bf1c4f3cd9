/*
 * Requests the price alert history for one device and maps the JSON reply into a list of AlertItem
 * objects. Flags.DEBUG picks both the host and the "UAT" or "PRO" prefix inside the encrypted key,
 * so one flag keeps the two in step. A bare reply of "1" or "2" skips JSON parsing and is returned
 * as status 6 or 3.
 */
package app.download;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.flags.Flags;
import app.model.AlertItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.Util;

public class PriceAlertHistoryTask extends HttpRequestTask {
	private static final String URL = "http://" + (Flags.DEBUG ? DateFormats.uatHost : DateFormats.proHost) + "/Snapshot/CMCC/PriceAlert/GetPriceAlertHist.ashx";

	public PriceAlertHistoryTask(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
		super(context, request, onSuccess, onFailure);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		boolean v = true;
		// Only device_id is required; language is optional and falls back to index 0 in buildUrls.
		if (!request.hasExtra("device_id")) {
			NetUtil.logInfo("PriceAlertHistoryDownloadTask", "MISSING PARAMETER: device_id");
			v = false;
		}
		return v;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		StringBuilder s = new StringBuilder();
		s.append(URL);
		// The timestamp has minute precision and is taken from Util.currentTimeWithOffset rather
		// than the raw clock, so enc_key changes once a minute.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		String dateTime = df.format(Util.currentTimeWithOffset()); // timestamp
		String deviceId = request.getStringExtra("device_id");
		s.append("?Language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
		s.append("&acc_id=" + deviceId);
		s.append("&validationtype=2");
		// The encrypted input is the environment prefix, then the device id, then the 12-digit
		// yyyyMMddHHmm timestamp, for example "PRO" + deviceId + dateTime.
		s.append("&enc_key=" + NetUtil.encrypt((Flags.DEBUG ? "UAT" : "PRO") + deviceId + dateTime));
		String[] urls = { s.toString() };
		return urls;
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... strs) {
		Response result = new Response();
		// An exact "2" or "1" is echoed back as the body, with no JSON parsing.
		if (strs[0].equals("2")) {
			result.putExtra("status", 3);
			result.putExtra("body", strs[0]);
		} else if (strs[0].equals("1")) {
			result.putExtra("status", 6);
			result.putExtra("body", strs[0]);
		} else {
			// Status is set to 0 first and replaced by 3 if the JSON is malformed. In that case no
			// body is stored.
			result.putExtra("status", 0);
			try {
				JSONObject wrapperObj = new JSONObject(strs[0]);
				result.putExtra("response_code", wrapperObj.optInt("Code"));
				result.putExtra("message", wrapperObj.optString("Error"));
				JSONArray dataArr = wrapperObj.optJSONArray("Result");
				ArrayList<AlertItem> bodyArr = new ArrayList<AlertItem>();
				// A missing or non-array Result still stores an empty list under body.
				if (dataArr != null) {
					for (int i = 0; i < dataArr.length(); i++) {
						AlertItem data = new AlertItem();
						JSONObject dataObj = dataArr.optJSONObject(i);
						data.putExtra("symbol", dataObj.optString("Symbol"));
						data.putExtra("name", dataObj.optString("Name"));
						data.putExtra("last_update", dataObj.optString("SentTime"));
						// total is fixed at 1, and repeat, alert_type and value are each wrapped
						// in one-element arrays, so the array lengths match total.
						data.putExtra("total", 1);
						int[] repeat = { dataObj.optInt("Repeat") };
						String[] alertType = { dataObj.optString("AlertType") };
						// optDouble gives NaN for a missing or non-numeric Value, which becomes
						// Float.NaN.
						float[] value = { (float) dataObj.optDouble("Value") };
						data.putExtra("repeat", repeat);
						data.putExtra("alert_type", alertType);
						data.putExtra("value", value);
						bodyArr.add(data);
					}
				}
				result.putExtra("body", bodyArr);
			} catch (JSONException e) {
				result.putExtra("status", 3);
				NetUtil.logException("PriceAlertHistoryDownloadTask", e);
			}
		}
		return result;
	}

}
