/*
 * Shows one month of calendar events in two forms: a mini calendar with the chosen day's events
 * below it, and a month-wide list grouped under date headers. Events are first deep-copied from
 * the activity's records when event 37 arrives, then added month by month from responses to
 * request 264. They are stored in a sorted map keyed by month, then day, then event type. Picking
 * a date rebuilds both lists, updates the month navigation buttons and requests that month if it
 * is not in loadedMonths. A mode flag read from the page stack chooses between IPO events and all
 * other events, and also sets which markers the calendar draws.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.MarketPlusCalendarMiniView;

import app.adapter.EventListAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.SectionedListAdapter2;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.EventIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.sort.EventDateComparator;
import app.theme.CalendarReminder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CalendarMonthFragment extends BaseFragment
    implements
        MarketPlusCalendarMiniView.CalendarEventListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener {
  /**
   * Built from a string resource; it formats the month title and parses the labels picked in the
   * month popup, so it must match the text of those labels.
   */
  private SimpleDateFormat monthFormat;
  private ArrayList<String> monthLabels;
  /**
   * Month keys whose events have already been merged in from a 264 response; a month in this list
   * is not requested again and its response body is not added twice.
   */
  private ArrayList<Integer> loadedMonths;
  private DateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd");
  // Keyed by (year * 100 + month), then day of month, then event type.
  private SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> eventsByMonth;

  /**
   * True shows only special (IPO) events; false shows only the others. It is set in bindListeners
   * and keeps its previous value if the page stack holds neither calendar page.
   */
  private boolean ipoMode;

  private SearchHistoryIntent settings;

  private TextView monthTitle;
  private View calendarLayout;
  private MarketPlusCalendarMiniView calendarView;
  private ListView dayEventList;
  private ArrayList<EventIntent> dayEvents;
  private EventListAdapter dayAdapter;
  private ListView monthEventList;
  private ArrayList<EventIntent> monthEvents;
  private SectionedListAdapter2<EventIntent, String> monthAdapter;
  private ImageButton prevButton;
  private ImageButton nextButton;

  private TextView lastUpdateText;
  private Button calendarButton;
  private Button listButton;

  /**
   * Rebuilds the month list, its section headers and the day list from eventsByMonth for the
   * selected date's month and day. Both lists and the headers are cleared first, so the lists are
   * left empty when the activity has no records or the month has no entry.
   */
  private void refreshEventLists() {
    Calendar date = calendarView.getSelectedDate();
    int month = date.get(Calendar.YEAR) * 100 + date.get(Calendar.MONTH);

    monthEvents.clear();
    monthAdapter.clearSections();
    dayEvents.clear();

    // The lists are filled only once the activity holds event records; until then both stay empty.
    if (((MainActivity) getActivity()).getEventRecords() != null) {
      HashMap<Integer, HashMap<Integer, List<EventIntent>>> eventMap =
          eventsByMonth.get(month);

      if (eventMap != null) {
        Object[] days = eventMap.keySet().toArray();
        for (int i = 0; i < days.length; i++) {
          HashMap<Integer, List<EventIntent>> daysEventMap =
              eventMap.get(days[i]);

          for (List<EventIntent> events : daysEventMap.values()) {
            for (EventIntent event : events) {
              // In IPO mode, a month-list event must be special and have an event_date that is not
              // "0" after trimming; in the other mode, any non-special event is taken.
              if (ipoMode) {
                if (event.isSpecialEvent()) {
                  String eventDateStr =
                      event.getStringExtra("event_date");
                  if (eventDateStr != null) {
                    if (!eventDateStr.trim().equals("0")) {
                      monthEvents.add(event);
                    }
                  }
                }
              } else {
                if (!event.isSpecialEvent()) {
                  monthEvents.add(event);
                }
              }
            }
          }
        }
        // Days come from a HashMap, so they arrive in no set order; this sort puts the flat list
        // in date order before headers are placed.
        Collections.sort(monthEvents, new EventDateComparator());

        // Insert a section header wherever the event date changes.
        SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String lastDate = "";
        for (int i = 0; i < monthEvents.size(); i++) {
          String ed = monthEvents.get(i).getStringExtra("event_date");
          // Events are sorted, so a header is added only at the first index of each date. For
          // example, dates A, A, B give headers at positions 0 and 2.
          if (!ed.equalsIgnoreCase(lastDate)) {
            try {
              Date dt =
                  EventIntent.DATE_FORMAT.parse(monthEvents.get(i)
                      .getStringExtra("event_date"));

              lastDate =
                  monthEvents.get(i).getStringExtra("event_date");
              // The header text joins the short weekday and the yyyy/MM/dd date with a semicolon.
              monthAdapter.addSection(i, dayOfWeekFormat.format(dt) + ";"
                  + dateFormat.format(dt));
            } catch (ParseException e) {
            }
          }
        }
      }

      // The day list uses the same mode split as the month list but does not check event_date.
      if (eventMap != null) {
        HashMap<Integer, List<EventIntent>> daysEventMap =
            eventMap.get(date.get(Calendar.DATE));

        if (daysEventMap != null) {
          for (List<EventIntent> events : daysEventMap.values()) {
            for (EventIntent event : events) {
              if (ipoMode) {
                if (event.isSpecialEvent()) {
                  dayEvents.add(event);
                }
              } else {
                if (!event.isSpecialEvent()) {
                  dayEvents.add(event);
                }
              }
            }
          }
        }
      }
    }

    // Both adapters are notified even when nothing was added, so the cleared lists are redrawn
    // empty.
    dayAdapter.notifyDataSetChanged();
    monthAdapter.notifyDataSetChanged();
  }

  @Override
  public void onResponse(Response response) {
    // A response with no status reads as 5, so only an explicit status of 0 is handled; anything
    // else is ignored.
    if (response.getIntExtra("status", 5) != 0) {
      return;
    }

    PairedFlagIntent request =
        (PairedFlagIntent) response.getParcelableExtra("request");
    switch (request.getHighPart()) {
      case 264:
        // The month key comes from the request's year and month extras, falling back to the
        // calendar's selected date when an extra is absent.
        int month =
            request.getIntExtra("year", calendarView.getSelectedDate().get(
                Calendar.YEAR)) * 100
            + request.getIntExtra("month", calendarView.getSelectedDate().get(
                Calendar.MONTH));

        if (!loadedMonths.contains(month)) {
          loadedMonths.add(month);

          ArrayList<EventIntent> events = response.getParcelableArrayListExtra(
              "body");
          for (EventIntent event : events) {
            addEventToMap(eventsByMonth, event);
          }
        }
        // The lists and calendar are redrawn even when the month was already loaded.
        refreshEventLists();
        calendarView.refresh();
        break;
    }
  }

  @Override
  protected void loadBinaryData() {
    Util.logMessage(className, "loadBinaryData");
    ((MainActivity) getActivity()).fetchData();
  }

  @Override
  protected PairedFlagIntent createRequest(int index) {
    PairedFlagIntent request = null;
    switch (index) {
      case 0:
        request = new PairedFlagIntent();
        request.setParts(264, 0);
        request.putExtra("language", settings.getIntExtra("language", 0));
        break;
    }
    return request;
  }

  @Override
  protected View createView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_calendar_month, container,
            false);
    monthTitle = (TextView) view.findViewById(R.id.text_view_display_month);
    calendarLayout = view.findViewById(R.id.layout_calendart_view);
    calendarView =
        (MarketPlusCalendarMiniView) view.findViewById(R.id.calendar_view_month);
    dayEventList =
        (ListView) view.findViewById(R.id.list_view_calendar_day_event);
    monthEventList =
        (ListView) view.findViewById(R.id.list_view_calendar_month_event);
    prevButton =
        (ImageButton) view.findViewById(R.id.button_prev_month);
    nextButton =
        (ImageButton) view.findViewById(R.id.button_next_month);
    lastUpdateText =
        (TextView) view.findViewById(R.id.text_view_last_update);
    calendarButton =
        (Button) view.findViewById(R.id.button_calendar_month_calendar);
    listButton =
        (Button) view.findViewById(R.id.button_calendar_month_list);
    return view;
  }

  @Override
  protected void initViews(View root) {
    // Lists and adapters are created only on the first call, so the same objects and their data
    // outlive a recreated view; monthLabels, by contrast, is replaced every time.
    if (dayEvents == null) {
      dayEvents = new ArrayList<EventIntent>();
      monthEvents = new ArrayList<EventIntent>();
      dayAdapter = new EventListAdapter(getActivity(), dayEvents);
      EventListAdapter listAdapter =
          new EventListAdapter(getActivity(), monthEvents);
      monthAdapter = new SectionedListAdapter2<EventIntent, String>(getActivity(), listAdapter);
    }

    monthLabels = new ArrayList<String>();
  }

  @Override
  protected void onPreCreateView(Bundle savedInstanceState) {
    super.onPreCreateView(savedInstanceState);

    settings = ((MainActivity) getActivity()).getAppSettings();

    monthFormat =
        new SimpleDateFormat(
            getString(R.string.calendar_display_month_format));
  }

  @Override
  public void onReceiveEvent(int id) {
    switch (id) {
      case 37:
        // Event 37 replaces this fragment's event store with a copy of the activity's records and
        // resets loadedMonths, so every month will be requested again on selection.
        SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> oldEvents = ((MainActivity) getActivity())
            .getEventRecords();
        TreeMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> treeMap = new TreeMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>();

        // Deep copy so later additions do not modify the activity's data.
        for (Integer monthKey : oldEvents.keySet()) {
          HashMap<Integer, HashMap<Integer, List<EventIntent>>> month = oldEvents.get(monthKey);

          HashMap<Integer, HashMap<Integer, List<EventIntent>>> tmp = new HashMap<Integer, HashMap<Integer, List<EventIntent>>>();
          for (Integer day : month.keySet()) {
            HashMap<Integer, List<EventIntent>> typeMap = month.get(day);

            HashMap<Integer, List<EventIntent>> added = new HashMap<Integer, List<EventIntent>>();
            for (Integer typeKey : typeMap.keySet()) {
              // The list for each type is new, so adding to it leaves the activity's lists alone;
              // the EventIntent objects in them are still shared.
              added.put(typeKey, new ArrayList<EventIntent>(typeMap.get(typeKey)));
            }
            tmp.put(day, added);
          }
          treeMap.put(monthKey, tmp);
        }

        eventsByMonth = treeMap;
        loadedMonths = new ArrayList<Integer>();
        // The calendar is given this fragment's map, so events added later through addEventToMap
        // reach the calendar too.
        calendarView.setSpecialDate(eventsByMonth);

        MainActivity activity = (MainActivity) getActivity();

        Calendar date = calendarView.getSelectedDate();

        // A month passed in the arguments is shown once, at its first day; the keys are removed so
        // a later event 37 keeps the user's current date.
        if (getArguments() != null) {
          if (getArguments().containsKey("displayed_year") && getArguments().containsKey("displayed_month")) {
            date.set(Calendar.YEAR, getArguments().getInt("displayed_year"));
            date.set(Calendar.MONTH, getArguments().getInt("displayed_month"));
            date.set(Calendar.DAY_OF_MONTH, 1);
            getArguments().remove("displayed_year");
            getArguments().remove("displayed_month");
          }
        }

        lastUpdateText.setText(getString(R.string.basic_fundamental_last_update) + " " + DateFormats.lastUpdateFormat.format(new Date(activity
            .getLatestUpdateTime())));
        // Setting the date here comes after the map and labels are in place above.
        calendarView.setSelectedDate(date);
        monthLabels.clear();
        monthLabels.addAll(calendarView.buildMonthLabels(activity));
        break;
      case 30:
        ((MainActivity) getActivity()).dismissPopup();
        ((MainActivity) getActivity()).openPage(49);
        break;
      case 27:
        ((MainActivity) getActivity()).dismissPopup();
        ((MainActivity) getActivity()).openPage(ipoMode ? 29 : 23);
        break;
      default:
        super.onReceiveEvent(id);
    }
  }

  @Override
  protected void bindListeners(View root) {
    dayEventList.setAdapter(dayAdapter);
    monthEventList.setAdapter(monthAdapter);
    dayEventList.setOnItemClickListener(this);
    monthEventList.setOnItemClickListener(this);

    List<Integer> pageStack = settings.getIntegerArrayListExtra("page_stack");
    // Scanning starts at index 0 and stops at the first 29 or 23; all other pages are skipped with
    // continue.
    for (int i = 0; i < pageStack.size(); i++) {
      int page = pageStack.get(i);

      // The nearest calendar page in the stack decides the mode.
      switch (page) {
        case 29:
          ipoMode = true;
          break;
        case 23:
          ipoMode = false;
          break;
        default:
          continue;
      }
      break;
    }

    // Outside IPO mode each holiday and economic-data marker follows its saved setting; in IPO
    // mode they are all forced off and the six IPO markers below are switched on.
    calendarView.setDrawCNHoliday(!ipoMode
        ? settings.getBooleanExtra("calendar_cn_holiday", false)
        : false);
    calendarView.setDrawCNEvent(!ipoMode
        ? settings.getBooleanExtra("calendar_cn_econ_data", false)
        : false);
    calendarView.setDrawUSEvent(!ipoMode
        ? settings.getBooleanExtra("calendar_us_econ_data", false)
        : false);
    calendarView.setDrawEUEvent(!ipoMode
        ? settings.getBooleanExtra("calendar_eu_econ_data", false)
        : false);
    calendarView.setDrawHalfday(!ipoMode
        ? settings.getBooleanExtra("calendar_half_day_trade", false)
        : false);
    calendarView.setDrawHKHoliday(!ipoMode
        ? settings.getBooleanExtra("calendar_hk_holiday", false)
        : false);
    calendarView.setDrawUSHoliday(!ipoMode
        ? settings.getBooleanExtra("calendar_us_holiday", false)
        : false);
    calendarView.setDrawIPOStart(ipoMode);
    calendarView.setDrawIPOEnd(ipoMode);
    calendarView.setDrawIPOInProgress(ipoMode);
    calendarView.setDrawIPOResult(ipoMode);
    calendarView.setDrawIPOFixed(ipoMode);
    calendarView.setDrawIPOListing(ipoMode);

    if (ipoMode) {
      ((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_ipo_calendar);
    } else {
      ((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_market_calendars);
    }

    calendarView.setCalendarEventListener(this);

    root.findViewById(R.id.button_calendar_month_today).setOnClickListener(this);
    calendarButton.setOnClickListener(this);
    // The calendar view is the one shown at start, so its button starts disabled and the list
    // button enabled.
    calendarButton.setEnabled(false);
    listButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    prevButton.setOnClickListener(this);
    monthTitle.setOnClickListener(this);

    // Reports the page id for the initial view right away; the same call follows every view switch
    // in onClick.
    onRequestPrepared(null);
  }

  @Override
  public void onRequestPrepared(PairedFlagIntent request) {
    String pageId = "";
    if (ipoMode) {
      if (calendarLayout.getVisibility() == View.VISIBLE) {
        pageId = "ipocalendar_month";
      } else {
        pageId = "ipocalendar_list";
      }
    } else {
      if (calendarLayout.getVisibility() == View.VISIBLE) {
        pageId = "calendar_month_cal";
      } else {
        pageId = "calendar_month_list";
      }
    }
    MainActivity activity = (MainActivity) getActivity();
    int lang = activity.getAppSettings().getIntExtra("language", 0);
    activity.onPopupDismissed((activity.getPlaceholderText(activity.hasFullAccess(), lang)) + pageId);
  }

  /**
   * Adds one event under its month, day and event type, creating each missing level first. Nothing
   * is deduplicated, so adding the same event twice stores it twice.
   */
  public void addEventToMap(
      SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> eventsMap,
      EventIntent event) {
    int month = event.getEventDate().get(Calendar.YEAR) * 100
        + event.getEventDate().get(Calendar.MONTH);

    if (!eventsMap.containsKey(month)) {
      eventsMap.put(month,
          new HashMap<Integer, HashMap<Integer, List<EventIntent>>>());
    }
    HashMap<Integer, HashMap<Integer, List<EventIntent>>> eventMap =
        eventsMap.get(month);
    int day = event.getEventDate().get(Calendar.DATE);
    if (!eventMap.containsKey(day)) {
      eventMap.put(day, new HashMap<Integer, List<EventIntent>>());
    }
    Map<Integer, List<EventIntent>> daysEventMap = eventMap.get(day);
    // Events with no event_type extra are filed under type 0.
    int eventType = event.getIntExtra("event_type", 0);
    if (daysEventMap.get(eventType) == null) {
      daysEventMap.put(eventType, new ArrayList<EventIntent>());
    }
    List<EventIntent> events = daysEventMap.get(eventType);
    events.add(event);
  }

  @Override
  public void onClick(View v) {
    MainActivity activity = (MainActivity) getActivity();
    switch (v.getId()) {
      case R.id.button_calendar_month_today:
          // Only the selected date changes here; the layout switch is shared with the calendar
          // button.
          calendarView.setSelectedDate(Calendar.getInstance());
          // Falls through to show the calendar view.
      case R.id.button_calendar_month_calendar:
        calendarLayout.setVisibility(View.VISIBLE);
        monthEventList.setVisibility(View.GONE);
        calendarButton.setEnabled(false);
        listButton.setEnabled(true);
        onRequestPrepared(null);
        break;
      case R.id.button_calendar_month_list:
        calendarLayout.setVisibility(View.GONE);
        monthEventList.setVisibility(View.VISIBLE);
        calendarButton.setEnabled(true);
        listButton.setEnabled(false);
        onRequestPrepared(null);
        break;
      case R.id.button_next_month:
        calendarView.showNextMonth();
        break;
      case R.id.button_prev_month:
        calendarView.showPrevMonth();
        break;
      case R.id.text_view_display_month:
        // The popup lists monthLabels and sends taps back to this fragment's onItemClick, which
        // tells it apart by its adapter type.
        activity.showListPopupByRes(R.string.popup_window_desp, monthLabels, this, -1);
        break;
      default:
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    MainActivity activity = (MainActivity) getActivity();

    // A tap from the month popup selects that month. If the label fails to parse, cal keeps the
    // current time, so the calendar jumps to today.
    if (parent.getAdapter() instanceof PopupListAdapter) {
      activity.dismissListDialog();
      String selected = monthLabels.get(position);
      Calendar cal = Calendar.getInstance();
      try {
        cal.setTime(monthFormat.parse(selected));
      } catch (ParseException e) {
      }
      calendarView.setSelectedDate(cal);
    } else {
      ((MainActivity) getActivity()).dismissPopup();

      EventIntent event = (EventIntent) parent.getItemAtPosition(position);

      int eventType = event.getIntExtra("event_type", 0);
      String eventTypeName = "";
      // The break leaves only the inner loop, so when a code appears in several rows the last
      // matching row's label wins; with no match the name stays empty.
      for (int i = 0; i < EventIntent.EVENT_CODES.length; i++) {
        for (int j = 0; j < EventIntent.EVENT_CODES[i].length; j++) {
          if (EventIntent.EVENT_CODES[i][j] == eventType) {
            eventTypeName = getString(CalendarEventFragment.eventTypeLabelIds[i]);
            break;
          }
        }
      }

      String eventName = event.getStringExtra("event_name");

      Calendar cal = Calendar.getInstance();
      try {
        // Appending "12" and parsing with an hour field sets the reminder to noon on the event
        // date; if parsing fails, cal keeps the current time.
        cal.setTime(new SimpleDateFormat("yyyyMMddHH").parse(event.getStringExtra("event_date") + "12"));
      } catch (ParseException e) {
        e.printStackTrace();
      }

      // The same time is passed for both of the first two arguments.
      CalendarReminder.scheduleReminder(cal.getTimeInMillis(), cal.getTimeInMillis(), eventName, eventTypeName, true, getActivity());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // A popup left open would outlive the paused page, so it is closed here.
    if (((MainActivity) getActivity()).isDialogShowing()) {
      ((MainActivity) getActivity()).dismissPopup();
    }
  }

  @Override
  public void onResume() {
    ((MainActivity) getActivity()).onCalendarReady();
    super.onResume();
  }

  /**
   * Called when the calendar's selected date changes. It does nothing while canRequest(null) is
   * false.
   */
  @Override
  public void onDateSelected(Calendar date) {
    if (!canRequest(null)) {
      return;
    }

    int month = date.get(Calendar.MONTH);
    int year = date.get(Calendar.YEAR);

    refreshEventLists();
    // Each arrow is disabled when the shown month equals the calendar's minimum or maximum month;
    // both year and month must match.
    prevButton.setEnabled(!(MarketPlusCalendarMiniView.minDate.get(Calendar.YEAR) == year && MarketPlusCalendarMiniView.minDate.get(Calendar.MONTH) == month));
    nextButton.setEnabled(!(MarketPlusCalendarMiniView.maxDate.get(Calendar.YEAR) == year && MarketPlusCalendarMiniView.maxDate.get(Calendar.MONTH) == month));
    monthTitle.setText(monthFormat.format(date.getTime()));
    calendarView.refresh();

    // The request carries the zero-based month, and onResponse rebuilds the same key from these
    // two extras.
    if (!loadedMonths.contains(date.get(Calendar.YEAR) * 100 + date.get(Calendar.MONTH))) {
      PairedFlagIntent request = createRequest(0);

      request.putExtra("year", date.get(Calendar.YEAR));
      request.putExtra("month", date.get(Calendar.MONTH));

      ((MainActivity) getActivity()).sendRequest(request, this);
    }
  }
}
