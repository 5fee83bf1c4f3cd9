/*
 * Declares the view references shared by two portfolio screens' bindings: market selector buttons,
 * four sortable column groups with their header labels, a pull-to-refresh frame around the
 * watch-list RecyclerView, and several empty-state containers and labels. The protected
 * constructor sets each public final field once, takes the views by position and hands the first
 * three arguments to ViewDataBinding. PortfolioBindingImpl and PortfolioSimpleBindingImpl each
 * build that argument list from their own slot table. The simple variant passes null for three
 * fields its layout lacks, so code reading those fields must allow null.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Declares no methods of its own; each subclass adds the dirty-flag handling that drives
 * rebinding.
 */
public abstract class PortfolioBinding extends ViewDataBinding {

    public final ImageView imageViewEmptyPortfolioLabel;
    public final ImageView imageViewJumpToTop;
    public final RelativeLayout layoutPortfolioAddBtnContainer;
    public final RelativeLayout layoutPortfolioAllMarketEmptyContainer;
    /**
     * Null when the binding is a PortfolioSimpleBindingImpl, which maps no view for this
     * container.
     */
    public final RelativeLayout layoutPortfolioMarketEmptyContainer;
    public final LinearLayout layoutSortingDataColumn1;
    public final LinearLayout layoutSortingDataColumn2;
    public final LinearLayout layoutSortingDataColumn3;
    public final LinearLayout layoutSortingDataColumn4;
    /**
     * PtrFrameLayout comes from the in.srain.cube pull-to-refresh library; this class only holds
     * the reference and sets no refresh handler.
     */
    public final PtrFrameLayout pullToRefreshFrame;
    public final RecyclerView recyclerViewWatchList;
    public final TextView textViewAllMarketEmptyLabel;
    /**
     * Null under PortfolioSimpleBindingImpl, which passes null in this position.
     */
    public final TextView textViewEmptyPortfolioLabel;
    public final TextView textViewHeaderChangeLabel;
    public final TextView textViewHeaderLowHighLabel;
    public final TextView textViewHeaderNavLabel;
    public final TextView textViewHeaderPctChangeLabel;
    public final TextView textViewHeaderPeLabel;
    public final TextView textViewHeaderPremiumLabel;
    public final TextView textViewHeaderStockCodeLabel;
    public final TextView textViewHeaderTurnoverLabel;
    public final TextView textViewHeaderVolumeLabel;
    public final TextView textViewHeaderYieldLabel;
    /**
     * Also null under PortfolioSimpleBindingImpl, while PortfolioBindingImpl fills it from the
     * view with id text_view_my_portfolio_empty_market_label_3.
     */
    public final TextView textViewMyPortfolioEmptyMarketLabel;
    /**
     * The two subclasses give the cn and us buttons opposite slot numbers (3 and 4), but each maps
     * its own slots back to the matching field.
     */
    public final TextView textViewSelectMarketBtnAll;
    public final TextView textViewSelectMarketBtnCn;
    public final TextView textViewSelectMarketBtnHk;
    public final TextView textViewSelectMarketBtnUs;

    /**
     * There are 28 view parameters, and they are in field-name order, not layout order. Both
     * subclasses pass arguments by position, so reordering, adding or removing a parameter
     * requires both calls to change with it.
     */
    protected PortfolioBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView imageViewEmptyPortfolioLabel, ImageView imageViewJumpToTop, RelativeLayout layoutPortfolioAddBtnContainer, RelativeLayout layoutPortfolioAllMarketEmptyContainer, RelativeLayout layoutPortfolioMarketEmptyContainer, LinearLayout layoutSortingDataColumn1, LinearLayout layoutSortingDataColumn2, LinearLayout layoutSortingDataColumn3, LinearLayout layoutSortingDataColumn4, PtrFrameLayout pullToRefreshFrame, RecyclerView recyclerViewWatchList, TextView textViewAllMarketEmptyLabel, TextView textViewEmptyPortfolioLabel, TextView textViewHeaderChangeLabel, TextView textViewHeaderLowHighLabel, TextView textViewHeaderNavLabel, TextView textViewHeaderPctChangeLabel, TextView textViewHeaderPeLabel, TextView textViewHeaderPremiumLabel, TextView textViewHeaderStockCodeLabel, TextView textViewHeaderTurnoverLabel, TextView textViewHeaderVolumeLabel, TextView textViewHeaderYieldLabel, TextView textViewMyPortfolioEmptyMarketLabel, TextView textViewSelectMarketBtnAll, TextView textViewSelectMarketBtnCn, TextView textViewSelectMarketBtnHk, TextView textViewSelectMarketBtnUs) {
        // Both subclasses pass 0 for _localFieldCount.
        super(_bindingComponent, _root, _localFieldCount);
        // Each assignment stores the argument as given with no null check, which lets the simple
        // variant leave three fields null.
        this.imageViewEmptyPortfolioLabel = imageViewEmptyPortfolioLabel;
        this.imageViewJumpToTop = imageViewJumpToTop;
        this.layoutPortfolioAddBtnContainer = layoutPortfolioAddBtnContainer;
        this.layoutPortfolioAllMarketEmptyContainer = layoutPortfolioAllMarketEmptyContainer;
        this.layoutPortfolioMarketEmptyContainer = layoutPortfolioMarketEmptyContainer;
        this.layoutSortingDataColumn1 = layoutSortingDataColumn1;
        this.layoutSortingDataColumn2 = layoutSortingDataColumn2;
        this.layoutSortingDataColumn3 = layoutSortingDataColumn3;
        this.layoutSortingDataColumn4 = layoutSortingDataColumn4;
        this.pullToRefreshFrame = pullToRefreshFrame;
        this.recyclerViewWatchList = recyclerViewWatchList;
        this.textViewAllMarketEmptyLabel = textViewAllMarketEmptyLabel;
        this.textViewEmptyPortfolioLabel = textViewEmptyPortfolioLabel;
        this.textViewHeaderChangeLabel = textViewHeaderChangeLabel;
        this.textViewHeaderLowHighLabel = textViewHeaderLowHighLabel;
        this.textViewHeaderNavLabel = textViewHeaderNavLabel;
        this.textViewHeaderPctChangeLabel = textViewHeaderPctChangeLabel;
        this.textViewHeaderPeLabel = textViewHeaderPeLabel;
        this.textViewHeaderPremiumLabel = textViewHeaderPremiumLabel;
        this.textViewHeaderStockCodeLabel = textViewHeaderStockCodeLabel;
        this.textViewHeaderTurnoverLabel = textViewHeaderTurnoverLabel;
        this.textViewHeaderVolumeLabel = textViewHeaderVolumeLabel;
        this.textViewHeaderYieldLabel = textViewHeaderYieldLabel;
        this.textViewMyPortfolioEmptyMarketLabel = textViewMyPortfolioEmptyMarketLabel;
        this.textViewSelectMarketBtnAll = textViewSelectMarketBtnAll;
        this.textViewSelectMarketBtnCn = textViewSelectMarketBtnCn;
        this.textViewSelectMarketBtnHk = textViewSelectMarketBtnHk;
        this.textViewSelectMarketBtnUs = textViewSelectMarketBtnUs;
    }
}
