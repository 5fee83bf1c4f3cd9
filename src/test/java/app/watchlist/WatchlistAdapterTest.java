/*
 * Builds a Robolectric activity holding a RecyclerView with WatchlistAdapter and
 * StickyHeaderLayoutManager. It gives the adapter one HK stock with a 365-day break and three news
 * items. It then lays out the list and reads the two labels on that stock's row.
 */
package app.watchlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

import app.chart.ChartController;
import app.quote.QuoteItem;

/** The watchlist's list as WatchlistFragment joins it: the adapter in a RecyclerView, rows from the data-binding classes. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistAdapterTest {

    @Test
    public void aZoomedRowShowsItsBreakLabelBesideItsNewsCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WatchlistAdapter adapter = new WatchlistAdapter(activity, true, true, false, false, new ChartController(null));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new StickyHeaderLayoutManager());
        list.setAdapter(adapter);
        activity.setContentView(list);

        QuoteItem stock = new QuoteItem();
        stock.code = "00700";
        stock.name = "TENCENT";
        stock.market = "HK";
        stock.breakDays = 365; // a new 52-week high
        stock.newsCount = 3;
        adapter.setData(new ArrayList<>(Arrays.asList("HK")), new ArrayList<>(Arrays.asList(stock)), null, null);
        // Any work setData posts to the main looper runs here, before the list is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 480 by 1600 measure and layout make the layout manager create child views;
        // without them getChildAt would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        // Child 0 is the HK section header, and child 1 is the one stock row.
        View row = list.getChildAt(1);
        assertEquals("52W High", ((TextView) row.findViewById(R.id.text_view_high_low_indicator)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.text_view_news_counter)).getText().toString());
    }
}
