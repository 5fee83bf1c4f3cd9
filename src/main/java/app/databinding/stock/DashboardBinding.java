/*
 * Holds references to the views of one dashboard layout and a QuoteItem model slot, for a binding
 * subclass to fill in. The protected constructor receives every view by position and stores each
 * in a public final field, so the references never change after construction. getViewModel returns
 * the protected viewModel field, and setting it is left to the abstract setViewModel.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.quote.QuoteItem;

/**
 * It declares setViewModel without a body, so an instance exists only through a subclass that
 * supplies that method and calls the protected constructor.
 */
public abstract class DashboardBinding extends ViewDataBinding {

    public final FrameLayout frameContent;
    public final ImageView imageViewLogo;
    public final RelativeLayout layoutHeader;
    public final LinearLayout layoutItem1;
    public final LinearLayout layoutItem2;
    public final LinearLayout layoutItem3;
    public final LinearLayout layoutItem4;
    public final LinearLayout layoutMiddle;
    public final LinearLayout layoutTop;
    public final TextView textViewLabel1;
    public final TextView textViewLabel2;
    public final TextView textViewLabel3;
    public final TextView textViewLabel4;
    public final TextView textViewLabel5;
    public final TextView textViewLabel6;
    public final TextView textViewTitle;
    public final TextView textViewValue1;
    public final TextView textViewValue2;
    public final TextView textViewValue3;
    public final TextView textViewValue4;
    public final TextView textViewValue5;
    public final TextView textViewValue6;
    public final View viewDivider;
    public final View viewFooterDivider;
    /**
     * This class never assigns it, so it reads null until a subclass or other code in this package
     * writes it.
     */
    protected QuoteItem viewModel;

    /**
     * Parameters after _localFieldCount come in the order listed here, not in the alphabetical
     * field order. A caller passing views by position must follow this list exactly, because views
     * of the same type could be swapped without any compile error; the title plus the six label
     * and six value TextViews are thirteen such views.
     */
    protected DashboardBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView imageViewLogo, LinearLayout layoutTop, LinearLayout layoutMiddle, FrameLayout frameContent, LinearLayout layoutItem1, LinearLayout layoutItem2, LinearLayout layoutItem3, LinearLayout layoutItem4, RelativeLayout layoutHeader, TextView textViewTitle, View viewDivider, TextView textViewLabel1, TextView textViewValue1, TextView textViewLabel2, TextView textViewValue2, TextView textViewLabel3, TextView textViewValue3, TextView textViewLabel4, TextView textViewValue4, TextView textViewLabel5, TextView textViewValue5, TextView textViewLabel6, TextView textViewValue6, View viewFooterDivider) {
        // The three leading arguments go unchanged to ViewDataBinding, and each view argument is
        // then stored as given, with no null check.
        super(_bindingComponent, _root, _localFieldCount);
        this.imageViewLogo = imageViewLogo;
        this.layoutTop = layoutTop;
        this.layoutMiddle = layoutMiddle;
        this.frameContent = frameContent;
        this.layoutItem1 = layoutItem1;
        this.layoutItem2 = layoutItem2;
        this.layoutItem3 = layoutItem3;
        this.layoutItem4 = layoutItem4;
        this.layoutHeader = layoutHeader;
        this.textViewTitle = textViewTitle;
        this.viewDivider = viewDivider;
        this.textViewLabel1 = textViewLabel1;
        this.textViewValue1 = textViewValue1;
        this.textViewLabel2 = textViewLabel2;
        this.textViewValue2 = textViewValue2;
        this.textViewLabel3 = textViewLabel3;
        this.textViewValue3 = textViewValue3;
        this.textViewLabel4 = textViewLabel4;
        this.textViewValue4 = textViewValue4;
        this.textViewLabel5 = textViewLabel5;
        this.textViewValue5 = textViewValue5;
        this.textViewLabel6 = textViewLabel6;
        this.textViewValue6 = textViewValue6;
        this.viewFooterDivider = viewFooterDivider;
    }

    public abstract void setViewModel(QuoteItem viewModel);

    /**
     * Returns the field as it is, including null if nothing has set it.
     */
    public QuoteItem getViewModel() {
        return this.viewModel;
    }
}
