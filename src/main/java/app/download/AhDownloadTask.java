/*
 * Builds the request URL for the AH quote feed and turns its pipe- and semicolon-delimited text
 * reply into a Response. The HttpRequestTask base calls the three overrides: validateRequest
 * checks for a language extra, buildUrls yields a single URL, and parseResponse reads content[0].
 * A full reply gives a ResponseHeader with two update times, an exchange rate and an optional
 * quality flag, plus one Quote per record. The literal replies "2" and "1" map to status 3 and
 * status 6, with the raw text as body.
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
import app.model.PairedFlagIntent;
import app.model.Quote;
import app.model.Response;
import app.model.ResponseHeader;

/**
 * AH股行情和溢价信息接口 AH quote and premium interface
 */
public class AhDownloadTask extends HttpRequestTask
{

	/**
	 * AH股行情和溢价信息接口
	 */
	private static final String ahUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getah.ashx";

	public AhDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback networkCallback)
	{
		super(context, request, callback, networkCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request)
	{
		// Only the language extra is required; when it is missing, the fact is logged and the
		// request is rejected.
		boolean isValid = true;
		if (!request.hasExtra("language"))
		{
			isValid = false;
			NetUtil.logInfo("AhDownloadTask", "MISSING PARAMETER: language");
		}
		return isValid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request)
	{
		StringBuilder sb = new StringBuilder(ahUrl);
		// The language extra indexes DateFormats.languageCodes and defaults to index 0; a value
		// outside that array throws.
		sb.append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
		sb.append("&platform=android&productcode=DEMOCO&companymodule=DEMOCO");
		return new String[] { sb.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... content)
	{

		Response response = new Response();

		if (content[0].equals("2"))
		{
			response.putExtra("status", 3);
			response.putExtra("body", content[0]);
		}
		else if (content[0].equals("1"))
		{
			response.putExtra("status", 6);
			response.putExtra("body", content[0]);
		}
		else
		{
			response.putExtra("status", 0);
			ResponseHeader header = new ResponseHeader();

			// remove quality flag
			if (content[0].contains("#"))
			{
				// A reply like "Q#rest" stores "Q" as the header's quality and replaces content[0]
				// with "rest", so the rows below parse without the prefix; this writes into the
				// caller's array.
				TokenReader byQualitySectionFlagTokens = TokenizerFactory.createFor(content[0], "#");
				header.putExtra("quality", byQualitySectionFlagTokens.nextToken());
				content[0] = byQualitySectionFlagTokens.nextToken();
			}
			ArrayList<Parcelable> body = new ArrayList<Parcelable>();

			/*
			 * parsing response rows as following
			 * format = 更新时间;更新时间;匯率
			 * record = 股票名称;H股代码;H股现价;H股升跌點;H股升跌%;A股代码;A股现价;A股升跌點;
			 * A股升跌%;A股H股溢价
			 * af = format|record|record|...
			 */

			TokenReader afTokens = TokenizerFactory.createFor(content[0], "|");
			// The first pipe section holds two timestamps and the exchange rate; every later
			// section is one record.
			TokenReader formatTokens = TokenizerFactory.createFor(afTokens.nextToken(), ";");
			String hkex = formatTokens.nextToken();
			String cnex = formatTokens.nextToken();

			// Both parses share one try, so if the first timestamp fails the second is skipped
			// too; the error is only printed, and parsing goes on without the last_update keys.
			try
			{
				header.putExtra("last_update", DateFormats.dateTimeFormat.parse(hkex)
					.getTime());
				header.putExtra("last_update_extra", DateFormats.dateTimeFormat.parse(cnex)
					.getTime());
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

			float exchangeRate = formatTokens.nextFloat();
			header.putExtra("exchange_rate", exchangeRate);

			response.putExtra("header", header);

			while (afTokens.hasMoreTokens())
			{
				TokenReader recordTokens = TokenizerFactory.createFor(afTokens.nextToken(), ";");

				Intent item = new Quote();

				item.putExtra("name", recordTokens.nextToken());
				String hSymbol = recordTokens.nextToken();

				// For "00939.HK" the piece before the dot is stored as the int 939. A symbol with
				// no dot, or whose first piece is not numeric, is stored as the original string,
				// so readers must accept either type.
				if (hSymbol.contains("."))
				{
					TokenReader hSymbolTokens = TokenizerFactory.createFor(hSymbol, ".");
					try
					{
						item.putExtra("h_symbol", hSymbolTokens.nextInt());
					}
					catch (Exception e)
					{
						// symbol contains string
						item.putExtra("h_symbol", hSymbol);
					}
				}
				else
				{
					item.putExtra("h_symbol", hSymbol);
				}

				item.putExtra("h_last", NetUtil.parseFloatOrNaN(recordTokens.nextToken()));

				item.putExtra("h_ch", NetUtil.parseFloatOrNaN(recordTokens.nextToken()));
				item.putExtra("h_pct_ch", NetUtil.parseFloatOrNaN(recordTokens.nextToken()));

				item.putExtra("a_symbol", recordTokens.nextToken());

				item.putExtra("a_last", NetUtil.parseFloatOrNaN(recordTokens.nextToken()));
				item.putExtra("a_ch", NetUtil.parseFloatOrNaN(recordTokens.nextToken()));
				item.putExtra("a_pct_ch", NetUtil.parseFloatOrNaN(recordTokens.nextToken()));

				// Premium is the tenth and last field, and any exception while reading it stores
				// NaN instead of failing the whole parse.
				try
				{
					item.putExtra("premium", recordTokens.nextFloat());
				}
				catch (Exception e)
				{
					item.putExtra("premium", Float.NaN);
				}

				body.add(item);

			}
			response.putParcelableArrayListExtra("body", body);
		}

		return response;
	}

}
