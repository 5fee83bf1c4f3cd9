package app.cms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.model4.PlainIntentB;

/**
 * The accounts of one bank on the personal information page (PersonalInfoFragment): the account
 * number ("aa0"), then the account name ("aa2") and type ("aa3").
 */
public class BankAccountAdapter extends ArrayAdapter<PlainIntentB> {

    public BankAccountAdapter(Context context, List<PlainIntentB> accounts) {
        super(context, 0, accounts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        PlainIntentB account = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(account.getStringExtra("aa0"));
        ((TextView) view.findViewById(android.R.id.text2)).setText(account.getStringExtra("aa2") + " " + account.getStringExtra("aa3"));
        return view;
    }
}
