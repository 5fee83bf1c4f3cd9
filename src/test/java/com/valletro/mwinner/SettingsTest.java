/*
 * Launches the main activity and waits for the home page, then opens the settings page through the
 * tools menu entry whose page id is 54. It picks the dark theme and goes back, then checks the
 * stored preference, the activity's settings and the static theme index, which all hold 1. Static
 * fields outlive each test, so setup clears them first and teardown restores them.
 */
package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.PageIntent;
import app.fragment.HomeFragment;
import app.fragment.SettingFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings page (54) opened from the home menu's tools; a theme chosen is stored and applied. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home may be attached only after setup returns, so the check waits for it rather than
        // reading the container once.
        assertTrue(StandIns.runUntil(() -> in(R.id.container_body) instanceof HomeFragment));
    }

    @After
    public void defaults() {
        // the theme and the page stack are held statically: later tests start from the stored ones
        Util.themeIndex = 0;
        MainActivity.appSettings = null;
    }

    private Fragment in(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Scans every fragment the manager holds and returns the first added SettingFragment, or null
     * if there is none, so a removed instance is not returned.
     */
    private SettingFragment settings() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFragment && f.isAdded()) {
                return (SettingFragment) f;
            }
        }
        return null;
    }

    @Test
    public void themeChosenIsStoredAndApplied() throws Exception {
        View home = in(R.id.container_body).getView();
        home.findViewById(R.id.layout_main_menu_header_tools).performClick();
        ListView menu = home.findViewById(R.id.section_list_view_menu);
        Adapter adapter = menu.getAdapter();
        // The loop has no break, so the last matching item wins; at stays -1 when no menu item
        // opens page 54.
        int at = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PageIntent && ((PageIntent) item).getIntExtra("page_id", -1) == 54) {
                at = i;
            }
        }
        // The view is null, and the same index serves as both position and row id.
        menu.performItemClick(null, at, at);
        // Lets the page transaction and header update run before they are read.
        StandIns.settle(100);
        SettingFragment page = settings();
        assertTrue(page != null);
        TextView title = activity.findViewById(R.id.container_header).findViewById(R.id.text_view_title);
        assertTrue(title.isShown());
        assertEquals(activity.getString(R.string.menu_title_setting), title.getText().toString());

        // Opening the theme row shows the picker; the dark choice takes effect only after the back
        // button.
        page.getView().findViewById(R.id.relative_layout_change_theme).performClick();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.container_change_theme).getVisibility());
        page.getView().findViewById(R.id.layout_change_theme_dark).performClick();
        page.getView().findViewById(R.id.button_back).performClick();
        StandIns.settle(100);

        // stored as AppSettingsStore.saveTheme keeps it, and in force
        assertEquals(1, activity.getSharedPreferences("prefs1", Context.MODE_PRIVATE).getInt("prefs25", -1));
        assertEquals(1, activity.getAppSettings().getIntExtra("theme", -1));
        assertEquals(1, Util.themeIndex);
        // the page is opened again in the new theme
        assertNotSame(page, settings());
        assertTrue(settings() != null);
    }
}
