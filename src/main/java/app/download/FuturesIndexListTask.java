/*
 * Fetches the futures index list for one language and turns its delimited text reply into entries
 * holding a symbol and a description. The language extra is required by validateRequest and also
 * picks the language code in the query. The parsed list is returned under "body" with status 0.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.DefaultMarketIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class FuturesIndexListTask extends HttpRequestTask {
	private static final String futuresIndexUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getfuturesindexlist.ashx";

	public FuturesIndexListTask(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
		super(context, request, onSuccess, onFailure);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		return request.hasExtra("language");
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		StringBuilder s = new StringBuilder(futuresIndexUrl);
		// The language extra is an index into DateFormats.languageCodes, so language 1 sends
		// languageCodes[1], and a missing extra falls back to index 0.
		s.append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
		String[] urls = { s.toString() };
		return urls;
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... strs) {
		// Only the text before the first '#' is read. It is split on '|' into records, and the
		// first two ';' fields of each record are taken, so "A;Alpha|B;Beta#x" gives two entries.
		TokenReader tk = TokenizerFactory.createFor(TokenizerFactory.createFor(strs[0], "#").nextToken(), "|");
		ArrayList<Intent> futuresIndexes = new ArrayList<Intent>();
		while (tk.hasMoreTokens()) {
			TokenReader t = TokenizerFactory.createFor(tk.nextToken(), ";");
			Intent futuresIndex = new DefaultMarketIntent();
			futuresIndex.putExtra("symbol", t.nextToken());
			futuresIndex.putExtra("desp", t.nextToken());
			futuresIndexes.add(futuresIndex);
		}
		Response m = new Response();
		m.putParcelableArrayListExtra("body", futuresIndexes);
		m.putExtra("status", 0);
		return m;
	}
}
