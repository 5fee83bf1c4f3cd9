/*
 * Turns each PlainIntentC into one row of a deposit or withdrawal list. getView reads the type
 * flag under "aa0", which chooses the label, the sign shown before the amount and, together with
 * Util.signMultiplier, the amount's colour. The code under "aa1" is mapped to a localised currency
 * name for the known codes and shown as stored otherwise. The remark and two date-time strings are
 * copied into the row. Labels and colours come from the Resources passed to the constructor, not
 * from the context.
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
import com.valletro.mwinner.Util;

import java.util.ArrayList;

import app.model4.PlainIntentC;

public class CashInOutAdapter extends ArrayAdapter<PlainIntentC> {

    private LayoutInflater inflater;
    private Resources resources;

    public CashInOutAdapter(Context context, ArrayList<PlainIntentC> items, Resources resources) {
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
        this.resources = resources;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null)
            view = inflater.inflate(R.layout.list_item_cash_in_out, parent, false);

        PlainIntentC item = getItem(position);
        TextView tVCashInOutListItemType = (TextView) view.findViewById(R.ViewIds.text_view_cash_in_out_list_item_type);
        TextView tVCashInOutListItemAmountCurrency = (TextView) view.findViewById(R.ViewIds.text_view_cash_in_out_list_item_amount_currency);
        TextView tVCashInOutListItemAmount = (TextView) view.findViewById(R.ViewIds.text_view_cash_in_out_list_item_amount);
        TextView tVCashInOutListItemRemark = (TextView) view.findViewById(R.ViewIds.text_view_cash_in_out_list_item_remark);
        TextView tVCashInOutListItemInputDateTime = (TextView) view.findViewById(R.ViewIds.text_view_cash_in_out_list_item_input_date_time);
        TextView tVCashInOutListItemValidDateTime = (TextView) view.findViewById(R.ViewIds.text_view_cash_in_out_list_item_valid_date_time);


        // Only "D", in either case, counts as a deposit and every other value is labelled a
        // withdrawal; equalsIgnoreCase is called on the extra itself, so each row must carry a
        // type.
        tVCashInOutListItemType.setText(item.getStringExtra("aa0").equalsIgnoreCase("D")
                ? resources.getString(R.string.cms_cash_in_out_deposit)
                : resources.getString(R.string.cms_cash_in_out_withdrawal));

        // Upper-casing lets "usd" and "USD" reach the same case, and RMB and CNY share one label.
        switch (item.getStringExtra("aa1").toUpperCase()) {
            case "HKD":
                tVCashInOutListItemAmountCurrency.setText(resources.getString(R.string.cms_currency_hkd));
                break;

            case "USD":
                tVCashInOutListItemAmountCurrency.setText(resources.getString(R.string.cms_currency_usd));
                break;

            case "RMB":
            case "CNY":
                tVCashInOutListItemAmountCurrency.setText(resources.getString(R.string.cms_currency_rmb));
                break;

            // Any other code is shown as stored, with an empty string in place of null.
            default:
                tVCashInOutListItemAmountCurrency.setText(item.getStringExtra("aa1") == null ? "" : item.getStringExtra("aa1"));
                break;
        }

        double amount = item.getDoubleExtra("aa2", 0);
        // When signMultiplier is 1, deposits take the positive colour and withdrawals the negative
        // one; any other value swaps the two.
        if (Util.signMultiplier == 1) {
            tVCashInOutListItemAmount.setTextColor(resources.getColor(item.getStringExtra("aa0").equalsIgnoreCase("D") ? R.color.cms_common_positive_number : R.color.cms_common_negative_number));
        } else {
            tVCashInOutListItemAmount.setTextColor(resources.getColor(item.getStringExtra("aa0").equalsIgnoreCase("D") ? R.color.cms_common_negative_number : R.color.cms_common_positive_number));
        }
        // The leading sign comes from the type, not from the amount: a type of "W" with an amount
        // of 500 gets "-" in front of the formatted 500.
        tVCashInOutListItemAmount.setText((item.getStringExtra("aa0").equalsIgnoreCase("D") ? "+" : "-") + Util.formatNumberSigned(amount, 1, true, 2));

        // A null or empty remark is shown as an empty string.
        tVCashInOutListItemRemark.setText((item.getStringExtra("aa3") != null && !item.getStringExtra("aa3").isEmpty()) ? item.getStringExtra("aa3") : "");
        tVCashInOutListItemInputDateTime.setText(item.getStringExtra("aa4"));
        tVCashInOutListItemValidDateTime.setText(item.getStringExtra("aa5"));

        return view;
    }
}
