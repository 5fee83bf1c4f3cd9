package com.valletro.mwinner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import app.fragment.TitleBarFragment;
import app.fragment.CalendarEventFragment;
import app.fragment.CalendarYearFragment;
import app.fragment.CalendarMonthFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.BaseFragment;

import com.valletro.android.dm.BaseActivity;
import com.valletro.struc.Market;

import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;

import app.config.TaskCallback;
import app.config.ConfigStore;
import app.config.FileUtils;

import app.model.PairedFlagIntent;
import app.model.EventIntent;
import app.model.Portfolio;

import app.dialog2.NumberInputDialog;
import app.dialog2.NumpadDialog;
import app.dialog.ChangePasswordDialog;
import app.container.CachedAppContainer;
import app.model3.DataRecord;
import app.model3.ProductInfo;
import app.adapter.PopupListAdapter;
import social.WatchlistManager;
import app.ui.StatusBarTint;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {

	private MarketOverviewFragment.OnCloseListener refreshListener = new MarketOverviewFragment.OnCloseListener() {
        @Override
        public void onClose() {
        	showNoticeBox();
        }
    };


	private class ContentLoadTask extends AsyncTask<Integer, Integer, Integer> {
		private SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> records;

		public ContentLoadTask(
				SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> alertRecords) {
			records = alertRecords;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// calendarLoaded is false while the tables are read. It becomes true afterwards even
			// if a table threw.
			calendarLoaded = false;
			lastSyncTime = 0;
			CachedAppContainer container = ((MWinnerApplication) getApplication()).getSdk();
			try {
				// Each table is tagged with its own event type, which EventIntent receives. Only
				// the half-day table uses a positive value.
				addRecordsFromTable(container, "halfdaytradeinfo", Market.HK, 250000);
				addRecordsFromTable(container, "publicholidayinfo", Market.HK, -3);
				addRecordsFromTable(container, "publicholidayinfo", Market.CN, -2);
				addRecordsFromTable(container, "publicholidayinfo", Market.US, 0);
				
				addRecordsFromTable(container, "econcalendarinfo", Market.FX, -1);

				addIpoRecords(container);
			} catch (Exception e) {
				Util.logException(e);
			}
			calendarLoaded = true;
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// records is published to alertIndex only on the UI thread, and only if the activity
			// is still alive and the task was not cancelled.
			if (isFinishing() || isCancelled()) return;
			alertIndex = records;

			BaseFragment menu = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
			// The calendar page is refreshed only when a calendar fragment is showing in
			// container_body.
			if (menu instanceof CalendarYearFragment || menu instanceof CalendarMonthFragment || menu instanceof CalendarEventFragment)
				dispatchEvent(37);
		}

		private void addRecordsFromTable(CachedAppContainer container, String table, Market market,
				int eventType) {
			if (container == null) {
				return;
			}
			if (!isLoggedIn()) {
				return;
			}
			// This iterates a copy of the table's records, so changes to the cached table during
			// the loop do not affect this pass.
			Map<?, ?> map = new HashMap<>(container.getDataMaster2(table, market).getEntries());
			for (Object record : map.values()) {
				// lastSyncTime ends as the newest record timestamp across every table loaded in
				// this run. It was reset to 0 at the start of doInBackground.
				if (((DataRecord) record).getInfo().getTimestamp() > lastSyncTime) {
					lastSyncTime = ((DataRecord) record).getInfo().getTimestamp();
				}
				try {
					EventIntent event = new EventIntent((DataRecord) record, launchIntent.getIntExtra("language", 0), eventType);
					addEventToMap(records, event);
				} catch (ParseException e) {
					Util.logException(e);
				}
			}
		}

		private void addIpoRecords(CachedAppContainer container) {
			if (container == null) {
				return;
			}
			if (!isLoggedIn()) {
				return;
			}
			int index = launchIntent.getIntExtra("language", 0);
			Map<?, ?> schedules = new HashMap<>(container.getDataMaster2("ipoeventinfo", Market.HK).getEntries());
			Map<?, ?> ipos = new HashMap<>(container.getDataMaster2("ipoinfo", Market.HK).getEntries());
			SparseArray<String> market = new SparseArray<String>();
			for (Object entry : ipos.values()) {
				// This maps the IPO key in field 30000 to the market text for the current
				// language, taken from AppUrls.marketOrder. If two IPOs share a key, the last one
				// read wins. m is null when a schedule has no matching IPO.
				ProductInfo ipo = (DataRecord) entry;
				market.put(ipo.getInt(30000), ipo.getString(AppUrls.marketOrder[index]));
			}
			for (Object schedule : schedules.values()) {
				try {
					ProductInfo s = (DataRecord) schedule;
					String type = s.getString(1);
					String m = market.get(s.getInt(30000));
					if (type.equalsIgnoreCase("offer")) {
						// The number is turned into text and must parse with
						// EventIntent.DATE_FORMAT. If the start or end date does not parse, the
						// whole schedule is dropped by the catch below, but the -5 start entry is
						// already in records by then.
						String listingSponsor = "" + s.getNumber(60001);
						addEventToMap(records, new EventIntent(listingSponsor, -5, m));
						Calendar from = Calendar.getInstance();
						DateFormat sdf = EventIntent.DATE_FORMAT;
						from.setTime(sdf.parse(listingSponsor));

						Calendar to = Calendar.getInstance();
						to.setTime(sdf.parse("" + s.getNumber(60002)));

						from.add(Calendar.DAY_OF_YEAR, 1);
						int dayGap = 1;
						// one entry for every day between the two dates
						while (from.before(to)) {
							addEventToMap(records, new EventIntent(EventIntent.DATE_FORMAT.format(from.getTime()), -9, m));
							from.setTime(EventIntent.DATE_FORMAT.parse(listingSponsor));
							dayGap += 1;
							from.add(Calendar.DAY_OF_YEAR, dayGap);
						}
						addEventToMap(records, new EventIntent("" + s.getNumber(60002),
								-6, m));
					} else if (type.equalsIgnoreCase("fixed")) {
						addEventToMap(records, new EventIntent("" + s.getNumber(60001),
								-7, m));
					} else if (type.equalsIgnoreCase("listing")) {
						addEventToMap(records, new EventIntent("" + s.getNumber(60001),
								-8, m));
					} else if (type.equalsIgnoreCase("result")) {
						addEventToMap(records, new EventIntent("" + s.getNumber(60001),
								-10, m));
					}
				} catch (Exception e) {
					// entries that cannot be read are skipped
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// This routes on alertType from the last alert received, not on the dialog or button
		// passed in.
		if (alertType.equals("1")) {
			openHomePage();
			openPage(27);
		} else if (alertType.equals("20")) {
			openHomePage();
			openPage(28);
		} else if (alertType.equals("3")) {
			openHomePage();
			openPage(30);
		} else if (alertType.equals("4") || alertType.equals("5")) {
			openHomePage();
			openPage(21);
		} else if (alertType.equals("2")) {
			if (hasLaunchIntent()) {
				
				Bundle intent = new Bundle();
				intent.putString("symbol", alertSymbol);
				intent.putString("name", alertName);
				intent.putString("price", alertPrice);
				intent.putString("cond", alertCondition);
				intent.putString("time", alertTime);
				
				launchIntent.putExtra("price_alert_tab_id", 1);
				openPage(95);
			}
		} else if (alertType.equals("100")) {
			fetchData();
			openHomePage();
			openPage(23);
		} else if (alertType.equals("200")) {
			ArrayList<Integer> pageStack = new ArrayList<Integer>();
			pageStack.add(62);
			// Inserting at index 0 leaves the stack as 5 then 62. It is saved before the news
			// content is saved.
			pageStack.add(0, 5);
			launchIntent.putExtra("page_stack", pageStack);
			AppSettingsStore.savePageStack(this, launchIntent);
			launchIntent.putExtra("news_content_news_id", alertFlag);
			launchIntent.putExtra("news_headline_category_id", "71");
			launchIntent.putExtra("news_content_source_id", Util.getSourceTag("71"));
			launchIntent.putExtra("display_headline_box", false);
			launchIntent.removeExtra("news_headline_list");
			launchIntent.removeExtra("news_content_position");
			launchIntent.removeExtra("news_content_page_no");
			launchIntent.removeExtra("new_total_page");
			AppSettingsStore.saveNewsContent(this, launchIntent);
			openPage(33);
		} else if (alertType.equals("900")) {
			// Types 900 to 902 remove "type" from the activity's intent and set allowPopup to
			// false.
			getIntent().removeExtra("type");
			allowPopup = false;
			openHomePage();
			
			removeHeaderFragment();
			int[] indicesRegionsId = launchIntent.getIntArrayExtra("indices_regions_id");
			// This requires indices_regions_id to be present with at least one element. Only its
			// first element is overwritten.
			indicesRegionsId[0] = 1;
			launchIntent.putExtra("indices_regions_id", indicesRegionsId);
			AppSettingsStore.saveIndicesRegions(this, launchIntent);
			openPage(19);
		} else if (alertType.equals("901")) {
			getIntent().removeExtra("type");
			allowPopup = false;
			openHomePage();
			
			removeHeaderFragment();
			openPage(1);
		} else if (alertType.equals("902")) {
			getIntent().removeExtra("type");
			allowPopup = false;
			
			ArrayList<Integer> pageStack = new ArrayList<Integer>();
			pageStack.add(62);
			pageStack.add(0, 5);
			launchIntent.putExtra("page_stack", pageStack);
			AppSettingsStore.savePageStack(this, launchIntent);
			// An empty alertFlag opens the news alert headline list. Otherwise the flag is used as
			// the news id and the article is opened.
			if ("".equals(alertFlag)) {
				launchIntent.putExtra("news_headline_category_id", "71");
				launchIntent.putExtra("company_news", false);
				launchIntent.putExtra("refresh_news_data", true);
				launchIntent.putExtra("news_headline_last_visit", 0);
				launchIntent.putExtra("news_headline_title", com.valletro.cms.R.string.news_news_alert);
				launchIntent.putExtra("news_content_page_no", 1);
				launchIntent.putExtra("page_type", 1);
				openPage(6);
			} else {
				launchIntent.putExtra("news_content_news_id", alertFlag);
				launchIntent.putExtra("news_headline_category_id", "71");
				launchIntent.putExtra("news_content_source_id", Util.getSourceTag("71"));
				launchIntent.putExtra("display_headline_box", false);
				launchIntent.removeExtra("news_headline_list");
				launchIntent.removeExtra("news_content_position");
				launchIntent.removeExtra("news_content_page_no");
				launchIntent.removeExtra("new_total_page");
				AppSettingsStore.saveNewsContent(this, launchIntent);
				
				removeHeaderFragment();

				openPage(33);
			}

		}

	}}
