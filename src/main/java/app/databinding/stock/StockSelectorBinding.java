/*
 * Abstract binding base for a selector row. It exposes an image, name and symbol texts, four
 * market label texts and the root layout as public final fields, and keeps a protected MarketInfo
 * for subclasses to fill through setData.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.quote.MarketInfo;

public abstract class StockSelectorBinding extends ViewDataBinding {

    public final ImageView selectorImage;

    public final TextView hkLabel;

    public final TextView nameText;

    public final TextView shLabel;

    public final TextView symbolText;

    public final TextView szLabel;

    public final TextView usLabel;

    public final LinearLayout rootLayout;

    /**
     * Holds whatever setData last stored; null until then, and this class offers no getter for it.
     */
    protected MarketInfo data;

    /**
     * a function to populate necessary data
     */
    public abstract void setData(MarketInfo item);

    /**
     * Views are stored in parameter order; the six TextView parameters share a type, so a subclass
     * call must pass them in exactly this order.
     */
    protected StockSelectorBinding(Object bindingComponent, View view, int localFieldCount, ImageView selectorImage, TextView hkLabel, TextView nameText, TextView shLabel, TextView symbolText, TextView szLabel, TextView usLabel, LinearLayout rootLayout) {
        super(bindingComponent, view, localFieldCount);
        this.selectorImage = selectorImage;
        this.hkLabel = hkLabel;
        this.nameText = nameText;
        this.shLabel = shLabel;
        this.symbolText = symbolText;
        this.szLabel = szLabel;
        this.usLabel = usLabel;
        this.rootLayout = rootLayout;
    }
}
