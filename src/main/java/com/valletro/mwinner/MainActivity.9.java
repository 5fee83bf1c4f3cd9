package com.valletro.mwinner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.config.FileUtils;
import app.config.TaskCallback;
import app.core2.AbstractRequestCallback;
import app.core2.AppConfig;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.CmsResultDialogFragment;
import app.dialog.FingerprintDialog;
import app.dialog.ImageNoticeDialog;
import app.dialog.LoginDialog;
import app.dialog.NoticeHintsDialog;
import app.dialog.NumberInputDialog;
import app.dialog2.NumpadDialog;
import app.dialog2.PopupWindowCenter;
import app.fragment.AACloudFragment;
import app.fragment.BaseFragment;
import app.fragment.HomeMenuFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.StockChartFragment;
import app.fragment.TitleBarFragment;
import app.model.AccountInfo;
import app.model.BrokerNameIntent;
import app.model.Portfolio;
import app.model4.StringPair;
import app.model4.PlainIntentH;
import app.adapter.PopupListAdapter;
import app.popup.QuickActionPopup;
import app.popup.TitledPopupWindow;
import app.spread.SpreadManager;
import com.facebook.android.Facebook;
import login.TwoFactorLoginDialog;
import service.ServiceChecker;
import q2.Request;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import org.w3c.dom.Document;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
        DialogInterface.OnClickListener, Facebook.DialogListener, View.OnClickListener {

    public void showKeyboard() {
        headerFragment.showKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a rooted device only the error dialog is set up. The early return skips
        // setContentView and every other step, and closing the dialog finishes the activity.
        if (Util.isRooted()) {
            Util.showSuccessFailSimple(getSupportFragmentManager(),
                    getString(R.string.cms_activity_is_root_error_message), false, new CmsResultDialogFragment.CloseListener() {
                        @Override
                        public void onClosed() {
                            MainActivity.this.finish();
                        }
                    });
            return;
        }
        // Session cookies are cleared every time this activity is created.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeSessionCookie();
        MWinnerApplication application = ((MWinnerApplication) getApplication());
        application.setStarted(false);
        setOrientation(getResources().getConfiguration().orientation);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // && binds tighter than ||, so this reads as (narrow and not a tablet) or landscape.
        // For example, 1080 px at density 3.0 is exactly 360 dp, which is not below 360, so such a
        // phone takes the else branch (a wide screen with five shortcuts) unless it is in landscape.
        if (dm.widthPixels / dm.density < 360 &&
                getString(R.string.is_tablet).equals("false") || getOrientation() == 2) {
            isWideScreen = false;
        } else {
            isWideScreen = true;
            shortcutCount = 5;
        }
        // The settings are static and loaded only once per process, so later creations reuse the
        // copy held in memory.
        if (appSettings == null) {
            appSettings = AppSettingsStore.loadAppSettings(this);
        }
        if (chartSettings == null) {
            chartSettings = AppSettingsStore.loadChartSettings(this);
        }
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        int lpc = appSettings.getIntExtra("app_version_code", 0);
        // versionCode holds the installed version code, or stays -1 if the package lookup failed. Any
        // mismatch with the stored code, which defaults to 0, resets the listed settings and saves
        // each one.
        if (versionCode != lpc) {
            Util.logMessage("MainActivity", "reset");
            appSettings.putExtra("app_version_code", versionCode);
            AppSettingsStore.saveAppVersionCode(this, appSettings);
            appSettings.putExtra("last_access_page", -1);
            AppSettingsStore.saveLastAccessPage(this, appSettings);
            // This is cleared and acted on further down in onCreate, so that call runs only on a
            // launch where the version code changed.
            awaitingAlertSetup = true;
            appSettings.putExtra("show_hkquote_animation", true);
            AppSettingsStore.saveShowHkquoteAnimation(this, appSettings);
            appSettings.putExtra("related_cbbc_stock_code", 110000);
            appSettings.putExtra("related_warrant_stock_code", 110000);
            appSettings.putExtra("related_cbbcs_position", new int[] { 2 });
            appSettings.putExtra("related_warrants_position", new int[] { 2 });
            AppSettingsStore.saveRelatedStockCodes(this, appSettings);
            AppSettingsStore.saveDataTypePositions(this, appSettings);

            appSettings.putExtra("skip_login_disclaimer", false);
            AppSettingsStore.saveSkipLoginDisclaimer(this, appSettings);
        }
        if (getString(R.string.is_tablet).equals("true")) {
            // The scale, in percent, grows with density. For example, density 2.0 gives 332.
            AppUrls.initialScale = (int) (166 * dm.density);
        }

        // A stored up_down_color of 0 gives a multiplier of 1; any other value gives -1.
        Util.signMultiplier = appSettings.getIntExtra("up_down_color", 0) == 0 ? 1 : -1;
        Util.themeIndex = appSettings.getIntExtra("theme", 0);
        Util.fontSize = appSettings.getIntExtra("font_size", 2);
        Util.setAppLanguage(this, appSettings.getIntExtra("language", 2));

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            // The gender value is written only with storage permission and only when no "pref"
            // document could be loaded.
            int value = appSettings.getIntExtra("user_gender", 0);
            Document doc = Util.loadXmlFile("pref");

            if (doc == null) {
                final String key = "gender";
                String string = "" + value;
                Document originalDoc = doc;
                Document document = Util.setXmlValue(originalDoc, key, string);
                Util.saveXmlFile("pref", document);
            }
        }

        setContentView(R.layout.activity_main);
        // The shared format rounds half up. For example, 2.5 rounded to an integer gives 3, where
        // the default HALF_EVEN would give 2.
        AppConfig.decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        contentView = findViewById(R.id.container_header);
        overlayView = findViewById(R.id.container_menu);
        bodyView = findViewById(R.id.container_body);
        if (getOrientation() == 2) {
        	hideBottomBar();
        }

        loadingDialog = new Dialog(this, R.style.loadingProgressDialog);
        loadingDialog.setContentView(R.layout.loading_progress_bar);
        loadingDialog.setCancelable(true);
        Util.applyTheme(this, appSettings.getIntExtra("theme", 0));
        
        ((MWinnerApplication) getApplication()).setActivity(this);

        bodyMarginBottom = getResources().getDimensionPixelOffset(R.dimen.body_margin_bottom);

        alertReceiver = new AlertRegReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.valletro.cms.action.ALERT_REG");
        filter.addAction("com.valletro.cms.action.ALERT_UN_REG");
        // Not exported, so only broadcasts sent from inside this app reach the receiver. It must
        // be registered before anything that may send the registration result.
        registerReceiver(alertReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        if (awaitingAlertSetup) {
            awaitingAlertSetup = false;
            com.google.android.gcm.GCMRegistrar.register(this);
        }

        // permitAll lifts StrictMode thread checks, so disk and network work on the main thread is
        // not flagged.
        StrictMode
                .setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        if (ServiceChecker.isAvailable(this)) {
            handleServiceError();
        }

        // initialized is static and outlives this activity instance. Only the first creation in a
        // process builds the landing page; later creations restore fragments instead.
        if (!initialized) {
            initialized = true;
            landingDone = false;

            appSettings.putExtra("display_zoom_indicator", false);
            appSettings.putExtra("display_rotate_box", false);
            AppSettingsStore.saveDisplayRotateBox(this, appSettings);

            onNetworkReady();
            SpreadManager.getInstance().ensureLoaded();

            String brokerageStore = appSettings.getStringExtra("cms_brokerage");
            long brokerageStoreDate = appSettings.getLongExtra("cms_brokerage_save_date_time", 0L);
            // The brokerage JSON is fetched when nothing is stored, when no save time was
            // recorded, or when the save falls on an earlier calendar day. A save from today is
            // reused.
            if (brokerageStore == null || brokerageStore.isEmpty()) {
                fetchBrokerageJson();
            } else {
                if (brokerageStoreDate != 0L) {
                    Calendar todayCalendar = Calendar.getInstance();
                    Calendar lastSaveDateCalendar = Calendar.getInstance();
                    lastSaveDateCalendar.setTimeInMillis(brokerageStoreDate);

                    int yearDiff = todayCalendar.get(Calendar.YEAR) - lastSaveDateCalendar.get(Calendar.YEAR);
                    int dayOfYearDiff = todayCalendar.get(Calendar.DAY_OF_YEAR) - lastSaveDateCalendar.get(Calendar.DAY_OF_YEAR);
                    // The day difference treats every year as 365 days. For example, saved on day
                    // 365 of last year and today is day 1: 1*365 + (1 - 365) = 1, so the data is
                    // refetched. Saved earlier today gives 0, so nothing is fetched.
                    int diff = (yearDiff * 365) + dayOfYearDiff;

                    if (diff > 0) {
                        fetchBrokerageJson();
                    }
                } else if (brokerageStoreDate == 0L) {
                    fetchBrokerageJson();
                }
            }

            // A stack with at least one entry is replaced by the single page 62, and an empty
            // stack is kept. The next check then prepends the last accessed page.
            ArrayList<Integer> stack = appSettings.getIntegerArrayListExtra("page_stack");
            if (stack.size() >= 1) {
                stack = new ArrayList<Integer>();
                stack.add(62);
                appSettings.putExtra("page_stack", stack);
            }
            // For example, last_access_page 5 turns [62] into [5, 62]. A value of -1, which is
            // what a version change stores, leaves [62] as is.
            if (stack.size() == 1 && stack.get(0) == 62) {
                int i = appSettings.getIntExtra("last_access_page", -1);
                if (i != -1) {
                    stack.add(0, i);
                    appSettings.putExtra("page_stack", stack);
                }
            }
            AppSettingsStore.savePageStack(this, appSettings);

            Fragment fragment = createFragment(58);
            // The saved instance state is passed to the landing fragment as its arguments.
            if (savedInstanceState != null) {
                fragment.setArguments(savedInstanceState);
            }

            // Any fragment still attached to these containers is removed in the same transaction
            // that adds the landing fragment, so the landing page starts alone.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (getSupportFragmentManager().findFragmentById(R.id.container_header) != null) {
                ft.remove(getSupportFragmentManager().findFragmentById(R.id.container_header));
            }
            if (getSupportFragmentManager().findFragmentById(R.id.container_menu) != null) {
                ft.remove(getSupportFragmentManager().findFragmentById(R.id.container_menu));
            }
            if (getSupportFragmentManager().findFragmentById(R.id.container_body) != null) {
                ft.remove(getSupportFragmentManager().findFragmentById(R.id.container_body));
            }
            if (getSupportFragmentManager().findFragmentById(R.id.container_market_overview) != null) {
                ft.remove(getSupportFragmentManager().findFragmentById(
                        R.id.container_market_overview));
            }
            if (getSupportFragmentManager().findFragmentById(R.id.container_surface) != null) {
                ft.remove(getSupportFragmentManager().findFragmentById(R.id.container_surface));
            }
            if (getSupportFragmentManager().findFragmentById(R.id.container_crazy_ad) != null) {
                ft.remove(getSupportFragmentManager().findFragmentById(R.id.container_crazy_ad));
            }
            if (getSupportFragmentManager().findFragmentById(R.id.container_surface_2) != null) {
                ft.remove(getSupportFragmentManager().findFragmentById(R.id.container_surface_2));
            }

            ft.add(R.id.container_landing, fragment, fragment.getClass().getCanonicalName());
            ft.commit();
            // Runs the commit now so the landing fragment is attached before onCreate returns.
            getSupportFragmentManager().executePendingTransactions();
        } else {
            landingDone = true;
            restoreFragmentsAndPage();
        }

        try {
            String preVersionName = appSettings.getStringExtra("app_version_name");
            String newVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // check has the app updated compare with last save version name
            if (!preVersionName.equals(newVersionName)) {
                appSettings.putExtra("app_version_name", newVersionName);

                appSettings.putExtra("finish_watch_list_tutorial", false);
                AppSettingsStore.saveAppVersionName(this, appSettings);
                AppSettingsStore.saveFinishWatchListTutorial(this, appSettings);

                Util.logInfo("MainActivity", "Version name not match: " + preVersionName + ", " + newVersionName);
            } else {
                Util.logInfo("MainActivity", "Version name match: " + preVersionName + ", " + newVersionName);
            }
        } catch (Exception e) {
        }

        // The network is checked once, at creation. updateSafely runs 3 seconds later only if the
        // device was connected then.
        if (Util.isNetworkConnected(getBaseContext())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    updateSafely();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 3000);
        }
    }}
