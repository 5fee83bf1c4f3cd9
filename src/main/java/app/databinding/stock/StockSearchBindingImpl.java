/*
 * Binds the stock search layout by mapping six view ids into a seven-slot array, with the root in
 * slot 0, and casting each slot into StockSearchBinding's constructor. A dirty flag kept under
 * this object's lock tracks pending work. Construction sets it through markDirty and requests a
 * rebind, hasPendingBindings reports it, and executeBindings clears it without touching any view.
 */
package app.databinding.stock;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;

public class StockSearchBindingImpl extends StockSearchBinding {

    private static final SparseIntArray VIEWS_WITH_IDS;

    private long mDirtyFlags;
    private final RelativeLayout mRoot;

    static {
        // These slot numbers are the indexes the private constructor's bindings[...] reads use, so
        // both must change together.
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_close, 1);
        VIEWS_WITH_IDS.put(R.ViewIds.image_view_search_icon, 2);
        VIEWS_WITH_IDS.put(R.ViewIds.edit_text_stock_search, 3);
        VIEWS_WITH_IDS.put(R.ViewIds.image_view_clear_text, 4);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_stock_count, 5);
        VIEWS_WITH_IDS.put(R.ViewIds.recycler_view_stock_search, 6);
    }

    public StockSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 7 is the root plus the six mapped views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, VIEWS_WITH_IDS));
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

    /**
     * The flag is set under the lock, and requestRebind() is called only after the lock is released.
     */
    public void markDirty() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    private StockSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The views are reordered for the superclass: slot 3 (edit_text_stock_search) becomes the
        // first argument, editStockSearch, and slot 1 (text_view_close) goes fifth, to
        // textViewClose.
        super(bindingComponent, root, 0, (EditText) bindings[3], (ImageView) bindings[4], (ImageView) bindings[2], (RecyclerView) bindings[6], (TextView) bindings[1], (TextView) bindings[5]);
        this.mDirtyFlags = -1;
        // The root must be a RelativeLayout, or this cast throws ClassCastException.
        this.mRoot = (RelativeLayout) bindings[0];
        this.mRoot.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
