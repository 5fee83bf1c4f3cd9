/*
 * Binds a reduced portfolio layout to the same PortfolioBinding fields as PortfolioBindingImpl,
 * with the same dirty-flag cycle. Construction maps 25 views into a 26-slot array, casts them into
 * the superclass constructor and then marks the binding dirty, while executeBindings only clears
 * the flag. The layout has no view for layoutPortfolioMarketEmptyContainer,
 * textViewEmptyPortfolioLabel or textViewMyPortfolioEmptyMarketLabel, so those three fields are
 * null on this binding.
 */
package app.databinding.stock;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Reuses PortfolioBinding for a layout that has 25 mapped views instead of 28.
 */
public class PortfolioSimpleBindingImpl extends PortfolioBinding {

    /**
     * Slot 0 holds the root and slots 1 to 25 hold views. Numbers from 21 up differ from
     * PortfolioBindingImpl's table, so indexes cannot be copied between the two classes.
     */
    private static final SparseIntArray VIEWS_WITH_IDS;

    private long mDirtyFlags;
    private final RelativeLayout mRoot;

    static {
        // Here cn is slot 3 and us is slot 4, the reverse of PortfolioBindingImpl, and the private
        // constructor reads bindings[3] for the cn field and bindings[4] for us to match.
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_select_market_btn_all, 1);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_select_market_btn_hk, 2);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_select_market_btn_cn, 3);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_select_market_btn_us, 4);
        VIEWS_WITH_IDS.put(R.ViewIds.layout_sorting_data_column_1, 5);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_stock_code_label, 6);
        VIEWS_WITH_IDS.put(R.ViewIds.layout_sorting_data_column_2, 7);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_low_high_label, 8);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_premium_label, 9);
        VIEWS_WITH_IDS.put(R.ViewIds.layout_sorting_data_column_3, 10);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_change_label, 11);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_pct_change_label, 12);
        VIEWS_WITH_IDS.put(R.ViewIds.layout_sorting_data_column_4, 13);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_volume_label, 14);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_turnover_label, 15);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_pe_label, 16);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_yield_label, 17);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_header_nav_label, 18);
        VIEWS_WITH_IDS.put(R.ViewIds.pull_to_refresh_frame, 19);
        VIEWS_WITH_IDS.put(R.ViewIds.recyclerview_watch_list, 20);
        // With the market-empty container and its label absent, jump_to_top sits at slot 21, where
        // PortfolioBindingImpl has it at 23.
        VIEWS_WITH_IDS.put(R.ViewIds.image_view_jump_to_top, 21);
        VIEWS_WITH_IDS.put(R.ViewIds.layout_portfolio_all_market_empty_container, 22);
        VIEWS_WITH_IDS.put(R.ViewIds.image_view_empty_portfolio_label, 23);
        VIEWS_WITH_IDS.put(R.ViewIds.layout_portfolio_add_btn_container, 24);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_all_market_empty_label, 25);
    }

    public PortfolioSimpleBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 26 is the root plus 25 mapped views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 26, null, VIEWS_WITH_IDS));
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public void markDirty() {
        synchronized (this) {
            // The flag is set under the lock, and requestRebind() runs after the lock is released.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    private PortfolioSimpleBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The three null arguments fill the positions of layoutPortfolioMarketEmptyContainer,
        // textViewEmptyPortfolioLabel and textViewMyPortfolioEmptyMarketLabel, so code reading
        // those fields from this binding must handle null.
        super(bindingComponent, root, 0, (ImageView) bindings[23], (ImageView) bindings[21], (RelativeLayout) bindings[24], (RelativeLayout) bindings[22], null, (LinearLayout) bindings[5], (LinearLayout) bindings[7], (LinearLayout) bindings[10], (LinearLayout) bindings[13], (PtrFrameLayout) bindings[19], (RecyclerView) bindings[20], (TextView) bindings[25], null, (TextView) bindings[11], (TextView) bindings[8], (TextView) bindings[18], (TextView) bindings[12], (TextView) bindings[16], (TextView) bindings[9], (TextView) bindings[6], (TextView) bindings[15], (TextView) bindings[14], (TextView) bindings[17], null, (TextView) bindings[1], (TextView) bindings[3], (TextView) bindings[2], (TextView) bindings[4]);
        // Any nonzero value marks a pending rebind, and markDirty below overwrites it with 1.
        this.mDirtyFlags = -1;
        this.mRoot = (RelativeLayout) bindings[0];
        // The root's tag is cleared before setRootTag(root) attaches this binding to the root.
        this.mRoot.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
