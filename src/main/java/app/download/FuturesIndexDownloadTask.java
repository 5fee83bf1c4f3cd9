/*
 * Requests index-futures quotes, by contract month code or by futures category, and parses the
 * delimited text reply into a list of DefaultMarketIntent items. validateRequest requires language
 * plus code or category_id, buildUrls encodes whichever of those is present, and parseResponse
 * turns each record into one item. A reply of "1" becomes status 3 and a parsed reply status 0.
 * Any exception while parsing gives status 5. In both non-zero cases the raw text is the body.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.DefaultMarketIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

/**
 * 期指接口 Index futures interface.
 */
public class FuturesIndexDownloadTask extends HttpRequestTask
{

	/**
	 * 期指接口
	 */
	private static final String futuresIndexUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getfuturesindexcdf.ashx";

	public FuturesIndexDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback networkCallback)
	{
		super(context, request, callback, networkCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request)
	{
		// Missing parameters are rejected here without being logged.
		boolean isValid = true;
		if (!request.hasExtra("language"))
		{
			isValid = false;
		}
		if (!request.hasExtra("code") && !request.hasExtra("category_id"))
		{
			isValid = false;
		}
		return isValid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request)
	{
		StringBuilder sb = new StringBuilder(futuresIndexUrl);
		sb.append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);

		// When both extras are set, code wins and is sent as cmonthid; category_id is sent as
		// futureid only when there is no code.
		if (request.hasExtra("code"))
		{
			sb.append("&cmonthid=" + request.getStringExtra("code"));
		}
		else if (request.hasExtra("category_id"))
		{
			sb.append("&futureid=" + request.getStringExtra("category_id"));

		}
		return new String[] { sb.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... content)
	{

		Response response = new Response();
		if (content[0].equalsIgnoreCase("1"))
		{
			response.putExtra("body", content[0]);
			response.putExtra("status", 3);
		}
		else
		{
			try
			{
				ArrayList<Parcelable> body = new ArrayList<Parcelable>();
				// records before "#" are separated by "|", fields by ";"
				TokenReader afTokens = TokenizerFactory.createFor(
						TokenizerFactory.createFor(content[0], "#").nextToken(), "|");
				Intent item;

				// Only the text before the first "#" is split into records, so anything after it
				// is ignored.
				while (afTokens.hasMoreTokens())
				{
					TokenReader recordTokens = TokenizerFactory.createFor(afTokens.nextToken(), ";");
					item = new DefaultMarketIntent();
					item.putExtra("data_type", recordTokens.nextToken());
					item.putExtra("symbol", recordTokens.nextToken());
					item.putExtra("contract_month", recordTokens.nextToken());
					// Each numeric field is stored twice: the raw text under a format_ key and a
					// float parsed back from that extra. The string must therefore be put before
					// it is read, and text that does not parse becomes NaN.
					item.putExtra("format_last", recordTokens.nextToken());
					item.putExtra("last", NetUtil.parseFloatOrNaN(item.getStringExtra("format_last")));
					item.putExtra("format_change", recordTokens.nextToken());
					item.putExtra("change", NetUtil.parseFloatOrNaN(item.getStringExtra("format_change")));
					item.putExtra("format_pct_change", recordTokens.nextToken());
					item.putExtra("pct_change", NetUtil.parseFloatOrNaN(item.getStringExtra("format_pct_change")));
					item.putExtra("format_1_month_high", recordTokens.nextToken());
					item.putExtra("_1_month_high", NetUtil.parseFloatOrNaN(item.getStringExtra("format_1_month_high")));
					item.putExtra("format_1_month_low", recordTokens.nextToken());
					item.putExtra("_1_month_low", NetUtil.parseFloatOrNaN(item.getStringExtra("format_1_month_low")));
					item.putExtra("format_op_inter", recordTokens.nextToken());
					item.putExtra("op_inter", NetUtil.parseFloatOrNaN(item.getStringExtra("format_op_inter")));
					item.putExtra("format_premium", recordTokens.nextToken());
					item.putExtra("premium", NetUtil.parseFloatOrNaN(item.getStringExtra("format_premium")));
					item.putExtra("format_day_high", recordTokens.nextToken());
					item.putExtra("high", NetUtil.parseFloatOrNaN(item.getStringExtra("format_day_high")));
					item.putExtra("format_day_low", recordTokens.nextToken());
					item.putExtra("low", NetUtil.parseFloatOrNaN(item.getStringExtra("format_day_low")));
					item.putExtra("format_open", recordTokens.nextToken());
					item.putExtra("open", NetUtil.parseFloatOrNaN(item.getStringExtra("format_open")));
					item.putExtra("format_prev_close", recordTokens.nextToken());
					item.putExtra("prev_close", NetUtil.parseFloatOrNaN(item.getStringExtra("format_prev_close")));
					item.putExtra("format_volume", recordTokens.nextToken());
					item.putExtra("volume", NetUtil.parseFloatOrNaN(item.getStringExtra("format_volume")));
					// last_update is kept as the raw text and is not parsed into a time.
					item.putExtra("last_update", recordTokens.nextToken());
					// Four more fields follow only in some records. When present, all four are
					// read and stored both as text and as floats, like the fields above.
					if (recordTokens.hasMoreTokens())
					{
						item.putExtra("format_goi", recordTokens.nextToken());
						item.putExtra("format_goi_chg", recordTokens.nextToken());
						item.putExtra("format_noi", recordTokens.nextToken());
						item.putExtra("format_noi_chg", recordTokens.nextToken());
						item.putExtra("goi", NetUtil.parseFloatOrNaN(item.getStringExtra("format_goi")));
						item.putExtra("goi_chg", NetUtil.parseFloatOrNaN(item.getStringExtra("format_goi_chg")));
						item.putExtra("noi", NetUtil.parseFloatOrNaN(item.getStringExtra("format_noi")));
						item.putExtra("noi_chg", NetUtil.parseFloatOrNaN(item.getStringExtra("format_noi_chg")));
					}
					body.add(item);
				}
				// The body and status 0 are set only after every record parses, so an exception in
				// any record drops all items and falls to status 5.
				response.putParcelableArrayListExtra("body", body);
				response.putExtra("status", 0);

			}
			catch (Exception e)
			{
				response.putExtra("body", content[0]);
				response.putExtra("status", 5);
			}
		}
		return response;
	}
}
