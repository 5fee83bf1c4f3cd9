/*
 * Shows a paged dividend-history list, either for one chosen stock code or, when the code is 0, as
 * a general list that loads more pages on demand. onPreCreateView picks up a pending code from
 * settings, createView and initViews build the views and the adapter, and every onResume calls
 * onCodeSelected, which calls fetchPage to send the request. onResponse then fills the shared
 * items list and switches the header, footer and divider between the single-code and general
 * layouts. The fields period, pageNo and marketType carry the state across these calls, and
 * marketType 92 selects the A-share layout, request, search history and quote page.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.Util;

import app.adapter.DividendAdapter;
import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.model.DividendRecord;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;

public class DividendHistoryFragment extends BaseFragment implements View.OnClickListener, StockInputDialogFragment.SelectionListener {

    private TextView inputText;
    private TextView descText;
    private TextView codeText;
    private TextView headerText;
    private LinearLayout headerLayout;
    private LinearLayout listLayout;
    private ListView listView;
    private View footerView;
    private Button moreButton;
    private DividendAdapter adapter;
    private SearchHistoryIntent prefs;
    /**
     * The same list object is handed to the adapter, so it is changed in place and then
     * notifyDataSetChanged is called, rather than being replaced.
     */
    private ArrayList<DividendRecord> items;
    private int marketType;
    /**
     * Holds the selected stock code, not a time span; 0 means no code is selected and the general
     * list is shown.
     */
    private int period;
    /**
     * One-based page number of the last request; it is reset to 1 for a new code and on every
     * resume.
     */
    private int pageNo;
    private boolean searchMode;

    public DividendHistoryFragment() {
        // Empty
    }

    public DividendHistoryFragment(int marketType) {
        this.marketType = marketType;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dividend_history, container, false);

        inputText = (TextView) v.findViewById(R.id.text_view_input);
        descText = (TextView) v.findViewById(R.id.text_view_desp);
        codeText = (TextView) v.findViewById(R.id.text_view_code);
        headerText = (TextView) v.findViewById(R.id.text_view_header);
        headerLayout = (LinearLayout) v.findViewById(R.id.linear_layout_dividend_history_header);
        listLayout = (LinearLayout) v.findViewById(R.id.linear_layout_dividend_history_list);
        listView = (ListView) v.findViewById(R.id.list_view_dividend_history);

        // Inflated without a parent because it is attached later as a list footer in initViews.
        footerView = inflater.inflate(R.layout.list_item_dividend_history_footer, null);
        moreButton = (Button) footerView.findViewById(R.id.button_more);

        return v;
    }

    @Override
    protected void initViews(View v) {
        // The null check keeps the list and adapter when the view is rebuilt, so already loaded
        // records survive view recreation.
        if (items == null) {
            items = new ArrayList<DividendRecord>();
            if (marketType != 92) {
                adapter = new DividendAdapter(getActivity(), items, this, R.layout.list_item_dividend_history);
            } else {
                adapter = new DividendAdapter(getActivity(), items, this, R.layout.list_item_a_share_dividend_history);
                adapter.setAShare(true);
            }
        }

        // The footer is added before setAdapter and passed as not selectable, so tapping it does
        // nothing except through its own button.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        prefs = ((MainActivity) getActivity()).getAppSettings();
        // A code left in settings under this key is read once and then removed, so a later
        // creation of the fragment does not reuse it.
        period = prefs.getIntExtra("search_dividend_history", 0);
        prefs.removeExtra("search_dividend_history");
        pageNo = 1;
    }

    @Override
    protected void bindListeners(View v) {
        inputText.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    protected PairedFlagIntent createRequest(int viewId) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);
        // Only view ids 0 and 1 get a high part and extras; any other id returns a request with
        // just the action set.
        switch (viewId) {
            case 0:
                request.setHighPart(36);
                request.putExtra("language", prefs.getIntExtra("language", 2));
                request.putExtra("page_size", 20);
                break;
            case 1:
                request.setHighPart(344);
                request.putExtra("language", prefs.getIntExtra("language", 2));
                request.putExtra("page_size", 20);
                break;
        }
        return request;
    }

    @Override
    public void onRequestPrepared(PairedFlagIntent request) {
        MainActivity mainActivity = (MainActivity) getActivity();
        int language = prefs.getIntExtra("language", 0);
        String prefixMenu = mainActivity.getPlaceholderText(mainActivity.hasFullAccess(), language);
        // Reports a page name made from the access-based prefix plus a per-request suffix, chosen
        // by the same high part that createRequest set.
        switch (request.getHighPart()) {
            case 36:
                mainActivity.onPopupDismissed(prefixMenu + "divhistory");
                break;
            case 344:
                mainActivity.onPopupDismissed(prefixMenu + "Ashare_dividend");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_view_code:
                // With a code selected, the header code is used; with none, the row's view tag is
                // expected to hold the code as a string that parseInt can read.
                String code = String.valueOf(period);

                if (period == 0) {
                    code = (String) v.getTag();
                }

                MainActivity act = (MainActivity) getActivity();
                int quoteNum = Integer.parseInt(code);

                // A-share codes are stored in a separate recent-search list and a separate
                // last-quote key, each saved through its own store method.
                if (marketType != 92) {
                    prefs.addLatestSearch(quoteNum);
                    prefs.putExtra("last_quote", quoteNum);
                    AppSettingsStore.saveLatestSearch(act, prefs);
                } else {
                    prefs.addAShareLatestSearch(quoteNum);
                    prefs.putExtra("last_quote_sh", quoteNum);
                    AppSettingsStore.saveLatestSearchSh(act, prefs);
                }

                int defaultQuoteType = prefs.getIntExtra("default_quote_type", 2);
                act.openPage(defaultQuoteType(defaultQuoteType));
                break;
            case R.id.text_view_input:
                // The selection dialog gets target 5, or 6 for market type 92.
                int target = 5;
                if (marketType == 92) {
                    target = 6;
                }
                ((MainActivity) getActivity()).showSelectionDialog((TextView) v,
                        this,
                        target,
                        false);
                break;
            case R.id.button_more:
                // The page is advanced before fetching; onResponse steps it back if the request
                // fails.
                pageNo = pageNo + 1;
                fetchPage();
                break;
        }
    }

    private int defaultQuoteType(int quoteType) {
        return resolveQuoteType(quoteType, marketType == 92);
    }

    // Type 0 falls back to the last accessed quote type
    private int resolveQuoteType(int quoteType, boolean isAShare) {
        switch (quoteType) {
            case 0:
                return resolveQuoteType(prefs.getIntExtra("last_access_quote",
                                2),
                        isAShare);
            case 1:
                return isAShare ? 72 : 84;
            default:
                return isAShare ? 73 : 0;
        }
    }

    private void fetchPage() {
        MainActivity mainActivity = (MainActivity) getActivity();
        PairedFlagIntent i;
        if (marketType != 92) {
            i = createRequest(0);
        } else {
            i = createRequest(1);
        }
        // The selected code is sent with every page request, including 0 for the general list.
        i.putExtra("code", period);
        i.putExtra("page_no", pageNo);
        mainActivity.sendRequest(i, this);
        // The loading dialog is shown here and hidden at the start of onResponse, whatever the
        // status.
        mainActivity.showLoadingDialogOnUiThread();
        onRequestPrepared(i);
    }

    @Override
    public boolean onCodeSelected(int code) {
        period = code;

        // Only a nonzero code resets the page to 1; for code 0 the current pageNo is kept,
        // although onResume has already reset it before calling here.
        if (period == 0) {
            searchMode = false;
        } else {
            searchMode = true;
            pageNo = 1;
        }

        // The adapter shows all records only in the general list and not when a single code is
        // searched.
        adapter.setShowAll(!searchMode);
        fetchPage();

        return true;
    }

    @Override
    public boolean onKeywordSelected(String keywords) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        pageNo = 1;
        // Every resume refetches from page 1 for the current code, so returning to the fragment
        // reloads the list.
        onCodeSelected(period);
    }

    @Override
    public void onResponse(Response response) {
        ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
        // A response without a status falls to the default branch, because the default of 5
        // matches no success case.
        switch (response.getIntExtra("status", 5)) {
            case 0:
                ArrayList<DividendRecord> newItems = response.getParcelableArrayListExtra("body");

                // Page 1 replaces the list, and later pages are appended, so pressing "more"
                // builds up one combined list.
                if (pageNo == 1) {
                    items.clear();
                }

                items.addAll(newItems);
                // With a code selected, the header, name and code are shown, and the more footer
                // is hidden, since the list is shown in full.
                if (period != 0) {
                    headerText.setText(R.string.dividend_history_3_year);
                    headerLayout.setVisibility(View.VISIBLE);

                    inputText.setText(Util.formatNumberNoGrouping(period, 5, false));
                    // The stock name is taken from the first record only, so an empty result keeps
                    // whatever name was shown before.
                    if (!items.isEmpty()) {
                        descText.setText(items.get(0).getStringExtra("name"));
                    }
                    codeText.setText(Util.formatNumberNoGrouping(period, 5, false));
                    codeText.setOnClickListener(this);

                    adapter.setDisplayCount(items.size());
                    listView.setDividerHeight(0);
                    footerView.setVisibility(View.GONE);
                } else {
                    headerText.setText(R.string.dividend_history_1_month);
                    headerLayout.setVisibility(View.GONE);

                    listLayout.setPadding(0, 0, 0, 0);
                    listView.setDividerHeight(getActivity().getResources().getDimensionPixelSize(R.dimen.corporate_event_bounce_list_padding));

                    inputText.setText("");
                    footerView.setVisibility(View.VISIBLE);
                }

                adapter.notifyDataSetChanged();

                boolean lastData = response.getBooleanExtra("last_data", false);
                // The server's last_data flag hides the more button once no further pages remain;
                // a missing flag keeps the button visible.
                if (lastData) {
                    moreButton.setVisibility(View.GONE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                }
                break;
            default:
                // On failure the page is stepped back, never below 1, so that the next "more" tap
                // asks for the same page again.
                if (pageNo > 1) {
                    pageNo = pageNo - 1;
                }
                break;
        }
    }
}
