package com.valletro.mwinner;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.adapter.PopupListAdapter;
import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordDialog;
import app.dialog.CmsResultDialogFragment;
import app.dialog.StockInputDialogFragment;
import app.fragment.BaseFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.TeletextFragment2;
import app.fragment.TitleBarFragment;

import app.model.AccountInfo;
import app.model.AppInfoIntent;
import app.model.ArticleItem;
import app.model.EventIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.net.HttpClient;
import app.net.IpoStatusCache;
import app.net.ServerRequests;
import app.popup.UpperPopupWindow;
import app.core2.AppConfig;
import app.core2.AbstractRequestCallback;
import app.model4.PlainIntentE;

import social.WatchlistManager;

import com.valletro.android.dm.BaseActivity;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

import protocol.Request;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
        DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {
    private TitleBarFragment headerFragment;
    public ChangePasswordDialog adManager;

    private MarketOverviewFragment.OnCloseListener refreshListener = new MarketOverviewFragment.OnCloseListener() {
        @Override
        public void onClose() {
            // The market overview's close event triggers the notice box.
            showNoticeBox();
        }
    };
    final Runnable hideRunnable = new HideTask(this);
    // the responses to the device info request are not used
    private AbstractRequestCallback requestCallback = new AbstractRequestCallback() {
        @Override
        public void onResponse(Request request, Object response) {}

        @Override
        public void onError(Request request, Exception e) {}
    };

    public void resetAndShowFragment(int page, Bundle bundle) {
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                .findFragmentById(com.valletro.cms.R.id.container_market_overview);
        if (fragment != null) {
            // The old fragment is removed synchronously, so the container is empty before the page
            // opens.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        openPageWithBundle(page, bundle);
    }

    public void selectTabIndex(int index) {
        headerFragment.setRightTextColor(index);
    }


    public void handleFullScreenRequest(int id, Bundle arguments, int container) {
        Util.logMessage("MainActivity", "onShowFullScreenFragment");

        if (id == 52) {
            String uri = arguments.getString("message");
            String URINew = "";
            try {
                // If decoding fails, URINew stays empty. UTF-8 is always available, so in practice
                // the catch is not reached.
                URINew = URLDecoder.decode(uri, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // The decoded text is split on "__", and the first "oadest=" token becomes the target.
            // If no token matches, the whole decoded string is used.
            Tokenizer data = TokenizerFactory.createFor(URINew, "__");
            int size = data.countTokens();
            for (int i = 0; i < size; i++) {
                String part = data.nextToken();
                if (part.startsWith("oadest=")) {
                    URINew = part.replaceFirst("oadest=", "");
                    break;
                }
            }

            // The telprompt scheme is rewritten to tel so it can be opened with ACTION_VIEW in the
            // dialer branch below.
            if (URINew.startsWith("telprompt:")) {
                URINew = URINew.replace("telprompt:", "tel:");
            }
            Util.logMessage("MainActivity", "url:" + uri);
            Util.logMessage("MainActivity", "decodedUrl:" + URINew);

            Uri mUri = Uri.parse(URINew);
            // && binds tighter than ||, so each scheme comparison is guarded by its own null
            // check.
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
                // A Play link without an "id" query parameter is dropped silently.
                if (packageName == null) {
                    return;
                }

                // When the Play Store cannot be used, the link is shown in LandingActivity, with
                // the decoded URL replacing "message".
                if (Util.isPlayStoreUnavailable()) {
                    Intent intent = new Intent(MainActivity.this, LandingActivity.class);
                    arguments.putString("message", URINew);
                    intent.putExtra("bundle", arguments);
                    // All launches from this method use the same request code, 12345.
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
                // The extension check runs on the original encoded "message", not on URINew. Only
                // the mp4/3gp case replaces "message" with the decoded URL; the other case passes
                // the bundle unchanged.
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
            // An occupied container is left untouched, so a second request for the same container
            // does nothing until its fragment is removed.
            BaseFragment mPortraitFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(container);
            if (mPortraitFragment != null) {
                return;
            }
            Fragment fragment = createFragment(id);
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            if (id == 56) {
                // This cast relies on createFragment(56) returning a MarketOverviewFragment.
                MarketOverviewFragment fragment1 = (MarketOverviewFragment) fragment;
                fragment1.setCloseListener(refreshListener);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // These ids fade in with the soft input set to adjust-resize. All other ids slide in
            // and leave the soft input mode unchanged.
            if (id == 51 || id == 55
                    || id == 56 || id == 91) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                transaction.setCustomAnimations(com.valletro.cms.R.anim.fragment_alpha_0_to_100, com.valletro.cms.R.anim.fragment_alpha_100_to_0);
            } else {
                transaction.setCustomAnimations(com.valletro.cms.R.anim.fragment_slide_in, com.valletro.cms.R.anim.fragment_slide_out);
            }
            transaction.replace(container, fragment, fragment.getClass().getCanonicalName());
            transaction.commit();
            // The transaction is executed immediately, so the next findFragmentById on this
            // container already sees the new fragment.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    public void selectSubTab(int index) {
        headerFragment.setRightVisibility(index);
    }

    public void showMessage(String title, String msg) {
        showMessageWithCallback(title, msg, false, null);
    }

    public String getPageKey() {
        return headerFragment.getDisplayedText();
    }

    public void selectSortMode(int mode) {
        headerFragment.showShortcutText(mode);
    }

    public void showMessageWithCallback(String title, String msg, boolean autoDismission,
                                        CmsResultDialogFragment.CloseListener listener) {
        showMessageOnUiThread(title, msg, autoDismission, listener, "", 0);
    }

    public void requestAccountInfo() {
        // The session parcel "aa01" must be present, or the getStringExtra calls below throw.
        final PlainIntentE intent = launchIntent.getParcelableExtra("aa01");
        Request request = super.getRequestFactory().createRequest(hkidrRecordCallback);
        request.put((int) 0, intent.getStringExtra("aa0"));
        // The "language" extra indexes AppUrls.languageCodes and defaults to index 0.
        request.put((int) 2, AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)]);
        request.put((int) 54, intent.getStringExtra("aa6"));
        super.sendRequest((short) 562, request);
    }

    public void selectFilterType(int type) {
        headerFragment.setShortcutVisibility(type);
    }

    public void showMessageOnUiThread(final String title, final String msg, final boolean autoDismission,
                                   final CmsResultDialogFragment.CloseListener listener, final String extra, final int logoutIndicator) {
        // The busy and pending-request flags are cleared before the message dialog is queued.
        isBusy = false;
        hasPendingRequest = false;
        runOnUiThread(() -> showLoginError(title, msg, logoutIndicator, autoDismission, listener, extra));
    }

    public void refreshPage() {
        headerFragment.showRightAndLeftButtons();
    }

    public void selectPeriod(int resId) {
        headerFragment.setSubTitleRes(resId);
    }

    public void setSearchText(CharSequence title) {
        headerFragment.setSubTitle(title);
    }

    public void scheduleRefresh() {
        // Any pending run is removed first, so at most one is queued and the 60-second delay
        // restarts on each call.
        uiHandler.removeCallbacks(hideRunnable);
        uiHandler.postDelayed(hideRunnable, 60000L);
    }

    /**
     * animationEnded records which state the bar is in. Showing restores bodyMarginBottom, and
     * hiding sets the margin to 0.
     */
    public void toggleBottomBar() {
        if (animationEnded) {
            animationEnded = false;
            Animation alphaAnim = AnimationUtils.loadAnimation(MainActivity.this, com.valletro.cms.R.anim.alpha_0_to_100);
            alphaAnim.setDuration(250L);
            alphaAnim.setAnimationListener(this);
            overlayView.startAnimation(alphaAnim);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            lp.bottomMargin = bodyMarginBottom;
            Util.logMessage("MainActivity", "bottomMargin: " + bodyMarginBottom);
            bodyView.setLayoutParams(lp);
        } else {
            animationEnded = true;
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
        ServerRequests.fetchConfig(new HttpClient.ResultCallback() {
            @Override
            public void onFailure(String url) {
                countDownMillis = 5000;//Init Count Down
                loadImageNotices();
            }

            @Override
            public void onResponse(String url, Object response) {
                String rxt = response.toString();
                try {
                    JSONObject json = new JSONObject(rxt);
                    // optInt returns 0 when "count_down_second" is missing or not a number, which
                    // gives a count-down of 0 ms. The 5000 ms fallback applies only when the
                    // response is not parseable JSON.
                    countDownMillis = json.optInt("count_down_second");
                    // from seconds to ms
                    countDownMillis = countDownMillis * 1000;
                    Util.logInfo("MainActivity", "Get count down time: " + countDownMillis);
                } catch (Exception e) {
                    countDownMillis = 5000; // fall back to 5 seconds
                    Util.logMessage("MainActivity", e.getMessage());
                }
                // This is parsed separately so that a failure while loading IPO statuses cannot
                // overwrite the count-down already set. loadImageNotices runs on every outcome:
                // failure, unknown host and response.
                try {
                    JSONObject json = new JSONObject(rxt);
                    String ipoStatus = json.optString("ipoStatus");
                    IpoStatusCache.getInstance().loadStatuses(ipoStatus);
                } catch (Exception e) {
                    Util.logMessage("MainActivity", e.getMessage());
                }

                loadImageNotices();
            }

            @Override
            public void onHostUnknown() {
                countDownMillis = 5000; // Init Count Down
                loadImageNotices();
            }
        });
    }

    public void refreshBodyFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
        // Only a TeletextFragment2 in the body container is affected; any other fragment is left
        // as is.
        if (f instanceof TeletextFragment2) {
            TeletextFragment2 baseFragment = (TeletextFragment2) f;
            baseFragment.setUseArguments(false);
        }
    }

    public void requestTradeStatus(String access_level, String clients) {
        // When offline, no request is sent and a network error dialog is shown instead.
        if (Util.isNetworkAvailable(getApplication())) {
            runOnUiSafely();
            final PlainIntentE intent = launchIntent.getParcelableExtra("aa01");
            Request request = super.getRequestFactory().createRequest(changePasswordCallback);
            request.put((int) 0, intent.getStringExtra("aa0"));
            request.put((int) 619, access_level);
            request.put((int) 620, clients);
            request.put((int) 54, intent.getStringExtra("aa6"));
            request.put((int) 2, AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)]);
            super.sendRequest((short) 537, request);
        } else {
            if (isDialogShowing()) {
                updateHeaderUi();
            }
            String innerMessage = getString(com.valletro.cms.R.string.network_error);
            Util.showSuccessFailSimple(getSupportFragmentManager(), innerMessage, false, null);
        }
    }

    public void requestBrokerageList() {
        PairedFlagIntent task = new PairedFlagIntent();
        task.setParts(152, 0);
        executeTask(task, this);
    }

    public void setNotificationEnabled(boolean enable) {
        headerFragment.setTeletextChecked(enable);
    }

    public void scheduleDelayedUpdate() {
        // As with scheduleRefresh, repeated calls restart the 1-second delay rather than stacking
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

    public void setRefreshInterval(int hour) {
        headerFragment.setDescVisibility(hour);
    }

    public void hideBottomBar() {
        // This has no effect when the bar is already hidden. The zero duration makes the fade
        // immediate.
        if (!animationEnded) {
            animationEnded = true;
            Animation alphaAnim = AnimationUtils.loadAnimation(MainActivity.this, com.valletro.cms.R.anim.alpha_100_to_0);
            alphaAnim.setDuration(0L);
            alphaAnim.setAnimationListener(this);
            overlayView.startAnimation(alphaAnim);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            lp.bottomMargin = 0;
            bodyView.setLayoutParams(lp);
        }
    }

    public void sendDeviceInfo(String biUserName, String deviceToken) {
        Request request = super.getRequestFactory().createRequest(requestCallback);
        request.put((int) 2, AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)]);
        request.put((int) 54, deviceToken);
        request.put((int) 0, biUserName);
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
        request.put((int) 640, sb.toString());
        Util.logInfo("MainActivity", "Get builder info: " + sb.toString());
        // The final argument is passed as false. Responses go to requestCallback, which ignores
        // them.
        super.sendRequestWithFlag((short) 555, request, false);
    }

    public void setLanguageCode(String code) {
        headerFragment.setNewsIndicatorText(code);
    }}
