/*
 * Concrete binding for that row, with no data bound to it: views come from the id map or from the
 * root's binding tag, and executeBindings only clears the dirty flags. The constructor sets every
 * flag; requestUpdate then sets bit 1 and schedules one pass, which leaves hasPendingBindings
 * false.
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

public class SequenceItemBindingImpl extends SequenceItemBinding {

    /**
     * Slot 0 is absent from the map, so mapBindings fills it with the root from its binding tag;
     * the constructor then clears that tag.
     */
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.image_view_checkbox, 1);
        sViewsWithIds.put(R.id.text_view_market_type, 2);
        sViewsWithIds.put(R.id.image_view_sequence_up, 3);
        sViewsWithIds.put(R.id.image_view_sequence_down, 4);
    }

    public SequenceItemBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 5, null, sViewsWithIds));
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        // No view depends on the flags, so clearing them under the lock is the whole pass.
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
     * Assigning 2 makes hasPendingBindings true until the scheduled pass clears it.
     */
    public void requestUpdate() {
        synchronized (this) {
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    private SequenceItemBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (ImageView) bindings[1], (ImageView) bindings[4], (ImageView) bindings[3], (TextView) bindings[2], (LinearLayout) bindings[0]);
        this.mDirtyFlags = -1;
        this.rootLayout.setTag(null);
        setRootTag(view);
        requestUpdate();
    }
}
