package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;

import com.valletro.cms.R;

import app.dialog.StockInputDialogFragment;
import app.dialog2.PriceAlertSettingDialog;
import app.fragment.DetailedQuoteFragment;
import app.fragment.PriceAlertFragment;
import app.model.AccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The quote pages on a phone-sized screen, from the start: every text a page shows after its
 * data came can be seen, on the screen or by scrolling; the Shenzhen-access detailed quote adds
 * a price alert. Access levels are entitlements the login server grants: set here by code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class QuoteScreensPhoneTest {

    private TradingSession session;

    @Before
    public void launch() throws Exception {
        MainActivity.appSettings = null;
        session = new TradingSession();
    }

    @After
    public void logOut() {
        TradingSession.close();
        // the phone's width (360 dp or more) set the static layout mode: a new process starts at 4
        MainActivity.shortcutCount = 4;
    }

    /** The page's texts: those a user can see or scroll to, and those cut off or without a height. */
    private String[] texts() {
        View body = session.activity.findViewById(R.id.container_body);
        StringBuilder seen = new StringBuilder("|"), unseen = new StringBuilder("|");
        collect(body, body, seen, unseen);
        return new String[] {seen.toString(), unseen.toString()};
    }

    static void collect(View view, View body, StringBuilder seen, StringBuilder unseen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        if (!text.isEmpty()) {
            (reachable(view, body) ? seen : unseen).append(text).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), body, seen, unseen);
        }
    }

    /** Has a size and lies within each parent, or within the content of one that scrolls. */
    private static boolean reachable(View view, View body) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View child = view; child != body; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            rect.offset(child.getLeft() - parent.getScrollX(), child.getTop() - parent.getScrollY());
            if (parent instanceof ScrollView || parent instanceof NestedScrollView || parent instanceof AbsListView) {
                rect.set(0, 0, parent.getWidth(), parent.getHeight());
            } else if (!rect.intersect(0, 0, parent.getWidth(), parent.getHeight())) {
                return false;
            }
        }
        return !rect.isEmpty() && view.getHeight() > 0;
    }

    /** Runs until the page shows each text where it can be seen, and no text where it can't. */
    private void showsAll(String... texts) throws InterruptedException {
        boolean done = StandIns.runUntil(() -> {
            String[] shown = texts();
            return shown[1].equals("|") && Arrays.stream(texts).allMatch(text -> shown[0].contains("|" + text + "|"));
        });
        assertTrue(String.join(" / ", texts()), done);
    }

    static void enter(MainActivity activity, String code) throws InterruptedException {
        activity.findViewById(R.id.text_view_input).performClick();
        StandIns.settle(200);
        EditText input = ((StockInputDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(StockInputDialogFragment.class.getCanonicalName())).getDialog()
                .findViewById(R.id.edit_text_input_code);
        input.setText(code);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void quotePagesShowAllTheirFiguresOnAPhone() throws Exception {
        String fields = "Open|Prev close|High|Low|Volume|Turnover|P/E|Yield|Market cap|EPS";
        Bundle us = new Bundle();
        us.putString("code", "AAPL");
        session.activity.openPageWithBundle(15, us);
        showsAll("APPLE INC", "192.30", fields);
        enter(session.activity, "MSFT");
        showsAll("MICROSOFT CORP", "414.10", fields);
        session.activity.openPage(109);
        showsAll("SPD BANK", "Bid/ask imbalance", "Bid 5");
        session.activity.openPage(84);
        StandIns.settle(500);
        enter(session.activity, "5");
        showsAll("HSBC HOLDINGS", "Dividend");
        Bundle hk = new Bundle();
        hk.putInt("code", 700);
        session.activity.openPageWithBundle(0, hk);
        showsAll("TENCENT", "380.00", "Calculator 11");
        session.activity.openPage(73);
        StandIns.settle(500);
        enter(session.activity, "601988");
        showsAll("BOC-A", "52W range", "Add price alert");
    }

    /** A phone held upright is no tablet: the Hong Kong quote shows the phone's labels. */
    @Test
    public void hkQuoteShowsThePhoneLabelsOnAPhone() throws Exception {
        Bundle hk = new Bundle();
        hk.putInt("code", 700);
        session.activity.openPageWithBundle(0, hk);
        showsAll("TENCENT", "Lot size");
    }

    @Test
    public void shenzhenDetailedQuoteAddsAPriceAlert() throws Exception {
        // alerts go by the device's id, which the trading login binds to the account
        session.open(95, PriceAlertFragment.class, "C001", "pass1234");
        AccountInfo member = new AccountInfo();
        member.putExtra("member_id", "M1");
        member.putExtra("access_level_sz", 2);
        session.activity.setLoginIntent(member);
        session.activity.openPage(73);
        assertTrue(session.body() instanceof DetailedQuoteFragment);

        session.activity.findViewById(R.id.button_add_price_alert).performClick();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no reminder", reminder);
        assertEquals(session.activity.getString(R.string.price_alert_reminder_message), shadowOf(reminder).getMessage().toString());
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the member's alerts on the stock, from the data host: none, so a new one on the page's stock
        DialogFragment alert = session.await(PriceAlertSettingDialog.class.getCanonicalName());
        assertTrue(StandIns.runUntil(() -> QuotePagesTest.text(alert.getDialog().getWindow().getDecorView()).contains("|600000|SPD BANK|")));
    }
}
