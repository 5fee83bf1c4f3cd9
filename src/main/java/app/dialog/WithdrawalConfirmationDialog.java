/*
 * Shows a withdrawal for confirmation: account, method, amount, currency, bank name and client
 * name. setData stores the values and calls updateViews, which writes them only while the fragment
 * is added, and bindListeners repeats it after inflation, so the data can arrive before or after
 * the dialog is shown. Cancel and confirm reach MainActivity by different routes, and both then
 * close the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class WithdrawalConfirmationDialog extends BaseDialogFragment implements View.OnClickListener {

    private String accountNumber;
    private String withdrawalMethod;
    /**
     * Stays 0 until setData is called, and the text fields stay null until then.
     */
    private double amount;
    /**
     * 0 is HKD, 1 is RMB and 2 is USD. Any other value leaves the currency label as it was,
     * showing the layout default or a previous value.
     */
    private int currencyIndex;
    private String bankName;
    private String clientName;

    private TextView accountView;
    private TextView methodView;
    private TextView amountView;
    private TextView currencyView;
    private TextView bankNameView;
    private TextView clientNameView;
    private Button confirmButton;
    private Button cancelButton;

    private void updateViews() {
        if (isAdded()) {
            accountView.setText(accountNumber);
            methodView.setText(withdrawalMethod);
            // Formatted with Util.formatNumberSigned using fixed arguments; the other fields are
            // shown as given.
            amountView.setText(Util.formatNumberSigned(amount, 1, true, 2));

            switch (currencyIndex) {
                case 0:
                    currencyView.setText(getString(R.string.cms_currency_hkd));
                    break;
                case 1:
                    currencyView.setText(getString(R.string.cms_currency_rmb));
                    break;
                case 2:
                    currencyView.setText(getString(R.string.cms_currency_usd));
                    break;
            }

            bankNameView.setText(bankName);
            clientNameView.setText(clientName);
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int event) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cms_dialog_withdrawal_confirmation, container, false);

        accountView = view.findViewById(R.id.text_view_withdrawal_account);
        methodView = view.findViewById(R.id.text_view_withdrawal_method);
        amountView = view.findViewById(R.id.text_view_withdrawal_amount);
        currencyView = view.findViewById(R.id.text_view_withdrawal_ccy);
        bankNameView = view.findViewById(R.id.text_view_withdrawal_bank_name);
        clientNameView = view.findViewById(R.id.text_view_withdrawal_client_name);
        cancelButton = view.findViewById(R.id.button_cancel);
        confirmButton = view.findViewById(R.id.button_confirm);

        return view;
    }

    @Override
    protected void bindListeners(View createdContentView) {
        updateViews();
    }

    @Override
    protected void bindData(View createdContentView) {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public void setData(String accountNumber, double amount, int currencyIndex,
                        String withdrawalMethod, String bankName, String clientName) {
        this.accountNumber = accountNumber;
        this.withdrawalMethod = withdrawalMethod;
        this.amount = amount;
        this.currencyIndex = currencyIndex;
        this.bankName = bankName;
        this.clientName = clientName;
        updateViews();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // Cancel goes through dispatchEvent(512) without the view, while confirm goes through
        // dispatchToFragments(511) with the clicked view. Both require the host to be a
        // MainActivity.
        if (viewId == R.id.button_cancel) {
            ((MainActivity) getActivity()).dispatchEvent(512);
            dismiss();

        } else if (viewId == R.id.button_confirm) {
            ((MainActivity) getActivity())
                    .dispatchToFragments(511, view);
            dismiss();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
