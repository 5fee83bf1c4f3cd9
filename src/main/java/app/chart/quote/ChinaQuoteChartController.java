/*
 * Drives a quote chart screen with two display paths: MIN and _5D data are requested through a
 * ChartEngine and drawn natively in a main chart and a volume sub-chart, while every other period
 * loads a server-rendered chart page into a WebView. Each period tap goes through onClick, which
 * sets the shared period field that the display, URL, refresh and queue logic all read. Engine
 * callbacks fill and pan both native charts together, and a touch on either chart moves a
 * crosshair on both. A bid/ask depth queue appears only on MIN. setMarketInfo should come before
 * query, because the symbol's exchange type picks live or snapshot updates.
 */
package app.chart.quote;

import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.core.widget.NestedScrollView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import app.anim.ViewManager;
import app.chart.base.ChartListener;
import app.chart.engine.ChartEngine;
import app.chart2.CombinedChart;
import app.chart2.IndicatorChart;
import app.chart2.IndicatorChart2;
import app.chart3.StockChartInfo;
import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.model.AppInfoIntent;
import app.model.MarketStatusIntent;
import app.model.SpreadInfo;
import app.settings.Criteria;

/**
 * Receives engine callbacks, click events for every period view (including the popup's minute
 * options), and axis changes from both charts, which register this object through
 * setAxisChangeListener2.
 */
public class ChinaQuoteChartController implements ChartEngine.Callback, View.OnClickListener, ChartListener {
    private static final String TAG = "a";
    /**
     * Extra keys for the five price levels of each side, indexed by level minus one.
     * fillBidAskQueue reads priceKeys[i] and volumeKeys[i] together, so each price array must stay
     * aligned with its volume array, and getValidDepth counts the bid price keys to find the depth
     * when no share queue is present.
     */
    private static final String[] bidPriceKeys = {"bid_price_best", "bid_price_2nd", "bid_price_3rd", "bid_price_4th", "bid_price_5th"};
    private static final String[] bidVolumeKeys = {"bid_vol_best", "bid_vol_2nd", "bid_vol_3rd", "bid_vol_4th", "bid_vol_5th"};
    private static final String[] askPriceKeys = {"ask_price_best", "ask_price_2nd", "ask_price_3rd", "ask_price_4th", "ask_price_5th"};
    private static final String[] askVolumeKeys = {"ask_vol_best", "ask_vol_2nd", "ask_vol_3rd", "ask_vol_4th", "ask_vol_5th"};
    private FrameLayout mainChartContainer;
    private CombinedChart mainChartView;
    private FrameLayout subChartContainer;
    private IndicatorChart2 subChartView;
    private ToolTip tooltipView;
    private ToolTipView tooltip;
    private View bidAskQueueContainer;
    private LinearLayout bidQueueContainer;
    private LinearLayout askQueueContainer;
    private View minHrView;
    private View dailyView;
    private View dailyKView;
    private View weeklyKView;
    private View monthlyKView;
    private View minOptView;
    private View min1View;
    private View min3View;
    private View min5View;
    private View min10View;
    private View min30View;
    private ToolTipRelativeLayout tooltipLayout;
    private ContentLoadingProgressBar progressBar;
    private WebView chartWebView;
    private NestedScrollView scrollView;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Handler chartHandler;
    /**
     * Current chart period, starting at MIN. It decides which panes showChartPanes shows, which
     * URL getChartUrl builds, whether refreshRunnable reschedules itself, and whether the bid/ask
     * queue is visible.
     */
    private ChartPeriod period = ChartPeriod.MIN;
    private ChartEngine chartManager;
    private View popupView;
    private String symbol;
    /**
     * Exchange type codes per market, all zero until setMarketInfo replaces the whole object. They
     * are read only through getExchangeType.
     */
    private MarketInfo marketInfo = new MarketInfo();
    /**
     * Spread step table, kept from the first setSpreadInfo call. While it is null, getValidDepth
     * skips the share-queue path and getSpreadValue returns 0.
     */
    private SpreadInfo spreadInfo;
    /**
     * WebView size, measured once in the constructor's posted runnable and sent in every chart
     * URL. Both stay 0 if a URL is built before that runnable has run.
     */
    private int chartHeight = 0;
    private int chartWidth = 0;
    // K-line charts load once; intraday minute charts reload every minute
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            switch (ChinaQuoteChartController.this.period) {
                case DAILYK:
                case WEEKLYK:
                case MONTHLYK:
                    ChinaQuoteChartController.this.chartWebView.loadUrl(ChinaQuoteChartController.this.getChartUrl());
                    return;
                default:
                    ChinaQuoteChartController.this.chartWebView.loadUrl(ChinaQuoteChartController.this.getChartUrl());
                    // Reposting keeps the reload going every 60000 ms until removeCallbacks in
                    // onPause or reloadChart drops it. reloadChart removes the runnable before
                    // posting it, so repeated queries do not stack parallel cycles.
                    ChinaQuoteChartController.this.chartHandler.postDelayed(this, 60000);
                    return;
            }
        }
    };
    /**
     * Shared by both chart containers' touch listeners. A true return from onScroll is what lets
     * those listeners forward the event to the charts.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Any new touch on a chart closes the minute-option popup.
            ChinaQuoteChartController.this.hideTooltip();
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Mostly horizontal drags belong to the chart for panning, so the parent scroll view
            // is told not to intercept them. For example, distanceX 12 with distanceY 3 keeps the
            // gesture in the chart, while 3 and 12 hands it back for vertical page scrolling and
            // returns false.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                ChinaQuoteChartController.this.scrollView.requestDisallowInterceptTouchEvent(true);
                return true;
            }
            ChinaQuoteChartController.this.scrollView.requestDisallowInterceptTouchEvent(false);
            return false;
        }
    };
    /**
     * Pinch gestures always claim the touch, so the page does not scroll during a zoom.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            ChinaQuoteChartController.this.scrollView.requestDisallowInterceptTouchEvent(true);
            return true;
        }
    };
    /**
     * Used only to post and cancel the delayed crosshair hide.
     */
    private Handler uiHandler = new Handler();
    private MarketStatusIntent stockModel;
    /**
     * NaN coordinates with the last flag true clear the crosshair on both charts. The touch
     * listeners post this runnable 2000 ms after each handled touch.
     */
    private Runnable hideCrosshairRunnable = new Runnable() {
        @Override
        public void run() {
            ChinaQuoteChartController.this.mainChartView.updateLatestValue(Float.NaN, Float.NaN, 0, 0.0f, false, true);
            ChinaQuoteChartController.this.subChartView.updateLatestValue(Float.NaN, Float.NaN, 0, 0.0f, false, true);
        }
    };

    /**
     * MIN and _5D are drawn natively from engine data. DAILYK, WEEKLYK, MONTHLYK and the five
     * minute K values are loaded through the WebView.
     */
    public enum ChartPeriod {
        MIN,
        _5D,
        DAILYK,
        MONTHLYK,
        WEEKLYK,
        _1MINK,
        _3MINK,
        _5MINK,
        _10MINK,
        _30MINK
    }

    /**
     * Stored as a queue container's tag. Its rows length fixes that container's depth for good,
     * because buildBidAskQueueView inflates rows only while the tag is null.
     */
    private class QueueHolder {
        View[] rows;

        QueueHolder(View[] views) {
            this.rows = views;
        }
    }

    /**
     * Stored as each row view's tag, so fillBidAskQueue reaches the three text views without a
     * lookup on every update.
     */
    private class QueueRowHolder {
        TextView depthText;
        TextView priceText;
        View rowView;
        TextView volumeText;

        QueueRowHolder(View view) {
            this.rowView = view;
            this.depthText = (TextView) view.findViewById(R.id.text_view_depth);
            this.priceText = (TextView) view.findViewById(R.id.text_view_price);
            this.volumeText = (TextView) view.findViewById(R.id.text_view_volume);
        }

        /**
         * Keeps the horizontal padding and sets equal top and bottom padding. It returns this so
         * it chains with setTextSizeAll.
         */
        QueueRowHolder setVerticalPadding(int size) {
            this.rowView.setPadding(this.rowView.getPaddingLeft(), size, this.rowView.getPaddingRight(), size);
            return this;
        }

        QueueRowHolder setTextSizeAll(float size) {
            // Pixels, matching the getDimension values passed in.
            this.depthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            this.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            this.volumeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return this;
        }
    }

    /**
     * Holds one exchange type code per market; getExchangeType picks the code by the symbol's
     * suffix.
     */
    private class MarketInfo {
        int hk;
        int sh;
        int sz;

        MarketInfo() {
            this.hk = 0;
            this.sz = 0;
            this.sh = 0;
        }

        MarketInfo(int hk, int sh, int sz) {
            this.hk = hk;
            this.sz = sz;
            this.sh = sh;
        }
    }

    /**
     * Wires every view and listener, then starts the first load. The posted performClick on
     * minHrView runs later and goes through onClick as a MIN selection. containerParent must
     * contain all the looked-up ids, and configModel supplies the language extra for the main
     * chart.
     */
    public ChinaQuoteChartController(NestedScrollView scrollView, View containerParent, SearchHistoryIntent configModel, AppInfoIntent appinfo, MarketStatusIntent model) {
        this.scrollView = scrollView;
        this.gestureDetector = new GestureDetector(scrollView.getContext(), this.gestureListener);
        this.scaleDetector = new ScaleGestureDetector(scrollView.getContext(), this.scaleListener);
        this.chartHandler = new Handler();
        this.stockModel = model;
        this.chartManager = new ChartEngine(this, appinfo);
        // The engine gets period 1 before initialize. The first MIN click sets the same value
        // again through setChartTimeframe(1).
        this.chartManager.setPeriod(1);
        this.chartManager.initialize();
        this.chartManager.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        this.chartManager.getViewManager().flushViews();
        this.mainChartContainer = (FrameLayout) containerParent.findViewById(R.id.layout_main_chart_container);
        this.subChartContainer = (FrameLayout) containerParent.findViewById(R.id.layout_sub_chart_container);
        this.progressBar = (ContentLoadingProgressBar) containerParent.findViewById(R.id.progress_bar);
        this.tooltipLayout = (ToolTipRelativeLayout) containerParent.findViewById(R.id.tooltip_layout_container);
        // The popup is inflated without attaching it to tooltipLayout, because it becomes the
        // tooltip's content. The five minute-option views are looked up inside it.
        this.popupView = LayoutInflater.from(containerParent.getContext()).inflate(R.layout.view_china_quote_chart_popup, this.tooltipLayout, false);
        this.minHrView = containerParent.findViewById(R.id.text_view_min_hr);
        this.dailyView = containerParent.findViewById(R.id.text_view_daily);
        this.dailyKView = containerParent.findViewById(R.id.text_view_daily_k);
        this.monthlyKView = containerParent.findViewById(R.id.text_view_monthly_k);
        this.weeklyKView = containerParent.findViewById(R.id.text_view_weekly_k);
        this.minOptView = containerParent.findViewById(R.id.text_view_min_opt);
        this.min1View = this.popupView.findViewById(R.id.text_view_min_opt_1min);
        this.min3View = this.popupView.findViewById(R.id.text_view_min_opt_3min);
        this.min5View = this.popupView.findViewById(R.id.text_view_min_opt_5min);
        this.min10View = this.popupView.findViewById(R.id.text_view_min_opt_10min);
        this.min30View = this.popupView.findViewById(R.id.text_view_min_opt_30min);
        this.chartWebView = (WebView) containerParent.findViewById(R.id.web_view_chart);
        this.bidAskQueueContainer = containerParent.findViewById(R.id.layout_bid_ask_queue_container);
        this.bidQueueContainer = (LinearLayout) containerParent.findViewById(R.id.layout_bid_queue_container);
        this.askQueueContainer = (LinearLayout) containerParent.findViewById(R.id.layout_ask_queue_container);
        this.mainChartView = new CombinedChart(containerParent.getContext(), configModel.getIntExtra("language", 0), null, new String[]{"FilledLine"}, IndicatorChart.OverlayType.AVG, CombinedChart.DEFAULT_AVG_PARAM);
        // Each container is cleared first, so it holds only the newly created chart view.
        this.mainChartContainer.removeAllViews();
        this.mainChartContainer.addView(this.mainChartView.initChart(containerParent.getContext()));
        this.mainChartView.setAxisChangeListener2(this);
        this.subChartView = new IndicatorChart2(containerParent.getContext(), null, IndicatorChart.IndicatorType.VOLUME, IndicatorChart2.DEFAULT_RSI_PERIODS);
        this.subChartContainer.removeAllViews();
        this.subChartContainer.addView(this.subChartView.initChart(containerParent.getContext()));
        this.subChartView.setAxisChangeListener2(this);
        this.minHrView.setOnClickListener(this);
        this.dailyView.setOnClickListener(this);
        this.dailyKView.setOnClickListener(this);
        this.monthlyKView.setOnClickListener(this);
        this.weeklyKView.setOnClickListener(this);
        this.minOptView.setOnClickListener(this);
        this.min1View.setOnClickListener(this);
        this.min3View.setOnClickListener(this);
        this.min5View.setOnClickListener(this);
        this.min10View.setOnClickListener(this);
        this.min30View.setOnClickListener(this);
        // Posting defers the initial click until the view is attached. The default MIN period is
        // then selected and highlighted by the same code path as a user tap.
        this.minHrView.post(new Runnable() {
            @Override
            public void run() {
                ChinaQuoteChartController.this.minHrView.performClick();
            }
        });
        this.mainChartContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Chart handling and the crosshair run only when one of the two detectors returns
                // true from onTouchEvent. The listener itself always returns true, so the
                // container keeps the whole touch stream.
                if (ChinaQuoteChartController.this.gestureDetector.onTouchEvent(event) || ChinaQuoteChartController.this.scaleDetector.onTouchEvent(event)) {
                    // On the MIN_HOUR interval the chart gets no raw touches, so there is no pan
                    // or zoom there, but the crosshair below still moves.
                    if (ChinaQuoteChartController.this.mainChartView.getInterval() != CombinedChart.Interval.MIN_HOUR) {
                        ChinaQuoteChartController.this.mainChartView.onTouch(event);
                    }
                    // The touched chart gets both X and Y, so it draws a full crosshair. Math.max
                    // keeps X at 0 or above for touches left of the first point.
                    ChinaQuoteChartController.this.mainChartView.updateLatestValue(Math.max(0, ChinaQuoteChartController.this.mainChartView.toScreenX(event.getX())), Double.valueOf(ChinaQuoteChartController.this.mainChartView.toScreenY(event.getY())).floatValue(), ContextCompat.getColor(ChinaQuoteChartController.this.mainChartContainer.getContext(), R.color.cms_common_text_color_gray), 0.0f, true, true);
                    // The sub-chart gets the same X but a NaN Y, so it shows only a vertical line
                    // aligned with the main chart.
                    ChinaQuoteChartController.this.subChartView.updateLatestValue(Math.max(0, ChinaQuoteChartController.this.subChartView.toScreenX(event.getX())), Float.NaN, ContextCompat.getColor(ChinaQuoteChartController.this.mainChartContainer.getContext(), R.color.cms_common_text_color_gray), 0.0f, false, true);
                    // Removing before posting restarts the 2000 ms timer, so the crosshair hides
                    // two seconds after the last handled touch, not the first.
                    ChinaQuoteChartController.this.uiHandler.removeCallbacks(ChinaQuoteChartController.this.hideCrosshairRunnable);
                    ChinaQuoteChartController.this.uiHandler.postDelayed(ChinaQuoteChartController.this.hideCrosshairRunnable, 2000);
                }
                return true;
            }
        });
        // Mirrors the main container listener, with the roles swapped: the sub-chart gets raw
        // touches and the full crosshair, and the main chart gets the X-only line. The interval
        // test still reads the main chart, whose interval onChartDataReady keeps equal to the
        // sub-chart's.
        this.subChartContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (ChinaQuoteChartController.this.gestureDetector.onTouchEvent(event) || ChinaQuoteChartController.this.scaleDetector.onTouchEvent(event)) {
                    if (ChinaQuoteChartController.this.mainChartView.getInterval() != CombinedChart.Interval.MIN_HOUR) {
                        ChinaQuoteChartController.this.subChartView.onTouchChart(event);
                    }
                    ChinaQuoteChartController.this.mainChartView.updateLatestValue(Math.max(0, ChinaQuoteChartController.this.mainChartView.toScreenX(event.getX())), Float.NaN, ContextCompat.getColor(ChinaQuoteChartController.this.mainChartContainer.getContext(), R.color.cms_common_text_color_gray), 0.0f, false, true);
                    ChinaQuoteChartController.this.subChartView.updateLatestValue(Math.max(0, ChinaQuoteChartController.this.subChartView.toScreenX(event.getX())), Double.valueOf(ChinaQuoteChartController.this.subChartView.toScreenY(event.getY())).floatValue(), ContextCompat.getColor(ChinaQuoteChartController.this.mainChartContainer.getContext(), R.color.cms_common_text_color_gray), 0.0f, true, true);
                    ChinaQuoteChartController.this.uiHandler.removeCallbacks(ChinaQuoteChartController.this.hideCrosshairRunnable);
                    ChinaQuoteChartController.this.uiHandler.postDelayed(ChinaQuoteChartController.this.hideCrosshairRunnable, 2000);
                }
                return true;
            }
        });
        this.chartWebView.getSettings().setJavaScriptEnabled(true);
        // Every load, including the minute refresh, fetches a fresh chart.
        this.chartWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.chartWebView.getSettings().setDatabaseEnabled(true);
        this.chartWebView.getSettings().setLoadWithOverviewMode(true);
        this.chartWebView.getSettings().setUseWideViewPort(true);
        this.chartWebView.getSettings().setDefaultTextEncodingName("utf-8");
        this.chartWebView.getSettings().setSupportZoom(false);
        this.chartWebView.getSettings().setSavePassword(false);
        // An empty WebViewClient keeps page navigation inside this WebView instead of handing URLs
        // to another app.
        this.chartWebView.setWebViewClient(new WebViewClient() {
        });
        this.chartWebView.setWebChromeClient(new WebChromeClient());
        this.chartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChinaQuoteChartController.this.hideTooltip();
                // Returning false leaves the touch to the WebView, so the page still receives it.
                return false;
            }
        });
        // Runs after layout, so the measured size is real; the WebView is then hidden until a
        // WebView period is shown. The size is taken only here, so later layout changes do not
        // reach the chart URL.
        this.chartWebView.post(new Runnable() {
            @Override
            public void run() {
                ChinaQuoteChartController.this.chartHeight = ChinaQuoteChartController.this.chartWebView.getMeasuredHeight();
                ChinaQuoteChartController.this.chartWidth = ChinaQuoteChartController.this.chartWebView.getMeasuredWidth();
                ChinaQuoteChartController.this.chartWebView.setVisibility(View.GONE);
                Util.logInfo(ChinaQuoteChartController.TAG, "[Webview] width: " + ChinaQuoteChartController.this.chartWidth + " ;height:" + ChinaQuoteChartController.this.chartHeight);
            }
        });
        // Built once and reused. onClick creates a ToolTipView from it on the first tap and
        // afterwards only toggles that view's visibility.
        this.tooltipView = new ToolTip().withColor(ContextCompat.getColor(containerParent.getContext(), R.color.market_button_color_selected)).withContentView(this.popupView).withoutShadow();
    }

    /**
     * Clears every selection, then marks the current period's view. Each minute period marks both
     * its popup item and the minOptView entry point.
     */
    private void updatePeriodSelection() {
        this.minHrView.setSelected(false);
        this.dailyView.setSelected(false);
        this.dailyKView.setSelected(false);
        this.weeklyKView.setSelected(false);
        this.monthlyKView.setSelected(false);
        this.minOptView.setSelected(false);
        this.min1View.setSelected(false);
        this.min3View.setSelected(false);
        this.min5View.setSelected(false);
        this.min10View.setSelected(false);
        this.min30View.setSelected(false);
        switch (this.period) {
            case DAILYK:
                this.dailyKView.setSelected(true);
                return;
            case WEEKLYK:
                this.weeklyKView.setSelected(true);
                return;
            case MONTHLYK:
                this.monthlyKView.setSelected(true);
                return;
            case MIN:
                this.minHrView.setSelected(true);
                return;
            case _5D:
                this.dailyView.setSelected(true);
                return;
            case _1MINK:
                this.minOptView.setSelected(true);
                this.min1View.setSelected(true);
                return;
            case _3MINK:
                this.minOptView.setSelected(true);
                this.min3View.setSelected(true);
                return;
            case _5MINK:
                this.minOptView.setSelected(true);
                this.min5View.setSelected(true);
                return;
            case _10MINK:
                this.minOptView.setSelected(true);
                this.min10View.setSelected(true);
                return;
            case _30MINK:
                this.minOptView.setSelected(true);
                this.min30View.setSelected(true);
                return;
            default:
                return;
        }
    }

    /**
     * query, onPause and onChartDataReady all test chartManager for null, so nulling it makes them
     * skip engine work after release.
     */
    public void release() {
        if (this.chartManager != null) {
            this.chartManager.cancel();
            this.chartManager = null;
        }
        this.stockModel = null;
        this.symbol = null;
    }

    public ChartEngine getChartManager() {
        return this.chartManager;
    }

    /**
     * Hides the spinner and shows either the two native chart containers or the WebView, chosen
     * only by period. It runs on every period change and when data arrives.
     */
    public void showChartPanes() {
        this.progressBar.setVisibility(View.GONE);
        switch (this.period) {
            case MIN:
            case _5D:
                this.mainChartContainer.setVisibility(View.VISIBLE);
                this.subChartContainer.setVisibility(View.VISIBLE);
                this.chartWebView.setVisibility(View.GONE);
                return;
            default:
                this.mainChartContainer.setVisibility(View.GONE);
                this.subChartContainer.setVisibility(View.GONE);
                this.chartWebView.setVisibility(View.VISIBLE);
                return;
        }
    }

    /**
     * Stops both refresh sources: the engine's updates, when the engine is running, and any
     * pending WebView refresh. Nothing here restarts them; a new query or period click does.
     */
    public void onPause() {
        if (this.chartManager != null && this.chartManager.isRunning()) {
            this.chartManager.pause();
        }
        this.chartHandler.removeCallbacks(this.refreshRunnable);
    }

    /**
     * Turns the code into its decimal string. A code of 0 gives "0", which query treats as no
     * stock.
     */
    public void queryByCode(int iCode) {
        query("" + iCode);
    }

    public void query(String input) {
        // An input of "0", ignoring surrounding spaces, only reveals the panes for the current
        // period and leaves symbol unchanged.
        if (input.trim().equals("0")) {
            showChartPanes();
            return;
        }
        if (this.chartManager != null) {
            // The engine formats the raw input, and the suffix of the formatted symbol decides the
            // exchange type. For example, a symbol ending in SZ reads marketInfo.sz, and only type
            // 3 selects LIVEUPDATE.
            this.symbol = this.chartManager.formatSymbol(input);
            this.chartManager.setUpdateMode(getExchangeType(this.symbol) == 3 ? Criteria.UpdateMode.LIVEUPDATE : Criteria.UpdateMode.SNAPSHOT);
            Util.logWarning(TAG, "[query] symbol input: " + input + " ;after format: " + this.symbol);
            switch (this.period) {
                case MIN:
                case _5D:
                    // Cache and selection are cleared before the request, so the native charts do
                    // not mix data from the previous symbol.
                    this.chartManager.clearCache();
                    this.mainChartView.clearSelection();
                    this.chartManager.requestData(this.symbol);
                    return;
                default:
                    reloadChart();
                    return;
            }
        }
    }

    /**
     * Type 3 symbols go through refreshRunnable, which keeps reloading for minute periods. Other
     * symbols load the URL once.
     */
    private void reloadChart() {
        if (getExchangeType(this.symbol) == 3) {
            this.chartHandler.removeCallbacks(this.refreshRunnable);
            this.chartHandler.post(this.refreshRunnable);
            return;
        }
        this.chartWebView.loadUrl(getChartUrl());
    }

    /**
     * Each WebView period maps to a fixed code for the p parameter. MIN and _5D fall to the blank
     * page because they are drawn natively.
     */
    private String getChartUrl() {
        switch (this.period) {
            case DAILYK:
                return buildChartUrl(53);
            case WEEKLYK:
                return buildChartUrl(59);
            case MONTHLYK:
                return buildChartUrl(62);
            case _1MINK:
                return buildChartUrl(1);
            case _3MINK:
                return buildChartUrl(9);
            case _5MINK:
                return buildChartUrl(14);
            case _10MINK:
                return buildChartUrl(18);
            case _30MINK:
                return buildChartUrl(21);
            default:
                return "about:blank;";
        }
    }

    /**
     * The query carries the symbol, the script code and the measured WebView size; r is true
     * whenever the exchange type is non-zero. For example, with chartHeight 400, chartWidth 720
     * and type 0 the string ends in chartheight=400&chartwidth=720&vol=1&t=1&ds=AA&r=false before
     * NetUtil.localUrl processes it.
     */
    private String buildChartUrl(int scriptCode) {
        StringBuilder url = new StringBuilder();
        url.append("http://charts.example:8080/iChart2/chartgen");
        url.append("?sid=");
        url.append(this.symbol);
        url.append("&p=");
        url.append(scriptCode);
        url.append("&s0=KVOL");
        url.append("&chartheight=");
        url.append(this.chartHeight);
        url.append("&chartwidth=");
        url.append(this.chartWidth);
        url.append("&vol=1&t=1&ds=AA");
        url.append("&r=");
        url.append(getExchangeType(this.symbol) != 0);
        Util.logInfo(TAG, "[fillChartUrl] Tab: " + this.period + " ;url: " + url.toString());
        return NetUtil.localUrl(url.toString());
    }

    /**
     * Suffixes are tested in the order HK, SZ, SH. A null symbol and any other suffix both fall
     * back to the hk value, so "1.HK" and "1" give the same type.
     */
    private int getExchangeType(String symbol) {
        if (symbol == null || symbol.endsWith("HK")) {
            return this.marketInfo.hk;
        }
        if (symbol.endsWith("SZ")) {
            return this.marketInfo.sz;
        }
        if (symbol.endsWith("SH")) {
            return this.marketInfo.sh;
        }
        return this.marketInfo.hk;
    }

    /**
     * Replaces the whole object, so later queries and reloads use the new types. Note the argument
     * order hk, sh, sz.
     */
    public void setMarketInfo(int hk, int sh, int sz) {
        this.marketInfo = new MarketInfo(hk, sh, sz);
    }

    /**
     * Only the first non-null value is kept; later calls are ignored while a table is held.
     */
    public void setSpreadInfo(SpreadInfo spreadInfo) {
        if (this.spreadInfo == null) {
            Util.logWarning(TAG, "[setSpreadInfo]");
            this.spreadInfo = spreadInfo;
        }
    }

    /**
     * Keeps the model for the next MIN selection and redraws the queue now. On any other period
     * the queue is just hidden.
     */
    public void setStockModel(MarketStatusIntent model) {
        this.stockModel = model;
        updateBidAskQueue(model);
    }

    /**
     * The queue is shown only on MIN with a positive depth. A null model, a zero depth or any
     * other period hides the whole bid/ask container.
     */
    private void updateBidAskQueue(MarketStatusIntent model) {
        if (model == null) {
            Util.logMessage(TAG, "[setBidAskQueue] stock model is null");
            this.bidAskQueueContainer.setVisibility(View.GONE);
            return;
        }
        switch (this.period) {
            case MIN:
                int depth = getValidDepth(model);
                if (depth == 0) {
                    this.bidAskQueueContainer.setVisibility(View.GONE);
                    Util.logInfo(TAG, "[setBidAskQueue] no bid ask queue data found. SpreadInfo isNull=" + (this.spreadInfo == null));
                    return;
                }
                this.bidAskQueueContainer.setVisibility(View.VISIBLE);
                // Rows are inflated only the first time. On later calls the depth passed here has
                // no effect, because the container tags are already set.
                buildBidAskQueueView(this.bidQueueContainer, this.askQueueContainer, depth);
                fillBidAskQueue(true, this.bidQueueContainer, bidPriceKeys, bidVolumeKeys, model);
                fillBidAskQueue(false, this.askQueueContainer, askPriceKeys, askVolumeKeys, model);
                Util.logInfo(TAG, "[setBidAskQueue] bid ask queue data filled");
                return;
            default:
                this.bidAskQueueContainer.setVisibility(View.GONE);
                return;
        }
    }

    /**
     * With both share queues and a spread table, the depth comes from the valid_depth extra,
     * defaulting to 0. Otherwise it counts consecutive bid price keys from the best level and
     * stops at the first gap: levels 1 to 3 present with level 4 missing gives 3, and all five
     * present gives 5.
     */
    private int getValidDepth(MarketStatusIntent model) {
        if (model == null) {
            return 0;
        }
        if (model.hasExtra("bid_shares_queue") && model.hasExtra("ask_shares_queue") && this.spreadInfo != null) {
            Util.logWarning(TAG, "[checkDepth] Found bid ask vol queue and spread info");
            return model.getIntExtra("valid_depth", 0);
        }
        int i = 0;
        while (i < bidPriceKeys.length) {
            if (!model.hasExtra(bidPriceKeys[i])) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Sets the text on each existing row and adds the rows only while the container is still
     * empty, so the first call attaches the views and later calls just update them. Nothing
     * happens until buildBidAskQueueView has set the tag.
     */
    private void fillBidAskQueue(boolean bidTab, ViewGroup container, String[] priceKeys, String[] volumeKeys, MarketStatusIntent model) {
        if (container.getTag() == null || model == null) {
            return;
        }
        QueueHolder holder = (QueueHolder) container.getTag();
        boolean doAdd = container.getChildCount() == 0;
        QueueRowHolder row;
        // This path needs only the two queue extras. Volumes come from the share queue and prices
        // from computeQueueValues, starting at the bid or ask extra.
        if (model.hasExtra("bid_shares_queue") && model.hasExtra("ask_shares_queue")) {
            // Queue prices are stepped out from the best bid/ask using the spread table
            float[] volumeArray = model.getFloatArrayExtra(bidTab ? "bid_shares_queue" : "ask_shares_queue");
            float[] values = computeQueueValues(bidTab, volumeArray.length, model.getFloatExtra(bidTab ? "bid" : "ask", 0.0f), model);
            // More than five rows switch to the smaller text and padding dimens, so a deeper queue
            // fits.
            float textSize = container.getResources().getDimension(holder.rows.length > 5 ? R.dimen.dynamic_chart_bid_ask_queue_small_text_size : R.dimen.dynamic_chart_bid_ask_queue_text_size);
            int padding = container.getResources().getDimensionPixelSize(holder.rows.length > 5 ? R.dimen.dynamic_chart_bid_ask_queue_small_padding : R.dimen.dynamic_chart_bid_ask_queue_padding);
            for (int i = 0; i < holder.rows.length; i++) {
                row = (QueueRowHolder) holder.rows[i].getTag();
                // The level label is 1-based: row index 0 shows level 1.
                row.depthText.setText(row.depthText.getContext().getString(bidTab ? R.string.chart_bid_ask_queue_bid_depth : R.string.chart_bid_ask_queue_ask_depth, new Object[]{i + 1}));
                row.priceText.setText(Util.formatNumberSigned(values[i], 1, true, -1));
                row.volumeText.setText(Util.formatMoneyLocalized(volumeArray[i], true, 2, row.volumeText.getContext()));
                row.setTextSizeAll(textSize).setVerticalPadding(padding);
                if (doAdd) {
                    container.addView(holder.rows[i]);
                }
            }
            return;
        }
        // The fallback path reads fixed per-level extras by key, shows a missing extra as 0, and
        // always uses the regular text size and padding.
        for (int i = 0; i < holder.rows.length; i++) {
            row = (QueueRowHolder) holder.rows[i].getTag();
            row.depthText.setText(row.depthText.getContext().getString(bidTab ? R.string.chart_bid_ask_queue_bid_depth : R.string.chart_bid_ask_queue_ask_depth, new Object[]{i + 1}));
            row.priceText.setText(Util.formatNumberSigned(model.getFloatExtra(priceKeys[i], 0.0f), 1, true, -1));
            row.volumeText.setText(Util.formatMoneyLocalized(model.getLongExtra(volumeKeys[i], 0L), true, 2, row.volumeText.getContext()));
            row.setTextSizeAll(container.getResources().getDimension(R.dimen.dynamic_chart_bid_ask_queue_text_size)).setVerticalPadding(container.getResources().getDimensionPixelSize(R.dimen.dynamic_chart_bid_ask_queue_padding));
            if (doAdd) {
                container.addView(holder.rows[i]);
            }
        }
    }

    /**
     * Inflates validDepth rows per side and stores them as tags. If either container already has a
     * tag nothing is rebuilt, so the first call fixes the depth.
     */
    private void buildBidAskQueueView(ViewGroup bidContainer, ViewGroup askContainer, int validDepth) {
        if (bidContainer == null || askContainer == null) {
            Util.logMessage(TAG, "[buildBidAskQueueView] Container View CANNOT be NULL");
        } else if (bidContainer.getTag() == null || askContainer.getTag() == null) {
            View[] bidRows = new View[validDepth];
            View[] askRows = new View[validDepth];
            for (int i = 0; i < validDepth; i++) {
                bidRows[i] = LayoutInflater.from(bidContainer.getContext()).inflate(R.layout.view_china_quote_bid_ask_queue, bidContainer, false);
                bidRows[i].setTag(new QueueRowHolder(bidRows[i]));
                askRows[i] = LayoutInflater.from(askContainer.getContext()).inflate(R.layout.view_china_quote_bid_ask_queue, askContainer, false);
                askRows[i].setTag(new QueueRowHolder(askRows[i]));
            }
            bidContainer.setTag(new QueueHolder(bidRows));
            askContainer.setTag(new QueueHolder(askRows));
        } else {
            Util.logTrace(TAG, "[buildBidAskQueueView] view holder found... Pass inflating new view");
        }
    }

    /**
     * Returns 0 when any input or the special_stocks list is missing. The reference price goes
     * into the bid or ask slot by side, with 0 in the other slot, and only the matching half of
     * the result is returned.
     */
    public static float getSpreadValue(boolean bid, SpreadInfo spreadInfo, MarketStatusIntent model, float ref) {
        if (spreadInfo == null || model == null || !spreadInfo.hasExtra("special_stocks")) {
            return 0.0f;
        }
        float[] spreadArray = computeSpreadRange(spreadInfo, model.getIntExtra("code", 0), bid ? ref : 0.0f, bid ? 0.0f : ref);
        if (bid) {
            return spreadArray[0];
        }
        return spreadArray[1];
    }

    /**
     * Starts from the best price and adds one spread step per level, down for bids and up for
     * asks; each step is looked up at the previous level's price. For example, an ask of 10.00
     * with a 0.02 step gives 10.00, 10.02, 10.04. A zero spread repeats the same price.
     */
    public float[] computeQueueValues(boolean bidTab, int validDepth, float refValue, MarketStatusIntent model) {
        float[] data = new float[validDepth];
        data[0] = refValue;
        for (int i = 1; i < data.length; i++) {
            data[i] = data[i - 1] + (bidTab ? -1.0f : 1.0f) * getSpreadValue(bidTab, this.spreadInfo, model, data[i - 1]);
        }
        return data;
    }

    // Returns the bid and ask spread for the given prices, taken from the spread step table
    public static float[] computeSpreadRange(SpreadInfo spreadInfo, int iCode, float valueBid, float valueAsk) {
        // Returns null when there is no special_stocks list. getSpreadValue tests the same
        // condition first, so it never indexes a null result.
        if (spreadInfo == null || !spreadInfo.hasExtra("special_stocks")) {
            return null;
        }
        // Codes on the special list get a flat 0.05 spread on both sides and skip the table.
        if (spreadInfo.getIntegerArrayListExtra("special_stocks").contains(Integer.valueOf(iCode))) {
            return new float[]{0.05f, 0.05f};
        }
        float spreadBid = 0.0f;
        float spreadAsk = 0.0f;
        float[] stepArray = spreadInfo.getFloatArrayExtra("spread_step");
        float[] priceArray = spreadInfo.getFloatArrayExtra("spread_price");
        // Walks the thresholds from the last index down and stops once both spreads are non-zero;
        // a bid needs a price strictly above a threshold, an ask at or above it. A match at index
        // i takes priceArray[i + 1], or priceArray[i] at the last index, so priceArray needs at
        // least as many entries as stepArray. With steps {0, 10, 20} and prices {a, b, c}: ask 15
        // matches i = 1 and gets c, ask 20 gets c, bid 10 matches i = 0 and gets b.
        int i = stepArray.length - 1;
        while (i >= 0 && (spreadBid == 0.0f || spreadAsk == 0.0f)) {
            if (spreadBid == 0.0f && valueBid > stepArray[i]) {
                spreadBid = priceArray[i < stepArray.length - 1 ? i + 1 : i];
            }
            if (spreadAsk == 0.0f && valueAsk >= stepArray[i]) {
                spreadAsk = priceArray[i < stepArray.length - 1 ? i + 1 : i];
            }
            i--;
        }
        return new float[]{spreadBid, spreadAsk};
    }

    /**
     * Shows only the spinner; showChartPanes undoes it. setChartTimeframe calls it only when a
     * symbol is set.
     */
    public void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.mainChartContainer.setVisibility(View.GONE);
        this.subChartContainer.setVisibility(View.GONE);
        this.chartWebView.setVisibility(View.GONE);
    }

    @Override
    public void onChartDataReady() {
        if (this.chartManager != null && !this.chartManager.isBusy()) {
            showChartPanes();
            StockChartInfo data = this.chartManager.getChartData(this.symbol);
            if (data == null) {
                Util.logMessage(TAG, "[onChartDataReady] No Chart Data Found : " + this.symbol);
                return;
            }
            Util.logWarning(TAG, "[onChartDataReady] no of ticks: " + data.getRecordCount());
            this.mainChartView.selectFirstSeries();
            this.subChartView.selectFirstSeries();
            // MIN_HOUR and a NaN previous close are the defaults. MIN keeps MIN_HOUR and sets the
            // previous close; _5D switches to 1-minute spacing with no previous close.
            CombinedChart.Interval interval = CombinedChart.Interval.MIN_HOUR;
            double dPrevClose = Double.NaN;
            switch (this.period) {
                case MIN:
                    dPrevClose = data.getPrevClose();
                    this.mainChartView.setIndicators(new String[]{"FilledLine"}, IndicatorChart.OverlayType.AVG, CombinedChart.DEFAULT_AVG_PARAM);
                    this.mainChartView.rebuildSeries(this.mainChartContainer.getContext(), 1);
                    break;
                case _5D:
                    interval = CombinedChart.Interval._1MIN;
                    this.mainChartView.setIndicators(new String[]{"FilledLine"}, IndicatorChart.OverlayType.AVG, CombinedChart.DEFAULT_AVG_PARAM);
                    this.mainChartView.rebuildSeries(this.mainChartContainer.getContext(), 1);
                    break;
            }
            // Both charts get the same interval and time series, so their X positions line up for
            // the shared crosshair and range.
            this.mainChartView.setInterval(interval);
            this.mainChartView.setXData(data.getTimeSeries());
            this.mainChartView.setYData(data.getCloseSeries());
            this.mainChartView.setPreClose(dPrevClose);
            this.mainChartView.setData(this.mainChartContainer.getContext(), data);
            this.mainChartView.refreshChart();
            this.subChartView.setInterval(interval);
            this.subChartView.setXData(data.getTimeSeries());
            this.subChartView.setData(this.subChartContainer.getContext(), data);
            this.subChartView.refreshChart();
        }
    }

    @Override
    public void onChartTick(int master, double xNew, double xRange, String message) {
    }

    @Override
    public void onChartRangeChanged(int master, double xMin, double xMax, String message) {
        // Handles only finite ranges reported for master 0 or below. It clamps the window to the
        // data and the indicator period, keeping its width where it can, then pushes the same
        // bounds to both charts.
        if (!Double.isNaN(xMax) && !Double.isNaN(xMin) && master <= 0) {
            this.mainChartView.updateEnoughSpace();
            double minPeriod = this.mainChartView.getIndicatorPeriod();
            this.mainChartView.setSelection(xMin, xMax);
            // Panning locks when xMax is within 5% of the indicator period; for example, with a
            // period of 20, an xMax of 21 gives 19.95 and locks. If the engine is not ready,
            // panning is unlocked again and the floor drops to 0.
            if (xMax * 0.95d <= minPeriod) {
                this.mainChartView.lockPan();
                if (!this.chartManager.isReady()) {
                    this.mainChartView.unlockPan();
                    minPeriod = 0.0d;
                }
            }
            // For example, dataCount 100, minPeriod 20, xMin 110 and xMax 60 give gap 50 and
            // tempMax 99.5; xMin becomes 99.5 and xMax becomes max(19.5, 49.5) = 49.5.
            double gap = xMin - xMax;
            // At least 6 data slots are assumed, so a short series still gets a window up to 5.5.
            int dataCount = Math.max(6, this.mainChartView.getDataCount());
            double tempMax = ((double) dataCount) - 0.5d;
            if (xMin > tempMax) {
                xMin = tempMax;
                xMax = Math.max(minPeriod - 0.5d, xMin - gap);
            }
            // The other end works the same way: with minPeriod 20, xMax 10 and xMin 60 (gap 50),
            // xMax becomes 19.5 and xMin becomes min(tempMax, 69.5).
            if (xMax < minPeriod - 0.5d) {
                xMax = minPeriod - 0.5d;
                xMin = Math.min(tempMax, gap + xMax);
            }
            // Series 0 and 1 of the main chart get the same bounds. The int casts truncate, so
            // 99.5 becomes 99, before the range is computed and the sub-chart loads it.
            this.mainChartView.setMinValueAt(xMin, 0);
            this.mainChartView.setMaxValueAt(xMax, 0);
            this.mainChartView.setMinValueAt(xMin, 1);
            this.mainChartView.setMaxValueAt(xMax, 1);
            this.mainChartView.calculateRange((int) xMin, (int) xMax);
            this.mainChartView.invalidateChart();
            this.subChartView.setMinValue(xMin);
            this.subChartView.setMaxValue(xMax);
            this.subChartView.loadRange((int) xMin, (int) xMax);
            this.subChartView.invalidateChart();
        }
    }

    @Override
    public void onClick(View v) {
        // Each period case sets period first, because showChartPanes, updatePeriodSelection, the
        // load and updateBidAskQueue all read it. WebView periods call reloadChart, while MIN and
        // _5D go through setChartTimeframe.
        switch (v.getId()) {
            // The minute options do not call hideTooltip, so the popup stays open after a pick.
            case R.id.text_view_min_opt_1min:
                this.period = ChartPeriod._1MINK;
                showChartPanes();
                updatePeriodSelection();
                reloadChart();
                // Passing null hides the queue; only the MIN case passes a model.
                updateBidAskQueue(null);
                return;
            case R.id.text_view_min_opt_3min:
                this.period = ChartPeriod._3MINK;
                showChartPanes();
                updatePeriodSelection();
                reloadChart();
                updateBidAskQueue(null);
                return;
            case R.id.text_view_min_opt_5min:
                this.period = ChartPeriod._5MINK;
                showChartPanes();
                updatePeriodSelection();
                reloadChart();
                updateBidAskQueue(null);
                return;
            case R.id.text_view_min_opt_10min:
                this.period = ChartPeriod._10MINK;
                showChartPanes();
                updatePeriodSelection();
                reloadChart();
                updateBidAskQueue(null);
                return;
            case R.id.text_view_min_opt_30min:
                this.period = ChartPeriod._30MINK;
                showChartPanes();
                updatePeriodSelection();
                reloadChart();
                updateBidAskQueue(null);
                return;
            case R.id.text_view_min_opt:
                // The first tap creates the ToolTipView and moves it below the button by the
                // button's height. Later taps toggle that same instance, so it is positioned only
                // once.
                if (this.tooltip == null) {
                    this.tooltip = this.tooltipLayout.showToolTipForView(this.tooltipView, v);
                    this.tooltip.setY(this.tooltip.getY() + v.getHeight());
                    this.tooltip.setOnClickListener(null);
                    return;
                } else if (this.tooltip.getVisibility() != View.VISIBLE) {
                    this.tooltip.setVisibility(View.VISIBLE);
                    return;
                } else {
                    hideTooltip();
                    return;
                }
            case R.id.text_view_min_hr:
                hideTooltip();
                this.period = ChartPeriod.MIN;
                showChartPanes();
                updatePeriodSelection();
                // MIN uses engine period 1, the same value the constructor sets.
                setChartTimeframe(1);
                // Returning to MIN redraws the queue from the model stored by the last
                // setStockModel.
                updateBidAskQueue(this.stockModel);
                return;
            case R.id.text_view_daily:
                hideTooltip();
                this.period = ChartPeriod._5D;
                showChartPanes();
                updatePeriodSelection();
                setChartTimeframe(26);
                updateBidAskQueue(null);
                return;
            case R.id.text_view_daily_k:
                hideTooltip();
                this.period = ChartPeriod.DAILYK;
                showChartPanes();
                updatePeriodSelection();
                reloadChart();
                updateBidAskQueue(null);
                return;
            case R.id.text_view_monthly_k:
                hideTooltip();
                this.period = ChartPeriod.MONTHLYK;
                showChartPanes();
                updatePeriodSelection();
                reloadChart();
                updateBidAskQueue(null);
                return;
            case R.id.text_view_weekly_k:
                hideTooltip();
                this.period = ChartPeriod.WEEKLYK;
                showChartPanes();
                updatePeriodSelection();
                reloadChart();
                updateBidAskQueue(null);
                return;
            default:
                return;
        }
    }

    /**
     * Changes the engine period and drops cached data and the chart selection. It requests data
     * and shows the spinner only if a symbol has been queried; before the first query it only
     * prepares the engine. The spinner stays until onChartDataReady calls showChartPanes.
     */
    public void setChartTimeframe(int interval) {
        this.chartManager.setPeriod(interval);
        this.chartManager.clearCache();
        this.mainChartView.clearSelection();
        if (this.symbol != null) {
            this.chartManager.requestData(this.symbol);
            showProgress();
        }
    }

    /**
     * Hides rather than removes the tooltip, so the next minOptView tap can show the same view
     * again.
     */
    private void hideTooltip() {
        if (this.tooltip != null) {
            this.tooltip.setVisibility(View.GONE);
        }
    }
}
