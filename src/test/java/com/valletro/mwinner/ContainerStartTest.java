package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valletro.cms.R;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.fragment.HomeFragment;
import app.watchlist.WatchlistFragment;

/**
 * From the start: the market-data container the Application builds when MainActivity
 * resumes connects to the feed stand-in, a page's intraday charts come through it, and it stops
 * on pause and comes back on resume. The chart-server switch: a page of another market
 * connects the container again (the feed setting keeps it on the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContainerStartTest {

    @Test
    public void theContainerConnectsFromTheStartAndStopsOnPause() throws Exception {
        StandIns.start();
        List<String> feed = StandIns.feed().received;
        int before = feed.size();
        MainActivity.initialized = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MWinnerApplication app = (MWinnerApplication) activity.getApplication();
        assertTrue(StandIns.runUntil(() -> app.isStarted() && body(activity) instanceof HomeFragment));
        assertTrue("hello", feed.subList(before, feed.size()).contains("993"));

        // the new watchlist (115) of the latest search draws each stock's day from the feed
        activity.getAppSettings().getIntegerArrayListExtra("latest_search").clear();
        activity.getAppSettings().addLatestSearch(5);
        AppSettingsStore.saveLatestSearch(activity, activity.getAppSettings());
        activity.openPage(115);
        assertTrue(StandIns.runUntil(() -> body(activity) instanceof WatchlistFragment
                && feed.subList(before, feed.size()).contains("17201 5") && drawnLine(activity) > 0));

        controller.pause();
        assertEquals(0, app.getSdk().getDelegate().getConnection().getState());
        controller.resume();
        assertTrue(StandIns.runUntil(() -> app.getSdk().getDelegate().getConnection().getState() == 1));
    }

    @Test
    public void aUsPageSwitchesTheChartServer() throws Exception {
        StandIns.start();
        List<String> feed = StandIns.feed().received;
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MWinnerApplication app = (MWinnerApplication) activity.getApplication();
        assertTrue(StandIns.runUntil(() -> app.isStarted() && body(activity) instanceof HomeFragment));

        // a Hong Kong list stays on the server in use; the US quote page connects to the US one
        int before = feed.size();
        activity.openPage(10);
        StandIns.settle(2000);
        assertFalse(feed.subList(before, feed.size()).contains("993"));
        activity.openPage(15);
        assertTrue(StandIns.runUntil(() -> feed.subList(before, feed.size()).contains("993")));
    }

    private static Fragment body(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** The pixels of the price line in the first row's intraday chart, 0 while it has no bars. */
    private static int drawnLine(MainActivity activity) {
        View chart = find(body(activity).getView(), GraphicalView.class);
        if (chart == null) {
            return 0;
        }
        chart.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 240, 120);
        Bitmap bitmap = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int line = activity.getResources().getColor(R.color.graph_line);
        int n = 0;
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 240; x++) {
                n += bitmap.getPixel(x, y) == line ? 1 : 0;
            }
        }
        return n;
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
