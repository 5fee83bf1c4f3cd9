package app.adapter;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * News headline rows (the news list, the Portfolio Anywhere news tab): the headline and its time.
 * A headline the reader has opened (its source and news id in the settings' read_news list) is
 * shown dimmed.
 */
public class NewsAdapter extends ArrayAdapter<HeadlineIntent> {

    private final SearchHistoryIntent settings;

    public NewsAdapter(Context context, List<HeadlineIntent> headlines, SearchHistoryIntent settings) {
        super(context, R.layout.list_item_quote_news, headlines);
        this.settings = settings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_quote_news, parent, false);
        HeadlineIntent headline = getItem(position);
        TextView title = (TextView) view.findViewById(R.id.text_view_headline);
        title.setText(headline.getStringExtra("headline"));
        ArrayList<String> read = settings == null ? null : settings.getStringArrayListExtra("read_news");
        boolean isRead = read != null
                && read.contains(headline.getStringExtra("source_id") + headline.getStringExtra("news_id"));
        title.setAlpha(isRead ? 0.5f : 1f);
        ((TextView) view.findViewById(R.id.text_view_date_time))
                .setText(DateFormats.dateTimeFormat.format(new Date(headline.getLongExtra("date_time", 0L))));
        return view;
    }
}
