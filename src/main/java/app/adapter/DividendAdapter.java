package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.model.DividendRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dividend history rows (announced date, event, year end, type, particulars, ex-date, book close
 * period, pay date) in the row layout the screen hands in. The code cell carries the record's
 * code as its tag and the screen as its click listener. Without showAll only the first
 * displayCount records are listed; showDate shows the announced date; A-share rows have no book
 * close period.
 */
public class DividendAdapter extends BaseAdapter {

    private final Context context;
    private final List<DividendRecord> items;
    private final View.OnClickListener listener;
    private final int layoutId;
    private boolean aShare, showAll, showDate;
    private int displayCount = 3;

    public DividendAdapter(Context context, List<DividendRecord> items, View.OnClickListener listener, int layoutId) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.layoutId = layoutId;
    }

    public void setAShare(boolean aShare) {
        this.aShare = aShare;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public void setDisplayCount(int displayCount) {
        this.displayCount = displayCount;
    }

    @Override
    public int getCount() {
        return showAll ? items.size() : Math.min(displayCount, items.size());
    }

    @Override
    public DividendRecord getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        DividendRecord record = items.get(position);
        // A-share records (the A-share dividend task's) hold the code as "601939.SH" and their dates
        // as text
        int code = aShare ? Util.parseIntOrMin(String.valueOf(record.getStringExtra("code")).replaceAll("\\..*", ""))
                : record.getIntExtra("code", 0);
        TextView codeView = (TextView) row.findViewById(R.id.text_view_code);
        codeView.setText(Util.formatNumberNoGrouping(Math.abs(code), aShare ? 6 : 5, false));
        codeView.setTag(String.valueOf(code));
        codeView.setOnClickListener(listener);
        TextView announced = (TextView) row.findViewById(R.id.text_view_announced_date);
        announced.setVisibility(showDate ? View.VISIBLE : View.GONE);
        announced.setText(date(record, "announced_date"));
        text(row, R.id.text_view_event, record.getStringExtra("event"));
        text(row, R.id.text_view_year_end, record.getStringExtra("year_end"));
        text(row, R.id.text_view_type, record.getStringExtra("type"));
        text(row, R.id.text_view_particular, record.getStringExtra("particular"));
        text(row, R.id.text_view_ex_date, date(record, "ex_date"));
        text(row, R.id.text_view_pay_date, date(record, "pay_date"));
        TextView closePeriod = (TextView) row.findViewById(R.id.text_view_close_period);
        closePeriod.setVisibility(aShare ? View.GONE : View.VISIBLE);
        closePeriod.setText(record.getStringExtra("close_period"));
        return row;
    }

    private static void text(View row, int id, String value) {
        ((TextView) row.findViewById(id)).setText(value == null || value.isEmpty() ? "-" : value);
    }

    private static String date(DividendRecord record, String key) {
        if (record.getExtras() != null && record.getExtras().get(key) instanceof String) {
            return record.getStringExtra(key);
        }
        long time = record.getLongExtra(key, 0L);
        return time == 0L ? "-" : new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(time));
    }
}
