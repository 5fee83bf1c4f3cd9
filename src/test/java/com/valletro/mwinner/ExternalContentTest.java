package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.fragment.HomeFragment;

import com.valletro.cms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The in-app browser (52) and the full-screen chart page (61) opened through
 * handleFullScreenRequest, mail links handed to another app, a stock picked on the chart page
 * opening its quote, and the news photo viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalContentTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_body) instanceof HomeFragment));
    }

    private static Bundle message(String url) {
        Bundle args = new Bundle();
        args.putString("message", url);
        return args;
    }

    @Test
    public void browserChartPageAndMailLinks() {
        ShadowActivity main = shadowOf(activity);
        activity.handleFullScreenRequest(52, message("http://www.trade.example/news.html"), 0);
        Intent browse = main.getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), browse.getComponent().getClassName());
        LandingActivity browser = Robolectric.buildActivity(LandingActivity.class, browse).setup().get();
        assertEquals("http://www.trade.example/news.html",
                shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());

        // a mail link goes to the mail app, not to the browser
        activity.handleFullScreenRequest(52, message("mailto:online@securities.example"), 0);
        Intent mail = main.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:online@securities.example", mail.getDataString());

        // the chart page loads its URL; its quote button hands the stock back, whose quote opens
        Bundle chart = message("http://chart.example/full?code=700");
        chart.putInt("source", 24);
        chart.putInt("symbol", 700);
        activity.handleFullScreenRequest(61, chart, 0);
        Intent full = main.getNextStartedActivity();
        FullScreenWebActivity page = Robolectric.buildActivity(FullScreenWebActivity.class, full).setup().get();
        // Robolectric's web views take no size, so the chart view's report of its size (on a
        // device, its first layout) is made here
        page.loadChart(320, 400);
        assertEquals("http://chart.example/full?code=700",
                shadowOf((WebView) page.findViewById(R.id.chart_web_view)).getLastLoadedUrl());
        page.findViewById(R.id.button_hk_quote).performClick();
        assertTrue(page.isFinishing());
        main.receiveResult(full, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(700, activity.getAppSettings().getIntExtra("last_quote", 0));
        assertEquals(Integer.valueOf(0), activity.getAppSettings().getIntegerArrayListExtra("page_stack").get(0));
    }

    /** The in-app browser stays open when its user leaves for another app and comes back. */
    @Test
    public void theBrowserStaysOpenWhenItsUserComesBack() {
        activity.handleFullScreenRequest(52, message("http://www.trade.example/news.html"), 0);
        ActivityController<LandingActivity> browser = Robolectric.buildActivity(LandingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        browser.pause().stop().restart().resume();
        assertFalse(browser.get().isFinishing());
    }

    @Test
    public void newsPhotosShowOneAfterAnother() throws Exception {
        // as the news page opens it: the article's photos, the one tapped first; the news page
        // makes the photo cache
        File dir = new File(Util.getNewsPhotoCacheDir(activity));
        dir.mkdirs();
        String[] urls = new String[2];
        for (int i = 0; i < urls.length; i++) {
            File photo = File.createTempFile("photo", ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            urls[i] = photo.toURI().toString();
        }
        Intent intent = new Intent(activity, NewsContentPhotosActivity.class);
        intent.putExtra("news_content_news_id", "N1");
        intent.putExtra("photo_count", urls.length);
        intent.putExtra("photo_position", 1);
        intent.putExtra("photo_url", urls);
        Activity photos = Robolectric.buildActivity(NewsContentPhotosActivity.class, intent).setup().get();
        TextView index = photos.findViewById(R.id.text_view_index);
        assertTrue(StandIns.runUntil(() -> "2 of 2".equals(index.getText().toString())));
        ViewPager pager = photos.findViewById(R.id.view_pager_news_photo);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
