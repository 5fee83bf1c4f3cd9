/*
 * Shows one existing holding, made of a symbol name, a lot count and a market, in a frameless
 * dialog. setHoldings stores the three strings and refreshes the text views while the fragment is
 * added. bindListeners refreshes them again, so values set before the view exists are shown once
 * it is bound. The close button only dismisses the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;

public class ExistingHoldingsDialog extends BaseDialogFragment
        implements View.OnClickListener {

    private TextView symbolNameText;
    private TextView lotsText;
    private TextView marketText;
    private Button   closeButton;
    private String   symbol;
    private String   lots;
    /**
     * The three fields keep the caller's values until the views can show them.
     */
    private String   market;

    @Override protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cms_dialog_existing_holdings, container, false);

        symbolNameText = (TextView) view.findViewById(R.id.text_view_symbol_name);
        marketText = (TextView) view.findViewById(R.id.text_view_market);
        lotsText = (TextView) view.findViewById(R.id.text_view_lots);

        closeButton = (Button) view.findViewById(R.id.button_close);

        return view;
    }

    @Override protected void bindListeners(View view) {
        updateViews();
    }

    @Override protected void bindData(View view) {
        closeButton.setOnClickListener(this);
    }

    /**
     * Can be called before or after the dialog is shown; the values are always stored first.
     */
    public void setHoldings(String symbol, String lots, String market) {
        this.symbol = symbol;
        this.lots = lots;
        this.market = market;
        updateViews();
    }

    private void updateViews() {
        // When the fragment is not added, the views are left alone and the values wait in the
        // fields.
        if (isAdded()) {
            marketText.setText(market);
            symbolNameText.setText(symbol);
            // A lot value of "-1", compared without regard to case, is shown as an empty string.
            // For example "12" shows as 12 and "-1" shows as blank. lots must be non-null once
            // this branch runs.
            lotsText.setText(lots.equalsIgnoreCase("-1") ? "" : lots);
        }
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.button_close) {
            dismissAllowingStateLoss();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }

}
