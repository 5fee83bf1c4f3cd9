/*
 * Runs a home screen with six tabs: a home page with a quote card, a chart, shortcut buttons,
 * stock search and a portfolio summary, and five menu tabs whose PageIntent lists come from
 * buildMenuItems and are shown through menuAdapter wrapped in sectionedAdapter. A header click in
 * onClick puts that tab's items into visibleItems, saves the tab and sends the tab's data request,
 * and onResume replays the saved tab with performClick. createRequest builds requests from a
 * request code, and onResponse dispatches each reply on the original request's high part. Menu
 * taps go through onMenuItemSelected, which applies gating and setting updates before openPage
 * saves navigation state and asks MainActivity to open the page.
 */
package app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.adapter.MenuAdapter;
import app.adapter.SectionedListAdapter2;
import app.cms.ui.StockSearchAdapter;
import app.config.NetUtil;
import app.core2.AbstractRequestCallback;
import app.data.PageIntent;
import app.data.SearchHistoryIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.QuotaResult;
import app.model.Response;
import app.model.StockQuoteIntent;
import app.model4.PlainIntentL;
import app.order.BaseTradingFragment;
import q2.Request;
import app.theme.ResourceIdSets;

public class HomeFragment extends BaseTradingFragment implements View.OnClickListener, MenuAdapter.MenuItemListener,
        AdapterView.OnItemClickListener, View.OnFocusChangeListener, TextWatcher, DialogInterface.OnClickListener {

    /**
     * Settings object taken from MainActivity in onPreCreateView and read or changed by most
     * methods here; a change survives only if its putExtra is followed by the matching
     * AppSettingsStore save call, as the code below does each time.
     */
    private SearchHistoryIntent settingsIntent;

    private View focusView;
    private EditText stockSearchEdit;
    private View stockSearchCancelButton;
    private View warningLayout;
    private View mainMenuLayout;
    private Button resetShortcutButton;
    private TextView warningMessageText;
    private ImageView warningIndicator;
    private ListView menuListView;

    /**
     * Per-tab menu lists filled by buildMenuItems. onResponse writes into fixed positions
     * (quoteItems index 3, hkStockItems index 0), so reordering the adds in buildMenuItems changes
     * which entries those replies update.
     */
    private List<PageIntent> quoteItems, marketItems, hkStockItems, usStockItems;
    private List<PageIntent> toolItems;
    /**
     * Backing list given to menuAdapter in buildMenuAdapter; a header click fills it with one
     * tab's list, so it must keep the same object after the adapter is built.
     */
    private List<PageIntent> visibleItems;

    private MenuAdapter menuAdapter;
    private SectionedListAdapter2<PageIntent, String> sectionedAdapter;

    /**
     * Set to 1 just before a logout confirmation is shown; onReceiveEvent reads it on event 513 to
     * choose between logging out and finishing the activity. Nothing in this class sets it back to
     * 0.
     */
    private int menuStatus = 0;

    /**
     * Looked up by page id in buildMenuAdapter (2 in quoteItems, 77 in hkStockItems) and left null
     * when no entry has that id; the 196 reply branch does nothing while quoteMenuItem is null.
     */
    private PageIntent quoteMenuItem;
    private PageIntent menuStockItem;

    /**
     * Page ids marked as shortcuts; initViews starts it empty and reloadShortcuts replaces it with
     * the saved menu_shortcut list.
     */
    private ArrayList<Integer> shortcutIds;
    private int language;
    /**
     * Static, so every HomeFragment instance shares it; onPreCreateView refreshes it from settings
     * with 2 as the fallback, and the default-quote popup uses it as the preselected index.
     */
    private static int defaultQuoteType;

    private View quoteHeader;
    private View marketHeader;
    private View shHkStockHeader;
    private View usStockHeader;
    private View toolsHeader;
    private View homePageHeader;
    private TextView quoteHeaderText;
    private TextView marketHeaderText;
    private TextView shHkStockHeaderText;
    private TextView usStockHeaderText;
    private TextView toolsHeaderText;
    private TextView homePageHeaderText;

    private LinearLayout homeLayout;
    private TextView stockDesc, stockLast, stockChange, stockChangePct, disclaimerPrompt;
    private WebView stockChart;
    private RelativeLayout homeMenuLayout1, homeMenuLayout2, homeMenuLayout3;
    private RelativeLayout homeMenuLayout4, homeMenuLayout5, homeMenuLayout6;
    private AutoResizeTextView homeMenuText1, homeMenuText2, homeMenuText3;
    private AutoResizeTextView homeMenuText4, homeMenuText5, homeMenuText6;
    /**
     * Last HTML built by buildChartHtml. The search clear button reloads this string after
     * blanking the chart. It stays empty until the first home quote arrives.
     */
    private String chartHtml = "";

    private LinearLayout portfolioBeforeLogin;
    private TextView growCountText, fallCountText, todayPlText, marketValueText,
            growTotalText, fallTotalText;
    private ImageView changeArrow;
    /**
     * Position quote replies (136 or 316) still outstanding; requestQuotes sets it, each reply
     * decrements it, and the summary is recomputed when it reaches 0.
     */
    private int pendingRequests = 0;
    /**
     * Copied from the user session in requestQuotes while logged in; the value 3 selects request
     * code 1000 (quality 0) over 1001 (quality 2).
     */
    private int accessLevel = 0;
    private int accessLevelSh = 0;

    /**
     * Holdings read with keys aa0 to aa14: aa1 is the code as text, aa2 the number multiplied
     * against prices, aa3 and aa6 the last and previous close as text, aa12 the market and aa14
     * the currency.
     */
    private ArrayList<PlainIntentL> positions;
    private ArrayList<PlainIntentL> pendingPositions;

    /**
     * Shared with stockSearchAdapter; it is cleared and refilled in place so the adapter keeps the
     * same list, then notifyDataSetChanged redraws it.
     */
    private List<MarketStatusIntent> searchResults;
    private StockSearchAdapter stockSearchAdapter;
    private ImageView searchClearButton, searchBarArrow;
    private EditText homeSearchEdit;
    private RecyclerView searchResultList;

    /**
     * Sets the boolean shortcut extra on each entry to whether its page_id is in shortcutIds. An
     * entry without page_id reads as -1 and is marked false unless -1 is in the list. The three
     * methods below do the same for quote, HK stock and tool entries.
     */
    private void markShortcutsMarket() {
        for (Intent i : marketItems) {
            if (shortcutIds.contains(i.getIntExtra("page_id", -1))) {
                i.putExtra("shortcut", true);
            } else {
                i.putExtra("shortcut", false);
            }
        }
    }

    private void markShortcutsQuote() {
        for (Intent i : quoteItems) {
            if (shortcutIds.contains(i.getIntExtra("page_id", -1))) {
                i.putExtra("shortcut", true);
            } else {
                i.putExtra("shortcut", false);
            }
        }
    }

    private void markShortcutsHkStock() {
        for (Intent i : hkStockItems) {
            if (shortcutIds.contains(i.getIntExtra("page_id", -1))) {
                i.putExtra("shortcut", true);
            } else {
                i.putExtra("shortcut", false);
            }
        }
    }

    /**
     * usStockItems has no matching method, so reloadShortcuts leaves the shortcut extras of US
     * entries as they are.
     */
    private void markShortcutsTools() {
        for (Intent i : toolItems) {
            if (shortcutIds.contains(i.getIntExtra("page_id", -1))) {
                i.putExtra("shortcut", true);
            } else {
                i.putExtra("shortcut", false);
            }
        }
    }

    /**
     * Static so the lists can be filled without a fragment instance. It appends and does not
     * clear, so callers clear first, as initViews does. Each icon is picked with Util.themeIndex,
     * so the theme index must be set before the call. hasTeletextSupport swaps the first quote
     * entry and the first tool entry between a teletext page and the detailed quote page, both
     * built with 0 after the icons. isLoggedIn picks the login or logout label for the entry built
     * with 500.
     */
    public static void buildMenuItems(Context context, SearchHistoryIntent settingsIntent,
                                      boolean hasTeletextSupport, boolean hasLevel2,
                                      int oneTimePurchase, boolean isLoggedIn,
                                      List<PageIntent> items, List<PageIntent> marketItems, List<PageIntent> toolItems,
                                      List<PageIntent> hkStockItems, List<PageIntent> usStockItems) {

        if (hasTeletextSupport) {
            items.add(new PageIntent(R.string.page_title_teletext, ResourceIdSets.quoteIcons[Util.themeIndex],
                    ResourceIdSets.quoteTabIcons[Util.themeIndex], false, 0).enableTeletext());
        } else {
            items.add(new PageIntent(R.string.page_title_hk_detailed_quote, ResourceIdSets.detailedQuoteIcons[Util.themeIndex], ResourceIdSets.detailedQuoteTabIcons[Util.themeIndex], false, 0, false, false, true, true));
        }

        items.add(new PageIntent(R.string.page_title_stock_chart, ResourceIdSets.stockChartIcons[Util.themeIndex], ResourceIdSets.stockChartTabIcons[Util.themeIndex], false, 8, false, false, true));
        items.add(new PageIntent(R.string.page_title_cms_new_latest_search, ResourceIdSets.latestSearchIcons[Util.themeIndex], ResourceIdSets.latestSearchTabIcons[Util.themeIndex], false, 115, false, false, true));
        items.add(new PageIntent(R.string.page_title_cms_new_my_watchlist, ResourceIdSets.watchlistIcons[Util.themeIndex], ResourceIdSets.watchlistTabIcons[Util.themeIndex], false, 116, false, false, true));
        items.add(new PageIntent(R.string.page_title_top_20, ResourceIdSets.top20Icons[Util.themeIndex], ResourceIdSets.top20TabIcons[Util.themeIndex], false, 9, false, false, true));
        items.add(new PageIntent(R.string.page_title_index_constituents, ResourceIdSets.indexConstituentsIcons[Util.themeIndex], ResourceIdSets.indexConstituentsTabIcons[Util.themeIndex], false, 10));
        items.add(new PageIntent(R.string.page_title_industry_constituents, ResourceIdSets.industryConstituentsIcons[Util.themeIndex], ResourceIdSets.industryConstituentsTabIcons[Util.themeIndex], false, 11));
        items.add(new PageIntent(R.string.page_title_related_warrants, ResourceIdSets.relatedWarrantsIcons[Util.themeIndex], ResourceIdSets.relatedWarrantsTabIcons[Util.themeIndex], false, 16));
        items.add(new PageIntent(R.string.page_title_related_cbbcs, ResourceIdSets.relatedCbbcsIcons[Util.themeIndex], ResourceIdSets.relatedCbbcsTabIcons[Util.themeIndex], false, 17));
        items.add(new PageIntent(R.string.page_title_etfs, ResourceIdSets.etfsIcons[Util.themeIndex], ResourceIdSets.etfsTabIcons[Util.themeIndex], false, 12));
        items.add(new PageIntent(R.string.page_title_ah, ResourceIdSets.ahIcons[Util.themeIndex], ResourceIdSets.ahTabIcons[Util.themeIndex], false, 13));
        items.add(new PageIntent(R.string.page_title_forex, ResourceIdSets.forexIcons[Util.themeIndex], ResourceIdSets.forexTabIcons[Util.themeIndex], false, 3));

        // Market entries start with research, then indices, news, corporate events, dividends and
        // fundamentals, then the IPO group in a fixed order.
        marketItems.add(new PageIntent(R.string.menu_title_research, IconIds.researchIcons[Util.themeIndex], R.drawable.cms_tab_research_cms_selector_female, false, 105, false, false, true));

        marketItems.add(new PageIntent(R.string.page_title_indices, ResourceIdSets.indicesIcons[Util.themeIndex], ResourceIdSets.indicesTabIcons[Util.themeIndex], false, 19));
        marketItems.add(new PageIntent(R.string.page_title_news, ResourceIdSets.newsIcons[Util.themeIndex], ResourceIdSets.newsTabIcons[Util.themeIndex], false, 5));
        marketItems.add(new PageIntent(R.string.page_title_corporate_events, ResourceIdSets.corporateEventsIcons[Util.themeIndex], ResourceIdSets.corporateEventsTabIcons[Util.themeIndex], false, 20, false, false, true));
        marketItems.add(new PageIntent(R.string.page_title_dividend_history, ResourceIdSets.dividendHistoryIcons[Util.themeIndex], ResourceIdSets.dividendHistoryTabIcons[Util.themeIndex], false, 21));
        marketItems.add(new PageIntent(R.string.page_title_basic_fundamentals, ResourceIdSets.basicFundamentalsIcons[Util.themeIndex], ResourceIdSets.basicFundamentalsTabIcons[Util.themeIndex], false, 22));

        marketItems.add(new PageIntent(R.string.page_title_current_ipos, ResourceIdSets.currentIposIcons[Util.themeIndex], ResourceIdSets.currentIposTabIcons[Util.themeIndex], false, 27));
        marketItems.add(new PageIntent(R.string.page_title_upcoming_ipo, ResourceIdSets.upcomingIpoIcons[Util.themeIndex], ResourceIdSets.upcomingIpoTabIcons[Util.themeIndex], false, 28));
        marketItems.add(new PageIntent(R.string.page_title_listed_ipo, ResourceIdSets.listedIpoIcons[Util.themeIndex], ResourceIdSets.listedIpoTabIcons[Util.themeIndex], false, 30));
        marketItems.add(new PageIntent(R.string.page_title_ipo_calendar, ResourceIdSets.ipoCalendarIcons[Util.themeIndex], ResourceIdSets.ipoCalendarTabIcons[Util.themeIndex], false, 29));
        marketItems.add(new PageIntent(R.string.page_title_sponsor_perform, ResourceIdSets.sponsorPerformIcons[Util.themeIndex], ResourceIdSets.sponsorPerformTabIcons[Util.themeIndex], false, 31));

        // Must stay at index 0: onResponse writes the 340 quota result or has_error into
        // hkStockItems.get(0).
        hkStockItems.add(new PageIntent(true, 89));
        hkStockItems.add(new PageIntent(R.string.page_title_northbound_quota, ResourceIdSets.northboundQuotaIcons[Util.themeIndex], ResourceIdSets.northboundQuotaTabIcons[Util.themeIndex], false, 85, false, false, false, false));
        hkStockItems.add(new PageIntent(R.string.page_title_northbound_quota_sz, ResourceIdSets.northboundQuotaIcons[Util.themeIndex], ResourceIdSets.northboundQuotaTabIcons[Util.themeIndex], false, 103, false, false, false, false));
        hkStockItems.add(new PageIntent(R.string.page_title_a_share_detailed_quote, ResourceIdSets.aShareQuoteIcons[Util.themeIndex], ResourceIdSets.aShareQuoteTabIcons[Util.themeIndex], false, 73, false, false, true, false));
        hkStockItems.add(new PageIntent(R.string.page_title_a_share_chart, ResourceIdSets.aShareChartIcons[Util.themeIndex], ResourceIdSets.aShareChartTabIcons[Util.themeIndex], false, 75, false, false, true, false));
        hkStockItems.add(new PageIntent(R.string.page_title_cms_new_latest_search, ResourceIdSets.aShareLatestSearchIcons[Util.themeIndex], ResourceIdSets.aShareLatestSearchTabIcons[Util.themeIndex], false, 115, false, false, true, false));
        hkStockItems.add(new PageIntent(R.string.page_title_cms_new_my_watchlist, ResourceIdSets.aShareWatchlistIcons[Util.themeIndex], ResourceIdSets.aShareWatchlistTabIcons[Util.themeIndex], false, 116, false, false, true, false));
        hkStockItems.add(new PageIntent(R.string.page_title_top20_active_a_share, ResourceIdSets.aShareTop20Icons[Util.themeIndex], ResourceIdSets.aShareTop20TabIcons[Util.themeIndex], false, 78, false, false, true, false));
        hkStockItems.add(new PageIntent(R.string.page_title_top20_active_sz_a_share, ResourceIdSets.aShareTop20Icons[Util.themeIndex], ResourceIdSets.aShareTop20TabIcons[Util.themeIndex], false, 106, false, false, true, false));
        hkStockItems.add(new PageIntent(R.string.page_title_a_share_index_constituents, ResourceIdSets.aShareIndexConstituentsIcons[Util.themeIndex], ResourceIdSets.aShareIndexConstituentsTabIcons[Util.themeIndex], false, 80, false, false, true, false));
        hkStockItems.add(new PageIntent(R.string.page_title_sh_hk_stock_connect_news, ResourceIdSets.stockConnectNewsIcons[Util.themeIndex], ResourceIdSets.stockConnectNewsTabIcons[Util.themeIndex], false, 81, false, false, true, false));

        usStockItems.add(new PageIntent(R.string.page_title_us_quote, ResourceIdSets.quoteIcons[Util.themeIndex], ResourceIdSets.quoteTabIcons[Util.themeIndex], false, 15, false, false, true));
        usStockItems.add(new PageIntent(R.string.page_title_stock_chart_us, ResourceIdSets.stockChartIcons[Util.themeIndex], ResourceIdSets.stockChartTabIcons[Util.themeIndex], false, 70, false, false, true));
        usStockItems.add(new PageIntent(R.string.page_title_cms_new_latest_search, ResourceIdSets.latestSearchIcons[Util.themeIndex], ResourceIdSets.latestSearchTabIcons[Util.themeIndex], false, 115, false, false, true));
        usStockItems.add(new PageIntent(R.string.page_title_cms_new_my_watchlist, ResourceIdSets.watchlistIcons[Util.themeIndex], ResourceIdSets.watchlistTabIcons[Util.themeIndex], false, 116, false, false, true));

        // The tools tab adds sections keyed 0, 1 and 15, which line up with this list as built:
        // the quote or teletext entry, account info and personal information. Inserting or
        // removing tool entries shifts which row each of those keys falls on.
        if (hasTeletextSupport) {
            toolItems.add(new PageIntent(R.string.page_title_teletext, ResourceIdSets.quoteIcons[Util.themeIndex], ResourceIdSets.quoteTabIcons[Util.themeIndex], false, 0).enableTeletext());
        } else {
            toolItems.add(new PageIntent(R.string.menu_title_cms_detailed_quote, ResourceIdSets.detailedQuoteIcons[Util.themeIndex], ResourceIdSets.detailedQuoteTabIcons[Util.themeIndex], false, 0, false, false, true, true));
        }

        toolItems.add(new PageIntent(R.string.menu_title_account_info, IconIds.accountInfoIcons[Util.themeIndex], R.drawable.cms_tab_account_info_selector_female, false, 505, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_fund_in_out, IconIds.fundInOutIcons[Util.themeIndex], R.drawable.cms_main_menu_fund_in_out, false, 522, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_edda, IconIds.eddaIcons[Util.themeIndex], R.drawable.cms_main_menu_edda, false, 523, false, false, true));

        toolItems.add(new PageIntent(R.string.menu_title_my_portfolio, IconIds.myPortfolioIcons[Util.themeIndex], R.drawable.cms_tab_my_portfolio_selector_female, false, 516, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_buy_sell, IconIds.buySellIcons[Util.themeIndex], R.drawable.cms_tab_place_order_selector_female, false, 503, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_grey_market, IconIds.greyMarketIcons[Util.themeIndex], R.drawable.cms_main_menu_grey_market_female, false, 524, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_order_status, IconIds.orderStatusIcons[Util.themeIndex], R.drawable.cms_tab_order_status_selector_female, false, 501, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_order_history, IconIds.orderHistoryIcons[Util.themeIndex], R.drawable.cms_tab_order_history_selector_female, false, 507, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_upcoming_eipos, IconIds.eipoIcons[Util.themeIndex], R.drawable.cms_tab_e_ipo_selector_female, false, 521, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_cms_ipo_history_ipo_app_history, IconIds.ipoHistoryIcons[Util.themeIndex], R.drawable.cms_tab_eipo_history_selector_female,
                false, 517, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_e_statment, IconIds.eStatementIcons[Util.themeIndex], R.drawable.cms_tab_e_statement_selector_female, false, 511, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_cash_in_out, IconIds.cashInOutIcons[Util.themeIndex], R.drawable.cms_tab_cash_in_out_selector_female, false, 514, false, false, true));
        toolItems.add(new PageIntent(R.string.menu_title_stock_in_out, IconIds.stockInOutIcons[Util.themeIndex], R.drawable.cms_tab_stock_flow_selector_female, false, 520, false, false, true));

        toolItems.add(new PageIntent(R.string.menu_title_crpq, IconIds.settingIcons[Util.themeIndex], R.drawable.cms_tab_setting_selector_female, false, 525, false, false, false));
        toolItems.add(new PageIntent(R.string.menu_title_personal_information, IconIds.personalInfoIcons[Util.themeIndex], R.drawable.cms_tab_personal_info_selector_female, false, 508, false, false, true));
        // The same 500 is used for both labels; onMenuItemSelected turns a tap on it into a logout
        // confirmation while logged in.
        if (!isLoggedIn) {
            toolItems.add(new PageIntent(R.string.menu_title_login, ResourceIdSets.loginIcons[Util.themeIndex], R.drawable.cms_tab_login_selector_female, false, 500, false, false, false));
        } else {
            toolItems.add(new PageIntent(R.string.menu_title_logout, ResourceIdSets.loginIcons[Util.themeIndex], R.drawable.cms_tab_login_selector_female, false, 500, false, false, false));
        }
        toolItems.add(new PageIntent(R.string.menu_title_message_center, IconIds.settingIcons[Util.themeIndex], R.drawable.cms_tab_setting_selector_female, false, 117, false, false, false));
        toolItems.add(new PageIntent(R.string.menu_title_setting, IconIds.settingIcons[Util.themeIndex], R.drawable.cms_tab_setting_selector_female, false, 54, false, false, false));
        toolItems.add(new PageIntent(R.string.menu_title_customer_service, IconIds.settingIcons[Util.themeIndex], R.drawable.cms_tab_setting_selector_female, false, 120, false, false, false));
        toolItems.add(new PageIntent(R.string.menu_title_contact_us, IconIds.settingIcons[Util.themeIndex], R.drawable.cms_tab_login_selector_female, false, 111, false, false, false));
        toolItems.add(new PageIntent(R.string.menu_title_cancel_account, IconIds.settingIcons[Util.themeIndex], R.drawable.cms_tab_login_selector_female, false, 131, false, false, false));
        // Runs after all five lists are filled and receives only settingsIntent, not the lists.
        AppSettingsStore.saveMenuItemsCountDown(context, settingsIntent);
    }

    /**
     * Caches quoteMenuItem and menuStockItem, then wires a new empty visibleItems into a fresh
     * MenuAdapter and wraps it in a SectionedListAdapter2 with the main menu header layout.
     * initViews calls it only while sectionedAdapter is null, so a new adapter is made once for
     * each fragment instance.
     */
    private SectionedListAdapter2<PageIntent, String> buildMenuAdapter() {
        Util.logMessage(TAG, "buildMenuAdapter");

        for (PageIntent i : quoteItems) {
            if (i.getIntExtra("page_id", -1) == 2) {
                quoteMenuItem = i;
                break;
            }
        }

        for (PageIntent i : hkStockItems) {
            if (i.getIntExtra("page_id", -1) == 77) {
                menuStockItem = i;
                break;
            }
        }

        visibleItems = new ArrayList<>();

        menuAdapter = new MenuAdapter(getActivity(), settingsIntent, visibleItems, this, this);
        // The language is set once here; a later change in settings reaches this adapter only if
        // setLanguage is called again.
        menuAdapter.setLanguage(settingsIntent.getIntExtra("language", 0));
        return new SectionedListAdapter2<>(getActivity(), menuAdapter, R.layout.list_item_main_menu_header);

    }

    /**
     * Caches the settings, language and default quote type before any view exists; getActivity()
     * must be a MainActivity because of the cast.
     */
    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        settingsIntent = ((MainActivity) getActivity()).getAppSettings();
        language = settingsIntent.getIntExtra("language", 0);

        defaultQuoteType = settingsIntent.getIntExtra("default_quote_type", 2);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only inflates fragment_home and caches view references; listeners and adapters are attached
     * in bindListeners.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_home, container, false);

        stockSearchEdit = (EditText) view.findViewById(R.ViewIds.edit_text_stock_search);
        stockSearchCancelButton = view.findViewById(R.ViewIds.button_stock_search_cancel);
        mainMenuLayout = view.findViewById(R.ViewIds.layout_main_menu);
        warningLayout = view.findViewById(R.ViewIds.layout_warning);
        resetShortcutButton = (Button) view.findViewById(R.ViewIds.button_reset_shortcut);
        warningMessageText = (TextView) view.findViewById(R.ViewIds.text_view_warning_msg);
        warningIndicator = (ImageView) view.findViewById(R.ViewIds.image_view_warning_indicator);
        menuListView = (ListView) view.findViewById(R.ViewIds.section_list_view_menu);
        focusView = view.findViewById(R.ViewIds.view_focus);

        quoteHeader = view.findViewById(R.ViewIds.layout_main_menu_header_quote);
        marketHeader = view.findViewById(R.ViewIds.layout_main_menu_header_market);
        shHkStockHeader = view.findViewById(R.ViewIds.layout_main_menu_header_sh_hk_stock);
        usStockHeader = view.findViewById(R.ViewIds.layout_main_menu_header_us_stock);
        toolsHeader = view.findViewById(R.ViewIds.layout_main_menu_header_tools);
        homePageHeader = view.findViewById(R.ViewIds.layout_main_menu_header_home_page);
        quoteHeaderText = (TextView) view.findViewById(R.ViewIds.text_view_main_menu_header_quote);
        marketHeaderText = (TextView) view.findViewById(R.ViewIds.text_view_main_menu_header_market);
        shHkStockHeaderText = (TextView) view.findViewById(R.ViewIds.text_view_main_menu_header_sh_hk_stock);
        usStockHeaderText = (TextView) view.findViewById(R.ViewIds.text_view_main_menu_header_us_stock);
        toolsHeaderText = (TextView) view.findViewById(R.ViewIds.text_view_main_menu_header_tools);
        homePageHeaderText = (TextView) view.findViewById(R.ViewIds.text_view_main_menu_header_home_page);
        homeLayout = (LinearLayout) view.findViewById(R.ViewIds.layout_home_page);
        disclaimerPrompt = (TextView) view.findViewById(R.ViewIds.text_view_home_page_disclaimer_prompt);
        stockDesc = (TextView) view.findViewById(R.ViewIds.text_view_home_page_stock_desp);
        stockLast = (TextView) view.findViewById(R.ViewIds.text_view_home_page_stock_last);
        stockChange = (TextView) view.findViewById(R.ViewIds.text_view_home_page_stock_change);
        stockChangePct = (TextView) view.findViewById(R.ViewIds.text_view_home_page_stock_change_pct);
        stockChart = (WebView) view.findViewById(R.ViewIds.web_view_home_page_stock_chart);

        changeArrow = (ImageView) view.findViewById(R.ViewIds.image_view_home_page_stock_change_arrow);
        searchClearButton = (ImageView) view.findViewById(R.ViewIds.image_view_home_page_stock_search_clear);
        searchBarArrow = (ImageView) view.findViewById(R.ViewIds.image_view_home_page_stock_search_bar_arrow);
        focusView = view.findViewById(R.ViewIds.view_focus);
        homeSearchEdit = (EditText) view.findViewById(R.ViewIds.edit_text_home_page_stock_search);
        searchResultList = (RecyclerView) view.findViewById(R.ViewIds.list_view_home_page_stock_search);
        homeMenuLayout1 = (RelativeLayout) view.findViewById(R.ViewIds.layout_home_page_menu_btn_1);
        homeMenuLayout2 = (RelativeLayout) view.findViewById(R.ViewIds.layout_home_page_menu_btn_2);
        homeMenuLayout3 = (RelativeLayout) view.findViewById(R.ViewIds.layout_home_page_menu_btn_3);

        homeMenuLayout4 = (RelativeLayout) view.findViewById(R.ViewIds.layout_home_page_menu_btn_4);
        homeMenuLayout5 = (RelativeLayout) view.findViewById(R.ViewIds.layout_home_page_menu_btn_5);
        homeMenuLayout6 = (RelativeLayout) view.findViewById(R.ViewIds.layout_home_page_menu_btn_6);
        homeLayout = (LinearLayout) view.findViewById(R.ViewIds.layout_home_page);

        homeMenuText1 = (AutoResizeTextView) view.findViewById(R.ViewIds.text_view_home_page_menu_btn_1);
        homeMenuText2 = (AutoResizeTextView) view.findViewById(R.ViewIds.text_view_home_page_menu_btn_2);
        homeMenuText3 = (AutoResizeTextView) view.findViewById(R.ViewIds.text_view_home_page_menu_btn_3);
        homeMenuText4 = (AutoResizeTextView) view.findViewById(R.ViewIds.text_view_home_page_menu_btn_4);
        homeMenuText5 = (AutoResizeTextView) view.findViewById(R.ViewIds.text_view_home_page_menu_btn_5);
        homeMenuText6 = (AutoResizeTextView) view.findViewById(R.ViewIds.text_view_home_page_menu_btn_6);

        portfolioBeforeLogin = (LinearLayout) view.findViewById(R.ViewIds.layout_portfolio_before_login);
        growCountText = (TextView) view.findViewById(R.ViewIds.text_view_portfolio_before_login_grow);
        fallCountText = (TextView) view.findViewById(R.ViewIds.text_view_portfolio_before_login_fall);
        todayPlText = (TextView) view.findViewById(R.ViewIds.text_view_portfolio_before_login_today_p_l);
        marketValueText = (TextView) view.findViewById(R.ViewIds.text_view_portfolio_before_login_market_value);
        growTotalText = (TextView) view.findViewById(R.ViewIds.text_view_portfolio_before_login_grow_total_stock);
        fallTotalText = (TextView) view.findViewById(R.ViewIds.text_view_portfolio_before_login_fall_total_stock);

        return view;
    }

    /**
     * Replaces shortcutIds with the saved menu_shortcut list and re-marks quote, market, HK stock
     * and tool entries. The callers in this class, onResume and the reset button, then call
     * notifyDataSetChanged on sectionedAdapter so the rows redraw.
     */
    public void reloadShortcuts() {
        shortcutIds = settingsIntent.getIntegerArrayListExtra("menu_shortcut");
        markShortcutsQuote();
        markShortcutsMarket();
        markShortcutsHkStock();
        markShortcutsTools();
    }

    /**
     * Refills every menu list on each call but keeps the same list objects. The sectioned adapter
     * is built once. Search results and position lists are replaced with new empty lists.
     */
    @Override
    protected void initViews(View view) {
        if (quoteItems == null) {
            quoteItems = new ArrayList<>();
            marketItems = new ArrayList<>();
            hkStockItems = new ArrayList<>();
            usStockItems = new ArrayList<>();
            toolItems = new ArrayList<>();
        }
        quoteItems.clear();
        marketItems.clear();
        hkStockItems.clear();
        usStockItems.clear();
        toolItems.clear();

        // Both boolean flags come from hasFullAccess, so full access swaps in the teletext
        // entries. The one_time_control setting falls back to 0.
        buildMenuItems((MainActivity) getActivity(), settingsIntent,
                ((MainActivity) getActivity()).hasFullAccess(),
                ((MainActivity) getActivity()).hasFullAccess(),
                ((MainActivity) getActivity()).getAppSettings().getIntExtra("one_time_control", 0),
                ((MainActivity) getActivity()).isLoggedIn(),
                quoteItems, marketItems, toolItems, hkStockItems, usStockItems);

        // The adapter is built only on the first call; later calls refill the lists without
        // rebuilding the adapter.
        if (sectionedAdapter == null) {
            sectionedAdapter = buildMenuAdapter();
        }

        searchResults = new ArrayList<>();
        // A tapped result with a stock code opens page 15 with that code as text; any other result
        // passes its int code to page 73 or page 0.
        stockSearchAdapter = new StockSearchAdapter(getActivity(), searchResults, new StockSearchAdapter.OnStockClickListener() {
            @Override
            public void onStockClick(int position) {
                MainActivity activity = (MainActivity) getActivity();
                MarketStatusIntent stock = searchResults.get(position);
                if (stock.hasStockCode()) {  // US
                    Bundle args = new Bundle();
                    args.putString("code", stock.getStringExtra("code"));
                    activity.openPageWithBundle(15, args);
                } else {  // HK
                    int code = stock.getIntExtra("code", 0);
                    Bundle args = new Bundle();
                    // Shenzhen results are negated, so code 1 on an SZ exchange is sent as -1, the
                    // same sign rule that requestQuotes uses.
                    if (stock.getStringExtra("exchange").contains("SZ")) {  // SZ
                        code = -code;
                    }
                    args.putInt("code", code);
                    // isInvalidIndex is checked on the possibly negated code and chooses page 73
                    // (the A-share detailed quote entry in hkStockItems) over page 0.
                    if (Util.isInvalidIndex(code)) {
                    	activity.openPageWithBundle(73, args);
                    } else {
                    	activity.openPageWithBundle(0, args);
                    }
                }
            }
        });

        // Starts empty; reloadShortcuts later replaces it with the saved list.
        shortcutIds = new ArrayList<>();

        // Each initViews call starts these empty, dropping holdings from an earlier pass.
        positions = new ArrayList<>();
        pendingPositions = new ArrayList<>();
    }

    /**
     * Makes this fragment the click, focus and text listener for most controls, so onClick and
     * afterTextChanged switch on view id. Both search fields share one TextWatcher. It needs
     * sectionedAdapter and stockSearchAdapter from initViews to exist first.
     */
    @Override
    protected void bindListeners(View view) {
        final MainActivity activity = (MainActivity) getActivity();

        stockSearchCancelButton.setOnClickListener(this);
        stockSearchEdit.setOnFocusChangeListener(this);
        stockSearchEdit.addTextChangedListener(this);
        // The list gets the sectioned wrapper, not menuAdapter, so item positions include any
        // section headers.
        menuListView.setAdapter(sectionedAdapter);
        menuListView.setOnItemClickListener(this);
        homePageHeader.setOnClickListener(this);
        quoteHeader.setOnClickListener(this);
        marketHeader.setOnClickListener(this);
        shHkStockHeader.setOnClickListener(this);
        usStockHeader.setOnClickListener(this);
        toolsHeader.setOnClickListener(this);
        resetShortcutButton.setOnClickListener(this);

        view.findViewById(R.ViewIds.button_main_menu_footer_login).setOnClickListener(this);
        view.findViewById(R.ViewIds.button_main_menu_footer_setting).setOnClickListener(this);
        view.findViewById(R.ViewIds.button_main_menu_footer_mail).setOnClickListener(this);
        view.findViewById(R.ViewIds.button_main_menu_footer_share).setOnClickListener(this);

        // A 720 px wide screen at density 2.0 is 360 dp, which is not below 360, so the button
        // stays. At density 2.25 it is 320 dp and the button is hidden on non-tablets. INVISIBLE
        // keeps the button's space in the footer.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // hide the font size button on narrow phones
        if (metrics.widthPixels / metrics.density < 360 && getString(R.string.is_tablet).equals("false")) {
            view.findViewById(R.ViewIds.button_main_menu_footer_font_size).setVisibility(View.INVISIBLE);
        }

        // The listener is attached even when the button is hidden; an INVISIBLE view gets no taps.
        view.findViewById(R.ViewIds.button_main_menu_footer_font_size).setOnClickListener(this);

        TextView loginButton = (TextView) view.findViewById(R.ViewIds.button_main_menu_footer_login);
        // hasLaunchIntent, not isLoggedIn, decides the footer label; the footer click handler
        // checks the same flag.
        if (((MainActivity) getActivity()).hasLaunchIntent()) {
            loginButton.setText(R.string.main_menu_footer_logout);
        } else {
            loginButton.setText(R.string.main_menu_footer_login);
        }

        // Moves focus to an empty focus view so neither search field starts focused.
        focusView.requestFocus();

        // The search results list uses a plain vertical layout; nested scrolling is turned off so
        // it moves with its parent.
        searchResultList.setLayoutManager(new LinearLayoutManager(getContext()));
        searchResultList.setAdapter(stockSearchAdapter);
        searchResultList.setNestedScrollingEnabled(false);

        homeSearchEdit.setOnFocusChangeListener(this);
        homeSearchEdit.addTextChangedListener(this);
        searchClearButton.setOnClickListener(this);

        // Set OnClickListener
        homeMenuLayout1.setOnClickListener(this);
        homeMenuLayout2.setOnClickListener(this);
        homeMenuLayout3.setOnClickListener(this);
        homeMenuLayout4.setOnClickListener(this);
        homeMenuLayout5.setOnClickListener(this);
        homeMenuLayout6.setOnClickListener(this);
        disclaimerPrompt.setOnClickListener(this);
        // From Android N the saved language (fallback 2 here) is applied to the activity before
        // the button texts are read again, so getString returns them in that language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Util.setAppLanguage(getActivity(), settingsIntent.getIntExtra("language", 2));
            homeMenuText1.setText(getString(R.string.cms_home_page_menu_btn_1));
            homeMenuText2.setText(getString(R.string.cms_home_page_menu_btn_2));
            homeMenuText3.setText(getString(R.string.cms_home_page_menu_btn_3_2));
            homeMenuText4.setText(getString(R.string.cms_home_page_menu_btn_4));
            homeMenuText5.setText(getString(R.string.cms_home_page_menu_btn_5));
            homeMenuText6.setText(getString(R.string.cms_home_page_menu_btn_6));
        }
        // Buttons 1 and 4 depend on login state and overwrite the texts set in the block above.
        if (!((MainActivity) getActivity()).isLoggedIn()) {
            homeMenuText1.setText(getString(R.string.cms_home_page_menu_btn_1));
        } else {
            homeMenuText1.setText(getString(R.string.cms_home_page_menu_btn_1_logout));
        }
        if (!((MainActivity) getActivity()).isLoggedIn()) {
            homeMenuText4.setText(getString(R.string.cms_home_page_menu_btn_4));
        } else {
            homeMenuText4.setText(getString(R.string.cms_home_page_menu_btn_4_2));
        }

        // A transparent background, a fit-to-width viewport and no scrollbars let the chart image
        // fill the card; buildChartHtml sizes the image to 100% to match.
        stockChart.setBackgroundColor(Color.TRANSPARENT);
        stockChart.getSettings().setLoadWithOverviewMode(true);
        stockChart.getSettings().setUseWideViewPort(true);
        stockChart.setVerticalScrollBarEnabled(false);
        stockChart.setHorizontalScrollBarEnabled(false);
        stockChart.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Done once during binding, before the 428 reply loads any chart HTML.
        Util.removeJsInterfaces(stockChart);

        // Consuming ACTION_MOVE keeps the chart from panning. Returning false for every other
        // action lets the WebView handle taps as usual.
        stockChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        portfolioBeforeLogin.setOnClickListener(this);
    }

    /**
     * Dispatches on the high part of the request carried in the reply. Where status is read it has
     * a fallback (5, or 6 in the 428 branch), so a reply without a status never counts as success,
     * which is 0.
     */
    @Override
    public void onResponse(Response response) {
        PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
        if (request.getHighPart() == 108) {
            // Stock search UI is updated here
            searchResults.clear();
            if (response.getIntExtra("status", 5) == 0) {
                ArrayList<MarketStatusIntent> body = response.getParcelableArrayListExtra("body");
                searchResults.addAll(body);
            }
            stockSearchAdapter.notifyDataSetChanged();
        } else if (request.getHighPart() == 196) {
            // Needs type_id 0 on the request and a cached quoteMenuItem. The portfolio with
            // my_portfolio_id 0 supplies the label; a portfolio named X is shown as X followed by
            // the portfolio_desp string.
            if (response.getIntExtra("status", 5) == 0 && request.getIntExtra("type_id", 0) == 0
                    && quoteMenuItem != null) {
                ArrayList<Portfolio> portfolioList = response.getParcelableArrayListExtra("body");
                Portfolio defaultPortfolio = null;
                for (Portfolio p : portfolioList) {
                    if (p.getIntExtra("my_portfolio_id", -1) == 0) {
                        defaultPortfolio = p;
                        break;
                    }
                }

                if (defaultPortfolio != null) {
                    // Index 3 is fixed: with the order in buildMenuItems it is the watchlist entry
                    // (116) in either teletext mode.
                    PageIntent targetMenuItem = quoteItems.get(3);

                    targetMenuItem.putExtra("menu_display_name", defaultPortfolio.getStringExtra("my_portfolio_name") + getString(R.string.portfolio_desp));

                    if (sectionedAdapter != null) {

                        sectionedAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (request.getHighPart() == 340) {
            // Status 6 marks the quota entry with has_error, and status 0 stores the QuotaResult
            // under menu_extra_object; both then redraw the list. Any other status leaves the
            // entry as it was.
            if (response.getIntExtra("status", 5) == 6) {
                hkStockItems.get(0).putExtra("has_error", true);
                if (sectionedAdapter != null) {
                    sectionedAdapter.notifyDataSetChanged();
                }
            } else if (response.getIntExtra("status", 5) == 0) {
                QuotaResult quotaResult = response.getParcelableExtra("body");
                hkStockItems.get(0).putExtra("menu_extra_object", quotaResult);
                if (sectionedAdapter != null) {
                    sectionedAdapter.notifyDataSetChanged();
                }
            }

        } else if (request.getHighPart() == 428) {
            // A missing status falls back to 6 here, so the card shows the dash and zero
            // placeholders.
            if (response.getIntExtra("status", 6) == 6) {
                stockDesc.setText("-----");
                stockLast.setText("0");
                stockChange.setText("0");
                stockChangePct.setText("0");
            } else if (response.getIntExtra("status", 5) == 0) {
                // A null body on success leaves the card as it was.
                StockQuoteIntent body = response.getParcelableExtra("body");
                if (body != null) {
                	stockDesc.setText(body.getStringExtra("name"));
                        // The doubles become text by string concatenation, so 12.5 shows as 12.5
                        // and 3 as 3.0, with no fixed decimals.
                        stockLast.setText(body.getDoubleExtra("last", 0.0d) + "");
                        stockChange.setText(body.getDoubleExtra("change", 0.0d) + "");
                        stockChangePct.setText("(" + body.getStringExtra("pct_change") + ")");
                        // Update Stock Chart
                        stockChart.loadData(buildChartHtml(body.getStringExtra("chart_url")), "text/html", "utf-8");
                        // The sign of change picks the arrow and colour. Util.signMultiplier equal
                        // to 1 selects the normal arrow set and any other value the Alt set. A
                        // change of exactly 0 shows 0.00 in white with no arrow.
                        if (body.getDoubleExtra("change", 0.0d) < 0) {
                            if (Util.signMultiplier == 1) {
                            	changeArrow.setImageDrawable(getResources().getDrawable(
                                        ResourceIdSets.arrowDownIcons[Util.themeIndex]));
                            } else {
                            	changeArrow.setImageDrawable(getResources().getDrawable(
                                        ResourceIdSets.arrowDownIconsAlt[Util.themeIndex]));
                            }

                            // Both change texts are coloured from the change value, so the percent
                            // text follows the sign of the absolute change.
                            Util.applyChangeColor(getResources(), stockChange, (float) body.getDoubleExtra("change", 0.0d));
                            Util.applyChangeColor(getResources(), stockChangePct, (float) body.getDoubleExtra("change", 0.0d));

                        } else if (body.getDoubleExtra("change", 0.0d) > 0) {
                            if (Util.signMultiplier == 1) {
                            	changeArrow.setImageDrawable(getResources().getDrawable(
                                        ResourceIdSets.arrowUpIcons[Util.themeIndex]));
                            } else {
                            	changeArrow.setImageDrawable(getResources().getDrawable(
                                        ResourceIdSets.arrowUpIconsAlt[Util.themeIndex]));
                            }

                            Util.applyChangeColor(getResources(), stockChange, (float) body.getDoubleExtra("change", 0.0d));
                            Util.applyChangeColor(getResources(), stockChangePct, (float) body.getDoubleExtra("change", 0.0d));

                        } else {
                            stockChange.setText("0.00");
                            stockChange.setTextColor(getResources().getColor(R.color.white));
                            stockChangePct.setTextColor(getResources().getColor(R.color.white));
                            changeArrow.setImageDrawable(null);
                        }
                    }
                }
            }
        else if (request.getHighPart() == 136 ||
                request.getHighPart() == 316) {
            // Merges fresh quotes into positions by code. Replies to 316 match only 6-character
            // codes and replies to 136 only 5-character codes, so 00700 goes with 136 and 600000
            // with 316.
            ArrayList<MarketStatusIntent> body = response.getParcelableArrayListExtra("body");
            List<PlainIntentL> justUpdated = new ArrayList<PlainIntentL>();
            if (body != null && !body.isEmpty()) {
                for (int i = 0; i < positions.size(); i++) {
                    PlainIntentL intent = positions.get(i);
                    boolean updated = false;
                    for (MarketStatusIntent status : body) {
                        if (request.getHighPart() == 316
                                && positions.get(i).getStringExtra("aa1").length() != 6) {
                            continue;
                        }
                        if (request.getHighPart() == 136
                                && positions.get(i).getStringExtra("aa1").length() != 5) {
                            continue;
                        }
                        // Codes are compared as integers, so a position code 00700 matches a reply
                        // code 700.
                        if (Util.parseIntSafe(intent.getStringExtra("aa1")) ==
                                status.getIntExtra("code", -1)) {
                            // update the item
                            intent.putExtra("aa0", status.getStringExtra("desp"));
                            // Prices are stored back as text, which is how updatePortfolioSummary
                            // parses them; change and pct_change are stored as floats.
                            intent.putExtra("aa3", Float.valueOf(status.getFloatExtra("last", 0)).toString());
                            intent.putExtra("aa6", Float.valueOf(status.getFloatExtra("prev_close", 0)).toString());
                            intent.putExtra("aa7", status.getFloatExtra("change", 0));
                            intent.putExtra("aa8", status.getFloatExtra("pct_change", 0));
                            updated = true;
                            break;
                        }
                    }
                    // A position in this reply's market that got no quote is collected and then
                    // removed. An hkex holding missing from a 136 reply, or a mamk, shan or shen
                    // holding missing from a 316 reply, leaves the summary; other markets stay.
                    if (!updated) {
                        if (request.getHighPart() == 136) {
                            if (positions.get(i).getStringExtra("aa12").equalsIgnoreCase("hkex")) {
                                justUpdated.add(positions.get(i));
                            }
                        } else if (positions.get(i).getStringExtra("aa12").equalsIgnoreCase("mamk")
                                || positions.get(i).getStringExtra("aa12").equalsIgnoreCase("shan")
                                || positions.get(i).getStringExtra("aa12").equalsIgnoreCase("shen")) {
                            justUpdated.add(positions.get(i));
                        }
                    }
                }

                // Removal is a second pass that takes out the first position with an equal aa1
                // string, so the loop above never changes the list it walks.
                for (int i = 0; i < justUpdated.size(); i++) {
                    for (int j = 0; j < positions.size(); j++) {
                        if (justUpdated.get(i).getStringExtra("aa1").equals(positions.get(j).getStringExtra("aa1"))) {
                            positions.remove(j);
                            break;
                        }
                    }
                }
            }
            // Decremented even when the body is null or empty, so a failed reply still lets the
            // summary run once the last outstanding reply arrives.
            pendingRequests--;
            if (pendingRequests == 0) {
                updatePortfolioSummary();
            }

        }
    }

    /**
     * Sums P/L, cost at previous close and value at last price over positions, then fills the
     * grow, fall, P/L percent and market value texts. Prices are first scaled by a fixed currency
     * factor. It runs when pendingRequests reaches 0, or straight from requestQuotes when there is
     * nothing to quote.
     */
    public void updatePortfolioSummary() {
        // Compute total P/L
        // Compute total cost
        double total_p_l = 0;
        double total_cost = 0;
        double total_value = 0;
        int positiveCount = 0;
        int negativeCount = 0;

        // Closes the activity's loading dialog, if one is showing, before the texts are filled.
        if (((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
        }
        for (Intent j : positions) {
            double last = 0;
            // A missing or unparsable price counts as 0. With the last price missing, a previous
            // close of 10 and aa2 of 100, the position adds -1000 to the P/L.
            try {
                last = Double.parseDouble(j.getStringExtra("aa3"));
            } catch (Exception ex) {
            }
            double prevClose = 0;
            try {
                prevClose = Double.parseDouble(j.getStringExtra("aa6"));
            } catch (Exception ex) {
            }
            // The factor is 1.20 for cny or rmb and 7.8 for usd; other currencies keep 1. With 100
            // units in usd, a last price of 10 and a previous close of 9.5 become 78 and 74.1,
            // adding 390 P/L, 7410 cost and 7800 value.
            double divisor = 1;
            String currency = j.getStringExtra("aa14").toLowerCase();
            if (currency.equalsIgnoreCase("cny") || currency.equalsIgnoreCase("rmb")) {
                divisor = 1.20;
            } else if (currency.equalsIgnoreCase("usd")) {
                // US Dollar, use (1 USD = 7.8 HKD)
                divisor = 7.8;
            }
            last = last * divisor;
            prevClose = prevClose * divisor;
            // hkex positions always add to the totals. mamk, shan and shen positions add only
            // while Util.enabled is set, and any other market adds nothing.
            if (j.getStringExtra("aa12").equalsIgnoreCase("hkex")) {
                total_p_l += j.getDoubleExtra("aa2", 0) * (last - prevClose);
                total_cost += j.getDoubleExtra("aa2", 0) * prevClose;
                total_value += j.getDoubleExtra("aa2", 0) * last;
            }

            if (Util.enabled) {
                // a share counted
                if (j.getStringExtra("aa12").equalsIgnoreCase("mamk") ||
                        j.getStringExtra("aa12").equalsIgnoreCase("shan") ||
                        j.getStringExtra("aa12").equalsIgnoreCase("shen")) {
                    total_p_l += j.getDoubleExtra("aa2", 0) * (last - prevClose);
                    total_cost += j.getDoubleExtra("aa2", 0) * prevClose;
                    total_value += j.getDoubleExtra("aa2", 0) * last;
                }
            }
            // With Util.enabled, every position is counted whatever its market; otherwise only
            // hkex positions are counted. A P/L of exactly 0 goes into neither count.
            if (Util.enabled || j.getStringExtra("aa12").equalsIgnoreCase("hkex")) {
                // check positive, negative count
                if ((j.getDoubleExtra("aa2", 0) * (last - prevClose)) > 0) {
                    positiveCount++;
                } else if ((j.getDoubleExtra("aa2", 0) * (last - prevClose)) < 0) {
                    negativeCount++;
                }
            }
        }

        // Compute Today P&L (%)
        double todayPl = total_p_l / total_cost * 100;
        // todayPl is P/L over cost times 100; in the usd example 390 / 7410 * 100 is about 5.263,
        // shown as +5.26%.
        double marketValue = total_value;
        growCountText.setText("" + positiveCount);
        fallCountText.setText("" + negativeCount);
        // Both denominators are positions.size(), which includes positions whose market adds
        // nothing to the totals.
        growTotalText.setText("/" + positions.size());
        fallTotalText.setText("/" + positions.size());
        // A zero cost makes todayPl NaN or infinite, which is shown as 0.00; otherwise it is
        // rounded to two places. The plus sign is added only above 0, and a negative value keeps
        // its own minus sign.
        String todayPLSr = Double.isNaN(todayPl) || Double.isInfinite(todayPl) ? "0.00" : Util.formatWithDecimals(Util.roundToBigDecimal(todayPl, 2).doubleValue(), 2);
        todayPlText.setText((todayPl > 0 ? "+" : "") + todayPLSr + "%");
        // Market value is rounded to whole units, so 7800.4 shows as 7800.
        marketValueText.setText(Util.formatWithDecimals(Util.roundToBigDecimal(marketValue, 0).doubleValue(), 0));
    }

    /**
     * Builds a styled two-button dialog whose buttons come back to onClick(View) as
     * button_popup_confirm and button_popup_cancel. A null title hides the title and a null text
     * hides the message. A shown message gets unlimited lines, the given gravity and 20 dp side
     * margins. The caller shows the dialog and keeps it in dialog so the click cases can dismiss
     * it.
     */
    private Dialog createMessageDialog(String title, final String text, int gravity) {
        final Dialog dialog = new Dialog(getActivity(),
                R.style.AddPortfolioDialog);
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.popup_styled_message_box_with_two_button, null);

        View confirmButton = layout.findViewById(R.ViewIds.button_popup_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        View cancelButton = layout.findViewById(R.ViewIds.button_popup_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        TextView titleText = ((TextView) layout.findViewById(R.ViewIds.text_view_title));
        if (titleText != null) {
            if (title != null) {
                titleText.setText(title);
            } else {
                titleText.setVisibility(View.GONE);
            }
        }
        TextView messageText = ((TextView) layout.findViewById(R.ViewIds.text_view_message));
        if (messageText != null) {
            if (text != null) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setMaxLines(Integer.MAX_VALUE);
                messageText.setText(text);
                messageText.setGravity(gravity);
                // The cast needs the message view's parent in this layout to be a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageText.getLayoutParams();
                params.leftMargin = params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        20, getActivity().getResources().getDisplayMetrics());
                messageText.setLayoutParams(params);
            } else {
                messageText.setVisibility(View.GONE);
            }
        }
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * OK listener of the footer logout confirmation. It clears the cookies, the saved trading
     * password and the login flag, then the activity's login state and access level, and restores
     * the basic quote shortcut, saving each change. which is ignored, so any button given this
     * listener logs out.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        NetUtil.cookiesChanged = false;
        NetUtil.cookies.clear();
        MainActivity activity;
        settingsIntent.putExtra("password", "");
        AppSettingsStore.saveTradingPassword(getActivity(), settingsIntent);
        settingsIntent.putExtra("is_login", false);
        AppSettingsStore.saveIsLogin(getActivity(), settingsIntent);
        activity = (MainActivity) getActivity();
        activity.setLoginIntent(null);
        activity.clearAccessLevelIfLoggedOut();
        settingsIntent.restoreBasicQuoteShortcut();
        AppSettingsStore.saveMenuContainBasicQuote(getActivity(), settingsIntent);
    }

    /**
     * Maps a request code to a PairedFlagIntent tagged with TAG. Codes 0 and 5 build the 108
     * search, with 5 adding page 1 of 20. Code 1 builds 100, 3 the 340 quota and 4 the 428 home
     * quote. 1000 and 1001 build the 136 position quote with quality 0 or 2, and 1002 the 316
     * quote. Other codes get only the action.
     */
    @Override
    protected PairedFlagIntent createRequest(int requestCode) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(TAG);

        switch (requestCode) {
            case 0:
                request.setParts(108, 0);
                request.putExtra("language", settingsIntent.getIntExtra("language", 0));
                break;
            case 1:
                request.setHighPart(100);
                break;
            case 3:
                request.setHighPart(340);
                request.putExtra("language", settingsIntent.getIntExtra("language", 0));
                break;
            case 4:
                request.setHighPart(428);
                request.putExtra("language", settingsIntent.getIntExtra("language", 0));
                break;
            case 5:
                request.setParts(108, 0);
                request.putExtra("language", settingsIntent.getIntExtra("language", 0));
                request.putExtra("page_no", 1);
                request.putExtra("page_size", 20);
                break;
            case 1000: {
                request.setParts(136, 1);
                request.putExtra("language", settingsIntent.getIntExtra("language", 0));
                request.putExtra("quality", 0);
                MainActivity activity = (MainActivity) getActivity();
                // Without a launch intent the member id is the text null, not a null value.
                request.putExtra("member_id", activity.hasLaunchIntent()
                        ? activity.getUserSession().getStringExtra("member_id")
                        : "null");
                request.putExtra("is_update", false);
                request.putExtra("type_id", 1);
                break;
            }
            case 1001: {
                request.setParts(136, 1);
                request.putExtra("language", settingsIntent.getIntExtra("language", 0));
                request.putExtra("quality", 2);
                MainActivity activity = (MainActivity) getActivity();
                request.putExtra("member_id", activity.hasLaunchIntent()
                        ? activity.getUserSession().getStringExtra("member_id")
                        : "null");
                request.putExtra("is_update", false);
                request.putExtra("type_id", 1);
                break;
            }
            case 1002:
                request.setParts(316, 0);
                request.putExtra("language", settingsIntent.getIntExtra("language", 0));
                request.putExtra("quality", 0);
                break;
            default:
                break;
        }

        return request;
    }

    /**
     * Events 1 and 514 are swallowed. Event 513 finishes the activity unless menuStatus is 1; in
     * that case it logs out and redirects. Other codes go to the base class.
     */
    @Override
    public void onReceiveEvent(int code) {
        switch (code) {
            case 1:
                break;
            case 513:
                if (menuStatus != 1) {
                    getActivity().finish();
                } else {
                    ((MainActivity) getActivity()).logoutAndRedirect(true, false);
                }
                break;
            case 514:
                break;
            default:
                super.onReceiveEvent(code);
                break;
        }
    }

    /**
     * Event 41 opens the product icon help URL for the saved language index in full-screen page 52
     * on container_landing; event 44 is ignored.
     */
    @Override
    public void onEventClick(int id, View view) {
        switch (id) {
            case 44:
                break;
            case 41: {
                Bundle args = new Bundle();
                args.putString("message", AppUrls.productIconHelpUrls[settingsIntent.getIntExtra("language", 0)]);
                args.putBoolean("source", true);
                ((MainActivity) getActivity()).handleFullScreenRequest(52, args, R.ViewIds.container_landing);
                break;
            }
            default:
                super.onEventClick(id, view);
                break;
        }
    }

    /**
     * Central click handler for the views bound in bindListeners and the buttons of
     * createMessageDialog, switching on view id.
     */
    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        Bundle args = new Bundle();
        int id = v.getId();
        switch (id) {
            case R.ViewIds.layout_home_page_menu_btn_1:
                // Logged out, the button opens a fixed https page in another app as a new task.
                // Logged in, it becomes logout: menuStatus is marked so the 513 event logs out
                // instead of finishing.
                if (!(((MainActivity) getActivity()).isLoggedIn())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://customer.broker.example/cis"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    menuStatus = 1;
                    Util.showConfirmDialog(getFragmentManager(), getString(R.string.login_confirm_logout));
                }
                break;

            // Buttons 2 to 6 build entries with the same page id as a tool entry (511, 523, 503,
            // 524, 505), so they pass through the same gating in onMenuItemSelected as a menu tap.
            case R.ViewIds.layout_home_page_menu_btn_2:
                onMenuItemSelected(new PageIntent(R.string.menu_title_e_statment, IconIds.eStatementIcons[Util.themeIndex], R.drawable.cms_tab_e_statement_selector_female, false, 511, false, false, true));
                break;
            case R.ViewIds.layout_home_page_menu_btn_3:
                onMenuItemSelected(new PageIntent(R.string.menu_title_edda, IconIds.personalInfoIcons[Util.themeIndex], R.drawable.cms_tab_personal_info_selector_female, false, 523, false, false, true));
                break;

            case R.ViewIds.layout_home_page_menu_btn_4:
                onMenuItemSelected(new PageIntent(R.string.menu_title_buy_sell, IconIds.buySellIcons[Util.themeIndex], R.drawable.cms_tab_place_order_selector_female, false, 503, false, false, true));
                break;

            case R.ViewIds.layout_home_page_menu_btn_5:
                onMenuItemSelected(new PageIntent(R.string.menu_title_grey_market, IconIds.greyMarketIcons[Util.themeIndex], R.drawable.cms_main_menu_grey_market_female, false, 524, false, false, true));
                break;

            case R.ViewIds.layout_home_page_menu_btn_6:
                onMenuItemSelected(new PageIntent(R.string.menu_title_account_info, IconIds.accountInfoIcons[Util.themeIndex], R.drawable.cms_tab_account_info_selector_female, false, 505, false, false, true));
                break;

            // Resets the search and blanks the chart, then reloads the cached chartHtml 300 ms
            // later through a Handler made on this thread. Clearing homeSearchEdit also runs
            // afterTextChanged with empty text.
            case R.ViewIds.image_view_home_page_stock_search_clear:
                searchResults.clear();
                searchResultList.setVisibility(View.GONE);
                stockSearchAdapter.notifyDataSetChanged();
                searchClearButton.setVisibility(View.GONE);
                searchBarArrow.setVisibility(View.VISIBLE);
                homeSearchEdit.setText("");
                Util.hideKeyboard(getActivity(), homeSearchEdit);
                focusView.requestFocus();
                stockChart.loadUrl("about:blank");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stockChart.loadData(chartHtml, "text/html", "utf-8");
                    }
                }, 300);
                break;

            // Restores the saved shortcuts. If the warning banner is visible, it collapses it with
            // an animation, stops its indicator animation and resets the adapter selection before
            // redrawing.
            case R.ViewIds.button_reset_shortcut:
                reloadShortcuts();
                if (warningLayout.isShown()) {
                    warningLayout.setVisibility(View.GONE);
                    warningLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale_100_to_0_pivot_top));
                    ((AnimationDrawable) warningIndicator.getDrawable()).stop();
                    menuAdapter.setSelected(0);
                }
                sectionedAdapter.notifyDataSetChanged();
                break;
            case R.ViewIds.layout_portfolio_before_login:
                activity.openPage(516);
                break;
            // Offers last access, basic and detailed as default quote types with defaultQuoteType
            // preselected; index 0, last access, is the value onResume checks in
            // default_quote_type.
            case R.ViewIds.text_view_default_quote: {
                ArrayList<String> items = new ArrayList<>();
                items.add(getString(R.string.main_menu_default_last_access));
                items.add(getString(R.string.main_menu_default_basic_quote));
                items.add(getString(R.string.main_menu_default_detailed_quote));
                activity.showListPopupWithFlag(v, getString(R.string.main_menu_default_quote_sub),
                        items, this, defaultQuoteType, false);
                break;
            }
            case R.ViewIds.button_popup_cancel:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;

            // Confirm in a dialog from createMessageDialog opens page 101 before dismissing it.
            case R.ViewIds.button_popup_confirm:
                ((MainActivity) getActivity()).openPage(101);
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;

            // All six tab headers share this block. It hides the keyboard, clears the sectioned
            // adapter and loads the tab's items into visibleItems. It stores home_selected_tab (10
            // home, 0 quote, 1 market, 2 HK and SH, 4 US, 3 tools), switches between home page and
            // list, sets the header backgrounds and saves the tab.
            case R.ViewIds.layout_main_menu_header_home_page:
            case R.ViewIds.layout_main_menu_header_market:
            case R.ViewIds.layout_main_menu_header_tools:
            case R.ViewIds.layout_main_menu_header_sh_hk_stock:
            case R.ViewIds.layout_main_menu_header_quote:
            case R.ViewIds.layout_main_menu_header_us_stock:
                Util.hideKeyboard(getActivity(), homeSearchEdit);
                focusView.requestFocus();
                sectionedAdapter.clearAll();
                if (v.getId() == R.ViewIds.layout_main_menu_header_quote) {
                    visibleItems.addAll(quoteItems);
                    settingsIntent.putExtra("home_selected_tab", 0);
                    // refreshMenu runs right after the tab is stored, for every tab except tools,
                    // which calls selectMenuItem(110) instead.
                    activity.refreshMenu();
                }
                if (v.getId() == R.ViewIds.layout_main_menu_header_market) {
                    visibleItems.addAll(marketItems);
                    settingsIntent.putExtra("home_selected_tab", 1);
                    activity.refreshMenu();
                }
                if (v.getId() == R.ViewIds.layout_main_menu_header_sh_hk_stock) {
                    visibleItems.addAll(hkStockItems);
                    settingsIntent.putExtra("home_selected_tab", 2);
                    activity.refreshMenu();
                    // The HK and SH tab also sends the 340 quota request, whose reply updates
                    // hkStockItems index 0.
                    requestPortfolioData();
                }
                if (v.getId() == R.ViewIds.layout_main_menu_header_us_stock) {
                    visibleItems.addAll(usStockItems);
                    settingsIntent.putExtra("home_selected_tab", 4);
                    activity.refreshMenu();
                }
                if (v.getId() == R.ViewIds.layout_main_menu_header_tools) {
                    visibleItems.addAll(toolItems);
                    // Tools is the one tab with section headers; the keys 0, 1 and 15 match the
                    // positions described in buildMenuItems.
                    sectionedAdapter.addSection(0, getString(R.string.menu_title_tab_quote));
                    sectionedAdapter.addSection(1, getString(R.string.menu_title_tab_portfolio_and_transactions));
                    sectionedAdapter.addSection(15, getString(R.string.menu_title_tab_other));

                    sectionedAdapter.notifyDataSetChanged();
                    settingsIntent.putExtra("home_selected_tab", 3);
                    activity.selectMenuItem(110);
                }
                if (v.getId() == R.ViewIds.layout_main_menu_header_home_page) {
                    settingsIntent.putExtra("home_selected_tab", 10);
                    // The home tab shows no list; it sends the 428 request whose reply fills the
                    // quote card and chart.
                    requestHomeData();
                    activity.refreshMenu();
                }
                sectionedAdapter.notifyDataSetChanged();
                homeLayout.setVisibility((v.getId() == R.ViewIds.layout_main_menu_header_home_page) ? View.VISIBLE : View.GONE);
                menuListView.setVisibility((v.getId() == R.ViewIds.layout_main_menu_header_home_page) ? View.GONE : View.VISIBLE);
                // homePageHeader always gets the plain tab background, even when it is the
                // selected tab.
                homePageHeader.setBackgroundResource(R.drawable.cms_home_tab);
                quoteHeader.setBackgroundResource(
                        (v.getId() == R.ViewIds.layout_main_menu_header_quote) ? R.drawable.cms_home_tab_selected_female : R.drawable.cms_home_tab);
                marketHeader.setBackgroundResource(
                        (v.getId() == R.ViewIds.layout_main_menu_header_market) ? R.drawable.cms_home_tab_selected_female : R.drawable.cms_home_tab);
                shHkStockHeader.setBackgroundResource(
                        (v.getId() == R.ViewIds.layout_main_menu_header_sh_hk_stock) ? R.drawable.cms_home_tab_selected_female : R.drawable.cms_home_tab);
                usStockHeader.setBackgroundResource(
                        (v.getId() == R.ViewIds.layout_main_menu_header_us_stock) ? R.drawable.cms_home_tab_selected_female : R.drawable.cms_home_tab);
                toolsHeader.setBackgroundResource(
                        (v.getId() == R.ViewIds.layout_main_menu_header_tools) ? R.drawable.cms_home_tab_selected_female : R.drawable.cms_home_tab);
                // Saved last, so the stored tab matches what onResume replays.
                AppSettingsStore.saveHomeSelectedTab(getActivity(), settingsIntent);
                break;

            case R.ViewIds.layout_trading_quota_hk:
                openPage(89);
                break;

            case R.ViewIds.layout_trading_quota_sh:
                openPage(85);
                break;

            case R.ViewIds.button_stock_search_cancel:
                searchResults.clear();
                stockSearchAdapter.notifyDataSetChanged();
                focusView.requestFocus();
                break;

            case R.ViewIds.button_main_menu_footer_login:
                // A tap while the confirmation is already showing does nothing. Otherwise a new
                // confirmation is built with this fragment as the OK listener, which runs
                // onClick(DialogInterface) to log out. Without a launch intent, full-screen page
                // 51 opens instead.
                if (activity.hasLaunchIntent()) {
                    if (dialog != null && dialog.isShowing()) {

                    } else {
                        dialog = Util.buildConfirmDialog(activity, getString(R.string.login_confirm_logout),
                                getString(R.string.ok), this, getString(R.string.cancel), null);
                        dialog.show();
                    }
                } else {
                    activity.handleFullScreenRequest(51, null, R.ViewIds.container_surface);
                }
                break;
            case R.ViewIds.button_main_menu_footer_share: {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_title));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.tell_a_friend_message));
                share.setType("text/plain");
                // Any exception from starting the chooser is ignored.
                try {
                    startActivity(Intent.createChooser(share, getString(R.string.tell_a_friend_share)));
                } catch (Exception e) {
                    // do nothing
                }
                break;
            }
            case R.ViewIds.text_view_home_page_disclaimer_prompt:
                activity.showDisclaimer();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * A menu list tap is cast to PageIntent and takes the same onMenuItemSelected path as the home
     * buttons.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

        MainActivity activity = (MainActivity) getActivity();
        if (a.getId() == R.ViewIds.section_list_view_menu) {

            onMenuItemSelected((PageIntent) a.getItemAtPosition(position));
        }
    }

    /**
     * Wraps the chart URL in an img tag sized to fill the WebView and caches the result in
     * chartHtml. A null URL becomes the text null through String.valueOf.
     */
    private String buildChartHtml(String chartUrlMain) {
        StringBuilder htmlData = new StringBuilder();
        // escape the quote that would end the src attribute
        htmlData.append("<img src='").append(String.valueOf(chartUrlMain).replace("'", "&#39;")).append("' width=\"100%\" height=\"100%\"/>");
        chartHtml = htmlData.toString();
        Util.logMessage(TAG, "url data: " + htmlData);
        return htmlData.toString();
    }

    /**
     * Before opening, it resets the saved page stack to the single entry 62, turns off
     * display_rotate_box and records menuId as last_access_page, saving each change; MainActivity
     * then opens the page.
     */
    public void openPage(int menuId) {
        ArrayList<Integer> pageStack = new ArrayList<>();
        pageStack.add(62);
        settingsIntent.putExtra("page_stack", pageStack);
        AppSettingsStore.savePageStack(getActivity(), settingsIntent);
        settingsIntent.putExtra("display_rotate_box", false);
        AppSettingsStore.saveDisplayRotateBox(getActivity(), settingsIntent);
        settingsIntent.putExtra("last_access_page", menuId);
        AppSettingsStore.saveLastAccessPage(getActivity(), settingsIntent);
        ((MainActivity) getActivity()).openPage(menuId);
    }

    /**
     * Checks run in order. Market-specific pages are refused while Util.enabled is off, and page
     * 95 needs the price alert agreement and a device token. Page 71 saves its dynamic URL and
     * type, and quote pages update last_access_quote. Page 500 while logged in becomes a logout
     * confirmation, and page 130 opens nothing. The last_access_quote update happens before the
     * 500 and 130 returns.
     */
    public void onMenuItemSelected(PageIntent item) {
        final MainActivity activity = (MainActivity) getActivity();
        if (Util.isMarketSpecificCode(item.getIntExtra("page_id", -1)) && !Util.enabled) {
            Util.showSuccessFailSimple(getChildFragmentManager(),
                    getString(R.string.cms_sh_sz_snapshot_not_available_in_hk), false, null);
            return;
        }
        if (item.getIntExtra("page_id", -1) == 95) {
            // On first use an agreement dialog is shown and the method returns. Agreeing saves the
            // flag, then opens page 95 if aa_device_id is set or shows the missing device id
            // message if not. Declining has no listener, so the flag stays false and the dialog
            // appears again on the next tap.
            if (!settingsIntent.getBooleanExtra("price_alert_agree_reminder", false)) {
                dialog = Util.buildConfirmDialog(getActivity(),
                        getString(R.string.price_alert_reminder_message),
                        getString(R.string.price_alert_reminder_agree),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                settingsIntent.putExtra("price_alert_agree_reminder", true);
                                AppSettingsStore.savePriceAlertAgreeReminder(getActivity(), settingsIntent);
                                if (settingsIntent.getStringExtra("aa_device_id") == null) {
                                    dialog = Util.buildOneButtonDialog(activity,
                                            getString(R.string.price_alert_err_no_device_id_msg,
                                                    getString(R.string.app_name)),
                                            getString(R.string.confirm), null);
                                    dialog.show();
                                } else {
                                    ((MainActivity) getActivity()).openPage(95);
                                }
                            }
                        }, getString(R.string.price_alert_reminder_disagree), null);
                dialog.show();
                return;
            }
            // Once agreed, a null or empty device token from the activity blocks the page with a
            // one-button message.
            if (activity.getDeviceToken() == null || "".equals(activity.getDeviceToken())) {
                dialog = Util.buildOneButtonDialog(activity,
                        getString(R.string.price_alert_err_no_device_id_msg,
                                getString(R.string.app_name)),
                        getString(R.string.confirm), null);
                dialog.show();
                return;
            }
        }
        // Page 71 carries its target in action_url and action_type, which are saved as the dynamic
        // page before opening.
        if (item.getIntExtra("page_id", -1) == 71) {
            settingsIntent.putExtra("dynamic_page_url", item.getStringExtra("action_url"));
            settingsIntent.putExtra("dynamic_page_type", item.getStringExtra("action_type"));
            AppSettingsStore.saveDynamicPage(getActivity(), settingsIntent);
        } else if (item.getIntExtra("page_id", -1) != 72 && item.getIntExtra("page_id", -1) != 84) {
            if (item.getIntExtra("page_id", -1) == 73 || item.getIntExtra("page_id", -1) == 0) {
                settingsIntent.putExtra("last_access_quote", 2);
                AppSettingsStore.saveLastAccessQuote(getActivity(), settingsIntent);
            }
        } else {
            settingsIntent.putExtra("last_access_quote", 1);
            AppSettingsStore.saveLastAccessQuote(getActivity(), settingsIntent);
        }
        // Page 500 while logged in marks menuStatus so the 513 event logs out, and opens nothing
        // itself.
        if (item.getIntExtra("page_id", -1) == 500 && activity.isLoggedIn()) {
            menuStatus = 1;
            Util.showConfirmDialog(getFragmentManager(), getString(R.string.login_confirm_logout));
            return;
        }
        Util.logMessage(TAG, "onMenuItemClick:" + item.getIntExtra("page_id", 0));
        int pageId = item.getIntExtra("page_id", 0);
        // An entry flagged is_tarding_quota opens page 85 whatever its page_id.
        if (item.getBooleanExtra("is_tarding_quota", false)) {
            pageId = 85;
        }
        if (item.getIntExtra("page_id", -1) == 130) {
            return;
        }
        openPage(pageId);
    }

    /**
     * Replays the saved tab, falling back to home when the HK and SH tab is saved but isShowShHk
     * is false. An unknown tab value clicks nothing. It then resyncs shortcuts, hides the warning
     * banner and resets the warrant and CBBC sorting. When default_quote_type is 0, it marks the
     * default quote entry from last_access_quote before redrawing.
     */
    @Override
    public void onResume() {
        super.onResume();
        Util.logMessage(TAG, "onResume");

        int selectedTab = settingsIntent.getIntExtra("home_selected_tab", 10);
        if (!((MainActivity) getActivity()).isShowShHk() && selectedTab == 2) {
            selectedTab = 10;
        }
        switch (selectedTab) {
            case 10: // Home
                homePageHeader.performClick();
                break;
            case 0: // Quote
                quoteHeader.performClick();
                break;
            case 2: // HK & SH
                shHkStockHeader.performClick();
                break;
            case 1: // Market
                marketHeader.performClick();
                break;
            case 3: // Tools
                toolsHeader.performClick();
                break;
            case 4: // US
                usStockHeader.performClick();
                break;
        }

        // Make sure shortcuts are synchronized
        reloadShortcuts();
        warningLayout.setVisibility(View.GONE);
        // Stops the indicator animation only when a drawable is set.
        if ((AnimationDrawable) warningIndicator.getDrawable() != null) {
            ((AnimationDrawable) warningIndicator.getDrawable()).stop();
        }

        // Runs even when the banner was already hidden, so every resume starts with selection 0.
        menuAdapter.setSelected(0);

        settingsIntent.putExtra("related_warrants_sorting", 0);  // 0 is default sort
        settingsIntent.putExtra("related_cbbcs_sorting", 0);

        if (settingsIntent.getIntExtra("default_quote_type", 2) == 0) {
            int lastAccessQuote = settingsIntent.getIntExtra("last_access_quote", 2);
            switch (lastAccessQuote) {
                // Value 1 gives entries 84 and 72 show_default true and entries 0 and 73 false;
                // value 2 reverses this. Other values change nothing, and entries with other ids
                // keep their flag.
                case 1:
                    for (Intent i : hkStockItems) {
                        if (i.getIntExtra("page_id", -1) == 84
                                || i.getIntExtra("page_id", -1) == 72) {
                            i.putExtra("show_default", true);
                        } else if (i.getIntExtra("page_id", -1) == 0
                                || i.getIntExtra("page_id", -1) == 73) {
                            i.putExtra("show_default", false);
                        }
                    }

                    for (Intent i : quoteItems) {
                        if (i.getIntExtra("page_id", -1) == 84) {
                            i.putExtra("show_default", true);
                        } else if (i.getIntExtra("page_id", -1) == 0) {
                            i.putExtra("show_default", false);
                        }
                    }
                    break;
                case 2:
                    for (Intent i : hkStockItems) {
                        if (i.getIntExtra("page_id", -1) == 84
                                || i.getIntExtra("page_id", -1) == 72) {
                            i.putExtra("show_default", false);
                        } else if (i.getIntExtra("page_id", -1) == 0
                                || i.getIntExtra("page_id", -1) == 73) {
                            i.putExtra("show_default", true);
                        }
                    }
                    for (Intent i : quoteItems) {
                        if (i.getIntExtra("page_id", -1) == 84) {
                            i.putExtra("show_default", false);
                        } else if (i.getIntExtra("page_id", -1) == 0) {
                            i.putExtra("show_default", true);
                        }
                    }
                    break;
            }
        }
        sectionedAdapter.notifyDataSetChanged();
    }

    /**
     * Each change to a non-empty text sends a new search (request code 0, market_id 6) with the
     * whole text as keyword, so typing abc sends a, ab and abc. Replies land in the 108 branch of
     * onResponse. Empty text only hides the results and shows the arrow. stockSearchEdit shares
     * this watcher, so its text also drives the home search views.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().length() > 0) {
            searchResultList.setVisibility(View.VISIBLE);
            searchClearButton.setVisibility(View.VISIBLE);
            searchBarArrow.setVisibility(View.GONE);

            // The language is put again here after getRequest, so the search carries the current
            // setting.
            PairedFlagIntent request = getRequest(0);
            request.putExtra("language", settingsIntent.getIntExtra("language", 0));
            request.putExtra("keyword", s.toString());
            request.putExtra("market_id", 6);

            ((BaseActivity) getActivity()).sendRequest(request, this);

        } else {
            searchResultList.setVisibility(View.GONE);
            searchClearButton.setVisibility(View.GONE);
            searchBarArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Util.logMessage(TAG, "beforeTextChanged: " + s.toString() + " start: " + start + " count: " + count + " after: " + after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Util.logMessage(TAG, "onTextChanged: " + s.toString() + " start: " + start + " before: " + before + " count: " + count);
    }

    /**
     * Clearing the search text before stopping runs afterTextChanged with empty text, which hides
     * the result list and the clear button for the next start.
     */
    @Override
    public void onStop() {
        homeSearchEdit.setText("");
        super.onStop();
    }

    /**
     * Any long press shows the edit-shortcut message dialog. A dialog already held in dialog is
     * dismissed first, because the field keeps one at a time.
     */
    @Override
    public void onMenuItemLongClick(int position, int section, PageIntent item) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = createMessageDialog(null, getString(R.string.menu_edit_shortcut), Gravity.CENTER);
        dialog.show();
    }

    /**
     * Sends request code 4, which createRequest builds as the 428 home quote.
     */
    private void requestHomeData() {
        PairedFlagIntent request = getRequest(4);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Sends request code 3, the 340 quota request whose reply goes to hkStockItems index 0.
     */
    private void requestPortfolioData() {
        PairedFlagIntent request = getRequest(3);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Groups position codes into hkex codes and A-share codes, with Shenzhen codes stored negated.
     * It then sends one request for each non-empty set and counts them in pendingRequests, so
     * updatePortfolioSummary runs after the last reply. With no positions, or no codes in either
     * set, the summary is updated at once.
     */
    private void requestQuotes() {
        if (positions == null || positions.isEmpty()) {
            updatePortfolioSummary();
        } else {
            // Sets drop duplicate codes, so two positions in the same stock send one code.
            Set<Integer> unavailableCodes = new HashSet<>();  // HKS codes
            Set<Integer> residualCodes = new HashSet<>();   // A share codes

            for (PlainIntentL i : positions) {
                String market = i.getStringExtra("aa12");
                String code = i.getStringExtra("aa1");
                if (market.equalsIgnoreCase("hkex")) {
                    unavailableCodes.add(Util.parseIntSafe(i.getStringExtra("aa1")));
                } else if (market.equalsIgnoreCase("mamk")) {
                    // mamk codes are zero-padded to 6 digits before the market check, so 1 becomes
                    // 000001; a code classed as SZA is stored negated.
                    if (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(code)))) == AppUrls.MarketCode.SZA) {
                        residualCodes.add(-Util.parseIntSafe(code));  // negative code marks Shenzhen
                    } else {
                        residualCodes.add(Util.parseIntSafe(i.getStringExtra("aa1")));
                    }
                } else if (market.equalsIgnoreCase("shan")) {
                    residualCodes.add(Util.parseIntSafe(i.getStringExtra("aa1")));
                } else if (market.equalsIgnoreCase("shen")) {
                    residualCodes.add(-Util.parseIntSafe(code));  // negative code marks Shenzhen
                }
            }

            MainActivity activity = ((MainActivity) getActivity());
            if (activity.isLoggedIn() && activity.hasLaunchIntent()) {
                accessLevel = activity.getUserSession().getIntExtra("access_level", 0);
                accessLevelSh = activity.getUserSession().getIntExtra("access_level_sh", 0);
            }

            if (unavailableCodes.isEmpty() && residualCodes.isEmpty()) {
                updatePortfolioSummary();
            } else {
                // The count is set before any request goes out, so an early reply cannot take it
                // to 0 while others are still to be sent.
                pendingRequests = 0;
                if (!unavailableCodes.isEmpty()) pendingRequests++;
                if (!residualCodes.isEmpty() && Util.enabled) pendingRequests++;
                if (!unavailableCodes.isEmpty()) {
                    // Access level 3 asks for quality 0 (code 1000) and any other level for
                    // quality 2 (code 1001); both build the 136 request.
                    if (accessLevel != 3) {
                        PairedFlagIntent request = getRequest(1001);
                        request.putExtra("code_list", new ArrayList<Integer>(unavailableCodes));
                        ((MainActivity) getActivity()).sendRequest(request, this);
                    } else {
                        PairedFlagIntent request = getRequest(1000);
                        request.putExtra("code_list", new ArrayList<Integer>(unavailableCodes));
                        ((MainActivity) getActivity()).sendRequest(request, this);
                    }
                }
                // A-share codes are quoted through 1002 (high part 316) only while Util.enabled is
                // set, matching the pendingRequests count above.
                if (!residualCodes.isEmpty() && Util.enabled) {
                    PairedFlagIntent request = getRequest(1002);
                    request.putExtra("code_list", new ArrayList<Integer>(residualCodes));
                    ((MainActivity) getActivity()).sendRequest(request, this);
                }
            }
        }

    }

}
