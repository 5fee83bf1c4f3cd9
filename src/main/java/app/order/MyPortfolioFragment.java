/*
 * Shows a trading account's portfolio as summary figures, a pie chart of cash plus the five
 * largest holdings, and a searchable list of holdings grouped by market. Loading runs as a chain
 * that bindListeners starts: the exchange-rate reply (554) triggers the account request (507), and
 * that reply triggers the holdings request (509). populateHoldings turns the holdings into
 * PlainIntentL rows, and sendQuoteRequests sends quote requests grouped by market. Replies in
 * quoteCallback and onResponse patch holdingsData and decrement pendingRequests, and the reply
 * that brings it to zero calls updateSummary. updateSummary totals values per market in the
 * currency picked by currencyIndex and ends in selectTab(2), whose refreshTab rebuilds the visible
 * list; marketIndex and currencyIndex are set by clicks and steer the sending, the totals and the
 * lists.
 */
package app.order;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AccountSummaryResponse;
import app.api.BalanceResponse2;
import q2.BatchResponse;
import app.api.ExchangeRateResponse;
import app.broker.HoldingsResponse;
import q2.Request;
import app.cms.ui.HoldingsAdapter;
import app.cms.ui.MyPortfolioGainersAdapter;
import app.cms.ui.MyPortfolioLosesAdapter;
import app.core2.AbstractRequestCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model4.PlainIntentE;
import app.model4.PlainIntentL;

import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.cms.view.ExpandableHeightListView;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * All state sits in fields shared by the request callbacks, the click handlers and the rendering
 * methods. Every callback hops to the UI thread before touching these fields, so holdingsData and
 * the counters are only changed on that thread.
 */
public class MyPortfolioFragment extends BaseTradingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Six colours: index 0 is the cash slice and row, and indexes 1 to 5 are the top five holdings
     * in refreshTab. The pie never has more than six entries, so each slice gets its own colour
     * from this list in order.
     */
    public static final int[] PIE_COLORS = new int[]{
            Color.parseColor("#fcce7e"),
            Color.parseColor("#7ed0aa"),
            Color.parseColor("#589cdb"),
            Color.parseColor("#b67ed0"),
            Color.parseColor("#e87856"),
            Color.parseColor("#e85671")
    };

    /**
     * Ids of the HKD, RMB and USD selectors, in the order of currencyIndex 0, 1 and 2 as onClick
     * maps them. bindListeners gives each of them the fragment's click listener.
     */
    private static final int[] CURRENCY_IDS = new int[]{
            R.id.text_view_my_portfolio_currency_hk_selection,
            R.id.text_view_my_portfolio_currency_rmb_selection,
            R.id.text_view_my_portfolio_currency_usd_selection
    };

    TextView preMarketValueRemarkNum;
    TextView preMarketValueDollarSign;
    AutoResizeTextView preMarketValueText;
    TextView cashDollarRemarkNum;
    TextView cashDollarSign;
    AutoResizeTextView cashText;
    TextView portfolioValueRemarkNum;
    TextView portfolioValueDollarSign;
    AutoResizeTextView portfolioValueAmountText;
    AutoResizeTextView refMarketValueText;
    TextView refMarketValueSign;
    ImageView refMarketValueHelp;
    AutoResizeTextView ledgerBalanceText;
    TextView ledgerBalanceSign;
    ImageView ledgerBalanceHelp;
    AutoResizeTextView portfolioValueText;
    TextView portfolioValueSign;
    ImageView portfolioValueHelp;
    TextView marketValueHk;
    TextView marketValueCn;
    TextView marketValueUs;
    TextView todayPlChgHk;
    TextView todayPlChgCn;
    TextView todayPlChgUs;
    TextView marketValueHkLabel;
    TextView marketValueCnLabel;
    TextView marketValueUsLabel;
    TextView portfolioPctHk;
    TextView portfolioPctCn;
    TextView portfolioPctUs;
    TextView mapPctHk;
    TextView mapPctCn;
    TextView mapPctUs;
    TextView marketHeading;
    TextView figuresHeading;
    TextView holdingsHeading;
    TextView searchHint;
    EditText searchEdit;
    View summaryBar;
    View figuresBar;
    View holdingsBar;
    RecyclerView holdingsRecycler;
    ExpandableHeightListView gainersList;
    ExpandableHeightListView losersList;
    ImageView gainersIcon;
    ImageView losesIcon;
    TextView gainersLabel;
    TextView losesLabel;
    PieChart pieChart;
    RelativeLayout marketListLayout;
    LinearLayout currencySelection;
    RelativeLayout mapMarkerHk;
    RelativeLayout mapMarkerCn;
    RelativeLayout mapMarkerUs;
    LinearLayout marketHk;
    LinearLayout marketCn;
    LinearLayout marketUs;
    LinearLayout summaryContainer;
    LinearLayout figuresContainer;
    LinearLayout holdingsContainer;
    LinearLayout holdingsFigures;
    RelativeLayout headingSummary;
    RelativeLayout headingFigures;
    RelativeLayout headingHoldings;
    LinearLayout figuresTop5;
    RelativeLayout currencyBubble;
    TextView usdToHkText;
    TextView rmbToHkText;
    NestedScrollView scrollView;
    TextView disclaimerText;
    TextView delayTypeText;


    /**
     * Popup titles; a title's position is the marketIndex it selects in onItemClick: 0 all, 1 HK,
     * 2 mainland, 3 US, 4 other.
     */
    ArrayList<String> marketTitles;
    ArrayList<String> currencyTitles;
    ArrayList<Integer> highlightedPositions;
    CmsPopupHandler popupMenu;
    /**
     * Market filter, 0 to 4 as in marketTitles. It picks which quote groups sendQuoteRequests
     * sends, which totals updateSummary shows and which rows matchesMarketFilter keeps.
     */
    private int marketIndex = 0;
    /**
     * Display currency: 0 HKD, 1 RMB, 2 USD. updateSummary overwrites it for marketIndex 1 to 4
     * after its conversions, so a currency chosen by the user only lasts while marketIndex is 0.
     */
    private int currencyIndex = 0;
    /**
     * Read from the user session in onPreCreateView; a value of 3 makes sendQuoteRequests ask for
     * HKEX quotes with createRequest(0) rather than createRequest(1). It stays 0 when there is no
     * trading session or login.
     */
    private int accessLevel = 0;
    private int accessLevelSh = 0;
    private int accessLevelUs = 0;
    /**
     * Number of quote groups still awaiting a reply. sendQuoteRequests sets it and each finished
     * quote reply, good or bad, decrements it; reaching zero is what triggers updateSummary.
     */
    private int pendingRequests = 0;
    /**
     * Per-market sums built by updateSummary in the selected currency: the cost totals use the
     * aa15 price and the value sums use the last price, or aa15 when there is no last price.
     */
    double hkexCostTotal = 0.0;
    double hkexValueHkd = 0.0;
    double hkexCostHkd = 0.0;
    double mainlandCostTotal = 0.0;
    double mainlandValueHkd = 0.0;
    double mainlandCostHkd = 0.0;
    double usCostTotal = 0.0;
    double usValueHkd = 0.0;
    double usCostHkd = 0.0;
    /**
     * Cash per currency, taken from the 507 reply's cash balance field; each stays at its previous
     * value when the reply has no row for that currency.
     */
    double hkdBalance = 0.0;
    double rmbBalance = 0.0;
    double usdBalance = 0.0;
    /**
     * Per-currency amounts from the 507 reply. updateSummary converts them and uses them as the
     * ledger balance of the single-market views.
     */
    double hkdQuantity = 0.0;
    double rmbQuantity = 0.0;
    double usdQuantity = 0.0;
    /**
     * Sum over all 507 rows of amount times exchange rate; shown unconverted as the ledger balance
     * when marketIndex is 0.
     */
    double cashBalanceHkd = 0.0;
    /**
     * Value of one unit of each currency in HKD, used as multipliers into HKD and divisors out of
     * it. The defaults apply until the 554 reply replaces them; a currency missing from that reply
     * keeps its current value.
     */
    double hkdRate = 1.0;
    double rmbRate = 1.2;
    double usdRate = 7.8;
    /**
     * Current search text, updated on every edit by the text watcher; empty means refreshTab keeps
     * every row that passes the market filter.
     */
    String searchText = "";

    /**
     * Rows of the last 108 (US stock list) reply; case 400 of onResponse walks them to match
     * delayed or real-time quotes to holdings.
     */
    ArrayList<MarketStatusIntent> remoteRecords;
    /**
     * Master list of holdings, one PlainIntentL per row of the 509 reply. Quote replies update its
     * rows in place, and updateSummary re-sorts it by code.
     */
    ArrayList<PlainIntentL> holdingsData;
    /**
     * Backing list of holdingsAdapter; refreshTab(2) clears and refills it, so the adapter sees
     * the new rows only after notifyDataSetChanged.
     */
    ArrayList<PlainIntentL> displayedHoldings;
    /**
     * Per-market gainers and losers collected by updateSummary by the sign of aa4; only the group
     * for the current marketIndex is copied into gainerItems and loserItems.
     */
    ArrayList<PlainIntentL> marketGainers;
    ArrayList<PlainIntentL> marketLosers;
    ArrayList<PlainIntentL> hkGainers;
    ArrayList<PlainIntentL> hkLosers;
    ArrayList<PlainIntentL> cnGainers;
    ArrayList<PlainIntentL> cnLosers;
    ArrayList<PlainIntentL> usGainers;
    ArrayList<PlainIntentL> usLosers;
    /**
     * Backing lists of the gainers and losers adapters. updateSummary refills them and
     * refreshTab(1) sorts them, gainers by descending aa5 and losers by ascending aa5.
     */
    ArrayList<PlainIntentL> gainerItems;
    ArrayList<PlainIntentL> loserItems;
    /**
     * Holdings in the current market, filled by updateSummary; refreshTab(1) sorts it by aa13
     * descending and charts the first five.
     */
    ArrayList<PlainIntentL> sortedHoldings;
    HoldingsAdapter holdingsAdapter;

    MyPortfolioGainersAdapter gainersAdapter;
    MyPortfolioLosesAdapter losersAdapter;
    /**
     * Last row tapped in the holdings list; set by the adapter's click listener just before the
     * order page opens.
     */
    private PlainIntentL selectedHolding = null;
    /**
     * Handles the 507 reply: stores per-currency cash, then continues the chain with
     * requestHoldings.
     */
    private AbstractRequestCallback accountInfoCallback = new AbstractRequestCallback() {
        // Runs off the UI thread; replies of any other type are ignored, and nothing is posted
        // once the fragment is detached.
        @Override
        public void onSuccess(Request request, Object result) {
            if (result instanceof BalanceResponse2) {
                BalanceResponse2 response = (BalanceResponse2) result;
                if (!isAdded()) {
                    return;
                }
                getActivity().runOnUiThread(() -> handleAccountInfo(response));
            }
        }

        // A failed 507 request ends the chain early: the summary is drawn from whatever rates,
        // cash and holdings are already loaded.
        @Override
        public void handleError(Request request, Exception e) {
            if (!isAdded()) {
                return;
            }
            getActivity().runOnUiThread(() -> updateSummary());
        }

        // On success it walks every currency row, then hands over to requestHoldings so that cash
        // is known before holdings are priced.
        private void handleAccountInfo(BalanceResponse2 response) {
            double netAssetValue;
            double mktValue;

            if (response.hasError()) {
                // This one error code shows the server's message and stops without redrawing, so
                // the screen keeps its old figures behind the message.
                if (response.getErrorCode() != null && response.getErrorCode().equals("Another user login this account!")) {
                    showError(response.getErrorMessage(), response.getErrorCode());
                    return;
                }
                // Any other error reply still renders the summary from the current state, and
                // holdings are not requested.
                updateSummary();
            } else {
                int listSize = response.getSize();

                netAssetValue = 0.0;
                // moveTo selects row i, and the getters below then read that row's fields.
                for (int i = 0; i < listSize; i++) {
                    response.moveTo(i);

                    // Each row adds its amount converted with its own exchange rate, for example
                    // HKD 1000 at rate 1 plus USD 100 at 7.8 gives 1780.
                    mktValue = response.getAmount() * response.getExchangeRate();
                    netAssetValue += mktValue;

                    // Currencies other than these three count toward the total only; if a currency
                    // appears twice, the later row overwrites the fields.
                    switch (response.getCurrency()) {
                        case "HKD":
                            hkdBalance = response.getCashBalance();
                            hkdQuantity = response.getAmount();
                            break;
                        case "CNY":
                            rmbBalance = response.getCashBalance();
                            rmbQuantity = response.getAmount();
                            break;
                        case "USD":
                            usdBalance = response.getCashBalance();
                            usdQuantity = response.getAmount();
                            break;
                    }
                }

                // cashBalanceHkd becomes the ledger balance shown for the all-markets view.
                // requestHoldings continues the chain with the holdings request.
                cashBalanceHkd = netAssetValue;
                requestHoldings();
            }
        }
    };
    /**
     * Receives the 509 holdings reply and hands it to populateHoldings on the UI thread, which
     * continues the chain with the quote requests.
     */
    protected AbstractRequestCallback holdingsCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object result) {
            if (result instanceof HoldingsResponse) {
                HoldingsResponse response = (HoldingsResponse) result;
                // Posted without checking isAdded, unlike the error path below.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleHoldings(response);
                    }
                });
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            // A failed holdings request skips quotes and draws the summary from the current state.
            if (!isAdded()) {
                return;
            }
            getActivity().runOnUiThread(() -> updateSummary());
        }

        // An error reply shows the summary without replacing holdingsData; a good reply rebuilds
        // it and sends quotes.
        private void handleHoldings(HoldingsResponse response) {
            if (response.hasError()) {
                updateSummary();
            } else {
                populateHoldings(response);
            }
        }
    };
    /**
     * Receives the 551 quote reply for holdings outside the HK, mainland and US groups, sent by
     * sendQuoteRequests; it shares pendingRequests with onResponse.
     */
    protected AbstractRequestCallback quoteCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object result) {
            if (result instanceof BatchResponse) {
                BatchResponse response = (BatchResponse) result;
                getActivity().runOnUiThread(() -> handleQuotes(response));
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            // A transport failure still counts as a finished group; only the group that brings the
            // counter to zero redraws.
            if (!isAdded()) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (--pendingRequests == 0) {
                    updateSummary();
                }
            });
        }

        // The counter is decremented on the error and the success branch alike, so one 551 reply
        // always accounts for its one group.
        private void handleQuotes(BatchResponse response) {
            if (response.hasError()) {
                --pendingRequests;
            } else {
                --pendingRequests;

                // entries from index 2 on are "code;name" pairs
                String[] priceGroups = response.getResult().toString().split("\\|");
                // For each holding, the first group whose first field equals its aa1 code,
                // ignoring case, wins; holdings without a matching group keep their aa0 value.
                for (PlainIntentL intent : holdingsData) {
                    for (int i = 2; i < priceGroups.length; ++i) {
                        String[] priceSet = priceGroups[i].split(";");
                        if (priceSet[0].equalsIgnoreCase(intent.getStringExtra("aa1"))) {
                            intent.putExtra("aa0", priceSet[1]);
                            break;
                        }
                    }
                }
            }
            // Once every group has answered, the loading dialog is dismissed and the summary is
            // recomputed with the patched rows.
            if (pendingRequests == 0) {
                if (((MainActivity) getActivity()).isDialogShowing()) {
                    ((MainActivity) getActivity()).hideLoadingDialog();
                }
                updateSummary();
            }
        }
    };
    /**
     * Receives the 554 exchange-rate reply, the first request of the load chain; on success it
     * stores the rates and then calls requestAccountInfo.
     */
    private AbstractRequestCallback exchangeRateCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object result) {
            if (!isAdded()) {
                return;
            }
            // The dialog opened in requestExchangeRates is closed first, whether the reply carries
            // an error or not.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((MainActivity) getActivity()).isDialogShowing()) {
                        ((MainActivity) getActivity()).hideLoadingDialog();
                    }
                }
            });
            // An error reply shows the message and stops the chain, so the account, holdings and
            // quotes are not requested.
            if (result instanceof ExchangeRateResponse) {
                ExchangeRateResponse response = (ExchangeRateResponse) result;
                if (response.hasError()) {
                    showError(response.getErrorMessage(), response.getErrorCode());
                    return;
                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cast assumes an ExchangeRateResponse; the instanceof check above only
                    // guards the error test.
                    ExchangeRateResponse resp = (ExchangeRateResponse) result;
                    int listSize = resp.getSize();

                    // Each row names one currency; codes match ignoring case, and rows for other
                    // currencies are skipped.
                    for (int i = 0; i < listSize; i++) {
                        resp.moveTo(i);

                        if (resp.getCurrencyCode().equalsIgnoreCase("HKD")) {
                            hkdRate = resp.getExchangeRate();
                        }
                        if (resp.getCurrencyCode().equalsIgnoreCase("CNY")) {
                            rmbRate = resp.getExchangeRate();
                        }
                        if (resp.getCurrencyCode().equalsIgnoreCase("USD")) {
                            usdRate = resp.getExchangeRate();
                        }
                    }

                    // The bubble shows the raw multipliers, e.g. 1.2 and 7.8 before the first
                    // reply, as set in bindListeners.
                    rmbToHkText.setText("" + rmbRate);
                    usdToHkText.setText("" + usdRate);

                    // Requested only after the rates are stored, so the 507 handling and later
                    // totals use the new rates.
                    requestAccountInfo();

                }
            });
        }

        @Override
        public void handleError(Request request, Exception e) {
            if (!isAdded()) {
                return;
            }
            getActivity().runOnUiThread(() -> updateSummary());
        }
    };
    /**
     * Stores the account summary amount as cashBalanceHkd and then requests the 507 account info.
     */
    private AbstractRequestCallback cashBalanceCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object result) {
            // An error reply shows the message and nothing further is requested.
            if (result instanceof AccountSummaryResponse) {
                AccountSummaryResponse response = (AccountSummaryResponse) result;
                if (response.hasError()) {
                    showError(response.getErrorMessage(), response.getErrorCode());
                    return;
                }

                if (!isAdded()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The 507 reply overwrites this value again with its own total, as
                        // handleAccountInfo assigns it too.
                        cashBalanceHkd = response.getAmount();
                        requestAccountInfo();
                    }
                });
            }
        }

        // Failures of this request are ignored: no redraw and no further request.
        @Override
        public void handleError(Request request, Exception e) {

        }
    };

    /**
     * Rebuilds holdingsData from the 509 reply, storing each field under an aa key, and then calls
     * sendQuoteRequests, so quotes are always asked for the fresh list.
     */
    private void populateHoldings(HoldingsResponse response) {
        // Cleared first so that a reload does not duplicate rows.
        holdingsData.clear();
        for (int i = 0; i < response.getSize(); ++i) {
            response.moveTo(i);
            PlainIntentL intent = new PlainIntentL();
            String sStockCode = response.getStockCode();

            // Mainland codes are zero-padded to six digits from their absolute value, e.g. "600"
            // gives "000600" and "-1" gives "000001"; Integer.parseInt throws
            // NumberFormatException on a non-numeric code.
            if (response.getMarket().equalsIgnoreCase("mamk") || response.getMarket().equalsIgnoreCase("shan") || response.getMarket().equalsIgnoreCase("shen")) {
                sStockCode = String.format("%06d", Math.abs(Integer.parseInt(response.getStockCode())));
            }

            intent.putExtra("aa1", sStockCode);
            intent.putExtra("aa0", response.getStockName());
            intent.putExtra("aa2", response.getQuantity());
            intent.putExtra("aa12", response.getMarket());
            intent.putExtra("aa17", response.getCountryCode());
            intent.putExtra("aa15", response.getReferencePrice());
            intent.putExtra("aa9", response.getAveragePrice());
            intent.putExtra("aa16", response.getCostPrice());
            intent.putExtra("aa10", response.getLockedQuantity());
            intent.putExtra("aa19", response.getRemark());
            intent.putExtra("aa20", response.getLastUpdate());
            intent.putExtra("aa4", response.getProfitLoss());
            intent.putExtra("aa5", response.getProfitLossPercent());
            // Quantity free to trade: the total minus the locked quantity, e.g. 1000 minus 200
            // gives 800.
            intent.putExtra("aa11", response.getQuantity() - response.getLockedQuantity());
            // A missing or empty currency is taken as HKD, so later conversions and
            // toSelectedCurrency always find a currency string.
            intent.putExtra("aa14", response.getCurrency() == null || response.getCurrency().isEmpty() ? "HKD" : response.getCurrency());

            holdingsData.add(intent);
        }
        // Quotes are requested only once the list is complete, since replies are matched against
        // holdingsData.
        sendQuoteRequests();
    }

    /**
     * Starts the load chain with request 554. It returns silently when the account extra aa01 is
     * missing, and then no later request is made and no dialog is shown.
     */
    private void requestExchangeRates() {
        PlainIntentE intent = intentData.getParcelableExtra("aa01");

        if (intent == null) {
            return;
        }

        // Opens the dialog only if none is showing; exchangeRateCallback or the final quote reply
        // closes it.
        if (!((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).showLoadingDialog();
        }

        Request request = super.getApiClient().createRequest(exchangeRateCallback);
        // Parameter 2 is the language code from AppUrls.languageCodes, indexed by the "language"
        // extra, defaulting to index 0; parameter 54 carries aa6 from the account extra.
        request.setParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.setParam(54, intent.getStringExtra("aa6"));

        super.sendRequestWithCheck((short) 554, request, false);
    }

    /**
     * Sends request 507 for the per-currency balances, answered by accountInfoCallback; it does
     * nothing when the account extra aa01 is missing.
     */
    private void requestAccountInfo() {
        PlainIntentE intent = intentData.getParcelableExtra("aa01");

        if (intent == null) {
            return;
        }

        Request request = super.getApiClient().createRequest(accountInfoCallback);
        // Parameter 0 is the account's aa0 value; the language and aa6 parameters match those of
        // the 554 request.
        request.setParam(0, intent.getStringExtra("aa0"));
        request.setParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.setParam(638, "NPROnly");
        request.setParam(54, intent.getStringExtra("aa6"));

        super.sendRequestWithCheck((short) 507, request, false);
    }

    /**
     * Sends request 509 for the holdings, answered by holdingsCallback; it does nothing when the
     * account extra aa01 is missing.
     */
    private void requestHoldings() {
        PlainIntentE intent = intentData.getParcelableExtra("aa01");

        if (intent == null) {
            return;
        }

        Request request = super.getApiClient().createRequest(holdingsCallback);
        request.setParam(0, intent.getStringExtra("aa0"));
        request.setParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.setParam(54, intent.getStringExtra("aa6"));

        super.sendRequestWithCheck((short) 509, request, false);
    }

    /**
     * Groups the holdings' codes by market, counts the non-empty groups into pendingRequests and
     * sends one quote request per group that the current marketIndex allows.
     */
    private void sendQuoteRequests() {
        // With no holdings there is nothing to quote, so the summary is drawn straight away and
        // pendingRequests is left unchanged.
        if (holdingsData == null || holdingsData.isEmpty()) {
            updateSummary();
            return;
        }

        // Sets drop duplicate codes, so two rows for the same stock ask for one quote. HK and
        // mainland codes travel as integers, US and other codes as strings.
        HashSet<Integer> hkExCodes = new HashSet<>();
        HashSet<Integer> shShCodes = new HashSet<>();
        HashSet<String> usExCodes = new HashSet<>();
        HashSet<String> otherCodes = new HashSet<>();

        for (int i = 0; i < holdingsData.size(); ++i) {
            PlainIntentL intent = holdingsData.get(i);

            String marketID = intent.getStringExtra("aa12");
            String sCountryCode = intent.getStringExtra("aa17");

            // Market ids compare ignoring case; the first matching branch decides, so a holding
            // whose market is hkex never falls into the US branch even when its country code is
            // us.
            if (marketID.equalsIgnoreCase("hkex")) {
                hkExCodes.add(Util.parseIntSafe(intent.getStringExtra("aa1")));
            } else if (marketID.equalsIgnoreCase("mamk")) {
                // Shenzhen codes are sent negated
                if (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(intent.getStringExtra("aa1"))))) == AppUrls.MarketCode.SZA) {
                    shShCodes.add(-Util.parseIntSafe(intent.getStringExtra("aa1")));
                } else {
                    shShCodes.add(Util.parseIntSafe(intent.getStringExtra("aa1")));
                }
            } else if (marketID.equalsIgnoreCase("shan")) {
                shShCodes.add(Util.parseIntSafe(intent.getStringExtra("aa1")));
            } else if (marketID.equalsIgnoreCase("shen")) {
                shShCodes.add(-Util.parseIntSafe(intent.getStringExtra("aa1")));
            } else if (marketID.equalsIgnoreCase("nyse")) {
                // String.replace strips every ".US", e.g. "AAPL.US" becomes "AAPL".
                usExCodes.add(intent.getStringExtra("aa1").replace(".US", ""));
            } else if (sCountryCode.equalsIgnoreCase("us")) {
                String sTemp = intent.getStringExtra("aa1");
                if (sTemp.contains(".US")) {
                    sTemp = sTemp.replace(".US", "");
                }
                usExCodes.add(sTemp);
            } else {
                // Entries keep their market id, e.g. market "lse" and code "VOD" become "lse;VOD".
                otherCodes.add(marketID + ";" + intent.getStringExtra("aa1"));
            }
        }

        if (hkExCodes.isEmpty() && shShCodes.isEmpty() && otherCodes.isEmpty() && usExCodes.isEmpty()) {
            updateSummary();
            return;
        }

        // One count per non-empty group, taken before the marketIndex switch, whichever groups
        // that switch then sends.
        pendingRequests = 0;
        if (!hkExCodes.isEmpty()) {
            ++pendingRequests;
        }
        if (!shShCodes.isEmpty()) {
            ++pendingRequests;
        }
        if (!usExCodes.isEmpty()) {
            ++pendingRequests;
        }
        if (!otherCodes.isEmpty()) {
            ++pendingRequests;
        }
        // The empty check above already covers this case, so this branch only matters if the
        // counting changes.
        if (pendingRequests == 0) {
            updateSummary();
            return;
        }

        // marketIndex 0 sends every group; 1, 2 and 3 send only the HK, mainland or US group; any
        // other value, such as 4, sends none.
        switch (marketIndex) {
            case 0:
                if (!hkExCodes.isEmpty()) {
                    // Access level 3 uses createRequest(0), any other level createRequest(1); both
                    // are request 136 and differ in the quality value.
                    if (accessLevel == 3) {
                        PairedFlagIntent request = createRequest(0);
                        request.putExtra("code_list", new ArrayList<>(hkExCodes));
                        ((MainActivity) getActivity()).sendRequest(request, this);
                    } else {
                        PairedFlagIntent request = createRequest(1);
                        request.putExtra("code_list", new ArrayList<>(hkExCodes));
                        ((MainActivity) getActivity()).sendRequest(request, this);
                    }
                }
                if (!shShCodes.isEmpty()) {
                    PairedFlagIntent request = createRequest(2);
                    request.putExtra("code_list", new ArrayList<>(shShCodes));
                    ((MainActivity) getActivity()).sendRequest(request, this);
                }
                // US quotes take two steps: the stock list request 108 first, then request 400
                // from its reply in onResponse.
                if (!usExCodes.isEmpty()) {
                    requestUsQuotes(new ArrayList<>(usExCodes));
                }
                // Other markets go to the broker API as request 551, answered by quoteCallback.
                // Every other group goes through sendRequest and is answered in onResponse.
                // Entries are joined with a trailing comma, so two holdings give "m1;c1,m2;c2,";
                // their order is the set's iteration order.
                if (!otherCodes.isEmpty()) {
                    PlainIntentE useIntent = intentData.getParcelableExtra("aa01");
                    Request request = super.getApiClient().createRequest(quoteCallback);
                    request.setParam(54, useIntent.getStringExtra("aa6"));
                    request.setParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
                    StringBuilder sb = new StringBuilder();
                    for (String s : otherCodes) {
                        sb.append(s);
                        sb.append(",");
                    }
                    request.setParam(634, sb.toString());
                    super.sendRequest((short) 551, request);
                }
                break;

            case 1:
                if (!hkExCodes.isEmpty()) {
                    if (accessLevel == 3) {
                        PairedFlagIntent request = createRequest(0);
                        request.putExtra("code_list", new ArrayList<>(hkExCodes));
                        ((MainActivity) getActivity()).sendRequest(request, this);
                    } else {
                        PairedFlagIntent request = createRequest(1);
                        request.putExtra("code_list", new ArrayList<>(hkExCodes));
                        ((MainActivity) getActivity()).sendRequest(request, this);
                    }
                }
                break;

            case 2:
                if (!shShCodes.isEmpty()) {
                    PairedFlagIntent request = createRequest(2);
                    request.putExtra("code_list", new ArrayList<>(shShCodes));
                    ((MainActivity) getActivity()).sendRequest(request, this);
                }
                break;

            case 3:
                if (!usExCodes.isEmpty()) {
                    requestUsQuotes(new ArrayList<>(usExCodes));
                }
                break;
        }
    }

    /**
     * Sends request 108 for the US codes and shows the loading dialog; the dialog is closed when
     * pendingRequests reaches zero.
     */
    private void requestUsQuotes(ArrayList<String> usQuotes) {
        PairedFlagIntent request = createRequest(3);
        // onResponse reads this same "symbol_list_us" extra back from the request to build the
        // follow-up quote request, so the two keys must stay equal.
        request.putExtra("symbol_list_us", usQuotes);
        ((MainActivity) getActivity()).sendRequest(request, this);
        ((MainActivity) getActivity()).showLoadingDialog();
        onRequestPrepared(request);
    }

    /**
     * Switches between tab 0 (summary), 1 (figures) and 2 (holdings) by toggling selected state,
     * colours and visibility, then rebuilds tab 1 or 2 through refreshTab.
     */
    public void selectTab(int index) {
        Util.hideKeyboard(getActivity(), searchEdit);
        // The figures heading shows only for marketIndex 1 and 2, as values 0, 3 and 4 hide it; it
        // depends on the market, not on the tab index.
        headingFigures.setVisibility(marketIndex != 0 && marketIndex != 3 && marketIndex != 4 ? View.VISIBLE : View.GONE);
        // Every child of a heading takes the selected state, so their selector drawables follow
        // the active tab.
        for (int i = 0; i < headingSummary.getChildCount(); i++) {
            headingSummary.getChildAt(i).setSelected(index == 0);
        }
        for (int i = 0; i < headingFigures.getChildCount(); i++) {
            headingFigures.getChildAt(i).setSelected(index == 1);
        }
        for (int i = 0; i < headingHoldings.getChildCount(); i++) {
            headingHoldings.getChildAt(i).setSelected(index == 2);
        }
        // The active heading takes colour set L and the others set M, each taken at
        // Util.themeIndex.
        headingSummary.setBackgroundColor(getResources().getColor(index == 0 ? IconIds.colorSetL[Util.themeIndex] : IconIds.colorSetM[Util.themeIndex]));
        headingFigures.setBackgroundColor(getResources().getColor(index == 1 ? IconIds.colorSetL[Util.themeIndex] : IconIds.colorSetM[Util.themeIndex]));
        headingHoldings.setBackgroundColor(getResources().getColor(index == 2 ? IconIds.colorSetL[Util.themeIndex] : IconIds.colorSetM[Util.themeIndex]));
        summaryBar.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        // The summary container stays hidden on each tab, tab 0 included.
        summaryContainer.setVisibility(View.GONE);
        figuresBar.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        figuresContainer.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        holdingsBar.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        holdingsContainer.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        // Tab 0 has no list to rebuild.
        if (index != 0) {
            refreshTab(index);
        }
    }

    /**
     * Rebuilds tab 1 (pie chart and top-five rows) or tab 2 (filtered and grouped holdings) from
     * the lists that updateSummary filled; other index values do nothing.
     */
    public void refreshTab(int index) {
        switch (index) {
            case 1:
                // Old rows are removed first so that repeated refreshes do not stack them.
                figuresTop5.removeAllViews();

                // Largest aa13 first; aa13 is the stored quantity times last price before any
                // currency conversion, so the ranking compares those raw figures.
                Collections.sort(sortedHoldings, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        if (p1 == null || p2 == null) {
                            return 0;
                        }
                        return Double.compare(p2.getDoubleExtra("aa13", 0), p1.getDoubleExtra("aa13", 0));
                    }
                });

                // Highest aa5 first, so the largest gain leads the list.
                Collections.sort(gainerItems, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        if (p1 == null || p2 == null) {
                            return 0;
                        }
                        return Double.compare(p2.getDoubleExtra("aa5", 0), p1.getDoubleExtra("aa5", 0));
                    }
                });
                // Lowest aa5 first, so the deepest loss leads the list.
                Collections.sort(loserItems, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        if (p1 == null || p2 == null) {
                            return 0;
                        }
                        return Double.compare(p1.getDoubleExtra("aa5", 0), p2.getDoubleExtra("aa5", 0));
                    }
                });


                ArrayList<PieEntry> entries = new ArrayList<>();

                String symbol;


                LayoutInflater oLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // cash, converted to the selected currency
                double totalMvHkd;
                // Cash in the display currency; for all markets with HKD it is hkd + rmb × rmbRate
                // + usd × usdRate, e.g. 1000 + 100 × 1.2 + 10 × 7.8 = 1198. Single markets show
                // their own balance unconverted.
                switch (marketIndex) {
                    case 0:
                        switch (currencyIndex) {
                            case 0:
                                totalMvHkd = hkdBalance + rmbBalance * rmbRate + usdBalance * usdRate;
                                break;
                            case 1:
                                totalMvHkd = hkdBalance / rmbRate + rmbBalance + usdBalance * usdRate / rmbRate;
                                break;
                            case 2:
                                totalMvHkd = hkdBalance / usdRate + rmbBalance * rmbRate / usdRate + usdBalance;
                                break;
                            default:
                                totalMvHkd = 0.0;
                        }
                        break;

                    case 1:
                        totalMvHkd = hkdBalance;
                        break;
                    case 2:
                        totalMvHkd = rmbBalance;
                        break;

                    case 3:
                        totalMvHkd = usdBalance;
                        break;

                    default:
                        totalMvHkd = 0.0;
                }
                // Cash is always the first pie entry, so it takes PIE_COLORS[0].
                entries.add(new PieEntry((float) totalMvHkd));
                View view = oLayoutInflater.inflate(R.layout.view_my_portfolio_cms_figures_top5, null);
                double totalValue = 0;
                // Sum of at most five holdings in the display currency; it is the denominator of
                // every percentage below together with cash.
                for (int i = 0; i < (sortedHoldings.size() < 5 ? sortedHoldings.size() : 5); i++) {
                    totalValue += toSelectedCurrency(sortedHoldings.get(i));
                }
                TextView despTxt = (TextView) view.findViewById(R.id.text_view_my_portfolio_figures_top5_desp);
                TextView valTxt = (TextView) view.findViewById(R.id.text_view_my_portfolio_figures_top5_market_value);
                TextView pctTxt = (TextView) view.findViewById(R.id.text_view_my_portfolio_figures_top5_pct);
                View pctView = view.findViewById(R.id.view_my_portfolio_figures_top5_bar);

                // "¥" only for RMB (index 1); HKD and USD both use "$".
                symbol = currencyIndex != 0 && currencyIndex != 2 ? "¥" : "$";

                despTxt.setTextColor(PIE_COLORS[0]);
                valTxt.setTextColor(PIE_COLORS[0]);
                pctTxt.setTextColor(PIE_COLORS[0]);
                pctView.setBackgroundColor(PIE_COLORS[0]);

                despTxt.setText(getString(R.string.cms_portfolio_cash));
                valTxt.setText(symbol + Util.formatNumberSigned(totalMvHkd, 1, true, 0));
                // Percentages are shares of cash plus the top five, not of the whole portfolio:
                // cash 200 and holdings totalling 800 give cash 20.0%. With neither cash nor
                // holdings the division is 0/0, which in Java doubles is NaN.
                double totalWithCash = totalValue + totalMvHkd;
                pctTxt.setText(Util.formatNumberSigned(totalMvHkd / totalWithCash * 100, 1, true, 0) + "%");
                figuresTop5.addView(view);

                // One inflated row per charted holding, in the same order as the pie entries after
                // the cash entry.
                for (int i = 0; i < (sortedHoldings.size() < 5 ? sortedHoldings.size() : 5); i++) {
                    view = oLayoutInflater.inflate(R.layout.view_my_portfolio_cms_figures_top5, null);
                    despTxt = (TextView) view.findViewById(R.id.text_view_my_portfolio_figures_top5_desp);
                    valTxt = (TextView) view.findViewById(R.id.text_view_my_portfolio_figures_top5_market_value);
                    pctTxt = (TextView) view.findViewById(R.id.text_view_my_portfolio_figures_top5_pct);
                    pctView = view.findViewById(R.id.view_my_portfolio_figures_top5_bar);

                    PlainIntentL item = sortedHoldings.get(i);

                    symbol = currencyIndex != 0 && currencyIndex != 2 ? "¥" : "$";

                    double itemValue = toSelectedCurrency(item);

                    String marketID = item.getStringExtra("aa12");
                    String sCountryCode = item.getStringExtra("aa17");

                    // Holdings in no listed market get an empty name, shown as "() name".
                    String marketName = "";
                    if (marketID.equalsIgnoreCase("hkex")) {
                        marketName = getString(R.string.order_status_heading_hk);
                    } else if (marketID.equalsIgnoreCase("mamk")) {
                        if (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(item.getStringExtra("aa1"))))) == AppUrls.MarketCode.SZA) {
                            marketName = getString(R.string.order_status_heading_sz);
                        } else {
                            marketName = getString(R.string.order_status_heading_mamk);
                        }
                    } else if (marketID.equalsIgnoreCase("shan")) {
                        marketName = getString(R.string.order_status_heading_shan);
                    } else if (marketID.equalsIgnoreCase("shen")) {
                        marketName = getString(R.string.order_status_heading_shen);
                    } else if (sCountryCode.equalsIgnoreCase("us")) {
                        marketName = getString(R.string.order_status_heading_us);
                    }

                    despTxt.setText("(" + marketName + ") " + item.getStringExtra("aa0"));

                    // Value and percentage are rounded to one decimal before formatting, e.g.
                    // 299.96 becomes 300.0.
                    valTxt.setText(symbol + Util.formatNumberSigned(Util.roundToBigDecimal(itemValue, 1).doubleValue(), 1, true, 0));
                    pctTxt.setText(Util.formatNumberSigned(Util.roundToBigDecimal(itemValue / totalWithCash * 100, 1).doubleValue(), 1, true, 0) + "%");
                    // Row i takes colour i+1, matching the pie slice added for the same holding.
                    switch (i + 1) {
                        case 1:
                            despTxt.setTextColor(PIE_COLORS[1]);
                            pctTxt.setTextColor(PIE_COLORS[1]);
                            pctView.setBackgroundColor(PIE_COLORS[1]);
                            break;
                        case 2:
                            despTxt.setTextColor(PIE_COLORS[2]);
                            pctTxt.setTextColor(PIE_COLORS[2]);
                            pctView.setBackgroundColor(PIE_COLORS[2]);
                            break;
                        case 3:
                            despTxt.setTextColor(PIE_COLORS[3]);
                            pctTxt.setTextColor(PIE_COLORS[3]);
                            pctView.setBackgroundColor(PIE_COLORS[3]);
                            break;
                        case 4:
                            despTxt.setTextColor(PIE_COLORS[4]);
                            pctTxt.setTextColor(PIE_COLORS[4]);
                            pctView.setBackgroundColor(PIE_COLORS[4]);
                            break;
                        case 5:
                            despTxt.setTextColor(PIE_COLORS[5]);
                            pctTxt.setTextColor(PIE_COLORS[5]);
                            pctView.setBackgroundColor(PIE_COLORS[5]);
                            break;
                    }
                    entries.add(new PieEntry((float) itemValue));
                    figuresTop5.addView(view);
                }

                // All six colours are passed; with fewer than five holdings only the first
                // entries' colours are used.
                ArrayList<Integer> colors = new ArrayList<>();

                for (int c : PIE_COLORS)
                    colors.add(c);

                // Values are not drawn on the slices, so the formatter and text settings below
                // have no visible effect while drawValues is false.
                PieDataSet dataSet = new PieDataSet(entries, "Account Info");
                dataSet.setSliceSpace(0);
                dataSet.setColors(colors);
                dataSet.setValueLinePart1Length(0.8f);
                dataSet.setValueLinePart2Length(1f);
                dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                dataSet.setDrawValues(false);
                PieData data = new PieData(dataSet);

                data.setValueFormatter(new PercentFormatter());
                data.setValueTextSize(15);
                data.setValueTextColor(Color.BLACK);

                pieChart.setData(data);
                pieChart.invalidate();

                // The gainer and loser lists were re-sorted above, so their adapters must be told
                // even though their contents are unchanged.
                holdingsAdapter.notifyDataSetChanged();

                gainersAdapter.notifyDataSetChanged();
                losersAdapter.notifyDataSetChanged();

                break;
            case 2:
                // Tab 2 starts from holdingsData rather than from what updateSummary put into
                // displayedHoldings, so the market filter and search decide the final rows.
                displayedHoldings.clear();
                List<PlainIntentL> hkHoldings = new ArrayList<>();
                List<PlainIntentL> shHoldings = new ArrayList<>();
                List<PlainIntentL> szHoldings = new ArrayList<>();
                List<PlainIntentL> shanHoldings = new ArrayList<>();
                List<PlainIntentL> shenHoldings = new ArrayList<>();
                List<PlainIntentL> usHoldings = new ArrayList<>();
                List<PlainIntentL> otherHoldings = new ArrayList<>();

                for (int i = 0; i < holdingsData.size(); i++) {
                    PlainIntentL item = holdingsData.get(i);
                    // Rows outside the current market filter are dropped before the search test.
                    if (!matchesMarketFilter(item.getStringExtra("aa12"), item.getStringExtra("aa17"))) {
                        continue;
                    }

                    String desp = item.getStringExtra("aa0");
                    if (desp == null) {
                        desp = "";
                    }

                    // The search matches name or code as a substring ignoring case, e.g. "ten"
                    // matches a name containing "Tencent".
                    if (!searchText.isEmpty() && !(desp.toUpperCase().contains(searchText.toUpperCase()) || item.getStringExtra("aa1").toUpperCase().contains(searchText.toUpperCase()))) {
                        continue;
                    }

                    String marketID = item.getStringExtra("aa12");
                    String sCountryCode = item.getStringExtra("aa17");

                    // Groups follow the same market rules as sendQuoteRequests: mainland "mamk"
                    // codes split into SZ and SH by Util.getMarketType on the six-digit code.
                    if (marketID.equalsIgnoreCase("hkex")) {
                        hkHoldings.add(item);
                    } else if (marketID.equalsIgnoreCase("mamk")) {

                        AppUrls.MarketCode market = Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(item.getStringExtra("aa1")))));

                        if (market == AppUrls.MarketCode.SZA) { // SZ A
                            szHoldings.add(item);
                        } else { // default to SH A
                            shHoldings.add(item);
                        }
                    } else if (marketID.equalsIgnoreCase("shan")) {
                        shanHoldings.add(item);
                    } else if (marketID.equalsIgnoreCase("shen")) {
                        shenHoldings.add(item);
                    } else if (sCountryCode.equalsIgnoreCase("us")) {
                        usHoldings.add(item);
                    } else {
                        otherHoldings.add(item);
                    }
                }

                // Numeric codes sort by their parsed integer value, so "5" comes before "700".
                Collections.sort(hkHoldings, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        if (p1 == null || p2 == null) {
                            return 0;
                        }
                        return Double.compare(Util.parseIntSafe(p1.getStringExtra("aa1")), Util.parseIntSafe(p2.getStringExtra("aa1")));
                    }
                });

                Collections.sort(shHoldings, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        if (p1 == null || p2 == null) {
                            return 0;
                        }
                        return Double.compare(Util.parseIntSafe(p1.getStringExtra("aa1")), Util.parseIntSafe(p2.getStringExtra("aa1")));
                    }
                });

                Collections.sort(szHoldings, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        if (p1 == null || p2 == null) {
                            return 0;
                        }
                        return Double.compare(Util.parseIntSafe(p1.getStringExtra("aa1")), Util.parseIntSafe(p2.getStringExtra("aa1")));
                    }
                });

                Collections.sort(shenHoldings, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        if (p1 == null || p2 == null) {
                            return 0;
                        }
                        return Double.compare(Util.parseIntSafe(p1.getStringExtra("aa1")), Util.parseIntSafe(p2.getStringExtra("aa1")));
                    }
                });

                // US and other codes sort as plain strings, case-sensitively.
                Collections.sort(usHoldings, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        return p1.getStringExtra("aa1").compareTo(p2.getStringExtra("aa1"));
                    }
                });

                Collections.sort(otherHoldings, new Comparator<PlainIntentL>() {
                    @Override
                    public int compare(PlainIntentL p1, PlainIntentL p2) {
                        return p1.getStringExtra("aa1").compareTo(p2.getStringExtra("aa1"));
                    }
                });


                // Final order: HK, SH, SZ, shan, shen, US, other.
                displayedHoldings.addAll(hkHoldings);
                displayedHoldings.addAll(shHoldings);
                displayedHoldings.addAll(szHoldings);
                displayedHoldings.addAll(shanHoldings);
                displayedHoldings.addAll(shenHoldings);
                displayedHoldings.addAll(usHoldings);
                displayedHoldings.addAll(otherHoldings);


                holdingsAdapter.notifyDataSetChanged();
                // Returns to the first row after each rebuild, which includes each keystroke in
                // the search box.
                holdingsRecycler.smoothScrollToPosition(0);
                break;
        }
    }


    /**
     * A holding's value aa13 in the selected currency, with the same conversion as updateSummary:
     * USD 10 in RMB view is 10 × 7.8 / 1.2 = 65, and HKD 78 in USD view is 10.
     */
    private double toSelectedCurrency(PlainIntentL item) {
        String ccy = item.getStringExtra("aa14").toLowerCase();
        double value = item.getDoubleExtra("aa13", 0);
        // Both "cny" and "rmb" count as renminbi; codes are compared after lower-casing.
        boolean isRmb = ccy.equals("cny") || ccy.equals("rmb");
        switch (currencyIndex) {
            case 2:
                return ccy.equals("hkd") ? value / usdRate : isRmb ? value * rmbRate / usdRate : value;
            case 1:
                return ccy.equals("hkd") ? value / rmbRate : ccy.equals("usd") ? value * usdRate / rmbRate : value;
            case 0:
                return isRmb ? value * rmbRate : ccy.equals("usd") ? value * usdRate : value;
            // Any other currencyIndex leaves the value unconverted.
            default:
                return value;
        }
    }

    /**
     * Handles replies to requests sent through sendRequest: 108 (US stock list), 136 (HK
     * quotes), 316 (mainland quotes) and 400 (US quotes).
     */
    @Override
    public void onResponse(Response response) {
        // Looks up the originating request by its "request" extra and branches on its high part.
        MainActivity a = (MainActivity) getActivity();
        PairedFlagIntent request = response.getParcelableExtra("request");

        // A missing status reads as 5, so a reply without one takes the failure path.
        if (response.getIntExtra("status", 5) != 0) {
            final int highPart = request.getHighPart();
            // failed quote requests still count as finished
            if ((highPart == 108 || highPart == 136 || highPart == 316 || highPart == 400) && --pendingRequests == 0) {
                if (a.isDialogShowing()) {
                    a.hideLoadingDialog();
                }
                updateSummary();
            }
            // Other failed requests are dropped without touching the counter.
            return;
        }

        final int highPart = request.getHighPart();
        switch (highPart) {
            // Stock-list reply for US codes: names are copied onto matching holdings, and the
            // quote request 400 is sent; the US group's count is released only by that 400 reply.
            case 108:
                ArrayList<MarketStatusIntent> marketStatusList = response.getParcelableArrayListExtra("body");
                String sStockNewCode;

                // Replaced, not appended, so case 400 only sees the latest list.
                remoteRecords.clear();
                remoteRecords.addAll(marketStatusList);

                for (int i = 0; i < marketStatusList.size(); i++) {
                    MarketStatusIntent item = marketStatusList.get(i);
                    sStockNewCode = marketStatusList.get(i).getStringExtra("code");

                    // Only the first holding with an equal code, ignoring case, gets the name.
                    for (int j = 0; j < holdingsData.size(); j++) {
                        PlainIntentL pIntent = holdingsData.get(j);
                        if (pIntent.getStringExtra("aa1").equalsIgnoreCase(sStockNewCode)) {
                            pIntent.putExtra("aa0", item.getStringExtra("desp"));
                            break;
                        }
                    }
                }

                // The codes sent in request 108 pass through Util.identityText before going into
                // the 400 request.
                ArrayList<String> forUpdateCodes = new ArrayList<>();
                ArrayList<String> tmpCodeList = request.getStringArrayListExtra("symbol_list_us");
                for (int i = 0; i < tmpCodeList.size(); i++) {
                    String sTemp = tmpCodeList.get(i);
                    sTemp = Util.identityText(sTemp);
                    forUpdateCodes.add(sTemp);
                }

                // Real-time quotes (createRequest(5)) when the activity reports US access, delayed
                // ones (createRequest(4)) otherwise.
                if (a.hasUsAccess()) {
                    PairedFlagIntent request1 = createRequest(5);
                    request1.putExtra("code_list", forUpdateCodes);
                    ((MainActivity) getActivity()).sendRequest(request1, this);
                } else {
                    PairedFlagIntent request1 = createRequest(4);
                    request1.putExtra("code_list", forUpdateCodes);
                    ((MainActivity) getActivity()).sendRequest(request1, this);
                }

                break;
            // HK (136) and mainland (316) quote replies share one handler; the reply's high part
            // decides which code lengths may match.
            case 136:
            case 316:

                ArrayList<MarketStatusIntent> list = response.getParcelableArrayListExtra("body");
                ArrayList<PlainIntentL> notFoundArr = new ArrayList<>();

                // A null or empty body changes no holding but still counts the group as finished
                // below.
                if (list != null && !list.isEmpty()) {
                    for (int i = 0; i < holdingsData.size(); i++) {
                        PlainIntentL intent = holdingsData.get(i);
                        boolean fgroupMapped = false;

                        for (MarketStatusIntent marketIntent : list) {
                            // 316 answers six-digit codes only, 136 five-digit codes only
                            if ((request.getHighPart() != 316 || intent.getStringExtra("aa1").length() == 6)
                                    && (request.getHighPart() != 136 || intent.getStringExtra("aa1").length() == 5)
                                    && Util.parseIntSafe(intent.getStringExtra("aa1")) == marketIntent.getIntExtra("code", -1)) {
                                // Name, last price and previous close are stored as strings via
                                // Float.toString, e.g. "10.0"; change and percent change are
                                // stored as floats.
                                intent.putExtra("aa0", marketIntent.getStringExtra("desp"));
                                intent.putExtra("aa3", Float.valueOf(marketIntent.getFloatExtra("last", 0)).toString());
                                intent.putExtra("aa6", Float.valueOf(marketIntent.getFloatExtra("prev_close", 0)).toString());
                                intent.putExtra("aa7", marketIntent.getFloatExtra("change", 0));
                                intent.putExtra("aa8", marketIntent.getFloatExtra("pct_change", 0));

                                // Profit is quantity times last minus aa16, rounded to four
                                // places: 100 shares bought at 8 and last 10 give 200.
                                try {
                                    double lastPrice = Double.parseDouble(intent.getStringExtra("aa3"));
                                    double costPrice = Double.parseDouble(intent.getStringExtra("aa16"));
                                    double todaysProfitLoss = intent.getDoubleExtra("aa2", 0) * (lastPrice - costPrice);
                                    intent.putExtra("aa4", Util.roundToBigDecimal(todaysProfitLoss, 4).doubleValue());
                                } catch (Exception e) {
                                    intent.putExtra("aa4", 0);
                                }

                                try {
                                    double lastPrice = Double.parseDouble(intent.getStringExtra("aa3"));
                                    double costPrice = Double.parseDouble(intent.getStringExtra("aa16"));
                                    // With aa16 equal to 8 and last 10 this gives 25; an aa16 of
                                    // zero does not throw, since double division yields infinity
                                    // or NaN.
                                    double todaysProfitLossPct = (lastPrice - costPrice) / costPrice * 100;
                                    intent.putExtra("aa5", Util.roundToBigDecimal(todaysProfitLossPct, 4).doubleValue());
                                } catch (Exception e) {
                                    intent.putExtra("aa5", 0);
                                }
                                fgroupMapped = true;
                                break;
                            }
                        }
                        // Holdings of the queried market that no quote matched are collected here.
                        if (!fgroupMapped) {
                            if (request.getHighPart() == 136) {
                                if (intent.getStringExtra("aa12").equalsIgnoreCase(MarketType.HKEX.name())) {
                                    notFoundArr.add(holdingsData.get(i));
                                }
                            } else {
                                if (intent.getStringExtra("aa12").equalsIgnoreCase(MarketType.MAMK.name()) ||
                                        intent.getStringExtra("aa12").equalsIgnoreCase(MarketType.SHAN.name()) ||
                                        intent.getStringExtra("aa12").equalsIgnoreCase(MarketType.SHEN.name())
                                ) {
                                    notFoundArr.add(holdingsData.get(i));
                                }
                            }
                        }
                    }
                }

                // Decremented once per reply whatever matched; the reply that brings the counter
                // to zero closes the dialog and recomputes.
                pendingRequests--;
                if (pendingRequests == 0) {
                    if (a.isDialogShowing()) {
                        a.hideLoadingDialog();
                    }
                    updateSummary();
                }

                break;

            // US quote reply: for each row of the earlier stock list, the quote with the same
            // normalised code updates the first holding with that code.
            case 400:

                ArrayList<MarketStatusIntent> delayList = response.getParcelableArrayListExtra("body");

                for (MarketStatusIntent record : remoteRecords) {
                    String code = record.getStringExtra("code");
                    // Rows whose market_id is -1 only mark the holding with aa18 set to -1, with
                    // no prices copied.
                    if (record.getIntExtra("market_id", 0) == -1) {
                        for (int i = 0; i < delayList.size(); i++) {
                            if (Util.normalizeCode(delayList.get(i).getStringExtra("code")).equalsIgnoreCase(code)) {
                                for (int j = 0; j < holdingsData.size(); j++) {
                                    PlainIntentL holdingItem = holdingsData.get(j);
                                    if (holdingItem.getStringExtra("aa1").equalsIgnoreCase(code)) {
                                        holdingItem.putExtra("aa18", -1);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        // Other rows copy prices and recompute aa4 and aa5 with the same formulas
                        // as the 136/316 branch.
                        for (int i = 0; i < delayList.size(); i++) {
                            MarketStatusIntent stockIntent = delayList.get(i);
                            if (Util.normalizeCode(delayList.get(i).getStringExtra("code")).equalsIgnoreCase(code)) {
                                for (int j = 0; j < holdingsData.size(); j++) {
                                    PlainIntentL holdingItem = holdingsData.get(j);
                                    if (!holdingItem.getStringExtra("aa1").equalsIgnoreCase(code)) {
                                        continue;
                                    }
                                    holdingItem.putExtra("aa3", Float.valueOf(stockIntent.getFloatExtra("last", 0)).toString());
                                    holdingItem.putExtra("aa6", Float.valueOf(stockIntent.getFloatExtra("prev_close", 0)).toString());
                                    holdingItem.putExtra("aa7", stockIntent.getFloatExtra("change", 0));
                                    holdingItem.putExtra("aa8", stockIntent.getFloatExtra("pct_change", 0));

                                    try {
                                        double lastPrice = Double.parseDouble(holdingItem.getStringExtra("aa3"));
                                        double costPrice = Double.parseDouble(holdingItem.getStringExtra("aa16"));
                                        double todaysProfitLoss = (lastPrice - costPrice) * holdingItem.getDoubleExtra("aa2", 0);
                                        holdingItem.putExtra("aa4", Util.roundToBigDecimal(todaysProfitLoss, 4).doubleValue());
                                    } catch (Exception e) {
                                        holdingItem.putExtra("aa4", 0);
                                    }

                                    try {
                                        double lastPrice = Double.parseDouble(holdingItem.getStringExtra("aa3"));
                                        double costPrice = Double.parseDouble(holdingItem.getStringExtra("aa16"));
                                        double todaysProfitLossPct = (lastPrice - costPrice) / costPrice * 100;
                                        holdingItem.putExtra("aa5", Util.roundToBigDecimal(todaysProfitLossPct, 4).doubleValue());
                                    } catch (Exception e) {
                                        holdingItem.putExtra("aa5", 0);
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }

                // This reply also releases the count taken for the US group in sendQuoteRequests.
                pendingRequests--;
                if (pendingRequests == 0) {
                    if (a.isDialogShowing()) {
                        a.hideLoadingDialog();
                    }
                    updateSummary();
                }

                break;
        }
    }

    /**
     * Builds the request for a type: 0 and 1 are HK quotes (136), 2 mainland quotes (316), 3 the
     * US stock list (108), 4 and 5 US quotes (400). Any other type gives a bare request with no
     * parts set.
     */
    @Override
    protected PairedFlagIntent createRequest(int type) {
        PairedFlagIntent request = new PairedFlagIntent();
        MainActivity a = (MainActivity) getActivity();

        switch (type) {
            case 0: // HKEX real-time
                // member_id falls back to the text "null" when no user is logged in.
                request.setParts(136, 1);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                request.putExtra("quality", 0);
                request.putExtra("member_id", a.isLoggedIn() ? a.getUserSession().getStringExtra("member_id") : "null");
                request.putExtra("is_update", false);
                request.putExtra("type_id", 1);
                break;

            case 1: // HKEX delayed
                request.setParts(136, 1);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                request.putExtra("quality", 2);
                MainActivity activity1 = (MainActivity) getActivity();
                request.putExtra("member_id", activity1.isLoggedIn() ? activity1.getUserSession().getStringExtra("member_id") : "null");
                request.putExtra("is_update", false);
                request.putExtra("type_id", 1);
                break;

            case 2: // mainland markets
                request.setParts(316, 0);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                // Quality 0 with mainland access, 2 without it, the same two values used for HK
                // and US.
                request.putExtra("quality", !a.hasShAccess() ? 2 : 0);
                break;

            case 3: // US stock list
                request.setHighPart(108);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                // The list asks for page 1 with 60 rows.
                request.putExtra("category_id", "4");
                request.putExtra("page_size", 60);
                request.putExtra("page_no", 1);
                request.putExtra("market_id", 7);
                break;

            case 4: // US quotes, delayed
                request.setHighPart(400);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                request.putExtra("quality", 2);
                break;

            case 5: // US quotes, real-time
                request.setHighPart(400);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                request.putExtra("quality", 0);
                break;

        }

        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every view field; no listeners or data are attached here,
        // as that happens in bindListeners.
        View v = inflater.inflate(R.layout.fragment_my_portfolio_cms_2, container, false);
        preMarketValueText = v.findViewById(R.id.text_view_my_portfolio_pre_market_value);
        cashText = v.findViewById(R.id.text_view_my_portfolio_cash);
        portfolioValueAmountText = v.findViewById(R.id.text_view_my_portfolio_portfolio_value);

        preMarketValueRemarkNum = v.findViewById(R.id.text_view_my_portfolio_pre_market_value_remark_num);
        cashDollarRemarkNum = v.findViewById(R.id.text_view_my_portfolio_cash_dollar_remark_num);
        portfolioValueRemarkNum = v.findViewById(R.id.text_view_my_portfolio_portfolio_value_remark_num);

        preMarketValueDollarSign = v.findViewById(R.id.text_view_my_portfolio_pre_market_value_dollar_sign);
        cashDollarSign = v.findViewById(R.id.text_view_my_portfolio_cash_dollar_sign);
        portfolioValueDollarSign = v.findViewById(R.id.text_view_my_portfolio_portfolio_value_dollar_sign);

        refMarketValueText = v.findViewById(R.id.text_view_my_portfolio_ref_market_value);
        ledgerBalanceText = v.findViewById(R.id.text_view_my_portfolio_ledger_balance);
        portfolioValueText = v.findViewById(R.id.text_view_my_portfolio_portfolio_value_1);

        refMarketValueHelp = v.findViewById(R.id.image_view_my_portfolio_ref_market_value_question_button);
        ledgerBalanceHelp = v.findViewById(R.id.image_view_my_portfolio_ledger_balance_question_btn);
        portfolioValueHelp = v.findViewById(R.id.image_view_my_portfolio_portfolio_value_question_btn);

        refMarketValueSign = v.findViewById(R.id.text_view_my_portfolio_ref_market_value_dollar_sign);
        ledgerBalanceSign = v.findViewById(R.id.text_view_my_portfolio_ledger_balance_dollar_sign);
        portfolioValueSign = v.findViewById(R.id.text_view_my_portfolio_portfolio_value_dollar_sign_1);

        marketValueHk = v.findViewById(R.id.text_view_my_portfolio_market_value_hk);
        marketValueCn = v.findViewById(R.id.text_view_my_portfolio_market_value_cn);
        marketValueUs = v.findViewById(R.id.text_view_my_portfolio_market_value_us);
        todayPlChgHk = v.findViewById(R.id.text_view_my_portfolio_today_p_l_chg_hk);
        todayPlChgCn = v.findViewById(R.id.text_view_my_portfolio_today_p_l_chg_cn);
        todayPlChgUs = v.findViewById(R.id.text_view_my_portfolio_today_p_l_chg_us);
        marketValueHkLabel = v.findViewById(R.id.text_view_my_portfolio_market_value_hk);
        marketValueCnLabel = v.findViewById(R.id.text_view_my_portfolio_market_value_cn);
        marketValueUsLabel = v.findViewById(R.id.text_view_my_portfolio_market_value_us);
        portfolioPctHk = v.findViewById(R.id.text_view_my_portfolio_portfolio_value_pct_hk);
        portfolioPctCn = v.findViewById(R.id.text_view_my_portfolio_portfolio_value_pct_cn);
        portfolioPctUs = v.findViewById(R.id.text_view_my_portfolio_portfolio_value_pct_us);
        mapPctHk = v.findViewById(R.id.text_view_my_portfolio_map_marker_portfolio_value_pct_hk);
        mapPctCn = v.findViewById(R.id.text_view_my_portfolio_map_marker_portfolio_value_pct_cn);
        mapPctUs = v.findViewById(R.id.text_view_my_portfolio_map_marker_portfolio_value_pct_us);
        marketHeading = v.findViewById(R.id.text_view_my_portfolio_heading_market);
        figuresHeading = v.findViewById(R.id.text_view_my_portfolio_heading_figures);
        holdingsHeading = v.findViewById(R.id.text_view_my_portfolio_heading_holdings);
        searchHint = v.findViewById(R.id.text_view_my_portfolio_search_hint);
        searchEdit = v.findViewById(R.id.edit_text_my_portfolio_search);
        summaryBar = v.findViewById(R.id.view_my_portfolio_heading_summary_bar);
        figuresBar = v.findViewById(R.id.view_my_portfolio_heading_figures_bar);
        holdingsBar = v.findViewById(R.id.view_my_portfolio_heading_holdings_bar);
        holdingsRecycler = v.findViewById(R.id.list_view_my_portfolio_holdings);

        gainersList = v.findViewById(R.id.list_view_my_portfolio_figures_gainers);
        losersList = v.findViewById(R.id.list_view_my_portfolio_figures_loses);

        gainersIcon = v.findViewById(R.id.image_view_my_portfolio_icon_gainers);
        losesIcon = v.findViewById(R.id.image_view_my_portfolio_icon_loses);
        gainersLabel = v.findViewById(R.id.text_view_my_portfolio_gainers);
        losesLabel = v.findViewById(R.id.text_view_my_portfolio_loses);

        pieChart = v.findViewById(R.id.pie_chart);
        marketListLayout = v.findViewById(R.id.layout_my_portfolio_market_list);
        currencySelection = v.findViewById(R.id.layout_my_portfolio_currency_selection);
        mapMarkerHk = v.findViewById(R.id.layout_my_portfolio_map_marker_hk);
        mapMarkerCn = v.findViewById(R.id.layout_my_portfolio_map_marker_cn);
        mapMarkerUs = v.findViewById(R.id.layout_my_portfolio_map_marker_us);
        marketHk = v.findViewById(R.id.layout_my_portfolio_market_hk);
        marketCn = v.findViewById(R.id.layout_my_portfolio_market_cn);
        marketUs = v.findViewById(R.id.layout_my_portfolio_market_us);
        summaryContainer = v.findViewById(R.id.layout_my_portfolio_summary_container);
        figuresContainer = v.findViewById(R.id.layout_my_portfolio_figures_container);
        holdingsContainer = v.findViewById(R.id.layout_my_portfolio_holdings_container);
        holdingsFigures = v.findViewById(R.id.layout_my_portfolio_cms_figures_holdings);
        headingSummary = v.findViewById(R.id.layout_my_portfolio_heading_summary);
        headingFigures = v.findViewById(R.id.layout_my_portfolio_heading_figures);
        headingHoldings = v.findViewById(R.id.layout_my_portfolio_heading_holdings);

        figuresTop5 = v.findViewById(R.id.layout_my_portfolio_figures_top5);

        currencyBubble = v.findViewById(R.id.layout_my_portfolio_currency_bubble);

        usdToHkText = v.findViewById(R.id.text_view_my_portfolio_currency_bubble_usd_to_hk);
        rmbToHkText = v.findViewById(R.id.text_view_my_portfolio_currency_bubble_rmb_to_hk);

        scrollView = v.findViewById(R.id.scroll_view_my_portfolio);

        disclaimerText = v.findViewById(R.id.text_view_indices_bar_disclaimer);
        delayTypeText = v.findViewById(R.id.text_view_delay_realtime_type);

        return v;
    }

    @Override
    protected void initViews(View v) {
        // Cash amounts are zeroed so that a recreated view does not show the previous account's
        // figures before the 507 reply.
        hkdQuantity = 0;
        rmbQuantity = 0;
        usdQuantity = 0;

        // Titles are read with getString, so initViews needs the fragment attached to a context.
        marketTitles = new ArrayList<String>() {
            {
                add(getString(R.string.cms_portfolio_all_stocks));
                add(getString(R.string.cms_portfolio_hk_stocks));
                add(getString(R.string.cms_portfolio_cn_stocks));
                add(getString(R.string.cms_portfolio_us_stocks));
                add(getString(R.string.cms_portfolio_other_stocks));
            }
        };
        currencyTitles = new ArrayList<String>() {
            {
                add(getString(R.string.cms_currency_hkd));
                add(getString(R.string.cms_currency_rmb));
                add(getString(R.string.cms_currency_usd));
            }
        };
        // Every list is created here, before bindListeners triggers any request, since the
        // callbacks and renderers use them without null checks.
        highlightedPositions = new ArrayList<>();
        marketIndex = 0;
        currencyIndex = 0;
        remoteRecords = new ArrayList<>();
        holdingsData = new ArrayList<>();
        displayedHoldings = new ArrayList<>();
        marketGainers = new ArrayList<>();
        marketLosers = new ArrayList<>();
        hkGainers = new ArrayList<>();
        hkLosers = new ArrayList<>();
        cnGainers = new ArrayList<>();
        cnLosers = new ArrayList<>();
        usGainers = new ArrayList<>();
        usLosers = new ArrayList<>();
        gainerItems = new ArrayList<>();
        loserItems = new ArrayList<>();
        sortedHoldings = new ArrayList<>();
        // The adapter holds displayedHoldings itself, so list rebuilds must keep this list object
        // and change its contents.
        holdingsAdapter = new HoldingsAdapter(getContext(), displayedHoldings, new HoldingsAdapter.OnHoldingClickListener() {
            @Override
            public void onHoldingClick(View view, int pos) {
                // pos indexes displayedHoldings, the adapter's backing list.
                selectedHolding = displayedHoldings.get(pos);
                int stockId = Util.parseIntSafe(selectedHolding.getStringExtra("aa1"));

                Bundle data = new Bundle();

                // market_position: 0 HK, 1 SH via mamk, 2 shan, 3 SZ via mamk, 4 shen, 5 usa or
                // nyse; other markets leave it unset.
                if (selectedHolding.getStringExtra("aa12").equalsIgnoreCase("hkex")) {
                    data.putInt("market_position", 0);
                } else if (selectedHolding.getStringExtra("aa12").equalsIgnoreCase("mamk")
                        && Util.getMarketType(String.format("%06d", Math.abs(stockId))) == AppUrls.MarketCode.SHA) {
                    data.putInt("market_position", 1);
                } else if (selectedHolding.getStringExtra("aa12").equalsIgnoreCase("shan")) {
                    data.putInt("market_position", 2);
                } else if (selectedHolding.getStringExtra("aa12").equalsIgnoreCase("mamk")
                        && Util.getMarketType(String.format("%06d", Math.abs(stockId))) == AppUrls.MarketCode.SZA) {
                    data.putInt("market_position", 3);
                } else if (selectedHolding.getStringExtra("aa12").equalsIgnoreCase("shen")) {
                    data.putInt("market_position", 4);
                } else if (selectedHolding.getStringExtra("aa12").equalsIgnoreCase("usa") ||
                        selectedHolding.getStringExtra("aa12").equalsIgnoreCase("nyse")) {
                    data.putInt("market_position", 5);
                }

                // US holdings pass their code as a string; others pass it as an integer together
                // with the last price aa3 as order_price.
                if (selectedHolding.getStringExtra("aa17").equalsIgnoreCase("us")) {
                    data.putString("code", selectedHolding.getStringExtra("aa1"));
                } else {
                    data.putInt("code", Util.parseIntSafe(selectedHolding.getStringExtra("aa1")));
                    data.putString("order_price", selectedHolding.getStringExtra("aa3"));
                }
                // The buy button opens a buy order; any other clickable view in the row opens a
                // sell order.
                data.putBoolean("is_buy", view.getId() == R.id.button_my_portfolio_holdings_buy ? true : false);
                ((MainActivity) getActivity()).openPageWithBundle(503, data);
            }
        });

        gainersAdapter = new MyPortfolioGainersAdapter(getContext(), gainerItems, this);
        losersAdapter = new MyPortfolioLosesAdapter(getContext(), loserItems, this);
    }

    /**
     * Reads the three access levels from the session; without a trading session or login they all
     * stay 0.
     */
    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        MainActivity a = (MainActivity) getActivity();
        if (!a.hasTradingSession() || !a.isLoggedIn()) {
            return;
        }

        accessLevel = a.getUserSession().getIntExtra("access_level", 0);
        accessLevelSh = a.getUserSession().getIntExtra("access_level_sh", 0);
        accessLevelUs = a.getUserSession().getIntExtra("access_level_us", 0);
    }

    /**
     * Wires the search box, clicks, lists and chart, then shows tab 0, shows the default rates and
     * starts loading with requestExchangeRates.
     */
    @Override
    protected void bindListeners(View v) {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint hides while there is text, and every edit rebuilds tab 2 with the new
                // filter.
                searchHint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
                searchText = s.toString();
                refreshTab(2);
            }
        });
        marketHeading.setText(marketTitles.get(0));
        // The popup reports choices back through onItemClick, since the fragment is passed as its
        // listener.
        popupMenu = new CmsPopupHandler(getActivity(), v.findViewById(R.id.view_popup), this);
        marketListLayout.setOnClickListener(this);
        mapMarkerHk.setOnClickListener(this);
        mapMarkerCn.setOnClickListener(this);
        mapMarkerUs.setOnClickListener(this);
        marketHk.setOnClickListener(this);
        marketCn.setOnClickListener(this);
        marketUs.setOnClickListener(this);
        headingSummary.setOnClickListener(this);
        headingFigures.setOnClickListener(this);
        headingHoldings.setOnClickListener(this);
        disclaimerText.setOnClickListener(this);

        refMarketValueHelp.setOnClickListener(this);
        ledgerBalanceHelp.setOnClickListener(this);
        portfolioValueHelp.setOnClickListener(this);
        for (int id : CURRENCY_IDS) {
            v.findViewById(id).setOnClickListener(this);
        }

        holdingsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        holdingsRecycler.setAdapter(holdingsAdapter);
        // Nested scrolling is off so the list scrolls with the enclosing NestedScrollView.
        holdingsRecycler.setNestedScrollingEnabled(false);

        gainersList.setAdapter(gainersAdapter);
        gainersList.setExpanded(true);
        gainersList.setFocusable(false);
        losersList.setAdapter(losersAdapter);
        losersList.setExpanded(true);
        losersList.setFocusable(false);

        // The chart is static: no hole, no rotation, no touch, no legend and no description, with
        // 10 extra units of offset above and below.
        pieChart.setUsePercentValues(true);
        pieChart.setDescription(null);
        pieChart.setDrawHoleEnabled(false);
        pieChart.setRotationEnabled(false);
        pieChart.setTouchEnabled(false);
        pieChart.highlightValues(null);
        pieChart.setExtraOffsets(0, 10, 0, 10);
        pieChart.getLegend().setEnabled(false);

        // When Util.signMultiplier is not 1, the icons and the red and green colours of gainers
        // and losers are swapped.
        if (Util.signMultiplier == 1) {
            gainersIcon.setImageDrawable(getResources().getDrawable(IconIds.drawableSetAh[Util.themeIndex]));
            losesIcon.setImageDrawable(getResources().getDrawable(IconIds.drawableSetAj[Util.themeIndex]));
            gainersLabel.setTextColor(getResources().getColor(R.color.cms_portfolio_cms_gainers_text_color_green_female));
            losesLabel.setTextColor(getResources().getColor(R.color.cms_portfolio_cms_loses_text_color_red_female));
        } else {
            gainersIcon.setImageDrawable(getResources().getDrawable(IconIds.drawableSetAi[Util.themeIndex]));
            losesIcon.setImageDrawable(getResources().getDrawable(IconIds.drawableSetAk[Util.themeIndex]));
            gainersLabel.setTextColor(getResources().getColor(R.color.cms_portfolio_cms_loses_text_color_red_female));
            losesLabel.setTextColor(getResources().getColor(R.color.cms_portfolio_cms_gainers_text_color_green_female));
        }

        // Shown before any data arrives; updateSummary later moves to tab 2.
        selectTab(0);

        rmbToHkText.setText("" + rmbRate);
        usdToHkText.setText("" + usdRate);

        // The rest of the load runs from the callbacks; nothing after this line waits for it.
        requestExchangeRates();

        boolean realtimeHkCust = ((MainActivity) getActivity()).hasFullAccess();
        boolean realtimeUsCust = ((MainActivity) getActivity()).hasUsAccess();
        boolean realtimeCnCust = ((MainActivity) getActivity()).hasShAccess();

        // The three access flags give eight combinations, and exactly one of these conditions
        // matches each, so exactly one label is set.
        if (!realtimeHkCust && !realtimeUsCust && !realtimeCnCust) {
            delayTypeText.setText(getString(R.string.cms_portfolio_delay));
        }
        if (realtimeHkCust && realtimeUsCust && realtimeCnCust) {
            delayTypeText.setText(getString(R.string.cms_portfolio_all_real_time));
        }

        if (realtimeHkCust && !realtimeUsCust && !realtimeCnCust) {
            delayTypeText.setText(getString(R.string.cms_portfolio_hk_real_time));
        }
        if (realtimeHkCust && realtimeUsCust && !realtimeCnCust) {
            delayTypeText.setText(getString(R.string.cms_portfolio_hk_us_real_time));
        }
        if (realtimeHkCust && !realtimeUsCust && realtimeCnCust) {
            delayTypeText.setText(getString(R.string.cms_portfolio_hk_cn_real_time));
        }

        if (!realtimeHkCust && !realtimeUsCust && realtimeCnCust) {
            delayTypeText.setText(getString(R.string.cms_portfolio_cn_real_time));
        }
        if (!realtimeHkCust && realtimeUsCust && realtimeCnCust) {
            delayTypeText.setText(getString(R.string.cms_portfolio_cn_us_real_time));
        }
        if (!realtimeHkCust && realtimeUsCust && !realtimeCnCust) {
            delayTypeText.setText(getString(R.string.cms_portfolio_us_real_time));
        }

    }

    @Override
    public void onClick(View v) {
        MainActivity a = (MainActivity) getActivity();

        // Any click other than on the currency info icon closes the currency bubble.
        if (v.getId() != R.id.image_view_my_portfolio_currency_info) {
            currencyBubble.setVisibility(View.GONE);
        }

        switch (v.getId()) {
            case R.id.layout_my_portfolio_heading_summary:
                selectTab(0);
                break;

            case R.id.layout_my_portfolio_heading_figures:
                selectTab(1);
                break;

            case R.id.layout_my_portfolio_heading_holdings:
                selectTab(2);
                break;

            case R.id.layout_my_portfolio_market_list:
                popupMenu.setItems(marketTitles);
                popupMenu.setHighlightedPositions(highlightedPositions);
                // Opens the market popup with the current marketIndex as its highlighted row and
                // hides the currency selector.
                popupMenu.showAnchoredTo(marketListLayout, 1, marketIndex);
                currencySelection.setVisibility(View.GONE);
                break;

            // Map markers and market rows select a market together with its home currency: HK with
            // HKD, mainland with RMB, US with USD.
            case R.id.layout_my_portfolio_map_marker_hk:
            case R.id.layout_my_portfolio_market_hk:
                marketHeading.setText(marketTitles.get(1));
                currencySelection.setVisibility(View.GONE);
                marketIndex = 1;
                currencyIndex = 0;
                updateSummary();
                break;

            case R.id.layout_my_portfolio_map_marker_cn:
            case R.id.layout_my_portfolio_market_cn:
                marketHeading.setText(marketTitles.get(2));
                currencySelection.setVisibility(View.GONE);
                marketIndex = 2;
                currencyIndex = 1;
                updateSummary();
                break;

            case R.id.layout_my_portfolio_map_marker_us:
            case R.id.layout_my_portfolio_market_us:
                marketHeading.setText(marketTitles.get(3));
                currencySelection.setVisibility(View.GONE);
                marketIndex = 3;
                currencyIndex = 2;
                updateSummary();
                break;

            // Currency choices are recomputed at once, but updateSummary keeps them only while
            // marketIndex is 0.
            case R.id.text_view_my_portfolio_currency_hk_selection:
                currencyIndex = 0;
                updateSummary();
                break;

            case R.id.text_view_my_portfolio_currency_rmb_selection:
                currencyIndex = 1;
                updateSummary();
                break;

            case R.id.text_view_my_portfolio_currency_usd_selection:
                currencyIndex = 2;
                updateSummary();
                break;

            // Opens page 57 with a message chosen by language index 0, 1 or 2; other languages
            // leave "message" unset.
            case R.id.image_view_my_portfolio_ledger_balance_question_btn:
                Bundle dataCng = new Bundle();
                switch (intentData.getIntExtra("language", 0)) {
                    case 0:
                        dataCng.putString("message", "http://www.broker.example/en/Market/FxRate");
                        break;
                    case 1:
                        dataCng.putString("message", "http://www.broker.example/gb/Market/FxRate");
                        break;
                    case 2:
                        dataCng.putString("message", "http://www.broker.example/Market/FxRate");
                        break;
                }
                dataCng.putString("main_title", "");
                dataCng.putBoolean("flag", false);
                dataCng.putBoolean("disclaimer", false);
                ((MainActivity) getActivity()).openPageWithBundle(57, dataCng);
                break;

            case R.id.image_view_my_portfolio_ref_market_value_question_button:
                Util.showPopupMessage(getChildFragmentManager(), getString(R.string.cms_portfolio_ref_market_value_alert_message), getString(R.string.confirm));
                break;

            case R.id.image_view_my_portfolio_portfolio_value_question_btn:
                Util.showPopupMessage(getChildFragmentManager(), getString(R.string.cms_portfolio_total_asset_value_alert_message), getString(R.string.confirm));
                break;

            case R.id.text_view_indices_bar_disclaimer:
                ((MainActivity) getActivity()).showDisclaimer();
                break;

            default:
                break;
        }
    }

    /**
     * Handles only the market popup's list: the chosen position becomes marketIndex and sets its
     * home currency, with USD for "other".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (parent.getId() == R.id.list_view_popup_item) {
            popupMenu.hide();

            // The heading shows the chosen title text as the popup's adapter returns it.
            String item = (String) parent.getAdapter().getItem(pos);
            marketHeading.setText(item);


            marketIndex = pos;

            switch (pos) {
                case 0:
                    currencyIndex = 0;
                    break;

                case 1:
                    currencyIndex = 0;
                    break;

                case 2:
                    currencyIndex = 1;
                    break;

                case 3:
                case 4:
                    currencyIndex = 2;
                    break;
            }
            updateSummary();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the popup so it is not left showing over a paused screen.
        popupMenu.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the search runs the text watcher, which rebuilds tab 2 without a filter on each
        // resume.
        searchEdit.setText("");
    }

    /**
     * Market ids held in aa12 are matched against these names ignoring case, e.g. "hkex" matches
     * HKEX.
     */
    public enum MarketType {
        HKEX,
        SHEN,
        SHAN,
        MAMK,
        USA,
        OTHER
    }

    /**
     * Decides whether a holding belongs to the current marketIndex; US is matched by country code,
     * and "other" excludes the five named market ids.
     */
    public boolean matchesMarketFilter(String marketId, String countryCode) {
        switch (marketIndex) {
            case 0:
                return true;
            case 1:
                return marketId.equalsIgnoreCase(MarketType.HKEX.name());
            case 2:
                return marketId.equalsIgnoreCase(MarketType.MAMK.name()) ||
                        marketId.equalsIgnoreCase(MarketType.SHAN.name()) ||
                        marketId.equalsIgnoreCase(MarketType.SHEN.name());
            case 3:
                return countryCode.equalsIgnoreCase("us");
            // nyse is not among the excluded names, so nyse holdings pass this filter.
            case 4:
                return !marketId.equalsIgnoreCase(MarketType.HKEX.name()) &&
                        !marketId.equalsIgnoreCase(MarketType.MAMK.name()) &&
                        !marketId.equalsIgnoreCase(MarketType.SHAN.name()) &&
                        !marketId.equalsIgnoreCase(MarketType.SHEN.name()) &&
                        !marketId.equalsIgnoreCase(MarketType.USA.name());
            default:
                return false;
        }
    }

    /**
     * Recomputes every total from holdingsData, the balances and the rates in the current
     * currency, fills the per-market lists and writes the summary texts; it ends in selectTab(2),
     * which rebuilds the holdings list.
     */
    public void updateSummary() {
        Util.hideKeyboard(getActivity(), searchEdit);
        if (((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).hideLoadingDialog();
        }

        // The sums are reset before they are accumulated; the hkexCostHkd, mainlandCostHkd and
        // usCostHkd fields are not reset here.
        hkexCostTotal = 0;
        hkexValueHkd = 0;
        mainlandValueHkd = 0;
        usValueHkd = 0;
        mainlandCostTotal = 0;
        usCostTotal = 0;

        displayedHoldings.clear();
        sortedHoldings.clear();
        gainerItems.clear();
        loserItems.clear();
        marketGainers.clear();
        marketLosers.clear();

        hkGainers.clear();
        hkLosers.clear();
        cnGainers.clear();
        cnLosers.clear();
        usGainers.clear();
        usLosers.clear();

        // aa13 is quantity times last price in the holding's own currency; a missing or "NaN"
        // price gives 0. refreshTab ranks by this value and toSelectedCurrency converts it.
        for (PlainIntentL item : holdingsData) {
            double lastPrice = Double.parseDouble(item.getStringExtra("aa3") != null && !item.getStringExtra("aa3").equalsIgnoreCase("NaN") ? item.getStringExtra("aa3") : "0");
            double closePrice = Double.parseDouble(item.getStringExtra("aa6") != null && !item.getStringExtra("aa6").equalsIgnoreCase("NaN") ? item.getStringExtra("aa6") : "0");

            item.putExtra("aa13", item.getDoubleExtra("aa2", 0) * lastPrice);
        }

        // Sorted by parsed code so that later per-market lists start in code order.
        Collections.sort(holdingsData, new Comparator<PlainIntentL>() {
            @Override
            public int compare(PlainIntentL p1, PlainIntentL p2) {
                if (p1 == null || p2 == null) {
                    return 0;
                }
                return Double.compare(Util.parseIntSafe(p1.getStringExtra("aa1")), Util.parseIntSafe(p2.getStringExtra("aa1")));
            }
        });

        double costprice;
        for (PlainIntentL item : holdingsData) {
            // without a last price the holding is valued at its reference price
            boolean ignorePrice = item.getStringExtra("aa3") == null || item.getStringExtra("aa3").equalsIgnoreCase("NaN");

            double lastPrice = Double.parseDouble(item.getStringExtra("aa3") != null && !item.getStringExtra("aa3").equalsIgnoreCase("NaN") ? item.getStringExtra("aa3") : "0");
            // aa15 is stored by populateHoldings from the reply's reference price; NaN becomes 0.
            costprice = !Double.isNaN(item.getDoubleExtra("aa15", 0)) ? item.getDoubleExtra("aa15", 0) : 0;

            String marketID = item.getStringExtra("aa12");
            String sCountryCode = item.getStringExtra("aa17");
            String ccy = item.getStringExtra("aa14").toLowerCase();

            // Both prices are converted to the display currency before summing, e.g. in RMB view
            // an HKD price 12 becomes 12 / 1.2 = 10 and a USD price 10 becomes 10 × 7.8 / 1.2 =
            // 65.
            switch (currencyIndex) {
                case 2: // USD
                    if (ccy.equalsIgnoreCase("hkd")) {
                        lastPrice = lastPrice / usdRate;
                        costprice = costprice / usdRate;
                    } else if (ccy.equalsIgnoreCase("cny") || ccy.equalsIgnoreCase("rmb")) {
                        lastPrice = (lastPrice * rmbRate) / usdRate;
                        costprice = (costprice * rmbRate) / usdRate;
                    }
                    break;

                case 1: // CNY
                    if (ccy.equalsIgnoreCase("hkd")) {
                        lastPrice = lastPrice / rmbRate;
                        costprice = costprice / rmbRate;
                    } else if (ccy.equalsIgnoreCase("usd")) {
                        lastPrice = (lastPrice * usdRate) / rmbRate;
                        costprice = (costprice * usdRate) / rmbRate;
                    }
                    break;

                case 0: // HKD
                    if (ccy.equalsIgnoreCase("cny") || ccy.equalsIgnoreCase("rmb")) {
                        lastPrice = lastPrice * rmbRate;
                        costprice = costprice * rmbRate;
                    } else if (ccy.equalsIgnoreCase("usd")) {
                        lastPrice = lastPrice * usdRate;
                        costprice = costprice * usdRate;
                    }
                    break;
            }

            // HK and mainland are exclusive branches, but the US test below is separate, so a hkex
            // or mainland holding with country code us adds to both sums.
            if (marketID.equalsIgnoreCase("hkex")) { // Hong Kong
                hkexCostTotal += item.getDoubleExtra("aa2", 0) * costprice;
                hkexValueHkd += item.getDoubleExtra("aa2", 0) * (ignorePrice ? costprice : lastPrice);
                hkexCostHkd += item.getDoubleExtra("aa2", 0) * lastPrice;
            } else if (marketID.equalsIgnoreCase("mamk") || marketID.equalsIgnoreCase("shan") || marketID.equalsIgnoreCase("shen")) { // Mainland
                mainlandCostTotal += item.getDoubleExtra("aa2", 0) * costprice;
                mainlandValueHkd += item.getDoubleExtra("aa2", 0) * (ignorePrice ? costprice : lastPrice);
                mainlandCostHkd += item.getDoubleExtra("aa2", 0) * lastPrice;
            }
            if (sCountryCode.equalsIgnoreCase("us")) { // US
                usCostTotal += item.getDoubleExtra("aa2", 0) * costprice;
                usValueHkd += item.getDoubleExtra("aa2", 0) * (ignorePrice ? costprice : lastPrice);
                usCostHkd += item.getDoubleExtra("aa2", 0) * lastPrice;
            }
        }

        String symbol;
        double hkdCash;
        double rmbCash;
        double usdCash;
        double hkexValue;
        double mainlandValue;
        double usValue;
        double hkdAmount;
        double rmbAmount;
        double usdAmount;

        // cash and amounts in the selected currency
        switch (currencyIndex) {
            // Per-market values are already converted per holding, so they pass through unchanged
            // in each currency case; only cash and amounts are converted here.
            case 0: // HKD
                hkdCash = hkdBalance;
                rmbCash = rmbBalance * rmbRate;
                usdCash = usdBalance * usdRate;
                hkexValue = hkexValueHkd;
                mainlandValue = mainlandValueHkd;
                usValue = usValueHkd;
                hkdAmount = hkdQuantity;
                rmbAmount = rmbQuantity * rmbRate;
                usdAmount = usdRate * usdQuantity;
                break;

            case 1: // CNY
                hkdCash = hkdBalance / rmbRate;
                rmbCash = rmbBalance;
                usdCash = usdBalance * usdRate / rmbRate;
                hkexValue = hkexValueHkd;
                mainlandValue = mainlandValueHkd;
                usValue = usValueHkd;
                hkdAmount = hkdQuantity / rmbRate;
                rmbAmount = rmbQuantity;
                usdAmount = usdQuantity * usdRate / rmbRate;
                break;

            case 2: // USD
                hkdCash = hkdBalance / usdRate;
                rmbCash = rmbBalance * rmbRate / usdRate;
                usdCash = usdBalance;
                hkexValue = hkexValueHkd;
                mainlandValue = mainlandValueHkd;
                usValue = usValueHkd;
                hkdAmount = hkdQuantity / usdRate;
                rmbAmount = rmbQuantity * rmbRate / usdRate;
                usdAmount = usdQuantity;
                break;

            default:
                hkdCash = 0.0;
                rmbCash = 0.0;
                usdCash = 0.0;
                hkexValue = 0.0;
                mainlandValue = 0.0;
                usValue = 0.0;
                hkdAmount = 0.0;
                rmbAmount = 0.0;
                usdAmount = 0.0;
                break;
        }
        // The help button for the ledger balance shows only in the all-markets view.
        ledgerBalanceHelp.setVisibility(marketIndex == 0 ? View.VISIBLE : View.GONE);

        double preMarketValue;
        double cashValue;
        double portfolioValue;
        double marketValue;
        double ledgerBalance;
        double totalAssetValue;

        // Each market case fills the six figures and its own gainer and loser lists, forces its
        // home currency for the symbol, and switches to tab 2.
        switch (marketIndex) {
            // All markets: the ledger balance is the 507 total taken unconverted, and the total
            // asset value is market value plus that balance.
            case 0:
                preMarketValue = hkexCostTotal + mainlandCostTotal + usCostTotal;
                cashValue = hkdCash + rmbCash + usdCash;
                portfolioValue = preMarketValue + cashValue;
                marketValue = hkexValue + mainlandValue + usValue;
                ledgerBalance = cashBalanceHkd;
                totalAssetValue = marketValue + ledgerBalance;

                // Only holdings of the HK, mainland or US groups go into the chart and the gainer
                // and loser lists; an aa4 of exactly 0 joins neither list.
                for (PlainIntentL item : holdingsData) {
                    String marketID = item.getStringExtra("aa12");

                    if (marketID.equalsIgnoreCase("hkex") || marketID.equalsIgnoreCase("mamk") || marketID.equalsIgnoreCase("shan") || marketID.equalsIgnoreCase("shen") || item.getStringExtra("aa17").equalsIgnoreCase("us")) {
                        sortedHoldings.add(item);
                        if (item.getDoubleExtra("aa4", 0) > 0) {
                            marketGainers.add(item);
                        } else if (item.getDoubleExtra("aa4", 0) < 0) {
                            marketLosers.add(item);
                        }
                    }
                }

                holdingsContainer.setVisibility(View.GONE);

                gainerItems.addAll(marketGainers);
                loserItems.addAll(marketLosers);
                // selectTab(2) runs refreshTab(2), which clears and refills displayedHoldings by
                // matchesMarketFilter and the search text.
                selectTab(2);
                break;

            // HK only: cash is the raw HKD balance, and the total asset value adds the converted
            // HKD amount to the HK market value.
            case 1:
                preMarketValue = hkexCostTotal;
                cashValue = hkdBalance;
                portfolioValue = preMarketValue + cashValue;
                totalAssetValue = hkexValue + hkdAmount;

                for (PlainIntentL item : holdingsData) {
                    if (!item.getStringExtra("aa12").equalsIgnoreCase(MarketType.HKEX.name())) {
                        continue;
                    }
                    displayedHoldings.add(item);
                    sortedHoldings.add(item);

                    if (item.getDoubleExtra("aa4", 0) > 0) {
                        hkGainers.add(item);
                    } else if (item.getDoubleExtra("aa4", 0) < 0) {
                        hkLosers.add(item);
                    }
                }

                headingSummary.setVisibility(View.GONE);
                summaryContainer.setVisibility(View.GONE);

                // currencyIndex is set after the conversions above, so the prices used the value
                // the caller chose, while the symbol below uses HKD.
                currencyIndex = 0;
                gainerItems.addAll(hkGainers);
                loserItems.addAll(hkLosers);
                selectTab(2);
                marketValue = hkexValue;
                ledgerBalance = hkdAmount;
                break;

            // Mainland only: mamk, shan and shen holdings, with RMB balance and amount.
            case 2:
                preMarketValue = mainlandCostTotal;
                cashValue = rmbBalance;
                portfolioValue = preMarketValue + cashValue;
                totalAssetValue = mainlandValue + rmbAmount;

                for (PlainIntentL item : holdingsData) {
                    String marketID = item.getStringExtra("aa12");
                    if (!(marketID.equalsIgnoreCase("mamk") || marketID.equalsIgnoreCase("shan") || marketID.equalsIgnoreCase("shen"))) {
                        continue;
                    }

                    displayedHoldings.add(item);
                    sortedHoldings.add(item);

                    if (item.getDoubleExtra("aa4", 0) > 0) {
                        cnGainers.add(item);
                    } else if (item.getDoubleExtra("aa4", 0) < 0) {
                        cnLosers.add(item);
                    }
                }

                headingSummary.setVisibility(View.GONE);
                summaryContainer.setVisibility(View.GONE);

                currencyIndex = 1;
                gainerItems.addAll(cnGainers);
                loserItems.addAll(cnLosers);
                selectTab(2);
                marketValue = mainlandValue;
                ledgerBalance = rmbAmount;
                break;

            // US only, selected by country code rather than market id.
            case 3:
                preMarketValue = usCostTotal;
                cashValue = usdBalance;
                portfolioValue = preMarketValue + cashValue;
                totalAssetValue = usValue + usdAmount;

                for (PlainIntentL item : holdingsData) {
                    String sCountryCode = item.getStringExtra("aa17");
                    if (!sCountryCode.equalsIgnoreCase("us")) {
                        continue;
                    }

                    displayedHoldings.add(item);
                    sortedHoldings.add(item);

                    if (item.getDoubleExtra("aa4", 0) > 0) {
                        usGainers.add(item);
                    } else if (item.getDoubleExtra("aa4", 0) < 0) {
                        usLosers.add(item);
                    }
                }

                headingSummary.setVisibility(View.GONE);
                summaryContainer.setVisibility(View.GONE);

                currencyIndex = 2;
                gainerItems.addAll(usGainers);
                loserItems.addAll(usLosers);
                selectTab(2);
                marketValue = usValue;
                ledgerBalance = usdAmount;
                break;

            // Other markets fill only the holdings list; all figures are zero and are shown as
            // "N/A" below.
            case 4:
                for (PlainIntentL item : holdingsData) {
                    String marketID = item.getStringExtra("aa12");

                    if (marketID.equalsIgnoreCase("hkex") || marketID.equalsIgnoreCase("mamk") ||
                            marketID.equalsIgnoreCase("shan") || marketID.equalsIgnoreCase("shen") ||
                            marketID.equalsIgnoreCase("nyse") || marketID.equalsIgnoreCase("usa")
                    )
                        continue;

                    displayedHoldings.add(item);
                }

                headingSummary.setVisibility(View.GONE);
                summaryContainer.setVisibility(View.GONE);

                currencyIndex = 2;
                selectTab(2);
                // other markets show no summary figures
                preMarketValue = 0.0;
                cashValue = 0.0;
                portfolioValue = 0.0;
                marketValue = 0.0;
                ledgerBalance = 0.0;
                totalAssetValue = 0.0;
                break;

            default:
                preMarketValue = 0.0;
                cashValue = 0.0;
                portfolioValue = 0.0;
                marketValue = 0.0;
                ledgerBalance = 0.0;
                totalAssetValue = 0.0;
                break;

        }

        // The symbol follows currencyIndex after the market case may have reset it, e.g. "¥" for
        // the mainland view.
        symbol = currencyIndex != 0 && currencyIndex != 2 ? "¥" : "$";
        preMarketValueDollarSign.setText(symbol);
        cashDollarSign.setText(symbol);
        portfolioValueDollarSign.setText(symbol);
        // Each figure is rounded to two decimals before formatting, e.g. 1197.996 becomes 1198.00;
        // the "other" view shows "N/A" instead.
        preMarketValueText.setText(marketIndex == 4 ? "N/A" : Util.formatWithDecimals(Util.roundToBigDecimal(preMarketValue, 2).doubleValue(), 2));
        cashText.setText(marketIndex == 4 ? "N/A" : Util.formatWithDecimals(Util.roundToBigDecimal(cashValue, 2).doubleValue(), 2));
        portfolioValueAmountText.setText(marketIndex == 4 ? "N/A" : Util.formatWithDecimals(Util.roundToBigDecimal(portfolioValue, 2).doubleValue(), 2));
        refMarketValueSign.setText(symbol);
        ledgerBalanceSign.setText(symbol);
        portfolioValueSign.setText(symbol);
        refMarketValueText.setText(marketIndex == 4 ? "N/A" : Util.formatWithDecimals(Util.roundToBigDecimal(marketValue, 2).doubleValue(), 2));
        ledgerBalanceText.setText(marketIndex == 4 ? "N/A" : Util.formatWithDecimals(Util.roundToBigDecimal(ledgerBalance, 2).doubleValue(), 2));
        portfolioValueText.setText(marketIndex != 4 ? Util.formatWithDecimals(Util.roundToBigDecimal(totalAssetValue, 2).doubleValue(), 2) : "N/A");
    }


}
