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
import app.net.Request;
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
    private TitleBarFragment headerFragment;

    public void logoutCms(boolean switchDropDownVisibility, boolean isAuto, boolean isConnectionLost, boolean fromBackground) {
        // After this line "aa01" is gone, so callers needing the client or session values from it
        // must read them first, as requestLogout does.
        launchIntent.removeExtra("aa01");
        setLoginIntent(null);
        Util.logMessage("MainActivity", "Timer is cancelled");
        cancelHide();
        cancelIdleTimer();
        // The success message appears only for a plain manual logout, that is when isAuto,
        // isConnectionLost and fromBackground are all false.
        if (!isAuto && !isConnectionLost && !fromBackground)
            Util.showSuccessFailWithUrl(getSupportFragmentManager(), this.getString(R.string.cms_logout_sccessful), true, this.getString(R.string.confirm), null);
        if (switchDropDownVisibility)
            openPage(62);
        else {
            ArrayList<Integer> list = launchIntent.getIntegerArrayListExtra("page_stack");
            // Element 0 of "page_stack" is taken as the current page. A null or empty stack falls
            // back to page 62, as does being on 62 already.
            if (list == null || list.isEmpty() || list.get(0) == 62) {
                Util.logTrace("MainActivity", "[logoutCMS] no stack or Current page is HOME");
                openPage(62);
            } else if (isSpecialCode(list.get(0))) {
                Util.logMessage("MainActivity", "[logoutCMS] PageID:" + list.get(0) + " is Trading Page And Redirect to Home");
                openPage(62);
            } else {
                Util.logMessage("MainActivity", "[logoutCMS] PageID:" + list.get(0) + " is NOT Trading Page And Refreshing...");
                openPage(list.get(0));
            }
        }
    }

    public void startDeviceRegistration() {
        PairedFlagIntent r = new PairedFlagIntent();
        r.setParts(144, 0);
        // The device id comes from the "aa_device_id" extra of the shared launch intent.
        r.putExtra("device_id", launchIntent.getStringExtra("aa_device_id"));
        sendRequest(r, this);
    }

    public void logoutAndRedirect(boolean switchDropDownVisibility, boolean isAuto) {
        requestLogout(switchDropDownVisibility, isAuto, false, false);
    }

    public void selectTab(int index) {
        headerFragment.setShortcut2Visibility(index);
    }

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

    public void requestLogout(boolean switchDropDownVisibility, boolean isAuto, boolean isConnectionLost, boolean fromBackground) {
        if (Util.isNetworkConnected(getApplication())) {
            // "aa01" must still be present here; a missing extra makes the getStringExtra calls
            // below throw NullPointerException.
            PlainIntentE aa01 = launchIntent.getParcelableExtra("aa01");
            Request r;
            r = super.getRequestFactory().create(resendCallback);
            r.put(0, aa01.getStringExtra("aa0"));
            r.put(54, aa01.getStringExtra("aa6"));
            r.put(2, AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)]);
            super.send((short) 550, r);
        } else {
            if (isDialogShowing())
                updateHeaderUi();
            Util.showSuccessFailSimple(getSupportFragmentManager(), this.getString(R.string.network_error), false, null);
        }
        // This runs whether or not the logout request was sent, so the local session is cleared
        // even when offline. It must stay after the request is built, because logoutCms removes
        // "aa01", which the request reads.
        logoutCms(switchDropDownVisibility, isAuto, isConnectionLost, fromBackground);
    }

    public void setPanelExpanded(boolean enabled) {
        headerFragment.setShortcutCenterEnabled(enabled);
    }

    public void openPage(int pageId) {
        changeFragment(pageId, null, false);
    }

    public void setTabIndex(int index) {
        headerFragment.setCenterTextColor(index);
    }

    final Runnable hideRunnable2 = new DeviceRegistrationTask(this);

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
    }

    public void setSelectedPosition(int index) {
        headerFragment.setLeftBackground(index);
    }

    public String getActivePageName() {
        return headerFragment.getDisplayedTitle();
    }

    public void openPageWithBundle(int pageId, Bundle bundle) {
        changeFragment(pageId, bundle, false);
    }

    public void setPanelHighlighted(boolean enabled) {
        headerFragment.setLeftEnabled(enabled);
    }

    /**
     * Both values are recorded before the page change so they are in place when changeFragment
     * runs.
     */
    public void openPageWithIndexes(int pageId, int pageAnimation, int parentPageId) {
        activeIndex = pageAnimation;
        pendingExitAnim = parentPageId;
        changeFragment(pageId, null, false);
    }}
