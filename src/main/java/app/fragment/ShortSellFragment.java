/*
 * Lists short-selling quotes under a last-update header, lets the user sort them by tapping column
 * headers, and opens a quote page for a tapped stock. onResume sends the quote request. Its
 * response replaces the server-order list, reapplies the saved sort and then sends a second
 * request for the news indicators of the listed codes, whose response marks the matching quotes.
 * Two lists are kept: mOriQuoteList in server order and mQuoteList, the sorted copy the adapter
 * shows; both hold the same item objects, so a mark made through one appears in the other. The
 * chosen sort is stored in the shared settings and saved on every change.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.SectionedListAdapter2;
import app.adapter.QuoteListAdapter;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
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

public class ShortSellFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared app settings; they hold the language, the saved sort choice and the search history
     * that item taps update.
     */
    private SearchHistoryIntent mSettings;
    /**
     * Tappable column headers; each one moves the sort along in onClick and shows its selected
     * state in applySort.
     */
    private View mSortCodeText;
    private View mSortValueText;
    private View mSortTurnText;
    private View mSortPecentText;
    private BounceListView mListView;
    /**
     * The list on screen, refilled from mOriQuoteList and sorted in applySort; the adapter wraps
     * this list object, so it is cleared and refilled but never replaced.
     */
    private ArrayList<MarketStatusIntent> mQuoteList;
    /**
     * Quotes in server order; sort 0 shows this order unchanged.
     */
    private ArrayList<MarketStatusIntent> mOriQuoteList;
    private SectionedListAdapter2<MarketStatusIntent, String> mAdapter;
    private ExtraComparator mSorter;

    public ShortSellFragment() {
        super();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_short_sell, container, false);
        mSortCodeText = view.findViewById(R.id.text_view_sort_code);
        mSortValueText = view.findViewById(R.id.text_view_sort_short_sell_value);
        mSortTurnText = view.findViewById(R.id.text_view_sort_total_turn);
        mSortPecentText = view.findViewById(R.id.text_view_sort_short_sell_pct);
        mListView = (BounceListView) view.findViewById(R.id.bounce_list_view);

        return view;
    }

    @Override
    protected void initViews(View pView) {
        // The lists and adapter are created once and kept across view recreation, while the
        // comparator is rebuilt on every call.
        if (mQuoteList == null) {
            mQuoteList = new ArrayList<MarketStatusIntent>();
            mOriQuoteList = new ArrayList<MarketStatusIntent>();
            QuoteListAdapter _dataAdapter = new QuoteListAdapter(getActivity(), mQuoteList);
            mAdapter = new SectionedListAdapter2<MarketStatusIntent, String>(getActivity(), _dataAdapter);
        }
        mSorter = new ExtraComparator();
    }

    @Override
    protected void onPreCreateView(Bundle pSavedInstanceState) {
        super.onPreCreateView(pSavedInstanceState);
        mSettings = ((MainActivity) getActivity()).getAppSettings();
    }

    @Override
    protected void bindListeners(View pView) {
        mSortCodeText.setOnClickListener(this);
        mSortValueText.setOnClickListener(this);
        mSortTurnText.setOnClickListener(this);
        mSortPecentText.setOnClickListener(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
    }

    @Override
    protected PairedFlagIntent createRequest(int index) {
        // Index 0 is the quote request (parts 188 and 0); the language is set before the switch,
        // but any other index still returns null.
        int key = index;
        PairedFlagIntent request = new PairedFlagIntent();
        request.putExtra("language", mSettings.getIntExtra("language", 0));
        switch (key) {
            case 0:
                request.setParts(188, 0);
                break;

            default:
                return null;
        }
        return request;
    }

    @Override
    public void onRequestPrepared(PairedFlagIntent pRequest) {
        // Only the quote request is tracked, not the news indicator request.
        if (pRequest.getHighPart() == 188) {
            MainActivity act = ((MainActivity) getActivity());
            int lang = act.getAppSettings().getIntExtra("language", 0);
            act.trackPage(act.getTrackingPrefix(act.hasFullAccess(), lang) + "shortsell");
        }
    }

    @Override
    public void onResponse(Response pResponse) {
        super.onResponse(pResponse);

        MainActivity act = (MainActivity) getActivity();
        // The dialog is hidden for every response, including the news indicator response and
        // failures.
        act.hideLoadingDialogOnUiThread();
        // A response without "status" reads as 5, so it counts as a failure: only a pull-to-refresh
        // in progress ends.
        if (pResponse.getIntExtra("status", 5) == 0) {
            int key = ((PairedFlagIntent) pResponse.getParcelableExtra("request")).getHighPart();
            switch (key) {
                // Each indicator is matched to a quote by comparing stock_code with code; the
                // inner loop stops at the first match, and indicators with no matching quote are
                // ignored.
                case 300:
                    // news indicators for the listed stocks
                    ArrayList<HeadlineIntent> _sl = pResponse.getParcelableArrayListExtra("body");
                    for (HeadlineIntent _hi : _sl) {
                        int id = _hi.getIntExtra("stock_code", 0);
                        for (MarketStatusIntent msi : mOriQuoteList) {
                            int sid = msi.getIntExtra("code", 0);
                            if (id == sid) {
                                int news = _hi.getIntExtra("news_indicator", 0);
                                msi.putExtra("has_news", news);
                                break;
                            }
                        }
                    }
                    // The marked objects are also in mQuoteList, so refreshing the adapter shows
                    // the marks without sorting again.
                    mAdapter.notifyDataSetChanged();
                    break;
                // Any key other than 300 is handled as the quote list response.
                default:
                    ArrayList<MarketStatusIntent> quotes = pResponse.getParcelableArrayListExtra("body");
                    mAdapter.clearAll();
                    mOriQuoteList.clear();
                    mOriQuoteList.addAll(quotes);
                    ResponseHeader header = pResponse.getParcelableExtra("header");
                    // The last-update section sits at position 0, and its text joins the label and
                    // the formatted time with a semicolon.
                    mAdapter.addSection(0, getString(R.string.last_update) + ";"
                            + DateFormats.lastUpdate.format(new Date(header.getLongExtra("last_update", 0L))));
                    // Reapplying the saved sort fills mQuoteList from the new data, and it also
                    // saves the choice again.
                    int selected = mSettings.getIntExtra("short_sell_sorting", 0);
                    applySort(selected);
                    mListView.setRefreshing(false);
                    // The codes are read from mQuoteList after sorting, so they follow the order
                    // on screen; it has as many items as mOriQuoteList because applySort copies
                    // all of them.
                    int listSize = mOriQuoteList.size();
                    int[] _codes = new int[listSize];
                    for (int i = 0; i < listSize; i++) {
                        _codes[i] = mQuoteList.get(i).getIntExtra("code", 0);
                    }

                    // ask for the news indicators of the listed stocks
                    PairedFlagIntent request = new PairedFlagIntent();
                    // This request is built here instead of through createRequest and carries the
                    // code array for the indicator lookup.
                    request.setAction(className);
                    request.setHighPart(300);
                    request.putExtra("language", mSettings.getIntExtra("language", 0));
                    request.putExtra("code_list", _codes);
                    act.sendRequest(request, this);

                    break;
            }

        } else {
            mListView.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View pView) {
        // How taps cycle the sort: the code header toggles between 1 and 0; the value and turn
        // headers share the cycle 2, 3, 0, so from 2 a tap on either gives 3 and then 0, and from
        // 0, 1 or 4 they give 2; the percent header toggles between 4 and 0.
        int selected = mSettings.getIntExtra("short_sell_sorting", 0);
        switch (pView.getId()) {
            case R.id.text_view_sort_code:
                if (selected != 1) {
                    applySort(1);
                } else {
                    applySort(0);
                }
                break;

            case R.id.text_view_sort_short_sell_value:
            case R.id.text_view_sort_total_turn:
                if (selected == 2) {
                    applySort(3);
                } else if (selected == 3) {
                    applySort(0);
                } else {
                    applySort(2);
                }
                break;

            case R.id.text_view_sort_short_sell_pct:
                if (selected != 4) {
                    applySort(4);
                } else {
                    applySort(0);
                }
                break;

            default:
                break;
        }
    }

    private void applySort(int sort) {
        // Every header is reset first, and for themes other than 2 and 3 it gets the theme's
        // shadow color, so only the chosen header ends up highlighted.
        mSortCodeText.setSelected(false);
        mSortValueText.setSelected(false);
        mSortTurnText.setSelected(false);
        mSortPecentText.setSelected(false);
        if (Util.themeIndex != 2 && Util.themeIndex != 3) {
            ((TextView) mSortCodeText).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            ((TextView) mSortValueText).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            ((TextView) mSortTurnText).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            ((TextView) mSortPecentText).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));
        }
        // Value, turn and percent sort descending and code ascending; sort 0 and any unknown value
        // highlight nothing and keep the server order.
        switch (sort) {
            case 1:
                mSortCodeText.setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3)
                    ((TextView) mSortCodeText).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
                mSorter.setAscending(true);
                mSorter.setSortKey("code", 0);
                break;

            case 2:
                mSortValueText.setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3)
                    ((TextView) mSortValueText).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
                mSorter.setAscending(false);
                mSorter.setSortKey("short_sell", 1);
                break;

            case 3:
                mSortTurnText.setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3)
                    ((TextView) mSortTurnText).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
                mSorter.setAscending(false);
                mSorter.setSortKey("total_turn", 1);
                break;

            case 4:
                mSortPecentText.setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3)
                    ((TextView) mSortPecentText).setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.black));
                mSorter.setAscending(false);
                mSorter.setSortKey("short_sell_pct", 1);
                break;

            default:
                break;
        }

        // The choice is saved before the list is rebuilt, so it outlives a restart and is
        // reapplied on the next quote response.
        mSettings.putExtra("short_sell_sorting", sort);
        AppSettingsStore.saveSortingOptions(getActivity(), mSettings);
        // The list on screen is rebuilt from the server-order list each time, so sorting never
        // changes mOriQuoteList.
        mQuoteList.clear();
        mQuoteList.addAll(mOriQuoteList);
        if (sort > 0) {
            Collections.sort(mQuoteList, mSorter);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
        MainActivity act = (MainActivity) getActivity();
        // Header view rows are subtracted; a tap on one of them gives a negative position and is
        // ignored.
        pPosition = pPosition - mListView.getHeaderViewsCount();
        if (pPosition < 0) {
            return;
        }
        Object item = mAdapter.getItem(pPosition);
        // Section rows from the sectioned adapter are not quotes, so they are skipped.
        if (item instanceof MarketStatusIntent) {
            int code = ((MarketStatusIntent) item).getIntExtra("code", 0);
            mSettings.addLatestSearch(code);
            mSettings.putExtra("last_quote", code);
            AppSettingsStore.saveLatestSearch(getActivity(), mSettings);
            // Page choice: type 1 opens 84, type 2 opens 0, and type 0 follows last_access_quote
            // (1 opens 84, any other value opens 0); any other type opens nothing.
            int type = mSettings.getIntExtra("default_quote_type", 2);
            switch (type) {
                case 1:
                    act.openPage(84);
                    break;
                case 0:
                    if (mSettings.getIntExtra("last_access_quote", 2) == 1) {
                        act.openPage(84);
                    } else {
                        act.openPage(0);
                    }
                    break;
                case 2:
                    act.openPage(0);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PairedFlagIntent request;

        // Every resume requests the list again, so returning to this page refreshes the quotes.
        request = getRequest(0);

        MainActivity act = (MainActivity) getActivity();
        act.sendRequest(request, this);
        act.showLoadingDialogOnUiThread();
        onRequestPrepared(request);

    }

}
