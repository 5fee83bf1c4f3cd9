package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.valletro.cms.R;

import datahost.DataHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.UnaryOperator;

/**
 * The start chain from the program's start against a data host on stubs/data/datahost.txt
 * or a copy that differs in one kind of record. A forced version newer than the app's 1.0 ends the
 * start in the upgrade prompt with no close button; with the app up to date, the image notice
 * shows at the start and closes itself after the countdown; the popup notices show in the notice
 * dialog, none when the file has none.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    private DataHost host;
    private String dataHost;
    private MainActivity activity;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /** Starts a data host on the data file with each line edited, then MainActivity against it. */
    private void startWith(UnaryOperator<String> edit) throws Exception {
        StandIns.start();
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/data/datahost.txt"), StandardCharsets.UTF_8)) {
            text.append(edit.apply(line)).append('\n');
        }
        Path file = Files.createTempFile("datahost", ".txt");
        Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
        dataHost = System.getProperty("data.host");
        System.setProperty("datahost.file", file.toString());
        host = DataHost.start();
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void restore() {
        host.stop();
        System.clearProperty("datahost.file");
        System.setProperty("data.host", dataHost);
        MainActivity.initialized = false;
        MainActivity.appSettings = null;
    }

    private DialogFragment awaitDialog(String tag) throws Exception {
        assertTrue("no " + tag, StandIns.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        StandIns.settle(100);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aNewerForcedVersionEndsTheStartInTheUpgradePrompt() throws Exception {
        startWith(line -> line.startsWith("APP|") ? line.replace("|0.1|0.1|", "|2.0|0.1|") : line);
        DialogFragment dialog = awaitDialog("ForceUpgradeErrorDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.button_close).getVisibility());

        // the update opens the store page the data host names and closes the prompt
        dialog.getDialog().findViewById(R.id.button_update).performClick();
        StandIns.settle(100);
        assertEquals("http://store.example/app", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void thePopupNoticesOfTheDataFileShowAtTheStart() throws Exception {
        startWith(line -> line);
        DialogFragment dialog = awaitDialog("CMSPopupHintsDialog");
        String page = shadowOf((WebView) dialog.getDialog().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("#1</u></b></p><p><b>Service notice</b></p>Quotes are delayed by 15 minutes for guests."));
        assertTrue(page, page.contains("#2</u></b></p><p><b>Holiday hours</b></p>The market closes at noon on 24 December."));
    }

    @Test
    public void noNoticeDialogWhenTheDataFileHasNoNotices() throws Exception {
        startWith(line -> line.startsWith("NOTICE|") ? "" : line);
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_body) instanceof app.fragment.HomeFragment));
        StandIns.settle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CMSPopupHintsDialog"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theImageNoticeShowsAtTheStartAndClosesAfterItsCountdown() throws Exception {
        startWith(line -> line.startsWith("# IMAGE|")
                ? line + "\nIMAGE|1|image-notice.png|http%3A%2F%2Fwww.broker.example%2Fpromo|N1" : line);
        DialogFragment dialog = awaitDialog("ImageNoticeDialog");
        // the image the data host sent: stubs/data/image-notice.png, 8 x 8
        BitmapDrawable image = (BitmapDrawable) ((ImageView) dialog.getDialog()
                .findViewById(R.id.image_view_image_notice)).getDrawable();
        assertEquals(8, image.getBitmap().getWidth());

        // the data host's count down is 5 s; the closing remembers the day
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(dialog.isAdded());
        assertNotEquals(0L, AppSettingsStore.loadAppSettings(activity)
                .getLongExtra("cms_image_notice_dont_show_today", 0L));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theImageNoticeRebuiltByTheSystemClosesInsteadOfCrashing() throws Exception {
        startWith(line -> line.startsWith("# IMAGE|")
                ? line + "\nIMAGE|1|image-notice.png|http%3A%2F%2Fwww.broker.example%2Fpromo|N1" : line);
        awaitDialog("ImageNoticeDialog");
        // a rotation: the system rebuilds the activity and the dialog from the saved state
        controller.recreate();
        activity = controller.get();
        StandIns.settle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImageNoticeDialog"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof app.fragment.HomeFragment);
    }
}
