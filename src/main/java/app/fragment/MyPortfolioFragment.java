/*
 * Shows three portfolio pages of stock quotes, in a ViewPager or as a single page when the layout
 * has no pager, and lets the user sort, reorder, edit and open the stocks on them.
 * refreshPortfolio builds a request from the current page's saved code list and sends it through
 * MainActivity. onResponse rebuilds that page's stock list in portfolio order, replays the saved
 * sort option and adds a section header, and it may then ask for headlines and start auto refresh.
 * The sort state is kept in settings under per-page keys from sortingKey and dataTypePositionKey.
 * The per-page stock lists are handed to the page adapters, so every rewrite of a list is followed
 * by notifyDataSetChanged. Edit mode works on the parallel editCodes and editStocks copies and
 * writes them back to the Portfolio only when the edit is saved or the add-stock page opens.
 */
package app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.TouchInterceptor;

import app.adapter.EditListAdapter;
import app.adapter.ExpandableItemAdapter;
import app.adapter.ExpandableStockAdapter;
import app.adapter.ExpandableToggleAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.PortfolioPagerAdapter2;
import app.adapter.SectionedListAdapter2;
import app.adapter.StockListAdapter;
import app.anim.ViewManager;
import app.chart.ChartController;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.model.ResponseHeader;
import app.sort.ExtraComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Acts as the listener for its own pager, lists, popup, drag-and-drop edit list and dialogs, so
 * most UI callbacks land here and are told apart by view id or by adapter type.
 */
public class MyPortfolioFragment  extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        ViewPager.OnPageChangeListener,
        ExpandableItemAdapter.EditStockListener,
        TouchInterceptor.DropListener,
        AdapterView.OnItemLongClickListener{

    /**
     * Index 0–2 of the page on screen. It is restored from settings in bindListeners and saved in
     * onPageSelected, and it selects the settings keys, adapter and stock list that most methods
     * act on.
     */
    private int currentPortfolio = 0;

    private View pagerLayout;
    /**
     * Three page indicator dots; refreshPortfolio and onPageScrolled keep only the dot for the
     * current page selected.
     */
    private View [] indicatorViews;
    private ViewPager viewPager;
    private View editPanel;

    /**
     * Drag-and-drop list shown in edit mode, backed by editAdapter, with drop() as its drop
     * callback.
     */
    private TouchInterceptor touchList;
    private EditListAdapter editAdapter;

    /**
     * Parallel working copies of the current portfolio during edit mode: entry i of editStocks
     * belongs to entry i of editCodes, so every move or removal must be applied to both lists.
     */
    private ArrayList<MarketStatusIntent> editStocks;
    private ArrayList<Integer> editCodes;

    /**
     * Either 2 or 77 after onPreCreateView. Value 77 selects the _sh settings keys and
     * MainActivity's SH portfolio store, and it sets hkMarket to false.
     */
    private int portfolioType;

    private PortfolioPagerAdapter2 pagerAdapter;

    private SearchHistoryIntent settings;

    /**
     * Becomes true once auto refresh has been started in onResponse; after that later responses
     * skip the start, and onRequestPrepared returns early.
     */
    private boolean pollingStarted = false;
    private boolean resumed = false;
    /**
     * Set when the add-stock page is opened and cleared again in onResume.
     */
    private boolean addStockMode = false;
    /**
     * Set by every refreshPortfolio call and cleared when onResponse sends the headline request,
     * so each refresh of an HK list leads to one more headline lookup even after polling has
     * begun.
     */
    private boolean requestPending;

    /**
     * Maps a sort position to a data type; initViews fills it with {0,1,2,3}, so a position and
     * its type are equal.
     */
    private int[] dataTypes;
    /**
     * Saved per page in settings. Only element [0] is read, and it indexes dataTypes and the
     * popup's sortLabels.
     */
    private int[] sortPositions;
    private ArrayList<String> sortLabels;

    /**
     * One sectioned adapter and one stock list per page, indexed like currentPortfolio. Each list
     * is handed to its adapter chain when built, and the sorting code rewrites a list and then
     * calls notifyDataSetChanged on its adapter.
     */
    private SectionedListAdapter2[] listAdapters;
    private ArrayList<MarketStatusIntent>[] stockLists;

    /**
     * Recreated in loadBinaryData and destroyed in onDestroyView. It can be null before the first
     * load, so each user checks it.
     */
    private ChartController quoteTask;
    private ArrayList<Portfolio> portfolios;
    private ExtraComparator stockSorter;

    /**
     * Placeholder stocks keyed by signed code, built for codes a response did not include; later
     * responses reuse the same object.
     */
    private SparseArray<MarketStatusIntent> stockCache;
    /**
     * Display level the adapters were built for. The value -1 forces the first build in initViews,
     * and a changed data_display_level setting causes a rebuild.
     */
    private int displayLevel = -1;
    private boolean hkMarket;

    // tutorial
    private RelativeLayout tutorialLayout;
    private ImageView tutorialImage;
    private Button tutorialCloseButton;
    private CheckBox noRemindBox;


    /**
     * Dialog button listener that leaves edit mode whichever button is pressed.
     */
    DialogInterface.OnClickListener exitEditListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            exitEditMode();
        }
    };
    // position in the edit list chosen for deletion
    private int editPosition;

    /**
     * Leaves portfolioType at 0, which onPreCreateView turns into 2.
     */
    public MyPortfolioFragment() {

        stockCache = new SparseArray<MarketStatusIntent>();
    }

    public MyPortfolioFragment(int type) {

        this();
        this.portfolioType = type;
    }

    /**
     * Picks the settings key for the current page's sort positions from 12 strings, chosen by the
     * zoom flag, the page and whether portfolioType is 77. Pages other than 0–2 fall back to page
     * 0's key. Example: zoom off, type 2, page 2 gives my_portfolio_3_data_type_position.
     */
    private String dataTypePositionKey() {


        if (settings.getBooleanExtra("zoom", false)) {
            switch (currentPortfolio) {

            case 0:
                return portfolioType == 77 ? "my_portfolio_1_data_type_position_sh_zoom" :"my_portfolio_1_data_type_position_zoom" ;
            case 1:
                return portfolioType == 77 ? "my_portfolio_2_data_type_position_sh_zoom" :"my_portfolio_2_data_type_position_zoom" ;

            case 2:
                return portfolioType == 77 ? "my_portfolio_3_data_type_position_sh_zoom" :"my_portfolio_3_data_type_position_zoom" ;

            default:
                return  portfolioType == 77 ? "my_portfolio_1_data_type_position_sh_zoom" :"my_portfolio_1_data_type_position_zoom" ;

            }
        }
        else {
            switch (currentPortfolio) {
            case 0:
                return portfolioType == 77 ? "my_portfolio_1_data_type_position_sh" :"my_portfolio_1_data_type_position" ;
            case 1:
                return portfolioType == 77 ? "my_portfolio_2_data_type_position_sh" :"my_portfolio_2_data_type_position" ;
            case 2:
                return portfolioType == 77 ? "my_portfolio_3_data_type_position_sh" :"my_portfolio_3_data_type_position" ;
            default:
                return  portfolioType == 77 ? "my_portfolio_1_data_type_position_sh" :"my_portfolio_1_data_type_position" ;

            }
        }


    }

    /**
     * Returns the pair of response field names a data type can sort by: [0] is the first data
     * column and [1] the second. For type 1 the pair is volume and turnover. Types outside 0–9
     * return null, so callers must pass only types 0–9.
     */
    private String[] sortFieldPair(int type) {

        String[] keys = null;
        switch (type) {

        case 0: // chg / chg_pct

            keys = new String[] { "change", "pct_change" };

            break;

        case 1:

            keys = new String[] { "volume", "turnover" };
            break;

        case 2:
            keys = new String[] { "pe", "yield" };

            break;

        case 3:
            keys = new String[] { "premium_pct", "nav_hk" };

            break;

        case 4:

            keys = new String[] { "market_cap", "10_day_change" };

            break;

        case 5:

            keys = new String[] { "1_month_change", "2_month_change" };

            break;

        case 6:

            keys = new String[] { "high", "52_week_high" };

            break;

        case 7:

            keys = new String[] { "high", "high_pct_chg" };

            break;

        case 8:

            keys = new String[] { "low", "52_week_low" };

            break;

        case 9:

            keys = new String[] { "low", "low_pct_chg" };

            break;
        }

        return keys;
    }

    /**
     * Sort option key of the page currently shown.
     */
    private String currentSortingKey() {

        return sortingKey(currentPortfolio);
    }

    /**
     * Uses the same scheme as dataTypePositionKey, for the per-page sort option. The stored value
     * encodes the sort as onResponse replays it: 0 portfolio order, 1 by code, 2 and 3 by the
     * first or second data field, 4 and 5 by change or percent change.
     */
    private String sortingKey(int page) {

        if (settings.getBooleanExtra("zoom", false)) {
            switch (page) {

            case 0:
                return portfolioType == 77 ? "my_portfolio_1_sorting_sh_zoom" :"my_portfolio_1_sorting_zoom" ;
            case 1:
                return portfolioType == 77 ? "my_portfolio_2_sorting_sh_zoom" :"my_portfolio_2_sorting_zoom" ;
            case 2:
                return portfolioType == 77 ? "my_portfolio_3_sorting_sh_zoom" :"my_portfolio_3_sorting_zoom" ;
            default:
                return  portfolioType == 77 ? "my_portfolio_1_sorting_sh_zoom" :"my_portfolio_1_sorting_zoom" ;
            }
        }
        else {
            switch (page) {
            case 0:
                return portfolioType == 77 ? "my_portfolio_1_sorting_sh" :"my_portfolio_1_sorting" ;
            case 1:
                return portfolioType == 77 ? "my_portfolio_2_sorting_sh" :"my_portfolio_2_sorting" ;
            case 2:
                return portfolioType == 77 ? "my_portfolio_3_sorting_sh" :"my_portfolio_3_sorting" ;
            default:
                return  portfolioType == 77 ? "my_portfolio_1_sorting_sh" :"my_portfolio_1_sorting" ;
            }
        }

    }// sortingKey

    /**
     * Looks up a portfolio by id without creating one; returns null when there is none.
     */
    private Portfolio getPortfolio(int id) {

        return getOrCreatePortfolio(id, false);
    }// getPortfolio

    /**
     * Returns the portfolio whose my_portfolio_id equals id. If none exists and isSure is true, it
     * builds one with the default name, empty code and stock lists, and realtime set only for id
     * 0, then re-sorts portfolios by id. With isSure false the result is null. Example: ids [0,2]
     * plus a new id 1 become [0,1,2], and the new name is the default name followed by 2.
     */
    private Portfolio getOrCreatePortfolio(int id, boolean isSure) {

        Portfolio ret = null;
        for (Portfolio p : portfolios) {

            int pid = p.getIntExtra("my_portfolio_id", -1);
            if (pid == id) {

                return p;
            }// if
        }// for

        if (isSure) {
            ret = new Portfolio();
            ret.putExtra("my_portfolio_id", id);
            ret.putExtra("my_portfolio_name",
                    getString(R.string.portfolio_default_name) + (id + 1));
            // will be null if don't do this
            ret.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
            ret.putParcelableArrayListExtra("my_portfolio_stock_list", new ArrayList<Parcelable>());
            ret.putExtra("my_portfolio_realtime", id == 0 ? true : false);

            portfolios.add(ret);
            Collections.sort(portfolios, new Comparator<Portfolio>(){

                @Override
                public int compare(Portfolio lhs, Portfolio rhs) {


                    return lhs.getIntExtra("my_portfolio_id", -1) - rhs.getIntExtra("my_portfolio_id", -1);
                }

            });
        }
        return ret;
    }// getOrCreatePortfolio

    /**
     * Builds a dialog from the styled message box layout without showing it. A null title or
     * message hides that view. A message gets unlimited lines, the given gravity and 20dp side
     * margins, and drawableBottom 0 means no bottom drawable. Both buttons go to onClick, where
     * the confirm button dismisses the dialog field.
     */
    private Dialog createMessageDialog(String title, String message, int drawableBottom, int gravity) {

        Dialog dialog = new Dialog(getActivity(), R.style.AddPortfolioDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_styled_message_box, null);

        View confirmButton = view.findViewById(R.id.button_popup_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }

        View cancelButton = view.findViewById(R.id.button_popup_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }

        TextView titleView = (TextView) view.findViewById(R.id.text_view_title);
        if (titleView != null) {
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        TextView messageView = (TextView) view.findViewById(R.id.text_view_message);
        if (messageView != null) {
            if (message != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setMaxLines(Integer.MAX_VALUE);
                messageView.setText(message);
                messageView.setGravity(gravity);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                // Converts 20 dp to pixels for the current screen density; at density 2.0 this is
                // 40 px.
                params.rightMargin = params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        20.0F, getActivity().getResources().getDisplayMetrics());
                messageView.setLayoutParams(params);

                if (drawableBottom != 0) {
                    messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableBottom);
                }
            } else {
                messageView.setVisibility(View.GONE);
            }
        }

        dialog.setContentView(view);
        return dialog;
    }// createMessageDialog

    /**
     * Linear search of portfolios by id, returning true at the first match.
     */
    private boolean hasPortfolio(int id){

        for (Portfolio p : portfolios) {

            int pid = p.getIntExtra("my_portfolio_id", -1);
            if (pid == id) {

                return true;
            }// if
        }// for
        return false;
    }

    /**
     * Sends one portfolio's edited code list and title as a request with high part 436. item_id is
     * the page index plus one, so page 0 is sent as 1. market is HK when isHK is true and SH/SZ
     * otherwise.
     */
    private void sendSymbolListRequest(boolean isHK, int portfolioId,
            ArrayList<Integer> list, String desp) {

        MainActivity ma = (MainActivity) getActivity();

        final PairedFlagIntent request = new PairedFlagIntent();
        request.setHighPart(436);
        request.putExtra("language", settings.getIntExtra("language", 0));
        request.putExtra("action", 1);
        request.putExtra("device_id", settings.getStringExtra("aa_device_id"));
        request.putExtra("device_token", ma.getDeviceToken());
        request.putExtra("item_id", portfolioId + 1);
        request.putExtra("market", isHK ? "HK" : "SH/SZ");
        request.putExtra("symbol_list", list);
        request.putExtra("desp", desp);

        ((MainActivity) getActivity()).sendRequest(request, MyPortfolioFragment.this);

    }// sendSymbolListRequest

    /**
     * Handles completed requests: portfolio quote responses, where high parts 316 and 136 share
     * one path, and the headline response with high part 300. A response whose status is not 0 is
     * dropped before the base class sees it; a missing status reads as 5 and is dropped too.
     */
    @Override
    public void onResponse(Response response) {

        MainActivity ma = (MainActivity) getActivity();

        int status = response.getIntExtra("status", 5);
        // only successful responses are handled
        if (status != 0) {

            return;
        }// if

        super.onResponse(response);

        // The original request travels inside the response, so its high part and its portfolio_id
        // and quality extras tell which page to rebuild and which header to add.
        final PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");

        switch (request.getHighPart()) {

        case 316:

        case 136: {

            ResponseHeader header = (ResponseHeader) response
                    .getParcelableExtra("header");

            ArrayList<MarketStatusIntent> stockList = response
                    .getParcelableArrayListExtra("body");

            final int portfolioId = request.getIntExtra(
                    "portfolio_id", 0);

            final Portfolio portfolio = getPortfolio(portfolioId);

            // An unknown page or an empty body leaves the page as it was.
            if (portfolio == null || stockList == null || stockList.isEmpty()) {
                break;
            }// if

            ArrayList<Integer> portfolioList = portfolio
                    .getIntegerArrayListExtra("my_portfolio_list");

            ArrayList<MarketStatusIntent> newList = new ArrayList<MarketStatusIntent>();

            // Rebuilds the page in the order of the saved code list, not the order of the
            // response. Response codes are signed first: an exchange containing SZ turns code 1
            // into -1, which is how such codes are kept in the portfolio list. Example: list
            // [700,-1] with body [1 SZ, 700] gives [700, 1 SZ].
            for (int code : portfolioList) {

                boolean found = false;

                for (MarketStatusIntent stock : stockList) {

                    int signedCode = stock.getIntExtra("code", 0);
                    if (stock.getStringExtra("exchange") != null  && stock.getStringExtra("exchange").contains("SZ"))
                        signedCode = signedCode * -1;

                    if (code == signedCode) {
                        found = true;
                        newList.add(stock);
                        break;
                    }
                }// for

                // Codes missing from the body still get a row. The row is a cached placeholder
                // with an empty description, or a new one whose exchange is SZ for negative codes
                // and SH or HK by Util.isInvalidIndex otherwise.
                if (!found) {
                    MarketStatusIntent stock = stockCache.get(code);
                    if (stock == null) {
                        stock = new MarketStatusIntent();
                        stock.putExtra("code", code);
                        stock.putExtra("desp", "");

                        String exchange = "SZ";
                        if (code >= 0)
                             exchange = Util.isInvalidIndex(code) ? "SH" : "HK";

                        stock.putExtra("exchange", exchange);

                        stockCache.put(code, stock);
                    }
                    newList.add(stock);
                }
            }

            // Stores the rebuilt list back on the portfolio. The page's adapter is cleared and its
            // stock list refilled before the saved sort is replayed.
            portfolio.putParcelableArrayListExtra("my_portfolio_stock_list", newList);
            listAdapters[portfolioId].clearAll();
            stockLists[portfolioId].addAll(newList);
            pagerAdapter.updateSortHighlight(portfolioId, settings.getIntExtra(sortingKey(portfolioId), 0), getResources());

            // Replays the page's saved sort option. Options 2 and 3 sort by the first or second
            // field of the current data type, passing number type 2 for data type 1 and 1
            // otherwise. Options 4 and 5 sort by change and pct_change. Option 0 keeps the
            // portfolio order built above.
            switch (settings.getIntExtra(sortingKey(portfolioId), 0)) {
            case 1:
                sortStocks(true, "code", 0);
                break;
            case 2:
                sortStocks(false, sortFieldPair(dataTypes[sortPositions[0]])[0],
                        dataTypes[sortPositions[0]] == 1 ? 2 : 1);
                break;
            case 3: {

                sortStocks(false, sortFieldPair(dataTypes[sortPositions[0]])[1], dataTypes[sortPositions[0]] == 1 ? 2 : 1);
            }
                break;
            case 4:
                sortStocks(false, sortFieldPair(0)[0], 1);
                break;
            case 5:
                sortStocks(false, sortFieldPair(0)[1], 1);
                break;

            }// switch

            // The quality extra set in refreshPortfolio picks the header text, which gets a
            // trailing ';' and goes in as section 0. With quality 1 on an HK list, a page of more
            // than 20 stocks shows the 1–20 text, unless full access applies to a type-2
            // portfolio. Quality 2 adds the header's last_update time.
            switch (request.getIntExtra("quality", -1)) {
            default:
                break;
            case 0: {
                String text;
                if( hkMarket ) {
                	if ( ma.hasFullAccess())
                        text = getString(R.string.auto_update_streaming);
                    else
                        text = getString(R.string.real_time_request);
                } else {
                	if ( ma.hasShAccess())
                        text = getString(R.string.auto_update_streaming);
                    else
                        text = getString(R.string.real_time_request);
                }
                listAdapters[portfolioId].addSection(0, text + ";");
            }
            break;
            case 1: {
                String text = "";
                if( hkMarket ) {
                	if ( ma.hasFullAccess() && 2 == portfolioType  ) 
                		text = getString(R.string.auto_update_streaming);
                	else if ( stockLists[portfolioId].size() > 20)
                        text =getString(R.string.real_time_1_20);
                    else
                        text = getString(R.string.real_time_request);
                }
                listAdapters[portfolioId].addSection(0, text + ";");
            }
            break;
            case 2: {

                listAdapters[portfolioId]
                        .addSection(
                                0,
                                getString(R.string.delay_15_mins)
                                        + ";"
                                        + DateFormats.DATE_TIME_FORMAT.format(new Date(
                                        header.getLongExtra("last_update", 0L))));
            }
            break;

            }
            
            pagerAdapter.updateCurrencyFooter((MainActivity) getActivity(), currentPortfolio, dataTypes[sortPositions[0]]);
            listAdapters[portfolioId].notifyDataSetChanged();
            pagerAdapter.setPageRefreshing(currentPortfolio, false);
            
            // Headlines are requested only for HK lists, either on a response before polling
            // starts or after a refresh has set requestPending; clearing the flag here means each
            // refresh asks only once.
            if ( hkMarket && (!pollingStarted || requestPending)) {

                requestPending = false;

                // Copies the Integer list into an int array for the code_list extra.
                int [] codes = new int[portfolioList.size()];
                for(int index = 0 ; index < codes.length; index++)
                    codes[index] = portfolioList.get(index);

                final PairedFlagIntent headlineRequest = new PairedFlagIntent();
                headlineRequest.setAction(className);
                headlineRequest.setHighPart(300);
                headlineRequest.putExtra("language", settings.getIntExtra("language", 0));
                headlineRequest.putExtra("code_list", codes);
                
                ((MainActivity) getActivity()).sendRequest(headlineRequest, this);
            }

            // Auto refresh starts at most once, and only for logged-in users with either access.
            // It uses the session's polling_interval, or 15000 ms when that is missing.
            if (!pollingStarted && ma.isLoggedIn() && (ma.hasFullAccess() || ma.hasShAccess())) {

                pollingStarted = true;

                super.setRefreshInterval(ma.getUserSession().getIntExtra(
                        "polling_interval", 15 * 1000));
                super.startAutoRefresh();

            }// if

        }
            break;

        // Sets has_news on each stock of the current page whose raw, unsigned code equals a
        // headline's stock_code. For each headline only the first matching stock is updated.
        case 300: {
            HeadlineIntent headline = null;
            for (Parcelable item : response
                    .getParcelableArrayListExtra("body")) {
                headline = (HeadlineIntent) item;

                for (MarketStatusIntent stock : stockLists[currentPortfolio]) {

                    if (headline.getIntExtra("stock_code", 0) == stock
                            .getIntExtra("code", 0)) {

                        stock.putExtra("has_news",
                                headline.getIntExtra("news_indicator", 0));
                        break;
                    }// if

                }// for
            }
            listAdapters[currentPortfolio].notifyDataSetChanged();
        }
            break;
        }

    }// onResponse

    @Override
    public int getDefaultOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    /**
     * Replaces any existing chart controller: the old one is stopped if it is running and
     * destroyed before the new one is made. The new controller's refresh redraws the current page
     * only when canRequest(null) allows it.
     */
    @Override
    protected void loadBinaryData() {

        if (quoteTask != null && quoteTask.isRunning()) {
            quoteTask.stop();
        }
        if (quoteTask != null) {
            quoteTask.destroy();
            quoteTask = null;
        }
        quoteTask = new ChartController(getActivity(), portfolioType == 77 ? "SH" : null) {
            @Override
            public void refresh() {
                if (!MyPortfolioFragment.this.canRequest(null)) {
                    return;
                }

                listAdapters[currentPortfolio].notifyDataSetChanged();
            }

        };
        quoteTask.start();
        quoteTask.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        quoteTask.getViewManager().flushViews();

        // The adapters built in initViews got whatever quoteTask held at that time. So each page's
        // adapter chain is unwrapped through every WrapperListAdapter layer, and any
        // ExpandableStockAdapter inside gets the new controller.
        ListAdapter adapter = null;
        for (int i = 0; i < listAdapters.length; i++) {
            adapter = listAdapters[i];
            while (adapter instanceof WrapperListAdapter) {

                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();

            }

            if (adapter instanceof ExpandableStockAdapter) {
                ((ExpandableStockAdapter) adapter).setChartCallback(quoteTask);
            }
        }

        // Without live data the current page is requested again; with live data it is only
        // redrawn.
        if (!liveEnabled) {
            refreshPortfolio(currentPortfolio);
        } else {

            listAdapters[currentPortfolio].notifyDataSetChanged();
        }
    }

    /**
     * Builds the portfolio quote request. Page number 3 gives parts 136 with member_id, the text
     * "null" when logged out, and is_update false. Page number 4 gives parts 316, and any other
     * number returns null. refreshPortfolio adds quality, portfolio_id, type_id and code_list
     * afterwards.
     */
    @Override
    protected PairedFlagIntent createRequest(int pageNo) {

        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);

        switch (pageNo) {

        case 3: {

            request.setParts(136, 0);

            final MainActivity ma = (MainActivity) getActivity();

            request.putExtra("member_id",
                    ma.isLoggedIn() ? ma.getUserSession().getStringExtra(
                            "member_id") : "null");

            request.putExtra("is_update", false);
            request.putExtra("language", settings.getIntExtra("language", 0));

        }
            break;

        case 4: {

            request.setParts(316, 0);
            request.putExtra("language", settings.getIntExtra("language", 0));
        }
            break;



        default:

            return null;
        }// switch


        return request;
    }


    /**
     * Only inflates the layout and looks up views; adapters and listeners are bound later in
     * bindListeners. viewPager is null when the layout has no pager.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_portfolio, container, false);

        pagerLayout = view.findViewById(R.id.layout_view_pager);

        indicatorViews = new View[3];
        indicatorViews[0] = view.findViewById(R.id.view_pager_indicator_1);
        indicatorViews[1] = view.findViewById(R.id.view_pager_indicator_2);
        indicatorViews[2] = view.findViewById(R.id.view_pager_indicator_3);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        editPanel = view.findViewById(R.id.layout_edit_portfolio);

        touchList = (TouchInterceptor) view.findViewById(R.id.touch_interceptor_list_view);
        
        tutorialLayout = (RelativeLayout) view.findViewById(R.id.layout_cms_watch_list_tut);
        tutorialImage = (ImageView) view.findViewById(R.id.image_view_cms_watch_list_tut);
        tutorialCloseButton = (Button) view.findViewById(R.id.button_cms_watch_list_close);

        noRemindBox = (CheckBox) view.findViewById(R.id.check_box_no_longer_show);

        return view;
    }
    
    /**
     * Builds the per-page lists and adapters when none exist yet or when the data display level
     * has changed. The edit lists, sort positions and popup labels are reset on every call.
     */
    @Override
    protected void initViews(View view) {

        final MainActivity ma = (MainActivity) getActivity();

        // Type 77 is the only type treated as non-HK.
        hkMarket = portfolioType == 77 ? false : true;

        dataTypes = new int[] { 0, 1, 2, 3 };

        stockSorter = new ExtraComparator();

        // rebuild the lists and adapters when first created or when the display level has changed
        if (portfolios == null || displayLevel != settings.getIntExtra("data_display_level", 2)) {
            displayLevel = settings.getIntExtra("data_display_level", 2);

            portfolios = new ArrayList<Portfolio>();
            stockLists = new ArrayList[3];

            listAdapters = new SectionedListAdapter2[3];

            for (int index = 0; index < stockLists.length; index++) {
                stockLists[index] = new ArrayList<MarketStatusIntent>();

                StockListAdapter adapter = null;
                // Level 1 uses the plain stock adapter; every other level uses the expandable
                // adapter behind adapter toggle wrapper. Both end up inside adapter SectionedListAdapter2.
                if (settings.getIntExtra("data_display_level", 2) == 1) {

                    adapter = new StockListAdapter(getActivity(), stockLists[index]);
                    // Bid and ask columns follow full access for HK lists and SH access otherwise.
                    adapter.setBidAskVisible( hkMarket ? ma.hasFullAccess(): ma.hasShAccess() );
                    listAdapters[index] = new SectionedListAdapter2<MarketStatusIntent, String>(getActivity(), adapter,R.layout.list_item_header);
                } else {
                    adapter = new ExpandableStockAdapter(getActivity(),
                            stockLists[index], quoteTask, this) ;
                    adapter.setBidAskVisible( hkMarket ? ma.hasFullAccess() : ma.hasShAccess());
                    ExpandableToggleAdapter<MarketStatusIntent> eta = new ExpandableToggleAdapter<MarketStatusIntent>(adapter, this);
                    listAdapters[index] = new SectionedListAdapter2<MarketStatusIntent, String>(getActivity(), eta, R.layout.list_item_header);
                }
            }

            pagerAdapter = new PortfolioPagerAdapter2(listAdapters, portfolios, this, this, this, 
                    this, this.portfolioType, settings, ma.getUserSession(), this);

        } // if update is needed

        // Realtime and bid/ask flags are set on every call, including when the adapters are reused
        // from an earlier build.
        pagerAdapter.setRealtimeHidden( hkMarket ? ma.hasFullAccess() : ma.hasShAccess() );
        pagerAdapter.setBidAskHidden( hkMarket );

        editStocks = new ArrayList<MarketStatusIntent>();
        editCodes = new ArrayList<Integer>();
        editAdapter = new EditListAdapter(getActivity(), editStocks, this);

        // Loaded from the key for the current page; bindListeners later passes it to
        // applySortPositions.
        sortPositions = settings.getIntArrayExtra(dataTypePositionKey());

        // Popup labels whose chosen position becomes sortPositions[0]: three entries, plus a
        // fourth only for portfolio type 2.
        sortLabels = new ArrayList<String>();
        sortLabels
                .add(getString(R.string.data_type_chg_chg_pct));
        sortLabels.add(getString(R.string.data_type_volume_turnover));
        sortLabels.add(getString(R.string.data_type_pe_yield));

        if (portfolioType == 2) {

            sortLabels.add(getString(R.string.data_type_nav_update_premium));
        }// if

    }// initViews

    /**
     * Back closes the edit panel and consumes the key instead of leaving the page; any other key
     * goes to the base class.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editPanel.isShown()) {
                exitEditMode();
                return true;
            }
        }
        return super.onKeyEvent(keyCode, e);
    }


    /**
     * settings must be read before the base call and before views are built, since later setup
     * reads keys from it. Types other than 2 and 77 are coerced to 2.
     */
    @Override
     protected void onPreCreateView(Bundle savedInstanceState) {

        final MainActivity ma = (MainActivity) getActivity();
        
        settings = ma.getAppSettings();
        if ( portfolioType != 2 && portfolioType != 77  )
            portfolioType = 2;

         super.onPreCreateView(savedInstanceState);

    }// onPreCreateView

    /**
     * Handles title bar and page events by event id.
     */
    @Override
    public void onEventClick(int eventId, View view) {

        final MainActivity ma = (MainActivity) getActivity();

        switch (eventId) {

        // Reloads all portfolios for this market from MainActivity's store and requests the
        // current page.
        case 1:
            if (portfolioType == 77) {
                ArrayList<Portfolio> portfolioList = ma.getShPortfolio();

                portfolios.clear();
                portfolios.addAll(portfolioList);
                refreshPortfolio(currentPortfolio);
            } else {
                ArrayList<Portfolio> portfolioList = ma.loadPortfolio();

                portfolios.clear();
                portfolios.addAll(portfolioList);
                refreshPortfolio(currentPortfolio);
            }
            break;

        // Outside edit mode this opens the data type popup, in the custom style when zoomed, with
        // the current position preselected. In edit mode it saves the edits.
        case 10:
            if (!editPanel.isShown()) {

                if (this.settings.getBooleanExtra("zoom", false)) {
                    ma.showCustomListPopup(view, getString(R.string.popup_window_desp), "", sortLabels, this,
                            sortPositions[0], true, getString(R.string.data_type_chg_chg_pct));
                } else {
                    ma.showListPopupByResId(view, R.string.popup_window_desp, sortLabels, this, sortPositions[0]);
                }
            } else {

                // save the edited portfolio
                int pageNo = currentPortfolio;
                Portfolio portfolio = getPortfolio(pageNo);

                // The server copy is updated only for logged-in users; isHK is true for type 2.
                if (ma.isLoggedIn()) {
                    sendSymbolListRequest(portfolioType == 2, pageNo, editCodes, ma.getEditTitle());
                }

                portfolio.putExtra("my_portfolio_name", ma.getEditTitle());

                // The edited codes and stocks replace the portfolio's lists by clear and addAll,
                // so the list objects the portfolio holds are kept. The page is then requested
                // again and all portfolios are saved through MainActivity.
                ArrayList<Integer> codes = portfolio.getIntegerArrayListExtra("my_portfolio_list");
                if (codes == null) {
                    codes = new ArrayList<Integer>();
                }
                codes.clear();
                if (editCodes == null) {
                    editCodes = new ArrayList<Integer>();
                }
                codes.addAll(editCodes);

                ArrayList<Parcelable> stocks = portfolio.getParcelableArrayListExtra("my_portfolio_stock_list");
                if (stocks == null) {
                    stocks = new ArrayList<Parcelable>();
                }
                stocks.clear();
                if (editStocks == null) {
                    editStocks = new ArrayList<MarketStatusIntent>();
                }
                stocks.addAll(editStocks);

                refreshPortfolio(pageNo);

                if (portfolioType == 77) {
                    ma.sendPortfolioShFlagged(portfolios, true);
                } else {
                    ma.sendPortfolio(portfolios);
                }

                exitEditMode();
            }
            break;

        // Enters edit mode. The current portfolio's stocks and codes are copied into the edit
        // lists, the title bar switches to an editable title with Add and Done, and the edit panel
        // replaces the pager. If there is no current portfolio, nothing changes.
        case 20:
            if (!editPanel.isShown()) {

                Portfolio portfolio = getPortfolio(currentPortfolio);
                if (portfolio == null) {
                    break;
                }

                ArrayList<MarketStatusIntent> stocks = portfolio.getParcelableArrayListExtra("my_portfolio_stock_list");

                editStocks.clear();
                editStocks.addAll(stocks == null ? new ArrayList<MarketStatusIntent>() : stocks);
                editCodes.clear();
                editCodes.addAll(portfolio.getIntegerArrayListExtra("my_portfolio_list"));

                ma.setBackButtonVisibility(View.GONE);
                ma.setLeftText(R.string.title_bar_add);
                ma.setRightText(R.string.done);

                String title = ma.getDisplayedTitle();
                ma.setEditVisibility(View.VISIBLE);
                ma.setTitleArrowVisibility(View.GONE);
                ma.setLayoutTitleVisibility(View.GONE);
                ma.setStatusLabelVisibility(View.GONE);
                ma.setEditTitle(title);
                ma.setSearchButtonVisibility(View.GONE);

                editAdapter.notifyDataSetChanged();
                pagerLayout.setVisibility(View.GONE);
                editPanel.setVisibility(View.VISIBLE);

                Util.logMessage(className, "show Edit mode...." + currentPortfolio);
                break;
            }
            // the edit panel is already shown: continue to the add stock page

        case 24: {

            // Saves the edit lists and the displayed title into the current portfolio and saves
            // all portfolios. It then opens page 18 with the portfolio index and the type to
            // return to.
            addStockMode = true;
            Util.logMessage(className, "go to add stock mode....");

            Portfolio portfolio = getPortfolio(currentPortfolio);
            portfolio.putExtra("my_portfolio_name", ma.getDisplayedTitle());

            ArrayList<Integer> codes = portfolio.getIntegerArrayListExtra("my_portfolio_list");
            codes.clear();
            codes.addAll(editCodes);

            ArrayList<Parcelable> stocks = portfolio.getParcelableArrayListExtra("my_portfolio_stock_list");
            if (stocks == null) {
                stocks = new ArrayList<Parcelable>();
            }
            stocks.clear();
            if (editStocks == null) {
                editStocks = new ArrayList<MarketStatusIntent>();
            }
            stocks.addAll(editStocks);

            if (portfolioType == 77) {
                ma.sendPortfolioSh(portfolios);
            } else {
                ma.sendPortfolio(portfolios);
            }

            Bundle bundle = new Bundle();
            bundle.putInt("add_portfolio_record", currentPortfolio);
            bundle.putInt("from_page", portfolioType);
            ma.openPageWithBundle(18, bundle);
        }
            break;

        // Events 50 and 54 choose between the two portfolio types: 50 opens the other type and 54
        // reopens this one.
        case 50:
            if (portfolioType == 77) {
                ma.openPage(2);
            } else if (portfolioType == 2) {
                ma.openPage(77);
            }
            break;

        case 54:
            if (portfolioType == 77) {
                ma.openPage(77);
            } else if (portfolioType == 2) {
                ma.openPage(2);
            }
            break;

        // Deletes the row chosen earlier by the delete button from both edit lists, keeping them
        // aligned. editPosition must already be set when this event arrives.
        case 513:
            editCodes.remove(editPosition);
            editStocks.remove(editPosition);
            editAdapter.notifyDataSetChanged();
            break;

        default:
            Util.logMessage(className, "onReceiveEvent: " + eventId);
            super.onEventClick(eventId, view);
            break;
        }

    }// onEventClick


    /**
     * Sets the tutorial image by orientation and language; languages other than 0, 1 and 2 leave
     * it unset. The tutorial shows until it is marked finished. The current page is restored from
     * settings and bound to the pager or to the single page.
     */
    @Override
    protected void bindListeners(View view) {

        final MainActivity ma = (MainActivity) getActivity();
    	final int language = settings.getIntExtra("language", 0);
    	
    	switch(this.getResources().getConfiguration().orientation) {
		    case Configuration.ORIENTATION_LANDSCAPE:
		    	switch (language) {
		    	case 0:
		    		tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_en_female);
		    		break;
		    	case 1:
		    		tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_sc_female);
					break;
		    	case 2:
		    		tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_tc_female);
		    	}
		    	break;
		    default:
		    	switch (language) {
		    	case 0:
		    		tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_en_female);
		    		break;
		    	case 1:
		    		tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_sc_female);
					break;
		    	case 2:
		    		tutorialImage.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_tc_female);
		    	}
		    	break;
    	}
    	if (!settings.getBooleanExtra("finish_watch_list_tutorial", false)) {
    		tutorialLayout.setVisibility(View.VISIBLE);
    	}

        currentPortfolio = portfolioType == 77 ? settings.getIntExtra("my_portfolio_page_no_sh", 0) : settings.getIntExtra("my_portfolio_page_no", 0);
        hkMarket = portfolioType == 77 ? false : true;

        tutorialCloseButton.setOnClickListener(this);
        tutorialLayout.setOnClickListener(this);
        
        // With a pager, the adapter is attached and the saved page selected without animation, and
        // the pager stays invisible until onResume shows it. Without a pager, only the current
        // page is built into the content frame.
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPortfolio, false);
            viewPager.setOnPageChangeListener(this);
            viewPager.setVisibility(View.INVISIBLE);

            touchList.setAdapter(editAdapter);
            touchList.setDropListener(this);
        } else {
            pagerAdapter.instantiateItem((FrameLayout) view.findViewById(R.id.layout_my_portfolio_content), currentPortfolio);
        }

        pagerAdapter.setAccount( ma.getUserSession() );

        ma.setTitleClickable(false);
        // Applies the loaded sort positions to the adapters without requesting data; onResume
        // makes the request.
        applySortPositions(false, sortPositions);

    }// bindListeners

    /**
     * Stores the new sort positions and applies the selected data type to every
     * stock list adapter and page.
     *
     * @param reorderData when true, the current page is requested again.
     * @param position    new sort positions; [0] selects the data type.
     */
    private void applySortPositions(boolean reorderData, int... position) {

        sortPositions = position;

        ListAdapter adapter = null;

        // Each page's adapter chain is unwrapped to its StockListAdapter, which also covers the
        // expandable adapter, to set the display mode. The pager adapter then updates that page's
        // sort header.
        for (int i = 0; i < listAdapters.length; i++) {

            adapter = listAdapters[i];

            while (adapter instanceof WrapperListAdapter) {

                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();

            }

            if (adapter instanceof StockListAdapter) {
                ((StockListAdapter) adapter).setDisplayMode(dataTypes[position[0]]);
            }// if

            pagerAdapter.updateSortMode(
                    (MainActivity) getActivity(), i,
                    dataTypes[sortPositions[0]]);
        }// for

        if (reorderData) {
            refreshPortfolio(currentPortfolio);
        }
    }

    /**
     * Applies new sort positions and requests the current page again.
     */
    private void applySortAndRefresh(int... position) {
        applySortPositions(true, position);
    }// applySortAndRefresh

    /**
     * Sorts the current page with stockSorter, passing the first argument to setAscending and
     * numberType to setSortKey. For type 77 the whole list is sorted at once. Otherwise, without
     * full access on a realtime portfolio, the first 20 rows form their own group. With 25 stocks,
     * rows 0–19 and rows 20–24 are sorted separately and the second group is appended after the
     * first, so no stock crosses between the groups.
     */
    private void sortStocks(boolean reverseSort, String sortBy, int numberType) {

        Util.logInfo(className,
                "sortingList ascending:" + reverseSort + " " + "field:"
                        + sortBy + " " + "dataType:" + numberType);

        stockSorter.setAscending(reverseSort);
        stockSorter.setSortKey(sortBy, numberType);
        int currentPageIndex = currentPortfolio;

        if (!hasPortfolio(currentPageIndex)) {
            return;
        }// if

        Portfolio portfolio = getPortfolio(currentPageIndex);

        if (portfolio == null) {
            return;
        }

        if (portfolioType == 77) {
            Collections.sort(stockLists[currentPageIndex], stockSorter);
            listAdapters[currentPageIndex].notifyDataSetChanged();
        } else {
            // Without the 20-row limit, sizeLimit is the full size and the whole list forms the
            // first group.
            int sizeLimit = stockLists[currentPageIndex].size();

            if ( !((MainActivity) getActivity()).hasFullAccess()&&  portfolio.getBooleanExtra("my_portfolio_realtime", false)) {
                sizeLimit = Math.min(20, sizeLimit);
            }

            ArrayList<MarketStatusIntent> realtimeList = new ArrayList<MarketStatusIntent>(
                    stockLists[currentPageIndex].subList(0, sizeLimit));
            Collections.sort(realtimeList, stockSorter);
            ArrayList<MarketStatusIntent> nonRealtimeList = null;
            if (sizeLimit < stockLists[currentPageIndex].size()) {
                nonRealtimeList = new ArrayList<MarketStatusIntent>(
                        stockLists[currentPageIndex].subList(sizeLimit,
                                stockLists[currentPageIndex].size()));

                Collections.sort(nonRealtimeList, stockSorter);
            }// if

            stockLists[currentPageIndex].clear();
            stockLists[currentPageIndex].addAll(realtimeList);

            if (nonRealtimeList != null) {
                stockLists[currentPageIndex].addAll(nonRealtimeList);
            }// if

            listAdapters[currentPageIndex].notifyDataSetChanged();
        }// if
    }// sortStocks

    /**
     * Puts a page's stock list back into the order of its saved code list, comparing signed codes.
     * Stocks whose code is not in the list are dropped, and codes with no stock are skipped.
     * Example: list [5,-1,700] with stocks [700, 1 SZ, 5] gives [5, 1 SZ, 700]. The sort highlight
     * returns to 0, but saving the sort option is left to the caller.
     */
    private void reorderByPortfolioList(int page) {

        int currentPageIndex = page;

        if (!hasPortfolio(currentPageIndex)) {
            return;
        }// if

        // A missing code list is replaced by an empty one so the loop below can run.
        if (getPortfolio(currentPageIndex).getIntegerArrayListExtra(
                "my_portfolio_list") == null) {
            getPortfolio(currentPageIndex).putIntegerArrayListExtra(
                    "my_portfolio_list", new ArrayList<Integer>());
        }

        ArrayList<Integer> portfolioList = getPortfolio(currentPageIndex)
                .getIntegerArrayListExtra("my_portfolio_list");

        ArrayList<MarketStatusIntent> newSequence = new ArrayList<MarketStatusIntent>();

        for (int index = 0; index < portfolioList.size(); index++) {

            for (int stockIndex = 0; stockIndex < stockLists[currentPageIndex].size(); stockIndex++) {

                MarketStatusIntent stock = stockLists[currentPageIndex]
                        .get(stockIndex);

                int code = stock.getIntExtra("code", 0);
                if (stock.getStringExtra("exchange") != null  && stock.getStringExtra("exchange").contains("SZ"))
                    code = code * -1;


                if (code == portfolioList.get(index)) {
                    newSequence.add(stock);
                    break;
                }
            }
        }// for

        stockLists[currentPageIndex].clear();
        stockLists[currentPageIndex].addAll(newSequence);

        listAdapters[currentPageIndex].notifyDataSetChanged();
        pagerAdapter.updateSortHighlight(currentPageIndex, 0, getResources());
    }// reorderByPortfolioList

    /**
     * Destroys the chart controller with the view; a recreated view gets a new one from
     * loadBinaryData.
     */
    @Override
    public void onDestroyView() {

        if( quoteTask != null) {
            quoteTask.destroy();
            quoteTask = null;
        }

        super.onDestroyView();
    }

    /**
     * Two kinds of clicks arrive here: a choice in the data type popup and a tap on a stock row.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {

        final MainActivity ma = (MainActivity) getActivity();
        if (adapterView.getAdapter() instanceof PopupListAdapter) {

            ma.dismissPopup();

            // Choosing a data type resets this page's sort option to 0 and restores portfolio
            // order. The chosen position is then stored under the key of all three pages for the
            // current zoom and type, so every page shows the same data type.
            int[] positions = new int[] { position };

            settings.putExtra(currentSortingKey(), 0);
            AppSettingsStore.saveSortingOptions(getActivity(), settings);

            pagerAdapter.updateSortHighlight(currentPortfolio, 0, getResources());

            reorderByPortfolioList(currentPortfolio);

                if (portfolioType == 77) {

                    if (settings.getBooleanExtra("zoom", false)) {
                        settings.putExtra("my_portfolio_1_data_type_position_sh_zoom", positions);
                        settings.putExtra("my_portfolio_2_data_type_position_sh_zoom", positions);
                        settings.putExtra("my_portfolio_3_data_type_position_sh_zoom", positions);
                    } else {
                        settings.putExtra("my_portfolio_1_data_type_position_sh", positions);
                        settings.putExtra("my_portfolio_2_data_type_position_sh", positions);
                        settings.putExtra("my_portfolio_3_data_type_position_sh", positions);
                    }
                } else {

                    if (settings.getBooleanExtra("zoom", false)) {
                        settings.putExtra("my_portfolio_1_data_type_position_zoom", positions);
                        settings.putExtra("my_portfolio_2_data_type_position_zoom", positions);
                        settings.putExtra("my_portfolio_3_data_type_position_zoom", positions);
                    } else {
                        settings.putExtra("my_portfolio_1_data_type_position", positions);
                        settings.putExtra("my_portfolio_2_data_type_position", positions);
                        settings.putExtra("my_portfolio_3_data_type_position", positions);
                    }
                }

            AppSettingsStore.saveDataTypePositions(ma, settings);
            applySortAndRefresh(positions);

        } else if (adapterView.getItemAtPosition(position) instanceof MarketStatusIntent) {

            MarketStatusIntent stock = (MarketStatusIntent) adapterView.getItemAtPosition(position);

            // Rows whose code is 0 do nothing.
            if( stock.getIntExtra("code", 0) == 0)
                return;

            int code = stock.getIntExtra("code", 0);
            if (stock.getStringExtra("exchange") != null  && stock.getStringExtra("exchange").contains("SZ"))
                code = code * -1;

            final TeletextIntent teletext = ma.getChartSettings();
            teletext.putExtra("from_page", 2);
            teletext.putExtra("stock_id", "" + code);
            AppSettingsStore.saveStockIds(ma, teletext);
            
            
            // Picks the quote page from default_quote_type. Value 1 gives 72 or 84. Value 0
            // follows last_access_quote, where 1 gives the same pair and anything else gives 73 or
            // 0. Other values give 73 or 0. In each pair the first page is for type 77.
            int pageNo = 0;
            int type = settings.getIntExtra("default_quote_type", 2);
            
            switch (type) {
            
            case 1:
            	pageNo = portfolioType == 77 ? 72 : 84;
            	break;
            case 0:
            	int lastCode = settings.getIntExtra("last_access_quote", 2);
            	switch (lastCode) {
				case 1:
					pageNo = portfolioType == 77 ? 72 : 84;
					break;
				default:
					pageNo = portfolioType == 77 ? 73 : 0;
					break;
            	}
            	break;
            default:
            	pageNo = portfolioType == 77 ? 73 : 0;
            	break;
            }

            // The signed code is recorded as the latest search and last quote for this market
            // before the page opens.
            if (portfolioType == 77) {
                settings.addAShareLatestSearch(code);
                settings.putExtra("last_quote_sh", code);
                AppSettingsStore.saveLatestSearchSh(getActivity(), settings);
            } else {
                settings.addLatestSearch(code);
                settings.putExtra("last_quote", code);
                AppSettingsStore.saveLatestSearch(getActivity(), settings);
            }

            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            ma.openPageWithBundle(pageNo, bundle);
        }// if

    }// onItemClick

    /**
     * Shows a trade bubble for the pressed stock, in portrait only and only when the row's last
     * price text is filled in; returning true consumes the press. The id is used as the position
     * in the current page's adapter.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return false;

        TextView last = (TextView) view.findViewById(R.id.text_view_last);
        if( last == null || last.getText().toString().isEmpty())
            return false;
        MarketStatusIntent stock = (MarketStatusIntent) listAdapters[currentPortfolio]
                .getItem(((int) (id)));

        int code = stock.getIntExtra("code", 0);
        if (stock.getStringExtra("exchange") != null  && stock.getStringExtra("exchange").contains("SZ"))
            code = code * -1;
        
        Util.showTradeBubble(getActivity(), view, code, hkMarket); 

        return true;
    }// onItemLongClick

    /**
     * Highlights the dot of the page that covers most of the screen: at position 0 with offset
     * 0.6, page 1's dot is selected. It returns early when that dot is already selected, so a drag
     * does not reset every dot on each frame.
     */
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {


        if( offset >= 0.5F)
            position++;

        if( indicatorViews[position].isSelected())
            return;

        for (int index = indicatorViews.length - 1; index >=0 ; index--) {

            indicatorViews[index].setSelected(index == position);
        }// for
    }// a

    /**
     * Moves one row of the edit list and keeps the two edit lists aligned. Example: [A,B,C] from 0
     * to 2 removes A to give [B,C], then inserts it at 2 to give [B,C,A].
     */
    @Override
    public void drop(int from, int to) {

        editCodes.add(to, editCodes.remove(from));
        editStocks.add(to, editStocks.remove(from));
        editAdapter.notifyDataSetChanged();

    }// drop

    @Override
    public void onPageScrollStateChanged(int state) {

    }// d

    /**
     * Stops the chart controller and auto refresh. An open edit panel is saved as if Done were
     * pressed; the view passed to onEventClick is null, and the save branch does not use it.
     */
    @Override
    public void onPause() {


        if (quoteTask != null && quoteTask.isRunning()) {

            quoteTask.stop();
        }// if

        if (editPanel != null && editPanel.isShown()) {
            onEventClick(10, null);
        }// if

        super.stopAutoRefresh();
        super.onPause();
    }// onPause

    /**
     * Shows the pager hidden in bindListeners and clears the add-stock flag. It then reloads all
     * portfolios of this type from MainActivity and requests the current page, so the page follows
     * the latest stored portfolios.
     */
    @Override
    public void onResume() {

        super.onResume();
        final MainActivity ma = (MainActivity) getActivity();

        settings.getBooleanExtra("finish_watch_list_tutorial", false);
        if (viewPager != null)
            viewPager.setVisibility(View.VISIBLE);

        resumed = false;
        addStockMode = false;


            if (portfolioType == 77) {
                ArrayList<Portfolio> portfolioList = ma.getShPortfolio();

                portfolios.clear();
                portfolios.addAll(portfolioList);
                refreshPortfolio(currentPortfolio);
            } else {
                ArrayList<Portfolio> portfolioList = ma.loadPortfolio();

                portfolios.clear();
                portfolios.addAll(portfolioList);
                refreshPortfolio(currentPortfolio);
            }

    }// onResume

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }// onScroll

    
    /**
     * Records the page's first visible row. In landscape, with a display level other than 1, it
     * also lets the pager adapter update which stocks the chart controller follows.
     */
    @Override
    public void onScrollStateChanged(AbsListView v, int scrollState) {

        pagerAdapter.setScrollPosition(currentPortfolio, v.getFirstVisiblePosition() );

        if( isAdded() && quoteTask != null
                && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && this.settings.getIntExtra("data_display_level", 2) != 1 ) {

            pagerAdapter.updateVisibleStocks(currentPortfolio, v, scrollState, quoteTask);
        }
        
    }// onScrollStateChanged

    /**
     * Requests quotes for page index. It updates the dots and title, saves the portfolios and
     * builds this type's request with quality, portfolio_id and type_id. A missing portfolio is
     * created, and the request is sent only when the code list is non-empty and canRequest allows
     * it. requestPending is set first, even when the method returns early.
     */
    public void refreshPortfolio(int index) {
        requestPending = true;
        if (sortPositions == null) {
            return;
        }// if

        Util.logMessage(className, "need to requestPortfolioStockList" + index);
        
        final MainActivity ma = (MainActivity) getActivity();

        for (int index1 = 0; index1 < indicatorViews.length; index1++) {
            if (indicatorViews[index1] != null) {
                indicatorViews[index1].setSelected(index1 == index);
            }// if
        }// for

        // Removes codes of the other market: an HK list drops codes that Util.isInvalidIndex
        // flags, and a non-HK list drops all others. The loop walks the copy in refPortfolio, so
        // removals do not shift the indexes being read.
        ArrayList<Integer> portfolioList = getPortfolio(currentPortfolio) == null ? new ArrayList<Integer>()
                : getPortfolio(currentPortfolio).getIntegerArrayListExtra("my_portfolio_list");
        ArrayList<Integer> refPortfolio = new ArrayList<Integer>();

        // drop the codes that belong to the other market
        refPortfolio.addAll(portfolioList);
        for (int j = 0; j < refPortfolio.size(); j++) {
            int id = refPortfolio.get(j);
            if (this.hkMarket && Util.isInvalidIndex(id))
                portfolioList.remove(Integer.valueOf(id));
            if (!this.hkMarket && !Util.isInvalidIndex(id))
                portfolioList.remove(Integer.valueOf(id));
        }

        if (portfolioType == 77) {
            ma.sendPortfolioSh(portfolios);
        } else {
            ma.sendPortfolio(portfolios);
        }

        Portfolio portfolio = getPortfolio(index);

        pagerAdapter.showInitPage(index, false);

        if (portfolioType == 77) {
            ma.setSubTitleRes(index == 0 || ((MainActivity) getActivity()).hasShAccess() ? R.string.real_time : R.string.delay);
        } else {
            ma.setSubTitleRes(index == 0 || ((MainActivity) getActivity()).hasFullAccess() ? R.string.real_time : R.string.delay);
        }

        PairedFlagIntent request;

        if (portfolioType == 77) {
            request = createRequest(4);
        } else {
            request = createRequest(3);

        }

        // Quality decides the header that onResponse adds. HK lists get 0 with full access;
        // without it they get 1 on page 0 and 2 on other pages. Non-HK lists get 0 only with SH
        // access on type 77, and 2 otherwise.
        int quality = 2;
        if ( hkMarket ) { // HK
            if (ma.hasFullAccess())
                quality = 0;
            else
                quality = index == 0 ? 1 : 2;
        } else { // A
        	if (ma.hasShAccess() && 77 == portfolioType )
                quality = 0;
            else
                quality = 2;

        }

        request.putExtra("quality", quality);
        request.putExtra("portfolio_id", index);

        // Data types 0 and 1 share type_id 1, while 2 and 3 keep their own numbers.
        switch (dataTypes[sortPositions[0]]) {

        case 0:
        case 1:
            request.putExtra("type_id", 1);
            break;
        case 2:
            request.putExtra("type_id", 2);
            break;
        case 3:
            request.putExtra("type_id", 3);
            break;
        }

        ma.setLayoutTitleVisibility(View.VISIBLE);
        ma.setEditVisibility(View.GONE);
        ma.setTitleArrowVisibility(View.VISIBLE);

        // A missing portfolio is created and the page shown as empty.
        if (portfolio == null) {

            portfolio = getOrCreatePortfolio(currentPortfolio, true);
            portfolio.putExtra("my_portfolio_name",
                    getString(R.string.portfolio_default_name) + (index + 1));

            pagerAdapter.showEmptyPage(index, true);
        }

        if (portfolio.getIntegerArrayListExtra("my_portfolio_list") == null) {
            portfolio.putIntegerArrayListExtra("my_portfolio_list",
                    new ArrayList<Integer>());

        }// if

        // An empty stored name falls back to the default name plus the page number, so page 0
        // shows the default name followed by 1.
        String name = portfolio.getStringExtra("my_portfolio_name");
        if (name.isEmpty()) {

            name = getString(R.string.portfolio_default_name)
                    + (index + 1);
        }// if

        ma.setHeaderTitle(name);
        ma.setTitleClickable(true);

        // An empty code list shows the empty page and sends nothing.
        pagerAdapter.showEmptyPage(index, portfolio.getIntegerArrayListExtra("my_portfolio_list").isEmpty());
        if (portfolio.getIntegerArrayListExtra("my_portfolio_list").isEmpty()) {
            return;
        }// if

        if (canRequest(request)) {

            request.putIntegerArrayListExtra("code_list", portfolio.getIntegerArrayListExtra("my_portfolio_list"));
            
            ((MainActivity) getActivity()).sendRequest(request, MyPortfolioFragment.this);
            // Called after sending, with the same request.
            onRequestPrepared(request);

        }// if

    }// refreshPortfolio

    /**
     * Resets the shown name of the new page and drops any edit state. It then saves the page
     * number for this type, closes the edit panel if it is open and requests the new page.
     */
    @Override
    public void onPageSelected(int pageNo) {

        pagerAdapter.setPortfolioName(pageNo,
                getString(R.string.portfolio_default_name) + (pageNo + 1));

        editCodes.clear();
        editStocks.clear();

        currentPortfolio = pageNo;

        if (portfolioType == 77) {

            settings.putExtra("my_portfolio_page_no_sh", pageNo);

             AppSettingsStore.saveMyPortfolioPageNoSh(getActivity(), settings);
        } else {

            settings.putExtra("my_portfolio_page_no", pageNo);

             AppSettingsStore.saveMyPortfolioPageNo(getActivity(), settings);
        }

        if (editPanel != null && editPanel.getVisibility() == View.VISIBLE) {

            editPanel.setVisibility(View.GONE);
            pagerLayout.setVisibility(View.VISIBLE);

        }// if

        refreshPortfolio(currentPortfolio);
    }// e

    /**
     * Before polling starts, a quote request passes a page label to MainActivity.onPopupDismissed,
     * after the activity's placeholder text. The label is Ashare_ for type 77, followed by
     * mystocks, mystocks2 or mystocks3 by page.
     */
    @Override
    public void onRequestPrepared(PairedFlagIntent request) {

        if (pollingStarted) {
            return;
        }

        if (request.getHighPart() == 136 || request.getHighPart() == 316) {

            String page;
            if (portfolioType == 77) {
                page = "Ashare_";
            } else {
                page = "";
            }

            switch (currentPortfolio) {
            case 0:
                page = page + "mystocks";
                break;
            case 1:
                page = page + "mystocks2";
                break;
            case 2:
                page = page + "mystocks3";
                break;
            }

            final MainActivity ma = (MainActivity) getActivity();
            int language = ma.getAppSettings().getIntExtra("language", 0);
            ma.onPopupDismissed(ma.getPlaceholderText(ma.hasFullAccess(), language) + page);
        }
    }// onRequestPrepared

    /**
     * Restores the normal title bar, hides the keyboard and shows the pager in place of the edit
     * panel. The current page is then requested again from the portfolio's stored list.
     */
    public void exitEditMode() {

        final MainActivity ma = (MainActivity) getActivity();
        ma.setSearchButtonVisibility(View.GONE);
        ma.setLeftText(R.string.edit);
        ma.setRightText(R.string.title_bar_data);
        ma.setLayoutTitleVisibility(View.VISIBLE);
        ma.setEditVisibility(View.GONE);
        ma.setTitleArrowVisibility(View.VISIBLE);
        ma.setStatusLabelVisibility(View.VISIBLE);
        ma.hideKeyboard();

        pagerLayout.setVisibility(View.VISIBLE);
        editPanel.setVisibility(View.GONE);
        refreshPortfolio(currentPortfolio);

    }// exitEditMode



    /**
     * Click handler for the tutorial, edit, rename, info dialog, chart and sort header views,
     * chosen by view id.
     */
    @Override
    public void onClick(View v) {

        final MainActivity ma = (MainActivity) getActivity();

        final int id = v.getId();
        switch (id) {

        // The tutorial stays hidden for good only when the checkbox is ticked; the settings are
        // saved either way.
        case R.id.button_cms_watch_list_close:

            tutorialLayout.setVisibility(View.GONE);
            
            if (noRemindBox.isChecked() ) {
                settings.putExtra("finish_watch_list_tutorial", true);
            }
            AppSettingsStore.saveFinishWatchListTutorial(this.getContext(), settings);
            break;
        case R.id.button_add_stock:
            onEventClick(24, null);
            break;
        case R.id.button_delete:

            // Remembers which row to delete and asks for confirmation; onEventClick 513 does the
            // removal and reads editPosition.
            editPosition = (Integer) v
                    .getTag(R.string.tag_key_edit_position);

            Util.showConfirmDialogText(getFragmentManager(),
                    getString(R.string.portfolio_confirm_delete),
                    getString(R.string.ok), getString(R.string.cancel));
            break;
        case R.id.button_confirm_portfolio_name:

            // Saves the name typed on the pager page into the current portfolio, creating the
            // portfolio if needed. For type 77, the first portfolio without an id (-1) is removed,
            // and this one is added if it is not already in the list.
            int pageNo = currentPortfolio;
            String name = pagerAdapter.getPortfolioName(pageNo);
            Portfolio portfolio = getOrCreatePortfolio(pageNo, true);
            portfolio.putExtra("my_portfolio_name", name);

            if (portfolioType == 77) {

                // replace the portfolio without id by this one
                
                for(int index = 0; index < portfolios.size(); index++) {
                    Portfolio p = portfolios.get(index);
                    
                    if( p.getIntExtra("my_portfolio_id", -1) == -1) {
                        portfolios.remove(index);
                        if (!portfolios.contains(portfolio)) {
                            portfolios.add(portfolio);
                        }
                        break;
                    }// if
                }// for
                ma.sendPortfolioSh(portfolios);
            } else {
                ma.sendPortfolio(portfolios);

            }
            ma.setHeaderTitle(name);

            pagerAdapter.showEmptyPage(pageNo, true);

            break;
        case R.id.button_info:
            // The dialog is kept in the inherited dialog field so that button_popup_confirm can
            // dismiss it.
            dialog = createMessageDialog(null, getString(R.string.setting_aa_cloud_backup_info),
                    0, Gravity.START);
            dialog.show();
            break;
        case R.id.button_popup_confirm:

            if (dialog != null) {
                dialog.dismiss();
            }
            break;
        // The header and footer status areas both toggle the status of the current page.
        case R.id.layout_aacloud_status_header_container:
            pagerAdapter.toggleStatus(currentPortfolio, v);
            break;

        case R.id.layout_aacloud_status_footer_container:
            pagerAdapter.toggleStatus(currentPortfolio, v);
            break;

        case R.id.layout_chart:

            // The chart view holds its stock code as a string tagged under its own id. Codes that
            // Util.isNotHkCode flags open page 75 with stock_id_sh, and all others open page 8
            // with stock_id.
            String code1 = (String) v.getTag(v.getId());
            if( code1 == null)
                break;

            final TeletextIntent data0 = ma.getChartSettings();
            data0.putExtra("from_page", 0);

            if( Util.isNotHkCode(code1)) {
                data0.putExtra("stock_id_sh", code1);
                AppSettingsStore.saveStockIds(ma, data0);
                ma.openPage(75);

            } else {
                data0.putExtra("stock_id", code1);
                AppSettingsStore.saveStockIds(ma, data0);
                ma.openPage(8);
            }// if
            
            break;
        // Toggles sorting by code. An unselected header sorts by code and stores option 1; a
        // selected one stores 0 and restores portfolio order.
        case R.id.text_view_sort_code:
            if (!v.isSelected()) {

                settings.putExtra(currentSortingKey(), 1);
                AppSettingsStore.saveSortingOptions(getActivity(), settings);

                sortStocks(true, "code", 0);

                int page = currentPortfolio;

                pagerAdapter.updateSortHighlight(page, 1, getResources());

            } else {

                settings.putExtra(currentSortingKey(), 0);
                AppSettingsStore.saveSortingOptions(getActivity(), settings);

                reorderByPortfolioList(currentPortfolio);

            } // if
            break;
        case R.id.text_view_sort_data_field_1:
        case R.id.text_view_sort_data_field_2:
        // Cycles the data columns through stored options. From 0, 1, 4 or 5 it goes to 2 (first
        // field), or to 3 when the data type is 3. From 2 it goes to 3 (second field), and from 3
        // back to 0 with portfolio order. selectOption holds the target minus 2, so case 3 sets -2
        // and 0 is stored.
        case R.id.layout_data_column: {

            int selectOption = 1;

            switch (settings.getIntExtra(currentSortingKey(), 0)) {
            case 0:
            case 1:
            case 4:
            case 5:
                if (dataTypes[sortPositions[0]] == 3) {
                    // premium type sorts by its second field
                    sortStocks(false, sortFieldPair(sortPositions[0])[1], sortPositions[0] == 1 ? 2 : 1);
                } else {
                    sortStocks(false, sortFieldPair(sortPositions[0])[0], sortPositions[0] == 1 ? 2 : 1);
                    selectOption = 0;
                }
                break;
            case 2:
                sortStocks(false, sortFieldPair(sortPositions[0])[1], sortPositions[0] == 1 ? 2 : 1);
                break;

            case 3:

                // back to the portfolio order
                selectOption = -2;

                reorderByPortfolioList(currentPortfolio);

                break;
            default:
                selectOption = 0;
                break;

            }// switch

            settings.putExtra(currentSortingKey(), selectOption + 2);
            AppSettingsStore.saveSortingOptions(getActivity(), settings);

            // Highlight the second sort indicator
            pagerAdapter.updateSortHighlight(currentPortfolio, selectOption + 2,
                    getResources());
        }
            break;


       case R.id.text_view_header_change:
       // Cycles the change columns. Options 0–3 go to 4 (change), 4 goes to 5 (pct_change), and 5
       // returns to 0 with portfolio order. selectOption holds the target minus 4.
       case R.id.text_view_header_pct_change: {

            int selectOption = 0;

            switch (settings.getIntExtra(currentSortingKey(), 0)) {

            case 0:
            case 1:
            case 2:
            case 3:
                sortStocks(false, sortFieldPair(0)[0], 1);

                break;
            case 4:
                selectOption = 1;
                sortStocks(false, sortFieldPair(0)[1], 1);
                break;
            case 5:

                selectOption = -4;
                reorderByPortfolioList(currentPortfolio);
                break;
            }// switch

            settings.putExtra(currentSortingKey(), selectOption + 4);
            AppSettingsStore.saveSortingOptions(getActivity(), settings);

            pagerAdapter.updateSortHighlight(currentPortfolio, selectOption + 4, getResources());
       }
            break;

        // Toggles the premium column between option 2, sorting by the first field of the current
        // pair, and option 0, portfolio order. Any stored option other than 2 leads to the sort.
        case R.id.text_view_header_premium:

            switch (settings.getIntExtra(currentSortingKey (), 0)) {
            default:
            case 0:
            case 1:
                sortStocks(false, sortFieldPair(sortPositions[0])[0], sortPositions[0] == 1 ? 2 : 1);

                settings.putExtra(currentSortingKey(), 2);
                AppSettingsStore.saveSortingOptions(getActivity(), settings);

                pagerAdapter.updateSortHighlight(currentPortfolio, 2,
                        getResources());

                break;
            case 2 :

                reorderByPortfolioList(currentPortfolio);

                settings.putExtra(currentSortingKey(), 0);
                AppSettingsStore.saveSortingOptions(getActivity(), settings);

                pagerAdapter.updateSortHighlight(currentPortfolio, 0,
                        getResources());
                break;

            }// switch



            break;

        default:
            break;
        }

    }

    /**
     * Hands the selected stock's code to the chart controller; it does nothing while there is no
     * controller.
     */
    @Override
    public void onDataSelected(Object w) {

        if (quoteTask == null)
            return;
        quoteTask.loadCodesByIndex(((MarketStatusIntent) w).getIntExtra("code", 0));
    }// subscribeQuote
}// MyPortfolioFragment
