/*
 * Edits up to two price alerts for one stock code and hands the result to an AlertConfirmListener
 * on confirm. Each row holds an enable toggle, a repeat type, a greater/less condition and a
 * trigger price. onStart fills the rows from an AlertItem and the dialog mode, onClick drives all
 * edits, and setAlertRowVisible shows or hides the second row and may prefill it. The stock name
 * comes from a request built by createRequest, while requestSpread stores spread data in
 * mInstrumentInfo, which onResponse replaces. The "bid_spread" in mInstrumentInfo sets how far
 * apart the two trigger prices must be, both in the on-screen hints and in validateInput, which
 * refuses to confirm while no spread is known.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dialog.StockInputDialogFragment;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.fragment.BaseDialogFragment;
import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.model.AlertItem;
import app.model.PairedFlagIntent;
import app.model.MarketStatusIntent;
import app.model.Response;
import app.theme.ResourceIdSets;

import java.util.List;

/**
 * Dialog to show price alert settings.
 */
public class PriceAlertSettingDialog extends BaseDialogFragment implements View.OnClickListener, NumberInputDialog.NumberInputListener, StockInputDialogFragment.SelectionListener, TaskCallback {

    /**
     * Price alert confirm listener.
     */
    public static interface AlertConfirmListener {

        /**
         * Receives the dialog mode and stock code, then each row's enabled state and its type,
         * condition and trigger price as the text shown on screen; row 2 values are passed whether
         * or not that row is visible.
         */
        public void onConfirm(int mode, int stockCode, boolean enable1, String type1, String cond1, String trigPrice1,
                boolean enable2, String type2, String cond2, String trigPrice2);
    }

    /**
     * Alert data to prefill from; when null, onStart leaves the rows blank and enables both
     * toggles. onStart reads "symbol", "total", "name" and the per-row arrays from it.
     */
    private AlertItem mAlertExtras;
    private TextView mTitleTextView;
    private TextView mSymbolInputTextView;
    private TextView mStockNameTextView;
    private TextView mAlertTypeTextView1;
    private TextView mAlertTypeTextView2;
    private TextView mAlertCondTextView1;
    private TextView mAlertCondTextView2;
    private TextView mTrigPriceTextView1;
    private TextView mTrigPriceTextView2;
    private TextView mErrorMsgTextView1;
    private TextView mErrorMsgTextView2;
    private TextView mErrorMsgHintTextView;
    private Button mDeleteButton1;
    private Button mDeleteButton2;
    private ToggleButton mEnableToggleButton1;
    private ToggleButton mEnableToggleButton2;
    private View mAlertLayout1;
    private View mAlertLayout2;
    /**
     * Tapped to reveal row 2; setAlertRowVisible shows it only while row 2 is hidden.
     */
    private View mAddAlertLayout;
    /**
     * Tapping either dummy view dismisses the dialog like the cancel button.
     */
    private View mDummyView1;
    private View mDummyView2;
    private Button mConfirmButton;
    private Button mCancelButton;
    /**
     * Localised labels loaded in bindListeners; the type and condition views are toggled by
     * comparing their text with these, so text matching none of them is left unchanged.
     */
    private String mOncePerDay;
    private String mOneOff;
    private String mGreater;
    private String mLess;
    /**
     * Set from the extras in onStart or by onCodeSelected, and sent to the listener and to
     * requestSpread.
     */
    private int mStockCode;
    /**
     * Only its "language" value is read, for the stock name lookups.
     */
    private SearchHistoryIntent mSettings;
    /**
     * Its "bid_spread" drives the minimum gap between the two prices; it starts empty in bindData,
     * is filled by requestSpread and replaced by spread replies in onResponse.
     */
    private MarketStatusIntent mInstrumentInfo;
    /**
     * 0 adds a new alert and 1 edits an existing one; the value also decides whether the symbol
     * can be changed and whether row 2 is prefilled.
     */
    private int mDialogState = 0;

    private AlertConfirmListener mConfirmListener = null;

    /**
     * Set the alert information to show in this dialog.
     * 
     * @param extras Alert condition information.
     */
    public void setAlertExtras(AlertItem extras) {
        mAlertExtras = extras;
    }

    /**
     * Set dialog show state.
     * 
     * @param dialogMode One of the following modes:
     *                   0 ==> Add new price alert
     *                   1 ==> Edit an existing price alert
     */
    public void setDialogMode(int dialogMode) {
        mDialogState = dialogMode;
    }

    /**
     * Set confirm listener to this dialog.
     * 
     * @param confirmListener Listener to add.
     */
    public void setConfirmListener(AlertConfirmListener confirmListener) {
        mConfirmListener = confirmListener;
    }

    /**
     * Handles every interactive view of the dialog; each case works on the clicked view's current
     * text, so the labels from bindListeners must already be loaded.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_delete_1:
                // Deleting row 1 while row 2 is shown moves row 2's values, colour included, into
                // row 1 and then hides row 2, so a single remaining alert always sits in the first
                // row.
                if (mAlertLayout2.getVisibility() == View.VISIBLE) {
                    mEnableToggleButton1.setChecked(mEnableToggleButton2.isChecked());
                    mAlertCondTextView1.setText(mAlertCondTextView2.getText());
                    mAlertCondTextView1.setTextColor(mAlertCondTextView2.getTextColors());
                    mAlertTypeTextView1.setText(mAlertTypeTextView2.getText());
                    mTrigPriceTextView1.setText(mTrigPriceTextView2.getText());
                    // Hiding row 2 also clears its price and resets its toggle to enabled.
                    setAlertRowVisible(false);
                } else {
                    // With only one row, deleting it resets it to enabled, greater than, one-off
                    // and no price.
                    mEnableToggleButton1.setChecked(true);
                    mAlertCondTextView1.setText(mGreater);
                    // Greater than is drawn in the up colour when signMultiplier is 1 and in the
                    // down colour otherwise; themeIndex picks the entry for the current theme.
                    int[] idSet = Util.signMultiplier == 1 ? ResourceIdSets.upColorIds : ResourceIdSets.downColorIds;
                    mAlertCondTextView1.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                    mAlertTypeTextView1.setText(mOneOff);
                    mTrigPriceTextView1.setText("");
                }
                break;

            case R.id.button_delete_2:
                setAlertRowVisible(false);
                break;

            // Reachable only in add mode, because onStart attaches this listener only when
            // mDialogState is 0.
            case R.id.text_view_symbol_input:
                ((MainActivity) getActivity()).showSelectionDialog((TextView) v, this, 5, false);
                break;

            // Opens a number pad on row 1's price; while row 2 is visible and a spread is known,
            // row 1's error line shows the band around row 2's price that row 1 must stay out of.
            case R.id.text_view_trigger_price_input_1:
                ((MainActivity) getActivity()).showNumberInputDialog((TextView) v, this, true, false, "", true);
                if (mAlertLayout2.getVisibility() == View.VISIBLE) {
                    if (mInstrumentInfo.hasExtra("bid_spread")) {
                        mErrorMsgTextView2.setVisibility(View.INVISIBLE);
                        String str = mTrigPriceTextView2.getText().toString();
                        if (!str.equals("")) {
                            float bidPrice = Float.parseFloat(str);
                            requestSpread(mStockCode, bidPrice);
                            // With row 2 at 10.0 and a spread of 0.05 the band runs from 9.85 to
                            // 10.15, the same three-spread rule validateInput enforces.
                            float lowerBidPrice = bidPrice - mInstrumentInfo.getFloatExtra("bid_spread", 0) * 3;
                            float higherBidPrice = bidPrice + mInstrumentInfo.getFloatExtra("bid_spread", 0) * 3;
                            mErrorMsgTextView1.setText(getString(R.string.price_alert_same_price_err_msg,
                                    Util.formatNumberSigned(higherBidPrice, 1, true, -1),
                                    Util.formatNumberSigned(lowerBidPrice, 1, true, -1)));
                            mErrorMsgTextView1.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;

            // Mirrors the row 1 case with the rows swapped: row 2's error line shows the band
            // around row 1's price.
            case R.id.text_view_trigger_price_input_2:
                ((MainActivity) getActivity()).showNumberInputDialog((TextView) v, this, true, false, "", true);
                if (mAlertLayout1.getVisibility() == View.VISIBLE) {
                    if (mInstrumentInfo.hasExtra("bid_spread")) {
                        mErrorMsgTextView1.setVisibility(View.INVISIBLE);
                        String str = mTrigPriceTextView1.getText().toString();
                        if (!str.equals("")) {
                            float bidPrice = Float.parseFloat(str);
                            requestSpread(mStockCode, bidPrice);
                            float lowerBidPrice = bidPrice - mInstrumentInfo.getFloatExtra("bid_spread", 0) * 3;
                            float higherBidPrice = bidPrice + mInstrumentInfo.getFloatExtra("bid_spread", 0) * 3;
                            mErrorMsgTextView2.setText(getString(R.string.price_alert_same_price_err_msg,
                                    Util.formatNumberSigned(higherBidPrice, 1, true, -1),
                                    Util.formatNumberSigned(lowerBidPrice, 1, true, -1)));
                            mErrorMsgTextView2.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;

            case R.id.text_view_alert_type_1:
            case R.id.text_view_alert_type_2:
                TextView typeTextView = (TextView) v;
                String type = typeTextView.getText().toString();
                // Alternates between once-a-day and one-off; one handler serves both rows because
                // it only touches the clicked view.
                if (type.equals(mOncePerDay)) {
                    typeTextView.setText(mOneOff);
                } else if (type.equals(mOneOff)) {
                    typeTextView.setText(mOncePerDay);
                }
                break;

            case R.id.text_view_alert_condition_1:
            case R.id.text_view_alert_condition_2:
                TextView condTextView = ((TextView) v);
                String cond = condTextView.getText().toString();
                // Flips greater and less and recolours to match: greater gets up colours and less
                // gets down colours when signMultiplier is 1, and the mapping is reversed
                // otherwise.
                if (cond.equals(mGreater)) {
                    condTextView.setText(mLess);
                    int[] idSet = Util.signMultiplier == 1 ? ResourceIdSets.downColorIds : ResourceIdSets.upColorIds;
                    condTextView.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                } else if (cond.equals(mLess)) {
                    condTextView.setText(mGreater);
                    int[] idSet = Util.signMultiplier == 1 ? ResourceIdSets.upColorIds : ResourceIdSets.downColorIds;
                    condTextView.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                }
                break;

            case R.id.button_popup_cancel:
            // Closes the dialog without calling the listener.
            case R.id.view_dummy_upper:
            case R.id.view_dummy_lower:
                dismiss();
                break;

            case R.id.button_popup_confirm:
                // The listener is called only when one is set and validateInput passes; otherwise
                // the dialog stays open, with any error already shown by validateInput.
                if (mConfirmListener != null && validateInput()) {
                    mConfirmListener.onConfirm(mDialogState, mStockCode,
                            mEnableToggleButton1.isChecked(), mAlertTypeTextView1.getText().toString(), mAlertCondTextView1.getText().toString(), mTrigPriceTextView1.getText().toString(),
                            mEnableToggleButton2.isChecked(), mAlertTypeTextView2.getText().toString(), mAlertCondTextView2.getText().toString(), mTrigPriceTextView2.getText().toString());
                    dismiss();
                }
                break;

            case R.id.layout_add_alert:
                // Reveals row 2; setAlertRowVisible also hides the add-row layout.
                setAlertRowVisible(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a frameless style with the app's dialog theme.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    /**
     * Refills the views from mAlertExtras and mDialogState each time the dialog starts, so both
     * setters must be called before the dialog is shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        int count = 0;
        if (mAlertExtras != null) {
            // "symbol" must be a decimal integer string, or Integer.parseInt throws
            // NumberFormatException.
            mStockCode = Integer.parseInt(mAlertExtras.getStringExtra("symbol"));
            count = mAlertExtras.getIntExtra("total", 0);
            mSymbolInputTextView.setText(Util.formatNumberNoGrouping(mStockCode, 5, false));
            if (mAlertExtras.hasExtra("name")) {
                mStockNameTextView.setText(mAlertExtras.getStringExtra("name"));
            } else {
                // The name is looked up only when the extras lack one. The request is built by
                // createRequest(0), and the reply fills the name in onResponse.
                PairedFlagIntent request = getRequest(0);
                request.putExtra("keyword", mStockCode + "");
                request.putExtra("language", mSettings.getIntExtra("language", 0));
                ((BaseActivity) getActivity()).sendRequest(request, this);
            }
            // "total" is the number of stored alerts; zero leaves both rows at their layout
            // defaults.
            if (count != 0) {
                String[] types = mAlertExtras.getStringArrayExtra("alert_type");
                int[] repeats = mAlertExtras.getIntArrayExtra("repeat");
                float[] vals = mAlertExtras.getFloatArrayExtra("value");
                int[] status = mAlertExtras.getIntArrayExtra("status");
                // Without a "status" array both stored alerts load as disabled.
                if (status == null) {
                    status = new int[] { 0, 0 };
                }
                // Requests a spread for the first stored price so validation can work before any
                // edit.
                requestSpread(mStockCode, vals[0]);
                // Case 2 has no break, so two alerts fill row 2 and then fall through to fill row
                // 1; any total other than 1 or 2 fills neither row.
                switch (count) {
                    case 2:
                        // Type "U" maps to greater than and anything else to less than; repeat 0
                        // means one-off and any other value once a day; status 1 means enabled.
                        mAlertCondTextView2.setText(types[1].equals("U") ? R.string.price_alert_greater_short : R.string.price_alert_less_short);
                        int[] idSet;
                        if (Util.signMultiplier == 1) {
                            idSet = types[1].equals("U") ? ResourceIdSets.upColorIds : ResourceIdSets.downColorIds;
                            mAlertCondTextView2.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                        } else {
                            idSet = types[1].equals("U") ? ResourceIdSets.downColorIds : ResourceIdSets.upColorIds;
                            mAlertCondTextView2.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                        }
                        mAlertTypeTextView2.setText(repeats[1] == 0 ? R.string.price_alert_one_off
                                : R.string.price_alert_once_a_day);
                        mEnableToggleButton2.setChecked(status[1] == 1);
                        // The float is shown through string concatenation, so 12.5f becomes
                        // "12.5", which the price checks later read back with Float.parseFloat.
                        mTrigPriceTextView2.setText(vals[1] + "");

                    case 1:
                        mAlertCondTextView1.setText(types[0].equals("U") ? R.string.price_alert_greater_short : R.string.price_alert_less_short);
                        if (Util.signMultiplier == 1) {
                            idSet = types[0].equals("U") ? ResourceIdSets.upColorIds : ResourceIdSets.downColorIds;
                            mAlertCondTextView1.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                        } else {
                            idSet = types[0].equals("U") ? ResourceIdSets.downColorIds : ResourceIdSets.upColorIds;
                            mAlertCondTextView1.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                        }
                        mAlertTypeTextView1.setText(repeats[0] == 0 ? R.string.price_alert_one_off
                                : R.string.price_alert_once_a_day);
                        mEnableToggleButton1.setChecked(status[0] == 1);
                        mTrigPriceTextView1.setText(vals[0] + "");
                }
            }
        } else {
            // Enable both alert rows by default
            mEnableToggleButton1.setChecked(true);
            mEnableToggleButton2.setChecked(true);
        }

        // Only add mode lets the user pick another stock.
        if (mDialogState == 0) {
            mSymbolInputTextView.setOnClickListener(this);
        }

        switch (mDialogState) {
            case 0:
                mTitleTextView.setText(R.string.price_alert_popup_add_title);
                // The hint is shown when more than one alert is stored.
                if (count > 1) {
                    mErrorMsgHintTextView.setVisibility(View.VISIBLE);
                } else {
                    mErrorMsgHintTextView.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                mTitleTextView.setText(R.string.price_alert_popup_modify_title);
                if (count > 1) {
                    // In edit mode, two stored alerts make row 2 visible at once.
                    setAlertRowVisible(true);
                    mErrorMsgHintTextView.setVisibility(View.VISIBLE);
                } else {
                    mErrorMsgHintTextView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // With row 2's price cleared, a later setAlertRowVisible(true) with extras present treats
        // row 2 as new and prefills it again.
        mTrigPriceTextView2.setText("");
    }

    @Override
    protected PairedFlagIntent createRequest(int eventId) {
        PairedFlagIntent pfi = new PairedFlagIntent();
        pfi.setAction("PriceAlertSettingDialog");
        switch (eventId) {
            case 0:
                pfi.setHighPart(108);
                pfi.putExtra("page_no", 1);
                pfi.putExtra("page_size", 1);
                pfi.putExtra("market_id", 3);
                pfi.putExtra("category_id", "4");
                return pfi;
        }
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings are kept for their "language" value, which both name lookups send.
        mSettings = ((MainActivity) getActivity()).getAppSettings();
        View dialog = inflater.inflate(R.layout.dialog_price_alert_setting, container, false);

        // onStart, onClick and setAlertRowVisible all use these cached views, so the content view
        // must exist before they run.
        mTitleTextView = (TextView) dialog.findViewById(R.id.text_view_title);
        mSymbolInputTextView = (TextView) dialog.findViewById(R.id.text_view_symbol_input);
        mStockNameTextView = (TextView) dialog.findViewById(R.id.text_view_stock_name);
        mAlertTypeTextView1 = (TextView) dialog.findViewById(R.id.text_view_alert_type_1);
        mAlertTypeTextView2 = (TextView) dialog.findViewById(R.id.text_view_alert_type_2);
        mAlertCondTextView1 = (TextView) dialog.findViewById(R.id.text_view_alert_condition_1);
        mAlertCondTextView2 = (TextView) dialog.findViewById(R.id.text_view_alert_condition_2);
        mTrigPriceTextView1 = (TextView) dialog.findViewById(R.id.text_view_trigger_price_input_1);
        mTrigPriceTextView2 = (TextView) dialog.findViewById(R.id.text_view_trigger_price_input_2);
        mErrorMsgTextView1 = (TextView) dialog.findViewById(R.id.text_view_error_msg_row_1);
        mErrorMsgTextView2 = (TextView) dialog.findViewById(R.id.text_view_error_msg_row_2);
        mErrorMsgHintTextView = (TextView) dialog.findViewById(R.id.text_view_error_msg_hint);
        mDeleteButton1 = (Button) dialog.findViewById(R.id.button_delete_1);
        mDeleteButton2 = (Button) dialog.findViewById(R.id.button_delete_2);
        mConfirmButton = (Button) dialog.findViewById(R.id.button_popup_confirm);
        mCancelButton = (Button) dialog.findViewById(R.id.button_popup_cancel);
        mEnableToggleButton1 = (ToggleButton) dialog.findViewById(R.id.toggle_button_enable_1);
        mEnableToggleButton2 = (ToggleButton) dialog.findViewById(R.id.toggle_button_enable_2);
        mAlertLayout1 = dialog.findViewById(R.id.layout_setting_row_1);
        mAlertLayout2 = dialog.findViewById(R.id.layout_setting_row_2);
        mAddAlertLayout = dialog.findViewById(R.id.layout_add_alert);

        mDummyView1 = dialog.findViewById(R.id.view_dummy_upper);
        mDummyView2 = dialog.findViewById(R.id.view_dummy_lower);
        return dialog;
    }

    @Override
    protected void bindListeners(View contentView) {
        // Loads the labels that the toggling and prefill logic compare view text against; onStart
        // sets the same string resources, so its text matches these.
        mOncePerDay = getString(R.string.price_alert_once_a_day);
        mOneOff = getString(R.string.price_alert_one_off);
        mGreater = getString(R.string.price_alert_greater_short);
        mLess = getString(R.string.price_alert_less_short);
    }

    @Override
    protected void bindData(View contentView) {
        // A new instrument has no "bid_spread", so validateInput fails and no range hints appear
        // until a spread reply arrives.
        mInstrumentInfo = new MarketStatusIntent();

        mAlertTypeTextView1.setOnClickListener(this);
        mAlertTypeTextView2.setOnClickListener(this);
        mAlertCondTextView1.setOnClickListener(this);
        mAlertCondTextView2.setOnClickListener(this);
        mTrigPriceTextView1.setOnClickListener(this);
        mTrigPriceTextView2.setOnClickListener(this);
        mDeleteButton1.setOnClickListener(this);
        mDeleteButton2.setOnClickListener(this);
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mAddAlertLayout.setOnClickListener(this);
        mDummyView1.setOnClickListener(this);
        mDummyView2.setOnClickListener(this);

        // Row 1's condition gets the colour used for greater than.
        int[] idSet = Util.signMultiplier == 1 ? ResourceIdSets.upColorIds : ResourceIdSets.downColorIds;
        mAlertCondTextView1.setTextColor(getResources().getColor(idSet[Util.themeIndex]));

    }

    @Override
    public boolean onValueConfirmed(float value) {
        // After the number pad confirms a price, a spread is requested for that price.
        requestSpread(mStockCode, value);
        return false;
    }

    @Override
    public boolean onKeywordSelected(String keyword) {
        // A selected keyword is accepted without any action.
        return false;
    }

    @Override
    public boolean canRequest(PairedFlagIntent request) {
        // Requests are allowed only while the fragment is added, resumed and not being removed or
        // detached, and only for high parts 108 and 232, the two kinds onResponse handles.
        return isAdded() && isResumed() && !isRemoving() && !isDetached() &&
                (request.getHighPart() == 108 || request.getHighPart() == 232);
    }

    @Override
    public void onResponse(Response response) {
        // A missing "status" defaults to 5, so only an explicit 0 counts as success; other replies
        // are ignored without a message.
        if (response.getIntExtra("status", 5) == 0) {
            PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
            switch (request.getHighPart()) {
                case 108:
                    List stockList = response.getParcelableArrayListExtra("body");
                    MarketStatusIntent stock;
                    // An empty list means the code matched no stock, which a one-button dialog
                    // reports.
                    if (stockList.size() > 0) {
                        stock = (MarketStatusIntent) stockList.get(0);
                        mStockNameTextView.setText(stock.getStringExtra("desp"));
                    } else {
                        Util.buildOneButtonDialog(getActivity(), getString(R.string.incorrect_code), getString(R.string.confirm), null).show();
                    }
                    break;
                case 232:
                    // The instrument carried in the request's "code" extra replaces
                    // mInstrumentInfo, so later checks read its "bid_spread".
                    mInstrumentInfo = (MarketStatusIntent) request.getParcelableExtra("code");
                    break;
            }
        }

    }

    @Override
    public boolean onCodeSelected(int stockCode) {
        // Switches the dialog to the chosen stock and looks up its name with the same request
        // onStart sends.
        mStockCode = stockCode;
        mSymbolInputTextView.setText(Util.formatNumberNoGrouping(stockCode, 5, false));
        PairedFlagIntent request = getRequest(0);
        request.putExtra("language", mSettings.getIntExtra("language", 0));
        request.putExtra("keyword", "" + mStockCode);
        ((BaseActivity) getActivity()).sendRequest(request, this);
        return false;
    }

    /**
     * Checks in order and stops at the first failure: a symbol is set, row 1 has a price and row 2
     * has one if shown, a spread is known, and two rows are at least three spreads apart. A
     * missing spread returns false without any message.
     */
    private boolean validateInput() {
        boolean isValid = true;
        boolean isRow2On = mAlertLayout2.getVisibility() == View.VISIBLE;
        if (mSymbolInputTextView.getText().toString().equals("")) {
            isValid = false;
            Util.buildOneButtonDialog(getActivity(), getString(R.string.incorrect_code), getString(R.string.confirm), null).show();
        } else if (mTrigPriceTextView1.getText().toString().equals("") || (isRow2On && mTrigPriceTextView2.getText().toString().equals(""))) {
            isValid = false;
            Util.buildOneButtonDialog(getActivity(), getString(R.string.price_alert_empty_input_err_msg), getString(R.string.confirm), null).show();
        } else if (!mInstrumentInfo.hasExtra("bid_spread")) {
            isValid = false;
        } else if (mAlertLayout2.getVisibility() == View.VISIBLE) {
            float spread = mInstrumentInfo.getFloatExtra("bid_spread", 0);
            float trigPrice1 = Float.parseFloat(mTrigPriceTextView1.getText().toString());
            float trigPrice2 = Float.parseFloat(mTrigPriceTextView2.getText().toString());
            // With a spread of 0.05 and row 1 at 10.00, row 2 may be 9.85 or below or 10.15 or
            // above; 10.10 fails.
            isValid = ((trigPrice2 <= (trigPrice1 - spread * 3)) || (trigPrice2 >= (trigPrice1 + spread * 3)));
            if (!isValid) {
                Util.buildOneButtonDialog(getActivity(), getString(R.string.price_alert_price_range_err_msg), getString(R.string.confirm), null).show();
            }
        }
        return isValid;
    }

    /**
     * Showing row 2 reveals both delete buttons and the hint and hides the add-row layout; hiding
     * it clears row 2's price, resets its toggle and leaves row 1's delete button invisible but
     * still taking its space.
     */
    private void setAlertRowVisible(boolean visible) {
        if (visible) {
            mDeleteButton2.setVisibility(View.VISIBLE);
            mDeleteButton1.setVisibility(View.VISIBLE);
            mAlertLayout2.setVisibility(View.VISIBLE);
            mErrorMsgTextView2.setVisibility(View.INVISIBLE);
            mAddAlertLayout.setVisibility(View.GONE);
            mErrorMsgHintTextView.setVisibility(View.VISIBLE);
            boolean isGreater;
            // Row 2 counts as new in add mode, or when extras exist and row 2 has no price; it
            // then gets the condition opposite to row 1, so one alert watches a rise and the other
            // a fall.
            if (mDialogState == 0 || (mAlertExtras != null && mTrigPriceTextView2.getText().toString().equals(""))) {
                String type = mAlertCondTextView1.getText().toString();
                if (type.equals(mGreater)) {
                    mAlertCondTextView2.setText(mLess);
                    int[] idSet = Util.signMultiplier == 1 ? ResourceIdSets.downColorIds : ResourceIdSets.upColorIds;
                    mAlertCondTextView2.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                    isGreater = false;
                } else if (type.equals(mLess)) {
                    mAlertCondTextView2.setText(mGreater);
                    int[] idSet = Util.signMultiplier == 1 ? ResourceIdSets.upColorIds : ResourceIdSets.downColorIds;
                    mAlertCondTextView2.setTextColor(getResources().getColor(idSet[Util.themeIndex]));
                    isGreater = true;
                } else {
                    // Row 1 text matching neither label leaves row 2's condition untouched and
                    // counts as less than.
                    isGreater = false;
                }
            } else {
                // An existing row 2 keeps its own condition and price.
                isGreater = mAlertCondTextView2.getText().toString().equals(mGreater);
            }
            String priceStr = mTrigPriceTextView1.getText().toString();
            // A new row 2 with a known spread gets a price three spreads beyond row 1 in its own
            // direction, e.g. row 1 greater than at 10.0 with spread 0.1 gives row 2 less than at
            // 9.7, on the edge of what validateInput allows.
            if (!priceStr.equals("") && (mDialogState == 0 || (mAlertExtras != null && mTrigPriceTextView2.getText().toString().equals("")))) {
                if (!priceStr.equals("") && mInstrumentInfo.hasExtra("bid_spread")) {
                    float spread = mInstrumentInfo.getFloatExtra("bid_spread", 0);
                    float price1 = Float.parseFloat(priceStr);
                    if (isGreater) {
                        mTrigPriceTextView2.setText(Util.formatNumberSigned(price1 + spread * 3, 1, true, -1));
                    } else {
                        mTrigPriceTextView2.setText(Util.formatNumberSigned(price1 - spread * 3, 1, true, -1));
                    }
                }
            }

        } else {
            mAlertLayout2.setVisibility(View.GONE);
            mErrorMsgTextView1.setVisibility(View.INVISIBLE);
            mErrorMsgTextView2.setVisibility(View.GONE);
            mTrigPriceTextView2.setText("");
            mAddAlertLayout.setVisibility(View.VISIBLE);
            mErrorMsgHintTextView.setVisibility(View.INVISIBLE);
            mEnableToggleButton2.setChecked(true);
            mDeleteButton2.setVisibility(View.GONE);
            mDeleteButton1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the code into the shared mInstrumentInfo, uses the trigger price as both bid and ask,
     * and hands it to the activity's attachSpreads with this dialog as callback; the checks read
     * the spread from mInstrumentInfo after onResponse replaces it.
     */
    private void requestSpread(int stockCode, float trigPrice) {
        mInstrumentInfo.putExtra("code", stockCode);
        mInstrumentInfo.putExtra("bid", trigPrice);
        mInstrumentInfo.putExtra("ask", trigPrice);
        ((MainActivity) getActivity()).attachSpreads(mInstrumentInfo, this);
    }


}
