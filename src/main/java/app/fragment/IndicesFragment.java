/*
 * Shows one region's market indices in a list: it requests the region's data, fills a shared item
 * list from the response, and keeps the list's chart rows refreshed while the page is visible.
 * Element 0 of the stored "indices_regions_id" array (1-based) picks the region; toZeroBasedIds
 * turns it into the index that drives the request type, the header texts, the tracked page name
 * and which rows respond to clicks. loadRegionData sends requests with this fragment as the
 * callback, and onResponse clears or extends items and then refreshes listAdapter. onPreCreateView
 * must run before initViews and bindListeners because both read appSettings. loadBinaryData
 * rebuilds the chart controller that expandable rows draw through, and onPause and onDestroyView
 * stop and release it.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.ExpandableStockAdapter;
import app.adapter.ExpandableToggleAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.SectionedListAdapter2;
import app.adapter.StockListAdapter;
import app.adapter.ExpandableItemAdapter;
import app.chart.ChartController;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.model.ExtendedMarketIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import app.anim.ViewManager;
import app.theme.ResourceIdSets;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class IndicesFragment extends BaseFragment implements ExpandableItemAdapter.EditStockListener, AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * App-wide settings taken from the activity in onPreCreateView; they hold the language, zoom
     * flag, display level and the stored region ids.
     */
    private SearchHistoryIntent appSettings;

    /**
     * Chart settings from the activity; row clicks write the chosen stock id here before saving it
     * and opening the chart page.
     */
    private TeletextIntent stockIntent;

    private Bundle arguments;

    private TextView subTitleText;

    /**
     * Rows shown by the inner adapter; it is created once in initViews and kept across view
     * rebuilds, and responses clear or append to it.
     */
    private List<MarketStatusIntent> items;

    /**
     * Outer list adapter that wraps either a flat StockListAdapter or an expandable adapter,
     * depending on the display level it was built for.
     */
    private SectionedListAdapter2<ExtendedMarketIntent, String> listAdapter;

    private ListView listView;

    private View headerView;

    private WebView webView;

    private String[] regionLabels;

    private ArrayList<String> regionTitles;

    private TextView headerText;

    /**
     * Display level that listAdapter was built for; initViews compares it with the current setting
     * to decide whether to rebuild the adapter.
     */
    private int displayLevel;

    /**
     * Region ids read from the settings, 1-based; only element 0 is used, and the popup handler
     * writes the new choice into this same array.
     */
    private int[] regionIds;

    /**
     * Drives periodic chart refreshes for expandable rows; it is null until loadBinaryData runs
     * and again after onDestroyView.
     */
    private ChartController quotePoller;

    /**
     * Page type passed to the constructor; a value of 79 keeps the web view hidden on every
     * successful response.
     */
    private int pageType;

    private int pageId;

    /**
     * Numeric codes sent as "code_list" in the Hong Kong request; rows with one of these codes and
     * no stock code are given a symbol of the code plus ".HK".
     */
    private static final ArrayList<Integer> hkMarketCodes = new ArrayList<Integer>(
            Arrays.asList(110000, 110030, 110010, 110050, 110001, 110002,
                    110003, 110004, 110041));
    /**
     * Symbols kept for market ids 3 and 5; for market 3 the rows are also put in the order of this
     * list.
     */
    public static final ArrayList<String> indexSymbols = new ArrayList<String>(
            Arrays.asList("000002.SH", "000003.SH", "JKSE", "KS11", "N225",
                    "PSI", "TWII"));

    /**
     * Converts 1-based region ids to 0-based indexes, clamping zero and negatives to 0; for
     * example {4} gives {3} and {0} or {-1} gives {0}.
     */
    private int[] toZeroBasedIds(int... indicesRegionId)
    {
        int[] result = new int[indicesRegionId.length];
        int id = 0;
        for (int i = 0; i < result.length; i++)
        {
            id = indicesRegionId[i];
            if (id > 0)
            {
                result[i] = id - 1;
            }
            else
            {
                result[i] = 0;
            }
        }
        return result;
    }

    private void reloadRegion()
    {
        loadRegionData(regionIds);
    }

    /**
     * Tracks the page, sets the subtitle and sends the request for the region in element 0.
     * Zero-based index 0 sends request type 1 (0xb8), index 1 sends type 2 (0x324), and any higher
     * index sends type 0 (0x70). For example, raw id 4 gives index 3, so a 0x70 request goes out
     * with market_id 4 and data_type 0.
     */
    private void loadRegionData(int... indicesRegionId)
    {
        MainActivity activity = (MainActivity) getActivity();
        setMarketTitle(toZeroBasedIds(indicesRegionId)[0]);
        ((MainActivity) getActivity()).setSubTitle(regionLabels[toZeroBasedIds(indicesRegionId)[0]]);

        PairedFlagIntent request = null;

        PairedFlagIntent pRequest = null;

        // Hong Kong: the raw id goes out as market_id together with the fixed list of Hong Kong
        // codes.
        if (toZeroBasedIds(indicesRegionId)[0] == 0)
        {
            request = createRequest(1);
            request.putExtra("market_id", indicesRegionId[0]);
            request.putIntegerArrayListExtra("code_list", hkMarketCodes);
            activity.setLoadingMode(0);
            ((MainActivity) getActivity()).sendRequest(request, this);
            ((MainActivity) getActivity()).showLoadingDialogOnUiThread();
        }
        else if (toZeroBasedIds(indicesRegionId)[0] == 1)
        {
            // A-share region uses the 0x324 request, whose response carries two update times.
            pRequest = createRequest(2);
            pRequest.putExtra("market_id", indicesRegionId[0]);
            activity.setLoadingMode(0);
            ((MainActivity) getActivity()).sendRequest(pRequest, this);
            ((MainActivity) getActivity()).showLoadingDialogOnUiThread();
            // Returns early because the request has already been sent and the dialog shown in this
            // branch.
            return;
        }
        else
        {
            request = createRequest(0);
            int marketId = indicesRegionId[0];
            if (marketId == 2)
            {
                marketId = 3;
            }
            request.putExtra("market_id", marketId);
            // data_type is 0 for market ids above 2 and 1 otherwise.
            request.putExtra("data_type", marketId > 2 ? 0 : 1);
            activity.setLoadingMode(0);
        }
        ((MainActivity) getActivity()).sendRequest(request, this);
        ((MainActivity) getActivity()).showLoadingDialogOnUiThread();
    }

    /**
     * Switches the header's data columns and the inner adapter's row layout between the zoomed and
     * normal forms based on the "zoom" setting, then redraws the list. The view argument is not
     * read, because the header view is held in a field.
     */
    private void applyZoomLayout(View view)
    {
        if (appSettings.getBooleanExtra("zoom", false))
        {
            // When zoomed, region index 2 keeps the column layout it already has.
            if (toZeroBasedIds(regionIds)[0] != 2)
            {
                headerView
                        .findViewById(R.id.layout_data_column_margin_left)
                        .setVisibility(View.GONE);
                headerView.findViewById(R.id.layout_data_column)
                        .setVisibility(View.VISIBLE);
            }

            // The inner adapter is either a flat StockListAdapter or an ExpandableToggleAdapter
            // that wraps an ExpandableStockAdapter, so each case sets its layout differently.
            ListAdapter adapter = listAdapter.getAdapterFor(0);

            if (adapter instanceof StockListAdapter)
            {
                ((StockListAdapter) adapter).setLayout(
                        R.layout.lite_list_item_latest_search_stock_zoom, true);
            }
            else if (adapter instanceof ExpandableToggleAdapter)
            {
                ((ExpandableStockAdapter) ((ExpandableToggleAdapter< ? >) adapter)
                        .getWrappedAdapter())
                        .setLayout(
                                R.layout.list_expandable_item_latest_search_stock_zoom,
                                true);
            }
        }
        else
        {
            headerView.findViewById(R.id.layout_data_column_margin_left)
                    .setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.layout_data_column).setVisibility(
                    View.GONE);

            ListAdapter adapter = listAdapter.getAdapterFor(0);

            if (adapter instanceof StockListAdapter)
            {
                ((StockListAdapter) adapter).setLayout(
                        R.layout.lite_list_item_latest_search_stock, false);
            }
            else if (adapter instanceof ExpandableToggleAdapter)
            {
                ((ExpandableStockAdapter) ((ExpandableToggleAdapter< ? >) adapter)
                        .getWrappedAdapter()).setLayout(
                        R.layout.list_expandable_item_latest_search_stock,
                        false);
            }
        }
        // Redraws the rows so the new layout is inflated.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Handles responses to the requests sent by loadRegionData and createRequest. A response with
     * a missing or non-zero status only stops the pull-to-refresh. On success it sets the
     * update-time subtitle and header texts, replaces or extends items by request type and market
     * id, adds symbols for known Hong Kong codes, and sets up the expandable adapter's toggle and
     * sort index.
     */
    @Override
    public void onResponse(final Response response)
    {
        MainActivity activity = (MainActivity) getActivity();
        activity.hideLoadingDialogOnUiThread();

        // A missing status defaults to 5 and is treated as a failure, just like any other non-zero
        // value.
        if (response.getIntExtra("status", 5) != 0)
        {
            if (((BounceListView) listView).isRefreshing())
            {
                ((BounceListView) listView).setRefreshing(false);
            }
            return;
        }
        else
        {
            super.onResponse(response);
        }

        // The web view stays visible only for region index 3, and never when pageType is 79.
        if (toZeroBasedIds(regionIds)[0] != 3 || pageType == 79)
        {
            webView.setVisibility(View.GONE);
        }

        PairedFlagIntent request = (PairedFlagIntent) response
                .getParcelableExtra("request");

        ResponseHeader header = (ResponseHeader) response
                .getParcelableExtra("header");

        // The 0x324 response carries two update times, which are shown one per line next to two
        // fixed A-share messages.
        if (request.getHighPart() == 0x324)
        {
            DateFormat formatter = DateFormats.updateTimeFormat;

            String time1 = formatter.format(new Date(header.getLongExtra(
                    "last_update", 0)));
            String time2 = formatter.format(new Date(header.getLongExtra("last_update_extra", 0)));
            headerText.setText(getString(R.string.cms_a_share_indices_message_2)
                    + "\n"
                    + getString(R.string.cms_a_share_indices_message_1));

            subTitleText.setText(time1 + "\n" + time2);
        }
        else if (request.getIntExtra("market_id", 0) != 10)
        {
            // Any market other than 10 replaces the subtitle with a single update time.
            DateFormat formatter = DateFormats.updateTimeFormat;
            String time = formatter.format(new Date(header
                    .getLongExtra("last_update", 0)));
            subTitleText.setText(time);

        }
        else
        {
            // market 10 appends its update time to the existing one
            String time = DateFormats.updateTimeFormat.format(new Date(header
                    .getLongExtra("last_update", 0)));
            subTitleText.setText(subTitleText.getText().toString() + "\n"
                    + time);
        }

        // Only market ids 4 and 5 hide the row toggle; every other response leaves it visible.
        boolean toggleVisible = true;
        // Dispatches on the request type that the response echoes back, not on the region
        // currently selected.
        switch (request.getHighPart())
        {
            // A-share data replaces the whole list.
            case 0x324:
                ((BounceListView) listView).setRefreshing(false);
                ArrayList<MarketStatusIntent> data0x324 = response.getParcelableArrayListExtra("body");
                listAdapter.clearAll();
                items.addAll(data0x324);
                ListAdapter adapter = listAdapter.getAdapterFor(0);

                // Unwraps nested list adapters until it reaches the innermost one, which is where
                // the toggle and sort settings live.
                while (adapter instanceof WrapperListAdapter)
                {
                    adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
                }
                if (adapter instanceof ExpandableStockAdapter)
                {
                    ((ExpandableStockAdapter) adapter).setToggleVisible(true);
                    ((ExpandableStockAdapter) adapter).setSortIndex(toZeroBasedIds(regionIds)[0]);
                }
                break;
            // Requests 0x70 and 0xb8 share one handler, which branches on the market id the
            // request was sent with.
            case 0x70:
            case 0xb8:
                ((BounceListView) listView).setRefreshing(false);
                ArrayList<MarketStatusIntent> data0xb8 = response.getParcelableArrayListExtra("body");
                int requestId = request.getIntExtra("market_id", 0);
                switch (requestId)
                {
                    // Market id 1: all rows replace the list and the header shows the Hong Kong
                    // method text.
                    case 1:
                        // create a index page for hk data

                        listAdapter.clearAll();
                        items.addAll(data0xb8);

                        headerText.setText(getString(R.string.indices_method_hong_kong));
                        break;
                    case 2:
                        listAdapter.clearAll();
                        items.addAll(data0xb8);
                        headerText.setText(getString(R.string.indices_method_china));
                        break;
                    // Market id 3: rows are kept only if their symbol is in indexSymbols, and they
                    // follow that list's order. For each symbol only the first matching row is
                    // added, so duplicates in the response are dropped.
                    case 3:

                        listAdapter.clearAll();
                        for (int i = 0; i < indexSymbols.size(); i++)
                        {
                            for (int j = 0; j < data0xb8.size(); j++)
                            {
                                if (indexSymbols.get(i).equals(
                                        data0xb8.get(j).getStringExtra(
                                                "symbol")))
                                {
                                    items.add(data0xb8.get(j));
                                    break;
                                }
                            }
                        }

                        headerText.setText(getString(R.string.indices_method_world));
                        break;
                    // Market id 4: all rows replace the list with no header text change, and the
                    // toggle is hidden.
                    case 4:
                        listAdapter.clearAll();
                        items.addAll(data0xb8);
                        toggleVisible = false;
                        break;
                    case 5:
                        // keep the listed symbols, then request market 3

                        listAdapter.clearAll();
                        for (int i = 0; i < data0xb8.size(); i++)
                        {
                            if (indexSymbols.contains(data0xb8.get(i).getStringExtra("symbol")))
                            {
                                items.add(data0xb8.get(i));
                            }
                        }

                        // The follow-up request comes back through onResponse as market id 3,
                        // which clears the list again and rebuilds it in indexSymbols order.
                        PairedFlagIntent sRequest = createRequest(0);
                        sRequest.putExtra("market_id", 3);
                        sRequest.putExtra("data_type", 1);
                        ((MainActivity) getActivity()).sendRequest(sRequest, this);
                        toggleVisible = false;
                        break;
                    // Market id 10 appends without clearing, so its rows follow whatever the
                    // previous response loaded, and its header line is added under the existing
                    // text.
                    case 10:
                        // Combine SZ Market

                        items.addAll(data0xb8);
                        headerText.setText(headerText.getText().toString()
                                + "\n" + getString(R.string.indices_method_sz_a_share));
                        break;
                    default:
                        break;
                }
                // Rows with no stock code get a symbol built from their numeric code when that
                // code is a known Hong Kong code; for example, code 110000 becomes "110000.HK".
                // Clicks and chart loading then use that symbol.
                for (MarketStatusIntent item : items)
                {
                    if (!item.hasStockCode() && hkMarketCodes.contains(item.getIntExtra("code", 0)))
                    {
                        item.putExtra("symbol",
                                item.getIntExtra("code", 0) + ".HK");
                    }

                }

                // Reuses the adapter variable from the 0x324 case, since both cases share one
                // switch scope.
                adapter = listAdapter.getAdapterFor(0);

                while (adapter instanceof WrapperListAdapter)
                {
                    adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
                }

                if (adapter instanceof ExpandableStockAdapter)
                {
                    ((ExpandableStockAdapter) adapter).setToggleVisible(toggleVisible);
                    ((ExpandableStockAdapter) adapter).setSortIndex(toZeroBasedIds(regionIds)[0]);
                }

        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces any chart controller with a new one that redraws the list on each refresh, hands it
     * to the expandable adapter, and then either reloads data or only redraws depending on
     * liveEnabled.
     */
    @Override
    protected void loadBinaryData()
    {
        // The old controller is stopped and destroyed before a new one is made, so two controllers
        // never refresh the list at the same time.
        if (quotePoller != null && quotePoller.isRunning())
        {
            quotePoller.stop();
        }

        if (quotePoller != null)
        {
            quotePoller.destroy();
            quotePoller = null;
        }
        quotePoller = new ChartController(getActivity())
        {
            @Override
            public void refresh()
            {
                // Skips the redraw when canRequest(null) reports that no request may be made.
                if (!canRequest(null)) return;
                listAdapter.notifyDataSetChanged();

            }
        };
        quotePoller.start();
        quotePoller.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        quotePoller.getViewManager().flushViews();

        // Unwraps from the outer adapter; the controller is attached only if the chain of wrappers
        // ends in an ExpandableStockAdapter, so flat lists get no chart callback.
        ListAdapter adapter = listAdapter;
        while (adapter instanceof WrapperListAdapter)
        {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }

        if (adapter instanceof ExpandableStockAdapter)
        {
            ((ExpandableStockAdapter) adapter).setChartCallback(quotePoller);

        }

        // When live updates are off the data is fetched again; when they are on, only the rows are
        // redrawn.
        if (!liveEnabled)
        {
            reload();
        }
        else
        {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a request tagged with this class name and the current language. Id 0 gives type 0x70,
     * id 1 gives 0xb8 with member and quality extras, and id 2 gives 0x324; any other id returns
     * null.
     */
    @Override
    protected PairedFlagIntent createRequest(final int requestId)
    {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);
        // Language falls back to 0 when the setting is absent.
        request.putExtra("language", appSettings.getIntExtra("language",
                appSettings.getIntExtra("language", 0)));

        switch (requestId)
        {
            case 0:
                request.setParts(0x70, 0);
                break;
            case 1:
                // A logged-out user is sent as the literal string "null" rather than as a missing
                // member id.
                MainActivity activity = (MainActivity) getActivity();
                request.putExtra("member_id",
                        activity.isLoggedIn() ? activity.getUserSession().getStringExtra("member_id")
                                : "null");
                request.putExtra("is_update", false);
                request.putExtra("type_id", 1);
                request.setParts(0xb8, 0);
                request.putExtra("quality", 2);
                break;
            case 2:
                request.setParts(0x324, 0);
                break;
            default:
                return null;
        }

        return request;
    }

    /**
     * Inflates the page layout and caches the header, subtitle, list and web view; initViews and
     * bindListeners depend on these fields.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_indices, container,
                false);

        headerText = (TextView) view.findViewById(R.id.text_view_header);
        subTitleText = (TextView) view.findViewById(R.id.text_view_sub_title);
        listView = (ListView) view.findViewById(R.id.bounce_list_view);
        webView = (WebView) view.findViewById(R.id.web_view_indices_csi);

        return view;
    }

    /**
     * Prepares the list header, the item list, the adapter, the web view visibility and the popup
     * titles, then applies the zoom layout. It needs appSettings from onPreCreateView and the
     * views from createView.
     */
    @Override
    protected void initViews(View view)
    {
        // On Android N and later the app language is applied again before resources are read, with
        // 2 as the default language.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            Util.setAppLanguage(getActivity(),
                    appSettings.getIntExtra("language", 2));
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        headerView = inflater.inflate(R.layout.list_item_indices_header,
                listView, false);
        // The header's height is forced to a fixed dimension after inflation.
        headerView.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.watch_list_stock_header);

        // items survives view rebuilds, so existing rows are kept when the view is recreated.
        if (items == null)
        {
            items = new ArrayList<MarketStatusIntent>();
        }

        regionLabels = getResources().getStringArray(R.array.indices_region_list);
        regionIds = appSettings.getIntArrayExtra("indices_regions_id");
        // The adapter is rebuilt only on first use or after the display level setting changes;
        // otherwise the old adapter and its items are reused.
        if (listAdapter == null
                || displayLevel != appSettings.getIntExtra(
                        "data_display_level", 2))
        {
            displayLevel = appSettings.getIntExtra("data_display_level", 2);

            // Level 1 uses flat rows; any other level, including the default 2, uses expandable
            // rows inside a toggle wrapper.
            if (appSettings.getIntExtra("data_display_level", 2) == 1)
            {
                StockListAdapter adapter = new StockListAdapter(
                        getActivity(), items);
                adapter.setSortIndex(toZeroBasedIds(regionIds)[0]);
                listAdapter = new SectionedListAdapter2<ExtendedMarketIntent, String>(
                        getActivity(), adapter, R.layout.list_item_header);
            }
            else
            {
                // The chart controller is passed as it is at this point, which can be null before
                // loadBinaryData has run.
                ExpandableStockAdapter adapter = new ExpandableStockAdapter(
                        getActivity(), items, quotePoller, this);
                adapter.setSortIndex(toZeroBasedIds(regionIds)[0]);
                ExpandableToggleAdapter< ? > toggleAdapter = new ExpandableToggleAdapter(
                        adapter, this);
                listAdapter = new SectionedListAdapter2<ExtendedMarketIntent, String>(
                        getActivity(), toggleAdapter, R.layout.list_item_header);
            }

        }

        // Region index 3 shows the web view; onResponse hides it again for other regions.
        if (toZeroBasedIds(regionIds)[0] == 3)
        {
            webView.setVisibility(View.VISIBLE);
        }

        // Copies the region labels into a list, because the region popup takes a list.
        regionTitles = new ArrayList<String>();
        for (int i = 0; i < regionLabels.length; i++)
        {
            regionTitles.add(regionLabels[i]);
        }

        // Applied on every view rebuild so the header columns and row layout match the current
        // zoom setting.
        applyZoomLayout(view);
    }

    /**
     * Takes settings and arguments from the activity before any view is built, since the view
     * setup methods read appSettings.
     */
    @Override
    protected void onPreCreateView(final Bundle savedInstanceState)
    {
        super.onPreCreateView(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();

        appSettings = activity.getAppSettings();
        stockIntent = activity.getChartSettings();

        arguments = getArguments();
        // The page id is the first entry of the stored page stack.
        pageId = appSettings.getIntegerArrayListExtra("page_stack").get(0);
    }

    /**
     * Event 1 reloads the current region; every other event goes to the base handling.
     */
    @Override
    public void onReceiveEvent(final int part)
    {
        switch (part)
        {
            case 1:
                reloadRegion();
                break;
            default:
                super.onReceiveEvent(part);
        }
    }

    /**
     * Handles header events: 54 reapplies the zoom layout, 1 refreshes, 15 opens the region
     * picker, and every other event goes to the base handling.
     */
    @Override
    public void onEventClick(final int eventId, final View eventObject)
    {
        MainActivity activity = (MainActivity) getActivity();

        switch (eventId)
        {
            case 54:
                applyZoomLayout(getView());
                break;
            case 1:

                // Region index 3 reloads directly. Other regions track the region page and
                // defer to the base handling.
                if (toZeroBasedIds(regionIds)[0] != 3)
                {
                    setMarketTitle(toZeroBasedIds(regionIds)[0]);
                    super.onReceiveEvent(eventId);
                }
                else
                {

                    loadRegionData(regionIds);
                }
                break;
            // Opens the region list with the current region preselected; a choice comes back
            // through onItemClick as a PopupListAdapter click.
            case 15:

                activity.showListPopupByResId(eventObject, R.string.popup_window_select_indices,
                        regionTitles, this, toZeroBasedIds(regionIds)[0]);
                break;
            default:
                super.onReceiveEvent(eventId);
        }
    }

    /**
     * Wires the list and web view. The header view is added before setAdapter so the list includes
     * it.
     */
    @Override
    protected void bindListeners(View view)
    {
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        ((BounceListView) listView).setOnRefreshListener(this);

        // The tablet check reads a string resource that is compared with "true".
        if (getString(R.string.is_tablet).equals("true"))
        {
            webView.setInitialScale(AppUrls.initialScale);
        }
        // JavaScript interfaces are removed from the web view before it is styled with the theme's
        // background colour.
        Util.removeJsInterfaces(webView);
        webView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
    }

    public IndicesFragment()
    {

    }

    /**
     * Keeps the page type that onResponse uses to decide whether the web view stays hidden.
     */
    public IndicesFragment(int pageType)
    {
        this.pageType = pageType;
    }

    /**
     * Tracks the page of a 0-based region index. Unknown indexes fall back to Hong
     * Kong.
     */
    public void setMarketTitle(int regionIndex)
    {
        String indexRegion;
        switch (regionIndex)
        {
            case 1:
                indexRegion = "cnindices";
                break;
            case 2:
                indexRegion = "otherindices";
                break;
            case 3:
                indexRegion = "csiindices";
                break;
            case 0:
            default:
                indexRegion = "hkindices";
                break;
        }

        // The tracked name is the activity's prefix, chosen by access level and language, followed
        // by the region name.
        MainActivity activity = (MainActivity) getActivity();
        int i = activity.getAppSettings().getIntExtra("language", 0);
        activity.trackPage(activity.getTrackingPrefix(activity.hasFullAccess(), i) + indexRegion);

    }

    /**
     * A tap on a row's chart area opens the chart page for the stock id stored in the view's tag,
     * keyed by the view's own id; with no tag the tap is ignored.
     */
    @Override
    public void onClick(View view)
    {
        MainActivity activity = (MainActivity) getActivity();

        if (view.getId() == R.id.layout_chart)
        {
            // The tag is read with the view id as its key, so the adapter must store it under that
            // same key.
            String stockId = (String) view.getTag(view.getId());

            if (stockId != null)
            {
                // change stock id to be linked stockId
                TeletextIntent teletextIntent = activity.getChartSettings();
                stockIntent.putExtra("from_page", 19);
                teletextIntent.putExtra("stock_id", stockId);
                AppSettingsStore.saveStockIds(activity, teletextIntent);
                activity.openPage(8);
            }
        }
    }

    /**
     * Releases the chart controller along with the view; loadBinaryData creates a new one.
     */
    @Override
    public void onDestroyView()
    {
        if (quotePoller != null)
        {
            quotePoller.destroy();
            quotePoller = null;
        }

        super.onDestroyView();
    }

    /**
     * Handles two kinds of clicks: a pick in the region popup, and a tap on a list row. Row taps
     * open the chart page only for Hong Kong (index 0) and A-share (index 1) rows; other regions
     * ignore them.
     */
    @Override
    public void onItemClick(AdapterView< ? > parent, View view, int position,
            long id)
    {
        MainActivity activity = (MainActivity) getActivity();

        // Popup pick: clears the chart, stores the new region id, saves it, reloads, and fixes the
        // zoom columns.
        if (parent.getAdapter() instanceof PopupListAdapter)
        {
            if (quotePoller != null)
            {
                quotePoller.clear();
            }

            activity.dismissPopup();
            // This is the same array as regionIds, so the update changes the field in place. Popup
            // position 0 becomes id 1, which is index 0 (Hong Kong).
            int[] originRegionIds = regionIds;
            originRegionIds[0] = position + 1;
            appSettings.putExtra("indices_regions_id", originRegionIds);
            AppSettingsStore.saveDataTypePositions(getActivity(), appSettings);
            loadRegionData(regionIds);

            // When zoomed, region index 2 shows the margin column instead of the data column; all
            // other regions show the data column.
            if (appSettings.getBooleanExtra("zoom", false))
            {

                if (toZeroBasedIds(regionIds)[0] != 2)
                {
                    getView().findViewById(
                            R.id.layout_data_column_margin_left)
                            .setVisibility(View.GONE);
                    getView().findViewById(R.id.layout_data_column)
                            .setVisibility(View.VISIBLE);
                }
                else
                {
                    getView().findViewById(
                            R.id.layout_data_column_margin_left)
                            .setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.layout_data_column)
                            .setVisibility(View.GONE);
                }
            }
        }
        else if (parent.getId() == listView.getId()
                && toZeroBasedIds(regionIds)[0] == 0)
        {
            // Hong Kong Indices
            int adapterPosition = position - listView.getHeaderViewsCount();
            // Taps on header rows have no list item, so they are ignored.
            if (adapterPosition < 0)
            {
                return;
            }
            Object object = listAdapter.getItem(adapterPosition);
            if (object instanceof MarketStatusIntent)
            {
                MarketStatusIntent dummyIntent = (MarketStatusIntent) object;
                // The Hong Kong stock id comes from the numeric code formatted with width 5 and no
                // grouping, and is replaced by the row's symbol when it has one.
                String marketStatus = Util.formatNumberNoGrouping(
                        dummyIntent.getIntExtra("code", 0), 5, false);
                if (dummyIntent.hasExtra("symbol"))
                {
                    marketStatus = dummyIntent.getStringExtra("symbol");
                }

                if (marketStatus == null)
                {
                    return;
                }

                // change stock id to be linked stockId
                stockIntent.putExtra("from_page", 19);
                stockIntent.putExtra("stock_id", marketStatus);
                AppSettingsStore.saveStockIds(activity, stockIntent);
                activity.openPage(8);
            }

        }
        else if (parent.getId() == listView.getId()
                && toZeroBasedIds(regionIds)[0] == 1)
        {
            // For A share indices
            Object object = listAdapter.getItem(position - listView.getHeaderViewsCount());
            // A-share rows must carry a symbol; rows without one are ignored.
            if (object instanceof MarketStatusIntent)
            {
                MarketStatusIntent dummyIntent = (MarketStatusIntent) object;
                String marketStatus = dummyIntent.getStringExtra("symbol");
                if (marketStatus == null)
                {
                    return;
                }

                // change stock id to be linked stockId
                stockIntent.putExtra("from_page", 19);
                stockIntent.putExtra("stock_id", marketStatus);
                AppSettingsStore.saveStockIds(activity, stockIntent);
                activity.openPage(8);
            }

        }
    }

    /**
     * Stops chart refreshes while the page is hidden; the controller is kept and only released in
     * onDestroyView.
     */
    @Override
    public void onPause()
    {

        if (quotePoller != null && quotePoller.isRunning())
        {
            quotePoller.stop();
        }

        super.onPause();
    }

    /**
     * Fetches the current region again each time the page comes back to the front.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        reloadRegion();
    }

    /**
     * Loads the chart for a selected row, by symbol when the row has one and by numeric code
     * otherwise. Nothing happens until loadBinaryData has created the controller.
     */
    @Override
    public void onDataSelected(Object dataItem)
    {
        if (quotePoller == null)
        {
            return;
        }
        MarketStatusIntent rowData = (MarketStatusIntent) dataItem;
        if (rowData.getStringExtra("symbol") != null)
        {
            ArrayList<String> clickedCodes = new ArrayList<String>();
            clickedCodes.add(rowData.getStringExtra("symbol"));
            quotePoller.loadCodes(clickedCodes);
        }
        else
        {
            // A row with no code passes 0 to the controller.
            int index = rowData.getIntExtra("code", 0);
            quotePoller.loadCodesByIndex(index);
        }
    }
}
