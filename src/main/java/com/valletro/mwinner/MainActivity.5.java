package com.valletro.mwinner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;

import app.config.TaskCallback;
import app.adapter.PopupListAdapter;
import app.core2.AbstractRequestCallback;
import app.data.PageState;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.ChangePasswordAlertDialog;
import app.dialog.ChangePasswordDialog;
import app.dialog.CmsResultDialogFragment;
import app.dialog.LoginDialog;
import app.dialog2.NumpadDialog;
import app.dialog2.PriceAlertSettingDialog;
import app.dialog2.SimpleStockInputDialog;
import app.dialog2.StockInputDialog;
import app.fragment.TitleBarFragment;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model4.PlainIntentE;
import app.net.LoginResponse;
import q2.Request;
import app.popup.TitledPopupWindow;
import social.WatchlistManager;
import app.theme.ResourceIdSets;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity
        implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {
    public LoginDialog fragmentDispatcher;
    public ChangePasswordDialog adManager;

    public void startHkidRegistration() {
        // The client type and agree flag are reset and persisted before the request goes out. This
        // method also needs "aa01" to be present.
        launchIntent.putExtra("hkidr_client_type", "");
        AppSettingsStore.saveHkidrClientType(this, launchIntent);
        launchIntent.putExtra("hkidr_agree", "N");
        AppSettingsStore.saveHkidrAgree(this, launchIntent);
        PlainIntentE aa01 = launchIntent.getParcelableExtra("aa01");
        Request r = super.getRequestFactory().create(hkidrResultCallback);
        r.put(0, aa01.getStringExtra("aa0"));
        r.put(2, AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)]);
        r.put(54, aa01.getStringExtra("aa6"));
        super.send((short) 563, r);
    }

    public void performLogin() {
        if (!isDialogShowing())
            runOnUiSafely();
        Request r;
        r = super.getRequestFactory().create(new AbstractRequestCallback() {
            @Override
            public void onResponse(Request sender, Object obj) {
                if (isDialogShowing())
                    updateHeaderUi();
                LoginResponse resp = (LoginResponse) obj;
                if (fragmentDispatcher.isAdded())
                    fragmentDispatcher.dismissLoading();
                if (resp.hasError()) {
                    // For this error code while isBusy is set, two dialogs are chained before
                    // retrying with the saved pendingPage, pendingBundle and pendingFlag.
                    if (isBusy && resp.getErrorCode().equalsIgnoreCase("Error.login.N")) {
                        isBusy = false;
                        hasPendingRequest = false;
                        touchIdManager.reset();
                        showMessageWithCallback(resp.getErrorMessage(), resp.getErrorCode(), false, new CmsResultDialogFragment.CloseListener() {
                            @Override
                            public void onClosed() {

                                Util.showSuccessFailDialog(getSupportFragmentManager(),
                                        getString(R.string.cms_dialog_login_touch_id_login_error_title),
                                        getString(R.string.cms_dialog_login_touch_id_login_error),
                                        false, new CmsResultDialogFragment.CloseListener() {
                                            @Override
                                            public void onClosed() {
                                                showLoginRetry(pendingPage, pendingBundle, pendingFlag);
                                            }
                                        });
                            }
                        });
                    } else {
                        // Any other error resets both flags and stops before the session is
                        // stored.
                        isBusy = false;
                        hasPendingRequest = false;
                        showMessage(resp.getErrorMessage(), resp.getErrorCode());
                        return;
                    }
                }

                // The entered user id is persisted only when one was set; handleError resets it to
                // "" rather than null.
                if (loginId != null) {
                    launchIntent.putExtra("user_id", loginId);
                    AppSettingsStore.saveUserId(getBaseContext(), launchIntent);
                }
                Intent intent = new PlainIntentE();
                intent.putExtra("aa0", resp.getClientId());
                intent.putExtra("aa6", resp.getSessionId());
                intent.putExtra("aa5", resp.getAa5());
                // "aa7" is stored as a boolean: a response value of "0" gives true, and anything
                // else, such as "1", gives false.
                intent.putExtra("aa7", resp.getAa7().equals("0"));
                intent.putExtra("aa9", resp.getAa9());
                intent.putExtra("aa10", resp.getAa10());
                intent.putExtra("aa4", resp.getAa4());
                intent.putExtra("aa11", resp.getAa11());
                // The login time is kept as text in the 24-hour pattern yyyy/MM/dd HH:mm:ss.
                intent.putExtra("aa2", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(resp.getLoginTime().getTime()));
                // This bundle is what logout, requestLogout and startHkidRegistration later read
                // their "aa0" and "aa6" values from.
                launchIntent.putExtra("aa01", intent);
                launchIntent.putExtra("last_session_id", resp.getSessionId());
                AppSettingsStore.saveLastSessionId(getBaseContext(),launchIntent);
                // Both flags match "1" ignoring case; any other value, such as "0" or "", counts
                // as off.
                changingPassword = "1".

                        equalsIgnoreCase(resp.getChangePasswordFlag());

                requiresPin = "1".

                        equalsIgnoreCase(resp.getChangePasswordAlertFlag());

                if (!isEligibleMarketType(resp)){
                    runInBackground(resp.getClientId());
                    // A pending request takes priority over the password prompts and leaves isBusy
                    // unchanged.
                    if (hasPendingRequest){
                        hasPendingRequest = false;
                        showPickerDialog(0);
                    } else {
                        isBusy = false;
                        // A forced password change wins over the optional change-password alert.
                        if (changingPassword){
                            showChangePasswordDialog(true);
                        } else if (!changingPassword && requiresPin) {
                            showChangePasswordAlert(new ChangePasswordAlertDialog.ChangePasswordAlertListener() {
                                @Override
                                public void onConfirm() {
                                    showChangePasswordDialog(false);
                                }

                                @Override
                                public void onCancel() {
                                    showMainDialog();
                                    requestLogin();
                                }
                            });
                        } else {
                            showMainDialog();
                            requestLogin();
                        }
                    }
                } else {
                    showVerificationDialog(resp.getRestrictionMessage());
                    Calendar today = Calendar.getInstance();
                    Calendar openedDate = Calendar.getInstance();
                    openedDate.setTimeInMillis(launchIntent.getLongExtra("cms_2fa_login_hints_dont_show_today", 0L));
                    today.get(Calendar.DAY_OF_YEAR);
                    openedDate.get(Calendar.DAY_OF_YEAR);
                }
            }

            @Override
            public void handleError(Request sender, Exception e) {
                Util.logException(e);
                p9.c_2.c().k(new PageState(1));
                // Clearing these means the next performLogin sends empty strings unless they are
                // set again first.
                loginId = "";
                lastMessage = "";
                hasPendingRequest = false;
            }
        })

        ;
        r.put(0, loginId);
        r.put(1, lastMessage);
        r.put(31, buildDeviceInfo(loginId));
        // The "language" extra defaults to 0 and indexes AppUrls.languageCodes, so it must stay
        // within that array's range.
        r.put(2, AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)]);
        super.send((short) 547, r);
    }}
