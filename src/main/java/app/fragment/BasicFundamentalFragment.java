/*
 * Shows fundamental data for one stock code across eight pages chosen by currentPage: pages 0 to 4
 * load a web chart whose URL buildUrl assembles, page 5 fills a short-sell list, page 6 hosts a
 * WatchlistFragment, and page 7 lays out related warrant or CBBC codes in a grid. onPreCreateView
 * takes the shared settings, createView finds the views, initViews restores the code and page from
 * those settings, and bindListeners wires adapters and the chart. onResume then asks for the stock
 * name and calls refreshPage, while loadChart does the first chart load once a width is known.
 * Popups (onItemClick, steered by pickerType), the code dialog (onCodeSelected) and buttons
 * (onClick) change the page, year type, code or warrant mode, then refresh and reload. Replies
 * reach onResponse, which picks a branch by the request's high part, and onPause writes the code
 * and page back to the settings.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.mwinner.view.ChartWebView;

import app.adapter.QuoteListAdapter;
import app.adapter.RelatedAdapter;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click, code-selection, chart-size and popup-item listener, so all these callbacks
 * read and write the same fields.
 */
public class BasicFundamentalFragment extends BaseFragment implements View.OnClickListener, StockInputDialogFragment.SelectionListener, ChartWebView.ChartWebViewListener, AdapterView.OnItemClickListener {
    /**
     * Shared app settings from MainActivity. They supply the stored code, page and language and
     * also receive search history.
     */
    private SearchHistoryIntent settings;
    /**
     * A negative value marks an SZ code: onClick negates SZA codes, and buildUrl formats
     * Math.abs(code) and adds "&market=SZ" when the value is below zero. Zero is treated as "no
     * code" in onClick and onCodeSelected.
     */
    private int stockCode;
    /**
     * Set to 6 in mode 82 and to 5 otherwise, and passed to Util.formatNumberNoGrouping with every
     * code this class formats.
     */
    private int marketType;
    /**
     * Page index 0 to 7. It selects the branch in refreshPage, buildUrl and onRequestPrepared, and
     * indexes optionTitles.
     */
    private int currentPage;
    /**
     * True picks reply types 1 and 2 (call/put), false picks types 3 and 4 (bull/bear) when the
     * related-codes reply is split.
     */
    private boolean warrantsMode;
    private TextView inputView;
    private TextView descView;
    private TextView codeView;
    private TextView yearTypeView;
    private TextView callLabel;
    private TextView putLabel;
    private ChartWebView chartView;
    private LinearLayout yearTypeLayout;
    private LinearLayout shortSellLayout;
    private RelativeLayout chartLayout;
    private FrameLayout frameLayout;
    private BounceListView refreshListView;
    private LinearLayout warrantsLayout;
    private Button warrantsButton;
    private Button cbbcsButton;
    private ListView warrantsListView;
    private TextView headerTitleView;
    private TextView headerSubTitleView;
    /**
     * Rows for the short-sell list, replaced in place by onResponse so that descAdapter keeps the
     * same list object.
     */
    private ArrayList<MarketStatusIntent> descItems;
    private QuoteListAdapter descAdapter;
    private RelatedAdapter relatedAdapter;
    /**
     * Each entry is a six-slot row for the related grid. Slots 0 to 2 hold codes from the first
     * list, slots 3 to 5 codes from the second, and 0 marks an empty slot.
     */
    private List<int[]> relatedRows;
    /**
     * Reassigned to a new array for every row, so rows already added to relatedRows are never
     * overwritten.
     */
    private int[] rowBuffer;
    private String[] optionTitles;
    private String[] yearTypeNames;
    /**
     * Period sent to the chart pages: 4, 2 or 0, matching yearTypeNames index 0, 1 or the last
     * one.
     */
    private int yearType;
    private int yearTypeIndex;
    /**
     * 0 means the open popup lists pages and 1 means it lists year types. onItemClick reads it to
     * interpret the chosen item.
     */
    private int pickerType;
    /**
     * Stays 0 until loadChart reports a width. bindListeners loads no URL while it is 0.
     */
    private int chartWidth;
    /**
     * Created once and reused, then added to the frame layout whenever page 6 is shown and it is
     * not already added.
     */
    private WatchlistFragment relatedFragment;
    private FragmentTransaction fragmentTransaction;
    /**
     * 82 selects the "_a_share" settings keys, resource arrays and cnhk URLs. 22 makes
     * resolveQuoteType always return 0.
     */
    private int mode;
    /**
     * Leaves mode at 0, so every mode check takes the non-82 path.
     */
    public BasicFundamentalFragment() {
    }

    public BasicFundamentalFragment(int mode) {
        this.mode = mode;
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Looks up every view once and keeps it in a field. Later methods use these fields without
        // checking for null, so this must run before bindListeners and refreshPage.
        final View rootView = inflater.inflate(R.layout.fragment_basic_fundamental, container, false);
        this.inputView = (TextView) rootView.findViewById(R.id.text_view_input);
        this.descView = (TextView) rootView.findViewById(R.id.text_view_desp);
        this.codeView = (TextView) rootView.findViewById(R.id.text_view_code);
        this.yearTypeView = (TextView) rootView.findViewById(R.id.text_view_year_type);
        this.chartView = (ChartWebView) rootView.findViewById( R.id.chart_web_view);
        this.yearTypeLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_year_type);
        this.chartLayout = (RelativeLayout)rootView.findViewById(R.id.relative_layout_chart);
        this.frameLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout_basic_fundamental);
        this.shortSellLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_short_sell);
        this.refreshListView = (BounceListView) rootView.findViewById(R.id.bounce_list_view);
        this.warrantsLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_related_warrants_cbbcs);
        this.warrantsButton = (Button) rootView.findViewById(R.id.button_warrants);
        this.cbbcsButton = (Button) rootView.findViewById(R.id.button_cbbcs);
        this.callLabel = (TextView) rootView.findViewById(R.id.text_view_related_left);
        this.putLabel = (TextView) rootView.findViewById(R.id.text_view_related_right);
        this.warrantsListView = (ListView) rootView.findViewById(R.id.list_view_related_warrants_cbbcs);
        // The header's title is set on page 5 in refreshPage, and its subtitle gets the
        // last-update time from the short-sell reply.
        final View headerView = inflater.inflate(R.layout.list_item_header, null);
        this.headerTitleView = (TextView) headerView.findViewById(R.id.text_view_header);
        this.headerSubTitleView = (TextView) headerView.findViewById(R.id.text_view_sub_title);
        this.refreshListView.addHeaderView(headerView);
        return rootView;
    }



    @Override
    protected void initViews(final View rootView) {
        // Mode 82 always reloads the stored code, defaulting to 600000, but leaves descItems,
        // relatedRows and both adapters unassigned.
        if (mode == 82) {
            marketType = 6;
            stockCode = settings.getIntExtra("basic_fundamental_stock_code_a_share", 600000);
            this.optionTitles = getResources().getStringArray(R.array.basic_fundamental_option_a_share);

            this.yearTypeNames = getResources().getStringArray(R.array.basic_fundamental_year_type);
        } else {
            marketType = 5;
            // The stored code is read with default -1, so a fresh fragment (stockCode 0) with
            // nothing stored still takes this branch and then gets code 1. If the stored code
            // equals the code already held, the lists and adapters are kept as they are.
            if (stockCode != settings.getIntExtra("basic_fundamental_stock_code", -1)) {
                stockCode = settings.getIntExtra("basic_fundamental_stock_code", 1);
                // A reloaded code always starts with the warrants list, not the CBBC list.
                warrantsMode = true;
                this.optionTitles = getResources().getStringArray(R.array.basic_fundamental_option);

                this.yearTypeNames = getResources().getStringArray(R.array.basic_fundamental_year_type);

                this.descItems = new ArrayList();
                this.relatedRows = new ArrayList();
                this.descAdapter = new QuoteListAdapter(getActivity(), this.descItems);
                this.relatedAdapter = new RelatedAdapter(getActivity(), this.relatedRows, this);
            }
        }

        // The page is restored from the settings that onPause writes, with default 0.
        this.currentPage = settings.getIntExtra("basic_fundamentals_page", 0);

        // In A-share mode with language 0, page 0 is not offered, so it is moved to page 1.
        if (mode == 82 && settings.getIntExtra("language",0) == 0 && currentPage == 0)
            currentPage = 1;
        // Mode 82 caps the page at 4, so only the chart pages are reachable there.
        if (mode == 82 && currentPage > 4)
            currentPage = 4;
        // Each initViews call resets the period to 4, which updateYearTypeLabel shows as the first
        // year-type name.
        this.yearType = 4;
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        // Assigned here because initViews, buildUrl and onPause all read settings.
        this.settings = ((MainActivity) getActivity()).getAppSettings();
    }

    @Override
    public void onEventClick(final int event, final View view) {
        final MainActivity activity = (MainActivity) this.getActivity();
        // Events 54, 10 and 19 go to the nested watchlist fragment when it exists, then to the
        // base class. They never reach the page switch below.
        if (event == 54 || event == 10 || event == 19) {
            if (relatedFragment != null) {
                relatedFragment.onEventClick(event, view);
            }
            super.onReceiveEvent(event);
            return;
        }

        switch (event) {
            case 29:
                switch (currentPage) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Marks the coming popup as a page picker. The current page is passed as
                        // the highlighted item.
                        pickerType = 0;
                        final ArrayList<String> items = new ArrayList<>();
                        for (int i = 0; i < this.optionTitles.length; i++) items.add(optionTitles[i]);
                        activity.showListPopupByResId(view, R.string.popup_window_desp, items, this, currentPage);
                        super.onReceiveEvent(event);
                        break;

                    default:
                        super.onReceiveEvent(event);
                        break;
                }
                break;
            default:
                super.onReceiveEvent(event);
                break;
        }
    }

    @Override
    protected void bindListeners(final View rootView) {
        // The call label gets the rising colour (sign +1) and the put label the falling colour
        // (sign -1). updateWarrantMode only changes their text.
        Util.applyChangeColor(this.getResources(), this.callLabel, 1.0f);
        Util.applyChangeColor(this.getResources(), this.putLabel, -1.0f);
        this.refreshListView.setAdapter(this.descAdapter);
        this.refreshListView.setOnRefreshListener(this);
        this.warrantsListView.setAdapter(relatedAdapter);
        this.codeView.setOnClickListener(this);
        this.inputView.setOnClickListener(this);
        this.yearTypeLayout.setOnClickListener(this);

        if (mode == 82)
            this.inputView.setText(R.string.basic_fundamental_search_hints_a_share);
        else
            this.inputView.setText(R.string.basic_fundamental_search_hints_hk_share);

        this.warrantsButton.setOnClickListener(this);
        this.cbbcsButton.setOnClickListener(this);
        // On tablets the chart text is zoomed to 166 percent, and buildUrl adds
        // "&enableviewport=0" to match.
        if (getString(R.string.is_tablet).equals("true")) {
            this.chartView.getSettings().setTextZoom(166);
        }
        this.chartView.setChartWebViewEventListener(this);
        this.chartView.getSettings().setUseWideViewPort(true);
        // Caching is switched off so that each loadUrl fetches the page again for the current
        // code, period and width.
        this.chartView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.chartView.getSettings()
                .setJavaScriptEnabled(true);
        // Links tapped inside the chart are caught by webViewClient and opened full screen instead
        // of in this view.
        this.chartView.setWebViewClient(this.webViewClient);
        // The background colour comes from the theme table at Util.themeIndex, the same index that
        // buildUrl turns into the style parameter.
        this.chartView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        // No URL is loaded until the chart width is known. loadChart(width, height) does the first load
        // once a width arrives.
        if (this.chartWidth > 0) {
            this.chartView.loadUrl(buildUrl(this.currentPage));
        }
    }

    @Override
    public void onRequestPrepared(final PairedFlagIntent request) {
        // Builds a page name from the current page, prefixed with "Ashare_" in mode 82. For
        // example, mode 82 on page 3 gives "Ashare_fun_pl". An index outside 0 to 7 leaves only
        // the prefix.
        String pageName = "";
        if (mode == 82) {
            pageName = "Ashare_";
        }

        switch (this.currentPage) {
            case 0: {
                pageName += "fun_profile";
                break;
            }
            case 1: {
                pageName += "fun_earnings";
                break;
            }
            case 2: {
                pageName += "fun_stat";
                break;
            }
            case 3: {
                pageName += "fun_pl";
                break;
            }
            case 4: {
                pageName += "fun_balancesheet";
                break;
            }
            case 5: {
                pageName += "fun_shortsell";
                break;
            }
            case 6: {
                pageName += "fun_relatedsecurities";
                break;
            }
            case 7: {
                pageName += "fun_warrantscbbc";
                break;
            }
        }
        final MainActivity activity = (MainActivity) this.getActivity();
        final int language = activity.getAppSettings().getIntExtra("language", 0);
        // The name is appended to the activity's placeholder text, which depends on access level
        // and language (default 0 here).
        activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + pageName);
    }

    private void requestWarrants() {
        // Sends a type 2 request (high part 160), whose reply onResponse splits into the
        // related-codes grid. The loading dialog shown here is hidden at the start of onResponse.
        final PairedFlagIntent request = this.getRequest(2);
        request.putExtra("code", stockCode);
        final MainActivity activity = (MainActivity) this.getActivity();
        activity.sendRequest(request, this);
        activity.showLoadingDialogOnUiThread();
    }

    private void requestHeader() {
        // Sends a type 1 request (high part 252), whose reply fills the short-sell list and the
        // header's update time.
        final PairedFlagIntent request = this.getRequest(1);
        request.putExtra("code", stockCode);
        final MainActivity activity = (MainActivity) this.getActivity();
        activity.sendRequest(request, this);
        activity.showLoadingDialogOnUiThread();
    }

    private void requestQuoteInfo() {

        final MainActivity activity = (MainActivity) this.getActivity();
        final PairedFlagIntent request;
        // Codes that Util.isInvalidIndex flags are looked up by keyword search (type 3, high part
        // 108), limited to one result on page 1. Other codes are fetched directly by code (type 0,
        // high part 164). Both replies set the name and code views.
        if (Util.isInvalidIndex(stockCode)) {
            request = this.getRequest(3);
            request.putExtra("keyword", Util.formatNumberNoGrouping(Math.abs(stockCode), marketType, false));
            request.putExtra("page_size", 1);
            request.putExtra("page_no", 1);
            request.putExtra("category_id", "1");
        } else {
            request = this.getRequest(0);
            request.putExtra("code", stockCode);
        }
        activity.sendRequest(request, this);
    }

    @Override
    protected PairedFlagIntent createRequest(final int type) {
        final PairedFlagIntent pairedFlagIntent = new PairedFlagIntent();
        // Tags the request with this class's name. setHighPart is what onResponse later reads back
        // to choose how to handle the reply.
        pairedFlagIntent.setAction(this.className);
        switch (type) {
            case 0: {
                pairedFlagIntent.setHighPart(164);
                // In this method the language falls back to 2 when the setting is absent.
                pairedFlagIntent.putExtra("language", ((MainActivity) this.getActivity()).getAppSettings().getIntExtra("language", 2));
                pairedFlagIntent.putExtra("quality", 2);
                break;
            }
            case 1: {
                pairedFlagIntent.setHighPart(252);
                pairedFlagIntent.putExtra("language", ((MainActivity) this.getActivity()).getAppSettings().getIntExtra("language", 2));
                break;
            }
            case 2: {
                pairedFlagIntent.setHighPart(160);
                break;
            }
            case 3: {
                pairedFlagIntent.setHighPart(108);
                pairedFlagIntent.putExtra("language", ((MainActivity) this.getActivity()).getAppSettings().getIntExtra("language", 2));
                pairedFlagIntent.putExtra("market_id", 2);
                break;
            }
        }
        return pairedFlagIntent;
    }

    /**
     * Linear search by string equality. It returns the first matching index, or -1 when nothing
     * matches.
     */
    private int indexOfOption(final String[] options, final String title) {
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(title)) {
                return i;
            }
        }
        // onItemClick stores this -1 as currentPage, and then no case matches in refreshPage or
        // buildUrl.
        return -1;
    }

    private int resolveQuoteType(final int quoteType, final int code) {
        // Mode 22 always opens quote type 0, whatever the stored preference.
        if (mode == 22) {
            return 0;
        }
        // Quote type 1 maps to 72 for codes that Util.isInvalidIndex flags and to 84 otherwise.
        // Any other non-zero type maps to 73 or 0 by the same test.
        if (quoteType != 0) {
            if (quoteType != 1) {
                if (Util.isInvalidIndex(code)) {
                    return 73;
                }
                return 0;
            }
            if (Util.isInvalidIndex(code)) {
                return 72;
            }
            return 84;
        }
        // Type 0 defers to "last_access_quote" (default 2). For example, with nothing stored and a
        // normal code, 2 leads to 0.
        return this.resolveQuoteType(this.settings.getIntExtra("last_access_quote", 2), code);
    }

    private String buildUrl(int pageId) {
        int style = 0;
        String url = "";
        // chgstyle is 1 when Util.signMultiplier is 1 and 2 otherwise. The "pn" parameter below
        // uses the reverse pairing (2 when the multiplier is 1).
        final int changeStyle = (Util.signMultiplier == 1) ? 1 : 2;
        final int themeIndex = Util.themeIndex;
        // Theme index 0, 1, 2, 3 maps to style 3, 4, 6, 5. Any other index falls back to 3.
        switch (themeIndex) {
            case 0: {
                style = 3;
                break;
            }
            case 1: {
                style = 4;
                break;
            }
            case 2: {
                style = 6;
                break;
            }
            case 3: {
                style = 5;
                break;
            }
            default: {
                style = 3;
                break;
            }
        }
        switch (pageId) {
            case 0: {
                // Every URL starts from an AppUrls base and adds the symbol as Math.abs of the
                // code. The language code is AppUrls.languageCodes indexed by the stored language,
                // default 2.
                if (this.mode == 82) {
                    url = AppUrls.cnhkProfileUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false) +
                            "&language=" + AppUrls.languageCodes[this.settings.getIntExtra("language", 2)] +
                            "&style=" + style + "&chgstyle=" + changeStyle;
                    if (stockCode < 0) url += "&market=SZ";
                } else {
                    url = AppUrls.profileUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false) +
                            "&language=" + AppUrls.languageCodes[this.settings.getIntExtra("language", 2)] +
                            "&style=" + style;
                    // For this page the SZ market flag is added in both modes. The non-82
                    // earnings, statistics, P/L and balance-sheet URLs never add it.
                    if (stockCode < 0) url += "&market=SZ";
                }
                break;
            }
            case 1: {
                if (this.mode == 82) {
                    url = AppUrls.cnhkEarningsUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false) +
                            "&language=" + AppUrls.languageCodes[this.settings.getIntExtra("language", 2)] +
                            "&yeartype=" + this.yearType + "&width=" + Math.round(this.chartWidth * 0.95) +
                            "&style=" + style + "&chgstyle=" + changeStyle;
                    if (stockCode < 0) url += "&market=SZ";
                } else {
                    url = AppUrls.earningsUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false) +
                            "&language=" + AppUrls.languageCodes[this.settings.getIntExtra("language", 2)] +
                            "&period=" + this.yearType +
                            "&style=" + style + "&pn=" + ((Util.signMultiplier == 1) ? 2 : 1);
                }
                break;
            }
            case 2: {
                if (this.mode == 82) {
                    url = AppUrls.cnhkStatisticsUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(stockCode), marketType, false) +
                            "&language=" + AppUrls.languageCodes[settings.getIntExtra("language", 2)] +
                            "&style=" + style + "&chgstyle=" + changeStyle;
                    if (stockCode < 0) url += "&market=SZ";
                } else {
                    url = AppUrls.statisticsUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(stockCode), marketType, false) +
                            "&language=" + AppUrls.languageCodes[settings.getIntExtra("language", 2)] +
                            "&style=" + style + "&pn=" + ((Util.signMultiplier == 1) ? 2 : 1);
                }
                break;
            }
            case 3: {
                if (this.mode == 82) {
                    url = AppUrls.cnhkProfitLossUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false) +
                            "&language=" + AppUrls.languageCodes[this.settings.getIntExtra("language", 2)] +
                            "&yeartype=" + this.yearType +
                            "&width=" + Math.round(this.chartWidth * 0.95) +
                            "&style=" + style + "&chgstyle=" + changeStyle;
                    if (stockCode < 0) url += "&market=SZ";
                } else {
                    url = AppUrls.profitLossUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false) +
                            "&language=" + AppUrls.languageCodes[this.settings.getIntExtra("language", 2)] +
                            "&period=" + this.yearType +
                            "&style=" + style + "&pn=" + ((Util.signMultiplier == 1) ? 2 : 1);
                }
                break;
            }
            case 4: {
                if (this.mode == 82) {
                    url = AppUrls.cnhkBalanceSheetUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false) +
                            "&language=" + AppUrls.languageCodes[this.settings.getIntExtra("language", 2)] +
                            "&yeartype=" + this.yearType +
                            "&width=" + Math.round(this.chartWidth * 0.95) +
                            "&style=" + style + "&chgstyle=" + changeStyle;
                    if (stockCode < 0) url += "&market=SZ";
                } else {
                    url = AppUrls.balanceSheetUrl +
                            "&symbol=" + Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false) +
                            "&language=" + AppUrls.languageCodes[this.settings.getIntExtra("language", 2)] +
                            "&period=" + this.yearType +
                            "&style=" + style + "&pn=" + ((Util.signMultiplier == 1) ? 2 : 1);
                }
                break;
            }
        }
        // Pages 5 to 7 and unknown pages match no case, so the URL is empty apart from this tablet
        // suffix.
        if (getString(R.string.is_tablet).equals("true")) {
            url += "&enableviewport=0";
        }
        Util.logMessage(this.className, "getLink:" + url);
        return url;
    }

    @Override
    public void onResponse(final Response response) {
        MainActivity activity = (MainActivity) getActivity();
        activity.hideLoadingDialogOnUiThread();
        // Any status other than 0, including a missing status (default 5), ends handling here
        // after stopping a pull-to-refresh.
        int status = response.getIntExtra("status", 5);
        if (status != 0) {
            if (this.refreshListView.isRefreshing()) {
                this.refreshListView.setRefreshing(false);
            }
            return;
        }

        final PairedFlagIntent pairedFlagIntent = (PairedFlagIntent) response.getParcelableExtra("request");
        int requestHeader;
        // In mode 82 a reply without its request is handled as a keyword-search reply (108).
        if (pairedFlagIntent == null && mode == 82) {
            requestHeader = 108;
        } else {
            requestHeader = pairedFlagIntent.getHighPart();
        }
        switch (requestHeader) {
            case 252: {
                final ArrayList<MarketStatusIntent> body = response.getParcelableArrayListExtra("body");
                // The list is cleared and refilled in place because descAdapter holds this same
                // list object.
                this.descItems.clear();
                this.descItems.addAll(body);
                this.descAdapter.notifyDataSetChanged();
                final ResponseHeader header = response.getParcelableExtra("header");
                // The header subtitle shows "last_update" formatted with
                // DateFormats.lastUpdateFormat. A missing value formats 0L.
                this.headerSubTitleView.setText(DateFormats.lastUpdateFormat.format(header.getLongExtra("last_update", 0L)));
                this.refreshListView.setRefreshing(false);
                return;
            }
            case 164:
            case 108:
            {
                final ArrayList body = response.getParcelableArrayListExtra("body");
                // An empty or missing result shows the incorrect-code dialog. The input, name and
                // code views keep their old text.
                if (body == null || body.isEmpty()) {
                    this.dialog = Util.buildOneButtonDialog(getActivity(), getString(R.string.incorrect_code), getString(R.string.confirm), null);
                    this.dialog.show();
                    return;
                }

                // Only the first result is used, and its "desp" becomes the name shown next to the
                // code.
                String stockName = ((MarketStatusIntent) body.get(0)).getStringExtra("desp");
                inputView.setText(Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false));
                this.descView.setText(stockName);
                codeView.setText(Util.formatNumberNoGrouping(Math.abs(this.stockCode), this.marketType, false));
                return;
            }
            case 160: {
                final ArrayList body = response.getParcelableArrayListExtra("body");
                final ArrayList<MarketStatusIntent> relatedItems = new ArrayList<>();
                relatedItems.addAll(body);
                this.relatedRows.clear();
                ArrayList<Integer> related1 = new ArrayList();
                ArrayList<Integer> related2 = new ArrayList();
                int i = 0;
                // Only lists of the two types matching warrantsMode are kept. If a type is absent,
                // its side stays an empty list. If a type repeats, the later entry wins.
                if (this.warrantsMode) {
                    for (i = 0; i < relatedItems.size(); i++) {
                        if (relatedItems.get(i).getIntExtra("type", 1) == 1)
                            related1 = relatedItems.get(i).getIntegerArrayListExtra("related_quote");
                        else if (relatedItems.get(i).getIntExtra("type", 1) == 2)
                            related2 = relatedItems.get(i).getIntegerArrayListExtra("related_quote");
                    }
                } else {
                    for (i = 0; i < relatedItems.size(); i++) {
                        if (relatedItems.get(i).getIntExtra("type", 1) == 3)
                            related1 = relatedItems.get(i).getIntegerArrayListExtra("related_quote");
                        else if (relatedItems.get(i).getIntExtra("type", 1) == 4)
                            related2 = relatedItems.get(i).getIntegerArrayListExtra("related_quote");
                    }
                }
                int sizeOfrelatedCall = related1.size();
                int sizeOfrelatedPut = related2.size();
                // Each row holds three codes of each side: indices 0-2 from the first list, 3-5 from the second
                int rowNum = (int) Math.ceil(sizeOfrelatedCall / 3.0f) > (int) Math.ceil(sizeOfrelatedPut / 3.0f) ? (int) Math.ceil(sizeOfrelatedCall / 3.0f) : (int) Math.ceil(sizeOfrelatedPut / 3.0f);
                // j moves three places per row and serves as the index into both lists, so the
                // call and put columns stay aligned by position.
                int j = 0;
                for (i = 0; i < rowNum; i++) {
                    rowBuffer = new int[6];
                    if (j < sizeOfrelatedCall)
                        rowBuffer[0] = related1.get(j);
                    if (j < sizeOfrelatedPut)
                        rowBuffer[3] = related2.get(j);
                    j++;
                    if (j < sizeOfrelatedCall)
                        rowBuffer[1] = related1.get(j);
                    if (j < sizeOfrelatedPut)
                        rowBuffer[4] = related2.get(j);
                    j++;
                    if (j < sizeOfrelatedCall)
                        rowBuffer[2] = related1.get(j);
                    if (j < sizeOfrelatedPut)
                        rowBuffer[5] = related2.get(j);
                    j++;
                    this.relatedRows.add(rowBuffer);
                }
                relatedAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    private void refreshPage() {
        final MainActivity activity = (MainActivity) this.getActivity();
        // Each page shows exactly one of the chart, frame, short-sell or warrants areas.
        switch (this.currentPage) {
            case 0: {
                activity.setHeaderTitle(this.optionTitles[0]);
                this.yearTypeLayout.setVisibility(View.GONE);
                // Chart pages show chartLayout and hide the frame, short-sell and warrants areas.
                // Pages 1, 3 and 4 also show the year-type picker.
                this.chartLayout.setVisibility(View.VISIBLE);
                this.frameLayout.setVisibility(View.GONE);
                this.shortSellLayout.setVisibility(View.GONE);
                this.warrantsLayout.setVisibility(View.GONE);
                break;
            }
            case 1: {
                activity.setHeaderTitle(this.optionTitles[1]);
                this.yearTypeLayout.setVisibility(View.VISIBLE);
                this.updateYearTypeLabel();
                this.chartLayout.setVisibility(View.VISIBLE);
                this.frameLayout.setVisibility(View.GONE);
                this.shortSellLayout.setVisibility(View.GONE);
                this.warrantsLayout.setVisibility(View.GONE);
                break;
            }
            case 2: {
                activity.setHeaderTitle(this.optionTitles[2]);
                this.yearTypeLayout.setVisibility(View.GONE);
                this.chartLayout.setVisibility(View.VISIBLE);
                this.frameLayout.setVisibility(View.GONE);
                this.shortSellLayout.setVisibility(View.GONE);
                this.warrantsLayout.setVisibility(View.GONE);
                break;
            }
            case 3: {
                activity.setHeaderTitle(this.optionTitles[3]);
                this.yearTypeLayout.setVisibility(View.VISIBLE);
                this.updateYearTypeLabel();
                this.chartLayout.setVisibility(View.VISIBLE);
                this.frameLayout.setVisibility(View.GONE);
                this.shortSellLayout.setVisibility(View.GONE);
                this.warrantsLayout.setVisibility(View.GONE);
                break;
            }
            case 4: {
                activity.setHeaderTitle(this.optionTitles[4]);
                this.yearTypeLayout.setVisibility(View.VISIBLE);
                this.updateYearTypeLabel();
                this.chartLayout.setVisibility(View.VISIBLE);
                this.frameLayout.setVisibility(View.GONE);
                this.shortSellLayout.setVisibility(View.GONE);
                this.warrantsLayout.setVisibility(View.GONE);
                break;
            }
            case 5: {
                activity.setHeaderTitle(this.optionTitles[5]);
                this.yearTypeLayout.setVisibility(View.GONE);
                this.chartLayout.setVisibility(View.GONE);
                this.frameLayout.setVisibility(View.GONE);
                this.shortSellLayout.setVisibility(View.VISIBLE);
                this.warrantsLayout.setVisibility(View.GONE);
                this.headerTitleView.setText(R.string.basic_fundamental_last_update);
                // Entering page 5 always asks again for the short-sell data.
                requestHeader();
                break;
            }
            case 6: {
                activity.setHeaderTitle(this.optionTitles[6]);
                this.yearTypeLayout.setVisibility(View.GONE);
                this.chartLayout.setVisibility(View.GONE);
                this.frameLayout.setVisibility(View.VISIBLE);
                this.shortSellLayout.setVisibility(View.GONE);
                this.warrantsLayout.setVisibility(View.GONE);
                // Opening related securities records the code as the latest search and last quote,
                // as a symbol tap does in onClick.
                settings.addLatestSearch(stockCode);
                settings.putExtra("last_quote", stockCode);
                AppSettingsStore.saveLatestSearch(activity, settings);
                this.fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                if (this.relatedFragment == null) {
                    relatedFragment = new WatchlistFragment();
                }
                // isAdded prevents adding the same fragment twice. onPause removes it, so it is
                // added again on the next visit to page 6.
                if (!this.relatedFragment.isAdded()) {
                    this.fragmentTransaction.add(R.id.frame_layout_basic_fundamental, this.relatedFragment, WatchlistFragment.class.getCanonicalName());
                }
                this.fragmentTransaction.commit();
                // Asks the nested fragment to load the current code right after the commit is
                // queued.
                this.relatedFragment.requestQuote(stockCode);
                break;
            }
            case 7: {
                activity.setHeaderTitle(this.optionTitles[7]);
                this.yearTypeLayout.setVisibility(View.GONE);
                this.chartLayout.setVisibility(View.GONE);
                this.frameLayout.setVisibility(View.GONE);
                this.shortSellLayout.setVisibility(View.GONE);
                this.warrantsLayout.setVisibility(View.VISIBLE);
                // Updates labels and buttons and also sends the warrants request.
                this.updateWarrantMode();
                break;
            }
        }
        // Runs after every page change, so the toolbar and the page-name report always follow the
        // new currentPage.
        this.updateToolbar();
        this.onRequestPrepared(null);
    }

    private void updateToolbar() {
        final MainActivity activity = (MainActivity) this.getActivity();
        if (currentPage != 6) {       // page 6 is "related securities"
            // Pages other than 6 show only the main shortcut, while page 6 shows the left, right
            // and second shortcut controls instead.
            activity.setShortcutVisibility(View.VISIBLE);
            activity.setLeftVisibility(View.GONE);
            activity.setRightVisibility(View.GONE);
            activity.setShortcut2Visibility(View.GONE);
        } else {
            activity.setShortcutVisibility(View.GONE);
            activity.setLeftVisibility(View.VISIBLE);
            activity.setRightVisibility(View.VISIBLE);
            activity.setShortcut2Visibility(View.VISIBLE);
        }
    }

    private void updateWarrantMode() {
        // Sets the call/put or bull/bear label text and marks the matching button selected. The
        // request then fetches the list for that mode.
        if (this.warrantsMode) {
            this.callLabel.setText(R.string.basic_fundamental_call);
            this.putLabel.setText(R.string.basic_fundamental_put);
            this.warrantsButton.setSelected(true);
            this.cbbcsButton.setSelected(false);
        } else {
            this.callLabel.setText(R.string.basic_fundamental_bull);
            this.putLabel.setText(R.string.basic_fundamental_bear);
            this.warrantsButton.setSelected(false);
            this.cbbcsButton.setSelected(true);
        }
        this.requestWarrants();
    }

    private void updateYearTypeLabel() {
        // Maps yearType back to a name index: 4 to 0, 2 to 1, 0 to the last index. Any other value
        // leaves the label and index as they were.
        if (yearType == 4) {
            this.yearTypeView.setText(this.yearTypeNames[0]);
            this.yearTypeIndex = 0;
        } else if (yearType == 2) {
            this.yearTypeView.setText(this.yearTypeNames[1]);
            this.yearTypeIndex = 1;
        } else if (yearType == 0) {
            this.yearTypeView.setText(this.yearTypeNames[this.yearTypeNames.length - 1]);
            this.yearTypeIndex = this.yearTypeNames.length - 1;
        }
    }

    @Override
    public void onClick(final View view) {

        final MainActivity activity = (MainActivity) this.getActivity();
        // Clicks that arrive while the fragment is detached are ignored.
        if (activity == null) return;
        switch (view.getId()) {
            case R.id.text_view_input: {
                ((MainActivity) this.getActivity()).showSelectionDialog((TextView)view, this, marketType, false);
                break;
            }
            case R.id.text_view_code: {
                // The code view's text is parsed as the code. An SZA market code is stored
                // negated, so later formatting and URLs treat it as SZ.
                stockCode = Integer.parseInt(this.codeView.getText().toString().trim());
                final AppUrls.MarketCode marketCode = Util.getMarketType(this.codeView.getText().toString().trim());
                if (marketCode == AppUrls.MarketCode.SZA)
                    this.stockCode = this.stockCode * -1;
                if (this.stockCode != 0){
                    settings.addLatestSearch(stockCode);
                    // Codes that Util.isInvalidIndex flags are saved under "last_quote_sh" with
                    // their own store call. Other codes are saved under "last_quote".
                    if (Util.isInvalidIndex(stockCode)) {
                        settings.putExtra("last_quote_sh", stockCode);
                        AppSettingsStore.saveLatestSearchSh(activity, settings);
                    }
                    else {
                        settings.putExtra("last_quote", stockCode);
                        AppSettingsStore.saveLatestSearch(activity, settings);
                    }
                    // The page opened depends on the "default_quote_type" setting (default 2),
                    // resolved through resolveQuoteType.
                    activity.openPage(this.resolveQuoteType(this.settings.getIntExtra("default_quote_type", 2), stockCode));

                }
                break;
            }
            case R.id.linear_layout_year_type: {
                // Marks the popup as a year-type picker and highlights the current yearTypeIndex.
                this.pickerType = 1;
                final ArrayList<String> items = new ArrayList<String>();
                for (int i = 0; i < this.yearTypeNames.length; ++i) {
                    items.add(this.yearTypeNames[i]);
                }
                activity.showListPopupByRes(R.string.popup_window_desp, items, this, this.yearTypeIndex);
                break;
            }
            case R.id.button_warrants: {
                // The warrants and CBBC buttons flip warrantsMode and then reload the grid for
                // that mode.
                this.warrantsMode = true;
                this.updateWarrantMode();
                break;
            }
            case R.id.button_cbbcs: {
                this.warrantsMode = false;
                this.updateWarrantMode();
                break;
            }
            case R.id.text_view_symbol_1:
            case R.id.text_view_symbol_2:
            case R.id.text_view_symbol_3:
            case R.id.text_view_symbol_4:
            case R.id.text_view_symbol_5:
            case R.id.text_view_symbol_6:
            {
                // Grid cells carry their code as a tag. A tag of 0 comes from an unfilled slot in
                // the row grid and is ignored.
                final int code = (Integer) view.getTag();
                if (code != 0) {
                    settings.addLatestSearch(code);
                    settings.putExtra("last_quote", code);
                    AppSettingsStore.saveLatestSearch(activity, settings);
                    // The code is saved as the last quote before the page opens, so that page can
                    // read it.
                    activity.openPage(0);
                }
                break;
            }
        }
    }

    @Override
    public boolean onKeywordSelected(String keyword) {
        // Keyword selection is not handled here and always returns false.
        return false;
    }

    /**
     * Handles the chart web view: load errors are logged with their code, and link navigation is
     * sent to the activity.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Util.logMessage("BasicFundamentalWebViewClient", "errorCode: " + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Every link tapped in the chart goes to the activity's full-screen handler with
            // source 22 and the URL. Returning true stops the WebView from loading it itself.
            final MainActivity activity = (MainActivity) BasicFundamentalFragment.this.getActivity();
            final Bundle bundle = new Bundle();
            bundle.putInt("source", 22);
            bundle.putString("message", url);
            // The title is the formatted absolute code plus the name currently in descView.
            bundle.putString("main_title", Util.formatNumberNoGrouping(Math.abs(BasicFundamentalFragment.this.stockCode), BasicFundamentalFragment.this.marketType, false) + " " + BasicFundamentalFragment.this.descView.getText().toString());
            switch (BasicFundamentalFragment.this.currentPage) {
                case 1: {
                    // The subtitle is the option title for the earnings, P/L or balance-sheet
                    // page, always taken from the basic_fundamental_option array. Other pages send
                    // no subtitle.
                    bundle.putString("sub_title",
                            activity.getResources().getStringArray(R.array.basic_fundamental_option)[1]);
                    break;
                }
                case 3: {
                    bundle.putString("sub_title",
                            activity.getResources().getStringArray(R.array.basic_fundamental_option)[3]);
                    break;
                }
                case 4: {
                    bundle.putString("sub_title",
                            activity.getResources().getStringArray(R.array.basic_fundamental_option)[4]);
                    break;
                }
                default:
                    break;
            }
            activity.handleFullScreenRequest(61, bundle, 0);
            return true;
        }
    };

    @Override
    public boolean onCodeSelected(int code) {
        // A selected code of 0 is ignored. Otherwise the page refreshes, the chart reloads for the
        // new code, and the name lookup is sent.
        if (code != 0) {
            this.stockCode = code;
            this.refreshPage();
            chartView.loadUrl(buildUrl(currentPage));
            this.requestQuoteInfo();
        }
        return true;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final MainActivity activity = (MainActivity) this.getActivity();
        activity.dismissPopup();
        activity.dismissPopup();
        // pickerType, set when the popup was opened, decides whether the item is a page or a year
        // type.
        switch (pickerType) {
            case 0: {
                // The page is found by matching the item's tag text against the titles, not by the
                // position.
                this.currentPage = this.indexOfOption(this.optionTitles, (String) view.getTag());
                this.refreshPage();
                chartView.loadUrl(buildUrl(currentPage));
                break;
            }
            case 1: {
                // Position 1 gives period 2, position 2 gives period 0, and any other position
                // gives 4. This is the reverse of the mapping in updateYearTypeLabel.
                this.yearTypeIndex = position;
                switch (position) {
                    default: {
                        this.yearType = 4;
                        break;
                    }
                    case 1: {
                        this.yearType = 2;
                        break;
                    }
                    case 2: {
                        this.yearType = 0;
                        break;
                    }
                }
                // Reloading the chart sends the new period. With a three-item name array, picking
                // position 2 sets yearType 0 and the label shows the last name.
                this.refreshPage();
                chartView.loadUrl(buildUrl(currentPage));

                break;
            }
        }
    }

    @Override
    public void onPause() {
        // The nested watchlist fragment is removed on pause. Page 6 then adds it again through the
        // isAdded check in refreshPage.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_layout_basic_fundamental) != null) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(manager.findFragmentById(R.id.frame_layout_basic_fundamental));
            transaction.commit();
        }
        // The code is saved under the key that matches the mode, and initViews reads it back from
        // the same key.
        if (mode == 82) {
            settings.putExtra("basic_fundamental_stock_code_a_share", stockCode);
            AppSettingsStore.saveBasicFundamentalStockCodeAShare(getActivity(), settings);
        } else {
            settings.putExtra("basic_fundamental_stock_code", stockCode);
            AppSettingsStore.saveBasicFundamentalStockCode(getActivity(), settings);
        }
        // The page goes into the settings object that initViews reads on the next start.
        settings.putExtra("basic_fundamentals_page", currentPage);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks again for the stock name and refreshes the current page, which also
        // resends the page's own request on pages 5 and 7.
        this.requestQuoteInfo();
        if (this.currentPage == 5) {
            this.getRequest(1);
        }
        refreshPage();
    }

    @Override
    public void loadChart(final int width, final int height) {
        // Only a changed width triggers a reload. The first non-zero width does the first chart
        // load, which bindListeners skips while the width is 0.
        if (this.chartWidth != width) {
            this.chartWidth = width;
            this.chartView.loadUrl(this.buildUrl(this.currentPage));
        }
    }
}
