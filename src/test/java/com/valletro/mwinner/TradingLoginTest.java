package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import app.model4.PlainIntentE;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A trading page asks for the trading login; an account with a one-time password gets
 * the OTP dialog, a wrong password is refused and the right one lets the login go on to the
 * disclaimer; once it is agreed, the session stands.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingLoginTest {

    @After
    public void logout() {
        TradingSession.close();
    }

    @Test
    public void loginWithOneTimePasswordAndDisclaimer() throws Exception {
        TradingSession s = new TradingSession();
        s.activity.openPage(501);
        DialogFragment login = s.await("UserLoginDialog");
        TradingSession.type(login, R.id.edit_text_username, "C002");
        TradingSession.type(login, R.id.edit_text_password, "pass5678");
        TradingSession.click(login, R.id.button_login);

        DialogFragment otp = s.await("CMS2FALoginDialog");
        assertNull(s.dialog("DisclaimerAgreementDialog"));
        TradingSession.type(otp, R.id.edit_text_one_time_password, "111111");
        TradingSession.click(otp, R.id.button_login);
        StandIns.settle(1500);
        assertNull("a wrong one-time password is refused", s.dialog("DisclaimerAgreementDialog"));
        assertNotNull(s.dialog("CMS2FALoginDialog"));

        TradingSession.type(otp, R.id.edit_text_one_time_password, "246810");
        TradingSession.click(otp, R.id.button_login);
        s.agreeDisclaimer();
        assertTrue(StandIns.runUntil(() -> s.dialog("CMS2FALoginDialog") == null));

        PlainIntentE session = MainActivity.appSettings.getParcelableExtra("aa01");
        assertEquals("C002", session.getStringExtra("aa0"));
        assertTrue(MainActivity.appSettings.getBooleanExtra("skip_login_disclaimer", false));
    }
}
