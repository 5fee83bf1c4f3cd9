/*
 * Checks PopupListAdapter against a list it shares with the test: while the list is empty it
 * offers the set message as one disabled row, and once items are added and the data change is
 * announced it counts only them and marks the chosen index selected.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.valletro.cms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The popup list marks the chosen row, and an empty list shows its message as a row that can't be picked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopupListAdapterTest {

    @Test
    public void selectionAndEmptyMessage() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        List<String> items = new ArrayList<String>();
        PopupListAdapter adapter = new PopupListAdapter(context, items);
        adapter.setEmptyMessage("No records");

        // The empty list still counts one row, the message, which isEnabled(0) reports as not
        // pickable.
        assertEquals(1, adapter.getCount());
        assertEquals("No records", adapter.getItem(0));
        assertFalse(adapter.isEnabled(0));
        assertFalse(adapter.getView(0, null, parent).findViewById(R.id.text_view_list_item).isSelected());

        items.add("Day");
        items.add("Week");
        adapter.setSelectedIndex(1);
        // The items were added to the adapter's own list, so announcing the change is enough to
        // replace the message row.
        adapter.notifyDataSetChanged();
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.isEnabled(0));
        View week = adapter.getView(1, null, parent);
        assertTrue(week.findViewById(R.id.text_view_list_item).isSelected());
        assertFalse(adapter.getView(0, null, parent).findViewById(R.id.text_view_list_item).isSelected());
    }
}
