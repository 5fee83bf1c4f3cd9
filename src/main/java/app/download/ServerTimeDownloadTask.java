package app.download;

import android.content.Context;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

/**
 * Sync download task for server time.
 * 
 */
public class ServerTimeDownloadTask extends HttpRequestTask {

	/**
	 * Server time api url.
	 * 
	 */
	private static final String serverTimeUrl =
			"http://" + AppUrls.mainHost + "/apps/data/iphone/getserverdatetime.ashx";
	
	/**
	 * Construct server time download task.
	 * 
	 */
	public ServerTimeDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback errorCallback) {
		super(context, request, callback, errorCallback);
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		return true;
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		return new String[] {serverTimeUrl + "?getcountry=1"};
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... response) {
		
		// Create response
		Response resp = new Response();
		
		// Set status to success
		resp.putExtra("status", 0);
		
		// Add string to body
		resp.putExtra("body", response[0]);
		
		// Return resp
		return resp;
	}
}
