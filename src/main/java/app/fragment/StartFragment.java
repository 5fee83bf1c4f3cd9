/*
 * Runs a first-run setup flow one step at a time, choosing the step from which preferences are
 * still missing in the shared settings intent. showNextStep is the hub: it checks user_gender,
 * theme, up_down_color, market_overview_pop_up and data_display_level in that order, shows the
 * container for the first unset one, hides the rest, and calls MainActivity.resumeLanding once all
 * are set. Taps change pending int fields, and applyColorTheme, applyUpDownColor and
 * applyWatchlistMode repaint the views from them. Each step's confirm button writes its field into
 * the intent, persists it through AppSettingsStore and calls showNextStep again; with no network a
 * dialog ends the activity instead.
 */
package app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

import org.w3c.dom.Document;

/**
 * Every clickable view is registered with this fragment as its listener, so all taps arrive in the
 * single onClick switch and are told apart by view id; a view whose id has no case there does
 * nothing.
 */
public class StartFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static, so the flag outlives this fragment instance for the rest of the process. It is set
     * just before the storage permission request is made and is never reset in this class.
     */
    private static boolean storagePermissionRequested = false;
    /**
     * Starts true and is cleared only by waitForActivityTask, at the moment the activity reports
     * its app info and the first step is shown.
     */
    private boolean waitingForActivity = true;
    private RelativeLayout startLayout;
    private TextView titleText;
    private View openingContainer;
    private ImageView openingImage;
    private TextView versionText;
    /**
     * One container per setup step; showNextStep and the gender-confirm branch make one of them
     * visible and set the others to GONE.
     */
    private View agreementContainer, storagePermissionContainer, upDownColorContainer, marketOverviewContainer, watchlistModeContainer;
    private View genderContainer;
    private View confirmGenderContainer;
    /**
     * Confirm buttons for the steps; each saves its pending value and then calls showNextStep,
     * except the disagree button, which only shows a message.
     */
    private Button agreeButton, disagreeButton, requestStoragePermissionButton, nextButton, doneButton, doneWatchlistButton;
    private ImageView confirmGenderImage;
    private Button maleButton, femaleButton;
    private ImageView storagePermissionTips;
    private TextView upDownColorTitle, marketOverviewTitle, watchlistTitle;
    /**
     * The two rise/fall colour rows act as a two-way choice; applyUpDownColor gives the row
     * matching upDownColorMode the selected background and text colour.
     */
    private View riseGreenFallRedLayout;
    private View riseRedFallGreenLayout;
    private TextView riseGreenFallRedText;
    private TextView riseRedFallGreenText;
    private RelativeLayout marketOverviewLayout;
    private ImageView marketOverviewDemo;
    /**
     * Its checked state mirrors marketOverviewPopUp; the onClick case for the toggle keeps the two
     * in step.
     */
    private ToggleButton marketOverviewToggle;
    private LinearLayout watchlistBasicLayout, watchlistAdvancedLayout;
    private View watchlistBasicView, watchlistAdvancedView;
    private TextView watchlistModeDesp;

    /**
     * Views of the new-install theme picker: one recommended option plus three others, which stay
     * hidden until selectOtherThemeButton is tapped.
     */
    private View colorThemeNewInstallContainer, systemRecommendContainer, otherTheme1Container, otherTheme2Container, otherTheme3Container;
    /**
     * Radio-like views whose selected state marks the current choice; applyColorTheme sets it
     * along with their background selectors.
     */
    private View recommendColorRadio, otherTheme1Radio, otherTheme2Radio, otherTheme3Radio;
    private TextView selectThemeTitleNewInstall, systemRecommendThemeText, otherTheme1Text, otherTheme2Text, otherTheme3Text;
    private Button selectOtherThemeButton, colorThemeNextButton;
    private ImageView systemRecommendDemo, otherTheme1Demo, otherTheme2Demo, otherTheme3Demo;

    /**
     * Views of the re-install theme picker, which offers four fixed tiles (default, dark, female,
     * male) mapped to themeChoice 0 to 3 in onClick.
     */
    private View reinstallThemeContainer;
    private TextView reinstallThemeTitle, reinstallThemeDesp;
    private TextView themeDefaultText, themeDarkText, themeFemaleText, themeMaleText;
    private ImageView themeDefaultImage, themeDarkImage, themeFemaleImage, themeMaleImage;
    private Button reinstallNextButton;

    private Button genderConfirmButton;
    private Button genderCancelButton;

    /**
     * Settings bag taken from MainActivity.getAppSettings. A step counts as done when its extra is
     * present: getIntExtra with default -1 (or 0 for data_display_level) signals an unset value.
     * Confirm handlers write an extra here and then call the matching AppSettingsStore save.
     */
    private SearchHistoryIntent searchHistoryIntent;

    /* Intermediate variables */
    private int upDownColorMode;
    /**
     * 1 means the market overview pop-up is on and 0 off; it is stored as market_overview_pop_up.
     * It starts at 1 so it agrees with the toggle, which initViews checks.
     */
    private int marketOverviewPopUp;
    /**
     * 0 means nothing chosen, 1 basic and 2 advanced; it is stored as data_display_level, where 0
     * is the unset value, so only 1 or 2 is ever saved.
     */
    private int watchlistMode;
    /**
     * -1 means no theme picked yet; 0 default, 1 dark, 2 female, 3 male. Once confirmed it becomes
     * Util.themeIndex, which also indexes the ResourceIdSets arrays.
     */
    private int themeChoice;
    /**
     * -1 means unknown, 0 male and 1 female; it decides which theme counts as recommended and how
     * the first two new-install options map to themeChoice.
     */
    private int genderChoice;

    /**
     * Resolved once in createView so click handlers and dialogs can reuse them without looking up
     * resources again.
     */
    private String agreementTitle, personalSettingTitle, changeThemeDesp, watchlistModeDespLong,
            okText, agreementMessage, confirmText, cancelText;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching; the returned root becomes the fragment's view. Registering a
        // click listener on the root makes it clickable, so taps on empty areas are consumed here
        // rather than reaching views behind the fragment.
        View rootView = inflater.inflate(R.layout.fragment_start, container, false);
        rootView.setOnClickListener(this);
        startLayout = (RelativeLayout) rootView.findViewById(R.id.layout_fragment_start);
        titleText = (TextView) rootView.findViewById(R.id.text_view_title);
        openingContainer = rootView.findViewById(R.id.container_opening);
        openingImage = (ImageView) rootView.findViewById(R.id.image_view_opening);
        versionText = (TextView) rootView.findViewById(R.id.text_view_version);
        agreementContainer = rootView.findViewById(R.id.container_agreement);
        agreeButton = (Button) rootView.findViewById(R.id.button_agree);
        disagreeButton = (Button) rootView.findViewById(R.id.button_disagree);
        storagePermissionContainer = rootView.findViewById(R.id.container_request_permission_storage);
        requestStoragePermissionButton = (Button) rootView.findViewById(R.id.button_request_permission_storage);
        storagePermissionTips = (ImageView) rootView.findViewById(R.id.image_view_request_permission_storage_tips);
        upDownColorContainer = rootView.findViewById(R.id.container_up_down_color);
        upDownColorTitle = (TextView) rootView.findViewById(R.id.text_view_up_down_color_title);
        riseGreenFallRedLayout = rootView.findViewById(R.id.layout_rise_green_fall_red);
        riseRedFallGreenLayout = rootView.findViewById(R.id.layout_rise_red_fall_green);
        riseGreenFallRedText = (TextView) rootView.findViewById(R.id.text_view_rise_green_fall_red);
        riseRedFallGreenText = (TextView) rootView.findViewById(R.id.text_view_rise_red_fall_green);
        nextButton = (Button) rootView.findViewById(R.id.button_next);
        marketOverviewContainer = rootView.findViewById(R.id.container_market_overview);
        marketOverviewTitle = (TextView) rootView.findViewById(R.id.text_view_market_overview_title);
        marketOverviewLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_market_overview);
        marketOverviewDemo = (ImageView) rootView.findViewById(R.id.image_view_market_overview_demo);
        marketOverviewToggle = (ToggleButton) rootView.findViewById(R.id.toggle_button_market_overview);
        doneButton = (Button) rootView.findViewById(R.id.button_done);
        watchlistModeContainer = rootView.findViewById(R.id.container_watchlist_mode);
        watchlistTitle = (TextView) rootView.findViewById(R.id.text_view_watchlist_title);
        // The watchlist option views live inside an included layout, so they are looked up in that
        // subtree rather than from the root.
        View includeWatchlistMode = rootView.findViewById(R.id.include_watchlist_mode);
        watchlistBasicLayout = (LinearLayout) includeWatchlistMode.findViewById(R.id.linear_layout_watchlist_mode_basic);
        watchlistAdvancedLayout = (LinearLayout) includeWatchlistMode.findViewById(R.id.linear_layout_watchlist_mode_advanced);
        watchlistBasicView = includeWatchlistMode.findViewById(R.id.view_watchlist_mode_basic);
        watchlistAdvancedView = includeWatchlistMode.findViewById(R.id.view_watchlist_mode_advanced);
        doneWatchlistButton = (Button) rootView.findViewById(R.id.button_done_watchlist);
        watchlistModeDesp = (TextView) includeWatchlistMode.findViewById(R.id.text_view_watchlist_mode_desp);

        genderContainer = rootView.findViewById(R.id.container_gender);
        maleButton = (Button) rootView.findViewById(R.id.button_gender_male);
        femaleButton = (Button) rootView.findViewById(R.id.button_gender_female);

        colorThemeNewInstallContainer = rootView.findViewById(R.id.container_color_theme_new_install);
        selectThemeTitleNewInstall = (TextView) rootView.findViewById(R.id.text_view_select_color_theme_title_new_install);
        systemRecommendContainer = rootView.findViewById(R.id.layout_system_recommend_color_theme_new_install);
        systemRecommendThemeText = (TextView) rootView.findViewById(R.id.text_view_system_recommend_color_theme);
        recommendColorRadio = rootView.findViewById(R.id.view_recommend_color_theme);
        systemRecommendDemo = (ImageView) rootView.findViewById(R.id.image_view_color_theme_demo_new_install);

        otherTheme1Container = rootView.findViewById(R.id.layout_other_color_theme_new_install_1);
        otherTheme1Text = (TextView) rootView.findViewById(R.id.text_view_other_color_theme_1);
        otherTheme1Radio = rootView.findViewById(R.id.view_other_color_theme_1);
        otherTheme1Demo = (ImageView) rootView.findViewById(R.id.image_view_other_color_theme_1_demo);

        otherTheme2Container = rootView.findViewById(R.id.layout_other_color_theme_new_install_2);
        otherTheme2Text = (TextView) rootView.findViewById(R.id.text_view_other_color_theme_2);
        otherTheme2Radio = rootView.findViewById(R.id.view_other_color_theme_2);
        otherTheme2Demo = (ImageView) rootView.findViewById(R.id.image_view_other_color_theme_2_demo);

        otherTheme3Container = rootView.findViewById(R.id.layout_other_color_theme_new_install_3);
        otherTheme3Text = (TextView) rootView.findViewById(R.id.text_view_other_color_theme_3);
        otherTheme3Radio = rootView.findViewById(R.id.view_other_color_theme_3);
        otherTheme3Demo = (ImageView) rootView.findViewById(R.id.image_view_other_color_theme_3_demo);

        selectOtherThemeButton = (Button) rootView.findViewById(R.id.button_select_other_theme);
        colorThemeNextButton = (Button) rootView.findViewById(R.id.button_color_theme_next);

        reinstallThemeContainer = rootView.findViewById(R.id.container_color_theme_reinstall);
        reinstallThemeTitle = (TextView) rootView.findViewById(R.id.text_view_select_color_theme_title_reinstall);
        reinstallThemeDesp = (TextView) rootView.findViewById(R.id.text_view_select_color_theme_title_desp_reinstall);
        themeDefaultText = (TextView) rootView.findViewById(R.id.text_view_theme_default);
        themeDarkText = (TextView) rootView.findViewById(R.id.text_view_theme_dark);
        themeFemaleText = (TextView) rootView.findViewById(R.id.text_view_theme_female);
        themeMaleText = (TextView) rootView.findViewById(R.id.text_view_theme_male);
        themeDefaultImage = (ImageView) rootView.findViewById(R.id.image_view_theme_default);
        themeDarkImage = (ImageView) rootView.findViewById(R.id.image_view_theme_dark);
        themeFemaleImage = (ImageView) rootView.findViewById(R.id.image_view_theme_female);
        themeMaleImage = (ImageView) rootView.findViewById(R.id.image_view_theme_male);
        reinstallNextButton = (Button) rootView.findViewById(R.id.button_color_theme_reinstall_next);

        confirmGenderContainer = rootView.findViewById(R.id.container_confirm_gender);
        confirmGenderImage = (ImageView) rootView.findViewById(R.id.image_view_confirm_gender);
        genderConfirmButton = (Button) rootView.findViewById(R.id.button_gender_confirm);
        genderCancelButton = (Button) rootView.findViewById(R.id.button_gender_cancel);

        // All user-facing strings used later by dialogs and titles are cached here, so these
        // fields are null until createView has run.
        agreementTitle = getString(R.string.agreement_title);
        personalSettingTitle = getString(R.string.personal_setting_title);
        changeThemeDesp = getString(R.string.setting_change_theme_desp);
        watchlistModeDespLong = getString(R.string.watchlist_mode_desp);
        okText = getString(R.string.ok);
        agreementMessage = getString(R.string.agreement_message);
        confirmText = getString(R.string.confirm);
        cancelText = getString(R.string.cancel);

        return rootView;
    }

    @Override
    protected void initViews(View rootView) {
        // Starts checked to agree with marketOverviewPopUp's initial value of 1; if these
        // differed, the saved setting would not match what the user saw until the toggle was
        // tapped.
        marketOverviewToggle.setChecked(true);
    }

    @Override
    protected void onPreCreateView(Bundle arguments) {
        super.onPreCreateView(arguments);
        // Assumes the host is MainActivity; the cast throws for any other activity. Only the
        // settings intent is fetched here, and the pending choices below are reset to their
        // starting values.
        searchHistoryIntent = ((MainActivity) getActivity()).getAppSettings();

        // 0 preselects the rise-green/fall-red row. themeChoice -1 makes the theme Next buttons
        // refuse to continue until a theme is picked, and genderChoice -1 means no gender is known
        // until the cache or the user supplies one.
        upDownColorMode = 0;
        marketOverviewPopUp = 1;
        watchlistMode = 0; // uninitialized
        themeChoice = -1;

        genderChoice = -1;
    }

    @Override
    protected void bindListeners(View rootView) {
        MainActivity activity = (MainActivity) getActivity();
        // Builds the version label from a resource prefix, a space and the version string the
        // activity reports.
        versionText.setText(getString(R.string.personal_setting_version) + " " + activity.getAppVersion());
        riseGreenFallRedLayout.setOnClickListener(this);
        riseRedFallGreenLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        marketOverviewLayout.setOnClickListener(this);
        marketOverviewToggle.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);
        requestStoragePermissionButton.setOnClickListener(this);
        watchlistBasicLayout.setOnClickListener(this);
        watchlistAdvancedLayout.setOnClickListener(this);
        doneWatchlistButton.setOnClickListener(this);
        // Replaces whatever the included layout set with the long description text.
        watchlistModeDesp.setText(R.string.watchlist_mode_desp_long);

        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        systemRecommendContainer.setOnClickListener(this);
        otherTheme1Container.setOnClickListener(this);
        otherTheme2Container.setOnClickListener(this);
        otherTheme3Container.setOnClickListener(this);
        selectOtherThemeButton.setOnClickListener(this);
        colorThemeNextButton.setOnClickListener(this);

        // The four re-install tiles are only needed for clicks, so they are looked up and
        // registered here and not kept as fields.
        rootView.findViewById(R.id.layout_change_theme_default).setOnClickListener(this);
        rootView.findViewById(R.id.layout_change_theme_dark).setOnClickListener(this);
        rootView.findViewById(R.id.layout_change_theme_female).setOnClickListener(this);
        rootView.findViewById(R.id.layout_change_theme_male).setOnClickListener(this);
        reinstallNextButton.setOnClickListener(this);
        genderCancelButton.setOnClickListener(this);
        genderConfirmButton.setOnClickListener(this);

        // Paints the watchlist options from watchlistMode, which is 0 at this point, so both start
        // unselected.
        applyWatchlistMode();
    }

    @Override
    protected PairedFlagIntent createRequest(int oldConnectionId) {
        // Returns null whatever oldConnectionId is passed in.
        return null;
    }

    /**
     * Created along with the fragment and used only to re-post waitForActivityTask.
     */
    private Handler handler = new Handler();
    // Polls every 500 ms until the activity has its startup data, then shows the next step
    private Runnable waitForActivityTask = new Runnable() {
        @Override
        public void run() {
            // Reposts this same Runnable until getAppInfo is non-null, with no limit on retries.
            // When it succeeds it clears waitingForActivity and shows the first missing step.
            if (((MainActivity) getActivity()).getAppInfo() != null) {
                waitingForActivity = false;
                showNextStep();
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Chooses the step from stored settings alone, not from which screen is showing, so any
     * handler may call it after saving a value and the flow resumes at the first setting still
     * unset.
     */
    public void showNextStep() {
        if (Util.isNetworkConnected(getActivity())) {
            // Gender is checked first. Before the picker is shown, a gender saved earlier in the
            // "pref" XML cache file is tried.
            if (searchHistoryIntent.getIntExtra("user_gender", -1) == -1) {
                // Select gender

                /* Try to load the gender from cache */
                Document gender = Util.loadXmlFile("pref");
                // Any failure to read or parse the cached text (no file, no element, not a number)
                // ends in the catch block. Only 0 and 1 are accepted: for example "1" gives
                // genderChoice 1, while "7" or "abc" deletes the cache file and leaves
                // genderChoice at -1.
                try {
                    int value = Integer.parseInt(Util.getXmlText(gender, "gender"));
                    if ((value == 0) || (value == 1)) {
                        genderChoice = value;
                    } else {
                        Util.deleteCacheFile("pref");
                        genderChoice = -1;
                    }
                } catch (Exception e) {
                    Util.deleteCacheFile("pref");
                    genderChoice = -1;
                }

                // With a cached gender, the gender picker and its confirmation are skipped. The
                // gender is saved and the re-install theme picker is shown with the male theme (3)
                // preselected, whichever gender was cached.
                if (genderChoice != -1) /* Cache is found */ {
                    // Set gender and update color themes
                    updateGenderPreviews();

                    // Save the cached gender
                    searchHistoryIntent.putExtra("user_gender", genderChoice);
                    // Persists the gender, so on the next call the first check passes and the flow
                    // moves on to the theme.
                    AppSettingsStore.saveUserGender(getActivity(), searchHistoryIntent);

                    // Hidden steps also drop their images, so only the visible step holds bitmaps.
                    openingContainer.setVisibility(View.GONE);
                    openingImage.setImageBitmap(null);
                    agreementContainer.setVisibility(View.GONE);
                    storagePermissionContainer.setVisibility(View.GONE);
                    storagePermissionTips.setImageBitmap(null);
                    genderContainer.setVisibility(View.GONE);
                    confirmGenderContainer.setVisibility(View.GONE);
                    colorThemeNewInstallContainer.setVisibility(View.GONE);
                    reinstallThemeContainer.setVisibility(View.VISIBLE);
                    upDownColorContainer.setVisibility(View.GONE);
                    marketOverviewContainer.setVisibility(View.GONE);
                    marketOverviewDemo.setImageBitmap(null);
                    watchlistModeContainer.setVisibility(View.GONE);

                    // themeChoice must be set before applyColorTheme, which reads it to pick
                    // colours and the selected tile.
                    themeChoice = 3;
                    applyColorTheme();
                } else {
                    // No usable cache: only the gender picker is visible.
                    openingContainer.setVisibility(View.GONE);
                    openingImage.setImageBitmap(null);
                    agreementContainer.setVisibility(View.GONE);
                    storagePermissionContainer.setVisibility(View.GONE);
                    storagePermissionTips.setImageBitmap(null);
                    genderContainer.setVisibility(View.VISIBLE);
                    confirmGenderContainer.setVisibility(View.GONE);
                    colorThemeNewInstallContainer.setVisibility(View.GONE);
                    reinstallThemeContainer.setVisibility(View.GONE);
                    upDownColorContainer.setVisibility(View.GONE);
                    marketOverviewContainer.setVisibility(View.GONE);
                    marketOverviewDemo.setImageBitmap(null);
                    watchlistModeContainer.setVisibility(View.GONE);
                }
            } else if (searchHistoryIntent.getIntExtra("theme", -1) == -1) {
                // Select color theme for re-install
                openingContainer.setVisibility(View.GONE);
                // Theme not set: shows the re-install picker. applyColorTheme paints it for the
                // current themeChoice, which is -1 on a fresh fragment, so the default branch
                // shows every tile unselected.
                openingImage.setImageBitmap(null);
                agreementContainer.setVisibility(View.GONE);
                storagePermissionContainer.setVisibility(View.GONE);
                storagePermissionTips.setImageBitmap(null);
                genderContainer.setVisibility(View.GONE);
                confirmGenderContainer.setVisibility(View.GONE);
                colorThemeNewInstallContainer.setVisibility(View.GONE);
                reinstallThemeContainer.setVisibility(View.VISIBLE);
                upDownColorContainer.setVisibility(View.GONE);
                marketOverviewContainer.setVisibility(View.GONE);
                marketOverviewDemo.setImageBitmap(null);
                watchlistModeContainer.setVisibility(View.GONE);

                applyColorTheme();
            } else if (searchHistoryIntent.getIntExtra("up_down_color", -1) == -1) {
                titleText.setText(personalSettingTitle);
                openingContainer.setVisibility(View.GONE);
                openingImage.setImageBitmap(null);
                agreementContainer.setVisibility(View.GONE);
                storagePermissionContainer.setVisibility(View.GONE);
                storagePermissionTips.setImageBitmap(null);
                genderContainer.setVisibility(View.GONE);
                confirmGenderContainer.setVisibility(View.GONE);
                upDownColorContainer.setVisibility(View.VISIBLE);
                colorThemeNewInstallContainer.setVisibility(View.GONE);
                reinstallThemeContainer.setVisibility(View.GONE);
                marketOverviewContainer.setVisibility(View.GONE);
                marketOverviewDemo.setImageBitmap(null);
                watchlistModeContainer.setVisibility(View.GONE);
                applyUpDownColor();
            } else if (searchHistoryIntent.getIntExtra("market_overview_pop_up", -1) == -1) {
                titleText.setText(personalSettingTitle);
                openingContainer.setVisibility(View.GONE);
                openingImage.setImageBitmap(null);
                agreementContainer.setVisibility(View.GONE);
                storagePermissionContainer.setVisibility(View.GONE);
                storagePermissionTips.setImageBitmap(null);
                genderContainer.setVisibility(View.GONE);
                confirmGenderContainer.setVisibility(View.GONE);
                colorThemeNewInstallContainer.setVisibility(View.GONE);
                reinstallThemeContainer.setVisibility(View.GONE);
                upDownColorContainer.setVisibility(View.GONE);
                marketOverviewContainer.setVisibility(View.VISIBLE);
                marketOverviewDemo.setImageResource(R.drawable.market_overview_demo);
                watchlistModeContainer.setVisibility(View.GONE);
            } else if (searchHistoryIntent.getIntExtra("data_display_level", 0) == 0) {
                titleText.setText(personalSettingTitle);
                openingContainer.setVisibility(View.GONE);
                openingImage.setImageBitmap(null);
                agreementContainer.setVisibility(View.GONE);
                storagePermissionContainer.setVisibility(View.GONE);
                storagePermissionTips.setImageBitmap(null);
                genderContainer.setVisibility(View.GONE);
                confirmGenderContainer.setVisibility(View.GONE);
                colorThemeNewInstallContainer.setVisibility(View.GONE);
                reinstallThemeContainer.setVisibility(View.GONE);
                upDownColorContainer.setVisibility(View.GONE);
                marketOverviewContainer.setVisibility(View.GONE);
                marketOverviewDemo.setImageBitmap(null);
                watchlistModeContainer.setVisibility(View.VISIBLE);
            } else { // Start completed
                // Every setting is stored, so control passes back to the activity, which decides
                // what follows the setup.
                Util.logMessage(className, "onFinishStartFragment");
                ((MainActivity) getActivity()).resumeLanding();
            }
        } else if (!Util.isNetworkConnected(getActivity())) {
            // Any dialog already held is dismissed first, so the error dialog is the only one
            // showing.
            if (dialog != null) {
                dialog.dismiss();
            }

            // No network: close the app once the dialog is dismissed
            dialog = Util.buildOneButtonDialog(getActivity(), getString(R.string.network_error), getString(R.string.confirm), null);

            // Dismissal of any kind, by the button or by cancelling, finishes the activity, so the
            // setup cannot go on without a network.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    getActivity().finish();
                }
            });

            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Cast once for the handlers below; branches that call getActivity() again get the same
        // activity.
        MainActivity activity = (MainActivity) getActivity();
        switch (v.getId()) {
            // Records consent and moves on. showNextStep does not check this flag; it goes to
            // whichever setting is still missing.
            case R.id.button_agree: {
                // Put local storage if user agree with the Subscription Agreement
                searchHistoryIntent.putExtra("is_agree_subscription_agreement", true);
                AppSettingsStore.saveIsAgreeSubscriptionAgreement(getActivity(), searchHistoryIntent);
                showNextStep();
                break;
            }
            // Only explains why agreeing is required; nothing is saved and the screen stays where
            // it is.
            case R.id.button_disagree: {
                dialog = Util.buildOneButtonDialog(getActivity(), agreementMessage, confirmText, null);
                dialog.show();
                break;
            }
            // The static flag is set before the request so it is already true when the activity
            // handles the result. Request code 101 is passed through to MainActivity.
            case R.id.button_request_permission_storage:
                storagePermissionRequested = true;
                activity.requestPermission(101);
                break;
            // Saves upDownColorMode as it stands, 0 unless the user tapped the other row, so
            // confirming without a tap stores rise-green/fall-red.
            case R.id.button_next:
                // Put local storage for user default up_down color
                searchHistoryIntent.putExtra("up_down_color", upDownColorMode);
                AppSettingsStore.saveUpDownColor(activity, searchHistoryIntent);
                showNextStep();
                break;
            // 0 is rise green/fall red and 1 is rise red/fall green; applyUpDownColor swaps the
            // selected and unselected resources between the two rows.
            case R.id.layout_rise_green_fall_red:
                upDownColorMode = 0;
                applyUpDownColor();
                break;
            case R.id.layout_rise_red_fall_green:
                upDownColorMode = 1;
                applyUpDownColor();
                break;
            // A tap anywhere on the row is forwarded to the toggle. performClick flips its checked
            // state and calls onClick again with the toggle's id, so marketOverviewPopUp is
            // updated in one place only.
            case R.id.relative_layout_market_overview:
                marketOverviewToggle.performClick();
                break;
            // The ToggleButton flips its checked state before this listener runs, so isChecked
            // already gives the new value: checked gives 1, unchecked 0.
            case R.id.toggle_button_market_overview:
                if (marketOverviewToggle.isChecked()) {
                    marketOverviewPopUp = 1;
                } else {
                    marketOverviewPopUp = 0;
                }
                break;
            // Saves the pop-up setting, 1 by default because the toggle starts checked.
            case R.id.button_done:
                // Put local storage for the market overview pop-up setting
                searchHistoryIntent.putExtra("market_overview_pop_up", marketOverviewPopUp);
                AppSettingsStore.saveMarketOverviewPopUp(activity, searchHistoryIntent);
                showNextStep();
                break;
            // 1 is basic and 2 is advanced; applyWatchlistMode marks the matching view as selected
            // and clears the other.
            case R.id.linear_layout_watchlist_mode_basic:
                watchlistMode = 1;
                applyWatchlistMode();
                break;
            case R.id.linear_layout_watchlist_mode_advanced:
                watchlistMode = 2;
                applyWatchlistMode();
                break;
            // With no choice made (0), a hint dialog appears and nothing is saved. showNextStep
            // still runs, but data_display_level is still 0, so it shows the watchlist step again
            // and the user stays there.
            case R.id.button_done_watchlist:
                if (watchlistMode == 0) {
                    Util.buildOneButtonDialog(activity, getString(R.string.watchlist_mode_desp),
                            okText, null).show();
                } else {
                    searchHistoryIntent.putExtra("data_display_level", watchlistMode);
                    AppSettingsStore.saveDataDisplayLevel(activity, searchHistoryIntent);
                }
                showNextStep();
                break;

            // Both gender buttons share one path; the view id decides the value.
            case R.id.button_gender_male:
            case R.id.button_gender_female:
                // 0 = male, 1 = female
                genderChoice = (v.getId() == R.id.button_gender_female) ? 1 : 0;

                // Shows the picture matching the tapped gender in the confirmation overlay;
                // nothing is saved until the confirm button is tapped.
                switch (genderChoice) {
                    case 0:
                        confirmGenderImage.setImageResource(R.drawable.gender_selection_male);
                        break;
                    case 1:
                        confirmGenderImage.setImageResource(R.drawable.gender_selection_female);
                        break;
                    default:
                        // Error, should not happen
                        break;
                }

                // Show the gender confirmation
                confirmGenderContainer.setVisibility(View.VISIBLE);
                break;

            // genderChoice keeps the tapped value, but nothing was saved, so the user can pick
            // again.
            case R.id.button_gender_cancel:
                // Hide the gender confirmation
                confirmGenderContainer.setVisibility(View.GONE);
                break;

            // Order matters: previews are relabelled for the gender first, then the gender goes to
            // the app settings and to the "pref" cache, and only then is the recommended theme
            // chosen and painted.
            case R.id.button_gender_confirm:
                // Update color themes
                updateGenderPreviews();

                // Save the chosen gender
                searchHistoryIntent.putExtra("user_gender", genderChoice);
                AppSettingsStore.saveUserGender(getActivity(), searchHistoryIntent);

                // Writes the gender into the "pref" XML cache, the file showNextStep reads when
                // user_gender is missing.
                Document xmlDoc = Util.loadXmlFile("pref");
                xmlDoc = Util.setXmlValue(xmlDoc, "gender", "" + genderChoice);
                Util.saveXmlFile("pref", xmlDoc);

                // The recommended theme follows the gender: male (0) gives 3 and female (1) gives
                // 2, the same mapping the recommended option uses in its own click case.
                if (genderChoice == 0) {
                    themeChoice = 3;
                } else {
                    themeChoice = 2;
                }
                applyColorTheme();

                // Update display
                openingContainer.setVisibility(View.GONE);
                // Moves from the gender step to the new-install theme picker, hiding every other
                // step container.
                openingImage.setImageBitmap(null);
                agreementContainer.setVisibility(View.GONE);
                genderContainer.setVisibility(View.GONE);
                colorThemeNewInstallContainer.setVisibility(View.VISIBLE);
                reinstallThemeContainer.setVisibility(View.GONE);
                upDownColorContainer.setVisibility(View.GONE);
                marketOverviewContainer.setVisibility(View.GONE);
                marketOverviewDemo.setImageBitmap(null);
                watchlistModeContainer.setVisibility(View.GONE);

                // If a theme is already stored, the button reads Done instead of its layout text.
                if (searchHistoryIntent.getIntExtra("theme", -1) != -1) {
                    colorThemeNextButton.setText(R.string.done);
                }
                // The confirmation overlay is hidden last, after the theme picker has been set up
                // beneath it.
                confirmGenderContainer.setVisibility(View.GONE);
                break;

            // The recommended option is the theme matching the gender: female (1) gives 2, and any
            // other value, male or unknown, gives 3.
            case R.id.layout_system_recommend_color_theme_new_install: {
                if (genderChoice == 1) {
                    themeChoice = 2;
                } else {
                    themeChoice = 3;
                }
                applyColorTheme();
                break;
            }
            // The first other option is the opposite of the recommendation: for gender 1 it gives
            // 3, for gender 0 it gives 2. So a female user sees recommended → 2 and other 1 → 3.
            case R.id.layout_other_color_theme_new_install_1: {
                if (genderChoice == 1) {
                    themeChoice = 3;
                } else {
                    themeChoice = 2;
                }
                applyColorTheme();
                break;
            }
            // The second and third other options are fixed: default (0) and dark (1), whatever the
            // gender.
            case R.id.layout_other_color_theme_new_install_2:
                themeChoice = 0;
                applyColorTheme();
                break;
            case R.id.layout_other_color_theme_new_install_3:
                themeChoice = 1;
                applyColorTheme();
                break;
            // Shows the other three options and clears both the recommended radio and themeChoice,
            // so Next refuses to go on until an option is tapped.
            case R.id.button_select_other_theme:
                selectOtherThemeButton.setVisibility(View.GONE);
                otherTheme1Container.setVisibility(View.VISIBLE);
                otherTheme2Container.setVisibility(View.VISIBLE);
                otherTheme3Container.setVisibility(View.VISIBLE);

                recommendColorRadio.setSelected(false);

                themeChoice = -1;
                break;
            // With no theme picked, a hint dialog is shown and the step stays. Otherwise the theme
            // is saved, set as the global Util.themeIndex, applied, and the activity is recreated
            // so its views are rebuilt with the new theme.
            case R.id.button_color_theme_next:
                if (themeChoice == -1) {
                    dialog = Util.buildOneButtonDialog(getActivity(), changeThemeDesp, confirmText, null);
                    dialog.show();
                    break;
                } else {
                    // Put local storage for Theme Choice
                    searchHistoryIntent.putExtra("theme", themeChoice);
                    AppSettingsStore.saveTheme(activity, searchHistoryIntent);

                    // Apply color theme
                    Util.themeIndex = themeChoice;
                    Util.applyTheme(activity, Util.themeIndex);
                    activity.recreate();
                }
                break;

            // Re-install tiles map directly: default 0, dark 1, female 2, male 3. applyColorTheme
            // then repaints both pickers and marks the chosen tile as selected.
            case R.id.layout_change_theme_default:
                themeChoice = 0;
                applyColorTheme();
                break;
            case R.id.layout_change_theme_dark:
                themeChoice = 1;
                applyColorTheme();
                break;
            case R.id.layout_change_theme_female:
                themeChoice = 2;
                applyColorTheme();
                break;
            case R.id.layout_change_theme_male:
                themeChoice = 3;
                applyColorTheme();
                break;
            // Same save and apply as the new-install Next. If up_down_color,
            // market_overview_pop_up and data_display_level are all already set, showNextStep is
            // called without recreating; for example 0, 1 and 2 stored means every check passes
            // and the flow ends in resumeLanding. Otherwise the activity is recreated so the
            // remaining steps appear in the new theme.
            case R.id.button_color_theme_reinstall_next:
                if (themeChoice == -1) {
                    Util.buildOneButtonDialog(activity, changeThemeDesp, okText, null).show();
                    break;
                } else {
                    // Put local storage for Theme Choice
                    searchHistoryIntent.putExtra("theme", themeChoice);
                    AppSettingsStore.saveTheme(activity, searchHistoryIntent);

                    // Apply color theme
                    Util.themeIndex = themeChoice;
                    Util.applyTheme(activity, Util.themeIndex);

                    if (searchHistoryIntent.getIntExtra("up_down_color", -1) != -1
                            && searchHistoryIntent.getIntExtra("market_overview_pop_up", -1) != -1
                            && searchHistoryIntent.getIntExtra("data_display_level", 0)
                            != 0) { // the remaining settings are already set
                        showNextStep();
                    } else {
                        activity.recreate();
                    }
                }
                break;

        }
    }

    /**
     * Sets the labels and demo images of the recommended option and the first other option for the
     * current gender: the matching theme is the recommendation and the opposite one comes first
     * among the others. Any value other than 0 or 1 leaves them unchanged.
     */
    private void updateGenderPreviews() {
        switch (genderChoice) {
            case 0:
                systemRecommendThemeText.setText(getString(R.string.setting_recommend_color_theme, getString(R.string.setting_change_theme_male)));
                otherTheme1Text.setText(getString(R.string.setting_recommend_color_theme, getString(R.string.setting_change_theme_female)));
                systemRecommendDemo.setImageResource(R.drawable.setting_theme_preview_male);
                otherTheme1Demo.setImageResource(R.drawable.setting_theme_preview_female);
                break;
            case 1:
                systemRecommendThemeText.setText(getString(R.string.setting_recommend_color_theme, getString(R.string.setting_change_theme_female)));
                otherTheme1Text.setText(getString(R.string.setting_recommend_color_theme, getString(R.string.setting_change_theme_male)));
                systemRecommendDemo.setImageResource(R.drawable.setting_theme_preview_female);
                otherTheme1Demo.setImageResource(R.drawable.setting_theme_preview_male);
                break;
            default:
                // Error, should not happen
                break;
        }

        searchHistoryIntent.getIntExtra("theme", -1);
    }

    /**
     * Paints both theme pickers in the palette of themeChoice and selects the matching option.
     * Cases 0 and 1 select the second and third other radios, which are the ones mapped to 0 and
     * 1; cases 2 and 3 select either the recommended or the first other radio depending on gender.
     * The default branch resets only the re-install list.
     */
    private void applyColorTheme() {
        switch (themeChoice) {
            case 0:
                startLayout.setBackgroundResource(R.drawable.background_top_light);
                systemRecommendContainer.setBackgroundResource(R.drawable.setting_box);
                otherTheme1Container.setBackgroundResource(R.drawable.setting_box);
                otherTheme2Container.setBackgroundResource(R.drawable.setting_box);
                otherTheme3Container.setBackgroundResource(R.drawable.setting_box);
                selectThemeTitleNewInstall.setTextColor(getResources().getColor(R.color.dark_blue));
                systemRecommendThemeText.setTextColor(getResources().getColor(R.color.black));
                otherTheme1Text.setTextColor(getResources().getColor(R.color.black));
                otherTheme2Text.setTextColor(getResources().getColor(R.color.black));
                otherTheme3Text.setTextColor(getResources().getColor(R.color.black));

                recommendColorRadio.setBackgroundResource(R.drawable.setting_check_box_selector);
                otherTheme1Radio.setBackgroundResource(R.drawable.setting_check_box_selector);
                otherTheme2Radio.setBackgroundResource(R.drawable.setting_check_box_selector);
                otherTheme3Radio.setBackgroundResource(R.drawable.setting_check_box_selector);
                otherTheme2Radio.setSelected(true);
                otherTheme3Radio.setSelected(false);
                otherTheme1Radio.setSelected(false);
                recommendColorRadio.setSelected(false);

                colorThemeNextButton.setBackgroundResource(R.drawable.ipo_cancel);
                colorThemeNextButton.setTextColor(getResources().getColor(R.color.black));

                reinstallThemeTitle.setTextColor(getResources().getColor(R.color.dark_blue));
                reinstallThemeDesp.setTextColor(getResources().getColor(R.color.dark_blue));
                themeDefaultText.setTextColor(getResources().getColor(R.color.black));
                themeDarkText.setTextColor(getResources().getColor(R.color.black));
                themeFemaleText.setTextColor(getResources().getColor(R.color.black));
                themeMaleText.setTextColor(getResources().getColor(R.color.black));
                themeDefaultText.setBackgroundResource(R.drawable.setting_theme_bg_top_selected);
                themeDefaultImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_selected);
                themeDarkText.setBackgroundResource(R.drawable.setting_theme_bg_top);
                themeDarkImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                themeFemaleText.setBackgroundResource(R.drawable.setting_theme_bg_top);
                themeFemaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                themeMaleText.setBackgroundResource(R.drawable.setting_theme_bg_top);
                themeMaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                reinstallNextButton.setBackgroundResource(R.drawable.ipo_cancel);
                reinstallNextButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case 1:
                startLayout.setBackgroundResource(R.drawable.background_top_light_dark);
                systemRecommendContainer.setBackgroundResource(R.drawable.setting_box_dark);
                otherTheme1Container.setBackgroundResource(R.drawable.setting_box_dark);
                otherTheme2Container.setBackgroundResource(R.drawable.setting_box_dark);
                otherTheme3Container.setBackgroundResource(R.drawable.setting_box_dark);

                selectThemeTitleNewInstall.setTextColor(getResources().getColor(R.color.gray_dark));
                systemRecommendThemeText.setTextColor(getResources().getColor(R.color.light_blue));
                otherTheme1Text.setTextColor(getResources().getColor(R.color.light_blue));
                otherTheme2Text.setTextColor(getResources().getColor(R.color.light_blue));
                otherTheme3Text.setTextColor(getResources().getColor(R.color.light_blue));

                recommendColorRadio.setBackgroundResource(R.drawable.setting_check_box_selector_dark);
                otherTheme1Radio.setBackgroundResource(R.drawable.setting_check_box_selector_dark);
                otherTheme2Radio.setBackgroundResource(R.drawable.setting_check_box_selector_dark);
                otherTheme3Radio.setBackgroundResource(R.drawable.setting_check_box_selector_dark);
                otherTheme3Radio.setSelected(true);
                otherTheme2Radio.setSelected(false);
                otherTheme1Radio.setSelected(false);
                recommendColorRadio.setSelected(false);

                colorThemeNextButton.setBackgroundResource(R.drawable.ipo_cancel_dark);
                colorThemeNextButton.setTextColor(getResources().getColor(R.color.white));

                reinstallThemeTitle.setTextColor(getResources().getColor(R.color.gray_dark));
                reinstallThemeDesp.setTextColor(getResources().getColor(R.color.gray_dark));
                themeDefaultText.setTextColor(getResources().getColor(R.color.light_blue));
                themeDarkText.setTextColor(getResources().getColor(R.color.light_blue));
                themeFemaleText.setTextColor(getResources().getColor(R.color.light_blue));
                themeMaleText.setTextColor(getResources().getColor(R.color.light_blue));
                themeDefaultText.setBackgroundResource(R.drawable.setting_theme_bg_top_dark);
                themeDefaultImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_dark);
                themeDarkText.setBackgroundResource(R.drawable.setting_theme_bg_top_selected_dark);
                themeDarkImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_selected_dark);
                themeFemaleText.setBackgroundResource(R.drawable.setting_theme_bg_top_dark);
                themeFemaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_dark);
                themeMaleText.setBackgroundResource(R.drawable.setting_theme_bg_top_dark);
                themeMaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_dark);
                reinstallNextButton.setBackgroundResource(R.drawable.ipo_cancel_dark);
                reinstallNextButton.setTextColor(getResources().getColor(R.color.white));
                break;
            case 2:
                startLayout.setBackgroundResource(R.drawable.background_top_light_female);
                selectOtherThemeButton.setBackgroundResource(R.drawable.start_dropdown_list_bg_female);
                selectOtherThemeButton.setTextColor(getResources().getColor(R.color.dark_pink));

                selectThemeTitleNewInstall.setTextColor(getResources().getColor(R.color.gray_non_data_female));
                systemRecommendContainer.setBackgroundResource(R.drawable.setting_box_female);
                otherTheme1Container.setBackgroundResource(R.drawable.setting_box_female);
                otherTheme2Container.setBackgroundResource(R.drawable.setting_box_female);
                otherTheme3Container.setBackgroundResource(R.drawable.setting_box_female);

                systemRecommendThemeText.setTextColor(getResources().getColor(R.color.dark_pink));
                otherTheme1Text.setTextColor(getResources().getColor(R.color.dark_pink));
                otherTheme2Text.setTextColor(getResources().getColor(R.color.dark_pink));
                otherTheme3Text.setTextColor(getResources().getColor(R.color.dark_pink));

                recommendColorRadio.setBackgroundResource(R.drawable.setting_check_box_selector_female);
                otherTheme1Radio.setBackgroundResource(R.drawable.setting_check_box_selector_female);
                otherTheme2Radio.setBackgroundResource(R.drawable.setting_check_box_selector_female);
                otherTheme3Radio.setBackgroundResource(R.drawable.setting_check_box_selector_female);
                // For gender 1 the female theme is the recommended option; otherwise it sits in
                // the first other slot, which is the slot onClick maps to 2 for non-female users.
                if (genderChoice == 1) {
                    otherTheme1Radio.setSelected(false);
                    recommendColorRadio.setSelected(true);
                } else {
                    otherTheme1Radio.setSelected(true);
                    recommendColorRadio.setSelected(false);
                }
                otherTheme2Radio.setSelected(false);
                otherTheme3Radio.setSelected(false);

                colorThemeNextButton.setBackgroundResource(R.drawable.ipo_cancel_female);
                colorThemeNextButton.setTextColor(getResources().getColor(R.color.dark_pink));

                reinstallThemeTitle.setTextColor(getResources().getColor(R.color.dark_blue));
                reinstallThemeDesp.setTextColor(getResources().getColor(R.color.dark_blue));
                themeDefaultText.setTextColor(getResources().getColor(R.color.dark_pink));
                themeDarkText.setTextColor(getResources().getColor(R.color.dark_pink));
                themeFemaleText.setTextColor(getResources().getColor(R.color.dark_pink));
                themeMaleText.setTextColor(getResources().getColor(R.color.dark_pink));
                themeDefaultText.setBackgroundResource(R.drawable.setting_theme_bg_top_female);
                themeDefaultImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_female);
                themeDarkText.setBackgroundResource(R.drawable.setting_theme_bg_top_female);
                themeDarkImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_female);
                themeFemaleText.setBackgroundResource(R.drawable.setting_theme_bg_top_selected_female);
                themeFemaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_selected_female);
                themeMaleText.setBackgroundResource(R.drawable.setting_theme_bg_top_female);
                themeMaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_female);
                reinstallNextButton.setBackgroundResource(R.drawable.ipo_cancel_female);
                reinstallNextButton.setTextColor(getResources().getColor(R.color.dark_pink));
                break;
            case 3:
                startLayout.setBackgroundResource(R.drawable.background_top_light_male);
                selectOtherThemeButton.setBackgroundResource(R.drawable.start_dropdown_list_bg_male);
                selectOtherThemeButton.setTextColor(getResources().getColor(R.color.gray_white));

                selectThemeTitleNewInstall.setTextColor(getResources().getColor(R.color.gray_dark));
                systemRecommendContainer.setBackgroundResource(R.drawable.setting_box_male);
                otherTheme1Container.setBackgroundResource(R.drawable.setting_box_male);
                otherTheme2Container.setBackgroundResource(R.drawable.setting_box_male);
                otherTheme3Container.setBackgroundResource(R.drawable.setting_box_male);

                systemRecommendThemeText.setTextColor(getResources().getColor(R.color.gray_white));
                otherTheme1Text.setTextColor(getResources().getColor(R.color.gray_white));
                otherTheme2Text.setTextColor(getResources().getColor(R.color.gray_white));
                otherTheme3Text.setTextColor(getResources().getColor(R.color.gray_white));

                recommendColorRadio.setBackgroundResource(R.drawable.setting_check_box_selector_male);
                otherTheme1Radio.setBackgroundResource(R.drawable.setting_check_box_selector_male);
                otherTheme2Radio.setBackgroundResource(R.drawable.setting_check_box_selector_male);
                otherTheme3Radio.setBackgroundResource(R.drawable.setting_check_box_selector_male);
                // The mirror of the female case: the male theme is recommended unless the gender
                // is 1, in which case it sits in the first other slot.
                if (genderChoice == 1) {
                    otherTheme1Radio.setSelected(true);
                    recommendColorRadio.setSelected(false);
                } else {
                    recommendColorRadio.setSelected(true);
                    otherTheme1Radio.setSelected(false);
                }
                otherTheme3Radio.setSelected(false);
                otherTheme2Radio.setSelected(false);

                colorThemeNextButton.setBackgroundResource(R.drawable.common_button_bg_male);
                colorThemeNextButton.setTextColor(getResources().getColor(R.color.gray_white));

                reinstallThemeTitle.setTextColor(getResources().getColor(R.color.gray_dark));
                reinstallThemeDesp.setTextColor(getResources().getColor(R.color.gray_dark));
                themeDefaultText.setTextColor(getResources().getColor(R.color.gray_white));
                themeDarkText.setTextColor(getResources().getColor(R.color.gray_white));
                themeFemaleText.setTextColor(getResources().getColor(R.color.gray_white));
                themeMaleText.setTextColor(getResources().getColor(R.color.gray_white));
                themeDefaultText.setBackgroundResource(R.drawable.setting_theme_bg_top_male);
                themeDefaultImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_male);
                themeDarkText.setBackgroundResource(R.drawable.setting_theme_bg_top_male);
                themeDarkImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_male);
                themeFemaleText.setBackgroundResource(R.drawable.setting_theme_bg_top_male);
                themeFemaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_male);
                themeMaleText.setBackgroundResource(R.drawable.setting_theme_bg_top_selected_male);
                themeMaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom_selected_male);
                reinstallNextButton.setBackgroundResource(R.drawable.common_button_bg_male);
                reinstallNextButton.setTextColor(getResources().getColor(R.color.gray_white));
                break;
            default:
                // No theme chosen yet: show the re-install list unselected
                reinstallThemeTitle.setTextColor(getResources().getColor(R.color.dark_blue));
                reinstallThemeDesp.setTextColor(getResources().getColor(R.color.dark_blue));
                themeDefaultText.setTextColor(getResources().getColor(R.color.black));
                themeDarkText.setTextColor(getResources().getColor(R.color.black));
                themeFemaleText.setTextColor(getResources().getColor(R.color.black));
                themeMaleText.setTextColor(getResources().getColor(R.color.black));
                themeDefaultText.setBackgroundResource(R.drawable.setting_theme_bg_top);
                themeDefaultImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                themeDarkText.setBackgroundResource(R.drawable.setting_theme_bg_top);
                themeDarkImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                themeFemaleText.setBackgroundResource(R.drawable.setting_theme_bg_top);
                themeFemaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                themeMaleText.setBackgroundResource(R.drawable.setting_theme_bg_top);
                themeMaleImage.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                reinstallNextButton.setBackgroundResource(R.drawable.ipo_cancel);
                reinstallNextButton.setTextColor(getResources().getColor(R.color.black));
                break;
        }
        // Padding is set again after the backgrounds because setBackgroundResource can replace a
        // view's padding with the drawable's own. The values are in pixels.
        themeDefaultText.setPadding(10, 0, 20, 0);
        themeDefaultImage.setPadding(10, 10, 10, 10);
        themeDarkText.setPadding(10, 0, 20, 0);
        themeDarkImage.setPadding(10, 10, 10, 10);
        themeFemaleText.setPadding(10, 0, 20, 0);
        themeFemaleImage.setPadding(10, 10, 10, 10);
        themeMaleText.setPadding(10, 0, 20, 0);
        themeMaleImage.setPadding(10, 10, 10, 10);
    }

    /**
     * Indexes the ResourceIdSets arrays with the global Util.themeIndex, not themeChoice, so that
     * index must be within the arrays' bounds. Mode 0 gives the rise-green row the selected
     * resources and mode 1 gives them to the rise-red row; any other mode leaves both rows as they
     * are.
     */
    private void applyUpDownColor() {
        switch (upDownColorMode) {
            case 0:
                riseGreenFallRedLayout.setBackgroundResource(ResourceIdSets.selectedOptionBackgrounds[Util.themeIndex]);
                riseRedFallGreenLayout.setBackgroundResource(ResourceIdSets.optionBackgrounds[Util.themeIndex]);
                riseGreenFallRedText.setTextColor(getResources().getColor(ResourceIdSets.selectedOptionTextColors[Util.themeIndex]));
                riseRedFallGreenText.setTextColor(getResources().getColor(ResourceIdSets.optionTextColors[Util.themeIndex]));
                break;
            case 1:
                riseGreenFallRedLayout.setBackgroundResource(ResourceIdSets.optionBackgrounds[Util.themeIndex]);
                riseRedFallGreenLayout.setBackgroundResource(ResourceIdSets.selectedOptionBackgrounds[Util.themeIndex]);
                riseGreenFallRedText.setTextColor(getResources().getColor(ResourceIdSets.optionTextColors[Util.themeIndex]));
                riseRedFallGreenText.setTextColor(getResources().getColor(ResourceIdSets.selectedOptionTextColors[Util.themeIndex]));
                break;
        }
    }

    /**
     * Reflects watchlistMode only through the selected state of the two views: 1 selects basic, 2
     * selects advanced, 0 clears both, and any other value changes nothing.
     */
    private void applyWatchlistMode() {
        switch (watchlistMode) {
            case 1:
                watchlistBasicView.setSelected(true);
                watchlistAdvancedView.setSelected(false);
                break;
            case 2:
                watchlistBasicView.setSelected(false);
                watchlistAdvancedView.setSelected(true);
                break;
            case 0:
                watchlistBasicView.setSelected(false);
                watchlistAdvancedView.setSelected(false);
                break;
        }
    }

    /**
     * Only delegates to the superclass; this class adds nothing of its own on pause.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only delegates to the superclass; this class adds nothing of its own on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
