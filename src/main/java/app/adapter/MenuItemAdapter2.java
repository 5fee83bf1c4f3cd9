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
 * The pages of one tab of the shortcut editor (MenuEditFragment), in a grid: each page's icon
 * ("menu_image") and name ("menu_name"); a page marked "shortcut" is drawn selected.
 */
public class MenuItemAdapter2 extends ArrayAdapter<PageIntent> {

    public MenuItemAdapter2(Context context, List<PageIntent> items) {
        super(context, R.layout.grid_item_menu_edit, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.grid_item_menu_edit, parent, false);
        PageIntent item = getItem(position);
        ((ImageView) cell.findViewById(R.id.image_view_menu_icon)).setImageResource(item.getIntExtra("menu_image", 0));
        ((TextView) cell.findViewById(R.id.text_view_menu_title)).setText(item.getIntExtra("menu_name", 0));
        cell.setSelected(item.getBooleanExtra("shortcut", false));
        return cell;
    }
}
