/*
 * Adapts a list of headline records to news rows. Each row shows the headline text, colours it by
 * whether its news id appears in the settings' read list, and shows its date_time extra through
 * the shared date-time format.
 */
package app.cms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.cms.R;

import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.HeadlineIntent;

import java.util.List;

/**
 * The news section of the China quote page: one row per headline with its time. Headlines the
 * user has opened (their news id in the settings' read_news list) are shown grey.
 */
public class QuoteSection extends ArrayAdapter<HeadlineIntent> {

    private final SearchHistoryIntent settings;

    public QuoteSection(Context context, List<HeadlineIntent> headlines, SearchHistoryIntent settings) {
        super(context, R.layout.list_item_quote_news, headlines);
        this.settings = settings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row may carry a grey colour from a read headline, so both the text and the
        // colour are set again on every call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_quote_news, parent, false);
        HeadlineIntent headline = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.text_view_headline);
        title.setText(headline.getStringExtra("headline"));
        // A null settings object, or a settings object with no read_news list, leaves every
        // headline black.
        List<String> read = settings == null ? null : settings.getStringArrayListExtra("read_news");
        boolean isRead = read != null && read.contains(headline.getStringExtra("news_id"));
        title.setTextColor(getContext().getResources().getColor(isRead ? R.color.gray : R.color.black));
        // A missing date_time reads as 0 and shows an empty time rather than the epoch instant.
        long time = headline.getLongExtra("date_time", 0L);
        ((TextView) row.findViewById(R.id.text_view_date_time))
                .setText(time == 0L ? "" : DateFormats.dateTimeFormat.format(time));
        return row;
    }
}
