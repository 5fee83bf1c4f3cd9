/*
 * Builds a signed quote request for up to 30 US share codes. It parses the
 * control-character-delimited reply into MarketStatusIntent items with derived change, percent
 * change, P/E and yield. buildUrls upper-cases the codes, adds a ".US" suffix where one is
 * missing, and chooses field groups from the quality extra. It also appends user, time and digest
 * parameters from buildQueryString. parseResponse reads fields strictly by position and puts the
 * last successfully parsed update time into the response header. Any exception during parsing
 * turns the reply into status 5, with the raw text as body.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class UsShareWatchListTask extends HttpRequestTask {
	/**
	 * Assigned once in the static initializer at the end of the class.
	 */
	private static final String QUOTE_URL;

	public UsShareWatchListTask(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
		super(context, request, onSuccess, onFailure);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		// All three extras are checked before returning, so one call logs every missing parameter,
		// not just the first.
		boolean v = true;
		if (!request.hasExtra("language")) {
			NetUtil.logInfo("USShareWatchListDownloadTask", "MISSING PARAMETER: language");
			v = false;
		}
		if (!request.hasExtra("code_list")) {
			NetUtil.logInfo("USShareWatchListDownloadTask", "MISSING PARAMETER: code_list");
			v = false;
		}
		if (!request.hasExtra("quality")) {
			NetUtil.logInfo("USShareWatchListDownloadTask", "MISSING PARAMETER: quality");
			v = false;
		}
		return v;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		int lang = request.getIntExtra("language", 0);
		StringBuilder url = new StringBuilder();
		ArrayList<String> codeList = request.getStringArrayListExtra("code_list");

		String grp1Marks = "";
		StringBuilder grp0Code = new StringBuilder();

		// Only the first 30 codes are sent and the rest are dropped. A comma follows every code
		// except the last one sent, so "A" and "b.US" give "A.US,B.US".
		for (int i = 0; i < Math.min(codeList.size(), 30); i++) {
			if (codeList.get(i).contains(".US"))
				grp0Code.append(codeList.get(i).toUpperCase());
			else
				grp0Code.append(codeList.get(i).toUpperCase() + ".US");
			if (i != Math.min(codeList.size(), 30) - 1) {
				grp0Code.append(",");
			}
		}
		url.append(QUOTE_URL);
		// Quality 2, which is also the default, selects "-1,10". Quality 0 selects "35,-1", and
		// any other value selects "-1". The result follows "32," inside grp0.
		grp1Marks = request.getIntExtra("quality", 2) == 2 ? "-1,10" : "-1";
		grp1Marks = request.getIntExtra("quality", 2) == 0 ? "35,-1" : grp1Marks;
		String grp0 = "";
		try {
			// The code list, '|' and the field groups are URL-encoded together as one grp0 value.
			// If encoding throws, neither grp0 nor the signing parameters are appended.
			grp0 = URLEncoder.encode(grp0Code.toString() + "|32," + grp1Marks, "UTF-8");
			url.append("?grp0=" + grp0 + "&format=text");
			url.append(buildQueryString(request.getStringExtra("member_id")));
		} catch (Exception e) {
		}

		// Quality 0 also adds st=1 after the signing parameters.
		if (request.getIntExtra("quality", 2) == 0) {
			url.append("&st=1");
		}
		String[] urls = { url.toString() };
		return urls;
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... strs) {
		Response m = new Response();
		try {
			m.putExtra("status", 0);
			ArrayList<Intent> intentList = new ArrayList<Intent>();
			int quality = request.getIntExtra("quality", 2);

			ResponseHeader h = new ResponseHeader();
			// Only the part before the first ASCII file separator (U+001C) is read. It is split on
			// group separators (U+001D), giving one token per item.
			TokenReader t = TokenizerFactory.createFor(TokenizerFactory.createFor(strs[0], String.valueOf('\u001C')).nextToken(), String.valueOf('\u001D'));
			long lastUpdateDateTime = 0;
			while (t.hasMoreTokens()) {
				// Each item is cut at its first record separator (U+001E), and that part is split
				// on unit separators (U+001F) into positional fields.
				TokenReader itemTk = TokenizerFactory.createFor(TokenizerFactory.createFor(t.nextToken(), String.valueOf('\u001E')).nextToken(), String.valueOf('\u001F'));
				// An item with no fields is logged and skipped, so the body can hold fewer entries
				// than the codes requested.
				if (!itemTk.hasMoreTokens()) {
					NetUtil.logDebug("USShareWatchListDownloadTask", "No Date, Wrong Code inside..." + request.getStringArrayListExtra("code_list"));
					continue;
				} else {
					Intent item = new MarketStatusIntent();
					item.putExtra("stock_code_type", 1);
					item.putExtra("id", itemTk.nextToken());
					// The ".US" suffix is stripped, so the stored code is the bare symbol.
					item.putExtra("code", itemTk.nextToken().replace(".US", ""));
					item.putExtra("desp", NetUtil.unescapeHtml(itemTk.nextToken()));
					item.putExtra("currency", itemTk.nextToken());
					item.putExtra("exchange", itemTk.nextToken());
					item.putExtra("div_payout", NetUtil.parseFloatOrNaN(itemTk.nextToken()));
					item.putExtra("eps", NetUtil.parseFloatOrNaN(itemTk.nextToken()));
					item.putExtra("_1_month_high", itemTk.nextToken());
					item.putExtra("_1_month_low", itemTk.nextToken());
					item.putExtra("_3_month_high", itemTk.nextToken());
					item.putExtra("_3_month_low", itemTk.nextToken());
					item.putExtra("52_week_high", itemTk.nextToken());
					item.putExtra("52_week_low", itemTk.nextToken());
					// skipped field
					itemTk.nextToken();
					// A missing or unparsable timestamp stores last_update 0. lastUpdateDateTime
					// keeps its earlier value, because it is only assigned on success.
					try {
						lastUpdateDateTime = DateFormats.timestampFormat.parse(itemTk.nextToken()).getTime();
						item.putExtra("last_update", lastUpdateDateTime);
					} catch (Exception e) {
						item.putExtra("last_update", 0L);
					}
					float previous_close = NetUtil.parseFloatOrNaN(itemTk.nextToken());
					item.putExtra("prev_close", previous_close);
					float last = NetUtil.parseFloatOrNaN(itemTk.nextToken());
					item.putExtra("last", last);
					item.putExtra("open", (NetUtil.parseFloatOrNaN(itemTk.nextToken())));
					item.putExtra("high", (NetUtil.parseFloatOrNaN(itemTk.nextToken())));
					item.putExtra("low", (NetUtil.parseFloatOrNaN(itemTk.nextToken())));
					// One more position is skipped before volume, and turnover is always stored as
					// Long.MIN_VALUE.
					itemTk.nextToken();
					item.putExtra("turnover", Long.MIN_VALUE);
					// Volume is parsed as a float and truncated to long, so a NaN volume becomes
					// 0.
					item.putExtra("volume", NetUtil.parseFloatOrNaN(itemTk.nextToken()).longValue());

					// With last 10.5 and previous close 10.0, change is 0.5 and pct_change is 5.0.
					// change_symbol is set only when change is positive. A zero previous close
					// gives an infinite or NaN percentage rather than an exception, because this
					// is float arithmetic.
					float change = last - previous_close;
					if (change > 0)
						item.putExtra("change_symbol", "+");
					float pct_change = change / previous_close * 100;

					item.putExtra("change", change);
					item.putExtra("pct_change", pct_change);
					float pe = 0;
					try {
						// pe stays 0 when eps is 0. A NaN eps passes the check, because NaN != 0,
						// and makes pe NaN.
						if (item.getFloatExtra("eps", 0) != 0)
							pe = last / item.getFloatExtra("eps", 0);
					} catch (Exception e) {
					}
					item.putExtra("pe", pe);
					// Yield is div_payout divided by last, as a percentage; a payout of 0.5 with
					// last 10 gives 5.0. It is 0 when last is 0.
					item.putExtra("yield", last != 0 ? item.getFloatExtra("div_payout", 0) / last * 100 : 0);
					item.putExtra("market_id", 999);
					intentList.add(item);
				}
			}
			// The header gets the update time of the last item whose timestamp parsed, and has no
			// last_update if none parsed.
			if (lastUpdateDateTime != 0) {
				h.putExtra("last_update", lastUpdateDateTime);
			}
			m.putExtra("header", h);
			m.putParcelableArrayListExtra("body", intentList);
		} catch (Exception e) {
			NetUtil.logException("USShareWatchListDownloadTask", e);
			m.putExtra("header", new ResponseHeader());
			m.putExtra("status", 5);
			m.putExtra("body", strs[0]);
		}
		return m;
	}

	/**
	 * Returns the user, time and digest query parameters for the quote request.
	 */
	@SuppressLint("SimpleDateFormat")
	protected String buildQueryString(String UID) {
		// The returned string is "&u=" + UID + "&t=" + datetime + "&d2=" + digest, appended in
		// that order.
		String RANDOM_STRING = "SIGNING_SALT";
		String u, t, v, queryStr;
		StringBuilder sb = new StringBuilder();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// The timestamp is formatted in GMT+8 to the second, from the offset-adjusted clock. The
		// server must therefore accept that zone for the digest to match.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

		Date date = new Date(Util.currentTimeWithOffset());
		String datetime = formatter.format(date);

		// d2 is the first NetUtil.signatureLength characters of the NetUtil.sha256 digest of UID,
		// the salt and the timestamp, upper-cased.
		String d = NetUtil.sha256(UID + RANDOM_STRING + datetime).substring(0, NetUtil.signatureLength).toUpperCase();
		u = "&u=" + UID;
		t = "&t=" + datetime;
		v = "&d2=" + d;
		sb.append(u);
		sb.append(t);
		sb.append(v);
		queryStr = sb.toString();

		return queryStr;
	}

	static {
		QUOTE_URL = "http://quote-data.example:20080/g2ce/Quote/getQuote";
	}
}
