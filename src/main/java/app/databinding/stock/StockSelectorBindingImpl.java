/*
 * Concrete selector binding in which no view depends on data: slots 1 to 7 come from the id map
 * and slot 0 from the root's binding tag. executeBindings only clears the dirty flags. setData
 * keeps the MarketInfo in the inherited field but sets no dirty bit and schedules no rebind. The
 * constructor sets every flag; requestUpdate then sets bit 1 and schedules the pass that clears
 * it.
 */
package app.databinding.stock;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.valletro.cms.R;

import app.quote.MarketInfo;

public class StockSelectorBindingImpl extends StockSelectorBinding {

    /**
     * Slot 0, the root layout, is not in the map; mapBindings finds it by its binding tag.
     */
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.text_view_name, 1);
        sViewsWithIds.put(R.id.text_view_hk_market_label, 2);
        sViewsWithIds.put(R.id.text_view_sh_market_label, 3);
        sViewsWithIds.put(R.id.text_view_sz_market_label, 4);
        sViewsWithIds.put(R.id.text_view_us_market_label, 5);
        sViewsWithIds.put(R.id.text_view_symbol, 6);
        sViewsWithIds.put(R.id.image_view_stock_selector, 7);
    }

    public StockSelectorBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 8, null, sViewsWithIds));
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        // No view reads the flags, so clearing them under the lock is the whole pass.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    /**
     * Only the field changes; hasPendingBindings is unaffected by this call.
     */
    @Override
    public void setData(MarketInfo marketInfo) {
        this.data = marketInfo;
    }

    /**
     * Assigning 2 under the lock makes hasPendingBindings true until the scheduled pass clears it.
     */
    public void requestUpdate() {
        synchronized (this) {
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    private StockSelectorBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (ImageView) bindings[7], (TextView) bindings[2], (TextView) bindings[1], (TextView) bindings[3], (TextView) bindings[6], (TextView) bindings[4], (TextView) bindings[5], (LinearLayout) bindings[0]);
        // -1 sets every bit; the requestUpdate call below narrows it to 2 before any pass runs.
        this.mDirtyFlags = -1;
        this.rootLayout.setTag(null);
        setRootTag(view);
        requestUpdate();
    }
}
