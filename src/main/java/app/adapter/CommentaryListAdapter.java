/*
 * Fills commentary rows from the screen's list through ArrayAdapter. Each bind reads the
 * read_commentary list from the settings again, so after an id is added there, refreshing the list
 * turns that title grey. Photos go through one ImageLoader per adapter, created with the
 * commentator photo drawable. release() clears that loader's cache and belongs where the list is
 * torn down.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.CommentaryItem;
import app.theme.ImageLoader;

import com.valletro.cms.R;

import java.util.List;

/**
 * Rows of the commentary list: title, time, the commentator (or the institution) and the
 * commentator's photo. Commentaries the user has read (their id in the settings'
 * read_commentary list) are shown grey. release() drops the loaded photos.
 */
public class CommentaryListAdapter extends ArrayAdapter<CommentaryItem> {

    /**
     * May be null, in which case no commentary counts as read.
     */
    private final SearchHistoryIntent settings;
    private final ImageLoader imageLoader;

    public CommentaryListAdapter(Context context, List<CommentaryItem> items, SearchHistoryIntent settings) {
        super(context, R.layout.list_item_commentary_headline, items);
        this.settings = settings;
        this.imageLoader = new ImageLoader(context.getResources(), R.drawable.news_commentator_photo);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_commentary_headline, parent, false);
        CommentaryItem item = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.text_view_headline);
        title.setText(item.getStringExtra("title"));
        // Looked up on every bind rather than cached, so the colour follows the settings' current
        // contents.
        List<String> read = settings == null ? null : settings.getStringArrayListExtra("read_commentary");
        boolean isRead = read != null && read.contains(item.getStringExtra("commentary_id"));
        title.setTextColor(getContext().getResources().getColor(isRead ? R.color.gray : R.color.black));
        ((TextView) row.findViewById(R.id.text_view_date_time))
                .setText(DateFormats.dateTimeFormat.format(item.getLongExtra("date_time", 0L)));
        // A null, empty or whitespace-only commentator name falls back to the institution name.
        String name = item.getStringExtra("commentator_name");
        ((TextView) row.findViewById(R.id.text_view_name))
                .setText(name != null && name.trim().length() > 0 ? name : item.getStringExtra("institution_name"));
        String photo = item.getStringExtra("commentator_photo");
        ImageView photoView = (ImageView) row.findViewById(R.id.image_view_photo);
        // A missing photo is passed as "", and the target size is taken from the layout params
        // declared for the image view.
        imageLoader.displayImage(photo == null ? "" : photo, photoView, photoView.getLayoutParams().width,
                photoView.getLayoutParams().height);
        return row;
    }

    /**
     * Only the cache is cleared; the adapter can still bind rows afterwards.
     */
    public void release() {
        imageLoader.clearCache();
    }
}
