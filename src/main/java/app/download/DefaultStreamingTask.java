/*
 * Turns a '#'- and ';'-delimited market data feed into cached MarketStatusIntent records, one per
 * stock code, and passes each update to registered listeners. createUrls builds one request line
 * per feed message: 0 for the code list, 1 to 3 to subscribe a code's quote, broker or ticker
 * stream, and 5 to 7 to drop those streams. createResponse parses each incoming line, updates the
 * cached record in stockRecords in place, and tags the request with the feed message it belongs
 * to. onResponse then delivers the result to the listeners kept in listenersByStreamId under the
 * key that streamId builds. execute registers or drops listeners, canRequest prunes listeners that
 * refuse and sends the matching drop request when a stream has none left, and a code's record is
 * removed once none of its three streams has a listener.
 */
package app.download;

import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.RequestDispatcher;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class DefaultStreamingTask extends AbstractDownloadTask {
	/**
	 * Language letters for the feed, indexed by the request's "language" extra in createUrls; a
	 * value outside 0 to 2 throws ArrayIndexOutOfBoundsException there.
	 */
	private static final String[] languageCodes = { "E", "G", "C" };
	/**
	 * Cached record per stock code. Parsers update it in place, so fields from earlier messages
	 * (static data, derivative data) persist and feed later derived values. Entries are dropped in
	 * execute or onResponse once the code has no listener on streams 1 to 3, and all are dropped
	 * in prepare.
	 */
	private SparseArray<MarketStatusIntent> stockRecords;
	/**
	 * Listener maps keyed by the id streamId builds, or by 0 for feed message 0. streamId never
	 * yields 0 for a positive code because its low three bits hold 1 to 3, so the two key spaces
	 * cannot collide. Each inner map goes from the request a listener registered with to that
	 * listener.
	 */
	private SparseArray<Map<PairedFlagIntent, TaskCallback>> listenersByStreamId;
	/**
	 * Used only by canRequest, to send the feed's drop request (5, 6 or 7) when a stream has no
	 * listener left.
	 */
	private StreamingDownloadTask streamingClient;

	public DefaultStreamingTask(StreamingDownloadTask streamingClient) {
		stockRecords = new SparseArray<>();
		listenersByStreamId = new SparseArray<>();
		this.streamingClient = streamingClient;
	}

	// feed messages 1/5, 2/6 and 3/7 share the same stream id for a code
	private int streamId(int code, int streamingDesc) {
		int stId = -1;
		switch (streamingDesc) {
			case 1:
				stId = 1;
				break;
			case 2:
				stId = 2;
				break;
			case 3:
				stId = 3;
				break;
			case 5:
				stId = 1;
				break;
			case 6:
				stId = 2;
				break;
			case 7:
				stId = 3;
				break;
		}
		if (code <= 0 || stId < 0) return -1;
		// The stream number fills the low three bits and the code the rest: code 5 with feed
		// message 2 or 6 gives (5 << 3) | 2 = 42, while feed message 1 or 5 gives 41, so each code
		// has three distinct ids.
		return (code << 3) | stId;
	}

	/**
	 * Parses the broker ask queue from ';'-separated tokens. A token starting with '+' opens a new
	 * broker group, and every other token is an integer added to the current group; numbers before
	 * the first '+' token land in group "+0". Example: "1;2;+3;4" stores broker_ask_queue+0 = [1,
	 * 2] and broker_ask_queue+3 = [4], with broker_ask_order ["+0", "+3"]. A line starting with
	 * "+3" stores an empty "+0" group. A non-integer token throws NumberFormatException, which
	 * createResponse turns into status 7.
	 */
	private void parseBrokerAskQueue(MarketStatusIntent stockRecord, String src) {
		ArrayList<String> askBrokerIdQueue = new ArrayList<>();
		if (src.trim().length() != 0) {
			TokenReader tk = TokenizerFactory.createFor(src, ";");
			ArrayList<Integer> brokerQueue = new ArrayList<>();
			String brokerId = "+0";
			while (tk.hasMoreTokens()) {
				String t = tk.nextToken();
				if (t.startsWith("+")) {
					// Closing a group: the list gathered so far is stored under its id before both
					// the id and the list are replaced.
					stockRecord.putIntegerArrayListExtra("broker_ask_queue" + brokerId, brokerQueue);
					askBrokerIdQueue.add(brokerId);
					brokerId = t;
					brokerQueue = new ArrayList<>();
				} else {
					brokerQueue.add(Integer.parseInt(t));
				}
			}
			// The last group has no marker after it, so it is stored once the loop ends.
			stockRecord.putIntegerArrayListExtra("broker_ask_queue" + brokerId, brokerQueue);
			askBrokerIdQueue.add(brokerId);
		}
		// Written even for a blank source, which gives an empty order list. Lists stored earlier
		// under per-broker keys are not removed, so readers must follow the order list rather than
		// probe keys.
		stockRecord.putStringArrayListExtra("broker_ask_order", askBrokerIdQueue);
	}

	/**
	 * Bid counterpart of parseBrokerAskQueue: groups open on tokens starting with '-', the leading
	 * group is "-0", and results go to broker_bid_queue<id> and broker_bid_order. Because '-'
	 * marks a group, a negative number is never read as a queue entry here.
	 */
	private void parseBrokerBidQueue(MarketStatusIntent stockRecord, String src) {
		ArrayList<String> bidBrokerIdQueue = new ArrayList<>();
		if (src.trim().length() != 0) {
			TokenReader tk = TokenizerFactory.createFor(src, ";");
			ArrayList<Integer> brokerQueue = new ArrayList<>();
			String brokerId = "-0";
			while (tk.hasMoreTokens()) {
				String t = tk.nextToken();
				if (t.startsWith("-")) {
					stockRecord.putIntegerArrayListExtra("broker_bid_queue" + brokerId, brokerQueue);
					bidBrokerIdQueue.add(brokerId);
					brokerId = t;
					brokerQueue = new ArrayList<>();
				} else {
					brokerQueue.add(Integer.parseInt(t));
				}
			}
			stockRecord.putIntegerArrayListExtra("broker_bid_queue" + brokerId, brokerQueue);
			bidBrokerIdQueue.add(brokerId);
		}
		stockRecord.putStringArrayListExtra("broker_bid_order", bidBrokerIdQueue);
	}

	/**
	 * Stores the five CAS fields as the strings the feed sends, in the order reference price,
	 * lower price, upper price, imbalance direction and imbalance quantity. A null or blank source
	 * clears all five to empty strings, so an empty reference price tells a reader the block is
	 * absent. Returns the record it was given.
	 */
	private MarketStatusIntent updateCasDataBlock(MarketStatusIntent stockRecord, String src) {
		NetUtil.logMessage("StockStreamingTask", "[updateCASDataBlock] " + src);
		String t;
		if (src != null && !src.trim().equals("")) {
			TokenReader tk = TokenizerFactory.createFor(src, ";");
			t = tk.nextToken();
			stockRecord.putExtra("cas_reference_price", t);
			t = tk.nextToken();
			stockRecord.putExtra("cas_lower_price", t);
			t = tk.nextToken();
			stockRecord.putExtra("cas_upper_price", t);
			t = tk.nextToken();
			stockRecord.putExtra("cas_order_imbalance_direction", t);
			t = tk.nextToken();
			stockRecord.putExtra("cas_order_imbalance_quantity", t);
		} else {
			stockRecord.putExtra("cas_reference_price", "");
			stockRecord.putExtra("cas_lower_price", "");
			stockRecord.putExtra("cas_upper_price", "");
			stockRecord.putExtra("cas_order_imbalance_direction", "");
			stockRecord.putExtra("cas_order_imbalance_quantity", "");
		}

		return stockRecord;
	}

	/**
	 * Matches three phrases without regard to case. Any other text, including an empty one, sets
	 * the flag to false, so each status message replaces the flag rather than only raising it.
	 */
	private void updateSuspense(MarketStatusIntent stockRecord, String src) {
		if (src.toUpperCase().contains("TRADING SUSPENDED") || src.toUpperCase().contains("TRADING CEASED") || src.toUpperCase().contains("HALTED")) {
			stockRecord.putExtra("suspense", true);
		} else {
			stockRecord.putExtra("suspense", false);
		}
	}

	/**
	 * Applies one quote from the feed-message-0 stream to the cached record for code. A blank
	 * source returns the cached record unchanged, which is null for an unknown code. The record is
	 * created on demand, but the compact branch caches it only after its update flag passes.
	 * createResponse answers a null return with status 12.
	 */
	private MarketStatusIntent updateStockQuote(int code, String src) {
		MarketStatusIntent stockRecord = stockRecords.get(code);
		if (src.trim().length() == 0) return stockRecord;
		if (stockRecord == null) {
			stockRecord = new MarketStatusIntent();
			stockRecord.putExtra("code", code);
		}
		TokenReader tk = TokenizerFactory.createFor(src, ";");

		// compact data format for codes 221000 and 221006
		if (221000 == code || 221006 == code) {
			// Compact layout: last price, volume, an update flag, one skipped field, then previous
			// close.
			float last, prevClose;
			long vol;
			int numUpDown;
			last = tk.nextFloat();
			vol = tk.nextLong();
			numUpDown = tk.nextInt();
			tk.nextToken();
			prevClose = tk.nextFloat();
			// A flag other than 1 discards the message. Nothing has been written yet, so an
			// existing record is left as it was and a new one is never cached.
			if (numUpDown != 1) return null;
			stockRecord.putExtra("last", last);
			stockRecord.putExtra("volume", vol);
			stockRecord.putExtra("prev_close", prevClose);
			stockRecords.put(code, stockRecord);
			if (code == 221000) {
				// amend additional data for pre-discount calculation
				if (last == 0) {
					stockRecord.putExtra("pre_dis", 0F);
				} else {
					// pre_dis is the value of record 110000 (its last price, or its previous close
					// while last is still 0) minus this record's last: 110000 at 3900 and this
					// last at 3880 give 20. Without a cached 110000 record the field is removed
					// rather than left stale. createResponse recomputes it when 110000 itself
					// updates.
					MarketStatusIntent csiRecord = stockRecords.get(110000);
					if (csiRecord != null) {
						float cscint = csiRecord.getFloatExtra("last", 0);
						if (cscint == 0) {
							cscint = csiRecord.getFloatExtra("prev_close", 0);
						}
						stockRecord.putExtra("pre_dis", cscint - last);
					} else {
						stockRecord.removeExtra("pre_dis");
					}

				}
			}
		} else {
			// Standard layout: last, turnover, previous close, one unused field, then an optional
			// high and an optional low. Here the record is cached before parsing starts.
			stockRecords.put(code, stockRecord);
			stockRecord.putExtra("last", tk.nextFloat());
			stockRecord.putExtra("turnover", tk.nextLong());
			stockRecord.putExtra("prev_close", tk.nextFloat());

			if (tk.hasMoreTokens()) {
				tk.nextToken(); // not used
			}
			if (tk.hasMoreTokens()) {
				stockRecord.putExtra("high", tk.nextFloat());
			}
			if (tk.hasMoreTokens()) {
				stockRecord.putExtra("low", tk.nextFloat());
			}
		}

		// Both layouts derive the change fields from whatever last and prev_close the record now
		// holds. Example: last 10.5 and prev_close 10 give change 0.5, symbol "+" and pct_change
		// 5. With no positive previous close all three are removed, so no stale percentage
		// survives.
		float last = stockRecord.getFloatExtra("last", 0);
		float prevClose = stockRecord.getFloatExtra("prev_close", 0);
		float change = last - prevClose;
		if (prevClose > 0) {
			stockRecord.putExtra("change", change);
			stockRecord.putExtra("change_symbol", change > 0 ? "+" : "");
			stockRecord.putExtra("pct_change", (change / prevClose) * 100);
		} else {
			stockRecord.removeExtra("change");
			stockRecord.removeExtra("change_symbol");
			stockRecord.removeExtra("pct_change");
		}

		return stockRecord;
	}

	/**
	 * Applies the ETF update: an optional short-sell group of three fields, then an optional ETF
	 * group of six. The groups are positional, so the ETF group is read only after a short-sell
	 * group. updateStaticData parses the same two groups from a snapshot into the same keys.
	 */
	private void updateEtfData(MarketStatusIntent stockRecord, String src) {
		if (src.trim().length() == 0) return;
		TokenReader tk = TokenizerFactory.createFor(src, ";");
		if (tk.hasMoreTokens()) {
			stockRecord.putExtra("short_sell", NetUtil.parseFloatOrNaN(tk.nextToken()));
			stockRecord.putExtra("short_sell_ratio", NetUtil.parseFloatOrNaN(tk.nextToken()));
			stockRecord.putExtra("short_sell_date_time", tk.nextToken());
		}
		if (tk.hasMoreTokens()) {
			stockRecord.putExtra("etf_nav", NetUtil.parseFloatOrNaN(tk.nextToken()).floatValue());
			String etfNavLastUpdate = tk.nextToken();
			// A timestamp that DateFormats.dateTimeFormat cannot parse is stored as 0 instead of
			// failing the whole message.
			try {
				stockRecord.putExtra("etf_nav_last_update", DateFormats.dateTimeFormat.parse(etfNavLastUpdate).getTime());
			} catch (Exception e) {
				stockRecord.putExtra("etf_nav_last_update", 0L);
			}
			stockRecord.putExtra("outstanding_qty", NetUtil.parseFloatOrNaN(tk.nextToken()));
			stockRecord.putExtra("outstanding_pct", NetUtil.parseFloatOrNaN(tk.nextToken()));
			stockRecord.putExtra("money_flow", NetUtil.parseFloatOrNaN(tk.nextToken()).floatValue());
			String moneyFlowLastUpdate = tk.nextToken();
			try {
				stockRecord.putExtra("money_flow_last_update", DateFormats.dateTimeFormat.parse(moneyFlowLastUpdate).getTime());
			} catch (Exception e) {
				stockRecord.putExtra("money_flow_last_update", 0L);
			}
		}
	}

	/**
	 * Applies the live quote fields and then recomputes each derived ratio from them and from
	 * fields updateStaticData stored earlier (shares_issued, dividend, dividend_ttm, eps, nav,
	 * prev_close). In snapshot message 'X' the static data is parsed first, so the ratios use
	 * fresh values; on a later 'L' message they use the cached ones. A missing or zero divisor
	 * gives NaN or removes the field, never a division by zero.
	 */
	private void updateEquityQuote(MarketStatusIntent stockRecord, String src) {
		if (src.trim().length() == 0) return;
		TokenReader tk = TokenizerFactory.createFor(src, ";");
		stockRecord.putExtra("nominal_type", tk.nextToken());
		stockRecord.putExtra("high", NetUtil.parseFloatOrNaN(tk.nextToken()));
		stockRecord.putExtra("low", NetUtil.parseFloatOrNaN(tk.nextToken()));
		stockRecord.putExtra("open", NetUtil.parseFloatOrNaN(tk.nextToken()));
		stockRecord.putExtra("last", NetUtil.parseFloatOrNaN(tk.nextToken()));
		// If either number fails to parse, volume and turnover are both reset to 0.
		try {
			stockRecord.putExtra("volume", tk.nextLong());
			stockRecord.putExtra("turnover", tk.nextLong());
		} catch (Exception e) {
			stockRecord.putExtra("volume", 0L);
			stockRecord.putExtra("turnover", 0L);
		}

		stockRecord.putExtra("iep", NetUtil.parseFloatOrNaN(tk.nextToken()));
		stockRecord.putExtra("iev", NetUtil.parseFloatOrNaN(tk.nextToken()));

		float last = stockRecord.getFloatExtra("last", 0);
		// The product is truncated toward zero: 1,000,000 shares at 12.5 give 12,500,000.
		stockRecord.putExtra("market_cap", (long) (stockRecord.getFloatExtra("shares_issued", 0) * last));
		float dividend = stockRecord.getFloatExtra("dividend", 0);
		// Yield in percent: a dividend of 2 at last 50 gives 4. A non-positive dividend or price
		// gives NaN.
		stockRecord.putExtra("yield", ((dividend <= 0) || (last <= 0)) ? Float.NaN : ((dividend / last) * 100));
		float ttmDividend = stockRecord.getFloatExtra("dividend_ttm", 0);
		// Same ratio from the trailing dividend, but here any non-zero trailing dividend counts,
		// including a negative one.
		stockRecord.putExtra("tield_ttm", ((ttmDividend == 0) || (last <= 0)) ? Float.NaN : (ttmDividend / last) * 100);
		float turnover = stockRecord.getLongExtra("turnover", 0);
		float volume = stockRecord.getLongExtra("volume", 0);
		// Average traded price: turnover 1,000,000 over volume 20,000 gives 50. With no volume the
		// turnover is divided by 1.
		stockRecord.putExtra("avg_price", turnover / (volume <= 0 ? 1 : volume));
		float eps = stockRecord.getFloatExtra("eps", 0);
		if (eps != 0) {
			stockRecord.putExtra("pe", (last) / eps);
		} else {
			stockRecord.removeExtra("pe");
		}
		float prevClose = stockRecord.getFloatExtra("prev_close", 0);
		// change needs both a positive previous close and a positive last. When it is removed, the
		// reads below see 0, so change_symbol becomes "" and, if prev_close is positive,
		// pct_change becomes 0.
		if (prevClose > 0 && last > 0) {
			stockRecord.putExtra("change", (last) - prevClose);
		} else {
			stockRecord.removeExtra("change");
		}
		float change = stockRecord.getFloatExtra("change", 0);
		if (change > 0) {
			stockRecord.putExtra("change_symbol", "+");
		} else {
			stockRecord.putExtra("change_symbol", "");
		}
		if (prevClose > 0) {
			stockRecord.putExtra("pct_change", (change / prevClose) * 100);
		} else {
			stockRecord.removeExtra("pct_change");
		}
		float nav = stockRecord.getFloatExtra("nav", 0);
		// Price to book; NaN when nav is 0 or absent.
		stockRecord.putExtra("pb", (nav == 0) ? Float.NaN : (last) / nav);
		float sharesIssued = stockRecord.getFloatExtra("shares_issued", 0);
		// Turnover rate in percent: volume 20,000 on 1,000,000 shares issued gives 2; NaN without
		// shares issued.
		stockRecord.putExtra("turnover_rate", (sharesIssued != 0) ? volume / sharesIssued * 100 : Float.NaN);
	}

	/**
	 * Parses one entry of the feed-message-0 list: code, a Chinese name decoded with
	 * NetUtil.decodeBig5, English name, last, turnover and previous close. An unseen code gets a
	 * new cached record. Returns null only for a blank entry.
	 */
	private MarketStatusIntent updateStockInfo(String src) {
		if (src.trim().length() == 0) return null;
		String t;
		int code;
		MarketStatusIntent stockRecord;
		TokenReader tk = TokenizerFactory.createFor(src, ";");
		code = tk.nextInt(); // code
		stockRecord = stockRecords.get(code);
		if (stockRecord == null) {
			stockRecord = new MarketStatusIntent();
			stockRecords.put(code, stockRecord);
			stockRecord.putExtra("code", code);
		}
		t = tk.nextToken(); // tchi_name
		stockRecord.putExtra("tchi_name", NetUtil.decodeBig5(t));

		t = tk.nextToken(); // eng_name
		stockRecord.putExtra("eng_name", t);

		stockRecord.putExtra("last", tk.nextFloat());
		stockRecord.putExtra("turnover", tk.nextLong());
		stockRecord.putExtra("prev_close", tk.nextFloat());

		float last = stockRecord.getFloatExtra("last", 0);
		float prevClose = stockRecord.getFloatExtra("prev_close", 0);
		float change = last - prevClose;
		// Unlike updateStockQuote, a non-positive previous close leaves any earlier change fields
		// in place.
		if (prevClose > 0) {
			stockRecord.putExtra("change", change);
			stockRecord.putExtra("change_symbol", change > 0 ? "+" : "");
			stockRecord.putExtra("pct_change", (change / prevClose) * 100);
		}

		return stockRecord;
	}

	/**
	 * Parses the ask side: the best ask price, then up to ten pairs of order count and share
	 * volume, one pair per price level. Fresh arrays are stored each time, so a blank source
	 * zeroes every level and the total but keeps the previous ask price. Example:
	 * "10.2;3;5000;2;4000" gives ask 10.2, orders [3, 2, 0, ...], shares [5000, 4000, 0, ...] and
	 * ask_vol_total 9000.
	 */
	private void updateAskQueue(MarketStatusIntent stockRecord, String src) {
		int[] askOrderQueue = new int[10];
		float[] askVolQueue = new float[10];
		float volTotal = 0;
		if (src.trim().length() != 0) {
			TokenReader tk = TokenizerFactory.createFor(src, ";");
			stockRecord.putExtra("ask", NetUtil.parseFloatOrNaN(tk.nextToken()));
			for (int i = 0; (i < 10) && tk.hasMoreTokens(); i++) {
				try {
					// An unreadable order count is logged and stored as 0, so one bad field does
					// not drop the whole queue.
					askOrderQueue[i] = tk.nextInt();
				} catch (Exception e) {
					NetUtil.logException("StockStreamingTask", e);
					askOrderQueue[i] = 0;
				}
				if (tk.hasMoreTokens()) {
					askVolQueue[i] = NetUtil.parseFloatOrNaN(tk.nextToken());
					volTotal = volTotal + askVolQueue[i];
				} else {
					// Stepping i back cancels the loop's increment, but with no token left the
					// loop then stops, so this level keeps its count with zero volume.
					i = i - 1;
				}
			}
		}
		stockRecord.putExtra("ask_order_queue", askOrderQueue);
		stockRecord.putExtra("ask_shares_queue", askVolQueue);
		stockRecord.putExtra("ask_vol_total", volTotal);
	}

	/**
	 * Bid counterpart of updateAskQueue, with the same layout, stored under bid, bid_order_queue,
	 * bid_shares_queue and bid_vol_total.
	 */
	private void updateBidQueue(MarketStatusIntent stockRecord, String src) {
		int[] bidOrderQueue = new int[10];
		float[] bidVolQueue = new float[10];
		float volTotal = 0;
		if (src.trim().length() != 0) {
			TokenReader tk = TokenizerFactory.createFor(src, ";");
			stockRecord.putExtra("bid", NetUtil.parseFloatOrNaN(tk.nextToken()));
			for (int i = 0; (i < 10) && tk.hasMoreTokens(); i++) {
				try {
					bidOrderQueue[i] = tk.nextInt();
				} catch (Exception e) {
					NetUtil.logException("StockStreamingTask", e);
					bidOrderQueue[i] = 0;
				}
				if (tk.hasMoreTokens()) {
					bidVolQueue[i] = NetUtil.parseFloatOrNaN(tk.nextToken());
					volTotal = volTotal + bidVolQueue[i];
				} else {
					i = i - 1;
				}
			}
		}
		stockRecord.putExtra("bid_order_queue", bidOrderQueue);
		stockRecord.putExtra("bid_shares_queue", bidVolQueue);
		stockRecord.putExtra("bid_vol_total", volTotal);
	}

	/**
	 * Stores the seven POS fields as strings: reference price, buy lower and upper, sell lower and
	 * upper, imbalance direction and quantity. Only a null or zero-length source clears them;
	 * unlike updateCasDataBlock, a source of spaces alone goes to the tokenizer. Returns the
	 * record it was given.
	 */
	private MarketStatusIntent updatePosDataBlock(MarketStatusIntent stockRecord, String src) {
		NetUtil.logMessage("StockStreamingTask", "[updatePOSDataBlock] " + src);
		String t;
		if (TextUtils.isEmpty(src)) {
			stockRecord.putExtra("pos_reference_price", "");
			stockRecord.putExtra("pos_buy_lower_price", "");
			stockRecord.putExtra("pos_buy_upper_price", "");
			stockRecord.putExtra("pos_sell_lower_price", "");
			stockRecord.putExtra("pos_sell_upper_price", "");
			stockRecord.putExtra("pos_order_imbalance_direction", "");
			stockRecord.putExtra("pos_order_imbalance_quantity", "");
		} else {
			TokenReader tk = TokenizerFactory.createFor(src, ";");
			t = tk.nextToken();
			stockRecord.putExtra("pos_reference_price", t);
			t = tk.nextToken();
			stockRecord.putExtra("pos_buy_lower_price", t);
			t = tk.nextToken();
			stockRecord.putExtra("pos_buy_upper_price", t);
			t = tk.nextToken();
			stockRecord.putExtra("pos_sell_lower_price", t);
			t = tk.nextToken();
			stockRecord.putExtra("pos_sell_upper_price", t);
			t = tk.nextToken();
			stockRecord.putExtra("pos_order_imbalance_direction", t);
			t = tk.nextToken();
			stockRecord.putExtra("pos_order_imbalance_quantity", t);
		}
		return stockRecord;
	}

	/**
	 * The whole payload of message 'C' is the new previous close. The change fields are not
	 * touched here; only later quote updates recompute them.
	 */
	private void updatePrevClose(MarketStatusIntent stockRecord, String src) {
		stockRecord.putExtra("prev_close", NetUtil.parseFloatNonZero(src));
	}

	/**
	 * Parses a snapshot's static block: a fixed head, then five optional groups read in order,
	 * each only while tokens remain. A group can therefore be present only if every group before
	 * it is. The method ends by deriving dividend_payout, quote_type and remaining_day from the
	 * stored fields.
	 */
	private void updateStaticData(MarketStatusIntent stockRecord, String src) {
		if (src.trim().length() == 0) return;
		String t;
		TokenReader tk = TokenizerFactory.createFor(src, ";");
		t = tk.nextToken();
		switch (RequestDispatcher.version) {
			case 1:
				t = NetUtil.decodeGb2312(t);
				break;
			case 2:
				t = NetUtil.decodeBig5(t);
				break;
		}
		stockRecord.putExtra("desp", t);
		t = tk.nextToken(); // prev close
		stockRecord.putExtra("prev_close", NetUtil.parseFloatNonZero(t));

		stockRecord.putExtra("market_id", tk.nextInt());
		stockRecord.putExtra("52_week_high", tk.nextFloat());
		stockRecord.putExtra("52_week_low", tk.nextFloat());
		stockRecord.putExtra("lot_size", tk.nextLong());
		t = tk.nextToken(); // currency
		stockRecord.putExtra("currency", t);
		stockRecord.putExtra("dividend", tk.nextFloat());
		stockRecord.putExtra("eps", tk.nextFloat());
		t = tk.nextToken(); // shares issued
		stockRecord.putExtra("shares_issued", NetUtil.parseVolume(t));
		t = tk.nextToken(); // strike
		stockRecord.putExtra("strike", NetUtil.parseFloatOrNaN(t));
		// lower_strike mirrors strike, and upper_strike below mirrors call_price, so a range can
		// be read under one pair of keys.
		stockRecord.putExtra("lower_strike", stockRecord.getFloatExtra("strike", 0));
		t = tk.nextToken(); // conv_ratio
		stockRecord.putExtra("conv_ratio", NetUtil.parseFloatOrNaN(t));
		t = tk.nextToken(); // expiry date
		stockRecord.putExtra("expiry_date", t);
		if (tk.hasMoreTokens()) {
			stockRecord.putExtra("5_day_avg_min_volume", tk.nextFloat());
			stockRecord.putExtra("aa_market_id", tk.nextInt());
			stockRecord.putExtra("call_price", tk.nextFloat());
			stockRecord.putExtra("upper_strike", stockRecord.getFloatExtra("call_price", 0));
			// The distance to the call level is recomputed here only if derivative data already
			// supplied an underlying price. updateDerivativeData does the same in the other order,
			// so the value holds whichever block arrives first. Example: underlying 20000 and call
			// 19000 give 5.
			if (stockRecord.hasExtra("underlying_price")) {
				float undPrice = stockRecord.getFloatExtra("underlying_price", 0);
				float callPrice = stockRecord.getFloatExtra("call_price", 0);
				if (undPrice > 0) {
					stockRecord.putExtra("pct_spot_price_call_level", Math.abs(((undPrice - callPrice) / undPrice) * 100));
				} else {
					stockRecord.removeExtra("pct_spot_price_call_level");
				}
			}
			t = tk.nextToken(); // underlying symbol
			stockRecord.putExtra("underlying_symbol", t);
			// A numeric symbol does not remove an underlying_index stored by an earlier snapshot.
			try {
				Integer.parseInt(t);
			} catch (Exception e) {
				// non-numeric underlying symbol is an index
				stockRecord.putExtra("underlying_index", t);
			}
			t = tk.nextToken(); // last trade date
			// Trimmed because remaining_day below parses this value as a date.
			stockRecord.putExtra("last_trade_data", t.trim());
		}
		if (tk.hasMoreTokens()) {
			stockRecord.putExtra("outbound_eligible", tk.nextToken()); // outbound eligible
			t = tk.nextToken(); // symbols on other exchanges
			ArrayList<String> symbolsOnOtherExchanges = new ArrayList<>();
			// A null or empty field leaves the list empty, but the list is still stored, so
			// readers always find it.
			if (t != null && !t.equals("")) {
				if (t.contains(";")) {
					symbolsOnOtherExchanges.add(t);
				} else {
					TokenReader symbolsToken = TokenizerFactory.createFor(t, ";");
					while (symbolsToken.hasMoreTokens()) {
						String otherStockSymbol = symbolsToken.nextToken();
						symbolsOnOtherExchanges.add(otherStockSymbol);
					}
				}
			}
			stockRecord.putExtra("symbols_in_other_exchanges", symbolsOnOtherExchanges);

			t = tk.nextToken(); // TTM dividend
			stockRecord.putExtra("dividend_ttm", NetUtil.parseFloatOrNaN(t));
			t = tk.nextToken(); // NAV
			stockRecord.putExtra("nav", NetUtil.parseFloatOrNaN(t).floatValue());
			t = tk.nextToken();
			stockRecord.putExtra("exp_r_pct", NetUtil.parseFloatOrNaN(t));
		}

		if (tk.hasMoreTokens()) {
			stockRecord.putExtra("short_sell", NetUtil.parseFloatOrNaN(tk.nextToken()));
			stockRecord.putExtra("short_sell_ratio", NetUtil.parseFloatOrNaN(tk.nextToken()));
			stockRecord.putExtra("short_sell_date_time", tk.nextToken());
		}
		if (tk.hasMoreTokens()) {
			stockRecord.putExtra("etf_nav", NetUtil.parseFloatOrNaN(tk.nextToken()).floatValue());
			String etfNavLastUpdate = tk.nextToken();
			try {
				stockRecord.putExtra("etf_nav_last_update", DateFormats.dateTimeFormat.parse(etfNavLastUpdate).getTime());
			} catch (Exception e) {
				stockRecord.putExtra("etf_nav_last_update", 0L);
			}
			stockRecord.putExtra("outstanding_qty", NetUtil.parseFloatOrNaN(tk.nextToken()));
			stockRecord.putExtra("outstanding_pct", NetUtil.parseFloatOrNaN(tk.nextToken()));
			stockRecord.putExtra("money_flow", NetUtil.parseFloatOrNaN(tk.nextToken()).floatValue());
			String moneyFlowLastUpdate = tk.nextToken();
			try {
				stockRecord.putExtra("money_flow_last_update", DateFormats.dateTimeFormat.parse(moneyFlowLastUpdate).getTime());
			} catch (Exception e) {
				stockRecord.putExtra("money_flow_last_update", 0L);
			}
		}

		if (tk.hasMoreTokens()) {
			stockRecord.putExtra("is_cas_eligible", tk.nextToken());
			stockRecord.putExtra("is_vcm_eligible", tk.nextToken());
			stockRecord.putExtra("is_pos_eligible", tk.nextToken());
			stockRecord.putExtra("market_status", tk.nextToken());
		}

		// Payout in percent: a dividend of 1.5 on eps 3 gives 50; NaN if either is 0.
		float eps = stockRecord.getFloatExtra("eps", 0);
		float dividend = stockRecord.getFloatExtra("dividend", 0);
		stockRecord.putExtra("dividend_payout", ((dividend == 0) || (eps == 0)) ? Float.NaN : ((dividend / eps) * 100));
		int aaMktId = stockRecord.getIntExtra("aa_market_id", 0);
		// quote_type is derived from aa_market_id, and a record that never received the warrant
		// group reads 0 and gets the default 1. Codes 21 to 23 are folded into 23.
		// updateDerivativeData checks for quote_type 10 before it keeps the underlying price.
		switch (aaMktId) {
			case 24:
				stockRecord.putExtra("quote_type", 10);
				break;
			case 21:
			case 22:
			case 23:
				stockRecord.putExtra("aa_market_id", 23);
				stockRecord.putExtra("quote_type", 3);
				break;
			case 4:
				stockRecord.putExtra("quote_type", 12);
				break;
			case 25:
				stockRecord.putExtra("quote_type", 3);
				break;
			default:
				stockRecord.putExtra("quote_type", 1);
				break;
		}

		// Counts days between the last trade date and the current time in zone Etc/GMT-8, which
		// the tz database defines as UTC+8 despite the minus sign. When NetUtil.parseDate returns
		// null, remaining_day keeps its earlier value.
		if (!TextUtils.isEmpty(stockRecord.getStringExtra("last_trade_data"))) {
			Calendar calendar = NetUtil.parseDate(stockRecord.getStringExtra("last_trade_data"));
			if (calendar != null) {
				stockRecord.putExtra("remaining_day", NetUtil.daysBetween(calendar, Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT-8"))));
			}
		}
	}

	/**
	 * Keeps four trade slots. src holds up to four '|'-separated entries of
	 * time;quantity;price;type; new entries fill the front slots, and when fewer than four parse,
	 * the front of the previous ticker fills the rest. Example: one new entry over old [a, b, c,
	 * d] gives [new, a, b, c]. A blank source stores empty arrays of zeros and nulls.
	 */
	private void updateTradeTicker(MarketStatusIntent stockRecord, String src) {
		String s;
		TokenReader tokensByBar = TokenizerFactory.createFor(src, "|");
		TokenReader tokens;
		int[] tickerTime = new int[4];
		String[] tickerQuantity = new String[4];
		float[] tickerPrice = new float[4];
		String[] tickerType = new String[4];
		String[] tickerSecond = new String[4];
		int cnt = 0;
		if (src.trim().length() != 0) {
			while (tokensByBar.hasMoreTokens() && cnt < 4) {
				tokens = TokenizerFactory.createFor(tokensByBar.nextToken(), ";");
				try {
					s = tokens.nextToken();
					// A time longer than four characters carries seconds in its last two: "093015"
					// gives time 930 and second "15", while "0930" gives 930 and an empty second.
					if (s.length() > 4) {
						tickerSecond[cnt] = s.substring(s.length() - 2);
						s = s.substring(0, s.length() - 2);
					} else {
						tickerSecond[cnt] = "";
					}
					tickerTime[cnt] = Integer.parseInt(s); // time
					tickerQuantity[cnt] = tokens.nextToken(); // quantity
					tickerPrice[cnt] = tokens.nextFloat(); // price
					tickerType[cnt] = tokens.nextToken(); // ticker type
					// cnt advances only after all four fields parse, so a failed entry's partial
					// values are overwritten by the next entry.
					cnt++;
				} catch (Exception e) {
					// bypass if TickerData error
					NetUtil.logException("StockStreamingTask", e);
				}
			}

			// copy old data as complete four set data of ticker
			if (cnt < 4 && stockRecord.hasExtra("trade_ticker_type")) {
				// Only this method writes these arrays, always with four slots, so indexes up to 3
				// - cnt exist.
				int[] oldTime = stockRecord.getIntArrayExtra("trade_ticker_time");
				String[] oldQuantity = stockRecord.getStringArrayExtra("trade_ticker_quantity");
				float[] oldPrice = stockRecord.getFloatArrayExtra("trade_ticker_price");
				String[] oldType = stockRecord.getStringArrayExtra("trade_ticker_type");
				String[] oldSecond = stockRecord.getStringArrayExtra("trade_ticker_second");
				for (int i = 0; cnt + i < 4; i++) {
					tickerTime[cnt + i] = oldTime[i];
					tickerQuantity[cnt + i] = oldQuantity[i];
					tickerPrice[cnt + i] = oldPrice[i];
					tickerType[cnt + i] = oldType[i];
					tickerSecond[cnt + i] = oldSecond[i];
				}
			}
		}

		stockRecord.putExtra("trade_ticker_time", tickerTime);
		stockRecord.putExtra("trade_ticker_quantity", tickerQuantity);
		stockRecord.putExtra("trade_ticker_price", tickerPrice);
		stockRecord.putExtra("trade_ticker_type", tickerType);
		stockRecord.putExtra("trade_ticker_second", tickerSecond);
	}

	/**
	 * Parses VCM blocks separated by '|', each holding five ';'-separated fields.
	 *
	 * @param stockRecord to be filled
	 * @param src         data source
	 * @return the given stock record
	 */
	public static MarketStatusIntent updateVcmDataBlock(MarketStatusIntent stockRecord, String src) {
		NetUtil.logMessage("StockStreamingTask", "[updateVCMDataBlock] " + src);

		// An empty source returns at once and leaves the earlier VCM fields untouched, unlike the
		// CAS and POS blocks, which are cleared.
		if (TextUtils.isEmpty(src)) return stockRecord;
		ArrayList<String> dataList = new ArrayList<>();

		TokenReader tokens = TokenizerFactory.createFor(src, "|");
		while (tokens.hasMoreTokens()) {
			String s = tokens.nextToken();
			// Blank entries between bars are dropped, so vcm_total counts only filled blocks.
			// Example: "a;b;c;d;e|f;g;h;i;j" gives vcm_total 2 and is_in_vcm [true, true].
			if (!TextUtils.isEmpty(s.trim())) {
				dataList.add(s);
			}
		}

		int length = dataList.size();
		String[] vcmReferencePrice = new String[length];
		String[] vcmLowerPrice = new String[length];
		String[] vcmUpperPrice = new String[length];
		String[] vcmStartTime = new String[length];
		String[] vcmEndTime = new String[length];
		stockRecord.putExtra("vcm_total", length);
		// the quote pages read each of the two triggers' presence here
		stockRecord.putExtra("is_in_vcm", new boolean[] {length > 0, length > 1});
		for (int i = 0; i < dataList.size(); i++) {
			TokenReader tk = TokenizerFactory.createFor(dataList.get(i), ";");
			vcmReferencePrice[i] = tk.nextToken();
			vcmLowerPrice[i] = tk.nextToken();
			vcmUpperPrice[i] = tk.nextToken();
			vcmStartTime[i] = tk.nextToken();
			vcmEndTime[i] = tk.nextToken();
		}
		stockRecord.putExtra("vcmReferencePrice", vcmReferencePrice);
		stockRecord.putExtra("vcmLowerPrice", vcmLowerPrice);
		stockRecord.putExtra("vcmUpperPrice", vcmUpperPrice);
		stockRecord.putExtra("vcmCoolingOffStartTime", vcmStartTime);
		stockRecord.putExtra("vcmCoolingOffEndTime", vcmEndTime);

		return stockRecord;
	}

	/**
	 * Parses implied volatility, delta, effective gearing, four skipped fields, moneyness,
	 * underlying price, premium and gearing. The sign of moneyness picks the label: negative OTM,
	 * positive ITM, zero ATM. The underlying price and the call-level distance are kept only for
	 * quote_type 10 with a call price, both set by updateStaticData. For other records both are
	 * removed, so the underlying price stored above is dropped again in the same call.
	 */
	private void updateDerivativeData(MarketStatusIntent stockRecord, String src) {
		if (src.trim().length() == 0) return;
		String _moneyness = "";
		TokenReader tk = TokenizerFactory.createFor(src, ";");
		stockRecord.putExtra("imp_volatility", tk.nextFloat());
		stockRecord.putExtra("delta", tk.nextFloat());
		stockRecord.putExtra("eff_gearing", tk.nextFloat());
		// four fields not used
		tk.nextToken();
		tk.nextToken();
		tk.nextToken();
		tk.nextToken();
		stockRecord.putExtra("moneyness", tk.nextFloat());
		stockRecord.putExtra("underlying_price", tk.nextFloat());
		stockRecord.putExtra("premium_pct", tk.nextFloat());
		stockRecord.putExtra("gearing", tk.nextFloat());
		float moneyness = stockRecord.getFloatExtra("moneyness", 0);
		if (moneyness < 0) {
			_moneyness = "OTM";
		} else if (moneyness > 0) {
			_moneyness = "ITM";
		} else {
			_moneyness = "ATM";
		}
		stockRecord.putExtra("moneyness_desp", _moneyness);
		if (stockRecord.getIntExtra("quote_type", -1) == 10 && stockRecord.hasExtra("call_price")) {
			float undPrice = stockRecord.getFloatExtra("underlying_price", 0);
			float callPrice = stockRecord.getFloatExtra("call_price", 0);
			if (undPrice > 0) {
				stockRecord.putExtra("pct_spot_price_call_level", Math.abs(((undPrice - callPrice) / undPrice) * 100));
			} else {
				stockRecord.removeExtra("pct_spot_price_call_level");
			}
		} else {
			stockRecord.removeExtra("underlying_price");
			stockRecord.removeExtra("pct_spot_price_call_level");
		}
	}

	/**
	 * Delivers a parsed response to listeners. A response whose status is not 0, or which has no
	 * status (read as 5), is dropped. createResponse has already set the request's feed message,
	 * which picks the route. The same Response object goes to every listener with its "request"
	 * extra rewritten to that listener's own key, so a listener must read it during the call.
	 */
	@Override
	public void onResponse(Response response) {
		if (response.getIntExtra("status", 5) != 0) {
			return;
		}
		PairedFlagIntent request = response.getParcelableExtra("request");
		int streamingDesc = request.getIntExtra("feed_message", -1), streamId;
		switch (streamingDesc) {
			case 0:
				// Listeners under key 0 that no longer accept requests are removed through the
				// iterator, the only way to drop them while looping over the live key set.
				Map<PairedFlagIntent, TaskCallback> mapListener = listenersByStreamId.get(0);
				Iterator<PairedFlagIntent> itr = mapListener.keySet().iterator();
				PairedFlagIntent key = null;
				while (itr.hasNext()) {
					key = itr.next();
					if (mapListener.get(key).canRequest(key)) {
						response.putExtra("request", key);
						mapListener.get(key).onResponse(response);
					} else {
						itr.remove();
					}
				}
				break;
			case 1:
			case 2:
			case 3:
				// Stream updates go to every listener of this code's stream without a readiness
				// check; pruning happens in canRequest and execute.
				int code = request.getIntExtra("code", 0);
				if (code <= 0) return;
				streamId = streamId(code, streamingDesc);
				mapListener = listenersByStreamId.get(streamId);
				for (PairedFlagIntent k : mapListener.keySet()) {
					TaskCallback listener = mapListener.get(k);
					response.putExtra("request", k);
					listener.onResponse(response);
				}
				break;
			case 5:
			case 6:
			case 7:
				code = request.getIntExtra("code", 0);
				if (code <= 0) return;
				streamId = streamId(code, streamingDesc);
				mapListener = listenersByStreamId.get(streamId);
				// A copy of the key set is looped because entries are removed inside the loop.
				// Whether the record is kept is then decided by streams 1 to 3 alone, as in
				// execute.
				// The map is missing once execute's cancel has removed it (the feed's
				// acknowledgement of the cancel comes back here).
				if (mapListener != null) {
					for (PairedFlagIntent k : new HashSet<>(mapListener.keySet())) {
						TaskCallback listener = mapListener.get(k);
						if (!listener.canRequest(k)) {
							mapListener.remove(k);
						}
					}
				}
				boolean listenerFound;
				// Streams 1, 2 and 3 are checked in order, and the scan stops at the first
				// non-empty map. Each empty or missing map met before it is dropped from
				// listenersByStreamId.
				streamId = streamId(code, 1);
				mapListener = listenersByStreamId.get(streamId);
				if (mapListener == null || mapListener.isEmpty()) {
					listenerFound = false;
					listenersByStreamId.remove(streamId);
				} else {
					listenerFound = true;
				}
				if (!listenerFound) {
					streamId = streamId(code, 2);
					mapListener = listenersByStreamId.get(streamId);
					if (mapListener == null || mapListener.isEmpty()) {
						listenersByStreamId.remove(streamId);
					} else {
						listenerFound = true;
					}
				}
				if (!listenerFound) {
					streamId = streamId(code, 3);
					mapListener = listenersByStreamId.get(streamId);
					if (mapListener == null || mapListener.isEmpty()) {
						listenersByStreamId.remove(streamId);
					} else {
						listenerFound = true;
					}
				}

				// With no listener left on any stream, the cached record goes. Later 'Q' messages
				// other than 'X', 'Y' and 'Z' then find no record and answer status 5.
				if (!listenerFound) {
					NetUtil.logDebug("StockStreamingTask", "onResponse remove stock record: " + code);
					stockRecords.remove(code);
				}
				break;
		}

	}

	/**
	 * Resets every cached record and listener registration. Each inner map is cleared before the
	 * outer array is emptied, so any code still holding one of those maps sees it empty.
	 */
	@Override
	public void prepare() {
		stockRecords.clear();
		for (int i = 0; i < listenersByStreamId.size(); i++) {
			listenersByStreamId.valueAt(i).clear();
		}
		listenersByStreamId.clear();
	}

	/**
	 * Checks the extras each feed message needs: 0 needs index_future, 1 to 3 need language and
	 * code, and 5 to 7 need code. Any other value is invalid. For 1 to 3 both missing extras are
	 * logged, not just the first.
	 */
	@Override
	public boolean validateParams(PairedFlagIntent request) {
		boolean valid = true;
		switch (request.getIntExtra("feed_message", -1)) {
			case 0:
				if (!request.hasExtra("index_future")) {
					valid = false;
					NetUtil.logInfo("StockStreamingTask", "MISSING PARAMETER: index_future");
				}
				return valid;
			case 1:
			case 2:
			case 3:
				if (!request.hasExtra("language")) {
					valid = false;
					NetUtil.logInfo("StockStreamingTask", "MISSING PARAMETER: language");
				}
				// these requests need a code as well
			case 5:
			case 6:
			case 7:
				if (!request.hasExtra("code")) {
					valid = false;
					NetUtil.logInfo("StockStreamingTask", "MISSING PARAMETER: code");
				}
				return valid;
			default:
				valid = false;
				NetUtil.logInfo("StockStreamingTask", "UNKNOWN STREAMING REQUEST: " + request.getIntExtra("feed_message", -1));
				return valid;
		}
	}

	/**
	 * Builds the single request line. Feed message 0 gives "A#I#1\r\n" when index_future is true
	 * and "A#I#2\r\n" otherwise. Feed message 1 with language 0 starts "L#E#", and feed message 5
	 * starts "D#L#". Each is followed by the code, formatted with the pattern "000000", and a line
	 * break.
	 */
	@Override
	public String[] createUrls(PairedFlagIntent request) {
		StringBuilder streamingReq = new StringBuilder();
		// This static value picks the decoder for the description in updateStaticData: 1 decodes
		// GB2312, 2 decodes Big5, and anything else leaves it as received. It is set by every
		// request that carries a language and kept otherwise.
		if (request.hasExtra("language")) RequestDispatcher.version = request.getIntExtra("language", 0);
		switch (request.getIntExtra("feed_message", -1)) {
			case 0:
				streamingReq.append("A#").append("I#").append((request.getBooleanExtra("index_future", false) ? "1" : "2")).append("\r\n");
				break;
			case 1:
				streamingReq.append("L#");
				streamingReq.append(languageCodes[request.getIntExtra("language", 0)] + "#");
				break;

			case 2:
				streamingReq.append("B#");
				streamingReq.append(languageCodes[request.getIntExtra("language", 0)] + "#");
				break;

			case 3:
				streamingReq.append("T#");
				streamingReq.append(languageCodes[request.getIntExtra("language", 0)] + "#");
				break;

			case 5:
				streamingReq.append("D#");
				streamingReq.append("L#");
				break;

			case 6:
				streamingReq.append("D#");
				streamingReq.append("B#");
				break;

			case 7:
				streamingReq.append("D#");
				streamingReq.append("T#");
				break;
		}
		// Every feed message except 0 ends with the code, and a missing code is formatted as 1. An
		// unknown feed message sends only the code line.
		if (request.getIntExtra("feed_message", -1) != 0) {
			streamingReq.append(NetUtil.formatNumber(request.getIntExtra("code", 1), "000000")).append("\r\n");
		}
		return new String[]{streamingReq.toString()};
	}

	/**
	 * Parses one feed line split on '#'. The first letter of the first token picks the family: 'A'
	 * code list, 'D' drop acknowledgement, 'Q' stock stream, 'S' market status. The second token's
	 * first letter picks the message. Besides filling the response, the method rewrites the
	 * request's feed_message, and for 'D' and 'Q' its code, so that onResponse routes the result
	 * to the right stream. An unhandled family or message leaves the status unset or sets it to 5,
	 * which onResponse ignores.
	 */
	@Override
	public Response createResponse(PairedFlagIntent request, String... rawData) {
		Response response = new Response();
		ArrayList<Intent> dataList = null;
		TokenReader tkMain = TokenizerFactory.createFor(rawData[0], "#");
		char c = tkMain.nextToken().charAt(0);
		String t = tkMain.nextToken();
		char tt = t.charAt(0);
		int code;
		switch (c) {
			case 'A':
				request.putExtra("feed_message", 0);
				switch (tt) {
					case 'I':
						t = tkMain.nextToken();
						// 'F' marks the full list, in which every remaining '#' token is one stock
						// entry. Otherwise this token is a single code followed by its quote data.
						if (t.charAt(0) == 'F') {
							dataList = new ArrayList<>();
							while (tkMain.hasMoreTokens()) {
								t = tkMain.nextToken();
								MarketStatusIntent stockRecord = updateStockInfo(t);
								if (stockRecord != null && stockRecord.getIntExtra("code", 0) > 0) {
									dataList.add(stockRecord);
									// When 110000 arrives and a 221000 record is cached, 221000's
									// pre_dis is recomputed from it, and that record is added to
									// the same body so listeners get both.
									if (stockRecords.get(221000) != null && stockRecord.getIntExtra("code", 0) == 110000) {
										MarketStatusIntent csiRecord = stockRecords.get(221000);
										if (csiRecord.getFloatExtra("last", 0) == 0) {
											csiRecord.putExtra("pre_dis", 0F);
										} else {
											float cscn;
											cscn = stockRecord.getFloatExtra("last", 0);
											if (cscn == 0) {
												cscn = stockRecord.getFloatExtra("prev_close", 0);
											}
											csiRecord.putExtra("pre_dis", cscn - csiRecord.getFloatExtra("last", 0));
										}
										dataList.add(csiRecord);
									}
								}
							}
							response.putExtra("streaming_response", 1);
							response.putParcelableArrayListExtra("body", dataList);
							response.putExtra("status", 0);
						} else {
							// A null record, from an unknown code with a blank quote or a compact
							// quote whose update flag is not 1, is answered with status 12.
							MarketStatusIntent stockRecord = updateStockQuote(Integer.parseInt(t), tkMain.nextToken());
							if (stockRecord != null) {
								response.putExtra("streaming_response", 2);
								dataList = new ArrayList<>();
								dataList.add(stockRecord);
								if (stockRecords.get(221000) != null && stockRecord.getIntExtra("code", 0) == 110000) {
									MarketStatusIntent csiRecord = stockRecords.get(221000);
									float cscn = stockRecord.getFloatExtra("last", 0);
									if (cscn == 0) {
										cscn = stockRecord.getFloatExtra("prev_close", 0);
									}
									csiRecord.putExtra("pre_dis", cscn - csiRecord.getFloatExtra("last", 0));
									dataList.add(csiRecord);
								}
								response.putParcelableArrayListExtra("body", dataList);
								response.putExtra("status", 0);
							} else {
								response.putExtra("status", 12);
							}
						}
						break;
					case 'K':
						response.putExtra("status", 12);
						break;
				}
				break;
			case 'D':
				// Acknowledgement of a drop request. It is routed as feed message 5, 6 or 7 so
				// that onResponse can prune listeners and drop the record. The body carries the
				// cached record, which may be null.
				code = tkMain.nextInt();
				request.putExtra("code", code);
				switch (tt) {
					case 'L':
						request.putExtra("feed_message", 5);
						break;
					case 'B':
						request.putExtra("feed_message", 6);
						break;
					case 'T':
						request.putExtra("feed_message", 7);
						break;
				}
				dataList = new ArrayList<>();
				dataList.add(stockRecords.get(code));
				response.putParcelableArrayListExtra("body", dataList);
				response.putExtra("status", 0);
				break;
			case 'Q': {
				NetUtil.logDebug("StockStreamingTask", "processResponse rawData: " + rawData[0]);
				code = tkMain.nextInt();
				request.putExtra("code", code);
				// Only 'X', 'Y' and 'Z' create a missing record. Any other message for an uncached
				// code ends with status 5.
				MarketStatusIntent stockRecord = stockRecords.get(code);
				try {
					switch (tt) {
						// Each case sets feed_message to the stream the message belongs to (1
						// quote, 2 broker queue, 3 ticker) and streaming_response to a per-message
						// number.
						case 'L':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updateEquityQuote(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 4);
							}
							break;
						case 'P':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updateAskQueue(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 5);
							}
							break;
						case 'Q':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updateBidQueue(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 6);
							}
							break;
						case 'A':
							request.putExtra("feed_message", 2);
							if (stockRecord != null) {
								parseBrokerAskQueue(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 12);
							}
							break;
						case 'B':
							request.putExtra("feed_message", 2);
							if (stockRecord != null) {
								parseBrokerBidQueue(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 11);
							}
							break;
						case 'C':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updatePrevClose(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 9);
							}
							break;
						case 'Y':
							request.putExtra("feed_message", 2);
							// 'Y' carries the full broker queue, bid side first, then ask side.
							if (stockRecord == null) {
								stockRecord = new MarketStatusIntent();
								stockRecord.putExtra("code", code);
								stockRecords.put(code, stockRecord);
							}
							parseBrokerBidQueue(stockRecord, tkMain.nextToken());
							parseBrokerAskQueue(stockRecord, tkMain.nextToken());
							response.putExtra("streaming_response", 10);
							break;
						case 'M':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updateDerivativeData(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 8);
							}
							break;
						case 'U':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updateVcmDataBlock(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 17);
							}
							break;
						case 'R':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updateCasDataBlock(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 16);
							}
							break;
						case 'T':
							request.putExtra("feed_message", 3);
							if (stockRecord != null) {
								updateTradeTicker(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 14);
							}
							break;
						case 'D':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updateEtfData(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 15);
							}
							break;
						case 'E':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updatePosDataBlock(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 18);
							}
							break;
						case 'F':
							request.putExtra("feed_message", 1);
							if (stockRecord != null) {
								updateSuspense(stockRecord, tkMain.nextToken());
								response.putExtra("streaming_response", 7);
							}
							break;
						case 'Z':
							request.putExtra("feed_message", 3);
							// 'Z' is a full ticker. Removing the old arrays first stops
							// updateTradeTicker from padding with old trades, while 'T' keeps them
							// for padding.
							if (stockRecord == null) {
								stockRecord = new MarketStatusIntent();
								stockRecord.putExtra("code", code);
								stockRecords.put(code, stockRecord);
							} else {
								// clear the old data
								stockRecord.removeExtra("trade_ticker_time");
								stockRecord.removeExtra("trade_ticker_quantity");
								stockRecord.removeExtra("trade_ticker_price");
								stockRecord.removeExtra("trade_ticker_type");
								stockRecord.removeExtra("trade_ticker_second");
							}
							updateTradeTicker(stockRecord, tkMain.nextToken());
							response.putExtra("streaming_response", 13);
							break;
						case 'X':
							request.putExtra("feed_message", 1);
							// 'X' is the full snapshot. Static data is parsed first, so
							// updateEquityQuote and updateDerivativeData use this snapshot's
							// shares, dividends, eps, nav and quote_type. Derivative data is
							// optional, and the CAS and VCM blocks are read only together after
							// it.
							if (stockRecord == null) {
								stockRecord = new MarketStatusIntent();
								stockRecord.putExtra("code", code);
								stockRecords.put(code, stockRecord);
							}
							updateStaticData(stockRecord, tkMain.nextToken());
							updateEquityQuote(stockRecord, tkMain.nextToken());
							updateBidQueue(stockRecord, tkMain.nextToken());
							updateAskQueue(stockRecord, tkMain.nextToken());
							updateSuspense(stockRecord, tkMain.nextToken());
							if (tkMain.hasMoreTokens()) {
								updateDerivativeData(stockRecord, tkMain.nextToken());
								if (tkMain.hasMoreTokens()) {
									updateCasDataBlock(stockRecord, tkMain.nextToken());
									updateVcmDataBlock(stockRecord, tkMain.nextToken());
									// the POS data block is optional
									if (tkMain.hasMoreTokens()) {
										updatePosDataBlock(stockRecord, tkMain.nextToken());
									}
								}
							}
							response.putExtra("streaming_response", 3);
							break;
						default:
							stockRecord = null;
							break;
					}
				} catch (NumberFormatException nfe) {
					NetUtil.logException(getClass().getCanonicalName(), nfe);
					response.putExtra("status", 7);
					response.putExtra("body", rawData[0]);
					return response;
				}
				if (stockRecord != null) {
					dataList = new ArrayList<>();
					dataList.add(stockRecord);
					response.putParcelableArrayListExtra("body", dataList);
					response.putExtra("status", 0);
				} else {
					response.putExtra("status", 5);
					response.putExtra("body", rawData[0]);
				}
				break;
			}
			// Market status line: the second token is applied to every cached record, and the
			// response carries no body.
			case 'S':
				for (int i = 0; i < stockRecords.size(); i++) {
					MarketStatusIntent stockRecord = stockRecords.valueAt(i);
					stockRecord.putExtra("market_status", t);
				}

				request.putExtra("feed_message", 1);
				response.putExtra("streaming_response", 19);
				response.putExtra("status", 0);
				break;
		}

		return response;
	}

	/**
	 * The streaming request will be maintained in a queue per message type per code.
	 * For feed messages 5, 6 and 7 the request is dropped, and the stock record is removed
	 * once no ready listener is left for the code.
	 *
	 * @param request  the parameters for building the URL
	 * @param callback the listener to register, may be null
	 */
	@Override
	public void execute(PairedFlagIntent request, TaskCallback callback) {
		// Feed messages 0 to 3 subscribe and 5 to 7 unsubscribe. Subscribing with a null callback
		// does nothing, and any other feed message is ignored.
		int streamingDesc = request.getIntExtra("feed_message", -1);
		int code = request.getIntExtra("code", -1);
		boolean listenerExist = false;
		int keyId = streamingDesc != 0 ? streamId(code, streamingDesc) : 0;
		HashSet<PairedFlagIntent> tempListeners;
		switch (streamingDesc) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (callback != null) {
					Map<PairedFlagIntent, TaskCallback> listenerList = listenersByStreamId.get(keyId);
					if (listenerList == null) {
						listenerList = new HashMap<>();
						listenersByStreamId.put(keyId, listenerList);
					}
					// A callback holds one request per stream. Any entry it already has under this
					// key is removed before the new request is stored, so subscribing again
					// replaces the entry instead of adding a second one.
					tempListeners = new HashSet<>(listenerList.keySet());
					for(PairedFlagIntent k: tempListeners) {
						if(callback.equals(listenerList.get(k))) {
							listenerList.remove(k);
						}
					}
					NetUtil.logDebug("StockStreamingTask", "add mapListener: " + keyId + " listener: " + callback);
					listenerList.put(request, callback);
				}
				break;
			case 5:
			case 6:
			case 7:
				// The dropped request is looked up as a map key, so it must equal the request it
				// was registered with.
				Map<PairedFlagIntent, TaskCallback> listenerList = listenersByStreamId.get(keyId);
				if(listenerList != null) listenerList.remove(request);

				// Streams 1, 2 and 3 are checked in order, removing listeners whose canRequest is
				// false and then any empty map. The scan stops at the first stream with a ready
				// listener, so the streams after it are not pruned.
				keyId = streamId(code, 1);
				listenerList = listenersByStreamId.get(keyId);
				if (listenerList != null && !listenerList.isEmpty()) {
					tempListeners = new HashSet<>(listenerList.keySet());
					for(PairedFlagIntent k: tempListeners) {
						if (listenerList.get(k).canRequest(k)) {
							listenerExist = true;
						} else {
							listenerList.remove(k);
						}
					}
				}
				if (listenerList == null || listenerList.isEmpty()) {
					listenersByStreamId.remove(keyId);
				}
				if (!listenerExist) {
					keyId = streamId(code, 2);
					listenerList = listenersByStreamId.get(keyId);
					if (listenerList != null && !listenerList.isEmpty()) {
						tempListeners = new HashSet<>(listenerList.keySet());
						for(PairedFlagIntent k: tempListeners) {
							if (listenerList.get(k).canRequest(k)) {
								listenerExist = true;
							} else {
								listenerList.remove(k);
							}
						}
					}
					if (listenerList == null || listenerList.isEmpty()) {
						listenersByStreamId.remove(keyId);
					}
				}
				if (!listenerExist) {
					keyId = streamId(code, 3);
					listenerList = listenersByStreamId.get(keyId);
					if (listenerList != null && !listenerList.isEmpty()) {
						tempListeners = new HashSet<>(listenerList.keySet());
						for(PairedFlagIntent k: tempListeners) {
							if (listenerList.get(k).canRequest(k)) {
								listenerExist = true;
							} else {
								listenerList.remove(k);
							}
						}
					}
					if (listenerList == null || listenerList.isEmpty()) {
						listenersByStreamId.remove(keyId);
					}
				}
				if (!listenerExist) {
					NetUtil.logDebug("StockStreamingTask", "remove stock record: " + code);
					stockRecords.remove(code);
				}
				break;
		}
	}

	/**
	 * Feed message 0 is true if any listener under key 0 accepts its own key, and refusers are
	 * kept. Feed messages 1 to 3 ask each listener of the code's stream about the incoming
	 * request, remove those that refuse, and are true if any accepts. Feed messages 5 to 7 are
	 * always true, and anything else is false.
	 */
	@Override
	public boolean canRequest(PairedFlagIntent request) {
		int streamingDesc = request.getIntExtra("feed_message", -1), code, keyId;
		boolean listenerExist = false;
		HashSet<PairedFlagIntent> tempListeners;
		switch (streamingDesc) {
			case 0:
				Map<PairedFlagIntent, TaskCallback> mapListener = listenersByStreamId.get(0);
				if (mapListener == null) {
					listenerExist = false;
				} else {
					for (PairedFlagIntent key : mapListener.keySet()) {
						if (mapListener.get(key).canRequest(key)) {
							listenerExist = true;
							break;
						}
					}
				}
				return listenerExist;
			case 1:
			case 2:
			case 3:
				code = request.getIntExtra("code", -1);
				if (code <= 0) return false;
				keyId = streamId(code, streamingDesc);
				NetUtil.logDebug("StockStreamingTask", "isReady streamId: " + keyId);
				mapListener = listenersByStreamId.get(keyId);
				if (mapListener != null) {
					tempListeners = new HashSet<>(mapListener.keySet());
					for (PairedFlagIntent k : tempListeners) {
						// Listeners are asked about the request being checked, not about their own
						// key as in the feed-message-0 case.
						if (mapListener.get(k).canRequest(request)) {
							listenerExist = true;
						} else {
							NetUtil.logDebug("StockStreamingTask", "keyId : " + request.getIntExtra("code", -1) + " failed.");
							mapListener.remove(k);
						}
					}
				}
				if (listenerExist) return true;
				NetUtil.logDebug("StockStreamingTask", "No " + streamingDesc + " Listener with this stock code: " + code);
				// no listener left: hand the matching request 5, 6 or 7 for this code to the streaming client
				int subDesc;
				switch (streamingDesc) {
					case 1:
						subDesc = 5;
						break;
					case 2:
						subDesc = 6;
						break;
					case 3:
						subDesc = 7;
						break;
					default:
						subDesc = -1;
				}
				if (subDesc != -1) {
					// The request object itself is rewritten into the drop message and sent with
					// no callback, so a caller that keeps it sees feed_message changed to 5, 6 or
					// 7 after a false result.
					request.putExtra("feed_message", subDesc);
					request.putExtra("code", code);
					streamingClient.startJob(request, null);
				}
				return false;
			case 5:
			case 6:
			case 7:
				return true;
		}
		return false;
	}
}
