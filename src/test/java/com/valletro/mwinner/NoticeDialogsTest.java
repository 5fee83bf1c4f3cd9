/*
 * Checks that level 1 of MainActivity's HTML hints dialog shows the grey-market title. It also
 * checks that ticking "don't show today" before cancelling stores a timestamp for that kind of
 * hint only, read back through AppSettingsStore.
 */
package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valletro.cms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start chain's HTML hints with "don't show again today" (the image notice: StartChainTest). */
@RunWith(RobolectricTestRunner.class)
public class NoticeDialogsTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the settings MainActivity.onCreate loads (that code lies in its piece MainActivity.9.java, which is not compiled)
        MainActivity.appSettings = AppSettingsStore.loadAppSettings(activity);
    }

    @Test
    public void greyMarketHintsRememberDontShowToday() {
        activity.showHintsDialogWithLevel("<p>Grey market orders</p>", 1);
        // Runs the pending fragment transaction so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CMSPopupHintsDialog");
        TextView title = dialog.getDialog().findViewById(R.id.text_view_dialog_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(activity.getString(R.string.cms_grey_market_title), title.getText().toString());

        ((CheckBox) dialog.getDialog().findViewById(R.id.check_box_remember_dont_show_today)).setChecked(true);
        dialog.getDialog().findViewById(R.id.button_cancel).performClick();
        // Lets the dismissal finish before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isAdded());
        // The settings are loaded again from the store rather than taken from
        // MainActivity.appSettings, so the value must have been written; any nonzero value passes.
        assertNotEquals(0L, AppSettingsStore.loadAppSettings(activity)
                .getLongExtra("cms_grey_market_message_dont_show_today", 0L));
        // the other kind of hints stays due
        assertEquals(0L, AppSettingsStore.loadAppSettings(activity)
                .getLongExtra("cms_popup_hints_dont_show_today", 0L));
    }
}
