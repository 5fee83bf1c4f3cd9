/*
 * Drives a screen that backs up or restores several kinds of app data to or from a remote store,
 * one row per kind, with mode 100 meaning backup and mode 200 meaning restore. Loading starts in
 * loadData, which feeds the local portfolio list to onResponse as a locally built answer; that
 * answer triggers a summary request whose reply fills items and draws the rows. On confirm, the
 * selected row tags go into pendingTypes, and processPendingSync sends one request per tag, each
 * sent only after the previous answer has been recorded in successTypes or failedTypes. When the
 * queue is empty, stopRequested is set and the summary is requested again. The large arrow loop
 * sees the flag at the end of a cycle and calls updateSyncResults, which shows the outcome of each
 * row.
 */
package app.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.data.SearchHistoryIntent;
import app.model.AACloudItem;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every button, the auto backup tab and toggle, and each row's
 * check icon, so all taps go through the single onClick dispatcher, which switches on the view id.
 */
public class AACloudFragment extends BaseFragment implements View.OnClickListener{

    /**
     * All view fields are bound by id in createView and are null until it runs; methods that touch
     * them depend on the view having been inflated first.
     */
    TextView modeText;
    TextView userIdText;
    LinearLayout recordListLayout;
    LinearLayout bottomLayout;
    LinearLayout autoBackupTabLayout;
    LinearLayout autoBackupToggleLayout;
    RelativeLayout backupRestoreIconLayout;
    RelativeLayout autoBackupLayout;
    RelativeLayout checkBackupTab;
    RelativeLayout checkRestoreTab;
    RelativeLayout backupFinishErrorLayout;
    RelativeLayout restoreFinishErrorLayout;
    RelativeLayout syncArrowBackupLarge;
    RelativeLayout syncArrowRestoreLarge;
    TextView selectApplySettingsText;
    TextView restoreHintsText;
    TextView restoreInProgressText;
    TextView restoreCompletedText;
    TextView restoreFinishErrorQty;
    TextView autoBackupDisableToggleText;
    TextView autoBackupEnableToggleText;
    TextView backupFinishText;
    TextView backupFinishErrorQty;
    TextView backupInProgressText;
    TextView backupAllFailText;
    TextView restoreAllFailText;
    TextView autoBackupDisableText;
    TextView autoBackupEnableText;
    TextView autoBackupLastUpdateText;
    TextView autoBackupActivationText;
    TextView loginHintText;
    ImageView iconToLocal;
    ImageView iconToCloud;
    ImageView backButton;
    Button confirmBackupButton;
    Button confirmRestoreButton;
    Button cancelButton;
    Button errorRetryButton;
    Button errorCancelButton;
    Button finishButton;
    Button loginButton;
    ToggleButton autoBackupToggle;
    /**
     * Holds the last row view inflated by populateList. It is overwritten on each loop pass and is
     * only used while that row is being set up.
     */
    View currentItemView;
    View loginMessageLayout;

    /**
     * Holds the latest summary list from a successful 412 answer. It stays null until the first
     * such answer arrives. populateList and updateSyncResults both iterate it.
     */
    List<AACloudItem> items;

    /**
     * Holds the settings object from MainActivity. It supplies the device id sent with every
     * request, the language, the latest search lists, the saved mode and the auto backup flag;
     * changes are written out through AppSettingsStore where the code calls it.
     */
    private SearchHistoryIntent prefs;
    /**
     * Holds the Android ANDROID_ID read in onPreCreateView. It is used to load and save this
     * device's portfolio list.
     */
    private String deviceId;
    // 100 = backup, 200 = restore
    int mode = 100;
    /**
     * Holds the page number from the fragment arguments, or -1. populateList preselects the row
     * whose type matches it: 1 for LS, 76 for ASLS, 2 for P, 77 for ASP, 100 for USQ and 95 for
     * PA.
     */
    int page = -1;
    /**
     * Read by the large arrow listener each time a cycle ends: false restarts the cycle, and true
     * stops it and shows the results. It is set to true when the last queued answer arrives and
     * reset at each send.
     */
    private boolean stopRequested = false;
    /**
     * Holds the type tags whose request succeeded in the current run. It is cleared on confirm or
     * retry and counted by updateSyncResults.
     */
    List<String> successTypes = new ArrayList<>();
    /**
     * Holds the type tags whose request failed in the current run. A type absent from both this
     * list and successTypes is left unchanged by updateSyncResults.
     */
    List<String> failedTypes = new ArrayList<>();
    /**
     * Holds the queue of type tags still to send, filled in row order on confirm and consumed from
     * index 0 by processPendingSync.
     */
    List<String> pendingTypes = new ArrayList<>();

    /**
     * Refreshes the login UI, then loads this device's portfolios through MainActivity. When the
     * list is non-empty, or there is no device id, it builds a Response with status 0 that carries
     * the list and passes it straight to onResponse, so the 196 branch saves it and requests the
     * summary. When a device id exists but the list is empty, nothing further happens here.
     */
    private void loadData() {
        // Runs before any request so that the button labels and tabs match the current session
        // when the rows arrive.
        updateLoginState();
        MainActivity mainActivity = (MainActivity) getActivity();
        ArrayList<Portfolio> portfolioList = mainActivity.loadPortfolioForDevice(deviceId,this);
        if(portfolioList.size() > 0 || deviceId == null || deviceId.length() == 0){
            // Command 4 also puts an int type_id of 0, which the 196 branch checks before acting.
            PairedFlagIntent request = createRequest(4);
            // createRequest's case 4 sets parts 196/0 and then falls through to setHighPart(412).
            // Setting the parts again here is what lets the switch in onResponse pick case 196 for
            // this locally built answer.
            request.setParts(196, 0);
            Response response = new Response();
            response.putExtra("status", 0);
            response.putExtra("request", request);
            response.putParcelableArrayListExtra("body", portfolioList);
            onResponse(response);
        }

    }

    /**
     * Switches the header between the logged-in and logged-out states, using hasLaunchIntent as
     * the login test, as every other method here does. Logged in, it shows the user id and the
     * mode's tab. Logged out, it relabels both confirm buttons as login and shows the login
     * message; onClick then sends confirm taps to the login button.
     */
    private void updateLoginState() {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity.hasLaunchIntent()){
            userIdText.setText(mainActivity.getUserSession().getStringExtra("user_id"));

            confirmBackupButton.setText(R.string.aacloud_confirm_backup);
            confirmRestoreButton.setText(R.string.aacloud_confirm_restore);

            // Only the tab for the current mode is shown, and auto backup is offered only in
            // backup mode.
            checkBackupTab.setVisibility( mode == 100 ? View.VISIBLE : View.GONE );
            checkRestoreTab.setVisibility( mode == 200 ? View.VISIBLE : View.GONE );
            loginMessageLayout.setVisibility(View.GONE);

            autoBackupLayout.setVisibility( mode == 100 ? View.VISIBLE : View.GONE );
        }else{
            confirmBackupButton.setText(R.string.login_login);
            confirmRestoreButton.setText(R.string.login_login);
            userIdText.setText(R.string.price_alert_account_not_log_in);
            checkBackupTab.setVisibility(View.GONE);
            checkRestoreTab.setVisibility(View.GONE);
            loginMessageLayout.setVisibility(View.VISIBLE);

            autoBackupLayout.setVisibility(View.GONE);
            // Fills the hint with the backup or restore wording for the current mode, so a single
            // format string serves both modes.
            loginHintText.setText( getString(R.string.aacloud_login_to_use_2,
                    getString(mode == 100 ? R.string.aacloud_login_backup : R.string.aacloud_login_restore)) );


        }
    }

    @Override
    public void onResponse(Response response) {

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.hideLoadingDialog();

        // Dispatches on the request's parts. 196 is the local portfolio result built in loadData.
        // 404 and 408 share one branch that records the outcome for a type. 384 answers a
        // price-alert ("PA") sync. hideLoading runs first, for every answer.
        PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
        int requestType = request.getHighPart();
        switch (requestType) {
            case 196:
                if (response.getIntExtra("status", 5) != 0) {
                    return;
                }
                // Only the request from createRequest(4) puts an int type_id; the default of 0
                // also lets any 196 request without one through.
                if (request.getIntExtra("type_id", 0) == 0) {
                    ArrayList<Portfolio> myPortfolioList = response.getParcelableArrayListExtra("body");
                    // Writes the loaded list back through MainActivity before the summary is
                    // requested.
                    mainActivity.savePortfolioUnsorted(deviceId,myPortfolioList,this, 0, 1, 2);
                    // Asks for the cloud summary with info false, so its answer redraws the rows
                    // in the 412 branch.
                    request = createRequest(0);
                    request.putExtra("info", false);

                    // member_id is attached only when a session exists; otherwise the request is
                    // still sent without it and the absence is logged.
                    if(mainActivity.hasLaunchIntent())
                    {
                        request.putExtra("member_id",mainActivity.getUserSession().getStringExtra("member_id"));
                        Util.logMessage("AACloudFragment", "member id:" + mainActivity.getUserSession().getStringExtra("member_id"));
                    }
                    else
                    {
                        Util.logMessage("AACloudFragment", "member id: null , User not login");
                    }
                    mainActivity.sendRequest(request, this);

                    // Runs right after the summary request is sent, without waiting for its
                    // answer.
                    mainActivity.loadPortfolio();

                }
                break;
            case 404:
            case 408:
            case 412: {
                // 412 is the cloud summary: its items are the rows, drawn on opening; after a run
                // they are drawn again by the finish button.
                if (requestType == 412) {
                    // On a failed summary, items keeps its previous value and no rows are redrawn.
                    if (response.getIntExtra("status", 5) == 0) {
                        items = response.getParcelableArrayListExtra("body");
                        // info true marks the summary sent at the end of a run. Its items are
                        // stored without a redraw, so the row states showing results stay until
                        // the finish button calls populateList.
                        if (!request.getBooleanExtra("info", false)) {
                            populateList();
                        }
                    }
                    break;
                }
                // Here type_id is the String tag that processPendingSync put, unlike the int used
                // by the 196 request.
                String typeId = request.getStringExtra("type_id");
                if (response.getIntExtra("status", 5) == 0) {
                    successTypes.add(typeId);
                    // Only restore answers (408) carry data that is written locally; a successful
                    // backup (404) is only counted.
                    if (requestType == 408) {
                        if ("LS".equals(typeId)) {
                            ArrayList<AACloudItem> records = response.getParcelableArrayListExtra("body");
                            // An empty body still counts as a success, but nothing is written to
                            // the settings.
                            if (records.size() > 0) {
                                AACloudItem item = records.get(0);
                                // The restored code list replaces the local latest search list and
                                // is saved at once through AppSettingsStore.
                                prefs.putIntegerArrayListExtra("latest_search", item.getIntegerArrayListExtra("code_list"));
                                AppSettingsStore.saveLatestSearch(mainActivity, prefs);
                            }
                        } else if ("ASLS".equals(typeId)) {
                            ArrayList<AACloudItem> records = response.getParcelableArrayListExtra("body");
                            if (records.size() > 0) {
                                AACloudItem item = records.get(0);
                                prefs.putIntegerArrayListExtra("latest_search_sh", item.getIntegerArrayListExtra("code_list"));
                                AppSettingsStore.saveLatestSearchSh(mainActivity, prefs);
                            }
                        } else if ("P".equals(typeId) || "ASP".equals(typeId)) {
                            boolean isMyPortfolio = "P".equals(typeId);

                            ArrayList<AACloudItem> records = response.getParcelableArrayListExtra("body");
                            // This local deviceId shadows the field and reads ANDROID_ID again
                            // from the content resolver.
                            String deviceId = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                            // Each non-null record becomes a Portfolio whose id is its index in
                            // records, so skipped nulls leave gaps; for example, records [A, null,
                            // B] give ids 0 and 2.
                            ArrayList<Portfolio> myPortfolioList = new ArrayList<Portfolio>(records.size());
                            for (int i = 0; i < records.size(); i++) {
                                if (records.get(i) == null) {
                                    continue;
                                }
                                AACloudItem item = records.get(i);

                                Portfolio portfolio = new Portfolio();
                                portfolio.putExtra("my_portfolio_id", i);
                                portfolio.putExtra("my_portfolio_name", item.getStringExtra("name"));
                                portfolio.putIntegerArrayListExtra("my_portfolio_list", item.getIntegerArrayListExtra("code_list"));
                                myPortfolioList.add(portfolio);
                            }

                            // Restored P lists are saved to this device's portfolio store, while
                            // ASP lists are handed to sendPortfolioSh.
                            if (isMyPortfolio) {
                                mainActivity.savePortfolioUnsorted(deviceId,myPortfolioList,this, 0, 1, 2);
                            } else {
                                mainActivity.sendPortfolioSh(myPortfolioList);
                            }

                        }
                    }
                } else {
                    // A failed type is not queued again in this run; only the retry button starts
                    // a new run.
                    failedTypes.add(typeId);
                }

                // Keeps the run strictly sequential: the next request goes out only after this
                // answer has been recorded.
                if (pendingTypes.size() > 0) {
                    processPendingSync();
                } else {
                    // the run is over: the large arrows stop at the end of their cycle
                    stopRequested = true;
                    // Requests the summary again with info true, so items gets the new counts and
                    // times without redrawing the rows.
                    request = createRequest(0);
                    request.putExtra("info", true);

                    if(mainActivity.hasLaunchIntent())
                    {
                        request.putExtra("member_id",mainActivity.getUserSession().getStringExtra("member_id"));
                        Util.logMessage("AACloudFragment", "member id:" + mainActivity.getUserSession().getStringExtra("member_id"));
                    }
                    else
                    {
                        Util.logMessage("AACloudFragment", "member id: null , User not login");
                    }

                    mainActivity.sendRequest(request, this);

                    // Event 1 is dispatched only when the final answer of the run was a restore
                    // (408).
                    if(requestType == 408){
                        mainActivity.dispatchEvent(1);
                    }

                }
                break;
            }
            case 384:
                // A price-alert answer is recorded under the fixed tag "PA" whatever its body
                // holds.
                if (response.getIntExtra("status", 5) == 0) {
                    successTypes.add("PA");
                } else {
                    failedTypes.add("PA");
                }

                if (pendingTypes.size() > 0) {
                    processPendingSync();
                } else {
                    // In this branch event 52 is dispatched before stopRequested is set and the
                    // summary is requested.
                    mainActivity.dispatchEvent(52);
                    stopRequested = true;
                    request = createRequest(0);
                    if(mainActivity.hasLaunchIntent())
                    {
                        request.putExtra("member_id",mainActivity.getUserSession().getStringExtra("member_id"));
                        Util.logMessage("AACloudFragment", "member id:" + mainActivity.getUserSession().getStringExtra("member_id"));
                    }
                    else
                    {
                        Util.logMessage("AACloudFragment", "member id: null , User not login");
                    }
                    request.putExtra("info", true);
                    mainActivity.sendRequest(request, this);
                }
                break;
        }

    }

    @Override
    protected PairedFlagIntent createRequest(int cmd) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction("AACloudFragment");
        request.putExtra("device_id", prefs.getStringExtra("aa_device_id"));
        switch (cmd) {
            case 1:
                request.setHighPart(404);
                break;
            case 2:
                request.setHighPart(408);
                break;
            case 3:
                request.setHighPart(384);
                // Sends the stored language, or 0 when none is stored.
                request.putExtra("language", prefs.getIntExtra("language", 0));
                break;
            case 4:
                request.setParts(196, 0);
                request.putExtra("type_id", 0);
                // falls through to the same high part as command 0
            case 0:
                request.setHighPart(412);
                break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the screen and binds every view field; no listeners or texts are set here,
        // since bindListeners and updateLoginState do that later.
        View v = inflater.inflate(R.layout.fragment_aacloud, container, false);

        modeText = (TextView) v.findViewById(R.id.text_view_aacloud_mode);
        userIdText = (TextView) v.findViewById(R.id.text_view_user_id);
        recordListLayout = (LinearLayout) v.findViewById(R.id.layout_aacloud_list);
        bottomLayout = (LinearLayout) v.findViewById(R.id.layout_page_bottom);
        autoBackupTabLayout = (LinearLayout) v.findViewById(R.id.layout_auto_backup_tab);
        autoBackupToggleLayout = (LinearLayout) v.findViewById(R.id.layout_auto_backup_toggle_button);
        autoBackupLayout = (RelativeLayout) v.findViewById(R.id.layout_auto_backup);
        checkBackupTab = (RelativeLayout) v.findViewById(R.id.layout_check_backup_tab);
        checkRestoreTab = (RelativeLayout) v.findViewById(R.id.layout_check_restore_tab);
        backupRestoreIconLayout = (RelativeLayout) v.findViewById(R.id.layout_backup_restore_icon);
        backupFinishErrorLayout = (RelativeLayout) v.findViewById(R.id.layout_backup_finish_error_message);
        restoreFinishErrorLayout = (RelativeLayout) v.findViewById(R.id.layout_restore_finish_error_message);
        syncArrowBackupLarge = (RelativeLayout) v.findViewById(R.id.layout_aacloud_syncing_arrow_backup_large);
        syncArrowRestoreLarge = (RelativeLayout) v.findViewById(R.id.layout_aacloud_syncing_arrow_restore_large);
        iconToLocal = (ImageView) v.findViewById(R.id.image_view_icon_to_local);
        iconToCloud = (ImageView) v.findViewById(R.id.image_view_icon_to_cloud);
        backButton = (ImageView) v.findViewById(R.id.image_view_back_button);
        selectApplySettingsText = (TextView) v.findViewById(R.id.layout_select_and_apply_settings);
        restoreHintsText = (TextView) v.findViewById(R.id.text_view_restore_hints);
        backupFinishText = (TextView) v.findViewById(R.id.text_view_backup_finish_message);
        backupFinishErrorQty = (TextView) v.findViewById(R.id.text_view_aacloud_backup_finish_error_message_qty);
        backupInProgressText = (TextView) v.findViewById(R.id.text_view_back_up_process_in_progress);
        restoreInProgressText = (TextView) v.findViewById(R.id.text_view_restore_process_in_progress);
        restoreCompletedText = (TextView) v.findViewById(R.id.text_view_restore_proces_is_completed);
        restoreFinishErrorQty = (TextView) v.findViewById(R.id.text_view_aacloud_restore_finish_error_message_qty);
        backupAllFailText = (TextView) v.findViewById(R.id.text_view_backup_error_message_all_fail);
        restoreAllFailText = (TextView) v.findViewById(R.id.text_view_restore_error_message_all_fail);
        autoBackupActivationText = (TextView) v.findViewById(R.id.text_view_auto_backup_activation_message);
        autoBackupDisableToggleText = (TextView) v.findViewById(R.id.text_view_auto_backup_disable_toggle_button);
        autoBackupEnableToggleText = (TextView) v.findViewById(R.id.text_view_auto_backup_enable_toggle_button);
        autoBackupDisableText = (TextView) v.findViewById(R.id.text_view_auto_backup_disable);
        autoBackupEnableText = (TextView) v.findViewById(R.id.text_view_auto_backup_enable);
        autoBackupLastUpdateText = (TextView) v.findViewById(R.id.text_view_auto_backup_last_update_time);
        confirmBackupButton = (Button) v.findViewById(R.id.button_confirm_backup);
        confirmRestoreButton = (Button) v.findViewById(R.id.button_confirm_restore);
        cancelButton = (Button) v.findViewById(R.id.button_cancel);
        finishButton = (Button) v.findViewById(R.id.button_finish);
        errorRetryButton = (Button) v.findViewById(R.id.button_error_retry);
        errorCancelButton = (Button) v.findViewById(R.id.button_error_cancel);
        autoBackupToggle = (ToggleButton) v.findViewById(R.id.toggle_button_aacloud_auto_backup);
        // Kept as a plain View because only its visibility is changed.
        loginMessageLayout = v.findViewById(R.id.layout_login_message_container);
        loginHintText = (TextView) v.findViewById(R.id.text_view_login_to_use_2);
        loginButton = (Button) v.findViewById(R.id.button_login);
        return v;
    }

    @Override
    protected void initViews(View view) {

    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        deviceId = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        prefs = ((MainActivity)getActivity()).getAppSettings();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With arguments, a missing "type" key yields 0, which matches neither the 100 nor the
            // 200 branch in the later switches.
            mode = bundle.getInt("type");
            page = bundle.getInt("page", -1);
        } else {
            mode = prefs.getIntExtra("aacloud_mode", 100);
        }
    }

    @Override
    public void onReceiveEvent(int eventType) {
        if(eventType == 55){
            loadData();
        }
    }

    @Override
    protected void bindListeners(View view) {

        final MainActivity mainActivity = (MainActivity) getActivity();

        // initial toggle ui setting per toggle button user data preference
        autoBackupToggle.setSelected(prefs.getBooleanExtra("aacloud_auto_backup", false));
        if (prefs.getBooleanExtra("aacloud_auto_backup", false) == true) {
            autoBackupDisableText.setVisibility(View.GONE);
            autoBackupEnableText.setVisibility(View.VISIBLE);
            autoBackupLastUpdateText.setTextColor(autoBackupEnableText.getCurrentTextColor());
        } else {
            autoBackupDisableText.setVisibility(View.VISIBLE);
            autoBackupEnableText.setVisibility(View.GONE);
            autoBackupLastUpdateText.setTextColor(autoBackupDisableText.getCurrentTextColor());
        }

        // initial auto back up last update time from user data preference
        String autoBackupLastUpdateTime = prefs.getStringExtra("aacloud_auto_backup_last_update_time");
        // Shows the last auto backup time only when the stored string is non-null and non-empty.
        if (autoBackupLastUpdateTime != null && !"".equals(autoBackupLastUpdateTime)) {
            autoBackupLastUpdateText.setVisibility(View.VISIBLE);
            autoBackupLastUpdateText.setText(autoBackupLastUpdateTime);
        } else {
            autoBackupLastUpdateText.setVisibility(View.GONE);
        }

        // initial mode type
        switch (mode) {
            case 100:
                modeText.setText(R.string.aacloud_backup);
                confirmBackupButton.setVisibility(View.VISIBLE);
                confirmRestoreButton.setVisibility(View.GONE);
                syncArrowBackupLarge.setVisibility(View.VISIBLE);
                syncArrowRestoreLarge.setVisibility(View.GONE);
                autoBackupLayout.setVisibility(View.VISIBLE);
                restoreHintsText.setVisibility(View.GONE);
                checkBackupTab.setVisibility(View.VISIBLE);
                checkRestoreTab.setVisibility(View.GONE);
                iconToLocal.setVisibility(View.GONE);
                iconToCloud.setVisibility(View.VISIBLE);
                break;
            case 200:
                modeText.setText(R.string.aacloud_restore);
                confirmBackupButton.setVisibility(View.GONE);
                confirmRestoreButton.setVisibility(View.VISIBLE);
                syncArrowBackupLarge.setVisibility(View.GONE);
                syncArrowRestoreLarge.setVisibility(View.VISIBLE);
                autoBackupLayout.setVisibility(View.GONE);
                restoreHintsText.setVisibility(View.VISIBLE);
                checkBackupTab.setVisibility(View.GONE);
                checkRestoreTab.setVisibility(View.VISIBLE);
                iconToLocal.setVisibility(View.VISIBLE);
                iconToCloud.setVisibility(View.GONE);
                break;
        }

        confirmBackupButton.setOnClickListener(this);
        confirmRestoreButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        errorRetryButton.setOnClickListener(this);
        errorCancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        autoBackupTabLayout.setOnClickListener(this);
        autoBackupToggle.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onRequestPrepared(PairedFlagIntent request) {

    }

    /**
     * Animates the three small arrows inside a single row. Each call loads fresh Animation
     * objects, so each row has its own instances and listener. When the third-timed animation
     * ends, the listener restarts all three, and the loop runs until updateSyncResults clears
     * them. Restore mode starts the timings from the right, so the arrows run the other way.
     */
    public void startArrowAnimation(View view) {

        if (mode == 100) {

            RelativeLayout syncArrowsBackup = (RelativeLayout) view.findViewById(R.id.layout_aacloud_syncing_arrow_backup);
            ImageView left = (ImageView) view.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_left);
            ImageView middle = (ImageView) view.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_middle);
            ImageView right = (ImageView) view.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_right);

            final Animation aacloud_syncing_arrow_timing_first = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_first);
            final Animation aacloud_syncing_arrow_timing_second = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_second);
            final Animation aacloud_syncing_arrow_timing_third = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_third);

            // Only the third timing has a listener, so the cycle restarts when that animation
            // ends.
            aacloud_syncing_arrow_timing_third.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    left.startAnimation(aacloud_syncing_arrow_timing_first);
                    middle.startAnimation(aacloud_syncing_arrow_timing_second);
                    right.startAnimation(aacloud_syncing_arrow_timing_third);
                }
            });

            syncArrowsBackup.setVisibility(View.VISIBLE);
            left.startAnimation(aacloud_syncing_arrow_timing_first);
            middle.startAnimation(aacloud_syncing_arrow_timing_second);
            right.startAnimation(aacloud_syncing_arrow_timing_third);

        } else {

            RelativeLayout syncArrowsRestore = (RelativeLayout) view.findViewById(R.id.layout_aacloud_syncing_arrow_restore);
            ImageView left = (ImageView) view.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_left);
            ImageView middle = (ImageView) view.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_middle);
            ImageView right = (ImageView) view.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_right);

            // The same timings are applied in mirror order: the right arrow gets the first timing
            // and the left arrow gets the third.
            final Animation aacloud_syncing_arrow_timing_third = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_third);
            final Animation aacloud_syncing_arrow_timing_second = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_second);
            final Animation aacloud_syncing_arrow_timing_first = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_first);

            aacloud_syncing_arrow_timing_third.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    right.startAnimation(aacloud_syncing_arrow_timing_first);
                    middle.startAnimation(aacloud_syncing_arrow_timing_second);
                    left.startAnimation(aacloud_syncing_arrow_timing_third);
                }
            });

            syncArrowsRestore.setVisibility(View.VISIBLE);
            right.startAnimation(aacloud_syncing_arrow_timing_first);
            middle.startAnimation(aacloud_syncing_arrow_timing_second);
            left.startAnimation(aacloud_syncing_arrow_timing_third);
        }
    }

    /**
     * Runs the large arrows for the whole run. Unlike the row arrows, this loop checks
     * stopRequested at every cycle end; when the flag is set, it calls updateSyncResults instead
     * of restarting. The results therefore appear at the first cycle boundary after the last
     * answer.
     */
    public void startLargeArrowAnimation() {

        if (mode == 100) {
            ImageView left = (ImageView) syncArrowBackupLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_left_large);
            ImageView middle = (ImageView) syncArrowBackupLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_middle_large);
            ImageView right = (ImageView) syncArrowBackupLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_right_large);

            final Animation aacloud_syncing_arrow_timing_first = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_first);
            final Animation aacloud_syncing_arrow_timing_second = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_second);
            final Animation aacloud_syncing_arrow_timing_third = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_third);

            aacloud_syncing_arrow_timing_third.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // This is the only place that calls updateSyncResults, so the results show
                    // only after a cycle completes.
                    if (stopRequested) {
                        updateSyncResults();
                    } else {
                        left.startAnimation(aacloud_syncing_arrow_timing_first);
                        middle.startAnimation(aacloud_syncing_arrow_timing_second);
                        right.startAnimation(aacloud_syncing_arrow_timing_third);
                    }
                }
            });
            syncArrowBackupLarge.setVisibility(View.VISIBLE);
            left.startAnimation(aacloud_syncing_arrow_timing_first);
            middle.startAnimation(aacloud_syncing_arrow_timing_second);
            right.startAnimation(aacloud_syncing_arrow_timing_third);
        } else {

            ImageView left = (ImageView) syncArrowRestoreLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_left_large);
            ImageView middle = (ImageView) syncArrowRestoreLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_middle_large);
            ImageView right = (ImageView) syncArrowRestoreLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_right_large);

            final Animation aacloud_syncing_arrow_timing_third = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_third);
            final Animation aacloud_syncing_arrow_timing_second = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_second);
            final Animation aacloud_syncing_arrow_timing_first = AnimationUtils.loadAnimation(getContext(), R.anim.aacloud_syncing_arrow_timing_first);

            aacloud_syncing_arrow_timing_third.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (stopRequested) {
                        updateSyncResults();
                    } else {
                        // The restart keeps the same mirror order as the first start, with the
                        // left arrow on the third timing and the right on the first.
                        left.startAnimation(aacloud_syncing_arrow_timing_third);
                        middle.startAnimation(aacloud_syncing_arrow_timing_second);
                        right.startAnimation(aacloud_syncing_arrow_timing_first);
                    }
                }
            });

            syncArrowRestoreLarge.setVisibility(View.VISIBLE);
            right.startAnimation(aacloud_syncing_arrow_timing_first);
            middle.startAnimation(aacloud_syncing_arrow_timing_second);
            left.startAnimation(aacloud_syncing_arrow_timing_third);
        }

    }

    /**
     * Sends the request for the tag at the front of pendingTypes and removes it, and does nothing
     * when the queue is empty. In backup mode, PA sends 384 with action D2M and every other tag
     * sends 404 with a code list built from local data. In restore mode, PA sends 384 with M2D and
     * every other tag sends 408 carrying only the tag.
     */
    public void processPendingSync() {
        // Cleared before each send so that the large arrow loop keeps cycling while answers are
        // still due.
        stopRequested = false;
        MainActivity mainActivity = (MainActivity) getActivity();
        if (pendingTypes.size() > 0) {
            PairedFlagIntent request;
            if (mode == 100) {
                String typeId = pendingTypes.remove(0);
                if ("PA".equals(typeId)) {
                    request = createRequest(3);
                    request.putExtra("action", "D2M");
                    if(mainActivity.hasLaunchIntent())
                    {
                        request.putExtra("member_id",mainActivity.getUserSession().getStringExtra("member_id"));
                        Util.logMessage("AACloudFragment", "member id:" + mainActivity.getUserSession().getStringExtra("member_id"));
                    }
                    else
                    {
                        Util.logMessage("AACloudFragment", "member id: null , User not login");
                    }
                    mainActivity.sendRequest(request, this);
                } else {
                    // A tag with no matching branch below is sent with an empty code list.
                    String codeList = "";
                    // Joins the stored codes with "|"; for example, [3, 15, 700] becomes
                    // "3|15|700", and an empty list stays "".
                    if ("LS".equals(typeId)) {
                        ArrayList<Integer> codeData = prefs.getIntegerArrayListExtra("latest_search");
                        for (int i = 0; i < codeData.size(); i++) {
                            codeList = codeList + codeData.get(i);
                            if (i + 1 != codeData.size()) {
                                codeList = codeList + "|";
                            }
                        }
                    } else if ("ASLS".equals(typeId)) {
                        ArrayList<Integer> codeData = prefs.getIntegerArrayListExtra("latest_search_sh");
                        for (int i = 0; i < codeData.size(); i++) {
                            codeList = codeList + codeData.get(i);
                            if (i + 1 != codeData.size()) {
                                codeList = codeList + "|";
                            }
                        }
                    } else if ("P".equals(typeId)) {

                        // Builds one entry per cached portfolio as tag, position from 1, '#',
                        // name, '#', then the codes joined by "|", with ';' between entries; for
                        // example, "P1#Tech#3|15;P2#Bank#8". A portfolio with a null code list
                        // ends right after its second '#'.
                        String deviceid = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        ArrayList<Portfolio> cachedPortfolios = mainActivity.loadPortfolioForDevice(deviceid,this);
                        for (int i = 0; i < cachedPortfolios.size(); i++) {

                            Portfolio portfolio = cachedPortfolios.get(i);
                            String portfolioName = portfolio.getStringExtra("my_portfolio_name");

                            codeList = codeList + typeId + (i + 1) + "#" + portfolioName + "#";

                            ArrayList<Integer> code = portfolio.getIntegerArrayListExtra("my_portfolio_list");
                            if (code != null) {
                                for (int j = 0; j < code.size(); j++) {
                                    codeList = codeList + code.get(j);
                                    if (j + 1 != code.size()) {
                                        codeList = codeList + "|";
                                    }
                                }
                            }
                            if (i + 1 != cachedPortfolios.size()) {
                                codeList = codeList + ";";
                            }
                        }

                    } else if ("ASP".equals(typeId)) {

                        // Skips portfolios whose id is -1. Each label uses "P" plus id+1 rather
                        // than the list position, so ids 0 and 2 give "P1#A#...;P3#B#...".
                        ArrayList<Portfolio> myPortfolioList = mainActivity.getShPortfolio();
                        for (int i = 0; i < myPortfolioList.size(); i++) {
                            Portfolio item = myPortfolioList.get(i);
                            String portfolioName = item.getStringExtra("my_portfolio_name");
                            ArrayList<Integer> code = item.getIntegerArrayListExtra("my_portfolio_list");

                            if( item.getIntExtra("my_portfolio_id" , -1) != -1){
                                // The ';' goes before every entry except the first one written, so
                                // a skipped portfolio leaves no stray separator.
                                if (codeList.length() > 0) {
                                    codeList = codeList + ";";
                                }
                                codeList = codeList + "P" + (item.getIntExtra("my_portfolio_id" , -1)+1) + "#" + portfolioName + "#";

                                if (code != null) {
                                    for (int j = 0; j < code.size(); j++) {
                                        codeList = codeList + code.get(j);
                                        if (j + 1 != code.size()) {
                                            codeList = codeList + "|";
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The backup request carries both the tag and the code list; its answer
                    // returns to the 404 branch of onResponse.
                    request = createRequest(1);
                    request.putExtra("type_id", typeId);
                    request.putExtra("code_list", codeList);

                    if(mainActivity.hasLaunchIntent())
                    {
                        request.putExtra("member_id",mainActivity.getUserSession().getStringExtra("member_id"));
                        Util.logMessage("AACloudFragment", "member id:" + mainActivity.getUserSession().getStringExtra("member_id"));
                    }
                    else
                    {
                        Util.logMessage("AACloudFragment", "member id: null , User not login");
                    }

                    mainActivity.sendRequest(request, this);
                }
            } else {
                String typeId = pendingTypes.remove(0);
                if ("PA".equals(typeId)) {
                    request = createRequest(3);
                    request.putExtra("action", "M2D");
                    if(mainActivity.hasLaunchIntent())
                    {
                        request.putExtra("member_id",mainActivity.getUserSession().getStringExtra("member_id"));
                        Util.logMessage("AACloudFragment", "member id:" + mainActivity.getUserSession().getStringExtra("member_id"));
                    }
                    else
                    {
                        Util.logMessage("AACloudFragment", "member id: null , User not login");
                    }
                    mainActivity.sendRequest(request, this);
                } else {
                    // A restore request names only the type; the data comes back as the 408
                    // answer's body, which onResponse writes locally.
                    request = createRequest(2);
                    request.putExtra("type_id", typeId);

                    if(mainActivity.hasLaunchIntent())
                    {
                        request.putExtra("member_id",mainActivity.getUserSession().getStringExtra("member_id"));
                        Util.logMessage("AACloudFragment", "member id:" + mainActivity.getUserSession().getStringExtra("member_id"));
                    }
                    else
                    {
                        Util.logMessage("AACloudFragment", "member id: null , User not login");
                    }
                    mainActivity.sendRequest(request, this);
                }
            }
        }
    }

    /**
     * Rebuilds all rows from items, which must already be set. It inflates one row per item,
     * chooses the active check icon for the mode, sets the title, and preselects the row matching
     * page. It then disables rows that have nothing to send in the current direction. Each check
     * icon is tagged with the item type, and that tag links the row to pendingTypes and to the
     * result lists.
     */
    public void populateList() {

        MainActivity mainActivity = (MainActivity) getActivity();

        boolean loggedIn = mainActivity.hasLaunchIntent();

        // Old rows are removed first, so redrawing after a run resets every row's result state.
        recordListLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final AACloudItem item = items.get(i);
            currentItemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_aacloud, recordListLayout, false);

            final View remoteRecordLayout = currentItemView.findViewById(R.id.layout_remote_record_container);

            final   RelativeLayout localRecordQtyLayout = (RelativeLayout) currentItemView.findViewById(R.id.layout_local_record_qty);
            final   RelativeLayout remoteRecordQtyLayout = (RelativeLayout) currentItemView.findViewById(R.id.layout_remote_record_qty);
            final   RelativeLayout localLastUpdateTimeLayout = (RelativeLayout) currentItemView.findViewById(R.id.layout_local_record_last_update_time);
            final   RelativeLayout remoteLastUpdateTimeLayout = (RelativeLayout) currentItemView.findViewById(R.id.layout_remote_record_last_update_time);
            ImageView backupArrowIcon = (ImageView) currentItemView.findViewById(R.id.image_view_aacloud_icon_arrow_backup);
            ImageView restoreArrowIcon = (ImageView) currentItemView.findViewById(R.id.image_view_aacloud_icon_arrow_restore);
            TextView title = (TextView) currentItemView.findViewById(R.id.text_view_aacloud_title);
            TextView localRecordQty = (TextView) currentItemView.findViewById(R.id.text_view_aacloud_local_record_qty);
            TextView localLastUpdateTime = (TextView) currentItemView.findViewById(R.id.text_view_aacloud_local_record_last_update_time);
            TextView remoteRecordQty = (TextView) currentItemView.findViewById(R.id.text_view_aacloud_remote_record_qty);
            TextView remoteLastUpdateTime = (TextView) currentItemView.findViewById(R.id.text_view_aacloud_remote_record_last_update_time);
            final  TextView textViewLocalRecordQtyNoRecord = (TextView) currentItemView.findViewById(R.id.text_view_local_record_qty_no_record);
            final  TextView textViewRemoteRecordQtyNoRecord = (TextView) currentItemView.findViewById(R.id.text_view_remote_record_qty_no_record);

            final   ImageView checkIcon;
            final   ImageView checkIconUncheck;

            // The two check images swap roles with the mode: the one for the current direction
            // becomes checkIcon, and the other is hidden as checkIconUncheck.
            if (mode == 100) {
                backupArrowIcon.setVisibility(View.VISIBLE);
                restoreArrowIcon.setVisibility(View.GONE);

                checkIcon = (ImageView) currentItemView.findViewById(R.id.image_view_aacloud_check_backup);
                checkIconUncheck = (ImageView) currentItemView.findViewById(R.id.image_view_aacloud_check_restore);
            } else {
                backupArrowIcon.setVisibility(View.GONE);
                restoreArrowIcon.setVisibility(View.VISIBLE);

                checkIcon = (ImageView) currentItemView.findViewById(R.id.image_view_aacloud_check_restore);
                checkIconUncheck = (ImageView) currentItemView.findViewById(R.id.image_view_aacloud_check_backup);
            }

            // initial UI setting and data list of different categories

            if ("LS".equals(item.getStringExtra("type"))) {

                title.setText(R.string.aacloud_latest_search);
                if (page == 1) {
                    checkIcon.setSelected(true);
                }

            } else if ("ASLS".equals(item.getStringExtra("type"))) {

                title.setText(R.string.aacloud_ashare_latest_search);
                if (page == 76) {
                    checkIcon.setSelected(true);
                }

            } else if ("P".equals(item.getStringExtra("type"))) {

                title.setText(R.string.aacloud_my_portfolio);
                if (page == 2) {
                    checkIcon.setSelected(true);
                }


            } else if ("ASP".equals(item.getStringExtra("type"))) {

                title.setText(R.string.aacloud_my_ashareportfolio);
                if (page == 77) {
                    checkIcon.setSelected(true);
                }

            } else if ("USQ".equals(item.getStringExtra("type"))) {

                title.setText(R.string.aacloud_my_us_quote);
                if (page == 100) {
                    checkIcon.setSelected(true);
                }

            } else if ("PA".equals(item.getStringExtra("type"))) {

                title.setText(R.string.aacloud_target_price_alert);
                if (page == 95) {
                    checkIcon.setSelected(true);
                }

            }

            // The active icon is shown by default; the steps below hide it again when the row has
            // nothing to sync.
            checkIcon.setVisibility(View.VISIBLE);
            checkIconUncheck.setVisibility(View.GONE);

            // The tag is the type string that onClick queues and that updateSyncResults looks up
            // in successTypes and failedTypes.
            checkIcon.setTag(item.getStringExtra("type"));
            checkIcon.setOnClickListener(this);

            // A local record counts as present only when its last update time is non-null and
            // non-empty; the count alone is not checked.
            if (item.getStringExtra("local_last_update_time") != null && !item.getStringExtra("local_last_update_time").equals("")) { // local record exists
                localRecordQtyLayout.setVisibility(View.VISIBLE);
                localLastUpdateTimeLayout.setVisibility(View.VISIBLE);
                textViewLocalRecordQtyNoRecord.setVisibility(View.GONE);

                localRecordQty.setText(item.getIntExtra("local_content_list_count", 0) + "");

                if(mode == 100 ){
                    // A backup row with a local count of 0 is unselected and its check hidden,
                    // even when page preselected it. The arrow becomes INVISIBLE so the row keeps
                    // its width.
                    if (item.getIntExtra("local_content_list_count", 0) == 0) {
                        checkIcon.setSelected(false);
                        checkIcon.setVisibility(View.GONE);
                        backupArrowIcon.setVisibility(View.INVISIBLE);

                    }
                }

            } else {// no local record
                localRecordQtyLayout.setVisibility(View.GONE);
                localLastUpdateTimeLayout.setVisibility(View.INVISIBLE);
                textViewLocalRecordQtyNoRecord.setVisibility(View.VISIBLE);

            }

            if (item.getStringExtra("remote_last_update_time") != null && !item.getStringExtra("remote_last_update_time").equals("")) { // remote record exists
                remoteRecordQtyLayout.setVisibility(View.VISIBLE);
                remoteLastUpdateTimeLayout.setVisibility(View.VISIBLE);
                textViewRemoteRecordQtyNoRecord.setVisibility(View.GONE);

                remoteRecordQty.setText(item.getIntExtra("remote_content_list_count", 0) + "");
                // A restore needs remote content: a zero remote count disables the row in the same
                // way that a zero local count does in backup mode.
                if(mode == 200) {
                    if(item.getIntExtra("remote_content_list_count", 0) == 0){
                        checkIcon.setSelected(false);
                        checkIcon.setVisibility(View.GONE);
                        restoreArrowIcon.setVisibility(View.INVISIBLE);
                    }
                }

            } else {// no remote record
                remoteRecordQtyLayout.setVisibility(View.GONE);
                remoteLastUpdateTimeLayout.setVisibility(View.INVISIBLE);
                textViewRemoteRecordQtyNoRecord.setVisibility(View.VISIBLE);

                // In restore mode, no remote record at all also disables the row.
                if (mode == 200) {
                    checkIcon.setSelected(false);
                    checkIcon.setVisibility(View.GONE);
                    restoreArrowIcon.setVisibility(View.INVISIBLE);
                }

            }

            // Both times are set even when their layouts are hidden; a null time simply leaves the
            // text empty.
            localLastUpdateTime.setText(item.getStringExtra("local_last_update_time"));
            remoteLastUpdateTime.setText(item.getStringExtra("remote_last_update_time"));

            // Logged-out rows show only local data, and their hidden parts keep their space.
            if (!loggedIn) {
                remoteRecordLayout.setVisibility(View.INVISIBLE);
                backupArrowIcon.setVisibility(View.INVISIBLE);
                restoreArrowIcon.setVisibility(View.INVISIBLE);
                checkIcon.setVisibility(View.INVISIBLE);
                checkIconUncheck.setVisibility(View.INVISIBLE);
            }

            recordListLayout.addView(currentItemView);
        }

    }

    /**
     * Shows the outcome of a run; it is reached only from the large arrow listener after
     * stopRequested is set, and returns at once when logged out. It stops the large arrows and
     * every row's small arrows. It then marks each selected row as finished or failed, using items
     * for the new counts, and finally picks the overall message from the two result lists.
     */
    public void updateSyncResults() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (!mainActivity.hasLaunchIntent()) {
            return;
        }

        ImageView left, middle, right;

        if (mode == 100) {
            left = (ImageView) syncArrowBackupLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_left_large);
            middle = (ImageView) syncArrowBackupLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_middle_large);
            right = (ImageView) syncArrowBackupLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_backup_animation_right_large);
        } else {
            left = (ImageView) syncArrowRestoreLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_left_large);
            middle = (ImageView) syncArrowRestoreLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_middle_large);
            right = (ImageView) syncArrowRestoreLarge.findViewById(R.id.image_view_aacloud_syncing_arrow_restore_animation_right_large);
        }


        // Three steps stop each arrow: detaching the animation, clearing any running one, and
        // cancelling its property animator.
        left.setAnimation(null);
        middle.setAnimation(null);
        right.setAnimation(null);


        left.clearAnimation();
        middle.clearAnimation();
        right.clearAnimation();


        left.animate().cancel();
        middle.animate().cancel();
        right.animate().cancel();

        ImageView checkIcon;

        for (int i = 0; i < recordListLayout.getChildCount(); i++) {
            if (mode == 100) {
                checkIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_check_backup);
            } else {
                checkIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_check_restore);
            }

            final ImageView rowLeft = (ImageView) recordListLayout.getChildAt(i).findViewById(mode == 100 ? R.id.image_view_aacloud_syncing_arrow_backup_animation_left : R.id.image_view_aacloud_syncing_arrow_restore_animation_left);
            final ImageView rowMiddle = (ImageView) recordListLayout.getChildAt(i).findViewById(mode == 100 ? R.id.image_view_aacloud_syncing_arrow_backup_animation_middle : R.id.image_view_aacloud_syncing_arrow_restore_animation_middle);
            final ImageView rowRight = (ImageView) recordListLayout.getChildAt(i).findViewById(mode == 100 ? R.id.image_view_aacloud_syncing_arrow_backup_animation_right : R.id.image_view_aacloud_syncing_arrow_restore_animation_right);

            rowLeft.setAnimation(null);
            rowMiddle.setAnimation(null);
            rowRight.setAnimation(null);


            rowLeft.clearAnimation();
            rowMiddle.clearAnimation();
            rowRight.clearAnimation();


            rowLeft.animate().cancel();
            rowMiddle.animate().cancel();
            rowRight.animate().cancel();

            AACloudItem tappedItem = null;

            // Finds the item whose type equals the row's tag; tappedItem stays null when there is
            // no match.
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getStringExtra("type").equals(checkIcon.getTag().toString())) {
                    tappedItem = items.get(j);
                    break;
                }
            }

            // reload all results of option to UI
            if (checkIcon.isSelected()) {
                // Rows that were not selected are left as they were, with no success or failure
                // mark.
                if (successTypes.contains(checkIcon.getTag().toString())) {
                    // success case
                    if (mode == 100) {
                        TextView updatingText = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_remote_record_updating);
                        ImageView finishIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_icon_finish_backup);
                        RelativeLayout arrowsLayout = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_aacloud_syncing_arrow_backup);
                        RelativeLayout recordLastUpdateTimeLayout = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_remote_record_last_update_time);
                        RelativeLayout recordQtyLayout = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_remote_record_qty);
                        TextView recordQty = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_aacloud_remote_record_qty);
                        TextView recordLastUpdateTime = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_aacloud_remote_record_last_update_time);

                        // Copies the remote count and time from items as last stored by the 412
                        // branch, so the row shows the values reported by the summary.
                        recordQty.setText(tappedItem.getIntExtra("remote_content_list_count", 0) + "");
                        recordLastUpdateTime.setText(tappedItem.getStringExtra("remote_last_update_time"));
                        recordQtyLayout.setVisibility(View.VISIBLE);
                        recordLastUpdateTimeLayout.setVisibility(View.VISIBLE);
                        updatingText.setVisibility(View.GONE);
                        arrowsLayout.setVisibility(View.GONE);
                        finishIcon.setVisibility(View.VISIBLE);

                    } else {
                        TextView updatingText = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_local_record_updating);
                        ImageView finishIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_icon_finish_restore);
                        RelativeLayout arrowsLayout = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_aacloud_syncing_arrow_restore);
                        RelativeLayout recordLastUpdateTimeLayout = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_local_record_last_update_time);
                        RelativeLayout recordQtyLayout = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_local_record_qty);
                        TextView recordQty = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_aacloud_local_record_qty);
                        TextView recordLastUpdateTime = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_aacloud_local_record_last_update_time);

                        // In restore mode, the local side of the row is updated instead, with the
                        // local count and time.
                        recordQty.setText(tappedItem.getIntExtra("local_content_list_count", 0) + "");
                        recordLastUpdateTime.setText(tappedItem.getStringExtra("local_last_update_time"));
                        recordQtyLayout.setVisibility(View.VISIBLE);
                        recordLastUpdateTimeLayout.setVisibility(View.VISIBLE);
                        updatingText.setVisibility(View.GONE);
                        arrowsLayout.setVisibility(View.GONE);
                        finishIcon.setVisibility(View.VISIBLE);
                    }
                } else if (failedTypes.contains(checkIcon.getTag().toString())) {
                    // fail case
                    if (mode == 100) {
                        RelativeLayout arrowsLayout = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_aacloud_syncing_arrow_backup);
                        // Both modes use the same fail icon, which onClick hides again at the
                        // start of the next run.
                        ImageView finishIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_icon_backup_restore_fail);
                        TextView backupText = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_remote_record_updating);
                        TextView backupFailText = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_remote_record_backup_fail);

                        backupText.setVisibility(View.GONE);
                        backupFailText.setVisibility(View.VISIBLE);
                        finishIcon.setVisibility(View.VISIBLE);
                        arrowsLayout.setVisibility(View.GONE);
                    } else {
                        RelativeLayout arrowsLayout = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_aacloud_syncing_arrow_restore);
                        ImageView finishIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_icon_backup_restore_fail);
                        TextView restoreText = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_local_record_updating);
                        TextView restoreFailText = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_local_record_backup_fail);

                        restoreText.setVisibility(View.GONE);
                        restoreFailText.setVisibility(View.VISIBLE);
                        finishIcon.setVisibility(View.VISIBLE);
                        arrowsLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Picks one of three endings. With failures and no successes, it shows the all-fail text
        // with retry and cancel. With some of each, it shows the failure count; for example, 2
        // failed out of 5 shows "2", also with retry and cancel. With no failures, it shows the
        // completion text and the finish button stays visible.
        if (failedTypes.size() > 0 && successTypes.size() == 0) {
            if (mode == 100) {
                backupAllFailText.setVisibility(View.VISIBLE);
            } else {
                restoreAllFailText.setVisibility(View.VISIBLE);
            }
            finishButton.setVisibility(View.GONE);
            errorRetryButton.setVisibility(View.VISIBLE);
            errorCancelButton.setVisibility(View.VISIBLE);
        } else if (failedTypes.size() > 0 && successTypes.size() > 0) {
            if (mode == 100) {
                backupFinishErrorQty.setText(failedTypes.size() + "");
                backupFinishErrorLayout.setVisibility(View.VISIBLE);
            } else {
                restoreFinishErrorQty.setText(failedTypes.size() + "");
                restoreFinishErrorLayout.setVisibility(View.VISIBLE);
            }
            finishButton.setVisibility(View.GONE);
            errorRetryButton.setVisibility(View.VISIBLE);
            errorCancelButton.setVisibility(View.VISIBLE);
        } else {
            if (mode == 100) {
                backupFinishText.setVisibility(View.VISIBLE);
            } else {
                restoreCompletedText.setVisibility(View.VISIBLE);
            }
        }
        // Both progress texts are hidden whatever the mode, and so is the backup tab.
        backupInProgressText.setVisibility(View.GONE);
        restoreInProgressText.setVisibility(View.GONE);
        checkBackupTab.setVisibility(View.GONE);

        // The bottom area that onClick hid at the start of the run is shown again.
        bottomLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        MainActivity mainActivity = (MainActivity) getActivity();
        switch (view.getId()) {

            // check_backup / check_restore state(selected / not selected)
            case R.id.image_view_aacloud_check_backup:
            case R.id.image_view_aacloud_check_restore:
                // A row tap only flips its selected state; confirm reads that state later.
                view.setSelected(!view.isSelected());
                break;

            // confirm_backup / confirm_restore
            case R.id.button_confirm_backup:
            case R.id.button_confirm_restore:
            // Retry goes down the confirm path, so rows that are still selected are sent again,
            // whether they succeeded or failed before.
            case R.id.button_error_retry: {

                // Logged out, the confirm buttons read "login", so a tap is forwarded to the login
                // button and no run starts.
                if(!mainActivity.hasLaunchIntent()){
                    loginButton.performClick();
                    break;
                }

                // clearing all record limitations to update
                successTypes.clear();
                // Clearing the lists also drops results from an earlier run, so updateSyncResults
                // sees only this run.
                failedTypes.clear();
                pendingTypes.clear();

                // for detection of non-selective case
                boolean isItemChecked = false;

                // initial UI setting of selected item with different categories
                for (int i = 0; i < recordListLayout.getChildCount(); i++) {

                    ImageView checkIcon;

                    if (mode == 100) {
                        checkIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_check_backup);
                    } else {
                        checkIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_check_restore);
                    }

                    // Every row's fail mark from an earlier run is hidden before the new run
                    // starts.
                    ImageView failIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_icon_backup_restore_fail);
                    failIcon.setVisibility(View.GONE);

                    // Selected rows are queued in row order, so the requests go out top to bottom;
                    // for example, selecting LS and PA out of LS, P, PA gives pendingTypes [LS,
                    // PA].
                    if (checkIcon.isSelected()) {
                        // sync user selected items

                        if (mode == 100) {
                            RelativeLayout relativeLayoutRemoteRecordQty = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_remote_record_qty);
                            TextView textViewRemoteRecordUpdating = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_remote_record_updating);
                            TextView textViewRemoteRecordQtyNoRecord = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_remote_record_qty_no_record);
                            TextView textViewRemoteRecordBackupFail = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_remote_record_backup_fail);

                            textViewRemoteRecordQtyNoRecord.setVisibility(View.GONE);
                            textViewRemoteRecordUpdating.setVisibility(View.VISIBLE);
                            relativeLayoutRemoteRecordQty.setVisibility(View.GONE);

                            textViewRemoteRecordBackupFail.setVisibility(View.GONE);
                            textViewRemoteRecordUpdating.setVisibility(View.VISIBLE);

                            backupInProgressText.setVisibility(View.VISIBLE);
                            backupFinishErrorLayout.setVisibility(View.GONE);

                            backupAllFailText.setVisibility(View.GONE);
                        } else {
                            RelativeLayout relativeLayoutLocalRecordQty = (RelativeLayout) recordListLayout.getChildAt(i).findViewById(R.id.layout_local_record_qty);
                            TextView textViewLocalRecordUpdating = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_local_record_updating);
                            TextView textViewLocalRecordQtyNoRecord = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_local_record_qty_no_record);
                            TextView textViewLocalRecordBackupFail = (TextView) recordListLayout.getChildAt(i).findViewById(R.id.text_view_local_record_backup_fail);

                            textViewLocalRecordQtyNoRecord.setVisibility(View.GONE);
                            textViewLocalRecordUpdating.setVisibility(View.VISIBLE);
                            relativeLayoutLocalRecordQty.setVisibility(View.GONE);

                            restoreHintsText.setVisibility(View.GONE);
                            textViewLocalRecordBackupFail.setVisibility(View.GONE);
                            textViewLocalRecordUpdating.setVisibility(View.VISIBLE);

                            restoreInProgressText.setVisibility(View.VISIBLE);
                            restoreFinishErrorLayout.setVisibility(View.GONE);

                            restoreAllFailText.setVisibility(View.GONE);
                        }

                        pendingTypes.add(checkIcon.getTag().toString());
                        // Starts the small arrows of this row only; updateSyncResults stops them
                        // later.
                        startArrowAnimation(recordListLayout.getChildAt(i));
                        isItemChecked = true;

                    }

                    // Once any row so far has been selected, every row's arrows and check icons
                    // are hidden, along with the time on the target side. This runs again after
                    // each later row and leaves the same state.
                    if (isItemChecked) {

                        // hide arrows and check icons of all records once an item is selected
                        for (int j = 0; j < recordListLayout.getChildCount(); j++) {
                            ImageView arrowBackup = (ImageView) recordListLayout.getChildAt(j).findViewById(R.id.image_view_aacloud_icon_arrow_backup);
                            ImageView arrowRestore = (ImageView) recordListLayout.getChildAt(j).findViewById(R.id.image_view_aacloud_icon_arrow_restore);
                            ImageView checkIconJs;

                            if (mode == 100) {
                                checkIconJs = (ImageView) recordListLayout.getChildAt(j).findViewById(R.id.image_view_aacloud_check_backup);
                            } else {
                                checkIconJs = (ImageView) recordListLayout.getChildAt(j).findViewById(R.id.image_view_aacloud_check_restore);
                            }

                            arrowBackup.setVisibility(View.GONE);
                            arrowRestore.setVisibility(View.GONE);
                            checkIconJs.setVisibility(View.GONE);

                            if (mode == 100) {
                                RelativeLayout textViewRemoteRecordLastUpdateTime = (RelativeLayout) recordListLayout.getChildAt(j).findViewById(R.id.layout_remote_record_last_update_time);
                                textViewRemoteRecordLastUpdateTime.setVisibility(View.INVISIBLE);
                            } else if (mode == 200) {
                                RelativeLayout textViewLocalRecordLastUpdateTime = (RelativeLayout) recordListLayout.getChildAt(j).findViewById(R.id.layout_local_record_last_update_time);
                                textViewLocalRecordLastUpdateTime.setVisibility(View.INVISIBLE);
                            }

                        }
                    }
                }

                // The large animation starts before the first request, so its loop is running by
                // the time the last answer sets stopRequested.
                if (isItemChecked) {

                    // initial UI setting of confirmed items to be displayed
                    if (mode == 100) {
                        checkBackupTab.setVisibility(View.GONE);
                        backupInProgressText.setVisibility(View.VISIBLE);
                    } else {
                        // The restore tab becomes INVISIBLE and keeps its space, while the backup
                        // tab becomes GONE.
                        checkRestoreTab.setVisibility(View.INVISIBLE);
                        restoreInProgressText.setVisibility(View.VISIBLE);
                    }

                    confirmRestoreButton.setVisibility(View.GONE);
                    confirmBackupButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    // The finish button is shown at the start of the run; updateSyncResults hides
                    // it again when any type fails.
                    finishButton.setVisibility(View.VISIBLE);
                    errorRetryButton.setVisibility(View.GONE);
                    errorCancelButton.setVisibility(View.GONE);

                    bottomLayout.setVisibility(View.GONE);

                    startLargeArrowAnimation();
                    processPendingSync();

                } else {
                    // With nothing selected, a one-button dialog asks the user to pick an item,
                    // and no request is sent.
                    AlertDialog dialog;
                    if (mode == 100) {
                        dialog = Util.buildOneButtonDialog(getActivity(), getString(R.string.aacloud_backup_please_select_item),
                                getString(R.string.ok), null);
                    } else {
                        dialog = Util.buildOneButtonDialog(getActivity(), getString(R.string.aacloud_restore_please_select_item),
                                getString(R.string.ok), null);
                    }
                    dialog.show();
                }
                break;
            }

            //backButton
            case R.id.image_view_back_button: {
                // Returns from the auto backup page to the list. Check icons come back only on
                // rows whose arrow is VISIBLE, so rows that populateList disabled (arrow
                // INVISIBLE) stay without a check.
                backButton.setVisibility(View.GONE);

                autoBackupToggleLayout.setVisibility(View.GONE);

                autoBackupTabLayout.setVisibility(View.VISIBLE);
                selectApplySettingsText.setVisibility(View.VISIBLE);
                autoBackupActivationText.setVisibility(View.GONE);
                checkBackupTab.setVisibility(View.VISIBLE);
                backupRestoreIconLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);

                // show check UI icon
                for (int i = 0; i < recordListLayout.getChildCount(); i++) {
                    ImageView checkIcon;
                    if (mode == 100) {
                        checkIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_check_backup);
                    } else {
                        checkIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_check_restore);
                    }
                    ImageView arrowIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(mode == 100 ? R.id.image_view_aacloud_icon_arrow_backup : R.id.image_view_aacloud_icon_arrow_restore);
                    if (arrowIcon.getVisibility() == View.VISIBLE) {
                        checkIcon.setVisibility(View.VISIBLE);
                    }
                }

                backButton.setVisibility(View.GONE);

                // initial UI setting of auto backup text
                if (prefs.getBooleanExtra("aacloud_auto_backup", false) == true) {
                    autoBackupDisableText.setVisibility(View.GONE);
                    autoBackupEnableText.setVisibility(View.VISIBLE);
                    autoBackupLastUpdateText.setTextColor(autoBackupEnableText.getCurrentTextColor());
                } else {
                    autoBackupDisableText.setVisibility(View.VISIBLE);
                    autoBackupEnableText.setVisibility(View.GONE);
                    autoBackupLastUpdateText.setTextColor(autoBackupDisableText.getCurrentTextColor());
                }

                // initial UI setting of auto backup last update time from user data preference
                String autoBackupLastUpdateTime = prefs.getStringExtra("aacloud_auto_backup_last_update_time");
                if (autoBackupLastUpdateTime != null && !"".equals(autoBackupLastUpdateTime)) {
                    autoBackupLastUpdateText.setVisibility(View.VISIBLE);
                    autoBackupLastUpdateText.setText(autoBackupLastUpdateTime);
                } else {
                    autoBackupLastUpdateText.setVisibility(View.GONE);
                }

                break;
            }

            //autoBackupTabLayout
            case R.id.layout_auto_backup_tab: {
                // initial UI setting of auto backup page
                if (autoBackupToggle.isSelected()) {
                    // Shows the label that matches the toggle's selected state before the page is
                    // shown.
                    autoBackupDisableToggleText.setVisibility(View.GONE);
                    autoBackupEnableToggleText.setVisibility(View.VISIBLE);
                } else {
                    autoBackupDisableToggleText.setVisibility(View.VISIBLE);
                    autoBackupEnableToggleText.setVisibility(View.GONE);
                }

                // hide unused UI layout
                autoBackupToggleLayout.setVisibility(View.VISIBLE);
                autoBackupTabLayout.setVisibility(View.GONE);
                selectApplySettingsText.setVisibility(View.GONE);
                autoBackupActivationText.setVisibility(View.VISIBLE);
                checkBackupTab.setVisibility(View.GONE);
                backupRestoreIconLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);

                // hide check UI icon
                for (int i = 0; i < recordListLayout.getChildCount(); i++) {
                    ImageView checkIcon;
                    if (mode == 100) {
                        checkIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_check_backup);
                    } else {
                        checkIcon = (ImageView) recordListLayout.getChildAt(i).findViewById(R.id.image_view_aacloud_check_restore);
                    }
                    checkIcon.setVisibility(View.GONE);
                }

                backButton.setVisibility(View.VISIBLE);
                break;
            }

            //autoBackupToggle
            case R.id.toggle_button_aacloud_auto_backup: {
                // Each tap flips the flag and saves it at once through AppSettingsStore, so no
                // separate save step is needed.
                view.setSelected(!view.isSelected());

                if (view.isSelected()) {
                    autoBackupDisableToggleText.setVisibility(View.GONE);
                    autoBackupEnableToggleText.setVisibility(View.VISIBLE);
                    prefs.putExtra("aacloud_auto_backup", true);
                    AppSettingsStore.saveAacloudAutoBackup(mainActivity, prefs);
                } else {
                    autoBackupDisableToggleText.setVisibility(View.VISIBLE);
                    autoBackupEnableToggleText.setVisibility(View.GONE);
                    prefs.putExtra("aacloud_auto_backup", false);
                    AppSettingsStore.saveAacloudAutoBackup(mainActivity, prefs);
                }

                break;
            }

            // finish
            case R.id.button_finish: {
                // Puts back the confirm controls for the mode and redraws the rows from items,
                // which clears every row's progress and result marks.
                cancelButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
                if (mode == 100) {
                    checkBackupTab.setVisibility(View.VISIBLE);
                    confirmBackupButton.setVisibility(View.VISIBLE);
                } else {
                    confirmRestoreButton.setVisibility(View.VISIBLE);
                    restoreHintsText.setVisibility(View.VISIBLE);
                    checkRestoreTab.setVisibility(View.VISIBLE);
                }
                backupFinishText.setVisibility(View.GONE);
                restoreCompletedText.setVisibility(View.GONE);

                populateList();

                break;
            }

            // error_cancel / cancel
            case R.id.button_error_cancel:
            case R.id.button_cancel: {
                MainActivity activity = (MainActivity) getActivity();
                // Cancel acts as the back key by calling the activity's onKeyDown with a null
                // event.
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;
            }

            // login
            case R.id.button_login:{
                // remember the mode, then open the login page
                prefs.putExtra("aacloud_mode", mode);
                // aacloud_mode is put in prefs without an AppSettingsStore save call here;
                // onPreCreateView reads it back when the fragment is created without arguments.
                mainActivity.handleFullScreenRequest(51,null,R.id.container_login);
                break;
            }

        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Each restore of view state reloads the screen, starting the chain from loadData through
        // the 196 and 412 answers to a fresh set of rows.
        loadData();
    }

}
