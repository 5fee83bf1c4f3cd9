package app.order;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.dialog.ConfirmDialog;
import app.dialog.ExistingHoldingsDialog;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.dialog.TradingConfirmationDialog;

import app.core2.AbstractRequestCallback;
import app.core2.AppConfig;
import app.model.AccountInfo;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import q2.BalanceResponse;
import app.api.BalanceResponse2;
import q2.HoldingResponse;
import app.api.OrderStatusResponse;
import app.api.QuoteResponse;
import q2.Request;
import app.streaming.StreamListener;
import app.streaming.StreamingClient;

import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Order entry screen for several markets. marketIndex picks the market: 0 and 4 are checked
 * against HKD, 1 and 3 against CNY, 2 and 5 against USD, and 5 also takes its own paths for the
 * quote and the confirmation dialog.
 */
public class OrderEntryFragment extends BaseTradingFragment implements View.OnClickListener,
        StockInputDialogFragment.SelectionListener,
        AdapterView.OnItemClickListener, NumberInputDialog.NumberInputListener, StreamListener {

    private ArrayList<String> marketCodes;
    private ArrayList<String> orderTypeList;
    private ArrayList<String> availableTradingTypes;
    private String[] orderTypes;
    private String[] tradingTypes;

    private AutoResizeTextView priceInput;
    private AutoResizeTextView quantityInput;
    private AutoResizeTextView amountField;
    private TextView exchangeText;
    private TextView sellLabel;
    private TextView buyLabel;
    private LinearLayout detailLayout;
    private RelativeLayout bottomPanel;
    private RelativeLayout buyRow;
    private TextView marketText;
    private TextView typeText;
    private TextView currencyLabelText;
    private RelativeLayout advancedLayout;
    private LinearLayout layoutTopRow;
    private TextView accountText;
    private TextView marginText;
    private TextView currencyText;
    private TextView hintText;
    private TextView limitLabel;
    private AutoResizeTextView changeText;
    private ImageView arrowIcon;
    private ImageView changeArrow;
    private TableLayout existingHoldingsTable;
    private TextView highLimitText;
    private TextView balanceText;
    private ImageView purchasingPowerHelpButton;
    private ImageView quantityIcon;
    private LinearLayout layoutBottomRow;
    private RelativeLayout buyButton2;
    private TextView avgPriceText;
    private RelativeLayout layoutDescription;
    private LinearLayout buttonRowLayout;
    private Button sellButton;
    private RelativeLayout lastPriceLayout;
    private TextView askText;
    private TextView bidText;
    private TextView codeText;
    private AutoResizeTextView codeNameText;
    private TextView accountIdText;
    private AskQueueView askQueueView;
    private BidQueueView bidQueueView;
    private Button buyButton;
    private RelativeLayout extraLayout;
    private ImageView buyBadge;
    private RelativeLayout nonStreamingMessageLayout;
    private ImageView extraIcon;
    private ImageView priceAddImage;
    private ImageView existingHoldingsImage;
    private ImageView buttonRowIcon;
    private TextView highText;
    private TextView lowText;
    private TextView openText;
    private TextView prevCloseText;
    private TextView dayRangeText;
    private TextView bidDelayText;
    private LinearLayout bidDelayLayout;
    private TextView askDelayText;
    private LinearLayout askDelayLayout;
    private View askUpIcon;
    private View askDownIcon;
    private View bidUpIcon;
    private View bidDownIcon;
    private View lastUpIcon;
    private View lastDownIcon;
    private TextView askText2;
    private TextView refreshTimeText;
    private TextView currencyCodeText;
    private CmsPopupHandler popupView;
    private TextView lastText;
    private TextView disclaimerText;
    private TextView existingHoldingsLotsText;
    private TextView existingHoldingsLabel;
    private TextView existingHoldingsLotsText2;
    private TextView confirmText;

    private boolean bidAskColorEnabled = true;
    private boolean isBuy = true;
    private boolean askQueueEnabled = true;
    private boolean bidQueueEnabled = true;
    private boolean canRefresh = true;
    private boolean autoRefresh = false;

    private String currencyCode = "";
    private AccountInfo currencyInfo;
    private MarketStatusIntent currentQuote;
    private TradingConfirmationDialog parentFragment;
    private String marketCode;

    private ExistingHoldingsDialog holdingsDialog;

    private int marketIndex, orderSideIndex;
    private int typeIndex, tradingTypeIndex;

    private int fallbackCode;
    private int retryCount = 0;
    private int pendingPopupField = 0;
    private String currentSymbol = "";
    private String lastMessage = "";
    private int focusedField = 0;
    private long lotSize = 1L;
    private long cnLotSize = 1L;
    /**
     * -1 means the holding is unknown, after a failed or rejected holding request. Any positive
     * order quantity is larger than it.
     */
    private double holdingQuantity = -1.0;
    private String clientRef = "";
    private int accessLevel = 0;
    private int accessLevelSh = 0;
    private int accessLevelSz = 0;
    private int accessLevelUs = 0;

    private boolean isRefreshing = false;
    private StreamingClient equivalentHelper;

    private double priceValue = 1.0;
    private double priceMultiplier = 1.0;
    private double costValue = 1.0;
    private String fallbackPrice = "";

    private Handler refreshHandler = new Handler();
    /**
     * Reschedules itself every 3000 ms, so the US quote keeps refreshing until the task is removed
     * from refreshHandler.
     */
    private Runnable refreshTask4 = new Runnable() {
        @Override
        public void run() {
            requestUsQuote();
            refreshHandler.postDelayed(refreshTask4, 3000L);
        }
    };

    /**
     * Checks the cash balance before a buy. Only a completed check or a failed request leads to
     * the confirmation dialog.
     */
    private AbstractRequestCallback balanceListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(final Request request, final Object response) {
            // The loading indicator is hidden whatever the response holds.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (((MainActivity) getActivity()).isLoadingShown()) {

                        ((MainActivity) getActivity()).hideLoading();
                    }
                }
            });

            if (response instanceof BalanceResponse2) {

                final BalanceResponse2 balance2 = (BalanceResponse2) response;
                if (balance2.hasError()) {
                    ((MainActivity) getActivity()).showErrorDialog(balance2.getErrorMessage(),
                            balance2.getErrorCode());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isEnoughCash = false;

                            // Both inputs must parse as plain decimals once the thousands commas
                            // are removed. BigDecimal rejects any other text.
                            String priceText = priceInput.getText().toString().replace(",", "");
                            String orderQty = quantityInput.getText().toString().replace(",", "");

                            BigDecimal price = new BigDecimal(priceText);
                            BigDecimal quantity = new BigDecimal(orderQty);
                            // For example, 12.50 x 400 = 5000.00. The product is exact in
                            // BigDecimal and only becomes a double for the comparison below.
                            BigDecimal totalPurchasingCost = price.multiply(quantity); // Total purchasing cost = Order price x Quantity

                            double totalPurchasingValue = totalPurchasingCost.doubleValue(); // Assign total purchasing cost value

                            double multipleCurencyBalance;

                            // Only rows in the currency of the selected market count. If several
                            // rows match, each one shows its own dialog.
                            for (int ind = 0; ind < balance2.getSize(); ind++) {
                                balance2.moveToRow(ind);

                                switch (marketIndex) {
                                    case 0:
                                    case 4:
                                        if (balance2.getCurrency().equalsIgnoreCase("HKD")) {
                                            // Available cash is the balance minus the amount on
                                            // hold. For example, 10000 - 2500 = 7500, which covers
                                            // a cost of 5000, so the confirmation dialog opens.
                                            multipleCurencyBalance = balance2.getBalance() - balance2.getOnHoldAmount();

                                            Util.logMessage(BaseTradingFragment.TAG, "CCY : " + "HKD" + ", " + "TotalPurchasingCost : " + totalPurchasingValue
                                                    + ", " + "Multi Currency Balance : " + multipleCurencyBalance);

                                            if (multipleCurencyBalance < totalPurchasingValue)
                                                showInsufficientBalance();
                                            else
                                                showTradingConfirm();
                                            // This flag only records that a row in the market
                                            // currency was found, whether or not it covered the
                                            // cost.
                                            isEnoughCash = true;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (balance2.getCurrency().equalsIgnoreCase("CNY")) {
                                            multipleCurencyBalance = balance2.getBalance() - balance2.getOnHoldAmount();

                                            Util.logMessage(BaseTradingFragment.TAG, "CCY : " + "CNY" + ", " + "TotalPurchasingCost : " + totalPurchasingValue
                                                    + ", " + "Multi Currency Balance : " + multipleCurencyBalance);

                                            if (multipleCurencyBalance < totalPurchasingValue)
                                                showInsufficientBalance();
                                            else
                                                showTradingConfirm();
                                            isEnoughCash = true;
                                        }
                                        break;

                                    case 2:
                                    case 5:
                                        if (balance2.getCurrency().equalsIgnoreCase("USD")) {
                                            multipleCurencyBalance = balance2.getBalance() - balance2.getOnHoldAmount();

                                            Util.logMessage(BaseTradingFragment.TAG, "CCY : " + "USD" + ", " + "TotalPurchasingCost : " + totalPurchasingValue
                                                    + ", " + "Multi Currency Balance : " + multipleCurencyBalance);

                                            if (multipleCurencyBalance < totalPurchasingValue)
                                                showInsufficientBalance();
                                            else
                                                showTradingConfirm();
                                            isEnoughCash = true;
                                        }
                                        break;

                                }
                            }

                            // If no row matches the market currency, the buy is treated as short
                            // of cash.
                            if (!isEnoughCash) {
                                showInsufficientBalance();
                            }

                            calculateTotal();
                        }
                    });
                }
            }

        }

        @Override
        public void handleError(Request request,
                                Exception e) {
            // A failed balance request does not block the order. The confirmation dialog opens
            // without a cash check.
            showTradingConfirm();
        }

    };

    private AbstractRequestCallback orderCallback = new OrderCallbackListener(this);

    /**
     * Fills the currency labels and the balance amount. An error response still carries
     * pipe-separated raw data, which is read by position.
     */
    private AbstractRequestCallback currencyListener = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof BalanceResponse) {
                final BalanceResponse balanceResponse = (BalanceResponse) response;

                if (balanceResponse.hasError()) {
                    // Field 9 holds the currency and fields 4 and 8 hold amounts. If there are too
                    // few fields, the outer catch clears the labels.
                    String[] fields = balanceResponse.getRawData().toString().split("\\|");
                    if (getActivity() != null) {

                        getActivity().runOnUiThread(() -> {
                            try {
                                String currency = fields[9];
                                if (currency != null && !currency.isEmpty()) {

                                    double otherAmount = 0;
                                    double amount = 0;
                                    // If an amount does not parse, both stay 0 and the amount
                                    // field is left blank below.
                                    try {
                                        otherAmount = Double.parseDouble(fields[8]);
                                        amount = Double.parseDouble(fields[4]);
                                    } catch (Exception ignored) {
                                    }

                                    String ccy = null;

                                    if ("HKD".equalsIgnoreCase(currency)) {
                                        ccy = getString(R.string.cms_currency_hkd);
                                    } else if ("RMB".equalsIgnoreCase(currency) || "CNY".equalsIgnoreCase(currency)) {
                                        ccy = getString(R.string.cms_currency_rmb);
                                    } else if ("USD".equalsIgnoreCase(currency)) {
                                        ccy = getString(R.string.cms_currency_usd);
                                    }

                                    // Currency labels are only updated for a known currency
                                    if (ccy != null) {
                                        currencyLabelText.setText("(" + ccy + ")");
                                        currencyLabelText.setVisibility(View.VISIBLE);
                                        currencyText.setText(ccy);
                                    }
                                    // The field is blank only when both amounts are zero.
                                    // Otherwise it shows field 4 with 2 decimals.
                                    if (otherAmount == 0 && amount == 0) {
                                        amountField.setText("");
                                    } else {
                                        amountField.setText(Util.formatNumber(amount, 2));
                                    }
                                    updatePriceInput();
                                }
                            } catch (Exception e) {
                                Util.logMessage(BaseTradingFragment.TAG, "No Currency");
                                amountField.setText("");
                                currencyText.setText("");
                                currencyLabelText.setText("");
                            }
                        });

                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            String ccy = null;

                            if ("HKD".equalsIgnoreCase(balanceResponse.getCurrency())) {
                                ccy = getString(R.string.cms_currency_hkd);
                            } else if ("RMB".equalsIgnoreCase(balanceResponse.getCurrency()) || "CNY".equalsIgnoreCase(balanceResponse.getCurrency())) {
                                ccy = getString(R.string.cms_currency_rmb);
                            } else if ("USD".equalsIgnoreCase(balanceResponse.getCurrency())) {
                                ccy = getString(R.string.cms_currency_usd);
                            }

                            if (ccy != null) {
                                currencyLabelText.setText("(" + ccy + ")");
                                currencyLabelText.setVisibility(View.VISIBLE);
                                currencyText.setText(ccy);
                            }
                            amountField.setText(Util.formatNumber(balanceResponse.getAmount(), 2));

                            updatePriceInput();
                        });
                    }
                }
            }
        }

        @Override
        public void handleError(final Request request, final Exception e) {
            Util.logException(e);
        }
    };

    /**
     * Handles the result of placing an order. The loading indicator is hidden before the response
     * is inspected.
     */
    private AbstractRequestCallback placeOrderListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(final Request request, final Object response) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((MainActivity) getActivity()).hideLoading();
                }
            });

            if (response instanceof OrderStatusResponse) {
                final OrderStatusResponse placeOrderResponse = (OrderStatusResponse) response;

                // The error dialog offers the check-order-status action, code 1, because the order
                // may still have reached the server.
                if (placeOrderResponse.hasError()) {
                    ((MainActivity) getActivity()).showErrorDialogWithAction(placeOrderResponse.getErrorMessage()
                            , placeOrderResponse.getErrorCode(), false, null,
                            getString(R.string.cms_place_order_button_check_order_status),
                            1);

                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isBuy) {
                                Util.showSuccessFailDialogWithCode(
                                        getChildFragmentManager(),
                                        getString(R.string.cms_place_order_order_placed_buy_successfully),
                                        getString(R.string.cms_place_order_order_placed_number)
                                                + " : "
                                                + placeOrderResponse.getOrderNumber(),
                                        true, getString(R.string.cms_place_order_button_check_order_status),
                                        1, null);
                            } else {
                                Util.showSuccessFailDialogWithCode(
                                        getChildFragmentManager(),
                                        getString(R.string.cms_place_order_order_placed_sell_successfully),
                                        getString(R.string.cms_place_order_order_placed_number)
                                                + " : "
                                                + placeOrderResponse.getOrderNumber(),
                                        true, getString(R.string.cms_place_order_button_check_order_status),
                                        1, null);
                            }
                            // Runs after the success dialog is shown, for buys and sells alike.
                            sendOrderCheck();
                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request,
                                Exception e) {
        }

    };

    /**
     * Loads the current holding for the stock and stores it in holdingQuantity for later sell
     * checks.
     */
    private AbstractRequestCallback holdingListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof HoldingResponse) {
                final HoldingResponse indexData = (HoldingResponse) response;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (indexData.hasError()) {
                            // Only this exact error code is shown to the user. Every other error
                            // quietly resets the holding to unknown.
                            if (indexData.getErrorCode() != null
                                    && indexData.getErrorCode().equals(
                                    "Another user login this account!")) {
                                showError(indexData.getErrorMessage(),
                                        indexData.getErrorCode());
                            } else {
                                holdingQuantity = -1.0;
                                exchangeText.setText("");
                            }
                        } else {
                            holdingQuantity = indexData.getQuantity();
                            exchangeText
                                    .setText(AppConfig.integerFormat
                                            .format(holdingQuantity));

                        }
                    }

                });

            }

        }

        @Override
        public void handleError(Request request,
                                Exception e) {
            holdingQuantity = -1.0;
            exchangeText.setText("");
        }
    };

    /**
     * Runs before a sell is sent. If the holding request errors or fails, the order is placed
     * without any holdings check.
     */
    private AbstractRequestCallback cancelListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof HoldingResponse) {
                final HoldingResponse indexData = (HoldingResponse) response;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).hideLoading();

                        if (indexData.hasError()) {
                            sendPlaceOrder();

                        } else {

                            double holdingsQty = indexData.getQuantity();
                            double quantity = holdingQuantity;
                            // The stored holdingQuantity is passed as the limit to compare
                            // against, and the quantity from this response is passed second. The
                            // second value only decides which warning text is shown.
                            checkHoldingsAndSell(quantity, holdingsQty);
                        }
                    }
                });
            }
        }

        @Override
        public void handleError(Request request,
                                Exception e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> ((MainActivity) getActivity())
                        .hideLoading());
            }
            sendPlaceOrder();
        }
    };

    /**
     * Fills price, quantity and lot hint from a quote. sendPlaceOrderAbs runs afterwards in every
     * case, even when the quote has an error.
     */
    protected AbstractRequestCallback quoteListener = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof QuoteResponse) {
                final QuoteResponse quoteResponse = (QuoteResponse) response;

                getActivity().runOnUiThread(() -> {
                    if (isUsMarket()) {
                        codeText.setText(currentSymbol);
                    }

                    if (quoteResponse.hasError()) {
                        // Market 5 keeps whatever price was already entered when the quote fails.
                        if (marketIndex != 5) {
                            priceInput.setText("");
                        }

                        quantityInput.setText("");

                        if (isUsMarket()) {
                            Util.showSuccessFailSimple(getChildFragmentManager(),
                                    getString(R.string.incorrect_code), false, null);
                        }
                    } else {
                        // The fallback price is refreshed on every good quote, even when the price
                        // input is left untouched.
                        fallbackPrice = Util.formatNumberSigned(quoteResponse.getPrice(), 1, true, 3);

                        // The quote price overwrites the input only while the top row is enabled.
                        // For market 5, it also requires the last price to show "0".
                        if (layoutTopRow.isEnabled() && (marketIndex != 5 || lastText.getText().toString().equals("0"))) {
                            priceInput.setText(Util.formatNumberSigned(quoteResponse.getPrice(), 1, true, 3));
                        }

                        hintText.setText(String
                                .format(getString(R.string.place_order_quantity_lot),
                                        quoteResponse.getLotSize()));

                        hintText.setVisibility(View.VISIBLE);
                        // US orders default to 1 share. Other markets default to one lot, for
                        // example 500 when the lot size is 500.
                        quantityInput.setText(isUsMarket() ? "1" : AppConfig.decimalFormat.format(quoteResponse.getLotSize()));
                        lotSize = quoteResponse.getLotSize();
                    }
                    sendPlaceOrderAbs();
                });
            }
        }

        @Override
        public void handleError(Request request,
                                Exception exception) {
        }
    };

    /**
     * Opens the order confirmation. The dialog instance is created once and reused for later
     * orders.
     */
    private void showTradingConfirm()
    {
        if (parentFragment == null) {
            parentFragment = new TradingConfirmationDialog();
        }

        // Market 5 uses the fallback form, built from the code and name text and a fixed USD
        // label. Other markets pass the current quote and marketCode. marketCodes must hold an
        // entry at marketIndex.
        if (marketIndex == 5) {
            parentFragment.showFallbackOrder(isBuy, priceInput.getText().toString(), quantityInput.getText().toString(),
                    limitLabel.getText().toString(),
                    typeText.getText().toString(),
                    marketCodes.get(marketIndex),
                    marketIndex,
                    codeText.getText().toString() + " " + codeNameText.getText().toString(),
                    getString(R.string.cms_currency_usd));
        } else {
            parentFragment.showOrderWithStatus(isBuy, priceInput.getText().toString(), quantityInput.getText().toString(),
                    limitLabel.getText().toString(),
                    typeText.getText().toString(),
                    marketCodes.get(marketIndex),
                    marketIndex, currentQuote, marketCode);
        }
        parentFragment.showDialog(getChildFragmentManager(), "TradingConfirmDialog");
    }

    /**
     * Warns before a sell that is larger than holdingsQty, then places the order only if the user
     * confirms. Cancel drops the order.
     */
    private void checkHoldingsAndSell(double holdingsQty, double quantity2) {
        if (Double.parseDouble(quantityInput.getText()
                .toString().replace(",", "")) > holdingsQty) {
            // A second quantity of exactly 0 gives the "may be rejected" text. Any other value
            // gives the dual-counter text.
            if (quantity2 == 0.0) {
                Util.showConfirmDialogWithCallback(getChildFragmentManager(),
                        getString(R.string.cms_place_order_sell_order_exceed_existing_holdings_may_be_rejected),
                        getString(R.string.confirm), getString(R.string.cancel), new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                sendPlaceOrder();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            } else {
                Util.showConfirmDialogWithCallback(getChildFragmentManager(),
                        getString(R.string.cms_place_order_sell_order_exceed_existing_holdings_dual_counter_trading),
                        getString(R.string.confirm), getString(R.string.cancel), new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                sendPlaceOrder();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }

        } else {
            // Quantities up to the holding, such as 800 against 1000, go straight to placing the
            // order.
            sendPlaceOrder();

        }
    }

    /**
     * Shows the view and restarts its frame animation, if it has one.
     */
    private void showAnimatedView(View view) {
        view.setVisibility(View.VISIBLE);
        Drawable drawable = view.getBackground();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            // Stopping first makes start() begin again from the first frame. A running
            // AnimationDrawable would otherwise just keep playing.
            animationDrawable.stop();
            animationDrawable.start();
        }
    }

    private void hideView(View view) {
        // INVISIBLE keeps the view's layout space, so nearby views do not shift.
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Only HK market codes open a page. Codes for other markets are ignored.
     */
    private void openStockDetail(int idntKey) {
        if (Util.getMarketType("" + idntKey) == AppUrls.MarketCode.HK) {
            PairedFlagIntent intent3 = getRequest(3);
            intent3.putExtra("code", idntKey);
            ((MainActivity) getActivity()).openPage(intent3, this);
        }
    }

    /**
     * Returns the form to the buy side: the buy button and balance views are shown, and the
     * sell-only holdings views are hidden.
     */
    private void resetOrderForm() {
        buyButton.setVisibility(View.VISIBLE);
        sellButton.setVisibility(View.GONE);
        // The backgrounds follow the current theme index, so Util.themeIndex must be a valid index
        // into both arrays.
        buyButton.setBackgroundResource(IconIds.buyButtonBackgrounds[Util.themeIndex]);
        sellButton.setBackgroundResource(IconIds.sellButtonBackgrounds[Util.themeIndex]);
        buyButton2.setSelected(true);
        layoutDescription.setSelected(false);
        buyLabel.setSelected(true);
        sellLabel.setSelected(false);
        isBuy = true;
        existingHoldingsTable.setVisibility(View.GONE);
        exchangeText.setVisibility(View.GONE);
        existingHoldingsLabel.setVisibility(View.GONE);
        existingHoldingsLotsText.setVisibility(View.GONE);

        buyRow.setVisibility(View.VISIBLE);
        balanceText.setVisibility(View.VISIBLE);
        amountField.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.VISIBLE);
        limitLabel.setVisibility(View.GONE);
        currencyText.setVisibility(View.GONE);
        existingHoldingsImage.setVisibility(View.VISIBLE);
        currencyLabelText.setVisibility(View.VISIBLE);
    }


}
