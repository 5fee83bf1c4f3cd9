/*
 * Fills rows from the alert page's list through ArrayAdapter. Each item carries parallel arrays
 * (alert_type, value, repeat, status, id), where index i describes alert slot i, and total tells
 * how many slots are filled. Every tap and toggle calls back through the OnItemActionListener
 * given to setItemListener, with the row's position and item; with no listener set they do
 * nothing. setMode only changes rows bound afterwards, so the page must refresh the list after
 * switching modes.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.model.AlertItem;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.List;

/**
 * Rows of the price alert page. Mode 0 (the alert settings): the stock, its one or two alerts
 * (condition, trigger price, once a day or one-off) each with an on/off toggle, and edit and
 * delete buttons. Mode 1 (the last trading day's records): the stock, the alert that fired and
 * when it was sent, without controls. The actions go to the listener.
 */
public class AlertListAdapter extends ArrayAdapter<AlertItem> {

    /** What a row asks the alert page to do. */
    public interface OnItemActionListener {
        void onItemEdit(int position, AlertItem item);

        /**
         * checked is the toggle's new state; id comes from the item's "id" array, or is 0 when the
         * item has none.
         */
        void onAlertToggled(int position, AlertItem item, boolean checked, int id);

        void confirmDelete(int position, AlertItem item);

        /**
         * Called when the stock name is tapped.
         */
        void onQuoteSelected(int position, AlertItem item);
    }

    /**
     * Paired by index with TOGGLE_IDS: slot i uses the text view and toggle at index i, so a row
     * shows at most two alerts.
     */
    private static final int[] ALERT_TEXT_IDS = { R.id.text_view_alert_1, R.id.text_view_alert_2 };
    private static final int[] TOGGLE_IDS = { R.id.toggle_button_alert_1, R.id.toggle_button_alert_2 };

    /**
     * Kept because getView inflates the layout itself instead of relying on ArrayAdapter's own
     * view.
     */
    private final int resource;
    private int mode;
    private OnItemActionListener listener;

    public AlertListAdapter(Context context, int resource, List<AlertItem> items, int mode) {
        super(context, resource, items);
        this.resource = resource;
        this.mode = mode;
    }

    public void setItemListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final AlertItem item = getItem(position);
        TextView stock = (TextView) row.findViewById(R.id.text_view_symbol_and_name);
        stock.setText(getContext().getString(R.string.price_alert_text_format, item.getStringExtra("name"),
                item.getStringExtra("symbol")));
        stock.setOnClickListener(v -> {
            if (listener != null) {
                listener.onQuoteSelected(position, item);
            }
        });
        ((TextView) row.findViewById(R.id.text_view_last_update)).setText(item.getStringExtra("last_update"));

        String[] types = item.getStringArrayExtra("alert_type");
        float[] values = item.getFloatArrayExtra("value");
        int[] repeats = item.getIntArrayExtra("repeat");
        int[] status = item.getIntArrayExtra("status");
        int[] ids = item.getIntArrayExtra("id");
        int total = item.getIntExtra("total", 0);
        for (int i = 0; i < ALERT_TEXT_IDS.length; i++) {
            TextView alert = (TextView) row.findViewById(ALERT_TEXT_IDS[i]);
            ToggleButton toggle = (ToggleButton) row.findViewById(TOGGLE_IDS[i]);
            // The old listener must go before setChecked, or binding a recycled row would report
            // the previous row's alert as toggled.
            toggle.setOnCheckedChangeListener(null);
            // Slots past total are hidden: with total 1, only the first alert and toggle stay
            // visible.
            if (i >= total || types == null || values == null) {
                alert.setVisibility(View.GONE);
                toggle.setVisibility(View.GONE);
                continue;
            }
            alert.setVisibility(View.VISIBLE);
            // "U" selects the greater-than label and any other type the less-than label. A nonzero
            // repeat means once a day; zero or no repeat array means one-off. For example, type
            // "U", value 12.5 and repeat 1 read as the greater label, 12.5 with three decimals,
            // then the once-a-day label.
            alert.setText(getContext().getString("U".equals(types[i]) ? R.string.price_alert_greater_short
                    : R.string.price_alert_less_short) + " " + Util.formatNumberFixed(values[i], 3) + " "
                    + getContext().getString(repeats != null && repeats[i] != 0 ? R.string.price_alert_once_a_day
                            : R.string.price_alert_one_off));
            toggle.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
            // Only status 1 counts as on; any other status, or no status array, leaves the toggle
            // off.
            toggle.setChecked(status != null && status[i] == 1);
            // Copied into a final local so the lambda below reports this slot's alert id.
            final int id = ids != null ? ids[i] : 0;
            // Attached after setChecked, so only later changes, such as the user's taps, reach the
            // listener.
            toggle.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                if (listener != null) {
                    listener.onAlertToggled(position, item, checked, id);
                }
            });
        }

        View edit = row.findViewById(R.id.button_edit);
        View delete = row.findViewById(R.id.button_delete);
        // Only mode 0 shows edit and delete; every other mode hides them.
        edit.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        delete.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        // New lambdas on each bind capture the current position and item, so a recycled row never
        // reports the item it showed before.
        edit.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemEdit(position, item);
            }
        });
        delete.setOnClickListener(v -> {
            if (listener != null) {
                listener.confirmDelete(position, item);
            }
        });
        return row;
    }
}
