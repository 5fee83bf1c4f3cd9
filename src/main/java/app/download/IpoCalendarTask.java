/*
 * Fetches IPO calendar events for a language, year and month and returns them as IpoItem objects.
 * Validation logs and rejects each missing extra. The URL carries all three values. parseResponse
 * maps the bare replies "2" and "1" to status 3 and 6. Any other reply is split into date, type
 * and name records under status 0.
 */
package app.download;

import android.content.Context;
import android.os.Parcelable;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.IpoItem;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.text.ParseException;
import java.util.ArrayList;

public class IpoCalendarTask extends HttpRequestTask {

	private static final String ipoEventsUrl = "http://" + 
			AppUrls.mainHost + "/apps/data/iphone/getipoevents.ashx";
	
	public IpoCalendarTask(Context context, 
			PairedFlagIntent request, TaskCallback handler, TaskCallback handler2) {
		
		super(context, request, handler, handler2);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		boolean complete = true;
		
		if (!request.hasExtra("language")) {
			// This class logs under its own literal tag rather than the inherited tag.
			NetUtil.logInfo("IPOCalendarDownloadTask", 
					"MISSING PARAMETER: language");
			complete = false;
		}
		
		if (!request.hasExtra("year")) {
			NetUtil.logInfo("IPOCalendarDownloadTask", 
					"MISSING PARAMETER: year");
			complete = false;
		}
		
		if (!request.hasExtra("month")) {
			NetUtil.logInfo("IPOCalendarDownloadTask", 
					"MISSING PARAMETER: month");
			complete = false;
		}
		
		return complete;
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		
		StringBuilder url = new StringBuilder();
		
		// Year and month are sent as given. Unlike CancelTradingEventTask, no one is added to the
		// month.
		url.append(ipoEventsUrl).append("?language=" + 
				DateFormats.languageCodes[request.
						getIntExtra("language", 0)]).
			append("&year=" + request.getStringExtra("year")).
			append("&month=" + request.getStringExtra("month"));
		
		return new String[] { url.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... contents) {
		
		Response response;
		ArrayList<Parcelable> ipoItems;
		TokenReader tokenReader1, tokenReader2;
		IpoItem ipoItem;
				
		response = new Response();
		
		if (contents[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", contents[0]);
		}
		
		else if (contents[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", contents[0]);
		}
		
		else {
			
			response.putExtra("status", 0);
			
			// Only the text before the first '#' is kept, because here the records come first.
			if (contents[0].contains("#")) {
				contents[0] = TokenizerFactory.createFor(contents[0], "#").nextToken();
			}
			
			ipoItems = new ArrayList<Parcelable>();
			tokenReader1 = TokenizerFactory.createFor(contents[0], "|");
			
			while (tokenReader1.hasMoreTokens()) {
				
				// Each ';' record holds a date, an event type and a name, in that order.
				tokenReader2 = TokenizerFactory.createFor(tokenReader1.nextToken(), ";");
				ipoItem = new IpoItem();
				
				try {
					// An unparseable date is only printed, and the item is still added with its
					// type and name but no event_date.
					ipoItem.putExtra("event_date", DateFormats.eventDateFormat.parse(
							tokenReader2.nextToken()).getTime());
				} 
				
				catch (ParseException e) {
					e.printStackTrace();
				}
				
				ipoItem.putExtra("event_type", tokenReader2.nextToken());
				ipoItem.putExtra("name", tokenReader2.nextToken());
				
				ipoItems.add(ipoItem);
			}
			
			// Status is 0 even when the list is empty.
			response.putParcelableArrayListExtra("body", ipoItems);
		}
		
		return response;
	}
}
