/*
 * Abstract binding base for a stock quote card. It exposes twenty-two child views as public final
 * fields, among them expand controls, layout containers, price and change text, trade buttons and
 * a flash overlay. It also holds the QuoteItem being shown. Subclasses supply the views to the
 * constructor and implement setData; getData returns whatever the data field currently holds.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import app.quote.QuoteItem;

public abstract class StockCardBinding extends ViewDataBinding {

    public final ImageView expandButton;

    public final LinearLayout expandContainer;

    public final LinearLayout changeBoxContainer;

    public final FrameLayout chartContainer;

    public final LinearLayout navContainer;

    public final LinearLayout peYieldContainer;

    public final LinearLayout volumeTurnoverContainer;

    public final LinearLayout expandPartContainer;

    public final RelativeLayout newsCounterContainer;

    public final TextView buyButton;

    public final TextView lastPriceText;

    public final TextView highLowIndicator;

    public final TextView changeText;

    public final AppCompatTextView percentText;

    public final TextView newsCounterText;

    public final TextView volumeText;

    public final TextView sellButton;

    public final TextView turnoverText;

    public final TextView peText;

    public final TextView usBuyButton;

    public final TextView usSellButton;

    public final View flashView;

    /**
     * Null until a subclass assigns it; StockCardBindingImpl sets it in setData and reads it in
     * executeBindings.
     */
    protected QuoteItem data;

    /**
     * StockCardBindingImpl stores the item, marks the binding dirty and schedules a rebind; a null
     * item renders as empty or placeholder text instead of failing.
     */
    public abstract void setData(QuoteItem item);

    /**
     * Returns the field as it stands, so it is null before the first setData.
     */
    public QuoteItem getData() {
        return data;
    }

    /**
     * Views are stored in parameter order with no checks; many parameters share the TextView type,
     * so a swapped pair in a subclass call would still compile and bind the wrong view.
     */
    protected StockCardBinding(Object bindingComponent, View view, int localFieldCount, ImageView expandButton, LinearLayout expandContainer, LinearLayout changeBoxContainer, FrameLayout chartContainer, LinearLayout navContainer, LinearLayout peYieldContainer, LinearLayout volumeTurnoverContainer, LinearLayout expandPartContainer, RelativeLayout newsCounterContainer, TextView buyButton, TextView lastPriceText, TextView highLowIndicator, TextView changeText, AppCompatTextView percentText, TextView newsCounterText, TextView volumeText, TextView sellButton, TextView turnoverText, TextView peText, TextView usBuyButton, TextView usSellButton, View flashView) {
        super(bindingComponent, view, localFieldCount);
        this.expandButton = expandButton;
        this.expandContainer = expandContainer;
        this.changeBoxContainer = changeBoxContainer;
        this.chartContainer = chartContainer;
        this.navContainer = navContainer;
        this.peYieldContainer = peYieldContainer;
        this.volumeTurnoverContainer = volumeTurnoverContainer;
        this.expandPartContainer = expandPartContainer;
        this.newsCounterContainer = newsCounterContainer;
        this.buyButton = buyButton;
        this.lastPriceText = lastPriceText;
        this.highLowIndicator = highLowIndicator;
        this.changeText = changeText;
        this.percentText = percentText;
        this.newsCounterText = newsCounterText;
        this.volumeText = volumeText;
        this.sellButton = sellButton;
        this.turnoverText = turnoverText;
        this.peText = peText;
        this.usBuyButton = usBuyButton;
        this.usSellButton = usSellButton;
        this.flashView = flashView;
    }
}
