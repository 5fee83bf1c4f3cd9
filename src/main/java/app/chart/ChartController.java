/*
 * Tracks chart data for stock codes on request channel 5 and exposes the close, high, low and time
 * series for each code. loadCodes runs a background HistoryTask that normalizes the codes, keeps a
 * rolling list of the last 100 queried codes and sends one ChartRequest covering all of them.
 * Model callbacks then fill the state: modelPropertyInit maps each display name to its chart info,
 * and modelPropertyChange marks a code subscribed and schedules refresh on the UI thread. A code
 * reports data only after both callbacks have happened for it.
 */
package app.chart;

import android.app.Activity;
import android.os.AsyncTask;

import app.chart3.StockChartInfo;
import app.config.FileUtils;
import app.market.ChartInfoObserver;
import app.model3.AbstractModel;
import app.model3.PropertyEvent;
import app.settings.Criteria;
import com.valletro.dataManager.MdfUtils;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.struc.DataSet;

import request.ChartRequest;
import trading.TradingProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChartController extends ActivityController {

	/**
	 * Keyed by display name from modelPropertyInit, so lookups by code hit only when the display
	 * name equals the code string.
	 */
	private Map<String, StockChartInfo> chartInfos;
	/**
	 * Oldest first; every request resends the whole list, capped at 100 entries.
	 */
	private ArrayList<String> recentQueries;
	/**
	 * Filled by modelPropertyChange and read by HistoryTask; a code is added again on each
	 * qualifying event, so entries may repeat.
	 */
	private List<String> subscribedCodes;
	private Date customDate;
	private Date hkLastTradingDate;
	private Date chinaLastTradingDate;
	private HistoryTask historyTask;
	private Criteria.UpdateMode chartType;
	private int period = 1;

	public ChartController(Activity activity) {
		this(activity, null);
	}

	public ChartController(Activity activity, String n) {
		super(activity);

		chartInfos = new HashMap<String, StockChartInfo>();
		recentQueries = new ArrayList<String>();
		subscribedCodes = new Vector<String>();
		customDate = null;
		chartType = Criteria.UpdateMode.SNAPSHOT;

		MainActivity parentActivity = (MainActivity)activity;
        Util.logMessage("chartcontroller", "chart act null:" + String.valueOf(activity == null));
		// Both dates come from the app info (152) as yyyy-MM-dd. If either fails to parse, both
		// fall back to each market's start calendar.
		if (parentActivity != null && parentActivity.getAppInfo() != null) {
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	        try {
				hkLastTradingDate = df.parse(parentActivity.getAppInfo()
				        .getStringExtra("hk_market_last_trading_date"));
				chinaLastTradingDate = df.parse(parentActivity.getAppInfo()
				        .getStringExtra("china_market_last_trading_date"));
			} catch (ParseException | NullPointerException e) {
				hkLastTradingDate = MdfUtils.getStartCalendar(TradingProfile.HK).getTime();
				chinaLastTradingDate = MdfUtils.getStartCalendar(TradingProfile.SHANGHAI).getTime();
			}
		}
		else{
			hkLastTradingDate = MdfUtils.getStartCalendar(TradingProfile.HK).getTime();
			chinaLastTradingDate = MdfUtils.getStartCalendar(TradingProfile.SHANGHAI).getTime();
		}

        setChannelId(5);
	}

	/**
	 * Set the time to one-time query mode. Every call will fetch history data for the specified date.
	 * @param date
	 */
	public void setCustomDate(Date date) {
		// Setting null returns to market-date mode, where the HK or China last trading date is
		// used instead.
		customDate = date;
	}

	private class HistoryTask extends AsyncTask<List<String>, Integer, ChartRequest> {
		@Override
		protected ChartRequest doInBackground(List<String>... params) {
			List<String> codes = toCodes(params[0]);
			boolean foundAll = true;
			boolean isHKMarket = true;

			// Decide if this is HK market
			for (String code : codes) {
				// The loop stops at the first code not yet subscribed, so only codes up to that
				// one are checked for the .HK suffix; an empty list leaves foundAll true and sends
				// nothing.
				if (!code.toString().endsWith(".HK"))
					isHKMarket = false;

				if (!subscribedCodes.contains(code)) {
					foundAll = false;
					break;
				}
			}

			// Every requested code is already subscribed, so no request goes out and onPostExecute
			// receives null.
			if (foundAll)
				return null;

			// Remove the requested codes from our recent queries before adding them again
			for (String code : codes){
			    // remove(i--) steps back so the element shifted into slot i is checked too;
			    // matching is by suffix, so "00700.HK" also removes any longer entry ending in it.
			    for (int i = 0; i < recentQueries.size(); i++) {
			        if (recentQueries.get(i).endsWith(code))
			            recentQueries.remove(i--);
			    }
			}

			recentQueries.addAll(codes);

			// Keep only 100 codes in our history
			while(recentQueries.size() > 100)
				recentQueries.remove(0);

			Util.logMessage("ChartController", "isHKMarket:" + isHKMarket);
			for(int i = 0; i < recentQueries.size(); i++)
				Util.logMessage("ChartController", "mQueryHistory:" + recentQueries.get(i));

			if (recentQueries.size() == 0)
				return null;

			ChartRequest request = new ChartRequest();
			request.setCodes(recentQueries.toArray(new String[0]));
			request.setPeriod(period);
			request.setDataMode(chartType);

			// Example: with no custom date and codes ["00700.HK"], the request carries
			// hkLastTradingDate; if any checked code lacks .HK, it carries chinaLastTradingDate.
			if (customDate == null) {
			    if (isHKMarket)
			        request.setValue(new Date[] { hkLastTradingDate });
			    else
			        request.setValue(new Date[] { chinaLastTradingDate });
			}
			else
			    request.setValue(new Date[] { customDate });

			sendRequest(5, request);
			return request;
		}

		@Override
		protected void onPostExecute(ChartRequest result) {
		}
	};

	/**
	 * Afterwards hasChartData is false for every code until new init and change events arrive.
	 */
	public void clear() {
		chartInfos.clear();
		recentQueries.clear();
		subscribedCodes.clear();
	}

	public final void destroy() {
		onRelease();
		super.dispose();
	}

	/**
	 * Null and codes already containing a dot come back unchanged; otherwise the parsed number is
	 * formatted with width 6 plus .SH or .SZ, or width 5 plus .HK, and unknown markets return the
	 * input.
	 */
	public String normalizeCode(String code) {
		if (code == null || code.contains("."))
			return code;

		int nc = Util.parseIntOrMin(code);
		switch(Util.getMarketType(code)) {
		case SHA:
			return Util.formatNumberNoGrouping(nc, 6, false) + ".SH";
		case SZA:
			return Util.formatNumberNoGrouping(nc, 6, false) + ".SZ";
		case HK:
			return Util.formatNumberNoGrouping(nc, 5, false) + ".HK";
		default:
			return code;

		}
	}

	public StockChartInfo getChartInfo(int index) {
		return getChartInfoByCode(toCode(index));
	}

	/**
	 * The sign and range choose the market: -12 becomes 12 formatted with width 6 plus .SZ,
	 * indices that Util.isInvalidIndex accepts get width 6 plus .SH, and all others get width 5
	 * plus .HK.
	 */
	private String toCode(int index) {
		String code = null;

		if (index < 0)
			code = Util.formatNumberNoGrouping(Math.abs(index), 6, false) + ".SZ";
		else if (Util.isInvalidIndex(index))
			code = Util.formatNumberNoGrouping(index, 6, false) + ".SH";
		else
			code = Util.formatNumberNoGrouping(index, 5, false) + ".HK";

		return code;
	}

	private List<String> toCodes(List<String> indices) {
		List<String> codes = new ArrayList<String>(indices.size());

		for (String index : indices)
			codes.add(normalizeCode(index));

		return codes;
	}

	public StockChartInfo getChartInfoByCode(String code) {
		Util.logInfo("ChartController", "getChartInfo: " + code + " ;has=" + hasChartDataByCode(code));
		return chartInfos.get(code);
	}

	public DataSet<?> getChartData(int index) {
		return getChartDataByCode(toCode(index));
	}

	public DataSet<?> getChartDataByCode(String code) {
		if (! hasChartDataByCode(code))
			return null;

		return chartInfos.get(code).getCloseSeries();
	}

	public double getMaxPrice(int index) {
		return getMaxPriceByCode(toCode(index));
	}

	/**
	 * Returns 0 both when no data is held and when computing the high series' range throws
	 * AssertionError, so a result of 0 can also mean either case.
	 */
	public double getMaxPriceByCode(String code) {
		 if (! hasChartDataByCode(code))
			 return 0;

		 try {
			DataSet<?> chartData = chartInfos.get(code).getHighSeries();
			chartData.calculateMaxAndMin();
			return chartData.getMax();
		}
        catch (AssertionError e) {
			return 0;
		}
	}

	public double getMinPrice(int index) {
		return getMinPriceByCode(toCode(index));
	}

	/**
	 * Same fallbacks as getMaxPriceByCode, using the minimum of the low series.
	 */
	public double getMinPriceByCode(String code) {
		 if (! hasChartDataByCode(code))
			 return 0;

		 try {
			DataSet<?> chartData = chartInfos.get(code).getLowSeries();
			chartData.calculateMaxAndMin();
			return chartData.getMin();
		}
        catch (AssertionError e) {
			return 0;
		}
	}

	public double getLastPrice(int index) {
		return getLastPriceByCode(toCode(index));
	}

	public double getLastPriceByCode(String code) {
		return this.hasChartDataByCode(code) && chartInfos.get(code) != null ? chartInfos.get(code).getLastValue2() : 0;
	}

	public DataSet<?> getSeries(int index) {
		return getSeriesByCode(toCode(index));
	}

	public DataSet<?> getSeriesByCode(String code) {
		if (! hasChartDataByCode(code))
			return null;

		return chartInfos.get(code).getTimeSeries();
	}

	public boolean hasChartData(int index) {
		return hasChartDataByCode(toCode(index));
	}

	/**
	 * Needs both a change event, which subscribes the code, and an init entry for it.
	 */
	public boolean hasChartDataByCode(String code) {
		return subscribedCodes.contains(code) && chartInfos.get(code) != null;
	}

	/**
	 * Converts the indices back to front into a fixed array, then copies that into a mutable list
	 * for the task.
	 */
	public void loadCodesByIndex(Integer... indices) {
		String[] temp = new String[indices.length];
		for(int i = indices.length - 1; i >= 0; --i)
			temp[i] = toCode(indices[i]);

		loadCodes(new ArrayList<String>(Arrays.asList(temp)));
	}

	/**
	 * cancel(true) asks the earlier task to stop, interrupting it if it is running, before the new
	 * task is stored in historyTask.
	 */
	public void loadCodes(final List<String> codes) {
		if (historyTask != null)
			historyTask.cancel(true);
		FileUtils.execute(historyTask = new HistoryTask(), new List[] { codes });
	}

	public void onSymbolChanged(String code) {
	}

	protected void onRelease() {
	}

	/** Called on the UI thread when a code's chart info changes; the screens override it. */
	public void refresh() {
	}

	public void setChartType(Criteria.UpdateMode chartType) {
		this.chartType = chartType;
	}

	/** The chart period the next requests ask for (1, one-minute bars, until set). */
	public void setPeriod(int period) {
		this.period = period;
	}

	public void modelPropertyChange(PropertyEvent event) {
		boolean update = false;

		try {
			// Only these chart info properties trigger a refresh
			switch (event.getPropertyName())
			{
			case "_CI_AT":
			case "_CI_ATS":
			case "_CI_ITS":
			case "_CI_UT":
			case "_CI_UTS":
			case "_CI_READY":
				update = true;
				break;

			// Errors leave update false, so nothing is subscribed or refreshed.
			case "_CI_ERROR":
				break;
			}

			if (update) {
				// The event source must be a ChartInfoObserver; any exception here, including one
				// from a null activity below, is swallowed.
				final String code = ((ChartInfoObserver)event.getSource()).getDisplayName().toString();

				subscribedCodes.add(code);

				Util.logInfo("ChartController", "modelPropertyChange: " + code);

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		}
		catch (Exception e) {
		}
	}

	public void modelPropertyInit(AbstractModel[] nps) {
		// Walks from the end, so when display names repeat, the earliest entry is written last and
		// wins.
		for (int i = nps.length - 1; i >= 0; --i) {
			StockChartInfo info = ((ChartInfoObserver)nps[i]).getInfo();
			String code = ((ChartInfoObserver)nps[i]).getDisplayName().toString();

			chartInfos.put(code, info);
		}
	}

}
