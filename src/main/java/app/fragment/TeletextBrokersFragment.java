/*
 * Shows a live quote screen for one stock code: the header, the last, bid and ask prices with
 * change flashes, the bid and ask queues, a trade ticker, broker queues, and two web views that
 * load when scrolled into view. createRequest builds each outgoing request from an operation
 * number, and MainActivity sends it. onResponse reads the originating request back from the
 * response and routes the data to the update methods by high part, feed_message and streaming
 * type. currentCode is the code being requested, lastQuote is the last code a response confirmed,
 * and quote caches the latest accepted data that redraws and click handlers read. onResume sends
 * operations 0, 1 and 2 for currentCode and onPause sends 5, 6 and 7; switching codes sends 0 to 2
 * for the new code and 5 to 7 for the old one.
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

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.view.BrokerQueueView;
import com.valletro.mwinner.view.TradeItemView;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.TaskCallback;
import app.data.PageState;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.model.AccountInfo;
import app.model.ArticleItem;
import app.model.BrokerNameIntent;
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
 * The bid queue, trade ticker and broker bid queue register this fragment as their event listener,
 * but its item, queue and column callbacks have empty bodies. The work happens in onClick,
 * onCodeSelected, onKeywordSelected and onItemClick.
 */
public class TeletextBrokersFragment extends TabbedFragment
        implements BrokerQueueView.BrokerQueueViewEventListener, TradeItemView.TradeItemViewEventListener,
        BidQueueView.BidQueueViewEventListener, View.OnClickListener,
        StockInputDialogFragment.SelectionListener,
        AdapterView.OnItemClickListener {

    private Button addPanelButton;
    private TextView lastLabel;
    private TextView nameView;
    private TextView inputView;
    private TextView lastPriceView;
    private TextView riseDropView;
    private TextView bidPriceView;
    private TextView askPriceView;
    private View emptyBubblePopupButton;
    private ImageView bubblePopupButton;
    private LinearLayout rightPanel;
    private Button aButton;
    private Button shHkButton;
    private TextView week52Text;
    private View lastDataFlashGreen;
    private View lastDataFlashRed;
    private View bidDataFlashGreen;
    private View bidDataFlashRed;
    private View askDataFlashGreen;
    private View askDataFlashRed;
    private View bidBg;
    private View askBg;
    private ImageView priceArrow;
    private BidQueueView bidQueueView;
    private AskQueueView askQueueView;
    private TradeItemView tradeItemView;
    private BrokerQueueView brokerBidQueueView;
    private BrokerQueueView brokerAskQueueView;
    private RelativeLayout tipLayout;
    private ImageButton tenDepthButton;
    private ImageView keypadShortcut;
    private ImageView keypadShortcutCover;
    private NestedScrollView scrollView;
    private View brokerContainer;
    private View webViewContainer;
    private View subContentProgress;
    private WebView subContentWebView;
    private View webViewContainer2;
    private View subChartProgress;
    private WebView subChartWebView;
    private LinearLayout contentContainer;
    private TextView floatingSymbolView;

    /**
     * Three watchlist slots indexed by my_portfolio_id 0 to 2. A high part 196 response with
     * type_id 0 rebuilds them, and findPortfolio fills any missing id with a temporary default.
     */
    private ArrayList<Portfolio> portfolios;
    /**
     * The grouped portfolio loaded in onPreCreateView. The add-panel button inserts the shown code
     * into it; while it is null, that button only dismisses the popup.
     */
    private Portfolio portfolio;
    private Dialog popupDialog;
    /**
     * Holds the one-button suspension notice. Any earlier one is dismissed before a new one is
     * built, and onPause dismisses it too.
     */
    private AlertDialog suspenseDialog;
    private AccountInfo accountInfo;
    private SearchHistoryIntent searchHistoryIntent;
    /**
     * True when the data_update_mode setting is 1. It gates every price, queue and ticker flash.
     * onResponse re-reads it on each accepted response, so a changed setting applies without
     * rebuilding the view.
     */
    private boolean dataUpdateRealtime = true;
    /**
     * Re-armed in onPreCreateView and whenever a new code is confirmed. A full snapshot that marks
     * the stock as suspended shows the dialog and clears the flag. Any non-type-3 streaming
     * response on high part 16 also clears it. Either way the notice appears at most once per
     * arming.
     */
    private boolean suspenseCheckPending;

    /**
     * Latest quote accepted for lastQuote; null until the first accepted high part 16 response.
     * Most redraws and clicks read it.
     */
    private MarketStatusIntent quote;
    /**
     * The last confirmed code, defaulting to 1. It is persisted as last_quote, and it gates which
     * quotes and news are applied.
     */
    private int lastQuote = 1;
    /**
     * The code requests are sent for. After a new code is picked it differs from lastQuote until a
     * streaming type 3 response either confirms it or reverts it.
     */
    private int currentCode;
    /**
     * A-share code parsed from the quote's other-exchange symbols; 0 when none parses. The A
     * button records and opens it.
     */
    private int shCode = 0;
    /**
     * Broker number-to-name table, cached on MainActivity through setCurrentRequest. It is fetched
     * again in onResume when missing or when its language differs from the app setting.
     */
    private BrokerNameIntent brokerNameIntent;
    /**
     * Whether broker queues show names instead of numbers. Tapping the broker area toggles it, and
     * the choice is persisted.
     */
    private boolean displayBrokerName = false;
    /**
     * Created in bindListeners and fed every touch on the chart web view.
     */
    private GestureDetector gestureDetector;

    /**
     * Set once the scroll listener loads a web view. Both flags are cleared by a full snapshot
     * (feed_message 1, streaming type 3), so the next scroll past the threshold reloads the pages
     * for the current code.
     */
    private boolean subContentLoaded = false;
    private boolean subChartLoaded = false;

    private View.OnClickListener clickListener;
    /**
     * Shared by both web views: it hides each view's progress bar when its page finishes and turns
     * in-page links with the custom scheme into info dialogs.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Switching codes loads about:blank to empty both views. Skipping it here keeps the
            // progress bars visible until the real page finishes.
            if (!url.equals("about:blank")) {
                Util.logInfo(className, "finished loading ... " + url);
                Util.openChartUrl((MainActivity) getActivity(), searchHistoryIntent.getIntExtra("language", 0),
                        "teletextbrokers", url);

                // Only the progress bar of the web view that finished is hidden.
                if (view == subContentWebView) {
                    subContentProgress.setVisibility(View.GONE);
                } else if (view == subChartWebView) {
                    subChartProgress.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Util.logInfo(className, "shouldOverrideUrlLoading: " + url);

            Uri u = Uri.parse(url);
            // A link with this scheme never navigates, because it returns true. Its target query
            // parameter picks which info dialog to show, and any other target is consumed
            // silently.
            if ("mwinner".equalsIgnoreCase(u.getScheme())) {
                switch (u.getQueryParameter("target")) {
                    case "info_bt":
                        // Stored in the dialog field with this fragment as click listener, so the
                        // button_popup_cancel and button_popup_confirm cases in onClick can
                        // dismiss it.
                        dialog = Util.buildStyledMessageDialog(getActivity(), null, getString(R.string.block_trade_info), 0, Gravity.START, TeletextBrokersFragment.this);
                        dialog.show();
                        break;
                    case "info_mf":
                        dialog = Util.buildStyledMessageDialog(getActivity(), null, getString(R.string.money_flow_info), 0, Gravity.START, TeletextBrokersFragment.this);
                        dialog.show();
                        break;
                }
                return true;
            }

            return false;
        }
    };

    /**
     * A Handler built with no Looper argument posts to the thread that created this fragment, here
     * the one constructing it, which is where the retry runnable runs.
     */
    private Handler refreshHandler = new Handler();
    // re-requests the feeds of the current code after a retry status
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The retry fires 5000 ms after it is posted. This guard keeps it from sending
            // requests once the fragment is no longer attached.
            if (isAdded() && !isDetached()) {
                requestTeletextFeeds(currentCode);
            }
        }
    };

    /**
     * Callback passed with every feed request (operations 0 to 2 and 5 to 7). Requests for news
     * (8) and broker names (4) use this fragment as callback instead. It is null when built
     * through the no-argument constructor.
     */
    private final TaskCallback taskCallback;
    /**
     * Optional launch arguments; an int "code" in them overrides the restored code for the first
     * requests.
     */
    private Bundle args;


    public TeletextBrokersFragment() {
        this(null, null);
    }

    /**
     * Keeps the callback and arguments; all setup that needs the activity is deferred to
     * onPreCreateView.
     */
    public TeletextBrokersFragment(TaskCallback taskCallback, Bundle args) {
        this.taskCallback = taskCallback;
        this.args = args;
    }

    /**
     * Runs before super.onPreCreateView and createView. It loads settings, the session and the
     * portfolio, and fixes the starting code so the view and the first requests agree.
     */
    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        suspenseCheckPending = true;

        searchHistoryIntent = ((MainActivity) getActivity()).getAppSettings();
        accountInfo = ((MainActivity) getActivity()).getUserSession();
        dataUpdateRealtime = searchHistoryIntent.getIntExtra("data_update_mode", 1) == 1;

        // With search history, both codes restore from last_quote. With none, the default 1 is
        // written into history and saved. For example, on a first launch lastQuote is 1, history
        // becomes [1] and is persisted, and currentCode is 1.
        if (searchHistoryIntent.getIntegerArrayListExtra("latest_search") != null
                && searchHistoryIntent.getIntegerArrayListExtra("latest_search").size() > 0) {

            currentCode = lastQuote = searchHistoryIntent.getIntExtra("last_quote", 1);
        } else {
            searchHistoryIntent.addLatestSearch(lastQuote);
            searchHistoryIntent.putExtra("last_quote", lastQuote);
            AppSettingsStore.saveLatestSearch(getActivity(), searchHistoryIntent);
            currentCode = lastQuote;
        }

        // Only currentCode takes the argument, so lastQuote stays on the saved code. The first
        // snapshot for the argument code then goes through onResponse's confirmation path: adopted
        // if it has a description, reverted if not.
        if (args != null) {
            currentCode = args.getInt("code", 1);
        }

        displayBrokerName = searchHistoryIntent.getBooleanExtra("teletext_broker_display_name", false);

        portfolio = AppSettingsStore.loadGroupedMyPortfolioHk(getContext());

        super.onPreCreateView(savedInstanceState);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and caches every child view used later. Listeners are attached
        // separately in bindListeners.
        View v = inflater.inflate(R.layout.fragment_teletext_brokers, container, false);

        addPanelButton = (Button) v.findViewById(R.id.button_add_panel);
        lastDataFlashGreen = v.findViewById(R.id.view_last_data_flash_green);
        lastDataFlashRed = v.findViewById(R.id.view_last_data_flash_red);
        bidDataFlashGreen = v.findViewById(R.id.view_bid_data_flash_green);
        bidDataFlashRed = v.findViewById(R.id.view_bid_data_flash_red);
        askDataFlashGreen = v.findViewById(R.id.view_ask_data_flash_green);
        askDataFlashRed = v.findViewById(R.id.view_ask_data_flash_red);
        lastLabel = (TextView) v.findViewById(R.id.text_view_last_label);
        nameView = (TextView) v.findViewById(R.id.text_view_name);
        inputView = (TextView) v.findViewById(R.id.text_view_input);
        lastPriceView = (TextView) v.findViewById(R.id.text_view_last_price);
        riseDropView = (TextView) v.findViewById(R.id.text_view_rise_drop);
        bidPriceView = (TextView) v.findViewById(R.id.text_view_bid_price);
        askPriceView = (TextView) v.findViewById(R.id.text_view_ask_price);
        emptyBubblePopupButton = v.findViewById(R.id.view_empty_bubble_popup_button);
        bubblePopupButton = (ImageView) v.findViewById(R.id.image_view_bubble_popup_button);
        rightPanel = (LinearLayout) v.findViewById(R.id.layout_right_panel);
        aButton = (Button) v.findViewById(R.id.button_a_button);
        shHkButton = (Button) v.findViewById(R.id.button_sh_hk_button);
        bidBg = v.findViewById(R.id.view_bid_bg);
        askBg = v.findViewById(R.id.view_ask_bg);
        priceArrow = (ImageView) v.findViewById(R.id.image_view_price_arrow);
        bidQueueView = (BidQueueView) v.findViewById(R.id.quote_item_bid);
        bidQueueView.setBidQueueViewEventListener(this);
        askQueueView = (AskQueueView) v.findViewById(R.id.quote_item_ask);
        bidQueueView.setMaxTextLength(-1);
        askQueueView.setMaxTextLength(-1);
        tradeItemView = (TradeItemView) v.findViewById(R.id.quote_item_record);
        tradeItemView.setTradeItemViewEventListener(this);
        brokerBidQueueView = (BrokerQueueView) v.findViewById(R.id.layout_broker_bid_queue);
        brokerBidQueueView.setBrokerQueueViewEventListener(this);
        brokerAskQueueView = (BrokerQueueView) v.findViewById(R.id.layout_broker_ask_queue);
        brokerBidQueueView.setIsAutoResize(false);
        brokerAskQueueView.setIsAutoResize(false);
        tipLayout = (RelativeLayout) v.findViewById(R.id.layout_tip);
        tenDepthButton = ((ImageButton) v.findViewById(R.id.button_ten_depth_bid_ask));
        week52Text = (TextView) v.findViewById(R.id.text_view_52_weeks);

        // teletext_fade_out is one-shot: when set, the bid and ask labels fade out over 2000 ms;
        // otherwise they are removed. The flag is reset only in memory right after, so later view
        // creations hide the labels.
        if(searchHistoryIntent.getBooleanExtra("teletext_fade_out", false)) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_100_to_0);
            // The same Animation instance drives both labels, so they fade in step.
            animation.setDuration(2000);
            ((TextView)v.findViewById(R.id.text_view_bid_text)).startAnimation(animation);
            ((TextView)v.findViewById(R.id.text_view_ask_text)).startAnimation(animation);
        }
        else{
            TextView bidText = (TextView)v.findViewById(R.id.text_view_bid_text);
            TextView askText = (TextView)v.findViewById(R.id.text_view_ask_text);
            bidText.setVisibility(View.GONE);
            askText.setVisibility(View.GONE);
        }
        searchHistoryIntent.putExtra("teletext_fade_out", false);
        keypadShortcut = (ImageView) v.findViewById(R.id.image_view_keypad_shortcut);
        keypadShortcutCover = (ImageView) v.findViewById(R.id.image_view_keypad_shortcut_cover);
        scrollView = (NestedScrollView) v.findViewById(R.id.scroll_view);
        webViewContainer = v.findViewById(R.id.layout_webview_container);
        subContentProgress = v.findViewById(R.id.progress_bar_webview);
        subContentWebView = (WebView) v.findViewById(R.id.web_view_sub_content);
        webViewContainer2 = v.findViewById(R.id.layout_webview_container_2);
        subChartProgress = v.findViewById(R.id.progress_bar_webview_2);
        subChartWebView = (WebView) v.findViewById(R.id.web_view_sub_chart);
        contentContainer = (LinearLayout) v.findViewById(R.id.layout_content_contaienr);
        floatingSymbolView = (TextView) v.findViewById(R.id.text_view_floating_symbol);
        brokerContainer = v.findViewById(R.id.layout_broker_container);

        // The bubble popup lives in bubble_popup_in_broker with bubblePopupButton as its trigger.
        // Later, prepareTab and resetTab reposition it and toggle it.
        initTabs(v.findViewById(R.id.bubble_popup_in_broker), null, bubblePopupButton, null);

        return v;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Redraws everything from the cached quote, for example when the view is rebuilt. Broker and
     * trade rows are blanked first, because their update methods return early without touching
     * rows when the quote lacks those arrays.
     */
    @Override
    protected void initViews(View view) {
        if (quote != null) {
            clearBrokerQueues();
            clearTradeItems();

            updateHeader(quote);
            updateQuoteInfo(quote);
            updateTradeTickers(quote);
            updateAskQueue(quote);
            updateBidQueue(quote);
            updateBrokerAskOrder(quote);
            updateBrokerBidOrder(quote);
        }
    }

    /**
     * Operator precedence matters here. High part 308 needs only super's approval. High parts 232,
     * 272, 196 and 300 pass regardless of code. The listed feed_message values pass only when the
     * request's code equals currentCode. For example, feed_message 3 for code 5 while currentCode
     * is 700 is rejected.
     */
    @Override
    public boolean canRequest(PairedFlagIntent request) {
        if (request.getHighPart() == 308) {
            return super.canRequest(request);
        }

        return super.canRequest(request) && (request.getHighPart() == 232
                || request.getHighPart() == 272
                || request.getHighPart() == 196
                || request.getHighPart() == 300
                || (request.getIntExtra("feed_message", -1) == 1
                || request.getIntExtra("feed_message", -1) == 7
                || request.getIntExtra("feed_message", -1) == 3
                || request.getIntExtra("feed_message", -1) == 5
                || request.getIntExtra("feed_message", -1) == 2
                || request.getIntExtra("feed_message", -1) == 6
                || request.getIntExtra("feed_message", -1) == 6
                )
                && request.getIntExtra("code", 0) == currentCode);
    }

    /**
     * Every request carries the language. Operations 0, 1 and 2 send feed_message 1, 3 and 2, and
     * operations 5, 6 and 7 send 5, 7 and 6. Callers pair them: 0 to 2 for a code being shown, 5
     * to 7 for the code being left. An operation outside 0 to 9 returns null.
     */
    @Override
    protected PairedFlagIntent createRequest(int operation) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.putExtra("language", searchHistoryIntent.getIntExtra("language", 0));
        switch (operation) {
            case 0:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                // ten_depth is false when there is no account session or the session lacks the
                // flag.
                request.putExtra("ten_depth", accountInfo != null && accountInfo.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 1);
                return request;
            case 1:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", accountInfo != null && accountInfo.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 3);
                return request;
            case 2:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", accountInfo != null && accountInfo.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 2);
                return request;
            case 3:
                // Portfolio list request; onResponse only rebuilds the three slots when type_id is
                // 0, as set here.
                request.setParts(196, 0);
                request.putExtra("type_id", 0);
                return request;
            case 4:
                request.setParts(272, 0);
                return request;
            case 5:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", accountInfo != null && accountInfo.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 5);
                return request;
            case 6:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", accountInfo != null && accountInfo.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 7);
                return request;
            case 7:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", accountInfo != null && accountInfo.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 6);
                return request;
            case 8:
                // News indicator request. The caller adds code_list before sending.
                request.setHighPart(300);
                return request;
            case 9:
                request.setHighPart(308);

                MainActivity activity = (MainActivity) getActivity();
                // Falls back to the literal text "null" when the activity has no launch intent.
                request.putExtra("member_id", activity.hasLaunchIntent() ? activity.getUserSession().getStringExtra("member_id") : "null");
                return request;
        }
        return null;
    }

    /**
     * Status 13 means retry. Any pending retry is removed before a new one is posted 5000 ms
     * later, so repeated 13s keep exactly one retry queued while the loading dialog stays up.
     */
    @Override
    public void onResponse(Response response) {
        if (response.getIntExtra("status", 5) == 13) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, 5000);
            ((MainActivity) getActivity()).showLoadingDialogOnUiThread();
            return;
        }

        // The originating request travels inside the response; its high part, feed_message and
        // type_id pick the branch below.
        PairedFlagIntent request = response.getParcelableExtra("request");
        // High part 300 is processed whatever its status, so a failed news lookup can still clear
        // the indicator. Every other response is handled only with status 0.
        if (request.getHighPart() == 300 || response.getIntExtra("status", 5) == 0) {
            dataUpdateRealtime = (searchHistoryIntent.getIntExtra("data_update_mode", 1) == 1);
            ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

            // Lets the base class handle the response first, then the type-specific redraw
            // follows.
            super.onResponse(response);

            switch (request.getHighPart()) {
                case 16:
                    // Only the first element of the body is used.
                    MarketStatusIntent quote = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);

                    if (response.getIntExtra("streaming_response", -1) == 3) {
                        // On every streaming type 3 the quote's code is saved as stock_id, before
                        // the code-validity check below.
                        TeletextIntent si = ((MainActivity) getActivity()).getChartSettings();
                        si.putExtra("stock_id", "" + quote.getIntExtra("code", 1));
                        AppSettingsStore.saveStockIds(getActivity(), si);

                        if (currentCode != lastQuote) {
                            if (quote.getIntExtra("code", 0) == currentCode) {
                                // A blank description marks the picked code as unknown. Example:
                                // lastQuote 5, user enters 99999, so currentCode is 99999. The
                                // blank reply restores currentCode to 5, re-requests 0 to 2 for 5,
                                // sends 5 to 7 for 99999, shows the incorrect-code message, posts
                                // PageState(2) and returns without drawing.
                                if (quote.getStringExtra("desp").trim().length() == 0) {
                                    int temp = currentCode;
                                    currentCode = lastQuote;

                                    PairedFlagIntent req = getRequest(0);
                                    req.putExtra("code", lastQuote);
                                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                                    req = getRequest(1);
                                    req.putExtra("code", lastQuote);
                                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                                    req = getRequest(2);
                                    req.putExtra("code", lastQuote);
                                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                                    req = getRequest(5);
                                    req.putExtra("code", temp);
                                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                                    req = getRequest(6);
                                    req.putExtra("code", temp);
                                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                                    req = getRequest(7);
                                    req.putExtra("code", temp);
                                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code),
                                            false, null);

                                    EventBus.getDefault().post(new PageState(2));
                                    return;
                                }

                                // A described code becomes the confirmed one: the suspension check
                                // is re-armed, and the code is added to history and persisted.
                                // Because lastQuote now matches, the same response is drawn below.
                                suspenseCheckPending = true;
                                lastQuote = currentCode;

                                searchHistoryIntent.addLatestSearch(currentCode);
                                searchHistoryIntent.putExtra("last_quote", lastQuote);
                                AppSettingsStore.saveLatestSearch(getActivity(), searchHistoryIntent);
                                onQuoteChanged();
                            }
                        }
                    } else {
                        // Non-type-3 streaming responses cancel a pending suspension check.
                        suspenseCheckPending = false;
                    }

                    // Quotes for any code other than lastQuote are ignored, which drops late
                    // updates for a code just left.
                    if (lastQuote == quote.getIntExtra("code", 0)) {
                        this.quote = quote;

                        onQuoteChanged();

                        // The request's feed_message picks the section: 1 for header, prices and
                        // price queues; 3 for trade ticker; 2 for broker queues.
                        switch (request.getIntExtra("feed_message", -1)) {
                            case 1:
                                switch (response.getIntExtra("streaming_response", -1)) {
                                    case 16:
                                    case 17:
                                        updateHeader(this.quote);
                                        break;
                                    // Streaming type 4 is a last-price update. The new value is
                                    // compared with the text on screen to choose the flash.
                                    // Example: screen shows "1,234.5", which becomes 1234.5 after
                                    // removing commas; a new last of 1235 is higher, so green
                                    // flashes when signMultiplier is 1 and red otherwise. An equal
                                    // price flashes nothing.
                                    case 4:
                                        if (dataUpdateRealtime && lastPriceView.getText().length() > 0) {
                                            float temp = Float.parseFloat(
                                                    lastPriceView.getText().toString().replaceAll(",", ""));
                                            if (quote.getFloatExtra("last", 0f) > temp) {
                                                if (Util.signMultiplier == 1) {
                                                    showFlashView(lastDataFlashGreen);
                                                    hideFlashView(lastDataFlashRed);
                                                } else {
                                                    showFlashView(lastDataFlashRed);
                                                    hideFlashView(lastDataFlashGreen);
                                                }
                                            } else if (quote.getFloatExtra("last", 0f) < temp) {
                                                if (Util.signMultiplier == 1) {
                                                    showFlashView(lastDataFlashRed);
                                                    hideFlashView(lastDataFlashGreen);
                                                } else {
                                                    showFlashView(lastDataFlashGreen);
                                                    hideFlashView(lastDataFlashRed);
                                                }
                                            }
                                        }

                                        updateHeader(this.quote);
                                        updateQuoteInfo(quote);
                                        break;
                                    // Streaming type 6: same comparison for the bid price, then
                                    // the bid text and bid queue are redrawn.
                                    case 6:
                                        if (dataUpdateRealtime && bidPriceView.getText().length() > 0) {
                                            float temp = Float.parseFloat(
                                                    bidPriceView.getText().toString().replaceAll(",", ""));
                                            if (quote.getFloatExtra("bid", 0f) > temp) {
                                                if (Util.signMultiplier == 1) {
                                                    showFlashView(bidDataFlashGreen);
                                                    hideFlashView(bidDataFlashRed);
                                                } else {
                                                    showFlashView(bidDataFlashRed);
                                                    hideFlashView(bidDataFlashGreen);
                                                }
                                            } else if (quote.getFloatExtra("bid", 0f) < temp) {
                                                if (Util.signMultiplier == 1) {
                                                    showFlashView(bidDataFlashRed);
                                                    hideFlashView(bidDataFlashGreen);
                                                } else {
                                                    showFlashView(bidDataFlashGreen);
                                                    hideFlashView(bidDataFlashRed);
                                                }
                                            }
                                        }

                                        bidPriceView.setText(Util.formatNumberSigned(
                                                quote.getFloatExtra("bid", 0f), 1, true, -1));
                                        updateBidQueue(quote);
                                        break;
                                    // Streaming type 5: same comparison for the ask price, then
                                    // the ask text and ask queue are redrawn.
                                    case 5:
                                        if (dataUpdateRealtime && askPriceView.getText().length() > 0) {
                                            float temp = Float.parseFloat(
                                                    askPriceView.getText().toString().replaceAll(",", ""));
                                            if (quote.getFloatExtra("ask", 0f) > temp) {
                                                if (Util.signMultiplier == 1) {
                                                    showFlashView(askDataFlashGreen);
                                                    hideFlashView(askDataFlashRed);
                                                } else {
                                                    showFlashView(askDataFlashRed);
                                                    hideFlashView(askDataFlashGreen);
                                                }
                                            } else if (quote.getFloatExtra("ask", 0f) < temp) {
                                                if (Util.signMultiplier == 1) {
                                                    showFlashView(askDataFlashRed);
                                                    hideFlashView(askDataFlashGreen);
                                                } else {
                                                    showFlashView(askDataFlashGreen);
                                                    hideFlashView(askDataFlashRed);
                                                }
                                            }
                                        }

                                        askPriceView.setText(Util.formatNumberSigned(
                                                quote.getFloatExtra("ask", 0f), 1, true, -1));
                                        updateAskQueue(quote);
                                        break;
                                    // Streaming type 3 is a full snapshot. Both web views are
                                    // marked unloaded for the next scroll, a news indicator
                                    // request for this code is sent with this fragment as
                                    // callback, and trade and broker rows are blanked until their
                                    // own feeds arrive.
                                    case 3:
                                        subContentLoaded = false;
                                        subChartLoaded = false;

                                        PairedFlagIntent r = getRequest(8);
                                        r.putExtra("code_list", new int[]{quote.getIntExtra("code", 0)});
                                        ((MainActivity) getActivity()).sendRequest(r, this);

                                        getRequest(0);

                                        clearTradeItems();
                                        clearBrokerQueues();

                                        updateHeader(this.quote);
                                        updateQuoteInfo(quote);
                                        updateAskQueue(quote);
                                        updateBidQueue(quote);

                                        // Shows the suspension notice only when the check is
                                        // armed, then disarms it so further snapshots of the same
                                        // code don't repeat it.
                                        if (suspenseCheckPending && quote.getBooleanExtra("suspense", false)) {
                                            if (suspenseDialog != null) {
                                                suspenseDialog.dismiss();
                                            }

                                            suspenseCheckPending = false;

                                            suspenseDialog = Util.buildOneButtonDialog(getActivity(),
                                                    getResources().getString(R.string.suspension),
                                                    getResources().getString(R.string.ok), null);
                                            suspenseDialog.show();
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                updateTradeTickers(quote);
                                break;
                            case 2:
                                // Broker streaming type 10 redraws both sides, 11 only bids, 12
                                // only asks.
                                switch (response.getIntExtra("streaming_response", -1)) {
                                    case 10:
                                        updateBrokerAskOrder(quote);
                                        updateBrokerBidOrder(quote);
                                        break;
                                    case 11:
                                        updateBrokerBidOrder(quote);
                                        break;
                                    case 12:
                                        updateBrokerAskOrder(quote);
                                        break;
                                }
                                break;
                        }
                    }
                    break;
                // The indicator is set only for news about lastQuote. A failure or empty body
                // clears it. News for another code leaves it as it was.
                case 300:
                    if (response.getIntExtra("status", 5) == 0 &&
                            !response.getParcelableArrayListExtra("body").isEmpty()) {
                        HeadlineIntent news = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
                        if (news.getIntExtra("stock_code", 0) == lastQuote) {
                            int index = news.getIntExtra("news_indicator", 0);
                            ((MainActivity) getActivity()).setNewsIndicatorText("" + index);
                        }
                    } else {
                        ((MainActivity) getActivity()).setNewsIndicatorText("");
                    }

                    break;
                // With type_id 0 the three slots are rebuilt through findPortfolio, which always
                // yields three entries. The loop below then only pads a list still shorter than
                // three. Example: ids [0, 2] have a mismatch at index 1, so a default id 1 is
                // inserted and the size reaches 3.
                case 196:
                    if (request.getIntExtra("type_id", 0) == 0) {
                        ArrayList<Portfolio> body = response.getParcelableArrayListExtra("body");

                        if (portfolios == null) {
                            portfolios = new ArrayList<>();
                        }
                        portfolios.clear();
                        for (int i = 0; i < 3; i++) {
                            portfolios.add(findPortfolio(body, i));
                        }
                    }
                    for (int i = 0; i < 3 && portfolios.size() < 3; i++) {
                        if (i >= portfolios.size() || portfolios.get(i).getIntExtra("my_portfolio_id", -1) != i) {
                            Portfolio portfolio = new Portfolio();
                            portfolio.putExtra("my_portfolio_id", i);
                            portfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (i + 1));
                            portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
                            portfolios.add(i, portfolio);
                        }
                    }

                    onQuoteChanged();
                    break;
                // The broker name table is cached on the activity for reuse in onResume. Queues
                // are redrawn only when names are on display, since numbers need no table.
                case 272:
                    brokerNameIntent = response.getParcelableExtra("body");
                    ((MainActivity) getActivity()).setCurrentRequest(brokerNameIntent);
                    // Uses the cached quote; the redraw methods return at once when it is null.
                    if(displayBrokerName)
                    {
                        updateBrokerAskOrder(this.quote);
                        updateBrokerBidOrder(this.quote);
                    }
                    break;
            }
        }
    }

    @Override
    public void onEventClick(int id, View view) {
        // Event id 33 also forwards event 22 to super.onReceiveEvent before the normal handling.
        if (id == 33) {
            super.onReceiveEvent(22);
        }
        super.onEventClick(id, view);
    }

    @Override
    protected void loadBinaryData() {
        // When liveEnabled is false, performance info and quote fields are redrawn from the cached
        // quote.
        if (!liveEnabled) {
            fillPerfInfo(quote);
            updateQuoteInfo(quote);
        }
    }

    @Override
    protected void bindListeners(View v) {
        addPanelButton.setOnClickListener(this);
        inputView.setOnClickListener(this);
        tenDepthButton.setOnClickListener(this);
        // The ten-depth toggle is offered only to sessions whose account has ten_depth set.
        tenDepthButton.setVisibility(accountInfo != null && accountInfo.getBooleanExtra("ten_depth", false) ?
                View.VISIBLE : View.GONE);
        bidBg.setOnClickListener(this);
        askBg.setOnClickListener(this);
        // The tip stays until tapped once; the layout_tip click persists teletext_broker_tip so it
        // is not shown again.
        if (!searchHistoryIntent.getBooleanExtra("teletext_broker_tip", false)) {
            tipLayout.setVisibility(View.VISIBLE);
            tipLayout.setOnClickListener(this);
        }
        aButton.setOnClickListener(this);
        // Tapping anywhere on the broker bid/ask area toggles names versus numbers.
        v.findViewById(R.id.layout_broker_bid_ask_queue).setOnClickListener(this);

        // Visibility of the keypad shortcut follows the is_show_keypad_shortcut setting, which
        // defaults to shown.
        if (searchHistoryIntent.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(View.VISIBLE);
            keypadShortcut.setOnClickListener(this);
            keypadShortcutCover.setVisibility(View.VISIBLE);
        } else {
            keypadShortcut.setVisibility(View.GONE);
            keypadShortcutCover.setVisibility(View.GONE);
        }

        bubblePopupButton.setOnClickListener(this);
        bubblePopupButton.setTag(0);

        // onScroll returns true, so drags on the chart are consumed. A confirmed single tap opens
        // a detailed page for the cached quote's code and does nothing before the first quote.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (quote != null) {
                    int code = quote.getIntExtra("code", 1);
                    TeletextIntent ts = ((MainActivity) getActivity()).getChartSettings();

                    // Codes that Util.isInvalidIndex flags are saved as stock_id_sh and open page
                    // 75; others are saved as stock_id and open page 8.
                    if (Util.isInvalidIndex(code)) {
                        ts.putExtra("stock_id_sh", "" + code);
                        AppSettingsStore.saveStockIds(getActivity(), ts);
                        ((MainActivity) getActivity()).openPage(75);
                    } else {
                        ts.putExtra("stock_id", "" + code);
                        AppSettingsStore.saveStockIds(getActivity(), ts);
                        ((MainActivity) getActivity()).openPage(8);
                    }
                }
                return true;
            }
        });

        subContentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_MOVE keeps drag moves away from the web view itself,
                // while downs, ups and taps still reach it.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        subContentWebView.getSettings().setJavaScriptEnabled(true);
        subContentWebView.getSettings().setUseWideViewPort(true);
        subContentWebView.getSettings().setSavePassword(false);
        subContentWebView.getSettings().setLoadWithOverviewMode(true);
        subContentWebView.setWebViewClient(webViewClient);

        subChartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Whatever the detector reports as handled never reaches the web page, so consumed
                // drags and confirmed taps stay with this fragment.
                return gestureDetector.onTouchEvent(event);
            }
        });
        subChartWebView.getSettings().setJavaScriptEnabled(true);
        subChartWebView.getSettings().setUseWideViewPort(true);
        subChartWebView.getSettings().setLoadWithOverviewMode(true);
        subChartWebView.getSettings().setSavePassword(false);
        subChartWebView.setWebViewClient(webViewClient);

        // remove js interfaces at startup
        Util.removeJsInterfaces(subContentWebView);
        Util.removeJsInterfaces(subChartWebView);

        // load the web views lazily once they are scrolled into view
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oldx, int oldy) {
                // The floating symbol appears once the scroll offset passes 50 px short of the
                // content's height. Example: content 1200 px tall, so the symbol shows at y >
                // 1150.
                floatingSymbolView.setVisibility(y > contentContainer.getHeight() - 50 ?
                        View.VISIBLE : View.GONE);

                // The money-flow page loads once the viewport's bottom passes the end of the
                // content, and the chart loads once the top does. Example: content 1200 px and
                // viewport 800 px, so money flow loads at y > 400 and the chart at y > 1200. The
                // flags make each load happen once per reset.
                if (!subContentLoaded && y > contentContainer.getHeight() - nestedScrollView.getHeight()) {
                    subContentLoaded = true;

                    // The first argument is true when the user lacks full access. The URL is built
                    // for lastQuote, the confirmed code.
                    String url = Util.buildMoneyFlowUrl(((MainActivity) getActivity()).hasFullAccess() ? false : true,
                            searchHistoryIntent, lastQuote);
                    Util.logInfo(className, "loading url... " + url);
                    subContentWebView.loadUrl(url);
                }

                if (!subChartLoaded && y > contentContainer.getHeight()) {
                    subChartLoaded = true;

                    String url = Util.buildMiniChartUrl(((MainActivity) getActivity()).hasFullAccess() ? false : true,
                            searchHistoryIntent, lastQuote);
                    Util.logInfo(className, "loading url... " + url);
                    subChartWebView.loadUrl(url);
                }
            }
        });

        // Reports the page once listeners are bound; onCodeSelected reports it again after each
        // switch.
        reportTeletextPage();
    }

    public void reportTeletextPage(){
        // The page tag is the activity's placeholder text for the current access level and
        // language, followed by "teletextbrokers", passed to onPopupDismissed.
        MainActivity act = (MainActivity) getActivity();
        int lang = act.getAppSettings().getIntExtra("language", 0);
        String customPage = act.getPlaceholderText(act.hasFullAccess(), lang) + "teletextbrokers";
        act.onPopupDismissed(customPage);
    }

    @Override
    protected void prepareTab(int curTab) {
        // Posted so the screen positions are read after layout has measured the views.
        contentContainer.post(() -> positionBubblePopup(curTab));
    }

    @Override
    protected void onTabReset(int curTab) {
        // While the bubble is open the keypad shortcut is hidden and its cover shown, and the
        // reverse when closed. Both are left alone when the shortcut setting is off.
        if (searchHistoryIntent.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
            keypadShortcutCover.setVisibility(!bubblePopupButton.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void resetTab(int curTab) {
        super.resetTab(curTab);

        // Deselects the trigger before onTabReset, which reads its selected state to set the
        // shortcut visibility.
        bubblePopupButton.setSelected(false);

        onTabReset(curTab);
    }

    private void positionBubblePopup(int curTab) {
        int[] buttonPos = new int[2];
        bubblePopupButton.getLocationOnScreen(buttonPos);
        int[] containerPos = new int[2];
        contentContainer.getLocationOnScreen(containerPos);

        // The popup is anchored from three values: distance from the container's right edge to the
        // button's right edge, the button's top relative to the container, and the space down to
        // the broker area. Example: container 1080 px wide, button at x 900 and 60 px wide, so the
        // right offset is 120.
        getTabHolder(curTab).adjustPosition(contentContainer.getWidth() -
                        buttonPos[0] -
                        bubblePopupButton.getWidth(),
                buttonPos[1] - containerPos[1],
                brokerContainer.getTop() - (buttonPos[1] - containerPos[1]));
        getTabHolder(curTab).getContainer().invalidate();
        getTabHolder(curTab).getContainer().requestLayout();
        onTabReset(curTab);
    }

    private void onQuoteChanged() {
    }

    private void requestPortfolioList() {
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // No network call is made here. When the activity reports stored portfolios for this
        // device, or the device ID is missing or empty, a status-0 response with the saved
        // my_portfolio list is built. It is fed straight into onResponse, gated by canRequest just
        // like a real reply.
        if (((MainActivity) getActivity()).loadPortfolioForDevice(deviceId, this).size() > 0 || deviceId == null || deviceId.length() == 0) {
            PairedFlagIntent req = getRequest(3);
            Response r = new Response();
            r.putExtra("status", 0);
            r.putExtra("request", req);
            // The body comes from the locally saved my_portfolio list, so the 196 branch rebuilds
            // slots from device data.
            r.putParcelableArrayListExtra("body", searchHistoryIntent.getParcelableArrayListExtra("my_portfolio"));
            if (canRequest(req)) onResponse(r);
        }
    }

    private void registerPortfolioPush(ArrayList<Integer> list) {
        ArrayList<String> myPortfolio = new ArrayList<>();
        // The absolute value of each code is formatted through Util.formatNumberNoGrouping before
        // sending the whole list with the aa_device_id. The success and error callbacks ignore the
        // outcome.
        for (Integer code : list) {
            myPortfolio.add(Util.formatNumberNoGrouping(Math.abs(code), 5, false));
        }
        StockApi.updateWatchlist(true, true, searchHistoryIntent.getStringExtra("aa_device_id"), myPortfolio, new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(String action, Object result) {
            }

            @Override
            public void onError(String action, String error) {
            }

            @Override
            public void onUnknownHost(String action, String error) {
            }
        });
    }

    private Portfolio findPortfolio(List<Portfolio> list, int index) {
        // The first entry with the wanted id wins.
        for (Portfolio offer : list) {
            if (offer.getIntExtra("my_portfolio_id", -1) == index) {
                return offer;
            }
        }
        // Missing slot: a temporary default named with the default name and index plus one, for
        // example the default name followed by "3" for index 2. Only slot 0 is marked realtime,
        // and is_temp stays set until a code is added.
        Portfolio portfolio = new Portfolio();
        portfolio.putExtra("my_portfolio_id", index);
        portfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (index + 1));
        portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
        portfolio.putExtra("my_portfolio_realtime", index == 0);
        portfolio.putExtra("is_temp", true);
        return portfolio;
    }

    private void requestTeletextFeeds(int code) {
        // Sends feed operations 0, 1 and 2 for one code through taskCallback. onResume and the
        // status-13 retry use it; the retry always targets the current currentCode.
        PairedFlagIntent req = getRequest(0);
        req.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(req, taskCallback);

        req = getRequest(1);
        req.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(req, taskCallback);

        req = getRequest(2);
        req.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(req, taskCallback);
    }

    @Override
    public boolean onCodeSelected(int code) {
        MainActivity activity = (MainActivity) getActivity();
        // Without full access the pick is ignored, yet true is still returned, so the caller
        // treats it as handled.
        if (activity.hasFullAccess()) {
            int temp = currentCode;
            // currentCode changes before the branch, so the request filter in canRequest follows
            // the new code at once. lastQuote waits for the snapshot to confirm it.
            currentCode = code;

            // Codes that Util.isInvalidIndex flags open page 73 with the code instead of sending
            // feeds here.
            if (Util.isInvalidIndex(code)) {
                Bundle bundle = new Bundle();
                bundle.putInt("code", code);
                pushPage(73, bundle);
            } else {
                PairedFlagIntent req = getRequest(0);
                req.putExtra("code", code);
                ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                req = getRequest(1);
                req.putExtra("code", code);
                ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                req = getRequest(2);
                req.putExtra("code", code);
                ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                // The old code's 5 to 7 operations are sent only when the code actually changed,
                // so re-picking the same code keeps its feeds.
                if (temp != currentCode) {
                    req = getRequest(5);
                    req.putExtra("code", temp);
                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                    req = getRequest(6);
                    req.putExtra("code", temp);
                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);

                    req = getRequest(7);
                    req.putExtra("code", temp);
                    ((MainActivity) getActivity()).sendRequest(req, taskCallback);
                }

                // Scrolls back to top and blanks both web views with their progress showing. The
                // next full snapshot resets the load flags, so scrolling loads pages for the new
                // code.
                scrollView.smoothScrollTo(0, 0);

                subContentProgress.setVisibility(View.VISIBLE);
                subContentWebView.loadUrl("about:blank");

                subChartProgress.setVisibility(View.VISIBLE);
                subChartWebView.loadUrl("about:blank");

                reportTeletextPage();
            }
        }
        return true;
    }

    @Override
    public boolean onKeywordSelected(String keyword) {
        Bundle args = new Bundle();
        args.putString("code", keyword);

        // The page_stack list must hold at least one entry. Its first entry is replaced with 0
        // before page 15 opens with the keyword in "code".
        ArrayList<Integer> pageStack = searchHistoryIntent.getIntegerArrayListExtra("page_stack");
        pageStack.remove(0);
        pageStack.add(0, 0);
        ((MainActivity) getActivity()).openPageWithBundle(15, args);
        return true;
    }

    public void updateHeader(final MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        // The bubble trigger is hidden only when both eligibility fields are "X".
        if (("X".equals(quote.getStringExtra("is_cas_eligible"))) && ("X".equals(quote.getStringExtra("is_vcm_eligible")))) {
            bubblePopupButton.setVisibility(View.GONE);
        } else {
            bubblePopupButton.setVisibility(View.VISIBLE);
        }

        // A nominal_type of "C" labels the price as closing; otherwise it uses the last-price
        // label. Both forms append the currency name in parentheses.
        if ("C".equals(quote.getStringExtra("nominal_type"))) {
            lastLabel.setText(getContext().getString(R.string.closing_price) + "(" + Util.getCurrencyName(getActivity(), quote.getStringExtra("currency")) + ")");
        } else {
            if ("Y".equals(quote.getStringExtra("is_cas_eligible"))
                    && quote.getBooleanExtra("is_in_cas", false)) {
                lastLabel.setText(getContext().getString(R.string.quote_last) + "(" + Util.getCurrencyName(getActivity(), quote.getStringExtra("currency")) + ")");
            } else {
                lastLabel.setText(getContext().getString(R.string.quote_last) + "(" + Util.getCurrencyName(getActivity(), quote.getStringExtra("currency")) + ")");
            }
        }

        // Refreshes tab 0 of the bubble popup with the new quote.
        selectTab(0, quote);
    }

    private void clearTradeItems() {
        // Blanks all five columns of each ticker row, matching the five columns updateTradeTickers
        // writes.
        final int max = tradeItemView.getMaxLine();
        for (int i = 0; i < max; i++) {
            tradeItemView.setRow(i, new String[]{"", "", "", "", ""});
        }
    }

    private void clearBrokerQueues() {
        // Each broker view holds twice getMaxLine() item cells. Text and highlight are both reset
        // so no header styling is left behind.
        final int max = brokerAskQueueView.getMaxLine() * 2;
        for (int i = 0; i < max; i++) {
            brokerAskQueueView.setItemText(i, "");
            brokerAskQueueView.setItemHighlighted(i, false);

            brokerBidQueueView.setItemText(i, "");
            brokerBidQueueView.setItemHighlighted(i, false);
        }
    }

    private void updateTradeTickers(final MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        // Nothing changes unless all five ticker arrays are present, and each must hold at least
        // getMaxLine() entries.
        final int max = tradeItemView.getMaxLine();
        int[] time = quote.getIntArrayExtra("trade_ticker_time");
        String[] quantity = quote.getStringArrayExtra("trade_ticker_quantity");
        float[] price = quote.getFloatArrayExtra("trade_ticker_price");
        String[] type = quote.getStringArrayExtra("trade_ticker_type");
        String[] second = quote.getStringArrayExtra("trade_ticker_second");

        if (time == null || quantity == null || price == null || type == null || second == null) {
            return;
        }

        for (int i = 0; i < max; i++) {
            tradeItemView.setRow(i, new String[]{
                    Util.formatNumberWithDoubles(time[i], 4, false, 0, true, 0, 0, ""),
                    quantity[i],
                    Util.formatNumberWithDoubles(price[i], 1, true, -1, true, 0, 0, ""),
                    type[i],
                    second[i],
            });
        }

        // Flash direction comes from the first two ticker prices: (price[1] - price[0]), negated
        // when signMultiplier is not 1. Example: price[0] 10.2 and price[1] 10.0 give -0.2, so
        // with signMultiplier 1 row argument 1 flashes. Positive gives 2, equal gives 0.
        if (dataUpdateRealtime && tradeItemView.getRow(0)[2].length() > 0) {
            float temp = (price[1] - price[0]) * (Util.signMultiplier == 1 ? 1 : -1);
            if (temp > 0) {
                tradeItemView.flashRow(2, true);
            } else if (temp < 0) {
                tradeItemView.flashRow(1, true);
            } else {
                tradeItemView.flashRow(0, true);
            }
        }
    }

    private void updateBidQueue(final MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        // The row count is 5 or 10, depending on the ten-depth toggle. Both arrays must hold at
        // least that many entries.
        int max = bidQueueView.getMaxLine();
        float[] volume = quote.getFloatArrayExtra("bid_shares_queue");
        int[] order = quote.getIntArrayExtra("bid_order_queue");

        if (volume == null || order == null) {
            return;
        }

        for (int i = 0; i < max; i++) {
            // The previous text is read before overwriting it, so a row flashes only when its
            // formatted volume or order count differs, compared ignoring case.
            String[] old = bidQueueView.getItem(i);
            String volumeString = Util.formatVolumeShort(volume[i]);
            String orderString = Util.formatNumberFixed(order[i], 0);
            if (dataUpdateRealtime) {
                if (!old[0].equalsIgnoreCase(volumeString)
                        || !old[1].equalsIgnoreCase(orderString)) {
                    bidQueueView.setFlash(i, true);
                }
            }
            bidQueueView.setItem(i, new String[]{volumeString, orderString});
        }
    }

    private void updateAskQueue(final MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        // Mirror of updateBidQueue for the ask side, using the ask arrays and view.
        int max = askQueueView.getMaxLine();
        float[] volume = quote.getFloatArrayExtra("ask_shares_queue");
        int[] order = quote.getIntArrayExtra("ask_order_queue");

        if (volume == null || order == null) {
            return;
        }

        for (int i = 0; i < max; i++) {
            String[] old = askQueueView.getItem(i);
            String volumeString = Util.formatVolumeShort(volume[i]);
            String orderString = Util.formatNumberFixed(order[i], 0);
            if (dataUpdateRealtime) {
                if (!old[0].equalsIgnoreCase(volumeString)
                        || !old[1].equalsIgnoreCase(orderString)) {
                    askQueueView.setFlash(i, true);
                }
            }
            askQueueView.setItem(i, new String[]{volumeString, orderString});
        }
    }

    private void updateBrokerAskOrder(final MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        ArrayList<String> askOrder = quote.getStringArrayListExtra("broker_ask_order");
        if (askOrder == null) {
            return;
        }

        // Fills at most getMaxLine() * 2 cells. Each order entry writes a highlighted header cell
        // followed by its broker numbers, stopping at the first 0. Example: capacity 10 with two
        // entries of 6 brokers each gives header, 6 brokers, header, 2 brokers, and then the cells
        // are full.
        int index = 0;
        for (String o : askOrder) {
            // The slot is the number after the entry's first character. The matching broker list
            // is read from broker_ask_queue followed by the whole entry text.
            int slot = Integer.parseInt(o.substring(1));
            ArrayList<Integer> askQueue = quote.getIntegerArrayListExtra("broker_ask_queue" + o);
            // Slot 0 shows just the volume of ask queue row 0. Slots 1 to 4 show that row's volume
            // plus the entry in brackets. Deeper slots show only the bracketed entry, since they
            // lie past the five queue rows.
            if (slot == 0) {
                String s = askQueueView.getItem(slot)[0];
                brokerAskQueueView.setItemText(index, s);
            } else {
                if (slot < 5) {
                    String s = askQueueView.getItem(slot)[0];
                    brokerAskQueueView.setItemText(index, s + " [" + o + "]");
                } else {
                    brokerAskQueueView.setItemText(index, "[" + o + "]");
                }
            }
            brokerAskQueueView.setItemHighlighted(index, true);

            index++;

            if (index >= brokerAskQueueView.getMaxLine() * 2) {
                break;
            }

            // A 0 value ends one slot's list. Numbers become names only while names are on and the
            // name table has loaded.
            for (Integer value : askQueue) {
                if (value == 0) {
                    break;
                }
                String s = Util.formatNumberFixed(value, 0);
                if(brokerNameIntent != null && displayBrokerName){
                    s = brokerNameIntent.mapBrokerName(s);
                }
                brokerAskQueueView.setItemText(index, s);
                brokerAskQueueView.setItemHighlighted(index, false);
                index++;

                if (index >= brokerAskQueueView.getMaxLine() * 2) {
                    break;
                }
            }

            if (index >= brokerAskQueueView.getMaxLine() * 2) {
                break;
            }
        }

        // Cells past the last written one are blanked and unhighlighted, so a shorter queue leaves
        // no stale brokers.
        for (int i = index; i < brokerAskQueueView.getMaxLine() * 2; i++) {
            brokerAskQueueView.setItemText(i, "");
            brokerAskQueueView.setItemHighlighted(i, false);
        }
        brokerAskQueueView.invalidate();
    }

    private void updateBrokerBidOrder(final MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        ArrayList<String> bidOrder = quote.getStringArrayListExtra("broker_bid_order");
        if (bidOrder == null) {
            return;
        }

        int index = 0;
        for (String o : bidOrder) {
            // Unlike the ask side, the slot is the absolute value of the whole entry parsed as an
            // integer; an entry of "-2" gives slot 2. The key suffix is still the raw entry.
            int slot = Math.abs(Integer.parseInt(o));
            ArrayList<Integer> bidQueue = quote.getIntegerArrayListExtra("broker_bid_queue" + o);
            if (slot == 0) {
                // The header texts come from the bid queue view's rows, so updateBidQueue should
                // run first for them to match the new quote.
                String s = bidQueueView.getItem(slot)[0];
                brokerBidQueueView.setItemText(index, s);
            } else {
                if (slot < 5) {
                    String s = bidQueueView.getItem(slot)[0];
                    brokerBidQueueView.setItemText(index, s + " [" + o + "]");
                } else {
                    brokerBidQueueView.setItemText(index, "[" + o + "]");
                }
            }
            brokerBidQueueView.setItemHighlighted(index, true);

            index++;

            if (index >= brokerBidQueueView.getMaxLine() * 2) {
                break;
            }

            // Same broker list walk as the ask side, stopping at a 0 value or when capacity is
            // reached.
            for (Integer value : bidQueue) {
                if (value == 0) {
                    break;
                }
                String s = Util.formatNumberFixed(value, 0);
                if(brokerNameIntent != null && displayBrokerName){
                    s = brokerNameIntent.mapBrokerName(s);
                }
                brokerBidQueueView.setItemText(index, s);
                brokerBidQueueView.setItemHighlighted(index, false);
                index++;

                if (index >= brokerBidQueueView.getMaxLine() * 2) {
                    break;
                }
            }

            if (index >= brokerBidQueueView.getMaxLine() * 2) {
                break;
            }
        }

        for (int i = index; i < brokerBidQueueView.getMaxLine() * 2; i++) {
            brokerBidQueueView.setItemText(i, "");
            brokerBidQueueView.setItemHighlighted(i, false);
        }
        brokerBidQueueView.invalidate();
    }

    private void updateQuoteInfo(final MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        MainActivity activity = (MainActivity) getActivity();

        // Name, code, last price and the absolute change and percentage; the direction is shown by
        // colour and arrow in updateChangeArrow.
        nameView.setText(quote.getStringExtra("desp"));
        inputView.setText(Util.formatNumberSigned((double) quote.getIntExtra("code", 0), 5, false, 0));
        lastPriceView.setText(Util.formatNumberSigned((double) quote.getFloatExtra("last", 0), 1, true, -1));
        // The floating symbol copies the formatted code just written to the input view.
        floatingSymbolView.setText(inputView.getText());
        riseDropView.setText(
                Util.formatNumberPlain(Math.abs(quote.getFloatExtra("change", 0)), false, 3) +
                        "(" +
                        Util.formatNumberPlain(Math.abs(quote.getFloatExtra("pct_change", 0)), false, 3) +
                        "%)"
        );

        // Shrinking is posted so it runs after the new text is laid out. The guard and catch keep
        // a removed fragment from failing on getResources.
        riseDropView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded() && !isRemoving()) {
                        Util.shrinkTextToFit(riseDropView, getResources().getDimensionPixelSize(R.dimen.teletext_broker_change_text_size));
                    }
                } catch (Exception e) {
                    Util.logException(e);
                }
            }
        });

        bidPriceView.setText(Util.formatNumberSigned((double) quote.getFloatExtra("bid", 0), 1, true, -1));
        askPriceView.setText(Util.formatNumberSigned((double) quote.getFloatExtra("ask", 0), 1, true, -1));

        // The A button starts hidden each time. Any other-exchange symbol containing ".sh" in any
        // letter case shows it when the activity allows SH-HK, and the last such symbol sets
        // shCode.
        aButton.setVisibility(View.GONE);
        ArrayList<String> otherExchanges = quote.getStringArrayListExtra("symbols_in_other_exchanges");
        if (otherExchanges != null && otherExchanges.size() > 0) {
            for (int i = 0; i < otherExchanges.size(); i++) {
                String symbol = otherExchanges.get(i);
                if (symbol.contains(".sh") || symbol.contains(".SH") || symbol.contains(".Sh") || symbol.contains(".sH")) {
                    if (activity.isShowShHk()) {
                        aButton.setVisibility(View.VISIBLE);
                    }
                    // shCode takes the first integer a TokenReader reads from the symbol with "."
                    // as delimiter, or 0 if reading throws.
                    TokenReader t = TokenizerFactory.createFor(symbol, ".");
                    try {
                        shCode = t.nextInt();
                    } catch (Exception ignored) {
                        shCode = 0;
                    }
                }
            }
        }

        // The SH-HK button shows only for outbound_eligible equal to "y" in any case, and only
        // when the activity allows it.
        String csudiEligible = quote.getStringExtra("outbound_eligible");
        if (csudiEligible != null && !csudiEligible.equals("") && csudiEligible.equalsIgnoreCase("y") && activity.isShowShHk()) {
            shHkButton.setVisibility(View.VISIBLE);
        } else {
            shHkButton.setVisibility(View.GONE);
        }

        // Break notices apply only to quote_type 1 or 12. The notice starts hidden, and a last
        // price of 0 or less leaves it hidden with no background.
        if (quote.getIntExtra("quote_type", 0) == 1 || quote.getIntExtra("quote_type", 0) == 12) {
            week52Text.setVisibility(View.GONE);
            float currentPrice = quote.getFloatExtra("last", 0);
            week52Text.setBackgroundResource(0);
            if (currentPrice > 0) {
                int week52TextResId = 0;
                int week52TextFlag = 0;

                // The first true test wins: lows from 52 weeks down to 1 week, then highs in the
                // same order. Thresholds of 0 are ignored, and highs default to Float.MAX_VALUE so
                // a missing key never counts. Example: last 9.5 with a 52-week low of 10 gives the
                // 52-week low notice with flag -6.
                if (currentPrice < quote.getFloatExtra("52_week_low", 0)
                        && quote.getFloatExtra("52_week_low", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_52w_lo;
                    week52TextFlag = -6;
                } else if (currentPrice < quote.getFloatExtra("_3_month_low", 0)
                        && quote.getFloatExtra("_3_month_low", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_3m_lo;
                    week52TextFlag = -5;
                } else if (currentPrice < quote.getFloatExtra("_1_month_low", 0)
                        && quote.getFloatExtra("_1_month_low", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_1m_lo;
                    week52TextFlag = -3;
                } else if (currentPrice < quote.getFloatExtra("_2_week_low", 0)
                        && quote.getFloatExtra("_2_week_low", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_10d_lo;
                    week52TextFlag = -2;
                } else if (currentPrice < quote.getFloatExtra("_1_week_low", 0)
                        && quote.getFloatExtra("_1_week_low", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_5d_lo;
                    week52TextFlag = -1;
                } else if (currentPrice > quote.getFloatExtra("52_week_high", Float.MAX_VALUE)
                        && quote.getFloatExtra("52_week_high", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_52w_hi;
                    week52TextFlag = 6;
                } else if (currentPrice > quote.getFloatExtra("_3_month_high", Float.MAX_VALUE)
                        && quote.getFloatExtra("_3_month_high", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_3m_hi;
                    week52TextFlag = 5;
                } else if (currentPrice > quote.getFloatExtra("_1_month_high", Float.MAX_VALUE)
                        && quote.getFloatExtra("_1_month_high", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_1m_hi;
                    week52TextFlag = 3;
                } else if (currentPrice > quote.getFloatExtra("_2_week_high", Float.MAX_VALUE)
                        && quote.getFloatExtra("_2_week_high", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_10d_hi;
                    week52TextFlag = 2;
                } else if (currentPrice > quote.getFloatExtra("_1_week_high", Float.MAX_VALUE)
                        && quote.getFloatExtra("_1_week_high", 0) != 0) {
                    week52TextResId = R.string.watchlist_break_5d_hi;
                    week52TextFlag = 1;
                }

                // Colour follows the flag's sign, and the two theme sets swap when signMultiplier
                // is not 1, the same flip the price flashes use.
                if (Util.signMultiplier == 1) {
                    if (week52TextFlag > 0) {
                        week52Text.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                        week52Text.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                    } else if (week52TextFlag < 0) {
                        week52Text.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                        week52Text.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                    } else {
                        week52Text.setBackgroundResource(0);
                    }
                } else {
                    if (week52TextFlag > 0) {
                        week52Text.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                        week52Text.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                    } else if (week52TextFlag < 0) {
                        week52Text.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                        week52Text.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                    } else {
                        week52Text.setBackgroundResource(0);
                    }
                }

                // With no break, the text is cleared and the view stays hidden from the start of
                // this branch.
                if (week52TextResId != 0) {
                    week52Text.setText(week52TextResId);
                    week52Text.setVisibility(View.VISIBLE);
                } else {
                    week52Text.setText("");
                }
            }
        } else {
            week52Text.setBackgroundResource(0);
            week52Text.setText("");
            week52Text.setVisibility(View.GONE);
        }

        updateChangeArrow(quote);
    }

    private void updateChangeArrow(MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        // Colours both price texts from the change sign. The zero-change branch below then
        // overrides both with the neutral theme colour.
        Util.applyChangeColor(getResources(), lastPriceView,
                quote.getFloatExtra("change", 0F));
        Util.applyChangeColor(getResources(), riseDropView,
                quote.getFloatExtra("change", 0F));

        // The arrow image depends on the change sign and on signMultiplier, drawn from
        // theme-indexed sets. Zero change removes the arrow.
        if (quote.getFloatExtra("change", 0) > 0) {
            if (Util.signMultiplier == 1) {
                priceArrow.setImageResource(ResourceIdSets.idSet263[Util.themeIndex]);
            } else {
                priceArrow.setImageResource(ResourceIdSets.idSet262[Util.themeIndex]);
            }
        } else if (quote.getFloatExtra("change", 0) < 0) {
            if (Util.signMultiplier == 1) {
                priceArrow.setImageResource(ResourceIdSets.idSet261[Util.themeIndex]);
            } else {
                priceArrow.setImageResource(ResourceIdSets.idSet264[Util.themeIndex]);
            }
        } else {
            priceArrow.setImageDrawable(null);

            lastPriceView.setTextColor(getResources().getColor(ResourceIdSets.idSet4[Util.themeIndex]));
            riseDropView.setTextColor(getResources().getColor(ResourceIdSets.idSet4[Util.themeIndex]));
        }
    }

    private void showFlashView(View v) {
        v.setVisibility(View.VISIBLE);
        // Stopping before starting makes a repeated change replay the flash from its first frame
        // instead of leaving a running animation in place.
        Drawable back = v.getBackground();
        if (back instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) back;
            animationDrawable.stop();
            animationDrawable.start();
        }
    }

    private void hideFlashView(View v) {
        // INVISIBLE rather than GONE keeps the flash overlay's layout space, so the price text
        // does not shift.
        v.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onColumnsChanged(int[] itemAndPosition) {
    }

    @Override
    public void onItemEvent(int[] itemAndPosition) {

    }

    @Override
    public void onQueueEvent(int[] itemAndPosition) {

    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.button_sh_hk_button:
                activity.openPage(86);
                break;
            case R.id.text_view_input:
                activity.showPickerDialog((TextView) v, this, 6,
                        false, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
                break;
            // Opens page 503 for lastQuote. Tapping the ask side sets is_buy true, and the order
            // price is whichever side's displayed text was tapped. Nothing happens before the
            // first quote.
            case R.id.view_bid_bg:
            case R.id.view_ask_bg:
                if (quote != null) {
                    Bundle b = new Bundle();

                    b.putInt("market_position", 0);
                    b.putInt("code", Math.abs(lastQuote));

                    b.putBoolean("is_buy", v.getId() == R.id.view_ask_bg);
                    b.putString("order_price", v.getId() == R.id.view_bid_bg ?
                            bidPriceView.getText().toString() :
                            askPriceView.getText().toString());

                    ((MainActivity) getActivity()).openPageWithBundle(503, b);
                }
                break;
            case R.id.button_add_panel:
                activity.dismissPopup();

                // The add button is a no-op without a loaded portfolio or once the activity
                // already holds 200 or more portfolio symbols.
                if (portfolio == null) {
                    return;
                }
                if (activity.getPortfolioSymbols().size() >= 200) {
                    Toast.makeText(
                            getContext(),
                            getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks),
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                if (quote != null) {
                    // Adds the persisted last_quote, not currentCode, at the front of the list.
                    // The portfolio is then marked permanent, saved, and the whole list is
                    // registered for push.
                    int code = searchHistoryIntent.getIntExtra("last_quote", 1);
                    if (!portfolio.getIntegerArrayListExtra("my_portfolio_list").contains(code)) {
                        portfolio.getIntegerArrayListExtra("my_portfolio_list").add(0, code);
                        portfolio.putExtra("is_temp", false);
                        AppSettingsStore.saveGroupedMyPortfolioHk(getContext(), portfolio);
                        registerPortfolioPush(portfolio.getIntegerArrayListExtra("my_portfolio_list"));

                        Toast.makeText(
                                getContext(),
                                getString(R.string.cms_watchlist_portfolio_my_portfolio_add),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        Toast.makeText(
                                getContext(),
                                getString(R.string.cms_watchlist_portfolio_my_portfolio_added),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    onQuoteChanged();
                }

                break;
            case R.id.image_view_keypad_shortcut:
                inputView.performClick();
                break;
            // Toggles the popup. Opening it positions the popup and shows the VCM view during a
            // cooling-off period at the offset-adjusted current time, and the CAS view otherwise.
            // Closing it restores the keypad shortcut when that setting is on.
            case R.id.image_view_bubble_popup_button:
                v.setSelected(!v.isSelected());

                if (v.isSelected()) {
                    prepareTab(0);

                    if (quote.isInVcmCoolingOff(Util.currentTimeWithOffset())) {
                        getTabHolder(0).showVcm();
                    } else {
                        getTabHolder(0).showCasPos();
                    }
                } else {
                    if (searchHistoryIntent.getBooleanExtra("is_show_keypad_shortcut", true)) {
                        keypadShortcut.setVisibility(View.VISIBLE);
                        keypadShortcutCover.setVisibility(View.VISIBLE);
                    }
                }

                getTabHolder(0).setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                break;
            case R.id.button_popup_cancel:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case R.id.button_popup_confirm:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            // When the app info's like flag is on and the matching price-alert flag is not yet
            // set, the price alert page opens instead. Otherwise a reminder must be agreed once,
            // and agreeing persists that choice before opening a temporary alert for lastQuote.
            case R.id.button_add_price_alert:
                activity.dismissPopup();
                if (activity.getAppInfo() != null
                        && activity.getAppInfo().getBooleanExtra("is_facebook_like_on", false)
                        && !searchHistoryIntent.getBooleanExtra("price_alert_facebook_like", false)) {
                    activity.openPriceAlertPage();
                    break;
                }
                if (!searchHistoryIntent.getBooleanExtra("price_alert_agree_reminder", false)) {
                    dialog = Util.buildConfirmDialog(getActivity(),
                            getString(R.string.price_alert_reminder_message),
                            getString(R.string.price_alert_reminder_agree), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    searchHistoryIntent.putExtra("price_alert_agree_reminder", true);
                                    AppSettingsStore.savePriceAlertAgreeReminder(getActivity(), searchHistoryIntent);

                                    ((MainActivity) getActivity()).showTempPriceAlert(null, 0, null, true, lastQuote);
                                }
                            }, getString(R.string.price_alert_reminder_disagree), null);
                    dialog.show();
                } else {
                    activity.showTempPriceAlert(null, 0, null, true, lastQuote);
                }
                break;
            // Records shCode in A-share history and persists it. default_quote_type 1 opens page
            // 72 and 2 opens page 73. Type 0 opens 72 only when last_access_quote is 1, otherwise
            // 73. Any other value opens nothing.
            case R.id.button_a_button:
                searchHistoryIntent.addAShareLatestSearch(shCode);
                searchHistoryIntent.putExtra("last_quote_sh", shCode);
                AppSettingsStore.saveLatestSearchSh(activity, searchHistoryIntent);
                int defaultQuoteType = searchHistoryIntent.getIntExtra("default_quote_type", 2);
                switch (defaultQuoteType) {
                    case 0:
                        if (searchHistoryIntent.getIntExtra("last_access_quote", 2) == 1) {
                            activity.openPage(72);
                        } else {
                            activity.openPage(73);
                        }
                        break;
                    case 1:
                        activity.openPage(72);
                        break;
                    case 2:
                        activity.openPage(73);
                        break;
                }
                break;
            case R.id.button_ten_depth_bid_ask:
                // Reads the ticker's visibility before toggling it. While the ticker shows, the
                // queues switch to 10 rows and the ticker hides; otherwise they return to 5 rows
                // and the ticker shows. The button is selected in 10-row mode, and the queues
                // redraw to fill the new row count.
                tenDepthButton.setSelected(tradeItemView.isShown());
                bidQueueView.setMaxLine(tradeItemView.isShown() ? 10 : 5);
                askQueueView.setMaxLine(tradeItemView.isShown() ? 10 : 5);

                tradeItemView.setVisibility(tradeItemView.isShown() ? View.GONE : View.VISIBLE);
                updateBidQueue(quote);
                updateAskQueue(quote);
                break;
            // Hides the tip and persists that it was seen.
            case R.id.layout_tip:
                tipLayout.setVisibility(View.GONE);
                searchHistoryIntent.putExtra("teletext_broker_tip", true);
                AppSettingsStore.saveTeletextTips(getActivity(), searchHistoryIntent);
                break;
            // Flips and persists the name display, then redraws both broker queues from the cached
            // quote.
            case R.id.layout_broker_bid_ask_queue:

                displayBrokerName = !displayBrokerName;

                searchHistoryIntent.putExtra("teletext_broker_display_name", displayBrokerName);
                AppSettingsStore.saveTeletextSettings(getActivity(), searchHistoryIntent);

                updateBrokerAskOrder(quote);
                updateBrokerBidOrder(quote);

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        activity.dismissPopup();

        // The clicked position indexes the activity's message list. Page 57 opens with the item's
        // url and name after a page tag ending in "trade_" plus the item id is reported.
        ArticleItem item = (ArticleItem) activity.getMessageList().get(position);
        Bundle b = new Bundle();

        b.putString("message", (String) item.getStringExtra("url"));
        b.putString("main_title", item.getStringExtra("name"));

        int language = activity.getAppSettings().getIntExtra("language", 0);
        String customPage = activity.getPlaceholderText(activity.hasFullAccess(), language) + "trade_" + item.getIntExtra("id", 0);
        activity.onPopupDismissed(customPage);

        activity.openPageWithBundle(57, b);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dialogs are dismissed here so none outlive the paused screen.
        if (popupDialog != null) {
            popupDialog.dismiss();
        }

        if (suspenseDialog != null) {
            suspenseDialog.dismiss();
        }

        // Sends operations 5 to 7 for currentCode; onResume sends 0 to 2 again for the same code.
        PairedFlagIntent req = getRequest(5);
        req.putExtra("code", currentCode);
        ((MainActivity) getActivity()).sendRequest(req, taskCallback);

        req = getRequest(6);
        req.putExtra("code", currentCode);
        ((MainActivity) getActivity()).sendRequest(req, taskCallback);

        req = getRequest(7);
        req.putExtra("code", currentCode);
        ((MainActivity) getActivity()).sendRequest(req, taskCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cover is shown with its animation and hidden when the animation ends. The timestamp
        // is saved when the animation starts, not when it ends, so a quick pause does not replay
        // it.
        long savedTime = searchHistoryIntent.getLongExtra("keypad_shortcut_show_timestamp", 0);
        long currentTime = Util.currentTimeWithOffset();
        // show the keypad shortcut hint at most once a day
        if (currentTime - savedTime > 86400000L) {
            keypadShortcutCover.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_set_keypad_bling);
            keypadShortcutCover.setAnimation(animation);
            animation.start();
            animation.setAnimationListener(new Animation.AnimationListener() {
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

            searchHistoryIntent.putExtra("keypad_shortcut_show_timestamp", currentTime);
            AppSettingsStore.saveKeypadShortcutShowTimestamp(getActivity(), searchHistoryIntent);
        } else {
            keypadShortcutCover.setVisibility(View.GONE);
        }

        // Feeds go to currentCode, which may still be an unconfirmed pick, before the local
        // portfolio list is loaded.
        requestTeletextFeeds(currentCode);

        requestPortfolioList();

        // Reuses the activity's cached broker names when their language matches the setting.
        // Otherwise the cache is cleared and operation 4 requests fresh names, with this fragment
        // as the callback.
        brokerNameIntent = ((MainActivity) getActivity()).getCurrentRequest();
        if(brokerNameIntent == null || brokerNameIntent.getIntExtra("language", 0) != searchHistoryIntent.getIntExtra("language", 0))
        {
            brokerNameIntent = null;
            ((MainActivity) getActivity()).setCurrentRequest(null);
            PairedFlagIntent req = getRequest(4);
            ((MainActivity) getActivity()).sendRequest(req, this);
        }
    }
}
