/*
 * Builds a fresh page for each record in instantiateItem and removes it in destroyItem. The page
 * view itself is the key object, so isViewFromObject compares by identity. setText shows "-" for a
 * null or empty field. date() formats milliseconds as yyyy/MM/dd in the US locale and returns null
 * for 0, which setText then shows as "-".
 */
package app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.valletro.cms.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One page per dividend record of a quote's dividend history (the records the quote tasks put
 * under "dividend_hisory": announced_date, event, year_end, type, particular, ex_date,
 * close_period, pay_date; dates in milliseconds, 0 when unknown). A-share records have no book
 * close period, so that row is hidden for them.
 */
public class DividendPagerAdapter extends PagerAdapter {

    /**
     * A null list is allowed and gives zero pages.
     */
    private final List<? extends Intent> records;
    private final boolean aShare;

    /**
     * Treats the records as non-A-share, so the close period row stays visible.
     */
    public DividendPagerAdapter(List<? extends Intent> records) {
        this(records, false);
    }

    public DividendPagerAdapter(List<? extends Intent> records, boolean aShare) {
        this.records = records;
        this.aShare = aShare;
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext())
                .inflate(R.layout.pager_dividend_history_record, container, false);
        Intent record = records.get(position);
        setText(page, R.id.text_view_announced_date, date(record, "announced_date"));
        setText(page, R.id.text_view_event, record.getStringExtra("event"));
        setText(page, R.id.text_view_year_end, record.getStringExtra("year_end"));
        setText(page, R.id.text_view_type, record.getStringExtra("type"));
        setText(page, R.id.text_view_particular, record.getStringExtra("particular"));
        setText(page, R.id.text_view_ex_date, date(record, "ex_date"));
        setText(page, R.id.text_view_close_period, record.getStringExtra("close_period"));
        setText(page, R.id.text_view_pay_date, date(record, "pay_date"));
        // Hides the whole close period layout, label and all, not just its value.
        page.findViewById(R.id.layout_close_period).setVisibility(aShare ? View.GONE : View.VISIBLE);
        // The page is added to the container before being returned, as the pager requires of the
        // view it receives.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Maps a null or empty value to "-", so a blank field never appears as an empty cell.
     */
    private static void setText(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text == null || text.length() == 0 ? "-" : text);
    }

    /**
     * A missing key and an explicit 0 both read as 0 and yield null; any other value is formatted
     * in the device's default time zone.
     */
    private static String date(Intent record, String key) {
        long time = record.getLongExtra(key, 0L);
        return time == 0L ? null : new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(time));
    }
}
