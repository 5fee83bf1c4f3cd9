/*
 * Shows a confirmation for amending or cancelling an existing order and forwards the user's choice
 * to the hosting MainActivity. The host passes the order to showOrder, which stores it with the
 * amend and unknown-price flags and calls updateViews. bindListeners calls updateViews again once
 * the view exists, so an order passed earlier still gets drawn. updateViews reads order fields by
 * extra key and reads the account under "aa01" from the app settings that onPreCreateView fetches,
 * so that fetch must come before any render.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.data.SearchHistoryIntent;
import app.core2.AppConfig;
import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;
import app.model4.PlainIntentJ;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

public class AmendOrderDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Chooses amend (true) or cancel (false) for the wording, the colour, the extras that give
     * price and quantity, and the event sent on confirm.
     */
    private boolean isAmend = false;
    private PlainIntentJ order;
    private TextView mBuySellIndicatorTextView;
    /**
     * When true and amending, the price shows as "N/A" in place of the "aa12" value. The
     * two-argument showOrder resets it to false.
     */
    private boolean priceUnKnown = false;

    private TextView mMarketTextView;
    private TextView mIsAmendCancelTextView;
    /**
     * App settings from the host activity, set in onPreCreateView. Its "aa01" extra holds the
     * account that updateViews reads.
     */
    private SearchHistoryIntent tradingSession;
    private TextView mPriceTextView;
    private TextView mQuantityTextView;
    private TextView mMarginMessageTextView;
    private TextView mPriceLabelTextView;
    private AutoResizeTextView mNameTextView;
    private AutoResizeTextView mOrderNoTextView;
    private Button mCancelButton;

    private Button mConfirmButton;

    /**
     * Sets the market badge text and background from the market code, compared without case. A
     * null market falls back to the HK badge, and a code matching no branch leaves the badge
     * untouched.
     */
    private void updateMarket(String market, String symbol) {
        if(market==null) {
            mMarketTextView.setText(R.string.order_status_heading_hk);
            mMarketTextView.setBackgroundResource(R.drawable.cms_order_status_label_hk);
            return;
        }
        if (market.equalsIgnoreCase("hkex")) {
            mMarketTextView.setText(R.string.order_status_heading_hk);
            mMarketTextView.setBackgroundResource(R.drawable.cms_order_status_label_hk);
        } else if (market.equalsIgnoreCase("mamk")) {
            // For "mamk" the symbol is parsed, made non-negative and zero-padded to six digits
            // before it is classified, so 1 becomes "000001". If the result is neither SZA nor
            // SHA, the text stays as it was but the CN background is still set.
            if (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(symbol))))== AppUrls.MarketCode.SZA)
                mMarketTextView.setText(R.string.order_status_heading_sz);
            else if (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(symbol))))== AppUrls.MarketCode.SHA)
                mMarketTextView.setText(R.string.order_status_heading_mamk);

            mMarketTextView.setBackgroundResource(R.drawable.cms_order_status_label_cn);

        } else if (market.equalsIgnoreCase("shen")) {
            mMarketTextView.setText(R.string.order_status_heading_shen);
            mMarketTextView.setBackgroundResource(R.drawable.cms_order_status_label_cn);

        } else if (market.equalsIgnoreCase("shan")) {

            mMarketTextView.setText(R.string.order_status_heading_shan);
            mMarketTextView.setBackgroundResource(R.drawable.cms_order_status_label_cn);

        } else if (market.equalsIgnoreCase("usa")) {
            mMarketTextView.setText(R.string.order_status_heading_us);
            mMarketTextView.setBackgroundResource(R.drawable.cms_order_status_label_us);

        }
    }

    /**
     * Renders the stored order into the views and returns at once while the fragment is not added.
     * order must be non-null here.
     */
    private void updateViews() {
        if (!isAdded())
            return;

        Intent accountIntent = (PlainIntentE) tradingSession.getParcelableExtra("aa01");

        mIsAmendCancelTextView.setText(isAmend ? R.string.cms_dialog_title_amend_order_confirmation : R.string.cms_dialog_title_cancel_order_confirmation);
        mIsAmendCancelTextView.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), isAmend ? R.color.cms_common_blue : R.color.cms_common_red));
        String market = order.getStringExtra("aa2");

        updateMarket(market, order.getStringExtra("aa0"));

        // Maps the "aa10" currency code, with exact case, to a label. Any other code gives "", so
        // the price label ends in "()".
        String currencyStr =
        "HKD".equals(order.getStringExtra("aa10")) ? getString(R.string.cms_currency_hkd) : "CNY".equals(order.getStringExtra("aa10")) ? getString(R.string.cms_currency_rmb) :
                        "USD".equals(order.getStringExtra("aa10")) ? getString(R.string.cms_currency_usd) : "";

        // Shows the symbol, then the name. A null name leaves just the symbol and a trailing
        // space.
        mNameTextView.setText(order.getStringExtra("aa0") + " " + (order.getStringExtra("aa1") !=null ? order.getStringExtra("aa1"):""));
        mBuySellIndicatorTextView.setBackgroundResource(order.getBooleanExtra("aa14", false) ? R.drawable.cms_general_label_buy : R.drawable.cms_general_label_sell);
        mBuySellIndicatorTextView.setText(order.getBooleanExtra("aa14", false) ? R.string.order_status_buy : R.string.order_status_sell);

        mPriceLabelTextView.setText(getString(R.string.cms_price)+"("+currencyStr+")");
        // Amend shows the string extras "aa12" and "aa13". Cancel formats the float "aa4" and the
        // int "aa5", each 0 when absent.
        if (isAmend) {
            mPriceTextView.setText(order.getStringExtra("aa12"));
            mQuantityTextView.setText(order.getStringExtra("aa13"));
            // The margin message shows only for an amended buy on "hkex" when the account's "aa4"
            // equals "1", ignoring case. Every other case hides it.
            if (order.getBooleanExtra("aa14", false) && "hkex".equalsIgnoreCase(market))
                mMarginMessageTextView.setVisibility(accountIntent.getStringExtra("aa4").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);
            else
                mMarginMessageTextView.setVisibility(View.GONE);

        } else {
            float price = order.getFloatExtra("aa4",0);
            mPriceTextView.setText(Util.formatNumberSigned(price, 1, false, -1));
            mQuantityTextView.setText(AppConfig.decimalFormat.format( order.getIntExtra("aa5", 0)));
            mMarginMessageTextView.setVisibility(View.GONE);
        }
        mOrderNoTextView.setText((order.getStringExtra("aa8")));
        // Runs after the price was set, so "N/A" overrides it.
        if (priceUnKnown && isAmend) {
            mPriceTextView.setText("N/A");
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.cms_dialog_amend_order_confirmation, container, false);
        mIsAmendCancelTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_title);
        mMarketTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_market);
        mBuySellIndicatorTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_buy_sell_indicator);
        mNameTextView = (AutoResizeTextView) contentView.findViewById(R.ViewIds.text_view_symbol_and_name);
        mPriceLabelTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_price_label);
        mPriceTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_price);
        mQuantityTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_quantity);
        mOrderNoTextView = (AutoResizeTextView) contentView.findViewById(R.ViewIds.text_view_order_no);
        mMarginMessageTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_margin_message);
        mCancelButton = (Button) contentView.findViewById(R.ViewIds.button_cancel);

        mConfirmButton = (Button) contentView.findViewById(R.ViewIds.button_confirm);
        return contentView;
    }

    /**
     * Re-renders once the view is built. Without an order, nothing is drawn.
     */
    @Override
    protected void bindListeners(View contentView) {
        if (order != null)
            updateViews();
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        tradingSession = ((MainActivity) getActivity()).getAppSettings();
    }

    @Override
    protected void bindData(View view) {
        mCancelButton.setOnClickListener(this);
        mConfirmButton.setOnClickListener(this);
    }

    /**
     * show order , update view
     */
    public void showOrder(boolean isAmend, PlainIntentJ order) {

        this.isAmend = isAmend;
        this.order = order;
        // Resetting the flag stops an unknown-price state from an earlier call from carrying over.
        priceUnKnown = false;
        updateViews();
    }

    /**
     * show order , update view
     */
    public void showOrder(boolean isAmend, PlainIntentJ order, boolean priceUnKnow) {
        this.isAmend = isAmend;
        this.order = order;
        this.priceUnKnown = priceUnKnow;
        updateViews();
    }

    /**
     * Cancel sends event 501 through dispatchEvent. Confirm tags the clicked button with the order
     * and passes it with 504 for amend or 503 for cancel, so receivers read the order from the
     * tag. Both then dismiss.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.ViewIds.button_cancel) {
            ((MainActivity) getActivity()).dispatchEvent(501);
            dismiss();
        }if (id == R.ViewIds.button_confirm) {
            v.setTag(order);
            ((MainActivity) getActivity()).dispatchToFragments(isAmend ? 504 : 503, v);
            dismiss();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so it applies before the dialog window is created.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
