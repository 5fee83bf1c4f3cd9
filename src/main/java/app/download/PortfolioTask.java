package app.download;

import android.content.Context;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PortfolioTask extends HttpRequestTask {

	private static final String baseUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/";
	/**
	 * Indexed by type_id, so only 0 (read) and 1 (save) select an endpoint.
	 */
	private static final String[] portfolioEndpoints = {
	        "getmyportfolio.ashx",
	        "setmyportfolio.ashx"
	};

	public PortfolioTask(Context context, PairedFlagIntent request,
	        TaskCallback callback, TaskCallback cancelCallback) {
		super(context, request, callback, cancelCallback);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		// portfolio_list is needed only when saving, since only that branch of buildUrls reads it.
		boolean isValid = true;

		if (!request.hasExtra("type_id")) {
			isValid = false;
		}

		if (!request.hasExtra("device_id")) {
			isValid = false;
		}

		if (request.getIntExtra("type_id", 0) == 1) {
			if (!request.hasExtra("portfolio_list")) {
				isValid = false;
			}
		}

		return isValid;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		StringBuilder builder = new StringBuilder();
		builder.append(baseUrl);
		builder.append(portfolioEndpoints[request.getIntExtra("type_id", 0)]);
		builder.append("?Productid=2&Uid=" + request.getStringExtra("device_id"));

		// When saving, every portfolio gets its own URL, built on the same endpoint and device
		// query.
		if (request.getIntExtra("type_id", 0) > 0) {
			ArrayList<Portfolio> portfolioList = request.getParcelableArrayListExtra("portfolio_list");
			String[] urlList = new String[portfolioList.size()];
			for (int i = 0; i < urlList.length; i++) {
				Portfolio portfolio = portfolioList.get(i);
				urlList[i] = new String();
				urlList[i] += builder.toString();
				urlList[i] += "&PortfolioID=" + portfolio.getIntExtra("my_portfolio_id", 0);
				try {
					// The delimiter characters are swapped for control characters before UTF-8 URL
					// encoding; if encoding throws, the Name parameter is left out of that URL.
					urlList[i] += "&Name=" + URLEncoder.encode(portfolio.getStringExtra("my_portfolio_name")
					        .replaceAll("\\|", "\u001E").replaceAll(";", "\u001D").replaceAll("#", "\u001C"),
					        "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				urlList[i] += "&Realtime=" + (portfolio.getBooleanExtra("my_portfolio_realtime", false) ? "1" : "0");
				urlList[i] += "&StockList=";

				// Joins the stock ids with commas and no trailing separator.
				String stringList = "";
				for (Integer stockId : portfolio.getIntegerArrayListExtra("my_portfolio_list")) {
					if (stringList.length() > 0) {
						stringList += ",";
					}

					stringList += stockId;
				}

				urlList[i] += stringList;
			}

			return urlList;
		} else {
			return new String[] {
				builder.toString()
			};
		}
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... params) {

		Response response = new Response();

		switch (request.getIntExtra("type_id", 0)) {
		case 0:
			response.putExtra("status", 0);

			// The first '#' field is skipped and the second holds '|'-separated portfolios; with
			// no second field the list stays empty.
			TokenReader tokeniser = TokenizerFactory.createFor(params[0], "#");
			ArrayList<Portfolio> portfolioList = new ArrayList<Portfolio>();

			tokeniser.nextToken();
			if (tokeniser.hasMoreTokens()) {
				TokenReader portfolioTokenList = TokenizerFactory.createFor(tokeniser.nextToken(), "|");

				while (portfolioTokenList.hasMoreTokens()) {
					TokenReader fields = TokenizerFactory.createFor(portfolioTokenList.nextToken(), ";");
					try {
						Portfolio portfolio = new Portfolio();
						// The fields are id, name and a realtime flag that is true for "T" in any
						// case, and every field after them holds comma-separated stock ids.
						portfolio.putExtra("my_portfolio_id", fields.nextInt());
						// Reverses the control-character swap done in buildUrls, so the stored
						// name reads as the user wrote it.
						portfolio.putExtra("my_portfolio_name", fields.nextToken().replaceAll("\u001E", "\\|").
						        replaceAll("\u001D", ";").replaceAll("\u001C", "#"));
						portfolio.putExtra("my_portfolio_realtime", fields.nextToken().equalsIgnoreCase("T"));
						ArrayList<Integer> stockIdList = new ArrayList<Integer>();
						// Ids from all remaining fields go into one list for this portfolio.
						while (fields.hasMoreTokens()) {
							TokenReader stocksTokenList = TokenizerFactory.createFor(fields.nextToken(), ",");
							while (stocksTokenList.hasMoreTokens()) {
								stockIdList.add(stocksTokenList.nextInt());
							}
						}
						portfolio.putIntegerArrayListExtra("my_portfolio_list", stockIdList);
						portfolioList.add(portfolio);
					} catch (Exception e) {
						continue;
					}
				}
			}
			response.putExtra("body", portfolioList);
			break;
		case 1:
			response.putExtra("status", 0);
			// Status stays 0 only if every reply is "1", ignoring case; any other reply gives 5.
			// Example: replies "1", "0" and "1" give status 5.
			for (String param : params) {
				if (!"1".equalsIgnoreCase(param)) {
					response.putExtra("status", 5);
				}
			}
			break;
		}

		return response;
	}
}
