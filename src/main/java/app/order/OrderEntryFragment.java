/*
 * Runs a stock order-entry screen for six markets, selected by marketIndex 0 to 5, where 0 is the
 * Hong Kong market, 1 to 4 are Chinese markets and 5 is the US market. Quotes arrive through paged
 * requests whose high part routes each reply in onResponse, through request callbacks, or through
 * a streaming client, and they fill the quote text, the bid and ask queues and currentQuote. From
 * the price and quantity inputs, the fragment computes a fee-inclusive total and a maximum buyable
 * quantity using the brokerage JSON cached in intentData. Before an order is sent, it checks the
 * balance or holdings, then shows a confirmation. The main shared state is marketIndex, typeIndex
 * with marketCode, isBuy, currentQuote, fallbackCode, tradingTypeIndex and lotSize, and
 * bindListeners needs the lists that initViews builds.
 */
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
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import app.model4.PlainIntentE;
import app.spread.SpreadManager;
import java.util.Arrays;
import app.model.Response;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MWinnerApplication;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.json.JSONArray;
import org.json.JSONException;
import app.theme.ResourceIdSets;
import app.config.DateFormats;
import app.config.NetUtil;
import java.util.Date;
import java.util.List;
public class OrderEntryFragment extends BaseTradingFragment implements View.OnClickListener,
        StockInputDialogFragment.SelectionListener,
        AdapterView.OnItemClickListener, NumberInputDialog.NumberInputListener, StreamListener {
    /**
     * Runs parallel to availableTradingTypes: "Y" where the session's aa5 flag for that type was
     * 'S', and "N" where it was 'Y'. The buy tab and the type popup read it at typeIndex to decide
     * whether the side must change.
     */
    private ArrayList<String> orderTypeList;
    /**
     * Holds the trading-type names from sideNames that the aa5 flags enable. typeIndex indexes
     * this list, not sideNames, so marketCode is always found by matching the name against
     * sideNames.
     */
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

    /**
     * Set in initViews from data_update_mode; only mode 1 turns it on. It gates the changed-row
     * highlights in the queues and the flash icons for last, bid and ask.
     */
    private boolean bidAskColorEnabled = true;
    /**
     * Holds the order side. resetOrderForm sets it to true and selectSellMode sets it to false. It
     * chooses "Buy" or "Sell" in every order request and decides which fee items apply in the
     * totals.
     */
    private boolean isBuy = true;
    private boolean askQueueEnabled = true;
    private boolean bidQueueEnabled = true;
    private boolean canRefresh = true;
    /**
     * Read by loadQuotes and by the sell tab to choose the holding query and the warning.
     * searchSymbol sets it to false before each new search.
     */
    private boolean autoRefresh = false;

    /**
     * Holds the dtdc_symbol taken from a page-9 reply; when several entries arrive, the last one
     * is kept. A non-empty value on the Hong Kong sell side sends loadQuotes through
     * sendQueryRequest instead of placing the order straight away.
     */
    private String currencyCode = "";
    /**
     * Read only by createRequest for the ten_depth flag; when it is null the flag is sent as
     * false.
     */
    private AccountInfo currencyInfo;
    /**
     * Holds the latest quote for the loaded symbol, or null when none is loaded. The price taps,
     * the step buttons, the holdings icon and updatePriceInput all do nothing, or show an error,
     * while it is null.
     */
    private MarketStatusIntent currentQuote;
    /**
     * The confirmation dialog is created once and reused for every confirmation; onPause dismisses
     * it.
     */
    private TradingConfirmationDialog parentFragment;
    /**
     * Holds the entry of marketCodes at the position of the selected type name. It is sent as the
     * order type in field 152. The value "O" (compared case-insensitively) marks a market order.
     */
    private String marketCode;

    private ExistingHoldingsDialog holdingsDialog;

    /**
     * marketIndex selects the market and is also the index into accountList. orderSideIndex keeps
     * the type index that setMarket chose, so the buy tab can restore it.
     */
    private int marketIndex, orderSideIndex;
    /**
     * typeIndex indexes availableTradingTypes. Despite its name, tradingTypeIndex holds the
     * numeric code of the last quote loaded, and it is the code that refresh, the holding check
     * and the fee ETF test use.
     */
    private int typeIndex, tradingTypeIndex;

    /**
     * Holds the stock code most recently entered, from the picker, the arguments bundle or a
     * retry. Requests send Math.abs of it where a positive code is required.
     */
    private int fallbackCode;
    /**
     * Holds the last quote_meter count, so the next reply can detect that the count has dropped to
     * zero.
     */
    private int retryCount = 0;
    /**
     * Records which anchored popup (type or market) is open, so onItemClick knows how to read the
     * chosen position.
     */
    private int pendingPopupField = 0;
    private String currentSymbol = "";
    /**
     * Holds the US symbol text from the picker, the bundle or a clicked view (event 502). The US
     * order requests send it as the symbol.
     */
    private String lastMessage = "";
    /**
     * Records which field the number pad edits; formatValue switches on it.
     */
    private int focusedField = 0;
    /**
     * Holds the board lot from the latest quote. It is the step for the quantity buttons and the
     * rounding unit for the maximum quantity, and a value of 0 makes that rounding fail.
     */
    private long lotSize = 1L;
    private long cnLotSize = 1L;
    /**
     * A value of -1 means the holding is unknown. holdingListener sets it from a holding reply or
     * resets it to -1 on error.
     */
    private double holdingQuantity = -1.0;
    private String clientRef = "";
    /**
     * Holds the quote access levels per market from the user session; each stays 0 when there is
     * no trading session. Level 3 takes the streaming or polling paths, level 1 the page-1 or
     * page-6 requests, and level 0 the delayed layout.
     */
    private int accessLevel = 0;
    private int accessLevelSh = 0;
    private int accessLevelSz = 0;
    private int accessLevelUs = 0;

    /**
     * True while usQuotePollTask is scheduled, so it is not posted twice and the update-time
     * labels are not overwritten during polling.
     */
    private boolean isRefreshing = false;
    /**
     * The streaming client for China quotes, created by submitOrder when accessLevelSh is 3. It is
     * disconnected and set to null on pause and when leaving a China market.
     */
    private StreamingClient equivalentHelper;

    private double priceValue = 1.0;
    private double priceMultiplier = 1.0;
    private double costValue = 1.0;
    /**
     * Holds the last price picked by a tap, a step, the number pad or a quote reply. It is used
     * when the price input is empty (market orders), in validation, and when updatePriceEditable
     * restores a limit price.
     */
    private String fallbackPrice = "";

    /**
     * Runs usQuotePollTask on the main thread. Callers remove the task by identity to stop
     * polling.
     */
    private Handler refreshHandler = new Handler();

    /**
     * Receives the reply to sendAccountRequest (request 507), which refreshData sends for buy
     * orders that are not market orders. It compares the available cash in the market's currency
     * with price times quantity before the confirmation opens.
     */
    private AbstractRequestCallback balanceListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(final Request request, final Object response) {
            // The loading dialog is hidden first, whatever the reply holds.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (((MainActivity) getActivity()).isDialogShowing()) {

                        ((MainActivity) getActivity()).hideLoadingDialog();
                    }
                }
            });

            // Only a BalanceResponse2 is handled; any other reply type leaves no dialog open.
            if (response instanceof BalanceResponse2) {

                final BalanceResponse2 balance2 = (BalanceResponse2) response;
                if (balance2.hasError()) {
                    ((MainActivity) getActivity()).showMessage(balance2.getErrorMessage(),
                            balance2.getErrorCode());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This flag becomes true when a row in the market's currency is found,
                            // whether or not the cash is enough; without such a row, the
                            // HKD-equivalent prompt is shown.
                            boolean isEnoughCash = false;

                            // Grouping commas are removed because BigDecimal rejects them; for
                            // example "1,234.5" becomes 1234.5.
                            String priceText = priceInput.getText().toString().replace(",", "");
                            String orderQty = quantityInput.getText().toString().replace(",", "");

                            BigDecimal price = new BigDecimal(priceText);
                            BigDecimal quantity = new BigDecimal(orderQty);
                            BigDecimal totalPurchasingCost = price.multiply(quantity); // Total purchasing cost = Order price x Quantity

                            double totalPurchasingValue = totalPurchasingCost.doubleValue(); // Assign total purchasing cost value

                            double multipleCurencyBalance;

                            // Each row is one currency. Markets 0 and 4 look for HKD, 1 and 3 for
                            // CNY, and 2 and 5 for USD. Example: a balance of 50,000 with 10,000
                            // on hold gives 40,000, while price 10 times quantity 5,000 gives
                            // 50,000, so the HKD-equivalent prompt appears instead of the
                            // confirmation.
                            for (int ind = 0; ind < balance2.getSize(); ind++) {
                                balance2.moveToRow(ind);

                                switch (marketIndex) {
                                    case 0:
                                    case 4:
                                        if (balance2.getCurrency().equalsIgnoreCase("HKD")) {
                                            multipleCurencyBalance = balance2.getBalance() - balance2.getOnHoldAmount();

                                            Util.logMessage(BaseTradingFragment.TAG, "CCY : " + "HKD" + ", " + "TotalPurchasingCost : " + totalPurchasingValue
                                                    + ", " + "Multi Currency Balance : " + multipleCurencyBalance);

                                            if (multipleCurencyBalance < totalPurchasingValue)
                                                showHkdEquivalentDialog();
                                            else
                                                showTradingConfirm();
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
                                                showHkdEquivalentDialog();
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
                                                showHkdEquivalentDialog();
                                            else
                                                showTradingConfirm();
                                            isEnoughCash = true;
                                        }
                                        break;

                                }
                            }

                            // No row matched the market's currency, so the user is asked to
                            // confirm paying with an equivalent amount.
                            if (!isEnoughCash) {
                                showHkdEquivalentDialog();
                            }

                            // The maximum buyable quantity is refreshed from the current
                            // purchasing-power text.
                            calculateQuantityForAmount();
                        }
                    });
                }
            }

        }

        // When the balance request fails, the confirmation opens without the cash check.
        @Override
        public void handleError(Request request,
                                Exception e) {
            showTradingConfirm();
        }

    };

    private AbstractRequestCallback orderCallback = new OrderCallbackListener(this);

    /**
     * Receives the reply to sendPlaceOrderAbs and shows the purchasing power with its currency
     * label. Both branches end in updatePriceInput, which recomputes the totals.
     */
    private AbstractRequestCallback currencyListener = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof BalanceResponse) {
                final BalanceResponse balanceResponse = (BalanceResponse) response;

                if (balanceResponse.hasError()) {
                    // An error reply is still read as a pipe-separated record: field 9 gives the
                    // currency, field 4 the amount shown, and field 8 is used only in the
                    // both-zero test.
                    String[] fields = balanceResponse.getRawData().toString().split("\\|");
                    if (getActivity() != null) {

                        getActivity().runOnUiThread(() -> {
                            try {
                                String currency = fields[9];
                                if (currency != null && !currency.isEmpty()) {

                                    double otherAmount = 0;
                                    double amount = 0;
                                    // If either number fails to parse, both stay 0, so the total
                                    // is left blank.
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
                                    // A blank total makes calculateQuantityForAmount return
                                    // without writing a quantity.
                                    if (otherAmount == 0 && amount == 0) {
                                        total.setText("");
                                    } else {
                                        total.setText(Util.formatWithDecimals(amount, 2));
                                    }
                                    updatePriceInput();
                                }
                            } catch (Exception e) {
                                Util.logMessage(BaseTradingFragment.TAG, "No Currency");
                                total.setText("");
                                currencyText.setText("");
                                currencyLabelText.setText("");
                            }
                        });

                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            String ccy = null;

                            // RMB and CNY map to the same label; any other currency leaves the
                            // labels as they were.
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
                            // The amount is shown with two decimals and is later read back,
                            // without commas, as the purchasing power.
                            total.setText(Util.formatWithDecimals(balanceResponse.getAmount(), 2));

                            updatePriceInput();
                        });
                    }
                }
            }
        }

        // Failures are only logged, so the previous purchasing power stays on screen.
        @Override
        public void handleError(final Request request, final Exception e) {
            Util.logException(e);
        }
    };

    /**
     * Receives the reply to sendPlaceOrderRequest. It reports success with the order number, or
     * the error, and on success refreshes the holding.
     */
    private AbstractRequestCallback placeOrderListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(final Request request, final Object response) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((MainActivity) getActivity()).hideLoadingDialog();
                }
            });

            if (response instanceof OrderStatusResponse) {
                final OrderStatusResponse placeOrderResponse = (OrderStatusResponse) response;

                // The error dialog offers a button to check the order status.
                if (placeOrderResponse.hasError()) {
                    ((MainActivity) getActivity()).showMessageOnUiThread(placeOrderResponse.getErrorMessage()
                            , placeOrderResponse.getErrorCode(), false, null,
                            getString(R.string.cms_place_order_button_check_order_status),
                            1);

                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The success title depends on the side; the body is the order number
                            // label followed by the number from the reply.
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
                            // The holding is queried again so that the existing-holdings figure
                            // reflects the new order.
                            sendOrderCheck();
                        }
                    });
                }
            }
        }

        // A network failure shows the exception message, or its toString when the message is null;
        // it shows nothing if the fragment is no longer attached.
        @Override
        public void handleError(Request request,
                                Exception e) {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    activity.hideLoadingDialog();
                    Util.showSuccessFailDialogWithCode(getChildFragmentManager(),
                            e.getMessage() != null ? e.getMessage() : e.toString(), "",
                            false, getString(R.string.cms_place_order_button_check_order_status),
                            1, null);
                });
            }
        }

    };

    /**
     * Receives the reply to sendOrderCheck and stores the holding quantity that the sell side and
     * the holdings dialog show.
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
                            // Only this exact error-code text goes to showError; every other error
                            // marks the holding as unknown with -1 and clears the label.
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
                            // The quantity is shown with the app's integer format.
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
     * Receives the holding reply to sendQueryRequest, sent on the Hong Kong sell side when a dtdc
     * symbol is known. An error still places the order, and a success first compares the sell
     * quantity with the holdings.
     */
    private AbstractRequestCallback cancelListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof HoldingResponse) {
                final HoldingResponse indexData = (HoldingResponse) response;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).hideLoadingDialog();

                        if (indexData.hasError()) {
                            sendPlaceOrder();

                        } else {

                            // The stored holdingQuantity becomes the first argument of
                            // checkHoldingsAndSell, the one compared with the entered quantity.
                            // The quantity from this reply becomes the second argument, which only
                            // chooses the warning text.
                            double holdingsQty = indexData.getQuantity();
                            double quantity = holdingQuantity;
                            checkHoldingsAndSell(quantity, holdingsQty);
                        }
                    }
                });
            }
        }

        @Override
        public void handleError(Request request,
                                Exception e) {
            // A failed query hides the loading dialog and places the order anyway.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> ((MainActivity) getActivity())
                        .hideLoadingDialog());
            }
            sendPlaceOrder();
        }
    };

    /**
     * Receives the reply to updateQuotes (request 552). It sets fallbackPrice, the editable price,
     * the lot hint, the default quantity and lotSize, and then always requests the purchasing
     * power.
     */
    protected AbstractRequestCallback quoteListener = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, final Object response) {
            if (response instanceof QuoteResponse) {
                final QuoteResponse quoteResponse = (QuoteResponse) response;

                getActivity().runOnUiThread(() -> {
                    // For the US market, the code text is reset to the stored symbol before the
                    // reply is applied.
                    if (isUsMarket()) {
                        codeText.setText(currentSymbol);
                    }

                    if (quoteResponse.hasError()) {
                        // On error, market 5 keeps its price and every other market clears it. The
                        // quantity is cleared in every market.
                        if (marketIndex != 5) {
                            priceInput.setText("");
                        }

                        quantityInput.setText("");

                        if (isUsMarket()) {
                            Util.showSuccessFailSimple(getChildFragmentManager(),
                                    getString(R.string.incorrect_code), false, null);
                        }
                    } else {
                        fallbackPrice = Util.formatNumberSigned(quoteResponse.getPrice(), 1, true, 3);

                        // The price input is written only while the price row is enabled, which
                        // excludes market orders. For market 5 it is written only when the last
                        // price reads "0", because showQuote already fills it from the last price.
                        if (layoutTopRow.isEnabled() && (marketIndex != 5 || lastText.getText().toString().equals("0"))) {
                            priceInput.setText(Util.formatNumberSigned(quoteResponse.getPrice(), 1, true, 3));
                        }

                        hintText.setText(String
                                .format(getString(R.string.place_order_quantity_lot),
                                        quoteResponse.getLotSize()));

                        hintText.setVisibility(View.VISIBLE);
                        // The default quantity is one share for the US market and one board lot
                        // elsewhere; for example, a lot size of 500 gives "500".
                        quantityInput.setText(isUsMarket() ? "1" : AppConfig.decimalFormat.format(quoteResponse.getLotSize()));
                        lotSize = quoteResponse.getLotSize();
                    }
                    // Runs after both error and success, so the purchasing power is refreshed
                    // either way.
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
     * Shows the confirmation dialog with the form's current text. accountList must have an entry
     * at marketIndex.
     */
    private void showTradingConfirm()
    {
        if (parentFragment == null) {
            parentFragment = new TradingConfirmationDialog();
        }

        // Market 5 uses the fallback form, built from the code and name text and a fixed USD
        // label. Other markets pass the current quote and marketCode. accountList must hold an
        // entry at marketIndex.
        if (marketIndex == 5) {
            parentFragment.showOrder(isBuy, priceInput.getText().toString(), quantityInput.getText().toString(),
                    limitLabel.getText().toString(),
                    typeText.getText().toString(),
                    accountList.get(marketIndex),
                    marketIndex,
                    codeText.getText().toString() + " " + descriptionText.getText().toString(),
                    getString(R.string.cms_currency_usd));
        } else {
            parentFragment.showOrderWithStatus(isBuy, priceInput.getText().toString(), quantityInput.getText().toString(),
                    limitLabel.getText().toString(),
                    typeText.getText().toString(),
                    accountList.get(marketIndex),
                    marketIndex, currentQuote, marketCode);
        }
        parentFragment.show(getChildFragmentManager(), "TradingConfirmDialog");
    }

    /**
     * Compares the entered sell quantity, with commas removed, against holdingsQty. If the
     * quantity is not larger, the order is placed at once. If it is larger, a confirm dialog opens
     * first, whose text depends on whether quantity2 is 0. Only a confirm places the order.
     */
    private void checkHoldingsAndSell(double holdingsQty, double quantity2) {
        if (Double.parseDouble(quantityInput.getText()
                .toString().replace(",", "")) > holdingsQty) {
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
            sendPlaceOrder();

        }
    }

    /**
     * Stopping before starting restarts the frame animation from its first frame, even when the
     * animation is already running.
     */
    private void showAnimatedView(View view) {
        view.setVisibility(View.VISIBLE);
        Drawable drawable = view.getBackground();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.stop();
            animationDrawable.start();
        }
    }

    private void hideView(View view) {
        // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift between
        // flashes.
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Only codes that Util classifies as Hong Kong send this request: a page-3 request
     * (feed_message 5) for the given code. It is used when the screen leaves a streamed Hong Kong
     * code.
     */
    private void openStockDetail(int idntKey) {
        if (Util.getMarketType("" + idntKey) == AppUrls.MarketCode.HK) {
            PairedFlagIntent request = getRequest(3);
            request.putExtra("code", idntKey);
            ((MainActivity) getActivity()).sendRequest(request, this);
        }
    }

    /**
     * Switches the form to the buy side: it hides the existing-holdings rows and shows the
     * purchasing-power rows. Button backgrounds come from the theme index.
     */
    private void resetOrderForm() {
        buyButton.setVisibility(View.VISIBLE);
        sellButton.setVisibility(View.GONE);
        buyButton.setBackgroundResource(IconIds.buyButtonBackgrounds[Util.themeIndex]);
        sellButton.setBackgroundResource(IconIds.sellButtonBackgrounds[Util.themeIndex]);
        buyButton2.setSelected(true);
        layoutDescription.setSelected(false);
        buyLabel2.setSelected(true);
        sellLabel2.setSelected(false);
        isBuy = true;
        existingHoldingsTable.setVisibility(View.GONE);
        exchangeText.setVisibility(View.GONE);
        existingHoldingsLabel.setVisibility(View.GONE);
        existingHoldingsLotsText.setVisibility(View.GONE);

        buyRow.setVisibility(View.VISIBLE);
        balanceText.setVisibility(View.VISIBLE);
        total.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.VISIBLE);
        limitLabel.setVisibility(View.GONE);
        currencyText.setVisibility(View.GONE);
        existingHoldingsImage.setVisibility(View.VISIBLE);
        currencyLabelText.setVisibility(View.VISIBLE);
    }
	/**
	 * Holds the market names in marketIndex order; the market popup and the confirmation read them
	 * by index.
	 */
	private ArrayList<String> accountList;

	/**
	 * sideNames and marketCodes are parallel resource arrays: the order-type code at a position
	 * belongs to the type name at the same position.
	 */
	private String[] sideNames;
	private String[] marketCodes;

	private TextView buyLabel2;
	private TextView sellLabel2;
	private TextView totalCostText;
	private AutoResizeTextView descriptionText;
	private AutoResizeTextView total;
	private TextView quoteSourceText;
	private TextView advancedText;
	private ImageView buyMark;
	private ImageView sellMark2;

	private ImageView quantityAddBtn;

	private ImageView quantitySubBtn;
	private ImageView priceAddBtn;
	private ImageView priceSubBtn;
	private TextView topRightLabel;

	/**
	 * Runs for events 502 and 518. For the Hong Kong market it places the order, or first queries
	 * holdings on the sell side with a dtdc symbol. For other markets it goes through refreshData.
	 */
	public void loadQuotes() {
		if (isHkMarket()) {
			if (!isBuy && autoRefresh && !this.currencyCode.isEmpty()) {
				this.sendQueryRequest();
			} else {
				this.sendPlaceOrder();
			}
		} else {
			refreshData();
		}
	}

	/**
	 * An empty hook that onResponse calls after each quote update, so that subclasses can react.
	 */
	public void onQuoteUpdated(MarketStatusIntent quote) {
	}

	/**
	 * Builds the paged request that onResponse later routes by high part. Page 0 or 1 carries Hong
	 * Kong snapshots (the caller sets 332 or 420), page 2 Hong Kong streaming (parts 16,
	 * feed_message 1), page 3 the leave request (feed_message 5), page 4 China (the caller sets
	 * 328), page 5 or 8 US (52), page 6 US level 1 (800), page 7 symbol lookup (108) and page 9
	 * the dtdc search (812).
	 */
	@Override
	protected PairedFlagIntent createRequest(int page) {
		PairedFlagIntent request = new PairedFlagIntent();
		MainActivity activity = (MainActivity) getActivity();
		request.putExtra("language", intentData.getIntExtra("language", 2));
		request.setAction(BaseTradingFragment.TAG);
		switch (page) {
		case 0:
			// When the activity has no launch intent, the literal text "null" is sent as
			// member_id.
			request.putExtra("member_id", activity.hasLaunchIntent() ? activity.getUserSession().getStringExtra("member_id") : "null");
			request.putExtra("quality", 2);
			break;
		case 1:
			request.putExtra("quality", 4);
			break;
		case 2:
			request.setParts(16, 0);
			request.putExtra("quality", 3);
			// ten_depth is true only when currencyInfo exists and carries the flag.
			request.putExtra("ten_depth", (currencyInfo !=null && currencyInfo.getBooleanExtra("ten_depth",
					false)));
			request.putExtra("feed_message",1);
			break;
		case 3:
			request.setParts(16, 0);
			request.putExtra("quality", 3);
			request.putExtra("ten_depth", (currencyInfo !=null && currencyInfo.getBooleanExtra("ten_depth",
					false)));
			request.putExtra("feed_message",5);
			break;
		case 4:
			request.putExtra("quality", activity.hasShAccess() ? 0 : 2);
			break;
		case 5:
			request.setHighPart(52);
			request.putExtra("language", intentData.getIntExtra("language", 2));
			request.putExtra("member_id", activity.hasLaunchIntent() ? activity.getUserSession().getStringExtra("member_id") : "null");
			request.putExtra("quality", 2);
			break;
		case 6:
			request.setHighPart(800);
			request.putExtra("quality", 0);
			request.putExtra("language", intentData.getIntExtra("language", 2));
			break;
		case 7:
			request.setHighPart(108);
			request.putExtra("language", intentData.getIntExtra("language", 0));
			request.putExtra("category_id", "4");
			break;
		case 8:
			request.setHighPart(52);
			request.putExtra("language", intentData.getIntExtra("language", 2));
			request.putExtra("member_id", activity.hasLaunchIntent() ? activity.getUserSession().getStringExtra("member_id") : "null");
			request.putExtra("quality", 0);
			break;
		case 9:
			request.setHighPart(812);
			request.putExtra("language", intentData.getIntExtra("language", 0));
			request.putExtra("category_id", "4");
			break;
		// Any other page gets only the language and the action.
		default:
		}
		return request;
	}

	/**
	 * Inflates the order layout and binds every view field. Click listeners are attached later, in
	 * bindListeners.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_place_order, container, false);
		// buttons
		buyButton = (Button)view.findViewById(R.id.button_place_order_buy);
		sellButton = (Button)view.findViewById(R.id.button_place_order_sell);
		// texts
		codeText = (TextView) view.findViewById(R.id.text_view_input);
		descriptionText = (AutoResizeTextView) view.findViewById(R.id.text_view_desp);
		lastText = (TextView) view.findViewById(R.id.text_view_last);
		changeText =  (AutoResizeTextView) view.findViewById(R.id.text_view_change);
		highText = (TextView) view.findViewById(R.id.text_view_place_order_high);
		lowText = (TextView) view.findViewById(R.id.text_view_place_order_low);
		openText = (TextView) view.findViewById(R.id.text_view_place_order_open);
		prevCloseText = (TextView) view.findViewById(R.id.text_view_place_order_prev_cls);
		bidText = (TextView) view.findViewById(R.id.text_view_place_order_bid);
		askText = (TextView) view.findViewById(R.id.text_view_place_order_ask);
		currencyText = (TextView) view.findViewById(R.id.text_view_place_order_last_currency);
		priceInput = (AutoResizeTextView) view
				.findViewById(R.id.text_view_place_order_order_price);
		dayRangeText = (TextView) view.findViewById(R.id.text_view_place_order_order_price_currency);
		quantityInput = (AutoResizeTextView) view
				.findViewById(R.id.text_view_place_order_order_quantity);
		marketText = (TextView) view.findViewById(R.id.text_view_place_order_market);
		typeText = (TextView) view.findViewById(R.id.text_view_place_order_type);
		hintText = (TextView) view.findViewById(R.id.text_view_place_order_order_quantity_label);
		buyLabel2 = (TextView) view.findViewById(R.id.text_view_place_order_buy);
		sellLabel2 = (TextView) view.findViewById(R.id.text_view_place_order_sell);
		limitLabel = (TextView) view.findViewById(R.id.text_view_place_order_purchase_costs);
		accountText = (TextView) view
				.findViewById(R.id.text_view_place_order_purchase_costs_currency);
		totalCostText = (TextView) view
				.findViewById(R.id.text_view_place_order_purchase_costs_to_be_confirmed);
		marginText = (TextView) view.findViewById(R.id.text_view_real_time_update_1);
		highLimitText = (TextView) view.findViewById(R.id.text_view_real_time_update_2);
		total = (AutoResizeTextView) view
				.findViewById(R.id.text_view_place_order_total_purchasing_power);
		currencyLabelText = (TextView) view.findViewById(R.id.text_view_place_order_total_purchasing_power_currency);
		avgPriceText = (TextView) view
				.findViewById(R.id.text_view_place_order_can_purchase_up);
		balanceText = (TextView) view
				.findViewById(R.id.text_view_place_order_purchase_costs_label);
		topRightLabel = (TextView) view.findViewById(R.id.text_view_place_order_total_purchasing_power_label);
		existingHoldingsLabel = (TextView) view.findViewById(R.id.text_view_place_order_existing_holdings_label);
		exchangeText = (TextView) view.findViewById(R.id.text_view_place_order_existing_holdings);
		existingHoldingsLotsText = (TextView) view.findViewById(R.id.text_view_place_order_existing_holdings_lots);
		bidDelayText = (TextView) view.findViewById(R.id.text_view_place_order_bid_delay);
		askDelayText = (TextView) view.findViewById(R.id.text_view_place_order_ask_delay);
		accountIdText = (TextView) view.findViewById(R.id.text_view_place_order_account_id);
		quoteSourceText = (TextView) view.findViewById(R.id.text_view_real_time_update_label);
		refreshTimeText = (TextView)  view.findViewById(R.id.text_view_place_order_refresh_time);
		advancedText = (TextView) view.findViewById(R.id.text_view_request_by_method);
		// imageviews
		buyMark = (ImageView) view.findViewById(R.id.image_view_place_order_last_arrow);
		sellMark2 = (ImageView) view.findViewById(R.id.image_view_place_order_buy_tick);
		arrowIcon = (ImageView) view.findViewById(R.id.image_view_place_order_sell_tick);
		quantityAddBtn = (ImageView) view.findViewById(R.id.image_view_place_order_order_quantity_add);
		quantitySubBtn = (ImageView) view.findViewById(R.id.image_view_place_order_order_quantity_sub);
		priceAddBtn = (ImageView) view.findViewById(R.id.image_view_place_order_order_price_add);
		priceSubBtn = (ImageView) view.findViewById(R.id.image_view_place_order_order_price_sub);
		existingHoldingsImage = (ImageView) view.findViewById(R.id.image_view_place_order_existing_holdings);
		// layouts
		bottomPanel = (RelativeLayout) view.findViewById(R.id.layout_place_order_refresh);
		buyButton2 = (RelativeLayout) view
				.findViewById(R.id.layout_place_order_buy);
		layoutDescription = (RelativeLayout) view
				.findViewById(R.id.layout_place_order_sell);
		advancedLayout = (RelativeLayout) view.findViewById(R.id.layout_place_order_type);
		extraLayout = (RelativeLayout) view.findViewById(R.id.layout_place_order_market);

		buyRow = (RelativeLayout) view.findViewById(R.id.layout_place_order_purchasing_power_view);
		nonStreamingMessageLayout = (RelativeLayout) view.findViewById(R.id.layout_place_order_non_streaming_message);
		buttonRowLayout = (LinearLayout) view.findViewById(R.id.layout_place_order_usage);
		layoutTopRow = (LinearLayout) view.findViewById(R.id.layout_place_order_order_price);
		layoutBottomRow = (LinearLayout) view.findViewById(R.id.layout_place_order_order_quantity);
		detailLayout = (LinearLayout) view.findViewById(R.id.layout_place_order_total_purchasing_power_label);
		existingHoldingsTable = (TableLayout) view.findViewById(R.id.layout_place_order_existing_holdings);
		lastPriceLayout = (RelativeLayout) view.findViewById(R.id.layout_place_order_last);
		bidDelayLayout = (LinearLayout) view.findViewById(R.id.layout_place_order_bid_delay);
		askDelayLayout = (LinearLayout) view.findViewById(R.id.layout_place_order_ask_delay);
		// queues
		bidQueueView = (BidQueueView) view.findViewById(R.id.quote_item_place_order_bid);
		askQueueView = (AskQueueView) view.findViewById(R.id.quote_item_place_order_ask);
		lastUpIcon = view.findViewById(R.id.view_last_data_place_order_flash_green);
		lastDownIcon = view.findViewById(R.id.view_last_data_place_order_flash_red);
		bidUpIcon = view.findViewById(R.id.view_bid_data_flash_green);
		bidDownIcon = view.findViewById(R.id.view_bid_data_flash_red);
		askUpIcon = view.findViewById(R.id.view_ask_data_flash_green);
		askDownIcon = view.findViewById(R.id.view_ask_data_flash_red);
		disclaimerText = (TextView) view.findViewById(R.id.text_view_indices_bar_disclaimer);
		purchasingPowerHelpButton = (ImageView) view.findViewById(R.id.image_view_place_order_purchasing_power_question_btn);
		return view;
	}

	/**
	 * Buy orders that are not market orders first check the cash balance through
	 * sendAccountRequest. Market orders ("O") and all sell orders go straight to the confirmation.
	 */
	public void refreshData() {
		if (isBuy) {
			if (marketCode.equalsIgnoreCase("O")) {
				showTradingConfirm();
			} else {
				sendAccountRequest();
			}
		} else {
			showTradingConfirm();
		}
	}

	@Override
	protected void initViews(View view) {
		// data_update_mode defaults to 1, which enables the bid and ask coloring.
		int dataMode = intentData.getIntExtra("data_update_mode", 1);
		bidAskColorEnabled = dataMode == 1;

		// The order of these entries defines marketIndex: 0 uses the hk string and 5 the us
		// string, with the four others in between.
		accountList = new ArrayList<String>() {
			{
				add(getString(R.string.place_order_market_hk));
				add(getString(R.string.place_order_market_mamk));
				add(getString(R.string.place_order_market_shb));
				add(getString(R.string.place_order_market_szmk));
				add(getString(R.string.place_order_market_szb));
				add(getString(R.string.place_order_market_us));
	        }
	    };

		sideNames = getResources().getStringArray(R.array.enterprise_iasia_trading_type);
		marketCodes = getResources().getStringArray(R.array.enterprise_iasia_trading_type_symbol);

		availableTradingTypes = new ArrayList<>();
		orderTypeList = new ArrayList<>();
		currentQuote = null;
		tradingTypeIndex = 0;
		// For a logged-in user, aa5 must be exactly five characters, or no type is enabled.
		// Example: "YNSYN" enables the names at positions 0, 2 and 3, and orderTypeList becomes N,
		// Y, N.
		if (super.isLoggedIn()) {
			Intent intent = (PlainIntentE) intentData.getParcelableExtra("aa01");
			if (!intent.getStringExtra("aa5").isEmpty()) {
				char[] aa5Array = intent.getStringExtra("aa5").toCharArray();
				if (aa5Array.length == 5) {
					// 'Y' and 'S' both enable the trading type at the same position
					for (int i = 0; i < sideNames.length; i++) {
						if (aa5Array[i] == 'Y' || aa5Array[i] == 'S') {
							this.availableTradingTypes.add(sideNames[i]);
							if ((aa5Array[i]) == 'S') {
								orderTypeList.add("Y");
							} else {
								orderTypeList.add("N");
							}
						}
					}
				}
			}
		} else {
			// Without a login, every type name is offered after the login prompt.
			Util.showSuccessFailSimple(getChildFragmentManager(), "Login first", false, null);
			this.availableTradingTypes.addAll(Arrays.asList(this.sideNames));
		}
	}

	/**
	 * Access levels are read only when there is both a trading session and a launch intent;
	 * otherwise they keep their default of 0. mAccessLevel mirrors the Hong Kong level for the
	 * queue fillers.
	 */
	@Override
	public void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = (MainActivity) getActivity();
		if (activity.hasTradingSession() && activity.hasLaunchIntent()) {
			this.accessLevel = activity.getUserSession().getIntExtra("access_level", 0);
			this.accessLevelSh = activity.getUserSession().getIntExtra("access_level_sh", 0);
			this.accessLevelSz = activity.getUserSession().getIntExtra("access_level_sz", 0);
			this.accessLevelUs = activity.getUserSession().getIntExtra("access_level_us", 0);
			this.mAccessLevel = this.accessLevel;
		}
	}

	/**
	 * Starts on market 0 with type index 1 and marketCodes[1], so at least two types must have
	 * been enabled in initViews. It then attaches this fragment as the click listener of every
	 * interactive view.
	 */
	@Override
	protected void bindListeners(View view) {
		MainActivity activity = (MainActivity) getActivity();

		marketIndex = 0;
		marketCode = marketCodes[1];
		typeIndex = orderSideIndex = 1;

		marketText.setText(accountList.get(marketIndex));
		typeText.setText(this.availableTradingTypes.get(typeIndex));
		updateTabVisibility();

		lastText.setOnClickListener(this);
		highText.setOnClickListener(this);
		lowText.setOnClickListener(this);
		openText.setOnClickListener(this);
		prevCloseText.setOnClickListener(this);

		extraLayout.setOnClickListener(this);
		advancedLayout.setOnClickListener(this);
		buyButton2.setOnClickListener(this);
		layoutDescription.setOnClickListener(this);
		layoutTopRow.setOnClickListener(this);
		layoutBottomRow.setOnClickListener(this);
		bottomPanel.setOnClickListener(this);
		lastPriceLayout.setOnClickListener(this);
		bidDelayLayout.setOnClickListener(this);
		askDelayLayout.setOnClickListener(this);
		disclaimerText.setOnClickListener(this);
		codeText.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		sellButton.setOnClickListener(this);

		quantityAddBtn.setOnClickListener(this);
		quantitySubBtn.setOnClickListener(this);
		priceAddBtn.setOnClickListener(this);
		priceSubBtn.setOnClickListener(this);
		existingHoldingsImage.setOnClickListener(this);
		purchasingPowerHelpButton.setOnClickListener(this);

		// The spread table must be loaded before the price step buttons can change the price.
		if (!SpreadManager.getInstance().isLoaded()) {
			SpreadManager.getInstance().ensureLoaded();
		}
		popupView = new CmsPopupHandler(getActivity(), view.findViewById(R.id.view_popup), this);
	}

    /**
     * Handles dialog and event ids. Event 500 sends the place-order request and 501 clears the
     * stored symbol text. 502 may store the clicked text, then loads quotes, unless the
     * client-type check shows the reminder on market 0. 517 opens page 501 and 518 loads quotes.
     */
    @Override
    public void onEventClick(int eventId, View view) {
        switch (eventId) {
            case 500:
                sendPlaceOrderRequest();
                lastMessage = "";
				break;
            case 501:
                lastMessage = "";
                break;
			case 502:
				if(((PlainIntentE) intentData.getParcelableExtra("aa01")).getBooleanExtra("aa7", false)) {
					lastMessage = ((TextView) view).getText().toString();
				}

				String clientType = this.intentData.getStringExtra("hkidr_client_type");
				String boolAgree = this.intentData.getStringExtra("hkidr_agree");
				if(clientType != null && boolAgree != null && boolAgree.equalsIgnoreCase("N") && (clientType.equalsIgnoreCase("I") || clientType.equalsIgnoreCase("J"))) {
					if(getActivity() != null && marketIndex == 0) {
						Util.showPlaceOrderReminder(getActivity().getSupportFragmentManager());
						break;
					}
					loadQuotes();
					break;
				}
				loadQuotes();
				break;
			case 517:
				((MainActivity) getActivity()).openPage(501);
				break;
			case 518:
				loadQuotes();
				break;
            default:
                super.onEventClick(eventId, view);
                break;
		}
	}

	/**
	 * Sends request 552, whose reply goes to quoteListener. The symbol field carries the US
	 * symbol, or the absolute entered code, together with the market group and an exchange label
	 * chosen by marketIndex.
	 */
	public void updateQuotes() {
		if(getActivity() != null) {
			Intent intent = (PlainIntentE) intentData.getParcelableExtra("aa01");
			Request request = super.getApiClient().createRequest(quoteListener);
			request.put(54, intent.getStringExtra("aa6"));
			request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
			if(isUsMarket()) {
				request.put(635, this.currentSymbol);
			} else {
				// The absolute value is used because Shenzhen codes may be held as negative
				// numbers.
				request.put(635, Math.abs(this.fallbackCode));
			}
			String market = "";
			String exchangeCode = "";
			switch (marketIndex) {
				case 0:
				exchangeCode = "HKEX";
				market = "HK";
				break;
				case 1:
				case 3:
				exchangeCode = "MAMK";
				market = "CN";
				break;
				case 2:
				exchangeCode = "SHAN";
				market = "CN";
				break;
				case 4:
				exchangeCode = "SHEN";
				market = "CN";
				break;
				case 5:
				exchangeCode = "NYSE";
				market = "US";
				break;
			}
			request.put(636, market);
			request.put(637, exchangeCode);

			super.sendRequest((short) 552, request);
		}
	}
	private TextView infoText;
	private AutoResizeTextView nameText;
	private TextView detailText;
	private double totalPrice = 1.0;

	// endregion

	// =========================================================================
	// region Runnable
	// =========================================================================

	private Runnable usQuotePollTask = new Runnable() {
		@Override
		public void run() {
			pollUsQuote();
			refreshHandler.postDelayed(usQuotePollTask, 3000L);
		}
	};

	// endregion

	@Override
	public String formatValue(String value) {
		switch(focusedField) {
			case R.id.layout_place_order_order_price :
				if (!value.equals("")) {
					try {
						BigDecimal decimalPrice = new BigDecimal(value);
						int scale = Math.max(0, decimalPrice.stripTrailingZeros().scale());

						if(scale > 3){
							value = decimalPrice.setScale(3, 4).toString();
						}else {
							value = decimalPrice.toString();
						}
					} catch (Exception ex) {
						Util.logException(ex);
					}
					fallbackPrice = value;
					priceInput.setText(value);
				}
				break;
			case R.id.layout_place_order_order_quantity:
				// Without a quote, or on the US market, any quantity is written. Otherwise an
				// empty value, or one equal to lotSize, leaves the field as it was.
				if ((currentQuote == null || isUsMarket())) {
					quantityInput.setText(value);
				} else if (Util.parseDoubleSafe(value) != lotSize && !value.equals("") && currentQuote != null) {
					quantityInput.setText(value);

				}
				break;
		}
		calculateOrderTotal();
		calculateQuantityForAmount();
		return value;
	}

	@Override
	public boolean onSearch(String text) {
		// Always accepts the search text.
		return true;
	}

	/**
	 * Clears autoRefresh and the dtdc symbol, then sends the page-9 search for the code with
	 * market_id 1. The reply under high part 812 refills currencyCode.
	 */
	public void searchSymbol(String code) {
		autoRefresh = false;
		currencyCode = "";
		ArrayList<String> list = new ArrayList<String>();
		list.add(code);
		PairedFlagIntent request = getRequest(9);
		request.putExtra("keyword", list);
		request.putExtra("market_id", 1);
		MainActivity activity = (MainActivity) getActivity();
		activity.sendRequest(request, this);
		activity.showLoadingDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_view_indices_bar_disclaimer:
			((MainActivity) getActivity()).showDisclaimer();
			break;
		// The picker uses a numeric pad outside the US market, with 5 digits for Hong Kong codes
		// and 6 for others.
		case R.id.text_view_input:
			focusedField = R.id.text_view_input;
			if (!isUsMarket()) {
				((MainActivity) getActivity()).showPickerDialog(codeText, this, isHkMarket() ? 5 : 6, isChinaMarket(), StockInputDialogFragment.InputMode.NUMBER);
			} else {
				((MainActivity) getActivity()).showPickerDialog(codeText, this, isHkMarket() ? 5 : 6, isChinaMarket(), StockInputDialogFragment.InputMode.DEFAULT);
			}
			break;
		case R.id.layout_place_order_type:
			pendingPopupField = R.id.layout_place_order_type;
			popupView.setItems(availableTradingTypes);
			// The popup is anchored to the type row, with the current type preselected;
			// onItemClick reads the choice.
			popupView.showAnchoredTo(advancedLayout, 0, typeIndex);
			break;
		case R.id.layout_place_order_market:
			pendingPopupField = R.id.layout_place_order_market;
			popupView.setItems(accountList);
			popupView.showAnchoredTo(extraLayout, 1, marketIndex);
			break;
		case R.id.layout_place_order_order_quantity:
			focusedField = R.id.layout_place_order_order_quantity;
			((MainActivity) getActivity()).showTipDialog(quantityInput, this, false, true, "", false);
			break;
		case R.id.image_view_place_order_purchasing_power_question_btn:
			Util.showPopupMessage(getChildFragmentManager(), getString(R.string.cms_place_order_purchasing_power_popup_message), "");
            break;
		// The price pad does not open when typeIndex is 4.
		case R.id.layout_place_order_order_price:
			focusedField = R.id.layout_place_order_order_price;
			if (typeIndex != 4)	{
				((MainActivity) getActivity()).showTipDialog(priceInput, this, true, true, "", false);
			}
			break;
		// Both order buttons run the same checks, and only a fully valid form goes on to the
		// trading password check.
		case R.id.button_place_order_buy:
		case R.id.button_place_order_sell:
			if (validateOrderInput()) {
				super.checkTradingPassword();
			}
			break;
		// A tap on bid or ask copies that price into the input while the price row is editable.
		// fallbackPrice takes the value even for market orders.
		case R.id.layout_place_order_bid_delay:
			if (currentQuote != null) {
				if (layoutTopRow.isEnabled())	priceInput.setText(bidText.getText().toString());
				fallbackPrice = bidText.getText().toString();
				calculateOrderTotal();
			}
			break;
		case R.id.layout_place_order_ask_delay:
			if (currentQuote != null) {
				if (layoutTopRow.isEnabled())	priceInput.setText(askText.getText().toString());
				fallbackPrice = askText.getText().toString();
				calculateOrderTotal();
			}
			break;
		case R.id.text_view_last:
		case R.id.text_view_place_order_open:
		case R.id.text_view_place_order_high:
		case R.id.text_view_place_order_low:
		case R.id.text_view_place_order_prev_cls:
			if (currentQuote != null) {
				TextView textView = (TextView) v;
				if (layoutTopRow.isEnabled())	priceInput.setText(textView.getText().toString());
				fallbackPrice = textView.getText().toString();
				calculateOrderTotal();
			}

			break;
		// If the current type is flagged "Y" (from 'S'), the buy tab restores the type at
		// orderSideIndex and its marketCode before switching the form to buy.
		case R.id.layout_place_order_buy:
			if (orderTypeList != null && orderTypeList.size() > 0 && orderTypeList.get(typeIndex).equalsIgnoreCase("Y")) {
				typeIndex = orderSideIndex;
				for (int i = 0; i < sideNames.length; i++) {
					if (availableTradingTypes.get(typeIndex).equals(sideNames[i])) {
						marketCode = marketCodes[i];
						break;
					}
				}
				typeText.setText(availableTradingTypes.get(typeIndex));

			}
			resetOrderForm();
			updatePriceEditable();
			calculateOrderTotal();
			break;
		case R.id.layout_place_order_sell:
			selectSellMode();
			calculateOrderTotal();
			// Switching to sell warns only when a dtdc symbol is known and autoRefresh is on.
			if (!currencyCode.isEmpty() && autoRefresh) {
				showDtdcWarning();
			}
			break;
		case R.id.image_view_place_order_order_price_add:
		case R.id.image_view_place_order_order_price_sub: {
			// Price steps use the spread from the table for the current code and direction. When
			// typeIndex is 4, when no quote is loaded, or when the price is empty or not positive,
			// nothing changes.
			if (SpreadManager.getInstance().isLoaded() == true && typeIndex != 4) {
				String priceText = priceInput.getText().toString();
				double spread = 0;
				double priceTxtNum;
				if (!priceText.equals("") && currentQuote != null) {
					spread = SpreadManager.getInstance().getSpread(v.getId() == R.id.image_view_place_order_order_price_sub, formatCode(currentQuote), Util.parseDoubleSafe(priceText));
					if (Util.parseDoubleSafe(priceText) > 0) {
						if (v.getId() == R.id.image_view_place_order_order_price_add) {
						priceTxtNum = 0;
						try {
							priceTxtNum = Util.roundToTickSizeText(priceText, "" + spread, true);
						} catch (Exception e) {
							Util.logException(e);
						}
						// A rounding result of 0, including one from a caught exception, leaves
						// the price text unchanged, but the totals are still recomputed.
						if (priceTxtNum != 0) {
							priceInput.setText(Util.formatNumberSigned(priceTxtNum, 1, true, 3));
						}
						fallbackPrice = priceInput.getText().toString();
						calculateOrderTotal();
						calculateQuantityForAmount();
					} else {
						// A step down happens only if at least 0.01 remains: 0.011 with spread
						// 0.001 leaves 0.010 and is allowed, while 0.010 would leave 0.009 and is
						// refused.
						if (Util.parseDoubleSafe(priceText) - spread >= 0.01) {
							priceTxtNum = 0;
							try {
								priceTxtNum = Util.roundToTickSizeText(priceText, "" + spread, false);
							} catch (Exception e) {
								Util.logException(e);
							}
							if (priceTxtNum != 0) {
								priceInput.setText(Util.formatNumberSigned(priceTxtNum, 1, true, 3));
							}
							fallbackPrice = priceInput.getText().toString();
							calculateOrderTotal();
							calculateQuantityForAmount();
						}
					}
					}
				}
			}
		}
		break;
		case R.id.image_view_place_order_order_quantity_add: {
			String quantityText = quantityInput.getText().toString().replaceAll(",", "");
			if (!quantityText.equals("") && currentQuote != null) {
				double count = 0;
				try {
					// The quantity moves up by board lots of lotSize; a result of 0 leaves the
					// text unchanged.
					count = Util.roundToTickSizeText(quantityText, "" + lotSize, true);
				} catch (Exception e) {
					Util.logException(e);
				}
				if (count != 0) {
					quantityInput.setText(AppConfig.integerFormat.format(count));
				}
				calculateOrderTotal();
			}

		}
		break;
		case R.id.image_view_place_order_order_quantity_sub: {
			String quantityText = quantityInput.getText().toString().replaceAll(",", "");
			if (!quantityText.equals("") && currentQuote != null) {
				double count = 0;
				try {
					// Math.max keeps the result at one lot or more, so stepping down from a single
					// lot stays at lotSize.
					count = Math.max(lotSize, Util.roundToTickSizeText(quantityText, "" + lotSize, false));
				} catch (Exception e) {
					Util.logException(e);
				}
				if (count != 0) {
					quantityInput.setText(AppConfig.integerFormat.format(count));
				}
				calculateOrderTotal();
			}

		}
		break;
		case R.id.layout_place_order_refresh:
			// Refresh reloads the loaded code. For the US market it does nothing when the quote's
			// market_id is -1, since that symbol has no quote data.
			if (currentQuote != null) {
			if (isUsMarket()) {
				if (currentQuote.getIntExtra("market_id", 0) == -1) {
					return;
				}
				requestUsQuote(currentSymbol);
            } else {
                submitOrder(tradingTypeIndex);
            }
            }
            break;
		case R.id.image_view_place_order_existing_holdings:
			// The holdings dialog needs a loaded quote; otherwise the symbol-missing error is
			// shown.
			if(currentQuote != null)
				showExistingHoldings();
				else{
					Util.showSuccessFailSimple(getChildFragmentManager(),
							getString(R.string.cms_place_order_error_symbol_is_not_inputted), false, null);
				}
			break;
		}
	}

	/**
	 * Applies a choice from the open popup. A market choice goes to setMarket. A type choice
	 * updates typeIndex, marketCode, the total labels and the price editability.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
		PlainIntentE brokerRequest = intentData.getParcelableExtra("aa01");
		switch(pendingPopupField) {
			case R.id.layout_place_order_market:
				popupView.hide();
				setMarket(position);
				break;
			case R.id.layout_place_order_type:
				popupView.hide();
				typeIndex = position;
				for (int i = 0; i < sideNames.length; i++) {
					if (availableTradingTypes.get(typeIndex).equals(sideNames[i])) {
						marketCode = marketCodes[i];
						break;
					}
				}
				typeText.setText(availableTradingTypes.get(typeIndex));
				// A limit type shows the total row; a market type shows the to-be-confirmed text
				// and switches to sell when the type is flagged "Y".
				if (!isMarketOrder()) {
					limitLabel.setVisibility(View.VISIBLE);
					accountText.setVisibility(View.VISIBLE);
					totalCostText.setVisibility(View.GONE);
				} else {
					if (orderTypeList != null && orderTypeList.size() > 0 && orderTypeList.get(typeIndex).equalsIgnoreCase("Y")) {
						selectSellMode();
					}
					limitLabel.setVisibility(View.GONE);
					accountText.setVisibility(View.GONE);
					totalCostText.setVisibility(View.VISIBLE);
				}
				updatePriceEditable();
				break;
		}
	}

	/**
	 * Before pausing, releases the live feeds: the Hong Kong level-3 leave request, the China
	 * stream and the US polling. It also hides the popup and dismisses the confirmation.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isHkMarket()) {
			if (accessLevel == 3 && currentQuote != null) {
				openStockDetail(tradingTypeIndex);
			}
		}
		popupView.hide();
		if(parentFragment!=null){
			parentFragment.dismissAllowingStateLoss();
		}
		if (equivalentHelper != null) {
			equivalentHelper.disconnect();
			equivalentHelper = null;
		}

		if (isUsMarket()) {
			if (accessLevelUs == 3) {
				isRefreshing = false;
				refreshHandler.removeCallbacks(usQuotePollTask);
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		String earnedBrokerage = intentData.getStringExtra("cms_brokerage");
		long earnedBrokerageTime = intentData.getLongExtra("cms_brokerage_save_date_time", 0);
		// Reload the brokerage table when it is missing or was saved on an earlier day
		if(earnedBrokerage!= null && !earnedBrokerage.isEmpty()){
			if(earnedBrokerageTime != 0) {
				Calendar currentTime = Calendar.getInstance();
				Calendar savedTime = Calendar.getInstance();
				savedTime.setTimeInMillis(earnedBrokerageTime);
				// The day gap is estimated as the year difference times 365 plus the day-of-year
				// difference. Saved on day 365 and opened on day 1 of the next year gives 365 −
				// 364 = 1, so the table is reloaded.
				int diffDays = currentTime.get(Calendar.YEAR) - savedTime.get(Calendar.YEAR);
				int year = diffDays * 365;
				int dayOfYear = currentTime.get(Calendar.DAY_OF_YEAR) - savedTime.get(Calendar.DAY_OF_YEAR);
				int totalDays = dayOfYear + year;
				if (totalDays > 0) {
					new Thread(this::loadBrokerage).start();
				}
			}else if( earnedBrokerageTime == 0){
				new Thread(this::loadBrokerage).start();
			}
		}else{
			new Thread(this::loadBrokerage).start();
		}
		if (super.isLoggedIn()) {
			PlainIntentE brokerRequest = intentData.getParcelableExtra("aa01");
			accountIdText.setText(brokerRequest.getStringExtra("aa0"));
		}
		MWinnerApplication marketDataModule = (MWinnerApplication) activity.getApplication();

		// With no arguments and no pending bundle, the current market is loaded and its first
		// quote is chosen by the access level.
		if(getArguments()==null && marketDataModule.getPendingBundle()==null) {
			setMarket(marketIndex);
			if (isHkMarket()) {
				if (accessLevel == 1 ) {
					if (fallbackCode == 0) {
						requestInitialQuote();
					} else {
						submitOrder(0);
					}
				}
				if (accessLevel == 3) {
					if (fallbackCode != 0) {
						submitOrder(fallbackCode);
					}
				}
			}
			if (isChinaMarket()) {
				if (accessLevel == 3) {
					if (fallbackCode != 0) {
						submitOrder(fallbackCode);
					}
				}
			}
			if (isUsMarket()) {
				if (accessLevelUs == 1) {
					if (lastMessage.isEmpty()) {
						requestInitialQuote();
					} else {
						requestSymbolLookup(lastMessage);
					}
				}
			}
		}
		else {
			// The bundle from the arguments is kept in the application until it is consumed, so a
			// recreated fragment can still read it.
			Bundle bundle = null;
			if(getArguments()!=null) {

				bundle = getArguments();
				marketDataModule.setPendingBundle(bundle);

			}else{
				bundle = marketDataModule.getPendingBundle();
			}
				setMarket(bundle.getInt("market_position",0));
			Boolean isBuy = bundle.getBoolean("is_buy",true);
			// performClick runs the tab's full click handler, so the side, the form and the totals
			// are set the same way as for a user tap.
			if(isBuy){
				buyButton2.performClick();
			}else{
				layoutDescription.performClick();
			}

			if (!isUsMarket()) {
				// A missing code gives -1; the code is loaded, and for Hong Kong it is also
				// searched for a dtdc symbol.
				fallbackCode = bundle.getInt("code", -1);
				submitOrder(fallbackCode);
				setArguments(null);
				if (isHkMarket()) {
					searchSymbol(String.valueOf(fallbackCode));
				}
			} else {
				lastMessage = bundle.getString("code");
				requestSymbolLookup(lastMessage);
				setArguments(null);
			}
			// Both branches clear the arguments first, so the pending bundle is cleared here once
			// it has been used.
			if (getArguments() == null) {
				marketDataModule.setPendingBundle(null);
			}
		}
	}

	// =========================================================================
	// region StreamListener
	// =========================================================================

	@Override
	public void onStreamingData(Response message) {
		// Streaming messages with a body are handed to onResponse on the UI thread, the same route
		// as request replies.
		ArrayList<?> quoteList = message.getParcelableArrayListExtra("body");
		if (quoteList != null) {
			getActivity().runOnUiThread(() -> handleQuoteMessage(message));
		}
	}

	// endregion

	// =========================================================================
	// region Networking
	// =========================================================================

	public void requestSymbolLookup(String code) {
		PairedFlagIntent request = getRequest(7);
		request.putExtra("keyword", code);
		request.putExtra("market_id", 7);
		MainActivity activity = (MainActivity) getActivity();
		activity.sendRequest(request, this);
		activity.showLoadingDialog();
	}

	/**
	 * Runs off the UI thread. It downloads the brokerage JSON and checks that it parses before
	 * storing the text and the save time in intentData and in settings. Any failure is only
	 * logged, and the reader and the connection are closed in every case.
	 */
	public void loadBrokerage() {
		StringBuffer chaine = new StringBuffer("");
		URL url;
		HttpsURLConnection urlConnection = null;
		BufferedReader bufferedReader = null;
		try {
			// the data host setting sends the request to this machine (NetUtil.DATA_HOST_TLS)
			url = new URL(NetUtil.localHttpsUrl(AppConfig.activeConfig + "/brokerage.json"));
			urlConnection = (HttpsURLConnection) url.openConnection();
			// A null content type means nothing is read or saved.
			if (urlConnection.getContentType() != null) {
				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String ligne;
				while ((ligne = bufferedReader.readLine()) != null) {
					chaine.append(ligne);
				}
				String jsonStringData = chaine.toString();
				// The parse is only a check: malformed text throws here, before anything is saved.
				new JSONObject(jsonStringData);
				Util.logMessage(TAG, jsonStringData);
				intentData.putExtra("cms_brokerage", jsonStringData);
				AppSettingsStore.saveCmsBrokerage(getActivity(),intentData);
				intentData.putExtra("cms_brokerage_save_date_time", Calendar.getInstance().getTimeInMillis());
				AppSettingsStore.saveCmsBrokerageSaveDateTime(getActivity(),intentData);
			}
		} catch (Exception ex) {
			Util.logMessage(TAG, "Brokerage json Error"
			);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception ignored) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Sends the page-8 quote request for the current symbol in upper case; its reply is handled
	 * under high part 52.
	 */
	public void pollUsQuote() {
		MainActivity activity = (MainActivity) getActivity();
		PairedFlagIntent request = getRequest(8);
		request.putExtra("us_quote", Util.identityText(currentSymbol.toUpperCase()));
		((MainActivity)getActivity()).sendRequest(request, this);
	}

	// endregion

	// =========================================================================
	// region Market
	// =========================================================================

	public void setMarket(int index) {
		if (isHkMarket()) {
			if (accessLevel == 3 && currentQuote != null) {
				openStockDetail(tradingTypeIndex);
			}
		}

		if (isChinaMarket()) {
			if (accessLevelSh == 3 && currentQuote != null) {
				if (equivalentHelper != null) {
					equivalentHelper.disconnect();

					equivalentHelper = null;
				}
			}
		}

		if (isUsMarket()) {
			if (accessLevelUs == 3) {
				if (isRefreshing) {
					isRefreshing = false;
					refreshHandler.removeCallbacks(usQuotePollTask);
				}
			}
		}
		PlainIntentE brokerRequest = intentData.getParcelableExtra("aa01");
		marketText.setText(accountList.get(index));
		if (index != marketIndex) {
			marketIndex = index;
			updateTabVisibility();
			availableTradingTypes.clear();
			orderTypeList.clear();
			// The Hong Kong market reads all five type flags, and every other market only reads
			// flag 0. Example: "SYNNN" on the US market enables only the first type, with
			// orderTypeList ["Y"].
			if (!brokerRequest.getStringExtra("aa5").isEmpty()) {
				// Each flag enables the trading type at the same position; 'S' also marks it in orderTypeList
				char[] switchValue = brokerRequest.getStringExtra("aa5").toCharArray();
				if (marketIndex == 0) {
					if (switchValue.length == 5) {
						for (int i = 0; i < sideNames.length; i++) {
							if (switchValue[i] == 'Y' || switchValue[i] == 'S') {
								availableTradingTypes.add(sideNames[i]);
								if (switchValue[i] == 'S') {
									orderTypeList.add("Y");
								} else {
									orderTypeList.add("N");
								}
							}
						}
					}
					// The default type is index 1 for Hong Kong and 0 elsewhere; orderSideIndex
					// keeps it for the buy tab.
					typeIndex = 1;
					if (accessLevel == 1 && isHkMarket()) {
						requestInitialQuote();
					}
				} else if (marketIndex == 5) {
					if (switchValue[0] == 'Y' || switchValue[0] == 'S') {
						availableTradingTypes.add(sideNames[0]);
						if (switchValue[0] == 'S') {
							orderTypeList.add("Y");
						} else {
							orderTypeList.add("N");
						}
					}
					typeIndex = 0;
					refreshTimeText.setText("");
					if (accessLevelUs == 1 && isUsMarket()) {
						requestInitialQuote();
					}
				} else {
					if (switchValue[0] == 'Y' || switchValue[0] == 'S') {
						availableTradingTypes.add(sideNames[0]);
						if (switchValue[0] == 'S') {
							orderTypeList.add("Y");
						} else {
							orderTypeList.add("N");
						}
					}
					typeIndex = 0;
					refreshTimeText.setText("");
				}
				orderSideIndex = typeIndex;
			}
			for (int i = 0; i < sideNames.length; i++) {
				if (availableTradingTypes.get(typeIndex).equals(sideNames[i])) {
					marketCode = marketCodes[i];
					break;
				}
			}
			// After a market change, the whole form and both queues are cleared.
			resetOrderForm2();
		}
	}

	// endregion

	// =========================================================================
	// region Order Action
	// =========================================================================


	protected void showExistingHoldings(){
		if(holdingsDialog == null){
			holdingsDialog = new ExistingHoldingsDialog();
		}
		if(isUsMarket()){

			holdingsDialog.setHoldings(codeText.getText().toString() + " " + descriptionText.getText().toString(),
					AppConfig.integerFormat.format(holdingQuantity),
					accountList.get(marketIndex));

			holdingsDialog.show(getChildFragmentManager(), "ExistingHoldingsDialog");
		}else {
			holdingsDialog.setHoldings(Util.formatNumberNoGrouping(currentQuote.getIntExtra("code", 0), isHkMarket() ? 5 : 6, false) + " " + currentQuote.getStringExtra("desp"),
					AppConfig.integerFormat.format(holdingQuantity),
					accountList.get(marketIndex));

			holdingsDialog.show(getChildFragmentManager(), "ExistingHoldingsDialog");
		}
	}

    /**
     * Shows how many shares the purchasing power buys at the current price, rounded down to whole
     * board lots. Only the fee ratios are used, with no minimums. Example: price 10 with fee
     * ratios summing to 0.001 costs 10.01 a share, and power 100,000 gives 9,990 shares, which
     * becomes 9,900 with a lot of 100.
     */
    private void calculateQuantityForAmount() {
        String price = priceInput.getText().toString().replace(",", "");
        String qty = total.getText().toString().replace(",", "");
        if (qty.isEmpty() || price.isEmpty()) {
            return;
        }
        BigDecimal brokerage = BigDecimal.ZERO;
        BigDecimal stampDuty = BigDecimal.ZERO;
        BigDecimal clearingFee = BigDecimal.ZERO;
        BigDecimal transactionLevy = BigDecimal.ZERO;
        BigDecimal securitiesManagementFee = BigDecimal.ZERO;
        BigDecimal transferFee = BigDecimal.ZERO;
        BigDecimal handlingFee = BigDecimal.ZERO;
        BigDecimal frcLevy = BigDecimal.ZERO;
        BigDecimal settlementFee = BigDecimal.ZERO;
        // Fee ratios read before a JSON error are kept; every matching exchange entry is applied in turn.
        switch (marketIndex) {
            case 1:
            case 3:
                // A code that pads to six digits starting with 5 or 1 uses the ETF table; for
                // example 510300 does, while 600000 uses the plain one.
                if (String.format("%06d", tradingTypeIndex).startsWith("5") || String.format("%06d", tradingTypeIndex).startsWith("1")) {
                    try {
                        JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                        for (int i = 0; i < tradingFeeArray.length(); i++) {
                            JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                            if (tradingFee.getString("exch_code").equalsIgnoreCase("ETF_MAMK")) {
                                JSONArray array = tradingFee.optJSONArray("item");
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject item = array.optJSONObject(j);
                                    switch (item.getString("id").toLowerCase()) {
                                        case "brokerage":
                                            brokerage = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "stamp_duty":
                                            // Stamp duty counts only on the sell side in this
                                            // table.
                                            if (!isBuy)
                                                stampDuty = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "handling_fee":
                                            handlingFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "securities_management_fee":
                                            securitiesManagementFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "transfer_fee_chinaclear":
                                            transferFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "transfer_fee_hkcss":
                                            // The hkcss transfer ratio is carried in
                                            // transactionLevy so that it joins the sum.
                                            transactionLevy = new BigDecimal(item.getString("ratio"));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\nhandling_fee : " + handlingFee + "\nsecurities_management_fee : " + securitiesManagementFee + "\ntransfer_fee : " + transferFee + ", " + transactionLevy);
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    try {
                        JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                        for (int i = 0; i < tradingFeeArray.length(); i++) {
                            JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                            if (tradingFee.getString("exch_code").equalsIgnoreCase("MAMK")) {
                                JSONArray array = tradingFee.optJSONArray("item");
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject item = array.optJSONObject(j);
                                    switch (item.getString("id").toLowerCase()) {
                                        case "brokerage":
                                            brokerage = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "stamp_duty":
                                            if (!isBuy)
                                                stampDuty = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "handling_fee":
                                            handlingFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "securities_management_fee":
                                            securitiesManagementFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "transfer_fee":
                                            transferFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\nhandling_fee : " + handlingFee + "\nsecurities_management_fee : " + securitiesManagementFee + "\ntransfer_fee : " + transferFee);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                break;
            case 2:
                try {
                    JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                    for (int i = 0; i < tradingFeeArray.length(); i++) {
                        JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                        if (tradingFee.getString("exch_code").equalsIgnoreCase("SHAN")) {
                            JSONArray array = tradingFee.optJSONArray("item");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                switch (item.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        brokerage = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "stamp_duty":
                                        if (!isBuy)
                                            stampDuty = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "clearing_fee":
                                        clearingFee = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "transaction_levy":
                                        transactionLevy = new BigDecimal(item.getString("ratio"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\nclearing_fee : " + clearingFee + "\ntransaction_levy : " + transactionLevy);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
            case 4:
                try {
                    JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                    for (int i = 0; i < tradingFeeArray.length(); i++) {
                        JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                        if (tradingFee.getString("exch_code").equalsIgnoreCase("SHEN")) {
                            JSONArray array = tradingFee.optJSONArray("item");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                switch (item.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        brokerage = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "stamp_duty":
                                        if (!isBuy)
                                            stampDuty = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "clearing_fee":
                                        clearingFee = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "transaction_levy":
                                        transactionLevy = new BigDecimal(item.getString("ratio"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\nclearing_fee : " + clearingFee + "\ntransaction_levy : " + transactionLevy);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
            case 5:
                try {
                    JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                    for (int i = 0; i < tradingFeeArray.length(); i++) {
                        JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                        if (tradingFee.getString("exch_code").equalsIgnoreCase("USA")) {
                            JSONArray array = tradingFee.optJSONArray("item");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                switch (item.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        brokerage = new BigDecimal(item.getString("ratio"));
                                        break;
                                    // The US sec_fee ratio is carried in stampDuty and also counts
                                    // only on the sell side.
                                    case "sec_fee":
                                        if (!isBuy)
                                            stampDuty = new BigDecimal(item.getString("ratio"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nsec_fee : " + stampDuty);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
            case 0:
                try {
                    JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                    for (int i = 0; i < tradingFeeArray.length(); i++) {
                        JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                        if (tradingFee.getString("exch_code").equalsIgnoreCase("H")) {
                            JSONArray array = tradingFee.optJSONArray("item");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                switch (item.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        brokerage = new BigDecimal(item.getString("ratio"));
                                        break;
                                    // In the Hong Kong table, stamp duty counts on both sides, and
                                    // trading_fee is carried in securitiesManagementFee.
                                    case "stamp_duty":
                                        stampDuty = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "trading_fee":
                                        securitiesManagementFee = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "settlement_fee":
                                        settlementFee = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "frclevy":
                                        frcLevy = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "transaction_levy":
                                        transactionLevy = new BigDecimal(item.getString("ratio"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\ntransaction_levy : " + transactionLevy + "\ntrading_fee : " + securitiesManagementFee + "\nsettlement_fee : " + settlementFee + "\nFRClevy : " + frcLevy);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
        }
        // The ratios are summed and every fee is taken as proportional: 0.0025 brokerage plus
        // 0.0013 stamp duty gives 0.0038.
        BigDecimal fee = brokerage.add(stampDuty).add(handlingFee).add(securitiesManagementFee).add(transferFee).add(transactionLevy).add(clearingFee).add(settlementFee).add(frcLevy);
        try {
            BigDecimal total = new BigDecimal(price).multiply(new BigDecimal("1").add(fee));
            // The scale of 0 with ROUND_DOWN gives whole shares: 100,000 / 10.038 = 9,962.14
            // becomes 9,962.
            BigDecimal avgQty = new BigDecimal(qty).divide(total, 0, BigDecimal.ROUND_DOWN);
            // The remainder by lotSize removes a part lot: 9,962 with a lot of 500 leaves 9,500. A
            // lotSize of 0 throws, and the catch clears the text.
            BigDecimal reminder = new BigDecimal(avgQty.toString()).remainder(new BigDecimal(lotSize));
            BigDecimal trdQty = new BigDecimal(avgQty.toString()).subtract(new BigDecimal(reminder.toString()));
            // A negative result is shown as "0".
            avgPriceText.setText(trdQty.doubleValue() < 0 ? "0" : AppConfig.integerFormat.format(trdQty.doubleValue()));
        } catch (Exception e) {
            avgPriceText.setText("");
        }
    }

    /**
     * Shows the quote row and marks bid and ask as delayed. At access level 0 the source text
     * always reads as a real-time request, whatever the delay flag says.
     */
    private void updateQuoteView(boolean isDelay) {
        buttonRowLayout.setVisibility(View.VISIBLE);
        bidDelayText.setVisibility(isDelay ? View.VISIBLE : View.GONE);
        askDelayText.setVisibility(isDelay ? View.VISIBLE : View.GONE);
        if (accessLevel == 0) {
            quoteSourceText.setText(getString(R.string.real_time_request));
            advancedText.setText(getString(R.string.real_time_request));
        } else {
            quoteSourceText.setText(isDelay ? getString(R.string.delay_quote) : getString(R.string.real_time_request));
            advancedText.setText(isDelay ? getString(R.string.delay_quote) : getString(R.string.real_time_request));
        }
    }

    /**
     * Sets panel and queue visibility and the quote-source text from the selected market's access
     * level. Markets 1 and 2 use the Shanghai level, 3 and 4 the Shenzhen level, and 5 the US
     * level.
     */
    private void updateTabVisibility() {
        // Access level of the market tab currently selected
        int currentTabAccessLevel = 0;
        switch (marketIndex) {
            case 0:
                currentTabAccessLevel = accessLevel;
                break;
            case 1:
                currentTabAccessLevel = accessLevelSh;
                break;
            case 2:
                currentTabAccessLevel = accessLevelSh;
                break;
            case 3:
                currentTabAccessLevel = accessLevelSz;
                break;
            case 4:
                currentTabAccessLevel = accessLevelSz;
                break;
            case 5:
                currentTabAccessLevel = accessLevelUs;
                break;
            default:
                currentTabAccessLevel = 0;
                break;
        }

        if (isHkMarket()) {
            // The refresh panel is shown only at levels 0 and 1, and the button row only above
            // them.
            bottomPanel.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.GONE : View.VISIBLE);
            buttonRowLayout.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.VISIBLE : View.INVISIBLE);

            bidQueueView.setVisibility(currentTabAccessLevel != 0 ? View.VISIBLE : View.GONE);
            askQueueView.setVisibility(currentTabAccessLevel != 0 ? View.VISIBLE : View.GONE);
            bidDelayText.setVisibility(View.GONE);
            askDelayText.setVisibility(View.GONE);

            nonStreamingMessageLayout.setVisibility(currentTabAccessLevel != 0 ? View.GONE : View.VISIBLE);

            String quoteSource = "";
            if (currentTabAccessLevel == 3) {
                quoteSource = getString(R.string.real_time);
                quoteSourceText.setText(quoteSource);
                advancedText.setText(quoteSource);
            } else {
                quoteSourceText.setText("");
                advancedText.setText("");
            }
        } else if (isUsMarket()) {
            bottomPanel.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.GONE : View.VISIBLE);
            buttonRowLayout.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.VISIBLE : View.INVISIBLE);

            // On the US market the queues are always hidden and the non-streaming message always
            // shown; the delay labels appear only at level 0.
            nonStreamingMessageLayout.setVisibility(View.VISIBLE);
            bidQueueView.setVisibility(View.GONE);
            askQueueView.setVisibility(View.GONE);
            bidDelayText.setVisibility(currentTabAccessLevel == 0 ? View.VISIBLE : View.GONE);
            askDelayText.setVisibility(currentTabAccessLevel != 0 ? View.GONE : View.VISIBLE);

            String quoteSource = "";
            if (currentTabAccessLevel == 3) {
                quoteSource = getString(R.string.cms_quote_streaming_us);
                quoteSourceText.setText(quoteSource);
                advancedText.setText(quoteSource);
            } else {
                quoteSourceText.setText("");
                advancedText.setText("");
            }
        } else if (isChinaMarket()) {
            bottomPanel.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.GONE : View.VISIBLE);
            buttonRowLayout.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.VISIBLE : View.INVISIBLE);

            bidQueueView.setVisibility(currentTabAccessLevel != 0 ? View.VISIBLE : View.GONE);
            askQueueView.setVisibility(currentTabAccessLevel != 0 ? View.VISIBLE : View.GONE);
            bidDelayText.setVisibility(View.GONE);
            askDelayText.setVisibility(View.GONE);

            nonStreamingMessageLayout.setVisibility(currentTabAccessLevel != 0 ? View.GONE : View.VISIBLE);

            String quoteSource = "";
            if (currentTabAccessLevel == 3) {
                quoteSource = getString(R.string.real_time);
                quoteSourceText.setText(quoteSource);
                advancedText.setText(quoteSource);
            } else {
                // China markets below level 3 label the quote as delayed.
                quoteSource = getString(R.string.delay_quote);
                quoteSourceText.setText(quoteSource);
                advancedText.setText(quoteSource);
            }
        }
    }
    private TextView bidText2;
    private RelativeLayout sellButton2;

    // Shows the order total with the fees from the CMS brokerage table added (buy) or deducted (sell)
    private void calculateOrderTotal() {
        String price = priceInput.getText().toString().replace(",", "");
        String quantity = quantityInput.getText().toString().replace(",", "");
        Arrays.asList(marketCodes).indexOf(marketCode);

        // A limit order with an empty price or quantity clears the total.
        if ((price.equals("") || quantity.equals("")) && !marketCode.equalsIgnoreCase("O")) {
            limitLabel.setText("");
        } else {
            // A market order with an empty price falls back to fallbackPrice; if either value is
            // still empty, the total text is left unchanged.
            if (price.equals("")) price = fallbackPrice;
            if (price.equals("") || quantity.equals("")) return;

            /** fee */
            BigDecimal fee = BigDecimal.ZERO;
            switch (marketIndex) {
                case 2: {
                    try {
                        JSONObject cmsData = new JSONObject(intentData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            if (jo.getString("exch_code").equalsIgnoreCase("SHAN")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    // Type "s" items are skipped on the buy side and "b" items on
                                    // the sell side; any other type applies to both.
                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuy)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuy))) continue;

                                    BigDecimal feeRatio;
                                    // Each item sets its own rounding: round is mapped to a
                                    // rounding mode and dp gives the decimal places.
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            // Brokerage uses the minimum when the computed fee
                                            // does not exceed it: 10 × 1,000 × 0.0025 = 25, which
                                            // is under a minimum of 50, so 50 is added; at
                                            // quantity 4,000 the fee of 100 is used.
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                // In this branch the item's scale is applied to the
                                                // running fee sum after the minimum is added.
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "transaction_levy": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransaction_levy : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "clearing_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nclearing_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }
                    break;
                }
                case 5: {
                    try {
                        JSONObject cmsData = new JSONObject(intentData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            if (jo.getString("exch_code").equalsIgnoreCase("USA")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuy)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuy))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            // The US brokerage uses the same minimum rule as the
                                            // other tables.
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "sec_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nsec_fee : " + feeRatio);
                                            // sec_fee also has a minimum: when the computed fee
                                            // does not exceed min, min is added instead.
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }

                    break;
                }
                case 4: {

                    try {
                        JSONObject cmsData = new JSONObject(intentData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            if (jo.getString("exch_code").equalsIgnoreCase("SHEN")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuy)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuy))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {

                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {

                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }

                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "transaction_levy": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransaction_levy : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "clearing_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nclearing_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }

                    break;
                }
                case 3:
                case 1: {
                    // trading types starting with 5 or 1 use the ETF fee table
                    boolean isEtf = String.format("%06d", tradingTypeIndex).startsWith("5") || String.format("%06d", tradingTypeIndex).startsWith("1");
                    boolean isBuySideChecked = isBuy;

                    try {
                        JSONObject cmsData = new JSONObject(intentData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            if (!isEtf && jo.getString("exch_code").equalsIgnoreCase("MAMK")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuySideChecked)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuySideChecked))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }

                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "transfer_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransfer_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }

                                        case "securities_management_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nsecurities_management_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "handling_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nhandling_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                    }
                                }
                            } else if (isEtf && jo.getString("exch_code").equalsIgnoreCase("ETF_MAMK")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuySideChecked)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuySideChecked))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }

                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "transfer_fee_chinaclear": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransfer_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "transfer_fee_hkcss": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransfer_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }

                                        case "securities_management_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nsecurities_management_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "handling_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nhandling_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }
                    break;
                }
                case 0: {
                    try {
                        JSONObject cmsData = new JSONObject(intentData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            if (jo.getString("exch_code").equalsIgnoreCase("H")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuy)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuy))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "transaction_levy": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransaction_levy : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "trading_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntrading_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "settlement_fee": {
                                            // bounded by the item's max and min
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nsettlement_fee : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("max")) {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("max")));
                                                Util.logMessage(TAG, "\nmax : " + new BigDecimal(feeItemJo.getString("max")).toString());
                                            } else if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() < feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min")));
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "frclevy": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntrading_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }
                    break;
                }
            }

            // Outside a market order, the total and the account text are made visible and totalCostText
            // is hidden. In a market order their visibility is left as it was.
            if (!isMarketOrder()) {
                limitLabel.setVisibility(View.VISIBLE);
                accountText.setVisibility(View.VISIBLE);
                totalCostText.setVisibility(View.GONE);
            }

            // A US symbol with market_id -1 has no quote currency, so the USD label is set
            // directly.
            if(currentQuote != null && isUsMarket() && currentQuote.getIntExtra("market_id", 0) == -1)
            {
                String usdCode = getString(R.string.cms_currency_usd);
                accountText.setText(usdCode);
            }

            // The side comes from the selected buy tab, not from isBuy; an unselected form counts
            // as sell.
            if (buyButton2.isSelected()) {
                limitLabel.setText(new BigDecimal(price).multiply(new BigDecimal(quantity)).add(fee).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            } else {
                limitLabel.setText(new BigDecimal(price).multiply(new BigDecimal(quantity)).subtract(fee).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }
        }
    }
	private TextView holdingInfoText;
	private TextView ExistingHoldingsLotsText;
	private TextView ExistingHoldingsLabel;
	
	private AccountInfo accountInfo;
	private TradingConfirmationDialog tradingConfirmationDialog;
	private ExistingHoldingsDialog existingHoldingsDialog;
	private int selectedIndex;
	private int secondaryIndex;/* true - buy, false - sell */
	/**
	 * mAccessLevel copies the Hong Kong access level in onPreCreateView and chooses the queue
	 * format in the fill methods.
	 */
	private int mAccessLevel = 0;
	private int mAccessLevelSh = 0;
	private int fallbackMarketIndex = 0;
	private String savedNumpadText = "";
	
	/**
	 * These divisors turn volumes into lots in the queues. They are set from snapshot lot sizes
	 * with a floor of 1, so division by zero cannot occur.
	 */
	private long mLotSize = 1;
	private long mCnLotSize = 1;
	
	/**
	 * Switches the form to the sell side: it shows the existing-holdings rows and the order total,
	 * hides the purchasing-power rows, and swaps the visible order button.
	 */
	private void selectSellMode() {
		buyButton.setVisibility(View.GONE);
		sellButton.setVisibility(View.VISIBLE);
		
		buyButton.setBackgroundResource(IconIds.iconSetG[Util.themeIndex]);
		sellButton.setBackgroundResource(IconIds.iconSetH[Util.themeIndex]);

		buyButton2.setSelected(false);
	    layoutDescription.setSelected(true);

		buyLabel2.setSelected(false);//false
		sellLabel2.setSelected(true);//true
		isBuy = false;
		
		existingHoldingsTable.setVisibility(View.VISIBLE);
		exchangeText.setVisibility(View.VISIBLE);
		existingHoldingsLabel.setVisibility(View.VISIBLE);
		existingHoldingsLotsText.setVisibility(View.VISIBLE);
		buyRow.setVisibility(View.GONE);


		balanceText.setVisibility(View.VISIBLE);
		total.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
		limitLabel.setVisibility(View.VISIBLE);
		accountText.setVisibility(View.VISIBLE);
		existingHoldingsImage.setVisibility(View.VISIBLE);
	    currencyLabelText.setVisibility(View.GONE);
		
	}
	
	/**
	 * Market orders lock the price controls and clear the price. Limit orders refill the price
	 * from fallbackPrice only when it is non-empty; otherwise the current text stays.
	 */
	private void updatePriceEditable() {
		if (isMarketOrder()) {
		    priceAddBtn.setEnabled(false);
		    priceSubBtn.setEnabled(false);
			layoutTopRow.setEnabled(false);
			priceInput.setText("");
		} else {
			priceAddBtn.setEnabled(true);
			priceSubBtn.setEnabled(true);
			layoutTopRow.setEnabled(true);
			if (!fallbackPrice.isEmpty()) {
				priceInput.setText(fallbackPrice);
			}
		}
	}
	
	/**
	 * Labels US quotes as delayed or real-time, adding the source string, and resets the quantity
	 * to one share.
	 */
	private void showQuoteSource(boolean isDelay) {
		buttonRowLayout.setVisibility(View.VISIBLE);
		bidDelayText.setVisibility(isDelay ? View.VISIBLE : View.GONE);
		askDelayText.setVisibility(isDelay ? View.VISIBLE : View.GONE);
		
		quoteSourceText.setText((isDelay ? getString(R.string.delay_quote) : getString(R.string.real_time_request)) + getString(R.string.cms_us_quote_source_from_nasdaq_basic));
		advancedText.setText((isDelay ? getString(R.string.delay_quote) : getString(R.string.real_time_request)) + getString(R.string.cms_us_quote_source_from_nasdaq_basic));
		
		quantityInput.setText("1");
		
	}
	
	/**
	 * Checks the form in order: login, side, symbol, price (or fallbackPrice), quantity, and for
	 * limit orders the spread rule. The first failure shows its message and returns false.
	 */
	private boolean validateOrderInput() {
		if (!super.isLoggedIn()) {
			Util.showSuccessFailSimple(getChildFragmentManager(), "Login first", false, null);
			return false;
		}
		
		if (!layoutDescription.isSelected() && !buyButton2.isSelected())  { // if Buy Or Sell is not select by user, then we return and not continue process
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_buy_sell_is_not_clicked), false, null);
			return false;
		}
		
		if(codeText.getText().toString().equals("")) {
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_symbol_is_not_inputted), false, null);
			return false;
		}
		
		// An empty price still passes when fallbackPrice is set.
		if (priceInput.getText().toString().equals("") && fallbackPrice.isEmpty()) {
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_price_is_not_inputted), false, null);
			return false;
		}
		
		if (quantityInput.getText().toString().equals("")) {
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_place_order_error_qty_is_not_inputted), false, null);
			return false;
		}

		// Market orders skip the spread check. formatCode gives the symbol with ".US" on the US
		// market, and elsewhere the padded code of the loaded quote.
		if (!isMarketOrder() && !Util.checkTradeLimit(buyButton2.isSelected(),
						priceInput.getText().toString(), formatCode(currentQuote))) {
			Util.showConfirmDialogWithListener(getChildFragmentManager(), getString(R.string.cms_place_order_error_incorrect_spread), getString(R.string.ok), new ConfirmDialog.ConfirmListener() {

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

	private boolean isMarketOrder() {
		// The comparison is case-insensitive, so "o" also counts as a market order.
		if (marketCode.equalsIgnoreCase("O")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Clears the quote, the inputs, the totals and both queues after a market change. Neither side
	 * tab stays selected, so validateOrderInput requires a new tab choice, and currentQuote and
	 * currentSymbol become empty.
	 */
	private void resetOrderForm2() {
		typeText.setText(availableTradingTypes.get(tradingTypeIndex));
		
		lastText.setText("");
		currencyText.setVisibility(View.GONE);
		changeText.setText("");
		highText.setText("");
		lowText.setText("");
		openText.setText("");
		prevCloseText.setText("");
		bidText.setText("");
		askText.setText("");
		priceInput.setText("");
		priceInput.setTag(null);
		total.setText("");
		quantityInput.setText("");
		hintText.setVisibility(View.GONE);
		limitLabel.setText("");
		accountText.setVisibility(View.GONE);
		descriptionText.setText("");
		codeText.setText("");
		dayRangeText.setText("");
		avgPriceText.setText("");
		existingHoldingsLotsText.setText("");
		highLimitText.setText("");
		currencyLabelText.setText("");
		exchangeText.setText("");
		
		
		
		
		buyButton2.setSelected(false);
    	layoutDescription.setSelected(false);
		arrowIcon.setVisibility(View.GONE);
		sellMark2.setVisibility(View.GONE);
		buyMark.setImageDrawable(null);
		buyButton.setBackgroundResource(IconIds.iconSetI[Util.themeIndex]);//all button set i,when sell button clicked, will reset to iconset g
		sellButton.setBackgroundResource(IconIds.iconSetI[Util.themeIndex]);
		
		currentQuote = null;
		currentSymbol = "";
		priceAddBtn.setEnabled(true);
	    priceSubBtn.setEnabled(true);
		layoutTopRow.setEnabled(true);
		
		for (int i = 0; i < bidQueueView.getMaxLine(); i++) {
			bidQueueView.setRow(i, new String[] { "0", "0" });
		}
		for (int i = 0; i < askQueueView.getMaxLine(); i++) {
			askQueueView.setRow(i, new String[] { "0", "0" });
		}
		
	}
	
	/**
	 * Sends the final place-order request, raised by event 500, with its reply going to
	 * placeOrderListener. An empty price is sent as "0", and device information is added only for
	 * markets 2 and 4.
	 */
	private void sendPlaceOrderRequest() {
		if (getActivity() == null) {
			return;
		}
		
		((MainActivity)getActivity()).showLoadingDialog();
		
		PlainIntentE it = intentData.getParcelableExtra("aa01");
		// request fields are keyed by numeric field ids
		Request request = super.getApiClient().createRequest(placeOrderListener);
		request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
		request.put(0, it.getStringExtra("aa0"));
		
		// The US market sends group "US"; market 0 sends "HK" and the other markets "CN".
		if (marketIndex == 5) {	
			request.put(151, codeText.getText().toString());
			request.put(28, "US");
		} else {
			request.put(151, codeText.getText().toString());
			request.put(28, marketIndex == 0 ? "HK" : "CN");
		}
		String price = priceInput.getText().toString().isEmpty() ? "0" : priceInput.getText().toString().replaceAll(",", "");
		request.put(150, isBuy ? "Buy" : "Sell");
		request.put(101, price);
		request.put(102, quantityInput.getText().toString().replaceAll(",", ""));
		request.put(155, clientRef);
		request.put(152, marketCode);
		request.put(54, it.getStringExtra("aa6"));
		String cdsExchange = "";
		switch (marketIndex) {
		case 0:
			cdsExchange = "HKEx";
			break;
		case 1:
		case 3:
			cdsExchange = "MAMK";
			break;
		case 2:
			cdsExchange = "SHAN";
			break;
		case 4:
			cdsExchange = "SHEN";
			break;
		case 5:
			cdsExchange = "USA";
			break;
		default:
			break;
		}
		request.put(3, cdsExchange);
		if (marketIndex == 2 || marketIndex == 4) {
			request.put(163, Util.buildDeviceInfo(
					it.getStringExtra("aa0"), getActivity()));
		}
		super.sendRequestWithCheck((short) 501, request, false);
	}
	
	
	/**
	 * Fills the ask queue in one of three formats. For Hong Kong at level 3, it uses the full
	 * arrays and highlights rows that changed. For Hong Kong below level 3, it uses the five best
	 * levels of volume and order count. For other markets, it uses price and volume divided by
	 * mLotSize.
	 */
	private void fillAskQueue(MarketStatusIntent it) {
		Util.logMessage(TAG, "fillAskQueue");
		if (it == null) {
			return;
		}
		
		AskQueueView vw = askQueueView;
		int lines = vw.getMaxLine();
		
		if (mAccessLevel == 3 && marketIndex == 0) {
			float[] shares = it.getFloatArrayExtra("ask_shares_queue");
			int[] qty = it.getIntArrayExtra("ask_order_queue");
			// When the depth arrays are missing, the rows keep their previous values.
			if (shares == null || qty == null) {
				return;
			}
			
			for (int i = 0; i < lines; i++) {
				String[] prev = vw.getRow(i);
				String s = Util.formatVolumeShort(shares[i]);
				String q = Util.formatMoneyLocalized(qty[i], true, 0, getActivity());
				
				if (bidAskColorEnabled && (!prev[0].equalsIgnoreCase(s) || !prev[1].equalsIgnoreCase(q))) {
				    vw.highlightRow(i, true);//askQueueView
				}
				vw.setRow(i, new String[] { s, q });
			}
		} else if (mAccessLevel != 3 && marketIndex == 0) {
			// Only the first five levels are read, so any further rows show zeros.
			float shares[] = new float[10];
			int qty[] = new int[10];
			
			shares[0] = it.getLongExtra("ask_vol_best", 0);
			qty[0] = it.getIntExtra("ask_order_best", 0);
			shares[1] = it.getLongExtra("ask_vol_2nd", 0);
			qty[1] = it.getIntExtra("ask_order_2nd", 0);
			shares[2] = it.getLongExtra("ask_vol_3rd", 0);
			qty[2] = it.getIntExtra("ask_order_3rd", 0);
			shares[3] = it.getLongExtra("ask_vol_4th", 0);
			qty[3] = it.getIntExtra("ask_order_4th", 0);
			shares[4] = it.getLongExtra("ask_vol_5th", 0);
			qty[4] = it.getIntExtra("ask_order_5th", 0);
			
			for (int i = 0; i < lines; i++) {
				String s = Util.formatVolumeShort(shares[i]);
				String q = Util.formatMoneyLocalized(qty[i], true, 0, getActivity());
				vw.setRow(i, new String[] { s, q });
			}
		} else if (marketIndex != 0) {
			float prices[] = new float[10];
			long lots[] = new long[10];
			
			// Lots use integer division: 2,550 shares with mLotSize 100 gives 25 lots.
			lots[0] = it.getLongExtra("ask_vol_best", 0) / mLotSize;
			prices[0] = it.getFloatExtra("ask_price_best", 0.0f);
			lots[1] = it.getLongExtra("ask_vol_2nd", 0) / mLotSize;
			prices[1] = it.getFloatExtra("ask_price_2nd", 0.0f);
			lots[2] = it.getLongExtra("ask_vol_3rd", 0) / mLotSize;
			prices[2] = it.getFloatExtra("ask_price_3rd", 0.0f);
			lots[3] = it.getLongExtra("ask_vol_4th", 0) / mLotSize;
			prices[3] = it.getFloatExtra("ask_price_4th", 0.0f);
			lots[4] = it.getLongExtra("ask_vol_5th", 0) / mLotSize;
			prices[4] = it.getFloatExtra("ask_price_5th", 0.0f);
			
			for (int i = 0; i < lines; i++) {
				String p = Util.formatNumberFixed(prices[i], 2);
				String l = Util.formatMoneyLocalized(lots[i], true, 0, getActivity());
				
				vw.setRow(i, new String[] { p, l + getString(R.string.teletext_quote_lot) });
			}
		}
	}
	
	/**
	 * Mirrors fillAskQueue for bids. Its third format runs only for China markets, so US quotes
	 * leave the bid rows untouched.
	 */
	private void fillBidQueue(MarketStatusIntent it) {
		Util.logMessage(TAG, "fillBidQueue");
		if (it == null) {
			return;
		}
		
		
		BidQueueView vw = bidQueueView;
		int lines = vw.getMaxLine();
		
		if (mAccessLevel == 3 && isHkMarket()) {
			float[] shares = it.getFloatArrayExtra("bid_shares_queue");
			int[] qty = it.getIntArrayExtra("bid_order_queue");
			if (shares == null || qty == null) {
				return;
			}
			
			for (int i = 0; i < lines; i++) {
				String[] prev = vw.getRow(i);
				String s = Util.formatVolumeShort(shares[i]);
				String q = Util.formatMoneyLocalized(qty[i], true, 0, getActivity());
				
				
				// Within this branch, the extra market and level test matches the outer condition.
				if (mAccessLevel == 3 && marketIndex == 0 && bidAskColorEnabled && (!prev[0].equalsIgnoreCase(s) || !prev[1].equalsIgnoreCase(q)) ) {
				    vw.highlightRow(i, true);
				}
				vw.setRow(i, new String[] { s, q });
			}
		} else if (mAccessLevel != 3 && isHkMarket()) {
			float shares[] = new float[10];
			int qty[] = new int[10];
			
			shares[0] = it.getLongExtra("bid_vol_best", 0);
			qty[0] = it.getIntExtra("bid_order_best", 0);
			shares[1] = it.getLongExtra("bid_vol_2nd", 0);
			qty[1] = it.getIntExtra("bid_order_2nd", 0);
			shares[2] = it.getLongExtra("bid_vol_3rd", 0);
			qty[2] = it.getIntExtra("bid_order_3rd", 0);
			shares[3] = it.getLongExtra("bid_vol_4th", 0);
			qty[3] = it.getIntExtra("bid_order_4th", 0);
			shares[4] = it.getLongExtra("bid_vol_5th", 0);
			qty[4] = it.getIntExtra("bid_order_5th", 0);
			
			for (int i = 0; i < lines; i++) {
				String s = Util.formatVolumeShort(shares[i]);
				String q = Util.formatMoneyLocalized(qty[i], true, 0, getActivity());
				vw.setRow(i, new String[] { s, q });
			}
		} else if (isChinaMarket()){
			float prices[] = new float[10];
			long lots[] = new long[10];
			
			lots[0] = it.getLongExtra("bid_vol_best", 0) / mLotSize;
			prices[0] = it.getFloatExtra("bid_price_best", 0.0f);
			lots[1] = it.getLongExtra("bid_vol_2nd", 0) / mLotSize;
			prices[1] = it.getFloatExtra("bid_price_2nd", 0.0f);
			lots[2] = it.getLongExtra("bid_vol_3rd", 0) / mLotSize;
			prices[2] = it.getFloatExtra("bid_price_3rd", 0.0f);
			lots[3] = it.getLongExtra("bid_vol_4th", 0) / mLotSize;
			prices[3] = it.getFloatExtra("bid_price_4th", 0.0f);
			lots[4] = it.getLongExtra("bid_vol_5th", 0) / mLotSize;
			prices[4] = it.getFloatExtra("bid_price_5th", 0.0f);
			
			for (int i = 0; i < lines; i++) {
				String p = Util.formatNumberFixed(prices[i], 2);
				String l = Util.formatMoneyLocalized(lots[i], true, 0, getActivity());
				
				vw.setRow(i, new String[] { p, l + getString(R.string.teletext_quote_lot) });
			}
		}
	}
	
	/**
	 * Fills the ask queue from a China stream message: prices come from ask_order_queue and lots
	 * from ask_shares_queue divided by mCnLotSize, shown with no decimals. Both arrays must hold
	 * at least as many entries as the view has lines.
	 */
	private void fillCNStreamingAskQueue(MarketStatusIntent it) {
		Util.logMessage(TAG, "fillCNStreamingAskQueue");
		AskQueueView vw = askQueueView;
		int lines = vw.getMaxLine();
		
        float price[] = it.getFloatArrayExtra("ask_order_queue");
        float lot[] = it.getFloatArrayExtra("ask_shares_queue");
        
        for (int i = 0; i < lines; i++) {
            String[] prev = vw.getRow(i);
            String p = Util.formatNumberFixed(price[i], 2);
            String l = Util.formatMoneyLocalized(lot[i] / mCnLotSize, true, 0, getActivity());
            Util.logMessage(TAG, "lot :"+l+" mLotSize: "+mLotSize);
            if (bidAskColorEnabled && (!prev[0].equalsIgnoreCase(p) || !prev[1].equalsIgnoreCase(l)) ) {
                vw.highlightRow(i, true);
            }
            vw.setRow(i, new String[] { p, l + getString(R.string.teletext_quote_lot) });
        }
	}
	/**
	 * Mirrors fillCNStreamingAskQueue for the bid queue, with the same array requirements.
	 */
	private void fillCNStreamingBidQueue(MarketStatusIntent it) {
        Util.logMessage(TAG, "fillCNStreamingBidQueue");
        BidQueueView vw = bidQueueView;
        int lines = vw.getMaxLine();
        
        float price[] = it.getFloatArrayExtra("bid_order_queue");
        float lot[] = it.getFloatArrayExtra("bid_shares_queue");
        
        for (int i = 0; i < lines; i++) {
            String[] prev = vw.getRow(i);
            String p = Util.formatNumberFixed(price[i], 2);
            String l = Util.formatMoneyLocalized(lot[i] / mCnLotSize, true, 0, getActivity());
            Util.logMessage(TAG, "lot :"+l+" mLotSize: "+mLotSize);
            if (bidAskColorEnabled && (!prev[0].equalsIgnoreCase(p) || !prev[1].equalsIgnoreCase(l)) ) {
                vw.highlightRow(i, true);
            }
            vw.setRow(i, new String[] { p, l + getString(R.string.teletext_quote_lot) });
        }
   }
	
	/**
	 * Queries the Hong Kong holding for the stored dtdc symbol (request 523), with its reply going
	 * to cancelListener, which decides whether to warn before the order is placed.
	 */
	private void sendQueryRequest() {
		if (getActivity() == null) {
			return;
		}
		
		getActivity().runOnUiThread(() -> dismissLoading());
		
		PlainIntentE it = intentData.getParcelableExtra("aa01");
		Request request = super.getApiClient().createRequest(cancelListener);
		request.put(151, currencyCode);
		request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
		request.put(0, it.getStringExtra("aa0"));
		request.put(54, it.getStringExtra("aa6"));
		request.put(28, "HK");
		request.put(3, "HKEx");
		super.sendRequest((short) 523, request);
	}
	
	/**
	 * Requests the balance (request 507), with its reply going to balanceListener. The loading
	 * dialog is shown only if one is not already visible.
	 */
	private void sendAccountRequest() {
		if (getActivity() == null) {
			return;
		}
		
		if (!((MainActivity)getActivity()).isDialogShowing()) {
			((MainActivity)getActivity()).showLoadingDialog();
		}
		
		PlainIntentE it = intentData.getParcelableExtra("aa01");
		Request request = super.getApiClient().createRequest(balanceListener);
		request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
		request.put(0, it.getStringExtra("aa0"));
		request.put(54, it.getStringExtra("aa6"));
		request.put(638, "NPROnly");
		super.sendRequest((short) 507, request);
	}
    private int orderTypeIndex;
    private int validityIndex;
    private int sessionIndex;

    /**
     * Sends order request 519 with orderCallback as the listener. The symbol is the US text or
     * fallbackCode as stored, and an empty price is sent as "0".
     */
    private void sendPlaceOrder() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> dismissLoadingOnUi());
            PlainIntentE holding = intentData.getParcelableExtra("aa01");

            Request request = getApiClient().newRequest(orderCallback);
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(0, holding.getStringExtra("aa0"));
            request.put(501, "");
            request.put(500, "New");
            if (isUsMarket()) {
                request.put(151, lastMessage);
            } else {
                request.put(151, fallbackCode);
            }
            request.put(150, isBuy ? "Buy" : "Sell");
            request.put(101, priceInput.getText().toString().isEmpty() ? "0" : priceInput.getText().toString().replaceAll(",", ""));
            request.put(102, quantityInput.getText().toString().replaceAll(",", ""));
            request.put(155, clientRef);
            request.put(152, marketCode);
            request.put(54, holding.getStringExtra("aa6"));

            String exchangeCode = "";
            String currencyCode = "";
            switch (marketIndex) {
                case 0:
                    exchangeCode = "HKEx";
                    currencyCode = "HK";
                    break;
                case 1:
                    exchangeCode = "MAMK";
                    currencyCode = "CN";
                    break;
                case 2:
                    exchangeCode = "SHAN";
                    currencyCode = "CN";
                    break;
                case 3:
                    exchangeCode = "MAMK";
                    currencyCode = "CN";
                    break;
                case 4:
                    exchangeCode = "SHEN";
                    currencyCode = "CN";
                    break;
                case 5:
                    exchangeCode = "NYSE";
                    currencyCode = "US";
                    break;
            }
            request.put(28, currencyCode);
            request.put(3, exchangeCode);
            sendRequestWithCheck((short) 519, request, false);
        }
    }

    /**
     * Sends the same request shape as sendPlaceOrder, but currencyListener handles its reply, and
     * the purchasing-power display is taken from it. The code is sent as an absolute value, and
     * the price is sent as typed, even when empty.
     */
    private void sendPlaceOrderAbs() {
        if (getActivity() != null) {

            PlainIntentE holding = intentData.getParcelableExtra("aa01");

            Request request = getApiClient().newRequest(currencyListener);
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(0, holding.getStringExtra("aa0"));
            request.put(501, "");
            request.put(500, "New");
            if (isUsMarket()) {
                request.put(151, lastMessage);
            } else {
                request.put(151, Math.abs(fallbackCode));
            }
            request.put(150, isBuy ? "Buy" : "Sell");
            request.put(101, priceInput.getText().toString().replaceAll(",", ""));
            request.put(102, quantityInput.getText().toString().replaceAll(",", ""));
            request.put(155, clientRef);
            request.put(152, marketCode);
            request.put(54, holding.getStringExtra("aa6"));

            String exchangeCode = "";
            String currencyCode = "";
            switch (marketIndex) {
                case 0:
                    exchangeCode = "HKEx";
                    currencyCode = "HK";
                    break;
                case 1:
                    exchangeCode = "MAMK";
                    currencyCode = "CN";
                    break;
                case 2:
                    exchangeCode = "SHAN";
                    currencyCode = "CN";
                    break;
                case 3:
                    exchangeCode = "MAMK";
                    currencyCode = "CN";
                    break;
                case 4:
                    exchangeCode = "SHEN";
                    currencyCode = "CN";
                    break;
                case 5:
                    exchangeCode = "NYSE";
                    currencyCode = "US";
                    break;
            }
            request.put(28, currencyCode);
            request.put(3, exchangeCode);
            sendRequestWithCheck((short) 519, request, false);
        }
    }

    /**
     * Queries the holding for the loaded symbol (request 523), with its reply going to
     * holdingListener; non-US codes are sent as absolute values.
     */
    private void sendOrderCheck() {

        if (getActivity() != null) {
            PlainIntentE holding = intentData.getParcelableExtra("aa01");

            Request request = getApiClient().newRequest(holdingListener);
            if (isUsMarket()) {
                request.put(151, currentSymbol);
            } else {
                request.put(151, Math.abs(tradingTypeIndex));
            }
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(0, holding.getStringExtra("aa0"));
            request.put(54, holding.getStringExtra("aa6"));

            String exchangeCode = "";
            String currencyCode = "";
            switch (marketIndex) {
                case 0:
                    exchangeCode = "HKEx";
                    currencyCode = "HK";
                    break;
                case 1:
                    exchangeCode = "MAMK";
                    currencyCode = "CN";
                    break;
                case 2:
                    exchangeCode = "SHAN";
                    currencyCode = "CN";
                    break;
                case 3:
                    exchangeCode = "MAMK";
                    currencyCode = "CN";
                    break;
                case 4:
                    exchangeCode = "SHEN";
                    currencyCode = "CN";
                    break;
                case 5:
                    exchangeCode = "USA";
                    currencyCode = "US";
                    break;
            }
            request.put(28, currencyCode);
            request.put(3, exchangeCode);
            sendRequest((short) 523, request);
        }
    }

    /**
     * Formats the loaded code for the spread and trade-limit lookups. Examples: US symbol AB gives
     * "AB.US"; an exchange containing "HK" with code 5 gives "00005"; any other exchange with code
     * -1 gives "000001". A missing exchange uses five digits.
     */
    private String formatCode(MarketStatusIntent response) {
        if (isUsMarket()) {
            return currentSymbol + ".US";
        }
        String code;

        try {
            if (response.getStringExtra("exchange") != null) {
                if (response.getStringExtra("exchange").contains("HK")) {
                    code = String.format("%05d", response.getIntExtra("code", 0));
                } else {
                    code = String.format("%06d", Math.abs(response.getIntExtra("code", 0)));
                }
            } else {
                code = String.format("%05d", response.getIntExtra("code", 0));
            }
        } catch (Exception e) {
            code = String.format("%05d", fallbackCode);
        }
        return code;
    }

    /**
     * Markets 1 to 4 count as China markets.
     */
    private boolean isChinaMarket() {
        if (marketIndex == 1) {
            return true;
        }
        if (marketIndex == 2) {
            return true;
        }
        if (marketIndex == 3) {
            return true;
        }
        if (marketIndex == 4) {
            return true;
        }
        return false;
    }

    /**
     * Shows the dtdc notice only while autoRefresh is on; both buttons just close it.
     */
    private void showDtdcWarning() {
        if (autoRefresh) {
            Util.showConfirmDialogWithListener(getChildFragmentManager(), getString(R.string.cms_place_order_dtdc_warning), "", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {

                }
            });
        }
    }


    private boolean isHkMarket() {
        if (marketIndex == 0) {
            return true;
        }
        return false;
    }

    private boolean isUsMarket() {
        if (marketIndex == 5) {
            return true;
        }

        return false;
    }

    private void dismissLoading() {
        ((MainActivity) getActivity()).hideLoadingDialog();
    }

    private void dismissLoadingOnUi() {
        ((MainActivity) getActivity()).hideLoadingDialog();
    }

    /**
     * Streaming messages reuse the reply handler, so one dispatch serves both sources.
     */
    private void handleQuoteMessage(Response response) {
        onResponse(response);
    }

    /**
     * Status "2" from the stream means the session is ready; the entered code is then submitted
     * again, and now passes the connect step.
     */
    private void onWebSocketStatus(String statusMessage) {
        if (statusMessage != null && statusMessage.equalsIgnoreCase("2")) {
            submitOrder(fallbackCode);
        }
    }

    /**
     * Validates the entered code against the market and requests its quote. Hong Kong chooses the
     * page by accessLevel. China markets fall through case by case, so each checks only its own
     * board type. US codes are not handled here.
     */
    private void submitOrder(int code) {
        switch (marketIndex) {
            case 0:
                // Codes that are not Hong Kong codes show the incorrect-code message and no
                // request is sent.
                if (Util.getMarketType(code + "") == AppUrls.MarketCode.HK) {

                    bidQueueEnabled = true;
                    PairedFlagIntent flagIntent;
                    switch (accessLevel) {
                        case 1:
                            flagIntent = getRequest(1);
                            flagIntent.setHighPart(420);
                            flagIntent.putExtra("code", code);
                            ((MainActivity) getActivity()).hideLoadingDialog();
                            break;
                        case 3:
                            flagIntent = getRequest(2);
                            flagIntent.putExtra("code", code);
                            break;
                        default:
                        case 2:
                            flagIntent = getRequest(0);
                            flagIntent.putExtra("code", code);
                            flagIntent.setHighPart(332);
                            ((MainActivity) getActivity()).hideLoadingDialog();
                            break;
                    }
                    ((MainActivity) getActivity()).sendRequest(flagIntent, this);
                    break;
                } else {
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
                    break;
                }
            case 1:
                if (marketIndex == 1) {
                    if (Util.getMarketType(String.format("%06d", Math.abs(code))) != AppUrls.MarketCode.SHA) {
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
                        break;
                    }
                }
            case 2:
                if (marketIndex == 2) {
                    if (Util.getMarketType(String.format("%06d", Math.abs(code))) != AppUrls.MarketCode.SHB) {
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
                        break;
                    }
                }
                // At Shanghai level 3, the first call only connects the stream. onWebSocketStatus
                // calls this method again once the session is ready, and that call sends the
                // page-4 request.
                if (accessLevelSh == 3 && equivalentHelper == null) {
                    equivalentHelper = new StreamingClient(this);
                    equivalentHelper.connect();
                    break;
                }

                bidQueueEnabled = true;
                PairedFlagIntent shanghaiIntent = getRequest(4);
                shanghaiIntent.putExtra("code", code);
                shanghaiIntent.setHighPart(328);
                ((MainActivity) getActivity()).hideLoadingDialog();
                ((MainActivity) getActivity()).sendRequest(shanghaiIntent, this);
                break;
            case 3:
                // Shenzhen codes are sent as negative numbers
                if (code > 0) {
                    code *= -1;
                }
                if (marketIndex == 3) {
                    if (Util.getMarketType(String.format("%06d", Math.abs(code))) != AppUrls.MarketCode.SZA) {
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
                        break;
                    }
                }
            case 4:
                if (code > 0) {
                    code *= -1;
                }
                if (marketIndex == 4) {
                    if (Util.getMarketType(String.format("%06d", Math.abs(code))) != AppUrls.MarketCode.SZB) {
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
                        break;
                    }
                }
                // Shenzhen markets also key the stream on accessLevelSh.
                if (accessLevelSh == 3 && equivalentHelper == null) {
                    equivalentHelper = new StreamingClient(this);
                    equivalentHelper.connect();
                    break;
                }

                bidQueueEnabled = true;
                PairedFlagIntent flagIntent = getRequest(4);
                flagIntent.putExtra("code", code);
                flagIntent.setHighPart(328);
                ((MainActivity) getActivity()).hideLoadingDialog();
                ((MainActivity) getActivity()).sendRequest(flagIntent, this);
                break;
        }
    }

    /**
     * Stops any US polling, then requests the symbol's quote on the page that matches
     * accessLevelUs; levels 2 and above 3 use page 5.
     */
    private void requestUsQuote(String usCode) {
        String code = Util.identityText(usCode);
        bidQueueEnabled = true;

        if (isUsMarket()) {
            if (accessLevelUs == 3) {
                if (isRefreshing == true) {
                    isRefreshing = false;
                    refreshHandler.removeCallbacks(usQuotePollTask);
                }
            }
        }
        
        PairedFlagIntent flagIntent;
        switch (accessLevelUs) {
            case 1:
                flagIntent = getRequest(6);
                flagIntent.putExtra("us_quote", code.toUpperCase());
                break;
            case 3:
                flagIntent = getRequest(8);
                flagIntent.putExtra("us_quote", code.toUpperCase());
                break;
            case 2:
            default:
                flagIntent = getRequest(5);
                flagIntent.putExtra("us_quote", code.toUpperCase());
        }
        ((MainActivity) getActivity()).hideLoadingDialog();
        ((MainActivity) getActivity()).sendRequest(flagIntent, this);

    }

    /**
     * Sends a first quote request with code 0 for Hong Kong, or an empty symbol for the US market;
     * other markets send nothing.
     */
    private void requestInitialQuote() {
        if (isHkMarket()) {
            PairedFlagIntent flagIntent = getRequest(1);
            flagIntent.setHighPart(420);
            flagIntent.putExtra("code", 0);
            ((MainActivity) getActivity()).sendRequest(flagIntent, this);
        }

        if (isUsMarket()) {
            PairedFlagIntent flagIntent = getRequest(6);
            flagIntent.putExtra("us_quote", "");
            ((MainActivity) getActivity()).sendRequest(flagIntent, this);
        }
    }

    /**
     * Writes the code, name, prices and change of a quote into the header. The currency label is
     * read from currentQuote, so callers set it before calling. Any price that is NaN is shown
     * blank.
     */
    private void showQuote(MarketStatusIntent response) {
        {
            if (isUsMarket()) {
                codeText.setText(currentSymbol);
            } else {
                if (response.getStringExtra("exchange") != null) {
                    if (response.getStringExtra("exchange").contains("HK")) {
                        codeText.setText(String.format("%05d", response.getIntExtra("code", 0)));
                    } else {
                        codeText.setText(String.format("%06d", Math.abs(response.getIntExtra("code", 0))));
                    }
                } else {
                    codeText.setText(String.format("%05d", response.getIntExtra("code", 0)));
                }
                descriptionText.setText(response.getStringExtra("desp"));
            }
            lastText.setText(Util.formatNumberSigned(response.getFloatExtra("last", 0.0f), 1, true, 3));
            if (marketIndex == 5) {
                priceInput.setText(Util.formatNumberSigned(response.getFloatExtra("last", 0.0f), 1, true, 3));
            }
            if (!lastText.getText().toString().isEmpty()) {
                if ("HKD".equalsIgnoreCase(currentQuote.getStringExtra("currency"))) {
                    currencyText.setText(getString(R.string.cms_currency_hkd));
                } else if ("RMB".equalsIgnoreCase(currentQuote.getStringExtra("currency"))
                        || "CNY".equalsIgnoreCase(currentQuote.getStringExtra("currency"))) {
                    currencyText.setText(getString(R.string.cms_currency_rmb));
                } else if ("USD".equalsIgnoreCase(currentQuote.getStringExtra("currency"))) {
                    currencyText.setText(getString(R.string.cms_currency_usd));
                } else {
                    currencyText.setText("");
                }
                currencyText.setVisibility(View.VISIBLE);
            }
            String percentString;
            // The sign goes inside the bracket: a change of -0.5 with 1.23 percent gives
            // "(-1.23%)".
            if (response.getFloatExtra("change", 0.0f) < 0.0) {
                percentString = "(-" + Util.formatNumberPlain(Math.abs(response.getFloatExtra("pct_change", 0.0f)), false, Util.getPriceDecimalDigits(response.getFloatExtra("pct_change", 0.0f))) + "%)";
            } else {
                percentString = "(" + Util.formatNumberPlain(Math.abs(response.getFloatExtra("pct_change", 0.0f)), false, Util.getPriceDecimalDigits(response.getFloatExtra("pct_change", 0.0f))) + "%)";
            }
            String txtHigh;
            if (Float.isNaN(response.getFloatExtra("high", 0.0f))) {
                txtHigh = "";
            } else {
                txtHigh = Util.formatNumberSigned(response.getFloatExtra("high", 0.0f), 1, true, 3);
            }
            highText.setText(txtHigh);
            String txtLow;
            if (Float.isNaN(response.getFloatExtra("low", 0.0f))) {
                txtLow = "";
            } else {
                txtLow = Util.formatNumberSigned(response.getFloatExtra("low", 0.0f), 1, true, 3);
            }
            lowText.setText(txtLow);
            String txtOpen;
            if (Float.isNaN(response.getFloatExtra("open", 0.0f))) {
                txtOpen = "";
            } else {
                txtOpen = Util.formatNumberSigned(response.getFloatExtra("open", 0.0f), 1, true, 3);
            }
            openText.setText(txtOpen);
            String txtPrevClose;
            if (Float.isNaN(response.getFloatExtra("prev_close", 0.0f))) {
                txtPrevClose = "";
            } else {
                txtPrevClose = Util.formatNumberSigned(response.getFloatExtra("prev_close", 0.0f), 1, true, 3);
            }
            prevCloseText.setText(txtPrevClose);
            String txtBid;
            if (Float.isNaN(response.getFloatExtra("bid", 0.0f))) {
                txtBid = "";
            } else {
                txtBid = Util.formatNumberSigned(response.getFloatExtra("bid", 0.0f), 1, true, 3);
            }
            bidText.setText(txtBid);
            String txtAsk;
            if (Float.isNaN(response.getFloatExtra("ask", 0.0f))) {
                txtAsk = "";
            } else {
                txtAsk = Util.formatNumberSigned(response.getFloatExtra("ask", 0.0f), 1, true, 3);
            }
            askText.setText(txtAsk);
            // signMultiplier 1 keeps the primary colour for bids and the secondary colour for
            // asks; any other value swaps them.
            if (Util.signMultiplier == 1) {
                bidText.setTextColor(getResources().getColor(ResourceIdSets.primaryPriceColors[Util.themeIndex]));
                askText.setTextColor(getResources().getColor(ResourceIdSets.secondaryPriceColors[Util.themeIndex]));
            } else {
                bidText.setTextColor(getResources().getColor(ResourceIdSets.secondaryPriceColors[Util.themeIndex]));
                askText.setTextColor(getResources().getColor(ResourceIdSets.primaryPriceColors[Util.themeIndex]));
            }

            if (response.getFloatExtra("change", 0.0f) < 0.0f) {
                if (Util.signMultiplier == 1) {
                    buyMark.setImageDrawable(getResources().getDrawable(ResourceIdSets.downArrowIcons[Util.themeIndex]));
                } else {
                    buyMark.setImageDrawable(getResources().getDrawable(ResourceIdSets.downArrowIconsInverted[Util.themeIndex]));
                }
            } else if (response.getFloatExtra("change", 0.0f) > 0.0f) {
                if (Util.signMultiplier == 1) {
                    buyMark.setImageDrawable(getResources().getDrawable(ResourceIdSets.upArrowIcons[Util.themeIndex]));
                } else {
                    buyMark.setImageDrawable(getResources().getDrawable(ResourceIdSets.upArrowIconsInverted[Util.themeIndex]));
                }
            } else {
                buyMark.setImageDrawable(null);
            }
            // A NaN or zero change prints "0.000" before the percent text.
            if (Float.isNaN(response.getFloatExtra("change", 0.0f))) {
                changeText.setText("0.000" + percentString);
            } else if (response.getFloatExtra("change", 0.0f) < 0.0) {
                changeText.setText(Util.formatNumberFixed(response.getFloatExtra("change", 0.0f), -1) + percentString);
            } else if (response.getFloatExtra("change", 0.0f) > 0.0) {
                changeText.setText("+" + Util.formatNumberFixed(response.getFloatExtra("change", 0.0f), -1) + percentString);
            } else {
                changeText.setText("0.000" + percentString);
            }
            Util.applyChangeColor(getResources(), lastText, response.getFloatExtra("change", 0.0f));
            Util.applyChangeColor(getResources(), changeText, response.getFloatExtra("change", 0.0f));
        }
    }

    /**
     * Clears the quote fields but keeps a code in the input: the US symbol, or fallbackCode padded
     * to 5 digits for Hong Kong and 6 otherwise. The quantity is set to "1".
     */
    private void resetQuoteView() {
        if (isUsMarket()) {
            codeText.setText(currentSymbol);
        } else if (isHkMarket()) {
            codeText.setText(String.format("%05d", fallbackCode));
        } else {
            codeText.setText(String.format("%06d", fallbackCode));
        }
        typeText.setText(availableTradingTypes.get(typeIndex));
        lastText.setText("");
        currencyText.setVisibility(View.GONE);
        changeText.setText("");
        highText.setText("");
        lowText.setText("");
        openText.setText("");
        prevCloseText.setText("");
        bidText.setText("");
        askText.setText("");
        priceInput.setText("");
        priceInput.setTag(null);
        quantityInput.setText("1");
        hintText.setVisibility(View.GONE);
        limitLabel.setText("");
        accountText.setVisibility(View.GONE);
        dayRangeText.setText("");
        marginText.setText("");
        highLimitText.setText("");
        avgPriceText.setText("");
        buyMark.setImageDrawable(null);
        for (int i = 0; i < bidQueueView.getMaxLine(); i++) {
            bidQueueView.setLine(i, new String[] {"0", "0"});
        }
        for (int i = 0; i < askQueueView.getMaxLine(); i++) {
            askQueueView.setLine(i, new String[] {"0", "0"});
        }
    }

    /**
     * Recomputes the totals after the purchasing power arrives. Outside the US market it does
     * nothing without a quote, and nothing when the price tag already holds the loaded code, so
     * the price is adjusted at most once per code.
     */
    private void updatePriceInput() {
        if (!isUsMarket()) {
            Integer orderType = (Integer) priceInput.getTag();
            if (currentQuote == null || orderType != null && orderType == tradingTypeIndex) {
                return;
            }

            priceInput.setTag(tradingTypeIndex);
            // Type index 4 clears the price once for each newly loaded code.
            if (typeIndex == 4) {
                priceInput.setText("");
            }
        }
        calculateOrderTotal();
        calculateQuantityForAmount();
    }

    /**
     * Accepts a keyword only on the US market, where it becomes the symbol to look up; the result
     * is false either way.
     */
    @Override
    public boolean onKeywordSelected(String symbol) {
        if (!isUsMarket()) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
            return false;
        }
        lastMessage = symbol;
        requestSymbolLookup(symbol);
        canRefresh = true;
        return false;
    }

    /**
     * Warns that the order needs an equivalent amount in another currency; confirming opens the
     * order confirmation.
     */
    public void showHkdEquivalentDialog() {
        Util.showConfirmDialogWithCallback(getChildFragmentManager(), getString(R.string.cms_place_order_hkd_equivalent_message), getString(R.string.confirm), getString(R.string.cancel), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                showTradingConfirm();
            }
        });
    }

    /**
     * Reads the socket readiness status and handles it on the UI thread.
     */
    @Override
    public void onSessionReady(Response response) {
        String status = response.getStringExtra("web_socket_ready");
        Util.logInfo(BaseTradingFragment.TAG, "[WS] Response: " + status);
        getActivity().runOnUiThread(() -> onWebSocketStatus(status));
    }

	private LinearLayout upperLayout;

	private LinearLayout lowerLayout;

	private TextView statusText;

	private String lastInput;


	private RelativeLayout dtdcLayout;

	private TextView quoteMeterText;

	/**
	 * Allows the suspension notice once per full Hong Kong stream image.
	 */
	private boolean checkSuspension = true;

	/**
	 * True until the first quote reply, which also triggers the first holding check.
	 */
	private boolean firstResponse = true;

	/**
	 * Allows a single updateQuotes call for US level-3 snapshots, which later polls then skip.
	 */
	private boolean firstUsRequest = true;

	private boolean hasDtdcCurrency = false;

        /**
         * Routes every reply by the high part of its request. Status 4 is ignored. Any other
         * non-zero status gets the error handling, and status 0 updates the quote state, the
         * header and the queues for the current market.
         */
        @Override
        public void onResponse(Response response) {
		MainActivity activity = (MainActivity) getActivity();
		if (null == activity || activity.isFinishing()) {
			return;
		}
		activity.hideLoadingDialog();
		PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
		if (response.getIntExtra("status", 5) == 4) {
			return;
		}

		if (response.getIntExtra("status", 5) != 0) {
			switch (request.getHighPart()) {
			case 328:
			case 332:
			case 420:

				if (response.getIntExtra("status", 5) == 6) {
					Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
				} else {

					// A 5-digit entered code starting with 8, such as 80001, is taken as the
					// current code even though no quote was returned.
					if ((this.fallbackCode + "").length() == 5) {
						if ((this.fallbackCode + "").startsWith("8")) {
							// A 5-digit code starting with 8 becomes the current code
							descriptionText.setText("");
							tradingTypeIndex = fallbackCode;
							currentQuote = null;
						}
					}

					resetQuoteView();
					sendOrderCheck();
					updateQuotes();
				}
				break;
			case 108:
				if (response.getIntExtra("status", 5) == 6) {
					Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
				} else {
					resetQuoteView();
					sendOrderCheck();
					updateQuotes();
				}
				break;
			case 812:
				Util.logInfo(TAG, "DTDC response error");
				break;
			case 52:
			case 800:
				// Status 6 on these pages only retries the price request; any other error resets
				// the view and checks the holding.
				if (response.getIntExtra("status", 5) == 6) {
					updateQuotes();
				} else {
					resetQuoteView();
					sendOrderCheck();
					updateQuotes();
				}
			}
			firstResponse = false;
		} else {
			super.onResponse(response);
			switch (request.getHighPart()) {
			case 812:
				List<MarketStatusIntent> currencyCodes = response.getParcelableArrayListExtra("body");
				if (null != currencyCodes) {
					for (int i = 0; i < currencyCodes.size(); i++) {

						MarketStatusIntent item = currencyCodes.get(i);
						if (null != item.getParcelableArrayListExtra("dtdc_currency")) {
							ArrayList<MarketStatusIntent> currency = item.getParcelableArrayListExtra("dtdc_currency");
							for (int j = 0; j < currency.size(); j++) {
								// When several symbols arrive, the last one stays; hasDtdcCurrency
								// stays true once any list is seen.
								currencyCode = currency.get(j).getStringExtra("dtdc_symbol");
							}
							hasDtdcCurrency = true;
						}
					}

					if (hasDtdcCurrency && !currencyCode.isEmpty()) {
						if (layoutDescription.isSelected()) {
							showDtdcWarning();
						}
					}
				}
				Util.logInfo(TAG, "DTDC response success");
				break;
			// Handles China stream messages by streaming_response: 3 is a full image that redraws
			// everything, 4 a last-price tick, 5 an ask update and 6 a bid update. Any other value
			// is ignored.
			case 808:
				List<MarketStatusIntent> tdDataList = response.getParcelableArrayListExtra("body");
				currentQuote = tdDataList.get(0);
				switch (response.getIntExtra("streaming_response", -1)) {
				case 3:
					break;
				case 4:

					if (bidAskColorEnabled && lastText.getText().length() > 0) {
						float number = Float.parseFloat(lastText.getText().toString().replaceAll(",", ""));

						// The flash compares the new value with the text on screen. With
						// signMultiplier 1 a rise flashes the up icon; otherwise the icons are
						// swapped.
						if (tdDataList.get(0).getFloatExtra("last", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							} else {
								showAnimatedView(lastDownIcon);
								hideView(lastUpIcon);
							}
						} else if (tdDataList.get(0).getFloatExtra("last", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(lastDownIcon);
								hideView(lastUpIcon);
							} else {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							}
						}
					}
					lastText.setText(Util.formatNumberSigned(tdDataList.get(0).getFloatExtra("last", 0), 1, true, -1));
					break;
				case 5:
					if (bidAskColorEnabled && askText.getText().length() > 0) {
						float number = Float.parseFloat(askText.getText().toString().replaceAll(",", ""));

						if (tdDataList.get(0).getFloatExtra("ask", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(askUpIcon);
								hideView(askDownIcon);
							} else {
								showAnimatedView(askDownIcon);
								hideView(askUpIcon);
							}
						} else if (tdDataList.get(0).getFloatExtra("ask", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(askDownIcon);
								hideView(askUpIcon);
							} else {
								showAnimatedView(askUpIcon);
								hideView(askDownIcon);
							}
						}
					}

					String askFormat = !Float.isNaN(currentQuote.getFloatExtra("ask", 0)) ? Util.formatNumberSigned(currentQuote.getFloatExtra("ask", 0), 1, true, 3) : "";
					askText.setText(askFormat);
					fillCNStreamingAskQueue(currentQuote);

					return;
				case 6:
					if (bidAskColorEnabled && bidText.getText().length() > 0) {
						float number = Float.parseFloat(bidText.getText().toString().replaceAll(",", ""));

						if (tdDataList.get(0).getFloatExtra("bid", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(bidUpIcon);
								hideView(bidDownIcon);
							} else {
								showAnimatedView(bidDownIcon);
								hideView(bidUpIcon);
							}
						} else if (tdDataList.get(0).getFloatExtra("bid", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(bidDownIcon);
								hideView(bidUpIcon);
							} else {
								showAnimatedView(bidUpIcon);
								hideView(bidDownIcon);
							}
						}
					}

					String bidFormat = !Float.isNaN(currentQuote.getFloatExtra("bid", 0)) ? Util.formatNumberSigned(currentQuote.getFloatExtra("bid", 0), 1, true, 3) : "";
					bidText.setText(bidFormat);
					fillCNStreamingBidQueue(currentQuote);
					return;
				default:
					return;
				}
				currentQuote = tdDataList.get(0);
				onQuoteUpdated(currentQuote);
				showQuote(currentQuote);
				fillCNStreamingAskQueue(currentQuote);
				fillCNStreamingBidQueue(currentQuote);

				break;
			// Handles snapshot replies. For Hong Kong and US it first tracks the quote meter; then
			// it stores the quote, saves the code and fills the queues per market.
			case 420:
			case 424:
			case 800:

				if (!isHkMarket() && !isUsMarket()) {
					marginText.setText("");
				} else {
					String advance = response.getStringExtra("quote_meter");
					try {
						int snapshot_count = Integer.parseInt(advance);
						// The used-up notice appears when the count falls to 0 from a higher
						// value, for example 3 and then 0.
						if (retryCount > snapshot_count && Integer.parseInt(advance) == 0) {
							Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_snapshot_count_used_up), false, null);
						}
						retryCount = snapshot_count;
					} catch (Exception e) {
						Util.logException(e);
					}
					if (!response.hasExtra("body")) {
						return;
					}
				}

				MarketStatusIntent quotedata = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
				if (null == quotedata) {
					return;
				}
				currentQuote = quotedata;
				switch (marketIndex) {
				case 0:
					tradingTypeIndex = quotedata.getIntExtra("code", 0);
					intentData.putExtra("last_quote", tradingTypeIndex);
					intentData.putExtra("last_quote", tradingTypeIndex);
					AppSettingsStore.saveLatestSearch(activity, intentData);
					fillAskQueue(currentQuote);
					fillBidQueue(currentQuote);
					// Quote type "r" (case-insensitive) marks a real-time quote; any other type is
					// shown as delayed.
					updateQuoteView(!response.getStringExtra("quote_type").equalsIgnoreCase("r"));
					lotSize = quotedata.getLongExtra("lot_size", 0);
					updateQuotes();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					int cnCode = quotedata.getIntExtra("code", 0);
					tradingTypeIndex = cnCode;
					// Shenzhen A and B codes are saved as negative numbers
					int savedCode = AppUrls.MarketCode.SZA == Util.getMarketType(String.format("%06d", Math.abs(cnCode))) || AppUrls.MarketCode.SZB == Util.getMarketType(String.format("%06d", Math.abs(cnCode))) ? cnCode * -1 : cnCode;
					intentData.putExtra("last_quote_sh", savedCode);
					intentData.putExtra("last_quote_sh", tradingTypeIndex);
					AppSettingsStore.saveLatestSearchSh(activity, intentData);
					fillAskQueue(currentQuote);
					fillBidQueue(currentQuote);
					updateQuotes();
					break;
				case 5:

					showQuote(quotedata);
					showQuoteSource(!response.getStringExtra("quote_type").equalsIgnoreCase("r"));
				   lotSize = 1;
					updateQuotes();

				   break;
				}

				if (firstResponse) {
					sendOrderCheck();
				}
				onQuoteUpdated(currentQuote);

				if(marketIndex != 5) {
					showQuote(currentQuote);
				}
				firstResponse = false;

				// The US market labels the update time in EST and returns before the suspension
				// check.
				if (isUsMarket()) {
					sendPlaceOrderAbs();
					marginText.setText(DateFormats.UPDATE_TIME.format(new Date(quotedata.getLongExtra("last_update", 0))) + " EST");
					highLimitText.setText(DateFormats.UPDATE_TIME.format(new Date(quotedata.getLongExtra("last_update", 0))) + " EST");
					return;
				}

				if (quotedata.getStringExtra("suspense").equals("Y")) {
					Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.suspension), false, null);
				}
				marginText.setText(DateFormats.UPDATE_TIME.format(new Date(quotedata.getLongExtra("last_update", 0))));
				highLimitText.setText(DateFormats.UPDATE_TIME.format(new Date(quotedata.getLongExtra("last_update", 0))));
				break;
			// Handles snapshot replies from the page-4, page-5, page-8 and page-0 requests. China
			// quotes also set both lot sizes, with divisors of at least 1. US level 3 starts the
			// 3000 ms polling after the first snapshot.
			case 52:
			case 328:
			case 332:

				MarketStatusIntent snapshotQuote = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
				if (null == snapshotQuote) {
					return;
				}
				currentQuote = snapshotQuote;
				switch (marketIndex) {
				case 0:
					tradingTypeIndex = snapshotQuote.getIntExtra("code", 0);
					intentData.putExtra("last_quote", tradingTypeIndex);
					intentData.putExtra("last_quote", tradingTypeIndex);
					AppSettingsStore.saveLatestSearch(activity, intentData);
					fillAskQueue(currentQuote);
					fillBidQueue(currentQuote);
					updateQuoteView(true);
					lotSize = snapshotQuote.getLongExtra("lot_size", 0);
					updateQuotes();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					int cnCode = snapshotQuote.getIntExtra("code", 0);
					tradingTypeIndex = cnCode;
					// Shenzhen A and B codes are saved as negative numbers
					int savedCode = AppUrls.MarketCode.SZA == Util.getMarketType(String.format("%06d", Math.abs(cnCode))) || AppUrls.MarketCode.SZB == Util.getMarketType(String.format("%06d", Math.abs(cnCode))) ? cnCode * -1 : cnCode;
					intentData.putExtra("last_quote_sh", savedCode);
					intentData.putExtra("last_quote_sh", tradingTypeIndex);
					AppSettingsStore.saveLatestSearchSh(activity, intentData);
					cnLotSize = lotSize = snapshotQuote.getLongExtra("lot_size", 0);
					mCnLotSize = mLotSize = Math.max(1L, lotSize);
					updateQuotes();
					// While the China stream is active, its own messages fill the queues.
					if (equivalentHelper == null) {
						fillAskQueue(currentQuote);
						fillBidQueue(currentQuote);
					}
					break;
				case 5:
					showQuote(snapshotQuote);
					if (accessLevelUs != 3) {
						updateQuotes();
						showQuoteSource(accessLevelUs == 0);
						lotSize = 1;
					} else if (firstUsRequest) {
						updateQuotes();
						firstUsRequest = false;
					}
					break;
				}

				if (firstResponse) {
					sendOrderCheck();
					if (isUsMarket()) {
						sendPlaceOrderAbs();
					}
				}
				firstResponse = false;

				// Check suspension for non-US markets
				if (!isUsMarket()) {
					if (snapshotQuote.getStringExtra("suspense").equals("Y")) {
						Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.suspension), false, null);
					}
				}


				// China quotes go to the depth stream when it is in use
				if (isChinaMarket() && equivalentHelper != null) {
					equivalentHelper.switchCode(currentQuote, Util.formatNumberNoGrouping(Math.abs(tradingTypeIndex), 6, false));
					break;
				}

				if (isUsMarket()) {
					if (accessLevelUs == 3 && !isRefreshing) {
						isRefreshing = true;
						refreshHandler.postDelayed(usQuotePollTask, 3000L);
					}
				}

				onQuoteUpdated(currentQuote);

				if(marketIndex != 5) {
					showQuote(currentQuote);
				}

				// Update times are written only while polling is off.
				if (isRefreshing != true) {
					marginText.setText(DateFormats.UPDATE_TIME.format(new Date(snapshotQuote.getLongExtra("last_update", 0))) + (isUsMarket() ? " EST" : ""));
					highLimitText.setText(DateFormats.UPDATE_TIME.format(new Date(snapshotQuote.getLongExtra("last_update", 0))) + (isUsMarket() ? " EST" : ""));
				}

				break;
			// Handles Hong Kong streaming messages. Messages must match the loaded code and come
			// from a feed_message 1 request; page-3 replies stop here.
			case 16:
				MarketStatusIntent streamingQuotedata = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
				currentQuote = streamingQuotedata;

				switch (response.getIntExtra("streaming_response", -1)) {
				case 3:
					if (fallbackCode == streamingQuotedata.getIntExtra("code", 0)) {

						// A blank description means the entered code does not exist. The code is
						// released, the previous good code is restored, and that code is submitted
						// again.
						if (streamingQuotedata.getStringExtra("desp").trim().length() != 0x0) {
							checkSuspension = true;
							tradingTypeIndex = fallbackCode;
						} else {
							// the entered code has no description, so it does not exist
							openStockDetail(fallbackCode);
							if (tradingTypeIndex != 0) {
								// reset code pass to API as previous success code
								fallbackCode = tradingTypeIndex;
								submitOrder(fallbackCode);
							}
							return;
						}
					}
					break;
				default:
					checkSuspension = false;
					break;
				}

				// Messages for any other code are dropped.
				if (tradingTypeIndex != streamingQuotedata.getIntExtra("code", 0)) {
					return;
				}

				if (request.getIntExtra("feed_message", -1) != 1) {
					return;
				}
				switch (response.getIntExtra("streaming_response", -1)) {
				case 3:
					break;
				case 4:

					if (bidAskColorEnabled && lastText.getText().length() > 0) {
						float number = Float.parseFloat(lastText.getText().toString().replaceAll(",", ""));

						if (streamingQuotedata.getFloatExtra("last", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							} else {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							}
						} else if (streamingQuotedata.getFloatExtra("last", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(lastDownIcon);
								hideView(lastUpIcon);
							} else {
								showAnimatedView(lastUpIcon);
								hideView(lastDownIcon);
							}
						}
					}
					lastText.setText(Util.formatNumberSigned(streamingQuotedata.getFloatExtra("last", 0), 1, true, -1));
					break;
				case 5:
					if (bidAskColorEnabled && askText.getText().length() > 0) {
						float number = Float.parseFloat(askText.getText().toString().replaceAll(",", ""));

						if (streamingQuotedata.getFloatExtra("ask", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(askUpIcon);
								hideView(askDownIcon);
							} else {
								showAnimatedView(askDownIcon);
								hideView(askUpIcon);
							}
						} else if (streamingQuotedata.getFloatExtra("ask", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(askDownIcon);
								hideView(askUpIcon);
							} else {
								showAnimatedView(askUpIcon);
								hideView(askDownIcon);
							}
						}
					}

					String askFormat = !Float.isNaN(currentQuote.getFloatExtra("ask", 0)) ? Util.formatNumberSigned(currentQuote.getFloatExtra("ask", 0), 1, true, 3) : "";
					askText.setText(askFormat);

					if (!isUsMarket()) {
						fillAskQueue(currentQuote);
					}
					return;
				case 6:
					if (bidAskColorEnabled && bidText.getText().length() > 0) {
						float number = Float.parseFloat(bidText.getText().toString().replaceAll(",", ""));

						if (streamingQuotedata.getFloatExtra("bid", 0) > number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(bidUpIcon);
								hideView(bidDownIcon);
							} else {
								showAnimatedView(bidDownIcon);
								hideView(bidUpIcon);
							}
						} else if (streamingQuotedata.getFloatExtra("bid", 0) < number) {
							if (Util.signMultiplier == 1) {
								showAnimatedView(bidDownIcon);
								hideView(bidUpIcon);
							} else {
								showAnimatedView(bidUpIcon);
								hideView(bidDownIcon);
							}
						}
					}

					String bidFormat = !Float.isNaN(currentQuote.getFloatExtra("bid", 0)) ? Util.formatNumberSigned(currentQuote.getFloatExtra("bid", 0), 1, true, 3) : "";
					bidText.setText(bidFormat);

					if (!isUsMarket()) {
						fillBidQueue(currentQuote);
					}
					return;
				// Types 16 and 17 only call the quote hook.
				case 16:
				case 17:
					onQuoteUpdated(currentQuote);
					return;
				default:
					return;
				}

				currentQuote = streamingQuotedata;
				onQuoteUpdated(streamingQuotedata);

				if (firstResponse) {
					if (!isUsMarket()) {
						sendOrderCheck();
						updateQuotes();
					}
					firstResponse = false;
				}

				intentData.putExtra("last_quote", tradingTypeIndex);
				intentData.putExtra("last_quote", tradingTypeIndex);
				AppSettingsStore.saveLatestSearch(activity, intentData);
				showQuote(currentQuote);

				if (!isUsMarket()) {
					fillAskQueue(currentQuote);
					fillBidQueue(currentQuote);
				}

				if (checkSuspension) {
					// The suspension notice is shown only on a full image.
					if (response.getIntExtra("streaming_response", -1) == 3 && streamingQuotedata.getBooleanExtra("suspense", false)) {
						Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.suspension), false, null);
						checkSuspension = false;
					}
				}
				break;
			// Handles US lookups. The symbol is saved; a market_id of -1 means no quote data, so
			// the view is reset around the bare symbol. Otherwise the full quote is requested.
			case 108:
				List<MarketStatusIntent> quotes = response.getParcelableArrayListExtra("body");
				currentSymbol = lastMessage.toUpperCase();
				MarketStatusIntent quoteData = quotes.get(0);
				descriptionText.setText(quoteData.getStringExtra("desp"));
				intentData.putExtra("us_quote", currentSymbol);
				intentData.putExtra("us_quote", currentSymbol);
				AppSettingsStore.saveLatestSearchUs(activity, intentData);

				if (isUsMarket()) {
					if (accessLevelUs == 3) {
						isRefreshing = false;
						refreshHandler.removeCallbacks(usQuotePollTask);
					}
				}

				if (quoteData.getIntExtra("market_id", 0) == -1) {
					codeText.setText(currentSymbol);
					currentQuote = quoteData;
					resetQuoteView();
					sendOrderCheck();
					if (isUsMarket()) {
						updateQuotes();
					}
				} else {
					requestUsQuote(currentSymbol);
				}
				break;
			}
		}
	}
	
	/**
	 * Handles a numeric code from the picker; US markets reject it. For Hong Kong it also searches
	 * for a dtdc symbol and releases the previously streamed code when a different code is chosen.
	 */
	@Override
	public boolean onCodeSelected(int code) {

		if(isUsMarket()){
			Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
			return false;
		} else{
			this.fallbackCode = code;
			submitOrder(code);

			if(isHkMarket()){
				searchSymbol("" + code);
			}

			if((isHkMarket() && accessLevel == 3) && tradingTypeIndex !=0 && tradingTypeIndex != code){
				openStockDetail(tradingTypeIndex);
			}
			return true;
		}

	}
}
