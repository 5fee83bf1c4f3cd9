/*
 * Runs a settings screen with one main list whose rows swap in subpages. Each row hides
 * containerMain, shows a container and records an integer in currentPage, which the back handler
 * unwinds. Most choices go straight into the shared appPrefs object and are persisted through
 * AppSettingsStore. Language is applied at once, while theme and font size reach the whole app
 * only when their subpage is left. Alert flags round-trip to the server through requests built in
 * createRequest and read in onResponse. Password change, the trading-password switch and
 * fingerprint sign-up use API requests whose callbacks update the account stored under aa01.
 */
package app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import app.model4.PlainIntentE;

import api.LoginResponse;
import api.OtpResponse;
import q2.Request;
import api.TwoFactorResponse;
import app.api.WithdrawalResultResponse;

import app.order.BaseTradingFragment;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.google.android.gcm.GCMRegistrar;

import app.data.PageState;
import app.data.SearchHistoryIntent;

import app.dialog.FingerprintDialog;
import app.dialog.FingerprintDisableDialog;
import app.dialog.FingerprintRegistrationDialog;
import app.dialog.FingerprintResultDialog;

import app.biometric.BiometricUtils;

import app.flags.Flags;

import login.TwoFactorLoginDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.model.AccountInfo;
import app.model.AlertSettings;
import app.model.PairedFlagIntent;
import app.model.Response;

import app.core2.AbstractRequestCallback;
import app.core2.AppConfig;

import app.theme.ResourceIdSets;

import org.greenrobot.eventbus.EventBus;

/**
 * Every view wired in bindListeners reports to onClick, which dispatches on view id. The confirm
 * and cancel buttons of dialogs built by createStyledMessageDialog report there too. Only the
 * font-size bar uses onTouch, because it needs the touch position rather than a plain tap.
 */
public class SettingFragment extends BaseTradingFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Root background of the screen; applyThemeColors swaps its drawable for the stored theme.
     */
    private View layoutSetting;
    private LinearLayout titleBar;
    private TextView titleText;
    private Button buttonBack;
    private Button buttonDone;
    /**
     * The main settings list. Every subpage hides it, and the reset branch of the back button
     * shows it again together with buttonDone.
     */
    private View containerMain;
    private RelativeLayout relativeLayoutChangeTheme;
    private RelativeLayout relativeLayoutChangeUpDownColor;
    private RelativeLayout relativeLayoutForgetPassword;
    private RelativeLayout relativeLayoutWatchlistMode;
    private RelativeLayout relativeLayoutChangePassword;
    private RelativeLayout relativeLayoutMarketOverview;
    private RelativeLayout relativeLayoutMarketCalendar;
    private RelativeLayout relativeLayoutFontSize;
    private RelativeLayout relativeLayoutDataUpdateMode;
    private RelativeLayout relativeLayoutAboutCms;
    private RelativeLayout relativeLayoutAboutUs;
    private RelativeLayout relativeLayoutDisclaimer;
    /**
     * Tapping this label starts an email compose intent in onClick; bindListeners fills its text
     * with the same address the intent uses.
     */
    private TextView textViewEmailAddress;
    private Button buttonSettingEn;
    private Button buttonSettingSc;
    private Button buttonSettingTc;
    private ImageButton buttonInfoAaCloud;
    private View layoutBackup;
    private View layoutRestore;
    private TextView textViewChangeThemeSelection;
    private TextView textViewMarketOverviewSelection;
    private TextView textViewWatchlistModeSelection;
    private TextView textViewFontSizeSelection;
    /**
     * Theme subpage, page 17. Choices made here are saved at once, but the app-wide theme only
     * switches in applyTheme when the page is left.
     */
    private View containerChangeTheme;
    private TextView textViewChangeThemeDesp;
    private View layoutChangeThemeDefault;
    private View layoutChangeThemeDark;
    private View layoutChangeThemeFemale;
    private View layoutChangeThemeMale;
    private TextView textViewThemeDefault;
    private TextView textViewThemeDark;
    private TextView textViewThemeFemale;
    private TextView textViewThemeMale;
    private ImageView imageViewThemeDefault;
    private ImageView imageViewThemeDark;
    private ImageView imageViewThemeFemale;
    private ImageView imageViewThemeMale;
    /**
     * Font-size subpage, page 18. updateFontSizes looks up its preview text views under this
     * container, and setupFontSize fills a holder with a freshly inflated preview.
     */
    private View containerFontSize;
    private View fontSizeBar;
    private ImageView imageViewFontSizeBar;
    /**
     * Up/down colour subpage, page 1; applyUpDownColors marks the selected option and shows sample
     * up and down labels.
     */
    private View containerChangeUpDownColor;
    private View layoutRiseGreenFallRed;
    private View layoutRiseRedFallGreen;
    private TextView textViewRiseGreenFallRed;
    private TextView textViewRiseRedFallGreen;
    private TextView textViewUpStatus;
    private TextView textViewDownStatus;
    /**
     * Old-style password form whose submit button runs validatePasswordInput and then
     * submitPasswordChange.
     */
    private View containerChangePassword;
    private TextView textViewCurrentUserId;
    private EditText editTextCurrentPw;
    private EditText editTextNewPw;
    private EditText editTextRetypePw;
    private Button buttonSubmit;
    private View containerWatchlistMode;
    private LinearLayout linearLayoutWatchlistModeBasic;
    private View viewWatchlistModeBasic;
    private LinearLayout linearLayoutWatchlistModeAdvanced;
    private View viewWatchlistModeAdvanced;
    private View containerMarketOverview;
    private RelativeLayout relativeLayoutPopUpInTradingSessions;
    /**
     * These three toggles act as one choice. For marketOverviewPopUp values 0, 1 and 2,
     * updateMarketOverviewPopUp leaves exactly the matching toggle checked.
     */
    private ToggleButton toggleButtonPopUpInTradingSessions;
    private RelativeLayout relativeLayoutPopUpEveryTime;
    private ToggleButton toggleButtonPopUpEveryTime;
    private RelativeLayout relativeLayoutPopUpNever;
    private ToggleButton toggleButtonPopUpNever;
    private View containerMarketCalendar;
    private RelativeLayout relativeLayoutHkHoliday;
    private ToggleButton toggleButtonHkHoliday;
    private RelativeLayout relativeLayoutCnHoliday;
    private ToggleButton toggleButtonCnHoliday;
    private RelativeLayout relativeLayoutUsHoliday;
    private ToggleButton toggleButtonUsHoliday;
    private RelativeLayout relativeLayoutCnEconData;
    private ToggleButton toggleButtonCnEconData;
    private RelativeLayout relativeLayoutUsEconData;
    private ToggleButton toggleButtonUsEconData;
    private RelativeLayout relativeLayoutEuEconData;
    private ToggleButton toggleButtonEuEconData;
    private RelativeLayout relativeLayoutHalfDayTrading;
    private ToggleButton toggleButtonHalfDayTrading;
    private RelativeLayout relativeLayoutHkexInfo;
    private ToggleButton toggleButtonHkexInfo;
    /**
     * Alerts subpage, page 20. Sound and vibration are stored locally, while the dividend, IPO,
     * exchange-event and top-news toggles are sent to the server.
     */
    private View containerSoundVibrationAlert;
    private RelativeLayout relativeLayoutSound;
    private ToggleButton toggleButtonSound;
    private RelativeLayout relativeLayoutVibration;
    private ToggleButton toggleButtonVibration;
    private View viewSettingNotificationSettings;
    private RelativeLayout relativeLayoutSoundVibrationAlert;
    private RelativeLayout relativeLayoutIpoAlert;
    private RelativeLayout relativeLayoutDividendAlert;
    private RelativeLayout relativeLayoutHkexSuspensionAlert;
    private RelativeLayout relativeLayoutTopNewsAlert;
    private ToggleButton toggleButtonApplicationStart;
    private ToggleButton toggleButtonAnnouncementDate;
    private ToggleButton toggleButtonListingDate;
    private ToggleButton toggleButtonHkexSuspensionAlert;
    private ToggleButton toggleButtonDividendAlert;
    private ToggleButton toggleButtonTopNewsAlert;
    private TextView textViewChangePassword;
    /**
     * Trading-password switch; a click flips it before onClick runs, and the change is confirmed
     * through a dialog before any request is sent.
     */
    private RelativeLayout relativeLayoutSwitchOnOffTradingPassword;
    private ToggleButton toggleButtonSwitchOnOffTradingPassword;
    /**
     * One web view shared by the forgot-password, about and disclaimer subpages. Each entry point
     * resets its client and some settings, blanks it, then loads its own page.
     */
    private WebView webView;
    private RelativeLayout relativeLayoutSettingUserAccount;
    /**
     * Two-tab change-password form shown on page 3; tabs switch only when the stored account's aa7
     * flag is true.
     */
    private LinearLayout containerCmsChangePassword;
    private LinearLayout layoutCmsChangeLoginPassword;
    private LinearLayout layoutCmsChangeTradingPassword;
    private LinearLayout layoutCmsChangePasswordHeader;
    private TextView textViewCmsChangeLoginPasswordHeader;
    private TextView textViewCmsChangeTradingPasswordHeader;
    private EditText editTextCmsChangeLoginPasswordOriginal;
    private EditText editTextCmsChangeLoginPasswordNew;
    private EditText editTextCmsChangeLoginPasswordConfirm;
    private EditText editTextCmsChangeTradingPasswordOriginal;
    private EditText editTextCmsChangeTradingPasswordNew;
    private EditText editTextCmsTradingPasswordConfirm;
    private Button  buttonCmsChangePasswordConfirm;
    private Button  buttonCmsChangePasswordReset;
    private TextView textViewCmsChangeLoginPasswordError;
    private TextView textViewCmsChangeTradingPasswordError;
    /**
     * Header and footer shadows are shown for themes 0 and 1 and hidden for themes 2 and 3 by
     * applyThemeColors.
     */
    private View viewHeaderShadow;
    private View viewFooterShadow;
    private RelativeLayout relativeLayoutTouchIdSetting;
    /**
     * Data-change flash toggle. It can stay checked only for logged-in users with access_level
     * above 1; for others a click forces it back off and shows an explanation.
     */
    private ToggleButton toggleButtonDataChangeFlash;
    /**
     * Keypad shortcut toggle. Its state is saved as is_show_keypad_shortcut, and small screens
     * have it forced off in bindListeners.
     */
    private ToggleButton       toggleButtonKeypadShortcut;
    private ImageButton        buttonInfoKeypadShortcut;
    private TextView     textViewVersion;

    /**
     * The activity's settings object, shared across the app. Every change made here with putExtra
     * is followed by an AppSettingsStore save call that receives this object.
     */
    private SearchHistoryIntent appPrefs;
    /**
     * The activity's user session. Its user_id fills the password pages and the request built by
     * submitPasswordChange.
     */
    private AccountInfo userSession;
    /**
     * Arguments bundle kept so its page entry can be overwritten once it has been consumed.
     */
    private Bundle arguments;
    /**
     * Read from the aa_device_id setting and sent with both alert requests built in createRequest.
     */
    private String deviceId;
    /**
     * Activity-supplied version string sent with the alert-update request. bindListeners declares
     * a local of the same name for the version label, which is read from the package manager
     * instead.
     */
    private String appVersion;

    /**
     * Six alert flags held as the strings "1" or "0". They stay null until a status-0 reply to the
     * 144 request fills them, and sendAlertSettings refetches instead of sending while any of them
     * is null.
     */
    private String      dividendAlert;
    private String      ipoStartAlert;
    private String      ipoAnnounceAlert;
    private String      ipoListingAlert;
    private String      hkexEventAlert;
    private String      breakingNewsAlert;

    /**
     * Which subpage is shown, with 0 for the main list. Row clicks set 1, 2, 3, 8, 10, 11, 15, 17,
     * 18 and 20, and the back button also handles 9, 13 and 14.
     */
    private int currentPage;
    /**
     * True when the fragment was opened with a page argument. Back then leaves the fragment
     * through the activity instead of returning to the main list.
     */
    private boolean hasPageArgument;
    /**
     * 0, 1 or 2, set by the en, sc and tc buttons. It selects the about and disclaimer page paths
     * and which language button is disabled.
     */
    private int languageIndex;
    /**
     * 1 for pop-up in trading sessions, which is also the default when nothing is stored, 2 for
     * every time and 0 for never. It is mirrored into market_overview_pop_up.
     */
    private int marketOverviewPopUp;
    /**
     * Theme chosen on the theme subpage. It is copied into the global Util.themeIndex only by
     * applyTheme.
     */
    private int themeIndex;
    /**
     * 1 when data-change flash is on and 0 otherwise. The flash toggle flips it from its own value
     * and saves it as data_update_mode.
     */
    private int dataUpdateMode;
    /**
     * Set to 512 before the trading-password confirm dialog and to 513 before a login-password
     * change. loginPasswordCallback maps error codes to messages only when it is 513.
     */
    private int     pendingAction      = 0;
    /**
     * Credentials typed into the registration dialog, kept until showBiometricLogin hands them to
     * FingerprintDialog. They are cleared on a login error reply, on a login request failure and
     * after successful authentication.
     */
    private String  pendingUserId      = "";
    private String  pendingPassword    = "";

    /**
     * Each resume refetches the alert flags from the server and then restores the subpage recorded
     * in currentPage.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The reply arrives later in onResponse under 144, where updateAlertToggles refreshes the
        // toggles.
        loadAlertSettings();
        // Pages 8, 11 and 18 are reopened by clicking their rows; page 0 just shows the main list.
        restoreFromPage();
    }

    /**
     * Saves the live Util.fontSize under font_size on every pause, even when the font-size page
     * was never opened. It then removes the preview views so the next setupFontSize starts from an
     * empty holder.
     */
    @Override
    public void onPause() {
        ((MainActivity) getActivity()).dispatchToFragments(44, null);
        super.onPause();
        appPrefs.putExtra("font_size", Util.fontSize);
        AppSettingsStore.saveFontSize(getActivity(), appPrefs);

        // Without this removal, reopening page 18 after a resume would add a second preview copy,
        // because setupFontSize only adds views.
        clearFontSizeViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the request for ids 0, 1 and 2, the ids this class passes to getRequest. Each intent
     * carries TAG as its action and a high part that onResponse switches on. Any other id gives an
     * intent with only the action set.
     */
    @Override
    protected PairedFlagIntent createRequest(int id) {
        PairedFlagIntent intent = new PairedFlagIntent();
        // Id 0 is used by submitPasswordChange, which adds user_id, password and new_password to
        // the intent; its reply is handled under 260.
        intent.setAction(TAG);
        switch (id) {
            case 0:
                intent.setHighPart(260);
                break;
            // Id 1 is used by loadAlertSettings; the device id lets the server return this
            // device's alert flags, read in onResponse under 144.
            case 1:
                intent.setHighPart(144);
                intent.putExtra("device_id", deviceId);
                break;
            // Id 2 is used by sendAlertSettings, which adds the six alert flags. onResponse has no
            // case for 148, so its reply is ignored.
            case 2:
                intent.setHighPart(148);
                intent.putExtra("app_version", appVersion);
                // The push registration id from GCMRegistrar is sent as device_token alongside the
                // stored device id.
                intent.putExtra("device_token", GCMRegistrar.getRegistrationId(getActivity()));
                intent.putExtra("device_id", deviceId);
                // The language sent here defaults to 2 when none is stored, unlike
                // onPreCreateView, which defaults to 0.
                intent.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
                break;
        }
        return intent;
    }

    /**
     * Only inflates the layout and caches view references. bindListeners dereferences these
     * fields, so it depends on this lookup having run first.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, so the base class decides where the
        // returned root goes.
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        root.setOnClickListener(this);
        layoutSetting            = root.findViewById(R.id.layout_setting);
        titleBar                 = (LinearLayout) root.findViewById(R.id.linear_layout_title_bar);
        titleText                = (TextView)     root.findViewById(R.id.text_view_title);
        buttonBack               = (Button)       root.findViewById(R.id.button_back);
        buttonDone               = (Button)       root.findViewById(R.id.button_done);
        containerMain                 = root.findViewById(R.id.container_main);
        relativeLayoutChangeTheme    = (RelativeLayout) root.findViewById(R.id.relative_layout_change_theme);
        relativeLayoutChangeUpDownColor  = (RelativeLayout) root.findViewById(R.id.relative_layout_change_up_down_color);
        relativeLayoutForgetPassword = (RelativeLayout) root.findViewById(R.id.relative_layout_forget_member_id_password);
        relativeLayoutWatchlistMode = (RelativeLayout) root.findViewById(R.id.relative_layout_watchlist_mode);
        relativeLayoutChangePassword = (RelativeLayout) root.findViewById(R.id.relative_layout_change_password);
        relativeLayoutTouchIdSetting = (RelativeLayout) root.findViewById(R.id.relative_layout_touch_id_setting);
        relativeLayoutMarketOverview = (RelativeLayout) root.findViewById(R.id.relative_layout_market_overview);
        relativeLayoutMarketCalendar = (RelativeLayout) root.findViewById(R.id.relative_layout_market_calendar);
        relativeLayoutFontSize = (RelativeLayout) root.findViewById(R.id.relative_layout_font_size);
        relativeLayoutDataUpdateMode = (RelativeLayout) root.findViewById(R.id.relative_layout_data_update_mode);
        relativeLayoutAboutCms       = (RelativeLayout) root.findViewById(R.id.relative_layout_about_cms);
        relativeLayoutAboutUs        = (RelativeLayout) root.findViewById(R.id.relative_layout_about_us);
        relativeLayoutDisclaimer     = (RelativeLayout) root.findViewById(R.id.relative_layout_disclaimer);
        textViewEmailAddress         = (TextView)       root.findViewById(R.id.text_view_email_address);
        buttonSettingEn = (Button) root.findViewById(R.id.button_setting_en);
        buttonSettingSc = (Button) root.findViewById(R.id.button_setting_sc);
        buttonSettingTc = (Button) root.findViewById(R.id.button_setting_tc);
        buttonInfoAaCloud = (ImageButton) root.findViewById(R.id.button_info_aa_cloud);
        layoutBackup = root.findViewById(R.id.layout_backup);
        layoutRestore = root.findViewById(R.id.layout_restore);

        textViewChangeThemeSelection = (TextView) root.findViewById(R.id.text_view_change_theme_selection);
        textViewMarketOverviewSelection = (TextView) root.findViewById(R.id.text_view_market_overview_selection);
        textViewWatchlistModeSelection = (TextView) root.findViewById(R.id.text_view_watchlist_mode_selection);
        textViewFontSizeSelection = (TextView) root.findViewById(R.id.text_view_font_size_selection);

        containerChangeTheme = root.findViewById(R.id.container_change_theme);
        textViewChangeThemeDesp = (TextView) root.findViewById(R.id.text_view_change_theme_desp);
        layoutChangeThemeDefault = root.findViewById(R.id.layout_change_theme_default);
        layoutChangeThemeDark = root.findViewById(R.id.layout_change_theme_dark);
        layoutChangeThemeFemale = root.findViewById(R.id.layout_change_theme_female);
        layoutChangeThemeMale = root.findViewById(R.id.layout_change_theme_male);
        textViewThemeDefault = (TextView) root.findViewById(R.id.text_view_theme_default);
        textViewThemeDark = (TextView) root.findViewById(R.id.text_view_theme_dark);
        textViewThemeFemale = (TextView) root.findViewById(R.id.text_view_theme_female);
        textViewThemeMale = (TextView) root.findViewById(R.id.text_view_theme_male);
        imageViewThemeDefault = (ImageView) root.findViewById(R.id.image_view_theme_default);
        imageViewThemeDark = (ImageView) root.findViewById(R.id.image_view_theme_dark);
        imageViewThemeFemale = (ImageView) root.findViewById(R.id.image_view_theme_female);
        imageViewThemeMale = (ImageView) root.findViewById(R.id.image_view_theme_male);

        containerFontSize = root.findViewById(R.id.container_font_size);
        fontSizeBar = root.findViewById(R.id.relative_layout_font_size_bar);
        imageViewFontSizeBar = (ImageView) root.findViewById(R.id.image_view_font_size_bar);
        
        containerChangeUpDownColor = root.findViewById(R.id.container_change_up_down_color);
        layoutRiseGreenFallRed = root.findViewById(R.id.layout_rise_green_fall_red);
        layoutRiseRedFallGreen = root.findViewById(R.id.layout_rise_red_fall_green);
        textViewRiseGreenFallRed = (TextView) root.findViewById(R.id.text_view_rise_green_fall_red);
        textViewRiseRedFallGreen = (TextView) root.findViewById(R.id.text_view_rise_red_fall_green);
        textViewUpStatus = (TextView) root.findViewById(R.id.text_view_up_status);
        textViewDownStatus = (TextView) root.findViewById(R.id.text_view_down_status);

        containerChangePassword = root.findViewById(R.id.container_change_password);
        textViewCurrentUserId = (TextView) root.findViewById(R.id.text_view_current_user_id);
        editTextCurrentPw = (EditText) root.findViewById(R.id.edit_text_current_pw);
        editTextNewPw = (EditText) root.findViewById(R.id.edit_text_new_pw);
        editTextRetypePw = (EditText) root.findViewById(R.id.edit_text_retype_pw);
        buttonSubmit = (Button) root.findViewById(R.id.button_submit);

        containerWatchlistMode = root.findViewById(R.id.container_watchlist_mode);
        // The watchlist choices live inside an included layout, so they are looked up from the
        // include view rather than from root.
        View includeWatchlistMode = root.findViewById(R.id.include_watchlist_mode);
        linearLayoutWatchlistModeBasic = (LinearLayout) includeWatchlistMode.findViewById(R.id.linear_layout_watchlist_mode_basic);
        viewWatchlistModeBasic = includeWatchlistMode.findViewById(R.id.view_watchlist_mode_basic);
        linearLayoutWatchlistModeAdvanced = (LinearLayout) includeWatchlistMode.findViewById(R.id.linear_layout_watchlist_mode_advanced);
        viewWatchlistModeAdvanced = includeWatchlistMode.findViewById(R.id.view_watchlist_mode_advanced);

        containerSoundVibrationAlert = root.findViewById(R.id.container_sound_vibration_alert);
        relativeLayoutSound = (RelativeLayout) root.findViewById(R.id.relative_layout_sound);
        toggleButtonSound = (ToggleButton) root.findViewById(R.id.toggle_button_sound);
        relativeLayoutVibration = (RelativeLayout) root.findViewById(R.id.relative_layout_vibration);
        toggleButtonVibration = (ToggleButton) root.findViewById(R.id.toggle_button_vibration);
        viewSettingNotificationSettings = root.findViewById(R.id.view_setting_notification_settings);
        relativeLayoutSoundVibrationAlert = (RelativeLayout) root.findViewById(R.id.relative_layout_sound_vibration_alert);
        relativeLayoutIpoAlert = (RelativeLayout) root.findViewById(R.id.relative_layout_ipo_alert);
        relativeLayoutDividendAlert = (RelativeLayout) root.findViewById(R.id.relative_layout_dividend_alert);
        relativeLayoutHkexSuspensionAlert = (RelativeLayout) root.findViewById(R.id.relative_layout_hkex_suspension_alert);
        relativeLayoutTopNewsAlert = (RelativeLayout) root.findViewById(R.id.relative_layout_top_news_alert);
        toggleButtonApplicationStart = (ToggleButton) root.findViewById(R.id.toggle_button_application_start);
        toggleButtonAnnouncementDate = (ToggleButton) root.findViewById(R.id.toggle_button_announcement_date);
        toggleButtonListingDate = (ToggleButton) root.findViewById(R.id.toggle_button_listing_date);
        toggleButtonHkexSuspensionAlert = (ToggleButton) root.findViewById(R.id.toggle_button_hkex_suspension_alert);
        toggleButtonDividendAlert = (ToggleButton) root.findViewById(R.id.toggle_button_dividend_alert);
        toggleButtonTopNewsAlert = (ToggleButton) root.findViewById(R.id.toggle_button_top_news_alert);

        containerMarketOverview = root.findViewById(R.id.container_market_overview);
        relativeLayoutPopUpInTradingSessions = (RelativeLayout) root.findViewById(R.id.relative_layout_pop_up_in_trading_sessions);
        toggleButtonPopUpInTradingSessions = (ToggleButton) root.findViewById(R.id.toggle_button_pop_up_in_trading_sessions);
        relativeLayoutPopUpEveryTime = (RelativeLayout) root.findViewById(R.id.relative_layout_pop_up_every_time);
        toggleButtonPopUpEveryTime = (ToggleButton) root.findViewById(R.id.toggle_button_pop_up_every_time);
        relativeLayoutPopUpNever = (RelativeLayout) root.findViewById(R.id.relative_layout_pop_up_never);
        toggleButtonPopUpNever = (ToggleButton) root.findViewById(R.id.toggle_button_pop_up_never);

        containerMarketCalendar = root.findViewById(R.id.container_market_calendar);
        relativeLayoutHkHoliday = (RelativeLayout) root.findViewById(R.id.relative_layout_hk_holiday);
        toggleButtonHkHoliday = (ToggleButton) root.findViewById(R.id.toggle_button_hk_holiday);
        relativeLayoutCnHoliday = (RelativeLayout) root.findViewById(R.id.relative_layout_cn_holiday);
        toggleButtonCnHoliday = (ToggleButton) root.findViewById(R.id.toggle_button_cn_holiday);
        relativeLayoutUsHoliday = (RelativeLayout) root.findViewById(R.id.relative_layout_us_holiday);
        toggleButtonUsHoliday = (ToggleButton) root.findViewById(R.id.toggle_button_us_holiday);
        relativeLayoutCnEconData = (RelativeLayout) root.findViewById(R.id.relative_layout_cn_econ_data);
        toggleButtonCnEconData = (ToggleButton) root.findViewById(R.id.toggle_button_cn_econ_data);
        relativeLayoutUsEconData = (RelativeLayout) root.findViewById(R.id.relative_layout_us_econ_data);
        toggleButtonUsEconData = (ToggleButton) root.findViewById(R.id.toggle_button_us_econ_data);
        relativeLayoutEuEconData = (RelativeLayout) root.findViewById(R.id.relative_layout_eu_econ_data);
        toggleButtonEuEconData = (ToggleButton) root.findViewById(R.id.toggle_button_eu_econ_data);
        relativeLayoutHalfDayTrading = (RelativeLayout) root.findViewById(R.id.relative_layout_half_day_trading);
        toggleButtonHalfDayTrading = (ToggleButton) root.findViewById(R.id.toggle_button_half_day_trading);
        relativeLayoutHkexInfo = (RelativeLayout) root.findViewById(R.id.relative_layout_hkex_info);
        toggleButtonHkexInfo = (ToggleButton) root.findViewById(R.id.toggle_button_hkex_info);
        textViewChangePassword = (TextView) root.findViewById(R.id.text_view_change_password);
        relativeLayoutSwitchOnOffTradingPassword = (RelativeLayout) root.findViewById(R.id.relative_layout_switch_on_off_trading_password);
        toggleButtonSwitchOnOffTradingPassword = (ToggleButton) root.findViewById(R.id.toggle_button_switch_on_off_trading_password);
        relativeLayoutSettingUserAccount = (RelativeLayout) root.findViewById(R.id.relative_layout_setting_user_account);
        containerCmsChangePassword = (LinearLayout) root.findViewById(R.id.container_cms_change_password);
        layoutCmsChangeLoginPassword = (LinearLayout) root.findViewById(R.id.layout_cms_change_login_password);
        layoutCmsChangeTradingPassword = (LinearLayout) root.findViewById(R.id.layout_cms_change_trading_password);
        layoutCmsChangePasswordHeader = (LinearLayout) root.findViewById(R.id.layout_cms_change_password_header);
        textViewCmsChangeLoginPasswordHeader = (TextView) root.findViewById(R.id.text_view_cms_change_login_password_header);
        textViewCmsChangeTradingPasswordHeader = (TextView) root.findViewById(R.id.text_view_cms_change_trading_password_header);
        editTextCmsChangeLoginPasswordOriginal = (EditText) root.findViewById(R.id.edit_text_cms_change_login_password_original_password);
        editTextCmsChangeLoginPasswordNew = (EditText) root.findViewById(R.id.edit_text_cms_change_login_password_new_password);
        editTextCmsChangeLoginPasswordConfirm = (EditText) root.findViewById(R.id.edit_text_cms_change_login_password_confirm_new_password);
        editTextCmsChangeTradingPasswordOriginal = (EditText) root.findViewById(R.id.edit_text_cms_change_trading_password_original_password);
        editTextCmsChangeTradingPasswordNew = (EditText) root.findViewById(R.id.edit_text_cms_change_trading_password_new_password);
        editTextCmsTradingPasswordConfirm = (EditText) root.findViewById(R.id.edit_text_cms_trading_password_confirm_new_password);
        textViewCmsChangeLoginPasswordError = (TextView) root.findViewById(R.id.text_view_cms_change_login_password_error_please_verify_password);
        textViewCmsChangeTradingPasswordError = (TextView) root.findViewById(R.id.text_view_cms_change_trading_password_error_please_verify_password);
        buttonCmsChangePasswordConfirm = (Button) root.findViewById(R.id.button_cms_change_password_confirm);
        buttonCmsChangePasswordReset = (Button) root.findViewById(R.id.button_cms_change_password_reset);
        toggleButtonDataChangeFlash = (ToggleButton) root.findViewById(R.id.toggle_button_data_change_flash);
        toggleButtonKeypadShortcut       = (ToggleButton) root.findViewById(R.id.toggle_button_keypad_shortcut);
        buttonInfoKeypadShortcut = (ImageButton) root.findViewById(R.id.button_info_keypad_shortcut);
        webView = (WebView) root.findViewById(R.id.web_view);

        viewHeaderShadow = root.findViewById(R.id.view_header_shadow);
        viewFooterShadow = root.findViewById(R.id.view_footer_shadow);
        textViewVersion = (TextView) root.findViewById(R.id.text_view_version);

        // Listeners, texts and initial toggle states are not set here; bindListeners does that.
        return root;
    }

    /**
     * From Android N on, reapplies the stored language to the activity when the views are
     * initialised.
     */
    @Override
    protected void initViews(View root) {
        // On older versions nothing is applied here; the language then comes only from
        // applyLanguage and whatever the activity does at start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Util.setAppLanguage(getActivity(), appPrefs.getIntExtra("language", 2));
        }
    }

    /**
     * Handles key events routed from the activity. It returns true only when it has already
     * stepped back to the main list itself.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // On back, closes the soft keyboard if any view holds focus, so it does not stay
                // open over the next page.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;
            default:
        }
        // These checks are outside the switch, so they run for every key code received. With a
        // page argument, the font-size page saves and applies the size and false lets the activity
        // go back. On a subpage without one, the back button is clicked to step back and the event
        // is consumed.
        if (hasPageArgument) {
            if (currentPage == 18) {
                applyFontSize();
            }
        } else if (currentPage != 0) {
            buttonBack.performClick();
            return true;
        }
        return false;
    }

    /**
     * Loads the state that the rest of the fragment reads before any view exists: settings,
     * session, device id, version and the starting page.
     */
    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // Hides any loading dialog left showing, such as the one applyLanguage or applyTheme shows
        // before page 54 opens.
        activity.hideLoadingDialog();

        // appPrefs and userSession are read once here. Later writes go into the same appPrefs
        // object, so the activity sees them.
        appPrefs = activity.getAppSettings();
        userSession = activity.getUserSession();
        deviceId = appPrefs.getStringExtra("aa_device_id");
        appVersion = activity.getAppVersion();

        // A page argument is consumed by overwriting it with -1, so a later recreation from the
        // same bundle opens the main list. A bundle with no page key reads as 0, so it still
        // counts as a page argument, for page 0.
        arguments = getArguments();
        if (arguments == null || arguments.getInt("page") == -1) {
            hasPageArgument = false;
            currentPage = 0;
        } else {
            hasPageArgument = true;
            currentPage = arguments.getInt("page");
            arguments.putInt("page", -1);
        }

        // Defaults when nothing is stored: language 0, theme 0, pop-up 1 and update mode 0.
        languageIndex = appPrefs.getIntExtra("language", 0);
        themeIndex = appPrefs.getIntExtra("theme", 0);
        marketOverviewPopUp = appPrefs.getIntExtra("market_overview_pop_up", 1);
        dataUpdateMode = appPrefs.getIntExtra("data_update_mode", 0);
    }

    /**
     * Sets texts, listeners and the initial states of the subpages from appPrefs, the session and
     * the display metrics. It also configures the shared web view and builds the version label.
     */
    @Override
    protected void bindListeners(View root) {
        titleText.setText(R.string.page_title_setting);
        buttonBack.setOnClickListener(this);
        buttonDone.setOnClickListener(this);

        buttonSettingEn.setOnClickListener(this);
        buttonSettingSc.setOnClickListener(this);
        buttonSettingTc.setOnClickListener(this);
        relativeLayoutWatchlistMode.setOnClickListener(this);
        relativeLayoutMarketOverview.setOnClickListener(this);
        relativeLayoutChangeUpDownColor.setOnClickListener(this);
        relativeLayoutChangeTheme.setOnClickListener(this);
        relativeLayoutDataUpdateMode.setOnClickListener(this);
        relativeLayoutMarketCalendar.setOnClickListener(this);
        relativeLayoutFontSize.setOnClickListener(this);
        relativeLayoutSoundVibrationAlert.setOnClickListener(this);
        relativeLayoutIpoAlert.setOnClickListener(this);
        relativeLayoutDividendAlert.setOnClickListener(this);
        relativeLayoutHkexSuspensionAlert.setOnClickListener(this);
        relativeLayoutTopNewsAlert.setOnClickListener(this);

        relativeLayoutForgetPassword.setOnClickListener(this);
        relativeLayoutChangePassword.setOnClickListener(this);
        relativeLayoutTouchIdSetting.setOnClickListener(this);

        relativeLayoutAboutCms.setOnClickListener(this);
        relativeLayoutAboutUs.setOnClickListener(this);
        relativeLayoutDisclaimer.setOnClickListener(this);
        textViewEmailAddress.setOnClickListener(this);
        textViewEmailAddress.setText("online@securities.example");

        // The language buttons reflect languageIndex as loaded in onPreCreateView.
        updateLanguageButtons();
        // The metrics are used twice: for the font-size row width test and for the keypad shortcut
        // screen-size test.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Width in dp is widthPixels divided by density. 720 px at density 2.0 gives 360 dp and
        // keeps the font-size row, while 600 px at 2.0 gives 300 dp and hides it. Tablets, per the
        // is_tablet string, always keep the row.
        if (metrics.widthPixels / metrics.density < 360 && getString(R.string.is_tablet).equals("false")) {
            relativeLayoutFontSize.setVisibility(View.GONE);
        }

        // The account stored under aa01 is written by loginCallback. Without it, the account,
        // change-password and touch-ID rows are hidden.
        PlainIntentE account = (PlainIntentE) appPrefs.getParcelableExtra("aa01");

        toggleButtonSwitchOnOffTradingPassword.setOnClickListener(this);
        textViewCmsChangeLoginPasswordHeader.setOnClickListener(this);
        textViewCmsChangeTradingPasswordHeader.setOnClickListener(this);
        buttonCmsChangePasswordConfirm.setOnClickListener(this);
        buttonCmsChangePasswordReset.setOnClickListener(this);

        relativeLayoutSettingUserAccount.setVisibility(account == null ? View.GONE : View.VISIBLE);
        relativeLayoutChangePassword.setVisibility(account == null ? View.GONE : View.VISIBLE);

        // The touch-ID row needs both a biometric-capable device and a stored account.
        if (BiometricUtils.isAvailable(getActivity())) {
            relativeLayoutTouchIdSetting.setVisibility(account == null ? View.GONE : View.VISIBLE);
        } else {
            relativeLayoutTouchIdSetting.setVisibility(View.GONE);
        }

        // Shows the saved theme name on the main list; any value outside 0 to 3 leaves the label
        // as inflated.
        switch(appPrefs.getIntExtra("theme", 0)) {
            case 0:
                textViewChangeThemeSelection.setText(R.string.setting_change_theme_light);
                break;
            case 1:
                textViewChangeThemeSelection.setText(R.string.setting_change_theme_dark);
                break;
            case 2:
                textViewChangeThemeSelection.setText(R.string.setting_change_theme_female);
                break;
            case 3:
                textViewChangeThemeSelection.setText(R.string.setting_change_theme_male);
                break;
        }

        // Both watchlist options share onClick, which stores data_display_level 1 or 2.
        linearLayoutWatchlistModeBasic.setOnClickListener(this);
        linearLayoutWatchlistModeAdvanced.setOnClickListener(this);
        // Marks the stored watchlist mode before the page is ever opened, so the main-list label
        // is correct.
        updateWatchlistMode();

        // The font-size bar is driven by touch so the x position can pick small, medium or large.
        fontSizeBar.setOnTouchListener(this);

        // Each row and its toggle are both wired, so a tap on either reaches the same saving case
        // in onClick.
        relativeLayoutPopUpInTradingSessions.setOnClickListener(this);
        toggleButtonPopUpInTradingSessions.setOnClickListener(this);
        relativeLayoutPopUpEveryTime.setOnClickListener(this);
        toggleButtonPopUpEveryTime.setOnClickListener(this);
        relativeLayoutPopUpNever.setOnClickListener(this);
        toggleButtonPopUpNever.setOnClickListener(this);
        // Checks the toggle matching the stored pop-up value and sets the main-list label.
        updateMarketOverviewPopUp();

        layoutChangeThemeDefault.setOnClickListener(this);
        layoutChangeThemeDark.setOnClickListener(this);
        layoutChangeThemeFemale.setOnClickListener(this);
        layoutChangeThemeMale.setOnClickListener(this);

        // The two colour options store up_down_color 0 or 1 through onClick.
        layoutRiseGreenFallRed.setOnClickListener(this);
        layoutRiseRedFallGreen.setOnClickListener(this);
        // Paints the colour options and the sample up and down labels for the stored choice.
        applyUpDownColors();

        // The flash toggle's click also goes through the eligibility check in onClick.
        toggleButtonDataChangeFlash.setOnClickListener(this);
        // The flash toggle starts checked only for logged-in users with access_level above 1 whose
        // dataUpdateMode is 1. All others see it unchecked whatever value is stored.
        if (((MainActivity) getActivity()).isLoggedIn() && ((MainActivity) getActivity()).getUserSession().getIntExtra("access_level", 0) > 1) {
            toggleButtonDataChangeFlash.setChecked(dataUpdateMode == 1);
        } else {
            toggleButtonDataChangeFlash.setChecked(false);
        }

        relativeLayoutHkHoliday.setOnClickListener(this);
        toggleButtonHkHoliday.setOnClickListener(this);
        relativeLayoutCnHoliday.setOnClickListener(this);
        toggleButtonCnHoliday.setOnClickListener(this);
        relativeLayoutUsHoliday.setOnClickListener(this);
        toggleButtonUsHoliday.setOnClickListener(this);
        relativeLayoutCnEconData.setOnClickListener(this);
        toggleButtonCnEconData.setOnClickListener(this);
        relativeLayoutUsEconData.setOnClickListener(this);
        toggleButtonUsEconData.setOnClickListener(this);
        relativeLayoutEuEconData.setOnClickListener(this);
        toggleButtonEuEconData.setOnClickListener(this);
        relativeLayoutHalfDayTrading.setOnClickListener(this);
        toggleButtonHalfDayTrading.setOnClickListener(this);
        relativeLayoutHkexInfo.setOnClickListener(this);
        toggleButtonHkexInfo.setOnClickListener(this);
        // Every calendar category shows as on when nothing is stored for it.
        updateCalendarToggles();

        relativeLayoutSound.setOnClickListener(this);
        toggleButtonSound.setOnClickListener(this);
        relativeLayoutVibration.setOnClickListener(this);
        toggleButtonVibration.setOnClickListener(this);
        // Sound and vibration show as off when nothing is stored.
        updateAlertToggleStates();

        // These six toggles feed sendAlertSettings through onClick rather than local storage.
        toggleButtonTopNewsAlert.setOnClickListener(this);
        toggleButtonApplicationStart.setOnClickListener(this);
        toggleButtonAnnouncementDate.setOnClickListener(this);
        toggleButtonListingDate.setOnClickListener(this);
        toggleButtonHkexSuspensionAlert.setOnClickListener(this);
        toggleButtonDividendAlert.setOnClickListener(this);

        // These settings are shared by every web subpage. Later clicks only change the client, the
        // wide-viewport setting and, for the disclaimer, JavaScript, so everything else carries
        // over to all pages.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAllowFileAccess(true);
        // ResourceIdSets arrays are indexed by Util.themeIndex here and throughout, so each array
        // needs an entry for every theme index in use.
        webView.setBackgroundColor(getResources().getColor(ResourceIdSets.webViewBackground[Util.themeIndex]));

        // Tablets get a fixed initial scale from AppUrls. Each web subpage reapplies it after
        // blanking the view.
        if (getString(R.string.is_tablet).equals("true")) {
            webView.setInitialScale(AppUrls.initialScale);
        }
        Util.removeJsInterfaces(webView);

        buttonSubmit.setOnClickListener(this);

        // The keypad toggle's click stores its new checked state as is_show_keypad_shortcut.
        toggleButtonKeypadShortcut.setOnClickListener(this);
        // Screens of at most 480 by 800 pixels have the keypad shortcut forced off and saved
        // before the toggle reads it. A 720 by 1280 screen keeps the stored value, which defaults
        // to on.
        if (metrics.widthPixels <= 480 && metrics.heightPixels <= 800) {
            appPrefs.putExtra("is_show_keypad_shortcut", false);
            AppSettingsStore.saveIsShowKeypadShortcut(getActivity(), appPrefs);
        }
        // Reads the stored value back so the toggle reflects both the saved choice and the
        // small-screen override.
        toggleButtonKeypadShortcut.setChecked(appPrefs.getBooleanExtra("is_show_keypad_shortcut", true));
        buttonInfoKeypadShortcut.setOnClickListener(this);

        // Version name from the package manager; if the lookup fails, the label shows an empty
        // version.
        String appVersion = "";
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {}

        // The push app id from the manifest metadata is reduced to one letter. A missing metadata
        // bundle, a missing key or an id shorter than three characters throws inside the try, is
        // logged and leaves the letter empty.
        String appId = "";
        try {
            Context context = getContext();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            appId = bundle.getString("ALIPUSH_APPID");
            // The last three characters of the push app id tell the build environment
            String CONFIG = appId.substring(appId.length() - 3);
            char C = ' ';
            // An id ending in uat gives U, one ending in prd gives P, and any other ending gives
            // D.
            switch (CONFIG){
                case "uat":
                    C = 'U';
                    break;
                case "prd":
                    C = 'P';
                    break;
                default:
                    C = 'D';
                    break;
            }
            // Only the single letter is kept for the label, not the full id.
            appId = String.valueOf(C);
        } catch (Exception e) {
            Util.logException(e);
            appId = "";
        }

        // The label is the formatted version string, then " UAT" when Flags.DEBUG is set, then a
        // space and the letter. For example, a debug build whose id ends in uat shows the version
        // text followed by " UAT U".
        textViewVersion.setText(getString(R.string.setting_currenct_version, appVersion) + (Flags.DEBUG ? " UAT" : "") + " " + appId);

        // The backup and restore rows both open the same full-screen request and differ only in
        // the type value.
        buttonInfoAaCloud.setOnClickListener(this);
        layoutBackup.setOnClickListener(this);
        layoutRestore.setOnClickListener(this);
    }

    /**
     * Central click handler for rows, toggles, tabs, buttons and dialog buttons, dispatching on
     * view id. Toggles reach it after their checked state has already flipped.
     */
    @Override
    public void onClick(View view) {
        // Clicks can arrive after the fragment is detached; with no activity they are dropped,
        // since most branches use it.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // Row cases open subpages, toggle cases save a setting or send a request, and the back
        // case undoes a page switch.
        switch (view.getId()) {
            // The back button unwinds one level of subpage state.
            case R.id.button_back:
                // With a page argument, back leaves the fragment through the activity; on page 18
                // the size is applied first so the chosen size is not lost.
                if (hasPageArgument) {
                    if (currentPage == 18) {
                        applyFontSize();
                    }
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                    return;
                }
                // On the main list, back leaves through the activity as well.
                if (currentPage == 0) {
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                    return;
                }
                if (currentPage == 14) {
                    // This page has no way back
                }
                else if (currentPage == 13) {
                    // Page 13 returns to page 9, not the main list. It blanks the web view and
                    // recomputes the flash toggle, where an access_level of at least 2 matches the
                    // above-1 test used elsewhere.
                    currentPage = 9;
                    titleText.setText(R.string.setting_data_update_mode);
                    webView.setVisibility(View.INVISIBLE);
                    webView.loadUrl("about:blank");
                    if (getString(R.string.is_tablet).equals("true")) {
                        webView.setInitialScale(AppUrls.initialScale);
                    }
                    if (activity.isLoggedIn() && activity.getUserSession().getIntExtra("access_level", 0) >= 2
                            && dataUpdateMode != 0) {
                        toggleButtonDataChangeFlash.setChecked(true);
                    } else {
                        toggleButtonDataChangeFlash.setChecked(false);
                    }
                } else if (currentPage == 1) {
                    // Pages 1 and 15 leave through the activity's page 54 rather than the reset
                    // below, so currentPage is not set back to 0 here.
                    activity.openPage(54);
                } else if (currentPage == 15) {
                    activity.openPage(54);
                } else if (currentPage == 17) {
                    // Leaving the theme page applies the chosen theme app-wide; applyTheme also
                    // clears the page stack and opens page 54.
                    applyTheme();
                } else {
                    // On page 18 the size is applied, which also removes the preview views from
                    // their holder before the containers are hidden.
                    if (currentPage == 18) {
                        applyFontSize();
                    }
                    // On the password page, the keyboard is closed first because one of its fields
                    // may still hold focus.
                    if (currentPage == 3) {
                        View focusedView = getActivity().getCurrentFocus();
                        if (focusedView != null) {
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }

                    }
                    // The reset hides every subpage container whatever was open, so one branch
                    // serves all remaining pages. Adding a new subpage container means hiding it
                    // here too.
                    currentPage = 0;
                    titleText.setText(R.string.page_title_setting);
                    containerMain.setVisibility(View.VISIBLE);
                    buttonDone.setVisibility(View.VISIBLE);
                    containerWatchlistMode.setVisibility(View.INVISIBLE);
                    containerMarketOverview.setVisibility(View.INVISIBLE);
                    containerChangeUpDownColor.setVisibility(View.INVISIBLE);
                    containerChangeTheme.setVisibility(View.INVISIBLE);
                    containerMarketCalendar.setVisibility(View.INVISIBLE);
                    containerSoundVibrationAlert.setVisibility(View.INVISIBLE);
                    containerChangePassword.setVisibility(View.INVISIBLE);
                    containerFontSize.setVisibility(View.INVISIBLE);
                    // Blanking the web view drops the last page so it cannot flash up when another
                    // web subpage opens.
                    webView.setVisibility(View.INVISIBLE);
                    webView.loadUrl("about:blank");
                    // The password container uses GONE while the others use INVISIBLE, so it gives
                    // up its layout space.
                    containerCmsChangePassword.setVisibility(View.GONE);
                }
                break;
            // Done always leaves through the activity; onPause then saves the font size.
            case R.id.button_done:
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;
            // Tapping a row clicks its toggle, which flips before the toggle's own case runs and
            // saves it. The same row-to-toggle pattern is used for the calendar and market
            // overview rows.
            case R.id.relative_layout_sound:
                toggleButtonSound.performClick();
                break;
            case R.id.relative_layout_vibration:
                toggleButtonVibration.performClick();
                break;
            // Forgot-password page, page 2. It is the only web page that uses the custom
            // webViewClient, so tel links open a dialer and other links load in this view.
            case R.id.relative_layout_forget_member_id_password:
                currentPage = 2;
                titleText.setText(R.string.setting_forget_member_id_password);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                webView.setWebViewClient(webViewClient);
                // Blanked first so the previous web subpage is dropped before the new URL loads.
                webView.loadUrl("about:blank");
                if (getString(R.string.is_tablet).equals("true")) {
                    webView.setInitialScale(AppUrls.initialScale);
                }
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus(View.FOCUS_DOWN);
                // The URL carries the current theme and language; see getForgotPasswordUrl.
                webView.loadUrl(getForgotPasswordUrl());
                break;
            // Opens the two-tab password form, page 3, and shows the session's user id.
            case R.id.relative_layout_change_password:
                // When not logged in, the tap does nothing and currentPage stays unchanged.
                if(activity.isLoggedIn()){
                    currentPage = 3;
                    PlainIntentE account = (PlainIntentE) appPrefs.getParcelableExtra("aa01");
                    titleText.setText(getString(R.string.cms_setting_change_login_password));
                    buttonDone.setVisibility(View.INVISIBLE);
                    containerMain.setVisibility(View.INVISIBLE);
                    // The login tab starts selected; the trading tab becomes reachable only
                    // through the header taps below.
                    layoutCmsChangePasswordHeader.setSelected(true);
                    textViewCmsChangeLoginPasswordHeader.setSelected(true);
                    textViewCmsChangeTradingPasswordHeader.setSelected(false);
                    containerCmsChangePassword.setVisibility(View.VISIBLE);
                    // userSession comes from onPreCreateView, so the id shown is the one from when
                    // the fragment was created.
                    textViewCurrentUserId.setText(userSession.getStringExtra("user_id"));
                }
                break;
            // With a saved fingerprint user, the row offers removal. Otherwise it starts
            // registration, whose login result goes through loginCallback and an optional
            // two-factor step to showBiometricLogin.
            case R.id.relative_layout_touch_id_setting:
                // getSavedUser decides which of the two dialogs is shown.
                if (activity.getTouchIdManager().getSavedUser() != null) {
                    FingerprintDisableDialog dialog = new FingerprintDisableDialog();
                    dialog.setListener(new FingerprintDisableDialog.DisableListener() {
                        @Override
                        public void onDisable() {
                            activity.getTouchIdManager().removeSavedUser();
                        }
                    });
                    dialog.show(getChildFragmentManager(), FingerprintDisableDialog.TAG);
                } else {
                    // Each open builds a new registration dialog whose login stores the pending
                    // credentials and calls requestLogin.
                    FingerprintRegistrationDialog dialog = new FingerprintRegistrationDialog();
                    dialog.setListener(new FingerprintRegistrationDialog.RegistrationListener() {
                        @Override
                        public void onLogin(String userId, String password) {
                            // The typed credentials are kept so showBiometricLogin can pass them
                            // to the fingerprint dialog after login succeeds.
                            pendingUserId = userId;
                            pendingPassword = password;
                            requestLogin(userId, password);
                        }
                        @Override
                        public void onCancel() {}
                    });
                    dialog.show(getChildFragmentManager(), FingerprintRegistrationDialog.TAG);
                }
                break;
            // Language buttons apply at once. updateLanguageButtons disables the chosen button
            // before applyLanguage clears the stack and opens page 54.
            case R.id.button_setting_en:
                languageIndex = 0;
                updateLanguageButtons();
                applyLanguage();
                break;
            case R.id.button_setting_sc:
                languageIndex = 1;
                updateLanguageButtons();
                applyLanguage();
                break;
            case R.id.button_setting_tc:
                languageIndex = 2;
                updateLanguageButtons();
                applyLanguage();
                break;
            // Watchlist page, page 15; on back the activity opens page 54 rather than returning to
            // the main list.
            case R.id.relative_layout_watchlist_mode:
                currentPage = 15;
                titleText.setText(R.string.setting_watchlist_mode);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                containerWatchlistMode.setVisibility(View.VISIBLE);
                // Re-marks the stored mode each time the page opens.
                updateWatchlistMode();
                break;
            // Theme page, page 17. It is restyled from the stored theme, which may differ from
            // Util.themeIndex used by the rest of the interface.
            case R.id.relative_layout_change_theme:
                currentPage = 17;
                titleText.setText(R.string.setting_change_theme);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                containerChangeTheme.setVisibility(View.VISIBLE);
                // Styles the page and marks the selected theme tile from the stored value.
                applyThemeColors();
                break;
            // Up/down colour page, page 1; its option styling was set in bindListeners and is
            // refreshed on each choice.
            case R.id.relative_layout_change_up_down_color:
                currentPage = 1;
                titleText.setText(R.string.setting_change_up_down_color);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                containerChangeUpDownColor.setVisibility(View.VISIBLE);
                break;
            // Font-size page, page 18. setupFontSize inflates a fresh preview each time; the
            // matching removal happens in applyFontSize or onPause.
            case R.id.relative_layout_font_size:
                currentPage = 18;
                titleText.setText(R.string.setting_font_size);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                containerFontSize.setVisibility(View.VISIBLE);
                // Must follow making the container visible, since it fills a holder inside the
                // activity's view tree and sizes the preview text.
                setupFontSize();
                break;
            // Market overview page, page 8, which restoreFromPage can reopen after a resume.
            case R.id.relative_layout_market_overview:
                currentPage = 8;
                titleText.setText(R.string.setting_market_overview);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                containerMarketOverview.setVisibility(View.VISIBLE);
                break;
            // Row taps for the pop-up choices click the toggle, so the selection logic lives in
            // the toggle cases only.
            case R.id.relative_layout_pop_up_in_trading_sessions:
                toggleButtonPopUpInTradingSessions.performClick();
                break;
            // Each pop-up toggle sets its value and re-checks exactly the matching toggle, even if
            // the click unchecked it, then saves. Clicking the already-selected toggle therefore
            // leaves it checked.
            case R.id.toggle_button_pop_up_in_trading_sessions:
                marketOverviewPopUp = 1;
                updateMarketOverviewPopUp();
                appPrefs.putExtra("market_overview_pop_up", marketOverviewPopUp);
                AppSettingsStore.saveMarketOverviewPopUp(activity, appPrefs);
                break;
            case R.id.relative_layout_pop_up_every_time:
                toggleButtonPopUpEveryTime.performClick();
                break;
            case R.id.toggle_button_pop_up_every_time:
                marketOverviewPopUp = 2;
                updateMarketOverviewPopUp();
                appPrefs.putExtra("market_overview_pop_up", marketOverviewPopUp);
                AppSettingsStore.saveMarketOverviewPopUp(activity, appPrefs);
                break;
            case R.id.relative_layout_pop_up_never:
                toggleButtonPopUpNever.performClick();
                break;
            case R.id.toggle_button_pop_up_never:
                marketOverviewPopUp = 0;
                updateMarketOverviewPopUp();
                appPrefs.putExtra("market_overview_pop_up", marketOverviewPopUp);
                AppSettingsStore.saveMarketOverviewPopUp(activity, appPrefs);
                break;
            // Theme choices are saved at once and restyle only this page. Util.themeIndex and the
            // rest of the app change only when applyTheme runs on back.
            case R.id.layout_change_theme_default:
                themeIndex = 0;
                appPrefs.putExtra("theme", 0);
                AppSettingsStore.saveTheme(getActivity(), appPrefs);
                applyThemeColors();
                break;
            case R.id.layout_change_theme_dark:
                themeIndex = 1;
                appPrefs.putExtra("theme", 1);
                AppSettingsStore.saveTheme(getActivity(), appPrefs);
                applyThemeColors();
                break;
            case R.id.layout_change_theme_female:
                themeIndex = 2;
                appPrefs.putExtra("theme", 2);
                AppSettingsStore.saveTheme(getActivity(), appPrefs);
                applyThemeColors();
                break;
            case R.id.layout_change_theme_male:
                themeIndex = 3;
                appPrefs.putExtra("theme", 3);
                AppSettingsStore.saveTheme(getActivity(), appPrefs);
                applyThemeColors();
                break;
            // Rise-green stores up_down_color 0, which gives Util.signMultiplier 1.
            case R.id.layout_rise_green_fall_red:
                appPrefs.putExtra("up_down_color", 0);
                AppSettingsStore.saveUpDownColor(getActivity(), appPrefs);
                // The multiplier is derived from the stored value rather than written as a
                // constant, so 0 gives 1 and any nonzero value gives -1.
                Util.signMultiplier = appPrefs.getIntExtra("up_down_color", 0) != 0 ? -1 : 1;
                applyUpDownColors();
                break;
            // Rise-red stores up_down_color 1; the nonzero value gives Util.signMultiplier -1.
            case R.id.layout_rise_red_fall_green:
                appPrefs.putExtra("up_down_color", 1);
                AppSettingsStore.saveUpDownColor(getActivity(), appPrefs);
                // applyUpDownColors below reads the same stored value to repaint both options and
                // the samples.
                Util.signMultiplier = appPrefs.getIntExtra("up_down_color", 0) != 0 ? -1 : 1;
                applyUpDownColors();
                break;
            // Basic stores data_display_level 1 and advanced stores 2; updateWatchlistMode treats
            // every value except 0 and 2 as basic.
            case R.id.linear_layout_watchlist_mode_basic:
                appPrefs.putExtra("data_display_level", 1);
                AppSettingsStore.saveDataDisplayLevel(getActivity(), appPrefs);
                updateWatchlistMode();
                break;
            case R.id.linear_layout_watchlist_mode_advanced:
                appPrefs.putExtra("data_display_level", 2);
                AppSettingsStore.saveDataDisplayLevel(getActivity(), appPrefs);
                updateWatchlistMode();
                break;
            // Failed validation shows a dialog and stops here, so only input passing both checks
            // is sent.
            case R.id.button_submit:
                if (validatePasswordInput()) {
                    submitPasswordChange();
                }
                break;
            // Market calendar page, page 11, which restoreFromPage can reopen after a resume.
            case R.id.relative_layout_market_calendar:
                currentPage = 11;
                titleText.setText(R.string.setting_market_calendar);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                containerMarketCalendar.setVisibility(View.VISIBLE);
                break;
            // Calendar rows click their toggles so the saving code is shared with direct toggle
            // taps.
            case R.id.relative_layout_hk_holiday:
                toggleButtonHkHoliday.performClick();
                break;
            // isChecked already holds the new state because the toggle flips before its click
            // listener runs. Every calendar toggle goes through the same saveCalendarSettings
            // call.
            case R.id.toggle_button_hk_holiday:
                appPrefs.putExtra("calendar_hk_holiday", toggleButtonHkHoliday.isChecked());
                AppSettingsStore.saveCalendarSettings(getActivity(), appPrefs);
                break;
            case R.id.relative_layout_cn_holiday:
                toggleButtonCnHoliday.performClick();
                break;
            case R.id.toggle_button_cn_holiday:
                appPrefs.putExtra("calendar_cn_holiday", toggleButtonCnHoliday.isChecked());
                AppSettingsStore.saveCalendarSettings(getActivity(), appPrefs);
                break;
            case R.id.relative_layout_us_holiday:
                toggleButtonUsHoliday.performClick();
                break;
            case R.id.toggle_button_us_holiday:
                appPrefs.putExtra("calendar_us_holiday", toggleButtonUsHoliday.isChecked());
                AppSettingsStore.saveCalendarSettings(getActivity(), appPrefs);
                break;
            case R.id.relative_layout_cn_econ_data:
                toggleButtonCnEconData.performClick();
                break;
            case R.id.toggle_button_cn_econ_data:
                appPrefs.putExtra("calendar_cn_econ_data", toggleButtonCnEconData.isChecked());
                AppSettingsStore.saveCalendarSettings(getActivity(), appPrefs);
                break;
            case R.id.relative_layout_us_econ_data:
                toggleButtonUsEconData.performClick();
                break;
            case R.id.toggle_button_us_econ_data:
                appPrefs.putExtra("calendar_us_econ_data", toggleButtonUsEconData.isChecked());
                AppSettingsStore.saveCalendarSettings(getActivity(), appPrefs);
                break;
            case R.id.relative_layout_eu_econ_data:
                toggleButtonEuEconData.performClick();
                break;
            case R.id.toggle_button_eu_econ_data:
                appPrefs.putExtra("calendar_eu_econ_data", toggleButtonEuEconData.isChecked());
                AppSettingsStore.saveCalendarSettings(getActivity(), appPrefs);
                break;
            case R.id.relative_layout_half_day_trading:
                toggleButtonHalfDayTrading.performClick();
                break;
            case R.id.toggle_button_half_day_trading:
                appPrefs.putExtra("calendar_half_day_trade", toggleButtonHalfDayTrading.isChecked());
                AppSettingsStore.saveCalendarSettings(getActivity(), appPrefs);
                break;
            case R.id.relative_layout_hkex_info:
                toggleButtonHkexInfo.performClick();
                break;
            case R.id.toggle_button_hkex_info:
                appPrefs.putExtra("calendar_hkex_info", toggleButtonHkexInfo.isChecked());
                AppSettingsStore.saveCalendarSettings(getActivity(), appPrefs);
                break;
            // Alerts page, page 20. It is not listed in restoreFromPage, so after a resume the
            // main list returns instead.
            case R.id.relative_layout_sound_vibration_alert:
                currentPage = 20;
                titleText.setText(R.string.setting_alerts);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                containerSoundVibrationAlert.setVisibility(View.VISIBLE);
                break;
            // Each server alert toggle updates its flag and sends all six flags. Before the first
            // fetch completes, sendAlertSettings refetches instead, and updateAlertToggles later
            // overwrites the toggle with the server value.
            case R.id.toggle_button_dividend_alert:
                if (toggleButtonDividendAlert.isChecked()) {
                    dividendAlert = "1";
                } else {
                    dividendAlert = "0";
                }
                sendAlertSettings();
                break;
            case R.id.toggle_button_hkex_suspension_alert:
                if (toggleButtonHkexSuspensionAlert.isChecked()) {
                    hkexEventAlert = "1";
                } else {
                    hkexEventAlert = "0";
                }
                sendAlertSettings();
                break;
            // Sound and vibration are stored only locally; no request is sent.
            case R.id.toggle_button_sound:
                appPrefs.putExtra("alert_sound", toggleButtonSound.isChecked());
                AppSettingsStore.saveAlertSound(getActivity(), appPrefs);
                break;
            case R.id.toggle_button_top_news_alert:
                if (toggleButtonTopNewsAlert.isChecked()) {
                    breakingNewsAlert = "1";
                } else {
                    breakingNewsAlert = "0";
                }
                sendAlertSettings();
                break;
            // Vibration mirrors the sound case, saving the toggle's new state under
            // alert_vibration.
            case R.id.toggle_button_vibration:
                appPrefs.putExtra("alert_vibration", toggleButtonVibration.isChecked());
                AppSettingsStore.saveAlertVibration(getActivity(), appPrefs);
                break;
            case R.id.toggle_button_application_start:
                if(toggleButtonApplicationStart.isChecked())
                {
                    ipoStartAlert = "1";
                }else{
                    ipoStartAlert = "0";
                }
                sendAlertSettings();
                break;
            case R.id.toggle_button_announcement_date:
                if(toggleButtonAnnouncementDate.isChecked())
                {
                    ipoAnnounceAlert = "1";
                }else{
                    ipoAnnounceAlert = "0";
                }
                sendAlertSettings();
                break;
            case R.id.toggle_button_listing_date:
                if(toggleButtonListingDate.isChecked()){
                    ipoListingAlert = "1";
                }
                else{
                    ipoListingAlert = "0";
                }
                sendAlertSettings();
                break;
            // The info dialog is kept in the dialog field so its confirm and cancel buttons,
            // routed back here, can dismiss it.
            case R.id.button_info_aa_cloud:
                dialog = createStyledMessageDialog(null, getString(R.string.setting_aa_cloud_backup_info), 0, Gravity.START);
                dialog.show();
                break;
            // Backup and restore open the same full-screen request 102 in container_surface_2 and
            // differ only in the type value, 100 or 200.
            case R.id.layout_backup: {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 100);
                activity.handleFullScreenRequest(102, bundle, R.id.container_surface_2);
                break;
            }
            case R.id.layout_restore: {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 200);
                activity.handleFullScreenRequest(102, bundle, R.id.container_surface_2);
                break;
            }
            // About page, page 10. Which of the three pages with this number is open is not
            // recorded, so back handles them alike.
            case R.id.relative_layout_about_cms:
                currentPage = 10;
                titleText.setText(R.string.setting_about_cms);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                // A null client lets the web view hand link taps to the system, as it does when no
                // client is set.
                webView.setWebViewClient(null);
                // Wide viewport is turned on here and stays on for later pages until the
                // disclaimer turns it off.
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl("about:blank");
                if (getString(R.string.is_tablet).equals("true")) {
                    webView.setInitialScale(AppUrls.initialScale);
                }
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus(View.FOCUS_DOWN);
                // The URL follows languageIndex; a value outside 0 to 2 leaves the view on the
                // blank page.
                switch (languageIndex) {
                    case 0:
                        webView.loadUrl("http://www.securities.example/en/AboutUs/Info");
                        break;
                    case 1:
                        webView.loadUrl("http://www.securities.example/gb/AboutUs/Info");
                        break;
                    case 2:
                        webView.loadUrl("http://www.securities.example/AboutUs/Info");
                        break;
                }
                break;
            // Second about page, also page 10, using getAboutUrl so its URL carries theme and
            // language.
            case R.id.relative_layout_about_us:
                currentPage = 10;
                titleText.setText(R.string.setting_about_us);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                webView.setWebViewClient(null);
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl("about:blank");
                if (getString(R.string.is_tablet).equals("true")) {
                    webView.setInitialScale(AppUrls.initialScale);
                }
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus(View.FOCUS_DOWN);
                // Unlike the first about page, this URL also reflects the current theme through
                // the style value.
                webView.loadUrl(getAboutUrl());
                break;
            // Disclaimer, again page 10, with a file per language under AppConfig.activeConfig.
            case R.id.relative_layout_disclaimer:
                currentPage = 10;
                titleText.setText(R.string.setting_disclaimer);
                buttonDone.setVisibility(View.INVISIBLE);
                containerMain.setVisibility(View.INVISIBLE);
                
                // JavaScript is turned on again, and wide viewport turned off, which later web
                // pages inherit.
                WebSettings disclaimerSettings = webView.getSettings();
                disclaimerSettings.setJavaScriptEnabled(true);
                disclaimerSettings.setUseWideViewPort(false);
                // A plain WebViewClient keeps link taps inside this view, unlike the null client
                // of the about pages.
                webView.setWebViewClient(new WebViewClient());
                
                webView.loadUrl("about:blank");
                if (getString(R.string.is_tablet).equals("true")) {
                    webView.setInitialScale(AppUrls.initialScale);
                }
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus(View.FOCUS_DOWN);
                // The file suffix follows languageIndex; other values leave the blank page
                // showing.
                switch (languageIndex) {
                    case 0:
                        webView.loadUrl(AppConfig.activeConfig + "/CMSHK_Disclaimer_EN.html");
                        break;
                    case 1:
                        webView.loadUrl(AppConfig.activeConfig + "/CMSHK_Disclaimer_SC.html");
                        break;
                    case 2:
                        webView.loadUrl(AppConfig.activeConfig + "/CMSHK_Disclaimer_TC.html");
                        break;
                }
                break;
            // Builds an email compose intent addressed to the same address shown in the label,
            // with an empty subject.
            case R.id.text_view_email_address:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: data URI limits matches to email apps.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"online@securities.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                // Checked first because startActivity with no matching app would throw
                // ActivityNotFoundException; without a match, only a log line is written.
                if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(emailIntent);
                } else {
                    Log.e(TAG, "No email client found");
                }
                break;
            // Both tab headers share this case, and the tapped id decides which tab is shown.
            case R.id.text_view_cms_change_login_password_header:
            case R.id.text_view_cms_change_trading_password_header:
                PlainIntentE account = (PlainIntentE) appPrefs.getParcelableExtra("aa01");
                if(account!=null) {
                    // Tabs switch only when the stored account's aa7 flag is true, which
                    // loginCallback sets when the trading password status is "0". Otherwise both
                    // taps do nothing and the login tab stays.
                    if (account.getBooleanExtra("aa7",false)) {
                        layoutCmsChangePasswordHeader.setSelected(view.getId() == R.id.text_view_cms_change_login_password_header);
                        textViewCmsChangeLoginPasswordHeader.setSelected(view.getId() == R.id.text_view_cms_change_login_password_header);
                        textViewCmsChangeTradingPasswordHeader.setSelected(view.getId() == R.id.text_view_cms_change_trading_password_header);
                        layoutCmsChangeLoginPassword.setVisibility(view.getId() == R.id.text_view_cms_change_login_password_header ? View.VISIBLE:View.GONE);
                        layoutCmsChangeTradingPassword.setVisibility(view.getId() == R.id.text_view_cms_change_trading_password_header ? View.VISIBLE:View.GONE);
                    }
                }
                break;
            // Confirm checks the password pairs before anything is sent.
            case R.id.button_cms_change_password_confirm:
                PlainIntentE tagPic = (PlainIntentE) appPrefs.getParcelableExtra("aa01");

                // A login confirm that differs from the new password shows the inline error and a
                // failure dialog, then returns without sending.
                if( !editTextCmsChangeLoginPasswordConfirm.getText().toString().equals(editTextCmsChangeLoginPasswordNew.getText().toString())){
                    textViewCmsChangeLoginPasswordError.setVisibility(View.VISIBLE);
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_setting_change_login_password_error_2), false, null);
                    return;
                }
                textViewCmsChangeLoginPasswordError.setVisibility(View.GONE);
                // When aa7 is true, the trading pair is checked the same way. The request below
                // still carries only the login-password fields.
                if(tagPic != null) {
                    if (tagPic.getBooleanExtra("aa7", false)) {
                        if(!editTextCmsTradingPasswordConfirm.getText().toString().equals(editTextCmsChangeTradingPasswordNew.getText().toString())){
                            textViewCmsChangeTradingPasswordError.setVisibility(View.VISIBLE);
                            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_setting_change_trading_password_error_2), false, null);
                            return;
                        }
                        textViewCmsChangeTradingPasswordError.setVisibility(View.GONE);
                    }
                }
                // 513 lets loginPasswordCallback map error codes to messages.
                pendingAction = 513;
                submitLoginPasswordChange();
                break;
            // Reset clears all six fields of both tabs, whichever tab is visible.
            case R.id.button_cms_change_password_reset:
                editTextCmsChangeLoginPasswordOriginal.setText("");
                editTextCmsChangeLoginPasswordNew.setText("");
                editTextCmsChangeLoginPasswordConfirm.setText("");
                editTextCmsChangeTradingPasswordOriginal.setText("");
                editTextCmsChangeTradingPasswordNew.setText("");
                editTextCmsTradingPasswordConfirm.setText("");
                break;
            // Flash is saved only for logged-in users with access_level above 1.
            case R.id.toggle_button_data_change_flash:
                // The eligibility test matches the one in bindListeners that sets the initial
                // state.
                if (activity.isLoggedIn() && activity.getUserSession().getIntExtra("access_level", 0) > 1) {
                    // The mode is flipped from its own value rather than read from the toggle,
                    // then saved as data_update_mode.
                    if (dataUpdateMode == 1) {
                        dataUpdateMode = 0;
                    } else {
                        dataUpdateMode = 1;
                    }

                    // Save App setting
                    appPrefs.putExtra("data_update_mode", dataUpdateMode);
                    AppSettingsStore.saveDataUpdateMode(activity, appPrefs);
                    break;
                } else {
                    // Forcing the toggle off undoes the flip that happened before this listener
                    // ran.
                    toggleButtonDataChangeFlash.setChecked(false);
                    dialog = Util.buildOneButtonDialog(activity, getString(R.string.setting_data_change_flash_popup_desp), getString(R.string.close), null);
                    dialog.show();
                }
                break;
            // The info dialog shows the keypad demo drawable under the centred message, and is
            // kept in dialog so its buttons can close it.
            case R.id.button_info_keypad_shortcut:
                dialog = createStyledMessageDialog(null, getString(R.string.setting_keypad_shortcut_popup_desp), R.drawable.keypad_shortcut_demo, Gravity.CENTER);
                dialog.show();
                break;
            // The toggle's new checked state is stored directly.
            case R.id.toggle_button_keypad_shortcut:
                appPrefs.putExtra("is_show_keypad_shortcut", toggleButtonKeypadShortcut.isChecked());
                AppSettingsStore.saveIsShowKeypadShortcut(getActivity(), appPrefs);
                break;
            // The toggle has already flipped. The confirm dialog's answer arrives in onEventClick,
            // which submits on tag 513 or flips the toggle back on 514.
            case R.id.toggle_button_switch_on_off_trading_password:
                pendingAction = 512;
                showTradingPasswordConfirm();
                break;
            // Confirm and cancel buttons from createStyledMessageDialog land here; both only
            // dismiss the current dialog.
            case R.id.button_popup_cancel:
            case R.id.button_popup_confirm:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The confirm text follows the toggle's new state: checked asks to switch on, unchecked asks
     * to switch off.
     */
    private void showTradingPasswordConfirm() {
        String message = getString(toggleButtonSwitchOnOffTradingPassword.isChecked() 
                ? R.string.cms_setting_confirm_switch_on_trading_password
                : R.string.cms_setting_confirm_switch_off_trading_password);
        Util.showConfirmDialog(getChildFragmentManager(), message);
    }

    /**
     * Receives tagged events from dialogs shown in this fragment; tags other than 513 and 514 go
     * to the base class.
     */
    @Override
    public void onEventClick(int tag, View view) {
        switch (tag) {
            // 513 sends the switch request with the toggle's current state.
            case 513:
                submitTradingPasswordSwitch();
                break;
            case 514:
                // Undo the toggle when the switch is not confirmed
                toggleButtonSwitchOnOffTradingPassword.setChecked(!toggleButtonSwitchOnOffTradingPassword.isChecked());
                break;
            default:
                super.onEventClick(tag, view);
                break;
        }
    }

    /**
     * Picks font size 1, 2 or 3 from the touch x, then updates the bar image and the preview.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.relative_layout_font_size_bar) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // Thirds of the screen width: with 1080 px, width is 360, so x below 360 gives small,
            // below 720 medium, and anything else large. The x value is measured inside the bar,
            // not on the screen.
            int width = metrics.widthPixels / 3;
            int widthFromLeft = (width + width);
            // Every touch event, moves included, takes this path, so dragging across the bar
            // changes the size live.
            float dx = event.getX();
            if (dx < width) {
                imageViewFontSizeBar.setBackgroundResource(ResourceIdSets.fontSizeBarSmall[Util.themeIndex]);
                Util.fontSize = 1;
            } else if (dx < widthFromLeft) {
                imageViewFontSizeBar.setBackgroundResource(ResourceIdSets.fontSizeBarMedium[Util.themeIndex]);
                Util.fontSize = 2;
            } else {
                imageViewFontSizeBar.setBackgroundResource(ResourceIdSets.fontSizeBarLarge[Util.themeIndex]);
                Util.fontSize = 3;
            }
            // Only the preview changes here; the size is saved in applyFontSize or onPause.
            updateFontSizes();
        }
        // Returning true consumes all touches on the bar, so no click is delivered for it.
        return true;
    }

    /**
     * Applies languageIndex app-wide. The loading dialog shows and the page stack is cleared
     * before the language changes, so no old-language page stays behind.
     */
    private void applyLanguage() {
        MainActivity activity = (MainActivity) getActivity();
        activity.showLoadingDialog();

        // Clearing the stack first means page 54 opened below is the only page left.
        activity.clearPageStack();
        appPrefs.putExtra("language", languageIndex);
        AppSettingsStore.saveLanguage(activity, appPrefs);
        Util.setAppLanguage(activity, appPrefs.getIntExtra("language", languageIndex));
        // Widgets are told to refresh through a broadcast so they pick up the new language.
        activity.sendBroadcast(new Intent("com.valletro.cms.action.REFRESH_WIDGET"));
        activity.reloadLanguage();
        // The next onPreCreateView hides the loading dialog shown at the start.
        activity.openPage(54);
        
    }

    /**
     * Saves Util.fontSize, drops the preview views, clears the page stack and has the activity
     * refresh its font size.
     */
    private void applyFontSize() {
        MainActivity activity = (MainActivity) getActivity();
        appPrefs.putExtra("font_size", Util.fontSize);
        AppSettingsStore.saveFontSize(getActivity(), appPrefs);
        clearFontSizeViews();
        activity.clearPageStack();
        activity.refreshFontSize();
    }

    /**
     * Only here does the theme chosen on the subpage reach Util.themeIndex, which every
     * ResourceIdSets lookup uses.
     */
    private void applyTheme() {
        MainActivity activity = (MainActivity) getActivity();
        activity.showLoadingDialog();

        activity.clearPageStack();
        // Set before Util.applyTheme so anything built during theme application indexes the new
        // theme.
        Util.themeIndex = themeIndex;
        appPrefs.putExtra("theme", themeIndex);
        AppSettingsStore.saveTheme(getActivity(), appPrefs);
        Util.applyTheme(activity, themeIndex);
        activity.openPage(54);
    }

    /**
     * Builds the forgot-password URL from the current theme and language.
     */
    private String getForgotPasswordUrl() {
        int ui;
        switch (Util.themeIndex) {
            case 1:
                ui = 4;
                break;
            case 2:
                ui = 6;
                break;
            case 3:
                ui = 5;
                break;
            case 0:
            default:
                ui = 3;
                break;
        }

        // Theme 0 gives style 3, 1 gives 4, 2 gives 6, 3 gives 5, and any other value gives 3.
        // Theme 2 with language 1 appends &style=6 and languageCodes[1]. The stored language must
        // index into AppUrls.languageCodes.
        String url = AppUrls.forgetPasswordPageUrl + "&style=" + ui + "&language=" + AppUrls.languageCodes[appPrefs.getIntExtra("language", 0)];

        // Tablets add enableviewport=0, matching the fixed initial scale they get.
        if (getString(R.string.is_tablet).equalsIgnoreCase("true")) {
            url += "&enableviewport=0";
        }

        return url;
    }

    /**
     * Same theme-to-style and language mapping as getForgotPasswordUrl, applied to the about-page
     * base URL.
     */
    private String getAboutUrl() {
        int ui;
        switch (Util.themeIndex) {
            case 1:
                ui = 4;
                break;
            case 2:
                ui = 6;
                break;
            case 3:
                ui = 5;
                break;
            case 0:
            default:
                ui = 3;
                break;
        }

        String url = AppUrls.aboutUsUrl + "&style=" + ui + "&language=" + AppUrls.languageCodes[appPrefs.getIntExtra("language", 0)];

        if (getString(R.string.is_tablet).equalsIgnoreCase("true")) {
            url += "&enableviewport=0";
        }

        return url;
    }

    /**
     * Builds, but does not show, a message dialog from popup_styled_message_box. It has an
     * optional title, an optional message with alignment and an optional image below the message.
     */
    private Dialog createStyledMessageDialog(String bodyText, String messageText, int image, int textAlign) {
        // The AddPortfolioDialog style supplies the dialog window look.
        Dialog result = new Dialog(getActivity(), R.style.AddPortfolioDialog);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_styled_message_box, null);

        // Confirm and cancel both route to onClick, which dismisses the dialog field, so callers
        // store the result there before showing it.
        View buttonConfirm = dialogView.findViewById(R.id.button_popup_confirm);
        if (buttonConfirm != null) {
            buttonConfirm.setOnClickListener(this);
        }
        View buttonCancel = dialogView.findViewById(R.id.button_popup_cancel);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(this);
        }

        // bodyText goes into the view with id text_view_title and hides it when null. Both callers
        // here pass null, so only the message shows.
        TextView textViewBody = (TextView) dialogView.findViewById(R.id.text_view_title);
        if (textViewBody != null) {
            if (bodyText != null) {
                textViewBody.setText(bodyText);
            } else {
                textViewBody.setVisibility(View.GONE);
            }
        }

        // Each lookup is null-checked, so a layout without one of these views still builds.
        TextView textViewMessage = (TextView) dialogView.findViewById(R.id.text_view_message);
        if (textViewMessage != null) {
            if (messageText != null) {
                textViewMessage.setVisibility(View.VISIBLE);
                // Unlimited lines let long info texts wrap fully.
                textViewMessage.setMaxLines(Integer.MAX_VALUE);
                textViewMessage.setText(messageText);
                textViewMessage.setGravity(textAlign);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textViewMessage.getLayoutParams();
                // 20 dp side margins converted to pixels, for example 40 px at density 2.0.
                layoutParams.leftMargin =
                        layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());
                textViewMessage.setLayoutParams(layoutParams);
                // A nonzero drawable id is placed below the text; 0 means no image.
                if (image != 0) {
                    textViewMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, image);
                }
            } else {
                textViewMessage.setVisibility(View.GONE);
            }
        }

        result.setContentView(dialogView);
        return result;
    }

    /**
     * Adds a freshly inflated preview to the holder found in the activity's view tree, so repeated
     * calls without clearFontSizeViews stack copies. It then shows the bar image for the current
     * size and sizes the preview text.
     */
    private void setupFontSize() {
        // The holder is looked up through the activity, so it must be attached and visible in the
        // activity's views when this runs.
        LinearLayout layoutFontSize = (LinearLayout) getActivity().findViewById(R.id.linear_layout_font_size);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        layoutFontSize.addView(layoutInflater.inflate(R.layout.view_setting_font_size, null, false));

        // Sizes 1 to 3 pick the small, medium or large bar image for the current theme; other
        // values leave the image unchanged.
        switch (Util.fontSize) {
            case 1:
                imageViewFontSizeBar.setBackgroundResource(ResourceIdSets.fontSizeBarSmall[Util.themeIndex]);
                break;
            case 2:
                imageViewFontSizeBar.setBackgroundResource(ResourceIdSets.fontSizeBarMedium[Util.themeIndex]);
                break;
            case 3:
                imageViewFontSizeBar.setBackgroundResource(ResourceIdSets.fontSizeBarLarge[Util.themeIndex]);
                break;
            default:
                break;
        }

        // Applies the size offsets to the preview so it matches the current Util.fontSize.
        updateFontSizes();
    }

    /**
     * Shows the shared twoFactorDialog, so showTwoFactorLoginDialog must have created it first.
     */
    private void showCmsLoginDialog() {
        twoFactorDialog.show(getChildFragmentManager(), "CMS2FALoginDialog");
    }

    /**
     * Removes every preview view added by setupFontSize.
     */
    private void clearFontSizeViews() {
        LinearLayout layoutFontSize = (LinearLayout) getActivity().findViewById(R.id.linear_layout_font_size);
        // Null-checked because the holder may not be in the activity's view tree when this runs
        // from onPause.
        if (layoutFontSize != null) {
            layoutFontSize.removeAllViews();
        }
    }

    /**
     * Checks each toggle only for the exact string "1", so any other value, such as "0", shows as
     * off. It calls equals on all six fields, so it relies on each being non-null.
     */
    private void updateAlertToggles() {
        if (dividendAlert.equals("1")) {
            toggleButtonDividendAlert.setChecked(true);
        } else {
            toggleButtonDividendAlert.setChecked(false);
        }

        if(ipoStartAlert.equals("1")){
            toggleButtonApplicationStart.setChecked(true);
        }
        else{
            toggleButtonApplicationStart.setChecked(false);
        }

        if(ipoAnnounceAlert.equals("1")){
            toggleButtonAnnouncementDate.setChecked(true);
        }
        else{
            toggleButtonAnnouncementDate.setChecked(false);
        }

        if(ipoListingAlert.equals("1")){
            toggleButtonListingDate.setChecked(true);
        }
        else{
            toggleButtonListingDate.setChecked(false);
        }

        if(hkexEventAlert.equals("1")){
            toggleButtonHkexSuspensionAlert.setChecked(true);
        }
        else{
            toggleButtonHkexSuspensionAlert.setChecked(false);
        }

        if (breakingNewsAlert.equals("1")) {
            toggleButtonTopNewsAlert.setChecked(true);
        } else {
            toggleButtonTopNewsAlert.setChecked(false);
        }
    }

    /**
     * Sets every preview text view to its dimension size plus an offset chosen by Util.fontSize.
     */
    private void updateFontSizes() {

        // Size 1 gives -5 px, 2 or any unlisted value gives 0, 3 gives +3 and 4 gives +7. onTouch
        // only produces 1 to 3.
        float offset = 0f;
        switch (Util.fontSize) {
            case 1:
                offset = -5f;
                break;
            case 3:
                offset = 3f;
                break;
            case 4:
                offset = 7f;
                break;
            default:
                break;
        }
        // Tablets scale the offset by 53/32, so +3 becomes about 4.97 px and -5 about -8.28 px.
        // Each id below must resolve under containerFontSize.
        if (getString(R.string.is_tablet).equals("true")) {
            offset *= 53f / 32;
        }
        ((TextView) containerFontSize.findViewById(R.id.text_view_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_52_weeks)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_small_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_input)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_desp_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_current_price_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_currency)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_remaining_days)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_div_history_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_dividend_history_header)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_last_layout_top_div_history_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_current_price)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_last_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_change)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_text_size_big) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_pct_change)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_text_size_big) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_high_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_label_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_high)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_label_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_low_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_label_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_low)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_hd_label_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_quote_method)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_method_lang_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_last_update)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_method_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_bid_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_label_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_bid)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_bid_ask_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_ask_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hk_quote_bid_ask_label_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_ask)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_bid_ask_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_quote_value_1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + offset);
        
        ((TextView) containerFontSize.findViewById(R.id.text_view_quote_value_2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + offset);
        
        ((TextView) containerFontSize.findViewById(R.id.text_view_quote_value_3)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + offset);
        
        ((TextView) containerFontSize.findViewById(R.id.text_view_quote_value_4)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + offset);
        
        ((TextView) containerFontSize.findViewById(R.id.text_view_quote_value_5)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_item_text_size_big) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_code)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_warrant_cbbc_type)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_break)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_small_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_news_indicator)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.news_indicator_header_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_last)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_primary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_name_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_range)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_watch_list_change)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_watch_list_pct_change)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_open_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_pre_cls_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_open)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_prev_close)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_label_volume)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_turnover_desp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_volume)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);

        ((TextView) containerFontSize.findViewById(R.id.text_view_turnover)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size) + offset);
    }

    /**
     * Disables the button for the current language so it cannot be applied again; values other
     * than 0 to 2 leave the buttons unchanged.
     */
    private void updateLanguageButtons() {
        switch (languageIndex) {
            case 0:
                buttonSettingEn.setEnabled(false);
                buttonSettingSc.setEnabled(true);
                buttonSettingTc.setEnabled(true);
                break;
            case 1:
                buttonSettingEn.setEnabled(true);
                buttonSettingSc.setEnabled(false);
                buttonSettingTc.setEnabled(true);
                break;
            case 2:
                buttonSettingEn.setEnabled(true);
                buttonSettingSc.setEnabled(true);
                buttonSettingTc.setEnabled(false);
                break;
        }
    }

    /**
     * Loads the eight calendar flags into their toggles, each defaulting to on when not stored.
     */
    private void updateCalendarToggles() {
        toggleButtonHkHoliday.setChecked(appPrefs.getBooleanExtra("calendar_hk_holiday", true));
        toggleButtonUsHoliday.setChecked(appPrefs.getBooleanExtra("calendar_us_holiday", true));
        toggleButtonCnHoliday.setChecked(appPrefs.getBooleanExtra("calendar_cn_holiday", true));
        toggleButtonCnEconData.setChecked(appPrefs.getBooleanExtra("calendar_cn_econ_data", true));
        toggleButtonUsEconData.setChecked(appPrefs.getBooleanExtra("calendar_us_econ_data", true));
        toggleButtonEuEconData.setChecked(appPrefs.getBooleanExtra("calendar_eu_econ_data", true));
        toggleButtonHalfDayTrading.setChecked(appPrefs.getBooleanExtra("calendar_half_day_trade", true));
        toggleButtonHkexInfo.setChecked(appPrefs.getBooleanExtra("calendar_hkex_info", true));
    }

    /**
     * Makes the three pop-up toggles behave as a single choice and updates the main-list label;
     * values other than 0, 1 and 2 leave both unchanged.
     */
    private void updateMarketOverviewPopUp() {
        switch (marketOverviewPopUp) {
            case 1:
                toggleButtonPopUpInTradingSessions.setChecked(true);
                toggleButtonPopUpEveryTime.setChecked(false);
                toggleButtonPopUpNever.setChecked(false);
                textViewMarketOverviewSelection.setText(R.string.setting_pop_up_in_trading_sessions);
                break;
            case 2:
                toggleButtonPopUpInTradingSessions.setChecked(false);
                toggleButtonPopUpEveryTime.setChecked(true);
                toggleButtonPopUpNever.setChecked(false);
                textViewMarketOverviewSelection.setText(R.string.setting_pop_up_everytime);
                break;
            case 0:
                toggleButtonPopUpInTradingSessions.setChecked(false);
                toggleButtonPopUpEveryTime.setChecked(false);
                toggleButtonPopUpNever.setChecked(true);
                textViewMarketOverviewSelection.setText(R.string.setting_pop_up_never);
                break;
        }
    }

    /**
     * Reopens a subpage by clicking its row so the row's own setup runs. Only 8, 11 and 18 are
     * restored; 0 shows the main list, and other pages keep whatever is visible.
     */
    private void restoreFromPage() {
        switch (currentPage) {
            case 8:
                relativeLayoutMarketOverview.performClick();
                break;
            case 11:
                relativeLayoutMarketCalendar.performClick();
                break;
            // For page 18, this pairs with the preview removal in onPause, so one fresh preview is
            // added.
            case 18:
                relativeLayoutFontSize.performClick();
                break;
            // The main list is shown explicitly; subpage containers are left as they are.
            case 0:
                containerMain.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Loads local sound and vibration flags, both off by default.
     */
    private void updateAlertToggleStates() {
        toggleButtonSound.setChecked(appPrefs.getBooleanExtra("alert_sound", false));
        toggleButtonVibration.setChecked(appPrefs.getBooleanExtra("alert_vibration", false));
    }

    /**
     * Styles the theme page and marks the selected tile. It reads the stored theme, not
     * Util.themeIndex, so the choice is previewed before applyTheme runs.
     */
    private void applyThemeColors() {

        // The selected tile uses the selected drawables and the others the plain ones; each theme
        // has its own text colour for all tiles.
        switch (appPrefs.getIntExtra("theme", 0)) {
            case 1:
                layoutSetting.setBackgroundResource(R.drawable.background_top_light_dark);
                titleBar.setBackgroundResource(R.drawable.title_bar_bg);
                titleText.setTextColor(getResources().getColor(R.color.white));
                buttonBack.setBackgroundResource(R.drawable.title_bar_back);
                textViewChangeThemeDesp.setTextColor(getResources().getColor(R.color.gray_dark));
                textViewThemeDefault.setTextColor(getResources().getColor(R.color.light_blue));
                textViewThemeDark.setTextColor(getResources().getColor(R.color.light_blue));
                textViewThemeFemale.setTextColor(getResources().getColor(R.color.light_blue));
                textViewThemeMale.setTextColor(getResources().getColor(R.color.light_blue));
                textViewThemeDefault.setBackgroundResource(R.drawable.setting_theme_bg_top_dark);
                imageViewThemeDefault.setBackgroundResource(R.drawable.setting_theme_bg_bottom_dark);
                textViewThemeDark.setBackgroundResource(R.drawable.setting_theme_bg_top_selected_dark);
                imageViewThemeDark.setBackgroundResource(R.drawable.setting_theme_bg_bottom_selected_dark);
                textViewThemeFemale.setBackgroundResource(R.drawable.setting_theme_bg_top_dark);
                imageViewThemeFemale.setBackgroundResource(R.drawable.setting_theme_bg_bottom_dark);
                textViewThemeMale.setBackgroundResource(R.drawable.setting_theme_bg_top_dark);
                imageViewThemeMale.setBackgroundResource(R.drawable.setting_theme_bg_bottom_dark);
                viewHeaderShadow.setVisibility(View.VISIBLE);
                viewFooterShadow.setVisibility(View.VISIBLE);
                textViewChangeThemeSelection.setText(R.string.setting_change_theme_dark);
                break;
            case 2:
                layoutSetting.setBackgroundResource(R.drawable.setting_bg_female);
                titleBar.setBackgroundResource(R.drawable.title_bar_bg_female);
                titleText.setTextColor(getResources().getColor(R.color.white));
                buttonBack.setBackgroundResource(R.drawable.title_bar_back_female);
                textViewChangeThemeDesp.setTextColor(getResources().getColor(R.color.gray_female));
                textViewThemeDefault.setTextColor(getResources().getColor(R.color.dark_pink));
                textViewThemeDark.setTextColor(getResources().getColor(R.color.dark_pink));
                textViewThemeFemale.setTextColor(getResources().getColor(R.color.dark_pink));
                textViewThemeMale.setTextColor(getResources().getColor(R.color.dark_pink));
                textViewThemeDefault.setBackgroundResource(R.drawable.setting_theme_bg_top_female);
                imageViewThemeDefault.setBackgroundResource(R.drawable.setting_theme_bg_bottom_female);
                textViewThemeDark.setBackgroundResource(R.drawable.setting_theme_bg_top_female);
                imageViewThemeDark.setBackgroundResource(R.drawable.setting_theme_bg_bottom_female);
                textViewThemeFemale.setBackgroundResource(R.drawable.setting_theme_bg_top_selected_female);
                imageViewThemeFemale.setBackgroundResource(R.drawable.setting_theme_bg_bottom_selected_female);
                textViewThemeMale.setBackgroundResource(R.drawable.setting_theme_bg_top_female);
                imageViewThemeMale.setBackgroundResource(R.drawable.setting_theme_bg_bottom_female);
                viewHeaderShadow.setVisibility(View.INVISIBLE);
                viewFooterShadow.setVisibility(View.INVISIBLE);
                textViewChangeThemeSelection.setText(R.string.setting_change_theme_female);
                break;
            case 3:
                layoutSetting.setBackgroundResource(R.drawable.background_top_light_male);
                titleBar.setBackgroundResource(R.drawable.title_bar_bg_male);
                titleText.setTextColor(getResources().getColor(R.color.white));
                buttonBack.setBackgroundResource(R.drawable.title_bar_back_male);
                textViewChangeThemeDesp.setTextColor(getResources().getColor(R.color.gray_male));
                textViewThemeDefault.setTextColor(getResources().getColor(R.color.gray_white));
                textViewThemeDark.setTextColor(getResources().getColor(R.color.gray_white));
                textViewThemeFemale.setTextColor(getResources().getColor(R.color.gray_white));
                textViewThemeMale.setTextColor(getResources().getColor(R.color.gray_white));
                textViewThemeDefault.setBackgroundResource(R.drawable.setting_theme_bg_top_male);
                imageViewThemeDefault.setBackgroundResource(R.drawable.setting_theme_bg_bottom_male);
                textViewThemeDark.setBackgroundResource(R.drawable.setting_theme_bg_top_male);
                imageViewThemeDark.setBackgroundResource(R.drawable.setting_theme_bg_bottom_male);
                textViewThemeFemale.setBackgroundResource(R.drawable.setting_theme_bg_top_male);
                imageViewThemeFemale.setBackgroundResource(R.drawable.setting_theme_bg_bottom_male);
                textViewThemeMale.setBackgroundResource(R.drawable.setting_theme_bg_top_selected_male);
                imageViewThemeMale.setBackgroundResource(R.drawable.setting_theme_bg_bottom_selected_male);
                viewHeaderShadow.setVisibility(View.INVISIBLE);
                viewFooterShadow.setVisibility(View.INVISIBLE);
                textViewChangeThemeSelection.setText(R.string.setting_change_theme_male);
                break;
            case 0:
                layoutSetting.setBackgroundResource(R.drawable.background_top_light);
                titleBar.setBackgroundResource(R.drawable.title_bar_bg);
                titleText.setTextColor(getResources().getColor(R.color.white));
                buttonBack.setBackgroundResource(R.drawable.title_bar_back);
                textViewChangeThemeDesp.setTextColor(getResources().getColor(R.color.dark_blue));
                textViewThemeDefault.setTextColor(getResources().getColor(R.color.black));
                textViewThemeDark.setTextColor(getResources().getColor(R.color.black));
                textViewThemeFemale.setTextColor(getResources().getColor(R.color.black));
                textViewThemeMale.setTextColor(getResources().getColor(R.color.black));
                textViewThemeDefault.setBackgroundResource(R.drawable.setting_theme_bg_top_selected);
                imageViewThemeDefault.setBackgroundResource(R.drawable.setting_theme_bg_bottom_selected);
                textViewThemeDark.setBackgroundResource(R.drawable.setting_theme_bg_top);
                imageViewThemeDark.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                textViewThemeFemale.setBackgroundResource(R.drawable.setting_theme_bg_top);
                imageViewThemeFemale.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                textViewThemeMale.setBackgroundResource(R.drawable.setting_theme_bg_top);
                imageViewThemeMale.setBackgroundResource(R.drawable.setting_theme_bg_bottom);
                viewHeaderShadow.setVisibility(View.VISIBLE);
                viewFooterShadow.setVisibility(View.VISIBLE);
                textViewChangeThemeSelection.setText(R.string.setting_change_theme_light);
                break;
        }
        // Paddings are set after the backgrounds because setBackgroundResource can replace a
        // view's padding with the drawable's. The values are raw pixels, not dp.
        textViewThemeDefault.setPadding(10, 0, 20, 0);
        imageViewThemeDefault.setPadding(10, 10, 10, 10);
        textViewThemeDark.setPadding(10, 0, 20, 0);
        imageViewThemeDark.setPadding(10, 10, 10, 10);
        textViewThemeFemale.setPadding(10, 0, 20, 0);
        imageViewThemeFemale.setPadding(10, 10, 10, 10);
        textViewThemeMale.setPadding(10, 0, 20, 0);
        imageViewThemeMale.setPadding(10, 10, 10, 10);
    }

    /**
     * Styles the two colour options and the sample up and down labels for the stored choice.
     */
    private void applyUpDownColors() {
        // 1 means rise red: its option is selected and the up sample is red with a red up arrow at
        // the start. 0 swaps colours and arrows; other values change nothing.
        switch (appPrefs.getIntExtra("up_down_color", 0)) {
            case 1:
                layoutRiseGreenFallRed.setBackgroundResource(ResourceIdSets.upDownOptionBackground[Util.themeIndex]);
                layoutRiseRedFallGreen.setBackgroundResource(ResourceIdSets.upDownOptionSelectedBackground[Util.themeIndex]);
                textViewRiseGreenFallRed.setTextColor(getResources().getColor(ResourceIdSets.upDownOptionTextColor[Util.themeIndex]));
                textViewRiseRedFallGreen.setTextColor(getResources().getColor(ResourceIdSets.upDownOptionSelectedTextColor[Util.themeIndex]));
                textViewUpStatus.setText(R.string.setting_red_up);
                textViewUpStatus.setTextColor(getResources().getColor(ResourceIdSets.redTextColor[Util.themeIndex]));
                textViewUpStatus.setCompoundDrawablesWithIntrinsicBounds(ResourceIdSets.redUpArrow[Util.themeIndex], 0, 0, 0);
                textViewDownStatus.setText(R.string.setting_green_down);
                textViewDownStatus.setTextColor(getResources().getColor(ResourceIdSets.greenTextColor[Util.themeIndex]));
                textViewDownStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceIdSets.greenDownArrow[Util.themeIndex], 0);
                break;
            case 0:
                layoutRiseGreenFallRed.setBackgroundResource(ResourceIdSets.upDownOptionSelectedBackground[Util.themeIndex]);
                layoutRiseRedFallGreen.setBackgroundResource(ResourceIdSets.upDownOptionBackground[Util.themeIndex]);
                textViewRiseGreenFallRed.setTextColor(getResources().getColor(ResourceIdSets.upDownOptionSelectedTextColor[Util.themeIndex]));
                textViewRiseRedFallGreen.setTextColor(getResources().getColor(ResourceIdSets.upDownOptionTextColor[Util.themeIndex]));
                textViewUpStatus.setText(R.string.setting_green_up);
                textViewUpStatus.setTextColor(getResources().getColor(ResourceIdSets.greenTextColor[Util.themeIndex]));
                textViewUpStatus.setCompoundDrawablesWithIntrinsicBounds(ResourceIdSets.greenUpArrow[Util.themeIndex], 0, 0, 0);
                textViewDownStatus.setText(R.string.setting_red_down);
                textViewDownStatus.setTextColor(getResources().getColor(ResourceIdSets.redTextColor[Util.themeIndex]));
                textViewDownStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceIdSets.redDownArrow[Util.themeIndex], 0);
                break;
        }
    }

    /**
     * Marks the stored watchlist mode and sets the main-list label.
     */
    private void updateWatchlistMode() {
        // 0 changes nothing, 2 selects advanced, and any other value, including 1, selects basic.
        switch (appPrefs.getIntExtra("data_display_level", 0)) {
            case 0:
                break;
            case 2:
                viewWatchlistModeBasic.setSelected(false);
                viewWatchlistModeAdvanced.setSelected(true);
                textViewWatchlistModeSelection.setText(R.string.watchlist_mode_with_chart);
                break;
            // The default branch is what makes unknown stored values display as basic.
            default:
                viewWatchlistModeBasic.setSelected(true);
                viewWatchlistModeAdvanced.setSelected(false);
                textViewWatchlistModeSelection.setText(R.string.watchlist_mode_without_chart);
                break;
        }
    }

    /**
     * Sends request id 1; the reply lands in onResponse under 144 and fills the six alert fields.
     */
    private void loadAlertSettings() {
        PairedFlagIntent request = getRequest(1);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Sends all six alert flags at once, so changing one toggle resends the others as last loaded
     * or set.
     */
    private void sendAlertSettings() {
        // If any flag is still null, the flags are loaded again instead of sending, so no partial
        // set is ever pushed.
        if (dividendAlert == null || ipoStartAlert == null || ipoAnnounceAlert == null
                || ipoListingAlert == null || hkexEventAlert == null || breakingNewsAlert == null) {
            loadAlertSettings();
            return;
        }
        // Request id 2 already carries version, push token, device id and language from
        // createRequest.
        PairedFlagIntent request = getRequest(2);

        request.putExtra("ipo_listing_alert", ipoListingAlert);
        request.putExtra("ipo_announce_alert", ipoAnnounceAlert);
        request.putExtra("ipo_start_alert", ipoStartAlert);
        request.putExtra("hkex_event", hkexEventAlert);
        request.putExtra("breaking_news", breakingNewsAlert);
        request.putExtra("dividend_alert", dividendAlert);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Sends the retype field as the new password, which equals the new field after
     * validatePasswordInput.
     */
    private void submitPasswordChange() {
        PairedFlagIntent request = getRequest(0);
        // The user id comes from the session captured in onPreCreateView.
        request.putExtra("user_id", userSession.getStringExtra("user_id").trim());
        request.putExtra("password", editTextCurrentPw.getText().toString().trim());
        // Values are trimmed here, while the length check in validatePasswordInput counts the
        // untrimmed text.
        request.putExtra("new_password", editTextRetypePw.getText().toString().trim());
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * The new password must be 4 to 10 characters inclusive, so 3 or 11 characters show the length
     * dialog. It must then equal the retype field exactly; the current password is not checked
     * here.
     */
    private boolean validatePasswordInput() {
        String password = editTextNewPw.getText().toString();
        String passwordRepeat = editTextRetypePw.getText().toString();
        // Length is tested before equality, so a too-short password reports length even when the
        // two fields differ.
        if (password.length() < 4 || password.length() > 10) {
            dialog = Util.buildOneButtonDialog(getActivity(), getResources().getString(R.string.setting_password_length_incorrect), getResources()
                    .getString(R.string.ok), null);
            dialog.show();
            return false;
        } else if (!password.equals(passwordRepeat)) {
            dialog = Util.buildOneButtonDialog(getActivity(), getResources().getString(R.string.setting_verify_pw),
                    getResources().getString(R.string.ok), null);
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Handles replies to the requests built in createRequest.
     */
    @Override
    public void onResponse(Response response) {
        // The original request rides in the response, and its high part identifies which request
        // this reply answers.
        PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
        switch (request.getHighPart()) {
            case 144:
                // A missing status reads as 5, so only an explicit 0 updates the flags.
                if (response.getIntExtra("status", 5) == 0) {
                    AlertSettings data = (AlertSettings) response.getParcelableExtra("body");

                    // The flags are taken as strings from the reply body and pushed to the toggles
                    // by updateAlertToggles.
                    dividendAlert = data.getStringExtra("dividend_alert");
                    ipoStartAlert = data.getStringExtra("ipo_start_alert");
                    ipoAnnounceAlert = data.getStringExtra("ipo_announce_alert");
                    ipoListingAlert = data.getStringExtra("ipo_listing_alert");
                    hkexEventAlert = data.getStringExtra("hkex_event");
                    breakingNewsAlert = data.getStringExtra("breaking_news_alert");
                    updateAlertToggles();
                }
                break;
            case 260:
                // The password-change reply body is a numeric code string; Integer.parseInt throws
                // on anything non-numeric.
                String tag = response.getStringExtra("body");
                // Codes 1, 2, 3, 100, 901 and 999 each pick a one-button dialog text, shown right
                // after the switch.
                switch (Integer.parseInt(tag)) {
                    case 1:
                        dialog = Util.buildOneButtonDialog(getActivity(),
                                getResources().getString(R.string.setting_incomplete_information),
                                getResources().getString(R.string.ok), null);
                        break;
                    case 2:
                        dialog = Util.buildOneButtonDialog(getActivity(), getResources().getString(R.string.setting_invalid_password),
                                getResources().getString(R.string.ok), null);
                        break;
                    case 3:
                        dialog = Util.buildOneButtonDialog(getActivity(), getResources().getString(R.string.setting_invalid_account),
                                getResources().getString(R.string.ok), null);
                        break;
                    case 100:
                        dialog = Util.buildOneButtonDialog(getActivity(),
                                getResources().getString(R.string.setting_update_success),
                                getResources().getString(R.string.ok), null);
                        break;
                    case 901:
                        dialog = Util.buildOneButtonDialog(getActivity(), getResources().getString(R.string.setting_update_fail),
                                getResources().getString(R.string.ok), null);
                        break;
                    case 999:
                        dialog = Util.buildOneButtonDialog(getActivity(), getResources().getString(R.string.setting_system_error),
                                getResources().getString(R.string.ok), null);
                        break;
                }
                // Shows whichever dialog the matching code assigned to the shared dialog field.
                dialog.show();
                break;
        }
    }
    
    /**
     * Link handler for the forgot-password page.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String str) {
            // tel links leave the web view: they open through ACTION_VIEW in a new task and are
            // marked handled.
            Uri uri = Uri.parse(str);
            if (uri.getScheme() != null && uri.getScheme().equals("tel")) {
                Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                return true;
            }
            // Other links load in this same view, with the tablet scale reapplied before loading.
            if (getString(R.string.is_tablet).equals("true")) {
                webview.setInitialScale(AppUrls.initialScale);
            }
            // Loading here and returning true keeps navigation inside the view rather than handing
            // it to the system.
            webview.loadUrl(str);
            return true;
        }
    
    };

    /**
     * Sends the login-password change for the stored account. It needs an account under aa01,
     * since its aa0 account number and aa6 session id are read without a null check.
     */
    public void submitLoginPasswordChange() {
        PlainIntentE account = (PlainIntentE) appPrefs.getParcelableExtra("aa01");
        ((MainActivity) getActivity()).showLoadingDialog();
        // The request is bound to loginPasswordCallback, which hides the loading dialog shown just
        // above.
        Request request = super.getApiClient().createRequest(loginPasswordCallback);
        request.addParam(0, account.getStringExtra("aa0"));
        request.addParam(619, editTextCmsChangeLoginPasswordOriginal.getText().toString());
        request.addParam(620, editTextCmsChangeLoginPasswordConfirm.getText().toString());
        // Parameter 54 carries the aa6 value, which loginCallback and twoFactorCallback fill from
        // the session id.
        request.addParam(54,  account.getStringExtra("aa6"));
        request.addParam(2, AppUrls.languageCodes[appPrefs.getIntExtra("language", 0)]);
        // The language code comes from AppUrls.languageCodes, indexed by the stored language.
        super.sendRequest((short) 537, request);
    }

    /**
     * Handles the login-password change reply.
     */
    private AbstractRequestCallback loginPasswordCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object data) {
            WithdrawalResultResponse response = (WithdrawalResultResponse) data;
            ((MainActivity) getActivity()).hideLoadingDialog();
            // On an error reply, messages are shown only when pendingAction is 513.
            if (response.hasError()) {
                // The error detail is matched by substring, first match wins, from ERR001 to
                // ERR010.
                if (pendingAction == 513){
                    // Converted to text so contains can search it for each code.
                    String errorCode = response.getErrorDetail().toString();
                    if(errorCode.contains("ERR001")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_001), false, null);
                    }else if(errorCode.contains("ERR002")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_002), false, null);
                    }else if(errorCode.contains("ERR003")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_003), false, null);
                    }else if(errorCode.contains("ERR004")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_004), false, null);
                    }else if(errorCode.contains("ERR005")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_005), false, null);
                    }else if(errorCode.contains("ERR006")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_006), false, null);
                    }else if(errorCode.contains("ERR007")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_007), false, null);
                    }else if(errorCode.contains("ERR008")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_008), false, null);
                    }else if(errorCode.contains("ERR009")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_009), false, null);
                    }else if(errorCode.contains("ERR010")){
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_error_err_010), false, null);
                    }else {
                        // An error detail with none of the listed codes shows the raw error code.
                        Util.showSuccessFailSimple(getChildFragmentManager(), response.getErrorCode(), false, null);
                    }
                }
            } else {
                // Success updates are posted to the UI thread: the login fields are cleared, the
                // activity goes back and a success message is shown.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editTextCmsChangeLoginPasswordOriginal.setText("");
                        editTextCmsChangeLoginPasswordNew.setText("");
                        editTextCmsChangeLoginPasswordConfirm.setText("");
                        ((MainActivity) getActivity()).onKeyDown(KeyEvent.KEYCODE_BACK, null);
                        Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_setting_change_password_successful), true, null);
                    }
                });
            }
        }
        // A transport failure hides the loading dialog and shows a generic failure message.
        @Override
        public void handleError(Request request, Exception e) {
            ((MainActivity) getActivity()).hideLoadingDialog();
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_first_time_error_failed_to_change_password), false, null);
        }
    };

    /**
     * Sends the trading-password switch, taking Y or N from the toggle's current checked state.
     */
    public void submitTradingPasswordSwitch() {
        PlainIntentE tagPic = (PlainIntentE) appPrefs.getParcelableExtra("aa01");
        ((MainActivity) getActivity()).showLoadingDialog();
        Request request = super.getApiClient().createRequest(tradingPasswordCallback);
        request.addParam(0, tagPic.getStringExtra("aa0"));
        // The toggle has already flipped by the time of the confirm, so its state is the state
        // requested.
        request.addParam(623, toggleButtonSwitchOnOffTradingPassword.isChecked() ? "Y" : "N");
        request.addParam(54,  tagPic.getStringExtra("aa6"));
        request.addParam(2, AppUrls.languageCodes[appPrefs.getIntExtra("language", 0)]);
        super.sendRequest((short) 538, request);
    }

    /**
     * Handles the trading-password switch reply.
     */
    private AbstractRequestCallback tradingPasswordCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object data) {
            ((MainActivity) getActivity()).hideLoadingDialog();
            // The account is read before the error check; it only gates the success message below.
            PlainIntentE account = (PlainIntentE) appPrefs.getParcelableExtra("aa01");
            WithdrawalResultResponse response = (WithdrawalResultResponse) data;
            ((MainActivity) getActivity()).hideLoadingDialog();
            // On an error reply, the toggle is flipped back so it shows the state the server kept.
            if (response.hasError()) {
                // Flipping back restores the state from before the user's click.
                toggleButtonSwitchOnOffTradingPassword.setChecked(!toggleButtonSwitchOnOffTradingPassword.isChecked());
                showError(response.getErrorMessage(), response.getErrorCode());
                return;
            }
            // Success shows a message matching the toggle's state, and only while an account is
            // stored.
            if (account != null){
                Util.showSuccessFailSimple(getChildFragmentManager(),
                        getString(toggleButtonSwitchOnOffTradingPassword.isChecked()
                                ? R.string.cms_setting_switch_on_trading_password_successful
                                : R.string.cms_setting_switch_off_trading_password_successful), true, null);
            }
        }

        // A transport failure also flips the toggle back and shows a failure message.
        @Override
        public void handleError(Request request, Exception e) {
            ((MainActivity) getActivity()).hideLoadingDialog();
            toggleButtonSwitchOnOffTradingPassword.setChecked(!toggleButtonSwitchOnOffTradingPassword.isChecked());
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_change_password_first_time_error_failed_to_change_password), false, null);
        }
    };

    /**
     * Starts the login for fingerprint registration.
     */
    public void requestLogin(String userId, String password) {
        // Offline, it hides any showing loading dialog and shows a network error without sending.
        if (Util.isNetworkConnected(getActivity())) {
            ((MainActivity) getActivity()).showLoadingDialog();
            Request request = super.getApiClient().createRequest(loginCallback);
            request.addParam(0, userId);
            request.addParam(1, password);
            request.addParam(2, AppUrls.languageCodes[appPrefs.getIntExtra("language", 0)]);
            super.sendRequest((short) 547, request);
        } else {
            // Nothing is sent offline, so the pending credentials stay set.
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.network_error), false, null);
        }
    }
    
    /**
     * Sends a two-factor code for the pending login as request 548.
     */
    public void requestTwoFactorLogin(String userId, String code, String codeType, String token) {

        if (Util.isNetworkConnected(getActivity())) {
            ((MainActivity) getActivity()).showLoadingDialog();
            Request request = super.getApiClient().createRequest(twoFactorCallback);
            request.addParam(0, userId);
            request.addParam(1, code);
            request.addParam(631, codeType);
            request.addParam(2, AppUrls.languageCodes[appPrefs.getIntExtra("language", 0)]);
            // The session token is added only when non-null and non-empty.
            if (token != null && !token.isEmpty()) {
                request.addParam(54, token);
            }
            super.sendRequest((short) 548, request);
        } else {
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.network_error), false, null);
        }
    }

    /**
     * Asks for a new one-time code for the same login; it uses the same offline handling as
     * requestLogin.
     */
    public void requestOtpResend(String userId, String codeType, String token) {
        if (Util.isNetworkConnected(getActivity())) {
            ((MainActivity) getActivity()).showLoadingDialog();
            Request request = super.getApiClient().createRequest(otpCallback);
            request.addParam(0, userId);
            request.addParam(633, codeType);
            request.addParam(2, AppUrls.languageCodes[appPrefs.getIntExtra("language", 0)]);
            if (token != null && !token.isEmpty()) {
                request.addParam(54, token);
            }
            super.sendRequest((short) 549, request);
        } else {
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.network_error), false, null);
        }
    }


    /**
     * Handles the login reply in the fingerprint registration chain.
     */
    private AbstractRequestCallback loginCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object data) {
            // The loading dialog is hidden only if one is showing.
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            LoginResponse response = (LoginResponse) data;

                // A failed login removes any saved fingerprint user, clears the pending
                // credentials and reopens the login dialog with the error shown.
                if (response.hasError()) {
                    
                        ((MainActivity) getActivity()).getTouchIdManager().removeSavedUser();
                        pendingUserId = "";
                        pendingPassword = "";
                        showLoginDialog();
                        showError(response.getErrorMessage(), response.getErrorCode());
                    
                } else {
                    
                        // Builds the stored account under aa01 from the reply; its aa0 and aa6
                        // values are what later requests send.
                        Intent account = new PlainIntentE();
                        account.putExtra("aa0", response.getAccountNo());
                        account.putExtra("aa6", response.getSessionId());
                        account.putExtra("aa5", response.getAa5());
                        // aa7 is true when the trading password status is "0"; it gates the
                        // trading tab and the trading confirm check.
                        account.putExtra("aa7", response.getTradingPasswordStatus().equals("0"));
                        account.putExtra("aa9", response.getAa9());
                        account.putExtra("aa10", response.getAa10());
                        account.putExtra("aa4", response.getAa4());
                        // Login time is stored as text in yyyy/MM/dd HH:mm:ss format.
                        account.putExtra("aa2", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(response.getLoginTime().getTime()));
                        // The account is put into appPrefs in memory; only the last session id is
                        // persisted here.
                        appPrefs.putExtra("aa01", account);
                        // The session id is also kept as last_session_id and saved.
                        appPrefs.putExtra("last_session_id", response.getSessionId());
                        AppSettingsStore.saveLastSessionId(getContext(), appPrefs);

                        // A two-factor type of N, in any case, or an empty type means no second
                        // step, so fingerprint confirmation follows at once. Any other type opens
                        // the code dialog with that type.
                        if (response.getTwoFactorType().equalsIgnoreCase("N") || response.getTwoFactorType().isEmpty()) {
                            showBiometricLogin();
                        } else {
                            // showTwoFactorLoginDialog stores the type and posts the dialog to the
                            // UI thread.
                            showTwoFactorLoginDialog(response.getTwoFactorType());
                            // Current time and the stored don't-show-today time, read with a
                            // default of 0, are loaded into calendars and compared by day of year.
                            Calendar cal = Calendar.getInstance();
                            Calendar today = Calendar.getInstance();
                            today.setTimeInMillis(appPrefs.getLongExtra("cms_2fa_login_hints_dont_show_today", 0L));
                            int day = cal.get(Calendar.DAY_OF_YEAR);
                            int day2 = today.get(Calendar.DAY_OF_YEAR);

                        }
                    
                }
            
        }
        // Cancel needs no cleanup here.
        @Override
        public void onCancel() {

        }
        // A transport failure logs the exception, posts PageState(1) on the EventBus and clears
        // the pending credentials.
        @Override
        public void handleError(Request request, Exception e) {
            Util.logException(e);
            // Observers of PageState receive state 1 through the default EventBus.
            EventBus.getDefault().post(new PageState(1));
            pendingUserId = "";
            pendingPassword = "";
        }
    };

    /**
     * Handles the two-factor code reply.
     */
    private AbstractRequestCallback twoFactorCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object data) {
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            TwoFactorResponse response = (TwoFactorResponse) data;
            // Only ERR001 to ERR006 and ERR999 map to messages, matched by substring in that
            // order.
            if (response.hasError()) {
                String errorCode = response.getErrorDetail().toString();
                if(errorCode.contains("ERR001")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_2fa_login_error_001), false, null);
                }else if(errorCode.contains("ERR002")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_2fa_login_error_002), false, null);
                }else if(errorCode.contains("ERR003")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_2fa_login_error_003), false, null);
                }else if(errorCode.contains("ERR004")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_2fa_login_error_004), false, null);
                }else if(errorCode.contains("ERR005")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_2fa_login_error_005), false, null);
                }else if(errorCode.contains("ERR006")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_2fa_login_error_006), false, null);
                }else if(errorCode.contains("ERR999")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_2fa_login_error_999), false, null);
                }
            } else {
                // Success closes the code dialog and refreshes the session data of the stored
                // account before fingerprint confirmation.
                twoFactorDialog.dismissAllowingStateLoss();
                // Updates the existing aa01 account in place with the new session id, aa5 and aa7,
                // then puts it back.
                PlainIntentE account = (PlainIntentE) appPrefs.getParcelableExtra("aa01");
                account.putExtra("aa6", response.getSessionId());
                account.putExtra("aa5", response.getAa5());
                account.putExtra("aa7", response.getTradingPasswordStatus().equals("0"));
                appPrefs.putExtra("aa01", account);
                showBiometricLogin();
            }
        }

        // A transport failure closes the code dialog, logs out through the activity and reopens
        // the login dialog.
        @Override
        public void handleError(Request request, Exception e) {
            twoFactorDialog.dismissAllowingStateLoss();
            ((MainActivity) getActivity()).logoutAndRedirect(true, false);
            showLoginDialog();
        }
    };

    /**
     * Handles the code-resend reply.
     */
    private AbstractRequestCallback otpCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object data) {
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            OtpResponse response = (OtpResponse) data;
            // Only ERR001 to ERR006 and ERR999 map to messages.
            if (response.hasError()) {
                String errorCode = response.getErrorDetail().toString();
                if(errorCode.contains("ERR001")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_otp_response_001), false, null);
                }else if(errorCode.contains("ERR002")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_otp_response_002), false, null);
                }else if(errorCode.contains("ERR003")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_otp_response_003), false, null);
                }else if(errorCode.contains("ERR004")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_otp_response_004), false, null);
                }else if(errorCode.contains("ERR005")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_otp_response_005), false, null);
                }else if(errorCode.contains("ERR006")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_otp_response_006), false, null);
                }else if(errorCode.contains("ERR999")){
                    Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_otp_response_999), false, null);
                }
            } else {
                // Success confirms that a new code was sent.
                Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_2fa_get_otp_resend_successful), true, null);
            }
        }

        // A transport failure hides any showing loading dialog and reports a network error.
        @Override
        public void handleError(Request request, Exception e) {
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.network_error), false, null);
        }
    };

    /**
     * Created on first use and reused; each showTwoFactorLoginDialog call replaces its OTP type
     * and callback.
     */
    public TwoFactorLoginDialog twoFactorDialog;

    /**
     * Prepares the shared code dialog for the given type and shows it on the UI thread.
     */
    public void showTwoFactorLoginDialog(String otpType) {

        // Reusing one instance lets twoFactorCallback and the cancel path dismiss the dialog
        // through this field.
        if (twoFactorDialog == null) {
            twoFactorDialog = new TwoFactorLoginDialog();
        }

        // The type chosen by the login reply is sent back with each submit and resend.
        twoFactorDialog.setOtpType(otpType);
        // The callbacks read the account from appPrefs when they fire, so they see the session id
        // written by loginCallback.
        twoFactorDialog.setCallback(new TwoFactorLoginDialog.OtpCallback() {
            @Override
            public void onSubmit(String code) {
                // Sends the entered code with the stored account number and session id.
                PlainIntentE account = (PlainIntentE) appPrefs.getParcelableExtra("aa01");
                requestTwoFactorLogin(account.getStringExtra("aa0"), code, otpType, account.getStringExtra("aa6"));
            }
            @Override
            public void onResend() {
                // Resend uses the same account number, type and session id.
                PlainIntentE account = (PlainIntentE) appPrefs.getParcelableExtra("aa01");
                requestOtpResend(account.getStringExtra("aa0"), otpType, account.getStringExtra("aa6"));
            }
            @Override
            public void onCancel() {
                // Cancelling logs out through the activity and reopens the login dialog, so the
                // chain can start again.
                twoFactorDialog.dismissAllowingStateLoss();
                ((MainActivity) getActivity()).logoutAndRedirect(true, false);
                showLoginDialog();
            }
        });
        // Shown through runOnUiThread because this can be reached from request callbacks; with no
        // activity, nothing is shown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showCmsLoginDialog());
        }
    }

    /**
     * Final step of registration. The pending credentials go to the fingerprint dialog, and on
     * authentication the dialog-supplied pair is saved with the touch-ID manager.
     */
    public void showBiometricLogin() {
        // Mode 0 with the pending credentials captured at login time.
        FingerprintDialog dialog = FingerprintDialog.newInstance(0, pendingUserId, pendingPassword);
        dialog.setListener(new FingerprintDialog.FingerprintListener() {
            @Override
            public void onAuthenticated(DialogFragment dialog, String userId, String password) {
                // On success, the pending credentials are cleared before saving, so they are not
                // kept in the fragment afterwards.
                dialog.dismissAllowingStateLoss();
                pendingUserId = "";
                pendingPassword = "";
                ((MainActivity) getActivity()).getTouchIdManager().saveUser(userId, password);

                // The result dialog has an empty close handler; it only reports the outcome.
                FingerprintResultDialog fingerprintDialog = new FingerprintResultDialog();
                fingerprintDialog.setListener(new FingerprintResultDialog.ResultListener() {
                    @Override
                    public void onClose() {}
                });
                fingerprintDialog.show(getChildFragmentManager(), FingerprintResultDialog.TAG);
            }
            @Override
            public void onRetry(DialogFragment dialog) {}
            @Override
            public void onError(DialogFragment dialog, String errorMessage) {
                // A fingerprint error reopens the login dialog and shows a system-error message.
                dialog.dismissAllowingStateLoss();
                showLoginDialog();
                Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_login_touch_id_system_error), false, null);
            }
            @Override
            public void onMaxRetries(DialogFragment dialog) {
                // Reaching the retry limit only shows a message; the login dialog is not reopened.
                dialog.dismissAllowingStateLoss();
                Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_dialog_login_touch_id_system_error_max_retry), false, null);
            }
            @Override
            public void onClose(DialogFragment dialog) {}
        });
        dialog.show(getChildFragmentManager(), FingerprintDialog.TAG);
    }

    /**
     * Same registration flow as the touch-ID row: credentials are kept pending and requestLogin
     * starts the chain again.
     */
    public void showLoginDialog() {
        FingerprintRegistrationDialog dialog = new FingerprintRegistrationDialog();
        dialog.setListener(new FingerprintRegistrationDialog.RegistrationListener() {
            @Override
            public void onLogin(String userId, String password) {
                // Each attempt overwrites the pending credentials with the newly typed pair.
                pendingUserId = userId;
                pendingPassword = password;
                requestLogin(userId, password);
            }
            @Override
            public void onCancel() {}
        });
        dialog.show(getChildFragmentManager(), FingerprintRegistrationDialog.TAG);
    }

}
