/*
 * Asks the server for a backup summary for one device and turns the JSON reply into a fixed list
 * of six AACloudItem records, one per section. validateRequest requires a device_id. buildUrls
 * returns a single URL carrying that id, its checksum and an optional member id. parseResponse
 * reads only the first body: the literal bodies "2" and "1" are passed through with status 3 and
 * 6, and any other body is parsed as JSON with status 0. Each section's counts and timestamps come
 * from the reply, with timestamps rewritten in DateFormats.lastUpdateFormat.
 */
package app.download;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.AACloudItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class AACloudBackupDownloadTask2 extends HttpRequestTask {
	/**
	 * Fixed endpoint built once from AppUrls.mainHost; the query string is added for each request
	 * in buildUrls.
	 */
	private final static String aaCloudSummaryUrl =
			"http://" + AppUrls.mainHost
					+ "/apps/data/iphone/AACloud/GetAACloudSummary.ashx";

	public AACloudBackupDownloadTask2(Context context, PairedFlagIntent requestIntent, TaskCallback uiCallback, TaskCallback iClassCallback) {
		super(context, requestIntent, uiCallback, iClassCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent requestIntent) {
		boolean valid = true;
		// member_id is optional, so device_id is the only extra checked here.
		if (!requestIntent.hasExtra("device_id")) {
			NetUtil.logInfo("AACloudBackupDownloadTask", "MISSING PARAMETER: device_id");
			valid = false;
		}
		return valid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent requestIntent) {
		final StringBuilder builder = new StringBuilder();
		builder.append(aaCloudSummaryUrl);
		builder.append("?deviceid=" + requestIntent.getStringExtra("device_id"));
		// cs is the MD5 of device_id followed by the literal text CHECKSUM_SALT, so it has to be
		// built from the same value that is sent as deviceid.
		builder.append("&cs=" + NetUtil.md5(requestIntent.getStringExtra("device_id") + "CHECKSUM_SALT"));
		if (requestIntent.hasExtra("member_id"))
			builder.append("&memberid=" + requestIntent.getStringExtra("member_id"));
		return new String[] { builder.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent requestIntent, String... responseBodies) {
		final Response response = new Response();
		// A body that is exactly "2" or "1" skips parsing; the raw text is stored as "body" beside
		// status 3 or 6 respectively.
		if (responseBodies[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", responseBodies[0]);
		} else if (responseBodies[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", responseBodies[0]);
		} else {
			response.putExtra("status", 0);
			try {
				// A new local instance reads the server's yyyy-MM-dd HH:mm:ss timestamps, and each
				// parsed date is then written out again with DateFormats.lastUpdateFormat.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				ArrayList<AACloudItem> aaCloudItemList = new ArrayList<AACloudItem>();
				JSONObject jsonObject = new JSONObject(responseBodies[0]);
				response.putExtra("response_code", jsonObject.optInt("Code"));

				// Every section gets an item with its type set even when its key is absent, so the
				// list always holds six items in the order LS, P, USQ, ASLS, ASP, PA; the item for
				// an absent section carries only "type".
				AACloudItem aaCloudItem = new AACloudItem();
				aaCloudItem.putExtra("type", "LS");
				if (jsonObject.has("LS")) {
					JSONObject jsonLS = jsonObject.optJSONObject("LS");
					// optInt gives 0 when C is missing; an LU that is missing or not in yyyy-MM-dd
					// HH:mm:ss fails to parse, and the time stays as empty text.
					int remoteContentListCount = jsonLS.optInt("C");
					String remoteLastUpdateTime = "";
					try {
						remoteLastUpdateTime = DateFormats.lastUpdateFormat.format(format.parse(jsonLS.optString("LU")));
					} catch (ParseException e) {
					}

					// The local fields are fixed at 0 and empty text here; only the PA section
					// fills them from the reply.
					aaCloudItem.putExtra("local_content_list_count", 0);
					aaCloudItem.putExtra("local_last_update_time", "");
					aaCloudItem.putExtra("remote_content_list_count", remoteContentListCount);
					aaCloudItem.putExtra("remote_last_update_time", remoteLastUpdateTime);
				}
				aaCloudItemList.add(aaCloudItem);

				aaCloudItem = new AACloudItem();
				aaCloudItem.putExtra("type", "P");
				if (jsonObject.has("P")) {
					JSONObject jsonP = jsonObject.optJSONObject("P");
					int remoteContentListCount = 0;
					String remoteLastUpdateTime = "";
					// Sums C across the sub-objects P1 to P3 and takes the time from the first one
					// whose LU parses. For example, P1 {C:2, unparseable LU}, P2 {C:5, valid LU}
					// and no P3 give a count of 7 and P2's time.
					for (int i = 1; i < 4; i++) {
						if (jsonP.has("P" + i)) {
							JSONObject subJSONP = jsonP.optJSONObject("P" + i);
							remoteContentListCount += subJSONP.optInt("C");
							try {
								// Once a time has been set, later sub-objects are not parsed, so a
								// later LU never replaces an earlier one.
								if (remoteLastUpdateTime.equals("")) {
									remoteLastUpdateTime = DateFormats.lastUpdateFormat.format(format.parse(subJSONP.optString("LU")));
								}
							} catch (ParseException e) {
							}
						}
					}
					NetUtil.logDebug("AACloudBackupDownloadTask", "localContentListCount:" + 0);
					NetUtil.logDebug("AACloudBackupDownloadTask", "localLastUpdateTime:" + "");
					NetUtil.logDebug("AACloudBackupDownloadTask", "remoteContentListCount:" + remoteContentListCount);
					NetUtil.logDebug("AACloudBackupDownloadTask", "remoteLastUpdateTime:" + remoteLastUpdateTime);

					aaCloudItem.putExtra("local_content_list_count", 0);
					aaCloudItem.putExtra("local_last_update_time", "");
					aaCloudItem.putExtra("remote_content_list_count", remoteContentListCount);
					aaCloudItem.putExtra("remote_last_update_time", remoteLastUpdateTime);
				}
				aaCloudItemList.add(aaCloudItem);

				aaCloudItem = new AACloudItem();
				aaCloudItem.putExtra("type", "USQ");
				if (jsonObject.has("USQ")) {
					JSONObject jsonUSQ = jsonObject.optJSONObject("USQ");
					int remoteContentListCount = jsonUSQ.optInt("C");
					String remoteLastUpdateTime = "";
					try {
						remoteLastUpdateTime = DateFormats.lastUpdateFormat.format(format.parse(jsonUSQ.optString("LU")));
					} catch (ParseException e) {
					}

					aaCloudItem.putExtra("local_content_list_count", 0);
					aaCloudItem.putExtra("local_last_update_time", "");
					aaCloudItem.putExtra("remote_content_list_count", remoteContentListCount);
					aaCloudItem.putExtra("remote_last_update_time", remoteLastUpdateTime);
				}
				aaCloudItemList.add(aaCloudItem);

				aaCloudItem = new AACloudItem();
				aaCloudItem.putExtra("type", "ASLS");
				if (jsonObject.has("ASLS")) {
					JSONObject jsonASLS = jsonObject.optJSONObject("ASLS");
					int remoteContentListCount = jsonASLS.optInt("C");
					String remoteLastUpdateTime = "";
					try {
						remoteLastUpdateTime = DateFormats.lastUpdateFormat.format(format.parse(jsonASLS.optString("LU")));
					} catch (ParseException e) {
					}

					aaCloudItem.putExtra("local_content_list_count", 0);
					aaCloudItem.putExtra("local_last_update_time", "");
					aaCloudItem.putExtra("remote_content_list_count", remoteContentListCount);
					aaCloudItem.putExtra("remote_last_update_time", remoteLastUpdateTime);
				}
				aaCloudItemList.add(aaCloudItem);

				aaCloudItem = new AACloudItem();
				aaCloudItem.putExtra("type", "ASP");
				if (jsonObject.has("ASP")) {
					JSONObject jsonASP = jsonObject.optJSONObject("ASP");
					int remoteContentListCount = 0;
					String remoteLastUpdateTime = "";
					// Same P1 to P3 summing as in the P section, but read from under ASP.
					for (int i = 1; i < 4; i++) {
						if (jsonASP.has("P" + i)) {
							JSONObject subJSONP = jsonASP.optJSONObject("P" + i);
							remoteContentListCount += subJSONP.optInt("C");
							try {
								if (remoteLastUpdateTime.equals("")) {
									remoteLastUpdateTime = DateFormats.lastUpdateFormat.format(format.parse(subJSONP.optString("LU")));
								}
							} catch (ParseException e) {
							}
						}
					}

					aaCloudItem.putExtra("local_content_list_count", 0);
					aaCloudItem.putExtra("local_last_update_time", "");
					aaCloudItem.putExtra("remote_content_list_count", remoteContentListCount);
					aaCloudItem.putExtra("remote_last_update_time", remoteLastUpdateTime);
				}
				aaCloudItemList.add(aaCloudItem);

				aaCloudItem = new AACloudItem();
				aaCloudItem.putExtra("type", "PA");
				if (jsonObject.has("PA")) {
					JSONObject jsonPA = jsonObject.optJSONObject("PA");
					// PA is the only section with local values: DC and DLU fill the local fields,
					// and AACC and AACLU fill the remote ones. Each time falls back to empty text
					// if it fails to parse.
					int localContentListCount = jsonPA.optInt("DC");
					String localLastUpdateTime = "";
					try {
						localLastUpdateTime = DateFormats.lastUpdateFormat.format(format.parse(jsonPA.optString("DLU")));
					} catch (ParseException e) {
					}
					int remoteContentListCount = jsonPA.optInt("AACC");
					String remoteLastUpdateTime = "";
					try {
						remoteLastUpdateTime = DateFormats.lastUpdateFormat.format(format.parse(jsonPA.optString("AACLU")));
					} catch (ParseException e) {
					}

					aaCloudItem.putExtra("local_content_list_count", localContentListCount);
					aaCloudItem.putExtra("local_last_update_time", localLastUpdateTime);
					aaCloudItem.putExtra("remote_content_list_count", remoteContentListCount);
					aaCloudItem.putExtra("remote_last_update_time", remoteLastUpdateTime);
				}
				aaCloudItemList.add(aaCloudItem);

				// The list is stored as "body" only when the whole object was read; a
				// JSONException skips this step and leaves no body.
				response.putParcelableArrayListExtra("body", aaCloudItemList);
			} catch (JSONException e) {
				// A body that is not a JSON object ends up here; status is overwritten from 0 to
				// 3, the same value the literal "2" body gets.
				response.putExtra("status", 3);
				NetUtil.logException("AACloudBackupDownloadTask", e);
			}
		}
		return response;
	}

}
