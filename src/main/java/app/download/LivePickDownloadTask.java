/*
 * Downloads the live pick list for a language, rating and model id, then parses the delimited
 * reply into a header and LivePickItem records. buildUrls produces one URL, and parseResponse
 * reads only the first body. The bodies "2" and "1" pass through with status 3 and 6; others are
 * parsed with status 0.
 */
package app.download;

import android.content.Context;

import java.text.ParseException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.LivePickItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class LivePickDownloadTask extends HttpRequestTask {
	private final static String livePickUrl =
		"http://" + AppUrls.mainHost + "/apps/data/iphone/getailivepickcdf.ashx";

	public LivePickDownloadTask(Context context, PairedFlagIntent requestIntent, TaskCallback uiCallback, TaskCallback iClassCallback) {
		super(context, requestIntent, uiCallback, iClassCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent requestIntent) {
		boolean valid = true;
		if (!requestIntent.hasExtra("language")) {
			NetUtil.logInfo("LivePickDownloadTask", "MISSING PARAMETER: language");
			valid = false;
		}
		if (!requestIntent.hasExtra("rating")) {
			NetUtil.logInfo("LivePickDownloadTask", "MISSING PARAMETER: rating");
			valid = false;
		}
		if (!requestIntent.hasExtra("model_id")) {
			NetUtil.logInfo("LivePickDownloadTask", "MISSING PARAMETER: model_id");
			valid = false;
		}
		return valid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent requestIntent) {
		final String baseUrl = livePickUrl;
		final String language = "?language=" + DateFormats.languageCodes[requestIntent.getIntExtra("language", 0)];
		// The default 5 is used only when the extra is missing; validateRequest already reports a
		// missing rating or model_id as invalid.
		final String rating = "&rating=" + requestIntent.getIntExtra("rating", 5);
		final String modelID = "&model_id=" + requestIntent.getIntExtra("model_id", 5);
		return new String[] { baseUrl + language + rating + modelID };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent requestIntent, String... responseBodies) {
		final Response response = new Response();
		if (responseBodies[0].equals("2")) {
			response.putExtra("status", 3);
			response.putExtra("body", responseBodies[0]);
		} else if (responseBodies[0].equals("1")) {
			response.putExtra("status", 6);
			response.putExtra("body", responseBodies[0]);
		} else {
			response.putExtra("status", 0);
			final ResponseHeader responseHeader = new ResponseHeader();
			// The text before the first '#' is kept as the header's "quality", and the next '#'
			// token becomes the body to parse.
			if (responseBodies[0].contains("#")) {
				final TokenReader dataQualityTokenizer = TokenizerFactory.createFor(responseBodies[0], "#");
				responseHeader.putExtra("quality", dataQualityTokenizer.nextToken());
				responseBodies[0] = dataQualityTokenizer.nextToken();
			}
			final ArrayList<LivePickItem> livePickList = new ArrayList<LivePickItem>();

			final TokenReader livePickTokenizer = TokenizerFactory.createFor(responseBodies[0], "|");
			// The first '|' token is the header: a time parsed with DateFormats.liveDateFormat,
			// then the model id.
			final TokenReader headerTokenizer = TokenizerFactory.createFor(livePickTokenizer.nextToken(), ";");
			try {
				// The time is stored in epoch milliseconds. A time that fails to parse is only
				// printed, so the header lacks "last_update", but model_id is still read and
				// stored.
				responseHeader.putExtra("last_update", DateFormats.liveDateFormat.parse(headerTokenizer.nextToken()).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			responseHeader.putExtra("model_id", headerTokenizer.nextInt());
			response.putExtra("header", responseHeader);

			while (livePickTokenizer.hasMoreTokens()) {
				// Each further '|' token holds three ';' fields: code, name and run id.
				final TokenReader itemTokenizer = TokenizerFactory.createFor(livePickTokenizer.nextToken(), ";");
				final LivePickItem livePickItem = new LivePickItem();

				// A code containing '.' keeps only its integer part before the dot, so 700.1 gives
				// 700; a code without a dot is parsed whole.
				final String code = itemTokenizer.nextToken();
				if (code.contains("."))
					livePickItem.putExtra("code", TokenizerFactory.createFor(code, ".").nextInt());
				else
					livePickItem.putExtra("code", Integer.parseInt(code));
				livePickItem.putExtra("name", itemTokenizer.nextToken());
				livePickItem.putExtra("run_id", itemTokenizer.nextInt());

				livePickList.add(livePickItem);
			}
			response.putParcelableArrayListExtra("body", livePickList);
		}
		return response;
	}

}
