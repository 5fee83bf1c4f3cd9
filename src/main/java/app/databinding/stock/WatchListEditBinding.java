/*
 * Declares the five view references of a watch-list editing screen: the list, the select-all and
 * delete controls, and two labels. The protected constructor stores each once in a public final
 * field, and WatchListEditBindingImpl calls it by position.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class WatchListEditBinding extends ViewDataBinding {

    public final RecyclerView recyclerViewWatchListEdit;
    public final TextView textViewAllChoose;
    public final TextView textViewDelete;
    public final TextView textViewStockLabel;
    public final TextView textViewStockQty;

    /**
     * The parameters are in alphabetical order by field name.
     */
    protected WatchListEditBinding(Object _bindingComponent, View _root, int _localFieldCount, RecyclerView recyclerViewWatchListEdit, TextView textViewAllChoose, TextView textViewDelete, TextView textViewStockLabel, TextView textViewStockQty) {
        super(_bindingComponent, _root, _localFieldCount);
        this.recyclerViewWatchListEdit = recyclerViewWatchListEdit;
        this.textViewAllChoose = textViewAllChoose;
        this.textViewDelete = textViewDelete;
        this.textViewStockLabel = textViewStockLabel;
        this.textViewStockQty = textViewStockQty;
    }
}
