/*
 * Shows each PlainIntentD as one list row holding a single date-time text, read from the "aa0"
 * string extra. getView reuses a recycled row when one is given and otherwise inflates the
 * e-statement row layout.
 */
package app.cms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.cms.R;

import java.util.List;

import app.model4.PlainIntentD;

public class EStatementAdapter extends ArrayAdapter<PlainIntentD> {

    private LayoutInflater inflater;
    private Resources resources;
    private View.OnClickListener clickListener;

    public EStatementAdapter(Context context, List<PlainIntentD> items, View.OnClickListener clickListener) {
        // A resource id of 0 is passed because getView inflates its own layout.
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.resources = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null)
            view = inflater.inflate(R.layout.list_item_e_statement, parent, false);

        PlainIntentD item = getItem(position);
        TextView tVEStatementListItemDateTime = (TextView) view.findViewById(R.ViewIds.text_view_e_statement_list_item_date_time);

        // The string is shown as stored, with no date parsing or formatting here.
        tVEStatementListItemDateTime.setText(item.getStringExtra("aa0"));

        return view;
    }
}
