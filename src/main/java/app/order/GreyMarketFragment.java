/*
 * Runs a grey-market order screen for IPO stocks that are not yet listed, with a quote panel that
 * refreshes itself. Data starts flowing in bindListeners: loginMarketApi gets a bearer token, then
 * requestDateRangeData fetches the IPO list. Its callback fills the parallel stockNames/stockItems
 * lists, selects the first stock, sends the lot-size and holdings queries, loads localized names
 * and starts the 5-second quote poll. The lot-size reply triggers a preview order, whose reply
 * fills purchasing power and recomputes cost and maximum quantity. Orders leave through
 * submitOrder (with a holdings check for paired DTDC counters on sells) or sendOrderRequest. All
 * steps share stockCode, isBuy, lotSize and the price and quantity texts.
 */
package app.order;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import q2.BalanceResponse;
import app.api.BalanceResponse2;
import q2.HoldingResponse;
import app.api.IpoListResponse;
import app.api.OrderStatusResponse;
import app.api.QuoteResponse;
import q2.Request;
import app.config.DateFormats;
import app.core2.AbstractRequestCallback;
import app.core2.AppConfig;
import app.dialog.CmsResultDialogFragment;
import app.dialog.ConfirmDialog;
import app.dialog.ExistingHoldingsDialog;
import app.dialog.NumberInputDialog;
import app.dialog.TradingConfirmationDialog;
import app.flags.Flags;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model4.PlainIntentE;
import app.model4.PlainIntentF;
import app.spread.SpreadManager;
import app.theme.ResourceIdSets;

import com.valletro.android.dm.model.GreyMarketDataModel;
import com.valletro.android.dm.model.GreyMarketModel;
import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Order form for the grey market. It listens for its own clicks, for popup list picks and for
 * number-input results, so every user action comes back into this class through onClick,
 * onItemClick or formatValue.
 */
public class GreyMarketFragment extends BaseTradingFragment implements View.OnClickListener, AdapterView.OnItemClickListener, NumberInputDialog.NumberInputListener {

    /**
     * Bearer token from the market-data login. It stays empty when the login fails, and
     * fetchMarketData then sends "Bearer " with nothing after it.
     */
    private String jwtToken = "";

    /**
     * Latest quote snapshot parsed from the grey-market endpoint. Each poll replaces it and
     * resetForm sets it to null, so readers must check for null.
     */
    private GreyMarketDataModel marketData;

    /**
     * True until the first quote after a stock is chosen, which copies the nominal price into the
     * price field once. onItemClick sets it back to true so a new stock gets a prefilled price,
     * and onResume only restarts the poll when it is false.
     */
    private boolean firstLoad = true;

    /**
     * This Handler is bound to the looper of the thread that builds the fragment, and refreshTask
     * runs there.
     */
    private final Handler refreshHandler = new Handler();

    /**
     * Self-rescheduling poll: each run fetches quotes for stockCode and queues the next run 5000
     * ms later. The chain ends only when stockCode is 0 or when removeCallbacks is called, as in
     * onPause and onDestroy.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (stockCode != 0) {
                fetchMarketData(String.valueOf(stockCode));
                // The next run is queued right after the fetch starts, not when it finishes, so a
                // slow response can overlap with the next request.
                refreshHandler.postDelayed(refreshTask,5000);
            }
        }
    };

    /**
     * Used when the IPO list reports that no record exists: closing the result dialog sends the
     * user to activity page 22.
     */
    private final CmsResultDialogFragment.CloseListener dialogListener = new CmsResultDialogFragment.CloseListener() {
        @Override
        public void onClosed() {
            ((MainActivity) getActivity()).openPage(22);
        }
    };

    /**
     * The price and quantity text views are where all requests and cost calculations read the
     * order values from. They may hold grouping commas, which every reader strips before parsing.
     */
    private AutoResizeTextView orderPriceText;
    private TextView orderPriceCurrency;
    private AutoResizeTextView orderQuantityText;
    private TextView orderQuantityLabel;

    /**
     * The layouts below are the tappable rows of the form. Their selected state (buy/sell) is read
     * by validateOrder, updateTotalCost and onResponse.
     */
    private TextView marketText;
    private RelativeLayout marketLayout;
    private RelativeLayout typeLayout;
    private RelativeLayout buyLayout;
    private RelativeLayout sellLayout;
    private LinearLayout priceLayout;
    private LinearLayout quantityLayout;

    private TextView buyLabel;
    private TextView sellLabel;
    private Button buyButton;
    private Button sellButton;
    private TextView accountIdText;

    /**
     * Holdings views are shown only in sell mode, and purchasing-power views only in buy mode;
     * onClick switches between the two.
     */
    private TextView orderTypeText;
    private TableLayout existingHoldingsLayout;
    private TextView existingHoldingsText;
    private TextView existingHoldingsLots;
    private TextView existingHoldingsLabel;
    private RelativeLayout purchasingPowerLayout;
    private TextView purchaseCostsLabel;
    private AutoResizeTextView totalPurchasingPower;
    private LinearLayout purchasingPowerLabelLayout;
    private TextView purchaseCostsText;
    private TextView purchaseCostsCurrency;

    private TextView totalPurchasingPowerCurrency;
    /**
     * Shows the largest lot-aligned quantity that the purchasing power can buy, computed by
     * updateMaxPurchasable.
     */
    private TextView canPurchaseUpText;
    private ImageView buyTickIcon;
    private ImageView sellTick;
    private ImageView existingHoldingsIcon;
    private ImageView purchasingPowerHelpIcon;

    /**
     * Step icons that move the quantity by lotSize and the price by the spread from SpreadManager.
     */
    private ImageView quantityAddIcon;
    private ImageView quantitySubIcon;
    private ImageView priceAddIcon;
    private ImageView priceSubIcon;

    // quote panel
    private TextView lastPriceView;
    /**
     * Quote panel views, filled by updateQuote and cleared by resetForm.
     */
    private TextView lastCurrencyText;
    private ImageView lastArrowIcon;
    private AutoResizeTextView changeText;
    private TextView highText;
    private TextView lowText;
    private TextView openText;
    private TextView offerText;
    private TextView updateTimeText;
    private TextView bidText;
    private TextView askText;
    private LinearLayout usageLayout;
    /**
     * Five-level order-book views, written row by row by fillBidQueue and fillAskQueue.
     */
    private BidQueueView bidQueue;
    private AskQueueView askQueue;
    private TextView disclaimerText;

    /**
     * Flash overlays whose animated backgrounds are restarted by showFlash. Only the two
     * last-price overlays are driven in this class.
     */
    private View lastFlashGreen;
    private View lastFlashRed;
    private View bidFlashGreen;
    private View bidFlashRed;
    private View askFlashGreen;
    private View askFlashRed;

    /**
     * One popup serves both the stock list and the order-type list; popupTarget records which list
     * is open so that onItemClick knows how to read the chosen position.
     */
    private CmsPopupHandler popup;

    /**
     * Both dialogs are created on first use and then reused.
     */
    private TradingConfirmationDialog tradingConfirmDialog;

    private ExistingHoldingsDialog holdingsDialog;

    /**
     * Shares per lot for the selected stock. It stays 1 until the lot-size reply arrives, and is
     * used as the quantity step and as the rounding unit for the maximum purchasable quantity.
     */
    private long lotSize = 1;

    /**
     * Last price from the lot-size reply, formatted to three decimals. When the preview reply is
     * an error, the currency callback passes it to refreshAmounts.
     */
    private String lastPriceValue = "";

    /**
     * Display labels of the form "name 00123". They share their index with stockItems and with
     * selectedIndex.
     */
    private ArrayList<String> stockNames;

    /**
     * One entry per IPO row: "aa0" holds the numeric stock code and "aa1" the display name; the
     * other keys copy the code.
     */
    private ArrayList<PlainIntentF> stockItems;

    /**
     * Order-type names and their symbols are parallel resource arrays; the same index links a name
     * to the symbol sent in requests.
     */
    private String[] tradingTypes;

    private String[] tradingTypeSymbols;

    /**
     * Copy of tradingTypes used as the popup and display list; onItemClick maps a name back to its
     * symbol through tradingTypes.
     */
    private ArrayList<String> tradingTypeNames;

    /**
     * Order-type symbol sent with every preview and order request; it starts as the first symbol.
     */
    private String tradingTypeSymbol;

    /**
     * Holdings of the selected stock: -1 when the query failed, 0 when it returned an error,
     * otherwise the quantity reported.
     */
    private double existingHoldingsQty = -1;

    /**
     * Selected stock code; 0 means no stock is chosen, and then the poll does not reschedule
     * itself.
     */
    private int stockCode = 0;

    /**
     * Order side, switched by the buy and sell rows. It selects the side sent in requests and
     * which side-specific fees updateTotalCost applies.
     */
    boolean isBuy = true;

    /**
     * Layout id of the field being edited in the number dialog; formatValue uses it to decide
     * where the entered value goes.
     */
    private int inputTarget;

    private int popupTarget;

    /**
     * Position in stockItems/stockNames of the selected stock; selectStock resets the form only
     * when this changes.
     */
    private int selectedIndex;

    /**
     * Position of the chosen order type. Index 4 disables price entry and price stepping in
     * onClick.
     */
    private int selectedTypeIndex;

    /**
     * Free-text remark sent with orders. It is captured on event 502 and cleared once an order is
     * sent or the remark is cancelled.
     */
    private String remark = "";

    /**
     * Code and description of the selected stock, built by selectStock. It is null after
     * resetForm, which the step icons and holdings icon check for.
     */
    private MarketStatusIntent selectedStock;

    /**
     * Row highlighting in the order book is on only when the "data_update_mode" extra is 1, which
     * is also the default.
     */
    private boolean isRealtimeMode = true;

    /**
     * Set from the 812 reply in onResponse. A sell of a stock that has a DTDC symbol goes through
     * the holdings check in sendDtdcCheckRequest before the order is placed.
     */
    private boolean hasDtdcCurrency = false;

    private String dtdcSymbol = "";

    /**
     * Handles the reply to sendNprCheckRequest. It compares the order value with the free HKD cash
     * before showing the trading confirmation.
     */
    private AbstractRequestCallback nprCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object result) {
            hideLoadingAsync();
            if (result instanceof BalanceResponse2) {
                // Errors are shown through the activity and nothing further happens, so no
                // confirmation dialog appears.
                final BalanceResponse2 cashBalanceResponse = (BalanceResponse2) result;
                if (cashBalanceResponse.hasError()) {
                    ((MainActivity) getActivity()).showMessage(cashBalanceResponse.getErrorMessage(),
                            cashBalanceResponse.getErrorCode());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Commas are removed because BigDecimal rejects grouped text such as
                            // "1,000". Both fields must hold plain numbers afterwards.
                            final String price = orderPriceText.getText().toString().replace(",", "");
                            final String qty = orderQuantityText.getText().toString().replace(",", "");
                            double d = 0;
                            // The order value is price times quantity in BigDecimal before it
                            // becomes a double. For example, 2.5 × 2000 gives 5000.0.
                            BigDecimal bgDValue = new BigDecimal(price).multiply(new BigDecimal(qty));
                            d = bgDValue.doubleValue();

                            boolean bFound = false;
                            // Rows are scanned in order, and the first HKD row decides the
                            // outcome.
                            for (int i = 0; i < cashBalanceResponse.getSize(); i++) {
                                cashBalanceResponse.moveToRow(i);
                                if (cashBalanceResponse.getCurrency().equalsIgnoreCase("HKD")) {
                                    // Free HKD is cash minus the amount on hold. With cash 6000
                                    // and 1500 on hold, 4500 is below an order value of 5000, so
                                    // the HKD-equivalent prompt appears instead of the
                                    // confirmation.
                                    double realCurrentCurrencyBalance = cashBalanceResponse.getCashBalance() - cashBalanceResponse.getOnHoldAmount();
                                    Util.logMessage("GreyMarketFragment", "CCY : HKD, TotalPurchasingCost : " + d + ", Multi Currency Balance : " + realCurrentCurrencyBalance);
                                    if (realCurrentCurrencyBalance < d) {
                                        showHkdEquivalentDialog();
                                    } else {
                                        showTradingConfirmDialog();
                                    }
                                    bFound = true;
                                    break;
                                }
                            }
                            // With no HKD row at all, the user gets the same HKD-equivalent prompt
                            // as when cash is too low.
                            if (!bFound)
                                showHkdEquivalentDialog();
                            // An empty argument makes updateMaxPurchasable use the price currently
                            // in the field.
                            updateMaxPurchasable("");
                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
            // On a transport error the balance check is skipped and the confirmation dialog opens
            // directly.
            showTradingConfirmDialog();
        }
    };

    /**
     * Handles the IPO list requested by requestDateRangeData (request 558). It builds the stock
     * lists and starts the rest of the loading sequence.
     */
    private AbstractRequestCallback ipoListCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object result) {
            hideLoadingAsync();
            if (result instanceof IpoListResponse) {
                IpoListResponse ipoListResponse = (IpoListResponse) result;
                if (ipoListResponse.hasError()) {
                    try {
                        // "Error.NoRecord" gets a no-grey-market dialog whose close listener
                        // leaves the page; any other error code is shown as is. If reading the
                        // code throws, for example because it is null, the plain message is shown
                        // instead.
                        if (ipoListResponse.getErrorCode().equalsIgnoreCase("Error.NoRecord")) {
                            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_error_no_grey_market), false, dialogListener);
                        } else {
                            ((MainActivity) getActivity()).showMessage(ipoListResponse.getErrorMessage(),
                                    ipoListResponse.getErrorCode());
                        }
                    } catch (Exception e) {
                        Util.logException (e);
                        ((MainActivity) getActivity()).showMessage(ipoListResponse.getErrorMessage(),
                                ipoListResponse.getErrorCode());
                    }
                } else {
                    // The activity decides whether the grey-market hint is due; it is shown before
                    // the list is processed.
                    if (((MainActivity) getActivity()).isGreyMarketMessageDue())
                        ((MainActivity) getActivity()).showHintsDialogWithLevel(getString(R.string.cms_grey_market_message), 1);
                    if (ipoListResponse.getSize() > 0) {
                        for (int i = 0; i < ipoListResponse.getSize(); i++) {
                            ipoListResponse.moveToRow(i);
                            // Each row becomes a PlainIntentF keyed by code and name, and gets a
                            // matching label appended to stockNames at the same index.
                            PlainIntentF stockItem = new PlainIntentF();
                            stockItem.putExtra("aa0", ipoListResponse.getStockCode());
                            stockItem.putExtra("aa1", ipoListResponse.getStockName());
                            stockItem.putExtra("aa2", ipoListResponse.getStockCode());
                            stockItem.putExtra("aa3", ipoListResponse.getStockCode());
                            stockItem.putExtra("aa4", ipoListResponse.getStockCode());
                            stockItems.add(stockItem);

                            // The code is zero-padded to five digits, so code "123" with name
                            // "ABC" gives "ABC 00123".
                            stockNames.add(ipoListResponse.getStockName() + " " + String.format("%05d", Integer.parseInt(ipoListResponse.getStockCode())));
                        }

                        // The first stock becomes the default. stockCode is set before the
                        // lot-size and holdings requests because both read it.
                        stockCode = Integer.parseInt(stockItems.get(0).getStringExtra("aa0"));

                        sendLotSizeRequest();
                        sendHoldingsQuery();
                        // loadStockNames replaces names with localized ones and then calls
                        // reloadSelectedStock, which puts the label in the market field.
                        loadStockNames();
                        // Any pending poll is removed before a new one is posted, so only one
                        // refresh chain runs.
                        refreshHandler.removeCallbacks(refreshTask);
                        refreshHandler.post(refreshTask);
                    } else {
                        // An empty list shows the same message, but without the listener that
                        // leaves the page.
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_error_no_grey_market), false, null);
                    }
                }
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
            Util.logException(exception);
        }
    };

    /**
     * Handles the preview-order reply sent after the lot size arrives. It sets the currency labels
     * and purchasing power and then recomputes the cost fields.
     */
    private AbstractRequestCallback currencyCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object result) {
            if (result instanceof BalanceResponse) {
                final BalanceResponse balanceResponse = (BalanceResponse) result;
                if (balanceResponse.hasError()) {
                    // The error reply is read as raw text split on "|"; the backslashes are needed
                    // because split takes a regex and a bare "|" means alternation.
                    final String[] arr = balanceResponse.getRawData().toString().split("\\|");
                    getActivity().runOnUiThread(() -> {
                        try {
                            // Element 9 is read as the currency. A reply with fewer fields throws
                            // here and lands in the catch, which clears the purchasing-power and
                            // currency texts.
                            String currency = arr[9];
                            if (currency == null || currency.isEmpty()) return;

                            double lastPrice = 0, nominalPrice = 0;
                            // If either number fails to parse, it stays 0.
                            try {
                                lastPrice = Double.parseDouble(arr[8]);
                                nominalPrice = Double.parseDouble(arr[4]);
                            } catch (Exception ignored) {
                            }

                            // setting currency names
                            if ("HKD".equalsIgnoreCase(currency)) {
                                totalPurchasingPowerCurrency.setText("(" + getString(R.string.cms_currency_hkd) + ")");
                                totalPurchasingPowerCurrency.setVisibility(View.VISIBLE);
                                purchaseCostsCurrency.setText(getString(R.string.cms_currency_hkd));
                            } else if ("RMB".equalsIgnoreCase(currency) || "CNY".equalsIgnoreCase(currency)) {
                                totalPurchasingPowerCurrency.setText("(" + getString(R.string.cms_currency_rmb) + ")");
                                totalPurchasingPowerCurrency.setVisibility(View.VISIBLE);
                                purchaseCostsCurrency.setText(getString(R.string.cms_currency_rmb));
                            } else if ("USD".equalsIgnoreCase(currency)) {
                                totalPurchasingPowerCurrency.setText("(" + getString(R.string.cms_currency_usd) + ")");
                                totalPurchasingPowerCurrency.setVisibility(View.VISIBLE);
                                purchaseCostsCurrency.setText(getString(R.string.cms_currency_usd));
                            }

                            // When both values are 0 the purchasing power is blanked, and
                            // updateMaxPurchasable then skips its calculation because that text is
                            // empty.
                            if (lastPrice == 0 && nominalPrice == 0) {
                                totalPurchasingPower.setText("");
                            } else {
                                totalPurchasingPower.setText(Util.formatWithDecimals(nominalPrice, 2));
                            }
                            // This passes the last price from the lot-size reply, so the maximum
                            // quantity is based on that price rather than on the price field.
                            refreshAmounts(lastPriceValue);
                        } catch (Exception e) {
                            Util.logMessage("GreyMarketFragment", "No Currency");
                            totalPurchasingPower.setText("");
                            purchaseCostsCurrency.setText("");
                            totalPurchasingPowerCurrency.setText("");
                        }
                    });
                } else {
                    // Success path: same currency mapping, with purchasing power taken from the
                    // reply and the price field used for the recalculation.
                    getActivity().runOnUiThread(() -> {
                        if ("HKD".equalsIgnoreCase(balanceResponse.getCurrency())) {
                            totalPurchasingPowerCurrency.setText("(" + getString(R.string.cms_currency_hkd) + ")");
                            totalPurchasingPowerCurrency.setVisibility(View.VISIBLE);
                            purchaseCostsCurrency.setText(getString(R.string.cms_currency_hkd));
                        } else if ("RMB".equalsIgnoreCase(balanceResponse.getCurrency()) || "CNY".equalsIgnoreCase(balanceResponse.getCurrency())) {
                            totalPurchasingPowerCurrency.setText("(" + getString(R.string.cms_currency_rmb) + ")");
                            totalPurchasingPowerCurrency.setVisibility(View.VISIBLE);
                            purchaseCostsCurrency.setText(getString(R.string.cms_currency_rmb));
                        } else if ("USD".equalsIgnoreCase(balanceResponse.getCurrency())) {
                            totalPurchasingPowerCurrency.setText("(" + getString(R.string.cms_currency_usd) + ")");
                            totalPurchasingPowerCurrency.setVisibility(View.VISIBLE);
                            purchaseCostsCurrency.setText(getString(R.string.cms_currency_usd));
                        }
                        totalPurchasingPower.setText(Util.formatWithDecimals(balanceResponse.getPurchasingPower(), 2));
                        refreshAmounts("");
                    });

                }
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
        }
    };
    /**
     * Replies to sendPlaceOrderRequest are handled by OrderResponseCallback, which receives this
     * fragment.
     */
    private AbstractRequestCallback placeOrderCallback = new OrderResponseCallback(this);

    /**
     * Handles the reply to sendOrderRequest (request 501). It shows the order number or the error,
     * each with a button to check order status.
     */
    private AbstractRequestCallback orderResultCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object result) {
            hideLoadingAsync();
            if (result instanceof OrderStatusResponse) {
                final OrderStatusResponse orderStatusResponse = (OrderStatusResponse) result;
                if (orderStatusResponse.hasError()) {
                    ((MainActivity) getActivity()).showMessageOnUiThread(orderStatusResponse.getErrorMessage(),
                            orderStatusResponse.getErrorCode(), false, null, getString(R.string.cms_place_order_button_check_order_status), 1);
                } else {
                    getActivity().runOnUiThread(() -> {
                        if (isBuy) {
                            Util.showSuccessFailDialogWithCode(getChildFragmentManager(), getString(R.string.cms_place_order_order_placed_buy_successfully),
                                    getString(R.string.cms_place_order_order_placed_number) + " : " + orderStatusResponse.getOrderNo(), true,
                                    getString(R.string.cms_place_order_button_check_order_status), 1, null);
                        } else {
                            Util.showSuccessFailDialogWithCode(getChildFragmentManager(), getString(R.string.cms_place_order_order_placed_sell_successfully),
                                    getString(R.string.cms_place_order_order_placed_number) + " : " + orderStatusResponse.getOrderNo(), true,
                                    getString(R.string.cms_place_order_button_check_order_status), 1, null);
                        }
                        // refresh existing holdings
                        sendHoldingsQuery();
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
        }
    };

    /**
     * Handles holdings replies for the selected stock. Only the "Another user login this account!"
     * error code is shown to the user; any other error is displayed as zero holdings.
     */
    private AbstractRequestCallback holdingsCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object result) {
            if (result instanceof HoldingResponse) {
                final HoldingResponse holdingResponse = (HoldingResponse) result;
                getActivity().runOnUiThread(() -> {
                    if (holdingResponse.hasError()) {
                        if(holdingResponse.getErrorCode()!=null && holdingResponse.getErrorCode().equals("Another user login this account!")){
                            showError(holdingResponse.getErrorMessage(),holdingResponse.getErrorCode());
                        } else {
                            existingHoldingsQty = 0;
                            existingHoldingsText.setText("0");
                        }
                    } else {
                        // The quantity is stored for the sell check and shown with the integer
                        // format.
                        existingHoldingsQty = holdingResponse.getQuantity();
                        existingHoldingsText.setText(AppConfig.integerFormat.format(existingHoldingsQty));

                    }
                });
            }
        }

        // A transport failure marks holdings as unknown (-1) and blanks the view.
        @Override
        public void handleError(Request request, Exception exception) {
            existingHoldingsQty = -1;
            existingHoldingsText.setText("");
        }
    };

    /**
     * Handles the lot-size and quote reply (request 552). It sets a default quantity of one lot
     * and then always sends a preview order, so purchasing power is loaded even when the reply has
     * an error.
     */
    private AbstractRequestCallback lotSizeCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object result) {
            if (result instanceof QuoteResponse) {
                final QuoteResponse quoteResponse = (QuoteResponse) result;
                getActivity().runOnUiThread(() -> {
                    if (quoteResponse.hasError()) {
                        // On error the quantity shows "0", lotSize keeps its previous value, and
                        // the preview below still uses the lot size from the reply.
                        orderQuantityText.setText("0");

                    } else {
                        // The lot label is filled from a format resource with the lot size, and
                        // the quantity defaults to exactly one lot.
                        orderQuantityLabel.setText(String.format(getString(R.string.place_order_quantity_lot), quoteResponse.getLotSize()));
                        orderQuantityLabel.setVisibility(View.VISIBLE);
                        orderQuantityText.setText(AppConfig.decimalFormat.format(quoteResponse.getLotSize()));
                        lotSize = quoteResponse.getLotSize();
                        lastPriceValue = Util.formatNumberSigned(quoteResponse.getLastPrice(), 1, true, 3);
                    }
                    // The preview uses the quote's last price (three decimals) and the lot size,
                    // not the form fields.
                    sendPreviewOrderRequest(Util.formatNumberSigned(quoteResponse.getLastPrice(), 1, true, 3), AppConfig.integerFormat.format(quoteResponse.getLotSize()));
                });
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
        }
    };

    /**
     * Handles the holdings query for the DTDC symbol, made just before a sell is placed. Any error
     * lets the order go through without the check.
     */
    private AbstractRequestCallback holdingsCheckCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object result) {
            if (result instanceof HoldingResponse) {
                final HoldingResponse holdingResponse = (HoldingResponse) result;
                getActivity().runOnUiThread(() -> {
                    ((MainActivity) getActivity()).hideLoadingDialog();
                    if (holdingResponse.hasError()) {
                        sendPlaceOrderRequest();
                    } else {
                        double holdingQty = holdingResponse.getQuantity();

                        // Compares the sell quantity with holdings of the selected stock, and
                        // passes the paired counter's holdings to choose the warning text.
                        checkSellExceedsHoldings(existingHoldingsQty, holdingQty);
                    }
                });
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
            // getActivity is checked because the fragment may be detached by the time the request
            // fails.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    ((MainActivity) getActivity()).hideLoadingDialog();
                });
            }
            // The order is still placed after a failed check.
            sendPlaceOrderRequest();
        }
    };

    /**
     * Opens the single reused confirmation dialog with the displayed price, quantity, cost and
     * type texts, which may contain commas.
     */
    final void showTradingConfirmDialog() {
        if (tradingConfirmDialog == null) {
            tradingConfirmDialog = new TradingConfirmationDialog();
        }
        tradingConfirmDialog.showOrder(isBuy, orderPriceText.getText().toString(), orderQuantityText.getText().toString(), purchaseCostsText.getText().toString(), orderTypeText.getText().toString(), getString(R.string.place_order_market_hk), selectedIndex, selectedStock);
        tradingConfirmDialog.show(getChildFragmentManager(), "TradingConfirmDialog");
    }

    /**
     * A sell larger than the holdings of the selected stock needs a confirmation first. With
     * existing 1000 and sell 2000, a paired holding of 0 shows the "may be rejected" prompt and a
     * paired holding of 500 shows the dual-counter prompt; a sell of 1000 is placed directly. With
     * holdings unknown (-1), any positive sell counts as too large.
     */
    private void checkSellExceedsHoldings(double existingHoldingsQty, double holdingQty) {
        double sellQty = Double.parseDouble(orderQuantityText.getText().toString().replace(",", ""));

        if (sellQty > existingHoldingsQty) {
            if (holdingQty == 0) {
                Util.showConfirmDialogWithCallback(getChildFragmentManager(), getString(R.string.cms_place_order_sell_order_exceed_existing_holdings_may_be_rejected),
                        getString(R.string.confirm), getString(R.string.cancel), new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // send sell request
                                sendPlaceOrderRequest();
                            }

                            // Cancelling either prompt drops the order without a message.
                            @Override
                            public void onCancel() {

                            }
                        });
            } else {
                Util.showConfirmDialogWithCallback(getChildFragmentManager(), getString(R.string.cms_place_order_sell_order_exceed_existing_holdings_dual_counter_trading),
                        getString(R.string.confirm), getString(R.string.cancel), new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // send sell request
                                sendPlaceOrderRequest();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        } else {
            // send sell request
            sendPlaceOrderRequest();
        }
    }

    /**
     * stop() before start() makes the animation replay from its first frame, because start() does
     * nothing while an AnimationDrawable is already running.
     */
    private void showFlash(View flash) {
        flash.setVisibility(View.VISIBLE);
        Drawable background = flash.getBackground();
        if (background instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) background;
            ad.stop();
            ad.start();
        }
    }

    private void hideFlash(View flash) {
        flash.setVisibility(View.INVISIBLE);
    }

    /**
     * Network callbacks can arrive off the main thread, so the loading dialog is hidden through
     * runOnUiThread.
     */
    private void hideLoadingAsync() {
        getActivity().runOnUiThread(() -> hideLoading());
    }

    /**
     * Computes the largest lot-aligned quantity that the purchasing power covers. It adds up the
     * fee ratios for exchange code "H" into one factor, ignoring the minimums, maximums and
     * buy/sell types that updateTotalCost applies. A non-empty priceValue replaces the price
     * field.
     */
    private void updateMaxPurchasable(String priceValue) {
        String price;
        if (priceValue.equals("")) {
            // use the order price text
            price = orderPriceText.getText().toString().replace(",", "");
        } else {
            price = priceValue.replace(",", "");
        }
        String totalPurchasingPowerValue = totalPurchasingPower.getText().toString().replace(",", "");
        // Nothing is updated when either the purchasing power or the price is empty, so the last
        // value shown stays.
        if (!totalPurchasingPowerValue.isEmpty() && !price.isEmpty()) {
            BigDecimal brokerage = BigDecimal.ZERO, stamp_duty = BigDecimal.ZERO, transaction_levy = BigDecimal.ZERO, trading_fee = BigDecimal.ZERO, settlement_fee = BigDecimal.ZERO, FRClevy = BigDecimal.ZERO;
            try {
                // If the fee document is malformed, the JSONException is swallowed: ratios read
                // before the error are kept and the rest stay zero. With no fee items at all, the
                // cost per share is just the price.
                JSONObject root = new JSONObject(intentData.getStringExtra("cms_brokerage"));
                JSONArray feeArray = root.optJSONArray("fee");
                for (int i = 0; i < feeArray.length(); i++) {
                    JSONObject exchData = feeArray.optJSONObject(i);
                    String exchCode = exchData.getString("exch_code");

                    if (exchCode.equalsIgnoreCase("H")) {
                        JSONArray itemArray = exchData.optJSONArray("item");
                        for (int j = 0; j < itemArray.length(); j++) {
                            JSONObject data = itemArray.optJSONObject(j);
                            // Ids are matched in lower case, ids not in the list are ignored, and
                            // when an id repeats, the last ratio wins.
                            switch (data.getString("id").toLowerCase()) {
                                case "brokerage":
                                    brokerage = new BigDecimal(data.getString("ratio"));
                                    break;
                                case "stamp_duty":
                                    stamp_duty = new BigDecimal(data.getString("ratio"));
                                    break;
                                case "transaction_levy":
                                    transaction_levy = new BigDecimal(data.getString("ratio"));
                                    break;
                                case "trading_fee":
                                    trading_fee = new BigDecimal(data.getString("ratio"));
                                    break;
                                case "settlement_fee":
                                    settlement_fee = new BigDecimal(data.getString("ratio"));
                                    break;
                                case "frclevy":
                                    FRClevy = new BigDecimal(data.getString("ratio"));
                                    break;
                            }
                        }
                        Util.logMessage("GreyMarketFragment", "\nbrokerage : " + brokerage + "\nstamp_duty : " + stamp_duty + "\ntransaction_levy : " + transaction_levy + "\ntrading_fee : " + trading_fee + "\nsettlement_fee : " + settlement_fee + "\nFRClevy : " + FRClevy);
                    }
                }
            } catch (JSONException e) {
            }

            BigDecimal sumFee = brokerage.add(stamp_duty).add(transaction_levy).add(trading_fee).add(settlement_fee).add(FRClevy);
            try {
                // Cost per share is price × (1 + total ratio). For example, 2.00 with ratios
                // summing to 0.001 gives 2.002.
                BigDecimal costPerUnit = new BigDecimal(price).multiply((BigDecimal.ONE.add(sumFee)));
                // Dividing with scale 0 and ROUND_DOWN gives whole shares: 10000 / 2.002 =
                // 4995.004…, so 4995. A price of 0 makes the division throw, and the catch blanks
                // the result.
                BigDecimal maxPurchasable = new BigDecimal(totalPurchasingPowerValue).divide(costPerUnit, 0, BigDecimal.ROUND_DOWN);
                BigDecimal remainderLot = new BigDecimal(maxPurchasable.toString()).remainder(new BigDecimal(lotSize));
                // Rounds down to whole lots: with lotSize 500, 4995 leaves remainder 495, giving
                // 4500.
                BigDecimal maxPurchase = new BigDecimal(maxPurchasable.toString()).subtract(new BigDecimal(remainderLot.toString()));
                // A negative result, for example from negative purchasing power, is shown as 0.
                canPurchaseUpText.setText(maxPurchase.doubleValue() < 0 ? "0" : AppConfig.integerFormat.format(maxPurchase.doubleValue()));
            } catch (Exception e) {
                canPurchaseUpText.setText("");
            }
        }
    }

    /**
     * Called from the OkHttp thread after each poll. The arrows are compared against the shown
     * price before updateQuote, which runs later on the UI thread, overwrites it.
     */
    private void updateMarketPanel() {
        if (marketData != null) {
            updateArrows();

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> refreshQueues());

                try {
                    getActivity().runOnUiThread(() -> updateQuote());
                } catch (Exception e) {
                    Util.logException(e);
                }
            }
        }
    }

    /**
     * Computes the cost of a buy (value plus fees) or the proceeds of a sell (value minus fees)
     * from the "H" fee items. Each fee is rounded to its own "dp" decimals with the mode
     * Util.mapSortOrder gives for "round".
     */
    private void updateTotalCost() {
        String price = orderPriceText.getText().toString().replace(",", "");
        String quantity = orderQuantityText.getText().toString().replace(",", "");

        if (!price.equals("") && !quantity.equals("")) {
            BigDecimal total_trading_fee = BigDecimal.ZERO;
            try {

                JSONObject root = new JSONObject(intentData.getStringExtra("cms_brokerage"));
                // parse the result
                JSONArray feeArray = root.optJSONArray("fee");
                for (int i=0; i<feeArray.length(); i++)
                {
                    JSONObject exchData = feeArray.optJSONObject(i);
                    String exchCode = exchData.getString("exch_code");

                    if (exchCode.equalsIgnoreCase("H")) {
                        JSONArray itemArray = exchData.optJSONArray("item");
                        for (int j = 0; j < itemArray.length(); j++) {
                            JSONObject data = itemArray.optJSONObject(j);

                            // Skip sell-only fees on a buy order and buy-only fees on a sell order
                            if ((!data.getString("type").equalsIgnoreCase("s") || !isBuy) && (!data.getString("type").equalsIgnoreCase("b") || isBuy)){
                                int round = data.getInt("round");
                                int dp = data.getInt("dp");

                                switch (data.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        BigDecimal brokerage_ratio = new BigDecimal(data.getString("ratio"));
                                        Util.logMessage("GreyMarketFragment", "\nbrokerage : " + brokerage_ratio);

                                        // Brokerage has a floor. For example, price 2.00 × 1000 ×
                                        // 0.0025 = 5 is not above a min of 100, so 100 is charged;
                                        // a result exactly equal to the min also takes the min
                                        // branch.
                                        if (brokerage_ratio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > data.getDouble("min")){
                                            total_trading_fee = total_trading_fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(brokerage_ratio).setScale(dp, Util.mapSortOrder(round)));
                                            Util.logMessage("GreyMarketFragment", "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(brokerage_ratio).setScale(dp, Util.mapSortOrder(round)).toString());
                                        } else {
                                            total_trading_fee = total_trading_fee.add(new BigDecimal(data.getString("min"))).setScale(dp, Util.mapSortOrder(round));
                                            Util.logMessage("GreyMarketFragment", "\nmin : " + new BigDecimal(data.getString("min")).setScale(dp, Util.mapSortOrder(round)).toString());
                                        }
                                        Util.logMessage("GreyMarketFragment", "\nfee : " + total_trading_fee.toString());

                                        break;
                                    // Stamp duty, transaction levy, trading fee and FRC levy are
                                    // all plain P × Q × ratio. For example, 2000 × 0.0013 = 2.60
                                    // with dp 2.
                                    case "stamp_duty":
                                        BigDecimal stamp_duty_ratio = new BigDecimal(data.getString("ratio"));
                                        Util.logMessage("GreyMarketFragment", "\nstamp_duty : " + stamp_duty_ratio);

                                        total_trading_fee = total_trading_fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(stamp_duty_ratio).setScale(dp, Util.mapSortOrder(round)));
                                        Util.logMessage("GreyMarketFragment", "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(stamp_duty_ratio).setScale(dp, Util.mapSortOrder(round)).toString());
                                        Util.logMessage("GreyMarketFragment", "\nfee : " + total_trading_fee.toString());
                                        break;
                                    case "transaction_levy":
                                        BigDecimal transaction_levy_ratio = new BigDecimal(data.getString("ratio"));
                                        Util.logMessage("GreyMarketFragment", "\ntransaction_levy : " + transaction_levy_ratio);

                                        total_trading_fee = total_trading_fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(transaction_levy_ratio).setScale(dp, Util.mapSortOrder(round)));
                                        Util.logMessage("GreyMarketFragment", "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(transaction_levy_ratio).setScale(dp, Util.mapSortOrder(round)).toString());
                                        Util.logMessage("GreyMarketFragment", "\nfee : " + total_trading_fee.toString());
                                        break;
                                    case "trading_fee":
                                        BigDecimal trading_fee_ratio = new BigDecimal(data.getString("ratio"));
                                        Util.logMessage("GreyMarketFragment", "\ntrading_fee : " + trading_fee_ratio);

                                        total_trading_fee = total_trading_fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(trading_fee_ratio).setScale(dp, Util.mapSortOrder(round)));
                                        Util.logMessage("GreyMarketFragment", "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(trading_fee_ratio).setScale(dp, Util.mapSortOrder(round)).toString());
                                        Util.logMessage("GreyMarketFragment", "\nfee : " + total_trading_fee.toString());
                                        break;
                                    case "settlement_fee":
                                        BigDecimal settlement_fee_ratio = new BigDecimal(data.getString("ratio"));
                                        Util.logMessage("GreyMarketFragment", "\nsettlement_fee : " + settlement_fee_ratio);

                                        // The settlement fee is clamped between the item's min and
                                        // max. The limits are added as given, without applying dp
                                        // rounding.
                                        if (settlement_fee_ratio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > data.getDouble("max")){
                                            total_trading_fee = total_trading_fee.add(new BigDecimal(data.getString("max")));
                                            Util.logMessage("GreyMarketFragment", "\nmax : " + new BigDecimal(data.getString("max")).toString());
                                        } else if (settlement_fee_ratio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() < data.getDouble("min")){
                                            total_trading_fee = total_trading_fee.add(new BigDecimal(data.getString("min")));
                                            Util.logMessage("GreyMarketFragment", "\nmin : " + new BigDecimal(data.getString("min")).toString());
                                        } else {
                                            total_trading_fee = total_trading_fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(settlement_fee_ratio).setScale(dp, Util.mapSortOrder(round)));
                                            Util.logMessage("GreyMarketFragment", "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(settlement_fee_ratio).setScale(dp, Util.mapSortOrder(round)).toString());
                                        }
                                        Util.logMessage("GreyMarketFragment", "\nfee : " + total_trading_fee.toString());
                                        break;
                                    case "frclevy":
                                        BigDecimal FRClevy_ratio = new BigDecimal(data.getString("ratio"));
                                        Util.logMessage("GreyMarketFragment", "\ntrading_fee : " + FRClevy_ratio);

                                        total_trading_fee = total_trading_fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(FRClevy_ratio).setScale(dp, Util.mapSortOrder(round)));
                                        Util.logMessage("GreyMarketFragment", "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(FRClevy_ratio).setScale(dp, Util.mapSortOrder(round)).toString());
                                        Util.logMessage("GreyMarketFragment", "\nfee : " + total_trading_fee.toString());
                                        break;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }

            // Cost views are made visible here, even on the buy side where onClick hides them.
            purchaseCostsText.setVisibility(View.VISIBLE);
            purchaseCostsCurrency.setVisibility(View.VISIBLE);

            // The side is read from the buy row's selected state; onClick keeps it in step with
            // isBuy.
            if (buyLayout.isSelected()){
                // Example buy: 2000 value + 100 brokerage + 2.60 duty gives "2102.60".
                purchaseCostsText.setText(new BigDecimal((price)).multiply(new BigDecimal(quantity)).add(total_trading_fee).setScale(2).toString());
            } else {
                purchaseCostsText.setText(new BigDecimal(price).multiply(new BigDecimal(quantity)).subtract(total_trading_fee).setScale(2).toString());
            }
        } else {
            // If price or quantity is empty, the cost is blanked.
            purchaseCostsText.setText("");
        }
    }

    /**
     * Checks the form in a fixed order, and the first failure shows its message and returns false.
     * The last check asks Util.checkTradeLimit whether the price fits the side and the 5-digit
     * code. On a failed check a dialog opens whose buttons both do nothing, so the order stops
     * there.
     */
    private boolean validateOrder() {
        if (!super.isLoggedIn()) {
            Util.showSuccessFailSimple(getChildFragmentManager(), "Login first", false, null);
            return false;
        }
        if (!sellLayout.isSelected() && !buyLayout.isSelected()) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_buy_sell_is_not_clicked), false, null);
            return false;
        }
        if (orderPriceText.getText().toString().equals("")) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_price_is_not_inputted), false, null);
            return false;
        }
        if (orderQuantityText.getText().toString().equals("")) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_qty_is_not_inputted), false, null);
            return false;
        }
        if (marketText.getText().toString().equals("")) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_symbol_is_not_inputted), false, null);
            return false;
        }
        // all fields are filled, check for an incorrect spread value
        if (!Util.checkTradeLimit(buyLayout.isSelected(), orderPriceText.getText().toString(), formatStockCode(selectedStock))) {
            Util.showConfirmDialogWithCallback(getChildFragmentManager(), getString(R.string.cms_place_order_error_incorrect_spread), getString(R.string.ok), getString(R.string.cancel), new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {

                }
            });
            return false;
        }
        return true;
    }

    /**
     * A sell of a stock that has a DTDC symbol first queries holdings of that symbol; everything
     * else is placed at once.
     */
    private void submitOrder() {
        if (!isBuy && hasDtdcCurrency && !dtdcSymbol.isEmpty()){
            sendDtdcCheckRequest();
        } else {
            sendPlaceOrderRequest();
        }
    }

    /**
     * Receives replies to requests sent through MainActivity.sendRequest; only the DTDC query
     * (high part 812) is handled here. Status 4 is ignored and a missing status counts as 5, an
     * error. Only status 0 reaches the base class and the DTDC parsing.
     */
    @Override
    public void onResponse(Response response) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.hideLoadingDialog();
            PairedFlagIntent requestIntent = response.getParcelableExtra("request");

            if (response.getIntExtra("status", 5) != 4) {
                if (response.getIntExtra("status", 5) != 0) {
                    if (requestIntent.getHighPart() == 812) {
                        Util.logInfo("GreyMarketFragment", "DTDC response error");
                    }
                } else {
                    super.onResponse(response);
                    if (requestIntent.getHighPart() == 812) {
                        List<MarketStatusIntent> dataList = response.getParcelableArrayListExtra("body");
                        if (dataList != null) {
                            for (int i = 0; i < dataList.size(); i++) {
                                MarketStatusIntent mIntent = dataList.get(i);

                                // Any "dtdc_currency" list marks the stock as having a DTDC
                                // counter; when a list has several entries, the last symbol wins.
                                if ((ArrayList) mIntent.getParcelableArrayListExtra("dtdc_currency") != null) {
                                    ArrayList<MarketStatusIntent> mList = mIntent.getParcelableArrayListExtra("dtdc_currency");
                                    for (int k = 0; k < mList.size(); k++) {
                                        dtdcSymbol = mList.get(k).getStringExtra("dtdc_symbol");
                                    }
                                    hasDtdcCurrency = true;
                                }
                            }

                            // The warning appears at once only if sell is already selected.
                            // Otherwise it appears when the user taps sell.
                            if (hasDtdcCurrency && !dtdcSymbol.isEmpty()) {
                                if (sellLayout.isSelected()){
                                    showDtdcWarning();
                                }
                            }
                        }
                        Util.logInfo("GreyMarketFragment", "DTDC response success");
                    }
                }
            }
        }
    }

    /**
     * Selects the current index again, for example after names are localized, so the market label
     * refreshes without resetting the form.
     */
    public void reloadSelectedStock() {
        selectStock(selectedIndex);
    }

    /**
     * Shows the stock's label, resets the form when the index changes, builds selectedStock and
     * requests its DTDC symbols. Called on the UI thread, runOnUiThread runs the block at once, so
     * resetForm clears selectedStock before it is rebuilt below.
     */
    public void selectStock(int index) {
        if (stockNames.size() > 0) {
            try {
                getActivity().runOnUiThread(()-> {
                    marketText.setText(stockNames.get(index));
                    if (index != selectedIndex) {
                        selectedIndex = index;
                        resetForm();
                    }
                });
            } catch (Exception e) {
                Util.logException(e);
            }
        }
        // Only the code and description are stored, so formatStockCode always takes its 5-digit
        // branch for this object.
        MarketStatusIntent selectedStock = new MarketStatusIntent();
        selectedStock.putExtra("code", Integer.parseInt(stockItems.get(index).getStringExtra("aa0")));
        selectedStock.putExtra("desp", stockItems.get(index).getStringExtra("aa1"));

        this.selectedStock = selectedStock;

        requestDtdcSymbols(stockItems.get(index).getStringExtra("aa0"));
    }

    /**
     * Shows the stock as a 5-digit code plus description, with the current holdings in integer
     * format.
     */
    protected void showExistingHoldingsDialog() {
        if (holdingsDialog == null) {
            holdingsDialog = new ExistingHoldingsDialog();
        }
        holdingsDialog.setHoldings(Util.formatNumberNoGrouping(selectedStock.getIntExtra("code", 0), 5, false) + " " + selectedStock.getStringExtra("desp"), AppConfig.integerFormat.format(existingHoldingsQty), getString(R.string.place_order_market_hk));
        holdingsDialog.show(getChildFragmentManager(), "ExistingHoldingsDialog");
    }

    /**
     * Warns that HKD cash may not cover the order. Confirming still opens the trading
     * confirmation; cancelling ends the flow.
     */
    public void showHkdEquivalentDialog() {
        Util.showConfirmDialogWithCallback(getChildFragmentManager(), getString(R.string.cms_place_order_hkd_equivalent_message),
                getString(R.string.confirm), getString(R.string.cancel), new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        showTradingConfirmDialog();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Clears the order entries, deselects both sides, blanks the quote panel and empties every
     * book row. The order-type name is kept.
     */
    private void resetForm() {
        orderTypeText.setText(tradingTypeNames.get(selectedTypeIndex));

        totalPurchasingPower.setText("");
        orderQuantityText.setText("");
        orderQuantityLabel.setVisibility(View.GONE);
        purchaseCostsText.setText("");
        purchaseCostsCurrency.setVisibility(View.GONE);

        orderPriceCurrency.setText("");
        canPurchaseUpText.setText("");
        totalPurchasingPowerCurrency.setText("");

        existingHoldingsText.setText("");
        buyLayout.setSelected(false);
        sellLayout.setSelected(false);
        sellTick.setVisibility(View.GONE);
        buyTickIcon.setVisibility(View.GONE);
        buyButton.setBackgroundResource(IconIds.defaultButtonBackgrounds[Util.themeIndex]);
        sellButton.setBackgroundResource(IconIds.defaultButtonBackgrounds[Util.themeIndex]);

        // quote panel
        marketData = null;
        lastPriceView.setText("");
        lastArrowIcon.setImageDrawable(null);
        changeText.setText("");
        highText.setText("");
        lowText.setText("");
        openText.setText("");
        offerText.setText("");
        bidText.setText("");
        askText.setText("");
        updateTimeText.setText("");

        usageLayout.setVisibility(View.GONE);

        // selectedStock becomes null here, which disables the step icons until selectStock builds
        // it again.
        selectedStock = null;

        int rowCount = bidQueue.getMaxLine();
        for (int i = 0; i < rowCount; i++) {
            bidQueue.setRowValues(i, new String[]{"", ""});
        }

        rowCount = askQueue.getMaxLine();
        for (int i = 0; i < rowCount; i++) {
            askQueue.setRowValues(i, new String[]{"", ""});
        }

    }

    /**
     * Sends the order as request 501, answered by orderResultCallback. Price and quantity go
     * without commas, together with the remark and the order-type symbol; event 500 calls this.
     */
    private void sendOrderRequest() {
        ((MainActivity) getActivity()).showLoadingDialog();
        PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");
        Request request = super.getApiClient().newRequest(orderResultCallback);
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(0, loginResponse.getStringExtra("aa0"));
        request.put(151, stockCode);
        request.put(28, "HK");
        request.put(150, (isBuy ? "Buy" : "Sell"));
        request.put(101, orderPriceText.getText().toString().replaceAll(",", ""));
        request.put(102, orderQuantityText.getText().toString().replaceAll(",", ""));
        request.put(155, remark);
        request.put(152, tradingTypeSymbol);
        request.put(54, loginResponse.getStringExtra("aa6"));
        request.put(3, "HKEx");
        super.sendRequestWithCheck((short) 501, request, false);
    }

    /**
     * Copies the five ask levels from marketData into the ask view. Null values become empty text,
     * and get(i) fails for a view with more than five lines, which the catch logs.
     */
    private void fillAskQueue() {
        try {
            Util.logMessage("GreyMarketFragment", "fillCNStreamingAskQueue");
            String row[];
            int numLines = askQueue.getMaxLine();

            ArrayList<String> askOrderShares = new ArrayList<>();
            ArrayList<String> askOrderQtys = new ArrayList<>();

            askOrderShares.add(nullToEmpty(marketData.askOrderShare1));
            askOrderShares.add(nullToEmpty(marketData.askOrderShare2));
            askOrderShares.add(nullToEmpty(marketData.askOrderShare3));
            askOrderShares.add(nullToEmpty(marketData.askOrderShare4));
            askOrderShares.add(nullToEmpty(marketData.askOrderShare5));

            askOrderQtys.add(nullToEmpty(marketData.askOrderQty1));
            askOrderQtys.add(nullToEmpty(marketData.askOrderQty2));
            askOrderQtys.add(nullToEmpty(marketData.askOrderQty3));
            askOrderQtys.add(nullToEmpty(marketData.askOrderQty4));
            askOrderQtys.add(nullToEmpty(marketData.askOrderQty5));


            for (int i = 0; i < numLines; i++) {
                row = askQueue.getRowValues(i);
                String share = askOrderShares.get(i);
                String qty = askOrderQtys.get(i);
                if (share.isEmpty()) {
                    share = "";
                }
                if (qty.isEmpty()) {
                    qty = "";
                }
                Util.logMessage("GreyMarketFragment", "share :" + share + ", qty: " + qty);
                // In realtime mode, a row whose share or quantity text differs from what is shown
                // (ignoring case) is highlighted before being overwritten.
                if (isRealtimeMode) {
                    if (!row[0].equalsIgnoreCase(share) || !row[1].equalsIgnoreCase(qty)) {
                        askQueue.highlightRow(i, true);
                    }
                }
                askQueue.setRowValues(i, new String[]{share, qty});
            }
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    /**
     * Same as fillAskQueue, for the five bid levels.
     */
    private void fillBidQueue() {
        try {
            Util.logMessage("GreyMarketFragment", "fillCNStreamingBidQueue");
            String row[];
            int numLines = bidQueue.getMaxLine();

            ArrayList<String> bidOrderShares = new ArrayList<>();
            ArrayList<String> bidOrderQtys = new ArrayList<>();

            bidOrderShares.add(nullToEmpty(marketData.bidOrderShare1));
            bidOrderShares.add(nullToEmpty(marketData.bidOrderShare2));
            bidOrderShares.add(nullToEmpty(marketData.bidOrderShare3));
            bidOrderShares.add(nullToEmpty(marketData.bidOrderShare4));
            bidOrderShares.add(nullToEmpty(marketData.bidOrderShare5));

            bidOrderQtys.add(nullToEmpty(marketData.bidOrderQty1));
            bidOrderQtys.add(nullToEmpty(marketData.bidOrderQty2));
            bidOrderQtys.add(nullToEmpty(marketData.bidOrderQty3));
            bidOrderQtys.add(nullToEmpty(marketData.bidOrderQty4));
            bidOrderQtys.add(nullToEmpty(marketData.bidOrderQty5));

            for (int i = 0; i < numLines; i++) {
                row = bidQueue.getRowValues(i);
                String share = bidOrderShares.get(i);
                String qty = bidOrderQtys.get(i);
                if (share.isEmpty()) {
                    share = "";
                }
                if (qty.isEmpty()) {
                    qty = "";
                }
                Util.logMessage("GreyMarketFragment", "share :" + share + ", qty: " + qty);
                if (isRealtimeMode) {
                    if (!row[0].equalsIgnoreCase(share) || !row[1].equalsIgnoreCase(qty)) {
                        bidQueue.highlightRow(i, true);
                    }
                }
                bidQueue.setRowValues(i, new String[]{share, qty});
            }
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    /**
     * Logs in to the market-data API to get the bearer token for quote polling. Every failure path
     * still calls requestDateRangeData, so the IPO list loads without live quotes.
     */
    private void loginMarketApi() {

        String[] arr = new String[2];
        arr[0] = "apiuser";
        // Flags.DEBUG chooses which of the two credential values is sent.
        arr[1] = Flags.DEBUG ? "<TEST_API_PASSWORD>" : "<API_PASSWORD>";

        try {
            Util.sendHttpRequest("https://api.trading.example:443/mktdata/login", arr, new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Util.logException(e);
                    // call market api failed, still request data from IPO API
                    requestDateRangeData();
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    try {
                        String responseStr = Util.readResponseBody(response);

                        // the body carries the access token, so it is not logged
                        Util.logInfo("GreyMarketFragment", "Login response received");

                        if (!responseStr.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(responseStr);

                            // A missing "jwttoken" key throws; the catch below still continues to
                            // the IPO list with the previous token.
                            jwtToken = jsonObject.getString("jwttoken");

                            requestDateRangeData();
                        }
                    } catch (Exception e) {
                        Util.logException(e);
                        requestDateRangeData();
                    }
                }
            });
        } catch (Exception e) {
            Util.logException(e);
            requestDateRangeData();
        }
    }

    /**
     * Total cost is computed before the maximum quantity. An empty priceValue means both use the
     * price field.
     */
    private void refreshAmounts(String priceValue) {
        updateTotalCost();
        updateMaxPurchasable(priceValue);
    }

    /**
     * Flashes the last-price overlay by comparing the new nominal price with the price still on
     * screen. Util.signMultiplier swaps which colour stands for a rise. Equal prices leave the
     * flashes as they are; a "NaN" price counts as 0, and a missing one throws into the catch.
     */
    private void updateArrows() {
        try {
            if (lastPriceView.getText().toString().isEmpty()) return;
            float last = Float.parseFloat(lastPriceView.getText().toString().replaceAll(",", ""));

            float nominalPrice = 0;
            if (Float.isNaN(Float.parseFloat(marketData.nominalPrice))) {
                nominalPrice = 0;
            } else {
                nominalPrice = Float.parseFloat(marketData.nominalPrice);
            }
            // A rise (new above shown) flashes green when signMultiplier is 1, and red otherwise.
            if (nominalPrice > last) {
                if (Util.signMultiplier == 1) {
                    showFlash(lastFlashGreen);
                    hideFlash(lastFlashRed);
                } else {
                    showFlash(lastFlashRed);
                    hideFlash(lastFlashGreen);
                }
            } else if (nominalPrice < last) {
                if (Util.signMultiplier == 1) {
                    showFlash(lastFlashRed);
                    hideFlash(lastFlashGreen);
                } else {
                    showFlash(lastFlashGreen);
                    hideFlash(lastFlashRed);
                }
            }
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    private String nullToEmpty(String val) {
        return val == null ? "" : val;
    }

    /**
     * Prefills the price field with the quote's nominal price, formatted to three decimals, or
     * with 0 when there is none; called once per selected stock.
     */
    private void fillNominalPrice(){
        if (marketData != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (marketData.nominalPrice != null) {
                        double nominalPrice = Double.parseDouble(nullToEmpty(marketData.nominalPrice));
                        orderPriceText.setText(Util.formatNumberSigned(nominalPrice, 1, true, 3));
                    } else {
                        orderPriceText.setText(Util.formatNumberSigned(0.0, 1, true, 3));
                    }
                }
            });
        }
    }

    /**
     * Queries holdings of the DTDC symbol instead of the selected stock, as request 523, answered
     * by holdingsCheckCallback. Nothing is sent while the fragment is detached.
     */
    private void sendDtdcCheckRequest(){
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showLoading());

            PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");
            Request request = super.getApiClient().newRequest(holdingsCheckCallback);
            request.put(151, dtdcSymbol);
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(0, loginResponse.getStringExtra("aa0"));
            request.put(54, loginResponse.getStringExtra("aa6"));
            request.put(28, "HK");
            request.put(3, "HKEx");
            super.sendRequest((short) 523, request);
        }
    }

    /**
     * Asks for the NPR-only cash balance (request 507), answered by nprCallback. The loading
     * dialog is shown only if none is showing yet.
     */
    final void sendNprCheckRequest() {
        if (((MainActivity) getActivity()).isDialogShowing() == false)
            ((MainActivity) getActivity()).showLoadingDialog();
        PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");
        Request request = super.getApiClient().newRequest(nprCallback);
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(0, loginResponse.getStringExtra("aa0"));
        request.put(54, loginResponse.getStringExtra("aa6"));
        request.put(638, "NPROnly");
        super.sendRequest((short) 507, request);
    }

    /**
     * Places the order as request 519 with the same fields as the preview, but always with the
     * price and quantity from the form; the reply goes to placeOrderCallback.
     */
    private void sendPlaceOrderRequest() {
        PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");
        Request request = super.getApiClient().newRequest(placeOrderCallback);
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);

        request.put(0, loginResponse.getStringExtra("aa0"));
        request.put(501, "");
        request.put(500, "New");
        request.put(151, stockCode);
        request.put(150, (isBuy ? "Buy" : "Sell"));
        request.put(101, orderPriceText.getText().toString().replaceAll(",", ""));
        request.put(102, orderQuantityText.getText().toString().replaceAll(",", ""));
        request.put(155, remark);
        request.put(152, tradingTypeSymbol);
        request.put(54, loginResponse.getStringExtra("aa6"));
        request.put(28, "HK");
        request.put(3, "HKEx");
        super.sendRequestWithCheck((short) 519, request, false);
    }

    /**
     * Sends an order preview (request 519) whose reply, handled by currencyCallback, carries the
     * currency and purchasing power. A non-empty argument replaces the matching form value; only
     * the quantity argument has its commas removed.
     */
    private void sendPreviewOrderRequest(String priceInput, String quantityInput) {
        PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");
        Request request = super.getApiClient().newRequest(currencyCallback);
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);

        request.put(0, loginResponse.getStringExtra("aa0"));
        request.put(501, "");
        request.put(500, "New");
        request.put(151, stockCode);
        request.put(150, (isBuy ? "Buy" : "Sell"));

        if (priceInput.equals("")) {
            request.put(101, orderPriceText.getText().toString().replaceAll(",", ""));
        } else {
            request.put(101, priceInput);
        }

        if (quantityInput.equals("")) {
            request.put(102, orderQuantityText.getText().toString().replaceAll(",", ""));
        } else {
            request.put(102, quantityInput.replaceAll(",", ""));
        }
        request.put(155, remark);
        request.put(152, tradingTypeSymbol);
        request.put(54, loginResponse.getStringExtra("aa6"));
        request.put(28, "HK");
        request.put(3, "HKEx");
        super.sendRequestWithCheck((short) 519, request, false);
    }

    /**
     * Queries holdings of the selected stock (request 523) for holdingsCallback, using the
     * absolute value of the code.
     */
    private void sendHoldingsQuery() {
        PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");
        Request request = super.getApiClient().newRequest(holdingsCallback);
        request.put(151, Math.abs(stockCode));
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(0, loginResponse.getStringExtra("aa0"));
        request.put(54, loginResponse.getStringExtra("aa6"));
        request.put(28, "HK");
        request.put(3, "HKEx");
        super.sendRequest((short) 523, request);
    }

    /**
     * An "exchange" containing "HK", or no exchange at all, gives a 5-digit code (123 → "00123").
     * Any other exchange gives 6 digits of the absolute value (-600000 → "600000").
     */
    private String formatStockCode(MarketStatusIntent stockData) {
        String code;
        if (stockData.getStringExtra("exchange") != null) {
            if (stockData.getStringExtra("exchange").contains("HK")) {
                code = String.format("%05d", stockData.getIntExtra("code", 0));
            } else {
                code = String.format("%06d", Math.abs(stockData.getIntExtra("code", 0)));
            }
        } else {
            code = String.format("%05d", stockData.getIntExtra("code", 0));
        }
        return code;
    }

    /**
     * Shows the DTDC notice as information only: both buttons just close it.
     */
    private void showDtdcWarning() {
        if (hasDtdcCurrency) {
            Util.showConfirmDialogWithListener(getChildFragmentManager(), getString(R.string.cms_place_order_dtdc_warning), "", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    private void showLoading() {
        ((MainActivity) getActivity()).showLoadingDialog();
    }

    /**
     * The loading dialog is hidden only when the activity reports that one is showing.
     */
    private void hideLoading() {
        if (((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).hideLoadingDialog();
        }
    }

    private void refreshQueues() {
        fillBidQueue();
        fillAskQueue();

    }

    /**
     * Writes marketData into the quote panel, using the nominal price as the last price and
     * "change(percent)", for example "+0.12(+3.5%)". The arrow depends only on the first character
     * of that text. The update time is the device clock when the panel is drawn.
     */
    private void updateQuote() {
        String lastPrice = nullToEmpty(marketData.nominalPrice);

        String priceChange;
        if (marketData.dollarPriceChange != null) {
            priceChange = nullToEmpty(marketData.dollarPriceChange) + "("
                    + nullToEmpty(marketData.percentagePriceChange) + ")";
        } else {
            priceChange = "";
        }
        lastPriceView.setText(lastPrice);
        lastArrowIcon.setImageDrawable(null);
        changeText.setText(priceChange);
        highText.setText(nullToEmpty(marketData.highPrice));
        lowText.setText(nullToEmpty(marketData.lowPrice));
        openText.setText(nullToEmpty(marketData.openPrice));
        offerText.setText(nullToEmpty(marketData.offerPrice));
        bidText.setText(nullToEmpty(marketData.bidPrice1));
        askText.setText(nullToEmpty(marketData.askPrice1));

        Util.setColorFromText(getResources(), lastPriceView, lastPrice);
        Util.setColorFromText(getResources(), changeText, nullToEmpty(marketData.dollarPriceChange));
            // A leading "-" gets a down arrow and a leading "+" an up arrow; signMultiplier picks
            // the primary or secondary image set, and any other text shows no arrow.
            if (priceChange.startsWith("-")) {
                if (Util.signMultiplier == 1) {
                    lastArrowIcon.setImageDrawable(getResources().getDrawable(ResourceIdSets.primaryDownArrows[Util.themeIndex]));
                } else {
                    lastArrowIcon.setImageDrawable(getResources().getDrawable(ResourceIdSets.secondaryDownArrows[Util.themeIndex]));
                }
            } else if (priceChange.startsWith("+")) {
                if (Util.signMultiplier == 1) {
                    lastArrowIcon.setImageDrawable(getResources().getDrawable(ResourceIdSets.primaryUpArrows[Util.themeIndex]));
                } else {
                    lastArrowIcon.setImageDrawable(getResources().getDrawable(ResourceIdSets.secondaryUpArrows[Util.themeIndex]));
                }
            }
            else {
                lastArrowIcon.setImageDrawable(null);
            }

        usageLayout.setVisibility(View.VISIBLE);
        updateTimeText.setText(DateFormats.updateTimeFormat.format(new Date()));
    }

    /**
     * Replaces the IPO names with names in the user's language from the IPO master list, matching
     * by numeric code. It then calls reloadSelectedStock, except when the request itself fails.
     */
    private void loadStockNames() {
        hideLoadingAsync();

        try {

            Util.httpGetAsync("https://portal.trading.example/api/eipo-service/ipoMaster/ipolList?status=B&bsstoken=", new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException exception) {
                    Util.logException(exception);
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {

                    try {
                        int lang = intentData.getIntExtra("language", 0);
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        // The body is parsed by Gson as an array of GreyMarketModel.
                        GreyMarketModel[] mapping = gson.fromJson(response.body().string(), GreyMarketModel[].class);

                        if (mapping != null && mapping.length > 0) {
                            for (int j = 0; j < stockItems.size(); j++) {
                                int stockCode = Integer.parseInt(stockItems.get(j).getStringExtra("aa0"));

                                for (GreyMarketModel map : mapping) {
                                    if (stockCode == Integer.parseInt(map.stockCode)) {

                                        // Language 0 takes the English name, 1 simplified Chinese
                                        // and 2 traditional Chinese; any other value keeps the old
                                        // name, though the label is still rebuilt.
                                        switch (lang) {
                                            case 0:
                                                stockItems.get(j).putExtra("aa1", map.stockNameEn);
                                                break;
                                            case 1:
                                                stockItems.get(j).putExtra("aa1", map.stockNameChnSim);
                                                break;
                                            case 2:
                                                stockItems.get(j).putExtra("aa1", map.stockNameChnTra);
                                                break;
                                        }

                                        // stockNames is updated in place at the same index, so the
                                        // two lists stay aligned.
                                        stockNames.set(j, stockItems.get(j).getStringExtra("aa1") + " " + String.format("%05d", stockCode));
                                    }
                                }
                            }

                        }
                        reloadSelectedStock();
                    } catch (Exception e) {
                        Util.logException(e);
                        reloadSelectedStock();
                    }
                }
            });
        } catch (Exception e) {
            Util.logException(e);
            reloadSelectedStock();
        }
    }

    /**
     * Fetches the grey-market quote for one code with the bearer token and parses it into
     * marketData. The first quote after a stock is selected prefills the price, and every quote
     * refreshes the panel.
     */
    private void fetchMarketData(String stockCode) {

        String url = "https://api.trading.example:443/mktdata/api/greymkt/" + stockCode;

        String[] arr = new String[2];
        arr[0] = "Authorization";
        arr[1] = "Bearer " + jwtToken;

        try {
            Util.sendHttpRequest(url, arr, new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Util.logException(e);
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    try {
                        String responseStr = Util.readResponseBody(response);

                        // The whole body is logged.
                        Util.logInfo("GreyMarketFragment", "Response body: " + responseStr);

                        if (!responseStr.isEmpty()) {
                            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                            marketData = gson.fromJson(responseStr, GreyMarketDataModel.class);

                            if (firstLoad) {
                                fillNominalPrice();
                                firstLoad = false;
                            }
                            updateMarketPanel();
                        }
                    } catch (Exception e) {
                        Util.logException(e);
                        // After a parse failure the panel is redrawn from the previous marketData.
                        updateMarketPanel();
                    }
                }
            });
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    /**
     * Shows the account id from the login extras, then restarts the poll only when a stock is
     * selected and its first quote has arrived; during the first load the IPO callback starts the
     * poll itself.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(super.isLoggedIn()) {
            PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");
            accountIdText.setText(loginResponse.getStringExtra("aa0"));
        }

        refreshHandler.removeCallbacks(refreshTask);
        if (stockCode != 0) {
            if (!firstLoad) {
                Util.logInfo("GreyMarketFragment", "onResume: stockCode=" + stockCode);
                refreshHandler.post(refreshTask);
            }
        }

    }

    /**
     * Request id 0 becomes the DTDC symbol query, with high part 812 and category "4", which
     * onResponse handles. The language default is 2 at first, but id 0 replaces it with a default
     * of 0.
     */
    @Override
    protected PairedFlagIntent createRequest(int requestID) {
        PairedFlagIntent request = new PairedFlagIntent();

        MainActivity mainActivity = (MainActivity) getActivity();
        request.putExtra("language", intentData.getIntExtra("language", 2));
        request.setAction("GreyMarketFragment");

        switch (requestID) {
            case 0:
                request.setHighPart(812);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                request.putExtra("category_id", "4");
                break;
        }

        return request;
    }

    /**
     * Only inflates the layout and looks up views; bindListeners wires them afterwards.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_grey_market, container, false);

        buyButton = (Button)rootView.findViewById(R.id.button_place_order_buy);
        sellButton = (Button)rootView.findViewById(R.id.button_place_order_sell);
        marketLayout = (RelativeLayout) rootView.findViewById(R.id.layout_place_order_market);
        typeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_place_order_type);
        buyLabel = (TextView) rootView.findViewById(R.id.text_view_place_order_buy);
        sellLabel = (TextView) rootView.findViewById(R.id.text_view_place_order_sell);
        buyLayout = (RelativeLayout) rootView.findViewById(R.id.layout_place_order_buy);
        sellLayout = (RelativeLayout) rootView.findViewById(R.id.layout_place_order_sell);
        priceLayout = (LinearLayout) rootView.findViewById(R.id.layout_place_order_order_price);
        quantityLayout = (LinearLayout) rootView.findViewById(R.id.layout_place_order_order_quantity);
        marketText = (TextView) rootView.findViewById(R.id.text_view_place_order_market);
        accountIdText = (TextView) rootView.findViewById(R.id.text_view_place_order_account_id);
        orderTypeText = (TextView) rootView.findViewById(R.id.text_view_place_order_type);
        existingHoldingsLayout = (TableLayout) rootView.findViewById(R.id.layout_place_order_existing_holdings);
        existingHoldingsLabel = (TextView) rootView.findViewById(R.id.text_view_place_order_existing_holdings_label);
        existingHoldingsText = (TextView) rootView.findViewById(R.id.text_view_place_order_existing_holdings);
        existingHoldingsLots = (TextView) rootView.findViewById(R.id.text_view_place_order_existing_holdings_lots);
        purchasingPowerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_place_order_purchasing_power_view);
        purchaseCostsLabel = (TextView) rootView.findViewById(R.id.text_view_place_order_purchase_costs_label);
        totalPurchasingPower = (AutoResizeTextView) rootView.findViewById(R.id.text_view_place_order_total_purchasing_power);
        purchasingPowerLabelLayout = (LinearLayout) rootView.findViewById(R.id.layout_place_order_total_purchasing_power_label);
        purchaseCostsText = (TextView) rootView.findViewById(R.id.text_view_place_order_purchase_costs);
        purchaseCostsCurrency = (TextView) rootView.findViewById(R.id.text_view_place_order_purchase_costs_currency);
        existingHoldingsIcon = (ImageView) rootView.findViewById(R.id.image_view_place_order_existing_holdings);
        totalPurchasingPowerCurrency = (TextView) rootView.findViewById(R.id.text_view_place_order_total_purchasing_power_currency);
        orderPriceText = (AutoResizeTextView) rootView.findViewById(R.id.text_view_place_order_order_price);
        orderPriceCurrency = (TextView) rootView.findViewById(R.id.text_view_place_order_order_price_currency);
        orderQuantityText = (AutoResizeTextView) rootView.findViewById(R.id.text_view_place_order_order_quantity);
        orderQuantityLabel = (TextView) rootView.findViewById(R.id.text_view_place_order_order_quantity_label);
        canPurchaseUpText = (TextView) rootView.findViewById(R.id.text_view_place_order_can_purchase_up);
        buyTickIcon = (ImageView) rootView.findViewById(R.id.image_view_place_order_buy_tick);
        sellTick = (ImageView) rootView.findViewById(R.id.image_view_place_order_sell_tick);
        purchasingPowerHelpIcon = (ImageView) rootView.findViewById(R.id.image_view_place_order_purchasing_power_question_btn);

        // quote panel
        lastPriceView = (TextView)rootView.findViewById(R.id.text_view_last);
        lastCurrencyText = (TextView) rootView.findViewById(R.id.text_view_place_order_last_currency);
        lastArrowIcon = (ImageView) rootView.findViewById(R.id.image_view_place_order_last_arrow);
        quantityAddIcon = (ImageView) rootView.findViewById(R.id.image_view_place_order_order_quantity_add);
        quantitySubIcon = (ImageView) rootView.findViewById(R.id.image_view_place_order_order_quantity_sub);
        priceAddIcon = (ImageView) rootView.findViewById(R.id.image_view_place_order_order_price_add);
        priceSubIcon = (ImageView) rootView.findViewById(R.id.image_view_place_order_order_price_sub);
        changeText = (AutoResizeTextView)rootView.findViewById(R.id.text_view_change);
        highText = (TextView)rootView.findViewById(R.id.text_view_place_order_high);
        lowText = (TextView)rootView.findViewById(R.id.text_view_place_order_low);
        openText = (TextView)rootView.findViewById(R.id.text_view_place_order_open);
        offerText = (TextView)rootView.findViewById(R.id.text_view_place_order_off_price);
        updateTimeText =(TextView)rootView.findViewById(R.id.text_view_real_time_update_2);
        usageLayout= (LinearLayout)rootView.findViewById(R.id.layout_place_order_usage);
        bidQueue=(BidQueueView)rootView.findViewById(R.id.quote_item_place_order_bid);
        askQueue=(AskQueueView)rootView.findViewById(R.id.quote_item_place_order_ask);
        bidText = (TextView)rootView.findViewById(R.id.text_view_place_order_bid);
        askText = (TextView)rootView.findViewById(R.id.text_view_place_order_ask);

        lastFlashGreen = rootView.findViewById(R.id.view_last_data_place_order_flash_green);
        lastFlashRed = rootView.findViewById(R.id.view_last_data_place_order_flash_red);
        bidFlashGreen = rootView.findViewById(R.id.view_bid_data_flash_green);
        bidFlashRed = rootView.findViewById(R.id.view_bid_data_flash_red);
        askFlashGreen = rootView.findViewById(R.id.view_ask_data_flash_green);
        askFlashRed = rootView.findViewById(R.id.view_ask_data_flash_red);

        disclaimerText = (TextView) rootView.findViewById(R.id.text_view_indices_bar_disclaimer);

        return rootView;
    }

    /**
     * Resets the selection state and creates the stock lists, which must exist before
     * ipoListCallback appends to them.
     */
    @Override
    protected void initViews(View rootView) {
        this.isRealtimeMode = intentData.getIntExtra("data_update_mode", 1) == 1;

        stockNames = new ArrayList<String>();
        stockItems = new ArrayList<>();
        tradingTypes = getResources().getStringArray(R.array.enterprise_iasia_grey_market_trading_type);
        tradingTypeSymbols = getResources().getStringArray(R.array.enterprise_iasia_grey_market_trading_type_symbol);

        tradingTypeNames = new ArrayList<String>();
        tradingTypeNames.addAll(Arrays.asList(tradingTypes));

        this.selectedStock = null;
        stockCode = 0;
        firstLoad = true;

        if(!super.isLoggedIn())
            Util.showSuccessFailSimple(getChildFragmentManager(), "Login first",false, null);
    }

    @Override
    public void onPreCreateView (Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
    }

    /**
     * Handles event codes coming from dialogs. 500 sends the order and clears the remark, 501
     * clears the remark, 502 may capture a remark and then submit or show the reminder, 518
     * submits. All other codes go to the base class.
     */
    @Override
    public void onEventClick(int eventCode, View view) {
        switch (eventCode) {
            case 517:
                ((MainActivity) getActivity()).openPage(501);
                break;
            case 500:
                sendOrderRequest();
                // clear the remark after the order is sent
                remark = "";
                break;
            case 501:
                remark = "";
                break;
            case 502:
                // The remark is taken from the view only when login extra "aa7" is true.
                if (((PlainIntentE) intentData.getParcelableExtra("aa01")).getBooleanExtra("aa7", false)) {
                    remark = ((TextView) view).getText().toString();
                }

                // Show Place Order reminder if the hkidr_agree = N and hkidr_client_type is
                // "I" or "J"
                String hkidr_client_type = intentData.getStringExtra("hkidr_client_type");
                String hkidr_agree = intentData.getStringExtra("hkidr_agree");

                // When the reminder is shown, submitOrder is not called on this path. Without an
                // activity the order is submitted directly.
                if (hkidr_client_type != null
                    && hkidr_agree != null
                    && hkidr_agree.equalsIgnoreCase("N")
                    && (hkidr_client_type.equalsIgnoreCase("I")
                    || hkidr_client_type
                    .equalsIgnoreCase("J"))) {
                    if (getActivity() != null) {
                        Util.showPlaceOrderReminder(getActivity()
                            .getSupportFragmentManager());
                    } else {
                        this.submitOrder();
                    }
                } else {
                    this.submitOrder();
                }
                break;
            case 518:
                submitOrder();
                break;
            default:
                super.onEventClick(eventCode, view);
                break;
        }
    }

    /**
     * Sets the default stock index and order type, colours bid and ask by signMultiplier, blanks
     * the order book and then starts loginMarketApi. This starts the whole loading sequence.
     */
    @Override
    protected void bindListeners(View rootView) {
        selectedIndex = 0;
        selectedTypeIndex = 0;
        tradingTypeSymbol = tradingTypeSymbols[0];
        orderTypeText.setText(tradingTypeNames.get(0));

        lastCurrencyText.setText(getString(R.string.cms_currency_hkd));
        lastCurrencyText.setVisibility(View.VISIBLE);

        priceLayout.setOnClickListener(this);
        quantityLayout.setOnClickListener(this);
        marketLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
        buyLayout.setOnClickListener(this);
        sellLayout.setOnClickListener(this);

        buyButton.setOnClickListener(this);
        sellButton.setOnClickListener(this);
        quantityAddIcon.setOnClickListener(this);
        quantitySubIcon.setOnClickListener(this);
        priceAddIcon.setOnClickListener(this);
        priceSubIcon.setOnClickListener(this);
        purchasingPowerHelpIcon.setOnClickListener(this);
        existingHoldingsIcon.setOnClickListener(this);
        disclaimerText.setOnClickListener(this);

        popup = new CmsPopupHandler(getActivity(), rootView.findViewById(R.id.view_popup), this);

        if (Util.signMultiplier == 1) {
            bidText.setTextColor(getResources().getColor(ResourceIdSets.primaryColors[Util.themeIndex]));
            askText.setTextColor(getResources().getColor(ResourceIdSets.secondaryColors[Util.themeIndex]));
        } else {
            bidText.setTextColor(getResources().getColor(ResourceIdSets.secondaryColors[Util.themeIndex]));
            askText.setTextColor(getResources().getColor(ResourceIdSets.primaryColors[Util.themeIndex]));
        }

        int rowCount = bidQueue.getMaxLine();
        for (int i = 0; i < rowCount; i++) {
            bidQueue.setRowValues(i, new String[]{"", ""});
        }

        rowCount = askQueue.getMaxLine();
        for (int i = 0; i < rowCount; i++) {
            askQueue.setRowValues(i, new String[]{"", ""});
        }

        ((MainActivity) getActivity()).showLoadingDialog();

        loginMarketApi();
    }

    /**
     * Receives the value from the number dialog for the field in inputTarget. A price with more
     * than three significant decimals is rounded half-up ("1.23456" → "1.235"); otherwise the text
     * of the parsed decimal is kept ("1.2000" stays "1.2000"). An empty price leaves the field but
     * still refreshes the amounts.
     */
    @Override
    public String formatValue(String value) {
        switch (inputTarget) {
            case R.id.layout_place_order_order_price:
                if (!value.equals("")) {
                    try {
                        BigDecimal decimal = new BigDecimal(value);
                        int scale = Math.max(0, decimal.stripTrailingZeros().scale());
                        if (scale > 3) {
                            value = decimal.setScale(3, BigDecimal.ROUND_HALF_UP).toString();
                        } else {
                            value = decimal.toString();
                        }
                    } catch (Exception e) {
                        Util.logException(e);
                    }
                    orderPriceText.setText(value);
                }

                refreshAmounts(value);
                break;
            case R.id.layout_place_order_order_quantity:
                // The quantity is taken as entered; the lot size is not checked here.
                orderQuantityText.setText(value);

                refreshAmounts("");
                break;
        }
        return value;
    }

    @Override
    public boolean onSearch(String query) {
        return true;
    }

    /**
     * Requests the lot size and last price (request 552) for lotSizeCallback, using the absolute
     * code.
     */
    public void sendLotSizeRequest() {
        PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");
        Request request = super.getApiClient().newRequest(lotSizeCallback);
        request.put(54, loginResponse.getStringExtra("aa6"));
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(635, Math.abs(stockCode));
        request.put(636, "HK");
        request.put(637, "HKEX");
        super.sendRequest((short) 552, request);
    }

    /**
     * Buy and sell buttons pass validateOrder and then the base password check. The side rows swap
     * the purchasing-power and holdings sections. Price steps need the spread table, a price, a
     * stock and a positive price. Quantity steps move by lotSize.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_place_order_buy:
            case R.id.button_place_order_sell:
                if (validateOrder()) {
                    super.checkTradingPassword();
                }
                break;
            case R.id.layout_place_order_order_quantity:
                inputTarget = (R.id.layout_place_order_order_quantity);
                ((MainActivity) getActivity()).showTipDialog(orderQuantityText, this, false, true, "", false);
                break;
            case R.id.layout_place_order_buy:
                buyButton.setVisibility(View.VISIBLE);
                sellButton.setVisibility(View.GONE);
                buyButton.setBackgroundResource(IconIds.buyButtonBackgrounds[Util.themeIndex]);
                sellButton.setBackgroundResource(IconIds.sellButtonBackgrounds[Util.themeIndex]);

                buyLayout.setSelected(true);
                sellLayout.setSelected(false);
                buyLabel.setSelected(true);
                sellLabel.setSelected(false);
                isBuy = true;
                existingHoldingsLayout.setVisibility(View.GONE);
                existingHoldingsText.setVisibility(View.GONE);
                existingHoldingsLabel.setVisibility(View.GONE);
                existingHoldingsLots.setVisibility(View.GONE);
                purchasingPowerLayout.setVisibility(View.VISIBLE);
                purchaseCostsLabel.setVisibility(View.VISIBLE);
                totalPurchasingPower.setVisibility(View.VISIBLE);
                purchasingPowerLabelLayout.setVisibility(View.VISIBLE);
                purchaseCostsText.setVisibility(View.GONE);
                purchaseCostsCurrency.setVisibility(View.GONE);
                existingHoldingsIcon.setVisibility(View.VISIBLE);
                totalPurchasingPowerCurrency.setVisibility(View.VISIBLE);
                updateTotalCost();
                break;
            case R.id.layout_place_order_sell:
                buyButton.setVisibility(View.GONE);
                sellButton.setVisibility(View.VISIBLE);
                buyButton.setBackgroundResource(IconIds.buyButtonBackgrounds[Util.themeIndex]);
                sellButton.setBackgroundResource(IconIds.sellButtonBackgrounds[Util.themeIndex]);

                buyLayout.setSelected(false);
                sellLayout.setSelected(true);
                buyLabel.setSelected(false);
                sellLabel.setSelected(true);
                isBuy = false;
                existingHoldingsLayout.setVisibility(View.VISIBLE);
                existingHoldingsText.setVisibility(View.VISIBLE);
                existingHoldingsLabel.setVisibility(View.VISIBLE);
                existingHoldingsLots.setVisibility(View.VISIBLE);
                purchasingPowerLayout.setVisibility(View.GONE);
                purchaseCostsLabel.setVisibility(View.VISIBLE);
                totalPurchasingPower.setVisibility(View.GONE);
                purchasingPowerLabelLayout.setVisibility(View.GONE);
                purchaseCostsText.setVisibility(View.VISIBLE);
                purchaseCostsCurrency.setVisibility(View.VISIBLE);
                existingHoldingsIcon.setVisibility(View.VISIBLE);
                totalPurchasingPowerCurrency.setVisibility(View.GONE);
                updateTotalCost();

                // Tapping sell shows the DTDC notice whenever the 812 reply found a symbol.
                if (hasDtdcCurrency && !dtdcSymbol.isEmpty()) {
                    showDtdcWarning();
                }
                break;
            case R.id.layout_place_order_order_price:
                inputTarget = (R.id.layout_place_order_order_price);
                // Order-type index 4 opens no price input.
                if (selectedTypeIndex != 4) {
                    ((MainActivity) getActivity()).showTipDialog(orderPriceText, this, true, true, "", false);
                }
                break;
            case R.id.layout_place_order_market:
                if (stockNames.size() > 0) {
                    popupTarget = R.id.layout_place_order_market;
                    popup.setItems(stockNames);
                    popup.showAnchoredTo(marketLayout, 1, selectedIndex);
                }
                break;
            case R.id.layout_place_order_type:
                popupTarget = R.id.layout_place_order_type;
                popup.setItems(tradingTypeNames);
                popup.showAnchoredTo(typeLayout, 0, selectedTypeIndex);
                break;
            case R.id.image_view_place_order_order_price_add:
            case R.id.image_view_place_order_order_price_sub:
                if (!SpreadManager.getInstance().isLoaded() || selectedTypeIndex == 4)
                    return;
                String price = orderPriceText.getText().toString();
                if (price.equals(""))
                    return;
                if (selectedStock == null)
                    return;
                boolean isDecrement = view.getId() == R.id.image_view_place_order_order_price_sub;
                // The spread depends on the direction, the 5-digit code and the current price; a
                // rounding result of 0 leaves the price unchanged.
                double spread = SpreadManager.getInstance().getSpread(isDecrement, formatStockCode(selectedStock), Util.parseDoubleSafe(price));
                if (Util.parseDoubleSafe(price)<=0)
                    return;
                if (view.getId() == R.id.image_view_place_order_order_price_add) {
                double value = 0;
                    try {
                        value = Util.roundToTickSizeText(price, spread + "", true);
                    } catch (Exception e) {
                        Util.logException(e);
                    }
                    if (value != 0) {
                        orderPriceText.setText(Util.formatNumberSigned(value, 1, true, 3));
                    }
                    updateTotalCost();

                    updateMaxPurchasable("");
                } else if (Util.parseDoubleSafe(price) - spread >= 0.01) {
                    double value = 0;
                    try {
                        value = Util.roundToTickSizeText(price, spread + "", false);
                    } catch (Exception e) {
                        Util.logException(e);
                    }
                    if (value != 0) {
                        orderPriceText.setText(Util.formatNumberSigned(value, 1, true, 3));
                    }
                    updateTotalCost();

                    updateMaxPurchasable("");
                }
                break;
            case R.id.image_view_place_order_order_quantity_add:
            case R.id.image_view_place_order_order_quantity_sub:
                String qty = orderQuantityText.getText().toString().replaceAll(",", "");
                if (qty.equals(""))
                    return;
                if (selectedStock == null)
                    return;
                if (view.getId() == R.id.image_view_place_order_order_quantity_add) {
                    double value = 0;
                    try {
                        value = Util.roundToTickSizeText(qty, lotSize + "", true);
                    } catch (Exception e) {
                        Util.logException(e);
                    }
                    if (value != 0) {
                        orderQuantityText.setText(AppConfig.integerFormat.format(value));
                    }
                    updateTotalCost();
                } else {
                    double value = 0;
                    try {
                        // Math.max keeps the quantity at one lot or more: with lot 500, stepping
                        // down from 500 stays at 500.
                        value = Math.max(lotSize, Util.roundToTickSizeText(qty, lotSize + "", false));
                    } catch (Exception e) {
                        Util.logException(e);
                    }
                    if (value != 0) {
                        orderQuantityText.setText(AppConfig.integerFormat.format(value));
                    }
                    updateTotalCost();
                }
                break;
            case R.id.image_view_place_order_purchasing_power_question_btn:
                Util.showPopupMessage(getChildFragmentManager(), getString(R.string.cms_place_order_purchasing_power_popup_message), "");
                break;
            case R.id.image_view_place_order_existing_holdings:
                if (selectedStock != null) {
                    showExistingHoldingsDialog();
                } else {
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_symbol_is_not_inputted), false, null);
                }
                break;
            case R.id.text_view_indices_bar_disclaimer:
                ((MainActivity) getActivity()).showDisclaimer();
                break;
        }
    }

    /**
     * Stops the poll so that it no longer calls back into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        refreshHandler.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    /**
     * A stock pick sets stockCode before the lot-size and holdings requests and sets firstLoad so
     * the next quote prefills the price; a type pick maps the chosen name back to its symbol.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        switch (popupTarget) {
            case R.id.layout_place_order_market: {
                popup.hide();
                // stockCode is set here because selectStock does not set it, and the requests
                // below read it.
                stockCode = Integer.parseInt(stockItems.get(position).getStringExtra("aa0"));

                selectStock(position);

                sendLotSizeRequest();
                sendHoldingsQuery();
                firstLoad = true;

                refreshHandler.removeCallbacks(refreshTask);
                refreshHandler.post(refreshTask);
                break;
            }

            case R.id.layout_place_order_type: {
                popup.hide();
                selectedTypeIndex = position;
                // tradingTypeNames is a copy of tradingTypes, so this finds the same index; a name
                // with no match keeps the previous symbol.
                for (int i = 0; i < tradingTypes.length; i++) {
                    if (tradingTypeNames.get(selectedTypeIndex).equals(tradingTypes[i])) {
                        tradingTypeSymbol = tradingTypeSymbols[i];
                        break;
                    }
                }
                orderTypeText.setText(tradingTypeNames.get(selectedTypeIndex));
                break;
            }
        }
    }

    /**
     * The confirmation dialog is dismissed allowing state loss, because onPause can run after the
     * state has been saved. The poll stops until onResume.
     */
    @Override
    public void onPause() {
        popup.hide();

        if (tradingConfirmDialog != null) {
            tradingConfirmDialog.dismissAllowingStateLoss();
        }

        refreshHandler.removeCallbacks(refreshTask);

        super.onPause();
    }

    /**
     * Clears both stock lists and asks for the IPO list (request 558), with start and end dates
     * both set to the device's current day in yyyyMMdd form.
     */
    public void requestDateRangeData() {
        PlainIntentE loginResponse = intentData.getParcelableExtra("aa01");

        stockNames.clear();
        stockItems.clear();
        Calendar startRequest = Calendar.getInstance();
        Calendar endRequest = Calendar.getInstance();


        Request request = super.getApiClient().newRequest(ipoListCallback);
        request.put(0, loginResponse.getStringExtra("aa0"));
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(54, loginResponse.getStringExtra("aa6"));
        request.put(646, new SimpleDateFormat("yyyyMMdd").format(startRequest.getTime()));
        request.put(647, new SimpleDateFormat("yyyyMMdd").format(endRequest.getTime()));
        super.sendRequest((short) 558, request);
    }

    /**
     * Clears the previous stock's DTDC state before asking for this stock's counters, so a stale
     * symbol cannot route a sell. Request id 0 is answered in onResponse under high part 812.
     */
    public void requestDtdcSymbols(String stockCode) {
        hasDtdcCurrency = false;
        dtdcSymbol = "";
        ArrayList<String> raw_symbol = new ArrayList<>();
        raw_symbol.add(stockCode);

        PairedFlagIntent request = getRequest(0);
        request.putExtra("keyword", raw_symbol);
        request.putExtra("market_id", 1);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.sendRequest(request, this);
        mainActivity.showLoadingDialog();
    }
}
