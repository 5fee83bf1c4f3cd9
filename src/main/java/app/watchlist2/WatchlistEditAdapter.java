/*
 * Backs an editable, sectioned stock list. Each market is one section, with a header that holds a
 * select-all checkbox and up/down buttons, and stock rows that can be selected and dragged within
 * their own section. All state lives in `sections`: each MarketSection carries its StockItems and
 * the selection flags the rows show. setStockData rebuilds that list, and toggles and moves change
 * it in place. Each toggle calls the sticky-header adapter's notify methods and then
 * SectionChangeListener, so the host can refresh its buttons. The host reads the edited order back
 * through getMarketStocks and getMarketNames.
 */
package app.watchlist2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.zakariya.stickyheaders.SectioningAdapter;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemState;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import app.databinding.stock.SequenceItemBinding;
import app.databinding.stock.StockQuoteBinding;
import app.quote.QuoteItem;

public class WatchlistEditAdapter extends SectioningAdapter
        implements DraggableItemAdapter<RecyclerView.ViewHolder> {

    /**
     * One market's rows. sectionIndex is fixed when the section is built and only feeds the header
     * id in getItemId, so it does not follow the section when the up/down buttons swap it.
     */
    public class MarketSection {
        ArrayList<StockItem> items;
        String market;
        int sectionIndex;
        /**
         * Header checkbox state. Stock toggles keep it equal to whether every item is selected,
         * and while it is true every row in the section is drawn as checked.
         */
        boolean selected = false;

        public MarketSection(int sectionIndex, ArrayList<StockItem> items, String market) {
            this.sectionIndex = sectionIndex;
            this.items = items;
            this.market = market;
        }
    }

    /**
     * One stock row. id is unique within one setStockData call, starts at 100, and is what getItemId()
     * returns for the row.
     */
    public class StockItem {
        QuoteItem stock;
        long id;
        String market;
        boolean selected = false;

        public StockItem(long id, QuoteItem stock, String market) {
            this.stock = stock;
            this.id = id;
            this.market = market;
        }

    }

    /**
     * Held weakly so the adapter does not keep the Context reachable. Header binding reads its
     * market labels through it.
     */
    private WeakReference<Context> contextRef;
    private ArrayList<MarketSection> sections = new ArrayList<MarketSection>();
    /**
     * May be null; both toggle paths check before calling it.
     */
    private SectionChangeListener listener;

    public interface SectionChangeListener {
        void onChanged();
    }

    /**
     * Stable ids are turned on, so getItemId must give each row a distinct id. One empty
     * placeholder section is added, so the adapter never reports zero sections before data
     * arrives. It shows no header because doesSectionHaveHeader is false for an empty section.
     */
    public WatchlistEditAdapter(Context context, WatchlistEditAdapter.SectionChangeListener listener) {
        setHasStableIds(true);
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
        MarketSection section = new MarketSection(0, new ArrayList<StockItem>(), "");
        this.sections.add(section);
    }

    /**
     * The assignment inside the call runs first, so the flipped section flag is the value pushed
     * to every item of the section. sectionPosition is the index captured when the header was
     * bound.
     */
    private void onSectionToggle(MarketSection marketSection, int sectionPosition, View view) {
        // toggle section selection
        setSectionSelected(marketSection, marketSection.selected = !marketSection.selected);
        // Rebinding only this section redraws its header checkbox and all of its rows.
        notifySectionDataSetChanged(sectionPosition);
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Only reachable from the down button, which onBindHeaderViewHolder hides on the last section, so index + 1 stays
     * in range. indexOf is used rather than the bound position because earlier swaps may have
     * moved the section.
     */
    private void moveSectionDown(MarketSection section, View view) {
        int index = sections.indexOf(section);
        Collections.swap(sections, index, index + 1);
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Mirror of moveSectionDown. The up button is hidden on position 0, so index - 1 stays in
     * range. A full refresh is needed because both swapped headers change which arrows they show
     * and which positions their listeners capture.
     */
    private void moveSectionUp(MarketSection section, View view) {
        int index = sections.indexOf(section);
        Collections.swap(sections, index, index - 1);
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Flips one row, then recomputes the section flag from its items. For example, in a section of
     * 3 with 2 already selected, checking the third sets the header checkbox; unchecking any one
     * clears it.
     */
    private void onStockToggle(StockItem item, MarketSection section, int groupPosition, View view) {
        // toggle item selection
        item.selected = !item.selected;
        section.selected = isSectionAllSelected(groupPosition);
        notifySectionDataSetChanged(groupPosition);
        if (listener!= null) {
            listener.onChanged();
        }
    }

    /**
     * Row holder for one stock. Its drag-state calls only delegate to its own DraggableItemState.
     */
    public static class ItemViewHolder extends SectioningAdapter.ItemViewHolder implements DraggableItemViewHolder {

        private final StockQuoteBinding binding;
        private final DraggableItemState dragState = new DraggableItemState();

        ItemViewHolder(StockQuoteBinding binding) {
            super((binding.getRoot()));
            this.binding = binding;
        }

        /**
         * Only the quote is pushed into the layout here; the checkbox state is set separately in
         * onBindItemViewHolder.
         */
        void bind(QuoteItem quote) {
            binding.applyStockQuote(quote);
        }

        @Override
        public void setDragStateFlags(int state) {
            dragState.setFlags(state);
        }

        @Override
        public int getDragStateFlags() {
            return dragState.getFlags();
        }

        @Override
        public DraggableItemState getDragState() {
            return dragState;
        }


    }

    /**
     * Header holder for one market section. Like ItemViewHolder, it delegates its drag state to its
     * own DraggableItemState.
     */
    public static class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder implements DraggableItemViewHolder {
        private final SequenceItemBinding binding;
        private final DraggableItemState dragState = new DraggableItemState();

        HeaderViewHolder(SequenceItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        public void setDragStateFlags(int state) {
            dragState.setFlags(state);
        }

        @Override
        public int getDragStateFlags() {
            return dragState.getFlags();
        }

        @Override
        public DraggableItemState getDragState() {
            return dragState;
        }
    }

    /**
     * The position must be a stock row; the section's own header position throws. The result is
     * the row just below the header, the first slot a drag may reach.
     */
    private int getDraggableStart(int position) {
        int end = position;
        int start;
        int sectionPosition = getSectionForAdapterPosition(end);
        start = getAdapterPositionForSectionHeader(sectionPosition);

        if (end == start) {
            throw new IllegalStateException("section item is expected");
        }
        // Steps back until end sits right after the header. For example, with the header at 5 and
        // position 8, end goes 8 to 7 to 6.
        while ((end > 0) && (start != (end - 1))) {
            --end;
        }

        return end;
    }

    /**
     * Walks forward to the section's last item, start + item count. With start 5 and a section of 3
     * items the result is 8, so a drag never reaches the next header. Passing the header position throws.
     */
    private int getDraggableEnd(int position) {
        int end = position;
        int start;

        int sectionPosition = getSectionForAdapterPosition(end);
        start = getAdapterPositionForSectionHeader(sectionPosition);

        if (end == start) {
            throw new IllegalStateException("section item is expected");
        }
        // The +1 counts the header row itself, so this is the first position after this section:
        // header 5 with 3 items gives 9.
        int startOfNextSection = start + getNumberOfItemsInSection(sectionPosition) + 1;

        while ((end + 1 < startOfNextSection) && (start != (end + 1))) {
            ++end;
        }

        return end;
    }

    /**
     * Sums the rows of every section; the placeholder section adds 0. The fragment checks this
     * total against its 200 limit.
     */
    public int getStockCount() {
        int size = 0;
        for (MarketSection section: this.sections) {
            size += section.items.size();
        }
        return size;
    }
    /**
     * Counts item flags only. onSectionToggle and setAllSelected write item flags as well, so a
     * checked header is counted through its rows.
     */
    public int getSelectedCount() {
        int size = 0;
        for (MarketSection section: this.sections) {
            for (StockItem item: section.items) {
                if (item.selected) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Matches the market name ignoring case, and the first match wins. It returns a new list in
     * the current on-screen order, including drags. It returns null when no section has that
     * market, which every caller checks.
     */
    public ArrayList<QuoteItem> getMarketStocks(String market) {
        for (MarketSection section: sections) {
            if (market.equalsIgnoreCase(section.market)) {
                ArrayList<QuoteItem> ret = new ArrayList<>();
                for (StockItem item: section.items) {
                    ret.add(item.stock);
                }
                return ret ;
            }
        }
        return null;
    }

    /**
     * Section order as shown after any up/down moves. It includes "" when only the placeholder
     * section exists, and includes markets whose sections have no stocks.
     */
    public ArrayList<String> getMarketNames(){
        ArrayList<String> market_list = new ArrayList<>();
        for (MarketSection section: this.sections) {
            market_list.add(section.market);
        }
        return market_list;
    }

    /**
     * Builds one section per HK, CN or US entry of markets, in list order, from fresh StockItems,
     * so earlier selections and drags are dropped. When markets is non-null, all three stock lists
     * must be non-null. Nothing is notified here; callers follow with
     * notifyAllSectionsDataSetChanged.
     */
    public void setStockData(ArrayList<String> markets, ArrayList<QuoteItem> hkStocks, ArrayList<QuoteItem> cnStocks, ArrayList<QuoteItem> usStocks) {
        this.sections.clear();

        // Missing markets that have stocks are appended to the caller's own list, so the
        // fragment's marketList keeps them afterwards.
        if (markets != null) {
            if (hkStocks.size() > 0 && !markets.contains("HK")) {
                markets.add("HK");
            }
            if (cnStocks.size() > 0 && !markets.contains("CN")) {
                markets.add("CN");
            }
            if (usStocks.size() > 0 && !markets.contains("US")) {
                markets.add("US");
            }
        }

        Iterator<String> iterator = markets.iterator();
        // Ids start at 100 and keep counting across markets, so no two rows share an id and none
        // overlaps the zero-or-negative header ids from getItemId(). For example, 3 HK and then 2 US
        // stocks get 100-102 and 103-104.
        int sectionIndex = 0, order = 100;
        // sectionIndex moves on per entry, not per section built. For example, [HK, XX, US] gives
        // HK index 0 and US index 2, because an unknown name builds nothing. A repeated name
        // builds another section with the same quotes under new ids.
        while (iterator.hasNext()) {
            String market = iterator.next();
            if (market.equalsIgnoreCase("HK")) {
                ArrayList<StockItem> items = new ArrayList<>();
                for (QuoteItem stock: hkStocks) {
                    StockItem item = new StockItem(order, stock, "HK");
                    items.add(item);
                    order++;
                }
                MarketSection section = new MarketSection(sectionIndex, items, "HK");
                this.sections.add(section);
            }
            if (market.equalsIgnoreCase("CN")) {
                ArrayList<StockItem> items = new ArrayList<>();
                for (QuoteItem stock: cnStocks) {
                    StockItem item = new StockItem(order, stock, "CN");
                    items.add(item);
                    order++;
                }
                MarketSection section = new MarketSection(sectionIndex, items, "CN");
                this.sections.add(section);
            }
            if (market.equalsIgnoreCase("US")) {
                ArrayList<StockItem> items = new ArrayList<>();
                for (QuoteItem stock: usStocks) {
                    StockItem item = new StockItem(order, stock, "US");
                    items.add(item);
                    order++;
                }
                MarketSection section = new MarketSection(sectionIndex, items, "US");
                this.sections.add(section);
            }
            if (iterator.hasNext()) {
                sectionIndex++;
            }
        }

        // When no entry matched, for example with an empty markets list, the placeholder comes
        // back so sections is never empty.
        if (this.sections.isEmpty()) {
            MarketSection section = new MarketSection(0, new ArrayList<StockItem>(), "");
            this.sections.add(section);
        }
    }

    /**
     * attachToParent is false because the RecyclerView adds the row view itself.
     */
    @Override
    public WatchlistEditAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflator = LayoutInflater.from(parent.getContext());
        SequenceItemBinding binding = DataBindingUtil.inflate(inflator, R.layout.list_item_watchlist_cms_edit_mode_header, parent, false);
        return new HeaderViewHolder(binding);
    }
    @Override
    public WatchlistEditAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflator = LayoutInflater.from(parent.getContext());
        StockQuoteBinding binding = DataBindingUtil.inflate(inflator, R.layout.list_item_watchlist_cms_edit_mode, parent, false);
        return new ItemViewHolder(binding);
    }

    /**
     * Iterator.remove lets rows be dropped mid-loop without the ConcurrentModificationException
     * that list.remove would raise in a for-each. Emptied sections stay in the list but lose their
     * header. All flags are cleared afterwards, and nothing is notified.
     */
    public void deleteSelected() {
        for (MarketSection section: sections) {
            Iterator<StockItem> iterator = section.items.iterator();
            while (iterator.hasNext()) {
                StockItem item = iterator.next();
                if (item.selected) {
                    iterator.remove();
                }
            }
        }
        setAllSelected(false);
    }
    /**
     * Sets section and item flags alike, including those of empty sections; the caller notifies.
     */
    public void setAllSelected(boolean flag) {
        for (MarketSection section: sections) {
            section.selected = flag;
            Iterator<StockItem> iterator = section.items.iterator();
            while (iterator.hasNext()) {
                StockItem item = iterator.next();
                item.selected = flag;
            }
        }
    }

    /**
     * Writes item flags only. The section's own flag is left to the caller, as onSectionToggle
     * does.
     */
    public void setSectionSelected(MarketSection section, boolean flag) {
        Iterator<StockItem> iterator = section.items.iterator();
        while (iterator.hasNext()) {
            StockItem item = iterator.next();
            item.selected = flag;
        }
    }

    /**
     * Reads section flags only, not items, and skips empty sections. Each stock toggle recomputes
     * its section's flag, which keeps this in step with the rows. A list with no stocks is not all
     * selected.
     */
    public boolean isAllSelected() {
        for (MarketSection section: sections) {
            if (!section.items.isEmpty() && !section.selected) {
                return false;
            }
        }
        return getStockCount() > 0;
    }

    public boolean hasSelection() {
        for (MarketSection section: sections) {
            Iterator<StockItem> iterator = section.items.iterator();
            while (iterator.hasNext()) {
                StockItem item = iterator.next();
                if (item.selected) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty section counts as all selected, because the loop finds no unselected item.
     */
    public boolean isSectionAllSelected(int sectionPosition) {
        MarketSection section = sections.get(sectionPosition);
        for (int i = 0; i < section.items.size(); i++) {
            if (!section.items.get(i).selected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty sections, such as the placeholder or a market whose stocks were all deleted, show no
     * header at all.
     */
    @Override
    public boolean doesSectionHaveHeader(int position) {
        return sections.get(position).items.size() != 0;
    }

    /**
     * A drag may start only on a stock row, and only when the touch falls on newsCounterContainer.
     * The touch point is shifted by flashContainer's left/top plus its rounded translation before
     * the bounds test. For example, flashContainer at left 40 and a touch at x 60 gives localX 20.
     */
    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return !(holder instanceof HeaderViewHolder) && HitTestUtil.isPointInView(
                ((ItemViewHolder) holder).binding.newsCounterContainer,
                x - (((View) ((ItemViewHolder) holder).binding.flashContainer).getLeft() + (int) (((View) ((ItemViewHolder) holder).binding.flashContainer).getTranslationX() + 0.5f)),
                y - (((View) ((ItemViewHolder) holder).binding.flashContainer).getTop() + (int) (((View) ((ItemViewHolder) holder).binding.flashContainer).getTranslationY() + 0.5f)));
    }

    /**
     * Compares a point with a view's layout bounds shifted by its translation. Edges count as
     * inside, and the translation is rounded by adding 0.5 and truncating, so 2.6 becomes 3.
     */
    public static class HitTestUtil {
        public static boolean isPointInView(View view, int localX, int localY) {
            final int translationX = (int) (view.getTranslationX() + 0.5f);
            final int translationY = (int) (view.getTranslationY() + 0.5f);
            final int left = view.getLeft() + translationX;
            final int right = view.getRight() + translationX;
            final int top = view.getTop() + translationY;
            final int bottom = view.getBottom() + translationY;

            return ((localX >= left) && (localX <= right) && (localY >= top) && (localY <= bottom));
        }
    }

    /**
     * Markets other than HK, CN and US leave the label text as the view already had it. The click
     * listeners capture this section and position, which stays correct because every section move
     * triggers a full rebind.
     */
    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder holder, int sectionPosition, int flag) {
        HeaderViewHolder headerHolder = ((HeaderViewHolder) holder);
        MarketSection section = sections.get(sectionPosition);
        switch (section.market) {
            case "HK":
                headerHolder.binding.marketType.setText(contextRef.get().getResources().getString(R.string.cms_watchlist_market_type_hk));
                break;
            case "CN":
                headerHolder.binding.marketType.setText(contextRef.get().getResources().getString(R.string.cms_watchlist_market_type_cn));
                break;
            case "US":
                headerHolder.binding.marketType.setText(contextRef.get().getResources().getString(R.string.cms_watchlist_market_type_us));
                break;
            default:
                break;
        }
        headerHolder.binding.checkbox.setSelected(section.selected);
        headerHolder.binding.checkbox.setOnClickListener(v -> {
            onSectionToggle(section, sectionPosition, v);
        });
        // The end arrows are hidden. With 3 sections, position 0 has no up button and position 2
        // has no down button.
        headerHolder.binding.sequenceDown.setVisibility(sectionPosition == this.sections.size() - 1? View.GONE: View.VISIBLE);
        headerHolder.binding.sequenceDown.setOnClickListener(v -> {
            moveSectionDown(section, v);
        });
        headerHolder.binding.sequenceUp.setVisibility(sectionPosition == 0? View.GONE: View.VISIBLE);
        headerHolder.binding.sequenceUp.setOnClickListener(v -> {
            moveSectionUp(section, v);
        });
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder holder, int sectionPosition, int itemPosition, int flag) {
        MarketSection section = sections.get(sectionPosition);
        StockItem item = sections.get(sectionPosition).items.get(itemPosition);
        ItemViewHolder itemHolder = ((ItemViewHolder) holder);
        itemHolder.bind(item.stock);
        // A selected section draws every row as checked, whatever each item's own flag says.
        boolean selected = section.selected? true:item.selected;
        itemHolder.binding.expandImage.setSelected(selected);
        itemHolder.binding.expandImage.setOnClickListener(v -> {
            onStockToggle(item, section, sectionPosition, v);
        });
    }

    /**
     * Header rows get a zero-or-negative id: a section with sectionIndex 2 gives -2, wherever it
     * sits. Item rows return their own id, which is always 100 or more.
     */
    @Override
    public long getItemId(int position) {
        int sectionIndex = getSectionForAdapterPosition(position);
        int itemIndex = getPositionOfItemInSection(sectionIndex, position);
        if (itemIndex < 0)
            return -(long) this.sections.get(sectionIndex).sectionIndex;
        else
            return this.sections.get(sectionIndex).items.get(itemIndex).id;
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    /**
     * Reads the live list, so deletions and moves show up once a notify call rebinds.
     */
    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return sections.get(sectionIndex).items.size();
    }

    /**
     * Every drop is accepted; onGetItemDraggableRange already keeps drags inside one section.
     */
    @Override
    public boolean onCheckCanDrop(int toPosition, int fromPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {

    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // items may only be dragged within their own section
        int start = getDraggableStart(position);
        int end = getDraggableEnd(position);
        Util.logMessage("onGetItemDraggableRange", "(start = " + start + ", end = " + end + ")");
        return new ItemDraggableRange(start, end);
    }

    /**
     * Both adapter positions are turned into item indices of the source section, which the drag
     * range keeps shared. Remove-then-insert shifts the other rows: moving item 0 to index 2 in
     * [a, b, c] gives [b, c, a].
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition){
            return;
        }
        Util.logMessage("onMoveItem", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");
        int sectionIndex = getSectionForAdapterPosition(fromPosition);
        int fromItemIndex = getPositionOfItemInSection(sectionIndex, fromPosition);
        int toItemIndex = getPositionOfItemInSection(sectionIndex, toPosition);
        Util.logMessage("onMoveItem", "onMoveItem(itemPosition =" + fromItemIndex + ",targetItemPosition =" + toItemIndex + ")");

        // A negative target index, which getItemId() also treats as a header, becomes the first slot.
        toItemIndex = toItemIndex < 0? 0: toItemIndex;
        int itemCount = getNumberOfItemsInSection(sectionIndex);
        // An index past the item count is pulled back to the last item; with 3 items, 4 becomes 2.
        toItemIndex = toItemIndex > itemCount? itemCount - 1: toItemIndex;

        MarketSection section = sections.get(sectionIndex);
        StockItem item = section.items.remove(fromItemIndex);
        section.items.add(toItemIndex, item);
    }

    /**
     * A full refresh rebinds every row and header after the moves made during the drag.
     */
    @Override
    public void onItemDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
        notifyDataSetChanged();
    }


}
