/*
 * Shows a list of corporate events in one of two modes: a month chosen from the current month and
 * the next three, or one stock code across one or three years depending on the user's access.
 * bindListeners starts in month mode through selectMonth, and a picked code arrives through
 * onCodeSelected and searchByCode. Both set the request fields and call requestEvents, whose reply
 * comes back in onResponse. onResponse rebuilds the sectioned list, and the shared flags
 * monthMode, filtered and yearMode decide how it filters and labels the results. onPreCreateView
 * must run before the view methods, because they all rely on monthFormat.
 */
package app.fragment;

import android.app.AlarmManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.adapter.CorporateEventAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.SectionedListAdapter2;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.model.CorporateEvent;
import app.model.PairedFlagIntent;
import app.model.Response;

public class EventResultFragment extends BaseFragment implements View.OnClickListener,
		StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener {

	private LinearLayout dateSelectLayout;

	private TextView dateText;

	private TextView headerText;

	private TextView typeText;

	private TextView codeText;

	private LinearLayout headerLayout;

	private TextView inputHint;

	private ImageView inputCancel;

	private TextView inputText;

	private LinearLayout bounceListLayout;

	private ListView popupList;
	private PopupListAdapter popupAdapter;
	private ArrayList<String> popupItems;
	private View popupView;
	private ListView resultList;

	/**
	 * Backing list shared with eventAdapter; onResponse replaces it with the reply body, so it may
	 * not stay the same instance the adapter was built with.
	 */
	private ArrayList<CorporateEvent> events;
	private CorporateEventAdapter eventAdapter;
	private SectionedListAdapter2<CorporateEvent, String> sectionAdapter;
	/**
	 * Set once to dataTypes[2], i.e. 2, in initViews and sent with every request.
	 */
	private int dataType;
	/**
	 * Chosen again on each request (3 with full access, otherwise 1) and read back in onResponse
	 * to pick the one- or three-year header text.
	 */
	private int period;
	/**
	 * Stock code being searched; 0 means month mode, and onResponse treats 0 in year mode as "show
	 * nothing".
	 */
	private int code;
	private ArrayList<String> monthList;
	/**
	 * Index into monthList; the month popup lists a copy of monthList, so a popup row position can
	 * be used here directly.
	 */
	private int selectedMonthIndex;
	/**
	 * Mode flags: monthMode and filtered make onResponse drop past events; yearMode switches on
	 * the code header and the section layout for code searches.
	 */
	private boolean monthMode;
	private boolean filtered;
	private boolean yearMode;

	private static final SimpleDateFormat keyFormat = new SimpleDateFormat("yyyyMM");
	/**
	 * Month sent as "date" in the request: yyyyMM in month mode, empty during a code search.
	 */
	private String dateKey;
	private SimpleDateFormat monthFormat;

	private SearchHistoryIntent settings; 
	private static final int[] dataTypes = new int[] { 1, 3, 2, 5, 4 };

	private int headerLayoutRes;

	/**
	 * Parses the selected month label back to a date; if parsing fails, selected stays at today.
	 * Only the MONTH field is compared, not the year.
	 */
	private boolean isCurrentMonth() {
		Calendar current = Calendar.getInstance();
		Calendar selected = Calendar.getInstance();

		try {
			selected.setTime(monthFormat.parse(monthList.get(selectedMonthIndex)));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return current.get(Calendar.MONTH) == selected.get(Calendar.MONTH);
	}

	/**
	 * Keeps, in their original order, the events whose event_date is after a cutoff 24 hours (two
	 * 12-hour intervals) before the offset-adjusted now. The temp buffer collects qualifying
	 * events of one date run and is flushed when the date changes and after the last element.
	 * Lists with zero or one element are returned unchanged and unfiltered.
	 */
	private ArrayList<CorporateEvent> filterRecentEvents(ArrayList<CorporateEvent> events) {

		ArrayList<CorporateEvent> filteredEvents = new ArrayList<CorporateEvent>();

		ArrayList<CorporateEvent> temp = new ArrayList<CorporateEvent>();

		long current = Util.currentTimeWithOffset() - 12 * AlarmManager.INTERVAL_HOUR - 12 * AlarmManager.INTERVAL_HOUR;

		if (events.size() > 1) {

			CorporateEvent previous = events.get(0);

			if (previous.getLongExtra("event_date", 0) > current) {
				temp.add(previous);
			}

			for (int i = 1; i != events.size(); ++i) {
				CorporateEvent item = events.get(i);

				if (previous.getLongExtra("event_date", 0) == item.getLongExtra("event_date", 0)) {
					if (item.getLongExtra("event_date", 0) > current) {
						temp.add(item);
					}
				} else {
					filteredEvents.addAll(temp);
					temp.clear();

					if (item.getLongExtra("event_date", 0) > current) {
						temp.add(item);
					}
				}

				if (i + 1 == events.size()) {
					filteredEvents.addAll(temp);
				}

				previous = item;
			}

			return filteredEvents;
		}

		return events;
	}

	/**
	 * Produces four labels, from the current month to three months ahead. Setting the day to 1
	 * first stops day overflow: from 31 January, adding one month would otherwise roll into March.
	 * Calendar is lenient, so starting in November gives November, December, January and February.
	 */
	private ArrayList<String> buildMonthList() {
		ArrayList<String> monthList = new ArrayList<String>();

		for (int i = 0; i <= 3; ++i) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + i);
			monthList.add(monthFormat.format(calendar.getTime()));
		}

		return monthList;
	}

	/**
	 * Sends one request with the current dateKey, dataType and code, then shows the loading
	 * dialog, which onResponse hides.
	 */
	private void requestEvents() {
		PairedFlagIntent pairedFlagIntent = getFirstRequest();

		MainActivity activity = (MainActivity) getActivity();

		pairedFlagIntent.putExtra("date", dateKey);
		pairedFlagIntent.putExtra("data_type", dataType);
		pairedFlagIntent.putExtra("code", code);

		// Period depends on access level and must be set here, before onResponse reads it.
		if (activity.hasFullAccess()) {
			period = 3;
		} else {
			period = 1;
		}

		pairedFlagIntent.putExtra("period", period);

		activity.sendRequest(pairedFlagIntent, this);
		activity.showLoadingDialogOnUiThread();
		onRequestPrepared(pairedFlagIntent);
	}

	private void selectMonth() {
		monthMode = true;
		filtered = false;
		yearMode = false;

		headerText.setText(R.string.corporate_event_result_announcement_1_month);
		headerLayout.setVisibility(View.GONE);
		dateText.setText(monthList.get(selectedMonthIndex));

		// Turns the displayed month label into the yyyyMM request key, and falls back to the
		// current month if the label does not parse.
		try {
			dateKey = keyFormat.format(monthFormat.parse(monthList.get(selectedMonthIndex)));
		} catch (ParseException e) {
			Calendar c = Calendar.getInstance();
			dateKey = keyFormat.format(new Date(c.getTimeInMillis()));
		}

		// Code 0 marks month mode for onResponse.
		code = 0;

		bounceListLayout.setPadding(0, 0, 0, 0);

		eventAdapter.setDisplayMode(0);
		eventAdapter.setGroupByDate(false);

		requestEvents();
	}

	/**
	 * Switches to per-code mode: the list is indented and grouped by date, and nothing is
	 * requested while the input is empty.
	 */
	private void searchByCode() {
		monthMode = false;
		filtered = false;
		yearMode = true;
		dateKey = "";

		inputText.setText(Util.formatNumberNoGrouping(code, 5, false));

		bounceListLayout.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.corporate_event_bounce_list_padding), 0,
				getActivity().getResources().getDimensionPixelSize(R.dimen.corporate_event_bounce_list_padding), 0);

		eventAdapter.setDisplayMode(2);
		eventAdapter.setGroupByDate(true);
		if (inputText.getText().toString().equals("")) {
			sectionAdapter.clearAll();
			events.clear();
			sectionAdapter.addItems(events);
			sectionAdapter.notifyDataSetChanged();
		} else {
			// Reads the code back from the text the previous line formatted, so the request uses
			// whatever number the input shows.
			code = Integer.parseInt(inputText.getText().toString().trim());
			requestEvents();
		}
	}

	@Override
	public boolean onKeywordSelected(String keyword) {
		return false;
	}

	@Override
	public boolean onCodeSelected(int code) {
		if (code == 0) {
			selectMonth();
		} else {
			this.code = code;

			searchByCode();
		}

		return true;
	}

	@Override
	public void onResponse(Response message) {
		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
		// A missing status reads as 5, so a reply without one counts as a failure and empties the
		// list.
		int status = message.getIntExtra("status", 5);

		if (status != 0) {
			sectionAdapter.clearAll();
			events.clear();
			sectionAdapter.addItems(events);
			sectionAdapter.notifyDataSetChanged();

			if (yearMode) {
				headerLayout.setVisibility(View.GONE);

				inputText.setText(Util.formatNumberNoGrouping(code, 5, false));
			}

			return;
		}

		events = message.getParcelableArrayListExtra("body");

		eventAdapter.setSelectedPosition(events.size());

		sectionAdapter.clearAll();

		int position = 0;

		// Past events are dropped only in month or filtered mode; a code search keeps the full
		// history.
		if (monthMode || filtered) {
			events = filterRecentEvents(events);
		}

		sectionAdapter.addItems(events);

		// Starting at epoch 0 makes the first event open a new day section unless it falls on that
		// same day.
		Date lastDate = new Date(0);

		if (yearMode) {
			switch (period) {
				case 1:
					headerText.setText(R.string.corporate_event_result_announcement_1_year);
					break;

				case 3:
					headerText.setText(R.string.corporate_event_result_announcement_3_year);
					break;
				default:
					break;
			}

			if (code == 0) {
				sectionAdapter.clearAll();
				events.clear();
				sectionAdapter.addItems(events);
				sectionAdapter.notifyDataSetChanged();
				headerLayout.setVisibility(View.GONE);

				inputText.setText(Util.formatNumberNoGrouping(code, 5, false));

				return;
			}

			headerLayout.setVisibility(View.VISIBLE);

			typeText.setText(events.isEmpty() ? "" : (events.get(0)).getStringExtra("name"));
			codeText.setText(Util.formatNumberNoGrouping(code, 5, false));
			inputText.setText(Util.formatNumberNoGrouping(code, 5, false));
			// The tag stores the code that onClick parses when the code label is tapped.
			codeText.setTag(String.valueOf(code));

			sectionAdapter.setHeaderLayout(R.layout.list_item_corporate_event_section_header);
		} else {
			sectionAdapter.setHeaderLayout(R.layout.list_item_header);
		}

		resultList.setAdapter(sectionAdapter);

		long currentTime = Util.currentTimeWithOffset();
		// Starting distance is 10,000,000,000 ms, about 115 days; if every event is further off,
		// currentPosition stays 0.
		long distance = 10000000000L;
		int currentPosition = 0;

		// Find the list position of the event closest to now, counting section headers
		for (int i = 0; i != events.size(); ++i) {

			CorporateEvent event = events.get(i);

			Date date = new Date(event.getLongExtra("event_date", 0));

			// Measures from the event date plus 12 hours (43,200,000 ms), roughly the middle of
			// that day.
			long absoluteDistance = Math.abs(currentTime - (event.getLongExtra("event_date", 0) + 43200000));

			if (absoluteDistance < distance) {
				distance = absoluteDistance;
				// position counts list rows, headers included. For events on days A, A, B the
				// recorded rows are 0 (A's header), 2 (the second A item) and 3 (B's header).
				currentPosition = position;
			}

			// A day label that differs from the previous one inserts a section header, which takes
			// one extra row; hence the second increment.
			if (!DateFormats.dayFormat.format(date).equals(DateFormats.dayFormat.format(lastDate))) {
				lastDate = date;

				sectionAdapter.addSection(i, DateFormats.dayFormat.format(lastDate));

				++position;
			}

			++position;
		}

		// The list jumps only in month mode on the current month, to the start of the section
		// holding the closest event.
		if (monthMode && isCurrentMonth()) {
			resultList.setSelection(sectionAdapter.getPositionForSection(sectionAdapter.getSectionForPosition(currentPosition)));
		}

		sectionAdapter.notifyDataSetChanged();
	}

	@Override
	protected PairedFlagIntent createRequest(int key) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction("ResultAnnouncementFragment");

		// Only key 0 carries a marker (high part 32) and the language setting, which defaults to 2
		// here; onRequestPrepared checks that marker.
		switch (key) {
			case 0:
				request.setHighPart(32);
				request.putExtra("language", ((MainActivity) getActivity()).getAppSettings()
						.getIntExtra("language", 2));

				break;
			case 1:
				break;

			default:
				break;
		}
		return request;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_corporate_event, container, false);

		dateText = (TextView) view.findViewById(R.id.text_view_corporate_event_date);
		headerText = (TextView) view.findViewById(R.id.text_view_header);

		inputText = (TextView) view.findViewById(R.id.text_view_input);

		typeText = (TextView) view.findViewById(R.id.text_view_type);
		codeText = (TextView) view.findViewById(R.id.text_view_code);
		resultList = (ListView) view.findViewById(R.id.bounce_list_view);
		dateSelectLayout = (LinearLayout) view.findViewById(R.id.linear_layout_corporate_event_list);

		headerLayout = (LinearLayout) view.findViewById(R.id.linear_layout_corporate_event_header);
		bounceListLayout = (LinearLayout) view.findViewById(R.id.linear_layout_corporate_event_bounce_list);

		inputHint = (TextView) view.findViewById(R.id.text_view_input_hint);
		inputCancel = (ImageView) view.findViewById(R.id.image_view_input_cancel);

		// Inflated without a parent because the popup list shows this view; it is never added to
		// the fragment layout.
		popupView = inflater.inflate(R.layout.popup_content_list_view, null, false);
		popupList = (ListView) popupView.findViewById(R.id.list_view);

		return view;
	}

	@Override
	protected void initViews(View rootView) {
		MainActivity activity = (MainActivity) getActivity();

		dateKey = keyFormat.format(new Date(System.currentTimeMillis()));
		dataType = dataTypes[2];
		code = 0;
		period = 1;

		headerLayoutRes = R.layout.list_item_header;

		bounceListLayout.setPadding(0, 0, 0, 0);

		// Creates the adapters only once, so a view built again reuses the same events and
		// adapters.
		if (events == null) {
			events = new ArrayList<CorporateEvent>();

			eventAdapter = new CorporateEventAdapter(getActivity(), events, this);
			sectionAdapter = new SectionedListAdapter2<CorporateEvent, String>(getActivity(), eventAdapter, headerLayoutRes);
		}

		monthList = buildMonthList();
		selectedMonthIndex = 0;
		monthMode = true;
		filtered = false;
		yearMode = false;

		popupItems = new ArrayList<String>();
		popupAdapter = new PopupListAdapter(getActivity(), popupItems);
		popupList.setAdapter(popupAdapter);
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);

		settings = ((MainActivity) getActivity()).getAppSettings();

		// Built from a string resource, so month labels follow the resource format; buildMonthList
		// and selectMonth parse and format with it.
		monthFormat = new SimpleDateFormat(getResources().getString(R.string.calendar_display_month_format));
	}

	@Override
	protected void bindListeners(View rootView) {

		dateText.setText(monthFormat.format(new Date(System.currentTimeMillis())));
		headerText.setText(R.string.corporate_event_result_announcement_1_month);
		inputText.setText("");
		resultList.setAdapter(sectionAdapter);
		dateSelectLayout.setOnClickListener(this);
		inputText.setOnClickListener(this);
		inputText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters just inserted, not the total length, so
				// setText("") shows the hint and hides the cancel icon.
				if (count == 0) {
					inputHint.setVisibility(View.VISIBLE);
					inputCancel.setVisibility(View.INVISIBLE);
				} else {
					inputHint.setVisibility(View.INVISIBLE);
					inputCancel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		codeText.setOnClickListener(this);
		inputCancel.setOnClickListener(this);

		headerLayout.setVisibility(View.GONE);
		popupList.setOnItemClickListener(this);

		// Loads the first month, which is monthList index 0 as set in initViews.
		selectMonth();
	}

	@Override
	public void onRequestPrepared(final PairedFlagIntent pairedFlagIntent) {
		// Runs only for requests marked by createRequest key 0; here the language defaults to 0.
		if (pairedFlagIntent.getHighPart() == 32) {
			MainActivity activity = (MainActivity) getActivity();

			int language = activity.getAppSettings().getIntExtra("language", 0);

			activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language)
					+ "resultannounce");
		}
	}

	@Override
	public void onClick(View v) {

		MainActivity activity = (MainActivity) getActivity();

		switch (v.getId()) {
		case R.id.image_view_input_cancel:
			inputText.setText("");
			onCodeSelected(0);
			break;

		case R.id.linear_layout_corporate_event_list:
			popupItems.clear();
			popupItems.addAll(monthList);

			activity.showListPopupByRes(R.string.popup_window_desp, popupItems, this,
					selectedMonthIndex);
			break;

		case R.id.text_view_code:
			// The tag is the code string set in onResponse; it is stored as the latest search and
			// last quote and saved before the page opens.
			String code = (String) v.getTag();

		    activity.getAppSettings().addLatestSearch(Integer.parseInt(code));

		    activity.getAppSettings().putExtra("last_quote", Integer.parseInt(code));
			AppSettingsStore.saveLatestSearch(activity, activity.getAppSettings());
			
			int defaultQuoteType = settings.getIntExtra("default_quote_type", 2);

			// default_quote_type 1 opens page 84 and 2 opens page 0. Type 0 follows
			// last_access_quote, where 1 means page 84 and anything else page 0. Other values open
			// nothing.
			switch (defaultQuoteType) {
				case 0:
					if (settings.getIntExtra("last_access_quote", 2) == 1)
						activity.openPage(84);
					else
						activity.openPage(0);
					break;
	
				case 1:
					activity.openPage(84);
					break;
	
				case 2:
					activity.openPage(0);
					break;
			}
			break;

		case R.id.text_view_input:
			((MainActivity) getActivity()).showSelectionDialog((TextView) v, this, 5, false);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MainActivity activity = (MainActivity) getActivity();

		// Only the month popup uses this listener, so position is a monthList index.
		activity.dismissPopup();

		inputText.setText("");
		selectedMonthIndex = position;
		selectMonth();
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
