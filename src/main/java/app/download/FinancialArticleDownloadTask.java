/*
 * Fetches a list of financial article headlines and parses the delimited text reply into
 * HeadlineIntent extras. validateRequest requires language, data_type and type_id, logging each
 * missing one. buildUrls turns them into query parameters and adds pageSize only when the request
 * carries page_size. parseResponse maps the short replies "2" and "1" to statuses 3 and 6.
 * Anything else is status 0 and is read as an optional header before '#', followed by
 * '|'-separated entries of ';'-separated fields.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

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

public class FinancialArticleDownloadTask extends HttpRequestTask {

	private static final String FINANCIAL_ARTICLE_URL = "http://"
			+ AppUrls.mainHost + "/apps/data/iphone/getfinarticlecdf.ashx";

	public FinancialArticleDownloadTask(final Context context,
			final PairedFlagIntent request, final TaskCallback handler2, final TaskCallback handler1) {
		super(context, request, handler2, handler1);
	}

	@Override
	protected boolean validateRequest(final PairedFlagIntent request) {
		// All three checks run even after one fails, so every missing parameter is logged in one
		// pass.
		boolean passed = true;
		if (!request.hasExtra("language")) {
			passed = false;
			NetUtil.logInfo("FinancialArticleDownloadTask",
					"MISSING PARAMETER: language");
		}

		if (!request.hasExtra("data_type")) {
			passed = false;
			NetUtil.logInfo("FinancialArticleDownloadTask",
					"MISSING PARAMETER: data_type");
		}

		if (!request.hasExtra("type_id")) {
			passed = false;
			NetUtil.logInfo("FinancialArticleDownloadTask",
					"MISSING PARAMETER: type_id");
		}

		return passed;
	}

	@Override
	protected String[] buildUrls(final PairedFlagIntent request) {
		StringBuilder url = new StringBuilder();
		url.append(FINANCIAL_ARTICLE_URL);
		url.append("?language="
				+ DateFormats.languageCodes[request.getIntExtra(
						"language", 0)]);
		url.append("&datatype="
				+ request.getIntExtra("data_type", 0));
		url.append("&typeId="
				+ request.getIntExtra("type_id", 3));

		if (request.hasExtra("page_size")) {
			url.append("&pageSize="
					+ request.getIntExtra("page_size", 10));
		}

		return new String[] { url.toString() };
	}

	@Override
	protected Response parseResponse(final PairedFlagIntent request,
			String... results) {
		Response response = new Response();
		if (results[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", results[0]);
		} else if (results[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", results[0]);
		} else {
			response.putExtra("status", 0);

			Intent headerIntent = new ResponseHeader();
			// Only the first two '#'-separated tokens are used: "H#12;Rates up" stores quality "H"
			// and leaves "12;Rates up" to parse. Writing back into results[0] changes the array
			// the caller passed.
			if (results[0].contains("#")) {
				TokenReader t = TokenizerFactory.createFor(results[0], "#");
				headerIntent.putExtra("quality", t.nextToken());
				results[0] = t.nextToken();
			}

			response.putExtra("header", headerIntent);

			ArrayList<HeadlineIntent> headlines = new ArrayList<HeadlineIntent>();
			TokenReader t1 = TokenizerFactory.createFor(results[0], "|");
			while (t1.hasMoreTokens()) {
				String token = t1.nextToken();
				TokenReader t2 = TokenizerFactory.createFor(token, ";");
				HeadlineIntent headline = new HeadlineIntent();
				headline.putExtra("news_id", t2.nextToken());
				headline.putExtra("headline", t2.nextToken());
				// An entry may carry only an id and a headline; when a third field exists, it is
				// the content and the fourth field is read as the date.
				if (t2.hasMoreTokens()) {
					headline.putExtra("content", t2.nextToken());
					String date = t2.nextToken();
					try {
						headline.putExtra("date_time", DateFormats.dateTimeFormat.parse(date).getTime());
					} catch (ParseException e) {
						// On a parse failure, date_time holds the raw String instead of a
						// millisecond long, so readers of this extra must handle both types.
						headline.putExtra("date_time", date);
					}
				}
				headlines.add(headline);
			}
			response.putParcelableArrayListExtra("body", headlines);
		}

		return response;
	}
}
