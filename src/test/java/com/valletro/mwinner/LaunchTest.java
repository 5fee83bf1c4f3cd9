package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import app.fragment.HomeFragment;
import app.fragment.HomeMenuFragment;
import app.fragment.StartFragment;
import app.fragment.TitleBarFragment;
import app.spread.SpreadManager;

import com.valletro.cms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The program starts as Android starts it (the manifest's Application, then MainActivity) against
 * the stand-ins on this machine: the landing first, then, once the start chain's app info (152)
 * has come back, home with its title bar and menu. Pages change through changeFragment and the
 * back key walks the page stack back.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        // no spread table yet, as in a new process (another test's screen may have loaded one)
        java.lang.reflect.Field instance = SpreadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MWinnerApplication);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment in(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private void awaitHome() throws Exception {
        assertTrue("home did not open", StandIns.runUntil(() -> in(R.id.container_body) instanceof HomeFragment));
    }

    @Test
    public void landingThenHomeWithTitleBarAndMenu() throws Exception {
        assertTrue(in(R.id.container_landing) instanceof StartFragment);
        assertNull(in(R.id.container_body));

        awaitHome();
        assertNull(in(R.id.container_landing));
        assertTrue(in(R.id.container_header) instanceof TitleBarFragment);
        assertTrue(in(R.id.container_menu) instanceof HomeMenuFragment);
        assertEquals(Arrays.asList(62), activity.getAppSettings().getIntegerArrayListExtra("page_stack"));
        // the start loads the spread table: a Hong Kong price of 330 moves in steps of 0.2
        assertTrue(StandIns.runUntil(() -> SpreadManager.getInstance().isLoaded()));
        assertEquals(0.2, SpreadManager.getInstance().getSpread(true, "00700", 330), 1e-9);
    }

    @Test
    public void changeFragmentPushesThePageAndBackPopsIt() throws Exception {
        awaitHome();
        activity.changeFragment(58, null, false);
        assertTrue(in(R.id.container_body) instanceof StartFragment);
        assertEquals(Arrays.asList(58, 62), activity.getAppSettings().getIntegerArrayListExtra("page_stack"));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(in(R.id.container_body) instanceof HomeFragment);
        assertEquals(Arrays.asList(62), activity.getAppSettings().getIntegerArrayListExtra("page_stack"));

        // With one page left, back asks whether to quit.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.quit_app_confirm),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    /** Landscape (layout mode 2): a quote page opens as its chart page (8) in the surface. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void inLandscapeAQuotePageOpensAsItsChart() throws Exception {
        awaitHome();
        activity.openPage(0);
        StandIns.settle(200);
        assertTrue(in(R.id.container_surface) instanceof app.fragment.StockChartFragment);
        assertNull(in(R.id.container_body));
    }
}
