/*
 * Shows one stock's detailed quote in a ListView whose header is a snapshot panel and whose footer
 * holds two WebViews that load as the user scrolls to them. onPreCreateView picks hkMode from the
 * top of the page stack, createView and bindListeners build and wire the views, and onResume or a
 * code pick calls loadStock, which sends the request that createRequest builds. onResponse
 * dispatches on the request's high part, records the code in search history and the page stack,
 * then renderQuote fills the rows by market id and starts a chart query that a five-second retry
 * repeats until acknowledged. hkMode, stockCode and currentQuote are shared by nearly every
 * method, and Shenzhen codes are passed to chart and list requests as negative numbers.
 */
package app.order;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.adapter.DividendPagerAdapter;
import app.anim.ViewManager;
import app.chart.ChartController;
import app.chart2.TimeLineChart;
import app.config.DateFormats;
import app.data.BubblePopup;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.dialog2.LotPriceCalculatorDialog;
import app.fragment.BaseFragment;
import app.model.ArticleItem;
import app.model.DividendRecord;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.stock.HttpClient;
import app.stock.StockApi;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * One instance serves as click, touch, list-item and code-picker listener, and onClick and onTouch
 * branch on the view id, so a new clickable view needs both a listener registration in
 * bindListeners and a case in the handler. Later hooks rely on fields set by earlier ones:
 * createView hands prefs from onPreCreateView to the bubble popup, bindListeners uses views from
 * createView and the chart from initViews, and the chart retry needs the handler made in
 * initViews.
 */
public class DetailedQuoteFragment extends BaseFragment implements View.OnClickListener,
        StockInputDialogFragment.SelectionListener, View.OnTouchListener, AdapterView.OnItemClickListener {
    /**
     * Shared formatter that turns the parsed short-sell report time into a dd/MM suffix.
     * renderQuote appends it in parentheses to the labels at index 5 and 6 in the ETF and stock
     * branches, so a report time on the 5th of March gives "(05/03)".
     */
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    /**
     * Label view ids for the fifteen quote rows. Index i here pairs with quoteValueIds[i]:
     * applyFieldLabels writes names through quoteFieldViews[i], renderQuote writes numbers through
     * quoteValueViews[i], and computeValueOffsets measures the label at the same index to decide
     * whether the value shrinks. Reordering one array without the other mislabels every row after
     * the change.
     */
    private static final int[] quoteFieldIds = {
            R.id.text_view_quote_field_1,
            R.id.text_view_quote_field_2,
            R.id.text_view_quote_field_3,
            R.id.text_view_quote_field_4,
            R.id.text_view_quote_field_5,
            R.id.text_view_quote_field_6,
            R.id.text_view_quote_field_7,
            R.id.text_view_quote_field_8,
            R.id.text_view_quote_field_9,
            R.id.text_view_quote_field_10,
            R.id.text_view_quote_field_11,
            R.id.text_view_quote_field_12,
            R.id.text_view_quote_field_13,
            R.id.text_view_quote_field_14,
            R.id.text_view_quote_field_15
    };
    /**
     * Value view ids for the same fifteen rows. What each index holds depends on the market id
     * branch in renderQuote: index 1, for example, carries the underlying code for market ids 23
     * and 24, the NAV for market id 4 and the P/E for the other branches. applyTextSizes gives
     * each index its own size correction from valueOffsets.
     */
    private static final int[] quoteValueIds = {
            R.id.text_view_quote_value_1,
            R.id.text_view_quote_value_2,
            R.id.text_view_quote_value_3,
            R.id.text_view_quote_value_4,
            R.id.text_view_quote_value_5,
            R.id.text_view_quote_value_6,
            R.id.text_view_quote_value_7,
            R.id.text_view_quote_value_8,
            R.id.text_view_quote_value_9,
            R.id.text_view_quote_value_10,
            R.id.text_view_quote_value_11,
            R.id.text_view_quote_value_12,
            R.id.text_view_quote_value_13,
            R.id.text_view_quote_value_14,
            R.id.text_view_quote_value_15
    };
    /**
     * Five depth levels, best first. In hkMode fillBidAskTable writes the share volume at each
     * level into these views and the order count into bidLotViews; in the other mode it writes the
     * price here and the volume in whole lots into bidLotViews.
     */
    private static final int[] bidPriceIds = {
            R.id.text_view_bid_price_1,
            R.id.text_view_bid_price_2,
            R.id.text_view_bid_price_3,
            R.id.text_view_bid_price_4,
            R.id.text_view_bid_price_5
    };
    /**
     * Lot column for the bid levels: order counts in hkMode, whole lots followed by the
     * teletext_quote_lot text otherwise.
     */
    private static final int[] bidLotIds = {
            R.id.text_view_bid_lot_1,
            R.id.text_view_bid_lot_2,
            R.id.text_view_bid_lot_3,
            R.id.text_view_bid_lot_4,
            R.id.text_view_bid_lot_5
    };
    /**
     * Ask-side price column, index 0 being the best ask, filled level by level with the same
     * per-mode rules as the bid side.
     */
    private static final int[] askPriceIds = {
            R.id.text_view_ask_price_1,
            R.id.text_view_ask_price_2,
            R.id.text_view_ask_price_3,
            R.id.text_view_ask_price_4,
            R.id.text_view_ask_price_5
    };
    /**
     * Lot column for the ask levels, filled like bidLotViews.
     */
    private static final int[] askLotIds = {
            R.id.text_view_ask_lot_1,
            R.id.text_view_ask_lot_2,
            R.id.text_view_ask_lot_3,
            R.id.text_view_ask_lot_4,
            R.id.text_view_ask_lot_5
    };
    /**
     * Label ids for the bid/ask tab's summary rows. applyFieldLabels fills them from a per-market
     * string array and sets only as many as the array has entries, so the remaining rows keep
     * their earlier text.
     */
    private static final int[] bidAskFieldIds = {
            R.id.text_view_bid_ask_field_1,
            R.id.text_view_bid_ask_field_2,
            R.id.text_view_bid_ask_field_3,
            R.id.text_view_bid_ask_field_4,
            R.id.text_view_bid_ask_field_5,
            R.id.text_view_bid_ask_field_6
    };
    /**
     * Value ids for the same summary rows, filled by index in renderQuote. For market id 24, rows
     * 0 to 3 hold gearing, spot versus call, moneyness and lot size, while the ETF and stock
     * branches also put the selected high/low pair in row 4.
     */
    private static final int[] bidAskValueIds = {
            R.id.text_view_bid_ask_value_1,
            R.id.text_view_bid_ask_value_2,
            R.id.text_view_bid_ask_value_3,
            R.id.text_view_bid_ask_value_4,
            R.id.text_view_bid_ask_value_5,
            R.id.text_view_bid_ask_value_6
    };

    /**
     * Empty adapter: the list has no rows of its own and only lets the snapshot header and the
     * WebView footer scroll together. onResponse detaches it before adding or removing the footer
     * and sets it again afterwards.
     */
    private ArrayAdapter<String> quoteAdapter;

    /**
     * Shared by the four touch areas in onTouch. Its listener reads touchArea to decide what a
     * single tap means, and it replays vertical drags to listView so the header can still scroll
     * the list.
     */
    private GestureDetector gestureDetector;
    /**
     * Used only by subChartWebView: it consumes scrolls and turns a confirmed single tap into
     * openStockChart.
     */
    private GestureDetector webGestureDetector;

    /**
     * Code currently shown or being requested. onResume makes Shenzhen codes negative in the
     * non-hkMode path, and the back key, onCodeSelected and the underlying-code tap each replace
     * it before calling loadStock.
     */
    private int stockCode;
    /**
     * Code of the same issue on another exchange, parsed by renderQuote from
     * symbols_in_other_exchanges. It is negative when the suffix is SZ and 0 when nothing parses.
     * The A and H buttons save it to search history and open the matching page.
     */
    private int relatedCode;
    /**
     * Underlying code parsed in the market id 23 and 24 branches, otherwise 0. A non-zero value
     * lets the underlying value row open that code in onClick; a non-numeric underlying symbol
     * leaves it at 0, so the tap does nothing.
     */
    private int underlyingCode;

    /**
     * Stack of earlier codes, newest at index 0. The underlying-code tap pushes the current code
     * before switching, and the back key in onKeyEvent pops index 0 and reloads it. onCodeSelected
     * and initViews clear it.
     */
    private ArrayList<Integer> recentCodes;

    /**
     * True when the trimmed event_countdown text equals the quote_result_ann string. The dividend
     * history click then shows a single event title popup instead of the paged dividend records.
     */
    private boolean isResultAnnouncement;

    /**
     * Created in initViews on the thread that runs it, and used only to post and cancel
     * chartRefreshTask.
     */
    private Handler chartRefreshHandler;

    /**
     * Watchlist loaded in onPreCreateView from the HK or CN store, chosen by hkMode at that time.
     * The add panel button inserts codes into its my_portfolio_list and saves it to the store of
     * the current hkMode.
     */
    private Portfolio portfolio;

    /**
     * Set by onTouch right before each event goes to gestureDetector, so the tap handler knows
     * which view the gesture began on. It is set before the handler can run, because onTouch is
     * the one place that feeds the detector.
     */
    private TouchArea touchArea;

    /**
     * 0 shows quoteLayout and 1 shows bidAskLayout. updateTabs applies it, and it is flipped by
     * taps on the tab headers, on the last update row, or on the bottom strip of the quote area.
     */
    private int tabIndex;
    /**
     * Records the type most recently passed to createRequest.
     */
    private int pageType;
    /**
     * Chooses between the HK path and the A-share path. It starts true and is set from the top of
     * page_stack in onPreCreateView. onResponse then sets it from stockCode and renderQuote from
     * the quote's exchange, so request type, labels, footer and page stack entries follow the last
     * quote.
     */
    private boolean hkMode = true;

    /**
     * Set to false in onPreCreateView. As a result createView does not look up the refresh
     * animation views, and the blocks guarded by it in bindListeners and onResume are skipped.
     */
    private boolean showAnimation;
    /**
     * Quote meter value from the previous snapshot response. onResponse compares the new value
     * against it so it can warn when the count falls to zero.
     */
    private int quoteMeter = 0;
    /**
     * Pixel offset added to text sizes, derived from Util.fontSize in onPreCreateView. For
     * example, font size 4 gives 7, which becomes about 11.6 when the is_tablet resource is true.
     */
    private float textSizeOffset;

    /**
     * Per-row extra text size for the fifteen value views. computeValueOffsets fills it once and
     * applyTextSizes adds it.
     */
    private float[] valueOffsets;
    private boolean offsetsComputed = false;

    /**
     * Set by the chart loader's refresh callback when data arrives. Once the retry is posted,
     * chartRefreshTask repeats the chart query every five seconds while this is false and the
     * fragment is resumed.
     */
    private boolean chartAcked = false;

    private Button addButton;
    private Button addPanelButton;
    private Button aButton;
    private Button hButton;
    private Button shHkButton;
    private View chartProgressBar;
    private TextView nameView;
    private TextView dividendHistoryHeader;
    private TextView inputView;
    private TextView currencyView;
    private ImageView priceArrow;
    private TextView week52View;
    private TextView currentPriceView;
    private TextView changeView;
    private View dividendHistoryLayout;
    private TextView quoteMethodView;
    private TextView lastUpdateView;
    private TextView quoteMethodView2;
    private TextView lastUpdateView2;
    private ImageView pullDownArrow;
    private View refreshAnimView;
    private TextView floatingSymbolView;
    private ImageView keypadShortcut;
    private ImageView keypadShortcutCover;
    private ImageView bubblePopupButton;
    private TextView lastDespView;
    /**
     * Chart view created once in initViews and reused when the view is rebuilt. bindListeners
     * places its view in layout_chart, and the loader's refresh callback pushes data into it.
     */
    private TimeLineChart chartController;

    private View quoteLayout;
    private View bidAskLayout;
    private TextView quoteMethodBidAskView;
    private TextView lastUpdateBidAskView;
    private View bidAskBottomTab;
    private TextView quoteTabText;
    private TextView bidAskTabText;

    private TextView highView;
    private TextView lowView;
    private TextView openView;
    private TextView preCloseView;
    private TextView avgPriceView;
    private TextView volumeView;
    private TextView turnoverView;
    /**
     * Arrays parallel to quoteFieldIds and quoteValueIds, filled in createView; an entry is null
     * when the layout lacks that id.
     */
    private TextView[] quoteFieldViews;
    private TextView[] quoteValueViews;

    /**
     * Popup anchored to bubblePopupButton inside the snapshot. applyHkQuote feeds it each quote,
     * the bubble click chooses its VCM or CAS/POS page, and resetViews hides it when the code
     * changes.
     */
    private BubblePopup posVcmCasPanel;
    private TextView bidLabelView;
    private TextView askLabelView;
    private TextView auctionView;
    private View webContainer;
    private View subContentProgress;
    private WebView subContentWebView;
    private View webContainer2;
    private View subChartProgress;
    private WebView subChartWebView;

    private TextView switchButtonText1;
    private TextView switchButtonText2;
    private TextView bidAskSwitchText1;
    private TextView bidAskSwitchText2;
    private RelativeLayout snapshotRefreshLayout;
    private LinearLayout snapshotRefreshContainer;
    private TextView snapshotRefreshTimeView;

    private RelativeLayout quote13Layout;
    private LinearLayout quote14Layout;
    private LinearLayout quote15Layout;
    private RelativeLayout bidAsk5Layout;
    private View switchButtonLayout;
    private View bidAskSwitchLayout;
    private ImageView bidAskPreview;
    private Button calculator11Button;
    private Button calculator12Button;

    /**
     * Kept across clicks and reused. onClick removes any dialog already registered under its tag
     * before showing it again, and onPause dismisses it.
     */
    private LotPriceCalculatorDialog calculatorFragment;

    private TextView[] bidPriceViews;
    private TextView[] bidLotViews;
    private TextView[] askPriceViews;
    private TextView[] askLotViews;

    private TextView bidView;
    private TextView askView;
    private RelativeLayout bidContainer;
    private RelativeLayout askContainer;
    private RelativeLayout lastUpdateContainer;
    private RelativeLayout lastUpdateContainer2;
    private RelativeLayout lastUpdateContainerBidAsk;
    private TextView[] bidAskFieldViews;
    private TextView[] bidAskValueViews;

    /**
     * App settings from MainActivity, changed in place and saved through AppSettingsStore. They
     * hold the search histories, the page stack, the period choice and several flags read across
     * the class.
     */
    private SearchHistoryIntent prefs;
    /**
     * Chart settings from MainActivity. The chart tap, onResponse and openStockChart store the
     * code here before saving or opening a chart page.
     */
    private TeletextIntent navIntent;
    /**
     * Last quote rendered, set in renderQuote. Most click handlers and the chart callbacks check
     * it for null, because nothing is shown until the first snapshot reply arrives.
     */
    private MarketStatusIntent currentQuote;

    /**
     * While this is non-null, onTouch swallows every touch. Event 33 and onDestroyView remove it
     * from the base layout and clear it.
     */
    private TextView overlayView;

    /**
     * Chart data loader. loadBinaryData replaces it, onPause stops it and onDestroyView destroys
     * it, while renderQuote and chartRefreshTask query it.
     */
    private ChartController chartLoader;

    private View snapshotView;
    private ListView listView;
    private View footerView;
    /**
     * Guards for loadWebUrl so each footer page loads once per quote. onResponse clears them when
     * a new snapshot arrives.
     */
    private boolean quoteUrlLoaded = false;
    private boolean chartUrlLoaded = false;

    /**
     * Dots of the dividend pager, rebuilt each time the dividend popup opens. dividendPageListener
     * reads this array together with pagerIndicatorView.
     */
    private View[] indicatorViews;
    private TextView pagerIndicatorView;

    // Re-queries the chart every 5 seconds until the chart controller acknowledges the data
    private Runnable chartRefreshTask = new Runnable() {
        @Override
        public void run() {
            // The retry only re-posts itself while no acknowledgement has arrived and the fragment
            // is resumed, not being removed and not detached. Once any of these fails, the loop
            // ends and is restarted only by loadBinaryData or renderQuote.
            if (!chartAcked && isResumed() && !isRemoving() && !isDetached() && chartLoader != null) {
                // Clears earlier chart data before asking again, then sets the symbol type the
                // same way renderQuote does: null in hkMode, "SH" otherwise.
                chartLoader.clear();
                if (hkMode) {
                    chartLoader.onSymbolChanged(null);
                } else {
                    chartLoader.onSymbolChanged("SH");
                }
                // Queries with stockCode itself, while loadBinaryData and renderQuote derive a
                // signed code from currentQuote's exchange.
                chartLoader.loadCodesByIndex(stockCode);
                chartRefreshHandler.postDelayed(chartRefreshTask, 5000L);
            }
        }
    };

    /**
     * Shared by both footer WebViews; the view argument tells which progress bar to hide.
     */
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // loadStock loads about:blank into both views to clear them. Skipping that URL keeps
            // the progress bars visible until the real page finishes.
            if (!url.equals("about:blank")) {
                Util.logInfo(className, "finished loading ... " + url);
                Util.openChartUrl((MainActivity) getActivity(),
                        prefs.getIntExtra("language", 0),
                        "quote",
                        url);
                // The progress bar is hidden only for the view that finished, so each footer page
                // keeps its own spinner until it is done.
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
            Uri uri = Uri.parse(url);
            // Links with the custom scheme are handled here and never loaded. Target info_mf or
            // info_bt opens a message dialog with this fragment as listener, and any other target
            // is ignored. Every other link returns false, so the WebView loads it itself.
            boolean isQuoteInfo = "mwinner".equalsIgnoreCase(uri.getScheme());

            if (isQuoteInfo) {
                String target = uri.getQueryParameter("target");
                // A null target is mapped to an empty string, because switching on a null String
                // throws NullPointerException.
                switch (target == null ? "" : target) {
                    case "info_mf":
                        // The dialog goes into the inherited dialog field, so the popup cancel and
                        // confirm cases in onClick can dismiss it.
                        dialog = Util.buildStyledMessageDialog(getActivity(), null,
                                getString(R.string.money_flow_info), 0, Gravity.START, DetailedQuoteFragment.this);
                        dialog.show();
                        break;
                    case "info_bt":
                        dialog = Util.buildStyledMessageDialog(getActivity(), null,
                                getString(R.string.block_trade_info), 0, Gravity.START, DetailedQuoteFragment.this);
                        dialog.show();
                        break;
                }
                return true;
            }
            return false;
        }
    };

    private ViewPager.OnPageChangeListener dividendPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Walks the dots from last to first and disables only the selected one. For position 2
            // of five pages, dot 2 is disabled and the label reads 3/5.
            int i = indicatorViews.length - 1;
            while (0 <= i) {
                indicatorViews[i].setEnabled(i != position);
                i--;
            }
            pagerIndicatorView.setText(getString(R.string.quote_dividend_page_indicator,
                    (position + 1) + "/" + indicatorViews.length));
        }
    };

    @Override
    public int getDefaultOrientation() {
        // bindListeners forces portrait; event 33 restores this user-chosen orientation after
        // removing the overlay.
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    @Override
    protected void loadBinaryData() {
        Util.logMessage(className, "loadBinaryData");
        if (chartLoader != null && chartLoader.isRunning()) {
            chartLoader.stop();
        }
        if (chartLoader != null) {
            chartLoader.destroy();
            chartLoader = null;
        }
        // The loader type is null in hkMode and "SH" otherwise, matching the symbol type used for
        // later queries.
        String type = null;
        if (!hkMode) {
            type = "SH";
        }
        chartLoader = new ChartController(getActivity(), type) {
            @Override
            public void refresh() {
                // The callback can fire after the fragment has left the screen. It does nothing
                // unless the fragment is added, resumed, not being removed and not detached, and
                // both a chart and a quote exist.
                if (DetailedQuoteFragment.this.isAdded() && DetailedQuoteFragment.this.isResumed()
                        && !DetailedQuoteFragment.this.isRemoving() && !DetailedQuoteFragment.this.isDetached()
                        && chartController != null && currentQuote != null) {
                    // Shenzhen quotes are addressed by the negated code; for example, code 1 on an
                    // exchange string containing SZ is looked up as -1.
                    int code = currentQuote.getIntExtra("code", 0);
                    if (currentQuote.getStringExtra("exchange") != null && currentQuote.getStringExtra("exchange").contains("SZ")) {
                        code = code * -1;
                    }
                    Util.logMessage("ChartController", "ChartController ack:" + code);
                    // Setting the flag and removing the pending task together stop the 5-second
                    // retry loop. Any path that asks for chart data again must clear chartAcked
                    // and post the task again, as loadBinaryData and the end of renderQuote do.
                    // Otherwise a lost reply leaves the chart spinner up for good.
                    chartAcked = true;
                    chartRefreshHandler.removeCallbacks(chartRefreshTask);
                    // Data for the signed code is read back from the loader and pushed into the
                    // chart, together with the quote's previous close value. refreshChart then
                    // redraws it and the spinner is hidden.
                    chartController.selectFirstSeries();
                    chartController.load(getActivity(), getChartInfo(code));
                    chartController.setSpacingHint(getLastPrice(code));
                    chartController.setLowValue(getMinPrice(code));
                    chartController.setHighValue(getMaxPrice(code));
                    chartController.setPreCloseValue(currentQuote.getFloatExtra("prev_close", 0));
                    chartController.setXData(getSeries(code));
                    chartController.setYData(getChartData(code));
                    chartController.refreshChart();
                    chartProgressBar.setVisibility(View.GONE);
                }
            }
        };
        chartLoader.start();
        // Switches the loader's view manager to immediate updates and flushes pending views right
        // after start.
        chartLoader.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        chartLoader.getViewManager().flushViews();

        if (currentQuote != null) {
            // Clears the acknowledgement and removes any pending retry before the new query, so
            // the posted retry below is the only one queued from here.
            chartAcked = false;
            chartRefreshHandler.removeCallbacks(chartRefreshTask);
            if (chartLoader != null) {
                chartLoader.clear();
                // Uses -1 as the missing-code default here, while the refresh callback uses 0.
                int code = currentQuote.getIntExtra("code", -1);
                if (currentQuote.getStringExtra("exchange") != null && currentQuote.getStringExtra("exchange").contains("SZ")) {
                    code = code * -1;
                }
                chartLoader.loadCodesByIndex(code);
            }
            chartRefreshHandler.postDelayed(chartRefreshTask, 5000L);
        }
        // liveEnabled comes from the base class. When it is off, performance info and the high/low
        // badge are refreshed from the stored quote.
        if (!liveEnabled && currentQuote != null) {
            fillPerfInfo(currentQuote);
            updateHighLowBadge(currentQuote);
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int type) {
        MainActivity act = (MainActivity) getActivity();
        pageType = type;
        PairedFlagIntent intent = new PairedFlagIntent();
        intent.putExtra("language", prefs.getIntExtra("language", 2));
        intent.setAction(className);
        String id = "null";

        switch (type) {
            case 0:
                intent.setHighPart(420);
                // Without a launch intent, the member id is the literal text "null" rather than a
                // null extra.
                intent.putExtra("member_id", act.hasLaunchIntent()
                        ? act.getUserSession().getStringExtra("member_id") : id);
                // renderQuote reads quality from the current request: 0 together with hkMode shows
                // real-time labels, anything else shows delay labels.
                intent.putExtra("quality", 0);
                break;
            case 1:
                intent.setParts(196, 0);
                intent.putExtra("type_id", 0);
                return intent;
            case 2:
                intent.setHighPart(300);
                break;
            case 3:
                intent.setHighPart(328);
                intent.putExtra("member_id", act.hasLaunchIntent()
                        ? act.getUserSession().getStringExtra("member_id") : id);
                intent.putExtra("quality", 2);
                break;
        }
        return intent;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_detailed_quote_base_snapshot, container, false);

        snapshotView = inflater.inflate(R.layout.fragment_detailed_qoute_snapshot, null, false);
        switchButtonLayout = snapshotView.findViewById(R.id.layout_switch_button);
        switchButtonLayout.setOnClickListener(this);
        switchButtonText1 = (TextView) snapshotView.findViewById(R.id.text_view_switch_button_1);
        switchButtonText2 = (TextView) snapshotView.findViewById(R.id.text_view_switch_button_2);
        chartProgressBar = snapshotView.findViewById(R.id.progress_bar_chart);
        dividendHistoryLayout = snapshotView.findViewById(R.id.layout_dividend_history);
        addButton = (Button) snapshotView.findViewById(R.id.button_add);
        addPanelButton = (Button) snapshotView.findViewById(R.id.button_add_panel);
        nameView = (TextView) snapshotView.findViewById(R.id.text_view_name);
        aButton = (Button) snapshotView.findViewById(R.id.button_a_button);
        hButton = (Button) snapshotView.findViewById(R.id.button_h_button);
        shHkButton = (Button) snapshotView.findViewById(R.id.button_sh_hk_button);
        inputView = (TextView) snapshotView.findViewById(R.id.text_view_input);
        currencyView = (TextView) snapshotView.findViewById(R.id.text_view_currency);
        dividendHistoryHeader = (TextView) snapshotView.findViewById(R.id.text_view_dividend_history_header);
        priceArrow = (ImageView) snapshotView.findViewById(R.id.image_view_price_arrow);
        week52View = (TextView) snapshotView.findViewById(R.id.text_view_52_weeks);
        currentPriceView = (TextView) snapshotView.findViewById(R.id.text_view_current_price);
        changeView = (TextView) snapshotView.findViewById(R.id.text_view_change);
        highView = (TextView) snapshotView.findViewById(R.id.text_view_high);
        lowView = (TextView) snapshotView.findViewById(R.id.text_view_low);
        openView = (TextView) snapshotView.findViewById(R.id.text_view_open);
        preCloseView = (TextView) snapshotView.findViewById(R.id.text_view_pre_cls);
        avgPriceView = (TextView) snapshotView.findViewById(R.id.text_view_avg_price);
        volumeView = (TextView) snapshotView.findViewById(R.id.text_view_volume);
        turnoverView = (TextView) snapshotView.findViewById(R.id.text_view_turnover);
        quoteMethodView = (TextView) snapshotView.findViewById(R.id.text_view_quote_method);
        lastUpdateView = (TextView) snapshotView.findViewById(R.id.text_view_last_update);
        bidAskBottomTab = snapshotView.findViewById(R.id.layout_quote_bid_ask_bottom_tab);
        quoteTabText = (TextView) snapshotView.findViewById(R.id.text_view_quote);
        bidAskTabText = (TextView) snapshotView.findViewById(R.id.text_view_bid_ask);

        quoteLayout = snapshotView.findViewById(R.id.linear_layout_quote);
        bidAskLayout = snapshotView.findViewById(R.id.relative_layout_bid_ask);
        bidView = (TextView) snapshotView.findViewById(R.id.text_view_bid);
        askView = (TextView) snapshotView.findViewById(R.id.text_view_ask);
        bidContainer = (RelativeLayout) snapshotView.findViewById(R.id.layout_bid_container);
        askContainer = (RelativeLayout) snapshotView.findViewById(R.id.layout_ask_container);
        bidLabelView = (TextView) snapshotView.findViewById(R.id.text_view_bid_label);
        askLabelView = (TextView) snapshotView.findViewById(R.id.text_view_ask_label);

        lastUpdateContainer = (RelativeLayout) snapshotView.findViewById(R.id.layout_last_update_container);
        quoteMethodView2 = (TextView) snapshotView.findViewById(R.id.text_view_quote_method_2);
        quoteMethodBidAskView = (TextView) snapshotView.findViewById(R.id.text_view_quote_method_bid_ask);
        lastUpdateView2 = (TextView) snapshotView.findViewById(R.id.text_view_last_update_2);
        lastUpdateBidAskView = (TextView) snapshotView.findViewById(R.id.text_view_last_update_bid_ask);
        bidAskSwitchText1 = (TextView) snapshotView.findViewById(R.id.text_view_switch_button_bid_ask_1);
        bidAskSwitchText2 = (TextView) snapshotView.findViewById(R.id.text_view_switch_button_bid_ask_2);
        bidAskSwitchLayout = snapshotView.findViewById(R.id.layout_switch_button_bid_ask);
        bidAskSwitchLayout.setOnClickListener(this);

        snapshotRefreshTimeView = (TextView) snapshotView.findViewById(R.id.text_view_snapshot_refresh_time);
        snapshotRefreshLayout = (RelativeLayout) snapshotView.findViewById(R.id.layout_snapshot_refresh);
        snapshotRefreshContainer = (LinearLayout) snapshotView.findViewById(R.id.layout_snapshot_refresh_container);
        quote13Layout = (RelativeLayout) snapshotView.findViewById(R.id.layout_quote_13);
        quote14Layout = (LinearLayout) snapshotView.findViewById(R.id.layout_quote_14);
        quote15Layout = (LinearLayout) snapshotView.findViewById(R.id.layout_quote_15);
        bidAsk5Layout = (RelativeLayout) snapshotView.findViewById(R.id.layout_bid_ask_5);

        lastUpdateContainer = (RelativeLayout) snapshotView.findViewById(R.id.layout_last_update_container);
        lastUpdateContainer2 = (RelativeLayout) snapshotView.findViewById(R.id.layout_last_update_container_2);
        lastUpdateContainerBidAsk = (RelativeLayout) snapshotView.findViewById(R.id.layout_last_update_container_bid_ask);
        bidAskPreview = (ImageView) snapshotView.findViewById(R.id.image_view_bid_ask_preview);

        calculator11Button = (Button) snapshotView.findViewById(R.id.button_calculator_11);
        calculator12Button = (Button) snapshotView.findViewById(R.id.button_calculator_12);

        // Fills view arrays parallel to the id arrays. findViewById returns null for an id missing
        // from the inflated layout, which is why later code checks some entries for null.
        quoteFieldViews = new TextView[quoteFieldIds.length];
        for (int i = 0; i < quoteFieldIds.length; i++) {
            quoteFieldViews[i] = (TextView) snapshotView.findViewById(quoteFieldIds[i]);
        }
        quoteValueViews = new TextView[quoteValueIds.length];
        for (int i = 0; i < quoteValueIds.length; i++) {
            quoteValueViews[i] = (TextView) snapshotView.findViewById(quoteValueIds[i]);
        }
        bidPriceViews = new TextView[bidPriceIds.length];
        for (int i = 0; i < bidPriceIds.length; i++) {
            bidPriceViews[i] = (TextView) snapshotView.findViewById(bidPriceIds[i]);
        }
        bidLotViews = new TextView[bidLotIds.length];
        for (int i = 0; i < bidLotIds.length; i++) {
            bidLotViews[i] = (TextView) snapshotView.findViewById(bidLotIds[i]);
        }
        askPriceViews = new TextView[askPriceIds.length];
        for (int i = 0; i < askPriceIds.length; i++) {
            askPriceViews[i] = (TextView) snapshotView.findViewById(askPriceIds[i]);
        }
        askLotViews = new TextView[askLotIds.length];
        for (int i = 0; i < askLotIds.length; i++) {
            askLotViews[i] = (TextView) snapshotView.findViewById(askLotIds[i]);
        }

        bidAskFieldViews = new TextView[bidAskFieldIds.length];
        for (int i = 0; i < bidAskFieldIds.length; i++) {
            bidAskFieldViews[i] = (TextView) snapshotView.findViewById(bidAskFieldIds[i]);
        }

        bidAskValueViews = new TextView[bidAskValueIds.length];
        for (int i = 0; i < bidAskFieldIds.length; i++) {
            bidAskValueViews[i] = (TextView) snapshotView.findViewById(bidAskValueIds[i]);
        }

        listView = (ListView) rv.findViewById(R.id.list_view);
        // The footer and its two WebViews are inflated only on the first createView. Later
        // rebuilds reuse the same WebView instances.
        if (footerView == null) {
            footerView = inflater.inflate(R.layout.footer_quote, listView, false);
            webContainer = footerView.findViewById(R.id.layout_webview_container);
            subContentProgress = footerView.findViewById(R.id.progress_bar_webview);
            subContentWebView = (WebView) footerView.findViewById(R.id.web_view_sub_content);

            webContainer2 = footerView.findViewById(R.id.layout_webview_container_2);
            subChartProgress = footerView.findViewById(R.id.progress_bar_webview_2);
            subChartWebView = (WebView) footerView.findViewById(R.id.web_view_sub_chart);
        }
        floatingSymbolView = (TextView) rv.findViewById(R.id.text_view_floating_symbol);

        if (!MainActivity.IS_FN_NEW) {
            int statusBarHeight = getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
            ((RelativeLayout.LayoutParams) listView.getLayoutParams()).topMargin = statusBarHeight;
        }
        keypadShortcut = (ImageView) rv.findViewById(R.id.image_view_keypad_shortcut);
        keypadShortcutCover = (ImageView) rv.findViewById(R.id.image_view_keypad_shortcut_cover);
        if (showAnimation) {
            refreshAnimView = rv.findViewById(R.id.layout_refresh_anim);
            pullDownArrow = (ImageView) rv.findViewById(R.id.image_view_pull_down_arrow);
        }
        lastDespView = (TextView) snapshotView.findViewById(R.id.text_view_last_desp);
        bubblePopupButton = (ImageView) snapshotView.findViewById(R.id.image_view_bubble_popup_button);
        auctionView = (TextView) snapshotView.findViewById(R.id.text_view_auction);
        // The popup wraps the snapshot's pos/vcm/cas container and also takes the bubble button
        // and the settings.
        posVcmCasPanel = new BubblePopup(snapshotView.findViewById(R.id.layout_container_pos_vcm_cas), bubblePopupButton, prefs);
        return rv;
    }

    @Override
    protected void initViews(View fragment) {
        chartRefreshHandler = new Handler();
        if (chartController == null) {
            chartController = new TimeLineChart(getActivity(), null);
        }
        if (currentQuote == null) {
            underlyingCode = 0;
            relatedCode = 0;
        }
        recentCodes = new ArrayList<>();
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            // Remembers whether the current gesture has been handed to the list; onDown resets it
            // for each new touch.
            private boolean scrolling = false;

            @Override
            public boolean onDown(MotionEvent e) {
                scrolling = false;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    // A fling counts when horizontal travel exceeds 100 px and horizontal speed
                    // beats vertical. A 150 px left swipe at -900 px/s across and 200 px/s down
                    // returns true. Any exception while reading the events returns false.
                    int offset = (int) (e2.getX() - e1.getX());
                    return Math.abs(offset) > 100 && Math.abs(velocityX) > Math.abs(velocityY);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY) {
                try {
                    // Once vertical travel passes 5 px, the gesture is treated as a list scroll.
                    // The original down event is shifted by quoteLayout's top into list
                    // coordinates and replayed to listView, then each later move is shifted the
                    // same way. With quoteLayout at top 400, a move at y 30 reaches the list as y
                    // 430. setLocation changes the events in place.
                    if (!scrolling && Math.abs(e2.getY() - e1.getY()) > 5) {
                        scrolling = true;
                        e1.setLocation(e1.getX(), e1.getY() + quoteLayout.getTop());
                        listView.onTouchEvent(e1);
                    }

                    if (scrolling) {
                        e2.setLocation(e2.getX(), e2.getY() + quoteLayout.getTop());
                        listView.onTouchEvent(e2);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning false makes onTouch also pass the up event to listView.
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The tap action depends on the area onTouch recorded. LIST and any other area
                // fall to default and do nothing. A chart tap is ignored when the gesture had
                // already become a list scroll.
                switch (touchArea) {
                    case CHART:
                        if (!scrolling && currentQuote != null) {
                            int code = currentQuote.getIntExtra("code", 1);
                            // The code string gets five digits and .SH or .HK depending on
                            // Util.isInvalidIndex, or six digits and .SZ for a Shenzhen exchange.
                            // HK strings go to stock_id and page 8, all others to stock_id_sh and
                            // page 75, each after the chart settings are saved.
                            String codeStr = Util.formatNumberNoGrouping(code, 5, false) + (Util.isInvalidIndex(code) ? ".SH" : ".HK");
                            if (currentQuote.getStringExtra("exchange") != null && currentQuote.getStringExtra("exchange").contains("SZ")) {
                                codeStr = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
                            }
                            if (codeStr.contains("HK")) {
                                navIntent.putExtra("stock_id", codeStr);
                                AppSettingsStore.saveChartSettings((MainActivity) getActivity(), navIntent);
                                ((MainActivity) getActivity()).openPage(8);
                            } else {
                                navIntent.putExtra("stock_id_sh", codeStr);
                                AppSettingsStore.saveChartSettings((MainActivity) getActivity(), navIntent);
                                ((MainActivity) getActivity()).openPage(75);
                            }
                        }
                        break;
                    case LAST_UPDATE:
                        // The last update row toggles the tab only in hkMode; outside it the tap
                        // does nothing here.
                        if (hkMode) {
                            tabIndex = tabIndex == 0 ? 1 : 0;
                            updateTabs();
                        }
                        break;
                    case BID_ASK_QUOTE:
                        // In the quote or bid/ask area, only taps in the bottom 5% of
                        // quoteLayout's measured height toggle the tab. With a height of 800 px,
                        // the tap must land below y 760.
                        if (hkMode && Float.compare(quoteLayout.getMeasuredHeight() * 0.95f, e.getY()) < 0) {
                            tabIndex = tabIndex == 0 ? 1 : 0;
                            updateTabs();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        MWinnerApplication application = (MWinnerApplication) ((MainActivity) getActivity()).getApplication();
        if (keyCode == KeyEvent.KEYCODE_BACK && recentCodes.size() != 0) {
            stockCode = recentCodes.remove(0);
            loadStock(stockCode);
            return true;
        }
        return super.onKeyEvent(keyCode, event);
    }

    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        MainActivity activity = ((MainActivity) getActivity());
        prefs = activity.getAppSettings();
        navIntent = activity.getChartSettings();
        navIntent.putExtra("from_page", 0);

        // Seeding keeps both latest-search lists non-empty, so later code always has a last quote
        // to fall back on; each list is saved right after.
        if (prefs.getIntegerArrayListExtra("latest_search").size() == 0) {
            prefs.addLatestSearch(1);
            prefs.putExtra("last_quote", 1);
            AppSettingsStore.saveLatestSearch(getActivity(), prefs);
        }
        if (prefs.getIntegerArrayListExtra("latest_search_sh").size() == 0) {
            prefs.addAShareLatestSearch(600000);
            prefs.putExtra("last_quote_sh", 600000);
            AppSettingsStore.saveLatestSearchSh(getActivity(), prefs);
        }
        ArrayList<Integer> stack = prefs.getIntegerArrayListExtra("page_stack");
        // Page 73 at the top of page_stack selects the non-HK mode, and any other value selects
        // hkMode. openPageWithExtras and onResponse write 0 or 73 there, so this choice follows
        // the mode of the last shown quote. page_stack must not be empty here.
        if (stack.get(0) == 73) {
            if (hkMode) {
                hkMode = false;
            }
        } else {
            if (!hkMode) {
                hkMode = true;
            }
        }

        showAnimation = false;
        textSizeOffset = 0;
        // Font size 1 shrinks text by 5 px, sizes 3 and 4 grow it by 3 and 7 px, and any other
        // setting keeps 0.
        switch (Util.fontSize) {
            case 1:
                textSizeOffset = -5;
                break;
            case 3:
                textSizeOffset = 3;
                break;
            case 4:
                textSizeOffset = 7;
                break;
        }
        if (getString(R.string.is_tablet).equals("true")) {
            // On layouts whose is_tablet resource is true the offset is scaled by 53/32, so 7
            // becomes about 11.59 and -5 becomes about -8.28.
            textSizeOffset *= (53f / 32f);
        }

        tabIndex = 0;
        portfolio = hkMode ? AppSettingsStore.loadGroupedMyPortfolioHk(getContext())
                : AppSettingsStore.loadGroupedMyPortfolioCn(getContext());
    }

    @Override
    public void onReceiveEvent(int code) {
        if (Util.isInvalidIndex(stockCode) && !((MainActivity) getActivity()).isShowShHk() && code != 33) {
            return;
        }
        switch (code) {
            case 1:
                loadStock(stockCode);
                break;
            case 54:
                if (hkMode) {
                    ((MainActivity) getActivity()).openPageWithIndexes(84, R.anim.quote_slide_in_from_left,
                            R.anim.quote_slide_out_to_right);
                } else {
                    ((MainActivity) getActivity()).openPageWithIndexes(72, R.anim.quote_slide_in_from_left,
                            R.anim.quote_slide_out_to_right);
                }
                break;
            case 24: // Jump to fundamental
                if (currentQuote != null) {
                    // Codes where Util.isInvalidIndex is true use the A-share key and page 82;
                    // others use page 22.
                    if (Util.isInvalidIndex(stockCode)) {
                        prefs.putExtra("basic_fundamental_stock_code_a_share", stockCode);
                        AppSettingsStore.saveBasicFundamentalStockCodeAShare(getActivity(), prefs);
                        openPage(82);
                    } else {
                        prefs.putExtra("basic_fundamental_stock_code", stockCode);
                        AppSettingsStore.saveBasicFundamentalStockCode(getActivity(), prefs);
                        openPage(22);
                    }
                }
                break;
            case 25: // Jump to news
                if (currentQuote != null) {
                    prefs.putExtra("company_news", true);
                    // The company code is taken from inputView, which holds the formatted code
                    // renderQuote last wrote, and the news paging state is reset to page 1.
                    prefs.putExtra("news_headline_company_code",
                            inputView
                            .getText().toString());
                    prefs.putExtra("news_content_page_no", 1);
                    prefs.putExtra("news_headline_last_visit", 0);
                    prefs.putExtra("refresh_news_data", true);
                    openPage(6);
                }
                break;
            // default sits above case 33 but ends with break, so it never falls through into it.
            default:
                super.onReceiveEvent(code);
                break;
            case 33:
                if (overlayView != null) {
                    ((RelativeLayout) getView().findViewById(R.id.layout_detailed_quote_base)).removeView(overlayView);
                    overlayView = null;
                    ((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_hk_detailed_quote);
                    getActivity().setRequestedOrientation(getDefaultOrientation());
                    // With more than one saved code the event stops here. Otherwise, and also when
                    // no overlay exists, event 22 goes to the base class.
                    if (recentCodes.size() > 1) {
                        return;
                    }
                }
                super.onReceiveEvent(22);
                break;
        }
    }

    @Override
    protected void bindListeners(View fragment) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Header and footer are added before setAdapter. onResponse repeats the detach and
        // reattach whenever it changes the footer.
        listView.addHeaderView(snapshotView);
        listView.addFooterView(footerView);
        quoteAdapter = new ArrayAdapter<>(getActivity(), 0, new ArrayList<String>());
        listView.setAdapter(quoteAdapter);
        if (snapshotView.findViewById(R.id.layout_chart) != null) {
            ((ViewGroup) snapshotView.findViewById(R.id.layout_chart)).removeAllViews();
            ((ViewGroup) snapshotView.findViewById(R.id.layout_chart)).addView(chartController.initChart(getActivity()));
            snapshotView.findViewById(R.id.layout_chart).setOnTouchListener(this);
        }
        addButton.setOnClickListener(this);
        addPanelButton.setOnClickListener(this);
        // The add panel button starts visible and the plain add button hidden; onResponse repeats
        // this for each quote.
        showAddPanelOnly();
        // Without SH/HK support, the A, H and SH-HK buttons are hidden and the A and H buttons get
        // no listeners. renderQuote makes A and H visible only under the same isShowShHk check.
        if (((MainActivity) getActivity()).isShowShHk()) {
            aButton.setOnClickListener(this);
            hButton.setOnClickListener(this);
        } else {
            aButton.setVisibility(View.GONE);
            hButton.setVisibility(View.GONE);
            shHkButton.setVisibility(View.GONE);
        }

        inputView.setOnClickListener(this);
        dividendHistoryLayout.setOnClickListener(this);
        snapshotView.findViewById(R.id.button_add_price_alert).setOnClickListener(this);
        quoteValueViews[0].setOnClickListener(this);
        quoteValueViews[1].setOnClickListener(this);
        quoteLayout.setOnTouchListener(this);
        bidAskLayout.setOnTouchListener(this);
        lastUpdateContainer.setOnTouchListener(this);
        quoteTabText.setOnClickListener(this);
        bidAskTabText.setOnClickListener(this);

        bidContainer.setOnClickListener(this);
        askContainer.setOnClickListener(this);

        if (calculator12Button != null) {
            calculator12Button.setOnClickListener(this);
        }
        if (calculator11Button != null) {
            calculator11Button.setOnClickListener(this);
        }

        listView.setOnTouchListener(this);
        if (showAnimation) {
            refreshAnimView.setOnClickListener(this);
        }
        // The keypad shortcut and its highlight cover show by default; onResume decides whether
        // the cover blinks.
        if (prefs.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(View.VISIBLE);
            keypadShortcut.setOnClickListener(this);
            keypadShortcutCover.setVisibility(View.VISIBLE);
        } else {
            keypadShortcut.setVisibility(View.GONE);
            keypadShortcutCover.setVisibility(View.GONE);
        }
        // Applies the initial tab, which onPreCreateView set to 0.
        updateTabs();
        bubblePopupButton.setOnClickListener(this);
        snapshotRefreshLayout.setOnClickListener(this);

        // Row 15, the snapshot refresh row and the bottom tab strip show only in hkMode at bind
        // time. renderQuote later adjusts row 15 per market.
        quote15Layout.setVisibility(hkMode ? View.VISIBLE : View.GONE);
        snapshotRefreshLayout.setVisibility(hkMode ? View.VISIBLE : View.GONE);
        bidAskBottomTab.setVisibility(hkMode ? View.VISIBLE : View.GONE);

        // Claims every scroll, so the mini chart page does not pan, and opens the full chart page
        // on a single tap.
        webGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                openStockChart();
                return true;
            }
        });
        // Returning true for ACTION_MOVE consumes drags, so the money flow page does not scroll
        // inside the list; taps and other actions still reach the page.
        subContentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        subContentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // JavaScript, wide viewport and overview mode let the pages lay out at their own width;
        // password saving is turned off.
        subContentWebView.getSettings().setJavaScriptEnabled(true);
        subContentWebView.getSettings().setUseWideViewPort(true);
        subContentWebView.getSettings().setLoadWithOverviewMode(true);
        subContentWebView.getSettings().setSavePassword(false);
        subContentWebView.setWebViewClient(webClient);

        subChartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return webGestureDetector.onTouchEvent(motionEvent);
            }
        });
        subChartWebView.getSettings().setJavaScriptEnabled(true);
        subChartWebView.getSettings().setUseWideViewPort(true);
        subChartWebView.getSettings().setLoadWithOverviewMode(true);
        subChartWebView.getSettings().setSavePassword(false);
        subChartWebView.setWebViewClient(webClient);

        // Util.removeJsInterfaces runs on both WebViews after their settings and clients are in
        // place.
        Util.removeJsInterfaces(subContentWebView);
        Util.removeJsInterfaces(subChartWebView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The floating code label shows once the footer top is 50 px or less from the list
                // top, and hides otherwise.
                floatingSymbolView.setVisibility(footerView.getTop() <= 50
                        ? View.VISIBLE : View.GONE);
                // Load the web contents lazily once the footer scrolls into view
                if (footerView.getTop() < snapshotView.getHeight() - 50) {
                    loadWebUrl(0);
                }
                // The mini chart waits until half the footer is above the snapshot height. With a
                // 1600 px snapshot and an 800 px footer, a footer top of 1500 loads the money flow
                // page, being below 1550, but the chart loads only below 1200.
                if (footerView.getTop() < snapshotView.getHeight() - footerView.getHeight() / 2) {
                    loadWebUrl(1);
                }
            }
        });
        refreshPortfolio();
    }

    @Override
    public void onRequestPrepared(PairedFlagIntent intent) {
        if (intent.getHighPart() == 332 || intent.getHighPart() == 328) {
            MainActivity act = (MainActivity) getActivity();
            int lang = act.getAppSettings().getIntExtra("language", 0);
            String ask = Util.isInvalidIndex(stockCode) ? "Ashare_quote" : "quote";
            act.onPopupDismissed(act.getPlaceholderText(
                    act.hasFullAccess(), lang) + ask);
        }
    }

    @Override
    public void onResponse(Response response) {
        MainActivity act = (MainActivity) getActivity();
        // Replies can arrive after the activity is gone or finishing, and touching views then
        // would fail, so the reply is dropped.
        if (act == null || act.isFinishing()) {
            return;
        }
        act.hideLoadingDialogOnUiThread();
        PairedFlagIntent intent = (PairedFlagIntent) response.getParcelableExtra("request");

        // A missing status reads as 5, and status 4 is dropped without any message.
        if (response.getIntExtra("status", 5) == 4) {
            return;
        }
        boolean needToApplyQuote = false;
        // Any non-zero status on a request other than high part 300 ends here. Status 6 shows the
        // incorrect code message, and any other status, including a missing one, shows the network
        // error. High part 196 fails silently instead, and only the failures that show a message
        // reset the HK quote type to 0.
        if (intent.getHighPart() != 300
                && intent.getHighPart() != 300
                && response.getIntExtra("status", 5) != 0) {
            if (intent.getHighPart() != 196) {
                if (response.getIntExtra("status", 5) == 6) {
                    Util.showSuccessFailSimple(getChildFragmentManager(),
                            getString(R.string.incorrect_code), false, null);
                } else {
                    Util.showSuccessFailSimple(getChildFragmentManager(),
                            getString(R.string.network_error), false, null);
                }
                prefs.putExtra("hk_last_quote_type", 0);
            }
            return;
        }
        // The base class sees the response only after the error checks pass.
        super.onResponse(response);
        MarketStatusIntent quote;
        switch (intent.getHighPart()) {
            // High part 232 carries the quote in the request's own code extra. It renders with
            // needToApplyQuote false, so the page title is left alone.
            case 232:
                quote = (MarketStatusIntent) intent.getParcelableExtra("code");
                break;
            case 300:
                // A 300 reply with non-zero status reaches here, because the error check skips
                // 300; it and an empty body both clear the news indicator. The indicator is set
                // only when the first headline belongs to stockCode, and otherwise it is left
                // unchanged.
                if (response.getIntExtra("status", 5) == 0 && !response.getParcelableArrayListExtra("body").isEmpty()) {
                    HeadlineIntent headline = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
                    if (headline.getIntExtra("stock_code", 0) == stockCode) {
                        int indicatorValue = headline.getIntExtra("news_indicator", 0);
                        ((MainActivity) getActivity()).setNewsIndicatorText("" + indicatorValue);
                    }
                } else {
                    ((MainActivity) getActivity()).setNewsIndicatorText("");
                }
                return;
            case 328:
            case 332:
            case 420: {
                // The header is sized to the list's measured height, so the snapshot fills the
                // viewport and the footer starts just below it. The scroll thresholds in
                // bindListeners rely on that.
                if (snapshotView.getLayoutParams().height != listView.getMeasuredHeight()) {
                    snapshotView.getLayoutParams().height = listView.getMeasuredHeight();
                    snapshotView.requestLayout();
                }
                // The meter warning shows only on a drop to exactly zero from a higher value: 3
                // then 0 warns, 0 then 0 does not. A missing or non-numeric meter throws inside
                // the try and is only logged, keeping the old value.
                String quoteMeterStr = response.getStringExtra("quote_meter");
                try {
                    int quoteMeter = Integer.parseInt(quoteMeterStr);
                    if (this.quoteMeter > quoteMeter && quoteMeter == 0) {
                        Util.showSuccessFailSimple(getChildFragmentManager(),
                                getString(R.string.cms_snapshot_count_used_up), false, null);
                    }
                    this.quoteMeter = quoteMeter;
                } catch (Exception e) {
                    Util.logException(e);
                }
                // A reply without a body marks the footer pages unloaded and sets the footer's
                // presence for the current mode, but renders nothing, leaving the previous quote
                // on screen.
                if (!response.hasExtra("body")) {
                    quoteUrlLoaded = false;
                    chartUrlLoaded = false;
                    if (hkMode) {
                        if (listView.getFooterViewsCount() == 0) {
                            listView.setAdapter(null);
                            listView.addFooterView(footerView);
                            listView.setAdapter(quoteAdapter);
                            quoteAdapter.notifyDataSetChanged();
                        }
                    } else {
                        listView.setAdapter(null);
                        listView.removeFooterView(footerView);
                        listView.setAdapter(quoteAdapter);
                        quoteAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                quote = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
                // A quote flagged suspense Y shows a one-button suspension notice, and rendering
                // carries on.
                if (quote.getStringExtra("suspense").equals("Y")) {
                    dialog = Util.buildOneButtonDialog(act,
                            getResources().getString(R.string.suspension),
                            getResources().getString(R.string.ok), null);
                    dialog.show();
                }
                String quoteType = response.getStringExtra("quote_type");
                // Quote type R, or the non-HK mode, labels the columns as bid and ask, while other
                // HK replies label both as delayed. renderQuote may later overwrite both labels
                // with delay.
                if ((quoteType != null && quoteType.equalsIgnoreCase("R"))
                        || !hkMode) {
                    bidLabelView.setText(R.string.bid);
                    askLabelView.setText(R.string.ask);
                } else {
                    bidLabelView.setText(R.string.delay);
                    askLabelView.setText(R.string.delay);
                }

                // Follows each snapshot with a high part 300 request for the same code, made
                // negative for Shenzhen. Its reply takes the 300 branch above and updates the news
                // indicator.
                PairedFlagIntent listRequest = getRequest(2);
                String exchange = quote.getStringExtra("exchange");
                boolean isShenzhen = exchange != null && exchange.contains("SZ");
                listRequest.putExtra("code_list", new int[]{quote.getIntExtra("code", 0) * (isShenzhen ? -1 : 1)});
                ((MainActivity) getActivity()).sendRequest(listRequest, this);
                // stockCode, not the returned quote, decides the mode here. A code where
                // Util.isInvalidIndex is false turns on hkMode, joins the HK history and becomes
                // last_quote. The top of page_stack ends as 0 whichever way the inner test goes,
                // so onPreCreateView reopens this page in hkMode.
                if (!Util.isInvalidIndex(stockCode)) {
                    hkMode = true;

                    prefs.addLatestSearch(stockCode);
                    prefs.putExtra("last_quote", stockCode);
                    AppSettingsStore.saveLatestSearch(act, prefs);
                    // stock_id is stored as the bare number text here, while the chart tap stores
                    // the formatted code with its suffix.
                    navIntent.putExtra("stock_id", "" + stockCode);
                    AppSettingsStore.saveChartSettings(getActivity(), navIntent);
                    ArrayList<Integer> stack = prefs.getIntegerArrayListExtra("page_stack");
                    int top = stack.remove(0);
                    if (top == 0) {
                        stack.add(0, top);
                    } else {
                        stack.add(0, 0);
                    }
                    applyHkQuote(quote);
                } else {
                    // The A-share branch records history under last_quote_sh, stores the formatted
                    // code, and leaves 73 on top of page_stack. For a Shenzhen exchange the code
                    // string gets six digits and .SZ.
                    hkMode = false;
                    prefs.addAShareLatestSearch(stockCode);
                    prefs.putExtra("last_quote_sh", stockCode);
                    AppSettingsStore.saveLatestSearchSh(act, prefs);
                    int index = quote.getIntExtra("code", 1);
                    String codeStr = Util.formatNumberNoGrouping(index, 5, false) + (Util.isInvalidIndex(index) ? ".SH" : ".HK");
                    if (quote.getStringExtra("exchange") != null && quote.getStringExtra("exchange").contains("SZ")) {
                        codeStr = Util.formatNumberNoGrouping(index, 6, false) + ".SZ";
                    }
                    navIntent.putExtra("stock_id_sh", codeStr);
                    AppSettingsStore.saveChartSettings(getActivity(), navIntent);
                    ArrayList<Integer> stack = prefs.getIntegerArrayListExtra("page_stack");
                    int top = stack.remove(0);
                    if (top == 73) {
                        stack.add(0, top);
                    } else {
                        stack.add(0, 73);
                    }
                }
                // Both footer pages are marked unloaded, so the next scroll loads them for this
                // code. The footer is kept or added back in hkMode and removed otherwise.
                quoteUrlLoaded = false;
                chartUrlLoaded = false;
                if (hkMode) {
                    if (listView.getFooterViewsCount() == 0) {
                        listView.setAdapter(null);
                        listView.addFooterView(footerView);
                        listView.setAdapter(quoteAdapter);
                        quoteAdapter.notifyDataSetChanged();
                    }
                } else {
                    listView.setAdapter(null);
                    listView.removeFooterView(footerView);
                    listView.setAdapter(quoteAdapter);
                    quoteAdapter.notifyDataSetChanged();
                }
                act.hideLoadingDialogOnUiThread();
                showAddPanelOnly();
                // Stores the quote's numeric quote_type as the HK last quote type; onPause and the
                // error path reset it to 0.
                int quoteType2 = quote.getIntExtra("quote_type", 0);
                prefs.putExtra("hk_last_quote_type", quoteType2);
                // Only snapshot replies pass true, which lets renderQuote update the page title.
                needToApplyQuote = true;
                break;
            }
            default:
                // Replies with any other high part, including 196, are ignored once they pass the
                // error check.
                return;
        }

        // Reached only from high part 232 or from a snapshot reply with a body; every other path
        // has already returned.
        renderQuote(quote, needToApplyQuote);
    }

    /**
     * Loads footer page 0 (money flow) or 1 (mini chart) once per quote. onResponse clears the
     * flags, and loadStock blanks both views first. Both URLs are built from the negated
     * full-access flag, the settings and stockCode.
     */
    private void loadWebUrl(int i) {
        if (i == 0 && !quoteUrlLoaded) {
            quoteUrlLoaded = true;
            String quoteMoneyFlowUrl = Util.buildMoneyFlowUrl(!((MainActivity) getActivity()).hasFullAccess(), prefs, stockCode);
            Util.logInfo(className, "loading url... " + quoteMoneyFlowUrl);
            subContentWebView.loadUrl(quoteMoneyFlowUrl);
        }
        if (i == 1 && !chartUrlLoaded) {
            chartUrlLoaded = true;
            String url = Util.buildMiniChartUrl(!((MainActivity) getActivity()).hasFullAccess(), prefs, stockCode);
            Util.logInfo(className, "loading url... " + url);
            subChartWebView.loadUrl(url);
        }
    }

    /**
     * Sends the device id and the current watchlist symbols after a watchlist change. The
     * listener's callbacks are empty, so the outcome has no effect on screen.
     */
    private void reportDeviceId() {
        MainActivity act = (MainActivity) getActivity();
        StockApi.updateWatchlist(true, true, prefs.getStringExtra("aa_device_id"),
                act.getPortfolioSymbols(),
                new HttpClient.ResponseListener() {
                    @Override
                    public void onSuccess(String url, Object result) {

                    }

                    @Override
                    public void onError(String url, String error) {

                    }

                    @Override
                    public void onUnknownHost(String url, String error) {

                    }
                });
    }

    /**
     * Requests the snapshot for a code. If Util.isInvalidIndex places the code in the other mode,
     * it also opens page 73 or 0 with the code in a bundle, and the request below is still built
     * for the current mode. The request goes out only when canRequest allows it, but both footer
     * WebViews are blanked and their progress bars shown either way.
     */
    private void loadStock(int stockCode) {
        MainActivity act = (MainActivity) getActivity();
        if (hkMode && Util.isInvalidIndex(stockCode)) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", stockCode);
            openPageWithExtras(73, bundle);
        } else if (!hkMode && !Util.isInvalidIndex(stockCode)) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", stockCode);
            openPageWithExtras(0, bundle);
        }
        PairedFlagIntent intent;
        if (hkMode) {
            // Type 0 builds the high part 420 request, and type 3 the high part 328 request with
            // quality 2.
            intent = getRequest(0);
        } else {
            intent = getRequest(3);
        }
        intent.putExtra("code", stockCode);
        if (canRequest(intent)) {
            act.sendRequest(intent, this);
            act.showLoadingDialogOnUiThread();
            // onRequestPrepared is called directly after sending, as the request is already under
            // way.
            onRequestPrepared(intent);
        }
        subContentProgress.setVisibility(View.VISIBLE);
        subContentWebView.loadUrl("about:blank");
        subChartProgress.setVisibility(View.VISIBLE);
        subChartWebView.loadUrl("about:blank");
    }

    /**
     * Labels for market id 0, used by onResume before any quote has arrived.
     */
    private void applyDefaultLabels() {
        applyFieldLabels(0);
    }

    /**
     * Sets row labels from string arrays. In hkMode the market id picks the arrays: 4, 23 and 24
     * have their own, while 0 or any other id uses the stock arrays, and quote rows beyond the
     * array are hidden. In the other mode a single A-share array is used and only text is written,
     * leaving visibility as it is.
     */
    private void applyFieldLabels(int marketId) {
        int i;
        if (hkMode) {
            String[] fields;
            String[] bidAskFields;
            switch (marketId) {
                case 0:
                    fields = getResources().getStringArray(
                            R.array.cms_detailed_quote_field_name_stock_hd);
                    bidAskFields = getResources().getStringArray(
                            R.array.cms_detailed_quote_bid_ask_field_name_stock_hd);
                    break;
                case 4:
                    fields = getResources().getStringArray(
                            R.array.detailed_quote_field_name_etf_hd);
                    bidAskFields = getResources().getStringArray(
                            R.array.cms_detailed_quote_bid_ask_field_name_etf_hd);
                    break;
                case 23:
                    fields = getResources().getStringArray(
                            R.array.detailed_quote_field_name_warrants_hd);
                    bidAskFields = getResources().getStringArray(
                            R.array.cms_detailed_quote_bid_ask_field_name_warrant_hd);
                    break;
                case 24:
                    fields = getResources().getStringArray(
                            R.array.detailed_quote_field_name_cbbc_hd);
                    bidAskFields = getResources().getStringArray(
                            R.array.cms_detailed_quote_bid_ask_field_name_cbbc_hd);
                    break;
                default:
                    fields = getResources().getStringArray(
                            R.array.cms_detailed_quote_field_name_stock_hd);
                    bidAskFields = getResources().getStringArray(
                            R.array.cms_detailed_quote_bid_ask_field_name_stock_hd);
                    break;
            }
            // With a 13-name array, rows at index 0 to 12 are shown and named, and rows 13 and 14
            // are hidden.
            for (i = 0; i < quoteFieldIds.length; i++) {
                if (fields.length > i) {
                    if (quoteFieldViews[i] != null) {
                        quoteFieldViews[i].setVisibility(View.VISIBLE);
                        quoteFieldViews[i].setText(fields[i]);
                    }
                } else {
                    quoteFieldViews[i].setVisibility(View.GONE);
                }
            }

            // Bid/ask labels beyond the array, or with a null array, keep their previous text.
            for (i = 0; i < bidAskFieldIds.length; i++) {
                if (bidAskFields != null && bidAskFields.length > i) {
                    if (bidAskFieldViews[i] != null) {
                        bidAskFieldViews[i].setText(bidAskFields[i]);
                    }
                }
            }
        } else {
            // Fill a-share quote view
            String[] fields = getResources().getStringArray(
                    R.array.cms_detailed_quote_field_name_a_share_hd);
            for (i = 0; i < quoteFieldIds.length; i++) {
                if (fields.length > i) {
                    if (quoteFieldViews[i] != null) {
                        quoteFieldViews[i].setText(fields[i]);
                    }
                }
            }

            // Fill a-share bid/ask
            String[] bidAskFields = getResources().getStringArray(
                    R.array.detailed_bid_ask_field_name_a_share_hd);
            for (i = 0; i < bidAskFieldIds.length; i++) {
                if (bidAskFields.length > i) {
                    if (bidAskFieldViews[i] != null) {
                        bidAskFieldViews[i].setText(bidAskFields[i]);
                    }
                }
            }
        }
    }

    /**
     * Updates the auction widgets for HK codes, and returns at once for codes where
     * Util.isInvalidIndex is true.
     */
    private void applyHkQuote(MarketStatusIntent quote) {
        if (Util.isInvalidIndex(quote.getIntExtra("code", 0))) {
            return;
        }
        // The bubble button hides only when both the CAS and VCM eligibility flags are X; any
        // other value of either flag, including a missing one, shows it.
        if ("X".equals(quote.getStringExtra("is_cas_eligible"))
                && "X".equals(quote.getStringExtra("is_vcm_eligible"))) {
            bubblePopupButton.setVisibility(View.GONE);
        } else {
            bubblePopupButton.setVisibility(View.VISIBLE);
        }
        // Nominal type C relabels the last price as the closing price and hides the auction mark.
        // Otherwise the mark shows when CAS or POS is eligible with a positive reference price,
        // where a missing or unparsable price counts as 0.
        if ("C".equals(quote.getStringExtra("nominal_type"))) {
            lastDespView.setText(getContext().getString(R.string.closing_price));
            auctionView.setVisibility(View.INVISIBLE);
        } else if ((quote.isCasEligible() && Util.parseDoubleOr(quote.getStringExtra("cas_reference_price"), 0) > 0)
                || (quote.isPosEligible() && Util.parseDoubleOr(quote.getStringExtra("pos_reference_price"), 0) > 0)) {
            lastDespView.setText(getContext().getString(R.string.quote_last));
            auctionView.setVisibility(View.VISIBLE);
        } else {
            lastDespView.setText(getContext().getString(R.string.quote_last));
            auctionView.setVisibility(View.INVISIBLE);
        }
        // Schedules the popup reposition after layout, then gives the panel the new quote. When
        // updateStock returns true, the keypad shortcut is hidden while the bubble is selected and
        // shown otherwise.
        schedulePopupUpdate(true);
        if (posVcmCasPanel.updateStock(quote)) {
            keypadShortcut.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
            keypadShortcutCover.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Clears the auction popup state when the code changes or the view is destroyed: the bubble is
     * deselected, and the panel is hidden with its flags reset. For codes where
     * Util.isInvalidIndex is true, the bubble is hidden and a visible auction mark becomes
     * invisible.
     */
    private void resetViews() {
        if (Util.isInvalidIndex(stockCode)) {
            bubblePopupButton.setVisibility(View.GONE);
        }
        if (auctionView.getVisibility() == View.VISIBLE) {
            auctionView.setVisibility(Util.isInvalidIndex(stockCode) ? View.INVISIBLE : View.VISIBLE);
        }
        if (bubblePopupButton != null) {
            bubblePopupButton.setSelected(false);
        }
        posVcmCasPanel.setVisibility(View.GONE);
        posVcmCasPanel.resetFlags();
    }

    /**
     * Shows the add-to-watchlist panel button and hides the plain add button; called when
     * listeners are bound and after each snapshot.
     */
    private void showAddPanelOnly() {
        addPanelButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
    }

    /**
     * Fills the five-level depth table. Shenzhen quotes get every level blanked. In hkMode each
     * level shows share volume and order count. Otherwise it shows price with two decimals and
     * volume in whole lots, and a lot size of 0 returns before any division, leaving the table
     * unchanged.
     */
    private void fillBidAskTable(MarketStatusIntent quote) {
        String exchage = quote.getStringExtra("exchange");
        if (exchage != null && quote.getStringExtra("exchange").contains("SZ")) {
            for (int i = 0; i < bidLotViews.length; i++) {
                bidLotViews[i].setText("");
                bidPriceViews[i].setText("");
                askLotViews[i].setText("");
                askPriceViews[i].setText("");
            }
            return;
        }
        long bidShare = 0;
        long askShare = 0;
        int bidOrder = 0;
        int askOrder = 0;
        // In hkMode the price views carry volumes through Util.formatVolumeShort, and the lot
        // views carry the order count with no decimals.
        if (hkMode) {
            bidShare = quote.getLongExtra("bid_vol_best", 0);
            bidOrder = quote.getIntExtra("bid_order_best", 0);
            bidPriceViews[0]
                    .setText(Util.formatVolumeShort(bidShare));
            bidLotViews[0].setText(Util.formatNumberFixed(bidOrder, 0));
            bidShare = quote.getLongExtra("bid_vol_2nd", 0);
            bidOrder = quote.getIntExtra("bid_order_2nd", 0);
            bidPriceViews[1]
                    .setText(Util.formatVolumeShort(bidShare));
            bidLotViews[1].setText(Util.formatNumberFixed(bidOrder, 0));
            bidShare = quote.getLongExtra("bid_vol_3rd", 0);
            bidOrder = quote.getIntExtra("bid_order_3rd", 0);
            bidPriceViews[2]
                    .setText(Util.formatVolumeShort(bidShare));
            bidLotViews[2].setText(Util.formatNumberFixed(bidOrder, 0));
            bidShare = quote.getLongExtra("bid_vol_4th", 0);
            bidOrder = quote.getIntExtra("bid_order_4th", 0);
            bidPriceViews[3]
                    .setText(Util.formatVolumeShort(bidShare));
            bidLotViews[3].setText(Util.formatNumberFixed(bidOrder, 0));
            bidShare = quote.getLongExtra("bid_vol_5th", 0);
            bidOrder = quote.getIntExtra("bid_order_5th", 0);
            bidPriceViews[4]
                    .setText(Util.formatVolumeShort(bidShare));
            bidLotViews[4].setText(Util.formatNumberFixed(bidOrder, 0));
            askShare = quote.getLongExtra("ask_vol_best", 0);
            askOrder = quote.getIntExtra("ask_order_best", 0);
            askPriceViews[0]
                    .setText(Util.formatVolumeShort(askShare));
            askLotViews[0].setText(Util.formatNumberFixed(askOrder, 0));
            askShare = quote.getLongExtra("ask_vol_2nd", 0);
            askOrder = quote.getIntExtra("ask_order_2nd", 0);
            askPriceViews[1]
                    .setText(Util.formatVolumeShort(askShare));
            askLotViews[1].setText(Util.formatNumberFixed(askOrder, 0));
            askShare = quote.getLongExtra("ask_vol_3rd", 0);
            askOrder = quote.getIntExtra("ask_order_3rd", 0);
            askPriceViews[2]
                    .setText(Util.formatVolumeShort(askShare));
            askLotViews[2].setText(Util.formatNumberFixed(askOrder, 0));
            askShare = quote.getLongExtra("ask_vol_4th", 0);
            askOrder = quote.getIntExtra("ask_order_4th", 0);
            askPriceViews[3]
                    .setText(Util.formatVolumeShort(askShare));
            askLotViews[3].setText(Util.formatNumberFixed(askOrder, 0));
            askShare = quote.getLongExtra("ask_vol_5th", 0);
            askOrder = quote.getIntExtra("ask_order_5th", 0);
            askPriceViews[4]
                    .setText(Util.formatVolumeShort(askShare));
            askLotViews[4].setText(Util.formatNumberFixed(askOrder, 0));
        } else {
            long lotSize = quote.getLongExtra("lot_size", 0);
            if (lotSize == 0) {
                return;
            }
            bidShare = quote.getLongExtra("bid_vol_best", 0);
            float bidPrice = quote.getFloatExtra("bid_price_best", 0);
            // Integer division drops partial lots: 2500 shares at lot size 100 is 25 lots, and 250
            // shares is 2.
            long count = bidShare / lotSize;
            bidPriceViews[0].setText(Util.formatNumberFixed(bidPrice, 2));
            bidLotViews[0].setText(
                    Util.formatNumberSigned(count, 0, true, 0) + getString(R.string.teletext_quote_lot));

            bidShare = quote.getLongExtra("bid_vol_2nd", 0);
            bidPrice = quote.getFloatExtra("bid_price_2nd", 0);
            count = bidShare / lotSize;
            bidPriceViews[1].setText(Util.formatNumberFixed(bidPrice, 2));
            bidLotViews[1].setText(
                    Util.formatNumberSigned(count, 0, true, 0) + getString(R.string.teletext_quote_lot));

            bidShare = quote.getLongExtra("bid_vol_3rd", 0);
            bidPrice = quote.getFloatExtra("bid_price_3rd", 0);
            count = bidShare / lotSize;
            bidPriceViews[2].setText(Util.formatNumberFixed(bidPrice, 2));
            bidLotViews[2].setText(
                    Util.formatNumberSigned(count, 0, true, 0) + getString(R.string.teletext_quote_lot));

            bidShare = quote.getLongExtra("bid_vol_4th", 0);
            bidPrice = quote.getFloatExtra("bid_price_4th", 0);
            count = bidShare / lotSize;
            bidPriceViews[3].setText(Util.formatNumberFixed(bidPrice, 2));
            bidLotViews[3].setText(
                    Util.formatNumberSigned(count, 0, true, 0) + getString(R.string.teletext_quote_lot));

            bidShare = quote.getLongExtra("bid_vol_5th", 0);
            bidPrice = quote.getFloatExtra("bid_price_5th", 0);
            count = bidShare / lotSize;
            bidPriceViews[4].setText(Util.formatNumberFixed(bidPrice, 2));
            bidLotViews[4].setText(
                    Util.formatNumberSigned(count, 0, true, 0) + getString(R.string.teletext_quote_lot));

            askShare = quote.getLongExtra("ask_vol_best", 0);
            float askPrice = quote.getFloatExtra("ask_price_best", 0);
            long lot = askShare / lotSize;
            askPriceViews[0].setText(Util.formatNumberFixed(askPrice, 2));
            askLotViews[0].setText(
                    Util.formatNumberSigned(lot, 0, true, 0) + getString(R.string.teletext_quote_lot));

            askShare = quote.getLongExtra("ask_vol_2nd", 0);
            askPrice = quote.getFloatExtra("ask_price_2nd", 0);
            lot = askShare / lotSize;
            askPriceViews[1].setText(Util.formatNumberFixed(askPrice, 2));
            askLotViews[1].setText(
                    Util.formatNumberSigned(lot, 0, true, 0) + getString(R.string.teletext_quote_lot));

            askShare = quote.getLongExtra("ask_vol_3rd", 0);
            askPrice = quote.getFloatExtra("ask_price_3rd", 0);
            lot = askShare / lotSize;
            askPriceViews[2].setText(Util.formatNumberFixed(askPrice, 2));
            askLotViews[2].setText(
                    Util.formatNumberSigned(lot, 0, true, 0) + getString(R.string.teletext_quote_lot));

            askShare = quote.getLongExtra("ask_vol_4th", 0);
            askPrice = quote.getFloatExtra("ask_price_4th", 0);
            lot = askShare / lotSize;
            askPriceViews[3].setText(Util.formatNumberFixed(askPrice, 2));
            askLotViews[3].setText(
                    Util.formatNumberSigned(lot, 0, true, 0) + getString(R.string.teletext_quote_lot));

            askShare = quote.getLongExtra("ask_vol_5th", 0);
            askPrice = quote.getFloatExtra("ask_price_5th", 0);
            lot = askShare / lotSize;
            askPriceViews[4].setText(Util.formatNumberFixed(askPrice, 2));
            askLotViews[4].setText(
                    Util.formatNumberSigned(lot, 0, true, 0) + getString(R.string.teletext_quote_lot));
        }
    }

    /**
     * Renders a quote into the snapshot and starts its chart query. isHkQuote is true only for
     * snapshot replies and is what allows the title change; the period switch and high part 232
     * pass false. Shared fields are filled first. Then one of five branches (24, 23, 4, other HK,
     * A-share) fills the rows and bid/ask values and sets which layouts show. Text sizes and the
     * chart query come last. A null quote is ignored.
     */
    private void renderQuote(MarketStatusIntent quote, boolean isHkQuote) {
        if (quote == null) {
            return;
        }
        String code;
        // The mode follows the quote's exchange: Util.isNonHkExchange selects six-digit codes and
        // the non-HK mode, anything else five digits and hkMode.
        if (Util.isNonHkExchange(quote)) {
            hkMode = false;
            code = Util.formatNumberNoGrouping(quote.getIntExtra("code", 0), 6, false);
        } else {
            hkMode = true;
            code = Util.formatNumberNoGrouping(quote.getIntExtra("code", 0), 5, false);
        }
        MainActivity activity = (MainActivity) getActivity();
        if (isHkQuote) {
            String title = activity.getPageTitle();
            if (hkMode) {
                if (!getString(R.string.page_title_hk_detailed_quote).equals(title)) {
                    activity.setTitleTextRes(R.string.page_title_hk_detailed_quote);
                }
            } else {
                if (!getString(R.string.page_title_a_share_detailed_quote).equals(title)) {
                    activity.setTitleTextRes(R.string.page_title_a_share_detailed_quote);
                }
            }
        }

        // Stored before the fields are written, so any handler that reads currentQuote from here
        // on sees this quote.
        currentQuote = quote;

        snapshotView.findViewById(R.id.layout_chart).setVisibility(View.VISIBLE);

        // A null countdown keeps the previous isResultAnnouncement value; any other text sets it
        // by comparing the trimmed text with quote_result_ann.
        String eventCountdown = currentQuote.getStringExtra("event_countdown");
        dividendHistoryHeader.setText(currentQuote.getStringExtra("event_countdown"));
        if (eventCountdown != null) {
            if (eventCountdown.trim().equals(getString(R.string.quote_result_ann))) {
                isResultAnnouncement = true;
            } else {
                isResultAnnouncement = false;
            }
        }
        // The dividend history row becomes invisible, keeping its space, when the dividend_hisory
        // list is missing or empty.
        if (currentQuote.getParcelableArrayListExtra("dividend_hisory") == null
                || currentQuote.getParcelableArrayListExtra("dividend_hisory").size() == 0) {
            dividendHistoryLayout.setVisibility(View.INVISIBLE);
        } else {
            dividendHistoryLayout.setVisibility(View.VISIBLE);
        }

        // Labels are reset here, before the branches, because the ETF and HK stock branches append
        // a date to the labels at index 5 and 6. The reset keeps that suffix from piling up on
        // each render.
        applyFieldLabels(quote.getIntExtra("aa_market_id", 0));

        inputView.setText(code);
        floatingSymbolView.setText(code);
        nameView.setText(quote.getStringExtra("desp"));
        String currencyName = Util.getCurrencyName(activity,
                quote.getStringExtra("currency"));
        currencyView.setText("(" + currencyName + ")");
        // The last price uses a digits argument of -1 in hkMode and 3 otherwise. High, low, open,
        // average and previous close use 3 and show blank for NaN.
        currentPriceView.setText(Util.formatNumberSigned(quote
                .getFloatExtra("last", 0), 1, true, hkMode ? -1 : 3));
        String high = Float.isNaN(quote.getFloatExtra("high", 0)) ? ""
                : Util.formatNumberSigned(quote.getFloatExtra("high", 0), 1, true, 3);
        highView.setText(high);
        String low = Float.isNaN(quote.getFloatExtra("low", 0)) ? ""
                : Util.formatNumberSigned(quote.getFloatExtra("low", 0), 1, true, 3);
        lowView.setText(low);
        String openPrice = Float.isNaN(quote.getFloatExtra("open", 0)) ? ""
                : Util.formatNumberSigned(quote.getFloatExtra("open", 0), 1, true, 3);
        openView.setText(openPrice);
        String avgPrice = Float.isNaN(quote.getFloatExtra("avg_price", 0)) ? ""
                : Util.formatNumberSigned(quote.getFloatExtra("avg_price", 0), 1, true, 3);
        avgPriceView.setText(avgPrice);
        String prevClose = Float.isNaN(quote.getFloatExtra("prev_close", 0)) ? ""
                : Util.formatNumberSigned(quote.getFloatExtra("prev_close", 0), 1, true, 3);
        preCloseView.setText(prevClose);
        volumeView.setText(Util.formatMoneyLocalized(quote.getFloatExtra("volume", 0),
                true, 2, activity));
        turnoverView
                .setText(Util.formatMoneyLocalized(quote.getFloatExtra("turnover", 0),
                        true, 2, activity));

        bidView.setText(hkMode ? Util.formatNumberAutoDigits(quote.getFloatExtra("bid", 0))
                : Util.formatNumberMinDigits(quote.getFloatExtra("bid", 0), 1, true, -1));
        askView.setText(hkMode ? Util.formatNumberAutoDigits(quote.getFloatExtra("ask", 0))
                : Util.formatNumberMinDigits(quote.getFloatExtra("ask", 0), 1, true, -1));
        // The percentage change is shown as an absolute value in parentheses, so -1.25 appears
        // without its sign; direction comes from the arrow and colour.
        String pctDifference = "("
                + Util.formatNumberPlain(
                Math.abs(quote.getFloatExtra("pct_change", 0)),
                false,
                Util.getPriceDecimalDigits(quote.getFloatExtra("pct_change", 0))) + "%)";

        // A NaN change shows neutral colours, no arrow, no badge and 0.000 before the percentage.
        // A zero change also shows 0.000 with no arrow, but still gets change colouring.
        if (Float.isNaN(quote.getFloatExtra("change", 0))) {
            currentPriceView.setTextColor(
                    getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
            week52View.setBackgroundResource(0);
            week52View.setVisibility(View.GONE);
            priceArrow.setImageDrawable(null);
            changeView.setTextColor(
                    getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
            changeView.setText("0.000" + pctDifference);
        } else {
            if (quote.getFloatExtra("change", 0) < 0) {
                // Util.signMultiplier 1 picks the alternate arrow set. The same flag swaps the
                // high and low badge styles in updateHighLowBadge.
                if (Util.signMultiplier == 1) {
                    priceArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.downArrowsAlt[Util.themeIndex]));
                } else {
                    priceArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.downArrows[Util.themeIndex]));
                }
                changeView.setText(Util.formatNumberFixed(Math.abs(quote.getFloatExtra(
                        "change", 0)), -1) + pctDifference);
            } else if (quote.getFloatExtra("change", 0) > 0) {
                if (Util.signMultiplier == 1) {
                    priceArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.upArrowsAlt[Util.themeIndex]));
                } else {
                    priceArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.upArrows[Util.themeIndex]));
                }
                changeView.setText(Util.formatNumberFixed(Math.abs(quote.getFloatExtra(
                        "change", 0)), -1) + pctDifference);
            } else {
                changeView.setText("0.000" + pctDifference);
                week52View.setBackgroundResource(0);
                week52View.setVisibility(View.GONE);
                priceArrow.setImageDrawable(null);
            }

            Util.applyChangeColor(getResources(), currentPriceView,
                    quote.getFloatExtra("change", 0));
            Util.applyChangeColor(getResources(), changeView,
                    quote.getFloatExtra("change", 0));
        }
        // Posted so the text is fitted after it has been laid out. The fragment may be gone by
        // then, hence the isAdded check and the catch.
        changeView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded() && !isRemoving()) {
                        Util.shrinkTextToFit(changeView,
                                getResources()
                                        .getDimension(R.dimen.quote_text_size_big)
                                        + textSizeOffset);
                    }
                } catch (Exception e) {
                    Util.logException(e);
                }
            }
        });
        // The badge is applied after the change block, which may have hidden week52View.
        updateHighLowBadge(quote);
        if (hkMode) {
            activity.attachSpreads(quote, this);
        }
        // Real-time labels need hkMode and quality 0 on the current request, and among the
        // requests built here only type 0 sets quality 0. Every other case shows delay and also
        // overwrites the bid and ask labels set in onResponse.
        if (isHkMode() && getCurrentRequest().getIntExtra("quality", 2) == 0) {
            quoteMethodView.setText(getString(R.string.real_time));
            quoteMethodView2.setText(getString(R.string.real_time));
            quoteMethodBidAskView.setText(getString(R.string.real_time));
        } else {
            quoteMethodView.setText(getString(R.string.delay));
            quoteMethodView2.setText(getString(R.string.delay));
            quoteMethodBidAskView.setText(getString(R.string.delay));
            bidLabelView.setText(getString(R.string.delay));
            askLabelView.setText(getString(R.string.delay));
        }

        // The three update rows show the same last_update time; a missing value formats as the
        // epoch.
        lastUpdateView.setText(DateFormats.dateTimeFormat.format(new Date(quote
                .getLongExtra("last_update", 0))));
        lastUpdateView2.setText(DateFormats.dateTimeFormat.format(new Date(quote
                .getLongExtra("last_update", 0))));
        lastUpdateBidAskView.setText(DateFormats.dateTimeFormat.format(new Date(quote
                .getLongExtra("last_update", 0))));

        // relatedCode and both buttons are reset. Then each entry containing a dot is split into a
        // code and a suffix: HK enables the H button, SH or SZ the A button, and SZ codes are
        // negated. Later entries overwrite earlier ones, and a code that fails to parse leaves 0,
        // so "1234.SZ" yields -1234.
        relatedCode = 0;
        aButton.setVisibility(View.GONE);
        hButton.setVisibility(View.GONE);
        ArrayList<String> relatedCodes = quote.getStringArrayListExtra("symbols_in_other_exchanges");
        if (relatedCodes != null && relatedCodes.size() > 0) {
            for (int j = 0; j < relatedCodes.size(); j++) {
                if (relatedCodes.get(j).contains(".")) {
                    TokenReader token = TokenizerFactory.createFor(relatedCodes.get(j), ".");
                    String tempCode = token.nextToken();
                    String tempshhk = token.nextToken();
                    if (tempshhk.equalsIgnoreCase("HK")) {
                        if (activity.isShowShHk()) {
                            hButton.setVisibility(View.VISIBLE);
                        }
                        try {
                            relatedCode = Integer.parseInt(tempCode);
                        } catch (Exception e) {
                            relatedCode = 0;
                        }
                    } else if (tempshhk.equalsIgnoreCase("SH")
                            || tempshhk.equalsIgnoreCase("SZ")) {
                        if (activity.isShowShHk()) {
                            aButton.setVisibility(View.VISIBLE);
                        }
                        try {
                            relatedCode = Integer.parseInt(tempCode);
                            if (tempshhk.equalsIgnoreCase("SZ")) {
                                relatedCode *= -1;
                            }
                        } catch (Exception e) {
                            relatedCode = 0;
                        }
                    }
                }
            }
        }
        // The SH-HK button shows when outbound_eligible is Y and the activity shows SH/HK, or when
        // outbound_eligible_szhk is Y regardless of that setting.
        String outboundEligible = quote.getStringExtra("outbound_eligible");
        String outboundEligible_SZHK = quote.getStringExtra("outbound_eligible_szhk");
        if ((outboundEligible != null && outboundEligible.equalsIgnoreCase("y") && activity.isShowShHk())
                || (outboundEligible_SZHK != null && outboundEligible_SZHK.equalsIgnoreCase("Y"))) {
            shHkButton.setVisibility(View.VISIBLE);
        } else {
            shHkButton.setVisibility(View.GONE);
        }
        // underlyingCode is cleared here and set again only in the market id 23 and 24 branches.
        underlyingCode = 0;
        int marketId = quote.getIntExtra("aa_market_id", 0);
        if (hkMode) {
            // Rows 0 to 12 hold strike, underlying, gearing with premium, call price, spot versus
            // call, conversion ratio, moneyness, outstanding, turnover rate, the two ratios,
            // remaining days, lot value and spreads.
            if (marketId == 24) { // Cbbc quote snapshot
                quoteValueViews[0].setText(Util.formatNumberSigned(quote.getFloatExtra("strike", 0), 1, true, -1));
                String underlying = quote.getStringExtra("underlying_symbol");
                // A numeric underlying is shown in link colour, which enables the tap-through in
                // onClick. Any other text is shown as it is, in normal colour, with underlyingCode
                // left at 0.
                try {
                    underlyingCode = Integer.parseInt(underlying);
                    quoteValueViews[1].setText(Util.formatNumberNoGrouping(underlyingCode, 5, false));

                    quoteValueViews[1].setTextColor(getResources().getColor(
                            ResourceIdSets.linkColors[Util.themeIndex]));
                } catch (Exception e) {
                    underlyingCode = 0;
                    quoteValueViews[1].setText(underlying);

                    quoteValueViews[1].setTextColor(getResources().getColor(
                            ResourceIdSets.normalTextColors[Util.themeIndex]));
                }

                // A NaN premium leaves only the gearing followed by a slash.
                float premium = quote.getFloatExtra("premium_pct", 0);
                if (Float.isNaN(premium)) {
                    quoteValueViews[2].setText(Util.formatNumberFixed(
                            quote.getFloatExtra("gearing", 0), 2) + "/");
                } else {
                    quoteValueViews[2].setText(Util.formatNumberFixed(
                            quote.getFloatExtra("gearing", 0), 2) + "/" +
                            Util.formatNumberFixed(
                                    premium, 2) + "%");
                }

                quoteValueViews[3].setText(Util.formatNumberSigned(
                        quote.getFloatExtra("call_price", 0),
                        1, true, 2));

                quoteValueViews[4].setText(Util.formatNumberFixed(
                        quote.getFloatExtra("spot_vs_call", 0),
                        2) + "%");

                quoteValueViews[5].setText(Util.formatNumberAutoDigits(
                        quote.getFloatExtra("conv_ratio", 0)));

                float itm = quote.getFloatExtra("moneyness", 0);
                if (Float.isNaN(itm)) {
                    quoteValueViews[6].setText("");
                } else {
                    // Negative moneyness takes the quote_otm string, positive quote_itm and zero
                    // quote_atm. The value is shown as an absolute number with two decimals and
                    // coloured by Util.applyChangeColor according to its sign.
                    String itmStr = itm < 0 ? getString(R.string.quote_otm) : itm > 0 ? getString(R.string.quote_itm) : getString(R.string.quote_atm);
                    quoteValueViews[6].setText(Util.formatNumberFixed(Math.abs(itm),
                            2) + "%(" + itmStr + ")");
                    Util.applyChangeColor(getResources(), quoteValueViews[6], itm);
                }

                quoteValueViews[7].setText(Util.formatMoneyLocalized(
                        quote.getFloatExtra("outstanding_qty", 0),
                        true, 2, activity)
                        + "(" + Util.formatNumberFixed(
                        quote.getFloatExtra("outstanding_pct", 0), 2) + "%)");

                float turnoverRate = quote.getFloatExtra("turnover_rate", 0);
                if (Float.isNaN(turnoverRate)) {
                    quoteValueViews[8].setText("");
                } else {
                    quoteValueViews[8].setText(
                            Util.formatNumberFixed(turnoverRate, 2) + "%");
                }

                String ratio1 = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
                String ratio2 = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2) + "%";
                quoteValueViews[9].setText(ratio1 + "/" + ratio2);
                int countDown = quote.getIntExtra("remaining_day", 0);
                // A remaining day count of -1 shows blank; any other count is followed by the
                // quote_days text.
                String countDownText = countDown == -1 ? "" : String.valueOf(countDown) + getResources().getString(R.string.quote_days);
                quoteValueViews[10].setText(countDownText);
                // Lot value is lot size times last price, cut to an integer: 500 shares at 3.25
                // gives 500/$1625, and 1000 at 0.2355 gives 1000/$235.
                quoteValueViews[11].setText(
                        String.valueOf(quote.getLongExtra("lot_size", 0))
                                + "/$" + Float.valueOf(quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
                quoteValueViews[12].setText(Util.formatNumberSigned(
                        quote.getFloatExtra("bid_spread", 0),
                        1, true, -1)
                        + "/" + Util.formatNumberSigned(
                        quote.getFloatExtra("ask_spread", 0),
                        1, true, -1));

                // Market ids 23 and 24 hide rows 14 and 15, the depth table and the period switch,
                // and show the second calculator button. The second update row shows only on tab
                // 0.
                lastUpdateContainer.setVisibility(View.GONE);
                lastUpdateContainer2.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
                quote14Layout.setVisibility(View.GONE);
                quote15Layout.setVisibility(View.GONE);
                bidAsk5Layout.setVisibility(View.GONE);
                switchButtonLayout.setVisibility(View.INVISIBLE);
                if (calculator12Button != null) {
                    calculator12Button.setVisibility(View.VISIBLE);
                }
                if (calculator11Button != null) {
                    calculator11Button.setVisibility(View.GONE);
                }

                bidAskValueViews[0].setText(Util.formatNumberFixed(
                        quote.getFloatExtra("gearing", 0),
                        2));
                bidAskValueViews[1].setText(Util.formatNumberFixed(
                        quote.getFloatExtra("spot_vs_call", 0),
                        2) + "%");
                String itmStr = itm < 0 ? getString(R.string.quote_otm) : itm > 0 ? getString(R.string.quote_itm) : getString(R.string.quote_atm);
                bidAskValueViews[2].setText(Util.formatNumberFixed(Math.abs(itm),
                        2) + "%(" + itmStr + ")");
                bidAskValueViews[3].setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
                fillBidAskTable(quote);
            } else if (marketId == 23) { // Warrants quote snapshot
                quoteValueViews[0].setText(Util.formatNumberSigned(
                        quote.getFloatExtra("strike", 0),
                        1, true, -1));
                String underlying = quote.getStringExtra("underlying_symbol");
                try {
                    underlyingCode = Integer.parseInt(underlying);
                    quoteValueViews[1].setText(Util.formatNumberNoGrouping(underlyingCode, 5, false));

                    quoteValueViews[1].setTextColor(getResources().getColor(
                            ResourceIdSets.linkColors[Util.themeIndex]));
                } catch (Exception e) {
                    underlyingCode = 0;
                    quoteValueViews[1].setText(underlying);

                    quoteValueViews[1].setTextColor(getResources().getColor(
                            ResourceIdSets.normalTextColors[Util.themeIndex]));
                }

                // NaN values in this branch show as blank text.
                if (Float.isNaN(quote.getFloatExtra("eff_gearing", 0))) {
                    quoteValueViews[2].setText("");
                } else {
                    quoteValueViews[2].setText(Util.formatNumberFixed(
                            quote.getFloatExtra("eff_gearing", 0), 2));
                }

                quoteValueViews[3].setText(Util.formatNumberFixed(
                        quote.getFloatExtra("gearing", 0), 2));
                float premium = quote.getFloatExtra("premium_pct", 0);
                String premiumStr = Float.isNaN(premium) ? "" : Util.formatNumberFixed(premium, 2);
                String deltaStr = Float.isNaN(quote.getFloatExtra("delta", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("delta", 0), 4);
                // Premium and delta are joined as premium%/delta, each blank when NaN, so two NaNs
                // show just %/.
                quoteValueViews[4].setText(premiumStr + "%/" + deltaStr);
                float volatility = quote.getFloatExtra("imp_volatility", 0);
                if (Float.isNaN(volatility)) {
                    quoteValueViews[5].setText("");
                } else {
                    quoteValueViews[5].setText(Util.formatNumberFixed(
                            volatility,
                            2) + "%");
                }

                float itm = quote.getFloatExtra("moneyness", 0);
                if (Float.isNaN(itm)) {
                    quoteValueViews[6].setText("");
                } else {
                    String itmStr = itm < 0 ? getString(R.string.quote_otm) : itm > 0 ? getString(R.string.quote_itm) : getString(R.string.quote_atm);
                    quoteValueViews[6].setText(Util.formatNumberFixed(Math.abs(itm),
                            2) + "%(" + itmStr + ")");
                    Util.applyChangeColor(getResources(), quoteValueViews[6], itm);
                }

                quoteValueViews[7].setText(Util.formatMoneyLocalized(
                        quote.getFloatExtra("outstanding_qty", 0),
                        true, 2, activity)
                        + "(" + Util.formatNumberFixed(
                        quote.getFloatExtra("outstanding_pct", 0), 2) + "%)");

                float turnoverRate = quote.getFloatExtra("turnover_rate", 0);
                if (Float.isNaN(turnoverRate)) {
                    quoteValueViews[8].setText("");
                } else {
                    quoteValueViews[8].setText(
                            Util.formatNumberFixed(turnoverRate, 2) + "%");
                }

                String ratio1 = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
                String ratio2 = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2) + "%";
                quoteValueViews[9].setText(ratio1 + "/" + ratio2);

                int countDown = quote.getIntExtra("remaining_day", 0);
                String countDownText = countDown == -1 ? "" :
                        String.valueOf(countDown) + getResources().getString(R.string.quote_days);
                quoteValueViews[10].setText(countDownText);
                quoteValueViews[11].setText(
                        String.valueOf(quote.getLongExtra("lot_size", 0))
                                + "/$" + Float.valueOf(quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
                quoteValueViews[12].setText(Util.formatNumberSigned(
                        quote.getFloatExtra("bid_spread", 0),
                        1, true, -1)
                        + "/" + Util.formatNumberSigned(
                        quote.getFloatExtra("ask_spread", 0),
                        1, true, -1));

                lastUpdateContainer.setVisibility(View.GONE);
                lastUpdateContainer2.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
                lastUpdateContainerBidAsk.setVisibility(View.VISIBLE);
                quote14Layout.setVisibility(View.GONE);
                quote15Layout.setVisibility(View.GONE);
                bidAsk5Layout.setVisibility(View.GONE);
                switchButtonLayout.setVisibility(View.INVISIBLE);
                if (calculator12Button != null) {
                    calculator12Button.setVisibility(View.VISIBLE);
                }
                if (calculator11Button != null) {
                    calculator11Button.setVisibility(View.GONE);
                }

                if (Float.isNaN(volatility)) {
                    bidAskValueViews[0].setText("");
                } else {
                    bidAskValueViews[0].setText(Util.formatNumberFixed(
                            volatility, 2) + "%");
                }
                bidAskValueViews[1].setText(countDownText);
                String itmStr = itm < 0 ? getString(R.string.quote_otm) : itm > 0 ? getString(R.string.quote_itm) : getString(R.string.quote_atm);
                bidAskValueViews[2].setText(Util.formatNumberFixed(Math.abs(itm),
                        2) + "%(" + itmStr + ")");
                bidAskValueViews[3].setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
                fillBidAskTable(quote);
            } else if (marketId == 4) { // Etf quote snapshot
                float premium = quote.getFloatExtra("premium_pct", 0);
                // With a NaN premium, the row starts with the slash and shows only the dividend to
                // three decimals.
                if (Float.isNaN(premium)) {
                    quoteValueViews[0].setText("/"
                            + Util.formatNumberFixed(quote.getFloatExtra("dividend", 0), 3));
                } else {
                    quoteValueViews[0].setText(Util.formatNumberFixed(
                            premium, 2) + "%/" + Util.formatNumberFixed(
                            quote.getFloatExtra("dividend", 0), 3));
                }
                // The NAV is prefixed with the currency name and set to normal colour, which
                // replaces any link colour an earlier render left on row 1.
                quoteValueViews[1].setText(Util.getCurrencyName(activity,
                        quote.getStringExtra("currency")) + Util.formatNumberSigned(
                        quote.getFloatExtra("etf_nav", 0),
                        1, true, -1));
                quoteValueViews[1].setTextColor(getResources().getColor(
                        ResourceIdSets.normalTextColors[Util.themeIndex]));

                long timestamp = quote.getLongExtra("etf_nav_last_update", 0);
                // The NAV update time uses navDateFormat; a missing timestamp formats as the
                // epoch.
                quoteValueViews[2].setText(DateFormats.navDateFormat.format(new Date(timestamp)));

                float yield = quote.getFloatExtra("yield", 0);
                float yieldTtm = quote.getFloatExtra("tield_ttm", 0);
                String yieldStr = Float.isNaN(yield) ? "" : Util.formatNumberFixed(yield, 2) + "%";
                String yieldTtmStr = Float.isNaN(yieldTtm) ? "" : Util.formatNumberFixed(yieldTtm, 2) + "%";
                quoteValueViews[3].setText(yieldStr + "/" + yieldTtmStr);

                // The expense ratio goes into the quote_exp_ratio_pa string as a two-decimal
                // percentage.
                quoteValueViews[4].setText(getString(R.string.quote_exp_ratio_pa,
                        Util.formatNumberFixed(quote.getFloatExtra("exp_r_pct", 0),
                                2) + "%"));
                String shortReportTime = quote.getStringExtra("short_sell_date_time");
                String timeStr = "";
                try {
                    // A missing or unparsable report time leaves timeStr empty, so both labels end
                    // in ().
                    long shortReportTimestamp = DateFormats.dateTimeFormat.parse(shortReportTime).getTime();
                    timeStr = dayMonthFormat.format(new Date(shortReportTimestamp));
                } catch (Exception e) {
                }
                // These appends build on the fresh labels applyFieldLabels wrote earlier in this
                // call.
                quoteFieldViews[5].setText(quoteFieldViews[5].getText().toString()
                        + "(" + timeStr + ")");
                quoteFieldViews[6].setText(quoteFieldViews[6].getText().toString()
                        + "(" + timeStr + ")");
                float shortSell = quote.getFloatExtra("short_sell", 0);
                if (Float.isNaN(shortSell)) {
                    quoteValueViews[5].setText("");
                    quoteValueViews[6].setText("");
                } else {
                    quoteValueViews[5].setText(Util.formatMoneyLocalized(
                            shortSell, true, 2, activity));
                    quoteValueViews[6].setText(Util.formatNumberFixed(
                            quote.getFloatExtra("short_sell_pct", 0), 2) + "%");
                }

                quoteValueViews[6].setTextColor(getResources().getColor(
                        ResourceIdSets.normalTextColors[Util.themeIndex]));

                float turnoverRate = quote.getFloatExtra("turnover_rate", 0);
                if (Float.isNaN(turnoverRate)) {
                    quoteValueViews[7].setText("");
                } else {
                    quoteValueViews[7].setText(
                            Util.formatNumberFixed(turnoverRate, 2) + "%");
                }

                String ratio1 = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
                String ratio2 = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2) + "%";
                quoteValueViews[8].setText(ratio1 + "/" + ratio2);
                quoteValueViews[9].setText(Util.formatMoneyLocalized(
                        quote.getFloatExtra("market_cap", 0),
                        true, -1, activity));
                quoteValueViews[10].setText(String.valueOf(quote.getLongExtra("lot_size", 0))
                        + "/$" + Float.valueOf(quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
                // Bid and ask spreads are joined as bid/ask, each formatted with a digits argument
                // of -1.
                quoteValueViews[11].setText(
                        Util.formatNumberSigned(
                                quote.getFloatExtra("bid_spread", 0), 1, true, -1)
                                + "/" + Util.formatNumberSigned(
                                quote.getFloatExtra("ask_spread", 0),
                                1, true, -1));
                String hi52wStr;
                String lo52wStr;
                String hi1mStr;
                String lo1mStr;
                // The 52-week and one-month values are formatted with formatNumberSigned in hkMode
                // and formatNumberMinDigits otherwise, and are blank when NaN. Both pairs are
                // built, so either can be shown depending on the period setting.
                float lo52w = quote.getFloatExtra("52_week_low", 0);
                float hi52w = quote.getFloatExtra("52_week_high", 0);
                if (Float.isNaN(lo52w)) {
                    lo52wStr = "";
                } else if (hkMode) {
                    lo52wStr = Util.formatNumberSigned(
                            quote.getFloatExtra("52_week_low", 0),
                            1, true, -1);
                } else {
                    lo52wStr = Util.formatNumberMinDigits(
                            quote.getFloatExtra("52_week_low", 0),
                            1, true, -1);
                }
                if (Float.isNaN(hi52w)) {
                    hi52wStr = "";
                } else if (hkMode) {
                    hi52wStr = Util.formatNumberSigned(
                            quote.getFloatExtra("52_week_high", 0),
                            1, true, -1);
                } else {
                    hi52wStr = Util.formatNumberMinDigits(
                            quote.getFloatExtra("52_week_high", 0),
                            1, true, -1);
                }
                float lo1m = quote.getFloatExtra("data_feed_1_month_low", 0);
                float hi1m = quote.getFloatExtra("data_feed_1_month_high", 0);
                if (Float.isNaN(lo1m)) {
                    lo1mStr = "";
                } else if (hkMode) {
                    lo1mStr = Util.formatNumberSigned(
                            quote.getFloatExtra("data_feed_1_month_low", 0),
                            1, true, -1);
                } else {
                    lo1mStr = Util.formatNumberMinDigits(
                            quote.getFloatExtra("data_feed_1_month_low", 0),
                            1, true, -1);
                }
                if (Float.isNaN(hi1m)) {
                    hi1mStr = "";
                } else if (hkMode) {
                    hi1mStr = Util.formatNumberSigned(
                            quote.getFloatExtra("data_feed_1_month_high", 0),
                            1, true, -1);
                } else {
                    hi1mStr = Util.formatNumberMinDigits(
                            quote.getFloatExtra("data_feed_1_month_high", 0),
                            1, true, -1);
                }
                quoteFieldViews[12].setText("");
                quoteFieldViews[12].setText("");
                // A quote_page_period_hi_lo of 2, which is also the default, shows the one-month
                // high over low; any other value shows the 52-week pair. The same setting drives
                // the bid/ask tab row further down.
                if (prefs.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                    switchButtonText1.setText(getString(R.string.period_1m_hi));
                    switchButtonText2.setVisibility(View.VISIBLE);
                    switchButtonText2.setText(getString(R.string.period_1m_lo));
                    quoteValueViews[12].setText(hi1mStr + "\n" + lo1mStr);
                } else {
                    switchButtonText1.setText(getString(R.string.period_52w_hi));
                    switchButtonText2.setVisibility(View.VISIBLE);
                    switchButtonText2.setText(getString(R.string.period_52w_lo));
                    quoteValueViews[12].setText(hi52wStr + "\n" + lo52wStr);
                }

                lastUpdateContainer.setVisibility(View.GONE);
                lastUpdateContainer2.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
                lastUpdateContainerBidAsk.setVisibility(View.VISIBLE);
                quote14Layout.setVisibility(View.GONE);
                quote15Layout.setVisibility(View.GONE);
                bidAsk5Layout.setVisibility(View.VISIBLE);
                switchButtonLayout.setVisibility(View.VISIBLE);
                if (calculator12Button != null) {
                    calculator12Button.setVisibility(View.GONE);
                }
                if (calculator11Button != null) {
                    calculator11Button.setVisibility(View.VISIBLE);
                }

                float pe = quote.getFloatExtra("pe", 0);
                if (!Float.isNaN(pe) && !(pe < 0)) {
                    Util.formatNumberFixed(pe, 2);
                }
                // The bid/ask tab's first row joins IEP and IEV with a slash.
                bidAskValueViews[0].setText(Util.formatNumberSigned(
                        quote.getFloatExtra("iep", 0),
                        1, true, 2)
                        + "/" + Util.formatMoneyLocalized(
                        quote.getFloatExtra("iev", 0),
                        true, 2, activity));
                bidAskValueViews[1].setText(Util.formatNumberFixed(
                        premium, 2) + "%");

                bidAskValueViews[2].setText(yieldStr);
                bidAskValueViews[3].setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
                if (prefs.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                    bidAskSwitchText1.setText(getString(R.string.period_1m_hi));
                    bidAskSwitchText2.setText(getString(R.string.period_1m_lo));
                    bidAskValueViews[4].setText(hi1mStr + "\n" + lo1mStr);
                } else {
                    bidAskSwitchText1.setText(getString(R.string.period_52w_hi));
                    bidAskSwitchText2.setText(getString(R.string.period_52w_lo));
                    bidAskValueViews[4].setText(hi52wStr + "\n" + lo52wStr);
                }
                fillBidAskTable(quote);
            } else {
                float eps = quote.getFloatExtra("eps", 0);
                if (Float.isNaN(eps)) {
                    quoteValueViews[0].setText("");
                } else {
                    quoteValueViews[0].setText(Util.formatNumberFixed(
                            eps, 3));
                }
                float pe = quote.getFloatExtra("pe", 0);
                float pb = quote.getFloatExtra("pb", 0);
                // A negative or NaN P/E shows blank, while P/B is blanked only for NaN.
                String peStr = Float.isNaN(pe) || pe < 0 ? "" : Util.formatNumberFixed(pe, 2);
                String pbStr = Float.isNaN(pb) ? "" : Util.formatNumberFixed(pb, 2);
                quoteValueViews[1].setText(peStr);
                quoteValueViews[1].setTextColor(getResources().getColor(
                        ResourceIdSets.normalTextColors[Util.themeIndex]));

                float dividend = quote.getFloatExtra("dividend", 0);
                if (Float.isNaN(dividend)) {
                    quoteValueViews[2].setText("");
                } else {
                    quoteValueViews[2]
                            .setText(Util.formatNumberFixed(dividend, 3));
                }

                float yield = quote.getFloatExtra("yield", 0);
                float yieldTtm = quote.getFloatExtra("tield_ttm", 0);
                String yieldStr = Float.isNaN(yield) ? "" : Util.formatNumberFixed(quote.getFloatExtra("yield", 0), 2) + "%";
                String yieldTtmStr = Float.isNaN(yieldTtm) ? "" : Util.formatNumberFixed(quote.getFloatExtra("tield_ttm", 0), 2) + "%";
                quoteValueViews[3].setText(yieldStr + "/" + yieldTtmStr);

                float payout = quote.getFloatExtra("dividend_payout", 0);
                // A negative or NaN payout ratio shows blank.
                if (Float.isNaN(payout) || payout < 0) {
                    quoteValueViews[4].setText("");
                } else {
                    quoteValueViews[4].setText(Util.formatNumberFixed(payout, 2)
                            + "%");
                }

                String shortReportTime = quote.getStringExtra("short_sell_date_time");
                String timeStr = "";
                try {
                    long shortReportTimestamp = DateFormats.dateTimeFormat.parse(shortReportTime).getTime();
                    timeStr = dayMonthFormat.format(new Date(shortReportTimestamp));
                } catch (Exception e) {
                }
                quoteFieldViews[5].setText(quoteFieldViews[5].getText().toString()
                        + "(" + timeStr + ")");
                quoteFieldViews[6].setText(quoteFieldViews[6].getText().toString()
                        + "(" + timeStr + ")");
                float shortSell = quote.getFloatExtra("short_sell", 0);
                if (Float.isNaN(shortSell)) {
                    quoteValueViews[5].setText("");
                    quoteValueViews[6].setText("");
                } else {
                    quoteValueViews[5].setText(Util.formatMoneyLocalized(
                            shortSell, true, 2, activity));
                    quoteValueViews[6].setText(Util.formatNumberFixed(
                            quote.getFloatExtra("short_sell_pct", 0), 2) + "%");
                }

                quoteValueViews[6].setTextColor(getResources().getColor(
                        ResourceIdSets.normalTextColors[Util.themeIndex]));

                float turnoverRate = quote.getFloatExtra("turnover_rate", 0);
                if (Float.isNaN(turnoverRate)) {
                    quoteValueViews[7].setText("");
                } else {
                    quoteValueViews[7].setText(
                            Util.formatNumberFixed(turnoverRate, 2) + "%");
                }
                String ratio1 = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
                String ratio2 = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? "" :
                        Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2) + "%";
                quoteValueViews[8].setText(ratio1 + "/" + ratio2);
                quoteValueViews[9].setText(Util.formatMoneyLocalized(
                        quote.getFloatExtra("market_cap", 0),
                        true, -1, activity));
                quoteValueViews[10].setText(String.valueOf(quote
                        .getLongExtra("lot_size", 0)) + "/$" + Float.valueOf(quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());

                quoteValueViews[11].setText(
                        Util.formatNumberSigned(
                                quote.getFloatExtra("bid_spread", 0), 1, true, -1)
                                + "/" + Util.formatNumberSigned(
                                quote.getFloatExtra("ask_spread", 0),
                                1, true, -1));

                String hi52wStr;
                String lo52wStr;
                String hi1mStr;
                String lo1mStr;
                float lo52w = quote.getFloatExtra("52_week_low", 0);
                float hi52w = quote.getFloatExtra("52_week_high", 0);
                if (Float.isNaN(lo52w)) {
                    lo52wStr = "";
                } else if (hkMode) {
                    lo52wStr = Util.formatNumberSigned(
                            quote.getFloatExtra("52_week_low", 0),
                            1, true, -1);
                } else {
                    lo52wStr = Util.formatNumberMinDigits(
                            quote.getFloatExtra("52_week_low", 0),
                            1, true, -1);
                }
                if (Float.isNaN(hi52w)) {
                    hi52wStr = "";
                } else if (hkMode) {
                    hi52wStr = Util.formatNumberSigned(
                            quote.getFloatExtra("52_week_high", 0),
                            1, true, -1);
                } else {
                    hi52wStr = Util.formatNumberMinDigits(
                            quote.getFloatExtra("52_week_high", 0),
                            1, true, -1);
                }
                float lo1m = quote.getFloatExtra("data_feed_1_month_low", 0);
                float hi1m = quote.getFloatExtra("data_feed_1_month_high", 0);
                if (Float.isNaN(lo1m)) {
                    lo1mStr = "";
                } else if (hkMode) {
                    lo1mStr = Util.formatNumberSigned(
                            quote.getFloatExtra("data_feed_1_month_low", 0),
                            1, true, -1);
                } else {
                    lo1mStr = Util.formatNumberMinDigits(
                            quote.getFloatExtra("data_feed_1_month_low", 0),
                            1, true, -1);
                }
                if (Float.isNaN(hi1m)) {
                    hi1mStr = "";
                } else if (hkMode) {
                    hi1mStr = Util.formatNumberSigned(
                            quote.getFloatExtra("data_feed_1_month_high", 0),
                            1, true, -1);
                } else {
                    hi1mStr = Util.formatNumberMinDigits(
                            quote.getFloatExtra("data_feed_1_month_high", 0),
                            1, true, -1);
                }
                quoteFieldViews[12].setText("");
                if (prefs.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                    switchButtonText1.setText(getString(R.string.period_1m_hi));
                    switchButtonText2.setVisibility(View.VISIBLE);
                    switchButtonText2.setText(getString(R.string.period_1m_lo));
                    quoteValueViews[12].setText(hi1mStr + "\n" + lo1mStr);
                } else {
                    switchButtonText1.setText(getString(R.string.period_52w_hi));
                    switchButtonText2.setVisibility(View.VISIBLE);
                    switchButtonText2.setText(getString(R.string.period_52w_lo));
                    quoteValueViews[12].setText(hi52wStr + "\n" + lo52wStr);
                }
                quoteValueViews[13].setText(pbStr);
                quoteValueViews[13].setTextColor(getResources().getColor(
                        ResourceIdSets.normalTextColors[Util.themeIndex]));
                // In this branch, shares issued and market cap use formatMoneyLocalized with -1
                // digits, while volume and turnover use 2.
                float sharesIssued = quote.getFloatExtra("shares_issued", 0);
                quoteValueViews[14].setText(Util.formatMoneyLocalized(
                        sharesIssued, true, -1, activity));
                // This branch, like the A-share one, shows the first update row and hides the
                // second, unlike market ids 4, 23 and 24.
                lastUpdateContainer2.setVisibility(View.GONE);
                lastUpdateContainerBidAsk.setVisibility(View.VISIBLE);
                lastUpdateContainer.setVisibility(View.VISIBLE);
                quote14Layout.setVisibility(View.VISIBLE);
                quote15Layout.setVisibility(View.VISIBLE);
                bidAsk5Layout.setVisibility(View.VISIBLE);
                switchButtonLayout.setVisibility(View.VISIBLE);
                if (calculator12Button != null) {
                    calculator12Button.setVisibility(View.GONE);
                }
                if (calculator11Button != null) {
                    calculator11Button.setVisibility(View.VISIBLE);
                }

                bidAskValueViews[0].setText(Util.formatNumberSigned(
                        quote.getFloatExtra("iep", 0),
                        1, true, 2)
                        + "/" + Util.formatMoneyLocalized(
                        quote.getFloatExtra("iev", 0),
                        true, 2, activity));
                bidAskValueViews[1].setText(peStr);
                bidAskValueViews[2].setText(yieldStr);
                bidAskValueViews[3].setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
                if (prefs.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                    bidAskSwitchText1.setText(getString(R.string.period_1m_hi));
                    bidAskSwitchText2.setText(getString(R.string.period_1m_lo));
                    bidAskValueViews[4].setText(hi1mStr + "\n" + lo1mStr);
                } else {
                    bidAskSwitchText1.setText(getString(R.string.period_52w_hi));
                    bidAskSwitchText2.setText(getString(R.string.period_52w_lo));
                    bidAskValueViews[4].setText(hi52wStr + "\n" + lo52wStr);
                }
                fillBidAskTable(quote);
            }
        } else {
            float eps = quote.getFloatExtra("eps", 0);
            if (Float.isNaN(eps)) {
                quoteValueViews[0].setText("");
            } else {
                quoteValueViews[0].setText(Util.formatNumberFixed(
                        eps, 2));
            }
            float pe = quote.getFloatExtra("pe", 0);
            float pb = quote.getFloatExtra("pb", 0);
            String peStr = Float.isNaN(pe) || pe < 0 ? "" : Util.formatNumberFixed(pe, 2);
            String pbStr = Float.isNaN(pb) ? "" : Util.formatNumberFixed(pb, 2);
            quoteValueViews[1].setText(peStr);
            quoteValueViews[1].setTextColor(getResources().getColor(
                    ResourceIdSets.normalTextColors[Util.themeIndex]));

            float dividend = quote.getFloatExtra("dividend", 0);
            if (Float.isNaN(dividend)) {
                quoteValueViews[2].setText("");
            } else {
                quoteValueViews[2]
                        .setText(Util.formatNumberFixed(dividend, 3));
            }

            float yield = quote.getFloatExtra("yield", 0);
            float yieldTtm = quote.getFloatExtra("tield_ttm", 0);
            String yieldStr = Float.isNaN(yield) ? "" : Util.formatNumberFixed(quote.getFloatExtra("yield", 0), 2) + "%";
            String yieldTtmStr = Float.isNaN(yieldTtm) ? "" : Util.formatNumberFixed(quote.getFloatExtra("tield_ttm", 0), 2) + "%";
            quoteValueViews[3].setText(yieldStr + "/" + yieldTtmStr);

            float payout = quote.getFloatExtra("dividend_payout", 0);
            if (Float.isNaN(payout) || payout < 0) {
                quoteValueViews[4].setText("");
            } else {
                quoteValueViews[4].setText(Util.formatNumberFixed(payout, 2)
                        + "%");
            }

            float turnoverRate = quote.getFloatExtra("turnover_rate", 0);
            if (Float.isNaN(turnoverRate)) {
                quoteValueViews[5].setText("");
            } else {
                quoteValueViews[5].setText(
                        Util.formatNumberFixed(turnoverRate, 2) + "%");
            }
            String ratio1 = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? "" :
                    Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
            String ratio2 = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? "" :
                    Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2) + "%";
            quoteValueViews[6].setText(ratio1 + "/" + ratio2);

            // Upper and lower suspension prices are shown as up/down with three decimals.
            quoteValueViews[7].setText(Util.formatNumberFixed(
                    quote.getFloatExtra("up_suspension_price", 0), 3)
                    + "/"
                    + Util.formatNumberFixed(
                    quote.getFloatExtra("down_suspension_price", 0),
                    3));
            // Circulating value and market cap use two digits here, while the HK branches use -1
            // for market cap.
            quoteValueViews[8].setText(Util.formatMoneyLocalized(
                    quote.getFloatExtra("circulate", 0), true, 2,
                    activity));
            quoteValueViews[9].setText(Util.formatMoneyLocalized(
                    quote.getFloatExtra("market_cap", 0), true, 2,
                    activity));
            quoteValueViews[10].setText(String.valueOf(quote
                    .getLongExtra("lot_size", 0)) + "/$" + Float.valueOf(quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
            quoteValueViews[11].setText(
                    Util.formatNumberSigned(
                            quote.getFloatExtra("bid_spread", 0), 1, true, -1)
                            + "/" + Util.formatNumberSigned(
                            quote.getFloatExtra("ask_spread", 0),
                            1, true, -1));
            String hi52wStr, lo52wStr, hi1mStr, lo1mStr;
            float lo52w = quote.getFloatExtra("52_week_low", 0);
            float hi52w = quote.getFloatExtra("52_week_high", 0);
            if (Float.isNaN(lo52w)) {
                lo52wStr = "";
            } else if (hkMode) {
                lo52wStr = Util.formatNumberSigned(
                        quote.getFloatExtra("52_week_low", 0),
                        1, true, -1);
            } else {
                lo52wStr = Util.formatNumberMinDigits(
                        quote.getFloatExtra("52_week_low", 0),
                        1, true, -1);
            }
            if (Float.isNaN(hi52w)) {
                hi52wStr = "";
            } else if (hkMode) {
                hi52wStr = Util.formatNumberSigned(
                        quote.getFloatExtra("52_week_high", 0),
                        1, true, -1);
            } else {
                hi52wStr = Util.formatNumberMinDigits(
                        quote.getFloatExtra("52_week_high", 0),
                        1, true, -1);
            }
            float lo1m = quote.getFloatExtra("data_feed_1_month_low", 0);
            float hi1m = quote.getFloatExtra("data_feed_1_month_high", 0);
            if (Float.isNaN(lo1m)) {
                lo1mStr = "";
            } else if (hkMode) {
                lo1mStr = Util.formatNumberSigned(
                        quote.getFloatExtra("data_feed_1_month_low", 0),
                        1, true, -1);
            } else {
                lo1mStr = Util.formatNumberMinDigits(
                        quote.getFloatExtra("data_feed_1_month_low", 0),
                        1, true, -1);
            }
            if (Float.isNaN(hi1m)) {
                hi1mStr = "";
            } else if (hkMode) {
                hi1mStr = Util.formatNumberSigned(
                        quote.getFloatExtra("data_feed_1_month_high", 0),
                        1, true, -1);
            } else {
                hi1mStr = Util.formatNumberMinDigits(
                        quote.getFloatExtra("data_feed_1_month_high", 0),
                        1, true, -1);
            }
            quoteFieldViews[12].setText("");
            if (prefs.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                switchButtonText1.setText(getString(R.string.period_1m_hi));
                switchButtonText2.setVisibility(View.VISIBLE);
                switchButtonText2.setText(getString(R.string.period_1m_lo));
                quoteValueViews[12].setText(hi1mStr + "\n" + lo1mStr);
            } else {
                switchButtonText1.setText(getString(R.string.period_52w_hi));
                switchButtonText2.setVisibility(View.VISIBLE);
                switchButtonText2.setText(getString(R.string.period_52w_lo));
                quoteValueViews[12].setText(hi52wStr + "\n" + lo52wStr);
            }
            quoteValueViews[13].setText(pbStr);
            quoteValueViews[13].setTextColor(getResources().getColor(
                    ResourceIdSets.normalTextColors[Util.themeIndex]));
            float sharesIssued = quote.getFloatExtra("shares_issued", 0);
            quoteValueViews[14].setText(Util.formatMoneyLocalized(
                    sharesIssued, true, -1, activity));
            lastUpdateContainer2.setVisibility(View.GONE);
            lastUpdateContainerBidAsk.setVisibility(View.VISIBLE);
            lastUpdateContainer.setVisibility(View.VISIBLE);
            quote14Layout.setVisibility(View.VISIBLE);
            bidAsk5Layout.setVisibility(View.VISIBLE);
            switchButtonLayout.setVisibility(View.VISIBLE);
            if (calculator12Button != null) {
                calculator12Button.setVisibility(View.GONE);
            }
            if (calculator11Button != null) {
                calculator11Button.setVisibility(View.VISIBLE);
            }

            // The bid/ask tab shows ratio2 before ratio1, whereas the quote row joins them as
            // ratio1/ratio2.
            bidAskValueViews[0].setText(ratio2);
            bidAskValueViews[1].setText(ratio1);
            if (Float.isNaN(pe) || pe < 0) {
                bidAskValueViews[2].setText("");
            } else {
                bidAskValueViews[2].setText(Util.formatNumberFixed(pe, 2));
            }
            bidAskValueViews[3].setText(yieldStr);
            if (prefs.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                bidAskSwitchText1.setText(getString(R.string.period_1m_hi));
                bidAskSwitchText2.setText(getString(R.string.period_1m_lo));
                bidAskValueViews[4].setText(hi1mStr + "\n" + lo1mStr);
            } else {
                bidAskSwitchText1.setText(getString(R.string.period_52w_hi));
                bidAskSwitchText2.setText(getString(R.string.period_52w_lo));
                bidAskValueViews[4].setText(hi52wStr + "\n" + lo52wStr);
            }
            fillBidAskTable(quote);
        }
        // Text sizes are set after the text, because computeValueOffsets looks at the text
        // lengths.
        applyTextSizes();
        // Each render restarts the chart query for the signed quote code, clears the
        // acknowledgement and posts a new five-second retry.
        if (chartLoader != null) {
            Util.logMessage(className, "query chart");
            chartLoader.clear();
            if (hkMode) {
                chartLoader.onSymbolChanged(null);
            } else {
                chartLoader.onSymbolChanged("SH");
            }
            int index = currentQuote.getIntExtra("code", -1);
            if (currentQuote.getStringExtra("exchange") != null && currentQuote.getStringExtra("exchange").contains("SZ")) {
                index = index * -1;
            }
            chartLoader.loadCodesByIndex(index);
            chartAcked = false;
            chartRefreshHandler.postDelayed(chartRefreshTask, 5000L);
        }
    }

    /**
     * Opens the full chart page for the shown quote after a tap on the mini chart. Codes where
     * Util.isInvalidIndex is true get six digits and .SH, others five digits and .HK, and Shenzhen
     * exchanges six digits and .SZ. HK codes go to page 8 and the rest to page 75.
     */
    private void openStockChart() {
        if (currentQuote == null) {
            return;
        }
        int code = currentQuote.getIntExtra("code", 1);
        String codeStr = Util.formatNumberNoGrouping(code, Util.isInvalidIndex(code) ? 6 : 5, false)
                + (Util.isInvalidIndex(code) ? ".SH" : ".HK");
        if (currentQuote.getStringExtra("exchange") != null && currentQuote.getStringExtra("exchange").contains("SZ")) {
            codeStr = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
        }
        if (codeStr.contains("HK")) {
            navIntent.putExtra("stock_id", codeStr);
            AppSettingsStore.saveChartSettings((MainActivity) getActivity(), navIntent);
            ((MainActivity) getActivity()).openPage(8);
        } else {
            navIntent.putExtra("stock_id_sh", codeStr);
            AppSettingsStore.saveChartSettings((MainActivity) getActivity(), navIntent);
            ((MainActivity) getActivity()).openPage(75);
        }
    }

    /**
     * Reports which tab is visible. The tag is Ashare_bidask_x5 for the bid/ask tab and
     * Ashare_quote otherwise, and nothing happens unless the activity shows SH/HK.
     */
    private void trackBidAskView(boolean isBidAskView) {
        if (((MainActivity) getActivity()).isShowShHk()) {
            Util.logMessage(className, "trackViewForBidAsk:" + isBidAskView);
            MainActivity act = (MainActivity) getActivity();
            int lang = act.getAppSettings().getIntExtra("language", 0);
            String ask = isBidAskView ? "Ashare_bidask_x5" : "Ashare_quote";
            act.onPopupDismissed(act.getPlaceholderText(
                    act.hasFullAccess(), lang) + ask);
        }
    }

    /**
     * Shows a badge when the quote breaks a period high or low, and only for market ids 0 and 4.
     * The indicator's sign picks high or low, and its size picks the period: 365, 90, 30, 14 and 7
     * map to the 52-week, 3-month, 1-month, 10-day and 5-day strings. So -30 shows the 1-month low
     * string, and an unlisted value such as 0 hides the badge.
     */
    private void updateHighLowBadge(MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }
        if (quote.getIntExtra("aa_market_id", 0) != 0
                && quote.getIntExtra("aa_market_id", 0) != 4) {
            week52View.setBackgroundResource(0);
            week52View.setText("");
            week52View.setVisibility(View.GONE);
            return;
        }
        week52View.setVisibility(View.GONE);
        int value = quote.getIntExtra("high_low_indicator", 0);
        int colorMode; // 0: no badge, 1: new high, -1: new low
        int resourceId;
        switch (value) {
            case 365:
                colorMode = 1;
                resourceId = R.string.watchlist_break_52w_hi;
                break;
            case -365:
                colorMode = -1;
                resourceId = R.string.watchlist_break_52w_lo;
                break;
            case 90:
                colorMode = 1;
                resourceId = R.string.watchlist_break_3m_hi;
                break;
            case -90:
                colorMode = -1;
                resourceId = R.string.watchlist_break_3m_lo;
                break;
            case 30:
                colorMode = 1;
                resourceId = R.string.watchlist_break_1m_hi;
                break;
            case -30:
                colorMode = -1;
                resourceId = R.string.watchlist_break_1m_lo;
                break;
            case 14:
                colorMode = 1;
                resourceId = R.string.watchlist_break_10d_hi;
                break;
            case -14:
                colorMode = -1;
                resourceId = R.string.watchlist_break_10d_lo;
                break;
            case 7:
                colorMode = 1;
                resourceId = R.string.watchlist_break_5d_hi;
                break;
            case -7:
                colorMode = -1;
                resourceId = R.string.watchlist_break_5d_lo;
                break;
            default:
                colorMode = 0;
                resourceId = 0;
                break;
        }
        // Util.signMultiplier 1 styles highs with the high badge and lows with the low badge; any
        // other value swaps the two styles.
        if (colorMode > 0) {
            if (Util.signMultiplier == 1) {
                week52View.setBackgroundResource(
                        ResourceIdSets.highBadgeBackgrounds[Util.themeIndex]);
                week52View.setTextColor(
                        getResources().getColor(
                                ResourceIdSets.highBadgeTextColors[Util.themeIndex]));
            } else {
                week52View.setBackgroundResource(
                        ResourceIdSets.lowBadgeBackgrounds[Util.themeIndex]);
                week52View.setTextColor(
                        getResources().getColor(
                                ResourceIdSets.lowBadgeTextColors[Util.themeIndex]));
            }
            week52View.setText(resourceId);
            week52View.setVisibility(View.VISIBLE);
        } else if (colorMode < 0) {
            if (Util.signMultiplier == 1) {
                week52View.setBackgroundResource(
                        ResourceIdSets.lowBadgeBackgrounds[Util.themeIndex]);
                week52View.setTextColor(
                        getResources().getColor(
                                ResourceIdSets.lowBadgeTextColors[Util.themeIndex]));
            } else {
                week52View.setBackgroundResource(
                        ResourceIdSets.highBadgeBackgrounds[Util.themeIndex]);
                week52View.setTextColor(
                        getResources().getColor(
                                ResourceIdSets.highBadgeTextColors[Util.themeIndex]));
            }
            week52View.setText(resourceId);
            week52View.setVisibility(View.VISIBLE);
        } else {
            week52View.setBackgroundResource(0);
            week52View.setText("");
            week52View.setVisibility(View.GONE);
        }
    }

    private void refreshPortfolio() {
    }

    @Override
    public boolean onCodeSelected(int code) {
        recentCodes.clear();
        if ((Util.isInvalidIndex(code) && !Util.isInvalidIndex(stockCode))
                || (!Util.isInvalidIndex(code) && Util.isInvalidIndex(stockCode))) {
            recentCodes.add(0, code);
        }

        stockCode = code;
        resetViews();
        loadStock(code);
        return true;
    }

    @Override
    public boolean onKeywordSelected(String keyword) {
        Bundle bundle = new Bundle();
        bundle.putString("code", keyword);
        openPageWithExtras(15, bundle);
        return true;
    }

    /**
     * Which view a gesture began on; LIST has no tap action.
     */
    private enum TouchArea {
        CHART, LIST, BID_ASK_QUOTE, LAST_UPDATE
    }

    /**
     * Styles the two tab headers and shows the matching layout. For codes where
     * Util.isInvalidIndex is true it also reports the tab through trackBidAskView. Values other
     * than 0 and 1 change nothing.
     */
    private void updateTabs() {
        switch (tabIndex) {
            case 0:
                quoteTabText.setBackgroundResource(
                        ResourceIdSets.activeLeftTabBackgrounds[Util.themeIndex]);
                bidAskTabText.setBackgroundResource(
                        ResourceIdSets.inactiveRightTabBackgrounds[Util.themeIndex]);
                quoteTabText.setTextColor(
                        getResources().getColor(ResourceIdSets.activeTabTextColors[Util.themeIndex]));
                bidAskTabText.setTextColor(
                        getResources().getColor(ResourceIdSets.inactiveTabTextColors[Util.themeIndex]));

                quoteLayout.setVisibility(View.VISIBLE);
                bidAskLayout.setVisibility(View.GONE);
                if (Util.isInvalidIndex(stockCode)) {
                    trackBidAskView(false);
                }
                break;
            case 1:
                quoteTabText.setBackgroundResource(
                        ResourceIdSets.inactiveLeftTabBackgrounds[Util.themeIndex]);
                bidAskTabText.setBackgroundResource(
                        ResourceIdSets.activeRightTabBackgrounds[Util.themeIndex]);
                quoteTabText.setTextColor(
                        getResources().getColor(ResourceIdSets.inactiveTabTextColors[Util.themeIndex]));
                bidAskTabText.setTextColor(
                        getResources().getColor(ResourceIdSets.activeTabTextColors[Util.themeIndex]));

                quoteLayout.setVisibility(View.GONE);
                bidAskLayout.setVisibility(View.VISIBLE);
                if (Util.isInvalidIndex(stockCode)) {
                    trackBidAskView(true);
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (overlayView != null) {
            return true;
        }
        boolean isUpEvent;
        switch (view.getId()) {
            case R.id.linear_layout_quote:
            case R.id.relative_layout_bid_ask:
                touchArea = TouchArea.BID_ASK_QUOTE;
                isUpEvent = event.getAction() == MotionEvent.ACTION_UP;
                if (!gestureDetector.onTouchEvent(event) && isUpEvent) {
                    listView.onTouchEvent(event);
                }
                break;
            case R.id.layout_chart:
                touchArea = TouchArea.CHART;
                isUpEvent = event.getAction() == MotionEvent.ACTION_UP;
                if (!gestureDetector.onTouchEvent(event) && isUpEvent) {
                    listView.onTouchEvent(event);
                }
                break;
            case R.id.list_view:
                touchArea = TouchArea.LIST;
                isUpEvent = event.getAction() == MotionEvent.ACTION_UP;
                if (!gestureDetector.onTouchEvent(event) && isUpEvent) {
                    listView.onTouchEvent(event);
                }
                break;
            case R.id.layout_last_update_container:
                touchArea = TouchArea.LAST_UPDATE;
                isUpEvent = event.getAction() == MotionEvent.ACTION_UP;
                if (!gestureDetector.onTouchEvent(event) && isUpEvent) {
                    listView.onTouchEvent(event);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        MainActivity act = (MainActivity) getActivity();
        switch (view.getId()) {
            case R.id.layout_ask_container:
            // Opens page 503 with an order. hkMode uses market position 0. Otherwise the six-digit
            // absolute code picks 1 for SHA, 2 for SHB and 3 for SZA, SZB keeps 4, and any other
            // type gives 0; -1, for instance, is checked as 000001. A tap on the ask side marks a
            // buy, and the price is parsed from the tapped side's displayed text.
            case R.id.layout_bid_container: {
                if (currentQuote == null) {
                    break;
                }
                Bundle orderExtra = new Bundle();
                int marketPosition = 4;
                if (hkMode) {
                    marketPosition = 0;
                } else {
                    int position = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SHA
                            ? 1 : 0;
                    position = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SHB
                            ? 2 : position;
                    if (Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZA) {
                        position = 3;
                    }
                    if (Util.getMarketType(String.format("%06d", Math.abs(stockCode))) != AppUrls.MarketCode.SZB) {
                        marketPosition = position;
                    }
                }
                orderExtra.putInt("market_position", marketPosition);
                orderExtra.putInt("code", Math.abs(stockCode));
                orderExtra.putBoolean("is_buy", view.getId() == R.id.layout_ask_container);
                orderExtra.putDouble("order_price", Util.parseDoubleSafe(
                        (view.getId() == R.id.layout_bid_container ? bidView : askView)
                                .getText().toString()));
                ((MainActivity) getActivity()).openPageWithBundle(503, orderExtra);
                break;
            }
            // The keypad shortcut acts like a tap on the code field.
            case R.id.image_view_keypad_shortcut:
                inputView.performClick();
                break;
            // Saves relatedCode in the A-share history and opens page 72 or 73 by
            // default_quote_type: 1 gives 72, 2 gives 73, and 0 gives 72 only when
            // last_access_quote is 1. Other types open nothing. These calls go straight to the
            // activity, so page_stack is not rewritten.
            case R.id.button_a_button:
                prefs.addAShareLatestSearch(relatedCode);
                prefs.putExtra("last_quote_sh", relatedCode);
                AppSettingsStore.saveLatestSearchSh(act, prefs);
                switch (prefs.getIntExtra("default_quote_type", 2)) {
                    case 0:
                        if (prefs.getIntExtra("last_access_quote", 2) == 1) {
                            act.openPage(72);
                        } else {
                            act.openPage(73);
                        }
                        break;
                    case 1:
                        act.openPage(72);
                        break;
                    case 2:
                        act.openPage(73);
                        break;
                }
                break;
            // Does the same for the HK history, opening page 84 or page 0 with relatedCode in the
            // bundle.
            case R.id.button_h_button: {
                prefs.addLatestSearch(relatedCode);
                prefs.putExtra("last_quote", relatedCode);
                AppSettingsStore.saveLatestSearch(act, prefs);
                Bundle bundle = new Bundle();
                bundle.putInt("code", relatedCode);
                switch (prefs.getIntExtra("default_quote_type", 2)) {
                    case 0:
                        if (prefs.getIntExtra("last_access_quote", 2) == 1) {
                            act.openPage(84);
                            break;
                        }
                        act.openPageWithBundle(0, bundle);
                        break;
                    case 1:
                        act.openPage(84);
                        break;
                    case 2:
                        act.openPageWithBundle(0, bundle);
                        break;
                }
                break;
            }
            // Opens page 86 through openPage, which also rewrites the page stack top, but only
            // while a quote is shown.
            case R.id.button_sh_hk_button: {
                MarketStatusIntent quote = currentQuote;
                if (quote != null) {
                    String outboundEligible = quote.getStringExtra("outbound_eligible");
                    String outboundEligible_SZHK = quote.getStringExtra("outbound_eligible_szhk");

                    boolean isOutboundEligible = (outboundEligible != null && outboundEligible.equalsIgnoreCase("Y"));
                    boolean isOutboundEligible_SZHK = (outboundEligible_SZHK != null && outboundEligible_SZHK.equalsIgnoreCase("Y"));
                    String exchangeCodes = quote.getStringExtra("exchange");
                    Util.logInfo(className, "sh_hk_button: toPage=" + 86);
                    openPage(86);
                }
                break;
            }
            // Opens the code picker bound to the input view; onCodeSelected or onKeywordSelected
            // receives the result.
            case R.id.text_view_input:
                act.showPickerDialog((TextView) view, this, 6, false,
                        StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
                break;
            // Shows dividend history in a popup. The code is padded to six digits for Shenzhen
            // records or codes where Util.isInvalidIndex is true, and five otherwise. Normally the
            // popup is a pager with one dot per record; for a result announcement it is one event
            // title instead. Either way the popup is titled with the name and code, and the
            // event_countdown tag is reported.
            case R.id.layout_dividend_history: {
                if (currentQuote == null || currentQuote.getParcelableArrayListExtra("dividend_hisory") == null) {
                    return;
                }

                ArrayList<DividendRecord> dividendHistory = currentQuote.getParcelableArrayListExtra("dividend_hisory");
                if (dividendHistory.isEmpty()) {
                    return;
                }
                String exchage = dividendHistory.get(0).getStringExtra("exchange");
                int historyCode = dividendHistory.get(0).getIntExtra("code", 0);
                int scale = 6;
                if (exchage == null || !exchage.contains("SZ")) {
                    if (!Util.isInvalidIndex(historyCode)) {
                        scale = 5;
                    }
                }

                String codeStr = Util.formatNumberNoGrouping(historyCode, scale, false);

                View contentView;
                if (!isResultAnnouncement) {
                    contentView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.popup_view_pager_dividend_history, null, false);
                    // The more button, which opens the full history page, is shown and wired only
                    // in hkMode.
                    if (hkMode) {
                        contentView.findViewById(R.id.button_dividend_history_more).setOnClickListener(this);
                        contentView.findViewById(R.id.button_dividend_history_more).setVisibility(View.VISIBLE);
                    } else {
                        contentView.findViewById(R.id.button_dividend_history_more).setVisibility(View.GONE);
                    }
                    ViewPager pager = (ViewPager) contentView
                            .findViewById(R.id.view_pager_dividend_history);

                    pager.setOnPageChangeListener(dividendPageListener);
                    pager.setAdapter(new DividendPagerAdapter(dividendHistory, scale == 6));
                    ViewGroup indicatorContainer = (ViewGroup) contentView.
                            findViewById(R.id.layout_pager_indicator);
                    // One dot per record, all enabled at first. The first is then disabled to mark
                    // page one, or the dots are hidden when there is a single record.
                    indicatorViews = new View[dividendHistory.size()];
                    for (int i = 0; i < dividendHistory.size(); i++) {
                        View indicator = LayoutInflater.from(getActivity()).inflate(
                                R.layout.view_pager_indicator, indicatorContainer, false);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) indicator.getLayoutParams();
                        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        indicator.setLayoutParams(layoutParams);
                        indicatorViews[i] = indicator.findViewById(R.id.view_indicator);
                        indicatorViews[i].setEnabled(true);
                        indicatorContainer.addView(indicator);
                    }
                    pagerIndicatorView = (TextView) contentView
                            .findViewById(R.id.text_view_pager_indicator);
                    // The page label starts at 1/N, so four records give 1/4; dividendPageListener
                    // updates it on each page change.
                    pagerIndicatorView.setText(getString(R.string.quote_dividend_page_indicator,
                            "1/" + indicatorViews.length));

                    // Hide indicator for single record
                    Util.logMessage(className, "mDividendHistory.size: " + dividendHistory.size());
                    if (dividendHistory.size() < 2) {
                        indicatorContainer.setVisibility(View.GONE);
                    } else {
                        indicatorViews[0].setEnabled(false);
                    }
                } else {
                    contentView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.popup_view_simple_dividend_history, null, false);
                    ((TextView) contentView.findViewById(R.id.text_view_event_title))
                            .setText(nameView.getText().toString() + " " + codeStr
                                    + " " + currentQuote.getStringExtra("event_countdown_desp"));
                }
                String contentTitle = nameView.getText().toString() + " " + codeStr;
                ((MainActivity) getActivity()).showPopupMenu(
                        dividendHistoryLayout,
                        contentTitle,
                        contentView);
                int lang = act.getAppSettings().getIntExtra("language", 0);
                String ask = Util.isInvalidIndex(stockCode) ? "Ashare_event_countdown" : "event_countdown";
                act.onPopupDismissed(act.getPlaceholderText(
                        act.hasFullAccess(), lang) + ask);
                break;
            }
            // Switching to the quote tab in hkMode shows the second update row for market ids 23,
            // 24 and 4 and hides it for the others.
            case R.id.relative_layout_bid_ask:
            case R.id.text_view_quote:
                if (hkMode) {
                    if (currentQuote != null) {
                        if (currentQuote.getIntExtra("aa_market_id", 0) == 24
                                || currentQuote.getIntExtra("aa_market_id", 0) == 23
                                || currentQuote.getIntExtra("aa_market_id", 0) == 4) {
                            lastUpdateContainer2.setVisibility(View.VISIBLE);
                        } else {
                            lastUpdateContainer2.setVisibility(View.GONE);
                        }
                        tabIndex = 0;

                        updateTabs();
                    }
                }
                break;
            // Switching to the bid/ask tab hides the second update row.
            case R.id.linear_layout_quote:
            case R.id.text_view_bid_ask:
                if (currentQuote != null) {
                    if (currentQuote.getIntExtra("aa_market_id", 0) == 24
                            || currentQuote.getIntExtra("aa_market_id", 0) == 23
                            || currentQuote.getIntExtra("aa_market_id", 0) == 4) {
                        lastUpdateContainer2.setVisibility(View.GONE);
                    } else {
                        lastUpdateContainer2.setVisibility(View.GONE);
                    }
                    tabIndex = 1;
                    updateTabs();
                }
                break;
            // Flips the stored period between 1 and 2, saves it, and re-renders the current quote
            // without touching the title.
            case R.id.layout_switch_button_bid_ask:
            case R.id.layout_switch_button:
                if (prefs.getIntExtra("quote_page_period_hi_lo", 1) == 1) {
                    prefs.putExtra("quote_page_period_hi_lo", 2);
                } else {
                    prefs.putExtra("quote_page_period_hi_lo", 1);
                }
                AppSettingsStore.saveQuotePeriodHiLo(view.getContext(), prefs);
                if (currentQuote != null) {
                    renderQuote(currentQuote, false);
                }
                break;
            // On phones the first value row, and on tablets the second, opens the underlying. The
            // current code is pushed first, so back returns here.
            case R.id.text_view_quote_value_1:
                if (!Util.isTabletDevice(act) && underlyingCode != 0) {
                    recentCodes.add(0, stockCode);
                    stockCode = underlyingCode;
                    loadStock(stockCode);
                }
                break;
            case R.id.text_view_quote_value_2:
                if (Util.isTabletDevice(act) && underlyingCode != 0) {
                    recentCodes.add(0, stockCode);
                    stockCode = underlyingCode;
                    loadStock(stockCode);
                }
                break;
            // Stores the quote code, negated for Shenzhen, for the history page. It then opens
            // page 21 for codes where Util.isInvalidIndex is false and page 92 otherwise.
            case R.id.button_dividend_history_more: {
                act.dismissPopup();
                int dividendHistoryCode = currentQuote.getIntExtra("code", 0);
                String exchangeDividend = currentQuote.getStringExtra("exchange");
                if (exchangeDividend != null && exchangeDividend.contains("SZ")) {
                    dividendHistoryCode = dividendHistoryCode * -1;
                }
                prefs.putExtra("search_dividend_history", dividendHistoryCode);
                if (!Util.isInvalidIndex(dividendHistoryCode)) {
                    openPage(21);
                } else {
                    openPage(92);
                }
                break;
            }
            case R.id.button_add_price_alert:
                act.dismissPopup();

                // When an app info flag is on and the matching prefs flag is not,
                // act.openPriceAlertPage is used instead. Otherwise a first-time reminder must be
                // agreed to, and that agreement is saved, before the temporary price alert opens
                // for stockCode.
                if (act.getAppInfo() != null && act.getAppInfo().getBooleanExtra("is_facebook_like_on", false)
                        && !prefs.getBooleanExtra("price_alert_facebook_like", false)) {
                    act.openPriceAlertPage();
                    break;
                }
                final boolean isAgreedPriceAlertReminder = prefs.getBooleanExtra("price_alert_agree_reminder", false);
                if (!isAgreedPriceAlertReminder) {
                    dialog = Util.buildConfirmDialog(getActivity(),
                            getString(R.string.price_alert_reminder_message),
                            getString(R.string.price_alert_reminder_agree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    prefs.putExtra("price_alert_agree_reminder", true);
                                    AppSettingsStore.savePriceAlertAgreeReminder(getActivity(), prefs);
                                    ((MainActivity) getActivity()).showTempPriceAlert(null, 0, null, true, stockCode);
                                }
                            },
                            getString(R.string.price_alert_reminder_disagree),
                            null
                    );
                    dialog.show();
                } else {
                    act.showTempPriceAlert(null, 0, null, true, stockCode);
                }
                break;
            // Both calculator buttons share one dialog instance. Any dialog already registered
            // under its class name is removed synchronously with commitNow, so show does not add a
            // second one under the same tag. The current quote, which may be null, becomes its
            // arguments.
            case R.id.button_calculator_11:
            case R.id.button_calculator_12:
                if (calculatorFragment == null) {
                    calculatorFragment = new LotPriceCalculatorDialog();
                }
                if (getActivity().getSupportFragmentManager().findFragmentByTag(calculatorFragment.getClass().getCanonicalName()) != null) {
                    LotPriceCalculatorDialog existingDialog = (LotPriceCalculatorDialog) getActivity().getSupportFragmentManager().findFragmentByTag(calculatorFragment.getClass().getCanonicalName());
                    getActivity().getSupportFragmentManager().beginTransaction().remove(existingDialog).commitNow();
                }
                calculatorFragment.setArgs(currentQuote);
                calculatorFragment.show(getActivity().getSupportFragmentManager(), calculatorFragment.getClass().getCanonicalName());
                break;
            case R.id.layout_refresh_anim:
                refreshAnimView.setVisibility(View.GONE);
                break;
            // Adds the code to the watchlist unless it already holds 200 or more codes. The code
            // comes from last_quote or last_quote_sh rather than stockCode, and A-share codes are
            // stored positive, so -1 is saved as 1. A duplicate shows a message. A new code goes
            // to the front, marks the list as not temporary, is saved to the store for the current
            // mode and is reported through reportDeviceId.
            case R.id.button_add_panel:
                if (act.getPortfolioSymbols().size() >= 200) {
                    Toast.makeText(getContext(),
                            getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (currentQuote != null) {
                    int code = hkMode ? prefs.getIntExtra("last_quote", 1) :
                            prefs.getIntExtra("last_quote_sh", 600000);
                    if (!hkMode && code < 0) {
                        code = code * -1;
                    }
                    if (portfolio.getIntegerArrayListExtra("my_portfolio_list")
                            .contains(code)) {
                        Toast.makeText(getContext(),
                                getString(R.string.cms_watchlist_portfolio_my_portfolio_added),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        portfolio.getIntegerArrayListExtra("my_portfolio_list").add(0, code);
                        portfolio.putExtra("is_temp", false);
                        if (hkMode) {
                            AppSettingsStore.saveGroupedMyPortfolioHk(getContext(), portfolio);
                        } else {
                            AppSettingsStore.saveGroupedMyPortfolioCn(getContext(), portfolio);
                        }
                        reportDeviceId();
                        Toast.makeText(getContext(),
                                getString(R.string.cms_watchlist_portfolio_my_portfolio_add),
                                Toast.LENGTH_SHORT).show();
                    }
                    refreshPortfolio();
                }
                break;
            // Reloads the current code on demand.
            case R.id.layout_snapshot_refresh:
                loadStock(stockCode);
                break;
            // Toggles the auction popup. When selected, it is repositioned after layout and opens
            // on VCM while the quote is in its cooling-off period at the offset clock, or on
            // CAS/POS otherwise.
            case R.id.image_view_bubble_popup_button:
                view.setSelected(!view.isSelected());
                if (view.isSelected()) {
                    schedulePopupUpdate(true);
                    if (currentQuote.isInVcmCoolingOff(Util.currentTimeWithOffset())) {
                        posVcmCasPanel.showVcm();
                    } else {
                        posVcmCasPanel.showCasPos();
                    }
                }
                posVcmCasPanel.setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
                break;
            // The help URL is picked by using the language setting as an index into
            // AppUrls.vcmHelpUrls, then shown through handleFullScreenRequest with request 52; the
            // CAS case below does the same with cashHelpUrls.
            case R.id.image_view_bubble_pop_up_vcm_info: {
                Bundle vcmBundle = new Bundle();
                vcmBundle.putString("message", AppUrls.vcmHelpUrls[prefs.getIntExtra("language", 0)]);
                vcmBundle.putBoolean("source", false);
                ((MainActivity) getActivity()).handleFullScreenRequest(52, vcmBundle, R.id.container_landing);
                break;
            }
            case R.id.image_view_bubble_pop_up_cas_info: {
                Bundle casBundle = new Bundle();
                casBundle.putString("message", AppUrls.cashHelpUrls[prefs.getIntExtra("language", 0)]);
                casBundle.putBoolean("source", false);
                ((MainActivity) getActivity()).handleFullScreenRequest(52, casBundle, R.id.container_landing);
                break;
            }
            // Both popup buttons dismiss the stored dialog, if there is one.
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
            default:
                break;
        }
    }

    /**
     * Posts the reposition, so screen locations are read after the pending layout pass.
     */
    public void schedulePopupUpdate(boolean onlyFlags) {
        snapshotView.post(() -> updatePopupPosition());
    }

    /**
     * Passes the bubble button's x, its y relative to the snapshot top, and the vertical gap down
     * to the chart, or 50 dp without a chart. With the button at y 600, the snapshot at 200 and
     * the chart at 900, the panel gets 400 and 300.
     */
    private void updatePopupPosition() {
        int[] bubblePos = new int[2];
        bubblePopupButton.getLocationOnScreen(bubblePos);
        int[] rootPos = new int[2];
        snapshotView.getLocationOnScreen(rootPos);
        View chart = snapshotView.findViewById(R.id.layout_chart);
        boolean hasChart = chart != null;
        int[] chartPos = new int[2];
        if (hasChart) {
            chart.getLocationOnScreen(chartPos);
        }

        posVcmCasPanel.adjustPosition(bubblePos[0], bubblePos[1] - rootPos[1],
                hasChart ? chartPos[1] - bubblePos[1]
                        : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
    }

    /**
     * Sets explicit pixel text sizes, on tablet devices only. Each size is a dimension plus
     * textSizeOffset, and the fifteen value rows also add their valueOffsets entry. Views are
     * looked up through the activity, and any exception, such as a missing view, is printed and
     * stops the remaining sizes.
     */
    private void applyTextSizes() {
        try {
            if (Util.isTabletDevice(getActivity())) {
                // Offsets are computed once and then kept, so they reflect the text of the first
                // quote rendered on a tablet.
                if (!offsetsComputed || valueOffsets == null) {
                    valueOffsets = computeValueOffsets();
                }
                // isTablet here comes from the is_tablet resource, not from the device check
                // above; when true, the calculator-driven reductions below are skipped.
                boolean isTablet = getString(R.string.is_tablet).equals("true");

                TextView tv = ((TextView) (getActivity().findViewById(R.id.text_view_name)));
                if (tv == null) {
                    return;
                }
                tv.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources()
                                .getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_52_weeks)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.stock_item_small_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_input)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.hk_quote_desp_text_size) + textSizeOffset);

                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_last_desp)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.hk_quote_last_layout_top_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_currency)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.hk_quote_last_layout_top_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_remaining_days)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.hk_quote_hd_last_layout_top_div_history_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_dividend_history_header)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.hk_quote_hd_last_layout_top_div_history_text_size)
                                        + textSizeOffset);

                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_current_price)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(R.dimen.quote_last_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_change)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(R.dimen.quote_text_size_big)
                                        + textSizeOffset);

                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_pct_change)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(R.dimen.quote_text_size_big)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_high_desp)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_high)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_low_desp)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_low)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_open_desp)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_open)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_pre_cls_desp)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_pre_cls)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_avg_price_desp)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_avg_price)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_volume_desp)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_volume)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_turnover_desp)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity().findViewById(R.id.text_view_turnover)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset);

                TextView quoteItem;
                quoteItem = ((TextView) (getActivity().findViewById(R.id.text_view_quote_value_1)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[0]);
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_2)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[1]);
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_3)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[2]);
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_4)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[3]);
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_5)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[4]);
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_6)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[5]);
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_7)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[6]);
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_8)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[7] - 3
                        );
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_9)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[8]);
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_10)));
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[9]);
                quoteItem
                        = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_11)));
                // Row 11 shrinks by 6 px more when the first calculator button is visible on a
                // layout where is_tablet is not true.
                quoteItem
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                        + textSizeOffset + valueOffsets[10]
                                        + ((isTablet || calculator11Button == null || calculator11Button.getVisibility() != View.VISIBLE) ? 0f : -6f));
                quoteItem
                        = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_12)));
                if (quoteItem != null) {
                    // Row 12 starts 6 px smaller. With the second calculator visible on a layout
                    // where is_tablet is not true it loses 6 more, and 3 more for language 0. From
                    // a 30 px base with no offsets, that gives 24, 18 or 15 px.
                    float size = getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                            + textSizeOffset + valueOffsets[11] - 6f;
                    if (!isTablet && calculator12Button != null && calculator12Button.getVisibility() == View.VISIBLE) {
                        size += -6f;
                        if (prefs.getIntExtra("language", 0) == 0) {
                            size += -3f;
                        }
                    }
                    quoteItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_13)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset + valueOffsets[12]);
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_14)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset + valueOffsets[13]);
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_value_15)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset + valueOffsets[14]);
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_bid_ask_value_1)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset);
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_bid_ask_value_2)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset);
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_bid_ask_value_3)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset);
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_bid_ask_value_4)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset);
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_bid_ask_value_5)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset
                            );
                }
                quoteItem = ((TextView) (getActivity()
                        .findViewById(R.id.text_view_bid_ask_value_6)));
                if (quoteItem != null) {
                    quoteItem
                            .setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                                            + textSizeOffset
                            );
                }
                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_quote_method)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(R.dimen.quote_last_update_text_size)
                                        + textSizeOffset);
                ((TextView) (getActivity()
                        .findViewById(R.id.text_view_last_update)))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources()
                                        .getDimensionPixelSize(R.dimen.quote_last_update_text_size)
                                        + textSizeOffset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shrinks quote values whose text is long or whose label takes more than 40% of the quote layout
    private float[] computeValueOffsets() {
        // The flag is set first, but applyTextSizes still recomputes while valueOffsets is null.
        offsetsComputed = true;
        int length = quoteValueViews.length;
        float[] result = new float[length];
        for (int i = 0; i < length; i++) {
            if (getString(R.string.is_tablet).equals("true")) {
                result[i] = 0;
            } else if (quoteValueViews[i].getText().length() > 12) {
                result[i] = getResources().getDimension(R.dimen.font_size_adjustment);
            } else if (quoteValueViews[i].getText().length() > 10) {
                // For 11 or 12 characters, the label is measured without constraints, and the
                // value shrinks when the label is wider than 40% of quoteLayout. A 300 px label in
                // a 600 px layout exceeds 240 and shrinks; a 200 px one does not.
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int desiredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                quoteFieldViews[i].measure(desiredWidth, desiredHeight);
                if (quoteFieldViews[i].getMeasuredWidth() > quoteLayout.getMeasuredWidth() * 0.4) {
                    result[i] = getResources().getDimension(R.dimen.font_size_adjustment);
                }
            } else {
                result[i] = 0;
            }
        }
        Util.logWarning(className, "quote value offset adjustment=" + Arrays.toString(result));
        return result;
    }

    /**
     * Current mode flag; renderQuote reads it when choosing between real-time and delay labels.
     */
    public boolean isHkMode() {
        return hkMode;
    }

    private void openPage(int page) {
        openPageWithExtras(page, null);
    }

    /**
     * Rewrites the top of page_stack to 0 in hkMode or 73 otherwise before opening the page, so
     * onPreCreateView picks the same mode the next time this page is created.
     */
    private void openPageWithExtras(int page, Bundle extras) {
        ArrayList<Integer> stack = prefs.getIntegerArrayListExtra("page_stack");
        stack.remove(0);
        if (hkMode) {
            stack.add(0, 0);
        } else {
            stack.add(0, 73);
        }
        ((MainActivity) getActivity()).openPageWithBundle(page, extras);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity act = (MainActivity) getActivity();
        act.dismissPopup();

        ArticleItem item = act.getMessageList().get(position);
        Bundle bundle = new Bundle();
        bundle.putString("message", item.getStringExtra("url"));
        bundle.putString("main_title", item.getStringExtra("name"));
        int lang = act.getAppSettings().getIntExtra("language", 0);
        act.onPopupDismissed(act.getPlaceholderText(
                act.hasFullAccess(), lang) + "trade_" + item.getIntExtra("id", 0));
        openPageWithExtras(57, bundle);
    }

    @Override
    public void onDestroyView() {
        if (chartLoader != null) {
            chartLoader.destroy();
            chartLoader = null;
        }
        if (overlayView != null) {
            ((RelativeLayout) getView().findViewById(R.id.layout_detailed_quote_base)).removeView(overlayView);
            overlayView = null;
        }
        resetViews();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            prefs.putExtra("hk_last_quote_type", 0);
        }
        // The loader is only stopped here. loadBinaryData and onDestroyView destroy it.
        if (chartLoader != null && chartLoader.isRunning()) {
            chartLoader.stop();
        }
        super.onPause();
        if (calculatorFragment != null) {
            calculatorFragment.dismissAllowingStateLoss();
        }
        act.dismissPopup();
    }

    @Override
    public void onResume() {
        super.onResume();
        long previousTimestamp = prefs.getLongExtra("keypad_shortcut_show_timestamp", 0);
        long currentTimestamp = Util.currentTimeWithOffset();
        // 24 * 60 * 60 * 1000 is 86,400,000 ms; a stored timestamp of 0 makes the cover blink on
        // the first resume.
        if (currentTimestamp - previousTimestamp > 24 * 60 * 60 * 1000L) {
            keypadShortcutCover.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.anim_set_keypad_bling);
            keypadShortcutCover.setAnimation(anim);
            anim.start();
            anim.setAnimationListener(new Animation.AnimationListener() {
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
            // The timestamp is saved when the blink starts, not when it ends.
            prefs.putExtra("keypad_shortcut_show_timestamp", currentTimestamp);
            AppSettingsStore.saveKeypadShortcutShowTimestamp(getActivity(), prefs);
        } else {
            keypadShortcutCover.setVisibility(View.GONE);
        }

        applyDefaultLabels();
        MWinnerApplication application = (MWinnerApplication) ((MainActivity) getActivity()).getApplication();
        if (hkMode) {
            if (currentQuote == null) {
                stockCode = 0;
                if (getArguments() != null) {
                    stockCode = getArguments().getInt("code", 1);
                }
                if (snapshotView.findViewById(R.id.layout_chart) != null) {
                    snapshotView.findViewById(R.id.layout_chart).setVisibility(View.GONE);
                }
                loadStock(stockCode);
            }
        } else {
            stockCode = prefs.getIntExtra("last_quote_sh", 600000);
            if (getArguments() != null) {
                stockCode = getArguments().getInt("code", 600000);
            }
            if (stockCode != 0) {
                // Shenzhen codes are stored as negative numbers
                if (Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZA
                        || Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZB) {
                    // Codes already negative are left alone, so -1 stays -1 and 1 becomes -1.
                    if (stockCode > 0) {
                        stockCode = stockCode * -1;
                    }
                }
                loadStock(stockCode);
            }
        }
        // Runs at most once: after the pull-down arrow starts its endless fade and slide, the flag
        // and its stored setting are cleared.
        if (showAnimation) {
            if (refreshAnimView != null) {
                refreshAnimView.setVisibility(View.VISIBLE);
                Animation translate = new TranslateAnimation(0, 0, 0,
                        getResources()
                                .getDimension(R.dimen.quote_animation_offset));
                translate.setDuration(1200);
                translate.setRepeatCount(Animation.INFINITE);

                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(1200);
                anim.setRepeatCount(Animation.INFINITE);

                AnimationSet animationSet = new AnimationSet(false);
                animationSet.addAnimation(anim);
                animationSet.addAnimation(translate);
                pullDownArrow.setAnimation(animationSet);
                animationSet.start();
            }
            showAnimation = false;
            prefs.putExtra("show_hkquote_animation", false);
            AppSettingsStore.saveShowHkquoteAnimation(getActivity(), prefs);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
