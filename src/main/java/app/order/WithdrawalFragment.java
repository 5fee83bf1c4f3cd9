/*
 * Runs a withdrawal form for a trading account: it loads balances per currency, then the allowed
 * withdrawal types, then the user's bank accounts, and it submits a withdrawal built from the
 * current selections. Setup needs createView to find the views and initViews to create the lists
 * before bindListeners runs, because bindListeners uses both. bindListeners then starts the chain.
 * Each callback fills its shared lists on the UI thread and starts the next request. One popup
 * serves the account, type and charge pickers, and selectedPopupId tells onItemClick which list a
 * click belongs to. Confirm validates and shows a confirmation dialog, and event 511 sends the
 * withdrawal.
 */
package app.order;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.BankAccountListResponse;
import q2.CurrencyRateResponse;
import q2.Request;
import app.api.WithdrawalResultResponse;
import app.api.WithdrawalTypeListResponse;
import app.core2.AbstractRequestCallback;
import app.dialog.WithdrawalConfirmationDialog;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentB;
import app.model4.PlainIntentA;
import app.model4.PlainIntentE;
import app.model4.PlainIntentK;

import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.util.ArrayList;

public class WithdrawalFragment extends BaseTradingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The order of these ids sets the currency index used everywhere else: 0 is HKD, 1 is RMB
     * (sent as CNY), 2 is USD. selectedCurrency, currencyTextViews and every currency switch
     * depend on this order.
     */
    private static final int[] currencyViewIds = new int[]{
            R.id.text_view_withdrawal_ccy_hk,
            R.id.text_view_withdrawal_ccy_rmb,
            R.id.text_view_withdrawal_ccy_usd,
    };

    TextView amountIntegerText, amountDecimalText, currencyText, accountText, amountCurrencyText, typeText, chargeText;
    /**
     * Parallel to currencyViewIds: entry i is the view found for currencyViewIds[i] in createView.
     */
    TextView[] currencyTextViews;
    Button confirmButton, resetButton;
    RelativeLayout accountLayout, typeLayout, chargeLayout;
    CmsPopupHandler popup;
    EditText amountInput;

    WithdrawalConfirmationDialog confirmDialog;

    ArrayList<PlainIntentA> balances;
    /**
     * Filled by currencyRateCallback from the rows whose currency code matches. Each stays 0 until
     * a row for that currency arrives, so the display shows 0.00 before loading ends.
     */
    double hkdBalance = 0, cnyBalance = 0, usdBalance = 0;
    /**
     * withdrawalTypes and withdrawalTypeNames are filled together in withdrawalTypeCallback. The
     * position a user picks in the names popup is used as the index into withdrawalTypes when
     * submitting.
     */
    ArrayList<PlainIntentK>  withdrawalTypes;
    ArrayList<String> withdrawalTypeNames;
    /**
     * bankAccounts holds account number, bank name, branch code and currency under aa0 to aa3.
     * bankAccountNames holds the masked account numbers in the same order, so one index serves
     * both lists.
     */
    ArrayList<PlainIntentB> bankAccounts;
    ArrayList<String> bankAccountNames;
    /**
     * Two fixed entries. Index 0 is sent as "P" and index 1 as "A" in field 635 of the withdrawal
     * request.
     */
    ArrayList<String> chargeOptions;
    /**
     * Indexes into the lists above. resetForm returns only the account and currency selections to
     * 0, so the type and charge choices survive a reset.
     */
    int selectedTypeIndex = 0;
    int selectedCurrency = 0;
    int selectedAccountIndex = 0;
    /**
     * Set to the layout id of the picker that opened the shared popup, so onItemClick knows which
     * list a clicked position refers to.
     */
    int selectedPopupId = 0;
    int selectedChargeIndex = 0;

    /**
     * This screen builds each request in its own request methods, so no request is built through
     * this hook.
     */
    @Override
    protected PairedFlagIntent createRequest(int position) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is assigned here. bindListeners and all later methods dereference these
        // fields without null checks.
        View view = inflater.inflate(R.layout.fragment_withdrawal, container, false);
        amountIntegerText = view.findViewById(R.id.text_view_withdrawal_amount_available_for_withdrawal);
        amountDecimalText = view.findViewById(R.id.text_view_withdrawal_amount_available_for_withdrawal_decimal);
        currencyText = view.findViewById(R.id.text_view_withdrawal_amount_available_for_withdrawal_currency);
        accountText = view.findViewById(R.id.text_view_withdrawal_account);
        amountCurrencyText = view.findViewById(R.id.text_view_withdrawal_amount_currency);
        currencyTextViews = new TextView[currencyViewIds.length];
        for (int i = 0; i < currencyViewIds.length; i++)
            currencyTextViews[i] = view.findViewById(currencyViewIds[i]);
        typeText = view.findViewById(R.id.text_view_withdrawal_type);
        chargeText = view.findViewById(R.id.text_view_withdrawal_charge);
        amountInput = view.findViewById(R.id.text_view_withdrawal_amount);
        accountLayout = view.findViewById(R.id.layout_withdrawal_choose_account);
        typeLayout = view.findViewById(R.id.layout_withdrawal_type);
        chargeLayout = view.findViewById(R.id.layout_withdrawal_charge);
        confirmButton = view.findViewById(R.id.button_withdrawal_confirm);
        resetButton = view.findViewById(R.id.button_withdrawal_reset);
        return view;
    }

    @Override
    protected void initViews(View rootView) {
        // The lists start empty and are filled only by the request callbacks. Until then the
        // pickers show nothing and confirm is rejected.
        withdrawalTypes = new ArrayList<>();
        bankAccountNames = new ArrayList<>();
        balances = new ArrayList<>();
        bankAccounts = new ArrayList<>();
        withdrawalTypeNames = new ArrayList<>();
        // getString needs the fragment attached to a context, so chargeOptions can only be built
        // once the fragment is attached.
        chargeOptions = new ArrayList<String>() {{
            add(getString(R.string.cms_withdrawal_charge_deduct_from_the_payment));
            add(getString(R.string.cms_withdrawal_charge_deduct_from_the_account));
        }};
    }

    @Override
    public void onEventClick(int eventId, View v) {
        // 511 submits the withdrawal. 512 is consumed with no action. Every other id goes to the
        // base class.
        switch (eventId) {
            case 511:
                submitWithdrawal();
                break;
            case 512:
                break;
            default:
                super.onEventClick(eventId, v);
        }
    }

    @Override
    protected void bindListeners(View rootView) {
        // This fragment is passed as the popup's third argument, and all three pickers share this
        // one popup.
        popup = new CmsPopupHandler(getActivity(), rootView.findViewById(R.id.view_popup), this);

        for (int i = 0; i < currencyViewIds.length; i++)
            currencyTextViews[i].setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
        chargeLayout.setOnClickListener(this);

        // Shows the initial charge choice, index 0, before the user opens that picker.
        chargeText.setText(chargeOptions.get(selectedChargeIndex));

        amountInput.getBackground().setColorFilter(getResources().getColor(R.color.cms_common_text_color_gray), PorterDuff.Mode.SRC_IN);

        // Marks the HKD view as selected and displays hkdBalance, which is still 0 here. It also
        // hides the loading dialog as a side effect of updateAmountDisplay.
        selectCurrency(currencyViewIds[0]);

        // Starts the chain rates, then withdrawal types, then bank accounts. Each later request is
        // sent only from the previous callback's success path.
        requestCurrencyRates();
    }

    /* Events */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each picker case records its id before showing the popup, so the next item click is
            // routed to the same list that setItems supplied. The current index for that list is
            // passed along with the anchor.
            case R.id.layout_withdrawal_choose_account:
                selectedPopupId = R.id.layout_withdrawal_choose_account;
                popup.setItems(bankAccountNames);
                popup.showAnchoredTo(accountLayout, 1, selectedAccountIndex);
                break;
            case R.id.layout_withdrawal_type:
                selectedPopupId = R.id.layout_withdrawal_type;
                popup.setItems(withdrawalTypeNames);
                popup.showAnchoredTo(typeLayout, 1, selectedTypeIndex);
                break;
            case R.id.layout_withdrawal_charge:
                selectedPopupId = R.id.layout_withdrawal_charge;
                popup.setItems(chargeOptions);
                popup.showAnchoredTo(chargeLayout, 1, selectedChargeIndex);
                break;
            case R.id.button_withdrawal_confirm:
                // With no accounts or withdrawal types loaded there is nothing to withdraw with,
                // so the rejection message replaces the dialog.
                if (bankAccountNames.isEmpty() || withdrawalTypes.isEmpty()) {
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_withdrawal_rejected), false, null);
                    break;
                }
                // A non-empty amount is the only check here. The dialog then shows the currently
                // selected account, type, currency and amount.
                if (validateAmount())
                    showConfirmDialog();
                break;
            case R.id.button_withdrawal_reset:
                resetForm();
                break;
            case R.id.text_view_withdrawal_ccy_hk:
            case R.id.text_view_withdrawal_ccy_rmb:
            case R.id.text_view_withdrawal_ccy_usd:
                selectCurrency(v.getId());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PlainIntentE parentIntent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        // position indexes whichever list was given to setItems for this picker, so setItems and
        // selectedPopupId must always change together. If selectedPopupId is 0, the click is
        // ignored.
        switch (selectedPopupId) {
            case R.id.layout_withdrawal_choose_account:
                popup.hide();
                selectedAccountIndex = position;
                accountText.setText(bankAccountNames.get(position));
                break;
            case R.id.layout_withdrawal_type:
                popup.hide();
                selectedTypeIndex = position;
                typeText.setText(withdrawalTypeNames.get(position));
                break;
            case R.id.layout_withdrawal_charge:
                popup.hide();
                selectedChargeIndex = position;
                chargeText.setText(chargeOptions.get(position));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // popup is created in bindListeners, so this assumes bindListeners has run.
        // dismissAllowingStateLoss lets the dialog close even if the fragment state was already
        // saved, without throwing.
        popup.hide();
        if (confirmDialog != null)
            confirmDialog.dismissAllowingStateLoss();
    }

    /* Methods */
    public boolean validateAmount() {
        // Only empty text is rejected. Any other text passes here and is converted later by
        // Util.parseDoubleZero.
        if (amountInput.getText().toString().isEmpty()) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_withdrawal_error_input_amount), false, null);
            return false;
        }
        return true;
    }

    public void resetForm() {
        // Only the account, currency and amount are reset. Type and charge keep their current
        // indices.
        selectedAccountIndex = 0;
        selectedCurrency = 0;
        selectCurrency(currencyViewIds[0]);
        amountInput.setText("");
        // Without loaded accounts, the account label keeps its current text, because get(0) on an
        // empty list would throw.
        if (!bankAccountNames.isEmpty())
            accountText.setText(bankAccountNames.get(selectedAccountIndex));
    }

    public void selectCurrency(int viewId) {
        // The view whose id matches becomes selected and all others are cleared. An id that is not
        // in currencyViewIds deselects every view and leaves selectedCurrency and the labels
        // unchanged.
        for (int i = 0; i < currencyViewIds.length; i++) {
            if (viewId == currencyViewIds[i]) {
                currencyTextViews[i].setSelected(true);
                switch (i) {
                    case 0:
                        selectedCurrency = 0;
                        currencyText.setText(getString(R.string.cms_currency_hkd));
                        amountCurrencyText.setText(getString(R.string.cms_currency_hkd));
                        updateAmountDisplay();
                        break;
                    case 1:
                        selectedCurrency = 1;
                        currencyText.setText(getString(R.string.cms_currency_rmb));
                        amountCurrencyText.setText(getString(R.string.cms_currency_rmb));
                        updateAmountDisplay();
                        break;
                    case 2:
                        selectedCurrency = 2;
                        currencyText.setText(getString(R.string.cms_currency_usd));
                        amountCurrencyText.setText(getString(R.string.cms_currency_usd));
                        updateAmountDisplay();
                        break;
                }
            }
            else {
                currencyTextViews[i].setSelected(false);
            }
        }
    }

    /**
     * Hides the loading dialog first. This is how the end of the loading chain, and any currency
     * change, clears the spinner. The cast needs the fragment to be attached to a MainActivity.
     */
    public void updateAmountDisplay() {
        ((MainActivity)getActivity()).hideLoadingDialog();
        switch (selectedCurrency) {
            case 0:
                // The formatted text is split at its dot. For example, 1234.50 puts 1234 in the
                // integer view and .50 in the decimal view. Index 1 requires the formatted text to
                // contain a dot.
                amountIntegerText.setText(Util.formatNumberSigned(hkdBalance, 1, true, 2).split("\\.")[0]);
                amountDecimalText.setText("." + Util.formatNumberSigned(hkdBalance, 1, true, 2).split("\\.")[1]);
                break;
            case 1:
                amountIntegerText.setText(Util.formatNumberSigned(cnyBalance, 1, true, 2).split("\\.")[0]);
                amountDecimalText.setText("." + Util.formatNumberSigned(cnyBalance, 1, true, 2).split("\\.")[1]);
                break;
            case 2:
                amountIntegerText.setText(Util.formatNumberSigned(usdBalance, 1, true, 2).split("\\.")[0]);
                amountDecimalText.setText("." + Util.formatNumberSigned(usdBalance, 1, true, 2).split("\\.")[1]);
                break;
        }
    }

    /* Requests */
    private void submitWithdrawal() {
        // Returns without a message if the parent intent extra is missing. Otherwise the loading
        // dialog shown next is hidden only by withdrawalResultCallback.
        PlainIntentE parentIntent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (parentIntent == null)
            return;
        ((MainActivity) getActivity()).showLoadingDialog();
        Request withdrawalResultRequest = getApiClient().createRequest(withdrawalResultCallback);
        // Keys 0, 2 and 54 carry the same values in all four requests. The language code is chosen
        // by the "language" extra, which defaults to 0.
        withdrawalResultRequest.put(0, parentIntent.getStringExtra("aa0"));
        withdrawalResultRequest.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        withdrawalResultRequest.put(54, parentIntent.getStringExtra("aa6"));
        // Needs bankAccounts and withdrawalTypes to contain selectedAccountIndex and
        // selectedTypeIndex. The confirm button checks that both lists are non-empty before the
        // dialog that leads here.
        withdrawalResultRequest.put(609, bankAccounts.get(selectedAccountIndex).getStringExtra("aa0"));
        withdrawalResultRequest.put(610, "W");
        withdrawalResultRequest.put(611, withdrawalTypes.get(selectedTypeIndex).getStringExtra("aa0"));
        withdrawalResultRequest.put(636, "");
        // "A" when the whole available balance is withdrawn, otherwise "P"
        switch (selectedCurrency) {
            case 0:
                withdrawalResultRequest.put(612, "HKD");
                // Compares the parsed amount with the balance of the chosen currency. With
                // hkdBalance 500.0, input "500" parses to 500.0 and sends "A", while "200" sends
                // "P".
                withdrawalResultRequest.put(634, Util.parseDoubleZero(amountInput.getText().toString())==hkdBalance? "A":"P");
                break;
            case 1:
                withdrawalResultRequest.put(612, "CNY");
                withdrawalResultRequest.put(634, Util.parseDoubleZero(amountInput.getText().toString())==cnyBalance? "A":"P");
                break;
            case 2:
                withdrawalResultRequest.put(612, "USD");
                withdrawalResultRequest.put(634, Util.parseDoubleZero(amountInput.getText().toString())==usdBalance? "A":"P");
                break;
        }
        // The amount is sent as the double returned by Util.parseDoubleZero, the same conversion
        // used for the comparison above and for the dialog.
        withdrawalResultRequest.put(613, Util.parseDoubleZero(amountInput.getText().toString()));
        withdrawalResultRequest.put(614, "");
        withdrawalResultRequest.put(615, "");
        // Bank name and branch code come from the aa1 and aa2 extras stored for the selected
        // account in bankAccountCallback.
        withdrawalResultRequest.put(632, bankAccounts.get(selectedAccountIndex).getStringExtra("aa1"));
        withdrawalResultRequest.put(633, bankAccounts.get(selectedAccountIndex).getStringExtra("aa2"));
        // Maps the charge choice: index 0 sends "P" and index 1 sends "A". This is the reverse
        // letter order of chargeOptions' meaning compared with field 634, so the two must not be
        // swapped.
        withdrawalResultRequest.put(635, selectedChargeIndex==0? "P":"A");
        withdrawalResultRequest.put(616, "");
        withdrawalResultRequest.put(617, "");
        withdrawalResultRequest.put(618, "");
        withdrawalResultRequest.put(631, "");
        sendRequestWithCheck((short) 535, withdrawalResultRequest, false);
    }

    /**
     * Unlike the two later requests, this one shows no loading dialog. It is the first step of the
     * loading chain.
     */
    private void requestCurrencyRates() {
        PlainIntentE parentIntent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (parentIntent == null)
            return;
        Request currencyRateRequest = getApiClient().createRequest(currencyRateCallback);
        currencyRateRequest.put(0, parentIntent.getStringExtra("aa0"));
        currencyRateRequest.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        currencyRateRequest.put(54, parentIntent.getStringExtra("aa6"));
        sendRequestWithCheck((short) 526, currencyRateRequest, false);
    }

    /**
     * Shows the loading dialog, which stays up through the bank account request until
     * updateAmountDisplay hides it.
     */
    private void requestWithdrawalTypes() {
        PlainIntentE parentIntent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (parentIntent == null)
            return;
        ((MainActivity)getActivity()).showLoadingDialog();
        Request withdrawalTypeRequest = getApiClient().createRequest(withdrawalTypeCallback);
        withdrawalTypeRequest.put(0, parentIntent.getStringExtra("aa0"));
        withdrawalTypeRequest.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        withdrawalTypeRequest.put(54, parentIntent.getStringExtra("aa6"));
        sendRequestWithCheck((short) 545, withdrawalTypeRequest, false);
    }

    /**
     * Shows the loading dialog again. A second show call comes while the one from
     * requestWithdrawalTypes may still be visible.
     */
    private void requestBankAccounts() {
        PlainIntentE parentIntent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (parentIntent == null)
            return;
        ((MainActivity)getActivity()).showLoadingDialog();
        Request bankAccountRequest = getApiClient().createRequest(bankAccountCallback);
        bankAccountRequest.put(0, parentIntent.getStringExtra("aa0"));
        bankAccountRequest.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        bankAccountRequest.put(54, parentIntent.getStringExtra("aa6"));
        sendRequestWithCheck((short) 546, bankAccountRequest, false);
    }


    /* Dialogs */
    private void showConfirmDialog() {
        // One dialog instance is reused across confirm presses. setData refreshes its contents
        // from the current selections each time.
        if (confirmDialog == null)
            confirmDialog = new WithdrawalConfirmationDialog();
        confirmDialog.setData(
                bankAccountNames.get(selectedAccountIndex),
                Util.parseDoubleZero(amountInput.getText().toString()),
                selectedCurrency,
                withdrawalTypeNames.get(selectedTypeIndex),
                bankAccounts.get(selectedAccountIndex).getStringExtra("aa1"),
                bankAccounts.get(selectedAccountIndex).getStringExtra("aa2")
        );
        confirmDialog.show(getChildFragmentManager(), "WithdrawalConfirmDialog");
    }

    /**
     * Runs on the UI thread because callbacks may arrive on another thread. It hides the loading
     * dialog even if the fragment is detached, but shows the message only while it is added, since
     * getChildFragmentManager needs an attached fragment.
     */
    private void showRequestFailure(final int messageId) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideLoadingDialog();
                if (isAdded())
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(messageId), false, null);
            }
        });
    }

    /* Callbacks */
    private AbstractRequestCallback currencyRateCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, final Object response) {
            // A response of another type is ignored. A response with an error goes to showError
            // and stops the chain, so types and accounts are never requested.
            if (response instanceof CurrencyRateResponse) {
                final CurrencyRateResponse currencyRateResponse = (CurrencyRateResponse) response;
                if (currencyRateResponse.hasError()) {
                    showError(currencyRateResponse.getErrorMessage(), currencyRateResponse.getErrorCode());
                    return;
                }
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            balances.clear();
                            CurrencyRateResponse response = currencyRateResponse;
                            int currencyListSize = response.getSize();
                            // Rows are matched by exact currency code. Rows with other codes are
                            // skipped. A currency with no row keeps its previous balance.
                            for (int i = 0; i < currencyListSize; i++) {
                                response.moveTo(i);
                                switch (response.getCurrency()) {
                                    case "HKD":
                                        hkdBalance = response.getBalance();
                                        break;
                                    case "CNY":
                                        cnyBalance = response.getBalance();
                                        break;
                                    case "USD":
                                        usdBalance = response.getBalance();
                                        break;
                                }
                            }
                            // Called from the UI runnable, so the balances are already stored when
                            // the types request starts.
                            requestWithdrawalTypes();
                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception e) { }
    };

    private AbstractRequestCallback withdrawalTypeCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof WithdrawalTypeListResponse) {
                final WithdrawalTypeListResponse withdrawalTypeListResponse = (WithdrawalTypeListResponse) response;
                if (withdrawalTypeListResponse.hasError()) {
                    showError(withdrawalTypeListResponse.getErrorMessage(), withdrawalTypeListResponse.getErrorCode());
                    return;
                }
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            withdrawalTypes.clear();
                            WithdrawalTypeListResponse response = withdrawalTypeListResponse;
                            int withdrawalTypeListSize = response.getSize();
                            // With zero rows the message is shown, but the bank account request
                            // below is still sent.
                            if (withdrawalTypeListSize==0) {
                                Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_withdrawal_no_account), false, null);
                            }
                            else {
                                for (int i = 0; i < withdrawalTypeListSize; i++) {
                                    response.moveTo(i);
                                    // Only rows whose category is "W", in any letter case, are
                                    // kept. The list can therefore stay empty even when the
                                    // response has rows.
                                    if (response.getCategory().equalsIgnoreCase("W")) {
                                        PlainIntentK withdrawalType = new PlainIntentK();
                                        withdrawalType.putExtra("aa0", response.getCode());
                                        withdrawalType.putExtra("aa2", response.getDescription());
                                        withdrawalTypes.add(withdrawalType);
                                        withdrawalTypeNames.add(response.getDescription());
                                    }
                                }
                                // Shows the type at the current index once at least one type was
                                // kept.
                                if (!withdrawalTypeNames.isEmpty())
                                    typeText.setText(withdrawalTypeNames.get(selectedTypeIndex));
                            }
                        }
                    });
                    // Sent right after posting the runnable, not after it runs, and only while the
                    // fragment is added.
                    requestBankAccounts();
                }
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            showRequestFailure(R.string.cms_dialog_withdrawal_no_account);
        }
    };

    private AbstractRequestCallback bankAccountCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof BankAccountListResponse) {
                // This error path runs directly on the callback's thread rather than through
                // runOnUiThread. It hides the loading dialog only if one is showing.
                if (((BankAccountListResponse) response).hasError()) {
                    if (((MainActivity)getActivity()).isDialogShowing())
                        ((MainActivity)getActivity()).hideLoadingDialog();
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_withdrawal_no_account), false, null);
                    return;
                }
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bankAccounts.clear();
                            bankAccountNames.clear();
                            BankAccountListResponse bankAccountListResponse = (BankAccountListResponse) response;
                            int bankAcListSize = bankAccountListResponse.getSize();
                            // With zero accounts, a message is shown. updateAmountDisplay below
                            // still runs, so the loading dialog is hidden in both branches.
                            if (bankAcListSize==0) {
                                Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_withdrawal_no_account), false, null);
                            }
                            else {
                                for (int i = 0; i < bankAcListSize; i++) {
                                    bankAccountListResponse.moveTo(i);
                                    PlainIntentB bankAccount = new PlainIntentB();
                                    bankAccount.putExtra("aa0", bankAccountListResponse.getAccountNo());
                                    bankAccount.putExtra("aa1", bankAccountListResponse.getBankName());
                                    bankAccount.putExtra("aa2", bankAccountListResponse.getBranchCode());
                                    bankAccount.putExtra("aa3", bankAccountListResponse.getCurrency());
                                    bankAccounts.add(bankAccount);
                                    // The popup and label show the masked form of the account
                                    // number. The full number is kept in the aa0 extra for the
                                    // request.
                                    bankAccountNames.add(Util.formatMaskedNumbers(bankAccountListResponse.getAccountNo()));
                                }
                                // Shows the account at selectedAccountIndex, which is 0 unless a
                                // previous pick or reset set it.
                                accountText.setText(bankAccountNames.get(selectedAccountIndex));
                            }
                            // Final step of the loading chain. It shows the balance for the
                            // selected currency and hides the loading dialog.
                            updateAmountDisplay();
                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            showRequestFailure(R.string.cms_dialog_withdrawal_no_account);
        }
    };

    private AbstractRequestCallback withdrawalResultCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, final Object response) {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null)
                return;
            // Hides the loading dialog for any response type. The result dialog below appears only
            // for a WithdrawalResultResponse.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.hideLoadingDialog();
                }
            });
            if (response instanceof WithdrawalResultResponse) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        WithdrawalResultResponse resultResponse = (WithdrawalResultResponse) response;
                        // The same accepted flag chooses the message text and the success or
                        // failure style of the dialog.
                        Util.showSuccessFailDialogWithUrl(
                                getChildFragmentManager(),
                                getString(resultResponse.isAccepted()? R.string.cms_dialog_withdrawal_accepted : R.string.cms_dialog_withdrawal_rejected),
                                resultResponse.isAccepted(),
                                getString(R.string.confirm),
                                null
                        );
                        // Only an accepted withdrawal clears the form. A rejected one keeps the
                        // entered amount and selections so the user can adjust them.
                        if (resultResponse.isAccepted())
                            resetForm();
                    }
                });
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            // A failed send shows the same rejected message as a declined withdrawal and hides the
            // loading dialog through showRequestFailure.
            showRequestFailure(R.string.cms_dialog_withdrawal_rejected);
        }
    };
}
