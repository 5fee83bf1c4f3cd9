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
