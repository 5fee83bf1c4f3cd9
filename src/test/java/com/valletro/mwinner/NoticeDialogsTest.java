package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valletro.cms.R;

import app.dialog.ImageNoticeDialog;
import app.model4.PlainIntentH;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** The start chain's notices: the image notice that closes itself after its countdown, and the
 *  HTML hints with "don't show again today". */
@RunWith(RobolectricTestRunner.class)
public class NoticeDialogsTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the settings MainActivity.onCreate loads (its piece MainActivity.9.java is not in yet)
        MainActivity.launchIntent = AppSettingsStore.loadAppSettings(activity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageNoticeShowsItsImageAndClosesAfterTheCountdown() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PlainIntentH notice = new PlainIntentH();
        notice.putExtra("aa1", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        ArrayList<PlainIntentH> notices = new ArrayList<>();
        notices.add(notice);
        boolean[] hidden = {false};

        // as MainActivity.showImageNotice opens it, with the start chain's 5 s countdown
        ImageNoticeDialog dialog = new ImageNoticeDialog();
        dialog.setNotices(notices, 5000);
        dialog.setListener(() -> hidden[0] = true);
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "ImageNoticeDialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) dialog.getDialog().findViewById(R.id.image_view_image_notice)).getDrawable());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isAdded());
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.text_view_count_down_hints))
                .getText().toString().startsWith(activity.getString(R.string.cms_dialog_count_down) + "("));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertFalse(dialog.isAdded());
        assertTrue(hidden[0]);
        assertNotEquals(0L, AppSettingsStore.loadAppSettings(activity)
                .getLongExtra("cms_image_notice_dont_show_today", 0L));
    }

    @Test
    public void greyMarketHintsRememberDontShowToday() {
        activity.showHintsDialogWithLevel("<p>Grey market orders</p>", 1);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CMSPopupHintsDialog");
        TextView title = dialog.getDialog().findViewById(R.id.text_view_dialog_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(activity.getString(R.string.cms_grey_market_title), title.getText().toString());

        ((CheckBox) dialog.getDialog().findViewById(R.id.check_box_remember_dont_show_today)).setChecked(true);
        dialog.getDialog().findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isAdded());
        assertNotEquals(0L, AppSettingsStore.loadAppSettings(activity)
                .getLongExtra("cms_grey_market_message_dont_show_today", 0L));
        // the other kind of hints stays due
        assertEquals(0L, AppSettingsStore.loadAppSettings(activity)
                .getLongExtra("cms_popup_hints_dont_show_today", 0L));
    }
}
