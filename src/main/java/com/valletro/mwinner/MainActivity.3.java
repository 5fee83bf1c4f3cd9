package com.valletro.mwinner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;
import app.adapter.PopupListAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.container.CachedAppContainer;
import app.core.AppHolder;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordAlertDialog;
import app.dialog.ChangePasswordDialog;
import app.dialog.CmsResultDialogFragment;
import app.dialog.NumberInputDialog;
import app.popup.QuickActionPopup;
import app.fragment.HomeMenuFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.TitleBarFragment;
import app.dialog.StockInputDialogFragment;
import login.TwoFactorLoginDialog;
import app.model.Portfolio;
import app.model4.PlainIntentH;
import app.notification.NotificationHelper;
import app.dialog2.StockInputDialog;
import app.popup.TitledPopupWindow;
import app.popup.UpperPopupWindow;
import record.BasicDataRecord;
import app.model3.DataRecord;
import request.Request;
import app.core2.AbstractRequestCallback;
import app.config.TaskCallback;
import app.util.ForegroundChecker;
import social.WatchlistManager;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import com.valletro.struc.Market;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.pushsdk.data.PushOsType;
import com.aliyun.PushMsgService;
import com.mpaas.mps.adapter.api.MPPush;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
        DialogInterface.OnClickListener,
        WatchlistManager.SocialCallback,
        View.OnClickListener
{

    private HomeMenuFragment menuFragment;
    public TwoFactorLoginDialog loginManager;
    public ChangePasswordDialog changePasswordDialog;
    private NotificationHelper bannerView;
    private MarketOverviewFragment.OnCloseListener refreshListener = new MarketOverviewFragment.OnCloseListener() {
        @Override
        public void onRefresh() {
            MainActivity.this.showNoticeBox();
        }
    };
    private AbstractRequestCallback requestCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object response) {

        }

        @Override
        public void handleError(Request request, Exception e) {

        }
    };

    private void restoreFragmentsAndPage() {
        // Fragments are looked up by their canonical class name tag so that an existing instance
        // is reused rather than added a second time.
        headerFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentByTag(TitleBarFragment.class.getCanonicalName());
        menuFragment = (HomeMenuFragment) getSupportFragmentManager().findFragmentByTag(HomeMenuFragment.class.getCanonicalName());
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().m();
        if (headerFragment == null) {
            headerFragment = new TitleBarFragment();
            transaction.b(R.id.container_header, headerFragment, TitleBarFragment.class.getCanonicalName());
        }
        if (menuFragment == null) {
            menuFragment = new HomeMenuFragment();
            transaction.b(R.id.container_menu, menuFragment, HomeMenuFragment.class.getCanonicalName());
        }
        transaction.i();
        ArrayList<Integer> page_Stack = launchIntent.getIntegerArrayListExtra("page_stack");
        int step = page_Stack.remove(0);
        // Only the first entry is consumed here, so the page_stack extra must hold at least one
        // entry. For special codes without share data, and for 118 or 119, the next entry is
        // dropped too and page 62 opens instead.
        if (isSpecialCode(step) && !hasShareData() || step == 118 || step == 119) {
            if (!page_Stack.isEmpty()) {
                page_Stack.remove(0);
            }
            step = 62;
        }
        changeFragment(step, null, true);
    }

    private void switchCcsToStreaming() {
        // Returns early when logged out, or when chartHost already matches the current access
        // level, so the config is only reapplied on a change.
        if (!isLoggedIn()) {
            return;
        } else if (chartHost != null
                && (hasFullAccess() || hasShAccess())
                && chartHost.equals("stream.quotes.example")) {
            return;
        } else if (chartHost != null
                && (!hasFullAccess() && !hasShAccess())
                && chartHost.equals("snapshot.quotes.example")) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("mdf.config.url", "config/mdf.mobility.properties");
        p.setProperty("initialMode", String.valueOf(0));
        // Without full or SH access the chart server is the snapshot host on port 443; otherwise
        // it is the streaming host on port 2828.
        if (!hasFullAccess() && !hasShAccess()) {
            Util.logMessage(MainActivity.class.getSimpleName(), "switch ccs chart server to snapshot");
            p.setProperty("CCSHost", "snapshot.quotes.example");
            p.setProperty("CCSPort", "443");
        } else {
            Util.logMessage(MainActivity.class.getSimpleName(), "switch ccs chart server to streaming");
            p.setProperty("CCSHost", "stream.quotes.example");
            p.setProperty("CCSPort", "2828");
        }
        p.setProperty("CCSConnectionType", "auto");
        try {
            ((CachedAppContainer) AppHolder.currentApp())
                    .getDelegate().getConnection().getClient().configure(p);
            // chartHost is recorded only after applyConfig succeeds, so a failed apply is retried
            // on the next call.
            chartHost = p.getProperty("CCSHost");
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    private void switchCcsToDelay() {
        // Unlike the streaming switch, this has no early-return check and reapplies the config on
        // every call.
        Util.logMessage(MainActivity.class.getSimpleName(), "switch css chart server to Delay");
        Properties p = new Properties();
        p.setProperty("CCSHost", "delayed.quotes.example");
        p.setProperty("CCSPort", "2828");
        p.setProperty("CCSConnectionType", "auto");
        p.setProperty("mdf.config.url", "config/mdf.mobility.properties");
        p.setProperty("initialMode", String.valueOf(0));
        try {
            ((CachedAppContainer) AppHolder.currentApp())
                    .getDelegate().getConnection().getClient().configure(p);
            chartHost = p.getProperty("CCSHost");
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    private void switchCcsToUs() {
        Util.logMessage(MainActivity.class.getSimpleName(), "switch css chart server to US");
        Properties p = new Properties();
        p.setProperty("CCSHost", "us.quotes.example");
        p.setProperty("CCSPort", "2828");
        p.setProperty("CCSConnectionType", "auto");
        p.setProperty("mdf.config.url", "config/mdf.mobility.properties");
        p.setProperty("initialMode", String.valueOf(0));
        try {
            ((CachedAppContainer) AppHolder.currentApp())
                    .getDelegate().getConnection().getClient().configure(p);
            chartHost = p.getProperty("CCSHost");
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    private void init() {
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("push消息");
                int type = intent.getIntExtra("push_type", 0);
                // Type -2 stores the token in PushMsgService.adToken, which tryBindUser and
                // reportThirdPartyToken wait for. Type -3 is only logged and stores nothing. Any
                // other type, including the default 0, logs just the prefix.
                if (type == -2) {
                    String adTokenStr = intent.getStringExtra("push_token");
                    showMsg.append("\n");
                    showMsg.append("内建渠道注册成功，adToken值为： " + adTokenStr);
                    PushMsgService.adToken = adTokenStr;
                } else if (type == -3) {
                    String thirdTokenStr = intent.getStringExtra("push_thirdToken");
                    int channelId = intent.getIntExtra("push_channel", 0);
                    String channelStr = "";
                    if (channelId == PushOsType.XIAOMI.value()) {
                        channelStr = "小米";
                    } else if (channelId == PushOsType.HUAWEI.value()) {
                        channelStr = "华为";
                    }
                    showMsg.append("\n");
                    showMsg.append("第三方渠道 " + channelStr + " 注册成功，adToken值为： " + thirdTokenStr);
                } else if (type == -1) {
                    String key = intent.getStringExtra("push_key");
                    String value = intent.getStringExtra("push_value");
                    showMsg.append("\n");
                    showMsg.append("push消息的key值： " + key + "\npush消息的value值： " + value);
                }
                Util.logInfo("MainActivity", showMsg.toString());
            }
        }, new IntentFilter("tt-action"));
        bannerView = new NotificationHelper(this);
    }

    private void updateSafely() {
        try {
            startWorker();
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    private void showTwoFaLoginDialog() {
        loginManager.V(getSupportFragmentManager(), "CMS2FALoginDialog");
    }

    private void showLoginError(String result_message, String errorCode, int buttonType, boolean showSuccess, CmsResultDialogFragment.CloseListener closeListener, String btnMessage) {
        if (isDialogShowing()) {
            updateHeaderUi();
        }
        String msg = result_message;
        // The duplicate-login code is matched exactly and logs the user out first. The other codes
        // are matched ignoring case.
        if (errorCode != null && errorCode.equals("Another user login this account!")) {
            requestLogout(true, false, true, false);
            msg = getString(R.string.cms_duplicate_login);
        } else if (errorCode != null) {
            if (errorCode.equalsIgnoreCase("Error.order.W")) {
                msg = getString(R.string.cms_i_asia_error_order_w);
            } else if (errorCode.equalsIgnoreCase("Error.login.N")) {
                msg = getString(R.string.cms_i_asia_error_login_n);
            } else if (errorCode.equalsIgnoreCase("Error.login.I")) {
                msg = getString(R.string.cms_i_asia_error_login_i);
            } else if (errorCode.equalsIgnoreCase("Error.login.P")) {
                msg = getString(R.string.cms_i_asia_error_login_p);
            } else if (errorCode.equalsIgnoreCase("Error.login.V")) {
                msg = getString(R.string.cms_i_asia_error_login_v);
            } else if (errorCode.equalsIgnoreCase("Error.login.S")) {
                msg = getString(R.string.cms_i_asia_error_login_s);
            } else if (msg == null || msg.isEmpty()) {
                msg = errorCode;
            }
        }
        // buttonType 0 shows the simple dialog; any other value passes the type and button text to
        // the coded dialog.
        if (buttonType == 0) {
            Util.showSuccessFailSimple(getSupportFragmentManager(), msg, showSuccess, closeListener);
        } else {
            Util.showSuccessFailDialogWithCode(getSupportFragmentManager(), msg, "", showSuccess, btnMessage, buttonType, closeListener);
        }
    }

    private void initServices() {
        try {
            // The broadcast receiver is registered before push init and token reporting start, so
            // registration broadcasts raised from then on have a receiver.
            init();
            initPushService();
            registerThirdPartyToken();
            try {
                String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                runInBackground(id);
                Util.logInfo(MainActivity.class.getSimpleName(), "Android device id:" + id);
            } catch (Exception err) {
                Util.logException(err);
            }
        } catch (Exception e) {
            Util.logException(e);
        }
    }
    private TitleBarFragment headerFragment;

    public Float getCurrencyRate(String current, String target) {
        // The table is built once, on the first call, and is not rebuilt in this class, so rates
        // stay as they were at that moment. Rows map a from-currency (field 1) to a target
        // currency (field 2) to the rate in field 150001.
        if (null == currencyRates) {
            currencyRates = new HashMap<>();
            // Iterates a copy of the snapshot's records map rather than the map itself.
            Iterator iterator = new HashMap<>(((MWinnerApplication) getApplication())
                    .getSdk().getSnapshot("warrantcbbccurrencyconversioninfo", Market.HK).getRecords()).values().iterator();
            while (iterator.hasNext()) {
                DataRecord dr = (BasicDataRecord) iterator.next();
                String from = dr.getString(1);
                Map<String, Float> row = currencyRates.get(from);
                if (row == null) {
                    row = new HashMap<>();
                    currencyRates.put(from, row);
                }
                row.put(dr.getString(2), (float) dr.getValue(150001));
            }
        }
        if (currencyRates.containsKey(current) && currencyRates.get(current).containsKey(target)) {
            return currencyRates.get(current).get(target);
        }
        // Fall back to the inverse of the opposite conversion
        if (currencyRates.containsKey(target) && currencyRates.get(target).containsKey(current)) {
            // Example: if only HKD->USD = 0.128 is stored, asking for USD->HKD returns 1 / 0.128 =
            // 7.8125.
            return 1f / currencyRates.get(target).get(current);
        }
        // An unknown pair yields 1, so amounts pass through unconverted rather than failing.
        return 1f;
    }

    public void setHeaderPage(int pageId) {
        headerFragment.setRefreshVisibility(pageId);
    }

    public String getHeaderTitle() {
        return headerFragment.getEditTitle();
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    public void sendRequest(String un, String pw, String deviceId, String reason) {
        // When offline, only the error dialog is shown and no request is sent.
        if (!Util.isNetworkConnected(getApplication())) {
            if (isDialogShowing()) {
                updateHeaderUi();
            }
            Util.showSuccessFailSimple(getSupportFragmentManager(), getString(R.string.network_error), false, null);
        } else {
            runOnUiSafely();
            Request request = super.getRequestManager().createRequest(this.loginCallback);
            request.addParam(0, un);
            request.addParam(1, pw);
            request.addParam(631, deviceId);
            request.addParam(31, buildDeviceInfo(un));
            // The "language" extra indexes AppUrls.languageCodes, defaulting to index 0 when
            // absent.
            request.addParam(2, AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)]);
            // The reason parameter (54) is sent only when it is non-empty.
            if (reason != null && !reason.isEmpty()) {
                request.addParam(54, reason);
            }
            super.submitRequest((short) 548, request);
        }
    }}
