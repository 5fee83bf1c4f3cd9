/*
 * Shows the user's order history for a chosen period, narrowed on the device by market, side and
 * search text. requestOrders sends message 525 with a date range, and orderCallback turns each
 * reply row into a PlainIntentI in orders before calling queryStockNames, which groups the codes
 * by market and sends up to three name lookups. pendingRequests counts those lookups;
 * stockNameCallback and onResponse write names into the orders, and the last reply to finish calls
 * applyFilter. applyFilter rebuilds filteredOrders, which the adapter shows newest first, and
 * clears the loading and refresh states. Changing the period fetches again, while changing market,
 * side or search only refilters.
 */
package app.order;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.cms.ui.OrderHistoryAdapter;
import app.core2.AbstractRequestCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model4.PlainIntentE;
import app.model4.PlainIntentI;

import q2.BatchResponse;
import app.protocol.OrderResponse;
import q2.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class OrderHistoryFragment extends BaseTradingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Parses each row's aa6 order time for the newest-first sort in applyFilter; a time in any
     * other pattern fails to parse, and that pair then compares as equal.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private LinearLayout[] headingLayouts;
    private RelativeLayout marketListLayout;
    private RelativeLayout periodListLayout;
    private RelativeLayout searchLayout;

    private BounceListView listView;

    /**
     * Every row of the last order reply, keyed aa0 code, aa1 name, aa2 price, aa3 quantity, aa4
     * status, aa5 filled quantity, aa6 time, aa7 average price, aa8 whether side is 'B', aa9 order
     * number and aa10 market.
     */
    private ArrayList<PlainIntentI> orders;
    /**
     * The subset of orders currently shown; it is passed to the adapter in initViews and after
     * that is only cleared and refilled, never reassigned.
     */
    private ArrayList<PlainIntentI> filteredOrders;

    private TextView searchHintView;
    private TextView marketHeadingView;
    private TextView periodHeadingView;
    private EditText searchEdit;

    private TextView errorView;

    private CmsPopupHandler popup;

    private ArrayList<String> marketNames;
    private ArrayList<String> periodNames;

    private OrderHistoryAdapter adapter;
    /**
     * marketIndex picks a matchesFilter case and equals the position in marketNames; periodIndex
     * picks the date span in requestOrders; sideIndex is 0 for every row, 1 for side 'B' and 2 for
     * the rest.
     */
    private int marketIndex;
    private int periodIndex;
    private int sideIndex;
    /**
     * Starts empty, so applyFilter keeps every row until the user types.
     */
    private String searchText = "";
    /**
     * Records which list the shared popup is showing, so onItemClick knows whether a pick changes
     * the market or the period.
     */
    private int pendingPopupId;
    /**
     * Number of name lookups still awaited; queryStockNames sets it, stockNameCallback and
     * onResponse count it down, and applyFilter runs when it reaches zero.
     */
    private int pendingRequests = 0;

    /**
     * Must stay in the same order as headingLayouts, because selectHeading turns a heading's
     * position here into sideIndex.
     */
    private static final int[] headingIds = {
            R.id.layout_order_history_heading_all,
            R.id.layout_order_history_heading_buy,
            R.id.layout_order_history_heading_sell
    };

    /**
     * Receives the message 525 reply; the row loop changes orders only on the UI thread, where
     * applyFilter also reads it.
     */
    private AbstractRequestCallback orderCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object response) {
            final OrderResponse oResponse = (OrderResponse) response;
            if (!isAdded()) {
                return;
            }

            // An error is reported, but the row loop below still runs, so orders is cleared and
            // rebuilt from whatever rows the reply holds. A no-record reply only writes its text
            // into errorView, and applyFilter clears that text only when it has rows to show.
            if (oResponse.hasError()) {
                if (oResponse.getErrorCode().equals("Error.NoRecord")) {
                    setTextViewText(errorView, oResponse.getErrorMessage());
                } else {
                    showError(oResponse.getErrorMessage(), oResponse.getErrorCode());
                }
            }

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    orders.clear();
                    int size = oResponse.getSize();
                    for (int i = 0; i < size; i++) {
                        PlainIntentI order = new PlainIntentI();
                        // Each getter below reads the row chosen by setIndex(i).
                        oResponse.setIndex(i);
                        // Codes are zero-padded by market so onResponse can match lookups by
                        // width: hkex codes become five digits, so 700 gives 00700, and mamk, shan
                        // and shen codes become six, so 1 gives 000001, with any sign dropped;
                        // other markets keep the raw code.
                        if (oResponse.getMarket().equalsIgnoreCase("hkex")) {
                            order.putExtra("aa0", String.format("%05d", Math.abs(Util.parseIntSafe(oResponse.getStockCode()))));
                        } else if (oResponse.getMarket().equalsIgnoreCase("mamk")
                                || oResponse.getMarket().equalsIgnoreCase("shan")
                                || oResponse.getMarket().equalsIgnoreCase("shen")) {
                            order.putExtra("aa0", String.format("%06d", Math.abs(Util.parseIntSafe(oResponse.getStockCode()))));
                        } else {
                            order.putExtra("aa0", oResponse.getStockCode());
                        }
                        order.putExtra("aa10", oResponse.getMarket());
                        order.putExtra("aa8", oResponse.getSide() == 'B');
                        order.putExtra("aa4", oResponse.getStatus());
                        order.putExtra("aa3", oResponse.getQuantity());
                        order.putExtra("aa5", oResponse.getFilledQuantity());
                        order.putExtra("aa2", oResponse.getPrice());
                        order.putExtra("aa7", oResponse.getAveragePrice());
                        order.putExtra("aa6", oResponse.getOrderTime());
                        order.putExtra("aa9", oResponse.getOrderNumber());
                        order.putExtra("aa1", oResponse.getStockName());
                        orders.add(order);
                    }
                    // The list is not shown yet; queryStockNames fetches names first, and
                    // applyFilter runs once those lookups finish.
                    queryStockNames();
                }
            });
        }

        @Override
        public void handleError(Request request, final Exception e) {
            // Checked here and again inside the Runnable, because the fragment can be detached
            // before the UI thread runs it.
            if (!isAdded()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // No lookup is pending on this path, so the loading dialog and the list's
                    // refresh state are cleared here instead of by applyFilter.
                    if (((MainActivity) getActivity()).isDialogShowing()) {
                        ((MainActivity) getActivity()).hideLoadingDialog();
                    }
                    if (listView.isRefreshing()) {
                        listView.setRefreshing(false);
                    }
                    showError(e.getMessage(), "");
                }
            });
        }
    };

    /**
     * Does nothing, and shows no loading dialog, when intentData holds no aa01 login data.
     * Otherwise field 0 gets login aa0, field 2 the language code for the stored language index (0
     * when absent), fields 600 and 601 the start and end dates as yyyyMMdd, and field 54 login
     * aa6.
     */
    private void requestOrders() {
        PlainIntentE loginData = intentData.getParcelableExtra("aa01");
        if (loginData == null) {
            return;
        }

        ((MainActivity) getActivity()).showLoadingDialog();

        Request orderRequest = super.getApiClient().createRequest(orderCallback);
        orderRequest.setField(0, loginData.getStringExtra("aa0"));
        orderRequest.setField(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);

        // the selected period reaches back 1, 3 or 6 months from today
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // Only the start moves back and the end is always now; periodIndex 1, for example, sets
        // the start 90 days back. Any other index leaves the start equal to the end, a one-day
        // range.
        switch (periodIndex) {
            case 0:
                startDate.add(Calendar.DATE, -30);
                break;
            case 1:
                startDate.add(Calendar.DATE, -90);
                break;
            case 2:
                startDate.add(Calendar.DATE, -180);
                break;
            default:
                break;
        }

        orderRequest.setField(600, new SimpleDateFormat("yyyyMMdd").format(startDate.getTime()));
        orderRequest.setField(601, new SimpleDateFormat("yyyyMMdd").format(endDate.getTime()));
        orderRequest.setField(54, loginData.getStringExtra("aa6"));
        // The reply arrives in orderCallback.
        super.sendRequestWithCheck((short) 525, orderRequest, false);
    }

    /**
     * Groups distinct codes into three sets, so a stock ordered twice is looked up once:
     * hkCodeList for hkex, shCodeList for mamk, shan and shen, and usECodeList with market;code
     * strings for every other market.
     */
    private void queryStockNames() {
        // With no rows there is nothing to name, so the list is emptied and applyFilter runs at
        // once, which also hides the loading dialog.
        if ((orders == null) || (orders.isEmpty())) {
            filteredOrders.clear();
            adapter.notifyDataSetChanged();
            applyFilter();
            return;
        }

        Set<Integer> hkCodeList = new HashSet<>();
        Set<Integer> shCodeList = new HashSet<>();
        Set<String> usECodeList = new HashSet<>();
        for (PlainIntentI order : orders) {
            String marketName = order.getStringExtra("aa10");
            String orderCode = order.getStringExtra("aa0");
            if (marketName.equalsIgnoreCase("hkex")) {
                hkCodeList.add(Util.parseIntSafe(order.getStringExtra("aa0")));
            } else if (marketName.equalsIgnoreCase("mamk")) {
                // Shenzhen codes are passed negated
                if (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(orderCode)))) == AppUrls.MarketCode.SZA) {
                    // A mamk code whose six-digit form getMarketType reports as SZA is handled
                    // like shen and added as its negative, so a parsed 2 goes in as -2.
                    shCodeList.add(-Util.parseIntSafe(orderCode));
                } else {
                    shCodeList.add(Util.parseIntSafe(order.getStringExtra("aa0")));
                }
            } else if (marketName.equalsIgnoreCase("shan")) {
                shCodeList.add(Util.parseIntSafe(order.getStringExtra("aa0")));
            } else if (marketName.equalsIgnoreCase("shen")) {
                shCodeList.add(-Util.parseIntSafe(orderCode));
            } else {
                usECodeList.add(marketName + ";" + order.getStringExtra("aa0"));
            }
        }
        Util.logInfo(TAG, "hkCodeList query stock name for ... " + hkCodeList.toString());
        Util.logInfo(TAG, "shCodeList  query stock name for ... " + shCodeList.toString());
        Util.logInfo(TAG, "Us Other query stock name for ... " + usECodeList.toString());

        if (hkCodeList.isEmpty() && shCodeList.isEmpty() && usECodeList.isEmpty()) {
            applyFilter();
        } else {
            // The counter is set to the number of lookups before any of them is sent, so an early
            // reply cannot bring it to zero while others are still outstanding. The sh lookup is
            // counted and sent only when Util.enabled is set; if that leaves nothing to send,
            // applyFilter runs now.
            pendingRequests = 0;
            if (!hkCodeList.isEmpty()) {
                pendingRequests++;
            }
            if (!shCodeList.isEmpty() && Util.enabled) {
                pendingRequests++;
            }
            if (!usECodeList.isEmpty()) {
                pendingRequests++;
            }
            if (pendingRequests == 0) {
                applyFilter();
            }
            if (!hkCodeList.isEmpty()) {
                // getRequest(1) corresponds to getRequest index 1, parts 136 (0x88). Index 0
                // corresponds to 316 (0x13c). These are the high parts onResponse handles.
                PairedFlagIntent request = getRequest(1);
                // The set is copied into an ArrayList for the code_list extra.
                ArrayList<Integer> codeList = new ArrayList<>(hkCodeList);
                request.putExtra("code_list", codeList);
                ((MainActivity) getActivity()).sendRequest(request, this);
            }

            if (!shCodeList.isEmpty() && Util.enabled) {
                PairedFlagIntent request = getRequest(0);
                ArrayList<Integer> codeList = new ArrayList<>(shCodeList);
                request.putExtra("code_list", codeList);
                ((MainActivity) getActivity()).sendRequest(request, this);
            }

            if (!usECodeList.isEmpty()) {
                // Uses the same aa01 login data that requestOrders required before sending.
                PlainIntentE loginData = intentData.getParcelableExtra("aa01");
                Request request = super.getApiClient().createRequest(stockNameCallback);
                request.setField(54, loginData.getStringExtra("aa6"));
                request.setField(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
                // Entries are joined with a trailing comma in the set's iteration order, so usa;A
                // and usa;B give usa;A,usa;B, for field 634; the message 551 reply goes to
                // stockNameCallback.
                StringBuilder codes = new StringBuilder();
                for (String code : usECodeList) {
                    codes.append(code);
                    codes.append(",");
                }
                request.setField(634, codes.toString());
                super.sendRequest((short) 551, request);
            }
        }
    }

    /**
     * Handles the message 551 name lookup; only a BatchResponse is processed.
     */
    protected AbstractRequestCallback stockNameCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object response) {
            if (!isAdded()) {
                return;
            }
            if (response instanceof BatchResponse) {
                final BatchResponse usECodeResponse = (BatchResponse) response;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Either way one lookup has finished; only a reply without an error fills
                        // in names.
                        if (usECodeResponse.hasError()) {
                            pendingRequests--;
                        } else {
                            pendingRequests--;
                            // Entries start at index 2 of the '|'-separated body, each split on
                            // ';' into code and name. The first entry whose code equals an order's
                            // aa0, ignoring case, sets that order's aa1, so an entry ABC;Some name
                            // names the order with code abc.
                            String[] eCodeLines = usECodeResponse.getBody().toString().split("\\|");
                            for (PlainIntentI order : orders) {
                                for (int i = 2; i < eCodeLines.length; ++i) {
                                    String[] eCodeItems = eCodeLines[i].split(";");
                                    if (eCodeItems[0].equalsIgnoreCase(order.getStringExtra("aa0"))) {
                                        order.putExtra("aa1", eCodeItems[1]);
                                        break;
                                    }
                                }
                            }
                        }

                        // The last pending lookup to finish hides the loading dialog and shows the
                        // list.
                        if (pendingRequests == 0) {
                            if (((MainActivity) getActivity()).isDialogShowing()) {
                                ((MainActivity) getActivity()).hideLoadingDialog();
                            }
                            applyFilter();
                        }
                    }
                });
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            if (!isAdded()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A failed lookup still counts as finished, so the list appears with whatever
                    // names were already set.
                    if ((--pendingRequests) == 0) {
                        applyFilter();
                    }
                }
            });
        }
    };

    /**
     * Receives the getRequest lookups sent from queryStockNames; only high parts 0x88 and 0x13c
     * touch pendingRequests, and any other reply is ignored.
     */
    @Override
    public void onResponse(Response response) {
        MainActivity activity = (MainActivity) getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        PairedFlagIntent request = response.getParcelableExtra("request");
        // A reply without a status reads as 5, so it takes the failure branch.
        int responseStatus = response.getIntExtra("status", 5);
        if (responseStatus != 0) {
            switch (request.getHighPart()) {
                case 0x88:
                case 0x13c:
                    // A failed name lookup still counts down, so the list is not left waiting.
                    if ((--pendingRequests) == 0) {
                        if (activity.isDialogShowing()) {
                            activity.hideLoadingDialog();
                        }
                        applyFilter();
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (request.getHighPart()) {
                case 0x88:
                case 0x13c:
                    // For each order the statuses are scanned for one whose code equals the
                    // order's parsed aa0 and whose reply matches the code width, 5 digits for 0x88
                    // and 6 for 0x13c; the first match copies desp into aa1. For example, order
                    // 00700 in a 0x88 reply takes the desp of the status with code 700, while a
                    // six-digit order in that reply is skipped.
                    ArrayList<MarketStatusIntent> marketStatuses = response.getParcelableArrayListExtra("body");
                    if ((marketStatuses != null) && (!marketStatuses.isEmpty())) {
                        for (int i = 0; i < orders.size(); i++) {
                            PlainIntentI order = orders.get(i);
                            Iterator j = marketStatuses.iterator();
                            MarketStatusIntent status;
                            while (j.hasNext()) {
                                status = (MarketStatusIntent) j.next();
                                if (((request.getHighPart() == 0x13c) && (order.getStringExtra("aa0").length() != 6))
                                        || ((request.getHighPart() == 0x88) && (order.getStringExtra("aa0").length() != 5))
                                        || (Util.parseIntSafe(order.getStringExtra("aa0")) != status.getIntExtra("code", -1))) {
                                    continue;
                                } else {
                                    order.putExtra("aa1", status.getStringExtra("desp"));
                                    break;
                                }
                            }
                        }
                    }

                    // Counted down after names are filled in, whether or not the body had any
                    // entries.
                    if ((--pendingRequests) == 0) {
                        if (activity.isDialogShowing()) {
                            activity.hideLoadingDialog();
                        }
                        applyFilter();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the two name lookups queryStockNames sends, index 0 for shCodeList and index 1 for
     * hkCodeList; any other index returns null.
     */
    @Override
    protected PairedFlagIntent createRequest(int index) {
        PairedFlagIntent request = null;
        MainActivity activity = (MainActivity) getActivity();

        switch (index) {
            case 0:
                request = new PairedFlagIntent();
                request.setParts(316, 0);
                // quality is 0 when the activity has hasShAccess, 2 otherwise.
                request.putExtra("quality", activity.hasShAccess() ? 0 : 2);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                break;
            case 1:
                request = new PairedFlagIntent();
                request.setParts(136, 1);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                request.putExtra("quality", 2);
                // member_id falls back to the literal string null when nobody is logged in.
                request.putExtra("member_id", activity.isLoggedIn() ? activity.getUserSession().getStringExtra("member_id") : "null");
                request.putExtra("is_update", false);
                request.putExtra("type_id", 1);
                break;

            default:
                break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks views up; bindListeners uses both these views and the lists, adapter and
        // popup built in initViews.
        View view = layoutInflater.inflate(R.layout.fragment_order_history, container, false);

        // headingLayouts[i] pairs with headingIds[i], which selectHeading depends on.
        headingLayouts = new LinearLayout[headingIds.length];
        for (int i = 0; i < headingIds.length; i++) {
            headingLayouts[i] = (LinearLayout) view.findViewById(headingIds[i]);
        }

        marketListLayout = (RelativeLayout) view.findViewById(R.id.layout_order_history_market_list);
        periodListLayout = (RelativeLayout) view.findViewById(R.id.layout_order_history_period_list);
        searchLayout = (RelativeLayout) view.findViewById(R.id.layout_order_history_search);

        listView = (BounceListView) view.findViewById(R.id.list_view_order_history);

        searchHintView = (TextView) view.findViewById(R.id.text_view_order_history_search_hint);
        marketHeadingView = (TextView) view.findViewById(R.id.text_view_order_history_heading_market);
        periodHeadingView = (TextView) view.findViewById(R.id.text_view_order_history_heading_period);
        searchEdit = (EditText) view.findViewById(R.id.edit_text_order_history_search);

        errorView = (TextView) view.findViewById(R.id.text_view_error);
        return view;
    }

    @Override
    protected void initViews(View view) {
        orders = new ArrayList<>();
        // Positions 0 to 6 line up with matchesFilter cases 0 to 6, because the picked position
        // becomes marketIndex.
        marketNames = new ArrayList<String>() {
            {
                add(getString(R.string.order_status_market_all));
                add(getString(R.string.order_status_market_hk));
                add(getString(R.string.order_status_market_mamk));
                add(getString(R.string.order_status_market_shb));
                add(getString(R.string.order_status_market_szmk));
                add(getString(R.string.order_status_market_szb));
                add(getString(R.string.order_status_market_us));
            }
        };
        // Positions 0 to 2 are the periodIndex values that requestOrders turns into 30, 90 and 180
        // days.
        periodNames = new ArrayList<String>() {
            {
                add(getString(R.string.cms_order_history_period_1m));
                add(getString(R.string.cms_order_history_period_3m));
                add(getString(R.string.cms_order_history_period_6m));
            }
        };
        filteredOrders = new ArrayList<>();

        adapter = new OrderHistoryAdapter(getContext(), filteredOrders, this);

        popup = new CmsPopupHandler(getActivity(), view.findViewById(R.id.view_popup), this);

        // Both start at entry 0, matching the heading texts that bindListeners sets.
        marketIndex = 0;
        periodIndex = 0;
    }

    @Override
    public void onReceiveEvent(int requestId) {
        switch (requestId) {
            case 1:
                // refresh: reload the order list
                popup.hide();
                requestOrders();
                break;

            default:
                super.onReceiveEvent(requestId);
                break;
        }
    }

    @Override
    protected void bindListeners(View view) {
        // Headings show entry 0, in step with marketIndex and periodIndex from initViews.
        marketHeadingView.setText(marketNames.get(0));
        periodHeadingView.setText(periodNames.get(0));

        for (int i = 0; i < headingLayouts.length; i++) {
            headingLayouts[i].setOnClickListener(this);
        }
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters the loaded rows on the device; no request is sent.
                searchHintView.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
                searchText = s.toString();
                applyFilter();
            }
        });
        Util.hideKeyboard(getActivity(), searchEdit);

        searchLayout.setOnClickListener(this);
        marketListLayout.setOnClickListener(this);
        periodListLayout.setOnClickListener(this);

        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // Starts on the first heading, so sideIndex is 0 and rows of either side show.
        selectHeading(headingIds[0]);

        errorView.setVisibility(View.GONE);
        errorView.setText("");

        // First load of the order list, made once the listeners are in place.
        requestOrders();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Side headings only refilter what is already loaded.
            case R.id.layout_order_history_heading_all:
                selectHeading(v.getId());
                applyFilter();
                break;
            case R.id.layout_order_history_heading_buy:
                selectHeading(v.getId());
                applyFilter();
                break;
            case R.id.layout_order_history_heading_sell:
                selectHeading(v.getId());
                applyFilter();
                break;
            // The popup opens on the current selection, and pendingPopupId records which list it
            // holds so onItemClick can act on the pick.
            case R.id.layout_order_history_market_list:
                popup.setItems(marketNames);
                popup.showAnchoredTo(marketListLayout, 1, marketIndex);
                pendingPopupId = R.id.layout_order_history_market_list;
                break;
            case R.id.layout_order_history_period_list:
                popup.setItems(periodNames);
                popup.showAnchoredTo(periodListLayout, 1, periodIndex);
                pendingPopupId = R.id.layout_order_history_period_list;
                break;
            case R.id.layout_order_history_search:
                searchEdit.requestFocus();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // Only picks from the popup list act here; the order list also reports its clicks to this
        // method, but they fall through.
        if (adapterView.getId() == R.id.list_view_popup_item) {
            switch (pendingPopupId) {
                case R.id.layout_order_history_market_list:
                    popup.hide();
                    marketHeadingView.setText((String) adapterView.getAdapter().getItem(index));
                    marketIndex = index;
                    applyFilter();
                    break;
                case R.id.layout_order_history_period_list:
                    popup.hide();
                    periodHeadingView.setText((String) adapterView.getAdapter().getItem(index));
                    // A new period changes the date range sent to the server, so orders are
                    // fetched again instead of refiltered.
                    periodIndex = index;
                    requestOrders();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        popup.hide();
    }

    /**
     * Tests a row's market string against marketIndex, comparing with the Market names and
     * ignoring case. Cases 2 and 4 split mamk rows by the type getMarketType gives the six-digit
     * code, SHA for case 2 and SZA for case 4. Case 7 keeps markets outside the five named ones,
     * and an index outside 0 to 7 matches nothing.
     */
    public boolean matchesFilter(String market, String stockCode) {
        switch (marketIndex) {
            case 0:
                return true;
            case 1:
                return market.equalsIgnoreCase(Market.HKEX.name());
            case 2:
                return market.equalsIgnoreCase(Market.MAMK.name())
                        && (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(stockCode)))) == AppUrls.MarketCode.SHA);
            case 3:
                return market.equalsIgnoreCase(Market.SHAN.name());
            case 4:
                return market.equalsIgnoreCase(Market.MAMK.name())
                        && (Util.getMarketType(String.format("%06d", Math.abs(Util.parseIntSafe(stockCode)))) == AppUrls.MarketCode.SZA);
            case 5:
                return market.equalsIgnoreCase(Market.SHEN.name());
            case 6:
                return market.equalsIgnoreCase(Market.USA.name());
            case 7:
                return !(market.equalsIgnoreCase(Market.HKEX.name())
                        || market.equalsIgnoreCase(Market.MAMK.name())
                        || market.equalsIgnoreCase(Market.SHAN.name())
                        || market.equalsIgnoreCase(Market.SHEN.name())
                        || market.equalsIgnoreCase(Market.USA.name()));
            default:
                break;
        }
        return false;
    }

    /**
     * Marks every child of the matching heading selected and deselects the others, then sets
     * sideIndex to that heading's position. An id not in headingIds deselects all three and leaves
     * sideIndex as it was.
     */
    public void selectHeading(int headingId) {
        for (int i = 0; i < headingIds.length; i++) {
            if (headingId == headingIds[i]) {
                for (int j = 0; j < headingLayouts[i].getChildCount(); j++) {
                    headingLayouts[i].getChildAt(j).setSelected(true);
                }
                switch (i) {
                    case 0:
                        sideIndex = 0;
                        break;
                    case 1:
                        sideIndex = 1;
                        break;
                    case 2:
                        sideIndex = 2;
                        break;
                    default:
                        break;
                }
            } else {
                for (int j = 0; j < headingLayouts[i].getChildCount(); j++) {
                    headingLayouts[i].getChildAt(j).setSelected(false);
                }
            }
        }
    }

    /**
     * Rebuilds filteredOrders in place from orders, by market, then search text, then side; every
     * load path ends here.
     */
    public void applyFilter() {
        filteredOrders.clear();
        for (int i = 0; i < orders.size(); i++) {
            if (matchesFilter(orders.get(i).getStringExtra("aa10"), orders.get(i).getStringExtra("aa0"))) {
                // For usa rows the code is tested against the upper-cased search text, so
                // lowercase input can still match an upper-case code, while other markets test the
                // code against the text as typed. Names are matched ignoring case in both
                // branches.
                if (orders.get(i).getStringExtra("aa10").equalsIgnoreCase(Market.USA.name())){
                    if (searchText.isEmpty() || orders.get(i).getStringExtra("aa1").toUpperCase().contains(searchText.toUpperCase())
                            || orders.get(i).getStringExtra("aa0").contains(searchText.toUpperCase())){
                        switch (sideIndex) {
                            case 0:
                                filteredOrders.add(orders.get(i));
                                break;
                            case 1:
                                // aa8 is true when the side was 'B'; a row without it counts as
                                // true.
                                if (orders.get(i).getBooleanExtra("aa8", true)) {
                                    filteredOrders.add(orders.get(i));
                                }
                                break;
                            case 2:
                                if (!orders.get(i).getBooleanExtra("aa8", true)) {
                                    filteredOrders.add(orders.get(i));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }else {
                    if (searchText.isEmpty() || orders.get(i).getStringExtra("aa1").toUpperCase().contains(searchText.toUpperCase())
                            || orders.get(i).getStringExtra("aa0").contains(searchText)){
                        switch (sideIndex) {
                            case 0:
                                filteredOrders.add(orders.get(i));
                                break;
                            case 1:
                                if (orders.get(i).getBooleanExtra("aa8", true)) {
                                    filteredOrders.add(orders.get(i));
                                }
                                break;
                            case 2:
                                if (!orders.get(i).getBooleanExtra("aa8", true)) {
                                    filteredOrders.add(orders.get(i));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Newest first, since rhs is compared to lhs. A time that fails to parse makes the pair
        // compare as equal instead of stopping the sort.
        Collections.sort(filteredOrders, new Comparator<PlainIntentI>() {
            @Override
            public int compare(PlainIntentI lhs, PlainIntentI rhs) {
                if ((lhs == null) || (rhs == null)) {
                    return 0;
                }
                try {
                    return dateFormat.parse(rhs.getStringExtra("aa6")).compareTo(dateFormat.parse(lhs.getStringExtra("aa6")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        adapter.notifyDataSetChanged();
        // Scrolls back to the top after every refilter.
        listView.setSelection(0);

        // errorView is cleared only when rows are shown, so a no-record message stays when nothing
        // matches.
        if (filteredOrders.size() > 0) {
            errorView.setVisibility(View.GONE);
            errorView.setText("");
        }
        // Ends the loading dialog from requestOrders and any refresh the list started.
        if (((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).hideLoadingDialog();
        }
        if (listView.isRefreshing()) {
            listView.setRefreshing(false);
        }
    }

    /**
     * Constant names are compared, ignoring case, with the aa10 market strings in matchesFilter
     * and applyFilter.
     */
    public enum Market {
        HKEX, SHEN, SHAN, MAMK, USA, OTHER
    }
}
