/*
 * Fetches one page of dividend history, optionally for a single stock code, and parses the pipe-
 * and semicolon-delimited reply into DividendRecord objects. validateRequest requires language,
 * page_no, page_size and code. buildUrls turns these into one URL, and parseResponse reads the
 * first body. The bodies "2" and "1" pass through with status 3 and 6; other bodies yield status
 * 0, a "last_data" flag and the record list.
 */
package app.download;

import android.content.Context;

import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.DividendRecord;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class DividendHistoryDownloadTask extends HttpRequestTask {
	private final static String dividendHistoryUrl =
			"http://" + AppUrls.mainHost + "/apps/data/iphone/getdividendhistory.ashx";

	public DividendHistoryDownloadTask(Context context, PairedFlagIntent requestIntent, TaskCallback uiCallback, TaskCallback iClassCallback) {
		super(context, requestIntent, uiCallback, iClassCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent requestIntent) {
		boolean valid = true;
		if (!requestIntent.hasExtra("language")) {
			NetUtil.logInfo("DividendHistoryDownloadTask", "MISSING PARAMETER: language");
			valid = false;
		}
		if (!requestIntent.hasExtra("page_no")) {
			NetUtil.logInfo("DividendHistoryDownloadTask", "MISSING PARAMETER: page_no");
			valid = false;
		}
		if (!requestIntent.hasExtra("page_size")) {
			NetUtil.logInfo("DividendHistoryDownloadTask", "MISSING PARAMETER: page_size");
			valid = false;
		}
		if (!requestIntent.hasExtra("code")) {
			NetUtil.logInfo("DividendHistoryDownloadTask", "MISSING PARAMETER: code");
			valid = false;
		}
		return valid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent requestIntent) {
		final StringBuilder builder = new StringBuilder();
		builder.append(dividendHistoryUrl);
		builder.append("?language=" + DateFormats.languageCodes[requestIntent.getIntExtra("language", 0)]);
		// A code of 0 leaves out the symbol filter; any other code is zero-padded to five digits,
		// so 5 becomes 00005.
		if (requestIntent.getIntExtra("code", 0) != 0)
			builder.append("&symbol=" + String.format("%1$05d", requestIntent.getIntExtra("code", 0)));
		builder.append("&pageno=" + String.valueOf(requestIntent.getIntExtra("page_no", 0)));
		builder.append("&pagesize=" + String.valueOf(requestIntent.getIntExtra("page_size", 0)));
		return new String[] { builder.toString() };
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
			// Only the first '#'-separated token is kept, and the rest is dropped.
			if (responseBodies[0].contains("#")) {
				final TokenReader dataQualityTokenizer = TokenizerFactory.createFor(responseBodies[0], "#");
				responseBodies[0] = dataQualityTokenizer.nextToken();
			}
			final ArrayList<DividendRecord> dividendRecordList = new ArrayList<DividendRecord>();

			final TokenReader dividendHistoryTokenizer = TokenizerFactory.createFor(responseBodies[0], "|");
			// The first '|' token is a header of two ';' fields: page size, then row count.
			final TokenReader outputTokenizer = TokenizerFactory.createFor(dividendHistoryTokenizer.nextToken(), ";");
			final int pageSize = outputTokenizer.nextInt();
			final int rowCount = outputTokenizer.nextInt();
			// Marks the last page when page size is at least the row count: 20;15 gives true and
			// 20;45 gives false.
			response.putExtra("last_data", pageSize >= rowCount);

			while (dividendHistoryTokenizer.hasMoreTokens()) {
				// Each further '|' token is one record of ten ';' fields, read in order: code,
				// name, announced date, event, year end, type, particular, ex date, close period,
				// pay date.
				final TokenReader itemTokenizer = TokenizerFactory.createFor(dividendHistoryTokenizer.nextToken(), ";");
				final DividendRecord dividendRecord = new DividendRecord();

				final String code = itemTokenizer.nextToken();
				// When a code contains '.', only the part before the dot is parsed as the integer
				// code. Otherwise the whole text is parsed, and non-numeric text throws
				// NumberFormatException out of this method.
				if (code.contains("."))
					dividendRecord.putExtra("code", TokenizerFactory.createFor(code, ".").nextInt());
				else
					dividendRecord.putExtra("code", Integer.parseInt(code));
				dividendRecord.putExtra("name", itemTokenizer.nextToken());
				try {
					// Dates become epoch milliseconds through DateFormats.dividendDateFormat; any
					// exception while reading or parsing the field stores 0L instead, and ex_date
					// and pay_date below work the same way.
					dividendRecord.putExtra("announced_date", DateFormats.dividendDateFormat.parse(itemTokenizer.nextToken()).getTime());
				} catch (Exception e) {
					dividendRecord.putExtra("announced_date", 0l);
				}
				dividendRecord.putExtra("event", itemTokenizer.nextToken());
				dividendRecord.putExtra("year_end", itemTokenizer.nextToken());
				dividendRecord.putExtra("type", itemTokenizer.nextToken());
				dividendRecord.putExtra("particular", itemTokenizer.nextToken());
				try {
					dividendRecord.putExtra("ex_date", DateFormats.dividendDateFormat.parse(itemTokenizer.nextToken()).getTime());
				} catch (Exception e) {
					dividendRecord.putExtra("ex_date", 0l);
				}
				dividendRecord.putExtra("close_period", itemTokenizer.nextToken());
				try {
					dividendRecord.putExtra("pay_date", DateFormats.dividendDateFormat.parse(itemTokenizer.nextToken()).getTime());
				} catch (Exception e) {
					dividendRecord.putExtra("pay_date", 0l);
				}

				dividendRecordList.add(dividendRecord);
			}
			response.putParcelableArrayListExtra("body", dividendRecordList);
		}
		return response;
	}

}
