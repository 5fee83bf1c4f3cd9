/*
 * Runs the app's main screen: a title bar fragment, a bottom menu fragment and a body container,
 * plus overlay containers for the landing, login, market overview, notice box, price alert and
 * surface pages. Navigation goes through changeFragment, which keeps the page history in the
 * static settings intent appSettings under "page_stack" (current page first), builds each page
 * with createFragment and swaps it into the body, or into the surface container for charts and
 * quotes in landscape. Server replies arrive in onResponse, switched on the request's high part,
 * and in the AbstractRequestCallback fields, which carry the login, two-factor, password and
 * fingerprint flows that store the session in the "aa01" extra. onResume and onPause start and
 * stop the timers, receivers and popups, and an app-info reply (152) ends the landing page through
 * resumeLanding.
 */
package com.valletro.mwinner;

import alipay.yunpushcore.rpc.ResultPbPB;
import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import api.LoginResponse;
import app.adapter.PopupListAdapter;
import app.api.WithdrawalResultResponse;
import app.biometric.BiometricUtils;
import app.config.ConfigStore;
import app.config.DateFormats;
import app.config.FileUtils;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.container.CachedAppContainer;
import app.core.AppHolder;
import app.core2.AbstractRequestCallback;
import app.core2.AppConfig;
import app.core2.UserDbHelper;
import app.data.PageState;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.ChangePasswordAlertDialog;
import app.dialog.ChangePasswordDialog;
import app.dialog.CmsResultDialogFragment;
import app.dialog.FingerprintDialog;
import app.dialog.FingerprintRegistrationDialog;
import app.dialog.ForceUpgradeDialog;
import app.dialog.ImageNoticeDialog;
import app.dialog.LoginDialog;
import app.dialog.NoticeHintsDialog;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.dialog2.NumpadDialog;
import app.dialog2.PopupWindowCenter;
import app.dialog2.PopupWindowWithControl;
import app.dialog2.PriceAlertSettingDialog;
import app.dialog2.SimpleStockInputDialog;
import app.dialog2.StockInputDialog;
import app.fragment.AACloudFragment;
import app.fragment.BaseFragment;
import app.fragment.BasicQuoteFragment;
import app.fragment.CalendarEventFragment;
import app.fragment.CalendarMonthFragment;
import app.fragment.CalendarYearFragment;
import app.fragment.CommentaryContentFragment;
import app.fragment.DetailedQuoteFragment;
import app.fragment.FinancialArticleContentFragment;
import app.fragment.HkQuoteFragment;
import app.fragment.HomeFragment;
import app.fragment.HomeMenuFragment;
import app.fragment.LoginFragment;
import app.fragment.LoginResultFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.QuoteDetailFragment;
import app.fragment.SettingFragment;
import app.fragment.StockChartFragment;
import app.fragment.TeletextFragment;
import app.fragment.TeletextFragment2;
import app.fragment.TitleBarFragment;
import app.fragment.TradeListFragment;
import app.fragment.UsQuoteFragment;
import app.model.AccountInfo;
import app.model.AlertItem;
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
import app.model.UploadResponse;
import app.model3.DataRecord;
import app.model3.ProductInfo;
import app.model4.PlainIntentE;
import app.model4.PlainIntentH;
import app.model4.StringPair;
import app.net.IpoStatusCache;
import app.net.ServerRequests;
import app.notification.NotificationHelper;
import app.once.StartOnce;
import app.order.AccountInfoFragment;
import app.order.OrderEntryFragment;
import app.popup.QuickActionPopup;
import app.popup.TitledPopupWindow;
import app.popup.UpperPopupWindow;
import app.quote.StockList;
import app.spread.SpreadManager;
import app.stock.HttpClient;
import app.stock.StockApi;
import app.stock.StockParser;
import app.theme.ResourceIdSets;
import app.ui.StatusBarTint;
import app.util.ForegroundChecker;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.pushsdk.data.PushOsType;
import com.aliyun.PushMsgService;
import com.mpaas.mps.adapter.api.MPPush;
import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import com.valletro.mwinner.fragment.NewsContentFragment;
import com.valletro.struc.Market;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import javax.net.ssl.HttpsURLConnection;
import login.TwoFactorLoginDialog;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import q2.BaseResponse;
import q2.Request;
import response.HkidrRecordResponse;
import response.HkidrResultResponse;
import response.ImageNoticeResponse;
import com.facebook.android.Facebook;

/**
 * Implements TaskCallback so that requests sent through sendRequest report back to onResponse and
 * are filtered by canRequest. The animation listener drives the bottom menu fades, the dialog
 * click listener routes alert taps, the Facebook dialog listener handles the share dialog and the
 * view click listener serves the indices bar disclaimer.
 */
public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, Facebook.DialogListener, View.OnClickListener {

    /**
     * Static so pages can read it without an activity reference; onCreate recomputes it on every
     * creation from the screen width, the tablet flag and the orientation.
     */
    public static boolean isWideScreen;
    /**
     * Number of title bar shortcuts. onCreate only ever raises it to 5, on a wide screen, and
     * nothing in this class lowers it again, so it stays 5 for the rest of the process once set.
     */
    public static int shortcutCount = 4;
    /**
     * Wall-clock time of the last pause, or of the return from a launched activity. onResume
     * treats more than 20000 ms since it as a return from sleep; its starting value 0 makes the
     * first resume of a process count as one, and a finishing onDestroy sets it back to 0.
     */
    public static long lastActiveTime;
    /**
     * Process-wide flag: the first onCreate after process start shows the landing page (58) and
     * sets it; later creations restore the header, menu and page directly. A finishing onDestroy
     * clears it before the process is killed.
     */
    public static boolean initialized;
    /**
     * Chart settings shared by every instance; loaded once in onCreate and reloaded in
     * onActivityResult. createFragment writes its "from_page" extra for the chart page ids.
     */
    private static TeletextIntent chartSettings;
    /**
     * The member session; null means logged out. setLoginIntent is its only writer, and
     * hasShAccess, hasUsAccess, hasFullAccess, hasSzAccess and isFutureLevel read their levels
     * from its extras.
     */
    private static AccountInfo launchIntent2;
    /**
     * Cleared when a calendar load starts and set once CalendarLoadTask's background work ends.
     * dispatchEvent(19) starts a new load while it is false, and onCalendarReady only dispatches
     * 37 while it is true.
     */
    private static boolean calendarLoaded = false;
    /**
     * Set in onCreate: contentView is the header container, overlayView the bottom menu container
     * and bodyView the page body, whose top and bottom margins leave room for the other two.
     */
    private View contentView;
    private View overlayView;
    private View bodyView;
    /**
     * List views inside the two popup list contents: listView belongs to showCustomListPopup's
     * drop-down and popupListView to showListPopup's centre dialog.
     */
    private ListView listView, popupListView;
    private View listPopupContent;
    private ArrayList<String> nameList;
    /**
     * Created in onCreate; isDialogShowing and the show and hide helpers dereference it, so they
     * may only run after that point.
     */
    protected Dialog loadingDialog;
    private BrokerNameIntent currentRequest;
    private ArrayList<Portfolio> portfolioList;
    /**
     * These three carry share data, not credentials: setShareLink fills userId, setShareName fills
     * accessToken and setShareDescription fills deviceToken, and publishShare reads them as link,
     * name and description.
     */
    private String userId = "";
    private String accessToken = "";
    private String deviceToken = "";
    /**
     * Registration id taken from an ALERT_REG broadcast by AlertRegReceiver; empty until one
     * arrives. It goes out as device_token in the alert settings (148), login (432) and device
     * info (268) requests and is returned by getQuery and getDeviceToken.
     */
    private String pushToken = "";
    /**
     * The installed versionName read in onCreate; it stays empty when the package lookup fails. It
     * is sent as app_version and put into the device strings.
     */
    private String appVersion = "";
    /**
     * versionCode starts at -1 and keeps that value if the version code cannot be read.
     */
    private int currentPage, versionCode = -1;
    /**
     * Set by onResume after an absence of more than 20 s and cleared by onPause; it gates the
     * brokerage refresh, the market overview popup and the calendar refresh on event 19.
     */
    private boolean resumedFromSleep = false;
    /**
     * False while the landing page (58) owns the screen. Until resumeLanding or a later onCreate
     * sets it, changeFragment only records pages, resetFragments does nothing and back finishes
     * the activity.
     */
    boolean landingDone = false;
    /**
     * Set when the stored version code differs from the installed one; onCreate clears it as it
     * calls GCMRegistrar.register, and the 144 reply checks it to park alert settings.
     */
    private boolean awaitingAlertSetup;
    /**
     * alertSymbol, alertCondition and alertTime, with the other alert fields below, are filled
     * from an alert broadcast (AlertReceiver) or from the launching intent in onResume, and read
     * by onClick(DialogInterface, int) to pick the page to open.
     */
    private String alertSymbol = "";
    private String alertCondition = "";
    private String alertTime = "";
    /**
     * Credentials typed into the login or fingerprint registration dialog; performLogin sends them
     * as fields 0 and 1. showLoginForPage sets loginId to null, and a login transport error clears
     * both to empty strings.
     */
    String loginId = null;
    String loginPassword = "";
    /**
     * Image notice count-down in milliseconds: -1 until fetchCountDown finishes, then
     * count_down_second times 1000, or 5000 on any failure. showImageNotice hands it to the
     * dialog.
     */
    private int countDownMillis = -1;
    /**
     * Receives spread replies (232): canRequest lets a 232 request through only when this target
     * accepts it, and onResponse forwards the reply under the same check.
     */
    private TaskCallback callbackTarget;
    /**
     * True while the bottom menu is hidden and the body reaches the bottom edge; toggleBottomBar,
     * hideBottomBar, dismissHeaderIfShown and showRunnable flip it, and onAnimationEnd reads it to
     * set the menu's visibility.
     */
    private boolean bottomBarHidden = false;
    /**
     * Bottom margin that keeps the body above the menu. It holds Integer.MIN_VALUE only until
     * onCreate reads body_margin_bottom; page changes set it to 0 in landscape, and showing the
     * bar again restores this value.
     */
    private int bodyMarginBottom = Integer.MIN_VALUE;

    /**
     * Handlers built with the no-argument constructor bind to the looper of the constructing
     * thread, which is the main thread for an activity's field initialisers. mainHandler only ever
     * has showRunnable removed from it.
     */
    private Handler mainHandler = new Handler();

    /**
     * Runs latestSearchUpload; scheduleLatestSearchUpload and cancelLatestSearchUpload manage its
     * single pending post.
     */
    final Handler uiHandler = new Handler();
    
    /**
     * True while a member session exists, whatever its access level; a failed 416 reply sets an
     * empty AccountInfo, so this can be true with no access rights.
     */
    public boolean hasLaunchIntent() {
        return launchIntent2 != null;
    }
    
    public boolean isDialogShowing() {
        return loadingDialog.isShowing();
    }
    
    /**
     * Access needs a level that is neither 0 nor 1. For example, access_level_sh 2 returns true, 1
     * returns false, and a missing extra reads as 0 and returns false.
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
    
    /**
     * Same rule as hasShAccess on the plain access_level extra. createFragment uses it to choose
     * TeletextFragment2 for pages 0 and 60, and LoginCheckTask only polls while it holds.
     */
    public boolean hasFullAccess() {
        return launchIntent2 != null
                && launchIntent2.getIntExtra("access_level", 0) != 0
                && launchIntent2.getIntExtra("access_level", 0) != 1;
    }
    
    /**
     * Wide screens (isWideScreen, set in onCreate) keep the orientation the device is held
     * in; BaseFragment forces the others to their fragment's default.
     */
    /** Page-view tracking: the analytics service is a stand-in that logs the page's name. */
    public void trackPage(String page) {
        Util.logMessage("Tracking", page);
    }

    /** A tracked page's name starts with the user's data kind and the language. */
    public String getTrackingPrefix(boolean realtime, int language) {
        // The language index selects an entry of AppUrls.languageCodes, so an index outside that
        // array throws; the data kind gives "realtime_" or "delay_".
        return (realtime ? "realtime_" : "delay_") + AppUrls.languageCodes[language] + "_";
    }

    /** The loading dialog has one mode (0). */
    public void setLoadingMode(int mode) {
    }

    /** The market overview page's version 2 (&version=2) is not asked for. */
    public boolean isVersion2() {
        return false;
    }

    public void setRightButtonBackground(int backgroundResource) {
        // The title bar setters here and below forward to headerFragment, which is null until
        // restoreFragmentsAndPage has run, so they assume the landing has finished.
        headerFragment.setRightBackground(backgroundResource);
    }

    public void setShortcutText(int textId) {
        headerFragment.setShortcutText(textId);
    }

    public boolean isOrientationUnlocked() {
        // Wide screens are the ones whose orientation is left unlocked.
        return isWideScreen;
    }

    /**
     * Static flag read by the pages; setFullScreenMode is its only writer in this class.
     */
    public static boolean IS_FN_NEW;

    /** Stops the idle-logout checker that scheduleIdleTimer posts. */
    public void cancelIdleTimer() {
        // Removes pending idleTimeoutChecker posts from delayHandler; a check that is already
        // running still finishes.
        delayHandler.removeCallbacks(idleTimeoutChecker);
    }

    /** The teletext host's web tabs take the whole screen: the title bar and bottom menu hide. */
    public void setHeaderVisibility(int visibility) {
        // container_header is the same view as contentView, so the next changeFragment or
        // createFragment call sets its visibility again.
        findViewById(com.valletro.cms.R.id.container_header).setVisibility(visibility);
    }

    public void setFooterVisibility(int visibility) {
        // container_menu is overlayView, which page changes also make visible or gone.
        findViewById(com.valletro.cms.R.id.container_menu).setVisibility(visibility);
    }

    /** Full screen: the pages leave out the index bar's top margin (IS_FN_NEW). */
    public void setFullScreenMode(boolean fullScreen) {
        IS_FN_NEW = fullScreen;
    }

    public boolean isTradingPage(int pageId) {
        // Page ids of 500 and above count, and so does 95. For example, 499 returns false.
        return pageId >= 500 || pageId == 95;
    }
    /**
     * Set by requestPermission(101) before the system dialog appears. While it is true onPause
     * skips its teardown and onResume skips its main routine, clearing the flag instead, so the
     * permission dialog does not count as leaving the app. The location request (102) does not set
     * it.
     */
    public static boolean pausedForPermission = false;
    /**
     * True from a full onResume until the next onPause; a resume after the storage permission
     * dialog does not change it.
     */
    public static boolean isForeground;
    // stock rows: full-size code and range text (StockListAdapter); reduced sizes while off
    public static boolean useFullTextSize;
    /**
     * Shared holder for the duplicate login, alert broadcast, quit confirmation and price alert
     * message dialogs; each new dialog replaces or dismisses the one before. onPause removes its
     * dismiss listener before dismissing it, so showDuplicateLoginDialog's logout steps do not run
     * just because the app was paused.
     */
    protected Dialog alertDialog2;
    /**
     * Built on the first -1012 reply to a price alert request (368) and reused afterwards; it
     * shows the subscription page in overlayContainer.
     */
    private WebView webView;

    private String alertMessage = "";

    /**
     * Carries fetchRunnable and mRunnableLoginCheck, the session polling posts; onPause and each
     * successful relogin reply (4) remove both from it.
     */
    private Handler delayHandler2 = new Handler();

    private Portfolio portfolio;
    /**
     * The price alert container, looked up when the subscription page is first shown; the back key
     * empties it before the body is asked.
     */
    private FrameLayout overlayContainer;
    /**
     * Enter animation for the next changeFragment, set by openPageWithIndexes together with
     * pendingExitAnim as the exit; -1 means the transaction gets no custom animation, and both
     * return to -1 once used.
     */
    private int activeIndex = -1;
    /**
     * Carries idleTimeoutChecker: scheduleIdleTimer starts it, it reposts itself every second
     * while a trading session lasts, and cancelIdleTimer and onPause stop it.
     */
    private Handler delayHandler = new Handler();

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the new intent the one onResume reads through getIntent, so alert extras
        // delivered to the running activity are routed like those of a fresh launch.
        super.onNewIntent(intent);
        setIntent(intent);
    }
    /**
     * App info from the last 152 reply; null until the first one arrives. Static, so it survives
     * recreation within the process. The market overview popup, notice box and price alert
     * subscription page read its extras.
     */
    private static AppInfoIntent appInfo;
    private ListView floatingSidebar;

    /**
     * Cleared when a notification of type 900, 901 or 902 opens a page; the next onResume or 152
     * reply then skips the market overview popup once and sets the flag back to true.
     */
    private boolean allowPopup = true;

    private int marginStep;

    /**
     * True while a login started from the fingerprint registration dialog is running; a successful
     * performLogin then opens FingerprintDialog in mode 0 with the typed credentials instead of
     * the password prompts.
     */
    private boolean fingerprintRegistration = false;

    /**
     * alertType picks the branch in onClick(DialogInterface, int); alertFlag carries the news id
     * for types 200 and 902, and alertName and alertPrice go into the price alert bundle for type
     * 2.
     */
    private String alertType = "";

    private String alertFlag = "";

    private String alertName = "";

    private String alertPrice = "";

    /**
     * onResume fetches the count-down only while this is false, then sets it to false.
     */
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
        // Every key or touch refreshes MWinnerApplication.launchTime; idleTimeoutChecker compares
        // the current time against it to end a trading session after IDLE_TIMEOUT_MS without
        // interaction.
        MWinnerApplication.launchTime = System.currentTimeMillis();
    }

    public AppInfoIntent getAppInfo() {
        return appInfo;
    }

    public BrokerNameIntent getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Where to go once a login finishes: changeFragment and showLoginForPage fill these (500
     * becomes 62), the 432 reply opens the page and clears them, and the two-factor cancel and
     * fingerprint error paths pass them back to showLoginForPage.
     */
    private int pendingPage = -1;
    private Bundle pendingBundle = null;
    private boolean pendingFlag = false;

    /**
     * Builds field 31 of the login (547) and OTP (548) requests. Callers pass the login or client
     * id as deviceToken, so the string starts with that id rather than with the pushToken field.
     */
    public String buildDeviceInfo(String deviceToken) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        int ipAddress = connectionInfo.getIpAddress();
        String ipStr = Formatter.formatIpAddress(ipAddress);

        String plat = "Android " + Build.VERSION.RELEASE;
        String appVersion = "Android V" + getAppVersion();
        String deviceModel = Build.MANUFACTURER + " - " + Build.MODEL;
        // Fields are joined with ":;", and there is an empty field between "VALLETRO" and the
        // device model. The string also ends with a trailing separator.
        return deviceToken + ":;" + plat + ":;" + appVersion + ":;VALLETRO" + ":;:;" + deviceModel + ":;";
    }
    /**
     * Issuer name from the last app-info reply (152); static, and returned by getPageTitle.
     */
    private static String currentTitle;
    /**
     * CCS host last applied by a switchCcs method; null until one succeeds. switchCcsToStreaming
     * compares it to skip reconfiguring, and changeFragment checks it for pages 106 and 107.
     */
    private String chartHost;
    /**
     * Configuration orientation read in onCreate; every landscape branch in this class reads it
     * through getOrientation.
     */
    private int orientation;
    /**
     * Body of the last spread reply (232).
     */
    private SpreadInfo spreadInfo;
    private int pendingExitAnim = -1;
    /**
     * Top margin of the body for the current page: 0, the title bar height, or the title bar plus
     * the index bar height, chosen by changeFragment and createFragment.
     */
    private int savedTopMargin = Integer.MIN_VALUE;

    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns the push registration id, the same value as getDeviceToken.
     */
    public String getQuery() {
        return pushToken;
    }

    /**
     * False when appInfo is null.
     */
    public boolean isShowShHk() {
        return appInfo != null && appInfo.getBooleanExtra("show_sh_hk", false);
    }

    public SpreadInfo getSpreadInfo() {
        return spreadInfo;
    }

    /**
     * Not the stored "page_stack": this list records the page ids createFragment has cached,
     * oldest first, at most 20, and fragmentCache maps those ids to the fragments built for them.
     * setLoginIntent and clearPageStack remove entries too.
     */
    private ArrayList<Integer> pageStack = new ArrayList<Integer>();
    private SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();
    private int currentPageId = 0;
	private static boolean requestPending = false;
 // general shared alert dialog
	private boolean hasSubscription;

	/**
	 * HK list that sendPortfolio saves after the third failed 436 HK reply; the counters below
	 * count those failures per market.
	 */
	private ArrayList<Portfolio> quoteList;
 // HK stocks
	private int hkResponseCount = 0;
	private int shResponseCount = 0;
	private int usResponseCount = 0;
 // SH/SZ
	private ArrayList<Portfolio> favoriteList;
	private boolean locationPermissionAsked = false;
	/**
	 * Alert settings parked by a 144 reply while awaitingAlertSetup is set; the next 144 reply
	 * sends them.
	 */
	private AlertSettings pendingAlertSettings = null;
	/**
	 * HTML of the popup notices; empty until loadNotices fills the asset template, and
	 * shouldShowPopupHints returns false while it is empty.
	 */
	private String noticeHtml = "";
	/**
	 * Set to true by showPopupHints and by shouldShowNotice whenever it returns false; the 152
	 * reply passes it as the flag to shouldShowPopupHints, so the hints are only considered once
	 * the image notice step has been decided.
	 */
	private boolean hasPendingItems = false;
	/**
	 * Static list refilled by each successful 48 reply and returned by getMessageList.
	 */
	private static ArrayList<ArticleItem> messageList = new ArrayList<ArticleItem>();
    /**
     * Newest record stamp seen by the last calendar load, reset to 0 when a load starts; the 432
     * reply sets it to the current time. getLatestUpdateTime returns it.
     */
    private static long lastSyncTime;
    /**
     * Built on the first getCurrencyRate call: source currency, then target currency, then rate.
     */
    private Map<String, Map<String, Float>> currencyRates;
    /**
     * Read by performLogin when a login fails with Error.login.N; cleared on every login outcome
     * and whenever showMessageOnUiThread queues a message.
     */
    boolean fingerprintLogin = false;

    public String getPlaceholderText(boolean realtime, int language) {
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

    /**
     * Image notices gathered by loadImageNotice or imageNoticeCallback; each load appends to the
     * list, and shouldShowNotice only offers the dialog while it is non-empty.
     */
    private ArrayList<PlainIntentH> imageNotices = new ArrayList<PlainIntentH>();

    /**
     * A change of session makes the cached fragments for pages 0, 62 and 63 out of date (page 0
     * picks its class from the access level), so their ids are dropped from fragmentCache and from
     * the cached-id list.
     */
    public void setLoginIntent(AccountInfo info) {
        launchIntent2 = info;
        fragmentCache.delete(0);
        // Integer.valueOf makes this remove(Object), which removes the value; a plain int would
        // call remove(int) and drop whatever sits at that index.
        pageStack.remove(Integer.valueOf(0));
        fragmentCache.delete(63);
        pageStack.remove(Integer.valueOf(63));
        fragmentCache.delete(62);
        pageStack.remove(Integer.valueOf(62));
    }
    /**
     * Posts slideRunnable; dismissHeaderIfShown and showRunnable remove a pending post before
     * adding a new one, so only one slide waits at a time.
     */
    private Handler mainHandler2 = new Handler();

    /** Whether the Application's start-up task has built and started the market-data container. */
    public boolean isStarted() {
        return ((MWinnerApplication) getApplication()).isStarted();
    }

    /**
     * Whether a member is logged in: the screens' name for hasLaunchIntent (they read the member
     * session, getUserSession, behind it).
     */
    public boolean isLoggedIn() {
        return hasLaunchIntent();
    }

    public void onNetworkReady() {

    }

    public void onPopupDismissed(String page) {

    }

    public boolean isBottomBarHidden() {
        return bottomBarHidden;
    }

    /**
     * Any nonzero future_level counts; a logged-out user (null session) returns false.
     */
    public boolean isFutureLevel() {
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
        // Throwable is caught, so even an Error from the push library is only logged and
        // initServices goes on to the token registration.
        try {
            /**
             * 初始化接入推送服务
             */
            MPPush.init(getApplicationContext());

        } catch (Throwable e) {
            LoggerFactory.getTraceLogger().error("MainActivity", e.toString());
        }
    }

    /**
     * Must run on the UI thread; showLoadingDialogOnUiThread wraps it for other threads.
     */
    public void showLoadingDialog() {
        this.loadingDialog.show();
    }

    public void hideLoadingDialog() {
        this.loadingDialog.dismiss();
    }
    private View overlay;

    public void setShareDescription(String description) {
        deviceToken = description;
    }

    public void setShareName(String name) {
        accessToken = name;
    }
    /**
     * Set from the login reply's change-password and change-password-alert flags, where "1" means
     * set; performLogin shows the forced change dialog for the first and the optional alert for
     * the second. A successful change clears changingPassword.
     */
    boolean changingPassword = false;
    boolean passwordChangeAlert = false;

    public void setShareLink(String link) {
        this.userId = link;
    }

    public String getPageTitle() {
        return currentTitle;
    }
    private ArrayList<String> popupItems;

	private boolean fromQuickAccess = false;
	private int addStockDialogType = 0;

	/**
	 * Stamp of the newest calendar record or of the last 432 reply, in milliseconds; 0 while a
	 * calendar load is running.
	 */
	public long getLatestUpdateTime() {
		return lastSyncTime;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public TeletextIntent getChartSettings() {
		return chartSettings;
	}
    /**
     * 3600000 ms is 60 minutes without user interaction.
     */
    private static final long IDLE_TIMEOUT_MS = 3600000;
    private static final String TAG = "MainActivity";

    final Handler mainHandler3 = new Handler();
    private int mPosition = -1;
    /**
     * SDK helper used by publishShare, onComplete and the authorize callback in onActivityResult.
     */
    private Facebook facebookHelper =
            new Facebook("YOUR_FACEBOOK_APP_ID");

    public Facebook getSocialLoginHelper() {
        return facebookHelper;
    }
	private StatusBarTint statusBarTint;

	/**
	 * Does nothing while statusBarTint is null; otherwise the colour resource is resolved and
	 * applied.
	 */
	public void setStatusBarColor(int colorRes) {
		if (statusBarTint != null) {
			statusBarTint.setColor(getResources().getColor(colorRes));
		}
	}

    /**
     * Shows a warning toast when neither this app nor the home screen is in front and the screen
     * is not locked, that is when another app covers this one. Looper.prepare throws on a thread
     * that already has a looper, so this must run on a worker thread without one, and Looper.loop
     * then keeps that thread serving messages.
     */
    private void checkHijacking() {
        boolean isAppInFore = ForegroundChecker.isAppInForeground(getApplicationContext());
        boolean isHomeInFore = ForegroundChecker.isHomeInForeground(getApplicationContext());
        boolean isLock = ForegroundChecker.isKeyguardLocked(getApplicationContext());//锁屏了
        if (isAppInFore == false && isHomeInFore == false && isLock == false){
            Looper.prepare();
            Toast.makeText(getApplicationContext(), R.string.cms_activity_hijacking_error_message, Toast.LENGTH_LONG).show();
            Looper.loop();
        }
    }
    /**
     * The shared settings intent: most state in this class is read and written through its extras
     * and persisted with the AppSettingsStore save calls. Static and loaded once per process in
     * onCreate, so every method that reads it needs that to have happened.
     */
    static SearchHistoryIntent appSettings;
    private TitledPopupWindow dropDownPopup;
    private QuickActionPopup quickActionPopup;
    private PopupListAdapter popupAdapter, listAdapter;

    /**
     * Listens for the ALERT_REG and ALERT_UN_REG broadcasts; registered in onCreate and
     * unregistered in onDestroy.
     */
    private AlertRegReceiver alertReceiver = null;

    /**
     * Callable from any thread: the view update is posted to the UI thread, where showTextInView
     * also hides the loading dialog.
     */
    public void setTextOnUiThread(final TextView container, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTextInView(container, message);
            }
        });
    }
    
    public void cancelDialog() {
        // Only the quick action popup is dismissed; the other popups have their own dismiss calls.
        if (quickActionPopup != null) {
        	quickActionPopup.dismiss();
        }
    }

        /**
         * A registration broadcast stores its regID in pushToken. An unregistration broadcast
         * is received but changes nothing.
         */
        private class AlertRegReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                Util.logMessage("MainActivity", "GCMReceiver onReceive:" + intent
                    .getStringExtra("regID"));
                if ("com.valletro.cms.action.ALERT_REG".equals(intent.getAction())) {
                    pushToken = intent.getStringExtra("regID");
                } else if ("com.valletro.cms.action.ALERT_UN_REG".equals(intent.getAction())) {
                }
            }
        }
    private UpperPopupWindow upperPopup;

    /**
     * Unregisters the receiver and ends the process when the activity is finishing
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.logMessage("MainActivity", "onDestroy");
        {
            // alertReceiver is registered in onCreate, but pushReceiver only when init runs on the
            // worker thread started three seconds after an online creation, so either may be null
            // here.
            if (alertReceiver != null) {
                unregisterReceiver(alertReceiver);
            }
            if (pushReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
            }
            // A finishing activity takes the whole process down: the static flags are reset first,
            // then killProcess and System.exit end it, so the next launch reloads appSettings and
            // shows the landing page again. Exceptions on the way are ignored.
            if (isFinishing()) {
                lastActiveTime = 0;
                initialized = false;
                try {
                    ((MWinnerApplication) getApplication()).clearActivityRef();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The quick action popup is created once and reused; its content, title and anchor are
     * replaced on each call. clearViews drops it, so the next call builds a new one.
     */
    public void showPopupMenu(View content, String title, View child) {
        if (quickActionPopup == null) {
            quickActionPopup = new QuickActionPopup(this);
        }

        quickActionPopup.setContent(child);
        quickActionPopup.setTitle(title);
        quickActionPopup.showAnchoredTo(content);
    }

    public SearchHistoryIntent getAppSettings() {
        return appSettings;
    }

    /**
     * Posts the log line to the UI thread; the line carries a success or failure word depending on
     * result.success, followed by the result's toString. result must not be null.
     */
    private void logResult(final String message, final ResultPbPB result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder messageBuilder = new StringBuilder();
                if (result.success) {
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
    /**
     * Static calendar index shared by all instances: year-month key (YEAR * 100 plus the
     * zero-based MONTH), then day of month, then event type, then the events. A finished
     * CalendarLoadTask replaces it as a whole.
     */
    private static SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> eventRecords = new TreeMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>();

    /**
     * Same pattern as showPopupMenu with the upper popup window, shown as a drop-down under v.
     */
    public void showPopupMenu2(final View v, String description, final View contentView) {

        if (upperPopup == null) {
            upperPopup = new UpperPopupWindow(MainActivity.this);
        }
        upperPopup.setPopupContent(contentView);
        upperPopup.setTitle(description);
        upperPopup.showAsDropDown(v);
    }

    /**
     * Despite their names, year holds YEAR * 100 plus the zero-based MONTH and month holds the day
     * of the month. For example, the 15th of a month whose MONTH is 0 in year Y lands under key Y
     * * 100, then 15, then its event_type (0 when missing). Missing maps and lists are created on
     * the way and the event is appended, so adding the same event twice keeps both.
     */
    public void addEventToMap(SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> eventIndex,
                              EventIntent event) {
        int year = event.getEventDate().get(Calendar.YEAR) * 100 + event.getEventDate().get(Calendar.MONTH);
        if (!eventIndex.containsKey(year)) {
            eventIndex.put(year, new HashMap<Integer, HashMap<Integer, List<EventIntent>>>());
        }
        HashMap<Integer, HashMap<Integer, List<EventIntent>>> calendar = eventIndex.get(year);
        int month = event.getEventDate().get(Calendar.DAY_OF_MONTH);
        if (!calendar.containsKey(month)) {
            calendar.put(month, new HashMap<Integer, List<EventIntent>>());
        }
        HashMap<Integer, List<EventIntent>> day = calendar.get(month);
        int type = event.getIntExtra("event_type", 0);
        if (day.get(type) == null) {
            day.put(type, new ArrayList<EventIntent>());
        }
        day.get(type).add(event);
    }

    /**
     * Forwards the position to the drop-down list adapter, if one has been built.
     */
    public void notifyProgress(int position) {
        if (popupAdapter != null) {
            popupAdapter.setProgress(position);
        }
    }

    /**
     * Callable from any thread: runOnUiThread runs the show at once on the UI thread and posts it
     * from others. Exceptions are logged rather than thrown.
     */
    public void showLoadingDialogOnUiThread() {
        try {
            runOnUiThread(MainActivity.this::showLoadingDialog);
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    /**
     * Due unless the stored "don't show today" time falls on the same day of the year as now; only
     * DAY_OF_YEAR is compared, not the year. With nothing stored the value 0 is used.
     */
    public boolean isGreyMarketMessageDue() {
        Calendar todayCalendar = Calendar.getInstance();

        Calendar lastTimeCalendar = Calendar.getInstance();
        lastTimeCalendar.setTimeInMillis (appSettings.getLongExtra("cms_grey_market_message_dont_show_today", 0));

        int dayDiff = todayCalendar.get(Calendar.DAY_OF_YEAR) - lastTimeCalendar.get(Calendar.DAY_OF_YEAR);

        if(dayDiff != 0){
            return true;
        } else
            return false;
    }

    /**
     * The new thread only calls bindUser, which starts the retry thread of bindUserAsync, so one
     * binding starts two threads.
     */
    public void runInBackground(String biUserName) {

        new Thread(() -> bindUser(biUserName)).start();

    }

    /**
     * Same pattern as showLoadingDialogOnUiThread, for dismissing.
     */
    public void hideLoadingDialogOnUiThread() {
        try {
            runOnUiThread(MainActivity.this::hideLoadingDialog);

        } catch (Exception e) {
            Util.logException(e);
        }
    }

    /**
     * For 101 pausedForPermission is set before asking, whatever the user answers. For 102 the
     * location request is made at most once per instance. It is skipped when already granted or
     * when the stored flag "request_permission_location" is true. locationPermissionAsked is never cleared in this
     * class.
     */
    public void requestPermission(int id) {
        switch (id) {
            case 101:
                pausedForPermission = true;
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                break;
            case 102:
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!locationPermissionAsked) {
                        // onRequestPermissionsResult stores this flag once the system reports no
                        // rationale to show, after which the location request is not raised again.
                        if (appSettings.getBooleanExtra("request_permission_location", false)) {

                        } else {
                            locationPermissionAsked = true;
                            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
                                102);

                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * A trading session exists while appSettings holds the "aa01" record, which performLogin
     * stores on success and logoutCms removes.
     */
    public boolean hasTradingSession() {
        return appSettings.getParcelableExtra("aa01") != null;
    }

    /**
     * Posts the share dialog with the fields set by setShareLink, setShareName and
     * setShareDescription. The description is cut to its first 100 characters, so a 150-character
     * text loses its last 50.
     */
    public void publishShare() {
        Bundle params = new Bundle();
        params.putString("picture", AppUrls.facebookIconUrl);
        params.putString("link", this.userId);
        params.putString("name", this.accessToken);
        String desc = this.deviceToken;
        if (desc.length() > 100)
            desc = desc.substring(0, 100);
        params.putString("description", desc);
        facebookHelper.dialog(this, "stream.publish", params, null);
    }

    @Override
    public void sendRequest(PairedFlagIntent intent, TaskCallback callback) {
        // Hands the request to BaseActivity's dataManager with the given callback; an
        // IllegalArgumentException from it is logged and the request is dropped, so the callback
        // gets no reply.
        try {
            dataManager.request(intent, callback, 1);
        } catch (IllegalArgumentException ex) {
          Util.logException(ex);
        }
    }

    public void dismissPopup() {
        if (dropDownPopup != null && dropDownPopup.isShowing()) {
            dropDownPopup.dismiss();
        }
    }

    /**
     * Returns true when image notices exist and the stored "don't show today" time is on another
     * day of the year. Both false outcomes set hasPendingItems, which lets the 152 reply move on
     * to the popup hints.
     */
    private boolean shouldShowNotice() {
        if (!imageNotices.isEmpty()) {
            Calendar now = Calendar.getInstance();

            Calendar item = Calendar.getInstance();
            // Get the represented date in milliseconds
            long millis = appSettings.getLongExtra("cms_image_notice_dont_show_today", 0L);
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

    /**
     * True only when notice HTML exists, the flag is set and the hints were not dismissed on the
     * current day of the year, with the same DAY_OF_YEAR-only comparison as shouldShowNotice.
     */
    private boolean shouldShowPopupHints(boolean should) {
        if (!noticeHtml.isEmpty() && should) {
            Calendar now = Calendar.getInstance();
            Calendar item = Calendar.getInstance();
            // Get the represented date in milliseconds
            long millis = appSettings.getLongExtra("cms_popup_hints_dont_show_today", 0L);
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
        // The counter starts at 0 and is checked before each try, so there are at most 11 attempts
        // (0 to 10), each failure followed by a 3 s sleep, about 33 s in all. An interrupt during
        // the sleep is printed and the loop goes on.
        new Thread("bindUserThread") {
            public void run() {
                int count = 0;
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

    private boolean tryBindUser(String userId) {
        // Binding needs PushMsgService.adToken, which pushReceiver sets from a type -2 broadcast;
        // until it is non-empty, or when the bind throws, this returns false and the caller
        // retries.
        try {
            if (null != PushMsgService.adToken && PushMsgService.adToken.length() > 0) {
                logResult("绑定用户操作", MPPush.bind(getApplicationContext(), userId, PushMsgService.adToken));
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Reports the third-party channel token along with adToken; returns false while adToken is
     * empty or when the report throws, so registerThirdPartyToken tries again.
     */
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
        // Up to six attempts (i from 0 to 5), 3 s apart, stopping at the first success.
        new Thread() {
            public void run() {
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

    /**
     * Touches views, so it must run on the UI thread; setTextOnUiThread is the entry point from
     * other threads.
     */
    private void showTextInView(TextView view, String msg) {
        if (isDialogShowing()) {
            hideLoadingDialogOnUiThread();
        }
        view.setVisibility(View.VISIBLE);
        view.setText(msg);
    }

    private void bindUser(String userId) {
        bindUserAsync(userId);
    }

    private PopupListAdapter secondaryPopupAdapter;
    private TitledPopupWindow titledPopupWindow;

	public SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> getEventRecords() {
		return eventRecords;
	}

    public void showWithResource(View view, int textRes, View container) {
        showPopupMessage(view, getString(textRes), container);
    }

    public void showWithoutText(View view, View container) {
        showPopupMessage(view, "", container);
    }

    public void showPopupMessage(View v, String title, View content) {
        showDropDownPopup(v, title, "", content, true);
    }

    public void showDropDownPopup(View v, String title, String subtitle, View content, boolean addPadding) {
        // The popup window is built once and reused. Whether it gets the WRAP_CONTENT size
        // arguments is decided only on the first call, so a later addPadding value does not change
        // it.
        if (dropDownPopup == null) {
            if (!addPadding && !getString(R.string.is_tablet).equalsIgnoreCase("true"))
                dropDownPopup = new TitledPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            else
                dropDownPopup = new TitledPopupWindow(this);
        }
        dropDownPopup.setContent(content);
        // An empty subtitle selects the single-title layout; subtitle must not be null, since
        // equals is called on it.
        if (!subtitle.equals("")) {
            dropDownPopup.setTitles(title, subtitle);
            dropDownPopup.setDualTitleVisibility(View.VISIBLE);
            dropDownPopup.setSingleTitleVisibility(View.GONE);
        } else {
            dropDownPopup.setTitle(title);
            dropDownPopup.setDualTitleVisibility(View.GONE);
            dropDownPopup.setSingleTitleVisibility(View.VISIBLE);
        }
        // The header colour comes from the current theme; Util.themeIndex must be a valid index of
        // ResourceIdSets.themeColors.
        dropDownPopup.setHeaderColor(getResources().getColor(ResourceIdSets.themeColors[Util.themeIndex]));
        dropDownPopup.showAsDropDown(v);
    }

    public void showListPopupByResId(View v, int resId, List<String> items, AdapterView.OnItemClickListener listener, int selectedPosition) {
        showListPopup(v, getString(resId), items, listener, selectedPosition);
    }

    public void showCustomListPopup(View v, String title, String subtitle, List<String> items, AdapterView.OnItemClickListener listener, int selectedPosition, boolean addPadding, String noItemMsg) {
        // The list content view is inflated once; the adapter is built once over popupItems, and
        // later calls only replace the items in place and notify it. clearViews nulls both, so the
        // next call rebuilds them.
        if (overlay == null)
            overlay = LayoutInflater.from(this).inflate(R.layout.popup_content_list_view, null, false);
        listView = (ListView) overlay.findViewById(R.id.list_view);
        if (popupItems == null || popupAdapter == null) {
            popupItems = new ArrayList<>();
            popupAdapter = new PopupListAdapter(this, popupItems);
            listView.setAdapter(popupAdapter);
        }
        // The listener is replaced on every call, so taps go to the most recent caller.
        listView.setOnItemClickListener(listener);
        popupItems.clear();
        popupItems.addAll(items);
        popupAdapter.setEmptyMessage(noItemMsg);
        popupAdapter.setSelectedPosition(selectedPosition);
        popupAdapter.notifyDataSetChanged();
        showDropDownPopup(v, title, subtitle, overlay, addPadding);
    }

    public void showListPopup(View v, String title, List<String> items, AdapterView.OnItemClickListener listener, int selectedPosition) {
        // Always uses padding, no subtitle and no empty-list message.
        showCustomListPopup(v, title, "", items, listener, selectedPosition, true, null);
    }

    public void showListPopupWithFlag(View v, String title, List<String> items, AdapterView.OnItemClickListener listener, int selectedPosition, boolean addPadding) {
        showCustomListPopup(v, title, "", items, listener, selectedPosition, addPadding, null);
    }
    
    public void sendPortfolioSh(ArrayList<Portfolio> portfolio) {
        sendPortfolioShFlagged(portfolio, false);
    }
    
    public void sendPortfolioShFlagged(ArrayList<Portfolio> portfolio, boolean flag) {
        // A null or empty list is ignored, so these methods cannot store an empty portfolio.
        if (portfolio == null || portfolio.size() == 0) {
            return;
        }
    	appSettings.putParcelableArrayListExtra("my_portfolio_sh", portfolio);
        AppSettingsStore.saveMyPortfolioSh(this, appSettings);
    }

    public void sendPortfolioUs(ArrayList<Portfolio> portfolio) {
        sendPortfolioUsFlagged(portfolio, false);
    }
    
    public void sendPortfolioUsFlagged(ArrayList<Portfolio> portfolio, boolean flag) {
        if (portfolio == null || portfolio.size() == 0) {
            return;
        }
        appSettings.putExtra("my_portfolio_us", portfolio);
        AppSettingsStore.saveMyPortfolioUs(this, appSettings);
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
                // When the system reports no rationale to show, which includes a denial with don't
                // ask again, the storage flag is stored and saved.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    appSettings.putExtra("request_permission_storage", true);
                    AppSettingsStore.saveRequestPermissionStorage(this, appSettings);
                }
                // Once storage has been answered, a stored gender other than -1 is written into
                // the "pref" XML file, as onCreate does when the permission is already granted.
                int gender = appSettings.getIntExtra("user_gender", -1);
                if (gender != -1) {
                    Util.saveXmlFile("pref", Util.setXmlValue(Util.loadXmlFile("pref"), "gender", "" + gender));
                }
            }
            break;
            case 102: {
                // Same rule for location: the stored request_permission_location flag keeps
                // requestPermission(102) from asking again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    appSettings.putExtra("request_permission_location", true);
                    AppSettingsStore.saveRequestPermissionLocation(this, appSettings);
                }
                break;
            }
        }
    }

    public ArrayList<String> getLatestSearches() {
        // Builds the latest-search symbols in the market order of the watchlist sequence. HK codes
        // go through formatNumberNoGrouping with width 5 and CN codes with width 6, their sign
        // dropped; US symbols pass through. For example, a sequence of US then HK gives the US
        // symbols first. The three history extras must exist, because copying a null list throws.
        ArrayList<String> tickerList = AppSettingsStore.loadWatchlistSequence(getBaseContext());
        ArrayList<Integer> hkHistory = new ArrayList<Integer>(appSettings.getIntegerArrayListExtra("latest_search"));
        ArrayList<Integer> shHistory = new ArrayList<Integer>
                (appSettings.getIntegerArrayListExtra("latest_search_sh"));
        ArrayList<String> usHistory = new ArrayList<String>(appSettings.getStringArrayListExtra("latest_search_us"));

        ArrayList<String> latestSearchesInArrayList = new ArrayList<String>();

        // Market names match in any letter case; a market listed twice in the sequence adds its
        // symbols twice.
        for (String market : tickerList) {
            // Check hk stock latest search
            if (market.equalsIgnoreCase("HK")) {
                if (!hkHistory.isEmpty()) {
                    for (Integer integer : hkHistory) {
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
        if (appSettings.getIntExtra("user_access_level", -1) > 0
                && !appSettings.getBooleanExtra("is_login", false)) {
            appSettings.putExtra("user_access_level", -1);
            AppSettingsStore.saveUserAccessLevel(MainActivity.this, appSettings);
        }
    }

    /**
     * Runs on the calling thread, which is the main thread from onCreate and onResume;
     * StrictMode's permitAll in onCreate allows that. Only a connection that reports a content
     * type is read.
     */
    public void fetchBrokerageJson() {
        String result;
        HttpsURLConnection urlConnection = null;

        StringBuffer sb = new StringBuffer();

        try {
            String dataJson = AppConfig.activeConfig + "/brokerage.json";
            // the data host setting sends the request to this machine (NetUtil.DATA_HOST_TLS)
            URL url = new URL(NetUtil.localHttpsUrl(dataJson));
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Only the connect timeout is set, at 5 s; no read timeout is set here.
            urlConnection.setConnectTimeout(5000);

            String type = urlConnection.getContentType();

            if (type != null) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                result = sb.toString();

                // validate the JSON before storing it
                new JSONObject(result);
                Util.logMessage("MainActivity", result);
                // Reaching this line means the body parsed as JSON; an invalid body throws into
                // the catch and the stored copy and its date stay as they were.
                appSettings.putExtra("cms_brokerage", result);
                AppSettingsStore.saveCmsBrokerage(getBaseContext(), appSettings);
                // The save time drives the once-a-day refresh in onCreate and onResume.
                appSettings.putExtra("cms_brokerage_save_date_time", Calendar.getInstance().getTimeInMillis());
                AppSettingsStore.saveCmsBrokerageSaveDateTime(getBaseContext(), appSettings);

            }
        } catch (Exception E) {
            Util.logMessage("MainActivity", "Brokerage json Error");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * Only rewrites the stored stack to [62]; nothing is opened. Callers follow with openPage,
     * which pushes the new page on top of 62 so back leads home.
     */
    public void openHomePage() {

        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(Integer.valueOf(62));

        appSettings.putExtra("page_stack", list);
        AppSettingsStore.savePageStack(this, appSettings);
    }

    public ArrayList<String> getPortfolioSymbols() {
        // Symbols of the grouped portfolios in the market order of the group sequence. A market
        // that has codes but is missing from the sequence is appended, in HK, CN, US order; for
        // example, sequence [US] with HK codes and no CN codes becomes [US, HK]. Codes are
        // formatted as in getLatestSearches.
        ArrayList<String> portfolioOrder = AppSettingsStore.loadGroupMyPortfolioSequence(getBaseContext());
        Intent hkPortfolioIntent = AppSettingsStore.loadGroupedMyPortfolioHk(getBaseContext());
        Intent cnPortfolioIntent = AppSettingsStore.loadGroupedMyPortfolioCn(getBaseContext());
        Intent usPortfolioIntent = AppSettingsStore.loadGroupedMyPortfolioUs(getBaseContext());
        ArrayList<Integer> hkSymbolCodes = new ArrayList<>(hkPortfolioIntent.getIntegerArrayListExtra("my_portfolio_list"));
        ArrayList<Integer> cnSymbolCodes = new ArrayList<>(cnPortfolioIntent.getIntegerArrayListExtra("my_portfolio_list"));
        ArrayList<String> usSymbolCodes = new ArrayList<>(usPortfolioIntent.getStringArrayListExtra("my_portfolio_list"));

        if (hkSymbolCodes.size() > 0 && !portfolioOrder.contains("HK") && !portfolioOrder.contains("hk")) {
            portfolioOrder.add("HK");
        }
        if (cnSymbolCodes.size() > 0 && !portfolioOrder.contains("CN") && !portfolioOrder.contains("cn")) {
            portfolioOrder.add("CN");
        }
        if (usSymbolCodes.size() > 0 && !portfolioOrder.contains("US") && !portfolioOrder.contains("us")) {
            portfolioOrder.add("US");
        }

        ArrayList<String> sortedSymbolCodes = new ArrayList<>();
        for (String marketCode : portfolioOrder) {

            if (marketCode.equalsIgnoreCase("HK") && !hkSymbolCodes.isEmpty()) {
                for (Integer symbolCode : hkSymbolCodes) {
                    String formattedCode = Util.formatNumberNoGrouping(Math.abs(symbolCode), 5, false);
                    sortedSymbolCodes.add(formattedCode);
                }
            }
            if (marketCode.equalsIgnoreCase("CN") && !cnSymbolCodes.isEmpty()) {
                for (Integer symbolCode : cnSymbolCodes) {
                    String formattedCode = Util.formatNumberNoGrouping(Math.abs(symbolCode), 6, false);
                    sortedSymbolCodes.add(formattedCode);
                }
            }
            if (marketCode.equalsIgnoreCase("US") && !usSymbolCodes.isEmpty()) {
                for (String symbolCode : usSymbolCodes) {
                    sortedSymbolCodes.add(symbolCode);
                }
            }
        }
        return sortedSymbolCodes;
    }

    public ArrayList<Portfolio> getShPortfolio() {
        ArrayList<Portfolio> result = AppSettingsStore.loadMyPortfolioSh(this);
        // A null or empty result becomes a new empty list. It is also written into appSettings
        // under "my_portfolio_sh" so later readers of the intent see it.
        if (result == null || result.size() == 0) {
            result = new ArrayList<>();
        }
        appSettings.putParcelableArrayListExtra("my_portfolio_sh", result);
        return result;
    }

    public ArrayList<Portfolio> getUsPortfolio() {
        // Same rule as getShPortfolio for the US list.
        ArrayList<Portfolio> result = AppSettingsStore.loadMyPortfolioUs(this);
        if (result == null || result.size() == 0) {
            result = new ArrayList<>();
        }
        appSettings.putParcelableArrayListExtra("my_portfolio_us", result);
        return result;
    }

	public ArrayList<Portfolio> loadPortfolio() {
		// Same rule for the HK list, stored under "my_portfolio".
		ArrayList<Portfolio> data = AppSettingsStore.loadMyPortfolioHk(this);
		if (data == null || data.size() == 0) {
			data = new ArrayList<Portfolio>();
		}
		appSettings.putParcelableArrayListExtra("my_portfolio", data);
		return data;
	}

	@Deprecated
	public ArrayList<Portfolio> loadPortfolioForDevice(String deviceId, TaskCallback callback) {
		// The HK list is stored as read, even null. When it is empty and a device id is given, a
		// 196 request asks the server for it and the reply goes to callback; this call itself
		// returns an empty list.
		ArrayList<Portfolio> data = AppSettingsStore.loadMyPortfolioHk(this);

		appSettings.putParcelableArrayListExtra("my_portfolio", data);

		if (data == null || data.size() == 0) {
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
    private NumpadDialog numpadDialog;
    private PopupWindowCenter centerPopup;
    
    /**
     * The centre popup is created once and reused; its content and title are replaced, then it is
     * shown under its class-name tag.
     */
    public void showPopupDialog(final String title, final View container) {
        if (centerPopup == null) {
            centerPopup = new PopupWindowCenter();
        }
        centerPopup.setContentView(container);
        centerPopup.setTitle(title);
        centerPopup.show(getSupportFragmentManager(), PopupWindowCenter.class.getCanonicalName());
    }
    private PopupWindowWithControl controlPopup;
    private ForceUpgradeDialog forceUpgradeDialog;

    /**
     * Title and content are updated even while the dialog is already added; then the method
     * returns without showing it a second time.
     */
    public void showPopupDialog2(String title, View contentView) {
        if (controlPopup == null) {
            controlPopup = new PopupWindowWithControl();
        }
        controlPopup.setTitle(title);
        controlPopup.setContentView(contentView);
        if (controlPopup.isAdded()) {
            return;
        }
        controlPopup.show(getSupportFragmentManager(), PopupWindowWithControl.class.getCanonicalName());
    }

    public void showForceUpgradeDialog(boolean hasCloseButton, ForceUpgradeDialog.ForceUpgradeListener listener) {
        // The dialog is reused; its listener and close button are set before every show.
        if (forceUpgradeDialog == null) {
            forceUpgradeDialog = new ForceUpgradeDialog();
        }

        forceUpgradeDialog.setListener(listener);
        forceUpgradeDialog.setCloseButtonVisible(hasCloseButton);
        forceUpgradeDialog.show(getSupportFragmentManager(), "ForceUpgradeErrorDialog");
    }
	private app.dialog2.NumberInputDialog numberInputDialog2;
    private SimpleStockInputDialog simpleStockInputDialog;

    public int getNumpadHeight() {
        // 0 until the numpad dialog has been created by showNumpadDialog or found again in
        // onResume.
        return numpadDialog == null ? 0 : numpadDialog.getKeypadHeight(this);
    }

	public void showNumberInputDialog(TextView textView, app.dialog2.NumberInputDialog.NumberInputListener listener, boolean quantity) {
		// Parameter names differ from what they set: here quantity becomes showDot, and the search
		// bar is off with an empty hint.
		showNumberInputDialog(textView, listener, quantity, false, "");
	}

	public void showNumberInputDialog(TextView textView, app.dialog2.NumberInputDialog.NumberInputListener listener, boolean deposit, boolean isPercent, String limit) {
		// deposit becomes showDot, isPercent the search bar and limit the hint; restrictDecimal is
		// off.
		showNumberInputDialog(textView, listener, deposit, isPercent, limit, false);

	}

	public void showNumberInputDialog(TextView textView, app.dialog2.NumberInputDialog.NumberInputListener listener, boolean showDot, boolean showSearchBar, String hint, boolean restrictDecimal) {
		// The dialog instance is reused; while it is added a second call returns without changing
		// it.
		if (this.numberInputDialog2 == null) {
			this.numberInputDialog2 = new app.dialog2.NumberInputDialog();
		}

		if (this.numberInputDialog2.isAdded()) return;

		this.numberInputDialog2.setResultView(textView);
		this.numberInputDialog2.setListener(listener);
		this.numberInputDialog2.setShowDot(showDot);
		this.numberInputDialog2.setShowSearchBar(showSearchBar);
		this.numberInputDialog2.setSearchHint(hint);
		this.numberInputDialog2.setRestrictDecimal(restrictDecimal);
		this.numberInputDialog2.show(getSupportFragmentManager(), app.dialog2.NumberInputDialog.class.getCanonicalName());

	}

	/**
	 * Arguments map by position: deposit shows the dot key, isPercent the search bar, limit is the
	 * hint and flag the maximum number of digits.
	 */
	public void showNumpadDialog(TextView textView, NumpadDialog.NumpadListener listener, boolean deposit, boolean isPercent, String limit, int flag) {
		if (this.numpadDialog == null) {
			this.numpadDialog = new NumpadDialog();
		}

		if (this.numpadDialog.isAdded()) return;

		this.numpadDialog.setResultView(textView);
		this.numpadDialog.setListener(listener);
		this.numpadDialog.setShowDot(deposit);
		this.numpadDialog.setShowSearchBar(isPercent);
		this.numpadDialog.setHint(limit);
		this.numpadDialog.setMaxDigits(flag);
		this.numpadDialog.show(getSupportFragmentManager(), NumpadDialog.class.getCanonicalName());
	}
    private NumberInputDialog numberInputDialog;
    private NoticeHintsDialog navBar;
    private ImageNoticeDialog imageNoticeDialog;

    public void showListPopupByRes(int titleRes, ArrayList<String> names, AdapterView.OnItemClickListener listener,
            int selectedIndex) {
        // Resolves the title string and forwards.
        showListPopup(getString(titleRes), names, listener, selectedIndex);
    }
    
    public void showListPopup(final String title, final ArrayList<String> names,
            final AdapterView.OnItemClickListener listener, int selectedIndex) {
        if (listPopupContent == null) {
            listPopupContent = LayoutInflater.from(this)
                    .inflate(R.layout.popup_content_list_view, null, false);
        }
        popupListView = (ListView) listPopupContent.findViewById(R.id.list_view);

        if (nameList == null || secondaryPopupAdapter == null) {
            nameList = new ArrayList<>();
            secondaryPopupAdapter = new PopupListAdapter(this, nameList);
            popupListView.setAdapter(secondaryPopupAdapter);
        }
        popupListView.setOnItemClickListener(listener);
        nameList.clear();
        nameList.addAll(names);
        secondaryPopupAdapter.setSelectedIndex(selectedIndex);
        secondaryPopupAdapter.notifyDataSetChanged();
        showPopupDialog(title, listPopupContent);
    }
    private NoticeHintsDialog noticeHintsDialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        refreshPopupDialog();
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

    public void refreshPopupDialog() {
        if (centerPopup != null && centerPopup.isAdded()) {
            centerPopup.refresh();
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
    private StockInputDialogFragment stockInputDialogFragment;

    private StockInputDialog stockInputDialog;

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
        if (listPopupContent != null) {
            listPopupContent = null;
        }
        if (upperPopup != null) {
            upperPopup = null;
        }
        if (stockInputDialog != null) {
            stockInputDialog = null;
        }
        if (stockInputDialogFragment != null) {
            stockInputDialogFragment = null;
        }
        if (quickActionPopup != null) {
            quickActionPopup = null;
        }
        if (titledPopupWindow != null) {
            titledPopupWindow = null;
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

        if (numberInputDialog == null) {
            numberInputDialog = new NumberInputDialog();
        }

        if (numberInputDialog.isAdded())
            return;


        numberInputDialog.setTargetView(mTargetBtn);
        numberInputDialog.setListener(listener);
        numberInputDialog.setDotVisible(dotOnly);
        numberInputDialog.setSearchBarVisible(isSearchBar);
        numberInputDialog.setDescription(description);
        numberInputDialog.setDecimalRestricted(isDecimal);

        numberInputDialog.show(getSupportFragmentManager(), NumberInputDialog.class.getCanonicalName());
    }

    /** Closes the list popup that showListPopup opened. */
    public void dismissListDialog() {
        if (centerPopup != null && centerPopup.isAdded()) {
            centerPopup.dismiss();
        }
    }

    public ChangePasswordAlertDialog changePasswordAlertDialog;

    public void showChangePasswordAlert(ChangePasswordAlertDialog.ChangePasswordAlertListener listener) {
        if (changePasswordAlertDialog == null) {
            changePasswordAlertDialog = new ChangePasswordAlertDialog();
        }
        changePasswordAlertDialog.setListener(listener);
        changePasswordAlertDialog.show(getSupportFragmentManager(), "ChangePasswordAlertDialog");
    }

    /**
     * create a new fragment for switching menu
     */
    // A page without a case here opens home (62), as the default does. MainActivity.2.java holds
    // a longer version of this member.
    private Fragment createFragment(int pageId) {
        // Page ids 64, 65, 70 and 75 all build StockChartFragment below. The "from_page" value written
        // here is the only thing this method sets differently for them.
        Util.logMessage("MainActivity", "onCreateFragment");
        switch (pageId) {
            case 64:
                chartSettings.putExtra("from_page", 63);
                break;
            case 65:
                chartSettings.putExtra("from_page", 3);
                break;
            case 8:
                if (chartSettings.getIntExtra("from_page", 0) != 19)
                    chartSettings.putExtra("from_page", 0);
                break;
            case 70:
                chartSettings.putExtra("from_page", 15);
                break;
            case 75:
                chartSettings.putExtra("from_page", 73);
                break;
        }

        BaseFragment fragment = null;
        switch (pageId) {
            case 3:
                fragment = new app.fragment.ForexFragment();
                break;
            case 4:
                fragment = new app.fragment.CommoditiesFragment();
                break;
            case 5:
            case 81:
                fragment = new app.fragment.NewsMenuFragment(pageId);
                break;
            case 6:
                fragment = new app.fragment.NewsHeadlineFragment();
                break;
            case 13:
                fragment = new app.fragment.AhQuoteFragment();
                break;
            case 14:
                fragment = new app.fragment.AdrFragment();
                break;
            case 19:
            case 79:
                fragment = new app.fragment.IndicesFragment(pageId);
                break;
            case 20:
                fragment = new app.fragment.CorporateEventFragment();
                break;
            case 21:
            case 92:
                fragment = new app.fragment.DividendHistoryFragment(pageId);
                break;
            case 24:
                fragment = new app.fragment.InvestmentAdviceFragment();
                break;
            case 27:
            case 28:
            case 30:
                fragment = new app.fragment.IpoListFragment(pageId);
                break;
            case 31:
                fragment = new app.fragment.SponsorPerformanceFragment();
                break;
            case 34:
            case 35:
                fragment = new app.fragment.FinancialArticleFragment(pageId);
                break;
            case 38:
                fragment = new app.fragment.ShortSellFragment();
                break;
            case 39:
                fragment = new app.fragment.UsDollarIndexFragment();
                break;
            case 54:
                fragment = new app.fragment.SettingFragment();
                break;
            case 56:
                fragment = new app.fragment.MarketOverviewFragment();
                break;
            case 23:
            case 29:
                fragment = new app.fragment.CalendarYearFragment();
                break;
            case 33:
                fragment = new com.valletro.mwinner.fragment.NewsContentFragment();
                break;
            case 36:
                fragment = new app.fragment.FinancialArticleContentFragment();
                break;
            case 40:
                fragment = new app.fragment.CalendarMonthFragment();
                break;
            case 49:
                fragment = new app.fragment.CalendarEventFragment();
                break;
            case 69:
                fragment = new app.fragment.CommentaryContentFragment();
                break;
            case 95:
                fragment = new app.fragment.PriceAlertFragment();
                break;
            case 0:
 {
                if (hasFullAccess()) {
                    fragment = new app.fragment.TeletextFragment2();
                }
                Intent intent = launchIntent2;
                if (intent == null) {
                    fragment = new app.fragment.QuoteDetailFragment();
                } else if (intent.getIntExtra("access_level", 0) == 1) {
                    fragment = new app.order.DetailedQuoteFragment();
                } else if (launchIntent2.getIntExtra("access_level", 0) == 0) {
                    fragment = new app.fragment.QuoteDetailFragment();
                }
                break;
            }
            case 15:
                fragment = new app.fragment.UsQuoteFragment();
                break;
            case 22:
            case 82:
                fragment = new app.fragment.BasicFundamentalFragment(pageId);
                break;
            case 60:
                if (hasFullAccess()) {
                    fragment = new app.fragment.TeletextFragment2();
                } else {
                    fragment = new app.fragment.TeletextFragment();
                }
                break;
            case 72:
            case 84:
                fragment = new app.fragment.BasicQuoteFragment();
                break;
            case 73:
                if (hasSzAccess()) {
                    fragment = new app.fragment.DetailedQuoteFragment();
                } else {
                    fragment = new app.order.DetailedQuoteFragment();
                }
                break;
            case 108:
            case 109:
                fragment = new app.order.ChinaQuoteFragment();
                break;
            case 58:
                fragment = new app.fragment.StartFragment();
                break;
            case 8:
            case 64:
            case 65:
            case 70:
            case 75:
                fragment = new app.fragment.StockChartFragment();
                break;
            case 1: case 9: case 10: case 11: case 12: case 16: case 17: case 25: case 26:
            case 76: case 78: case 80: case 87: case 106: case 107:
                fragment = new app.fragment.WatchListFragment();
                break;
            case 112: fragment = new app.fragment.WatchListFragment2(); break;
            case 2: case 77:
                fragment = new app.fragment.MyPortfolioFragment(pageId);
                break;
            case 100: fragment = new app.fragment.MyPortfolioFragment2(); break;
            case 113: case 114: fragment = new app.watchlist2.WatchlistEditFragment(); break;
            case 115: case 116: fragment = new app.watchlist.WatchlistFragment(); break;
            case 18: fragment = new app.fragment.StockSearchFragment(); break;
            case 42: fragment = new app.fragment.PortfolioFragment(); break;
            case 43: fragment = new app.fragment.PortfolioNameFragment(); break;
            case 44: fragment = new app.fragment.PortfolioStockFragment(); break;
            case 45: fragment = new app.fragment.PortfolioDetailsFragment(); break;
            case 46: fragment = new app.fragment.EditPortfolioFragment(); break;
            case 47: fragment = new app.fragment.AddPortfolioStockFragment(); break;
            case 63:
                fragment = new app.fragment.BmpFuturesFragment();
                break;
            case 66:
                if (hasShAccess()) {
                    fragment = new app.fragment.RealTimeFutureFragment();
                } else {
                    fragment = new app.fragment.RtFutureDemoFragment();
                }
                break;
            case 67:
                fragment = new app.fragment.FutureLatestSearchFragment();
                break;
            case 68:
                fragment = new app.fragment.CommentaryFragment();
                break;
            case 83:
            case 86:
                fragment = new app.fragment.TradableAhFragment(pageId);
                break;
            case 93:
                fragment = new app.fragment.CurrencyConverterFragment();
                break;
            case 94:
                fragment = new app.fragment.HkdQuoteFragment();
                break;
            case 96:
                fragment = new app.fragment.PriceAlertLandingFragment();
                break;
            case 97:
                fragment = new app.fragment.PriceAlertFacebookLikeFragment();
                break;
            case 98:
                fragment = new app.fragment.EventResultFragment();
                break;
            case 32:
                fragment = new app.fragment.TradeListFragment();
                break;
            case 51:
                fragment = new app.fragment.LoginFragment();
                break;
            case 55:
                fragment = new app.fragment.CrazyAdFragment();
                break;
            case 57: case 85: case 88: case 89: case 90: case 103: case 111: case 117: case 120: case 131:
                fragment = new app.fragment.WebFragment(pageId);
                break;
            case 59:
                fragment = new app.fragment.AccountActivationFragment();
                break;
            case 71:
                fragment = new app.fragment.DynamicPageFragment();
                break;
            case 91:
                fragment = new app.fragment.NoticeBoxFragment();
                break;
            case 99:
                fragment = new app.fragment.LoginResultFragment();
                break;
            case 101:
                fragment = new app.fragment.MenuEditFragment();
                break;
            case 102:
                fragment = new app.fragment.AACloudFragment();
                break;
            case 104:
                fragment = new app.order.ResearchFragment();
                break;
            case 105:
                fragment = new app.order.ResearchListFragment();
                break;
            case 501:
                fragment = new app.order.OrderStatusFragment();
                break;
            case 502:
                fragment = new app.order.OrderDetailsFragment();
                break;
            case 503:
                fragment = new app.order.OrderEntryFragment();
                break;
            case 505:
                fragment = new app.order.AccountInfoFragment();
                break;
            case 507:
                fragment = new app.order.OrderHistoryFragment();
                break;
            case 508:
                fragment = new app.order.PersonalInfoFragment();
                break;
            case 509:
                fragment = new app.order.UpcomingIpoFragment();
                break;
            case 510:
                fragment = new app.order.EipoApplyFragment();
                break;
            case 511:
                fragment = new app.order.EStatementFragment();
                break;
            case 514:
                fragment = new app.order.CashInOutFragment();
                break;
            case 516:
                fragment = new app.order.MyPortfolioFragment();
                break;
            case 517:
                fragment = new app.order.IpoApplicationHistoryFragment();
                break;
            case 518:
                fragment = new app.order.IpoApplicationHistoryDetailsFragment();
                break;
            case 519:
                fragment = new app.order.WithdrawalFragment();
                break;
            case 520:
                fragment = new app.order.StockFlowFragment();
                break;
            case 522:
            case 523:
            case 525:
                fragment = new app.order.FundInOutFragment(pageId);
                break;
            case 524:
                fragment = new app.order.GreyMarketFragment();
                break;
            default:
                // any other page id opens page 62
                fragment = new HomeFragment();
                pageId = 62;
                break;
        }

        // these pages are not kept in the fragment cache
        if (pageId != 51 && pageId != 85 && pageId != 99 && pageId != 103 && pageId != 111 && pageId != 117
                && pageId != 120 && pageId != 131 && pageId != 88 && pageId != 89) {

            switch (pageId) {
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                    break;
                default:
                    while (pageStack.size() >= 20) {
                        int temp = pageStack.remove(0);
                        Util.logMessage("MainActivity", "DELETE FRAGMENT TEMP: " + temp);
                        fragmentCache.delete(temp);
                    }

                    pageStack.add(pageId);
                    fragmentCache.put(pageId, fragment);
            }
        }

        if (pageId == 62) {
            bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            contentView.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        } else if (pageId != 108 && pageId != 109) {
            if (pageId > 500 || (pageId == 0 && hasFullAccess())) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 8 || pageId == 54) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 57) {
                // Page 57 and its sibling ids 111, 117, 120 and 131 use no top margin. The other
                // WebFragment ids fall through to the default branch.
                savedTopMargin = 0;
            } else if (pageId == 70 || pageId == 75) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 111 || pageId == 120 || pageId == 131 || pageId == 117) {
                savedTopMargin = 0;
            } else if (pageId == 118) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height)
                        + getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.index_bar_disclaimer_bar_height);
            }
            // In landscape the body reaches the bottom edge. Every other orientation keeps the
            // body_margin_bottom gap.
            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                bodyMarginBottom = 0;
            } else {
                bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            }
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        } else {
            savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = 0;
            bodyView.setLayoutParams(params);
        }

        return fragment;
    }

    @Override
    // Unlike the version in MainActivity.9.java, this one makes no service check (ServiceChecker,
    // handleServiceError).
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
                getString(R.string.is_tablet).equals("false") || getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            isWideScreen = false;
        } else {
            isWideScreen = true;
            shortcutCount = 5;
        }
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
        int storedVersionCode = appSettings.getIntExtra("app_version_code", 0);
        // versionCode holds the installed version code, or stays -1 if the package lookup failed. Any
        // mismatch with the stored code, which defaults to 0, resets the listed settings and saves
        // each one.
        if (versionCode != storedVersionCode) {
            Util.logMessage("MainActivity", "reset");
            appSettings.putExtra("app_version_code", versionCode);
            AppSettingsStore.saveAppVersionCode(this, appSettings);
            appSettings.putExtra("last_access_page", -1);
            AppSettingsStore.saveLastAccessPage(this, appSettings);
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

        Util.signMultiplier = appSettings.getIntExtra("up_down_color", 0) == 0 ? 1 : -1;
        Util.themeIndex = appSettings.getIntExtra("theme", 0);
        Util.fontSize = appSettings.getIntExtra("font_size", 2);
        Util.setAppLanguage(this, appSettings.getIntExtra("language", 2));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            int value = appSettings.getIntExtra("user_gender", 0);
            Document doc = Util.loadXmlFile("pref");

            if (doc == null) {
                Util.saveXmlFile("pref", Util.setXmlValue(doc, "gender", "" + value));
            }
        }

        setContentView(R.layout.activity_main);
        AppConfig.decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        contentView = findViewById(R.id.container_header);
        overlayView = findViewById(R.id.container_menu);
        bodyView = findViewById(R.id.container_body);
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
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
        registerReceiver(alertReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        if (awaitingAlertSetup) {
            awaitingAlertSetup = false;
            com.google.android.gcm.GCMRegistrar.register(this);
        }

        StrictMode
                .setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());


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
            if (brokerageStore == null || brokerageStore.isEmpty()) {
                fetchBrokerageJson();
            } else {
                if (brokerageStoreDate != 0L) {
                    Calendar todayCalendar = Calendar.getInstance();
                    Calendar lastSaveDateCalendar = Calendar.getInstance();
                    lastSaveDateCalendar.setTimeInMillis(brokerageStoreDate);

                    int yearDiff = todayCalendar.get(Calendar.YEAR) - lastSaveDateCalendar.get(Calendar.YEAR);
                    int dayOfYearDiff = todayCalendar.get(Calendar.DAY_OF_YEAR) - lastSaveDateCalendar.get(Calendar.DAY_OF_YEAR);
                    int diff = (yearDiff * 365) + dayOfYearDiff;

                    if (diff > 0) {
                        fetchBrokerageJson();
                    }
                } else if (brokerageStoreDate == 0L) {
                    fetchBrokerageJson();
                }
            }

            ArrayList<Integer> stack = appSettings.getIntegerArrayListExtra("page_stack");
            if (stack.size() >= 1) {
                stack = new ArrayList<Integer>();
                stack.add(62);
                appSettings.putExtra("page_stack", stack);
            }
            if (stack.size() == 1 && stack.get(0) == 62) {
                int i = appSettings.getIntExtra("last_access_page", -1);
                if (i != -1) {
                    stack.add(0, i);
                    appSettings.putExtra("page_stack", stack);
                }
            }
            AppSettingsStore.savePageStack(this, appSettings);

            Fragment fragment = createFragment(58);
            if (savedInstanceState != null) {
                fragment.setArguments(savedInstanceState);
            }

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
    }

    public void dispatchEvent(int eventId) {
        Util.logMessage("MainActivity", "dispatchEvent" + eventId);
        // Event 19 also starts a fetch while resumedFromSleep is set or the calendar has not loaded.
        // The event still goes to the fragments afterwards.
        if (eventId == 19) {
            Util.logMessage("MainActivity", "requestCalendarSpecialDate: " +
                    (resumedFromSleep || !calendarLoaded));
            if (resumedFromSleep || !calendarLoaded) {
                fetchData();
            }
        }
        dispatchToFragments(eventId, null);
    }

    /**
     * Without a streaming licence the title bar shows the delayed indices: the activity has its
     * title bar fetch them (quality 2) at once.
     */
    public void refreshQuotes() {
        headerFragment.refreshQuotes();
    }
    private TitleBarFragment headerFragment;
    private HomeMenuFragment menuFragment;

    private Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run starts a new LoginCheckTask with the single argument 0.
            FileUtils.execute(new LoginCheckTask(), new Integer[]{0});
        }
    };

    public void selectMenuItem(int pageId) {
        menuFragment.updateSelectedItem(pageId);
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
        imageNoticeDialog.setCancelable(false);

        if (imageNoticeDialog.getDialog() == null || !imageNoticeDialog.getDialog().isShowing()) {
            imageNoticeDialog.show(getSupportFragmentManager(), "ImageNoticeDialog");
        }
    }

    @Deprecated
    public void savePortfolioUnsorted(String title, ArrayList<Portfolio> list, TaskCallback callback, Integer... integers) {
        savePortfolio(title, list, callback, false, integers);
    }

    @Override
    public void onCancel() {}

    @Override
    public void onAnimationStart(Animation animation) {
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        if (menuFragment != null) {
            Util.logMessage("MainActivity", "animation end: " + bottomBarHidden);
            if (bottomBarHidden) {
                menuFragment.setMenuVisibility(View.GONE);
            } else {
                menuFragment.setMenuVisibility(View.VISIBLE);
            }
        }
    }

    public void showDisclaimer() {
        Bundle data = new Bundle();
        int language = appSettings.getIntExtra("language", 0);
        switch (language) {
            case 0:
                data.putString("message", AppConfig.activeConfig + "/CMSHK_Disclaimer_EN.html");
                break;
            case 1:
                data.putString("message", AppConfig.activeConfig + "/CMSHK_Disclaimer_SC.html");
                break;
            case 2:
                data.putString("message", AppConfig.activeConfig + "/CMSHK_Disclaimer_TC.html");
                break;
        }
        data.putString("main_title", getString(R.string.setting_disclaimer));
        data.putBoolean("flag", false);
        data.putBoolean("disclaimer", true);
        openPageWithBundle(57, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 12345) {
        	facebookHelper.authorizeCallback(requestCode, resultCode, data);
        } else {
            Util.logMessage("MainActivity", "requestCode:" + requestCode);
            Util.setAppLanguage(getBaseContext(), appSettings.getIntExtra("language", 2));
            lastActiveTime = System.currentTimeMillis();
            if (data != null && data.getIntExtra("symbol", 0) != 0) {
                appSettings.addLatestSearch(data.getIntExtra("symbol", 0));
                appSettings.putExtra("last_quote", data.getIntExtra("symbol", 0));
                chartSettings = AppSettingsStore.loadChartSettings(this);
                openPage(0);
            }
        }
    }
    
    public void sendPortfolio(ArrayList<Portfolio> portfolio) {
        if (portfolio == null || portfolio.size() == 0) {
            return;
        }
    	appSettings.putParcelableArrayListExtra("my_portfolio", portfolio);
        AppSettingsStore.saveMyPortfolio(this, appSettings);
    }
    private PriceAlertSettingDialog alertFragment;

    private AlertReceiver alertMessageReceiver = null;

    public void attachSpreads(MarketStatusIntent statusIntent, TaskCallback callback) {
        // If the spread has loaded, attach the bid/ask spread to status intent
        if (SpreadManager.getInstance().isLoaded()) {
            double bidSpread = SpreadManager.getInstance().getSpreadByTick(true, statusIntent.getIntExtra("code", 0), statusIntent.getFloatExtra("bid", 0));
            double askSpread = SpreadManager.getInstance().getSpreadByTick(false, statusIntent.getIntExtra("code", 0), statusIntent.getFloatExtra("ask", 0));

            statusIntent.putExtra("bid_spread", Double.valueOf(bidSpread).floatValue());
            statusIntent.putExtra("ask_spread", Double.valueOf(askSpread).floatValue());
        } else {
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

                    ArrayList<MarketStatusIntent> body = new ArrayList<>();
                    body.add(statusIntent);

                    double bidSpread = SpreadManager.getInstance().getSpreadByTick(true, statusIntent.getIntExtra("code", 0), statusIntent.getFloatExtra("bid", 0));
                    double askSpread = SpreadManager.getInstance().getSpreadByTick(false, statusIntent.getIntExtra("code", 0), statusIntent.getFloatExtra("ask", 0));

                    statusIntent.putExtra("bid_spread", Double.valueOf(bidSpread).floatValue());
                    statusIntent.putExtra("ask_spread", Double.valueOf(askSpread).floatValue());

                    response.putParcelableArrayListExtra("body", body);

                    if (callback != null) {
                        callback.onResponse(response);
                    }
                }
            });
            SpreadManager.getInstance().ensureLoaded();
        }
    }

    public void sendAlertSettings(AlertSettings settings) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setParts(148, 0);
        request.putExtra("device_token", pushToken);
        request.putExtra("device_id", appSettings.getStringExtra("aa_device_id"));
        request.putExtra("app_version", appVersion);
        request.putExtra("dividend_alert", settings.getStringExtra("dividend_alert"));
        request.putExtra("ipo_start_alert", settings.getStringExtra("ipo_start_alert"));
        request.putExtra("ipo_announce_alert", settings.getStringExtra("ipo_announce_alert"));
        request.putExtra("ipo_listing_alert", settings.getStringExtra("ipo_listing_alert"));
        request.putExtra("hkex_event", settings.getStringExtra("hkex_event"));
        request.putExtra("breaking_news", settings.getStringExtra("breaking_news_alert"));
        request.putExtra("language", appSettings.getIntExtra("language", 0));

        sendRequest(request, this);
    }

    public void setEditVisibility(int visibility) {
        headerFragment.setEditVisibility(visibility);
    }

    public void setActiveTitle(CharSequence msg) {
        headerFragment.setActiveTitle(msg);
    }

    public void setEditTitle(CharSequence msg) {
        headerFragment.setEditTitle(msg);
    }

    /**
     * Header listener
     */
    public void setTitleTextRes(int textId) {
        headerFragment.setTitleTextRes(textId);
    }

    public void setLayoutTitleVisibility(int visibility) {
        headerFragment.setLayoutTitleVisibility(visibility);
    }

    public void showDuplicateLoginDialog() {
        if (alertDialog2 != null) {
            alertDialog2.dismiss();
        }
        String message = getString(com.valletro.cms.R.string.cms_duplicate_login);
        alertDialog2 = Util.buildOneButtonDialog(this,
                message,
                getString(com.valletro.cms.R.string.confirm), null);
        alertDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                NetUtil.cookies.clear();
                appSettings.putExtra("password", "");
                AppSettingsStore.savePassword(MainActivity.this, appSettings);
                appSettings.putExtra("is_login", false);
                AppSettingsStore.saveIsLogin(MainActivity.this, appSettings);
                appSettings.putExtra("temp_price_alert_treat_as_free_user", false);
                appSettings.putExtra("temp_price_alert_diff_user_login", false);
                setLoginIntent(null);
                resetAllFragments();
            }
        });
        alertDialog2.show();
    }

    public void showMarketOverviewPopup() {
        if (Util.themeIndex == -1 || appSettings.getIntExtra("user_gender", -1) == -1) {
            return;
        }
        int status = appSettings.getIntExtra("market_overview_pop_up", 1);
        switch (status) {
            case 2:
                handleFullScreenRequest(56, null, com.valletro.cms.R.id.container_market_overview);
                break;
            case 1:
                // The appInfo dereference relies on callers having checked it; onResume does so
                // before calling.
                if (appInfo.getBooleanExtra("is_hk_market_trading_time", false)) {
                    Util.logMessage("showMarketOverview", "morning:" + appSettings.getStringExtra("market_overview_pop_up_morning_date"));
                    Util.logMessage("showMarketOverview", "afternoon:" + appSettings.getStringExtra("market_overview_pop_up_afternoon_date"));
                    SimpleDateFormat currDate = new SimpleDateFormat("yyyyMMdd");
                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(Util.currentTimeWithOffset());
                    String todayDate = currDate.format(now.getTime());
                    Util.logMessage("showMarketOverview", "today:" + todayDate);
                    int timeValue = now.get(Calendar.AM_PM);
                    if (timeValue == Calendar.AM) {
                        Util.logMessage("showMarketOverview", "AM");
                        if (todayDate.compareTo(appSettings.getStringExtra("market_overview_pop_up_morning_date")) > 0) {
                            Util.logMessage("showMarketOverview", "AM pop up");
                            appSettings.putExtra("market_overview_pop_up_morning_date", todayDate);
                            AppSettingsStore.saveMarketOverviewMorningDate(this, appSettings);
                            handleFullScreenRequest(56, null, com.valletro.cms.R.id.container_market_overview);
                        } else {
                            if (appInfo != null) {
                                showNoticeBox();
                            }
                        }
                    } else {
                        Util.logMessage("showMarketOverview", "PM");
                        if (todayDate.compareTo(appSettings.getStringExtra("market_overview_pop_up_afternoon_date")) > 0) {
                            Util.logMessage("showMarketOverview", "PM pop up");
                            appSettings.putExtra("market_overview_pop_up_afternoon_date", todayDate);
                            AppSettingsStore.saveMarketOverviewAfternoonDate(this, appSettings);
                            handleFullScreenRequest(56, null, com.valletro.cms.R.id.container_market_overview);
                        } else {
                            if (appInfo != null) {
                                showNoticeBox();
                            }
                        }
                    }
                } else {
                    if (appInfo != null) {
                        showNoticeBox();
                    }
                }

                break;
            case 0:
                if (appInfo != null) {
                    showNoticeBox();
                }
                break;

        }
    }

    public void setTitleTextChecked(int textId, boolean showTitle) {
        headerFragment.setTitleTextChecked(textId, showTitle);
    }

    public void showNoticeBox() {
        if (appInfo != null && appInfo.getStringExtra("latest_notice_box_msg_id") != null) {
            if (!appInfo.getStringExtra("latest_notice_box_msg_id").equals(appSettings.getStringExtra("latest_read_notice_box_id"))) {
                handleFullScreenRequest(91, null, com.valletro.cms.R.id.container_notice_box);
            }
        }
    }

    @Override
    public boolean canRequest(PairedFlagIntent request) {
        switch (request.getHighPart()) {
            case 4:
            case 48:
            case 144:
            case 148:
            case 152:
            case 256:
            case 264:
            case 360:
            case 364:
            case 368:
            case 372:
            case 416:
            case 432:
            case 436:
            case 440:
                return true;
            case 232:
                return callbackTarget != null && callbackTarget.canRequest(request);
            default:
                return false;
        }
    }


    public void setLeftText(int textId) {
        headerFragment.setLeftText(textId);
    }

    public void openPriceAlertPage() {
        if (Util.themeIndex != -1 && appSettings.getIntExtra("user_gender", -1) != -1) {
            handleFullScreenRequest(97, null, com.valletro.cms.R.id.container_price_alert);
        }
    }

    public void showSurfaceFragment(int pageId) {
        Fragment fragment = createFragment(pageId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(com.valletro.cms.R.id.container_surface, fragment, fragment.getClass().getCanonicalName());
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void setLeftTextColor(int color) {
        headerFragment.setLeftTextColor(color);
    }

    public void setRightText(int textId) {
        headerFragment.setRightText(textId);
    }

    public void resumeLanding() {
        if (getIntent().hasExtra("is_from_cocktail")) {
            getIntent().removeExtra("is_from_cocktail");
        }
        landingDone = true;
        Util.signMultiplier = appSettings.getIntExtra("up_down_color", 0) == 0 ? 1 : -1;
        try {
            BaseFragment landingFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_landing);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(landingFragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e){
            e.printStackTrace();
        }
        restoreFragmentsAndPage();
        clearAccessLevelIfLoggedOut();
    }

    public void setRightEnabled(boolean enabled) {
        headerFragment.setRightEnabled(enabled);
    }

    public void openMarketOverview(int pageId) {
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_market_overview);
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        openPage(pageId);
    }

    public void setRightTextColor(int color) {
        headerFragment.setRightTextColor(color);
    }

    final void requestLogin() {

        new Thread() {
            @Override
            public void run() {
                PlainIntentE intent = MainActivity.appSettings.getParcelableExtra("aa01");
                MainActivity.this.sendDeviceInfo(intent.getStringExtra("aa0"), intent.getStringExtra("aa6"));
            }
        }.start();
    }


    private void sendLoginRequest() {
        // If appSettings has no "aa01" parcelable, no request is sent and nothing else happens.
        PlainIntentE intent = appSettings.getParcelableExtra("aa01");
        if (intent != null) {
            PairedFlagIntent request = new PairedFlagIntent();
            request.setParts(432, 1);
            request.putExtra("action", 1);
            request.putExtra("acc_type", 1);
            request.putExtra("login_id", intent.getStringExtra("aa0"));
            request.putExtra("device_token", pushToken);
            sendRequest(request, this);
        }
    }
	final Runnable latestSearchUpload = new DeviceRegistrationTask(this);

    public void resetAndShowFragment(int page, Bundle bundle) {
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                .findFragmentById(com.valletro.cms.R.id.container_market_overview);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        openPageWithBundle(page, bundle);
    }

    public void selectTabIndex(int color) {
        headerFragment.setRightTextColor(color);
    }

    public void setRightVisibility(int visibility) {
        headerFragment.setRightVisibility(visibility);
    }

    public void showMessage(String title, String msg) {
        showMessageWithCallback(title, msg, false, null);
    }

    public String getDisplayedText() {
        return headerFragment.getDisplayedText();
    }

    public void showMessageWithCallback(String title, String msg, boolean autoDismission,
                                        CmsResultDialogFragment.CloseListener listener) {
        showMessageOnUiThread(title, msg, autoDismission, listener, "", 0);
    }

    public void requestAccountInfo() {
        final PlainIntentE intent = appSettings.getParcelableExtra("aa01");
        Request request = super.getRequestFactory().createRequest(hkidrRecordCallback);
        request.put(0, intent.getStringExtra("aa0"));
        request.put(2, AppUrls.languageCodes[appSettings.getIntExtra("language", 0)]);
        request.put(54, intent.getStringExtra("aa6"));
        super.sendRequest((short) 562, request);
    }

    /** The title bar's left button, which the list screens show and hide (edit). */
    public void setLeftVisibility(int visibility) {
        headerFragment.setLeftVisibility(visibility);
    }

    /** The title bar's data type button (the right one) and its background. */
    public void setDataTypeButtonIcon(int resId) {
        headerFragment.getView().findViewById(com.valletro.cms.R.id.button_shortcut_right).setBackgroundResource(resId);
    }

    public void setHeaderBackground(int resId) {
        headerFragment.getView().setBackgroundResource(resId);
    }

    /** The title bar's HK / A share / US latest search switch. */
    public void setSwitchMarketButtonVisibility(int visibility) {
        headerFragment.getView().findViewById(com.valletro.cms.R.id.layout_quote_change_mkt_container).setVisibility(visibility);
    }

    /** The title bar's back button, title (tapped to switch portfolio) and status label. */
    public void setBackButtonVisibility(int visibility) {
        headerFragment.getView().findViewById(com.valletro.cms.R.id.button_back).setVisibility(visibility);
    }

    public void setTitleClickable(boolean clickable) {
        headerFragment.getView().findViewById(com.valletro.cms.R.id.layout_title).setClickable(clickable);
    }

    public void setStatusLabelVisibility(int visibility) {
        headerFragment.getView().findViewById(com.valletro.cms.R.id.text_view_sub_title).setVisibility(visibility);
    }

    /** The arrow beside the tappable title, and the title bar's search button. */
    public void setTitleArrowVisibility(int visibility) {
        headerFragment.getView().findViewById(com.valletro.cms.R.id.image_view_title_arrow).setVisibility(visibility);
    }

    public void setSearchButtonVisibility(int visibility) {
        headerFragment.getView().findViewById(com.valletro.cms.R.id.button_search).setVisibility(visibility);
    }

    public void hideKeyboard() {
        headerFragment.hideKeyboard();
    }

    /** The push token the watchlist uploads send with the device id (436). */
    public String getDeviceToken() {
        return pushToken;
    }

    public void setShortcutVisibility(int visibility) {
        headerFragment.setShortcutVisibility(visibility);
    }

    public void showMessageOnUiThread(final String title, final String msg, final boolean autoDismission,
                                   final CmsResultDialogFragment.CloseListener listener, final String extra, final int logoutIndicator) {
        // The fingerprint login and registration flags are cleared before the message dialog is queued.
        fingerprintLogin = false;
        fingerprintRegistration = false;
        runOnUiThread(() -> showLoginError(title, msg, logoutIndicator, autoDismission, listener, extra));
    }

    public void showRightAndLeftButtons() {
        headerFragment.showRightAndLeftButtons();
    }

    public void setSubTitleRes(int resId) {
        headerFragment.setSubTitleRes(resId);
    }

    public void setSubTitle(CharSequence title) {
        headerFragment.setSubTitle(title);
    }

    public void scheduleLatestSearchUpload() {
        uiHandler.removeCallbacks(latestSearchUpload);
        uiHandler.postDelayed(latestSearchUpload, 60000L);
    }

    /**
     * bottomBarHidden records which state the bar is in. Showing restores bodyMarginBottom, and
     * hiding sets the margin to 0.
     */
    public void toggleBottomBar() {
        if (bottomBarHidden) {
            bottomBarHidden = false;
            Animation alphaAnim = AnimationUtils.loadAnimation(MainActivity.this, com.valletro.cms.R.anim.alpha_0_to_100);
            alphaAnim.setDuration(250L);
            alphaAnim.setAnimationListener(this);
            overlayView.startAnimation(alphaAnim);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            lp.bottomMargin = bodyMarginBottom;
            Util.logMessage("MainActivity", "bottomMargin: " + bodyMarginBottom);
            bodyView.setLayoutParams(lp);
        } else {
            bottomBarHidden = true;
            Animation alphaAnim = AnimationUtils.loadAnimation(MainActivity.this, com.valletro.cms.R.anim.alpha_0_to_100);
            alphaAnim.setDuration(250L);
            alphaAnim.setAnimationListener(this);
            overlayView.startAnimation(alphaAnim);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            lp.bottomMargin = 0;
            Util.logMessage("MainActivity", "bottomMargin: " + bodyMarginBottom);
            bodyView.setLayoutParams(lp);
        }
    }

    public void fetchCountDown() {
        ServerRequests.fetchConfig(new app.net.HttpClient.ResultCallback() {
            @Override
            public void onFailure(String url) {
                countDownMillis = 5000;//Init Count Down
                checkAppVersion();
            }

            @Override
            public void onResponse(String url, Object response) {
                String body = response.toString();
                try {
                    JSONObject json = new JSONObject(body);
                    countDownMillis = json.optInt("count_down_second");
                    // from seconds to ms
                    countDownMillis = countDownMillis * 1000;
                    Util.logInfo("MainActivity", "Get count down time: " + countDownMillis);
                } catch (Exception e) {
                    countDownMillis = 5000; // fall back to 5 seconds
                    Util.logMessage("MainActivity", e.getMessage());
                }
                // This is parsed separately so that a failure while loading IPO statuses cannot
                // overwrite the count-down already set. checkAppVersion runs on every outcome:
                // failure, unknown host and response.
                try {
                    JSONObject json = new JSONObject(body);
                    String ipoStatus = json.optString("ipoStatus");
                    IpoStatusCache.getInstance().loadStatuses(ipoStatus);
                } catch (Exception e) {
                    Util.logMessage("MainActivity", e.getMessage());
                }

                checkAppVersion();
            }

            @Override
            public void onHostUnknown() {
                countDownMillis = 5000; // Init Count Down
                checkAppVersion();
            }
        });
    }

    public void requestAppInfo() {
        PairedFlagIntent task = new PairedFlagIntent();
        task.setParts(152, 0);
        executeTask(task, this);
    }

    public void setTeletextChecked(boolean checked) {
        headerFragment.setTeletextChecked(checked);
    }

    public void scheduleIdleTimer() {
        // As with scheduleLatestSearchUpload, repeated calls restart the 1-second delay rather than stacking
        // runs.
        delayHandler.removeCallbacks(idleTimeoutChecker);
        delayHandler.postDelayed(idleTimeoutChecker, 1000L);
    }

    public void showThemeChangeScreen() {
        Fragment fragment = createFragment(58);
        Bundle bundle = new Bundle();
        bundle.putBoolean("change_theme", true);
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(com.valletro.cms.R.id.container_landing, fragment, fragment.getClass().getCanonicalName());
        transaction.commit();
        fragmentManager.executePendingTransactions();
    }

    public void setDescVisibility(int visibility) {
        headerFragment.setDescVisibility(visibility);
    }

    public void hideBottomBar() {
        if (!bottomBarHidden) {
            bottomBarHidden = true;
            Animation alphaAnim = AnimationUtils.loadAnimation(MainActivity.this, com.valletro.cms.R.anim.alpha_100_to_0);
            alphaAnim.setDuration(0L);
            alphaAnim.setAnimationListener(this);
            overlayView.startAnimation(alphaAnim);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            lp.bottomMargin = 0;
            bodyView.setLayoutParams(lp);
        }
    }

    public void sendDeviceInfo(String clientId, String sessionId) {
        Request request = super.getRequestFactory().createRequest(requestCallback);
        request.put(2, AppUrls.languageCodes[appSettings.getIntExtra("language", 0)]);
        request.put(54, sessionId);
        request.put(0, clientId);
        // Fields are joined with ":;", with an empty field between the product name and the
        // device. The layout is "Android <release>:;Android V<app
        // version>:;VALLETRO:;:;<manufacturer> - <model>:;".
        StringBuilder sb = new StringBuilder();
        sb.append("Android " + android.os.Build.VERSION.RELEASE);
        sb.append(":;");
        sb.append("Android V" + getAppVersion());
        sb.append(":;");
        sb.append("VALLETRO");
        sb.append(":;");
        sb.append(":;");
        sb.append(android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL);
        sb.append(":;");
        request.put(640, sb.toString());
        Util.logInfo("MainActivity", "Get builder info: " + sb.toString());
        super.sendRequestWithFlag((short) 555, request, false);
    }

    public void setNewsIndicatorText(String text) {
        headerFragment.setNewsIndicatorText(text);
    }

    public void loadNotices() {
        // Every outcome ends in requestAppInfo: no notices, parse or asset error, request
        // failure and unknown host. The next step therefore runs whether or not notices load. An
        // unset "language" extra falls back to index 0.
        ServerRequests.fetchPopupNotices(AppUrls.languageCodes[appSettings.getIntExtra("language", 0)],
            new app.net.HttpClient.ResultCallback() {
                private void parseNotices(String response) {

                    try {
                        org.json.JSONObject rootObj = new org.json.JSONObject(response);
                        final int count = rootObj.optInt("Count");
                        if (count == 0) {
                            requestAppInfo();
                            return;
                        }
                        JSONArray noticesArray = rootObj.getJSONArray("NoticesList");
                        StringBuilder noticesBuilder = new StringBuilder();
                        int i = 0;
                        while (i < noticesArray.length()) {
                            JSONObject noticesObj = noticesArray.optJSONObject(i);
                            String sTitle = getString(com.valletro.cms.R.string.cms_popup_notice);
                            noticesBuilder.append(String.format("<tr><td><p><b><u>%s</u></b></p>", sTitle + " #" + (i+1)));
                            noticesBuilder.append(String.format("<p><b>%s</b></p>", noticesObj.getString("Subject")));
                            noticesBuilder.append(noticesObj.getString("Content"));
                            noticesBuilder.append("</td></tr>");
                            noticesBuilder.append("<tr><td><br>" + "<hr>" + "</td></tr>");
                            i++;
                        }
                        String html = "";
                        AssetManager assetManager = getAssets();
                        String mLine;
                        StringBuilder builder = new StringBuilder();
                        try (BufferedReader reader1 = new BufferedReader(new InputStreamReader(assetManager.open("popup_notice.html")))) {
                            while ((mLine = reader1.readLine()) != null) {
                                builder.append(mLine);
                            }
                        }
                        html = builder.toString();
                        // The asset template holds "%@" where the notices go
                        noticeHtml = html.replace("%@", noticesBuilder.toString());
                        Util.logMessage("MainActivity", noticeHtml);
                        requestAppInfo();
                    } catch (final Exception e) {
                        Util.logMessage("MainActivity", e.getMessage());
                        requestAppInfo();
                    }
                }

                @Override
                public void onResponse(String url, Object response) {
                    final String body = response.toString();
                    runOnUiThread(() -> parseNotices(body));
                }

                @Override
                public void onFailure(String url) {
                    requestAppInfo();
                }

                @Override
                public void onHostUnknown() {
                    requestAppInfo();
                }
            });
    }

    public void setNewsIndicatorVisibility(int visibility) {
        headerFragment.setNewsIndicatorVisibility(visibility);
    }

    public void startWorker() {
        new Thread(() -> {
            MainActivity.this.initServices();
        }).start();
    }

    public void setHeaderTitle(String caption) {
        headerFragment.setTitleText(caption);
    }

    /**
     * Only cancels posts of latestSearchUpload that are still pending on uiHandler; one already running
     * is not stopped.
     */
    public void cancelLatestSearchUpload() {
        uiHandler.removeCallbacks(latestSearchUpload);
    }

    public void resetAllFragments() {
        resetFragments(true);
    }

    public void checkAppVersion() {
        ServerRequests.fetchMobileVersion(AppUrls.languageCodes[appSettings.getIntExtra("language", 0)], new VersionCheckCallback(this));
    }

    public void setHeaderVisible(boolean visible) {
        headerFragment.setTitleLayoutVisible(visible);
    }

    public void removeSurfaceFragment() {
        if (getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_surface) != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            if (getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_surface) != null) {
                trans.remove(getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_surface));
            }
            trans.commit();
        }
    }

    /**
     * Does nothing until landingDone is set, or while the activity is finishing. On logout,
     * each overlay container is cleared in its own transaction before the header, menu and body
     * are removed.
     */
    public void resetFragments(boolean logout) {
        if (!landingDone) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (logout) {
            BaseFragment fmt2 = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_landing);
            if (fmt2 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().beginTransaction();
                trans1.remove(fmt2);
                trans1.commit();
                getSupportFragmentManager().executePendingTransactions();
            }

            BaseFragment fmt3 = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_crazy_ad);
            if (fmt3 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().beginTransaction();
                trans1.remove(fmt3);
                trans1.commit();
                getSupportFragmentManager().executePendingTransactions();
            }

            BaseFragment fmt4 = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_surface);
            if (fmt4 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().beginTransaction();
                trans1.remove(fmt4);
                trans1.commit();
                getSupportFragmentManager().executePendingTransactions();
            }

            BaseFragment fmt5 = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_surface_2);
            if (fmt5 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().beginTransaction();
                trans1.remove(fmt5);
                trans1.commit();
                getSupportFragmentManager().executePendingTransactions();
            }

            BaseFragment fmt6 = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_login);
            if (fmt6 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().beginTransaction();
                trans1.remove(fmt6);
                trans1.commit();
                getSupportFragmentManager().executePendingTransactions();
            }

            BaseFragment fmt7 = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_login_msg);
            if (fmt7 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().beginTransaction();
                trans1.remove(fmt7);
                trans1.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
        }

        Fragment fmt = getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
        if (headerFragment.isAdded() || menuFragment.isAdded() || (fmt != null && fmt.isAdded())) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            if (headerFragment.isAdded())
                trans.remove(headerFragment);
            if (menuFragment.isAdded())
                trans.remove(menuFragment);
            if (fmt != null)
                trans.remove(fmt);
            trans.commit();

            // Re-add header and menu, then reopen the top page of the stack
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bottomBarHidden = false;
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    trans.add(com.valletro.cms.R.id.container_header, headerFragment, TitleBarFragment.class.getCanonicalName());
                    trans.add(com.valletro.cms.R.id.container_menu, menuFragment, HomeMenuFragment.class.getCanonicalName());
                    trans.commit();

                    int lastPage = MainActivity.appSettings.getIntegerArrayListExtra("page_stack")
                        .remove(0).intValue();
                    AccountInfo session = getUserSession();
                    switch (lastPage) {
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47: {
                            if (session == null) {
                                ArrayList<Integer> stack = new ArrayList<Integer>();
                                stack.add(62);
                                stack.add(0, 42);
                                appSettings.putExtra("page_stack", stack);
                                AppSettingsStore.savePageStack(MainActivity.this, appSettings);
                                lastPage = stack.remove(0).intValue();
                            }
                            break;
                        }
                        default: {
                            // ignore
                            break;
                        }
                    }
                    openPage(lastPage);
                }
            });
        }

    }

    public void loadImageNotice() {
        try {
            int lang = appSettings.getIntExtra("language", 0);
            String locale = "en_US";
            switch (lang) {
                case 1:
                    locale = "zh_CN";
                    break;
                case 2:
                    locale = "zh_TW";
                    break;
                default:
                    break;
            }
            String urlGot = "https://customer.broker.example/cis/rs/app/v1/brokerfnt/imagenotice?platform=mobile&locale=" + locale;
            Util.httpGetAsync(urlGot, new okhttp3.Callback() {

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    loadNotices();
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response responseString) {
                    try {
                        UploadResponse imageNoticeResp = new com.google.gson.GsonBuilder().create().fromJson(responseString.body().string(), UploadResponse.class);
                        if (imageNoticeResp != null) {
                            if (imageNoticeResp.successful.equalsIgnoreCase("true")) {
                                ArrayList<UploadResponse.OutputItem> notices = imageNoticeResp.output;
                                for (int i = 0; i < notices.size(); i++) {
                                    Util.logInfo("MainActivity", "imageNotice at index " + i + ":");
                                    PlainIntentH record = new PlainIntentH();
                                    record.putExtra("aa0", notices.get(i).imageNoticeId);
                                    record.putExtra("aa1", notices.get(i).dataUri);
                                    record.putExtra("aa2", notices.get(i).redirectUri);
                                    record.putExtra("aa3", notices.get(i).filename);
                                    record.putExtra("aa4", notices.get(i).order);
                                    imageNotices.add(record);
                                }
                            } else {
                                Util.logInfo("MainActivity", "PlainIntentH exception: " + imageNoticeResp.errors);
                            }
                        }
                    } catch (Exception e) {
                    	Util.logExceptionWithMessage("MainActivity", e);
                    }
                    loadNotices();
                }
            });

        } catch (Exception ex) {
            Util.logException(ex);
        }
    }

    @Override
    public void onComplete(Bundle values) {
        AppSettingsStore.saveAuthToken(this, this.facebookHelper.getAccessToken());
        AppSettingsStore.saveTimestamp(this, this.facebookHelper.getAccessExpires());

        BaseFragment surface = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_surface);

        if (facebookHelper.isSessionValid()) {
            publishShare();
        }
    }

    public void setZoomVisibility(int visibility) {
        headerFragment.setZoomVisibility(visibility);
    }

    @Override
    public void onFacebookError(com.facebook.android.FacebookError error) {
    }

    public void requestServerTime() {
        PairedFlagIntent intent = new PairedFlagIntent();
        intent.setParts(256, 0);
        sendRequest(intent, MainActivity.this);
    }

    @Override
    public void onError(com.facebook.android.DialogError exception) {

    }

    public void refreshMenu() {
        menuFragment.enableShortcuts();
    }

    public boolean isMarketOverviewShown() {
        if (getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_market_overview) != null) {
            return true;
        } else {
            return false;
        }
    }

    public void onCalendarReady() {
        Util.logMessage("MainActivity","triggleCalendarSpecialDateReadyEvent():" + calendarLoaded);
        if (calendarLoaded) {
            dispatchEvent(37);
        }
    }

    public void showPreviousPage() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.remove(getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body));
        trans.commit();
        openPage(appSettings.getIntegerArrayListExtra("page_stack").remove(0).intValue());
    }

    public void sendDeviceInfo() {
        PairedFlagIntent intent = new PairedFlagIntent();
        intent.setParts(268, 0);
        intent.putExtra("device_token", pushToken);
        intent.putExtra("device_id", appSettings.getStringExtra("aa_device_id"));
        intent.putExtra("member_id", launchIntent2.getStringExtra("member_id"));
        intent.putExtra("app_version", appVersion);
        intent.putExtra("language", appSettings.getIntExtra("language", 0));
        sendRequest(intent, MainActivity.this);
    }

    @Deprecated
    public void savePortfolio(String query, ArrayList<Portfolio> data, TaskCallback callback, boolean sort, Integer... loadType) {
        if (data != null && data.size() != 0) {
            appSettings.putParcelableArrayListExtra("my_portfolio", data);
            AppSettingsStore.saveMyPortfolio(this, appSettings);
        }
    }

    public void refreshMenuItems() {
        menuFragment.loadShortcuts();
    }
    private NotificationHelper notificationHelper;
    private BroadcastReceiver pushReceiver;

    private void restoreFragmentsAndPage() {
        headerFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentByTag(TitleBarFragment.class.getCanonicalName());
        menuFragment = (HomeMenuFragment) getSupportFragmentManager().findFragmentByTag(HomeMenuFragment.class.getCanonicalName());
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (headerFragment == null) {
            headerFragment = new TitleBarFragment();
            transaction.add(R.id.container_header, headerFragment, TitleBarFragment.class.getCanonicalName());
        }
        if (menuFragment == null) {
            menuFragment = new HomeMenuFragment();
            transaction.add(R.id.container_menu, menuFragment, HomeMenuFragment.class.getCanonicalName());
        }
        transaction.commit();
        ArrayList<Integer> stack = appSettings.getIntegerArrayListExtra("page_stack");
        int pageId = stack.remove(0);
        // Only the first entry is consumed here, so the page_stack extra must hold at least one
        // entry. For trading pages without a trading session, and for 118 or 119, the next entry is
        // dropped too and page 62 opens instead.
        if (isTradingPage(pageId) && !hasTradingSession() || pageId == 118 || pageId == 119) {
            if (!stack.isEmpty()) {
                stack.remove(0);
            }
            pageId = 62;
        }
        changeFragment(pageId, null, true);
    }

    private void init() {
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("push消息");
                int type = intent.getIntExtra("push_type", 0);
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
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("tt-action"));
        notificationHelper = new NotificationHelper(this);
    }

    private void updateSafely() {
        try {
            startWorker();
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    private void showLoginError(String result_message, String errorCode, int buttonType, boolean showSuccess, CmsResultDialogFragment.CloseListener closeListener, String btnMessage) {
        if (isDialogShowing()) {
            hideLoadingDialogOnUiThread();
        }
        String msg = result_message;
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
        if (buttonType == 0) {
            Util.showSuccessFailSimple(getSupportFragmentManager(), msg, showSuccess, closeListener);
        } else {
            Util.showSuccessFailDialogWithCode(getSupportFragmentManager(), msg, "", showSuccess, btnMessage, buttonType, closeListener);
        }
    }

    private void initServices() {
        try {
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

    public Float getCurrencyRate(String current, String target) {
        if (null == currencyRates) {
            currencyRates = new HashMap<>();
            Iterator iterator = new HashMap<>(((MWinnerApplication) getApplication())
                    .getSdk().getDataMaster("warrantcbbccurrencyconversioninfo", Market.HK).getEntries()).values().iterator();
            while (iterator.hasNext()) {
                DataRecord dr = (DataRecord) iterator.next();
                String from = dr.getString(1);
                Map<String, Float> row = currencyRates.get(from);
                if (row == null) {
                    row = new HashMap<>();
                    currencyRates.put(from, row);
                }
                row.put(dr.getString(2), (float) dr.getDouble(150001));
            }
        }
        if (currencyRates.containsKey(current) && currencyRates.get(current).containsKey(target)) {
            return currencyRates.get(current).get(target);
        }
        // Fall back to the inverse of the opposite conversion
        if (currencyRates.containsKey(target) && currencyRates.get(target).containsKey(current)) {
            return 1f / currencyRates.get(target).get(current);
        }
        return 1f;
    }

    public void setRefreshVisibility(int visibility) {
        headerFragment.setRefreshVisibility(visibility);
    }

    public String getEditTitle() {
        return headerFragment.getEditTitle();
    }

    public void logoutCms(boolean openHome, boolean isAuto, boolean isConnectionLost, boolean fromBackground) {
        appSettings.removeExtra("aa01");
        setLoginIntent(null);
        Util.logMessage("MainActivity", "Timer is cancelled");
        cancelLatestSearchUpload();
        cancelIdleTimer();
        if (!isAuto && !isConnectionLost && !fromBackground)
            Util.showSuccessFailDialogWithUrl(getSupportFragmentManager(), this.getString(R.string.cms_logout_sccessful), true, this.getString(R.string.confirm), null);
        if (openHome)
            openPage(62);
        else {
            ArrayList<Integer> list = appSettings.getIntegerArrayListExtra("page_stack");
            if (list == null || list.isEmpty() || list.get(0) == 62) {
                Util.logTrace("MainActivity", "[logoutCMS] no stack or Current page is HOME");
                openPage(62);
            } else if (isTradingPage(list.get(0))) {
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
        // The device id comes from the "aa_device_id" extra of the shared settings.
        r.putExtra("device_id", appSettings.getStringExtra("aa_device_id"));
        sendRequest(r, this);
    }

    private UserDbHelper touchIdManager;

    /** The credentials saved for fingerprint login (UserDbHelper's table), opened on first use. */
    public UserDbHelper getTouchIdManager() {
        if (touchIdManager == null)
            touchIdManager = new UserDbHelper(this);
        return touchIdManager;
    }

    /** The user id of the last trading login (performLogin saves it as "user_id"). */
    public String getUserInfo() {
        return appSettings.getStringExtra("user_id");
    }

    /** The reply to the one-time password (548): once it is taken, the login goes on as performLogin's does. */
    private AbstractRequestCallback loginCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object object) {
            hideLoadingDialogOnUiThread();
            BaseResponse resp = (BaseResponse) object;
            if (resp.hasError()) {
                showMessage(resp.getErrorMessage(), resp.getErrorCode());
                return;
            }
            runOnUiThread(() -> {
                twoFactorDialog.dismissAllowingStateLoss();
                showLoginDisclaimer();
                requestLogin();
            });
        }

        @Override
        public void handleError(Request request, Exception exception) {
            hideLoadingDialogOnUiThread();
        }
    };

    public void logoutAndRedirect(boolean openHome, boolean isAuto) {
        requestLogout(openHome, isAuto, false, false);
    }

    public void setShortcut2Visibility(int visibility) {
        headerFragment.setShortcut2Visibility(visibility);
    }

    public void requestLogout(boolean openHome, boolean isAuto, boolean isConnectionLost, boolean fromBackground) {
        if (Util.isNetworkConnected(getApplication())) {
            PlainIntentE aa01 = appSettings.getParcelableExtra("aa01");
            Request r = super.getRequestFactory().create(requestCallback);
            r.put(0, aa01.getStringExtra("aa0"));
            r.put(54, aa01.getStringExtra("aa6"));
            r.put(2, AppUrls.languageCodes[appSettings.getIntExtra("language", 0)]);
            super.send((short) 550, r);
        } else {
            if (isDialogShowing())
                hideLoadingDialogOnUiThread();
            Util.showSuccessFailSimple(getSupportFragmentManager(), this.getString(R.string.network_error), false, null);
        }
        logoutCms(openHome, isAuto, isConnectionLost, fromBackground);
    }

    public void setShortcutCenterEnabled(boolean enabled) {
        headerFragment.setShortcutCenterEnabled(enabled);
    }

    public void openPage(int pageId) {
        changeFragment(pageId, null, false);
    }

    public void setCenterTextColor(int color) {
        headerFragment.setCenterTextColor(color);
    }

    public void setLeftBackground(int backgroundResource) {
        headerFragment.setLeftBackground(backgroundResource);
    }

    public String getDisplayedTitle() {
        return headerFragment.getDisplayedTitle();
    }

    public void openPageWithBundle(int pageId, Bundle bundle) {
        changeFragment(pageId, bundle, false);
    }

    public void setLeftEnabled(boolean enabled) {
        headerFragment.setLeftEnabled(enabled);
    }

    public void openPageWithIndexes(int pageId, int pageAnimation, int parentPageId) {
        activeIndex = pageAnimation;
        pendingExitAnim = parentPageId;
        changeFragment(pageId, null, false);
    }

	public void setMainTitle(CharSequence text) {
		headerFragment.setMainTitle(text);
	}

	private class LoginCheckTask extends AsyncTask<Integer, Boolean, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
        	if (!hasFullAccess()) return 0;
        	Intent user = getUserSession();
    		String userId = user.getStringExtra("member_id");
    		String pg = user.getStringExtra("product_group");
    		int interval = user.getIntExtra("login_check_interval", 60);
    		interval *= 1000;
    		String url = AppUrls.sessionIdUrl + "?MemberID=" + userId + "&PG=" + pg;
    		Util.logMessage("MainActivity", "mRunnableLoginCheckRunnable url:" + url);

    		try {
				String result = Util.httpGetString(MainActivity.this, url);
				ConfigStore cache = new ConfigStore(result);
				String valid = cache.get("Valid");

				if (valid.equals("1")) {
					String sessionId = cache.get("SID");

					if (!user.getStringExtra("session_id").equals(sessionId)) {
						Util.logMessage("MainActivity", "duplicateLogin");
						return -1;
					}
				}

			} catch (Exception e) {
				Util.logException(e);
			}

        	return interval;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	/*
        	 * result == 0 			Not logged in, stop checking
        	 * result == -1			User logged in from another device
        	 * result > 0			Next check after this many milliseconds
        	 */
    		Util.logMessage("MainActivity", "LoginCheckDownloadTask result:" + result);
        	if (result == 0) return;
        	if (result == -1) {
        		showDuplicateLoginDialog();
        	}
    		// Every nonzero result posts the next run of mRunnableLoginCheck, which starts a new
    		// LoginCheckTask.
    		delayHandler2.postDelayed(mRunnableLoginCheck, result);
        }

	}

	private Runnable mRunnableLoginCheck = new Runnable() {
		@Override
		public void run() {
			FileUtils.execute(new LoginCheckTask(), new Integer[]{0});
		}
	};

	private class AlertReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			alertMessage = i.getStringExtra("message");
			alertType = i.getStringExtra("type");
			alertFlag = i.getStringExtra("flag");
			alertSymbol = i.getStringExtra("symbol");
			alertName = i.getStringExtra("name");
			alertPrice = i.getStringExtra("price");
			alertCondition = i.getStringExtra("cond");
			alertTime = i.getStringExtra("time");
			
			if (alertDialog2 != null) alertDialog2.dismiss();
			
			if (alertType.equals("1") || alertType.equals("20") || alertType.equals("3") || alertType.equals("4") || alertType.equals("100") || alertType.equals("2") || alertType.equals("200")) {
				alertDialog2 = Util.buildTitledDialog(MainActivity.this, getString(com.valletro.cms.R.string.app_name), alertMessage, getString(com.valletro.cms.R.string.close), null);
				alertDialog2.show();
				return;
			}
			
			if (alertType.equals("6")) {
				requestAppInfo();
			}

		}
	}

    private AbstractRequestCallback imageNoticeCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {

            if (object instanceof ImageNoticeResponse) {
                final ImageNoticeResponse r = (ImageNoticeResponse) object;
                runOnUiThread(() -> handleNoticeResponse(r));
            }
        }

        private void handleNoticeResponse(ImageNoticeResponse response) {
            if (response.isError()) {
                showMessage(response.getMessage(), response.getErrorCode());
            } else {
                Util.logInfo(TAG, "imageNotice rawData:" + response.getRawData());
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

                        imageNotices.add(intent);
                    }

                } catch (Exception e) {
                    Util.logException(e);
                }
            }
            loadNotices();

        }

        @Override
        public void handleError(Request request, Exception exception) {
            Util.logException(exception);
            loadNotices();
        }

    };
    private Runnable idleTimeoutChecker = new Runnable() {
        public void run() {

            // The check stops rescheduling itself once hasTradingSession() is false or the limit is
            // passed.
            if (hasTradingSession()) {

                if ((System.currentTimeMillis() - MWinnerApplication.launchTime) > IDLE_TIMEOUT_MS) {
                    Util.showSuccessFailDialogWithUrl(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_idle_timeout_msg), false,
                            getString(com.valletro.cms.R.string.confirm), null);
                    requestLogout(true, false, true, false);

                    if (isDialogShowing())
                        hideLoadingDialogOnUiThread();
                } else {
                    delayHandler.postDelayed(this, 1000);
                }
            }

        }
    };

    private AbstractRequestCallback requestCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {

        }

        @Override
        public void handleError(Request request, Exception exception) {
        }

    };

    private AbstractRequestCallback hkidrRecordCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {
            if (object instanceof HkidrRecordResponse) {
                HkidrRecordResponse r = (HkidrRecordResponse) object;
                Util.logInfo(TAG, "hkidrRecord rawData: " + r.getRawData());
                // A successful record is taken as consent, so "Y" is stored on appSettings and
                // saved.
                if (!r.isError()) {
                    appSettings.putExtra("hkidr_agree", "Y");
                    AppSettingsStore.saveHkidrAgree(MainActivity.this, appSettings);
                }
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
            Util.logException(exception);
        }

    };
    public LoginDialog loginDialog;
    public TwoFactorLoginDialog twoFactorDialog;

    public void showLoginDisclaimer() {
        Util.showLoginDisclaimer(this, getAppSettings(), getSupportFragmentManager());
    }

    public void showFingerprintDialog(final int mode) {
        // Mode 0 uses this activity's loginId and loginPassword; every other mode uses the default
        // pair.
        StringPair entry = getTouchIdManager().getSavedUser();
        final FingerprintDialog dialog = FingerprintDialog.newInstance(mode,
                mode == 0 ? loginId : entry.first,
                mode == 0 ? loginPassword : entry.second);
        dialog.setListener(new TouchIdLoginCallback(this, mode));
        dialog.show(getSupportFragmentManager(), FingerprintDialog.TAG);
    }

    public void showVerificationDialog(String message) {
        if (twoFactorDialog == null) {
            twoFactorDialog = new TwoFactorLoginDialog();
        }
        twoFactorDialog.setOtpType(message);
        // Each handler reads the account from appSettings at call time, so it uses the current
        // token rather than one captured when the dialog was built. Cancelling logs the user out
        // and reopens the login prompt for the page that was pending.
        twoFactorDialog.setCallback(new TwoFactorLoginDialog.OtpCallback() {

            @Override
            public void onSubmit(String otpValue) {
                PlainIntentE accountIntent = appSettings.getParcelableExtra("aa01");

                String userService = accountIntent.getStringExtra("aa0");
                String token = accountIntent.getStringExtra("aa6");
                sendRequest(userService, otpValue, message, token);
            }

            @Override
            public void onResend() {
                PlainIntentE accountIntent = appSettings.getParcelableExtra("aa01");
                String userService = accountIntent.getStringExtra("aa0");
                String token = accountIntent.getStringExtra("aa6");
                sendNetworkRequest(userService, message, token);
            }

            @Override
            public void onCancel() {
                logoutAndRedirect(false, false);
                showLoginForPage(pendingPage, pendingBundle, pendingFlag);
            }
        });
        runOnUiThread(this::showTwoFaLoginDialog);
    }

    public void showLoginForPage(int page, Bundle bundle, boolean isFreePage) {
        pendingFlag = isFreePage;
        pendingPage = page == 500 ? 62 : page;
        pendingBundle = bundle;
        loginId = null;
        if (loginDialog == null) {
            loginDialog = new LoginDialog();
            loginDialog.setListener(new LoginDialog.LoginListener() {

                @Override
                public void onLogin(String emailAddress, String password) {
                    loginDialog.dismissAllowingStateLoss();
                    loginId = emailAddress;
                    loginPassword = password;
                    performLogin();
                }

                @Override
                public void onTouchIdSetup() {
                    loginDialog.dismissAllowingStateLoss();
                    showFingerprintRegistrationDialog();
                }

                @Override
                public void onTouchIdLogin() {
                    showFingerprintDialog(1);
                }

                @Override
                public void onResetPassword() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(AppConfig.passwordResetUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                }
            });
        }
        loginDialog.show(getSupportFragmentManager(), "UserLoginDialog");

        if (BiometricUtils.isAvailable(this)) {
            getTouchIdManager();
            if (getTouchIdManager().getSavedUser() != null) {
                showFingerprintDialog(1);
            }
        }

    }

    public void showFingerprintRegistrationDialog() {
        FingerprintRegistrationDialog dialog = new FingerprintRegistrationDialog();
        dialog.setListener(new FingerprintRegistrationDialog.RegistrationListener() {

            @Override
            public void onLogin(String email, String password) {
                loginId = email;
                loginPassword = password;
                fingerprintRegistration = true;
                performLogin();
            }

            @Override
            public void onCancel() {
                loginDialog.show(getSupportFragmentManager(), "UserLoginDialog");
            }
        });
        dialog.show(getSupportFragmentManager(), FingerprintRegistrationDialog.TAG);
    }
	public ChangePasswordDialog changePasswordDialog;

    public void requestChangePassword(String oldPassword, String newPassword) {
        if (Util.isNetworkConnected(getApplication())) {
            showLoadingDialogOnUiThread();
            final PlainIntentE intent = appSettings.getParcelableExtra("aa01");
            Request request = super.getRequestFactory().createRequest(changePasswordCallback);
            request.put(0, intent.getStringExtra("aa0"));
            request.put(619, oldPassword);
            request.put(620, newPassword);
            request.put(54, intent.getStringExtra("aa6"));
            request.put(2, AppUrls.languageCodes[appSettings.getIntExtra("language", 0)]);
            super.sendRequest((short) 537, request);
        } else {
            if (isDialogShowing()) {
                hideLoadingDialogOnUiThread();
            }
            Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.network_error), false, null);
        }
    }

    public boolean isEligibleMarketType(LoginResponse type) {
        if (!type.getTypeCode().equalsIgnoreCase("2")) {
            return false;
        }
        if (type.getSubTypeCode().isEmpty()) {
            return false;
        }

        switch (type.getSubTypeCode()) {
            case "S":
            case "E":
            case "T":
            case "H":
                return true;
            case "N":
            default:
                return false;
        }
    }

    /**
     * Offline, any loading dialog is hidden and a network error is shown. Online, key 54 is sent
     * only for a non-empty session id.
     */
    public void sendNetworkRequest(String clientId, String otpType, String sessionId) {
        if (Util.isNetworkConnected(getApplication())) {
            showLoadingDialogOnUiThread();
            Request req = super.getRequestFactory().create(requestCallback);

            req.put(0, clientId);
            req.put(633, otpType);
            req.put(2, AppUrls.languageCodes[appSettings.getIntExtra("language", 0)]);

            if (sessionId != null && !sessionId.isEmpty()) {
                req.put(54, sessionId);
            }
            super.submitRequest((short) 549, req);

        } else {
            if (isDialogShowing()) {
                hideLoadingDialogOnUiThread();
            }

            Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.network_error), false, null);

        }

    }

    public void showChangePasswordDialog(boolean isFirst) {
        if (changePasswordDialog == null) {
            changePasswordDialog = new ChangePasswordDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFirstTimeLogin", isFirst);
            changePasswordDialog.setArguments(bundle);
        }
        changePasswordDialog.setListener(new ChangePasswordDialog.ChangePasswordListener() {
            @Override
            public void onConfirm(String oldPassword, String confirmPassword, String newPassword) {
                // The error shows when the second and third arguments differ. Only when they match
                // is requestChangePassword called, with the first and third.
                if (!confirmPassword.equals(newPassword)) {
                    changePasswordDialog.setErrorVisible(true);
                } else {
                    changePasswordDialog.setErrorVisible(false);
                    requestChangePassword(oldPassword, newPassword);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        changePasswordDialog.show(getSupportFragmentManager(), "ChangePasswordDialog");
    }

    private void showTwoFaLoginDialog() {
        twoFactorDialog.show(getSupportFragmentManager(), "CMS2FALoginDialog");
    }

    public void sendRequest(String clientId, String otp, String otpType, String sessionId) {
        if (!Util.isNetworkConnected(getApplication())) {
            if (isDialogShowing()) {
                hideLoadingDialogOnUiThread();
            }
            Util.showSuccessFailSimple(getSupportFragmentManager(), getString(R.string.network_error), false, null);
        } else {
            showLoadingDialogOnUiThread();
            Request request = super.getRequestManager().createRequest(this.loginCallback);
            request.addParam(0, clientId);
            request.addParam(1, otp);
            request.addParam(631, otpType);
            request.addParam(31, buildDeviceInfo(clientId));
            request.addParam(2, AppUrls.languageCodes[appSettings.getIntExtra("language", 0)]);
            // The session id (54) is sent only when it is non-empty.
            if (sessionId != null && !sessionId.isEmpty()) {
                request.addParam(54, sessionId);
            }
            super.submitRequest((short) 548, request);
        }
    }

    public void startHkidRegistration() {
        appSettings.putExtra("hkidr_client_type", "");
        AppSettingsStore.saveHkidrClientType(this, appSettings);
        appSettings.putExtra("hkidr_agree", "N");
        AppSettingsStore.saveHkidrAgree(this, appSettings);
        PlainIntentE aa01 = appSettings.getParcelableExtra("aa01");
        Request r = super.getRequestFactory().create(hkidrResultCallback);
        r.put(0, aa01.getStringExtra("aa0"));
        r.put(2, AppUrls.languageCodes[appSettings.getIntExtra("language", 0)]);
        r.put(54, aa01.getStringExtra("aa6"));
        super.send((short) 563, r);
    }

    public void performLogin() {
        if (!isDialogShowing())
            showLoadingDialogOnUiThread();
        Request r = super.getRequestFactory().create(new AbstractRequestCallback() {
            @Override
            public void onSuccess(Request sender, Object obj) {
                if (isDialogShowing())
                    hideLoadingDialogOnUiThread();
                LoginResponse resp = (LoginResponse) obj;
                if (loginDialog.isAdded())
                    loginDialog.dismissAllowingStateLoss();
                if (resp.hasError()) {
                    // For this error code while fingerprintLogin is set, two dialogs are chained before
                    // retrying with the saved pendingPage, pendingBundle and pendingFlag.
                    if (fingerprintLogin && resp.getErrorCode().equalsIgnoreCase("Error.login.N")) {
                        fingerprintLogin = false;
                        fingerprintRegistration = false;
                        getTouchIdManager().removeSavedUser();
                        showMessageWithCallback(resp.getErrorMessage(), resp.getErrorCode(), false, new CmsResultDialogFragment.CloseListener() {
                            @Override
                            public void onClosed() {

                                Util.showSuccessFailDialog(getSupportFragmentManager(),
                                        getString(R.string.cms_dialog_login_touch_id_login_error_title),
                                        getString(R.string.cms_dialog_login_touch_id_login_error),
                                        false, new CmsResultDialogFragment.CloseListener() {
                                            @Override
                                            public void onClosed() {
                                                showLoginForPage(pendingPage, pendingBundle, pendingFlag);
                                            }
                                        });
                            }
                        });
                        return;
                    } else {
                        fingerprintLogin = false;
                        fingerprintRegistration = false;
                        showMessage(resp.getErrorMessage(), resp.getErrorCode());
                        return;
                    }
                }

                if (loginId != null) {
                    appSettings.putExtra("user_id", loginId);
                    AppSettingsStore.saveUserId(getBaseContext(), appSettings);
                }
                Intent intent = new PlainIntentE();
                intent.putExtra("aa0", resp.getClientId());
                intent.putExtra("aa6", resp.getSessionId());
                intent.putExtra("aa5", resp.getAa5());
                intent.putExtra("aa7", resp.getAa7().equals("0"));
                intent.putExtra("aa9", resp.getAa9());
                intent.putExtra("aa10", resp.getAa10());
                intent.putExtra("aa4", resp.getAa4());
                intent.putExtra("aa11", resp.getAa11());
                intent.putExtra("aa2", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(resp.getLoginTime().getTime()));
                appSettings.putExtra("aa01", intent);
                appSettings.putExtra("last_session_id", resp.getSessionId());
                AppSettingsStore.saveLastSessionId(getBaseContext(),appSettings);
                changingPassword = "1".

                        equalsIgnoreCase(resp.getChangePasswordFlag());

                passwordChangeAlert = "1".

                        equalsIgnoreCase(resp.getChangePasswordAlertFlag());

                if (!isEligibleMarketType(resp)){
                    runInBackground(resp.getClientId());
                    // A fingerprint registration takes priority over the password prompts and leaves
                    // fingerprintLogin unchanged.
                    if (fingerprintRegistration){
                        fingerprintRegistration = false;
                        showFingerprintDialog(0);
                    } else {
                        fingerprintLogin = false;
                        if (changingPassword){
                            showChangePasswordDialog(true);
                        } else if (!changingPassword && passwordChangeAlert) {
                            showChangePasswordAlert(new ChangePasswordAlertDialog.ChangePasswordAlertListener() {
                                @Override
                                public void onChangePassword() {
                                    showChangePasswordDialog(false);
                                }

                                @Override
                                public void onCancel() {
                                    showLoginDisclaimer();
                                    requestLogin();
                                }
                            });
                        } else {
                            showLoginDisclaimer();
                            requestLogin();
                        }
                    }
                } else {
                    showVerificationDialog(resp.getRestrictionMessage());
                    Calendar today = Calendar.getInstance();
                    Calendar openedDate = Calendar.getInstance();
                    openedDate.setTimeInMillis(appSettings.getLongExtra("cms_2fa_login_hints_dont_show_today", 0L));
                    today.get(Calendar.DAY_OF_YEAR);
                    openedDate.get(Calendar.DAY_OF_YEAR);
                }
            }

            @Override
            public void handleError(Request sender, Exception e) {
                Util.logException(e);
                org.greenrobot.eventbus.EventBus.getDefault().post(new PageState(1));
                loginId = "";
                loginPassword = "";
                fingerprintRegistration = false;
            }
        })

        ;
        r.put(0, loginId);
        r.put(1, loginPassword);
        r.put(31, buildDeviceInfo(loginId));
        r.put(2, AppUrls.languageCodes[appSettings.getIntExtra("language", 0)]);
        super.send((short) 547, r);
    }

    private AbstractRequestCallback changePasswordCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object object) {
            WithdrawalResultResponse response = ((WithdrawalResultResponse) object);
            hideLoadingDialogOnUiThread();
            if (response.isError()) {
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
                if (changePasswordDialog != null)
                    changePasswordDialog.dismissAllowingStateLoss();

                showLoginDisclaimer();
                Util.showSuccessFailSimple(getSupportFragmentManager(),
                        getString(com.valletro.cms.R.string.cms_setting_change_password_successful), true, null);
                changingPassword = false;
                requestLogin();
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {

            hideLoadingDialogOnUiThread();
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
                    Util.sendLoginRequest(MainActivity.this, appSettings);
                } else {
                    String clientType = r.getClientType();
                    if (clientType != null && !clientType.isEmpty()) {
                        // appSettings is static and must already be set before this callback
                        // runs. The client type is stored only when present and non-empty.
                        appSettings.putExtra("hkidr_client_type", clientType);
                        AppSettingsStore.saveHkidrClientType(MainActivity.this, appSettings);
                    }
                    String agreeFlag = r.getAgreeFlag();
                    if (agreeFlag.equalsIgnoreCase("Y")) {
                        appSettings.putExtra("hkidr_agree", agreeFlag);
                        AppSettingsStore.saveHkidrAgree(MainActivity.this, appSettings);
                    }
                    if (agreeFlag.equalsIgnoreCase("N")) {
                        Util.showHkidrConsent(getSupportFragmentManager());
                    } else {
                        Util.sendLoginRequest(MainActivity.this, appSettings);
                    }
                }
            }

        }

        @Override
        public void handleError(Request request, Exception exception) {
            Util.logException(exception);
            Util.sendLoginRequest(MainActivity.this, appSettings);
        }

    };

    /**
     * The price alert dialog's confirm: adds (mode 0) or edits (mode 1) the stock's alerts on the
     * price alert host (368, action A or E); row 2 only when it holds a price. The reply comes back
     * to onResponse. Without a device id no alert can be set.
     */
    private PriceAlertSettingDialog.AlertConfirmListener alertListener = new PriceAlertSettingDialog.AlertConfirmListener() {
        @Override
        public void onConfirm(int mode, int stockCode, boolean enable1, String type1, String cond1, String trigPrice1,
                boolean enable2, String type2, String cond2, String trigPrice2) {
            if (appSettings.getStringExtra("aa_device_id") == null) {
                return;
            }
            PairedFlagIntent request = new PairedFlagIntent();
            request.setHighPart(368);
            request.putExtra("language", appSettings.getIntExtra("language", 0));
            request.putExtra("device_id", appSettings.getStringExtra("aa_device_id"));
            request.putExtra("action", mode == 0 ? "A" : "E");
            request.putExtra("code", stockCode);
            putAlert(request, 1, enable1, type1, cond1, trigPrice1);
            if (trigPrice2 != null && trigPrice2.length() > 0) {
                putAlert(request, 2, enable2, type2, cond2, trigPrice2);
            }
            if (hasLaunchIntent()) {
                request.putExtra("member_id", getUserSession().getStringExtra("member_id"));
            }
            showLoadingDialogOnUiThread();
            sendRequest(request, MainActivity.this);
        }

        // One alert row: U (rises to) or D (falls to), the trigger price, once a day (1) or one-off
        // (0), on (1) or off (0).
        private void putAlert(PairedFlagIntent request, int row, boolean enable, String type, String cond, String price) {
            request.putExtra("alert_type_" + row, cond.equals(getString(com.valletro.cms.R.string.price_alert_greater_short)) ? "U" : "D");
            request.putExtra("monitor_value_" + row, price);
            request.putExtra("repeat_" + row, type.equals(getString(com.valletro.cms.R.string.price_alert_once_a_day)) ? 1 : 0);
            request.putExtra("status_" + row, enable ? 1 : 0);
        }
    };

    /** A tap on an article page shows or hides the bottom bar (reading full screen). */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, android.view.MotionEvent event) {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                toggleBottomBar();
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_view_indices_bar_disclaimer) {
            showDisclaimer();
        }
    }

    public void showTempPriceAlert(PriceAlertSettingDialog.AlertConfirmListener l, int type, AlertItem dataExtras, boolean isProduction, int symbolCode) {
        if (isProduction && symbolCode > 0) {
            if (appSettings.getStringExtra("aa_device_id") == null) {
                return;
            }

            appSettings.putExtra("temp_price_alert_current_symbol", symbolCode);
            PairedFlagIntent request = new PairedFlagIntent();
            request.putExtra("language", appSettings.getIntExtra("language", 0));
            request.setHighPart(364);
            request.putExtra("device_id", appSettings.getStringExtra("aa_device_id"));

            request.putExtra("code", symbolCode);


            if (hasLaunchIntent()) {
                request.putExtra("member_id", getUserSession().getStringExtra("member_id"));

                if (appSettings.getBooleanExtra("temp_price_alert_treat_as_free_user", false)) {
                    request.putExtra("not_to_bound_device", 0);

                }
            } else {
                appSettings.putExtra("temp_price_alert_treat_as_free_user", false);
                appSettings.putExtra("temp_price_alert_diff_user_login", false);

            }
            showLoadingDialogOnUiThread();
            sendRequest(request, this);

        } else {
            if (alertFragment == null) {
                alertFragment = new PriceAlertSettingDialog();
            }
            if (alertFragment.isAdded()) {
                return;
            }

            alertFragment.setConfirmListener(l == null ? alertListener : l);
            alertFragment.setDialogMode(type);

            alertFragment.setAlertExtras(dataExtras);
            alertFragment.show(getSupportFragmentManager(), PriceAlertSettingDialog.class.getCanonicalName());
        }
    }
	private CalendarLoadTask calendarLoadTask;

    public void fetchData() {
        TreeMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> records = new TreeMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>();
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        if (!isStarted()) {
            return;
        }
        calendarLoaded = false;
        CalendarLoadTask task = new CalendarLoadTask(records);
        calendarLoadTask = task;
        FileUtils.execute(task, new Integer[]{0});
    }

    private void switchCcsToStreaming() {
        // Returns early before the container has started, or when chartHost already matches the
        // current access level, so the config is only reapplied on a change.
        if (!isStarted()) {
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
            chartHost = p.getProperty("CCSHost");
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    private void switchCcsToDelay() {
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

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }


	private class CalendarLoadTask extends AsyncTask<Integer, Integer, Integer> {
		private SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> records;

		public CalendarLoadTask(
				SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> alertRecords) {
			records = alertRecords;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			calendarLoaded = false;
			lastSyncTime = 0;
			CachedAppContainer container = ((MWinnerApplication) getApplication()).getSdk();
			try {
				addRecordsFromTable(container, "halfdaytradeinfo", Market.HK, 250000);
				addRecordsFromTable(container, "publicholidayinfo", Market.HK, -3);
				addRecordsFromTable(container, "publicholidayinfo", Market.CN, -2);
				addRecordsFromTable(container, "publicholidayinfo", Market.US, 0);
				
				addRecordsFromTable(container, "econcalendarinfo", Market.FX, -1);

				addIpoRecords(container);
			} catch (Exception e) {
				Util.logException(e);
			}
			calendarLoaded = true;
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// records is published to eventRecords only on the UI thread, and only if the activity
			// is still alive and the task was not cancelled.
			if (isFinishing() || isCancelled()) return;
			eventRecords = records;

			BaseFragment body = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
			if (body instanceof CalendarYearFragment || body instanceof CalendarMonthFragment || body instanceof CalendarEventFragment)
				dispatchEvent(37);
		}

		private void addRecordsFromTable(CachedAppContainer container, String table, Market market,
				int eventType) {
			if (container == null) {
				return;
			}
			if (!isStarted()) {
				return;
			}
			Map<?, ?> map = new HashMap<>(container.getDataMaster(table, market).getEntries());
			for (Object record : map.values()) {
				if (((DataRecord) record).getHeader().getStamp() > lastSyncTime) {
					lastSyncTime = ((DataRecord) record).getHeader().getStamp();
				}
				try {
					EventIntent event = new EventIntent((DataRecord) record, appSettings.getIntExtra("language", 0), eventType);
					addEventToMap(records, event);
				} catch (RuntimeException e) {
					Util.logException(e);
				}
			}
		}

		private void addIpoRecords(CachedAppContainer container) {
			if (container == null) {
				return;
			}
			if (!isStarted()) {
				return;
			}
			int index = appSettings.getIntExtra("language", 0);
			Map<?, ?> schedules = new HashMap<>(container.getDataMaster("ipoeventinfo", Market.HK).getEntries());
			Map<?, ?> ipos = new HashMap<>(container.getDataMaster("ipoinfo", Market.HK).getEntries());
			SparseArray<String> market = new SparseArray<String>();
			for (Object entry : ipos.values()) {
				ProductInfo ipo = (DataRecord) entry;
				market.put(ipo.getInt(30000), ipo.getString(AppUrls.marketOrder[index]));
			}
			for (Object schedule : schedules.values()) {
				try {
					ProductInfo s = (DataRecord) schedule;
					String type = s.getString(1);
					String m = market.get(s.getInt(30000));
					if (type.equalsIgnoreCase("offer")) {
						String offerStart = "" + s.getLong(60001);
						addEventToMap(records, new EventIntent(offerStart, -5, m));
						Calendar from = Calendar.getInstance();
						DateFormat sdf = new SimpleDateFormat(EventIntent.DATE_FORMAT.toPattern());
						from.setTime(sdf.parse(offerStart));

						Calendar to = Calendar.getInstance();
						to.setTime(sdf.parse("" + s.getLong(60002)));

						from.add(Calendar.DAY_OF_YEAR, 1);
						int dayGap = 1;
						// one entry for every day between the two dates
						while (from.before(to)) {
							addEventToMap(records, new EventIntent(sdf.format(from.getTime()), -9, m));
							from.setTime(sdf.parse(offerStart));
							dayGap += 1;
							from.add(Calendar.DAY_OF_YEAR, dayGap);
						}
						addEventToMap(records, new EventIntent("" + s.getLong(60002),
								-6, m));
					} else if (type.equalsIgnoreCase("fixed")) {
						addEventToMap(records, new EventIntent("" + s.getLong(60001),
								-7, m));
					} else if (type.equalsIgnoreCase("listing")) {
						addEventToMap(records, new EventIntent("" + s.getLong(60001),
								-8, m));
					} else if (type.equalsIgnoreCase("result")) {
						addEventToMap(records, new EventIntent("" + s.getLong(60001),
								-10, m));
					}
				} catch (Exception e) {
					// entries that cannot be read are skipped
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		if (alertType.equals("1")) {
			openHomePage();
			openPage(27);
		} else if (alertType.equals("20")) {
			openHomePage();
			openPage(28);
		} else if (alertType.equals("3")) {
			openHomePage();
			openPage(30);
		} else if (alertType.equals("4") || alertType.equals("5")) {
			openHomePage();
			openPage(21);
		} else if (alertType.equals("2")) {
			if (hasLaunchIntent()) {
				
				Bundle intent = new Bundle();
				intent.putString("symbol", alertSymbol);
				intent.putString("name", alertName);
				intent.putString("price", alertPrice);
				intent.putString("cond", alertCondition);
				intent.putString("time", alertTime);
				
				appSettings.putExtra("price_alert_tab_id", 1);
				openPage(95);
				// the alert that fired, over its records page
				handleFullScreenRequest(96, intent, com.valletro.cms.R.id.container_price_alert);
			}
		} else if (alertType.equals("100")) {
			fetchData();
			openHomePage();
			openPage(23);
		} else if (alertType.equals("200")) {
			ArrayList<Integer> pageStack = new ArrayList<Integer>();
			pageStack.add(62);
			pageStack.add(0, 5);
			appSettings.putExtra("page_stack", pageStack);
			AppSettingsStore.savePageStack(this, appSettings);
			appSettings.putExtra("news_content_news_id", alertFlag);
			appSettings.putExtra("news_headline_category_id", "71");
			appSettings.putExtra("news_content_source_id", Util.getSourceTag("71"));
			appSettings.putExtra("display_headline_box", false);
			appSettings.removeExtra("news_headline_list");
			appSettings.removeExtra("news_content_position");
			appSettings.removeExtra("news_content_page_no");
			appSettings.removeExtra("new_total_page");
			AppSettingsStore.saveNewsIds(this, appSettings);
			openPage(33);
		} else if (alertType.equals("900")) {
			getIntent().removeExtra("type");
			allowPopup = false;
			openHomePage();
			
			removeSurfaceFragment();
			int[] indicesRegionsId = appSettings.getIntArrayExtra("indices_regions_id");
			indicesRegionsId[0] = 1;
			appSettings.putExtra("indices_regions_id", indicesRegionsId);
			AppSettingsStore.saveDataTypePositions(this, appSettings);
			openPage(19);
		} else if (alertType.equals("901")) {
			getIntent().removeExtra("type");
			allowPopup = false;
			openHomePage();
			
			removeSurfaceFragment();
			openPage(1);
		} else if (alertType.equals("902")) {
			getIntent().removeExtra("type");
			allowPopup = false;
			
			ArrayList<Integer> pageStack = new ArrayList<Integer>();
			pageStack.add(62);
			pageStack.add(0, 5);
			appSettings.putExtra("page_stack", pageStack);
			AppSettingsStore.savePageStack(this, appSettings);
			if ("".equals(alertFlag)) {
				appSettings.putExtra("news_headline_category_id", "71");
				appSettings.putExtra("company_news", false);
				appSettings.putExtra("refresh_news_data", true);
				appSettings.putExtra("news_headline_last_visit", 0);
				appSettings.putExtra("news_headline_title", com.valletro.cms.R.string.news_news_alert);
				appSettings.putExtra("news_content_page_no", 1);
				appSettings.putExtra("page_type", 1);
				openPage(6);
			} else {
				appSettings.putExtra("news_content_news_id", alertFlag);
				appSettings.putExtra("news_headline_category_id", "71");
				appSettings.putExtra("news_content_source_id", Util.getSourceTag("71"));
				appSettings.putExtra("display_headline_box", false);
				appSettings.removeExtra("news_headline_list");
				appSettings.removeExtra("news_content_position");
				appSettings.removeExtra("news_content_page_no");
				appSettings.removeExtra("new_total_page");
				AppSettingsStore.saveNewsIds(this, appSettings);
				
				removeSurfaceFragment();

				openPage(33);
			}

		}

	}

    @Override
    protected void onResume() {

        Util.logMessage("MainActivity", "onResume");
        super.onResume();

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

        isDirty = false;

        if (hasLaunchIntent()) {
            scheduleLatestSearchUpload();
        }

        scheduleIdleTimer();

        if (pausedForPermission) {

            pausedForPermission = false;

        } else {

            isForeground = true;

            if (System.currentTimeMillis() - lastActiveTime > 20000) {

                resumedFromSleep = true;

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int screenHeight = displaymetrics.heightPixels;
                int screenWidht = displaymetrics.widthPixels;

                // Screen size in dp as "height_width"
                String pxDpWidht = (int) ((float) screenHeight / displaymetrics.density) + "_" + (int) ((float) screenWidht / displaymetrics.density);

                onPopupDismissed(pxDpWidht);
            }

            Util.logMessage("MainActivity", "mResumeFromSleep: " + resumedFromSleep + " " + (System.currentTimeMillis() - lastActiveTime));

            if (alertMessageReceiver == null) {
                alertMessageReceiver = new AlertReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.valletro.cms.action.ALERT_MESSAGE");
            registerReceiver(alertMessageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

            ((MWinnerApplication) getApplication()).startApplication(resumedFromSleep);

            if (getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                requestServerTime();

                // Re-login replays the user id and password kept in appSettings whenever the
                // stored login flag is set.
                if (appSettings.getBooleanExtra("is_login", false)) {
                    Util.logMessage("MainActivity", "relogin duration:" + (System.currentTimeMillis() - appSettings.getLongExtra("suspend_time", System.currentTimeMillis())));
                    Util.logMessage("MainActivity", "checking relogin");

                    PairedFlagIntent relogin = new PairedFlagIntent();
                    relogin.setParts(4, 0);
                    relogin.putExtra("user_id", appSettings.getStringExtra("user_id"));
                    relogin.putExtra("password", appSettings.getStringExtra("password"));

                    sendRequest(relogin, this);
                }

                if (resumedFromSleep && landingDone) {

                    String brokerage = appSettings.getStringExtra("cms_brokerage");
                    long saveDateTime = appSettings.getLongExtra("cms_brokerage_save_date_time", 0);

                    if ((brokerage == null || brokerage.isEmpty())) {
                        fetchBrokerageJson();
                    } else {
                        if (saveDateTime != 0) {
                            Calendar nowDay = Calendar.getInstance();
                            Calendar savedDay = Calendar.getInstance();
                            savedDay.setTimeInMillis(saveDateTime);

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

                    if (alertMessage != null && alertType != null && alertFlag != null) {
                        // This reuses the dialog click handler as if the positive button had been
                        // pressed.
                        onClick(null, DialogInterface.BUTTON_POSITIVE);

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

            Util.setAppLanguage(getBaseContext(), appSettings.getIntExtra("language", 2));

            stockInputDialog = (app.dialog2.StockInputDialog) getSupportFragmentManager().findFragmentByTag(app.dialog2.StockInputDialog.class.getCanonicalName());
            stockInputDialogFragment = (app.dialog.StockInputDialogFragment) getSupportFragmentManager().findFragmentByTag(app.dialog.StockInputDialogFragment.class.getCanonicalName());

            numberInputDialog2 = (app.dialog2.NumberInputDialog) getSupportFragmentManager().findFragmentByTag(app.dialog2.NumberInputDialog.class.getCanonicalName());
            numpadDialog = (app.dialog2.NumpadDialog) getSupportFragmentManager().findFragmentByTag(app.dialog2.NumpadDialog.class.getCanonicalName());
            numberInputDialog = (app.dialog.NumberInputDialog) getSupportFragmentManager().findFragmentByTag(app.dialog.NumberInputDialog.class.getCanonicalName());
            simpleStockInputDialog = (app.dialog2.SimpleStockInputDialog) getSupportFragmentManager().findFragmentByTag(app.dialog2.SimpleStockInputDialog.class.getCanonicalName());

            centerPopup = (PopupWindowCenter) getSupportFragmentManager().findFragmentByTag(PopupWindowCenter.class.getCanonicalName());
            alertFragment = (PriceAlertSettingDialog) getSupportFragmentManager().findFragmentByTag(PriceAlertSettingDialog.class.getCanonicalName());

            controlPopup = (PopupWindowWithControl) getSupportFragmentManager().findFragmentByTag(PopupWindowWithControl.class.getCanonicalName());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (stockInputDialog != null) {
                ft.remove(stockInputDialog);
            }
            if (stockInputDialogFragment != null) {
                ft.remove(stockInputDialogFragment);
            }

            if (numberInputDialog2 != null) {
                ft.remove(numberInputDialog2);
            }
            if (numpadDialog != null) {
                ft.remove(numpadDialog);
            }
            if (numberInputDialog != null) {
                ft.remove(numberInputDialog);
            }

            if (simpleStockInputDialog != null) {
                ft.remove(simpleStockInputDialog);
            }

            if (centerPopup != null) {
                ft.remove(centerPopup);
            }
            if (alertFragment != null) {
                ft.remove(alertFragment);
            }
            if (controlPopup != null) {
                ft.remove(controlPopup);
            }

            ft.commit();

            if (resumedFromSleep && appInfo != null && allowPopup) {
                showMarketOverviewPopup();
            } else {
                allowPopup = true;
            }
        }

        if (noticeHintsDialog != null && noticeHintsDialog.getDialog() != null) {
            noticeHintsDialog.getDialog().dismiss();
        }

        if (imageNoticeDialog != null && imageNoticeDialog.getDialog() != null) {
            imageNoticeDialog.getDialog().dismiss();
        }

    }

    private MarketOverviewFragment.OnCloseListener overviewCloseListener = new MarketOverviewFragment.OnCloseListener() {

        @Override
        public void onClose() {
            showNoticeBox();
        }
    };
    
    public boolean hasSzAccess() {
        return launchIntent2 != null
                && launchIntent2.getIntExtra("access_level_sz", 0) != 0
                && launchIntent2.getIntExtra("access_level_sz", 0) != 1;
    }
	private StartOnce eventTracker = new StartOnce();


    public void handleFullScreenRequest(int id, Bundle arguments, int container) {
        Util.logMessage("MainActivity", "onShowFullScreenFragment");

        if (id == 52) {
            String uri = arguments.getString("message");
            String URINew = "";
            try {
                URINew = URLDecoder.decode(uri, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            Tokenizer data = TokenizerFactory.createFor(URINew, "__");
            int size = data.countTokens();
            for (int i = 0; i < size; i++) {
                String part = data.nextToken();
                if (part.startsWith("oadest=")) {
                    URINew = part.replaceFirst("oadest=", "");
                    break;
                }
            }

            if (URINew.startsWith("telprompt:")) {
                URINew = URINew.replace("telprompt:", "tel:");
            }
            Util.logMessage("MainActivity", "url:" + uri);
            Util.logMessage("MainActivity", "decodedUrl:" + URINew);

            Uri mUri = Uri.parse(URINew);
            if (mUri.getScheme() != null && mUri.getScheme().equals("mailto")
                    || mUri.getScheme() != null && mUri.getScheme().equals("sms")) {
                // open mail or messaging app
                Intent intent = new Intent(Intent.ACTION_SENDTO, mUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if (mUri.getScheme() != null && mUri.getScheme().equals("tel")) {
                // open dialer
                Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if (mUri.getHost() != null && mUri.getHost().equals("play.google.com")) {
                String packageName = mUri.getQueryParameter("id");
                if (packageName == null) {
                    return;
                }

                if (Util.isPlayStoreUnavailable()) {
                    Intent intent = new Intent(MainActivity.this, LandingActivity.class);
                    arguments.putString("message", URINew);
                    intent.putExtra("bundle", arguments);
                    startActivityForResult(intent, 12345);
                } else {
                    try {
                        startActivityForResult(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)),
                                12345);
                    } catch (android.content.ActivityNotFoundException anfe) {
                    }

                }
            } else {
                if (uri.toLowerCase().endsWith(".mp4") || uri.toLowerCase().endsWith(".3gp")) {
                    Intent intent = new Intent(MainActivity.this, LandingActivity.class);
                    arguments.putString("message", URINew);
                    intent.putExtra("bundle", arguments);
                    startActivityForResult(intent, 12345);
                } else {
                    Intent intent = new Intent(MainActivity.this, LandingActivity.class);
                    intent.putExtra("bundle", arguments);
                    startActivityForResult(intent, 12345);
                }
            }
        } else if (id == 61) {
            Intent intent = new Intent(MainActivity.this, FullScreenWebActivity.class);
            intent.putExtra("bundle", arguments);
            startActivityForResult(intent, 12345);
        } else {
            BaseFragment existing = (BaseFragment) getSupportFragmentManager().findFragmentById(container);
            if (existing != null) {
                return;
            }
            Fragment fragment = createFragment(id);
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            if (id == 56) {
                ((MarketOverviewFragment) fragment).setCloseListener(overviewCloseListener);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (id == 51 || id == 55
                    || id == 56 || id == 91) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                transaction.setCustomAnimations(com.valletro.cms.R.anim.fragment_alpha_0_to_100, com.valletro.cms.R.anim.fragment_alpha_100_to_0);
            } else {
                transaction.setCustomAnimations(com.valletro.cms.R.anim.fragment_slide_in, com.valletro.cms.R.anim.fragment_slide_out);
            }
            transaction.replace(container, fragment, fragment.getClass().getCanonicalName());
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    public void refreshBodyFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
        if (f instanceof TeletextFragment2) {
            ((TeletextFragment2) f).setUseArguments(false);
        }
    }

    /** The title bar's centre button (EMA on the chart pages) and its background. */
    public void setEmaButtonImage(int resId) {
        headerFragment.getView().findViewById(com.valletro.cms.R.id.button_shortcut_center).setBackgroundResource(resId);
    }

    /** After the settings page's language switch: the bottom menu's names are read again in it. */
    public void reloadLanguage() {
        refreshMenuItems();
    }

    /**
     * After the settings page's font size change. The pages read Util.fontSize (the font
     * size) as they are built, and the caller has cleared the page cache, so nothing is left here.
     */
    public void refreshFontSize() {
    }

    /**
     * The body fragment gets the event. If the body is empty and the screen is in landscape, a
     * StockChartFragment in the surface container gets it instead. An AACloudFragment in the
     * second surface container gets it in every case.
     */
    public void dispatchToFragments(int eventId, View source) {
        BaseFragment frag = (BaseFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container_body);
        if (frag != null) {
            frag.onEventClick(eventId, source);
        } else if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            Fragment f = getSupportFragmentManager().findFragmentById(
                    R.id.container_surface);
            if (f != null && f instanceof StockChartFragment) {
                ((BaseFragment) f).onEventClick(eventId, source);
            }
        }
        frag = (BaseFragment) getSupportFragmentManager().findFragmentById(
                R.id.container_surface_2);
        if (frag != null && frag instanceof AACloudFragment) {
            frag.onEventClick(eventId, source);
        }
    }

    /**
     * Handles the back and menu keys
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Until landingDone is set, back closes the activity without consulting any
            // fragment or the page stack.
            if (!landingDone) {
                this.finish();
                return true;
            }

            // In landscape, only the top surface fragment is removed, and only when the stack
            // holds more than one page. Control then falls through to the page-stack pop below.
            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                if (appSettings.getIntegerArrayListExtra("page_stack").size() > 1) {
                    BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_surface);
                    if (fragment != null) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                }
            } else {
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_landing);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_crazy_ad);
                if (fragment != null) {
                    fragment.onKeyEvent(keyCode, keyEvent);
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_login_msg);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        if (fragment instanceof LoginResultFragment) {
                            ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        } else {
                            ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        }
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    if (!(fragment instanceof LoginResultFragment)) {
                        return true;
                    } else {
                        resetFragments(false);
                    }
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_login);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        if (fragment instanceof LoginResultFragment) {
                            ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        } else {
                            ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        }
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_surface_2);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        if (fragment instanceof LoginResultFragment) {
                            ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        } else {
                            ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        }
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    if (fragment instanceof LoginResultFragment) {
                        resetAllFragments();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_surface);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        if (fragment instanceof LoginFragment) {
                            // Quote pages keep their layout while the soft keyboard is shown
                            BaseFragment body = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                            if (body instanceof UsQuoteFragment || body instanceof HkQuoteFragment ||
                                    body instanceof BasicQuoteFragment || body instanceof QuoteDetailFragment ||
                                    body instanceof TeletextFragment2 || body instanceof app.order.DetailedQuoteFragment ||
                                    body instanceof DetailedQuoteFragment) {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                            }
                            ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        } else {
                            ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        }
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }

                    BaseFragment body = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    if (body instanceof CalendarYearFragment) {
                        dispatchEvent(34);
                    }

                    if (fragment instanceof SettingFragment) {
                        body = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                        if (body instanceof FinancialArticleContentFragment || body instanceof NewsContentFragment || body instanceof CommentaryContentFragment) {
                            ArrayList<Integer> pageStack = appSettings.getIntegerArrayListExtra("page_stack");
                            pageStack.remove(0);
                            appSettings.putExtra("page_stack", pageStack);
                            AppSettingsStore.savePageStack(this, appSettings);
                            int pageId = pageStack.remove(0);
                            openPage(pageId);
                        }
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_market_overview);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_price_alert);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_notice_box);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                if (overlayContainer != null && overlayContainer.getChildCount() > 0) {
                    overlayContainer.removeAllViews();
                    return true;
                }

                BaseFragment body = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                boolean handled;
                if (body instanceof FinancialArticleContentFragment || body instanceof NewsContentFragment || body instanceof CommentaryContentFragment) {
                    if (dismissHeaderIfShown()) {
                        return true;
                    }
                } else if (body instanceof CalendarMonthFragment) {
                    toggleBottomBar();
                } else if (body instanceof StockChartFragment) {
                    if (((StockChartFragment) body).isExpanded()) {
                        dispatchEvent(32);
                        return true;
                    } else {
                        chartSettings.putExtra("from_page", 0);
                    }
                } else {
                    handled = body.onKeyEvent(keyCode, keyEvent);
                    if (handled) {
                        return true;
                    }
                }
            }

            ArrayList<Integer> pageStack = appSettings.getIntegerArrayListExtra("page_stack");
            if (pageStack.size() <= 1) {
                alertDialog2 = Util.buildConfirmDialog(this, getString(R.string.quit_app_confirm), getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, getString(R.string.cancel), null);
                alertDialog2.show();
            } else {
                pageStack.remove(0);

                appSettings.putExtra("page_stack", pageStack);
                AppSettingsStore.savePageStack(this, appSettings);
                int pageId = pageStack.remove(0);
                openPage(pageId);
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu is passed to the default handling only once landingDone is set. Before that
            // it is swallowed.
            if (landingDone) {
                return super.onKeyDown(keyCode, keyEvent);
            } else {
                return true;
            }
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Cancel update while activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        Util.logMessage("MainActivity", "Timer is cancelled");
        cancelLatestSearchUpload();
        // The idle checker is stopped on every pause, even when the permission request pauses the
        // activity and the rest of the teardown is skipped.
        delayHandler.removeCallbacks(idleTimeoutChecker);

        // All of the teardown below is skipped while the permission request pauses the activity;
        // then popups, receivers and the session stay as they are.
        if (!MainActivity.pausedForPermission) {
            cancelIdleTimer();
            isForeground = false;
            resumedFromSleep = false;
            lastActiveTime = System.currentTimeMillis();
            ((MWinnerApplication) getApplication()).stopSession();

            if (numberInputDialog2 != null) {
                numberInputDialog2.dismiss();
            }

            if (numpadDialog != null) {
                numpadDialog.dismiss();
            }

            if (numberInputDialog != null) {
                numberInputDialog.dismiss();
            }

            if (stockInputDialog != null) {
                stockInputDialog.dismiss();
            }

            if (stockInputDialogFragment != null) {
                stockInputDialogFragment.dismiss();
            }

            if (simpleStockInputDialog != null) {
                simpleStockInputDialog.dismiss();
            }

            if (dropDownPopup != null) {
                dropDownPopup.dismiss();
            }

            if (quickActionPopup != null) {
                quickActionPopup.hide();
            }

            if (upperPopup != null) {
                upperPopup.dismiss();
            }

            if (centerPopup != null) {
                centerPopup.dismiss();
            }

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            if (alertFragment != null) {
                alertFragment.dismiss();
            }

            if (controlPopup != null) {
                controlPopup.dismiss();
            }
            if (alertDialog2 != null) {
                alertDialog2.setOnDismissListener(null);
                alertDialog2.dismiss();
            }
            try {
                unregisterReceiver(alertMessageReceiver);
            } catch (IllegalArgumentException e) {
            }
            // The suspend time is written both to appSettings and to persistent settings.
            appSettings.putExtra("suspend_time", System.currentTimeMillis());
            AppSettingsStore.saveSuspendTime(MainActivity.this, appSettings);
            {
                delayHandler2.removeCallbacks(fetchRunnable);
                delayHandler2.removeCallbacks(mRunnableLoginCheck);
            }

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        new Thread(this::persistState).start();
    }

    // The navigation state a later creation restores (restoreFragmentsAndPage opens the top of
    // the stored "page_stack").
    private void persistState() {
        AppSettingsStore.savePageStack(getApplicationContext(), appSettings);
    }

    public int getBodyPage() {
        BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
        if (baseFragment != null) {
            return baseFragment.getPageIndex();
        }
        return 1;
    }

    public void changeFragment(int pageId, Bundle bundle, boolean silent) {
        Util.logMessage("MainActivity", "onChangeFragment:" + landingDone + " ;pageID=" + pageId);
        hideLoadingDialogOnUiThread();

        // A trading page without a trading session is held in pendingPage and pendingBundle while login
        // is retried. Page 500 is stored as 62.
        if (isTradingPage(pageId) && !hasTradingSession()) {
            pendingPage = pageId == 500 ? 62 : pageId;
            pendingBundle = bundle;
            showLoginForPage(pageId, bundle, false);
            return;
        }
        if (pageId == 521 || pageId == 119) {
            Util.showEipoDisclaimer(getSupportFragmentManager());
            return;
        }
        if (pageId == 500) {
            return;
        }
        if (hasTradingSession() && pageId == 503) {
            PlainIntentE aa01 = appSettings.getParcelableExtra("aa01");
            char[] aa5 = aa01.getStringExtra("aa5").toCharArray();
            if (aa5 == null || aa5.length == 0) {
                Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_place_order_error_cant_trade), false, null);
                return;
            } else {
                boolean canTrade = false;
                for (int i = 0; i < aa5.length; i++) {
                    if (aa5[i] == 'Y') {
                        canTrade = true;
                        break;
                    }
                }
                if (!canTrade) {
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_place_order_error_cant_trade), false, null);
                    return;
                }
            }
        }

        if (pageId == 62) {
            bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            contentView.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        } else if (pageId == 108 || pageId == 109) {
            savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = 0;
            bodyView.setLayoutParams(params);
        } else {
            if (pageId <= 500 && (pageId != 0 || !hasFullAccess())) {
                if (pageId == 54 || pageId == 8) {
                    savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
                } else if (pageId == 70 || pageId == 75) {
                    savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
                } else if (pageId == 57 || pageId == 111 || pageId == 120 || pageId == 131 || pageId == 117) {
                    savedTopMargin = 0;
                } else {
                    if (pageId == 118) {
                        savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
                    } else {
                        savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height) + getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.index_bar_disclaimer_bar_height);
                    }

                }
            } else {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            }
            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                bodyMarginBottom = 0;
            } else {
                bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            }
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        }
        if (numberInputDialog != null) {
            numberInputDialog.dismiss();
        }
        if (numpadDialog != null) {
            numpadDialog.dismiss();
        }
        if (numberInputDialog2 != null) {
            numberInputDialog2.dismiss();
        }
        if (stockInputDialog != null) {
            stockInputDialog.dismiss();
        }
        if (stockInputDialogFragment != null) {
            stockInputDialogFragment.dismiss();
        }
        if (simpleStockInputDialog != null) {
            simpleStockInputDialog.dismiss();
        }
        if (dropDownPopup != null) {
            dropDownPopup.dismiss();
        }
        if (upperPopup != null) {
            upperPopup.dismiss();
        }
        if (centerPopup != null) {
            centerPopup.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (alertDialog2 != null) {
            alertDialog2.dismiss();
        }
        if (alertFragment != null) {
            alertFragment.dismiss();
        }
        if (controlPopup != null) {
            controlPopup.dismiss();
        }
        if (loginDialog != null) {
            loginDialog.dismissAllowingStateLoss();
        }

        ArrayList<Integer> pageStack = appSettings.getIntegerArrayListExtra("page_stack");
        int currentPageId = -1;
        if (pageStack.size() > 0) {
            currentPageId = pageStack.get(0);
        }

        Util.logMessage("MainActivity", "pageId: " + pageId + " currentPageId: " + currentPageId);
        switch (pageId) {
            case 15:
                switchCcsToUs();
                break;
            case 100:
            case 112:
                switchCcsToUs();
                break;
            case 73:
            case 80:
            case 77:
            case 76:
                if (hasShAccess()) {
                    switchCcsToStreaming();
                } else {
                    switchCcsToDelay();
                }
                break;
            case 106:
            case 107:
                if (chartHost == null || !chartHost.equals("ccsdl.example")) {
                    switchCcsToDelay();
                }
                break;
            default:
                switchCcsToStreaming();
                break;
        }

        if ((pageId == 0 && pageId == 73) || pageId != currentPageId) {


            if (pageId == 57 && bundle == null) {
                pageId = pageStack.remove(0);
            }

            if (pageStack.size() > 0) {
                if (pageId == 84 || pageId == 0) {
                    if (currentPageId == 84 || currentPageId == 0) {
                        pageStack.remove(0);
                    }
                } else if (pageId == 72 || pageId == 73) {
                    if (currentPageId == 72 || currentPageId == 73) {
                        pageStack.remove(0);
                    }
                } else if (Util.isMarketSpecificCode(pageId) && !Util.enabled) {
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_sh_sz_snapshot_not_available_in_hk), false, null);

                    openHomePage();
                    openPage(62);
                    return;
                }
            }

            pageStack.add(0, pageId);
            appSettings.putExtra("page_stack", pageStack);


            AppSettingsStore.savePageStack(this, appSettings);
        } else {
            resetAllFragments();
            return;
        }

        // Until resumeLanding sets landingDone, a page change only updates and saves the stack,
        // and no fragment is shown.
        if (!landingDone) {
            return;
        }

        if (!silent) {
            if (headerFragment.isAdded()) {
                headerFragment.updateTitleBarLayout();
            }

            if (menuFragment.isAdded()) {
                menuFragment.onFragmentChanged(pageId);
            }
        }


        Fragment fragment = createFragment(pageId);

        if (bundle != null) {
            if (fragment.getArguments() == null) {
                fragment.setArguments(bundle);
                ((MWinnerApplication) getApplication()).setPendingBundle(null);
            } else {
                Bundle bundle1 = fragment.getArguments();
                bundle1.clear();
                bundle1.putAll(bundle);
            }
        } else {
            fragment.setArguments(null);
        }

        if (fragment == getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body)) {
            resetAllFragments();
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // In landscape a chart goes to container_surface. A quote-type page is not added
        // itself: page 75 (for 72 or 73) or page 8 is built with the same bundle and placed in
        // container_surface.
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (fragment instanceof StockChartFragment) {
                ft.replace(com.valletro.cms.R.id.container_surface, fragment, fragment.getClass().getCanonicalName());
                BaseFragment bodyFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
                if (bodyFragment != null) {
                    ft.remove(bodyFragment);
                }
            } else if (fragment instanceof HkQuoteFragment || fragment instanceof TeletextFragment2 || fragment instanceof BasicQuoteFragment || fragment instanceof QuoteDetailFragment || fragment instanceof DetailedQuoteFragment || fragment instanceof app.order.DetailedQuoteFragment) {
                Fragment fragment2;
                if (pageId == 72 || pageId == 73) {
                    fragment2 = createFragment(75);
                } else {
                    fragment2 = createFragment(8);
                }
                if (bundle != null) {
                    fragment2.setArguments(bundle);
                }
                ft.replace(com.valletro.cms.R.id.container_surface, fragment2, fragment2.getClass().getCanonicalName());
                BaseFragment bodyFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
                if (bodyFragment != null) {
                    ft.remove(bodyFragment);
                }
            } else {
                ft.replace(com.valletro.cms.R.id.container_body, fragment, fragment.getClass().getCanonicalName());
            }
        } else {
            if (!(fragment instanceof CalendarMonthFragment)) {
                BaseFragment bodyFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
                StockChartFragment stockChartFragment;
                if (bodyFragment != null && bodyFragment instanceof StockChartFragment && (stockChartFragment = (StockChartFragment) bodyFragment).isExpanded()) {
                    Util.logMessage("MainActivity", "stock chart main change full screen");
                    toggleBottomBar();
                    stockChartFragment.setExpanded(bottomBarHidden);
                } else if (bodyFragment != null && bodyFragment instanceof CalendarMonthFragment && isBottomBarHidden()) {
                    toggleBottomBar();
                } else {
                    dismissHeaderIfShown();
                }
            }

            if (fragment instanceof StockChartFragment || fragment instanceof HkQuoteFragment || fragment instanceof BasicQuoteFragment || fragment instanceof QuoteDetailFragment || fragment instanceof TeletextFragment2 || fragment instanceof DetailedQuoteFragment || fragment instanceof app.order.DetailedQuoteFragment) {
                BaseFragment bodyFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_surface);
                if (bodyFragment != null && (bodyFragment instanceof StockChartFragment || bodyFragment instanceof HkQuoteFragment || bodyFragment instanceof BasicQuoteFragment || bodyFragment instanceof QuoteDetailFragment || bodyFragment instanceof DetailedQuoteFragment || bodyFragment instanceof app.order.DetailedQuoteFragment)) {
                    ft.remove(bodyFragment);
                }
            }

            if (fragment instanceof UsQuoteFragment || fragment instanceof HkQuoteFragment || fragment instanceof BasicQuoteFragment || fragment instanceof DetailedQuoteFragment || fragment instanceof QuoteDetailFragment || fragment instanceof TeletextFragment2 || fragment instanceof OrderEntryFragment || fragment instanceof app.order.DetailedQuoteFragment || fragment instanceof SettingFragment || fragment instanceof HomeFragment) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            if (activeIndex != -1) {
                ft.setCustomAnimations(activeIndex, pendingExitAnim);
                activeIndex = -1;
                pendingExitAnim = -1;
            }

            ft.replace(com.valletro.cms.R.id.container_body, fragment, fragment.getClass().getCanonicalName());
        }

        ft.commit();

        getSupportFragmentManager().executePendingTransactions();
    }

    // Marks the transition as running and restarts the slide
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bottomBarHidden) {
                bottomBarHidden = true;
                mainHandler2.removeCallbacks(slideRunnable);
                mainHandler2.post(slideRunnable);
            }
        }
    };
    // Slides the body into the bottom bar's place, or back above it, as bottomBarHidden says
    // (the margins toggleBottomBar sets).
    private Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            lp.bottomMargin = bottomBarHidden ? 0 : bodyMarginBottom;
            bodyView.setLayoutParams(lp);
        }
    };


    public boolean dismissHeaderIfShown() {
        if (bottomBarHidden) {
            bottomBarHidden = false;
            Animation anim = AnimationUtils.loadAnimation(this, com.valletro.cms.R.anim.alpha_0_to_100);
            anim.setDuration(250L);
            anim.setAnimationListener(this);
            overlayView.startAnimation(anim);

            mainHandler.removeCallbacks(showRunnable);
            mainHandler2.removeCallbacks(slideRunnable);
            mainHandler2.post(slideRunnable);
            return true;
        } else {
            return false;
        }
    }

	@Override
	public void onResponse(Response response) {

		PairedFlagIntent request = response.getParcelableExtra("request");

		Util.logMessage("MainActivity", "onResponse:" + request.getHighPart());

		int status = response.getIntExtra("status", 5);
		Integer defaultPage = 62;

		// Failed responses: only a few request types need follow-up work. A re-login (4) that the
		// server refused (status above 6; 1 to 6 are network and parse errors) goes on to the switch.
		if (status != 0 && (request.getHighPart() != 4 || status <= 6)) {
			if (request.getHighPart() != 152) {
				if (request.getHighPart() == 436) {
					if (request.getIntExtra("action", 0) == 0) {
						if (request.getStringExtra("market").equalsIgnoreCase("hk")) {
							if (++hkResponseCount == 3) {
								sendPortfolio(quoteList);
								hkResponseCount = 0;
							}
						} else if (request.getStringExtra("market").equalsIgnoreCase("SH/SZ")) {
							if (++shResponseCount == 3) {
								sendPortfolioSh(portfolioList);
								shResponseCount = 0;
							}
						} else if (request.getStringExtra("market").equalsIgnoreCase("US") && ++usResponseCount == 3) {
							sendPortfolioUs(favoriteList);
							usResponseCount = 0;
						}
					}
				} else if (request.getHighPart() == 416) {
					if (isDialogShowing()) {
						hideLoadingDialogOnUiThread();
					}
					setLoginIntent(new AccountInfo());
					if (this.pendingPage == 500) {
						this.pendingPage = 62;
					}
					hideLoadingDialogOnUiThread();
					if (pendingFlag) {
						ArrayList<Integer> stack = new ArrayList<>();
						stack.add(defaultPage);
						appSettings.putExtra("page_stack", stack);
						AppSettingsStore.savePageStack(getApplicationContext(), appSettings);
						appSettings.putExtra("display_rotate_box", false);
						AppSettingsStore.saveDisplayRotateBox(getApplicationContext(), appSettings);
						appSettings.putExtra("last_access_page", this.pendingPage);
						AppSettingsStore.saveLastAccessPage(getApplicationContext(), appSettings);
						appSettings.putExtra("related_warrants_sorting", 0);
						appSettings.putExtra("related_cbbcs_sorting", 0);
					}
					sendLoginRequest();
				} else if (request.getHighPart() == 432) {
					int page = this.pendingPage;
					if (page != 118) {
						Bundle bundle = this.pendingBundle;
						if (bundle == null) {
							openPage(page);
						} else {
							openPageWithBundle(page, bundle);
						}
					}
				}
			}
			return;
		}

		// Successful responses, and re-login (4) responses the server refused, reach this switch.
		switch (request.getHighPart()) {
			case 4: {
				if (response.getIntExtra("status", 5) != 0) {
					Util.logMessage("MainActivity", "relogin Fail");

					AccessControl.setFullAccess(false);
					AccessControl.clear();

					appSettings.putExtra("password", "");
					appSettings.putExtra("user_access_level", -1);
					appSettings.putExtra("is_login", false);
					appSettings.putExtra("temp_price_alert_treat_as_free_user", false);
					appSettings.putExtra("temp_price_alert_diff_user_login", false);

					AppSettingsStore.savePassword(this, appSettings);
					AppSettingsStore.saveUserAccessLevel(this, appSettings);
					AppSettingsStore.saveIsLogin(this, appSettings);

					setLoginIntent(null);
					resetAllFragments();

					appSettings.restoreBasicQuoteShortcut();
					AppSettingsStore.saveMenuContainBasicQuote(this, appSettings);
					break;
				}

				AccountInfo accountInfo = (AccountInfo) response.getParcelableArrayListExtra("body").get(0);

				Util.logMessage("MainActivity", "USER_ID:" + accountInfo.getStringExtra("user_id"));
				Util.logMessage("MainActivity", "ACCESS_LEVEL:" + accountInfo.getIntExtra("access_level", 0));
				Util.logMessage("MainActivity", "FUTURE:" + accountInfo.getBooleanExtra("future", false));
				Util.logMessage("MainActivity", "TEN_DEPTH:" + accountInfo.getBooleanExtra("ten_depth", false));

				setLoginIntent(accountInfo);

				if (hasFullAccess()) {
					AccessControl.setFullAccess(true);
				} else {
					AccessControl.setFullAccess(false);
				}

				if (hasLaunchIntent()) {
					boolean isLogoutToLogin = !appSettings.getBooleanExtra("is_login", false);

					appSettings.putExtra("password", accountInfo.getStringExtra("password"));
					appSettings.putExtra("user_access_level", accountInfo.getIntExtra("access_level", -1));
					appSettings.putExtra("is_login", true);
					AppSettingsStore.savePassword(this, appSettings);
					AppSettingsStore.saveUserAccessLevel(this, appSettings);
					AppSettingsStore.saveIsLogin(this, appSettings);
					sendDeviceInfo();

					if (isLogoutToLogin) {
						resetAllFragments();
					}
				}

				delayHandler2.removeCallbacks(fetchRunnable);
				delayHandler2.removeCallbacks(mRunnableLoginCheck);
				if (hasFullAccess()) {
					delayHandler2.post(fetchRunnable);
				}

				if (hasFullAccess()) {
					appSettings.setBasicQuoteShortcutFirst();
					AppSettingsStore.saveMenuContainBasicQuote(this, appSettings);
				}
				break;
			}
			case 48: {
				if (response.getIntExtra("status", 5) != 0) {
					return;
				}
				ArrayList<ArticleItem> messageList1 = response.getParcelableArrayListExtra("body");
				messageList.clear();
				messageList.addAll(messageList1);

				if (getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body) instanceof TradeListFragment) {
					dispatchEvent(36);
				}
				break;
			}
			case 144: {
				AlertSettings alertSettings = response.getParcelableExtra("body");
				if (alertSettings == null) {
					break;
				}

				Util.logMessage("MainActivity", "DIVIDEND_ALERT: " + alertSettings.getStringExtra("dividend_alert"));
				Util.logMessage("MainActivity", "IPO_START_ALERT: " + alertSettings.getStringExtra("ipo_start_alert"));
				Util.logMessage("MainActivity", "IPO_ANNOUNCE_ALERT: " + alertSettings.getStringExtra("ipo_announce_alert"));
				Util.logMessage("MainActivity", "IPO_LISING_ALERT: " + alertSettings.getStringExtra("ipo_listing_alert"));
				Util.logMessage("MainActivity", "HKEX_EVENT: " + alertSettings.getStringExtra("hkex_event"));
				Util.logMessage("MainActivity", "BREAKING_NEWS_ALERT: " + alertSettings.getStringExtra("breaking_news_alert"));

				// On the first response the settings are parked and GCM registration starts. On the next
				// response the parked settings are sent, not the newly received ones, and the wait
				// ends.
				if (awaitingAlertSetup) {
					AlertSettings pending = pendingAlertSettings;
					if (pending == null) {
						pendingAlertSettings = alertSettings;
						com.google.android.gcm.GCMRegistrar.register(this);
						break;
					}
					awaitingAlertSetup = false;
					sendAlertSettings(pending);
					break;
				}
				sendAlertSettings(alertSettings);
				break;
			}
			case 148:
				Util.logMessage("MainActivity", "SET_ALERT_SETTING:" + response.getIntExtra("status", 5));
				break;
			case 152: {
				appInfo = response.getParcelableExtra("body");
				Util.logMessage("MainActivity", appVersion + " -> " + appInfo.getStringExtra("version_number"));
				int one_time_control = appSettings.getIntExtra("one_time_control", 0) | appInfo.getIntExtra("one_time_control", 0);
				Util.logMessage("MainActivity", "oneTimeControl:::::::::::::::::" + one_time_control);
				appSettings.putExtra("one_time_control", one_time_control);
				AppSettingsStore.saveOneTimeControl(this, appSettings);
				appSettings.putExtra("issuer", appInfo.getStringExtra("issuer"));
				currentTitle = appInfo.getStringExtra("issuer");

				if (allowPopup) {
					showMarketOverviewPopup();
				} else {
					allowPopup = true;
				}
				resumeLanding();
				if (shouldShowNotice()) {
					showImageNotice(imageNotices);
					break;
				}
				if (shouldShowPopupHints(hasPendingItems)) {
					showHintsDialogWithLevel(noticeHtml, 0);
				}
				break;
			}
			case 232: {
				spreadInfo = response.getParcelableExtra("body");
				MarketStatusIntent spreadInfoParam = request.getParcelableExtra("code");

				if (spreadInfoParam != null) {
					ArrayList<MarketStatusIntent> spreadInfoList = new ArrayList<>();
					spreadInfoList.add(spreadInfoParam);
					attachSpreads(spreadInfoParam, null);
					response.putParcelableArrayListExtra("body", spreadInfoList);
				}
				TaskCallback target = this.callbackTarget;
				if (target != null && target.canRequest(request)) {
					this.callbackTarget.onResponse(response);
				}
				break;
			}
			case 256: {
				Util.logMessage("MainActivity", "ServerTime:" + response.getStringExtra("body"));

				long currentTime = System.currentTimeMillis();
				try {
					currentTime = Long.parseLong(response.getStringExtra("body").split("\\|")[0] + "000");
					Util.enabled = true;
				} catch (Exception e) {
					Util.logException(e);
				}

				long diff = currentTime - System.currentTimeMillis();
				Util.logMessage("MainActivity", "TimeDiff:" + diff + " ;IN China: " + Util.enabled);
				Util.timeOffset = diff;
				break;
			}
			case 264: {
				ArrayList<EventIntent> eventIntentList = response.getParcelableArrayListExtra("body");
				TreeMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> eventIntentMap = new TreeMap<>();

				for (EventIntent eventIntent : eventIntentList) {
					addEventToMap(eventIntentMap, eventIntent);
				}
				// The task is kept in calendarLoadTask as well as executed.
				FileUtils.execute(calendarLoadTask = new CalendarLoadTask(eventIntentMap), new Integer[]{0});
				break;
			}
			case 360:
				Util.logMessage("MainActivity", "Price Alert AA DEVICE ID status:" + response.getIntExtra("status", 5));
				Util.logMessage("MainActivity", "Price Alert AA DEVICE ID response code:" + response.getIntExtra("response_code", -1));

				if (response.getIntExtra("status", 5) == 0) {
					if (response.getIntExtra("response_code", -1) == 100) {
						String aaDeviceId = response.getStringExtra("body");
						Util.logMessage("MainActivity", "Price Alert AA DEVICE ID:" + aaDeviceId);

						if (aaDeviceId != null && aaDeviceId.startsWith("PRO")) {
							appSettings.putExtra("aa_device_id", aaDeviceId);
							AppSettingsStore.saveDeviceId(this, appSettings);

							Util.saveXmlFile(
									"id",
									Util.setXmlValue(
											Util.setXmlValue(
													Util.loadXmlFile("id"),
													"x",
													Util.md5Hex(aaDeviceId + "VENDOR_AAID")
											),
											"id", "" + aaDeviceId
									)
							);
						} else {
							appSettings.putExtra("aa_device_id", (String) null);
							AppSettingsStore.saveDeviceId(this, appSettings);
						}
					}
				} else {
					Util.logMessage("MainActivity", "Price Alert AA DEVICE ID message:" + response.getStringExtra("message"));
				}
				break;

			case 364:
				hideLoadingDialogOnUiThread();
				int response_code2 = response.getIntExtra("response_code", -1111);

				switch (response_code2) {
					case 100:
						ArrayList<AlertItem> alertList = response.getParcelableArrayListExtra("body");
						if (alertList.size() == 0) {
							AlertItem alertItem = new AlertItem();
							alertItem.putExtra("symbol", "" + appSettings.getIntExtra("temp_price_alert_current_symbol", 0));
							showTempPriceAlert(null, 0, alertItem, false, 0);
						} else {
							showTempPriceAlert(null, 1, alertList.get(0), false, 0);
						}
						break;
					default:
						showTempPriceAlert(null, 0, null, false, 0);
						break;
				}
				break;

			case 368:
				hideLoadingDialogOnUiThread();
				int response_code = response.getIntExtra("response_code", -1111);

				switch (response_code) {
					case -1012:
						// appInfo is null until an app-info (152) response has arrived; in that
						// case the server message dialog is shown instead.
						if (appInfo != null && appInfo.getBooleanExtra("is_price_alert_subscription_page_shown", false)) {
							if (webView == null) {
								webView = new WebView(this);
								webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
								webView.setBackgroundColor(getResources().getColor(com.valletro.cms.R.color.white));
								webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								webView.getSettings().setJavaScriptEnabled(true);
								webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
								webView.setHorizontalScrollBarEnabled(false);
								webView.setVerticalScrollBarEnabled(false);
								webView.getSettings().setLoadWithOverviewMode(true);
								webView.getSettings().setUseWideViewPort(true);
								webView.getSettings().setSavePassword(false);

								webView.setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

										if (urlNewString.endsWith("action close")) {
											view.loadUrl("about:blank");
											overlayContainer.removeAllViews();
										} else {
											view.loadUrl("about:blank");
											overlayContainer.removeAllViews();
											Intent launchIntent = new Intent(Intent.ACTION_VIEW);
											launchIntent.setData(Uri.parse(urlNewString));
											launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(launchIntent);
										}
										return true;
									}
								});

								Util.removeJsInterfaces(webView);
							}

							if (overlayContainer == null) {
								overlayContainer = (FrameLayout) findViewById(com.valletro.cms.R.id.container_price_alert);
							}

							overlayContainer.removeAllViews();
							overlayContainer.addView(webView);
							webView.loadUrl(AppUrls.priceAlertUrls[appSettings.getIntExtra("language", 0)]);
						} else {
							alertDialog2 = Util.buildOneButtonDialog(
									this,
									response.getStringExtra("message"),
									getString(com.valletro.cms.R.string.confirm),
									null
							);
							alertDialog2.show();
						}
						break;
					case 100:
						// The backup is only sent with a member logged in and auto-backup enabled.
						// The recorded time uses the server-adjusted clock.
						if (hasLaunchIntent() && appSettings.getBooleanExtra("aacloud_auto_backup", false)) {
							PairedFlagIntent backupRequest = new PairedFlagIntent();
							backupRequest.setHighPart(384);
							backupRequest.putExtra("action", "D2M");
							backupRequest.putExtra("member_id", getUserSession().getStringExtra("member_id"));
							backupRequest.putExtra("device_id", appSettings.getStringExtra("aa_device_id"));
							sendRequest(backupRequest, this);
							String lastUpdateTime = DateFormats.dateTimeFormat.format(new Date(Util.currentTimeWithOffset()));
							appSettings.putExtra("aacloud_auto_backup_last_update_time", lastUpdateTime);
							AppSettingsStore.saveAacloudAutoBackupLastUpdateTime(this, appSettings);
						}

						dispatchEvent(52);
						break;
					default:
						alertDialog2 = Util.buildOneButtonDialog(
								this,
								response.getStringExtra("message"),
								getString(com.valletro.cms.R.string.confirm),
								null
						);
						alertDialog2.show();
						break;
				}
				break;

			case 372:
				Util.logMessage("MainActivity", "Price Alert Counter status:" + response.getIntExtra("status", 5));
				Util.logMessage("MainActivity", "Price Alert Counter response code:" + response.getIntExtra("response_code", -1));

				if (response.getIntExtra("status", 5) == 0) {
					if (response.getIntExtra("response_code", -1) == 100) {
						Util.logMessage("MainActivity", "Price Alert Counter:" + response.getIntExtra("body", -1));
						appSettings.putExtra("price_alert_count", response.getIntExtra("body", -1));
					} else {
						Util.logMessage("MainActivity", "Price Alert Counter message:" + response.getStringExtra("message"));
					}
				}
				break;

			case 416:
				setLoginIntent((AccountInfo) response.getParcelableArrayListExtra("body").get(0));
				if (this.pendingPage != 118) {
					resetAllFragments();
				}
				sendLoginRequest();
				if (this.pendingPage == 118) {
					try {
						((AccountInfoFragment) getSupportFragmentManager().findFragmentByTag(AccountInfoFragment.class.getCanonicalName())).onResume();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case 432: {
				if (isDialogShowing()) {
					hideLoadingDialogOnUiThread();
				}
				appSettings.putExtra("aa_device_id", response.getStringExtra("body"));
				if (this.pendingPage == 500) {
					this.pendingPage = 62;
				}
				hideLoadingDialogOnUiThread();

				if (pendingFlag) {
					ArrayList<Integer> stack = new ArrayList<>();
					stack.add(defaultPage);
					appSettings.putExtra("page_stack", stack);
					AppSettingsStore.savePageStack(getApplicationContext(), appSettings);

					appSettings.putExtra("display_rotate_box", false);
					AppSettingsStore.saveDisplayRotateBox(getApplicationContext(), appSettings);

					appSettings.putExtra("last_access_page", this.pendingPage);
					AppSettingsStore.saveLastAccessPage(getApplicationContext(), appSettings);

					appSettings.putExtra("related_warrants_sorting", 0);
					appSettings.putExtra("related_cbbcs_sorting", 0);
				}

				int page = this.pendingPage;
				if (page != 118) {
					Bundle bundle = this.pendingBundle;
					if (bundle == null) {
						openPage(page);
					} else {
						openPageWithBundle(page, bundle);
					}
				}
				this.pendingPage = -1;
				this.pendingBundle = null;
				pendingFlag = false;

				// Restore the saved portfolios for this device
				StockApi.updateWatchlist(false, true, appSettings.getStringExtra("aa_device_id"), null, new HttpClient.ResponseListener() {
					@Override
					public void onSuccess(String url, Object result) {
						StockList stockList = StockParser.parseSearchResult((String) result);
						if (stockList.title.equalsIgnoreCase("100")) {
							ArrayList<Integer> hkList = new ArrayList<>();
							ArrayList<Integer> shList = new ArrayList<>();
							ArrayList<String> usList = new ArrayList<>();
							for (String symbol : stockList.symbols) {
								if (Util.getMarketType(symbol) == AppUrls.MarketCode.HK) {
									hkList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.MarketCode.SHA
										|| Util.getMarketType(symbol) == AppUrls.MarketCode.SHB) {
									shList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.MarketCode.SZA
										|| Util.getMarketType(symbol) == AppUrls.MarketCode.SZB) {
									shList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.MarketCode.US) {
									usList.add(symbol);
								}
							}
							Portfolio hkPortfolio = AppSettingsStore.loadGroupedMyPortfolioHk(MainActivity.this.getBaseContext());
							hkPortfolio.putExtra("my_portfolio_list", hkList);
							AppSettingsStore.saveGroupedMyPortfolioHk(MainActivity.this.getBaseContext(), hkPortfolio);
							Portfolio shPortfolio = AppSettingsStore.loadGroupedMyPortfolioCn(MainActivity.this.getBaseContext());
							shPortfolio.putExtra("my_portfolio_list", shList);
							AppSettingsStore.saveGroupedMyPortfolioCn(MainActivity.this.getBaseContext(), shPortfolio);
							Portfolio usPortfolio = AppSettingsStore.loadGroupedMyPortfolioUs(MainActivity.this.getBaseContext());
							usPortfolio.putExtra("my_portfolio_list", usList);
							AppSettingsStore.saveGroupedMyPortfolioUs(MainActivity.this.getBaseContext(), usPortfolio);
							ArrayList<String> sequence = stockList.names;
							AppSettingsStore.saveGroupMyPortfolioSequence(MainActivity.this.getBaseContext(), sequence);
						}
					}

					@Override
					public void onError(String url, String message) {}

					@Override
					public void onUnknownHost(String url, String message) {}
				});
				// Restore the latest searches for this device
				StockApi.updateWatchlist(false, false, appSettings.getStringExtra("aa_device_id"), null, new HttpClient.ResponseListener() {
					@Override
					public void onSuccess(String url, Object result) {
						StockList stockList = StockParser.parseSearchResult((String) result);
						if (stockList.title.equalsIgnoreCase("100")) {
							ArrayList<Integer> hkList = new ArrayList<>();
							ArrayList<Integer> shList = new ArrayList<>();
							ArrayList<String> usList = new ArrayList<>();
							for (String symbol : stockList.symbols) {
								if (Util.getMarketType(symbol) == AppUrls.MarketCode.HK) {
									hkList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.MarketCode.SHA
										|| Util.getMarketType(symbol) == AppUrls.MarketCode.SHB) {
									shList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.MarketCode.SZA
										|| Util.getMarketType(symbol) == AppUrls.MarketCode.SZB) {
									shList.add(Integer.valueOf(Integer.parseInt(symbol)));
								}
								if (Util.getMarketType(symbol) == AppUrls.MarketCode.US) {
									usList.add(symbol);
								}
							}
							MainActivity.appSettings.putExtra("latest_search", hkList);
							AppSettingsStore.saveLatestSearch(MainActivity.this.getBaseContext(), MainActivity.appSettings);
							MainActivity.appSettings.putExtra("latest_search_sh", shList);
							AppSettingsStore.saveLatestSearchSh(MainActivity.this.getBaseContext(), MainActivity.appSettings);
							MainActivity.appSettings.putExtra("latest_search_us", usList);
							AppSettingsStore.saveLatestSearchUs(MainActivity.this.getBaseContext(), MainActivity.appSettings);
							ArrayList<String> sequence = stockList.names;
							AppSettingsStore.saveWatchlistSequence(MainActivity.this.getBaseContext(), sequence);
						}
					}

					@Override
					public void onError(String url, String message) {}

					@Override
					public void onUnknownHost(String url, String message) {}
				});
				MainActivity.lastSyncTime = System.currentTimeMillis();
				scheduleLatestSearchUpload();
				scheduleIdleTimer();
				break;
			}
			default:
				break;
		}
	}
}
