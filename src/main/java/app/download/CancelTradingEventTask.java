/*
 * Fetches trading-cancellation events for a given language, year and month and returns them as
 * EventIntent objects. All three extras are required. buildUrls produces one URL. parseResponse
 * walks every fetched body, collecting the records from each into a single list.
 */
package app.download;

import android.content.Context;
import android.os.Parcelable;

import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.EventIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.util.ArrayList;
import java.util.Calendar;

public class CancelTradingEventTask extends HttpRequestTask {

	private static final String cancelTradingUrl = "http://" + 
			AppUrls.mainHost + "/apps/data/iphone/getcanceltradingevent.ashx";
	
	public CancelTradingEventTask(Context context, PairedFlagIntent request, 
			TaskCallback handler, TaskCallback handler2) {
		
		super(context, request, handler, handler2);
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		boolean complete = true;
		
		if (!request.hasExtra("language")) {
			complete = false;
		}
		
		if (!request.hasExtra("year")) {
			complete = false;
		}
		
		if (!request.hasExtra("month")) {
			complete = false;
		}
		
		return complete;
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		
		int year, month;
		StringBuilder url;
		
		// The Calendar defaults apply only when an extra is absent, which validateRequest already
		// prevents. One is added to the month, so the request holds a zero-based month like
		// Calendar.MONTH: month 0 is sent as "&month=1".
		year = request.getIntExtra("year", Calendar.getInstance().get(Calendar.YEAR));
		month = request.getIntExtra("month", Calendar.getInstance().get(Calendar.MONTH)) + 1;
		url = new StringBuilder(cancelTradingUrl);
		// The language extra indexes DateFormats.languageCodes to produce the code the server
		// expects.
		url.append("?language=" + DateFormats.languageCodes[
				request.getIntExtra("language", 0)] + 
				"&year=" + year + "&month=" + month);
		
		return new String[] { url.toString() };	
	}
	
	@Override
	protected Response parseResponse(PairedFlagIntent request, String... contents) {
		
		int i;
		Response response;
		ArrayList<Parcelable> cancelEvents;
		TokenReader tokenReader2, tokenReader3;
		
		response = new Response();
		cancelEvents = new ArrayList<Parcelable>();
		
		for (i = 0; i < contents.length; i++) {
			
			// Each body is '#'-separated. The first field is skipped, and a body with no second
			// field adds no events.
			tokenReader2 = TokenizerFactory.createFor(contents[i], "#");
			tokenReader2.nextToken();
			
			if (!tokenReader2.hasMoreTokens()) {
				continue;
			}
			
			tokenReader3 = TokenizerFactory.createFor(tokenReader2.nextToken(), "|");
			
			while (tokenReader3.hasMoreTokens()) {
				
				tokenReader2 = TokenizerFactory.createFor(tokenReader3.nextToken(), ";");
				// Each ';' record gives a date with its hyphens removed, a fixed type of -4 and
				// the second field as text.
				cancelEvents.add(new EventIntent(tokenReader2.nextToken().replaceAll("-", ""), 
						-4, tokenReader2.nextToken()));
			}
		}
		
		// Status is 0 even when no events were found, so the receiver gets an empty list.
		response.putParcelableArrayListExtra("body", cancelEvents);
		response.putExtra("status", 0);
		
		return response;
	}
}
