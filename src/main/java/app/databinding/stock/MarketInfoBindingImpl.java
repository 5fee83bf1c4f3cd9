/*
 * Concrete binding for the market-information view; its only data-driven work is writing a fixed
 * delay notice into one tagged text view. The constructor maps the views, hands six of them to the
 * base class, keeps the root and the notice view itself, and then calls requestUpdate.
 * requestUpdate sets dirty bit 0 and schedules a rebind. executeBindings later reads and clears
 * the flags under the instance lock and writes the notice only when bit 0 was set.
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

public class MarketInfoBindingImpl extends MarketInfoBinding {

    /**
     * Maps view ids to bindings-array slots 2 to 7; slots 0 and 1 are missing, so mapBindings
     * fills them from the views' binding tags.
     */
    private static final SparseIntArray sViewsWithIds;
    private final TextView mboundView1;
    /**
     * Bit 0 means the delay notice must be written; after construction it is read and written only
     * under the instance lock.
     */
    private long mDirtyFlags;
    private final LinearLayout rootLayout;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.text_view_market_type, 2);
        sViewsWithIds.put(R.id.text_view_quote_type, 3);
        sViewsWithIds.put(R.id.text_view_delay_label, 4);
        sViewsWithIds.put(R.id.image_view_info_btn, 5);
        sViewsWithIds.put(R.id.text_view_last_update_time_label, 6);
        sViewsWithIds.put(R.id.text_view_last_update_time, 7);
    }

    public MarketInfoBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 8, null, sViewsWithIds));
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        // Example: flags 1 write the delay_15_mins string followed by ")"; with flags 0 the view
        // keeps its current text.
        if ((dirtyFlags & 1) != 0) {
            adapter.TextBindingAdapter.setText(this.mboundView1, this.mboundView1.getResources().getString(R.string.delay_15_mins) + ")");
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    /**
     * Assigns 1 rather than OR-ing; executeBindings reads no other bit, so the outcome is the
     * same.
     */
    public void requestUpdate() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    private MarketInfoBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (ImageView) bindings[5], (LinearLayout) bindings[4], (TextView) bindings[7], (TextView) bindings[6], (TextView) bindings[2], (TextView) bindings[3]);
        // -1 sets every bit until requestUpdate, at the end of the constructor, narrows it to 1
        // before any pass runs.
        this.mDirtyFlags = -1;
        LinearLayout linearLayout = (LinearLayout) bindings[0];
        this.rootLayout = linearLayout;
        linearLayout.setTag(null);
        TextView textView = (TextView) bindings[1];
        this.mboundView1 = textView;
        textView.setTag(null);
        // Registers this binding on the root view once every field is assigned.
        setRootTag(view);
        requestUpdate();
    }
}
