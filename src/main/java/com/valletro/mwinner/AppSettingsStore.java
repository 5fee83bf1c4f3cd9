/*
 * Reads and writes the app's persisted state through Android SharedPreferences. The state covers
 * general settings, list-view layouts, chart settings, portfolios, cookies and a token. Each save
 * method copies extras from a SearchHistoryIntent, TeletextIntent or Portfolio into keys of the
 * "prefs1", "prefs93", "prefs281" or "prefs284" file and commits them. The load methods read those
 * keys back with per-key defaults into a new container. Lists are flattened into strings joined
 * with ";", "," or "|", and each loader splits them back apart. loadAppSettings gathers most
 * settings in one pass and calls the portfolio loaders and loadMenuShortcut. The grouped-portfolio
 * loaders write a merged record back the first time they run.
 */
package com.valletro.mwinner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valletro.cms.R;

import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.model.Portfolio;
import app.theme.ChartUrls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * Holds only static methods and no fields, so all shared state lives in the preference files. The
 * same key name can mean different things in different files: "prefs282" is a cookie string in
 * "prefs281" but a boolean in "prefs1". Any new key has to be checked against the file it goes
 * into, not against the whole class.
 */
public class AppSettingsStore {

	/**
	 * Stores the cookie for index 0 of AppUrls.allowedHosts under the bare key "prefs282" in the
	 * "prefs281" file. saveCookies calls it for that index, and loadCookie reads the value back
	 * with "" as the default.
	 */
	public static void saveCookie(Context context, String paramData) {
		Editor edit = context.getSharedPreferences("prefs281", Context.MODE_PRIVATE).edit();
		edit.putString("prefs282", paramData);
		edit.commit();
	}

	/**
	 * A missing "listed_ipos_tab" extra is stored as 1, the same default loadAppSettings uses when
	 * reading "prefs60".
	 */
	public static void saveListedIposTab(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs60", paramData.getIntExtra("listed_ipos_tab", 1));
		edit.commit();
	}

	/**
	 * Joins the sequence with commas, for example ["US","HK"] becomes "US,HK". The hasNext check
	 * after each append keeps a trailing comma off the end. An empty list stores "", which
	 * loadWatchlistSequence turns back into its built-in order. An item that itself contains a
	 * comma would come back as two items.
	 */
	public static void saveWatchlistSequence(Context context, ArrayList<String> sequence) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		StringBuffer sb = new StringBuffer();
		Iterator<String> iterator = sequence.iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next());
			if (iterator.hasNext()) {
				sb.append(",");
			}
		}
		// The joined text goes to Util.logMessage before it is written, so the logged value
		// matches the stored one.
		Util.logMessage("DataStorage", "set Watchlist Sequence" + sb.toString());
		edit.putString("prefs294", sb.toString());
		edit.commit();
	}

	/**
	 * A missing extra is saved as false, while loadAppSettings reads "prefs17" with a default of
	 * true. The true default only applies until the first save.
	 */
	public static void saveAlertSound(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// The boolean goes into "prefs1" under "prefs17". The paired vibration flag sits under
		// "prefs18", and both are returned by loadAppSettings.
		edit.putBoolean("prefs17", paramData.getBooleanExtra("alert_sound", false));
		edit.commit();
	}

	/**
	 * Writes both live-pick values in one commit, each falling back to 5. The same two defaults
	 * are used when loadAppSettings reads "prefs58" and "prefs59".
	 */
	public static void saveLivePick(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs58", paramData.getIntExtra("live_pick_rating", 5));
		edit.putInt("prefs59", paramData.getIntExtra("live_pick_model_id", 5));
		edit.commit();
	}

	/**
	 * Stores the column and category layouts for each list view as strings joined with ";" through
	 * getStringFromIntArray. For example, {1,0} becomes "1;0". Every extra must be present,
	 * because the helper reads the array length directly. loadAppSettings reads the same keys back
	 * with its own default for each key.
	 */
	public static void saveDataTypePositions(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Keys "prefs138" to "prefs174" hold the normal layouts, one key per extra in the order
		// written here.
		edit.putString("prefs138", getStringFromIntArray(paramData.getIntArrayExtra("top20_market_category_position"), ";"));
		edit.putString("prefs139", getStringFromIntArray(paramData.getIntArrayExtra("top20_data_type_position"), ";"));
		edit.putString("prefs140", getStringFromIntArray(paramData.getIntArrayExtra("etf_type_position"), ";"));
		edit.putString("prefs141", getStringFromIntArray(paramData.getIntArrayExtra("etf_data_type_position"), ";"));
		edit.putString("prefs142", getStringFromIntArray(paramData.getIntArrayExtra("indices_constituent_type_position"), ";"));
		edit.putString("prefs143", getStringFromIntArray(paramData.getIntArrayExtra("indices_constituent_data_type_position"), ";"));
		edit.putString("prefs144", getStringFromIntArray(paramData.getIntArrayExtra("industry_constituent_type_position"), ";"));
		edit.putString("prefs145", getStringFromIntArray(paramData.getIntArrayExtra("industry_constituent_data_type_position"), ";"));
		edit.putString("prefs146", getStringFromIntArray(paramData.getIntArrayExtra("industry_top20_type_position"), ";"));
		edit.putString("prefs147", getStringFromIntArray(paramData.getIntArrayExtra("industry_top20_data_type_position"), ";"));
		edit.putString("prefs148", getStringFromIntArray(paramData.getIntArrayExtra("_52_week_high_low_position"), ";"));
		edit.putString("prefs149", getStringFromIntArray(paramData.getIntArrayExtra("_52_week_high_low_data_type_position"), ";"));
		edit.putString("prefs150", getStringFromIntArray(paramData.getIntArrayExtra("related_warrants_position"), ";"));
		edit.putString("prefs151", getStringFromIntArray(paramData.getIntArrayExtra("related_warrants_data_type_position"), ";"));
		edit.putString("prefs152", getStringFromIntArray(paramData.getIntArrayExtra("related_cbbcs_position"), ";"));
		edit.putString("prefs153", getStringFromIntArray(paramData.getIntArrayExtra("related_cbbcs_data_type_position"), ";"));
		edit.putString("prefs154", getStringFromIntArray(paramData.getIntArrayExtra("latest_search_data_type_position"), ";"));
		edit.putString("prefs155", getStringFromIntArray(paramData.getIntArrayExtra("a_share_latest_search_data_type_position"), ";"));
		edit.putString("prefs156", getStringFromIntArray(paramData.getIntArrayExtra("indices_regions_id"), ";"));
		edit.putString("prefs157", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_1_data_type_position"), ";"));
		edit.putString("prefs158", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_2_data_type_position"), ";"));
		edit.putString("prefs159", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_3_data_type_position"), ";"));
		edit.putString("prefs160", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_1_data_type_position_sh"), ";"));
		edit.putString("prefs161", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_2_data_type_position_sh"), ";"));
		edit.putString("prefs162", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_3_data_type_position_sh"), ";"));
		edit.putString("prefs163", getStringFromIntArray(paramData.getIntArrayExtra("related_securities_data_type_position"), ";"));
		edit.putString("prefs164", getStringFromIntArray(paramData.getIntArrayExtra("a_share_index_category_pos"), ";"));
		edit.putString("prefs165", getStringFromIntArray(paramData.getIntArrayExtra("a_share_index_data_type_pos"), ";"));
		edit.putString("prefs166", getStringFromIntArray(paramData.getIntArrayExtra("top_20_h_share_category_pos"), ";"));
		edit.putString("prefs167", getStringFromIntArray(paramData.getIntArrayExtra("top_20_h_share_date_type_pos"), ";"));
		edit.putString("prefs168", getStringFromIntArray(paramData.getIntArrayExtra("top_20_a_share_category_pos"), ";"));
		edit.putString("prefs169", getStringFromIntArray(paramData.getIntArrayExtra("top_20_a_share_date_type_pos"), ";"));
		edit.putString("prefs170", getStringFromIntArray(paramData.getIntArrayExtra("us_share_data_type_pos"), ";"));
		edit.putString("prefs171", getStringFromIntArray(paramData.getIntArrayExtra("top_20_sz_h_share_category_pos"), ";"));
		edit.putString("prefs172", getStringFromIntArray(paramData.getIntArrayExtra("top_20_sz_h_share_date_type_pos"), ";"));
		edit.putString("prefs173", getStringFromIntArray(paramData.getIntArrayExtra("top_20_sz_a_share_category_pos"), ";"));
		edit.putString("prefs174", getStringFromIntArray(paramData.getIntArrayExtra("top_20_sz_a_share_date_type_pos"), ";"));
		// From here on, the "_zoom" layouts follow the same order, each key exactly 37 above its
		// normal one. For example, "prefs138" pairs with "prefs175", and "prefs174" pairs with
		// "prefs211".
		edit.putString("prefs175", getStringFromIntArray(paramData.getIntArrayExtra("top20_market_category_position_zoom"), ";"));
		edit.putString("prefs176", getStringFromIntArray(paramData.getIntArrayExtra("top20_data_type_position_zoom"), ";"));
		edit.putString("prefs177", getStringFromIntArray(paramData.getIntArrayExtra("etf_type_position_zoom"), ";"));
		edit.putString("prefs178", getStringFromIntArray(paramData.getIntArrayExtra("etf_data_type_position_zoom"), ";"));
		edit.putString("prefs179", getStringFromIntArray(paramData.getIntArrayExtra("indices_constituent_type_position_zoom"), ";"));
		edit.putString("prefs180", getStringFromIntArray(paramData.getIntArrayExtra("indices_constituent_data_type_position_zoom"), ";"));
		edit.putString("prefs181", getStringFromIntArray(paramData.getIntArrayExtra("industry_constituent_type_position_zoom"), ";"));
		edit.putString("prefs182", getStringFromIntArray(paramData.getIntArrayExtra("industry_constituent_data_type_position_zoom"), ";"));
		edit.putString("prefs183", getStringFromIntArray(paramData.getIntArrayExtra("industry_top20_type_position_zoom"), ";"));
		edit.putString("prefs184", getStringFromIntArray(paramData.getIntArrayExtra("industry_top20_data_type_position_zoom"), ";"));
		edit.putString("prefs185", getStringFromIntArray(paramData.getIntArrayExtra("_52_week_high_low_position_zoom"), ";"));
		edit.putString("prefs186", getStringFromIntArray(paramData.getIntArrayExtra("_52_week_high_low_data_type_position_zoom"), ";"));
		edit.putString("prefs187", getStringFromIntArray(paramData.getIntArrayExtra("related_warrants_position_zoom"), ";"));
		edit.putString("prefs188", getStringFromIntArray(paramData.getIntArrayExtra("related_warrants_data_type_position_zoom"), ";"));
		edit.putString("prefs189", getStringFromIntArray(paramData.getIntArrayExtra("related_cbbcs_position_zoom"), ";"));
		edit.putString("prefs190", getStringFromIntArray(paramData.getIntArrayExtra("related_cbbcs_data_type_position_zoom"), ";"));
		edit.putString("prefs191", getStringFromIntArray(paramData.getIntArrayExtra("latest_search_data_type_position_zoom"), ";"));
		edit.putString("prefs192", getStringFromIntArray(paramData.getIntArrayExtra("a_share_latest_search_data_type_position_zoom"), ";"));
		edit.putString("prefs193", getStringFromIntArray(paramData.getIntArrayExtra("indices_regions_id_zoom"), ";"));
		edit.putString("prefs194", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_1_data_type_position_zoom"), ";"));
		edit.putString("prefs195", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_2_data_type_position_zoom"), ";"));
		edit.putString("prefs196", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_3_data_type_position_zoom"), ";"));
		edit.putString("prefs197", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_1_data_type_position_sh_zoom"), ";"));
		edit.putString("prefs198", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_2_data_type_position_sh_zoom"), ";"));
		edit.putString("prefs199", getStringFromIntArray(paramData.getIntArrayExtra("my_portfolio_3_data_type_position_sh_zoom"), ";"));
		edit.putString("prefs200", getStringFromIntArray(paramData.getIntArrayExtra("related_securities_data_type_position_zoom"), ";"));
		edit.putString("prefs201", getStringFromIntArray(paramData.getIntArrayExtra("a_share_index_category_pos_zoom"), ";"));
		edit.putString("prefs202", getStringFromIntArray(paramData.getIntArrayExtra("a_share_index_data_type_pos_zoom"), ";"));
		edit.putString("prefs203", getStringFromIntArray(paramData.getIntArrayExtra("top_20_h_share_category_pos_zoom"), ";"));
		edit.putString("prefs204", getStringFromIntArray(paramData.getIntArrayExtra("top_20_h_share_date_type_pos_zoom"), ";"));
		edit.putString("prefs205", getStringFromIntArray(paramData.getIntArrayExtra("top_20_a_share_category_pos_zoom"), ";"));
		edit.putString("prefs206", getStringFromIntArray(paramData.getIntArrayExtra("top_20_a_share_date_type_pos_zoom"), ";"));
		edit.putString("prefs207", getStringFromIntArray(paramData.getIntArrayExtra("us_share_data_type_pos_zoom"), ";"));
		edit.putString("prefs208", getStringFromIntArray(paramData.getIntArrayExtra("top_20_sz_h_share_category_pos_zoom"), ";"));
		edit.putString("prefs209", getStringFromIntArray(paramData.getIntArrayExtra("top_20_sz_h_share_date_type_pos_zoom"), ";"));
		edit.putString("prefs210", getStringFromIntArray(paramData.getIntArrayExtra("top_20_sz_a_share_category_pos_zoom"), ";"));
		edit.putString("prefs211", getStringFromIntArray(paramData.getIntArrayExtra("top_20_sz_a_share_date_type_pos_zoom"), ";"));
		// One commit covers all 74 keys, so the layouts are written together rather than key by
		// key.
		edit.commit();
	}

	/**
	 * As with the alert sound, a missing extra is saved as false, while loadAppSettings reads
	 * "prefs18" with a default of true.
	 */
	public static void saveAlertVibration(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putBoolean("prefs18", paramData.getBooleanExtra("alert_vibration", false));
		edit.commit();
	}

	/**
	 * Writes into the "prefs93" chart file and updates only the three main chart types.
	 * saveChartSettings writes the same keys but falls back to 1 where this method falls back to
	 * 0. "prefs101", "prefs111" and "prefs125" are also the prefixes of the indicator-row keys
	 * built by saveChartParams, so these three ints share their names' start with those rows.
	 */
	public static void saveMainChartTypes(Context context, TeletextIntent dataIntent) {
		Editor edit = context.getSharedPreferences("prefs93", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs101", dataIntent.getIntExtra("main_chart_type", 0));
		edit.putInt("prefs111", dataIntent.getIntExtra("futures_main_chart_type", 0));
		edit.putInt("prefs125", dataIntent.getIntExtra("forex_main_chart_type", 0));
		edit.commit();
	}

	/**
	 * "prefs21" is only read back on wide screens. On other screens loadAppSettings sets zoom to
	 * false whatever was saved.
	 */
	public static void saveZoom(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putBoolean("prefs21", paramData.getBooleanExtra("zoom", false));
		edit.commit();
	}

	/**
	 * Saves one cookie string per entry of AppUrls.allowedHosts, matching paramData by index.
	 * Index 0 goes to the bare key through saveCookie, and every other index goes to "prefs282"
	 * followed by that host's text. paramData[0] is read unconditionally, so at least one element
	 * is needed when any host is listed. For example, with three hosts and a two-element array,
	 * host 2 gets "". loadCookies reads them back in the same index order.
	 */
	public static void saveCookies(Context context, String[] paramData) {
		SharedPreferences prefs = context.getSharedPreferences("prefs281", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();

		for (int i = 0; i < AppUrls.allowedHosts.length; i++) {
			// Logs only the indices that have a matching element in paramData.
			if (i < paramData.length) {
				Util.logMessage("SAVEDCOOKIE", "cookies saved: " + i);
			}

			if (i == 0) {
				// the first cookie is stored under its own key
				edit.commit();
				saveCookie(context, paramData[i]);
				edit = prefs.edit();
			} else {
				// Hosts beyond the end of paramData are written as "", so a shorter array clears
				// their old cookies rather than leaving them in place.
				String value = "";
				if (i < paramData.length) {
					value = paramData[i];
				}
				edit.putString("prefs282" + AppUrls.allowedHosts[i], value);
			}
		}
		edit.commit();
	}

	public static void saveMarketOverviewPopUp(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// A missing extra is stored as -1, but loadAppSettings never reads "prefs68". It always
		// sets "market_overview_pop_up" to 0.
		edit.putInt("prefs68", paramData.getIntExtra("market_overview_pop_up", -1));
		edit.commit();
	}

	public static void saveAppVersionCode(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// loadAppSettings reads "prefs30" with a default of 19. A stored value below 19 sends it
		// into migrateOldSettings instead of loading the login fields. A missing extra here is
		// saved as 12, so a save without the extra makes the next load take that branch.
		edit.putInt("prefs30", paramData.getIntExtra("app_version_code", 12));
		edit.commit();
	}

	/**
	 * loadAppSettings reads "prefs34" with "19800101" as the default when nothing has been saved.
	 * The morning counterpart uses "prefs33" the same way.
	 */
	public static void saveMarketOverviewAfternoonDate(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// The string goes under "prefs34" in "prefs1" exactly as the extra holds it.
		edit.putString("prefs34", paramData.getStringExtra("market_overview_pop_up_afternoon_date"));
		edit.commit();
	}

	/**
	 * The string is stored under "prefs283" in "prefs1". loadAppSettings reads it back with "" as
	 * the default.
	 */
	public static void saveAppVersionName(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putString("prefs283", paramData.getStringExtra("app_version_name"));
		edit.commit();
	}

	/**
	 * Mirrors the afternoon-date save, using "prefs33", which loadAppSettings also defaults to
	 * "19800101".
	 */
	public static void saveMarketOverviewMorningDate(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putString("prefs33", paramData.getStringExtra("market_overview_pop_up_morning_date"));
		edit.commit();
	}

	/**
	 * The save default of 1 matches loadAppSettings' default for "prefs65".
	 */
	public static void saveBasicFundamentalStockCode(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs65", paramData.getIntExtra("basic_fundamental_stock_code", 1));
		edit.commit();
	}

	/**
	 * Stores a count-down value for each menu item in the list. Each value goes under "prefs268"
	 * followed by the item id, and the ids themselves go comma-joined under "prefs268". For ids
	 * [3,7], this writes "prefs2683", "prefs2687" and "3,7". The list extra must be present
	 * because its size is read directly.
	 */
	public static void saveMenuItemsCountDown(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		ArrayList<Integer> timer_menu_items_list = paramData.getIntegerArrayListExtra("menu_items_count_down_");

		StringBuilder localStringBuilder = new StringBuilder();
		for (int i = 0; i < timer_menu_items_list.size(); i++) {
			int id = timer_menu_items_list.get(i).intValue();

			// The per-item value is read from an extra whose name is "menu_items_count_down_" plus
			// the id. A missing one is stored as 0.
			edit.putLong("prefs268" + id, paramData.getLongExtra("menu_items_count_down_" + id, 0L));

			// The comma goes in before every id but the first, so the string has no leading or
			// trailing separator.
			if (localStringBuilder.length() > 0) {
				localStringBuilder.append(",");
			}
			localStringBuilder.append("" + id);
		}

		// loadAppSettings splits this on "," and reads each "prefs268"+id key, so the ids written
		// here and the per-id keys must stay in step.
		edit.putString("prefs268", localStringBuilder.toString());
		edit.commit();
	}

	public static void saveBasicFundamentalStockCodeAShare(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Both this save and loadAppSettings fall back to 600000 for "prefs66".
		edit.putInt("prefs66", paramData.getIntExtra("basic_fundamental_stock_code_a_share", 600000));
		edit.commit();
	}

	/**
	 * Joins the shortcut ids with ";", for example [503,0] becomes "503;0". An empty list stores
	 * "", which loadMenuShortcut replaces with its built-in shortcuts on the next load.
	 */
	public static void saveMenuShortcut(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer sb = new StringBuffer();
		ArrayList<Integer> menuShortCut = paramData.getIntegerArrayListExtra("menu_shortcut");
		for (int i = 0; i < menuShortCut.size(); i++) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(menuShortCut.get(i));
		}

		edit.putString("prefs36", sb.toString());
		edit.commit();
	}

	/**
	 * Writes into "prefs1" under "prefs281000". The timestamp from saveCmsBrokerageSaveDateTime
	 * goes to the adjacent key "prefs281001".
	 */
	public static void saveCmsBrokerage(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putString("prefs281000", paramData.getStringExtra("cms_brokerage"));
		edit.commit();
	}

	/**
	 * loadAppSettings reads "prefs85" back with the same false default.
	 */
	public static void saveMenuContainBasicQuote(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putBoolean("prefs85", paramData.getBooleanExtra("is_menu_contain_basic_quote", false));
		edit.commit();
	}

	/**
	 * A missing extra is stored as 0.
	 */
	public static void saveCmsBrokerageSaveDateTime(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putLong("prefs281001", paramData.getLongExtra("cms_brokerage_save_date_time", 0L));
		edit.commit();
	}

	/**
	 * Writes up to three portfolios to "prefs50" as one string. Each record is the id, the escaped
	 * name, T or F, and the comma-joined codes, and records are joined by "|". The last-update
	 * time goes to "prefs37" in the same commit. The "my_portfolio" list must be present, and it
	 * is sorted and pruned in place, so the caller's list changes too. loadMyPortfolioHk and
	 * loadGroupedMyPortfolioHk parse this format.
	 */
	public static void saveMyPortfolio(Context context, SearchHistoryIntent paramData) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();

		StringBuffer s = new StringBuffer();

		ArrayList<Portfolio> myPortfolio = paramData.getParcelableArrayListExtra("my_portfolio");

		// Sorting by id puts duplicate ids next to each other. The pruning loop below relies on
		// that, because it only compares each id with the one kept just before it.
		Collections.sort(myPortfolio, new Comparator<Portfolio>() {

			@Override
			public int compare(Portfolio lhs, Portfolio rhs) {
				return lhs.getIntExtra("my_portfolio_id", -1) - rhs.getIntExtra("my_portfolio_id", -1);
			}
		});

		// drop duplicated ids and ids outside the three slots
		if (myPortfolio.size() > 3) {
			// Only runs with more than three entries. For sorted ids [0,1,1,2,4], the second 1
			// equals currentId and 4 is at least 3, so both are removed. The i-- steps back so the
			// element that shifted into the removed slot is checked too, leaving [0,1,2].
			int currentId = -1;
			for (int i = 0; i < myPortfolio.size(); i++) {
				int id = myPortfolio.get(i).getIntExtra("my_portfolio_id", 0);
				if (id == currentId || id >= 3) {
					myPortfolio.remove(i);
					i--;
				} else {
					currentId = id;
				}
			}
		}

		// format: id;name;T|F;code,code,...  with portfolios separated by '|'
		for (int i = 0; i < myPortfolio.size() && i < 3; i++) {
			Portfolio portfolio = myPortfolio.get(i);

			s.append(portfolio.getIntExtra("my_portfolio_id", 0) + ";");
			// The name is escaped so it cannot break the "|" and ";" separators. "A|B;C" becomes
			// "Aprefs279Bprefs280C", and the loaders reverse it with the same two literals. The
			// name extra must be present, because replaceAll is called on it directly.
			s.append(portfolio.getStringExtra("my_portfolio_name").replaceAll("\\|", "prefs279")
					.replaceAll(";", "prefs280") + ";");
			s.append((portfolio.getBooleanExtra("my_portfolio_realtime", false) ? "T" : "F") + ";");
			ArrayList<Integer> stockIdList = portfolio.getIntegerArrayListExtra("my_portfolio_list");
			String stockIds = "";
			// Codes are joined with ",", for example [1,700] gives "1,700". An empty list leaves
			// the record ending in ";", as in "0;Name;F;". When split on load, that record yields
			// only three parts, so the loaders see no codes.
			for (Integer id : stockIdList) {
				if (stockIds.length() > 0) {
					stockIds += ",";
				}
				stockIds += id;
			}
			s.append(stockIds);

			// The "|" goes after every written record except the one at the list's last index.
			if (i + 1 != myPortfolio.size()) {
				s.append("|");
			}
		}

		Util.logMessage("DataStorage", "setMyPortfolio:" + s.toString());

		edit.putString("prefs50", s.toString());
		// When the caller gives no update time, the value already stored in "prefs37" is reused,
		// or the current offset time if none is stored. It is also put back into paramData, so the
		// caller sees the time that was written.
		if (paramData.getStringExtra("my_portfolio_last_update_time") == null) {
			paramData.putExtra("my_portfolio_last_update_time",
					sharedPreferences.getString("prefs37",
							DateFormats.timestampFormat.format(new Date(Util.currentTimeWithOffset()))));
		}
		edit.putString("prefs37", paramData.getStringExtra("my_portfolio_last_update_time"));
		edit.commit();
	}

	/**
	 * All eight calendar flags default to true, and the event type defaults to 0. loadAppSettings
	 * reads the same keys with the same defaults.
	 */
	public static void saveCalendarSettings(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putBoolean("prefs129", paramData.getBooleanExtra("calendar_hk_holiday", true));
		edit.putBoolean("prefs130", paramData.getBooleanExtra("calendar_cn_holiday", true));
		edit.putBoolean("prefs131", paramData.getBooleanExtra("calendar_us_holiday", true));
		edit.putBoolean("prefs132", paramData.getBooleanExtra("calendar_cn_econ_data", true));
		edit.putBoolean("prefs133", paramData.getBooleanExtra("calendar_us_econ_data", true));
		edit.putBoolean("prefs134", paramData.getBooleanExtra("calendar_eu_econ_data", true));
		edit.putBoolean("prefs135", paramData.getBooleanExtra("calendar_half_day_trade", true));
		edit.putBoolean("prefs136", paramData.getBooleanExtra("calendar_hkex_info", true));
		edit.putInt("prefs137", paramData.getIntExtra("calendar_event_type", 0));
		edit.commit();
	}

	/**
	 * Read back by loadAppSettings from "prefs256" with default 0.
	 */
	public static void saveMyPortfolioPageNo(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs256", paramData.getIntExtra("my_portfolio_page_no", 0));
		edit.commit();
	}

	/**
	 * Writes each indicator row of a chart as one string under the prefix followed by the row
	 * index. A row like {"5","10"} at index 0 with prefix "prefs101" becomes "prefs1010" = "5;10".
	 * The params array itself must not be null, because its length is read directly.
	 */
	private static void saveChartParams(String[][] params, Editor edit, String pref) {
		for (int i = 0; i < params.length; i++) {
			// A null or empty row is stored as the literal text "null", which loadChartSettings
			// turns back into a null row. An empty row therefore comes back as null, not as an
			// empty array.
			if (params[i] == null || params[i].length == 0) {
				edit.putString(pref + i, "null");
			} else {
				String value = "";
				// Values are joined with ";" and no separator follows the last one, so
				// loadChartSettings' split(";") restores the same count.
				for (int j = 0; j < params[i].length; j++) {
					value += params[i][j];
					if (j < params[i].length - 1) {
						value += ";";
					}
				}
				edit.putString(pref + i, value);
			}
		}
	}

	/**
	 * Read back by loadAppSettings from "prefs257" with default 0.
	 */
	public static void saveMyPortfolioPageNoSh(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs257", paramData.getIntExtra("my_portfolio_page_no_sh", 0));
		edit.commit();
	}

	/**
	 * Writes every chart setting into the "prefs93" file in one commit. That covers periods, chart
	 * types, volume flags, stock ids, selected index, main and sub chart types, and the indicator
	 * rows for the standard, futures and forex charts. The defaults used here for missing extras
	 * match loadChartSettings except for the three volume flags: they are saved as false but
	 * loaded with a default of true.
	 */
	public static void saveChartSettings(Context context, TeletextIntent dataIntent) {
		Editor edit = context.getSharedPreferences("prefs93", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs94", dataIntent.getIntExtra("chart_period_type", 0));
		edit.putInt("prefs94000", dataIntent.getIntExtra("chart_period_type_a_share", 20));
		edit.putInt("prefs95", dataIntent.getIntExtra("chart_type", 2));
		edit.putBoolean("prefs96", dataIntent.getBooleanExtra("is_display_volume", false));

		// "stock_id_us" ("prefs99000") is not written here. Only saveStockIds stores it.
		edit.putString("prefs97", dataIntent.getStringExtra("stock_id"));
		edit.putString("prefs98", dataIntent.getStringExtra("stock_id_sh"));

		edit.putInt("prefs99", dataIntent.getIntExtra("select_index", 0));

		// "prefs101", "prefs111" and "prefs125" get their int types here, and further down the
		// same names are used as prefixes for the indicator rows.
		edit.putInt("prefs101", dataIntent.getIntExtra("main_chart_type", 1));
		edit.putInt("prefs102", dataIntent.getIntExtra("sub_chart1_type", 1));
		edit.putInt("prefs103", dataIntent.getIntExtra("sub_chart2_type", 2));
		edit.putInt("prefs104", dataIntent.getIntExtra("sub_chart3_type", 3));

		edit.putInt("prefs105", dataIntent.getIntExtra("futures_chart_period_type", 0));
		edit.putInt("prefs105000", dataIntent.getIntExtra("futures_chart_period_type_a_share", 20));
		edit.putInt("prefs106", dataIntent.getIntExtra("futures_chart_type", 2));
		edit.putBoolean("prefs107", dataIntent.getBooleanExtra("futures_is_display_volume", false));
		edit.putString("prefs108", dataIntent.getStringExtra("stock_id_futures"));
		edit.putInt("prefs109", dataIntent.getIntExtra("futures_select_index", 0));

		edit.putInt("prefs111", dataIntent.getIntExtra("futures_main_chart_type", 1));
		edit.putInt("prefs112", dataIntent.getIntExtra("futures_sub_chart1_type", 1));
		edit.putInt("prefs113", dataIntent.getIntExtra("futures_sub_chart2_type", 2));
		edit.putInt("prefs114", dataIntent.getIntExtra("futures_sub_chart3_type", 3));

		edit.putBoolean("prefs115", dataIntent.getBooleanExtra("futures_after_hr", true));

		edit.putInt("prefs116", dataIntent.getIntExtra("us_chart_period_type", 20));
		edit.putInt("prefs117", dataIntent.getIntExtra("us_chart_type", 2));
		edit.putInt("prefs118", dataIntent.getIntExtra("us_main_chart_type", 1));

		edit.putInt("prefs119", dataIntent.getIntExtra("forex_chart_period_type", 7));
		edit.putInt("prefs119000", dataIntent.getIntExtra("forex_chart_period_type_a_share", 47));

		edit.putInt("prefs120", dataIntent.getIntExtra("forex_chart_type", 2));
		edit.putBoolean("prefs121", dataIntent.getBooleanExtra("forex_is_display_volume", false));
		edit.putString("prefs122", dataIntent.getStringExtra("stock_id_forex"));
		edit.putInt("prefs123", dataIntent.getIntExtra("forex_select_index", 0));

		edit.putInt("prefs125", dataIntent.getIntExtra("forex_main_chart_type", 1));
		edit.putInt("prefs126", dataIntent.getIntExtra("forex_sub_chart1_type", 2));
		edit.putInt("prefs127", dataIntent.getIntExtra("forex_sub_chart2_type", 3));
		edit.putInt("prefs128", dataIntent.getIntExtra("forex_sub_chart3_type", 5));

		// Each parameter extra must hold a String[][], because the cast fails on any other type.
		// Main charts are read back with 6 rows and sub charts with 14, so rows beyond those
		// counts are written but never loaded.
		saveChartParams((String[][]) dataIntent.getSerializableExtra("main_chart_para"), edit, "prefs101");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("sub_chart1_para"), edit, "prefs102");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("sub_chart2_para"), edit, "prefs103");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("sub_chart3_para"), edit, "prefs104");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("futures_main_chart_para"), edit, "prefs111");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("futures_sub_chart1_para"), edit, "prefs112");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("futures_sub_chart2_para"), edit, "prefs113");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("futures_sub_chart3_para"), edit, "prefs114");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("forex_main_chart_para"), edit, "prefs125");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("forex_sub_chart1_para"), edit, "prefs126");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("forex_sub_chart2_para"), edit, "prefs127");
		saveChartParams((String[][]) dataIntent.getSerializableExtra("forex_sub_chart3_para"), edit, "prefs128");

		edit.commit();
	}

	/**
	 * Stores the US portfolio page under "prefs258000", separate from "prefs258", which holds
	 * "last_quote".
	 */
	public static void saveMyPortfolioPageNoUs(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs258000", paramData.getIntExtra("my_portfolio_page_no_us", 0));
		edit.commit();
	}

	/**
	 * Writes only the five stock ids into "prefs93". This is the only save that sets "prefs99000",
	 * the US id.
	 */
	public static void saveStockIds(Context context, TeletextIntent dataIntent) {
		Editor edit = context.getSharedPreferences("prefs93", Context.MODE_PRIVATE).edit();
		edit.putString("prefs97", dataIntent.getStringExtra("stock_id"));
		edit.putString("prefs98", dataIntent.getStringExtra("stock_id_sh"));
		edit.putString("prefs99000", dataIntent.getStringExtra("stock_id_us"));
		edit.putString("prefs108", dataIntent.getStringExtra("stock_id_futures"));
		edit.putString("prefs122", dataIntent.getStringExtra("stock_id_forex"));
		edit.commit();
	}

	/**
	 * Uses the same record format as saveMyPortfolio, writing to "prefs51" with the update time in
	 * "prefs38". Ids read during pruning and writing default to -1. Each record is written inside
	 * its own try block. loadMyPortfolioSh and loadGroupedMyPortfolioCn parse the result.
	 */
	public static void saveMyPortfolioSh(Context context, SearchHistoryIntent paramData) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();

		StringBuffer s = new StringBuffer();

		ArrayList<Portfolio> myPortfolio = paramData.getParcelableArrayListExtra("my_portfolio_sh");

		Collections.sort(myPortfolio, new Comparator<Portfolio>() {

			@Override
			public int compare(Portfolio lhs, Portfolio rhs) {
				return lhs.getIntExtra("my_portfolio_id", -1) - rhs.getIntExtra("my_portfolio_id", -1);
			}
		});

		// Same pruning as the HK variant. After sorting, repeated ids and ids of 3 or more are
		// removed, but only when there are more than three entries.
		if (myPortfolio.size() > 3) {
			int currentId = -1;
			for (int i = 0; i < myPortfolio.size(); i++) {
				int id = myPortfolio.get(i).getIntExtra("my_portfolio_id", -1);
				if (id == currentId || id >= 3) {
					myPortfolio.remove(i);
					i--;
				} else {
					currentId = id;
				}
			}
		}

		for (int i = 0; i < myPortfolio.size() && i < 3; i++) {
			Portfolio portfolio = myPortfolio.get(i);

			// Any exception inside a record is swallowed. Whatever was appended before it stays in
			// the string, and the "|" below is still added.
			try {
				s.append(portfolio.getIntExtra("my_portfolio_id", -1) + ";");
				s.append(portfolio.getStringExtra("my_portfolio_name").replaceAll("\\|", "prefs279")
						.replaceAll(";", "prefs280") + ";");
				s.append((portfolio.getBooleanExtra("my_portfolio_realtime", false) ? "T" : "F") + ";");
				ArrayList<Integer> stockIdList = portfolio.getIntegerArrayListExtra("my_portfolio_list");
				String stockIds = "";
				for (Integer id : stockIdList) {
					if (stockIds.length() > 0) {
						stockIds += ",";
					}
					stockIds += id;
				}
				s.append(stockIds);
			} catch (Exception e) {
			}

			if (i + 1 != myPortfolio.size()) {
				s.append("|");
			}
		}
		Util.logMessage("DataStorage", "setMyPortfolio SH :" + s.toString());
		edit.putString("prefs51", s.toString());

		// Reuses the stored "prefs38" time or the current offset time when no update time is
		// supplied, and puts that time back into paramData.
		if (paramData.getStringExtra("a_share_my_portfolio_last_update_time") == null) {
			paramData.putExtra("a_share_my_portfolio_last_update_time",
					sharedPreferences.getString("prefs38",
							DateFormats.timestampFormat.format(new Date(Util.currentTimeWithOffset()))));
		}

		edit.putString("prefs38", paramData.getStringExtra("a_share_my_portfolio_last_update_time"));

		edit.commit();
	}

	public static void saveChinaQuoteCurrentPage(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs278", paramData.getIntExtra("china_quote_current_page", 0));
		edit.commit();
	}

	/**
	 * Same as saveMyPortfolioSh, except that the codes are read as strings. The result goes to
	 * "prefs52", with the update time in "prefs39". loadMyPortfolioUs and loadGroupedMyPortfolioUs
	 * parse it.
	 */
	public static void saveMyPortfolioUs(Context context, SearchHistoryIntent paramData) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();

		StringBuffer s = new StringBuffer();

		ArrayList<Portfolio> myPortfolio = paramData.getParcelableArrayListExtra("my_portfolio_us");

		Collections.sort(myPortfolio, new Comparator<Portfolio>() {

			@Override
			public int compare(Portfolio lhs, Portfolio rhs) {
				return lhs.getIntExtra("my_portfolio_id", -1) - rhs.getIntExtra("my_portfolio_id", -1);
			}
		});

		if (myPortfolio.size() > 3) {
			int currentId = -1;
			for (int i = 0; i < myPortfolio.size(); i++) {
				int id = myPortfolio.get(i).getIntExtra("my_portfolio_id", -1);
				if (id == currentId || id >= 3) {
					myPortfolio.remove(i);
					i--;
				} else {
					currentId = id;
				}
			}
		}

		for (int i = 0; i < myPortfolio.size() && i < 3; i++) {
			Portfolio portfolio = myPortfolio.get(i);

			try {
				s.append(portfolio.getIntExtra("my_portfolio_id", -1) + ";");
				s.append(portfolio.getStringExtra("my_portfolio_name").replaceAll("\\|", "prefs279")
						.replaceAll(";", "prefs280") + ";");
				s.append((portfolio.getBooleanExtra("my_portfolio_realtime", false) ? "T" : "F") + ";");
				// Codes here are strings, so a code containing "," or ";" would split apart on
				// load. The other two markets use integers.
				ArrayList<String> stockNumList = portfolio.getStringArrayListExtra("my_portfolio_list");
				String stockIds = "";
				for (String id : stockNumList) {
					if (stockIds.length() > 0) {
						stockIds += ",";
					}
					stockIds += id;
				}
				s.append(stockIds);
			} catch (Exception e) {
			}

			if (i + 1 != myPortfolio.size()) {
				s.append("|");
			}
		}
		Util.logMessage("DataStorage", "setMyPortfolio US :" + s.toString());
		edit.putString("prefs52", s.toString());

		// Falls back to the stored "prefs39" time, or the current offset time, and writes that
		// time into paramData as well.
		if (paramData.getStringExtra("us_my_portfolio_last_update_time") == null) {
			paramData.putExtra("us_my_portfolio_last_update_time",
					sharedPreferences.getString("prefs39",
							DateFormats.timestampFormat.format(new Date(Util.currentTimeWithOffset()))));
		}

		edit.putString("prefs39", paramData.getStringExtra("us_my_portfolio_last_update_time"));

		edit.commit();
	}

	/**
	 * Rates are joined with ";" through getStringFromDoubleArray, for example {7.8,1.0} becomes
	 * "7.8;1.0". loadAppSettings parses them back, defaulting to fourteen 1s.
	 */
	public static void saveCurrencyConverterRate(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putString("prefs275", paramData.getStringExtra("currency_converter_last_update"));
		edit.putString("prefs276", getStringFromDoubleArray(paramData.getDoubleArrayExtra("currency_converter_last_exchange_rate"), ";"));
		edit.commit();
	}

	/**
	 * Both ids are stored as given and read back by loadAppSettings with "" as the default.
	 */
	public static void saveNewsIds(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putString("prefs267", paramData.getStringExtra("news_headline_category_id"));
		edit.putString("prefs266", paramData.getStringExtra("news_content_news_id"));
		edit.commit();
	}

	/**
	 * The amount defaults to 1000.0 on both save and load. The order array is joined with ";".
	 * When that key is absent, loadAppSettings uses AppUrls.IndexSequence.indexSequence instead.
	 */
	public static void saveCurrencyConverterSettings(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs272", paramData.getIntExtra("currency_converter_against", 0));
		edit.putFloat("prefs274", paramData.getFloatExtra("currency_converter_value", 1000.0F));
		edit.putString("prefs273", getStringFromIntArray(paramData.getIntArrayExtra("currency_converter_order"), ";"));
		edit.commit();
	}

	public static void saveNewsFontSize(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// The save default of 3 matches the load default for "prefs55".
		edit.putInt("prefs55", paramData.getIntExtra("news_font_size", 3));
		edit.commit();
	}

	/**
	 * A missing extra is saved as 0, but loadAppSettings reads "prefs69" with a default of 1.
	 */
	public static void saveDataUpdateMode(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs69", paramData.getIntExtra("data_update_mode", 0));
		edit.commit();
	}

	/**
	 * Joins the page ids with ";". loadAppSettings splits them back, drops empty parts and falls
	 * back to [62] when nothing remains.
	 */
	public static void savePageStack(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer sb = new StringBuffer();

		ArrayList<Integer> pageStack = paramData.getIntegerArrayListExtra("page_stack");
		for (int i = 0; i < pageStack.size(); i++) {
			sb.append(pageStack.get(i));
			if (i + 1 != pageStack.size()) {
				sb.append(";");
			}
		}

		edit.putString("prefs35", sb.toString());
		edit.commit();
	}

	/**
	 * Read back from "prefs71" with the same false default.
	 */
	public static void saveDisplayRotateBox(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putBoolean("prefs71", paramData.getBooleanExtra("display_rotate_box", false));
		edit.commit();
	}

	/**
	 * The string goes under "prefs5". loadAppSettings only reads it back in the branch taken when
	 * the stored version code is at least 19.
	 */
	public static void savePassword(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putString("prefs5", paramData.getStringExtra("password"));
		edit.commit();
	}

	/**
	 * Stored under "prefs265", but loadAppSettings always sets "data_display_level" to 2 without
	 * reading this key.
	 */
	public static void saveDataDisplayLevel(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs265", paramData.getIntExtra("data_display_level", 0));
		edit.commit();
	}

	/**
	 * Read back from "prefs23" with the same false default.
	 */
	public static void savePriceAlertFacebookLike(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putBoolean("prefs23", paramData.getBooleanExtra("price_alert_facebook_like", false));
		edit.commit();
	}

	/**
	 * Both strings are stored together. loadAppSettings reads them with "" as the default.
	 */
	public static void saveDynamicPage(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putString("prefs27", paramData.getStringExtra("dynamic_page_url"));
		edit.putString("prefs28", paramData.getStringExtra("dynamic_page_type"));
		edit.commit();
	}

	/**
	 * Read back from "prefs24" with the same false default.
	 */
	public static void savePriceAlertAgreeReminder(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putBoolean("prefs24", paramData.getBooleanExtra("price_alert_agree_reminder", false));
		edit.commit();
	}

	/**
	 * Writes into the "prefs284" file, which also holds the token. loadTimestamp returns 0 when
	 * nothing is stored.
	 */
	public static void saveTimestamp(Context context, long time) {
		Editor edit = context.getSharedPreferences("prefs284", Context.MODE_PRIVATE).edit();
		edit.putLong("prefs286", time);
		edit.commit();
	}

	public static void saveQuotePeriodHiLo(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Both save and load default "prefs88" to 1.
		edit.putInt("prefs88", paramData.getIntExtra("quote_page_period_hi_lo", 1));
		edit.commit();
	}

	/**
	 * Stored in "prefs284" under "prefs285". loadAuthToken returns null, not "", when no token has
	 * been saved.
	 */
	public static void saveAuthToken(Context context, String token) {
		Editor edit = context.getSharedPreferences("prefs284", Context.MODE_PRIVATE).edit();
		edit.putString("prefs285", token);
		edit.commit();
	}

	/**
	 * Keeps only the first 600 ids in list order. A 650-item list stores items 0 to 599 joined
	 * with ";". The list extra must be present because its size is read directly.
	 */
	public static void saveReadCommentary(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer sb = new StringBuffer();

		ArrayList<String> readItems = paramData.getStringArrayListExtra("read_commentary");
		// The separator check uses the capped length, so no ";" follows the 600th item.
		int length = Math.min(readItems.size(), 600);
		for (int i = 0; i < length; i++) {
			sb.append(readItems.get(i));
			if (i + 1 != length) {
				sb.append(";");
			}
		}
		edit.putString("prefs78", sb.toString());
		edit.commit();
	}

	/**
	 * A missing extra is saved as 0, but loadAppSettings reads "prefs56" with a default of -1.
	 */
	public static void saveFinancialArticleScale(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs56", paramData.getIntExtra("financial_article_scale", 0));
		edit.commit();
	}

	public static void saveLatestReadNoticeBoxId(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// The string is stored under "prefs86". loadAppSettings defaults it to "-1".
		edit.putString("prefs86", paramData.getStringExtra("latest_read_notice_box_id"));
		edit.commit();
	}

	/**
	 * Uses key "prefs282" in the "prefs1" file for a boolean. The same key holds the first cookie
	 * in "prefs281", and the two never meet because they are in different files.
	 */
	public static void saveFinishWatchListTutorial(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putBoolean("prefs282", paramData.getBooleanExtra("finish_watch_list_tutorial", false));
		edit.commit();
	}

	/**
	 * Same capping as saveReadCommentary: only the first 600 entries are joined with ";" into
	 * "prefs57". loadAppSettings pads the loaded list with empty strings at the front, so those
	 * placeholders count toward the 600 on the next save.
	 */
	public static void saveReadNews(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer sb = new StringBuffer();

		ArrayList<String> readItems = paramData.getStringArrayListExtra("read_news");
		int length = Math.min(readItems.size(), 600);
		for (int i = 0; i < length; i++) {
			sb.append(readItems.get(i));
			if (i + 1 != length) {
				sb.append(";");
			}
		}
		edit.putString("prefs57", sb.toString());
		edit.commit();
	}

	/**
	 * The default of 2 matches loadAppSettings' default for "prefs81".
	 */
	public static void saveFontSize(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs81", paramData.getIntExtra("font_size", 2));
		edit.commit();
	}

	/**
	 * A missing extra is saved as 1, while loadAppSettings reads both keys with a default of
	 * 110000.
	 */
	public static void saveRelatedStockCodes(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs61", paramData.getIntExtra("related_warrant_stock_code", 1));
		edit.putInt("prefs62", paramData.getIntExtra("related_cbbc_stock_code", 1));
		edit.commit();
	}

	/**
	 * Builds the string by appending each value's default double text, putting the separator in
	 * before every value except the first. {7.8,1.0} gives "7.8;1.0", and an empty array gives "".
	 * The result is rebuilt by concatenation, so the cost grows with the square of the length.
	 */
	private static String getStringFromDoubleArray(double[] values, String separator) {
		String result = "";
		for (int i = 0; i < values.length; i++) {
			if (result.length() > 0) {
				result = result + separator;
			}
			result = result + values[i];
		}
		return result;
	}

	public static void saveForexPosition(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Read back from "prefs54" with the same default of 0.
		edit.putInt("prefs54", paramData.getIntExtra("forex_position", 0));
		edit.commit();
	}

	/**
	 * A missing extra is stored as 0. loadAppSettings reads "prefs10012" with the same default.
	 */
	public static void saveCmsGreyMarketDontShowToday(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putLong("prefs10012", paramData.getLongExtra("cms_grey_market_message_dont_show_today", 0L));
		edit.commit();
	}

	/**
	 * Same scheme as the double version. {0,2} with ";" gives "0;2", and an empty array gives "".
	 * On load, "" comes back as {0} because getIntArrayFromString parses the single empty part as
	 * 0.
	 */
	private static String getStringFromIntArray(int[] values, String separator) {
		String result = "";
		for (int i = 0; i < values.length; i++) {
			if (result.length() > 0) {
				result = result + separator;
			}
			result = result + values[i];
		}
		return result;
	}

	/**
	 * Stores two symbols in one commit. loadAppSettings reads both with "" as the default.
	 */
	public static void saveFutureIndexSymbols(Context context, SearchHistoryIntent paramData) {
		Editor localListEditor = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		localListEditor.putString("prefs73", paramData.getStringExtra("future_index_symbol"));
		localListEditor.putString("prefs76", paramData.getStringExtra("rt_future_index_symbol"));
		localListEditor.commit();
	}

	public static void saveCmsImageNoticeDontShowToday(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Stored under "prefs10011", a neighbour of the popup key "prefs10010" and the grey-market
		// key "prefs10012".
		edit.putLong("prefs10011", paramData.getLongExtra("cms_image_notice_dont_show_today", 0L));
		edit.commit();
	}

	// unparsable entries become 0.0
	private static double[] getDoubleArrayFromString(String value, String separator) {
		String[] parts = value.split(separator);
		double[] result = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				result[i] = Double.parseDouble(parts[i]);
			} catch (NumberFormatException e) {
				result[i] = 0.0;
			}
		}
		return result;
	}

	/**
	 * Joins the symbols with ";" into "prefs75". loadAppSettings drops any empty parts when it
	 * splits them back.
	 */
	public static void saveFutureLatestSearch(Context context, SearchHistoryIntent paramData) {
		Editor localListEditor = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		ArrayList<String> latestSearch = paramData.getStringArrayListExtra("future_latest_search");

		StringBuilder localStringBuilder = new StringBuilder("");
		for (String string : latestSearch) {
			if (localStringBuilder.length() > 0) {
				localStringBuilder.append(";");
			}
			localStringBuilder.append(string);
		}
		Util.logMessage("DataStorage", "setFutureLatestSearch: " + localStringBuilder.toString());
		localListEditor.putString("prefs75", localStringBuilder.toString());
		localListEditor.commit();
	}

	/**
	 * A missing extra is stored as 0.
	 */
	public static void saveCmsPopupHintsDontShowToday(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putLong("prefs10010", paramData.getLongExtra("cms_popup_hints_dont_show_today", 0L));
		edit.commit();
	}

	// always splits on ";"; unparsable entries become 0
	private static int[] getIntArrayFromString(String value, String separator) {
		String[] parts = value.split(";");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				result[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				result[i] = 0;
			}
		}
		return result;
	}

	/**
	 * Comma-joins the order of the grouped portfolio markets into "prefs293". An empty list stores
	 * "", which loadGroupMyPortfolioSequence replaces with HK, CN, US.
	 */
	public static void saveGroupMyPortfolioSequence(Context context, ArrayList<String> sequence) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		StringBuffer sb = new StringBuffer();
		Iterator<String> iterator = sequence.iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next());
			if (iterator.hasNext()) {
				sb.append(",");
			}
		}
		Util.logMessage("DataStorage", "set Group MyPortfolio Sequence : " + sb.toString());
		edit.putString("prefs293", sb.toString());
		edit.commit();
	}

	public static void saveRememberTradingPassword(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Read back nowhere in loadAppSettings. The stored flag stays in "prefs89".
		edit.putBoolean("prefs89", paramData.getBooleanExtra("remember_trading_password", false));
		edit.commit();
	}

	/**
	 * Returns "" when nothing is stored, so callers never get null from this key.
	 */
	public static String loadCookie(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs281", Context.MODE_PRIVATE);
		return prefs.getString("prefs282", "");
	}

	/**
	 * Writes a single grouped portfolio record to "prefs287" in the same id;name;T|F;codes format
	 * as the per-portfolio saves, without "|" or any id filtering. loadGroupedMyPortfolioHk calls
	 * it to store a merged record the first time it runs.
	 */
	public static void saveGroupedMyPortfolioHk(Context context, Portfolio portfolio) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer s = new StringBuffer();

		s.append(portfolio.getIntExtra("my_portfolio_id", 0) + ";");
		s.append(portfolio.getStringExtra("my_portfolio_name").replaceAll("\\|", "prefs279")
				.replaceAll(";", "prefs280") + ";");
		s.append((portfolio.getBooleanExtra("my_portfolio_realtime", false) ? "T" : "F") + ";");
		ArrayList<Integer> stockIdList = portfolio.getIntegerArrayListExtra("my_portfolio_list");
		String stockIds = "";
		for (Integer id : stockIdList) {
			if (stockIds.length() > 0) {
				stockIds += ",";
			}
			stockIds += id;
		}
		s.append(stockIds);

		Util.logMessage("DataStorage", "set Grouped MyPortfolio:" + s.toString());

		edit.putString("prefs287", s.toString());
		edit.commit();
	}

	public static void saveRememberUserId(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// A missing extra is saved as false, while loadAppSettings reads "prefs9" with a default
		// of true.
		edit.putBoolean("prefs9", paramData.getBooleanExtra("remember_user_id", false));
		edit.commit();
	}

	/**
	 * Returns one string for each entry of AppUrls.allowedHosts, in the same order saveCookies
	 * used. Index 0 comes from loadCookie and the others from the host-suffixed keys. Hosts never
	 * saved come back as "", so the array never holds null.
	 */
	public static String[] loadCookies(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs281", Context.MODE_PRIVATE);

		int length = AppUrls.allowedHosts.length;
		String[] cookies = new String[length];
		for (int i = 0; i < length; i++) {
			if (i == 0) {
				cookies[i] = loadCookie(context);
			} else {
				cookies[i] = prefs.getString("prefs282" + AppUrls.allowedHosts[i], "");
			}
		}
		return cookies;
	}

	/**
	 * Same as saveGroupedMyPortfolioHk but for "prefs288". The code list is read as integers.
	 */
	public static void saveGroupedMyPortfolioCn(Context context, Portfolio portfolio) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer s = new StringBuffer();

		s.append(portfolio.getIntExtra("my_portfolio_id", 0) + ";");
		s.append(portfolio.getStringExtra("my_portfolio_name").replaceAll("\\|", "prefs279")
				.replaceAll(";", "prefs280") + ";");
		s.append((portfolio.getBooleanExtra("my_portfolio_realtime", false) ? "T" : "F") + ";");
		ArrayList<Integer> stockIdList = portfolio.getIntegerArrayListExtra("my_portfolio_list");
		String stockIds = "";
		for (Integer id : stockIdList) {
			// codes are stored as positive numbers
			if (id.intValue() < 0) {
				// A code of -600000 is written as 600000, so the stored list only holds
				// non-negative values.
				id = id.intValue() * -1;
			}
			if (stockIds.length() > 0) {
				stockIds += ",";
			}
			stockIds += id;
		}
		s.append(stockIds);

		Util.logMessage("DataStorage", "set Grouped MyPortfolio:" + s.toString());

		edit.putString("prefs288", s.toString());
		edit.commit();
	}

	public static void saveRequestPermissionLocation(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Read back from "prefs20" with the same false default.
		edit.putBoolean("prefs20", paramData.getBooleanExtra("request_permission_location", false));
		edit.commit();
	}

	/**
	 * Builds a new TeletextIntent from the "prefs93" file. Scalar settings get fixed defaults, and
	 * the indicator rows are rebuilt by splitting each stored string on ";". Main charts read 6
	 * rows and sub charts read 14. Rows that were never saved fall back to
	 * ChartUrls.indicatorDefaults or ChartUrls.indicatorPeriods at the same index, so those arrays
	 * need at least 6 and 14 elements.
	 */
	public static TeletextIntent loadChartSettings(Context context) {
		TeletextIntent dataIntent = new TeletextIntent();
		SharedPreferences prefs = context.getSharedPreferences("prefs93", Context.MODE_PRIVATE);

		dataIntent.putExtra("chart_period_type", prefs.getInt("prefs94", 0));
		dataIntent.putExtra("chart_period_type_a_share", prefs.getInt("prefs94000", 20));
		dataIntent.putExtra("chart_type", prefs.getInt("prefs95", 2));
		// The volume flags default to true here, while saveChartSettings writes false for a
		// missing extra.
		dataIntent.putExtra("is_display_volume", prefs.getBoolean("prefs96", true));

		dataIntent.putExtra("stock_id", prefs.getString("prefs97", "HSI"));
		dataIntent.putExtra("stock_id_sh", prefs.getString("prefs98", "600000"));
		dataIntent.putExtra("stock_id_us", prefs.getString("prefs99000", "IBM"));

		dataIntent.putExtra("select_index", prefs.getInt("prefs99", 0));

		dataIntent.putExtra("main_chart_type", prefs.getInt("prefs101", 1));
		dataIntent.putExtra("sub_chart1_type", prefs.getInt("prefs102", 1));
		dataIntent.putExtra("sub_chart2_type", prefs.getInt("prefs103", 2));
		dataIntent.putExtra("sub_chart3_type", prefs.getInt("prefs104", 3));

		dataIntent.putExtra("futures_chart_period_type", prefs.getInt("prefs105", 0));
		dataIntent.putExtra("futures_chart_period_type_a_share", prefs.getInt("prefs105000", 20));
		dataIntent.putExtra("futures_chart_type", prefs.getInt("prefs106", 2));
		dataIntent.putExtra("futures_is_display_volume", prefs.getBoolean("prefs107", true));
		dataIntent.putExtra("stock_id_futures", prefs.getString("prefs108", "221000"));
		dataIntent.putExtra("futures_select_index", prefs.getInt("prefs109", 0));

		dataIntent.putExtra("futures_main_chart_type", prefs.getInt("prefs111", 1));
		dataIntent.putExtra("futures_sub_chart1_type", prefs.getInt("prefs112", 1));
		dataIntent.putExtra("futures_sub_chart2_type", prefs.getInt("prefs113", 2));
		dataIntent.putExtra("futures_sub_chart3_type", prefs.getInt("prefs114", 3));

		dataIntent.putExtra("futures_after_hr", prefs.getBoolean("prefs115", true));

		dataIntent.putExtra("us_chart_period_type", prefs.getInt("prefs116", 20));
		dataIntent.putExtra("us_chart_type", prefs.getInt("prefs117", 2));
		dataIntent.putExtra("us_main_chart_type", prefs.getInt("prefs118", 1));

		dataIntent.putExtra("forex_chart_period_type", prefs.getInt("prefs119", 7));
		dataIntent.putExtra("forex_chart_period_type_a_share", prefs.getInt("prefs119000", 47));

		dataIntent.putExtra("forex_chart_type", prefs.getInt("prefs120", 2));
		dataIntent.putExtra("forex_is_display_volume", prefs.getBoolean("prefs121", true));
		dataIntent.putExtra("stock_id_forex", prefs.getString("prefs122", "900201"));
		dataIntent.putExtra("forex_select_index", prefs.getInt("prefs123", 0));

		dataIntent.putExtra("forex_main_chart_type", prefs.getInt("prefs125", 1));
		dataIntent.putExtra("forex_sub_chart1_type", prefs.getInt("prefs126", 2));
		dataIntent.putExtra("forex_sub_chart2_type", prefs.getInt("prefs127", 3));
		dataIntent.putExtra("forex_sub_chart3_type", prefs.getInt("prefs128", 5));

		// Row i is read from "prefs101" followed by i, for example "prefs1013" for row 3. A stored
		// "5;10" becomes {"5","10"}.
		String[][] mainChartPara = new String[6][];
		for (int i = 0; i < 6; i++) {
			String tmp = prefs.getString("prefs101" + i, ChartUrls.indicatorDefaults[i]);
			// The "null" marker written by saveChartParams, or a null default, produces a null
			// row. Consumers of these arrays have to handle null rows.
			if (tmp == null || tmp.equals("null")) {
				mainChartPara[i] = null;
			} else {
				String[] t = tmp.split(";");
				mainChartPara[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					mainChartPara[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("main_chart_para", mainChartPara);

		// Sub-chart rows use the same scheme over 14 indices, so "prefs102" with row 13 reads
		// "prefs10213".
		String[][] subChart1Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs102" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subChart1Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subChart1Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subChart1Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("sub_chart1_para", subChart1Para);

		String[][] subChart2Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs103" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subChart2Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subChart2Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subChart2Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("sub_chart2_para", subChart2Para);

		String[][] subChart3Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs104" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subChart3Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subChart3Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subChart3Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("sub_chart3_para", subChart3Para);

		// The futures and forex blocks that follow repeat the same decoding, only with their own
		// prefixes and extra names.
		String[][] mainFuturesChartPara = new String[6][];
		for (int i = 0; i < 6; i++) {
			String tmp = prefs.getString("prefs111" + i, ChartUrls.indicatorDefaults[i]);
			if (tmp == null || tmp.equals("null")) {
				mainFuturesChartPara[i] = null;
			} else {
				String[] t = tmp.split(";");
				mainFuturesChartPara[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					mainFuturesChartPara[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("futures_main_chart_para", mainFuturesChartPara);

		String[][] subFuturesChart1Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs112" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subFuturesChart1Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subFuturesChart1Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subFuturesChart1Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("futures_sub_chart1_para", subFuturesChart1Para);

		String[][] subFuturesChart2Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs113" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subFuturesChart2Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subFuturesChart2Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subFuturesChart2Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("futures_sub_chart2_para", subFuturesChart2Para);

		String[][] subFuturesChart3Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs114" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subFuturesChart3Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subFuturesChart3Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subFuturesChart3Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("futures_sub_chart3_para", subFuturesChart3Para);

		// Forex main chart rows come from "prefs125" followed by the index, with the same 6-row
		// default source as the other main charts.
		String[][] mainForexChartPara = new String[6][];
		for (int i = 0; i < 6; i++) {
			String tmp = prefs.getString("prefs125" + i, ChartUrls.indicatorDefaults[i]);
			if (tmp == null || tmp.equals("null")) {
				mainForexChartPara[i] = null;
			} else {
				String[] t = tmp.split(";");
				mainForexChartPara[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					mainForexChartPara[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("forex_main_chart_para", mainForexChartPara);

		String[][] subForexChart1Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs126" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subForexChart1Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subForexChart1Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subForexChart1Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("forex_sub_chart1_para", subForexChart1Para);

		String[][] subForexChart2Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs127" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subForexChart2Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subForexChart2Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subForexChart2Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("forex_sub_chart2_para", subForexChart2Para);

		String[][] subForexChart3Para = new String[14][];
		for (int i = 0; i < 14; i++) {
			String tmp = prefs.getString("prefs128" + i, ChartUrls.indicatorPeriods[i]);
			if (tmp == null || tmp.equals("null")) {
				subForexChart3Para[i] = null;
			} else {
				String[] t = tmp.split(";");
				subForexChart3Para[i] = new String[t.length];
				for (int j = 0; j < t.length; j++) {
					subForexChart3Para[i][j] = t[j];
				}
			}
		}
		dataIntent.putExtra("forex_sub_chart3_para", subForexChart3Para);

		return dataIntent;
	}

	/**
	 * Same as the other grouped saves but with string codes, stored in "prefs289".
	 */
	public static void saveGroupedMyPortfolioUs(Context context, Portfolio portfolio) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer s = new StringBuffer();

		s.append(portfolio.getIntExtra("my_portfolio_id", 0) + ";");
		s.append(portfolio.getStringExtra("my_portfolio_name").replaceAll("\\|", "prefs279")
				.replaceAll(";", "prefs280") + ";");
		s.append((portfolio.getBooleanExtra("my_portfolio_realtime", false) ? "T" : "F") + ";");
		ArrayList<String> stockNumList = portfolio.getStringArrayListExtra("my_portfolio_list");
		String stockIds = "";
		for (String id : stockNumList) {
			if (stockIds.length() > 0) {
				stockIds += ",";
			}
			stockIds += id;
		}
		s.append(stockIds);

		Util.logMessage("DataStorage", "set Grouped MyPortfolio US:" + s.toString());

		edit.putString("prefs289", s.toString());
		edit.commit();
	}

	public static void saveRequestPermissionStorage(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Read back from "prefs19" with the same false default.
		edit.putBoolean("prefs19", paramData.getBooleanExtra("request_permission_storage", false));
		edit.commit();
	}

	/**
	 * Returns 0 when no timestamp has been saved.
	 */
	public static long loadTimestamp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs284", Context.MODE_PRIVATE);
		return prefs.getLong("prefs286", 0L);
	}

	public static void saveHkdQuotePeriod(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putString("prefs277", paramData.getStringExtra("hkd_quote_period"));
		edit.commit();
	}

	/**
	 * Joins the history with ";" into "prefs45". Because the items are strings, any item
	 * containing ";" would come back split.
	 */
	public static void saveSearchHistory(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer sb = new StringBuffer();

		ArrayList<String> searchHistory = paramData.getStringArrayListExtra("search_history");
		for (int i = 0; i < searchHistory.size(); i++) {
			sb.append(searchHistory.get(i));
			if (i + 1 != searchHistory.size()) {
				sb.append(";");
			}
		}
		edit.putString("prefs45", sb.toString());
		edit.commit();
	}

	/**
	 * Returns null when no token is stored, unlike loadCookie, which returns "".
	 */
	public static String loadAuthToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs284", Context.MODE_PRIVATE);
		return prefs.getString("prefs285", null);
	}

	/**
	 * Stored under "prefs296". loadAppSettings defaults it to "D".
	 */
	public static void saveHkidrClientType(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putString("prefs296", paramData.getStringExtra("hkidr_client_type"));
		edit.commit();
	}

	/**
	 * Missing extras are written as 0 here, including the keys for which saveChartSettings and
	 * loadChartSettings use 20 or 47.
	 */
	public static void saveChartPeriodTypes(Context context, TeletextIntent dataIntent) {
		Editor edit = context.getSharedPreferences("prefs93", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs94", dataIntent.getIntExtra("chart_period_type", 0));
		edit.putInt("prefs94000", dataIntent.getIntExtra("chart_period_type_a_share", 0));
		edit.putInt("prefs105", dataIntent.getIntExtra("futures_chart_period_type", 0));
		edit.putInt("prefs105000", dataIntent.getIntExtra("futures_chart_period_type_a_share", 0));
		edit.putInt("prefs119", dataIntent.getIntExtra("forex_chart_period_type", 0));
		edit.putInt("prefs119000", dataIntent.getIntExtra("forex_chart_period_type_a_share", 0));
		edit.commit();
	}

	/**
	 * Returns the single HK grouped portfolio. On first use, when "prefs287" is empty, it builds
	 * one with id 0 and the default name from the codes of up to three records in "prefs50". It
	 * then stores that through saveGroupedMyPortfolioHk, so later calls parse "prefs287" instead.
	 */
	public static Portfolio loadGroupedMyPortfolioHk(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		String groupedMyPortfolioData = prefs.getString("prefs287", "");
		Util.logMessage("DataStorage", "groupedMyPortfolioData HK:" + groupedMyPortfolioData);

		Portfolio myPortfolio = new Portfolio();

		if (groupedMyPortfolioData.isEmpty()) {
			// no grouped data yet: merge the codes of the separate portfolios and store the result
			myPortfolio.putExtra("my_portfolio_id", 0);
			myPortfolio.putExtra("my_portfolio_name", context.getString(R.string.portfolio_default_name));

			String portfolioData = prefs.getString("prefs50", "");
			if (portfolioData.isEmpty()) {
				myPortfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
			} else {
				// For "0;A;F;1,2|1;B;F;2,5", the merged list is [1,2,2,5]. Duplicates are kept in
				// this path. Records with no codes split into three parts and contribute nothing.
				String[] portfolioIds = portfolioData.split("\\|");
				ArrayList<Integer> codeList = new ArrayList<Integer>();
				for (int i = 0; i < 3; i++) {
					if (i < portfolioIds.length && portfolioIds[i].length() > 0) {
						String portfolioDataSplitted[] = portfolioIds[i].split(";");
						if (portfolioDataSplitted.length > 3) {
							String stockIds[] = portfolioDataSplitted[3].split(",");
							for (String id : stockIds) {
								codeList.add(Integer.parseInt(id));
							}
						}
					}
				}
				myPortfolio.putIntegerArrayListExtra("my_portfolio_list", codeList);
			}
			// The realtime flag was never set on this new portfolio, so the stored record gets "F"
			// from the save's false default.
			saveGroupedMyPortfolioHk(context, myPortfolio);

		} else {
			ArrayList<Integer> codeList = new ArrayList<Integer>();

			// For "0;Aprefs279B;T;1,2,1", the name becomes "A|B" and realtime becomes true. The
			// replacement text "\\|" yields a plain "|", because a backslash escapes the next
			// character in replaceAll.
			String[] groupedMyPortfolioDataSplit = groupedMyPortfolioData.split(";");
			myPortfolio.putExtra("my_portfolio_id", Integer.parseInt(groupedMyPortfolioDataSplit[0]));
			myPortfolio.putExtra("my_portfolio_name", groupedMyPortfolioDataSplit[1].replaceAll("prefs279",
					"\\|").replaceAll("prefs280", ";"));
			myPortfolio.putExtra("my_portfolio_realtime", groupedMyPortfolioDataSplit[2].equalsIgnoreCase("T"));
			if (groupedMyPortfolioDataSplit.length > 3) {
				String stockIds[] = groupedMyPortfolioDataSplit[3].split(",");
				for (String id : stockIds) {
					// Codes already in the list are skipped, so "1,2,1" loads as [1,2].
					if (!codeList.contains(Integer.parseInt(id))) {
						codeList.add(Integer.parseInt(id));
					}
				}
			}
			myPortfolio.putIntegerArrayListExtra("my_portfolio_list", codeList);
		}

		return myPortfolio;
	}

	public static void saveHkidrAgree(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Stored under "prefs297". loadAppSettings defaults it to "N".
		edit.putString("prefs297", paramData.getStringExtra("hkidr_agree"));
		edit.commit();
	}

	/**
	 * Missing extras are written as 0, while loadChartSettings defaults all three keys to 2.
	 */
	public static void saveChartTypes(Context context, TeletextIntent dataIntent) {
		Editor edit = context.getSharedPreferences("prefs93", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs95", dataIntent.getIntExtra("chart_type", 0));
		edit.putInt("prefs106", dataIntent.getIntExtra("futures_chart_type", 0));
		edit.putInt("prefs120", dataIntent.getIntExtra("forex_chart_type", 0));
		edit.commit();
	}

	/**
	 * Same flow as loadGroupedMyPortfolioHk, using "prefs288" and falling back to the A-share
	 * records in "prefs51". Negative codes are made positive when parsing the stored grouped
	 * record, but not in the first-use merge.
	 */
	public static Portfolio loadGroupedMyPortfolioCn(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		String groupedMyPortfolioData = prefs.getString("prefs288", "");
		Util.logMessage("DataStorage", "groupedMyPortfolioData CN:" + groupedMyPortfolioData);

		Portfolio myPortfolio = new Portfolio();

		if (groupedMyPortfolioData.isEmpty()) {
			// no grouped data yet: merge the codes of the separate portfolios and store the result
			myPortfolio.putExtra("my_portfolio_id", 0);
			myPortfolio.putExtra("my_portfolio_name", context.getString(R.string.portfolio_default_name));

			String portfolioData = prefs.getString("prefs51", "");
			if (portfolioData.isEmpty()) {
				myPortfolio.putStringArrayListExtra("my_portfolio_list", new ArrayList<String>());
			} else {
				String[] portfolioIds = portfolioData.split("\\|");
				ArrayList<Integer> codeList = new ArrayList<Integer>();
				for (int i = 0; i < 3; i++) {
					if (i < portfolioIds.length && portfolioIds[i].length() > 0) {
						String portfolioDataSplitted[] = portfolioIds[i].split(";");
						if (portfolioDataSplitted.length > 3) {
							String stockIds[] = portfolioDataSplitted[3].split(",");
							for (String id : stockIds) {
								codeList.add(Integer.parseInt(id));
							}
						}
					}
				}
				myPortfolio.putIntegerArrayListExtra("my_portfolio_list", codeList);
			}
			saveGroupedMyPortfolioCn(context, myPortfolio);

		} else {
			ArrayList<Integer> codeList = new ArrayList<Integer>();

			String[] groupedMyPortfolioDataSplit = groupedMyPortfolioData.split(";");
			myPortfolio.putExtra("my_portfolio_id", Integer.parseInt(groupedMyPortfolioDataSplit[0]));
			myPortfolio.putExtra("my_portfolio_name", groupedMyPortfolioDataSplit[1].replaceAll("prefs279",
					"\\|").replaceAll("prefs280", ";"));
			myPortfolio.putExtra("my_portfolio_realtime", groupedMyPortfolioDataSplit[2].equalsIgnoreCase("T"));
			if (groupedMyPortfolioDataSplit.length > 3) {
				String stockIds[] = groupedMyPortfolioDataSplit[3].split(",");
				for (String id : stockIds) {
					// A stored "-600000" becomes 600000 before the duplicate check, so -600000 and
					// 600000 count as one code.
					int id_n = Integer.parseInt(id);
					if (id_n < 0) {
						id_n *= -1;
					}
					if (!codeList.contains(id_n)) {
						codeList.add(id_n);
					}
				}
			}
			myPortfolio.putIntegerArrayListExtra("my_portfolio_list", codeList);
		}
		return myPortfolio;
	}

	public static void saveHomeSelectedTab(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// The default of 10 matches loadAppSettings' default for "prefs31".
		edit.putInt("prefs31", paramData.getIntExtra("home_selected_tab", 10));
		edit.commit();
	}

	public static void saveOneTimeControl(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Read back from "prefs77" with the same default of 0.
		edit.putInt("prefs77", paramData.getIntExtra("one_time_control", 0));
		edit.commit();
	}

	/**
	 * Same flow as the HK version but with string codes. The first-use merge reads "prefs52", and
	 * later reads use "prefs289". Duplicate codes are only dropped when parsing the stored grouped
	 * record.
	 */
	public static Portfolio loadGroupedMyPortfolioUs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		String groupedMyPortfolioData = prefs.getString("prefs289", "");
		Util.logMessage("DataStorage", "groupedMyPortfolioData US:" + groupedMyPortfolioData);

		Portfolio myPortfolio = new Portfolio();

		if (groupedMyPortfolioData.isEmpty()) {
			// no grouped data yet: merge the codes of the separate portfolios and store the result
			myPortfolio.putExtra("my_portfolio_id", 0);
			myPortfolio.putExtra("my_portfolio_name", context.getString(R.string.portfolio_default_name));

			String portfolioData = prefs.getString("prefs52", "");
			if (portfolioData.isEmpty()) {
				myPortfolio.putStringArrayListExtra("my_portfolio_list", new ArrayList<String>());
			} else {
				String[] portfolioIds = portfolioData.split("\\|");
				ArrayList<String> codeList = new ArrayList<String>();
				for (int i = 0; i < 3; i++) {
					if (i < portfolioIds.length && portfolioIds[i].length() > 0) {
						String portfolioDataSplitted[] = portfolioIds[i].split(";");
						if (portfolioDataSplitted.length > 3) {
							String stockIds[] = portfolioDataSplitted[3].split(",");
							for (String id : stockIds) {
								codeList.add(id);
							}
						}
					}
				}
				myPortfolio.putStringArrayListExtra("my_portfolio_list", codeList);
			}
			saveGroupedMyPortfolioUs(context, myPortfolio);

		} else {
			ArrayList<String> codeList = new ArrayList<String>();

			String[] groupedMyPortfolioDataSplit = groupedMyPortfolioData.split(";");
			myPortfolio.putExtra("my_portfolio_id", Integer.parseInt(groupedMyPortfolioDataSplit[0]));
			myPortfolio.putExtra("my_portfolio_name", groupedMyPortfolioDataSplit[1].replaceAll("prefs279",
					"\\|").replaceAll("prefs280", ";"));
			myPortfolio.putExtra("my_portfolio_realtime", groupedMyPortfolioDataSplit[2].equalsIgnoreCase("T"));
			if (groupedMyPortfolioDataSplit.length > 3) {
				String stockIds[] = groupedMyPortfolioDataSplit[3].split(",");
				for (String id : stockIds) {
					if (!codeList.contains(id)) {
						codeList.add(id);
					}
				}
			}
			myPortfolio.putStringArrayListExtra("my_portfolio_list", codeList);
		}
		return myPortfolio;
	}

	public static void saveIndicesAutoFlip(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Both save and load default "prefs32" to -1.
		edit.putInt("prefs32", paramData.getIntExtra("indices_auto_flip", -1));
		edit.commit();
	}

	public static void saveShowHkquoteAnimation(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Read back from "prefs79" with the same false default.
		edit.putBoolean("prefs79", paramData.getBooleanExtra("show_hkquote_animation", false));
		edit.commit();
	}

	/**
	 * Returns the stored comma-separated order, or HK, CN, US when nothing is stored. The list is
	 * rebuilt on each call, so changing it does not affect what is stored.
	 */
	public static ArrayList<String> loadGroupMyPortfolioSequence(Context context) {
		String sequence = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).getString("prefs293", "");
		ArrayList<String> list = new ArrayList<String>();
		if (sequence.isEmpty()) {
			list.addAll(Arrays.asList(new String[] { "HK", "CN", "US" }));
		} else {
			String[] items = sequence.split(",");
			for (int i = 0; i < items.length; i++) {
				list.add(items[i]);
			}
		}
		Util.logMessage("DataStorage", "get Group MyPortfolio Sequence : " + list.toString());
		return list;
	}

	public static void saveFuturesAfterHr(Context context, TeletextIntent dataIntent) {
		Editor edit = context.getSharedPreferences("prefs93", Context.MODE_PRIVATE).edit();
		// Only the after-hours flag is written. A missing extra is stored as true, matching
		// loadChartSettings' default.
		edit.putBoolean("prefs115", dataIntent.getBooleanExtra("futures_after_hr", true));

		edit.commit();
	}

	public static void saveSkipLoginDisclaimer(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Read back from "prefs295" with the same false default.
		edit.putBoolean("prefs295", paramData.getBooleanExtra("skip_login_disclaimer", false));
		edit.commit();
	}

	/**
	 * Puts the shortcut list into the paramData passed in instead of returning it. loadAppSettings
	 * calls it after setting up the page stack. Empty parts from split are skipped, so an empty
	 * stored value yields an empty list and the built-in defaults.
	 */
	public static void loadMenuShortcut(Context context, SearchHistoryIntent paramData) {
		SharedPreferences prefs = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);

		ArrayList<Integer> menuShortCut = new ArrayList<Integer>();
		String[] strMenuShortCut = prefs.getString("prefs36", "").split(";");
		for (int i = 0; i < strMenuShortCut.length; i++) {
			if (!strMenuShortCut[i].equals("")) {
				menuShortCut.add(Integer.parseInt(strMenuShortCut[i]));
			}
		}

		if (menuShortCut.isEmpty()) {
			// The default list depends on MainActivity.shortcutCount: five fixed ids when it
			// equals 5, otherwise four. Any other count still gets the four-id list.
			if (MainActivity.shortcutCount == 5) {
				menuShortCut.add(503);
				menuShortCut.add(516);
				menuShortCut.add(0);
				menuShortCut.add(19);
				menuShortCut.add(5);
			} else {
				menuShortCut.add(2);
				menuShortCut.add(1);
				menuShortCut.add(0);
				menuShortCut.add(19);
			}
		}
		paramData.putExtra("menu_shortcut", menuShortCut);
	}

	public static void saveIsAgreeSubscriptionAgreement(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Read back from "prefs29" with the same false default.
		edit.putBoolean("prefs29", paramData.getBooleanExtra("is_agree_subscription_agreement", false));
		edit.commit();
	}

	/**
	 * Saves the sort choice for each list view. "prefs212" to "prefs233" hold the normal views and
	 * "prefs234" to "prefs255" the "_zoom" ones, each 22 above its normal key. "prefs228",
	 * "prefs229", "prefs250" and "prefs251" are not written. Every missing extra is stored as 0.
	 */
	public static void saveSortingOptions(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		edit.putInt("prefs212", paramData.getIntExtra("latest_search_sorting", 0));
		edit.putInt("prefs213", paramData.getIntExtra("latest_search_sorting_sh", 0));
		edit.putInt("prefs214", paramData.getIntExtra("top20_sorting", 0));
		edit.putInt("prefs215", paramData.getIntExtra("indices_constituent_sorting", 0));
		edit.putInt("prefs216", paramData.getIntExtra("etf_sorting", 0));
		edit.putInt("prefs217", paramData.getIntExtra("industry_constituent_sorting", 0));
		edit.putInt("prefs218", paramData.getIntExtra("industry_top20_sorting", 0));
		edit.putInt("prefs219", paramData.getIntExtra("_52_week_high_low_sorting", 0));
		edit.putInt("prefs220", paramData.getIntExtra("short_sell_sorting", 0));
		edit.putInt("prefs221", paramData.getIntExtra("my_portfolio_1_sorting", 0));
		edit.putInt("prefs222", paramData.getIntExtra("my_portfolio_2_sorting", 0));
		edit.putInt("prefs223", paramData.getIntExtra("my_portfolio_3_sorting", 0));
		edit.putInt("prefs224", paramData.getIntExtra("my_portfolio_1_sorting_sh", 0));
		edit.putInt("prefs225", paramData.getIntExtra("my_portfolio_2_sorting_sh", 0));
		edit.putInt("prefs226", paramData.getIntExtra("my_portfolio_3_sorting_sh", 0));
		edit.putInt("prefs227", paramData.getIntExtra("related_securities_sorting", 0));
		edit.putInt("prefs230", paramData.getIntExtra("a_share_watch_list_sorting", 0));
		edit.putInt("prefs231", paramData.getIntExtra("top_20_a_share_sorting", 0));
		edit.putInt("prefs232", paramData.getIntExtra("top_20_h_share_sorting", 0));
		edit.putInt("prefs233", paramData.getIntExtra("us_share_watch_list_sorting", 0));
		edit.putInt("prefs234", paramData.getIntExtra("latest_search_sorting_zoom", 0));
		edit.putInt("prefs235", paramData.getIntExtra("latest_search_sorting_sh_zoom", 0));
		edit.putInt("prefs236", paramData.getIntExtra("top20_sorting_zoom", 0));
		edit.putInt("prefs237", paramData.getIntExtra("indices_constituent_sorting_zoom", 0));
		edit.putInt("prefs238", paramData.getIntExtra("etf_sorting_zoom", 0));
		edit.putInt("prefs239", paramData.getIntExtra("industry_constituent_sorting_zoom", 0));
		edit.putInt("prefs240", paramData.getIntExtra("industry_top20_sorting_zoom", 0));
		edit.putInt("prefs241", paramData.getIntExtra("_52_week_high_low_sorting_zoom", 0));
		edit.putInt("prefs242", paramData.getIntExtra("short_sell_sorting_zoom", 0));
		edit.putInt("prefs243", paramData.getIntExtra("my_portfolio_1_sorting_zoom", 0));
		edit.putInt("prefs244", paramData.getIntExtra("my_portfolio_2_sorting_zoom", 0));
		edit.putInt("prefs245", paramData.getIntExtra("my_portfolio_3_sorting_zoom", 0));
		edit.putInt("prefs246", paramData.getIntExtra("my_portfolio_1_sorting_sh_zoom", 0));
		edit.putInt("prefs247", paramData.getIntExtra("my_portfolio_2_sorting_sh_zoom", 0));
		edit.putInt("prefs248", paramData.getIntExtra("my_portfolio_3_sorting_sh_zoom", 0));
		edit.putInt("prefs249", paramData.getIntExtra("related_securities_sorting_zoom", 0));
		edit.putInt("prefs252", paramData.getIntExtra("a_share_watch_list_sorting_zoom", 0));
		edit.putInt("prefs253", paramData.getIntExtra("top_20_a_share_sorting_zoom", 0));
		edit.putInt("prefs254", paramData.getIntExtra("top_20_h_share_sorting_zoom", 0));
		edit.putInt("prefs255", paramData.getIntExtra("us_share_watch_list_sorting_zoom", 0));

		edit.commit();
	}

	/**
	 * Parses "prefs50" into portfolios. When nothing is stored, it returns three empty portfolios
	 * with ids 0 to 2, named with the default name plus 1 to 3. Otherwise it parses up to three
	 * "|" records, with no try block, so a malformed id or code throws to the caller.
	 */
	public static ArrayList<Portfolio> loadMyPortfolioHk(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		ArrayList<Portfolio> portfolioList = new ArrayList<Portfolio>();

		String portfolioData = prefs.getString("prefs50", "");
		Util.logMessage("DataStorage", "myPortfolioData HK:" + portfolioData);
		if (portfolioData.isEmpty()) {
			for (int i = 0; i < 3; i++) {
				ArrayList<String> stockNumList = new ArrayList<String>();
				Portfolio portfolio = new Portfolio();
				portfolio.putExtra("my_portfolio_id", i);
				portfolio.putExtra("my_portfolio_name", context.getString(R.string.portfolio_default_name) + (i + 1));
				// Both an integer list and a string list are put under "my_portfolio_list" for
				// each default portfolio.
				portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
				portfolio.putStringArrayListExtra("my_portfolio_list", stockNumList);
				portfolioList.add(portfolio);
			}

		} else {
			String[] portfolioData2 = portfolioData.split("\\|");

			for (int i = 0; i < 3; i++) {
				Portfolio portfolio = new Portfolio();
				ArrayList<Integer> codeList = new ArrayList<Integer>();
				// Missing or empty records are skipped rather than added, so "0;A;F;1" alone
				// yields a one-element list.
				if (i < portfolioData2.length && portfolioData2[i].length() > 0) {
					String data2Splitted[] = portfolioData2[i].split(";");
					portfolio.putExtra("my_portfolio_id", Integer.parseInt(data2Splitted[0]));
					portfolio.putExtra("my_portfolio_name", data2Splitted[1].replaceAll("prefs279", "\\|")
							.replaceAll("prefs280", ";"));
					// Only "T" in any case counts as realtime; any other text reads as false.
					portfolio.putExtra("my_portfolio_realtime", data2Splitted[2].equalsIgnoreCase("T"));
					if (data2Splitted.length > 3) {
						String stockIds[] = data2Splitted[3].split(",");
						for (String id : stockIds) {
							codeList.add(Integer.parseInt(id));
						}
					}
					portfolio.putIntegerArrayListExtra("my_portfolio_list", codeList);
					portfolioList.add(portfolio);
				}
			}
		}

		return portfolioList;
	}

	public static void saveIsLogin(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Read back from "prefs7" only in loadAppSettings' version-19-or-later branch.
		edit.putBoolean("prefs7", paramData.getBooleanExtra("is_login", false));
		edit.commit();
	}

	public static void saveSuspendTime(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// When no suspend time is supplied, the current system time is stored. loadAppSettings
		// reads it back with the same fallback.
		edit.putLong("prefs11", paramData.getLongExtra("suspend_time", System.currentTimeMillis()));
		edit.commit();
	}

	/**
	 * Same as loadMyPortfolioHk but for "prefs51". Every slot from 0 to 2 is added even when its
	 * record is missing or throws while parsing. A failing slot keeps only the fields set before
	 * the exception.
	 */
	public static ArrayList<Portfolio> loadMyPortfolioSh(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		ArrayList<Portfolio> portfolioList = new ArrayList<Portfolio>();

		String portfolioData = prefs.getString("prefs51", "");
		Util.logMessage("DataStorage", "myPortfolioData SH:" + portfolioData);
		if (portfolioData.isEmpty()) {
			for (int i = 0; i < 3; i++) {
				ArrayList<String> stockNumList = new ArrayList<String>();
				Portfolio portfolio = new Portfolio();
				portfolio.putExtra("my_portfolio_id", i);
				portfolio.putExtra("my_portfolio_name", context.getString(R.string.portfolio_default_name) + (i + 1));
				portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
				portfolio.putStringArrayListExtra("my_portfolio_list", stockNumList);
				portfolioList.add(portfolio);
			}

		} else {
			String[] portfolioData2 = portfolioData.split("\\|");

			for (int i = 0; i < 3; i++) {
				Portfolio portfolio = new Portfolio();
				try {
					ArrayList<Integer> codeList = new ArrayList<Integer>();
					if (i < portfolioData2.length && portfolioData2[i].length() > 0) {
						String data2Splitted[] = portfolioData2[i].split(";");
						portfolio.putExtra("my_portfolio_id", Integer.parseInt(data2Splitted[0]));
						portfolio.putExtra("my_portfolio_name", data2Splitted[1]
								.replaceAll("prefs279", "\\|").replaceAll("prefs280", ";"));
						portfolio.putExtra("my_portfolio_realtime", data2Splitted[2].equalsIgnoreCase("T"));
						if (data2Splitted.length > 3) {
							String stockIds[] = data2Splitted[3].split(",");
							for (String id : stockIds) {
								codeList.add(Integer.parseInt(id));
							}
						}
						portfolio.putIntegerArrayListExtra("my_portfolio_list", codeList);
					}
				} catch (Exception e) {
				}
				portfolioList.add(portfolio);
			}
		}

		return portfolioList;
	}

	public static void saveIsShowKeypadShortcut(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// A missing extra is saved as true, while loadAppSettings reads "prefs269" with a default
		// of false.
		edit.putBoolean("prefs269", paramData.getBooleanExtra("is_show_keypad_shortcut", true));
		edit.commit();
	}

	public static void saveTeletextSettings(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Both teletext ints default to 0 and the display-name flag to false. loadAppSettings
		// reads the three keys with the same defaults.
		edit.putInt("prefs70", paramData.getIntExtra("teletext_bid_ask_selected_page", 0));
		edit.putInt("prefs263", paramData.getIntExtra("teletext_tab_id", 0));
		edit.putBoolean("prefs264", paramData.getBooleanExtra("teletext_broker_display_name", false));
		edit.commit();
	}

	/**
	 * Parses "prefs52" into three portfolios with string codes. Every slot is added, even when its
	 * record is missing. Each parsed portfolio also gets "my_portfolio_stock_code_type" set to 1.
	 */
	public static ArrayList<Portfolio> loadMyPortfolioUs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
		ArrayList<Portfolio> portfolioList = new ArrayList<Portfolio>();

		String portfolioData = prefs.getString("prefs52", "");
		Util.logMessage("DataStorage", "myPortfolioData US:" + portfolioData);
		if (portfolioData.isEmpty()) {
			for (int i = 0; i < 3; i++) {
				ArrayList<String> stockNumList = new ArrayList<String>();
				Portfolio portfolio = new Portfolio();
				portfolio.putExtra("my_portfolio_id", i);
				portfolio.putExtra("my_portfolio_name", context.getString(R.string.portfolio_default_name) + (i + 1));
				portfolio.putStringArrayListExtra("my_portfolio_list", stockNumList);
				portfolioList.add(portfolio);
			}

		} else {
			String[] portfolioData2 = portfolioData.split("\\|");

			for (int i = 0; i < 3; i++) {
				Portfolio portfolio = new Portfolio();
				ArrayList<String> codeList = new ArrayList<String>();
				if (i < portfolioData2.length && portfolioData2[i].length() > 0) {
					String data2Splitted[] = portfolioData2[i].split(";");
					portfolio.putExtra("my_portfolio_id", Integer.parseInt(data2Splitted[0]));

					String name = data2Splitted[1];
					// A record like "0;;F;X" splits into ["0","","F","X"], so its name is "" and
					// is replaced with the default name plus the slot number, here "2" for slot 1.
					if (name == null || name.isEmpty()) {
						portfolio.putExtra("my_portfolio_name",
								context.getString(R.string.portfolio_default_name) + (i + 1));
					} else {
						portfolio.putExtra("my_portfolio_name", data2Splitted[1]
								.replaceAll("prefs279", "\\|").replaceAll("prefs280", ";"));
					}

					portfolio.putExtra("my_portfolio_realtime", data2Splitted[2].equalsIgnoreCase("T"));
					portfolio.putExtra("my_portfolio_stock_code_type", 1);
					if (data2Splitted.length > 3) {
						String stockIds[] = data2Splitted[3].split(",");
						for (String id : stockIds) {
							codeList.add(id);
						}
					}
					portfolio.putStringArrayListExtra("my_portfolio_list", codeList);
				}
				portfolioList.add(portfolio);
			}
		}

		return portfolioList;
	}

	public static void saveKeypadShortcutShowTimestamp(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Both save and load default "prefs87" to 0.
		edit.putLong("prefs87", paramData.getLongExtra("keypad_shortcut_show_timestamp", 0L));
		edit.commit();
	}

	public static void saveTheme(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Stored under "prefs25", but loadAppSettings always sets "theme" to 2 without reading
		// this key.
		edit.putInt("prefs25", paramData.getIntExtra("theme", 2));
		edit.commit();
	}

	/**
	 * Builds one SearchHistoryIntent holding nearly every setting from "prefs1". It reads the
	 * version code first, then loads login fields or calls migrateOldSettings. The rest is read in
	 * a fixed order, and the portfolio lists, grouped portfolios and menu shortcuts come from the
	 * dedicated loaders. Several lists get defaults when empty, and a few extras are set to
	 * constants regardless of what is stored. It also calls the grouped loaders, so the first run
	 * can write merged records back to storage.
	 */
	public static SearchHistoryIntent loadAppSettings(Context context) {
		SearchHistoryIntent paramData = new SearchHistoryIntent();

		int defaultLanguage = Util.getDefaultLanguageIndex();
		SharedPreferences prefs = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);

		paramData.putExtra("app_version_code", prefs.getInt("prefs30", 19));
		// With the default of 19, a fresh install takes the else branch. Only a stored value below
		// 19, such as the 12 that saveAppVersionCode writes for a missing extra, goes to
		// migrateOldSettings.
		if (paramData.getIntExtra("app_version_code", 19) < 19) {
			migrateOldSettings(context, paramData);
		} else {
			paramData.putExtra("user_id", prefs.getString("prefs3", ""));
			paramData.putExtra("password", prefs.getString("prefs5", ""));
			// The session expiry default is 86400000, the number of milliseconds in 24 hours.
			paramData.putExtra("session_expiry", prefs.getInt("prefs8", 86400000));
			paramData.putExtra("is_login", prefs.getBoolean("prefs7", false));
			paramData.putExtra("last_login_id", prefs.getString("prefs4", null));
		}

		paramData.putExtra("trading_password", prefs.getString("prefs90", ""));
		paramData.putExtra("finish_watch_list_tutorial", prefs.getBoolean("prefs282", false));
		paramData.putExtra("app_version_name", prefs.getString("prefs283", ""));
		paramData.putExtra("china_exrate", prefs.getFloat("prefs91", 1.0F));
		paramData.putExtra("us_exrate", prefs.getFloat("prefs92", 1.0F));

		paramData.putExtra("user_id", prefs.getString("prefs3", ""));
		paramData.putExtra("user_access_level", prefs.getInt("prefs6", -1));
		paramData.putExtra("remember_user_id", prefs.getBoolean("prefs9", true));
		paramData.putExtra("cms_2fa_login_hints_dont_show_today", prefs.getLong("prefs10009", 0L));
		paramData.putExtra("cms_popup_hints_dont_show_today", prefs.getLong("prefs10010", 0L));
		paramData.putExtra("cms_image_notice_dont_show_today", prefs.getLong("prefs10011", 0L));
		paramData.putExtra("cms_grey_market_message_dont_show_today", prefs.getLong("prefs10012", 0L));
		paramData.putExtra("last_session_id", prefs.getString("prefs10", ""));
		paramData.putExtra("suspend_time", prefs.getLong("prefs11", System.currentTimeMillis()));
		// The language falls back to Util.getDefaultLanguageIndex, read once at the top of the
		// method.
		paramData.putExtra("language", prefs.getInt("prefs12", defaultLanguage));

		// "theme" and, below, "user_gender", "market_overview_pop_up" and "data_display_level" are
		// fixed values. Their saved keys are not consulted here.
		paramData.putExtra("theme", 2);
		paramData.putExtra("up_down_color", prefs.getInt("prefs13", 1));

		paramData.putExtra("last_access_page", prefs.getInt("prefs26", -1));
		paramData.putExtra("dynamic_page_url", prefs.getString("prefs27", ""));
		paramData.putExtra("dynamic_page_type", prefs.getString("prefs28", ""));
		paramData.putExtra("is_agree_subscription_agreement", prefs.getBoolean("prefs29", false));
		paramData.putExtra("app_version_code", prefs.getInt("prefs30", 19));
		paramData.putExtra("home_selected_tab", prefs.getInt("prefs31", 10));

		paramData.putExtra("indices_auto_flip", prefs.getInt("prefs32", -1));
		paramData.putExtra("market_overview_pop_up_morning_date", prefs.getString("prefs33", "19800101"));
		paramData.putExtra("market_overview_pop_up_afternoon_date", prefs.getString("prefs34", "19800101"));
		paramData.putExtra("display_rotate_box", prefs.getBoolean("prefs71", false));
		paramData.putExtra("aacloud_auto_backup", prefs.getBoolean("prefs72", false));
		paramData.putExtra("user_gender", 0);
		paramData.putExtra("aa_device_id", prefs.getString("prefs15", null));

		paramData.putExtra("price_alert_enabled", prefs.getBoolean("prefs16", true));
		paramData.putExtra("price_alert_landing_text_color", prefs.getString("prefs22", ""));
		paramData.putExtra("price_alert_facebook_like", prefs.getBoolean("prefs23", false));
		paramData.putExtra("keypad_shortcut_show_timestamp", prefs.getLong("prefs87", 0L));
		paramData.putExtra("price_alert_agree_reminder", prefs.getBoolean("prefs24", false));
		paramData.putExtra("alert_sound", prefs.getBoolean("prefs17", true));
		paramData.putExtra("alert_vibration", prefs.getBoolean("prefs18", true));
		paramData.putExtra("request_permission_storage", prefs.getBoolean("prefs19", false));
		paramData.putExtra("request_permission_location", prefs.getBoolean("prefs20", false));
		paramData.putExtra("request_permission_ask_read_sms", prefs.getBoolean("prefs2000002", false));

		// Only wide screens honour the saved zoom flag, defaulting to true. All others get false.
		if (MainActivity.isWideScreen) {
			paramData.putExtra("zoom", prefs.getBoolean("prefs21", true));
		} else {
			paramData.putExtra("zoom", false);
		}

		// One formatted current time is computed and shared as the default for every update-time
		// key, so all missing times match exactly.
		String cur = DateFormats.timestampFormat.format(new Date(Util.currentTimeWithOffset()));
		paramData.putExtra("my_portfolio_last_update_time", prefs.getString("prefs37", cur));
		paramData.putExtra("a_share_my_portfolio_last_update_time", prefs.getString("prefs38", cur));
		paramData.putExtra("us_my_portfolio_last_update_time", prefs.getString("prefs39", cur));
		paramData.putExtra("grouped_my_portfolio_last_update_time", prefs.getString("prefs290", cur));
		paramData.putExtra("grouped_a_share_my_portfolio_last_update_time", prefs.getString("prefs291", cur));
		paramData.putExtra("grouped_us_my_portfolio_last_update_time", prefs.getString("prefs292", cur));
		paramData.putExtra("latest_search_last_update_time", prefs.getString("prefs40", cur));
		paramData.putExtra("a_share_latest_search_last_update_time", prefs.getString("prefs41", cur));
		paramData.putExtra("aacloud_auto_backup_last_update_time", prefs.getString("prefs42", null));

		// Splits "prefs43" on ";", skips empty parts and ids already seen, and falls back to [1].
		// "5;;5;7" loads as [5,7]. A non-numeric part throws NumberFormatException out of this
		// method.
		ArrayList<Integer> stockIdList = new ArrayList<Integer>();
		String[] strStockIdList = prefs.getString("prefs43", "").split(";");
		for (int i = 0; i < strStockIdList.length; i++) {
			if (!strStockIdList[i].equals("") && !stockIdList.contains(Integer.parseInt(strStockIdList[i]))) {
				stockIdList.add(Integer.parseInt(strStockIdList[i]));
			}
		}

		if (stockIdList.size() == 0) {
			stockIdList.add(1);
		}

		paramData.putExtra("latest_search", stockIdList);

		// Like the HK list, but negative ids are made positive before the duplicate check, so
		// "-600000;600000" loads as [600000]. The fallback is [600000].
		ArrayList<Integer> stockIdList_sh = new ArrayList<Integer>();
		String[] strStockIdList_sh = prefs.getString("prefs44", "").split(";");
		for (int i = 0; i < strStockIdList_sh.length; i++) {
			if (!strStockIdList_sh[i].equals("")) {
				int stockId = Integer.parseInt(strStockIdList_sh[i]);
				if (stockId < 0) {
					stockId *= -1;
				}
				if (!stockIdList_sh.contains(stockId)) {
					stockIdList_sh.add(stockId);
				}
			}
		}

		if (stockIdList_sh.size() == 0) {
			stockIdList_sh.add(600000);
		}

		paramData.putExtra("latest_search_sh", stockIdList_sh);

		// String codes are deduplicated as text. When none remain, one fixed code is used.
		ArrayList<String> stockNumList_us = new ArrayList<String>();
		String[] strStockNumList_us = prefs.getString("prefs4400", "").split(";");
		for (int i = 0; i < strStockNumList_us.length; i++) {
			if (!strStockNumList_us[i].equals("") && !stockNumList_us.contains(strStockNumList_us[i])) {
				stockNumList_us.add(strStockNumList_us[i]);
			}
		}
		if (stockNumList_us.size() == 0) {
			stockNumList_us.add("IBM");
		}
		paramData.putExtra("latest_search_us", stockNumList_us);

		// Empty parts are skipped, so an empty stored value gives an empty history rather than one
		// empty entry.
		ArrayList<String> searchHistory = new ArrayList<String>();
		String[] strSearchHistory = prefs.getString("prefs45", "").split(";");
		for (int i = 0; i < strSearchHistory.length; i++) {
			if (!strSearchHistory[i].equals("")) {
				searchHistory.add(strSearchHistory[i]);
			}
		}
		paramData.putExtra("search_history", searchHistory);

		// These three loaders run here, so their parsing rules and first-use defaults apply to the
		// settings object as well.
		paramData.putParcelableArrayListExtra("my_portfolio", loadMyPortfolioHk(context));
		paramData.putParcelableArrayListExtra("my_portfolio_sh", loadMyPortfolioSh(context));
		paramData.putParcelableArrayListExtra("my_portfolio_us", loadMyPortfolioUs(context));

		// The grouped loaders may write "prefs287", "prefs288" or "prefs289" during this call if
		// those keys were empty.
		paramData.putExtra("grouped_my_portfolio", loadGroupedMyPortfolioHk(context));
		paramData.putExtra("grouped_my_portfolio_cn", loadGroupedMyPortfolioCn(context));
		paramData.putExtra("grouped_my_portfolio_us", loadGroupedMyPortfolioUs(context));

		// Empty parts are dropped and an empty result becomes [62]. The stack therefore always
		// holds at least one page.
		ArrayList<Integer> pageStack = new ArrayList<Integer>();
		String[] strPageStack = prefs.getString("prefs35", "").split(";");
		for (int i = 0; i < strPageStack.length; i++) {
			if (!strPageStack[i].equals("")) {
				pageStack.add(Integer.parseInt(strPageStack[i]));
			}
		}

		if (pageStack.size() == 0) {
			pageStack.add(62);
		}
		paramData.putExtra("page_stack", pageStack);
		// Must run after paramData exists, because it writes "menu_shortcut" into it instead of
		// returning a list.
		loadMenuShortcut(context, paramData);

		// The stored string needs at least four numeric parts. The default "9;0;9;0" gives
		// landscape align 9, margin 0, portrait align 9, margin 0.
		String[] refresh = prefs.getString("prefs53", "9;0;9;0").split(";");
		paramData.putExtra("refresh_align_landscape", Integer.parseInt(refresh[0]));
		paramData.putExtra("refresh_margin_landscape", Integer.parseInt(refresh[1]));
		paramData.putExtra("refresh_align_portrait", Integer.parseInt(refresh[2]));
		paramData.putExtra("refresh_margin_portrait", Integer.parseInt(refresh[3]));

		paramData.putExtra("forex_position", prefs.getInt("prefs54", 0));
		paramData.putExtra("news_font_size", prefs.getInt("prefs55", 3));
		paramData.putExtra("financial_article_scale", prefs.getInt("prefs56", -1));
		paramData.putExtra("listed_ipos_tab", prefs.getInt("prefs60", 1));

		// the read list is padded with empty entries up to 600
		ArrayList<String> readNews = new ArrayList<String>();
		// A stored "a;b" splits into two parts, so 598 empty strings go first and then a and b,
		// giving 600 entries. An empty stored value splits into one empty part: 599 placeholders
		// are added and the empty part itself is skipped, giving 599.
		String[] strReadNewsList = prefs.getString("prefs57", "").split(";");

		for (int i = 0; i < 600 - strReadNewsList.length; i++) {
			readNews.add("");
		}

		for (int i = 0; i < strReadNewsList.length; i++) {
			if (!strReadNewsList[i].equals("")) {
				readNews.add(strReadNewsList[i]);
			}
		}
		paramData.putExtra("read_news", readNews);

		paramData.putExtra("live_pick_rating", prefs.getInt("prefs58", 5));
		paramData.putExtra("live_pick_model_id", prefs.getInt("prefs59", 5));

		paramData.putExtra("us_quote", prefs.getString("prefs63", "IBM"));
		paramData.putExtra("usdi_chart", prefs.getString("prefs64", "5D"));

		// Each layout is decoded with getIntArrayFromString, which never returns an empty array,
		// so every extra here holds at least one element. The two-part defaults such as "0;0" or
		// "2;0" belong to category positions that carry two values.
		paramData.putExtra("top20_market_category_position", getIntArrayFromString(prefs.getString("prefs138", "0;0"), ";"));
		paramData.putExtra("top20_data_type_position", getIntArrayFromString(prefs.getString("prefs139", "0"), ";"));
		paramData.putExtra("etf_type_position", getIntArrayFromString(prefs.getString("prefs140", "0"), ";"));
		paramData.putExtra("etf_data_type_position", getIntArrayFromString(prefs.getString("prefs141", "0"), ";"));
		paramData.putExtra("indices_constituent_type_position", getIntArrayFromString(prefs.getString("prefs142", "0"), ";"));
		paramData.putExtra("indices_constituent_data_type_position", getIntArrayFromString(prefs.getString("prefs143", "0"), ";"));
		paramData.putExtra("industry_constituent_type_position", getIntArrayFromString(prefs.getString("prefs144", "0"), ";"));
		paramData.putExtra("industry_constituent_data_type_position", getIntArrayFromString(prefs.getString("prefs145", "0"), ";"));
		paramData.putExtra("industry_top20_type_position", getIntArrayFromString(prefs.getString("prefs146", "0"), ";"));
		paramData.putExtra("industry_top20_data_type_position", getIntArrayFromString(prefs.getString("prefs147", "0"), ";"));
		paramData.putExtra("_52_week_high_low_position", getIntArrayFromString(prefs.getString("prefs148", "0"), ";"));
		paramData.putExtra("_52_week_high_low_data_type_position", getIntArrayFromString(prefs.getString("prefs149", "0"), ";"));
		paramData.putExtra("related_warrants_position", getIntArrayFromString(prefs.getString("prefs150", "2"), ";"));
		paramData.putExtra("related_warrants_data_type_position", getIntArrayFromString(prefs.getString("prefs151", "0"), ";"));
		paramData.putExtra("related_cbbcs_position", getIntArrayFromString(prefs.getString("prefs152", "2"), ";"));
		paramData.putExtra("related_cbbcs_data_type_position", getIntArrayFromString(prefs.getString("prefs153", "0"), ";"));
		paramData.putExtra("latest_search_data_type_position", getIntArrayFromString(prefs.getString("prefs154", "0"), ";"));
		paramData.putExtra("a_share_latest_search_data_type_position", getIntArrayFromString(prefs.getString("prefs155", "0"), ";"));
		paramData.putExtra("indices_regions_id", getIntArrayFromString(prefs.getString("prefs156", "1"), ";"));
		paramData.putExtra("my_portfolio_1_data_type_position", getIntArrayFromString(prefs.getString("prefs157", "0"), ";"));
		paramData.putExtra("my_portfolio_2_data_type_position", getIntArrayFromString(prefs.getString("prefs158", "0"), ";"));
		paramData.putExtra("my_portfolio_3_data_type_position", getIntArrayFromString(prefs.getString("prefs159", "0"), ";"));
		paramData.putExtra("my_portfolio_1_data_type_position_sh", getIntArrayFromString(prefs.getString("prefs160", "0"), ";"));
		paramData.putExtra("my_portfolio_2_data_type_position_sh", getIntArrayFromString(prefs.getString("prefs161", "0"), ";"));
		paramData.putExtra("my_portfolio_3_data_type_position_sh", getIntArrayFromString(prefs.getString("prefs162", "0"), ";"));
		paramData.putExtra("related_securities_data_type_position", getIntArrayFromString(prefs.getString("prefs163", "0"), ";"));
		paramData.putExtra("a_share_index_category_pos", getIntArrayFromString(prefs.getString("prefs164", "0"), ";"));
		paramData.putExtra("a_share_index_data_type_pos", getIntArrayFromString(prefs.getString("prefs165", "0"), ";"));
		paramData.putExtra("top_20_h_share_category_pos", getIntArrayFromString(prefs.getString("prefs166", "0;0"), ";"));
		paramData.putExtra("top_20_h_share_date_type_pos", getIntArrayFromString(prefs.getString("prefs167", "0"), ";"));
		paramData.putExtra("top_20_a_share_category_pos", getIntArrayFromString(prefs.getString("prefs168", "1;0"), ";"));
		paramData.putExtra("top_20_a_share_date_type_pos", getIntArrayFromString(prefs.getString("prefs169", "0"), ";"));
		paramData.putExtra("us_share_data_type_pos", getIntArrayFromString(prefs.getString("prefs170", "0"), ";"));
		paramData.putExtra("top_20_sz_h_share_category_pos", getIntArrayFromString(prefs.getString("prefs171", "2;0"), ";"));
		paramData.putExtra("top_20_sz_h_share_date_type_pos", getIntArrayFromString(prefs.getString("prefs172", "0"), ";"));
		paramData.putExtra("top_20_sz_a_share_category_pos", getIntArrayFromString(prefs.getString("prefs173", "3;0"), ";"));
		paramData.putExtra("top_20_sz_a_share_date_type_pos", getIntArrayFromString(prefs.getString("prefs174", "0"), ";"));
		paramData.putExtra("top20_market_category_position_zoom", getIntArrayFromString(prefs.getString("prefs175", "0;0"), ";"));
		paramData.putExtra("top20_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs176", "1"), ";"));
		paramData.putExtra("etf_type_position_zoom", getIntArrayFromString(prefs.getString("prefs177", "0"), ";"));
		paramData.putExtra("etf_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs178", "1"), ";"));
		paramData.putExtra("indices_constituent_type_position_zoom", getIntArrayFromString(prefs.getString("prefs179", "0"), ";"));
		paramData.putExtra("indices_constituent_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs180", "1"), ";"));
		paramData.putExtra("industry_constituent_type_position_zoom", getIntArrayFromString(prefs.getString("prefs181", "0"), ";"));
		paramData.putExtra("industry_constituent_data_type_position_zoom",
				getIntArrayFromString(prefs.getString("prefs182", "1"), ";"));
		paramData.putExtra("industry_top20_type_position_zoom", getIntArrayFromString(prefs.getString("prefs183", "0"), ";"));
		paramData.putExtra("industry_top20_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs184", "1"), ";"));
		paramData.putExtra("_52_week_high_low_position_zoom", getIntArrayFromString(prefs.getString("prefs185", "0"), ";"));
		paramData.putExtra("_52_week_high_low_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs186", "1"), ";"));
		paramData.putExtra("related_warrants_position_zoom", getIntArrayFromString(prefs.getString("prefs187", "2"), ";"));
		paramData.putExtra("related_warrants_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs188", "1"), ";"));
		paramData.putExtra("related_cbbcs_position_zoom", getIntArrayFromString(prefs.getString("prefs189", "2"), ";"));
		paramData.putExtra("related_cbbcs_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs190", "1"), ";"));
		paramData.putExtra("latest_search_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs191", "1"), ";"));
		paramData.putExtra("a_share_latest_search_data_type_position_zoom",
				getIntArrayFromString(prefs.getString("prefs192", "1"), ";"));
		paramData.putExtra("indices_regions_id_zoom", getIntArrayFromString(prefs.getString("prefs193", "1"), ";"));
		paramData.putExtra("my_portfolio_1_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs194", "1"), ";"));
		paramData.putExtra("my_portfolio_2_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs195", "1"), ";"));
		paramData.putExtra("my_portfolio_3_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs196", "1"), ";"));
		paramData.putExtra("my_portfolio_1_data_type_position_sh_zoom", getIntArrayFromString(prefs.getString("prefs197", "1"), ";"));
		paramData.putExtra("my_portfolio_2_data_type_position_sh_zoom", getIntArrayFromString(prefs.getString("prefs198", "1"), ";"));
		paramData.putExtra("my_portfolio_3_data_type_position_sh_zoom", getIntArrayFromString(prefs.getString("prefs199", "1"), ";"));
		paramData.putExtra("related_securities_data_type_position_zoom", getIntArrayFromString(prefs.getString("prefs200", "1"), ";"));
		paramData.putExtra("a_share_index_category_pos_zoom", getIntArrayFromString(prefs.getString("prefs201", "0"), ";"));
		paramData.putExtra("a_share_index_data_type_pos_zoom", getIntArrayFromString(prefs.getString("prefs202", "1"), ";"));
		paramData.putExtra("top_20_h_share_category_pos_zoom", getIntArrayFromString(prefs.getString("prefs203", "0;0"), ";"));
		paramData.putExtra("top_20_h_share_date_type_pos_zoom", getIntArrayFromString(prefs.getString("prefs204", "1"), ";"));
		paramData.putExtra("top_20_a_share_category_pos_zoom", getIntArrayFromString(prefs.getString("prefs205", "1;0"), ";"));
		paramData.putExtra("top_20_a_share_date_type_pos_zoom", getIntArrayFromString(prefs.getString("prefs206", "1"), ";"));
		paramData.putExtra("us_share_data_type_pos_zoom", getIntArrayFromString(prefs.getString("prefs207", "1"), ";"));
		paramData.putExtra("top_20_sz_h_share_category_pos_zoom", getIntArrayFromString(prefs.getString("prefs208", "2;0"), ";"));
		paramData.putExtra("top_20_sz_h_share_date_type_pos_zoom", getIntArrayFromString(prefs.getString("prefs209", "1"), ";"));
		paramData.putExtra("top_20_sz_a_share_category_pos_zoom", getIntArrayFromString(prefs.getString("prefs210", "3;0"), ";"));
		paramData.putExtra("top_20_sz_a_share_date_type_pos_zoom", getIntArrayFromString(prefs.getString("prefs211", "1"), ";"));

		// Both related codes default to 110000 here, while saveRelatedStockCodes writes 1 for a
		// missing extra.
		paramData.putExtra("related_cbbc_stock_code", prefs.getInt("prefs62", 110000));
		paramData.putExtra("related_warrant_stock_code", prefs.getInt("prefs61", 110000));

		paramData.putExtra("latest_search_sorting", prefs.getInt("prefs212", 0));
		paramData.putExtra("latest_search_sorting_sh", prefs.getInt("prefs213", 0));
		paramData.putExtra("top20_sorting", prefs.getInt("prefs214", 0));
		paramData.putExtra("indices_constituent_sorting", prefs.getInt("prefs215", 0));
		paramData.putExtra("etf_sorting", prefs.getInt("prefs216", 0));
		paramData.putExtra("industry_constituent_sorting", prefs.getInt("prefs217", 0));
		paramData.putExtra("industry_top20_sorting", prefs.getInt("prefs218", 0));
		paramData.putExtra("_52_week_high_low_sorting", prefs.getInt("prefs219", 0));
		paramData.putExtra("short_sell_sorting", prefs.getInt("prefs220", 0));
		paramData.putExtra("my_portfolio_1_sorting", prefs.getInt("prefs221", 0));
		paramData.putExtra("my_portfolio_2_sorting", prefs.getInt("prefs222", 0));
		paramData.putExtra("my_portfolio_3_sorting", prefs.getInt("prefs223", 0));
		paramData.putExtra("my_portfolio_1_sorting_sh", prefs.getInt("prefs224", 0));
		paramData.putExtra("my_portfolio_2_sorting_sh", prefs.getInt("prefs225", 0));
		paramData.putExtra("my_portfolio_3_sorting_sh", prefs.getInt("prefs226", 0));
		paramData.putExtra("related_securities_sorting", prefs.getInt("prefs227", 0));
		paramData.putExtra("a_share_watch_list_sorting", prefs.getInt("prefs230", 0));
		paramData.putExtra("top_20_a_share_sorting", prefs.getInt("prefs231", 0));
		paramData.putExtra("top_20_h_share_sorting", prefs.getInt("prefs232", 0));
		paramData.putExtra("us_share_watch_list_sorting", prefs.getInt("prefs233", 0));
		paramData.putExtra("latest_search_sorting_zoom", prefs.getInt("prefs234", 0));
		paramData.putExtra("latest_search_sorting_sh_zoom", prefs.getInt("prefs235", 0));
		paramData.putExtra("top20_sorting_zoom", prefs.getInt("prefs236", 0));
		paramData.putExtra("indices_constituent_sorting_zoom", prefs.getInt("prefs237", 0));
		paramData.putExtra("etf_sorting_zoom", prefs.getInt("prefs238", 0));
		paramData.putExtra("industry_constituent_sorting_zoom", prefs.getInt("prefs239", 0));
		paramData.putExtra("industry_top20_sorting_zoom", prefs.getInt("prefs240", 0));
		paramData.putExtra("_52_week_high_low_sorting_zoom", prefs.getInt("prefs241", 0));
		paramData.putExtra("short_sell_sorting_zoom", prefs.getInt("prefs242", 0));
		paramData.putExtra("my_portfolio_1_sorting_zoom", prefs.getInt("prefs243", 0));
		paramData.putExtra("my_portfolio_2_sorting_zoom", prefs.getInt("prefs244", 0));
		paramData.putExtra("my_portfolio_3_sorting_zoom", prefs.getInt("prefs245", 0));
		paramData.putExtra("my_portfolio_1_sorting_sh_zoom", prefs.getInt("prefs246", 0));
		paramData.putExtra("my_portfolio_2_sorting_sh_zoom", prefs.getInt("prefs247", 0));
		paramData.putExtra("my_portfolio_3_sorting_sh_zoom", prefs.getInt("prefs248", 0));
		paramData.putExtra("related_securities_sorting_zoom", prefs.getInt("prefs249", 0));
		paramData.putExtra("a_share_watch_list_sorting_zoom", prefs.getInt("prefs252", 0));
		paramData.putExtra("top_20_a_share_sorting_zoom", prefs.getInt("prefs253", 0));
		paramData.putExtra("top_20_h_share_sorting_zoom", prefs.getInt("prefs254", 0));
		paramData.putExtra("us_share_watch_list_sorting_zoom", prefs.getInt("prefs255", 0));

		paramData.putExtra("my_portfolio_page_no", prefs.getInt("prefs256", 0));
		paramData.putExtra("my_portfolio_page_no_sh", prefs.getInt("prefs257", 0));

		paramData.putExtra("basic_fundamental_stock_code", prefs.getInt("prefs65", 1));
		paramData.putExtra("basic_fundamental_stock_code_a_share", prefs.getInt("prefs66", 600000));
		paramData.putExtra("market_overview_pop_up", 0);
		paramData.putExtra("data_update_mode", prefs.getInt("prefs69", 1));

		// Reads index 0, which always exists because getIntArrayFromString returns at least one
		// element. A stored first value above 1, for example "2", resets the data type to {0} and
		// the matching sort to 0.
		if (paramData.getIntArrayExtra("_52_week_high_low_data_type_position")[0] > 1) {
			paramData.putExtra("_52_week_high_low_data_type_position", new int[] { 0 });
			paramData.putExtra("_52_week_high_low_sorting", 0);
		}

		paramData.putExtra("calendar_hk_holiday", prefs.getBoolean("prefs129", true));
		paramData.putExtra("calendar_cn_holiday", prefs.getBoolean("prefs130", true));
		paramData.putExtra("calendar_us_holiday", prefs.getBoolean("prefs131", true));
		paramData.putExtra("calendar_cn_econ_data", prefs.getBoolean("prefs132", true));
		paramData.putExtra("calendar_us_econ_data", prefs.getBoolean("prefs133", true));
		paramData.putExtra("calendar_eu_econ_data", prefs.getBoolean("prefs134", true));
		paramData.putExtra("calendar_half_day_trade", prefs.getBoolean("prefs135", true));
		paramData.putExtra("calendar_hkex_info", prefs.getBoolean("prefs136", true));
		paramData.putExtra("calendar_event_type", prefs.getInt("prefs137", 0));

		// These three values are written by saveLatestSearch and saveLatestSearchSh alongside
		// their lists, with the same defaults.
		paramData.putExtra("teletext_dual_qual_code", prefs.getInt("prefs260", 388));
		paramData.putExtra("last_quote", prefs.getInt("prefs258", 1));
		paramData.putExtra("last_quote_sh", prefs.getInt("prefs259", 600000));

		paramData.putExtra("teletext_bid_ask_selected_page", prefs.getInt("prefs70", 0));
		paramData.putExtra("teletext_tab_id", prefs.getInt("prefs263", 0));
		paramData.putExtra("teletext_broker_display_name", prefs.getBoolean("prefs264", false));
		paramData.putExtra("teletext_teletext_tip", prefs.getBoolean("prefs261", false));
		paramData.putExtra("teletext_broker_tip", prefs.getBoolean("prefs262", false));

		paramData.putExtra("news_content_news_id", prefs.getString("prefs266", ""));
		paramData.putExtra("news_headline_category_id", prefs.getString("prefs267", ""));

		paramData.putExtra("data_display_level", 2);

		paramData.putExtra("future_index_symbol", prefs.getString("prefs73", ""));
		paramData.putExtra("rt_future_index_symbol", prefs.getString("prefs76", ""));

		// Empty parts are skipped, so an empty "prefs75" gives an empty list.
		ArrayList<String> futuresSearchData = new ArrayList<String>();
		String[] strFuturesSearchData = prefs.getString("prefs75", "").split(";");
		for (int i = 0; i < strFuturesSearchData.length; i++) {
			if (strFuturesSearchData[i].length() > 0) {
				futuresSearchData.add(strFuturesSearchData[i]);
			}
		}
		paramData.putStringArrayListExtra("future_latest_search", futuresSearchData);
		paramData.putExtra("one_time_control", prefs.getInt("prefs77", 0));

		// An empty "prefs268" splits into one empty part, and parseInt throws
		// NumberFormatException on it. The catch skips it and the list comes out empty. Each valid
		// id also gets its count-down value under "menu_items_count_down_" plus the id.
		String[] timer_menu_items = prefs.getString("prefs268", "").split(",");
		ArrayList<Integer> menu_items_list = new ArrayList<Integer>();
		for (int i = 0; i < timer_menu_items.length; i++) {
			try {
				menu_items_list.add(Integer.parseInt(timer_menu_items[i]));
				paramData.putExtra("menu_items_count_down_" + timer_menu_items[i],
						prefs.getLong("prefs268" + timer_menu_items[i], 0L));
			} catch (NumberFormatException e) {
			}
		}
		paramData.putIntegerArrayListExtra("menu_items_count_down_", menu_items_list);

		// Parts are copied without filtering, so an empty stored value yields a list containing
		// one "" entry.
		ArrayList<String> readCommentaryList = new ArrayList<String>();
		String[] readCommentaryIds = prefs.getString("prefs78", "").split(";");
		for (int i = 0; i < readCommentaryIds.length; i++) {
			readCommentaryList.add(readCommentaryIds[i]);
		}
		paramData.putStringArrayListExtra("read_commentary", readCommentaryList);
		paramData.putExtra("show_hkquote_animation", prefs.getBoolean("prefs79", false));
		paramData.putExtra("news_content_photos_msg", prefs.getBoolean("prefs80", false));
		paramData.putExtra("font_size", prefs.getInt("prefs81", 2));

		paramData.putExtra("default_quote_type", prefs.getInt("prefs82", 2));
		paramData.putExtra("last_access_quote", prefs.getInt("prefs83", 2));
		paramData.putExtra("trading_quota_last_access_tab_hk", prefs.getBoolean("prefs84", true));

		paramData.putExtra("is_menu_contain_basic_quote", prefs.getBoolean("prefs85", false));
		paramData.putExtra("latest_read_notice_box_id", prefs.getString("prefs86", "-1"));

		paramData.putExtra("a_h_sort_by", prefs.getInt("prefs270", 100));
		paramData.putExtra("a_h_sort_order", prefs.getInt("prefs271", 0));

		paramData.putExtra("currency_converter_against", prefs.getInt("prefs272", 0));
		paramData.putExtra("currency_converter_value", prefs.getFloat("prefs274", 1000.0F));
		// Without a stored order, the array from AppUrls.IndexSequence.indexSequence is put in
		// directly, not a copy of it.
		String order = prefs.getString("prefs273", null);
		if (order == null)
			paramData.putExtra("currency_converter_order", AppUrls.IndexSequence.indexSequence);
		else
			paramData.putExtra("currency_converter_order", getIntArrayFromString(order, ";"));
		// The default string holds fourteen 1s, so a fresh install gets fourteen rates of 1.0.
		paramData.putExtra("currency_converter_last_exchange_rate",
				getDoubleArrayFromString(prefs.getString("prefs276", "1;1;1;1;1;1;1;1;1;1;1;1;1;1"), ";"));
		paramData.putExtra("currency_converter_last_update", prefs.getString("prefs275", null));
		paramData.putExtra("hkd_quote_period", prefs.getString("prefs277", "5D"));

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// Defaults to false here, while saveIsShowKeypadShortcut writes true for a missing extra.
		paramData.putExtra("is_show_keypad_shortcut", prefs.getBoolean("prefs269", false));

		paramData.putExtra("quote_page_period_hi_lo", prefs.getInt("prefs88", 1));

		paramData.putExtra("skip_login_disclaimer", prefs.getBoolean("prefs295", false));
		// These two strings default to "D" and "N" until saveHkidrClientType and saveHkidrAgree
		// store something.
		paramData.putExtra("hkidr_client_type", prefs.getString("prefs296", "D"));
		paramData.putExtra("hkidr_agree", prefs.getString("prefs297", "N"));

		return paramData;
	}

	/**
	 * A missing extra is saved as 0. loadAppSettings falls back to Util.getDefaultLanguageIndex
	 * only when "prefs12" has never been written.
	 */
	public static void saveLanguage(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs12", paramData.getIntExtra("language", 0));
		edit.commit();
	}

	public static void saveTeletextTips(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Both tips default to false on save and load.
		edit.putBoolean("prefs261", paramData.getBooleanExtra("teletext_teletext_tip", false));
		edit.putBoolean("prefs262", paramData.getBooleanExtra("teletext_broker_tip", false));
		edit.commit();
	}

	/**
	 * Reads from its own "ubdg" file, which no save method here writes. Callers get the built-in
	 * address unless something else stores "ubdg_uri".
	 */
	public static String loadUbdgUri(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ubdg", Context.MODE_PRIVATE);
		return prefs.getString("ubdg_uri", "http://data1.quotes.example/ubdg/");
	}

	public static void saveLastAccessPage(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Both save and load default "prefs26" to -1.
		edit.putInt("prefs26", paramData.getIntExtra("last_access_page", -1));
		edit.commit();
	}

	public static void saveTradingPassword(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Stored under "prefs90". loadAppSettings reads it on every load with "" as the default,
		// whichever version branch runs.
		edit.putString("prefs90", paramData.getStringExtra("trading_password"));
		edit.commit();
	}

	/**
	 * Called only by loadAppSettings, when the stored version code is below 19, in place of
	 * reading the login fields.
	 */
	public static void migrateOldSettings(Context context, SearchHistoryIntent paramData) {
	}

	public static void saveLastAccessQuote(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// The default of 2 matches loadAppSettings' default for "prefs83".
		edit.putInt("prefs83", paramData.getIntExtra("last_access_quote", 2));
		edit.commit();
	}

	public static void saveTradingQuotaLastAccessTabHk(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Both save and load default "prefs84" to true.
		edit.putBoolean("prefs84", paramData.getBooleanExtra("trading_quota_last_access_tab_hk", true));
		edit.commit();
	}

	/**
	 * Same shape as loadGroupMyPortfolioSequence, but reads "prefs294", which is written by
	 * saveWatchlistSequence.
	 */
	public static ArrayList<String> loadWatchlistSequence(Context context) {
		String sequence = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).getString("prefs294", "");
		ArrayList<String> list = new ArrayList<String>();
		if (sequence.isEmpty()) {
			list.addAll(Arrays.asList(new String[] { "HK", "CN", "US" }));
		} else {
			String[] items = sequence.split(",");
			for (int i = 0; i < items.length; i++) {
				list.add(items[i]);
			}
		}
		Util.logMessage("DataStorage", "get Watchlist Sequence" + list.toString());
		return list;
	}

	public static void saveLastLoginId(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// loadAppSettings reads "prefs4" with a null default, and only in its version-19-or-later
		// branch.
		edit.putString("prefs4", paramData.getStringExtra("last_login_id"));
		edit.commit();
	}

	public static void saveUsShareLatestSearchLastUpdateTime(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Stored under "prefs4200". saveLatestSearchUs calls it after committing the US list.
		edit.putString("prefs4200", paramData.getStringExtra("us_share_latest_search_last_update_time"));
		edit.commit();
	}

	public static void saveAacloudAutoBackup(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Read back from "prefs72" with the same false default.
		edit.putBoolean("prefs72", paramData.getBooleanExtra("aacloud_auto_backup", false));
		edit.commit();
	}

	public static void saveLastSessionId(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// loadAppSettings reads "prefs10" with "" as the default.
		edit.putString("prefs10", paramData.getStringExtra("last_session_id"));
		edit.commit();
	}

	public static void saveUpDownColor(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// A missing extra is saved as 0, while loadAppSettings reads "prefs13" with a default of
		// 1.
		edit.putInt("prefs13", paramData.getIntExtra("up_down_color", 0));
		edit.commit();
	}

	public static void saveAacloudAutoBackupLastUpdateTime(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// loadAppSettings reads "prefs42" with null as the default, unlike the other update times,
		// which fall back to the current time.
		edit.putString("prefs42", paramData.getStringExtra("aacloud_auto_backup_last_update_time"));
		edit.commit();
	}

	/**
	 * Joins the HK search ids with ";" into "prefs43" and stores "teletext_dual_qual_code" and
	 * "last_quote" in the same commit. It then calls saveLatestSearchLastUpdateTime, which commits
	 * through its own editor. The list and its time are therefore two separate writes, with the
	 * list first.
	 */
	public static void saveLatestSearch(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer sb = new StringBuffer();

		ArrayList<Integer> stockIdList = paramData.getIntegerArrayListExtra("latest_search");

		// Duplicates and order are kept as given. loadAppSettings drops repeated ids when it reads
		// the list back.
		for (int i = 0; i < stockIdList.size(); i++) {
			sb.append(stockIdList.get(i));
			if (i + 1 != stockIdList.size()) {
				sb.append(";");
			}
		}
		edit.putString("prefs43", sb.toString());
		edit.putInt("prefs260", paramData.getIntExtra("teletext_dual_qual_code", 388));
		edit.putInt("prefs258", paramData.getIntExtra("last_quote", 1));
		edit.commit();
		saveLatestSearchLastUpdateTime(context, paramData);
	}

	public static void saveUsdiChart(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Stored under "prefs64". loadAppSettings defaults it to "5D".
		edit.putString("prefs64", paramData.getStringExtra("usdi_chart"));
		edit.commit();
	}

	public static void saveDeviceId(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// loadAppSettings reads "prefs15" with null as the default.
		edit.putString("prefs15", paramData.getStringExtra("aa_device_id"));
		edit.commit();
	}

	public static void saveLatestSearchLastUpdateTime(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// A missing time extra is written as given. loadAppSettings falls back to the current time
		// only when the key has never been stored.
		edit.putString("prefs40", paramData.getStringExtra("latest_search_last_update_time"));
		edit.commit();
	}

	public static void saveUserAccessLevel(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Both save and load default "prefs6" to -1.
		edit.putInt("prefs6", paramData.getIntExtra("user_access_level", -1));
		edit.commit();
	}

	/**
	 * Despite the method name, only the A/H sort choice is stored here, with the same defaults of
	 * 100 and 0 that loadAppSettings uses.
	 */
	public static void saveSortingOptionsSh(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		edit.putInt("prefs270", paramData.getIntExtra("a_h_sort_by", 100));
		edit.putInt("prefs271", paramData.getIntExtra("a_h_sort_order", 0));
		edit.commit();
	}

	/**
	 * Same two-step write as saveLatestSearch, for the A-share list in "prefs44" and
	 * "last_quote_sh" in "prefs259". The time then goes to "prefs41" through its own commit.
	 * Negative ids are stored as given and only made positive on load.
	 */
	public static void saveLatestSearchSh(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer sb = new StringBuffer();

		ArrayList<Integer> stockIdList = paramData.getIntegerArrayListExtra("latest_search_sh");
		for (int i = 0; i < stockIdList.size(); i++) {
			sb.append(stockIdList.get(i));
			if (i + 1 != stockIdList.size()) {
				sb.append(";");
			}
		}
		edit.putString("prefs44", sb.toString());
		edit.putInt("prefs259", paramData.getIntExtra("last_quote_sh", 600000));
		edit.commit();
		saveAShareLatestSearchLastUpdateTime(context, paramData);
	}

	public static void saveUserGender(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Stored under "prefs14", while loadAppSettings always sets "user_gender" to 0.
		edit.putInt("prefs14", paramData.getIntExtra("user_gender", -1));
		edit.commit();
	}

	public static void saveAShareLatestSearchLastUpdateTime(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		// Called by saveLatestSearchSh after the list has been committed.
		edit.putString("prefs41", paramData.getStringExtra("a_share_latest_search_last_update_time"));
		edit.commit();
	}

	/**
	 * Same two-step write for the US list, with string codes in "prefs4400" and "us_quote" in
	 * "prefs63". The time then goes to "prefs4200" through its own commit.
	 */
	public static void saveLatestSearchUs(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();

		StringBuffer sb = new StringBuffer();

		ArrayList<String> stockIdList = paramData.getStringArrayListExtra("latest_search_us");
		for (int i = 0; i < stockIdList.size(); i++) {
			sb.append(stockIdList.get(i));
			if (i + 1 != stockIdList.size()) {
				sb.append(";");
			}
		}
		edit.putString("prefs4400", sb.toString());
		edit.putString("prefs63", paramData.getStringExtra("us_quote"));
		edit.commit();
		saveUsShareLatestSearchLastUpdateTime(context, paramData);
	}

	public static void saveUserId(Context context, SearchHistoryIntent paramData) {
		Editor edit = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE).edit();
		// Stored under "prefs3". loadAppSettings reads it with "" as the default.
		edit.putString("prefs3", paramData.getStringExtra("user_id"));
		edit.commit();
	}
}
