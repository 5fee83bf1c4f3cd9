/*
 * Shows the user's orders as a list filtered by market and by status tab, and lets the user cancel
 * or amend one. Loading runs as a chain. loadGreyMarketStocks fetches grey-market names over HTTP,
 * reloadOrders fetches the order list, and handleOrderList starts name queries for HK, mainland
 * and other symbols; filterOrders draws the list only when the last of those queries ends. An
 * amend starts with a symbol search whose reply opens the amend dialog, sometimes after a warning.
 * Event 505 then asks for the trading password, and event 502 runs holdings and spread checks for
 * HKEX orders before the amend confirmation. Most callbacks post their work to the UI thread and
 * share selectedOrder, pendingAction, editedPrice and pendingRequests.
 */
package app.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.android.dm.model.GreyMarketModel;
import com.valletro.cms.CmsPopupHandler;
import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.cms.ui.HeaderListAdapter;
import app.core2.AbstractRequestCallback;
import app.dialog.AmendOrderDialog;
import app.dialog.AmendOrderDialog2;
import app.dialog.ConfirmDialog;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model4.PlainIntentE;
import app.model4.PlainIntentJ;

import q2.BatchResponse;
import q2.HoldingResponse;
import q2.OrderListResponse;
import q2.Request;
import app.api.WithdrawalResultResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class OrderStatusFragment extends BaseTradingFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Tab layouts in tab order. The position of the clicked id becomes headingIndex, which
     * filterOrders reads as 0 all, 1 queued, 2 matched and 3 inactive, so this order and the
     * filter cases must stay in step.
     */
    private static final int[] headingIds = new int[]{
            R.id.layout_order_status_heading_all,
            R.id.layout_order_status_heading_queued,
            R.id.layout_order_status_heading_matched,
            R.id.layout_order_status_heading_inactive};

    /**
     * Built in initViews over filteredItems; filterOrders notifies it each time it refills that
     * list.
     */
    private HeaderListAdapter adapter;
    private BounceListView orderListView;
    private TextView headingText;
    private RelativeLayout marketFilterLayout;
    private LinearLayout[] headingLayouts;
    private TextView errorText;
    /**
     * Every order from the last successful load, with names filled in as the name replies arrive;
     * replies of type 136 or 316 may also remove entries. filterOrders copies the matching ones
     * into filteredItems.
     */
    private ArrayList<PlainIntentJ> orderItems;
    /**
     * The list the adapter was built with; filterOrders clears and refills this same instance
     * rather than assigning a new list.
     */
    private ArrayList<PlainIntentJ> filteredItems;
    /**
     * Refilled by loadGreyMarketStocks before each first load; handleOrderList matches orders of
     * trading type G against it by numeric code.
     */
    private ArrayList<GreyMarketModel> greyMarketStocks;
    /**
     * Market popup labels. The tapped position becomes marketIndex, so their order must match the
     * cases of matchesMarketFilter.
     */
    private ArrayList<String> marketNames;
    /**
     * Position in marketNames; 0 means every market. Set only from the popup position in
     * onItemClick.
     */
    private int marketIndex;
    private int headingIndex;
    private CmsPopupHandler marketPopup;
    private AmendOrderDialog2 amendDialog;
    private AmendOrderDialog amendConfirmDialog;

    private String[] tradingTypeSymbols;
    private ArrayList<String> tradingTypeFlags;

    /**
     * Set by the cancel button or by event 505 before the trading-password check; event 502 reads
     * it once and then resets it to NA.
     */
    PendingAction pendingAction = PendingAction.NA;
    /**
     * The order the user last tapped amend or cancel on. Later replies and dialogs act on this
     * object, and extras put on it, such as aa15, stay on that list entry until the next load
     * replaces the list.
     */
    PlainIntentJ selectedOrder = null;
    /**
     * Price text read from the view of event 502, put into amend, cancel and modify requests, and
     * cleared after events 503 and 504 send theirs.
     */
    private String editedPrice = "";
    // number of stock name queries still outstanding
    private int pendingRequests = 0;

    /**
     * Receives modify-order replies; SpreadCheckHandler chooses between the spread warning and the
     * amend confirmation.
     */
    private AbstractRequestCallback modifyOrderHandler = new SpreadCheckHandler(this);

    private AbstractRequestCallback loadOrdersHandler = new AbstractRequestCallback() {

        // Rebuilds orderItems from the reply rows, gives G orders their grey-market names and then
        // starts the name queries; called on the UI thread from onSuccess.
        private void handleOrderList(OrderListResponse response) {
            errorText.setVisibility(android.widget.TextView.GONE);
            errorText.setText("");

            // Cleared first, so each reply replaces the list; rows are never merged with an
            // earlier load.
            orderItems.clear();
            int size = response.getSize();
            for (int i = 0; i < size; i++) {
                response.moveToRow(i);

                Intent order = new PlainIntentJ();
                // hkex symbols are zero-padded to five digits and other non-US markets to six. For
                // example "700" on hkex becomes "00700" and "1" elsewhere becomes "000001".
                // Math.abs keeps a minus sign out of the padded text, so "-5" gives "00005".
                if (response.getMarketId().equalsIgnoreCase("hkex"))
                    order.putExtra("aa0", String.format("%05d", Math.abs(Util.parseIntSafe(response.getSymbol()))));
                else if (response.getMarketId().equalsIgnoreCase("usa")) {
                    order.putExtra("aa0", response.getSymbol());
                } else
                    order.putExtra("aa0", String.format("%06d", Math.abs(Util.parseIntSafe(response.getSymbol()))));

                order.putExtra("aa1", response.getDescription());
                order.putExtra("aa2", response.getMarketId());
                // Stored as a boolean that is true only when the side is 'B', so every sell reads
                // false.
                order.putExtra("aa14", response.getSide() == 'B');
                order.putExtra("aa5", response.getQuantity());
                order.putExtra("aa4", response.getPrice());
                order.putExtra("aa6", response.getMatchQuantity());
                order.putExtra("aa8", response.getOrderId());
                order.putExtra("aa10", response.getOrderType());
                order.putExtra("aa9", response.getTradeType());
                order.putExtra("aa7", response.getSpreadType());
                String status = response.getStatus();
                int spreadType = response.getSpreadType();
                // A rejected order with a spread type above zero is stored as Waiting.
                // filterOrders then lists it under the queued tab instead of the matched or
                // inactive tab.
                if (status.equalsIgnoreCase("Reject") && spreadType > 0) {
                    order.putExtra("aa3", "Waiting");
                } else {
                    order.putExtra("aa3", response.getStatus());
                }
                orderItems.add((PlainIntentJ) order);
            }

            // Language 0, 1 and 2 pick stockNameEn, stockNameChnSim and stockNameChnTra; any other
            // value leaves the name that came with the reply.
            int selectedLanguage = intentData.getIntExtra("language", 0);
            try {
                if (orderItems.size() > 0) {
                    for (int i = 0; i < orderItems.size(); i++) {
                        String tradingType = orderItems.get(i).getStringExtra("aa9");
                        int stockCode = Util.parseIntSafe(orderItems.get(i).getStringExtra("aa0"));
                        // Only orders of trading type G take a grey-market name. A G order with no
                        // code match gets an empty name, and the later name replies skip G orders,
                        // so these names are never overwritten.
                        if (tradingType.equalsIgnoreCase("G")) {
                            boolean isGrey = false;
                            for (int j = 0; j < greyMarketStocks.size(); j++) {
                                // Integer.parseInt throws on a non-numeric code. The catch below
                                // logs it and ends the loop, so every order after that point keeps
                                // the name from the reply.
                                int code = Integer.parseInt(greyMarketStocks.get(j).stockCode);
                                // The inner loop does not break, so when codes repeat the last
                                // matching entry's name wins.
                                if (stockCode == code) {
                                    switch (selectedLanguage) {
                                        case 0:
                                            orderItems.get(i).putExtra("aa1", greyMarketStocks.get(j).stockNameEn);
                                            break;
                                        case 1:
                                            orderItems.get(i).putExtra("aa1", greyMarketStocks.get(j).stockNameChnSim);
                                            break;
                                        case 2:
                                            orderItems.get(i).putExtra("aa1", greyMarketStocks.get(j).stockNameChnTra);
                                            break;
                                    }
                                    isGrey = true;
                                }
                            }
                            if (!isGrey) {
                                orderItems.get(i).putExtra("aa1", "");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Util.logException(ex);
            }
            // Runs even after a caught exception, so the name queries and the final draw still
            // happen.
            queryStockNames();
        }

        @Override
        public void onSuccess(Request request, Object response) {
            // The reply can arrive after the fragment is detached, when there is no activity.
            if (response instanceof OrderListResponse && isAdded()) {
                OrderListResponse orderListResponse = (OrderListResponse) response;
                // "Error.NoRecord" is shown inline in errorText as an empty list. Other errors go
                // to a popup. On other errors orderItems keeps its previous contents.
                if (orderListResponse.hasError()) {
                    if (orderListResponse.getErrorCode().equals("Error.NoRecord")) {
                        ((MainActivity) getActivity()).setTextOnUiThread(errorText, orderListResponse.getErrorMessage());
                        // Both steps touch orderItems and views, so they run on the UI thread.
                        // filterOrders then draws an empty list and hides loading.
                        getActivity().runOnUiThread(() -> {
                            orderItems.clear();
                            filterOrders();
                        });
                    } else
                        ((MainActivity) getActivity()).showMessage(orderListResponse.getErrorMessage(), orderListResponse.getErrorCode());
                } else {
                    getActivity().runOnUiThread(() -> handleOrderList(orderListResponse));
                }
            }
        }

        @Override
        public void handleError(Request request, Exception ex) {
            Util.logInfo("OrderStatusFragment", "Loading Test: mOrderStatusRequestHandler error2: " + ex.toString());
            // A failed load only ends the loading dialog; orderItems and the shown list keep their
            // previous contents.
            if (getActivity() != null) {
                if (((MainActivity) getActivity()).isDialogShowing()) {
                    ((MainActivity) getActivity()).hideLoadingDialog();
                }
            }
        }
    };

    private AbstractRequestCallback cancelOrderHandler = new AbstractRequestCallback() {

        // A rejection with server text shows that text, a rejection without text shows a plain
        // rejected dialog, and success shows the accepted dialog. Every WithdrawalResultResponse
        // then reloads the list; any other response type only hides loading.
        private void handleCancelResult(Object response) {
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            if (response instanceof WithdrawalResultResponse) {
                WithdrawalResultResponse withdrawalResponse = (WithdrawalResultResponse) response;
                if (withdrawalResponse.hasError()) {
                    if (!withdrawalResponse.getErrorMessage().equals("")) {
                        Util.showSuccessFailDialog(getChildFragmentManager(),
                                getString(R.string.cms_dialog_amend_cancel_fail_success_cancel_order_rejected), withdrawalResponse.getErrorMessage(),
                                false, null);
                    } else
                        Util.showSuccessFailSimple(getChildFragmentManager(),
                                getString(R.string.cms_dialog_amend_cancel_fail_success_cancel_order_rejected), false, null);
                } else {
                    Util.showSuccessFailSimple(getChildFragmentManager(),
                            getString(R.string.cms_dialog_amend_cancel_fail_success_cancel_order_accepted), true, null);
                }
                reloadOrders();
            }
        }

        @Override
        public void onSuccess(Request request, Object response) {
            // Posted to the UI thread because the result shows dialogs and hides loading.
            getActivity().runOnUiThread(() -> handleCancelResult(response));
        }

        @Override
        public void handleError(Request request, Exception ex) {
            // A failed cancel request shows the rejected dialog but, unlike a failed amend, does
            // not reload the list.
            showRequestRejected(R.string.cms_dialog_amend_cancel_fail_success_cancel_order_rejected, false);
        }
    };

    private AbstractRequestCallback amendOrderHandler = new AbstractRequestCallback() {

        // A rejection with server text goes to showError. A rejection without text shows that
        // empty message, plus a dialog whose title follows isAccepted but which is always flagged
        // as failed. With no error, isAccepted picks both the title and the success flag. Every
        // WithdrawalResultResponse then reloads the list.
        private void handleAmendResult(Object response) {
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            if (response instanceof WithdrawalResultResponse) {
                WithdrawalResultResponse withdrawalResponse = (WithdrawalResultResponse) response;
                if (withdrawalResponse.hasError()) {
                    if (!withdrawalResponse.getErrorMessage().equals("")) {
                        OrderStatusFragment.this.showError(withdrawalResponse.getErrorMessage(), withdrawalResponse.getErrorCode());
                    } else {
                        ((MainActivity) getActivity()).showMessage(withdrawalResponse.getErrorMessage(), withdrawalResponse.getErrorCode());
                        Util.showSuccessFailSimple(getChildFragmentManager(),
                                getString(!withdrawalResponse.isAccepted() ? R.string.cms_dialog_amend_cancel_fail_success_amend_order_rejected : R.string.cms_dialog_amend_cancel_fail_success_amend_order_accepted),
                                false, null);
                    }
                } else {
                    Util.showSuccessFailSimple(getChildFragmentManager(),
                            getString(!withdrawalResponse.isAccepted() ? R.string.cms_dialog_amend_cancel_fail_success_amend_order_rejected : R.string.cms_dialog_amend_cancel_fail_success_amend_order_accepted),
                            withdrawalResponse.isAccepted(), null);
                }
                reloadOrders();
            }
        }

        @Override
        public void onSuccess(Request request, Object response) {
            getActivity().runOnUiThread(() -> handleAmendResult(response));
        }

        @Override
        public void handleError(Request request, Exception ex) {
            // true reloads the list after a failed amend.
            showRequestRejected(R.string.cms_dialog_amend_cancel_fail_success_amend_order_rejected, true);
        }
    };

    protected AbstractRequestCallback stockNameHandler = new AbstractRequestCallback() {

        // The raw reply is split on "|" and fields from index 2 are split on ";". Each order takes
        // the second token of the first field whose first token equals its padded aa0, ignoring
        // case.
        private void handleStockNames(BatchResponse batchResponse) {
            if (!batchResponse.hasError()) {
                String rawBody = batchResponse.getRawData().toString();
                String[] stockData = rawBody.split("\\|");
                for (PlainIntentJ order : orderItems) {
                    for (int i = 2; i < stockData.length; i++) {
                        String[] tokens = stockData[i].split(";");
                        if (tokens[0].equalsIgnoreCase(order.getStringExtra("aa0"))) {
                            // G orders keep their grey-market name but still stop the search at
                            // their match.
                            if (!order.getStringExtra("aa9").equalsIgnoreCase("G"))
                                order.putExtra("aa1", tokens[1]);
                            break;
                        }
                    }
                }
            }
            // Also reached on an error reply, so a failed batch still counts toward
            // pendingRequests and cannot keep the list from drawing.
            nameQueryDone();
        }

        @Override
        public void onSuccess(Request request, Object response) {
            if (response instanceof BatchResponse) {
                BatchResponse batchResponse = (BatchResponse) response;
                getActivity().runOnUiThread(() -> handleStockNames(batchResponse));
            }
        }

        @Override
        public void handleError(Request request, Exception ex) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> nameQueryDone());
            }
        }
    };

    /**
     * One name query (136, 316 or the US batch) has ended, answered or not. Only the last
     * outstanding one hides loading and filters, so the list is drawn once with all names filled in.
     */
    private void nameQueryDone() {
        pendingRequests--;
        if (pendingRequests == 0) {
            MainActivity act = (MainActivity) getActivity();
            if (act.isDialogShowing())
                act.hideLoadingDialog();
            filterOrders();
        }
    }

    /** A cancel or amend request that failed: loading ends and the order reads as rejected. */
    private void showRequestRejected(int messageId, boolean reload) {
        // Null when the fragment is detached, and then nothing is shown or reloaded.
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            act.runOnUiThread(() -> {
                if (act.isDialogShowing()) {
                    act.hideLoadingDialog();
                }
                Util.showSuccessFailSimple(getChildFragmentManager(), getString(messageId), false, null);
                if (reload) {
                    reloadOrders();
                }
            });
        }
    }

    /**
     * Taken from the last dtdc_currency entry of the symbol search reply. When it is empty, an
     * HKEX sell amend skips both holdings checks.
     */
    private String dtdcSymbol = "";
    /**
     * Holding quantity of the order's own symbol from the amendPriceHandler reply; compared with
     * amendPrice.
     */
    private double amendHoldingsQuantity = 0;
    /**
     * Holding quantity of dtdcSymbol. A value of zero selects the may-be-rejected warning in
     * showSellHoldingsWarning.
     */
    private double holdingsQuantity = 0;
    /**
     * Parsed from the order's aa13 at event 502, for HKEX sells that carry aa15 data.
     */
    private double amendPrice = 0;

    /**
     * First holdings check for an HKEX sell amend. If amendPrice exceeds the holding quantity of
     * the order's own symbol, the holdings of dtdcSymbol are queried next. Otherwise, and on an
     * error reply or a failed request, the modify request is sent at once.
     */
    private AbstractRequestCallback amendPriceHandler = new AbstractRequestCallback() {

        private void handleHoldingsForModify(HoldingResponse holdingsResponse) {
            ((MainActivity) getActivity()).hideLoadingDialog();
            if (holdingsResponse.hasError()) {
                sendModifyOrder(true, selectedOrder);
            } else {
                amendHoldingsQuantity = holdingsResponse.getHoldingQuantity();
                // For example, an amendPrice of 3000 against holdings of 2000 goes on to
                // checkSellHoldings, while holdings of 5000 send the modify request directly.
                if (amendPrice > amendHoldingsQuantity) {
                    checkSellHoldings(dtdcSymbol);
                } else {
                    sendModifyOrder(true, selectedOrder);
                }
            }
        }

        private void hideProgress() {
            ((MainActivity) getActivity()).hideLoadingDialog();
        }

        @Override
        public void onSuccess(Request request, Object response) {
            if (response instanceof HoldingResponse) {
                HoldingResponse holdingsResponse = (HoldingResponse) response;
                getActivity().runOnUiThread(() -> handleHoldingsForModify(holdingsResponse));
            }
        }

        @Override
        public void handleError(Request request, Exception ex) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    hideProgress();
                    sendModifyOrder(true, selectedOrder);
                });
            }
        }
    };

    private AbstractRequestCallback sellHoldingsHandler = new AbstractRequestCallback() {

        // An error reply skips the warning and sends the modify request. Otherwise the holdings of
        // dtdcSymbol decide which warning showSellHoldingsWarning shows.
        private void handleHoldingsForSell(HoldingResponse holdingsResponse) {
            ((MainActivity) getActivity()).hideLoadingDialog();
            if (holdingsResponse.hasError()) {
                sendModifyOrder(true, selectedOrder);
            } else {
                holdingsQuantity = holdingsResponse.getHoldingQuantity();
                showSellHoldingsWarning();
            }
        }

        private void hideProgress() {
            ((MainActivity) getActivity()).hideLoadingDialog();
        }

        @Override
        public void onSuccess(Request request, Object response) {
            if (response instanceof HoldingResponse) {
                HoldingResponse holdingsResponse = (HoldingResponse) response;
                getActivity().runOnUiThread(() -> handleHoldingsForSell(holdingsResponse));
            }
        }

        @Override
        public void handleError(Request request, Exception ex) {
            // A failed holdings query does not block the amend: loading is hidden and the modify
            // request is still sent.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    hideProgress();
                    sendModifyOrder(true, selectedOrder);
                });
            }
        }
    };

    /**
     * Handles replies keyed by the request's high part. Types 136 and 316 carry codes, names and
     * lot sizes for the name queries, and type 812 answers the amend symbol search. A status other
     * than 0, or a missing one read as 5, still ends a name query or opens the amend dialog
     * without checks.
     */
    @Override
    public void onResponse(Response response) {
        MainActivity act = (MainActivity) getActivity();
        if (act != null && !act.isFinishing()) {
            PairedFlagIntent request = response.getParcelableExtra("request");
            int status = response.getIntExtra("status", 5);
            if (status == 0) {
                switch (request.getHighPart()) {
                    case 136:
                    case 316: {
                        // Returned items are matched to orders by numeric code. Each match fills
                        // aa11 with the lot size and, for orders that are not G, aa1 with the
                        // name.
                        ArrayList<MarketStatusIntent> stocks = response.getParcelableArrayListExtra("body");
                        ArrayList<Intent> invalidStocks = new ArrayList<>();
                        boolean isValidStock = false;

                        if (stocks != null && !stocks.isEmpty()) {
                            for (int i = 0; i < orderItems.size(); i++) {
                                PlainIntentJ stock = orderItems.get(i);
                                for (Intent s : stocks) {
                                    final MarketStatusIntent quote = (MarketStatusIntent) s;
                                    isValidStock = false;
                                    // Replies of type 316 apply only to six-digit symbols and
                                    // replies of type 136 only to five-digit ones. A skipped order
                                    // leaves isValidStock false, but it is removed below only when
                                    // its market fits the reply type.
                                    if (request.getHighPart() == 316 && stock.getStringExtra("aa0").length() != 6)
                                        continue;
                                    if (request.getHighPart() == 136 && stock.getStringExtra("aa0").length() != 5)
                                        continue;
                                    // Matched by numeric value, so "00700" matches code 700. G
                                    // orders keep their own name but still get the lot size in
                                    // aa11.
                                    if (Util.parseIntSafe(stock.getStringExtra("aa0")) == quote.getIntExtra("code", -1)) {
                                        if (!stock.getStringExtra("aa9").equalsIgnoreCase("G")) {
                                            stock.putExtra("aa1", quote.getStringExtra("desp"));
                                        }
                                        stock.putExtra("aa11", quote.getLongExtra("lot_size", -1));
                                        isValidStock = true;
                                        break;
                                    }
                                }
                                if (!isValidStock) {
                                    // For a 136 reply, unmatched hkex orders are removed unless
                                    // the symbol starts with "8". For a 316 reply, unmatched mamk,
                                    // shan or shen orders are removed. Orders of other markets are
                                    // never removed here.
                                    if (request.getHighPart() == 136) {
                                        if (stock.getStringExtra("aa2").equalsIgnoreCase("hkex")) {
                                            if (!stock.getStringExtra("aa0").startsWith("8"))
                                                invalidStocks.add(orderItems.get(i));
                                        }
                                    } else {
                                        if (stock.getStringExtra("aa2").equalsIgnoreCase("mamk") ||
                                                stock.getStringExtra("aa2").equalsIgnoreCase("shan") ||
                                                stock.getStringExtra("aa2").equalsIgnoreCase("shen")) {
                                            invalidStocks.add(orderItems.get(i));
                                        }
                                    }
                                }
                            }
                            // Removal runs as a separate pass so that the index loop above does
                            // not shift under it. Each entry removes at most one order that is not
                            // G and has the same symbol.
                            for (int i = 0; i < invalidStocks.size(); i++) {
                                Intent stock = invalidStocks.get(i);
                                for (int j = 0; j < orderItems.size(); j++) {
                                    PlainIntentJ order = orderItems.get(j);
                                    if (stock.getStringExtra("aa0").equals(order.getStringExtra("aa0")) && !order.getStringExtra("aa9").equalsIgnoreCase("G")) {
                                        orderItems.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        // Called once per reply, after any removals, so the final filterOrders
                        // sees the pruned list.
                        nameQueryDone();
                        break;
                    }
                    case 812: {
                        // Reset for each search so that a symbol from an earlier amend cannot
                        // carry over into this one.
                        dtdcSymbol = "";
                        ArrayList<MarketStatusIntent> dtdc = response.getParcelableArrayListExtra("body");
                        if (dtdc != null && !dtdc.isEmpty()) {
                            // Compared as an int, so the padded symbol "00700" matches code 700.
                            int orderSymbol = Util.parseIntSafe(selectedOrder.getStringExtra("aa0"));
                            for (int i = 0; i < dtdc.size(); i++) {
                                MarketStatusIntent quote = dtdc.get(i);
                                if (quote.getIntExtra("code", 0) == orderSymbol) {
                                    if (quote.hasExtra("dtdc_currency")) {
                                        ArrayList<MarketStatusIntent> currencyItems = quote.getParcelableArrayListExtra("dtdc_currency");

                                        // Stored on the selected order, so it stays on that list
                                        // entry until the list is reloaded.
                                        selectedOrder.putExtra("aa15", currencyItems);
                                        break;
                                    }
                                }
                            }
                        }

                        // aa15 may come from this reply or from an earlier search on the same
                        // order object.
                        if (selectedOrder.hasExtra("aa15")) {
                            ArrayList<MarketStatusIntent> dtdcData = selectedOrder.getParcelableArrayListExtra("aa15");
                            // Each pass overwrites dtdcSymbol, so the last entry wins: with two
                            // entries, the second entry's dtdc_symbol is kept.
                            for (int j = 0; j < dtdcData.size(); j++) {
                                dtdcSymbol = dtdcData.get(j).getStringExtra("dtdc_symbol");
                            }
                            // The warning is shown only for sells, where aa14 is false. Buys, and
                            // orders without a dtdc symbol, go straight to the amend dialog.
                            if (!dtdcSymbol.isEmpty() && selectedOrder.hasExtra("aa14") && !selectedOrder.getBooleanExtra("aa14", true)) {
                                showDtdcWarning();
                            } else {
                                showAmendDialog(selectedOrder);
                            }
                        } else {
                            showAmendDialog(selectedOrder);
                        }

                        break;
                    }
                }
            } else {
                // A failed reply still ends its name query. A failed search opens the amend dialog
                // with no dtdc checks, and leaves dtdcSymbol as the earlier search set it.
                switch (request.getHighPart()) {
                    case 316:
                    case 136: {
                        nameQueryDone();
                        break;
                    }
                    case 812: {
                        showAmendDialog(selectedOrder);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Refills greyMarketStocks and then loads orders, so grey-market names are ready before
     * handleOrderList uses them. A success, a parse error and a failure all call reloadOrders.
     */
    public void loadGreyMarketStocks() {
        // Loading from an earlier step is hidden here; reloadOrders shows it again.
        if (((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).hideLoadingDialog();
        }

        // Cleared in place, so handleOrderList reads the same instance; the list is created when
        // it is null.
        if (greyMarketStocks != null) {
            greyMarketStocks.clear();
        } else {
            greyMarketStocks = new ArrayList<>();
        }
        try {
            Util.httpGetAsync("https://customer.broker.example/api/eipo-service/ipoMasterAA/ipolList?status=B" + "&bsstoken=", new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException ex) {
                    reloadOrders();
                    Util.logException(ex);
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    try {
                        String jsonData = response.body().string();
                        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                        // Gson reads the body as a JSON array. A null or empty result leaves
                        // greyMarketStocks empty, and every G order then gets an empty name.
                        GreyMarketModel[] items = builder.create().fromJson(jsonData, GreyMarketModel[].class);
                        if (items != null && items.length > 0) {
                            Collections.addAll(greyMarketStocks, items);
                        }
                        reloadOrders();
                    } catch (Exception ex) {
                        reloadOrders();
                        Util.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            // Reached when the request cannot even start; orders still load, but without
            // grey-market names.
            reloadOrders();
            Util.logException(ex);
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int type) {
        MainActivity activity = (MainActivity) getActivity();
        PairedFlagIntent request = null;
        switch (type) {
            case 0: {
                request = new PairedFlagIntent();
                request.setParts(316, 0);
                request.putExtra("quality", activity.hasShAccess() ? 0 : 2);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                break;
            }
            case 1: {
                request = new PairedFlagIntent();
                request.setParts(136, 1);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                request.putExtra("quality", 2);
                request.putExtra("member_id", (activity != null && activity.isLoggedIn()) ? activity.getUserSession()
                        .getStringExtra("member_id") : "null");
                request.putExtra("is_update", false);
                request.putExtra("type_id", 1);
                break;
            }
            case 2: {
                request = new PairedFlagIntent();
                request.setHighPart(812);
                request.putExtra("language", intentData.getIntExtra("language", 0));
                request.putExtra("category_id", "4");
            }
            default:
        }
        return request;
    }

    /**
     * marketIndex follows the marketNames order: 0 all, 1 HKEX, 2 MAMK codes of type SHA, 3 SHAN,
     * 4 MAMK codes of type SZA, 5 SHEN, 6 USA, 7 trading type G. MAMK codes are padded to six
     * digits before Util.getMarketType classifies them. A non-MAMK order on index 2 or 4, and any
     * other index, is rejected.
     */
    public boolean matchesMarketFilter(String marketCode, String symbolCode, String tradingType) {
        boolean isMatched = true;
        switch (marketIndex) {
            case 0:
                return isMatched;
            case 1:
                return marketCode.equalsIgnoreCase(MarketType.HKEX.name());
            case 2:
                if (marketCode.equalsIgnoreCase(MarketType.MAMK.name())) {
                    return Util.getMarketType(
                            String.format("%06d", Math.abs(Util.parseIntSafe(symbolCode)))) == AppUrls.MarketCode.SHA;
                }
                break;
            case 3:
                return marketCode.equalsIgnoreCase(MarketType.SHAN.name());
            case 4:
                if (marketCode.equalsIgnoreCase(MarketType.MAMK.name())) {
                    return Util.getMarketType(
                            String.format("%06d", Math.abs(Util.parseIntSafe(symbolCode)))) == AppUrls.MarketCode.SZA;
                }
                break;
            case 5:
                return marketCode.equalsIgnoreCase(MarketType.SHEN.name());
            case 6:
                return marketCode.equalsIgnoreCase(MarketType.USA.name());
            case 7:
                return tradingType.equalsIgnoreCase("G");
        }
        return false;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds its views. headingLayouts is filled in headingIds order,
        // so index i matches headingIndex i.
        View view = inflater.inflate(R.layout.fragment_order_status, container, false);
        orderListView = (BounceListView) view.findViewById(R.id.list_view_order_status);
        headingText = (TextView) view.findViewById(R.id.text_view_order_status_heading_market);
        headingLayouts = new LinearLayout[headingIds.length];
        marketFilterLayout = (RelativeLayout) view.findViewById(R.id.layout_order_stauts_market_list);
        errorText = (TextView) view.findViewById(R.id.text_view_error);

        for (int i = 0; i < headingIds.length; i++)
            headingLayouts[i] = (LinearLayout) view.findViewById(headingIds[i]);

        return view;
    }

    @Override
    protected void initViews(View view) {
        // Creates the lists and the adapter, which bindListeners needs.
        orderItems = new ArrayList<>();
        greyMarketStocks = new ArrayList<>();
        marketNames = new ArrayList<String>() {
            {
                add(getString(R.string.order_status_market_all));
                add(getString(R.string.order_status_market_hk));
                add(getString(R.string.order_status_market_mamk));
                add(getString(R.string.order_status_market_shb));
                add(getString(R.string.order_status_market_szmk));
                add(getString(R.string.order_status_market_szb));
                add(getString(R.string.order_status_market_us));
                add(getString(R.string.order_status_market_grey));
            }
        };
        filteredItems = new ArrayList<>();
        adapter = new HeaderListAdapter(getContext(), filteredItems, this);
        marketIndex = 0;

        tradingTypeSymbols = getResources().getStringArray(R.array.enterprise_iasia_trading_type_symbol);
        tradingTypeFlags = new ArrayList<>();

        // tradingTypeFlags gets one "Y" or "N" per character only when the main order's aa5 has
        // exactly five characters. Each 'S' gives "Y" and any other character "N", so "SNNSS"
        // gives Y, N, N, Y, Y. Any other length leaves the list empty.
        Intent orderData = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (!orderData.getStringExtra("aa5").isEmpty()) {
            char[] tradeTypeFlags = orderData.getStringExtra("aa5").toCharArray();
            if (tradeTypeFlags.length == 5) {
                for (int i = 0; i < tradeTypeFlags.length; i++) {
                    if (tradeTypeFlags[i] == 'S') {
                        tradingTypeFlags.add("Y");
                    } else {
                        tradingTypeFlags.add("N");
                    }
                }
            }
        }
    }

    /**
     * Sends a search for one symbol, as a keyword list with market_id 1, with this fragment as
     * listener. onResponse handles the reply and opens the dtdc warning or the amend dialog.
     */
    public void searchStock(String symbol) {
        ArrayList<String> symbols = new ArrayList<>();
        symbols.add(symbol);

        PairedFlagIntent request = getRequest(2);
        request.putExtra("keyword", symbols);
        request.putExtra("market_id", 1);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Event 1 closes the market popup and reloads the orders; every other event goes to the base
     * class.
     */
    @Override
    public void onReceiveEvent(int eventCode) {
        if (eventCode == 1) {
            marketPopup.hide();
            reloadOrders();
        } else
            super.onReceiveEvent(eventCode);
    }

    /**
     * Events 503 and 504 send the cancel or the amend and then clear editedPrice. The request
     * keeps the value it was given, because only the field is reassigned. Event 505 marks an amend
     * and asks for the trading password, event 502 carries out the pending action, and events 519
     * and 520 only show messages.
     */
    @Override
    public void onEventClick(int eventCode, View view) {
        switch (eventCode) {
            case 503:
                sendCancelOrder(selectedOrder);
                editedPrice = "";
                break;
            case 504:
                sendAmendOrder(selectedOrder);
                editedPrice = "";
                break;
            case 502:
                // Copied first because pendingAction is reset to NA once this step ends.
                PendingAction currentAction = pendingAction;

                // The price is read from the event view only when the main order's aa7 flag is
                // true; otherwise editedPrice keeps its value.
                if (((PlainIntentE) intentData.getParcelableExtra("aa01"))
                        .getBooleanExtra("aa7", false))
                    editedPrice = ((TextView) view).getText().toString();
                switch (currentAction) {
                    case CANCEL_ORDER:
                        // A cancel goes straight to the confirmation dialog, shown with isAmend
                        // false.
                        showAmendConfirm(false, selectedOrder);
                        break;
                    case AMEND_ORDER:
                        // HKEX amends go through the modify request so SpreadCheckHandler can warn
                        // first. Sells with aa15 data first check holdings when a dtdcSymbol is
                        // known. Orders on other markets open the amend confirmation directly.
                        if (selectedOrder.getStringExtra("aa2").equalsIgnoreCase("HKEX")) {
                            boolean isBuy = selectedOrder.getBooleanExtra("aa14", true);
                            boolean hasDtdcData = selectedOrder.hasExtra("aa15");

                            if (!isBuy && hasDtdcData) {
                                // Both quantities are zeroed so that values from an earlier amend
                                // are never compared.
                                amendHoldingsQuantity = 0;
                                holdingsQuantity = 0;
                                amendPrice = Double.parseDouble(selectedOrder.getStringExtra("aa13"));
                                if (dtdcSymbol.isEmpty()) {
                                    sendModifyOrder(true, selectedOrder);
                                } else {
                                    checkAmendPrice(selectedOrder.getStringExtra("aa0"));
                                }
                            } else {
                                sendModifyOrder(true, selectedOrder);
                            }
                        } else {
                            showAmendConfirm(true, selectedOrder);
                        }
                        break;
                    default:
                        break;
                }
                pendingAction = PendingAction.NA;
                break;
            case 505:
                pendingAction = PendingAction.AMEND_ORDER;
                super.checkTradingPassword();
                break;
            case 519:
                ((MainActivity) getActivity()).showMessage(getString(R.string.cms_place_order_no_change_error), null);
                break;
            case 520:
                ((MainActivity) getActivity()).showMessage(getString(R.string.cms_place_order_error_incorrect_spread), null);
                break;
            default:
                super.onEventClick(eventCode, view);
                break;
        }
    }

    /**
     * Sends the amend with the new values from aa12 and aa13; amendOrderHandler shows the outcome
     * and reloads the list. Returns without showing loading when the main order is missing.
     */
    private void sendAmendOrder(PlainIntentJ order) {
        PlainIntentE mainOrder = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (mainOrder == null)
            return;
        ((MainActivity) getActivity()).showLoadingDialog();
        Request request = getApiClient().newRequest(amendOrderHandler);
        request.put(0, mainOrder.getStringExtra("aa0"));
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(54, mainOrder.getStringExtra("aa6"));
        request.put(100, order.getStringExtra("aa8"));
        request.put(151, order.getStringExtra("aa0"));
        request.put(150, order.getBooleanExtra("aa14", false) ? "Buy" : "Sell");
        request.put(101, order.getStringExtra("aa12"));
        request.put(102, order.getStringExtra("aa13"));
        request.put(152, order.getStringExtra("aa9"));
        request.put(155, editedPrice);
        // usa maps to US, hkex to HK, and any other market to CN.
        if (order.getStringExtra("aa2").equalsIgnoreCase("usa"))
            request.put(28, "US");
        else
            request.put(28, order.getStringExtra("aa2")
                    .equalsIgnoreCase("hkex") ? "HK" : "CN");
        request.put(3, order.getStringExtra("aa2"));

        sendRequestWithCheck((short) 502, request, false);
    }

    /**
     * Same request shape as sendAmendOrder, but the price and quantity are the order's own float
     * aa4 and int aa5, not the amended strings.
     */
    private void sendCancelOrder(PlainIntentJ order) {
        PlainIntentE mainOrder = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (mainOrder == null)
            return;
        ((MainActivity) getActivity()).showLoadingDialog();
        Request request = getApiClient().newRequest(cancelOrderHandler);
        request.put(0, mainOrder.getStringExtra("aa0"));
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(54, mainOrder.getStringExtra("aa6"));
        request.put(100, order.getStringExtra("aa8"));
        request.put(151, order.getStringExtra("aa0"));
        request.put(150, order.getBooleanExtra("aa14", false) ? "Buy" : "Sell");
        request.put(101, order.getFloatExtra("aa4", 0F));
        request.put(102, order.getIntExtra("aa5", 0));
        request.put(152, order.getStringExtra("aa9"));
        request.put(155, editedPrice);
        if (order.getStringExtra("aa2").equalsIgnoreCase("usa"))
            request.put(28, "US");
        else
            request.put(28, order.getStringExtra("aa2")
                    .equalsIgnoreCase("hkex") ? "HK" : "CN");
        request.put(3, order.getStringExtra("aa2"));

        // Cancels on shan and shen also carry device info built from the main order's aa0.
        if (order.getStringExtra("aa2").equalsIgnoreCase(MarketType.SHAN.name())
                || order.getStringExtra("aa2").equalsIgnoreCase(MarketType.SHEN.name())) {
            request.put(163, Util.buildDeviceInfo(mainOrder.getStringExtra("aa0"), getActivity()));
        }

        sendRequestWithCheck((short) 503, request, false);
    }

    /**
     * Sends a Modify or a Cancel request, which SpreadCheckHandler answers. With isAmend true it
     * carries the amended aa12 and aa13; otherwise it carries aa4 and aa5 read as strings. Loading
     * is shown unless it is already showing.
     */
    private void sendModifyOrder(boolean isAmend, PlainIntentJ order) {
        if (!((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).showLoadingDialog();
        }
        PlainIntentE mainOrder = (PlainIntentE) intentData.getParcelableExtra("aa01");
        Request request = getApiClient().newRequest(modifyOrderHandler);
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(0, mainOrder.getStringExtra("aa0"));

        request.put(501, order.getStringExtra("aa8"));
        request.put(500, isAmend ? "Modify" : "Cancel");
        request.put(151, order.getStringExtra("aa0"));
        request.put(150, order.getBooleanExtra("aa14", false) ? "Buy" : "Sell");
        request.put(101, order.getStringExtra(isAmend ? "aa12" : "aa4"));
        request.put(102, order.getStringExtra(isAmend ? "aa13" : "aa5"));
        request.put(155, editedPrice);
        request.put(152, order.getStringExtra("aa9"));
        request.put(54, mainOrder.getStringExtra("aa6"));

        // Only hkex, mamk, shan, shen and nyse, in any case, set a country code; any other market
        // sends an empty one.
        String market = order.getStringExtra("aa2");
        String countryCode = "";
        if (market.equalsIgnoreCase("HKEx"))
            countryCode = "HK";
        if (market.equalsIgnoreCase("MAMK"))
            countryCode = "CN";
        if (market.equalsIgnoreCase("SHAN"))
            countryCode = "CN";
        if (market.equalsIgnoreCase("SHEN"))
            countryCode = "CN";
        if (market.equalsIgnoreCase("MAMK"))
            countryCode = "CN";
        if (market.equalsIgnoreCase("NYSE"))
            countryCode = "US";
        request.put(28, countryCode);
        request.put(3, market);

        sendRequestWithCheck((short) 519, request, false);
    }

    /**
     * Queries the holdings of the given symbol on HKEx; sellHoldingsHandler then chooses the
     * warning shown before the modify. Loading is posted to the UI thread.
     */
    private void checkSellHoldings(String inputSymbol) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showProgress());
            PlainIntentE mainOrder = (PlainIntentE) intentData.getParcelableExtra("aa01");
            Request request = getApiClient().newRequest(sellHoldingsHandler);
            request.put(151, inputSymbol);
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(0, mainOrder.getStringExtra("aa0"));
            request.put(54, mainOrder.getStringExtra("aa6"));
            request.put(28, "HK");
            request.put(3, "HKEx");

            sendRequest((short) 523, request);
        }
    }

    /**
     * Requests the order list using the main order's aa0 and aa6, and loadOrdersHandler rebuilds
     * orderItems from the reply. Does nothing when the main order or the activity is missing.
     */
    private void reloadOrders() {
        PlainIntentE orderData = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (orderData == null)
            return;

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showProgressIfAttached());
            Request request = getApiClient().newRequest(loadOrdersHandler);
            request.put(0, orderData.getStringExtra("aa0"));
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(54, orderData.getStringExtra("aa6"));

            sendRequestWithCheck((short) 504, request, false);
        }
    }

    /**
     * Same holdings query as checkSellHoldings, but for the order's own symbol and answered by
     * amendPriceHandler.
     */
    private void checkAmendPrice(String symbol) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showProgressNow());
            PlainIntentE mainOrder = (PlainIntentE) intentData.getParcelableExtra("aa01");
            Request request = getApiClient().newRequest(amendPriceHandler);
            request.put(151, symbol);
            request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
            request.put(0, mainOrder.getStringExtra("aa0"));
            request.put(54, mainOrder.getStringExtra("aa6"));
            request.put(28, "HK");
            request.put(3, "HKEx");
            sendRequest((short) 523, request);
        }
    }

    /**
     * Confirming opens the amend dialog for selectedOrder; cancelling ends the amend flow there.
     */
    private void showDtdcWarning() {
        final ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                showAmendDialog(selectedOrder);
            }

            @Override
            public void onCancel() {
            }
        };
        Util.showConfirmDialogWithListener(getChildFragmentManager(),
                getString(R.string.cms_place_order_dtdc_warning), "", listener);
    }

    private void showProgress() {
        ((MainActivity) getActivity()).showLoadingDialog();
    }

    private void showProgressIfAttached() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showLoadingDialog();
        }
    }

    /**
     * Unlike showProgressIfAttached, this assumes an attached activity.
     */
    private void showProgressNow() {
        ((MainActivity) getActivity()).showLoadingDialog();
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The action the trading-password check was started for; NA means none is pending.
     */
    enum PendingAction {
        CANCEL_ORDER, AMEND_ORDER, NA
    }

    /**
     * With no orders there are no names to query, and filterOrders runs at once: it empties the
     * list and hides the loading.
     */
    private void queryStockNames() {
        if (orderItems == null) {
            return;
        }

        // Codes go into sets, so a symbol held in several orders is queried only once.
        HashSet<Integer> hkCodeList = new HashSet<>();
        HashSet<Integer> shCodeList = new HashSet<>();
        HashSet<String> usOtherList = new HashSet<>();

        for (Intent order : orderItems) {
            String symbol = order.getStringExtra("aa2");
            String code = order.getStringExtra("aa0");
            if (symbol.equalsIgnoreCase("hkex")) {
                hkCodeList.add(Util.parseIntSafe(order.getStringExtra("aa0")));
            } else if (symbol.equalsIgnoreCase("mamk")) {
                int stockCode = Util.parseIntSafe(code);
                AppUrls.MarketCode marketCodeEnum = Util
                        .getMarketType(String.format("%06d", Math.abs(stockCode)));
                if (marketCodeEnum == AppUrls.MarketCode.SZA) {
                    stockCode = -stockCode;
                    shCodeList.add(stockCode);
                } else {
                    shCodeList.add(Util.parseIntSafe(order.getStringExtra("aa0")));
                }
            } else if (symbol.equalsIgnoreCase("shan")) {
                shCodeList.add(Util.parseIntSafe(order.getStringExtra("aa0")));
            } else if (symbol.equalsIgnoreCase("shen")) {
                shCodeList.add(-Util.parseIntSafe(code));
            } else {
                // Orders of any other market go in as "market;symbol" text, for example
                // "usa;AAPL".
                usOtherList.add(symbol + ";" + order.getStringExtra("aa0"));
            }
        }

        Util.logInfo("OrderStatusFragment", "hkCodeList query stock name for ... " + hkCodeList.toString());
        Util.logInfo("OrderStatusFragment", "shCodeList  query stock name for ... " + shCodeList.toString());
        Util.logInfo("OrderStatusFragment", "Us Other query stock name for ... " + usOtherList.toString());

        if (hkCodeList.isEmpty() && shCodeList.isEmpty() && usOtherList.isEmpty()) {
            filterOrders();
        } else {
            // All counts are set before any request goes out, so the counter holds the full total
            // before the first reply lowers it. Mainland codes count only when Util.enabled is
            // true, which matches the send below.
            pendingRequests = 0;
            if (!hkCodeList.isEmpty()) {
                pendingRequests++;
            }
            if (!shCodeList.isEmpty() && Util.enabled) {
                pendingRequests++;
            }
            if (!usOtherList.isEmpty()) {
                pendingRequests++;
            }
            if (!hkCodeList.isEmpty()) {
                PairedFlagIntent extraRequest = getRequest(1);
                extraRequest.putExtra("code_list", new ArrayList<>(hkCodeList));

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).sendRequest(extraRequest, this);
                }
            }
            if (!shCodeList.isEmpty() && Util.enabled) {
                PairedFlagIntent extraRequest = getRequest(0);
                extraRequest.putExtra("code_list", new ArrayList<>(shCodeList));

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).sendRequest(extraRequest, this);
                }
            }
            if (!usOtherList.isEmpty()) {
                Intent order = (PlainIntentE) intentData.getParcelableExtra("aa01");
                Request request = getApiClient().newRequest(stockNameHandler);
                request.put(54, order.getStringExtra("aa6"));
                request.put(2,
                        AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
                // Each entry is followed by a comma, giving for example "usa;A,usa;B,". HashSet
                // iteration order is not defined.
                StringBuilder sb = new StringBuilder();
                for (String code : usOtherList) {
                    sb.append(code);
                    sb.append(",");
                }
                request.put(634, sb.toString());

                sendRequest((short) 551, request);
            }
        }
    }


    /**
     * Reuses one dialog instance. Orders of trading type O use the three-argument showOrder.
     */
    final void showAmendConfirm(boolean isAmend, final PlainIntentJ order) {
        if (amendConfirmDialog == null)
            amendConfirmDialog = new AmendOrderDialog();
        if (order.getStringExtra("aa9").equalsIgnoreCase("O")) {
            amendConfirmDialog.showOrder(isAmend, order, true);
        } else {
            amendConfirmDialog.showOrder(isAmend, order);
        }
        amendConfirmDialog.show(getChildFragmentManager(), "AmendOrderConfirmDialog");
    }

    /**
     * Reuses one dialog instance; setOrder runs before each show, so the dialog reflects the order
     * passed in.
     */
    private void showAmendDialog(PlainIntentJ order) {
        if (amendDialog == null)
            amendDialog = new AmendOrderDialog2();

        amendDialog.setOrder(order);
        amendDialog.show(getChildFragmentManager(), "AmendOrderDialog");
    }

    /**
     * Zero holdings of dtdcSymbol pick the may-be-rejected message, and any other quantity picks
     * the dual-counter one. Either way, confirming sends the modify request and cancelling reopens
     * the amend dialog.
     */
    private void showSellHoldingsWarning() {
        if (holdingsQuantity == 0) {
            Util.showConfirmDialogWithCallback(getChildFragmentManager(),
                    getString(R.string.cms_place_order_sell_order_exceed_existing_holdings_may_be_rejected),
                    getString(R.string.confirm), getString(R.string.cancel),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            sendModifyOrder(true, selectedOrder);
                        }


                        @Override
                        public void onCancel() {
                            showAmendDialog(selectedOrder);
                        }
                    });
        } else {
            Util.showConfirmDialogWithCallback(getChildFragmentManager(),
                    getString(R.string.cms_place_order_sell_order_exceed_existing_holdings_dual_counter_trading),
                    getString(R.string.confirm), getString(R.string.cancel),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            sendModifyOrder(true, selectedOrder);
                        }

                        @Override
                        public void onCancel() {
                            showAmendDialog(selectedOrder);
                        }
                    });
        }
    }

    /**
     * The four tabs select their heading and refilter, and the market bar opens the popup at the
     * current marketIndex. The amend and cancel buttons carry their adapter position in the view
     * tag, which picks selectedOrder.
     */
    @Override
    public void onClick(View view) {
        MainActivity act = (MainActivity) getActivity();
        int viewId = view.getId();
        switch (viewId) {
            case R.id.layout_order_status_heading_all:
                selectHeading(view.getId());
                filterOrders();
                break;
            case R.id.layout_order_status_heading_queued:
                selectHeading(view.getId());
                filterOrders();
                break;
            case R.id.layout_order_status_heading_matched:
                selectHeading(view.getId());
                filterOrders();
                break;
            case R.id.layout_order_status_heading_inactive:
                selectHeading(view.getId());
                filterOrders();
                break;
            case R.id.layout_order_stauts_market_list:
                marketPopup.setItems(marketNames);
                marketPopup.showAnchoredTo(marketFilterLayout, 1, marketIndex);
                break;
            case R.id.button_order_status_amend:
                // An amend first searches the symbol; the reply in onResponse decides what opens
                // next.
                selectedOrder = adapter.getItem((Integer) view.getTag());
                searchStock(selectedOrder.getStringExtra("aa0"));
                break;
            case R.id.button_order_status_cancel:
            case R.id.button_order_status_cancel_a_share:
                // A cancel waits for the trading password; event 502 then shows the cancel
                // confirmation.
                pendingAction = PendingAction.CANCEL_ORDER;
                selectedOrder = adapter.getItem((Integer) view.getTag());
                super.checkTradingPassword();
                break;
        }
    }

    /**
     * Marks every child of the matching tab selected and clears the others. headingIndex becomes
     * the tab's position, so the queued id sets 1. An unknown id deselects every tab and leaves
     * headingIndex as it was.
     */
    public void selectHeading(int layoutId) {
        for (int i = 0; i < headingIds.length; i++) {
            if (layoutId == headingIds[i]) {
                for (int j = 0; j < headingLayouts[i].getChildCount(); j++) {
                    headingLayouts[i].getChildAt(j).setSelected(true);
                }
                switch (i) {
                    case 0:
                        headingIndex = 0;
                        break;
                    case 1:
                        headingIndex = 1;
                        break;
                    case 2:
                        headingIndex = 2;
                        break;
                    case 3:
                        headingIndex = 3;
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
     * Needs marketNames and the adapter from initViews. Starts on all markets and the queued tab,
     * creates the popup that onPause and onReceiveEvent use, and then starts the first load
     * through loadGreyMarketStocks.
     */
    @Override
    protected void bindListeners(View view) {
        headingText.setText(marketNames.get(0));

        for (int i = 0; i < headingLayouts.length; i++)
            headingLayouts[i].setOnClickListener(this);

        marketFilterLayout.setOnClickListener(this);
        orderListView.setAdapter(adapter);
        orderListView.setOnRefreshListener(this);
        orderListView.setOnItemClickListener(this);

        errorText.setVisibility(android.widget.TextView.GONE);
        errorText.setText("");

        // The queued tab is selected without filtering; the list draws once the names are loaded.
        selectHeading(headingIds[1]);

        marketPopup = new CmsPopupHandler(getActivity(), view
                .findViewById(R.id.view_popup), this);
        loadGreyMarketStocks();
    }

    /**
     * Refills filteredItems from orderItems, first by marketIndex and then by headingIndex on the
     * status in aa3. Queued takes open states including Partially Filled. Matched takes Filled and
     * Partially Filled, plus reject-type states with aa6 above zero. Inactive takes Cancel and
     * reject-type states with aa6 of zero. So a Partially Filled order shows under both queued and
     * matched, and a Reject with aa6 of 5 shows under matched.
     */
    public void filterOrders() {
        filteredItems.clear();

        for (int i = 0; i < orderItems.size(); i++) {
            if (!matchesMarketFilter(orderItems.get(i).getStringExtra("aa2"),
                    orderItems.get(i).getStringExtra("aa0"),
                    orderItems.get(i).getStringExtra("aa9")))
                continue;
            switch (headingIndex) {
                case 0:
                    filteredItems.add(orderItems.get(i));
                    break;
                case 1:
                    if (orderItems.get(i).getStringExtra("aa3").equals("In Market")
                            || orderItems.get(i).getStringExtra("aa3").equals("Waiting")
                            || orderItems.get(i).getStringExtra("aa3").equals("Approval Required")
                            || orderItems.get(i).getStringExtra("aa3").equals("Approving")
                            || orderItems.get(i).getStringExtra("aa3").equals("Overriding")
                            || orderItems.get(i).getStringExtra("aa3").equals("Override Success")
                            || orderItems.get(i).getStringExtra("aa3").equals("Partially Filled")) {
                        filteredItems.add(orderItems.get(i));
                    }
                    break;
                case 2:
                    if (orderItems.get(i).getStringExtra("aa3").equals("Filled")
                            || orderItems.get(i).getStringExtra("aa3").equals("Partially Filled")) {
                        filteredItems.add(orderItems.get(i));
                    } else if ((orderItems.get(i).getStringExtra("aa3").equals("Approval Rejected")
                            || orderItems.get(i).getStringExtra("aa3").equals("Override Fail")
                            || orderItems.get(i).getStringExtra("aa3").equals("Market Close Cancel")
                            || orderItems.get(i).getStringExtra("aa3").equals("Reject New")
                            || orderItems.get(i).getStringExtra("aa3").equals("Reject"))
                            && orderItems.get(i).getIntExtra("aa6", 0) > 0) {
                        filteredItems.add(orderItems.get(i));
                    }
                    break;
                case 3:
                    if ((orderItems.get(i).getStringExtra("aa3").equals("Cancel")
                            || orderItems.get(i).getStringExtra("aa3").equals("Approval Rejected")
                            || orderItems.get(i).getStringExtra("aa3").equals("Override Fail")
                            || orderItems.get(i).getStringExtra("aa3").equals("Market Close Cancel")
                            || orderItems.get(i).getStringExtra("aa3").equals("Reject New")
                            || orderItems.get(i).getStringExtra("aa3").equals("Reject"))
                            && orderItems.get(i).getIntExtra("aa6", 0) == 0) {
                        filteredItems.add(orderItems.get(i));
                    }
                    break;
            }
        }

        // Sorted by order id with letters stripped, highest first: "A123" (123) comes before "B45"
        // (45). Null entries compare as equal.
        Collections.sort(filteredItems, new Comparator<PlainIntentJ>() {
            @Override
            public int compare(PlainIntentJ o1, PlainIntentJ o2) {
                if (o1 != null && o2 != null) {
                    String code1 = o1.getStringExtra("aa8").replaceAll("[a-zA-Z]", "");
                    String code2 = o2.getStringExtra("aa8").replaceAll("[a-zA-Z]", "");
                    return Double.compare(Util.parseDoubleSafe(code2), Util.parseDoubleSafe(code1));
                }

                return 0;
            }
        });

        // The adapter is notified on the UI thread when the fragment is attached, and directly
        // otherwise.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> refreshAdapter());
        } else {
            adapter.notifyDataSetChanged();
        }

        // Every filter scrolls back to the top and then ends loading and pull-to-refresh, since
        // this is the last step of each load.
        orderListView.setSelection(0);

        if (((MainActivity) getActivity()).isDialogShowing()) {
            ((MainActivity) getActivity()).hideLoadingDialog();
        }
        if (orderListView.isRefreshing()) {
            orderListView.setRefreshing(false);
        }
    }

    /**
     * A popup item sets marketIndex from the tapped position, which is why the order of
     * marketNames matters. An order row opens page 502 with the order's id, description, symbol,
     * formatted aa4 price and trade type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.list_view_popup_item:
                marketPopup.hide();
                headingText.setText((String) parent.getAdapter().getItem(position));
                marketIndex = position;
                filterOrders();
                break;
            case R.id.list_view_order_status:

                PlainIntentJ orderInfo = (PlainIntentJ) parent.getAdapter().getItem(position);
                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderInfo.getStringExtra("aa8"));
                bundle.putString("desp", orderInfo.getStringExtra("aa1"));
                bundle.putString("symbol", orderInfo.getStringExtra("aa0"));

                Float orderPrice = orderInfo.getFloatExtra("aa4", 0F);
                String amendPrice = Util.formatNumberSigned(orderPrice, 1, false, -1);

                bundle.putString("price", amendPrice);
                bundle.putString("trade_type", orderInfo.getStringExtra("aa9"));
                ((MainActivity) getActivity()).openPageWithBundle(502, bundle);
                break;
        }
    }

    /**
     * Hides the popup and dismisses both dialogs; dismissAllowingStateLoss does not throw when
     * state has already been saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        marketPopup.hide();
        if (amendDialog != null) {
            amendDialog.dismissAllowingStateLoss();
        }
        if (amendConfirmDialog != null) {
            amendConfirmDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Names compared, ignoring case, with the market codes stored in aa2.
     */
    public enum MarketType {
        HKEX, SHEN, SHAN, MAMK, USA, OTHER
    }
}
