/*
 * Downloads forex quotes for a chosen "against" value and language, and parses the text reply into
 * a list of ForexItem objects. The base class drives validateRequest, then buildUrls, then
 * parseResponse. A reply of exactly "2" or "1" returns at once with status 3 or 6 and the raw text
 * as body. Otherwise the status is 0, text from the first '#' on is discarded, and each
 * '|'-separated record is split on ';' into ten positional columns.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.ForexItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class ForexTask extends HttpRequestTask {
	private static final String forexUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getforex.ashx";

	public ForexTask(Context cxt, PairedFlagIntent request, TaskCallback handler, TaskCallback errorHandler) {
		super(cxt, request, handler, errorHandler);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		// Both checks always run, so a request missing both extras logs two messages.
		boolean validated = true;
		if (!request.hasExtra("against")) {
			validated = false;
			NetUtil.logInfo("ForexDownloadTask", "MISSING PARAMETER: against");
		}
		if (!request.hasExtra("language")) {
			validated = false;
			NetUtil.logInfo("ForexDownloadTask", "MISSING PARAMETER: language");
		}

		return validated;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		StringBuilder urls = new StringBuilder();
		urls.append(forexUrl);

		urls.append("?language=").append(
				DateFormats.languageCodes[request.getIntExtra("language", 0)]);
		// "against" has no default, so this relies on validateRequest having passed; without it,
		// the equals call below would be made on null.
		String against = request.getStringExtra("against");
		urls.append("&against=").append(against);

		// Every value other than "USDHKD" adds version=2; for example, against=EURUSD produces
		// "...&against=EURUSD&version=2".
		if (!against.equals("USDHKD")) {
			urls.append("&version=2");
		}

		return new String[] { urls.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... responses) {

		Response response = new Response();
		if (responses[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", responses[0]);
			return response;
		} else if (responses[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", responses[0]);
			return response;
		} else {
			response.putExtra("status", 0);
		}

		// Only the part before '#' is parsed. Unlike the ADR list reply, nothing after the '#' is
		// kept.
		int end = responses[0].indexOf("#");
		if (end != -1) {
			responses[0] = responses[0].substring(0, end);
		}

		ArrayList<ForexItem> forexItems = new ArrayList<>();

		TokenReader tokenizerLine = TokenizerFactory.createFor(responses[0], "|");

		while (tokenizerLine.hasMoreTokens()) {

			TokenReader tokenizerColumn = TokenizerFactory.createFor(tokenizerLine.nextToken(), ";");

			String symbol = tokenizerColumn.nextToken();
			String desp = tokenizerColumn.nextToken();

			float bid = NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken());
			float ask = NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken());
			float high = NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken());
			float low = NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken());

			// A time that fails to parse leaves last_update at 0 instead of dropping the record.
			long lastUpdate = 0;
			try {
				lastUpdate = DateFormats.displayFormat.parse(tokenizerColumn.nextToken()).getTime();
			} catch (Exception ignore) {
			}
			float last = NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken());
			float change = NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken());
			float pctChange = NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken());

			Intent forexItem = new ForexItem();

			// Extras are put in a different order from the columns (low before high), which does
			// not matter because keys, not positions, identify them.
			forexItem.putExtra("symbol", symbol);
			forexItem.putExtra("desp", desp);
			forexItem.putExtra("bid", bid);
			forexItem.putExtra("ask", ask);
			forexItem.putExtra("low", low);
			forexItem.putExtra("high", high);
			forexItem.putExtra("last_update", lastUpdate);
			forexItem.putExtra("last", last);
			forexItem.putExtra("change", change);
			forexItem.putExtra("pct_change", pctChange);

			forexItems.add((ForexItem) forexItem);
		}

		response.putParcelableArrayListExtra("body", forexItems);
		return response;
	}
}
