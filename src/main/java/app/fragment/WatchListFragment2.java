/*
 * Shows a US watch list as a sectioned, sortable stock list and lets the user reorder or delete
 * its codes. onResume, reload events and edit completion all go through applySortSelection, which
 * sets the row display mode and header labels and then asks for the symbol list (high part 108).
 * onResponse turns that answer into a quote request (high part 400) for codes whose market_id is
 * neither -1 nor -999. The first quote answer merges quotes, symbols and placeholders into
 * mUnsortedItems in watch-code order and copies them into mStockItems for display. Header taps
 * sort mStockItems in place and store a sort mode in mParams, with mode 0 restoring the watch-code
 * order from mUnsortedItems. In edit mode the TouchInterceptor list changes mWatchCodes and
 * mUnsortedItems by index in step; snapshots are restored on cancel or pause, and in mIsReadOnly
 * mode a handler re-requests quotes for the visible rows every 3 seconds until onPause.
 */
package app.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import app.adapter.EditListAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.SectionedListAdapter2;
import app.adapter.StockListAdapter;
import app.config.DateFormats;
import app.data.MenuItem;
import app.data.SearchHistoryIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import app.sort.ExtraComparator;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.mwinner.view.TouchInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WatchListFragment2 extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TouchInterceptor.DropListener, AdapterView.OnItemLongClickListener {

    /**
     * Popup modes held in mPopupMode. Event 10 sets mode 1, so a popup click then writes
     * mSortIndexes2 and re-applies the display mode. Mode 2 writes only the second slot of
     * mSortIndexes1. POPUP_PRIMARY stores nothing and only wraps the clicked position.
     */
    private static final int POPUP_MODE_SORT = 1;
    private static final int POPUP_MODE_DATATYPE_2 = 2;
    private static final int POPUP_PRIMARY = 6;

    /**
     * Page id taken from the first entry of page_stack in onPreCreateView. Only page 112 gets a
     * sort-index key from getSortExtraKeys. Pages 12 and 80 change how sorting and id mapping
     * behave.
     */
    private int mPage;
    private SearchHistoryIntent mParams;

    /**
     * Popup selections as read from mParams. Only the first entry of mSortIndexes2 picks the data
     * type, which applySortSelection maps through mSortingDataTypes. A sort popup click overwrites
     * every entry with the clicked position.
     */
    private int[] mSortIndexes1;
    private int[] mSortIndexes2;

    private BounceListView mListView;
    private TouchInterceptor mTouchListView;
    private EditListAdapter mEditListAdapter;
    private SectionedListAdapter2<MarketStatusIntent, Object> mListAdapter;
    private PopupListAdapter popupAdapter;
    /**
     * mStockItems holds the rows the list shows, possibly sorted. mUnsortedItems holds the same rows
     * in watch-code order. It is the baseline restored when a sort is cleared, and it also backs
     * the edit list.
     */
    private List<MarketStatusIntent> mStockItems;
    /**
     * mWatchCodes is the user's code order and must stay index-aligned with mUnsortedItems while
     * editing.
     */
    private ArrayList<String> mWatchCodes;
    /**
     * Items from the symbol-list response (high part 108). The first quote merge marks entries
     * that got no quote with market_id -1. Both quote-request builders skip entries marked -1 or
     * -999.
     */
    private ArrayList<MarketStatusIntent> mStockCodes;

    /**
     * mEditBackupItems and mEditBackupCodes are snapshots taken when editing starts and restored on
     * cancel or pause.
     */
    private ArrayList<MarketStatusIntent> mEditBackupItems;
    private ArrayList<String> mEditBackupCodes;
    private ArrayList<MarketStatusIntent> mUnsortedItems;

    private ArrayList<String> mPopupItems;
    /**
     * One comparator shared by every sort. The sortComparator method sets its key and direction,
     * and they stay set, so the first-load sort in onResponse uses whatever key was set last.
     */
    private ExtraComparator sortComparator;

    private View sortCodeView;
    private View tvLowHigh;
    private View tvPremium;
    private TextView changeHeader;
    private TextView pctChangeHeader;
    private TextView dataField1;
    private TextView dataField2;
    private View mStockHeaderView;

    /**
     * Which popup the next PopupListAdapter click belongs to. onItemClick compares it against the
     * POPUP_ constants, and mapSortIndexesToIds compares it against 0.
     */
    private int mPopupMode;

    private ListView mPopupListView;

    private View mPopupView;
    private RelativeLayout mTutorial;
    private ImageView ivTutorial;
    private Button btnCloseTutorial;
    private CheckBox checkboxNoLongerShow;

    /**
     * Row index read from the delete button's tag in onClick. Event 513 (confirm delete) removes
     * this index from mWatchCodes and mUnsortedItems together.
     */
    private int mRemovePosition;
    private CharSequence[] mSortingOptionList;
    private int[] mSortingDataTypes;
    private List<MenuItem> menuItemList;

    private boolean mUpdateFlag = false;
    private boolean mIsReadOnly = false;

    /**
     * Set on the first quote load when mIsReadOnly is set, and cleared in onPause. While it is
     * true, quote responses only refresh existing rows. Polling therefore neither rebuilds
     * mUnsortedItems nor adds another section.
     */
    private boolean runOnlyOnce = false;

    /**
     * Half-open range [concatStartIndex, concatEndIndex) of mStockItems whose codes
     * requestStreamingQuotes sends. The list's scroll listener keeps both values up to date.
     */
    private int concatStartIndex = 0;
    private int concatEndIndex = 0;

    /**
     * Handler used only for the poll loop. onPause removes pollRunnable from it, so no further
     * request is posted once the fragment has paused.
     */
    private Handler pollHandler = new Handler();
    // polls streaming quotes for the visible rows every 3 seconds
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            requestStreamingQuotes();
            // The runnable re-posts itself, so the loop keeps running until onPause removes the
            // callback. It is first posted by the first quote load.
            pollHandler.postDelayed(pollRunnable, 3000L);
        }
    };

    @Override
    protected void loadBinaryData() {
    }

    @Override
    public int getDefaultOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    /**
     * Dispatches on the high part of the request carried in the response. 108 (symbol list) chains
     * to a quote request, and 400 (quotes) builds or refreshes the rows. The loading dialog shown
     * by requestSymbolList is hidden first, whatever the outcome.
     */
    @Override
    public void onResponse(Response response) {
        ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

        PairedFlagIntent request = response.getParcelableExtra("request");
        int status = response.getIntExtra("status", 5);

        if (status != 0) {
            mListAdapter.clearAll();
            mUnsortedItems.clear();
            mListAdapter.notifyDataSetChanged();
            mListView.setRefreshing(false);
            return;
        }
        super.onResponse(response);
        ResponseHeader header = response.getParcelableExtra("header");

        switch (request.getHighPart()) {
            // watch list symbols
            case 108: {
                // The whole symbol list replaces mStockCodes. Only codes whose market_id is
                // neither -1 nor -999 are asked for quotes. quality 0 is requested when
                // mIsReadOnly is set, otherwise 2. The request carried back in the 400 response
                // holds this value, and it picks the section label.
                ArrayList<MarketStatusIntent> stockList = response.getParcelableArrayListExtra("body");
                mStockCodes.clear();
                mStockCodes.addAll(stockList);
                PairedFlagIntent request2 = createRequest(13);
                if (mIsReadOnly) {
                    request2.putExtra("quality", 0);
                } else {
                    request2.putExtra("quality", 2);
                }
                ArrayList<String> codeList = new ArrayList<>();
                for (MarketStatusIntent watchListItem : mStockCodes) {
                    if (watchListItem.getIntExtra("market_id", 0) != -1
                            && watchListItem.getIntExtra("market_id", 0) != -999) {
                        codeList.add(watchListItem.getStringExtra("code"));
                    }
                }
                request2.putExtra("code_list", codeList);
                ((MainActivity) getActivity()).sendRequest(request2, this);
            }
            break;

            // quotes
            case 400: {
                // A quote response without a body is ignored: the method returns before notifying
                // the adapter and leaves the rows as they were.
                ArrayList<MarketStatusIntent> stockList = response.getParcelableArrayListExtra("body");
                if (stockList == null) {
                    return;
                }
                // First load builds the rows from scratch. Example: watch codes [A, B, C], symbols
                // A and B with market 7, quotes only for A. A matches its quote. B gets market_id
                // -1 and its symbol item is appended. C, absent from both, gets a -999
                // placeholder. mUnsortedItems becomes [A quote, B symbol, C placeholder].
                if (!runOnlyOnce) {
                    mListAdapter.clearAll();
                    mUnsortedItems.clear();
                    for (int m = 0; m < mStockCodes.size(); m++) {
                        boolean newStock = false;
                        String stockCode = mStockCodes.get(m).getStringExtra("code");

                        // A symbol already marked -1 stands in for its own quote: it replaces a
                        // matching quote in stockList or is appended. Codes are compared ignoring
                        // case, and the code written back is the item's own value.
                        int marketId = mStockCodes.get(m).getIntExtra("market_id", 0);
                        if (marketId == -1) {
                            for (int i = 0; i < stockList.size(); i++) {
                                if (stockList.get(i).getStringExtra("code").equalsIgnoreCase(stockCode)) {
                                    newStock = true;
                                    mStockCodes.get(m).putExtra("code", stockCode);
                                    stockList.set(i, mStockCodes.get(m));
                                    break;
                                } else {
                                    newStock = false;
                                }
                            }
                            if (!newStock) {
                                mStockCodes.get(m).putExtra("code", stockCode);
                                stockList.add(mStockCodes.get(m));
                            }
                        } else {
                            // Any other symbol keeps the matching quote when there is one. Without
                            // a match it is marked market_id -1 and appended, which also keeps it
                            // out of later streaming requests.
                            for (int i = 0; i < stockList.size(); i++) {
                                if (stockList.get(i).getStringExtra("code").equalsIgnoreCase(stockCode)) {
                                    newStock = true;
                                    break;
                                } else {
                                    newStock = false;
                                }
                            }
                            if (!newStock) {
                                mStockCodes.get(m).putExtra("market_id", -1);
                                mStockCodes.get(m).putExtra("code", stockCode);
                                stockList.add(mStockCodes.get(m));
                            }
                        }
                    }
                    // placeholders for codes without a quote
                    for (int j = 0; j < mWatchCodes.size(); j++) {
                        // Each watch code matched by neither a quote nor a symbol gets a
                        // placeholder with market_id -999 and an empty description, inserted at
                        // the code's own index j. Click and long-click handlers ignore rows with
                        // this id.
                        boolean newStock = false;
                        for (int i = 0; i < stockList.size(); i++) {
                            if (stockList.get(i).getStringExtra("code").equalsIgnoreCase(mWatchCodes.get(j))) {
                                newStock = true;
                                break;
                            } else {
                                newStock = false;
                            }
                        }
                        if (!newStock) {
                            MarketStatusIntent update = new MarketStatusIntent();
                            update.putExtra("stock_code_type", 1);
                            update.putExtra("market_id", -999);
                            update.putExtra("code", mWatchCodes.get(j));
                            update.putExtra("desp", "");
                            stockList.add(j, update);
                        }
                    }

                    // keep the order of the watch codes
                    for (int k = 0; k < mWatchCodes.size(); k++) {
                        // Rows are pulled in mWatchCodes order, matching codes ignoring case.
                        // Every row with a matching code is added, so two rows in stockList with
                        // the same code both appear.
                        String code = mWatchCodes.get(k);
                        for (MarketStatusIntent watchListItem : stockList) {
                            if (code.equalsIgnoreCase(watchListItem.getStringExtra("code"))) {
                                mUnsortedItems.add(watchListItem);
                            }
                        }
                    }
                    // When a sort mode is stored, stockList is sorted with the comparator's
                    // current key, taken as one slice of its full size.
                    if (mParams.getIntExtra(getSortModeExtraKey(), 0) != 0) {
                        int size = stockList.size();
                        ArrayList<MarketStatusIntent> sortedList = new ArrayList<>(stockList.subList(0, size));
                        Collections.sort(sortedList, sortComparator);

                        ArrayList<MarketStatusIntent> sortedList2 = null;
                        if (size < stockList.size()) {
                            sortedList2 = new ArrayList<>(stockList.subList(size, stockList.size()));
                            Collections.sort(sortedList2, sortComparator);
                        }
                        stockList.clear();
                        stockList.addAll(sortedList);
                        if (sortedList2 != null) {
                            stockList.addAll(sortedList2);
                        }
                    }

                    // The displayed rows are taken from mUnsortedItems, so a fresh load shows them
                    // in watch-code order.
                    mStockItems.addAll(mUnsortedItems);

                    // Stops the pull-to-refresh spinner. A last_update of 0 or an absent one
                    // leaves the time text empty, so the delayed label then ends with ";" followed
                    // by " EST".
                    mListView.setRefreshing(false);
                    String updateText = "";
                    long lastUpdate = header.getLongExtra("last_update", 0L);
                    if (lastUpdate != 0L) {
                        Date date = new Date(lastUpdate);
                        updateText = DateFormats.dateTimeFormat.format(date);
                    }

                    // The section header text depends on the quality the request asked for. 0
                    // gives the streaming label, and 2 gives the delayed label with source and
                    // time. Any other value adds no section.
                    switch (request.getIntExtra("quality", -1)) {
                        case 0: {
                            mListAdapter.addSection(0, getString(R.string.cms_quote_streaming_us));
                        }
                        break;

                        case 2: {
                            mListAdapter.addSection(0, getString(R.string.delay_15_mins) + getString(R.string.cms_us_quote_source_from_nasdaq_basic) + ";" + updateText + " EST");
                        }
                        break;
                    }

                    // Polling starts only in mIsReadOnly mode. Setting runOnlyOnce here means the
                    // runnable is posted once per resume. Without mIsReadOnly, every quote
                    // response takes the rebuild path.
                    if (mIsReadOnly && !runOnlyOnce) {
                        runOnlyOnce = true;
                        pollHandler.postDelayed(pollRunnable, 3000L);
                    }
                } else {
                    // refresh quotation case
                    for (int i = 0; i < mStockItems.size(); i++) {
                        String stockCode = mStockItems.get(i).getStringExtra("code");
                        for (MarketStatusIntent stockItem : stockList) {
                            if (stockCode.equalsIgnoreCase(stockItem.getStringExtra("code"))) {
                                mStockItems.set(i, stockItem);
                                break;
                            }
                        }
                    }
                }
            }
            break;
        }
        // Reached after either case, and also for any other high part.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the data lists and adapters. mWatchCodes is a copy of latest_search_us, so edits stay
     * local until event 21 writes them back on page 112. initSortingOptions must run before
     * refreshSortHeaders, which reads mSortingDataTypes. The row adapter is wrapped by
     * SectionedListAdapter2 and reached later through getAdapterFor(0).
     */
    @Override
    protected void initViews(View root) {
        sortComparator = new ExtraComparator();
        mStockItems = new ArrayList<>();
        mWatchCodes = new ArrayList<>(mParams.getStringArrayListExtra("latest_search_us"));
        mStockCodes = new ArrayList<>();

        mUnsortedItems = new ArrayList<>();
        // The edit adapter and mUnsortedItems share one list, so reorders and deletes show at once.
        mEditListAdapter = new EditListAdapter(getActivity(), mUnsortedItems, this);

        menuItemList = new ArrayList<>();
        StockListAdapter adapter = new StockListAdapter(getActivity(), mStockItems);
        adapter.setBidAskVisible(mIsReadOnly);
        adapter.setHideBidAsk(true);
        adapter.setShowDelay(true);
        mListAdapter = new SectionedListAdapter2<>(getActivity(), adapter, R.layout.list_item_header);

        initSortingOptions();

        refreshSortHeaders();
    }

    /**
     * While the edit list is showing (mListView hidden), Back cancels the edit and is consumed.
     * Otherwise the key goes to the base handling.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mListView.isShown()) {
                cancelEdit();
                return true;
            }
        }
        return super.onKeyEvent(keyCode, event);
    }

    /**
     * Reads mParams, the page id and mIsReadOnly from the activity. initViews, createRequest and
     * the sort-key helpers all depend on these values. page_stack must hold at least one entry.
     */
    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        mParams = ((MainActivity) getActivity()).getAppSettings();
        ArrayList<Integer> pageStack = mParams.getIntegerArrayListExtra("page_stack");
        mPage = pageStack.get(0);

        mIsReadOnly = ((MainActivity) getActivity()).hasFullAccess();
    }

    /**
     * Finds both lists: mListView for display and mTouchListView for editing, only one of which is
     * visible at a time. The stock header is inflated against mListView without attaching it. That
     * gives it layout params, which bindListeners needs to set its height before adding it as a
     * list header.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_watchlist, container, false);
        mListView = (BounceListView) root.findViewById(R.id.bounce_list_view);
        mTouchListView = (TouchInterceptor) root.findViewById(R.id.touch_interceptor_list_view);

        mPopupView = inflater.inflate(R.layout.popup_content_watchlist_list_view, null, false);
        mPopupListView = (ListView) mPopupView.findViewById(R.id.list_view);

        mTutorial = (RelativeLayout) root.findViewById(R.id.layout_cms_watch_list_tut);
        ivTutorial = (ImageView) root.findViewById(R.id.image_view_cms_watch_list_tut);
        btnCloseTutorial = (Button) root.findViewById(R.id.button_cms_watch_list_close);

        checkboxNoLongerShow = (CheckBox) root.findViewById(R.id.check_box_no_longer_show);

        mStockHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_watchlist_header, mListView, false);

        sortCodeView = mStockHeaderView.findViewById(R.id.text_view_sort_code);
        tvLowHigh = (TextView) mStockHeaderView.findViewById(R.id.text_view_header_low_high);
        tvPremium = (TextView) mStockHeaderView.findViewById(R.id.text_view_header_premium);
        changeHeader = (TextView) mStockHeaderView.findViewById(R.id.text_view_header_change);
        pctChangeHeader = (TextView) mStockHeaderView.findViewById(R.id.text_view_header_pct_change);
        dataField1 = (TextView) mStockHeaderView.findViewById(R.id.text_view_sort_data_field_1);
        dataField2 = (TextView) mStockHeaderView.findViewById(R.id.text_view_sort_data_field_2);

        // Not every header layout has the turn label, so it is hidden only when present.
        if (mStockHeaderView.findViewById(R.id.text_view_turn_label) != null) {
            mStockHeaderView.findViewById(R.id.text_view_turn_label).setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * Handles numbered events from the activity. Ids not listed here go to the base class's
     * onReceiveEvent.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onEventClick(int id, View v) {
        MainActivity mainActivity = (MainActivity) getActivity();
        switch (id) {
            // reload latest search codes
            case 1: {
                // mWatchCodes is refilled from latest_search_us, and the full symbol-then-quote
                // chain is requested again with the current data type.
                mWatchCodes.clear();
                mWatchCodes.addAll(mParams.getStringArrayListExtra("latest_search_us"));
                applySortSelection(mSortIndexes2);
            }
            break;

            // show data type popup
            case 10:
                // Opens the data-type popup in POPUP_MODE_SORT. The entries come from
                // mSortingOptionList and the current choice is mSortIndexes2[0]. With zoom on, a
                // custom popup also receives the change/percent label.
                mPopupMode = 1;
                mPopupItems.clear();
                for (int i = 0; i < mSortingOptionList.length; i++) {
                    CharSequence c = mSortingOptionList[i];
                    mPopupItems.add(c.toString());
                }
                if (mParams.getBooleanExtra("zoom", false)) {
                    mainActivity.showCustomListPopup(v, getString(R.string.popup_window_desp), "", mPopupItems, this, mSortIndexes2[0], true, getString(R.string.data_type_chg_chg_pct));
                } else {
                    mainActivity.showListPopupByResId(v, R.string.popup_window_desp, mPopupItems, this, mSortIndexes2[0]);
                }
                break;

            case 54: {
                // Re-reads the sort indexes and headers and re-applies the stored sort to the
                // current rows, then reloads.
                refreshSortHeaders();
                applySortSelection(mSortIndexes2);
            }
            break;

            // confirm delete
            case 513:
                // Removes the same index from both lists so mWatchCodes and mUnsortedItems stay
                // aligned. Nothing is saved until event 21, and a pause before then restores the
                // backups.
                mWatchCodes.remove(mRemovePosition);
                mUnsortedItems.remove(mRemovePosition);
                mEditListAdapter.notifyDataSetChanged();
                break;

            // edit watch list
            case 20: {
                // Enters edit mode by switching to the edit list and snapshotting both lists.
                // clone() is shallow, so the backups hold the same row objects. Only list
                // membership and order are restored by cancelEdit and onPause.
                mListView.setVisibility(View.GONE);
                mTouchListView.setVisibility(View.VISIBLE);
                mEditListAdapter.notifyDataSetChanged();
                mEditBackupItems = (ArrayList<MarketStatusIntent>) mUnsortedItems.clone();
                mEditBackupCodes = (ArrayList<String>) mWatchCodes.clone();
            }
            break;

            // finish edit
            case 21: {
                // Commits the edit and shows the edited order. The backups are overwritten with
                // the current lists because onPause restores from them whenever they exist;
                // without this, a later pause would undo the edit. Sorting is reset to 0 and
                // saved. On page 112 the codes and a time stamp are saved. The list is then
                // reloaded.
                mListView.setVisibility(View.VISIBLE);
                mTouchListView.setVisibility(View.GONE);
                mListAdapter.clearAll();
                mStockItems.clear();
                mStockItems.addAll(mUnsortedItems);
                mEditBackupItems.clear();
                mEditBackupItems.addAll(mUnsortedItems);
                mEditBackupCodes.clear();
                mEditBackupCodes.addAll(mWatchCodes);
                sortCodeView.setSelected(false);
                dataField1.setSelected(false);
                dataField2.setSelected(false);
                mListAdapter.notifyDataSetChanged();
                mParams.putExtra(getSortModeExtraKey(), 0);
                AppSettingsStore.saveSortingOptions(getActivity(), mParams);
                if (mPage == 112) {
                    mParams.putStringArrayListExtra("latest_search_us", mWatchCodes);
                    mParams.putExtra("us_share_latest_search_last_update_time",
                            DateFormats.dateTimeFormat.format(new Date(Util.currentTimeWithOffset())));
                    AppSettingsStore.saveLatestSearchUs(getActivity(), mParams);
                }
                applySortSelection(mSortIndexes2);
            }
            break;

            default:
                super.onReceiveEvent(id);
                break;
        }
    }

    @Override
    protected void bindListeners(View root) {
        // Picks the tutorial image from the language setting and the orientation. A language value
        // outside 0 to 2 leaves the image unset.
        switch (mParams.getIntExtra("language", 0)) {
            case 0:// en
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ivTutorial.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_en_female);
                } else {
                    ivTutorial.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_en_female);
                }
                break;
            case 1:// sc
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ivTutorial.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_sc_female);
                } else {
                    ivTutorial.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_sc_female);
                }
                break;
            case 2:// tc
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ivTutorial.setBackgroundResource(R.drawable.cms_watch_list_tut_landscape_tc_female);
                } else {
                    ivTutorial.setBackgroundResource(R.drawable.cms_watch_list_tut_portrait_tc_female);
                }
                break;
        }
        // Hides the bid/ask header block when the layout has it. The header is added as
        // non-selectable and before setAdapter, which ListView requires on older platform
        // versions.
        if (mStockHeaderView.findViewById(R.id.layout_bid_ask) != null) {
            mStockHeaderView.findViewById(R.id.layout_bid_ask).setVisibility(View.GONE);
        }
        mListView.addHeaderView(mStockHeaderView, null, false);

        mListView.setAdapter(mListAdapter);
        // Pull-to-refresh is hidden and left unwired when mIsReadOnly is set; in that mode the
        // poll loop requests quotes.
        if (mIsReadOnly) {
            mListView.setBouceRefreshHeaderVisibility(View.INVISIBLE);
        } else {
            mListView.setBouceRefreshHeaderVisibility(View.VISIBLE);
            mListView.setOnRefreshListener(this);
        }
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // Keeps the streaming window in step with scrolling. Example: firstVisibleItem 10 with 8
        // visible rows gives start 7 and end 15. With only 12 rows the end is clipped to 12.
        // firstVisibleItem 2 gives start 0 and end 8.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                if (mStockItems != null) {
                    // stream a few rows above the first visible one as well
                    concatStartIndex = firstVisibleItem;
                    if (firstVisibleItem <= 3) {
                        concatStartIndex = 0;
                    } else {
                        concatStartIndex -= 3;
                    }

                    concatEndIndex = WatchListFragment2.this.concatStartIndex + visibleItemCount;

                    if (WatchListFragment2.this.concatEndIndex > mStockItems.size()) {
                        concatEndIndex = mStockItems.size();
                    }
                }

                Util.logMessage(className, "ListView mStreamingStartIndex = " + concatStartIndex);
                Util.logMessage(className, "ListView mStreamingEndIndex  = " + concatEndIndex);
            }
        });

        btnCloseTutorial.setOnClickListener(this);
        mTutorial.setOnClickListener(this);

        // The edit list reports drag results to drop(). onClick handles button_delete with the row
        // index in tag_key_edit_position.
        mTouchListView.setAdapter(mEditListAdapter);
        mTouchListView.setDropListener(this);

        sortCodeView.setOnClickListener(this);
        // changeHeader and pctChangeHeader are set and checked together, so the layout must have
        // both or neither. The data-field and premium listeners are wired only when dataField1
        // exists.
        if (changeHeader != null) {
            changeHeader.setText(R.string.watchlist_chg);
            pctChangeHeader.setText(R.string.watchlist_chg_pct);
        }
        if (dataField1 != null) {
            dataField1.setOnClickListener(this);
            dataField2.setOnClickListener(this);
            if (changeHeader != null) {
                changeHeader.setOnClickListener(this);
                pctChangeHeader.setOnClickListener(this);
            }
            tvPremium.setOnClickListener(this);
        }

        // The header height comes from a dimension resource. Labels start in display mode 0
        // (change and percent change) until applySortSelection applies the chosen mode.
        int headerHeight = getResources().getDimensionPixelOffset(R.dimen.watch_list_stock_header);
        mStockHeaderView.getLayoutParams().height = headerHeight;
        updateHeaderLabels(0);

        mPopupListView.setAdapter(popupAdapter);
        mPopupListView.setOnItemClickListener(this);
    }

    /**
     * Returns two mParams keys for the sort-index arrays. Slot 0 is never assigned here and stays
     * null. Slot 1 is set only on page 112, with a separate zoom key, so callers that check for
     * null skip loading mSortIndexes2 on other pages.
     */
    private String[] getSortExtraKeys() {
        String[] extras = new String[2];
        if (mParams.getBooleanExtra("zoom", false)) {
            if (mPage == 112) {
                extras[1] = "us_share_data_type_pos_zoom";
            }
        } else {
            if (mPage == 112) {
                extras[1] = "us_share_data_type_pos";
            }
        }
        return extras;
    }

    /**
     * Key for the stored sort mode: 0 none, 1 code, 2 and 3 data fields or premium, 4 change, 5
     * percent change. Zoom keeps its own value.
     */
    private String getSortModeExtraKey() {
        if (mParams.getBooleanExtra("zoom", false)) {
            return "us_share_watch_list_sorting_zoom";
        }
        return "us_share_watch_list_sorting";
    }

    /**
     * Sets the comparator's direction and key, then sorts mStockItems as one slice of its full
     * size. The list is cleared and refilled rather than replaced, because StockListAdapter was
     * built over this list object. sortingType goes to ExtraComparator as given: code sorting uses
     * 3, volume mode (display mode 10) uses 2, and other fields use 1.
     */
    private void sortComparator(boolean ascending, String sortingDataField, int sortingType) {
        Util.logMessage(className, "text_view_sort_code: " + sortingDataField + " dataType: " + sortingType);
        sortComparator.setAscending(ascending);
        sortComparator.setSortKey(sortingDataField, sortingType);
        int count = mStockItems.size();
        ArrayList<MarketStatusIntent> sortedList = new ArrayList<>(mStockItems.subList(0, count));
        Collections.sort(sortedList, sortComparator);

        ArrayList<MarketStatusIntent> sortedList2 = null;
        if (count < mStockItems.size()) {
            sortedList2 = new ArrayList<>(mStockItems.subList(count, mStockItems.size()));
            Collections.sort(sortedList2, sortComparator);
        }
        mStockItems.clear();
        mStockItems.addAll(sortedList);
        if (sortedList2 != null) {
            mStockItems.addAll(sortedList2);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads the sort indexes and sets the header chrome and row layout for zoom or normal mode.
     * It then re-applies the stored sort mode with the matching header selected, and does nothing
     * when the layout has no change header. In zoom mode the action button is hidden only when two
     * or fewer data types exist; initSortingOptions sets three.
     */
    private void refreshSortHeaders() {
        if (changeHeader == null) {
            return;
        }
        String[] keys = getSortExtraKeys();
        if (keys[0] != null) {
            mSortIndexes1 = mParams.getIntArrayExtra(keys[0]);
        }
        if (keys[1] != null) {
            mSortIndexes2 = mParams.getIntArrayExtra(keys[1]);
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mParams.getBooleanExtra("zoom", false)) {
            if (mSortingDataTypes.length <= 2) {
                mainActivity.setRightVisibility(View.GONE);
                mainActivity.setHeaderBackground(ResourceIdSets.headerBackgroundsNoAction[Util.themeIndex]);
            } else {
                mainActivity.setRightVisibility(View.VISIBLE);
                mainActivity.setHeaderBackground(ResourceIdSets.headerBackgrounds[Util.themeIndex]);
            }
            mStockHeaderView.findViewById(R.id.layout_data_column_change).setVisibility(View.VISIBLE);
            mStockHeaderView.findViewById(R.id.layout_data_column_margin_left).setVisibility(View.GONE);
            ((StockListAdapter) mListAdapter.getAdapterFor(0)).setLayout(R.layout.lite_list_item_latest_search_stock_zoom, true);
        } else {
            mainActivity.setRightVisibility(View.VISIBLE);
            mainActivity.setHeaderBackground(ResourceIdSets.headerBackgrounds[Util.themeIndex]);
            mStockHeaderView.findViewById(R.id.layout_data_column_change).setVisibility(View.GONE);
            mStockHeaderView.findViewById(R.id.layout_data_column_margin_left).setVisibility(View.VISIBLE);
            ((StockListAdapter) mListAdapter.getAdapterFor(0)).setLayout(R.layout.lite_list_item_latest_search_stock, false);
        }
        sortCodeView.setSelected(false);
        dataField1.setSelected(false);
        dataField2.setSelected(false);
        tvPremium.setSelected(false);
        int sortingType = mParams.getIntExtra(getSortModeExtraKey(), 0);
        // Modes 2 and 3 pick the field pair by mSortIndexes2[0]. On page 12 with index 2 they sort
        // by premium_pct or nav_hk instead. Example: mode 3 with index 2 on page 112 sorts
        // descending by getSortFieldNames(2)[1], which is yield.
        switch (sortingType) {
            case 0: {
                sortCodeView.setSelected(false);
            }
            break;

            case 1: {
                sortCodeView.setSelected(true);
                sortComparator(true, "code", 3);
            }
            break;

            case 2: {// data type 1
                if (mPage == 12 && mSortIndexes2[0] == 2) {
                    tvPremium.setSelected(true);
                    sortComparator(false, "premium_pct", 1);
                } else {
                    dataField1.setSelected(true);
                    String fields[] = getSortFieldNames(mSortIndexes2[0]);
                    sortComparator(false, fields[0], mSortIndexes2[0] == 10 ? 2 : 1);
                }
            }
            break;

            case 3: {// data type 2
                dataField2.setSelected(true);
                if (mPage == 12 && mSortIndexes2[0] == 2) {
                    sortComparator(false, "nav_hk", 1);
                } else {
                    String fields[] = getSortFieldNames(mSortIndexes2[0]);
                    sortComparator(false, fields[1], mSortIndexes2[0] == 10 ? 2 : 1);
                }
            }
            break;
            case 4: {
                changeHeader.setSelected(true);
                sortComparator(false, "change", 1);
            }
            break;
            case 5: {
                if (pctChangeHeader != null) {
                    pctChangeHeader.setSelected(true);
                }
                sortComparator(false, "pct_change", 1);
            }
            break;
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Header taps cycle the sort mode stored in mParams and sort mStockItems in place, and each
     * sort branch saves the sorting options. A result below zero restores the mUnsortedItems
     * order.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_delete:
                // The edit row's position comes from its view tag. The deletion itself happens in
                // event 513.
                mRemovePosition = (Integer) v.getTag(R.string.tag_key_edit_position);
                Util.showConfirmDialogText(getFragmentManager(),
                        getString(R.string.portfolio_confirm_delete),
                        getString(R.string.ok), getString(R.string.cancel));
                break;

            case R.id.text_view_header_premium: {
                // A second tap while mode 2 is stored clears sorting and restores the watch-code
                // order. Otherwise premium is selected and rows sort by premium_pct descending,
                // storing mode 2, the same value data field 1 uses.
                if (mParams.getIntExtra(getSortModeExtraKey(), 0) == 2) {
                    sortCodeView.setSelected(false);
                    dataField1.setSelected(false);
                    dataField2.setSelected(false);
                    tvPremium.setSelected(false);
                    mParams.putExtra(getSortModeExtraKey(), 0);
                    AppSettingsStore.saveSortingOptions(getActivity(), mParams);
                    mStockItems.clear();
                    mStockItems.addAll(mUnsortedItems);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    sortCodeView.setSelected(false);
                    if (changeHeader != null) {
                        changeHeader.setSelected(false);
                        pctChangeHeader.setSelected(false);
                    }
                    dataField1.setSelected(false);
                    dataField2.setSelected(false);
                    tvPremium.setSelected(true);
                    mParams.putExtra(getSortModeExtraKey(), 2);
                    sortComparator(false, "premium_pct", 1);
                    AppSettingsStore.saveSortingOptions(getActivity(), mParams);
                }
            }
            break;

            case R.id.text_view_header_change: {
                ListAdapter adaptor = mListAdapter.getAdapterFor(0);
                while (adaptor instanceof WrapperListAdapter) {
                    adaptor = ((WrapperListAdapter) adaptor).getWrappedAdapter();
                }

                if (adaptor instanceof StockListAdapter) {
                    ((StockListAdapter) adaptor).getDisplayMode();
                }
                // Cycles change → percent change → none, and the stored value is sortingDataType +
                // 4. Stored modes 0 to 3 give 0 (store 4, sort by change). Mode 4 gives 1 (store
                // 5, sort by pct_change). Mode 5 gives -4 (store 0, restore order). Any other
                // stored mode keeps 0 and stores 4 without changing the header selection.
                int sortingType = mParams.getIntExtra(getSortModeExtraKey(), 0);
                int sortingDataType = 0;
                switch (sortingType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        sortingDataType = 0;
                        sortCodeView.setSelected(false);
                        changeHeader.setSelected(true);
                        pctChangeHeader.setSelected(false);
                        tvPremium.setSelected(false);
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                    }
                    break;

                    case 4: {
                        sortingDataType = 1;
                        sortCodeView.setSelected(false);
                        changeHeader.setSelected(false);
                        pctChangeHeader.setSelected(true);
                        tvPremium.setSelected(false);
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                    }
                    break;
                    case 5: {
                        sortingDataType = -4;
                        sortCodeView.setSelected(false);
                        changeHeader.setSelected(false);
                        pctChangeHeader.setSelected(false);
                        tvPremium.setSelected(false);
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                    }
                    break;
                }
                mParams.putExtra(getSortModeExtraKey(), sortingDataType + 4);
                AppSettingsStore.saveSortingOptions(getActivity(), mParams);
                if (sortingDataType < 0) {
                    mStockItems.clear();
                    mStockItems.addAll(mUnsortedItems);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    String[] fields = {"change", "pct_change"};
                    sortComparator(false, fields[sortingDataType], 1);
                }
            }
            break;

            case R.id.text_view_header_pct_change: {
                ListAdapter adaptor = mListAdapter.getAdapterFor(0);
                while (adaptor instanceof WrapperListAdapter) {
                    adaptor = ((WrapperListAdapter) adaptor).getWrappedAdapter();
                }

                if (adaptor instanceof StockListAdapter) {
                    ((StockListAdapter) adaptor).getDisplayMode();
                }
                // Same cycle as the change header, so tapping either header advances one shared
                // state. From no sort, the first tap sorts by change and selects changeHeader, not
                // the percent header.
                int sortingType = mParams.getIntExtra(getSortModeExtraKey(), 0);
                int sortingDataType = 0;
                switch (sortingType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        sortingDataType = 0;
                        sortCodeView.setSelected(false);
                        changeHeader.setSelected(true);
                        pctChangeHeader.setSelected(false);
                        tvPremium.setSelected(false);
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                    }
                    break;

                    case 4: {
                        sortingDataType = 1;
                        sortCodeView.setSelected(false);
                        changeHeader.setSelected(false);
                        pctChangeHeader.setSelected(true);
                        tvPremium.setSelected(false);
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                    }
                    break;

                    case 5: {
                        sortingDataType = -4;
                        sortCodeView.setSelected(false);
                        changeHeader.setSelected(false);
                        pctChangeHeader.setSelected(false);
                        tvPremium.setSelected(false);
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                    }
                    break;
                }
                mParams.putExtra(getSortModeExtraKey(), sortingDataType + 4);
                AppSettingsStore.saveSortingOptions(getActivity(), mParams);
                if (sortingDataType < 0) {
                    mStockItems.clear();
                    mStockItems.addAll(mUnsortedItems);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    String[] fields = {"change", "pct_change"};
                    sortComparator(false, fields[sortingDataType], 1);
                }
            }
            break;

            case R.id.text_view_sort_data_field_1:
            case R.id.text_view_sort_data_field_2: {
                // displayMode stays -1 when no StockListAdapter is found under the wrappers.
                // getSortFieldNames then returns null, and the mode is stored without sorting.
                ListAdapter adaptor = mListAdapter.getAdapterFor(0);
                while (adaptor instanceof WrapperListAdapter) {
                    adaptor = ((WrapperListAdapter) adaptor).getWrappedAdapter();
                }
                int displayMode = -1;
                if (adaptor instanceof StockListAdapter) {
                    StockListAdapter stockListAdapter = (StockListAdapter) adaptor;
                    displayMode = stockListAdapter.getDisplayMode();
                }
                int sortingType = mParams.getIntExtra(getSortModeExtraKey(), 0);
                // Starts at -2 so that paths choosing no field store mode 0 (-2 + 2) and restore
                // the watch-code order. Example in PE/yield mode (2): none → pe (store 2) → yield
                // (store 3) → none (store 0). In mode 3 field 1 is hidden, so the first tap goes
                // straight to the second field. In mode 10 the second tap clears sorting.
                int sortingDataType = -2;
                // whether the second data field becomes the sort field
                boolean selectSecondField = false;
                switch (sortingType) {
                    case 0:
                    case 1: {
                        if (displayMode != 3) {
                            sortingDataType = 0;
                            sortCodeView.setSelected(false);
                            if (changeHeader != null) {
                                changeHeader.setSelected(false);
                                pctChangeHeader.setSelected(false);
                            }
                            tvPremium.setSelected(false);
                            dataField1.setSelected(true);
                            dataField2.setSelected(false);
                        } else {
                            selectSecondField = true;
                        }
                    }
                    break;
                    case 2: {
                        selectSecondField = true;
                    }
                    break;

                    case 3: {
                        sortCodeView.setSelected(false);
                        if (changeHeader != null) {
                            changeHeader.setSelected(false);
                            pctChangeHeader.setSelected(false);
                        }
                        tvPremium.setSelected(false);
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                    }
                    break;

                    case 4:
                    case 5: {
                        if (displayMode != 3) {
                            sortingDataType = 0;
                            sortCodeView.setSelected(false);
                            if (changeHeader != null) {
                                changeHeader.setSelected(false);
                                pctChangeHeader.setSelected(false);
                            }
                            tvPremium.setSelected(false);
                            dataField1.setSelected(true);
                            dataField2.setSelected(false);
                        } else {
                            selectSecondField = true;
                        }
                    }
                    break;

                    default:
                        sortingDataType = 0;
                        break;
                }
                if (selectSecondField) {
                    sortCodeView.setSelected(false);
                    if (changeHeader != null) {
                        changeHeader.setSelected(false);
                        pctChangeHeader.setSelected(false);
                    }
                    tvPremium.setSelected(false);
                    if (displayMode == 10) {
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                    } else {
                        dataField1.setSelected(false);
                        dataField2.setSelected(true);
                        sortingDataType = 1;
                    }
                }
                mParams.putExtra(getSortModeExtraKey(), sortingDataType + 2);
                AppSettingsStore.saveSortingOptions(getActivity(), mParams);
                if (sortingDataType < 0) {
                    mStockItems.clear();
                    mStockItems.addAll(mUnsortedItems);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    String[] fields = getSortFieldNames(displayMode);
                    if (fields != null) {
                        // Rows sort descending, with comparator type 2 in volume mode (10) and
                        // type 1 otherwise.
                        sortComparator(false, fields[sortingDataType], displayMode == 10 ? 2 : 1);
                    }
                }
            }
            break;

            // Toggles code sorting by the view's own selected state. If selected, it clears to
            // mode 0 and restores the order. If not, it deselects the other headers and sorts by
            // code ascending with type 3. The selection flips afterwards in both cases, and the
            // settings are saved.
            case R.id.text_view_sort_code: {
                if (sortCodeView.isSelected()) {
                    mStockItems.clear();
                    mStockItems.addAll(mUnsortedItems);
                    mParams.putExtra(getSortModeExtraKey(), 0);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    if (dataField1 != null) {
                        dataField1.setSelected(false);
                        dataField2.setSelected(false);
                        tvPremium.setSelected(false);
                    }
                    if (changeHeader != null) {
                        changeHeader.setSelected(false);
                        pctChangeHeader.setSelected(false);
                    }
                    mParams.putExtra(getSortModeExtraKey(), 1);
                    this.sortComparator(true, "code", 3);
                }
                sortCodeView.setSelected(!sortCodeView.isSelected());
                AppSettingsStore.saveSortingOptions(getActivity(), mParams);
            }
            break;

            // The finished flag is set only when the checkbox is checked, but the settings are
            // saved either way. onResume shows the tutorial again unless the flag is set.
            case R.id.button_cms_watch_list_close:
                mTutorial.setVisibility(View.GONE);
                if (checkboxNoLongerShow.isChecked()) {
                    mParams.putExtra("finish_watch_list_tutorial", true);
                }
                AppSettingsStore.saveFinishWatchListTutorial(getContext(), mParams);
                break;

            default:
                break;
        }
    }

    /**
     * Maps the first sort index through mSortingDataTypes (0 → 0, 1 → 10 volume, 2 → 2 PE/yield),
     * sets that as the row display mode and header labels, then reloads through the symbol list.
     * Wrappers are unwrapped until the StockListAdapter is reached. Null indexes, as on pages
     * without a sort key, skip the whole reload.
     */
    private void applySortSelection(int... sortIndexes) {
        if (sortIndexes == null) {
            return;
        }
        ListAdapter adaptor = mListAdapter.getAdapterFor(0);
        while (adaptor instanceof WrapperListAdapter) {
            adaptor = ((WrapperListAdapter) adaptor).getWrappedAdapter();
        }

        if (adaptor instanceof StockListAdapter) {
            StockListAdapter stockListAdapter = (StockListAdapter) adaptor;
            stockListAdapter.setDisplayMode(mSortingDataTypes[sortIndexes[0]]);
        }
        updateHeaderLabels(mSortingDataTypes[sortIndexes[0]]);
        requestSymbolList(mWatchCodes);
    }

    /**
     * Starts the two-step load: this 108 request carries the codes, and its response triggers the
     * quote request. The loading dialog shown here is hidden at the top of onResponse.
     */
    private void requestSymbolList(ArrayList<String> codes) {
        PairedFlagIntent request = createRequest(14);
        request.putExtra("symbol_list_us", codes);
        ((MainActivity) getActivity()).sendRequest(request, this);
        ((MainActivity) getActivity()).showLoadingDialogOnUiThread();
        onRequestPrepared(request);
    }

    /**
     * Builds requests by number. 14 gives the symbol-list request (high part 108, page_size 60,
     * page_no 1). 13 gives the quote request (high part 400). Any other number returns null.
     * onResponse switches on the high part set here.
     */
    @Override
    protected PairedFlagIntent createRequest(int page) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);

        switch (page) {
            case 14: {
                request.setHighPart(108);
                request.putExtra("language", mParams.getIntExtra("language", 0));
                request.putExtra("category_id", "4");
                request.putExtra("page_size", 60);
                request.putExtra("page_no", 1);
                request.putExtra("market_id", 7);
                return request;
            }
            case 13: {
                request.setHighPart(400);
                request.putExtra("language", mParams.getIntExtra("language", 0));
                return request;
            }
        }
        return null;
    }

    @Override
    public void drop(int from, int to) {
        // Both lists move the same index so they stay aligned. The edit adapter reads mUnsortedItems
        // directly.
        String pt = mWatchCodes.remove(from);
        mWatchCodes.add(to, pt);
        mUnsortedItems.add(to, mUnsortedItems.remove(from));
        mEditListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPrepared(PairedFlagIntent request) {
    }

    /**
     * Restores the header controls and the edit snapshots, then switches back to the display list.
     * It reads the backups taken by event 20, so edit mode must have started. mStockItems is not
     * touched, since edits only changed mUnsortedItems and mWatchCodes.
     */
    public void cancelEdit() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setLeftVisibility(View.VISIBLE);
        mainActivity.setRightVisibility(View.VISIBLE);
        mainActivity.setShortcutVisibility(View.GONE);
        mainActivity.setLayoutTitleVisibility(View.VISIBLE);
        mUnsortedItems.clear();
        mUnsortedItems.addAll(mEditBackupItems);
        mWatchCodes.clear();
        mWatchCodes.addAll(mEditBackupCodes);
        mListView.setVisibility(View.VISIBLE);
        mTouchListView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The popup labels and display modes are parallel arrays: option i shows as
     * mSortingOptionList[i] and applies mode mSortingDataTypes[i]. The popup adapter wraps
     * mPopupItems, which event 10 refills in place.
     */
    public void initSortingOptions() {
        mSortingDataTypes = new int[]{0, 10, 2};
        mSortingOptionList = new String[]{
                getString(R.string.data_type_chg_chg_pct),
                getString(R.string.data_type_volume),
                getString(R.string.data_type_pe_yield),
        };

        mPopupItems = new ArrayList<>();
        popupAdapter = new PopupListAdapter(getActivity(), mPopupItems);
    }

    /**
     * Sets header labels and text sizes for a display mode; unknown modes leave them unchanged.
     * Sizes are in pixels from one dimension, some scaled and truncated. For example, a 30 px base
     * gives 25 px at 0.85 and 20 px at 0.68.
     */
    private void updateHeaderLabels(int displayMode) {
        if (tvPremium == null) {
            return;
        }
        switch (displayMode) {
            case 0: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_chg);
                dataField2.setText(R.string.watchlist_chg_pct);
                // Field 2 uses getDimensionPixelOffset, which truncates to whole pixels, while
                // field 1 keeps the fractional getDimension value.
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.stock_item_secondary_text_size));
            }
            break;

            case 1: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_vol);
                dataField2.setText(R.string.watchlist_turn);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
            }
            break;

            case 2: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_pe);
                dataField2.setText(R.string.watchlist_yield);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.stock_item_secondary_text_size));
            }
            break;
            case 3: {
                // Mode 3 hides the low/high and first data columns and shows premium, with NAV in
                // the second column. This matches the data-field tap going straight to the second
                // field.
                tvLowHigh.setVisibility(View.GONE);
                tvPremium.setVisibility(View.VISIBLE);
                dataField1.setVisibility(View.GONE);
                dataField2.setText(R.string.watchlist_nav);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
            }
            break;

            case 4: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_mark_cap);
                dataField2.setText(R.string.watchlist_10_day_chg);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.8));
            }
            break;

            case 5: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_1_mon_chg);
                dataField2.setText(R.string.watchlist_2_mon_chg);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.68));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.68));
            }
            break;
            case 10: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_vol);
                // Volume mode has a single column. dataField2 is made invisible so it keeps its
                // space.
                dataField2.setVisibility(View.INVISIBLE);
            }
            break;

            case 6: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_today_hi);
                dataField2.setText(R.string.watchlist_52w_hi);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
            }
            break;
            case 7: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_today_hi);
                dataField2.setText(R.string.watchlist_pct_52w_today_hi);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_small_text_size));
            }
            break;

            case 8: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_today_lo);
                dataField2.setText(R.string.watchlist_52w_lo);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));
            }
            break;
            case 9: {
                tvLowHigh.setVisibility(View.VISIBLE);
                tvPremium.setVisibility(View.GONE);
                dataField1.setVisibility(View.VISIBLE);
                dataField1.setText(R.string.watchlist_today_lo);
                dataField2.setText(R.string.watchlist_pct_52w_today_lo);
                dataField1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_secondary_text_size));
                dataField2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.stock_item_small_text_size));
            }
            break;
        }
    }

    /**
     * Converts popup positions to ids for storage. Page 80 and non-zero popup modes return the
     * array unchanged. In mode 0 each index reads the integer title of menuItemList at that index,
     * and page 12 first subtracts one, so index 0 there becomes -1.
     */
    private int[] mapSortIndexesToIds(int... sortIndexes) {
        if (mPage == 80) {
            return sortIndexes;
        }
        int[] ids;
        int count;
        if (mPopupMode == 0) {
            count = sortIndexes.length;
            ids = new int[count];
            for (int i = 0; i < count; ++i) {
                int index = sortIndexes[i];
                if (mPage == 12) {
                    index--;
                }
                if (index < 0) {
                    ids[i] = -1;
                } else {
                    ids[i] = Integer.parseInt(menuItemList.get(index).getTitle().toString());
                }
            }
        } else {
            ids = sortIndexes;
        }
        return ids;
    }

    /**
     * Field-key pair per display mode: index 0 for data field 1 and index 1 for data field 2. Mode
     * 10 maps both to volume. Unknown modes return null.
     */
    private String[] getSortFieldNames(int displayMode) {
        String[] fields;
        switch (displayMode) {
            case 0:
                fields = new String[]{"change", "pct_change"};
                break;
            case 1:
                fields = new String[]{"volume", "turnover"};
                break;
            case 2:
                fields = new String[]{"pe", "yield"};
                break;
            case 3:
                fields = new String[]{"premium_pct", "nav_hk"};
                break;
            case 4:
                fields = new String[]{"market_cap", "10_day_change"};
                break;
            case 5:
                fields = new String[]{"1_month_change", "2_month_change"};
                break;
            case 6:
                fields = new String[]{"high", "52_week_high"};
                break;
            case 7:
                fields = new String[]{"high", "high_pct_chg"};
                break;
            case 8:
                fields = new String[]{"low", "52_week_low"};
                break;
            case 9:
                fields = new String[]{"low", "low_pct_chg"};
                break;

            case 10:
                fields = new String[]{"volume", "volume"};
                break;
            default:
                fields = null;
                break;
        }
        return fields;
    }

    /**
     * A long press opens the watch bubble for the row's code, in portrait only. Placeholder rows
     * (-999) are ignored. The item is looked up by the id argument, not by position.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        MarketStatusIntent item = (MarketStatusIntent) mListAdapter.getItem((int) id);
        if (item.getIntExtra("market_id", 0) == -999) {
            return false;
        }
        String code = item.getStringExtra("code");
        Util.showWatchBubble(getActivity(), view, code);
        return true;
    }

    /**
     * A click from a PopupListAdapter handles a popup choice. Any other click opens the stock page
     * (15) for the tapped row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (parent.getAdapter() instanceof PopupListAdapter) {
            int[] selected;
            if (mPopupMode != POPUP_PRIMARY) {
                mainActivity.dismissPopup();
                // selected is the same array as mSortIndexes2 or mSortIndexes1, so writing it
                // changes the field too. Example: choosing position 1 in the sort popup sets every
                // slot of mSortIndexes2 to 1 and stores it under keys[1]. applySortSelection then
                // shows display mode 10.
                selected = mPopupMode == POPUP_MODE_SORT ? mSortIndexes2 : mSortIndexes1;
                if (mPopupMode == POPUP_MODE_DATATYPE_2) {
                    selected[1] = position;
                } else {
                    for (int i = 0; i < selected.length; ++i) {
                        selected[i] = position;
                    }
                }
                String[] keys = getSortExtraKeys();
                if (mPopupMode == POPUP_MODE_SORT) {
                    mParams.putExtra(keys[1], selected);
                } else {
                    mParams.putExtra(keys[0], mapSortIndexesToIds(selected));
                }
                AppSettingsStore.saveDataTypePositions(getActivity(), mParams);
            } else {
                mainActivity.dismissPopup();
                selected = new int[]{position};
            }
            // A new data type clears sorting, restores the watch-code order and deselects every
            // header before the reload applies the new columns.
            if (mPopupMode == POPUP_MODE_SORT) {
                mStockItems.clear();
                mStockItems.addAll(mUnsortedItems);
                mParams.putExtra(getSortModeExtraKey(), 0);
                mListAdapter.notifyDataSetChanged();
                AppSettingsStore.saveSortingOptions(getActivity(), mParams);
                sortCodeView.setSelected(false);
                if (changeHeader != null) {
                    changeHeader.setSelected(false);
                    pctChangeHeader.setSelected(false);
                }
                dataField1.setSelected(false);
                dataField2.setSelected(false);
                tvPremium.setSelected(false);
                applySortSelection(selected);
            }
        } else {
            // Positions count the list header view, so it is subtracted before asking the
            // sectioned adapter. Placeholders open nothing, and last_access_page records the page
            // opened.
            int index = position - mListView.getHeaderViewsCount();
            if (index >= 0) {
                Object obj = mListAdapter.getItem(index);
                if (obj instanceof MarketStatusIntent) {
                    MarketStatusIntent item = (MarketStatusIntent) obj;
                    if (item.getIntExtra("market_id", 0) == -999) {
                        return;
                    }
                    String code = item.getStringExtra("code");
                    Bundle bundle = new Bundle();
                    bundle.putString("code", code);
                    mainActivity.openPageWithBundle(15, bundle);
                    mParams.putExtra("last_access_page", 15);
                }
            }
        }
    }

    /**
     * Whenever backups exist, pausing resets the codes and rows to them. Mid-edit this discards
     * the edit; after event 21 the backups equal the committed lists. The poll loop is stopped and
     * runOnlyOnce reset, so the next quote load rebuilds the rows and restarts polling.
     */
    @Override
    public void onPause() {
        if (mEditBackupItems != null && mEditBackupCodes != null) {
            mUnsortedItems.clear();
            mUnsortedItems.addAll(mEditBackupItems);
            mWatchCodes.clear();
            mWatchCodes.addAll(mEditBackupCodes);
        }
        if (mIsReadOnly) {
            runOnlyOnce = false;
            pollHandler.removeCallbacks(pollRunnable);
        }
        super.onPause();
    }

    /**
     * Reloads the sort indexes and the tutorial state, then calls applySortSelection, so each
     * resume re-requests the symbol list and quotes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Util.logInfo(className, "onResume: mCurrentPageId=" + mPage + " ;lastPage=" + mParams.getIntExtra("last_access_page", -1));

        String[] keys = getSortExtraKeys();
        if (keys[0] != null) {
            mSortIndexes1 = mParams.getIntArrayExtra(keys[0]);
        }
        if (keys[1] != null) {
            mSortIndexes2 = mParams.getIntArrayExtra(keys[1]);
        }

        if (!mParams.getBooleanExtra("finish_watch_list_tutorial", false)) {
            mTutorial.setVisibility(View.VISIBLE);
        } else {
            mTutorial.setVisibility(View.GONE);
        }
        mUpdateFlag = false;
        applySortSelection(mSortIndexes2);
    }

    // requests streaming quotes for the rows around the visible range
    public void requestStreamingQuotes() {
        // Builds a quality-0 quote request directly rather than through createRequest. A code in
        // the window is sent only when mStockCodes holds it with a market_id other than -1 or
        // -999. The request is sent even when no code qualifies.
        PairedFlagIntent request = new PairedFlagIntent();
        request.setHighPart(400);
        request.putExtra("language", mParams.getIntExtra("language", 0));
        request.putExtra("quality", 0);
        ArrayList<String> codeList = new ArrayList<>();
        // The window must lie within mStockItems. The scroll listener clips the end to the list
        // size at the time of scrolling.
        for (int i = concatStartIndex; i < concatEndIndex; i++) {
            String stockCode = mStockItems.get(i).getStringExtra("code");
            for (MarketStatusIntent watchListItem : mStockCodes) {
                if (watchListItem.getStringExtra("code").equalsIgnoreCase(stockCode)
                        && watchListItem.getIntExtra("market_id", 0) != -1
                        && watchListItem.getIntExtra("market_id", 0) != -999) {
                    codeList.add(stockCode);
                    break;
                }
            }
        }
        request.putStringArrayListExtra("code_list", codeList);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    @Override
    public void reload() {
        super.reload();
    }
}
