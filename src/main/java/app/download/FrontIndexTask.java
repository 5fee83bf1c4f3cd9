/*
 * Fetches a front-page index summary as JSON for the requested language and maps the first array
 * element into a FrontIndexIntent. No extras are required. The result is a FrontIndexIntent body
 * on success, or the raw text with status 6 or 5 on failure.
 */
package app.download;

import android.content.Context;

import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.FrontIndexIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrontIndexTask extends HttpRequestTask {

	public FrontIndexTask(Context context, PairedFlagIntent request, 
			TaskCallback handler, TaskCallback handler2) {
		
		super(context, request, handler, handler2);
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		// Always accepts, because the only extra used, "language", has a default.
		return true;
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		
		StringBuilder url = new StringBuilder();
		
		url.append("http://services1.marketdata.example").append("/nweb/cmcc/datafeed/getfrontindex.ashx");
	
		// With no language extra, index 0 of DateFormats.languageCodes is used.
		url.append("?lang=" + DateFormats.languageCodes[
				request.getIntExtra("language", 0)]);
		
		
		return new String[] { url.toString() };	
	}
	
	@Override
	protected Response parseResponse(PairedFlagIntent request, String... contents) {
		
		Response response;
		JSONArray jsonArray; 
		JSONObject jsonObject;
		FrontIndexIntent frontIndexIntent;
		
		response = new Response();
		
		// An empty reply, which includes a whitespace-only reply after the trim in fetchUrls,
		// gives status 6 with the empty body.
		if (contents[0].isEmpty()) {
		
			response.putExtra("status", 6);
			response.putExtra("body", contents[0]);
			
			return response;
		}
		
		// Status 0 is set first and is overwritten with 5 in the catch block if parsing fails.
		response.putExtra("status", 0);
		
		try {
			// The raw body is stored first. If JSON parsing fails, the response keeps that raw
			// string as body with status 5.
			response.putExtra("body", contents[0]);
			jsonArray = new JSONArray(contents[0]);
			// Only the first element of the array is read. A missing key throws and leaves the raw
			// body in place, with status 5.
			jsonObject = jsonArray.getJSONObject(0);
			
			frontIndexIntent = new FrontIndexIntent();
			frontIndexIntent.putExtra("name", jsonObject.getString("name"));
			frontIndexIntent.putExtra("last", jsonObject.getDouble("last"));
			frontIndexIntent.putExtra("change", jsonObject.getDouble("change"));
			// pctChange and lastUpdate are kept as strings, while last and change are stored as
			// doubles.
			frontIndexIntent.putExtra("pct_change", jsonObject.getString("pctChange"));
			frontIndexIntent.putExtra("last_update", jsonObject.getString("lastUpdate"));
			frontIndexIntent.putExtra("chart_url", jsonObject.getString("chart"));
			
			// The raw body is replaced only after every field has been read, so a partial
			// FrontIndexIntent is never returned.
			response.putExtra("body", frontIndexIntent);
			
		} 
		
		catch (JSONException e) {
			e.printStackTrace();
			response.putExtra("status", 5);
		}
			
		return response;
	}
}
