package app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.data.BubblePopup;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.chart2.TimeLineChart;
import app.dialog.StockInputDialogFragment;
import app.model.MarketStatusIntent;
import app.model.Portfolio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Detailed quote screen for one stock code, on either the HK or the China market. The list has no
 * rows of its own: the quote panel is its header and the web panels are its footer.
 */
public class QuoteDetailFragment extends BaseFragment implements View.OnClickListener,
        StockInputDialogFragment.SelectionListener, View.OnTouchListener, AdapterView.OnItemClickListener {

    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");

    private Handler refreshHandler;

    private TimeLineChart chartController;

    private int currentPage;

    private int currentCode;

    private int lastCode;

    private Portfolio dataSource;

    private MarketStatusIntent dataStore;

    private SearchHistoryIntent intent;

    private TeletextIntent launchIntent;

    /**
     * Codes to return to on Back. Entries are always taken from index 0, and the list is emptied
     * each time initViews runs.
     */
    private ArrayList<Integer> backStack;

    /**
     * True for the HK market, false for the China market. Set from the page on top of page_stack
     * and read when picking default codes and the portfolio.
     */
    private boolean hkMarket = true;

    private boolean hkAnimationPending;

    private boolean hasLoaded = false;

    private View chartPlaceholder;

    private BounceListView quoteList;

    private View headerView;

    private View footerView;

    private View errorView;

    private TextView[] detailViews;

    private Button addButton;

    private Button addPanelButton;

    private TextView descriptionView;

    private Button aShareButton;

    private Button alertButton;

    private Button chartButton;

    private TextView infoText;

    private TextView currencyText;

    private View dividendHistoryLayout;

    private TextView changeView;

    private ImageView changeArrow;

    private TextView changeBadge;

    private TextView currentPriceText;

    private TextView changeText;

    private TextView epsView;

    private TextView lowText;

    private TextView openPriceText;

    private TextView dividendView;

    private TextView avgPriceText;

    private TextView askPriceView;

    private TextView bidLotView;

    private TextView askLotView;

    private TextView bidAskView;

    private TextView lastPriceView;

    private TextView bidAskText;

    private View divider;

    private View bottomBar;

    /**
     * Holds the inflated quote header. It is created only once, so its child views and their state
     * are reused when the view is recreated.
     */
    private View bottomDivider;

    private TextView bidPriceView;

    private TextView askPriceView2;

    private View bidAskLayout;

    private RelativeLayout bidContainer;

    private RelativeLayout askContainer;

    private RelativeLayout bottomLayout;

    private TextView bidLabelText;

    private TextView askLabelText;

    private ImageView keypadShortcutImage;

    private ImageView downArrow;

    private ImageView flagIcon;

    private TextView[] bidAskValueViews;

    private TextView[] bidPriceViews;

    private TextView[] bidPriceViews2;

    private TextView[] askPriceViews;

    private TextView[] askPriceViews2;

    private TextView[] askLotViews;

    private TextView[] bidAskFieldViews;

    private TextView dayRangeText;

    private WebView chartWebView;

    private WebView secondWebView;

    private TextView highText;

    private TextView highlightView;

    private float chartScale;

    private ImageView alertIcon;

    private Button addButton2;

    private Button calculatorButtonB;

    private ImageView anchorImage;

    private TextView auctionText;

    private TextView closeText;

    private BubblePopup anchorPositioner;

    private GestureDetector gestureDetector;

    private GestureDetector gestureDetector2;

    /**
     * Which panel is shown, 0 or 1. A tap flips it between the two.
     */
    private int activePanel;

    private ArrayAdapter<String> listAdapter;

    private View firstWebPanel;

    private View contentView;

    private View[] pageIndicators;

    private TextView closePriceView;

    private boolean isAnnounced;

    private View bidAskDivider;

    private LayoutMode activeSection;

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Back is consumed only while backStack has entries. When it is empty, the key falls
        // through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && backStack.size() != 0) {
            currentCode = backStack.remove(0);
            loadQuote(currentCode);
            return true;
        }
        return super.onKeyEvent(keyCode, event);
    }

    @Override
    public void onPreCreateView(final Bundle savedInstanceState) {
        intent = ((MainActivity) getActivity()).getSearchHistoryIntent();
        launchIntent = ((MainActivity) getActivity()).getTeletextIntent();

        launchIntent.putExtra("from_page", 0);

        // Seed an empty search history with a default code and save it at once, so later reads of
        // last_quote always find a value.
        if (intent.getIntegerArrayListExtra("latest_search").size() == 0) {
            intent.addLatestSearch(1);
            intent.putExtra("last_quote", 1);
            AppSettingsStore.saveLatestSearch(getActivity(), intent);
        }

        if (intent.getIntegerArrayListExtra("latest_search_sh").size() == 0) {
            intent.addLatestSearchSh(600000);
            intent.putExtra("last_quote_sh", 600000);
            AppSettingsStore.saveLatestSearchSh(getActivity(), intent);
        }

        // The page on top of the stack decides between the HK and the China market
        int topPage = intent.getIntegerArrayListExtra("page_stack").get(0);
        if (topPage == 73) {
            if (hkMarket) {
                hkMarket = false;
            }
        } else {
            if (!hkMarket) {
                hkMarket = true;
            }
        }

        if (hkMarket) {
            currentCode = intent.getIntExtra("last_quote", 1);
            // A "code" argument overrides the last viewed quote. Its default matches the market's
            // default.
            if (getArguments() != null)
                currentCode = getArguments().getInt("code", 1);
        } else {
            currentCode = intent.getIntExtra("last_quote_sh", 600000);
            if (getArguments() != null)
                currentCode = getArguments().getInt("code", 600000);
        }

        // Read once before the view is created. createView and bindListeners only touch the
        // refresh animation views when this is true.
        hkAnimationPending = intent.getBooleanExtra("show_hkquote_animation", false);

        chartScale = 0.0F;

        // Languages not listed keep an offset of 0.
        switch (Util.languageIndex) {
            case 1:
                chartScale = -5.0F;
                break;
            case 3:
                chartScale = 3.0F;
                break;
            case 4:
                chartScale = 7.0F;
                break;
        }

        if (getString(R.string.is_tablet).equals("true")) {
            // Tablets scale the language offset. For example, -5.0 becomes -8.28125 and 7.0
            // becomes 11.59375.
            chartScale *= 1.65625f;
        }

        activePanel = 0;
        dataSource = hkMarket ? AppSettingsStore.loadGroupedMyPortfolioHk(getContext()) : AppSettingsStore
                .loadGroupedMyPortfolioCn(getContext());
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detailed_quote_base, container, false);
        // The header views are looked up only on first inflation. Later calls keep the existing
        // fields.
        if (bottomDivider == null) {
            bottomDivider = inflater.inflate(R.layout.view_detailed_quote_hd, null, false);
            bidAskDivider = bottomDivider.findViewById(ViewIds.layout_switch_button);
            bidAskDivider.setOnClickListener(this);
            closePriceView = (TextView) bottomDivider.findViewById(ViewIds.text_view_switch_button);
            chartPlaceholder = bottomDivider.findViewById(ViewIds.progress_bar_chart);
            dividendHistoryLayout = bottomDivider.findViewById(ViewIds.layout_dividend_history);
            addButton = (Button) bottomDivider.findViewById(ViewIds.button_add);
            addPanelButton = (Button) bottomDivider.findViewById(ViewIds.button_add_panel);
            descriptionView = (TextView) bottomDivider.findViewById(ViewIds.text_view_name);
            aShareButton = (Button) bottomDivider.findViewById(ViewIds.button_a_button);
            alertButton = (Button) bottomDivider.findViewById(ViewIds.button_h_button);
            chartButton = (Button) bottomDivider.findViewById(ViewIds.button_sh_hk_button);
            infoText = (TextView) bottomDivider.findViewById(ViewIds.text_view_input);
            currencyText = (TextView) bottomDivider.findViewById(ViewIds.text_view_currency);
            changeView = (TextView) bottomDivider.findViewById(ViewIds.text_view_dividend_history_header);
            changeArrow = (ImageView) bottomDivider.findViewById(ViewIds.image_view_price_arrow);
            changeBadge = (TextView) bottomDivider.findViewById(ViewIds.text_view_52_weeks);
            currentPriceText = (TextView) bottomDivider.findViewById(ViewIds.text_view_current_price);
            changeText = (TextView) bottomDivider.findViewById(ViewIds.text_view_change);
            epsView = (TextView) bottomDivider.findViewById(ViewIds.text_view_high);
            lowText = (TextView) bottomDivider.findViewById(ViewIds.text_view_low);
            openPriceText = (TextView) bottomDivider.findViewById(ViewIds.text_view_open);
            dividendView = (TextView) bottomDivider.findViewById(ViewIds.text_view_pre_cls);
            avgPriceText = (TextView) bottomDivider.findViewById(ViewIds.text_view_avg_price);
            askPriceView = (TextView) bottomDivider.findViewById(ViewIds.text_view_volume);
            bidLotView = (TextView) bottomDivider.findViewById(ViewIds.text_view_turnover);
            askLotView = (TextView) bottomDivider.findViewById(ViewIds.text_view_quote_method);
            bidAskView = (TextView) bottomDivider.findViewById(ViewIds.text_view_last_update);
            lastPriceView = (TextView) bottomDivider.findViewById(ViewIds.text_view_quote);
            bidAskText = (TextView) bottomDivider.findViewById(ViewIds.text_view_bid_ask);
            headerView = bottomDivider.findViewById(ViewIds.linear_layout_quote);
            bidAskLayout = bottomDivider.findViewById(ViewIds.relative_layout_bid_ask);
            bidPriceView = (TextView) bottomDivider.findViewById(ViewIds.text_view_bid);
            askPriceView2 = (TextView) bottomDivider.findViewById(ViewIds.text_view_ask);
            bidContainer = (RelativeLayout) bottomDivider.findViewById(ViewIds.layout_bid_container);
            askContainer = (RelativeLayout) bottomDivider.findViewById(ViewIds.layout_ask_container);
            bidLabelText = (TextView) bottomDivider.findViewById(ViewIds.text_view_bid_label);
            askLabelText = (TextView) bottomDivider.findViewById(ViewIds.text_view_ask_label);
            bottomLayout = (RelativeLayout) bottomDivider.findViewById(ViewIds.layout_last_update_container);
            alertIcon = (ImageView) bottomDivider.findViewById(ViewIds.image_view_bid_ask_preview);
            addButton2 = (Button) bottomDivider.findViewById(ViewIds.button_calculator_11);
            calculatorButtonB = (Button) bottomDivider.findViewById(ViewIds.button_calculator_12);

            bidAskValueViews = new TextView[bidAskValueIds.length];
            for (int i = 0; i < bidAskValueIds.length; i++) {
                bidAskValueViews[i] = (TextView) bottomDivider.findViewById(bidAskValueIds[i]);
            }

            detailViews = new TextView[detailIds.length];
            for (int i = 0; i < detailIds.length; i++) {
                detailViews[i] = (TextView) bottomDivider.findViewById(detailIds[i]);
            }

            bidPriceViews = new TextView[bidPriceIds.length];
            for (int i = 0; i < bidPriceIds.length; i++) {
                bidPriceViews[i] = (TextView) bottomDivider.findViewById(bidPriceIds[i]);
            }
            bidPriceViews2 = new TextView[bidPrice2Ids.length];
            for (int i = 0; i < bidPrice2Ids.length; i++) {
                bidPriceViews2[i] = (TextView) bottomDivider.findViewById(bidPrice2Ids[i]);
            }

            askPriceViews = new TextView[askPriceIds.length];
            for (int i = 0; i < askPriceIds.length; i++) {
                askPriceViews[i] = (TextView) bottomDivider.findViewById(askPriceIds[i]);
            }
            askPriceViews2 = new TextView[askPrice2Ids.length];
            for (int i = 0; i < askPrice2Ids.length; i++) {
                askPriceViews2[i] = (TextView) bottomDivider.findViewById(askPrice2Ids[i]);
            }
            askLotViews = new TextView[askLotIds.length];
            for (int i = 0; i < askLotIds.length; i++) {
                askLotViews[i] = (TextView) bottomDivider.findViewById(askLotIds[i]);
            }
            bidAskFieldViews = new TextView[bidAskFieldIds.length];
            for (int i = 0; i < askLotIds.length; i++) {
                bidAskFieldViews[i] = (TextView) bottomDivider.findViewById(bidAskFieldIds[i]);
            }
        }

        quoteList = (BounceListView) rootView.findViewById(ViewIds.list_view);
        // The footer is kept across view recreation in the same way as the header.
        if (footerView == null) {
            footerView = inflater.inflate(R.layout.footer_quote, quoteList, false);
            errorView = footerView.findViewById(ViewIds.layout_webview_container);
            firstWebPanel = footerView.findViewById(ViewIds.progress_bar_webview);
            chartWebView = (WebView) footerView.findViewById(ViewIds.web_view_sub_content);

            contentView = footerView.findViewById(ViewIds.layout_webview_container_2);
            bottomBar = footerView.findViewById(ViewIds.progress_bar_webview_2);
            secondWebView = (WebView) footerView.findViewById(ViewIds.web_view_sub_chart);
        }

        // Push the list below the index bar while that bar is shown.
        if (!MainActivity.indexBarHidden) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) quoteList.getLayoutParams();
            lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
        }

        keypadShortcutImage = (ImageView) rootView.findViewById(ViewIds.image_view_keypad_shortcut);
        downArrow = (ImageView) rootView.findViewById(ViewIds.image_view_keypad_shortcut_cover);

        if (hkAnimationPending) {
            divider = rootView.findViewById(ViewIds.layout_refresh_anim);
            flagIcon = (ImageView) rootView.findViewById(ViewIds.image_view_pull_down_arrow);
        }

        // These lookups run on every createView, outside the one-time block, and a new BubblePopup
        // is built each time.
        highText = (TextView) bottomDivider.findViewById(ViewIds.text_view_last_desp);
        anchorImage = (ImageView) bottomDivider.findViewById(ViewIds.image_view_bubble_popup_button);
        auctionText = (TextView) bottomDivider.findViewById(ViewIds.text_view_auction);
        closeText = (TextView) rootView.findViewById(ViewIds.text_view_floating_symbol);
        anchorPositioner = new BubblePopup(bottomDivider.findViewById(ViewIds.layout_container_pos_vcm_cas),
                anchorImage, intent);
        return rootView;
    }

    @Override
    protected void initViews(View rootView) {
        refreshHandler = new Handler();

        if (chartController == null) {
            chartController = new TimeLineChart(getActivity(), null);
        }
        // A quote already loaded is redrawn from dataStore. Otherwise the paging state is reset.
        if (dataStore != null) {
            loadStock(dataStore, false);
        } else {
            currentPage = 0;
            lastCode = 0;
        }

        backStack = new ArrayList<Integer>();
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            private boolean scrolling = false;

            @Override
            public boolean onDown(MotionEvent e) {
                scrolling = false;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                try {
                    // Count a fling only if it travels more than 100 px sideways and is faster
                    // horizontally than vertically.
                    return Math.abs((int) (event2.getX() - event1.getX())) > 100
                            && Math.abs(velocityX) > Math.abs(velocityY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                try {
                    // Once vertical movement passes 5 px, the gesture is handed to the list. The
                    // down event is replayed first so the list starts its drag from the original
                    // point. Each event's y is shifted by headerView's top.
                    if (!scrolling && Math.abs(e2.getY() - e1.getY()) > 5) {
                        scrolling = true;
                        e1.setLocation(e1.getX(), e1.getY() + headerView.getTop());
                        quoteList.onTouchEvent(e1);
                    }
                    if (scrolling) {
                        e2.setLocation(e2.getX(), e2.getY() + headerView.getTop());
                        quoteList.onTouchEvent(e2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                switch (activeSection) {
                    case BID_ASK_QUOTE:
                        // In the bid/ask section, only a tap in the bottom 5% of the header
                        // switches panels. For a 400 px header, that means y above 380.
                        if (Float.compare(headerView.getMeasuredHeight() * 0.95f, e.getY()) < 0) {
                            activePanel = activePanel == 0 ? 1 : 0;
                            refreshLastUpdate();
                        }
                        break;
                    case LAST_UPDATE:
                        activePanel = activePanel == 0 ? 1 : 0;
                        refreshLastUpdate();
                        break;
                    case CHART:
                        // Skip a tap that ended a scroll, and do nothing before any quote data has
                        // arrived.
                        if (!scrolling && dataStore != null) {
                            openStockDetail();
                        }
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onReceiveEvent(int event) {
        // When Util.isInvalidIndex is true for the code and there is no A-share access, every
        // event except 33 is dropped.
        if (Util.isInvalidIndex(currentCode) && !((MainActivity) getActivity()).hasAShareAccess() && event != 33) {
            return;
        }

        switch (event) {
            case 1:
                loadQuote(currentCode);
                break;
            case 33:
                // Undo the highlight overlay: restore the title, toolbar, refresh header and
                // default orientation.
                if (highlightView != null) {
                    ((RelativeLayout) getView().findViewById(ViewIds.layout_detailed_quote_base)).removeView(highlightView);
                    highlightView = null;
                    ((MainActivity) getActivity()).setPageTitle(R.string.page_title_hk_detailed_quote);
                    ((MainActivity) getActivity()).setToolbarMode(0);
                    quoteList.setBouceRefreshHeaderVisibility(View.VISIBLE);
                    getActivity().setRequestedOrientation(getDefaultOrientation());
                    // With more than one entry in backStack, closing the overlay ends here and
                    // event 22 is not passed on.
                    if (backStack.size() > 1) {
                        return;
                    }
                }
                super.onReceiveEvent(22);
                break;
            case 54:
                if (hkMarket)
                    ((MainActivity) getActivity()).showPageWithAnimation(84,
                            R.anim.quote_slide_in_from_left, R.anim.quote_slide_out_to_right);
                else
                    ((MainActivity) getActivity()).showPageWithAnimation(72,
                            R.anim.quote_slide_in_from_left, R.anim.quote_slide_out_to_right);
                break;
            case 24:
                if (dataStore != null) {
                    // Codes for which Util.isInvalidIndex is true are stored under the A-share key
                    // and open page 82. Others use the plain key and page 22.
                    if (Util.isInvalidIndex(currentCode)) {
                        intent.putExtra("basic_fundamental_stock_code_a_share", currentCode);
                        AppSettingsStore.saveBasicFundamentalStockCodeAShare(getActivity(), intent);
                        openPage(82);
                    } else {

                        intent.putExtra("basic_fundamental_stock_code", currentCode);
                        AppSettingsStore.saveBasicFundamentalStockCode(getActivity(), intent);
                        openPage(22);
                    }
                }
                break;

            case 25:
                if (dataStore != null) {
                    intent.putExtra("company_news", true);
                    // The news lookup uses the code text currently shown in infoText and restarts
                    // at page 1.
                    intent.putExtra("news_headline_company_code",
                            infoText.getText().toString());
                    intent.putExtra("news_content_page_no", 1);
                    intent.putExtra("news_headline_last_visit", 0);
                    intent.putExtra("refresh_news_data", true);
                    openPage(6);
                }
                break;

            default:
                super.onReceiveEvent(event);
                break;
        }
    }

    @Override
    protected void bindListeners(View rootView) {
        // Header and footer are added before setAdapter. On older Android versions, adding a
        // header after the adapter is set throws an exception.
        quoteList.addHeaderView(bottomDivider);
        quoteList.addFooterView(footerView);
        // The adapter stays empty, so the list shows only its header and footer.
        listAdapter = new ArrayAdapter<String>(getActivity(), 0, new ArrayList<String>());
        quoteList.setAdapter(listAdapter);

        // Swap in the chart view each time, since the header is reused but the chart view is
        // requested again.
        if (bottomDivider.findViewById(ViewIds.layout_chart) != null) {
            ((ViewGroup) bottomDivider.findViewById(ViewIds.layout_chart)).removeAllViews();
            ((ViewGroup) bottomDivider.findViewById(ViewIds.layout_chart)).addView(chartController.getChartView(getActivity()));
            bottomDivider.findViewById(ViewIds.layout_chart).setOnTouchListener(this);
        }

        addButton.setOnClickListener(this);
        addPanelButton.setOnClickListener(this);

        setupQuoteSection();
        // Without A-share access, the A-share, H and SH/HK buttons are hidden and get no click
        // listeners.
        if (((MainActivity) getActivity()).hasAShareAccess()) {

            aShareButton.setOnClickListener(this);
            alertButton.setOnClickListener(this);
        } else {
            aShareButton.setVisibility(View.GONE);
            alertButton.setVisibility(View.GONE);
            chartButton.setVisibility(View.GONE);
        }

        infoText.setOnClickListener(this);
        dividendHistoryLayout.setOnClickListener(this);

        detailViews[0].setOnClickListener(this);
        detailViews[1].setOnClickListener(this);
        headerView.setOnTouchListener(this);
        bidAskLayout.setOnTouchListener(this);

        bottomLayout.setOnTouchListener(this);
        lastPriceView.setOnClickListener(this);
        bidAskText.setOnClickListener(this);

        bidContainer.setOnClickListener(this);
        askContainer.setOnClickListener(this);

        if (calculatorButtonB != null) {
            calculatorButtonB.setOnClickListener(this);
        }

        if (addButton2 != null) {
            addButton2.setOnClickListener(this);
        }

        quoteList.setOnRefreshListener(this);
        quoteList.setOnTouchListener(this);

        // The divider view only exists when the animation flag was set in createView.
        if (hkAnimationPending) {
            divider.setOnClickListener(this);
        }

        if (intent.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcutImage.setVisibility(View.VISIBLE);
            keypadShortcutImage.setOnClickListener(this);
            downArrow.setVisibility(View.VISIBLE);
        } else {
            keypadShortcutImage.setVisibility(View.GONE);
            downArrow.setVisibility(View.GONE);
        }

        refreshLastUpdate();

        anchorImage.setOnClickListener(this);

        // Used by the second web view. Scrolls are consumed and a single tap opens the stock
        // detail.
        gestureDetector2 = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // open stock detail
                openStockDetail();
                return true;
            }
        });

        chartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Move events are consumed so the web view never scrolls itself and the list keeps
                // the drag. Other events pass through.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        chartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        chartWebView.getSettings().setJavaScriptEnabled(true);
        chartWebView.getSettings().setUseWideViewPort(true);
        chartWebView.getSettings().setLoadWithOverviewMode(true);
        chartWebView.getSettings().setSavePassword(false);

        chartWebView.setWebViewClient(webViewClient);

        secondWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector2.onTouchEvent(event);
            }

        });

        secondWebView.getSettings().setJavaScriptEnabled(true);
        secondWebView.getSettings().setUseWideViewPort(true);
        secondWebView.getSettings().setLoadWithOverviewMode(true);
        secondWebView.getSettings().setSavePassword(false);

        secondWebView.setWebViewClient(webViewClient);

        // Applied after JavaScript is enabled on both web views.
        Util.removeJsInterfaces(chartWebView);
        Util.removeJsInterfaces(secondWebView);

        quoteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The floating symbol is shown once the footer's top is within 50 px of the list
                // top.
                closeText.setVisibility(footerView.getTop() <= 50 ? View.VISIBLE : View.GONE);

                // Load web page 0 once the footer rises 50 px into the header's height. For a 1200
                // px header, that is a footer top below 1150. This runs on every scroll callback
                // while the condition holds.
                if (footerView.getTop() < bottomDivider.getHeight() - 50) {
                    loadWebPage(0);
                }
                // Load web page 1 once half the footer's height has risen past the header's
                // bottom. For a 1200 px header and an 800 px footer, that is a footer top below
                // 800.
                if (footerView.getTop() < bottomDivider.getHeight() - footerView.getHeight() / 2) {
                    loadWebPage(1);
                }

            }
        });

        clearViews();
    }

}
