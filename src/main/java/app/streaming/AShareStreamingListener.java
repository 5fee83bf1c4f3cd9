/*
 * Receives a quote feed over an OkHttp websocket and turns each text frame into fields on a
 * MarketStatusIntent, which it hands to a StreamListener. While unauthenticated, the frame is
 * Base64-decoded and exchanged over HTTP for a session token, and the token is sent back
 * Base64-encoded. After that, every frame is decoded and either reported as session ready (the
 * payload "2") or split on '#' and dispatched by record type. A 'W' snapshot creates and caches a
 * quote per numeric code. L/H/P/Q/T records update that cached quote, or the one pinned through
 * setQuote, through the parse helpers; computeDerivedFields then recomputes ratios, and
 * notifyResponse forwards the quote with a status number.
 */
package app.streaming;

import android.util.Base64;
import android.util.SparseArray;

import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.NetUtil;

import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.MarketStatusIntent;
import app.model.TradingSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import java.net.HttpURLConnection;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class AShareStreamingListener extends WebSocketListener {
	/**
	 * Receives both the session-ready response and every streaming-data response.
	 */
	private StreamListener callback;
	/**
	 * Set once a token has been sent back; cleared on closing or failure, so the next frame goes
	 * through the token exchange again.
	 */
	private boolean authenticated = false;
	/**
	 * Sent Base64-encoded in onOpen only when it is non-empty.
	 */
	private String sessionKey = "";

	/**
	 * Quotes keyed by the integer part of the instrument code; only 'W' snapshots add entries.
	 */
	private SparseArray<MarketStatusIntent> quotes = new SparseArray<>();
	/**
	 * When non-null, every record is applied to this quote instead of the cached entry for its
	 * code.
	 */
	public MarketStatusIntent quote;

	public AShareStreamingListener(StreamListener listener) {
		callback = listener;
	}

	/**
	 * Clearing the flag makes the next text frame start the token handshake again.
	 */
	@Override
	public void onClosing(WebSocket webSocket, int code, String reason) {
		NetUtil.logMessage("AShareStreamingListener", "[onClosing]close: " + code + "/" + reason);
		authenticated = false;
	}

	@Override
	public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
		NetUtil.logMessage("AShareStreamingListener", "[onFailure]close: " + t.getMessage());
		authenticated = false;
	}

	/**
	 * Any exception from the HTTP exchange, decoding or parsing is logged, and the frame is
	 * dropped.
	 */
	@Override
	public void onMessage(WebSocket webSocket, String text) {
		try {
			if (!authenticated) {
				// An empty token reply closes the socket with normal-closure code 1000 instead of
				// authenticating.
				String id = fetchSessionToken(text);
				if (id.equals("")) {
					authenticated = false;
					webSocket.close(1000, "Socket Close");
				} else {
					authenticated = true;
					// The flag is set before the send, so a failed send (logged inside sendRaw)
					// still leaves the listener in the streaming state.
					sendRaw(webSocket, encodeBase64(id));
				}
			} else {
				NetUtil.logMessage("AShareStreamingListener", "[onMessage]decode: " + AShareStreamingListener.decodeBase64(text));
				text = AShareStreamingListener.decodeBase64(text);
				// A decoded payload of exactly "2" is the session-ready signal, not a quote
				// record.
				if (text.equals("2")) {
					notifySessionReady(text);
				} else {
					handleMessage(text);
				}
			}
		} catch (Exception ignore) {
			NetUtil.logException("AShareStreamingListener", ignore);
		}
	}

	/**
	 * Send failures are logged and swallowed, so they never abort onMessage or onOpen.
	 */
	private void sendRaw(WebSocket webSocket, String data) {
		try {
			webSocket.send(data);
		} catch (Exception e) {
			NetUtil.logException("AShareStreamingListener", e);
		}
	}

	/**
	 * A null argument is ignored, so a pinned quote can be replaced through this method but not
	 * cleared.
	 */
	public void setQuote(MarketStatusIntent intent){
		if(intent != null)
			quote = intent;
	}


	/**
	 * Synchronized because it mutates shared quote objects. Records read
	 * category#type#code#payload..., so "Q#L#600000.X#..." gives categ 'Q', type 'L' and codeID
	 * 600000.
	 */
	private synchronized void handleMessage(String text) {
		TokenReader token = TokenizerFactory.createFor(text, "#");

		int status = 0;
		String messageType = token.nextToken();
		char categ = messageType.charAt(0);
		char type = token.nextToken().charAt(0);

		// Only category 'Q' is handled; other categories return before the code is parsed.
		if (categ != 'Q') return;

		// Only the part before the first dot is kept. A non-integer here throws outside the try
		// below, so onMessage logs it instead.
		String code = token.nextToken().split("\\.")[0];
		int codeID = Integer.parseInt(code);
		MarketStatusIntent i = null;

		// A pinned quote takes priority, so records for any code update it.
		if(quote != null){
			i = quote;
		}else{
			i = quotes.get(codeID);
		}

		try {
			// Status tells the callback what changed: 3 full snapshot, 4 summary, 5 ask queue, 6
			// bid queue, 14 trades, 20 fundamentals. 0 means nothing was applied, and then no
			// notification is sent.
			switch (type) {
				// Updates need an existing quote. With no pinned quote, a record for an uncached
				// code is ignored until its 'W' snapshot arrives.
				case 'L':
					if (i != null) {
						parseSummary(i, token.nextToken());
						computeDerivedFields(i);
						status = 4;
					}
					break;
				case 'H':
					if (i != null) {
						parseFundamentals(i, token.nextToken());
						status = 20;
					}
					break;
				case 'P':
					if (i != null) {
						parseAskQueue(i, token.nextToken());
						computeDerivedFields(i);
						status = 5;
					}
					break;
				case 'Q':
					if (i != null) {
						parseBidQueue(i, token.nextToken());
						computeDerivedFields(i);
						status = 6;
					}
					break;
				case 'T':
					if (i != null) {
						parseTradeTickers(i, token.nextToken());
						status = 14;
					}
					break;
				case 'W':
					// first snapshot of an unknown code creates and caches its quote
					if (i == null) {
						i = new MarketStatusIntent();
						i.putExtra("code", codeID);
						i.putParcelableArrayListExtra("trading_hours", new ArrayList<TradingSession>());
						quotes.put(codeID, i);
					}
					// Instrument info is parsed first, so prev_close is stored before parseSummary
					// uses it for change and as the fallback for last.
					parseInstrumentInfo(i, token.nextToken());
					// Discards a section this snapshot does not parse, so the next read lands on
					// the summary.
					token.nextToken();
					parseSummary(i, token.nextToken());
					parseBidQueue(i, token.nextToken());
					parseAskQueue(i, token.nextToken());
					// Three sections between the ask queue and the trade tickers are discarded the
					// same way, which keeps the later reads aligned.
					token.nextToken();
					token.nextToken();
					token.nextToken();
					parseTradeTickers(i, token.nextToken());
					parseFundamentals(i, token.nextToken());

					// Runs only after every section is in place, because the derived values
					// combine fields from several of them.
					computeDerivedFields(i);
					status = 3;

					break;
				default:
			}

			if (status != 0)
				notifyResponse(i, status);
		}catch (NumberFormatException e){
			NetUtil.logException("AShareStreamingListener", e);
		}
	}

	/**
	 * Exchanges the decoded session key for a token with a GET request and returns the response
	 * body trimmed. For a non-200 status the error stream is read instead, so that body comes back
	 * as the result.
	 */
	private String fetchSessionToken(String data) throws IOException {
		StringBuilder stringBuffer = new StringBuilder();
		// The frame is Base64-decoded into the sessionKey query value.
		String urlString = "https://product3.quotes.example/datafeed/getSessionToken.ashx?debug=1&product=CMCCS&sessionKey=" + decodeBase64(data);
		// through the data host setting when it is set (NetUtil.open)
		HttpURLConnection connection = NetUtil.open(urlString);
		// The URL is captured before connecting, so its host can be compared with the final URL
		// after any redirect.
		URL url = connection.getURL();
		connection.setRequestMethod("GET");
		// Only the connect timeout is set; reads use the connection's default.
		connection.setConnectTimeout(8 * 1000);
		// Because gzip is requested, the body is unwrapped below whenever Content-Encoding reports
		// gzip.
		connection.setRequestProperty("Accept-Encoding", "gzip");
		connection.setRequestProperty("Accept-Charset", "utf-8");
		connection.setRequestProperty("User-agent", System.getProperty("http.agent"));
		connection.connect();
		try {
			int statusCode = connection.getResponseCode();
			InputStream is;
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				is = new GZIPInputStream(statusCode == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
			} else {
				is = statusCode == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			// A redirect to a different host is rejected with an IOException rather than read as a
			// token.
			if (!url.getHost().equals(connection.getURL().getHost())) {
				throw new IOException("Connection redirected.");
			}

			String line = null;
			// Lines are rejoined with '\n'; the trailing newline is removed by trim at return.
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line);
				stringBuffer.append('\n');
			}

			NetUtil.logMessage("AShareStreamingListener", "response for session token, length: " + stringBuffer.length());
		} finally {
			// Runs in finally, so the connection is released even when reading or the redirect
			// check throws.
			connection.disconnect();
		}
		// Trimming makes a whitespace-only reply empty, which makes onMessage close the socket.
		return stringBuffer.toString().trim();
	}

	/**
	 * Reports readiness with status 0 and the decoded payload under web_socket_ready.
	 */
	private void notifySessionReady(String sessionId) {
		Response response = new Response();
		response.putExtra("status", 0);
		response.putExtra("web_socket_ready", sessionId);

		callback.onSessionReady(response);
	}

	/**
	 * Wraps the single quote in a one-element list under "body", with a PairedFlagIntent whose
	 * high part is 808 as "request" and the record status as "streaming_response".
	 */
	private void notifyResponse(MarketStatusIntent intent, int status) {
		ArrayList<MarketStatusIntent> quotes = new ArrayList<>();
		quotes.add(intent);

		PairedFlagIntent request = new PairedFlagIntent();
		request.setHighPart(808);

		Response response = new Response();
		response.putExtra("status", 0);
		response.putExtra("streaming_response", status);
		response.putExtra("body", quotes);
		response.putExtra("request", request);
		callback.onStreamingData(response);
	}

	/**
	 * Reads semicolon-separated fields in order: nominal type, high, low, open, close, volume,
	 * turnover, ask total, bid total. A blank payload leaves the quote untouched.
	 */
	private void parseSummary(MarketStatusIntent i, String raw) {
		if (raw.trim().length() == 0) return;

		TokenReader token = TokenizerFactory.createFor(raw, ";");

		/*nominalType*/
		String str = token.nextToken();
		i.putExtra("nominal_type", str);

		/*day_high*/
		float dayHigh = NetUtil.parseFloatOrNaN(token.nextToken());
		i.putExtra("high", dayHigh);

		/*day low*/
		float dayLow = NetUtil.parseFloatOrNaN(token.nextToken());
		i.putExtra("", dayLow);

		/*day_open*/
		float dayOpen = NetUtil.parseFloatOrNaN(token.nextToken());
		i.putExtra("open", dayOpen);

		/*day close*/
		float dayClose = NetUtil.parseFloatOrNaN(token.nextToken());
		i.putExtra("last", dayClose);

		// A missing (NaN) or zero close falls back to prev_close. For example, with prev_close
		// 10.0 and an empty close field, last becomes 10.0 and change 0.
		if(Float.isNaN(i.getFloatExtra("last",0)) || i.getFloatExtra("last",0) == 0){
			i.putExtra("last",i.getFloatExtra("prev_close",0));
		}

		float prevClose = i.getFloatExtra("prev_close", 0);
		float last = i.getFloatExtra("last", 0);
		float EPS = i.getFloatExtra("", 0);
		float nav = i.getFloatExtra("nav", 0);
		float dividend = i.getFloatExtra("dividend", 0);
		float dividendTTM = i.getFloatExtra("dividend_ttm", 0);

		// Compare pervious close and last price for Change and %
		float change = last - prevClose;
		// For example, last 10.5 and prev_close 10 give change 0.5 and pct_change 5. handleMessage
		// calls computeDerivedFields after every parseSummary, and that method overwrites both
		// values.
		float pct_change = (change / prevClose) * 100;
		i.putExtra("pct_change", pct_change);
		i.putExtra("change", change);

		/*volume*/
		float volume = 0;
		float turnover = 0;
		// If volume or turnover fails to parse, all three values are reset to 0 together. For
		// example, turnover 1,050,000 over volume 100,000 gives avg_price 10.5.
		try {
			volume = token.nextFloat();
			turnover = token.nextFloat();

			i.putExtra("volume", volume);
			i.putExtra("turnover", turnover);
			float avgPrice = turnover/volume;
			i.putExtra("avg_price", avgPrice);

		} catch (Exception e) {
			i.putExtra("volume", 0f);
			i.putExtra("turnover", 0f);
			i.putExtra("avg_price", 0f);
		}

		/*ask order queue total*/
		float askTotal = NetUtil.parseFloatOrNaN(token.nextToken());
		i.putExtra("", askTotal);

		/*bid order queue total*/
		float bidTotal = NetUtil.parseFloatOrNaN(token.nextToken());
		i.putExtra("", bidTotal);
	}

	/**
	 * Recomputes ratios from values the parse methods stored on the intent, so it must run after
	 * them. NaN marks a ratio that cannot be computed.
	 */
	private void computeDerivedFields(MarketStatusIntent intent) {
		final float prevClose = intent.getFloatExtra("prev_close", 0f);
		final float dayClose = intent.getFloatExtra("last", 0f);
		final float EPS = intent.getFloatExtra("", 0f);
		final float nav = intent.getFloatExtra("nav", 0f);
		final float dividend = intent.getFloatExtra("dividend", 0f);
		final float dividendTTM = intent.getFloatExtra("dividend_ttm", 0f);

		final long askTotal = intent.getLongExtra("", 0);
		final long bidTotal = intent.getLongExtra("", 0);

		final float cumulativeVolume = intent.getFloatExtra("volume", 0f);
		final float sharesIssued = intent.getFloatExtra("shares_issued", 0f);
		final float turnover = intent.getFloatExtra("turnover", 0f);
		final float minVolume5Days = intent.getFloatExtra("5_day_avg_min_volume", 0f);
		final float spotPrice = intent.getFloatExtra("spot_price", 0f);
		final float callPrice = intent.getFloatExtra("call_price", 0f);
		final float ratio = intent.getFloatExtra("entitlement_ratio", 0f);
		final long lastTradingDate = intent.getLongExtra("last_trade_data", 0);
		final float floatSharesIssued = intent.getFloatExtra("floating_shares_issued", 0f);

		final ArrayList<TradingSession> tradingHours = intent.getParcelableArrayListExtra("trading_hours");

		//avg
		final float avgPrice = turnover / cumulativeVolume;
		// An average of exactly zero is stored as NaN to mean unavailable.
		intent.putExtra("avg_price", (Float.compare(avgPrice, 0.0f) == 0) ? Float.NaN : avgPrice);
		//change
		float change = dayClose - prevClose;
		// With no previous close, change is forced to 0, and pct_change then becomes 0/0, which is
		// NaN.
		change = (prevClose == 0f) ? 0 : change;
		intent.putExtra("change", change);
		//change_pct
		float changePct = (change / prevClose) * 100f;
		intent.putExtra("pct_change", changePct);

		// pe
		intent.putExtra("", EPS == 0f ? Float.NaN : dayClose / EPS);

		///ratio
		intent.putExtra("", nav == 0f ? Float.NaN : dayClose / nav);

		//rates
		intent.putExtra("", (dividend == 0f || dayClose == 0f) ? Float.NaN : (dividend / dayClose) * 100);
		// Payout percent: a dividend of 0.5 with EPS 2 gives 25; either value being zero gives
		// NaN.
		intent.putExtra("dividend_payout", (dividend == 0f || EPS == 0f) ? Float.NaN : (dividend / EPS) * 100);
		// A TTM dividend of 0.8 with last 16 gives 5.
		intent.putExtra("tield_ttm", (dividendTTM == 0f || dayClose == 0f) ? Float.NaN : (dividendTTM / dayClose) * 100);

		// Difference of the two totals as a percentage of their sum: 300 and 100 give
		// (300-100)*100/400 = 50. Equal totals give 0, which is stored as NaN.
		float buy_sell = (askTotal + bidTotal);
		buy_sell = (buy_sell == 0) ? 0 : (askTotal - bidTotal) * 100f / buy_sell;
		intent.putExtra("rate_ratio", (Float.compare(buy_sell, 0) == 0) ? Float.NaN : buy_sell);

		// turnover_rate % = Vol / IssueShares * 100
		float turnOverRate = 0f;
		// For example, volume 2,000,000 against 100,000,000 issued shares gives 2.
		if (Float.compare(cumulativeVolume, 0.0f) != 0 && Float.compare(sharesIssued, 0.0f) != 0) {
			turnOverRate = (cumulativeVolume / sharesIssued) * 100f;
		} else {
			turnOverRate = Float.NaN;
		}
		intent.putExtra("turnover_rate", turnOverRate);

		///volume ratio
		float calculateVolumeResult = 0;
		// calculate transacting seconds
		long cumulativeDurationMS = 0;
		// Sums finished sessions in full and the running session up to now, and skips sessions not
		// yet started. Sessions 9:30-11:30 and 13:00-15:00 at 14:00 give 120 + 60 = 180 minutes.
		// trading_hours must be present; a quote made by a 'W' snapshot starts with an empty list,
		// which gives zero.
		long currentTime = Util.currentTimeWithOffset();
		for (int i = 0; i < tradingHours.size(); i++) {
			TradingSession session = tradingHours.get(i);
			long start = session.getLongExtra("start", 0);
			long end = session.getLongExtra("end", 0);
			if (currentTime < start) {
				continue;
			} else if (start <= currentTime && currentTime < end) {
				cumulativeDurationMS += (currentTime - start);
			} else if (end <= currentTime) {
				cumulativeDurationMS += (end - start);
			}
		}

		// Truncated to whole minutes, so under one minute gives 0 and the ratio stays NaN.
		int minutes = (int)((float)cumulativeDurationMS / 1000f / 60f);
		if (minutes > 0 && minVolume5Days > 0) {
			// Volume against the expected volume so far: 180 minutes at 5,000 per minute against
			// volume 1,800,000 gives 2.0.
			calculateVolumeResult = cumulativeVolume / ((float)minutes * minVolume5Days);
		}
		intent.putExtra("volume_ratio", (Float.compare(calculateVolumeResult, 0.0f) == 0) ? Float.NaN : calculateVolumeResult);

		float cbce = 0f;
		if (spotPrice != 0f) {
			// Absolute percent gap: spot 50 and call 45 give 10. A zero spot stores 0, not NaN.
			cbce = ((spotPrice - callPrice) / spotPrice) * 100f;
			cbce = cbce < 0 ? cbce * -1 : cbce;
		}

		intent.putExtra("spot_vs_call", cbce);

		// A ratio of 10 gives 0.1. A zero ratio keeps the conv_ratio already stored, such as the
		// one parseInstrumentInfo reads.
		if(ratio != 0){
			float convRatio = 1 / ratio;
			intent.putExtra("conv_ratio", convRatio);
		}else{
			intent.putExtra("conv_ratio", intent.getFloatExtra("conv_ratio", 0f));
		}

		// Days left, rounded up: 1.2 days gives 2, and past dates give zero or less. The value -1
		// is kept as -1.
		long now = Util.currentTimeWithOffset();
		long timeDiff = lastTradingDate - now;
		float days = timeDiff / 1000f;
		days = days / 60f;
		days = days / 60f;
		days = days / 24f;

		int duration = (int) Math.ceil(days);
		if (lastTradingDate == -1)  {
			intent.putExtra("remaining_day", -1);
		}else{
			intent.putExtra("remaining_day", duration);
		}

		/*total issued shares*/
		final float market_cap = (dayClose > 0f && sharesIssued > 0f) ?
			(dayClose * sharesIssued) : Float.NaN;

		intent.putExtra("market_cap",market_cap);

		/*floating/circulating shares*/
		final float issuedFloatShares = (dayClose > 0f && floatSharesIssued > 0f) ?
			(dayClose * floatSharesIssued) : Float.NaN;

		intent.putExtra("circulate", issuedFloatShares);

	}

	/**
	 * Reads an order count, then up to 10 levels of two tokens each. The arrays are new on every
	 * call, so levels that are absent stay 0, and a blank payload stores all zeros.
	 */
	private void parseAskQueue(MarketStatusIntent i, String raw) {
		TokenReader token = null;
		float[] askOrders = new float[10];
		float[] askQueues = new float[10];
		long askQueueSum = 0;

		if (raw.trim().length() != 0) {
			token = TokenizerFactory.createFor(raw, ";");

			/*order count*/
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));

			for (int index = 0; index < 10; index++) {
				if (token.hasMoreTokens()) {
					try {
						askOrders[index] = token.nextFloat();
					} catch (Exception e) {
						NetUtil.logException("AShareStreamingListener", e);
						askOrders[index] = 0;
					}
				} else break;

				if (token.hasMoreTokens())
					askQueues[index] = NetUtil.parseFloatOrNaN(token.nextToken());
				else index--;

				// The compound assignment narrows the running total back to long and drops
				// fractions, so 0 + 100.7 becomes 100.
				askQueueSum += askQueues[index];
			}
		}

		i.putExtra("ask_order_queue", askOrders);
		i.putExtra("ask_shares_queue", askQueues);
		i.putExtra("", askQueueSum);
	}

	/**
	 * Parses the bid side with the same layout and rules as parseAskQueue.
	 */
	private void parseBidQueue(MarketStatusIntent i, String raw) {
		TokenReader token = null;
		float[] bidOrders = new float[10];
		float[] bidQueues = new float[10];
		long bidQueueSum = 0;

		if (raw.trim().length() != 0) {
			token = TokenizerFactory.createFor(raw, ";");

			/*order count*/
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));

			for (int index = 0; index < 10; index++) {
				if (token.hasMoreTokens()) {
					try {
						bidOrders[index] = token.nextFloat();
					} catch (Exception e) {
						NetUtil.logException("AShareStreamingListener", e);
						bidOrders[index] = 0;
					}
				} else break;

				if (token.hasMoreTokens())
					bidQueues[index] = NetUtil.parseFloatOrNaN(token.nextToken());
				else index--;

				bidQueueSum += bidQueues[index];
			}
		}

		i.putExtra("bid_order_queue", bidOrders);
		i.putExtra("bid_shares_queue", bidQueues);
		i.putExtra("", bidQueueSum);
	}

	/**
	 * Reads fixed-order semicolon fields that include prev_close, market_id, currency, dividend,
	 * shares_issued, conv_price, conv_ratio and expiry_date. A blank payload returns early.
	 */
	private void parseInstrumentInfo(MarketStatusIntent i, String raw) {
		if (raw.trim().length() == 0) return;

		TokenReader token = TokenizerFactory.createFor(raw, ";");

		i.putExtra("prev_close", NetUtil.parseFloatOrNaN(token.nextToken()));
		i.putExtra("market_id", token.nextInt());
		i.putExtra("", token.nextFloat());
		i.putExtra("", token.nextFloat());
		i.putExtra("", token.nextLong());
		i.putExtra("currency", token.nextToken());
		i.putExtra("dividend", token.nextFloat());
		i.putExtra("", token.nextFloat());
		// Parsed through NetUtil.parseVolume; computeDerivedFields uses it for turnover_rate and
		// market_cap.
		i.putExtra("shares_issued", NetUtil.parseVolume(token.nextToken()));
		i.putExtra("conv_price", NetUtil.parseDoubleOrNaN(token.nextToken()));
		i.putExtra("conv_ratio", NetUtil.parseFloatOrNaN(token.nextToken()));
		i.putExtra("expiry_date", token.nextToken());
	}

	/**
	 * Reads fixed-order fields. Any exception is logged, and the fields stored before it stay on
	 * the quote.
	 */
	private void parseFundamentals(MarketStatusIntent i, String raw) {
		if (raw.trim().length() == 0) return;

		TokenReader token = TokenizerFactory.createFor(raw, ";");
		try {
			i.putExtra("market_cap", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));

			i.putExtra("peRatio", NetUtil.parseFloatOrNaN(token.nextToken()));

			// Two fields after peRatio are discarded to keep the following reads aligned.
			token.nextToken();
			token.nextToken();

			i.putExtra("volatility_percent", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("macd0817", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("macd1225", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));
			i.putExtra("", NetUtil.parseFloatOrNaN(token.nextToken()));

		} catch (Exception e) {
			NetUtil.logException("AShareStreamingListener", e);
		}
	}

	/**
	 * Keeps the four latest trades. Trades are separated by '|', and each has fields
	 * time;quantity;price;type separated by ';'. New trades fill the first slots and earlier
	 * trades fill the rest, so one new trade plus four earlier ones keeps the new one and earlier
	 * slots 0 to 2.
	 */
	private void parseTradeTickers(MarketStatusIntent i, String raw) {
		TokenReader token = TokenizerFactory.createFor(raw, "|");
		int[] tradeTime = new int[4];
		String[] tradeQuoq = new String[4];
		float[] tradePrice = new float[4];
		String[] tradeType = new String[4];
		String[] tradeSecs = new String[4];

		int index = 0;

		if (raw.trim().length() != 0) {
			while (token.hasMoreTokens() && index < 4) {
				TokenReader subtoken = TokenizerFactory.createFor(token.nextToken(), ";");
				try {
					String strTime = subtoken.nextToken();
					// Times longer than four digits end with seconds: "093015" gives seconds "15"
					// and time 930, while "0930" gives time 930 and seconds "".
					if (strTime.length() > 4) {
						tradeSecs[index] = strTime.substring(strTime.length() - 2);
						strTime = strTime.substring(0, strTime.length() - 2);
					} else {
						tradeSecs[index] = "";
					}
					tradeTime[index] = Integer.parseInt(strTime);
					tradeQuoq[index] = subtoken.nextToken();
					tradePrice[index] = subtoken.nextFloat();
					tradeType[index] = subtoken.nextToken();

					index++;
				} catch (Exception e) {
					NetUtil.logException("AShareStreamingListener", e);
				}
			}

			// All five arrays are stored together at the end of this method, so one key shows
			// whether earlier trades exist.
			if (index < 4 && i.hasExtra("trade_ticker_type")) {
				int[] prevTradeTime = i.getIntArrayExtra("trade_ticker_time");
				String[] prevTradeQuoq = i.getStringArrayExtra("trade_ticker_quantity");
				float[] prevTradePrice = i.getFloatArrayExtra("trade_ticker_price");
				String[] prevTradeType = i.getStringArrayExtra("trade_ticker_type");
				String[] prevTradeSecs = i.getStringArrayExtra("trade_ticker_second");

				for (int count = 0; count + index < 4; count++) {
					tradeTime[index + count] = prevTradeTime[count];
					tradeQuoq[index + count] = prevTradeQuoq[count];
					tradePrice[index + count] = prevTradePrice[count];
					tradeType[index + count] = prevTradeType[count];
					tradeSecs[index + count] = prevTradeSecs[count];
				}
			}

		}

		// A blank payload stores fresh default arrays, which replaces the previous ticker.
		i.putExtra("trade_ticker_time", tradeTime);
		i.putExtra("trade_ticker_quantity", tradeQuoq);
		i.putExtra("trade_ticker_price", tradePrice);
		i.putExtra("trade_ticker_type", tradeType);
		i.putExtra("trade_ticker_second", tradeSecs);
	}

	/**
	 * Sends the held session key Base64-encoded when there is one. Otherwise nothing is sent, and
	 * the handshake starts from the first frame in onMessage.
	 */
	@Override
	public void onOpen(WebSocket webSocket, okhttp3.Response response) {
		NetUtil.logMessage("AShareStreamingListener", "[onOpen]start: " + response);

		try {
			if (!sessionKey.equals("")) {
				sendRaw(webSocket, AShareStreamingListener.encodeBase64(sessionKey));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses UTF-8 bytes; Base64.DEFAULT wraps long output into lines and ends it with a newline.
	 */
	public static String encodeBase64(String content) {
		// Concatenation turns a null argument into the text "null".
		content = content + "";
		return new String(Base64.encode(content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
	}

	/**
	 * The decoded bytes become text with the platform default charset.
	 */
	public static String decodeBase64(String content) {
		return new String(Base64.decode(content, Base64.DEFAULT));
	}
}
