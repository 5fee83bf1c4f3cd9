/*
 * Queries the warrants or CBBCs related to an underlying id, optionally filtered by issuer. It
 * parses the '#'-delimited reply into MarketStatusIntent items plus a header with the last update
 * time. It uses the same QuoteDetailTask helpers as DynamicQuoteTask2. Its items carry only a
 * description and a quote, with no 52-week range.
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

public class RelatedWarrantTask extends QuoteDetailTask {
	
	public RelatedWarrantTask(Context context, PairedFlagIntent request, 
			TaskCallback handler, TaskCallback handler2) {
		
		super(context, request, handler, handler2);
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		// Starts from the parent's result, then logs every missing extra of its own.
		boolean complete = super.validateRequest(request);
		
		if (!request.hasExtra("related_id")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: related_id");
			complete = false;
		}
		
		// At least one of the two type extras is needed. If both are present, buildUrls uses
		// related_warrant.
		if (!request.hasExtra("related_warrant")
				&& !request.hasExtra("related_cbbc")) {
			NetUtil.logInfo(tag, 
					"MISSING PARAMETER: related_warrant or related_cbbc");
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
		
		// The cache is cleared only once per request, and the flag stored on the request records
		// that it was done.
		if(!request.getBooleanExtra("cleared_cache", false)) {
			clearCache();
			request.putExtra("cleared_cache", true);
		}
		
		url = new StringBuilder();
		
		// Quality 0, 1 and 2 pick three different hosts, with 2 as the default.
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
		
		// related_top defaults to 50 results.
		url.append("/servlet/getDynamicQuote").append("?relatedid="
				+ request.getIntExtra("related_id", 0)).append("&relatedtop=" 
						+ request.getIntExtra("related_top", 50));
		
		if (request.hasExtra("related_warrant")) {
			url.append("&relatedwarrant=" 
					+ request.getStringExtra("related_warrant"));
		}
		
		else {
			url.append("&relatedcbbc=" + request.getStringExtra("related_cbbc"));
		}
		
		// The issuer filter is added only when the extra is present.
		if (request.hasExtra("issuer")) {
			url.append("&issuer=" + request.getStringExtra("issuer"));
		}
		
		// The quote mask defaults to 511, and the language extra indexes
		// DateFormats.languageCodes. The fixed s value is followed by the signed parameters built
		// from member_id.
		url.append("&q=" + request.getIntExtra("quote_detail", 
				511)).append(
						"&lang=" + DateFormats.languageCodes[
			    request.getIntExtra("language", 0)]).append("&s=6166" 
				+ buildSignedParams(request.getStringExtra("member_id")));
		 
		return new String[] { url.toString() };
	}
	
	@Override
	protected Response fallbackResponse(Response response, 
			PairedFlagIntent request, String... contents) {

		int i, j;
		TokenReader tokenReader;
		ArrayList<MarketStatusIntent> body;
		Intent header;
		MarketStatusIntent detailIntent;
		
		response.putExtra("status", 0);
		// The reply layout is an item count, then three fields per item (id, description, quote),
		// then the last-update field.
		tokenReader = TokenizerFactory.createFor(contents[0], "#");
		j = tokenReader.nextInt();
		body = new ArrayList<MarketStatusIntent>();
		
		// The loop stops at the count or when the tokens run out, whichever comes first.
		for (i = 0; i < j && tokenReader.hasMoreTokens(); i++) {
			
			detailIntent = getItem(tokenReader.nextInt());
			parseDescription(detailIntent, tokenReader.nextToken());			
			parseQuote(detailIntent, tokenReader.nextToken());
			
			body.add(detailIntent);
		}
		
		header = new ResponseHeader();
		
		// The last-update field is read without a presence check. A parse failure is only logged,
		// which leaves the header without last_update.
		try {
			header.putExtra("last_update", DateFormats.
					lastUpdateFormat.parse(tokenReader.nextToken()).getTime());
		}
		
		catch (ParseException e) {
			NetUtil.logException(tag, e);
		}
		
		response.putExtra("body", body);
		response.putExtra("header", header);		
		
		return response;
	}
}
