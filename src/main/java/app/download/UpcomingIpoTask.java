/*
 * Downloads the upcoming IPO list for a language and parses its delimited text reply into IpoItem
 * records. The reply is cut at the first '#', split on '|' into records, and split on ';' into
 * fields read in a fixed order. Field positions must therefore match the reply layout exactly.
 * Numeric fields go through NetUtil.parseLongOrMin and NetUtil.parseFloatOrNaN, and "1" or "2"
 * replies short-circuit to statuses 6 and 3.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.IpoItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class UpcomingIpoTask extends HttpRequestTask {
	private static final String upcomingIpoUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getupcomingipo.ashx";

	public UpcomingIpoTask(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
		super(context, request, onSuccess, onFailure);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		boolean v = true;
		// Language is the only required extra, and it is logged when missing.
		if (!request.hasExtra("language")) {
			NetUtil.logInfo("UpcomingIpoDownloadTask", "MISSING PARAMETER: language");
			v = false;
		}
		return v;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		String url = upcomingIpoUrl;
		// The language extra indexes DateFormats.languageCodes, and a missing extra falls back to
		// index 0.
		url = url + "?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)];
		String[] urls = { url };

		return urls;
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... strs) {
		Response result = new Response();
		if (strs[0].equals("2")) {
			result.putExtra("status", 3);
			result.putExtra("body", strs[0]);
		} else if (strs[0].equals("1")) {
			result.putExtra("status", 6);
			result.putExtra("body", strs[0]);
		} else {
			result.putExtra("status", 0);
			// keep only the part before the first '#'
			if (strs[0].contains("#")) {
				TokenReader t = TokenizerFactory.createFor(strs[0], "#");
				strs[0] = t.nextToken();
			}

			ArrayList<Intent> intentList = new ArrayList<Intent>();
			TokenReader tk_VerticalLine = TokenizerFactory.createFor(strs[0], "|");
			while (tk_VerticalLine.hasMoreTokens()) {
				TokenReader t = TokenizerFactory.createFor(tk_VerticalLine.nextToken(), ";");
				IpoItem item = new IpoItem();
				item.putExtra("code", t.nextInt());
				item.putExtra("name", t.nextToken());
				item.putExtra("inductry_name", t.nextToken());
				// offer_day and offer_price stay as raw strings, unlike the parsed lot size and
				// entry fee.
				item.putExtra("offer_day", t.nextToken());
				item.putExtra("offer_price", t.nextToken());
				item.putExtra("lotsize", NetUtil.parseLongOrMin(t.nextToken()));
				item.putExtra("entry_fee", NetUtil.parseFloatOrNaN(t.nextToken()));
				try {
					// The token is consumed before parsing. If DateFormats.listedDateFormat
					// rejects it, listed_date is simply left out and the later fields still line
					// up.
					long listeddate = DateFormats.listedDateFormat.parse(t.nextToken()).getTime();
					item.putExtra("listed_date", listeddate);
				} catch (ParseException e) {
				}
				// Everything after the listed date is read by position, so one missing field
				// shifts every later value into the wrong key.
				item.putExtra("market_price", NetUtil.parseFloatOrNaN(t.nextToken()));
				item.putExtra("trade_currency", t.nextToken());
				item.putExtra("industry_code", t.nextToken());
				item.putExtra("transaction_levy", NetUtil.parseFloatOrNaN(t.nextToken()));
				item.putExtra("ex_trade_fee", NetUtil.parseFloatOrNaN(t.nextToken()));
				item.putExtra("upper_limit",  NetUtil.parseFloatOrNaN(t.nextToken()));
				intentList.add(item);
			}
			// The list is stored with putParcelableArrayListExtra under the same "body" key that
			// the short-circuit branches use for a string.
			result.putParcelableArrayListExtra("body", intentList);
		}

		return result;
	}

}
