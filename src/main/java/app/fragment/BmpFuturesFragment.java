/*
 * Shows a list of futures quotes with inline charts, driven by two request types sent through
 * MainActivity. loadBinaryData restarts the ChartController, builds contractMap once from four HK
 * data masters and asks for the future list (high part 276). When that answer arrives, one future
 * is picked, either from the "symbol" argument or from the saved "future_index_symbol", and a
 * quote request (high part 280) is sent. Quote answers are enriched from contractMap and shown
 * through the shared items list. Touches on chart rows become taps that open a chart page or
 * vertical drags forwarded to the list; config must be set in onPreCreateView before any request
 * is built.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.struc.Market;

import app.adapter.FutureListAdapter;
import app.chart.ChartController;
import app.container.CachedAppContainer;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog2.RtFuturesDescriptionDialog;
import app.anim.ViewManager;
import app.model.DefaultMarketIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model3.DataRecord;
import app.model3.ProductInfo;
import request.ChartRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BmpFuturesFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Backing list shared with the adapter; it is cleared and refilled on every quote response.
     */
    private ArrayList<DefaultMarketIntent> items;
    private BounceListView listView;
    private FutureListAdapter adapter;
    private ChartController chartController;
    /**
     * Contract extras keyed by the decimal string of mapping field 30001, used to enrich quote
     * rows; null until loadBinaryData first runs.
     */
    private Map<String, DefaultMarketIntent> contractMap;
    private RtFuturesDescriptionDialog infoDialog;
    /**
     * Future list from the 276 response body; its order sets the popup positions used by
     * onItemClick.
     */
    private ArrayList<DefaultMarketIntent> futures;
    /**
     * App settings object taken from MainActivity; holds the language, the selected future index
     * symbol and the latest searches that are saved back to AppSettingsStore.
     */
    private SearchHistoryIntent config;
    /**
     * String forms of field 30000 from "futurechartinfo"; a tapped chart opens the chart page only
     * when its symbol is in this list.
     */
    private List<String> chartSymbols;
    /**
     * Per-gesture state for onTouch: whether the current chart touch became a vertical drag, and a
     * private copy of its down event.
     */
    private boolean chartDragged;
    private MotionEvent downEvent;

    /**
     * Finds the future by linear search and falls back to index 0 when nothing matches, so futures
     * must be non-empty. It sets category_id and removes code so the quote request carries only
     * one selector.
     */
    private void selectCategory(String symbol) {
        MainActivity activity = (MainActivity) getActivity();
        PairedFlagIntent request = getRequest(1);
        int index = 0;
        for (int i = 0; i < this.futures.size(); i++) {
            if (this.futures.get(i).getStringExtra("symbol").equals(symbol)) {
                index = i;
                break;
            }
        }
        DefaultMarketIntent future = this.futures.get(index);
        request.putExtra("category_id", future.getStringExtra("symbol"));
        request.removeExtra("code");
        activity.sendRequest(request, this);
        activity.showLoadingDialogOnUiThread();
    }

    /**
     * Mirror of selectCategory: asks for quotes of a single contract code and drops any
     * category_id left over from an earlier selection.
     */
    private void selectCode(String symbol) {
        MainActivity activity = (MainActivity) getActivity();
        PairedFlagIntent request = getRequest(1);
        request.putExtra("code", symbol);
        request.removeExtra("category_id");
        activity.sendRequest(request, this);
        activity.showLoadingDialogOnUiThread();
    }

    /**
     * Order matters: the title and saved symbol are updated first, then the quote request is sent,
     * then the current request goes to onRequestPrepared, which tracks the page for 280 requests.
     */
    private void showFutureQuote(String symbol) {
        Util.logMessage(className, "future quote symbol: " + symbol);
        setFutureIndex(symbol);
        selectCategory(symbol);
        onRequestPrepared(getCurrentRequest());
    }

    /**
     * Returns quietly before the future list has loaded. An unmatched symbol falls back to the
     * first future, so the saved symbol is always one present in the list.
     */
    private void setFutureIndex(String symbol) {
        if (this.futures == null || this.futures.size() == 0) {
            return;
        }

        int index = 0;
        for (int i = 0; i < this.futures.size(); i++) {
            if (this.futures.get(i).getStringExtra("symbol").equals(symbol)) {
                index = i;
                break;
            }
        }

        String futureSymbol = this.futures.get(index).getStringExtra("symbol");
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setHeaderTitle(this.futures.get(index).getStringExtra("desp"));
        config.putExtra("future_index_symbol", futureSymbol);
        AppSettingsStore.saveFutureIndexSymbols(getActivity(), config);
    }

    /**
     * The future index symbol is the first four characters of the contract symbol, so a symbol
     * "12345678" selects index "1234". Symbols shorter than four characters throw here.
     */
    private void selectFuture(DefaultMarketIntent future) {
        setFutureIndex(future.getStringExtra("symbol").substring(0, 4));
        selectCode(future.getStringExtra("symbol"));
        onRequestPrepared(getCurrentRequest());
    }

    /**
     * Builds the "desp" labels in futures order so popup positions match futures indexes. The
     * highlighted entry is the one matching the saved symbol, or 0 when none does.
     */
    private void showDescriptionPopup(View view) {
        if (this.futures == null) {
            return;
        }

        String futureSymbol = config.getStringExtra("future_index_symbol");

        ArrayList<String> optionList = new ArrayList<String>();
        int selectedIndex = 0;
        for (int i = 0; i < this.futures.size(); i++) {
            optionList.add(this.futures.get(i).getStringExtra("desp"));
            if (this.futures.get(i).getStringExtra("symbol").equals(futureSymbol)) {
                selectedIndex = i;
            }
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showListPopupByResId(view, R.string.popup_window_desp, optionList, this, selectedIndex);
    }

    /**
     * Every response hides the loading dialog first, including failures.
     */
    @Override
    public void onResponse(Response response) {
        ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

        // A missing status reads as 5, so only an explicit 0 counts as success; otherwise the list
        // is emptied and any pull-to-refresh spinner is stopped.
        if (response.getIntExtra("status", 5) != 0) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            if (this.listView.isRefreshing()) {
                this.listView.setRefreshing(false);
            }

            return;
        }

        // Dispatch uses the high part of the request stored in the response, as set by
        // createRequest.
        switch (((PairedFlagIntent) response.getParcelableExtra("request")).getHighPart()) {
            // future list
            case 276:
                // A "symbol" argument selects that exact contract; otherwise the saved future
                // index symbol chooses a category, but only when the list is non-empty.
                futures = response.getParcelableArrayListExtra("body");
                if (getArguments() != null && getArguments().containsKey("symbol")) {
                    String symbol = getArguments().getString("symbol");
                    selectFuture(contractMap.get(symbol));
                } else if (futures != null && !futures.isEmpty()) {
                    showFutureQuote(config.getStringExtra("future_index_symbol"));
                }
                break;
            // real-time quotes of the selected future
            case 280:
                items.clear();
                ArrayList<DefaultMarketIntent> quotes = response.getParcelableArrayListExtra("body");

                // -1 means no scroll. List positions include header views, so a quote at index 2
                // with one header scrolls to position 3.
                int scrollDestination = -1;
                // Rows are only enriched, scrolled to and recorded once contractMap has been built
                // by loadBinaryData.
                if (this.contractMap != null) {
                    for (DefaultMarketIntent intent : quotes) {
                        DefaultMarketIntent contractInfo = this.contractMap.get(intent.getStringExtra("symbol"));

                        // Unknown contracts keep their row but lose chart_id, so no chart id is
                        // carried for them.
                        if (contractInfo != null) {
                            intent.putExtra("chart_id", contractInfo.getStringExtra("chart_id"));
                            intent.putExtra("tech_chart_id", contractInfo.getStringExtra("tech_chart_id"));
                            intent.putExtra("has_ahft", contractInfo.getBooleanExtra("has_ahft", false));
                            intent.putExtra("timeline_labels", contractInfo.getStringArrayExtra("timeline_labels"));

                            intent.putExtra("underlying_index", contractInfo.getStringExtra("underlying_index"));
                            intent.putExtra("value_dp", contractInfo.getIntExtra("value_dp", -1));
                            intent.putExtra("show_chart", contractInfo.getIntExtra("show_chart", 0));
                        } else {
                            intent.removeExtra("chart_id");
                        }

                        if (getArguments() != null) {
                            if (intent.getStringExtra("data_type").equals("R") && getArguments().containsKey("symbol")) {
                                scrollDestination = quotes.indexOf(intent) + this.listView.getHeaderViewsCount();
                                // The argument is removed after the first "R" match, so the scroll
                                // happens once and later future-list responses fall back to the
                                // saved symbol.
                                getArguments().remove("symbol");
                            }
                        }

                        // Every "R" row records its underlying index and symbol in the latest
                        // searches and saves settings right away, once per row.
                        if (intent.getStringExtra("data_type").equals("R")) {
                            config.addFutureLatestSearch(intent.getStringExtra("underlying_index"), intent.getStringExtra("symbol"));
                            AppSettingsStore.saveFutureLatestSearch(getActivity(), config);
                        }
                    }
                }

                // Rows are still shown when contractMap is null, just without enrichment.
                items.addAll(quotes);
                adapter.notifyDataSetChanged();

                if (scrollDestination > -1) {
                    this.listView.setSelectionFromTop(scrollDestination, 0);
                }

                if (this.listView.isRefreshing()) {
                    this.listView.setRefreshing(false);
                }
            default:
                break;
        }
    }

    @Override
    protected void loadBinaryData() {
        // The old controller is stopped and destroyed before a new one is created, so only one
        // controller drives the adapter.
        if (this.chartController != null && this.chartController.isRunning()) {
            this.chartController.stop();
        }
        if (this.chartController != null) {
            this.chartController.destroy();
            this.chartController = null;
        }

        this.chartController = new ChartController(getActivity()) {

            @Override
            public void refresh() {
                // Refresh ticks are ignored while canRequest(null) is false; otherwise only the
                // list is redrawn, with no new request.
                if (!BmpFuturesFragment.this.canRequest(null)) {
                    return;
                }
                Util.logMessage("ChartController", "ChartController ack");
                BmpFuturesFragment.this.adapter.notifyDataSetChanged();

            }
        };
        // Setup order: date, start, immediate view updates, flush, then hand the controller to the
        // adapter, which may have been built with null in initViews.
        this.chartController.setCustomDate(ChartRequest.BASE_DATE);
        this.chartController.start();
        this.chartController.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        this.chartController.getViewManager().flushViews();
        adapter.setChartController(this.chartController);

        // contractMap is built only once per fragment instance; later loads reuse it and just
        // scroll the list back to the top.
        if (this.contractMap == null) {
            CachedAppContainer container = ((MWinnerApplication) getActivity().getApplication()).getSdk();
            Map<CharSequence, DataRecord> futureMap = container.<DataRecord>getDataMaster("futuremapping", Market.HK).getEntries();

            Map<CharSequence, DataRecord> commMap = container.<DataRecord>getDataMaster("futurecomminfo", Market.HK).getEntries();
            Map<CharSequence, DataRecord> ahftMap = container.<DataRecord>getDataMaster("ahftmappinginfo", Market.HK).getEntries();

            chartSymbols = new ArrayList<>();
            Map<CharSequence, DataRecord> noDelayMappingMap = container.<DataRecord>getDataMaster("futurechartinfo", Market.HK).getEntries();
            // Each chart-info record adds its field 30000 as a string, e.g. 5 becomes "5".
            for (CharSequence key : noDelayMappingMap.keySet()) {
                ProductInfo noDelayMappingInfo = (ProductInfo) noDelayMappingMap.get(key);
                chartSymbols.add("" + noDelayMappingInfo.getInt(30000));
            }

            contractMap = new HashMap<>();
            for (DataRecord record : futureMap.values()) {
                ProductInfo futureMappingInfo = (ProductInfo) record;
                // Mapping records whose field 30001 is 0 are skipped and never enter contractMap.
                if (futureMappingInfo.getInt(30001) != 0) {
                    DefaultMarketIntent futureInfo = new DefaultMarketIntent();
                    futureInfo.putExtra("symbol", "" + futureMappingInfo.getInt(30001));
                    futureInfo.putExtra("contract_month", futureMappingInfo.getInt(30002));
                    futureInfo.putExtra("tech_chart_id", "" + futureMappingInfo.getInt(30005));

                    // When "ahftmappinginfo" has an entry under the same contract key, chart_id
                    // and timeline labels come from that entry and has_ahft is true; otherwise
                    // both come from the mapping record itself.
                    if (ahftMap.containsKey("" + futureMappingInfo.getInt(30001))) {
                        futureInfo.putExtra("chart_id", "" + ((ProductInfo) ahftMap.get("" + futureMappingInfo.getInt(30001))).getInt(30001));
                        futureInfo.putExtra("has_ahft", true);

                        // Labels are split on ';', so "a;b;c" gives three labels; a null or empty
                        // string leaves timeline_labels unset.
                        if (((ProductInfo) ahftMap.get("" + futureMappingInfo.getInt(30001))).getString(1) != null &&
                                ((ProductInfo) ahftMap.get("" + futureMappingInfo.getInt(30001))).getString(1).length() > 0) {
                            futureInfo.putExtra("timeline_labels", ((ProductInfo) ahftMap.get("" + futureMappingInfo.getInt(30001))).getString(1).split(";"));
                        }
                    } else {
                        futureInfo.putExtra("chart_id", "" + futureMappingInfo.getInt(30001));
                        futureInfo.putExtra("has_ahft", false);

                        if (futureMappingInfo.getString(1) != null && futureMappingInfo.getString(1).length() > 0) {
                            futureInfo.putExtra("timeline_labels", futureMappingInfo.getString(1).split(";"));
                        }
                    }

                    // Underlying data is looked up by mapping field 30000. When absent, only a log
                    // is written, and quote enrichment later reads underlying_index as null,
                    // value_dp as -1 and show_chart as 0.
                    if (commMap.containsKey("" + futureMappingInfo.getInt(30000))) {
                        // get underlying data
                        ProductInfo futureComm = (ProductInfo) commMap.get("" + futureMappingInfo.getInt(30000));
                        futureInfo.putExtra("underlying_index", "" + futureComm.getInt(30001));
                        futureInfo.putExtra("value_dp", futureComm.getInt(30002));
                        futureInfo.putExtra("show_chart", futureComm.getInt(30003));
                    } else {
                        Util.logMessage(className, "futureId: " + futureMappingInfo.getInt(30001) + " missing underlying");
                    }

                    contractMap.put("" + futureMappingInfo.getInt(30001), futureInfo);
                }
            }
        } else {
            listView.setSelection(0);
        }

        // The future-list request goes out last, after contractMap is ready, so the quote
        // responses that follow can be enriched.
        PairedFlagIntent request = getRequest(0);
        MainActivity activity = (MainActivity) getActivity();
        activity.sendRequest(request, this);
    }

    @Override
    protected PairedFlagIntent createRequest(int type) {
        // Each request carries the language from config, 0 when unset.
        PairedFlagIntent request = new PairedFlagIntent();

        request.putExtra("language", config.getIntExtra("language", 0));

        switch (type) {
            case 0:
                // Type 0 builds the future-list request and type 1 the quote request; onResponse
                // switches on these high parts.
                request.setParts(276, 0);
                break;
            case 1:
                request.setParts(280, 0);
                break;
            // Unknown types produce no request.
            default:
                request = null;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer is added with no data and as not selectable, so tapping it triggers nothing.
        View layout = inflater.inflate(R.layout.fragment_bmp_futures, container, false);

        listView = (BounceListView) layout.findViewById(R.ViewIds.list_view_bmp_futures);
        View footer = inflater.inflate(R.layout.list_item_bmp_future_footer, listView, false);
        listView.addFooterView(footer, null, false);

        return layout;
    }

    @Override
    protected void initViews(View root) {

        // Items and adapter survive view recreation. The chart controller passed here may still be
        // null; loadBinaryData attaches the current one through setChartController.
        if (items == null) {
            items = new ArrayList<DefaultMarketIntent>();
            adapter = new FutureListAdapter(getActivity(), items, this, this, this.chartController);
        }
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        // config is read here, before views or requests are created, because createRequest and
        // later handlers use it without a null check.
        config = ((MainActivity) getActivity()).getAppSettings();
    }

    @Override
    public void onEventClick(int event, View view) {
        // Event 42 opens the future selection popup; all other events go to the base class.
        switch (event) {
            // future selection popup
            case 42:
                showDescriptionPopup(view);
                break;
            default:
                super.onEventClick(event, view);
        }
    }

    @Override
    protected void bindListeners(View root) {

        // The fragment is its own refresh listener. Which margin view is shown depends on the user
        // being logged in or the activity having a launch intent.
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);

        if (!((MainActivity) getActivity()).isLoggedIn() && !((MainActivity) getActivity()).hasLaunchIntent()) {
            root.findViewById(R.ViewIds.view_no_login_margin).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.ViewIds.view_member_user_margin).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onRequestPrepared(final PairedFlagIntent request) {
        // Only quote requests are tracked; the page name prefix depends on full access and the
        // saved language.
        if (request.getHighPart() == 280) {
            MainActivity mainActivity = (MainActivity) getActivity();
            int language = mainActivity.getAppSettings().getIntExtra("language", 0);
            mainActivity.trackPage(mainActivity.getTrackingPrefix(mainActivity.hasFullAccess(), language) + "bmp_futures");
        }

        super.onRequestPrepared(request);
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.ViewIds.button_future_real_time:
                // The button's tag, keyed by its own id, holds the row position into items.
                int position = (Integer) view.getTag(view.getId());

                selectFuture(items.get(position));

                break;

            case R.ViewIds.button_info:
            case R.ViewIds.button_info_cover: {
                // One dialog instance is created lazily and reused for both info buttons, shown
                // under its canonical class name as tag.
                if (infoDialog == null) {
                    infoDialog = new RtFuturesDescriptionDialog();
                }

                infoDialog.show(getActivity().getSupportFragmentManager(), infoDialog.getClass().getCanonicalName());
                break;
            }

        }
    }

    @Override
    public void onDestroyView() {
        // Destroyed here but only stopped in onPause; loadBinaryData creates a fresh controller.
        if (this.chartController != null) {
            this.chartController.destroy();
            this.chartController = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup position indexes futures directly because the popup list was built in futures
        // order.
        showFutureQuote(futures.get(position).getStringExtra("symbol"));
        listView.setSelection(0);
        ((MainActivity) getActivity()).dismissPopup();
    }

    @Override
    public void onPause() {
        // Only stopped here; destruction happens in onDestroyView or when loadBinaryData replaces
        // the controller.
        if (this.chartController != null && this.chartController.isRunning()) {
            this.chartController.stop();
        }
        super.onPause();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        MainActivity mainActivity = (MainActivity) getActivity();

        switch (view.getId()) {
            case R.ViewIds.layout_chart:
                // Chart layouts carry their symbol as a tag keyed by their own id; it may be null.
                String symbol = (String) view.getTag(view.getId());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // remember the down event in case the list has to take over
                        chartDragged = false;
                        if (downEvent != null) {
                            downEvent.recycle();
                        }
                        // A copy is kept because the system reuses the event after dispatch; the
                        // previous copy is recycled first.
                        downEvent = MotionEvent.obtain(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // hand vertical drags over to the list view
                        if (!chartDragged) {
                            // More than 5 pixels of vertical movement marks a drag. The saved down
                            // event is then sent first so the list sees the gesture start before
                            // any move.
                            if (Math.abs(event.getY() - downEvent.getY()) > 5) {
                                chartDragged = true;
                                // absolute y position of chart
                                int[] locationCoordinates = new int[2];
                                view.getLocationOnScreen(locationCoordinates);
                                int chartPos = locationCoordinates[1];

                                // absolute y position of listView
                                listView.getLocationOnScreen(locationCoordinates);
                                int listPos = locationCoordinates[1];

                                // set then send downEvent
                                downEvent.setLocation(downEvent.getX(), downEvent.getY() + chartPos - listPos);
                                listView.onTouchEvent(downEvent);
                            }
                        }
                        // Once dragging, every move is shifted the same way and forwarded,
                        // including the move that started the drag.
                        if (chartDragged) {
                            // absolute y position of chart
                            int[] locationCoordinates = new int[2];
                            view.getLocationOnScreen(locationCoordinates);
                            int chartPos = locationCoordinates[1];

                            // absolute y position of listView
                            listView.getLocationOnScreen(locationCoordinates);
                            int listPos = locationCoordinates[1];

                            // set then send event
                            event.setLocation(event.getX(), event.getY() + chartPos - listPos);
                            listView.onTouchEvent(event);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap with no drag opens page 64 for a supported symbol, after saving
                        // from_page 63 and the symbol into the chart settings; unsupported symbols
                        // get a one-button dialog, and a null symbol does nothing.
                        if (!chartDragged) {
                            if (symbol != null) {
                                if (chartSymbols.contains(symbol)) {
                                    TeletextIntent teletextIntent = ((MainActivity) getActivity()).getChartSettings();
                                    teletextIntent.putExtra("from_page", 63);
                                    teletextIntent.putExtra("stock_id_futures", symbol);
                                    AppSettingsStore.saveStockIds(((MainActivity) getActivity()), teletextIntent);
                                    ((MainActivity) getActivity()).openPage(64);
                                } else {
                                    dialog = Util.buildOneButtonDialog(getActivity(), getString(R.string.rt_futures_tech_chart_support), getString(R.string.confirm), null);
                                    dialog.show();
                                }
                            }
                        } else {
                            forwardToList(view, event);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancel reaches the list only when the list already took over the
                        // gesture.
                        if (chartDragged) {
                            forwardToList(view, event);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Every event is consumed, so the list receives chart touches only through the forwarding
        // above.
        return true;
    }

    /**
     * Shifts the event by the chart's screen top minus the list's screen top, as in the move path,
     * then passes it to the list.
     */
    private void forwardToList(View view, MotionEvent event) {
        int[] locationCoordinates = new int[2];
        view.getLocationOnScreen(locationCoordinates);
        int chartPos = locationCoordinates[1];
        listView.getLocationOnScreen(locationCoordinates);
        event.setLocation(event.getX(), event.getY() + chartPos - locationCoordinates[1]);
        listView.onTouchEvent(event);
    }
}
