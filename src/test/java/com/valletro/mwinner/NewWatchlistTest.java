package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.fragment.HomeFragment;
import app.watchlist2.WatchlistEditFragment;

/**
 * The newer watchlist's editor from the start (page 113): a stock found through its search dialog
 * (StockSearchViewModel, the stock search host) and ticked joins the list, and saving stores it
 * as the latest search.
 */
@RunWith(RobolectricTestRunner.class)
public class NewWatchlistTest {

    @Test
    public void aStockPickedInTheSearchDialogIsStoredWithTheList() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof HomeFragment));
        // the editor (113) picks stocks through its search dialog (the stock search host)
        activity.openPage(113);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof WatchlistEditFragment));
        activity.dispatchToFragments(24, null);
        assertTrue(StandIns.runUntil(() -> dialog(activity) != null && dialog(activity).getView() != null));
        View search = dialog(activity).getView();
        ((TextView) search.findViewById(R.id.edit_text_stock_search)).setText("TENCENT");
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_view_stock_search);
        assertTrue(StandIns.runUntil(() -> results.getAdapter().getItemCount() > 0));
        RecyclerView.ViewHolder row = results.getAdapter().createViewHolder(results, 0);
        results.getAdapter().bindViewHolder(row, 0);
        assertEquals("00700", ((TextView) row.itemView.findViewById(R.id.text_view_symbol)).getText().toString());
        row.itemView.findViewById(R.id.image_view_stock_selector).performClick();
        search.findViewById(R.id.text_view_close).performClick();

        // saving (59) stores the edited list as the latest search
        activity.dispatchToFragments(59, null);
        assertEquals(Arrays.asList(700),
                AppSettingsStore.loadAppSettings(activity).getIntegerArrayListExtra("latest_search"));
    }

    private static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) body(activity).getChildFragmentManager()
                .findFragmentByTag(WatchlistEditFragment.class.getCanonicalName());
    }

    private static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }
}
