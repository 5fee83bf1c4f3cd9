/*
 * Shows one stock's quote as text: last, bid and ask prices, depth queues, broker queues, a trade
 * ticker, detail rows, a 52-week badge, dividend history and two web views that load lazily as the
 * page scrolls. onPreCreateView chooses the stock codes from saved settings or the arguments,
 * createView and bindListeners bind and wire the views, and onResume sends the three streaming
 * quote requests for selectedCode. Replies arrive in onResponse, which branches on the echoed
 * request's high part and then on feed_message and streaming_response to repaint the matching
 * widgets. stockCode is the confirmed stock on screen, while selectedCode is the one last
 * requested; a switch becomes final only when a reply for selectedCode carries a non-blank
 * description. The cached quote lets bindListeners and loadBinaryData repaint without a new reply,
 * and onPause sends stop requests for selectedCode.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.view.BrokerQueueView;
import com.valletro.mwinner.view.QuoteItemView;
import com.valletro.mwinner.view.TradeItemView;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.adapter.DividendPagerAdapter;
import app.config.TaskCallback;
import app.data.PageState;
import app.data.TeletextIntent;
import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.model.AccountInfo;
import app.model.ArticleItem;
import app.model.BrokerNameIntent;
import app.model.DividendRecord;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.stock.HttpClient;
import app.stock.StockApi;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;

/**
 * Page for showing the quotes by text format.
 */
public class TeletextFragment3 extends TabbedFragment implements BrokerQueueView.BrokerQueueViewEventListener, View.OnClickListener, StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener {

    /**
     * True when the data_update_mode setting is 1, which is also the default. It gates every flash
     * effect on prices, queues and trades, and is re-read on each accepted reply and in
     * onPreCreateView.
     */
    private boolean mDataRealtime = true;

    /**
     * Listener passed to sendRequest for the streaming quote requests and their stop requests; the
     * dividend, symbol and broker-name requests pass this fragment instead. It is null when the
     * no-argument constructor is used.
     */
    private final TaskCallback callback;
    private SearchHistoryIntent settings;
    private AccountInfo config;
    /**
     * Code of the stock whose quote is confirmed on screen. It starts at 1 and changes only in
     * onPreCreateView or when a streaming_response 3 reply for selectedCode arrives with a
     * non-blank desp.
     */
    private int stockCode = 1;

    /* Delay before the quote data is requested again */
    private static final int DELAY_MS_REQUEST = 5000;

    /* Input field */
    private TextView stockName;
    /**
     * Shows the current code and, when tapped, opens the code picker through onClick.
     */
    private TextView stockCodeInput;

    /* Last quote field */
    private ImageView priceArrow;
    private TextView lastLabel;
    private TextView lastPrice;
    private TextView changeText;
    private TextView bidPrice;
    private TextView askPrice;

    /**
     * Its selected state toggles the tab-0 bubble popup. updateCasLabels hides it only when both
     * eligibility flags are "X".
     */
    private ImageView bubblePopupButton;
    private View emptyBubbleButton;
    private TextView auctionText;
    /**
     * Starts hidden on each detail repaint and becomes visible only for a symbol containing ".sh"
     * in any letter case; tapping it opens a page for shCode.
     */
    private Button aButton;
    private Button shHkButton;

    /* Quote detail field */
    private BidQueueView bidQueue;
    private AskQueueView askQueue;
    private TradeItemView tradeRecords;
    private BrokerQueueView bidBrokerQueue;
    private BrokerQueueView askBrokerQueue;

    /**
     * Set in onPreCreateView and when a newly chosen code is confirmed. It is cleared by any other
     * streaming_response, and once the suspension dialog is shown, so that dialog appears at most
     * once per load of a stock.
     */
    private boolean firstLoad;
    private Button addPanelButton;
    private View bidBg;
    private View askBg;
    private TextView week52Text;
    private RelativeLayout tipLayout;
    private ImageButton tenDepthButton;

    /* Quote data */
    private QuoteItemView[] quoteItems = new QuoteItemView[7];
    /**
     * Last snapshot for stockCode. It is replaced only by kind-16 replies whose code equals
     * stockCode, and it outlives view recreation so bindListeners and loadBinaryData can repaint
     * from it.
     */
    private MarketStatusIntent quote;
    /**
     * Portfolio that the add-panel button inserts stockCode into; when it is null, that button
     * does nothing.
     */
    private Portfolio myPortfolio;
    /**
     * Records shown by the dividend popup. The code on the first record tells onResponse whether
     * the history belongs to another stock and must be fetched again.
     */
    private ArrayList<DividendRecord> dividendHistory;
    /**
     * Rebuilt from kind-196 replies so that it holds the portfolios with ids 0, 1 and 2.
     */
    private ArrayList<Portfolio> myPortfolios;
    /**
     * Maps broker numbers to names for the broker queues. It is also stored in the activity, so
     * onResume can reuse it unless its language differs from the current setting.
     */
    private BrokerNameIntent brokerQuote;

    /* For flashing */
    private View lastFlashGreen;
    private View lastFlashRed;
    private View bidFlashGreen;
    private View bidFlashRed;
    private View askFlashGreen;
    private View askFlashRed;

    /**
     * Code most recently requested. canRequest admits streaming requests only for this code, and
     * the refresh runnable and onPause both act on it. It can differ from stockCode while a switch
     * is unconfirmed.
     */
    private int selectedCode = 1;
    /**
     * Number parsed from the first dot-separated token of a ".sh" symbol, or 0 when that token is
     * not a number; the last matching symbol wins.
     */
    private int shCode;

    /* Broker queue name */
    private boolean brokerNameDisplayOn = false;

    private ImageView keypadShortcut;
    private ImageView keypadShortcutCover;
    private NestedScrollView scrollView;
    private LinearLayout contentContainer;
    private WebView subContentWebView;
    private WebView chartWebView;
    private View webContainer;
    private View webProgress;
    private View webContainer2;
    private View webProgress2;
    /**
     * One-shot flags that let each web view load its URL once per stock. The scroll listener sets
     * them, and a streaming_response 3 reply clears them again.
     */
    private boolean subContentLoaded = false;
    private boolean chartLoaded = false;
    private TextView floatingSymbolText;

    /* Dividend history viewer */
    private View dividendLayout;
    private TextView dividendHeader;
    private View[] dividendDots;
    private TextView pagerIndicator;
    /**
     * Built in bindListeners; a single tap on the chart web view goes through it to open a chart
     * page for the cached quote.
     */
    private GestureDetector gestureDetector;
    /**
     * Dismissed before it is replaced and again in onPause, so only one suspension dialog is shown
     * at a time.
     */
    private AlertDialog suspenseDialog;
    private Dialog popupDialog;
    private View.OnClickListener clickListener;
    /**
     * Optional start-up arguments; their "code" entry overrides selectedCode in onPreCreateView.
     */
    private Bundle arguments;

    /**
     * Used when no callback or arguments exist, so streaming requests go out with a null listener.
     */
    public TeletextFragment3() {
        this(null, null);
    }

    /**
     * Keeps the listener for streaming requests and the optional arguments read later in
     * onPreCreateView.
     */
    public TeletextFragment3(TaskCallback callback, Bundle arguments) {
        this.callback = callback;
        this.arguments = arguments;
    }

    /**
     * Filters each reply, then dispatches on the echoed request's high part: 16 for quote feeds,
     * 272 for broker names, 196 for portfolios, 300 for the news indicator and 352 for dividend
     * history. Within kind 16, feed_message picks quote, broker or trade handling, and
     * streaming_response picks what is repainted.
     */
    @Override
    public void onResponse(Response response) {
        // Status 13 is not processed. Removing any pending refresh before posting a new one keeps
        // a single re-request for selectedCode scheduled 5000 ms later, even when several such
        // replies arrive in a row.
        if (response.getIntExtra("status", 5) == 13) {
            // Add 5 sec delay
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, DELAY_MS_REQUEST);

            // Update msg flow
            ((MainActivity) getActivity()).showLoadingDialogOnUiThread();
            // Stop this response
            return;
        }

        // The request is echoed back in the reply, and its high part and extras decide how the
        // body is read.
        PairedFlagIntent pairedFlagIntent = (PairedFlagIntent) response.getParcelableExtra("request");

        // A reply with a non-zero status stops here, except kind 300, whose branch below clears
        // the news indicator on failure.
        if (pairedFlagIntent.getHighPart() != 300 && response.getIntExtra("status", 5) != 0) {
            // Stop this response
            return;
        }

        // Re-reading the update mode on each reply lets a settings change take effect without
        // recreating the page.
        mDataRealtime = settings.getIntExtra("data_update_mode", 1) == 1;
        ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

        super.onResponse(response);

        switch (pairedFlagIntent.getHighPart()) {
            case 16: {

                // Only the first element of the body is used as the stock snapshot.
                MarketStatusIntent rs = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);

                // Value 3 is the only one that saves the chart stock id, may confirm a pending
                // code switch and leads to the full repaint further down; any other value clears
                // firstLoad.
                int responseCode = response.getIntExtra("streaming_response", -1);
                if (responseCode == 3) {
                    TeletextIntent stockId = ((MainActivity) getActivity()).getChartSettings();
                    stockId.putExtra("stock_id", "" + rs.getIntExtra("code", 1));
                    AppSettingsStore.saveStockIds(getActivity(), stockId);
                    // A pending switch is confirmed here only when the selection differs from the
                    // stock on screen and this reply is for the selected code.
                    if ((selectedCode != stockCode) && (rs.getIntExtra("code", 0) == selectedCode)) {
                        // guard against invalid input,
                        // e.g. a typed number that does not correspond to any stock
                        // returns with an empty desp
                        if ((rs.getStringExtra("desp") == null) || (rs.getStringExtra("desp").trim().length() == 0)) {
                            int oldCode = selectedCode;
                            selectedCode = stockCode;

                            PairedFlagIntent req = getRequest(0);
                            req.putExtra("code", stockCode);
                            ((MainActivity) getActivity()).sendRequest(req, callback);

                            PairedFlagIntent reqTick = getRequest(1);
                            reqTick.putExtra("code", stockCode);
                            ((MainActivity) getActivity()).sendRequest(reqTick, callback);

                            PairedFlagIntent reqBroker = getRequest(2);
                            reqBroker.putExtra("code", stockCode);
                            ((MainActivity) getActivity()).sendRequest(reqBroker, callback);

                            PairedFlagIntent reqBidStop = getRequest(6);
                            reqBidStop.putExtra("code", oldCode);
                            ((MainActivity) getActivity()).sendRequest(reqBidStop, callback);

                            PairedFlagIntent reqAskStop = getRequest(7);
                            reqAskStop.putExtra("code", oldCode);
                            ((MainActivity) getActivity()).sendRequest(reqAskStop, callback);

                            PairedFlagIntent reqTickStop = getRequest(8);
                            reqTickStop.putExtra("code", oldCode);
                            ((MainActivity) getActivity()).sendRequest(reqTickStop, callback);

                            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
                            EventBus.getDefault().post(new PageState(2));
                            return;
                        }

                        // The code is accepted. firstLoad enables the suspension check below, and
                        // the code becomes stockCode and is saved as the latest search.
                        firstLoad = true;

                        stockCode = selectedCode;
                        settings.addLatestSearch(stockCode);
                        settings.putExtra("last_quote", stockCode);
                        AppSettingsStore.saveLatestSearch(getActivity(), settings);

                        onQuoteUpdated();
                    }
                } else {
                    firstLoad = false;
                }

                // From here on, replies for any code other than stockCode are ignored, such as
                // late stream data for the previous stock; only the confirmation block above may
                // act on them.
                if (stockCode != rs.getIntExtra("code", 0)) {
                    break;
                }

                quote = rs;

                onQuoteUpdated();

                // feed_message 1, 2 and 3 match the requests that createRequest builds for types
                // 0, 2 and 1.
                switch (pairedFlagIntent.getIntExtra("feed_message", -1)) {

                    case 1: {

                        switch (responseCode) {

                            case 3: {

                                // Dividend history is requested only when none is cached or the
                                // cached records carry another code. The layout stays hidden until
                                // the kind-352 reply fills it.
                                ArrayList<DividendRecord> dividendHistory = this.dividendHistory;
                                if ((dividendHistory == null)
                                        || (dividendHistory.size() == 0)
                                        || ((this.dividendHistory.size() > 0) && (this.dividendHistory.get(0).getIntExtra("code", 0) != stockCode))) {
                                    dividendLayout.setVisibility(View.GONE);
                                    PairedFlagIntent reqDetails = getRequest(5);
                                    reqDetails.putExtra("code", stockCode);
                                    ((MainActivity) getActivity()).sendRequest(reqDetails, this);
                                }

                                // Clearing these flags lets the scroll listener load the web pages
                                // again for the new stock.
                                chartLoaded = false;
                                subContentLoaded = false;

                                // Asks for the kind-300 data with a one-element code list; the
                                // reply sets the news indicator when its stock_code equals
                                // stockCode.
                                PairedFlagIntent reqSymbolsInotherExchanges = getRequest(9);
                                reqSymbolsInotherExchanges.putExtra("code_list", new int[]{rs.getIntExtra("code", 0)});
                                ((MainActivity) getActivity()).sendRequest(reqSymbolsInotherExchanges, this);

                                getRequest(0);

                                // Ticker rows and broker queues are blanked because they still
                                // show the earlier stock until their own feeds arrive.
                                clearTradeRecords();
                                clearBrokerQueues();

                                updateCasLabels(quote);
                                updateQuoteDetails(rs);
                                updateAskQueue(rs);
                                updateBidQueue(rs);

                                // The suspension dialog is shown only on the first full snapshot
                                // after a load, and any earlier dialog is dismissed first so two
                                // are never stacked.
                                if (firstLoad && rs.getBooleanExtra("suspense", false)) {
                                    firstLoad = false;

                                    if (suspenseDialog != null) {
                                        suspenseDialog.dismiss();
                                    }

                                    suspenseDialog = Util.buildOneButtonDialog(getActivity(),
                                            getResources().getString(R.string.suspension),
                                            getResources().getString(R.string.ok),
                                            null);
                                    suspenseDialog.show();
                                }
                            }
                            break;

                            case 4: {
                                // The previous last price is parsed from the displayed text after
                                // removing commas, so "1,234.5" becomes 1234.5. A new value of
                                // 1240 is higher and, with signMultiplier 1, flashes green and
                                // hides red; other multipliers swap the colours. Equal values and
                                // an empty field give no flash.
                                if (mDataRealtime && lastPrice.getText().length() > 0) {
                                    float prevLast = Float.parseFloat(lastPrice.getText().toString().replaceAll(",", ""));
                                    if (rs.getFloatExtra("last", 0.0f) > prevLast) {
                                        if (Util.signMultiplier == 1) {
                                            showFlashView(lastFlashGreen);
                                            hideView(lastFlashRed);
                                        } else {
                                            showFlashView(lastFlashRed);
                                            hideView(lastFlashGreen);
                                        }
                                    } else if (rs.getFloatExtra("last", 0.0f) < prevLast) {
                                        if (Util.signMultiplier == 1) {
                                            showFlashView(lastFlashRed);
                                            hideView(lastFlashGreen);
                                        } else {
                                            showFlashView(lastFlashGreen);
                                            hideView(lastFlashRed);
                                        }
                                    }
                                }

                                // updateQuoteDetails rewrites lastPrice, so the next comparison
                                // above uses this reply's value.
                                updateCasLabels(quote);
                                updateQuoteDetails(rs);
                            }
                            break;

                            case 5: {
                                // Same comparison as for the last price, using the displayed ask
                                // text and the reply's ask value.
                                if (mDataRealtime && askPrice.getText().length() > 0) {
                                    float prevAsk = Float.parseFloat(askPrice.getText().toString().replaceAll(",", ""));
                                    if (rs.getFloatExtra("ask", 0.0f) > prevAsk) {
                                        if (Util.signMultiplier == 1) {
                                            showFlashView(askFlashGreen);
                                            hideView(askFlashRed);
                                        } else {
                                            showFlashView(askFlashRed);
                                            hideView(askFlashGreen);
                                        }
                                    } else if (rs.getFloatExtra("ask", 0.0f) < prevAsk) {
                                        if (Util.signMultiplier == 1) {
                                            showFlashView(askFlashRed);
                                            hideView(askFlashGreen);
                                        } else {
                                            showFlashView(askFlashGreen);
                                            hideView(askFlashRed);
                                        }
                                    }
                                }

                                // Only the ask text and ask queue are repainted for this reply,
                                // not the detail rows.
                                askPrice.setText(Util.formatNumberFixed(rs.getFloatExtra("ask", 0.0f), -1));

                                updateAskQueue(rs);
                            }
                            break;

                            case 6: {
                                // Same flash rule applied to the displayed bid text against the
                                // reply's bid value.
                                if (mDataRealtime && bidPrice.getText().length() > 0) {
                                    float prevBid = Float.parseFloat(bidPrice.getText().toString().replaceAll(",", ""));
                                    if (rs.getFloatExtra("bid", 0.0f) > prevBid) {
                                        if (Util.signMultiplier == 1) {
                                            showFlashView(bidFlashGreen);
                                            hideView(bidFlashRed);
                                        } else {
                                            showFlashView(bidFlashRed);
                                            hideView(bidFlashGreen);
                                        }
                                    } else if (rs.getFloatExtra("bid", 0.0f) < prevBid) {
                                        if (Util.signMultiplier == 1) {
                                            showFlashView(bidFlashRed);
                                            hideView(bidFlashGreen);
                                        } else {
                                            showFlashView(bidFlashGreen);
                                            hideView(bidFlashRed);
                                        }
                                    }
                                }

                                // Only the bid text and bid queue are repainted for this reply.
                                bidPrice.setText(Util.formatNumberFixed(rs.getFloatExtra("bid", 0.0f), -1));

                                updateBidQueue(rs);
                            }
                            break;

                            // These two values only refresh the price label, the auction text and
                            // the bubble button.
                            case 16:
                            case 17: {

                                updateCasLabels(quote);

                            }
                            break;

                            default:
                                break;

                        }

                    }
                    break;

                    // Broker feed: value 10 repaints both broker queues, 11 only the bid side and
                    // 12 only the ask side.
                    case 2: {

                        switch (responseCode) {

                            case 10: {

                                updateBrokerAskQueue(rs);
                                updateBrokerBidQueue(rs);

                            }
                            break;

                            case 11: {

                                updateBrokerBidQueue(rs);

                            }
                            break;

                            case 12: {

                                updateBrokerAskQueue(rs);

                            }
                            break;

                            default:
                                break;

                        }

                    }
                    break;

                    // Trade feed: the ticker rows are filled from the reply's trade arrays.
                    case 3: {

                        updateTradeRecords(rs);

                    }
                    break;

                    default:
                        break;

                }

            }
            break;

            // The broker-name map is kept both here and in the activity. The queues are repainted
            // only when names are displayed, because otherwise the shown numbers do not change.
            case 272:
                brokerQuote = (BrokerNameIntent) response.getParcelableExtra("body");
                ((MainActivity) getActivity()).setCurrentRequest(brokerQuote);

                if (brokerNameDisplayOn) {
                    updateBrokerAskQueue(quote);
                    updateBrokerBidQueue(quote);
                }
                break;

            // For type_id 0, the list is rebuilt with one portfolio for each id 0 to 2, and
            // findOrCreatePortfolio supplies a temporary default for any missing id.
            case 196: {
                if (pairedFlagIntent.getIntExtra("type_id", 0) == 0) {
                    ArrayList<Portfolio> list = response.getParcelableArrayListExtra("body");
                    if (myPortfolios == null) {
                        myPortfolios = new ArrayList<>();
                    }

                    myPortfolios.clear();
                    for (int i = 0; i < 3; i++) {
                        Portfolio pfl = findOrCreatePortfolio(list, i);
                        myPortfolios.add(pfl);
                    }
                }

                // Pads the list up to three entries by inserting a default portfolio wherever the
                // slot's id does not match its index. For example, with ids [0, 2], i=1 finds id
                // 2, so a default with id 1 and name suffix 2 is inserted at index 1 and the loop
                // ends.
                for (int i = 0; i < 3 && myPortfolios.size() < 3; i++) {
                    if (!(i < myPortfolios.size() && (myPortfolios.get(i).getIntExtra("my_portfolio_id", -1) == i))) {
                        Portfolio newPortfolio = new Portfolio();
                        newPortfolio.putExtra("my_portfolio_id", i);
                        newPortfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (i + 1));
                        ArrayList<Integer> stockIds = new ArrayList<>();
                        newPortfolio.putIntegerArrayListExtra("my_portfolio_list", stockIds);

                        myPortfolios.add(i, newPortfolio);
                    }
                }
                onQuoteUpdated();
            }
            break;

            case 300: {

                // A successful, non-empty reply for the stock on screen shows its news_indicator
                // value; a failure or empty body clears the text.
                if (response.getIntExtra("status", 5) == 0
                        && !response.getParcelableArrayListExtra("body").isEmpty()) {
                    HeadlineIntent headline = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
                    if (headline.getIntExtra("stock_code", 0) == stockCode) {
                        int data = headline.getIntExtra("news_indicator", 0);
                        ((MainActivity) getActivity()).setNewsIndicatorText("" + data);
                    }
                } else {
                    ((MainActivity) getActivity()).setNewsIndicatorText("");
                }

            }
            break;

            case 352: {

                // The header and records are copied onto the cached quote under the exact keys
                // that updateDividendHistory reads back. This needs quote to be set already.
                Util.logMessage(className, "onResponse STOCK_DETAILS:");
                // Response from dividend history request
                ArrayList<MarketStatusIntent> list = response.getParcelableArrayListExtra("body");
                if ((list != null) && (list.size() > 0)) {
                    MarketStatusIntent matchedQuote = list.get(0);
                    quote.putExtra("dividend_hisory_header", matchedQuote.getStringExtra("dividend_hisory_header"));
                    quote.putParcelableArrayListExtra("dividend_hisory", matchedQuote.getParcelableArrayListExtra("dividend_hisory"));
                    updateDividendHistory(quote);
                }

            }
            break;

            default:
                break;

        }

    }

    /**
     * When the activity reports locally stored portfolios for this device id, or the id is
     * unavailable, builds a successful reply from the settings' my_portfolio list. That reply is
     * fed through onResponse so the kind-196 branch rebuilds myPortfolios. Nothing is sent when
     * canRequest refuses the request.
     */
    private void requestMyPortfolios() {
        String androidId = Settings.Secure.getString(getActivity().getContentResolver(), "android_id");
        if (((MainActivity) getActivity()).loadPortfolioForDevice(androidId, this).size() > 0 || androidId == null || androidId.length() == 0) {
            // Feed the locally stored portfolios in as a response
            PairedFlagIntent req = getRequest(3);
            Response response = new Response();
            response.putExtra("status", 0);
            response.putExtra("request", req);
            response.putParcelableArrayListExtra("body", settings.getParcelableArrayListExtra("my_portfolio"));
            if (canRequest(req)) {
                onResponse(response);
            }
        }
    }

    /**
     * Each code's absolute value is formatted by formatNumberNoGrouping with width 5 and sent as
     * the new watchlist for the settings' device id. Success, error and unknown-host outcomes are
     * all ignored.
     */
    private void subscribePushCodes(ArrayList<Integer> codes) {

        ArrayList<String> list = new ArrayList<String>();

        for (Integer integer : codes) {
            list.add(Util.formatNumberNoGrouping(Math.abs(integer), 5, false));
        }

        StockApi.updateWatchlist(true, true, settings.getStringExtra("aa_device_id"), list, new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(String rawResponse, Object jsonResponse) {
            }

            @Override
            public void onError(String tag, String message) {
            }

            @Override
            public void onUnknownHost(String tag, String message) {
            }
        });

    }

    /**
     * Subscribes to the quote, trade and broker streams (request types 0, 1 and 2) for one code
     * through the callback listener. onResume and the delayed refresh both use it.
     */
    private void requestQuoteData(int code) {

        PairedFlagIntent req = getRequest(0);
        req.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(req, callback);

        PairedFlagIntent reqTick = getRequest(1);
        reqTick.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(reqTick, callback);

        PairedFlagIntent reqBroker = getRequest(2);
        reqBroker.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(reqBroker, callback);

    }

    private void onQuoteUpdated() {
    }

    /**
     * Stopping before starting makes a flash that is already running restart from its first frame;
     * a background that is not an AnimationDrawable only becomes visible.
     */
    private void showFlashView(final View view) {
        view.setVisibility(View.VISIBLE);

        Drawable background = view.getBackground();
        if (background instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) background;
            animation.stop();
            animation.start();
        }
    }

    /**
     * INVISIBLE rather than GONE, so the flash overlay keeps its layout space.
     */
    private void hideView(final View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes five empty columns into every row, the same column count that updateTradeRecords
     * fills.
     */
    private void clearTradeRecords() {
        int maxLine = tradeRecords.getMaxLine();
        for (int i = 0; i < maxLine; i++) {
            tradeRecords.setRow(i, new String[]{"", "", "", "", ""});
        }
    }

    /**
     * Broker queues hold two items per line. The ask queue's size is used for both queues, which
     * bindListeners sets to the same 10 lines, giving 20 slots each.
     */
    private void clearBrokerQueues() {
        int maxLine = askBrokerQueue.getMaxLine() * 2;
        for (int i = 0; i < maxLine; i++) {
            askBrokerQueue.setItemText(i, "");
            askBrokerQueue.setItemHeader(i, false);
            bidBrokerQueue.setItemText(i, "");
            bidBrokerQueue.setItemHeader(i, false);
        }
    }

    /**
     * Repaints the name, code, prices, change, exchange buttons, 52-week badge and the seven
     * detail rows from one snapshot; a null snapshot leaves everything as it was.
     */
    private void updateQuoteDetails(MarketStatusIntent rs) {

        if (rs == null) {
            return;
        }

        MainActivity activity = (MainActivity) getActivity();

        stockName.setText(rs.getStringExtra("desp"));
        // The floating label at the top of the scroll copies this formatted code, so both always
        // show the same text.
        stockCodeInput.setText(Util.formatNumberSigned(rs.getIntExtra("code", 0), 5, false, 0));

        lastPrice.setText(Util.formatNumberSigned(rs.getFloatExtra("last", 0f), 1, true, -1));
        floatingSymbolText.setText(stockCodeInput.getText());
        // Change and percentage are shown without sign, and updatePriceChange shows the direction
        // by colour and arrow. For example, change -0.5 and -1.2% both appear unsigned.
        changeText.setText(Util.formatNumberPlain(Math.abs(rs.getFloatExtra("change", 0f)), false, 3) + "(" + Util.formatNumberPlain(Math.abs(rs.getFloatExtra("pct_change", 0f)), false, 3) + "%)");

        // Text shrinking is posted so it runs after the new text is laid out. The isAdded and
        // isRemoving check skips it if the page left in the meantime, and any exception is only
        // logged.
        changeText.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded() && !isRemoving()) {
                        Util.shrinkTextToFit(changeText, getResources().getDimensionPixelSize(R.dimen.teletext_change_text_size));
                    }
                } catch (Exception ex) {
                    Util.logException(ex);
                }
            }
        });

        bidPrice.setText(Util.formatNumberSigned(rs.getFloatExtra("bid", 0f), 1, true, -1));
        askPrice.setText(Util.formatNumberSigned(rs.getFloatExtra("ask", 0f), 1, true, -1));

        // Initial these button hidden
        aButton.setVisibility(View.GONE);
        // Each pass hides the button first and shows it again only for a ".sh" symbol when the
        // activity allows it. shCode keeps its old value when no symbol matches.
        ArrayList<String> symbols = rs.getStringArrayListExtra("symbols_in_other_exchanges");
        if ((symbols != null) && symbols.size() > 0) {
            for (int i = 0; i < symbols.size(); i++) {
                String symbol = symbols.get(i);
                if (symbol.contains(".sh") || symbol.contains(".SH") || symbol.contains(".Sh") || symbol.contains(".sH")) {
                    if (activity.isShowShHk()) {
                        aButton.setVisibility(View.VISIBLE);
                    }

                    TokenReader t = TokenizerFactory.createFor(symbol, ".");
                    try {
                        shCode = t.nextInt();
                    } catch (Exception ex) {
                        shCode = 0;
                    }
                }
            }
        }
        String outBoundEligible = rs.getStringExtra("outbound_eligible");
        // The button is shown only for an outbound_eligible value of "y" in either case, and only
        // when the activity allows these buttons.
        if (outBoundEligible != null && !outBoundEligible.equals("") && outBoundEligible.equalsIgnoreCase("y") && activity.isShowShHk()) {
            shHkButton.setVisibility(View.VISIBLE);
        } else {
            shHkButton.setVisibility(View.GONE);
        }

        // The badge applies only to quote_type 1 or 12; for any other type it is cleared and
        // hidden.
        if (rs.getIntExtra("quote_type", 0) != 1 && rs.getIntExtra("quote_type", 0) != 12) {
            week52Text.setBackgroundResource(0);
            week52Text.setText("");
            week52Text.setVisibility(View.GONE);
        } else {
            week52Text.setVisibility(View.GONE);
            int relation = 0;
            int msg = 0;
            float last = rs.getFloatExtra("last", 0);
            week52Text.setBackgroundResource(0);

            // Lows are checked from the longest window to the shortest, then highs in the same
            // order, and the first hit wins. For example, last 9.0 with a 52-week low of 9.5 gives
            // relation -6 even if the 1-week low is also broken. A zero threshold is skipped, and
            // a missing high reads as Float.MAX_VALUE, so it never triggers. A last price of 0 or
            // below leaves the badge hidden.
            if (last > 0) {
                if (last < rs.getFloatExtra("52_week_low", 0) && rs.getFloatExtra("52_week_low", 0) != 0) {
                    relation = -6;
                    msg = R.string.watchlist_break_52w_lo;
                } else if (last < rs.getFloatExtra("_3_month_low", 0) && rs.getFloatExtra("_3_month_low", 0) != 0 ) {
                    relation = -5;
                    msg = R.string.watchlist_break_3m_lo;
                } else if (last < rs.getFloatExtra("_1_month_low", 0) && rs.getFloatExtra("_1_month_low", 0) != 0) {
                    relation = -3;
                    msg = R.string.watchlist_break_1m_lo;
                } else if (last < rs.getFloatExtra("_2_week_low", 0) && rs.getFloatExtra("_2_week_low", 0) != 0) {
                    relation = -2;
                    msg = R.string.watchlist_break_10d_lo;
                } else if (last < rs.getFloatExtra("_1_week_low", 0) && rs.getFloatExtra("_1_week_low", 0) != 0) {
                    relation = -1;
                    msg = R.string.watchlist_break_5d_lo;
                } else if (last > rs.getFloatExtra("52_week_high", Float.MAX_VALUE) && rs.getFloatExtra("52_week_high", 0) != 0) {
                    relation = 6;
                    msg = R.string.watchlist_break_52w_hi;
                } else if (last > rs.getFloatExtra("_3_month_high", Float.MAX_VALUE) && rs.getFloatExtra("_3_month_high", 0) != 0) {
                    relation = 5;
                    msg = R.string.watchlist_break_3m_hi;
                } else if (last > rs.getFloatExtra("_1_month_high", Float.MAX_VALUE) && rs.getFloatExtra("_1_month_high", 0) != 0) {
                    relation = 3;
                    msg = R.string.watchlist_break_1m_hi;
                } else if (last > rs.getFloatExtra("_2_week_high", Float.MAX_VALUE) && rs.getFloatExtra("_2_week_high", 0) != 0) {
                    relation = 2;
                    msg = R.string.watchlist_break_10d_hi;
                } else if (last > rs.getFloatExtra("_1_week_high", Float.MAX_VALUE) && rs.getFloatExtra("_1_week_high", 0) != 0) {
                    relation = 1;
                    msg = R.string.watchlist_break_5d_hi;
                }

                // signMultiplier 1 paints a new high with the green tile and a new low with the
                // red tile; other multipliers swap them, the same swap used for flashes and
                // arrows. Relation 0 leaves no tile.
                if (Util.signMultiplier != 1) {
                    if (relation > 0) {
                        week52Text.setBackgroundResource(ResourceIdSets.week52_red_tile[Util.themeIndex]);
                        week52Text.setTextColor(getResources().getColor(ResourceIdSets.app_color_reverse_green_over_red[Util.themeIndex]));
                    } else if (relation < 0) {
                        week52Text.setBackgroundResource(ResourceIdSets.week52_green_tile[Util.themeIndex]);
                        week52Text.setTextColor(getResources().getColor(ResourceIdSets.app_color_reverse_red_over_green[Util.themeIndex]));
                    } else {
                        week52Text.setBackgroundResource(0);
                    }
                } else {
                    if (relation > 0) {
                        week52Text.setBackgroundResource(ResourceIdSets.week52_green_tile[Util.themeIndex]);
                        week52Text.setTextColor(getResources().getColor(ResourceIdSets.app_color_reverse_red_over_green[Util.themeIndex]));
                    } else if (relation < 0) {
                        week52Text.setBackgroundResource(ResourceIdSets.week52_red_tile[Util.themeIndex]);
                        week52Text.setTextColor(getResources().getColor(ResourceIdSets.app_color_reverse_green_over_red[Util.themeIndex]));
                    } else {
                        week52Text.setBackgroundResource(0);
                    }
                }

                // Only a matched window shows the badge; otherwise its text is emptied and it
                // stays hidden.
                if (msg != 0) {
                    week52Text.setText(msg);
                    week52Text.setVisibility(View.VISIBLE);
                } else {
                    week52Text.setText("");
                }
            }
        }

        updatePriceChange(rs);

        // The default here is 1 rather than 0, so a snapshot without quote_type still fills the
        // rows. For types other than 1, 3, 10 and 12, the seven rows keep their previous text.
        int quoteType = rs.getIntExtra("quote_type", 1);
        if (quoteType == 1
                || quoteType == 3
                || quoteType == 10
                || quoteType == 12) {

            quoteItems[0].setTextLeft(getString(R.string.quote_high));
            quoteItems[0].setTextRight(Util.formatNumberSigned(rs.getFloatExtra("high", 0), 1, true, -1));
            quoteItems[1].setTextLeft(getString(R.string.quote_low));
            quoteItems[1].setTextRight(Util.formatNumberSigned(rs.getFloatExtra("low", 0), 1, true, -1));
            quoteItems[2].setTextLeft(getString(R.string.open));
            quoteItems[2].setTextRight(Util.formatNumberSigned(rs.getFloatExtra("open", 0), 1, true, -1));

            quoteItems[3].setTextLeft(getString(R.string.pre_cls));
            float prevClose = rs.getFloatExtra("prev_close", 0);
            // A NaN previous close shows as blank instead of being formatted.
            if (Float.isNaN(prevClose)) {
                quoteItems[3].setTextRight("");
            } else {
                quoteItems[3].setTextRight(Util.formatNumberSigned(prevClose, 1, true, -1));
            }
            quoteItems[4].setTextLeft(getString(R.string.quote_avg_price));
            quoteItems[4].setTextRight(Util.formatNumberSigned(rs.getFloatExtra("avg_price", 0), 1, true, -1));
            quoteItems[5].setTextLeft(getString(R.string.vol));
            quoteItems[5].setTextRight(Util.formatMoneyLocalized(rs.getLongExtra("volume", 0), true, 2, getActivity()));

            quoteItems[6].setTextLeft(getString(R.string.turn));
            quoteItems[6].setTextRight(Util.formatMoneyLocalized(rs.getLongExtra("turnover", 0), true, 2, getActivity()));

        }

    }

    /**
     * Colours the last price and change by the sign of change and picks the rise or drop arrow;
     * signMultiplier 1 selects the stable-colour arrow set. A change of exactly zero removes the
     * arrow and sets both texts to the neutral theme colour.
     */
    private void updatePriceChange(MarketStatusIntent rs) {

        if (rs == null) {
            return;
        }

        Util.applyChangeColor(getResources(), lastPrice, rs.getFloatExtra("change", 0f));
        Util.applyChangeColor(getResources(), changeText, rs.getFloatExtra("change", 0f));

        if (rs.getFloatExtra("change", 0f) > 0) {
            if (Util.signMultiplier == 1) {
                priceArrow.setImageResource(ResourceIdSets.rise_arrow_stable_color[Util.themeIndex]);
            } else {
                priceArrow.setImageResource(ResourceIdSets.rise_arrow[Util.themeIndex]);
            }
        } else if (rs.getFloatExtra("change", 0f) < 0) {
            if (Util.signMultiplier == 1) {
                priceArrow.setImageResource(ResourceIdSets.drop_arrow_stable_color[Util.themeIndex]);
            } else {
                priceArrow.setImageResource(ResourceIdSets.drop_arrow[Util.themeIndex]);
            }
        } else {
            priceArrow.setImageDrawable(null);
            lastPrice.setTextColor(getResources().getColor(ResourceIdSets.app_color_grey_white[Util.themeIndex]));
            changeText.setTextColor(getResources().getColor(ResourceIdSets.app_color_grey_white[Util.themeIndex]));
        }
    }


    /**
     * Fills bidQueue's maxLine rows (5, or 10 with ten-depth) from the share and order arrays,
     * which must hold at least that many entries. A row flashes only when its formatted text
     * changes, so a raw change hidden by formatting causes no flash. Either array missing leaves
     * the queue untouched.
     */
    private void updateBidQueue(MarketStatusIntent stockDetails) {

        if (stockDetails == null) {
            return;
        }

        int maxLine = bidQueue.getMaxLine();

        float[] bidPrice = stockDetails.getFloatArrayExtra("bid_shares_queue");
        int[] bidOrder = stockDetails.getIntArrayExtra("bid_order_queue");

        if ((bidPrice == null) || (bidOrder == null)) {
            return;
        }

        for (int i = 0; i < maxLine; i++) {
            // Update the flash if the value has the update
            String[] old = bidQueue.getRow(i);

            String bidPrice_s = Util.formatVolumeShort(bidPrice[i]);
            String bidOrder_s = Util.formatNumberFixed(bidOrder[i], 0);

            if (mDataRealtime && (!old[0].equalsIgnoreCase(bidPrice_s) || !old[1].equalsIgnoreCase(bidOrder_s))) {
                bidQueue.setFlash(i, true);
            }

            bidQueue.setRow(i, new String[]{bidPrice_s, bidOrder_s});
        }

    }

    /**
     * Ask-side twin of updateBidQueue, with the same length requirement and flash rule applied to
     * the ask arrays.
     */
    private void updateAskQueue(MarketStatusIntent stockDetails) {

        if (stockDetails == null) {
            return;
        }

        int maxLine = askQueue.getMaxLine();

        float[] askPrice = stockDetails.getFloatArrayExtra("ask_shares_queue");
        int[] askOrder = stockDetails.getIntArrayExtra("ask_order_queue");

        if ((askPrice == null) || (askOrder == null)) {
            return;
        }

        for (int i = 0; i < maxLine; i++) {
            // Update the flash if the value is different with the old value
            String[] old = askQueue.getRow(i);

            String askPrice_s = Util.formatVolumeShort(askPrice[i]);
            String askOrder_s = Util.formatNumberFixed(askOrder[i], 0);

            if (mDataRealtime && (!old[0].equalsIgnoreCase(askPrice_s) || !old[1].equalsIgnoreCase(askOrder_s))) {
                askQueue.setFlash(i, true);
            }

            askQueue.setRow(i, new String[]{askPrice_s, askOrder_s});
        }

    }

    /**
     * Fills every ticker row from five parallel arrays, each of which must be at least maxLine
     * long; if any array is missing, nothing changes.
     */
    private void updateTradeRecords(MarketStatusIntent stockDetails) {

        if (stockDetails == null) {
            return;
        }

        int maxLine = tradeRecords.getMaxLine();

        int[] ticker_time = stockDetails.getIntArrayExtra("trade_ticker_time");
        String[] ticker_quantity = stockDetails.getStringArrayExtra("trade_ticker_quantity");
        float[] ticker_price = stockDetails.getFloatArrayExtra("trade_ticker_price");
        String[] ticker_type = stockDetails.getStringArrayExtra("trade_ticker_type");
        String[] ticker_second = stockDetails.getStringArrayExtra("trade_ticker_second");

        if (ticker_time == null
                || ticker_quantity == null
                || ticker_price == null
                || ticker_type == null
                || ticker_second == null) {
            return;
        }

        for (int i = 0; i < maxLine; i++) {
            tradeRecords.setRow(i, new String[]{
                    Util.formatNumberWithDoubles(ticker_time[i], 4, false, 0, true, 0.0, 0.0, ""),
                    ticker_quantity[i],
                    Util.formatNumberWithDoubles(ticker_price[i], 1, true, -1, true, 0.0, 0.0, ""),
                    ticker_type[i],
                    ticker_second[i],
            });
        }

        // Runs only when the first row's price column is non-empty. It compares the two newest
        // prices, price[1] minus price[0], and flips the sign when signMultiplier is not 1. For
        // example, 10.0 minus 10.2 gives -0.2, so with multiplier 1 it calls flashRow(1); a
        // positive result calls flashRow(2) and zero calls flashRow(0).
        if (mDataRealtime && (tradeRecords.getRow(0)[2].length() > 0)) {
            float diff = (ticker_price[1] - ticker_price[0]);
            diff *= (Util.signMultiplier == 1) ? 1 : -1;
            if (diff > 0) {
                tradeRecords.flashRow(2, true);
            } else if (diff < 0) {
                tradeRecords.flashRow(1, true);
            } else {
                tradeRecords.flashRow(0, true);
            }
        }

    }

    /**
     * For each entry in broker_ask_order, writes a header item followed by that entry's broker
     * numbers, stopping a list at its first 0 and stopping everything at 2 × maxLine items. Slots
     * left over are blanked. Numbers become names when a name map exists and name display is on.
     */
    private void updateBrokerAskQueue(MarketStatusIntent stockDetails) {

        if (stockDetails == null) {
            return;
        }

        ArrayList<String> broker_ask_order = stockDetails.getStringArrayListExtra("broker_ask_order");
        if (broker_ask_order == null) {
            return;
        }

        int index = 0;
        for (String stBrokerCode : broker_ask_order) {
            // The ask order's numeric part starts after its first character, while the bid side
            // parses the whole string and takes its absolute value.
            int bcode = Integer.parseInt(stBrokerCode.substring(1));

            ArrayList<Integer> broker_ask_queue = stockDetails.getIntegerArrayListExtra("broker_ask_queue" + stBrokerCode);

            // Header text: 0 shows the first column of ask queue row 0 alone, 1 to 4 show that
            // row's first column plus the bracketed code, and 5 or more show only the bracketed
            // code. bcode must be below the ask queue's row count.
            if (bcode == 0) {
                String name_ask = askQueue.getRow(bcode)[0];
                askBrokerQueue.setItemText(index, name_ask);
            } else if (bcode < 5) {
                String name_ask = askQueue.getRow(bcode)[0];
                askBrokerQueue.setItemText(index, name_ask + " [" + stBrokerCode + "]");
            } else {
                askBrokerQueue.setItemText(index, "[" + stBrokerCode + "]");
            }
            askBrokerQueue.setItemHeader(index, true);
            index++;
            // The capacity check comes right after the header, so a full queue never starts a
            // broker list it cannot show.
            if (index >= 2 * askBrokerQueue.getMaxLine()) {
                break;
            }

            for (Integer integer : broker_ask_queue) {
                if (integer == 0) {
                    break;
                }
                String str_broker = Util.formatNumberFixed(integer, 0);
                if (brokerQuote != null && brokerNameDisplayOn) {
                    str_broker = brokerQuote.mapBrokerName(str_broker);
                }

                askBrokerQueue.setItemText(index, str_broker);
                askBrokerQueue.setItemHeader(index, false);
                index++;
                if (index >= 2 * askBrokerQueue.getMaxLine()) {
                    break;
                }
            }
            if (index >= 2 * askBrokerQueue.getMaxLine()) {
                break;
            }
        }

        // Blanking the remaining slots removes items left over from a longer earlier list.
        for (; index < 2 * askBrokerQueue.getMaxLine(); index++) {
            askBrokerQueue.setItemText(index, "");
            askBrokerQueue.setItemHeader(index, false);
        }

        askBrokerQueue.invalidate();

    }

    /**
     * Bid-side twin of updateBrokerAskQueue, with the same capacity of 2 × maxLine items and the
     * same header rules, read from the bid queue's rows.
     */
    private void updateBrokerBidQueue(MarketStatusIntent stockDetails) {

        if (stockDetails == null) {
            return;
        }

        ArrayList<String> broker_bid_order = stockDetails.getStringArrayListExtra("broker_bid_order");
        if (broker_bid_order == null) {
            return;
        }

        int index = 0;
        for (String stBrokerCode : broker_bid_order) {
            // Taking the absolute value maps a signed code such as "-2" to row 2, while the
            // original string is still used for the queue key and the header label.
            int bcode = Math.abs(Integer.parseInt(stBrokerCode));

            ArrayList<Integer> broker_bid_queue = stockDetails.getIntegerArrayListExtra("broker_bid_queue" + stBrokerCode);

            if (bcode == 0) {
                String name_bid = bidQueue.getRow(bcode)[0];
                bidBrokerQueue.setItemText(index, name_bid);
            } else if (bcode < 5) {
                String name_bid = bidQueue.getRow(bcode)[0];
                bidBrokerQueue.setItemText(index, name_bid + " [" + stBrokerCode + "]");
            } else {
                bidBrokerQueue.setItemText(index, "[" + stBrokerCode + "]");
            }
            bidBrokerQueue.setItemHeader(index, true);
            index++;
            if (index >= 2 * bidBrokerQueue.getMaxLine()) {
                break;
            }

            for (Integer integer : broker_bid_queue) {
                if (integer == 0) {
                    break;
                }
                String str_broker = Util.formatNumberFixed(integer, 0);
                if (brokerQuote != null && brokerNameDisplayOn) {
                    str_broker = brokerQuote.mapBrokerName(str_broker);
                }

                bidBrokerQueue.setItemText(index, str_broker);
                bidBrokerQueue.setItemHeader(index, false);
                index++;
                if (index >= 2 * bidBrokerQueue.getMaxLine()) {
                    break;
                }
            }
            if (index >= 2 * bidBrokerQueue.getMaxLine()) {
                break;
            }
        }

        for (; index < 2 * bidBrokerQueue.getMaxLine(); index++) {
            bidBrokerQueue.setItemText(index, "");
            bidBrokerQueue.setItemHeader(index, false);
        }

        bidBrokerQueue.invalidate();

    }

    /**
     * Stores the dividend records and shows the layout only when at least one record exists.
     */
    private void updateDividendHistory(MarketStatusIntent stockDetails) {
        if (stockDetails == null) {
            return;
        }

        dividendHeader.setText(stockDetails.getStringExtra("dividend_hisory_header"));
        dividendHistory = stockDetails.getParcelableArrayListExtra("dividend_hisory");
        dividendLayout.setVisibility((dividendHistory != null) && dividendHistory.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches the page to a newly picked code and always returns true; without full access it
     * does nothing. Codes that Util.isInvalidIndex flags open page 73 instead and leave the
     * streams alone. Only selectedCode changes here, and stockCode follows once onResponse
     * confirms the code.
     */
    @Override
    public boolean onCodeSelected(final int selectedCode) {

        final MainActivity activity = (MainActivity) getActivity();
        if (!(((MainActivity) getActivity()).hasFullAccess())) {
            return true;
        }

        int oldCode = this.selectedCode;
        this.selectedCode = selectedCode;
        if (Util.isInvalidIndex(selectedCode)) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", selectedCode);
            pushPage(73, bundle);
        } else {
            resetTab(0);

            PairedFlagIntent req = getRequest(0);
            req.putExtra("code", selectedCode);
            ((MainActivity) getActivity()).sendRequest(req, callback);

            PairedFlagIntent reqTick = getRequest(1);
            reqTick.putExtra("code", selectedCode);
            ((MainActivity) getActivity()).sendRequest(reqTick, callback);

            PairedFlagIntent reqBroker = getRequest(2);
            reqBroker.putExtra("code", selectedCode);
            ((MainActivity) getActivity()).sendRequest(reqBroker, callback);

            // Stops run only when the code actually changed, so picking the same code again keeps
            // its streams alive.
            if (oldCode != this.selectedCode) {
                // Stop previous request
                PairedFlagIntent reqBidStop = getRequest(6);
                reqBidStop.putExtra("code", oldCode);
                ((MainActivity) getActivity()).sendRequest(reqBidStop, callback);

                PairedFlagIntent reqAskStop = getRequest(7);
                reqAskStop.putExtra("code", oldCode);
                ((MainActivity) getActivity()).sendRequest(reqAskStop, callback);

                PairedFlagIntent reqTickStop = getRequest(8);
                reqTickStop.putExtra("code", oldCode);
                ((MainActivity) getActivity()).sendRequest(reqTickStop, callback);
            } // ~Stop previous request

            // Scrolls back to the top and blanks both web views with their progress bars shown;
            // the bars hide again only when a real page finishes in webViewClient.
            scrollView.smoothScrollTo(0, 0);
            webProgress.setVisibility(View.VISIBLE);
            subContentWebView.loadUrl("about:blank");

            webProgress2.setVisibility(View.VISIBLE);
            chartWebView.loadUrl("about:blank");

            reportPageView();
        }

        return true;
    }

    /**
     * Replaces the first entry of the saved page stack with 0, then opens page 15 with the
     * keyword. The stack must hold at least one entry.
     */
    @Override
    public boolean onKeywordSelected(String code) {
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        ArrayList<Integer> list = settings.getIntegerArrayListExtra("page_stack");
        list.remove(0);
        list.add(0, 0);
        ((MainActivity) getActivity()).openPageWithBundle(15, bundle);
        return true;
    }

    /**
     * When live data is off, repaints the performance info, labels and details from the cached
     * quote.
     */
    @Override
    protected void loadBinaryData() {
        if (!(liveEnabled)) {
            fillPerfInfo(quote);
            updateCasLabels(quote);
            updateQuoteDetails(quote);
        }
    }

    /**
     * Builds request objects by type, each carrying the language setting. Types 0, 1, 2, 6, 7 and
     * 8 are kind 16 with quality 3 and ten_depth from the user session (false without one), and
     * differ only in feed_message: 1, 3, 2, 5, 7 and 6. Types 3, 4, 5, 9 and 10 give kinds 196,
     * 272, 352, 300 and 308. Any other type returns null.
     */
    @Override
    protected PairedFlagIntent createRequest(int type) {
        PairedFlagIntent req = new PairedFlagIntent();
        req.putExtra("language", settings.getIntExtra("language", 0));
        switch (type) {
            case 0:
                req.setParts(16, 0);
                req.putExtra("quality", 3);
                req.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                req.putExtra("feed_message", 1);
                return req;

            case 1:
                req.setParts(16, 0);
                req.putExtra("quality", 3);
                req.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                req.putExtra("feed_message", 3);
                return req;

            case 2:
                req.setParts(16, 0);
                req.putExtra("quality", 3);
                req.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                req.putExtra("feed_message", 2);
                return req;

            case 3:
                req.setParts(196, 0);
                req.putExtra("type_id", 0);
                return req;

            case 4:
                req.setParts(272, 0);
                return req;

            case 5:
                req.setHighPart(352);
                req.putExtra("quality", 0);
                return req;

            case 6:
                req.setParts(16, 0);
                req.putExtra("quality", 3);
                req.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                req.putExtra("feed_message", 5);
                return req;

            case 7:
                req.setParts(16, 0);
                req.putExtra("quality", 3);
                req.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                req.putExtra("feed_message", 7);
                return req;

            case 8:
                req.setParts(16, 0);
                req.putExtra("quality", 3);
                req.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                req.putExtra("feed_message", 6);
                return req;

            case 9:
                req.setHighPart(300);
                return req;

            case 10: {
                req.setHighPart(308);
                MainActivity activity = (MainActivity) getActivity();
                // Without a launch intent, member_id is the literal four-letter string "null", not
                // a null value.
                req.putExtra("member_id", activity.hasLaunchIntent() ? activity.getUserSession().getStringExtra("member_id") : "null");
                return req;
            }

            default:
                return null;

        }
    }

    /**
     * Returns the first portfolio in the list with the given id. Otherwise it builds a temporary
     * one that is not added to the list, named with id+1 (id 0 gets suffix 1), empty, and realtime
     * only for id 0.
     */
    private Portfolio findOrCreatePortfolio(List<Portfolio> list, int id) {
        for (Portfolio pfl : list) {
            if (pfl.getIntExtra("my_portfolio_id", -1) == id) {
                return pfl;
            }
        }

        Portfolio newPortfolio = new Portfolio();
        newPortfolio.putExtra("my_portfolio_id", id);
        newPortfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (id + 1));
        newPortfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<>());
        newPortfolio.putExtra("my_portfolio_realtime", id == 0);
        newPortfolio.putExtra("is_temp", true);
        return newPortfolio;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every field. It reads settings, so onPreCreateView must
        // already have loaded them.
        View view = inflater.inflate(R.layout.fragment_teletext_teletext, container, false);

        // button
        addPanelButton = (Button) view.findViewById(R.id.button_add_panel);

        // Flash views
        lastFlashGreen = view.findViewById(R.id.view_last_data_flash_green);
        lastFlashRed = view.findViewById(R.id.view_last_data_flash_red);
        bidFlashGreen = view.findViewById(R.id.view_bid_data_flash_green);
        bidFlashRed = view.findViewById(R.id.view_bid_data_flash_red);
        askFlashGreen = view.findViewById(R.id.view_ask_data_flash_green);
        askFlashRed = view.findViewById(R.id.view_ask_data_flash_red);

        // Last quote field
        lastLabel = (TextView) view.findViewById(R.id.text_view_last_label);
        stockName = (TextView) view.findViewById(R.id.text_view_name);
        stockCodeInput = (TextView) view.findViewById(R.id.text_view_input);
        lastPrice = (TextView) view.findViewById(R.id.text_view_last_price);
        changeText = (TextView) view.findViewById(R.id.text_view_rise_drop);
        bidPrice = (TextView) view.findViewById(R.id.text_view_bid_price);
        askPrice = (TextView) view.findViewById(R.id.text_view_ask_price);

        emptyBubbleButton = view.findViewById(R.id.view_empty_bubble_popup_button);
        bubblePopupButton = (ImageView) view.findViewById(R.id.image_view_bubble_popup_button);
        auctionText = (TextView) view.findViewById(R.id.text_view_auction);
        aButton = (Button) view.findViewById(R.id.button_a_button);
        shHkButton = (Button) view.findViewById(R.id.button_sh_hk_button);
        bidBg = view.findViewById(R.id.view_bid_bg);
        askBg = view.findViewById(R.id.view_ask_bg);
        priceArrow = (ImageView) view.findViewById(R.id.image_view_price_arrow);
        // Dividend history
        dividendLayout = view.findViewById(R.id.layout_dividend_history);
        dividendHeader = (TextView) view.findViewById(R.id.text_view_dividend_history_header);

        // Quote detail field
        int[] quoteItemViewIds = new int[]{
                R.id.quote_item_101,
                R.id.quote_item_102,
                R.id.quote_item_103,
                R.id.quote_item_104,
                R.id.quote_item_105,
                R.id.quote_item_106,
                R.id.quote_item_107,
        };

        // Seven detail rows, matching the array size and the seven entries that updateQuoteDetails
        // fills; their colours come from the current theme index.
        for (int i = 0; i < 7; i++) {
            quoteItems[i] = (QuoteItemView) view.findViewById(quoteItemViewIds[i]);
            quoteItems[i].setTextColorLeft(getResources().getColor(ResourceIdSets.app_color_grey_white[Util.themeIndex]));
            quoteItems[i].setTextColorRight(getResources().getColor(ResourceIdSets.app_color_white_black[Util.themeIndex]));
        }

        bidQueue = (BidQueueView) view.findViewById(R.id.quote_item_bid);
        askQueue = (AskQueueView) view.findViewById(R.id.quote_item_ask);
        tradeRecords = (TradeItemView) view.findViewById(R.id.quote_item_record);
        bidBrokerQueue = (BrokerQueueView) view.findViewById(R.id.layout_broker_bid_queue);
        bidBrokerQueue.setBrokerQueueViewEventListener(this);
        askBrokerQueue = (BrokerQueueView) view.findViewById(R.id.layout_broker_ask_queue);

        bidBrokerQueue.setIsAutoResize(true);
        askBrokerQueue.setIsAutoResize(true);

        tenDepthButton = (ImageButton) view.findViewById(R.id.button_ten_depth_bid_ask);

        week52Text = (TextView) view.findViewById(R.id.text_view_52_weeks);
        tipLayout = (RelativeLayout) view.findViewById(R.id.layout_tip);

        // When the flag is set, the bid and ask hint texts fade out over 2000 ms; otherwise they
        // are hidden. The flag is cleared right after, so the fade runs only on the next creation
        // after something sets it.
        if (settings.getBooleanExtra("teletext_fade_out", false)) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_100_to_0);
            anim.setDuration(2000);
            TextView textView = (TextView) view.findViewById(R.id.text_view_bid_text);
            textView.startAnimation(anim);

            textView = (TextView) view.findViewById(R.id.text_view_ask_text);
            textView.startAnimation(anim);
        } else {
            TextView textView = (TextView) view.findViewById(R.id.text_view_bid_text);
            textView.setVisibility(View.GONE);
            textView = (TextView) view.findViewById(R.id.text_view_ask_text);
            textView.setVisibility(View.GONE);
        }

        settings.putExtra("teletext_fade_out", false);

        keypadShortcut = (ImageView) view.findViewById(R.id.image_view_keypad_shortcut);
        keypadShortcutCover = (ImageView) view.findViewById(R.id.image_view_keypad_shortcut_cover);

        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);

        webContainer = view.findViewById(R.id.layout_webview_container);
        webProgress = view.findViewById(R.id.progress_bar_webview);
        subContentWebView = (WebView) view.findViewById(R.id.web_view_sub_content);

        webContainer2 = view.findViewById(R.id.layout_webview_container_2);
        webProgress2 = view.findViewById(R.id.progress_bar_webview_2);
        chartWebView = (WebView) view.findViewById(R.id.web_view_sub_chart);

        contentContainer = (LinearLayout) view.findViewById(R.id.layout_content_contaienr);

        // After layout, the content block is sized to the scroll view's height, so it fills the
        // first screen. The scroll thresholds in bindListeners are measured against this height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                contentContainer.getLayoutParams().height = scrollView.getHeight();
            }
        });
        floatingSymbolText = (TextView) view.findViewById(R.id.text_view_floating_symbol);

        // Registers the bubble popup as tab 0, toggled by bubblePopupButton.
        initTabs(view.findViewById(R.id.bubble_popup_1), null, bubblePopupButton, null);

        return view;
    }

    @Override
    protected void initViews(View view) {
        // Tapping the code field opens the picker; the keypad shortcut reaches the same path
        // through performClick.
        stockCodeInput.setOnClickListener(this);
    }

    /**
     * Loads settings and session before the view exists. With a non-empty search history the last
     * quote becomes both codes; otherwise code 1 is saved as the first search. An arguments code
     * overrides only selectedCode: with last_quote 5 and argument 700, stockCode stays 5 until a
     * valid reply for 700 confirms the switch.
     */
    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        firstLoad = true;

        final MainActivity activity = (MainActivity) getActivity();
        settings = activity.getAppSettings();
        mDataRealtime = settings.getIntExtra("data_update_mode", 1) == 1;
        config = activity.getUserSession();

        if ((settings.getIntegerArrayListExtra("latest_search") != null) && (settings.getIntegerArrayListExtra("latest_search").size() > 0)) {
            stockCode = settings.getIntExtra("last_quote", 1);
            selectedCode = stockCode;
        } else {
            settings.addLatestSearch(stockCode);
            settings.putExtra("last_quote", stockCode);
            AppSettingsStore.saveLatestSearch(getActivity(), settings);
            selectedCode = stockCode;
        }
        if (arguments != null) {
            selectedCode = arguments.getInt("code", 1);
        }

        brokerNameDisplayOn = settings.getBooleanExtra("teletext_broker_display_name", false);

        myPortfolio = AppSettingsStore.loadGroupedMyPortfolioHk(getContext());
        super.onPreCreateView(savedInstanceState);
    }

    /**
     * Only stores the listener.
     */
    public void setExtraClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Event 33 is turned into a received event 22; every other event goes to the parent unchanged.
     */
    @Override
    public void onEventClick(int eid, View view) {
        if (33 == eid) {
            super.onReceiveEvent(22);
        } else {
            super.onEventClick(eid, view);
        }
    }

    /**
     * Wires clicks, sets both broker queues to 10 lines, and repaints from the cached quote. The
     * line count is set first so the clear and update passes use 20 slots.
     */
    @Override
    protected void bindListeners(View view) {
        addPanelButton.setOnClickListener(this);

        tenDepthButton.setOnClickListener(this);
        tenDepthButton.setVisibility((config != null && config.getBooleanExtra("ten_depth", false)) ? View.VISIBLE : View.GONE);

        // Toggles between broker numbers and names, saves the choice, and repaints both queues
        // from the cached quote.
        View.OnClickListener brokerQueueClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brokerNameDisplayOn = !brokerNameDisplayOn;

                settings.putExtra("teletext_broker_display_name", brokerNameDisplayOn);
                AppSettingsStore.saveTeletextSettings(getActivity(), settings);

                updateBrokerAskQueue(quote);
                updateBrokerBidQueue(quote);
            }
        };

        view.findViewById(R.id.layout_broker_bid_ask_queue).setOnClickListener(brokerQueueClickListener);

		// The tip stays visible until it is tapped once; onClick then saves the flag.
		if( !settings.getBooleanExtra("teletext_teletext_tip", false) ) {
        	tipLayout.setVisibility(View.VISIBLE);
        	tipLayout.setOnClickListener(this);
        }

        bidBg.setOnClickListener(this);
        askBg.setOnClickListener(this);
        aButton.setOnClickListener(this);

        dividendLayout.setOnClickListener(this);

        bidBrokerQueue.setMaxLine(10);
        askBrokerQueue.setMaxLine(10);

        // set cached result
        if (quote != null) {
            // Clearing comes before updating, so rows the cache cannot fill stay empty instead of
            // showing stale data.
            clearTradeRecords();
            clearBrokerQueues();

            updateDividendHistory(quote);
            updateCasLabels(quote);
            updateQuoteDetails(quote);
            updateAskQueue(quote);
            updateBidQueue(quote);
            updateTradeRecords(quote);
            updateBrokerAskQueue(quote);
            updateBrokerBidQueue(quote);
        }

        if (settings.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(View.VISIBLE);
            keypadShortcut.setOnClickListener(this);

            keypadShortcutCover.setVisibility(View.VISIBLE);
        } else {
            keypadShortcut.setVisibility(View.GONE);
            keypadShortcutCover.setVisibility(View.GONE);
        }

        bubblePopupButton.setOnClickListener(this);
        bubblePopupButton.setTag(0);

        // Consumes scrolls so the chart view does not react to drags. A confirmed single tap saves
        // the cached quote's code and opens page 75 for codes Util.isInvalidIndex flags, or page 8
        // otherwise.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (quote != null) {
                    int code = quote.getIntExtra("code", 1);
                    TeletextIntent stockId = ((MainActivity) getActivity()).getChartSettings();
                    if (Util.isInvalidIndex(code)) {
                        stockId.putExtra("stock_id_sh", "" + code);
                        AppSettingsStore.saveStockIds(getActivity(), stockId);
                        ((MainActivity) getActivity()).openPage(75);
                    } else {
                        stockId.putExtra("stock_id", "" + code);
                        AppSettingsStore.saveStockIds(getActivity(), stockId);
                        ((MainActivity) getActivity()).openPage(8);
                    }
                }

                return true;
            }
        });

        // Returning true only for ACTION_MOVE keeps drags from reaching this web view, while taps
        // still get through.
        subContentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        subContentWebView.getSettings().setJavaScriptEnabled(true);
        subContentWebView.getSettings().setUseWideViewPort(true);
        subContentWebView.getSettings().setLoadWithOverviewMode(true);
        subContentWebView.getSettings().setSavePassword(false);
        subContentWebView.setWebViewClient(webViewClient);

        // Every touch on the chart view goes through the gesture detector, which decides whether
        // the event is consumed.
        chartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        chartWebView.getSettings().setJavaScriptEnabled(true);
        chartWebView.getSettings().setUseWideViewPort(true);
        chartWebView.getSettings().setLoadWithOverviewMode(true);
        chartWebView.getSettings().setSavePassword(false);
        chartWebView.setWebViewClient(webViewClient);

        Util.removeJsInterfaces(subContentWebView);
        Util.removeJsInterfaces(chartWebView);
        // The floating code appears once the scroll passes the content height minus 50 px. The
        // sub-content page loads once beyond 100 px and the chart once beyond the full content
        // height, both built for stockCode with a restricted flag when full access is missing.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                floatingSymbolText.setVisibility(scrollY > (contentContainer.getHeight() - 50) ? View.VISIBLE : View.GONE);

                if (!subContentLoaded && scrollY > 100) {
                    subContentLoaded = true;
                    MainActivity activity = (MainActivity) getActivity();
                    final String url = Util.buildMoneyFlowUrl(!activity.hasFullAccess(), settings, stockCode);
                    Util.logInfo(className, "loading url... " + url);
                    subContentWebView.loadUrl(url);
                }

                if (!chartLoaded && scrollY > contentContainer.getHeight()) {
                    chartLoaded = true;
                    MainActivity activity = (MainActivity) getActivity();
                    final String url = Util.buildMiniChartUrl(!activity.hasFullAccess(), settings, stockCode);
                    Util.logInfo(className, "loading url... " + url);
                    chartWebView.loadUrl(url);
                }
            }
        });
        reportPageView();
    }

    /**
     * Created along with the fragment and bound to that thread's looper; it carries the delayed
     * refresh posted on status-13 replies.
     */
    private Handler refreshHandler = new Handler();
    /**
     * Re-subscribes the streams for selectedCode, but only while the fragment is still added and
     * not detached.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded() && !isDetached()) {
                requestQuoteData(selectedCode);
            }
        }
    };

    /**
     * Shared by both web views. about:blank, used to clear them, is ignored; a real page is
     * reported through openChartUrl and hides the matching progress bar.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!url.equals("about:blank")) {
                Util.logInfo(className, "finished loading ... " + url);
                MainActivity activity = (MainActivity)getActivity();
                final int language = settings.getIntExtra("language", 0);
                Util.openChartUrl(activity, language, "teletext", url);

                if (view == subContentWebView) {
                    webProgress.setVisibility(View.GONE);
                } else if (view == chartWebView) {
                    webProgress2.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Util.logInfo(className, "shouldOverrideUrlLoading: " + url);
            Uri uri = Uri.parse(url);
            // For the app's own scheme, the target query parameter picks an info dialog, and
            // unknown or missing targets do nothing. Returning true keeps the web view from
            // navigating; any other scheme loads normally.
            if ("mwinner".equalsIgnoreCase(uri.getScheme())) {
                String target = uri.getQueryParameter("target");
                switch (target == null ? "" : target) {
                    case "info_mf": {
                        dialog = Util.buildStyledMessageDialog(getActivity(), null,
                                getString(R.string.money_flow_info), 0, Gravity.START, TeletextFragment3.this);
                        dialog.show();
                    }
                    break;
                    case "info_bt": {
                        dialog = Util.buildStyledMessageDialog(getActivity(), null,
                                getString(R.string.block_trade_info), 0, Gravity.START, TeletextFragment3.this);
                        dialog.show();
                    }
                    break;
                    default:
                        break;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Reports the page name, the activity's placeholder text plus "teletext", through
     * onPopupDismissed.
     */
    public void reportPageView() {
        MainActivity activity = (MainActivity) getActivity();
        final int language = activity.getAppSettings().getIntExtra("language", 0);
        activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + "teletext");
    }

    /**
     * Sets the bubble button, price label and auction text from the snapshot's eligibility and
     * nominal flags. Note that hiding the bubble checks "X", while the auction text needs "Y" and
     * is_in_cas. A nominal type of "C" labels the price as the closing price.
     */
    public void updateCasLabels(MarketStatusIntent p) {

        if (p == null) {
            return;
        }

        boolean casEligible = "X".equals(p.getStringExtra("is_cas_eligible"));
        if (casEligible && "X".equals(p.getStringExtra("is_vcm_eligible"))) {
            bubblePopupButton.setVisibility(View.GONE);
        } else {
            bubblePopupButton.setVisibility(View.VISIBLE);
        }

        if ("C".equals(p.getStringExtra("nominal_type"))) {
            lastLabel.setText(getContext().getString(R.string.closing_price) + "(" + Util.getCurrencyName(getActivity(), p.getStringExtra("currency")) + ")");
            auctionText.setVisibility(View.INVISIBLE);
        } else if ("Y".equals(p.getStringExtra("is_cas_eligible")) && p.getBooleanExtra("is_in_cas", false)) {
            lastLabel.setText(getContext().getString(R.string.quote_last) + "(" + Util.getCurrencyName(getActivity(), p.getStringExtra("currency")) + ")");
            auctionText.setVisibility(View.VISIBLE);
        } else {
            lastLabel.setText(getContext().getString(R.string.quote_last) + "(" + Util.getCurrencyName(getActivity(), p.getStringExtra("currency")) + ")");
            auctionText.setVisibility(View.INVISIBLE);
        }

        // When tab 0 accepts the snapshot, the keypad shortcut and its cover are hidden while the
        // bubble popup is open.
        if (selectTab(0, p)) {
            keypadShortcut.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
            keypadShortcutCover.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void prepareTab(int index) {
        // Posted so the popup is positioned after layout, when screen locations are valid.
        contentContainer.post(() -> showBubblePopupAt(index));
    }

    /**
     * Places the tab-0 popup under the bubble button, measured against the content block. Its
     * height is 57% of the content height minus the button's offset: a 1000 px block with the
     * button 200 px down gives 570 − 200 = 370 px.
     */
    private void showBubblePopupAt(int index) {
        int[] popupButtonXY = new int[2];
        bubblePopupButton.getLocationOnScreen(popupButtonXY);

        int[] contentXY = new int[2];
        contentContainer.getLocationOnScreen(contentXY);

        getTabHolder(index).adjustPosition(popupButtonXY[0], popupButtonXY[1] - contentXY[1], Math.round(contentContainer.getHeight() * 0.57f) - (popupButtonXY[1] - contentXY[1]));
        onTabReset(index);
    }

    @Override
    protected void onTabReset(int index) {
        // Restores the keypad shortcut's visibility to match the bubble button, but only when the
        // shortcut is enabled in settings.
        if (settings.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
            keypadShortcutCover.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Handles taps for every view this fragment registered, dispatching on view id.
     */
    @Override
    public void onClick(View view) {

        final MainActivity activity = (MainActivity) getActivity();

        switch (view.getId()) {

            case R.id.button_popup_confirm:
            case R.id.button_popup_cancel:
                if (dialog != null) {
                    dialog.dismiss();
                }

                break;

            case R.id.text_view_input:
                // Opens the shared picker for a six-character code entry in visible-password mode;
                // the pick comes back through onCodeSelected.
                activity.showPickerDialog((TextView)view, this, 6,true, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
                break;

            case R.id.button_a_button:
                // Saves shCode to the A-share search history, then opens page 72 or 73 according
                // to default_quote_type. Type 0 reuses the last accessed choice (1 → 72, else 73),
                // type 1 opens 72, type 2 opens 73, and other values open nothing.
                settings.addAShareLatestSearch(shCode);
                settings.putExtra("last_quote_sh", shCode);
                AppSettingsStore.saveLatestSearchSh(activity, settings);
                int quoteDefaultIndex = settings.getIntExtra("default_quote_type", 2);
                switch(quoteDefaultIndex) {
                    case 0: {
                        int previousIndex = settings.getIntExtra("last_access_quote", 2);
                        if(previousIndex == 1) {
                            activity.openPage(72);
                        } else {
                            activity.openPage(73);
                        }

                    }
                    break;
                    case 1: {
                        activity.openPage(72);
                    }
                    break;
                    case 2: {
                        activity.openPage(73);
                    }
                    break;
                }

                break;

            case R.id.button_sh_hk_button: {
                activity.openPage(86);
            }
            break;

            case R.id.layout_tip:

                tipLayout.setVisibility(View.GONE);

                settings.putExtra("teletext_teletext_tip", true);
                AppSettingsStore.saveTeletextTips(getActivity(), settings);

                break;

            case R.id.layout_dividend_history:

                // Shows one pager page and one dot per record. The first dot is disabled to mark
                // the current page, the dots are hidden when there is only one record, and the
                // indicator starts at "1/N". An empty history returns without a popup.
                if ((dividendHistory != null) && (dividendHistory.size() != 0)) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View layout = inflater.inflate(R.layout.popup_view_pager_dividend_history, null, false);
                    layout.findViewById(R.id.button_dividend_history_more).setOnClickListener(this);

                    ViewPager viewPager = (ViewPager) layout.findViewById(R.id.view_pager_dividend_history);
                    viewPager.setOnPageChangeListener(pageChangeListener);
                    viewPager.setAdapter(new DividendPagerAdapter(dividendHistory));

                    ViewGroup dots = (ViewGroup) layout.findViewById(R.id.layout_pager_indicator);
                    dividendDots = new View[dividendHistory.size()];

                    for (int i = 0; i < dividendHistory.size(); i++) {
                        View dotView = LayoutInflater.from(getActivity()).inflate(R.layout.view_pager_indicator, dots, false);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dotView.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        dotView.setLayoutParams(params);
                        View dot = dotView.findViewById(R.id.view_indicator);
                        dots.addView(dotView);

                        dividendDots[i] = dot;
                        dividendDots[i].setEnabled(true);
                    }

                    pagerIndicator = (TextView) layout.findViewById(R.id.text_view_pager_indicator);
                    pagerIndicator.setText(getString(R.string.quote_dividend_page_indicator, "" + 1 + "/" + dividendDots.length));

                    Util.logMessage(className, "mDividendHistory.size: " + dividendHistory.size());
                    if (dividendHistory.size() < 2) {
                        dots.setVisibility(View.GONE);
                    } else {
                        dividendDots[0].setEnabled(false);
                    }

                    String title = stockName.getText().toString() + " " + Util.formatNumberNoGrouping(dividendHistory.get(0).getIntExtra("code", 0), 5, false);
                    ((MainActivity) getActivity()).showPopupMenu(dividendLayout, title, layout);

                    int language = ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 0);
                    String page = ((MainActivity) getActivity()).getPlaceholderText(((MainActivity) getActivity()).hasFullAccess(), language) + "event_countdown";
                    ((MainActivity) getActivity()).onPopupDismissed(page);
                } else {
                    return;
                }

                break;

            case R.id.button_dividend_history_more:

                ((MainActivity) getActivity()).dismissPopup();
                // Hands the cached quote's code to the dividend search page; quote must be
                // non-null here.
                settings.putExtra("search_dividend_history", quote.getIntExtra("code", 0));
                ((MainActivity) getActivity()).openPage(21);

                break;

            case R.id.button_add_panel:

                activity.dismissPopup();

                if (myPortfolio == null) {
                    return;
                }

                // Portfolio size is capped at 200 symbols in total across the activity.
                if (activity.getPortfolioSymbols().size() >= 200) {
                    Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (quote != null) {
                    int stockId = stockCode;

                    // Adds stockCode at the front only if absent, marks the portfolio as no longer
                    // temporary, saves it, and sends the whole list as the new watchlist. A
                    // duplicate only shows a notice.
                    if (!myPortfolio.getIntegerArrayListExtra("my_portfolio_list").contains(stockId)) {
                        myPortfolio.getIntegerArrayListExtra("my_portfolio_list").add(0, stockId);
                        myPortfolio.putExtra("is_temp", false);
                        AppSettingsStore.saveGroupedMyPortfolioHk(getContext(), myPortfolio);
                        subscribePushCodes(myPortfolio.getIntegerArrayListExtra("my_portfolio_list"));
                        Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_add), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_added), Toast.LENGTH_SHORT).show();
                    }

                    onQuoteUpdated();
                }
                break;

            case R.id.image_view_bubble_popup_button: {
                // Selecting opens the tab-0 popup and shows the VCM view when the quote is in
                // cooling-off at the offset-adjusted current time, or the CAS view otherwise;
                // quote must be set. Deselecting restores the keypad shortcut if it is enabled.
                view.setSelected(!view.isSelected());
                if (view.isSelected()) {
                    prepareTab(0);
                    if (quote.isInVcmCoolingOff(Util.currentTimeWithOffset())) {
                        getTabHolder(0).showVcm();
                    } else {
                        getTabHolder(0).showCasPos();
                    }
                } else {
                    if (settings.getBooleanExtra("is_show_keypad_shortcut", true)) {
                        keypadShortcut.setVisibility(View.VISIBLE);
                        keypadShortcutCover.setVisibility(View.VISIBLE);
                    }
                }

                getTabHolder(0).setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
            }
            break;

            case R.id.button_ten_depth_bid_ask: {
                // Decides from the ticker's visibility before toggling: a visible ticker means
                // switching to 10-line queues and hiding the ticker, a hidden one means 5 lines
                // and showing it again. The queues are repainted at the new length.
                tenDepthButton.setSelected(tradeRecords.isShown());

                bidQueue.setMaxLine(tradeRecords.isShown() ? 10 : 5);
                askQueue.setMaxLine(tradeRecords.isShown() ? 10 : 5);

                tradeRecords.setVisibility(!tradeRecords.isShown() ? View.VISIBLE : View.GONE);

                updateBidQueue(quote);
                updateAskQueue(quote);
            }
            break;

            case R.id.image_view_keypad_shortcut: {
                stockCodeInput.performClick();
            }
            break;

            case R.id.button_add_price_alert: {

                activity.dismissPopup();

                // Three outcomes: open the price-alert page directly, ask once for agreement and
                // save it, or open the temporary price alert for stockCode when agreement was
                // already given.
                if (activity.getAppInfo() != null
                        && activity.getAppInfo().getBooleanExtra("is_facebook_like_on", false)
                        && !settings.getBooleanExtra("price_alert_facebook_like", false)) {
                    activity.openPriceAlertPage();
                } else if (!settings.getBooleanExtra("price_alert_agree_reminder", false)) {
                    dialog
                            = Util.buildConfirmDialog(
                            getActivity()
                            , getString(R.string.price_alert_reminder_message)
                            , getString(R.string.price_alert_reminder_agree)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    settings.putExtra("price_alert_agree_reminder", true);
                                    AppSettingsStore.savePriceAlertAgreeReminder(getActivity(), settings);
                                    ((MainActivity) getActivity()).showTempPriceAlert(null, 0, null, true, stockCode);
                                }
                            }
                            , getString(R.string.price_alert_reminder_disagree)
                            , null
                    );

                    dialog.show();
                } else {
                    ((MainActivity) getActivity()).showTempPriceAlert(null, 0, null, true, stockCode);
                }

                break;
            }

            case R.id.view_bid_bg:
            case R.id.view_ask_bg:
                // Tapping the ask side sets is_buy true and tapping the bid side sets it false.
                // The order price is the displayed text as shown, including any digit grouping.
                if (quote != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("market_position", 0);
                    bundle.putInt("code", Math.abs(stockCode));
                    bundle.putBoolean("is_buy", view.getId() == R.id.view_ask_bg);
                    bundle.putString("order_price", (view.getId() == R.id.view_bid_bg ? bidPrice : askPrice).getText().toString());
                    ((MainActivity) getActivity()).openPageWithBundle(503, bundle);
                }
                break;

            default:
                break;

        }

    }

    /**
     * Keeps the indicator text and dots in step with the dividend pager; only the selected page's
     * dot is disabled.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            Util.logMessage(className, "onPageSelected " + position + " " + dividendDots[position].isEnabled());
            pagerIndicator.setText(getString(R.string.quote_dividend_page_indicator, "" + (position + 1) + "/" + dividendDots.length));
            for (int i = 0; i < dividendDots.length; i++) {
                dividendDots[i].setEnabled(i == position ? false : true);
                Util.logMessage(className, "onPageSelected i " + i + " " + dividendDots[i].isEnabled());
                dividendDots[i].invalidate();
            }
        }
    };


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes the activity's message list, which must be the list this adapter
        // shows.
        MainActivity activity = (MainActivity) getActivity();

        activity.dismissPopup();

        ArticleItem item = activity.getMessageList().get(position);
        Bundle bundle = new Bundle();
        bundle.putString("message", (String) item.getStringExtra("url"));
        bundle.putString("main_title", (String) item.getStringExtra("name"));

        int language = activity.getAppSettings().getIntExtra("language", 0);
        String page = activity.getPlaceholderText(activity.hasFullAccess(), language) + "trade_" + item.getIntExtra("id", 0);
        activity.onPopupDismissed(page);

        activity.openPageWithBundle(57, bundle);

    }

    /**
     * Dismisses both dialogs and sends stop requests for the three streams of selectedCode, the
     * code that onResume subscribed.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (popupDialog != null) {
            popupDialog.dismiss();
        }
        if (suspenseDialog != null) {
            suspenseDialog.dismiss();
        }
        // Stop previous request

        PairedFlagIntent reqBidStop = getRequest(6);
        reqBidStop.putExtra("code", selectedCode);
        ((MainActivity) getActivity()).sendRequest(reqBidStop, callback);

        PairedFlagIntent reqAskStop = getRequest(7);
        reqAskStop.putExtra("code", selectedCode);
        ((MainActivity) getActivity()).sendRequest(reqAskStop, callback);

        PairedFlagIntent reqTickStop = getRequest(8);
        reqTickStop.putExtra("code", selectedCode);
        ((MainActivity) getActivity()).sendRequest(reqTickStop, callback);

    }

    @Override
    public void onResume() {
        super.onResume();

        long last_timestamp = settings.getLongExtra("keypad_shortcut_show_timestamp", 0);
        long current_timestamp = Util.currentTimeWithOffset();
        // The keypad cover animation plays at most once per 24 hours (86,400,000 ms). Its
        // timestamp is saved when it plays, and the cover hides when the animation ends.
        if ((current_timestamp - last_timestamp) > (24 * 60 * 60 * 1000)) { // 1 days since last time
            keypadShortcutCover.setVisibility(View.VISIBLE);
            Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_set_keypad_bling);
            keypadShortcutCover.setAnimation(rotateAnimation);
            rotateAnimation.start();
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    keypadShortcutCover.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            settings.putExtra("keypad_shortcut_show_timestamp", current_timestamp);
            AppSettingsStore.saveKeypadShortcutShowTimestamp(getActivity(), settings);
        } else {
            keypadShortcutCover.setVisibility(View.GONE);
        }

        // Streams and portfolios are requested on every resume. The broker-name map is reused from
        // the activity unless it is missing or its language differs, in which case a type-4
        // request is sent with this fragment as listener.
        requestQuoteData(selectedCode);
        requestMyPortfolios();

        brokerQuote = ((MainActivity) getActivity()).getCurrentRequest();

        if (brokerQuote == null || brokerQuote.getIntExtra("language", 0) != settings.getIntExtra("language", 0)) {
            brokerQuote = null;
            ((MainActivity) getActivity()).setCurrentRequest(null);
            PairedFlagIntent reqCode = getRequest(4);
            ((MainActivity) getActivity()).sendRequest(reqCode, this);
        }
    }

    /**
     * Kind 308 passes on the parent's check alone. Any other request also needs kind 232, 300,
     * 272, 352 or 196, or a streaming feed_message of 1, 2, 3, 5, 6 or 7 with code equal to
     * selectedCode. For example, feed_message 1 for code 5 while selectedCode is 700 is refused.
     */
    @Override
    public boolean canRequest(PairedFlagIntent req) {
        if( req.getHighPart() == 308) {
            return super.canRequest(req);
        }

        return super.canRequest(req)
                && (req.getHighPart() == 232
                || req.getHighPart() == 300
                || req.getHighPart() == 272
                || req.getHighPart() == 352
                || req.getHighPart() == 196
                || ((req.getIntExtra("feed_message", -1) == 1
                || req.getIntExtra("feed_message", -1) == 7
                || req.getIntExtra("feed_message", -1) == 3
                || req.getIntExtra("feed_message", -1) == 5
                || req.getIntExtra("feed_message", -1) == 2
                || req.getIntExtra("feed_message", -1) == 6)
                && req.getIntExtra("code", 0) == selectedCode));
    }

    @Override
    public void onItemEvent(int[] codes) {
    }
}
