/*
 * Shows two alternative calendars, a year calendar and an IPO calendar, each in its own ViewPager,
 * and switches between them with slide animations. The starting calendar is the first 23 or 29
 * found in the shared "page_stack" list, and showPage rewrites the head of that list on each
 * switch. The pager adapters are built lazily when event 37 arrives, using the activity's event
 * records; later 37 events only refresh their special days. In December a pager indicator appears
 * and the selected dot sets the year in the subtitle. bindListeners relies on initViews having
 * already loaded the four animations, since it attaches this fragment as their listener.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.MarketPlusCalendarYearView.OnDisplayedMonthChangeListener;

import app.adapter.IpoCalendarPagerAdapter;
import app.adapter.YearCalendarPagerAdapter;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarYearFragment extends BaseFragment
		implements OnDisplayedMonthChangeListener, View.OnClickListener, Animation.AnimationListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Entry d holds the drawable for digit d, for d from 0 to 9.
	 */
	public static final int[] yearDigitDrawables = new int[] { R.drawable.calendar_year_0, R.drawable.calendar_year_1,
			R.drawable.calendar_year_2, R.drawable.calendar_year_3, R.drawable.calendar_year_4,
			R.drawable.calendar_year_5, R.drawable.calendar_year_6, R.drawable.calendar_year_7,
			R.drawable.calendar_year_8, R.drawable.calendar_year_9 };

	private View yearCalendarLayout;
	private View ipoCalendarLayout;
	private ViewPager yearPager;
	private ViewPager ipoPager;
	private PagerAdapter ipoAdapter;
	private PagerAdapter yearAdapter;
	/**
	 * Shared app settings from the activity; its "page_stack" list picks the starting calendar and
	 * is rewritten by showPage.
	 */
	private SearchHistoryIntent pageIntent;

	private Animation slideInFromLeft;
	private Animation slideInFromRight;
	private Animation slideOutToLeft;
	private Animation slideOutToRight;
	/**
	 * Two dots for pager positions 0 and 1; selectIndicator indexes this array directly by page.
	 */
	private View[] indicators;

	// 23: year calendar, 29: IPO calendar
	private int pageId = 23;

	@Override
	protected PairedFlagIntent createRequest(int requestPart) {
		// No request is built here; the adapters get their data from the activity's event records
		// in onReceiveEvent.
		return null;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calendar_year, container, false);
		yearCalendarLayout = view.findViewById(R.id.layout_year_calendar);
		ipoCalendarLayout = view.findViewById(R.id.layout_ipo_calendar);
		yearPager = (ViewPager) view.findViewById(R.id.view_pager_year_calendar);
		ipoPager = (ViewPager) view.findViewById(R.id.view_pager_ipo_calendar);
		indicators = new View[2];
		indicators[0] = view.findViewById(R.id.view_pager_indicator_1);
		indicators[1] = view.findViewById(R.id.view_pager_indicator_2);
		return view;
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		// Read before the view is built because bindListeners reads "page_stack" from it.
		pageIntent = ((MainActivity) getActivity()).getAppSettings();
	}

	@Override
	protected void bindListeners(View view) {
		view.findViewById(R.id.layout_year_header).setOnClickListener(this);
		view.findViewById(R.id.layout_ipo_header).setOnClickListener(this);
		view.findViewById(R.id.button_move_to_year).setOnClickListener(this);
		view.findViewById(R.id.button_move_to_ipo).setOnClickListener(this);
		slideInFromLeft.setAnimationListener(this);
		slideInFromRight.setAnimationListener(this);
		slideOutToLeft.setAnimationListener(this);
		slideOutToRight.setAnimationListener(this);
		// Scans from the head of the stack and takes the first 23 or 29; an empty list or one with
		// neither value leaves the default of 23.
		List<Integer> stack = pageIntent.getIntegerArrayListExtra("page_stack");
		for (int i = 0; i < stack.size(); i += 1) {
			int page = stack.get(i);
			if (page == 29 || page == 23) {
				this.pageId = page;
				break;
			}
		}
		// Only 23 and 29 can reach here, since pageId starts at 23 and is only ever set to one of
		// those two values.
		switch (pageId) {
		case 29:
			ipoCalendarLayout.setVisibility(View.VISIBLE);
			yearCalendarLayout.setVisibility(View.GONE);
			((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_ipo_calendar);
			break;
		case 23:
			yearCalendarLayout.setVisibility(View.VISIBLE);
			ipoCalendarLayout.setVisibility(View.GONE);
			((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_market_calendars);
		}
		// Shown only in December, matching the December jump to pager item 1 in onReceiveEvent.
		if (Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER) {
			view.findViewById(R.id.layout_pager_indicator).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.layout_pager_indicator).setVisibility(View.GONE);
		}
		yearPager.setOnPageChangeListener(this);
		ipoPager.setOnPageChangeListener(this);
		this.selectIndicator(0);
		// Tracks the initially shown calendar; onRequestPrepared never reads its argument, so null
		// is passed.
		onRequestPrepared(null);
	}

	@Override
	protected void initViews(View view) {
		// These must be loaded before bindListeners, which calls setAnimationListener on each of
		// them.
		slideInFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.calendar_slide_in_from_left);
		slideInFromRight = AnimationUtils.loadAnimation(getActivity(), R.anim.calendar_slide_in_from_right);
		slideOutToLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.calendar_slide_out_to_left);
		slideOutToRight = AnimationUtils.loadAnimation(getActivity(), R.anim.calendar_slide_out_to_right);
	}

	@Override
	public void onReceiveEvent(int eventCode) {
		MainActivity activity = (MainActivity) getActivity();
		switch (eventCode) {
		// Each adapter is built once; later 37 events only hand it new special days, so the pagers
		// keep their adapter and current page.
		case 37:
			if (this.ipoAdapter == null) {
				ipoAdapter = new IpoCalendarPagerAdapter(pageIntent, activity.getEventRecords(), this);
				((IpoCalendarPagerAdapter)ipoAdapter).setLastUpdate(DateFormats.calendarUpdateFormat.format(new Date(activity.getLatestUpdateTime())));
			} else {
				((IpoCalendarPagerAdapter) ipoAdapter).setSpecialDays(activity.getEventRecords());
			}
			if (this.yearAdapter == null) {
				yearAdapter = new YearCalendarPagerAdapter(pageIntent, activity.getEventRecords(), this, this);
				((YearCalendarPagerAdapter) this.yearAdapter).setLastUpdate(DateFormats.calendarUpdateFormat.format(new Date(activity.getLatestUpdateTime())));
			} else {
				((YearCalendarPagerAdapter) yearAdapter).setSpecialDays(activity.getEventRecords());
			}
			// setAdapter runs only while a pager has none, so repeated 37 events do not reset it.
			if (ipoPager.getAdapter() == null) {
				ipoPager.setAdapter(ipoAdapter);
			}
			if (yearPager.getAdapter() == null) {
				yearPager.setAdapter(yearAdapter);
			}
			// Redraws the year pages after setSpecialDays has replaced their records.
			if (yearAdapter != null) {
				yearAdapter.notifyDataSetChanged();
			}
			// in December, open the second page
			if (Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER) {
				// Jumps without animation to item 1; since dot i shows current year + 1 − i, item
				// 1 is the current year and item 0 the next.
				ipoPager.setCurrentItem(1, false);
				yearPager.setCurrentItem(1, false);
			}
			break;
		// Refreshes the year pages and still passes the event on to the base class.
		case 34:
			if (yearAdapter != null) {
				yearAdapter.notifyDataSetChanged();
			}
			super.onReceiveEvent(eventCode);
			break;
		case 28:
			activity.openPageWithBundle(40, null);
			break;
		case 30:
			activity.openPage(49);
			break;
		default:
			super.onReceiveEvent(eventCode);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Switches the dot once a swipe passes halfway: at position 0, offset 0.6 selects dot 1,
		// while offset 0.4 keeps dot 0.
		selectIndicator(positionOffset >= 0.5f ? position + 1 : position);
	}

	@Override
	public void onPageSelected(int position) {
		selectIndicator(position);
	}

	private void selectIndicator(int page) {
		// Returns early when the dot is already selected, so the many scroll callbacks do not
		// repeat the subtitle update.
		if (!indicators[page].isSelected()) {
			for (int i = indicators.length - 1; i >= 0; i -= 1) {
				indicators[i].setSelected(i == page);
				if (i == page && Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER) {
					// Year is current year + length − 1 − i: with two dots and current year Y, dot
					// 0 gives Y+1 and dot 1 gives Y.
					String title = this.getString(R.string.title_bar_sub_title_year, Calendar.getInstance().get(Calendar.YEAR) + indicators.length - 1 - i);
					((MainActivity) getActivity()).setSubTitle(title);
				}
			}
		}
	}

	@Override
	protected void loadBinaryData() {
		Util.logMessage(className, "loadBinaryData");
		((MainActivity) getActivity()).fetchData();
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		// Any pageId other than 23 is tracked as the IPO calendar.
		String remark = pageId != 23 ? "ipocalendar_year" : "calendar_year";
		MainActivity activity = (MainActivity) getActivity();
		int language = activity.getAppSettings().getIntExtra("language", 0);
		// The tracked name is the activity's prefix for the access level and language followed by
		// the remark.
		activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + remark);
	}

	@Override
	public void onDisplayedMonthChanged(int year, int month) {
		// Invoked through the listener passed to the year adapter; forwards the shown year and
		// month to page 40 in a bundle.
		Bundle data = new Bundle();
		data.putInt("displayed_year", year);
		data.putInt("displayed_month", month);
		((MainActivity) getActivity()).openPageWithBundle(40, data);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs once for each of the two animations that showPage starts. It sets the indicator
		// to the page of the calendar now shown and hides the calendar that slid out.
		this.selectIndicator((pageId == 29 ? ipoPager : yearPager).getCurrentItem());
		switch (pageId) {
		case 29:
			yearCalendarLayout.setVisibility(View.GONE);
			ipoCalendarLayout.setVisibility(View.VISIBLE);
			break;
		case 23:
			yearCalendarLayout.setVisibility(View.VISIBLE);
			ipoCalendarLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Both layouts must be visible while animating so the outgoing one can slide away as the
		// incoming one slides in; onAnimationEnd then hides the outgoing one.
		ipoCalendarLayout.setVisibility(View.VISIBLE);
		yearCalendarLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		switch (v.getId()) {
		case R.id.button_calendar_setting:
			Bundle data = new Bundle();
			data.putInt("page", 11);
			activity.handleFullScreenRequest(54, data, R.id.container_surface);
			break;
		// A header or move button switches to the other calendar: the IPO header and the year
		// button show the year calendar, and the reverse.
		case R.id.layout_ipo_header:
		case R.id.button_move_to_year:
			showPage(23);
			break;
		case R.id.layout_year_header:
		case R.id.button_move_to_ipo:
			showPage(29);
			break;
		default:
			break;
		}
	}

	private void showPage(int page) {
		// A tap for the calendar already shown does nothing, so no animation starts and the stack
		// is left as it is.
		if (page == pageId) {
			return;
		}
		pageId = page;
		// Replaces the head of "page_stack" with the new page, so bindListeners reopens this
		// calendar next time; remove(0) needs the list to be non-empty.
		pageIntent.getIntegerArrayListExtra("page_stack").remove(0);
		pageIntent.getIntegerArrayListExtra("page_stack").add(0, pageId);
		Animation yearAnimation = null;
		Animation ipoAnimation = null;
		// Going to IPO slides the year calendar out left and IPO in from the right; going to the
		// year calendar reverses both.
		switch (pageId) {
		case 29:
			yearAnimation = slideOutToLeft;
			ipoAnimation = slideInFromRight;
			break;
		case 23:
			yearAnimation = slideInFromLeft;
			ipoAnimation = slideOutToRight;
			break;
		default:
			return;
		}
		yearCalendarLayout.startAnimation(yearAnimation);
		ipoCalendarLayout.startAnimation(ipoAnimation);
		((MainActivity)getActivity()).setTitleTextRes(
				pageId == 29 ? R.string.page_title_ipo_calendar : R.string.page_title_market_calendars);
		// Tracks the calendar now shown.
		onRequestPrepared(null);
	}
}
