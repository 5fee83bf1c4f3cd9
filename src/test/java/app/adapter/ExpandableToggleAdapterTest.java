/*
 * Clicks controls on rows rendered by ExpandableToggleAdapter over a stub ArrayAdapter and checks
 * visibilities on fresh renders, so the open and change-mode state must outlive the views it was
 * set through, follow an item when the list is reordered, and reach the listener.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.model.MarketStatusIntent;

import com.valletro.cms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A stock row opens and closes by its own control, stays open when the list is reordered, and its toggles follow the change mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpandableToggleAdapterTest {

    /**
     * Builds a fresh row each call, ignoring convertView, with just the child ids the adapter
     * uses.
     */
    private static class Rows extends ArrayAdapter<MarketStatusIntent> {
        Rows(Context context, List<MarketStatusIntent> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(getContext());
            for (int id : new int[]{R.id.layout_expand, R.id.layout_expand_collapse, R.id.layout_change_toggle,
                    R.id.image_view_change_toggle_on, R.id.image_view_change_toggle_off,
                    R.id.image_view_data_column_toggle_on, R.id.image_view_data_column_toggle_off}) {
                View child = new View(getContext());
                child.setId(id);
                row.addView(child);
            }
            return row;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);

    /**
     * Renders the row anew each time, so the visibility reflects the adapter's present state.
     */
    private int visibility(ExpandableToggleAdapter<MarketStatusIntent> adapter, int position, int id) {
        return adapter.getView(position, null, parent).findViewById(id).getVisibility();
    }

    @Test
    public void rowsOpenCloseAndFollowTheChangeMode() {
        List<MarketStatusIntent> stocks = new ArrayList<MarketStatusIntent>();
        stocks.add(new MarketStatusIntent());
        stocks.add(new MarketStatusIntent());
        // A one-slot array lets the anonymous listener store the last event id, since a captured
        // local must be effectively final.
        final int[] events = new int[1];
        ExpandableToggleAdapter<MarketStatusIntent> adapter = new ExpandableToggleAdapter<MarketStatusIntent>(
                new Rows(context, stocks), new ExpandableItemAdapter.EditStockListener() {
                    @Override
                    public void onEventClick(int eventId, View view) {
                        events[0] = eventId;
                    }
                });

        // Before any click a row starts closed, with the off toggle image invisible rather than
        // gone.
        assertEquals(View.GONE, visibility(adapter, 1, R.id.layout_expand));
        assertEquals(View.INVISIBLE, visibility(adapter, 1, R.id.image_view_change_toggle_off));

        // Opening row 1 leaves row 0 closed, so the open state is kept per row.
        adapter.getView(1, null, parent).findViewById(R.id.layout_expand_collapse).performClick();
        assertEquals(View.VISIBLE, visibility(adapter, 1, R.id.layout_expand));
        assertEquals(View.GONE, visibility(adapter, 1, R.id.image_view_change_toggle_off));
        assertEquals(View.GONE, visibility(adapter, 0, R.id.layout_expand));

        // Moves the second item to the front of the list the wrapped ArrayAdapter holds; the open
        // state moves with the item, not the position.
        stocks.add(0, stocks.remove(1));
        assertEquals(View.VISIBLE, visibility(adapter, 0, R.id.layout_expand));
        assertEquals(View.GONE, visibility(adapter, 1, R.id.layout_expand));

        // The change toggle click reports its event id to the listener; after it the toggle images
        // of row 0 swap, while row 1 shows its on image.
        adapter.getView(0, null, parent).findViewById(R.id.layout_change_toggle).performClick();
        assertEquals(54, events[0]);
        assertEquals(View.VISIBLE, visibility(adapter, 0, R.id.image_view_change_toggle_off));
        assertEquals(View.INVISIBLE, visibility(adapter, 0, R.id.image_view_change_toggle_on));
        assertEquals(View.VISIBLE, visibility(adapter, 1, R.id.image_view_change_toggle_on));
    }
}
