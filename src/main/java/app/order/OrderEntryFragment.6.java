package app.order;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import account.AccountIntent;
import app.core2.AbstractRequestCallback;
import app.dialog.ConfirmDialog;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import q2.Request;
import app.streaming.StreamListener;
import app.streaming.StreamingClient;
import app.theme.ResourceIdSets;
import com.valletro.cms.R;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;
import java.util.ArrayList;

/**
 * Order Entry Fragment
 */
public class OrderEntryFragment extends BaseTradingFragment
        implements View.OnClickListener, StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener, NumberInputDialog.NumberInputListener, StreamListener {

    private boolean isBuy = true;
    private boolean bidQueueEnabled = true;
    private boolean canRefresh = true;
    private boolean autoRefresh = false;

    private int marketIndex;
    private int typeIndex;
    private int orderTypeIndex;
    private int validityIndex;
    private int sessionIndex;

    private int tradingTypeIndex = 0;

    private int fallbackCode = 0;
    private String currentSymbol = "";
    private String lastMessage = "";
    private int retryCount = 0;

    private long lotSize = 1;
    private long cnLotSize = 1;

    private String marketCode;
    private String clientRef = "";

    private ArrayList<String> availableTradingTypes;

    private MarketStatusIntent currentQuote;

    private int accessLevel = 0;
    private int accessLevelSh = 0;
    private int accessLevelUs = 0;

    private boolean isRefreshing = false;
    private double priceMultiplier = 1;

    private String fallbackPrice = "";

    private ImageView changeArrow;

    private TextView codeText;
    private AutoResizeTextView nameText;
    private TextView lastText;
    private AutoResizeTextView changeText;
    private TextView highText;
    private TextView lowText;
    private TextView openText;
    private TextView prevCloseText;
    private TextView bidText;
    private TextView askText;
    private TextView hintText;
    private TextView typeText;
    private TextView accountText;
    private TextView dayRangeText;
    private TextView limitLabel;
    private TextView marginText;
    private TextView highLimitText;
    private TextView avgPriceText;
    private TextView balanceText;
    private TextView currencyText;

    private RelativeLayout nonStreamingMessageLayout;
    private RelativeLayout bottomPanel;

    private LinearLayout layoutTopRow;

    private BidQueueView bidQueueView;
    private AskQueueView askQueueView;

    private AutoResizeTextView priceInput;
    private AutoResizeTextView quantityInput;

    private StreamingClient equivalentHelper;

    private Handler refreshHandler = new Handler();
    /**
     * Reposts itself every 3000 ms and keeps running until
     * refreshHandler.removeCallbacks(refreshTask4) is called. requestUsQuote does that when
     * isRefreshing is set and the US access level is 3.
     */
    private Runnable refreshTask4 = new Runnable() {
        @Override
        public void run() {
            refreshUsQuote();

            refreshHandler.postDelayed(refreshTask4, 3000);
        }
    };

    private AbstractRequestCallback orderCallback = new OrderCallbackListener(this);

    private void sendPlaceOrder() {
        if (getActivity() != null) {
            // The loading indicator is hidden on the UI thread before the request is built.
            getActivity().runOnUiThread(() -> dismissLoadingOnUi());
            AccountIntent holding = intentData.getParcelableExtra("aa01");

            Request request = getApiClient().newRequest(orderCallback);
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(0, holding.getStringExtra("aa0"));
            request.put(501, "");
            request.put(500, "New");
            if (isUsMarket()) {
                request.put(151, lastMessage);
            } else {
                // For non-US orders fallbackCode is sent as stored, sign included.
                // sendPlaceOrderAbs sends its absolute value instead.
                request.put(151, fallbackCode);
            }
            request.put(150, isBuy ? "Buy" : "Sell");
            // An empty price is sent as "0", and thousands separators are stripped, so "1,234.5"
            // is sent as "1234.5".
            request.put(101, priceInput.getText().toString().isEmpty() ? "0" : priceInput.getText().toString().replaceAll(",", ""));
            request.put(102, quantityInput.getText().toString());
            request.put(155, clientRef);
            request.put(152, marketCode);
            request.put(54, holding.getStringExtra("aa6"));

            String exchangeCode = "";
            String currencyCode = "";
            // marketIndex 0 is HK, 1 to 4 are mainland markets and 5 is US. Both 1 and 3 map to
            // "MAMK". Any other index sends empty exchange and currency codes.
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
     * Same request as sendPlaceOrder, but it reports to currencyListener, sends the absolute code
     * (-2 goes as 2), and passes an empty price through as "" rather than "0". It also leaves the
     * loading indicator alone.
     */
    private void sendPlaceOrderAbs() {
        if (getActivity() != null) {

            AccountIntent holding = intentData.getParcelableExtra("aa01");

            Request request = getApiClient().newRequest(currencyListener);
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(0, holding.getStringExtra("aa0"));
            request.put(501, "");
            request.put(500, "New");
            if (isUsMarket()) {
                request.put(151, lastMessage);
            } else {
                // Shenzhen codes are held negative, so the sign is dropped here.
                request.put(151, Math.abs(fallbackCode));
            }
            request.put(150, isBuy ? "Buy" : "Sell");
            // No empty check here, unlike sendPlaceOrder: an empty price is sent as an empty
            // string.
            request.put(101, priceInput.getText().toString().replaceAll(",", ""));
            request.put(102, quantityInput.getText().toString());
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

    private void sendOrderCheck() {

        if (getActivity() != null) {
            AccountIntent holding = intentData.getParcelableExtra("aa01");

            Request request = getApiClient().newRequest(holdingListener);
            if (isUsMarket()) {
                request.put(151, currentSymbol);
            } else {
                // For non-US markets this check sends tradingTypeIndex in field 151, not the stock
                // code.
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
                // The order check sends "USA" for the US market, while the order placement
                // requests send "NYSE".
                case 5:
                    exchangeCode = "USA";
                    currencyCode = "US";
                    break;
            }
            request.put(28, currencyCode);
            request.put(3, exchangeCode);
            // Sent with sendRequest, not the sendRequestWithCheck path used by the two order
            // placement requests.
            sendRequest((short) 523, request);
        }
    }

    /**
     * HK codes are padded to five digits, for example 5 becomes "00005". Other exchanges use six
     * digits of the absolute value, so a Shenzhen code held as -1 becomes "000001". Any exception
     * falls back to fallbackCode with five digits. The US returns the symbol with ".US" appended.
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
     * True for marketIndex 1 to 4, the mainland markets.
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

    private void showDtdcWarning() {
        // Shown only while autoRefresh is on. Both buttons do nothing, so the dialog just informs
        // the user.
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

    /**
     * Assumes the hosting activity is a MainActivity; any other host makes the cast throw.
     */
    private void dismissLoading() {
        ((MainActivity) getActivity()).hideLoading();
    }

    private void dismissLoadingOnUi() {
        ((MainActivity) getActivity()).hideLoading();
    }

    private void handleQuoteMessage(Response response) {
        onResponse(response);
    }

    private void onWebSocketStatus(String statusMessage) {
        // Only status "2" triggers the deferred quote request, and it resubmits with fallbackCode.
        if (statusMessage != null && statusMessage.equalsIgnoreCase("2")) {
            submitOrder(fallbackCode);
        }
    }

    /**
     * Cases deliberately fall through: a valid code at marketIndex 1 continues into case 2 and is
     * requested as a Shanghai quote, and marketIndex 3 continues into case 4 as Shenzhen. A break
     * inside a nested if leaves the whole switch, so an invalid code stops after its error dialog.
     * marketIndex 5 matches no case and does nothing.
     */
    private void submitOrder(int code) {
        switch (marketIndex) {
            case 0:
                if (Util.getMarketType(code + "") == AppUrls.MarketCode.HK) {

                    bidQueueEnabled = true;
                    PairedFlagIntent flagIntent;
                    switch (accessLevel) {
                        case 1:
                            flagIntent = getRequest(1);
                            flagIntent.setHighPart(420);
                            flagIntent.putExtra("code", code);
                            ((MainActivity) getActivity()).hideLoading();
                            break;
                        case 3:
                            flagIntent = getRequest(2);
                            flagIntent.putExtra("code", code);
                            break;
                        // default sits above case 2, so any access level other than 1 or 3 uses
                        // request 0 with high part 332. Level 3 is the only branch that leaves the
                        // loading indicator up.
                        default:
                        case 2:
                            flagIntent = getRequest(0);
                            flagIntent.putExtra("code", code);
                            flagIntent.setHighPart(332);
                            ((MainActivity) getActivity()).hideLoading();
                            break;
                    }
                    ((MainActivity) getActivity()).sendQuoteRequest(flagIntent, this);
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
                // With Shanghai access level 3, the first call opens a streaming client and stops
                // there. The request is repeated when onWebSocketStatus sees status "2", and by
                // then equivalentHelper is non-null, so the quote goes out. That retry uses
                // fallbackCode, not the code passed here, so fallbackCode must already hold it.
                if (accessLevelSh == 3 && equivalentHelper == null) {
                    equivalentHelper = new StreamingClient(this);
                    equivalentHelper.connect();
                    break;
                }

                bidQueueEnabled = true;
                PairedFlagIntent shanghaiIntent = getRequest(4);
                shanghaiIntent.putExtra("code", code);
                shanghaiIntent.setHighPart(328);
                ((MainActivity) getActivity()).hideLoading();
                ((MainActivity) getActivity()).sendQuoteRequest(shanghaiIntent, this);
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
                // Already negative when reached by falling through from case 3, so the code is
                // negated at most once.
                if (code > 0) {
                    code *= -1;
                }
                if (marketIndex == 4) {
                    if (Util.getMarketType(String.format("%06d", Math.abs(code))) != AppUrls.MarketCode.SZB) {
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
                        break;
                    }
                }
                // Same deferred connect as the Shanghai branch: the first call only connects, and
                // the retry from onWebSocketStatus sends the quote request.
                if (accessLevelSh == 3 && equivalentHelper == null) {
                    equivalentHelper = new StreamingClient(this);
                    equivalentHelper.connect();
                    break;
                }

                bidQueueEnabled = true;
                PairedFlagIntent flagIntent = getRequest(4);
                flagIntent.putExtra("code", code);
                flagIntent.setHighPart(328);
                ((MainActivity) getActivity()).hideLoading();
                ((MainActivity) getActivity()).sendQuoteRequest(flagIntent, this);
                break;
        }
    }

    /**
     * The symbol is upper-cased before sending. Access level 1 uses request 6, level 3 uses
     * request 8, and any other level uses request 5.
     */
    private void requestUsQuote(String usCode) {
        String code = Util.identityText(usCode);
        bidQueueEnabled = true;

        if (isUsMarket()) {
            // At access level 3 the periodic refresh loop is stopped before the new request is
            // sent.
            if (accessLevelUs == 3) {
                if (isRefreshing == true) {
                    isRefreshing = false;
                    refreshHandler.removeCallbacks(refreshTask4);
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
        ((MainActivity) getActivity()).hideLoading();
        ((MainActivity) getActivity()).sendQuoteRequest(flagIntent, this);

    }

    /**
     * The first request uses code 0 for HK or an empty symbol for US. Mainland markets get no
     * initial request here.
     */
    private void requestInitialQuote() {
        if (isHkMarket()) {
            PairedFlagIntent flagIntent = getRequest(1);
            flagIntent.setHighPart(420);
            flagIntent.putExtra("code", 0);
            ((MainActivity) getActivity()).sendQuoteRequest(flagIntent, this);
        }

        if (isUsMarket()) {
            PairedFlagIntent flagIntent = getRequest(6);
            flagIntent.putExtra("us_quote", "");
            ((MainActivity) getActivity()).sendQuoteRequest(flagIntent, this);
        }
    }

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
                nameText.setText(response.getStringExtra("desp"));
            }
            lastText.setText(Util.formatNumberSigned(response.getFloatExtra("last", 0.0f), 1, true, 3));
            // Only the US market prefills the order price with the last price.
            if (marketIndex == 5) {
                priceInput.setText(Util.formatNumberSigned(response.getFloatExtra("last", 0.0f), 1, true, 3));
            }
            if (!lastText.getText().toString().isEmpty()) {
                // The currency is read from currentQuote rather than response, so currentQuote
                // must be set before a quote with a non-empty last price is shown.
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
            // The sign of the percentage follows change, not pct_change. Only the magnitude is
            // taken from pct_change.
            if (response.getFloatExtra("change", 0.0f) < 0.0) {
                percentString = "(-" + Util.formatNumberPlain(Math.abs(response.getFloatExtra("pct_change", 0.0f)), false, Util.getPriceDecimalDigits(response.getFloatExtra("pct_change", 0.0f))) + "%)";
            } else {
                percentString = "(" + Util.formatNumberPlain(Math.abs(response.getFloatExtra("pct_change", 0.0f)), false, Util.getPriceDecimalDigits(response.getFloatExtra("pct_change", 0.0f))) + "%)";
            }
            String txtHigh;
            // Missing prices arrive as NaN and are shown blank rather than formatted.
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
            // signMultiplier decides which colour set marks bid and ask, and whether the normal or
            // inverted arrow icons are used.
            if (Util.signMultiplier == 1) {
                bidText.setTextColor(getResources().getColor(ResourceIdSets.primaryPriceColors[Util.themeIndex]));
                askText.setTextColor(getResources().getColor(ResourceIdSets.secondaryPriceColors[Util.themeIndex]));
            } else {
                bidText.setTextColor(getResources().getColor(ResourceIdSets.secondaryPriceColors[Util.themeIndex]));
                askText.setTextColor(getResources().getColor(ResourceIdSets.primaryPriceColors[Util.themeIndex]));
            }

            // A NaN change fails both comparisons, so it clears the arrow and shows "0.000" below.
            if (response.getFloatExtra("change", 0.0f) < 0.0f) {
                if (Util.signMultiplier == 1) {
                    changeArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.downArrowIcons[Util.themeIndex]));
                } else {
                    changeArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.downArrowIconsInverted[Util.themeIndex]));
                }
            } else if (response.getFloatExtra("change", 0.0f) > 0.0f) {
                if (Util.signMultiplier == 1) {
                    changeArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.upArrowIcons[Util.themeIndex]));
                } else {
                    changeArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.upArrowIconsInverted[Util.themeIndex]));
                }
            } else {
                changeArrow.setImageDrawable(null);
            }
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

    private void resetQuoteView() {
        if (isUsMarket()) {
            codeText.setText(currentSymbol);
        } else if (isHkMarket()) {
            codeText.setText(String.format("%05d", fallbackCode));
        } else {
            codeText.setText(String.format("%06d", fallbackCode));
        }
        // availableTradingTypes must be loaded and typeIndex must be in range before a reset.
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
        // Clearing the tag lets the next updatePriceInput run past its early return.
        priceInput.setTag(null);
        // Quantity resets to one unit, not empty.
        quantityInput.setText("1");
        hintText.setVisibility(View.GONE);
        limitLabel.setText("");
        accountText.setVisibility(View.GONE);
        dayRangeText.setText("");
        marginText.setText("");
        highLimitText.setText("");
        avgPriceText.setText("");
        changeArrow.setImageDrawable(null);
        // Queue rows are filled with "0" pairs rather than cleared, so every row keeps its layout.
        for (int i = 0; i < bidQueueView.getMaxLine(); i++) {
            bidQueueView.setLine(i, new String[] {"0", "0"});
        }
        for (int i = 0; i < askQueueView.getMaxLine(); i++) {
            askQueueView.setLine(i, new String[] {"0", "0"});
        }
    }

    private void updatePriceInput() {
        if (!isUsMarket()) {
            Integer orderType = (Integer) priceInput.getTag();
            // The tag records the trading type last applied to the price box. If it already
            // matches, or no quote is loaded yet, the function returns early so the user's price
            // isn't cleared again and totals aren't recalculated. US orders skip this guard and
            // always recalculate.
            if (currentQuote == null || orderType != null && orderType == tradingTypeIndex) {
                return;
            }

            priceInput.setTag(tradingTypeIndex);
            // Type index 4 starts with an empty price.
            if (typeIndex == 4) {
                priceInput.setText("");
            }
        }
        calculateTotal2();
        calculateTotal();
    }

    @Override
    public boolean onKeywordSelected(String symbol) {
        // Keyword lookup applies to the US market only; the other markets show the invalid-code
        // dialog. Both paths return false.
        if (!isUsMarket()) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
            return false;
        }
        // The selected symbol is later sent in field 151 when a US order is placed.
        lastMessage = symbol;
        requestSymbolLookup(symbol);
        canRefresh = true;
        return false;
    }

    public void showHkdEquivalentDialog() {
        // Only confirming goes on to the trading confirmation; cancelling does nothing.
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

    @Override
    public void onSessionReady(Response response) {
        String status = response.getStringExtra("web_socket_ready");
        Util.logInfo(BaseTradingFragment.TAG, "[WS] Response: " + status);
        // onWebSocketStatus may open dialogs and touch the activity, so it is moved onto the UI
        // thread. This requires the fragment to still be attached.
        getActivity().runOnUiThread(() -> onWebSocketStatus(status));
    }
}
