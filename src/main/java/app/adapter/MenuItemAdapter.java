/*
 * Binds PageIntent items to list_item_menu_item rows, reading only two int extras. The name goes
 * through TextView.setText(int), so menu_name must hold a string resource id. The icon shows only
 * when menu_image is non-zero.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.PageIntent;

import com.valletro.cms.R;

import java.util.List;

/**
 * Rows of a menu of pages (the news categories, the research categories): the item's icon
 * ("menu_image", none when 0) and its name ("menu_name", a string resource).
 */
public class MenuItemAdapter extends ArrayAdapter<PageIntent> {

    public MenuItemAdapter(Context context, List<PageIntent> items) {
        super(context, R.layout.list_item_menu_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_menu_item, parent, false);
        PageIntent item = getItem(position);
        ((TextView) row.findViewById(R.id.text_view_menu_name)).setText(item.getIntExtra("menu_name", 0));
        ImageView icon = (ImageView) row.findViewById(R.id.image_view_menu_icon);
        int image = item.getIntExtra("menu_image", 0);
        // Visibility is set in both branches, so a recycled row never keeps the icon state of the
        // item it showed before.
        if (image != 0) {
            icon.setImageResource(image);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        return row;
    }
}
