package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.fragment.CrazyAdFragment;
import app.fragment.DynamicPageFragment;
import app.fragment.HomeFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.NoticeBoxFragment;
import app.fragment.WebFragment;

import com.valletro.cms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The web pages opened from the start through the app's navigation: a page with its own
 * URL and title (57), the dynamic page the settings name (71), the notice box the start opens, which
 * marks the data host's latest notice read (91), and the interstitial ad (55).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setLoginIntent(null);
        assertTrue(StandIns.runUntil(() -> in(R.id.container_body) instanceof HomeFragment));
    }

    private Fragment in(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private String loaded(Fragment page, int webView) {
        return shadowOf((WebView) page.getView().findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void webPagesOpenFromTheirPageIds() throws Exception {
        Bundle args = new Bundle();
        args.putString("message", "http://www.trade.example/platform");
        activity.openPageWithBundle(57, args);
        StandIns.settle(100);
        assertTrue(in(R.id.container_body) instanceof WebFragment);
        assertEquals("http://www.trade.example/platform", loaded(in(R.id.container_body), R.id.web_view));

        // the dynamic page: a trading game names its user by the platform, style and language
        activity.getAppSettings().putExtra("dynamic_page_url", "http://game.example/play");
        activity.getAppSettings().putExtra("dynamic_page_type", "tradinggamemenu");
        activity.openPage(71);
        StandIns.settle(100);
        assertTrue(in(R.id.container_body) instanceof DynamicPageFragment);
        assertEquals("http://game.example/play?platform=android&style=" + styleOf(Util.themeIndex) + "&language="
                + AppUrls.languageCodes[activity.getAppSettings().getIntExtra("language", 0)],
                loaded(in(R.id.container_body), R.id.web_view_dynamic_page));

        // the notice box the start opened: the data host's latest notice (102) is marked read, the
        // close button takes it away
        assertTrue(StandIns.runUntil(() -> in(R.id.container_notice_box) instanceof NoticeBoxFragment));
        Fragment box = in(R.id.container_notice_box);
        assertTrue(loaded(box, R.id.web_view).contains("&id=102"));
        assertEquals("102", AppSettingsStore.loadAppSettings(activity).getStringExtra("latest_read_notice_box_id"));
        box.getView().findViewById(R.id.button_notice_box_close).performClick();
        StandIns.settle(100);
        assertNull(in(R.id.container_notice_box));

        // the notice read does not come back when the market overview over the page is closed
        activity.handleFullScreenRequest(56, null, R.id.container_market_overview);
        StandIns.settle(100);
        Fragment overview = in(R.id.container_market_overview);
        assertTrue(overview instanceof MarketOverviewFragment);
        overview.getView().findViewById(R.id.button_close).performClick();
        StandIns.settle(100);
        assertNull(in(R.id.container_notice_box));

        // the interstitial ad fills the screen over the page
        activity.handleFullScreenRequest(55, new Bundle(), R.id.container_crazy_ad);
        StandIns.settle(100);
        assertTrue(in(R.id.container_crazy_ad) instanceof CrazyAdFragment);
        assertEquals(View.VISIBLE, in(R.id.container_crazy_ad).getView().getVisibility());
    }

    /** The web pages' style of a theme: 0 light 3, 1 dark 4, 2 female 6, 3 male 5. */
    private static int styleOf(int theme) {
        return new int[] { 3, 4, 6, 5 }[theme];
    }
}
