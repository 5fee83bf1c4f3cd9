/*
 * Hosts a frameless stock search in which the user picks up to 200 stocks and hands them back
 * grouped by market. Each text change sets the adapter's highlight query and asks
 * StockSearchViewModel to search; SUCCESS results replace searchResults in place. Taps reported by
 * the adapter add or remove a symbol in selectedCodes and a QuoteItem in hkStocks, cnStocks or
 * usStocks. The confirm control passes those three lists to ConfirmListener before dismissing.
 * searchResults and selectedCodes are the very lists the adapter reads, so every change to them is
 * followed by notifyDataSetChanged.
 */
package app.watchlist3;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.fragment.BaseDialogFragment;
import app.data.SearchHistoryIntent;
import app.databinding.stock.StockSearchBinding;
import app.model.PairedFlagIntent;
import app.quote.MarketInfo;
import app.quote.QuoteItem;
import app.stock.Resource;

import java.util.ArrayList;

public class WatchlistSearchDialog extends BaseDialogFragment {
    private StockSearchBinding binding;
    private StockSearchViewModel viewModel;
    private WatchlistSearchAdapter adapter;
    private String searchText = "";
    private int language; // Language code for the watchlist interface
    private SearchHistoryIntent intent;
    /**
     * Shared with the adapter, which reads it to mark rows; its size is the count shown against
     * the 200 limit.
     */
    private ArrayList<String> selectedCodes = new ArrayList<>();
    private ArrayList<MarketInfo> searchResults = new ArrayList<>();
    private ArrayList<QuoteItem> hkStocks = new ArrayList<>();
    /**
     * SH and SZ picks both go here, told apart by QuoteItem.market being "SH" or "SZ".
     */
    private ArrayList<QuoteItem> cnStocks = new ArrayList<>();
    private ArrayList<QuoteItem> usStocks = new ArrayList<>();

    public interface ConfirmListener {
        void onConfirm(ArrayList<QuoteItem> hkStocks, ArrayList<QuoteItem> cnStocks, ArrayList<QuoteItem> usStocks);
    }

    private ConfirmListener confirmListener;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.cms_dialog_wathclist_stock_search_dialog, container, false);
        return binding.getRoot();
    }


    @Override
    protected void bindListeners(View view) {
        // bindData uses the viewModel and adapter created here, so this method must run before it.
        viewModel = new ViewModelProvider(this).get(StockSearchViewModel.class);
        adapter = new WatchlistSearchAdapter(getContext(), searchResults, selectedCodes, new WatchlistSearchAdapter.SelectionListener() {
            @Override
            public void onStockSelected(MarketInfo item) {
                // Remove stock from the selected list
                selectedCodes.remove(item.symbol);
                binding.textViewStockCount.setText(getString(R.string.added_stock) + "(" + selectedCodes.size() + "/200)");

                // Each loop stops right after its removal, because continuing the for-each
                // iterator after remove would throw ConcurrentModificationException. Codes match
                // here ignoring case, while selectedCodes.remove above needs an exact match.
                if (Util.getMarketType(item.symbol) == AppUrls.MarketCode.HK) {
                    for (var stock : hkStocks) {
                        if (stock.code.equalsIgnoreCase(item.symbol)) {
                            hkStocks.remove(stock);
                            break;
                        }
                    }
                }

                if (Util.getMarketType(item.symbol) == AppUrls.MarketCode.SHA || Util.getMarketType(item.symbol) == AppUrls.MarketCode.SHB) {
                    for (var stock : cnStocks) {
                        if (stock.code.equalsIgnoreCase(item.symbol)) {
                            cnStocks.remove(stock);
                            break;
                        }
                    }
                }

                if (Util.getMarketType(item.symbol) == AppUrls.MarketCode.SZA || Util.getMarketType(item.symbol) == AppUrls.MarketCode.SZB) {
                    for (var stock : cnStocks) {
                        if (stock.code.equalsIgnoreCase(item.symbol)) {
                            cnStocks.remove(stock);
                            break;
                        }
                    }
                }
                if (Util.getMarketType(item.symbol) == AppUrls.MarketCode.US) {
                    for (var stock : usStocks) {
                        if (stock.code.equalsIgnoreCase(item.symbol)) {
                            usStocks.remove(stock);
                            break;
                        }
                    }
                }
                // Rebinds all rows so that the tapped row's selector reflects the new
                // selectedCodes.
                adapter.notifyDataSetChanged();
                Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_dialog_deleted), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStockDeselected(MarketInfo item) {
                // At 200 codes the add is refused with a toast and nothing else changes.
                if (selectedCodes.size() < 200) {
                    // Whether the list is empty or not, the new symbol ends up first, so the
                    // newest pick leads both selectedCodes and its market list.
                    if (selectedCodes.size() != 0)
                        selectedCodes.add(0, item.symbol);
                    else
                        selectedCodes.add(item.symbol);

                    QuoteItem stock = new QuoteItem();
                    // code takes item.symbol and name takes item.description, so removal can match
                    // QuoteItem.code against item.symbol.
                    stock.code = item.symbol;
                    stock.name = item.description;
                    // A symbol whose market type matches none of the four checks is still counted
                    // in selectedCodes, but it joins no list and gets no market.
                    if (Util.getMarketType(item.symbol) == AppUrls.MarketCode.HK) {
                        stock.market = "HK";
                        if (hkStocks.size() != 0)
                            hkStocks.add(0, stock);
                        else
                            hkStocks.add(stock);

                    }
                    if (Util.getMarketType(item.symbol) == AppUrls.MarketCode.SHA || Util.getMarketType(item.symbol) == AppUrls.MarketCode.SHB) {
                        stock.market = "SH";
                        if (cnStocks.size() != 0)
                            cnStocks.add(0, stock);
                        else
                            cnStocks.add(stock);
                    }

                    if (Util.getMarketType(item.symbol) == AppUrls.MarketCode.SZA || Util.getMarketType(item.symbol) == AppUrls.MarketCode.SZB) {
                        stock.market = "SZ";
                        if (cnStocks.size() != 0)
                            cnStocks.add(0, stock);
                        else
                            cnStocks.add(stock);
                    }

                    if (Util.getMarketType(item.symbol) == AppUrls.MarketCode.US) {
                        stock.market = "US";
                        if (usStocks.size() != 0)
                            usStocks.add(0, stock);
                        else
                            usStocks.add(stock);
                    }

                    binding.textViewStockCount.setText(getString(R.string.added_stock) + "(" + selectedCodes.size() + "/200)");
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_dialog_added), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        // The host activity must be MainActivity; language is the "language" extra of its settings
        // intent, or 0 when that extra is absent.
        intent = ((MainActivity)getActivity()).getAppSettings();
        language = intent.getIntExtra("language", 0);
    }

    @Override
    protected void bindData(View view) {
        // observeResults uses the view's lifecycle, so observation ends with the view, and a
        // recreated view receives the latest posted result.
        observeResults();
        binding.recyclerViewStockSearch.setAdapter(adapter);
        binding.textViewStockCount.setText(getString(R.string.added_stock) + "(" + selectedCodes.size() + "/200)");
        // The search icon acts as the clear control and the close text acts as confirm.
        binding.imageViewSearchIcon.setOnClickListener(this::onClearClicked);
        binding.textViewClose.setOnClickListener(this::onConfirmClicked);
        binding.editStockSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                searchText = s.toString();
                // Update adapter to highlight matched text
                adapter.setQuery(searchText);
                // Every change, including deleting down to an empty string, starts a new search
                // request here.
                viewModel.search(searchText, language);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
    @Override
    protected PairedFlagIntent createRequest(int event) {
        return null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    /**
     * Clears search text and results.
     */
    private void onClearClicked(View v) {
        // setText("") fires the TextWatcher, which sets an empty query and starts a search for "",
        // so the list cleared below can be refilled when that result arrives.
        binding.editStockSearch.setText("");
        searchResults.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when the confirm button is clicked.
     */
    private void onConfirmClicked(View v) {
        if (confirmListener != null)
            confirmListener.onConfirm(hkStocks, cnStocks, usStocks);
        // The listener receives the dialog's own lists, not copies; dismissAllowingStateLoss
        // dismisses even after the state has been saved.
        dismissAllowingStateLoss();
    }

    /**
     * Handles the search result responses from the view model.
     */
    private void onSearchResult(Resource<ArrayList<MarketInfo>> resource) {
        // Only SUCCESS replaces the rows, by clearing and refilling the same list the adapter
        // holds; NETWORK_ERROR shows a failure message and ERROR changes nothing.
        if (resource.status == Resource.Status.SUCCESS) {
            searchResults.clear();
            searchResults.addAll(resource.data);
            adapter.notifyDataSetChanged();
        }

        if (resource.status == Resource.Status.NETWORK_ERROR) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.network_error), false, null);
        }
    }

    /**
     * Begin observing results live data.
     */
    private void observeResults() {
        viewModel.results.observe(getViewLifecycleOwner(), this::onSearchResult);
    }

    /**
     * Sets the listener for stock confirm selection events.
     */
    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Fills the selected stocks from the given lists.
     */
    public void setInitialStocks(ArrayList<QuoteItem> hkStocks, ArrayList<QuoteItem> cnStocks, ArrayList<QuoteItem> usStocks) {
        // Each list is copied into this dialog's list and its codes are appended to selectedCodes;
        // a null list is skipped. Calls add to what is already there, so passing the same stocks
        // twice counts them twice against the limit. bindData reads selectedCodes.size() once for
        // the count label, so call this before it runs.
        if (hkStocks != null) {
            this.hkStocks.addAll(hkStocks);
            for (var stock : hkStocks) {
                selectedCodes.add(stock.code);
            }
        }

        if (cnStocks != null) {
            this.cnStocks.addAll(cnStocks);
            for (var stock : cnStocks) {
                selectedCodes.add(stock.code);
            }
        }

        if (usStocks != null) {
            this.usStocks.addAll(usStocks);
            for (var stock : usStocks) {
                selectedCodes.add(stock.code);
            }
        }
    }
}
