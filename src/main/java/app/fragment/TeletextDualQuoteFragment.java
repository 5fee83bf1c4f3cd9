/*
 * Shows two stock quote panels, indexed 0 and 1, one above the other, and drives their streaming
 * data through MainActivity. onPreCreateView picks the codes from the app settings. createView
 * binds each panel's views into arrays that share that index. bindListeners wires taps and the two
 * web views and replays any cached snapshot. onResume starts the streams for both codes and
 * onPause sends stop requests for them. Each response reaches onResponse, which matches the quote
 * code against quoteCode1 and quoteCode2 to choose the panel. A code change is first held in
 * lastQuoteCode or dualQualCode and becomes the confirmed code only after a snapshot with a
 * non-blank description arrives.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.DividendPagerAdapter;
import app.data.PageState;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.model.AccountInfo;
import app.model.ArticleItem;
import app.model.DividendRecord;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.stock.HttpClient;
import app.stock.StockApi;
import app.config.TaskCallback;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.view.QuoteItemView;
import com.valletro.mwinner.view.TradeItemView;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the click listener for every panel control, as the picker's SelectionListener through
 * onCodeSelected and onKeywordSelected, and as the item listener for the message list handled in
 * onItemClick; because both panels reuse the same view ids, handlers tell the panels apart by
 * comparing the view with the per-panel arrays.
 */
public class TeletextDualQuoteFragment extends TabbedFragment implements
        View.OnClickListener,
        StockInputDialogFragment.SelectionListener,
        AdapterView.OnItemClickListener {

    /**
     * Optional arguments from the two-argument constructor; when present, its "code" entry
     * replaces only lastQuoteCode in onPreCreateView, so the first panel keeps quoteCode1 until a
     * response confirms the new code.
     */
    private Bundle initialBundle;
    /**
     * Callback passed with the quote stream and stop requests; the stock-details and headline
     * requests pass this fragment instead, so their responses come straight back to onResponse. It
     * is null when the no-argument constructor was used.
     */
    private final TaskCallback taskCallback;


    private WebView subContentWebView;
    private WebView subChartWebView;
    /**
     * Single client shared by both web views; each callback tells the views apart by comparing the
     * WebView argument with the two fields.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        /**
         * Hides the matching progress bar once a page has loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Loading "about:blank" is how onCodeSelected clears the pages, so skipping it keeps
            // the progress bars visible until the real page for the new code finishes, and that
            // blank URL is not passed to Util.openChartUrl.
            if (!url.equals("about:blank")) {
                Util.logInfo(className, "finished loading ... " + url);
                Util.openChartUrl((MainActivity) getActivity(), argsIntent.getIntExtra("language", 0), "teletextdual", url);
                if (view == subContentWebView) {
                    progressBarWebView.setVisibility(View.GONE);
                } else if (view == subChartWebView) {
                    progressBarWebView2.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Util.logInfo(className, "shouldOverrideUrlLoading: " + url);
            // Links in the app's custom scheme are handled here and never navigated; a null
            // "target" is mapped to an empty string because a switch on a null String throws a
            // NullPointerException, and unknown targets are still swallowed by the return true
            // below.
            Uri uri = Uri.parse(url);
            if ("mwinner".equalsIgnoreCase(uri.getScheme())) {
                String target = uri.getQueryParameter("target");
                switch (target == null ? "" : target) {
                    case "info_mf":
                        // The dialog goes into the shared dialog field so that the popup cancel
                        // and confirm buttons, routed to onClick through this fragment as
                        // listener, can dismiss it.
                        dialog = Util.buildStyledMessageDialog(
                                getActivity(),
                                null,
                                getString(R.string.money_flow_info),
                                0,
                                Gravity.START,
                                TeletextDualQuoteFragment.this
                        );
                        dialog.show();

                        break;
                    case "info_bt":
                        dialog = Util.buildStyledMessageDialog(
                                getActivity(),
                                null,
                                getString(R.string.block_trade_info),
                                0,
                                Gravity.START,
                                TeletextDualQuoteFragment.this
                        );
                        dialog.show();
                        break;
                }
                return true;
            }
            // Any other scheme returns false, which lets the WebView load the URL itself.
            return false;
        }
    };
    /**
     * App settings object taken from MainActivity; this fragment mutates it in place (last quote,
     * latest searches, timestamps, flags) and persists the chosen parts through AppSettingsStore.
     */
    private SearchHistoryIntent argsIntent;
    /**
     * quoteCode1 and quoteCode2 are the confirmed codes of panels 0 and 1; onResponse routes data
     * to a panel only when its code equals one of them.
     */
    private int quoteCode1;
    private int quoteCode2;
    /**
     * Pending code of panel 0, which may lead quoteCode1 until a snapshot confirms it; -1 marks
     * that the picker was opened for panel 0, which onCodeSelected reads to pick the panel.
     */
    private int lastQuoteCode;
    /**
     * User session whose "ten_depth" flag is copied into every stream request built in
     * createRequest.
     */
    private AccountInfo extraIntent;
    private AlertDialog suspenseDialog;
    /**
     * Allows the suspension dialog only after a fresh snapshot path; any non-snapshot quote
     * response clears it, and showing the dialog clears it too.
     */
    private boolean checkSuspense;
    private Dialog popupDialog;
    /**
     * Pending code of panel 1, the counterpart of lastQuoteCode; any non-negative value tells
     * onCodeSelected that the picker targets panel 1.
     */
    private int dualQualCode;
    /**
     * A-share code parsed from panel 0's "symbols_in_other_exchanges" in updateQuoteFields and
     * used by panel 0's A button; it stays 0 when parsing fails.
     */
    private int shCode1 = 0;
    /**
     * True when the setting "data_update_mode" is 1; only then do price changes flash. It is
     * re-read on every accepted response, so a settings change applies without recreating the
     * view.
     */
    private boolean realtimeUpdate = true;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * which is where refreshRunnable is posted on a retry.
     */
    private Handler handler = new Handler();


    /**
     * Retry task posted 5 seconds after a status-13 response; it re-requests both pending codes,
     * but only while the fragment is still added and attached, so a late retry after leaving the
     * page does nothing.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded() && !isDetached()) {
                requestQuote(lastQuoteCode);
                requestQuote(dualQualCode);
            }
        }
    };

    // the web views are loaded only once the user has scrolled to them
    private boolean subContentLoaded = false;
    /**
     * Both flags are reset in onResponse when panel 1 receives a new snapshot, so the scroll
     * listener loads the pages again for the new code.
     */
    private boolean subChartLoaded = false;

    /**
     * keypad shortcut for touch
     */
    private ImageView keypadShortcut;
    /**
     * Overlay on the keypad shortcut that plays a highlight animation at most once per 24 hours
     * from onResume and is hidden when the animation ends.
     */
    private ImageView keypadShortcutCover;

    /**
     * A-share code for panel 1's A button, filled the same way as shCode1.
     */
    private int shCode2 = 0;
    private int priceAlertCode;
    /**
     * Every array below has one slot per panel, with index 0 for the first panel and 1 for the
     * second, all filled in createView.
     */
    private ImageView popupButtons[] = new ImageView[2];
    private View emptyBubbleViews[] = new View[2];
    private TextView auctionLabels[] = new TextView[2];
    private LinearLayout leftPanels[] = new LinearLayout[2];
    private View quoteContainers[] = new View[2];
    private View quoteRoots[] = new View[2];
    private Button addPanelButtons[] = new Button[2];
    /**
     * Flash overlays come in green/red pairs per field; onResponse shows one and hides the other
     * according to the price direction and Util.signMultiplier.
     */
    private View lastFlashGreen[] = new View[2];
    private View lastFlashRed[] = new View[2];
    private View bidFlashGreen[] = new View[2];
    private View bidFlashRed[] = new View[2];
    private View askFlashGreen[] = new View[2];
    private View askFlashRed[] = new View[2];
    private TextView lastLabels[] = new TextView[2];
    private TextView nameLabels[] = new TextView[2];
    private TextView inputLabels[] = new TextView[2];
    private TextView lastPriceViews[] = new TextView[2];
    private TextView riseDropViews[] = new TextView[2];
    private TextView bidPriceViews[] = new TextView[2];
    private TextView askPriceViews[] = new TextView[2];
    private Button aButtons[] = new Button[2];
    private Button shHkButtons[] = new Button[2];
    private View dividendLayouts[] = new View[2];
    private TextView dividendHeaders[] = new TextView[2];
    private ImageView priceArrows[] = new ImageView[2];
    /**
     * Seven label/value rows per panel in the order high, low, open, previous close, average
     * price, volume and turnover, as filled in updateQuoteFields.
     */
    private QuoteItemView quoteItemViews[][] = new QuoteItemView[2][7];
    private View bidBackgrounds[] = new View[2];
    private View askBackgrounds[] = new View[2];
    private TextView labels52Week[] = new TextView[2];
    private BidQueueView bidQueues[] = new BidQueueView[2];
    private AskQueueView askQueues[] = new AskQueueView[2];
    private TradeItemView tradeRecords[] = new TradeItemView[2];

    private NestedScrollView scrollView;
    private View webViewContainer;
    private View progressBarWebView;
    private View progressBarWebView2;
    private View webViewContainer2;
    /**
     * Dividend records per panel, null until updateDividendHistory runs; the dividend tap handler
     * reads them to build its pager popup.
     */
    private ArrayList<DividendRecord> dividendHistories[] = new ArrayList[2];
    /**
     * Last full snapshot per panel; bindListeners and loadBinaryData replay it, and the
     * stock-details branch writes dividend data into it.
     */
    private MarketStatusIntent latestQuotes[] = new MarketStatusIntent[2];
    private GestureDetector gestureDetector;
    private ArrayList<Portfolio> myPortfolios;
    private LinearLayout contentContainer;
    private Portfolio defaultPortfolio;
    private TextView floatingSymbolView;
    /**
     * Page dots of each panel's dividend popup; they are rebuilt with one dot per record every
     * time the popup opens, and the page listeners below rely on that length.
     */
    private View[][] indicatorViews = new View[2][];
    private TextView[] pageIndicators = new TextView[2];
    /**
     * One listener per panel, identical except for the index they touch. On each page change they
     * rewrite the "n/total" text and disable only the current page's dot; for example, with 3
     * records and position 1 the text gets "2/3", dot 1 is disabled and dots 0 and 2 are enabled.
     */
    private ViewPager.OnPageChangeListener[] pageChangeListeners = {new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Java evaluates this left to right: position + 1 is integer addition before the
            // string concatenation, so position 0 with 4 dots gives "1/4" and not "01/4".
            pageIndicators[0].setText(getString(R.string.quote_dividend_page_indicator,
                    position + 1 + "/" + indicatorViews[0].length));
            for (int i = 0; i < indicatorViews[0].length; i++) {
                indicatorViews[0][i].setEnabled(i != position);
                indicatorViews[0][i].invalidate();
            }
        }
    }, new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            pageIndicators[1].setText(getString(R.string.quote_dividend_page_indicator,
                    position + 1 + "/" + indicatorViews[1].length));
            for (int i = 0; i < indicatorViews[1].length; i++) {
                indicatorViews[1][i].setEnabled(i != position);
                indicatorViews[1][i].invalidate();
            }
        }
    }};

    /**
     * The framework recreates fragments through the no-argument constructor, which leaves
     * taskCallback and initialBundle null.
     */
    public TeletextDualQuoteFragment() {
        this(null, null);
    }

    public TeletextDualQuoteFragment(TaskCallback taskCallback, Bundle initialBundle) {
        this.taskCallback = taskCallback;
        this.initialBundle = initialBundle;
    }

    private View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener v) {
        this.clickListener = v;
    }

    @Override
    protected void onPreCreateView(Bundle arguments) {
        checkSuspense = true;

        argsIntent = ((MainActivity) getActivity()).getAppSettings();
        extraIntent = ((MainActivity) getActivity()).getUserSession();
        realtimeUpdate = argsIntent.getIntExtra("data_update_mode", 1) == 1;

        lastQuoteCode = argsIntent.getIntExtra("last_quote", 1);
        // A non-empty search history is treated as proof that "last_quote" holds a usable code;
        // otherwise the first panel falls back to code 1.
        if (argsIntent.getIntegerArrayListExtra("latest_search") != null && argsIntent.getIntegerArrayListExtra("latest_search").size() > 0) {
            lastQuoteCode = quoteCode1 = argsIntent.getIntExtra("last_quote", 1);
        } else {
            quoteCode1 = 1;
            argsIntent.addLatestSearch(1);
            AppSettingsStore.saveLatestSearch(getActivity(), argsIntent);
            lastQuoteCode = quoteCode1;
        }
        if (initialBundle != null) {
            lastQuoteCode = initialBundle.getInt("code", 1);
        }

        // Panel 1 starts with its pending and confirmed codes equal, so no code change is pending
        // for it at launch.
        dualQualCode = quoteCode2 = argsIntent.getIntExtra("teletext_dual_qual_code", 388);

        defaultPortfolio = AppSettingsStore.loadGroupedMyPortfolioHk(getContext());

        super.onPreCreateView(arguments);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_teletext_dual_quote, container, false);
        keypadShortcut = (ImageView) root.findViewById(R.id.image_view_keypad_shortcut);
        keypadShortcutCover = (ImageView) root.findViewById(R.id.image_view_keypad_shortcut_cover);
        // both quote panels share the same layout
        int[] quoteIds = {R.id.dual_quote_1, R.id.dual_quote_2};
        for (int i = 0; i < 2; i++) {
            View quoteRoot = root.findViewById(quoteIds[i]);
            popupButtons[i] = (ImageView) quoteRoot.findViewById(R.id.image_view_bubble_popup_button);
            emptyBubbleViews[i] = quoteRoot.findViewById(R.id.view_empty_bubble_popup_button);
            auctionLabels[i] = (TextView) quoteRoot.findViewById(R.id.text_view_auction);
            leftPanels[i] = (LinearLayout) quoteRoot.findViewById(R.id.layout_left_quote_panel);
            quoteContainers[i] = quoteRoot.findViewById(R.id.layout_quote_item_container);
            quoteRoots[i] = quoteRoot;
            addPanelButtons[i] = (Button) quoteRoot.findViewById(R.id.button_add_panel);
            lastFlashGreen[i] = quoteRoot.findViewById(R.id.view_last_data_flash_green);
            lastFlashRed[i] = quoteRoot.findViewById(R.id.view_last_data_flash_red);
            bidFlashGreen[i] = quoteRoot.findViewById(R.id.view_bid_data_flash_green);
            bidFlashRed[i] = quoteRoot.findViewById(R.id.view_bid_data_flash_red);
            askFlashGreen[i] = quoteRoot.findViewById(R.id.view_ask_data_flash_green);
            askFlashRed[i] = quoteRoot.findViewById(R.id.view_ask_data_flash_red);
            lastLabels[i] = (TextView) quoteRoot.findViewById(R.id.text_view_last_label);
            nameLabels[i] = (TextView) quoteRoot.findViewById(R.id.text_view_name);
            inputLabels[i] = (TextView) quoteRoot.findViewById(R.id.text_view_input);
            lastPriceViews[i] = (TextView) quoteRoot.findViewById(R.id.text_view_last_price);
            riseDropViews[i] = (TextView) quoteRoot.findViewById(R.id.text_view_rise_drop);
            bidPriceViews[i] = (TextView) quoteRoot.findViewById(R.id.text_view_bid_price);
            askPriceViews[i] = (TextView) quoteRoot.findViewById(R.id.text_view_ask_price);
            aButtons[i] = (Button) quoteRoot.findViewById(R.id.button_a_button);
            shHkButtons[i] = (Button) quoteRoot.findViewById(R.id.button_sh_hk_button);
            dividendLayouts[i] = quoteRoot.findViewById(R.id.layout_dividend_history);
            dividendHeaders[i] = (TextView) quoteRoot.findViewById(R.id.text_view_dividend_history_header);
            priceArrows[i] = (ImageView) quoteRoot.findViewById(R.id.image_view_price_arrow);
            int[] itemIds = {R.id.quote_item_101, R.id.quote_item_102,
                    R.id.quote_item_103, R.id.quote_item_104,
                    R.id.quote_item_105, R.id.quote_item_106,
                    R.id.quote_item_107};
            for (int j = 0; j < 7; j++) {
                quoteItemViews[i][j] = (QuoteItemView) quoteRoot.findViewById(itemIds[j]);
                // The left and right text colours come from the theme tables indexed by
                // Util.themeIndex.
                quoteItemViews[i][j].setTextColorLeft(getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                quoteItemViews[i][j].setTextColorRight(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
                // volume and turnover rows
                if (!Util.isTabletDevice(getActivity()) && (j == 5 || j == 6)) {
                    quoteItemViews[i][j].setVisibility(View.GONE);
                }
            }
            bidBackgrounds[i] = quoteRoot.findViewById(R.id.view_bid_bg);
            askBackgrounds[i] = quoteRoot.findViewById(R.id.view_ask_bg);
            bidQueues[i] = (BidQueueView) quoteRoot.findViewById(R.id.quote_item_bid);
            askQueues[i] = (AskQueueView) quoteRoot.findViewById(R.id.quote_item_ask);
            labels52Week[i] = (TextView) quoteRoot.findViewById(R.id.text_view_52_weeks);
            tradeRecords[i] = (TradeItemView) quoteRoot.findViewById(R.id.quote_item_record);
            // When the fade-out flag is set, the bid and ask captions fade over 2 seconds sharing
            // one Animation object; otherwise they are hidden at once.
            if (argsIntent.getBooleanExtra("teletext_fade_out", false)) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_100_to_0);
                animation.setDuration(2000L);
                ((TextView) quoteRoot.findViewById(R.id.text_view_bid_text)).startAnimation(animation);
                ((TextView) quoteRoot.findViewById(R.id.text_view_ask_text)).startAnimation(animation);
            } else {
                View bidText = (TextView) quoteRoot.findViewById(R.id.text_view_bid_text);
                View askText = (TextView) quoteRoot.findViewById(R.id.text_view_ask_text);
                bidText.setVisibility(View.GONE);
                askText.setVisibility(View.GONE);
            }
        }
        // The flag is cleared right after both panels are built, so only the first view creation
        // after it was set plays the fade.
        argsIntent.putExtra("teletext_fade_out", false);
        scrollView = (NestedScrollView) root.findViewById(R.id.scroll_view);
        webViewContainer = root.findViewById(R.id.layout_webview_container);
        progressBarWebView = root.findViewById(R.id.progress_bar_webview);
        subContentWebView = (WebView) root.findViewById(R.id.web_view_sub_content);
        webViewContainer2 = root.findViewById(R.id.layout_webview_container_2);
        progressBarWebView2 = root.findViewById(R.id.progress_bar_webview_2);
        subChartWebView = (WebView) root.findViewById(R.id.web_view_sub_chart);
        contentContainer = (LinearLayout) root.findViewById(R.id.layout_content_contaienr);
        // Posted so it runs after layout, when the scroll view's height is known; sizing the
        // content container to one screen height pushes the web views below the fold, which the
        // scroll thresholds in bindListeners depend on.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                contentContainer.getLayoutParams().height = scrollView.getHeight();
            }
        });
        floatingSymbolView = (TextView) root.findViewById(R.id.text_view_floating_symbol);
        View bubblePopup1 = root.findViewById(R.id.bubble_popup_1);
        View bubblePopup2 = root.findViewById(R.id.bubble_popup_2);
        // Hands both bubble popups and their toggle buttons to the base class, which later
        // supplies them through getTabHolder(panel index).
        initTabs(bubblePopup1, bubblePopup2, popupButtons[0], popupButtons[1]);
        return root;
    }

    @Override
    protected void initViews(View root) {
        return;
    }

    /**
     * report current page
     */
    public void reportPage() {
        MainActivity activity = (MainActivity) getActivity();
        int language = activity.getAppSettings().getIntExtra("language", 0);
        activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + "teletextdual");
    }

    @Override
    public void onEventClick(int eventCode, View target) {
        if (eventCode == 33) {
            super.onReceiveEvent(22);
        }
        super.onEventClick(eventCode, target);
    }

    @Override
    protected void bindListeners(View root) {
        inputLabels[0].setOnClickListener(this);
        inputLabels[1].setOnClickListener(this);
        addPanelButtons[0].setOnClickListener(this);
        addPanelButtons[1].setOnClickListener(this);

        bidBackgrounds[0].setOnClickListener(this);
        bidBackgrounds[1].setOnClickListener(this);

        askBackgrounds[0].setOnClickListener(this);
        askBackgrounds[1].setOnClickListener(this);

        aButtons[0].setOnClickListener(this);
        aButtons[1].setOnClickListener(this);

        dividendLayouts[0].setOnClickListener(this);
        dividendLayouts[1].setOnClickListener(this);

        // The replay order mirrors a snapshot response: dividend header and visibility first, then
        // labels, fields, both queues and the trade records.
        if (latestQuotes[0] != null) {

            updateDividendHistory(0, latestQuotes[0]);
            updateQuoteDisplay(0, latestQuotes[0]);
            updateQuoteFields(0, latestQuotes[0]);
            updateBidQueue(0, latestQuotes[0]);
            updateAskQueue(0, latestQuotes[0]);
            updateTradeRecords(0, latestQuotes[0]);
        }
        if (latestQuotes[1] != null) {

            updateDividendHistory(1, latestQuotes[1]);
            updateQuoteDisplay(1, latestQuotes[1]);
            updateQuoteFields(1, latestQuotes[1]);
            updateBidQueue(1, latestQuotes[1]);
            updateAskQueue(1, latestQuotes[1]);
            updateTradeRecords(1, latestQuotes[1]);
        }

        // The shortcut shows by default and gets its click listener only when shown.
        if (argsIntent.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(View.VISIBLE);
            keypadShortcut.setOnClickListener(this);
            keypadShortcutCover.setVisibility(View.VISIBLE);
        } else {
            keypadShortcut.setVisibility(View.GONE);
            keypadShortcutCover.setVisibility(View.GONE);
        }

        popupButtons[0].setOnClickListener(this);
        // The tag holds the panel index that the bubble popup case in onClick reads back.
        popupButtons[0].setTag(0);
        popupButtons[1].setOnClickListener(this);
        popupButtons[1].setTag(1);

        // A single confirmed tap on the chart web view opens the chart page for panel 1's cached
        // code. Codes for which Util.isInvalidIndex is true are stored under "stock_id_sh" and
        // open page 75, and all others are stored under "stock_id" and open page 8. Nothing
        // happens before panel 1 has a snapshot.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (latestQuotes[1] != null) {
                    int currentCode1 = latestQuotes[1].getIntExtra("code", 1);


                    TeletextIntent teletextIntent = ((MainActivity) getActivity()).getChartSettings();

                    if (Util.isInvalidIndex(currentCode1)) {
                        teletextIntent.putExtra("stock_id_sh", "" + currentCode1);
                        AppSettingsStore.saveStockIds(getActivity(), teletextIntent);
                        ((MainActivity) getActivity()).openPage(75);
                    } else {
                        teletextIntent.putExtra("stock_id", "" + currentCode1);
                        AppSettingsStore.saveStockIds(getActivity(), teletextIntent);
                        ((MainActivity) getActivity()).openPage(8);
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Reporting scrolls as handled keeps drags from being treated as taps.
                return true;
            }

        });

        // Consuming only ACTION_MOVE stops the money-flow page from scrolling or dragging
        // internally while taps still reach it, so its links keep working.
        subContentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                return action == MotionEvent.ACTION_MOVE;
            }
        });
        subContentWebView.getSettings().setJavaScriptEnabled(true);
        subContentWebView.getSettings().setUseWideViewPort(true);
        subContentWebView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript, a wide viewport and overview mode are enabled so the pages render scaled to
        // the view width, and password saving is turned off; the chart view below gets the same
        // settings.
        subContentWebView.getSettings().setSavePassword(false);
        subContentWebView.setWebViewClient(webViewClient);

        // Every touch on the chart view is passed to gestureDetector, whose return value decides
        // whether the WebView still receives the event.
        subChartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        subChartWebView.getSettings().setJavaScriptEnabled(true);
        subChartWebView.getSettings().setUseWideViewPort(true);
        subChartWebView.getSettings().setLoadWithOverviewMode(true);
        subChartWebView.getSettings().setSavePassword(false);
        subChartWebView.setWebViewClient(webViewClient);

        Util.removeJsInterfaces(subContentWebView);
        Util.removeJsInterfaces(subChartWebView);

        // Scroll positions drive three things. The floating symbol appears once the scroll passes
        // the container height minus 50 px; for example, a 1200 px container shows it beyond 1150.
        // The money-flow page loads on the first scroll past 100 px. The mini chart loads once the
        // scroll passes the whole container. Both pages use quoteCode2, the confirmed code of
        // panel 1.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                floatingSymbolView.setVisibility(scrollY > contentContainer.getHeight() - 50 ? View.VISIBLE : View.GONE);
                // The flags make each page load once per code; onResponse clears them when panel 1
                // gets a new snapshot.
                if (!subContentLoaded && scrollY > 100) {
                    subContentLoaded = true;
                    // The first argument is the negation of hasFullAccess, so users without full
                    // access get a different URL from Util.buildMoneyFlowUrl.
                    String url = Util.buildMoneyFlowUrl(!((MainActivity) getActivity()).hasFullAccess(), argsIntent, quoteCode2);
                    Util.logInfo(className, "loading url... " + url);
                    subContentWebView.loadUrl(url);
                }

                if (!subChartLoaded && scrollY > contentContainer.getHeight()) {
                    subChartLoaded = true;
                    String url = Util.buildMiniChartUrl(!((MainActivity) getActivity()).hasFullAccess(), argsIntent, quoteCode2);
                    Util.logInfo(className, "loading url... " + url);
                    subChartWebView.loadUrl(url);
                }
            }
        });

        reportPage();
    }

    /**
     * Sets the popup button and the "last" label for one panel, then lets the base class select
     * the matching tab; a null snapshot changes nothing. The popup button is hidden only when both
     * "is_cas_eligible" and "is_vcm_eligible" equal "X".
     */
    public void updateQuoteDisplay(int i, MarketStatusIntent data) {
        if (data != null) {
            if ("X".equals(data.getStringExtra("is_cas_eligible")) && "X".equals(data.getStringExtra("is_vcm_eligible"))) {
                popupButtons[i].setVisibility(View.GONE);
            } else {
                popupButtons[i].setVisibility(View.VISIBLE);
            }

            // Nominal type "C" switches the label to the closing price, while other types show the
            // last price. The auction label becomes visible only when the quote is CAS-eligible
            // ("Y") and "is_in_cas" is true. Every label ends with the currency name in brackets.
            if ("C".equals(data.getStringExtra("nominal_type"))) {
                lastLabels[i].setText(getContext().getString(R.string.closing_price) + "(" + Util.getCurrencyName(getActivity(), data.getStringExtra("currency")) + ")");
                auctionLabels[i].setVisibility(View.INVISIBLE);
            } else {
                if ("Y".equals(data.getStringExtra("is_cas_eligible")) && data.getBooleanExtra("is_in_cas", false)) {
                    lastLabels[i].setText(getContext().getString(R.string.quote_last) + "(" + Util.getCurrencyName(getActivity(), data.getStringExtra("currency")) + ")");
                    auctionLabels[i].setVisibility(View.VISIBLE);
                } else {
                    lastLabels[i].setText(getContext().getString(R.string.quote_last) + "(" + Util.getCurrencyName(getActivity(), data.getStringExtra("currency")) + ")");
                    auctionLabels[i].setVisibility(View.INVISIBLE);
                }
            }
            selectTab(i, data);
        }
    }

    @Override
    protected void prepareTab(int tabSetIndex) {
        contentContainer.post(() -> positionPopup(tabSetIndex));
    }

    @Override
    protected void onTabReset(int tabSetIndex) {
    }

    /**
     * Dispatches on the view id. Since both panels share ids, most branches work out the panel by
     * comparing v with the per-panel arrays.
     */
    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        int viewId = v.getId();

        switch (viewId) {
            case R.id.layout_dividend_history:
                // Any view that is not panel 0's layout is treated as panel 1. Nothing opens when
                // that panel has no dividend records.
                int index = v == dividendLayouts[0] ? 0 : 1;
                if (dividendHistories == null || dividendHistories[index].size() == 0) {
                    return;
                }
                View dividendPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_view_pager_dividend_history, null, false);
                // The code is stored under the button's own id as tag key, and the "more" case
                // below reads it back with v.getTag(v.getId()).
                dividendPopupView.findViewById(R.id.button_dividend_history_more)
                        .setTag(R.id.button_dividend_history_more, latestQuotes[index].getIntExtra("code", 0));
                dividendPopupView.findViewById(R.id.button_dividend_history_more).setOnClickListener(this);
                ViewPager pager = (ViewPager) dividendPopupView.findViewById(R.id.view_pager_dividend_history);
                pager.setOnPageChangeListener(pageChangeListeners[index]);
                pager.setAdapter(new DividendPagerAdapter(dividendHistories[index]));
                ViewGroup indicatorContainer = (ViewGroup) dividendPopupView.findViewById(R.id.layout_pager_indicator);
                // One dot is inflated per record and wrapped to its content size; all start
                // enabled, and below the first one is disabled to mark page 1.
                indicatorViews[index] = new View[dividendHistories[index].size()];
                for (int i = 0; i < dividendHistories[index].size(); i++) {
                    View indicatorView = LayoutInflater.from(getActivity()).inflate(R.layout.view_pager_indicator, indicatorContainer, false);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();
                    lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    indicatorView.setLayoutParams(lp);
                    indicatorViews[index][i] = indicatorView.findViewById(R.id.view_indicator);
                    indicatorViews[index][i].setEnabled(true);
                    indicatorContainer.addView(indicatorView);
                }
                pageIndicators[index] = (TextView) dividendPopupView.findViewById(R.id.text_view_pager_indicator);
                pageIndicators[index].setText(getString(R.string.quote_dividend_page_indicator, "1/" + indicatorViews[index].length));
                Util.logMessage(className, "mDividendHistory.size: " + dividendHistories[index].size());
                // With a single record the dot row is hidden, since there is nothing to page
                // through.
                if (dividendHistories[index].size() < 2) {
                    indicatorContainer.setVisibility(View.GONE);
                } else {
                    indicatorViews[index][0].setEnabled(false);
                }
                // The title joins the panel's name label with the first record's code, formatted
                // by Util.formatNumberNoGrouping with width argument 5.
                String dividendTitle = nameLabels[index].getText().toString() + " " + Util.formatNumberNoGrouping(dividendHistories[index].get(0).getIntExtra("code", 0), 5, false);
                if (index == 0) {
                    ((MainActivity) getActivity()).showPopupMenu(dividendLayouts[index], dividendTitle, dividendPopupView);
                } else {
                    ((MainActivity) getActivity()).showPopupMenu(dividendLayouts[index], dividendTitle, dividendPopupView);
                }
                // Opening the popup also reports a key ending in "event_countdown" through
                // onPopupDismissed, built the same way as in reportPage.
                int language = ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 0);
                String key = ((MainActivity) getActivity()).getPlaceholderText(((MainActivity) getActivity()).hasFullAccess(), language) + "event_countdown";
                ((MainActivity) getActivity()).onPopupDismissed(key);
                break;

            case R.id.button_a_button:
                // the A share code of the tapped panel
                int otherCode = v == aButtons[1] ? shCode2 : shCode1;

                // write to latest search
                argsIntent.addAShareLatestSearch(otherCode);
                argsIntent.putExtra("last_quote_sh", otherCode);
                AppSettingsStore.saveLatestSearchSh(activity, argsIntent);

                // check default quote type
                switch (argsIntent.getIntExtra("default_quote_type", 2)) {
                    case 0:
                        if (argsIntent.getIntExtra("last_access_quote", 2) == 1) {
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
            // Adds the tapped panel's confirmed code to the default portfolio. It does nothing
            // before that portfolio has loaded and refuses once MainActivity already holds 200 or
            // more symbols.
            case R.id.button_add_panel: {
                activity.dismissPopup();
                if (defaultPortfolio == null) {
                    return;
                }
                if (activity.getPortfolioSymbols().size() >= 200) {
                    Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (latestQuotes != null) {
                    int portfolioCode = v.equals(addPanelButtons[0]) ? quoteCode1 : quoteCode2;
                    // A new code is inserted at the front of the list, the portfolio stops being
                    // temporary, and it is saved and synced to the server; a code already in the
                    // list only shows the "already added" toast.
                    if (!defaultPortfolio.getIntegerArrayListExtra("my_portfolio_list").contains(portfolioCode)) {
                        defaultPortfolio.getIntegerArrayListExtra("my_portfolio_list").add(0, Integer.valueOf(portfolioCode));
                        defaultPortfolio.putExtra("is_temp", false);
                        AppSettingsStore.saveGroupedMyPortfolioHk(getContext(), defaultPortfolio);
                        syncPortfolioList(defaultPortfolio.getIntegerArrayListExtra("my_portfolio_list"));
                        Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_add), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_added), Toast.LENGTH_SHORT).show();
                    }
                    refreshPortfolioButtons();
                }
                break;
            }
            case R.id.image_view_keypad_shortcut:
                // Simulating a tap on panel 0's input label opens the picker for panel 0, exactly
                // as a direct tap would.
                inputLabels[0].performClick();
                break;
            // Cancel and confirm both just dismiss whichever dialog was last stored in the dialog
            // field.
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
            case R.id.button_add_price_alert:
                activity.dismissPopup();
                // When the app-info flag "is_facebook_like_on" is set and the user has not yet
                // done the price-alert like, the price alert page opens. Otherwise the first use
                // shows a reminder dialog, and only agreeing saves the reminder flag and opens the
                // temporary price alert; the disagree button has no listener.
                if (activity.getAppInfo() != null && activity.getAppInfo().getBooleanExtra("is_facebook_like_on", false)
                        && !argsIntent.getBooleanExtra("price_alert_facebook_like", false)) {
                    activity.openPriceAlertPage();
                } else {
                    if (!argsIntent.getBooleanExtra("price_alert_agree_reminder", false)) {
                        (dialog = Util.buildConfirmDialog(getActivity(),
                                getString(R.string.price_alert_reminder_message),
                                getString(R.string.price_alert_reminder_agree),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        argsIntent.putExtra("price_alert_agree_reminder", true);
                                        AppSettingsStore.savePriceAlertAgreeReminder(getActivity(), argsIntent);
                                        ((MainActivity) getActivity()).showTempPriceAlert(null, 0, null, true, priceAlertCode);
                                    }
                                },
                                getString(R.string.price_alert_reminder_disagree),
                                null)).show();
                    } else {
                        activity.showTempPriceAlert(null, 0, null, true, priceAlertCode);
                    }
                }
                break;
            case R.id.text_view_input:
                // Setting the tapped panel's pending code to -1 is the marker onCodeSelected reads
                // to know which panel the picked code is for; the two panels pass different
                // boolean flags to the picker.
                if (v == inputLabels[0]) {
                    lastQuoteCode = -1;
                    activity.showPickerDialog((TextView) v, this, 6, true, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
                } else {
                    dualQualCode = -1;
                    activity.showPickerDialog((TextView) v, this, 6, false, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
                }
                break;
            case R.id.button_sh_hk_button:
                activity.openPage(86);
                break;
            case R.id.button_dividend_history_more:
                ((MainActivity) getActivity()).dismissPopup();
                // Reads back the code stored under this button's id when the dividend popup was
                // built, saves it as "search_dividend_history" and opens page 21.
                int code = (int) v.getTag(v.getId());
                argsIntent.putExtra("search_dividend_history", code);
                ((MainActivity) getActivity()).openPage(21);
                break;
            case R.id.image_view_bubble_popup_button:
                // Toggles the panel's bubble popup. Selecting it positions the popup and shows the
                // VCM view when the cached snapshot is in VCM cooling-off at the offset current
                // time, and the CAS view otherwise. Deselecting restores the keypad shortcut when
                // that setting is on. The popup's visibility always follows the button's new
                // selected state.
                int position = (int) v.getTag();
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    prepareTab(position);
                    if (latestQuotes[position].isInVcmCoolingOff(Util.currentTimeWithOffset())) {
                        getTabHolder(position).showVcm();
                    } else {
                        getTabHolder(position).showCasPos();
                    }
                } else {
                    if (argsIntent.getBooleanExtra("is_show_keypad_shortcut", true)) {
                        keypadShortcut.setVisibility(View.VISIBLE);
                        keypadShortcutCover.setVisibility(View.VISIBLE);
                    }
                }
                getTabHolder(position).setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                break;
            case R.id.view_bid_bg:
            case R.id.view_ask_bg:
                // Opens the order page for the tapped side. Tapping ask sets "is_buy" to true, and
                // the order price is the text currently shown in the tapped side's price view. The
                // code is the panel's confirmed code made non-negative with Math.abs.
                int pos = v == bidBackgrounds[0] || v == askBackgrounds[0] ? 0 : 1;
                if (latestQuotes == null) {
                    break;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("market_position", 0);
                int targetCode = v.equals(bidBackgrounds[0]) || v.equals(askBackgrounds[0]) ? quoteCode1 : quoteCode2;
                bundle.putInt("code", Math.abs(targetCode));
                // Comparing ids works for either panel, because both panels' ask backgrounds share
                // one id.
                bundle.putBoolean("is_buy", v.getId() == askBackgrounds[pos].getId());
                bundle.putString("order_price", (v.getId() == bidBackgrounds[pos].getId() ? bidPriceViews[pos] : askPriceViews[pos]).getText().toString());
                ((MainActivity) getActivity()).openPageWithBundle(503, bundle);
                break;
        }
    }

    /**
     * Anchors a panel's popup to its toggle button. x is the button's screen x, y is the button's
     * screen y minus the content container's screen y, and the offset is 1.5 times the button
     * height. For example, a button at y 600 with the container at y 200 and a 40 px button gives
     * y 400 and offset 60.
     */
    private void positionPopup(int tabSetIndex) {
        int[] buttonPosition = new int[2];
        popupButtons[tabSetIndex].getLocationOnScreen(buttonPosition);
        int[] contentPadding = new int[2];
        contentContainer.getLocationOnScreen(contentPadding);
        getTabHolder(tabSetIndex).adjustPosition(buttonPosition[0], buttonPosition[1] - contentPadding[1], Math.round(popupButtons[tabSetIndex].getHeight() * 1.5f));
    }

    /**
     * Skips the network and answers request event 2 (high part 196) with a synthetic success
     * response whose body is the "my_portfolio" list from the settings. This happens when
     * MainActivity loaded portfolios for this device or when ANDROID_ID is missing, and only when
     * canRequest accepts the request; the response goes straight into onResponse.
     */
    private void refreshPortfolios() {
        String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (((MainActivity) getActivity()).loadPortfolioForDevice(androidId, this).size() > 0 || androidId == null || androidId.length() == 0) {
            PairedFlagIntent request = getRequest(2);
            Response response = new Response();
            response.putExtra("status", 0);
            response.putExtra("request", request);
            response.putParcelableArrayListExtra("body", argsIntent.getParcelableArrayListExtra("my_portfolio"));
            if (canRequest(request)) {
                onResponse(response);
            }
        }

    }

    /**
     * Sends the whole list to the watchlist endpoint, each code made non-negative and formatted
     * with width argument 5, with the stored device id. All three listener callbacks are empty, so
     * the outcome is never reported to the user.
     */
    private void syncPortfolioList(ArrayList<Integer> list) {
        ArrayList<String> stringList = new ArrayList<>();
        for (Integer code : list) {
            stringList.add(Util.formatNumberNoGrouping(Math.abs(code), 5, false));
        }
        StockApi.updateWatchlist(true, true, argsIntent.getStringExtra("aa_device_id"), stringList, new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(String tag, Object result) {

            }

            @Override
            public void onError(String tag, String errorMessage) {

            }

            @Override
            public void onUnknownHost(String tag, String unknownHostMessage) {

            }
        });
    }

    /**
     * Returns the portfolio whose id matches, or a new temporary one that is not added to the
     * given list. The new one is named with the default name plus id + 1 (id 0 gives a name ending
     * in "1"), is marked realtime only for id 0, and is flagged "is_temp".
     */
    private Portfolio findOrCreatePortfolio(List<Portfolio> portfolios, int portfolioId) {
        for (Portfolio portfolio : portfolios) {
            if (portfolio.getIntExtra("my_portfolio_id", -1) == portfolioId) {
                return portfolio;
            }
        }
        // placeholder portfolio until the user saves one
        Portfolio portfolio = new Portfolio();
        portfolio.putExtra("my_portfolio_id", portfolioId);
        portfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (portfolioId + 1));
        portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<>());
        portfolio.putExtra("my_portfolio_realtime", portfolioId == 0);
        portfolio.putExtra("is_temp", true);
        return portfolio;
    }

    private void refreshPortfolioButtons() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        activity.dismissPopup();
        ArticleItem target = (ArticleItem) activity.getMessageList().get(position);

        Bundle bundle = new Bundle();
        bundle.putString("message", target.getStringExtra("url"));
        bundle.putString("main_title", target.getStringExtra("name"));
        int language = activity.getAppSettings().getIntExtra("language", 0);
        activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + "trade_" + target.getIntExtra("id", 0));

        activity.openPageWithBundle(57, bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (popupDialog != null) {
            popupDialog.dismiss();
        }
        if (suspenseDialog != null) {
            suspenseDialog.dismiss();
        }
        PairedFlagIntent request = getRequest(4);
        request.putExtra("code", lastQuoteCode);
        ((MainActivity) getActivity()).sendRequest(request, taskCallback);
        request = getRequest(5);
        request.putExtra("code", lastQuoteCode);
        ((MainActivity) getActivity()).sendRequest(request, taskCallback);
        request = getRequest(4);
        request.putExtra("code", dualQualCode);
        ((MainActivity) getActivity()).sendRequest(request, taskCallback);
        request = getRequest(5);
        request.putExtra("code", dualQualCode);
        ((MainActivity) getActivity()).sendRequest(request, taskCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        long lastShow = argsIntent.getLongExtra("keypad_shortcut_show_timestamp", 0);
        long now = Util.currentTimeWithOffset();
        // show the keypad hint at most once a day
        if (now - lastShow > 1000 * 60 * 60 * 24) {
            keypadShortcutCover.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_set_keypad_bling);
            keypadShortcutCover.setAnimation(animation);
            animation.start();
            // The listener is attached after start(), which only schedules the animation, so
            // onAnimationEnd still fires once it finishes.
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
            argsIntent.putExtra("keypad_shortcut_show_timestamp", now);
            AppSettingsStore.saveKeypadShortcutShowTimestamp(getActivity(), argsIntent);
        } else {
            keypadShortcutCover.setVisibility(View.GONE);
        }


        // Restarts both panels' streams with the pending codes, then refreshes the portfolio list.
        requestQuote(lastQuoteCode);
        requestQuote(dualQualCode);

        refreshPortfolios();
    }

    /**
     * Requests both the quote stream (event 0, feed_message 1) and the trade-ticker stream (event
     * 1, feed_message 3) for one code. Both go through taskCallback, and canRequest only accepts
     * them when the code matches one of the four tracked codes.
     */
    private void requestQuote(final int code) {
        PairedFlagIntent requestQuote = getRequest(0);
        requestQuote.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(requestQuote, taskCallback);

        requestQuote = getRequest(1);
        requestQuote.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(requestQuote, taskCallback);
    }

    /**
     * start() does not restart an AnimationDrawable that is already running, so it is stopped
     * first to replay the flash from its first frame on each price change.
     */
    private void showFlash(View container) {
        container.setVisibility(View.VISIBLE);
        Drawable drawable = container.getBackground();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.stop();
            animationDrawable.start();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the flash overlay's space, so the layout does not shift
     * between flashes.
     */
    private void hideView(View v) {
        v.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResponse(Response response) {

        if (response.getIntExtra("status", 5) == 13) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 5000);
            ((MainActivity) getActivity()).showLoadingDialogOnUiThread();
            return;
        }
        PairedFlagIntent request = response.getParcelableExtra("request");
        if (request.getHighPart() != 300 && response.getIntExtra("status", 5) != 0) {
            return;
        }
        realtimeUpdate = argsIntent.getIntExtra("data_update_mode", 1) == 1;

        ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
        super.onResponse(response);
        switch (request.getHighPart()) {
            // Stream data: the first element of the body is the quote, and its code decides which
            // panel, if any, it updates.
            case 16:
                MarketStatusIntent data = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
                int code = data.getIntExtra("code", 0);
                // Code confirmation runs only for streaming_response 3, the value the inner switch
                // treats as a full snapshot that fills latestQuotes.
                if (response.getIntExtra("streaming_response", -1) == 3) {
                    // A snapshot for panel 0's pending code that differs from the confirmed one is
                    // stored as the chart's "stock_id".
                    if (code == lastQuoteCode) {
                        if (code != quoteCode1) {
                            TeletextIntent quoteCache = ((MainActivity) getActivity()).getChartSettings();
                            quoteCache.putExtra("stock_id", "" + code);
                            AppSettingsStore.saveStockIds(getActivity(), quoteCache);
                        }
                    }
                    // Runs only while a code change is pending on either panel; zero confirmed
                    // codes first fall back to 1 and 338.
                    if (lastQuoteCode != quoteCode1 || dualQualCode != quoteCode2) {
                        if (code == lastQuoteCode || code == dualQualCode) {
                            if (quoteCode1 == 0) {
                                quoteCode1 = 1;
                            }
                            if (quoteCode2 == 0) {
                                quoteCode2 = 338;
                            }
                            // A blank description marks an unknown code. Panel 0 reverts to the
                            // saved "last_quote" and re-requests quoteCode1, and panel 1 reverts
                            // to quoteCode2 and re-requests it with events 6 and 7. Both streams
                            // for the rejected code are then stopped, an error toast is shown and
                            // PageState(2) is posted. Example: a pending code of 99999 with a
                            // blank description leaves quoteCode1 displayed and stops 99999.
                            if (data.getStringExtra("desp").trim().length() == 0) {
                                // stopCode starts as the pending panel-0 code before it is
                                // reverted, becomes 0 when the response is not for panel 0, and is
                                // replaced by the rejected panel-1 code when it is for panel 1.
                                int stopCode = lastQuoteCode;
                                if (code == lastQuoteCode) {
                                    lastQuoteCode = argsIntent.getIntExtra("last_quote", 1);
                                    PairedFlagIntent requestQuote = getRequest(0);
                                    requestQuote.putExtra("code", quoteCode1);
                                    ((MainActivity) getActivity()).sendRequest(requestQuote, taskCallback);

                                    requestQuote = getRequest(1);
                                    requestQuote.putExtra("code", quoteCode1);
                                    ((MainActivity) getActivity()).sendRequest(requestQuote, taskCallback);
                                    argsIntent.putExtra("last_quote", lastQuoteCode);
                                } else {
                                    stopCode = 0;
                                }
                                if (code == dualQualCode) {
                                    stopCode = dualQualCode;
                                    dualQualCode = quoteCode2;
                                    PairedFlagIntent requestQuote = getRequest(6);
                                    requestQuote.putExtra("code", quoteCode2);
                                    ((MainActivity) getActivity()).sendRequest(requestQuote, taskCallback);
                                    requestQuote = getRequest(7);
                                    requestQuote.putExtra("code", quoteCode2);
                                    ((MainActivity) getActivity()).sendRequest(requestQuote, taskCallback);
                                }

                                // this is not a correct code, stop querying

                                PairedFlagIntent stopTask = getRequest(4);
                                stopTask.putExtra("code", stopCode);
                                ((MainActivity) getActivity()).sendRequest(stopTask, taskCallback);
                                stopTask = getRequest(5);
                                stopTask.putExtra("code", stopCode);
                                ((MainActivity) getActivity()).sendRequest(stopTask, taskCallback);
                                Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);
                                EventBus.getDefault().post(new PageState(2));
                                return;
                            } else {
                                // A valid description promotes the pending code to the confirmed
                                // one for its panel, saves it in the settings, re-arms the
                                // suspension check and records the code in the search history.
                                if (code == lastQuoteCode && code != quoteCode1) {
                                    quoteCode1 = code;
                                    argsIntent.putExtra("last_quote", code);
                                }
                                if (code == dualQualCode && code != quoteCode2) {
                                    quoteCode2 = code;
                                    argsIntent.putExtra("teletext_dual_qual_code", code);
                                }
                                checkSuspense = true;

                                argsIntent.addLatestSearch(code);
                                AppSettingsStore.saveLatestSearch(getActivity(), argsIntent);

                                refreshPortfolioButtons();
                            }
                        }
                    }
                } else {
                    // Any non-snapshot quote response turns off the suspension check until the
                    // next confirmed code change.
                    checkSuspense = false;
                }


                // Drops data for codes no panel shows, for example a late update from the stream
                // of a code just replaced.
                if (quoteCode1 != data.getIntExtra("code", 0) && quoteCode2 != data.getIntExtra("code", 0)) {
                    return;
                }
                boolean showSuspenseDialog = false;
                // Both panels are visited, so when they show the same code one response updates
                // both.
                for (int i = 0; i < 2; i++) {
                    if ((i == 0 && code != quoteCode1)
                            || (i == 1 && code != quoteCode2)) {
                        continue;
                    }
                    // feed_message comes from the request: 1 is the quote stream and 3 the trade
                    // ticker, as built in createRequest. Inside the quote stream,
                    // streaming_response 16 and 17 refresh only the labels, 3 is a full snapshot,
                    // and 4, 6 and 5 carry the last, bid and ask prices.
                    switch (request.getIntExtra("feed_message", -1)) {
                        case 1:
                            switch (response.getIntExtra("streaming_response", -1)) {
                                case 16:
                                case 17:
                                    updateQuoteDisplay(i, data);
                                    break;
                                case 3:

                                    // Caches the snapshot. For panel 1 it also clears the web view
                                    // flags, so scrolling loads the pages again for the new code.
                                    latestQuotes[i] = data;
                                    if (i != 0) {
                                        subChartLoaded = false;
                                        subContentLoaded = false;
                                    }
                                    // A details request (event 3, high part 352) is sent when the
                                    // panel has no dividend records or its records belong to
                                    // another code, with the layout hidden meanwhile; the low part
                                    // carries the panel index and the response comes back to this
                                    // fragment.
                                    if (dividendHistories[i] == null || dividendHistories[i].size() == 0 || (dividendHistories[i].size() > 0 && dividendHistories[i].get(0).getIntExtra("code", 0) != code)) {
                                        dividendLayouts[i].setVisibility(View.GONE);
                                        PairedFlagIntent detailsRequest = getRequest(3);
                                        detailsRequest.setLowPart(i);
                                        detailsRequest.putExtra("code", code);
                                        ((MainActivity) getActivity()).sendRequest(detailsRequest, this);
                                    }
                                    // Only panel 0 asks for headlines (event 8, high part 300),
                                    // and the headline branch below only applies news for
                                    // quoteCode1.
                                    if (i == 0) {
                                        // 1st stock only, get query stock
                                        PairedFlagIntent queryRequest = getRequest(8);

                                        queryRequest.putExtra("code_list", new int[]{data.getIntExtra("code", 0)});
                                        ((MainActivity) getActivity()).sendRequest(queryRequest, this);
                                        getRequest(0);
                                    }
                                    updateQuoteDisplay(i, data);
                                    updateQuoteFields(i, data);
                                    updateAskQueue(i, data);
                                    updateBidQueue(i, data);
                                    // showSuspenseDialog limits the dialog to one per response
                                    // even when both panels show the same suspended code, and any
                                    // earlier dialog is dismissed first.
                                    if (checkSuspense && data.getBooleanExtra("suspense", false)
                                            && !showSuspenseDialog) {
                                        if (suspenseDialog != null) {
                                            suspenseDialog.dismiss();
                                        }
                                        checkSuspense = false;
                                        suspenseDialog = Util.buildOneButtonDialog(getActivity(),
                                                getResources().getString(R.string.suspension),
                                                getResources().getString(R.string.ok),
                                                null);
                                        suspenseDialog.show();
                                        showSuspenseDialog = true;
                                    }
                                    break;
                                case 4:
                                    // The displayed text is parsed after removing commas and
                                    // compared with the new price. For example, "1,234.5" becomes
                                    // 1234.5, and a new last of 1235 flashes green when
                                    // Util.signMultiplier is 1 and red otherwise. An equal price
                                    // flashes nothing, and an empty label skips the comparison.
                                    if (realtimeUpdate && lastPriceViews[i].getText().length() > 0) {
                                        float oldValue = Float.parseFloat(lastPriceViews[i].getText().toString().replaceAll(",", ""));
                                        if (data.getFloatExtra("last", 0.0f) > oldValue) {
                                            if (Util.signMultiplier == 1) {
                                                showFlash(lastFlashGreen[i]);
                                                hideView(lastFlashRed[i]);
                                            } else {
                                                showFlash(lastFlashRed[i]);
                                                hideView(lastFlashGreen[i]);
                                            }
                                        } else if (data.getFloatExtra("last", 0.0f) < oldValue) {
                                            if (Util.signMultiplier == 1) {
                                                showFlash(lastFlashRed[i]);
                                                hideView(lastFlashGreen[i]);
                                            } else {
                                                showFlash(lastFlashGreen[i]);
                                                hideView(lastFlashRed[i]);
                                            }
                                        }
                                    }
                                    updateQuoteDisplay(i, data);
                                    updateQuoteFields(i, data);
                                    break;
                                case 6:
                                    // The bid and ask cases follow the same flash rule as the last
                                    // price, then write the new price with Util.formatNumberFixed
                                    // and refresh that side's queue.
                                    if (realtimeUpdate && bidPriceViews[i].getText().length() > 0) {
                                        float oldValue = Float.parseFloat(bidPriceViews[i].getText().toString().replaceAll(",", ""));
                                        if (data.getFloatExtra("bid", 0.0f) > oldValue) {
                                            if (Util.signMultiplier == 1) {
                                                showFlash(bidFlashGreen[i]);
                                                hideView(bidFlashRed[i]);
                                            } else {
                                                showFlash(bidFlashRed[i]);
                                                hideView(bidFlashGreen[i]);
                                            }
                                        } else if (data.getFloatExtra("bid", 0.0f) < oldValue) {
                                            if (Util.signMultiplier == 1) {
                                                showFlash(bidFlashRed[i]);
                                                hideView(bidFlashGreen[i]);
                                            } else {
                                                showFlash(bidFlashGreen[i]);
                                                hideView(bidFlashRed[i]);
                                            }
                                        }
                                    }
                                    bidPriceViews[i].setText(Util.formatNumberFixed(data.getFloatExtra("bid", 0.0f), -1));
                                    updateBidQueue(i, data);
                                    break;
                                case 5:
                                    if (realtimeUpdate && askPriceViews[i].getText().length() > 0) {
                                        float oldValue = Float.parseFloat(askPriceViews[i].getText().toString().replaceAll(",", ""));
                                        if (data.getFloatExtra("ask", 0.0f) > oldValue) {
                                            if (Util.signMultiplier == 1) {
                                                showFlash(askFlashGreen[i]);
                                                hideView(askFlashRed[i]);
                                            } else {
                                                showFlash(askFlashRed[i]);
                                                hideView(askFlashGreen[i]);
                                            }
                                        } else if (data.getFloatExtra("ask", 0.0f) < oldValue) {
                                            if (Util.signMultiplier == 1) {
                                                showFlash(askFlashRed[i]);
                                                hideView(askFlashGreen[i]);
                                            } else {
                                                showFlash(askFlashGreen[i]);
                                                hideView(askFlashRed[i]);
                                            }
                                        }
                                    }
                                    askPriceViews[i].setText(Util.formatNumberFixed(data.getFloatExtra("ask", 0.0f), -1));
                                    updateAskQueue(i, data);
                                    break;
                            }
                            break;
                        // Trade-ticker stream responses refresh only the trade records of the
                        // matching panel.
                        case 3:
                            updateTradeRecords(i, data);
                            break;
                    }
                }
                break;
            case 300:
                // A failed or empty headline response clears the news indicator. A headline whose
                // stock code is not quoteCode1 leaves the indicator unchanged.
                if (response.getIntExtra("status", 5) != 0 || response.getParcelableArrayListExtra("body").isEmpty()) {
                    ((MainActivity) getActivity()).setNewsIndicatorText("");
                } else {
                    HeadlineIntent headline = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
                    if (headline.getIntExtra("stock_code", 0) == quoteCode1) {
                        int indicator = headline.getIntExtra("news_indicator", 0);
                        ((MainActivity) getActivity()).setNewsIndicatorText(indicator + "");
                    }
                }
                break;
            case 196:
                // For type 0 the list is rebuilt as exactly three slots with ids 0, 1 and 2,
                // taking each from the body when present and from findOrCreatePortfolio's
                // temporary default otherwise.
                if (request.getIntExtra("type_id", 0) == 0) {
                    ArrayList<Portfolio> portfolios = response.getParcelableArrayListExtra("body");
                    if (myPortfolios == null) {
                        myPortfolios = new ArrayList<>();
                    }
                    myPortfolios.clear();
                    for (int i = 0; i < 3; i++) {
                        myPortfolios.add(findOrCreatePortfolio(portfolios, i));
                    }
                }
                // fill in any missing portfolio slot
                for (int i = 0; i < 3 && myPortfolios.size() < 3; i++) {
                    if (i >= myPortfolios.size() || myPortfolios.get(i).getIntExtra("my_portfolio_id", -1) != i) {
                        Portfolio portfolio = new Portfolio();
                        portfolio.putExtra("my_portfolio_id", i);
                        portfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (i + 1));
                        portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<>());
                        myPortfolios.add(i, portfolio);
                    }
                }
                refreshPortfolioButtons();
                break;
            case 352: {
                // Stock details: the first element's code is matched against both confirmed codes,
                // and the dividend header and records are copied into that panel's cached snapshot
                // before its dividend layout is refreshed.
                Util.logMessage(className, "onResponse STOCK_DETAILS");
                ArrayList<MarketStatusIntent> details = response.getParcelableArrayListExtra("body");
                if (details != null && details.size() > 0) {
                    int detailCode = (details.get(0)).getIntExtra("code", 0);

                    Util.logMessage(className, "onResponse STOCK_DETAILS" + detailCode + " mStock1Code: " + quoteCode1 + " mStock2Code:" + quoteCode2);

                    for (int i = 0; i < 2; i++) {
                        if (!(i == 0 && detailCode != quoteCode1) && !(i == 1 && detailCode != quoteCode2)) {
                            MarketStatusIntent detail = details.get(0);
                            // The "hisory" keys must be spelled exactly as updateDividendHistory
                            // reads them, or the records would never reach the popup.
                            latestQuotes[i].putExtra("dividend_hisory_header", detail.getStringExtra("dividend_hisory_header"));
                            latestQuotes[i].putParcelableArrayListExtra("dividend_hisory", detail.getParcelableArrayListExtra("dividend_hisory"));
                            updateDividendHistory(i, latestQuotes[i]);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills the trade rows up to the view's maximum line count, and only when all five ticker
     * arrays are present; each array is read at every row index below that count.
     */
    private void updateTradeRecords(int i, MarketStatusIntent data) {
        if (data == null) {
            return;
        }

        int len = tradeRecords[i].getMaxLine();
        int[] transactionTimes = data.getIntArrayExtra("trade_ticker_time");
        String[] quantities = data.getStringArrayExtra("trade_ticker_quantity");
        float[] tradePrices = data.getFloatArrayExtra("trade_ticker_price");
        String[] tradeTypes = data.getStringArrayExtra("trade_ticker_type");
        String[] tradeSeconds = data.getStringArrayExtra("trade_ticker_second");
        if (transactionTimes != null && quantities != null && tradePrices != null && tradeTypes != null && tradeSeconds != null) {
            for (int index = 0; index < len; index++) {
                tradeRecords[i].setRow(index, new String[]{
                        Util.formatNumberWithDoubles(transactionTimes[index], 4, false, 0, true, 0, 0, ""),
                        quantities[index],
                        Util.formatNumberWithDoubles(tradePrices[index], 1, true, -1, true, 0, 0, ""),
                        tradeTypes[index],
                        tradeSeconds[index]
                });

            }
            // The flash compares the prices of rows 1 and 0, flipped when Util.signMultiplier is
            // not 1. For example, prices 10.0 and 10.2 give +0.2, which calls flashRow(2) with
            // signMultiplier 1 and flashRow(1) otherwise. A zero difference calls flashRow(0).
            if (realtimeUpdate && tradeRecords[i].getRow(0)[2].length() > 0) {
                float change = tradePrices[1] - tradePrices[0];
                change *= (Util.signMultiplier == 1 ? 1 : -1);
                if (change > 0.0f) {
                    tradeRecords[i].flashRow(2, true);
                } else if (change < 0.0f) {
                    tradeRecords[i].flashRow(1, true);
                } else {
                    tradeRecords[i].flashRow(0, true);
                }
            }
        }
    }

    /**
     * Writes a panel's name, code, prices, exchange buttons, range label, change arrow and detail
     * rows from one snapshot; a null snapshot leaves the panel unchanged.
     */
    private void updateQuoteFields(int i, MarketStatusIntent data) {
        if (data == null) {
            return;
        }

        MainActivity activity = (MainActivity) getActivity();

        nameLabels[i].setText(data.getStringExtra("desp"));

        inputLabels[i].setText(Util.formatNumberSigned(data.getIntExtra("code", 0), 5, false, 0));
        lastPriceViews[i].setText(Util.formatNumberSigned(data.getFloatExtra("last", 0.0f), 1, true, -1));
        if (i == 1) {
            // The floating symbol shown while scrolled down always mirrors panel 1's code.
            floatingSymbolView.setText(inputLabels[i].getText());
        }
        // Change and percentage are shown as absolute values, for example -0.25 and -1.2% become
        // "0.25(1.2%)"; the sign is conveyed by the colour and arrow set in updateChangeArrow.
        riseDropViews[i].setText(Util.formatNumberPlain(Math.abs(data.getFloatExtra("change", 0.0f)), false, 3) + "(" + Util.formatNumberPlain(Math.abs(data.getFloatExtra("pct_change", 0.0f)), false, 3) + "%)");
        final int finalI = i;
        // Shrinking waits until the text is laid out, and it is skipped once the fragment is
        // detached or being removed, because getResources would fail then.
        riseDropViews[i].post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded() && !isRemoving()) {
                        Util.shrinkTextToFit(riseDropViews[finalI], getResources().getDimensionPixelSize(R.dimen.teletext_change_text_size));
                    }
                } catch (Exception e) {
                    Util.logException(e);
                }
            }
        });
        bidPriceViews[i].setText(Util.formatNumberSigned(data.getFloatExtra("bid", 0.0f), 1, true, -1));
        askPriceViews[i].setText(Util.formatNumberSigned(data.getFloatExtra("ask", 0.0f), 1, true, -1));

        // The A button starts hidden for every snapshot. It becomes visible when any listed symbol
        // contains ".sh" in any letter case and MainActivity shows SH-HK links. The reader built
        // on "." supplies the A-share code through nextInt, any exception resets it to 0, and a
        // later matching symbol overwrites an earlier one.
        aButtons[i].setVisibility(View.GONE);
        ArrayList<String> otherSymbols = data.getStringArrayListExtra("symbols_in_other_exchanges");
        if (otherSymbols != null && otherSymbols.size() > 0) {
            for (int j = 0; j < otherSymbols.size(); j++) {
                String symbolString = otherSymbols.get(j);
                if (symbolString.contains(".sh")
                        || symbolString.contains(".SH")
                        || symbolString.contains(".Sh")
                        || symbolString.contains(".sH")) {
                    if (activity.isShowShHk()) {
                        aButtons[i].setVisibility(View.VISIBLE);
                    }
                    TokenReader reader = TokenizerFactory.createFor(symbolString, ".");
                    try {
                        if (i == 0) {
                            shCode1 = reader.nextInt();
                        } else {
                            shCode2 = reader.nextInt();
                        }
                    } catch (Exception e) {
                        if (i == 0) {
                            shCode1 = 0;
                        } else {
                            shCode2 = 0;
                        }
                    }
                }
            }
        }

        String outboundEligibleString = data.getStringExtra("outbound_eligible");
        // The SH-HK button shows only when "outbound_eligible" equals "y" ignoring case and
        // MainActivity shows SH-HK links.
        if (outboundEligibleString == null || outboundEligibleString.equals("") || !outboundEligibleString.equalsIgnoreCase("y") || !activity.isShowShHk()) {
            shHkButtons[i].setVisibility(View.GONE);
        } else {
            shHkButtons[i].setVisibility(View.VISIBLE);
        }


        // The range-break label applies only to quote types 1 and 12. The low thresholds are
        // checked from 52 weeks down to 1 week and then the highs in the same order, and the first
        // match wins. Bounds equal to 0 are skipped. Example: last 9.5 with a 52-week low of 10
        // gives the 52-week-low text and strength -6.
        if (data.getIntExtra("quote_type", 0) != 1 && data.getIntExtra("quote_type", 0) != 12) {
            labels52Week[i].setBackgroundResource(0);
            labels52Week[i].setText("");
            labels52Week[i].setVisibility(View.GONE);
        } else {
            labels52Week[i].setVisibility(View.GONE);
            float last = data.getFloatExtra("last", 0.0f);
            int textId = 0;
            labels52Week[i].setBackgroundResource(0);
            if (last > 0) {
                int strength = 0;
                if (last < data.getFloatExtra("52_week_low", 0.0f) && data.getFloatExtra("52_week_low", 0.0f) != 0) {
                    textId = R.string.watchlist_break_52w_lo;
                    strength = -6;
                } else if (last < data.getFloatExtra("_3_month_low", 0.0f) && data.getFloatExtra("_3_month_low", 0.0f) != 0) {
                    textId = R.string.watchlist_break_3m_lo;
                    strength = -5;
                } else if (last < data.getFloatExtra("_1_month_low", 0.0f) && data.getFloatExtra("_1_month_low", 0.0f) != 0) {
                    textId = R.string.watchlist_break_1m_lo;
                    strength = -3;
                } else if (last < data.getFloatExtra("_2_week_low", 0.0f) && data.getFloatExtra("_2_week_low", 0.0f) != 0) {
                    textId = R.string.watchlist_break_10d_lo;
                    strength = -2;
                } else if (last < data.getFloatExtra("_1_week_low", 0.0f) && data.getFloatExtra("_1_week_low", 0.0f) != 0) {
                    textId = R.string.watchlist_break_5d_lo;
                    strength = -1;
                } else if (last > data.getFloatExtra("52_week_high", Float.MAX_VALUE) && data.getFloatExtra("52_week_high", 0.0f) != 0) {
                    textId = R.string.watchlist_break_52w_hi;
                    strength = 6;
                } else if (last > data.getFloatExtra("_3_month_high", Float.MAX_VALUE) && data.getFloatExtra("_3_month_high", 0.0f) != 0) {
                    textId = R.string.watchlist_break_3m_hi;
                    strength = 5;
                } else if (last > data.getFloatExtra("_1_month_high", Float.MAX_VALUE) && data.getFloatExtra("_1_month_high", 0.0f) != 0) {
                    textId = R.string.watchlist_break_1m_hi;
                    strength = 3;
                } else if (last > data.getFloatExtra("_2_week_high", Float.MAX_VALUE) && data.getFloatExtra("_2_week_high", 0.0f) != 0) {
                    textId = R.string.watchlist_break_10d_hi;
                    strength = 2;
                } else if (last > data.getFloatExtra("_1_week_high", Float.MAX_VALUE) && data.getFloatExtra("_1_week_high", 0.0f) != 0) {
                    textId = R.string.watchlist_break_5d_hi;
                    strength = 1;
                }
                // Positive strength uses the green style and negative the red one when
                // Util.signMultiplier is 1, and the colours swap otherwise.
                if (Util.signMultiplier == 1) {
                    if (strength > 0) {
                        // rise 52 weeks
                        labels52Week[i].setBackgroundResource(ResourceIdSets.greenLabelBackgrounds[Util.themeIndex]);
                        labels52Week[i].setTextColor(getResources().getColor(ResourceIdSets.greenLabelTextColors[Util.themeIndex]));
                    } else if (strength < 0) {
                        // drop 52 weeks
                        labels52Week[i].setBackgroundResource(ResourceIdSets.redLabelBackgrounds[Util.themeIndex]);
                        labels52Week[i].setTextColor(getResources().getColor(ResourceIdSets.redLabelTextColors[Util.themeIndex]));
                    } else {
                        labels52Week[i].setBackgroundResource(0);
                    }
                } else {
                    if (strength > 0) {
                        labels52Week[i].setBackgroundResource(ResourceIdSets.redLabelBackgrounds[Util.themeIndex]);
                        labels52Week[i].setTextColor(getResources().getColor(ResourceIdSets.redLabelTextColors[Util.themeIndex]));
                    } else if (strength < 0) {
                        labels52Week[i].setBackgroundResource(ResourceIdSets.greenLabelBackgrounds[Util.themeIndex]);
                        labels52Week[i].setTextColor(getResources().getColor(ResourceIdSets.greenLabelTextColors[Util.themeIndex]));
                    } else {
                        labels52Week[i].setBackgroundResource(0);
                    }
                }
                // The label becomes visible only when a threshold matched; otherwise it stays GONE
                // with empty text.
                if (textId != 0) {
                    labels52Week[i].setText(textId);
                    labels52Week[i].setVisibility(View.VISIBLE);
                } else {
                    labels52Week[i].setText("");
                }
            }
        }

        updateChangeArrow(i, data);

        // Quote types 1, 3, 10 and 12 fill all seven rows; for any other type the rows keep their
        // previous text. A NaN previous close shows as blank instead of a formatted NaN.
        int quoteType = data.getIntExtra("quote_type", 1);
        if (quoteType == 1
                || quoteType == 3
                || quoteType == 10
                || quoteType == 12) {
            quoteItemViews[i][0].setTextLeft(getString(R.string.quote_high));
            quoteItemViews[i][0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("high", 0.0f), 1, true, -1));
            quoteItemViews[i][1].setTextLeft(getString(R.string.quote_low));
            quoteItemViews[i][1].setTextRight(Util.formatNumberSigned(data.getFloatExtra("low", 0.0f), 1, true, -1));

            quoteItemViews[i][2].setTextLeft(getString(R.string.open));
            quoteItemViews[i][2].setTextRight(Util.formatNumberSigned(data.getFloatExtra("open", 0.0f), 1, true, -1));

            quoteItemViews[i][3].setTextLeft(getString(R.string.pre_cls));
            float prevClose = data.getFloatExtra("prev_close", 0.0f);
            if (Float.isNaN(prevClose)) {
                quoteItemViews[i][3].setTextRight("");
            } else {
                quoteItemViews[i][3].setTextRight(Util.formatNumberSigned(prevClose, 1, true, -1));
            }

            quoteItemViews[i][4].setTextLeft(getString(R.string.quote_avg_price));
            quoteItemViews[i][4].setTextRight(Util.formatNumberSigned(data.getFloatExtra("avg_price", 0.0f), 1, true, -1));
            quoteItemViews[i][5].setTextLeft(getString(R.string.vol));
            quoteItemViews[i][5].setTextRight(Util.formatMoneyLocalized(data.getLongExtra("volume", 0), true, 2, getActivity()));
            quoteItemViews[i][6].setTextLeft(getString(R.string.turn));
            quoteItemViews[i][6].setTextRight(Util.formatMoneyLocalized(data.getLongExtra("turnover", 0), true, 2, getActivity()));
        }
    }

    /**
     * Colours the last price and change text by the sign of "change" and picks the arrow. With
     * Util.signMultiplier 1, a rise shows a green up arrow and a fall a red down arrow, and the
     * colours swap otherwise. Zero removes the arrow and resets both texts to the normal colour,
     * overriding applyChangeColor.
     */
    private void updateChangeArrow(int i, MarketStatusIntent data) {
        if (data == null) {
            return;
        }
        Util.applyChangeColor(getResources(), lastPriceViews[i], data.getFloatExtra("change", 0.0f));
        Util.applyChangeColor(getResources(), riseDropViews[i], data.getFloatExtra("change", 0.0f));
        if (data.getFloatExtra("change", 0.0f) > 0) {
            if (Util.signMultiplier == 1) {
                priceArrows[i].setImageResource(ResourceIdSets.greenUpArrows[Util.themeIndex]);
            } else {
                priceArrows[i].setImageResource(ResourceIdSets.redUpArrows[Util.themeIndex]);
            }
        } else if (data.getFloatExtra("change", 0.0f) < 0) {
            if (Util.signMultiplier == 1) {
                priceArrows[i].setImageResource(ResourceIdSets.redDownArrows[Util.themeIndex]);
            } else {
                priceArrows[i].setImageResource(ResourceIdSets.greenDownArrows[Util.themeIndex]);
            }
        } else {
            priceArrows[i].setImageDrawable(null);
            lastPriceViews[i].setTextColor(getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
            riseDropViews[i].setTextColor(getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
        }
    }

    /**
     * Rewrites each ask row up to the view's maximum line count and flashes rows whose formatted
     * share or order text differs, ignoring case, from what is shown. The comparison must run
     * before setRow replaces the old text, and the update is skipped when either array is absent.
     */
    private void updateAskQueue(int i, MarketStatusIntent data) {
        if (data == null) {
            return;
        }

        int len = askQueues[i].getMaxLine();
        float[] askQueueShares = data.getFloatArrayExtra("ask_shares_queue");
        int[] askQueueOrders = data.getIntArrayExtra("ask_order_queue");
        if (askQueueShares == null || askQueueOrders == null) {
            return;
        }
        for (int index = 0; index < len; index++) {
            String[] queue = askQueues[i].getRow(index);
            String updatedShareQueue = Util.formatVolumeShort(askQueueShares[index]);
            String updatedOrderQueue = Util.formatNumberFixed(askQueueOrders[index], 0);
            if (realtimeUpdate && (!queue[0].equalsIgnoreCase(updatedShareQueue) || !queue[1].equalsIgnoreCase(updatedOrderQueue))) {
                askQueues[i].setFlash(index, true);
            }
            askQueues[i].setRow(index, new String[]{updatedShareQueue, updatedOrderQueue});
        }
    }

    /**
     * Same flow as updateAskQueue, applied to the bid queue arrays.
     */
    private void updateBidQueue(int i, MarketStatusIntent data) {
        if (data == null) {
            return;
        }

        int len = bidQueues[i].getMaxLine();
        float[] bidQueueShares = data.getFloatArrayExtra("bid_shares_queue");
        int[] bidQueueOrders = data.getIntArrayExtra("bid_order_queue");
        if (bidQueueShares == null || bidQueueOrders == null) {
            return;
        }
        for (int index = 0; index < len; index++) {
            String[] queue = bidQueues[i].getRow(index);
            String updatedShareQueue = Util.formatVolumeShort(bidQueueShares[index]);
            String updatedOrderQueue = Util.formatNumberFixed(bidQueueOrders[index], 0);
            if (realtimeUpdate && (!queue[0].equalsIgnoreCase(updatedShareQueue) || !queue[1].equalsIgnoreCase(updatedOrderQueue))) {
                bidQueues[i].setFlash(index, true);
            }
            bidQueues[i].setRow(index, new String[]{updatedShareQueue, updatedOrderQueue});
        }
    }

    /**
     * Shows a panel's dividend header and stores its records, making the tap target visible only
     * when at least one record exists.
     */
    private void updateDividendHistory(int i, MarketStatusIntent data) {
        if (data == null) {
            return;
        }
        dividendHeaders[i].setText(data.getStringExtra("dividend_hisory_header"));
        dividendHistories[i] = data.getParcelableArrayListExtra("dividend_hisory");
        dividendLayouts[i].setVisibility(dividendHistories[i] != null && dividendHistories[i].size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCodeSelected(int code) {
        MainActivity activity = (MainActivity) getActivity();
        int oldCode;
        int quoteTaskCode;
        int levelTwoTaskCode;
        int tabSetIndex;
        if (lastQuoteCode < 0) {
            lastQuoteCode = code;
            oldCode = quoteCode1;
            quoteTaskCode = 0;
            levelTwoTaskCode = 1;
            tabSetIndex = 1;
        } else {
            oldCode = quoteCode2;
            dualQualCode = code;
            quoteTaskCode = 6;
            levelTwoTaskCode = 7;
            tabSetIndex = 0;
        }
        if (!((MainActivity) getActivity()).hasFullAccess()) {
            return true;
        }
        // Codes for which Util.isInvalidIndex is true open page 73 with the code and are not
        // streamed into a panel.
        if (Util.isInvalidIndex(code)) {
            if (Util.isInvalidIndex(code)) {
                Bundle bundle = new Bundle();
                bundle.putInt("code", code);
                pushPage(73, bundle);
            }
        } else {
            resetTab(tabSetIndex ^ 1);
            PairedFlagIntent requestQuote = getRequest(quoteTaskCode);
            requestQuote.putExtra("code", code);
            ((MainActivity) getActivity()).sendRequest(requestQuote, taskCallback);

            requestQuote = getRequest(levelTwoTaskCode);
            requestQuote.putExtra("code", code);
            ((MainActivity) getActivity()).sendRequest(requestQuote, taskCallback);

            // The previous confirmed code is stopped only when the panels showed different codes
            // and neither pending code still uses it. Example: panels showing 5 and 700, with 9
            // entered for panel 0, stop the streams for 5. When both panels showed the same code,
            // the other panel still needs its stream.
            if (quoteCode1 != quoteCode2) {
                if (oldCode != lastQuoteCode && oldCode != dualQualCode) {
                    // stop old one
                    PairedFlagIntent stopTask = getRequest(4);
                    stopTask.putExtra("code", oldCode);
                    ((MainActivity) getActivity()).sendRequest(stopTask, taskCallback);
                    stopTask = getRequest(5);
                    stopTask.putExtra("code", oldCode);
                    ((MainActivity) getActivity()).sendRequest(stopTask, taskCallback);
                }
            }


            scrollView.smoothScrollTo(0, 0);
            // Only a panel-1 change blanks both web views and shows their progress bars; the pages
            // reload on scroll after the new snapshot clears the loaded flags.
            if (tabSetIndex == 0) {
                progressBarWebView.setVisibility(View.VISIBLE);
                subContentWebView.loadUrl("about:blank");
                progressBarWebView2.setVisibility(View.VISIBLE);
                subChartWebView.loadUrl("about:blank");
            }

            reportPage();
        }
        return true;
    }

    @Override
    protected void loadBinaryData() {
        if (!liveEnabled) {
            fillPerfInfo(latestQuotes[0]);
            updateQuoteDisplay(0, latestQuotes[0]);
            updateQuoteFields(0, latestQuotes[0]);
            fillPerfInfo(latestQuotes[1]);
            updateQuoteDisplay(1, latestQuotes[1]);
            updateQuoteFields(1, latestQuotes[1]);
        }
        super.loadBinaryData();
    }

    @Override
    public boolean onKeywordSelected(String keyword) {
        Bundle bundle = new Bundle();
        bundle.putString("code", keyword);
        ArrayList<Integer> pageStack = argsIntent.getIntegerArrayListExtra("page_stack");
        pageStack.remove(0);
        pageStack.add(0, Integer.valueOf(0));
        MainActivity activity = (MainActivity) getActivity();
        activity.openPageWithBundle(15, bundle);
        return true;
    }

    @Override
    protected PairedFlagIntent createRequest(int eventCode) {

        PairedFlagIntent request = new PairedFlagIntent();
        request.putExtra("language", argsIntent.getIntExtra("language", 0));

        switch (eventCode) {
            // quote stream of the first (0) and second (6) panel
            case 6:
            case 0:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", extraIntent != null && extraIntent.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 1);
                break;
            // trade ticker stream of the first (1) and second (7) panel
            case 7:
            case 1:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", extraIntent != null && extraIntent.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 3);
                break;
            case 4:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", extraIntent != null && extraIntent.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 5);
                break;

            case 5:
                request.setParts(16, 0);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", extraIntent != null && extraIntent.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 7);
                break;
            case 3:
                request.setHighPart(352);
                request.putExtra("quality", 0);
                break;
            case 9:
                request.setHighPart(308);
                MainActivity activity = (MainActivity) getActivity();
                // Without a launch intent the member id is the literal string "null", not a null
                // value.
                request.putExtra("member_id", activity.hasLaunchIntent() ? activity.getUserSession().getStringExtra("member_id") : "null");
                break;
            case 8:
                request.setHighPart(300);
                break;
            case 2:
                request.setParts(196, 0);
                request.putExtra("type_id", 0);
                break;
            default:
                return null;
        }
        return request;
    }

    /**
     * Whether a request belongs to this page and may be sent.
     */
    @Override
    public boolean canRequest(PairedFlagIntent request) {
        if (request.getHighPart() == 308) {
            return super.canRequest(request);
        }
        if (super.canRequest(request)) {
            if (request.getHighPart() == 232
                    || request.getHighPart() == 352
                    || request.getHighPart() == 300
                    || request.getHighPart() == 196
                    || ((request.getIntExtra("feed_message", -1) == 1
                    || request.getIntExtra("feed_message", -1) == 7
                    || request.getIntExtra("feed_message", -1) == 3
                    || request.getIntExtra("feed_message", -1) == 5)
                    && (request.getIntExtra("code", -1) == lastQuoteCode || request.getIntExtra("code", -1) == quoteCode1
                    || request.getIntExtra("code", -1) == dualQualCode || request.getIntExtra("code", -1) == quoteCode2))
                    ) {
                return true;
            }
        }
        return false;
    }
}
