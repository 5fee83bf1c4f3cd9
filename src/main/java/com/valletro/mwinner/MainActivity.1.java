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
import response.Request;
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
    final Runnable hideRunnable = new DeviceRegistrationTask(this);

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

    private AbstractRequestCallback imageNoticeCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {

            // Results of any other type are ignored, and loadNotices is not called for them.
            if (object instanceof ImageNoticeResponse) {
                final ImageNoticeResponse r = (ImageNoticeResponse) object;
                // The callback may arrive off the UI thread, so the list update and notice loading
                // run on the UI thread.
                runOnUiThread(() -> handleNoticeResponse(r));
            }
        }

        private void handleNoticeResponse(ImageNoticeResponse response) {
            if (response.isError()) {
                showMessage(response.getMessage(), response.getErrorCode());
            } else {
                Util.logInfo(TAG, "imageNotice rawData:" + response.getRawData());
                // If parsing fails partway, entries added before the failure stay in the list and
                // loading still goes ahead.
                try {
                    int size = response.getSize();
                    for (int i = 0; i < size; i++) {
                        response.setPosition(i);
                        Util.logInfo(TAG, "imageNotice at index " + i + ":");

                        PlainIntentH intent = new PlainIntentH();
                        intent.putExtra("aa0", response.getId());
                        intent.putExtra("aa1", response.getTitle());
                        intent.putExtra("aa2", response.getUrl());
                        intent.putExtra("aa3", response.getFileName());
                        intent.putExtra("aa4", response.getOrder());

                        // Entries are appended to whatever the list already holds.
                        imageNotices.add(intent);
                    }

                } catch (Exception e) {
                    Util.logException(e);
                }
            }
            // Notices load after both error and success responses, so display continues even when
            // nothing new was added.
            loadNotices();

        }

        @Override
        public void handleError(Request request, Exception exception) {
            Util.logException(exception);
            // A failed request still loads whatever notices are already held.
            loadNotices();
        }

    };
    private Runnable idleTimeoutChecker = new Runnable() {
        public void run() {

            // The check stops rescheduling itself once hasShareData() is false or the limit is
            // passed.
            if (hasShareData()) {

                // Time is measured from MWinnerApplication.launchTime, not from lastActiveTime.
                // The check is repeated every 1000 ms until 3600000 ms have passed.
                if ((System.currentTimeMillis() - MWinnerApplication.launchTime) > IDLE_TIMEOUT_MS) {
                    Util.showSuccessFailWithUrl(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_idle_timeout_msg), false,
                            getString(com.valletro.cms.R.string.confirm), null);
                    requestLogout(true, false, true, false);

                    // The header is refreshed only while a dialog is showing.
                    if (isDialogShowing())
                        updateHeaderUi();
                } else {
                    delayHandler.postDelayed(this, 1000);
                }
            }

        }
    };

    /**
     * Used for requests whose result needs no handling. Both callbacks do nothing.
     */
    private AbstractRequestCallback requestCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {

        }

        @Override
        public void handleError(Request request, Exception exception) {
        }

    };

    private AbstractRequestCallback hkidrResultCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {

            if (object instanceof HkidrResultResponse) {
                final HkidrResultResponse r = (HkidrResultResponse) object;
                if (r.isError()) {
                    // An error response skips the HKIDR steps and continues with login.
                    Util.handleLoginIntent(MainActivity.this, launchIntent);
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
                        Util.handleLoginIntent(MainActivity.this, launchIntent);
                    }
                }
            }

        }

        @Override
        public void handleError(Request request, Exception exception) {
            Util.logException(exception);
            // A failed request still continues login, without HKIDR data.
            Util.handleLoginIntent(MainActivity.this, launchIntent);
        }

    };

    private AbstractRequestCallback hkidrRecordCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {
            if (object instanceof HkidrRecordResponse) {
                HkidrRecordResponse r = (HkidrRecordResponse) object;
                Util.logInfo(TAG, "hkidrRecord rawData: " + r.getRawData());
                // A successful record is taken as consent, so "Y" is stored on launchIntent and
                // saved.
                if (!r.isError()) {
                    launchIntent.putExtra("hkidr_agree", "Y");
                    AppSettingsStore.saveHkidrAgree(MainActivity.this, launchIntent);
                }
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
            Util.logException(exception);
        }

    };}
