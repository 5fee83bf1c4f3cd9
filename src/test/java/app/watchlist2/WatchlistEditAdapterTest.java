package app.watchlist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.valletro.cms.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.quote.QuoteItem;

/**
 * The watch-list editor's list, as WatchlistEditFragment joins it: the adapter wrapped by the
 * drag-drop manager in a RecyclerView, its rows made by the data-binding classes.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistEditAdapterTest {

    private static QuoteItem stock(String code, String name) {
        QuoteItem item = new QuoteItem();
        item.code = code;
        item.name = name;
        return item;
    }

    private static ArrayList<String> codes(ArrayList<QuoteItem> items) {
        ArrayList<String> codes = new ArrayList<>();
        for (QuoteItem item : items) {
            codes.add(item.code);
        }
        return codes;
    }

    private static void idle(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stocksAreShownByMarketReorderedAndDeleted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] changes = {0};
        WatchlistEditAdapter adapter = new WatchlistEditAdapter(activity, () -> changes[0]++);
        RecyclerViewDragDropManager dragDrop = new RecyclerViewDragDropManager();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setItemAnimator(new DraggableItemAnimator());
        list.setAdapter(dragDrop.createWrappedAdapter(adapter));
        dragDrop.attachRecyclerView(list);
        activity.setContentView(list);

        ArrayList<String> markets = new ArrayList<>(Arrays.asList("HK"));
        adapter.setStockData(markets,
                new ArrayList<>(Arrays.asList(stock("00700", "Tencent"), stock("00005", "HSBC"), stock("00001", "CKH"))),
                new ArrayList<>(), new ArrayList<>(Arrays.asList(stock("AAPL", "Apple"))));
        adapter.notifyAllSectionsDataSetChanged();
        idle(list);

        // a market with stocks joins the order; rows: HK header, 3 stocks, US header, 1 stock
        assertEquals(Arrays.asList("HK", "US"), adapter.getMarketNames());
        assertEquals(6, list.getChildCount());
        assertEquals("00700", rowCode(list.getChildAt(1)));
        assertEquals("Tencent", rowName(list.getChildAt(1)));

        // drag the third HK stock to the top of its section
        adapter.onMoveItem(3, 1);
        assertEquals(Arrays.asList("00001", "00700", "00005"), codes(adapter.getMarketStocks("HK")));
        // a drag stays inside the section it started in
        assertEquals(1, adapter.onGetItemDraggableRange(list.findViewHolderForAdapterPosition(2), 2).getStart());
        assertEquals(3, adapter.onGetItemDraggableRange(list.findViewHolderForAdapterPosition(2), 2).getEnd());

        // move the HK section below US with its header's down arrow
        list.getChildAt(0).findViewById(R.id.image_view_sequence_down).performClick();
        idle(list);
        assertEquals(Arrays.asList("US", "HK"), adapter.getMarketNames());
        assertEquals("AAPL", rowCode(list.getChildAt(1)));

        // tick two HK stocks and delete them
        list.getChildAt(3).findViewById(R.id.image_view_checkbox).performClick();
        list.getChildAt(5).findViewById(R.id.image_view_checkbox).performClick();
        assertEquals(2, changes[0]);
        assertEquals(2, adapter.getSelectedCount());
        adapter.deleteSelected();
        adapter.notifyAllSectionsDataSetChanged();
        idle(list);
        assertEquals(Arrays.asList("00700"), codes(adapter.getMarketStocks("HK")));
        assertEquals(2, adapter.getStockCount());
        assertFalse(adapter.hasSelection());
        assertEquals(4, list.getChildCount());

        // ticking a section's header ticks all its stocks
        list.getChildAt(0).findViewById(R.id.image_view_checkbox).performClick();
        idle(list);
        assertTrue(list.getChildAt(1).findViewById(R.id.image_view_checkbox).isSelected());
        assertEquals(1, adapter.getSelectedCount());
    }

    /** The code and name a stock row shows: the second and third views of its line. */
    private static String rowCode(View row) {
        return rowText(row, 1);
    }

    private static String rowName(View row) {
        return rowText(row, 2);
    }

    private static String rowText(View row, int index) {
        ViewGroup line = (ViewGroup) ((ViewGroup) row.findViewById(R.id.container)).getChildAt(0);
        return ((TextView) line.getChildAt(index)).getText().toString();
    }
}
