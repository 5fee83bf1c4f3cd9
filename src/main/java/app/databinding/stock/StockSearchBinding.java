/*
 * Declares the six view references of a stock search screen: a search field with its search and
 * clear icons, a close label, a stock count label and a results RecyclerView. The protected
 * constructor stores each view once in a public final field, and StockSearchBindingImpl supplies
 * them.
 */
package app.databinding.stock;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class StockSearchBinding extends ViewDataBinding {

    public final EditText editStockSearch;
    public final ImageView imageViewClearText;
    public final ImageView imageViewSearchIcon;
    public final RecyclerView recyclerViewStockSearch;
    public final TextView textViewClose;
    public final TextView textViewStockCount;

    /**
     * Views arrive in alphabetical field order, and a caller passing them by position must follow
     * this list.
     */
    protected StockSearchBinding(Object _bindingComponent, View _root, int _localFieldCount, EditText editStockSearch, ImageView imageViewClearText, ImageView imageViewSearchIcon, RecyclerView recyclerViewStockSearch, TextView textViewClose, TextView textViewStockCount) {
        super(_bindingComponent, _root, _localFieldCount);
        this.editStockSearch = editStockSearch;
        this.imageViewClearText = imageViewClearText;
        this.imageViewSearchIcon = imageViewSearchIcon;
        this.recyclerViewStockSearch = recyclerViewStockSearch;
        this.textViewClose = textViewClose;
        this.textViewStockCount = textViewStockCount;
    }
}
