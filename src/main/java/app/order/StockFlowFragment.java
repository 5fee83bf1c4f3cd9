/*
 * Shows a list of stock movements for an account over the last 30 days and lets the user narrow it
 * by direction and by market. Loading happens in two stages: one request fetches the movement rows
 * into allRecords, then queryStockNames sends up to two lookup batches that overwrite each row's
 * name. The pendingRequests counter tracks those batches, and each reply decrements it. When it
 * reaches zero, the loading dialog is hidden and applyFilter copies matching rows into
 * filteredRecords, the list the adapter displays. Heading clicks change directionFilter and popup
 * picks change marketIndex, and both simply rerun applyFilter over the rows already loaded.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.core2.AbstractRequestCallback;
import app.cms.ui.StockFlowAdapter;
import app.model.PairedFlagIntent;
import app.model.MarketStatusIntent;
import app.model4.PlainIntentE;
import app.model4.PlainIntentN;

import q2.Request;
import app.api.Response;
import q2.BatchResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class StockFlowFragment extends BaseTradingFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * The position of each id here is the directionFilter value that selectHeading assigns, so the
     * order must stay all, in, out.
     */
    private static final int[] HEADING_IDS = new int[]{
        R.ViewIds.layout_stock_flow_list_heading_all,
        R.ViewIds.layout_stock_flow_list_heading_in,
        R.ViewIds.layout_stock_flow_list_heading_out
    };
    private ListView listView;
    private TextView headingMarketView;
    /**
     * These views are indexed in step with HEADING_IDS, which is how selectHeading finds the
     * matching view for a clicked id.
     */
    private LinearLayout[] headingViews;
    private RelativeLayout marketListLayout;
    private CmsPopupHandler popupMenu;
    /**
     * The position of each label is the marketIndex value that matchesMarket switches on, so this
     * order and the cases there must agree.
     */
    private ArrayList<String> marketNames;
    private TextView errorView;

    /**
     * The constant names are compared case-insensitively with a record's market string ("aa2") in
     * queryStockNames and matchesMarket.
     */
    public enum Market {
        HKEX,
        SHEN,
        SHAN,
        MAMK,
        USA,
        OTHER

    }

    private int directionFilter; // 0: all; 1: in; 2: out
    private StockFlowAdapter adapter;
    /**
     * Holds every row from the last flow reply; filteredRecords is rebuilt from it on each filter
     * change, so filtering never needs a new request.
     */
    private ArrayList<PlainIntentN> allRecords;
    private ArrayList<PlainIntentN> filteredRecords;
    /**
     * Index into marketNames, where 0 selects every market.
     */
    private int marketIndex;
    /**
     * Counts how many name-lookup batches are still unanswered, 0 to 2. Each reply path decrements
     * it, and the list is only shown when it drops back to 0.
     */
    private int pendingRequests = 0;

    /**
     * Handles the reply to the flow request sent by loadFlow.
     */
    private AbstractRequestCallback stockNameListener = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object data) {
            if (data instanceof Response) {
                final Response response = (Response) data;
                if (response.isError()) {
                    // An "Error.NoRecord" reply is shown inline in errorView, while any other
                    // error code goes to the activity's message dialog.
                    if (response.getErrorCode().equals("Error.NoRecord")) {
                        ((MainActivity) getActivity()).setTextOnUiThread(errorView, response.getErrorMessage());
                    } else {
                        ((MainActivity) getActivity()).showMessage(response.getErrorMessage(), response.getErrorCode());
                    }
                } else {
                    /* deal if fragment had been detached */
                    if (StockFlowFragment.this.isAdded()) {
                        // The rows are rebuilt on the UI thread because allRecords is also read
                        // there by applyFilter and the adapter.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.setVisibility(View.GONE);
                                errorView.setText("");
                                // Clearing first means a repeated reply replaces the rows instead
                                // of appending duplicates.
                                allRecords.clear();
                                for (int i = 0; i < response.getSize(); i++) {

                                    // The response acts as a cursor, so it must be positioned
                                    // before the getters below read the fields of row i.
                                    response.setPosition(i);
                                    PlainIntentN record = new PlainIntentN();

                                    record.putExtra("aa0", response.getStockCode());
                                    record.putExtra("aa1", response.getStockName());
                                    // Stored as a boolean that is true only for direction "D";
                                    // applyFilter uses this flag to split in from out.
                                    record.putExtra("aa7", response.getDirection().equals("D"));
                                    record.putExtra("aa6", response.getAccountNo());
                                    record.putExtra("aa2", response.getMarket());
                                    record.putExtra("aa4", response.getAmount());
                                    record.putExtra("aa5", response.getVolume());

                                    allRecords.add(record);
                                }
                                // The names from the flow reply are kept only until
                                // queryStockNames' lookups overwrite them.
                                queryStockNames();
                            }
                        });
                    }
                }
            }
        }

        // A transport failure only hides the loading dialog; allRecords and the list keep whatever
        // they held before.
        @Override
        public void handleError(Request request, Exception e) {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideLoadingDialog();
                    }
                });
            }
        }
    };

    /**
     * Handles the reply to the batch lookup for stocks outside the markets covered by the
     * market-info request.
     */
    protected AbstractRequestCallback stockInfoListener = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object data) {
            if (data instanceof BatchResponse) {
                final BatchResponse response = (BatchResponse) data;
                final MainActivity activity = (MainActivity) getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is decremented on both branches, so a failed batch still
                        // lets the list be shown with the names it already has.
                        if (response.isError()) {
                            pendingRequests--;
                        } else {
                            pendingRequests--;

                            // The batch text is split on "|", and entries from index 2 onward are
                            // read as "code;name". For example, "a|b|XYZ;Name One|ABC;Name Two"
                            // gives a record with code "xyz" the name "Name One", because the
                            // match ignores case.
                            String[] records = response.getBatchData().toString().split("\\|");
                            for (PlainIntentN record : allRecords) {
                                for (int i = 2; i < records.length; i++) {
                                    String[] namePart = records[i].split(";");
                                    if (namePart[0].equalsIgnoreCase(record.getStringExtra("aa0"))) {
                                        record.putExtra("aa1", namePart[1]);
                                        // The first entry that matches wins, and records with no
                                        // matching entry keep their earlier name.
                                        break;
                                    }
                                }
                            }

                        }

                        lookupReplied();
                    }
                });
            }
        }

        // A failed lookup still counts as answered, so the list is not left waiting on it.
        @Override
        public void handleError(Request request, Exception e) {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingRequests--;
                    lookupReplied();
                }
            });
        }
    };

    /**
     * Called after each lookup reply. The list is only shown once every batch has answered and the
     * fragment is still attached, since getActivity is cast below.
     */
    private void lookupReplied() {
        if (pendingRequests == 0 && isAdded()) {
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            applyFilter();
        }
    }

    /**
     * Sends the flow query for the account held under "aa01". Without that extra nothing is
     * requested and the list stays empty.
     */
    private void loadFlow() {
        PlainIntentE intentData = this.intentData.getParcelableExtra("aa01");
        if (intentData == null) {
            return;
        }
        ((MainActivity) getActivity()).showLoadingDialog();

        final Calendar toDate = Calendar.getInstance();
        final Calendar fromDate = Calendar.getInstance();
        // Subtracting 29 days makes the range span 30 calendar days, today included, and both ends
        // are sent as yyyyMMdd strings.
        fromDate.add(Calendar.DAY_OF_MONTH, -29);

        Request request = super.getApiClient().newRequest(stockNameListener);
        request.setParam(0, intentData.getStringExtra("aa0"));
        // The "language" extra, default 0, indexes AppUrls.languageCodes, so it must stay within
        // that array's bounds.
        request.setParam(2, AppUrls.languageCodes[this.intentData.getIntExtra("language", 0)]);
        request.setParam(624, new SimpleDateFormat("yyyyMMdd").format(fromDate.getTime()));
        request.setParam(625, new SimpleDateFormat("yyyyMMdd").format(toDate.getTime()));
        request.setParam(54, intentData.getStringExtra("aa6"));

        super.sendRequestWithCheck((short) 539, request, false);
    }

    /**
     * Sorts each record's code into one of two lookup sets by its market string, sends one batch
     * per non-empty set, and sets pendingRequests to the number of batches sent.
     */
    private void queryStockNames() {
        if (allRecords == null || allRecords.isEmpty()) {
            return;
        }

        // Codes are stored as signed ints, positive for HKEX and SHAN and negative for SHEN. A
        // HashSet means each code is requested once, even when several rows share it.
        HashSet<Integer> getMarketInfoList = new HashSet<>();
        HashSet<String> getStockInfoList = new HashSet<>();
        for (PlainIntentN record : allRecords) {
            String market = record.getStringExtra("aa2");
            if (market.equalsIgnoreCase(Market.HKEX.name())) {
                getMarketInfoList.add(Util.parseIntSafe(record.getStringExtra("aa0")));
            } else if (market.equalsIgnoreCase(Market.MAMK.name())) {
                // For MAMK, the code is padded to six digits first, so "5" becomes "000005". If
                // Util classifies that as SZA the code is negated; otherwise it stays positive.
                if (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(record.getStringExtra("aa0")))))
                        == AppUrls.MarketCode.SZA) {
                    getMarketInfoList.add(-Util.parseIntSafe(record.getStringExtra("aa0")));
                } else {
                    getMarketInfoList.add(Util.parseIntSafe(record.getStringExtra("aa0")));
                }
            } else if (market.equalsIgnoreCase(Market.SHAN.name())) {
                getMarketInfoList.add(Util.parseIntSafe(record.getStringExtra("aa0")));
            } else if (market.equalsIgnoreCase(Market.SHEN.name())) {
                getMarketInfoList.add(-Util.parseIntSafe(record.getStringExtra("aa0")));
            } else {
                // Any other market is sent as a "market;code" key, for example "USA;XYZ".
                String key = market + ";" + record.getStringExtra("aa0");
                getStockInfoList.add(key);
            }
        }
        Util.logInfo(TAG, "query stock name for ... " + getMarketInfoList.toString());
        Util.logInfo(TAG, "query stock name for ... " + getStockInfoList.toString());

        if (!getMarketInfoList.isEmpty() || !getStockInfoList.isEmpty()) {
            // Both counts are set before either request goes out, so a reply that arrives quickly
            // cannot bring the counter to zero while the second batch is still unsent.
            pendingRequests = 0;
            if (!getMarketInfoList.isEmpty()) {
                pendingRequests++;
            }
            if (!getStockInfoList.isEmpty()) {
                pendingRequests++;
            }
            if (!getMarketInfoList.isEmpty()) {
                PairedFlagIntent request = createRequest(0);
                request.putExtra("code_list", new ArrayList<Integer>(getMarketInfoList));
                ((MainActivity) getActivity()).sendRequest(request, this);
            }
            if (!getStockInfoList.isEmpty()) {

                PlainIntentE intentData = this.intentData.getParcelableExtra("aa01");

                Request request = super.getApiClient().newRequest(stockInfoListener);
                request.setParam(54, intentData.getStringExtra("aa6"));
                request.setParam(2, AppUrls.languageCodes[this.intentData.getIntExtra("language", 0)]);
                StringBuilder types = new StringBuilder();
                // The keys are joined with a trailing comma, so two keys come out as "K1,K2,".
                // Their order follows HashSet iteration and is not fixed.
                for (String pair : getStockInfoList) {
                    types.append(pair).append(",");
                }
                request.setParam(634, types.toString());

                super.sendRequest((short) 551, request);

            }
        } else {
            // When no record produced a lookup key, the list is shown right away without waiting
            // on any reply.
            applyFilter();
        }
    }

    /**
     * Handles the reply to the market-info batch built by createRequest(0). A missing "status"
     * defaults to 5 and so is treated as a failure.
     */
    @Override
    public void onResponse(app.model.Response intent) {
        MainActivity ctx = (MainActivity) getActivity();
        if (ctx != null && !ctx.isFinishing()) {
            PairedFlagIntent request = (PairedFlagIntent) intent.getParcelableExtra("request");
            ctx.hideLoadingDialog();
            if (intent.getIntExtra("status", 5) == 0) {
                if (request.getHighPart() == 316) {
                    ArrayList<MarketStatusIntent> marketStatuses = intent
                            .getParcelableArrayListExtra("body");
                    if (marketStatuses != null && !marketStatuses.isEmpty()) {
                        // Names are matched by the record's code parsed as an int against the
                        // reply's "code"; the first match wins and writes "desp" as the name.
                        for (PlainIntentN record : allRecords) {
                            for (MarketStatusIntent marketStatus : marketStatuses) {
                                if (Util.parseIntSafe(record.getStringExtra("aa0")) == marketStatus
                                        .getIntExtra("code", -1)) {
                                    record.putExtra("aa1", marketStatus.getStringExtra("desp"));
                                    break;
                                }
                            }
                        }
                    }
                }

                // On a successful reply the counter is decremented whatever the request's high
                // part. On failure, the else branch decrements only for high part 316.
                pendingRequests--;
                if (pendingRequests == 0) {
                    if (ctx.isDialogShowing()) {
                        ctx.hideLoadingDialog();
                    }
                    applyFilter();
                }
            } else {
                if (request.getHighPart() == 316) {
                    pendingRequests--;
                    if (pendingRequests == 0) {
                        if (ctx.isDialogShowing()) {
                            ctx.hideLoadingDialog();
                        }
                        applyFilter();
                    }
                }
            }
        }
    }

    /**
     * Only index 0 is built: a request with high part 316 whose "quality" is 0 when the activity
     * reports hasShAccess and 2 otherwise. Any other index returns null.
     */
    @Override
    protected PairedFlagIntent createRequest(int index) {
        MainActivity ctx = (MainActivity) getActivity();
        PairedFlagIntent request = null;
        switch (index) {
            case 0:
                request = new PairedFlagIntent();
                request.setHighPart(316);
                request.putExtra("quality", ctx.hasShAccess() ? 0 : 2);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                break;

            default:
                break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Only looks up and stores views here; listeners and the adapter are attached later in
        // bindListeners, once initViews has created the data lists.
        View view = inflater.inflate(R.layout.fragment_stock_flow, container, false);

        listView = (ListView) view.findViewById(R.ViewIds.list_view_stock_flow_list);

        headingMarketView = (TextView) view.findViewById(R.ViewIds.text_view_stock_flow_heading_market);

        // Sized from HEADING_IDS so that the loop below can fill each slot with the view of the
        // same index.
        headingViews = new LinearLayout[HEADING_IDS.length];
        marketListLayout = (RelativeLayout) view.findViewById(R.ViewIds.layout_stock_flow_list_market_list);

        errorView = (TextView) view.findViewById(R.ViewIds.text_view_error);

        for (int i = 0; i < HEADING_IDS.length; i++) {
            headingViews[i] = (LinearLayout) view.findViewById(HEADING_IDS[i]);
        }
        return view;
    }

    @Override
    protected void initViews(View view) {
        // Builds the lists before bindListeners runs, because the adapter and applyFilter depend
        // on them.
        allRecords = new ArrayList<PlainIntentN>();
        marketNames = new ArrayList<String>() {
            {
                add(getString(R.string.order_status_market_all));
                add(getString(R.string.order_status_market_hk));
                add(getString(R.string.order_status_market_mamk));
                add(getString(R.string.order_status_market_shb));
                add(getString(R.string.order_status_market_szmk));
                add(getString(R.string.order_status_market_szb));
                add(getString(R.string.order_status_market_us));
                add(getString(R.string.order_status_market_other));
            }
        };
        filteredRecords = new ArrayList<PlainIntentN>();
        // The adapter is given filteredRecords itself, so applyFilter's changes to that list reach
        // the screen after notifyDataSetChanged.
        adapter = new StockFlowAdapter(getContext(), filteredRecords);
        marketIndex = 0;
    }

    /**
     * Listeners are attached before loadFlow, so the views are ready by the time the reply
     * arrives.
     */
    @Override
    protected void bindListeners(View view) {
        headingMarketView.setText(marketNames.get(0));
        for (int i = 0; i < headingViews.length; i++) {
            headingViews[i].setOnClickListener(this);
        }
        marketListLayout.setOnClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Starts on the all heading, which sets directionFilter to 0 before any rows are loaded.
        selectHeading(HEADING_IDS[0]);

        errorView.setVisibility(View.GONE);
        errorView.setText("");

        popupMenu = new CmsPopupHandler(getActivity(), view.findViewById(R.ViewIds.view_popup), this);

        loadFlow();
    }

    @Override
    public void onClick(View v) {
        // All three headings follow the same path: mark the chosen one, then refilter the rows
        // already held.
        switch (v.getId()) {
            case R.ViewIds.layout_stock_flow_list_heading_all:
                selectHeading(v.getId());
                applyFilter();
                break;

            case R.ViewIds.layout_stock_flow_list_heading_in:
                selectHeading(v.getId());
                applyFilter();
                break;

            case R.ViewIds.layout_stock_flow_list_heading_out:
                selectHeading(v.getId());
                applyFilter();
                break;

            case R.ViewIds.layout_stock_flow_list_market_list:
                popupMenu.setItems(marketNames);
                // The popup opens with the current marketIndex as its selected position.
                popupMenu.showAnchoredTo(marketListLayout, 1, marketIndex);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the popup's list are handled, and the clicked position becomes
        // marketIndex directly.
        switch (parent.getId()) {
            case R.ViewIds.list_view_popup_item:
                popupMenu.hide();
                headingMarketView.setText((String) parent.getAdapter().getItem(position));
                marketIndex = position;
                applyFilter();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Hides the popup so it is not left showing while the fragment is paused.
        super.onPause();
        popupMenu.hide();
    }

    /**
     * Tests one record against the current marketIndex, using its market string and its code.
     */
    public boolean matchesMarket(String symbol, String code) {
        switch (marketIndex) {
            case 0: // all
                return true;
            case 1:
                return symbol.equalsIgnoreCase(Market.HKEX.name());
            case 2: // a share market
                // A MAMK record can pass either index 2 or index 4, depending on whether Util
                // classifies its zero-padded code as SHA or SZA.
                if (symbol.equalsIgnoreCase(Market.MAMK.name())
                        && Util.getMarketType(String
                        .format("%06d", Math.abs(Util.parseIntSafe(code)))) == AppUrls.MarketCode.SHA) {
                    return true;
                }
                // A record that fails the check here falls through to the final return and is left
                // out.
                break;
            case 3: // b share market
                return symbol.equalsIgnoreCase(Market.SHAN.name());
            case 4: // SZA
                if (symbol.equalsIgnoreCase(Market.MAMK.name())
                        && Util.getMarketType(String
                        .format("%06d", Math.abs(Util.parseIntSafe(code)))) == AppUrls.MarketCode.SZA) {
                    return true;
                }
                break;
            case 5: // SZB
                return symbol.equalsIgnoreCase(Market.SHEN.name());
            case 6: // us
                return symbol.equalsIgnoreCase(Market.USA.name());
            case 7: // other
                // Keeps only records whose market matches none of the five named markets, so OTHER
                // and any unknown string both land here.
                return !(symbol.equalsIgnoreCase(Market.HKEX.name())
                        || symbol.equalsIgnoreCase(Market.MAMK.name())
                        || symbol.equalsIgnoreCase(Market.SHAN.name())
                        || symbol.equalsIgnoreCase(Market.SHEN.name())
                        || symbol.equalsIgnoreCase(Market.USA.name()));
        }
        return false;
    }

    /**
     * Marks every child of the heading with the given id as selected and clears the other
     * headings. The heading's index becomes directionFilter; an id not in HEADING_IDS deselects
     * all headings and leaves the filter unchanged.
     */
    public void selectHeading(int id) {
        for (int i = 0; i < HEADING_IDS.length; i++) {
            if (id == HEADING_IDS[i]) {
                for (int j = 0; j < headingViews[i].getChildCount(); j++) {
                    headingViews[i].getChildAt(j).setSelected(true);
                }
                switch (i) {
                    case 0:
                        directionFilter = 0;
                        break;
                    case 1:
                        directionFilter = 1;
                        break;
                    case 2:
                        directionFilter = 2;
                        break;
                    default:
                        break;
                }
            } else {
                for (int j = 0; j < headingViews[i].getChildCount(); j++) {
                    headingViews[i].getChildAt(j).setSelected(false);
                }
            }
        }
    }

    /**
     * Rebuilds filteredRecords in the same order as allRecords, keeping records that pass both the
     * market test and the direction test.
     */
    public void applyFilter() {
        filteredRecords.clear();
        for (int i = 0; i < allRecords.size(); i++) {
            if (matchesMarket(allRecords.get(i).getStringExtra("aa2"),
                    allRecords.get(i).getStringExtra("aa0"))) {
                switch (directionFilter) {
                    case 0:
                        filteredRecords.add(allRecords.get(i));
                        break;
                    case 1:
                        // Case 1 keeps only records flagged true ("D"), and case 2 only those
                        // flagged false. The defaults of true and false mean a record missing the
                        // flag is shown under case 2 and never under case 1.
                        if (allRecords.get(i).getBooleanExtra("aa7", true)) {
                            filteredRecords.add(allRecords.get(i));
                        }
                        break;
                    case 2:
                        if (!allRecords.get(i).getBooleanExtra("aa7", false)) {
                            filteredRecords.add(allRecords.get(i));
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        adapter.notifyDataSetChanged();

        // Scrolls back to the top, because the earlier position may point past the end of the
        // smaller list.
        listView.setSelection(0);

        // Also hides the dialog when a flow reply needed no lookups and queryStockNames called
        // this directly.
        if (((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).hideLoadingDialog();
        }

    }

}
