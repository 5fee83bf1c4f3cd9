/*
 * Downloads sponsor performance figures for a language and parses the delimited reply into a
 * header and a list of SponsorItem records. The header holds the quality text and the update time.
 * buildUrls returns one URL, and parseResponse reads only the first body. The bodies "2" and "1"
 * pass through with status 3 and 6; others are parsed with status 0.
 */
package app.download;

import android.content.Context;

import java.text.ParseException;
import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import app.model.SponsorItem;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class SponsorPerformanceDownloadTask extends HttpRequestTask {
	private final static String sponsorPerformanceUrl =
		"http://" + AppUrls.mainHost + "/apps/data/iphone/getsponsorperformance.ashx";

	public SponsorPerformanceDownloadTask(Context context, PairedFlagIntent requestIntent, TaskCallback uiCallback, TaskCallback iClassCallback) {
		super(context, requestIntent, uiCallback, iClassCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent requestIntent) {
		boolean valid = true;
		if (!requestIntent.hasExtra("language")) {
			NetUtil.logInfo("SponsorPerformance", "MISSING PARAMETER: language");
			valid = false;
		}
		return valid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent requestIntent) {
		final String baseUrl = sponsorPerformanceUrl;
		// language is the only parameter; it indexes DateFormats.languageCodes, so it must be
		// within that array.
		final String language = "?language=" + DateFormats.languageCodes[requestIntent.getIntExtra("language", 0)];
		return new String[] { baseUrl + language };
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
			// When '#' appears, the leading part becomes the "quality" header value and the next
			// part is the data.
			if (responseBodies[0].contains("#")) {
				final TokenReader dataQualityTokenizer = TokenizerFactory.createFor(responseBodies[0], "#");
				responseHeader.putExtra("quality", dataQualityTokenizer.nextToken());
				responseBodies[0] = dataQualityTokenizer.nextToken();
			}
			final ArrayList<SponsorItem> sponsorList = new ArrayList<SponsorItem>();

			final TokenReader sponsorTokenizer = TokenizerFactory.createFor(responseBodies[0], "|");
			try {
				// Here the first '|' token is just a time, parsed with
				// DateFormats.headerDateFormat; a failed parse is only printed, and "last_update"
				// is left unset.
				responseHeader.putExtra("last_update", DateFormats.headerDateFormat.parse(sponsorTokenizer.nextToken()).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			response.putExtra("header", responseHeader);

			while (sponsorTokenizer.hasMoreTokens()) {
				// Each remaining '|' token has ten ';' fields, read strictly in order: name, three
				// integer counts, two percentages, best company with its percentage, worst company
				// with its percentage.
				final TokenReader itemTokenizer = TokenizerFactory.createFor(sponsorTokenizer.nextToken(), ";");
				final SponsorItem sponsorItem = new SponsorItem();

				sponsorItem.putExtra("name", itemTokenizer.nextToken());
				sponsorItem.putExtra("ipo", itemTokenizer.nextInt());
				sponsorItem.putExtra("raise", itemTokenizer.nextInt());
				sponsorItem.putExtra("drop", itemTokenizer.nextInt());
				// Percentage fields go through NetUtil.parseFloatOrNaN; the best and worst names
				// stay as text, stored under best_com and wrost_com.
				sponsorItem.putExtra("pct_ch", NetUtil.parseFloatOrNaN(itemTokenizer.nextToken()));
				sponsorItem.putExtra("acc_pct_ch", NetUtil.parseFloatOrNaN(itemTokenizer.nextToken()));
				sponsorItem.putExtra("best_com", itemTokenizer.nextToken());
				sponsorItem.putExtra("best_com_pct_ch", NetUtil.parseFloatOrNaN(itemTokenizer.nextToken()));
				sponsorItem.putExtra("wrost_com", itemTokenizer.nextToken());
				sponsorItem.putExtra("worst_com_pct_ch", NetUtil.parseFloatOrNaN(itemTokenizer.nextToken()));

				sponsorList.add(sponsorItem);
			}
			response.putParcelableArrayListExtra("body", sponsorList);
		}
		return response;
	}

}
