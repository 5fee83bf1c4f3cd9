package com.valletro.mwinner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.order.EStatementFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The e-statement page (511) lists the account's daily statements by year; picking one
 * downloads its report from the trading host, decrypts it, saves it and opens it in a PDF viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class EStatementTest {

    @After
    public void logout() {
        // Turns off the penalty the first test enables, even when that test failed before its end.
        StrictMode.disableDeathOnFileUriExposure();
        TradingSession.close();
    }

    @Test
    public void pickedStatementIsDecryptedSavedAndOpened() throws Exception {
        TradingSession s = new TradingSession();
        // With the permission already held, picking a statement goes straight to the download
        // instead of asking, which the second test covers.
        shadowOf(s.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EStatementFragment page = s.open(511, EStatementFragment.class, "C001", "pass1234");
        ViewGroup groups = page.getView().findViewById(R.id.layout_e_statement_list);
        // The year groups are filled only once the list answer arrives, so this waits for the
        // first one.
        assertTrue(StandIns.runUntil(() -> groups.getChildCount() > 0));
        // newest year first: 2026 holds 20261201 and 20261130, 2025 holds 20251231
        assertEquals(2, groups.getChildCount());
        View year = groups.getChildAt(0);
        assertEquals("2026", ((TextView) year.findViewById(R.id.text_view_e_statement_month_year)).getText().toString());
        ListView list = year.findViewById(R.id.list_view_e_statement);
        // The row is built from the adapter rather than taken from the list's children, which
        // don't exist until the list is laid out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("20261130", ((TextView) row.findViewById(R.id.text_view_e_statement_list_item_date_time)).getText().toString());
        // as Android does for an app that targets API 24 or later, whose Download folder is in external storage
        StrictMode.enableDeathOnFileUriExposure();
        // Puts external storage at the parent of the public Downloads folder, so that folder
        // counts as external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        list.performItemClick(row, 1, 1);

        Intent[] view = new Intent[1];
        // A one-element array lets the lambda hand back the intent it polled, since a captured
        // local can't be assigned.
        assertTrue("no viewer opened", StandIns.runUntil(() -> (view[0] = shadowOf(s.activity).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertTrue("the loading dialog stays up", StandIns.runUntil(() -> !s.activity.isDialogShowing()));
        assertEquals("application/pdf", view[0].getType());
        assertEquals("20261130", TradingSession.received("estatementDownload").get("targetDate"));
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] saved = s.activity.getContentResolver().openInputStream(view[0].getData()).readAllBytes();
        assertArrayEquals(StandIns.trading.report("C001", "daily", "20261130"), saved);
    }

    @Test
    public void aStorageRequestDeniedForGoodIsNotAskedAgain() throws Exception {
        TradingSession s = new TradingSession();
        EStatementFragment page = s.open(511, EStatementFragment.class, "C001", "pass1234");
        ViewGroup groups = page.getView().findViewById(R.id.layout_e_statement_list);
        assertTrue(StandIns.runUntil(() -> groups.getChildCount() > 0));
        ListView list = groups.getChildAt(0).findViewById(R.id.list_view_e_statement);
        // The first row of the newest year is picked without the storage permission, so the page
        // asks for it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(s.activity).getLastRequestedPermission();
        // the user denies with "don't ask again": the system shows no rationale any more
        s.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        StandIns.settle(200);
        // The same request object after 200 ms shows the page didn't ask again.
        assertSame(asked, shadowOf(s.activity).getLastRequestedPermission());
    }

    @Test
    public void aListThatCannotReachTheHostEndsTheLoadingAndSaysSo() throws Exception {
        TradingSession s = new TradingSession();
        EStatementFragment page = s.open(511, EStatementFragment.class, "C001", "pass1234");
        assertTrue(StandIns.runUntil(() -> !s.activity.isDialogShowing()));
        int port = new java.net.URL(System.getProperty("trading.server")).getPort();
        StandIns.trading.stop();
        try {
            // Switching to the monthly list sends a request while the host is down.
            TradingSession.click(page, R.id.text_view_e_statement_monthly);
            assertTrue("the failure is reported", StandIns.runUntil(() -> s.activity.getSupportFragmentManager().findFragmentByTag("SuccessFailDialog") != null));
            assertTrue(StandIns.runUntil(() -> !s.activity.isDialogShowing()));
        } finally {
            StandIns.trading.start(port);
        }
    }
}
