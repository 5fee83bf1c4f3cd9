/*
 * Shows Hong Kong, mainland China (SH/SZ) and US quotes in sectioned rows, with page type 115 or
 * 116 taken from the page stack. On the first resume, onResume builds the code lists.
 * requestQuotes splits them by access level into primary, secondary and refresh sets and asks the
 * view model for quotes. onLoadResult receives the observed quoteData and merges results into
 * per-market source lists. updateDisplayLists copies those lists for the adapter; market tabs
 * filter them and header taps sort them. Pull-to-refresh, scroll settling and a three-second timer
 * for access level 3 request quotes for the codes each one picks.
 */
package app.watchlist;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.adapter.PopupListAdapter;
import app.anim.ViewManager;
import app.databinding.stock.PortfolioBinding;
import app.chart.ChartController;
import app.fragment.BaseFragment;
import app.model.PairedFlagIntent;
import app.quote.QuoteItem;
import app.stock.Resource;
import app.watchlist2.WatchlistViewModel;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * Also listens to the data-type popup list. Its onItemClick turns the tapped row into a DataType,
 * and the meaning of each row depends on compactMode.
 */
public class WatchlistFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private PortfolioBinding binding;
    /**
     * Per-market access levels, read from the user session in onPreCreateView. Only the value 3 is
     * treated specially: such codes are requested as primary and kept in refreshCodes for the
     * timer, and any market at 3 sets vipAccess.
     */
    private int hkAccessLevel = 0;
    private int shAccessLevel = 0;
    private int szAccessLevel = 0;
    private int usAccessLevel = 0;
    /**
     * Stays true until the first successful quote result. While it is true, onResume rebuilds the
     * code lists and onLoadResult sorts results into the market lists. Afterwards results only
     * merge into those lists, and scroll reloads become possible.
     */
    private boolean firstLoad = true;

    /**
     * Defaults to the volume/turnover pair. setDataType and onItemClick change it, and it picks
     * the tap cycle in onDataTypeClick.
     */
    private DataType dataType =  DataType.VOLUME_TURNOVER;
    private SortField sortField = SortField.NONE;
    private MarketFilter marketFilter = MarketFilter.ALL;

    /**
     * Blocks a second scroll reload from being posted while one is still queued on the handler.
     */
    private boolean sectionUpdating = false;
    private boolean userScrolled = false;
    /**
     * Holds the opposite of the zoom extra. It picks the popup rows and header layout, and
     * onResume forces it to false in any non-portrait orientation.
     */
    private boolean compactMode = false;
    /**
     * Source codes for requestQuotes. HK and SH codes are numbers formatted there with widths 5
     * and 6; US codes stay strings. For page 116, shCodes holds every CN portfolio code with its
     * sign removed.
     */
    private ArrayList<Integer> hkCodes = new ArrayList<>();
    private ArrayList<Integer> shCodes = new ArrayList<>();
    private ArrayList<String> usCodes = new ArrayList<>();

    /**
     * Rebuilt by every requestQuotes call and every scroll reload. refreshCodes is also what
     * refreshRunnable keeps requesting, so the most recent rebuild decides which codes the timer
     * polls.
     */
    private ArrayList<String> secondaryCodes = new ArrayList<>();
    private ArrayList<String> primaryCodes = new ArrayList<>();
    private ArrayList<String> refreshCodes = new ArrayList<>();

    // ---- Source data lists ----
    private ArrayList<QuoteItem> hkStocks = new ArrayList<>();
    /**
     * The latest QuoteItem per code for each market. mergeQuoteData swaps entries in place and
     * sorting only touches copies, so these lists keep their order and a reset can restore it.
     */
    private ArrayList<QuoteItem> cnStocks = new ArrayList<>();
    private ArrayList<QuoteItem> usStocks = new ArrayList<>();

    // ---- Filtered display lists ----
    private ArrayList<QuoteItem> hkDisplay = new ArrayList<>();
    /**
     * Replaced by fresh copies on every updateDisplayLists call. applySort works on these lists,
     * which is why a tab change or a reset tap drops any sort.
     */
    private ArrayList<QuoteItem> cnDisplay = new ArrayList<>();
    private ArrayList<QuoteItem> usDisplay = new ArrayList<>();
    private ArrayList<QuoteItem> allDisplay = new ArrayList<>();

    /**
     * Market names handed to the adapter with every setData call. On first load it comes from the
     * view model, and "HK", "CN" or "US" may be added while items are sorted by market.
     */
    private ArrayList<String> marketsWithData = new ArrayList<>();

    /**
     * First entry of the page_stack extra. 115 and 116 choose different empty-state texts, code
     * sources and target pages.
     */
    private int pageType;
    private String memberId = null;
    /**
     * The popup row chosen last, passed back to showListPopupByResId as the highlighted row. It is
     * reset to 0 when compact mode toggles, because the row list changes.
     */
    private int selectedPosition = 0;
    private WatchlistViewModel viewModel;
    private PopupListAdapter popupAdapter;
    private ChartController chartController;
    private WatchlistAdapter watchlistAdapter;
    private ArrayList<String> popupItems;
    private View popupView;
    private ListView popupListView;
    /**
     * True when any market's access level is 3. It gates the polling timer in onLoadResult,
     * onResume and onPause.
     */
    private boolean vipAccess = false;

    private Handler refreshHandler = new Handler();

    /**
     * Polls every 3000 ms. It requests only refreshCodes, with an empty secondary list, and then
     * reposts itself, so the chain runs until onPause removes it. It reads viewModel and extras,
     * so it cannot run before initViews has set them.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            viewModel.loadQuotes(refreshCodes, new ArrayList<>(), memberId, extras.getIntExtra("language", 0));
            refreshHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Which pair of figures the fourth header column shows. CHG_PCT_CHG is offered only in compact
     * mode, where that column is hidden and column 3 shows the change instead.
     */
    public enum DataType {
        VOLUME_TURNOVER,
        P_E_YIELD,
        PREMIUM_NAV,
        CHG_PCT_CHG
    }

    /**
     * The active market tab. ALL hands all three display lists to the adapter; the other values
     * pass null for the markets they exclude.
     */
    public enum MarketFilter {
        ALL,
        HK,
        CN,
        US
    }

    /**
     * NONE means source order. The other values come from the header tap cycles and are passed to
     * viewModel.sortList.
     */
    public enum SortField {
        NONE, STOCK_CODE, CHANGE, PCT_CHANGE, VOLUME, TURNOVER, P_E, YIELD, PREMIUM, NAV
    }


    /**
     * Switches to all markets and clears any sort. Page 116 hides the single-market empty view and
     * shows the all-market one only when all three code lists are empty. Page 115 reuses the
     * single-market empty view with the all-market text. The test is on the code lists, not on
     * loaded quotes.
     */
    private void onAllClick(View view) {
        setMarketFilter(MarketFilter.ALL);
        setSortField(SortField.NONE);

        if(pageType == 116) {
            binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.GONE);
            if (hkCodes.isEmpty() && shCodes.isEmpty() && usCodes.isEmpty()) {
                binding.layoutPortfolioAllMarketEmptyContainer.setVisibility(View.VISIBLE);
            } else {
                binding.layoutPortfolioAllMarketEmptyContainer.setVisibility(View.GONE);
            }
        }

        if(pageType == 115) {
            if (hkCodes.isEmpty() && shCodes.isEmpty() && usCodes.isEmpty()) {
                binding.textViewHeaderPeLabel.setText(getString(R.string.cms_watchlist_empty_all_label));
                binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.VISIBLE);
            } else {
                binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.GONE);
            }
        }

        updateDisplayLists();
    }

    /**
     * Here emptiness is tested on hkStocks, the loaded list, not on the code list. Page 116 fills
     * the shared template with the HK string, and page 115 uses a fixed HK text. Any other page
     * type shows the container without changing its text.
     */
    private void onHkClick(View view) {
        setMarketFilter(MarketFilter.HK);
        setSortField(SortField.NONE);

        if (hkStocks.isEmpty()) {
            binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.VISIBLE);

            if(pageType == 116) {
                String hkMarketColor = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_hk_label_3);
                String stringTemplate = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_label_3);
                String watchlistEmptyLabel = String.format(stringTemplate, hkMarketColor);

                binding.textViewHeaderPeLabel.setText(watchlistEmptyLabel);
            }

            if(pageType == 115) {
                binding.textViewHeaderPeLabel.setText(getString(R.string.cms_watchlist_empty_hk_label));
            }

        } else {
            binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.GONE);
        }

        updateDisplayLists();
    }

    /**
     * Same flow as onHkClick, applied to cnStocks and the CN strings.
     */
    private void onCnClick(View view) {
        setMarketFilter(MarketFilter.CN);
        setSortField(SortField.NONE);

        if (cnStocks.isEmpty()) {
            binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.VISIBLE);

            if(pageType == 116) {
                String cnMarketColor = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_cn_label_3);
                String stringTemplate = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_label_3);
                String watchlistEmptyLabel = String.format(stringTemplate, cnMarketColor);

                binding.textViewHeaderPeLabel.setText(watchlistEmptyLabel);
            }

            if(pageType == 115) {
                binding.textViewHeaderPeLabel.setText(getString(R.string.cms_watchlist_empty_cn_label));
            }

        } else {
            binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.GONE);
        }

        updateDisplayLists();
    }

    /**
     * Same flow as onHkClick, applied to usStocks and the US strings.
     */
    private void onUsClick(View view) {
        setMarketFilter(MarketFilter.US);
        setSortField(SortField.NONE);

        if (usStocks.isEmpty()) {
            binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.VISIBLE);

            if(pageType == 116) {
                String usMarketColor = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_us_label_3);
                String stringTemplate = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_label_3);
                String watchlistEmptyLabel = String.format(stringTemplate, usMarketColor);

                binding.textViewHeaderPeLabel.setText(watchlistEmptyLabel);
            }

            if(pageType == 115) {
                binding.textViewHeaderPeLabel.setText(getString(R.string.cms_watchlist_empty_us_label));
            }

        } else {
            binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.GONE);
        }

        updateDisplayLists();
    }

    /**
     * The tap cycle on the fourth column depends on dataType. For VOLUME_TURNOVER, tap 1 sorts by
     * VOLUME, tap 2 by TURNOVER, and tap 3 restores source order and clears the highlight.
     * P_E_YIELD cycles P_E, YIELD, off. PREMIUM_NAV has only NAV and then off. CHG_PCT_CHG ignores
     * taps.
     */
    private void onDataTypeClick(View view) {
        switch (dataType) {
            case VOLUME_TURNOVER:
                // A column that is not selected starts its cycle afresh: clearing sortField makes
                // the first branch below run.
                if (!view.isSelected()) {
                    setSortField(SortField.NONE);
                }
                view.setSelected(true);

                if (sortField == SortField.NONE) {
                    setSortField(SortField.VOLUME);
                    applySort(SortField.VOLUME);
                } else if (sortField == SortField.VOLUME) {
                    setSortField(SortField.TURNOVER);
                    applySort(SortField.TURNOVER);
                } else {
                    // Rebuilding the display lists from the untouched source lists is what undoes
                    // the sort.
                    updateDisplayLists();
                    setSortField(SortField.NONE);
                    view.setSelected(false);
                }
                break;
            case P_E_YIELD:
                if (!view.isSelected()) {
                    setSortField(SortField.NONE);
                }
                view.setSelected(true);

                if (sortField == SortField.NONE) {
                    setSortField(SortField.P_E);
                    applySort(SortField.P_E);
                } else if (sortField == SortField.P_E) {
                    setSortField(SortField.YIELD);
                    applySort(SortField.YIELD);
                } else {
                    updateDisplayLists();
                    setSortField(SortField.NONE);
                    view.setSelected(false);
                }
                break;
            case PREMIUM_NAV:
                if (!view.isSelected()) {
                    setSortField(SortField.NONE);
                }
                view.setSelected(true);

                if (sortField == SortField.NONE) {
                    setSortField(SortField.NAV);
                    applySort(SortField.NAV);
                } else {
                    updateDisplayLists();
                    setSortField(SortField.NONE);
                    view.setSelected(false);
                }
                break;
            case CHG_PCT_CHG:
                break;
        }
    }

    /**
     * A two-state toggle on column 1. One tap sorts by STOCK_CODE; the next tap rebuilds the lists
     * in source order and deselects the column.
     */
    private void onStockCodeClick(View view) {
        if (!view.isSelected()) {
            setSortField(SortField.NONE);
        }
        view.setSelected(true);

        if (sortField == SortField.NONE) {
            setSortField(SortField.STOCK_CODE);
            applySort(SortField.STOCK_CODE);
        } else {
            updateDisplayLists();
            setSortField(SortField.NONE);
            view.setSelected(false);
        }
    }

    /**
     * Column 2 sorts only while PREMIUM_NAV is shown. For any other data type the tap returns at
     * once and leaves the selection state as it is.
     */
    private void onPremiumClick(View view) {
        if (dataType != DataType.PREMIUM_NAV) return;

        if (!view.isSelected()) {
            setSortField(SortField.NONE);
        }
        view.setSelected(true);

        if (sortField == SortField.NONE) {
            setSortField(SortField.PREMIUM);
            applySort(SortField.PREMIUM);
        } else {
            updateDisplayLists();
            setSortField(SortField.NONE);
            view.setSelected(false);
        }
    }

    /**
     * Column 3 is visible in non-compact mode and in compact CHG_PCT_CHG mode (see setDataType).
     * That is where this three-step cycle can be reached.
     */
    private void onChangeClick(View view) {
        if (!view.isSelected()) {
            setSortField(SortField.NONE);
        }
        view.setSelected(true);

        if (sortField == SortField.NONE) {
            // First tap: sort by change
            setSortField(SortField.CHANGE);
            applySort(SortField.CHANGE);
        } else if (sortField == SortField.CHANGE) {
            // Second tap: sort by percentage change
            setSortField(SortField.PCT_CHANGE);
            applySort(SortField.PCT_CHANGE);
        } else {
            // Third tap: reset to original
            updateDisplayLists();
            setSortField(SortField.NONE);
            view.setSelected(false);
        }
    }

    /**
     * Bound to imageViewEmptyPortfolioLabel in bindListeners. It smooth-scrolls the list back to
     * its first row.
     */
    private void onScrollTopClick(View view) {
        binding.recyclerViewWatchList.smoothScrollToPosition(0);
    }

    /**
     * Passes the three source lists to the next page as serializables. Any page type other than
     * 115 opens 114 here, while event 20 opens nothing for types other than 115 and 116.
     */
    private void onOpenListClick(View view) {

        MainActivity mainActivity = (MainActivity) getActivity();

        // Prepare result
        Bundle bundle = new Bundle();
        bundle.putSerializable("hk_list", hkStocks);
        bundle.putSerializable("cn_list", cnStocks);
        bundle.putSerializable("us_list", usStocks);

        // Page 115 opens page 113, and page 116 opens 114, as event 20 does.
        if(pageType == 115) {
            mainActivity.openPageWithBundle(113, bundle);
        } else {
            mainActivity.openPageWithBundle(114, bundle);
        }
    }

    /**
     * The pull-to-refresh header is closed first, whatever the status. On the first success, items
     * are sorted by market, the HK and SH/SZ codes go to chartController, the data is merged,
     * display lists are built and the VIP timer starts. Later successes only merge and reload the
     * chart codes.
     */
    private void onLoadResult(Resource<ArrayList<QuoteItem>> resource) {
        binding.pullToRefreshFrame.refreshComplete();
        if (resource.status == Resource.Status.SUCCESS) {

            // For page 115 the source lists start empty and are filled from this first result. For
            // page 116, onResume has already filled them with code-only placeholders, so only the
            // merge below fills them.
            if (firstLoad) {
                // Split by market from API result
                ArrayList<String> codes = new ArrayList<>();
                // Markets are compared ignoring case, and SH and SZ both go to the CN list. An
                // item with any other market name is not stored and sends no chart code.
                for (QuoteItem item : resource.data) {
                    if (item.market.equalsIgnoreCase("HK")) {

                        if (pageType == 115){
                            hkStocks.add(item);

                            if (hkStocks.size() > 0) {
                                for (int i = 0; i < marketsWithData.size(); i++) {
                                    if (!(marketsWithData.contains("HK"))) {
                                        marketsWithData.add("HK");
                                        break;
                                    }
                                }
                            }
                        }
                        // Only HK and SH/SZ codes reach chartController; US codes never do.
                        codes.add(item.code);
                    }
                    if (item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {
                        if (pageType == 115){
                            cnStocks.add(item);

                            if (cnStocks.size() > 0) {
                                for (int i = 0; i < marketsWithData.size(); i++) {
                                    if (!(marketsWithData.contains("CN"))) {
                                        marketsWithData.add("CN");
                                        break;
                                    }
                                }
                            }

                        }
                        codes.add(item.code);
                    }
                    if (item.market.equalsIgnoreCase("US")) {

                        // A stored US entry with the same code takes the fetched name. For page
                        // 116 that entry is a placeholder, and mergeQuoteData later copies this
                        // name back onto the fetched item.
                        for (QuoteItem us : usStocks) {
                            if (us.code.equalsIgnoreCase(item.code)) {
                                us.name = item.name;
                                break;
                            }
                        }

                        if (pageType == 115){
                            usStocks.add(item);

                            if (usStocks.size() > 0) {
                                for (int i = 0; i < marketsWithData.size(); i++) {
                                    if (!(marketsWithData.contains("US"))) {
                                        marketsWithData.add("US");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                chartController.loadCodes(codes);

                // Replace stored items with the fetched quotes
                mergeQuoteData(resource.data);

                // Build per-tab display lists
                updateDisplayLists();

                // Build the ALL combined list from per-tab display lists
                allDisplay.addAll(hkDisplay);
                allDisplay.addAll(cnDisplay);
                allDisplay.addAll(usDisplay);

                // Cleared only after a success, so a failed first request leaves onResume free to
                // rebuild the lists and request again on the next resume.
                firstLoad = false;

                // The timer's first start. Later starts happen in onResume, since firstLoad is
                // still true on the first resume.
                if(vipAccess){
                    refreshHandler.postDelayed(refreshRunnable, 3000);
                }
            } else {
                // Replace stored items with the fetched quotes
                mergeQuoteData(resource.data);

                // Later results (pull, scroll or timer) keep list order and only update matching
                // entries. The chart code list is rebuilt from this result alone, so it can be
                // narrower than the full watchlist.
                ArrayList<String> codes = new ArrayList<>();
                for (QuoteItem item : resource.data) {
                    if (item.market.equalsIgnoreCase("HK")) {
                        codes.add(item.code);
                    }
                    if (item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {
                        codes.add(item.code);
                    }
                }
                chartController.loadCodes(codes);
            }
        }
        // A network error shows a failure dialog. Any other non-success status only closes the
        // refresh header.
        if (resource.status == Resource.Status.NETWORK_ERROR) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.network_error), false, null);
        }
    }

    /**
     * Tied to the view lifecycle owner. It is called last in bindListeners because onLoadResult
     * uses watchlistAdapter, which is created there.
     */
    private void observeData() {
        viewModel.quoteData.observe(getViewLifecycleOwner(), this::onLoadResult);
    }

    /**
     * Installs the custom header and a handler. A completed pull runs requestQuotes, which
     * requests every code, not only the visible rows.
     */
    public void setupPullToRefresh(){
        // 設置頭部文件
        View headerView = getLayoutInflater().inflate(R.layout.item_header_watchlist_pull_to_fresh, null);
        binding.pullToRefreshFrame.setHeaderView(headerView);

        binding.pullToRefreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                requestQuotes();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                // A pull is refused when the active tab has no loaded items, so an empty tab never
                // shows the refresh header.
                if(marketFilter == MarketFilter.ALL && hkStocks.isEmpty() && cnStocks.isEmpty() && usStocks.isEmpty()){
                    return false;
                }

                if(marketFilter == MarketFilter.HK && hkStocks.isEmpty()){
                    return false;
                }

                if(marketFilter == MarketFilter.CN && cnStocks.isEmpty()){
                    return false;
                }

                if(marketFilter == MarketFilter.US && usStocks.isEmpty()){
                    return false;
                }

                final boolean[] canRefresh = {false};

                // Otherwise a pull is allowed only when the first visible row is section 0,
                // position 0. Any exception from the layout-manager lookups leaves the answer
                // false.
                StickyHeaderLayoutManager layoutManager = (StickyHeaderLayoutManager) binding.recyclerViewWatchList.getLayoutManager();

                if (null != layoutManager) {

                    try {

                        if(layoutManager.getFirstVisibleHeaderViewHolder(true) != null) {
                            int firstVisibleSection = layoutManager.getFirstVisibleItemViewHolder(true).getSection();
                            int firstVisibleItemPosition = layoutManager.getFirstVisibleItemViewHolder(true).getPositionInSection();

                            if (firstVisibleSection == 0 && firstVisibleItemPosition == 0) {
                                canRefresh[0] = true;
                            }
                        }

                    }catch (Exception e){}
                }


                return canRefresh[0];
            }
        });
    }

    public void setupMarketFilters(){

        binding.textViewSelectMarketBtnAll.setOnClickListener(this::onAllClick);
        binding.textViewSelectMarketBtnHk.setOnClickListener(this::onHkClick);
        binding.textViewSelectMarketBtnCn.setOnClickListener(this::onCnClick);
        binding.textViewSelectMarketBtnUs.setOnClickListener(this::onUsClick);
    }

    /**
     * Columns 1 to 4 map to stock code, premium, change and the data-type pair.
     */
    public void setupSortButtons() {

        binding.layoutSortingDataColumn1.setOnClickListener(this::onStockCodeClick);
        binding.layoutSortingDataColumn2.setOnClickListener(this::onPremiumClick);
        binding.layoutSortingDataColumn3.setOnClickListener(this::onChangeClick);
        binding.layoutSortingDataColumn4.setOnClickListener(this::onDataTypeClick);
    }

    /**
     * Rebuilds all three code sets from the full code lists and asks the view model for quotes.
     * Each market's access level decides where its codes go, and refreshCodes becomes the full set
     * of level-3 codes for the timer.
     */
    public void requestQuotes() {

        primaryCodes.clear();
        secondaryCodes.clear();
        refreshCodes.clear();

        // Below level 3, only the first 20 HK codes are primary. With 25 codes, indices 0–19 go to
        // primary and 20–24 to secondary. At level 3, every HK code is primary and is also polled.
        for (int i = 0; i < hkCodes.size(); i++) {

            String code = Util.formatNumberNoGrouping(Math.abs(hkCodes.get(i)), 5, false);

            if(hkAccessLevel != 3){
                if(i < 20){
                    primaryCodes.add(code);
                }else{
                    secondaryCodes.add(code);
                }
            }else{
                primaryCodes.add(code);
                refreshCodes.add(code);
            }
        }

        // SH codes depend only on shAccessLevel. Below level 3 all of them are secondary, with no
        // 20-code allowance.
        for (int i = 0; i < shCodes.size(); i++) {

            String code = Util.formatNumberNoGrouping(Math.abs(shCodes.get(i)), 6, false);

            if(shAccessLevel != 3){
                secondaryCodes.add(code);
            }else{
                primaryCodes.add(code);
                refreshCodes.add(code);
            }
        }

        for (int i = 0; i < usCodes.size(); i++) {

            String code = usCodes.get(i);

            // Level 1 and every other level except 3 make a US code secondary. Only 3 makes it
            // primary and polled.
            switch (usAccessLevel){
                case 1:
                    secondaryCodes.add(code);
                    break;
                case 3:
                    primaryCodes.add(code);
                    refreshCodes.add(code);
                    break;
                default:
                    secondaryCodes.add(code);
                    break;
            }
        }

        // When any US code exists, the whole usCodes list is passed as well, whatever the level,
        // through loadQuotesWithCodes.
        if(!usCodes.isEmpty()){
            viewModel.loadQuotesWithCodes(primaryCodes, secondaryCodes, usCodes, memberId, extras.getIntExtra("language", 0));
        }else{
            viewModel.loadQuotes(primaryCodes, secondaryCodes, memberId, extras.getIntExtra("language", 0));
        }
    }

    /**
     * No PairedFlagIntent request is built for this page.
     */
    @Override
    protected PairedFlagIntent createRequest(int type){
        return null;
    }

    /**
     * The popup content view is inflated without a parent, and its list is wired up in
     * bindListeners. The page layout is inflated through data binding and its root returned.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle state){
        popupView = inflater.inflate(R.layout.popup_content_watchlist_list_view, null, false);
        popupListView = (ListView)popupView.findViewById(R.id.list_view);
        binding = (PortfolioBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_watchlist_cms, container, false);
        return binding.getRoot();
    }

    /**
     * Runs before bindListeners, which depends on viewModel, compactMode, popupAdapter and
     * chartController set here. The ViewModel is scoped to this fragment.
     */
    @Override
    protected void initViews(View view){
        viewModel = new ViewModelProvider(this).get(WatchlistViewModel.class);

        compactMode = !extras.getBooleanExtra("zoom", false); // true = compact, false = zoom
        pageType = extras.getIntegerArrayListExtra("page_stack").get(0);

        popupItems = new ArrayList<String>();
        popupAdapter = new PopupListAdapter(getActivity(), popupItems);

        // The refresh override redraws every row of the HK and CN sections; US sections are
        // skipped. It reads watchlistAdapter, which bindListeners creates.
        chartController = new ChartController(getActivity(), null){
            @Override
            public void refresh(){

                ArrayList<WatchlistAdapter.MarketSection> sections = watchlistAdapter.getSections();

                if (!sections.isEmpty()) {

                    for (int t = 0; t < sections.size(); t++) {

                        WatchlistAdapter.MarketSection section = sections.get(t);

                        if (section.market.equalsIgnoreCase("HK") || section.market.equalsIgnoreCase("CN")) {
                            ArrayList<QuoteItem> items = section.items;
                            if (!items.isEmpty()) {
                                for (int i = 0; i < items.size(); i++) {
                                    watchlistAdapter.notifySectionItemChanged(t, i);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Without a launch intent, the levels stay 0, memberId stays null and vipAccess stays false.
     * Every code is then requested without polling, and the timer never starts.
     */
    @Override
    protected void onPreCreateView(Bundle state){
        super.onPreCreateView(state);

        MainActivity activity = (MainActivity)getActivity();
        if(activity.hasLaunchIntent()){
            hkAccessLevel = activity.getUserSession().getIntExtra("access_level", 0);
            shAccessLevel = activity.getUserSession().getIntExtra("access_level_sh", 0);
            szAccessLevel = activity.getUserSession().getIntExtra("access_level_sz", 0);
            usAccessLevel = activity.getUserSession().getIntExtra("access_level_us", 0);
            memberId = activity.getUserSession().getStringExtra("member_id");

            if(hkAccessLevel == 3 || shAccessLevel == 3 || szAccessLevel == 3 || usAccessLevel ==3){
                vipAccess = true;
            }
        }
    }

    @Override
    public void onEventClick(int eventType, View view){

        // 10: data type popup, 54: zoom toggle, 20: add stocks
        switch(eventType){
            // The popup has three rows normally and four in compact mode, where CHG/CHG% comes
            // first. That is why onItemClick maps positions separately for each mode.
            case 10:
            {
                MainActivity mainActivity = (MainActivity) getActivity();

                popupItems.clear();

                if(!compactMode){
                    popupItems.addAll(Arrays.asList(getString(R.string.data_type_volume_turnover),
                            getString(R.string.data_type_pe_yield), getString(R.string.data_type_nav_update_premium)));
                }

                if(compactMode){
                    popupItems.addAll(Arrays.asList(getString(R.string.data_type_chg_chg_pct), getString(R.string.data_type_volume_turnover),
                            getString(R.string.data_type_pe_yield), getString(R.string.data_type_nav_update_premium)));
                }

                mainActivity.showListPopupByResId(view, R.string.popup_window_desp,  popupItems, this, selectedPosition);
            }
            break;
            // Toggles zoom and resets the data type and sort to suit it. Detaching the adapter and
            // layout manager, then attaching a new StickyHeaderLayoutManager, makes the list lay
            // out from scratch in the new mode.
            case 54:
            {
                compactMode = !compactMode;
                selectedPosition = 0;

                if(!compactMode){
                    setDataType(DataType.VOLUME_TURNOVER);
                }else{
                    setDataType(DataType.CHG_PCT_CHG);
                }

                setSortField(SortField.NONE);

                binding.recyclerViewWatchList.setAdapter(null);
                binding.recyclerViewWatchList.setLayoutManager(null);

                watchlistAdapter.setZoomMode(compactMode);
                binding.recyclerViewWatchList.setAdapter(watchlistAdapter);
                binding.recyclerViewWatchList.setLayoutManager(new StickyHeaderLayoutManager());

                watchlistAdapter.notifyAllSectionsDataSetChanged();
            }
            break;
            // Unlike onOpenListClick, this opens a page only for 115 and 116. The event is then
            // passed on to super.onReceiveEvent.
            case 20:
            {
                MainActivity mainActivity = (MainActivity) getActivity();

                // Prepare result
                Bundle bundle = new Bundle();
                bundle.putSerializable("hk_list", hkStocks);
                bundle.putSerializable("cn_list", cnStocks);
                bundle.putSerializable("us_list", usStocks);

                if(pageType == 115) {
                    mainActivity.openPageWithBundle(113, bundle);
                }

                if(pageType == 116) {
                    mainActivity.openPageWithBundle(114, bundle);
                }
            }
            super.onReceiveEvent(eventType);
            break;
            default:
                super.onReceiveEvent(eventType);
                break;
        }
    }

    /**
     * Wires the view after initViews in this order: empty-state text, popup list, chart start,
     * adapter and its row callbacks, list setup, initial headers and tab, and finally observation.
     * The adapter receives flags that are true for each market whose level is not 3.
     */
    @Override
    protected void bindListeners(View view){

        String hkMarketColor_2 = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_hk_label_2);
        String cnMarketColor_2 = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_cn_label_2);
        String usMarketColor_2 = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_us_label_2);
        String stringTemplate_2 = getString(R.string.cms_watchlist_portfolio_my_portfolio_empty_label_2);
        // The template is filled with the three market words, and the first occurrence of each
        // word is then coloured. A word that is not found (indexOf -1) is left plain.
        String watchlistEmptyLabel_2 = String.format(stringTemplate_2, hkMarketColor_2, cnMarketColor_2, usMarketColor_2);

        SpannableString spannableString = new SpannableString(watchlistEmptyLabel_2);

        int hkStartIndex = watchlistEmptyLabel_2.indexOf(hkMarketColor_2);
        if (hkStartIndex != -1) {
            int hkEndIndex = hkStartIndex + hkMarketColor_2.length();
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cms_watchlist_portfolio_my_portfolio_empty_label_hk_highlight_color)), hkStartIndex, hkEndIndex, 0);
        }

        int cnStartIndex = watchlistEmptyLabel_2.indexOf(cnMarketColor_2);
        if (cnStartIndex != -1) {
            int cnEndIndex = cnStartIndex + cnMarketColor_2.length();
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cms_watchlist_portfolio_my_portfolio_empty_label_cn_highlight_color)), cnStartIndex, cnEndIndex, 0);
        }

        int usStartIndex = watchlistEmptyLabel_2.indexOf(usMarketColor_2);
        if (usStartIndex != -1) {
            int usEndIndex = usStartIndex + usMarketColor_2.length();
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cms_watchlist_portfolio_my_portfolio_empty_label_us_highlight_color)), usStartIndex, usEndIndex, 0);
        }

        binding.textViewAllMarketEmptyLabel.setText(spannableString);

        popupListView.setAdapter(popupAdapter);
        popupListView.setOnItemClickListener(this);

        chartController.start();
        // The chart view manager is switched to immediate updates and flushed before the adapter
        // that uses chartController is built.
        chartController.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        chartController.getViewManager().flushViews();

        watchlistAdapter = new WatchlistAdapter(getContext(), compactMode, hkAccessLevel != 3, shAccessLevel != 3, usAccessLevel != 3, chartController);
        watchlistAdapter.setHasStableIds(true);
        watchlistAdapter.setZoomMode(compactMode);

        watchlistAdapter.setListener(new WatchlistAdapter.ItemListener() {
            // Does nothing in landscape. US items pass their string code. Other items parse the
            // code, mark SH/SZ as not HK, and negate SZ: "000001" on SZ becomes -1.
            @Override
            public void onShowBubble(View view, QuoteItem item) {

                // Check orientation
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // If in landscape mode, do nothing and return
                    return;
                }

                if(item.market.equalsIgnoreCase("US")){
                    Util.showWatchBubble(getActivity(), view, item.code);
                }else {
                    int stockCodeNumber = Integer.parseInt(item.code);
                    boolean isHK = item.market.equalsIgnoreCase("HK");

                    if(item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {
                        isHK = false;
                        if(item.market.equalsIgnoreCase("SZ")) {
                            stockCodeNumber = stockCodeNumber * -1;
                        }
                    }

                    Util.showTradeBubble(getActivity(), view, stockCodeNumber, isHK);
                }
            }

            // Each market opens its own page and records it in last_access_page. SZ codes are
            // negated as in onShowBubble; SH codes stay positive.
            @Override
            public void onRowClick(QuoteItem item) {

                if(item.market.equalsIgnoreCase("HK")){

                    Bundle bundle = new Bundle();
                    bundle.putInt("code", Integer.parseInt(item.code));
                    ((MainActivity)getActivity()).openPageWithBundle(0, bundle);
                    extras.putExtra("last_access_page", 0);
                }

                if(item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")){

                    Bundle bundle = new Bundle();
                    if(item.market.equalsIgnoreCase("SH")) {
                        bundle.putInt("code", Integer.parseInt(item.code));
                    }else{
                        bundle.putInt("code", Integer.parseInt(item.code) * -1);
                    }
                    ((MainActivity)getActivity()).openPageWithBundle(73, bundle);
                    extras.putExtra("last_access_page", 73);
                }

                if(item.market.equalsIgnoreCase("US")){

                    Bundle bundle = new Bundle();
                    bundle.putString("code", item.code);
                    ((MainActivity)getActivity()).openPageWithBundle(15, bundle);
                    extras.putExtra("last_access_page", 15);
                }
            }

            // US orders use market_position 5 and the string code. For SH/SZ, the code is
            // zero-padded to six digits and classified: SHA gives 1, SHB 2, SZA 3, SZB 4, and
            // anything else keeps 0. HK keeps 0. For example, code 1 is classified as "000001",
            // while the int sent stays 1.
            @Override
            public void onBuy(QuoteItem item) {

                Bundle bundle = new Bundle();

                if(item.market.equalsIgnoreCase("US")){

                    bundle.putInt("market_position", 5);
                    bundle.putString("code", item.code);
                    bundle.putBoolean("is_buy", true);
                    ((MainActivity)getActivity()).openPageWithBundle(503, bundle);

                }else {

                    int stockCode = Integer.parseInt(item.code);
                    boolean isHK = item.market.equalsIgnoreCase("HK");
                    int marketPosition = 0;

                    if(item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {

                        isHK = false;
                        marketPosition = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SHA ? 1: marketPosition;
                        marketPosition = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SHB ? 2: marketPosition;
                        marketPosition = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZA ? 3: marketPosition;
                        marketPosition = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZB ? 4: marketPosition;
                    }

                    bundle.putInt("market_position", marketPosition);
                    bundle.putInt("code", stockCode);
                    bundle.putBoolean("is_buy", true);
                    ((MainActivity)getActivity()).openPageWithBundle(503, bundle);
                }
            }

            // Same market_position mapping and page as onBuy, with is_buy false.
            @Override
            public void onSell(QuoteItem item) {

                Bundle bundle = new Bundle();

                if(item.market.equalsIgnoreCase("US")){

                    bundle.putInt("market_position", 5);
                    bundle.putString("code", item.code);
                    bundle.putBoolean("is_buy", false);
                    ((MainActivity)getActivity()).openPageWithBundle(503, bundle);

                }else {

                    int stockCode = Integer.parseInt(item.code);
                    boolean isHK = item.market.equalsIgnoreCase("HK");
                    int marketPosition = 0;

                    if(item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {

                        isHK = false;
                        marketPosition = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SHA ? 1: marketPosition;
                        marketPosition = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SHB ? 2: marketPosition;
                        marketPosition = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZA ? 3: marketPosition;
                        marketPosition = Util.getMarketType(String.format("%06d", Math.abs(stockCode))) == AppUrls.MarketCode.SZB ? 4: marketPosition;
                    }

                    bundle.putInt("market_position", marketPosition);
                    bundle.putInt("code", stockCode);
                    bundle.putBoolean("is_buy", false);
                    ((MainActivity)getActivity()).openPageWithBundle(503, bundle);
                }
            }

            @Override
            public void onShowInfo(View view) {
                Util.showInfoBubble(getActivity(), view);
            }
        });

        // Here the layout manager is set before the adapter; the zoom toggle in event 54 sets them
        // in the reverse order.
        binding.recyclerViewWatchList.setLayoutManager(new StickyHeaderLayoutManager());
        binding.recyclerViewWatchList.setAdapter(watchlistAdapter);

        binding.recyclerViewWatchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Drags and flings set userScrolled. Once scrolling stops, a single reload for the
            // rows on screen is posted to the handler.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        userScrolled = true;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:

                        // A reload runs only after a drag or fling has settled, never before the
                        // first successful load, and never while an earlier update is still
                        // queued. sectionUpdating is raised before posting and lowered once
                        // updateVisibleItems has returned.
                        if (userScrolled & !firstLoad & !sectionUpdating) {

                            sectionUpdating = true;
                            userScrolled = false;

                            new Handler().post(() -> {
                                updateVisibleItems(recyclerView);
                                sectionUpdating = false;
                            });

                        }
                        break;
                }

            }

            // Collects the on-screen rows plus one row on each side and requests them. Level-3
            // markets go to refreshCodes for the timer. Other rows go to primary when item.visible
            // is false and to secondary when it is true. Only primary and secondary are sent here.
            private void updateVisibleItems(RecyclerView recyclerView) {

                // Nothing is requested when the active tab has no loaded items.
                if(marketFilter == MarketFilter.ALL && hkStocks.isEmpty() && cnStocks.isEmpty() && usStocks.isEmpty()){
                    return;
                }

                if(marketFilter == MarketFilter.HK && hkStocks.isEmpty()){
                    return;
                }

                if(marketFilter == MarketFilter.CN && cnStocks.isEmpty()){
                    return;
                }

                if(marketFilter == MarketFilter.US && usStocks.isEmpty()){
                    return;
                }

                StickyHeaderLayoutManager layoutManager = (StickyHeaderLayoutManager) recyclerView.getLayoutManager();

                Util.logMessage(className, "LatestSearchAllShowList Size : " + allDisplay.size());

                // If no header is visible, the first row defaults to section 0, position 0. The
                // last row likewise defaults to 0, 0 when none is found.
                int firstVisibleSection = 0;
                int firstVisibleItemPosition = 0;
                if(layoutManager.getFirstVisibleHeaderViewHolder(true) != null) {

                    firstVisibleSection = layoutManager.getFirstVisibleItemViewHolder(true).getSection();
                    firstVisibleItemPosition = layoutManager.getFirstVisibleItemViewHolder(true).getPositionInSection();

                    Util.logMessage(className, "First Item section: " + firstVisibleSection);
                    Util.logMessage(className, "First Item position in section: " + firstVisibleItemPosition);
                }

                int lastVisibleSection = 0;
                int lastVisibleItemPosition = 0;
                if(layoutManager.getLastVisibleItemViewHolder(true) != null) {

                    lastVisibleSection = layoutManager.getLastVisibleItemViewHolder(true).getSection();
                    lastVisibleItemPosition = layoutManager.getLastVisibleItemViewHolder(true).getPositionInSection();

                    Util.logMessage(className, "Last Item section: " + lastVisibleSection);
                    Util.logMessage(className, "Last Item position in section: " + lastVisibleItemPosition);
                }

                // Clearing all three sets means that from now on the timer polls only the level-3
                // codes found in this pass.
                primaryCodes.clear();
                secondaryCodes.clear();
                refreshCodes.clear();

                // Example: first row at section 0, position 4; last row at section 1, position 2.
                // Section 0 is read from index 3 to its end. Section 1 is read from 0 through 2,
                // because the end becomes 3 and the loop is exclusive.
                if(firstVisibleSection != lastVisibleSection){

                    boolean canRefresh = false;

                    for (int t = firstVisibleSection; t <= lastVisibleSection; t++) {

                        ArrayList<QuoteItem> items = watchlistAdapter.getItemsAt(t);

                        if (t == firstVisibleSection) {

                            if (firstVisibleItemPosition - 1 >= 0) {
                                firstVisibleItemPosition = firstVisibleItemPosition - 1;  // Include previous item
                            }

                            for (int i = firstVisibleItemPosition; i < items.size(); i++) {

                                QuoteItem item = items.get(i);

                                if(item.market.equalsIgnoreCase("HK")) {
                                    canRefresh = hkAccessLevel == 3;
                                }

                                if(item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {
                                    canRefresh = shAccessLevel == 3 || szAccessLevel == 3;
                                }

                                if(item.market.equalsIgnoreCase("US")) {
                                    canRefresh = usAccessLevel == 3;
                                }

                                if (!canRefresh) {

                                    if(item.visible){
                                        secondaryCodes.add(item.code);
                                    }else{
                                        primaryCodes.add(item.code);
                                    }
                                } else {
                                    refreshCodes.add(item.code);
                                }
                            }

                        }

                        // Sections strictly between the first and last visible ones are taken
                        // whole.
                        if (t != firstVisibleSection && t != lastVisibleSection) {

                            for (int i = 0; i < items.size(); i++) {

                                QuoteItem item = items.get(i);

                                if(item.market.equalsIgnoreCase("HK")) {
                                    canRefresh = hkAccessLevel == 3;
                                }

                                if(item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {
                                    canRefresh = shAccessLevel == 3 || szAccessLevel == 3;
                                }

                                if(item.market.equalsIgnoreCase("US")) {
                                    canRefresh = usAccessLevel == 3;
                                }

                                if (!canRefresh) {

                                    if(item.visible){
                                        secondaryCodes.add(item.code);
                                    }else{
                                        primaryCodes.add(item.code);
                                    }
                                } else {
                                    refreshCodes.add(item.code);
                                }
                            }
                        }

                        if (t == lastVisibleSection) {

                            // The bound uses <= size, so the widened end can equal the size, and
                            // the exclusive loop below still stops at the last item.
                            if (lastVisibleItemPosition + 1 <= items.size()) {
                                lastVisibleItemPosition = lastVisibleItemPosition + 1;  // Include next item
                            }

                            for (int i = 0; i < lastVisibleItemPosition; i++) {

                                QuoteItem item = items.get(i);

                                if(item.market.equalsIgnoreCase("HK")) {
                                    canRefresh = hkAccessLevel == 3;
                                }

                                if(item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {
                                    canRefresh = shAccessLevel == 3 || szAccessLevel == 3;
                                }

                                if(item.market.equalsIgnoreCase("US")) {
                                    canRefresh = usAccessLevel == 3;
                                }

                                if (!canRefresh) {

                                    if(item.visible){
                                        secondaryCodes.add(item.code);
                                    }else{
                                        primaryCodes.add(item.code);
                                    }
                                } else {
                                    refreshCodes.add(item.code);
                                }
                            }

                        }
                    }
                }

                // Within one section, a first position of 3 and last of 7 in a 20-item section
                // become 2 and 8, so items 2 through 7 are read. When the first position is 0, the
                // start stays at 0.
                if(firstVisibleSection == lastVisibleSection){

                    ArrayList<QuoteItem> items = watchlistAdapter.getItemsAt(firstVisibleSection);

                    if(firstVisibleItemPosition - 1 >= 0){
                        firstVisibleItemPosition = firstVisibleItemPosition - 1;  // Include previous item
                    }

                    if(lastVisibleItemPosition + 1 <= items.size()){
                        lastVisibleItemPosition = lastVisibleItemPosition + 1;  // Include next item
                    }

                    boolean canRefresh = false;
                    for (int i = firstVisibleItemPosition; i < lastVisibleItemPosition; i++) {

                        QuoteItem item = items.get(i);

                        if(item.market.equalsIgnoreCase("HK")) {
                            canRefresh = hkAccessLevel == 3;
                        }

                        if(item.market.equalsIgnoreCase("SH") || item.market.equalsIgnoreCase("SZ")) {
                            canRefresh = shAccessLevel == 3 || szAccessLevel == 3;
                        }

                        if(item.market.equalsIgnoreCase("US")) {
                            canRefresh = usAccessLevel == 3;
                        }

                        if (!canRefresh) {
                            if(item.visible){
                                secondaryCodes.add(item.code);
                            }else{
                                primaryCodes.add(item.code);
                            }
                        } else {
                            refreshCodes.add(item.code);
                        }
                    }
                }

                // refreshCodes is not sent here; it only changes what refreshRunnable polls next.
                viewModel.loadQuotes(primaryCodes, secondaryCodes, memberId, extras.getIntExtra("language", 0));
                sectionUpdating = false;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
        });

        // Turns off change animations, so the many per-row notifySectionItemChanged calls from
        // quote merges redraw rows in place.
        RecyclerView.ItemAnimator itemAnimator = binding.recyclerViewWatchList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        binding.imageViewEmptyPortfolioLabel.setOnClickListener(this::onScrollTopClick);
        binding.layoutPortfolioAddBtnContainer.setOnClickListener(this::onOpenListClick);

        // The initial data type and tab are applied before observation starts, so headers and tab
        // highlights are ready when the first result arrives.
        setupPullToRefresh();
        setupMarketFilters();
        setupSortButtons();
        setDataType(dataType);
        setMarketFilter(marketFilter);
        observeData();
    }

    /**
     * Recompute display lists from the original lists based on current filter state.
     */
    public void updateDisplayLists() {
        // Fresh copies each time, so sorting never reorders the source lists and any earlier sort
        // is dropped.
        hkDisplay = new ArrayList<>(hkStocks);
        cnDisplay = new ArrayList<>(cnStocks);
        usDisplay = new ArrayList<>(usStocks);

        // Markets outside the filter are passed as null; marketsWithData is passed whatever the
        // filter.
        switch (marketFilter) {
            case ALL:
                watchlistAdapter.setData(marketsWithData, hkDisplay, cnDisplay, usDisplay);
                break;
            case HK:
                watchlistAdapter.setData(marketsWithData, hkDisplay, null, null);
                break;
            case CN:
                watchlistAdapter.setData(marketsWithData, null, cnDisplay, null);
                break;
            case US:
                watchlistAdapter.setData(marketsWithData, null, null, usDisplay);
                break;
        }
    }

    /**
     * Show / hide sort buttons based on the data type.
     */
    public void setDataType(DataType type) {

        // Stores the type, then shows the header columns and labels that match it. The layout
        // differs between compact and non-compact mode.
        dataType = type;

        // Non-compact: columns 3 and 4 stay visible, and each label pair follows the type. The
        // yield label is set twice and the later line decides, so it shows for every type except
        // PREMIUM_NAV.
        if(!compactMode) {

            binding.layoutSortingDataColumn3.setVisibility(View.VISIBLE);
            binding.layoutSortingDataColumn4.setVisibility(View.VISIBLE);

            binding.textViewHeaderTurnoverLabel.setVisibility(type == DataType.VOLUME_TURNOVER ? View.VISIBLE : View.GONE);
            binding.textViewHeaderVolumeLabel.setVisibility(type == DataType.VOLUME_TURNOVER ? View.VISIBLE : View.GONE);

            binding.textViewHeaderLowHighLabel.setVisibility(type == DataType.P_E_YIELD ? View.VISIBLE : View.GONE);
            binding.textViewHeaderYieldLabel.setVisibility(type == DataType.P_E_YIELD ? View.VISIBLE : View.GONE);

            binding.textViewHeaderPremiumLabel.setVisibility(type == DataType.PREMIUM_NAV ? View.VISIBLE : View.GONE);
            binding.textViewHeaderNavLabel.setVisibility(type == DataType.PREMIUM_NAV ? View.VISIBLE : View.GONE);

            binding.textViewHeaderYieldLabel.setVisibility(type == DataType.PREMIUM_NAV ? View.GONE : View.VISIBLE);
        }else{

            // Compact: column 3 shows only for CHG_PCT_CHG, and column 4 is hidden there, so the
            // change column and the data-type column never appear together.
            switch (type) {
                case VOLUME_TURNOVER:
                    binding.layoutSortingDataColumn3.setVisibility(View.GONE);
                    binding.layoutSortingDataColumn4.setVisibility(View.VISIBLE);

                    binding.textViewHeaderTurnoverLabel.setVisibility(View.VISIBLE);
                    binding.textViewHeaderVolumeLabel.setVisibility(View.VISIBLE);

                    binding.textViewHeaderLowHighLabel.setVisibility(View.GONE);
                    binding.textViewHeaderYieldLabel.setVisibility(View.GONE);

                    binding.textViewHeaderPremiumLabel.setVisibility(View.GONE);
                    binding.textViewHeaderNavLabel.setVisibility(View.GONE);

                    binding.textViewHeaderYieldLabel.setVisibility(View.VISIBLE);
                    break;
                case P_E_YIELD:
                    binding.layoutSortingDataColumn3.setVisibility(View.GONE);
                    binding.layoutSortingDataColumn4.setVisibility(View.VISIBLE);

                    binding.textViewHeaderTurnoverLabel.setVisibility(View.GONE);
                    binding.textViewHeaderVolumeLabel.setVisibility(View.GONE);

                    binding.textViewHeaderLowHighLabel.setVisibility(View.VISIBLE);
                    binding.textViewHeaderYieldLabel.setVisibility(View.VISIBLE);

                    binding.textViewHeaderPremiumLabel.setVisibility(View.GONE);
                    binding.textViewHeaderNavLabel.setVisibility(View.GONE);

                    binding.textViewHeaderYieldLabel.setVisibility(View.VISIBLE);
                    break;
                case PREMIUM_NAV:
                    binding.layoutSortingDataColumn3.setVisibility(View.GONE);
                    binding.layoutSortingDataColumn4.setVisibility(View.VISIBLE);

                    binding.textViewHeaderTurnoverLabel.setVisibility(View.GONE);
                    binding.textViewHeaderVolumeLabel.setVisibility(View.GONE);

                    binding.textViewHeaderLowHighLabel.setVisibility(View.GONE);
                    binding.textViewHeaderYieldLabel.setVisibility(View.GONE);

                    binding.textViewHeaderPremiumLabel.setVisibility(View.VISIBLE);
                    binding.textViewHeaderNavLabel.setVisibility(View.VISIBLE);

                    binding.textViewHeaderYieldLabel.setVisibility(View.GONE);
                    break;
                // Only some labels are touched in this case, so the other header labels keep
                // whatever the previous type set.
                case CHG_PCT_CHG:
                    binding.layoutSortingDataColumn3.setVisibility(View.VISIBLE);
                    binding.textViewHeaderYieldLabel.setVisibility(View.VISIBLE);
                    binding.textViewHeaderPremiumLabel.setVisibility(View.GONE);
                    binding.layoutSortingDataColumn4.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Select the active market tab.
     */
    public void setMarketFilter(MarketFilter filter) {
        // Changes only the state and the tab highlights. Callers such as onHkClick run
        // updateDisplayLists themselves to show the new tab.
        marketFilter = filter;
        binding.textViewSelectMarketBtnAll.setSelected(filter == MarketFilter.ALL);
        binding.textViewSelectMarketBtnHk.setSelected(filter == MarketFilter.HK);
        binding.textViewSelectMarketBtnCn.setSelected(filter == MarketFilter.CN);
        binding.textViewSelectMarketBtnUs.setSelected(filter == MarketFilter.US);
    }

    /**
     * Highlight the active sort column header.
     */
    public void setSortField(SortField field) {
        // Sets only the flag and the header highlights; applySort and updateDisplayLists do the
        // actual reordering.
        sortField = field;

        binding.textViewHeaderChangeLabel.setSelected(field == SortField.CHANGE);
        binding.textViewHeaderPctChangeLabel.setSelected(field == SortField.PCT_CHANGE);

        binding.textViewHeaderTurnoverLabel.setSelected(field == SortField.TURNOVER);
        binding.textViewHeaderVolumeLabel.setSelected(field == SortField.VOLUME);

        binding.textViewHeaderPremiumLabel.setSelected(field == SortField.PREMIUM);
        binding.textViewHeaderNavLabel.setSelected(field == SortField.NAV);
        binding.textViewHeaderStockCodeLabel.setSelected(field == SortField.STOCK_CODE);
        binding.textViewHeaderLowHighLabel.setSelected(field == SortField.P_E);
        binding.textViewHeaderYieldLabel.setSelected(field == SortField.YIELD);
    }

    /**
     * Sort the display lists for the active market filter, then refresh the adapter.
     */
    public void applySort(SortField sort) {
        // For ALL, each market is sorted on its own, so rows stay grouped by market.
        switch (marketFilter) {
            case ALL:
                viewModel.sortList(sort, hkDisplay);
                viewModel.sortList(sort, cnDisplay);
                viewModel.sortList(sort, usDisplay);
                break;
            case HK:
                viewModel.sortList(sort, hkDisplay);
                break;
            case CN:
                viewModel.sortList(sort, cnDisplay);
                break;
            case US:
                viewModel.sortList(sort, usDisplay);
                break;
        }
        watchlistAdapter.notifyAllSectionsDataSetChanged();
    }

    /**
     * Replaces stored items with matching fetched quotes and marks the price trend
     * of each item shown in the adapter's sections.
     */
    public void mergeQuoteData(ArrayList<QuoteItem> resource) {

        // First replaces stored entries with fetched items matched by code, ignoring case. It then
        // sets the trend of each row the adapter shows and notifies only the rows that matched.
        Util.logMessage(className, "updateStockItemData resource size : " + resource.size());

        // hkStocks
        for (int i = 0; i < hkStocks.size(); i++) {
            // Each stored entry is swapped for the first fetched item with the same code. Entries
            // with no match keep their old object.
            QuoteItem hkItem = hkStocks.get(i);

            for (QuoteItem item : resource) {
                if (hkItem.code.equalsIgnoreCase(item.code)) {

                    hkStocks.set(i, item);
                    break;
                }
            }
        }

        // cnStocks
        for (int i = 0; i < cnStocks.size(); i++) {
            QuoteItem cnItem = cnStocks.get(i);

            for (QuoteItem item : resource) {
                if (cnItem.code.equalsIgnoreCase(item.code)) {

                    cnStocks.set(i, item);
                    break;
                }
            }
        }

        // usStocks
        for (int i = 0; i < usStocks.size(); i++) {
            QuoteItem usItem = usStocks.get(i);

            for (QuoteItem item : resource) {
                if (usItem.code.equalsIgnoreCase(item.code)) {

                    // The stored name wins over the fetched one. For page 116, onLoadResult's
                    // first pass has already put the fetched name on the stored placeholder.
                    item.name = usItem.name;
                    usStocks.set(i, item);
                    break;
                }
            }
        }

        // The trend is measured against the row currently shown, not against the source lists just
        // updated. Shown lastPrice 10.0 with fetched 10.5 gives UP, 9.8 gives DOWN, and an equal
        // price gives NONE.
        ArrayList<WatchlistAdapter.MarketSection> sections = watchlistAdapter.getSections();
        if (!sections.isEmpty()) {

            for (int t = 0; t < sections.size(); t++) {

                ArrayList<QuoteItem> items = sections.get(t).items;

                if (!items.isEmpty()) {
                    for (int i = 0; i < items.size(); i++) {

                        QuoteItem origItem = items.get(i);

                        for (QuoteItem item : resource) {

                            if (item.code.equalsIgnoreCase(origItem.code)) {

                                // Trend against the price currently shown
                                if(item.lastPrice > origItem.lastPrice){
                                    item.trend = QuoteItem.Trend.UP;
                                }else if (item.lastPrice < origItem.lastPrice){
                                    item.trend = QuoteItem.Trend.DOWN;
                                }else{
                                    item.trend = QuoteItem.Trend.NONE;
                                }

                                items.set(i, item);
                                watchlistAdapter.notifySectionItemChanged(t, i);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dismisses the popup and remembers the row for the next popup, then sets the data type on
     * both the headers and the adapter. sortField and the header highlights are left unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.dismissPopup();
        selectedPosition = position;

        if(!compactMode) {
            switch (position) {
                case 0: // Vol./Turnover
                    setDataType(DataType.VOLUME_TURNOVER);
                    watchlistAdapter.setSortType(DataType.VOLUME_TURNOVER);
                    break;
                case 1: // P/E & Yield
                    setDataType(DataType.P_E_YIELD);
                    watchlistAdapter.setSortType(DataType.P_E_YIELD);
                    break;
                case 2: // NAV & Prem.
                    setDataType(DataType.PREMIUM_NAV);
                    watchlistAdapter.setSortType(DataType.PREMIUM_NAV);
                    break;
            }
        }

        if(compactMode) {
            switch (position) {
                case 0: // CHG, CHG, %
                    setDataType(DataType.CHG_PCT_CHG);
                    watchlistAdapter.setSortType(DataType.CHG_PCT_CHG);
                    break;
                case 1: // Vol./Turnover
                    setDataType(DataType.VOLUME_TURNOVER);
                    watchlistAdapter.setSortType(DataType.VOLUME_TURNOVER);
                    break;
                case 2: // P/E & Yield
                    setDataType(DataType.P_E_YIELD);
                    watchlistAdapter.setSortType(DataType.P_E_YIELD);
                    break;
                case 3: // NAV & Prem.
                    setDataType(DataType.PREMIUM_NAV);
                    watchlistAdapter.setSortType(DataType.PREMIUM_NAV);
                    break;
            }
        }




    }


    /**
     * Returning false leaves long presses unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id){
        return false;
    }

    /**
     * Stops chart updates and, when vipAccess is set, removes the pending poll, so no quotes are
     * requested while the page is paused.
     */
    @Override
    public void onPause(){
        super.onPause();

        if(chartController != null && chartController.isRunning()){
            chartController.stop();
        }

        if(vipAccess){
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Any non-portrait orientation forces non-compact mode with selection mode on. Portrait
        // returns to the mode given by the zoom extra.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            compactMode = false;
            watchlistAdapter.setZoomMode(false);
            watchlistAdapter.setSelectionMode(true);
        }else {
            compactMode = !extras.getBooleanExtra("zoom", false);
            watchlistAdapter.setZoomMode(!extras.getBooleanExtra("zoom", false));
            watchlistAdapter.setSelectionMode(false);
        }

        // Restarts polling on later resumes, pairing with the removal in onPause.
        if(!firstLoad & vipAccess) {
            refreshHandler.postDelayed(refreshRunnable, 3000);
        }

        if(chartController != null && !chartController.isRunning()){
            chartController.start();
        }


        // Code lists are built only until the first successful load. Resuming before then repeats
        // this branch and the request.
        if(firstLoad){
            switch (pageType){
                case 115:
                {
                    // Codes from the latest_search extras are appended without duplicates, so
                    // repeating this branch adds nothing twice. The stock lists stay empty until
                    // onLoadResult fills them.
                    marketsWithData = viewModel.getWatchlistMarkets();

                    ArrayList<Integer> search = extras.getIntegerArrayListExtra("latest_search");
                    ArrayList<Integer> searchSh = extras.getIntegerArrayListExtra("latest_search_sh");
                    ArrayList<String> searchUs = extras.getStringArrayListExtra("latest_search_us");
                    if (search != null) {
                        for (int i = 0; i < search.size(); i++) {
                            if (!hkCodes.contains(search.get(i))) {
                                hkCodes.add(search.get(i));
                            }
                        }
                    }

                    if (searchSh != null) {
                        for (int i = 0; i < searchSh.size(); i++) {
                            if (!shCodes.contains(searchSh.get(i))) {
                                shCodes.add(searchSh.get(i));
                            }
                        }
                    }

                    if (searchUs != null) {
                        for (int i = 0; i < searchUs.size(); i++) {
                            if (!usCodes.contains(searchUs.get(i))) {
                                usCodes.add(searchUs.get(i));
                            }
                        }
                    }

                    if(hkCodes.isEmpty() && shCodes.isEmpty() && usCodes.isEmpty()) {
                        binding.textViewHeaderPeLabel.setText(getString(R.string.cms_watchlist_empty_all_label));
                        binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.VISIBLE);
                    } else {
                        binding.layoutPortfolioMarketEmptyContainer.setVisibility(View.GONE);
                        requestQuotes();
                    }

                }
                break;
                case 116:
                {
                    // Everything is cleared first, so a repeated resume before the first success
                    // rebuilds the lists instead of appending. Each code becomes a placeholder
                    // QuoteItem holding only its formatted code, which mergeQuoteData later
                    // replaces.
                    marketsWithData = viewModel.getMyPortfolioMarkets();

                    hkCodes.clear();
                    shCodes.clear();
                    usCodes.clear();
                    hkStocks.clear();
                    cnStocks.clear();
                    usStocks.clear();

                    Intent hkIntent = viewModel.getHkPortfolioIntent();
                    Intent cnIntent = viewModel.getCnPortfolioIntent();
                    Intent usIntent = viewModel.getUsPortfolioIntent();

                    if (hkIntent.getIntegerArrayListExtra("my_portfolio_list") != null) {
                        hkCodes.addAll(new ArrayList(hkIntent.getIntegerArrayListExtra("my_portfolio_list")));
                        for (Integer code : hkCodes) {
                            QuoteItem quoteItem = new QuoteItem();
                            quoteItem.code = Util.formatNumberNoGrouping(code, 5, false);
                            hkStocks.add(quoteItem);
                        }

                        if (hkStocks.size() > 0) {
                            for (int i = 0; i < marketsWithData.size(); i++) {
                                if (!(marketsWithData.contains("HK"))) {
                                    marketsWithData.add("HK");
                                    break;
                                }
                            }
                        }
                    }

                    if (cnIntent.getIntegerArrayListExtra("my_portfolio_list") != null) {
                        ArrayList<Integer> cnListTemp = cnIntent.getIntegerArrayListExtra("my_portfolio_list");
                        if (cnListTemp != null) {
                            for (int t = 0; t < cnListTemp.size(); t++) {

                                Integer cnCode = cnListTemp.get(t);
                                // Negative CN codes are made positive, so -1 becomes 1 before it
                                // is stored and requested.
                                if (cnCode < 0) {
                                    cnCode = cnCode * -1;
                                }

                                shCodes.add(cnCode);
                            }
                        }

                        for (Integer code : shCodes) {
                            QuoteItem quoteItem = new QuoteItem();
                            quoteItem.code = Util.formatNumberNoGrouping(code, 6, false);
                            cnStocks.add(quoteItem);
                        }

                        if (cnStocks.size() > 0) {
                            for (int i = 0; i < marketsWithData.size(); i++) {
                                if (!(marketsWithData.contains("CN"))) {
                                    marketsWithData.add("CN");
                                    break;
                                }
                            }
                        }
                    }

                    if (usIntent.getStringArrayListExtra("my_portfolio_list") != null) {
                        usCodes.addAll(new ArrayList(usIntent.getStringArrayListExtra("my_portfolio_list")));
                        for (String code : usCodes) {
                            QuoteItem quoteItem = new QuoteItem();
                            quoteItem.code = code;
                            usStocks.add(quoteItem);
                        }

                        if (usStocks.size() > 0) {
                            for (int i = 0; i < marketsWithData.size(); i++) {
                                if (!(marketsWithData.contains("US"))) {
                                    marketsWithData.add("US");
                                    break;
                                }
                            }
                        }
                    }

                    if (hkCodes.isEmpty() && shCodes.isEmpty() && usCodes.isEmpty()) {

                        // The empty-portfolio image is picked from language extra 0, 1 or 2. Any
                        // other value leaves the background unchanged.
                        switch (extras.getIntExtra("language", 0)) {
                            case 0:
                                binding.imageViewJumpToTop.setBackgroundResource(R.drawable.cms_watch_list_emtpy_portfolio_en);
                                break;
                            case 1:
                                binding.imageViewJumpToTop.setBackgroundResource(R.drawable.cms_watch_list_emtpy_portfolio_sc);
                                break;
                            case 2:
                                binding.imageViewJumpToTop.setBackgroundResource(R.drawable.cms_watch_list_empty_portfolio_tc);
                                break;
                        }

                        binding.layoutPortfolioAllMarketEmptyContainer.setVisibility(View.VISIBLE);
                    } else {

                        binding.layoutPortfolioAllMarketEmptyContainer.setVisibility(View.GONE);
                        requestQuotes();
                    }
                }
                break;
            }
        }
    }
}
