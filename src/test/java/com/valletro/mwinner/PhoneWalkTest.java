package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.fragment.HomeFragment;
import app.fragment.SettingFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The walk from the start by touch on a phone of 360 x 740 dp: the notices closed, each home tab,
 * the first page of each menu tab and back by the title bar, settings from the tools tab. On every
 * screen each control that takes a touch has a size, lies on the screen (or in a view that
 * scrolls) and is the view that a touch at its centre reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-mdpi")
public class PhoneWalkTest {

    private final int layoutMode = MainActivity.shortcutCount;
    private MainActivity activity;

    @After
    public void layoutModeBack() {
        MainActivity.shortcutCount = layoutMode;
    }

    @Test
    public void eachScreenWithinThreeTouchesOfTheStartCanBeUsed() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> body() != null && activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_notice_box) != null));
        StandIns.settle(1000);
        // the popup notice over the notice box over home
        touch(top().findViewById(R.id.button_cancel));
        touch(find(R.id.button_notice_box_close));
        usable();
        int[] tabs = {R.id.layout_main_menu_header_quote, R.id.layout_main_menu_header_market,
                R.id.layout_main_menu_header_sh_hk_stock, R.id.layout_main_menu_header_us_stock,
                R.id.layout_main_menu_header_tools};
        for (int tab : tabs) {
            touch(find(tab));
            usable();
            touchRow(0);
            StandIns.settle(1500);
            assertNotSame(HomeFragment.class, body().getClass());
            usable();
            if (top() != activity.getWindow().getDecorView()) {
                // a message the page opens with (the US quote has no code yet)
                touch(find(R.id.button_close));
            }
            touch(find(R.id.button_back));
            StandIns.settle(500);
            assertEquals(HomeFragment.class, body().getClass());
        }
        touch(find(R.id.layout_main_menu_header_home_page));
        usable();
        // settings, far down the tools tab's list
        touch(find(R.id.layout_main_menu_header_tools));
        touchRow(54);
        StandIns.settle(1000);
        assertEquals(SettingFragment.class, body().getClass());
        usable();
    }

    /** Touches the row of the given page in the shown menu tab, or its first row that opens a page (0). */
    private void touchRow(int page) {
        ListView menu = (ListView) find(R.id.section_list_view_menu);
        int row = 0;
        while (!(menu.getItemAtPosition(row) instanceof Intent)
                || page != 0 && ((Intent) menu.getItemAtPosition(row)).getIntExtra("page_id", 0) != page) {
            row++;
        }
        menu.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        touch(menu.getChildAt(row - menu.getFirstVisiblePosition()));
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** The topmost window's root: a dialog over the activity, or the activity's own. */
    private View top() {
        List<View> roots = roots();
        return roots.get(roots.size() - 1);
    }

    private View find(int id) {
        View view = top().findViewById(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " is not shown on " + body(),
                view != null && view.isShown());
        return view;
    }

    /** A tap as a finger gives it: down and up at the view's centre, through its window. */
    private void touch(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), problems(view.getRootView(), view));
        Rect seen = new Rect();
        view.getGlobalVisibleRect(seen);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, seen.centerX(), seen.centerY(), 0);
            if (view.getRootView() == activity.getWindow().getDecorView()) {
                activity.dispatchTouchEvent(event);
            } else {
                view.getRootView().dispatchTouchEvent(event);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** No control of the topmost window is 0 px, off the screen or under another. */
    private void usable() {
        View top = top();
        assertEquals(List.of(), problems(top, top));
    }

    private List<String> problems(View root, View view) {
        List<String> found = new ArrayList<>();
        collect(root, view, found);
        return found;
    }

    private void collect(View root, View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.isClickable() || view.hasOnClickListeners()) {
            String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId())
                    : view.getClass().getSimpleName();
            // the part in sight, if any: a part scrolled away is reached by scrolling
            Rect seen = new Rect();
            boolean inSight = view.getGlobalVisibleRect(seen);
            View hit = inSight ? hit(root, seen.centerX(), seen.centerY()) : view;
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                found.add(name + " is 0 px");
            } else if (!onScreen(view)) {
                found.add(name + " is off the screen");
            } else if (hit != view && !within(view, hit)) {
                found.add(name + " is under " + (hit == null ? "a view that takes no touch" : hit.getId() > 0
                        ? activity.getResources().getResourceEntryName(hit.getId()) : hit.getClass().getSimpleName()));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(root, ((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Shown by each parent up to the window; a parent that scrolls shows all it holds. */
    private static boolean onScreen(View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            rect.offset(child.getLeft() - parent.getScrollX(), child.getTop() - parent.getScrollY());
            if (parent instanceof ScrollView || parent instanceof NestedScrollView || parent instanceof AbsListView
                    || parent instanceof HorizontalScrollView || parent instanceof RecyclerView
                    || parent instanceof ViewPager) {
                rect.set(0, 0, parent.getWidth(), parent.getHeight());
            } else if (!rect.intersect(0, 0, parent.getWidth(), parent.getHeight())) {
                return false;
            }
        }
        return true;
    }

    private static boolean within(View ancestor, View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** The view a touch at (x, y) in its window goes to: the last drawn child that holds the point and takes it. */
    private static View hit(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1]
                || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View hit = hit(((ViewGroup) view).getChildAt(i), x, y);
            if (hit != null) {
                return hit;
            }
        }
        return view.isClickable() ? view : null;
    }

    private static List<View> roots() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<>();
            for (Object view : (List<?>) views.get(global)) {
                if (((View) view).isAttachedToWindow()) {
                    roots.add((View) view);
                }
            }
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
