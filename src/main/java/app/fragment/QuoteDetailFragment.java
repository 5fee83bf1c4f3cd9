/*
 * Shows the detailed quote of one stock code inside a BounceListView, switching between an HK
 * layout and a non-HK layout held in hkMarket; the list header carries the quote rows and the
 * footer carries two WebViews. onPreCreateView picks the market and currentCode from saved
 * settings and arguments, createView inflates the header and footer once, bindListeners wires
 * them, and onResume calls loadQuote, which sends a quote request through MainActivity. onResponse
 * takes the answer, records the code in the search history and page stack, sends a follow-up
 * request, and passes the MarketStatusIntent to loadStock. loadStock keeps that quote as dataStore
 * and fills every header view by device type and market id. loadStock and loadBinaryData then ask
 * ChartController for chart data, and chartRetryTask repeats that request every 5000 ms until the
 * controller's refresh callback sets chartLoaded, while backStack lets Back return to the code
 * shown before a market switch.
 */
package app.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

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
import app.download.AbstractDownloadTask;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Acts as its own listener: clicks, touches, list item clicks and picker selections from
 * StockInputDialogFragment all come back to methods of this class, which dispatch on the view id
 * or on the event number. BaseFragment supplies the request helpers used here (getRequest,
 * canRequest, createRequest, onResponse), the dialog field, liveEnabled and className.
 */
public class QuoteDetailFragment extends BaseFragment implements View.OnClickListener,
        StockInputDialogFragment.SelectionListener, View.OnTouchListener, AdapterView.OnItemClickListener {


    /**
     * Formats the parsed short-sell time as a two-digit day, a slash and a two-digit month. Only
     * the tablet ETF and tablet HK stock branches of loadStock use it.
     */
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    /**
     * Thirteen row label ids. createView looks each one up into bidAskValueViews at the same
     * index, and setFieldNames fills those views from a string array by that index, so every
     * field-name array must have at least 13 entries.
     */
    private static final int[] quoteFieldIds = new int[] {
        R.id.text_view_quote_field_1, R.id.text_view_quote_field_2, R.id.text_view_quote_field_3,
        R.id.text_view_quote_field_4, R.id.text_view_quote_field_5, R.id.text_view_quote_field_6,
        R.id.text_view_quote_field_7, R.id.text_view_quote_field_8, R.id.text_view_quote_field_9,
        R.id.text_view_quote_field_10, R.id.text_view_quote_field_11, R.id.text_view_quote_field_12,
        R.id.text_view_quote_field_13
    };
    /**
     * Thirteen row value ids, looked up into detailViews at the same index in createView.
     * loadStock writes row values by fixed index and applyTextSizes reads valueOffsets[0] to [12],
     * so this order is the row order on screen and the length must stay 13.
     */
    private static final int[] quoteValueIds = new int[] {
        R.id.text_view_quote_value_1, R.id.text_view_quote_value_2, R.id.text_view_quote_value_3,
        R.id.text_view_quote_value_4, R.id.text_view_quote_value_5, R.id.text_view_quote_value_6,
        R.id.text_view_quote_value_7, R.id.text_view_quote_value_8, R.id.text_view_quote_value_9,
        R.id.text_view_quote_value_10, R.id.text_view_quote_value_11, R.id.text_view_quote_value_12,
        R.id.text_view_quote_value_13
    };

    /**
     * Bid price ids for five order-book levels, with index 0 as the best level. updateOrderBook
     * writes indexes 0 to 4 by hand, so this array and the three after it must each keep five
     * entries.
     */
    private static final int[] bidPriceIds = {
        R.id.text_view_bid_price_1, R.id.text_view_bid_price_2, R.id.text_view_bid_price_3,
        R.id.text_view_bid_price_4, R.id.text_view_bid_price_5
    };
    /**
     * Bid lot ids. createView looks them up into bidLotValueViews, and the length of that array
     * bounds the SZ-clearing loop in updateOrderBook.
     */
    private static final int[] bidLotIds = {
        R.id.text_view_bid_lot_1, R.id.text_view_bid_lot_2, R.id.text_view_bid_lot_3,
        R.id.text_view_bid_lot_4, R.id.text_view_bid_lot_5
    };
    private static final int[] askPriceIds = {
        R.id.text_view_ask_price_1, R.id.text_view_ask_price_2, R.id.text_view_ask_price_3,
        R.id.text_view_ask_price_4, R.id.text_view_ask_price_5
    };
    /**
     * Ask lot ids. createView looks them up twice, into askLotValueViews and into askLotViews, so
     * both arrays hold the same views.
     */
    private static final int[] askLotIds = {
        R.id.text_view_ask_lot_1, R.id.text_view_ask_lot_2, R.id.text_view_ask_lot_3,
        R.id.text_view_ask_lot_4, R.id.text_view_ask_lot_5
    };
    /**
     * Six label ids for the bid/ask side panel. createView looks them up into bidAskLabelViews,
     * and setFieldNames fills those views only for the non-HK market.
     */
    private static final int[] bidAskFieldIds = {
        R.id.text_view_bid_ask_field_1, R.id.text_view_bid_ask_field_2, R.id.text_view_bid_ask_field_3,
        R.id.text_view_bid_ask_field_4, R.id.text_view_bid_ask_field_5, R.id.text_view_bid_ask_field_6
    };
    /**
     * Six value ids for the bid/ask side panel, looked up into bidAskFieldViews. Only the non-HK
     * branches of loadStock write them, at indexes 0 to 5.
     */
    private static final int[] bidAskValueIds = {
            R.id.text_view_bid_ask_value_1, R.id.text_view_bid_ask_value_2, R.id.text_view_bid_ask_value_3,
            R.id.text_view_bid_ask_value_4, R.id.text_view_bid_ask_value_5, R.id.text_view_bid_ask_value_6
    };

    /**
     * Names the header section that was touched. onTouch stores the value in activeSection before
     * passing the event to gestureDetector, and the detector's single-tap handler switches on it.
     * LIST has no tap action there.
     */
    private enum LayoutMode {
        CHART,
        LIST,
        BID_ASK_QUOTE,
        LAST_UPDATE
    }

    /**
     * Header text views. Those assigned in createView come from listHeaderView, so they can be
     * used only after createView has run once. They keep pointing at the same views when the
     * fragment's view is rebuilt, because the header is inflated only once.
     */
    private TextView descriptionView, highText, prevCloseView, lotSizeView, mktCapValueView,
            avgPriceText, quoteTab, currentPriceText, inputText, changeText, dividendHeaderText, switchButtonText,
            volumeText, weekRangeBadge, lowText, lastLabel, currencyText, nameText, symbolText, turnoverText,
            openText, prevCloseText, peRatioText, yieldText, updateTimeText, marketStatusText, bidAskTitleText;
    private ImageView changeArrow, stockIcon, expandIcon, collapseIcon, bidAskPreviewIcon, portfolioIcon;
    /**
     * Holds the header and footer views. Its adapter is an empty ArrayAdapter, so the list shows
     * nothing but those two. Its refresh listener is this fragment.
     */
    private BounceListView quoteList;

    private View webViewProgress;
    private View headerView;
    private View edgeEffectView;

    private View bidAskLayout;
    private Button aShareButton, addButton, addPanelButton, shHkButton, hButton, refreshButton, shareButton;
    private View webViewProgress2;
    private View chartPanel, listPanel, loadingView, emptyView, footerView, lastUpdateLayout;
    private RelativeLayout chartLayout, quoteLayout, bidAskQuoteLayout;

    /**
     * Footer web views. subContentWebView takes the URL from Util.buildMoneyFlowUrl and
     * subChartWebView the one from Util.buildMiniChartUrl. loadWebPage loads each once per quote,
     * and loadQuote blanks both.
     */
    private WebView subContentWebView, subChartWebView;

    private ArrayAdapter<String> listAdapter;

    private LayoutMode layoutMode;
    private TextView[] quoteFieldViews, quoteValueViews, bidPriceViews, bidLotViews, askPriceViews, askLotViews,
            bidAskFieldViews, bidAskValueViews;

    private View[] pageIndicators;
    private TextView pagerIndicatorText;

    /**
     * Codes to return to with the Back key, newest at index 0. onCodeSelected clears the list and
     * pushes a code only when the market kind changes. A tap on the underlying symbol also pushes
     * a code, and onKeyEvent pops index 0.
     */
    private ArrayList<Integer> backStack;
    /**
     * currentPage holds the underlying code parsed in the warrant branches of loadStock, and 0
     * otherwise. lastCode holds the code of a related listing, negated for SZ. currentCode is the
     * code on screen.
     */
    private int currentPage, lastCode, stackPointer, currentCode;
    private float lastTouchX;

    private GestureDetector gestureDetector, gestureDetector2;
    /**
     * Pixel additions for each detailViews row. computeValueOffsets builds them, and they stay
     * cached until loadQuote clears valueOffsetsComputed.
     */
    private float valueOffsets[];

    /**
     * Created on the first calculator click and reused for later ones. onPause dismisses it.
     */
    private LotPriceCalculatorDialog calculatorFragment;

    /**
     * The settings object from MainActivity.getAppSettings. It holds the search histories,
     * page_stack and user options, and changes to it are persisted through AppSettingsStore calls.
     */
    private SearchHistoryIntent intent;
    private MarketStatusIntent quoteIntent;
    private DividendRecord dividendIntent;
    private Portfolio portfolio;
    private MarketStatusIntent marketStatus;
    private AbstractDownloadTask pendingTask;
    private ChartController chartController;

    /**
     * subChartLoaded guards loadWebPage so the mini chart loads once per quote, and onResponse
     * clears it. loadStock sets isAnnounced from event_countdown, and the dividend popup uses it
     * to pick its layout.
     */
    private boolean subChartLoaded, isAnnounced;
    /**
     * The chart controller's refresh callback sets this, and every new chart load clears it.
     * chartRetryTask acts only while it is false.
     */
    private boolean chartLoaded = false;

    /**
     * Created in initViews and runs chartRetryTask. Code that posts the task must therefore run
     * after initViews.
     */
    private Handler refreshHandler;
    /**
     * Retries the chart query every 5000 ms until data arrives. It reposts itself after each
     * attempt, so the chain stops only when refresh removes it, when chartLoaded is true, or when
     * the fragment is no longer resumed or has no controller.
     */
    private Runnable chartRetryTask = new Runnable() {
        @Override
        public void run() {
            // Each condition can end the chain. onDestroyView nulls chartController and pausing
            // leaves isResumed false, so a pending run then does nothing and does not post itself
            // again.
            if (!chartLoaded && isResumed() && !isRemoving() && !isDetached() && chartController != null) {
                chartController.clear();
                if (hkMarket)
                    chartController.onSymbolChanged(null);
                else
                    chartController.onSymbolChanged("SH");
                chartController.loadCodesByIndex(currentCode);
                refreshHandler.postDelayed(QuoteDetailFragment.this.chartRetryTask, 5000L);
            }
        }
    };

    /**
     * True until onPreCreateView, loadStock or onResponse decide otherwise. It selects the request
     * codes, row layouts, page ids and chart exchange throughout the class.
     */
    private boolean hkMarket = true;
    private boolean hasPendingRefreshFlag = false;
    private boolean valueOffsetsComputed = false, isPlaying = false;

    /**
     * Shared by both footer web views. Both callbacks tell the two views apart by comparing the
     * WebView argument.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // loadQuote loads about:blank into both views to clear them. Those loads neither
            // report a URL nor hide a progress bar, so each bar stays visible until the real page
            // finishes.
            if (!url.equals("about:blank")) {
                Util.logInfo(className, "finished loading ... " + url);

                // Passes the finished URL, the saved language and the "quote" tag to
                // Util.openChartUrl. The cast requires the fragment to be attached to a
                // MainActivity.
                Util.openChartUrl((MainActivity) getActivity(), intent.getIntExtra("language", 0),
                        "quote", url);

                // The progress bar hidden depends on which WebView finished: webViewProgress for
                // the sub-content view, webViewProgress2 for the sub-chart view.
                if (view == subContentWebView)
                    webViewProgress.setVisibility(View.GONE);
                else if (view == subChartWebView) {
                    webViewProgress2.setVisibility(View.GONE);
                }
            }
        }

        // Intercepts links whose scheme is mwinner, compared without regard to case, and shows the
        // information dialog chosen by the target query parameter. Such links always return true,
        // so the WebView never loads them, even when the target matches no case. Links with any
        // other scheme return false and load normally.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Util.logInfo(className, "shouldOverrideUrlLoading: " + url);
            Uri uri = Uri.parse(url);
            if ("mwinner".equalsIgnoreCase(uri.getScheme())) {
                // A missing target becomes an empty string, because a Java switch on a null String
                // throws NullPointerException. The empty string matches no case.
                switch (uri.getQueryParameter("target") == null ? "" : uri.getQueryParameter("target")) {
                    case "info_mf":
                        // The dialog goes into the inherited dialog field with this fragment as
                        // its listener. Its confirm and cancel buttons therefore reach onClick,
                        // which dismisses it.
                        dialog = Util.buildStyledMessageDialog(getActivity(), null,
                                getString(R.string.money_flow_info), 0, Gravity.START, QuoteDetailFragment.this);
                        dialog.show();
                        break;

                    case "info_bt":
                        dialog = Util.buildStyledMessageDialog(getActivity(), null,
                                getString(R.string.block_trade_info), 0, Gravity.START, QuoteDetailFragment.this);
                        dialog.show();
                        break;
                }
                return true;
            }
            return false;
        }
    };

    private View dividendHistoryLayout;

    /**
     * Keeps the dividend popup's dot indicators and page text in step with the ViewPager. It reads
     * pageIndicators and pagerIndicatorText, which onClick fills when it builds the popup.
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
            // only the indicator of the selected page is disabled
            for (int i = pageIndicators.length - 1; i >= 0; i--) {
                pageIndicators[i].setEnabled(i != position);
            }
            // position + 1 is added as integers before the string is joined, so page index 0 of 3
            // indicators shows "1/3" rather than "01/3".
            pagerIndicatorText.setText(getString(R.string.quote_dividend_page_indicator, position + 1 + "/" + pageIndicators.length));
        }
    };


    private RelativeLayout bidContainer;

    private RelativeLayout lastUpdateContainer;
    private ImageView bubblePopupButton;
    /**
     * Positions and shows the VCM/CAS popup. createView builds it, and resetView hides and resets
     * it.
     */
    private BubblePopup anchorPositioner;

    /**
     * Value views of the thirteen quote rows, in quoteValueIds order.
     */
    private TextView[] detailViews;
    private TextView auctionText;
    private Button calculatorButton11;
    private Button calculatorButton12;

    /**
     * Extra pixels added to every size set in applyTextSizes and to the size passed when the
     * change text is fitted.
     */
    private float textSizeOffset;
    private View secondWebPanel;

    private TimeLineChart timeLineChart;
    private boolean subContentLoaded = false;

    private TextView[] valueLabelViews;
    private TextView[] bidAskLabelViews, bidLotValueViews, askLotValueViews;
    private ImageView keypadShortcutImage, keypadShortcutCover;
    private TextView priceLabel;
    /**
     * Read from the show_hkquote_animation setting. When true, createView looks up the pull-down
     * animation views, and onResume plays the animation once, then clears the flag and saves it.
     */
    private boolean hkAnimationPending;
    private View switchButtonLayout;
    private TextView periodLabelText;
    private boolean isExpanded;
    private TextView volumeView;
    private TextView turnoverView;
    private TextView qualityText;
    private TextView bidPriceView;
    private TextView askPriceView;
    private TextView extraInfoText;
    private LayoutMode displayMode;
    private TextView bidLabelText;
    private TextView askLabelText;
    /**
     * Taps on the quote and bid/ask sections switch this between 0 and 1.
     */
    private int activePanel;
    /**
     * The chart settings object from MainActivity. Stock ids are written to it and saved with
     * AppSettingsStore.saveStockIds.
     */
    private TeletextIntent quoteCache;
    /**
     * The last quote passed to loadStock, and null until the first one. Clicks, the chart refresh
     * and the calculator read it, and most of them check it for null first.
     */
    private MarketStatusIntent dataStore;
    private TextView floatingSymbolText;
    private TextView titleText;
    private ImageView chartImage;
    private ImageView arrowIcon;
    private float lastTouchY;
    private TextView quoteMethodView;
    private View dividerView;
    private TextView bidAskText;
    private View[] sectionViews;
    private LayoutMode activeSection;
    private ImageView pullDownArrow;
    private View detailPanel;
    private ImageView shareIcon;
    private TextView bidPriceText;
    private TextView bidLotText;
    private View chartProgress;
    private View listHeaderView;

    /**
     * The portfolio of the market chosen in onPreCreateView. The add-to-portfolio click changes it
     * and saves it.
     */
    private Portfolio myPortfolio;

    private View webViewContainer;

    private TextView openPriceText;

    private TextView lastUpdateView;

    private View refreshAnimLayout;

    private RelativeLayout askContainer;

    private TextView highlightView;

    private View webViewContainer2;
	private TextView highlightButton;

    /**
     * Text sizing for tablets only. Each header text gets a dimension resource plus
     * textSizeOffset, in pixels, and each quote value also gets its valueOffsets entry. Any
     * exception, for example from a view that findViewById does not find, ends the remaining steps
     * and is only printed.
     */
    private void applyTextSizes() {

        try{
        // On phones no size is changed, and valueOffsets is not computed here.
        if (!Util.isTabletDevice(getActivity())) {
            return;
        }
        // Offsets are computed once and reused; computeValueOffsets sets valueOffsetsComputed, and loadQuote
        // clears it so the next pass after a new quote measures the new text again. A null cache
        // is always recomputed.
        if(!valueOffsetsComputed || valueOffsets == null) {
            valueOffsets = computeValueOffsets();
        }

        // Read from the is_tablet string resource, which is separate from Util.isTabletDevice. It
        // only decides below whether the calculator buttons reduce the row 11 and row 12 sizes.
        final boolean isTabletGlobal = getString(R.string.is_tablet).equals("true");
        // The views are looked up through the activity, so when the header is not yet in the
        // activity's view tree this returns before any size is set.
        TextView nameTextView = (TextView) getActivity().findViewById(R.id.text_view_name);
        if(nameTextView == null){
            return;
        }
        // Sizes are in pixels: dimension plus textSizeOffset, plus the per-value offset for quote
        // values. For example, 30 + 2 + 4 gives 36 px.
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + textSizeOffset);

        TextView weeks52TextView = (TextView) getActivity().findViewById(R.id.text_view_52_weeks);
        weeks52TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_small_text_size) + textSizeOffset);

        TextView nameOrCodeTextView = (TextView) getActivity().findViewById(R.id.text_view_input);
        nameOrCodeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + textSizeOffset);

        // text size of last description
        TextView lastDescriptionTextView = (TextView) getActivity().findViewById(R.id.text_view_last_desp);
        lastDescriptionTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + textSizeOffset);

        // text size of currency
        TextView lastCurrencyTextView = (TextView) getActivity().findViewById(R.id.text_view_currency);
        lastCurrencyTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + textSizeOffset);

        // text size of remaining days and Dividend History Text
        TextView bcdWarnTextView = (TextView) getActivity().findViewById(R.id.text_view_remaining_days);
        bcdWarnTextView
                .setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_div_history_text_size)
                                + textSizeOffset);

        TextView dividendInfTextView = (TextView) getActivity().findViewById(R.id.text_view_dividend_history_header);
        dividendInfTextView
                .setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_div_history_text_size)
                                + textSizeOffset);

        // text size of current price
        final TextView currentPriceTextView = (TextView) getActivity().findViewById(R.id.text_view_current_price);
        currentPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_last_text_size)
                + textSizeOffset);

        // text size of change in current price + ( % change in current
        // price)
        final TextView changeTextView = (TextView) getActivity().findViewById(R.id.text_view_change);
        changeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_text_size_big)
                + textSizeOffset);

        final TextView perChangeTextView = (TextView) getActivity().findViewById(R.id.text_view_pct_change);
        perChangeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_text_size_big)
                + textSizeOffset);

        // text size of high board
        final TextView highDespTextView = (TextView) getActivity().findViewById(R.id.text_view_high_desp);
        highDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + textSizeOffset);

        final TextView highTextView = (TextView) getActivity().findViewById(R.id.text_view_high);
        highTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset);

        // text size of low board
        final TextView lowDespTextView = (TextView) getActivity().findViewById(R.id.text_view_low_desp);
        lowDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + textSizeOffset);

        final TextView lowTextView = (TextView) getActivity().findViewById(R.id.text_view_low);
        lowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset);

        // text size of open board
        final TextView openDespTextView = (TextView) getActivity().findViewById(R.id.text_view_open_desp);
        openDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + textSizeOffset);

        final TextView openTextView = (TextView) getActivity().findViewById(R.id.text_view_open);
        openTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset);

        // text size of pre close board
        final TextView preClsDespTextView = (TextView) getActivity().findViewById(R.id.text_view_pre_cls_desp);
        preClsDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + textSizeOffset);

        final TextView preClsTextView = (TextView) getActivity().findViewById(R.id.text_view_pre_cls);
        preClsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset);

        // text size of average price board
        final TextView avgPriceDespTextView = (TextView) getActivity().findViewById(R.id.text_view_avg_price_desp);
        avgPriceDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + textSizeOffset);

        final TextView avgPriceTextView = (TextView) getActivity().findViewById(R.id.text_view_avg_price);
        avgPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset);

        // text size of vol. board
        final TextView volDespTextView = (TextView) getActivity().findViewById(R.id.text_view_volume_desp);
        volDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + textSizeOffset);

        final TextView volTextView = (TextView) getActivity().findViewById(R.id.text_view_volume);
        volTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset);

        // text size of turn over board
        final TextView turnOverDespTextView = (TextView) getActivity().findViewById(R.id.text_view_turnover_desp);
        turnOverDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + textSizeOffset);

        final TextView turnOverTextView = (TextView) getActivity().findViewById(R.id.text_view_turnover);
        turnOverTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset);

        final TextView quoteValue1TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_1);
        quoteValue1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[0]);

        final TextView quoteValue2TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_2);
        quoteValue2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[1]);

        final TextView quoteValue3TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_3);
        quoteValue3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[2]);

        final TextView quoteValue4TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_4);
        quoteValue4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[3]);

        final TextView quoteValue5TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_5);
        quoteValue5TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[4]);

        final TextView quoteValue6TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_6);
        quoteValue6TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[5]);

        final TextView quoteValue7TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_7);
        quoteValue7TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[6]);

        final TextView quoteValue8TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_8);
        quoteValue8TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[7]);

        final TextView quoteValue9TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_9);
        quoteValue9TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[8]);

        final TextView quoteValue10TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_10);
        quoteValue10TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + textSizeOffset + valueOffsets[9]);

        final TextView quoteValue11TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_11);
        // The row 11 size is reduced in two independent steps. Example: a dimension of 30 px,
        // textSizeOffset 2, offset 0, language 0 and calculatorButton11 visible while is_tablet is
        // not "true" give 30 + 2 + 0 - 5 - 6 = 21 px.
        float hkQuoteValue11TextSize = getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textSizeOffset + valueOffsets[10];

        if(intent.getIntExtra("language", 0) == 0) {
            hkQuoteValue11TextSize -= 5;
        }

        if(!isTabletGlobal && calculatorButton11 != null && calculatorButton11.getVisibility() == View.VISIBLE) {
            hkQuoteValue11TextSize -= 6;
        }

        quoteValue11TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hkQuoteValue11TextSize);

        final TextView quoteValue12TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_12);
        // Rows 12 and 13 and the bid/ask values are checked for null before use, so a layout
        // without them is skipped here.
        if (quoteValue12TextView != null) {
            // Row 12 only shrinks while calculatorButton12 is visible and is_tablet is not "true":
            // 6 px less, and 3 px more for language 0. Example: 30 + 2 + 0 - 6 - 3 = 23 px.
            float quoteValue12TextSize = getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textSizeOffset + valueOffsets[11];

            if(!isTabletGlobal && calculatorButton12 != null && calculatorButton12.getVisibility() == View.VISIBLE){
                // smaller font size when the button beside it is visible
                quoteValue12TextSize -= 6;

                if(intent.getIntExtra("language", 0) == 0) {
                    quoteValue12TextSize -= 3;
                }
            }
            quoteValue12TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, quoteValue12TextSize);
        }

        final TextView quoteValue13TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_13);
        if (quoteValue13TextView != null) {
            quoteValue13TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                    R.dimen.quote_item_text_size_big)
                    + textSizeOffset + valueOffsets[12]);
        }

        // text size of bid ask board
        final TextView bidAskValue1TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_1);
        // The bid/ask values use the plain value size plus textSizeOffset, with no per-row offset.
        if (bidAskValue1TextView != null) {
            bidAskValue1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textSizeOffset);
        }

        final TextView bidAskValue2TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_2);
        if (bidAskValue2TextView != null) {
            bidAskValue2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textSizeOffset);
        }

        final TextView bidAskValue3TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_3);
        if (bidAskValue3TextView != null) {
            bidAskValue3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textSizeOffset);
        }

        final TextView bidAskValue4TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_4);
        if (bidAskValue4TextView != null) {
            bidAskValue4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textSizeOffset);
        }

        final TextView bidAskValue5TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_5);
        if (bidAskValue5TextView != null) {
            bidAskValue5TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textSizeOffset);
        }

        final TextView bidAskValue6TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_6);
        if (bidAskValue6TextView != null) {
            bidAskValue6TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + textSizeOffset);
        }

        // The quote-method text and the last-update text share one dimension.
        final TextView quoteMethodTextView = (TextView) getActivity().findViewById(R.id.text_view_quote_method);
        quoteMethodTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.quote_last_update_text_size) + textSizeOffset);

        final TextView lastUpdateTextView = (TextView) getActivity().findViewById(R.id.text_view_last_update);
        lastUpdateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.quote_last_update_text_size) + textSizeOffset);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Builds one pixel offset for each detailViews row and marks the cache valid. When the
     * is_tablet resource is "true", every offset is 0. Otherwise text longer than 12 characters
     * gets font_size_adjustment, and text of 11 or 12 characters gets it only when the matching
     * view in bidAskValueViews, measured without limits, is wider than 40% of headerView's
     * measured width.
     */
    private float[] computeValueOffsets() {
        valueOffsetsComputed = true;
        final float[] adjustment = new float[detailViews.length];
        for (int i = 0; i < adjustment.length; ++i) {

            if (getString(R.string.is_tablet).equals("true")) {

                adjustment[i] = 0;
            } else {
                if (detailViews[i].getText().length() > 12) {

                    adjustment[i] = getResources().getDimension(R.dimen.font_size_adjustment);
                } else {
                    // This branch covers texts of 11 and 12 characters. When the measured view
                    // fits, the entry keeps the float array's default of 0.
                    if (detailViews[i].getText().length() > 10) {
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        // Measuring with UNSPECIFIED specs gives the view's natural width,
                        // whatever its parent allows. The same i indexes bidAskValueViews, so that
                        // array must be at least as long as detailViews; both hold 13 views.
                        bidAskValueViews[i].measure(widthMeasureSpec, heightMeasureSpec);

                        // Example: a header 500 px wide sets a limit of 200 px, so a view measured
                        // at 230 px gets the adjustment. Before the header is laid out its
                        // measured width is 0, so any view wider than 0 px gets it.
                        if (bidAskValueViews[i].getMeasuredWidth() > (headerView.getMeasuredWidth() * 0.4)) {

                            adjustment[i] = getResources().getDimension(R.dimen.font_size_adjustment);
                        }
                    } else {

                        adjustment[i] = 0;
                    }
                }
            }
        }

        Util.logWarning(className, "quote value offset adjustment=" + Arrays.toString(adjustment));
        return adjustment;
    }

    /**
     * Switches pages with no extra arguments, through navigateToPage.
     */
    private void openPage(int level) {
        navigateToPage(level, null);
    }

    // puts this market's page id on top of the page stack, then switches pages
    private void navigateToPage(int level, Bundle extras) {
        // The first entry of the list is removed and replaced, so page_stack must not be empty, or
        // remove(0) throws IndexOutOfBoundsException. The new head is 0 for HK and 73 otherwise,
        // and 73 is the value onPreCreateView checks to choose the non-HK market.
        ArrayList<Integer> pageStack = intent.getIntegerArrayListExtra("page_stack");
        pageStack.remove(0);
        if(hkMarket){
            pageStack.add(0, Integer.valueOf(0));
        }else{
            pageStack.add(0, Integer.valueOf(73));
        }
        ((MainActivity) getActivity()).openPageWithBundle(level, extras);
    }

    /**
     * Places the VCM/CAS popup using positions on screen, so it must run after layout;
     * scheduleAnchorUpdate posts it for that reason. Example: an anchor at y 600 and a header top
     * at 200 give y 400, and a chart top at 900 gives a height of 300.
     */
    private void updateAnchorPosition() {
        int[] anchorPos = new int[2];
        bubblePopupButton.getLocationOnScreen(anchorPos);
        int[] barPos = new int[2];
        listHeaderView.getLocationOnScreen(barPos);
        View subview = listHeaderView.findViewById(R.id.layout_chart);

        // The header layout may have no chart container, and then the call below uses the fixed
        // fallback height.
        boolean hasChart = (subview != null);
        int[] chartPos = new int[2];
        if (hasChart) {
            subview.getLocationOnScreen(chartPos);
        }
        // The x value is on screen and the y value is relative to the list header's top. The height
        // reaches from the anchor to the chart. Without a chart it is 50 dp, which is 100 px at
        // density 2.0.
        anchorPositioner.adjustPosition(anchorPos[0], anchorPos[1] - barPos[1], hasChart ? chartPos[1] - anchorPos[1] : (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics()));
    }

    /**
     * Loads one footer page per call: id 0 the sub-content page, id 1 the mini chart. Each flag
     * lets a page load only once per quote, however often the scroll listener calls this, and
     * onResponse clears both flags for a new code. Each URL builder gets true as its first
     * argument when the activity lacks full access, plus the settings and currentCode.
     */
    private void loadWebPage(int id) {
        if (id == 0 && !subContentLoaded) {
            subContentLoaded = true;

            String url = Util.buildMoneyFlowUrl(!((MainActivity) getActivity()).hasFullAccess(), intent, currentCode);
            Util.logInfo(className, "loading url... " + url);
            subContentWebView.loadUrl(url);
        }
        if (id == 1 && !subChartLoaded) {
            subChartLoaded = true;
            String url = Util.buildMiniChartUrl(!((MainActivity) getActivity()).hasFullAccess(), intent, currentCode);
            Util.logInfo(className, "loading url... " + url);
            subChartWebView.loadUrl(url);
        }
    }

    /**
     * Called at the start of every loadQuote, before the request is sent.
     */
    private void disableOrderButton() {
        addButton.setEnabled(false);
    }

    /**
     * Sends the current portfolio symbols and the saved aa_device_id to StockApi.updateWatchlist
     * after a symbol is added. All three callbacks are empty, so the outcome is not shown.
     */
    private void registerAaDevice() {
        MainActivity activity = ((MainActivity) getActivity());
        StockApi.updateWatchlist(true, true, intent.getStringExtra("aa_device_id"), activity.getPortfolioSymbols(),

                new HttpClient.ResponseListener() {
                    @Override
                    public void onSuccess(String requestTag, Object body) {
                    }

                    @Override
                    public void onError(String requestTag, String reason) {
                    }

                    @Override
                    public void onUnknownHost(String requestTag, String host) {
                    }

                });
    }

    /**
     * Starts loading one code. It clears valueOffsetsComputed so the text offsets are measured
     * again for the new values. It sends request 0 with the quote high part, then resets both
     * footer web views to about:blank with their progress bars showing. The reply arrives in
     * onResponse.
     */
    private void loadQuote(int code) {
        MainActivity activity = ((MainActivity) getActivity());
        valueOffsetsComputed = false;

        // The navigation does not end this method; the request below is still built and sent.
        if(Util.isInvalidIndex(code)){
            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            navigateToPage(73, bundle);
        }

        disableOrderButton();
        // The high part is 332 for HK and 328 otherwise. onResponse and onRequestPrepared both
        // recognise the quote request by these two values.
        PairedFlagIntent req = getRequest(0);
        if(hkMarket){
            req.setHighPart(332);
        }else{
            req.setHighPart(328);
        }
        req.putExtra("code", code);
        // When canRequest refuses, the request is not sent and neither the loading dialog nor
        // onRequestPrepared runs, but the web views below are still cleared.
        if (canRequest(req)) {
            activity.sendRequest(req, this);
            activity.showLoadingDialogOnUiThread();
            onRequestPrepared(req);
        }
        webViewProgress.setVisibility(View.VISIBLE);
        subContentWebView.loadUrl("about:blank");

        webViewProgress2.setVisibility(View.VISIBLE);
        subChartWebView.loadUrl("about:blank");
    }


    /**
     * onResume calls this before loadQuote, so the row labels show the stock defaults until the
     * quote arrives.
     */
    private void reloadFirstPage() {
        setFieldNames(0);
    }

    /**
     * Fills the row labels from a string array chosen by market, aa_market_id and device. For HK,
     * 4 picks the ETF array, 23 the warrants array and 24 the CBBC array, and any other id, 0
     * included, the stock array. Non-HK always uses the A-share arrays and also sets the six
     * bid/ask labels. Tablets use the _hd variants.
     */
    private void setFieldNames(int type) {
        String[] fieldNames;
        Resources resources;
        if (hkMarket) {
            switch (type) {
                case 0:
                    // stock
                    resources = getResources();
                    fieldNames = resources.getStringArray(Util.isTabletDevice(getActivity()) ? R.array.detailed_quote_field_name_stock_hd
                            : R.array.detailed_quote_field_name_stock);
                    break;
                case 4:
                    // etf
                    resources = getResources();
                    fieldNames = resources.getStringArray(Util.isTabletDevice(getActivity()) ? R.array.detailed_quote_field_name_etf_hd : R.array.detailed_quote_field_name_etf);
                    break;
                case 23:
                    // warrants
                    resources = getResources();
                    fieldNames = resources.getStringArray(Util.isTabletDevice(getActivity()) ? R.array.detailed_quote_field_name_warrants_hd
                            : R.array.detailed_quote_field_name_warrants);
                    break;
                case 24:
                    // cbbc
                    resources = getResources();
                    fieldNames = resources.getStringArray(Util.isTabletDevice(getActivity()) ? R.array.detailed_quote_field_name_cbbc_hd
                            : R.array.detailed_quote_field_name_cbbc);
                    break;
                default:
                    resources = getResources();
                    fieldNames = resources.getStringArray(Util.isTabletDevice(getActivity()) ? R.array.detailed_quote_field_name_stock_hd
                            : R.array.detailed_quote_field_name_stock);
                    break;
            }
            // Each label takes the entry at the same position in the resource array, so the array
            // must have at least quoteFieldIds.length entries. Views that are null are skipped.
            for (int i = 0; i < quoteFieldIds.length; i++) {
                if (bidAskValueViews[i] != null) {
                    bidAskValueViews[i].setText(fieldNames[i]);
                }
            }
        } else {
            resources = getResources();
            fieldNames = resources.getStringArray(Util.isTabletDevice(getActivity()) ? R.array.detailed_quote_field_name_a_share_hd
                    : R.array.detailed_quote_field_name_a_share);
            for (int i = 0; i < quoteFieldIds.length; i++) {
                if (bidAskValueViews[i] != null) {
                    bidAskValueViews[i].setText(fieldNames[i]);
                }
            }
            // set bid ask field name
            String[] bidAskFieldNames = resources.getStringArray(Util.isTabletDevice(getActivity()) ? R.array.detailed_bid_ask_field_name_a_share_hd
                    : R.array.detailed_bid_ask_field_name_a_share);
            // The six bid/ask labels take the first six entries of their array, and null views are
            // skipped.
            for (int i = 0; i < bidAskFieldIds.length; i++) {
                if (bidAskLabelViews[i] != null) {
                    bidAskLabelViews[i].setText(bidAskFieldNames[i]);
                }
            }
        }
    }

    /**
     * Applies the auction and VCM/CAS state of a quote, and skips codes for which
     * Util.isInvalidIndex is true. onResponse calls it before loadStock, and only on the HK path.
     */
    private void updateQuote(MarketStatusIntent next) {
        int code = next.getIntExtra("code",
                0);
        if (!Util.isInvalidIndex(code)) {
            // The bubble button is hidden only when both eligibility strings equal "X". Any other
            // pair, null values included, shows it.
            if ("X".equals(next.getStringExtra("is_cas_eligible")) && "X".equals(next.getStringExtra("is_vcm_eligible"))) {
                bubblePopupButton.setVisibility(View.GONE);
            } else {
                bubblePopupButton.setVisibility(View.VISIBLE);
            }
            // A nominal type of "C" switches the price label to the closing price and hides the
            // auction text, whatever the auction fields hold.
            if ("C".equals(next.getStringExtra("nominal_type"))) {
                lastLabel.setText(getContext().getString(R.string.closing_price));
                auctionText.setVisibility(View.INVISIBLE);
            } else if (next.isCasEligible() && Util.parseDoubleOr(next.getStringExtra("cas_reference_price"), 0.0) > 0 || next.isPosEligible() && Util.parseDoubleOr(next.getStringExtra("pos_reference_price"), 0.0) > 0) {
                lastLabel.setText(getContext().getString(R.string.quote_last));
                auctionText.setVisibility(View.VISIBLE);
            } else {
                lastLabel.setText(getContext().getString(R.string.quote_last));
                auctionText.setVisibility(View.INVISIBLE);
            }
            scheduleAnchorUpdate(true);
            // When updateStock returns true, the keypad shortcut images follow the bubble button:
            // they are hidden while it is selected and visible otherwise.
            if (anchorPositioner.updateStock(next)) {
                keypadShortcutImage.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
                keypadShortcutCover.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Clears the popup state of the current code, before a code change and when the view is
     * destroyed. The bubble button is deselected, and the popup is hidden and reset.
     */
    private void resetView() {
        if(Util.isInvalidIndex(currentCode)) {
            bubblePopupButton.setVisibility(View.GONE);
        }
        // The auction text is changed only when it is visible, and it then stays visible unless
        // Util.isInvalidIndex is true for the code.
        if (auctionText.getVisibility() == View.VISIBLE) {
            auctionText.setVisibility(Util.isInvalidIndex(currentCode)
                    ? View.INVISIBLE : View.VISIBLE);
        }
        if (bubblePopupButton != null) {
            bubblePopupButton.setSelected(false);
        }
        anchorPositioner.setVisibility(View.GONE);
        anchorPositioner.resetFlags();
    }

    /**
     * Called by bindListeners, and by onResponse before loadStock. loadStock then hides
     * addPanelButton again and shows it only for an SH or SZ related listing, so after a quote the
     * button's state comes from loadStock.
     */
    private void setupQuoteSection() {
        if (isHkMode()) {
            addPanelButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        } else {
            addPanelButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Writes five bid levels and five ask levels as a price and a lot count. Prices get 2 as the
     * digits argument. Lots are the volume divided by lot_size with integer division, so 12,345
     * shares with a lot size of 1,000 give 12 lots.
     */
    private void updateOrderBook(MarketStatusIntent next) {
        // the order book is cleared for SZ exchange quotes
        if (next.getStringExtra("exchange") != null && next.getStringExtra("exchange").contains("SZ")) {
            // The loop bound comes from bidLotValueViews, so the other three arrays must be at least
            // that long.
            for (int i = 0; i < bidLotValueViews.length; i++) {
                bidLotValueViews[i].setText("");
                bidPriceViews[i].setText("");
                askLotValueViews[i].setText("");
                askPriceViews[i].setText("");
            }
        } else {
            // A lot size of 0 would divide by zero, so in that case the views keep their previous
            // text.
            long lotSize = next.getLongExtra("lot_size",
                    0);
            if (lotSize != 0) {
                String lotString = getString(R.string.quote_lot);
                long lot = next.getLongExtra("bid_vol_best",
                        0) / lotSize;
                bidPriceViews[0].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_best",
                        0), 2));
                bidLotValueViews[0].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("bid_vol_2nd",
                        0) / lotSize;
                bidPriceViews[1].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_2nd",
                        0), 2));
                bidLotValueViews[1].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("bid_vol_3rd",
                        0) / lotSize;
                bidPriceViews[2].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_3rd",
                        0), 2));
                bidLotValueViews[2].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("bid_vol_4th",
                        0) / lotSize;
                bidPriceViews[3].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_4th",
                        0), 2));
                bidLotValueViews[3].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("bid_vol_5th",
                        0) / lotSize;
                bidPriceViews[4].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_5th",
                        0), 2));
                bidLotValueViews[4].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_best",
                        0) / lotSize;
                askPriceViews[0].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_best",
                        0), 2));
                askLotValueViews[0].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_2nd",
                        0) / lotSize;
                askPriceViews[1].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_2nd",
                        0), 2));
                askLotValueViews[1].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_3rd",
                        0) / lotSize;
                askPriceViews[2].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_3rd",
                        0), 2));
                askLotValueViews[2].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_4th",
                        0) / lotSize;
                askPriceViews[3].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_4th",
                        0), 2));
                askLotValueViews[3].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_5th",
                        0) / lotSize;
                askPriceViews[4].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_5th",
                        0), 2));
                askLotValueViews[4].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
            }
        }
    }

    /**
     * Fills the header from one quote, in this order: market flag and code text, optional page
     * title, dividend state, row labels, prices and change, related-listing buttons, the rows for
     * the device and market id, text sizes, then the chart query. A null quote does nothing. The
     * rows must be written after setFieldNames, because some branches append to or clear the
     * labels it sets.
     */
    private void loadStock(final MarketStatusIntent intent,
            boolean adjustActionBarTitle) {
        if (intent == null) {
            return;
        }
        String exchangeCode;
        // hkMarket comes from the quote itself, so a quote of the other market switches every
        // later branch here and in the click handlers.
        if (Util.isNonHkExchange(intent)) {
            hkMarket = false;
            int code = intent.getIntExtra("code", 0);
            int digits = 6;
            // HK codes get 5 digits and other codes get 6, the same widths openStockDetail and
            // onResponse use for stock ids.
            exchangeCode = Util.formatNumberNoGrouping(
                    code, digits, false);
        } else {
            hkMarket = true;
            int code = intent.getIntExtra("code", 0);
            int digits = 5;
            exchangeCode = Util.formatNumberNoGrouping(
                    code, digits, false);
        }

        MainActivity activity = (MainActivity) getActivity();
        // onResponse passes true after a quote request; the 232 reply and the other callers pass
        // false. The title is replaced only when it differs from the current one.
        if (adjustActionBarTitle) {
            String textTitle = activity.getPageTitle();
            if (hkMarket) {
                if (!getString(R.string.page_title_hk_detailed_quote)
                        .equals(textTitle)) {
                    activity.setTitleTextRes(R.string.page_title_hk_detailed_quote);
                }
            } else {
                if (!getString(R.string.page_title_a_share_detailed_quote)
                        .equals(textTitle)) {
                    activity.setTitleTextRes(R.string.page_title_a_share_detailed_quote);
                }
            }
        }
        // Kept for clicks, the chart refresh and the calculator. In this method the parameter
        // named intent is the quote and hides the settings field, so this.intent is used where the
        // settings are needed.
        this.dataStore = intent;
        String daysToEvent = this.dataStore.getStringExtra("event_countdown");
        dividendHeaderText.setText(this.dataStore
                .getStringExtra("event_countdown"));
        // isAnnounced is true when the trimmed countdown text equals the quote_result_ann string.
        // The dividend popup then shows one line of text instead of the pager.
        if (daysToEvent.trim().equals(
                getString(R.string.quote_result_ann))) {
            isAnnounced = true;
        } else {
            isAnnounced = false;
        }
        // INVISIBLE rather than GONE keeps the layout's space when there is no history. The list
        // must exist and hold at least one entry for the layout to show.
        dividendHistoryLayout
                .setVisibility(this.dataStore.
                        getParcelableArrayListExtra("dividend_hisory") == null
                        ? View.INVISIBLE
                        : (this.dataStore
                                .getParcelableArrayListExtra("dividend_hisory").
                                size() == 0) ? View.INVISIBLE
                                        : View.VISIBLE);

        // aa_market_id also serves as the label type, and a missing id gives 0, which selects the
        // stock labels.
        setFieldNames(intent.getIntExtra("aa_market_id", 0));
        inputText.setText(exchangeCode);
        floatingSymbolText.setText(exchangeCode);

        descriptionView.setText(intent.getStringExtra("desp"));
        currencyText.setText("("
                + Util.getCurrencyName(activity,
                        intent.getStringExtra("currency"))
                + ")");

        currentPriceText.setText(Util.formatNumberSigned(
                intent.getFloatExtra("last", 0), 1, true, -1));

        // Each price below is formatted only when it is a number. NaN leaves the text empty
        // instead of showing "NaN".
        String high = "";
        float itemPrice = intent.getFloatExtra("high", 0F);
        if (!Float.isNaN(itemPrice)) {
            high = Util.formatNumberSigned(
                    intent.getFloatExtra("high", 0F), 1, true, -1);
        }
        highText.setText(high);

        String low = "";
        itemPrice = intent.getFloatExtra("low", 0F);
        if (!Float.isNaN(itemPrice)) {
            low = Util.formatNumberSigned(
                    intent.getFloatExtra("low", 0F), 1, true, -1);
        }
        lowText.setText(low);

        String open = "";
        itemPrice = intent.getFloatExtra("open", 0F);
        if (!Float.isNaN(itemPrice)) {
            open = Util.formatNumberSigned(
                    intent.getFloatExtra("open", 0F), 1, true, -1);
        }
        openPriceText.setText(open);
        String avgPrice = "";
        itemPrice = intent.getFloatExtra("avg_price", 0F);
        if (!Float.isNaN(itemPrice)) {
            avgPrice = Util.formatNumberSigned(
                    intent.getFloatExtra("avg_price", 0F), 1, true, -1);
        }
        avgPriceText.setText(avgPrice);
        String close = "";
        itemPrice = intent.getFloatExtra("prev_close", 0F);
        if (!Float.isNaN(itemPrice)) {
            close = Util.formatNumberSigned(
                    intent.getFloatExtra("prev_close", 0F), 1, true, -1);
        }
        // prevCloseView receives the previous close, formatted the same way as the other prices
        // above.
        prevCloseView.setText(close);

        // Volume and turnover use the localized money format with 2 as the digits argument.
        volumeView.setText(Util.formatMoneyLocalized(
                intent.getFloatExtra("volume", 0F), true, 2, activity));
        turnoverView.setText(Util.formatMoneyLocalized(
                intent.getFloatExtra("turnover", 0F), true, 2, activity));

        bidPriceView.setText(Util.formatNumberAutoDigits(
                intent.getFloatExtra("bid", 0F)));

        askPriceView.setText(Util.formatNumberAutoDigits(
                intent.getFloatExtra("ask", 0F)));

        // Built once and used by all three change cases. Math.abs drops the sign because the arrow
        // and the color show the direction. The number of decimals comes from
        // Util.getPriceDecimalDigits applied to the percent value.
        final String changeFormat = "(" + Util.formatNumberPlain(
                Math.abs(intent.getFloatExtra("pct_change", 0F)), false,
                Util.getPriceDecimalDigits(
                        intent.getFloatExtra("pct_change", 0F)))
                + "%)";
        // A NaN change shows neutral colors, no arrow and no badge, with "0.000" plus the percent
        // text, and no change color is applied.
        if (Float.isNaN(intent.getFloatExtra("change", 0F))) {
            currentPriceText.setTextColor(getResources().getColor(
                    ResourceIdSets.neutralTextColors[Util.themeIndex]));
            weekRangeBadge.setBackgroundResource(0);
            weekRangeBadge.setVisibility(View.GONE);
            changeArrow.setImageDrawable(null);
            changeText.setTextColor(getResources().getColor(
                    ResourceIdSets.neutralTextColors[Util.themeIndex]));
            changeText.setText("0.000" + changeFormat);
        } else {
            // When Util.signMultiplier is 1 the regular arrow sets are used, otherwise the
            // inverted ones. Both sets are indexed by Util.themeIndex.
            if (intent.getFloatExtra("change", 0F) < 0) {
                if (Util.signMultiplier == 1) {
                    changeArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.downArrowIcons[Util.themeIndex]));
                } else {
                    changeArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.downArrowIconsInverted[Util.themeIndex]));
                }
                changeText.setText(Util.formatNumberFixed(
                        Math.abs(intent.getFloatExtra("change", 0F)),
                        -1) + changeFormat);
            } else if (intent.getFloatExtra("change", 0F) > 0) {
                if (Util.signMultiplier == 1) {
                    changeArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.upArrowIcons[Util.themeIndex]));
                } else {
                    changeArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.upArrowIconsInverted[Util.themeIndex]));
                }
                changeText.setText(Util.formatNumberFixed(
                        Math.abs(intent.getFloatExtra("change", 0F)),
                        -1) + changeFormat);
            } else {
                // A change of exactly 0 hides the arrow and the badge, but still gets a change
                // color below.
                changeText.setText("0.000" + changeFormat);
                weekRangeBadge.setBackgroundResource(0);
                weekRangeBadge.setVisibility(View.GONE);
                changeArrow.setImageDrawable(null);
            }
            Util.applyChangeColor(getResources(), currentPriceText,
                    intent.getFloatExtra("change", 0F));
            Util.applyChangeColor(getResources(), changeText,
                    intent.getFloatExtra("change", 0F));
        }
        // Fit the change text once it has been laid out
        changeText.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The runnable runs after this method returns, possibly when the fragment is
                    // no longer attached. getResources would then throw IllegalStateException, so
                    // it returns early.
                    if (!isAdded() || isRemoving()) {
                        return;
                    }
                    Util.shrinkTextToFit(changeText, getResources()
                            .getDimension(
                                    R.dimen.quote_text_size_big)
                            + textSizeOffset);
                } catch (Exception e) {
                    Util.logException(e);
                }
            }
        });
        // This can replace the badge state set by the change branches above, so it must stay after
        // them.
        updateHighLowLabel(intent);
        // Spreads are attached only for HK quotes.
        if (hkMarket) {
            activity.attachSpreads(
                    intent, this);
        }
        // Reads quality from the first request. createRequest puts 0 into request 0, and a missing
        // value defaults to 2, which shows the delay text.
        if (this.getFirstRequest().getIntExtra("quality", 2) == 0) {
            quoteMethodView.setText(getString(R.string.real_time));
        } else {
            quoteMethodView.setText(getString(R.string.delay));
        }

        // last_update is read as epoch milliseconds, and a missing value is formatted as time 0.
        lastUpdateView.setText(DateFormats.dateTimeFormat
                .format((new Date(intent.getLongExtra("last_update", 0)))));

        // Both listing buttons and lastCode are reset first, so a quote without related listings
        // leaves the buttons hidden and lastCode at 0.
        lastCode = 0;
        addPanelButton.setVisibility(View.GONE);
        aShareButton.setVisibility(View.GONE);
        // Each entry has the form code.EXCHANGE. Entries without a dot are skipped, and each later
        // match overwrites lastCode. An HK entry shows aShareButton and an SH or SZ entry shows
        // addPanelButton, in both cases only when isShowShHk is true. Example: "600000.SH" gives
        // lastCode 600000, and "000001.SZ" gives -1 because SZ codes are negated.
        ArrayList<String> relatedSymbol = intent.getStringArrayListExtra(
                "symbols_in_other_exchanges");
        if (relatedSymbol != null && relatedSymbol.size() > 0) {
            for (int i = 0; i < relatedSymbol.size(); i++) {
                if (relatedSymbol.get(i).contains(".")) {
                    TokenReader tokenReader = TokenizerFactory.createFor(
                            relatedSymbol.get(i), ".");
                    String code = tokenReader.nextToken();
                    String exchangeCodeByIndex = tokenReader.nextToken();
                    if (exchangeCodeByIndex.equalsIgnoreCase("HK")) {
                        if (activity.isShowShHk()) {
                            aShareButton.setVisibility(View.VISIBLE);
                        }
                        // A code that cannot be parsed sets lastCode to 0.
                        try {
                            lastCode = Integer.parseInt(code);
                        } catch (Exception e) {
                            lastCode = 0;
                        }
                    } else if (exchangeCodeByIndex.equalsIgnoreCase("SH")
                            || exchangeCodeByIndex.equalsIgnoreCase("SZ")) {
                        if (activity.isShowShHk()) {
                            addPanelButton.setVisibility(View.VISIBLE);
                        }
                        try {
                            lastCode = Integer.parseInt(code);
                            if (exchangeCodeByIndex.equalsIgnoreCase("SZ")) {
                                lastCode *= -1;
                            }
                        } catch (Exception e) {
                            lastCode = 0;
                        }
                    }
                }
            }
        }
        String outboundEligible = this.dataStore.getStringExtra(
                "outbound_eligible");
        String outboundEligibleSzhk = this.dataStore.getStringExtra(
                "outbound_eligible_szhk");
        // shHkButton shows when outbound_eligible is "y" in either case and isShowShHk is true, or
        // when outbound_eligible_szhk is "Y" in either case, whatever isShowShHk returns.
        if ((outboundEligible != null
                && outboundEligible.equalsIgnoreCase("y")
                && activity.isShowShHk())
                || (outboundEligibleSzhk != null
                && outboundEligibleSzhk.equalsIgnoreCase("Y"))) {
            shHkButton.setVisibility(View.VISIBLE);
        } else {
            shHkButton.setVisibility(View.GONE);
        }

        // Reset here so that only a warrant branch that parses the underlying symbol leaves a
        // nonzero value. The row tap handlers navigate only when it is nonzero.
        currentPage = 0;
        int marketId = intent.getIntExtra("aa_market_id", 0);
        // Tablets fill 13 rows, indexes 0 to 12, and phones fill 11, indexes 0 to 10. In each
        // layout, marketId 24, 23 and 4 have their own branches and every other id uses the stock
        // branch.
        if (Util.isTabletDevice(getActivity())) {
            if (hkMarket) {
                if (marketId == 24) {
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1));

                    final String underlyingSymbol = this.dataStore
                            .getStringExtra(
                                    "underlying_symbol");
                    // A numeric underlying symbol is shown with 5 digits in link color and kept in
                    // currentPage for the row tap. Any other value, null included, is shown as it
                    // is in normal color, with currentPage 0.
                    try {
                        currentPage = Integer.parseInt(underlyingSymbol);
                        detailViews[1].setText(
                                Util.formatNumberNoGrouping(currentPage, 5,
                                        false));
                        detailViews[1].setTextColor(getResources().getColor(
                                ResourceIdSets.linkTextColors[Util.themeIndex]));
                    } catch (Exception e) {
                        currentPage = 0;
                        detailViews[1].setText(underlyingSymbol);
                        detailViews[1].setTextColor(getResources().getColor(
                                ResourceIdSets.normalTextColors[Util.themeIndex]));
                    }

                    // Row 2 is the gearing, a slash and the premium percent. A NaN premium leaves
                    // only the gearing and the slash.
                    String gearingMonneyness = "";
                    float premiumPct = intent.getFloatExtra("premium_pct", 0F);
                    if (Float.isNaN(premiumPct)) {
                        gearingMonneyness +=
                                Util.formatNumberFixed(
                                        intent.getFloatExtra("gearing", 0F), 2)
                                + "/";
                    } else {
                        gearingMonneyness +=
                                Util.formatNumberFixed(
                                        intent.getFloatExtra("gearing", 0F), 2)
                                + "/" + Util.formatNumberFixed(premiumPct, 2)
                                + "%";
                    }
                    detailViews[2].setText(gearingMonneyness);

                    detailViews[3].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("call_price", 0F), 1, true, 2));
                    detailViews[4].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("spot_vs_call", 0F), 2) + "%");
                    detailViews[5].setText(Util.formatNumberAutoDigits(
                            intent.getFloatExtra("conv_ratio", 0F)));

                    // The sign of moneyness picks the label: below 0 the quote_otm string, above 0
                    // quote_itm, exactly 0 quote_atm. The absolute value is shown, while the sign
                    // sets the color through applyChangeColor. A NaN value leaves the row empty
                    // and its color unchanged.
                    String priceOverOutstanding = "";
                    float moneyness = intent.getFloatExtra("moneyness", 0F);
                    if (Float.isNaN(moneyness)) {
                        detailViews[6].setText(priceOverOutstanding);
                    } else {
                        String otm;
                        if (moneyness < 0) {
                            otm = getString(R.string.quote_otm);
                        } else if (moneyness > 0) {
                            otm = getString(R.string.quote_itm);
                        } else {
                            otm = getString(R.string.quote_atm);
                        }
                        detailViews[6].setText(Util.formatNumberFixed(
                                Math.abs(intent
                                        .getFloatExtra("moneyness", 0F)),
                                2) + "%(" + otm + ")");

                        Util.applyChangeColor(getResources(),
                                detailViews[6], intent.getFloatExtra(
                                        "moneyness", 0F));
                    }

                    // The outstanding row always shows a quantity and a percent, with no NaN
                    // check.
                    priceOverOutstanding = Util.formatMoneyLocalized(
                            intent.getFloatExtra("outstanding_qty", 0),
                            true, 2, activity);
                    priceOverOutstanding += "("
                            + Util.formatNumberFixed(intent.getFloatExtra(
                                    "outstanding_pct", 0F), 2) + "%)";
                    detailViews[7].setText(priceOverOutstanding);

                    // A NaN turnover rate shows an empty row instead of a percent.
                    float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
                    if (Float.isNaN(turnoverRate)) {
                        detailViews[8].setText("");
                    } else {
                        detailViews[8].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                    }

                    // Row 9 joins the volume ratio and the rate ratio with a slash. Either side is
                    // empty when NaN, so a missing rate ratio leaves text that ends in the slash.
                    String stock = "";
                    String sector = "";
                    itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                    if (!Float.isNaN(itemPrice)) {
                        stock = Util.formatNumberFixed(intent.getFloatExtra(
                                "volume_ratio", 0F), 2);
                    }
                    itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                    if (!Float.isNaN(itemPrice)) {
                        sector =
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "rate_ratio", 0F), 2)
                                + "%";
                    }

                    detailViews[9].setText(stock + "/" + sector);
                    // A remaining_day of -1 shows an empty row. Any other value, 0 included, gets
                    // the days string appended.
                    int remainingDay = intent.getIntExtra("remaining_day", 0);
                    String statement = "";
                    if (remainingDay == -1) {
                        statement = "";
                    } else {
                        statement = String.valueOf(remainingDay) +
                                getResources().getString(R.string.quote_days);
                    }

                    detailViews[10].setText(statement);

                    // lot size and the value of one lot
                    detailViews[11].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                            + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                    * intent.getFloatExtra("last", 0F)).intValue());
                    // The bid spread and the ask spread are joined with a slash.
                    detailViews[12].setText(Util.formatNumberSigned(
                                    intent.getFloatExtra("bid_spread", 0F), 1, true,
                                    -1) + "/"
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("ask_spread", 0F), 1, true,
                                    -1));
                    // Both warrant branches hide the switch button and show calculatorButton12
                    // instead of calculatorButton11. Every other branch reverses this. Either button can
                    // be null in some layouts, so each one is checked before use.
                    switchButtonLayout.setVisibility(View.INVISIBLE);
                    if (calculatorButton12 != null) {
                        calculatorButton12.setVisibility(View.VISIBLE);
                    }
                    if (calculatorButton11 != null) {
                        calculatorButton11.setVisibility(View.GONE);
                    }
                } else if (marketId == 23) {
                    // From row 2 on, these rows differ from the 24 branch: effective gearing,
                    // gearing, premium with delta, and implied volatility.
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1));

                    final String underlyingSymbol = this.dataStore
                            .getStringExtra(
                                    "underlying_symbol");
                    try {
                        currentPage = Integer.parseInt(underlyingSymbol);
                        detailViews[1].setText(
                                Util.formatNumberNoGrouping(currentPage, 5,
                                        false));
                        detailViews[1].setTextColor(getResources().getColor(
                                ResourceIdSets.linkTextColors[Util.themeIndex]));
                    } catch (Exception e) {
                        currentPage = 0;
                        detailViews[1].setText(underlyingSymbol);
                        detailViews[1].setTextColor(getResources().getColor(
                                ResourceIdSets.normalTextColors[Util.themeIndex]));
                    }

                    String gearingEffGear = "";
                    if (Float.isNaN(intent.getFloatExtra("eff_gearing", 0F))) {
                        detailViews[2].setText(gearingEffGear);
                    } else {
                        detailViews[2].setText(Util.formatNumberFixed(
                                intent.getFloatExtra("eff_gearing", 0F), 2));
                    }
                    detailViews[3].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("gearing", 0F), 2));

                    String premiumDelta = "";
                    float premiumPct = intent.getFloatExtra("premium_pct", 0F);
                    if (Float.isNaN(premiumPct)) {
                        premiumDelta += "";
                    } else {
                        premiumDelta += Util.formatNumberFixed(premiumPct, 2);
                    }
                    // Row 4 is the premium, then "%/", then delta. "%/" is added even when the
                    // premium is NaN, so a missing premium gives text that starts with "%/".
                    float delta = intent.getFloatExtra("delta", 0F);
                    if (Float.isNaN(delta)) {
                        premiumDelta += "%/" + "";
                    } else {
                        premiumDelta += "%/"
                                + Util.formatNumberFixed(intent.getFloatExtra(
                                        "delta", 0F), 4);
                    }
                    detailViews[4].setText(premiumDelta);

                    String volatility = "";
                    float imp_volatility = intent.getFloatExtra("imp_volatility",
                            0F);
                    if (Float.isNaN(imp_volatility)) {
                        detailViews[5].setText(volatility);
                    } else {
                        detailViews[5].setText(
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "imp_volatility", 0F), 2) + "%");
                    }

                    String priceOverOutstanding = "";
                    float moneyness = intent.getFloatExtra("moneyness", 0F);
                    if (Float.isNaN(moneyness)) {
                        detailViews[6].setText("");
                    } else {
                        String otm;
                        if (moneyness < 0) {
                            otm = getString(R.string.quote_otm);
                        } else if (moneyness > 0) {
                            otm = getString(R.string.quote_itm);
                        } else {
                            otm = getString(R.string.quote_atm);
                        }
                        detailViews[6].setText(
                                Util.formatNumberFixed(Math.abs(intent.getFloatExtra(
                                        "moneyness", 0F)), 2) + "%(" + otm + ")");
                        Util.applyChangeColor(getResources(), detailViews[6],
                                intent.getFloatExtra("moneyness", 0F));
                    }
                    priceOverOutstanding = Util.formatMoneyLocalized(
                            intent.getFloatExtra("outstanding_qty", 0),
                            true, 2, activity);
                    priceOverOutstanding += "("
                            + Util.formatNumberFixed(
                                    intent.getFloatExtra(
                                            "outstanding_pct", 0F), 2) + "%)";
                    detailViews[7].setText(priceOverOutstanding);

                    float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
                    if (Float.isNaN(turnoverRate)) {
                        detailViews[8].setText("");
                    } else {
                        detailViews[8].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                    }

                    String stock = "";
                    String sector = "";
                    itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        stock = "";
                    } else {
                        stock = Util.formatNumberFixed(intent
                                .getFloatExtra("volume_ratio", 0),
                                2);
                    }
                    itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        sector = "";
                    } else {
                        sector =
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "rate_ratio", 0F), 2)
                                + "%";
                    }
                    detailViews[9].setText(stock + "/" + sector);
                    int remainingDay = intent.getIntExtra("remaining_day", 0);
                    String statement = "";
                    if (remainingDay == -1) {
                        statement = "";
                    } else {
                        statement = String.valueOf(remainingDay) +
                                getResources().getString(R.string.quote_days);
                    }
                    detailViews[10].setText(statement);
                    // The value after "$" is the lot size times the last price, truncated to an
                    // int. Example: lot size 1,000 and last 1.237 give "1000/$1237", and a last of
                    // 0.0995 gives "1000/$99".
                    detailViews[11].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                            + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                    * intent.getFloatExtra("last", 0F)).intValue());
                    detailViews[12].setText(Util.formatNumberSigned(
                                    intent.getFloatExtra("bid_spread", 0F), 1, true,
                                    -1)
                            + "/"
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("ask_spread", 0F), 1, true,
                                    -1));
                    switchButtonLayout.setVisibility(View.INVISIBLE);
                    if (calculatorButton12 != null) {
                        calculatorButton12.setVisibility(View.VISIBLE);
                    }
                    if (calculatorButton11 != null) {
                        calculatorButton11.setVisibility(View.GONE);
                    }
                } else if (marketId == 4) {
                    // ETF
                    String premiumDividend = "";
                    // Row 0 joins the premium percent and the dividend; only the premium is
                    // checked for NaN.
                    float premiumPct = intent.getFloatExtra("premium_pct", 0F);
                    if (Float.isNaN(premiumPct)) {
                        premiumDividend += "";
                    } else {
                        premiumDividend += Util.formatNumberFixed(premiumPct, 2)
                                + "%";
                    }

                    premiumDividend += "/"
                            + Util.formatNumberFixed(intent.getFloatExtra(
                                    "dividend", 0F), 3);
                    detailViews[0].setText(premiumDividend);

                    // Row 1 is the currency name followed directly by the NAV, with no space
                    // between them.
                    detailViews[1].setText(Util.getCurrencyName(activity,
                            intent.getStringExtra("currency"))
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("etf_nav", 0), 1, true, -1));
                    detailViews[1].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                    long time = intent.getLongExtra("etf_nav_last_update", 0);
                    detailViews[2].setText(DateFormats.navUpdateFormat
                            .format(new Date(time)));

                    // Row 3 joins the yield and the tield_ttm value, each with a percent sign,
                    // with a slash. Each part is empty when NaN, so both missing give "/".
                    String ryield =
                            "", pe = "";
                    float yield = intent
                            .getFloatExtra("yield", 0F);
                    float tield_ttm = intent
                            .getFloatExtra("tield_ttm", 0F);
                    if (Float.isNaN(yield)) {
                        ryield += "";
                    } else {
                        ryield += (Util.formatNumberFixed(
                                intent.getFloatExtra(
                                        "yield", 0), 2) + "%");
                    }

                    if (Float.isNaN(tield_ttm)) {
                        pe += "";
                    } else {
                        pe += (Util.formatNumberFixed(
                                intent.getFloatExtra("tield_ttm", 0),
                                2) + "%");
                    }
                    detailViews[3].setText(ryield + "/" + pe);
                    // The expense ratio, with its percent sign, is passed as the argument of the
                    // quote_exp_ratio_pa string.
                    detailViews[4].setText(getString(R.string.quote_exp_ratio_pa,
                            Util.formatNumberFixed(intent.getFloatExtra
                                    ("exp_r_pct", 0), 2) + "%"));

                    // The short-sell time is parsed with dateTimeFormat and shown as dd/MM, and a
                    // null or unparseable value leaves the date empty. Labels 5 and 6 get "(date)"
                    // appended to their current text. This works only because setFieldNames reset
                    // them earlier in this call; without that, each reload would add another date.
                    String shortSellDateStr = this.dataStore.getStringExtra(
                            "short_sell_date_time");
                    String date = "";
                    try {
                        Date shortSellDate =
                                DateFormats.dateTimeFormat
                                        .parse(shortSellDateStr);
                        date = dayMonthFormat.format(new Date(shortSellDate.getTime()));
                    } catch (Exception e) {
                    }

                    bidAskValueViews[5].setText(bidAskValueViews[5].getText().toString() + "("
                            + date + ")");
                    bidAskValueViews[6].setText(bidAskValueViews[6].getText().toString() + "("
                            + date + ")");
                    // A NaN short-sell value empties both rows 5 and 6, and the color of row 6 is
                    // reset below in either case.
                    float shortSell = intent.getFloatExtra("short_sell", 0F);
                    if (Float.isNaN(shortSell)) {
                        detailViews[5].setText("");
                        detailViews[6].setText("");
                    } else {
                        detailViews[5].setText(Util.formatMoneyLocalized(
                                shortSell, true, 2, activity));
                        detailViews[6].setText(
                                Util.formatNumberFixed(intent
                                        .getFloatExtra("short_sell_pct", 0F), 2)
                                + "%");
                    }
                    detailViews[6].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                    String total_trn_rt = "";
                    float turnoverRate = intent.getFloatExtra("turnover_rate", 0f);
                    if (Float.isNaN(turnoverRate)) {
                        detailViews[7].setText(total_trn_rt);
                    } else {
                        total_trn_rt =
                                Util.formatNumberFixed(turnoverRate, 2)
                                + "%";
                        detailViews[7].setText(total_trn_rt);
                    }
                    String stock = "";
                    String sector = "";
                    itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        stock = "";
                    } else {
                        stock = Util.formatNumberFixed(intent
                                .getFloatExtra("volume_ratio", 0),
                                2);
                    }
                    itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        sector = "";
                    } else {
                        sector =
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "rate_ratio", 0F), 2)
                                + "%";
                    }

                    detailViews[8].setText(stock + "/" + sector);

                    String totalAsset = "";
                    totalAsset = Util.formatMoneyLocalized(
                            intent.getFloatExtra("market_cap", 0F),
                            true, -1, activity);
                    detailViews[9].setText(totalAsset);
                    detailViews[10].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                            + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                    * intent.getFloatExtra("last", 0F)).intValue());
                    detailViews[11].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("bid_spread", 0F), 1,
                            true, -1) + "/"
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("ask_spread", 0F),
                                    1, true, -1));
                    // The 52-week range and the 1-month range are both prepared, and the saved
                    // period setting below decides which one row 12 shows.
                    float f52w_h_l = intent
                            .getFloatExtra("52_week_low", 0F);
                    float f52w_hi = intent
                            .getFloatExtra("52_week_high", 0F);
                    String hi_52w = "";
                    String lo_52w = "";
                    if (Float.isNaN(f52w_h_l)) {
                        lo_52w = "";
                    } else {
                        lo_52w = Util.formatNumberSigned(intent
                                .getFloatExtra("52_week_low", 0), 1,
                                true, -1);
                    }

                    if (Float.isNaN(f52w_hi)) {
                        hi_52w = "";
                    } else {
                        hi_52w = Util.formatNumberSigned(
                                intent.getFloatExtra("52_week_high", 0), 1,
                                true, -1);
                    }

                    float dataFeedFirstMonthLow =
                            intent.getFloatExtra("data_feed_1_month_low", 0F);
                    float dataFeedFirstMonthHigh =
                            intent.getFloatExtra("data_feed_1_month_high", 0F);
                    String lowFirst = "";
                    String highFirst = "";
                    if (Float.isNaN(dataFeedFirstMonthLow)) {
                        lowFirst = "";
                    } else {
                        lowFirst = Util.formatNumberSigned(intent
                                .getFloatExtra("data_feed_1_month_low", 0), 1,
                                true, -1);
                    }
                    if (Float.isNaN(dataFeedFirstMonthHigh)) {
                        highFirst = "";
                    } else {
                        highFirst = Util.formatNumberSigned(intent
                                .getFloatExtra("data_feed_1_month_high", 0), 1,
                                true, -1);
                    }

                    // The label for row 12 is cleared because switchButtonText carries the period
                    // name for the range shown.
                    bidAskValueViews[12].setText("");

                    // A missing setting counts as 2, which shows the 1-month range. The switch
                    // button in onClick flips the setting and calls loadStock again with
                    // dataStore.
                    if (this.intent.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                        switchButtonText.setText(R.string.period_1m);
                        detailViews[12]
                                .setText(lowFirst + "-" + highFirst);
                    } else {
                        switchButtonText.setText(R.string.period_52w);
                        detailViews[12]
                                .setText(lo_52w + "-" + hi_52w);
                    }

                    // The stock and ETF branches show the period switch and calculatorButton11,
                    // the opposite of the warrant branches.
                    switchButtonLayout.setVisibility(View.VISIBLE);
                    if (calculatorButton12 != null) {
                        calculatorButton12.setVisibility(View.GONE);
                    }
                    if (calculatorButton11 != null) {
                        calculatorButton11.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Rows for HK stocks on tablets: EPS, PE/PB, dividend, yields, payout, short
                    // selling, turnover, ratios, market cap, lot value, spreads and the chosen
                    // range.
                    String epsDelta = "";
                    float from = intent.getFloatExtra("eps", 0F);
                    if (Float.isNaN(from)) {
                        detailViews[0].setText(epsDelta);
                    } else {
                        detailViews[0].setText(Util.formatNumberFixed(
                                intent.getFloatExtra("eps", 0F), 2));
                    }

                    String pe = "", pb = "";
                    float pe_decimal = intent.getFloatExtra("pe", 0F);
                    float bp_decimal = intent.getFloatExtra("pb", 0F);
                    // A negative or NaN PE shows as empty, while PB is checked only for NaN.
                    if (Float.isNaN(pe_decimal) || pe_decimal < 0) {
                        pe = "";
                    } else {
                        pe = Util.formatNumberFixed(intent
                                .getFloatExtra("pe", 0F),
                                2);
                    }
                    if (Float.isNaN(bp_decimal)) {
                        pb = "";
                    } else {
                        pb = Util.formatNumberFixed(intent
                                .getFloatExtra("pb", 0F),
                                2);
                    }

                    detailViews[1].setText(pe + "/" + pb);
                    detailViews[1].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                    String dateDividend = "";
                    from = intent.getFloatExtra("dividend", 0F);
                    if (Float.isNaN(from)) {
                        detailViews[2].setText(dateDividend);
                    } else {
                        detailViews[2].setText(Util.formatNumberFixed(intent
                                .getFloatExtra("dividend", 0F), 3));
                    }

                    String ryieldTl = "";
                    float yield_ttm = intent
                            .getFloatExtra("yield", 0F);
                    float tield_ttm = intent
                            .getFloatExtra("tield_ttm", 0F);
                    if (Float.isNaN(yield_ttm)) {
                        ryieldTl = "";
                    } else {
                        ryieldTl = Util.formatNumberFixed(
                                intent.getFloatExtra(
                                        "yield", 0F), 2) + "%";
                    }

                    if (Float.isNaN(tield_ttm)) {
                        ryieldTl += "/" + "";
                    } else {
                        ryieldTl += "/"
                                + Util.formatNumberFixed(
                                        intent.getFloatExtra(
                                                "tield_ttm", 0F), 2)
                                + "%";
                    }
                    detailViews[3].setText(ryieldTl);

                    // A negative payout is hidden in the same way as a NaN one.
                    String dpayOut = "";
                    float item = intent.getFloatExtra("dividend_payout", 0F);
                    if (Float.isNaN(item) || item < 0) {
                        detailViews[4].setText(dpayOut);
                    } else {
                        detailViews[4].setText(Util.formatNumberFixed(intent
                                .getFloatExtra("dividend_payout", 0F),
                                2) + "%");
                    }

                    String shortSellDateStr = this.dataStore.getStringExtra(
                            "short_sell_date_time");
                    String date = "";
                    try {
                        Date shortSellDate =
                                DateFormats.dateTimeFormat
                                        .parse(shortSellDateStr);
                        date = dayMonthFormat.format(new Date(shortSellDate.getTime()));
                    } catch (Exception e) {
                    }

                    bidAskValueViews[5].setText(bidAskValueViews[5].getText().toString() + "("
                            + date + ")");
                    bidAskValueViews[6].setText(bidAskValueViews[6].getText().toString() + "("
                            + date + ")");
                    float shortSell = intent.getFloatExtra("short_sell", 0F);
                    if (Float.isNaN(shortSell)) {
                        detailViews[5].setText("");
                        detailViews[6].setText("");
                    } else {
                        detailViews[5].setText(Util.formatMoneyLocalized(
                                shortSell, true, 2, activity));
                        detailViews[6].setText(
                                Util.formatNumberFixed(intent
                                        .getFloatExtra("short_sell_pct", 0F), 2)
                                + "%");
                    }
                    detailViews[6].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                    String total_trn_rt = "";
                    float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
                    if (Float.isNaN(turnoverRate)) {
                        detailViews[7].setText(total_trn_rt);
                    } else {
                        total_trn_rt = Util.formatNumberFixed(turnoverRate, 2)
                                + "%";
                        detailViews[7].setText(total_trn_rt);
                    }

                    String stock = "";
                    String sector = "";
                    itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        stock = "";
                    } else {
                        stock = Util.formatNumberFixed(intent
                                .getFloatExtra("volume_ratio", 0),
                                2);
                    }
                    itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        sector = "";
                    } else {
                        sector =
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "rate_ratio", 0F), 2)
                                + "%";
                    }

                    detailViews[8].setText(stock + "/" + sector);

                    String totalAsset = "";
                    totalAsset = Util.formatMoneyLocalized(
                            intent.getFloatExtra("market_cap", 0F),
                            true, -1, activity);
                    detailViews[9].setText(totalAsset);
                    detailViews[10].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                            + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                    * intent.getFloatExtra("last", 0F)).intValue());

                    detailViews[11].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("bid_spread", 0F), 1,
                            true, -1) + "/"
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("ask_spread", 0F),
                                    1, true, -1));

                    float f52w_h_l = intent
                            .getFloatExtra("52_week_low", 0F);
                    float f52w_hi = intent
                            .getFloatExtra("52_week_high", 0F);
                    String hi_52w = "";

                    String lo_52w = "";
                    if (Float.isNaN(f52w_h_l)) {
                        lo_52w = "";
                    } else {
                        lo_52w = Util.formatNumberSigned(intent
                                .getFloatExtra("52_week_low", 0), 1,
                                true, -1);
                    }

                    if (Float.isNaN(f52w_hi)) {
                        hi_52w = "";
                    } else {
                        hi_52w = Util.formatNumberSigned(
                                intent.getFloatExtra("52_week_high", 0), 1,
                                true, -1);
                    }

                    float dataFeedFirstMonthLow =
                            intent.getFloatExtra("data_feed_1_month_low", 0F);
                    float dataFeedFirstMonthHigh =
                            intent.getFloatExtra("data_feed_1_month_high", 0F);
                    String lowFirst = "";
                    String highFirst = "";
                    if (Float.isNaN(dataFeedFirstMonthLow)) {
                        lowFirst = "";
                    } else {
                        lowFirst = Util.formatNumberSigned(intent
                                .getFloatExtra("data_feed_1_month_low", 0), 1,
                                true, -1);
                    }
                    if (Float.isNaN(dataFeedFirstMonthHigh)) {
                        highFirst = "";
                    } else {
                        highFirst = Util.formatNumberSigned(intent
                                .getFloatExtra("data_feed_1_month_high", 0), 1,
                                true, -1);
                    }

                    bidAskValueViews[12].setText("");

                    if (this.intent.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                        switchButtonText.setText(R.string.period_1m);
                        detailViews[12]
                                .setText(lowFirst + "-" + highFirst);
                    } else {
                        switchButtonText.setText(R.string.period_52w);
                        detailViews[12]
                                .setText(lo_52w + "-" + hi_52w);
                    }

                    switchButtonLayout.setVisibility(View.VISIBLE);
                    if (calculatorButton12 != null) {
                        calculatorButton12.setVisibility(View.GONE);
                    }
                    if (calculatorButton11 != null) {
                        calculatorButton11.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Non-HK market
                String epsDelta = "";
                // Non-HK rows on tablets: EPS, PE/PB, dividend, yields, payout, turnover, ratios,
                // suspension prices, circulation, market cap, lot value, spreads and the chosen
                // range. The bid/ask panel and the order book follow.
                float from = intent.getFloatExtra("eps", 0F);
                if (Float.isNaN(from)) {
                    detailViews[0].setText(epsDelta);
                } else {
                    detailViews[0].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("eps", 0F), 2));
                }

                float pe_decimal = intent
                        .getFloatExtra("pe", 0F);
                float bp_decimal = intent
                        .getFloatExtra("pb", 0F);

                String pe = "", pb = "";
                // code holds the sign of the PE: -1 for negative, 0 for zero, 1 for positive. Only
                // negative values are blanked; NaN fails both comparisons, takes 1 and is
                // formatted.
                int code = pe_decimal < 0 ? -1 : pe_decimal == 0 ? 0 : 1;
                if (code >= 0) {
                    pe = Util.formatNumberFixed(
                            intent.getFloatExtra("pe", 0F), 2);
                }
                if (Float.isNaN(bp_decimal)) {
                    pb = "";
                } else {
                    pb = Util.formatNumberFixed(
                            intent.getFloatExtra("pb", 0F), 2);
                }

                detailViews[1].setText(pe + "/" + pb);
                detailViews[1].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                String dateDividend = "";
                from = intent.getFloatExtra("dividend", 0F);
                if (Float.isNaN(from)) {
                    detailViews[2].setText(dateDividend);
                } else {
                    detailViews[2].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("dividend", 0F), 3));
                }

                String ryield = "";
                String ttm = "";
                float yield_ttm = intent.getFloatExtra("yield", 0f);
                float tield_ttm = intent.getFloatExtra("tield_ttm", 0f);
                if (Float.isNaN(yield_ttm)) {
                    ryield = "";
                } else {
                    ryield = Util.formatNumberFixed(
                            intent.getFloatExtra(
                                    "yield", 0F), 2) + "%";
                }

                if (Float.isNaN(tield_ttm)) {
                    ttm = "";
                } else {
                    ttm = Util.formatNumberFixed(
                            intent.getFloatExtra(
                                    "tield_ttm", 0F), 2)
                            + "%";
                }
                detailViews[3].setText(ryield + "/" + ttm);

                String dpayOut = "";
                float item = intent.getFloatExtra("dividend_payout", 0f);
                if (Float.isNaN(item) || item < 0) {
                    detailViews[4].setText(dpayOut);
                } else {
                    detailViews[4].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("dividend_payout", 0F),
                            2) + "%");
                }

                String total_trn_rt = "";
                float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[5].setText(total_trn_rt);
                } else {
                    total_trn_rt = Util.formatNumberFixed(turnoverRate, 2)
                            + "%";
                    detailViews[5].setText(total_trn_rt);
                }

                String stock = "";
                String sector = "";
                itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                if (Float.isNaN(itemPrice)) {
                    stock = "";
                } else {
                    stock = Util.formatNumberFixed(intent
                            .getFloatExtra("volume_ratio", 0), 2);
                }
                itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                if (Float.isNaN(itemPrice)) {
                    sector = "";
                } else {
                    sector =
                            Util.formatNumberFixed(intent.getFloatExtra(
                                    "rate_ratio", 0F), 2)
                            + "%";
                }

                detailViews[6].setText(stock + "/" + sector);

                // The up and down suspension prices are joined with a slash and use 3 as the
                // digits argument here; the non-HK phone branch uses 2.
                detailViews[7].setText(Util.formatNumberFixed(
                        intent.getFloatExtra("up_suspension_price", 0F), 3) + "/"
                        + Util.formatNumberFixed(intent
                                .getFloatExtra("down_suspension_price", 0F), 3));

                detailViews[8].setText(Util.formatMoneyLocalized(
                        intent.getFloatExtra("circulate", 0F), true, 2, activity));
                detailViews[9].setText(Util.formatMoneyLocalized(
                        intent.getFloatExtra("market_cap", 0F), true, 2, activity));
                detailViews[10].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                        + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                * intent.getFloatExtra("last", 0F)).intValue());

                detailViews[11].setText(Util.formatNumberSigned(
                        intent.getFloatExtra("bid_spread", 0F), 1, true, -1)
                        + "/"
                        + Util.formatNumberSigned(
                                intent.getFloatExtra("ask_spread", 0F), 1,
                                true, -1));

                float f52w_h_l = intent
                        .getFloatExtra("52_week_low", 0F);
                float f52w_hi = intent
                        .getFloatExtra("52_week_high", 0F);
                String hi_52w = "";
                String lo_52w = "";
                if (Float.isNaN(f52w_h_l)) {
                    lo_52w = "";
                } else {
                    lo_52w = Util.formatNumberSigned(intent
                            .getFloatExtra("52_week_low", 0), 1,
                            true, -1);
                }

                if (Float.isNaN(f52w_hi)) {
                    hi_52w = "";
                } else {
                    hi_52w = Util.formatNumberSigned(
                            intent.getFloatExtra("52_week_high", 0), 1,
                            true, -1);
                }

                float dataFeedFirstMonthLow =
                        intent.getFloatExtra("data_feed_1_month_low", 0F);
                float dataFeedFirstMonthHigh =
                        intent.getFloatExtra("data_feed_1_month_high", 0F);
                String lowFirst = "";
                String highFirst = "";
                if (Float.isNaN(dataFeedFirstMonthLow)) {
                    lowFirst = "";
                } else {
                    lowFirst = Util.formatNumberSigned(intent
                            .getFloatExtra("data_feed_1_month_low", 0), 1,
                            true, -1);
                }
                if (Float.isNaN(dataFeedFirstMonthHigh)) {
                    highFirst = "";
                } else {
                    highFirst = Util.formatNumberSigned(intent
                            .getFloatExtra("data_feed_1_month_high", 0), 1,
                            true, -1);
                }

                bidAskValueViews[12].setText("");

                if (this.intent.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                    switchButtonText.setText(R.string.period_1m);
                    detailViews[12]
                            .setText(lowFirst + "-" + highFirst);
                } else {
                    switchButtonText.setText(R.string.period_52w);
                    detailViews[12].setText(lo_52w + "-" + hi_52w);
                }

                switchButtonLayout.setVisibility(View.VISIBLE);
                if (calculatorButton12 != null) {
                    calculatorButton12.setVisibility(View.GONE);
                }
                if (calculatorButton11 != null) {
                    calculatorButton11.setVisibility(View.VISIBLE);
                }

                // The side panel reuses values computed for the rows: index 0 the rate ratio, 1
                // the volume ratio, 2 the PE (blank when negative or NaN), 3 the yield, 4 the
                // 52-week high and 5 the 52-week low.
                bidAskFieldViews[0].setText(sector);
                bidAskFieldViews[1].setText(stock);
                if (Float.isNaN(pe_decimal) || pe_decimal < 0) {
                    bidAskFieldViews[2].setText("");
                } else {
                    bidAskFieldViews[2].setText(Util.formatNumberFixed(intent
                            .getFloatExtra("pe", 0F),
                            2));
                }
                bidAskFieldViews[3].setText(ryield);
                bidAskFieldViews[4].setText(hi_52w);
                bidAskFieldViews[5].setText(lo_52w);
                // The order book is filled only for non-HK quotes, and updateOrderBook clears it
                // instead for SZ.
                updateOrderBook(intent);
            }
        } else if (hkMarket) {
            // Phones have fewer rows, so some values share a row, such as the strike and the
            // underlying symbol in row 0.
            if (marketId == 24) {
                // currentPage is set from the underlying symbol as in the tablet branch, but here
                // row 0 gets the link color.
                final String underlyingSymbol = this.dataStore.getStringExtra(
                        "underlying_symbol");
                try {
                    currentPage = Integer.parseInt(underlyingSymbol);
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1)
                            + "/"
                            + Util.formatNumberNoGrouping(currentPage, 5, false));
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.linkTextColors[Util.themeIndex]));
                } catch (Exception e) {
                    currentPage = 0;
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1)
                            + "/" + underlyingSymbol);
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                }

                String gearingMonneyness = "";
                float premiumPct = intent.getFloatExtra("premium_pct", 0.0F);
                if (Float.isNaN(premiumPct)) {
                    gearingMonneyness +=
                            Util.formatNumberFixed(intent.getFloatExtra("gearing", 0.0F), 2)
                            + "/";
                } else {
                    gearingMonneyness +=
                            Util.formatNumberFixed(intent.getFloatExtra("gearing", 0.0F), 2)
                            + "/"
                            + Util.formatNumberFixed(premiumPct, 2) + "%";
                }
                detailViews[1].setText(gearingMonneyness);

                detailViews[2].setText(Util.formatNumberSigned(
                        intent.getFloatExtra("call_price", 0.0F), 1, true, 2));
                detailViews[3].setText(
                        Util.formatNumberFixed(intent.getFloatExtra("spot_vs_call", 0.0F), 2)
                        + "%");
                detailViews[4].setText(Util.formatNumberAutoDigits(
                        intent.getFloatExtra("conv_ratio", 0.0F)));

                float moneyness = intent.getFloatExtra("moneyness", 0.0F);
                String priceOverOutstanding = "";
                if (Float.isNaN(moneyness)) {
                    detailViews[5].setText("");
                } else {
                    String otm;
                    if (moneyness < 0) {
                        otm = getString(R.string.quote_otm);
                    } else if (moneyness > 0) {
                        otm = getString(R.string.quote_itm);
                    } else {
                        otm = getString(R.string.quote_atm);
                    }
                    // Unlike the tablet branches, the phone branches show the signed moneyness
                    // value.
                    detailViews[5].setText(
                            Util.formatNumberFixed(moneyness, 2) + "%(" + otm + ")");
                    Util.applyChangeColor(getResources(), detailViews[5], moneyness);
                }


                priceOverOutstanding = Util.formatMoneyLocalized(
                        intent.getFloatExtra("outstanding_qty", 0.0F), true, 2, activity);
                priceOverOutstanding += "(" + Util.formatNumberFixed(
                        intent.getFloatExtra("outstanding_pct", 0.0F), 2) + "%)";
                detailViews[6].setText(priceOverOutstanding);

                float turnoverRate = intent.getFloatExtra("turnover_rate", 0.0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[7].setText("");
                } else {
                    detailViews[7].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                }

                String stock = Float.isNaN(intent.getFloatExtra("volume_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("volume_ratio", 0.0F), 2);
                String sector = Float.isNaN(intent.getFloatExtra("rate_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("rate_ratio", 0.0F), 2)
                        + "%";
                detailViews[8].setText(stock + "/" + sector);

                int remainingDay = intent.getIntExtra("remaining_day", 0);
                String statement = remainingDay == -1 ? ""
                        : String.valueOf(remainingDay)
                        + getResources().getString(R.string.quote_days);
                // Row 9 is the remaining days and the lot size. A remaining_day of -1 leaves only
                // "/" followed by the lot size.
                detailViews[9].setText(statement + "/" + String.valueOf(intent.getLongExtra(
                        "lot_size", 0)));

                float bidSpread = intent.getFloatExtra("bid_spread", 0.0F);
                float askSpread = intent.getFloatExtra("ask_spread", 0.0F);
                detailViews[10].setText(Util.formatNumberSigned(bidSpread, 1, true, -1) + "/"
                        + Util.formatNumberSigned(askSpread, 1, true, -1));
            } else if (marketId == 23) {
                // The underlying symbol is handled as in the 24 branch.
                final String underlyingSymbol =
                        this.dataStore.getStringExtra("underlying_symbol");
                try {
                    currentPage = Integer.parseInt(underlyingSymbol);
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1)
                            + "/"
                            + Util.formatNumberNoGrouping(currentPage, 5, false));
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.linkTextColors[Util.themeIndex]));
                } catch (Exception e) {
                    currentPage = 0;
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1)
                            + "/" + underlyingSymbol);
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                }

                float effGearing = intent.getFloatExtra("eff_gearing", 0.0F);
                if (Float.isNaN(effGearing)) {
                    detailViews[1].setText("");
                } else {
                    detailViews[1].setText(Util.formatNumberFixed(effGearing, 2));
                }
                detailViews[2].setText(
                        Util.formatNumberFixed(intent.getFloatExtra("gearing", 0.0F), 2));

                float premiumPct = intent.getFloatExtra("premium_pct", 0.0F);
                String premiumDelta = Float.isNaN(premiumPct) ? ""
                        : Util.formatNumberFixed(premiumPct, 2) + "%";
                float delta = intent.getFloatExtra("delta", 0.0F);
                // Here the premium carries its own "%" sign, and only "/" joins it to the delta.
                premiumDelta += "/" + (Float.isNaN(delta) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("delta", 0.0F), 4));
                detailViews[3].setText(premiumDelta);

                float impVolatility = intent.getFloatExtra("imp_volatility", 0.0F);
                detailViews[4].setText(Float.isNaN(impVolatility) ? ""
                        : Util.formatNumberFixed(impVolatility, 2)
                        + "%");

                float moneyness = intent.getFloatExtra("moneyness", 0.0F);
                if (Float.isNaN(moneyness)) {
                    detailViews[5].setText("");
                } else {
                    String otm;
                    if (moneyness < 0) {
                        otm = getString(R.string.quote_otm);
                    } else if (moneyness > 0) {
                        otm = getString(R.string.quote_itm);
                    } else {
                        otm = getString(R.string.quote_atm);
                    }
                    detailViews[5].setText(
                            Util.formatNumberFixed(moneyness, 2) + "%(" + otm + ")");
                    Util.applyChangeColor(getResources(), detailViews[5], moneyness);
                }

                // Row 6 shows the outstanding quantity followed by its percent in brackets.
                detailViews[6].setText(Util.formatMoneyLocalized(
                                intent.getFloatExtra("outstanding_qty", 0.0F), true, 2,
                                activity)
                        + "(" + Util.formatNumberFixed(intent.getFloatExtra(
                                "outstanding_pct", 0.0F), 2) + "%)");

                float turnoverRate = intent.getFloatExtra("turnover_rate", 0.0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[7].setText("");
                } else {
                    detailViews[7].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                }

                String stock = Float.isNaN(intent.getFloatExtra("volume_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("volume_ratio", 0.0F), 2);
                String sector = Float.isNaN(intent.getFloatExtra("rate_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("rate_ratio", 0.0F), 2)
                        + "%";
                detailViews[8].setText(stock + "/" + sector);

                int remainingDay = intent.getIntExtra("remaining_day", 0);
                String statement = remainingDay == -1 ? ""
                        : String.valueOf(remainingDay)
                        + getResources().getString(R.string.quote_days);
                detailViews[9].setText(statement + "/" + String.valueOf(intent.getLongExtra(
                        "lot_size", 0)));

                float bidSpread = intent.getFloatExtra("bid_spread", 0.0F);
                float askSpread = intent.getFloatExtra("ask_spread", 0.0F);
                detailViews[10].setText(Util.formatNumberSigned(bidSpread, 1, true, -1) + "/"
                        + Util.formatNumberSigned(askSpread, 1, true, -1));
            } else if (marketId == 4) {
                // ETF
                String premiumDividend = "";
                // Phone ETF rows. Here both the premium and the dividend are checked for NaN.
                float premiumPct = intent.getFloatExtra("premium_pct", 0.0F);
                float dividend = intent.getFloatExtra("dividend", 0.0F);
                premiumDividend += Float.isNaN(premiumPct) ? ""
                        : Util.formatNumberFixed(premiumPct, 2) + "%";
                premiumDividend += "/" + (Float.isNaN(dividend) ? ""
                        : Util.formatNumberFixed(dividend, 3));
                detailViews[0].setText(premiumDividend);
                detailViews[0].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                detailViews[1].setText(Util.getCurrencyName(activity,
                        intent.getStringExtra("currency")) + Util.formatNumberSigned(
                        intent.getFloatExtra("etf_nav", 0.0F), 1, true, -1));

                // The NAV update time is read as epoch milliseconds, and a missing value is
                // formatted as time 0.
                detailViews[2].setText(DateFormats.navUpdateFormat.format(new Date(
                        intent.getLongExtra("etf_nav_last_update", 0))));

                float yield = intent.getFloatExtra("yield", 0.0F);
                float tieldTtm = intent.getFloatExtra("tield_ttm", 0.0F);
                String ryield = Float.isNaN(yield) ? ""
                        : Util.formatNumberFixed(yield, 2) + "%";
                String pe = Float.isNaN(tieldTtm) ? ""
                        : Util.formatNumberFixed(tieldTtm, 2)
                        + "%";
                detailViews[3].setText(ryield + "/" + pe);
                detailViews[4].setText(getString(R.string.quote_exp_ratio_pa,
                        Util.formatNumberFixed(intent.getFloatExtra("exp_r_pct", 0.0F), 2) + "%"));

                float turnoverRate = intent.getFloatExtra("turnover_rate", 0.0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[5].setText("");
                } else {
                    detailViews[5].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                }
                detailViews[5].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                String stock = Float.isNaN(intent.getFloatExtra("volume_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("volume_ratio", 0.0F), 2);
                String sector = Float.isNaN(intent.getFloatExtra("rate_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("rate_ratio", 0.0F), 2)
                        + "%";
                detailViews[6].setText(stock + "/" + sector);
                detailViews[7].setText(Util.formatMoneyLocalized(
                        intent.getFloatExtra("market_cap", 0.0F), true, -1, activity));
                // Phone rows show only the lot size, without the value of one lot.
                detailViews[8].setText(
                        String.valueOf(intent.getLongExtra("lot_size", 0)));

                float bidSpread = intent.getFloatExtra("bid_spread", 0f);
                float askSpread = intent.getFloatExtra("ask_spread", 0f);
                detailViews[9].setText(Util.formatNumberSigned(bidSpread, 1, true, -1) + "/"
                        + Util.formatNumberSigned(askSpread, 1, true, -1));

                // Row 10 is "low-high". Each end is empty when NaN, so both missing give a lone
                // "-".
                float f52wLow = intent.getFloatExtra("52_week_low", 0.0F);
                float f52wHigh = intent.getFloatExtra("52_week_high", 0.0F);
                String lowAnd52 = Float.isNaN(f52wLow) ? ""
                        : Util.formatNumberSigned(intent.getFloatExtra("52_week_low", 0.0F), 1,
                                true, -1);
                String maxAnd52 = Float.isNaN(f52wHigh) ? ""
                        : Util.formatNumberSigned(intent.getFloatExtra("52_week_high", 0.0F), 1,
                                true, -1);
                detailViews[10].setText(lowAnd52 + "-" + maxAnd52);
            } else {
                // Rows for HK stocks on phones. The EPS color is reset only when a value is
                // present.
                String epsDelta = "";
                float eps = intent.getFloatExtra("eps", 0.0F);
                if (Float.isNaN(eps)) {
                    detailViews[0].setText(epsDelta);
                } else {
                    detailViews[0].setText(Util.formatNumberFixed(eps, 2));
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                }

                // A negative or NaN PE is blanked, and PB only when NaN, as in the tablet branch.
                float pe = intent.getFloatExtra("pe", 0.0F);
                float bp_decimal = intent.getFloatExtra("pb", 0.0F);
                String pe1 = Float.isNaN(pe) || pe < 0 ? ""
                        : Util.formatNumberFixed(pe, 2);
                String pb = Float.isNaN(bp_decimal) ? ""
                        : Util.formatNumberFixed(bp_decimal, 2);
                detailViews[1].setText(pe1 + "/" + pb);
                detailViews[1].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                String dateDividend = "";
                float from = intent.getFloatExtra("dividend", 0.0F);
                if (Float.isNaN(from)) {
                    detailViews[2].setText(dateDividend);
                } else {
                    detailViews[2].setText(
                            Util.formatNumberFixed(from, 3));
                }

                String ryieldTl = "";
                float yield_ttm = intent.getFloatExtra("yield", 0.0F);
                float tield_ttm = intent.getFloatExtra("tield_ttm", 0.0F);
                ryieldTl = Float.isNaN(yield_ttm) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("yield", 0.0F), 2) + "%";
                ryieldTl += "/" + (Float.isNaN(tield_ttm) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("tield_ttm", 0.0F), 2)
                        + "%");
                detailViews[3].setText(ryieldTl);

                String dpayOut = "";
                float item = intent.getFloatExtra("dividend_payout", 0.0F);
                if (Float.isNaN(item) || item < 0) {
                    detailViews[4].setText(dpayOut);
                } else {
                    detailViews[4].setText(
                            Util.formatNumberFixed(item, 2) + "%");
                }

                float turnoverRate = intent.getFloatExtra("turnover_rate", 0.0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[5].setText("");
                } else {
                    detailViews[5].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                }
                detailViews[5].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                String stock = Float.isNaN(intent.getFloatExtra("volume_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("volume_ratio", 0.0F), 2);
                String sector = Float.isNaN(intent.getFloatExtra("rate_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("rate_ratio", 0.0F), 2)
                        + "%";
                detailViews[6].setText(stock + "/" + sector);

                detailViews[7].setText(
                        Util.formatMoneyLocalized(intent.getFloatExtra("market_cap", 0.0F), true,
                                -1, activity));
                detailViews[8].setText(
                        String.valueOf(intent.getLongExtra("lot_size", 0)));

                float bidSpread = intent.getFloatExtra("bid_spread", 0.0F);
                float askSpread = intent.getFloatExtra("ask_spread", 0.0F);
                detailViews[9].setText(Util.formatNumberSigned(bidSpread, 1, true, -1) + "/"
                        + Util.formatNumberSigned(askSpread, 1, true, -1));

                float f52wLow = intent.getFloatExtra("52_week_low", 0.0F);
                float f52wHigh = intent.getFloatExtra("52_week_high", 0.0F);
                String lowAnd52 = Float.isNaN(f52wLow) ? ""
                        : Util.formatNumberSigned(intent.getFloatExtra("52_week_low", 0.0F), 1,
                                true, -1);
                String maxAnd52 = Float.isNaN(f52wHigh) ? ""
                        : Util.formatNumberSigned(intent.getFloatExtra("52_week_high", 0.0F), 1,
                                true, -1);
                detailViews[10].setText(lowAnd52 + "-" + maxAnd52);
            }
        } else {
            // Non-HK phone rows. The side panel here puts the whole "low-high" range at index 4
            // and does not write index 5.
            String epsDelta = "";
            float eps = intent.getFloatExtra("eps", 0F);
            if (Float.isNaN(eps)) {
                detailViews[0].setText(epsDelta);
            } else {
                detailViews[0].setText(Util.formatNumberFixed(eps, 2));
                detailViews[0].setTextColor(getResources().getColor(
                        ResourceIdSets.normalTextColors[Util.themeIndex]));
            }

            float pe = intent.getFloatExtra("pe", 0F);
            float bp_decimal = intent.getFloatExtra("pb", 0F);
            String pe1 = Float.isNaN(pe) || pe < 0 ? "" : Util.formatNumberFixed(
                    intent.getFloatExtra("pe", 0F), 2);
            String pb = Float.isNaN(bp_decimal) ? "" : Util.formatNumberFixed(
                    intent.getFloatExtra("pb", 0F), 2);
            detailViews[1].setText(pe1 + "/" + pb);

            String dateDividend = "";
            float from = intent.getFloatExtra("dividend", 0F);
            if (Float.isNaN(from)) {
                detailViews[2].setText(dateDividend);
            } else {
                detailViews[2].setText(Util.formatNumberFixed(
                        intent.getFloatExtra("dividend", 0F), 3));
            }

            String ryieldTl = "";
            float yield_ttm = intent.getFloatExtra("yield", 0F);
            float tield_ttm = intent.getFloatExtra("tield_ttm", 0F);
            ryieldTl = Float.isNaN(yield_ttm) ? "" : Util.formatNumberFixed(
                    intent.getFloatExtra("yield", 0F), 2) + "%";
            ryieldTl += "/"
                    + (Float.isNaN(tield_ttm) ? "" : Util.formatNumberFixed(
                            intent.getFloatExtra("tield_ttm", 0F), 2) + "%");
            detailViews[3].setText(ryieldTl);

            String dpayOut = "";
            float item = intent.getFloatExtra("dividend_payout", 0F);
            if (Float.isNaN(item) || item < 0) {
                detailViews[4].setText(dpayOut);
            } else {
                detailViews[4].setText(Util.formatNumberFixed(
                        intent.getFloatExtra("dividend_payout", 0F), 2) + "%");
            }

            float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
            if (Float.isNaN(turnoverRate)) {
                detailViews[5].setText("");
            } else {
                detailViews[5].setText(Util.formatNumberFixed(turnoverRate, 2)
                        + "%");
            }

            detailViews[5].setTextColor(getResources().getColor(
                    ResourceIdSets.normalTextColors[Util.themeIndex]));

            String stock = "";
            String sector = "";
            itemPrice = intent.getFloatExtra("volume_ratio", 0F);
            if (Float.isNaN(itemPrice)) {
                stock = "";
            } else {
                stock = Util.formatNumberFixed(
                        intent.getFloatExtra("volume_ratio", 0F), 2);
            }
            itemPrice = intent.getFloatExtra("rate_ratio", 0F);
            if (Float.isNaN(itemPrice)) {
                sector = "";
            } else {
                sector = Util.formatNumberFixed(
                        intent.getFloatExtra("rate_ratio", 0F), 2) + "%";
            }

            detailViews[6].setText(stock + "/" + sector);

            // Here the suspension prices use 2 as the digits argument.
            detailViews[7].setText(Util.formatNumberFixed(intent.getFloatExtra(
                    "up_suspension_price", 0F), 2)
                    + "/"
                    + Util.formatNumberFixed(intent.getFloatExtra(
                            "down_suspension_price", 0F), 2));

            detailViews[8].setText(String.valueOf(intent.getLongExtra(
                    "lot_size", 0)));

            detailViews[9].setText(Util.formatNumberSigned(
                    intent.getFloatExtra("bid_spread", 0F), 1, true, -1)
                    + "/"
                    + Util.formatNumberSigned(
                            intent.getFloatExtra("ask_spread", 0F), 1,
                            true, -1));

            float f52w_h_l = intent.getFloatExtra("52_week_low", 0F);
            float f52w_hi = intent.getFloatExtra("52_week_high", 0F);
            String hi_52w = "";
            String lo_52w = "";
            if (Float.isNaN(f52w_h_l)) {
                lo_52w = "";
            } else {
                lo_52w = Util.formatNumberSigned(
                        intent.getFloatExtra("52_week_low", 0F), 1,
                        true, -1);
            }

            if (Float.isNaN(f52w_hi)) {
                hi_52w = "";
            } else {
                hi_52w = Util.formatNumberSigned(
                        intent.getFloatExtra("52_week_high", 0F), 1,
                        true, -1);
            }

            detailViews[10].setText(lo_52w + "-" + hi_52w);

            bidAskFieldViews[0].setText(sector);
            bidAskFieldViews[1].setText(stock);
            bidAskFieldViews[2].setText(Float.isNaN(pe) || pe < 0 ? ""
                    : Util.formatNumberFixed(
                            intent.getFloatExtra("pe", 0F), 2));
            bidAskFieldViews[3].setText(Util.formatNumberFixed(
                    intent.getFloatExtra("yield", 0F), 2) + "%");
            bidAskFieldViews[4].setText(lo_52w + "-" + hi_52w);
            // SZ quotes get a cleared order book instead.
            updateOrderBook(intent);
        }

        // Both bid and ask labels get the delay text for every market and layout.
        // applyTextSizes runs after all values are in place.
        bidLabelText.setText(R.string.delay);
        askLabelText.setText(R.string.delay);
        applyTextSizes();

        // Query chart data for the loaded symbol
        if (chartController != null) {
            // The chart is only queried when chartController exists. Without it, no timeout task
            // is posted either.
            Util.logMessage(className, "query chart");
            // The controller is cleared and given the market before the load: null for HK and "SH"
            // otherwise, the same values chartRetryTask uses.
            chartController.clear();
            if (hkMarket) {
                chartController.onSymbolChanged(null);
            } else {
                chartController.onSymbolChanged("SH");
            }

            // The code of the stored quote, or -1 if missing, is negated for SZ listings, matching
            // the negative SZ codes that onResponse sends.
            int code = this.dataStore.getIntExtra("code", -1);
            if (this.dataStore.getStringExtra("exchange") != null
                    && this.dataStore.getStringExtra("exchange").contains("SZ")) {
                code *= -1;
            }
            chartController.loadCodesByIndex(code);
            // Cleared on every load, so a chart from the previous symbol is not treated as loaded.
            // The timeout task is posted on refreshHandler and runs 5000 ms later. refreshHandler
            // must be non-null whenever chartController is set.
            chartLoaded = false;
            refreshHandler.postDelayed(chartRetryTask, 5000);
        }
    }

    private void refreshLastUpdate() {
        return;
    }

    /**
     * Opens the stock detail page for the code in dataStore. The id is the 5-digit code plus ".SH"
     * when Util.isInvalidIndex is true and ".HK" otherwise, and an SZ exchange replaces it with
     * the 6-digit code plus ".SZ". An HK id goes to stock_id and opens page 8; any other id goes
     * to stock_id_sh and opens page 75.
     */
    private void openStockDetail() {
        int code;
        String stockStr;
        if (dataStore == null) {
            return;
        }
        // A missing code defaults to 1.
        code = dataStore.getIntExtra("code", 1);
        stockStr = Util.formatNumberNoGrouping(code, 5, false) + (Util.isInvalidIndex(code) ? ".SH" : ".HK");
        if (dataStore.getStringExtra("exchange") != null && dataStore.getStringExtra("exchange").contains("SZ")) {
            stockStr = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
        }
        if (stockStr.contains("HK")) {
            quoteCache.putExtra("stock_id", stockStr);
            AppSettingsStore.saveStockIds(((MainActivity) getActivity()), quoteCache);
            ((MainActivity) getActivity()).openPage(8);
        } else {
            quoteCache.putExtra("stock_id_sh", stockStr);
            AppSettingsStore.saveStockIds(((MainActivity) getActivity()), quoteCache);
            ((MainActivity) getActivity()).openPage(75);
        }
    }

    /**
     * Shows the high/low breakout badge only for aa_market_id 0 or 4, and hides and clears it for
     * every other id. high_low_indicator values 7, 14, 30, 90 and 365 pick a high string, their
     * negatives pick a low string, and any other value hides the badge.
     */
    private void updateHighLowLabel(MarketStatusIntent intent) {
        int daysCount, type;
        if (intent == null) {
            return;
        }
        if (intent.getIntExtra("aa_market_id", 0) != 0 && intent.getIntExtra("aa_market_id", 0) != 4) {
            weekRangeBadge.setBackgroundResource(0);
            weekRangeBadge.setText("");
            weekRangeBadge.setVisibility(View.GONE);
            return;
        }
        weekRangeBadge.setVisibility(View.GONE);
        // daysCount holds a string resource id, not a count. type is 1 for highs, -1 for lows and
        // 0 for neither.
        switch (intent.getIntExtra("high_low_indicator", 0)) {
            case 365:
                daysCount = com.valletro.cms.R.string.watchlist_break_52w_hi;
                type = 1;
                break;
            case 90:
                daysCount = com.valletro.cms.R.string.watchlist_break_3m_hi;
                type = 1;
                break;
            case 30:
                daysCount = com.valletro.cms.R.string.watchlist_break_1m_hi;
                type = 1;
                break;
            case 14:
                daysCount = com.valletro.cms.R.string.watchlist_break_10d_hi;
                type = 1;
                break;
            case 7:
                daysCount = com.valletro.cms.R.string.watchlist_break_5d_hi;
                type = 1;
                break;
            case -7:
                daysCount = com.valletro.cms.R.string.watchlist_break_5d_lo;
                type = -1;
                break;
            case -14:
                daysCount = com.valletro.cms.R.string.watchlist_break_10d_lo;
                type = -1;
                break;
            case -30:
                daysCount = com.valletro.cms.R.string.watchlist_break_1m_lo;
                type = -1;
                break;
            case -90:
                daysCount = com.valletro.cms.R.string.watchlist_break_3m_lo;
                type = -1;
                break;
            case -365:
                daysCount = com.valletro.cms.R.string.watchlist_break_52w_lo;
                type = -1;
                break;
            default:
                daysCount = 0;
                type = 0;
                break;
        }
        // Util.signMultiplier swaps the two background and text color sets between highs and lows,
        // just as it swaps the arrow sets in loadStock.
        if (type > 0) {
            if (Util.signMultiplier == 1) {
                weekRangeBadge.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                weekRangeBadge.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
            } else {
                weekRangeBadge.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                weekRangeBadge.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
            }
            weekRangeBadge.setText(daysCount);
            weekRangeBadge.setVisibility(View.VISIBLE);
        } else if (type < 0) {
            if (Util.signMultiplier == 1) {
                weekRangeBadge.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                weekRangeBadge.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
            } else {
                weekRangeBadge.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                weekRangeBadge.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
            }
            weekRangeBadge.setText(daysCount);
            weekRangeBadge.setVisibility(View.VISIBLE);
        } else {
            weekRangeBadge.setBackgroundResource(0);
            weekRangeBadge.setText("");
            weekRangeBadge.setVisibility(View.GONE);
        }
    }

    private void clearViews() {
        return;
    }

    /**
     * Keyword result from the picker: navigates to page 15 with the keyword as the code string,
     * after navigateToPage puts this market's id on the page stack.
     */
    @Override
    public boolean onKeywordSelected(String keyword) {
        Bundle args = new Bundle();
        args.putString("code", keyword);
        navigateToPage(15, args);
        return true;
    }

    /**
     * Handles every reply to this fragment's requests: quote replies (328 and 332), the follow-up
     * 300 reply and 232. Nothing happens once the activity is gone or finishing.
     */
    @Override
    public void onResponse(Response response) {
        MarketStatusIntent update;
        boolean quote_change = false;
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The loading dialog is hidden before any status check, so it also closes when a request
        // fails.
        activity.hideLoadingDialogOnUiThread();
        // The reply carries the request it answers, and that request's high part decides the
        // handling below.
        PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
        // Status 4 ends handling with nothing shown. A missing status counts as 5, which the check
        // below treats as an error.
        if (response.getIntExtra("status", 5) == 4) {
            return;
        }
        // Only error statuses on requests other than 300 reach the user. A failed 300 request
        // falls through to its case below, which clears the news indicator. Silent failures for
        // 196 keep hk_last_quote_type unchanged; every other failure resets it to 0. An unknown
        // code is status 6, as the quote tasks (332, 328) give it.
        if (request.getHighPart() != 300 && request.getHighPart() != 300 && response.getIntExtra("status", 5) != 0) {
            if (request.getHighPart() == 196) {
                return;
            }
            if (response.getIntExtra("status", 5) == 6) {
                Util.showSuccessFailSimple(getChildFragmentManager(), getString(com.valletro.cms.R.string.incorrect_code), false, null);
            } else {
                Util.showSuccessFailSimple(getChildFragmentManager(), getString(com.valletro.cms.R.string.network_error), false, null);
            }
            intent.putExtra("hk_last_quote_type", 0);
            return;
        }
        // Reached only by successful replies and by 300 replies.
        super.onResponse(response);
        switch (request.getHighPart()) {
            case 232:
                // A 232 reply carries the quote on the request's "code" extra, not in the body,
                // and the quote is loaded without changing the title.
                update = (MarketStatusIntent) request.getParcelableExtra("code");
                loadStock(update, quote_change);
                return;
            case 300:
                if (response.getIntExtra("status", 5) == 0 && !response.getParcelableArrayListExtra("body").isEmpty()) {
                    HeadlineIntent headline = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
                    // The indicator is set only when the first headline belongs to the code shown
                    // now, so a late reply for an earlier code is dropped. A failed or empty reply
                    // clears the indicator.
                    if (headline.getIntExtra("stock_code", 0) == currentCode) {
                        int indi = headline.getIntExtra("news_indicator", 0);
                        ((MainActivity) getActivity()).setNewsIndicatorText("" + indi);
                    }
                } else {
                    ((MainActivity) getActivity()).setNewsIndicatorText("");
                }
                return;
            case 328:
            case 332:
                break;
            default:
                return;
        }
        // Keeps the list header as tall as the list. It only relayouts when the height really differs,
        // avoiding a layout pass on every response.
        if (listHeaderView.getLayoutParams().height != quoteList.getMeasuredHeight()) {
            listHeaderView.getLayoutParams().height = quoteList.getMeasuredHeight();
            listHeaderView.requestLayout();
        }
        // Only the first element of the body is used.
        update = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
        // A suspended stock gets a notice with one button, and loading continues.
        if (update.getStringExtra("suspense").equals("Y")) {
            dialog = Util.buildOneButtonDialog(activity, getResources().getString(com.valletro.cms.R.string.suspension), getResources().getString(com.valletro.cms.R.string.ok), null);
            dialog.show();
        }
        // Ends the pull-to-refresh state that may have started this load.
        if (quoteList.isRefreshing()) {
            quoteList.setRefreshing(false);
        }
        // Follow-up request 2 (high part 300) asks for the news indicator of this code. Example:
        // code 1 on SZ is sent as the list [-1].
        PairedFlagIntent request2 = getRequest(2);
        String exchange = update.getStringExtra("exchange");
        boolean isSzStock = exchange != null && exchange.contains("SZ");
        // Shenzhen codes are requested as negative numbers
        int multiplier = isSzStock ? -1 : 1;
        int[] codeList = new int[]{update.getIntExtra("code", 0) * multiplier};
        request2.putExtra("code_list", codeList);
        ((MainActivity) getActivity()).sendRequest(request2, this);
        getRequest(0);
        // Branches on currentCode, not on the returned code. The history, the stock id and the
        // head of the page stack are written for the market that code belongs to.
        if (!Util.isInvalidIndex(currentCode)) {
            hkMarket = true;
            intent.addLatestSearch(currentCode);
            intent.putExtra("last_quote", currentCode);
            AppSettingsStore.saveLatestSearch(activity, intent);
            quoteCache.putExtra("stock_id", "" + currentCode);
            AppSettingsStore.saveStockIds(getActivity(), quoteCache);
            ArrayList<Integer> stackList = intent.getIntegerArrayListExtra("page_stack");
            // The head ends up as 0 in both paths; for example a head of 73 becomes 0. The branch
            // below does the same with 73.
            int stackHead = stackList.remove(0);
            if (stackHead == 0) {
                stackList.add(0, stackHead);
            } else {
                stackList.add(0, 0);
            }
            updateQuote(update);
        } else {
            // Non-HK path: the code goes into the A-share history and last_quote_sh, and the stock
            // id is written under stock_id_sh.
            hkMarket = false;
            intent.addAShareLatestSearch(currentCode);
            intent.putExtra("last_quote_sh", currentCode);
            AppSettingsStore.saveLatestSearchSh(activity, intent);

            int code;
            String stockStr;
            code = update.getIntExtra("code", 1);
            // Same id format as openStockDetail: 5 digits plus ".SH" or ".HK", or 6 digits plus
            // ".SZ".
            stockStr = Util.formatNumberNoGrouping(code, 5, false) + (Util.isInvalidIndex(code) ? ".SH" : ".HK");
            if (update.getStringExtra("exchange") != null && update.getStringExtra("exchange").contains("SZ")) {
                stockStr = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
            }
            quoteCache.putExtra("stock_id_sh", stockStr);
            AppSettingsStore.saveStockIds(getActivity(), quoteCache);
            ArrayList<Integer> stackList = intent.getIntegerArrayListExtra("page_stack");
            int stackHead = stackList.remove(0);
            if (stackHead == 73) {
                stackList.add(0, stackHead);
            } else {
                stackList.add(0, 73);
            }
        }
        // Cleared so that scrolling loads the footer pages again for the new code.
        subContentLoaded = false;
        subChartLoaded = false;
        // The footer with the web views is kept only for HK. ListView requires footers to be added
        // before setAdapter on older platform versions, so the adapter is detached and reattached
        // around each change. For HK this happens only when the footer is missing.
        if (hkMarket) {
            if (quoteList.getFooterViewsCount() == 0) {
                quoteList.setAdapter(null);
                quoteList.addFooterView(footerView);
                quoteList.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            }
        } else {
            quoteList.setAdapter(null);
            quoteList.removeFooterView(footerView);
            quoteList.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
        }
        activity.showRightAndLeftButtons();
        setupQuoteSection();
        // Stored in the settings; error replies and onPause reset it to 0.
        int quote_type = update.getIntExtra("quote_type", 0);
        intent.putExtra("hk_last_quote_type", quote_type);
        quote_change = true;
        // Passing true lets loadStock update the page title.
        loadStock(update, quote_change);
    }

    /**
     * Result from the picker. The back stack is cleared, and keeps the previous code only when the
     * new code and the old one fall on different sides of Util.isInvalidIndex, so Back returns
     * across a market switch. Example: an old code A for which the check is false and a new code B
     * for which it is true leave backStack as [A].
     */
    @Override
    public boolean onCodeSelected(int selectedCode) {
        backStack.clear();
        boolean flag1 = Util.isInvalidIndex(selectedCode) && !Util.isInvalidIndex(currentCode);
        boolean flag2 = !Util.isInvalidIndex(selectedCode) && Util.isInvalidIndex(currentCode);
        if (flag1 || flag2) {
            backStack.add(0, currentCode);
        }
        currentCode = selectedCode;
        resetView();
        loadQuote(selectedCode);
        return true;
    }

    /**
     * USER lets the device sensor and the user's rotation setting decide the orientation.
     */
    @Override
    public int getDefaultOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    /**
     * Replaces the chart controller. A running controller is stopped and destroyed first. The new
     * one gets null for HK and "SH" otherwise, and its refresh override pushes the loaded series
     * into timeLineChart. If a quote is already stored, a fresh query starts with a new 5000 ms
     * retry.
     */
    @Override
    protected void loadBinaryData() {
        String ex = null;
        Util.logMessage(className, "loadBinaryData");
        if (chartController != null && chartController.isRunning()) {
            chartController.stop();
        }
        if (chartController != null) {
            chartController.destroy();
            chartController = null;
        }
        // LOAD CHART DATA
        if (!hkMarket) {
            ex = "SH";
        }
        chartController = new ChartController(getActivity(), ex) {

            @Override
            public void refresh() {
                // refresh can arrive after the fragment was paused or removed, or before a quote
                // exists. It then does nothing and leaves chartLoaded false.
                if (!isAdded() || !isResumed() || isRemoving() || isDetached() || timeLineChart == null || dataStore == null) {
                    return;
                }
                // The code is negated for SZ as in the load call, so the getters below read the
                // same entry that was requested.
                int chartCode = dataStore.getIntExtra("code", 0);
                if (dataStore.getStringExtra("exchange") != null && dataStore.getStringExtra("exchange").contains("SZ")) {
                    chartCode *= -1;
                }
                Util.logMessage("ChartController", "ChartController ack:" + chartCode);
                chartLoaded = true;
                // Data arrived, so the pending chartRetryTask is cancelled. Otherwise it fires 5000
                // ms after loading starts, as posted below.
                refreshHandler.removeCallbacks(chartRetryTask);
                // All chart data is set before refreshChart, and the progress bar is hidden only
                // after it.
                timeLineChart.selectFirstSeries();
                timeLineChart.load(getActivity(), getChartInfo(chartCode));
                timeLineChart.setHighValue(getMaxPrice(chartCode));
                timeLineChart.setLowValue(getMinPrice(chartCode));
                timeLineChart.setYData(getChartData(chartCode));
                timeLineChart.setPreCloseValue(dataStore.getFloatExtra("prev_close", 0.0f));
                timeLineChart.setXData(getSeries(chartCode));
                timeLineChart.setSpacingHint(getLastPrice(chartCode));
                timeLineChart.refreshChart();
                chartProgress.setVisibility(View.GONE);
            }
        };
        chartController.start();
        chartController.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        chartController.getViewManager().flushViews();
        if (dataStore != null) {
            chartLoaded = false;
            // Any pending retry is removed before a new one is posted, so only one retry chain
            // runs at a time.
            refreshHandler.removeCallbacks(chartRetryTask);
            if (chartController != null) {
                chartController.clear();
                int code = dataStore.getIntExtra("code", -1);
                if (dataStore.getStringExtra("exchange") != null && dataStore.getStringExtra("exchange").contains("SZ")) {
                    code *= -1;
                }
                chartController.loadCodesByIndex(code);
            }
            refreshHandler.postDelayed(chartRetryTask, 5000);
        }
        // Without live updates, the performance info and the high/low badge are filled from the
        // stored quote at once.
        if (!liveEnabled && dataStore != null) {
            fillPerfInfo(dataStore);
            updateHighLowLabel(dataStore);
        }
    }

    public boolean isHkMode() {
        return hkMarket;
    }

    /**
     * Builds the request for a BaseFragment slot. Slot 0 is the quote request, whose high part
     * loadQuote sets. Slot 1 uses parts 196 and 0, and slot 2 uses high part 300 for the follow-up
     * in onResponse. Every request carries the language, 2 if unset, and className as its action.
     */
    @Override
    protected PairedFlagIntent createRequest(int idx) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.putExtra("language", intent.getIntExtra("language", 2));
        request.setAction(className);
        MainActivity activity;
        switch (idx) {
            case 0:
                activity = (MainActivity) getActivity();
                // Without a launch intent, the member id is the literal string "null", not a null
                // value.
                request.putExtra("member_id", activity.hasLaunchIntent() ? activity.getUserSession().getStringExtra("member_id") : "null");
                request.putExtra("quality", 0);
                break;
            case 1:
                request.setParts(196, 0);
                request.putExtra("type_id", 0);
                break;
            case 2:
                request.setHighPart(300);
                break;
        }
        return request;
    }

    /**
     * Back first walks backStack and loads each code it pops. Once the list is empty, the key goes
     * to BaseFragment.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backStack.size() != 0) {
            currentCode = backStack.remove(0);
            loadQuote(currentCode);
            return true;
        }
        return super.onKeyEvent(keyCode, event);
    }

    /**
     * Prepares state before the view is built. It reads the settings and chart settings, seeds
     * empty histories with codes 1 and 600000, picks the market from the head of the page stack
     * and chooses currentCode. It also reads the animation flag, derives textSizeOffset and loads
     * the market's portfolio.
     */
    @Override
    public void onPreCreateView(final Bundle savedInstanceState) {
        intent = ((MainActivity) getActivity()).getAppSettings();
        quoteCache = ((MainActivity) getActivity()).getChartSettings();

        quoteCache.putExtra("from_page", 0);

        // Seeding keeps last_quote and last_quote_sh usable as defaults, below and in the
        // add-to-portfolio click.
        if (intent.getIntegerArrayListExtra("latest_search").size() == 0) {
            intent.addLatestSearch(1);
            intent.putExtra("last_quote", 1);
            AppSettingsStore.saveLatestSearch(getActivity(), intent);
        }

        if (intent.getIntegerArrayListExtra("latest_search_sh").size() == 0) {
            intent.addAShareLatestSearch(600000);
            intent.putExtra("last_quote_sh", 600000);
            AppSettingsStore.saveLatestSearchSh(getActivity(), intent);
        }

        // The page on top of the stack decides between the HK and the China market
        int topPage = intent.getIntegerArrayListExtra("page_stack").get(0);
        // get(0) needs a non-empty page_stack. A head of 73 selects non-HK, and any other value
        // selects HK.
        if (topPage == 73) {
            if (hkMarket) {
                hkMarket = false;
            }
        } else {
            if (!hkMarket) {
                hkMarket = true;
            }
        }

        // A code argument overrides the saved last quote. When the arguments lack "code", the
        // defaults 1 and 600000 apply.
        if (hkMarket) {
            currentCode = intent.getIntExtra("last_quote", 1);
            if (getArguments() != null)
                currentCode = getArguments().getInt("code", 1);
        } else {
            currentCode = intent.getIntExtra("last_quote_sh", 600000);
            if (getArguments() != null)
                currentCode = getArguments().getInt("code", 600000);
        }

        hkAnimationPending = intent.getBooleanExtra("show_hkquote_animation", false);

        textSizeOffset = 0.0F;

        // Font size 1 gives -5 px, 3 gives +3, 4 gives +7 and any other value 0. Tablets then
        // scale the result, so 7 × 1.65625 = 11.59375 px.
        switch (Util.fontSize) {
            case 1:
                textSizeOffset = -5.0F;
                break;
            case 3:
                textSizeOffset = 3.0F;
                break;
            case 4:
                textSizeOffset = 7.0F;
                break;
        }

        if (getString(R.string.is_tablet).equals("true")) {
            textSizeOffset *= 1.65625f;
        }

        activePanel = 0;
        myPortfolio = hkMarket ? AppSettingsStore.loadGroupedMyPortfolioHk(getContext()) : AppSettingsStore
                .loadGroupedMyPortfolioCn(getContext());
    }

    /**
     * Builds the root view every time, but inflates the header and footer only once and keeps them
     * in fields. Their child views and view arrays are looked up only on that first pass. Returns
     * the root, which holds the list and the floating views.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detailed_quote_base, container, false);
        if (listHeaderView == null) {
            listHeaderView = inflater.inflate(R.layout.view_detailed_quote_hd, null, false);
            switchButtonLayout = listHeaderView.findViewById(ViewIds.layout_switch_button);
            switchButtonLayout.setOnClickListener(this);
            switchButtonText = (TextView) listHeaderView.findViewById(ViewIds.text_view_switch_button);
            chartProgress = listHeaderView.findViewById(ViewIds.progress_bar_chart);
            dividendHistoryLayout = listHeaderView.findViewById(ViewIds.layout_dividend_history);
            addButton = (Button) listHeaderView.findViewById(ViewIds.button_add);
            addPanelButton = (Button) listHeaderView.findViewById(ViewIds.button_add_panel);
            descriptionView = (TextView) listHeaderView.findViewById(ViewIds.text_view_name);
            aShareButton = (Button) listHeaderView.findViewById(ViewIds.button_a_button);
            hButton = (Button) listHeaderView.findViewById(ViewIds.button_h_button);
            shHkButton = (Button) listHeaderView.findViewById(ViewIds.button_sh_hk_button);
            inputText = (TextView) listHeaderView.findViewById(ViewIds.text_view_input);
            currencyText = (TextView) listHeaderView.findViewById(ViewIds.text_view_currency);
            dividendHeaderText = (TextView) listHeaderView.findViewById(ViewIds.text_view_dividend_history_header);
            changeArrow = (ImageView) listHeaderView.findViewById(ViewIds.image_view_price_arrow);
            weekRangeBadge = (TextView) listHeaderView.findViewById(ViewIds.text_view_52_weeks);
            currentPriceText = (TextView) listHeaderView.findViewById(ViewIds.text_view_current_price);
            changeText = (TextView) listHeaderView.findViewById(ViewIds.text_view_change);
            highText = (TextView) listHeaderView.findViewById(ViewIds.text_view_high);
            lowText = (TextView) listHeaderView.findViewById(ViewIds.text_view_low);
            openPriceText = (TextView) listHeaderView.findViewById(ViewIds.text_view_open);
            prevCloseView = (TextView) listHeaderView.findViewById(ViewIds.text_view_pre_cls);
            avgPriceText = (TextView) listHeaderView.findViewById(ViewIds.text_view_avg_price);
            volumeView = (TextView) listHeaderView.findViewById(ViewIds.text_view_volume);
            turnoverView = (TextView) listHeaderView.findViewById(ViewIds.text_view_turnover);
            quoteMethodView = (TextView) listHeaderView.findViewById(ViewIds.text_view_quote_method);
            lastUpdateView = (TextView) listHeaderView.findViewById(ViewIds.text_view_last_update);
            quoteTab = (TextView) listHeaderView.findViewById(ViewIds.text_view_quote);
            bidAskText = (TextView) listHeaderView.findViewById(ViewIds.text_view_bid_ask);
            headerView = listHeaderView.findViewById(ViewIds.linear_layout_quote);
            bidAskLayout = listHeaderView.findViewById(ViewIds.relative_layout_bid_ask);
            bidPriceView = (TextView) listHeaderView.findViewById(ViewIds.text_view_bid);
            askPriceView = (TextView) listHeaderView.findViewById(ViewIds.text_view_ask);
            bidContainer = (RelativeLayout) listHeaderView.findViewById(ViewIds.layout_bid_container);
            askContainer = (RelativeLayout) listHeaderView.findViewById(ViewIds.layout_ask_container);
            bidLabelText = (TextView) listHeaderView.findViewById(ViewIds.text_view_bid_label);
            askLabelText = (TextView) listHeaderView.findViewById(ViewIds.text_view_ask_label);
            lastUpdateContainer = (RelativeLayout) listHeaderView.findViewById(ViewIds.layout_last_update_container);
            bidAskPreviewIcon = (ImageView) listHeaderView.findViewById(ViewIds.image_view_bid_ask_preview);
            calculatorButton11 = (Button) listHeaderView.findViewById(ViewIds.button_calculator_11);
            calculatorButton12 = (Button) listHeaderView.findViewById(ViewIds.button_calculator_12);

            // bidAskValueViews gets the thirteen row label views found by quoteFieldIds, and
            // detailViews below gets the value views.
            bidAskValueViews = new TextView[quoteFieldIds.length];
            for (int i = 0; i < quoteFieldIds.length; i++) {
                bidAskValueViews[i] = (TextView) listHeaderView.findViewById(quoteFieldIds[i]);
            }

            detailViews = new TextView[quoteValueIds.length];
            for (int i = 0; i < quoteValueIds.length; i++) {
                detailViews[i] = (TextView) listHeaderView.findViewById(quoteValueIds[i]);
            }

            bidPriceViews = new TextView[bidPriceIds.length];
            for (int i = 0; i < bidPriceIds.length; i++) {
                bidPriceViews[i] = (TextView) listHeaderView.findViewById(bidPriceIds[i]);
            }
            bidLotValueViews = new TextView[bidLotIds.length];
            for (int i = 0; i < bidLotIds.length; i++) {
                bidLotValueViews[i] = (TextView) listHeaderView.findViewById(bidLotIds[i]);
            }

            askPriceViews = new TextView[askPriceIds.length];
            for (int i = 0; i < askPriceIds.length; i++) {
                askPriceViews[i] = (TextView) listHeaderView.findViewById(askPriceIds[i]);
            }
            askLotValueViews = new TextView[askLotIds.length];
            for (int i = 0; i < askLotIds.length; i++) {
                askLotValueViews[i] = (TextView) listHeaderView.findViewById(askLotIds[i]);
            }
            // askLotViews repeats the askLotIds lookup, so it holds the same views as
            // askLotValueViews.
            askLotViews = new TextView[askLotIds.length];
            for (int i = 0; i < askLotIds.length; i++) {
                askLotViews[i] = (TextView) listHeaderView.findViewById(askLotIds[i]);
            }
            // bidAskFieldViews gets the panel values (bidAskValueIds), and bidAskLabelViews the
            // panel labels (bidAskFieldIds).
            bidAskFieldViews = new TextView[bidAskValueIds.length];
            for (int i = 0; i < bidAskValueIds.length; i++) {
                bidAskFieldViews[i] = (TextView) listHeaderView.findViewById(bidAskValueIds[i]);
            }
            bidAskLabelViews = new TextView[bidAskFieldIds.length];
            for (int i = 0; i < bidAskFieldIds.length; i++) {
                bidAskLabelViews[i] = (TextView) listHeaderView.findViewById(bidAskFieldIds[i]);
            }
        }

        quoteList = (BounceListView) rootView.findViewById(ViewIds.list_view);
        // Inflated with the list as parent so it gets list layout params, but not attached;
        // bindListeners adds it as a footer.
        if (footerView == null) {
            footerView = inflater.inflate(R.layout.footer_quote, quoteList, false);
            webViewContainer = footerView.findViewById(ViewIds.layout_webview_container);
            webViewProgress = footerView.findViewById(ViewIds.progress_bar_webview);
            subContentWebView = (WebView) footerView.findViewById(ViewIds.web_view_sub_content);

            webViewContainer2 = footerView.findViewById(ViewIds.layout_webview_container_2);
            webViewProgress2 = footerView.findViewById(ViewIds.progress_bar_webview_2);
            subChartWebView = (WebView) footerView.findViewById(ViewIds.web_view_sub_chart);
        }

        // Without the IS_FN_NEW flag, the list is pushed down by the height of the index bar.
        if (!MainActivity.IS_FN_NEW) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) quoteList.getLayoutParams();
            lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
        }

        keypadShortcutImage = (ImageView) rootView.findViewById(ViewIds.image_view_keypad_shortcut);
        keypadShortcutCover = (ImageView) rootView.findViewById(ViewIds.image_view_keypad_shortcut_cover);

        // refreshAnimLayout and pullDownArrow are looked up only here, so they stay null when the
        // flag is false. bindListeners and onResume check the same flag before using them.
        if (hkAnimationPending) {
            refreshAnimLayout = rootView.findViewById(ViewIds.layout_refresh_anim);
            pullDownArrow = (ImageView) rootView.findViewById(ViewIds.image_view_pull_down_arrow);
        }

        lastLabel = (TextView) listHeaderView.findViewById(ViewIds.text_view_last_desp);
        bubblePopupButton = (ImageView) listHeaderView.findViewById(ViewIds.image_view_bubble_popup_button);
        auctionText = (TextView) listHeaderView.findViewById(ViewIds.text_view_auction);
        floatingSymbolText = (TextView) rootView.findViewById(ViewIds.text_view_floating_symbol);
        // A new BubblePopup is built around the header's VCM/CAS container on every createView.
        anchorPositioner = new BubblePopup(listHeaderView.findViewById(ViewIds.layout_container_pos_vcm_cas),
                bubblePopupButton, intent);
        return rootView;
    }

    /**
     * Runs after createView. It creates the handler, the chart view, the back stack and the header
     * gesture detector, and refills the header when a quote is already stored.
     */
    @Override
    protected void initViews(View rootView) {
        // Created before the loadStock call below, because loadStock posts chartRetryTask on it
        // when a chart controller exists. Handler() binds to the looper of the thread that runs
        // this method.
        refreshHandler = new Handler();

        if (timeLineChart == null) {
            timeLineChart = new TimeLineChart(getActivity(), null);
        }
        // After a view rebuild the stored quote is shown again without a new request. Otherwise
        // the row link and the related code start at 0.
        if (dataStore != null) {
            loadStock(dataStore, false);
        } else {
            currentPage = 0;
            lastCode = 0;
        }

        // A new, empty back stack replaces the old one each time the view is built.
        backStack = new ArrayList<Integer>();
        // Recognises taps, flings and vertical drags on the header sections that onTouch feeds it,
        // and passes vertical drags on to quoteList so the list scrolls.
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
                    // A fling counts only when the finger moved more than 100 px horizontally and
                    // faster horizontally than vertically. For example, 150 px with velocities of
                    // 900 and 300 counts.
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
                    // Forwarding starts with the first move of more than 5 px vertically. The down
                    // event e1 is sent first, so the list receives a complete gesture.
                    if (!scrolling && Math.abs(e2.getY() - e1.getY()) > 5) {
                        scrolling = true;
                        // Event coordinates are relative to the touched section, so both events
                        // are shifted down by headerView's top offset before the list gets them.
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

                // activeSection must already be set, which onTouch does before passing the event
                // on. LIST has no case here and does nothing.
                switch (activeSection) {
                    case BID_ASK_QUOTE:
                        // Only taps in the bottom 5% of the header section switch the panel; for a
                        // height of 400 px, that means y above 380.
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
                        // Opening the detail page needs a stored quote, and is skipped when the
                        // gesture became a scroll.
                        if (!scrolling && dataStore != null) {
                            openStockDetail();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Handles activity events. When Util.isInvalidIndex is true for the current code and SH access
     * is missing, every event except 33 is dropped. Event 1 reloads the quote and 54 opens page 84
     * or 72 by market. Events 24 and 25 open the fundamentals and company news pages when a quote
     * is loaded, and unknown events go to BaseFragment.
     */
    @Override
    public void onReceiveEvent(int event) {
        if (Util.isInvalidIndex(currentCode) && !((MainActivity) getActivity()).hasShAccess() && event != 33) {
            return;
        }

        switch (event) {
            case 1:
                loadQuote(currentCode);
                break;
            case 33:
                // Event 33 removes the highlight overlay and restores the title, the refresh
                // header and the orientation. It then forwards event 22 to BaseFragment, unless
                // the overlay was removed while backStack held more than one code.
                if (highlightView != null) {
                    ((RelativeLayout) getView().findViewById(ViewIds.layout_detailed_quote_base)).removeView(highlightView);
                    highlightView = null;
                    ((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_hk_detailed_quote);
                    quoteList.setBouceRefreshHeaderVisibility(View.VISIBLE);
                    getActivity().setRequestedOrientation(getDefaultOrientation());
                    if (backStack.size() > 1) {
                        return;
                    }
                }
                super.onReceiveEvent(22);
                break;
            case 54:
                if (hkMarket)
                    ((MainActivity) getActivity()).openPageWithIndexes(84,
                            R.anim.quote_slide_in_from_left, R.anim.quote_slide_out_to_right);
                else
                    ((MainActivity) getActivity()).openPageWithIndexes(72,
                            R.anim.quote_slide_in_from_left, R.anim.quote_slide_out_to_right);
                break;
            case 24:
                if (dataStore != null) {
                    // The fundamentals page is 82, with the A-share key, when Util.isInvalidIndex
                    // is true, and 22, with the HK key, otherwise. Both paths save the settings
                    // first.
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
                    // The news lookup uses the code text currently shown in inputText and restarts
                    // at page 1.
                    intent.putExtra("news_headline_company_code",
                            inputText.getText().toString());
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

    /**
     * Wires the views built in createView. Header and footer go into the list, the chart view
     * replaces the chart container's children, and click and touch listeners point to this
     * fragment. It also configures the web views and adds a scroll listener that shows the
     * floating symbol and starts the web loads.
     */
    @Override
    protected void bindListeners(View rootView) {
        // The header and footer are added before setAdapter, as ListView requires on older
        // platform versions.
        quoteList.addHeaderView(listHeaderView);
        quoteList.addFooterView(footerView);
        listAdapter = new ArrayAdapter<String>(getActivity(), 0, new ArrayList<String>());
        quoteList.setAdapter(listAdapter);

        // The header layout may have no chart container. When it has one, its children are
        // replaced by the chart's view and its touches go to onTouch.
        if (listHeaderView.findViewById(ViewIds.layout_chart) != null) {
            ((ViewGroup) listHeaderView.findViewById(ViewIds.layout_chart)).removeAllViews();
            ((ViewGroup) listHeaderView.findViewById(ViewIds.layout_chart)).addView(timeLineChart.initChart(getActivity()));
            listHeaderView.findViewById(ViewIds.layout_chart).setOnTouchListener(this);
        }

        addButton.setOnClickListener(this);
        addPanelButton.setOnClickListener(this);

        setupQuoteSection();
        // Without SH access the cross-market buttons are hidden and get no listeners.
        if (((MainActivity) getActivity()).hasShAccess()) {

            aShareButton.setOnClickListener(this);
            hButton.setOnClickListener(this);
        } else {
            aShareButton.setVisibility(View.GONE);
            hButton.setVisibility(View.GONE);
            shHkButton.setVisibility(View.GONE);
        }

        inputText.setOnClickListener(this);
        dividendHistoryLayout.setOnClickListener(this);

        detailViews[0].setOnClickListener(this);
        detailViews[1].setOnClickListener(this);
        headerView.setOnTouchListener(this);
        bidAskLayout.setOnTouchListener(this);

        lastUpdateContainer.setOnTouchListener(this);
        quoteTab.setOnClickListener(this);
        bidAskText.setOnClickListener(this);

        bidContainer.setOnClickListener(this);
        askContainer.setOnClickListener(this);

        if (calculatorButton12 != null) {
            calculatorButton12.setOnClickListener(this);
        }

        if (calculatorButton11 != null) {
            calculatorButton11.setOnClickListener(this);
        }

        quoteList.setOnRefreshListener(this);
        quoteList.setOnTouchListener(this);

        // The refreshAnimLayout view only exists when the animation flag was set in createView.
        if (hkAnimationPending) {
            refreshAnimLayout.setOnClickListener(this);
        }

        // The keypad shortcut shows by default when the setting is absent.
        if (intent.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcutImage.setVisibility(View.VISIBLE);
            keypadShortcutImage.setOnClickListener(this);
            keypadShortcutCover.setVisibility(View.VISIBLE);
        } else {
            keypadShortcutImage.setVisibility(View.GONE);
            keypadShortcutCover.setVisibility(View.GONE);
        }

        refreshLastUpdate();

        bubblePopupButton.setOnClickListener(this);

        // On the mini chart web view, a scroll is consumed and a confirmed tap opens the stock
        // detail page.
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

        subContentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // Consumes move events only, so drags do not scroll the sub-content page while taps still
        // reach it.
        subContentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // JavaScript is enabled for the footer pages, which load in overview mode with a wide
        // viewport, and password saving is off.
        subContentWebView.getSettings().setJavaScriptEnabled(true);
        subContentWebView.getSettings().setUseWideViewPort(true);
        subContentWebView.getSettings().setLoadWithOverviewMode(true);
        subContentWebView.getSettings().setSavePassword(false);

        subContentWebView.setWebViewClient(webViewClient);

        subChartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector2.onTouchEvent(event);
            }

        });

        subChartWebView.getSettings().setJavaScriptEnabled(true);
        subChartWebView.getSettings().setUseWideViewPort(true);
        subChartWebView.getSettings().setLoadWithOverviewMode(true);
        subChartWebView.getSettings().setSavePassword(false);

        subChartWebView.setWebViewClient(webViewClient);

        // Runs after both views have been configured.
        Util.removeJsInterfaces(subContentWebView);
        Util.removeJsInterfaces(subChartWebView);

        quoteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The floating symbol appears once the footer's top is 50 px or less from the top
                // of the list.
                floatingSymbolText.setVisibility(footerView.getTop() <= 50 ? View.VISIBLE : View.GONE);

                // Example with a 1,200 px header: the sub-content page loads once the footer top
                // is above 1,150 px. With an 800 px footer, the mini chart loads once it is above
                // 1,200 - 400 = 800 px. loadWebPage ignores repeated calls.
                if (footerView.getTop() < listHeaderView.getHeight() - 50) {
                    loadWebPage(0);
                }
                if (footerView.getTop() < listHeaderView.getHeight() - footerView.getHeight() / 2) {
                    loadWebPage(1);
                }

            }
        });

        clearViews();
    }
	
	/**
	 * Posting delays the position update until after the next layout pass, when the positions on
	 * screen are current.
	 */
	public void scheduleAnchorUpdate(boolean z) {
		listHeaderView.post(() -> updateAnchorPosition());
	}
	
	/**
	 * Runs after a request is sent, and only 332 and 328 pass the check. The page id is the
	 * activity's placeholder text plus "Ashare_quote" or "quote", chosen by the market of
	 * currentCode, and it is passed to onPopupDismissed.
	 */
	@Override
	public void onRequestPrepared(final PairedFlagIntent flagIntent) {
		if (flagIntent.getHighPart() != 332 && flagIntent.getHighPart() != 328) {
			return;
		}
		
		final MainActivity activity = (MainActivity) getActivity();
		final int language = activity.getAppSettings().getIntExtra("language", 0);
		final String pageId = activity.getPlaceholderText(activity.hasFullAccess(), language) + (Util.isInvalidIndex(currentCode) ? "Ashare_quote" : "quote");
		activity.onPopupDismissed(pageId);
	}
	
	/**
	 * Single click handler for every view wired in bindListeners, for the dialog buttons and for
	 * the dividend popup; it dispatches on the view id.
	 */
	@Override
	public void onClick(final View view) {
		final MainActivity activity = (MainActivity) getActivity();
		boolean isSecond = true;
		
		switch (view.getId()) {
			case R.id.button_calculator_11:
			case R.id.button_calculator_12:
				if (calculatorFragment == null) {
					calculatorFragment = new LotPriceCalculatorDialog();
				}
				// Any earlier calculator with the same tag is removed with commitNow, which
				// completes at once, so show does not add a second copy.
				if (getActivity().getSupportFragmentManager().findFragmentByTag(calculatorFragment.getClass().getCanonicalName()) != null) {
					final LotPriceCalculatorDialog fragment = (LotPriceCalculatorDialog) getActivity().getSupportFragmentManager().findFragmentByTag(calculatorFragment.getClass().getCanonicalName());
					getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
				}
				
				// The calculator gets the stored quote each time it opens.
				calculatorFragment.setArgs(dataStore);
				calculatorFragment.show(getActivity().getSupportFragmentManager(), calculatorFragment.getClass().getCanonicalName());
				break;
			
			case R.id.image_view_bubble_pop_up_cas_info: {
				final Bundle args = new Bundle();
				// The help URL is chosen from the array by the saved language index, and opened
				// full screen through request 52.
				args.putString("message", AppUrls.cashHelpUrls[intent.getIntExtra("language", 0)]);
				args.putBoolean("source", false);
				((MainActivity) getActivity()).handleFullScreenRequest(52, args, R.id.container_landing);
				break;
			}
			
			case R.id.image_view_bubble_pop_up_vcm_info: {
				final Bundle args = new Bundle();
				args.putString("message", AppUrls.vcmHelpUrls[intent.getIntExtra("language", 0)]);
				args.putBoolean("source", false);
				((MainActivity) getActivity()).handleFullScreenRequest(52, args, R.id.container_landing);
				break;
			}
			
			// Toggles the button. When it becomes selected, the popup is positioned after layout.
			// It shows the VCM content while the quote is in VCM cooling-off at the adjusted
			// current time, and the CAS/POS content otherwise.
			case R.id.image_view_bubble_popup_button:
				view.setSelected(!view.isSelected());
				if (view.isSelected()) {
					scheduleAnchorUpdate(true);
					if (dataStore.isInVcmCoolingOff(Util.currentTimeWithOffset())) {
						anchorPositioner.showVcm();
					} else {
						anchorPositioner.showCasPos();
					}
				}
				anchorPositioner.setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
				break;
				
			// Opens the code picker, whose result comes back through onCodeSelected or
			// onKeywordSelected.
			case R.id.text_view_input:
				activity.showPickerDialog((TextView) view, this, 6, false, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
				break;
			// Goes to the related listing found by loadStock: lastCode goes into the HK history
			// and last_quote, then default_quote_type picks the page. Type 0 opens 84 when
			// last_access_quote is 1 and page 0 otherwise, 1 opens 84 and 2 opens 0. Any other
			// type opens nothing.
			case R.id.button_h_button:
				intent.addLatestSearch(lastCode);
				intent.putExtra("last_quote", lastCode);
				AppSettingsStore.saveLatestSearch(activity, intent);
				switch (intent.getIntExtra("default_quote_type", 2)) {
					case 0:
						if (intent.getIntExtra("last_access_quote", 2) == 1) {
							activity.openPage(84);
						} else {
							activity.openPage(0);
						}
						break;
					case 1:
						activity.openPage(84);
						break;
					case 2:
						activity.openPage(0);
						break;
				}
				break;
			// Opens page 86 when a quote is loaded.
			case R.id.button_sh_hk_button: {
				if (dataStore != null) {
					final String bShEligibility = dataStore.getStringExtra("outbound_eligible");
					final String bSzHkEligibility = dataStore.getStringExtra("outbound_eligible_szhk");
					
					if (bShEligibility != null) {
						bShEligibility.equalsIgnoreCase("Y");
					}
					if (bSzHkEligibility != null) {
						bSzHkEligibility.equalsIgnoreCase("Y");
					}
					
					dataStore.getStringExtra("exchange");
					
					Util.logInfo(className, "sh_hk_button: toPage=" + 86);
					openPage(86);
				}
				break;
			}
			
			// Works like the H button, but with the A-share history and pages 72 and 73.
			case R.id.button_a_button:
				intent.addAShareLatestSearch(lastCode);
				intent.putExtra("last_quote_sh", lastCode);
				AppSettingsStore.saveLatestSearchSh(activity, intent);
				switch (intent.getIntExtra("default_quote_type", 2)) {
					case 0:
						if (intent.getIntExtra("last_access_quote", 2) == 1) {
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
			
			// The dividend history page gets the code, negated for SZ. The page is 21 when
			// Util.isInvalidIndex is false for that code, and 92 otherwise.
			case R.id.button_dividend_history_more: {
				activity.dismissPopup();
				int code = dataStore.getIntExtra("code", 0);
				// Shenzhen listings are passed on with a negated code
				if (dataStore.getStringExtra("exchange") != null && dataStore.getStringExtra("exchange").contains("SZ")) {
					code *= -1;
				}
				intent.putExtra("search_dividend_history", code);
				
				if (!Util.isInvalidIndex(code)) {
					openPage(21);
				} else {
					openPage(92);
				}
				break;
			}
			// Shows the dividend popup. Nothing happens without a quote or with a missing or empty
			// history. The first record's exchange and code set the width of the title code: 6
			// digits for SZ or when Util.isInvalidIndex is true, 5 otherwise.
			case R.id.layout_dividend_history: {
				if (dataStore == null || dataStore.getParcelableArrayListExtra("dividend_hisory") == null) {
					break;
				}
				
				final ArrayList<DividendRecord> dataSource = dataStore.getParcelableArrayListExtra("dividend_hisory");
				
				if (dataSource.isEmpty()) {
					break;
				}
				
				final String exch = dataSource.get(0).getStringExtra("exchange");
				final int stockCode = dataSource.get(0).getIntExtra("code", 0);
				
				final int dp = (exch != null && exch.contains("SZ")) || Util.isInvalidIndex(stockCode) ? 6 : 5;
				final String title = Util.formatNumberNoGrouping(stockCode, dp, false);
				
				View popUpContent;
				
				// Before an announcement the popup pages through the history. After it, a single
				// text joins the name, the code and the countdown description.
				if (!isAnnounced) {
					popUpContent = LayoutInflater.from(getActivity()).inflate(com.valletro.cms.R.layout.popup_view_pager_dividend_history, null, false);
					popUpContent.findViewById(R.id.button_dividend_history_more).setOnClickListener(this);
					final ViewPager pager = (ViewPager) popUpContent.findViewById(R.id.view_pager_dividend_history);
					pager.setOnPageChangeListener(pageChangeListener);
					final DividendPagerAdapter pagerAdapter = new DividendPagerAdapter(dataSource, (dp == 6));
					
					pager.setAdapter(pagerAdapter);
					final ViewGroup layoutIndicator = (ViewGroup) popUpContent.findViewById(R.id.layout_pager_indicator);
					// One indicator per record. With one record the indicator row is hidden, and
					// with two or more the first dot is disabled to mark page 1, as onPageSelected
					// does for later pages.
					pageIndicators = new View[dataSource.size()];
					for (int i = 0; i < dataSource.size(); ++i) {
						final View layoutPagerIndicator = LayoutInflater.from(getActivity()).inflate(com.valletro.cms.R.layout.view_pager_indicator, layoutIndicator, false);
						final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPagerIndicator.getLayoutParams();
						params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						layoutPagerIndicator.setLayoutParams(params);
						pageIndicators[i] = layoutPagerIndicator.findViewById(R.id.view_indicator);
						pageIndicators[i].setEnabled(true);
						layoutIndicator.addView(layoutPagerIndicator);
					}
					pagerIndicatorText = (TextView) popUpContent.findViewById(R.id.text_view_pager_indicator);
					// Starts at "1/n", so three records give "1/3".
					pagerIndicatorText.setText(getString(com.valletro.cms.R.string.quote_dividend_page_indicator, "1/" + Integer.toString(pageIndicators.length)));
					Util.logMessage(this.className, "mDividendHistory.size: " + dataSource.size());
					if (dataSource.size() < 2) {
						layoutIndicator.setVisibility(View.GONE);
					} else {
						pageIndicators[0].setEnabled(false);
					}
				} else {
					popUpContent = LayoutInflater.from(getActivity()).inflate(com.valletro.cms.R.layout.popup_view_simple_dividend_history, null, false);
					final TextView textView = (TextView) popUpContent.findViewById(R.id.text_view_event_title);
					textView.setText(descriptionView.getText().toString() + " " + title + " " + dataStore.getStringExtra("event_countdown_desp"));
				}
				
				final String titleText = descriptionView.getText().toString() + " " + title;
				((MainActivity) getActivity()).showPopupMenu(dividendHistoryLayout, titleText, popUpContent);
				
				
				// Uses the event_countdown page id, with the same prefix as the quote id in
				// onRequestPrepared.
				final int language2 = activity.getAppSettings().getIntExtra("language", 0);
				final String pageId2 = activity.getPlaceholderText(activity.hasFullAccess(), language2) + (Util.isInvalidIndex(currentCode) ? "Ashare_event_countdown" : "event_countdown");
				activity.onPopupDismissed(pageId2);
				
				break;
			}
			
			// Adds the saved last quote code of the current market, not currentCode, to the front
			// of the portfolio list. The limit counts activity.getPortfolioSymbols, and at 200 or
			// more a toast refuses the add. A code that is already present only gets the
			// already-added toast, and after a save the watchlist is sent through
			// registerAaDevice.
			case R.id.button_add_panel:
				if (activity.getPortfolioSymbols().size() >= 200) {
					Toast.makeText(getContext(), getString(com.valletro.cms.R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks), Toast.LENGTH_SHORT).show();
				} else if (dataStore != null) {
					final int _lastCode = hkMarket ? intent.getIntExtra("last_quote", 1) : intent.getIntExtra("last_quote_sh", 600000);
					if (!myPortfolio.getIntegerArrayListExtra("my_portfolio_list").contains(_lastCode)) {
						myPortfolio.getIntegerArrayListExtra("my_portfolio_list").add(0, _lastCode);
						myPortfolio.putExtra("is_temp", false);
						if (hkMarket) {
							AppSettingsStore.saveGroupedMyPortfolioHk(getContext(), myPortfolio);
						} else {
							AppSettingsStore.saveGroupedMyPortfolioCn(getContext(), myPortfolio);
						}
						
						registerAaDevice();
						Toast.makeText(getContext(), getString(com.valletro.cms.R.string.cms_watchlist_portfolio_my_portfolio_add), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(), getString(com.valletro.cms.R.string.cms_watchlist_portfolio_my_portfolio_added), Toast.LENGTH_SHORT).show();
					}
					clearViews();
				}
				break;
			
			// Opens order page 503 with the market (0 for HK, 1 otherwise), currentCode, the side,
			// and the price text of the tapped side as the order price. isSecond is true
			// throughout, so is_buy depends only on which side was tapped.
			case R.id.layout_ask_container:
			case R.id.layout_bid_container: {
				final Bundle args = new Bundle();
				args.putInt("market_position", hkMarket ? 0 : 1);
				args.putInt("code", currentCode);
				// tapping the ask side places a buy order
				args.putBoolean("is_buy", view.getId() != R.id.layout_ask_container ? false : isSecond);
				args.putString("order_price", (view.getId() == R.id.layout_bid_container ? bidPriceView : askPriceView).getText().toString());
				((MainActivity) getActivity()).openPageWithBundle(503, args);
				break;
			}
			
			// Passes the tap on to inputText, so the picker opens as if the code itself had been
			// tapped.
			case R.id.image_view_keypad_shortcut:
				inputText.performClick();
				break;
			
			// Flips the saved range period between 1 and 2, saves it, and redraws from dataStore
			// so row 12 and the switch text change at once. A missing value counts as 1 here, so
			// the first tap stores 2.
			case R.id.layout_switch_button:
				if (intent.getIntExtra("quote_page_period_hi_lo", 1) == 1) {
					intent.putExtra("quote_page_period_hi_lo", 2);
				} else {
					intent.putExtra("quote_page_period_hi_lo", 1);
				}
				AppSettingsStore.saveQuotePeriodHiLo(view.getContext(), intent);
				if (dataStore != null) {
					loadStock(dataStore, false);
				}
				break;
				
			// Taps on the underlying symbol: phones show it in value 1 and tablets in value 2, so
			// each case acts only on its own device type. The current code is pushed onto
			// backStack, and the nonzero currentPage is loaded.
			case R.id.text_view_quote_value_1:
				if (Util.isTabletDevice(activity) || currentPage == 0) {
					break;
				}
				backStack.add(0, currentCode);
				currentCode = currentPage;
				loadQuote(currentCode);
				break;
			
			// Buttons of dialogs built with this fragment as listener dismiss the current dialog.
			case R.id.button_popup_confirm:
			case R.id.button_popup_cancel:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			
			case R.id.text_view_quote_value_2:
				if (!Util.isTabletDevice(activity) || currentPage == 0) {
					break;
				}
				backStack.add(0, currentCode);
				currentCode = currentPage;
				loadQuote(currentCode);
				break;
			case R.id.layout_refresh_anim:
				refreshAnimLayout.setVisibility(View.GONE);
				break;
			
			// Tapping the quote part sets activePanel to 1, and tapping the bid/ask part sets it
			// to 0.
			case R.id.linear_layout_quote:
			case R.id.text_view_bid_ask:
				activePanel = 1;
				refreshLastUpdate();
				break;
			case R.id.relative_layout_bid_ask:
			case R.id.text_view_quote: {
				activePanel = 0;
				refreshLastUpdate();
				break;
			}
		}
	}
	
	/**
	 * Destroys the chart controller before the view goes. With the controller null, a pending
	 * chartRetryTask does nothing and stops. The highlight overlay is removed and the popup state
	 * is reset.
	 */
	@Override
	public void onDestroyView() {
		if (chartController != null) {
			chartController.destroy();
			chartController = null;
		}
		if (highlightView != null) {
			((RelativeLayout) getView().findViewById(R.id.layout_detailed_quote_base)).removeView(highlightView);
			highlightView = null;
		}
		resetView();
		super.onDestroyView();
	}
	
	/**
	 * Opens the article at the clicked position in the activity's message list on page 57, after
	 * passing a page id that ends in "trade_" plus the article id to onPopupDismissed.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final MainActivity activity = (MainActivity) getActivity();
		activity.dismissPopup();
		
		final Intent articleData = (ArticleItem) activity.getMessageList().get(position);
		final Bundle args = new Bundle();
		args.putString("message", articleData.getStringExtra("url"));
		args.putString("main_title", articleData.getStringExtra("name"));
		final int language = activity.getAppSettings().getIntExtra("language", 0);
		final String pageId = activity.getPlaceholderText(activity.hasFullAccess(), language) + "trade_" + articleData.getIntExtra("id", 0);
		activity.onPopupDismissed(pageId);
		
		navigateToPage(57, args);
	}
	
	/**
	 * Resets the saved quote type, stops a running chart controller and dismisses the calculator
	 * with state loss allowed, since the state may already be saved at this point. The loading
	 * dialog is hidden last.
	 */
	@Override
	public void onPause() {
		final MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			intent.putExtra("hk_last_quote_type", 0);
		}
		
		if (chartController != null && chartController.isRunning()) {
			chartController.stop();
		}
		super.onPause();
		
		if (calculatorFragment != null) {
			calculatorFragment.dismissAllowingStateLoss();
		}
		
		activity.hideLoadingDialogOnUiThread();
	}
	
	/**
	 * Every resume resets the labels and reloads the quote. The keypad shortcut cover pulses at
	 * most once every 24 hours, and the pull-down animation plays once if it is pending.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The elapsed time is compared with 86,400,000 ms. Example: a pulse shown 25 hours ago
		// gives 90,000,000 ms, so the cover pulses and the new time is saved; one shown 2 hours
		// ago hides the cover.
		final long lastShownTimestamp = intent.getLongExtra("keypad_shortcut_show_timestamp", 0l);
		final long now = Util.currentTimeWithOffset();
		// show only once per day at most
		if (now - lastShownTimestamp > (1000 * 60 * 60 * 24)) {
			keypadShortcutCover.setVisibility(View.VISIBLE);
			final Animation beatAnimation = AnimationUtils.loadAnimation(getActivity(), com.valletro.cms.R.anim.anim_set_keypad_bling);
			keypadShortcutCover.setAnimation(beatAnimation);
			beatAnimation.start();
			beatAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(final Animation animation) {
					keypadShortcutCover.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});
			
			intent.putExtra("keypad_shortcut_show_timestamp", now);
			AppSettingsStore.saveKeypadShortcutShowTimestamp(getActivity(), intent);
		} else {
			keypadShortcutCover.setVisibility(View.GONE);
		}
		
		reloadFirstPage();
		loadQuote(currentCode);
		
		if (hkAnimationPending) {
			if (null != refreshAnimLayout) {
				refreshAnimLayout.setVisibility(View.VISIBLE);
				// The arrow moves down by quote_animation_offset while it fades from opaque to
				// clear. Both animations last 1200 ms and repeat without end.
				final TranslateAnimation up = new TranslateAnimation(0, 0, 0, getResources().getDimension(com.valletro.cms.R.dimen.quote_animation_offset));
				up.setDuration(1200);
				up.setRepeatCount(Animation.INFINITE);
				
				final AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(1200);
				fadeOut.setRepeatCount(Animation.INFINITE);
				
				// false lets each animation keep its own interpolator.
				final AnimationSet set = new AnimationSet(false);
				set.addAnimation(fadeOut);
				set.addAnimation(up);
				pullDownArrow.setAnimation(set);
				set.start();
			}
			// One-shot: the flag is cleared and saved even when refreshAnimLayout is null, so the animation
			// is not attempted again.
			hkAnimationPending = false;
			intent.putExtra("show_hkquote_animation", false);
			AppSettingsStore.saveShowHkquoteAnimation(getActivity(), intent);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Records which header section was touched, then passes the event to gestureDetector. An up
	 * event that the detector did not consume goes to quoteList, so the list ends its gesture.
	 * Always returns true, so the touched view gets no further handling, and while the highlight
	 * overlay exists every touch is swallowed.
	 */
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		if (highlightView != null) {
			return true;
		}
		
		boolean isUp = false;
		switch (view.getId()) {
			case R.id.linear_layout_quote:
			case R.id.relative_layout_bid_ask:
				activeSection = LayoutMode.BID_ASK_QUOTE;
				isUp = event.getAction() == MotionEvent.ACTION_UP;
				if (!gestureDetector.onTouchEvent(event) && isUp) {
					quoteList.onTouchEvent(event);
				}
				break;
			
			case R.id.layout_chart:
				activeSection = LayoutMode.CHART;
				isUp = event.getAction() == MotionEvent.ACTION_UP;
				if (!gestureDetector.onTouchEvent(event) && isUp) {
					quoteList.onTouchEvent(event);
				}
				break;
			
			case R.id.layout_last_update_container:
				activeSection = LayoutMode.LAST_UPDATE;
				isUp = event.getAction() == MotionEvent.ACTION_UP;
				if (!gestureDetector.onTouchEvent(event) && isUp) {
					quoteList.onTouchEvent(event);
				}
				break;
			
			case R.id.list_view:
				activeSection = LayoutMode.LIST;
				isUp = event.getAction() == MotionEvent.ACTION_UP;
				if (!gestureDetector.onTouchEvent(event) && isUp) {
					quoteList.onTouchEvent(event);
				}
				break;
		}
		return true;
	}
}
