/*
 * Builds quote-request URLs from the request's stock id list and turns the text replies into one
 * list of quote records. The base HttpRequestTask drives the flow: validateRequest checks the
 * extras, buildUrls returns one or more URLs, and parseResponse walks every string in params. The
 * "quality" extra picks the branch in all three methods, so their switches must stay in step.
 * Quality 0 uses a signed URL and a '#', '+' and ';' reply layout, while 1 and 2 share a '#' and
 * ';' layout. Every reply adds to the same quoteList, so quotes from several batches come back
 * together under "body".
 */
package app.download;

import android.content.Context;
import android.util.Log;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DelayQuoteTask extends HttpRequestTask {

	/**
	 * Used for quality 2, and under quality 1 for the ids past the first batch.
	 */
	private static final String quoteUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/" + "getdelayquotecdf.ashx";
	/**
	 * Used under quality 1 for the first batch of up to 20 ids.
	 */
	private static final String quoteUrlSecond = "http://" + AppUrls.mainHost + "/apps/data/iphone/" + "getdelayquotecdf.ashx";

	public DelayQuoteTask(Context context, PairedFlagIntent request,
	        TaskCallback callback, TaskCallback cancelCallback) {
		super(context, request, callback, cancelCallback);
	}

	/**
	 * Writes the ids from start into builder, comma-separated, and returns the index after the
	 * last one written, so a caller can pass it back as the next start. A negative size means to
	 * the end of the list, and a positive size is capped at the list size. Example: 45 ids, start
	 * 40, size 20 gives end 45 and writes five ids.
	 */
	private int appendStockIds(ArrayList<Integer> requestStockIds, int start, int size, StringBuilder builder) {
		int end = size < 0 ? requestStockIds.size() : Math.min(start + size, requestStockIds.size());
		List<Integer> subset = requestStockIds.subList(start, end);

		for (Integer stockId : subset) {
			builder.append(stockId + ",");
		}

		// Removes the comma left after the last id; the length check keeps an empty subset from
		// deleting anything.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}

		Log.e(getClass().getCanonicalName(), "buildStockIds: " + builder.toString());
		return end;
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {

		// Language and stock_id_list are needed by every quality; quality 0 also needs is_update
		// and member_id, which buildUrls and parseResponse read.
		if (!request.hasExtra("language")) {
			return false;
		}

		if (!request.hasExtra("stock_id_list")) {
			return false;
		}

		switch (request.getIntExtra("quality", -1)) {
		case 0:
			if (!request.hasExtra("is_update")) {
				return false;
			}

			if (!request.hasExtra("member_id")) {
				return false;
			}
			break;
		case 1:
		case 2:
			break;
		// A missing quality reads as -1 and fails here together with any value other than 0, 1 or
		// 2.
		default:
			return false;
		}

		return true;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		// The language extra is an index into DateFormats.languageCodes, with 0 used when it is
		// absent.
		String lang = DateFormats.languageCodes[request.getIntExtra("language",
		        0)];
		ArrayList<Integer> requestStockIds = request
		        .getIntegerArrayListExtra("stock_id_list");
		ArrayList<String> serverStockIdList = new ArrayList<String>();
		StringBuilder builder;
		int count;

		switch (request.getIntExtra("quality", -1)) {
		case 0:
			String url = "http://mobile-quotes.example:20080/servlet/getMobileQuote";
			url += "?ls=" + 1;
			// is_update picks type 27 or 24, and parseResponse reads the same flag to decide which
			// fields each quote line carries.
			url += "&type=" + (request.getBooleanExtra("is_update", false) ? 27 : 24);
			url += "&lang=" + lang;
			url += "&a=" + 1;
			url += "&u=" + request.getStringExtra("member_id");

			// One timestamp, taken from Util.currentTimeWithOffset and formatted as
			// yyyyMMddHHmmss, feeds both the t parameter and the end of the token, so the two
			// always match.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(Util.currentTimeWithOffset()));
			String token = NetUtil.sha256(request.getStringExtra("member_id")) + "EXAMPLECO" + timeStamp;

			url += "&t=" + timeStamp;
			url += "&d2=" + token;

			// Sends the ids in batches of 20, one URL each. The do-while runs at least once, so an
			// empty list still yields one URL. Example: 45 ids gives ends 20, 40 and 45, which
			// makes three URLs.
			int start = 0;
			do {
				builder = new StringBuilder();
				start = appendStockIds(requestStockIds, start, 20, builder);
				serverStockIdList.add(url + "&stockIdList=" + builder.toString());
			} while (start < requestStockIds.size());

			break;
		case 1:
			// Up to 20 ids go to quoteUrlSecond, and any remaining ids go in one more URL to
			// quoteUrl. Example: 30 ids gives one URL with 20 ids and one with 10.
			final int MAX_HISTORY_COUNT = 20;

			if (requestStockIds.size() <= MAX_HISTORY_COUNT) {
				count = requestStockIds.size();
			} else {
				count = MAX_HISTORY_COUNT;
			}

			String urlParam = quoteUrlSecond;
			urlParam += "?ls=" + 1;
			urlParam += "&DataType=" + 2;
			urlParam += "&Language=" + lang;
			builder = new StringBuilder();

			// appendStockIds returns start plus count here, so count is unchanged and marks where
			// the second batch starts.
			count = appendStockIds(requestStockIds, 0, count, builder);
			serverStockIdList.add(urlParam + "&Symbol=" + builder.toString());

			if (count < requestStockIds.size()) {
				urlParam = quoteUrl;
				urlParam += "?ls=" + 1;
				urlParam += "&DataType=" + 2;
				urlParam += "&Language=" + lang;
				builder = new StringBuilder();

				appendStockIds(requestStockIds, count, -1, builder);
				serverStockIdList.add(urlParam + "&Symbol=" + builder.toString());
			}
			break;
		case 2:
			urlParam = quoteUrl;
			urlParam += "?ls=" + 1;
			urlParam += "&DataType=" + 2;
			urlParam += "&Language=" + lang;
			builder = new StringBuilder();

			// Quality 2 puts every id in one URL.
			appendStockIds(requestStockIds, 0, -1, builder);
			serverStockIdList.add(urlParam + "&Symbol=" + builder.toString());
			break;
		}

		// An unknown quality adds no URL and gives an empty array, but validateRequest rejects
		// such requests first.
		return serverStockIdList.toArray(new String[0]);
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... params) {

		Response response = new Response();
		ArrayList<MarketStatusIntent> quoteList = new ArrayList<MarketStatusIntent>();

		for (int i = 0; i < params.length; i++) {
			Log.e(getClass().getCanonicalName(), "processResponse: " + params[i]);

			switch (request.getIntExtra("quality", -1)) {
			case 0:
				// Any of these exact bodies stops parsing at once with status 3 and the raw body,
				// and drops the quotes gathered from earlier replies.
				if (params[i].equals("") || params[i].equals("1")
				        || params[i].equals("A") || params[i].equals("B")
				        || params[i].equals("C")) {
					response.putExtra("status", 3);
					response.putExtra("body", params[i]);
					return response;
				}

				boolean isUpdate = request.getBooleanExtra("is_update", false);
				// The first '#' field is skipped, the second holds '+'-separated quotes, and for a
				// non-update reply the third is a last-update stamp copied onto every quote.
				TokenReader quotesTokenList = TokenizerFactory.createFor(params[i], "#");
				quotesTokenList.nextToken();
				if (quotesTokenList.hasMoreTokens()) {
					TokenReader quoteTokenList = TokenizerFactory.createFor(quotesTokenList.nextToken(), "+");
					String lastUpdate = "";
					if (!isUpdate) {
						if (quotesTokenList.hasMoreTokens()) {
							lastUpdate = quotesTokenList.nextToken();
						}
					}
					while (quoteTokenList.hasMoreTokens()) {
						// The fields are code, desp (non-update only) and prev_close, last, then
						// an optional group of volume, turnover, ask and bid, then optional high
						// and low. A parse error logs the reply and skips only that quote.
						TokenReader line = TokenizerFactory.createFor(quoteTokenList.nextToken(), ";");
						try {
							MarketStatusIntent quote = new MarketStatusIntent();
							quote.putExtra("code", line.nextInt());
							if (!isUpdate) {
								quote.putExtra("desp", line.nextToken());
							}
							quote.putExtra("prev_close", line.nextFloat());
							quote.putExtra("last", line.nextFloat());
							if (line.hasMoreTokens()) {
								quote.putExtra("volume", line.nextLong());
								quote.putExtra("turnover", line.nextLong());
								quote.putExtra("ask", line.nextFloat());
								quote.putExtra("bid", line.nextFloat());
							}
							if (line.hasMoreTokens()) {
								quote.putExtra("high", line.nextFloat());
								quote.putExtra("low", line.nextFloat());
							}
							if (lastUpdate.length() > 0) {
								quote.putExtra("last_update", lastUpdate);
							}
							// Quotes whose code is 0 or below are not kept.
							if (quote.getIntExtra("code", 0) > 0) {
								quoteList.add(quote);
							}
						} catch (Exception e) {
							Log.e(getClass().getCanonicalName(), "rawData: " + params[i]);
							e.printStackTrace();
						}
					}
				}
				break;
			// With no break, a quality 1 reply other than "1" falls through to the quality 2
			// parsing below.
			case 1:
				if (params[i].equals("1")) {
					response.putExtra("status", 3);
					response.putExtra("body", params[i]);
					return response;
				}
			case 2:
				// Each '#' line holds code, desp, last, change, pct_change and last_update, and
				// may hold volume, turnover, ask and bid after them.
				TokenReader history = TokenizerFactory.createFor(params[i], "#");

				while (history.hasMoreTokens()) {
					try {
						TokenReader line = TokenizerFactory.createFor(history.nextToken(), ";");
						MarketStatusIntent quoteItem = new MarketStatusIntent();
						quoteItem.putExtra("code", line.nextInt());
						quoteItem.putExtra("desp", line.nextToken());
						quoteItem.putExtra("last", line.nextFloat());
						quoteItem.putExtra("change", line.nextFloat());
						quoteItem.putExtra("pct_change", line.nextFloat());
						quoteItem.putExtra("last_update", line.nextToken());
						if (line.hasMoreTokens()) {
							quoteItem.putExtra("volume", line.nextLong());
							quoteItem.putExtra("turnover", line.nextLong());
							quoteItem.putExtra("ask", line.nextFloat());
							quoteItem.putExtra("bid", line.nextFloat());
						}

						// Only a positive change gets "+"; zero and negative changes get an empty
						// string.
						if (quoteItem.getFloatExtra("change", 0) > 0) {
							quoteItem.putExtra("change_symbol", "+");
						} else {
							quoteItem.putExtra("change_symbol", "");
						}

						if (quoteItem.getIntExtra("code", 0) > 0) {
							quoteList.add(quoteItem);
						}
					} catch (Exception e) {
						Log.e(getClass().getCanonicalName(), "rawData: " + params[i]);
						e.printStackTrace();
					}
				}
				break;
			}
		}

		// Status 0 is set only when no reply ended parsing early.
		response.putExtra("status", 0);
		response.putParcelableArrayListExtra("body", quoteList);

		return response;
	}
}
