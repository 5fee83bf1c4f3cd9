/*
 * Drives the app's top bar. It inflates one of two title-bar layouts and rebuilds the titles and
 * shortcut buttons for whichever page id sits at index 0 of the "page_stack" list in the app
 * settings. Each tap becomes a MainActivity event or fragment dispatch, chosen by the same page
 * id. It also runs an indices strip: a flipper of index panels that steps every 3 s, plus a wide
 * row of index figures, both filled by onResponse from replies to the requests built in
 * createRequest. onPreCreateView must run before initViews and updateTitleBarLayout, since both
 * read settingsStore, and bindListeners ends by applying the first page layout. onResume restores
 * the saved flip state, asks for fresh figures and starts a 10 s refresh loop, which onPause stops
 * together with the flipping.
 */
package app.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.ValleTroViewFlipper;

import app.model4.PlainIntentE;
import app.data.SearchHistoryIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class TitleBarFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Codes sent as "code_list" by createRequest(1); onResponse fills the panels labelled HSI, CEI
     * and SSE when replies carry 110000, 110010 and 2000001. The list is static, so it is shared
     * by every instance and every request, and editing it changes all indices requests.
     */
    private static final ArrayList<Integer> quoteCodeList = new ArrayList<Integer>(Arrays.asList(new Integer[] {
            110000,
            110010,
            2000001
    }));

    /**
     * Code list for createRequest(2). onResponse handles code 221000, labelled HSIF, only while
     * hsifEnabled is true, so with the flag off that entry in a reply is skipped.
     */
    private static final ArrayList<Integer> indexCodeList = new ArrayList<Integer>(Arrays.asList(new Integer[]{
            221000
    }));

    private static final ArrayList<Integer> sseCodeList = new ArrayList<Integer>(Arrays.asList(new Integer[]{
            2000001
    }));

    /**
     * Two-line title block, main title over sub title; onClick treats a tap on it the same as the
     * back button.
     */
    private View layoutTitle;
    /**
     * Search box in the title bar. A layout may lack it, so every use checks for null and
     * getEditTitle falls back to an empty string.
     */
    private EditText editTextTitle;
    /**
     * Main line of the two-line block; updateTitleBarLayout writes page titles here for pages that
     * show layoutTitle.
     */
    private TextView textViewMainTitle;
    /**
     * Second line under the main title; setSubTitle and setSubTitleRes also force it visible.
     */
    private TextView textViewSubTitle;
    /**
     * Back control; updateTitleBarLayout enables it only when the page stack holds more than one
     * page.
     */
    private Button buttonBack;
    /**
     * Three shortcut buttons whose labels, colours, enabled state and click meaning all depend on
     * the current page id; updateTitleBarLayout resets them on every page change before the page
     * case sets them up.
     */
    private Button buttonShortcutLeft;
    private Button buttonShortcutCenter;
    private Button buttonShortcutRight;
    /**
     * Container of the news badge; it is hidden with INVISIBLE rather than GONE, so it keeps its
     * space in the bar.
     */
    private RelativeLayout newsIndicatorLayout;
    /**
     * Badge text; both news-indicator setters and updateTitleBarLayout test this view for null
     * before touching newsIndicatorLayout.
     */
    private TextView textViewNewsIndicator;
    /**
     * Single shortcut button whose text and action vary by page, for example done, edit, add or
     * option.
     */
    private Button buttonShortcut;
    /**
     * Second single shortcut; onClick gives it an action only on pages 1, 76 and 95.
     */
    private Button buttonShortcut2;
    /**
     * Wraps the non-edit title views; setEditVisibility shows it exactly when the search box is
     * not visible.
     */
    private LinearLayout layoutTitleContainer;
    /**
     * Shown only on pages 63 and 66; onClick forwards its taps only on page 63.
     */
    private Button buttonFuture;
    /**
     * Share control; onClick forwards its taps to fragments only for a fixed set of chart and
     * content pages.
     */
    private Button buttonShare;
    /**
     * Refresh control; several page cases set its visibility from the user's access level or
     * session.
     */
    private Button buttonRefresh;
    /**
     * Zoom toggle. createView sets it to null on handsets, so every use is guarded and a handset
     * has no zoom behaviour.
     */
    private Button buttonZoom;
    /**
     * Help control; updateTitleBarLayout hides it on every page change.
     */
    private Button buttonHelp;
    /**
     * Teletext toggle. It is shown unchecked on pages 0 and 84 with full access and on page 60,
     * and onClick reacts to it only on pages 0 and 60.
     */
    private ToggleButton toggleTeletext;
    /**
     * Optional description line; it may be absent from the layout, so both writers check for null.
     */
    private TextView textViewDesc;
    /**
     * Single-line title used by most pages; a tap on it also acts like back.
     */
    private TextView textViewTitle;
    // CMS account section buttons
    private TextView textViewCmsAccount;
    /**
     * Refresh control in the account section, shown only on pages 501, 507 and 517; onClick gives
     * it the same event as the main refresh button. The account label above it is filled from the
     * settings entry "aa01" on the account pages.
     */
    private Button buttonCmsRefresh;
    // Indices section
    private ValleTroViewFlipper indicesFlipper;
    /**
     * Handset indices strip. After each updateTitleBarLayout run at most one of this and
     * layoutIndicesBarPlus is visible, chosen by screen width and then by page.
     */
    private View layoutIndicesBar;
    /**
     * Wide indices row; the *Plus and SSE text views are looked up from one of two variant
     * containers chosen in initViews.
     */
    private View layoutIndicesBarPlus;
    /**
     * These stay null unless initViews finds the matching variant container. onResponse checks the
     * first view of each row (textHsiLastPlus, textCeiLastPlus, textSseLast) before writing any of
     * that row.
     */
    private TextView textHsiLastPlus;
    private TextView textHsiChangePlus;
    private TextView textHsiTurnoverPlus;
    private TextView textCeiLastPlus;
    private TextView textCeiChangePlus;
    private TextView textCeiTurnoverPlus;
    /**
     * SSE figures appear only in the wide row; initViews adds no flipper panel for them.
     */
    private TextView textSseLast;
    private TextView textSseChange;
    // Indices section - HSI
    private TextView textHsiLast;
    /**
     * HSI panel views are found inside the inflated panel, not in the title bar, so they point at
     * the flipper child.
     */
    private TextView textHsiChange;
    private TextView textHsiTurnover;
    /**
     * Arrow icon; onResponse clears it when the last price is zero or the change is exactly zero.
     */
    private ImageView imageHsiArrow;
    // Indices section - CEI
    private TextView textCeiLast;
    /**
     * The CEI panel uses the plain layout, so unlike HSI it has no turnover field.
     */
    private TextView textCeiChange;
    private ImageView imageCeiArrow;
    // Indices section - HSIF
    private TextView textHsifLast;
    /**
     * HSIF panel views exist only when initViews ran with hsifEnabled true, and onResponse touches
     * them only under the same flag.
     */
    private TextView textHsifChange;
    private TextView textHsifPreDisLabel;
    /**
     * Label and value of the pre/dis pair; onResponse fills the label from indices_bar_pre or
     * indices_bar_dis according to the sign of pre_dis.
     */
    private TextView textHsifPreDis;
    private ImageView imageHsifArrow;
    // Indices section - HSIF (-Plus)
    private TextView textHsifLastPlus;
    /**
     * Wide-row counterparts of the HSIF panel; they stay null when the future variant container is
     * absent.
     */
    private TextView textHsifChangePlus;
    private TextView textHsifPreDisLabelPlus;
    private TextView textHsifPreDisPlus;
    // Title bar state
    private boolean titleLayoutVisible = false;
    /**
     * App settings taken from MainActivity in onPreCreateView. It holds the zoom flag, the saved
     * flip state under "indices_auto_flip", the CMS entry "aa01" and "last_access_page", and
     * onClick saves its changes through AppSettingsStore.
     */
    private SearchHistoryIntent settingsStore;
    /**
     * Copied once from hasFullAccess in onPreCreateView. It picks the realtime or delayed label
     * and decides whether a zero last price blanks a row or shows the previous close.
     */
    private boolean realtimeQuote = false;
    /**
     * Starts false. When true, initViews adds a third flipper panel tagged 4 and uses the future
     * variant of the wide row, createRequest(0) sends it as "index_future", and onResponse handles
     * code 221000 and changes some change-text formats.
     */
    private boolean hsifEnabled = false;
    // Animation
    private Animation slideInAnim;
    /**
     * Slide animations loaded in onAfterCreateView. restoreFlipState and the flipper tap attach
     * them for auto flipping, and restoreFlipState removes them for a paused jump; while they are
     * still null, flipping happens without animation.
     */
    private Animation slideOutAnim;
    // Indices bar playback
    private Button buttonIndicesPlayPause;
    /**
     * Disclaimer link in the indices strip; onClick opens it through activity.showDisclaimer().
     */
    private TextView textViewIndicesDisclaimer;
    /**
     * Shows whether index figures are realtime or delayed; refreshQuotes rewrites it on each run
     * from realtimeQuote.
     */
    private TextView textViewIndicesRequestMethod;
    // Auto flip
    private boolean autoFlipRunning = false;
    // Quote change market
    private LinearLayout layoutQuoteChangeMkt;
    /**
     * Market switch buttons. Their selected state marks which of three pages in a group is open
     * (left, centre, right), and updateTitleBarLayout sets it per page.
     */
    private Button buttonQuoteChangeMktLeft;
    private Button buttonQuoteChangeMktCenter;
    private Button buttonQuoteChangeMktRight;
    // Avoid redundant click
    private boolean clickLocked = false;
    /**
     * Runs unlockClickRunnable. Only some onClick branches set clickLocked, and while it is true
     * onClick drops every tap; each accepted tap re-arms the 800 ms unlock, so a lock lasts 800 ms
     * after the tap that set it.
     */
    private Handler clickHandler = new Handler();
    private Runnable unlockClickRunnable = new Runnable() {

        public void run() {
            clickLocked = false;
        }
    };
    // Auto refresh
    private Handler refreshHandler = new Handler();
    /**
     * Indices refresh loop on refreshHandler. Each run sends fresh indices requests and queues
     * itself again 10000 ms later, so it keeps going until stopAutoRefresh removes the pending
     * post.
     */
    private Runnable refreshRunnable = new Runnable() {

        public void run() {
            refreshQuotes();
            // Re-posting through the field keeps a single runnable identity, so removeCallbacks in
            // startAutoRefresh and stopAutoRefresh matches it; removing before posting keeps the
            // loop to one chain.
            refreshHandler.postDelayed(refreshRunnable, 10000);
        }
    };
    // Auto flip
    private Handler flipHandler = new Handler();
    // Delayed reload
    private Runnable retryRunnable = new Runnable() {
        public void run() {
            // Queued on flipHandler by onResponse after a status 13 reply; reload() comes from
            // BaseFragment. flipHandler also carries flipRunnable, and removeCallbacks for one
            // runnable leaves the other queued.
            reload();
        }
    };
    // Auto flip
    private Runnable flipRunnable = new Runnable() {
        public void run() {
            // One auto-flip step every 3000 ms. Any other queued copy is dropped first, so at most
            // one is pending. If any check below fails, it returns without re-posting, and the
            // loop stays off until restoreFlipState or a flipper tap posts it again.
            flipHandler.removeCallbacks(flipRunnable);
            // autoFlipRunning is the switch for this loop: onPause and a pausing flipper tap clear
            // it, while restoreFlipState and a resuming tap set it.
            if (isAdded() && isResumed() && isVisible() && !isDetached() && autoFlipRunning) {
                indicesFlipper.showNext();
                flipHandler.postDelayed(this, 3000);
            }
        }
    };

    public void setMainTitle(CharSequence title) {
        // No null check, so this is callable only after createView has bound the views.
        textViewMainTitle.setText(title);
    }

    public String getEditTitle() {
        // Returns the raw search text, or "" when the layout has no search box.
        if (editTextTitle != null) {
            return editTextTitle.getText().toString();
        } else {
            return "";
        }
    }

    public void setActiveTitle(CharSequence title) {
        // Writes to the first title view whose own visibility is VISIBLE, in the order search box,
        // single-line title, main title. It tests getVisibility, so a view marked visible inside a
        // hidden parent still wins; setTitleTextChecked and getDisplayedTitle use isShown instead.
        if (editTextTitle != null && editTextTitle.getVisibility() == View.VISIBLE) {
            // Search
            editTextTitle.setText(title);
        } else if (textViewTitle.getVisibility() == View.VISIBLE) {
            // Latest search
            textViewTitle.setText(title);
        } else {
            // Normal version
            textViewMainTitle.setText(title);
        }
    }

    /**
     * Display edit title text.
     *
     * @param title A text to be displayed.
     */
    public void setEditTitle(CharSequence title) {
        // Does nothing when the layout has no search box.
        if (editTextTitle != null) {
            editTextTitle.setText(title);
        }
    }

    public void setRefreshVisibility(int visibility) {
        // Ignores the call when the layout lacks a refresh button.
        if (buttonRefresh != null) {
            buttonRefresh.setVisibility(visibility);
        }
    }

    /**
     * Chooses the layout by screen: a wide screen in portrait gets fragment_title_bar_hd, while a
     * wide screen in landscape and every handset get fragment_title_bar. A tablet rotated to
     * landscape therefore gets the handset layout, while code below that tests
     * MainActivity.isWideScreen alone still treats it as wide. isLandscape reads resources, so the
     * fragment must be attached here.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (MainActivity.isWideScreen && !isLandscape()) {
            view = inflater.inflate(R.layout.fragment_title_bar_hd, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_title_bar, container, false);
        }

        // findViewById returns null for an id the chosen layout lacks. Several setters below
        // null-check their view for that reason, but bindListeners and updateTitleBarLayout use
        // most views unchecked, so both layouts need those ids.
        indicesFlipper = (ValleTroViewFlipper) view.findViewById(R.id.view_flipper_indices);

        textViewTitle = (TextView) view.findViewById(R.id.text_view_title);
        layoutTitle = view.findViewById(R.id.layout_title);
        textViewMainTitle = (TextView) view.findViewById(R.id.text_view_main_title);
        textViewSubTitle = (TextView) view.findViewById(R.id.text_view_sub_title);

        buttonBack = (Button) view.findViewById(R.id.button_back);

        buttonShortcutLeft = (Button) view.findViewById(R.id.button_shortcut_left);
        buttonShortcutCenter = (Button) view.findViewById(R.id.button_shortcut_center);
        buttonShortcutRight = (Button) view.findViewById(R.id.button_shortcut_right);
        
        newsIndicatorLayout = (RelativeLayout) view.findViewById(R.id.relative_layout_news_indicator);
        textViewNewsIndicator = (TextView) view.findViewById(R.id.text_view_news_indicator);
        buttonShortcut = (Button) view.findViewById(R.id.button_shortcut);
        buttonShortcut2 = (Button) view.findViewById(R.id.button_shortcut_2);
        buttonFuture = (Button) view.findViewById(R.id.button_future);
        buttonShare = (Button) view.findViewById(R.id.button_share);
        buttonRefresh = (Button) view.findViewById(R.id.button_refresh);
        buttonZoom = (Button) view.findViewById(R.id.button_zoom);
        // On a handset the zoom reference is dropped even when the layout has the button, which is
        // why bindListeners and every zoom update test it for null.
        if (!MainActivity.isWideScreen) {
            // Handset
            buttonZoom = null;
        }
        buttonHelp = (Button) view.findViewById(R.id.button_help);
        toggleTeletext = (ToggleButton) view.findViewById(R.id.button_teletext_submenu);

        editTextTitle = (EditText) view.findViewById(R.id.edit_text_title);

        textViewDesc = (TextView) view.findViewById(R.id.text_view_desp);
        buttonIndicesPlayPause =
                (Button) view.findViewById(R.id.button_indices_bar_play_pause);

        layoutTitleContainer = (LinearLayout) view.findViewById(R.id.layout_title_container);

        // CMS related UI
        // CMS account section buttons
        textViewCmsAccount = (TextView) view.findViewById(R.id.text_view_cms_account);
        buttonCmsRefresh = (Button) view.findViewById(R.id.button_cms_refresh);
        // Indices section
        // Indices section - Disclaimer
        textViewIndicesDisclaimer =
                (TextView) view.findViewById(R.id.text_view_indices_bar_disclaimer);
        textViewIndicesRequestMethod =
                (TextView) view.findViewById(R.id.text_view_indices_bar_request_method);
        // Quote change market
        layoutQuoteChangeMkt =
                (LinearLayout) view.findViewById(R.id.layout_quote_change_mkt_container);
        buttonQuoteChangeMktLeft =
                (Button) view.findViewById(R.id.button_quote_change_mkt_left);
        buttonQuoteChangeMktCenter =
                (Button) view.findViewById(R.id.button_quote_change_mkt_center);
        buttonQuoteChangeMktRight =
                (Button) view.findViewById(R.id.button_quote_change_mkt_right);

        return view;
    }

    /**
     * Runs before the views exist and caches two values the rest of the class reads: the settings
     * store and the full-access flag. The activity must be a MainActivity, or the casts throw
     * ClassCastException.
     */
    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        settingsStore = ((MainActivity) getActivity()).getAppSettings();

        realtimeQuote = ((MainActivity) getActivity()).hasFullAccess();
    }

    /**
     * Adds panels to the flipper in the order HSI, CEI and, when hsifEnabled is true, HSIF, giving
     * child indexes 0, 1 and 2. Each panel is tagged 3, 5 or 4; a paused state is saved as that
     * tag and restoreFlipState maps it back to the index, so the order here and that mapping must
     * change together.
     */
    @Override
    protected void initViews(View view) {
        // Inflate HSI
        View HSI = getLayoutInflater().inflate(R.layout.indices_bar_general_with_turnover, null);
        ((TextView) HSI.findViewById(R.id.text_view_indices_name)).setText(R.string.indices_bar_hsi);
        // Inflated with a null parent, so the panel root's layout_ attributes are dropped and
        // addView gives it the flipper's default layout params. Its name comes from a string
        // resource, and the views below are looked up inside this panel.
        imageHsiArrow = (ImageView) HSI.findViewById(R.id.image_view_indices_price_arrow);
        textHsiLast = (TextView) HSI.findViewById(R.id.text_view_indices_last);
        textHsiChange = (TextView) HSI.findViewById(R.id.text_view_indices_change);
        textHsiTurnover = (TextView) HSI.findViewById(R.id.text_view_indices_turnover);
        // Tag 3 is the value the flipper tap saves when paused on this panel.
        HSI.setTag(Integer.valueOf(3));
        indicesFlipper.addView(HSI);

        // Inflate CEI
        View CEI = getLayoutInflater().inflate(R.layout.indices_bar_general, null);
        ((TextView) CEI.findViewById(R.id.text_view_indices_name)).setText(R.string.indices_bar_cei);
        // Tag 5 identifies this panel in the saved flip state.
        imageCeiArrow = (ImageView) CEI.findViewById(R.id.image_view_indices_price_arrow);
        textCeiLast = (TextView) CEI.findViewById(R.id.text_view_indices_last);
        textCeiChange = (TextView) CEI.findViewById(R.id.text_view_indices_change);
        CEI.setTag(Integer.valueOf(5));
        indicesFlipper.addView(CEI);

        // TC Layouts
        layoutIndicesBar = view.findViewById(R.id.layout_indices_bar);
        // Both strip variants are kept; updateTitleBarLayout decides which one is visible.
        layoutIndicesBarPlus = view.findViewById(R.id.layout_indices_bar_plus);

        // Sets the zoom icon from the saved "zoom" flag, with Util.themeIndex picking the icon
        // from the theme's set; onClick repeats the same choice after each zoom tap.
        if (buttonZoom != null) {
            if (settingsStore.getBooleanExtra("zoom", false)) {
                buttonZoom.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(ResourceIdSets.zoomOnIcons[Util.themeIndex]),
                        null,
                        null);
            } else {
                buttonZoom.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(ResourceIdSets.zoomOffIcons[Util.themeIndex]),
                        null,
                        null);
            }
        }

        // Future variant: the HSIF panel becomes flipper child 2 and the wide row uses the
        // container that also carries futures figures.
        if (hsifEnabled) {

            // Inflate HSIF
            View HSIF = getLayoutInflater().inflate(R.layout.indices_bar_hsif, null);
            ((TextView) HSIF.findViewById(R.id.text_view_indices_name)).setText(R.string.indices_bar_hsif);
            imageHsifArrow = (ImageView) HSIF.findViewById(R.id.image_view_indices_price_arrow);
            textHsifLast = (TextView) HSIF.findViewById(R.id.text_view_indices_last);
            textHsifChange = (TextView) HSIF.findViewById(R.id.text_view_indices_change);
            textHsifPreDisLabel = (TextView) HSIF.findViewById(R.id.text_view_indices_pre_dis_label);
            textHsifPreDis = (TextView) HSIF.findViewById(R.id.text_view_indices_pre_dis);
            HSIF.setTag(Integer.valueOf(4));
            indicesFlipper.addView(HSIF);

            // Only one of the two wide-row containers is made visible and bound here; the other
            // keeps the visibility the layout gives it.
            View layoutIndicesBarHsiPlusHsif =
                    view.findViewById(R.id.layout_indices_bar_plus_future);

            // If the layout has no such container, every *Plus and SSE field stays null and
            // onResponse skips the wide row.
            if (layoutIndicesBarHsiPlusHsif != null) {
                layoutIndicesBarHsiPlusHsif.setVisibility(View.VISIBLE);
                // Init HSI
                if (MainActivity.isWideScreen) {
                    // On wide screens the HSI figures come from inside the container; on handsets
                    // they are searched for in the whole title bar, so a handset layout may place
                    // them outside it.
                    textHsiLastPlus =
                            (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_hsi_last);
                    textHsiChangePlus =
                            (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_hsi_change);
                    textHsiTurnoverPlus =
                            (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_hsi_turnover);
                } else {
                    textHsiLastPlus =
                            (TextView) view.findViewById(R.id.text_view_indices_hsi_last);
                    textHsiChangePlus =
                            (TextView) view.findViewById(R.id.text_view_indices_hsi_change);
                    textHsiTurnoverPlus =
                            (TextView) view.findViewById(R.id.text_view_indices_hsi_turnover);
                }

                // Init HSIF
                textHsifLastPlus =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_hsif_last);
                // HSIF figures exist only in this future container.
                textHsifChangePlus =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_hsif_change);
                textHsifPreDisLabelPlus =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_hsif_pre_dis_label);
                textHsifPreDisPlus =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_hsif_pre_dis);

                // Init CEI
                textCeiLastPlus =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_cei_last);
                textCeiChangePlus =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_cei_change);
                // The wide CEI row has a turnover field, unlike the CEI flipper panel.
                textCeiTurnoverPlus =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_cei_turnover);

                // Init SSE
                textSseLast =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_sse_last);
                textSseChange =
                        (TextView) layoutIndicesBarHsiPlusHsif.findViewById(R.id.text_view_indices_sse_change);
            }
        } else {

            // Non-future variant: the same lookups without HSIF, so the HSIF *Plus fields stay
            // null.
            View layoutIndicesBarHsiPlusHsi =
                    view.findViewById(R.id.layout_indices_bar_plus_non_future);

            if (layoutIndicesBarHsiPlusHsi != null) {
                layoutIndicesBarHsiPlusHsi.setVisibility(View.VISIBLE);
                // Init HSI
                if (MainActivity.isWideScreen) {
                    textHsiLastPlus =
                            (TextView) layoutIndicesBarHsiPlusHsi.findViewById(R.id.text_view_indices_hsi_last);
                    textHsiChangePlus =
                            (TextView) layoutIndicesBarHsiPlusHsi.findViewById(R.id.text_view_indices_hsi_change);
                    textHsiTurnoverPlus =
                            (TextView) layoutIndicesBarHsiPlusHsi.findViewById(R.id.text_view_indices_hsi_turnover);
                } else {
                    textHsiLastPlus =
                            (TextView) view.findViewById(R.id.text_view_indices_hsi_last);
                    textHsiChangePlus =
                            (TextView) view.findViewById(R.id.text_view_indices_hsi_change);
                    textHsiTurnoverPlus =
                            (TextView) view.findViewById(R.id.text_view_indices_hsi_turnover);
                }

                // Init CEI
                textCeiLastPlus =
                        (TextView) layoutIndicesBarHsiPlusHsi.findViewById(R.id.text_view_indices_cei_last);
                textCeiChangePlus =
                        (TextView) layoutIndicesBarHsiPlusHsi.findViewById(R.id.text_view_indices_cei_change);
                textCeiTurnoverPlus =
                        (TextView) layoutIndicesBarHsiPlusHsi.findViewById(R.id.text_view_indices_cei_turnover);

                // Init SSE
                textSseLast =
                        (TextView) layoutIndicesBarHsiPlusHsi.findViewById(R.id.text_view_indices_sse_last);
                textSseChange =
                        (TextView) layoutIndicesBarHsiPlusHsi.findViewById(R.id.text_view_indices_sse_change);
            }
        }
    }

    /**
     * Loads the slide animations once the view exists; they are attached to the flipper only when
     * auto flipping starts.
     */
    @Override
    protected void onAfterCreateView() {
        super.onAfterCreateView();
        slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.index_bar_slide_in);
        slideOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.index_bar_slide_out);
    }

    @Override
    protected void bindListeners(View view) {
        // Every control routes to this fragment's onClick, which switches on the view id and then
        // on the current page id. Only the zoom and CMS refresh buttons are guarded, because they
        // can be absent; the rest must exist in both layouts.
        buttonBack.setOnClickListener(this);
        textViewTitle.setOnClickListener(this);
        layoutTitle.setOnClickListener(this);
        buttonShortcutLeft.setOnClickListener(this);
        buttonShortcutCenter.setOnClickListener(this);
        buttonShortcutRight.setOnClickListener(this);
        buttonShortcut.setOnClickListener(this);
        buttonShortcut2.setOnClickListener(this);
        buttonFuture.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
        buttonRefresh.setOnClickListener(this);
        if (buttonZoom != null) {
            buttonZoom.setOnClickListener(this);
        }
        buttonHelp.setOnClickListener(this);
        // Indices
        buttonIndicesPlayPause.setOnClickListener(this);
        // Tapping the flipper itself toggles between paused and auto flipping; see onClick.
        indicesFlipper.setOnClickListener(this);
        // Teletext options menu
        toggleTeletext.setOnClickListener(this);
        // CMS related
        if (buttonCmsRefresh != null) {
            buttonCmsRefresh.setOnClickListener(this);
        }
        // Indices bar
        textViewIndicesDisclaimer.setOnClickListener(this);
        // Quote change market
        buttonQuoteChangeMktLeft.setOnClickListener(this);
        buttonQuoteChangeMktCenter.setOnClickListener(this);
        buttonQuoteChangeMktRight.setOnClickListener(this);

        // First layout pass. It reads page_stack, so the activity's settings must already hold at
        // least one page id.
        updateTitleBarLayout();
    }

    /**
     * Builds the three request kinds this fragment sends, each carrying the language (2 if unset)
     * and className as its action. transId 0 sends quality 3, parts (16, 0) and the index_future
     * flag. transId 1 and 2 carry the member id, is_update false and a code list, with parts (396,
     * 0) and (184, 1). Any other transId returns only the shared fields. onResponse keeps replies
     * whose request high part is 184 or 396, the first values passed to setParts for transId 2 and
     * 1.
     */
    @Override
    protected PairedFlagIntent createRequest(int transId) {
        PairedFlagIntent requestMessage;
        ArrayList<Integer> codeList;
        MainActivity activity;
        String memberId;

        requestMessage = new PairedFlagIntent();
        requestMessage.putExtra("language", settingsStore.getIntExtra("language", 2));
        requestMessage.setAction(className);

        switch (transId) {
            case 0:
                requestMessage.putExtra("quality", 3);
                requestMessage.setParts(16, 0);
                requestMessage.putExtra("feed_message", 0);
                requestMessage.putExtra("index_future", hsifEnabled);
                break;
            case 1:

                // Without a launch intent the member id is sent as the literal text "null", not a
                // null value; with one, it is read from the user session, which must then be
                // non-null.
                activity = (MainActivity) getActivity();

                if (activity.hasLaunchIntent()) {
                    memberId = activity.getUserSession().getStringExtra("member_id");
                } else {
                    memberId = "null";
                }

                requestMessage.putExtra("member_id", memberId);
                requestMessage.putExtra("is_update", false);
                requestMessage.setParts(396, 0);

                codeList = quoteCodeList;

                requestMessage.putIntegerArrayListExtra("code_list", codeList);
                break;
            case 2:

                activity = (MainActivity) getActivity();

                if (activity.hasLaunchIntent()) {
                    memberId = activity.getUserSession().getStringExtra("member_id");
                } else {
                    memberId = "null";
                }

                requestMessage.putExtra("member_id", memberId);
                requestMessage.putExtra("is_update", false);
                // transId 2 differs from 1 only in its type_id, its parts and its code list.
                requestMessage.putExtra("type_id", 1);
                requestMessage.setParts(184, 1);
                codeList = indexCodeList;
                requestMessage.putIntegerArrayListExtra("code_list", codeList);
                break;
            default:
                break;
        }

        return requestMessage;
    }

    public void setDescVisibility(int visibility) {
        if (textViewDesc != null) {
            textViewDesc.setVisibility(visibility);
        }
    }

    /**
     * Adds one condition to the base check: a request marked quality 3 passes only for full-access
     * or future-level users. A request with no quality reads as 2 and passes that condition.
     * refreshQuotes marks its requests 0 or 2, so only the transId 0 request can be stopped here,
     * and restoreFlipState already sends it only under the same two conditions.
     */
    @Override
    public boolean canRequest(PairedFlagIntent request) {
        return super.canRequest(request)
                && (request.getIntExtra("quality", 2) != 3
                || ((MainActivity) getActivity()).hasFullAccess()
                || ((MainActivity) getActivity()).isFutureLevel())
                ;
    }

    /**
     * Status 13 schedules a reload in 5000 ms, replacing any reload already pending, and returns.
     * Any other non-zero status is dropped, and a missing status reads as 5, so it is dropped too.
     * Only status 0 reaches super.onResponse and the panel updates.
     */
    @Override
    public void onResponse(Response response) {
        ArrayList<MarketStatusIntent> marketDataList;
        MarketStatusIntent marketData;
        int requestType;

        if (response.getIntExtra("status", 5) == 13) {
            // Reload a little later
            flipHandler.removeCallbacks(retryRunnable);
            flipHandler.postDelayed(retryRunnable, 5000);

            return;
        } else if (response.getIntExtra("status", 5) != 0) {
            return;
        }

        // Base handling runs before the kind filter below, so every successful reply reaches it,
        // including the transId 0 reply, which then stops at the filter.
        super.onResponse(response);

        // The request echoed in the reply tells the reply kinds apart; only the indices requests
        // from transId 1 and 2 fill panels.
        requestType = ((PairedFlagIntent) response.getParcelableExtra("request")).getHighPart();
        if (requestType != 184 && requestType != 396) {
            return;
        }

        // Each body entry is one instrument, and its "code" picks the block below. Unknown codes
        // are skipped, and a missing code reads as 0, which no case matches.
        marketDataList = response.getParcelableArrayListExtra("body");

        for (int index = 0; index < marketDataList.size(); index++) {
            marketData = marketDataList.get(index);
            switch (marketData.getIntExtra("code", 0)) {
                case 110000: // HSI
                    // A last price of 0 is treated as no price yet. With realtime quotes both HSI
                    // texts are blanked; in delayed mode the last field shows prev_close to two
                    // decimals and the change field gets the fixed text 0.00(0.00%). So last 0
                    // with realtimeQuote false shows the previous close, while the same reply with
                    // realtimeQuote true leaves both fields empty.
                    if (marketData.getFloatExtra("last", 0) == 0) {
                        if (realtimeQuote) {
                            textHsiLast.setText("");
                            textHsiChange.setText("");
                        } else {
                            // Delayed mode shows the previous close
                            textHsiLast.setText(Util.formatNumberFixed(marketData.getFloatExtra("prev_close", 0), 2));
                            textHsiChange.setText("0.00(0.00%)");
                        }
                    } else {
                        // A live HSI price has two decimals; the change text is the signed change
                        // followed by the signed percentage in brackets, both to two decimals.
                        textHsiLast.setText(Util.formatNumberFixed(marketData.getFloatExtra("last", 0), 2));
                        textHsiChange.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0f), true, 2) + "(" + Util.formatNumberPlain(marketData.getFloatExtra("pct_change", 0f), true, 2) + "%)");
                    }

                    // Turnover is written on every HSI update, even when last is 0.
                    textHsiTurnover.setText(Util.formatMoneyLocalized(marketData.getLongExtra("turnover", 0), false, 2, getActivity()));

                    // Set arrows
                    if (marketData.getFloatExtra("last", 0) == 0) {
                        // Arrow and colour: last 0 clears the arrow and uses the neutral colour. A
                        // positive change shows an up arrow, a negative one a down arrow, and a
                        // change of exactly zero falls back to neutral. The Alt arrow sets are
                        // used whenever Util.signMultiplier is not 1.
                        imageHsiArrow.setImageDrawable(null);
                        textHsiLast.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        textHsiChange.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                    } else if (marketData.getFloatExtra("change", 0) > 0) {

                        if (Util.signMultiplier == 1) {
                            imageHsiArrow.setImageResource(ResourceIdSets.upArrows[Util.themeIndex]);
                        } else {
                            imageHsiArrow.setImageResource(ResourceIdSets.upArrowsAlt[Util.themeIndex]);
                        }

                        Util.setChangeColor(getResources(), textHsiLast, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        Util.setChangeColor(getResources(), textHsiChange, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                    } else if (marketData.getFloatExtra("change", 0) < 0) {

                        if (Util.signMultiplier == 1) {
                            imageHsiArrow.setImageResource(ResourceIdSets.downArrows[Util.themeIndex]);
                        } else {
                            imageHsiArrow.setImageResource(ResourceIdSets.downArrowsAlt[Util.themeIndex]);
                        }

                        Util.setChangeColor(getResources(), textHsiLast, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        Util.setChangeColor(getResources(), textHsiChange, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                    } else {
                        imageHsiArrow.setImageDrawable(null);
                        textHsiLast.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        textHsiChange.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                    }

                    // The wide row is updated only if initViews bound it. Its zero-price handling
                    // differs from the panel: delayed mode leaves the last field blank and shows
                    // 0.00 (0.00%) with a space. For a live price the percentage goes through
                    // Math.abs and is formatted unsigned, so only the change carries the sign;
                    // hsifEnabled only removes the space before the bracket.
                    if (textHsiLastPlus != null) {
                        if (marketData.getFloatExtra("last", 0) == 0) {
                            if (realtimeQuote) {
                                textHsiLastPlus.setText("");
                                textHsiChangePlus.setText("");
                            } else {
                                textHsiLastPlus.setText("");
                                textHsiChangePlus.setText("0.00 (0.00%)");
                            }
                        } else {
                            textHsiLastPlus.setText(Util.formatNumberFixed(marketData.getFloatExtra("last", 0), 2));

                            if (hsifEnabled) {
                                textHsiChangePlus.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 2) + "(" + Util.formatNumberPlain(Math.abs(marketData.getFloatExtra("pct_change", 0)), false, 2) + "%)");
                            } else {
                                textHsiChangePlus.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 2) + " (" + Util.formatNumberPlain(Math.abs(marketData.getFloatExtra("pct_change", 0)), false, 2) + "%)");
                            }
                        }

                        // The turnover formatting is wrapped so that a failure there blanks this
                        // one field instead of ending the loop over the remaining instruments.
                        try {
                            textHsiTurnoverPlus.setText(Util.formatMoneyLocalized(marketData.getLongExtra("turnover", 0), true, 2, getActivity()));
                        } catch (Exception e) {
                            textHsiTurnoverPlus.setText("");
                        }

                        // Colour follows the sign of change alone. Unlike the panel, there is no
                        // zero-last test here and no arrow.
                        if (marketData.getFloatExtra("change", 0) > 0) {
                            Util.setChangeColor(getResources(), textHsiLastPlus, marketData.getFloatExtra("change", 0),
                                    ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex],
                                    ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textHsiChangePlus, marketData.getFloatExtra("change", 0),
                                    ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex],
                                    ResourceIdSets.neutralColors[Util.themeIndex]);

                        } else if (marketData.getFloatExtra("change", 0) < 0) {
                            Util.setChangeColor(getResources(), textHsiLastPlus, marketData.getFloatExtra("change", 0),
                                    ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex],
                                    ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textHsiChangePlus, marketData.getFloatExtra("change", 0),
                                    ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex],
                                    ResourceIdSets.neutralColors[Util.themeIndex]);
                        } else {
                            textHsiLastPlus.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            textHsiChangePlus.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        }
                    }
                    break;
                case 110010: // CEI
                    // Same zero-price rule as HSI: blank in realtime mode, and in delayed mode the
                    // previous close to two decimals plus the fixed zero change text.
                    if (marketData.getFloatExtra("last", 0) == 0) {
                        if (realtimeQuote) {
                            textCeiLast.setText("");
                            textCeiChange.setText("");
                        } else {
                            // Delayed mode shows the previous close
                            textCeiLast.setText(Util.formatNumberFixed(marketData.getFloatExtra("prev_close", 0), 2));
                            textCeiChange.setText("0.00(0.00%)");
                        }
                    } else {
                        textCeiLast.setText(Util.formatNumberFixed(marketData.getFloatExtra("last", 0), 2));
                        // A live CEI price has two decimals, with the change and percentage both
                        // signed to two decimals.
                        textCeiChange.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 2) + "(" + Util.formatNumberPlain(marketData.getFloatExtra("pct_change", 0), true, 2) + "%)");
                    }

                    // Set arrows
                    if (marketData.getFloatExtra("last", 0) == 0) {
                        // Arrow and colour follow the same rules as the HSI panel.
                        imageCeiArrow.setImageDrawable(null);
                        textCeiLast.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        textCeiChange.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                    } else if (marketData.getFloatExtra("change", 0) > 0) {

                        if (Util.signMultiplier == 1) {
                            imageCeiArrow.setImageResource(ResourceIdSets.upArrows[Util.themeIndex]);
                        } else {
                            imageCeiArrow.setImageResource(ResourceIdSets.upArrowsAlt[Util.themeIndex]);
                        }

                        Util.setChangeColor(getResources(), textCeiLast, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        Util.setChangeColor(getResources(), textCeiChange, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                    } else if (marketData.getFloatExtra("change", 0) < 0) {

                        if (Util.signMultiplier == 1) {
                            imageCeiArrow.setImageResource(ResourceIdSets.downArrows[Util.themeIndex]);
                        } else {
                            imageCeiArrow.setImageResource(ResourceIdSets.downArrowsAlt[Util.themeIndex]);
                        }

                        Util.setChangeColor(getResources(), textCeiLast, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        Util.setChangeColor(getResources(), textCeiChange, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                    } else {
                        imageCeiArrow.setImageDrawable(null);
                        textCeiLast.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        textCeiChange.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                    }

                    // Wide CEI row: the change is shown with 0 decimals. With hsifEnabled, wide
                    // screens show the change plus the unsigned percentage without a space, while
                    // handsets show only the change. Without hsifEnabled, change and percentage
                    // are separated by a space. So hsifEnabled on a handset shows just the rounded
                    // signed change.
                    if (textCeiLastPlus != null) {
                        if (marketData.getFloatExtra("last", 0) == 0) {
                            if (realtimeQuote) {
                                textCeiLastPlus.setText("");
                                textCeiChangePlus.setText("");
                            } else {
                                textCeiLastPlus.setText("");
                                textCeiChangePlus.setText("0.00 (0.00%)");
                            }
                        } else {
                            textCeiLastPlus.setText(Util.formatNumberFixed(marketData.getFloatExtra("last", 0), 2));
                            if (hsifEnabled) {
                                if (MainActivity.isWideScreen) {
                                    textCeiChangePlus.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 0) + "(" + Util.formatNumberPlain(Math.abs(marketData.getFloatExtra("pct_change", 0)), false, 2) + "%)");
                                } else {
                                    textCeiChangePlus.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 0));
                                }
                            } else {
                                textCeiChangePlus.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 0) + " (" + Util.formatNumberPlain(Math.abs(marketData.getFloatExtra("pct_change", 0)), false, 2) + "%)");
                            }
                        }

                        // The CEI turnover view is checked on its own, since it can be absent even
                        // when the rest of the row exists.
                        if (textCeiTurnoverPlus != null) {
                            textCeiTurnoverPlus.setText(Util.formatMoneyLocalized(marketData.getLongExtra("turnover", 0), true, 2, getActivity()));
                        }

                        // As in the wide HSI row, colour follows the change sign only, with
                        // neutral for exactly zero.
                        if (marketData.getFloatExtra("change", 0) > 0) {
                            Util.setChangeColor(getResources(), textCeiLastPlus, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textCeiChangePlus, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        } else if (marketData.getFloatExtra("change", 0) < 0) {
                            Util.setChangeColor(getResources(), textCeiLastPlus, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textCeiChangePlus, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        } else {
                            textCeiLastPlus.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            textCeiChangePlus.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        }
                    }
                    break;
                case 221000: // HSIF
                    // HSIF views exist only when hsifEnabled was true during initViews, so the
                    // whole block is skipped otherwise. HSIF prices and changes use 0 decimals,
                    // and a zero last price blanks both fields in either mode, with no
                    // previous-close fallback.
                    if (hsifEnabled) {
                        if (marketData.getFloatExtra("last", 0) == 0) {
                            textHsifLast.setText("");
                            textHsifChange.setText("");
                        } else {
                            textHsifLast.setText(Util.formatNumberFixed(marketData.getFloatExtra("last", 0), 0));
                            textHsifChange.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 0));
                        }

                        // Set arrows
                        if (marketData.getFloatExtra("last", 0) == 0) {
                            // Arrow and colour follow the same rules as the HSI panel.
                            imageHsifArrow.setImageDrawable(null);
                            textHsifLast.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            textHsifChange.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        } else if (marketData.getFloatExtra("change", 0) > 0) {

                            if (Util.signMultiplier == 1) {
                                imageHsifArrow.setImageResource(ResourceIdSets.upArrows[Util.themeIndex]);
                            } else {
                                imageHsifArrow.setImageResource(ResourceIdSets.upArrowsAlt[Util.themeIndex]);
                            }

                            Util.setChangeColor(getResources(), textHsifLast, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textHsifChange, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        } else if (marketData.getFloatExtra("change", 0) < 0) {

                            if (Util.signMultiplier == 1) {
                                imageHsifArrow.setImageResource(ResourceIdSets.downArrows[Util.themeIndex]);
                            } else {
                                imageHsifArrow.setImageResource(ResourceIdSets.downArrowsAlt[Util.themeIndex]);
                            }

                            Util.setChangeColor(getResources(), textHsifLast, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textHsifChange, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        } else {
                            imageHsifArrow.setImageDrawable(null);
                            textHsifLast.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            textHsifChange.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        }

                        // The pre/dis pair is blank and neutral when pre_dis is 0 or there is no
                        // last price. A negative pre_dis uses the indices_bar_pre label and a
                        // positive one indices_bar_dis; the number is |pre_dis| with 0 decimals,
                        // and the colour call gets the negated value. For example, pre_dis -35
                        // shows the pre label with 35 and passes +35 to setChangeColor, while
                        // pre_dis 20 shows the dis label with 20 and passes -20.
                        if (marketData.getFloatExtra("pre_dis", 0) == 0 || marketData.getFloatExtra("last", 0) == 0) {
                            textHsifPreDisLabel.setText("");
                            textHsifPreDis.setText("");
                            textHsifPreDisLabel.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            textHsifPreDis.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        } else if (marketData.getFloatExtra("pre_dis", 0) < 0) {
                            textHsifPreDisLabel.setText(R.string.indices_bar_pre);
                            textHsifPreDis.setText(Util.formatNumberFixed(Math.abs(marketData.getFloatExtra("pre_dis", 0)), 0));
                            Util.setChangeColor(getResources(), textHsifPreDisLabel, -marketData.getFloatExtra("pre_dis", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textHsifPreDis, -marketData.getFloatExtra("pre_dis", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        } else {
                            textHsifPreDisLabel.setText(R.string.indices_bar_dis);
                            textHsifPreDis.setText(Util.formatNumberFixed(Math.abs(marketData.getFloatExtra("pre_dis", 0)), 0));
                            Util.setChangeColor(getResources(), textHsifPreDisLabel, -marketData.getFloatExtra("pre_dis", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textHsifPreDis, -marketData.getFloatExtra("pre_dis", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        }

                        // The wide HSIF row repeats the panel logic, including the pre/dis rule,
                        // but has no arrow.
                        if (textHsifLastPlus != null) {
                            if (marketData.getFloatExtra("last", 0) == 0) {
                                textHsifLastPlus.setText("");
                                textHsifChangePlus.setText("");
                            } else {
                                textHsifLastPlus.setText(Util.formatNumberFixed(marketData.getFloatExtra("last", 0), 0));
                                textHsifChangePlus.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 0));
                            }

                            if (marketData.getFloatExtra("change", 0) > 0) {
                                Util.setChangeColor(getResources(), textHsifLastPlus, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                                Util.setChangeColor(getResources(), textHsifChangePlus, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            } else if (marketData.getFloatExtra("change", 0) < 0) {
                                Util.setChangeColor(getResources(), textHsifLastPlus, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                                Util.setChangeColor(getResources(), textHsifChangePlus, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            } else {
                                textHsifLastPlus.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                                textHsifChangePlus.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            }

                            if (marketData.getFloatExtra("pre_dis", 0) == 0 || marketData.getFloatExtra("last", 0) == 0) {
                                textHsifPreDisLabelPlus.setText("");
                                textHsifPreDisPlus.setText("");
                                textHsifPreDisLabelPlus.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                                textHsifPreDisPlus.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            } else if (marketData.getFloatExtra("pre_dis", 0) < 0) {

                                textHsifPreDisLabelPlus.setText(R.string.indices_bar_pre);
                                textHsifPreDisPlus.setText(Util.formatNumberFixed(Math.abs(marketData.getFloatExtra("pre_dis", 0)), 0));
                                Util.setChangeColor(getResources(), textHsifPreDisLabelPlus, -marketData.getFloatExtra("pre_dis", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                                Util.setChangeColor(getResources(), textHsifPreDisPlus, -marketData.getFloatExtra("pre_dis", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            } else {
                                textHsifPreDisLabelPlus.setText(R.string.indices_bar_dis);
                                textHsifPreDisPlus.setText(Util.formatNumberFixed(Math.abs(marketData.getFloatExtra("pre_dis", 0)), 0));
                                Util.setChangeColor(getResources(), textHsifPreDisLabelPlus, -marketData.getFloatExtra("pre_dis", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                                Util.setChangeColor(getResources(), textHsifPreDisPlus, -marketData.getFloatExtra("pre_dis", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            }
                        }
                    }
                    break;
                case 2000001: // SSE
                    // SSE appears only in the wide row, so this block needs textSseLast bound.
                    // Prices use 0 decimals. The delayed zero-price case shows prev_close with 0
                    // decimals and the fixed 0.00(0.00%), and a live price shows the signed change
                    // with an unsigned percentage.
                    if (textSseLast != null) {
                        if (marketData.getFloatExtra("last", 0) == 0) {
                            if (realtimeQuote) {
                                textSseLast.setText("");
                                textSseChange.setText("");
                            } else {
                                // Delayed mode shows the previous close
                                textSseLast.setText(Util.formatNumberFixed(marketData.getFloatExtra("prev_close", 0), 0));
                                textSseChange.setText("0.00(0.00%)");
                            }
                        } else {
                            textSseLast.setText(Util.formatNumberFixed(marketData.getFloatExtra("last", 0), 0));
                            textSseChange.setText(Util.formatNumberPlain(marketData.getFloatExtra("change", 0), true, 0) + "(" + Util.formatNumberPlain(Math.abs(marketData.getFloatExtra("pct_change", 0)), false, 2) + "%)");
                        }

                        // There is no arrow for SSE; last 0 or a change of 0 gives the neutral
                        // colour, and otherwise the change sign picks the colour.
                        if (marketData.getFloatExtra("last", 0) == 0) {
                            textSseLast.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            textSseChange.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        } else if (marketData.getFloatExtra("change", 0) > 0) {
                            Util.setChangeColor(getResources(), textSseLast, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textSseChange, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        } else if (marketData.getFloatExtra("change", 0) < 0) {
                            Util.setChangeColor(getResources(), textSseLast, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                            Util.setChangeColor(getResources(), textSseChange, marketData.getFloatExtra("change", 0), ResourceIdSets.positiveColors[Util.themeIndex], ResourceIdSets.negativeColors[Util.themeIndex], ResourceIdSets.neutralColors[Util.themeIndex]);
                        } else {
                            textSseLast.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                            textSseChange.setTextColor(getResources().getColor(ResourceIdSets.neutralColors[Util.themeIndex]));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void setNewsIndicatorText(final String NEWS_INDICATOR_TEXT) {
        // Does nothing when the layout has no badge. Null or empty text hides the container with
        // INVISIBLE, and any other text shows it.
        if (textViewNewsIndicator == null) {
            return;
        }

        if (NEWS_INDICATOR_TEXT == null || NEWS_INDICATOR_TEXT.length() == 0) {
            newsIndicatorLayout.setVisibility(View.INVISIBLE);
        } else {
            newsIndicatorLayout.setVisibility(View.VISIBLE);
            textViewNewsIndicator.setText(NEWS_INDICATOR_TEXT);
        }

        // Text longer than one character uses the smaller dimension, so "7" keeps the normal size
        // and "12" gets the small one. Sizes are read in pixels, which matches COMPLEX_UNIT_PX.
        if (NEWS_INDICATOR_TEXT != null && NEWS_INDICATOR_TEXT.length() > 1) {
            textViewNewsIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.title_bar_news_indicator_text_size_small));
        } else {
            textViewNewsIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.title_bar_news_indicator_text_size));
        }
    }

    public void setNewsIndicatorVisibility(final int VISIBILITY) {
        // Guarded by the badge text view, like setNewsIndicatorText, although it changes the
        // container.
        if (textViewNewsIndicator == null) {
            return;
        }

        newsIndicatorLayout.setVisibility(VISIBILITY);
    }

    public void setShortcutText(int textId) {
        // Also forces the shortcut visible, so callers need no separate visibility call.
        buttonShortcut.setText(textId);
        buttonShortcut.setVisibility(View.VISIBLE);
    }

    public void setShortcutVisibility(int visibility) {
        // These setters use their button unchecked, so they need the views bound by createView.
        this.buttonShortcut.setVisibility(visibility);
    }

    public void setShortcut2Visibility(int visibility) {
        this.buttonShortcut2.setVisibility(visibility);
    }

    public void setShortcutCenterEnabled(boolean enabled) {
        buttonShortcutCenter.setEnabled(enabled);
    }

    /**
     * 
     * @param backgroundResource Drawable or resource.
     */
    public void setLeftBackground(int backgroundResource) {
        // updateTitleBarLayout restores the theme background on the next page change, so this
        // override lasts only for the current page.
        if (buttonShortcutLeft != null) {
            buttonShortcutLeft.setBackgroundResource(backgroundResource);
        }
    }

    public void setRightBackground(int backgroundResource) {
        if (buttonShortcutRight != null) {
            buttonShortcutRight.setBackgroundResource(backgroundResource);
        }
    }

    public void setLeftEnabled(boolean enabled) {
        this.buttonShortcutLeft.setEnabled(enabled);
    }

    public void setLeftText(int textId) {
        this.buttonShortcutLeft.setText(textId);
    }

    /**
     * 
     * @param color Color resource.
     */
    public void setCenterTextColor(int color) {
        // The argument is a colour resource id, resolved with getResources().getColor, not a
        // colour value; onClick passes ids from ResourceIdSets.normalTextColors and
        // selectedTextColors. updateTitleBarLayout resets the left and right colours but not the
        // centre one.
        if (buttonShortcutCenter != null) {
            buttonShortcutCenter.setTextColor(getResources().getColor(color));
        }
    }

    /**
     * 
     * @param color Color resource.
     */
    public void setLeftTextColor(int color) {
        if (buttonShortcutLeft != null) {
            buttonShortcutLeft.setTextColor(getResources().getColor(color));
        }
    }

    /**
     * 
     * @param color Color resource.
     */
    public void setRightTextColor(int color) {
        if (buttonShortcutRight != null) {
            buttonShortcutRight.setTextColor(getResources().getColor(color));
        }
    }

    public void setLeftVisibility(int visibility) {
        if (buttonShortcutLeft != null) {
            buttonShortcutLeft.setVisibility(visibility);
        }
    }

    public void setRightEnabled(boolean enabled) {
        this.buttonShortcutRight.setEnabled(enabled);
    }

    public void setRightText(int textId) {
        this.buttonShortcutRight.setText(textId);
    }

    public void setRightVisibility(int visibility) {
        if (buttonShortcutRight != null) {
            buttonShortcutRight.setVisibility(visibility);
        }
    }

    public void setSubTitleRes(int textId) {
        // Shows the sub title as well as setting it.
        textViewSubTitle.setText(textId);
        textViewSubTitle.setVisibility(View.VISIBLE);
    }

    public void setSubTitle(CharSequence text) {
        textViewSubTitle.setText(text);
        textViewSubTitle.setVisibility(View.VISIBLE);
    }

    public void setTeletextChecked(boolean checked) {
        toggleTeletext.setChecked(checked);
    }

    public void setTitleTextChecked(int textId, boolean showTextViewTitle) {
        // Picks the target by isShown, which also requires every ancestor to be visible. The
        // second branch also fires when showTextViewTitle is true, and then forces the single-line
        // title visible. With the search box hidden and the flag false, text goes to the
        // single-line title only if it is already on screen, and otherwise to the main title.
        if (editTextTitle != null && editTextTitle.isShown()) {
            // Search
            editTextTitle.setText(textId);
        } else if (textViewTitle.isShown() || showTextViewTitle) {
            // Latest search
            textViewTitle.setVisibility(View.VISIBLE);
            textViewTitle.setText(textId);
        } else {
            // Normal version
            textViewMainTitle.setText(textId);
        }
    }

    /**
     * Display text title text.
     * 
     * @param title A text to be displayed.
     */
    public void setTitleText(final String TITLE) {
        // Writes to the single-line title without changing its visibility.
        if (textViewTitle != null) {
            textViewTitle.setText(TITLE);
        }
    }

    public void setTitleTextRes(int textId) {
        // Passes no forcing, so the text goes to whichever title view is on screen.
        setTitleTextChecked(textId, false);
    }

    public String getDisplayedTitle() {
        // Returns the text of the title view on screen, in the same priority order as
        // setTitleTextChecked; getDisplayedText below gives the same result.
        if (editTextTitle != null && editTextTitle.isShown()) {
            // Search
            return editTextTitle.getText().toString();
        } else if (textViewTitle.isShown()) {
            // Latest search
            return textViewTitle.getText().toString();
        } else {
            // Normal version
            return textViewMainTitle.getText().toString();
        }
    }

    public String getDisplayedText(){
        if (editTextTitle != null && editTextTitle.isShown()) {
            // Search
            return editTextTitle.getText().toString();
        } else if (textViewTitle.isShown()) {
            // Latest search
            return textViewTitle.getText().toString();
        } else {
            // Normal version
            return textViewMainTitle.getText().toString();
        }
    }

    /**
     * Whether to display a title layout.
     * 
     * @param titleLayoutVisible A flag.
     */
    public void setTitleLayoutVisible(boolean titleLayoutVisible) {
        // Turning the block on reruns the whole page layout at once, saving and restoring the main
        // and sub titles because updateTitleBarLayout clears both for pages 2, 77 and 100. Turning
        // it off records the flag and reruns the layout only if the fragment is added and resumed;
        // otherwise the next layout run picks it up. On page 2 in portrait, true shows the block,
        // zoom and left/right with the earlier titles kept.
        if (titleLayoutVisible) {
            this.titleLayoutVisible = titleLayoutVisible;
            String title = textViewMainTitle.getText().toString();
            String subTitle = textViewSubTitle.getText().toString();
            updateTitleBarLayout();
            textViewMainTitle.setText(title);
            textViewSubTitle.setText(subTitle);
        } else {
            this.titleLayoutVisible = titleLayoutVisible;
            if (isAdded() && isResumed()) {
                updateTitleBarLayout();
            }
        }
    }

    public void setLayoutTitleVisibility(int visibility) {
        // Hides or shows only the title block; the container is forced visible when showing but
        // left alone when hiding.
        if (layoutTitle != null) {
            layoutTitle.setVisibility(visibility);
        }

        if (layoutTitleContainer != null && visibility == View.VISIBLE) {
            layoutTitleContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Specific to edit text view. The title container is shown whenever the edit text is not visible.
     * 
     * @param visibility {@link android.view.View#VISIBLE}, {@link android.view.View#GONE},
     *            {@link android.view.View#INVISIBLE}.
     */
    public void setEditVisibility(int visibility) {
        // Keeps the search box and the title container mutually exclusive: VISIBLE for the box
        // hides the container, and GONE or INVISIBLE for the box shows it.
        if (editTextTitle != null) {
            editTextTitle.setVisibility(visibility);
        }

        if (layoutTitleContainer != null) {
            layoutTitleContainer.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public void setZoomVisibility(int visibility) {
        if (buttonZoom != null) {
            buttonZoom.setVisibility(visibility);
        }
    }

    public boolean isLandscape() {
        // Reads the current resource configuration, so it gives the orientation at call time and
        // needs the fragment attached.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Resets the title bar and sets it up for the page on top of the page stack.
     */
    public void updateTitleBarLayout() {

        // Reset left right buttons' icon and background, and hide them first.
        textViewTitle.setVisibility(View.GONE);
        // Rebuilds the bar from scratch: every optional control is first hidden and restyled to
        // theme defaults, then the case for the current page turns on what it needs. Nothing
        // carries over, so changes a page made through the setters are lost on the next call.
        layoutTitle.setVisibility(View.GONE);
        layoutQuoteChangeMkt.setVisibility(View.GONE);

        buttonShortcutLeft.setVisibility(View.GONE);
        buttonShortcutCenter.setVisibility(View.GONE);
        buttonShortcutRight.setVisibility(View.GONE);
        // Restores the theme backgrounds, text size and colours that single pages or taps change,
        // such as the larger left text on page 33 or the colour state list on page 3.
        buttonShortcutLeft.setBackgroundResource(ResourceIdSets.leftButtonBackgrounds[Util.themeIndex]);
        buttonShortcutRight.setBackgroundResource(ResourceIdSets.rightButtonBackgrounds[Util.themeIndex]);
        buttonShortcutLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_bar_button_text_size));
        buttonShortcutLeft.setTextColor(getResources().getColor(ResourceIdSets.buttonTextColors[Util.themeIndex]));
        buttonShortcutRight.setTextColor(getResources().getColor(ResourceIdSets.buttonTextColors[Util.themeIndex]));
        // Padding is reset on all three shortcut buttons, on the left and right sides only.
        buttonShortcutLeft.setPadding(Math.round(getResources().getDimension(R.dimen.title_bar_refresh_button_padding)), 0, Math.round(getResources().getDimension(R.dimen.title_bar_refresh_button_padding)), 0);
        buttonShortcutCenter.setPadding(Math.round(getResources().getDimension(R.dimen.title_bar_refresh_button_padding)), 0, Math.round(getResources().getDimension(R.dimen.title_bar_refresh_button_padding)), 0);
        buttonShortcutRight.setPadding(Math.round(getResources().getDimension(R.dimen.title_bar_refresh_button_padding)), 0, Math.round(getResources().getDimension(R.dimen.title_bar_refresh_button_padding)), 0);
        buttonShortcut.setVisibility(View.GONE);
        buttonFuture.setVisibility(View.GONE);
        buttonShare.setVisibility(View.GONE);
        buttonRefresh.setVisibility(View.GONE);
        if (buttonZoom != null) {
            buttonZoom.setVisibility(View.GONE);
        }
        buttonHelp.setVisibility(View.GONE);
        toggleTeletext.setVisibility(View.GONE);

        // The account label and CMS refresh are hidden here and shown again only by the CMS page
        // cases.
        textViewCmsAccount.setVisibility(View.GONE);
        buttonCmsRefresh.setVisibility(View.GONE);

        // Default strip by screen width; some page cases below switch handsets to the wide row.
        if (MainActivity.isWideScreen) {
            // Tablet.
            layoutIndicesBarPlus.setVisibility(View.VISIBLE);
            layoutIndicesBar.setVisibility(View.GONE);
        } else {
            // Handset.
            layoutIndicesBarPlus.setVisibility(View.GONE);
            layoutIndicesBar.setVisibility(View.VISIBLE);
        }

        buttonShortcut2.setVisibility(View.GONE);

        if (textViewDesc != null) {
            textViewDesc.setVisibility(View.GONE);
        }

        if (textViewNewsIndicator != null) {
            newsIndicatorLayout.setVisibility(View.INVISIBLE);
        }

        // Re-enables all three shortcuts, undoing the disabled state that onClick gives the tapped
        // button in the selection groups.
        buttonShortcutLeft.setEnabled(true);
        buttonShortcutCenter.setEnabled(true);
        buttonShortcutRight.setEnabled(true);

        // The search box is restyled and hidden on every page; showing it is left to
        // setEditVisibility.
        if (editTextTitle != null) {
            editTextTitle.setBackgroundResource(ResourceIdSets.editTextBackgrounds[Util.themeIndex]);
            editTextTitle.setVisibility(View.GONE);
        }

        // Set back button
        MainActivity mainActivity = (MainActivity) getActivity();
        // Index 0 of page_stack is treated as the current page, and the list must hold at least
        // one id, since get(0) is read unchecked. Back is enabled only when the list has more than
        // one entry.
        ArrayList<Integer> v = mainActivity.getAppSettings().getIntegerArrayListExtra("page_stack");

        if (v.size() > 1) {
            buttonBack.setEnabled(true);
        } else {
            buttonBack.setEnabled(false);
        }

        int pageId = v.get(0).intValue();
        Intent account;
        Intent member;

        // Page ids not listed keep the reset state from above: no title, no shortcuts and the
        // default strip.
        switch (pageId) {
            // Page 53 shows only the two-line block with whatever text it already holds.
            case 53:
                layoutTitle.setVisibility(View.VISIBLE);
                break;
            // Page 54 sets the settings title and hides the handset strip, leaving the wide row as
            // the reset left it.
            case 54:
                textViewTitle.setText(R.string.menu_title_setting);
                textViewTitle.setVisibility(View.VISIBLE);
                layoutIndicesBar.setVisibility(View.GONE);
                break;
            // Pages 0 and 84 differ by access. Without full access, page 84 only gets its title,
            // and page 0 sets refresh from the session: no session or access_level 0 shows it,
            // access_level 1 hides it, and any other level leaves it hidden from the reset. With
            // full access refresh stays hidden and the teletext toggle is shown unchecked. Both
            // paths show the wide row and the info and news buttons.
            case 0:
            case 84:
                if (!mainActivity.hasFullAccess()) {
                    if (pageId == 84) {
                        textViewTitle.setText(R.string.page_title_hk_basic_quote);
                    } else if (pageId == 0) {
                        member = ((MainActivity) getActivity()).getUserSession();
                        if (member == null) {
                            textViewTitle.setText(R.string.page_title_hk_detailed_quote);
                            buttonRefresh.setVisibility(View.VISIBLE);
                        } else if (member.getIntExtra("access_level", 0) == 1) {
                            textViewTitle.setText(R.string.page_title_hk_detailed_quote);
                            buttonRefresh.setVisibility(View.GONE);
                        } else if (member.getIntExtra("access_level", 0) == 0) {
                            textViewTitle.setText(R.string.page_title_hk_detailed_quote);
                            buttonRefresh.setVisibility(View.VISIBLE);
                        }
                    }
                    layoutIndicesBar.setVisibility(View.GONE);
                    layoutIndicesBarPlus.setVisibility(View.VISIBLE);
                    textViewTitle.setVisibility(View.VISIBLE);
                    toggleTeletext.setVisibility(View.GONE);
                } else {
                    textViewTitle.setVisibility(View.VISIBLE);
                    layoutIndicesBar.setVisibility(View.GONE);
                    layoutIndicesBarPlus.setVisibility(View.VISIBLE);
                    buttonRefresh.setVisibility(View.GONE);
                    toggleTeletext.setChecked(false);
                    toggleTeletext.setVisibility(View.VISIBLE);
                }

                buttonShortcutLeft.setText(R.string.info);
                buttonShortcutRight.setText(R.string.news);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                break;
            // Quote
            case 1:
                // Page 1: left and right read edit and data. The single shortcut gets done but
                // stays hidden until a left-button tap swaps it in. Zoom and left/right appear
                // only in portrait, and the market switch marks its left button.
                textViewTitle.setText(R.string.page_title_hk_latest_search);
                textViewTitle.setVisibility(View.VISIBLE);
                // Left right buttons
                buttonShortcutLeft.setText(R.string.edit);
                buttonShortcutRight.setText(R.string.title_bar_data);
                buttonShortcut.setText(R.string.done);

                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }

                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                
                // Show the quote change market feature
                layoutQuoteChangeMkt.setVisibility(View.VISIBLE);
                buttonQuoteChangeMktLeft.setSelected(true);
                buttonQuoteChangeMktCenter.setSelected(false);
                buttonQuoteChangeMktRight.setSelected(false);
                break;
            // Pages 2, 77 and 100 share one layout. Titles are cleared, and the title block, zoom
            // and left/right follow titleLayoutVisible, the last two only in portrait. The market
            // switch selects the button that matches the page: 2 left, 77 centre, 100 right.
            case 2:
            case 77:
            case 100:
                textViewMainTitle.setText("");
                textViewSubTitle.setText("");
                layoutTitle.setVisibility(titleLayoutVisible ? View.VISIBLE : View.GONE);
                buttonShortcutLeft.setText(R.string.edit);
                buttonShortcutRight.setText(R.string.title_bar_data);

                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(titleLayoutVisible ? View.VISIBLE : View.GONE);
                    }

                    buttonShortcutLeft.setVisibility(titleLayoutVisible ? View.VISIBLE : View.GONE);
                    buttonShortcutRight.setVisibility(titleLayoutVisible ? View.VISIBLE : View.GONE);
                }
                
                // Show the quote change market
                layoutQuoteChangeMkt.setVisibility(View.VISIBLE);
                buttonQuoteChangeMktLeft.setSelected(pageId == 2);
                buttonQuoteChangeMktCenter.setSelected(pageId == 77);
                buttonQuoteChangeMktRight.setSelected(pageId == 100);
                break;
            // Forex
            case 3:
                // Page 3 gives left and right a colour state list, so their colour can follow the
                // enabled state that onClick toggles between them.
                textViewTitle.setText(R.string.page_title_forex);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setTextColor(getResources().getColorStateList(ResourceIdSets.buttonTextColorLists[Util.themeIndex]));
                buttonShortcutRight.setTextColor(getResources().getColorStateList(ResourceIdSets.buttonTextColorLists[Util.themeIndex]));
                buttonShortcutLeft.setText(R.string.against_usd);
                buttonShortcutRight.setText(R.string.against_hkd);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                break;
            // Commodities
            case 4:
                textViewTitle.setText(R.string.page_title_commodities);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            // Page 5 shows the shortcut with the news_title_china_news label and hides refresh;
            // page 81 below does the same with the hk label.
            case 5:
                textViewTitle.setText(R.string.page_title_news);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.news_title_china_news);
                buttonRefresh.setVisibility(View.GONE);
                break;
            case 6:
                textViewTitle.setText(R.string.page_title_news);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.VISIBLE);
                break;
            // Chart
            case 8:
            // Chart pages 8 and 70 show the three indicator buttons and share, and only the title
            // differs; pages 64, 65 and 75 repeat this pattern.
            case 70:
                textViewTitle.setText(pageId == 8 ? R.string.page_title_stock_chart : R.string.page_title_stock_chart_us);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.stock_chart_sma);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.stock_chart_ema);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.stock_chart_bb);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                buttonShare.setVisibility(View.VISIBLE);
                break;
            // Pages 9, 10, 11, 12, 16, 17, 25, 26, 78, 80, 87, 106 and 107 follow one pattern: the
            // title block, a category-style left label, data on the right, and zoom plus
            // left/right only in portrait.
            case 9:
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_category);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 10:
                textViewMainTitle.setText(R.string.page_title_index_constituents);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_indices);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 11:
                textViewMainTitle.setText(R.string.page_title_industry_constituents);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_industry);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 12:
                textViewMainTitle.setText(R.string.page_title_etfs);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_etfs);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 13:
                textViewTitle.setText(R.string.page_title_ah);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.GONE);
                break;
            case 14:
                textViewTitle.setText(R.string.page_title_adr);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 15:
                textViewTitle.setText(R.string.page_title_us_quote);
                buttonRefresh.setVisibility(mainActivity.getUserSession() == null
                        || mainActivity.getUserSession().getIntExtra("access_level_us", 0) == 0 ? View.VISIBLE : View.GONE);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 16:
                layoutTitle.setVisibility(View.VISIBLE);
                textViewMainTitle.setText(R.string.page_title_related_warrants);
                buttonShortcutLeft.setText(R.string.title_bar_type);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 17:
                layoutTitle.setVisibility(View.VISIBLE);
                textViewMainTitle.setText(R.string.page_title_related_cbbcs);
                buttonShortcutLeft.setText(R.string.title_bar_type);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 18:
                textViewTitle.setText(R.string.add_stock);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.done);
                buttonShortcut.setVisibility(View.VISIBLE);
                break;
            // Page 19 uses the single shortcut instead of left/right, also shown only in portrait.
            case 19:
                textViewMainTitle.setText(R.string.page_title_indices);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.title_bar_other_indices);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcut.setVisibility(View.VISIBLE);
                }
                break;
            case 20:
                textViewTitle.setText(R.string.page_title_corporate_events);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 21:
                textViewTitle.setText(R.string.page_title_dividend_history);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            // Page 22 sets left and right labels but leaves them hidden. Its sub title starts at
            // the first entry of basic_fundamental_option, and the single shortcut is shown; page
            // 82 does the same.
            case 22:
                layoutTitle.setVisibility(View.VISIBLE);
                textViewMainTitle.setText(R.string.page_title_basic_fundamentals);
                textViewSubTitle.setText(getResources().getStringArray(R.array.basic_fundamental_option)[0]);
                buttonShortcut.setText(R.string.title_bar_option);
                buttonShortcut.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_option);
                buttonShortcutRight.setText(R.string.title_bar_data);
                break;
            case 23:
                textViewMainTitle.setText(R.string.page_title_market_calendars);
                // The sub title is the current calendar year from the device clock, read on each
                // layout run; page 29 does the same.
                textViewSubTitle.setText(getString(R.string.title_bar_sub_title_year, Calendar.getInstance().get(Calendar.YEAR)));
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_year);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.title_bar_month);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.title_bar_event);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                break;
            case 24:
                layoutTitle.setVisibility(View.VISIBLE);
                textViewMainTitle.setText(R.string.page_title_investment_advice);
                textViewSubTitle.setText(R.string.investment_advice_bullish_signal);
                buttonShortcutLeft.setText(R.string.investment_advice_bullish);
                buttonShortcutRight.setText(R.string.investment_advice_bearish);
                if (!isLandscape()) {
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 25:
                textViewMainTitle.setText(R.string.page_title_break_52_week);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_high_low);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 26:
                textViewMainTitle.setText(R.string.page_title_industry_top_20);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_industry);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 27:
                textViewTitle.setText(R.string.page_title_current_ipos);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 28:
                textViewTitle.setText(R.string.page_title_upcoming_ipo);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 29:
                textViewMainTitle.setText(R.string.page_title_ipo_calendar);
                textViewSubTitle.setText(getString(R.string.title_bar_sub_title_year, Calendar.getInstance().get(Calendar.YEAR)));
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_year);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.title_bar_month);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.title_bar_event);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                break;
            case 30:
                textViewTitle.setText(R.string.page_title_listed_ipo);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 31:
                textViewTitle.setText(R.string.page_title_sponsor_perform);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 32:
                textViewTitle.setText(R.string.page_title_trade);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 33:
                textViewTitle.setText(R.string.page_title_news_content);
                textViewTitle.setVisibility(View.VISIBLE);
                // Page 33 shows T+ on the left in the large text size and T- on the right; page 36
                // swaps them and keeps the normal size.
                buttonShortcutLeft.setText("T+");
                buttonShortcutLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_bar_button_text_size_large));
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText("T-");
                buttonShortcutRight.setVisibility(View.VISIBLE);
                buttonShare.setVisibility(View.GONE);
                break;
            case 34:
                textViewTitle.setText(R.string.page_title_financial_special);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.VISIBLE);
                break;
            case 35:
                textViewTitle.setText(R.string.page_title_financial_people);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.VISIBLE);
                break;
            case 36:
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText("T-");
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText("T+");
                buttonShortcutRight.setVisibility(View.VISIBLE);
                buttonShare.setVisibility(View.GONE);
                break;
            case 37:
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.page_title_hk_quote);
                buttonShortcut.setVisibility(View.VISIBLE);
                buttonRefresh.setVisibility(View.VISIBLE);
                break;
            case 38:
                textViewTitle.setText(R.string.page_title_short_sell);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 39:
                textViewTitle.setText(R.string.page_title_usdi);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 40:
                // Pages 23, 29, 40 and 49 share the year, month and event buttons and differ only
                // in title and sub title.
                textViewMainTitle.setText(R.string.page_title_market_calendars);
                textViewSubTitle.setText(R.string.title_bar_month);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_year);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.title_bar_month);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.title_bar_event);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                break;
            // Portfolio anywhere
            case 42:
                // Pages 42 and 43 show their shortcut only in portrait, while 45 and 46 show it in
                // both orientations.
                textViewTitle.setText(R.string.page_title_portfolio_anywhere);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.edit);
                if (!isLandscape()) {
                    buttonShortcut.setVisibility(View.VISIBLE);
                }
                break;
            case 43:
                textViewTitle.setText(R.string.page_title_portfolio_anywhere_add_portfolio);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.portfolio_done);
                if (!isLandscape()) {
                    buttonShortcut.setVisibility(View.VISIBLE);
                }
                break;
            case 44:
                textViewTitle.setText(R.string.page_title_portfolio_anywhere_add_stock);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 45:
                textViewTitle.setText(R.string.page_title_portfolio_anywhere_details);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.edit);
                buttonShortcut.setVisibility(View.VISIBLE);
                break;
            case 46:
                textViewTitle.setText(R.string.page_title_portfolio_anywhere_edit_portfolio);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.portfolio_done);
                buttonShortcut.setVisibility(View.VISIBLE);
                break;
            case 47:
                textViewTitle.setText(R.string.page_title_portfolio_anywhere_edit_stock);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 49:
                textViewMainTitle.setText(R.string.page_title_market_calendars);
                textViewSubTitle.setText(R.string.title_bar_event);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_year);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.title_bar_month);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.title_bar_event);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                break;
            case 57:
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            // Page 60 matches the full-access path of page 0: wide row and teletext toggle shown
            // unchecked.
            case 60:
                textViewTitle.setText(R.string.page_title_hk_quote);
                textViewTitle.setVisibility(View.VISIBLE);
                layoutIndicesBar.setVisibility(View.GONE);
                layoutIndicesBarPlus.setVisibility(View.VISIBLE);
                textViewTitle.setVisibility(View.VISIBLE);
                toggleTeletext.setChecked(false);
                toggleTeletext.setVisibility(View.VISIBLE);
                break;
            case 62:
                textViewTitle.setText(R.string.page_title_home);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            // Future
            case 63:
                // Future-level users get the wide row on page 63; others keep the default strip.
                if (((MainActivity) getActivity()).isFutureLevel()) {
                    layoutIndicesBar.setVisibility(View.GONE);
                    layoutIndicesBarPlus.setVisibility(View.VISIBLE);
                }
                textViewMainTitle.setText(R.string.page_title_future_quote);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonFuture.setText(R.string.title_bar_select_futures);
                buttonFuture.setVisibility(View.VISIBLE);
                break;
            case 64:
                textViewTitle.setText(R.string.page_title_future_chart);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.stock_chart_sma);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.stock_chart_ema);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.stock_chart_bb);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                buttonShare.setVisibility(View.VISIBLE);
                break;
            // Forex - Chart
            case 65:
                textViewTitle.setText(R.string.page_title_forex_chart);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.stock_chart_sma);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.stock_chart_ema);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.stock_chart_bb);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                buttonShare.setVisibility(View.VISIBLE);
                break;
            // Page 66 uses the two-line block and the future button for future-level users and the
            // single-line title for others; refresh is hidden in both.
            case 66:
                if (((MainActivity) getActivity()).isFutureLevel()) {
                    layoutIndicesBar.setVisibility(View.GONE);
                    layoutIndicesBarPlus.setVisibility(View.VISIBLE);
                    buttonRefresh.setVisibility(View.GONE);
                    textViewMainTitle.setText(R.string.page_title_streaming_future_quote);
                    layoutTitle.setVisibility(View.VISIBLE);
                    buttonFuture.setText(R.string.title_bar_option);
                    buttonFuture.setVisibility(View.VISIBLE);
                } else {
                    buttonRefresh.setVisibility(View.GONE);
                    textViewTitle.setText(R.string.page_title_streaming_future_quote);
                    textViewTitle.setVisibility(View.VISIBLE);
                }
                break;
            case 67:
                textViewTitle.setText(R.string.page_title_future_latest_search);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.edit);
                buttonShortcut.setVisibility(View.VISIBLE);
                break;
            case 68:
                textViewTitle.setText(R.string.page_title_commentary);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            // Page 69 sets labels for left, right and the shortcut but keeps all three hidden.
            case 69:
                textViewTitle.setText(R.string.page_title_commentary_content);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText("T+");
                buttonShortcutLeft.setVisibility(View.GONE);
                buttonShortcutRight.setText("T-");
                buttonShortcutRight.setVisibility(View.GONE);
                buttonShortcut.setText(R.string.setting_disclaimer);
                buttonShortcut.setVisibility(View.GONE);
                buttonShare.setVisibility(View.GONE);
                break;
            case 71:
                textViewTitle.setText("");
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 72:
            case 73:
                if (pageId == 72) {
                    textViewTitle.setText(R.string.page_title_a_share_basic_quote);
                } else if (pageId == 73) {
                    textViewTitle.setText(R.string.page_title_a_share_detailed_quote);
                    buttonRefresh.setVisibility(View.VISIBLE);
                }

                // For pages 72 and 73, refresh ends up shown only when the user lacks hasShAccess.
                buttonRefresh.setVisibility(!mainActivity.hasShAccess() ? View.VISIBLE : View.GONE);

                textViewTitle.setVisibility(View.VISIBLE);
                toggleTeletext.setVisibility(View.GONE);
                toggleTeletext.setChecked(false);
                // Left right buttons
                buttonShortcutLeft.setText(R.string.info);
                buttonShortcutRight.setText(R.string.news);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                break;
            case 75:
                textViewTitle.setText(R.string.page_title_a_share_chart);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.stock_chart_sma);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.stock_chart_ema);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.stock_chart_bb);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                buttonShare.setVisibility(View.VISIBLE);
                break;
            // Quote - A share
            case 76:
                // Page 76 is the centre member of the market switch group 1, 76, 112.
                textViewTitle.setText(R.string.page_title_a_share_latest_search);
                textViewTitle.setVisibility(View.VISIBLE);

                // Left right buttons
                buttonShortcutLeft.setText(R.string.edit);
                buttonShortcutRight.setText(R.string.title_bar_data);
                buttonShortcut.setText(R.string.done);

                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }

                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                
                // Show the quote change market
                layoutQuoteChangeMkt.setVisibility(View.VISIBLE);
                buttonQuoteChangeMktLeft.setSelected(false);
                buttonQuoteChangeMktCenter.setSelected(true);
                buttonQuoteChangeMktRight.setSelected(false);
                break;
            case 78:
                textViewMainTitle.setText(R.string.top20_a_share_title);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_category);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 79:
                textViewTitle.setText(R.string.page_title_a_share_indices);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 80:
                textViewMainTitle.setText(R.string.page_title_a_share_index_constituents);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_indices);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 81:
                textViewTitle.setText(R.string.page_title_sh_hk_stock_connect_news);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcut.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.news_title_hk_news);
                buttonRefresh.setVisibility(View.GONE);
                break;
            case 82:
                layoutTitle.setVisibility(View.VISIBLE);
                textViewMainTitle.setText(R.string.page_title_a_share_basic_fundamentals);
                textViewSubTitle.setText(getResources().getStringArray(R.array.basic_fundamental_option)[0]);
                buttonShortcut.setText(R.string.title_bar_option);
                buttonShortcut.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_option);
                buttonShortcutRight.setText(R.string.title_bar_data);
                break;
            case 83:
                layoutTitle.setVisibility(View.VISIBLE);
                textViewMainTitle.setText(R.string.main_menu_header_sh_hk_stock);
                textViewSubTitle.setText(R.string.page_title_tradable_a_share);
                buttonShortcutLeft.setText(R.string.sh_hk_a_share);
                buttonShortcutRight.setText(R.string.sh_hk_hk_share);
                if (!isLandscape()) {
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            // Pages 85, 89 and 103 share the three share-type buttons; onClick later gives the
            // tapped one the selected colour and disables it.
            case 85:
            case 89:
            case 103:
                textViewTitle.setText(R.string.sh_hk_trading_quota);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.sh_hk_sb_share);
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutCenter.setText(R.string.sh_hk_nb_share);
                buttonShortcutCenter.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.sz_hk_sz_share);
                buttonShortcutRight.setVisibility(View.VISIBLE);
                break;
            case 86:
                layoutTitle.setVisibility(View.VISIBLE);
                textViewMainTitle.setText(R.string.main_menu_header_sh_hk_stock);
                textViewSubTitle.setText(R.string.page_title_tradable_h_share);
                buttonShortcutLeft.setText(R.string.sh_hk_a_share);
                buttonShortcutRight.setText(R.string.sh_hk_hk_share);
                if (!isLandscape()) {
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 87:
                textViewMainTitle.setText(R.string.top20_h_share_title);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_category);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 88:
                textViewTitle.setText(R.string.page_title_southbound_introduction);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 90:
                textViewTitle.setText(R.string.page_title_northbound_introduction);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 92:
                textViewTitle.setText(R.string.page_title_a_share_dividend_history);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 93:
                textViewTitle.setText(R.string.page_title_currency_converter);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 94:
                // Page 94 hides the handset strip, leaving the wide row as the reset left it.
                textViewTitle.setText(R.string.page_title_hkd_quote);
                textViewTitle.setVisibility(View.VISIBLE);
                layoutIndicesBar.setVisibility(View.GONE);
                break;
            case 95:
                // Page 95 shows the add shortcut and keeps the second shortcut hidden.
                textViewTitle.setText(R.string.page_title_price_alert);
                textViewTitle.setVisibility(View.VISIBLE);
                layoutIndicesBar.setVisibility(View.GONE);
                buttonShortcut.setVisibility(View.VISIBLE);
                buttonShortcut.setText(R.string.price_alert_add);
                buttonShortcut2.setVisibility(View.GONE);
                break;
            case 98:
                textViewTitle.setText(R.string.page_title_result_announcement);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            // Pages 57 and 104 show the single-line title with whatever text it already holds.
            case 104:
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 105:
                textViewTitle.setText(R.string.page_title_research);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 106:
            case 107:
                textViewMainTitle.setText(R.string.top20_szhk_share_title);
                layoutTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_category);
                buttonShortcutRight.setText(R.string.title_bar_data);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                break;
            case 108:
            case 109:
                textViewTitle.setText(R.string.page_title_china_quote);
                textViewTitle.setVisibility(View.VISIBLE);
                // Refresh is hidden only when a session exists with an access_level other than 0.
                member = ((MainActivity) getActivity()).getUserSession();
                if (member != null && member.getIntExtra("access_level", 0) != 0) {
                    buttonRefresh.setVisibility(View.GONE);
                } else {
                    buttonRefresh.setVisibility(View.VISIBLE);
                }
                break;
            case 111:
                textViewTitle.setText(getString(R.string.menu_title_contact_us));
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 112:
                textViewTitle.setText(R.string.page_title_us_latest_search);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.edit);
                buttonShortcutRight.setText(R.string.title_bar_data);
                buttonShortcut.setText(R.string.done);
                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }
                layoutQuoteChangeMkt.setVisibility(View.VISIBLE);
                buttonQuoteChangeMktLeft.setSelected(false);
                buttonQuoteChangeMktCenter.setSelected(false);
                buttonQuoteChangeMktRight.setSelected(true);
                break;
            case 113:
                // Page 113 shows only the right done button, with no zoom and no market switch;
                // page 114 adds the left add button.
                textViewTitle.setText(R.string.page_title_cms_new_watchlist);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutRight.setText(R.string.done);
                if (buttonZoom != null) {
                    buttonZoom.setVisibility(View.GONE);
                }
                buttonShortcutLeft.setVisibility(View.GONE);
                buttonShortcutRight.setVisibility(View.VISIBLE);

                // Not show the quote change market
                layoutQuoteChangeMkt.setVisibility(View.GONE);
                break;
            case 114:
                textViewTitle.setText(R.string.page_title_cms_new_watchlist_my_portfolio);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.title_bar_add);
                buttonShortcutRight.setText(R.string.done);
                if (buttonZoom != null) {
                    buttonZoom.setVisibility(View.GONE);
                }
                buttonShortcutLeft.setVisibility(View.VISIBLE);
                buttonShortcutRight.setVisibility(View.VISIBLE);

                // Not show the quote change market
                layoutQuoteChangeMkt.setVisibility(View.GONE);
                break;
            case 115:
            case 116:
                // Page 116 gets the my-watchlist title and 115 the latest-search title.
                textViewTitle.setText(pageId == 116 ? R.string.page_title_cms_new_my_watchlist
                        : pageId == 115 ? R.string.page_title_cms_new_latest_search : 0);
                textViewTitle.setVisibility(View.VISIBLE);
                buttonShortcutLeft.setText(R.string.edit);
                buttonShortcutRight.setText(R.string.title_bar_data);

                if (!isLandscape()) {
                    if (buttonZoom != null) {
                        buttonZoom.setVisibility(View.VISIBLE);
                    }
                    buttonShortcutLeft.setVisibility(View.VISIBLE);
                    buttonShortcutRight.setVisibility(View.VISIBLE);
                }

                // Not show the quote change market
                layoutQuoteChangeMkt.setVisibility(View.GONE);
                break;
            case 117:
                textViewTitle.setText(getString(R.string.menu_title_message_center));
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 118:
                textViewTitle.setText(R.string.menu_title_upcoming_eipos_v2);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 120:
                textViewTitle.setText(getString(R.string.menu_title_customer_service));
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 131:
                textViewTitle.setText(getString(R.string.menu_title_cancel_account));
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            // CMS
            case 501:
                // CMS pages show the account label, filled from the string "aa0" of the settings
                // parcelable "aa01", or emptied when no such entry is stored. Pages 501, 507 and
                // 517 also show the CMS refresh button.
                textViewTitle.setText(R.string.page_title_order_status);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    // The stored value is cast to PlainIntentE, so a parcelable of another type
                    // under "aa01" would throw ClassCastException.
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                if (buttonCmsRefresh != null) {
                    buttonCmsRefresh.setVisibility(View.VISIBLE);
                }
                break;
            case 502:
                textViewTitle.setText(R.string.page_title_order_details);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 503:
                textViewTitle.setText(R.string.page_title_place_order);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 505:
                textViewTitle.setText(R.string.page_title_account_info);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 507:
                textViewTitle.setText(R.string.page_title_order_history);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                if (buttonCmsRefresh != null) {
                    buttonCmsRefresh.setVisibility(View.VISIBLE);
                }
                break;
            case 508:
                textViewTitle.setText(R.string.page_title_personal_info);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 509:
                // Pages 509, 510, 514, 515, 518, 519 and 520 show only their title, without the
                // account label.
                textViewTitle.setText(R.string.page_title_upcoming_ipo_cms);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 510:
                textViewTitle.setText(R.string.page_title_e_ipo);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 511:
                textViewTitle.setText(R.string.page_title_e_statement);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 514:
                textViewTitle.setText(R.string.page_title_cash_in_out);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 515:
                textViewTitle.setText(R.string.page_title_deposit);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 516:
                textViewTitle.setText(R.string.page_title_cms_portfolio);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 517:
                textViewTitle.setText(R.string.page_title_cms_ipo_history_ipo_app_history);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                if (buttonCmsRefresh != null) {
                    buttonCmsRefresh.setVisibility(View.VISIBLE);
                }
                break;
            case 518:
                textViewTitle.setText(R.string.page_title_cms_ipo_history_ipo_history_details);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 519:
                textViewTitle.setText(R.string.page_title_withdrawal);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 520:
                textViewTitle.setText(R.string.page_title_stock_flow);
                textViewTitle.setVisibility(View.VISIBLE);
                break;
            case 522:
                textViewTitle.setText(R.string.page_title_fund_in_out);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 523:
                textViewTitle.setText(R.string.page_title_edda);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 524:
                textViewTitle.setText(R.string.page_title_grey_market);
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            case 525:
                textViewTitle.setText(getString(R.string.menu_title_crpq));
                textViewTitle.setVisibility(View.VISIBLE);
                if (textViewCmsAccount != null) {
                    textViewCmsAccount.setVisibility(View.VISIBLE);
                    account = (PlainIntentE) settingsStore.getParcelableExtra("aa01");
                    if (account != null) {
                        textViewCmsAccount.setText(account.getStringExtra("aa0"));
                    } else {
                        textViewCmsAccount.setText("");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both left and right buttons are visible and the refresh button is visible too. The shortcut
     * button is gone.
     */
    public void showRightAndLeftButtons() {
        // Shows left and right and hides the single shortcut. Refresh is shown only for users
        // without full access and otherwise keeps its current state.
        buttonShortcutLeft.setVisibility(View.VISIBLE);
        buttonShortcutRight.setVisibility(View.VISIBLE);

        if (!((MainActivity) getActivity()).hasFullAccess()) {
            buttonRefresh.setVisibility(View.VISIBLE);
        }

        buttonShortcut.setVisibility(View.GONE);
    }

    @Override
    public void startAutoRefresh() {
        // Start auto refresh.
        refreshHandler.removeCallbacks(refreshRunnable);
        // Posts the first run at once, then refreshRunnable repeats every 10 s; removing first
        // keeps repeated calls from stacking several loops.
        refreshHandler.post(refreshRunnable);
    }

    @Override
    public void stopAutoRefresh() {
        // Stop auto refresh.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Hides the soft keyboard if it is showing.
     */
    public void hideKeyboard() {
        // Acts only when Util reports an active soft keyboard.
        if (Util.isKeyboardActive(getActivity())) {
            Util.hideKeyboard(getActivity(), editTextTitle);
        }
    }

    /**
     * TC Indices bar fetch method.
     */
    public void refreshQuotes() {
        // The label follows realtimeQuote, which onPreCreateView set.
        textViewIndicesRequestMethod.setText(getString(realtimeQuote ? R.string.indices_bar_realtime : R.string.indices_bar_delay));

        // Two requests per run: the code list from createRequest(1) and the index list from
        // createRequest(2). Both are marked quality 0 for full access and 2 otherwise, so
        // canRequest's extra quality-3 condition lets them through. Their replies come back into
        // onResponse with high parts 396 and 184.
        PairedFlagIntent indicesRequest = createRequest(1);
        indicesRequest.putExtra("quality", ((MainActivity) getActivity()).hasFullAccess() ? 0 : 2);
        ((MainActivity) getActivity()).sendRequest(indicesRequest, this);

        PairedFlagIntent futuresRequest = createRequest(2);
        futuresRequest.putExtra("quality", !((MainActivity) getActivity()).hasFullAccess() ? 2 : 0);
        ((MainActivity) getActivity()).sendRequest(futuresRequest, this);
    }

    @Override
    public void onClick(View v) {

        // Debounce: while clickLocked is set, every tap is dropped. Only zoom, the market switch,
        // the shortcut on pages 2 and 77 and the second shortcut set the lock, but each accepted
        // tap restarts the 800 ms unlock timer. For example, a zoom tap at 0 ms locks the bar, a
        // second tap at 500 ms is ignored, and the lock clears at 800 ms.
        if (clickLocked) {
            return;
        }

        clickHandler.removeCallbacks(unlockClickRunnable);
        clickHandler.postDelayed(unlockClickRunnable, 800);

        MainActivity activity = (MainActivity) getActivity();

        ArrayList<Integer> stack;
        int lastRequestId;
        // The current page id is index 0 of page_stack, read on each tap.
        stack = activity.getAppSettings().getIntegerArrayListExtra("page_stack");

        lastRequestId = stack.get(0);

        switch (v.getId()) {
            // Back, the title block and the single-line title all go back. The event differs for
            // quote pages 0, 84, 72 and 73, chart pages 8, 64, 70 and 75, page 39, and everything
            // else.
            case R.id.button_back:
            case R.id.layout_title:
            case R.id.text_view_title:
                if (lastRequestId == 0 || lastRequestId == 84 || lastRequestId == 72 || lastRequestId == 73) {
                    activity.dispatchEvent(33);
                } else if (lastRequestId == 8 || lastRequestId == 64 || lastRequestId == 70 || lastRequestId == 75) {
                    activity.dispatchEvent(32);
                } else if (lastRequestId == 39) {
                    activity.dispatchEvent(23);
                } else {
                    activity.dispatchEvent(22);
                }
                break;
            // Refresh
            case R.id.button_cms_refresh:
            // Both refresh buttons raise the same event 1.
            case R.id.button_refresh:
                activity.dispatchEvent(1);
                break;
            case R.id.button_future:
                // Forwarded to fragments only on page 63.
                if (lastRequestId == 63) {
                    activity.dispatchToFragments(42, v);
                }
                break;
            // Help
            case R.id.button_help:
                activity.dispatchEvent(41);
                break;
            // Teletext style
            case R.id.button_teletext_submenu:
                // The teletext toggle acts only on pages 0 and 60.
                if (lastRequestId == 0 || lastRequestId == 60) {
                    activity.dispatchEvent(31);
                }
                break;
            // Zoom
            case R.id.button_zoom:
                // Zoom locks the bar for 800 ms. On every page except 0, 84, 72 and 73 it flips
                // and saves the zoom flag and swaps the icon. Event 54 is raised on all pages,
                // those four included.
                clickLocked = true;

                if (lastRequestId != 0 && lastRequestId != 84 && lastRequestId != 72 && lastRequestId != 73) {
                    boolean zoomLevel = settingsStore.getBooleanExtra("zoom", false);
                    settingsStore.putExtra("zoom", !zoomLevel);
                    AppSettingsStore.saveZoom(getActivity(), settingsStore);

                    if (buttonZoom != null) {
                        if (settingsStore.getBooleanExtra("zoom", false)) {
                            buttonZoom.setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    getResources().getDrawable(ResourceIdSets.zoomOnIcons[Util.themeIndex]),
                                    null,
                                    null);
                        } else {
                            buttonZoom.setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    getResources().getDrawable(ResourceIdSets.zoomOffIcons[Util.themeIndex]),
                                    null,
                                    null);
                        }
                    }
                }

                activity.dispatchEvent(54);
                break;
            // TC Indices disclaimer.
            case R.id.text_view_indices_bar_disclaimer:
                activity.showDisclaimer();
                break;
            case R.id.view_flipper_indices:
                // A saved value of -1 means auto flipping. A tap while flipping pauses: the loop
                // stops and the tag of the panel on screen (3, 5 or 4) is saved, so the same panel
                // comes back after onResume. A tap while paused advances one panel with
                // wrap-around, re-attaches the slide animations and restarts the 3 s loop with -1
                // saved. With three panels and child 2 on screen, the next index 3 equals the
                // child count and wraps to 0.
                if (settingsStore.getIntExtra("indices_auto_flip", -1) == -1) {
                    // Flip is on: show the play icon and save the displayed index
                    buttonIndicesPlayPause.setBackgroundResource(ResourceIdSets.playIcons[Util.themeIndex]);
                    autoFlipRunning = false;
                    flipHandler.removeCallbacks(flipRunnable);
                    // getTag is cast to Integer, matching the Integer tags set in initViews.
                    settingsStore.putExtra("indices_auto_flip", (Integer) indicesFlipper.getChildAt(indicesFlipper.getDisplayedChild()).getTag());
                    AppSettingsStore.saveIndicesAutoFlip(getActivity(), settingsStore);
                } else {

                    // Flip is off: show the pause icon and flip to the next item
                    buttonIndicesPlayPause.setBackgroundResource(ResourceIdSets.pauseIcons[Util.themeIndex]);
                    int i = indicesFlipper.getDisplayedChild();
                    i++;

                    if (i == indicesFlipper.getChildCount()) {
                        i = 0;
                    }

                    indicesFlipper.setDisplayedChild(i);

                    // Set the anim for the flipper
                    indicesFlipper.setInAnimation(slideInAnim);
                    indicesFlipper.setOutAnimation(slideOutAnim);

                    // Turn on auto flipping
                    autoFlipRunning = true;
                    // autoFlipRunning is already true when this posts, which flipRunnable requires
                    // when it fires.
                    flipHandler.postDelayed(flipRunnable, 3000);
                    settingsStore.putExtra("indices_auto_flip", -1);

                    AppSettingsStore.saveIndicesAutoFlip(getActivity(), settingsStore);
                }
                break;
            case R.id.button_quote_change_mkt_center:
                // The market switch has two groups. On pages 1, 76 and 112 the chosen page is
                // stored as last_access_page before it opens; on pages 2, 77 and 100 it only
                // opens. Each branch sets the lock, so a quick second tap within 800 ms is
                // ignored, and on other pages the tap does nothing.
                if (lastRequestId == 1 || lastRequestId == 76 || lastRequestId == 112) {
                    clickLocked = true;
                    settingsStore.putExtra("last_access_page", 76);
                    activity.openPage(76);
                } else if (lastRequestId == 2 || lastRequestId == 77 || lastRequestId == 100) {
                    clickLocked = true;
                    activity.openPage(77);
                }
                break;
            case R.id.button_quote_change_mkt_left:
                // Left opens page 1 or 2, with the same storage rule as the centre button.
                if (lastRequestId == 1 || lastRequestId == 76 || lastRequestId == 112) {
                    clickLocked = true;
                    settingsStore.putExtra("last_access_page", 1);
                    activity.openPage(1);
                } else if (lastRequestId == 2 || lastRequestId == 77 || lastRequestId == 100) {
                    clickLocked = true;
                    activity.openPage(2);
                }
                break;
            case R.id.button_quote_change_mkt_right:
                // Right opens page 112 or 100, with the same storage rule as the centre button.
                if (lastRequestId == 1 || lastRequestId == 76 || lastRequestId == 112) {
                    clickLocked = true;
                    settingsStore.putExtra("last_access_page", 112);
                    activity.openPage(112);
                } else if (lastRequestId == 2 || lastRequestId == 77 || lastRequestId == 100) {
                    clickLocked = true;
                    activity.openPage(100);
                }
                break;
            case R.id.button_share:
                // Share is forwarded only on these chart and content pages; other pages ignore the
                // tap.
                if (lastRequestId == 8 || lastRequestId == 33 || lastRequestId == 36 || lastRequestId == 75
                        || lastRequestId == 64 || lastRequestId == 65 || lastRequestId == 69 || lastRequestId == 70) {
                    activity.dispatchToFragments(8, v);
                }
                break;
            case R.id.button_shortcut:
                switch (lastRequestId) {
                    // On pages 1, 76 and 112 this undoes the left-button tap: left and right come
                    // back, both shortcuts hide, and event 21 is raised.
                    case 1:
                    case 76:
                    case 112:
                        buttonShortcutLeft.setVisibility(View.VISIBLE);
                        buttonShortcutRight.setVisibility(View.VISIBLE);
                        buttonShortcut.setVisibility(View.GONE);
                        buttonShortcut2.setVisibility(View.GONE);
                        activity.dispatchEvent(21);
                        break;
                    // Pages 2 and 77 lock the bar before event 50, while pages 5 and 81 raise the
                    // same event without locking.
                    case 2:
                    case 77:
                        clickLocked = true;
                        activity.dispatchEvent(50);
                        break;
                    case 5:
                    case 81:
                        activity.dispatchEvent(50);
                        break;
                    case 22:
                    case 82:
                        activity.dispatchToFragments(29, v);
                        break;
                    case 67:
                        activity.dispatchEvent(20);
                        break;
                    case 69:
                        activity.dispatchToFragments(43, v);
                        break;
                    case 95:
                        activity.dispatchEvent(51);
                        break;
                    case 36:
                        activity.dispatchToFragments(8, v);
                        break;
                    case 37:
                        activity.dispatchEvent(18);
                        break;
                    case 42:
                    case 45:
                    case 46:
                        activity.dispatchEvent(26);
                        break;
                    case 43:
                        activity.dispatchEvent(35);
                        break;
                    case 18:
                        activity.dispatchEvent(58);
                        break;
                    case 19:
                        activity.dispatchToFragments(15, v);
                        break;
                    // On page 20, both the shortcut and the right button switch the sub title to
                    // the search text and raise event 13.
                    case 20:
                        setSubTitle(activity.getString(R.string.corporate_event_search));
                        activity.dispatchEvent(13);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.button_shortcut_2:
                // The second shortcut acts on pages 1, 76 and 95 only, and on 95 it raises event
                // 53. On page 1 it first needs Util.enabled and otherwise shows a not-available
                // message; page 76 skips that check. When allowed, it locks the bar and raises
                // event 50.
                if (lastRequestId != 1 && lastRequestId != 76) {
                    if (lastRequestId == 95) {
                        activity.dispatchEvent(53);
                    }
                    break;
                }
                if (lastRequestId == 1 && !Util.enabled) {
                    Util.showSuccessFailSimple(getFragmentManager(), getString(R.string.cms_sh_sz_snapshot_not_available_in_hk), false, null);
                    break;
                }
                clickLocked = true;
                activity.dispatchEvent(50);
                break;
            case R.id.button_shortcut_center:
                switch (lastRequestId) {
                    case 20:
                        setSubTitle(activity.getString(R.string.corporate_event_event));
                        activity.dispatchEvent(12);
                        break;
                    // Calendar pages 23, 29 and 49 raise event 28 from the centre button.
                    case 23:
                    case 29:
                    case 49:
                        activity.dispatchEvent(28);
                        break;
                    // Selection pattern shared by several button groups: the tapped button gets
                    // the selected text colour and is disabled, and the others get the normal
                    // colour and are enabled, so the current choice cannot be tapped again. The
                    // sub title names the choice.
                    case 85:
                    case 89:
                    case 103:
                        // Change button colors.
                        setLeftTextColor(ResourceIdSets.normalTextColors[Util.themeIndex]);
                        setCenterTextColor(ResourceIdSets.selectedTextColors[Util.themeIndex]);
                        setRightTextColor(ResourceIdSets.normalTextColors[Util.themeIndex]);

                        buttonShortcutLeft.setEnabled(true);
                        buttonShortcutCenter.setEnabled(false);
                        buttonShortcutRight.setEnabled(true);

                        setSubTitle(activity.getString(R.string.sh_hk_nb_share));
                        activity.dispatchEvent(48);
                        break;
                    // Chart pages disable the tapped indicator button and enable the other two;
                    // left, centre and right raise events 38, 39 and 40.
                    case 8:
                    case 64:
                    case 65:
                    case 70:
                    case 75:
                        buttonShortcutLeft.setEnabled(true);
                        buttonShortcutCenter.setEnabled(false);
                        buttonShortcutRight.setEnabled(true);
                        activity.dispatchEvent(39);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.button_shortcut_left:
                switch (lastRequestId) {
                    // Quote pages and watchlist pages 113 and 114 raise event 24 from the left
                    // button.
                    case 0:
                    case 72:
                    case 73:
                    case 84:
                    case 113:
                    case 114:
                        activity.dispatchEvent(24);
                        break;
                    // On pages 1, 76 and 112, left hides left, right and the second shortcut and
                    // shows the single shortcut labelled done by updateTitleBarLayout, then raises
                    // event 20; a shortcut tap reverses this.
                    case 1:
                    case 76:
                    case 112:
                        buttonShortcutLeft.setVisibility(View.GONE);
                        buttonShortcutRight.setVisibility(View.GONE);
                        buttonShortcut2.setVisibility(View.GONE);
                        buttonShortcut.setVisibility(View.VISIBLE);
                        activity.dispatchEvent(20);
                        break;
                    case 2:
                    case 77:
                    case 100:
                    case 115:
                    case 116:
                        activity.dispatchEvent(20);
                        break;
                    // Page 3: only themes 2 and 3 get explicit colours, and other themes rely on
                    // the colour state list set by updateTitleBarLayout. The tapped button is
                    // disabled so the current choice cannot be picked again.
                    case 3:
                        // Button colors depend on the theme
                        if (Util.themeIndex == 2) {
                            buttonShortcutLeft.setTextColor(getResources().getColor(R.color.cms_stock_chart_selected_text_color_red_female));
                            buttonShortcutRight.setTextColor(getResources().getColor(R.color.cms_stock_chart_nor_selected_text_color_red_female));
                        } else if (Util.themeIndex == 3) {
                            buttonShortcutLeft.setTextColor(getResources().getColor(R.color.title_bar_bg_color));
                            buttonShortcutRight.setTextColor(getResources().getColor(R.color.orange_male));
                        }

                        buttonShortcutLeft.setEnabled(false);
                        buttonShortcutRight.setEnabled(true);
                        activity.dispatchEvent(4);
                        break;
                    // Pages 16, 17 and 25 forward the left tap to fragments with code 15, the same
                    // code page 19 uses for its shortcut.
                    case 16:
                    case 17:
                    case 25:
                        activity.dispatchToFragments(15, v);
                        break;
                    case 8:
                    case 64:
                    case 65:
                    case 70:
                    case 75:
                        buttonShortcutLeft.setEnabled(false);
                        buttonShortcutCenter.setEnabled(true);
                        buttonShortcutRight.setEnabled(true);
                        activity.dispatchEvent(38);
                        break;
                    case 33:
                    case 36:
                    case 69:
                        activity.dispatchEvent(6);
                        break;
                    case 78:
                    case 87:
                    case 106:
                    case 107:
                        activity.dispatchToFragments(47, v);
                        break;
                    case 9:
                        activity.dispatchToFragments(14, v);
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 26:
                    case 80:
                        activity.dispatchToFragments(9, v);
                        break;
                    case 22:
                    case 82:
                        activity.dispatchToFragments(29, v);
                        break;
                    case 40:
                    case 49:
                        activity.dispatchEvent(27);
                        break;
                    case 83:
                    case 86:
                        setSubTitle(activity.getString(R.string.page_title_tradable_a_share));
                        setLeftTextColor(ResourceIdSets.selectedTextColors[Util.themeIndex]);
                        setRightTextColor(ResourceIdSets.normalTextColors[Util.themeIndex]);
                        buttonShortcutLeft.setEnabled(false);
                        buttonShortcutRight.setEnabled(true);
                        activity.dispatchEvent(45);
                        break;
                    case 85:
                    case 89:
                    case 103:
                        // Change button colors.
                        setLeftTextColor(ResourceIdSets.selectedTextColors[Util.themeIndex]);
                        setCenterTextColor(ResourceIdSets.normalTextColors[Util.themeIndex]);
                        setRightTextColor(ResourceIdSets.normalTextColors[Util.themeIndex]);

                        buttonShortcutLeft.setEnabled(false);
                        buttonShortcutCenter.setEnabled(true);
                        buttonShortcutRight.setEnabled(true);

                        setSubTitle(activity.getString(R.string.sh_hk_sb_share));
                        activity.dispatchEvent(49);
                        break;
                    case 24:
                        setSubTitle(activity.getString(R.string.investment_advice_bullish_signal));
                        activity.dispatchEvent(16);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.button_shortcut_right:
                switch (lastRequestId) {
                    // Right mirrors left: quote pages raise 25, list pages forward code 10 to
                    // fragments, and the grouped pages use the same selection pattern as the left
                    // button.
                    case 0:
                    case 72:
                    case 73:
                    case 84:
                        activity.dispatchEvent(25);
                        break;
                    case 1:
                    case 2:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 17:
                    case 22:
                    case 25:
                    case 26:
                    case 76:
                    case 77:
                    case 78:
                    case 80:
                    case 82:
                    case 87:
                    case 100:
                    case 106:
                    case 107:
                    case 112:
                    case 115:
                    case 116:
                        activity.dispatchToFragments(10, v);
                        break;
                    case 3:
                        // Button colors depend on the theme
                        if (Util.themeIndex == 2) {
                            // Page 3 theme colours mirror the left-button branch with left and
                            // right swapped.
                            buttonShortcutLeft.setTextColor(getResources().getColor(R.color.cms_stock_chart_nor_selected_text_color_red_female));
                            buttonShortcutRight.setTextColor(getResources().getColor(R.color.cms_stock_chart_selected_text_color_red_female));
                        } else if (Util.themeIndex == 3) {
                            buttonShortcutLeft.setTextColor(getResources().getColor(R.color.orange_male));
                            buttonShortcutRight.setTextColor(getResources().getColor(R.color.title_bar_bg_color));
                        }

                        buttonShortcutLeft.setEnabled(true);
                        buttonShortcutRight.setEnabled(false);
                        activity.dispatchEvent(5);
                        break;
                    case 8:
                    case 64:
                    case 65:
                    case 70:
                    case 75:
                        buttonShortcutLeft.setEnabled(true);
                        buttonShortcutCenter.setEnabled(true);
                        buttonShortcutRight.setEnabled(false);
                        activity.dispatchEvent(40);
                        break;
                    case 33:
                    case 36:
                    case 69:
                        activity.dispatchEvent(7);
                        break;
                    case 20:
                        setSubTitle(activity.getString(R.string.corporate_event_search));
                        activity.dispatchEvent(13);
                        break;
                    // Calendar pages 23, 29 and 40 raise event 30 from the right button.
                    case 23:
                    case 29:
                    case 40:
                        activity.dispatchEvent(30);
                        break;
                    case 83:
                    case 86:
                        setLeftTextColor(ResourceIdSets.normalTextColors[Util.themeIndex]);
                        setRightTextColor(ResourceIdSets.selectedTextColors[Util.themeIndex]);
                        setSubTitle(activity.getString(R.string.page_title_tradable_h_share));
                        buttonShortcutLeft.setEnabled(true);
                        buttonShortcutRight.setEnabled(false);
                        activity.dispatchEvent(46);
                        break;
                    case 85:
                    case 89:
                    case 103:
                        setLeftTextColor(ResourceIdSets.normalTextColors[Util.themeIndex]);
                        setCenterTextColor(ResourceIdSets.normalTextColors[Util.themeIndex]);
                        setRightTextColor(ResourceIdSets.selectedTextColors[Util.themeIndex]);
                        buttonShortcutLeft.setEnabled(true);
                        buttonShortcutCenter.setEnabled(true);
                        buttonShortcutRight.setEnabled(false);
                        setSubTitle(activity.getString(R.string.sz_hk_sz_share));
                        activity.dispatchEvent(57);
                        break;
                    // Watchlist pages 113 and 114 raise event 59 from their done button.
                    case 113:
                    case 114:
                        activity.dispatchEvent(59);
                        break;
                    case 24:
                        setSubTitle(activity.getString(R.string.investment_advice_bearish_signal));
                        activity.dispatchEvent(17);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop and the auto flip; the saved flip state in settings is untouched,
        // so onResume can restore it.
        stopAutoRefresh();
        // Stop auto flip.
        autoFlipRunning = false;
        flipHandler.removeCallbacks(flipRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the saved state, treating a missing entry as -1, which means auto flipping.
        restoreFlipState(settingsStore.getIntExtra("indices_auto_flip", -1));
    }

    /**
     * Restore indices state like paused state or auto flip state.
     * 
     * @param autoFlipId -1 for auto flipping, otherwise the tag of the index to show.
     */
    public void restoreFlipState(int autoFlipId) {

        // i defaults to 0, so an unknown tag, or tag 4 without the HSIF panel, shows the HSI
        // panel.
        int i = 0;

        if (autoFlipId == -1) {
            // It is a auto flipping state.
            indicesFlipper.setInAnimation(slideInAnim);
            // Auto flipping: slide animations on, flag set, first step in 3 s and the pause icon
            // shown.
            indicesFlipper.setOutAnimation(slideOutAnim);
            // Turn on auto flipping state.
            autoFlipRunning = true;
            // Any extra queued step is removed by flipRunnable itself when it fires, so calling
            // this twice still leaves one loop.
            flipHandler.postDelayed(flipRunnable, 3000);
            buttonIndicesPlayPause.setBackgroundResource(ResourceIdSets.pauseIcons[Util.themeIndex]);
        } else {
            // It is a paused state.
            indicesFlipper.setInAnimation(null);
            // Paused: the animations are removed so the saved panel appears without sliding, and
            // the loop is stopped.
            indicesFlipper.setOutAnimation(null);

            autoFlipRunning = false;
            flipHandler.removeCallbacks(flipRunnable);

            // Maps the saved tag to the child index from initViews: 3 to 0, 5 to 1, and 4 to 2
            // only when the HSIF panel exists.
            if (hsifEnabled) {
                if (autoFlipId == 3) {
                    i = 0;
                } else if (autoFlipId == 5) {
                    i = 1;
                } else if (autoFlipId == 4) {
                    i = 2;
                }
            } else {
                if (autoFlipId == 3) {
                    i = 0;
                } else if (autoFlipId == 5) {
                    i = 1;
                }
            }

            indicesFlipper.setDisplayedChild(i);
            buttonIndicesPlayPause.setBackgroundResource(ResourceIdSets.playIcons[Util.themeIndex]);
        }

        // Initial data: full-access or future-level users get the transId 0 request. ten_depth is
        // true only with full access plus the session's ten_depth flag, and the && reads the
        // session only when hasFullAccess is true. Other users get the activity's own
        // refreshQuotes.
        if (((MainActivity) getActivity()).hasFullAccess()
                || ((MainActivity) getActivity()).isFutureLevel()) {
            PairedFlagIntent quoteRequest = createRequest(0);
            quoteRequest.putExtra("ten_depth", ((MainActivity) getActivity()).hasFullAccess()
                    && ((MainActivity) getActivity()).getUserSession().getBooleanExtra("ten_depth", false));
            // Send service request.
            ((MainActivity) getActivity()).sendRequest(quoteRequest, this);
        } else {
            ((MainActivity) getActivity()).refreshQuotes();
        }

        // Starts the 10 s indices loop, whose first run is posted straight away and sends both
        // indices requests.
        startAutoRefresh();
    }
}
