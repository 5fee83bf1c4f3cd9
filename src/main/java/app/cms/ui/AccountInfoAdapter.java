/*
 * Renders each PlainIntentA in the list as one row of account figures. getView reuses the row the
 * list hands back, or inflates the fund-info layout when there is none. It then looks up ten
 * TextViews and fills one with a string extra and nine with double extras, each read under a fixed
 * key. Every number is rounded to two places through Util.roundToBigDecimal, turned back into a
 * double and formatted with two decimals. The constructor only stores the inflater and references,
 * so getView needs no other call first.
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

import java.util.List;

import app.model4.PlainIntentA;

public class AccountInfoAdapter extends ArrayAdapter<PlainIntentA> {

    private LayoutInflater inflater;
    private Resources resources;
    private View.OnClickListener clickListener;

    public AccountInfoAdapter(Context context, List<PlainIntentA> items, View.OnClickListener clickListener) {
        // A resource id of 0 is enough here because getView is overridden and never asks the base
        // class to inflate a row.
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        this.clickListener = clickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when no recycled one is passed in; attachToRoot is false
        // because the list adds the returned row itself.
        if(view == null)
            view = inflater.inflate(R.layout.list_item_all_fund_info, parent, false);

        // getItem returns the element at this position in the list given to the constructor.
        PlainIntentA item = getItem(position);
        TextView tVAccountInfoAccountCurrency = (TextView) view.findViewById(R.ViewIds.text_view_account_info_account_currency);
        TextView tVAccountInfoAccountPurchasingPower = (TextView) view.findViewById(R.ViewIds.text_view_account_info_account_purchasing_power);
        TextView tVAccountInfoAccruedInterest = (TextView) view.findViewById(R.ViewIds.text_view_account_info_accrued_interest);
        TextView tVAccountInfoMarginValue = (TextView) view.findViewById(R.ViewIds.text_view_account_info_margin_value);
        TextView tVAccountInfoLedgerBalanceValue = (TextView) view.findViewById(R.ViewIds.text_view_account_info_ledger_balance_value);
        TextView tVAccountInfoAvailableBalance = (TextView) view.findViewById(R.ViewIds.text_view_account_info_available_balance);
        TextView tVAccountInfoCashOnHold = (TextView) view.findViewById(R.ViewIds.text_view_account_info_cash_on_hold);
        TextView tVAccountInfoCashMovt = (TextView) view.findViewById(R.ViewIds.text_view_account_info_cash_movt);
        TextView tVAccountInfoAccountOpeningBalance = (TextView) view.findViewById(R.ViewIds.text_view_account_info_account_opening_balance);
        TextView tVAccountInfoIntraBuySell = (TextView) view.findViewById(R.ViewIds.text_view_account_info_intra_buy_sell);

        // The currency is shown as stored, without any formatting.
        tVAccountInfoAccountCurrency.setText(item.getStringExtra("aa16"));
        // Each figure below follows the same path: a double extra that reads as 0 when the key is
        // absent, rounded to two places as a BigDecimal, then formatted with two decimals.
        tVAccountInfoLedgerBalanceValue.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa12", 0), 2).doubleValue(), 2));
        tVAccountInfoAccountPurchasingPower.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa9", 0), 2).doubleValue(), 2));
        tVAccountInfoAvailableBalance.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa0", 0), 2).doubleValue(), 2));
        tVAccountInfoCashOnHold.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa1", 0), 2).doubleValue(), 2));
        tVAccountInfoAccruedInterest.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa15", 0), 2).doubleValue(), 2));
        tVAccountInfoMarginValue.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa7", 0), 2).doubleValue(), 2));
        tVAccountInfoCashMovt.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa17", 0), 2).doubleValue(), 2));
        tVAccountInfoAccountOpeningBalance.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa18", 0), 2).doubleValue(), 2));
        tVAccountInfoIntraBuySell.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa19", 0), 2).doubleValue(), 2));

        return view;
    }
}
