package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The quote pages' CAS/VCM bubble on a phone-sized screen, from the start: the bubble can be seen
 * and tapped, its popup shows the data host's closing auction figures (1299) and VCM trigger
 * (3988), and none for a stock without them; the China quote shows it for a Hong Kong stock and
 * hides it for an A-share; the popup's info icon opens the help page (52). The dividend-history
 * dots mark the page shown. The popup's CAS and VCM tabs each show their own figures, or their
 * message in their place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class QuoteBubblePhoneTest {

    private TradingSession session;

    @Before
    public void launch() throws Exception {
        MainActivity.appSettings = null;
        session = new TradingSession();
        StandIns.closeNoticeBox(session.activity);
    }

    @After
    public void logOut() {
        TradingSession.close();
        // the static settings hold the page stack, whose last quote page the next start would
        // reopen, and the phone's width set the static layout mode: a new process has neither
        MainActivity.appSettings = null;
        MainActivity.shortcutCount = 4;
    }

    private View find(int id) {
        return session.body().getView().findViewById(id);
    }

    /** Scrolls the page's view into sight, checks it is seen with a size, and taps it. */
    private void tap(int id) throws InterruptedException {
        StandIns.settle(100);
        View view = find(id);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        StandIns.settle(100);
        Rect seen = new Rect();
        assertTrue(session.activity.getResources().getResourceEntryName(id) + " not seen",
                view.isShown() && view.getGlobalVisibleRect(seen) && !seen.isEmpty());
        view.performClick();
    }

    /** Picks the stock on the page and runs until its name shows. */
    private void enter(String code, String name) throws InterruptedException {
        QuoteScreensPhoneTest.enter(session.activity, code);
        assertTrue(name, StandIns.runUntil(() -> QuotePagesTest.text(session.body().getView()).contains("|" + name + "|")));
    }

    /** Runs until the popup shows the texts, in this order, where they can be seen. */
    private void popupShows(int popup, String texts) throws InterruptedException {
        StringBuilder[] shown = new StringBuilder[2];
        boolean seen = StandIns.runUntil(() -> {
            shown[0] = new StringBuilder("|");
            shown[1] = new StringBuilder("|");
            QuoteScreensPhoneTest.collect(find(popup), session.body().getView(), shown[0], shown[1]);
            return shown[0].toString().contains(texts);
        });
        assertTrue(shown[0] + " / unseen: " + shown[1], seen);
    }

    /** Taps the popup's tab and runs until the popup shows the texts alone, as a user sees them. */
    private void tabShows(int tab, String texts) throws InterruptedException {
        tap(tab);
        String[] shown = new String[1];
        StandIns.runUntil(() -> {
            StringBuilder out = new StringBuilder("|");
            uncovered(find(R.id.bubble_popup_1), out);
            return (shown[0] = out.toString()).equals(texts);
        });
        assertEquals(texts, shown[0]);
    }

    /** Appends the texts (tab buttons aside) that can be seen and that no view drawn later covers. */
    private void uncovered(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
            View over = parent.getChildAt(i);
            if (over.getVisibility() == View.VISIBLE && over.getBackground() != null && over.getLeft() <= view.getLeft()
                    && over.getTop() <= view.getTop() && over.getRight() >= view.getRight() && over.getBottom() >= view.getBottom()) {
                return;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                uncovered(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView && !(view instanceof Button)) {
            QuoteScreensPhoneTest.collect(view, session.body().getView(), out, new StringBuilder());
        }
    }

    /** The colour a dividend-history dot shows. */
    private static int colour(ViewGroup dots, int page) {
        View dot = dots.getChildAt(page).findViewById(R.id.view_indicator);
        assertTrue(dot.isShown() && dot.getWidth() > 0 && dot.getHeight() > 0);
        return ((GradientDrawable) dot.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void theBubbleShowsTheDataFilesAuctionAndVcmFigures() throws Exception {
        // quote detail: the auction stock's popup opens by itself with its figures; the bubble
        // closes it; a stock without records says there is none
        Bundle aia = new Bundle();
        aia.putInt("code", 1299);
        session.activity.openPageWithBundle(0, aia);
        popupShows(R.id.layout_container_pos_vcm_cas, "|IEP/IEV|66.850/3.42M|Reference price|66.800|Price limit|"
                + "63.450-70.150|Order imbalance|185K|Imbalance side|Buy|");
        View bubble = find(R.id.image_view_bubble_popup_button);
        assertTrue(bubble.isSelected());
        tap(R.id.image_view_bubble_popup_button);
        assertFalse(bubble.isSelected() || find(R.id.layout_container_pos_vcm_cas).isShown());
        enter("5", "HSBC HOLDINGS");
        tap(R.id.image_view_bubble_popup_button);
        popupShows(R.id.layout_container_pos_vcm_cas, "|No suitable price|");

        // the dividend history of a stock with two: a dot a page, the page shown told apart
        enter("939", "CCB");
        tap(R.id.layout_dividend_history);
        StandIns.settle(100);
        View history = shadowOf(session.activity.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup dots = history.findViewById(R.id.layout_pager_indicator);
        assertNotEquals(colour(dots, 0), colour(dots, 1));
        int shownColour = colour(dots, 0);
        ((ViewPager) history.findViewById(R.id.view_pager_dividend_history)).setCurrentItem(1);
        StandIns.settle(100);
        assertEquals(shownColour, colour(dots, 1));

        // basic quote: the VCM stock's trigger; the info icon opens the VCM help page
        session.activity.openPage(84);
        StandIns.settle(500);
        enter("3988", "BANK OF CHINA");
        tap(R.id.image_view_bubble_popup_button);
        tap(R.id.button_bubble_popup_vcm);
        popupShows(R.id.bubble_popup_1, "|3.220|2.900-3.540|10:15-10:20|");
        tap(R.id.image_view_bubble_pop_up_vcm_info);
        Intent help = shadowOf(session.activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(AppUrls.vcmHelpUrls[0], help.getBundleExtra("bundle").getString("message"));

        // China quote: the auction stock's figures and the VCM stock's, and no bubble for an A-share
        session.activity.openPage(109);
        StandIns.settle(500);
        enter("1299", "AIA");
        popupShows(R.id.bubble_popup_1, "|66.850/3.42M|66.800|63.450-70.150|185K|Buy|");
        enter("3988", "BANK OF CHINA");
        tap(R.id.image_view_bubble_popup_button);
        tap(R.id.button_bubble_popup_vcm);
        popupShows(R.id.bubble_popup_1, "|3.220|2.900-3.540|10:15-10:20|");
        enter("600000", "SPD BANK");
        assertFalse(find(R.id.image_view_bubble_popup_button).isShown());
    }

    @Test
    public void eachTabShowsItsOwnFiguresOrItsMessageInTheirPlace() throws Exception {
        // basic quote: the auction stock's popup opens by itself on its figures, its VCM tab says
        // there is no price; the VCM stock's tabs after it, then a stock without records
        session.activity.openPage(84);
        StandIns.settle(500);
        enter("1299", "AIA");
        assertTrue(StandIns.runUntil(() -> find(R.id.image_view_bubble_popup_button).isSelected()));
        String auction = "|66.850/3.42M|66.800|63.450-70.150|185K|Buy|", trigger = "|3.220|2.900-3.540|10:15-10:20|";
        tabShows(R.id.button_bubble_popup_cas, auction);
        tabShows(R.id.button_bubble_popup_vcm, "|No suitable price|");
        enter("3988", "BANK OF CHINA");
        tap(R.id.image_view_bubble_popup_button);
        tabShows(R.id.button_bubble_popup_vcm, trigger);
        tabShows(R.id.button_bubble_popup_cas, "|No suitable price|");
        enter("5", "HSBC HOLDINGS");
        tap(R.id.image_view_bubble_popup_button);
        tabShows(R.id.button_bubble_popup_cas, "|No suitable price|");
        tabShows(R.id.button_bubble_popup_vcm, "|No suitable price|");

        // China quote: the same, the auction stock first
        session.activity.openPage(109);
        StandIns.settle(500);
        enter("1299", "AIA");
        tabShows(R.id.button_bubble_popup_cas, auction);
        enter("3988", "BANK OF CHINA");
        tap(R.id.image_view_bubble_popup_button);
        tabShows(R.id.button_bubble_popup_cas, "|No suitable price|");
        tabShows(R.id.button_bubble_popup_vcm, trigger);
        enter("5", "HSBC HOLDINGS");
        tap(R.id.image_view_bubble_popup_button);
        tabShows(R.id.button_bubble_popup_vcm, "|No suitable price|");
        tabShows(R.id.button_bubble_popup_cas, "|No suitable price|");
    }
}
