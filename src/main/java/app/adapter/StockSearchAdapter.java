/*
 * Adapts a list of stock items into search-result rows that show a stock code, a name, an optional
 * add button and an arrow image. When a portfolio is given, the add button is enabled only while
 * the portfolio is not full and does not already hold the row's stock. The full constructor works
 * out fullness once from the size of the portfolio list; setPortfolioNotFull can change it later,
 * and getView reads it on each bind. The portfolio's code-type extra chooses whether its list is
 * read as integers or as strings, both for the size check and for the membership check.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.MarketStatusIntent;
import app.model.Portfolio;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.List;

public class StockSearchAdapter extends ArrayAdapter<MarketStatusIntent> {
    private final LayoutInflater inflater;
    
    private final View.OnClickListener addClickListener;
    
    private final Portfolio portfolio;
    
    /**
     * Read on each bind, so rows refreshed after a change pick up the new value.
     */
    private boolean showAddButton = false;
    
    private boolean showArrow = false;
    
    /** The max portfolio size. */
    private int maxPortfolioSize = 60;
    
    /** The portfolio not full. */
    private boolean portfolioNotFull = true;
    
    /**
     * Lets the caller update fullness after the portfolio changes, because the constructor
     * computes it only once.
     */
    public void setPortfolioNotFull(final boolean portfolioNotFull) {
        this.portfolioNotFull = portfolioNotFull;
    }
    
    /**
     * Creates an empty adapter with no add listener and no portfolio, so getView never sets the
     * button's enabled state.
     */
    public StockSearchAdapter(final Context context) {
        
        super(context, 0);
        
        inflater = LayoutInflater.from(context);
        this.addClickListener = null;
        this.portfolio = null;
    }
    
    public StockSearchAdapter(final Context context,
                              final List<MarketStatusIntent> objects) {
        
        this(context, objects, null, null);
    }
    
    public StockSearchAdapter(final Context context,
                              final List<MarketStatusIntent> objects,
                              final View.OnClickListener addClickListener,
                              final Portfolio portfolio) {
        
        // Uses a portfolio limit of 60 entries.
        this(context, objects, addClickListener, portfolio, 60);
    }
    
    /**
     * Sets the show add button.
     * 
     * @param showAddButton
     *            the new show add button
     */
    public void setShowAddButton(final boolean showAddButton) {
        this.showAddButton = showAddButton;
    }
    
    public StockSearchAdapter(final Context context,
                              final List<MarketStatusIntent> objects,
                              final View.OnClickListener addClickListener,
                              final Portfolio portfolio,
                              final int maxPortfolioSize) {
        
        super(context, 0, objects);
        
        inflater = LayoutInflater.from(context);
        this.addClickListener = addClickListener;
        this.portfolio = portfolio;
        this.maxPortfolioSize = maxPortfolioSize;
        
        // Code type 0 selects the integer list, and any other type selects the string list. A
        // portfolio counts as full once its list size reaches the limit: 60 entries with a limit
        // of 60 gives 60 < 60, which is false, so it is full.
        if (portfolio != null) {
            try {
                boolean isCNPortfolio = portfolio.getIntExtra(
                        "my_portfolio_stock_code_type",
                        0) == 0;
                portfolioNotFull = (isCNPortfolio
                        ? portfolio.getIntegerArrayListExtra(
                                "my_portfolio_list")
                        : portfolio.getStringArrayListExtra(
                                "my_portfolio_list")
                ).size() < this.maxPortfolioSize;
            } catch (Exception ex) {
                // On any exception, fullness keeps its default of true, so the add buttons stay
                // enabled subject only to the membership check.
                Util.logException(ex);
            }
        }
    }
    
    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        
        View view = convertView;
        
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_stock_search,
                                    parent,
                                    false);
            
            // The listener is attached only when a row is first inflated; a recycled row keeps the
            // one it already has.
            if (addClickListener != null) {
                view.findViewById(R.ViewIds.button_add)
                        .setOnClickListener(addClickListener);
            }
        }
        
        MarketStatusIntent item = getItem(position);
        
        TextView label = (TextView) view.findViewById(
                R.ViewIds.text_view_stock_code);
        // String codes are shown as stored. Integer codes are formatted from their absolute value,
        // with a width argument of 5 for positive codes, or 6 when the exchange contains "SZ".
        // Zero and negative codes always get 6.
        if (item.hasStockCode()) {
            label.setText(item.getStringExtra("code"));
        } else {
            if (item.getIntExtra("code", 0) > 0) {
                int maxCash = 5;
                if (item.getStringExtra("exchange") != null
                        && item.getStringExtra("exchange").contains("SZ")) {
                    maxCash = 6;
                }
                label.setText(Util.formatNumberNoGrouping(
                        Math.abs(item.getIntExtra("code", 0)),
                        maxCash,
                        false));
            } else {
                label.setText(Util.formatNumberNoGrouping(
                        Math.abs(item.getIntExtra("code", 0)),
                        6,
                        false));
            }
        }
        
        label = (TextView) view.findViewById(R.ViewIds.text_view_stock_name);
        label.setText(item.getStringExtra("desp"));
        
        View button = view.findViewById(R.ViewIds.button_add);
        // Tags the button with the row position under the button's own id, so the shared listener
        // can tell which row was tapped. The tag is set again on each bind because recycled rows
        // change position.
        button.setTag(R.ViewIds.button_add, position);
        button.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
        
        // Without a portfolio, the button's enabled state is left as it was.
        if (portfolio != null) {
            // Code type 1 checks the string list for the code as a string; any other type checks
            // the integer list.
            if (portfolio.getIntExtra("my_portfolio_stock_code_type",
                                      0) == 1) {
                
                button.setEnabled(
                        portfolioNotFull
                                && !portfolio
                                .getStringArrayListExtra(
                                        "my_portfolio_list")
                                .contains(
                                        item.getStringExtra("code")));
            } else {
                // A code on an exchange containing "SZ" is negated before the lookup, so code 1
                // there is searched as -1, and as 1 on any other exchange.
                int maxCash = item.getIntExtra("code", 0);
                if (item.getStringExtra("exchange") != null
                        && item.getStringExtra("exchange").contains("SZ")) {
                    maxCash *= -1;
                }
                
                button.setEnabled(
                        portfolioNotFull
                                && !portfolio
                                .getIntegerArrayListExtra(
                                        "my_portfolio_list")
                                .contains(maxCash));
            }
        }

        view.findViewById(R.ViewIds.image_view_arrow).setVisibility(
                showArrow ? View.VISIBLE : View.GONE);
        
        return view;
    }
}
