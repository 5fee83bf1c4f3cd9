/*
 * Drives the stock picker dialog end to end with Robolectric. setUp opens the dialog over a
 * TextView holding "00005" and records every keyword or code the listener receives into picked. It
 * then runs the main looper so the dialog fragment is committed and can be fetched by its
 * canonical class name. Each test types into a dialog field and presses Enter through enter, then
 * checks picked and the "search_history" list the settings store persisted.
 */
package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;

import app.dialog.StockInputDialogFragment;
import app.download.DataHostRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The stock picker MainActivity opens over a code field: a code typed, or a stock picked from
 *  the code search, comes back to the caller and into the latest searches. */
@RunWith(RobolectricTestRunner.class)
public class StockPickerTest {

    private MainActivity activity;
    private TextView target;
    /**
     * Holds Strings from onKeywordSelected and Integers from onCodeSelected, so List.of(700) and
     * List.of("AAPL") only match when the element type is right too.
     */
    private final List<Object> picked = new ArrayList<>();
    private StockInputDialogFragment picker;

    @Before
    public void setUp() throws Exception {
        DataHostRun.host();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the settings MainActivity.onCreate loads (that code lies in its piece MainActivity.9.java, which is not compiled)
        MainActivity.appSettings = AppSettingsStore.loadAppSettings(activity);
        target = new TextView(activity);
        target.setText("00005");
        // The 5 is the length codes are cut to, as codesAreCutToTheCallersLength shows: "123456"
        // becomes "12345".
        activity.showSelectionDialog(target, new StockInputDialogFragment.SelectionListener() {
            @Override
            public boolean onKeywordSelected(String keyword) {
                picked.add(keyword);
                return true;
            }

            @Override
            public boolean onCodeSelected(int code) {
                picked.add(code);
                return true;
            }
        }, 5, false);
        // Without running the looper the pending fragment transaction is not yet applied and the
        // tag lookup below gives null.
        idle();
        picker = (StockInputDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(StockInputDialogFragment.class.getCanonicalName());
    }

    /**
     * Robolectric's main looper runs posted work only when idled, so every UI step is followed by
     * this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enter(int editTextId, String text) {
        EditText edit = picker.getDialog().findViewById(editTextId);
        edit.setText(text);
        // Only the key-down of Enter is sent; that alone submits the field.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /**
     * Reloads from the store, so the assertions see what was saved, not only memory; index 0 is
     * the newest entry.
     */
    private List<String> latestSearches() {
        return AppSettingsStore.loadAppSettings(activity).getStringArrayListExtra("search_history");
    }

    @Test
    public void typedCodeComesBackAndIsRemembered() {
        enter(R.id.edit_text_input_code, "700");

        assertEquals(List.of(700), picked);
        assertFalse(picker.isAdded());
        assertEquals("700", latestSearches().get(0));
    }

    @Test
    public void stockPickedFromTheCodeSearchComesBack() throws Exception {
        picker.getDialog().findViewById(R.id.button_code_search).performClick();
        enter(R.id.edit_text, "PING AN");
        ListView results = picker.getDialog().findViewById(R.id.list_view_code_search);
        // Results arrive from the data host asynchronously, so this polls up to 100 times, 50 ms
        // apart (about 5 s), idling to deliver them.
        for (int i = 0; i < 100 && results.getCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, results.getCount());

        results.performItemClick(null, 0, 0);
        idle();
        // a Shenzhen code is handed on negated, as the app keeps Shenzhen codes
        assertEquals(List.of(-1), picked);
        assertEquals("-1", latestSearches().get(0));
    }

    @Test
    public void codesAreCutToTheCallersLength() {
        EditText input = picker.getDialog().findViewById(R.id.edit_text_input_code);
        // Setting the text alone, with no Enter, already mirrors the cut code into target.
        input.setText("123456");
        assertEquals("12345", target.getText().toString());

        enter(R.id.edit_text_input_code, "123456");
        assertEquals(List.of(12345), picked);
    }

    @Test
    public void usTickerComesBackAsUpperCaseKeyword() {
        // Letters come back upper-cased as a keyword String, not a code.
        enter(R.id.edit_text_input_code, "aapl");
        assertEquals(List.of("AAPL"), picked);
        assertTrue(latestSearches().contains("AAPL"));
    }
}
