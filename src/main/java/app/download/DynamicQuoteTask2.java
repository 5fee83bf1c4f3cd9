/*
 * Builds a signed dynamic-quote ranking query for a category and market, and parses the
 * '#'-delimited reply into MarketStatusIntent items plus a header. It extends QuoteDetailTask and
 * reuses its validation, cache clearing, URL signing, getItem and field parsers. Parsing happens
 * in fallbackResponse, which fills a Response passed in by the parent. Each item also gets its
 * relative distance from the 52-week high and low.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.text.ParseException;
import java.util.ArrayList;

public class DynamicQuoteTask2 extends QuoteDetailTask {

	public DynamicQuoteTask2(Context context, PairedFlagIntent request, 
			TaskCallback handler, TaskCallback handler2) {
		
		super(context, request, handler, handler2);
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		// Starts from the parent's result and then checks its own extras. Every missing one is
		// logged rather than stopping at the first.
		boolean complete = super.validateRequest(request);
		
		if (!request.hasExtra("category_id")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: category_id");
			complete = false;
		}
		
		if (!request.hasExtra("market_id")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: market_id");
			complete = false;
		}
		
		if (!request.hasExtra("quote_detail")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: quote_detail");
			complete = false;
		}
		
		if (!request.hasExtra("language")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: language");
			complete = false;
		}
		
		return complete;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		 
		StringBuilder url;
		
		// The cache is cleared only once per request. The flag stored on the request stops a
		// rebuild of the URL for the same request from clearing it again.
		if(!request.getBooleanExtra("cleared_cache", false)) {
			clearCache();
			request.putExtra("cleared_cache", true);
		}
		
		url = new StringBuilder();
		
		// Quality 0, 1 and 2 pick three different hosts, with 2 as the default. Any other value
		// appends no host.
		switch(request.getIntExtra("quality", 2)) {
		
		case 1: 
			url.append("http://fpdata.broker.example:20080");
			break;
					
		case 0: 
			url.append("http://mpdata.broker.example:20080");
			break;
			
		case 2:
			url.append("http://dpdata1.broker.example:20080");
			break;
		}
		
		// Defaults are market 1 and quote mask 511. The s and f values are fixed, and the signed
		// parameters built from member_id come last.
		url.append("/servlet/getDynamicQuote")
		.append("?toprank=" + request.getStringExtra("category_id"))
		.append("&marketid=" + request.getIntExtra("market_id", 1))
		.append("&q=" + request.getIntExtra("quote_detail", 511))
		.append("&lang=" + DateFormats.languageCodes[request.getIntExtra("language", 0)])
		.append("&s=2070&f=3&" + buildSignedParams(request.getStringExtra("member_id")));
		
		return new String[] { url.toString() };
	}

	@Override
 	protected Response fallbackResponse(Response response, PairedFlagIntent request, 
 			String... contents) {
		
		int i, j;
		TokenReader tokenReader;
		ArrayList<MarketStatusIntent> body;
		Intent header;
		String str;
		MarketStatusIntent detailIntent;
		
		response.putExtra("status", 0);
		// The reply layout is an item count, then four fields per item (id, description, 52-week
		// range, quote), then an optional last-update field. The loop stops at the count or when
		// the tokens run out.
		tokenReader = TokenizerFactory.createFor(contents[0], "#");
		j = tokenReader.nextInt();
		body = new ArrayList<MarketStatusIntent>();
		
		for (i = 0; i < j && tokenReader.hasMoreTokens(); i++) {
			
			detailIntent = getItem(tokenReader.nextInt());
			parseDescription(detailIntent, tokenReader.nextToken());
			parseWeekRange(detailIntent, tokenReader.nextToken());			
			parseQuote(detailIntent, tokenReader.nextToken());
			
			// The zero check avoids dividing by zero. For example, a high of 105 against a 52-week
			// high of 100 gives 0.05. The low is handled the same way below.
			if (detailIntent.getFloatExtra("52_week_high", 0f) != 0f) {
				detailIntent.putExtra("high_pct_chg", (detailIntent.getFloatExtra("high", 0f) 
						- detailIntent.getFloatExtra("52_week_high", 0f)) 
						/ detailIntent.getFloatExtra("52_week_high", 0f));
			}
			
			if (detailIntent.getFloatExtra("52_week_low", 0f) != 0f) {
				detailIntent.putExtra("low_pct_chg", (detailIntent.getFloatExtra("low", 0f) 
						- detailIntent.getFloatExtra("52_week_low", 0f)) 
						/ detailIntent.getFloatExtra("52_week_low", 0f));
			}
			
			body.add(detailIntent);
		}
		
		header = new ResponseHeader();
		
		// If the trailing field is missing or blank, the header has no last_update. A parse
		// failure is only logged, and the rest of the response is still returned.
		if (tokenReader.hasMoreTokens()) {
			
			str = tokenReader.nextToken();
			
			if (str.trim().length() > 0) {
			
				try {
					header.putExtra("last_update", DateFormats.
							lastUpdateFormat.parse(str).getTime());
				} 
				
				catch (ParseException e) {
					NetUtil.logException(tag, e);
				}
			}
		}
		
		response.putExtra("body", body);
		response.putExtra("header", header);		
		
		return response;
	}
}
