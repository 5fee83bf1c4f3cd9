package com.valletro.mwinner;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import app.adapter.PopupListAdapter;
import app.config.TaskCallback;
import app.core2.AbstractRequestCallback;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordDialog;
import app.dialog2.SimpleStockInputDialog;
import app.model.Portfolio;
import app.model4.PlainIntentH;
import app.fragment.MarketOverviewFragment;
import social.WatchlistManager;

import com.valletro.android.dm.BaseActivity;

import java.util.ArrayList;

import response.HkidrRecordResponse;
import response.HkidrResultResponse;
import response.ImageNoticeResponse;
import q2.Request;
import response.WithdrawalResultResponse;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {
    public ChangePasswordDialog adManager;

    /**
     * When the market overview closes, the notice box is shown again.
     */
    private MarketOverviewFragment.OnCloseListener refreshListener = new MarketOverviewFragment.OnCloseListener() {

        @Override
        public void onClose() {
            showNoticeBox();
        }
    };

    private AbstractRequestCallback changePasswordCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {
            WithdrawalResultResponse response = ((WithdrawalResultResponse) object);
            // The header is refreshed before branching, so it updates on both failure and success.
            updateHeaderUi();
            if (response.isError()) {
                // Codes are tested in order ERR001 to ERR010 as substrings of the raw data, so the
                // first listed code found wins. Raw data with no listed code falls back to showing
                // the error code itself.
                if (response.getRawData().toString().contains("ERR001"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_001), false,
                            null);
                else if (response.getRawData().toString().contains("ERR002"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_002), false,
                            null);
                else if (response.getRawData().toString().contains("ERR003"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_003), false,
                            null);
                else if (response.getRawData().toString().contains("ERR004"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_004), false,
                            null);
                else if (response.getRawData().toString().contains("ERR005"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_005), false,
                            null);
                else if (response.getRawData().toString().contains("ERR006"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_006), false,
                            null);
                else if (response.getRawData().toString().contains("ERR007"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_007), false,
                            null);
                else if (response.getRawData().toString().contains("ERR008"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_008), false,
                            null);
                else if (response.getRawData().toString().contains("ERR009"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_009), false,
                            null);
                else if (response.getRawData().toString().contains("ERR010"))
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_change_password_error_err_010), false,
                            null);
                else
                    Util.showSuccessFailSimple(getSupportFragmentManager(), response.getErrorCode(), false, null);
            } else {
                // On success, the change-password dialog is closed first, then the main dialog and
                // success message are shown. Only after that is the flag cleared and a fresh login
                // requested.
                if (adManager != null)
                    adManager.I();

                showMainDialog();
                Util.showSuccessFailSimple(getSupportFragmentManager(),
                        getString(com.valletro.cms.R.string.cms_setting_change_password_successful), true, null);
                changingPassword = false;
                requestLogin();
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {

            updateHeaderUi();
            Util.showSuccessFailSimple(getSupportFragmentManager(),
                    getString(com.valletro.cms.R.string.cms_change_password_first_time_error_failed_to_change_password), false, null);
        }

    };

    private AbstractRequestCallback hkidrResultCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {

            if (object instanceof HkidrResultResponse) {
                final HkidrResultResponse r = (HkidrResultResponse) object;
                if (r.isError()) {
                    // An error response skips the HKIDR steps and continues with login.
                    Util.sendLoginRequest(MainActivity.this, launchIntent);
                } else {
                    String clientType = r.getClientType();
                    if (clientType != null && !clientType.isEmpty()) {
                        // launchIntent is static and must already be set before this callback
                        // runs. The client type is stored only when present and non-empty.
                        launchIntent.putExtra("hkidr_client_type", clientType);
                        AppSettingsStore.saveHkidrClientType(MainActivity.this, launchIntent);
                    }
                    String agreeFlag = r.getAgreeFlag();
                    // agreeFlag is compared without a null check, so the response must supply a
                    // value.
                    if (agreeFlag.equalsIgnoreCase("Y")) {
                        launchIntent.putExtra("hkidr_agree", agreeFlag);
                        AppSettingsStore.saveHkidrAgree(MainActivity.this, launchIntent);
                    }
                    // Only "N" stops login and shows the consent dialog. "Y", an empty value or
                    // any other value continues login.
                    if (agreeFlag.equalsIgnoreCase("N")) {
                        Util.showHkidrConsent(getSupportFragmentManager());
                    } else {
                        Util.sendLoginRequest(MainActivity.this, launchIntent);
                    }
                }
            }

        }

        @Override
        public void handleError(Request request, Exception exception) {
            Util.logException(exception);
            // A failed request still continues login, without HKIDR data.
            Util.sendLoginRequest(MainActivity.this, launchIntent);
        }

    };}
