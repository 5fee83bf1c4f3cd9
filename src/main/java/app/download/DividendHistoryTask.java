/*
 * Requests one page of dividend history for a stock and parses the reply into DividendRecord
 * entries, plus a flag that marks the last page. validateRequest checks four extras, buildUrls
 * makes a single URL, and parseResponse reads only params[0]. The reply is split by '|' into a
 * summary record followed by one record per dividend, with ';' between the fields.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.DividendRecord;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class DividendHistoryTask extends HttpRequestTask {

	private static final String dividendUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/" + "getdividendhistory.ashx";

	/**
	 * Gives an empty string instead of throwing when no field is left, so rows that lack the
	 * trailing fields still make a record.
	 */
	private String nextOrEmpty(Tokenizer fields) {
		try {
			return fields.nextToken();
		} catch (NoSuchElementException e) {
			return "";
		}
	}

	public DividendHistoryTask(Context context, PairedFlagIntent request,
	        TaskCallback callback, TaskCallback cancelCallback) {
		super(context, request, callback, cancelCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		String className = "AShareDividendHistoryDownloadTask";
		// Goes through every check instead of returning at the first failure, so each missing
		// parameter is logged.
		boolean isValid = true;

		if (!request.hasExtra("language")) {
			NetUtil.logInfo(className, "MISSING PARAMETER: language");
			isValid = false;
		}

		if (!request.hasExtra("page_no")) {
			NetUtil.logInfo(className, "MISSING PARAMETER: page_no");
			isValid = false;
		}

		if (!request.hasExtra("page_size")) {
			NetUtil.logInfo(className, "MISSING PARAMETER: page_size");
			isValid = false;
		}

		if (!request.hasExtra("code")) {
			NetUtil.logInfo(className, "MISSING PARAMETER: code");
			isValid = false;
		}

		return isValid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		StringBuilder builder = new StringBuilder();
		builder.append(dividendUrl);
		builder.append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);

		// A code of 0 leaves out symbol; any other code is zero-padded to six digits, so 600
		// becomes "000600".
		if (request.getIntExtra("code", 0) != 0) {
			builder.append("&symbol=" + String.format("%1$06d", request.getIntExtra("code", 0)));
		}

		builder.append("&pageno=" + String.valueOf(request.getIntExtra("page_no", 0)));
		builder.append("&pagesize=" + String.valueOf(request.getIntExtra("page_size", 0)));

		builder.append("&period=3&market=SH");

		return new String[] {
		        builder.toString()
		};
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... params) {

		Response response = new Response();

		// "2" maps to status 3 and "1" to status 6, both with the raw body; anything else is
		// parsed as data.
		if (params[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", params[0]);
		} else if (params[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", params[0]);
		} else {
			response.putExtra("status", 0);

			// When the reply contains '#', only its first '#'-separated token is parsed.
			if (params[0].contains("#")) {
				params[0] = TokenizerFactory.createFor(params[0], "#").nextToken();
			}
			ArrayList<Intent> dividendList = new ArrayList<Intent>();

			TokenReader tokeniser = TokenizerFactory.createFor(params[0], "|");
			// The summary record holds two integers; last_data is true when the first is at least
			// the second, so "40;40" gives true and "20;40" gives false.
			TokenReader summary = TokenizerFactory.createFor(tokeniser.nextToken(), ";");

			response.putExtra("last_data", summary.nextInt() >= summary.nextInt());

			while (tokeniser.hasMoreTokens()) {
				Tokenizer fields = TokenizerFactory.createFor(tokeniser.nextToken(), ";");
				DividendRecord dividend = new DividendRecord();

				// The first five fields are read without nextOrEmpty, so a row that lacks one of
				// them throws out of parseResponse.
				dividend.putExtra("code", fields.nextToken());
				dividend.putExtra("name", fields.nextToken());
				dividend.putExtra("announced_date", fields.nextToken());
				dividend.putExtra("year_end", fields.nextToken());
				dividend.putExtra("particular", fields.nextToken());
				dividend.putExtra("record", nextOrEmpty(fields));
				dividend.putExtra("ex_date", nextOrEmpty(fields));
				dividend.putExtra("pay_date", nextOrEmpty(fields));

				dividendList.add(dividend);
			}

			response.putParcelableArrayListExtra("body", dividendList);
		}
		return response;
	}
}
