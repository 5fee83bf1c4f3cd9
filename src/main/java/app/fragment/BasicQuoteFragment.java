/*
 * Shows one security's basic quote as the only header of a bounce list. Codes from settings, the
 * selection dialog, the A/H buttons or the underlying link go through openQuote, which sends a
 * quote request via MainActivity. onResponse then saves the code, sends a follow-up news-indicator
 * request and passes the stock to bindQuote, which fills the header, badge and field grid and, on
 * tablets, restarts a five-second chart poll. currentCode, the codeHistory back stack, isHkQuote
 * and the activity-owned settings object are shared by these methods. onPreCreateView must set
 * settings and currentCode before the views are built, and onResume issues the first openQuote.
 */
package app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;
import app.chart.ChartController;
import app.chart2.TimeLineChart;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.model.DividendRecord;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.adapter.DividendPagerAdapter;
import app.adapter.PortfolioListAdapter;
import app.anim.ViewManager;
import app.config.DateFormats;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BasicQuoteFragment extends BaseFragment implements View.OnClickListener, StockInputDialogFragment.SelectionListener, View.OnTouchListener {

    /**
     * Read from settings in onPreCreateView. When true, onResume plays the pull-down hint
     * animation once, then clears both this flag and the stored setting so the hint never repeats.
     */
    private boolean showAnimation;
    private View refreshAnim;
    private BounceListView listView;
    /**
     * Pixel amount added to every base text dimension in updateTextSizes and in the shrink-to-fit
     * call for the change text. onPreCreateView sets it to 0, and the tablet scaling there
     * multiplies that 0.
     */
    private float textSizeOffset;

    /**
     * Code parsed from the underlying symbol for market ids 23 and 24, and 0 for every other
     * market. A non-zero value makes a tap on the fifth value view open that code; 0 makes the tap
     * do nothing.
     */
    private int underlyingCode;

    // ------------------------ quote view ------------------------
    private RelativeLayout baseLayout;
    private ImageView keypadShortcut;
    private ImageView keypadShortcutCover;
    private TextView lastDesp;
    private TextView auctionText;
    private ImageView bubbleButton;
    private TextView quotaMessageView;

    private TextView nameText;
    private TextView inputText;
    private TextView currencyText;
    private TextView dividendHeaderText;
    private ImageView priceArrow;
    private TextView weeks52Text;
    private TextView currentPriceText;
    private TextView changeText;
    private TextView highText;
    private TextView lowText;
    private TextView openText;
    private TextView avgPriceText;
    private TextView quoteMethodText;
    private TextView lastUpdateText;

    /**
     * Parallel to QUOTE_FIELD_IDS. An entry is null when the inflated header layout has no view
     * with that id, and applyFieldNames skips such entries.
     */
    private TextView[] fieldNameViews;
    /**
     * Ten label ids. Index i pairs with QUOTE_VALUE_IDS[i], and computeValueOffsets indexes
     * fieldNameViews with the same i it uses for valueViews, so both arrays must keep the same
     * length and order.
     */
    private static final int[] QUOTE_FIELD_IDS = {
            R.id.text_view_quote_field_1, R.id.text_view_quote_field_2,
            R.id.text_view_quote_field_3, R.id.text_view_quote_field_4,
            R.id.text_view_quote_field_5, R.id.text_view_quote_field_6,
            R.id.text_view_quote_field_7, R.id.text_view_quote_field_8,
            R.id.text_view_quote_field_9, R.id.text_view_quote_field_10,
    };
    /**
     * bindQuote writes these by position. Tablet branches fill indices 0 to 9, phone branches only
     * 0 to 7, so on phones the last two keep whatever text the layout gave them.
     */
    private TextView[] valueViews;
    private static final int[] QUOTE_VALUE_IDS = {
            R.id.text_view_quote_value_1, R.id.text_view_quote_value_2,
            R.id.text_view_quote_value_3, R.id.text_view_quote_value_4,
            R.id.text_view_quote_value_5, R.id.text_view_quote_value_6,
            R.id.text_view_quote_value_7, R.id.text_view_quote_value_8,
            R.id.text_view_quote_value_9, R.id.text_view_quote_value_10,
    };
    /**
     * Created once in initViews and kept across view recreation. bindListeners re-inserts its
     * chart view into the header's chart container each time.
     */
    private TimeLineChart chartView;
    /**
     * Only created on tablets, in loadBinaryData, so every chart step checks it for null.
     * onDestroyView destroys it and sets it back to null.
     */
    private ChartController chartController;
    /**
     * Set by bindQuote when the trimmed event countdown text equals the result-announcement
     * string. The dividend click handler then shows the simple event popup instead of the paged
     * history.
     */
    private boolean isResultAnnounce;
    /**
     * Header area that opens the dividend popup. bindQuote makes it INVISIBLE, not GONE, when
     * there is no history, so the header layout keeps its space.
     */
    private View dividendLayout;
    /**
     * Inflated only once, in the first createView, and reused afterwards, so every view field
     * looked up from it survives a view recreation.
     */
    private View quoteHeader;

    private Button addButton;
    private Button addPanelButton;
    private Button aButton;
    private Button hButton;

    /**
     * Back stack of codes, newest at index 0. The back key pops from it, and onCodeSelected clears
     * it before it may push.
     */
    private ArrayList<Integer> codeHistory;
    /**
     * Code of the quote being requested or shown. Codes for which Util.isInvalidIndex is true take
     * the non-HK branch throughout this class.
     */
    private int currentCode;
    /**
     * Code parsed from the last matching cross-listed symbol in bindQuote. It is negated for SZ
     * listings and is 0 when none is found or parsing fails. The A and H buttons both open it.
     */
    private int otherExchangeCode;
    /**
     * Null until the first portfolio response arrives, which keeps the add button disabled and
     * makes the add click return early.
     */
    private ArrayList<Portfolio> portfolios;
    /**
     * Built lazily on the first add click and then reused. Its adapter wraps this same portfolios
     * list object.
     */
    private Dialog addPortfolioDialog;
    private PortfolioListAdapter portfolioAdapter;
    /**
     * Last quote passed to bindQuote. The chart, dividend popup, news, fundamentals and
     * price-alert handlers all read it, and many of them return early while it is null.
     */
    private MarketStatusIntent quote;
    private SearchHistoryIntent settings;
    private TeletextIntent chartSettings;
    /**
     * Defaults to true. It is recomputed from the page stack in onPreCreateView, from the code in
     * openQuote and onResponse, and from the exchange in bindQuote.
     */
    private boolean isHkQuote = true;
    private ImageView pullDownArrow;
    private View progressBarChart;

    private Button vcmButton;
    private Button casButton;
    /**
     * One-shot flags. Once casShown, vcmShown1 or vcmShown2 is set, bindBubblePopup no longer
     * auto-opens the popup for that state, until resetQuoteView clears all three.
     */
    private boolean casShown = false;
    private ViewFlipper vcmFlipper;
    private TextView casImbalance;
    private TextView casImbalanceSide;
    private TextView casMessage;
    private TextView casPriceLimit;
    private TextView casRefPrice;
    private TextView iepIevText;
    private TextView vcmCoolingPeriod;
    private TextView vcmCoolingPeriod2;
    private ImageView casInfoButton;
    private ImageView vcmInfoButton;
    private TextView vcmMessage;
    private TextView vcmPriceLimit;
    private TextView vcmPriceLimit2;
    private TextView vcmRefPrice;
    private TextView vcmRefPrice2;
    private ImageView dotPage1;
    private ImageView dotPage2;

    /**
     * One indicator view per dividend record, rebuilt each time the dividend popup opens.
     * dividendPageListener enables or disables them.
     */
    private View[] pageIndicators;
    private Animation slideInNext;
    private Animation slideOutNext;
    private Animation slideInPrev;
    private Animation slideOutPrev;
    /**
     * Chart touch state. It stays false until a move exceeds 5 pixels vertically; after that,
     * events are forwarded to the list so the chart area still scrolls the page.
     */
    private boolean dragging;
    private MotionEvent downEvent;

    /**
     * Set true by the chart refresh callback once data arrives, and false again whenever a new
     * load starts. The repeating refresher stops rescheduling itself while this is true.
     */
    private boolean chartStopped = false;
    private Handler chartHandler;

    /**
     * Assigned each time the paged dividend popup is built. The page listener writes "n/total"
     * into it.
     */
    private TextView pageIndicatorText;
    private ViewPager.OnPageChangeListener dividendPageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Disables only the indicator of the selected page. For example, with 3 records and
            // position 1, indicators 0 and 2 are enabled, 1 is disabled, and the text becomes
            // "2/3".
            for (int i = pageIndicators.length - 1; i >= 0; --i) {
                pageIndicators[i].setEnabled(i != position);
            }
            pageIndicatorText.setText(getString(R.string.quote_dividend_page_indicator, (position + 1) + "/" + pageIndicators.length));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };
    private GestureDetector gestureDetector;
    private float touchStartX;
    private float touchX;
    private LinearLayout buttonLayout;
    private LinearLayout casLayout;
    private LinearLayout vcmLayout;
    private LinearLayout bubblePopup1;
    private boolean vcmShown2 = false;
    private boolean vcmShown1 = false;
    private View bubblePopupLine;

    /**
     * Polls the chart every 5000 ms. Each run clears the controller, sets the symbol (null for HK,
     * "SH" otherwise), reloads currentCode as it is and posts itself again. Unlike bindQuote, it
     * does not negate SZ codes.
     */
    private Runnable chartRefresher = new Runnable() {

        @Override
        public void run() {

            // Polling continues only while the fragment is resumed and attached and no refresh has
            // yet set chartStopped. Once any of these fails, the runnable simply does not repost.
            if (!chartStopped && isResumed() && !isRemoving() && !isDetached()) {
                if (chartController != null) {
                    chartController.clear();
                    if (isHkQuote) {
                        chartController.onSymbolChanged(null);
                    } else {
                        chartController.onSymbolChanged("SH");
                    }
                    chartController.loadCodesByIndex(currentCode);
                    // Re-posting from inside the guard keeps exactly one pending callback per
                    // cycle. loadBinaryData removes callbacks before it posts, so restarts do not
                    // stack.
                    chartHandler.postDelayed(chartRefresher, 5000);
                }
            }
        }
    };

    public boolean isHkQuote() {
        // Read by onClick, requestPortfolios and updateAddButton to choose between the HK and
        // non-HK portfolio and add-button paths.
        return isHkQuote;
    }

    private boolean hasPortfolioList(Portfolio x) {
        // findOrCreatePortfolio uses this to reject a portfolio that matches by id but carries no
        // code list.
        return x.getIntegerArrayListExtra("my_portfolio_list") != null;
    }

    /**
     * Wraps portfolios loaded locally through MainActivity in a synthetic Response with status 0
     * and request index 1, then feeds it to onResponse as if a server had replied. The HK path
     * runs only with a non-empty device id; the non-HK path always runs.
     */
    private void requestPortfolios() {
        int requestPerformed = 0;
        ArrayList<Portfolio> myPortfolios = null;
        MainActivity main = ((MainActivity) getActivity());
        // Platform ANDROID_ID. The HK portfolio store is keyed by it, and a null or empty value
        // suppresses the synthetic response below.
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (isHkQuote()) {
            myPortfolios = main.loadPortfolioForDevice(deviceId, this);

            if (deviceId != null && deviceId.length() > 0) {
                requestPerformed = 1;
            }
        } else {
            myPortfolios = main.getShPortfolio();
            requestPerformed = 1;
        }

        if (requestPerformed != 0) {
            // createRequest gives index 1 the parts 196 and 0 with type_id 0, so onResponse takes
            // its portfolio branch and rebuilds the three portfolio slots from the body.
            PairedFlagIntent request = getRequest(1);
            Response response = new Response();
            response.putExtra("status", 0);
            response.putExtra("request", request);
            response.putParcelableArrayListExtra("body", myPortfolios);

            // canRequest is the BaseFragment gate. When it refuses, no portfolios are rebuilt and
            // the add button keeps its current enabled state.
            if (canRequest(request)) {
                onResponse(response);
            }
        }

    }

    private void disableAddButton() {
        // Called at the start of each quote load so a stale portfolio state cannot enable adding a
        // code that is not yet shown. updatePortfolioButton re-enables it later.
        addButton.setEnabled(false);
    }

    /**
     * Decides first whether a quota overlay blocks the request. For a code where
     * Util.isInvalidIndex is true, with no SH-HK display and no overlay yet, it adds the overlay
     * and stops. A valid code removes an existing overlay. An invalid code with the overlay
     * already present returns without any request.
     */
    private void openQuote(int code) {
        MainActivity main = ((MainActivity) getActivity());
        // Forces updateTextSizes to recompute the per-value size offsets for the next bound quote,
        // since value text lengths change with each code.
        offsetsComputed = false;

        if (Util.isInvalidIndex(code) && !main.isShowShHk() && quotaMessageView == null) {
            quotaMessageView = new TextView(getActivity());
            quotaMessageView.setText(R.string.sh_hk_trading_quota_not_aval_msg_1);
            quotaMessageView.setTextColor(getResources().getColor(R.color.black));
            quotaMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size));
            quotaMessageView.setBackgroundColor(getResources().getColor(R.color.white));
            quotaMessageView.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The overlay starts below the index bar, so the bar stays usable while the quote list
            // underneath is covered.
            layoutParams.topMargin = getActivity().getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
            quotaMessageView.setLayoutParams(layoutParams);
            RelativeLayout base = (RelativeLayout) getView().findViewById(R.id.layout_basic_quote_base);
            // Adding at the current child count puts the overlay last in drawing order, on top of
            // the list.
            base.addView(quotaMessageView, base.getChildCount());

            main.setTitleTextRes(R.string.page_title_a_share_basic_quote);
            listView.setBouceRefreshHeaderVisibility(View.GONE);
            // While the overlay is up the page is locked to portrait. The other branches restore
            // getDefaultOrientation when the overlay goes away.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        } else if (quotaMessageView != null && !Util.isInvalidIndex(code)) {
            // A valid code with the overlay present tears it down, restores the title, refresh
            // header and orientation, then falls through to request the quote.
            RelativeLayout base = (RelativeLayout) getView().findViewById(R.id.layout_basic_quote_base);
            base.removeView(quotaMessageView);
            quotaMessageView = null;
            ((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_hk_detailed_quote);
            listView.setBouceRefreshHeaderVisibility(View.VISIBLE);
            getActivity().setRequestedOrientation(getDefaultOrientation());
        } else if (quotaMessageView != null) {
            // An invalid code while the overlay is already showing does nothing more; onTouch also
            // consumes every touch while it exists.
            return;
        }

        // Stores last_access_page as 72 on the non-HK branch and 84 on the HK branch, matching the
        // values openPage and onResponse put on top of the page stack.
        if (Util.isInvalidIndex(code)) {
            isHkQuote = false;
            settings.putExtra("last_access_page", 72);
        } else {
            isHkQuote = true;
            settings.putExtra("last_access_page", 84);
            // With full access the HK quote is not loaded here: the code is saved as last_quote
            // and the activity switches to page 0 instead.
            if (main.hasFullAccess()) {
                settings.putExtra("last_quote", code);
                main.openPage(0);
                return;
            }
        }

        disableAddButton();
        PairedFlagIntent request = getRequest(0);
        // High part 312 for HK and 308 otherwise. onResponse and onRequestPrepared accept both
        // values as a quote response.
        request.setHighPart(isHkQuote ? 312 : 308);
        request.putExtra("code", code);
        // The loading dialog shown here is hidden at the start of onResponse, whatever the
        // response status.
        if (canRequest(request)) {
            main.sendRequest(request, this);
            main.showLoadingDialogOnUiThread();
            onRequestPrepared(request);
        }
    }

    private void resetFieldNames() {
        // Market id 0 selects the stock label set, the same set the default case uses.
        applyFieldNames(0);
    }

    /**
     * Picks a label array by market id: 23, 24 and 4 each have their own array, and 0 and any
     * other id use the stock array. Each has a tablet _hd variant. Every array needs an entry at
     * each index whose label view exists.
     */
    private void applyFieldNames(int marketId) {
        String[] fieldNames = null;
        switch (marketId) {
            case 0:
                if (Util.isTabletDevice(getActivity())) {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_stock_hd);
                } else {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_stock);
                }
                break;
            case 23:
                if (Util.isTabletDevice(getActivity())) {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_warrants_hd);
                } else {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_warrants);
                }
                break;
            case 24:
                if (Util.isTabletDevice(getActivity())) {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_cbbc_hd);
                } else {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_cbbc);
                }
                break;
            case 4:
                if (Util.isTabletDevice(getActivity())) {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_etf_hd);
                } else {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_etf);
                }
                break;
            default:
                if (Util.isTabletDevice(getActivity())) {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_stock_hd);
                } else {
                    fieldNames = getResources().getStringArray(R.array.basic_quote_field_name_stock);
                }
                break;
        }
        // Null label views are skipped, so a layout with fewer label ids does not fail. The array
        // is still indexed by position.
        for (int i = 0; i < QUOTE_FIELD_IDS.length; ++i) {
            if (fieldNameViews[i] != null) {
                fieldNameViews[i].setText(fieldNames[i]);
            }
        }
    }

    /**
     * Puts the header back into its pre-quote state. It restores the keypad shortcut when that
     * setting allows, hides the bubble and auction text for invalid-index codes, and resets the
     * popup to the CAS tab on its first VCM page, hidden. Clearing the one-shot flags lets the
     * next bindBubblePopup auto-open it again.
     */
    private void resetQuoteView() {
        if (settings.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(View.VISIBLE);
            keypadShortcutCover.setVisibility(View.VISIBLE);
        }

        if (Util.isInvalidIndex(currentCode)) {
            bubbleButton.setVisibility(View.GONE);
        }
        // The auction text is only adjusted when currently visible. An invisible one stays
        // invisible until bindBubblePopup decides again.
        if (auctionText.getVisibility() == View.VISIBLE) {
            auctionText.setVisibility(Util.isInvalidIndex(currentCode) ? View.INVISIBLE : View.VISIBLE);
        }
        if (bubbleButton != null) {
            bubbleButton.setSelected(false);
        }

        // The reset uses the first-page dot resources, the same pair onTouch sets when swiping
        // back to page 0.
        if (bubblePopup1 != null) {
            casLayout.setVisibility(View.VISIBLE);
            vcmLayout.setVisibility(View.GONE);
            casButton.setSelected(true);
            vcmButton.setSelected(false);
            vcmFlipper.setDisplayedChild(0);
            dotPage1.setImageResource(ResourceIdSets.idSet344[Util.themeIndex]);
            dotPage2.setImageResource(ResourceIdSets.idSet343[Util.themeIndex]);

            bubblePopup1.setVisibility(View.GONE);
            casShown = false;
            vcmShown1 = false;
            vcmShown2 = false;
        }
    }

    private void updateAddButton() {
        // HK quotes get the add-panel button, which opens a menu holding both the portfolio and
        // price-alert entries. Other quotes get the direct add-to-portfolio button.
        if (isHkQuote()) {
            addPanelButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        } else {
            addPanelButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    // bEnterFrom: also update the page title
    private void bindQuote(MarketStatusIntent qt, boolean bEnterFrom) {
        // Returns at once for null. Otherwise it sets isHkQuote from the exchange, fills the
        // header, cross-listing buttons, change colours, badge and a market-specific field grid,
        // resizes text on tablets, recomputes portfolios and restarts chart polling. It stores qt
        // in quote before the rest of the binding reads it.
        if (qt == null) {
            return;
        }
        String quoteString = "";
        // Non-HK codes are padded to 6 digits and HK codes to 5. For example, HK code 5 shows as
        // "00005", and 600000 stays "600000".
        if (Util.isNonHkExchange(qt)) {
            isHkQuote = false;
            quoteString = Util.formatNumberNoGrouping(qt.getIntExtra("code", 0), 6, false);
        } else {
            isHkQuote = true;
            quoteString = Util.formatNumberNoGrouping(qt.getIntExtra("code", 0), 5, false);
        }

        MainActivity main = ((MainActivity) getActivity());

        // The title is set only when it differs from the current one. onResponse passes true,
        // while rebinding the cached quote from initViews and the 232 branch passes false.
        if (bEnterFrom == true) {
            String oldTitle = main.getPageTitle();
            if (isHkQuote) {
                if (!getString(R.string.page_title_hk_basic_quote).equals(oldTitle)) {
                    main.setTitleTextRes(R.string.page_title_hk_basic_quote);
                }
            } else {
                if (!getString(R.string.page_title_a_share_basic_quote).equals(oldTitle)) {
                    main.setTitleTextRes(R.string.page_title_a_share_basic_quote);
                }
            }

        }

        quote = qt;

        String oldDesp = qt.getStringExtra("event_countdown");
        dividendHeaderText.setText(quote.getStringExtra("event_countdown"));
        // The match is on trimmed text against the result-announcement string, so extra spaces
        // around the server text do not change the popup type.
        if (oldDesp.trim().equals(getString(R.string.quote_result_ann))) {
            isResultAnnounce = true;
        } else {
            isResultAnnounce = false;
        }

        // The dividend area hides when the history list is missing or empty. It reappears only
        // after a later bind sees records.
        if (quote.getParcelableArrayListExtra("dividend_hisory") == null || quote.getParcelableArrayListExtra("dividend_hisory").size() == 0) {
            dividendLayout.setVisibility(View.INVISIBLE);
        } else {
            dividendLayout.setVisibility(View.VISIBLE);
        }

        // Cleared before the scan so a quote without cross-listings leaves both buttons hidden and
        // otherExchangeCode at 0.
        otherExchangeCode = 0;
        aButton.setVisibility(Button.GONE);
        hButton.setVisibility(Button.GONE);
        ArrayList<String> stockIdsInOtherExchanges = qt.getStringArrayListExtra("symbols_in_other_exchanges");
        int symbolsSize = 0;
        if (stockIdsInOtherExchanges != null) {
            symbolsSize = stockIdsInOtherExchanges.size();
        }

        // Each entry is read as "symbol.exchange"; entries without a dot are skipped. HK sets the
        // H button and SH or SZ sets the A button. For example, "00700.HK" gives 700 and
        // "000001.SZ" gives -1. A later matching entry overwrites an earlier one.
        if (symbolsSize > 0) {
            int tempCodeId;
            for (int i = 0; i < symbolsSize; i++) {
                if (stockIdsInOtherExchanges.get(i).contains(".")) {
                    TokenReader tokenReader = TokenizerFactory.createFor(stockIdsInOtherExchanges.get(i), ".");
                    String symbol = tokenReader.nextToken();
                    String exchange = tokenReader.nextToken();

                    // The buttons become visible only when the activity shows SH-HK, but the code
                    // is stored either way.
                    if (exchange.equalsIgnoreCase("HK")) {
                        if (main.isShowShHk()) {
                            hButton.setVisibility(Button.VISIBLE);
                        }
                        try {
                            tempCodeId = Integer.parseInt(symbol);
                        } catch (Exception e) {
                            tempCodeId = 0;
                        }
                        otherExchangeCode = tempCodeId;
                    } else if (exchange.equalsIgnoreCase("SH") || exchange.equalsIgnoreCase("SZ")) {
                        if (main.isShowShHk()) {
                            aButton.setVisibility(Button.VISIBLE);
                        }
                        try {
                            tempCodeId = Integer.parseInt(symbol);
                            // SZ codes are stored negative. The same sign rule is used for chart
                            // loads, the follow-up request and the dividend page choice.
                            if (exchange.equalsIgnoreCase("SZ"))
                                tempCodeId = tempCodeId * -1;
                        } catch (Exception e) {
                            tempCodeId = 0;
                        }
                        otherExchangeCode = tempCodeId;
                    }
                }
            }
        }

        qt.getStringExtra("outbound_eligible");
        qt.getStringExtra("outbound_eligible_szhk");

        // The market id drives both the label set and, further down, which values go into the
        // ten-slot grid.
        int marketId = qt.getIntExtra("aa_market_id", 0);
        applyFieldNames(marketId);

        inputText.setText(quoteString);
        nameText.setText(qt.getStringExtra("desp"));
        currencyText.setText("(" + Util.getCurrencyName(main, qt.getStringExtra("currency")) + ")");

        // High, low, open and average show empty text when the value is NaN. The last price is
        // formatted without that check.
        currentPriceText.setText(Util.formatNumberSigned(qt.getFloatExtra("last", 0),
                1, true, -1));
        String tempStr = Float.isNaN(qt.getFloatExtra("high", 0)) ? "" :
                Util.formatNumberSigned(qt.getFloatExtra("high", 0),
                        1, true, -1);
        highText.setText(tempStr);
        tempStr = Float.isNaN(qt.getFloatExtra("low", 0)) ? "" :
                Util.formatNumberSigned(qt.getFloatExtra("low", 0),
                        1, true, -1);
        lowText.setText(tempStr);
        tempStr = Float.isNaN(qt.getFloatExtra("open", 0)) ? "" :
                Util.formatNumberSigned(qt.getFloatExtra("open", 0),
                        1, true, -1);
        openText.setText(tempStr);
        tempStr = Float.isNaN(qt.getFloatExtra("avg_price", 0)) ? "" :
                Util.formatNumberSigned(qt.getFloatExtra("avg_price", 0),
                        1, true, -1);
        avgPriceText.setText(tempStr);


        // The percentage uses the absolute value, so the sign is carried only by the arrow and
        // colour. Its decimal count comes from Util.getPriceDecimalDigits of the percentage
        // itself.
        String percentageChange = "(" + Util.formatNumberPlain(Math.abs(qt.getFloatExtra("pct_change", 0)),
                false, Util.getPriceDecimalDigits(qt.getFloatExtra("pct_change", 0))) + "%)";


        // A NaN change gets the neutral colour, no arrow, no badge and a literal "0.000" before
        // the bracketed percentage. The colour helper below is skipped in this case.
        if (Float.isNaN(qt.getFloatExtra("change", 0))) {
            currentPriceText.setTextColor(getResources().getColor(ResourceIdSets.idSet4[Util.themeIndex]));
            weeks52Text.setBackgroundResource(0);
            weeks52Text.setVisibility(View.GONE);
            priceArrow.setImageDrawable(null);
            changeText.setTextColor(getResources().getColor(ResourceIdSets.idSet4[Util.themeIndex]));
            percentageChange = "0.000" + percentageChange;
            changeText.setText(percentageChange);
        } else {
            // Util.signMultiplier chooses the arrow set. When it is 1, a fall uses idSet261 and a
            // rise idSet263; otherwise idSet264 and idSet262 are used instead.
            if (qt.getFloatExtra("change", 0) < 0) {
                if (Util.signMultiplier == 1)
                    priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.idSet261[Util.themeIndex]));
                else
                    priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.idSet264[Util.themeIndex]));
                // The change amount is shown as an absolute value, like the percentage, so
                // "1.20(0.50%)" can mean a rise or a fall and only the arrow and colour tell them
                // apart.
                percentageChange = Util.formatNumberFixed(Math.abs(qt.getFloatExtra("change", 0)), -1) + percentageChange;
            } else if (qt.getFloatExtra("change", 0) > 0) {
                if (Util.signMultiplier == 1)
                    priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.idSet263[Util.themeIndex]));
                else
                    priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.idSet262[Util.themeIndex]));
                percentageChange = Util.formatNumberFixed(Math.abs(qt.getFloatExtra("change", 0)), -1) + percentageChange;
            } else {
                // An exact zero change shows "0.000" and clears the arrow and badge, but still
                // goes through applyChangeColor below.
                percentageChange = "0.000" + percentageChange;
                weeks52Text.setBackgroundResource(0);
                weeks52Text.setVisibility(View.GONE);
                priceArrow.setImageDrawable(null);
            }

            Util.applyChangeColor(getResources(), currentPriceText, qt.getFloatExtra("change", 0));
            Util.applyChangeColor(getResources(), changeText, qt.getFloatExtra("change", 0));
            changeText.setText(percentageChange);
        }
        // Posted so shrinking runs after the new text has been laid out. The guard skips it when
        // the fragment was detached or is being removed in the meantime.
        changeText.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isAdded() || isRemoving()) {
                        return;
                    }

                    // The upper size is the big text dimension plus textSizeOffset, the same base
                    // updateTextSizes gives the change view on tablets.
                    Util.shrinkTextToFit(changeText, getResources().getDimension(R.dimen.basic_quote_text_size_big) + textSizeOffset);
                } catch (Exception e) {
                    Util.logException(e);
                }
            }

        });


        // Runs after the change branch, which may have hidden the badge; updateHighLowBadge
        // decides its final visibility from the quote.
        updateHighLowBadge(qt);

        main.attachSpreads(qt, this);

        // The quality flag of the first request decides the label: 0 shows real time, and any
        // other value shows delay.
        PairedFlagIntent request = getFirstRequest();
        if (request.getIntExtra("quality", 0) == 0) {
            quoteMethodText.setText(getString(R.string.real_time));
        } else {
            quoteMethodText.setText(getString(R.string.delay));
        }
        // last_update is read as epoch milliseconds. A missing value of 0 is still formatted, not
        // blanked.
        String dateString = DateFormats.dateFormat.format(new Date(qt.getLongExtra("last_update", 0)));
        lastUpdateText.setText(dateString);

        marketId = qt.getIntExtra("aa_market_id", 0);

        // Tablet grids fill ten slots and phone grids eight. For market 24, slots 0 to 9 are
        // previous close, volume, turnover, strike, underlying, premium, call price, lot size,
        // remaining days and last trade time.
        if (Util.isTabletDevice(getActivity())) {

            if (marketId == 24) {

                float tempFloat = qt.getFloatExtra("prev_close", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[0].setText("");
                } else {
                    valueViews[0].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                valueViews[1].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("volume", 0), true, 2, main));
                valueViews[2].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("turnover", 0), true, 2, main));
                valueViews[3].setText(Util.formatNumberAutoDigits(qt.getFloatExtra("strike", 0)));

                String underlyingSymbol = qt.getStringExtra("underlying_symbol");
                int tempCodeId;
                // A numeric underlying symbol becomes underlyingCode and shows padded to 5 digits
                // in the link colour (for example "700" becomes "00700"). A non-numeric or null
                // symbol leaves the code 0 and shows the raw text in the plain colour.
                try {
                    tempCodeId = Integer.parseInt(underlyingSymbol);
                } catch (Exception e) {
                    tempCodeId = 0;
                }
                underlyingCode = tempCodeId;

                if (underlyingCode != 0) {
                    valueViews[4].setText(Util.formatNumberNoGrouping(underlyingCode, 5, false));
                    valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet15[Util.themeIndex]));
                } else {
                    valueViews[4].setText(underlyingSymbol);
                    valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                }

                tempFloat = qt.getFloatExtra("premium_pct", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[5].setText("");
                } else {
                    valueViews[5].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                valueViews[6].setText(Util.formatNumberSigned(qt.getFloatExtra("call_price", 0),
                        1, true, -1));
                valueViews[7].setText(String.valueOf(qt.getLongExtra("lot_size", 0)));
                // -1 is the blank sentinel for remaining days. Any other value, 0 included, is
                // shown followed by the days suffix.
                long tempLong = qt.getLongExtra("remaining_day", 0);
                if (tempLong == -1) {
                    valueViews[8].setText("");
                } else {
                    valueViews[8].setText(String.valueOf(tempLong)
                            + getResources().getString(R.string.quote_days));
                }
                // A last trade time of -1 or 0 shows empty. Otherwise the milliseconds are
                // formatted with the time format.
                tempLong = qt.getLongExtra("last_trade_data", 0);
                if (tempLong == -1 || tempLong == 0) {
                    valueViews[9].setText("");
                } else {
                    valueViews[9].setText(DateFormats.timeFormat.format(new Date(tempLong)));
                }
            } else if (marketId == 23) {

                // Market 23 uses the same slots as 24, except slot 6 shows implied volatility as a
                // percentage instead of the call price.
                float tempFloat = qt.getFloatExtra("prev_close", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[0].setText("");
                } else {
                    valueViews[0].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                valueViews[1].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("volume", 0), true, 2, main));
                valueViews[2].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("turnover", 0), true, 2, main));
                valueViews[3].setText(Util.formatNumberAutoDigits(qt.getFloatExtra("strike", 0)));
                String underlyingSymbol = qt.getStringExtra("underlying_symbol");
                int tempCodeId;
                try {
                    tempCodeId = Integer.parseInt(underlyingSymbol);
                } catch (Exception e) {
                    tempCodeId = 0;
                }
                underlyingCode = tempCodeId;
                if (underlyingCode != 0) {
                    valueViews[4].setText(Util.formatNumberNoGrouping(underlyingCode, 5, false));
                    valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet15[Util.themeIndex]));
                } else {
                    valueViews[4].setText(underlyingSymbol);
                    valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                }
                tempFloat = qt.getFloatExtra("premium_pct", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[5].setText("");
                } else {
                    valueViews[5].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                tempFloat = qt.getFloatExtra("imp_volatility", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[6].setText("");
                } else {
                    valueViews[6].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                valueViews[7].setText(String.valueOf(qt.getLongExtra("lot_size", 0)));
                int tempInt = qt.getIntExtra("remaining_day", 0);
                if (tempInt == -1) {
                    valueViews[8].setText("");
                } else {
                    valueViews[8].setText(String.valueOf(tempInt)
                            + getResources().getString(R.string.quote_days));
                }
                long tempLong = qt.getLongExtra("last_trade_data", 0);
                if (tempLong == -1 || tempLong == 0) {
                    valueViews[9].setText("");
                } else {
                    valueViews[9].setText(DateFormats.timeFormat.format(new Date(tempLong)));
                }
            } else if (marketId == 4) {

                // Markets without an underlying reset underlyingCode, so a tap on the fifth value
                // view no longer opens a code left over from an earlier quote.
                underlyingCode = 0;

                float tempFloat = qt.getFloatExtra("prev_close", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[0].setText("");
                } else {
                    valueViews[0].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                valueViews[1].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("volume", 0), true, 2, main));
                valueViews[2].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("turnover", 0), true, 2, main));
                tempFloat = qt.getFloatExtra("premium_pct", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[3].setText("");
                } else {
                    valueViews[3].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                tempFloat = qt.getFloatExtra("dividend", 0);
                if (Float.isNaN(tempFloat) || tempFloat < 0) {
                    valueViews[4].setText("");
                } else {
                    valueViews[4].setText(Util.formatNumberFixed(tempFloat, 3));
                }
                // Slot 4 may still carry the link colour from an earlier warrant quote, so it is
                // set back to the plain colour.
                valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                tempFloat = qt.getFloatExtra("yield", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[5].setText("");
                } else {
                    valueViews[5].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                tempFloat = qt.getFloatExtra("exp_r_pct", 0);
                // The expense ratio is always formatted as "x.xx%" inside the per-annum string,
                // with no NaN check.
                valueViews[6].setText(getString(R.string.quote_exp_ratio_pa, Util.formatNumberFixed(tempFloat, 2) + "%"));
                valueViews[7].setText(String.valueOf(qt.getLongExtra("lot_size", 0)));
                tempFloat = qt.getFloatExtra("52_week_high", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[8].setText("");
                } else {
                    valueViews[8].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                tempFloat = qt.getFloatExtra("52_week_low", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[9].setText("");
                } else {
                    valueViews[9].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
            } else {
                // Stock layout on tablets: previous close, volume, turnover, P/E, P/B, dividend,
                // yield, lot size, and the 52-week high and low.
                underlyingCode = 0;
                float tempFloat = qt.getFloatExtra("prev_close", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[0].setText("");
                } else {
                    valueViews[0].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                valueViews[1].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("volume", 0), true, 2, main));
                valueViews[2].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("turnover", 0), true, 2, main));
                tempFloat = qt.getFloatExtra("pe", 0);
                // A negative P/E is shown empty, as are negative dividends in the branches that
                // read dividend.
                if (Float.isNaN(tempFloat) || tempFloat < 0) {
                    valueViews[3].setText("");
                } else {
                    valueViews[3].setText(Util.formatNumberFixed(tempFloat, 2));
                }
                tempFloat = qt.getFloatExtra("pb", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[4].setText("");
                } else {
                    valueViews[4].setText(Util.formatNumberFixed(tempFloat, 2));
                }
                valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                tempFloat = qt.getFloatExtra("dividend", 0);
                if (Float.isNaN(tempFloat) || tempFloat < 0) {
                    valueViews[5].setText("");
                } else {
                    valueViews[5].setText(Util.formatNumberFixed(tempFloat, 3));
                }
                tempFloat = qt.getFloatExtra("yield", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[6].setText("");
                } else {
                    valueViews[6].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                valueViews[7].setText(String.valueOf(qt.getLongExtra("lot_size", 0)));
                tempFloat = qt.getFloatExtra("52_week_high", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[8].setText("");
                } else {
                    valueViews[8].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                tempFloat = qt.getFloatExtra("52_week_low", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[9].setText("");
                } else {
                    valueViews[9].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
            }
        } else {
            // The phone grid for market 24 stops after lot size, in slot 7, because the phone
            // layout fills only eight slots.
            if (marketId == 24) {
                float tempFloat = qt.getFloatExtra("prev_close", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[0].setText("");
                } else {
                    valueViews[0].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                valueViews[1].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("volume", 0), true, 2, main));
                valueViews[2].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("turnover", 0), true, 2, main));

                valueViews[3].setText(Util.formatNumberAutoDigits(qt.getFloatExtra("strike", 0)));
                String underlyingSymbol = qt.getStringExtra("underlying_symbol");
                int tempCodeId;
                try {
                    tempCodeId = Integer.parseInt(underlyingSymbol);
                } catch (Exception e) {
                    tempCodeId = 0;
                }
                underlyingCode = tempCodeId;
                if (underlyingCode != 0) {
                    valueViews[4].setText(Util.formatNumberNoGrouping(underlyingCode, 5, false));
                    valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet15[Util.themeIndex]));
                } else {
                    valueViews[4].setText(underlyingSymbol);
                    valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                }

                tempFloat = qt.getFloatExtra("premium_pct", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[5].setText("");
                } else {
                    valueViews[5].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                valueViews[6].setText(Util.formatNumberSigned(qt.getFloatExtra("call_price", 0),
                        1, true, -1));
                valueViews[7].setText(String.valueOf(qt.getLongExtra("lot_size", 0)));
            } else if (marketId == 23) {
                // The phone grid for market 23 matches the tablet one up to lot size, with implied
                // volatility in slot 6.
                float tempFloat = qt.getFloatExtra("prev_close", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[0].setText("");
                } else {
                    valueViews[0].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                valueViews[1].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("volume", 0), true, 2, main));
                valueViews[2].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("turnover", 0), true, 2, main));
                valueViews[3].setText(Util.formatNumberAutoDigits(qt.getFloatExtra("strike", 0)));
                String underlyingSymbol = qt.getStringExtra("underlying_symbol");
                int tempCodeId;
                try {
                    tempCodeId = Integer.parseInt(underlyingSymbol);
                } catch (Exception e) {
                    tempCodeId = 0;
                }
                underlyingCode = tempCodeId;
                if (underlyingCode != 0) {
                    valueViews[4].setText(Util.formatNumberNoGrouping(underlyingCode, 5, false));
                    valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet15[Util.themeIndex]));
                } else {
                    valueViews[4].setText(underlyingSymbol);
                    valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                }
                tempFloat = qt.getFloatExtra("premium_pct", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[5].setText("");
                } else {
                    valueViews[5].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                tempFloat = qt.getFloatExtra("imp_volatility", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[6].setText("");
                } else {
                    valueViews[6].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                valueViews[7].setText(String.valueOf(qt.getLongExtra("lot_size", 0)));
            } else if (marketId == 4) {
                // The phone ETF layout drops dividend and expense ratio: premium, yield, lot size
                // and the 52-week high and low take slots 3 to 7.
                underlyingCode = 0;
                float tempFloat = qt.getFloatExtra("prev_close", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[0].setText("");
                } else {
                    valueViews[0].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                valueViews[1].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("volume", 0), true, 2, main));
                valueViews[2].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("turnover", 0), true, 2, main));
                tempFloat = qt.getFloatExtra("premium_pct", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[3].setText("");
                } else {
                    valueViews[3].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                tempFloat = qt.getFloatExtra("yield", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[4].setText("");
                } else {
                    valueViews[4].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                valueViews[5].setText(String.valueOf(qt.getLongExtra("lot_size", 0)));
                tempFloat = qt.getFloatExtra("52_week_high", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[6].setText("");
                } else {
                    valueViews[6].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                tempFloat = qt.getFloatExtra("52_week_low", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[7].setText("");
                } else {
                    valueViews[7].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
            } else {
                // The phone stock layout keeps P/E but drops P/B and dividend, so yield moves to
                // slot 4 and lot size to slot 5.
                underlyingCode = 0;
                float tempFloat = qt.getFloatExtra("prev_close", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[0].setText("");
                } else {
                    valueViews[0].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                valueViews[1].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("volume", 0), true, 2, main));
                valueViews[2].setText(Util.formatMoneyLocalized(
                        qt.getFloatExtra("turnover", 0), true, 2, main));
                tempFloat = qt.getFloatExtra("pe", 0);
                if (Float.isNaN(tempFloat) || tempFloat < 0) {
                    valueViews[3].setText("");
                } else {
                    valueViews[3].setText(Util.formatNumberFixed(tempFloat, 2));
                }
                tempFloat = qt.getFloatExtra("yield", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[4].setText("");
                } else {
                    valueViews[4].setText(Util.formatNumberFixed(tempFloat, 2) + "%");
                }
                valueViews[4].setTextColor(getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                valueViews[5].setText(String.valueOf(qt.getLongExtra("lot_size", 0)));
                tempFloat = qt.getFloatExtra("52_week_high", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[6].setText("");
                } else {
                    valueViews[6].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
                tempFloat = qt.getFloatExtra("52_week_low", 0);
                if (Float.isNaN(tempFloat)) {
                    valueViews[7].setText("");
                } else {
                    valueViews[7].setText(Util.formatNumberSigned(tempFloat, 1, true, -1));
                }
            }
        }
        // Text sizes are refreshed after the values are set, because computeValueOffsets reads the
        // new text lengths. The portfolio state is then recomputed for the new code.
        updateTextSizes();
        requestPortfolios();

        // Chart loading uses the quote's own code, negated for exchanges containing "SZ", then
        // starts the five-second refresher. A successful refresh stops the poll again.
        if (chartController != null) {
            Util.logMessage(className, "query chart");
            chartController.clear();
            if (isHkQuote) {
                chartController.onSymbolChanged(null);
            } else {
                chartController.onSymbolChanged("SH");
            }

            int changeCode = quote.getIntExtra("code", -1);
            if (quote.getStringExtra("exchange") != null && quote.getStringExtra("exchange").contains("SZ")) {
                changeCode = changeCode * -1;
            }
            chartController.loadCodesByIndex(changeCode);

            chartStopped = false;
            chartHandler.postDelayed(chartRefresher, 5000);
        }
    }

    private void updateHighLowBadge(MarketStatusIntent qt) {
        if (qt == null) {
            return;
        }

        // The badge applies only to market ids 0 and 4. Every other market clears the text and
        // background and hides it.
        if (qt.getIntExtra("aa_market_id", 0) != 0
                && qt.getIntExtra("aa_market_id", 0) != 4) {
            weeks52Text.setBackgroundResource(0);
            weeks52Text.setText("");
            weeks52Text.setVisibility(View.GONE);
            return;
        } else {
            // The badge is hidden first and becomes visible again only when the indicator matches
            // one of the listed values.
            weeks52Text.setVisibility(View.GONE);
        }

        // positive: break of a high, negative: break of a low
        int badge = qt.getIntExtra("high_low_indicator", 0);
        // The indicator maps 365, 90, 30, 14 and 7 to break-high strings with direction 1, and the
        // same values negated to break-low strings with direction -1. Any other value, 0 included,
        // sets direction 0 and hides the badge.
        int direction = -1;
        int res = 0;
        // For example, -30 selects the one-month low string and keeps the initial direction of -1,
        // so the low colour pair is used below.
        switch (badge) {
            case 365:
                res = R.string.watchlist_break_52w_hi;
                direction = 1;
                break;
            case 90:
                res = R.string.watchlist_break_3m_hi;
                direction = 1;
                break;
            case 30:
                res = R.string.watchlist_break_1m_hi;
                direction = 1;
                break;
            case 14:
                res = R.string.watchlist_break_10d_hi;
                direction = 1;
                break;
            case 7:
                res = R.string.watchlist_break_5d_hi;
                direction = 1;
                break;
            case -7:
                res = R.string.watchlist_break_5d_lo;
                break;
            case -14:
                res = R.string.watchlist_break_10d_lo;
                break;
            case -30:
                res = R.string.watchlist_break_1m_lo;
                break;
            case -90:
                res = R.string.watchlist_break_3m_lo;
                break;
            case -365:
                res = R.string.watchlist_break_52w_lo;
                break;
            default:
                res = 0;
                direction = 0;
                break;
        }
        // Highs and lows use opposite pairs of background and text colours, and
        // Util.signMultiplier swaps which pair each direction gets, mirroring the arrow choice in
        // bindQuote.
        if (direction > 0) {
            if (Util.signMultiplier == 1) {
                weeks52Text.setBackgroundResource(ResourceIdSets.idSet82[Util.themeIndex]);
                weeks52Text.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
            } else {
                weeks52Text.setBackgroundResource(ResourceIdSets.idSet83[Util.themeIndex]);
                weeks52Text.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
            }
            weeks52Text.setText(res);
            weeks52Text.setVisibility(View.VISIBLE);
        } else if (direction < 0) {
            if (Util.signMultiplier == 1) {
                weeks52Text.setBackgroundResource(ResourceIdSets.idSet83[Util.themeIndex]);
                weeks52Text.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
            } else {
                weeks52Text.setBackgroundResource(ResourceIdSets.idSet82[Util.themeIndex]);
                weeks52Text.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
            }
            weeks52Text.setText(res);
            weeks52Text.setVisibility(View.VISIBLE);
        } else {
            // An unmatched indicator clears the background and text and hides the badge.
            weeks52Text.setBackgroundResource(0);
            weeks52Text.setText("");
            weeks52Text.setVisibility(View.GONE);
        }


    }

    /**
     * Enables adding when at least one portfolio lacks the quote's code. For example, with three
     * portfolios that all contain 700, the button is disabled; one missing it enables the button.
     * No portfolios or no quote also disables it.
     */
    private void updatePortfolioButton() {
        if (portfolios == null) {
            addButton.setEnabled(false);
            return;
        }
        if (quote == null) {
            addButton.setEnabled(false);
            return;
        }

        // The raw quote code is used, without the SZ negation applied elsewhere.
        int code = quote.getIntExtra("code", 0);
        boolean enableAdd = false;
        for (Portfolio p : portfolios) {

            // Every portfolio is expected to carry a list, which findOrCreatePortfolio and the
            // fill-in loop in onResponse provide.
            if (!p.getIntegerArrayListExtra("my_portfolio_list").contains(code)) {
                enableAdd = true;
                break;
            }
        }
        addButton.setEnabled(enableAdd);
    }

    private void bindBubblePopup(MarketStatusIntent bubblePopupIntent) {
        // Nothing is bound for invalid-index codes. onResponse calls this only on the HK branch,
        // before bindQuote.
        if (Util.isInvalidIndex(bubblePopupIntent.getIntExtra("code", 0))) {
            return;
        }

        // show/hide bubble button
        if ("X".equals(bubblePopupIntent.getStringExtra("is_cas_eligible"))
                && "X".equals(bubblePopupIntent.getStringExtra("is_vcm_eligible"))) {
            // The bubble button hides only when both the CAS and VCM eligibility flags are "X";
            // any other pair of values shows it.
            bubbleButton.setVisibility(View.GONE);
        } else {
            bubbleButton.setVisibility(View.VISIBLE);
        }


        // CLOSING/LAST
        if ("C".equals(bubblePopupIntent.getStringExtra("nominal_type"))) {
            // Nominal type "C" labels the price as closing and always hides the auction text.
            // Otherwise the auction text shows only when the stock is CAS-eligible "Y" and
            // currently in CAS.
            lastDesp.setText(getContext().getString(R.string.closing_price));
            auctionText.setVisibility(View.INVISIBLE);
        } else {
            if ("Y".equals(bubblePopupIntent.getStringExtra("is_cas_eligible"))
                    && (bubblePopupIntent.getBooleanExtra("is_in_cas", false))) {
                lastDesp.setText(getContext().getString(R.string.quote_last));
                auctionText.setVisibility(View.VISIBLE);
            } else {
                lastDesp.setText(getContext().getString(R.string.quote_last));
                auctionText.setVisibility(View.INVISIBLE);
            }
        }

        // ************************************** //
        // CAS
        boolean leaveFunc = false;

        // leaveFunc lets at most one state auto-open the popup per call, checked in the order CAS,
        // first VCM, second VCM.
        if ("Y".equals(bubblePopupIntent.getStringExtra("is_cas_eligible"))
                && (bubblePopupIntent.getBooleanExtra("is_in_cas", false))) {

            // The CAS tab opens automatically only once per reset and never when the price is a
            // closing price.
            if (!"C".equals(bubblePopupIntent.getStringExtra("nominal_type")) && !casShown) {
                leaveFunc = true;
                casShown = true;
                casLayout.setVisibility(View.VISIBLE);
                vcmLayout.setVisibility(View.GONE);
                casButton.setSelected(true);
                vcmButton.setSelected(false);
                vcmFlipper.setDisplayedChild(0);

                // performClick is posted to run the bubble toggle in onClick, which also positions
                // the popup. It is skipped when the bubble is already selected, since a click
                // would close it.
                if (!bubbleButton.isSelected()) {
                    bubbleButton.post(new Runnable() {
                        @Override
                        public void run() {
                            bubbleButton.performClick();
                        }
                    });
                }
            }
        }
        // ************************************** //
        // VCM
        boolean vcmCoolingOff1 = bubblePopupIntent.isInVcmCoolingOff(Util.currentTimeWithOffset());

        // The cooling-off check above uses the offset-adjusted current time. VCM auto-open
        // requires eligibility "Y", a non-closing price, the matching is_in_vcm entry and that
        // cooling-off result.
        if ("Y".equals(bubblePopupIntent.getStringExtra("is_vcm_eligible"))
                && !"C".equals(bubblePopupIntent.getStringExtra("nominal_type"))) {
            // Reads is_in_vcm index 0 here and index 1 below, so an eligible quote must carry a
            // boolean array of at least two entries.
            if (!leaveFunc && !vcmShown1 && (bubblePopupIntent.getBooleanArrayExtra("is_in_vcm")[0]) && vcmCoolingOff1) {
                leaveFunc = true;
                vcmShown1 = true;
                casLayout.setVisibility(View.GONE);
                vcmLayout.setVisibility(View.VISIBLE);
                casButton.setSelected(false);
                vcmButton.setSelected(true);
                vcmFlipper.setDisplayedChild(0);
                dotPage1.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
                dotPage2.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));

                if (!bubbleButton.isSelected()) {
                    bubbleButton.post(new Runnable() {
                        @Override
                        public void run() {
                            bubbleButton.performClick();
                        }
                    });
                }
            }

            // The second VCM trigger is checked only when neither CAS nor the first VCM opened the
            // popup in this call.
            if (!leaveFunc && !vcmShown2 && (bubblePopupIntent.getBooleanArrayExtra("is_in_vcm")[1]) && vcmCoolingOff1) {
                leaveFunc = true;
                vcmShown2 = true;
                casLayout.setVisibility(View.GONE);
                vcmLayout.setVisibility(View.VISIBLE);
                casButton.setSelected(false);
                vcmButton.setSelected(true);
                vcmFlipper.setDisplayedChild(0);
                dotPage1.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
                dotPage2.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));

                if (!bubbleButton.isSelected()) {
                    bubbleButton.post(new Runnable() {
                        @Override
                        public void run() {
                            bubbleButton.performClick();
                        }
                    });
                }
            }
        }

        // VCM details are filled only for eligibility "Y". No first trigger shows the no-trigger
        // message; otherwise the first page gets reference price, limits and cooling period.
        if ("Y".equals(bubblePopupIntent.getStringExtra("is_vcm_eligible"))) {
            if (!(bubblePopupIntent.getBooleanArrayExtra("is_in_vcm")[0])) {
                vcmMessage.setVisibility(View.VISIBLE);
                vcmMessage.setText(R.string.teletext_bubble_popup_no_trigger_text);
            } else {
                vcmMessage.setVisibility(View.GONE);
                if (bubblePopupIntent.getBooleanArrayExtra("is_in_vcm")[0]) {
                    float floatTest = 0f;
                    try {
                        // A parse failure leaves 0, so an unparsable reference price shows empty,
                        // the same as a real zero.
                        floatTest = Float.parseFloat(bubblePopupIntent.getStringArrayExtra("vcmReferencePrice")[0]);
                    } catch (Exception e) {
                    }
                    if (Float.compare(floatTest, 0) == 0) {
                        vcmRefPrice.setText("");
                    } else {
                        vcmRefPrice.setText(Util.formatPriceString(bubblePopupIntent.getStringArrayExtra("vcmReferencePrice")[0]));
                    }
                    float floatTest0 = 0f;
                    float floatTest1 = 0f;
                    try {
                        floatTest0 = Float.parseFloat(bubblePopupIntent.getStringArrayExtra("vcmLowerPrice")[0]);
                        floatTest1 = Float.parseFloat(bubblePopupIntent.getStringArrayExtra("vcmUpperPrice")[0]);
                    } catch (Exception e) {
                    }
                    // The limit range is blanked only when both bounds parse to zero; a single
                    // zero bound still shows "lower-upper".
                    if (Float.compare(floatTest0, 0) == 0 && Float.compare(floatTest1, 0) == 0) {
                        vcmPriceLimit.setText("");
                    } else {
                        vcmPriceLimit.setText(Util.formatPriceString(bubblePopupIntent.getStringArrayExtra("vcmLowerPrice")[0]) + "-" + Util.formatPriceString(bubblePopupIntent.getStringArrayExtra("vcmUpperPrice")[0]));
                    }

                    // The cooling period shows the second space-separated token of each value, for
                    // example "X 10:00:00" and "X 10:05:00" give "10:00:00-10:05:00". If either
                    // split lacks a second token, the full strings are joined instead.
                    try {
                        vcmCoolingPeriod.setText(
                                bubblePopupIntent.getStringArrayExtra("vcmCoolingOffStartTime")[0].split(" ")[1] + "-" + bubblePopupIntent.getStringArrayExtra("vcmCoolingOffEndTime")[0].split(" ")[1]);
                    } catch (Exception e) {
                        vcmCoolingPeriod.setText(
                                bubblePopupIntent.getStringArrayExtra("vcmCoolingOffStartTime")[0] + "-" + bubblePopupIntent.getStringArrayExtra("vcmCoolingOffEndTime")[0]);
                    }
                }

                // A second trigger shows both page dots, which enables swiping. Otherwise the dots
                // go INVISIBLE, and onTouch reads that state as a single VCM page.
                if (bubblePopupIntent.getBooleanArrayExtra("is_in_vcm")[1]) {
                    dotPage1.setVisibility(View.VISIBLE);
                    dotPage2.setVisibility(View.VISIBLE);
                    float floatTest = 0f;
                    try {
                        floatTest = Float.parseFloat(bubblePopupIntent.getStringArrayExtra("vcmReferencePrice")[1]);
                    } catch (Exception e) {
                    }
                    if (Float.compare(floatTest, 0) == 0) {
                        vcmRefPrice2.setText("");
                    } else {
                        vcmRefPrice2.setText(Util.formatPriceString(bubblePopupIntent.getStringArrayExtra("vcmReferencePrice")[1]));
                    }
                    float floatTest0 = 0f;
                    float floatTest1 = 0f;
                    try {
                        floatTest0 = Float.parseFloat(bubblePopupIntent.getStringArrayExtra("vcmLowerPrice")[1]);
                        floatTest1 = Float.parseFloat(bubblePopupIntent.getStringArrayExtra("vcmUpperPrice")[1]);
                    } catch (Exception e) {
                    }
                    if (Float.compare(floatTest0, 0) == 0 && Float.compare(floatTest1, 0) == 0) {
                        vcmPriceLimit2.setText("");
                    } else {
                        vcmPriceLimit2.setText(Util.formatPriceString(bubblePopupIntent.getStringArrayExtra("vcmLowerPrice")[1]) + "-" + Util.formatPriceString(bubblePopupIntent.getStringArrayExtra("vcmUpperPrice")[1]));
                    }
                    try {
                        vcmCoolingPeriod2.setText(
                                bubblePopupIntent.getStringArrayExtra("vcmCoolingOffStartTime")[1].split(" ")[1] + "-" + bubblePopupIntent.getStringArrayExtra("vcmCoolingOffEndTime")[1].split(" ")[1]);
                    } catch (Exception e) {
                        vcmCoolingPeriod2.setText(
                                bubblePopupIntent.getStringArrayExtra("vcmCoolingOffStartTime")[1] + "-" + bubblePopupIntent.getStringArrayExtra("vcmCoolingOffEndTime")[1]);
                    }
                } else {
                    dotPage1.setVisibility(View.INVISIBLE);
                    dotPage2.setVisibility(View.INVISIBLE);
                }
            }
        } else if ("N".equals(bubblePopupIntent.getStringExtra("is_vcm_eligible"))) {
            // "N" shows the not-suitable message but keeps the tab buttons. Any other value shows
            // the same message and hides both tab buttons.
            vcmMessage.setVisibility(View.VISIBLE);
            vcmMessage.setText(R.string.teletext_bubble_popup_no_suitable_text);
        } else {
            vcmMessage.setVisibility(View.VISIBLE);
            vcmMessage.setText(R.string.teletext_bubble_popup_no_suitable_text);

            casButton.setVisibility(View.INVISIBLE);
            vcmButton.setVisibility(View.INVISIBLE);
        }

        // For CAS-eligible "Y", a non-closing price outside CAS shows only the start-time message.
        // A closing price or an active CAS shows the auction figures.
        if ("Y".equals(bubblePopupIntent.getStringExtra("is_cas_eligible"))) {
            if (!"C".equals(bubblePopupIntent.getStringExtra("nominal_type"))
                    && !(bubblePopupIntent.getBooleanExtra("is_in_cas", false))) {
                casMessage.setVisibility(View.VISIBLE);
                casMessage.setText(R.string.teletext_bubble_popup_start_time_text);
            } else {
                casMessage.setVisibility(View.GONE);

                float floatTest = 0f;
                try {
                    // IEP and IEV are shown together as "price/volume". A zero IEP blanks the
                    // whole field even when IEV is non-zero.
                    floatTest = bubblePopupIntent.getFloatExtra("iep", 0);
                } catch (Exception e) {
                }
                if (Float.compare(floatTest, 0) == 0) {
                    iepIevText.setText("");
                } else {
                    iepIevText.setText(Util.formatPriceString(bubblePopupIntent.getFloatExtra("iep", 0) + "") + "/" + Util.formatLargeNumber(bubblePopupIntent.getFloatExtra("iev", 0) + "", getContext()));
                }
                floatTest = 0f;
                try {
                    floatTest = Float.parseFloat(bubblePopupIntent.getStringExtra("cas_reference_price"));
                } catch (Exception e) {
                }
                if (Float.compare(floatTest, 0) == 0) {
                    casRefPrice.setText("");
                } else {
                    casRefPrice.setText(Util.formatPriceString(bubblePopupIntent.getStringExtra("cas_reference_price")));
                }
                float floatTest0 = 0f;
                float floatTest1 = 0f;
                try {
                    floatTest0 = Float.parseFloat(bubblePopupIntent.getStringExtra("cas_lower_price"));
                    floatTest1 = Float.parseFloat(bubblePopupIntent.getStringExtra("cas_upper_price"));
                } catch (Exception e) {
                }
                if (Float.compare(floatTest0, 0) == 0 && Float.compare(floatTest1, 0) == 0) {
                    casPriceLimit.setText("");
                } else {
                    casPriceLimit.setText(Util.formatPriceString(bubblePopupIntent.getStringExtra("cas_lower_price")) + "-" + Util.formatPriceString(bubblePopupIntent.getStringExtra("cas_upper_price")));
                }
                floatTest = 0f;
                try {
                    floatTest = Float.parseFloat(bubblePopupIntent.getStringExtra("cas_order_imbalance_quantity"));
                } catch (Exception e) {
                }
                // A zero or unparsable imbalance shows "0" rather than empty text, unlike the
                // price fields.
                if (Float.compare(floatTest, 0) == 0) {
                    casImbalance.setText("0");
                } else {
                    casImbalance.setText(Util.formatLargeNumber(bubblePopupIntent.getStringExtra("cas_order_imbalance_quantity"), getContext()));
                }
                // Direction codes N, B and S map to their own strings, and anything else clears
                // the side text.
                if ("N".equals(bubblePopupIntent.getStringExtra("cas_order_imbalance_direction"))) {
                    casImbalanceSide.setText(R.string.teletext_bubble_popup_cas_imbalance_side_n);
                } else if ("B".equals(bubblePopupIntent.getStringExtra("cas_order_imbalance_direction"))) {
                    casImbalanceSide.setText(R.string.teletext_bubble_popup_cas_imbalance_side_b);
                } else if ("S".equals(bubblePopupIntent.getStringExtra("cas_order_imbalance_direction"))) {
                    casImbalanceSide.setText(R.string.teletext_bubble_popup_cas_imbalance_side_s);
                } else {
                    casImbalanceSide.setText("");
                }
            }
        } else if ("N".equals(bubblePopupIntent.getStringExtra("is_cas_eligible"))) {
            casMessage.setVisibility(View.VISIBLE);
            casMessage.setText(R.string.teletext_bubble_popup_no_suitable_text);
        } else {
            casMessage.setVisibility(View.VISIBLE);
            casMessage.setText(R.string.teletext_bubble_popup_no_suitable_text);
        }
    }

    /**
     * Applies only on tablets. It resizes header views found through the activity, adding
     * textSizeOffset (halved for title-like views) and, for the ten values, a per-slot offset. It
     * returns early when the name view is absent, so it is a no-op until the header is attached.
     */
    private void updateTextSizes() {

        if (Util.isTabletDevice(getActivity())) {
            // Offsets are recomputed once per openQuote, since openQuote clears offsetsComputed,
            // and kept for rebinds of the same quote.
            if (offsetsComputed == false || valueSizeOffsets == null) {
                valueSizeOffsets = computeValueOffsets();
            }

            TextView textView = (TextView) getActivity().findViewById(R.id.text_view_name);
            if (textView == null) {
                return;
            }
            // Name, input, label and currency views get half the offset, while price, change and
            // grid views get the full offset.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_desp_text_size) + (textSizeOffset / 2));

            textView = (TextView) getActivity().findViewById(R.id.text_view_52_weeks);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_stock_item_small_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_input);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_desp_text_size) + (textSizeOffset / 2));

            textView = (TextView) getActivity().findViewById(R.id.text_view_last_desp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_last_layout_top_text_size) + (textSizeOffset / 2));

            textView = (TextView) getActivity().findViewById(R.id.text_view_currency);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_last_layout_top_text_size) + (textSizeOffset / 2));

            textView = (TextView) getActivity().findViewById(R.id.text_view_remaining_days);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_hd_last_layout_top_div_history_text_size) + (textSizeOffset / 2));

            textView = (TextView) getActivity().findViewById(R.id.text_view_dividend_history_header);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_hd_last_layout_top_div_history_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_current_price);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_last_text_size) + textSizeOffset);


            textView = (TextView) getActivity().findViewById(R.id.text_view_change);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_text_size_big) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_pct_change);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_text_size_big) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_high_desp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_label_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_high);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_low_desp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_label_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_low);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_open_desp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_label_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_open);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_avg_price_desp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_label_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_avg_price);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset);

            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[0]);
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[1]);
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_3);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[2]);
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_4);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[3]);
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_5);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[4]);
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_6);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[5]);
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_7);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[6]);
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_8);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[7]);
            // Value views 9 and 10 are null-checked because they may not exist in the layout; the
            // first eight are assumed present.
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_9);
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[8]);
            }
            textView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_10);
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.basic_quote_value_text_size) + textSizeOffset + valueSizeOffsets[9]);
            }
        }
    }

    /**
     * Cleared by openQuote and set by computeValueOffsets; together with a null check on
     * valueSizeOffsets it decides when offsets are recalculated.
     */
    private boolean offsetsComputed = false;
    private float[] valueSizeOffsets;

    /**
     * Returns one shrink amount per value view. When the is_tablet string resource is "true", all
     * are 0. Otherwise text over 10 characters gets the max adjustment, and 8 to 10 characters get
     * the smaller one only when the label's unconstrained width exceeds 30% of the value's last
     * measured width.
     */
    private float[] computeValueOffsets() {
        offsetsComputed = true;
        float[] result = new float[valueViews.length];
        for (int i = 0; i < result.length; ++i) {
            if (getString(R.string.is_tablet).equals("true")) {
                result[i] = 0;
            } else {
                // For example, a value "1,234,567.8" of 11 characters takes the max adjustment,
                // while "12.34" of 5 characters stays 0.
                if (valueViews[i].getText().length() > 10) {
                    result[i] = getResources().getDimension(R.dimen.font_size_adjustment_basic_quote_max);
                } else if (valueViews[i].getText().length() > 7) {
                    // UNSPECIFIED specs measure the label at its natural width, independent of the
                    // current layout constraints.
                    final int widthSpec = View.MeasureSpec.makeMeasureSpec(0x00000000, View.MeasureSpec.UNSPECIFIED);
                    final int heightSpec = View.MeasureSpec.makeMeasureSpec(0x00000000, View.MeasureSpec.UNSPECIFIED);

                    fieldNameViews[i].measure(widthSpec, heightSpec);

                    // When the label is not wider than 30%, the slot keeps its array default of 0.
                    if (fieldNameViews[i].getMeasuredWidth() > valueViews[i].getMeasuredWidth() * .3) {
                        result[i] = getResources().getDimension(R.dimen.font_size_adjustment_basic_quote);
                    }
                } else {
                    result[i] = 0;
                }
            }
        }
        Util.logWarning(className, "quote value offset adjustment=" + Arrays.toString(result));
        return result;
    }

    /**
     * Replaces the top of the page stack with 84 for HK or 72 otherwise before navigating, so
     * returning from the next page reopens the matching quote variant. The stack must not be
     * empty.
     */
    private void openPage(int pageNum) {
        ArrayList<Integer> stack = settings.getIntegerArrayListExtra("page_stack");
        stack.remove(0);
        if (isHkQuote) {
            stack.add(0, 84);
        } else {
            stack.add(0, 72);
        }
        MainActivity main = (MainActivity) getActivity();
        main.openPage(pageNum);
    }

    /**
     * Returns the first portfolio whose id matches, but only if it has a code list. A match
     * without a list, or no match, yields a new temp portfolio named with the default name plus
     * id+1 (id 2 gives suffix 3). Only id 0 is marked realtime.
     */
    private Portfolio findOrCreatePortfolio(List<Portfolio> portfolios, int portfolioId) {

        for (Portfolio portf : portfolios) {
            if (portf.getIntExtra("my_portfolio_id", -1) == portfolioId) {
                if (hasPortfolioList(portf)) {
                    return portf;
                }
                // The search stops at the first id match even when it lacks a list, so a later
                // duplicate id is never used.
                break;
            }
        }

        Portfolio portfolio = new Portfolio();
        portfolio.putExtra("my_portfolio_id", portfolioId);
        portfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (portfolioId + 1));
        portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
        portfolio.putExtra("my_portfolio_realtime", portfolioId == 0);
        // is_temp marks a placeholder. The confirm handler keeps it only once a code has been
        // added to it.
        portfolio.putExtra("is_temp", true);
        return portfolio;
    }

    // ****************************** public ****************************** //

    @Override
    public boolean onKeywordSelected(String keyword) {
        // Keyword searches are not handled here; returning false leaves them to the caller.
        return false;
    }

    /**
     * Switches to a code picked in the selection dialog. The history is cleared and the previous
     * code is pushed only when switching between invalid-index and valid codes. For example, 700
     * then 600000 leaves [700], while 700 then 5 leaves it empty.
     */
    @Override // implements SelectionListener
    public boolean onCodeSelected(int code) {

        codeHistory.clear();
        if ((Util.isInvalidIndex(code) && !Util.isInvalidIndex(currentCode)) ||
                (!Util.isInvalidIndex(code) && Util.isInvalidIndex(currentCode))) {
            codeHistory.add(0, currentCode);
        }
        currentCode = code;
        // The view is reset before loading so bubble and keypad state from the previous code do
        // not carry over.
        resetQuoteView();
        openQuote(currentCode);

        return true;
    }

    /**
     * Places the bubble popup under its button. The connector line height is the header's bottom
     * edge minus the large popup height minus the button's top. For example, header top 200,
     * height 800, popup 300 and button at 250 give 450 pixels.
     */
    public void positionBubble(boolean alignLeft) {
        keypadShortcut.setVisibility(View.GONE);
        keypadShortcutCover.setVisibility(View.GONE);

        int[] bubbleAnchorLocation = new int[2];
        bubbleButton.getLocationOnScreen(bubbleAnchorLocation);
        int[] quoteHeaderLocation = new int[2];
        quoteHeader.getLocationOnScreen(quoteHeaderLocation);
        int layout_top_bar_id = R.id.layout_quote_top_bar;
        int[] layout_top_bar_location = new int[2];
        quoteHeader.findViewById(layout_top_bar_id).getLocationOnScreen(layout_top_bar_location);

        int lineHeight = (int) (quoteHeaderLocation[1] + quoteHeader.getHeight()
                - getResources().getDimension(R.dimen.bubble_popup_content_height_large));
        lineHeight -= bubbleAnchorLocation[1];

        // alignLeft picks which parent edge the connector line is aligned to; the click handler
        // always passes true.
        int anchorSide = alignLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubblePopupLine.getLayoutParams();
        params.addRule(anchorSide);
        params.height = lineHeight;
        bubblePopupLine.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bubblePopup1.getLayoutParams();
        // The top margin is measured from the top bar, and both side margins equal the button's
        // screen x, so the popup stays symmetric around it.
        params1.topMargin = bubbleAnchorLocation[1] - layout_top_bar_location[1];
        params1.rightMargin = params1.leftMargin = bubbleAnchorLocation[0];
        bubblePopup1.setLayoutParams(params1);
    }

    // ****************************** view ****************************** //

    @Override
    public int getDefaultOrientation() {
        // Used to restore rotation when the quota overlay is removed; the overlay itself forces
        // portrait.
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    // ****************************** BaseFragment ****************************** //
    @Override
    protected void loadBinaryData() {
        // Rebuilds the chart controller. Any running controller is stopped and destroyed, and on
        // tablets a new one is created for HK (null instrument) or "SH" and started. A cached
        // quote then starts a fresh load and the five-second poll.
        Util.logMessage(className, "loadBinaryData");
        if (chartController != null && chartController.isRunning()) {
            chartController.stop();
        }
        if (chartController != null) {
            chartController.destroy();
            chartController = null;
        }
        if (Util.isTabletDevice(getActivity())) {
            String currentInstrument = null;
            if (!isHkQuote) {
                currentInstrument = "SH";
            }
            chartController = new ChartController(getActivity(), currentInstrument) {

                @Override
                public void refresh() {
                    // The refresh is ignored unless the fragment is resumed and attached and both
                    // the chart view and a quote exist.
                    if (!isAdded() || !isResumed() || isRemoving()
                            || isDetached() || chartView == null || quote == null) {
                        return;
                    }

                    // SZ codes are negated here too, so the controller's series lookups use the
                    // same key as the load call.
                    int changeCode = quote.getIntExtra("code", 0);
                    if (quote.getStringExtra("exchange") != null && quote.getStringExtra("exchange").contains("SZ")) {
                        changeCode = changeCode * -1;
                    }
                    Util.logMessage("ChartController", "ChartController ack:" + changeCode);
                    // The first successful refresh ends polling: chartStopped blocks rescheduling
                    // and the pending refresher is removed.
                    chartStopped = true;
                    chartHandler.removeCallbacks(chartRefresher);
                    chartView.selectFirstSeries();
                    chartView.bindData(getActivity(), getChartInfo(changeCode), false);
                    chartView.setSpacingHint(getLastPrice(changeCode));
                    chartView.setLowValue(getMinPrice(changeCode));
                    chartView.setHighValue(getMaxPrice(changeCode));
                    chartView.setPreCloseValue(quote.getFloatExtra("prev_close", 0));
                    chartView.setXData(getSeries(changeCode));
                    chartView.setYData(getChartData(changeCode));
                    chartView.refreshChart();
                    progressBarChart.setVisibility(View.GONE);

                }

            };

            chartController.start();

            // Immediate update mode plus a flush pushes the first chart state to the views without
            // waiting.
            chartController.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
            chartController.getViewManager().flushViews();
        }

        // Removing callbacks before posting keeps a single refresher pending, even when this runs
        // repeatedly.
        if (quote != null) {

            chartStopped = false;
            chartHandler.removeCallbacks(chartRefresher);

            if (chartController != null) {
                chartController.clear();

                int changeCode = quote.getIntExtra("code", -1);
                if (quote.getStringExtra("exchange") != null && quote.getStringExtra("exchange").contains("SZ")) {
                    changeCode = changeCode * -1;
                }
                chartController.loadCodesByIndex(changeCode);
            }

            chartHandler.postDelayed(chartRefresher, 5000);
        }

        // When live updates are off, the cached quote's performance info and badge are refreshed
        // once here.
        if (!liveEnabled && quote != null) {
            fillPerfInfo(quote);
            updateHighLowBadge(quote);
        }
    }

    /**
     * Builds request templates by index. Index 0 is the quote request with the member id or the
     * literal "null", 1 is the portfolio request with parts 196 and 0 and type_id 0, and 2 is the
     * follow-up with high part 300. Language defaults to 2.
     */
    @Override
    protected PairedFlagIntent createRequest(int index) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.putExtra("language", settings.getIntExtra("language", 2));

        request.setAction(className);
        switch (index) {
            case 0:
                MainActivity main = (MainActivity) getActivity();
                // Without a launch intent the member id is the string "null", not a null value.
                request.putExtra("member_id",
                        main.hasLaunchIntent() ? main.getUserSession().getStringExtra("member_id") : "null");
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
     * While an invalid-index code is blocked by the SH-HK setting, only event 33 is handled. Event
     * 1 reloads, 25 opens company news, 24 opens fundamentals, 54 opens page 0 or 73 with slide
     * animations, and 33 removes the overlay. Others go to the base class.
     */
    @Override
    public void onReceiveEvent(int type) {
        if (Util.isInvalidIndex(currentCode) && !((MainActivity) getActivity()).isShowShHk() && type != 33) {
            return;
        }

        if (type == 1) {
            openQuote(currentCode);
            return;
        }

        // The news page gets the code as shown in the input text, so its zero padding is kept.
        if (type == 25) {
            if (quote != null) {
                settings.putExtra("company_news", true);
                settings.putExtra("news_headline_company_code", inputText.getText().toString());
                settings.putExtra("news_content_page_no", 1);
                settings.putExtra("news_headline_last_visit", 0);
                settings.putExtra("refresh_news_data", true);

                openPage(6);
            }
        } else if (type == 24) {
            // Fundamentals go to page 82 for invalid-index codes and page 22 otherwise, each code
            // saved under its own settings key first.
            if (quote != null) {
                if (Util.isInvalidIndex(currentCode)) {
                    settings.putExtra("basic_fundamental_stock_code_a_share", currentCode);
                    AppSettingsStore.saveBasicFundamentalStockCodeAShare(getActivity(), settings);
                    openPage(82);
                } else {
                    settings.putExtra("basic_fundamental_stock_code", currentCode);
                    AppSettingsStore.saveBasicFundamentalStockCode(getActivity(), settings);
                    openPage(22);
                }
            }
        } else if (type == 54) {
            if (isHkQuote) {
                ((MainActivity) getActivity()).openPageWithIndexes(0, R.anim.quote_slide_in_from_right, R.anim.quote_slide_out_to_left);
            } else {
                ((MainActivity) getActivity()).openPageWithIndexes(73, R.anim.quote_slide_in_from_right, R.anim.quote_slide_out_to_left);
            }
        } else if (type == 33) {
            // After removing the overlay, the event is not passed on when codeHistory holds more
            // than one entry. Otherwise, and when no overlay existed, the base class receives
            // event 22.
            if (quotaMessageView != null) {
                RelativeLayout base = (RelativeLayout) getView().findViewById(R.id.layout_basic_quote_base);
                base.removeView(quotaMessageView);
                quotaMessageView = null;
                ((MainActivity) getActivity()).setTitleTextRes(R.string.page_title_hk_basic_quote);
                listView.setBouceRefreshHeaderVisibility(View.VISIBLE);
                getActivity().setRequestedOrientation(getDefaultOrientation());
                if (codeHistory.size() > 1) {
                    return;
                }
            }

            super.onReceiveEvent(22);

        } else {
            super.onReceiveEvent(type);
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {

        // Back pops the most recent code and reloads it. Only when the history is empty does the
        // key go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && codeHistory.size() != 0) {
            currentCode = codeHistory.remove(0);
            openQuote(currentCode);

            return true;
        }

        return super.onKeyEvent(keyCode, keyEvent);
    }

    /**
     * Runs before views exist. It takes settings and chart settings from the activity, seeds empty
     * recent lists with 1 for HK and 600000 for A-shares and saves them, picks isHkQuote from the
     * page stack top (72 means non-HK), and loads currentCode from the matching last-quote key.
     */
    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        MainActivity main = (MainActivity) getActivity();
        settings = main.getAppSettings();
        chartSettings = main.getChartSettings();
        chartSettings.putExtra("from_page", 0);

        // Seeding ensures the last-quote defaults read below match an entry in the recent list,
        // even on first launch.
        if (settings.getIntegerArrayListExtra("latest_search").size() == 0) {
            settings.addLatestSearch(1);
            settings.putExtra("last_quote", 1);
            AppSettingsStore.saveLatestSearch(getActivity(), settings);
        }
        if (settings.getIntegerArrayListExtra("latest_search_sh").size() == 0) {
            settings.addAShareLatestSearch(600000);
            settings.putExtra("last_quote_sh", 600000);
            AppSettingsStore.saveLatestSearchSh(getActivity(), settings);
        }

        ArrayList<Integer> stack = settings.getIntegerArrayListExtra("page_stack");

        // Only a stack top of 72 selects the non-HK mode; any other top selects HK.
        if (stack.get(0) == 72) {
            if (isHkQuote) {
                isHkQuote = false;
            }
        } else {
            if (isHkQuote != true) {
                isHkQuote = true;
            }
        }

        if (isHkQuote) {
            currentCode = settings.getIntExtra("last_quote", 1);
        } else {
            currentCode = settings.getIntExtra("last_quote_sh", 600000);
        }
        showAnimation = settings.getBooleanExtra("show_hkquote_animation", false);

        textSizeOffset = 0;
        if (getString(R.string.is_tablet).equals("true")) {
            textSizeOffset = textSizeOffset * (53f / 32f);
        }

        // The four slide animations are used only by the VCM flipper swipes in onTouch.
        slideInNext = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_horizontal_next);
        slideOutNext = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_horizontal_next);
        slideInPrev = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_horizontal_previous);
        slideOutPrev = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_horizontal_previous);

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.fragment_basic_quote_base, container, false);

        // The header and its field lookups are created only on the first call and kept afterwards;
        // the base layout is inflated fresh each time.
        if (quoteHeader == null) {
            if (Util.isTabletDevice(getActivity())) {
                quoteHeader = inflater.inflate(R.layout.view_basic_quote_hd, null, false);
            } else {
                quoteHeader = inflater.inflate(R.layout.view_basic_quote, null, false);
            }
            progressBarChart = quoteHeader.findViewById(R.id.progress_bar_chart);
            dividendLayout = quoteHeader.findViewById(R.id.layout_dividend_history);

            addButton = (Button) quoteHeader.findViewById(R.id.button_add);
            addPanelButton = (Button) quoteHeader.findViewById(R.id.button_add_panel);

            nameText = (TextView) quoteHeader.findViewById(R.id.text_view_name);
            aButton = (Button) quoteHeader.findViewById(R.id.button_a_button);
            hButton = (Button) quoteHeader.findViewById(R.id.button_h_button);
            inputText = (TextView) quoteHeader.findViewById(R.id.text_view_input);
            currencyText = (TextView) quoteHeader.findViewById(R.id.text_view_currency);
            dividendHeaderText = (TextView) quoteHeader.findViewById(R.id.text_view_dividend_history_header);
            priceArrow = (ImageView) quoteHeader.findViewById(R.id.image_view_price_arrow);
            weeks52Text = (TextView) quoteHeader.findViewById(R.id.text_view_52_weeks);
            currentPriceText = (TextView) quoteHeader.findViewById(R.id.text_view_current_price);
            changeText = (TextView) quoteHeader.findViewById(R.id.text_view_change);
            highText = (TextView) quoteHeader.findViewById(R.id.text_view_high);
            lowText = (TextView) quoteHeader.findViewById(R.id.text_view_low);

            openText = (TextView) quoteHeader.findViewById(R.id.text_view_open);
            avgPriceText = (TextView) quoteHeader.findViewById(R.id.text_view_avg_price);
            quoteMethodText = (TextView) quoteHeader.findViewById(R.id.text_view_quote_method);
            lastUpdateText = (TextView) quoteHeader.findViewById(R.id.text_view_last_update);

            fieldNameViews = new TextView[QUOTE_FIELD_IDS.length];
            for (int i = 0; i < QUOTE_FIELD_IDS.length; ++i) {
                fieldNameViews[i] = (TextView) quoteHeader.findViewById(QUOTE_FIELD_IDS[i]);
            }

            valueViews = new TextView[QUOTE_VALUE_IDS.length];
            for (int i = 0; i < QUOTE_VALUE_IDS.length; ++i) {
                valueViews[i] = (TextView) quoteHeader.findViewById(QUOTE_VALUE_IDS[i]);
            }
        }
        keypadShortcut = (ImageView) base.findViewById(R.id.image_view_keypad_shortcut);
        keypadShortcutCover = (ImageView) base.findViewById(R.id.image_view_keypad_shortcut_cover);

        listView = (BounceListView) base.findViewById(R.id.list_view);

        // Without IS_FN_NEW the list starts below the index bar through its top margin.
        if (!MainActivity.IS_FN_NEW) {
            ((RelativeLayout.LayoutParams) listView.getLayoutParams())
                    .topMargin = getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
        }
        if (showAnimation) {
            refreshAnim = base.findViewById(R.id.layout_refresh_anim);

            pullDownArrow = (ImageView) base.findViewById(R.id.image_view_pull_down_arrow);
        }

        // History starts empty with each new view, so back navigation across codes does not
        // survive view recreation.
        codeHistory = new ArrayList<>();

        // bubble
        baseLayout = (RelativeLayout) base.findViewById(R.id.layout_basic_quote_base);
        // Bubble views are looked up again on every call, though they live in the reused header,
        // so these fields always point at that header.
        lastDesp = (TextView) quoteHeader.findViewById(R.id.text_view_last_desp);
        bubbleButton = (ImageView) quoteHeader.findViewById(R.id.image_view_bubble_popup_button);
        auctionText = (TextView) quoteHeader.findViewById(R.id.text_view_auction);
        View bubblePopup = quoteHeader.findViewById(R.id.bubble_popup_1);
        casMessage = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_message);
        iepIevText = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_pop_up_iep_iev);
        casRefPrice = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_ref_price);
        casPriceLimit = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_price_limit);
        casImbalance = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_imbalance);
        casImbalanceSide = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_imbalance_side);
        vcmMessage = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_message);
        vcmRefPrice = (TextView) bubblePopup.findViewById(R.id.text_view_bubbe_popup_vcm_ref_price);
        vcmPriceLimit = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_price_limit);
        vcmCoolingPeriod = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_cooling_period);
        vcmRefPrice2 = (TextView) bubblePopup.findViewById(R.id.text_view_bubbe_popup_vcm_ref_price_2);
        vcmPriceLimit2 = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_price_limit_2);
        vcmCoolingPeriod2 = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_vcm_cooling_period_2);
        casInfoButton = (ImageView) bubblePopup.findViewById(R.id.image_view_bubble_pop_up_cas_info);
        vcmInfoButton = (ImageView) bubblePopup.findViewById(R.id.image_view_bubble_pop_up_vcm_info);

        casLayout = (LinearLayout) bubblePopup.findViewById(R.id.layout_bubble_popup_cas);
        vcmLayout = (LinearLayout) bubblePopup.findViewById(R.id.layout_bubble_popup_vcm);
        buttonLayout = (LinearLayout) bubblePopup.findViewById(R.id.layout_bubble_popup_button);
        casButton = (Button) bubblePopup.findViewById(R.id.button_bubble_popup_cas);
        vcmButton = (Button) bubblePopup.findViewById(R.id.button_bubble_popup_vcm);
        dotPage1 = (ImageView) bubblePopup.findViewById(R.id.image_view_bubble_popup_page1_dot);
        dotPage2 = (ImageView) bubblePopup.findViewById(R.id.image_view_bubble_popup_page2_dot);
        vcmFlipper = (ViewFlipper) bubblePopup.findViewById(R.id.view_flipper_bubble_popup_vcm);
        bubblePopupLine = bubblePopup.findViewById(R.id.view_bubble_popup_line);
        bubblePopup1 = (LinearLayout) bubblePopup.findViewById(R.id.bubble_popup_1);

        return base;
    }

    @Override
    protected void initViews(View base) {

        // The handler is created here, so chart posts only work after initViews has run.
        chartHandler = new Handler();

        if (chartView == null) {
            chartView = new TimeLineChart(getActivity(), null, false);
        }

        // A quote kept from a previous view is rebound at once, without a title change. Otherwise
        // underlyingCode is cleared so the value link does nothing.
        if (quote != null) {
            bindQuote(quote, false);
        } else {
            underlyingCode = 0;
        }
        // The list view's touches go through this detector in onTouch.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    // A fling counts only when horizontal travel exceeds 100 pixels and horizontal
                    // speed beats vertical speed. For example, dx 150, vx 800 and vy 200 return
                    // true.
                    if (Math.abs((int) (e2.getX() - e1.getX())) > 100 && Math.abs(velocityX) > Math.abs(velocityY)) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

        });
    }

    @Override
    protected void bindListeners(View base) {
        // The adapter is empty, so the header is the list's only content and the bounce refresh
        // drags the quote itself.
        listView.addHeaderView(quoteHeader);
        listView.setAdapter(new ArrayAdapter<Object>(getActivity(), 0, new ArrayList<Object>()));

        // Only layouts with a chart container get the chart. Old chart views are removed first,
        // since the reused header may still hold one.
        if (quoteHeader.findViewById(R.id.layout_chart) != null) {
            ((ViewGroup) quoteHeader.findViewById(R.id.layout_chart)).removeAllViews();
            ((ViewGroup) quoteHeader.findViewById(R.id.layout_chart)).addView(chartView.initChart(getActivity()));
            quoteHeader.findViewById(R.id.layout_chart).setOnTouchListener(this);
        }

        addButton.setOnClickListener(this);
        addPanelButton.setOnClickListener(this);
        updateAddButton();
        if (((MainActivity) getActivity()).isShowShHk()) {
            aButton.setOnClickListener(this);
            hButton.setOnClickListener(this);
        } else {
            aButton.setVisibility(View.GONE);
            hButton.setVisibility(View.GONE);
        }
        inputText.setOnClickListener(this);
        dividendLayout.setOnClickListener(this);
        // Slot 4 is the fifth value view; its click opens underlyingCode when non-zero.
        valueViews[4].setOnClickListener(this);

        listView.setOnRefreshListener(this);
        listView.setOnTouchListener(this);
        if (showAnimation) {
            refreshAnim.setOnClickListener(this);
        }
        // The keypad shortcut gets a listener only when shown; the cover never receives one.
        if (settings.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(View.VISIBLE);
            keypadShortcut.setOnClickListener(this);
            keypadShortcutCover.setVisibility(View.VISIBLE);
        } else {
            keypadShortcut.setVisibility(View.GONE);
            keypadShortcutCover.setVisibility(View.GONE);
        }

        vcmFlipper.setOnTouchListener(this);
        // Tags start at 0; the CAS and VCM click cases read them but do not act on the value.
        vcmFlipper.setTag(0);
        casButton.setSelected(true);
        casButton.setOnClickListener(this);
        casButton.setTag(0);
        vcmButton.setSelected(false);
        vcmButton.setOnClickListener(this);
        vcmButton.setTag(0);
        bubbleButton.setOnClickListener(this);
        casInfoButton.setOnClickListener(this);
        vcmInfoButton.setOnClickListener(this);

    }

    @Override
    public void onRequestPrepared(PairedFlagIntent request) {
        // Quote requests, 308 or 312, report a page name made of the activity placeholder text
        // plus the A-share or HK quick-quote suffix.
        if (request.getHighPart() == 308 || request.getHighPart() == 312) {
            MainActivity main = (MainActivity) getActivity();
            int language = main.getAppSettings().getIntExtra("language", 0);
            String pageName = Util.isInvalidIndex(currentCode) ? "Ashare_quick_quote" : "quick_quote";
            main.onPopupDismissed(main.getPlaceholderText(main.hasFullAccess(), language) + pageName);
        }
    }

    /**
     * Ignores responses once the activity is gone and always hides the loading dialog. Status 4 is
     * dropped. Status 0, or any status for request 300, is handled. Other failures show an
     * incorrect-code dialog for status 3 or a network error otherwise, except for portfolio
     * request 196.
     */
    @Override
    public void onResponse(Response response) {
        MainActivity main = (MainActivity) getActivity();
        if (main == null || main.isFinishing()) {
            return;
        }

        main.hideLoadingDialogOnUiThread();

        PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");

        if (response.getIntExtra("status", 5) == 4) {
            return;
        }

        // Request 300 is passed through even on failure so its branch can clear the news
        // indicator.
        if (request.getHighPart() == 300 || response.getIntExtra("status", 5) == 0) {

            super.onResponse(response);

            int requestMsgType = request.getHighPart();

            // PORTFOLIO
            if (requestMsgType == 196) {

                // type_id 0 rebuilds the list in place as exactly three slots, ids 0 to 2, keeping
                // the same list object that the dialog adapter wraps.
                int portfolioType = request.getIntExtra("type_id", 0);
                if (portfolioType == 0) {
                    ArrayList<Portfolio> tempPortfolios = response.getParcelableArrayListExtra("body");
                    if (portfolios == null) {
                        portfolios = new ArrayList<Portfolio>();
                    }

                    portfolios.clear();
                    for (int i = 0; i < 3; ++i) {
                        portfolios.add(findOrCreatePortfolio(tempPortfolios, i));
                        Util.logMessage(className, "myPortfolio name: " + portfolios.get(i).getStringExtra("my_portfolio_name"));
                    }
                }

                // fill in missing portfolios
                for (int i = 0; i < 3 && portfolios.size() < 3; ++i) {
                    // This loop only runs while fewer than three portfolios exist. It inserts a
                    // placeholder at each slot whose id does not match, so ids end up equal to
                    // positions.
                    if (i < portfolios.size() && portfolios.get(i).getIntExtra("my_portfolio_id", -1) == i) {
                        continue;
                    }
                    Portfolio portfolio = new Portfolio();
                    portfolio.putExtra("my_portfolio_id", i);
                    portfolio.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (i + 1));
                    portfolio.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
                    portfolios.add(i, portfolio);
                }

                // Recomputed after every portfolio rebuild, since adding depends on whether any
                // slot lacks the code.
                updatePortfolioButton();

            }
            // QUOTE
            else if (requestMsgType == 308 || requestMsgType == 312) {
                // reset scrolling
                if (quoteHeader.getLayoutParams().height != listView.getMeasuredHeight()) {
                    // The header height is set to the list's measured height so the quote fills
                    // the list area.
                    quoteHeader.getLayoutParams().height = listView.getMeasuredHeight();
                    quoteHeader.requestLayout();
                }

                // The first body entry is the stock. A suspense flag of "Y" only shows a notice
                // dialog; binding continues.
                MarketStatusIntent stock = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
                if (stock.getStringExtra("suspense").equals("Y")) {
                    dialog = Util.buildOneButtonDialog(main,
                            getResources().getString(R.string.suspension),
                            getResources().getString(R.string.ok),
                            null);
                    dialog.show();
                }
                if (listView.isRefreshing()) {
                    listView.setRefreshing(false);
                }

                PairedFlagIntent requestFill = getRequest(2);

                String exchange = stock.getStringExtra("exchange");
                // The follow-up request carries the code negated for SZ exchanges, the same sign
                // rule used for charts.
                int sign = exchange == null || !exchange.contains("SZ") ? 1 : -1;

                requestFill.putExtra("code_list", new int[]{stock.getIntExtra("code", 0) * sign});
                ((MainActivity) getActivity()).sendRequest(requestFill, this);
                getRequest(0);

                // For invalid-index codes the code is saved as the latest A-share search and chart
                // stock, and the stack top is forced to 72. The HK branch does the same with 84
                // and its own keys.
                if (Util.isInvalidIndex(currentCode)) {
                    isHkQuote = false;

                    settings.addAShareLatestSearch(currentCode);
                    settings.putExtra("last_quote_sh", currentCode);

                    AppSettingsStore.saveLatestSearchSh(main, settings);
                    chartSettings.putExtra("stock_id_sh", "" + currentCode);
                    AppSettingsStore.saveStockIds(getActivity(), chartSettings);

                    ArrayList<Integer> stack = settings.getIntegerArrayListExtra("page_stack");
                    int tempPgId = stack.remove(0);
                    if (tempPgId == 72) {
                        stack.add(0, tempPgId);
                    } else {
                        stack.add(0, 72);
                    }

                } else {

                    isHkQuote = true;
                    settings.addLatestSearch(currentCode);
                    settings.putExtra("last_quote", currentCode);
                    AppSettingsStore.saveLatestSearch(main, settings);

                    chartSettings.putExtra("stock_id", "" + currentCode);
                    AppSettingsStore.saveStockIds(getActivity(), chartSettings);

                    ArrayList<Integer> stack = settings.getIntegerArrayListExtra("page_stack");
                    int tempPgId = stack.remove(0);
                    if (tempPgId == 84) {
                        stack.add(0, tempPgId);
                    } else {
                        stack.add(0, 84);
                    }

                    // Only HK quotes bind the auction/VCM popup, before bindQuote, so the auction
                    // text set here is adjusted by resetQuoteView on the next switch.
                    bindBubblePopup(stock);
                }
                main.refreshMenuItems();
                updateAddButton();

                // The quote type is saved for other pages. onPause and the error branch reset it
                // to 0.
                int hkQuoteType = stock.getIntExtra("quote_type", 0);
                settings.putExtra("hk_last_quote_type", hkQuoteType);
                bindQuote(stock, true);
            } else if (requestMsgType == 300) {
                // A failed or empty news response clears the indicator instead of leaving a stale
                // count.
                if (response.getIntExtra("status", 5) != 0 || response.getParcelableArrayListExtra("body").isEmpty()) {
                    ((MainActivity) getActivity()).setNewsIndicatorText("");
                    return;
                }

                HeadlineIntent headlineIntent = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
                // A headline for a code other than currentCode is stale and ignored.
                if (headlineIntent.getIntExtra("stock_code", 0) != currentCode) {
                    return;
                }

                int newsIndicator = headlineIntent.getIntExtra("news_indicator", 0);
                ((MainActivity) getActivity()).setNewsIndicatorText("" + newsIndicator);
            } else if (requestMsgType == 232) {
                // Request 232 carries the stock in the request itself under "code" and rebinds it
                // without changing the title.
                MarketStatusIntent stock = (MarketStatusIntent) request.getParcelableExtra("code");
                bindQuote(stock, false);
            }

        } else {
            if (request.getHighPart() != 196) {
                if (response.getIntExtra("status", 5) == 3) {
                    dialog = Util.buildOneButtonDialog(main,
                            getResources().getString(R.string.incorrect_code),
                            getResources().getString(R.string.ok),
                            null);
                } else {
                    dialog = Util.buildOneButtonDialog(main,
                            getResources().getString(R.string.network_error),
                            getResources().getString(R.string.ok),
                            null);
                }
                dialog.show();
                settings.putExtra("hk_last_quote_type", 0);
            }
        }

    }

    /**
     * Dispatches header, popup and dialog clicks by view id. Several cases open pages through
     * openPage, which rewrites the stack top first.
     */
    @Override
    public void onClick(View v) {
        MainActivity main = (MainActivity) getActivity();
        int viewId = v.getId();
        switch (viewId) {
            case R.id.button_add:
            case R.id.button_add_portfolio: {
                main.dismissPopup();
                // Without portfolios nothing happens; the popup has already been dismissed.
                if (portfolios == null) {
                    return;
                }
                // The dialog and its adapter are built once over the portfolios list. Later
                // rebuilds of that list reach the dialog through notifyDataSetChanged below.
                if (addPortfolioDialog == null) {
                    addPortfolioDialog = new Dialog(getActivity(), R.style.AddPortfolioDialog);
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_hkquote_add_portfolio, null);

                    ListView listView = (ListView) view.findViewById(R.id.list_view_portfolio);
                    if (isHkQuote()) {
                        portfolioAdapter = new PortfolioListAdapter(getActivity(), portfolios);
                    } else {
                        portfolioAdapter = new PortfolioListAdapter(getActivity(), portfolios, 60);
                    }
                    listView.setAdapter(portfolioAdapter);
                    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    view.findViewById(R.id.button_popup_add_portfolio_cancel).setOnClickListener(this);
                    view.findViewById(R.id.button_popup_add_portfolio_confirm).setOnClickListener(this);
                    addPortfolioDialog.setContentView(view);
                }
                // The saved last-quote value is used, not currentCode, so the marks follow the
                // code onResponse last saved. Each open clears every selection.
                int currentCodeCopy = isHkQuote ? settings.getIntExtra("last_quote", 1) : settings.getIntExtra("last_quote_sh", 600000);
                for (Portfolio p : portfolios) {
                    p.putExtra("is_added", p.getIntegerArrayListExtra("my_portfolio_list").contains(currentCodeCopy));
                    p.putExtra("is_selected", false);
                }
                portfolioAdapter.notifyDataSetChanged();
                addPortfolioDialog.show();
                break;
            }

            case R.id.button_add_panel: {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_view_quote_add_panel, null, false);
                // The price-alert entry is shown only when alerts are enabled, and is clickable
                // only when a device id is stored.
                if (settings.getBooleanExtra("price_alert_enabled", false)) {
                    view.findViewById(R.id.button_add_price_alert).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.button_add_price_alert).setOnClickListener(this);
                } else {
                    view.findViewById(R.id.button_add_price_alert).setVisibility(View.GONE);
                }
                view.findViewById(R.id.button_add_price_alert).setEnabled(settings.getStringExtra("aa_device_id") != null ? true : false);

                view.findViewById(R.id.button_add_portfolio).setOnClickListener(this);

                main.showPopupMenu(v, "", view);
                break;
            }
            case R.id.button_add_price_alert:
                main.dismissPopup();

                // Three paths: when the app info flag is on and the matching settings flag is off,
                // the alert page opens; without the stored reminder agreement, a confirm dialog
                // saves agreement then opens the alert; otherwise the alert opens directly.
                if (main.getAppInfo() != null && main.getAppInfo().getBooleanExtra("is_facebook_like_on", false)
                        && !settings.getBooleanExtra("price_alert_facebook_like", false)) {

                    main.openPriceAlertPage();

                } else if (!settings.getBooleanExtra("price_alert_agree_reminder", false)) {
                    dialog = Util.buildConfirmDialog(getActivity(), getString(R.string.price_alert_reminder_message),
                            getString(R.string.price_alert_reminder_agree),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    settings.putExtra("price_alert_agree_reminder", true);
                                    AppSettingsStore.savePriceAlertAgreeReminder(getActivity(), settings);
                                    MainActivity main = ((MainActivity) getActivity());
                                    main.showTempPriceAlert(null, 0, null, true, currentCode);
                                }
                            },
                            getString(R.string.price_alert_reminder_disagree),
                            null);
                    dialog.show();
                } else {
                    main.showTempPriceAlert(null, 0, null, true, currentCode);
                }
                break;
            // Adds the code at the front of each selected portfolio that lacks it and records that
            // portfolio's index within the saved list. Unselected temp placeholders are left out.
            // For example, [real 0, temp 1, temp 2] with slot 2 selected saves [0, 2] with ids
            // [1].
            case R.id.button_popup_add_portfolio_confirm: {
                int currentCodeCopy = isHkQuote ?
                        settings.getIntExtra("last_quote", 1) : settings.getIntExtra("last_quote_sh", 600000);

                String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                ArrayList<Portfolio> portfoliosTemp = new ArrayList<Portfolio>();
                ArrayList<Integer> portfolioIDTemp = new ArrayList<Integer>();

                for (int i = 0; i < portfolios.size(); ++i) {
                    Portfolio p = portfolios.get(i);
                    if (p.getBooleanExtra("is_selected", false)
                            && !p.getIntegerArrayListExtra("my_portfolio_list").contains(currentCodeCopy)) {
                        p.getIntegerArrayListExtra("my_portfolio_list").add(0, currentCodeCopy);

                        p.putExtra("is_temp", false);
                        portfolioIDTemp.add(portfoliosTemp.size());
                        portfoliosTemp.add(p);
                    } else if (!p.getBooleanExtra("is_temp", false)) {
                        portfoliosTemp.add(p);
                    }
                }

                // HK saves through the device-keyed store with the changed indexes; non-HK sends
                // the whole list flagged.
                if (isHkQuote) {
                    main.savePortfolio(deviceId, portfoliosTemp, this, true, portfolioIDTemp.toArray(new Integer[0]));
                } else {
                    main.sendPortfolioShFlagged(portfoliosTemp, true);
                }
                updatePortfolioButton();
            }
            // falls through: close the dialog after confirming
            case R.id.button_popup_add_portfolio_cancel:
                // Reached both from cancel and after confirm, so the dialog always closes.
                addPortfolioDialog.dismiss();
                break;
            case R.id.button_a_button:
            case R.id.button_h_button:

                // Both cross-listing buttons push the current code and open otherExchangeCode,
                // which is negative for SZ listings.
                codeHistory.add(0, currentCode);
                currentCode = otherExchangeCode;
                resetQuoteView();
                openQuote(currentCode);

                break;
            case R.id.button_sh_hk_button:
                // Page 86 opens only when a quote has been loaded.
                if (quote != null) {
                    String outboundEligible = quote.getStringExtra("outbound_eligible");
                    String outboundEligibleSzhk = quote.getStringExtra("outbound_eligible_szhk");
                    if (outboundEligible != null) {
                        outboundEligible.equalsIgnoreCase("Y");
                    }
                    if (outboundEligibleSzhk != null) {
                        outboundEligibleSzhk.equalsIgnoreCase("Y");
                    }
                    quote.getStringExtra("exchange");
                    Util.logInfo(className, "sh_hk_button: toPage=" + 86);
                    openPage(86);
                }
                break;
            // Returns when no quote or history exists. The symbol takes 6 digits for SZ records or
            // invalid-index codes and 5 otherwise, and that choice also tells the pager adapter to
            // use the 6-digit format.
            case R.id.layout_dividend_history: {
                if (quote == null || quote.getParcelableArrayListExtra("dividend_hisory") == null) {
                    return;
                }
                ArrayList<DividendRecord> dividendRecordList = quote.getParcelableArrayListExtra("dividend_hisory");
                if (dividendRecordList.isEmpty()) {
                    return;
                }
                String exchange = dividendRecordList.get(0).getStringExtra("exchange");

                int code = dividendRecordList.get(0).getIntExtra("code", 0);
                int digits = (exchange != null && exchange.contains("SZ")) || Util.isInvalidIndex(code) ? 6 : 5;
                String symbol = Util.formatNumberNoGrouping(code, digits, false);

                View dividendPopup = null;
                // A result announcement gets the simple event popup; otherwise a pager with one
                // indicator per record.
                if (!isResultAnnounce) {
                    dividendPopup = LayoutInflater.from(getActivity()).inflate(R.layout.popup_view_pager_dividend_history, null, false);
                    dividendPopup.findViewById(R.id.button_dividend_history_more).setOnClickListener(this);

                    ViewPager pager = (ViewPager) dividendPopup.findViewById(R.id.view_pager_dividend_history);
                    pager.setOnPageChangeListener(dividendPageListener);
                    pager.setAdapter(new DividendPagerAdapter(dividendRecordList, digits == 6));
                    ViewGroup indicatorContainer = (ViewGroup) dividendPopup.findViewById(R.id.layout_pager_indicator);
                    // Indicators are rebuilt for each popup, so dividendPageListener always sees
                    // the array matching the current pager.
                    pageIndicators = new View[dividendRecordList.size()];

                    for (int i = 0; i < dividendRecordList.size(); ++i) {
                        View indicatorView = LayoutInflater.from(getActivity()).inflate(R.layout.view_pager_indicator, indicatorContainer, false);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        indicatorView.setLayoutParams(params);

                        pageIndicators[i] = indicatorView.findViewById(R.id.view_indicator);
                        pageIndicators[i].setEnabled(true);
                        indicatorContainer.addView(indicatorView);
                    }
                    pageIndicatorText = (TextView) dividendPopup.findViewById(R.id.text_view_pager_indicator);
                    pageIndicatorText.setText(getString(R.string.quote_dividend_page_indicator, "1/" + pageIndicators.length));

                    Util.logMessage(className, "mDividendHistory.size: " + dividendRecordList.size());
                    // Fewer than two records hide the indicators. Otherwise the first is disabled
                    // to mark page 1, the same way onPageSelected marks the current page.
                    if (dividendRecordList.size() < 2) {
                        indicatorContainer.setVisibility(View.GONE);
                    } else {
                        pageIndicators[0].setEnabled(false);

                    }
                } else {
                    dividendPopup = LayoutInflater.from(getActivity()).inflate(R.layout.popup_view_simple_dividend_history, null, false);
                    ((TextView) dividendPopup.findViewById(R.id.text_view_event_title))
                            .setText(nameText.getText().toString() + " " + symbol + " " + quote.getStringExtra("event_countdown_desp"));
                }

                String title = nameText.getText().toString() + " " + symbol;

                // The popup title is the displayed name plus the padded symbol, anchored on the
                // dividend area, followed by a page-name report like the one for quote requests.
                main.showPopupMenu(dividendLayout, title, dividendPopup);
                int language = main.getAppSettings().getIntExtra("language", 0);
                String pageName = Util.isInvalidIndex(currentCode) ? "Ashare_event_countdown" : "event_quick_countdown";
                main.onPopupDismissed(main.getPlaceholderText(main.hasFullAccess(), language) + pageName);
                break;
            }
            case R.id.layout_refresh_anim:
                refreshAnim.setVisibility(View.GONE);
                break;
            case R.id.text_view_input:
                ((MainActivity) getActivity()).showSelectionDialog((TextView) v, this, 6, false);
                break;
            case R.id.image_view_keypad_shortcut:
                inputText.performClick();
                break;
            case R.id.image_view_bubble_popup_button:
                // The bubble button toggles. Opening positions the popup and hides the keypad
                // shortcut; closing restores the shortcut when that setting allows.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    positionBubble(true);
                } else {
                    if (settings.getBooleanExtra("is_show_keypad_shortcut", true)) {
                        keypadShortcut.setVisibility(View.VISIBLE);
                        keypadShortcutCover.setVisibility(View.VISIBLE);
                    }

                }
                bubblePopup1.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                break;
            case R.id.button_bubble_popup_cas:
                ((Integer) v.getTag()).intValue();

                // Selecting an unselected tab flips both buttons, so exactly one of CAS and VCM
                // stays selected and its layout visible.
                if (!casButton.isSelected()) {
                    casButton.setSelected(!casButton.isSelected());
                    vcmButton.setSelected(!vcmButton.isSelected());
                    casLayout.setVisibility(View.VISIBLE);
                    vcmLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.button_bubble_popup_vcm:
                ((Integer) v.getTag()).intValue();

                if (!vcmButton.isSelected()) {
                    casButton.setSelected(!casButton.isSelected());
                    vcmButton.setSelected(!vcmButton.isSelected());
                    casLayout.setVisibility(View.GONE);
                    vcmLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.button_dividend_history_more: {
                main.dismissPopup();
                // SZ codes are negated before being saved, and the sign-adjusted code chooses page
                // 21 or 92.
                int code = quote.getIntExtra("code", 0);
                if (quote.getStringExtra("exchange") != null && quote.getStringExtra("exchange").contains("SZ")) {
                    code = code * -1;
                }
                settings.putExtra("search_dividend_history", code);

                if (!Util.isInvalidIndex(code)) {
                    openPage(21);
                } else {
                    openPage(92);
                }

                break;
            }
            case R.id.image_view_bubble_pop_up_cas_info: {
                Bundle args = new Bundle();
                // The help URL is taken from the array by the language setting index, defaulting
                // to 0.
                args.putString("message", AppUrls.cashHelpUrls[settings.getIntExtra("language", 0)]);
                args.putBoolean("source", false);
                main.handleFullScreenRequest(52, args, R.id.container_landing);
                break;
            }
            case R.id.image_view_bubble_pop_up_vcm_info: {
                Bundle args = new Bundle();
                args.putString("message", AppUrls.vcmHelpUrls[settings.getIntExtra("language", 0)]);
                args.putBoolean("source", false);
                main.handleFullScreenRequest(52, args, R.id.container_landing);
                break;
            }
            case R.id.text_view_quote_value_5:
                // The underlying link pushes the current code and opens the underlying without
                // resetQuoteView, so bubble state carries over until the next reset.
                if (underlyingCode != 0) {

                    codeHistory.add(0, currentCode);
                    currentCode = underlyingCode;
                    openQuote(currentCode);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The controller is destroyed here while the chart view is kept for the next createView.
        if (chartController != null) {
            chartController.destroy();
            chartController = null;
        }

        // The overlay is removed through getView before super.onDestroyView, while the view still
        // exists.
        if (quotaMessageView != null) {
            RelativeLayout base = (RelativeLayout) getView().findViewById(R.id.layout_basic_quote_base);
            base.removeView(quotaMessageView);
            quotaMessageView = null;
        }
        // Resetting here leaves the reused header in its default bubble state for the next view.
        resetQuoteView();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Nothing extra is done beyond the base class.
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();

        long lastShown = settings.getLongExtra("keypad_shortcut_show_timestamp", 0);
        long currentTime = Util.currentTimeWithOffset();
        // The keypad cover blinks at most once per 24 hours (86,400,000 ms of offset time since
        // the stored timestamp), and the new timestamp is saved at once.
        if (currentTime - lastShown > 24 * 60 * 60 * 1000) {
            keypadShortcutCover.setVisibility(View.VISIBLE);
            final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_set_keypad_bling);
            keypadShortcutCover.setAnimation(anim);
            anim.start();
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    keypadShortcutCover.setVisibility(View.GONE);
                }
            });
            settings.putExtra("keypad_shortcut_show_timestamp", currentTime);
            AppSettingsStore.saveKeypadShortcutShowTimestamp(getActivity(), settings);
        } else {
            keypadShortcutCover.setVisibility(View.GONE);
        }
        // Labels are reset to the stock set before loading; bindQuote then applies the
        // market-specific set.
        resetFieldNames();
        openQuote(currentCode);
        if (showAnimation) {
            if (refreshAnim != null) {
                refreshAnim.setVisibility(View.VISIBLE);

                // The hint arrow slides down and fades out together over 1200 ms, repeating until
                // the hint is tapped.
                Animation slideAnimation = new TranslateAnimation(0, 0, 0, getResources().getDimension(R.dimen.quote_animation_offset));
                slideAnimation.setDuration(1200);
                slideAnimation.setRepeatCount(Animation.INFINITE);

                Animation fadeAnimation = new AlphaAnimation(1, 0);
                fadeAnimation.setDuration(1200);
                fadeAnimation.setRepeatCount(Animation.INFINITE);

                AnimationSet animationSet = new AnimationSet(false);
                animationSet.addAnimation(fadeAnimation);
                animationSet.addAnimation(slideAnimation);

                pullDownArrow.setAnimation(animationSet);

                animationSet.start();
            }

            // The flags are cleared even when the refresh animation view is missing, so the hint
            // is never offered again.
            showAnimation = false;

            settings.putExtra("show_hkquote_animation", false);
            AppSettingsStore.saveShowHkquoteAnimation(getActivity(), settings);
        }
    }

    @Override
    public void onPause() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The quote type is reset whenever the activity is still attached.
            settings.putExtra("hk_last_quote_type", 0);
        }

        // Only a running controller is stopped; it is destroyed later in onDestroyView or
        // loadBinaryData.
        if (chartController != null && chartController.isRunning()) {
            chartController.stop();
        }

        if (addPortfolioDialog != null) {
            addPortfolioDialog.dismiss();
        }
        super.onPause();
        // The popup is dismissed after super.onPause through the activity read at the start.
        activity.dismissPopup();
    }

    /**
     * Consumes every touch while the quota overlay exists. VCM flipper swipes over 100 pixels
     * change pages, list touches go to the fling detector, and chart touches either forward drags
     * to the list or, on a tap, open the full chart page. Always returns true unless the list
     * detector answers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        MainActivity main = ((MainActivity) getActivity());
        if (quotaMessageView != null) {
            return true;
        }
        switch (v.getId()) {
            case R.id.view_flipper_bubble_popup_vcm:

                // Invisible dots mean only one VCM page exists, so the swipe is swallowed.
                if (dotPage1.getVisibility() == View.INVISIBLE) {// only one VCM page
                    return true;
                }

                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartX = ev.getX();
                    return true;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE
                        || ev.getAction() == MotionEvent.ACTION_UP) {
                    touchX = ev.getX();
                    // Right swipes return to page 0 and left swipes go to page 1, each only if not
                    // already there, with matching slide directions and dot images.
                    if (touchX - touchStartX > 100) {
                        if (vcmFlipper.getDisplayedChild() != 0) {
                            vcmFlipper.setInAnimation(slideInPrev);
                            vcmFlipper.setOutAnimation(slideOutPrev);
                            dotPage1.setImageResource(ResourceIdSets.idSet344[Util.themeIndex]);
                            dotPage2.setImageResource(ResourceIdSets.idSet343[Util.themeIndex]);
                            vcmFlipper.showPrevious();
                        }
                    } else if (touchStartX - touchX > 100) {
                        if (vcmFlipper.getDisplayedChild() != 1) {
                            vcmFlipper.setInAnimation(slideInNext);
                            vcmFlipper.setOutAnimation(slideOutNext);
                            dotPage1.setImageResource(ResourceIdSets.idSet343[Util.themeIndex]);
                            dotPage2.setImageResource(ResourceIdSets.idSet344[Util.themeIndex]);
                            vcmFlipper.showNext();
                        }
                    }
                    return true;
                }
                break;
            case R.id.list_view:
                return gestureDetector.onTouchEvent(ev);
            case R.id.layout_chart:
                // The down event is copied because the platform recycles the original, and it is
                // replayed to the list once dragging starts.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    dragging = false;
                    downEvent = MotionEvent.obtain(ev);
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // Dragging begins after more than 5 pixels of vertical travel. Adding
                    // v.getTop() moves the coordinates into the list's frame before forwarding.
                    if (!dragging) {
                        if (Math.abs(ev.getY() - downEvent.getY()) > 5) {
                            dragging = true;
                            downEvent.setLocation(downEvent.getX(), downEvent.getY() + v.getTop());
                            listView.onTouchEvent(downEvent);
                        }
                    }

                    if (dragging) {
                        ev.setLocation(ev.getX(), ev.getY() + v.getTop());
                        listView.onTouchEvent(ev);
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {

                    // a tap on the chart opens the full chart page
                    if (!dragging && quote != null) {
                        // For example, HK code 700 gives "00700.HK" and opens page 8. An SZ code 1
                        // gives "000001.SZ"; every non-HK symbol saves under the A-share key and
                        // opens page 75.
                        int code = quote.getIntExtra("code", 1);
                        String symbol = Util.formatNumberNoGrouping(code, 5, false) + (Util.isInvalidIndex(code) ? ".SH" : ".HK");
                        if (quote.getStringExtra("exchange") != null && quote.getStringExtra("exchange").contains("SZ")) {
                            symbol = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
                        }

                        if (!symbol.contains("HK")) {
                            chartSettings.putExtra("stock_id_sh", symbol);
                            AppSettingsStore.saveStockIds(main, chartSettings);
                            openPage(75);
                            break;
                        }
                        chartSettings.putExtra("stock_id", symbol);
                        AppSettingsStore.saveStockIds(main, chartSettings);
                        openPage(8);
                        break;
                    } else {
                        listView.onTouchEvent(ev);
                    }

                }

                break;

            default:
                break;
        }
        return true;
    }


}
