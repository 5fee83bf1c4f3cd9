/*
 * Binds a QuoteItem to a row that shows its name, its symbol and at most one of four market
 * labels. applyStockQuote stores the item in the inherited stockQuote field, sets dirty bit 0,
 * notifies property id 1 and schedules a rebind; requestUpdate sets bit 1 instead. executeBindings
 * snapshots and clears the flags under the instance lock. If either low bit was set, it renders
 * the name and symbol through Html.fromHtml and shows only the label whose market code matches.
 * The flag word is the state shared between the setters and the binding pass.
 */
package app.databinding.stock;

import android.text.Html;
import android.text.Spanned;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.valletro.cms.R;

import app.quote.QuoteItem;

public class MarketLabelBindingImpl extends StockQuoteBinding {

    /**
     * Slots 7 to 10 are found by id; slots 0 to 6 are filled by mapBindings from binding tags.
     */
    private static final SparseIntArray sViewsWithIds;
    private final FrameLayout mboundView0;
    private final TextView mboundView2;
    private final TextView mboundView3;
    private final TextView mboundView4;
    private final TextView mboundView5;
    // bit 0: bound item changed, bit 1: everything invalidated
    private long mDirtyFlags;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.container, 7);
        sViewsWithIds.put(android.R.id.text1, 8);
        sViewsWithIds.put(R.id.image_view_checkbox, 9);
        sViewsWithIds.put(R.id.drag_handle, 10);
    }

    public MarketLabelBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 11, null, sViewsWithIds));
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        QuoteItem item = this.stockQuote;
        // Mask 3 keeps bits 0 and 1, so either a new item or a full invalidation leads to the same
        // full recompute of every bound value.
        long itemDirty = dirtyFlags & 3L;
        String symbol = null;
        CharSequence nameText = null;
        // Starts as 0 (View.VISIBLE) and changes to GONE only inside the recompute branch.
        int hkVisibility = 0;
        int szVisibility;
        int usVisibility;
        int shVisibility;
        Spanned symbolSpanned;
        if (itemDirty != 0L) {
            String market;
            String name;
            // A null item leaves symbol, name and market null; these become empty Spanned text,
            // and all four labels become GONE.
            if (item != null) {
                symbol = item.code;
                // nameText briefly holds the symbol, but the rendered name replaces it at the end
                // of this branch.
                nameText = symbol;
                market = item.market;
                name = item.name;
            } else {
                name = null;
                market = null;
            }
            // Null is swapped for an empty string first, and markup in the code or name is
            // rendered rather than shown literally.
            symbolSpanned = Html.fromHtml(symbol != null ? symbol : "");
            Spanned nameSpanned = Html.fromHtml(name != null ? name : "");
            boolean isSz;
            boolean isUs;
            boolean isSh;
            boolean isHk;
            // Matching ignores case, e.g. "hk" selects the HK label; an unknown code such as "JP"
            // leaves all four hidden.
            if (market != null) {
                isSz = market.equalsIgnoreCase("SZ");
                isUs = market.equalsIgnoreCase("US");
                isSh = market.equalsIgnoreCase("SH");
                isHk = market.equalsIgnoreCase("HK");
            } else {
                isHk = false;
                isSz = false;
                isUs = false;
                isSh = false;
            }
            // The higher flag bits record the outcome of each market test; the visibilities below
            // are taken from the booleans directly.
            if (itemDirty != 0L) {
                dirtyFlags |= isSz ? 32L : 16L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isUs ? 512L : 256L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isSh ? 128L : 64L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isHk ? 8L : 4L;
            }
            // 0 is View.VISIBLE and 8 is View.GONE; a string equals at most one of the four codes,
            // so at most one label is visible.
            szVisibility = isSz ? 0 : 8;
            usVisibility = isUs ? 0 : 8;
            shVisibility = isSh ? 0 : 8;
            if (!isHk) {
                hkVisibility = 8;
            }
            nameText = nameSpanned;
        } else {
            symbolSpanned = null;
            szVisibility = 0;
            usVisibility = 0;
            shVisibility = 0;
        }
        // The rendered name goes to newsCounterText and the rendered symbol to changeBoxText, both
        // through TextBindingAdapter.setText.
        if ((dirtyFlags & 3L) != 0L) {
            this.mboundView2.setVisibility(hkVisibility);
            this.mboundView3.setVisibility(shVisibility);
            this.mboundView4.setVisibility(szVisibility);
            this.mboundView5.setVisibility(usVisibility);
            adapter.TextBindingAdapter.setText(this.newsCounterText, nameText);
            adapter.TextBindingAdapter.setText(this.changeBoxText, symbolSpanned);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public void applyStockQuote(QuoteItem quoteItem) {
        this.stockQuote = quoteItem;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Assigns 2, replacing any pending bit 0; both bits lead to the same recompute, so no update
     * is skipped.
     */
    public void requestUpdate() {
        synchronized (this) {
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    private MarketLabelBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (FrameLayout) bindings[7], (RelativeLayout) bindings[10], (ImageView) bindings[9], (TextView) bindings[8], (TextView) bindings[1], (TextView) bindings[6]);
        // -1 sets every bit until requestUpdate, at the end of the constructor, narrows it to 2.
        this.mDirtyFlags = -1;
        FrameLayout frameLayout = (FrameLayout) bindings[0];
        this.mboundView0 = frameLayout;
        frameLayout.setTag(null);
        TextView hkLabel = (TextView) bindings[2];
        this.mboundView2 = hkLabel;
        hkLabel.setTag(null);
        TextView shLabel = (TextView) bindings[3];
        this.mboundView3 = shLabel;
        shLabel.setTag(null);
        TextView szLabel = (TextView) bindings[4];
        this.mboundView4 = szLabel;
        szLabel.setTag(null);
        TextView usLabel = (TextView) bindings[5];
        this.mboundView5 = usLabel;
        usLabel.setTag(null);
        // The two inherited views written by executeBindings also get their binding tags cleared.
        this.newsCounterText.setTag(null);
        this.changeBoxText.setTag(null);
        setRootTag(view);
        requestUpdate();
    }
}
