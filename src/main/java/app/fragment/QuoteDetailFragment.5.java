package app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.anim.ViewManager;
import app.chart.ChartController;
import app.chart2.TimeLineChart;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.dialog2.LotPriceCalculatorDialog;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.theme.ResourceIdSets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class QuoteDetailFragment extends BaseFragment implements View.OnClickListener, StockInputDialogFragment.SelectionListener, View.OnTouchListener, AdapterView.OnItemClickListener {

    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    private BounceListView quoteList;
    private TextView highText;
    private Button aShareButton;
    private TextView changeBadge;
    private TextView lowText;
    private Handler refreshHandler;
    private ImageView arrowIcon;
    private TextView closeText;
    private int currentCode;
    private TextView auctionText;
    private float lastTouchY;
    private TextView descriptionView;
    private ArrayList<Integer> backStack;
    private TextView askPriceView;
    private LotPriceCalculatorDialog calculatorFragment;
    private TextView askLotView;
    private View headerView;
    private View dividerView;
    private ArrayAdapter<String> listAdapter;
    private TextView bidAskText;
    private View[] sectionViews;
    private TextView dayRangeText;
    private RelativeLayout chartLayout;
    private LayoutMode activeSection;
    private TextView infoText;
    private ImageView flagIcon;
    private View detailPanel;
    private ImageView alertIcon;
    private SearchHistoryIntent intent;
    private ImageView shareIcon;
    private TeletextIntent launchIntent;
    private Button addButton;
    private MarketStatusIntent dataStore;
    private TextView askLabelText;
    private TimeLineChart chartController;
    private View footerView;
    private ChartController chartController2;
    private TextView bidPriceText;
    private TextView bidLotText;
    private View loadingView;
    private View chartPlaceholder;
    private View bottomDivider;
    private boolean chartLoaded = false;
    private boolean hkMarket = true;
    private boolean hasPendingRefresh = false;
    private boolean hasLoaded = false;

    private void refreshLastUpdate() {
        return;
    }

    private void openStockDetail() {
        int code;
        String stockStr;
        if (dataStore == null) {
            return;
        }
        code = dataStore.getIntExtra("code", 1);
        // Suffix .SH when isInvalidIndex holds, else .HK. An SZ exchange overrides both and uses
        // width 6 instead of 5.
        stockStr = Util.formatNumberNoGrouping(code, 5, false) + (Util.isInvalidIndex(code) ? ".SH" : ".HK");
        if (dataStore.getStringExtra("exchange") != null && dataStore.getStringExtra("exchange").contains("SZ")) {
            stockStr = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
        }
        // HK symbols open page 8 under stock_id; SH and SZ symbols open page 75 under stock_id_sh.
        if (stockStr.contains("HK")) {
            launchIntent.putExtra("stock_id", stockStr);
            AppSettingsStore.saveStockIds(((MainActivity) getActivity()), launchIntent);
            ((MainActivity) getActivity()).showPage(8);
        } else {
            launchIntent.putExtra("stock_id_sh", stockStr);
            AppSettingsStore.saveStockIds(((MainActivity) getActivity()), launchIntent);
            ((MainActivity) getActivity()).showPage(75);
        }
    }

    private void updateHighLowLabel(MarketStatusIntent intent) {
        int daysCount, type;
        if (intent == null) {
            return;
        }
        // Only market ids 0 and 4 can show the badge; any other id hides and clears it.
        if (intent.getIntExtra("aa_market_id", 0) != 0 && intent.getIntExtra("aa_market_id", 0) != 4) {
            changeBadge.setBackgroundResource(0);
            changeBadge.setText("");
            changeBadge.setVisibility(View.GONE);
            return;
        }
        changeBadge.setVisibility(View.GONE);
        // A positive indicator means a new high and a negative one a new low. The magnitude picks
        // the period string. Any other value leaves type 0 and hides the badge.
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
        if (type > 0) {
            // signMultiplier swaps the two colour pairs. With 1, highs use idSet56/idSet293 and
            // lows use idSet57/idSet292; otherwise the pairs are reversed.
            if (Util.signMultiplier == 1) {
                changeBadge.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                changeBadge.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
            } else {
                changeBadge.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                changeBadge.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
            }
            // daysCount holds a string resource id, so this is the resource overload of setText.
            changeBadge.setText(daysCount);
            changeBadge.setVisibility(View.VISIBLE);
        } else if (type < 0) {
            if (Util.signMultiplier == 1) {
                changeBadge.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                changeBadge.setTextColor(getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
            } else {
                changeBadge.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                changeBadge.setTextColor(getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
            }
            changeBadge.setText(daysCount);
            changeBadge.setVisibility(View.VISIBLE);
        } else {
            changeBadge.setBackgroundResource(0);
            changeBadge.setText("");
            changeBadge.setVisibility(View.GONE);
        }
    }

    private void clearViews() {
        return;
    }

    @Override
    public boolean onKeywordSelected(String keyword) {
        Bundle args = new Bundle();
        args.putString("code", keyword);
        navigateToPage(15, args);
        return true;
    }

    @Override
    public void onResponse(Response response) {
        MarketStatusIntent update;
        boolean quote_change = false;
        // Responses can outlive the activity; nothing is touched once it is gone or finishing.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.hideLoadingIndicator();
        PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
        // Status 4 ends handling silently, after the loading indicator has already been hidden.
        if (response.getIntExtra("status", 5) == 4) {
            return;
        }
        // Only error statuses on requests other than 300 reach the user. A failed 300 request
        // falls through to its case below, which clears the news indicator. Silent failures for
        // 196 keep hk_last_quote_type unchanged; every other failure resets it to 0.
        if (request.getHighPart() != 300 && request.getHighPart() != 300 && response.getIntExtra("status", 5) != 0) {
            if (request.getHighPart() == 196) {
                return;
            }
            if (response.getIntExtra("status", 5) == 3) {
                Util.showSuccessFailSimple(getChildFragmentManager(), getString(com.valletro.cms.R.string.incorrect_code), false, null);
            } else {
                Util.showSuccessFailSimple(getChildFragmentManager(), getString(com.valletro.cms.R.string.network_error), false, null);
            }
            intent.putExtra("hk_last_quote_type", 0);
            return;
        }
        super.onResponse(response);
        switch (request.getHighPart()) {
            case 232:
                update = (MarketStatusIntent) request.getParcelableExtra("code");
                loadStock(update, quote_change);
                return;
            case 300:
                // An error or an empty body clears the indicator. A headline is shown only if its
                // stock_code matches currentCode, so a reply for a previous stock is ignored.
                if (response.getIntExtra("status", 5) == 0 && !response.getParcelableArrayListExtra("body").isEmpty()) {
                    HeadlineIntent headline = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
                    if (headline.getIntExtra("stock_code", 0) == currentCode) {
                        int indi = headline.getIntExtra("news_indicator", 0);
                        ((MainActivity) getActivity()).setNewsIndicator("" + indi);
                    }
                } else {
                    ((MainActivity) getActivity()).setNewsIndicator("");
                }
                return;
            case 328:
            case 332:
                break;
            default:
                return;
        }
        // Keeps the divider as tall as the list. It only relayouts when the height really differs,
        // avoiding a layout pass on every response.
        if (bottomDivider.getLayoutParams().height != quoteList.getMeasuredHeight()) {
            bottomDivider.getLayoutParams().height = quoteList.getMeasuredHeight();
            bottomDivider.requestLayout();
        }
        update = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
        // A suspended stock still loads; the dialog is only a notice.
        if (update.getStringExtra("suspense").equals("Y")) {
            alertDialog = Util.buildOneButtonDialog(activity, getResources().getString(com.valletro.cms.R.string.suspension), getResources().getString(com.valletro.cms.R.string.ok), null);
            alertDialog.show();
        }
        if (quoteList.isRefreshing()) {
            quoteList.setRefreshing(false);
        }
        // The code list is signed like the chart request: negative for SZ.
        PairedFlagIntent request2 = prepareRequest(2);
        String exchange = update.getStringExtra("exchange");
        boolean isSzStock = exchange != null && exchange.contains("SZ");
        // Shenzhen codes are requested as negative numbers
        int multiplier = isSzStock ? -1 : 1;
        // Example: code 2 with an exchange containing "SZ" is sent as {-2}, and the same code
        // elsewhere as {2}.
        int[] codeList = new int[]{update.getIntExtra("code", 0) * multiplier};
        request2.putExtra("code_list", codeList);
        ((MainActivity) getActivity()).sendRequest(request2, this);
        prepareRequest(0);
        if (!Util.isInvalidIndex(currentCode)) {
            hkMarket = true;
            intent.addHkCode(currentCode);
            intent.putExtra("last_quote", currentCode);
            AppSettingsStore.saveLatestSearch(activity, intent);
            launchIntent.putExtra("stock_id", "" + currentCode);
            AppSettingsStore.saveStockIds(getActivity(), launchIntent);
            ArrayList<Integer> stackList = intent.getIntegerArrayListExtra("page_stack");
            // Replaces the head of page_stack instead of pushing, so the stack keeps its depth. HK
            // quotes pin the head to page 0. remove(0) needs page_stack to hold at least one
            // entry.
            int stackHead = stackList.remove(0);
            if (stackHead == 0) {
                stackList.add(0, stackHead);
            } else {
                stackList.add(0, 0);
            }
            updateQuote(update);
        } else {
            hkMarket = false;
            intent.addShCode(currentCode);
            intent.putExtra("last_quote_sh", currentCode);
            AppSettingsStore.saveLatestSearchSh(activity, intent);

            int code;
            String stockStr;
            code = update.getIntExtra("code", 1);
            // Builds the symbol the same way as openStockDetail, so both store matching
            // stock_id_sh values.
            stockStr = Util.formatNumberNoGrouping(code, 5, false) + (Util.isInvalidIndex(code) ? ".SH" : ".HK");
            if (update.getStringExtra("exchange") != null && update.getStringExtra("exchange").contains("SZ")) {
                stockStr = Util.formatNumberNoGrouping(code, 6, false) + ".SZ";
            }
            launchIntent.putExtra("stock_id_sh", stockStr);
            AppSettingsStore.saveStockIds(getActivity(), launchIntent);
            ArrayList<Integer> stackList = intent.getIntegerArrayListExtra("page_stack");
            int stackHead = stackList.remove(0);
            // Same head replacement as the HK branch, but pinned to page 73 for non-HK quotes.
            if (stackHead == 73) {
                stackList.add(0, stackHead);
            } else {
                stackList.add(0, 73);
            }
        }
        hasPendingRefresh = false;
        hasLoaded = false;
        // The adapter is detached and reattached around the footer change so the list rebuilds
        // with it. HK adds the footer only once; non-HK removes it on every response.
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
        activity.invalidateHeader();
        setupQuoteSection();
        int quote_type = update.getIntExtra("quote_type", 0);
        intent.putExtra("hk_last_quote_type", quote_type);
        // Only a full quote response marks the load as a quote change; the 232 path loads with
        // false.
        quote_change = true;
        loadStock(update, quote_change);
    }

    @Override
    public boolean onCodeSelected(int selectedCode) {
        backStack.clear();
        // The previous code is remembered only when the selection crosses between the two groups
        // split by isInvalidIndex. Because backStack was just cleared, it holds at most one code.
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

    @Override
    public int getDefaultOrientation() {
        return 2;
    }

    @Override
    protected void onRefresh2() {
        String ex = null;
        Util.logMessage(className, "loadBinaryData");
        // The old controller is stopped and destroyed first, so only one ChartController is ever
        // alive and a stale one cannot call refresh.
        if (chartController2 != null && chartController2.isRunning()) {
            chartController2.cancel();
        }
        if (chartController2 != null) {
            chartController2.destroy();
            chartController2 = null;
        }
        // LOAD CHART DATA
        if (!hkMarket) {
            ex = "SH";
        }
        chartController2 = new ChartController(getActivity(), ex) {

            @Override
            public void refresh() {
                // The callback can arrive after the fragment has left the screen or before the
                // chart and data exist. Drawing then would touch detached views.
                if (!isAdded() || !isResumed() || isRemoving() || isDetached() || chartController == null || dataStore == null) {
                    return;
                }
                int chartCode = dataStore.getIntExtra("code", 0);
                if (dataStore.getStringExtra("exchange") != null && dataStore.getStringExtra("exchange").contains("SZ")) {
                    // Negated the same way as the request in onResponse, so the chart lookups use
                    // the key the data was loaded under.
                    chartCode *= -1;
                }
                Util.logMessage("ChartController", "ChartController ack:" + chartCode);
                chartLoaded = true;
                // Data arrived, so the pending refreshTask3 is cancelled. Otherwise it fires 5000
                // ms after loading starts, as posted below.
                refreshHandler.removeCallbacks(refreshTask3);
                chartController.reset();
                chartController.setChartInfo(getSessionInfo(), getChartInfo(chartCode));
                chartController.setMaxPrice(getMaxPrice(chartCode));
                chartController.setMinPrice(getMinPrice(chartCode));
                chartController.setChartData(getChartData(chartCode));
                chartController.setPrevClose(dataStore.getFloatExtra("prev_close", 0.0f));
                chartController.setSeries(getSeries(chartCode));
                chartController.setLastPrice(getLastPrice(chartCode));
                chartController.redraw();
                chartPlaceholder.setVisibility(View.GONE);
            }
        };
        chartController2.start();
        chartController2.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        chartController2.getViewManager().update();
        if (dataStore != null) {
            chartLoaded = false;
            refreshHandler.removeCallbacks(refreshTask3);
            if (chartController2 != null) {
                chartController2.clearData();
                // A missing code loads -1, and for SZ that becomes 1.
                int c = dataStore.getIntExtra("code", -1);
                if (dataStore.getStringExtra("exchange") != null && dataStore.getStringExtra("exchange").contains("SZ")) {
                    c *= -1;
                }
                chartController2.loadCode(c);
            }
            // Scheduled only when there is data to load; cancelled in refresh once the chart
            // arrives.
            refreshHandler.postDelayed(refreshTask3, 5000);
        }
        // With live updates off, the performance block and badge are filled from the cached quote
        // here.
        if (!liveEnabled && dataStore != null) {
            fillPerfInfo(dataStore);
            updateHighLowLabel(dataStore);
        }
    }

    public boolean isHkMode() {
        return hkMarket;
    }

    @Override
    protected PairedFlagIntent getRequest(int idx) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.putExtra("language", intent.getIntExtra("language", 2));
        request.setAction(className);
        MainActivity activity;
        switch (idx) {
            case 0:
                activity = (MainActivity) getActivity();
                // Logged-out users send the literal string "null" as member_id.
                request.putExtra("member_id", activity.isLoggedIn() ? activity.getMemberIntent().getStringExtra("member_id") : "null");
                request.putExtra("quality", 0);
                break;
            case 1:
                // Failures of this 196 request are dropped silently in onResponse.
                request.setParts(196, 0);
                request.putExtra("type_id", 0);
                break;
            case 2:
                // The 300 request drives the news indicator handled in onResponse.
                request.setHighPart(300);
                break;
        }
        return request;
    }
}
