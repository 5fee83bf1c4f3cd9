/*
 * Maps layout resource ids to data binding classes for the data binding library. A static table
 * turns each of nine layout ids into a local index from 1 to 9. getDataBinder looks up that index,
 * then reads the view's tag, which names the layout folder and file the view came from, and builds
 * the matching binding class. Layouts missing from the table yield null. The overload for several
 * root views builds nothing and only checks that a tag is present.
 */
package com.valletro.cms;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import app.databinding.stock.PortfolioBindingImpl;
import app.databinding.stock.PortfolioSimpleBindingImpl;
import app.databinding.stock.StockSearchBindingImpl;
import app.databinding.stock.WatchListEditBindingImpl;
import app.databinding.stock.StockQuoteLandscapeBinding;
import app.databinding.stock.StockQuotePortraitBinding;
import app.databinding.stock.MarketLabelBindingImpl;
import app.databinding.stock.SequenceItemBindingImpl;
import app.databinding.stock.StockSelectorBindingImpl;
import app.databinding.stock.StockCardBindingImpl;
import app.databinding.stock.MarketInfoBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Keys are layout ids and values are the case numbers in getDataBinder's switch.
     * SparseIntArray.get returns 0 for an absent key, so 0 is never used as a value here.
     */
    private static final SparseIntArray layoutIdMap;

    static {
        // Initial capacity 9 matches the nine entries put below.
        layoutIdMap = new SparseIntArray(9);
        layoutIdMap.put(R.layout.cms_dialog_wathclist_stock_search_dialog, 1);
        layoutIdMap.put(R.layout.fragment_watchlist_cms, 2);
        layoutIdMap.put(R.layout.fragment_watchlist_cms_edit, 3);
        layoutIdMap.put(R.layout.list_item_watchlist_cms, 4);
        layoutIdMap.put(R.layout.list_item_watchlist_cms_edit_mode, 5);
        layoutIdMap.put(R.layout.list_item_watchlist_cms_edit_mode_header, 6);
        layoutIdMap.put(R.layout.list_item_watchlist_cms_stock_search, 7);
        layoutIdMap.put(R.layout.list_item_watchlist_cms_zoom, 8);
        layoutIdMap.put(R.layout.view_item_header_watchlist, 9);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Unknown layouts map to 0, so the positive check lets only the nine listed layouts reach
        // the tag checks.
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if (localizedLayoutId > 0) {
            // A known layout whose root view has no tag cannot be matched to a variant, so it
            // fails here before any case runs.
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                // Each case compares the tag with every known variant of that layout and throws
                // when none matches. A view from an unlisted folder or variant fails loudly rather
                // than getting some other binding class.
                case 1:
                    if ("layout/cms_dialog_wathclist_stock_search_dialog_0".equals(tag)) {
                        return new StockSearchBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for cms_dialog_wathclist_stock_search_dialog is invalid. Received: " + tag);
                // fragment_watchlist_cms has two variants told apart by the tag's folder prefix:
                // layout-land gives PortfolioSimpleBindingImpl, and layout gives
                // PortfolioBindingImpl. The tags are distinct, so the order of the checks does not
                // change the result.
                case 2:
                    if ("layout-land/fragment_watchlist_cms_0".equals(tag)) {
                        return new PortfolioSimpleBindingImpl(bindingComponent, view);
                    }
                    if ("layout/fragment_watchlist_cms_0".equals(tag)) {
                        return new PortfolioBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_watchlist_cms is invalid. Received: " + tag);
                case 3:
                    if ("layout/fragment_watchlist_cms_edit_0".equals(tag)) {
                        return new WatchListEditBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_watchlist_cms_edit is invalid. Received: " + tag);
                // list_item_watchlist_cms also has two variants: a layout/ tag yields
                // StockQuoteLandscapeBinding, and a layout-land/ tag yields
                // StockQuotePortraitBinding.
                case 4:
                    if ("layout/list_item_watchlist_cms_0".equals(tag)) {
                        return new StockQuoteLandscapeBinding(bindingComponent, view);
                    }
                    if ("layout-land/list_item_watchlist_cms_0".equals(tag)) {
                        return new StockQuotePortraitBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for list_item_watchlist_cms is invalid. Received: " + tag);
                case 5:
                    if ("layout/list_item_watchlist_cms_edit_mode_0".equals(tag)) {
                        return new MarketLabelBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for list_item_watchlist_cms_edit_mode is invalid. Received: " + tag);
                case 6:
                    if ("layout/list_item_watchlist_cms_edit_mode_header_0".equals(tag)) {
                        return new SequenceItemBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for list_item_watchlist_cms_edit_mode_header is invalid. Received: " + tag);
                case 7:
                    if ("layout/list_item_watchlist_cms_stock_search_0".equals(tag)) {
                        return new StockSelectorBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for list_item_watchlist_cms_stock_search is invalid. Received: " + tag);
                case 8:
                    if ("layout/list_item_watchlist_cms_zoom_0".equals(tag)) {
                        return new StockCardBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for list_item_watchlist_cms_zoom is invalid. Received: " + tag);
                case 9:
                    if ("layout/view_item_header_watchlist_0".equals(tag)) {
                        return new MarketInfoBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for view_item_header_watchlist is invalid. Received: " + tag);
            }
        }
        // Reached only for layouts missing from the table, since each of the nine indexes has a
        // case that either returns or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Throws only when views is non-null and non-empty, the layout is in the table and the
        // first view has no tag. In every other case, a tagged first view included, it returns
        // null, because no binding here is built from several roots.
        if (!(views == null || views.length == 0 || layoutIdMap.get(layoutId) <= 0 || views[0].getTag() != null)) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }
}
