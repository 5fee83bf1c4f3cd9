/*
 * Binds a list of holding records to RecyclerView rows. onCreateViewHolder inflates a row and
 * caches its four text views in a Holder. onBindViewHolder fills those views from the record's
 * extras at that position and wires the row's buy and sell buttons to one click handler. The
 * adapter keeps the list it is given, not a copy, so changes the screen makes to it show once the
 * adapter is notified.
 */
package app.cms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.List;

import app.model4.PlainIntentL;

/**
 * The holdings of the brokerage portfolio (app.order.MyPortfolioFragment): code and name, the
 * quantity, the last price and the profit or loss of each, with buy and sell buttons that hand
 * the row to the listener.
 */
public class HoldingsAdapter extends RecyclerView.Adapter<HoldingsAdapter.Holder> {

    public interface OnHoldingClickListener {
        void onHoldingClick(View view, int pos);
    }

    private final LayoutInflater inflater;
    private final List<PlainIntentL> holdings;
    private final OnHoldingClickListener listener;

    public HoldingsAdapter(Context context, List<PlainIntentL> holdings, OnHoldingClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.holdings = holdings;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name, quantity, price, profitLoss;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.text_view_my_portfolio_holding_name);
            quantity = view.findViewById(R.id.text_view_my_portfolio_holding_quantity);
            price = view.findViewById(R.id.text_view_my_portfolio_holding_price);
            profitLoss = view.findViewById(R.id.text_view_my_portfolio_holding_profit_loss);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.list_item_my_portfolio_holding, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PlainIntentL item = holdings.get(position);
        // The name line puts extra aa1 before aa0, with a space between them.
        holder.name.setText(item.getStringExtra("aa1") + " " + item.getStringExtra("aa0"));
        holder.quantity.setText(Util.formatNumberSigned(item.getDoubleExtra("aa2", 0), 1, true, 0));
        holder.price.setText(item.getStringExtra("aa3"));
        holder.profitLoss.setText(Util.formatNumberSigned(item.getDoubleExtra("aa4", 0), 1, true, 2));
        // The handler asks the holder for its current adapter position at click time rather than
        // capturing position, so a row that moved after binding still reports its present index.
        // Buy and sell share this handler, so the listener tells them apart by the clicked view.
        View.OnClickListener click = v -> listener.onHoldingClick(v, holder.getAdapterPosition());
        holder.itemView.findViewById(R.id.button_my_portfolio_holdings_buy).setOnClickListener(click);
        holder.itemView.findViewById(R.id.button_my_portfolio_holdings_sell).setOnClickListener(click);
    }

    @Override
    public int getItemCount() {
        return holdings.size();
    }
}
