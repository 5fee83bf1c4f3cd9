/*
 * Shows stock search hits as RecyclerView rows, each with a selector image, the symbol with the
 * current query highlighted, the description and a market label. The item list and the
 * selected-symbol list are held by reference, so their owner changes them in place and then calls
 * notifyDataSetChanged. Each bind reads a row's selection from selectedStocks. Taps on the
 * selector become SelectionListener calls, and the owner decides what to add or remove.
 */
package app.watchlist3;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;

import app.databinding.stock.StockSelectorBinding;
import app.quote.MarketInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WatchlistSearchAdapter extends RecyclerView.Adapter<WatchlistSearchAdapter.SearchViewHolder> {

    /**
     * Held weakly; bind reads it only to resolve the highlight color.
     */
    private WeakReference<Context> contextRef;
    private ArrayList<MarketInfo> items;
    private ArrayList<String> selectedStocks; // to check if the stock is already selected

    /**
     * Listener interface to handle stock selection and deselection events.
     */
    public interface SelectionListener {
        void onStockSelected(MarketInfo item);
        void onStockDeselected(MarketInfo item);
    }

    private SelectionListener listener;

    /**
     * Starts empty; setQuery changes only what later binds highlight, so callers must refresh rows
     * themselves.
     */
    private String query = "";

    public void setQuery(String query) {
        this.query = query;
    }

    public WatchlistSearchAdapter(Context context, ArrayList<MarketInfo> items, ArrayList<String> selectedStocks, SelectionListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.items = items;
        this.listener = listener;
        this.selectedStocks = selectedStocks;
    }

    @Override
    public void onBindViewHolder(WatchlistSearchAdapter.SearchViewHolder holder, int pos) {
        MarketInfo item = items.get(pos);
        holder.bind(item);

        // Selected state comes from whether selectedStocks contains the exact symbol string, so it
        // is recomputed on every bind.
        holder.binding.selectorImage.setSelected(selectedStocks.contains(item.symbol));

        SpannableString spannable = new SpannableString(item.symbol);
        // indexOf is case-sensitive and marks only the first match: symbol "ABCD" with query "BC"
        // gives start 1 and a span over characters 1 to 3. An empty query gives index 0 and a
        // zero-length span.
        int startIndex = item.symbol.indexOf(query);
        if (startIndex != -1) {
            spannable.setSpan(
                    new ForegroundColorSpan(contextRef.get().getResources().getColor(R.color.add_stock_search_highlight_color)),
                    startIndex,
                    startIndex + query.length(),
                    0
            );
        }
        // Set the spannable text as the stock name
        holder.binding.symbolText.setText(spannable);
        holder.binding.nameText.setText(item.description);
        // Labels follow the market type of item.symbol. A type outside HK, SHA/SHB, SZA/SZB and US
        // hides all four.
        holder.binding.hkLabel.setVisibility(Util.getMarketType(item.symbol) == AppUrls.MarketCode.HK ? View.VISIBLE : View.GONE);
        holder.binding.shLabel.setVisibility(Util.getMarketType(item.symbol) == AppUrls.MarketCode.SHA || Util.getMarketType(item.symbol) == AppUrls.MarketCode.SHB ? View.VISIBLE : View.GONE);
        holder.binding.szLabel.setVisibility(Util.getMarketType(item.symbol) == AppUrls.MarketCode.SZA || Util.getMarketType(item.symbol) == AppUrls.MarketCode.SZB ? View.VISIBLE : View.GONE);
        holder.binding.usLabel.setVisibility(Util.getMarketType(item.symbol) == AppUrls.MarketCode.US ? View.VISIBLE : View.GONE);

        // The click listener is set again on every bind, so a recycled holder acts on its current
        // item.
        holder.binding.selectorImage.setOnClickListener(view -> onItemClick(holder, item, view));
    }

    /**
     * Handles click event on stock selection.
     */
    private void onItemClick(SearchViewHolder holder, MarketInfo item, View view) {
        // The branch follows the image's current selected flag, not selectedStocks: when it is
        // unselected the click goes to onStockDeselected, and when it is selected it goes to
        // onStockSelected. The flag is not toggled here; it changes on the next bind, after the
        // owner updates selectedStocks.
        if (!holder.binding.selectorImage.isSelected()) {
            if (listener != null)
                listener.onStockDeselected(item);
        } else {
            if (listener != null)
                listener.onStockSelected(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public WatchlistSearchAdapter.SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StockSelectorBinding binding = androidx.databinding.DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()), R.layout.list_item_watchlist_cms_stock_search, parent, false);
        return new SearchViewHolder(binding);
    }

    /**
     * ViewHolder for each stock item.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        StockSelectorBinding binding;

        SearchViewHolder(StockSelectorBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(MarketInfo entity) {
            binding.setData(entity);
        }
    }
}
