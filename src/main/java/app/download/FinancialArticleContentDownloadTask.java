/*
 * Fetches the body of one financial article. buildUrls puts the language code and the article id
 * into the content page's query. fetchUrls passes its input through unchanged. parseResponse maps
 * the first reply to a status.
 */
package app.download;

import android.content.Context;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class FinancialArticleContentDownloadTask extends HttpRequestTask {
	
	private final static String contentUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/finarticle/facontent.aspx";

	public FinancialArticleContentDownloadTask(Context context, PairedFlagIntent requestIntent, TaskCallback taskSuccessEventHandler, TaskCallback taskErrorEventHandler) {		
		super(context, requestIntent, taskSuccessEventHandler, taskErrorEventHandler);
	}

	@Override
	protected String[] fetchUrls(String... data) {
		// Hands back the given strings unchanged and adds no URLs of its own.
		return data;
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent requestIntent) {
		boolean validated = true;
		
		if (!requestIntent.hasExtra("language")) {
			NetUtil.logInfo("FinancialArticleContentDownloadTask", "MISSING PARAMETER: language");
			validated = false;
		}
		if (!requestIntent.hasExtra("news_id")) {
			NetUtil.logInfo("FinancialArticleContentDownloadTask", "MISSING PARAMETER: news_id");
			validated = false;
		}
		
		return validated;		
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent requestIntent) {
		
		// The language extra indexes DateFormats.languageCodes directly, so a value outside that
		// array throws here; validateRequest only checks that the extra exists.
		String language = DateFormats.languageCodes[requestIntent.getIntExtra("language", 0)];
		StringBuilder url = new StringBuilder();
		
		url.append(contentUrl);
		url.append("?language=" + language);		
		url.append("&artid=" + requestIntent.getStringExtra("news_id"));
		
		return new String[]{ url.toString() };
	}
	
	@Override
	protected Response parseResponse(PairedFlagIntent requestIntent, String... data) {
		Response response = new Response();
		
		// A reply of exactly "2" gives status 3 and exactly "1" gives status 6; anything else,
		// article text included, gives status 0. The raw reply is the body in every case, so
		// callers must check the status first.
		if (data[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", data[0]);
		}
		else if (data[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", data[0]);
		}
		else {
			response.putExtra("status", 0);
			response.putExtra("body", data[0]);
		}

		return response;
	}
}
