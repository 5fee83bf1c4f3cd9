/*
 * Shows a buy or sell order for the user to confirm before it is placed, then reports the choice
 * to the hosting MainActivity. Each of the three show methods stores order values in fields and
 * calls updateViews, which renders them only once the fragment is added; bindListeners renders
 * again when the view is built. The symbol line and currency come either from a MarketStatusIntent
 * or, with the last showOrder variant, from plain name and currency strings. onPreCreateView
 * fetches the app settings from the host.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.data.SearchHistoryIntent;
import app.fragment.BaseDialogFragment;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.lb.auto_fit_textview.AutoResizeTextView;

/**
 * dialog for trading confirmation
 * 
 */
public class TradingConfirmationDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Drives the buy/sell wording, the text colour, the next button's label and background, and
     * whether the margin message shows.
     */
    private boolean mIsBuy = true;
    private TextView mBuyTextView;
    private String mOrderPrice;
    private String mOrderQty;

    private String mNetAmount;
    private String mOrderType;
    private String mMarket;
    private int mOrderCode;
    private TextView mMarketTextView;

    private MarketStatusIntent orderIntent;
    private AutoResizeTextView mNameTextView;

    /**
     * Used only when orderIntent is null, which the name-and-currency showOrder variant arranges.
     */
    private String mDefaultName;
    private String mDefaultCurrency;
    private TextView mNetAmountTextView;
    private TextView mOrderQtyTextView;
    private TextView mOrderPriceTextView;
    private TextView mCurrencyTextView;
    private TextView mOrderTypeTextView;
    private TextView mMarginMessageTextView;

    private Button mCancelButton;
    private Button mNextButton;
    /**
     * Set only by showOrderWithStatus. The other show methods leave its last value in place.
     */
    private String sOrderStatus;
    private TextView sPurchaseCostsToBeConfirmTextView;
    private SearchHistoryIntent tradingSession;

    /**
     * Renders the stored values and returns while the fragment is not added. mOrderPrice must be
     * non-null whenever this runs, including the call from bindListeners, since isEmpty is called
     * on it.
     */
    private void updateViews() {
        if (!isAdded())
            return;

        PlainIntentE accountIntent = (PlainIntentE) tradingSession.getParcelableExtra("aa01");

        // The margin message shows for every buy and hides for every sell.
        mMarginMessageTextView.setVisibility(mIsBuy ? View.VISIBLE : View.GONE);

        mBuyTextView.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), mIsBuy ? R.color.cms_common_green : R.color.cms_common_red));
        mBuyTextView.setText(mIsBuy ? R.string.place_order_buy : R.string.place_order_sell);
        mNextButton.setText(mIsBuy ? R.string.place_order_buy : R.string.place_order_sell);
        // A sell gives the next button the cancel-style background.
        mNextButton.setBackgroundResource(mIsBuy ? R.drawable.cms_general_button_green : R.drawable.cms_order_status_btn_cancel);
        // An empty price string shows "N/A".
        if (mOrderPrice.isEmpty()) {
            mOrderPriceTextView.setText("N/A");
        } else {
            mOrderPriceTextView.setText(mOrderPrice);
        }

        mOrderQtyTextView.setText(mOrderQty);

        mOrderTypeTextView.setText(mOrderType);

        mNetAmountTextView.setText(mNetAmount);

        mMarketTextView.setText(mMarket);

        if (orderIntent != null) {
            // Codes are zero-padded to five digits when the exchange contains "HK" or is absent,
            // and to six otherwise. So code 5 shows as "00005" or "000005", and a missing "code"
            // extra gives 0.
            if(orderIntent.getStringExtra("exchange")!=null) {
                if (orderIntent.getStringExtra("exchange").contains("HK")) {
                    mNameTextView.setText(String.format("%05d", orderIntent.getIntExtra("code", 0)) + " " + orderIntent.getStringExtra("desp"));
                } else {
                    mNameTextView.setText(String.format("%06d", orderIntent.getIntExtra("code", 0)) + " " + orderIntent.getStringExtra("desp"));
                }
            }
            else{
                mNameTextView.setText(String.format("%05d", orderIntent.getIntExtra("code", 0)) + " " + orderIntent.getStringExtra("desp"));
            }
            // Currency matching ignores case and accepts both "RMB" and "CNY" for the RMB label.
            // Unrecognised or missing codes give an empty label.
            String currencyCode ="HKD".equalsIgnoreCase(orderIntent.getStringExtra("currency"))
                    ? getString(R.string.cms_currency_hkd) :
                    ("RMB".equalsIgnoreCase(orderIntent.getStringExtra("currency")) || "CNY".equalsIgnoreCase(orderIntent.getStringExtra("currency"))) ? getString(R.string.cms_currency_rmb) :
                            (
                            "USD".equalsIgnoreCase(orderIntent.getStringExtra("currency"))? getString(R.string.cms_currency_usd) : "");
            mCurrencyTextView.setText(currencyCode);
        } else {
            mNameTextView.setText(mDefaultName);
            mCurrencyTextView.setText(mDefaultCurrency);
        }

        // For order status "O", ignoring case, the net amount and currency are hidden and the
        // purchase-costs notice is shown. Nothing in this method makes them visible again.
        if(sOrderStatus!=null && sOrderStatus.equalsIgnoreCase("O")){
            mNetAmountTextView.setVisibility(View.GONE);
            mCurrencyTextView.setVisibility(View.GONE);
            sPurchaseCostsToBeConfirmTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No request is built for any event code.
     */
    @Override
    protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.cms_dialog_trading_confirmation, container, false);
        mBuyTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_buy_sell);
        mMarketTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_market);
        mNameTextView = (AutoResizeTextView) contentView.findViewById(R.ViewIds.text_view_symbol_and_name);
        mOrderPriceTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_order_price);
        mOrderTypeTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_order_type);
        mOrderQtyTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_order_qty);
        mNetAmountTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_net_amount);
        mCurrencyTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_currency);
        mMarginMessageTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_margin_message);

        mCancelButton = (Button) contentView.findViewById(R.ViewIds.button_cancel);
        mNextButton = (Button) contentView.findViewById(R.ViewIds.button_next);
        sPurchaseCostsToBeConfirmTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_purchase_costs_to_be_confirmed);

        return contentView;
    }

    /**
     * Renders as soon as the view is built, using whatever a show method stored.
     */
    @Override
    protected void bindListeners(View contentView) {
        updateViews();
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        tradingSession = ((MainActivity) getActivity()).getAppSettings();
    }

    @Override
    protected void bindData(View contentView) {
        mCancelButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }

    /**
     * show order , update view
     */
    public void showOrder(boolean isBuy, String orderPrice, String orderQty, String netAmount, String orderType, String market, int code, MarketStatusIntent nameIntent) {
         mIsBuy = isBuy;
         mOrderPrice = orderPrice;
        mOrderQty = orderQty;
        mNetAmount = netAmount;
        mOrderType = orderType;
        mMarket = market;
        mOrderCode = code;
        orderIntent = nameIntent;
        updateViews();
    }
    /**
     * Does the same as the MarketStatusIntent showOrder and also stores the order status that
     * updateViews checks for "O".
     */
    public void showOrderWithStatus(boolean isBuy, String orderPrice, String orderQty, String netAmount, String orderType, String market, int code, MarketStatusIntent nameIntent, String orderStatus) {
         mIsBuy = isBuy;
         mOrderPrice = orderPrice;
        mOrderQty = orderQty;
        mNetAmount = netAmount;
        mOrderType = orderType;
        mMarket = market;
        mOrderCode = code;
        orderIntent = nameIntent;
        sOrderStatus = orderStatus;
        updateViews();
    }
    /**
     * Supplies the symbol text and currency label directly and clears orderIntent, so updateViews
     * takes the fallback branch.
     */
    public void showOrder(boolean isBuy, String orderPrice, String orderQty, String netAmount, String orderType, String market, int code, String name, String currency) {
        mIsBuy = isBuy;
        mOrderPrice = orderPrice;
        mNetAmount = netAmount;
        mOrderQty = orderQty;
        mOrderType = orderType;
        mMarket = market;
        mOrderCode = code;
        mDefaultName = name;
        mDefaultCurrency = currency;
        orderIntent = null;
        updateViews();
    }
    /**
     * Cancel sends 501 and next sends 500 to the fragments, each with the clicked button, and then
     * the dialog closes.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.ViewIds.button_cancel) {
            ((MainActivity) getActivity()).dispatchToFragments(501, v);
            dismiss();
        }else if (id == R.ViewIds.button_next) {
            ((MainActivity) getActivity()).dispatchToFragments(500, v);
            dismiss();
        } 
        
    }
    /**
     * The style is set in onCreate so it applies before the dialog window is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
