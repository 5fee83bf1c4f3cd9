/*
 * Shows a detailed quote for one stock code: price and change, a grid of fifteen value fields, a
 * five-level bid/ask queue, a time-line chart and a dividend-history popup. onResume takes the
 * code from the last_quote_sh setting or the "code" argument, negates it for SZA and SZB market
 * types, and calls requestQuote. When no StreamingClient exists, requestQuote only connects one,
 * and onSessionReady calls it again to send the quote request. onResponse stores the returned
 * quote in quoteData, saves it as the latest search and switches the stream to that code.
 * Streaming data and the hi/lo switch both render through bindQuote, and the fields quoteData,
 * stockCode, pendingCode, codeHistory and the shared settings object link these paths.
 */
package app.fragment;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.adapter.DividendPagerAdapter;
import app.anim.ViewManager;
import app.chart.ChartController;
import app.chart2.TimeLineChart;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog2.LotPriceCalculatorDialog;
import app.model.ArticleItem;
import app.model.DividendRecord;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.stock.HttpClient;
import app.stock.StockApi;
import app.streaming.StreamListener;
import app.streaming.StreamingClient;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import app.dialog.StockInputDialogFragment;

/**
 * This fragment shows detailed quote of an A-share stock.
 */
public class DetailedQuoteFragment extends BaseFragment implements OnClickListener,
        StockInputDialogFragment.SelectionListener, OnItemClickListener, StreamListener,
        OnTouchListener {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");

    private RelativeLayout snapshotRefreshLayout;
    private LinearLayout snapshotRefreshContainer;
    private TextView snapshotRefreshTime;
    private RelativeLayout quote13Layout;
    private LinearLayout quote14Layout;
    private LinearLayout quote15Layout;
    private RelativeLayout bidAsk5Layout;
    private RelativeLayout lastUpdateContainer2;
    private RelativeLayout lastUpdateContainerBidAsk;
    private ImageView bidAskPreview;

    /**
     * Chart settings object owned by the activity. onResponse and the chart click write
     * "stock_id_sh" into it and then persist it through AppSettingsStore.saveStockIds.
     */
    private TeletextIntent stockIntent;
    /**
     * App settings object shared with MainActivity and changed in place. It holds the latest
     * searches, last_quote_sh, the hi/lo period choice, page_stack, the language and the
     * price-alert flags. Each change that must outlive the process is followed by an explicit
     * AppSettingsStore save call.
     */
    private SearchHistoryIntent settings;

    private View chartProgressBar;
    /**
     * Created in initViews on the thread that runs it. It only schedules refreshRunnable, the
     * five-second chart retry.
     */
    private Handler refreshHandler;

    /**
     * Chart data session. loadBinaryData creates it, bindQuote and refreshRunnable reload it,
     * onPause stops it and onDestroyView destroys it and sets it to null. Every user checks for
     * null first, because the view and the session have different lifetimes.
     */
    private ChartController chartSession;

    /**
     * Overlay view. When it is set, onDestroyView and event 33 remove it from
     * layout_detailed_quote_base and clear the reference.
     */
    private TextView popupView;

    private View dividendLayout;
    private View switchLayout;
    private TextView switchLabel1;
    private TextView switchLabel2;
    private ImageView priceArrow;
    private TextView dividendHeader;

    private Button addButton;
    private Button addPanelButton;
    private Button aButton;
    private Button hButton;
    private Button shHkButton;
    private Button calculator11Button;
    private Button calculator12Button;
    private TextView nameView;
    private TextView inputField;
    private TextView currencyView;
    private TextView week52Label;
    private TextView currentPriceView;
    private TextView changeView;
    private TextView highView;
    private TextView lowView;
    private TextView openView;
    private TextView preCloseView;
    private TextView avgPriceView;
    private TextView volumeView;
    private TextView turnoverView;
    private TextView quoteMethodView;
    private TextView lastUpdateView;
    private TextView quoteMethod2View;
    private TextView quoteMethodBidAskView;
    private TextView lastUpdate2View;
    private TextView lastUpdateBidAskView;
    private View bidAskBottomTab;
    private TextView quoteTab;
    private TextView bidAskTab;
    private View quoteLayout;
    private View bidAskLayout;
    private AutoResizeTextView bidView;
    private AutoResizeTextView askView;
    private RelativeLayout bidContainer;
    private RelativeLayout askContainer;
    private TextView bidLabel;
    private TextView askLabel;
    private View bidAskSwitchLayout;
    private TextView bidAskSwitchLabel1;
    private TextView bidAskSwitchLabel2;

    private RelativeLayout lastUpdateContainer;

    private View refreshAnimView;
    private ImageView pullDownArrow;
    /**
     * Set to false in onPreCreateView. createView looks up refreshAnimView and pullDownArrow, and
     * bindListeners wires a click on them, only when this is true, so both stay null otherwise.
     */
    private boolean showRefreshAnim;

    /**
     * Label views for the fifteen-row value grid. Index i always holds the view for
     * quoteFieldIds[i], because createView fills the array in the id order.
     */
    private TextView[] quoteFieldViews;
    /**
     * Value views parallel to quoteFieldViews. bindQuote writes them by fixed index: 0 EPS, 1 PE,
     * 2 dividend, 3 yield/TTM yield, 4 payout, 5 turnover rate, 6 volume/rate ratio, 7 limit
     * prices, 8 circulation, 9 market cap, 10 lot, 11 spreads, 12 period hi/lo, 13 PB and 14
     * shares issued.
     */
    private TextView[] quoteValueViews;
    private static final int[] quoteFieldIds = {
            R.id.text_view_quote_field_1, R.id.text_view_quote_field_2,
            R.id.text_view_quote_field_3, R.id.text_view_quote_field_4,
            R.id.text_view_quote_field_5, R.id.text_view_quote_field_6,
            R.id.text_view_quote_field_7, R.id.text_view_quote_field_8,
            R.id.text_view_quote_field_9, R.id.text_view_quote_field_10,
            R.id.text_view_quote_field_11, R.id.text_view_quote_field_12,
            R.id.text_view_quote_field_13, R.id.text_view_quote_field_14,
            R.id.text_view_quote_field_15
    };
    private static final int[] quoteValueIds = {
            R.id.text_view_quote_value_1, R.id.text_view_quote_value_2,
            R.id.text_view_quote_value_3, R.id.text_view_quote_value_4,
            R.id.text_view_quote_value_5, R.id.text_view_quote_value_6,
            R.id.text_view_quote_value_7, R.id.text_view_quote_value_8,
            R.id.text_view_quote_value_9, R.id.text_view_quote_value_10,
            R.id.text_view_quote_value_11, R.id.text_view_quote_value_12,
            R.id.text_view_quote_value_13, R.id.text_view_quote_value_14,
            R.id.text_view_quote_value_15
    };

    /**
     * Five price rows per side of the order book. updateOrderQueue fills index 0 to 4 of
     * bidPriceViews, bidLotViews, askPriceViews and askLotViews from the quote's queue arrays, so
     * every queue array must hold at least five entries.
     */
    private TextView[] bidPriceViews;
    private static final int[] bidPriceIds = {
            R.id.text_view_bid_price_1, R.id.text_view_bid_price_2,
            R.id.text_view_bid_price_3, R.id.text_view_bid_price_4,
            R.id.text_view_bid_price_5
    };
    private TextView[] bidLotViews;
    private static final int[] bidLotIds = {
            R.id.text_view_bid_lot_1, R.id.text_view_bid_lot_2,
            R.id.text_view_bid_lot_3, R.id.text_view_bid_lot_4,
            R.id.text_view_bid_lot_5
    };
    private TextView[] askPriceViews;
    private static final int[] askPriceIds = {
            R.id.text_view_ask_price_1, R.id.text_view_ask_price_2,
            R.id.text_view_ask_price_3, R.id.text_view_ask_price_4,
            R.id.text_view_ask_price_5
    };
    private TextView[] askLotViews;
    private static final int[] askLotIds = {
            R.id.text_view_ask_lot_1, R.id.text_view_ask_lot_2,
            R.id.text_view_ask_lot_3, R.id.text_view_ask_lot_4,
            R.id.text_view_ask_lot_5
    };
    /**
     * Six label/value pairs shown in the bid/ask panel. bindQuote fills values 0 to 4;
     * applyFieldNames sets the labels from a string array by index.
     */
    private TextView[] bidAskFieldViews;
    private static final int[] bidAskFieldIds = {
            R.id.text_view_bid_ask_field_1, R.id.text_view_bid_ask_field_2,
            R.id.text_view_bid_ask_field_3, R.id.text_view_bid_ask_field_4,
            R.id.text_view_bid_ask_field_5, R.id.text_view_bid_ask_field_6
    };
    private TextView[] bidAskValueViews;
    private static final int[] bidAskValueIds = {
            R.id.text_view_bid_ask_value_1, R.id.text_view_bid_ask_value_2,
            R.id.text_view_bid_ask_value_3, R.id.text_view_bid_ask_value_4,
            R.id.text_view_bid_ask_value_5, R.id.text_view_bid_ask_value_6
    };

    private TimeLineChart chartView;

    private Portfolio portfolio;

    /**
     * False while a chart load is waiting for an answer, true once ChartController.refresh has
     * drawn. refreshRunnable keeps re-requesting the chart only while this is false.
     */
    private boolean chartAcked = false;
    /**
     * Set by bindQuote when the trimmed event_countdown text equals the quote_result_ann string,
     * and left unchanged when the countdown is null. The dividend click uses it to pick the simple
     * countdown popup instead of the paged history.
     */
    private boolean isResultAnnounced;
    /**
     * Back-navigation stack of codes, newest at index 0. Codes are pushed when jumping to
     * alternateCode or in onCodeSelected, and the Back key pops them. initViews makes a new list,
     * so the history does not survive a view rebuild.
     */
    private ArrayList<Integer> codeHistory;
    /**
     * Code on screen, stored negative for SZA and SZB market types; onResume and onResponse both
     * apply that sign rule. The bid/ask order page, the price alert and refreshRunnable read it.
     */
    private int stockCode;
    /**
     * Code that a tap on value view 1 (phone) or value view 2 (tablet) jumps to. It is used only
     * when it is non-zero, and it is cleared in initViews when there is no quote and again on each
     * bindQuote.
     */
    private int alternateCode;
    /**
     * Code of the same listing on another exchange, parsed by bindQuote from
     * symbols_in_other_exchanges, with SZ codes negated. It is 0 when no entry parses. The A and H
     * buttons open it.
     */
    private int otherExchangeCode;
    /**
     * Last code passed to requestQuote. onSessionReady sends it once the stream reports it is
     * ready; a value of 0 means nothing is pending.
     */
    private int pendingCode;
    /**
     * 0 shows the quote grid and 1 shows the bid/ask panel. updateBidAskTabs renders it, and other
     * values leave the tabs unchanged.
     */
    private int tabMode;
    private LotPriceCalculatorDialog calculatorDialog;
    /**
     * Pixels added to every text size that applyTextSizes sets and to the shrink limit of the
     * change text. It is derived once in onPreCreateView from Util.fontSize.
     */
    private float fontSizeOffset;
    /**
     * Latest quote. onResponse, applyQuoteList and bindQuote set it. Most click handlers and
     * events do nothing while it is null.
     */
    private MarketStatusIntent quoteData;

    /**
     * Streaming connection. It is null until the first requestQuote. onPause disconnects it and
     * sets it to null, so the first requestQuote after resuming connects again instead of sending
     * a request.
     */
    private StreamingClient quoteListener;

    /**
     * One indicator dot per dividend record, rebuilt each time the paged dividend popup opens, and
     * read by pageChangeListener.
     */
    private View[] pageIndicators;
    private TextView pagerIndicatorText;

    /**
     * Keeps the dividend popup's indicator dots and "page x/y" text in step with the selected
     * ViewPager page. The scroll callbacks are not used.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The current page's dot is disabled and all others are enabled, the same marking the
            // popup sets for page 0 when it opens.
            for (int i = pageIndicators.length - 1; i >= 0; i--) {
                pageIndicators[i].setEnabled(i != position);
            }
            // The page text is 1-based. For example, selecting position 1 of four records shows
            // "2/4".
            pagerIndicatorText.setText(getString(R.string.quote_dividend_page_indicator,
                    (position + 1) + "/" + pageIndicators.length));
        }
    };

    /**
     * Extra pixel offset per value view, indexed like quoteValueViews. Only applyTextSizes uses
     * it.
     */
    private float[] valueFontOffsets;
    /**
     * Set by computeValueFontOffsets, so the offsets are measured from the first bound texts only
     * and are reused for every later rebind in this fragment instance.
     */
    private boolean offsetsComputed;

    /**
     * Runs before the view is built. It loads the shared settings, the chart settings and the
     * grouped portfolio, and turns the global font-size choice into fontSizeOffset.
     */
    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        settings = activity.getAppSettings();
        stockIntent = activity.getChartSettings();
        // Marks the chart settings as coming from page 0 of the chart flow; the meaning of the
        // value lives in the chart page.
        stockIntent.putExtra("from_page", 0);

        // With an empty SH search history, the code 600000 is added and saved as last_quote_sh, so
        // there is a stored code to fall back to from the first launch on.
        if (settings.getIntegerArrayListExtra("latest_search_sh").size() == 0) {
            settings.addAShareLatestSearch(600000);
            settings.putExtra("last_quote_sh", 600000);
            AppSettingsStore.saveLatestSearchSh(getActivity(), settings);
        }

        showRefreshAnim = false;
        fontSizeOffset = 0;
        // Font choice to pixel offset: 1 gives -5, 3 gives +3, 4 gives +7, and any other value,
        // including 2, keeps 0.
        switch (Util.fontSize) {
            case 1:
                fontSizeOffset = -5;
                break;
            case 3:
                fontSizeOffset = 3;
                break;
            case 4:
                fontSizeOffset = 7;
                break;
        }

        // Tablet layouts scale the offset by 53/32; for example +7 becomes 7 × 53 / 32 = 11.59375
        // px.
        if (getString(R.string.is_tablet).equals("true")) {
            fontSizeOffset = fontSizeOffset * 53f / 32f;
        }
        // Each new view starts on the quote tab; bindListeners applies it through
        // updateBidAskTabs.
        tabMode = 0;

        // The portfolio is loaded once here and changed in place by the add-panel button, which
        // then saves it.
        portfolio = AppSettingsStore.loadGroupedMyPortfolioCn(getContext());
    }

    /**
     * Inflates the layout and caches every view the fragment touches. Listeners are attached later
     * in bindListeners.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.fragment_detailed_quote_a_share,
                container, false);

        switchLayout = baseView.findViewById(R.id.layout_switch_button);
        // The same click handler serves both hi/lo switch buttons; onClick toggles the period for
        // both.
        switchLayout.setOnClickListener(this);
        switchLabel1 = (TextView) baseView.findViewById(R.id.text_view_switch_button_1);
        switchLabel2 = (TextView) baseView.findViewById(R.id.text_view_switch_button_2);

        chartProgressBar = baseView.findViewById(R.id.progress_bar_chart);

        dividendLayout = baseView.findViewById(R.id.layout_dividend_history);

        addButton = (Button) baseView.findViewById(R.id.button_add);
        addPanelButton = (Button) baseView.findViewById(R.id.button_add_panel);
        nameView = (TextView) baseView.findViewById(R.id.text_view_name);
        aButton = (Button) baseView.findViewById(R.id.button_a_button);
        hButton = (Button) baseView.findViewById(R.id.button_h_button);
        shHkButton = (Button) baseView.findViewById(R.id.button_sh_hk_button);
        inputField = (TextView) baseView.findViewById(R.id.text_view_input);
        currencyView = (TextView) baseView.findViewById(R.id.text_view_currency);
        dividendHeader = (TextView) baseView.findViewById(R.id.text_view_dividend_history_header);
        priceArrow = (ImageView) baseView.findViewById(R.id.image_view_price_arrow);
        week52Label = (TextView) baseView.findViewById(R.id.text_view_52_weeks);
        currentPriceView = (TextView) baseView.findViewById(R.id.text_view_current_price);
        changeView = (TextView) baseView.findViewById(R.id.text_view_change);
        highView = (TextView) baseView.findViewById(R.id.text_view_high);
        lowView = (TextView) baseView.findViewById(R.id.text_view_low);
        openView = (TextView) baseView.findViewById(R.id.text_view_open);
        preCloseView = (TextView) baseView.findViewById(R.id.text_view_pre_cls);
        avgPriceView = (TextView) baseView.findViewById(R.id.text_view_avg_price);
        volumeView = (TextView) baseView.findViewById(R.id.text_view_volume);
        turnoverView = (TextView) baseView.findViewById(R.id.text_view_turnover);
        quoteMethodView = (TextView) baseView.findViewById(R.id.text_view_quote_method);
        lastUpdateView = (TextView) baseView.findViewById(R.id.text_view_last_update);
        bidAskBottomTab = baseView.findViewById(R.id.layout_quote_bid_ask_bottom_tab);
        quoteTab = (TextView) baseView.findViewById(R.id.text_view_quote);
        bidAskTab = (TextView) baseView.findViewById(R.id.text_view_bid_ask);
        quoteLayout = baseView.findViewById(R.id.linear_layout_quote);
        bidAskLayout = baseView.findViewById(R.id.relative_layout_bid_ask);
        bidView = (AutoResizeTextView) baseView.findViewById(R.id.text_view_bid);
        askView = (AutoResizeTextView) baseView.findViewById(R.id.text_view_ask);
        bidContainer = (RelativeLayout) baseView.findViewById(R.id.layout_bid_container);
        askContainer = (RelativeLayout) baseView.findViewById(R.id.layout_ask_container);
        bidLabel = (TextView) baseView.findViewById(R.id.text_view_bid_label);
        askLabel = (TextView) baseView.findViewById(R.id.text_view_ask_label);
        lastUpdateContainer = (RelativeLayout) baseView.findViewById(R.id.layout_last_update_container);
        quoteMethod2View = (TextView) baseView.findViewById(R.id.text_view_quote_method_2);
        quoteMethodBidAskView = (TextView) baseView.findViewById(R.id.text_view_quote_method_bid_ask);
        lastUpdate2View = (TextView) baseView.findViewById(R.id.text_view_last_update_2);
        lastUpdateBidAskView = (TextView) baseView.findViewById(R.id.text_view_last_update_bid_ask);
        bidAskSwitchLabel1 = (TextView) baseView.findViewById(R.id.text_view_switch_button_bid_ask_1);
        bidAskSwitchLabel2 = (TextView) baseView.findViewById(R.id.text_view_switch_button_bid_ask_2);

        bidAskSwitchLayout = baseView.findViewById(R.id.layout_switch_button_bid_ask);
        bidAskSwitchLayout.setOnClickListener(this);

        snapshotRefreshTime = (TextView) baseView.findViewById(R.id.text_view_snapshot_refresh_time);
        snapshotRefreshLayout = (RelativeLayout) baseView.findViewById(R.id.layout_snapshot_refresh);
        snapshotRefreshContainer = (LinearLayout) baseView.findViewById(R.id.layout_snapshot_refresh_container);

        quote13Layout = (RelativeLayout) baseView.findViewById(R.id.layout_quote_13);
        quote14Layout = (LinearLayout) baseView.findViewById(R.id.layout_quote_14);
        quote15Layout = (LinearLayout) baseView.findViewById(R.id.layout_quote_15);
        bidAsk5Layout = (RelativeLayout) baseView.findViewById(R.id.layout_bid_ask_5);

        lastUpdateContainer = (RelativeLayout) baseView.findViewById(R.id.layout_last_update_container);
        lastUpdateContainer2 = (RelativeLayout) baseView.findViewById(R.id.layout_last_update_container_2);
        lastUpdateContainerBidAsk = (RelativeLayout) baseView.findViewById(R.id.layout_last_update_container_bid_ask);

        bidAskPreview = (ImageView) baseView.findViewById(R.id.image_view_bid_ask_preview);

        calculator11Button = (Button) baseView.findViewById(R.id.button_calculator_11);
        calculator12Button = (Button) baseView.findViewById(R.id.button_calculator_12);

        // Each lookup loop fills its array in the same order as its id array, so index i of a view
        // array always matches id i. findViewById gives null for an id absent from the layout,
        // which is why applyFieldNames checks each view for null.
        quoteFieldViews = new TextView[quoteFieldIds.length];
        for (int i = 0; i < quoteFieldIds.length; i++) {
            quoteFieldViews[i] = (TextView) baseView.findViewById(quoteFieldIds[i]);
        }

        quoteValueViews = new TextView[quoteValueIds.length];
        for (int i = 0; i < quoteValueIds.length; i++) {
            quoteValueViews[i] = (TextView) baseView.findViewById(quoteValueIds[i]);
        }

        bidPriceViews = new TextView[bidPriceIds.length];
        for (int i = 0; i < bidPriceIds.length; i++) {
            bidPriceViews[i] = (TextView) baseView.findViewById(bidPriceIds[i]);
        }

        bidLotViews = new TextView[bidLotIds.length];
        for (int i = 0; i < bidLotIds.length; i++) {
            bidLotViews[i] = (TextView) baseView.findViewById(bidLotIds[i]);
        }

        askPriceViews = new TextView[askPriceIds.length];
        for (int i = 0; i < askPriceIds.length; i++) {
            askPriceViews[i] = (TextView) baseView.findViewById(askPriceIds[i]);
        }

        askLotViews = new TextView[askLotIds.length];
        for (int i = 0; i < askLotIds.length; i++) {
            askLotViews[i] = (TextView) baseView.findViewById(askLotIds[i]);
        }

        bidAskFieldViews = new TextView[bidAskFieldIds.length];
        for (int i = 0; i < bidAskFieldIds.length; i++) {
            bidAskFieldViews[i] = (TextView) baseView.findViewById(bidAskFieldIds[i]);
        }

        bidAskValueViews = new TextView[bidAskValueIds.length];
        for (int i = 0; i < bidAskFieldIds.length; i++) {
            bidAskValueViews[i] = (TextView) baseView.findViewById(bidAskValueIds[i]);
        }

        // The refresh animation views are looked up only when enabled; otherwise they stay null
        // and nothing else touches them.
        if (showRefreshAnim) {
            refreshAnimView = baseView.findViewById(R.id.layout_refresh_anim);
            pullDownArrow = (ImageView) baseView.findViewById(R.id.image_view_pull_down_arrow);
        }
        return baseView;
    }

    @Override
    protected void initViews(View baseView) {
        // A new Handler is made for each view, and refreshRunnable posts to it. It is created
        // here, before loadBinaryData or bindQuote can schedule the retry.
        refreshHandler = new Handler();
        // The chart survives view recreation and is built only once. bindListeners attaches a
        // fresh view from its initChart.
        if (chartView == null) {
            chartView = new TimeLineChart(getActivity(), null);
        }

        // Without a quote the cross-exchange codes are reset; if a quote survived, its codes are
        // kept until the next bindQuote.
        if (quoteData == null) {
            alternateCode = 0;
            otherExchangeCode = 0;
        }

        // A new back-history list each time, so earlier code jumps are forgotten after the view is
        // rebuilt.
        codeHistory = new ArrayList<Integer>();
    }

    /**
     * Attaches click handlers, installs the chart view, and sets the first visible state of the
     * tabs and optional panels.
     */
    @Override
    protected void bindListeners(View baseView) {
        // Locks the page to portrait while it is shown; event 33 switches back to
        // getDefaultOrientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        addButton.setOnClickListener(this);
        addPanelButton.setOnClickListener(this);
        showAddPanelButton();

        // When the SH-HK option is off, the A, H and SH-HK buttons are hidden and the A and H
        // buttons get no handler.
        if (((MainActivity) getActivity()).isShowShHk()) {
            aButton.setOnClickListener(this);
            hButton.setOnClickListener(this);
        } else {
            aButton.setVisibility(View.GONE);
            hButton.setVisibility(View.GONE);
            shHkButton.setVisibility(View.GONE);
        }

        // The chart container is emptied and given the view returned by chartView.initChart.
        // Without the removeAllViews, a rebuilt view would add a second chart view into the
        // container.
        if (baseView.findViewById(R.id.layout_chart) != null) {
            ((ViewGroup) baseView.findViewById(R.id.layout_chart)).removeAllViews();
            ((ViewGroup) baseView.findViewById(R.id.layout_chart)).addView(chartView.initChart(getActivity()));
            // onTouch returns false, so touches pass through and the click handler still opens the
            // chart page.
            baseView.findViewById(R.id.layout_chart).setOnTouchListener(this);
            baseView.findViewById(R.id.layout_chart).setOnClickListener(this);
        }

        inputField.setOnClickListener(this);

        dividendLayout.setOnClickListener(this);
        baseView.findViewById(R.id.button_add_price_alert).setOnClickListener(this);
        // Value views 1 and 2 are tappable for the alternate-code jump; onClick decides by device
        // type which of them acts.
        quoteValueViews[0].setOnClickListener(this);
        quoteValueViews[1].setOnClickListener(this);
        quoteTab.setOnClickListener(this);
        bidAskTab.setOnClickListener(this);

        bidContainer.setOnClickListener(this);

        askContainer.setOnClickListener(this);

        if (calculator12Button != null) {
            calculator12Button.setOnClickListener(this);
        }
        if (calculator11Button != null) {
            calculator11Button.setOnClickListener(this);
        }
        if (showRefreshAnim) {
            refreshAnimView.setOnClickListener(this);
        }
        // Draws the tabs for the current tabMode before any quote exists.
        updateBidAskTabs();

        snapshotRefreshLayout.setOnClickListener(this);
        // The fifteenth grid row and the snapshot-refresh bar start hidden, and the quote/bid-ask
        // tab strip starts shown.
        quote15Layout.setVisibility(View.GONE);
        snapshotRefreshLayout.setVisibility(View.GONE);
        bidAskBottomTab.setVisibility(View.VISIBLE);

        onPostBind();
    }

    private void onPostBind() {
    }

    /**
     * Replaces the chart session and, when a quote is already held, asks for its chart data
     * straight away. It also fills the performance info from the held quote when live mode is off.
     */
    @Override
    protected void loadBinaryData() {
        Util.logMessage(className, "loadBinaryData");
        // Any previous chart session is stopped and destroyed before a new one is made, so only
        // one session feeds chartView at a time.
        if (chartSession != null && chartSession.isRunning()) {
            chartSession.stop();
        }
        if (chartSession != null) {
            chartSession.destroy();
            chartSession = null;
        }
        // Chart session for the "SH" symbol space. Its refresh() override is the only place the
        // chart is drawn and chartAcked is set.
        chartSession = new ChartController(getActivity(),
                "SH") {
            @Override
            public void refresh() {
                // Drawing runs only while the fragment is added, resumed and not being removed or
                // detached, and only with a chart view and a quote. A late callback after pausing
                // is ignored.
                if (isAdded()
                        && isResumed()
                        && !isRemoving()
                        && !isDetached()
                        && chartView != null && quoteData != null) {
                    // Chart data is keyed by the signed code: an exchange containing "SZ" negates
                    // it, for example 1 becomes -1, matching the key used by loadCodesByIndex.
                    int code = quoteData.getIntExtra("code", 0);
                    if (quoteData.getStringExtra("exchange") != null
                            && quoteData.getStringExtra("exchange").contains("SZ")) {
                        code *= -1;
                    }
                    Util.logMessage("ChartController", "ChartController ack:" + code);
                    // Marking the chart as answered and removing the pending retry stops
                    // refreshRunnable from reloading data that has just arrived.
                    chartAcked = true;
                    refreshHandler.removeCallbacks(refreshRunnable);
                    chartView.selectFirstSeries();

                    // The chart is reset to its first series, loaded with the chart info, and
                    // given the last, low and high prices plus the previous close before the X and
                    // Y series are set and it is redrawn. The progress bar is hidden only after
                    // that redraw.
                    chartView.load(getActivity(),
                            getChartInfo(code));
                    chartView.setSpacingHint(getLastPrice(code));
                    chartView.setLowValue(getMinPrice(code));
                    chartView.setHighValue(getMaxPrice(code));
                    chartView.setPreCloseValue(quoteData.getFloatExtra("prev_close", 0));
                    chartView.setXData(getSeries(code));
                    chartView.setYData(getChartData(code));
                    chartView.refreshChart();
                    chartProgressBar.setVisibility(View.GONE);
                }
            }
        };
        // The session is started and its view manager is set to immediate updates with a flush, so
        // queued views show without waiting for batching.
        chartSession.start();
        chartSession.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        chartSession.getViewManager().flushViews();
        // With a held quote, the session is cleared and asked for the signed code, chartAcked is
        // reset, and a retry is scheduled in 5000 ms. Removing the old callback first keeps a
        // single retry pending.
        if (quoteData != null) {
            chartAcked = false;
            refreshHandler.removeCallbacks(refreshRunnable);
            if (chartSession != null) {
                chartSession.clear();
                // Default -1 when the quote has no code; an SZ exchange negates it as in
                // refresh().
                int code = quoteData.getIntExtra("code", -1);
                if (quoteData.getStringExtra("exchange") != null
                        && quoteData.getStringExtra("exchange").contains("SZ")) {
                    code *= -1;
                }
                chartSession.loadCodesByIndex(code);
            }
            refreshHandler.postDelayed(refreshRunnable, 5000);
        }

        // liveEnabled comes from the base class. When live updates are off, the held quote fills
        // the performance info and the high/low badge here, because no streaming bind will follow.
        if (!liveEnabled && quoteData != null) {
            fillPerfInfo(quoteData);
            updateHighLowBadge(quoteData);
        }
    }

    /**
     * Opens a page without arguments through the same page_stack handling as
     * navigateToPageWithArgs.
     */
    private void navigateToPage(int pageId) {
        navigateToPageWithArgs(pageId, null);
    }

    /**
     * Sets the top of page_stack to 73 and then opens the page. page_stack must be non-empty,
     * because remove(0) on an empty ArrayList throws IndexOutOfBoundsException.
     */
    private void navigateToPageWithArgs(int pageId, Bundle args) {
        ArrayList<Integer> pageHistory =
                settings.getIntegerArrayListExtra("page_stack");
        pageHistory.remove(0);
        pageHistory.add(0, 73);
        ((MainActivity) getActivity()).openPageWithBundle(pageId, args);
    }

    /**
     * One handler for every clickable view on the page and in its popups. Most branches need
     * quoteData and do nothing without it.
     */
    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        switch (v.getId()) {
            // Both buttons of the base-class popup dialog only close it.
            case R.id.button_popup_cancel:
            case R.id.button_popup_confirm:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            // Saves the other-exchange code as the latest SH search and last_quote_sh, then picks
            // the quote page by default_quote_type. 0 uses last_access_quote (1 opens page 72, any
            // other value page 73), 1 opens page 72, 2 opens page 73, and other values open
            // nothing.
            case R.id.button_a_button:
                settings.addAShareLatestSearch(otherExchangeCode);
                settings.putExtra("last_quote_sh", otherExchangeCode);
                AppSettingsStore.saveLatestSearchSh(activity, settings);
                switch (settings.getIntExtra("default_quote_type", 2)) {
                    case 0:
                        if (settings.getIntExtra("last_access_quote", 2) == 1) {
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
            // Same pattern for the other listing: it is saved as the latest search and last_quote.
            // Type 1, or type 0 with last_access_quote 1, opens page 84; otherwise page 0 is
            // opened with the code in a "code" argument.
            case R.id.button_h_button:
                settings.addLatestSearch(otherExchangeCode);
                settings.putExtra("last_quote", otherExchangeCode);
                AppSettingsStore.saveLatestSearch(activity, settings);
                Bundle args = new Bundle();
                args.putInt("code", otherExchangeCode);
                switch (settings.getIntExtra("default_quote_type", 2)) {
                    case 0:
                        if (settings.getIntExtra("last_access_quote", 2) == 1) {
                            activity.openPage(84);
                        } else {
                            activity.openPageWithBundle(0, args);
                        }
                        break;
                    case 1:
                        activity.openPage(84);
                        break;
                    case 2:
                        activity.openPageWithBundle(0, args);
                        break;
                }
                break;
            // Opens page 86 only once a quote is loaded.
            case R.id.button_sh_hk_button:
                if (quoteData != null) {
                    Util.logInfo(className, "sh_hk_button: toPage=TRADABLE_H_SHARE");
                    navigateToPage(86);
                }
                break;
            // On phones, a tap on the first value pushes the current code onto codeHistory and
            // loads alternateCode, so Back returns to the previous code. On tablets the second
            // value view does the same.
            case R.id.text_view_quote_value_1:
                if (!Util.isTabletDevice(activity)
                        && alternateCode != 0) {
                    codeHistory.add(0, stockCode);
                    stockCode = alternateCode;
                    requestQuote(alternateCode);
                }

                break;
            case R.id.text_view_quote_value_2:
                if (Util.isTabletDevice(activity)
                        && alternateCode != 0) {
                    codeHistory.add(0, stockCode);
                    stockCode = alternateCode;
                    requestQuote(alternateCode);
                }
                break;
            // Opens the code picker on the input field; the chosen code or keyword comes back
            // through onCodeSelected or onKeywordSelected.
            case R.id.text_view_input:
                activity.showPickerDialog((TextView) v, this, 6, false, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
                break;
            // Switches to the bid/ask panel (tabMode 1) and redraws the tabs; nothing happens
            // before a quote arrives.
            case R.id.text_view_bid_ask:
            case R.id.linear_layout_quote:
                if (quoteData != null) {
                    tabMode = 1;
                    if (quoteData.getIntExtra("aa_market_id", 0) == 24
                            || quoteData.getIntExtra("aa_market_id", 0) == 23
                            || quoteData.getIntExtra("aa_market_id", 0) == 4) {
                        lastUpdateContainer2.setVisibility(View.GONE);
                    } else {
                        lastUpdateContainer2.setVisibility(View.GONE);
                    }
                    updateBidAskTabs();
                }
                break;
            // Returns to the quote grid (tabMode 0). The second last-update bar is shown only for
            // market ids 24, 23 and 4.
            case R.id.text_view_quote:
            case R.id.relative_layout_bid_ask:
                if (quoteData != null) {
                    tabMode = 0;
                    if (quoteData.getIntExtra("aa_market_id", 0) == 24
                            || quoteData.getIntExtra("aa_market_id", 0) == 23
                            || quoteData.getIntExtra("aa_market_id", 0) == 4) {
                        lastUpdateContainer2.setVisibility(View.VISIBLE);
                    } else {
                        lastUpdateContainer2.setVisibility(View.GONE);
                    }
                    updateBidAskTabs();
                }
                break;
            // Opens the order page 503 for the current code. The market position is 4 for SZB, 3
            // for SZA, 2 for SHB and 1 otherwise, from the six-digit absolute code; stockCode -123
            // is tested as "000123".
            case R.id.layout_bid_container:
            case R.id.layout_ask_container:
                if (quoteData != null) {
                    Bundle bundle = new Bundle();
                    int marketCode = (Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZB) ? 4
                            : (Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZA) ? 3
                            : (Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SHB) ? 2 : 1;

                    bundle.putInt("market_position", marketCode);
                    bundle.putInt("code", Math.abs(stockCode));
                    // A tap on the ask side sets is_buy true. The order price is parsed from the
                    // tapped side's displayed text: the bid text for the bid container, the ask
                    // text otherwise.
                    bundle.putBoolean("is_buy", (v.getId() == R.id.layout_ask_container));
                    bundle.putDouble("order_price", Util.parseDoubleSafe((v.getId() == R.id.layout_bid_container) ? bidView.getText().toString() : askView.getText().toString()));
                    ((MainActivity) getActivity()).openPageWithBundle(503, bundle);
                }
                break;
            // The popup needs a non-empty dividend list; a missing or empty list ends onClick
            // without showing anything.
            case R.id.layout_dividend_history:
                if (quoteData == null || quoteData.getParcelableArrayListExtra(
                        "dividend_hisory") == null) {
                    return;
                }
                ArrayList<DividendRecord> dividendHistory =
                        quoteData.getParcelableArrayListExtra(
                                "dividend_hisory");
                if (dividendHistory.isEmpty()) {
                    return;
                }
                String exchange = dividendHistory.get(0).getStringExtra("exchange");
                int headerCode = dividendHistory.get(0).getIntExtra("code", 0);
                // The header code is printed six digits wide for an SZ exchange or when
                // Util.isInvalidIndex accepts it, otherwise five digits wide; the pager adapter
                // gets the same six-digit choice.
                int codeLength = ((exchange != null && exchange.contains("SZ")) || (Util.isInvalidIndex(headerCode))) ? 6 : 5;
                String code = Util.formatNumberNoGrouping(headerCode, codeLength, false);
                View contentView;
                // Before the result announcement, the popup is a ViewPager of dividend records
                // with its "more" button hidden and one indicator dot per record.
                if (!isResultAnnounced) {
                    contentView = LayoutInflater.from(
                            getActivity()).inflate(R.layout.popup_view_pager_dividend_history, null, false);
                    contentView.findViewById(R.id.button_dividend_history_more).setVisibility(View.GONE);
                    ViewPager viewPager = (ViewPager) contentView.findViewById(R.id.view_pager_dividend_history);
                    viewPager.setOnPageChangeListener(pageChangeListener);
                    viewPager.setAdapter(new DividendPagerAdapter(dividendHistory, codeLength == 6));
                    ViewGroup indicatorLayout = (ViewGroup) contentView.findViewById(R.id.layout_pager_indicator);
                    pageIndicators = new View[dividendHistory.size()];
                    for (int i = 0; i < dividendHistory.size(); i++) {
                        View indicatorHolder = LayoutInflater.from(getActivity()).inflate(
                                R.layout.view_pager_indicator, indicatorLayout, false);
                        // Each indicator dot is forced to wrap its content before it is added to
                        // the indicator row.
                        LayoutParams params = (LayoutParams) indicatorHolder.getLayoutParams();
                        params.width = LayoutParams.WRAP_CONTENT;
                        params.height = LayoutParams.WRAP_CONTENT;
                        indicatorHolder.setLayoutParams(params);
                        pageIndicators[i] = indicatorHolder.findViewById(R.id.view_indicator);
                        pageIndicators[i].setEnabled(true);
                        indicatorLayout.addView(indicatorHolder);
                    }
                    pagerIndicatorText = (TextView) contentView.findViewById(R.id.text_view_pager_indicator);
                    pagerIndicatorText.setText(getString(R.string.quote_dividend_page_indicator,
                            "1/" + pageIndicators.length));

                    Util.logMessage(className, "mDividendHistory.size: " + dividendHistory.size());
                    // With fewer than two records the dot row is hidden; otherwise dot 0 is
                    // disabled to mark the first page, as onPageSelected does for later pages.
                    if (dividendHistory.size() < 2) {
                        indicatorLayout.setVisibility(View.GONE);
                    } else {
                        pageIndicators[0].setEnabled(false);
                    }
                } else {
                    // After the announcement, a simple popup shows the name, the code and the
                    // event_countdown_desp text instead of the pager.
                    contentView = LayoutInflater.from(
                            getActivity()).inflate(R.layout.popup_view_simple_dividend_history, null, false);
                    ((TextView) contentView.findViewById(R.id.text_view_event_title)).setText(
                            nameView.getText().toString() + " " + code + " " + quoteData.getStringExtra(
                                    "event_countdown_desp"));
                }
                // The popup title is the displayed name plus the formatted code, and the popup is
                // anchored on the dividend row.
                String title = nameView.getText().toString() + " " + code;
                ((MainActivity) getActivity()).showPopupMenu(dividendLayout, title,
                        contentView);
                // Passes the placeholder text for the current access level and language plus
                // "Ashare_event_countdown" or "event_countdown" (chosen by Util.isInvalidIndex on
                // stockCode) to activity.onPopupDismissed.
                int languageIndex = activity.getAppSettings().getIntExtra("language", 0);
                String typeStr = Util.isInvalidIndex(stockCode) ?
                        "Ashare_event_countdown" : "event_countdown";
                activity.onPopupDismissed(
                        activity.getPlaceholderText(activity.hasFullAccess(), languageIndex) + typeStr);
                break;
            // Closes the popup and saves the signed code (negated for SZ) as
            // search_dividend_history. It opens page 21 when Util.isInvalidIndex rejects that code
            // and page 92 when it accepts it.
            case R.id.button_dividend_history_more:
                activity.dismissPopup();
                int codex = quoteData.getIntExtra("code", 0);
                if (quoteData.getStringExtra("exchange") != null && quoteData.getStringExtra("exchange").contains("SZ")) {
                    codex *= -1;
                }
                settings.putExtra("search_dividend_history", codex);
                if (!Util.isInvalidIndex(codex)) {
                    navigateToPage(21);
                } else {
                    navigateToPage(92);
                }
                break;
            // When the app-info flag is_facebook_like_on is set and the matching settings flag is
            // not, the activity's price-alert page opens instead and the rest of this branch is
            // skipped.
            case R.id.button_add_price_alert:
                activity.dismissPopup();
                if (activity.getAppInfo() != null
                        && activity.getAppInfo().getBooleanExtra("is_facebook_like_on", false)
                        && !settings.getBooleanExtra("price_alert_facebook_like", false)) {
                    activity.openPriceAlertPage();
                    break;
                }
                // Until the reminder has been accepted once, a confirm dialog comes first.
                // Accepting saves price_alert_agree_reminder and then opens the temporary price
                // alert for stockCode; declining only closes it. Later taps open the alert
                // directly.
                if (!settings.getBooleanExtra("price_alert_agree_reminder", false)) {
                    dialog = Util.buildConfirmDialog(getActivity(),
                            getString(R.string.price_alert_reminder_message),
                            getString(R.string.price_alert_reminder_agree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    settings.putExtra("price_alert_agree_reminder", true);
                                    AppSettingsStore.savePriceAlertAgreeReminder(getActivity(),
                                            settings);
                                    ((MainActivity) getActivity()).showTempPriceAlert(
                                            null,
                                            0,
                                            null,
                                            true,
                                            stockCode);
                                }
                            },
                            getString(R.string.price_alert_reminder_disagree),
                            null);
                    dialog.show();
                } else {
                    activity.showTempPriceAlert(
                            null,
                            0,
                            null,
                            true,
                            stockCode);
                }
                break;
            // Delegates to the input field's click, so the shortcut opens the same picker.
            case R.id.image_view_keypad_shortcut:
                inputField.performClick();
                break;
            // Both switch buttons flip quote_page_period_hi_lo: 1 becomes 2 and any other value
            // becomes 1. It is saved, and the held quote is rebound so both hi/lo cells and labels
            // change at once.
            case R.id.layout_switch_button:
            case R.id.layout_switch_button_bid_ask:
                if (settings.getIntExtra("quote_page_period_hi_lo", 1) == 1) {
                    settings.putExtra("quote_page_period_hi_lo", 2);
                } else {
                    settings.putExtra("quote_page_period_hi_lo", 1);
                }
                AppSettingsStore.saveQuotePeriodHiLo(v.getContext(), settings);
                if (quoteData != null) {
                    bindQuote(quoteData);
                }
                break;
            // Builds the chart page's stock id from the quote code: five digits plus ".SH" when
            // Util.isInvalidIndex accepts the code, ".HK" otherwise. An SZ exchange uses six
            // digits plus ".SZ". The id is saved and page 75 opens.
            case R.id.layout_chart:
                int code2;
                StringBuilder stockId2Builder = new StringBuilder();
                code2 = quoteData.getIntExtra("code", 1);
                stockId2Builder.append(Util.formatNumberNoGrouping(code2, 5, false)).append(
                        Util.isInvalidIndex(code2) ? ".SH" : ".HK");
                String stockId2 = stockId2Builder.toString();
                if (quoteData.getStringExtra("exchange") != null && quoteData.getStringExtra("exchange").contains("SZ")) {
                    stockId2Builder = new StringBuilder();
                    stockId2 = stockId2Builder.append(Util.formatNumberNoGrouping(code2, 6, false)).append(".SZ").toString();

                }
                stockIntent.putExtra("stock_id_sh", stockId2);
                AppSettingsStore.saveStockIds((MainActivity) getActivity(), stockIntent);
                ((MainActivity) getActivity()).openPage(75);
                break;
            // Asks again for the current code through the normal request path.
            case R.id.layout_snapshot_refresh:
                requestQuote(stockCode);
                break;

            // The help URL is picked by the language setting, which must be a valid index into the
            // URL array; page 52 opens full screen in container_landing.
            case R.id.image_view_bubble_pop_up_cas_info:
                args = new Bundle();
                args.putString("message", AppUrls.cashHelpUrls[settings.getIntExtra("language", 0)]);
                args.putBoolean("source", false);
                ((MainActivity) getActivity()).handleFullScreenRequest(
                        52, args,
                        R.id.container_landing);
                break;
            case R.id.image_view_bubble_pop_up_vcm_info:
                args = new Bundle();
                args.putString("message", AppUrls.vcmHelpUrls[settings.getIntExtra("language", 0)]);
                args.putBoolean("source", false);
                ((MainActivity) getActivity()).handleFullScreenRequest(
                        52, args,
                        R.id.container_landing);
                break;
            // The portfolio is capped at 200 symbols; at or above that a toast is shown and
            // nothing is added.
            case R.id.button_add_panel:
                if (activity.getPortfolioSymbols().size() >= 200) {
                    Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (quoteData != null) {
                    // Uses the absolute value of last_quote_sh, so SZ codes stored negative are
                    // saved unsigned. A new code is inserted at the front, the portfolio is marked
                    // non-temporary, saved and synced. A code already present only shows the
                    // "added" toast.
                    int stockIdx = settings.getIntExtra("last_quote_sh", 600000);
                    if (stockIdx < 0) {
                        stockIdx *= -1;
                    }
                    if (!portfolio.getIntegerArrayListExtra("my_portfolio_list").contains(stockIdx)) {
                        portfolio.getIntegerArrayListExtra("my_portfolio_list").add(0, stockIdx);
                        portfolio.putExtra("is_temp", false);
                        AppSettingsStore.saveGroupedMyPortfolioCn(getContext(), portfolio);
                        syncPortfolioToServer();
                        Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_add), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_added), Toast.LENGTH_SHORT).show();
                    }
                }
                onPostBind();
                break;
            // One calculator dialog instance is reused. A fragment already registered under its
            // tag is removed with commitNow before show, so the same instance is not added twice;
            // the dialog then gets the current quote.
            case R.id.button_calculator_11:
            case R.id.button_calculator_12:
                if (calculatorDialog == null) {
                    calculatorDialog = new LotPriceCalculatorDialog();
                }
                if (getActivity().getSupportFragmentManager()
                        .findFragmentByTag(calculatorDialog.getClass()
                                .getCanonicalName()) != null) {
                    LotPriceCalculatorDialog existingDialog = (LotPriceCalculatorDialog) getActivity().getSupportFragmentManager()
                            .findFragmentByTag(calculatorDialog.getClass().getCanonicalName());
                    getActivity().getSupportFragmentManager().beginTransaction().remove(existingDialog).commitNow();
                }

                calculatorDialog.setArgs(quoteData);
                calculatorDialog.show(getActivity().getSupportFragmentManager(), calculatorDialog.getClass().getCanonicalName());
                break;
            // Hides the refresh animation overlay when it is tapped.
            case R.id.layout_refresh_anim:
                refreshAnimView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Back first walks codeHistory: the newest entry is removed and requested, and the key is
     * consumed. With an empty history the base class handles Back.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
        MainActivity activity = (MainActivity) getActivity();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (codeHistory.size() != 0) {
                // requestQuote does not push, so each Back press shortens the history by one.
                requestQuote(codeHistory.remove(0));
                return true;
            }
        }
        return super.onKeyEvent(keyCode, keyEvent);
    }

    /**
     * Streaming callback. A missing "body" list is ignored; otherwise the update is moved to the
     * UI thread, because it changes views.
     */
    @Override
    public void onStreamingData(Response response) {
        List<MarketStatusIntent> quotes = response.getParcelableArrayListExtra("body");
        if (quotes != null) {
            getActivity().runOnUiThread(() -> applyQuoteList(quotes));
        }
    }

    /**
     * Only the first quote in the list is used; it becomes quoteData and is rendered.
     */
    private void applyQuoteList(List<MarketStatusIntent> quotes) {
        quoteData = quotes.get(0);
        bindQuote(quoteData);
    }

    /**
     * Sends the activity's portfolio symbols with the stored device id to the watchlist service.
     * All three callbacks are empty, so neither success nor failure changes the screen.
     */
    private void syncPortfolioToServer() {
        MainActivity activity = (MainActivity) getActivity();
        String deviceId = settings.getStringExtra("aa_device_id");
        StockApi.updateWatchlist(true, true, deviceId, activity.getPortfolioSymbols(), new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(String key, Object message) { }

            @Override
            public void onError(String key, String message) { }

            @Override
            public void onUnknownHost(String key, String message) { }
        });
    }

    /**
     * The panel button is the only add control shown; the plain add button stays hidden.
     */
    private void showAddPanelButton() {
        addPanelButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
    }

    /**
     * Maps an action number to a request: 0 uses high part 420, 1 uses parts 196/0 with type_id 0,
     * 2 uses 300 and 3 uses 328. Every request carries the language (default 2) and this class
     * name as its action; other numbers return just that.
     */
    @Override
    protected PairedFlagIntent createRequest(int action) {
        MainActivity activity = (MainActivity) getActivity();
        PairedFlagIntent request = new PairedFlagIntent();
        request.putExtra("language", settings.getIntExtra("language", 2));
        request.setAction(className);
        switch (action) {
            case 0:
                request.setHighPart(420);
                MainActivity mainActivity = (MainActivity) getActivity();
                // member_id is the signed-in session's id when the activity has a launch intent,
                // otherwise the literal text "null"; quality is 0.
                request.putExtra("member_id",
                        mainActivity.hasLaunchIntent() ? mainActivity.getUserSession().getStringExtra("member_id") : "null");
                request.putExtra("quality", 0);
                break;
            case 1:
                request.setParts(196, 0);
                request.putExtra("type_id", 0);
                return request;
            case 2:
                request.setHighPart(300);
                break;
            case 3:
                request.setHighPart(328);
                mainActivity = (MainActivity) getActivity();
                request.putExtra("member_id",
                        mainActivity.hasLaunchIntent() ? mainActivity.getUserSession().getStringExtra("member_id") : "null");
                request.putExtra("quality", 0);
                break;
        }
        return request;
    }

    /**
     * Orientation restored by event 33 after bindListeners has locked the page to portrait.
     */
    @Override
    public int getDefaultOrientation(){
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    /**
     * Picker callback. The history is cleared, and the new code is pushed only when
     * Util.isInvalidIndex judges it differently from the current stockCode; the code is then
     * requested and the selection reported as handled.
     */
    @Override
    public boolean onCodeSelected(int code) {
        codeHistory.clear();
        if ((Util.isInvalidIndex(code) && !Util.isInvalidIndex(stockCode))
                || (!Util.isInvalidIndex(code) && Util.isInvalidIndex(stockCode))) {
            codeHistory.add(0, code);
        }

        requestQuote(code);
        return true;
    }

    /**
     * A typed keyword opens page 15 with the keyword in a "code" argument.
     */
    @Override
    public boolean onKeywordSelected(String keyword) {
        Bundle args = new Bundle();
        args.putString("code", keyword);
        navigateToPageWithArgs(15, args);
        return true;
    }

    /**
     * Second half of the connect-then-request handshake. A missing status or a pending code of 0
     * is ignored. A status of "2" (any case) calls requestQuote again, which now finds the stream
     * client set and sends the request.
     */
    @Override
    public void onSessionReady(Response response) {
        String status = response.getStringExtra("web_socket_ready");
        Util.logInfo(className, "[WS] Response: " + status);
        if (status != null) {
            if (Math.abs(pendingCode) == 0) {
                return;
            }

            if (status.equalsIgnoreCase("2")) {
                requestQuote(pendingCode);
            }
        }
    }

    /**
     * Handles request replies only while the activity exists and is not finishing. The loading
     * dialog opened by requestQuote is hidden on the UI thread first.
     */
    @Override
    public void onResponse(Response response) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            getActivity().runOnUiThread(() -> showSignedInState(activity));
            PairedFlagIntent request = response.getParcelableExtra("request");
            // Status 4 is dropped without any message or state change.
            if (response.getIntExtra("status", 5) == 4) {
                return;
            }
            // News replies (high part 300) are handled with any status; other replies go on only
            // when status is 0, and everything else falls to the error branch.
            if (request.getHighPart() == 300 || request.getHighPart() == 300
                    || response.getIntExtra("status", 5) == 0) {
                super.onResponse(response);

                int code;
                switch (request.getHighPart()) {
                    case 300:
                        // The news count is shown only when the reply succeeded, has a body and
                        // its stock_code equals stockCode. A failed or empty reply clears the
                        // text; a reply for another code leaves it as it was.
                        int newsIndicator = 0;
                        if (response.getIntExtra("status", 5)
                                == 0 && !response.getParcelableArrayListExtra("body").isEmpty()) {
                            HeadlineIntent mNews = (HeadlineIntent) response.getParcelableArrayListExtra("body")
                                    .get(0);
                            if (mNews.getIntExtra("stock_code", 0) == stockCode) {
                                newsIndicator = mNews.getIntExtra("news_indicator", 0);
                                ((MainActivity) getActivity()).setNewsIndicatorText(newsIndicator + "");
                            }
                        } else {
                            ((MainActivity) getActivity()).setNewsIndicatorText("");
                        }
                        break;
                    // Quote replies. The first body item becomes quoteData and stockCode, and
                    // stockCode is negated for SZA and SZB market types, tested on the six-digit
                    // absolute code (1 becomes "000001").
                    case 328:
                    case 420:
                    case 332:
                        MarketStatusIntent marketStatus =
                                (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
                        quoteData = marketStatus;
                        code = marketStatus.getIntExtra("code", 1);
                        stockCode = code;
                        if (Util.getMarketType(String.format("%06d", Math.abs(code))) == AppUrls.MarketCode.SZA
                                || Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZB) {
                            if (stockCode > 0) {
                                stockCode = stockCode * -1;
                            }
                        }

                        // Same stock-id rule as the chart click: five digits with ".SH" or ".HK",
                        // or six digits with ".SZ" for an SZ exchange. It is saved for the chart
                        // page.
                        StringBuilder stockIdBuilder = new StringBuilder();
                        stockIdBuilder.append(Util.formatNumberNoGrouping(code, 5, false)).
                                append(Util.isInvalidIndex(code) ? ".SH" : ".HK");
                        String stockId = stockIdBuilder.toString();
                        if (marketStatus.getStringExtra("exchange") != null && marketStatus.getStringExtra("exchange").contains("SZ")) {
                            stockId = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
                        }
                        stockIntent.putExtra("stock_id_sh",
                                stockId);
                        AppSettingsStore.saveStockIds(getActivity(),
                                stockIntent);
                        // The signed stockCode is saved as the latest SH search and last_quote_sh,
                        // so onResume reopens this code next time.
                        settings.addAShareLatestSearch(stockCode);
                        settings.putExtra("last_quote_sh", stockCode);
                        AppSettingsStore.saveLatestSearchSh(
                                activity, settings);
                        // Moves the stream to this quote with the six-digit absolute code. It
                        // expects the streaming client that requestQuote created before it sent
                        // the request.
                        quoteListener.switchCode(quoteData, Util.formatNumberNoGrouping(Math.abs(code), 6, false));

                        // A quote flagged "Y" for suspense shows a one-button suspension notice.
                        if (marketStatus.getStringExtra("suspense").equals("Y")) {
                            dialog = Util.buildOneButtonDialog(activity,
                                    getResources().getString(R.string.suspension),
                                    getResources().getString(R.string.ok), null);
                            dialog.show();
                        }

                        // The top page_stack entry is set to 73: kept if it already is 73,
                        // replaced otherwise.
                        ArrayList<Integer> pageHistory =
                                settings.getIntegerArrayListExtra("page_stack");
                        int top = pageHistory.remove(0);
                        if (top == 73) {
                            pageHistory.add(0, top);
                        } else {
                            pageHistory.add(0, 73);
                        }

                        activity.showRightAndLeftButtons();
                        showAddPanelButton();

                        // The quote's quote_type is kept in settings; onPause and failed requests
                        // reset it to 0.
                        int quoteModeOption = marketStatus
                                .getIntExtra("quote_type", 0);

                        settings.putExtra("hk_last_quote_type",
                                quoteModeOption);

                        // A follow-up news request (action 2, high part 300) is sent for this
                        // code, negated for SZ. Its reply comes back through this method's 300
                        // case.
                        PairedFlagIntent params = createRequest(2);

                        String exchangeHeader = marketStatus.getStringExtra("exchange");
                        int headerFactor = (exchangeHeader != null && exchangeHeader.contains("SZ")) ? -1 : 1;
                        int[] codeList =
                                new int[]{marketStatus.getIntExtra("code", 0) * headerFactor};
                        params.putExtra("code_list", codeList);
                        ((MainActivity) getActivity()).sendRequest(params, this);
                        break;
                    case 232:
                        MarketStatusIntent quoteHD =
                                (MarketStatusIntent) request
                                    .getParcelableExtra("code");
                        break;
                }
            } else {
                // Failures other than high part 196 show "incorrect code" for status 6 and a
                // network error for any other status, then reset hk_last_quote_type to 0.
                if (request.getHighPart() != 196) {
                    if (response.getIntExtra("status", 5) == 6) {
                        Util.showSuccessFailSimple(getChildFragmentManager(),
                                getString(R.string.incorrect_code), false, null);
                    } else {
                        Util.showSuccessFailSimple(getChildFragmentManager(),
                                getString(R.string.network_error), false, null);
                    }
                    settings.putExtra("hk_last_quote_type", 0);
                }
            }
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the chart layout's click still reaches
     * onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return false;
    }

    /**
     * The chart session is destroyed and any overlay removed before the base class tears the view
     * down, while getView() can still find the base layout.
     */
    @Override
    public void onDestroyView() {
        if (chartSession != null) {
            chartSession.destroy();
            chartSession = null;
        }
        if (popupView != null) {
            ((RelativeLayout) getView().findViewById(R.id.layout_detailed_quote_base)).removeView(popupView);
            popupView = null;
        }
        super.onDestroyView();
    }

    /**
     * The quote type is reset, the chart session is stopped (onDestroyView destroys it later), and
     * the stream is disconnected and set to null so the next requestQuote reconnects. The
     * calculator dialog closes with dismissAllowingStateLoss, which does not fail if the state has
     * already been saved.
     */
    @Override
    public void onPause() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            settings.putExtra("hk_last_quote_type", 0);
        }
        if (chartSession != null && chartSession.isRunning()) {
            chartSession.stop();
        }
        if (quoteListener != null) {
            quoteListener.disconnect();
            quoteListener = null;
        }
        super.onPause();
        if (calculatorDialog != null) {
            calculatorDialog.dismissAllowingStateLoss();
        }
        activity.dismissPopup();
    }

    /**
     * Labels are set first with refreshFieldNames. The code comes from last_quote_sh, or from the
     * "code" argument when arguments exist (600000 if that key is missing). A positive SZA or SZB
     * code is negated, for example 1 becomes -1, and a non-zero code is requested.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFieldNames();
        MainActivity activity = (MainActivity) getActivity();
        stockCode = settings.getIntExtra("last_quote_sh", 600000);
        if (getArguments() != null) {
            stockCode = getArguments().getInt("code", 600000);
        }

        if (stockCode != 0) {
            if (Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZA
                    || Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZB) {
                if (stockCode > 0) {
                    stockCode = stockCode * -1;
                }
            }
            requestQuote(stockCode);
        }
    }

    /**
     * Records the code as pending. When Util.isInvalidIndex rejects the code, page 0 is opened
     * with it instead of keeping it on this page. Without a stream client, one is created and
     * connected, and onSessionReady later repeats the call; with a client, a loading dialog is
     * shown and a high-part-328 request is sent if canRequest allows it.
     */
    private void requestQuote(int code) {
        MainActivity activity = (MainActivity) getActivity();
        pendingCode = code;

        if (!Util.isInvalidIndex(code)) {
            Bundle args = new Bundle();
            args.putInt("code", code);
            navigateToPageWithArgs(0, args);
        }

        // The streaming client is connected first; the quote is requested on the next call.
        if (quoteListener == null) {
            quoteListener = new StreamingClient(this);
            quoteListener.connect();
        } else {
            getActivity().runOnUiThread(() -> showSignedOutState(activity));
            PairedFlagIntent request = createRequest(3);
            request.putExtra("code", code);
            if (canRequest(request)) {
                activity.sendRequest(request, this);
                onRequestPrepared(request);
            }
        }
    }

    /**
     * Shows the activity's loading dialog unless a dialog is already showing.
     */
    private static void showSignedOutState(MainActivity activity) {
        if (!activity.isDialogShowing()) {
            activity.showLoadingDialogOnUiThread();
        }
    }

    /**
     * Hides the loading dialog only when one is showing; onResponse calls it for every reply.
     */
    private static void showSignedInState(MainActivity activity) {
        if (activity.isDialogShowing()) {
            activity.hideLoadingDialogOnUiThread();
        }
    }

    /**
     * When Util.isInvalidIndex accepts stockCode and the SH-HK option is off, only event 33 is
     * handled and all others are ignored.
     */
    @Override
    public void onReceiveEvent(int eventId) {
        if (Util.isInvalidIndex(stockCode)
                && !((MainActivity) getActivity()).isShowShHk() && eventId != 33) {
            return;
        }

        switch (eventId) {
            // Event 1 reloads the current code.
            case 1:
                requestQuote(stockCode);
                break;
            // Event 33 removes the overlay, restores the title and orientation, and returns early
            // when codeHistory holds more than one entry. Otherwise, and whenever there was no
            // overlay, event 22 is passed to the base class.
            case 33:
                if (popupView != null) {
                    ((RelativeLayout) getView()
                            .findViewById(R.id.layout_detailed_quote_base))
                            .removeView(popupView);
                    popupView = null;
                    ((MainActivity) getActivity())
                            .setTitleTextRes(R.string.page_title_hk_detailed_quote);
                    ((MainActivity) getActivity())
                            .setLayoutTitleVisibility(View.VISIBLE);
                    getActivity()
                            .setRequestedOrientation(getDefaultOrientation());
                    if(codeHistory.size()>1)
                        return;
                }
                super.onReceiveEvent(22);
                break;
            case 24: // fundamental
                // Fundamentals need a loaded quote: the signed code is saved for that page, then
                // page 82 opens.
                if (quoteData != null) {
                    settings.putExtra(
                            "basic_fundamental_stock_code_a_share", stockCode);
                    AppSettingsStore.saveBasicFundamentalStockCodeAShare(
                            getActivity(), settings);
                    navigateToPage(82);
                }
                break;
            case 25: // company news
                // Company news is opened with the code text shown in the input field, page 1, no
                // last visit and a refresh request, all written to settings before page 6 opens.
                if (quoteData != null) {
                    settings.putExtra("company_news", true);
                    settings.putExtra(
                            "news_headline_company_code",
                            inputField.getText().toString());
                    settings.putExtra(
                            "news_content_page_no", 1);
                    settings.putExtra(
                            "news_headline_last_visit", 0);
                    settings.putExtra("refresh_news_data", true);

                    navigateToPage(6);
                }
                break;
            // Event 54 opens page 72 with slide-in-from-left and slide-out-to-right animations.
            case 54:
                ((MainActivity) getActivity()).openPageWithIndexes(
                        72, R.anim.quote_slide_in_from_left,
                        R.anim.quote_slide_out_to_right);
                break;
            default:
                super.onReceiveEvent(eventId);
        }
    }

    /**
     * An item from the activity's message list opens page 57 with its url and name. Before that,
     * the placeholder text plus "trade_" and the item id is passed to activity.onPopupDismissed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MainActivity activity = (MainActivity) getActivity();
        activity.dismissPopup();
        ArticleItem item = (ArticleItem) activity.getMessageList().get(position);
        Bundle args = new Bundle();
        args.putString("message", item.getStringExtra("url"));
        args.putString("main_title", item.getStringExtra("name"));
        int languageIndex = activity.getAppSettings().getIntExtra("language", 0);
        activity.onPopupDismissed(
                activity.getPlaceholderText(activity.hasFullAccess(), languageIndex)
                        + "trade_" + item.getIntExtra("id", 0));
        navigateToPageWithArgs(57, args);
    }

    /**
     * Swaps the tab backgrounds and text colours between the theme's active and inactive sets,
     * indexed by Util.themeIndex, and shows only the matching panel. The change is reported
     * through trackBidAskView only when Util.isInvalidIndex accepts stockCode.
     */
    private void updateBidAskTabs() {
        switch (tabMode) {
            case 0:
                quoteTab.setBackgroundResource(ResourceIdSets.idSet315[Util.themeIndex]);
                bidAskTab.setBackgroundResource(ResourceIdSets.idSet318[Util.themeIndex]);
                quoteTab.setTextColor(getResources().getColor(ResourceIdSets.idSet322[Util.themeIndex]));
                bidAskTab.setTextColor(getResources().getColor(ResourceIdSets.idSet323[Util.themeIndex]));
                quoteLayout.setVisibility(View.VISIBLE);
                bidAskLayout.setVisibility(View.GONE);

                if (Util.isInvalidIndex(stockCode))
                    trackBidAskView(false);
                break;
            case 1:
                quoteTab.setBackgroundResource(ResourceIdSets.idSet317[Util.themeIndex]);
                bidAskTab.setBackgroundResource(ResourceIdSets.idSet316[Util.themeIndex]);
                quoteTab.setTextColor(getResources().getColor(ResourceIdSets.idSet323[Util.themeIndex]));
                bidAskTab.setTextColor(getResources().getColor(ResourceIdSets.idSet322[Util.themeIndex]));
                quoteLayout.setVisibility(View.GONE);
                bidAskLayout.setVisibility(View.VISIBLE);
                if (Util.isInvalidIndex(stockCode))
                    trackBidAskView(true);
                break;
        }
    }

    /**
     * Fills the five bid and five ask levels. Prices use two decimals, and lots are shares divided
     * by lot_size; for example 25000 shares with a lot size of 100 shows 250 followed by the lot
     * suffix.
     */
    private void updateOrderQueue() {
        float[] bidOrderQueue = quoteData.getFloatArrayExtra("bid_order_queue");
        float[] bidLotQueue = quoteData.getFloatArrayExtra("bid_shares_queue");
        float[] askOrderQueue = quoteData.getFloatArrayExtra("ask_order_queue");
        float[] askLotQueue = quoteData.getFloatArrayExtra("ask_shares_queue");
        long lotSize = quoteData.getLongExtra("lot_size", 0L);
        bidPriceViews[0].setText(Util.formatNumberFixed(bidOrderQueue[0], 2));
        bidLotViews[0].setText(Util.formatMoneyLocalized(bidLotQueue[0] / lotSize, true, 2, getActivity()) +
        getString(R.string.teletext_quote_lot));

        bidPriceViews[1].setText(Util.formatNumberFixed(bidOrderQueue[1], 2));
        bidLotViews[1].setText(Util.formatMoneyLocalized(bidLotQueue[1] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));

        bidPriceViews[2].setText(Util.formatNumberFixed(bidOrderQueue[2], 2));
        bidLotViews[2].setText(Util.formatMoneyLocalized(bidLotQueue[2] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));

        bidPriceViews[3].setText(Util.formatNumberFixed(bidOrderQueue[3], 2));
        bidLotViews[3].setText(Util.formatMoneyLocalized(bidLotQueue[3] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));

        bidPriceViews[4].setText(Util.formatNumberFixed(bidOrderQueue[4], 2));
        bidLotViews[4].setText(Util.formatMoneyLocalized(bidLotQueue[4] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));

        askPriceViews[0].setText(Util.formatNumberFixed(askOrderQueue[0], 2));
        askLotViews[0].setText(Util.formatMoneyLocalized(askLotQueue[0] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));

        askPriceViews[1].setText(Util.formatNumberFixed(askOrderQueue[1], 2));
        askLotViews[1].setText(Util.formatMoneyLocalized(askLotQueue[1] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));

        askPriceViews[2].setText(Util.formatNumberFixed(askOrderQueue[2], 2));
        askLotViews[2].setText(Util.formatMoneyLocalized(askLotQueue[2] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));

        askPriceViews[3].setText(Util.formatNumberFixed(askOrderQueue[3], 2));
        askLotViews[3].setText(Util.formatMoneyLocalized(askLotQueue[3] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));

        askPriceViews[4].setText(Util.formatNumberFixed(askOrderQueue[4], 2));
        askLotViews[4].setText(Util.formatMoneyLocalized(askLotQueue[4] / lotSize, true, 2, getActivity()) +
                getString(R.string.teletext_quote_lot));
    }

    /**
     * Only with the SH-HK option on, passes the placeholder text plus "Ashare_bidask_x5" (panel
     * shown) or "Ashare_quote" to activity.onPopupDismissed.
     */
    private void trackBidAskView(boolean shown) {
        if (((MainActivity) getActivity()).isShowShHk()) {
            Util.logMessage(className, "trackViewForBidAsk:" + shown);
            MainActivity activity = (MainActivity) getActivity();

            int languageIndex = activity.getAppSettings().getIntExtra("language", 0);
            String typeStr = shown ? "Ashare_bidask_x5" : "Ashare_quote";
            activity.onPopupDismissed(
                    activity.getPlaceholderText(activity.hasFullAccess(), languageIndex) + typeStr);
        }
    }

    /**
     * Renders a quote into every view: header, price and change, badge, value grid, bid/ask panel,
     * order queue and text sizes, and then reloads the chart. A null quote changes nothing.
     */
    private void bindQuote(MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        String codeStr = Util.formatNumberNoGrouping(quote.getIntExtra("code", 0), 6, false);

        MainActivity activity = (MainActivity) getActivity();
        quoteData = quote;
        // The countdown text is shown as the dividend header. isResultAnnounced is updated only
        // when the text exists.
        String countdown = quote.getStringExtra("event_countdown");
        dividendHeader.setText(quoteData.getStringExtra("event_countdown"));
        if (countdown != null) {
            if (countdown.trim().equals(getString(R.string.quote_result_ann))) {
                isResultAnnounced = true;
            } else {
                isResultAnnounced = false;
            }
        }
        // The dividend row is made INVISIBLE rather than GONE when there is no history, so its
        // space in the layout stays.
        dividendLayout.setVisibility(quoteData.getParcelableArrayListExtra(
                "dividend_hisory") == null ||
                quoteData.getParcelableArrayListExtra("dividend_hisory").size()
                        == 0 ?
                View.INVISIBLE : View.VISIBLE);
        // Field labels are refreshed on every bind, before the values are written.
        applyFieldNames(quote.getIntExtra("aa_market_id", 0));
        inputField.setText(codeStr);
        nameView.setText(quote.getStringExtra("desp"));
        currencyView.setText("(" + Util.getCurrencyName(activity,
                quote.getStringExtra("currency")) + ")");
        currentPriceView.setText(Util.formatNumberAutoDigits(
                quote.getFloatExtra("last", 0.0F)));

        // High is blank when it is NaN or exactly zero; otherwise it is printed with the signed
        // formatter.
        String high = (!Float.isNaN(quote
                .getFloatExtra("high", 0.0F)) && quote
                .getFloatExtra("high", 0.0F) != 0.0F) ? Util
                .formatNumberSigned(quote
                        .getFloatExtra("high", 0.0F), 1, true, 3)
                : "";
        highView.setText(high);

        String low = (!Float.isNaN(quote
                .getFloatExtra("low", 0.0F)) && quote
                .getFloatExtra("high", 0.0F) != 0.0F) ? Util
                .formatNumberSigned(quote
                        .getFloatExtra("low", 0.0F), 1, true, 3)
                : "";
        lowView.setText(low);

        String open = (!Float.isNaN(quote
                .getFloatExtra("open", 0.0F)) && quote
                .getFloatExtra("high", 0.0F) != 0.0F) ? Util
                .formatNumberSigned(quote
                        .getFloatExtra("open", 0.0F), 1, true, 3)
                : "";
        openView.setText(open);
        // Average price and previous close are blank only for NaN; a zero is still printed.
        String avgPrice = Float.isNaN(quote.getFloatExtra(
                "avg_price", 0.0F)) ? ""
                : Util.formatNumberSigned(quote
                        .getFloatExtra("avg_price", 0.0F), 1, true, 3);
        avgPriceView.setText(avgPrice);

        String preCls = Float.isNaN(quote.getFloatExtra(
                "prev_close", 0.0F)) ? ""
                : Util.formatNumberSigned(quote
                        .getFloatExtra("prev_close", 0.0F), 1, true, 3);

        preCloseView.setText(preCls);
        volumeView.setText(Util.formatMoneyLocalized(quote.getFloatExtra(
                "volume", 0.0F), true, 2, activity));
        turnoverView.setText(Util.formatMoneyLocalized(quote
                .getFloatExtra("turnover", 0.0F), true, 2, activity));
        // Bid and ask in the header boxes use the minimum-digits formatter; a tap on them takes
        // these exact texts as the order price.
        bidView.setText(Util
                .formatNumberMinDigits(quote.getFloatExtra("bid", 0.0F), 1, true, -1));
        askView.setText(Util
                .formatNumberMinDigits(quote.getFloatExtra("ask", 0.0F), 1, true, -1));

        // The percentage is always shown as a magnitude in parentheses; for example -1.5 gives 1.5
        // between "(" and "%)". Its decimal count comes from getPriceDecimalDigits on the signed
        // value, and direction is shown by arrow and colour only.
        String changePercentStr = "("
                + Util.formatNumberPlain(
                Math.abs(quote.getFloatExtra("pct_change", 0.0F)), false,
                Util.getPriceDecimalDigits(quote
                        .getFloatExtra("pct_change", 0.0F)))
                + "%)";
        // A NaN change shows the neutral colour, no arrow, no badge and "0.000".
        // updateHighLowBadge runs later in this method and may show the badge again.
        if (Float.isNaN(quote.getFloatExtra("change", 0.0F))) {
            currentPriceView.setTextColor(getResources().getColor(
                    ResourceIdSets.idSet4[Util.themeIndex]));
            week52Label.setBackgroundResource(0);
            week52Label.setVisibility(View.GONE);
            priceArrow.setImageDrawable(null);
            changeView.setTextColor(getResources().getColor(
                    ResourceIdSets.idSet4[Util.themeIndex]));
            changeView.setText("0.000" + changePercentStr);
        } else {
            // Negative and positive changes each pick an arrow from a pair of themed drawables,
            // chosen by Util.signMultiplier, and show the absolute change followed by the
            // percentage.
            if (quote.getFloatExtra("change", 0.0F) < 0F) {
                if (Util.signMultiplier == 1) {
                    priceArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.idSet261[Util.themeIndex]));
                } else {
                    priceArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.idSet264[Util.themeIndex]));
                }
                changeView.setText(Util.formatNumberFixed(
                        Math.abs(quote.getFloatExtra("change", 0.0F)), -1)
                        + changePercentStr);
            } else if (quote.getFloatExtra("change", 0.0F) > 0F) {
                if (Util.signMultiplier == 1) {
                    priceArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.idSet263[Util.themeIndex]));
                } else {
                    priceArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.idSet262[Util.themeIndex]));
                }
                changeView.setText(Util.formatNumberFixed(
                        Math.abs(quote.getFloatExtra("change", 0.0F)), -1)
                        + changePercentStr);
            } else {
                // An exact zero change shows "0.000", no arrow and no badge, but still gets
                // applyChangeColor below.
                changeView.setText("0.000" + changePercentStr);
                week52Label.setBackgroundResource(0);
                week52Label.setVisibility(View.GONE);
                priceArrow.setImageDrawable(null);
            }
            Util.applyChangeColor(getResources(), (TextView) currentPriceView,
                    quote.getFloatExtra("change", 0.0F));
            Util.applyChangeColor(getResources(), (TextView) changeView,
                    quote.getFloatExtra("change", 0.0F));
        }

        // Shrinking waits for a posted run so the change text has been laid out first. It is
        // skipped once the fragment is detached or being removed, and any error is only logged.
        changeView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded() && !isRemoving()) {
                        Util.shrinkTextToFit(changeView,
                                getResources().getDimension(
                                        R.dimen.quote_text_size_big)
                                        + fontSizeOffset);
                    }
                } catch (Exception e) {
                    Util.logException(e);
                }
            }
        });
        updateHighLowBadge(quote);

        // All three status labels say streaming, and the bid/ask labels and last-update texts are
        // cleared on each bind.
        quoteMethodView.setText(getString(R.string.auto_update_streaming));
        quoteMethod2View.setText(getString(R.string.auto_update_streaming));
        quoteMethodBidAskView.setText(getString(R.string.auto_update_streaming));
        bidLabel.setText("");
        askLabel.setText("");
        lastUpdateView.setText("");
        lastUpdate2View.setText("");
        lastUpdateBidAskView.setText("");

        // The A and H buttons start hidden and otherExchangeCode at 0. Each "symbol.EXCH" entry is
        // split on the dot: HK sets the H button and code, SH or SZ the A button and code (SZ
        // negated, "000001.SZ" gives -1). A symbol that does not parse gives 0, later entries
        // overwrite earlier ones, and entries without a dot are skipped.
        otherExchangeCode = 0;
        aButton.setVisibility(View.GONE);
        hButton.setVisibility(View.GONE);
        ArrayList<String> exchanges = quote.getStringArrayListExtra("symbols_in_other_exchanges");
        if (exchanges != null && exchanges.size() > 0) {
            for (int i = 0; i < exchanges.size(); i++) {
                if (exchanges.get(i).contains(".")) {
                    int bindCode;
                    TokenReader tokenReader = TokenizerFactory.createFor(exchanges.get(i), ".");
                    String symbolCode = tokenReader.nextToken();
                    String exchangeCode = tokenReader.nextToken();
                    if (exchangeCode.equalsIgnoreCase("HK")) {
                        if (activity.isShowShHk()) {
                            hButton.setVisibility(View.VISIBLE);
                        }
                        try {
                            bindCode = Integer.parseInt(symbolCode);
                            otherExchangeCode = bindCode;

                        } catch (Exception e) {
                            otherExchangeCode = 0;
                        }
                    } else if (exchangeCode.equalsIgnoreCase("SH") || exchangeCode.equalsIgnoreCase("SZ")) {
                        if (activity.isShowShHk()) {
                            aButton.setVisibility(View.VISIBLE);
                        }
                        try {
                            bindCode = Integer.parseInt(symbolCode);
                            if (exchangeCode.equalsIgnoreCase("SZ")) {
                                bindCode = bindCode * - 1;
                            }
                            otherExchangeCode = bindCode;
                        } catch (Exception e) {
                            otherExchangeCode = 0;
                        }
                    }
                }
            }
        }

        // The SH-HK button shows when outbound_eligible is "y" and the SH-HK option is on, or when
        // outbound_eligible_szhk is "Y" whatever the option; both tests ignore case.
        String szhkTrading = quote.getStringExtra("outbound_eligible");
        String szhkCountinuousTrading = quote.getStringExtra("outbound_eligible_szhk");
        if ((szhkTrading != null && szhkTrading.equalsIgnoreCase("y") && activity.isShowShHk()) ||
                (szhkCountinuousTrading != null && szhkCountinuousTrading.equalsIgnoreCase("Y"))) {
            shHkButton.setVisibility(View.VISIBLE);
        } else {
            shHkButton.setVisibility(View.GONE);
        }

        alternateCode = 0;
        int marketType = quote.getIntExtra("aa_market_id", 0);

        // EPS goes in slot 0 with three decimals, blank for NaN.
        float eps = quote.getFloatExtra("eps", 0.0F);
        if (Float.isNaN(eps)) {
            quoteValueViews[0].setText("");
        } else {
            quoteValueViews[0].setText(Util.formatNumberFixed(eps, 3));
        }

        float pe = quote.getFloatExtra("pe", 0.0F);
        float pb = quote.getFloatExtra("pb", 0.0F);

        // A negative or NaN PE is shown blank, while 0 is shown as a formatted number.
        int peState = pe < 0 ? -1 : pe == 0 ? 0 : 1;
        String peStr = (Float.isNaN(pe) || peState < 0) ? "" : Util.formatNumberFixed(pe, 2);
        // PB is blank only for NaN, so 0 and negative values are printed; it goes in slot 13
        // later.
        String pbStr = Float.isNaN(pb) ? "" : Util.formatNumberFixed(pb, 2);

        // PE and PB use the theme's fixed value colour instead of the change colours.
        quoteValueViews[1].setText(peStr);
        quoteValueViews[1].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
        float dividend = quote.getFloatExtra("dividend", 0.0f);
        if (Float.isNaN(dividend)) {
            quoteValueViews[2].setText("");
        } else {
            quoteValueViews[2].setText(Util.formatNumberFixed(dividend, 3));
        }

        // Each yield part is blank when it is NaN or zero, and the slash stays. For example a
        // yield of 3.2 with a TTM yield of 0 gives the 3.2 figure with "%" followed by "/".
        float dividendYield = quote.getFloatExtra("yield", 0.0f);
        float dividendYieldTtm = quote.getFloatExtra("tield_ttm", 0.0f);
        String dividendYieldStr = (!Float.isNaN(dividendYield) && dividendYield != 0.0f) ? Util.formatNumberFixed(quote.getFloatExtra("yield", 0.0f), 2) + "%" : "";
        String dividendYieldTtmStr = (!Float.isNaN(dividendYieldTtm) && dividendYieldTtm != 0.0f) ? Util.formatNumberFixed(quote.getFloatExtra("tield_ttm", 0.0f), 2) + "%" : "";
        quoteValueViews[3].setText(dividendYieldStr + "/" + dividendYieldTtmStr);

        // Payout is blank for NaN or a negative value; zero is printed as a percentage.
        float dividendPayout = quote.getFloatExtra("dividend_payout", 0.0f);
        if (!Float.isNaN(dividendPayout) && !(dividendPayout < 0.0f)) {
            quoteValueViews[4].setText(Util.formatNumberFixed(dividendPayout, 2) + "%");
        } else {
            quoteValueViews[4].setText("");
        }

        float turnoverRate = quote.getFloatExtra("turnover_rate", 0.0f);
        if (Float.isNaN(turnoverRate)) {
            quoteValueViews[5].setText("");
        } else {
            quoteValueViews[5].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
        }

        // Volume ratio and rate ratio share slot 6 as "volume/rate%". The bid/ask panel shows the
        // same two strings separately, rate first.
        String volumeStr = Float.isNaN(quote.getFloatExtra("volume_ratio", 0.0f)) ? "" : Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0.0f), 2);
        String rateStr = Float.isNaN(quote.getFloatExtra("rate_ratio", 0.0f)) ? "" : Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0.0f), 2) + "%";
        quoteValueViews[6].setText(volumeStr + "/" + rateStr);
        // Slot 7 joins the up and down suspension prices with "/", each to three decimals.
        quoteValueViews[7].setText(Util.formatNumberFixed(quote.getFloatExtra("up_suspension_price", 0.0f), 3) + "/" + Util.formatNumberFixed(quote.getFloatExtra("down_suspension_price", 0.0f), 3));

        quoteValueViews[8].setText(Util.formatMoneyLocalized(quote.getFloatExtra("circulate", 0.0f), true, 2, activity));
        quoteValueViews[9].setText(Util.formatMoneyLocalized(quote.getFloatExtra("market_cap", 0.0f), true, 2, activity));
        // Slot 10 is the lot size and one lot's value, lot_size × last truncated by intValue: 100
        // × 12.345 = 1234.5 shows "100/$1234".
        quoteValueViews[10].setText(String.valueOf(quote.getLongExtra("lot_size", 0)) + "/$" + Float.valueOf(quote.getLongExtra("lot_size", 0L) * quote.getFloatExtra("last", 0.0f)).intValue());
        quoteValueViews[11].setText(Util.formatNumberSigned(quote.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(quote.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
        // Both hi/lo periods are formatted up front, and NaN gives a blank. The period setting
        // below decides which pair fills slot 12 and bid/ask value 4.
        float week52Low = quote.getFloatExtra("52_week_low", 0.0f);
        float week52High = quote.getFloatExtra("52_week_high", 0.0f);
        String week52LowStr = Float.isNaN(week52Low) ? "" : Util.formatNumberMinDigits(quote.getFloatExtra("52_week_low", 0.0f), 1, true, -1);
        String week52HighStr = Float.isNaN(week52High) ? "" : Util.formatNumberMinDigits(quote.getFloatExtra("52_week_high", 0.0f), 1, true, -1);

        float month1Low = quote.getFloatExtra("data_feed_1_month_low", 0.0f);
        float month1High = quote.getFloatExtra("data_feed_1_month_high", 0.0f);
        String month1LowStr = Float.isNaN(month1Low) ? "" : Util.formatNumberMinDigits(quote.getFloatExtra("data_feed_1_month_low", 0.0f), 1, true, -1);
        String month1HighStr = Float.isNaN(month1High) ? "" : Util.formatNumberMinDigits(quote.getFloatExtra("data_feed_1_month_high", 0.0f), 1, true, -1);
        quoteFieldViews[12].setText("");
        // Period 2 shows the one-month pair; any other value shows the 52-week pair. High is on
        // the first line and low on the second, and the switch labels change to match.
        if (settings.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
            switchLabel1.setText(getString(R.string.period_1m_hi));
            switchLabel2.setVisibility(View.VISIBLE);
            switchLabel2.setText(getString(R.string.period_1m_lo));
            quoteValueViews[12].setText(month1HighStr + "\n" + month1LowStr);
        } else {
            switchLabel1.setText(getString(R.string.period_52w_hi));
            switchLabel2.setVisibility(View.VISIBLE);
            switchLabel2.setText(getString(R.string.period_52w_lo));
            quoteValueViews[12].setText(week52HighStr + "\n" + week52LowStr);
        }
        quoteValueViews[13].setText(pbStr);
        quoteValueViews[13].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
        float outstanding = quote.getFloatExtra("shares_issued", 0.0f);
        quoteValueViews[14].setText(Util.formatMoneyLocalized(outstanding, true, -1, activity));

        // The second last-update bar is always hidden here, even when the quote tab had shown it
        // for market ids 24, 23 and 4.
        lastUpdateContainer2.setVisibility(View.GONE);
        lastUpdateContainerBidAsk.setVisibility(View.VISIBLE);
        lastUpdateContainer.setVisibility(View.VISIBLE);
        quote14Layout.setVisibility(View.VISIBLE);
        bidAsk5Layout.setVisibility(View.VISIBLE);

        // The first calculator button is shown and the second hidden before applyTextSizes runs,
        // because the value 11 and value 12 text sizes depend on these visibilities.
        switchLayout.setVisibility(View.VISIBLE);
        if (calculator12Button != null) {
            calculator12Button.setVisibility(View.GONE);
        }
        if (calculator11Button != null) {
            calculator11Button.setVisibility(View.VISIBLE);
        }

        // The bid/ask panel repeats rate ratio, volume ratio, PE (blank for NaN or negative) and
        // yield, then the chosen hi/lo pair.
        bidAskValueViews[0].setText(rateStr);
        bidAskValueViews[1].setText(volumeStr);
        bidAskValueViews[2].setText((Float.isNaN(pe) || peState < 0) ? "" : Util.formatNumberFixed(pe, 2));
        bidAskValueViews[3].setText(dividendYieldStr);
        if (settings.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
            bidAskSwitchLabel1.setText(getString(R.string.period_1m_hi));
            bidAskSwitchLabel2.setText(getString(R.string.period_1m_lo));
            bidAskValueViews[4].setText(month1HighStr + "\n" + month1LowStr);
        } else {
            bidAskSwitchLabel1.setText(getString(R.string.period_52w_hi));
            bidAskSwitchLabel2.setText(getString(R.string.period_52w_lo));
            bidAskValueViews[4].setText(week52HighStr + "\n" + week52LowStr);
        }

        // The order queue and text sizes come after all values are set, because
        // computeValueFontOffsets measures the value texts on its first run.
        updateOrderQueue();
        applyTextSizes();

        // A new quote restarts the chart: the session is cleared, switched to "SH" and asked for
        // the signed code, chartAcked is reset, and a five-second retry is scheduled.
        if (chartSession != null) {
            Util.logMessage(className, "query chart");
            chartSession.clear();
            chartSession.onSymbolChanged("SH");

            int code = quoteData.getIntExtra("code", -1);
            if (quoteData.getStringExtra("exchange") != null && quoteData.getStringExtra("exchange").contains("SZ")) {
                code *= -1;
            }
            chartSession.loadCodesByIndex(code);

            chartAcked = false;
            refreshHandler.postDelayed(refreshRunnable, 5000);

        }
    }

    /**
     * Shows a high/low break badge only for market id 0 or 4; other markets get a cleared, hidden
     * badge. Indicator ±7, ±14, ±30, ±90 and ±365 pick the 5-day, 10-day, 1-month, 3-month or
     * 52-week string, positive for highs and negative for lows; any other value hides it.
     */
    private void updateHighLowBadge(MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }
        int markOvveride = 0;
        if ((quote.getIntExtra("aa_market_id", 0) != 0) && quote.getIntExtra("aa_market_id", 0) != 4) {
            week52Label.setBackgroundResource(0);
            week52Label.setText("");
            week52Label.setVisibility(View.GONE);
            return;
        } else {
            week52Label.setVisibility(View.GONE);
            int id;
            switch(quote.getIntExtra("high_low_indicator", 0)) {
                case -365:
                    markOvveride = -1;
                    id = R.string.watchlist_break_52w_lo;
                    break;
                case -90:
                    markOvveride = -1;
                    id = R.string.watchlist_break_3m_lo;
                    break;
                case -30:
                    markOvveride = -1;
                    id = R.string.watchlist_break_1m_lo;
                    break;
                case -14:
                    markOvveride = -1;
                    id = R.string.watchlist_break_10d_lo;
                    break;
                case -7:
                    markOvveride = -1;
                    id = R.string.watchlist_break_5d_lo;
                    break;
                case 7:
                    markOvveride = 1;
                    id = R.string.watchlist_break_5d_hi;
                    break;
                case 14:
                    markOvveride = 1;
                    id = R.string.watchlist_break_10d_hi;
                    break;
                case 30:
                    markOvveride = 1;
                    id = R.string.watchlist_break_1m_hi;
                    break;
                case 90:
                    markOvveride = 1;
                    id = R.string.watchlist_break_3m_hi;
                    break;
                case 365:
                    markOvveride = 1;
                    id = R.string.watchlist_break_52w_hi;
                    break;
                default:
                    markOvveride = 0;
                    id = 0;

            }
            // High and low badges use opposite background and text sets, and Util.signMultiplier
            // swaps the pairing. With multiplier 1, -90 shows the 3-month low string on idSet57
            // with idSet292 text.
            if (markOvveride > 0) {
                if (Util.signMultiplier == 1) {
                    week52Label.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                    week52Label.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                } else {
                    week52Label.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                    week52Label.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                }
                week52Label.setText(id);
                week52Label.setVisibility(View.VISIBLE);
            } else if (markOvveride < 0) {
                if (Util.signMultiplier == 1) {
                    week52Label.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                    week52Label.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                } else {
                    week52Label.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                    week52Label.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                }
                week52Label.setText(id);
                week52Label.setVisibility(View.VISIBLE);
            } else {
                week52Label.setBackgroundResource(0);
                week52Label.setText("");
                week52Label.setVisibility(View.GONE);
            }
        }
    }

    // Re-queries the chart every 5 seconds until the chart controller acknowledges.
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only while no answer has arrived, the fragment is resumed, not removing or
            // detached, and a session exists. It asks for stockCode, which is already signed for
            // SZ, and reposts itself, so retries go on until refresh() answers or the fragment
            // leaves the resumed state.
            if (!chartAcked
                    && isResumed()
                    && !isRemoving()
                    && !isDetached()
                    && chartSession != null) {
                chartSession.clear();
                chartSession.onSymbolChanged("SH");
                int code = stockCode;
                chartSession.loadCodesByIndex(code);
                refreshHandler.postDelayed(refreshRunnable, 5000);
            }

        }
    };

    /**
     * Copies label strings into the grid and bid/ask label views by index. A shorter string array
     * or a missing view skips that index instead of failing.
     */
    private void applyFieldNames(int marketId) {
        String[] fieldNames = getResources().getStringArray(
                R.array.cms_detailed_quote_field_name_a_share_hd);
        for (int i = 0; i < quoteFieldIds.length; i++) {
            if (fieldNames.length > i && quoteFieldViews[i] != null) {
                quoteFieldViews[i].setText(fieldNames[i]);
            }
        }

        String[] bidAskFieldNames = getResources().getStringArray(
                R.array.detailed_bid_ask_field_name_a_share_hd);
        for (int i = 0; i < bidAskFieldIds.length; i++) {
            if (bidAskFieldNames.length > i && bidAskFieldViews[i] != null) {
                bidAskFieldViews[i].setText(bidAskFieldNames[i]);
            }
        }
    }

    /**
     * Run on resume so labels exist before any quote arrives.
     */
    private void refreshFieldNames() {
        applyFieldNames(0);
    }

    /**
     * On tablets only (Util.isTabletDevice), sets each text view to its dimension in px plus
     * fontSizeOffset, and adds the per-value offsets for the grid values. Views are found through
     * the activity. A missing name view ends the method early, and any other failure is caught and
     * printed, which leaves the rest of the sizes unchanged.
     */
    private void applyTextSizes() {
        try {
            if (Util.isTabletDevice(getActivity())) {

                if (!offsetsComputed || valueFontOffsets == null) {
                    valueFontOffsets = computeValueFontOffsets();
                }
                boolean isTablet = getString(R.string.is_tablet).equals("true");

                TextView nameText = (TextView) getActivity().findViewById(
                        R.id.text_view_name);
                if (nameText == null) return;
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(
                                R.dimen.hk_quote_desp_text_size)
                                + fontSizeOffset);

                ((TextView) getActivity().findViewById(
                        R.id.text_view_52_weeks))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                .getDimensionPixelSize(
                                        R.dimen.stock_item_small_text_size)
                                + fontSizeOffset);

                ((TextView) getActivity().findViewById(R.id.text_view_input))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.hk_quote_desp_text_size)
                                        + fontSizeOffset);

                ((TextView) getActivity().findViewById(
                        R.id.text_view_last_desp))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_last_layout_top_text_size)
                                        + fontSizeOffset);

                ((TextView) getActivity().findViewById(
                        R.id.text_view_currency))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.hk_quote_last_layout_top_text_size)
                                        + fontSizeOffset);

                ((TextView) getActivity().findViewById(
                        R.id.text_view_remaining_days))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_hd_last_layout_top_div_history_text_size)
                                        + fontSizeOffset);

                ((TextView) getActivity().findViewById(
                        R.id.text_view_dividend_history_header))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                .getDimensionPixelSize(
                                        R.dimen.hk_quote_hd_last_layout_top_div_history_text_size)
                                + fontSizeOffset);

                ((TextView) getActivity().findViewById(
                        R.id.text_view_current_price))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                .getDimensionPixelSize(R.dimen.quote_last_text_size)
                                + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_change))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_text_size_big)
                                        + fontSizeOffset);

                ((TextView) getActivity().findViewById(R.id.text_view_pct_change))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_text_size_big)
                                        + fontSizeOffset);

                ((TextView) getActivity().findViewById(R.id.text_view_high_desp))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_label_text_size)
                                        + fontSizeOffset);

                ((TextView) getActivity().findViewById(R.id.text_view_high))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_low_desp))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_label_text_size)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_low))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(
                        R.id.text_view_open_desp))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_label_text_size)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_open))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(
                        R.id.text_view_pre_cls_desp))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_label_text_size)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_pre_cls))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_avg_price_desp))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_label_text_size)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_avg_price))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_volume_desp))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_label_text_size)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_volume))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_turnover_desp))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.hk_quote_label_text_size)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_turnover))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset);
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_1))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[0]
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_2))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[1]
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_3))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[2]
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_4))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[3]
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_5))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[4]
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_6))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[5]
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_7))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[6]
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_8))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[7] - 3f
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_9))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[8]
                        );
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_10))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + fontSizeOffset + valueFontOffsets[9]
                        );
                TextView textView = (TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_11);
                // Value 11 loses 6 px when the is_tablet resource is not "true" and the first
                // calculator button is visible; for example 30 + 3 + 0 - 6 = 27 px.
                float textSize = getResources()
                        .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                        + fontSizeOffset + valueFontOffsets[10] + (((!isTablet && calculator11Button != null && calculator11Button.getVisibility() == View.VISIBLE) ? -6f : 0));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


                // Value 12 always loses 6 px, 6 more when the is_tablet resource is not "true" and
                // the second calculator button is visible, and 3 more when the language setting is
                // 0. For example 30 + 0 + 0 - 6 - 6 - 3 = 15 px.
                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_12)) != null) {
                    textSize = getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                            + fontSizeOffset + valueFontOffsets[11] + -6f;
                    if (!isTablet && calculator12Button != null && calculator12Button.getVisibility() == View.VISIBLE) {
                        textSize += -6f;
                        if (settings.getIntExtra("language", 0) == 0) {
                            textSize += -3f;
                        }
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_13)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset + valueFontOffsets[12]
                    );
                }

                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_14)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset + valueFontOffsets[13]
                    );
                }
                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_quote_value_15)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset + valueFontOffsets[14]
                    );
                }

                // Bid/ask values get the base size plus fontSizeOffset with no per-value offset.
                // Each is set only when its view is found.
                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_bid_ask_value_1)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset
                    );
                }

                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_bid_ask_value_2)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset
                    );
                }

                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_bid_ask_value_3)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset
                    );
                }

                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_bid_ask_value_4)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset
                    );
                }
                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_bid_ask_value_5)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset
                    );
                }
                if ((textView = (TextView) getActivity().findViewById(
                        R.id.text_view_bid_ask_value_6)) != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                    + fontSizeOffset
                    );
                }
                ((TextView) getActivity().findViewById(
                        R.id.text_view_quote_method))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                .getDimensionPixelSize(R.dimen.quote_last_update_text_size)
                                + fontSizeOffset);
                ((TextView) getActivity().findViewById(R.id.text_view_last_update))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(
                                        R.dimen.quote_last_update_text_size)
                                        + fontSizeOffset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the flag first, so offsets are computed once. With the is_tablet resource "true" every
     * offset is 0. Otherwise a value text over 12 characters gets font_size_adjustment. A text of
     * 11 or 12 characters gets it only when its label, measured without limits, is wider than 40%
     * of quoteLayout's measured width. Shorter texts get 0.
     */
    private float[] computeValueFontOffsets() {
        offsetsComputed = true;
        float[] valueFontSizeOffsets = new float[quoteValueViews.length];

        for (int i = 0; i < valueFontSizeOffsets.length; i++) {
            if (getString(R.string.is_tablet).equals("true")) {
                valueFontSizeOffsets[i] = 0f;
            } else if (quoteValueViews[i].getText().length() > 12) {
                valueFontSizeOffsets[i] = getResources().getDimension(
                        R.dimen.font_size_adjustment);
            } else if (quoteValueViews[i].getText().length() > 10) {
                int fieldWidthSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int fieldHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                quoteFieldViews[i].measure(fieldWidthSpec, fieldHeightSpec);
                if (quoteFieldViews[i].getMeasuredWidth() > (quoteLayout
                        .getMeasuredWidth() * 0.4)) {
                    valueFontSizeOffsets[i] = getResources().getDimension(
                            R.dimen.font_size_adjustment);
                }

            } else {
                valueFontSizeOffsets[i] = 0f;
            }
        }
        Util.logWarning(className,
                "quote value offset adjustment=" + Arrays.toString(valueFontSizeOffsets));
        return valueFontSizeOffsets;
    }

    /**
     * Called after a quote request (high part 332 or 328) is sent. It passes the placeholder text
     * plus "Ashare_quote" or "quote" (chosen by Util.isInvalidIndex on stockCode) to
     * activity.onPopupDismissed.
     */
    @Override
    public void onRequestPrepared(PairedFlagIntent request) {

        if (request.getHighPart() == 332
                || request.getHighPart() == 328) {
            MainActivity activity = (MainActivity) getActivity();
            int languageIndex = activity.getAppSettings().getIntExtra("language", 0);
            String typeStr = Util.isInvalidIndex(stockCode) ?
                    "Ashare_quote" : "quote";
            activity.onPopupDismissed(
                    activity.getPlaceholderText(activity.hasFullAccess(), languageIndex) + typeStr);

        }

    }
}
