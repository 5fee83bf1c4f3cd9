/*
 * Pages calendar years for IPO events: one page for the current year, or two pages in December,
 * with the next year first and the current year second. Each page is inflated with a last-update
 * label, a year view and four image views that show the year one digit at a time. The year views
 * are kept by page position so that notifyDataSetChanged can push the current special-days map and
 * the same drawing flags to pages already built and then redraw them. IPO markers are drawn, while
 * holiday and other event markers are switched off.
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
 * The Class IpoCalendarPagerAdapter.
 */
public class IpoCalendarPagerAdapter extends PagerAdapter {
    
    /** The data provider. **/
    private SearchHistoryIntent dataProvider;
    
    /** The special days map. **/
    SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>
            specialDays;
    
    /** The year views. **/
    private MarketPlusCalendarYearView[] yearViews;
    
    /** The year digit views. */
    private ImageView[][] yearDigitViews;
    
    /** The calendar year listener. */
    private MarketPlusCalendarYearView.OnDisplayedMonthChangeListener calendarYearListener;
    
    /** The last update. */
    private String lastUpdate;
    
    /**
     * Constructor.
     * 
     * @param provider
     *            The data provider.
     * @param specialDays1
     *            The special days map.
     * @param calendarYearListener
     *            The calendar year listener.
     */
    public IpoCalendarPagerAdapter(
            final SearchHistoryIntent provider,
            final SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>
            specialDays1,
            MarketPlusCalendarYearView.OnDisplayedMonthChangeListener calendarYearListener) {
        
        super();
        dataProvider = provider;
        this.specialDays = specialDays1;
        this.calendarYearListener = calendarYearListener;
        // Both arrays are sized once here for the largest page count getCount() can return, so
        // their length stays fixed for the life of the adapter.
        this.yearDigitViews = new ImageView[2][];
        this.yearViews = new MarketPlusCalendarYearView[2];
    }
    
    @Override
    public int getCount() {
        // December gets two pages and the rest of the year gets one.
        return Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER ? 2 : 1;
    }
    
    @Override
    public Object instantiateItem(final ViewGroup container,
                                  final int position) {
        
        // With a null root the inflated page is not attached here; it is added to the container at
        // the end of this method.
        View view = LayoutInflater.from(container.getContext()).inflate(
                R.layout.pager_ipo_calendar,
                null);
        
        TextView textLastUpdate = (TextView) view
                .findViewById(R.ViewIds.text_view_last_update);
        // Uses the value lastUpdate holds at inflation time.
        textLastUpdate.setText(lastUpdate);
        
        // The position must be 0 or 1 to fit the two-slot array.
        yearViews[position] = (MarketPlusCalendarYearView) view
                .findViewById(R.ViewIds.year_view);
        
        yearDigitViews[position] = new ImageView[4];
        yearDigitViews[position][0] = (ImageView) view
                .findViewById(R.ViewIds.image_view_year_1);
        yearDigitViews[position][1] = (ImageView) view
                .findViewById(R.ViewIds.image_view_year_2);
        yearDigitViews[position][2] = (ImageView) view
                .findViewById(R.ViewIds.image_view_year_3);
        yearDigitViews[position][3] = (ImageView) view
                .findViewById(R.ViewIds.image_view_year_4);
        
        // Counts back from the last page. In December getCount() is 2, so position 0 gets the
        // current year plus one and position 1 gets the current year. In other months getCount()
        // is 1, and position 0 gets the current year.
        int year = Calendar.getInstance().get(Calendar.YEAR) + getCount()
                - position - 1;
        yearViews[position].setYear(year);
        
        // Each pass takes off the lowest digit, so image view 0 shows the units digit and image
        // view 3 shows the thousands digit; only four digits are drawn, so any higher digit is
        // dropped.
        for (int k = 0; k < yearDigitViews[position].length; ++k) {
            yearDigitViews[position][k].setImageResource(
                    CalendarYearFragment.yearDigitDrawables[year % 10]);
            year = year / 10;
        }
        
        yearViews[position].setCalendarYearListener(calendarYearListener);
        // The view gets the map as it stands now; a map passed later to setSpecialDays reaches it
        // only through notifyDataSetChanged.
        yearViews[position].setSpecialDay(specialDays);
        // These flags match the ones set in notifyDataSetChanged, so a change to one list must be
        // made in the other too, or a refresh would switch markers on or off.
        yearViews[position].setDrawCNHoliday(false);
        yearViews[position].setDrawCNEvent(false);
        yearViews[position].setDrawUSEvent(false);
        yearViews[position].setDrawEUEvent(false);
        yearViews[position].setDrawHalfday(false);
        yearViews[position].setDrawHKHoliday(false);
        yearViews[position].setDrawUSHoliday(false);
        yearViews[position].setDrawIPOStart(true);
        yearViews[position].setDrawIPOEnd(true);
        yearViews[position].setDrawIPOInProgress(true);
        yearViews[position].setDrawIPOResult(true);
        yearViews[position].setDrawIPOFixed(true);
        yearViews[position].setDrawIPOListing(true);
        
        container.addView(view);
        
        // The page view is itself the key object, which isViewFromObject compares by identity.
        return view;
    }
    
    @Override
    public boolean isViewFromObject(final View tView, final Object tObject) {
        return tView == (View) tObject;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // A slot stays null until its page has been instantiated, so only pages already built are
        // updated.
        for (int k = 0; k < yearViews.length; ++k) {
            if (yearViews[k] != null) {
                yearViews[k].setSpecialDay(specialDays);
                
                yearViews[k].setDrawCNHoliday(false);
                yearViews[k].setDrawCNEvent(false);
                yearViews[k].setDrawUSEvent(false);
                yearViews[k].setDrawEUEvent(false);
                yearViews[k].setDrawHalfday(false);
                yearViews[k].setDrawHKHoliday(false);
                yearViews[k].setDrawUSHoliday(false);
                yearViews[k].setDrawIPOStart(true);
                yearViews[k].setDrawIPOEnd(true);
                yearViews[k].setDrawIPOInProgress(true);
                yearViews[k].setDrawIPOResult(true);
                yearViews[k].setDrawIPOFixed(true);
                yearViews[k].setDrawIPOListing(true);
                
                // The redraw comes after the map and the flags are set, so it uses the new data.
                yearViews[k].refresh();
            }
        }
        
        // The pager is told of the change only after the views hold the new map.
        super.notifyDataSetChanged();
    }
    
    /**
     * Sets the special days map.
     * 
     * @param specialDays1
     *            the special days map to set
     */
    public void setSpecialDays(
            final SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>
            specialDays1) {
        // Only stores the map; pages already built see it after notifyDataSetChanged.
        this.specialDays = specialDays1;
    }
    
    /**
     * Sets the last update.
     * 
     * @param lastUpdate the new last update
     */
    public void setLastUpdate(final String lastUpdate) {
        // Affects only pages inflated after this call, because notifyDataSetChanged does not reset
        // the label.
        this.lastUpdate = lastUpdate;
    }
}
