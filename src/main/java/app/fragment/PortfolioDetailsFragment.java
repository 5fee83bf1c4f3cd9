/*
 * Shows one of the user's portfolios in three tabs: a paged holdings list, paged news grouped by
 * stock, and an asset-allocation chart in a WebView. Every resume first requests the portfolio
 * list. That response picks the portfolio id and calls restoreTab, which sends the request for the
 * saved tab. Requests go through loadData and createRequest, and all answers come back to
 * onResponse, keyed by the request code. A holdings response also sends a news request that marks
 * holdings that have news. The tab and selected portfolio are saved under "pa_details" in onPause
 * and read back in onPreCreateView when the fragment has no arguments.
 */
package app.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.adapter.HoldingsAdapter;
import app.cms.ui.QuoteSection;
import app.adapter.PopupListAdapter;
import app.adapter.PortfolioPagerAdapter;
import app.adapter.SectionedListAdapter2;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.AccountInfo;
import app.model.HeadlineIntent;
import app.model.Holding;
import app.model.PairedFlagIntent;
import app.model.Portfolio2;
import app.model.Response;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the listener for pager swipes, for list and popup row taps, and for the tab buttons and
 * header, so all three kinds of input land in this class.
 */
public class PortfolioDetailsFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Each show method sets exactly one of these flags to true; onItemClick uses them to decide
     * what a tapped row means.
     */
    private boolean showingDetails, showingNews, showingAllocation;
    /**
     * 0 is details, 1 is news and 2 is allocation; restoreTab switches on it and onPause saves it
     * under "tab".
     */
    private int currentTab;

    /**
     * Both are taken from the activity before the view is created; the member id and language in
     * each request come from them.
     */
    private AccountInfo userSession;
    private SearchHistoryIntent appSettings;

    private ViewPager viewPager;
    private RelativeLayout portfolioPagerLayout;
    private Button detailsButton, newsButton, allocationButton;
    private TextView methodText, lastUpdateText, nameText;
    private LinearLayout changePortfolioLayout, pagerDotLayout;
    private WebView chartWebView;

    /**
     * The adapters are built over these same list objects in initViews, so responses clear and
     * refill them in place and then notify the adapters.
     */
    private ArrayList<Portfolio2> portfolios;
    private ArrayList<Holding> holdings;
    private ArrayList<HeadlineIntent> newsItems;

    /**
     * Holds the body of the last 244, 236 or 240 response; each of those overwrites it.
     */
    private Portfolio2 portfolio;

    private PortfolioPagerAdapter detailsPagerAdapter;
    private HoldingsAdapter holdingsAdapter;

    private PortfolioPagerAdapter newsPagerAdapter;
    private SectionedListAdapter2<HeadlineIntent, String> newsListAdapter;

    /**
     * Never null after onPreCreateView, which onPause relies on when it writes the tab and
     * position back.
     */
    private Bundle arguments;

    /**
     * selectedPosition indexes portfolios, pageNo is one-based, quality is 0 or 2 as chosen in
     * loadData, and portfolioId is sent with tab requests.
     */
    private int selectedPosition, pageNo, quality, portfolioId;

    /**
     * Chooses the request in createRequest and its extras in loadData: 0 details, 1 news, 2
     * allocation, 3 portfolio list.
     */
    private int requestType;

    /**
     * Only inflates the layout and caches its views; listeners and adapters are attached later in
     * bindListeners.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_portfolio_anywhere_details,container,false);

        viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
        detailsButton = (Button) contentView.findViewById(R.id.button_portfolio_details);
        newsButton = (Button) contentView.findViewById(R.id.button_portfolio_news);
        allocationButton = (Button) contentView.findViewById(R.id.button_portfolio_asset_allocation);
        methodText = (TextView) contentView.findViewById(R.id.text_view_method);
        lastUpdateText = (TextView) contentView.findViewById(R.id.text_view_last_update);
        pagerDotLayout = (LinearLayout) contentView.findViewById(R.id.layout_pager_dot);
        changePortfolioLayout = (LinearLayout) contentView.findViewById(R.id.linear_layout_change_portfolio);
        nameText  = (TextView) contentView.findViewById(R.id.text_view_name);
        portfolioPagerLayout = (RelativeLayout) contentView.findViewById(R.id.relative_layout_portfolio_pager);
        chartWebView = (WebView) contentView.findViewById(R.id.web_view_chart);

        return contentView;
    }

    /**
     * Resolves the arguments in order: the fragment's own, then the bundle that onPause stored in
     * app settings, then an empty Bundle.
     */
    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        MainActivity activity = ((MainActivity)getActivity());
        userSession = activity.getUserSession();
        appSettings = activity.getAppSettings();

        arguments = getArguments();
        if (arguments == null) {
            arguments = appSettings.getBundleExtra("pa_details");
        }
        if (arguments == null) {
            arguments = new Bundle();
        }
    }

    /**
     * The null check on holdings builds the lists and adapters only once per fragment instance, so
     * they outlive a recreated view; the position and tab are still re-read on every call.
     */
    @Override
    protected void initViews(View contentView) {
        if (holdings == null) {
            holdings = new ArrayList<Holding>();

            holdingsAdapter = new HoldingsAdapter(getActivity(), holdings);
            detailsPagerAdapter = new PortfolioPagerAdapter(
                    holdingsAdapter, this, this);

            portfolios = new ArrayList<Portfolio2>();

            newsItems = new ArrayList<HeadlineIntent>();
            newsListAdapter = new SectionedListAdapter2<HeadlineIntent, String>(getActivity(),
                    new QuoteSection(getActivity(), newsItems, appSettings),
                    R.layout.list_item_header);
            newsPagerAdapter = new PortfolioPagerAdapter(
                    newsListAdapter, this, this);
        }
        // Stays 0 until a portfolio-list response sets the id of the selected portfolio.
        portfolioId = 0;
        pageNo = 1;
        if (arguments != null) {
            // getInt returns 0 when "position" is absent, so the first portfolio is selected by
            // default.
            selectedPosition = arguments.getInt("position");
            currentTab = arguments.getInt("tab", 0);
        }
        // Only a starting value; loadData sets quality again before each request.
        quality = 2;
    }

    /**
     * The loading dialog is hidden before the status check, so a failed or status-less response
     * (default 5) still clears it and then changes nothing.
     */
    @Override
    public void onResponse(Response response) {
        ((MainActivity)getActivity()).hideLoadingDialogOnUiThread();
        if (response.getIntExtra("status", 5) != 0) {
            return;
        }
        // The original request is echoed back, and its high part tells which of the five calls
        // this response answers.
        PairedFlagIntent request = response.<PairedFlagIntent>getParcelableExtra("request");

        ArrayList<HeadlineIntent> headlines;
        ArrayList<Holding> details;
        PairedFlagIntent newsRequest;
        LayoutInflater inflater;
        View dotView;
        int stkcode, lastStockcode, totalPageNo, i;
        long update;

        switch (request.getHighPart()) {
            case 200:
                // selectedPosition is reset to 0 when it is past the end of the new list, because
                // the id is read straight from it. restoreTab then sends the request for the current tab.
                portfolios.clear();
                portfolios.addAll(response.<Portfolio2>getParcelableArrayListExtra("body"));
                if (selectedPosition >= portfolios.size()) {
                    selectedPosition = 0;
                }
                if (!portfolios.isEmpty()) {
                    // With an empty list, portfolioId keeps its earlier value, and restoreTab
                    // still sends the tab request with it.
                    portfolioId = portfolios.get(selectedPosition).getIntExtra("id", 0);
                }
                restoreTab();

                break;
            case 244:
                // The allocation tab always shows the header, and the chart URL is built from the
                // current portfolioId.
                changePortfolioLayout.setVisibility(View.VISIBLE);
                portfolio =
                        response.<Portfolio2>getParcelableExtra("body");
                bindPortfolioHeader(getActivity(),
                        changePortfolioLayout, portfolio, false);

                // The value is treated as epoch milliseconds, as Date(long) expects; a missing
                // value shows the epoch itself.
                update = portfolio.getLongExtra("last_update", 0L);
                lastUpdateText.setText(
                        DateFormats.dateTimeFormat.format(new Date(update)));
                methodText.setText(R.string.real_time_request);

                chartWebView.loadUrl(buildChartUrl());

                break;
            // Draws one dot per page from 1 to totalPageNo and highlights the dot for pageNo by
            // swapping its images; with totalPageNo 3 and pageNo 2 there are three dots, and the
            // second is lit. A total of 0 leaves no dots.
            case 236:
                portfolio =
                        response.<Portfolio2>getParcelableExtra("body");
                totalPageNo = portfolio.getIntExtra("total_page_no", 0);
                inflater = LayoutInflater.from(getActivity());
                pagerDotLayout.removeAllViews();
                for (i = 1; i <= totalPageNo; i++) {
                    dotView = inflater.inflate(R.layout.pager_dot, null);
                    if (pageNo == i) {
                        dotView.findViewById(R.id.image_view_dot).setVisibility(View.GONE);
                        dotView.findViewById(R.id.image_view_dot_highlight).setVisibility(View.VISIBLE);
                    }
                    pagerDotLayout.addView(dotView);
                }
                details = portfolio.getParcelableArrayListExtra("DETAILS");
                holdings.clear();
                holdings.addAll(details);

                // Collects symbols in holdings order for the follow-up news request; its type-300
                // answer sets "has_news" on matching holdings.
                int size = holdings.size();
                int[] stockCodes = new int[size];
                for (i = 0; i < size; i++) {
                    stockCodes[i] = holdings.get(i).getIntExtra("symbol", 0);
                }

                // This request is built here rather than in createRequest, and it bypasses
                // loadData, so it shows no loading dialog and does not call onRequestPrepared.
                newsRequest = new PairedFlagIntent();
                newsRequest.setAction(className);
                newsRequest.setHighPart(300);
                newsRequest.putExtra("code_list", stockCodes);
                newsRequest.putExtra("language",
                        appSettings.getIntExtra("language", 2));
                ((MainActivity)getActivity()).sendRequest(
                        newsRequest, this);

                holdingsAdapter.notifyDataSetChanged();
                detailsPagerAdapter.setPortfolio(portfolio);
                detailsPagerAdapter.setPageCount(totalPageNo);
                detailsPagerAdapter.notifyDataSetChanged();

                // An empty page shows the header with the portfolio name and no update time
                // instead of hiding it.
                if (holdings.size() == 0) {
                    changePortfolioLayout.setVisibility(View.VISIBLE);
                    nameText.setText(portfolio.getStringExtra("name"));
                    methodText.setText(R.string.real_time_request);
                    lastUpdateText.setText("N/A");
                    bindPortfolioHeader(getActivity(),
                            changePortfolioLayout, portfolio, false);
                } else {
                    changePortfolioLayout.setVisibility(View.GONE);
                    update = portfolio.getLongExtra("last_update", 0L);
                    lastUpdateText.setText(
                            DateFormats.dateTimeFormat.format(new Date(update)));
                    // quality holds the value loadData chose for the most recent request, so a
                    // full-access user or page 1 shows the real-time label.
                    if (quality == 0) {
                        methodText.setText(R.string.real_time_request);
                    } else {
                        methodText.setText(R.string.portfolio_details_quote_delayed);
                    }
                    detailsPagerAdapter.finishRefresh();
                }
                break;
            // Uses the same page-dot drawing as the holdings response, but the content is a
            // sectioned news list.
            case 240:
                portfolio =
                        response.<Portfolio2>getParcelableExtra("body");
                totalPageNo = portfolio.getIntExtra("total_page_no", 0);
                inflater = LayoutInflater.from(getActivity());
                pagerDotLayout.removeAllViews();
                for (i = 1; i <= totalPageNo; i++) {
                    dotView = inflater.inflate(R.layout.pager_dot, null);
                    if (pageNo == i) {
                        dotView.findViewById(R.id.image_view_dot).setVisibility(View.GONE);
                        dotView.findViewById(R.id.image_view_dot_highlight).setVisibility(View.VISIBLE);
                    }
                    pagerDotLayout.addView(dotView);
                }
                headlines = portfolio.getParcelableArrayListExtra("news");
                newsItems.clear();
                newsItems.addAll(headlines);
                // Starts a section at the first index of each run of equal stock codes. For codes
                // 5, 5 and 700, the sections start at indices 0 and 2. Because lastStockcode
                // starts at 0, leading items whose code is 0 get no header.
                i = 0;
                lastStockcode = 0;
                newsListAdapter.clearSections();
                // one section header per stock code
                for (; i < newsItems.size(); i++) {
                    HeadlineIntent headline = newsItems.get(i);
                    stkcode = headline.getIntExtra("stock_code", 0);
                    if (lastStockcode != stkcode) {
                        newsListAdapter.addSection(i,
                                Util.formatNumberNoGrouping(stkcode, 5, false)
                                        + " "
                                        + headline.getStringExtra("stock_name"));
                        lastStockcode = stkcode;
                    }
                }
                newsListAdapter.notifyDataSetChanged();
                newsPagerAdapter.setPortfolio(portfolio);
                newsPagerAdapter.setPageCount(totalPageNo);
                newsPagerAdapter.notifyDataSetChanged();

                // The empty header appears only when there is no news and the page count is also
                // 0.
                if ((newsItems.size() == 0)
                        && (portfolio.getIntExtra("total_page_no", 0) == 0)) {
                    changePortfolioLayout.setVisibility(View.VISIBLE);
                    nameText.setText(portfolio.getStringExtra("name"));
                    methodText.setText(R.string.real_time_request);
                    lastUpdateText.setText(R.string.nan);
                    bindPortfolioHeader(getActivity(),
                            changePortfolioLayout, portfolio, false);
                } else {
                    changePortfolioLayout.setVisibility(View.GONE);
                    update = portfolio.getLongExtra("last_update", 0L);
                    lastUpdateText.setText(
                            DateFormats.dateTimeFormat.format(new Date(update)));
                    methodText.setText(R.string.real_time_request);
                    newsPagerAdapter.finishRefresh();
                }

                break;
            // Every holding whose symbol matches a headline's stock code is flagged, including
            // duplicate holdings. A later holdings response replaces these objects, so the flags
            // last only until the next news answer arrives.
            case 300:
                headlines =
                        response.<HeadlineIntent>getParcelableArrayListExtra("body");
                for (HeadlineIntent headline : headlines) {
                    stkcode = headline.getIntExtra("stock_code", 0);
                    for (Holding holding : holdings) {
                        if (holding.getIntExtra("symbol", 0) == stkcode) {
                            holding.putExtra("has_news", true);
                        }
                    }
                }
                holdingsAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Requests the portfolio list: type 3 maps to code 200, and that response ends in restoreTab.
     */
    private void refreshAllocation() {
        requestType = 3;
        loadData();
    }

    /**
     * Hides the pager and shows the chart and header; the 244 request carries the portfolio id and
     * quality but no page number.
     */
    private void showAssetAllocation() {
        ((MainActivity)getActivity()).setShortcutVisibility(View.GONE);
        requestType = 2;

        currentTab = 2;
        showingDetails = false;
        showingNews = false;
        showingAllocation = true;

        detailsButton.setSelected(false);
        newsButton.setSelected(showingNews);
        allocationButton.setSelected(showingAllocation);

        portfolioPagerLayout.setVisibility(View.GONE);
        chartWebView.setVisibility(View.VISIBLE);

        changePortfolioLayout.setVisibility(View.VISIBLE);

        pageNo = 1;
        loadData();
    }

    /**
     * Returns before touching any state when the fragment is detached, so a late call sends
     * nothing.
     */
    private void showDetails() {
        MainActivity activity = (MainActivity) getActivity();
        if(activity==null)
            return;
        else
            activity.setShortcutVisibility(View.VISIBLE);

        requestType = 0;

        currentTab = 0;
        showingDetails = true;
        showingNews = false;
        showingAllocation = false;

        detailsButton.setSelected(true);
        newsButton.setSelected(showingNews);
        allocationButton.setSelected(showingAllocation);

        portfolioPagerLayout.setVisibility(View.VISIBLE);
        chartWebView.setVisibility(View.GONE);

        changePortfolioLayout.setVisibility(View.GONE);

        // Swapping the pager adapter back to the details list and resetting pageNo to 1 makes the
        // request fetch the first page.
        viewPager.setAdapter(detailsPagerAdapter);
        pageNo = 1;
        loadData();
    }

    /**
     * Mirrors showDetails for the news adapter; the details and allocation buttons both end up
     * unselected.
     */
    private void showNews() {
        ((MainActivity)getActivity()).setShortcutVisibility(View.GONE);
        requestType = 1;

        currentTab = 1;
        showingDetails = false;
        showingNews = true;
        showingAllocation = false;

        allocationButton.setSelected(showingDetails);
        newsButton.setSelected(showingNews);
        detailsButton.setSelected(showingAllocation);

        portfolioPagerLayout.setVisibility(View.VISIBLE);
        chartWebView.setVisibility(View.GONE);

        changePortfolioLayout.setVisibility(View.GONE);

        viewPager.setAdapter(newsPagerAdapter);
        pageNo = 1;
        loadData();
    }

    /**
     * Values of currentTab other than 0, 1 and 2 match no case, so nothing is shown and no request
     * is sent.
     */
    private void restoreTab() {
        switch (currentTab) {
            case 0:
                showDetails();
                break;
            case 1:
                showNews();
                break;
            case 2:
                showAssetAllocation();
                break;
        }
    }

    /**
     * The names are listed in the same order as portfolios, so the popup position picked in
     * onItemClick indexes portfolios directly; selectedPosition marks the current entry.
     */
    private void showPortfolioPicker() {
        MainActivity activity = (MainActivity) getActivity();
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < portfolios.size(); i++) {
            items.add(portfolios.get(i).getStringExtra("name"));
        }
        activity.showListPopupByRes(
                R.string.popup_window_desp, items,
                PortfolioDetailsFragment.this, selectedPosition);
    }

    /**
     * Maps type to request code (0 to 236, 1 to 240, 2 to 244, 3 to 200) with the shared extras;
     * loadData adds the portfolio, page and quality extras. An unknown type yields a request with
     * only the action set.
     */
    @Override
    protected PairedFlagIntent createRequest(int type) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);
        switch (type) {
            case 0:
                request.setHighPart(236);
                request.putExtra("language",
                        appSettings.getIntExtra("language", 2));
                request.putExtra("member_id",
                        userSession.getStringExtra("member_id"));
                // The holdings and news pages are fetched 20 rows at a time.
                request.putExtra("page_size", 20);
                break;
            case 1:
                request.setHighPart(240);
                request.putExtra("language",
                        appSettings.getIntExtra("language", 2));
                request.putExtra("member_id",
                        userSession.getStringExtra("member_id"));
                request.putExtra("page_size", 20);
                break;
            case 2:
                request.setHighPart(244);
                request.putExtra("language",
                        appSettings.getIntExtra("language", 2));
                request.putExtra("member_id",
                        userSession.getStringExtra("member_id"));
                break;

            case 3:
                request.setHighPart(200);
                MainActivity activity = (MainActivity) getActivity();
                request.putExtra("language", activity.getAppSettings().getIntExtra("language", 2));
                break;
        }

        return request;
    }

    /**
     * Without an activity nothing is sent. Quality is 0 with full access or on page 1, otherwise
     * 2; for example, a user without full access on page 3 gets quality 2.
     */
    private void loadData() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        PairedFlagIntent request = createRequest(requestType);
        if (activity.hasFullAccess() || (pageNo == 1)) {
            quality = 0;
        } else {
            quality = 2;
        }
        switch (requestType) {
            case 0:
                request.putExtra("portfolio_id", portfolioId);
                request.putExtra("page_no", pageNo);
                request.putExtra("quality", quality);
                break;
            case 1:
                request.putExtra("portfolio_id", portfolioId);
                request.putExtra("page_no", pageNo);
                break;
            case 2:
                request.putExtra("portfolio_id", portfolioId);
                request.putExtra("quality", quality);
                break;
            case 3:
                // The member id for the portfolio list is added here, since createRequest sets
                // only the language for type 3.
                request.putExtra("member_id", userSession.getStringExtra("member_id"));
                break;
        }

        activity.showLoadingDialogOnUiThread();
        activity.sendRequest(request, this);

        // Called after sending so the page name for this request is reported even if the response
        // never arrives.
        onRequestPrepared(request);
    }

    /**
     * The pager starts on the details adapter and the header is hidden until a response decides
     * whether to show it.
     */
    @Override
    protected void bindListeners(View contentView) {
        if (getString(R.string.is_tablet).equals("true")) {
            chartWebView.setInitialScale(AppUrls.initialScale);
        }
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(detailsPagerAdapter);
        detailsButton.setOnClickListener(this);
        newsButton.setOnClickListener(this);
        allocationButton.setOnClickListener(this);
        changePortfolioLayout.setVisibility(View.GONE);
        changePortfolioLayout.setOnClickListener(this);
        chartWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The chart background follows the theme, chosen by indexing a colour table with
        // Util.themeIndex.
        chartWebView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        Util.removeJsInterfaces(chartWebView);
    }

    /**
     * Resends the current requestType for the current pageNo and portfolioId.
     */
    @Override
    public void reload() {
        loadData();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Pager positions are zero-based and pages one-based, so position 2 requests page 3; each page
     * change sends a new request.
     */
    @Override
    public void onPageSelected(int position) {
        pageNo = position + 1;
        loadData();

    }

    /**
     * Only the three tab codes have a page name; list and news-flag requests leave url null and
     * report nothing. The name is prefixed with text that depends on access and language, and is
     * then passed to the activity.
     */
    @Override
    public void onRequestPrepared(PairedFlagIntent request) {
        MainActivity activity = (MainActivity) getActivity();
        String url = null;
        switch (request.getHighPart()) {
            case 236:
                url = "portfoliodetails";
                break;
            case 240:
                url = "portfolionews";
                break;
            case 244:
                url = "portfolioallocation";
                break;
        }
        if (url != null) {
        	int langId = activity.getAppSettings().getIntExtra("language", 0);
        	url = activity.getPlaceholderText(activity.hasFullAccess(), langId) + url;
            activity.onPopupDismissed(url);
        }
    }

    /**
     * The header layout acts as a button that opens the portfolio picker.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_portfolio_asset_allocation:
                showAssetAllocation();
                break;
            case R.id.button_portfolio_details:
                showDetails();
                break;
            case R.id.button_portfolio_news:
                showNews();
                break;
            case R.id.linear_layout_change_portfolio:
                showPortfolioPicker();
                break;
        }
    }

    /**
     * Rows come from two sources: the portfolio popup, recognised by its adapter type, or a pager
     * list. Choosing the portfolio already selected in the popup only closes it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MainActivity activity = (MainActivity) getActivity();
        if (parent.getAdapter() instanceof PopupListAdapter) {
            activity.dismissPopup();
            if (position != selectedPosition) {
                selectedPosition = position;
                portfolioId = portfolios.get(position).getIntExtra("id", 0);
                loadData();
            }
        } else {
            // The first list row is ignored. After the decrement, 0 opens the picker and later
            // rows index the data with one more subtracted, so list position 2 maps to holding 0.
            if (position == 0) {
                return;
            }
            position--;

            if (showingDetails) {
                if (position == 0) { //select
                    showPortfolioPicker();
                } else {
                    Holding holding = holdings.get(position - 1);
                    int stockCode = holding.getIntExtra("symbol", 0);

                    // The tapped stock is recorded as the latest search and last quote and is
                    // saved before a quote page opens.
                    appSettings.addLatestSearch(stockCode);
                    appSettings.putExtra("last_quote", stockCode);
                    AppSettingsStore.saveLatestSearch(activity, appSettings);
                    // default_quote_type picks the page: 0 follows last_access_quote (1 opens 84,
                    // anything else opens 0), 1 opens 84 and 2 opens 0; any other value opens
                    // nothing.
                    int quoteType = appSettings.getIntExtra("default_quote_type", 2);
                    switch (quoteType) {
                        case 0:
                            if (appSettings.getIntExtra("last_access_quote", 2) == 1) {
                                activity.openPage(84);
                            } else {
                                activity.openPage(0);
                            }
                            break;
                        case 1:
                            activity.openPage(84);
                            break;
                        case 2:
                            activity.openPage(0);
                            break;
                    }
                }
            } else if (showingNews) {
                if (position == 0) { //select
                    showPortfolioPicker();
                } else {
                    // The item is looked up through the news adapter, not newsItems, using the
                    // same offset as the holdings rows.
                    HeadlineIntent headline = (HeadlineIntent) newsListAdapter.getItem(position - 1);
                    String newsId = headline.getStringExtra("news_id");
                    String sourceId = headline.getStringExtra("source_id");

                    appSettings.putExtra("news_content_news_id", newsId);
                    appSettings.putExtra("news_content_source_id", sourceId);
                    appSettings.putExtra("display_headline_box", false);
                    appSettings.removeExtra("news_headline_category_id");

                    // The read marker key is the source id followed by the news id, saved at once
                    // so the state survives the page change.
                    appSettings.markNewsRead(sourceId + newsId);
                    AppSettingsStore.saveReadNews(getActivity(), appSettings);
                    activity.openPage(33);
                }
            }
        }
    }

    /**
     * For event 26, the current holdings page, portfolio id, name and page number are passed to
     * page 46, but only when the selected position is still inside the list; other events go
     * straight to the superclass.
     */
    @Override
    public void onReceiveEvent(int eventId) {
        MainActivity activity = (MainActivity) getActivity();
        if (eventId == 26) {
            if (portfolios != null && selectedPosition < portfolios.size()) {
                if (holdings != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("list", holdings);
                    bundle.putInt("id",
                            portfolios.get(selectedPosition).getIntExtra("id", 0));
                    bundle.putString("name",
                            portfolios.get(selectedPosition).getStringExtra("name"));
                    bundle.putInt("page_no", pageNo);
                    activity.openPageWithBundle(46,
                            bundle);
                }
            }
        }
        super.onReceiveEvent(eventId);
    }

    /**
     * Saves the tab and portfolio position so that a later creation without arguments restores
     * them through onPreCreateView.
     */
    @Override
    public void onPause() {
        super.onPause();
        arguments.putInt("tab", currentTab);
        arguments.putInt("position", selectedPosition);
        appSettings.putExtra("pa_details", arguments);
    }

    /**
     * Every resume fetches the portfolio list again, which leads to restoreTab and a fresh page-1
     * request for the current tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshAllocation();
    }

    /**
     * Fills a header view's name, profit, cost and total value from a portfolio and does nothing
     * for a null one. A positive profit gets "+" before both the amount and the percentage; zero
     * and negative profits share the same unsigned format. The page number is set only when
     * showPageNo is true.
     */
    public static void bindPortfolioHeader(Context context, View view,
            Portfolio2 portfolio, boolean showPageNo) {
        if (portfolio == null) {
            return;
        }
        Resources resources = context.getResources();
        TextView name = (TextView) view.findViewById(R.id.text_view_name);
        name.setText(portfolio.getStringExtra("name"));
        if (showPageNo) {
          TextView pageNo = (TextView) view.findViewById(R.id.text_view_page_no);
          pageNo.setText(String.valueOf(portfolio.getIntExtra("page_no", 0)));
        }
        TextView totalPLText = (TextView) view.findViewById(R.id.text_view_pl);
        float totalPL = portfolio.getFloatExtra("profit", 0f);
        if (totalPL > 0) {
            totalPLText.setText("+"+
                    Util.formatNumberNoGrouping(totalPL, 1, true) + "/+"
                    + Util.formatNumberFixed(portfolio.getFloatExtra("pct_profit", 0), 1) + "%");
        } else if (totalPL < 0) {
            totalPLText.setText(
                    Util.formatNumberNoGrouping(totalPL, 1, true) + "/"
                            + Util.formatNumberFixed(portfolio.getFloatExtra("pct_profit", 0), 1) + "%");
        } else {
            totalPLText.setText(
                    Util.formatNumberNoGrouping(totalPL, 1, true) + "/"
                            + Util.formatNumberFixed(portfolio.getFloatExtra("pct_profit", 0), 1) + "%");
        }
        // The profit text colour comes from the sign of the profit value, not from the percentage.
        Util.applyChangeColor(resources, totalPLText, totalPL);
        TextView costText = (TextView) view.findViewById(R.id.text_view_cost);
        costText.setText(Util.formatNumberNoGrouping(portfolio.getFloatExtra("cost", 0), 1, true));
        TextView totalValueText = (TextView) view.findViewById(R.id.text_view_total_value);
        totalValueText.setText(
                Util.formatNumberNoGrouping(portfolio.getFloatExtra("total_cap", 0), 1, true));
    }


    /**
     * Builds the allocation chart URL. Themes 0 to 3 map to styles 3, 4, 6 and 5, and any other
     * theme keeps style 3. For theme 2 and portfolio 17, the URL has "&style=6" and ends with
     * "&pid=17" unless the tablet flag is on.
     */
    private String buildChartUrl() {
        int chartStyle = 3;
        switch(Util.themeIndex) {
            case 0:
                chartStyle = 3;
                break;
            case 1:
                chartStyle = 4;
                break;
            case 2:
                chartStyle = 6;
                break;
            case 3:
                chartStyle = 5;
                break;
        }
        // The language setting, default 2, indexes AppUrls.languageCodes, and the member id and
        // portfolioId are added as query parameters.
        String url = AppUrls.portfolioDistUrl + "&language="
                + AppUrls.languageCodes[appSettings.getIntExtra("language", 2)]
                + "&style=" + chartStyle
                + "&memberid=" + userSession.getStringExtra("member_id")
                + "&pid=" + portfolioId;
        // On tablets, "&enableviewport=0" is added, matching the initial scale set on the WebView
        // in bindListeners.
        if (getString(R.string.is_tablet).equalsIgnoreCase("true")) {
            url += "&enableviewport=0";
        }
        Util.logMessage(className, "url: " + url);
        return url;
    }
}
