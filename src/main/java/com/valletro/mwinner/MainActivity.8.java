package com.valletro.mwinner;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.adapter.PopupListAdapter;
import app.config.FileUtils;
import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordAlertDialog;
import app.dialog.ChangePasswordDialog;
import app.dialog.NoticeHintsDialog;
import app.fragment.BaseFragment;
import app.fragment.HomeMenuFragment;
import fragment.SectionFragment;
import app.fragment.TitleBarFragment;
import app.model4.PlainIntentH;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.UploadResponse;
import app.net.HttpClient;
import app.net.ServerRequests;
import app.dialog2.PopupWindowCenter;
import app.popup.TitledPopupWindow;

import com.valletro.android.dm.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import protocol.Request;
import protocol.StockRecord;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, social.WatchlistManager.SocialCallback, View.OnClickListener {

    private ContentLoadTask loadTask;

    private TitleBarFragment headerFragment;
    private HomeMenuFragment menuFragment;

    public void loadNotices() {
        // Every outcome ends in requestBrokerageList: no notices, parse or asset error, request
        // failure and unknown host. The next step therefore runs whether or not notices load. An
        // unset "language" extra falls back to index 0.
        ServerRequests.fetchPopupNotices(AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)],
            new HttpClient.ResultCallback() {
                private void parseNotices(String response) {

                    try {
                        org.json.JSONObject rootObj = new org.json.JSONObject(response);
                        final int count = rootObj.optInt("Count");
                        // With a count of 0 nothing is built, and noticeHtml keeps its previous
                        // value.
                        if (count == 0) {
                            requestBrokerageList();
                            return;
                        }
                        JSONArray noticesArray = rootObj.getJSONArray("NoticesList");
                        StringBuilder noticesBuilder = new StringBuilder();
                        int i = 0;
                        // Notices are numbered from 1, so the first heading reads "<title> #1".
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
                        BufferedReader reader1 = new BufferedReader(new InputStreamReader(assetManager.open("popup_notice.html")));
                        String mLine;
                        StringBuilder builder = new StringBuilder();
                        // readLine drops line breaks, so the template lines are joined with no
                        // newline between them.
                        while ((mLine = reader1.readLine()) != null) {
                            builder.append(mLine);
                        }
                        html = builder.toString();
                        // The asset template holds "%@" where the notices go
                        noticeHtml = html.replace("%@", noticesBuilder.toString());
                        Util.logMessage("MainActivity", noticeHtml);
                        requestBrokerageList();
                    } catch (final Exception e) {
                        Util.logMessage("MainActivity", e.getMessage());
                        requestBrokerageList();
                    }
                }

                @Override
                public void onResponse(String rqstName, Object response) {
                    final String obd = response.toString();
                    // The body is turned into a string first, so both the parsing and the
                    // follow-up request run on the UI thread.
                    runOnUiThread(() -> parseNotices(obd));
                }

                @Override
                public void onFailure(String funName) {
                    requestBrokerageList();
                }

                @Override
                public void onHostUnknown() {
                    requestBrokerageList();
                }
            });
    }

    public void setHeaderState(int state) {
        headerFragment.setNewsIndicatorVisibility(state);
    }

    /**
     * Each call starts a separate thread, so initServices can run more than once at the same time.
     */
    public void startWorker() {
        new Thread(() -> {
            MainActivity.this.initServices();
        }).start();
    }

    /**
     * The layout-mode and login checks come first, so calendarLoaded is only reset when a load
     * actually starts. onCalendarReady stays silent until it is set again.
     */
    public void fetchData() {
        TreeMap<String, Object> taskList = new TreeMap<String, Object>();
        if (getLayoutMode() == 2) {
            return;
        }
        if (!isLoggedIn()) {
            return;
        }
        calendarLoaded = false;
        ContentLoadTask lTask = new ContentLoadTask(taskList);
        loadTask = lTask;
        FileUtils.execute(lTask, new Integer[]{0});
    }

    public void setHeaderTitle(String caption) {
        headerFragment.setTitleText(caption);
    }
    final Runnable hideRunnable = new DeviceRegistrationTask(this);

    /**
     * Only cancels posts of hideRunnable that are still pending on uiHandler; one already running
     * is not stopped.
     */
    public void cancelHide() {
        uiHandler.removeCallbacks(hideRunnable);
    }

    public void resetAllFragments() {
        resetFragments(true);
    }

    public void loadImageNotices() {
        ServerRequests.fetchMobileVersion(AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)], new VersionCheckCallback(this));
    }

    public void setHeaderVisible(boolean state) {
        headerFragment.setTitleLayoutVisible(state);
    }

    public void removeHeaderFragment() {
        if ((BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_surface) != null) {
            FragmentTransaction trans = getSupportFragmentManager().m();
            if (getSupportFragmentManager().h0(com.valletro.cms.R.id.container_surface) != null) {
                trans.n(getSupportFragmentManager().h0(com.valletro.cms.R.id.container_surface));
            }
            trans.i();
        }
    }

    /**
     * Does nothing until checkBrokerage is set, or while the activity is finishing. On logout,
     * each overlay container is cleared in its own transaction before the header, menu and body
     * are removed.
     */
    public void resetFragments(boolean logout) {
        if (!checkBrokerage) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (logout) {
            BaseFragment fmt2 = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_landing);
            if (fmt2 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().m();
                trans1.n(fmt2);
                trans1.i();
                getSupportFragmentManager().e0();
            }

            BaseFragment fmt3 = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_crazy_ad);
            if (fmt3 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().m();
                trans1.n(fmt3);
                trans1.i();
                getSupportFragmentManager().e0();
            }

            BaseFragment fmt4 = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_surface);
            if (fmt4 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().m();
                trans1.n(fmt4);
                trans1.i();
                getSupportFragmentManager().e0();
            }

            BaseFragment fmt5 = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_surface_2);
            if (fmt5 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().m();
                trans1.n(fmt5);
                trans1.i();
                getSupportFragmentManager().e0();
            }

            BaseFragment fmt6 = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_login);
            if (fmt6 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().m();
                trans1.n(fmt6);
                trans1.i();
                getSupportFragmentManager().e0();
            }

            BaseFragment fmt7 = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_login_msg);
            if (fmt7 != null) {
                FragmentTransaction trans1 = getSupportFragmentManager().m();
                trans1.n(fmt7);
                trans1.i();
                getSupportFragmentManager().e0();
            }
        }

        Fragment fmt = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_body);
        if (headerFragment.isAdded() || menuFragment.isAdded() || (fmt != null && fmt.isAdded())) {
            FragmentTransaction trans = getSupportFragmentManager().m();

            if (headerFragment.isAdded())
                trans.n(headerFragment);
            if (menuFragment.isAdded())
                trans.n(menuFragment);
            trans.n(fmt);
            trans.i();

            // Re-add header and menu, then reopen the top page of the stack
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag here means dismissHeaderIfShown returns false until
                    // showRunnable sets it again.
                    animationEnded = false;
                    FragmentTransaction trans = getSupportFragmentManager().m();
                    trans.b(com.valletro.cms.R.id.container_header, headerFragment, TitleBarFragment.class.getCanonicalName());
                    trans.b(com.valletro.cms.R.id.container_menu, menuFragment, HomeMenuFragment.class.getCanonicalName());
                    trans.i();

                    // Takes and removes the first entry of the stored "page_stack", so that list
                    // must be present and non-empty when this runs.
                    int lastPage = MainActivity.launchIntent.getIntegerArrayListExtra("page_stack")
                        .remove(0).intValue();
                    AccountInfo session = getUserSession();
                    switch (lastPage) {
                        // Pages 43 to 47 need a signed-in session. Without one, the stack becomes
                        // [42, 62] and is saved. Then 42 is taken off and opened, leaving [62].
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47: {
                            if (session == null) {
                                ArrayList<Integer> stack = new ArrayList<Integer>();
                                stack.add(62);
                                stack.add(0, 42);
                                launchIntent.putExtra("page_stack", stack);
                                AppSettingsStore.savePageStack(MainActivity.this, launchIntent);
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
            // Language 1 maps to zh_CN, 2 to zh_TW, and anything else, including an unset extra,
            // to en_US.
            int lang = launchIntent.getIntExtra("language", 0);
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
            // Success and failure both end in loadNotices. Image notices, then text notices, then
            // the brokerage list always run in that order.
            Util.sendRequest(urlGot, new v8.f_2() {

                @Override
                public void a(v8.e_2 call, IOException e) {
                    loadNotices();
                }

                @Override
                public void b(v8.e_2 call, v8.e0_2 responseString) {
                    try {
                        UploadResponse imageNoticeResp = new c6.f_2().b().i(responseString.a().f(), UploadResponse.class);
                        if (imageNoticeResp != null) {
                            // "successful" is compared to "true" ignoring case. Any other value
                            // only logs the errors.
                            if (imageNoticeResp.successful.equalsIgnoreCase("true")) {
                                ArrayList<UploadResponse.OutputItem> notices = imageNoticeResp.output;
                                for (int i = 0; i < notices.size(); i++) {
                                    Util.logInfo("MainActivity", "imageNotice at index " + i + ":");
                                    PlainIntentH record = new PlainIntentH();
                                    // Keys aa0 to aa4 hold id, data URI, redirect URI, file name
                                    // and order.
                                    record.putExtra("aa0", notices.get(i).imageNoticeId);
                                    record.putExtra("aa1", notices.get(i).dataUri);
                                    record.putExtra("aa2", notices.get(i).redirectUri);
                                    record.putExtra("aa3", notices.get(i).filename);
                                    record.putExtra("aa4", notices.get(i).order);
                                    // imageNotices is only appended to here, so each call adds to
                                    // what earlier calls stored.
                                    imageNotices.add(record);
                                }
                            } else {
                                Util.logInfo("MainActivity", "PlainIntentH exception: " + imageNoticeResp.errors);
                            }
                        }
                    } catch (Exception e) {
                    	Util.logErrorMessage("MainActivity", e);
                    }
                    loadNotices();
                }
            });

        } catch (Exception ex) {
            Util.logException(ex);
        }
    }

    private Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            BackgroundLoadTask fetchTask = new BackgroundLoadTask();
            FileUtils.execute(fetchTask, new Integer[]{0});
        }
    };

    @Override
    public void c(Bundle savedInstanceState) {
        AppSettingsStore.saveAuthToken(this, this.facebookHelper.g());
        AppSettingsStore.saveTimestamp(this, this.facebookHelper.f());

        BaseFragment surface = (BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_surface);

        if (facebookHelper.h()) {
            publishShare();
        }
    }

    // Marks the transition as running and restarts the slide
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the first post after a reset restarts the slide. Further posts do nothing until
            // dismissHeaderIfShown clears the flag.
            if (!animationEnded) {
                animationEnded = true;
                mainHandler2.removeCallbacks(slideRunnable);
                mainHandler2.post(slideRunnable);
            }
        }
    };
    private SectionFragment.Listener sectionListener = new SectionFragment.Listener() {
        @Override
        public void onEvent() {
            handleSectionEvent();
        }
    };

    public void setHeaderPage2(int page) {
        headerFragment.setZoomVisibility(page);
    }

    @Override
    public void d(social.WatchlistManager.SocialError error) {
    }

    public void requestMarketData() {
        PairedFlagIntent intent = new PairedFlagIntent();
        intent.setParts(256, 0);
        sendRequest(intent, MainActivity.this);
    }

    @Override
    public void e(social.WatchlistManager.DialogError exception) {

    }


    /**
     * Returns true only while a transition is marked. Then it runs a 250 ms fade on the overlay,
     * cancels any pending showRunnable and restarts slideRunnable.
     */
    public boolean dismissHeaderIfShown() {
        if (animationEnded) {
            animationEnded = false;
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

    /**
     * Only type code "2" (case ignored) with sub-type S, E, T or H qualifies. The sub-type match
     * is case-sensitive, so "s" returns false, as do "N", empty and any other code.
     */
    public boolean isEligibleMarketType(StockRecord type) {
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

    public void refreshMenu() {
        menuFragment.enableShortcuts();
    }

    public boolean isMarketOverviewShown() {
        if ((BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_market_overview) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Offline, any loading dialog is hidden and a network error is shown. Online, key 54 is sent
     * only for a non-empty date.
     */
    public void sendNetworkRequest(String marketId, String instrIndex, String dateValue) {
        if (Util.isNetworkConnected(getApplication())) {
            runOnUiSafely();
            Request req = super.getRequestFactory().create(requestKey);

            req.put(0, marketId);
            req.put(633, instrIndex);
            req.put(2, AppUrls.languageCodes[launchIntent.getIntExtra("language", 0)]);

            if (dateValue != null && !dateValue.isEmpty()) {
                req.put(54, dateValue);
            }
            super.submitRequest((short) 549, req);

        } else {
            if (isDialogShowing()) {
                updateHeaderUi();
            }

            Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.network_error), false, null);

        }

    }

    public ChangePasswordDialog adManager;

    /**
     * The dialog is created once, so isFirst is read only on the first call. Later calls keep the
     * first bundle value.
     */
    public void showChangePasswordDialog(boolean isFirst) {
        if (adManager == null) {
            adManager = new ChangePasswordDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFirstTimeLogin", isFirst);
            adManager.setArguments(bundle);
        }
        adManager.setListener(new ChangePasswordDialog.ChangePasswordListener() {
            @Override
            public void onSubmit(String oldPassword, String username, String newPassword) {
                // The error shows when the second and third arguments differ. Only when they match
                // is requestTradeStatus called, with the first and third.
                if (!username.equals(newPassword)) {
                    adManager.setErrorVisible(true);
                } else {
                    adManager.setErrorVisible(false);
                    requestTradeStatus(oldPassword, newPassword);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        adManager.V(getSupportFragmentManager(), "ChangePasswordDialog");
    }

    /**
     * Event 37 is dispatched only while calendarLoaded is true, and fetchData clears that flag
     * when a load starts.
     */
    public void onCalendarReady() {
        Util.logMessage("MainActivity","triggleCalendarSpecialDateReadyEvent():" + calendarLoaded);
        if (calendarLoaded) {
            dispatchEvent(37);
        }
    }

    public void showPreviousPage() {
        FragmentTransaction trans = getSupportFragmentManager().m();
        trans.n((BaseFragment) getSupportFragmentManager().h0(com.valletro.cms.R.id.container_body));
        trans.i();
        // Opens the first entry of the stored stack and removes it, so repeated calls walk down
        // the list.
        openPage(launchIntent.getIntegerArrayListExtra("page_stack").remove(0).intValue());
    }

    public void sendDeviceInfo() {
        PairedFlagIntent intent = new PairedFlagIntent();
        intent.setParts(268, 0);
        intent.putExtra("device_token", deviceToken2);
        intent.putExtra("device_id", launchIntent.getStringExtra("aa_device_id"));
        // launchIntent2 must have been set through setLoginIntent before this runs.
        intent.putExtra("member_id", launchIntent2.getStringExtra("member_id"));
        intent.putExtra("app_version", appVersion);
        intent.putExtra("language", launchIntent.getIntExtra("language", 0));
        sendRequest(intent, MainActivity.this);
    }

    @Deprecated
    public void savePortfolio(String query, ArrayList<Portfolio> data, TaskCallback callback, boolean sort, Integer... loadType) {
        // A null or empty list is not saved. The query, callback, sort flag and load type are not
        // used.
        if (data != null && data.size() != 0) {
            launchIntent.putParcelableArrayListExtra("my_portfolio", data);
            AppSettingsStore.saveMyPortfolioHk(this, launchIntent);
        }
    }

    public void refreshMenuItems() {
        menuFragment.loadShortcuts();
    }}
