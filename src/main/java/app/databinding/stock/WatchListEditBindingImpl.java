/*
 * Binds the watch-list editing layout: five view ids map to slots 1 to 5, mapBindings fills a
 * six-slot array with the root in slot 0, and the private constructor casts those slots into
 * WatchListEditBinding's parameters. As in the other bindings, markDirty sets the dirty flag at
 * the end of construction, and executeBindings clears it without writing to any view.
 */
package app.databinding.stock;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;

public class WatchListEditBindingImpl extends WatchListEditBinding {

    private static final SparseIntArray VIEWS_WITH_IDS;

    private long mDirtyFlags;
    private final LinearLayout mRoot;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_stock_label, 1);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_stock_qty, 2);
        VIEWS_WITH_IDS.put(R.ViewIds.recyclerview_watch_list_edit, 3);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_all_choose, 4);
        VIEWS_WITH_IDS.put(R.ViewIds.text_view_delete, 5);
    }

    public WatchListEditBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 6 is the root plus the five mapped views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, VIEWS_WITH_IDS));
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
        // The flag is set under the lock, and requestRebind() runs after the lock is released.
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    private WatchListEditBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The list in slot 3 is passed first, and the two labels in slots 1 and 2 go last,
        // matching the superclass's alphabetical parameters.
        super(bindingComponent, root, 0, (RecyclerView) bindings[3], (TextView) bindings[4], (TextView) bindings[5], (TextView) bindings[1], (TextView) bindings[2]);
        this.mDirtyFlags = -1;
        // This root is a LinearLayout, unlike the RelativeLayout roots of the other bindings here,
        // and a root of another type fails the cast.
        this.mRoot = (LinearLayout) bindings[0];
        this.mRoot.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
