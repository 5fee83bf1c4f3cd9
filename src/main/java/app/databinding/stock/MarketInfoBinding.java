/*
 * Abstract binding base for a market-information view that exposes its six child views as public
 * final fields: an info image, a delay-label container and four text views. Subclasses find the
 * views and pass them in through the constructor.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class MarketInfoBinding extends ViewDataBinding {

    public final ImageView infoButton;

    public final LinearLayout delayLabelContainer;

    public final TextView lastUpdateTimeText;

    public final TextView lastUpdateLabel;

    public final TextView marketTypeText;

    public final TextView quoteTypeText;

    /**
     * Each view is stored as given, with no null check, after ViewDataBinding has received the
     * component, the root view and the local field count.
     */
    protected MarketInfoBinding(Object bindingComponent, View view, int localFieldCount, ImageView infoButton, LinearLayout delayLabelContainer, TextView lastUpdateTimeText, TextView lastUpdateLabel, TextView marketTypeText, TextView quoteTypeText) {
        super(bindingComponent, view, localFieldCount);
        this.infoButton = infoButton;
        this.delayLabelContainer = delayLabelContainer;
        this.lastUpdateTimeText = lastUpdateTimeText;
        this.lastUpdateLabel = lastUpdateLabel;
        this.marketTypeText = marketTypeText;
        this.quoteTypeText = quoteTypeText;
    }
}
