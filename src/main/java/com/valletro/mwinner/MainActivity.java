package com.valletro.mwinner;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import androidx.fragment.app.Fragment;
import app.adapter.PopupListAdapter;
import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.ForceUpgradeDialog;
import app.dialog.NumberInputDialog;
import app.dialog2.NumpadDialog;
import app.dialog2.PopupWindowCenter;
import app.dialog2.PopupWindowWithControl;
import app.dialog2.SimpleStockInputDialog;
import app.model.AccountInfo;
import app.model.AlertSettings;
import app.model.AppInfoIntent;
import app.model.ArticleItem;
import app.model.BrokerNameIntent;
import app.model.Portfolio;
import app.model.SpreadInfo;
import app.model4.PlainIntentH;
import app.ui.StatusBarTint;
import app.util.ForegroundChecker;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.mpaas.mps.adapter.api.MPPush;
import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import java.util.ArrayList;
import java.util.Map;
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
    static SearchHistoryIntent launchIntent;
    private NumberInputDialog fragmentThirdPage;
    private PopupListAdapter popupAdapter, listAdapter;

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

    public SearchHistoryIntent getLaunchIntent() {
        return launchIntent;
    }

    /** Closes the list popup that showListPopup opened. */
    public void dismissListDialog() {
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.dismiss();
        }
    }

    public void refreshCurrentFragment() {
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.refresh();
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
}
