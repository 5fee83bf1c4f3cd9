package com.valletro.mwinner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import app.model4.PlainIntentE;
import com.valletro.android.dm.BaseActivity;
import app.core2.AppConfig;
import app.data.SearchHistoryIntent;
import app.dialog.CmsResultDialogFragment;
import app.dialog.FingerprintRegistrationDialog;
import app.dialog.ForceUpgradeDialog;
import app.dialog.ImageNoticeDialog;
import app.dialog.LoginDialog;
import app.dialog.NoticeHintsDialog;
import app.biometric.BiometricUtils;
import app.fragment.BaseFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.TitleBarFragment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import layout.LayoutHelper;
import login.TwoFactorLoginDialog;
import manager.DataManager;
import app.model.AlertSettings;
import app.model.AppInfoIntent;
import app.model.BrokerNameIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.dialog2.PopupWindowCenter;
import app.dialog2.PopupWindowWithControl;
import app.dialog2.PriceAlertSettingDialog;
import social.WatchlistManager;
import app.spread.SpreadManager;

public class MainActivity extends BaseActivity implements TaskCallback,
        Animation.AnimationListener, DialogInterface.OnClickListener,
        WatchlistManager.SocialCallback, View.OnClickListener {

    /**
     * Implemented listener
     */
    private MarketOverviewFragment.OnCloseListener refreshListener = new MarketOverviewFragment.OnCloseListener() {
        @Override
        public void onRefresh() {
            showNoticeBox();
        }
    };

    @Override
    protected void onResume() {

        Util.logMessage("MainActivity", "onResume");
        super.onResume();

        // Without a network an error dialog is shown, and closing it finishes the activity.
        if (Util.isNetworkConnected(getBaseContext())) {
            if (!isDirty) {
                fetchCountDown();
            }
        } else {
            Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.network_error), false, new CmsResultDialogFragment.CloseListener() {
                @Override
                public void onClosed() {
                    finish();
                }
            });

        }

        // Cleared on every resume, so a dirty flag skips fetchCountDown for one resume only.
        isDirty = false;

        if (hasLaunchIntent()) {
            scheduleRefresh();
        }

        scheduleDelayedUpdate();

        // The flag suppresses this whole block for exactly one resume, because it is cleared as
        // soon as it is seen.
        if (isAlertsEnabled) {

            isAlertsEnabled = false;

        } else {

            isDebug = true;

            // Only a resume more than 20000 ms (20 s) after the last recorded activity counts as a
            // wake from sleep and enables the brokerage refresh and the market overview popup.
            if (System.currentTimeMillis() - lastActiveTime > 20000) {

                calendarFlag = true;

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int screenHeight = displaymetrics.heightPixels;
                int screenWidht = displaymetrics.widthPixels;

                // Screen size in dp as "height_width"
                String pxDpWidht = (int) ((float) screenHeight / displaymetrics.density) + "_" + (int) ((float) screenWidht / displaymetrics.density);

                onPopupDismissed(pxDpWidht);
            }

            Util.logMessage("MainActivity", "mResumeFromSleep: " + calendarFlag + " " + (System.currentTimeMillis() - lastActiveTime));

            // One receiver instance is reused across resumes; it is created only on the first
            // resume that reaches this branch.
            if (networkReceiver == null) {
                networkReceiver = new AlertReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valletro.cms.action.ALERT_MESSAGE");
            registerReceiver(networkReceiver, intentFilter);

            ((MWinnerApplication) getApplication()).startApplication(calendarFlag);

            if (getLayoutMode() != 2) {
                requestMarketData();

                // Re-login replays the user id and password kept in launchIntent whenever the
                // stored login flag is set.
                if (launchIntent.getBooleanExtra("is_login", false)) {
                    Util.logMessage("MainActivity", "relogin duration:" + (System.currentTimeMillis() - launchIntent.getLongExtra("suspend_time", System.currentTimeMillis())));
                    Util.logMessage("MainActivity", "checking relogin");

                    PairedFlagIntent relogin = new PairedFlagIntent();
                    relogin.setParts(4, 0);
                    relogin.putExtra("user_id", launchIntent.getStringExtra("user_id"));
                    relogin.putExtra("password", launchIntent.getStringExtra("password"));

                    sendRequest(relogin, this);
                }

                if (calendarFlag && checkBrokerage) {

                    String brokerage = launchIntent.getStringExtra("cms_brokerage");
                    long saveDateTime = launchIntent.getLongExtra("cms_brokerage_save_date_time", 0);

                    if ((brokerage == null || brokerage.isEmpty())) {
                        fetchBrokerageJson();
                    } else {
                        if (saveDateTime != 0) {
                            Calendar nowDay = Calendar.getInstance();
                            Calendar savedDay = Calendar.getInstance();
                            savedDay.setTimeInMillis(saveDateTime);

                            // Day difference counts every year as 365 days, and refetching
                            // whenever daysDiff > nDays - 1 means any change of calendar day
                            // triggers it. For example, saved on day 365 and now day 1 of the next
                            // year gives 1*365 + (1 - 365) = 1, so the brokerage is fetched again.
                            int daysDiff = (nowDay.get(Calendar.YEAR) - savedDay.get(Calendar.YEAR))
                                    * 365 + (nowDay.get(Calendar.DAY_OF_YEAR) - savedDay.get(Calendar.DAY_OF_YEAR));
                            int nDays = 1;
                            if (daysDiff > (nDays - 1)) {
                                fetchBrokerageJson();
                            }
                        } else if (saveDateTime == 0) {
                            fetchBrokerageJson();
                        }
                    }

                    clearAccessLevelIfLoggedOut();
                }

                if (getIntent() != null && Util.isNetworkConnected(MainActivity.this)) {
                    alertMessage = getIntent().getStringExtra("message");
                    alertType = getIntent().getStringExtra("type");
                    alertFlag = getIntent().getStringExtra("flag");
                    alertSymbol = getIntent().getStringExtra("symbol");
                    alertName = getIntent().getStringExtra("name");
                    alertPrice = getIntent().getStringExtra("price");
                    alertCondition = getIntent().getStringExtra("cond");
                    alertTime = getIntent().getStringExtra("time");

                    Util.logMessage("MainActivity", "mAAMessage:" + alertMessage);
                    Util.logMessage("MainActivity", "mAAAlertType:" + alertType);
                    Util.logMessage("MainActivity", "mAAExt:" + alertFlag);

                    // The alert is handled only when message, type and flag are all present. The
                    // extras are then removed so that a later resume of the same intent does not
                    // show it again.
                    if (alertMessage != null && alertType != null && alertFlag != null) {
                        // -1 is DialogInterface.BUTTON_POSITIVE, so this reuses the dialog click
                        // handler as if the positive button had been pressed.
                        onClick(null, -1);

                        getIntent().removeExtra("message");
                        getIntent().removeExtra("type");
                        getIntent().removeExtra("flag");
                        getIntent().removeExtra("symbol");
                        getIntent().removeExtra("name");
                        getIntent().removeExtra("price");
                        getIntent().removeExtra("cond");
                        getIntent().removeExtra("time");
                    }
                }
            }

            Util.setAppLanguage(getBaseContext(), launchIntent.getIntExtra("language", 2));

            // Fragments are looked up by their canonical class name tags, and only those found are
            // put into the single transaction below.
            chartFragment = (app.dialog2.StockInputDialog) getSupportFragmentManager().i0(app.dialog2.StockInputDialog.class.getCanonicalName());
            bottomBar = (app.dialog.StockInputDialogFragment) getSupportFragmentManager().i0(app.dialog.StockInputDialogFragment.class.getCanonicalName());

            fragmentTopPage = (app.dialog2.NumberInputDialog) getSupportFragmentManager().i0(app.dialog2.NumberInputDialog.class.getCanonicalName());
            detailDialogFragment = (app.dialog2.NumpadDialog) getSupportFragmentManager().i0(app.dialog2.NumpadDialog.class.getCanonicalName());
            fragmentThirdPage = (app.dialog.NumberInputDialog) getSupportFragmentManager().i0(app.dialog.NumberInputDialog.class.getCanonicalName());
            accountModule = (app.dialog2.SimpleStockInputDialog) getSupportFragmentManager().i0(app.dialog2.SimpleStockInputDialog.class.getCanonicalName());

            currentFragment = (PopupWindowCenter) getSupportFragmentManager().i0(PopupWindowCenter.class.getCanonicalName());
            alertFragment = (PriceAlertSettingDialog) getSupportFragmentManager().i0(PriceAlertSettingDialog.class.getCanonicalName());

            alertDialog = (PopupWindowWithControl) getSupportFragmentManager().i0(PopupWindowWithControl.class.getCanonicalName());

            FragmentTransaction bar = getSupportFragmentManager().m();

            if (chartFragment != null) {
                bar.n(chartFragment);
            }
            if (bottomBar != null) {
                bar.n(bottomBar);
            }

            if (fragmentTopPage != null) {
                bar.n(fragmentTopPage);
            }
            if (detailDialogFragment != null) {
                bar.n(detailDialogFragment);
            }
            if (fragmentThirdPage != null) {
                bar.n(fragmentThirdPage);
            }

            if (accountModule != null) {
                bar.n(accountModule);
            }

            if (currentFragment != null) {
                bar.n(currentFragment);
            }
            if (alertFragment != null) {
                bar.n(alertFragment);
            }
            if (alertDialog != null) {
                bar.n(alertDialog);
            }

            bar.i();

            // Declining the popup here re-arms allowPopup, so one suppression lasts only a single
            // resume.
            if (calendarFlag && cacheStore != null && allowPopup) {
                showMarketOverviewPopup();
            } else {
                allowPopup = true;
            }
        }

        // Notice dialogs left open are dismissed on every resume, whichever branch ran above.
        if (noticeHintsDialog != null && noticeHintsDialog.L() != null) {
            noticeHintsDialog.L().dismiss();
        }

        if (imageNoticeDialog != null && imageNoticeDialog.L() != null) {
            imageNoticeDialog.L().dismiss();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // State is persisted off the main thread so that stopping does not block the UI.
        new Thread(this::persistState).start();
    }

    public int getBodyPage() {
        BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_body);
        if (baseFragment != null) {
            return baseFragment.getPageId();
        }
        // Page 1 is the fallback when the body container holds no fragment.
        return 1;
    }}
