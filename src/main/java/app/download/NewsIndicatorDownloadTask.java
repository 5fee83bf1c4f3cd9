/*
 * Requests news indicator flags for a list of stock codes and turns the reply into one
 * HeadlineIntent per code. buildUrls joins the integer code list into a comma-separated symbol
 * parameter and picks the category from the first code through NetUtil.checkFlag. parseResponse
 * maps the replies "2" and "1" to statuses 3 and 6. Otherwise it reads a '#'-separated reply whose
 * second part is a shared timestamp and whose third part lists "code;indicator" pairs separated by
 * '|'.
 */
package app.download;

import android.content.Context;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.HeadlineIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class NewsIndicatorDownloadTask extends HttpRequestTask {

	private static final String NEWS_INDICATOR_URL = "http://"
			+ AppUrls.mainHost + "/apps/data/iphone/getnewsindicator.ashx";

	public NewsIndicatorDownloadTask(final Context context,
			final PairedFlagIntent request, final TaskCallback handler1, final TaskCallback handler2) {
		super(context, request, handler1, handler2);
	}

	@Override
	protected boolean validateRequest(final PairedFlagIntent request) {
		boolean passed = true;
		if (!request.hasExtra("language")) {
			passed = false;
			NetUtil.logInfo("NewsIndicator", "MISSING PARAMETER: language");
		}

		if (!request.hasExtra("code_list")) {
			passed = false;
			NetUtil.logInfo("NewsIndicator", "MISSING PARAMETER: code_list");
		}

		return passed;
	}

	@Override
	protected String[] buildUrls(final PairedFlagIntent request) {
		StringBuilder url = new StringBuilder();
		url.append(NEWS_INDICATOR_URL);
		url.append("?language="
				+ DateFormats.languageCodes[request.getIntExtra(
						"language", 0)]);

		int[] code_list = request.getIntArrayExtra("code_list");
		boolean currencyChecked = false;
		// If the list is empty, code_list[0] throws, the exception is swallowed and category 1 is
		// used.
		try {
			currencyChecked = NetUtil.checkFlag(code_list[0]);
		} catch (Exception e) {
			// no usable first code: keep the default category
		}
		url.append("&symbol=");
		// Commas go only between codes: {5, 700} yields "&symbol=5,700", and if checkFlag(5) is
		// false the URL ends with "&categoryid=1".
		for (int i = 0; i < code_list.length; i++) {
			url.append(code_list[i]);
			if (i + 1 != code_list.length) {
				url.append(",");
			}
		}

		return new String[] { url.append(
				"&categoryid=" + (currencyChecked ? "2" : "1")).toString() };

	}

	@Override
	protected Response parseResponse(final PairedFlagIntent request,
			final String... results) {
		Response response = new Response();
		if (results[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", results[0]);
		} else if (results[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", results[0]);
		} else {
			response.putExtra("status", 0);
			TokenReader res = TokenizerFactory.createFor(results[0], "#");
			// The first '#' token is skipped; only the date and the entry list are used.
			res.nextToken();
			String dateTime = res.nextToken();
			String line = res.nextToken();

			long timeStamp = 0;
			try {
				Date date = DateFormats.dateTimeFormat.parse(dateTime);
				timeStamp = date.getTime();
			} catch (ParseException e) {
				NetUtil.logException("NewsIndicator", e);
			}
			ArrayList<HeadlineIntent> headlineList = new ArrayList<HeadlineIntent>();
			res = TokenizerFactory.createFor(line, "|");
			while (res.hasMoreTokens()) {
				String info = res.nextToken();
				TokenReader stockHeadlineInfo = TokenizerFactory.createFor(info,
						";");
				// Both fields are read as ints, so "700;1" gives stock_code 700 and news_indicator
				// 1.
				int stockCode = stockHeadlineInfo.nextInt();
				int newsIndicator = stockHeadlineInfo.nextInt();
				HeadlineIntent headline = new HeadlineIntent();
				headline.putExtra("stock_code", stockCode);
				headline.putExtra("news_indicator", newsIndicator);
				headline.putExtra("date_time", timeStamp);

				headlineList.add(headline);
			}

			ResponseHeader header = new ResponseHeader();
			// The header keeps the unparsed date text, while the headlines hold it as
			// milliseconds.
			header.putExtra("last_update", dateTime);

			response.putExtra("header", header);
			response.putParcelableArrayListExtra("body", headlineList);
		}

		return response;
	}
}
