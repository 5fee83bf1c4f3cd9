package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.valletro.cms.R;

import app.model.Portfolio;

import java.util.List;

/**
 * The "add to portfolio" list of the quote screens: one checkable row per portfolio
 * (my_portfolio_name). A row is checked and locked when the portfolio already holds the quoted
 * code (is_added); a tap on another row toggles its is_selected extra, which the screen's confirm
 * button reads. With a size limit, a portfolio holding that many codes can't be picked.
 */
public class PortfolioListAdapter extends ArrayAdapter<Portfolio> implements View.OnClickListener {

    private final int maxItems;

    public PortfolioListAdapter(Context context, List<Portfolio> portfolios) {
        this(context, portfolios, Integer.MAX_VALUE);
    }

    public PortfolioListAdapter(Context context, List<Portfolio> portfolios, int maxItems) {
        super(context, R.layout.list_item_add_portfolio, portfolios);
        this.maxItems = maxItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_add_portfolio, parent, false));
        Portfolio portfolio = getItem(position);
        boolean added = portfolio.getBooleanExtra("is_added", false);
        List<Integer> codes = portfolio.getIntegerArrayListExtra("my_portfolio_list");
        boolean full = codes != null && codes.size() >= maxItems;
        row.setText(portfolio.getStringExtra("my_portfolio_name"));
        row.setChecked(added || portfolio.getBooleanExtra("is_selected", false));
        row.setEnabled(!added && !full);
        row.setTag(position);
        row.setOnClickListener(added || full ? null : this);
        return row;
    }

    @Override
    public void onClick(View v) {
        Portfolio portfolio = getItem((Integer) v.getTag());
        portfolio.putExtra("is_selected", !portfolio.getBooleanExtra("is_selected", false));
        notifyDataSetChanged();
    }
}
