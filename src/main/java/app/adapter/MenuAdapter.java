/*
 * Binds PageIntent menu items to list_item_main_menu rows. Each bind sets the icon, title, quota
 * boxes, default-quote label and selection state, so a recycled row carries nothing over.
 * setSelected records one highlighted position and redraws. The long-press handler is installed on
 * the parent list from inside getView, because the list is only reachable there. The handler maps
 * the pressed position back to the list's item and reports section 0.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletro.cms.R;

import java.util.List;

import app.data.PageIntent;
import app.data.SearchHistoryIntent;

/**
 * The home page's menu rows (HomeFragment wraps it in a SectionedListAdapter2): each PageIntent
 * shows its icon (menu_image) and title (menu_display_name, else the menu_name string). The
 * trading-quota row shows its HK and SH quota boxes, and a row with show_default its default
 * quote choice; those views report clicks to the click listener. A long press on a row of the
 * list goes to the item listener.
 */
public class MenuAdapter extends ArrayAdapter<PageIntent> {

    public interface MenuItemListener {
        void onMenuItemLongClick(int position, int section, PageIntent item);
    }

    private final View.OnClickListener clickListener;
    private final MenuItemListener itemListener;
    private int language;
    /**
     * -1 means no row is highlighted, since no position equals it.
     */
    private int selected = -1;

    public MenuAdapter(Context context, SearchHistoryIntent settings, List<PageIntent> items,
                       View.OnClickListener clickListener, MenuItemListener itemListener) {
        super(context, R.layout.list_item_main_menu, items);
        this.clickListener = clickListener;
        this.itemListener = itemListener;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_main_menu, parent, false);
        final PageIntent item = getItem(position);

        ImageView icon = view.findViewById(R.id.image_view_menu_icon);
        int image = item.getIntExtra("menu_image", 0);
        icon.setImageResource(image);
        // An icon id of 0 hides the image view.
        icon.setVisibility(image != 0 ? View.VISIBLE : View.GONE);

        TextView title = view.findViewById(R.id.text_view_menu_title);
        String name = item.getStringExtra("menu_display_name");
        // The display name wins; when it is missing and menu_name is 0, the title is set to null
        // and shows empty.
        if (name == null && item.getIntExtra("menu_name", 0) != 0) {
            name = getContext().getString(item.getIntExtra("menu_name", 0));
        }
        title.setText(name);

        // The extra key is read exactly as spelled.
        boolean quota = item.getBooleanExtra("is_tarding_quota", false);
        View quotaHk = view.findViewById(R.id.layout_trading_quota_hk);
        View quotaSh = view.findViewById(R.id.layout_trading_quota_sh);
        quotaHk.setVisibility(quota ? View.VISIBLE : View.GONE);
        quotaSh.setVisibility(quota ? View.VISIBLE : View.GONE);
        // The listeners are attached even while the boxes are hidden.
        quotaHk.setOnClickListener(clickListener);
        quotaSh.setOnClickListener(clickListener);

        TextView defaultQuote = view.findViewById(R.id.text_view_default_quote);
        defaultQuote.setVisibility(item.getBooleanExtra("show_default", false) ? View.VISIBLE : View.GONE);
        defaultQuote.setText(R.string.main_menu_default_quote_sub);
        defaultQuote.setOnClickListener(clickListener);

        // Each bind sets or clears the flag, so only the row at the selected position shows as
        // selected.
        view.setSelected(position == selected);
        // The handler is set on every bind, and each new one replaces the previous one on the same
        // list.
        if (parent instanceof AdapterView) {
            ((AdapterView<?>) parent).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> list, View row, int index, long id) {
                    // index is a position in the list's own adapter, which differs from this
                    // adapter's position when the adapter is wrapped. Returning false for anything
                    // that is not a PageIntent leaves that press to the list's default handling.
                    Object clicked = list.getItemAtPosition(index);
                    if (clicked instanceof PageIntent) {
                        itemListener.onMenuItemLongClick(index, 0, (PageIntent) clicked);
                        return true;
                    }
                    return false;
                }
            });
        }
        return view;
    }
}
