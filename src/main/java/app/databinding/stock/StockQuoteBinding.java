/*
 * Declares six views that each stock quote binding receives already located through its
 * constructor, an abstract applyStockQuote hook that takes a QuoteItem, and a protected stockQuote
 * field that subclasses can reach.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.quote.QuoteItem;

public abstract class StockQuoteBinding extends ViewDataBinding{
    
    public final FrameLayout flashContainer;

    public final RelativeLayout newsCounterContainer;

    public final ImageView expandImage;

    public final TextView highLowText;

    public final TextView newsCounterText;

    public final  TextView changeBoxText;

    /**
     * The first three arguments go straight to ViewDataBinding. The six views are stored as final
     * fields and never looked up here, so a subclass must pass them in this parameter order.
     */
    protected StockQuoteBinding(Object bindingComponent, View root, int localFieldCount,
                                FrameLayout flashContainer, RelativeLayout newsCounterContainer,
                                ImageView expandImage, TextView highLowText, TextView newsCounterText
                                , TextView changeBoxText) {
        super(bindingComponent, root, localFieldCount);
        this.flashContainer = flashContainer;
        this.newsCounterContainer = newsCounterContainer;
        this.expandImage = expandImage;
        this.highLowText = highLowText;
        this.newsCounterText = newsCounterText;
        this.changeBoxText = changeBoxText;
    }

    public abstract void applyStockQuote(QuoteItem quoteItem);

    protected QuoteItem stockQuote;
}
