/*
 * Abstract binding base for a row holding three image views, a text view and its root layout,
 * exposed as public final fields that subclasses supply through the constructor.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class SequenceItemBinding extends ViewDataBinding {

    public final ImageView checkbox;

    public final ImageView sequenceDown;

    public final ImageView sequenceUp;

    public final TextView marketType;

    public final LinearLayout rootLayout;

    /**
     * Stores each view as given; localFieldCount goes to ViewDataBinding unchanged.
     */
    protected SequenceItemBinding(Object bindingComponent, View view, int localFieldCount, ImageView checkbox, ImageView sequenceDown, ImageView sequenceUp, TextView marketType, LinearLayout rootLayout) {
        super(bindingComponent, view, localFieldCount);
        this.checkbox = checkbox;
        this.sequenceDown = sequenceDown;
        this.sequenceUp = sequenceUp;
        this.marketType = marketType;
        this.rootLayout = rootLayout;
    }
}
