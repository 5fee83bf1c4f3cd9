/*
 * Shows events grouped into one section per year and filtered by a category the user picks from a
 * popup, in either an IPO mode or a general market mode chosen from the page stack. initViews
 * picks the mode and builds one list and section adapter per year, wrapped in a
 * SectionedListAdapter; loadEvents refills those lists from the activity's event records whenever
 * the selected category changes. The chosen category index is kept in the shared settings under a
 * mode-specific key, so the popup, the action 37 reload and the label in bindListeners all read
 * the same value. Tapping an event schedules a reminder at noon on its date.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.adapter.EventListAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.SectionedListAdapter;
import app.adapter.SectionedListAdapter2;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.EventIntent;
import app.model.PairedFlagIntent;
import app.sort.EventDateComparator;
import app.theme.CalendarReminder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarEventFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Entry i labels EVENT_CODES group i, so this order must stay aligned with the category codes
	 * in eventTypeCodes (0 to 6 general, 7 to 12 IPO).
	 */
	public static final int[] eventTypeLabelIds = new int[]{R.string.calendar_hk_holiday, R.string.calendar_cn_holiday,
			R.string.calendar_us_holiday, R.string.calendar_cn_econ_data, R.string.calendar_us_econ_data,
			R.string.calendar_eu_econ_data, R.string.calendar_half_day_trading,
			R.string.calendar_application_start, R.string.calendar_application_end, R.string.calendar_fixed_date,
			R.string.calendar_listing_date, R.string.calendar_application_in_progress, R.string.calendar_announce_date};
	
	private RelativeLayout eventTypeLayout;
	private ListView eventListView;
	private TextView eventTypeText;
	private TextView lastUpdateText;
	private String[] eventTypeNames;
	private int[] eventTypeCodes;
	private ArrayList<String> popupItems;
	private SectionedListAdapter eventAdapter;
	/**
	 * One list per year section, index 0 holding the latest year; each list also backs that
	 * section's EventListAdapter, so loadEvents fills it in place.
	 */
	private List<EventIntent>[] eventsByMonth;
	private SearchHistoryIntent settings;
	private boolean showIpo;
	/**
	 * -1 means no category is loaded yet, which keeps the guard in loadEvents from skipping the
	 * next call.
	 */
	private int selectedEventType = -1;
	/**
	 * The settings key differs per mode, so each mode remembers its own category choice.
	 */
	private String eventTypeExtraKey;
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calendar_event, container, false);
		eventTypeLayout = (RelativeLayout) v.findViewById(R.id.relative_layout_event_type);
		eventTypeText = (TextView) v.findViewById(R.id.text_view_event_type);
		eventListView = (ListView) v.findViewById(R.id.list_view_event_calendar_event);
		View headerView = inflater.inflate(R.layout.list_item_market_calendar_event_header, eventListView, false);
		lastUpdateText = (TextView) headerView.findViewById(R.id.text_view_last_update);
		eventListView.addHeaderView(headerView);
		return v;
	}
	
	@Override
	protected void initViews(View view) {
		ArrayList<Integer> pageLoop = settings.getIntegerArrayListExtra("page_stack");
		boolean needReset = true;
		// The first 29 or 23 in the page stack decides the mode; if neither appears, showIpo keeps
		// its value and needReset stays true.
		for (int i = 0; i < pageLoop.size(); i++) {
			int pageId = pageLoop.get(i);
			if (pageId == 29 || pageId == 23) {
				needReset = showIpo != (pageId == 29);
				showIpo = pageId == 29;
				break;
			}
			
		}
		// Rebuilding replaces the lists, so selectedEventType goes back to -1 to let the next
		// loadEvents fill the new ones.
		if (needReset || eventsByMonth == null) {
			selectedEventType = -1;
			// In December, next year's events are listed as well
			int numOfMonth = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER? 2: 1;
			eventsByMonth = new ArrayList[numOfMonth];
			SectionedListAdapter2[] sectionAdapters = new SectionedListAdapter2[numOfMonth];
			for (int i = 0; i < numOfMonth; i++) {
				eventsByMonth[i] = new ArrayList<EventIntent>();
				EventListAdapter adapter = new EventListAdapter(getActivity(), eventsByMonth[i]);
				sectionAdapters[i] = new SectionedListAdapter2<String, EventIntent>(getActivity(), adapter, R.layout.list_item_header_calendar_event);
			}
			eventAdapter = new SectionedListAdapter(getActivity(), sectionAdapters);
			int tempNumOfMonth = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER ? 2 : 1;
			for (int i = 0; i < tempNumOfMonth; i++) {
				// Headers run newest first: in December, i = 0 gets year + 1 and i = 1 gets the
				// current year; otherwise the single header is the current year.
				eventAdapter.addHeader(i, Calendar.getInstance().get(Calendar.YEAR) + tempNumOfMonth - i - 1 + "");
			}
		}
		if (showIpo) {
			eventTypeNames = new String[]{getString(R.string.calendar_application_start),
					getString(R.string.calendar_application_end),
					getString(R.string.calendar_application_in_progress),
					getString(R.string.calendar_announce_date),
					getString(R.string.calendar_listing_date),
					getString(R.string.calendar_fixed_date)};
			// Popup position maps to a category code, e.g. position 2 selects code 11 and so
			// EVENT_CODES[11]; each code also indexes eventTypeLabelIds, matching the names above.
			eventTypeCodes = new int[]{7, 8, 11, 12, 10, 9};
			eventTypeExtraKey = "ipo_calendar_event_type";
		} else {
			eventTypeNames = new String[]{getString(R.string.calendar_hk_holiday),
					getString(R.string.calendar_cn_holiday),
					getString(R.string.calendar_us_holiday),
					getString(R.string.calendar_cn_econ_data),
					getString(R.string.calendar_us_econ_data),
					getString(R.string.calendar_eu_econ_data),
					getString(R.string.calendar_half_day_trading)};
			eventTypeCodes = new int[]{0, 1, 2, 3, 4, 5, 6};
			eventTypeExtraKey = "calendar_event_type";
		}
		popupItems = new ArrayList<String>();
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		// initViews, bindListeners and the handlers all read settings, so it is assigned here
		// before delegating to the base class.
		settings = ((MainActivity)getActivity()).getAppSettings();
		super.onPreCreateView(savedInstanceState);
	}

	@Override
	protected void loadBinaryData() {
		Util.logMessage(className, "loadBinaryData");
		((MainActivity)getActivity()).fetchData();
	}

	@Override
	public void onReceiveEvent(int actionId) {
		switch (actionId) {
			case 27:
				((MainActivity) getActivity()).openPage(showIpo ? 29 : 23);
				break;
			case 28:
				((MainActivity) getActivity()).openPage(40);
				break;
			case 37:
				// Resetting the guard makes loadEvents refill even when the stored category equals
				// the one already shown.
				selectedEventType = -1;
				loadEvents(settings.getIntExtra(eventTypeExtraKey, 0));
				break;
			default:
				super.onReceiveEvent(actionId);
				break;
		}
	}
	
	private void loadEvents(int pos) {
		// Reselecting the current type is a no-op.
		if (selectedEventType == pos) {
			return;
		}
		selectedEventType = pos;

		for (int s = 0; s < eventsByMonth.length; s++) {
			// Year offset for section s, mirroring the headers: with two sections, s = 0 reads
			// next year and s = 1 the current year.
			int tempYear = eventsByMonth.length - 1 - s;
			((SectionedListAdapter2) eventAdapter.getSectionAdapter(s)).clearAll();
			((SectionedListAdapter2) eventAdapter.getSectionAdapter(s)).clearSections();
			Calendar calendar = Calendar.getInstance();
			for (int m = 0; m < 12; m++) {
				// A divider goes at the current list size, just before this month's first match.
				// It is added only when earlier months contributed events, so months without
				// matches add no dividers.
				// Keyed by year * 100 + zero-based month
				HashMap<Integer, HashMap<Integer, List<EventIntent>>> monthDatas = (HashMap<Integer, HashMap<Integer, List<EventIntent>>>) ((MainActivity) getActivity()).getEventRecords().get(
						(calendar.get(Calendar.YEAR) + tempYear) * 100 + m);
				// Example: for offset 1 and m = 0 the key is (current year + 1) * 100; months
				// missing from the records return null and are skipped.
				if (monthDatas != null) {
					Object[] days = monthDatas.keySet().toArray();
					boolean foundThisMonth = false;
					for (int d = 0; d < days.length; d++) {
						HashMap<Integer, List<EventIntent>> dayDatas = monthDatas.get(days[d]);
						if (dayDatas != null) {
							for (List<EventIntent> events: dayDatas.values()) {
                                // Keep the events whose type belongs to the selected category
								for (EventIntent event: events) {
									
									// pos indexes eventTypeCodes, whose value picks the
									// EVENT_CODES group; an event matches when its event_type
									// equals any code in that group, and an event without
									// event_type reads as Integer.MIN_VALUE.
									for (int i = 0; i < EventIntent.EVENT_CODES[eventTypeCodes[pos]].length; i++) {
										if (event.getIntExtra("event_type", Integer.MIN_VALUE) ==
												EventIntent.EVENT_CODES[eventTypeCodes[pos]][i]) {
											// Example: if month 0 added 3 events and month 1 none,
											// month 2's first match adds a divider at position 3.
											if (!foundThisMonth && eventsByMonth[s].size() > 0) {
											    // If there are already items
											    // Divide them by adding a section divider
												((SectionedListAdapter2) eventAdapter.getSectionAdapter(s)).addSection(eventsByMonth[s].size(), "");
											}
											eventsByMonth[s].add(event);
											foundThisMonth = true;
										}
									}
								}
							}
						}
					}
				}
			}
			// Sorted with EventDateComparator once all months of the section are gathered.
			Collections.sort(eventsByMonth[s], new EventDateComparator());
		}
		// One notification covers every section adapter refilled above.
		eventAdapter.notifyDataSetChanged();
	}

	@Override
	protected void bindListeners(View view) {
		MainActivity activity = (MainActivity) getActivity();
		eventListView.setAdapter(eventAdapter);
		eventListView.setOnItemClickListener(this);
		
		eventTypeLayout.setOnClickListener(this);
		// The label comes from the stored index, defaulting to the first category.
		eventTypeText.setText(eventTypeNames[settings.getIntExtra(eventTypeExtraKey, 0)]);
		// Shows the activity's latest update time in the header row added in createView.
		lastUpdateText.setText(DateFormats.dateTimeFormat.format(new Date(activity.getLatestUpdateTime())));
		if (showIpo) {
			((MainActivity)getActivity()).setTitleTextRes(R.string.page_title_ipo_calendar);
		} else {
			((MainActivity)getActivity()).setTitleTextRes(R.string.page_title_market_calendars);
		}
		// Reports the page view right away, with no request.
		onRequestPrepared(null);
	}
	
	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		String pageName = showIpo ? "ipocalendar_event" : "calendar_event";
		MainActivity activity = (MainActivity) getActivity();
		int language = activity.getAppSettings().getIntExtra("language", 0);
		// The tracked name is the activity's placeholder text for the current access level and
		// language, followed by the mode's page name.
		String trackedPage = activity.getPlaceholderText(activity.hasFullAccess(), language) + pageName;
		activity.onPopupDismissed(trackedPage);
	}
	
	@Override
	public void onClick(View view) {
		MainActivity activity = (MainActivity) getActivity();
		switch (view.getId()) {
			case R.id.relative_layout_event_type:
				popupItems.clear();
				for (int i = 0; i < eventTypeNames.length; i++) {
					popupItems.add(eventTypeNames[i]);
				}
				// The stored index is passed along with this fragment as the listener, so a pick
				// returns through onItemClick.
				activity.showListPopupByRes(R.string.popup_window_desp, popupItems, this, settings.getIntExtra(eventTypeExtraKey, 0));
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity activity = (MainActivity) getActivity();
		if (parent.getAdapter() instanceof PopupListAdapter) {
			activity.dismissListDialog();
			eventTypeText.setText(eventTypeNames[position]);
			// Saved before reloading, so the choice persists across sessions and loadEvents reads
			// the same index.
			settings.putExtra(eventTypeExtraKey, position);
	    	AppSettingsStore.saveCalendarSettings(getActivity(), settings);
			loadEvents(settings.getIntExtra(eventTypeExtraKey, 0));
		} else if (parent.getId() == eventListView.getId()) {
			// Position 0 is the header view, which holds no event.
			if (position == 0) {
				return;
			}
			EventIntent event = (EventIntent) parent.getItemAtPosition(position);
			String eventName = "";
			String eventType = "";
			int eventTypeInt = event.getIntExtra("event_type", 0);
            // Searches every group for the event's type to pick its label; if no group contains
            // it, eventType stays empty.
            for (int i = 0; i < EventIntent.EVENT_CODES.length; i++) {
                for (int j = 0; j < EventIntent.EVENT_CODES[i].length; j++) {
                    if (EventIntent.EVENT_CODES[i][j] == eventTypeInt) {
                        eventType = getString(eventTypeLabelIds[i]);
                        break;
                    }
                }
            }
			eventName = event.getStringExtra("event_name");
			Calendar calendar = Calendar.getInstance();
	    	// Appending 12 to the yyyyMMdd date sets the hour to noon; if parsing fails the
	    	// calendar keeps the current time and the reminder uses that.
	    	try {
				calendar.setTime(new SimpleDateFormat("yyyyMMddHH").parse(
						event.getStringExtra("event_date") + "12"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// The same instant is passed for both time arguments.
			CalendarReminder.scheduleReminder(calendar.getTimeInMillis(),
					calendar.getTimeInMillis(), eventName, eventType, true, getActivity());
		}
	}

	@Override
	protected PairedFlagIntent createRequest(int position) {
		// Returns null for every position; this page builds no request of its own.
		return null;
	}
}
