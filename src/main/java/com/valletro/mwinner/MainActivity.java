package com.valletro.mwinner;

import alipay.yunpushcore.rpc.ResultPbPB;
import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import app.adapter.PopupListAdapter;
import app.config.TaskCallback;
import app.core2.AppConfig;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.ChangePasswordAlertDialog;
import app.dialog.ForceUpgradeDialog;
import app.dialog.ImageNoticeDialog;
import app.dialog.NoticeHintsDialog;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.dialog2.NumpadDialog;
import app.dialog2.PopupWindowCenter;
import app.dialog2.PopupWindowWithControl;
import app.dialog2.PriceAlertSettingDialog;
import app.dialog2.SimpleStockInputDialog;
import app.dialog2.StockInputDialog;
import app.model.AccountInfo;
import app.model.AlertSettings;
import app.model.AppInfoIntent;
import app.model.ArticleItem;
import app.model.BrokerNameIntent;
import app.model.EventIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.model.SpreadInfo;
import app.model4.PlainIntentH;
import app.popup.QuickActionPopup;
import app.popup.TitledPopupWindow;
import app.popup.UpperPopupWindow;
import app.spread.SpreadManager;
import app.theme.ResourceIdSets;
import app.ui.StatusBarTint;
import app.util.ForegroundChecker;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.aliyun.PushMsgService;
import com.mpaas.mps.adapter.api.MPPush;
import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import social.WatchlistManager;

public class MainActivity extends BaseActivity {

    public static boolean isAppInBackground;
    public static int layoutMode = 4;
    public static long lastActiveTime;
    public static boolean initialized;
    private static TeletextIntent accountInfo;
    private static AccountInfo launchIntent2;
    private static boolean calendarLoaded = false;
    private View contentView;
    private View overlayView;
    private View bodyView;
    private ListView listView, popupListView;
    private View loadingView;
    private ArrayList<String> nameList;
    protected Dialog loadingDialog;
    private BrokerNameIntent currentRequest;
    private ArrayList<Portfolio> portfolioList;
    private String userId = "";
    private String accessToken = "";
    private String deviceToken = "";
    private String deviceToken2 = "";
    private String appVersion = "";
    /**
     * lastPage starts at -1 and keeps that value if the version code cannot be read.
     */
    private int currentPage, lastPage = -1;
    private boolean calendarFlag = false;
    boolean checkBrokerage = false;
    private boolean awaitingAlertSetup;
    private String alertSymbol = "";
    private String alertCondition = "";
    private String alertTime = "";
    String loginId = null;
    String lastMessage = "";
    private int countDownMillis = -1;
    private TaskCallback callbackTarget;
    private boolean animationEnded = false;
    /**
     * Integer.MIN_VALUE marks the margin as unread until onCreate loads the dimension.
     */
    private int bodyMarginBottom = Integer.MIN_VALUE;

    private Handler mainHandler = new Handler();

    final Handler uiHandler = new Handler();
    
    public boolean hasLaunchIntent() {
        return launchIntent2 != null;
    }
    
    public boolean isDialogShowing() {
        return loadingDialog.isShowing();
    }
    
    /**
     * Access levels 0 and 1 deny access, and any other level grants it. Without account info the
     * answer is false. The US and full-access checks follow the same rule.
     */
    public boolean hasShAccess() {
        return launchIntent2 != null
                && launchIntent2.getIntExtra("access_level_sh", 0) != 0
                && launchIntent2.getIntExtra("access_level_sh", 0) != 1;
    }
    
    public boolean hasUsAccess() {
        return launchIntent2 != null
                && launchIntent2.getIntExtra("access_level_us", 0) != 0
                && launchIntent2.getIntExtra("access_level_us", 0) != 1;
    }
    
    public boolean hasFullAccess() {
        return launchIntent2 != null
                && launchIntent2.getIntExtra("access_level", 0) != 0
                && launchIntent2.getIntExtra("access_level", 0) != 1;
    }
    
    public boolean isSpecialCode(int stockCode) {
        // Codes of 500 and above count, and so does 95. For example, 499 returns false.
        return stockCode >= 500 || stockCode == 95;
    }
    public static boolean isAlertsEnabled = false;
    public static boolean isDebug;
    // stock rows: full-size code and range text (StockListAdapter); reduced sizes while off
    public static boolean useFullTextSize;
    protected Dialog alertDialog2;
    private WebView webView;

    private String alertMessage = "";

    private Handler delayHandler2 = new Handler();

    private Portfolio portfolio;
    private FrameLayout overlayContainer;
    private int activeIndex = -1;
    private Handler delayHandler = new Handler();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest one instead of the
        // launch intent.
        setIntent(intent);
    }
    private static AppInfoIntent cacheStore;
    private ListView floatingSidebar;

    private boolean allowPopup = true;

    private int marginStep;

    private boolean hasPendingRequest = false;

    private String alertType = "";

    private String alertFlag = "";

    private String alertName = "";

    private String alertPrice = "";

    private boolean isDirty = false;

    public void setCurrentRequest(BrokerNameIntent request) {
        currentRequest = request;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key event refreshes the application's activity timestamp.
        MWinnerApplication.launchTime = System.currentTimeMillis();
    }

    public AppInfoIntent getNoticeIntent() {
        return cacheStore;
    }

    public BrokerNameIntent getCurrentRequest() {
        return currentRequest;
    }

    private int pendingPage = -1;
    private Bundle pendingBundle = null;
    private boolean pendingFlag = false;

    public String buildDeviceInfo(String deviceToken) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        int ipAddress = connectionInfo.getIpAddress();
        String ipStr = Formatter.formatIpAddress(ipAddress);

        String plat = "Android " + Build.VERSION.RELEASE;
        // This local appVersion shadows the field, so building the info string leaves the field
        // unchanged.
        String appVersion = "Android V" + getAppVersion();
        String deviceModel = Build.MANUFACTURER + " - " + Build.MODEL;
        // Fields are joined with ":;", and there is an empty field between "VALLETRO" and the
        // device model. The string also ends with a trailing separator.
        String info = deviceToken + ":;" + plat + ":;" + appVersion + ":;VALLETRO" + ":;:;" + deviceModel + ":;";

        return info;
    }
    private static String currentTitle;
    private String chartHost;
    private int layoutMode2;
    private SpreadInfo settingsState;
    /**
     * activeIndex and pendingExitAnim hold animation ids for the next page change, and -1 means
     * none is pending.
     */
    private int pendingExitAnim = -1;
    private int savedTopMargin = Integer.MIN_VALUE;

    public int getLayoutMode() {
        return layoutMode2;
    }

    public String getQuery() {
        return deviceToken2;
    }

    /**
     * False when cacheStore is null.
     */
    public boolean isShowShHk() {
        return cacheStore != null && cacheStore.getBooleanExtra("show_sh_hk", false);
    }

    public SpreadInfo getSettingsState() {
        return settingsState;
    }

    /**
     * Page ids in the order they were cached, oldest first, and never more than 20. The same id
     * can appear more than once.
     */
    private ArrayList<Integer> pageStack = new ArrayList<Integer>();
    /**
     * Fragments keyed by page id. A later put for the same id replaces the earlier fragment.
     */
    private SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();
    private int currentPageId = 0;
	private static boolean requestPending = false;
 // general shared alert dialog
	private boolean hasSubscription;

	private ArrayList<Portfolio> quoteList;
 // HK stocks
	/**
	 * Failure counters for the HK, SH/SZ and US portfolio requests; each resets after reaching
	 * three.
	 */
	private int hkResponseCount = 0;
	private int shResponseCount = 0;
	private int usResponseCount = 0;
 // SH/SZ
	private ArrayList<Portfolio> favoriteList;
	private boolean isBusy3 = false;
	private AlertSettings pendingAction = null;
	private String noticeHtml = "";
	private boolean hasPendingItems = false;
	/**
	 * Shared by all instances and refilled on every article response.
	 */
	private static ArrayList<ArticleItem> messageList = new ArrayList<ArticleItem>();
    private static long lastSyncTime;
    private Map<String, Map<String, Float>> currencyRates;
    boolean isBusy = false;

    public String getPlaceholderText(boolean f1, int f2) {
        return "";
    }

    public ArrayList<ArticleItem> getMessageList() {
        return messageList;
    }

    public AccountInfo getUserSession() {
        return launchIntent2;
    }

    public String getAppVersion() {
        return appVersion;
    }
    private static final String APP_FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";

    private ArrayList<PlainIntentH> imageNotices = new ArrayList<PlainIntentH>();

    /**
     * Removes page ids 0, 63 and 62 from both the cache and the stack. Integer.valueOf makes
     * remove match by value; a plain int would remove by index.
     */
    public void setLoginIntent(AccountInfo info) {
        launchIntent2 = info;
        fragmentCache.delete(0);
        pageStack.remove(Integer.valueOf(0));
        fragmentCache.delete(63);
        pageStack.remove(Integer.valueOf(63));
        fragmentCache.delete(62);
        pageStack.remove(Integer.valueOf(62));
    }
    private Handler mainHandler2 = new Handler();

    public boolean isLoggedIn() {
        return ((MWinnerApplication) getApplication()).isStarted();
    }

    public void onNetworkReady() {

    }

    public void onPopupDismissed(String token) {

    }

    public boolean isTransitionPending() {
        return animationEnded;
    }

    public boolean isFutureLevel() {
        // True only when an account is set and its "future_level" is non-zero. A missing extra
        // counts as 0.
        if (launchIntent2 != null && launchIntent2.getIntExtra("future_level", 0) != 0) {
            return true;
        } else
            return false;
    }
    private String pendingMessage = "";
    private int pendingPageId = -1;
    private Bundle pendingPageArgs = null;

    /**
     * 初始化push服务
     */
    private void initPushService() {
        try {
            /**
             * 初始化接入推送服务
             */
            MPPush.init(getApplicationContext());

        } catch (Throwable e) {
            String errorMessage = e.toString();
            LoggerFactory.getTraceLogger().error("MainActivity", errorMessage);
        }
    }

    public void showLoadingDialog() {
        this.loadingDialog.show();
    }

    public void hideLoadingDialog() {
        this.loadingDialog.dismiss();
    }
    private View overlay;

    public void setUserId(String userId) {
        // The value is kept in deviceToken as given.
        deviceToken = userId;
    }

    public void setAccountCode(String accountCode) {
        // The value is kept in accessToken as given.
        accessToken = accountCode;
    }
    boolean changingPassword = false;
    boolean requiresPin = false;

    public void setAccountId(String id) {
        this.userId = id;
    }

    public String getPageTitle() {
        return currentTitle;
    }
    private ArrayList<String> popupItems;

	private boolean fromQuickAccess = false;
	private int addStockDialogType = 0;

	public long getLatestUpdateTime() {
		return lastSyncTime;
	}

	public void setPageOffset(int pageNumber) {
		this.layoutMode2 = pageNumber;
	}

	public TeletextIntent getQuoteCache() {
		return accountInfo;
	}
    /**
     * 3600000 ms is 60 minutes, the session limit the idle checker uses.
     */
    private static final long IDLE_TIMEOUT_MS = 3600000;
    private static final String TAG = "MainActivity";

    final Handler mainHandler3 = new Handler();
    private int mPosition = -1;
    private WatchlistManager facebookHelper =
            new WatchlistManager("YOUR_FACEBOOK_APP_ID");

    public WatchlistManager getSocialLoginHelper() {
        return facebookHelper;
    }
	private StatusBarTint statusBarTint;

	public void setStatusBarColor(int colorRes) {
		if (statusBarTint != null) {
			statusBarTint.setColor(getResources().getColor(colorRes));
		}
	}

    private void checkHijacking() {
        boolean isAppInFore = ForegroundChecker.isAppInForeground(getApplicationContext());
        boolean isHomeInFore = ForegroundChecker.isHomeInForeground(getApplicationContext());
        boolean isLock = ForegroundChecker.isKeyguardLocked(getApplicationContext());//锁屏了
        if (isAppInFore == false && isHomeInFore == false && isLock == false){
            // A Toast needs a Looper on the calling thread, so this must run on a worker thread
            // that has none; prepare() throws on a thread that already has one. loop() then blocks
            // that thread for as long as the looper runs.
            Looper.prepare();
            Toast.makeText(getApplicationContext(), R.string.cms_activity_hijacking_error_message, Toast.LENGTH_LONG).show();
            Looper.loop();
        }
    }
    static SearchHistoryIntent launchIntent;
    private TitledPopupWindow chartFragment2;
    private QuickActionPopup chartView;
    private PopupListAdapter popupAdapter, listAdapter;

    private AlertRegReceiver alertReceiver = null;

    public void setTextOnUiThread(final TextView container, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTextInView(container, message);
            }
        });
    }
    
    public void cancelDialog() {
        if (chartView != null) {
        	chartView.dismiss();
        }
    }

        /**
         * A registration broadcast stores its regID in deviceToken2. An unregistration broadcast
         * is received but changes nothing.
         */
        private class AlertRegReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                Util.logMessage("MainActivity", "GCMReceiver onReceive:" + intent
                    .getStringExtra("regID"));
                if ("com.valletro.cms.action.ALERT_REG".equals(intent.getAction())) {
                    deviceToken2 = intent.getStringExtra("regID");
                } else if ("com.valletro.cms.action.ALERT_UN_REG".equals(intent.getAction())) {
                }
            }
        }
    private UpperPopupWindow detailView;

    /**
     * Unregisters the receiver and ends the process when the activity is finishing
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.logMessage("MainActivity", "onDestroy");
        {
            if (alertReceiver != null) {
                unregisterReceiver(alertReceiver);
            }
            // The statics are reset before the process is killed. If the kill throws, the
            // exception is swallowed, and the next launch in this process still sees an
            // uninitialized state.
            if (isFinishing()) {
                lastActiveTime = 0;
                initialized = false;
                try {
                    ((MWinnerApplication) getApplication()).clearActivityRef();
                    // Killing the process discards all static state, so the next launch starts
                    // from a fresh process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                } catch (Exception e) {
                }
            }
        }
    }

    public void showPopupMenu(View content, String title, View child) {
        if (chartView == null) {
            chartView = new QuickActionPopup(this);
        }

        chartView.setContent(child);
        chartView.setTitle(title);
        chartView.showAnchoredTo(content);
    }

    public SearchHistoryIntent getLaunchIntent() {
        return launchIntent;
    }

    private void logResult(final String message, final ResultPbPB result) {
        // Logging is posted to the UI thread, so it can be called from any thread. The message is
        // built there, after this method has returned.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder messageBuilder = new StringBuilder();
                // A null result is only dereferenced here, on the UI thread, and not at the call
                // site.
                if (result.success) {
                    // The message is tagged with a success or failure word and followed by the
                    // full result text.
                    messageBuilder.append(message + " 成功");
                    messageBuilder.append("\n");
                } else {
                    messageBuilder.append(message + " 失败");
                    messageBuilder.append("\n");
                }
                messageBuilder.append(result.toString());
                Util.logInfo("MainActivity", messageBuilder.toString());
            }
        });
    }
	private PopupListAdapter popupListAdapter;
    private static SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> alertIndex = new TreeMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>();

    public void showPopupMenu2(final View v, String description, final View contentView) {

        // The popup is created once and reused, and each call replaces its content and title.
        if (detailView == null) {
            detailView = new UpperPopupWindow(MainActivity.this);
        }
        detailView.setPopupContent(contentView);
        detailView.setTitle(description);
        detailView.showAsDropDown(v);
    }

    public void addEventToMap(SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> eventIndex,
                              EventIntent event) {
        // The key packs year and month as YEAR * 100 + MONTH, and Calendar.MONTH counts from 0, so
        // an event in March 2024 goes under 202402. The keys then sort chronologically in the
        // SortedMap.
        int year = event.getEventDate().get(Calendar.YEAR) * 100 + event.getEventDate().get(Calendar.MONTH);
        if (!eventIndex.containsKey(year)) {
            eventIndex.put(year, new HashMap<Integer, HashMap<Integer, List<EventIntent>>>());
        }
        HashMap<Integer, HashMap<Integer, List<EventIntent>>> calendar = eventIndex.get(year);
        // The second level is keyed by day of month (1 to 31), even though the variable is called
        // month.
        int month = event.getEventDate().get(Calendar.DAY_OF_MONTH);
        if (!calendar.containsKey(month)) {
            calendar.put(month, new HashMap<Integer, List<EventIntent>>());
        }
        HashMap<Integer, List<EventIntent>> day = calendar.get(month);
        // The third level groups events by their "event_type" extra, and events without one fall
        // under 0. Events with the same date and type are appended in call order, and duplicates
        // are kept.
        int type = event.getIntExtra("event_type", 0);
        if (day.get(type) == null) {
            day.put(type, new ArrayList<EventIntent>());
        }
        day.get(type).add(event);
    }

    public void notifyProgress(int position) {
        // Progress updates are dropped while no adapter is set.
        if (popupAdapter != null) {
            popupAdapter.setProgress(position);
        }
    }

    public void runOnUiSafely() {
        try {
            // showLoadingDialog is queued on the UI thread. Any exception while posting is logged
            // and does not propagate.
            runOnUiThread(MainActivity.this::showLoadingDialog);
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    public boolean isGreyMarketMessageDue() {
        Calendar todayCalendar = Calendar.getInstance();

        Calendar lastTimeCalendar = Calendar.getInstance();
        lastTimeCalendar.setTimeInMillis (launchIntent.getLongExtra("cms_grey_market_message_dont_show_today", 0));

        // Only the day of year is compared, not the year. A stored value of 0 (never set) maps to
        // the epoch date in the local time zone.
        int dayDiff = todayCalendar.get(Calendar.DAY_OF_YEAR) - lastTimeCalendar.get(Calendar.DAY_OF_YEAR);

        if(dayDiff != 0){
            return true;
        } else
            return false;
    }

    public void runInBackground(String biUserName) {

        // Each call starts a new thread, so bindUser runs off the UI thread and calls are not
        // serialized.
        new Thread(() -> bindUser(biUserName)).start();

    }

    public void updateHeaderUi() {
        try {
            runOnUiThread(MainActivity.this::hideLoadingDialog);

        } catch (Exception e) {
            Util.logException(e);
        }
    }

    /**
     * For 101 the alerts flag is set before asking, whatever the user answers. For 102 the
     * location request is made at most once per instance. It is skipped when already granted or
     * when the launch flag "request_permission_location" is true. isBusy3 is never cleared in this
     * class.
     */
    public void requestPermission(int id) {
        switch (id) {
            case 101:
                isAlertsEnabled = true;
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                break;
            case 102:
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!isBusy3) {
                        if (launchIntent.getBooleanExtra("request_permission_location", false)) {

                        } else {
                            isBusy3 = true;
                            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
                                102);

                        }
                        break;
                    }
                }
                break;
        }
    }

    public boolean hasShareData() {
        return launchIntent.getParcelableExtra("aa01") != null;
    }

    public void publishShare() {
        Bundle params = new Bundle();
        params.putString("picture", AppUrls.facebookIconUrl);
        params.putString("link", this.userId);
        params.putString("name", this.accessToken);
        String desc = this.deviceToken;
        // The description is capped at 100 characters, so a 150-character value keeps its first
        // 100.
        if (desc.length() > 100)
            desc = desc.substring(0, 100);
        params.putString("description", desc);
        facebookHelper.e(this, "stream.publish", params, null);
    }

    @Override
    public void sendRequest(PairedFlagIntent intent, TaskCallback callback) {
        try {
            // An IllegalArgumentException is only logged. The request is dropped and the callback
            // is never invoked.
            dataManager.request(intent, callback, 1);
        } catch (IllegalArgumentException ex) {
          Util.logException(ex);
        }
    }

    public void dismissPopup() {
        if (chartFragment2 != null && chartFragment2.isShowing()) {
            chartFragment2.dismiss();
        }
    }

    private boolean shouldShowNotice() {
        // Returns false when no image notices exist, or when the stored "don't show today"
        // timestamp has today's day-of-year. hasPendingItems is set only on those false paths.
        if (!imageNotices.isEmpty()) {
            Calendar now = Calendar.getInstance();

            Calendar item = Calendar.getInstance();
            // Get the represented date in milliseconds
            long millis = launchIntent.getLongExtra("cms_image_notice_dont_show_today", 0L);
            item.setTimeInMillis(millis);

            int nowYear = now.get(Calendar.DAY_OF_YEAR);
            int itemYear = item.get(Calendar.DAY_OF_YEAR);

            if (nowYear - itemYear == 0) {
                hasPendingItems = true;
                return false;
            }
            return true;
        }
        hasPendingItems = true;
        return false;
    }

    private boolean shouldShowPopupHints(boolean should) {
        // Shows nothing when there is no notice HTML or the caller passes false. Otherwise the
        // "don't show today" check matches the day-of-year only.
        if (!noticeHtml.isEmpty() && should) {
            Calendar now = Calendar.getInstance();
            Calendar item = Calendar.getInstance();
            // Get the represented date in milliseconds
            long millis = launchIntent.getLongExtra("cms_popup_hints_dont_show_today", 0L);
            item.setTimeInMillis(millis);

            int nowYear = now.get(Calendar.DAY_OF_YEAR);
            int itemYear = item.get(Calendar.DAY_OF_YEAR);

            if (nowYear - itemYear == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void bindUserAsync(String userId) {
        new Thread("bindUserThread") {
            public void run() {
                int count = 0;
                // count runs 0..10, so there are at most 11 attempts about 3 seconds apart,
                // roughly 30 seconds in all. The log line below runs once the loop ends either
                // way, and count is 0 when the first try succeeds.
                while (count <= 10 && !tryBindUser(userId)) {
                    Util.logInfo("MainActivity", "Trying to bind token with userid");
                    ++count;
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Util.logInfo("MainActivity",
                        "Binding success, userId: " + userId + ", adToken: " + PushMsgService.adToken + ", retry count: " + count);
            }
        }.start();
    }

    /**
     * Returns true as soon as bind is called, whatever bind reports; logResult only records that
     * result. Returns false while the -2 broadcast has not yet set adToken, or when bind throws,
     * so the caller retries.
     */
    private boolean tryBindUser(String userId) {
        try {
            if (null != PushMsgService.adToken && PushMsgService.adToken.length() > 0) {
                logResult("绑定用户操作", MPPush.bind(getApplicationContext(), userId, PushMsgService.adToken));
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    private boolean reportThirdPartyToken() {
        try {
            if (null != PushMsgService.adToken && PushMsgService.adToken.length() > 0) {
                logResult("第三方push标识上报操作",
                        MPPush.report(getApplicationContext(), PushMsgService.adToken, PushMsgService.pushChannel, PushMsgService.thirdToken));
                return true;
            }
        } catch (Exception e) {
            Util.logException(e);
        }
        return false;
    }

    private void registerThirdPartyToken() {
        new Thread() {
            public void run() {
                // i runs 0..5, so there are at most 6 report attempts. The 3-second wait is
                // skipped only after a success.
                for (int i = 0; i <= 5; ++i) {
                    boolean success = reportThirdPartyToken();
                    if (success) {
                        break;
                    }
                    Util.logInfo("MainActivity", "Trying to register 3rd party channel token");
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void showTextInView(TextView view, String msg) {
        if (isDialogShowing()) {
            updateHeaderUi();
        }
        view.setVisibility(View.VISIBLE);
        view.setText(msg);
    }

    private void bindUser(String userId) {
        bindUserAsync(userId);
    }

    private PopupListAdapter secondaryPopupAdapter;
    private TitledPopupWindow windowFragment;

	public SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> getEventRecords() {
		return alertIndex;
	}

    public void showWithResource(View view, int textRes, View container) {
        String string = getString(textRes);
        showPopupMessage(view, string, container);
    }

    public void showWithoutText(View view, View container) {
        String string = "";
        showPopupMessage(view, string, container);
    }

    public void showPopupMessage(View v, String title, View content) {
        showDropDownPopup(v, title, "", content, true);
    }

    public void showDropDownPopup(View v, String title, String subtitle, View content, boolean addPadding) {
        // The popup window is built once and reused. Whether it gets the -2, -2 (WRAP_CONTENT)
        // arguments is decided only on the first call, so a later addPadding value does not change
        // it.
        if (chartFragment2 == null) {
            if (!addPadding && !getString(R.string.is_tablet).equalsIgnoreCase("true"))
                chartFragment2 = new TitledPopupWindow(this, -2, -2);
            else
                chartFragment2 = new TitledPopupWindow(this);
        }
        chartFragment2.setContent(content);
        // subtitle must not be null; the list helpers pass "" to get the single-title header.
        if (!subtitle.equals("")) {
            chartFragment2.setTitles(title, subtitle);
            chartFragment2.setDualTitleVisibility(View.VISIBLE);
            chartFragment2.setSingleTitleVisibility(View.GONE);
        } else {
            chartFragment2.setTitle(title);
            chartFragment2.setDualTitleVisibility(View.GONE);
            chartFragment2.setSingleTitleVisibility(View.VISIBLE);
        }
        chartFragment2.setHeaderColor(getResources().getColor(ResourceIdSets.themeColors[Util.themeIndex]));
        chartFragment2.showAsDropDown(v);
    }

    public void showListPopupByResId(View v, int resId, List<String> items, AdapterView.OnItemClickListener listener, int selectedPosition) {
        showListPopup(v, getString(resId), items, listener, selectedPosition);
    }

    public void showCustomListPopup(View v, String title, String subtitle, List<String> items, AdapterView.OnItemClickListener listener, int selectedPosition, boolean addPadding, String noItemMsg) {
        // The overlay is inflated once and reused across calls, and the list view is looked up
        // from it again on each call.
        if (overlay == null)
            overlay = LayoutInflater.from(this).inflate(R.layout.popup_content_list_view, null, false);
        listView = (ListView) overlay.findViewById(R.id.list_view);
        // The adapter is bound once to popupItems, so the list is refilled in place rather than
        // replaced. The caller's list is copied, not kept.
        if (popupItems == null || popupAdapter == null) {
            popupItems = new ArrayList<>();
            popupAdapter = new PopupListAdapter(this, popupItems);
            listView.setAdapter(popupAdapter);
        }
        listView.setOnItemClickListener(listener);
        popupItems.clear();
        popupItems.addAll(items);
        popupAdapter.setEmptyMessage(noItemMsg);
        popupAdapter.setSelectedPosition(selectedPosition);
        popupAdapter.notifyDataSetChanged();
        showDropDownPopup(v, title, subtitle, overlay, addPadding);
    }

    public void showListPopup(View v, String title, List<String> items, AdapterView.OnItemClickListener listener, int selectedPosition) {
        showCustomListPopup(v, title, "", items, listener, selectedPosition, true, null);
    }

    public void showListPopupWithFlag(View v, String title, List<String> items, AdapterView.OnItemClickListener listener, int selectedPosition, boolean addPadding) {
        showCustomListPopup(v, title, "", items, listener, selectedPosition, addPadding, null);
    }
    
    public void sendPortfolioSh(ArrayList<Portfolio> portfolio) {
        sendPortfolioShFlagged(portfolio, false);
    }
    
    public void sendPortfolioShFlagged(ArrayList<Portfolio> portfolio, boolean flag) {
        if (portfolio == null || portfolio.size() == 0) {
            return;
        }
    	launchIntent.putParcelableArrayListExtra("my_portfolio_sh", portfolio);
        AppSettingsStore.saveMyPortfolioSh(this, launchIntent);
    }

    public void sendPortfolioUs(ArrayList<Portfolio> portfolio) {
        sendPortfolioUsFlagged(portfolio, false);
    }
    
    public void sendPortfolioUsFlagged(ArrayList<Portfolio> portfolio, boolean flag) {
        if (portfolio == null || portfolio.size() == 0) {
            return;
        }
        launchIntent.putExtra("my_portfolio_us", portfolio);
        AppSettingsStore.saveMyPortfolioUs(this, launchIntent);
    }

    /**
     * Process for permission request status changed
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Util.logMessage("MainActivity", "onRequestPermissionsResult : " + requestCode);
        switch (requestCode) {
            case 101: {
                // When the system will not show a rationale for storage, a flag is stored. This
                // also happens when the user chose not to be asked again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    launchIntent.putExtra("request_permission_storage", true);
                    AppSettingsStore.saveRequestPermissionStorage(this, launchIntent);
                }
                // A value of -1 means no gender was stored, and nothing is written to the pref
                // file.
                int gender = launchIntent.getIntExtra("user_gender", -1);
                if (gender != -1) {
                    Util.saveXmlFile("pref", Util.setXmlValue(Util.loadXmlFile("pref"), "gender", "" + gender));
                }
            }
            break;
            case 102: {
                // Same rule as for storage, applied to the coarse location permission.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    launchIntent.putExtra("request_permission_location", true);
                    AppSettingsStore.saveRequestPermissionLocation(this, launchIntent);
                }
                break;
            }
        }
    }

    public ArrayList<String> getLatestSearches() {
        ArrayList<String> tickerList = AppSettingsStore.loadWatchlistSequence(getBaseContext());
        // The extras are copied into new lists. If "latest_search", "latest_search_sh" or
        // "latest_search_us" is absent, this throws NullPointerException.
        ArrayList<Integer> hkHistory = new ArrayList<Integer>(launchIntent.getIntegerArrayListExtra("latest_search"));
        ArrayList<Integer> shHistory = new ArrayList<Integer>
                (launchIntent.getIntegerArrayListExtra("latest_search_sh"));
        ArrayList<String> usHistory = new ArrayList<String>(launchIntent.getStringArrayListExtra("latest_search_us"));

        ArrayList<String> latestSearchesInArrayList = new ArrayList<String>();

        // The output follows the market order from the stored watchlist sequence, and markets
        // other than HK, CN and US contribute nothing. For example, the sequence [US, HK] puts all
        // US entries before all HK entries.
        for (String market : tickerList) {
            // Check hk stock latest search
            if (market.equalsIgnoreCase("HK")) {
                if (!hkHistory.isEmpty()) {
                    for (Integer integer : hkHistory) {
                        // The sign is dropped with Math.abs. HK codes are formatted with width 5
                        // and CN codes with width 6.
                        latestSearchesInArrayList.add(Util.formatNumberNoGrouping(Math.abs(integer), 5, false));
                    }
                }
            }
            if (market.equalsIgnoreCase("CN")) {
                // Check cn stock latest search
                if (!shHistory.isEmpty()) {
                    for (Integer integer : shHistory) {
                        latestSearchesInArrayList.add(Util.formatNumberNoGrouping(Math.abs(integer), 6, false));
                    }
                }
            }
            if (market.equalsIgnoreCase("US")) {
                // Check us stock latest search
                if (!usHistory.isEmpty()) {
                    for (String string : usHistory) {
                        latestSearchesInArrayList.add(string);
                    }

                }
            }
        }
        return latestSearchesInArrayList;
    }

    public void clearAccessLevelIfLoggedOut() {
        // Clear the access level data if not login
        if (launchIntent.getIntExtra("user_access_level", -1) > 0
                && !launchIntent.getBooleanExtra("is_login", false)) {
            launchIntent.putExtra("user_access_level", -1);
            AppSettingsStore.saveUserAccessLevel(MainActivity.this, launchIntent);
        }
    }

    public void fetchBrokerageJson() {
        String result;
        HttpsURLConnection urlConnection;

        StringBuffer sb = new StringBuffer();

        try {
            String dataJson = AppConfig.activeConfig + "/brokerage.json";
            URL url = new URL(dataJson);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Only the connect timeout is set here.
            urlConnection.setConnectTimeout(5000);

            String type = urlConnection.getContentType();

            // The body is read only when a content type is reported. Any exception, including
            // invalid JSON, leaves the stored brokerage data and timestamp unchanged.
            if (type != null) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();

                // validate the JSON before storing it
                new JSONObject(result);
                Util.logMessage("MainActivity", result);
                // The body is saved before its timestamp, so a saved time always follows a
                // successful save of the data.
                launchIntent.putExtra("cms_brokerage", result);
                AppSettingsStore.saveCmsBrokerage(getBaseContext(), launchIntent);
                launchIntent.putExtra("cms_brokerage_save_date_time", Calendar.getInstance().getTimeInMillis());
                AppSettingsStore.saveCmsBrokerageSaveDateTime(getBaseContext(), launchIntent);

            }
        } catch (Exception E) {
            Util.logMessage("MainActivity", "Brokerage json Error");
        }

    }

    /**
     * Only replaces the stored stack with [62] and saves it; no page is opened here.
     */
    public void openHomePage() {

        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(Integer.valueOf(62));

        launchIntent.putExtra("page_stack", list);
        AppSettingsStore.savePageStack(this, launchIntent);
    }

    public ArrayList<Portfolio> getShPortfolio() {
        ArrayList<Portfolio> result = AppSettingsStore.loadMyPortfolioSh(this);
        // A null or empty result becomes a new empty list. It is also written into launchIntent
        // under "my_portfolio_sh" so later readers of the intent see it.
        if (result == null || result.size() == 0) {
            result = new ArrayList<>();
        }
        launchIntent.putParcelableArrayListExtra("my_portfolio_sh", result);
        return result;
    }

    public ArrayList<Portfolio> getUsPortfolio() {
        ArrayList<Portfolio> result = AppSettingsStore.loadMyPortfolioUs(this);
        // Same rule as the SH portfolio, stored under "my_portfolio_us".
        if (result == null || result.size() == 0) {
            result = new ArrayList<>();
        }
        launchIntent.putParcelableArrayListExtra("my_portfolio_us", result);
        return result;
    }

	public ArrayList<Portfolio> loadPortfolio() {
		ArrayList<Portfolio> data = AppSettingsStore.loadMyPortfolioHk(this);
		// A null or empty result is replaced by a new empty list, so "my_portfolio" always holds a
		// non-null list.
		if (data == null || data.size() == 0) {
			data = new ArrayList<Portfolio>();
		}
		launchIntent.putParcelableArrayListExtra("my_portfolio", data);
		return data;
	}

	@Deprecated
	public ArrayList<Portfolio> loadPortfolioForDevice(String deviceId, TaskCallback callback) {
		ArrayList<Portfolio> data = AppSettingsStore.loadMyPortfolioHk(this);

		// This stores the loaded list before the empty check, so the extra can be null or empty.
		// The caller then gets a separate new list.
		launchIntent.putParcelableArrayListExtra("my_portfolio", data);

		if (data == null || data.size() == 0) {
			// The server request is sent only when nothing was loaded and deviceId is non-empty.
			if (deviceId != null && deviceId.length() > 0) {
				PairedFlagIntent request = new PairedFlagIntent();
				request.setParts(196, 0);
				request.putExtra("device_id", deviceId);
				request.putExtra("type_id", 0);
				sendRequest(request, callback);
			}
			data = new ArrayList<Portfolio>();
		}

		return data;
	}
    private NumpadDialog detailDialogFragment;
    private PopupWindowCenter currentFragment;
    
    public void showPopupDialog(final String title, final View container) {
        // One PopupWindowCenter is reused for every popup; each call only replaces its content and
        // title.
        if (currentFragment == null) {
            currentFragment = new PopupWindowCenter();
        }
        currentFragment.setContentView(container);
        currentFragment.setTitle(title);
        currentFragment.show(getSupportFragmentManager(), PopupWindowCenter.class.getCanonicalName());
    }
    private PopupWindowWithControl alertDialog;
    private ForceUpgradeDialog forceUpgradeDialog;

    public void showPopupDialog2(String title, View contentView) {
        if (alertDialog == null) {
            alertDialog = new PopupWindowWithControl();
        }
        alertDialog.setTitle(title);
        alertDialog.setContentView(contentView);
        // Title and content are updated even when the popup is already added, but it is never
        // shown a second time.
        if (alertDialog.isAdded()) {
            return;
        }
        alertDialog.show(getSupportFragmentManager(), PopupWindowWithControl.class.getCanonicalName());
    }

    public void showForceUpgradeDialog(boolean hasCloseButton, ForceUpgradeDialog.ForceUpgradeListener listener) {
        if (forceUpgradeDialog == null) {
            forceUpgradeDialog = new ForceUpgradeDialog();
        }

        forceUpgradeDialog.setListener(listener);
        forceUpgradeDialog.setCloseButtonVisible(hasCloseButton);
        forceUpgradeDialog.show(getSupportFragmentManager(), "ForceUpgradeErrorDialog");
    }
	private app.dialog2.NumberInputDialog fragmentTopPage;
    private SimpleStockInputDialog accountModule;

    public int getHomeModuleIndex() {
        // Returns 0 when no numpad dialog exists yet.
        return detailDialogFragment == null ? 0 : detailDialogFragment.getKeypadHeight(this);
    }

	public void showQuoteInfo(TextView textView, app.dialog2.NumberInputDialog.NumberInputListener listener, boolean quantity) {
		showQuoteDialogSimple(textView, listener, quantity, false, "");
	}

	public void showQuoteDialogSimple(TextView textView, app.dialog2.NumberInputDialog.NumberInputListener listener, boolean deposit, boolean isPercent, String limit) {
		showQuoteDialog(textView, listener, deposit, isPercent, limit, false);

	}

	public void showQuoteDialog(TextView textView, app.dialog2.NumberInputDialog.NumberInputListener listener, boolean showDot, boolean showSearchBar, String hint, boolean restrictDecimal) {
		if (this.fragmentTopPage == null) {
			this.fragmentTopPage = new app.dialog2.NumberInputDialog();
		}

		// The same dialog instance is reused. If it is already showing, the call is ignored, so it
		// is never added twice.
		if (this.fragmentTopPage.isAdded()) return;

		this.fragmentTopPage.setResultView(textView);
		this.fragmentTopPage.setListener(listener);
		this.fragmentTopPage.setShowDot(showDot);
		this.fragmentTopPage.setShowSearchBar(showSearchBar);
		this.fragmentTopPage.setSearchHint(hint);
		this.fragmentTopPage.setRestrictDecimal(restrictDecimal);
		this.fragmentTopPage.show(getSupportFragmentManager(), app.dialog2.NumberInputDialog.class.getCanonicalName());

	}

	public void showDetailDialog(TextView textView, NumpadDialog.NumpadListener listener, boolean deposit, boolean isPercent, String limit, int flag) {
		if (this.detailDialogFragment == null) {
			this.detailDialogFragment = new NumpadDialog();
		}

		// The same dialog instance is reused, and a second call while it is showing does nothing.
		if (this.detailDialogFragment.isAdded()) return;

		this.detailDialogFragment.setResultView(textView);
		this.detailDialogFragment.setListener(listener);
		this.detailDialogFragment.setShowDot(deposit);
		this.detailDialogFragment.setShowSearchBar(isPercent);
		this.detailDialogFragment.setHint(limit);
		this.detailDialogFragment.setMaxDigits(flag);
		this.detailDialogFragment.show(getSupportFragmentManager(), NumpadDialog.class.getCanonicalName());
	}
    private NumberInputDialog fragmentThirdPage;
    private NoticeHintsDialog navBar;
    private ImageNoticeDialog imageNoticeDialog;

    public void showListPopupByRes(int titleRes, ArrayList<String> names, AdapterView.OnItemClickListener listener,
            int selectedIndex) {
        showListPopup(getString(titleRes), names, listener, selectedIndex);
    }
    
    public void showListPopup(final String title, final ArrayList<String> names,
            final AdapterView.OnItemClickListener listener, int selectedIndex) {
        // The popup view and its adapter are built once. The adapter is backed by nameList, so
        // clearing and refilling that list is what updates the rows.
        if (loadingView == null) {
            loadingView = LayoutInflater.from(this)
                    .inflate(R.layout.popup_content_list_view, null, false);
        }
        popupListView = (ListView) loadingView.findViewById(R.id.list_view);

        if (nameList == null || popupAdapter == null) {
            nameList = new ArrayList<>();
            popupAdapter = new PopupListAdapter(this, nameList);
            popupListView.setAdapter(popupAdapter);
        }
        popupListView.setOnItemClickListener(listener);
        nameList.clear();
        nameList.addAll(names);
        popupAdapter.setSelectedIndex(selectedIndex);
        popupAdapter.notifyDataSetChanged();
        showPopupDialog(title, loadingView);
    }
    private NoticeHintsDialog noticeHintsDialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        refreshCurrentFragment();
    }

    public void showSelectionDialog(TextView stockInput, StockInputDialogFragment.SelectionListener callback, int shareType, boolean restoreText) {
        StockInputDialogFragment fragment = new StockInputDialogFragment();
        fragment.setSearchTextView(stockInput);
        fragment.setListener(callback);
        fragment.setSaveToHistory(true);
        fragment.setShareNumberType(shareType);
        fragment.setCheckMarketMatch(false);
        fragment.setRestoreText(restoreText);
        if (fragment.isAdded()) {
            return;
        }
        fragment.show(getSupportFragmentManager(), StockInputDialogFragment.class.getCanonicalName());
    }

    public void showPickerDialog(TextView inputView, StockInputDialogFragment.SelectionListener selectedListener, int swithToNumpadIndex,
                                 boolean bShowInputModeChooser, StockInputDialogFragment.InputMode inputmode) {
        StockInputDialogFragment dialogFragment = new StockInputDialogFragment();
        dialogFragment.setSearchTextView(inputView);
        dialogFragment.setListener(selectedListener);
        dialogFragment.setSaveToHistory(true);
        dialogFragment.setInputMode(inputmode);
        dialogFragment.setShareNumberType(swithToNumpadIndex);
        dialogFragment.setCheckMarketMatch(false);
        dialogFragment.setRestoreText(bShowInputModeChooser);

        if (dialogFragment.isAdded()) {
            return;
        }

        dialogFragment.show(getSupportFragmentManager(), StockInputDialogFragment.class.getCanonicalName());
    }

    public void clearPageStack() {
        pageStack.clear();
        fragmentCache.clear();
        clearViews();
    }

    public void refreshCurrentFragment() {
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.refresh();
        }
    }

    public void showHintsDialog(String html) {
        NoticeHintsDialog dialog = new NoticeHintsDialog();
        dialog.setHtml(html);
        dialog.show(getSupportFragmentManager(), "CMSPopupHintsDialog");
    }

    public void showHintsDialogWithLevel(String html, final int level) {
        NoticeHintsDialog dialog = new NoticeHintsDialog();
        dialog.setHtmlAndType(html, level);
        dialog.show(getSupportFragmentManager(), "CMSPopupHintsDialog");
    }
    private StockInputDialogFragment bottomBar;

    private StockInputDialog chartFragment;

    /**
     * Only drops these references; nothing is dismissed or detached here.
     */
    private void clearViews() {
        if (popupAdapter != null) {
            popupAdapter = null;
        }
        if (overlay != null) {
            overlay = null;
        }
        if (secondaryPopupAdapter != null) {
            secondaryPopupAdapter = null;
        }
        if (loadingView != null) {
            loadingView = null;
        }
        if (detailView != null) {
            detailView = null;
        }
        if (chartFragment != null) {
            chartFragment = null;
        }
        if (bottomBar != null) {
            bottomBar = null;
        }
        if (chartView != null) {
            chartView = null;
        }
        if (windowFragment != null) {
            windowFragment = null;
        }
    }

    private void showPopupHints() {
        hasPendingItems = true;
        if (shouldShowPopupHints(true)) {
            showHintsDialog(noticeHtml);
        }
    }

    public void showTipDialog(TextView mTargetBtn, NumberInputDialog.NumberInputListener listener, boolean dotOnly,
                              boolean isSearchBar, String description, boolean isDecimal) {

        if (fragmentThirdPage == null) {
            fragmentThirdPage = new NumberInputDialog();
        }

        // A single dialog instance is reused. While it is added, the call returns without applying
        // the new target, listener or options.
        if (fragmentThirdPage.isAdded())
            return;


        fragmentThirdPage.setTargetView(mTargetBtn);
        fragmentThirdPage.setListener(listener);
        fragmentThirdPage.setDotVisible(dotOnly);
        fragmentThirdPage.setSearchBarVisible(isSearchBar);
        fragmentThirdPage.setDescription(description);
        fragmentThirdPage.setDecimalRestricted(isDecimal);

        fragmentThirdPage.show(getSupportFragmentManager(), NumberInputDialog.class.getCanonicalName());
    }

    /** Closes the list popup that showListPopup opened. */
    public void dismissListDialog() {
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.dismiss();
        }
    }

    public ChangePasswordAlertDialog changePasswordAlertDialog;

    /**
     * One dialog instance is reused across calls, and each call replaces its listener.
     */
    public void showChangePasswordAlert(ChangePasswordAlertDialog.ChangePasswordAlertListener listener) {
        if (changePasswordAlertDialog == null) {
            changePasswordAlertDialog = new ChangePasswordAlertDialog();
        }
        changePasswordAlertDialog.setListener(listener);
        changePasswordAlertDialog.show(getSupportFragmentManager(), "ChangePasswordAlertDialog");
    }

    public void attachSpreads(MarketStatusIntent statusIntent, TaskCallback callback) {
        // If the spread has loaded, attach the bid/ask spread to status intent
        if (SpreadManager.getInstance().isLoaded()) {
            double bidSpread = SpreadManager.getInstance().getSpreadByTick(true, statusIntent.getIntExtra("code", 0), statusIntent.getFloatExtra("bid", 0));
            double askSpread = SpreadManager.getInstance().getSpreadByTick(false, statusIntent.getIntExtra("code", 0), statusIntent.getFloatExtra("ask", 0));

            statusIntent.putExtra("bid_spread", Double.valueOf(bidSpread).floatValue());
            statusIntent.putExtra("ask_spread", Double.valueOf(askSpread).floatValue());
        } else {
            // Spreads not loaded yet: the listener removes itself on first delivery, so it fires
            // once. It then fills in the spreads and hands the caller a synthetic response with
            // status 0 and a one-item body. On the loaded path above, the extras are set in place
            // and the callback is never called.
            SpreadManager.getInstance().addListener(new SpreadManager.SpreadListener() {
                @Override
                public void onSpreadLoaded() {
                    SpreadManager.getInstance().removeListener(this);

                    PairedFlagIntent request = new PairedFlagIntent();
                    request.setHighPart(232);
                    // the callers read the priced instrument from the request, as on the 232 reply
                    request.putExtra("code", statusIntent);

                    Response response = new Response();
                    response.putExtra("request", request);
                    response.putExtra("status", 0);

                    ArrayList<MarketStatusIntent> body;
                    body = new ArrayList<>();
                    body.add(statusIntent);

                    double bidSpread = SpreadManager.getInstance().getSpreadByTick(true, statusIntent.getIntExtra("code", 0), statusIntent.getFloatExtra("bid", 0));
                    double askSpread = SpreadManager.getInstance().getSpreadByTick(false, statusIntent.getIntExtra("code", 0), statusIntent.getFloatExtra("ask", 0));

                    statusIntent.putExtra("bid_spread", Double.valueOf(bidSpread).floatValue());
                    statusIntent.putExtra("ask_spread", Double.valueOf(askSpread).floatValue());

                    response.putParcelableArrayListExtra("body", body);

                    callback.onResponse(response);
                }
            });
            SpreadManager.getInstance().ensureLoaded();
        }
    }

    public void showImageNotice(ArrayList<PlainIntentH> list) {
        imageNoticeDialog = new ImageNoticeDialog();
        imageNoticeDialog.setNotices(list, countDownMillis);
        imageNoticeDialog.setListener(new ImageNoticeDialog.Listener() {
            @Override
            public void hide() {
                showPopupHints();
            }
        });
        // The notice cannot be dismissed by cancelling. Hiding it shows the popup hints next.
        imageNoticeDialog.setCancelable(false);

        if (imageNoticeDialog.getDialog() == null || !imageNoticeDialog.getDialog().isShowing()) {
            imageNoticeDialog.show(getSupportFragmentManager(), "ImageNoticeDialog");
        }
    }
    private PriceAlertSettingDialog alertFragment;
}
