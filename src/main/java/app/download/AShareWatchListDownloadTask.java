/*
 * Downloads quotes for a watch list of stock codes and turns the text replies into per-stock
 * intents. buildUrls splits the codes by exchange and by the requested quality into at most three
 * groups. Each group gets its own URL from buildQuoteUrl, signed by buildAuthQuery. parseResponse
 * reads the replies with the bmp group first and maps each record onto a MarketStatusIntent. Those
 * intents sit in a static cache keyed by signed code, so repeated downloads update the same
 * objects in place, and computeRatios adds derived figures to each one.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.net.URLEncoder;
import java.text.DateFormat;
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
import com.valletro.util.Tokenizer;

public class AShareWatchListDownloadTask extends HttpRequestTask {
	
	/**
	 * Keyed by the signed code, where negative values are .SZ codes, so an SZ stock and an SH/HK
	 * stock with the same digits get separate entries. The map is static, so every task instance
	 * shares it, and buildUrls empties it once per request intent.
	 */
	private static SparseArray<MarketStatusIntent> stockCache = new SparseArray<MarketStatusIntent>();
	
	public AShareWatchListDownloadTask(Context context, PairedFlagIntent request, TaskCallback taskSuccessEventHandler, TaskCallback taskErrorEventHandler) {
		super(context, request, taskSuccessEventHandler, taskErrorEventHandler);
	}
	
	/**
	 * Writes derived figures onto the stock from fields already stored on it and returns the same
	 * object. Absent inputs read as 0. A figure whose guard fails is not written, so the cached
	 * object keeps any value from an earlier download. NaN is not 0, so NaN inputs pass the
	 * guards.
	 */
	private MarketStatusIntent computeRatios(MarketStatusIntent stock) {
		
		float last = stock.getFloatExtra("last", 0);
		float eps = stock.getFloatExtra("eps", 0);
		float dividend = stock.getFloatExtra("dividend", 0);
		float nav = stock.getFloatExtra("etf_nav", 0);
		float sharesIssued = stock.getFloatExtra("shares_issued", 0);
		float lv10 = stock.getFloatExtra("10_day_close", 0);
		float lv1m = stock.getFloatExtra("1_month_close", 0);
		float lv2m = stock.getFloatExtra("2_month_close", 0);
		
		float pe;
		float yld;
		float prm;
		float mkt;
		float dv10;
		float dv1m;
		float dv2m;
		
		// Negative or NaN ratios are stored as 0. Last 10 with eps 2 gives 5, while eps -2 gives
		// -5 and stores 0.
		if (eps != 0) {
			pe = last / eps;
			if (pe >= 0) {
				stock.putExtra("pe", pe);
			}
			else {
				stock.putExtra("pe", 0);
			}
		}
		else {
			stock.putExtra("pe", 0);
		}
		if (dividend != 0 && last != 0) {
			// Percent of price: a dividend of 0.5 on a last of 10 gives 5.
			yld = dividend / last * 100;
			stock.putExtra("yield", yld);
		}
		if (nav != 0) {
			// Percent above nav: last 11 against nav 10 gives 10. A non-positive nav or last
			// stores 0.
			if (nav > 0 && last > 0) {
				prm = (last - nav) / nav * 100;
				stock.putExtra("premium_pct", prm);
			}
			else {
				stock.putExtra("premium_pct", 0);
			}
		}
		if (sharesIssued != 0) {
			// The float product is truncated toward zero by the long cast.
			mkt = last * sharesIssued * 1000000;
			stock.putExtra("market_cap", (long) mkt);
		}
		if (lv10 != 0) {
			// Percent against the past close: last 12 against a 10-day close of 10 gives 20; the
			// 1-month and 2-month changes work the same way.
			dv10 = (last - lv10) / lv10 * 100;
			stock.putExtra("10_day_change", dv10);
		}
		if (lv1m != 0) {
			dv1m = (last - lv1m) / lv1m * 100;
			stock.putExtra("1_month_change", dv1m);
		}
		if (lv2m != 0) {
			dv2m = (last - lv2m) / lv2m * 100;
			stock.putExtra("2_month_change", dv2m);
		}
		
		return stock;
	}
	
	/**
	 * Negative codes become .SZ symbols built from the absolute value. Other codes are .SH when
	 * NetUtil.checkFlag accepts them and .HK otherwise. Util gets 6 as its length argument for SZ
	 * and SH and 5 for HK.
	 */
	private String toSymbol(int code) {
		if (code < 0) {
			return Util.formatNumberNoGrouping(Math.abs(code), 6, false) + ".SZ";
		}
		else {
			if (NetUtil.checkFlag(code)) {
				return Util.formatNumberNoGrouping(code, 6, false) + ".SH";
			}
			else {
				return Util.formatNumberNoGrouping(code, 5, false) + ".HK";
			}
		}
	}
	
	/**
	 * Quote type sent after grp0: quality 1 gives 29, 0 gives 4, and 2 or any other value gives
	 * 12.
	 */
	private int getQuoteType(int quality) {
		switch (quality) {
			case 1:
				return 29;
	
			case 0:
				return 4;
			
			default:
				return 12;
		}		
	}
	
	/**
	 * Any failure, including reading past the last field, yields null, so a short record leaves
	 * its later fields null instead of aborting; parseCode turns such a null into 0.
	 */
	private String nextTokenOrNull(Tokenizer tokenizer) {
		try {
			return tokenizer.nextToken();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The language extra picks the host letter and a second language number: 0 gives a and 9, 1
	 * gives s and 8, anything else gives t and 7.
	 */
	private String buildQuoteUrl(PairedFlagIntent requestIntent, ArrayList<String> symbols, int quality) {
		
		int language = requestIntent.getIntExtra("language", 0);
		String languageCode;
		int language2;
		switch (language) {
			case 0:
				languageCode = "a";
				language2 = 9;
				break;
	
			case 1:
				languageCode = "s";
				language2 = 8;
				break;
				
			default:
				languageCode = "t";
				language2 = 7;
				break;
		}
		
		StringBuilder url = new StringBuilder();		
		url.append("http://quote[language].example:20080/g2ce/Quote/getQuote".replace("[language]", languageCode));
		
		StringBuilder symbolList = new StringBuilder();
		for (String s: symbols) {
			if (symbolList.length() != 0) {
				symbolList.append(",");
			}
			symbolList.append(s);
		}
		// append returns symbolList itself, so group and symbolList are one builder. Symbols A and
		// B under language 1 give A,B|8 before encoding, and URLEncoder turns the comma into %2C
		// and the bar into %7C.
		StringBuilder group = symbolList.append("|" + language2);		
		url.append("?grp0=");
		try {
			url.append(URLEncoder.encode(group.toString(), "UTF-8"));			
		}
		catch (Exception e) {
			// The failure is only logged, so grp0 stays empty while the type, attribute and auth
			// parts are still appended.
			NetUtil.logException("AShareWatchListDownloadTask", e);
		}
		// Appended after encoding, so these commas go out literally: quality 2 ends grp0 with
		// ,12,7 and quality 1 with ,29,-1.
		url.append("," + getQuoteType(quality));
		int attr = -1;
		if (quality == 2) {
			attr = 7;
		}			
		url.append("," + attr);
		
		url.append("&format=text");
		
		url.append(buildAuthQuery(requestIntent.getStringExtra("member_id")));
		
		return url.toString();
	}
	
	/**
	 * A .HK or .SH suffix is cut at the first dot, so "00700.HK" gives 700. Other strings are
	 * parsed whole, and any failure, null included, gives 0.
	 */
	private int parseCode(String code) {
		try {
			if (code.contains(".HK") || code.contains(".SH")) {
				return Integer.parseInt(code.substring(0, code.indexOf(".")));
			}
			else {
				return Integer.parseInt(code);
			}			
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent requestIntent) {
		// Checks all three extras instead of returning at the first gap, so every missing one is
		// logged.
		boolean validated = true;
		
		if (!requestIntent.hasExtra("language")) {
			NetUtil.logInfo("AShareWatchListDownloadTask", "MISSING PARAMETER: language");
			validated = false;
		}
		if (!requestIntent.hasExtra("code_list")) {
			NetUtil.logInfo("AShareWatchListDownloadTask", "MISSING PARAMETER: code_list");
			validated = false;
		}
		if (!requestIntent.hasExtra("quality")) {
			NetUtil.logInfo("AShareWatchListDownloadTask", "MISSING PARAMETER: quality");
			validated = false;
		}
		
		return validated;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent requestIntent) {
		
		// Clears the shared cache only on the first buildUrls call for this intent. The flag
		// stored on the intent makes later calls with the same intent keep the cached stocks.
		if (!requestIntent.getBooleanExtra("cleared_cache", false)) {
			NetUtil.logDebug("AShareWatchListDownloadTask", "clean cached stock");
			clearCache();
			requestIntent.putExtra("cleared_cache", true);
		}
		
		ArrayList<String> urls = new ArrayList<String>();		
		ArrayList<Integer> codes = requestIntent.getIntegerArrayListExtra("code_list");

		ArrayList<String> symbols1;
		ArrayList<String> symbols2;
		symbols1 = new ArrayList<String>();
		symbols2 = new ArrayList<String>();
		
		// Negative codes become .SZ symbols in symbols2; all others, .SH or .HK, go to symbols1.
		for (Integer code: codes) {
			if (code < 0) {
				symbols2.add(toSymbol(code));
			}
			else{
				symbols1.add(toSymbol(code));
			}
		}
		
		ArrayList<String> bmpList = new ArrayList<String>();
		ArrayList<String> delayList = new ArrayList<String>();
		ArrayList<String> realtimeList = new ArrayList<String>();
		
		int quality = requestIntent.getIntExtra("quality", 2);
		
		if (quality == 0) {
			realtimeList.addAll(symbols1);
			realtimeList.addAll(symbols2);
		}
		
		int bmpLimit = 20;
		
		// Quality 1 sends at most 20 of symbols1 in the bmp group and the rest as delayed, but
		// every .SZ symbol joins bmp, so bmp can exceed 20. For example, 25 non-negative and 3
		// negative codes give bmp 23 and delay 5.
		if (quality == 1) {
			if (symbols1.size() <= bmpLimit) {
				bmpList.addAll(symbols1);
			}
			else {
				bmpList.addAll(symbols1.subList(0, bmpLimit));
				delayList.addAll(symbols1.subList(bmpLimit, symbols1.size() ));
			}
			bmpList.addAll(symbols2);
		}
		
		if (quality == 2) {
			delayList.addAll(symbols1);
			delayList.addAll(symbols2);
		}
		
		// URLs are added in the order bmp, delay, realtime. parseResponse relies on this order,
		// treating reply 0 under quality 1 as the bmp group and later replies as delayed. A
		// quality outside 0 to 2 fills no list and returns an empty array.
		if (!bmpList.isEmpty()) {
			NetUtil.logMessage("AShareWatchListDownloadTask", "bmp list: " + bmpList.size() + " ; " + bmpList.toString());
			urls.add(buildQuoteUrl(requestIntent, bmpList, 1));			
		}
		
		if (!delayList.isEmpty()) {
			NetUtil.logMessage("AShareWatchListDownloadTask", "delay list: " + delayList.size() + " ; " + delayList.toString());
			urls.add(buildQuoteUrl(requestIntent, delayList, 2));
		}
		
		if (!realtimeList.isEmpty()) {
			NetUtil.logMessage("AShareWatchListDownloadTask", "realtime list: " + realtimeList.size() + " ; " + realtimeList.toString());
			urls.add(buildQuoteUrl(requestIntent, realtimeList, 0));
		}
		
		NetUtil.logWarning("AShareWatchListDownloadTask", "urls=" + urls.toString());
		
		return urls.toArray(new String[urls.size()]);
	}

	@Override
	protected Response parseResponse(PairedFlagIntent requestIntent, String... data) {
		Response response = new Response();
		try {			
			response.putExtra("status", 0);
			
			ArrayList<Intent> stocks = new ArrayList<Intent>();
			MarketStatusIntent stock;
				
			// Default 2; this value, together with the reply index, decides the field layout of
			// each reply.
			int quality = requestIntent.getIntExtra("quality", 2);
			ResponseHeader responseHeader = new ResponseHeader();
			for (int i = 0; i < data.length; i++) {
				// Records are separated by \u001d, the fields of a record by \u001f
				TokenReader st0 = TokenizerFactory.createFor(TokenizerFactory.createFor(data[i], String.valueOf((char) 28)).nextToken(), String.valueOf((char) 29));
				long lastUpdate = 0;
				while (st0.hasMoreTokens()) {
					String stockString = st0.nextToken();
					TokenReader st1 = TokenizerFactory.createFor(stockString, String.valueOf((char) 30));
					Tokenizer st2 = TokenizerFactory.createFor(st1.nextToken(), String.valueOf((char) 31));

					// The first field is the numeric id; a record whose id does not parse as a
					// long is skipped whole.
					long id = Util.parseLongOrMin(nextTokenOrNull(st2));
					if (id != Long.MIN_VALUE) {
						TokenReader st3 = TokenizerFactory.createFor(nextTokenOrNull(st2), ".");
						int code = parseCode(st3.nextToken());
						String exchange = st3.nextToken();
						// .SZ codes are negated to match the negative keys that code_list and the
						// cache use for them.
						if ("SZ".equals(exchange)) {
							code = -code;
						}
						// Reuses the cached object for this code, so repeated downloads update and
						// return the same instance.
						stock = getOrCreateStock(code);
						stock.putExtra("id", id);
						stock.putExtra("exchange", exchange);
						stock.putExtra("desp", NetUtil.unescapeHtml(nextTokenOrNull(st2)));
						stock.putExtra("dividend", NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)));
						stock.putExtra("eps", NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)));
						// Delayed replies (quality 2, or any reply after the first) carry the
						// three news counters before the timestamp; bmp and realtime replies carry
						// them after period_high_low.
						if (quality == 2 || i > 0) {
							stock.putExtra("news_counter_tc", parseCode(nextTokenOrNull(st2)));
							stock.putExtra("news_counter_sc", parseCode(nextTokenOrNull(st2)));
							stock.putExtra("news_counter_en", parseCode(nextTokenOrNull(st2)));
						}
						// A missing or unparseable timestamp stores 0L on the stock but leaves
						// lastUpdate at the group's last good value.
						try {
							lastUpdate = DateFormats.dateTimeFormat.parse(nextTokenOrNull(st2)).getTime();
							stock.putExtra("last_update", lastUpdate);
						}
						catch (Exception e) {
							stock.putExtra("last_update", 0L);
						}
						
						float prevClose = NetUtil.parseFloatOrNaN(nextTokenOrNull(st2));
						stock.putExtra("prev_close", prevClose);
						float last = NetUtil.parseFloatOrNaN(nextTokenOrNull(st2));
						stock.putExtra("last", last);
						stock.putExtra("open", NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)));
						stock.putExtra("high", NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)));
						stock.putExtra("low", NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)));
						// Turnover and volume are truncated to long, and a NaN field casts to 0.
						stock.putExtra("turnover", (long) NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)).floatValue());
						stock.putExtra("volume", (long) NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)).floatValue());
						stock.putExtra("period_high_low", nextTokenOrNull(st2));
						
						// Counters come here for the first reply under quality 1 and for every
						// realtime reply; only realtime replies add bid and ask.
						if (quality == 0 || (quality == 1 && i == 0)) {
							stock.putExtra("news_counter_tc", parseCode(nextTokenOrNull(st2)));
							stock.putExtra("news_counter_sc", parseCode(nextTokenOrNull(st2)));
							stock.putExtra("news_counter_en", parseCode(nextTokenOrNull(st2)));
							if (quality == 0) {
								stock.putExtra("bid", NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)));
								stock.putExtra("ask", NetUtil.parseFloatOrNaN(nextTokenOrNull(st2)));	
							}							
						}
						// A field left over after this layout replaces the earlier
						// period_high_low.
						if (st2.hasMoreTokens()) {
							stock.putExtra("period_high_low", nextTokenOrNull(st2));
						}
						// With prevClose 10 and last 10.5, change is 0.5 and pct_change is 5. A
						// zero or NaN prevClose leaves both keys as they were.
						if (prevClose != 0 && !Float.isNaN(prevClose)) {
							float change = last - prevClose;
							float pctChange = change / prevClose * 100;
							stock.putExtra("change", change);
							stock.putExtra("pct_change", pctChange);
						}
						
						// Runs after last, dividend and eps are updated, since it reads them back
						// from the stock.
						computeRatios(stock);
						stock.putExtra("market_id", 999);						
						// Follows the same test as the counter layout, so stocks from bmp or
						// realtime replies get false.
						stock.putExtra("is_delay", quality == 2 || i > 0);
						stocks.add(stock);
					}
				}
				// The last update time of this group goes into the header
				if (lastUpdate != 0) {
					// Reply 0 writes last_update, reply 1 writes last_update1, and so on; a reply
					// with no parsed timestamp adds no key.
					responseHeader.putExtra("last_update" + (i > 0 ? i : ""), lastUpdate);
				}
			}
			
			response.putExtra("header", responseHeader);
			response.putParcelableArrayListExtra("body", stocks);
			return response;
		}
		catch (Exception e) {
			// Any parse error drops the whole list and returns status 5, an empty header and the
			// raw first reply as body. Cached stocks already touched keep their updated values.
			NetUtil.logException("AShareWatchListDownloadTask", e);
			response.putExtra("header", new ResponseHeader());
			response.putExtra("status", 5);
			response.putExtra("body", data[0]);
			return response;
		}
	}
	
	/**
	 * Empties the cache for every instance, so the next parse builds fresh stock objects.
	 */
	public void clearCache() {
		stockCache.clear();
	}
	
	// Signs the request with the member id and the current GMT+8 time
	@SuppressLint("SimpleDateFormat")
	protected String buildAuthQuery(String memberId) {
		// Timestamp in yyyyMMddHHmmss at GMT+8, taken from Util.currentTimeWithOffset rather than
		// the plain device clock.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String t = format.format(new Date(Util.currentTimeWithOffset()));
		// SHA-256 of the member id, a fixed string and the timestamp, cut to
		// NetUtil.signatureLength characters and upper-cased.
		String d2 = NetUtil.sha256(memberId + "SALT_PLACEHOLDER" + t).substring(0, NetUtil.signatureLength).toUpperCase();
		
		StringBuilder query = new StringBuilder();
		query.append("&u=" + memberId);		
		query.append("&t=" + t);
		query.append("&d2=" + d2);
		
		return query.toString();
	}
	
	/**
	 * Only a newly created entry gets its code extra; later lookups return the cached object as it
	 * is.
	 */
	protected MarketStatusIntent getOrCreateStock(int code) {
		MarketStatusIntent stock = stockCache.get(code);
		if (stock == null) {
			stock = new MarketStatusIntent();
			stock.putExtra("code", code);
			stockCache.put(code, stock);
		}
		return stock;
	}

}
