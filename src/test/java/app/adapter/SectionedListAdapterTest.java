/*
 * Checks how two sectioned adapters map list positions. SectionedListAdapter2 inserts header rows
 * before chosen positions of one wrapped adapter. SectionedListAdapter puts one header before each
 * of several adapters, and those adapters may be sectioned themselves. Each test builds plain
 * string rows, adds headers, and then checks counts, items, header flags and section/position
 * conversions against the row layout written in the comments.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valletro.cms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** Position -> header / wrapped row mapping of the two sectioned adapters, alone and nested. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionedListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ArrayAdapter<String> rows(String... items) {
        // The items are copied into a new ArrayList because the list from Arrays.asList is
        // fixed-size, and ArrayAdapter's add or remove would throw on it.
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList(items)));
    }

    @Test
    public void headersShiftTheWrappedRows() {
        SectionedListAdapter2<String, String> adapter = new SectionedListAdapter2<String, String>(context, rows("a", "b", "c", "d"));
        // Header text is split at the semicolon: "HK" becomes the title and "Hong Kong" the
        // subtitle, as the checks on the inflated header view show.
        adapter.addSection(0, "HK;Hong Kong");
        // Section positions count wrapped rows, so "US" goes before "c". Every row after it moves
        // down by the two headers in front of it.
        adapter.addSection(2, "US");
        // rows: HK, a, b, US, c, d
        assertEquals(6, adapter.getCount());
        assertTrue(adapter.isSectionHeader(3));
        // Header rows report themselves disabled, so the list does not treat them as clickable
        // items.
        assertFalse(adapter.isEnabled(3));
        assertEquals("c", adapter.getItem(4));
        // 4 minus the two headers before it gives wrapped position 2, which is "c".
        assertEquals(2, adapter.toWrappedPosition(4));
        // Position 5 ("d") lies after the second header, so it is in section 1. Section 1 in turn
        // starts at that header's own position, 3.
        assertEquals(1, adapter.getSectionForPosition(5));
        assertEquals(3, adapter.getPositionForSection(1));

        // A parent is passed so the inflated header gets layout params from it.
        View header = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("HK", ((TextView) header.findViewById(R.id.text_view_header)).getText().toString());
        assertEquals("Hong Kong", ((TextView) header.findViewById(R.id.text_view_sub_title)).getText().toString());
    }

    @Test
    public void sectionsOfAdaptersAndNestedHeaders() {
        SectionedListAdapter2<String, String> inner = new SectionedListAdapter2<String, String>(context, rows("x", "y"));
        inner.addSection(1, "inner");
        // Each wrapped adapter becomes one section of the outer adapter, with its header added by
        // index.
        SectionedListAdapter outer = new SectionedListAdapter(context, new ListAdapter[]{rows("a", "b", "c"), inner});
        outer.addHeader(0, "first");
        outer.addHeader(1, "second");
        // rows: first, a, b, c, second, x, inner, y
        assertEquals(8, outer.getCount());
        assertEquals(4, outer.getPositionForSection(1));
        assertEquals(1, outer.getSectionForPosition(5));
        // "x" is the first row under the "second" header, so its position inside the section is 0,
        // although the inner adapter has its own header.
        assertEquals(0, outer.getSectionItemPosition(5));
        assertEquals("x", outer.getItem(5));
        assertTrue(outer.isHeader(4));
        // The inner adapter's "inner" header also counts as a header at the outer level.
        assertTrue(outer.isHeader(6));
        assertFalse(outer.isHeader(7));
        assertEquals(3, outer.getSectionCount()); // its two sections and the nested one
    }
}
