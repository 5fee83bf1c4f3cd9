/*
 * Computes the cost of buying whole lots. It takes a last price and a lot size from a
 * MarketStatusIntent. The user picks 1 to 30 lots, and the dialog shows the share count and the
 * total price. setArgs stores the arguments and reads the price, then refreshLotDisplay rebuilds
 * the options, resets to one lot and calls updateResult. The plus key, the minus key and the list
 * all write the count as label text, and getLotCount parses it back, so the label is the only
 * store of the current count.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.fragment.BaseDialogFragment;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;

import java.util.ArrayList;

public class LotPriceCalculatorDialog extends BaseDialogFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Stays 0 until setArgs reads the "last" extra, and updateResult multiplies it by the share
     * count.
     */
    private float lastPrice = 0;
    /**
     * Labels for 1 to 30 lots, where index i holds i + 1 lots; this is why the popup preselects
     * getLotCount() - 1.
     */
    private ArrayList<String> lotOptions = new ArrayList<String>(30);
    private TextView lastPriceText;
    private TextView lotSizeText;
    private TextView lotDespText;
    private TextView resultShareText;
    private TextView resultPriceText;
    private TextView currencyText;
    private Button closeButton;
    private View plusButton;
    private View minusButton;
    /**
     * Source of the "last", "lot_size" and "currency" extras; updateResult and getShareCount
     * dereference it, so it must be set before either runs.
     */
    private MarketStatusIntent arguments;

    @Override
    protected PairedFlagIntent createRequest(final int callerId) {
        return null;
    }

    @Override
    protected View createContentView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(
                R.layout.dialog_quote_lot_price_calulator, container, false);
        lastPriceText = (TextView) v.findViewById(ViewIds.text_view_last);
        lotSizeText = (TextView) v.findViewById(ViewIds.text_view_lot_size);
        lotDespText = (TextView) v.findViewById(ViewIds.text_view_lot_desp);
        resultShareText = (TextView) v.findViewById(ViewIds.text_view_result_share);
        resultPriceText = (TextView) v.findViewById(ViewIds.text_view_result_price);
        currencyText = (TextView) v.findViewById(ViewIds.text_view_currency);
        closeButton = (Button) v.findViewById(ViewIds.button_close);
        plusButton = v.findViewById(ViewIds.view_plus);
        minusButton = v.findViewById(ViewIds.view_minus);

        return v;
    }

    @Override
    protected void bindListeners(final View v) {
        // setArgs may run before the dialog is added, and then refreshLotDisplay does nothing, so
        // the refresh is repeated here once arguments exist.
        if (arguments != null) {
            refreshLotDisplay();
        }
    }

    @Override
    protected void bindData(final View v) {
        closeButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        lotSizeText.setOnClickListener(this);
    }

    public void setArgs(final MarketStatusIntent arguments) {
        this.arguments = arguments;
        lastPrice = this.arguments.getFloatExtra("last", 0f);
        refreshLotDisplay();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case ViewIds.button_close:
            dismissAllowingStateLoss();
            break;
        case ViewIds.view_plus:
            // Clamped to 30, the last list option; at 30 lots plus keeps 30.
            lotSizeText.setText(Math.min(30, getLotCount() + 1)
                    + " " + getString(R.string.quote_lot));
            updateResult();
            break;
        case ViewIds.view_minus:
            // Clamped to 1, so minus never goes below one lot.
            lotSizeText.setText(Math.max(1, getLotCount() - 1) + " "
                    + getString(R.string.quote_lot));
            updateResult();
            break;
        // Opens the list with the current count preselected, e.g. 5 lots selects index 4; the
        // choice returns through onItemClick.
        case ViewIds.text_view_lot_size:
            ((MainActivity) getActivity()).showListPopup(getString(R.string.quote_lot_price_cal_lot_size),
                    lotOptions, this, getLotCount() - 1);
            break;
        default:
            break;
        }
    }

    private void updateResult() {
        long shareCount = getShareCount();
        resultShareText.setText("" + shareCount);
        // For example, 3 lots of 100 shares gives 300 shares, and at a last price of 2.5 that is
        // 750.
        float price = shareCount * lastPrice;
        // A zero product, from no price or no lot size, shows an empty price instead of 0.
        if (Float.compare(price, 0) != 0) {
            resultPriceText.setText(Util.formatNumberSigned(price, 1, true, -1));
        } else {
            resultPriceText.setText("");
        }
        // The currency name is looked up from the "currency" extra on every update.
        currencyText.setText(Util.getCurrencyName(getActivity(), arguments.getStringExtra("currency")));
    }

    /**
     * Returns its argument unchanged, so the label is exactly the list entry.
     */
    private String toLotText(final String text) {
        return text;
    }

    private int getLotCount() {
        try {
            // Strips every non-digit, so a label "12 lots" yields 12; a label with no digits makes
            // parseInt fail and the count falls back to 0.
            return Integer.parseInt(lotSizeText.getText().toString().replaceAll("[^\\d]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    private long getShareCount() {
        // The int lot count times the long "lot_size" extra gives a long; a missing extra gives 0
        // shares.
        return getLotCount() * arguments.getLongExtra("lot_size", 0);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME,
                R.style.CalculatorTheme);
    }

    private void refreshLotDisplay() {
        // getString needs the dialog attached, so the whole refresh is skipped before that.
        if (isAdded()) {
            // Cleared first because both setArgs and bindListeners can run this, and the list
            // would otherwise hold duplicates.
            lotOptions.clear();
            String lotWord = " " + getString(R.string.quote_lot);
            // The pre-increment in the body makes the labels run 1 to 30, not 0 to 29.
            for (int i = 0; i < 30;) {
                lotOptions.add(++i + lotWord);
            }

            lastPriceText.setText(Util.formatNumberSigned(
                    lastPrice, 1, true, -1));
            // Every refresh resets the count to one lot.
            lotSizeText.setText(toLotText(lotOptions.get(0)));
            lotDespText.setText(getString(
                    R.string.quote_lot_price_cal_lot_size_desp,
                    arguments.getLongExtra("lot_size", 0)));
            updateResult();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        ((MainActivity) getActivity()).dismissListDialog();
        // The chosen entry's text becomes the label, and getLotCount later reads the number back
        // from it.
        lotSizeText.setText(parent.getAdapter().getItem(position).toString());
        updateResult();
    }

}
