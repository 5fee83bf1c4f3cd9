/*
 * Requests live quotes for a list of instrument codes and parses the server's delimited text into
 * quote entries, building on QuoteDetailTask. buildUrls picks a host by "quality", then adds the
 * joined codes, a field selector chosen by type_id and signed parameters. fallbackResponse splits
 * the reply on "#" into a count, a code, optional description and quote for each item, and a
 * trailing last-update time. parseQuote reads ";"-separated fields whose presence depends on
 * type_id and is_update, so the same extras must drive both URL building and parsing.
 */
package app.download;

import android.content.Context;

import java.text.ParseException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class DynamicQuoteDownloadTask extends QuoteDetailTask {

	public DynamicQuoteDownloadTask(final Context context, final PairedFlagIntent request, final TaskCallback successCallback, final TaskCallback errorCallback) {
		super(context, request, successCallback, errorCallback);
	}

	@Override
	protected boolean validateRequest(final PairedFlagIntent request) {
		// Starts from the superclass checks; language is required only for full loads, not for
		// updates.
		boolean valid = super.validateRequest(request);

		if (!request.hasExtra("is_update")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: is_update");
			valid = false;
		}
		if (!request.hasExtra("code_list")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: code_list");
			valid = false;
		}
		if (!request.getBooleanExtra("is_update", false) && !request.hasExtra("language")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: language");
			valid = false;
		}
		if (!request.hasExtra("type_id")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: type_id");
			valid = false;
		}

		return valid;
	}

	@Override
	protected String[] buildUrls(final PairedFlagIntent request) {
		// The cleared_cache flag is written back into the request, so the cache is cleared only on
		// the first call for that request.
		if (!request.getBooleanExtra("cleared_cache", false)) {
			clearCache();
			request.putExtra("cleared_cache", true);
		}

		final StringBuilder builder = new StringBuilder();

		// A missing quality defaults to 2; values outside 0 to 2 append no host.
		switch (request.getIntExtra("quality", 2)) {
		case 0:
			builder.append("http://mpquote.broker.example:20080");
			break;
		case 1:
			builder.append("http://fpquote.broker.example:20080");
			break;
		case 2:
			builder.append("http://dpquote.broker.example:20080");
			break;
		}

		builder.append("/servlet/getDynamicQuote");
		final ArrayList<Integer> codes = request.getIntegerArrayListExtra("code_list");
		String codeList = "";
		// e.g. codes [700, 5] give "indexid=700,5".
		for (final Integer code : codes) {
			if (codeList.length() != 0) {
				codeList += ",";
			}
			codeList += code;
		}
		builder.append("?indexid=" + codeList);

		// Only type_id 1 adds a language, matching the description field that fallbackResponse
		// reads only for that type.
		switch (request.getIntExtra("type_id", 0)) {
		case 3:
			builder.append("&q=65");
			break;
		case 2:
			builder.append("&q=93");
			break;
		case 1:
			builder.append("&s=22&q=95");
			builder.append("&lang=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
			break;
		}

		builder.append(buildSignedParams(request.getStringExtra("member_id")));

		return new String[] { builder.toString() };
	}

	@Override
	protected MarketStatusIntent parseQuote(final MarketStatusIntent quote, final String rawItem) {
		final TokenReader reader = TokenizerFactory.createFor(rawItem, ";");
		quote.putExtra("last", NetUtil.parseFloatOrNaN(reader.nextToken()));
		
		// prev_close is read on full loads and always for type_id 1; otherwise the change below
		// uses the prev_close the quote already holds, or 0.
		if (!request.getBooleanExtra("is_update", false) || request.getIntExtra("type_id", 1) == 1) {
			quote.putExtra("prev_close", NetUtil.parseFloatOrNaN(reader.nextToken()));
		}
		
		// Type 3 replies carry no high, low or open fields.
		if (request.getIntExtra("type_id", 1) != 3) {
			quote.putExtra("high", NetUtil.parseFloatOrNaN(reader.nextToken()));
			quote.putExtra("low", NetUtil.parseFloatOrNaN(reader.nextToken()));
			quote.putExtra("open", NetUtil.parseFloatOrNaN(reader.nextToken()));
		}
		
		quote.putExtra("turnover", reader.nextLong());
		
		final float last = quote.getFloatExtra("last", 0);
		final float prevClose = quote.getFloatExtra("prev_close", 0);
		final float change = last - prevClose;
		quote.putExtra("change", change);
		// For a full type 2 load of "10.5;10;11;10;10.2;5000": last is 10.5, prev_close 10, change
		// 0.5 and pct_change 5.0. A prev_close of 0 makes the float division give infinity or NaN
		// rather than throw.
		quote.putExtra("pct_change", (change / prevClose) * 100);
		
		return quote;
	}

	@Override
	protected Response fallbackResponse(final Response failedResponse, final PairedFlagIntent request, final String... rawData) {
		// Marks the passed response as successful and rebuilds its body from rawData[0].
		failedResponse.putExtra("status", 0);

		final TokenReader reader = TokenizerFactory.createFor(rawData[0], "#");

		final int itemCount = reader.nextInt();
		final ArrayList<MarketStatusIntent> quotes = new ArrayList<MarketStatusIntent>();

		// Stops at the declared count or when tokens run out, whichever comes first. An unknown
		// type_id adds the item without consuming its tokens.
		for (int i = 0; i < itemCount && reader.hasMoreTokens(); ++i) {
			final MarketStatusIntent quote = getItem(reader.nextInt());
			switch (request.getIntExtra("type_id", 0)) {
			case 1:
				parseDescription(quote, reader.nextToken());
				parseQuote(quote, reader.nextToken());
				break;
			case 2:
				parseQuote(quote, reader.nextToken());
				break;
			case 3:
				parseQuote(quote, reader.nextToken());
				break;
			}
			quotes.add(quote);
		}

		final ResponseHeader header = new ResponseHeader();
		try {
			// The token after the last item is the update time; if it does not parse, the error is
			// logged and the header has no last_update.
			header.putExtra("last_update", DateFormats.lastUpdateFormat.parse(reader.nextToken()).getTime());
		} catch (final ParseException e) {
			NetUtil.logException(tag, e);
		}

		failedResponse.putExtra("body", quotes);
		failedResponse.putExtra("header", header);

		return failedResponse;
	}
}
