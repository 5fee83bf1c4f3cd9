/*
 * Fetches one US stock quote as XML, converts it to JSON and flattens it into a single
 * MarketStatusIntent. buildUrls requests field groups chosen by the quality extra and appends a
 * signed member query from buildSignedQuery. parseResponse always reads the static fields, then
 * reads the d-prefixed price fields when quality is 2 or the r-prefixed ones when quality is 0.
 * Both price branches derive change and pct_change from last and prev_close. A reply without s0,
 * or any parse failure, gives status 6 with the raw text as body.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import com.valletro.mwinner.Util;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import xmljson.XmlJson;

/**
 * 美股行情接口 Us quote interface
 */
public class UsQuoteDownloadTask extends HttpRequestTask
{

	public UsQuoteDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback networkCallback)
	{
		super(context, request, callback, networkCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request)
	{
		// Both language and us_quote are required; each missing one is logged before the request
		// is rejected.
		boolean isValid = true;
		if (!request.hasExtra("language"))
		{
			isValid = false;
			NetUtil.logInfo("USQuoteDownloadTask", "MISSING PARAMETER: language");
		}
		if (!request.hasExtra("us_quote"))
		{
			isValid = false;
			NetUtil.logInfo("USQuoteDownloadTask", "MISSING PARAMETER: us_quote");
		}
		return isValid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("http://quote-data.example:20080/g2ce/Quote/getQuote");
		sb.append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);

		// field groups requested depend on the quality level
		String fields = request.getIntExtra("quality", 2) == 2 ? "-1,10" : "-1";
		if (request.getIntExtra("quality", 2) == 0)
		{
			fields = "35,-1";
		}
		try
		{
			// For us_quote "abc" and quality 2 the group is "ABC.US|89,-1,10", URL-encoded as
			// UTF-8; grp1 is sent empty.
			String get = URLEncoder.encode(request.getStringExtra("us_quote")
				.toUpperCase() + ".US|89," + fields, "UTF-8");
			sb.append("&grp0=" + get + "&format=xml");
			sb.append("&grp1=");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 supported
		}
		// The signed query is appended whatever the quality, after the quote groups.
		sb.append(buildSignedQuery(request.getStringExtra("member_id")));

		// Only quality 0 adds st=1, the same quality that makes parseResponse read the r-prefixed
		// keys.
		if (request.getIntExtra("quality", 2) == 0)
		{
			sb.append("&st=1");
		}

		return new String[] { sb.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... content)
	{
		Response response = new Response();
		try
		{
			// The XML is converted to JSON and walked down root, gp and stock; a missing level
			// throws and lands in the catch as status 6.
			JSONObject jsonObject = new XmlJson.ResponseParser(content[0]).parse().toJson().getJSONObject("root").getJSONObject("gp")
				.getJSONObject("stock");
			// Without s0 the reply is returned as status 6 with no body list.
			if (jsonObject.has("s0"))
			{
				ArrayList<Parcelable> body = new ArrayList<Parcelable>();
				response.putExtra("status", 0);

				Intent item = new MarketStatusIntent();

				item.putExtra("id", jsonObject.optInt("s0"));
				item.putExtra("us_code", jsonObject.optString("s1"));
				item.putExtra("desp", jsonObject.optString("s4"));
				item.putExtra("currency", jsonObject.optString("s5"));
				// Lot size is fixed at 1 and is not read from the reply.
				item.putExtra("lot_size", 1);
				item.putExtra("exchange", jsonObject.optString("s11"));
				// optDouble returns NaN for a missing or non-numeric key, and NaN is kept as is.
				// Otherwise BigDecimal.valueOf converts the double through its string form to a
				// float. The same pattern repeats for every numeric field below.
				item.putExtra("_1_month_high", Double.isNaN(jsonObject.optDouble("s42")) ? Float.NaN : BigDecimal
					.valueOf(jsonObject.optDouble("s42"))
					.floatValue());
				item.putExtra("_1_month_low", Double.isNaN(jsonObject.optDouble("s43")) ? Float.NaN : BigDecimal
					.valueOf(jsonObject.optDouble("s43"))
					.floatValue());
				item.putExtra("_3_month_high", Double.isNaN(jsonObject.optDouble("s48")) ? Float.NaN : BigDecimal
					.valueOf(jsonObject.optDouble("s48"))
					.floatValue());
				item.putExtra("_3_month_low", Double.isNaN(jsonObject.optDouble("s49")) ? Float.NaN : BigDecimal
					.valueOf(jsonObject.optDouble("s49"))
					.floatValue());
				item.putExtra("52_week_high", Double.isNaN(jsonObject.optDouble("s54")) ? Float.NaN : BigDecimal
					.valueOf(jsonObject.optDouble("s54"))
					.floatValue());
				item.putExtra("52_week_low", Double.isNaN(jsonObject.optDouble("s55")) ? Float.NaN : BigDecimal
					.valueOf(jsonObject.optDouble("s55"))
					.floatValue());
				// quality 2 reads the d-prefixed keys. quality 1 matches neither branch, so the
				// item then carries only the static fields above.
				if (request.getIntExtra("quality", 2) == 2)
				{
					// A d0 value that does not parse throws out to the catch, which discards the
					// item and returns status 6.
					item.putExtra("last_update", DateFormats.dateTimeFormat.parse(jsonObject.optString("d0"))
						.getTime());
					item.putExtra("prev_close", Double.isNaN(jsonObject.optDouble("d1")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d1"))
						.floatValue());
					item.putExtra("last", Double.isNaN(jsonObject.optDouble("d2")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d2"))
						.floatValue());
					item.putExtra("open", Double.isNaN(jsonObject.optDouble("d3")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d3"))
						.floatValue());
					item.putExtra("high", Double.isNaN(jsonObject.optDouble("d4")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d4"))
						.floatValue());
					item.putExtra("low", Double.isNaN(jsonObject.optDouble("d5")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d5"))
						.floatValue());
					item.putExtra("turnover", Double.isNaN(jsonObject.optDouble("d6")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d6"))
						.floatValue());
					item.putExtra("volume", Double.isNaN(jsonObject.optDouble("d7")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d7"))
						.floatValue());
					item.putExtra("bid", Double.isNaN(jsonObject.optDouble("d10")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d10"))
						.floatValue());
					item.putExtra("ask", Double.isNaN(jsonObject.optDouble("d40")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d40"))
						.floatValue());
					// The indicator falls back to 0 and is truncated to an int.
					item.putExtra("high_low_indicator", Double.isNaN(jsonObject.optDouble("d105")) ? 0 : BigDecimal
						.valueOf(jsonObject.optDouble("d105"))
						.intValue());

					// last and prevClose are recomputed from d2 and d1 instead of being read back
					// from the item.
					float last = Double.isNaN(jsonObject.optDouble("d2")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d2"))
						.floatValue();
					float prevClose = Double.isNaN(jsonObject.optDouble("d1")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("d1"))
						.floatValue();
					float change = last - prevClose;

					// Example: last 10.5 and prevClose 10.0 give change 0.5 and pct_change 5.0.
					// When prevClose is exactly 0 but last is a number, change is forced to 0. If
					// either input is NaN, change and pct_change are both NaN.
					if (!Float.isNaN(last) && !Float.isNaN(change) && prevClose == 0)
					{
						change = 0f;
					}
					else if (Float.isNaN(last) || Float.isNaN(change))
					{
						change = Float.NaN;
					}
					item.putExtra("change", change);

					if (Float.isNaN(change))
					{
						item.putExtra("pct_change", Float.NaN);
					}
					else
					{
						item.putExtra("pct_change", change / prevClose * 100f);
					}
				}

				// This mirrors the quality 2 branch, using r-prefixed keys in place of d-prefixed
				// ones; the two branches are exclusive.
				if (request.getIntExtra("quality", 2) == 0)
				{
					item.putExtra("last_update", DateFormats.dateTimeFormat.parse(jsonObject.optString("r0"))
						.getTime());
					item.putExtra("prev_close", Double.isNaN(jsonObject.optDouble("r1")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r1"))
						.floatValue());
					item.putExtra("last", Double.isNaN(jsonObject.optDouble("r2")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r2"))
						.floatValue());
					item.putExtra("open", Double.isNaN(jsonObject.optDouble("r3")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r3"))
						.floatValue());
					item.putExtra("high", Double.isNaN(jsonObject.optDouble("r4")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r4"))
						.floatValue());
					item.putExtra("low", Double.isNaN(jsonObject.optDouble("r5")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r5"))
						.floatValue());
					item.putExtra("turnover", Double.isNaN(jsonObject.optDouble("r6")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r6"))
						.floatValue());
					item.putExtra("volume", Double.isNaN(jsonObject.optDouble("r7")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r7"))
						.floatValue());
					item.putExtra("bid", Double.isNaN(jsonObject.optDouble("r10")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r10"))
						.floatValue());
					item.putExtra("ask", Double.isNaN(jsonObject.optDouble("r40")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r40"))
						.floatValue());
					item.putExtra("high_low_indicator", Double.isNaN(jsonObject.optDouble("r105")) ? 0 : BigDecimal
						.valueOf(jsonObject.optDouble("r105"))
						.intValue());

					float last = Double.isNaN(jsonObject.optDouble("r2")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r2"))
						.floatValue();
					float prevClose = Double.isNaN(jsonObject.optDouble("r1")) ? Float.NaN : BigDecimal
						.valueOf(jsonObject.optDouble("r1"))
						.floatValue();
					float change = last - prevClose;

					// Same rule as above: prevClose 0 with a numeric last gives change 0, and a
					// NaN input gives NaN.
					if (!Float.isNaN(last) && !Float.isNaN(change) && prevClose == 0)
					{
						change = 0f;
					}
					else if (Float.isNaN(last) || Float.isNaN(change))
					{
						change = Float.NaN;
					}
					item.putExtra("change", change);

					if (Float.isNaN(change))
					{
						item.putExtra("pct_change", Float.NaN);
					}
					else
					{
						item.putExtra("pct_change", change / prevClose * 100f);
					}
				}
				body.add(item);
				response.putParcelableArrayListExtra("body", body);
			}
			else
			{
				response.putExtra("status", 6);
				response.putExtra("body", content[0]);
			}
		}
		catch (Exception e)
		{
			response.putExtra("status", 6);
			response.putExtra("body", content[0]);
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Builds the signed member query (user id, GMT+8 timestamp and digest).
	 * 
	 * @param memberId User Id
	 * @return query string with u, t and d2 parameters
	 */
	@SuppressLint("SimpleDateFormat")
	protected String buildSignedQuery(String memberId)
	{
		String authKey = "YOUR_AUTH_KEY";
		// The timestamp is formatted to the second in GMT+8 from Util.currentTimeWithOffset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String t = sdf.format(new Date(Util.currentTimeWithOffset()));
		// The digest hashes memberId, authKey and t joined in that order, keeps the first
		// NetUtil.signatureLength characters and upper-cases them. The same t is sent in the
		// query, so both must come from this one call.
		String d2 = NetUtil.sha256(memberId
			+ authKey
			+ t).substring(0, NetUtil.signatureLength)
			.toUpperCase();

		// Returns "&u=...&t=...&d2=..." with a leading ampersand, ready to append to an existing
		// query.
		return new StringBuilder().append("&u=").append(memberId)
			.append("&t=")
			.append(t)
			.append("&d2=")
			.append(d2)
			.toString();
	}

}
