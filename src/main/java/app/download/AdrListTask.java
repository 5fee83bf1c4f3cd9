/*
 * Fetches the ADR list for one language and turns the server's text reply into a Response.
 * HttpRequestTask drives the three overrides: validateRequest, then buildUrls, then parseResponse.
 * A reply of exactly "2" or "1" returns at once with status 3 or 6 and the raw text as body. Any
 * other reply gets status 0 and is split into '|'-separated records. The first record is a
 * ';'-separated header with two dates and an exchange rate, stored in a ResponseHeader under
 * "header", and each later record becomes one AdrItem in the "body" list.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.AdrItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class AdrListTask extends HttpRequestTask {
	private static final String adrListUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getadr.ashx";

	public AdrListTask(Context cxt, PairedFlagIntent request, TaskCallback handler, TaskCallback errorHandler) {
		super(cxt, request, handler, errorHandler);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		// Only "language" is required; without it the request is rejected and a single message is
		// logged.
		boolean validated = true;
		if (!request.hasExtra("language")) {
			validated = false;
			NetUtil.logInfo("AdrDownloadTask", "MISSING PARAMETER: language");
		}

		return validated;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		String url = adrListUrl;

		// The language extra is an index into DateFormats.languageCodes and defaults to 0 when
		// absent.
		String path = "?language="
				+ DateFormats.languageCodes[request.getIntExtra("language", 0)];

		return new String[] { url + path };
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

		ArrayList<AdrItem> adrItems = new ArrayList<>();
		Intent header = new ResponseHeader();

		// An optional prefix before '#' is kept as the header's "quality", and the token after it
		// replaces the reply text that is parsed below; any further '#' tokens are dropped.
		if (responses[0].contains("#")) {
			TokenReader adrTokenizer0 = TokenizerFactory.createFor(responses[0], "#");
			header.putExtra("quality", adrTokenizer0.nextToken());
			responses[0] = adrTokenizer0.nextToken();
		}

		TokenReader tokenizerLine = TokenizerFactory.createFor(responses[0], "|");

		TokenReader tokenizerHeader = TokenizerFactory.createFor(tokenizerLine.nextToken(), ";");
		String adrLastDate = tokenizerHeader.nextToken();
		String hkLastDate = tokenizerHeader.nextToken();

		// If either date fails to parse, the remaining last_update keys are left out, but the
		// exchange rate below is still read.
		try {
			DateFormat df = DateFormats.displayFormat;
			header.putExtra("last_update", df.parse(adrLastDate).getTime());
			header.putExtra("last_update_extra", df.parse(hkLastDate).getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}

		header.putExtra("exchange_rate", tokenizerHeader.nextFloat());

		response.putExtra("header", header);

		while (tokenizerLine.hasMoreTokens()) {
			TokenReader tokenizerColumn = TokenizerFactory.createFor(tokenizerLine.nextToken(), ";");
			Intent adrItem = new AdrItem();
			adrItem.putExtra("name", tokenizerColumn.nextToken());

			String symbol = tokenizerColumn.nextToken();
			// For a symbol such as "5.HK", the leading part is stored as the int 5 under
			// "h_symbol". If that part is not numeric, the whole string is stored instead, so
			// readers of "h_symbol" must accept either type.
			if (symbol.contains(".")) {
				TokenReader symbolTokenizer = TokenizerFactory.createFor(symbol, ".");
				try {
					adrItem.putExtra("h_symbol", symbolTokenizer.nextInt());
				} catch (NumberFormatException e) {
					adrItem.putExtra("h_symbol", symbol);
				}
			} else {
				adrItem.putExtra("h_symbol", symbol);
			}
			// Columns are read strictly by position, so this order must match the server's record
			// layout; "ratio" is kept as text, not parsed.
			adrItem.putExtra("h_last", NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken()));
			adrItem.putExtra("h_pct_ch", NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken()));

			adrItem.putExtra("adr_symbol", tokenizerColumn.nextToken());
			adrItem.putExtra("adr_last_usd", NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken()));
			adrItem.putExtra("adr_last_HKD", NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken()));
			adrItem.putExtra("adr_pct_ch", NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken()));

			adrItem.putExtra("ratio", tokenizerColumn.nextToken());
			adrItem.putExtra("premium", NetUtil.parseFloatOrNaN(tokenizerColumn.nextToken()));

			adrItems.add((AdrItem) adrItem);
		}
		response.putParcelableArrayListExtra("body", adrItems);
		return response;
	}

}
