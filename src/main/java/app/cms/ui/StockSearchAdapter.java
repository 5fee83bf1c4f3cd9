/*
 * Lists stock search results, one row per MarketStatusIntent with a code and a name.
 * onBindViewHolder shows the stored string code when hasStockCode is true. Otherwise it formats
 * the absolute integer code with Util.formatNumberNoGrouping to a fixed digit count. Each row's
 * holder reports its adapter position to the listener given to the constructor. The list is kept
 * by reference, so the caller's changes appear once the adapter is notified.
 */
package app.cms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import app.model.MarketStatusIntent;

import java.lang.ref.WeakReference;
import java.util.List;

public class StockSearchAdapter extends RecyclerView.Adapter<StockSearchAdapter.StockViewHolder> {

    private List<MarketStatusIntent> stocks;
    private WeakReference<Context> contextRef;
    private OnStockClickListener listener;
    private Resources resources;

    public StockSearchAdapter(Context context, List<MarketStatusIntent> stocks, OnStockClickListener listener) {
        this.stocks = stocks;
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
        // Resources are read once here, while the context has just been passed in and is still
        // reachable.
        this.resources = contextRef.get().getResources();
    }

    @Override
    public StockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_page_stock_search, parent, false);
        return new StockViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StockViewHolder holder, int position) {
        if (holder instanceof StockViewHolder) {
            final MarketStatusIntent stock = stocks.get(position);
            if (stock.hasStockCode()) {
                holder.codeView.setText(stock.getStringExtra("code"));
            } else {
                // For a positive code the digit count is 5, or 6 when the exchange string contains
                // "SZ"; for example, code 5 with exchange "SZ" is formatted with 6 digits.
                if (stock.getIntExtra("code", 0) > 0) {
                    int digits = 5;
                    if (stock.getStringExtra("exchange") != null && (stock.getStringExtra("exchange")).contains("SZ")){
                        digits = 6;
                    }
                    holder.codeView.setText(Util.formatNumberNoGrouping(Math.abs(stock.getIntExtra("code", 0)), digits, false));
                } else {
                    // A zero code, which is also what a missing code reads as, or a negative code
                    // is formatted with 6 digits, and Math.abs drops the sign.
                    holder.codeView.setText(Util.formatNumberNoGrouping(Math.abs(stock.getIntExtra("code", 0)), 6, false));
                }
            }
            holder.nameView.setText(stock.getStringExtra("desp"));
        }
    }

    @Override
    public int getItemCount() {
        return stocks.size();
    }


    public class StockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        AutoResizeTextView codeView;
        AutoResizeTextView nameView;

        public StockViewHolder(View itemView) {
            super(itemView);

            codeView = (AutoResizeTextView) itemView.findViewById(R.ViewIds.text_view_stock_code);
            nameView = (AutoResizeTextView) itemView.findViewById(R.ViewIds.text_view_stock_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, which is
            // RecyclerView.NO_POSITION (-1) while the row is being removed or laid out anew.
            listener.onStockClick(getAdapterPosition());
        }
    }

    public interface OnStockClickListener {

        void onStockClick(int position);
    }
}
