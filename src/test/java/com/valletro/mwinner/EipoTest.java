package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.order.EipoApplyFragment;
import app.order.IpoApplicationHistoryDetailsFragment;
import app.order.IpoApplicationHistoryFragment;
import app.order.UpcomingIpoFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * eIPO: the upcoming IPO (page 509) is applied for (510) with two lots, and the
 * application shows in the application history (517); its details (518) cancel it.
 */
@RunWith(RobolectricTestRunner.class)
public class EipoTest {

    @After
    public void logout() {
        // Ends the session every test opens, whatever the outcome.
        TradingSession.close();
    }

    private static View row(ListView list) {
        // Returns null while the list has no adapter or no rows, so runUntil can poll it before
        // the IPO list loads.
        return list.getAdapter() == null || list.getAdapter().getCount() == 0 ? null : list.getAdapter().getView(0, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theMarginLoanCutoffAtNoonIsShownAtNoon() throws Exception {
        TradingSession s = new TradingSession();
        // Opens page 509 logged in as C001.
        UpcomingIpoFragment upcoming = s.open(509, UpcomingIpoFragment.class, "C001", "pass1234");
        ListView ipos = upcoming.getView().findViewById(R.id.list_view_upcoming_ipo);
        assertTrue(StandIns.runUntil(() -> row(ipos) != null));
        TradingSession.click(row(ipos), R.id.button_upcoming_ipo_apply);
        assertTrue(StandIns.runUntil(() -> s.body() instanceof EipoApplyFragment && s.body().getView() != null));
        // the host's cutoff 20991230120000 (it read as midnight)
        assertEquals("2099/12/30 12:00:00", text(s.body().getView(), R.id.text_view_e_ipo_ipo_loan_cutoff_time));
    }

    @Test
    public void applyForAnUpcomingIpoThenCancelItFromTheHistory() throws Exception {
        TradingSession s = new TradingSession();
        UpcomingIpoFragment upcoming = s.open(509, UpcomingIpoFragment.class, "C001", "pass1234");
        ListView ipos = upcoming.getView().findViewById(R.id.list_view_upcoming_ipo);
        assertTrue("the IPO open for application is listed", StandIns.runUntil(() -> row(ipos) != null));
        assertTrue(text(row(ipos), R.id.text_view_upcoming_ipo_title).startsWith("09999"));
        TradingSession.click(row(ipos), R.id.button_upcoming_ipo_apply);

        assertTrue(StandIns.runUntil(() -> s.body() instanceof EipoApplyFragment && s.body().getView() != null));
        View apply = s.body().getView();
        // One lot is 500 shares; the add button then takes it to 1,000, two lots.
        assertTrue("one lot first", StandIns.runUntil(() -> text(apply, R.id.text_view_e_ipo_share_applied_for).equals("500")));
        assertTrue("the margin ratio and balance load", StandIns.runUntil(() -> !s.activity.isDialogShowing()));
        assertEquals("90.0%", text(apply, R.id.text_view_e_ipo_margin_ratio));
        TradingSession.click(apply, R.id.image_view_e_ipo_share_applied_for_add);
        assertEquals("1,000", text(apply, R.id.text_view_e_ipo_share_applied_for));
        // The cost follows the two lots just chosen.
        assertEquals("10,500.00", text(apply, R.id.text_view_e_ipo_total_share_cost));
        TradingSession.click(apply, R.id.button_e_ipo_confirm);
        // await returns the dialog fragment with that tag once it shows.
        TradingSession.click(s.await("EIPOAddConfirmDialog"), R.id.button_confirm);
        DialogFragment status = s.await("EIPOSubmissionStatusDialog");
        assertEquals(View.VISIBLE, status.getView().findViewById(R.id.text_view_submission_status_successful).getVisibility());
        // The host gets the quantity unformatted, without the thousands separator shown on screen.
        assertEquals("1000", TradingSession.received("IPOAdd").get("applyQuantity"));

        s.activity.openPage(517);
        assertTrue(StandIns.runUntil(() -> s.body() instanceof IpoApplicationHistoryFragment && s.body().getView() != null));
        ListView history = s.body().getView().findViewById(R.id.list_view_ipo_application_history);
        assertTrue("the application is listed", StandIns.runUntil(() -> row(history) != null));
        assertEquals("1,000", text(row(history), R.id.text_view_ipo_application_history_qty));
        // Tapping the history row opens its details page (518).
        history.performItemClick(row(history), 0, 0);

        assertTrue(StandIns.runUntil(() -> s.body() instanceof IpoApplicationHistoryDetailsFragment && s.body().getView() != null));
        TradingSession.click(s.body(), R.id.button_ipo_history_details_cancel);
        TradingSession.click(s.await("IPOApplicationHistoryCancelConfirmDialog"), R.id.button_confirm);
        assertTrue(StandIns.runUntil(() -> TradingSession.received("IPOUpdate") != null));
        // The cancel goes out as an IPOUpdate carrying the same quantity the application was made
        // with.
        assertEquals(TradingSession.received("IPOAdd").get("applyQuantity"), TradingSession.received("IPOUpdate").get("applyQuantity"));
    }

    /** The details (518) of an application in process, which offer its cancel. */
    private static android.os.Bundle processingApplication() {
        android.os.Bundle args = new android.os.Bundle();
        args.putString("aa0", "09999");
        args.putString("aa3", "20240101120000");
        args.putString("aa4", "1");
        args.putDouble("aa2", 1000);
        args.putString("aa12", "Processing");
        args.putString("aa5", "2");
        return args;
    }

    @Test
    public void aCancelAnsweredAfterTheUserLeftTheDetailsDoesNotCrash() throws Exception {
        TradingSession s = new TradingSession();
        // Opens the details (518) straight from the Bundle, skipping the apply flow.
        s.open(518, processingApplication(), IpoApplicationHistoryDetailsFragment.class, "C001", "pass1234");
        TradingSession.click(s.body(), R.id.button_ipo_history_details_cancel);
        java.util.List<Throwable> crashes = new java.util.ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on another thread, such as the cancel's answer handled after the
        // page is gone, is collected instead of lost; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            int asked = StandIns.trading.received.size();
            synchronized (StandIns.trading) { // the host answers once the user has gone back
                TradingSession.click(s.await("IPOApplicationHistoryCancelConfirmDialog"), R.id.button_confirm);
                s.activity.hideLoadingDialog(); // the first back cancels the loading, the second leaves
                s.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                assertTrue(StandIns.runUntil(() -> !(s.body() instanceof IpoApplicationHistoryDetailsFragment)));
            }
            assertTrue(StandIns.runUntil(() -> StandIns.trading.received.size() > asked));
            // Gives the app time to handle the late answer with the details page already gone.
            StandIns.settle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing the list's text makes any caught exception show in the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void aCancelThatCannotReachTheHostEndsTheLoadingAndSaysSo() throws Exception {
        TradingSession s = new TradingSession();
        s.open(518, processingApplication(), IpoApplicationHistoryDetailsFragment.class, "C001", "pass1234");
        TradingSession.click(s.body(), R.id.button_ipo_history_details_cancel);
        // the trading host is down while the cancel is sent
        int port = new java.net.URL(System.getProperty("trading.server")).getPort();
        StandIns.trading.stop();
        try {
            TradingSession.click(s.await("IPOApplicationHistoryCancelConfirmDialog"), R.id.button_confirm);
            assertTrue("the failure is reported", StandIns.runUntil(() -> s.activity.getSupportFragmentManager().findFragmentByTag("SuccessFailDialog") != null));
            assertTrue(StandIns.runUntil(() -> !s.activity.isDialogShowing()));
        } finally {
            StandIns.trading.start(port);
        }
    }
}
