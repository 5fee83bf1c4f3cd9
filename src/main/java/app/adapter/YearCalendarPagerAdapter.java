/*
 * Gives a ViewPager the market calendar's year pages. The live year views and last-update labels
 * are kept in two-slot arrays indexed by page position, so notifyDataSetChanged can update pages
 * in place instead of rebuilding them. setSpecialDays and setLastUpdate only store their values.
 * New data reaches the shown pages after notifyDataSetChanged, which reapplies the marks,
 * refreshes each year view and rewrites the labels. destroyItem clears a page's slots, so the
 * refresh skips them as null.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.data.SearchHistoryIntent;
import app.fragment.CalendarYearFragment;
import app.model.EventIntent;

import com.valletro.cms.R;
import com.valletro.mwinner.view.MarketPlusCalendarYearView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;

/**
 * The market calendar's year pages, as IpoCalendarPagerAdapter does the IPO calendar's: one page
 * (two in December, next year first). The holiday, economic data and half-day marks follow the
 * user's calendar settings; the IPO marks are off. Each page's settings button goes to the
 * click listener.
 */
public class YearCalendarPagerAdapter extends PagerAdapter {

    /**
     * Read again on each applyMarks, so a settings change shows on the next notifyDataSetChanged
     * without a new adapter.
     */
    private final SearchHistoryIntent settings;
    private SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> specialDays;
    private final MarketPlusCalendarYearView.OnDisplayedMonthChangeListener monthListener;
    private final View.OnClickListener clickListener;
    /**
     * Two slots because getCount is at most 2. Slot i holds page i's view while that page exists,
     * and null otherwise.
     */
    private final MarketPlusCalendarYearView[] yearViews;
    private final TextView[] lastUpdateViews;
    /**
     * Null until setLastUpdate is called. instantiateItem copies it onto each new page.
     */
    private String lastUpdate;

    public YearCalendarPagerAdapter(SearchHistoryIntent settings,
            SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> specialDays,
            MarketPlusCalendarYearView.OnDisplayedMonthChangeListener monthListener,
            View.OnClickListener clickListener) {
        this.settings = settings;
        this.specialDays = specialDays;
        this.monthListener = monthListener;
        this.clickListener = clickListener;
        this.yearViews = new MarketPlusCalendarYearView[2];
        this.lastUpdateViews = new TextView[2];
    }

    @Override
    public int getCount() {
        // Checked against the device clock on every call, so the page count changes when the month
        // moves into or out of December.
        return Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER ? 2 : 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and added to the container below. Because of that, the layout
        // root's own layout parameters are not applied at inflation.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.pager_year_calendar, null);
        lastUpdateViews[position] = (TextView) view.findViewById(R.id.text_view_last_update);
        lastUpdateViews[position].setText(lastUpdate);
        view.findViewById(R.id.button_calendar_setting).setOnClickListener(clickListener);

        // With current year Y, in December position 0 gives Y+1 and position 1 gives Y; in any
        // other month the only page gives Y.
        int year = Calendar.getInstance().get(Calendar.YEAR) + getCount() - position - 1;
        yearViews[position] = (MarketPlusCalendarYearView) view.findViewById(R.id.year_view);
        yearViews[position].setYear(year);
        yearViews[position].setCalendarYearListener(monthListener);

        int[] digitIds = { R.id.image_view_year_1, R.id.image_view_year_2, R.id.image_view_year_3,
                R.id.image_view_year_4 };
        // Takes digits from the last one first: k=0 uses year % 10, and year is then divided by
        // 10. A year of 1234 puts 4 in image_view_year_1, 3 in year_2, 2 in year_3 and 1 in
        // year_4. The year local is used up by this loop.
        for (int k = 0; k < digitIds.length; k++) {
            ((ImageView) view.findViewById(digitIds[k])).setImageResource(CalendarYearFragment.yearDigitDrawables[year % 10]);
            year = year / 10;
        }
        // Marks are applied before the page enters the container, so it is first shown with the
        // current settings.
        applyMarks(yearViews[position]);
        container.addView(view);
        return view;
    }

    /**
     * Shared by instantiateItem and notifyDataSetChanged, so new and existing pages show the same
     * marks. Each holiday, economic-data and half-day flag defaults to true when the setting is
     * absent, and all six IPO flags are always set off.
     */
    private void applyMarks(MarketPlusCalendarYearView yearView) {
        yearView.setSpecialDay(specialDays);
        yearView.setDrawHKHoliday(settings.getBooleanExtra("calendar_hk_holiday", true));
        yearView.setDrawCNHoliday(settings.getBooleanExtra("calendar_cn_holiday", true));
        yearView.setDrawUSHoliday(settings.getBooleanExtra("calendar_us_holiday", true));
        yearView.setDrawCNEvent(settings.getBooleanExtra("calendar_cn_econ_data", true));
        yearView.setDrawUSEvent(settings.getBooleanExtra("calendar_us_econ_data", true));
        yearView.setDrawEUEvent(settings.getBooleanExtra("calendar_eu_econ_data", true));
        yearView.setDrawHalfday(settings.getBooleanExtra("calendar_half_day_trade", true));
        yearView.setDrawIPOStart(false);
        yearView.setDrawIPOEnd(false);
        yearView.setDrawIPOInProgress(false);
        yearView.setDrawIPOResult(false);
        yearView.setDrawIPOFixed(false);
        yearView.setDrawIPOListing(false);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Clearing both slots keeps notifyDataSetChanged from updating views that have left the
        // pager.
        yearViews[position] = null;
        lastUpdateViews[position] = null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pushes the current marks and lastUpdate into the pages that already exist, then lets
     * PagerAdapter notify the pager. Without the loops, those pages would keep showing the old
     * data.
     */
    @Override
    public void notifyDataSetChanged() {
        for (MarketPlusCalendarYearView yearView : yearViews) {
            if (yearView != null) {
                applyMarks(yearView);
                yearView.refresh();
            }
        }
        for (TextView lastUpdateView : lastUpdateViews) {
            if (lastUpdateView != null) {
                lastUpdateView.setText(lastUpdate);
            }
        }
        super.notifyDataSetChanged();
    }

    public void setSpecialDays(SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> specialDays) {
        this.specialDays = specialDays;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
