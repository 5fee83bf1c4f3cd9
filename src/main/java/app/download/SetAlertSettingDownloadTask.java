package app.download;

import android.content.Context;
import android.os.Build;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

/**
 * Sync download task for setting alert.
 *
 */
public class SetAlertSettingDownloadTask extends HttpRequestTask {

	/**
	 * Set alert api url.
	 * 
	 */
	private static final String setAlertUrl =
			"http://" + AppUrls.mainHost + "/apps/data/iphone/setdevicealert.ashx";
	
	/**
	 * Construct alert download task
	 * 
	 */
	public SetAlertSettingDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback errorCallback) {
		super(context, request, callback, errorCallback);
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		boolean ok = true;
		
		// Parameter device token
		if (!request.hasExtra("device_token")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: device_token");
			
			// Set result
			ok = false;
		}
		
		// Parameter app version
		if (!request.hasExtra("app_version")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: app_version");
			
			// Set result
			ok = false;
		}
		
		// Parameter ipo listing alert
		if (!request.hasExtra("ipo_listing_alert")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: ipo_listing_alert");
			
			// Set result
			ok = false;
		}
		
		// Parameter ipo announce alert
		if (!request.hasExtra("ipo_announce_alert")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: ipo_announce_alert");
			
			// Set result
			ok = false;
		}
		
		// Parameter ipo start alert
		if (!request.hasExtra("ipo_start_alert")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: ipo_start_alert");
			
			// Set result
			ok = false;
		}
		
		// Parameter hkex event
		if (!request.hasExtra("hkex_event")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: hkex_event");
			
			// Set result
			ok = false;
		}
		
		// Parameter breaking news
		if (!request.hasExtra("breaking_news")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: breaking_news");
			
			// Set result
			ok = false;
		}
		
		// Parameter dividend alert
		if (!request.hasExtra("dividend_alert")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: dividend_alert");
			
			// Set result
			ok = false;
		}
		
		// Parameter language
		if (!request.hasExtra("language")) {
			// Log message
			NetUtil.logInfo("SetAlertSettingDownloadTask", "MISSING PARAMETER: language");
			
			// Set result
			ok = false;
		}
		
		// Return request validation result
		return ok;
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		
		// URL builder
		StringBuilder urlBuilder = new StringBuilder();
		
		// Set alert url
		urlBuilder.append(setAlertUrl);
		
		// Alert channel
		urlBuilder.append("?alertChannel=3");
		
		// Device token
		urlBuilder.append("&devicetoken=" + request.getStringExtra("device_token"));
		
		// Data type
		urlBuilder.append("&datatype=3");
		
		// Device Id
		urlBuilder.append("&deviceID=" + request.getStringExtra("device_id"));
		
		// Checksum of device id
		urlBuilder.append("&cs=" + NetUtil.md5(request.getStringExtra("device_id") + "YOUR_DEVICE_SALT"));

		// App version
		urlBuilder.append("&AppVersion=" + request.getStringExtra("app_version"));

		// Device version
		urlBuilder.append("&DeviceVersion=" + Build.VERSION.RELEASE);

		// IPO announce alert
		urlBuilder.append("&IPOAnnounceAlert=" + request.getStringExtra("ipo_announce_alert"));

		// IPO application start alert
		urlBuilder.append("&IPOAppStartAlert=" + request.getStringExtra("ipo_start_alert"));

		// IPO listing alert
		urlBuilder.append("&IPOListingAlert=" + request.getStringExtra("ipo_listing_alert"));

		// HKEX event
		urlBuilder.append("&hkexevent=" + request.getStringExtra("hkex_event"));

		// Breaking news alert
		urlBuilder.append("&breakingnewsalert=" + request.getStringExtra("breaking_news"));

		// Dividend alert
		urlBuilder.append("&dividendAlert=" + request.getStringExtra("dividend_alert"));

		// Language
		urlBuilder.append("&language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
		
		// Return URL array
		return new String[] {urlBuilder.toString()};
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... response) {
		
		// Create response
		Response resp = new Response();
		
		if (response[0].equals("-1")) {
			resp.putExtra("status", 3);
			resp.putExtra("body", response[0]);
		} else if (response[0].equals("-998")) {
			resp.putExtra("status", 3);
			resp.putExtra("body", response[0]);
		} else if (response[0].equals("-999")) {
			resp.putExtra("status", 3);
			resp.putExtra("body", response[0]);
		} else {
			// Return string
			resp.putExtra("status", 0);
			resp.putExtra("body", response[0]);
		}
		
		// Return resp
		return resp;
	}
}
