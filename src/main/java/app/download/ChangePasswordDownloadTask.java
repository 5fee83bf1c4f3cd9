package app.download;

import android.content.Context;
import android.net.Uri;

import app.config.ConfigStore;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

/**
 * Sync download task for change password.
 *
 */
public class ChangePasswordDownloadTask extends HttpRequestTask {

	/**
	 * Change password api url.
	 */
	private static final String changePasswordUrl =
			"http://" + AppUrls.sessionHost + "/product/qwmobile/login/changepassword.ashx";
	
	/**
	 * Construct change password download task.
	 * 
	 */
	public ChangePasswordDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback errorCallback) {
		super(context, request, callback, errorCallback);
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		boolean ok = true;
		
		// Parameter user_id
		if (!request.hasExtra("user_id")) {
			// Log message
			NetUtil.logInfo(tag, "MISSING PARAMETER: user_id");
			
			// Set result
			ok = false;
		}
		
		// Parameter password
		else if (!request.hasExtra("password")) {
			// Log message
			NetUtil.logInfo(tag, "MISSING PARAMETER: password");
			
			// Set result
			ok = false;
		}
		
		// Parameter new password
		else if (!request.hasExtra("new_password")) {
			// Log message
			NetUtil.logInfo(tag, "MISSING PARAMETER: new_password");
			
			// Set result
			ok = false;
		}
		
    	// Return change password request validation result
		return ok;
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		
		// URL builder
		StringBuilder urlBuilder = new StringBuilder();
		
		// URL
		urlBuilder.append(changePasswordUrl);
		
		// Username parameter
		urlBuilder.append("?username=" + Uri.encode(request.getStringExtra("user_id")));
		
		// Password parameter
		urlBuilder.append("&password=" + NetUtil.md5(request.getStringExtra("password")).toLowerCase());
		
		//New password parameter
		urlBuilder.append("&npassword=" + NetUtil.md5(request.getStringExtra("new_password")).toLowerCase());
		
		// Return URL array
		return new String[] {urlBuilder.toString()};
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... response) {
		
		// Create response
		Response resp = new Response();
		
		try {
			// Initialize config parser
			ConfigStore pares = new ConfigStore(response[0]);
			String returnCode = pares.get("Status_Code");
			if(returnCode != null)
			resp.putExtra("body", returnCode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return resp;
	}
}
