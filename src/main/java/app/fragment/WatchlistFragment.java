/*
 * Shows the user's watchlist of stocks in a sectioned list under a header that can be tapped to
 * sort. onResume sends a code-list request (part 248). Its response fills codeList and sends a
 * quote request (part 136). That response fills stocks, rebuilds the section headers and may send
 * a headline request (part 300), whose response flags stocks that have news. The sort choice and
 * the selected data-type position live in searchParams under separate normal and zoom keys, are
 * read back on every re-sort and are saved through AppSettingsStore. initViews and bindListeners
 * rely on searchParams from onPreCreateView and on headerView and adapter from initViews.
 */
package app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.ExpandableItemAdapter;
import app.adapter.ExpandableStockAdapter;
import app.adapter.ExpandableToggleAdapter;
import app.adapter.PopupListAdapter;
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
import app.model.Response;
import app.model.ResponseHeader;
import app.sort.ExtraComparator;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WatchlistFragment extends BaseFragment implements View.OnClickListener, ExpandableItemAdapter.EditStockListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * header view for sorting
     */
    private View headerView;
    /**
     * TextView for stock code sorting
     */
    private View sortCodeView;
    /**
     * header view for 52 weeks high & low
     */
    private View lowHighHeader;
    /**
     * header view for premium/update
     */
    private View premiumView;
    /**
     * TextView for data field 1 sorting
     */
    private TextView dataField1View;
    /**
     * TextView for data field 2 sorting
     */
    private TextView dataField2View;
    /**
     * TextView for change sorting
     */
    private TextView changeHeader;
    /**
     * TextView for change percent sorting
     */
    private TextView pctChangeHeader;
    /**
     * stock list view
     */
    private ListView listView;
    /**
     * stock list
     */
    private List<MarketStatusIntent> stocks;
    /**
     * visible stock list
     */
    private List<MarketStatusIntent> visibleStocks;
    /**
     * list adapter
     */
    private SectionedListAdapter2<MarketStatusIntent, String> adapter;
    /**
     * stock list comparator
     */
    private ExtraComparator sortComparator;
    /**
     * quote streamer for handling data streaming refresh
     */
    private ChartController quoteStreamer;
    /**
     * search history intent
     */
    private SearchHistoryIntent searchParams;
    /**
     * last quoted stock code
     */
    private int lastQuoteCode;
    /**
     * code list
     */
    private ArrayList<Integer> codeList;

    /**
     * data type position
     */
    private int[] dataTypePositions;
    /**
     * Maps a popup position to a data type id. initViews sets it to {0,1,2,3}, so position and id
     * are equal and only types 0–3 can be chosen; dataTypePositions[0] is the index into it.
     */
    private int[] dataTypeIds;
    /**
     * Popup labels in the same order as dataTypeIds, so the row clicked in the popup is directly
     * the index into dataTypeIds.
     */
    private ArrayList<String> dataTypeLabels;
    /**
     * display level
     */
    private int displayLevel;
    /**
     * pending refresh flag
     */
    private boolean refreshPending = false;
    /**
     * has resumed flag
     */
    private boolean hasResumed = false;

    public WatchlistFragment() {
        this.setPageIndex(3);
    }

    /**
     * Get sort field names by data type.
     *
     * @param dataType data type
     * @return sort field names
     */
    private String[] getSortFieldNames(int dataType) {
        // Returns the field keys as [data field 1, data field 2]. sortVisibleStocks takes element
        // 0 for sort choice 2 and element 1 for choice 3, and indexes the result straight away, so
        // dataType must be 0–9 or the null return fails there.
        switch (dataType) {
            case 0:
                return new String[]{"change", "pct_change"};
            case 1:
                return new String[]{"volume", "turnover"};
            case 2:
                return new String[]{"pe", "yield"};
            case 3:
                return new String[]{"premium_pct", "etf_nav"};
            case 4:
                return new String[]{"market_cap", "10_day_change"};
            case 5:
                return new String[]{"1_month_change", "2_month_change"};
            case 6:
                return new String[]{"high", "52_week_high"};
            case 7:
                return new String[]{"high", "high_pct_chg"};
            case 8:
                return new String[]{"low", "52_week_low"};
            case 9:
                return new String[]{"low", "low_pct_chg"};
            default:
                return null;
        }
    }

    /**
     * Send data type request
     */
    private void sendTypeRequest() {
        // Makes the 136 response that answers this request also send the headline request, even
        // after onResume has set hasResumed.
        refreshPending = true;
        // createRequest(2) builds the part-136 quote request; codeList holds the codes from the
        // last 248 response.
        PairedFlagIntent intent = createRequest(2);
        intent.putIntegerArrayListExtra("code_list", codeList);
        // type_id 1 is the default. It stays for data types 0 and 1 and for any id outside 0–3,
        // and the switch overrides it for 2 and 3; for example, position 2 gives dataTypeIds[2] =
        // 2 and type_id 2.
        intent.putExtra("type_id", 1);
        int dataType = dataTypeIds[dataTypePositions[0]];
        switch (dataType) {
            case 0:
            case 1:
                intent.putExtra("type_id", 1);
                break;
            case 2:
                intent.putExtra("type_id", 2);
                break;
            case 3:
                intent.putExtra("type_id", 3);
                break;
            default:
                break;
        }
        ((MainActivity) getActivity()).sendRequest(intent, this);
    }

    /**
     * Update data field 1 & 2 labels by data type.
     *
     * @param dataType data type
     */
    private void updateHeaderLabels(int dataType) {
        // premiumView is assigned in initViews together with the other header views; until then
        // there is no header to relabel.
        if (premiumView == null) {
            return;
        }
        // Each case sets which header columns are visible, the two field labels and the text size
        // of field 2. Every case sets the size again, so moving away from 7 or 9 brings back the
        // secondary size.
        switch (dataType) {
            case 0:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_chg);
                dataField2View.setText(R.string.watchlist_chg_pct);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                break;
            case 1:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_vol);
                dataField2View.setText(R.string.watchlist_turn);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                break;
            case 2:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_pe);
                dataField2View.setText(R.string.watchlist_yield);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                break;
            case 3:
                // Data type 3 hides the low/high header and data field 1 and shows the premium
                // header in their place, so only data field 2 is relabelled.
                lowHighHeader.setVisibility(View.GONE);
                premiumView.setVisibility(View.VISIBLE);
                dataField1View.setVisibility(View.GONE);
                dataField2View.setText(R.string.watchlist_nav);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                break;
            case 4:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_mark_cap);
                dataField2View.setText(R.string.watchlist_10_day_chg);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                break;
            case 5:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_1_mon_chg);
                dataField2View.setText(R.string.watchlist_2_mon_chg);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                break;
            case 6:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_today_hi);
                dataField2View.setText(R.string.watchlist_52w_hi);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                break;
            case 7:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_today_hi);
                dataField2View.setText(R.string.watchlist_pct_52w_today_hi);
                // Types 7 and 9 are the only cases that use the small text dimension for field 2.
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_small_text_size));
                break;
            case 8:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_today_lo);
                dataField2View.setText(R.string.watchlist_52w_lo);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                break;
            case 9:
                lowHighHeader.setVisibility(View.VISIBLE);
                premiumView.setVisibility(View.GONE);
                dataField1View.setVisibility(View.VISIBLE);
                dataField1View.setText(R.string.watchlist_today_lo);
                dataField2View.setText(R.string.watchlist_pct_52w_today_lo);
                dataField2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_small_text_size));
                break;
            default:
                break;
        }
    }

    /**
     * apply selected data types
     *
     * @param pos position of data type
     */
    private void applyDataTypes(int... pos) {
        // A null array, such as a settings entry that was never stored, leaves display mode,
        // request and labels unchanged.
        if (pos == null) {
            return;
        }
        // Only element 0 of the positions array is read anywhere in this class.
        dataTypePositions = pos;

        // Unwraps any WrapperListAdapter layers to reach the innermost adapter. Display mode is
        // set only when that is a StockListAdapter (display level 1); the expandable adapter is
        // skipped.
        ListAdapter wa = adapter.getAdapterFor(0);
        while (wa instanceof WrapperListAdapter) {
            wa = ((WrapperListAdapter) wa).getWrappedAdapter();
        }
        if (wa instanceof StockListAdapter) {
            StockListAdapter sa = (StockListAdapter) wa;
            sa.setDisplayMode(dataTypeIds[dataTypePositions[0]]);
        }
        // Every data-type change sends a new quote request, so the rows get values for the new
        // fields, and then relabels the header.
        sendTypeRequest();
        updateHeaderLabels(dataTypeIds[dataTypePositions[0]]);
    }

    /**
     * set sort type
     *
     * @param type sort type
     */
    private void setSortMode(int type) {
        // Writing to the zoom-specific key lets normal and zoom mode each keep their own sort.
        if (!searchParams.getBooleanExtra("zoom", false)) {
            searchParams.putExtra("related_securities_sorting", type);
        } else {
            searchParams.putExtra("related_securities_sorting_zoom", type);
        }
        AppSettingsStore.saveSortingOptions(getActivity(), searchParams);
        ((TextView) sortCodeView).setShadowLayer(1, 1, 1, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        dataField1View.setShadowLayer(1, 1, 1, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        dataField2View.setShadowLayer(1, 1, 1, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        changeHeader.setShadowLayer(1, 1, 1, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        pctChangeHeader.setShadowLayer(1, 1, 1, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        ((TextView) premiumView).setShadowLayer(1, 1, 1, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        // Sort types as sortVisibleStocks uses them: 0 server order, 1 code ascending, 2 data
        // field 1 descending, 3 data field 2 descending, 4 change descending, 5 percent change
        // descending.
        switch (type) {
            case 0:
                sortCodeView.setSelected(false);
                dataField1View.setSelected(false);
                dataField2View.setSelected(false);
                changeHeader.setSelected(false);
                pctChangeHeader.setSelected(false);
                premiumView.setSelected(false);
                break;
            case 1:
                sortCodeView.setSelected(true);
                ((TextView) sortCodeView).setShadowLayer(1, 1, 1,
                        getResources().getColor(R.color.black));
                dataField1View.setSelected(false);
                dataField2View.setSelected(false);
                changeHeader.setSelected(false);
                pctChangeHeader.setSelected(false);
                premiumView.setSelected(false);
                break;
            case 2:
                sortCodeView.setSelected(false);
                dataField1View.setSelected(true);
                dataField1View.setShadowLayer(1, 1, 1,
                        getResources().getColor(R.color.black));
                dataField2View.setSelected(false);
                changeHeader.setSelected(false);
                pctChangeHeader.setSelected(false);
                // Sort 2 marks premiumView selected along with dataField1View; the premium
                // header's click handler also selects sort 2.
                premiumView.setSelected(true);
                break;
            case 3:
                sortCodeView.setSelected(false);
                dataField1View.setSelected(false);
                dataField2View.setSelected(true);
                dataField2View.setShadowLayer(1, 1, 1,
                        getResources().getColor(R.color.black));
                changeHeader.setSelected(false);
                pctChangeHeader.setSelected(false);
                premiumView.setSelected(false);
                break;
            case 4:
                sortCodeView.setSelected(false);
                dataField1View.setSelected(false);
                dataField2View.setSelected(false);
                changeHeader.setSelected(true);
                changeHeader.setShadowLayer(1, 1, 1,
                        getResources().getColor(R.color.black));
                pctChangeHeader.setSelected(false);
                premiumView.setSelected(false);
                break;
            case 5:
                sortCodeView.setSelected(false);
                dataField1View.setSelected(false);
                dataField2View.setSelected(false);
                changeHeader.setSelected(false);
                pctChangeHeader.setSelected(true);
                pctChangeHeader.setShadowLayer(1, 1, 1,
                        getResources().getColor(R.color.black));
                premiumView.setSelected(false);
                break;
            default:
                break;
        }
        // Re-sorts at once, so the list order matches the highlighted header.
        sortVisibleStocks();
    }

    /**
     * Sort visible stock list.
     */
    private void sortVisibleStocks() {
        // clear and add all stocks
        visibleStocks.clear();
        // visibleStocks is rebuilt from stocks on every sort, so choice 0 gives back the server
        // order. It is changed in place because the inner adapters were built on this same list
        // object.
        visibleStocks.addAll(stocks);
        // Reads the stored choice again instead of using a parameter, taking the zoom key when
        // zoom is on.
        int choice = searchParams.getIntExtra("related_securities_sorting", 0);
        if (searchParams.getBooleanExtra("zoom", false)) {
            choice = searchParams.getIntExtra("related_securities_sorting_zoom", 0);
        }
        switch (choice) {
            case 0:
                break;
            case 1:
                sortComparator.setAscending(true);
                sortComparator.setSortKey("code", 0);
                Collections.sort(visibleStocks, sortComparator);
                break;
            case 2:
                sortComparator.setAscending(false);
                // The second sort-key argument is 2 when position 1 is selected and 1 otherwise.
                // For example, position 1 sorts on "volume" with 2, and position 0 sorts on
                // "change" with 1.
                sortComparator.setSortKey(getSortFieldNames(dataTypeIds[dataTypePositions[0]])[0], dataTypePositions[0] == 1 ? 2
                        : 1);
                Collections.sort(visibleStocks, sortComparator);
                break;
            case 3:
                sortComparator.setAscending(false);
                sortComparator.setSortKey(getSortFieldNames(dataTypeIds[dataTypePositions[0]])[1], dataTypePositions[0] == 1 ? 2
                        : 1);
                Collections.sort(visibleStocks, sortComparator);
                break;
            case 4:
                sortComparator.setAscending(false);
                // Choices 4 and 5 always sort on data type 0's fields, change and pct_change,
                // whatever data type is selected.
                sortComparator.setSortKey(getSortFieldNames(0)[0], 1);
                Collections.sort(visibleStocks, sortComparator);
                break;
            case 5:
                sortComparator.setAscending(false);
                sortComparator.setSortKey(getSortFieldNames(0)[1], 1);
                Collections.sort(visibleStocks, sortComparator);
                break;
            default:
                break;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Adjust list according to zoom mode.
     *
     * @param parentView parent view
     */
    private void applyZoomMode(View parentView) {
        // changeHeader comes from the header layout and may be null; initViews and bindListeners
        // both check it, and here a null skips the whole zoom adjustment.
        if (changeHeader == null) {
            return;
        }
        // Zoom and normal mode store separate data-type positions, so toggling zoom through event
        // 54 reloads the set that applies.
        if (!searchParams.getBooleanExtra("zoom", false)) {
            dataTypePositions = searchParams.getIntArrayExtra("related_securities_data_type_position");
        } else {
            dataTypePositions = searchParams.getIntArrayExtra("related_securities_data_type_position_zoom");
        }
        if (searchParams.getBooleanExtra("zoom", false)) {
            // Zoom shows the change column and hides the left-margin spacer; normal mode does the
            // reverse.
            headerView.findViewById(R.ViewIds.layout_data_column_change).setVisibility(View.VISIBLE);
            headerView.findViewById(R.ViewIds.layout_data_column_margin_left).setVisibility(View.GONE);

            // The two adapter kinds built in initViews need different row layouts; the expandable
            // one is reached through the toggle adapter's wrapped adapter.
            ListAdapter wa = adapter.getAdapterFor(0);
            if (wa instanceof StockListAdapter) {
                StockListAdapter a = (StockListAdapter) wa;
                a.setLayout(R.layout.lite_list_item_latest_search_stock_zoom, true);
                if (dataTypePositions != null) {
                    // applyDataTypes also sends a new 136 quote request.
                    applyDataTypes(dataTypePositions);
                }
            } else if (wa instanceof ExpandableToggleAdapter) {
                ExpandableToggleAdapter a = (ExpandableToggleAdapter) wa;
                ExpandableStockAdapter dda = (ExpandableStockAdapter) a.getWrappedAdapter();
                dda.setLayout(R.layout.list_expandable_item_latest_search_stock_zoom, true);
                if (dataTypePositions != null) {
                    applyDataTypes(dataTypePositions);
                }
            }
        } else {
            headerView.findViewById(R.ViewIds.layout_data_column_change).setVisibility(View.GONE);
            headerView.findViewById(R.ViewIds.layout_data_column_margin_left).setVisibility(View.VISIBLE);

            ListAdapter wa = adapter.getAdapterFor(0);
            if (wa instanceof StockListAdapter) {
                StockListAdapter a = (StockListAdapter) wa;
                a.setLayout(R.layout.lite_list_item_latest_search_stock, false);
                if (dataTypePositions != null) {
                    applyDataTypes(dataTypePositions);
                }
            } else if (wa instanceof ExpandableToggleAdapter) {
                ExpandableToggleAdapter a = (ExpandableToggleAdapter) wa;
                ExpandableStockAdapter dda = (ExpandableStockAdapter) a.getWrappedAdapter();
                dda.setLayout(R.layout.list_expandable_item_latest_search_stock, false);
                if (dataTypePositions != null) {
                    applyDataTypes(dataTypePositions);
                }
            }
        }
        // Reapplies the sort stored for the current mode, which also updates the header highlight
        // and saves the sorting options.
        int choice = searchParams.getIntExtra("related_securities_sorting", 0);
        if (searchParams.getBooleanExtra("zoom", false)) {
            choice = searchParams.getIntExtra("related_securities_sorting_zoom", 0);
        }
        setSortMode(choice);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        // A missing status reads as 5 and counts as failure, like any non-zero status. The
        // pull-to-refresh spinner is stopped and the response is otherwise ignored.
        if (response.getIntExtra("status", 5) != 0) {
            if (((BounceListView) listView).isRefreshing()) {
                ((BounceListView) listView).setRefreshing(false);
            }
            return;
        }

        // Only successful responses reach the base handler.
        super.onResponse(response);
        PairedFlagIntent request = response.getParcelableExtra("request");
        ResponseHeader header = response.getParcelableExtra("header");

        // The request's high part names the call: 248 is the code list from createRequest(1), 136
        // the quotes from createRequest(2), and 300 the headline request built below.
        switch (request.getHighPart()) {
            case 248: {
                // Replaces codeList's contents in place and chains straight on to the quote
                // request, so a 248 response always leads to a 136 request.
                ArrayList<Integer> codeList = response.getIntegerArrayListExtra("body");
                this.codeList.clear();
                this.codeList.addAll(codeList);
                sendTypeRequest();
                break;
            }
            case 136: {
                ArrayList<MarketStatusIntent> stocks = response.getParcelableArrayListExtra("body");
                this.stocks.clear();
                this.stocks.addAll(stocks);
                // Clears the old section headers before re-sorting and adding new ones, so headers
                // from the previous load do not stay.
                this.adapter.clearAll();
                sortVisibleStocks();
                ((BounceListView) listView).setRefreshing(false);
                // quality comes back from the request; createRequest sets 2 without full access
                // and 0 with it, and the value picks the section header text.
                int quoteType = request.getIntExtra("quality", -1);
                String date = "";
                // Section text is "label;timestamp". In case 0 without full access it is the
                // real-time label plus last_update; with full access the whole string is replaced
                // by the streaming label alone.
                switch (quoteType) {
                    case 0: {
                        date = getString(R.string.real_time_request) + ";";
                        if (!((MainActivity) getActivity()).hasFullAccess()) {
                            date += DateFormats.dateTime.format(new Date(header.getLongExtra("last_update", 0)));
                        } else {
                            date = getString(R.string.auto_update_streaming) + ";";
                        }
                        this.adapter.addSection(0, date);
                        break;
                    }
                    case 1: {
                        // With more than 20 stocks, the first section gets the 1–20 real-time
                        // label and a second, delayed section starts at row 20 with last_update1.
                        // For example, 25 stocks give headers at rows 0 and 20; 20 stocks give
                        // only one.
                        date = visibleStocks.size() > 20 ? getString(R.string.real_time_1_20)
                                + ";" : getString(R.string.real_time_request) + ";";
                        if (!((MainActivity) getActivity()).hasFullAccess()) {
                            date += DateFormats.dateTime.format(new Date(header.getLongExtra("last_update", 0)));
                        } else {
                            date = getString(R.string.auto_update_streaming) + ";";
                        }
                        this.adapter.addSection(0, date);
                        if (visibleStocks.size() > 20) {
                            date = getString(R.string.delay_15_mins) + ";"
                                    + DateFormats.dateTime.format(new Date(header.getLongExtra("last_update1", 0)));
                            this.adapter.addSection(20, date);
                        }
                        break;
                    }
                    case 2: {
                        date = getString(R.string.delay_15_mins) + ";";
                        date += DateFormats.dateTime.format(new Date(header.getLongExtra("last_update", 0)));
                        this.adapter.addSection(0, date);
                        break;
                    }
                    default:
                        break;
                }
                // Headlines are fetched for the first 136 response before onResume runs, or when
                // sendTypeRequest or requestQuote has set refreshPending. Other 136 responses
                // after resume skip it, and the flag is cleared here.
                if (!hasResumed || refreshPending) {
                    refreshPending = false;
                    PairedFlagIntent headlineRequest = new PairedFlagIntent();
                    headlineRequest.setAction(className);
                    headlineRequest.setHighPart(300);
                    headlineRequest.putExtra("language", searchParams.getIntExtra("language", 0));
                    // Copies the boxed code list into an int array for the request extra.
                    int[] tmpCodeList = new int[codeList.size()];
                    for (int i = 0; i < tmpCodeList.length; i++) {
                        tmpCodeList[i] = codeList.get(i);
                    }
                    headlineRequest.putExtra("code_list", tmpCodeList);
                    ((MainActivity) getActivity()).sendRequest(headlineRequest, this);
                }
                break;
            }
            case 300: {
                ArrayList<HeadlineIntent> headlines = response.getParcelableArrayListExtra("body");
                // For each headline, the first stock with a matching code gets its has_news value.
                // visibleStocks holds the same objects, because addAll copies references, so the
                // flag shows on the next redraw.
                for (HeadlineIntent headlineIntent : headlines) {
                    int code = headlineIntent.getIntExtra("stock_code", 0);
                    for (MarketStatusIntent stock : stocks) {
                        if (stock.getIntExtra("code", 0) == code) {
                            stock.putExtra("has_news", headlineIntent.getIntExtra("news_indicator", 0));
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }

        // Redraws after every successful response, then after 500 ms calls this fragment's own
        // onScrollStateChanged with SCROLL_STATE_IDLE, through a Handler on the current thread's
        // looper.
        adapter.notifyDataSetChanged();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WatchlistFragment.this.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }, 500);
    }

    @Override
    protected void loadBinaryData() {
        // Stops and destroys any earlier streamer before replacing it, so only one is ever
        // running.
        if (quoteStreamer != null && quoteStreamer.isRunning()) {
            quoteStreamer.stop();
        }
        if (quoteStreamer != null) {
            quoteStreamer.destroy();
            quoteStreamer = null;
        }
        // assign abstract method for refreshing
        quoteStreamer = new ChartController(getActivity()) {
            @Override
            public void refresh() {
                if (!canRequest(null)) {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        };
        quoteStreamer.start();
        quoteStreamer.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        quoteStreamer.getViewManager().flushViews();
        // ExpandableStockAdapter was built in initViews with whatever quoteStreamer held then;
        // this unwraps the adapter chain and gives it the new streamer as its chart callback.
        ListAdapter wa = this.adapter;
        while (wa instanceof WrapperListAdapter) {
            wa = ((WrapperListAdapter) wa).getWrappedAdapter();
        }
        if (wa instanceof ExpandableStockAdapter) {
            ExpandableStockAdapter dda = (ExpandableStockAdapter) wa;
            dda.setChartCallback(quoteStreamer);
        }
        // Without live data, the page reloads through the base class; with it, the list is only
        // redrawn and the streamer supplies updates.
        if (!liveEnabled) {
            reload();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int pageMode) {
        // Page mode 1 builds the 248 code-list request and mode 2 the 136 quote request. Any other
        // mode returns null, which the callers here dereference at once.
        PairedFlagIntent request = new PairedFlagIntent();
        switch (pageMode) {
            case 1: {
                request.setParts(248, 0);
                break;
            }
            case 2: {
                request.putExtra("language", searchParams.getIntExtra("language", 0));
                MainActivity activity = (MainActivity) getActivity();
                // Logged-out users send the literal string "null" as member_id.
                request.putExtra("member_id", activity.isLoggedIn() ? activity.getUserSession().getStringExtra("member_id") : "null");
                // is_update is true once the list has been filled at least once.
                request.putExtra("is_update", !visibleStocks.isEmpty());
                request.setParts(136, 0);
                // Users without full access request quality 2; the response echoes it back, and
                // onResponse then builds a delayed-data section header.
                request.putExtra("quality", !((MainActivity) getActivity()).hasFullAccess() ? 2 : 0);
                break;
            }
            default:
                request = null;
                break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watchlist, container, false);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params != null) {
            // Clears any top margin from the inflated layout before the view is returned.
            params.topMargin = 0;
            view.setLayoutParams(params);
        }

        // Other methods cast listView to BounceListView, so the layout must provide that type
        // under this id.
        listView = (ListView) view.findViewById(R.ViewIds.bounce_list_view);

        // The banner is hidden only if this layout contains one.
        if (view.findViewById(R.ViewIds.layout_banner) != null) {
            view.findViewById(R.ViewIds.layout_banner).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    protected void initViews(View rootView) {
        // Inflating with listView as parent but not attaching gives the header layout params, so
        // its height can be overridden here; bindListeners adds it to the list.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_watchlist_header, listView, false);
        headerView.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.watch_list_stock_header);
        sortCodeView = headerView.findViewById(R.ViewIds.text_view_sort_code);
        lowHighHeader = (TextView) headerView.findViewById(R.ViewIds.text_view_header_low_high);
        premiumView = (TextView) headerView.findViewById(R.ViewIds.text_view_header_premium);
        dataField1View = (TextView) headerView.findViewById(R.ViewIds.text_view_sort_data_field_1);
        dataField2View = (TextView) headerView.findViewById(R.ViewIds.text_view_sort_data_field_2);
        changeHeader = (TextView) headerView.findViewById(R.ViewIds.text_view_header_change);
        pctChangeHeader = (TextView) headerView.findViewById(R.ViewIds.text_view_header_pct_change);
        // Only some header layouts have the change columns, so they are labelled only when found.
        if (changeHeader != null) {
            changeHeader.setText(R.string.watchlist_chg);
            pctChangeHeader.setText(R.string.watchlist_chg_pct);
        }
        sortComparator = new ExtraComparator();
        codeList = new ArrayList<Integer>();
        // stocks, visibleStocks and the adapter are created only once and kept when the view is
        // rebuilt, so the adapters always refer to the same visibleStocks list. codeList is
        // created anew each time.
        if (stocks == null) {
            stocks = new ArrayList<MarketStatusIntent>();
            visibleStocks = new ArrayList<MarketStatusIntent>();
        }
        if (adapter == null) {
            // Display level defaults to 2. Level 1 uses a flat StockListAdapter, and any other
            // level wraps an expandable stock adapter in a toggle adapter; both sit inside
            // SectionedListAdapter2 with list_item_header as the section header row.
            displayLevel = searchParams.getIntExtra("data_display_level", 2);
            if (displayLevel == 1) {
                StockListAdapter fa = new StockListAdapter(getActivity(), visibleStocks);
                adapter = new SectionedListAdapter2<MarketStatusIntent, String>(getActivity(), fa, R.layout.list_item_header);
            } else {
                ExpandableStockAdapter da = new ExpandableStockAdapter(getActivity(), visibleStocks, quoteStreamer, this);
                // This local variable shadows the adapter field; the field is assigned on the next
                // line.
                ExpandableToggleAdapter adapter = new ExpandableToggleAdapter<MarketStatusIntent>(da, this);
                this.adapter = new SectionedListAdapter2<MarketStatusIntent, String>(getActivity(), adapter, R.layout.list_item_header);
            }
        }
        dataTypeIds = new int[]{0, 1, 2, 3};

        dataTypeLabels = new ArrayList<String>();
        dataTypeLabels.add(getString(R.string.data_type_chg_chg_pct));
        dataTypeLabels.add(getString(R.string.data_type_volume_turnover));
        dataTypeLabels.add(getString(R.string.data_type_pe_yield));
        dataTypeLabels.add(getString(R.string.data_type_nav_update_premium));

        // Must run last, because applyZoomMode needs the header views, the adapter and the two
        // data-type arrays set above.
        applyZoomMode(rootView);
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        // Every other method reads searchParams, so it must be set before the view is built.
        searchParams = ((MainActivity) getActivity()).getAppSettings();
        ArrayList<Integer> latestSearch = searchParams.getIntegerArrayListExtra("latest_search");
        // An empty latest-search list is seeded with code 1, which also becomes last_quote, and
        // saved, so onResume always has a code to request.
        if (latestSearch.size() == 0) {
            latestSearch.add(1);
            searchParams.addLatestSearch(1);
            searchParams.putExtra("last_quote", 1);
            AppSettingsStore.saveLatestSearch(getActivity(), searchParams);
        }
        // Defaults to 1 when no last quote is stored; onResume sends it with the 248 request.
        lastQuoteCode = searchParams.getIntExtra("last_quote", 1);
        if (!searchParams.getBooleanExtra("zoom", false)) {
            dataTypePositions = searchParams.getIntArrayExtra("related_securities_data_type_position");
        } else {
            dataTypePositions = searchParams.getIntArrayExtra("related_securities_data_type_position_zoom");
        }
    }

    @Override
    public void onEventClick(int eventCode, View anchor) {
        MainActivity activity = ((MainActivity) getActivity());
        switch (eventCode) {
            case 54:
                applyZoomMode(getView());
                break;
            case 10:
                if (!searchParams.getBooleanExtra("zoom", false)) {
                    activity.showListPopupByResId(anchor, R.string.popup_window_desp, dataTypeLabels, this, dataTypePositions[0]);
                } else {
                    activity.showCustomListPopup(anchor, getString(R.string.popup_window_desp), "",
                            dataTypeLabels, this, dataTypePositions[0], true, getString(R.string.data_type_chg_chg_pct));
                }
                break;
            default:
                super.onReceiveEvent(eventCode);
                break;
        }
    }

    @Override
    protected void bindListeners(View rootView) {
        // Adds the header before the adapter is set, as a row that cannot be selected.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Only the expandable display level registers for scroll callbacks.
        if (displayLevel != 1) {
            listView.setOnScrollListener(this);
        }
        // Logged-in users with full access get no pull-to-refresh; everyone else can refresh by
        // pulling the list.
        if (((MainActivity) getActivity()).isLoggedIn() && ((MainActivity) getActivity()).hasFullAccess()) {
            ((BounceListView) listView).setBouceRefreshHeaderVisibility(View.INVISIBLE);
        } else {
            ((BounceListView) listView).setOnRefreshListener(this);
        }
        sortCodeView.setOnClickListener(this);
        dataField1View.setOnClickListener(this);
        dataField2View.setOnClickListener(this);
        if (changeHeader != null) {
            changeHeader.setOnClickListener(this);
            pctChangeHeader.setOnClickListener(this);
        }
        premiumView.setOnClickListener(this);
        // Applies the stored data type, which sends a 136 request, and then the stored sort for
        // the current mode.
        applyDataTypes(dataTypePositions);
        if (!searchParams.getBooleanExtra("zoom", false)) {
            setSortMode(searchParams.getIntExtra("related_securities_sorting", 0));
        } else {
            setSortMode(searchParams.getIntExtra("related_securities_sorting_zoom", 0));
        }
    }

    /**
     * Sets refreshPending so the 136 response that follows the 248 response also fetches
     * headlines. The request is skipped when getActivity() returns null.
     */
    public void requestQuote(int code) {
        refreshPending = true;
        lastQuoteCode = code;
        PairedFlagIntent intent = createRequest(1);
        intent.putExtra("code", lastQuoteCode);
        if ((MainActivity) getActivity() != null) {
            ((MainActivity) getActivity()).sendRequest(intent, this);
        }
    }

    @Override
    public void onClick(View v) {
        // Header taps cycle through sort choices. The code header toggles 1 and 0. The data fields
        // go from any other choice to 2, or to 3 when the premium header is shown, then 2 to 3 and
        // 3 to 0. The change headers go 4, 5, 0. The premium header toggles 2 and 0.
        int choice = searchParams.getIntExtra("related_securities_sorting", 0);
        if (searchParams.getBooleanExtra("zoom", false)) {
            choice = searchParams.getIntExtra("related_securities_sorting_zoom", 0);
        }
        switch (v.getId()) {
            case R.ViewIds.text_view_sort_code:
                if (choice != 1) {
                    setSortMode(1);
                } else {
                    setSortMode(0);
                }
                break;
            case R.ViewIds.layout_chart:
                // The stock id is stored as a tag keyed by the view's own id; without one the
                // click is ignored. Otherwise the id is saved with from_page 16 and page 8 is
                // opened.
                String stockId = (String) v.getTag(v.getId());
                MainActivity activity = ((MainActivity) getActivity());
                if (stockId == null) {
                    break;
                }
                TeletextIntent params = activity.getChartSettings();
                params.putExtra("from_page", 16);
                params.putExtra("stock_id", stockId);
                AppSettingsStore.saveStockIds(activity, params);
                activity.openPage(8);
                break;
            case R.ViewIds.text_view_sort_data_field_1:
            case R.ViewIds.text_view_sort_data_field_2:
                if (choice != 2 && choice != 3) {
                    if (!premiumView.isShown()) {
                        setSortMode(2);
                    } else {
                        setSortMode(3);
                    }
                } else if (choice == 2) {
                    setSortMode(3);
                } else {
                    setSortMode(0);
                }
                break;
            case R.ViewIds.text_view_header_change:
            case R.ViewIds.text_view_header_pct_change:
                if (choice != 4 && choice != 5) {
                    setSortMode(4);
                } else if (choice == 4) {
                    setSortMode(5);
                } else {
                    setSortMode(0);
                }
                break;
            case R.ViewIds.text_view_header_premium:
                if (choice != 2) {
                    setSortMode(2);
                } else {
                    setSortMode(0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Destroys the streamer before the base class tears down the view, and drops the reference
        // so loadBinaryData starts a fresh one.
        if (quoteStreamer != null) {
            quoteStreamer.destroy();
            quoteStreamer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        MainActivity activity = ((MainActivity) getActivity());
        // A click in the data-type popup stores the row as element 0 of the positions, under the
        // zoom or normal key, saves it, applies it and resets the sort to 0.
        if (parent.getAdapter() instanceof PopupListAdapter) {
            // select selected data type by user
            activity.dismissPopup();
            dataTypePositions[0] = position;
            if (!searchParams.getBooleanExtra("zoom", false)) {
                searchParams.putExtra("related_securities_data_type_position", dataTypePositions);
            } else {
                searchParams.putExtra("related_securities_data_type_position_zoom", dataTypePositions);
            }
            AppSettingsStore.saveDataTypePositions(activity, searchParams);
            applyDataTypes(dataTypePositions);
            setSortMode(0);
        } else {
            // List positions count header views, so they are subtracted; a click on the header
            // gives a negative position and is ignored.
            position = position - listView.getHeaderViewsCount();
            if (position < 0) {
                return;
            }
            // The sectioned adapter can also return section header items, which fail this
            // instanceof check and do nothing.
            Object stock = adapter.getItem(position);
            if (stock instanceof MarketStatusIntent) {
                int code = ((MarketStatusIntent) stock).getIntExtra("code", 0);
                // Records the clicked code as the latest search and last quote, so onResume
                // requests it next time.
                searchParams.addLatestSearch(code);
                searchParams.putExtra("last_quote", code);
                AppSettingsStore.saveLatestSearch(getActivity(), searchParams);

                // default_quote_type 0 defers to last_access_quote (1 opens page 84, anything else
                // page 0). Type 1 always opens 84 and type 2 page 0; any other value opens
                // nothing.
                switch (searchParams.getIntExtra("default_quote_type", 2)) {
                    case 0:
                        if (searchParams.getIntExtra("last_access_quote", 2) == 1) {
                            activity.openPage(84);
                        } else {
                            activity.openPage(0);
                        }
                        break;
                    case 1: {
                        activity.openPage(84);
                        break;
                    }
                    case 2: {
                        activity.openPage(0);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The streamer is only stopped here, not destroyed; loadBinaryData and onDestroyView
        // destroy it.
        if (quoteStreamer != null && quoteStreamer.isRunning()) {
            quoteStreamer.stop();
        }
        super.stopAutoRefresh();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts the 248, 136, 300 chain for lastQuoteCode. sendTypeRequest sets
        // refreshPending, so the 136 response reached this way still fetches headlines although
        // hasResumed is now true.
        PairedFlagIntent intent = createRequest(1);
        intent.putExtra("code", lastQuoteCode);
        ((MainActivity) getActivity()).sendRequest(intent, this);

        // Logged-in users with full access get timed auto-refresh at the session's
        // polling_interval, default 15000, and pull-to-refresh is turned off. Other users get
        // pull-to-refresh and no timer.
        if (((MainActivity) getActivity()).isLoggedIn()
                && ((MainActivity) getActivity()).hasFullAccess()) {
            hasResumed = true;
            ((BounceListView) listView).setBouceRefreshHeaderVisibility(View.INVISIBLE);
            ((BounceListView) listView).setOnRefreshListener(null);
            super.setRefreshInterval(((MainActivity) getActivity()).getUserSession()
                    .getIntExtra("polling_interval", 15000));
            super.startAutoRefresh();
        } else {
            hasResumed = true;
            ((BounceListView) listView).setBouceRefreshHeaderVisibility(View.VISIBLE);
            ((BounceListView) listView).setOnRefreshListener(this);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onDataSelected(Object code) {
        // Does nothing until loadBinaryData has created a streamer; otherwise it expects a
        // MarketStatusIntent and loads that stock's code into the streamer.
        if (quoteStreamer == null) {
            return;
        }
        quoteStreamer.loadCodesByIndex(((MarketStatusIntent) code).getIntExtra("code", 0));
    }
}
