package app.fragment;

import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import async.TaskHandle;
import callback.Callbacks;
import app.chart.ChartController;
import data.AppIntent;
import data.DividendIntent;
import data.QuoteIntent;
import app.dialog2.LotPriceCalculatorDialog;
import model.MarketStatus;
import app.model.Portfolio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class QuoteDetailFragment extends BaseFragment implements View.OnClickListener, Callbacks.SelectionListener,
        View.OnTouchListener, AdapterView.OnItemClickListener {

    /**
     * Day then month, both zero-padded. For example, 5 March formats as "05/03".
     */
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    /**
     * Paired with quoteValueIds by index. Both hold 13 entries, so field i labels value i.
     */
    private static final int[] quoteFieldIds = new int[] {
        R.id.text_view_quote_field_1, R.id.text_view_quote_field_2, R.id.text_view_quote_field_3,
        R.id.text_view_quote_field_4, R.id.text_view_quote_field_5, R.id.text_view_quote_field_6,
        R.id.text_view_quote_field_7, R.id.text_view_quote_field_8, R.id.text_view_quote_field_9,
        R.id.text_view_quote_field_10, R.id.text_view_quote_field_11, R.id.text_view_quote_field_12,
        R.id.text_view_quote_field_13
    };
    private static final int[] quoteValueIds = new int[] {
        R.id.text_view_quote_value_1, R.id.text_view_quote_value_2, R.id.text_view_quote_value_3,
        R.id.text_view_quote_value_4, R.id.text_view_quote_value_5, R.id.text_view_quote_value_6,
        R.id.text_view_quote_value_7, R.id.text_view_quote_value_8, R.id.text_view_quote_value_9,
        R.id.text_view_quote_value_10, R.id.text_view_quote_value_11, R.id.text_view_quote_value_12,
        R.id.text_view_quote_value_13
    };

    /**
     * The four bid/ask arrays hold five levels each. The same index pairs a price with its lot
     * size on one side.
     */
    private static final int[] bidPriceIds = {
        R.id.text_view_bid_price_1, R.id.text_view_bid_price_2, R.id.text_view_bid_price_3,
        R.id.text_view_bid_price_4, R.id.text_view_bid_price_5
    };
    private static final int[] bidLotIds = {
        R.id.text_view_bid_lot_1, R.id.text_view_bid_lot_2, R.id.text_view_bid_lot_3,
        R.id.text_view_bid_lot_4, R.id.text_view_bid_lot_5
    };
    private static final int[] askPriceIds = {
        R.id.text_view_ask_price_1, R.id.text_view_ask_price_2, R.id.text_view_ask_price_3,
        R.id.text_view_ask_price_4, R.id.text_view_ask_price_5
    };
    private static final int[] askLotIds = {
        R.id.text_view_ask_lot_1, R.id.text_view_ask_lot_2, R.id.text_view_ask_lot_3,
        R.id.text_view_ask_lot_4, R.id.text_view_ask_lot_5
    };
    /**
     * Paired with bidAskValueIds by index, six entries each.
     */
    private static final int[] bidAskFieldIds = {
        R.id.text_view_bid_ask_field_1, R.id.text_view_bid_ask_field_2, R.id.text_view_bid_ask_field_3,
        R.id.text_view_bid_ask_field_4, R.id.text_view_bid_ask_field_5, R.id.text_view_bid_ask_field_6
    };
    private static final int[] bidAskValueIds = {
            R.id.text_view_bid_ask_value_1, R.id.text_view_bid_ask_value_2, R.id.text_view_bid_ask_value_3,
            R.id.text_view_bid_ask_value_4, R.id.text_view_bid_ask_value_5, R.id.text_view_bid_ask_value_6
    };

    private enum LayoutMode {
        CHART,
        LIST,
        BID_ASK_QUOTE,
        LAST_UPDATE
    }

    private TextView descriptionView, epsView, dividendView, lotSizeView, mktCapValueView,
            avgPriceText, lastPriceView, currentPriceText, infoText, changeText, changeView, closePriceView,
            volumeText, changeBadge, lowText, highText, currencyText, nameText, symbolText, turnoverText,
            openText, prevCloseText, peRatioText, yieldText, updateTimeText, marketStatusText, bidAskTitleText;
    private ImageView changeArrow, stockIcon, expandIcon, collapseIcon, alertIcon, portfolioIcon;
    private BounceListView quoteList;

    private View firstWebPanel;
    private View headerView;
    private View edgeEffectView;

    private View bidAskLayout;
    private Button aShareButton, addButton, addPanelButton, chartButton, alertButton, refreshButton, shareButton;
    private View bottomBar;
    private View chartPanel, listPanel, loadingView, emptyView, footerView, lastUpdateLayout;
    private RelativeLayout chartLayout, quoteLayout, bidAskQuoteLayout;

    private WebView chartWebView, secondWebView;

    private ArrayAdapter<String> listAdapter;

    private LayoutMode layoutMode;
    private TextView[] quoteFieldViews, quoteValueViews, bidPriceViews, bidLotViews, askPriceViews, askLotViews,
            bidAskFieldViews, bidAskValueViews;

    private View[] pageIndicators;
    private TextView dayRangeText;

    private ArrayList<Integer> backStack;
    private int currentPage, lastCode, stackPointer, currentCode;
    private float lastTouchX;

    private GestureDetector gestureDetector, gestureDetector2;
    private float chartPoints[];

    private LotPriceCalculatorDialog calculatorFragment;

    private AppIntent intent;
    private QuoteIntent quoteIntent;
    private DividendIntent dividendIntent;
    private Portfolio portfolio;
    private MarketStatus marketStatus;
    private TaskHandle pendingTask;
    private ChartController chartController2;

    private boolean hasLoaded, isAnnounced;
    /**
     * Starts false so the refresh loop keeps retrying until the chart reports it has loaded.
     */
    private boolean chartLoaded = false;

    private Handler refreshHandler;
    /**
     * Re-requests the chart quote every 5 seconds until chartLoaded becomes true. Each run resets
     * the controller and sets the exchange again before requesting.
     */
    private Runnable refreshTask3 = new Runnable() {
        @Override
        public void run() {
            if (!chartLoaded && isResumed() && !isRemoving() && !isDetached() && chartController2 != null) {
                chartController2.reset();
                // Hong Kong quotes pass a null exchange; every other market is requested with
                // "SH".
                if (hkMarket)
                    chartController2.setExchange(null);
                else
                    chartController2.setExchange("SH");
                chartController2.requestQuote(currentCode);
                // The repost happens only inside the guard, so the loop ends for good once the
                // chart loads, the fragment stops being resumed, or the controller is null. After
                // that, only a fresh post starts it again.
                refreshHandler.postDelayed(QuoteDetailFragment.this.refreshTask3, 5000L);
            }
        }
    };

    private boolean hkMarket = true;
    private boolean hasPendingRefreshFlag = false;
    private boolean addPending = false, isPlaying = false;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A page finishing at about:blank is ignored, so loading a blank page neither reports
            // a chart URL nor hides a panel.
            if (!url.equals("about:blank")) {
                Util.logInfo(className, "finished loading ... " + url);

                Util.openChartUrl((MainActivity) getActivity(), intent.getIntExtra("language", 0),
                        "quote", url);

                // The panel hidden depends on which WebView finished: the first panel for the
                // chart view, the bottom bar for the second view.
                if (view == chartWebView)
                    firstWebPanel.setVisibility(View.GONE);
                else if (view == secondWebView) {
                    bottomBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Util.logInfo(className, "shouldOverrideUrlLoading: " + url);
            Uri uri = Uri.parse(url);
            // The scheme match ignores case. Returning true keeps the WebView from navigating to
            // the custom link. Any other scheme returns false, so the WebView loads it itself.
            if ("mwinner".equalsIgnoreCase(uri.getScheme())) {
                // Targets other than the two listed show no dialog, but the link is still
                // consumed.
                switch (uri.getQueryParameter("target")) {
                    case "info_mf":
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

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // only the indicator of the selected page is disabled
            for (int i = pageIndicators.length - 1; i >= 0; i--) {
                pageIndicators[i].setEnabled(i != arg0);
            }
            // arg0 + 1 is added as integers before the string is joined, so page index 0 of 3
            // indicators shows "1/3" rather than "01/3".
            dayRangeText.setText(getString(R.string.quote_dividend_page_indicator, arg0 + 1 + "/" + pageIndicators.length));
        }
    };

}
