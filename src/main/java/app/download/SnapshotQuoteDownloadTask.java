/*
 * Builds a snapshot-quote request for one symbol and turns the server's reply into a single
 * MarketStatusIntent wrapped in a Response. validateRequest checks that the request carries
 * language, code and quality, and buildUrls turns those into one query URL. parseResponse splits
 * the reply into a header and a Base64 body, then reads the decoded body's flat field list
 * strictly in order, one pop per field, handing sub-fields to helper methods. computeDerivedFields
 * then calculates ratios and day counts from the stored values. The static NetUtil.cookiesChanged
 * flag is set to true when a URL is built and back to false when a reply is parsed.
 */
package app.download;

import android.content.Context;
import android.text.Html;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.flags.Flags;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.TradingSession;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;

/**
 * HttpRequestTask subclass whose overrides supply the request check, the URL and the reply parser
 * for snapshot quotes.
 */
public class SnapshotQuoteDownloadTask extends HttpRequestTask {

	/**
	 * Chosen once when the class loads, from Flags.DEBUG, and used as the host part of
	 * snapshotUrl.
	 */
	private static final String serverHost = (Flags.DEBUG) ? "uat2" : "www";
	private static final String snapshotUrl = "http://" + serverHost + ".quotes.example/Apps/Data/iPhone/GetSnapshotQuote.ashx";

	public SnapshotQuoteDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback baseCallback) {
		super(context, request, callback, baseCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		// Checks the three extras in a fixed order, logs only the first one that is missing, and
		// returns false at that point.
		if (!request.hasExtra("language")) {
			NetUtil.logInfo("SnapshotQuoteDownloadTask", "MISSING PARAMETER: language");
			return false;
		}
		if (!request.hasExtra("code")) {
			NetUtil.logInfo("SnapshotQuoteDownloadTask", "MISSING PARAMETER: code");
			return false;
		}
		if (!request.hasExtra("quality")) {
			NetUtil.logInfo("SnapshotQuoteDownloadTask", "MISSING PARAMETER: quality");
			return false;
		}
		return true;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		// Returns a single URL. The language extra indexes DateFormats.languageCodes, so it must
		// be a valid index into that array.
		StringBuilder urlBuilder = new StringBuilder(snapshotUrl);
		// Marks cookies as changed for this request; parseResponse clears the flag again when the
		// reply arrives.
		NetUtil.cookiesChanged = true;
		urlBuilder.append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
		// A quality of 2 sends real=0 and any other value sends real=1. The default of 2 is never
		// reached, because validateRequest requires the extra.
		urlBuilder.append("&real=" + ((request.getIntExtra("quality", 2) == 2) ? "0" : "1"));
		urlBuilder.append("&FieldType=1&DataType=2&showcasvcm=2");
		urlBuilder.append("&symbol=" + request.getIntExtra("code", 0));
		return new String[] { urlBuilder.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... result) {
		// Status values set here are 0 on success, 4 when the reply is empty, unrecognised or
		// fails to parse, 3 when no body comes back for a nonzero code, and 6 when the field list
		// is empty.
		Response response = new Response();
		NetUtil.cookiesChanged = false;
		if (result[0] == null || result[0].equals("")) {
			response.putExtra("status", 4);
		} else {
			try {
				// The raw reply is "header|body". The header is split on '#' into a status code, a
				// quote meter and an optional quote type.
				Tokenizer mainResponseTokenizer = TokenizerFactory.createFor(result[0], "|");
				Tokenizer headerTokenizer = TokenizerFactory.createFor(mainResponseTokenizer.nextToken(), "#");
				String statusCode = headerTokenizer.nextToken();
				String quoteMeter = headerTokenizer.nextToken();
				String quoteType = null;

				if (headerTokenizer.hasMoreTokens()) {
					quoteType = headerTokenizer.nextToken();
				}

				// These four codes and 202 all give status 0; any other code returns at once with
				// status 4 and no quote data.
				if (statusCode.equals("100") || statusCode.equals("203") || statusCode.equals("201") || statusCode.equals("101")) {
					response.putExtra("status", 0);
				} else if (statusCode.equals("202")) {
					response.putExtra("status", 0);
				} else {
					response.putExtra("status", 4);
					return response;
				}
				response.putExtra("quote_meter", quoteMeter);
				response.putExtra("quote_type", quoteType);

				// A header with no body still counts as success, unless a nonzero code was
				// requested, in which case the status becomes 3.
				if (!mainResponseTokenizer.hasMoreTokens()) {
					if (request.hasExtra("code") && request.getIntExtra("code", 0) != 0) {
						response.putExtra("status", 3);
					}
					return response;
				}
				String encodedResponse = mainResponseTokenizer.nextToken();
				String decodedResponse = null;

				try {
					// Invalid Base64 makes Base64.decode throw. That exception is caught by the
					// outer handler, which sets status 4.
					byte[] data = Base64.decode(encodedResponse, Base64.DEFAULT);
					decodedResponse = new String(data, "UTF-8");
					NetUtil.logMessage("SnapshotQuoteDownloadTask", "decodedResponse=" + decodedResponse);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					response.putExtra("status", 4);
					return response;
				}
				ArrayList<MarketStatusIntent> quotes = new ArrayList<MarketStatusIntent>();
				// Sections and fields are separated by the ASCII control characters FS, GS, RS and US
				Tokenizer sectionsTokenizer = TokenizerFactory.createFor(decodedResponse, String.valueOf((char) 28));
				String section1 = sectionsTokenizer.nextToken();
				// Keeps only the first GS-separated group of the first section and splits it on
				// RS. Its first token is the field list, and the next token, if there is one, is
				// read later by putSpotPrice.
				TokenReader section1Tokenizer = TokenizerFactory.createFor(TokenizerFactory.createFor(section1, String.valueOf((char) 29)).nextToken(), String.valueOf((char) 30));

				String fieldsInfo = section1Tokenizer.nextToken();
				// The second FS section holds the market status, which putMarketStatus parses
				// after the quote fields.
				String marketStatusInfo = sectionsTokenizer.nextToken();
				String[] fieldsList = null;


				Tokenizer fieldsListTokenizer = TokenizerFactory.createFor(fieldsInfo, String.valueOf((char) 31));
				if (fieldsListTokenizer.hasMoreTokens()) {
					// The array is sized as the number of US separators plus one, so "a<US>b<US>c"
					// allocates three slots.
					fieldsList = new String[StringUtils.countMatches(fieldsInfo, String.valueOf((char) 31)) + 1];
				} else { // *** error
					response.putExtra("status", 6);
					return response;
				}

				int i = 0;
				while (fieldsListTokenizer.hasMoreTokens()) {
					fieldsList[i] = fieldsListTokenizer.nextToken();
					i++;
				}
				// From here on each pop() takes the next field in the server's fixed order. Adding
				// or removing a pop shifts every later field. If the list runs out, pop throws
				// NoSuchElementException and the outer catch sets status 4.
				LinkedList<String> fieldsListStack = new LinkedList<String>(Arrays.asList(fieldsList));

				MarketStatusIntent quote = new MarketStatusIntent();
				quote.putExtra("id", fieldsListStack.pop());
				String symbolInfo = fieldsListStack.pop();
				// A symbol such as "1234.X" gives code 1234 and exchange "X". A bare number gives
				// the code, and Util.getMarketType derives the exchange from it.
				if (symbolInfo.contains(".")) {
					Tokenizer symbolInfoATokenizer = TokenizerFactory.createFor(symbolInfo, ".");
					quote.putExtra("code", symbolInfoATokenizer.nextInt());
					quote.putExtra("exchange", symbolInfoATokenizer.nextToken());
				} else {
					quote.putExtra("code", Integer.parseInt(symbolInfo));
					quote.putExtra("exchange", Util.getMarketType(symbolInfo).toString());
				}

				quote.putExtra("desp", Html.fromHtml(fieldsListStack.pop()).toString());
				quote.putExtra("currency", fieldsListStack.pop());
				quote.putExtra("lot_size", NetUtil.parseLongOrMin(fieldsListStack.pop()));
				quote.putExtra("market_id", fieldsListStack.pop());
				quote.putExtra("aa_market_id", NetUtil.parseIntOrZero(fieldsListStack.pop()));
				quote.putExtra("down_suspension_price", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("up_suspension_price", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("dividend", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("eps", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("shares_issued", NetUtil.parseVolume(fieldsListStack.pop()));
				quote.putExtra("dividend_ttm", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("nav", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("floating_shares_issued", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				String symbolsInOtherExchanges = fieldsListStack.pop();
				putSymbolsInOtherExchanges(quote, symbolsInOtherExchanges);

				quote.putExtra("event_countdown", fieldsListStack.pop());

				quote.putExtra("call_price", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("strike", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("entitlement_ratio", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));

				try {
					// If the date fails to parse, -1 is stored. computeDerivedFields reads that -1
					// as "no last trade date" and sets remaining_day to -1.
					long lastTradeTime = DateFormats.dateFormat.parse(fieldsListStack.pop()).getTime();
					quote.putExtra("last_trade_data", lastTradeTime);

				} catch (Exception e) {
					quote.putExtra("last_trade_data", -1L);
				}
				quote.putExtra("exp_r_pct", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("5_day_avg_min_volume", NetUtil.parseFloatOrNaN((fieldsListStack.pop())));
				quote.putExtra("data_feed_1_month_high", NetUtil.parseFloatOrNaN((fieldsListStack.pop())));
				quote.putExtra("data_feed_1_month_low", NetUtil.parseFloatOrNaN((fieldsListStack.pop())));
				quote.putExtra("data_feed_3_month_high", NetUtil.parseFloatOrNaN((fieldsListStack.pop())));
				quote.putExtra("data_feed_3_month_low", NetUtil.parseFloatOrNaN((fieldsListStack.pop())));
				quote.putExtra("52_week_high", NetUtil.parseFloatOrNaN((fieldsListStack.pop())));
				quote.putExtra("52_week_low", NetUtil.parseFloatOrNaN((fieldsListStack.pop())));
				quote.putExtra("outbound_eligible", fieldsListStack.pop());
				String tradingHoursInfo = fieldsListStack.pop();
				putTradingHours(quote, tradingHoursInfo);
				quote.putExtra("etf_nav_currency", fieldsListStack.pop());
				quote.putExtra("is_cas_eligible", fieldsListStack.pop());
				quote.putExtra("is_vcm_eligible", fieldsListStack.pop());
				quote.putExtra("outbound_eligible_szhk", fieldsListStack.pop());
				quote.putExtra("is_pos_eligible", fieldsListStack.pop());

				try {
					// Unlike last_trade_data, an unparsable update time falls back to 0.
					long lastUpdateTime = DateFormats.dateFormat.parse(fieldsListStack.pop()).getTime();
					quote.putExtra("last_update", lastUpdateTime);
				} catch (Exception e) {
					quote.putExtra("last_update", 0L);
				}
				quote.putExtra("prev_close", NetUtil.parseFloatNonZero(fieldsListStack.pop()));
				quote.putExtra("last", NetUtil.parseFloatNonZero(fieldsListStack.pop()));
				quote.putExtra("open", NetUtil.parseFloatNonZero(fieldsListStack.pop()));
				quote.putExtra("high", NetUtil.parseFloatNonZero(fieldsListStack.pop()));
				quote.putExtra("low", NetUtil.parseFloatNonZero(fieldsListStack.pop()));
				quote.putExtra("turnover", NetUtil.parseFloatNonZero(fieldsListStack.pop()));
				quote.putExtra("volume", NetUtil.parseFloatNonZero(fieldsListStack.pop()));
				quote.putExtra("bid_spread", NetUtil.parseFloatNonZero(fieldsListStack.pop()));
				quote.putExtra("ask_spread", NetUtil.parseFloatNonZero(fieldsListStack.pop()));

				// For any quote type other than "B", this pops thirty order-book fields: five bid
				// levels and then five ask levels. For "B" it pops nothing, and the best bid and
				// ask are read near the end of the list instead.
				parseOrderBook(quote, quoteType, fieldsListStack);

				quote.putExtra("bid_vol_total", NetUtil.parseLongOrMin(fieldsListStack.pop()));
				quote.putExtra("ask_vol_total", NetUtil.parseLongOrMin(fieldsListStack.pop()));

				quote.putExtra("premium_pct", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("gearing", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));

				quote.putExtra("imp_volatility", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("eff_gearing", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("delta", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("moneyness", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));

				quote.putExtra("short_sell_pct", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("short_sell", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("short_sell_date_time", fieldsListStack.pop());
				quote.putExtra("etf_nav", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				try {
					long lastEtfNavUpdateTime = DateFormats.dateFormat.parse(fieldsListStack.pop()).getTime();
					quote.putExtra("etf_nav_last_update", lastEtfNavUpdateTime);
				} catch (Exception e) {
					quote.putExtra("etf_nav_last_update", 0L);
				}
				quote.putExtra("high_low_indicator", NetUtil.parseIntOrZero(fieldsListStack.pop()));
				quote.putExtra("news_counter_tc", NetUtil.parseIntOrZero(fieldsListStack.pop()));
				quote.putExtra("news_counter_sc", NetUtil.parseIntOrZero(fieldsListStack.pop()));
				quote.putExtra("news_counter_en", NetUtil.parseIntOrZero(fieldsListStack.pop()));
				quote.putExtra("suspense", fieldsListStack.pop());
				quote.putExtra("outstanding_pct", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("outstanding_qty", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));

				String cas_ref_price = fieldsListStack.pop();
				String cas_lower_price = fieldsListStack.pop();
				String cas_upper_price = fieldsListStack.pop();

				quote.putExtra("cas_reference_price", cas_ref_price);
				quote.putExtra("cas_lower_price", cas_lower_price);
				quote.putExtra("cas_upper_price", cas_upper_price);

				quote.putExtra("cas_order_imbalance_direction", fieldsListStack.pop());
				quote.putExtra("cas_order_imbalance_quantity", fieldsListStack.pop());

				String vcmData = fieldsListStack.pop();
				// The VCM field is handed on whole to DefaultStreamingTask.updateVcmDataBlock,
				// which writes into the same quote.
				putSnapshotField(quote, vcmData);
				quote.putExtra("nominal_type", fieldsListStack.pop());
				quote.putExtra("iep", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
				quote.putExtra("iev", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));

				quote.putExtra("pos_reference_price", fieldsListStack.pop());
				quote.putExtra("pos_buy_lower_price", fieldsListStack.pop());
				quote.putExtra("pos_buy_upper_price", fieldsListStack.pop());
				quote.putExtra("pos_sell_upper_price", fieldsListStack.pop());
				quote.putExtra("pos_sell_lower_price", fieldsListStack.pop());
				quote.putExtra("pos_order_imbalance_direction", fieldsListStack.pop());
				quote.putExtra("pos_order_imbalance_quantity", fieldsListStack.pop());

				try {
					// This pop is reached only for type "B", so the bid and ask occupy the last
					// two fields. A header without a quote type leaves quoteType null, and the
					// resulting exception is only logged, so parsing continues.
					if (quoteType.equalsIgnoreCase("B")) {
						float bidPrice = NetUtil.parseFloatOrNaN(fieldsListStack.pop());
						quote.putExtra("bid", bidPrice);
						quote.putExtra("bid_price_best", bidPrice);
						float askPrice = NetUtil.parseFloatOrNaN(fieldsListStack.pop());
						quote.putExtra("ask", askPrice);
						quote.putExtra("ask_price_best", askPrice);
					}
				} catch (Exception e) {
					NetUtil.logException("SnapshotQuoteDownloadTask", e);
				}

				// Spot price and market status
				putSpotPrice(quote, section1Tokenizer);
				putMarketStatus(quote, marketStatusInfo);

				// Runs after every field and helper, because it reads prev_close, last,
				// trading_hours, aa_market_id and other stored extras.
				computeDerivedFields(quote);
				quotes.add(quote);
				response.putExtra("body", quotes);
			} catch (Exception e) {
				NetUtil.logException("SnapshotQuoteDownloadTask", e);
				response.putExtra("status", 4);
			}
		}
		return response;
	}

	/**
	 * Reads the parsed extras back, computes ratios, and stores the results on the same quote.
	 * Zero inputs are mapped to NaN or 0 instead of keeping division results. Example: last 10.5
	 * and prev_close 10 give change 0.5 and pct_change 5.
	 */
	public void computeDerivedFields(MarketStatusIntent quote) {
		float prevClose = quote.getFloatExtra("prev_close", 0);
		float last = quote.getFloatExtra("last", 0);
		float open = quote.getFloatExtra("open", 0);
		float turnover = quote.getFloatExtra("turnover", 0);
		float volume = quote.getFloatExtra("volume", 0);
		float dividend = quote.getFloatExtra("dividend", 0);
		float eps = quote.getFloatExtra("eps", 0);
		float shares = quote.getFloatExtra("shares_issued", 0);
		float nav = quote.getFloatExtra("nav", 0);
		float dividendTtm = quote.getFloatExtra("dividend_ttm", 0);
		float avgMinuteVolume = quote.getFloatExtra("5_day_avg_min_volume", 0);
		float spotPrice = quote.getFloatExtra("spot_price", 0);
		float callPrice = quote.getFloatExtra("call_price", 0);
		float entitlementRatio = quote.getFloatExtra("entitlement_ratio", 0);
		float floatingSharesIssued = quote
				.getFloatExtra("floating_shares_issued", 0);
		float etfNav = quote.getFloatExtra("etf_nav", 0);
		long lastTradeTime = quote.getLongExtra("last_trade_data", 0);
		// Expects putTradingHours to have stored this list already, because the loop below calls
		// size() on it.
		ArrayList<TradingSession> tradingHours = quote.getParcelableArrayListExtra("trading_hours");

		float avg = turnover / volume;
		float change = last - prevClose;
		float changePct = change / prevClose * 100;
		float pb = last / nav;
		float yield = dividend / last * 100;
		float dividendPayout = dividend / eps * 100;
		float yieldTtm = dividendTtm / last * 100;
		float pe = last / eps;
		float rateRatio = 0;
		float turnoverRate;
		// Example: volume 5,000 with 1,000,000 shares issued gives a turnover rate of 0.5.
		if (Float.compare(volume, 0) != 0 && Float.compare(shares, 0) != 0)
			turnoverRate = (volume / shares) * 100f;
		else
			turnoverRate = Float.NaN;
		// Milliseconds of today's trading sessions that have already elapsed
		long durationToNow = 0;
		long now = Util.currentTimeWithOffset();
		// Sums the elapsed part of each session. A finished session adds end minus start, a
		// session in progress adds now minus start, and a future session adds nothing. With
		// sessions 9:30–12:00 and 13:00–16:00 and now at 14:00, the total is 150 + 60 = 210
		// minutes. A session stored as 0/0 adds 0.
		for (int i = 0; i < tradingHours.size(); i++) {
			TradingSession session = tradingHours.get(i);
			long start = session.getLongExtra("start", 0);
			long end = session.getLongExtra("end", 0);
			if (now >= start)
				if (start <= now && now < end)
					durationToNow += now - start;
				else if (end <= now)
					durationToNow += end - start;
		}
		// The division is done on longs, so partial minutes are dropped before the conversion to
		// float: 90,000 ms becomes 1 minute.
		float durationToNowInMinute = durationToNow / 1000 / 60;
		float volUsed = 0;
		// Example: volume 6,000 after 10 minutes, with a 5-day average of 300 per minute, gives a
		// volume ratio of 6000 / (10 × 300) = 2.
		if (durationToNowInMinute > 0 && avgMinuteVolume > 0)
			volUsed = volume / (durationToNowInMinute * avgMinuteVolume);

		quote.putExtra("avg_price", (Float.compare(avg, 0) == 0) ? Float.NaN : avg);
		// pct_change is stored without a prev_close guard, unlike change.
		quote.putExtra("change", (prevClose == 0) ? 0f : change);
		quote.putExtra("pct_change", changePct);
		quote.putExtra("pe", (eps == 0) ? Float.NaN : pe);
		quote.putExtra("pb", (nav == 0) ? Float.NaN : pb);
		quote.putExtra("yield", (dividend == 0 || last == 0) ? Float.NaN : yield);
		quote.putExtra("dividend_payout", (dividend == 0 || eps == 0) ? Float.NaN : dividendPayout);

		// Stored under the key "tield_ttm"; readers must use that same key.
		quote.putExtra("tield_ttm", (dividendTtm == 0 || last == 0) ? Float.NaN : yieldTtm);
		quote.putExtra("rate_ratio", (Float.compare(rateRatio, 0) == 0) ? Float.NaN : rateRatio);

		quote.putExtra("turnover_rate", turnoverRate);
		quote.putExtra("volume_ratio", (Float.compare(volUsed, 0) == 0) ? Float.NaN : volUsed);

		// Absolute percentage gap between spot and call price. Spot 20 and call 18 give |2 / 20| ×
		// 100 = 10. When there is no spot price, 0 is stored.
		float spotVsCall = 0;
		if (spotPrice != 0) {
			spotVsCall = (spotPrice - callPrice) / spotPrice * 100;
			if (spotVsCall < 0)
				spotVsCall *= -1;
		}
		quote.putExtra("spot_vs_call", spotVsCall);
		// Example: an entitlement ratio of 10 gives a conv_ratio of 0.1.
		if (entitlementRatio != 0)
			quote.putExtra("conv_ratio", 1 / entitlementRatio);
		else
			quote.putExtra("conv_ratio", 0f);
		// Days until the last trade date, rounded up, so 1.2 days becomes 2. The -1 sentinel is
		// checked on the raw time, not on this float.
		float remainingDaysFloat = (lastTradeTime - Util.currentTimeWithOffset()) / 1000f / 60 / 60 / 24;
		if(lastTradeTime == -1){
			quote.putExtra("remaining_day", -1);
		}else{
			quote.putExtra("remaining_day", (int) Math.ceil(remainingDaysFloat));
		}
		// Stored only when both inputs are positive; otherwise NaN.
		quote.putExtra("market_cap", (last > 0 && shares > 0) ? (shares * last) : Float.NaN);
		quote.putExtra("circulate", (last > 0 && floatingSharesIssued > 0) ? (floatingSharesIssued * last) : Float.NaN);
		// Map the AA market id to the quote type
		switch (quote.getIntExtra("aa_market_id", 0)) {
			case 21:
			case 22:
			case 23:
				quote.putExtra("aa_market_id", 23);
				quote.putExtra("quote_type", 3);
				break;
			case 24:
				quote.putExtra("quote_type", 10);
				break;
			case 4:
				quote.putExtra("quote_type", 12);
				if (!Float.isNaN(last) &&
						!Float.isNaN(etfNav) &&
						last > 0 && etfNav > 0) {
					quote.putExtra("premium_pct",
							(last/ etfNav - 1.0f)* 100);
				} else {
					quote.putExtra("premium_pct", Float.NaN);
				}
				break;
			default:
				quote.putExtra("quote_type", 1);
				break;
		}
	}

	/**
	 * Each level pops price, order count and volume, in that order, for bids 1–5 and then asks
	 * 1–5. A null quoteType is not "B", so it still reads the full book.
	 */
	public void parseOrderBook(MarketStatusIntent quote, String quoteType, LinkedList<String> fieldsListStack) {
		if (!"B".equalsIgnoreCase(quoteType)) {
			float bidPrice = NetUtil.parseFloatOrNaN(fieldsListStack.pop());
			quote.putExtra("bid", bidPrice);
			quote.putExtra("bid_price_best", bidPrice);
			quote.putExtra("bid_order_best", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("bid_vol_best", NetUtil.parseLongOrMin(fieldsListStack.pop()));
			quote.putExtra("bid_price_2nd", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
			quote.putExtra("bid_order_2nd", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("bid_vol_2nd", NetUtil.parseLongOrMin(fieldsListStack.pop()));
			quote.putExtra("bid_price_3rd", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
			quote.putExtra("bid_order_3rd", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("bid_vol_3rd", NetUtil.parseLongOrMin(fieldsListStack.pop()));
			quote.putExtra("bid_price_4th", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
			quote.putExtra("bid_order_4th", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("bid_vol_4th", NetUtil.parseLongOrMin(fieldsListStack.pop()));
			quote.putExtra("bid_price_5th", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
			quote.putExtra("bid_order_5th", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("bid_vol_5th", NetUtil.parseLongOrMin(fieldsListStack.pop()));

			float askPrice = NetUtil.parseFloatOrNaN(fieldsListStack.pop());
			quote.putExtra("ask", askPrice);
			quote.putExtra("ask_price_best", askPrice);
			quote.putExtra("ask_order_best", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("ask_vol_best", NetUtil.parseLongOrMin(fieldsListStack.pop()));
			quote.putExtra("ask_price_2nd", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
			quote.putExtra("ask_order_2nd", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("ask_vol_2nd", NetUtil.parseLongOrMin(fieldsListStack.pop()));
			quote.putExtra("ask_price_3rd", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
			quote.putExtra("ask_order_3rd", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("ask_vol_3rd", NetUtil.parseLongOrMin(fieldsListStack.pop()));
			quote.putExtra("ask_price_4th", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
			quote.putExtra("ask_order_4th", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("ask_vol_4th", NetUtil.parseLongOrMin(fieldsListStack.pop()));
			quote.putExtra("ask_price_5th", NetUtil.parseFloatOrNaN(fieldsListStack.pop()));
			quote.putExtra("ask_order_5th", NetUtil.parseIntOrZero(fieldsListStack.pop()));
			quote.putExtra("ask_vol_5th", NetUtil.parseLongOrMin(fieldsListStack.pop()));
		}
	}

	/**
	 * Delegates to the streaming task's VCM parser so both paths decode the block the same way.
	 */
	private MarketStatusIntent putSnapshotField(MarketStatusIntent quote, String vcmData) {
		return DefaultStreamingTask.updateVcmDataBlock(quote, vcmData);
	}

	public void putMarketStatus(MarketStatusIntent quote, String marketStatusInfo) {
		// Keeps only the last US-separated element. Input without a separator is stored whole, and
		// an empty string gives an empty status.
		String[] marketStatusArray = marketStatusInfo.split(String.valueOf((char) 31));
		String marketStatus = marketStatusArray[marketStatusArray.length - 1];
		quote.putExtra("market_status", marketStatus);
	}

	/**
	 * Always stores a list. A null or empty input stores an empty list, and "A;B" stores ["A",
	 * "B"].
	 */
	public void putSymbolsInOtherExchanges(MarketStatusIntent quote, String symbolList) {
		ArrayList<String> symbolListArray = new ArrayList<String>();

		if (symbolList != null && !symbolList.equals("")) {
			Tokenizer symbolListTokenizer = TokenizerFactory.createFor(
					symbolList, ";");
			while (symbolListTokenizer.hasMoreTokens()) {
				symbolListArray.add(symbolListTokenizer.nextToken());
			}
		}
		quote.putExtra("symbols_in_other_exchanges", symbolListArray);
	}

	public void putTradingHours(MarketStatusIntent quote, String tradingHours) {
		ArrayList<TradingSession> tradingHoursList = new ArrayList<TradingSession>();
		// Each ';'-separated entry is "start|end" as two longs. An entry that fails to parse
		// becomes a 0/0 session instead of being dropped, so the list keeps one session per entry.
		if (tradingHours != null && !tradingHours.equals("")) {
			Tokenizer tradingHoursListTokenizer = TokenizerFactory.createFor(
					tradingHours, ";");
			while (tradingHoursListTokenizer.hasMoreTokens()) {
				Tokenizer tradingHoursTokenizer = TokenizerFactory
						.createFor(tradingHoursListTokenizer.nextToken(),
								"|");
				TradingSession session = new TradingSession();

				try {
					session.putExtra("start", tradingHoursTokenizer.nextLong());
					session.putExtra("end", tradingHoursTokenizer.nextLong());
				} catch (Exception e) {
					session.putExtra("start", 0L);
					session.putExtra("end", 0L);
				}
				tradingHoursList.add(session);
			}
		}
		quote.putExtra("trading_hours", tradingHoursList);
	}

	/**
	 * Consumes the next RS token left after the field list. That token holds the underlying symbol
	 * and the spot price, separated by US.
	 */
	public void putSpotPrice(MarketStatusIntent quote,
							 TokenReader spotPriceAndMarketStatusTokenizer) {
		float spotPrice = 0;
		String underlyingSymbol = "";
		String spotPriceInfoList = "";

		// When that token is absent or empty, spot_price is stored as 0 and underlying_symbol as
		// an empty string.
		if (spotPriceAndMarketStatusTokenizer.hasMoreTokens()
				&& (spotPriceInfoList = spotPriceAndMarketStatusTokenizer
				.nextToken()) != null && !spotPriceInfoList.equals("")) {
			Tokenizer spotPriceInfoListTokenizer = TokenizerFactory
					.createFor(spotPriceInfoList,
							String.valueOf((char) 31));

			underlyingSymbol = spotPriceInfoListTokenizer.nextToken();
			spotPrice = NetUtil.parseFloatOrNaN(spotPriceInfoListTokenizer.nextToken());
			// Keeps only the part before the first '.', so "1234.X" is stored as "1234".
			Tokenizer underlyingSymbolInfoATokenizer = TokenizerFactory
					.createFor(underlyingSymbol, ".");
			if (underlyingSymbolInfoATokenizer.hasMoreTokens()) {
				underlyingSymbol = underlyingSymbolInfoATokenizer.nextToken();
			}
		}
		quote.putExtra("spot_price", spotPrice);
		quote.putExtra("underlying_symbol", underlyingSymbol);
	}
}
