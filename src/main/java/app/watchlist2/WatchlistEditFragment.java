/*
 * Screen for editing a stored stock list grouped by market. It can select, delete, reorder
 * sections and rows, add stocks through a search dialog, and save. The first page_stack entry sets
 * mode: 114 saves to the grouped my-portfolio store and 113 to the latest-search store. onResume
 * copies the argument lists in once and fills the adapter. The save event writes each market's
 * codes and the market order locally, then syncWatchlist sends the codes through the view model
 * when the user is logged in. bindListeners uses the touchHelper built in initViews, and onResume
 * needs the adapter that bindListeners creates.
 */
package app.watchlist2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import app.fragment.BaseFragment;

import app.databinding.stock.WatchListEditBinding;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.quote.QuoteItem;
import app.watchlist3.WatchlistSearchDialog;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;

import java.util.ArrayList;

public class WatchlistEditFragment extends BaseFragment {
    private WatchListEditBinding binding;
    private WatchlistViewModel viewModel;
    /**
     * First page_stack entry. 113 and 114 select the storage that save writes to, and 114 also
     * marks the server sync as my-portfolio.
     */
    private int mode;
    /**
     * Filled from the arguments and read only by refreshStockLists. Stocks picked in the search
     * dialog go straight to the adapter instead.
     */
    private ArrayList<QuoteItem> hkStocks = new ArrayList<>();
    private ArrayList<QuoteItem> cnStocks = new ArrayList<>();
    private ArrayList<QuoteItem> usStocks = new ArrayList<>();

    /**
     * Market order handed to setStockData, which may append to it.
     */
    private ArrayList<String> marketList = new ArrayList<>();
    private WatchlistEditAdapter adapter;
    /**
     * The adapter instance already filled by onResume. A new adapter from bindListeners gets
     * filled again; the same one keeps its edits.
     */
    private WatchlistEditAdapter loadedAdapter;
    /**
     * Keeps the argument lists from being appended more than once over repeated resumes.
     */
    private boolean argumentsLoaded;
    private RecyclerViewDragDropManager touchHelper;

    @Override
    protected PairedFlagIntent createRequest(int requestCode) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_watchlist_cms_edit, container, false);
        return binding.getRoot();
    }

    /**
     * extras must hold a non-empty page_stack list.
     */
    @Override
    protected void initViews(View view) {
        ArrayList<Integer> pageData = extras.getIntegerArrayListExtra("page_stack");
        mode = pageData.get(0);
        viewModel = new ViewModelProvider(this).get(WatchlistViewModel.class);
        touchHelper = new RecyclerViewDragDropManager();
    }

    @Override
    public void onEventClick(int id, View source) {
        MainActivity parent = (MainActivity) getActivity();
        switch (id) {
            // Save. HK and CN codes are stored as Integer, so they must parse as numbers. A market
            // with no section keeps what was stored before.
            case 59:
                // store the edited lists and market order
                if (mode == 114) {
                    Portfolio portfolio = AppSettingsStore.loadGroupedMyPortfolioHk(getContext());
                    ArrayList<Integer> hk_stocks = new ArrayList<>();
                    ArrayList<QuoteItem> hk_tmp_stocks = adapter.getMarketStocks("HK");
                    if (hk_tmp_stocks != null) {
                        for (QuoteItem stock: hk_tmp_stocks) {
                            hk_stocks.add(Integer.parseInt(stock.code));
                        }
                        portfolio.putExtra("my_portfolio_list", hk_stocks);
                        AppSettingsStore.saveGroupedMyPortfolioHk(getContext(), portfolio);
                    }

                    portfolio = AppSettingsStore.loadGroupedMyPortfolioCn(getContext());
                    ArrayList<Integer> sh_stocks = new ArrayList<>();
                    ArrayList<QuoteItem> sh_tmp_stocks = adapter.getMarketStocks("CN");
                    if (sh_tmp_stocks != null) {
                        for (QuoteItem stock: sh_tmp_stocks) {
                            sh_stocks.add(Integer.parseInt(stock.code));
                        }
                        portfolio.putExtra("my_portfolio_list", sh_stocks);
                        AppSettingsStore.saveGroupedMyPortfolioCn(getContext(), portfolio);
                    }

                    portfolio = AppSettingsStore.loadGroupedMyPortfolioUs(getContext());
                    ArrayList<String> us_stocks = new ArrayList<>();
                    ArrayList<QuoteItem> us_tmp_stocks = adapter.getMarketStocks("US");
                    if (us_tmp_stocks!= null) {
                        for (QuoteItem stock: us_tmp_stocks) {
                            us_stocks.add(stock.code);
                        }
                        portfolio.putExtra("my_portfolio_list", us_stocks);
                        AppSettingsStore.saveGroupedMyPortfolioUs(getContext(), portfolio);
                    }

                    ArrayList<String> market_list = this.adapter.getMarketNames();
                    AppSettingsStore.saveGroupMyPortfolioSequence(getContext(), market_list);
                }
                // Unlike HK and CN, the US list is written even when there is no US section, as an
                // empty list.
                if (mode == 113) {
                    ArrayList<Integer> hk_stocks = new ArrayList<>();
                    ArrayList<QuoteItem> hk_tmp_stocks = adapter.getMarketStocks("HK");
                    if (hk_tmp_stocks != null) {
                        for (QuoteItem stock: hk_tmp_stocks) {
                            hk_stocks.add(Integer.parseInt(stock.code));
                        }
                        this.extras.putExtra("latest_search", hk_stocks);
                        AppSettingsStore.saveLatestSearch(getContext(), this.extras);
                    }

                    ArrayList<QuoteItem> sh_stocks = adapter.getMarketStocks("CN");
                    ArrayList<Integer> sh_stock_list = new ArrayList<>();
                    if (sh_stocks != null) {
                        for (QuoteItem item : sh_stocks) {
                            sh_stock_list.add(Integer.parseInt(item.code));
                        }
                        this.extras.putExtra("latest_search_sh", sh_stock_list);
                        AppSettingsStore.saveLatestSearchSh(getContext(), this.extras);
                    }

                    ArrayList<String> us_stock_list = new ArrayList<>();
                    ArrayList<QuoteItem> us_stocks = adapter.getMarketStocks("US");
                    if (us_stocks != null) {
                        for (QuoteItem item : us_stocks) {
                            us_stock_list.add(item.code);
                        }
                    }
                    this.extras.putExtra("latest_search_us", us_stock_list);
                    AppSettingsStore.saveLatestSearchUs(getContext(), this.extras);

                    ArrayList<String> market_list = this.adapter.getMarketNames();
                    AppSettingsStore.saveWatchlistSequence(getContext(), market_list);
                }
                // The server sync runs after the local saves, then the parent activity gets event
                // 22.
                syncWatchlist();
                parent.dispatchEvent(22);
                break;
            // The 200 limit counts the adapter's current rows, as given by getStockCount.
            case 24:
                // open the stock picker unless the list is already full
                if (adapter.getStockCount() >= 200) {
                    Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks), Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog starts from the adapter's current lists, and its confirmed result
                    // rebuilds every row through applyStockLists, clearing selections.
                    openMarketPicker((hk, sh, us) -> applyStockLists(hk, sh, us));
                }
                break;
            default:
                // Ids not handled here go to the base class handler.
                super.onReceiveEvent(id);
                break;
        }
    }

    /**
     * A new adapter is built on each call, which onResume detects through loadedAdapter.
     * SectionChangeListener keeps the select-all and delete buttons in step with row and header
     * toggles.
     */
    @Override
    protected void bindListeners(View view) {
        adapter = new WatchlistEditAdapter(getContext(), new WatchlistEditAdapter.SectionChangeListener() {
            @Override
            public void onChanged() {
                updateSelectAllButton();
                updateDeleteButton();
            }
        });
        // The RecyclerView gets the drag manager's wrapper rather than the adapter itself, so
        // drags can be tracked; attachRecyclerView follows once the adapter and animator are set.
        final RecyclerView.Adapter wrappedAdapter = touchHelper.createWrappedAdapter(adapter);
        binding.recyclerViewWatchListEdit.setAdapter(wrappedAdapter);
        binding.recyclerViewWatchListEdit.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerViewWatchListEdit.setItemAnimator(new DraggableItemAnimator());
        // disable change animations
        ((SimpleItemAnimator) binding.recyclerViewWatchListEdit.getItemAnimator()).setSupportsChangeAnimations(false);
        touchHelper.attachRecyclerView(binding.recyclerViewWatchListEdit);

        this.binding.textViewAllChoose.setOnClickListener(v -> onSelectAllClick(v));
        this.binding.textViewDelete.setOnClickListener(v -> onDeleteClick(v));
    }

    /**
     * Replaces all adapter rows with the picked lists and appends any newly used market to
     * marketList. The fragment's own hkStocks, cnStocks and usStocks are not updated here.
     */
    private void applyStockLists(ArrayList<QuoteItem> hkList, ArrayList<QuoteItem> shList, ArrayList<QuoteItem> usList) {
        if (marketList != null) {
            if (!hkList.isEmpty() && !marketList.contains("HK")) {
                marketList.add("HK");
            }
            if (!shList.isEmpty() && !marketList.contains("CN")) {
                marketList.add("CN");
            }
            if (!usList.isEmpty() && !marketList.contains("US")) {
                marketList.add("US");
            }
        }

        adapter.setStockData(marketList, hkList, shList, usList);
        adapter.notifyAllSectionsDataSetChanged();

        binding.textViewStockQty.setText("(" + adapter.getStockCount() + "/200)");
    }

    /**
     * Toggles against the current state: when every non-empty section is checked, one tap clears
     * all rows; otherwise it selects all.
     */
    private void onSelectAllClick(View v) {
        boolean select = !adapter.isAllSelected();
        adapter.setAllSelected(select);
        adapter.notifyAllSectionsDataSetChanged();
        updateSelectAllButton();
        updateDeleteButton();
    }

    /**
     * The toast count is read before deleteSelected, which clears every flag. With 3 selected, the
     * toast shows 3 and the counter drops by 3.
     */
    private void onDeleteClick(View v) {
        Toast.makeText(getContext(), String.format(getString(R.string.cms_watchlist_portfolio_my_portfolio_deleted_stock), "" + adapter.getSelectedCount()), Toast.LENGTH_SHORT).show();
        adapter.deleteSelected();
        adapter.notifyAllSectionsDataSetChanged();
        binding.textViewStockQty.setText("(" + adapter.getStockCount() + "/200)");
        updateSelectAllButton();
        updateDeleteButton();
    }


    /**
     * Does nothing when logged out. Codes are sent as HK, then CN, then US, whatever the on-screen
     * market order.
     */
    public void syncWatchlist() {
        MainActivity parent = (MainActivity) getActivity();
        if (!parent.isLoggedIn()) {
            return;
        }
        ArrayList<String> stocks = new ArrayList<>();
        ArrayList<QuoteItem> hkStocks = adapter.getMarketStocks("HK");
        if (hkStocks != null) {
            for (QuoteItem stock : hkStocks) {
                stocks.add(stock.code);
            }
        }
        ArrayList<QuoteItem> shStocks = adapter.getMarketStocks("CN");
        if (shStocks != null) {
            for (QuoteItem stock : shStocks) {
                stocks.add(stock.code);
            }
        }
        ArrayList<QuoteItem> usStocks = adapter.getMarketStocks("US");
        if (usStocks != null) {
            for (QuoteItem stock : usStocks) {
                stocks.add(stock.code);
            }
        }

        viewModel.saveWatchlist(true, mode == 114, extras.getStringExtra("aa_device_id"), stocks);
    }

    public void updateSelectAllButton() {
        // Shows the cancel label only while isAllSelected holds, which needs at least one stock.
        binding.textViewAllChoose.setText(getString(adapter.isAllSelected()? R.string.cancel_select_all : R.string.select_all));
    }

    /**
     * Enabled only when at least one row is selected; the label then adds the count, such as
     * "(2)".
     */
    public void updateDeleteButton() {
        binding.textViewDelete.setEnabled(adapter.hasSelection());
        if (binding.textViewDelete.isEnabled()) {
            binding.textViewDelete.setText(getString(R.string.delete) + "(" + adapter.getSelectedCount() + ")");
        } else {
            binding.textViewDelete.setText(getString(R.string.delete));
        }
    }

    /**
     * The counter uses the fragment's argument lists rather than the adapter. Rebuilding the
     * adapter from them drops any selection, deletion or drag made on it.
     */
    public void refreshStockLists() {
        int qty = hkStocks.size() + cnStocks.size() + usStocks.size();
        binding.textViewStockQty.setText("(" + qty + "/200)");
        if (marketList != null) {
            if (hkStocks.size() > 0 && !marketList.contains("HK")) {
                marketList.add("HK");
            }

            if (cnStocks.size() > 0 && !marketList.contains("CN")) {
                marketList.add("CN");
            }

            if (usStocks.size() > 0 && !marketList.contains("US")) {
                marketList.add("US");
            }
        }

        adapter.setStockData(marketList, hkStocks, cnStocks, usStocks);
        adapter.notifyAllSectionsDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An adapter that was already filled keeps its rows, including unsaved edits.
        if (adapter == loadedAdapter) {
            return;
        }
        loadedAdapter = adapter;

        // The market order comes from the view model only for modes 113 and 114; other modes keep
        // the current marketList.
        if (getArguments() != null && !argumentsLoaded) {
            argumentsLoaded = true;
            Bundle bundle = getArguments();

            if (mode == 113) {
                marketList = viewModel.getWatchlistMarkets();
            }
            if (mode == 114) {
                marketList = viewModel.getMyPortfolioMarkets();
            }

            ArrayList<QuoteItem> hkList = (ArrayList<QuoteItem>) bundle.getSerializable("hk_list");
            ArrayList<QuoteItem> shList = (ArrayList<QuoteItem>) bundle.getSerializable("cn_list");
            ArrayList<QuoteItem> usList = (ArrayList<QuoteItem>) bundle.getSerializable("us_list");

            // Adds HK to the order once if absent. The loop breaks after adding, and otherwise
            // repeats the same check, so it never adds twice; CN and US below work the same way.
            if (hkList != null) {
                this.hkStocks.addAll(hkList);
                if (hkStocks.size() > 0) {
                    for (int i = 0; i < hkStocks.size(); i++) {
                        if (!marketList.contains("HK")) {
                            marketList.add("HK");
                            break;
                        }
                    }
                }
            }

            if (shList != null) {
                this.cnStocks.addAll(shList);
                if (cnStocks.size() > 0) {
                    for (int i = 0; i < cnStocks.size(); i++) {
                        if (!marketList.contains("CN")) {
                            marketList.add("CN");
                            break;
                        }
                    }
                }
            }

            if (usList != null) {
                this.usStocks.addAll(usList);
                if (usStocks.size() > 0) {
                    for (int i = 0; i < usStocks.size(); i++) {
                        if (!marketList.contains("US")) {
                            marketList.add("US");
                            break;
                        }
                    }
                }
            }
        }

        // Runs for every newly seen adapter, even when there are no arguments to load.
        refreshStockLists();
    }

    /**
     * Markets without a section are passed as null lists. The dialog is shown under the base
     * class's className tag.
     */
    public void openMarketPicker(WatchlistSearchDialog.ConfirmListener listener){
        WatchlistSearchDialog searchFragment = new WatchlistSearchDialog();
        searchFragment.setInitialStocks(
                this.adapter.getMarketStocks("HK"),
                this.adapter.getMarketStocks("CN"),
                this.adapter.getMarketStocks("US"));
        searchFragment.setConfirmListener(listener);
        searchFragment.show(getChildFragmentManager(), className);
    }
}
