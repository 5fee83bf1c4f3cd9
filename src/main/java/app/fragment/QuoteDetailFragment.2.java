package app.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chart2.TimeLineChart;
import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import app.data.BubblePopup;
import app.data.SearchHistoryIntent;
import java.util.ArrayList;
import java.util.Arrays;
import app.model.PairedFlagIntent;
import app.stock.HttpClient;
import app.stock.StockApi;
import widget.SelectorView;

/**
 * Quote detail screen for one stock code. It sizes text for tablets, tracks the page stack per
 * market, loads the quote and its web charts, and positions an anchored bubble.
 */
public class QuoteDetailFragment extends BaseFragment implements View.OnClickListener, SelectorView.SelectionListener, View.OnTouchListener, AdapterView.OnItemClickListener {


    private RelativeLayout bidContainer;

    private RelativeLayout bottomLayout;

    private SearchHistoryIntent intent;
    private ImageView anchorImage;
    private BubblePopup anchorPositioner;
    private boolean hkMarket = true;

    private TextView[] detailViews;
    private TextView lowText;
    private TextView dayRangeText;
    private TextView auctionText;
    private Button addButton;
    private Button addButton2;
    private Button calculatorButtonB;

    private float chartScale;

    private View firstWebPanel;
    private View bottomBar;
    private View secondWebPanel;
    private WebView chartWebView;
    private WebView secondWebView;

    private TextView[] bidAskValueViews;
    private boolean isAnnounced;
    private View headerView;

    private TimeLineChart chartController;
    private int currentPage;
    private int lastCode;
    private int currentCode;
    private ArrayList<Integer> backStack;

    private GestureDetector gestureDetector;
    private GestureDetector gestureDetector2;

    private boolean addPending = false;
    private boolean hasPendingRefresh = false;
    private float[] chartPoints;
    private boolean hasLoaded = false;

    private void applyTextSizes() {

        // Any exception, such as a null view or a short offsets array, ends sizing at that point.
        // Views sized before it keep their new size and the rest keep their old one; nothing is
        // rethrown.
        try{
        if (!Util.isTabletDevice(getActivity())) {
            return;
        }
        // Offsets are computed once and reused; computeValueOffsets sets addPending, and loadQuote
        // clears it so the next pass after a new quote measures the new text again. A null cache
        // is always recomputed.
        if(!addPending || chartPoints == null) {
            chartPoints = computeValueOffsets();
        }

        // This is read from a string resource and is separate from Util.isTabletDevice, which
        // already had to pass to reach here.
        final boolean isTabletGlobal = getString(R.string.is_tablet).equals("true");
        TextView nameTextView = (TextView) getActivity().findViewById(R.id.text_view_name);
        if(nameTextView == null){
            return;
        }
        // Sizes are in pixels: dimension plus chartScale, plus the per-value offset for quote
        // values. For example, 30 + 2 + 4 gives 36 px.
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + chartScale);

        TextView weeks52TextView = (TextView) getActivity().findViewById(R.id.text_view_52_weeks);
        weeks52TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_small_text_size) + chartScale);

        TextView nameOrCodeTextView = (TextView) getActivity().findViewById(R.id.text_view_input);
        nameOrCodeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + chartScale);

        // text size of last description
        TextView lastDescriptionTextView = (TextView) getActivity().findViewById(R.id.text_view_last_desp);
        lastDescriptionTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + chartScale);

        // text size of currency
        TextView lastCurrencyTextView = (TextView) getActivity().findViewById(R.id.text_view_currency);
        lastCurrencyTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.hk_quote_last_layout_top_text_size) + chartScale);

        // text size of remaining days and Dividend History Text
        TextView bcdWarnTextView = (TextView) getActivity().findViewById(R.id.text_view_remaining_days);
        bcdWarnTextView
                .setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_div_history_text_size)
                                + chartScale);

        TextView dividendInfTextView = (TextView) getActivity().findViewById(R.id.text_view_dividend_history_header);
        dividendInfTextView
                .setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_div_history_text_size)
                                + chartScale);

        // text size of current price
        final TextView currentPriceTextView = (TextView) getActivity().findViewById(R.id.text_view_current_price);
        currentPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_last_text_size)
                + chartScale);

        // text size of change in current price + ( % change in current
        // price)
        final TextView changeTextView = (TextView) getActivity().findViewById(R.id.text_view_change);
        changeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_text_size_big)
                + chartScale);

        final TextView perChangeTextView = (TextView) getActivity().findViewById(R.id.text_view_pct_change);
        perChangeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_text_size_big)
                + chartScale);

        // text size of high board
        final TextView highDespTextView = (TextView) getActivity().findViewById(R.id.text_view_high_desp);
        highDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + chartScale);

        final TextView highTextView = (TextView) getActivity().findViewById(R.id.text_view_high);
        highTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale);

        // text size of low board
        final TextView lowDespTextView = (TextView) getActivity().findViewById(R.id.text_view_low_desp);
        lowDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + chartScale);

        final TextView lowTextView = (TextView) getActivity().findViewById(R.id.text_view_low);
        lowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale);

        // text size of open board
        final TextView openDespTextView = (TextView) getActivity().findViewById(R.id.text_view_open_desp);
        openDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + chartScale);

        final TextView openTextView = (TextView) getActivity().findViewById(R.id.text_view_open);
        openTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale);

        // text size of pre close board
        final TextView preClsDespTextView = (TextView) getActivity().findViewById(R.id.text_view_pre_cls_desp);
        preClsDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + chartScale);

        final TextView preClsTextView = (TextView) getActivity().findViewById(R.id.text_view_pre_cls);
        preClsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale);

        // text size of average price board
        final TextView avgPriceDespTextView = (TextView) getActivity().findViewById(R.id.text_view_avg_price_desp);
        avgPriceDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + chartScale);

        final TextView avgPriceTextView = (TextView) getActivity().findViewById(R.id.text_view_avg_price);
        avgPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale);

        // text size of vol. board
        final TextView volDespTextView = (TextView) getActivity().findViewById(R.id.text_view_volume_desp);
        volDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + chartScale);

        final TextView volTextView = (TextView) getActivity().findViewById(R.id.text_view_volume);
        volTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale);

        // text size of turn over board
        final TextView turnOverDespTextView = (TextView) getActivity().findViewById(R.id.text_view_turnover_desp);
        turnOverDespTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_label_text_size)
                + chartScale);

        final TextView turnOverTextView = (TextView) getActivity().findViewById(R.id.text_view_turnover);
        turnOverTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale);

        final TextView quoteValue1TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_1);
        quoteValue1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[0]);

        final TextView quoteValue2TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_2);
        quoteValue2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[1]);

        final TextView quoteValue3TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_3);
        quoteValue3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[2]);

        final TextView quoteValue4TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_4);
        quoteValue4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[3]);

        final TextView quoteValue5TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_5);
        quoteValue5TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[4]);

        final TextView quoteValue6TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_6);
        quoteValue6TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[5]);

        final TextView quoteValue7TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_7);
        quoteValue7TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[6]);

        final TextView quoteValue8TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_8);
        quoteValue8TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[7]);

        final TextView quoteValue9TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_9);
        quoteValue9TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[8]);

        final TextView quoteValue10TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_10);
        quoteValue10TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big)
                + chartScale + chartPoints[9]);

        final TextView quoteValue11TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_11);
        float hkQuoteValue11TextSize = getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + chartScale + chartPoints[10];

        // A missing language extra reads as 0, so this reduction also applies when no language was
        // given.
        if(intent.getIntExtra("language", 0) == 0) {
            hkQuoteValue11TextSize -= 5;
        }

        // Both reductions can stack. With a 30 px base, a scale of 2 and an offset of 0, the size
        // is 30 + 2 - 5 - 6 = 21 px.
        if(!isTabletGlobal && addButton2 != null && addButton2.getVisibility() == View.VISIBLE) {
            hkQuoteValue11TextSize -= 6;
        }

        quoteValue11TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hkQuoteValue11TextSize);

        final TextView quoteValue12TextView = (TextView) getActivity().findViewById(R.id.text_view_quote_value_12);
        if (quoteValue12TextView != null) {
            float quoteValue12TextSize = getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + chartScale + chartPoints[11];

            // Here the language reduction applies only while the button is visible, for 9 px in
            // total; otherwise the size is left unreduced.
            if(!isTabletGlobal && calculatorButtonB != null && calculatorButtonB.getVisibility() == View.VISIBLE){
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
                    + chartScale + chartPoints[12]);
        }

        // text size of bid ask board
        final TextView bidAskValue1TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_1);
        if (bidAskValue1TextView != null) {
            bidAskValue1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + chartScale);
        }

        final TextView bidAskValue2TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_2);
        if (bidAskValue2TextView != null) {
            bidAskValue2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + chartScale);
        }

        final TextView bidAskValue3TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_3);
        if (bidAskValue3TextView != null) {
            bidAskValue3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + chartScale);
        }

        final TextView bidAskValue4TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_4);
        if (bidAskValue4TextView != null) {
            bidAskValue4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + chartScale);
        }

        final TextView bidAskValue5TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_5);
        if (bidAskValue5TextView != null) {
            bidAskValue5TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + chartScale);
        }

        final TextView bidAskValue6TextView = (TextView) getActivity().findViewById(R.id.text_view_bid_ask_value_6);
        if (bidAskValue6TextView != null) {
            bidAskValue6TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + chartScale);
        }

        final TextView quoteMethodTextView = (TextView) getActivity().findViewById(R.id.text_view_quote_method);
        quoteMethodTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.quote_last_update_text_size) + chartScale);

        final TextView lastUpdateTextView = (TextView) getActivity().findViewById(R.id.text_view_last_update);
        lastUpdateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.quote_last_update_text_size) + chartScale);
        }catch (Exception e){e.printStackTrace();}
    }

    private float[] computeValueOffsets() {
        addPending = true;
        // One offset per detail view, in the same order. applyTextSizes reads indexes 0 to 10
        // always and 11 and 12 only when those views exist, so detailViews needs at least 11
        // entries.
        final float[] adjustment = new float[detailViews.length];
        for (int i = 0; i < adjustment.length; ++i) {

            if (getString(R.string.is_tablet).equals("true")) {

                adjustment[i] = 0;
            } else {
                // Text over 12 characters always gets the full adjustment. Text of 11 or 12
                // characters gets it only if it measures wide. Anything shorter gets 0.
                if (detailViews[i].getText().length() > 12) {

                    adjustment[i] = getResources().getDimension(R.dimen.font_size_adjustment);
                } else {
                    if (detailViews[i].getText().length() > 10) {
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        // The view is measured with no size limit, so its natural text width is
                        // compared rather than its laid-out width. bidAskValueViews must cover
                        // every index where detail text is 11 or 12 characters long.
                        bidAskValueViews[i].measure(widthMeasureSpec, heightMeasureSpec);

                        // The threshold is 40% of the header's measured width, so a 500 px header
                        // gives 200 px. Before layout the header measures 0, so any visible text
                        // counts as wide. When it is not wide, the entry keeps the array's default
                        // of 0.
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
     * Same as navigateToPage without extras.
     */
    private void openPage(int level) {
        navigateToPage(level, null);
    }

    // puts this market's page id on top of the page stack, then switches pages
    private void navigateToPage(int level, Bundle extras) {
        // The list must be non-null and non-empty; otherwise remove(0) or the list access throws.
        ArrayList<Integer> pageStack = intent.getIntegerArrayListExtra("page_stack");
        // With an int argument, remove drops the first element by position, not an element equal
        // to 0.
        pageStack.remove(0);
        // The top of the stack is replaced, not pushed, so the stack keeps its size. The market
        // decides which page id goes on top.
        if(hkMarket){
            pageStack.add(0, Integer.valueOf(0));
        }else{
            pageStack.add(0, Integer.valueOf(73));
        }
        ((MainActivity) getActivity()).showPage(level, extras);
    }

    private void updateAnchorPosition() {
        int[] anchorPos = new int[2];
        // getLocationOnScreen fills x at index 0 and y at index 1. The values are only meaningful
        // once the views are laid out.
        anchorImage.getLocationOnScreen(anchorPos);
        int[] barPos = new int[2];
        bottomBar.getLocationOnScreen(barPos);
        View subview = bottomBar.findViewById(R.id.layout_chart);

        boolean hasChart = (subview != null);
        int[] chartPos = new int[2];
        if (hasChart) {
            subview.getLocationOnScreen(chartPos);
        }
        // The x value is on screen and the y value is relative to the bottom bar's top. The height
        // reaches from the anchor to the chart. Without a chart it is 50 dp, which is 100 px at
        // density 2.0.
        anchorPositioner.setAnchorPosition(anchorPos[0], anchorPos[1] - barPos[1], hasChart ? chartPos[1] - anchorPos[1] : (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics()));
    }

    private void loadWebPage(int id) {
        // Each panel loads its page at most once while its flag stays set. Ids other than 0 and 1
        // do nothing.
        if (id == 0 && !hasPendingRefresh) {
            hasPendingRefresh = true;

            // The first argument is the negation of the activity's alternate mode.
            String url = Util.buildMoneyFlowUrl(!((MainActivity) getActivity()).isAlternateMode(), intent, currentCode);
            Util.logInfo(className, "loading url... " + url);
            chartWebView.loadUrl(url);
        }
        if (id == 1 && !hasLoaded) {
            hasLoaded = true;
            String url = Util.buildChartUrl(!((MainActivity) getActivity()).isAlternateMode(), intent, currentCode);
            Util.logInfo(className, "loading url... " + url);
            secondWebView.loadUrl(url);
        }
    }

    private void disableOrderButton() {
        addButton.setEnabled(false);
    }

    private void registerAaDevice() {
        MainActivity activity = ((MainActivity) getActivity());
        // The callbacks are empty, so success, errors and unknown hosts all end silently.
        StockApi.updateWatchlist(true, true, intent.getStringExtra("aa_device_id"), activity.getSession(),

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

    private void loadQuote(int code) {
        MainActivity activity = ((MainActivity) getActivity());
        // Clearing this makes the next applyTextSizes recompute offsets for the new quote's text.
        addPending = false;

        // Codes flagged by Util.isInvalidIndex are also handed to page 73, with the code in the
        // bundle.
        if(Util.isInvalidIndex(code)){
            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            navigateToPage(73, bundle);
        }

        // The order button is disabled before the new quote is requested.
        disableOrderButton();
        PairedFlagIntent req = getRequest(0);
        if(hkMarket){
            req.setHighPart(332);
        }else{
            req.setHighPart(328);
        }
        req.putExtra("code", code);
        // When canRequest rejects the request, nothing is sent and no loading indicator shows. The
        // web panels below are still reset.
        if (canRequest(req)) {
            activity.sendRequest(req, this);
            activity.showLoading();
            onRequestPrepared(req);
        }
        // Both panels are shown and blanked so the previous code's pages are not left on screen.
        firstWebPanel.setVisibility(View.VISIBLE);
        chartWebView.loadUrl("about:blank");

        secondWebPanel.setVisibility(View.VISIBLE);
        secondWebView.loadUrl("about:blank");
    }


    private void reloadFirstPage() {
        setFieldNames(0);
    }
}
