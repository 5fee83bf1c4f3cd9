/*
 * Fetches a top-20 ranking for one market and category from one of three quote servers and parses
 * it into MarketStatusIntent rows. buildUrls clears the quote cache on its first call for a
 * request, picks the server by quality and appends a timestamped SHA-256 checksum from
 * buildQueryParams. parseResponse maps short error replies to status codes. Otherwise it reads a
 * '#'-separated reply (type, a skipped token, '='-separated rows, update time) and fills each row
 * into the object getOrCreateQuote holds for that code. Because the cache is static, every
 * Top20Task instance shares these row objects.
 */
package app.download;

import android.content.Context;
import android.util.SparseArray;

import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Top20Task extends HttpRequestTask {

	/**
	 * This array is indexed by the quality extra, so quality must be 0, 1 or 2.
	 */
	public static final String[] SERVER_URLS = new String[] { 
		"http://quote-mp.broker.example:20080/servlet/getMobileQuote", 
		"http://quote-fp.broker.example:20080/servlet/getMobileQuote",
		"http://quote-dp1.broker.example:20080/servlet/getMobileQuote" 
	};

	/**
	 * The map is keyed by stock code and is static, so one map serves every instance. A later
	 * parse overwrites fields on objects already handed out in an earlier list, until clearCache
	 * runs.
	 */
	private static SparseArray<MarketStatusIntent> quoteCache = new SparseArray<MarketStatusIntent>();

	/**
	 * @param context context
	 * @param request request
	 */
	public Top20Task(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback defaultCallback) {
		super(context, request, callback, defaultCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		boolean valid = true;
		// All four extras are checked and each missing one is logged, so every gap is reported
		// before the request fails.
		if (!request.hasExtra("market_id")) {
			NetUtil.logInfo("HKTop20DownloadTask", "MISSING PARAMETER: market_id");
			valid = false;
		}
		if (!request.hasExtra("category_id")) {
			NetUtil.logInfo("HKTop20DownloadTask", "MISSING PARAMETER: category_id");
			valid = false;
		}
		if (!request.hasExtra("language")) {
			NetUtil.logInfo("HKTop20DownloadTask", "MISSING PARAMETER: language");
			valid = false;
		}
		if (!request.hasExtra("quality")) {
			NetUtil.logInfo("HKTop20DownloadTask", "MISSING PARAMETER: quality");
			valid = false;
		}
		return valid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		// cleared_cache on the request limits the clear to the first buildUrls call for this
		// request object.
		if (!request.getBooleanExtra("cleared_cache", false)) {
			NetUtil.logDebug("HKTop20DownloadTask", "clean cached stock");
			clearCache();
			request.putExtra("cleared_cache", true);
		}
		String url = SERVER_URLS[request.getIntExtra("quality", 0)];
		String params = "?type=23&top=20&ls=2";
		String marketId = "&stockid=" + request.getIntExtra("market_id", 0);
		String category = "&category=" + request.getStringExtra("category_id");
		String lang = "&lang=" + DateFormats.languageCodes[request.getIntExtra("language", 0)];
		// buildQueryParams returns a string that starts with '&', so it can be appended directly
		// after the other parameters.
		String checksum = buildQueryParams(request.getStringExtra("member_id"));
		return new String[] { url + params + marketId + category + lang + checksum };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... resultParts) {
		Response response = new Response();
		// Short reply codes map to statuses: empty to 7, "1" to 8, "A" to 9, "B" to 10 and "C" to
		// 5, each with the raw reply as body. Anything else is parsed as data.
		if (resultParts[0].equals("")) {
			response.putExtra("status", 7);
			response.putExtra("body", resultParts[0]);
		} else if (resultParts[0].equals("1")) {
			response.putExtra("status", 8);
			response.putExtra("body", resultParts[0]);
		} else if (resultParts[0].equals("A")) {
			response.putExtra("status", 9);
			response.putExtra("body", resultParts[0]);
		} else if (resultParts[0].equals("B")) {
			response.putExtra("status", 10);
			response.putExtra("body", resultParts[0]);
		} else if (resultParts[0].equals("C")) {
			response.putExtra("status", 5);
			response.putExtra("body", resultParts[0]);
		} else {
			// Create response intent
			response.putExtra("status", 0);
			ArrayList<MarketStatusIntent> stockList = new ArrayList<MarketStatusIntent>();
			ResponseHeader header = new ResponseHeader();
			// Parse tokens
			TokenReader tr = TokenizerFactory.createFor(resultParts[0], "#");
			int market_type = 0;
			int type = tr.nextInt();
			// The leading type sets market_id on every row: 3 gives 23, 10 gives 24 and any other
			// value gives 0.
			switch (type) {
			case 3:
				market_type = 23;
				break;
			case 10:
				market_type = 24;
				break;
			}
			// The second section is read and discarded.
			tr.nextToken();
			// Get stock list
			TokenReader tr2 = TokenizerFactory.createFor(tr.nextToken(), "=");
			// Parse time
			try {
				// The time is the fourth section. It is read after the rows section has been
				// handed to tr2, so this order must match the reply layout.
				header.putExtra("last_update", DateFormats.dateTimeFormat.parse(tr.nextToken()).getTime());
			} catch (Exception e) {
				// If exception occurs, set update time to 0
				header.putExtra("last_update", 0L);
				// This early return sends the header and an empty list. The rows held in tr2 are
				// never parsed.
				response.putParcelableArrayListExtra("body", stockList);
				response.putExtra("header", header);
				return response;
			}
			// Put response into lists
			response.putExtra("header", header);
			while (tr2.hasMoreTokens()) {
				TokenReader tr3 = TokenizerFactory.createFor(tr2.nextToken(), ";");
				// Each row is the code followed by twelve ';' fields: desp, last, change,
				// pct_change, volume, turnover, bid, ask, high, low, open and prev_close.
				MarketStatusIntent stockResponse = getOrCreateQuote(tr3.nextInt());
				stockResponse.putExtra("desp", tr3.nextToken());
				stockResponse.putExtra("market_id", market_type);
				stockResponse.putExtra("last", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				stockResponse.putExtra("change", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				stockResponse.putExtra("pct_change", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				// Volume and turnover go through NetUtil.parseVolume and are stored as long. The
				// other numeric fields stay floats.
				stockResponse.putExtra("volume", (long) NetUtil.parseVolume(tr3.nextToken()));
				stockResponse.putExtra("turnover", (long) NetUtil.parseVolume(tr3.nextToken()));
				stockResponse.putExtra("bid", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				stockResponse.putExtra("ask", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				stockResponse.putExtra("high", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				stockResponse.putExtra("low", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				stockResponse.putExtra("open", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				stockResponse.putExtra("prev_close", NetUtil.parseFloatOrNaN(tr3.nextToken()));
				stockList.add(stockResponse);
			}
			response.putParcelableArrayListExtra("body", stockList);
		}
		return response;
	}

	/**
	 * Clear stock cache
	 */
	public void clearCache() {
		quoteCache.clear();
	}

	/**
	 * Build query parameter string
	 * 
	 * @param session_id - member id
	 * @return query string in URL parameter format
	 */
	protected String buildQueryParams(String session_id) {
		// A new SimpleDateFormat is built on each call because that class is not thread-safe to
		// share. Fixing the zone to GMT+8 makes the timestamp independent of the device's zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String timestamp = dateFormat.format(new Date(Util.currentTimeWithOffset()));
		// The checksum is the SHA-256 of the session id, a fixed key and the timestamp, cut to
		// NetUtil.signatureLength characters and upper-cased. The t parameter reuses this same
		// timestamp value, so both stay consistent.
		String checksum = NetUtil.sha256(session_id + "CHECKSUM_KEY_PLACEHOLDER" + timestamp).substring(0, NetUtil.signatureLength).toUpperCase();
		String u = "&u=" + session_id;
		String t = "&t=" + timestamp;
		String d = "&d2=" + checksum;
		String a = "&a=1";
		return u + t + d + a;
	}

	/**
	 * Get stock quote from cache, creating and caching it when absent
	 * 
	 * @param code - stock code
	 * @return cached or newly created quote
	 */
	protected MarketStatusIntent getOrCreateQuote(int code) {
		// Returns the shared object for the code when present. Otherwise it stores a new one with
		// only code set, so later calls for that code get the same object until clearCache.
		MarketStatusIntent resp = quoteCache.get(code);
		if (resp == null) {
			resp = new MarketStatusIntent();
			resp.putExtra("code", code);
			quoteCache.put(code, resp);
		}
		return resp;
	}

}
