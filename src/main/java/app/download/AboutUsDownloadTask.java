/*
 * Builds the about-us page request and wraps the server's reply by overriding four hooks of
 * HttpRequestTask. The only required parameter is the language, whose integer index picks the code
 * put in the query string, and the reply text is kept unchanged as the body.
 */
package app.download;

import android.content.Context;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import app.config.DateFormats;

public class AboutUsDownloadTask extends HttpRequestTask {

	private static final String ABOUT_US_URL = "http://" + AppUrls.mainHost
			+ "/apps/data/iphone/aboutus.aspx";

	public AboutUsDownloadTask(final Context context,
			final PairedFlagIntent request, final TaskCallback handler2, final TaskCallback handler) {
		super(context, request, handler2, handler);
	}

	@Override
	protected boolean validateRequest(final PairedFlagIntent request) {
		boolean passed = true;
		if (!request.hasExtra("language")) {
			passed = false;
			NetUtil.logInfo("AboutUsDownloadTask", "MISSING PARAMETER: language");
		}

		return passed;
	}

	@Override
	protected String[] buildUrls(final PairedFlagIntent request) {
		String url = ABOUT_US_URL;
		// The language extra indexes DateFormats.languageCodes; an absent extra uses index 0, and
		// an index outside the array throws ArrayIndexOutOfBoundsException.
		url += "?language="
				+ DateFormats.languageCodes[request.getIntExtra(
						"language", 0)];

		return new String[] { url };
	}

	@Override
	protected Response parseResponse(final PairedFlagIntent request,
			final String... results) {
		Response response = new Response();
		// A reply of exactly "2" maps to status 3 and "1" to status 6; any other text gets status
		// 0.
		if (results[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", results[0]);
		} else if (results[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", results[0]);
		} else {
			response.putExtra("status", 0);
			response.putExtra("body", results[0]);
		}

		return response;
	}

	@Override
	protected String[] fetchUrls(final String... url) {
		return url;
	}
}
