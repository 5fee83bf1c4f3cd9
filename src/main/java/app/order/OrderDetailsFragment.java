/*
 * Shows the details and execution history of one trading order. bindListeners loads the trade-type
 * tables and reads the order's fields from the fragment arguments, then requestOrderDetails sends
 * request 505 with those values and responseListener receives the reply. On success the listener
 * moves to the UI thread, adds one row per execution, computes a quantity-weighted average
 * execution price, maps the server status text to a localized label and fills the views cached by
 * createView. The argument fields, the lookup arrays and the view references are shared state that
 * must be set before the response is handled.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import app.core2.AbstractRequestCallback;
import app.core2.AppConfig;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.protocol.OrderTransactionsResponse;
import q2.Request;

public class OrderDetailsFragment extends BaseTradingFragment
{

    private String emptyText = "";

    /**
     * Transaction code passed, cast to short, to sendRequest when the order-details request is
     * sent.
     */
    private static final int ORDER_TRC = 505;

    /***
     * 買／賣
     */
    private TextView buySellView;

    /***
     * 股票
     */
    private TextView symbolView;

    /***
     * 公司名稱
     */
    private AutoResizeTextView descriptionView;

    /***
     * Status
     */
    private TextView statusView;

    /***
     * Remark
     */
    private TextView remarkView;

    /**
     * Price
     */
    private TextView priceView;

    /**
     * Execution Qty
     */
    private TextView execQtyView;

    /**
     * Execution Price
     */
    private TextView execPriceAvgView;

    /**
     * O/S Qty.
     */
    private TextView openSellQtyView;

    /**
     * Trade Type
     */
    private TextView typeView;

    /**
     * Order No
     */
    private TextView orderNoView;

    /**
     * Date Time
     */
    private TextView dateTimeView;

    /**
     * The layout that contains remark.
     */
    private LinearLayout remarkLayout;

    /**
     * The layout that contains all transaction history rows.
     */
    private LinearLayout historyRowContainer;

    /**
     * The Transaction History whole Layout
     */
    private View historyContainer;

    /**
     * Used only inside the UI-thread runnable; the two results are joined with a space, giving a
     * "yyyy-MM-dd HH:mm:ss" display in the default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Copied from the fragment arguments in bindListeners; orderId must be set before
     * requestOrderDetails runs because it becomes request parameter 100.
     */
    private String tradeType;
    private String orderId;
    private String symbol;
    private String description;
    private String price;


    /**
     * Parallel arrays from resources: the name at index i belongs to the symbol at index i, so
     * both must keep the same order.
     */
    private String[] tradeTypeNames;
    private String[] tradeTypeSymbols;

    /**
     * Builds and sends the details request; if the intent holds no "aa01" parcelable it returns
     * without sending, and the views stay unfilled.
     */
    public void requestOrderDetails()
    {
        PlainIntentE iasiaIntentData = intentData.getParcelableExtra("aa01");

        if (iasiaIntentData == null)
        {
            return;
        }

        Request request = super.getApiClient().createRequest(responseListener);

        // The "language" int extra, default 0, indexes AppUrls.languageCodes, so a missing extra
        // selects the first code.
        request.setParameter(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.setParameter(0, iasiaIntentData.getStringExtra("aa0"));
        request.setParameter(54, iasiaIntentData.getStringExtra("aa6"));
        request.setParameter(100, orderId);

        super.sendRequest((short) ORDER_TRC, request);

    }

    /**
     * Linear scan that returns the first matching index; an unmatched symbol also returns 0, so it
     * cannot be told apart from a match on the first entry. type must be non-null because equals
     * is called on it.
     */
    public int indexOfTradeType(String type)
    {
        int index = 0;

        for (int i = 0; i < tradeTypeSymbols.length; i++)
        {
            if (type.equals(tradeTypeSymbols[i]))
            {
                index = i;
                break;
            }
        }
        return  index;
    }

    /**
     * Assumes tradeTypeNames has at least as many entries as tradeTypeSymbols; an unknown type
     * yields the first name.
     */
    public String tradeTypeName(String type)
    {
        return tradeTypeNames[indexOfTradeType(type)];
    }


    /**
     * Passed to createRequest in requestOrderDetails, so every reply to that request lands here.
     */
    protected AbstractRequestCallback responseListener = new AbstractRequestCallback()
    {
        @Override
        public void onSuccess(Request request, Object data)
        {
            // Replies of any other type are ignored.
            if (data instanceof OrderTransactionsResponse)
            {
                OrderTransactionsResponse response = (OrderTransactionsResponse) data;

                // A null activity means the fragment is no longer attached, so nothing can be
                // shown.
                MainActivity activity = (MainActivity) getActivity();
                if (activity == null)
                {
                    return;
                }

                // On a server error only a message is shown; the views keep whatever they held
                // before.
                if (response.hasError())
                {
                    activity.showMessage(response.getErrorMessage(), response.getErrorCode());
                }
                else
                {
                    // View updates are posted through runOnUiThread so they run on the main
                    // thread, whatever thread delivered the callback.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            // ##################################################
                            //  Exception Handling
                            // ##################################################
                            if (!isAdded())
                            {
                                // Checked again inside the runnable because the fragment can be
                                // detached between posting and running.
                                return;
                            }

                            OrderTransactionsResponse response = (OrderTransactionsResponse) data;

                            int transactionNumber = response.getSize();

                            double totalExcQty = 0;
                            double totalExcAmount = 0;

                            // Every record adds to the totals, but only records with a nonzero
                            // quantity get a row. Example: 100 at 10.0 plus 300 at 10.4 gives
                            // quantity 400, amount 1000 + 3120 = 4120 and average 10.3.
                            for(int i=0;i<transactionNumber;i++){
                                response.selectRecord(i);
                                totalExcQty += response.getExecQty();
                                totalExcAmount += response.getExecQty()*response.getExecPrice();
                                if (response.getExecQty() != 0){

                                    // The row number is the container's child count before this
                                    // row is added, so numbering continues from whatever children
                                    // the container already holds.
                                    View transactionRowView = LayoutInflater.from(getActivity()).inflate(R.layout.cms_transaction_history_row, historyRowContainer, false);

                                    ((TextView) transactionRowView.findViewById(R.id.text_view_no)).setText(historyRowContainer.getChildCount()+".");
                                    ((TextView) transactionRowView.findViewById(R.id.text_view_exe_price)).setText(Util.formatNumberSigned(response.getExecPrice(), 1, false, -1));
                                    ((TextView) transactionRowView.findViewById(R.id.text_view_exe_qty)).setText(AppConfig.integerFormat.format(response.getExecQty())); //No decimal place for EXE Qty
                                    // Rows are only appended here; nothing in this method removes
                                    // earlier children.
                                    historyRowContainer.addView(transactionRowView);

                                }

                            }

                            // Prepare data for UI display.
                            double excAvgPrice = totalExcQty != 0 ? totalExcAmount/totalExcQty : 0;

                            // Read before the UI section because it feeds the date/time text at
                            // the end.
                            final Calendar dateTime = response.getOrderDateTime();

                            // ##################################################
                            //  UI
                            // ##################################################

                            // Show history.
                            historyContainer.setVisibility(historyRowContainer.getChildCount() > 1 ? View.VISIBLE : View.GONE);

                            // Only 'B' shows the buy label; every other value shows sell.
                            buySellView.setText(response.getBuySell() == 'B' ? getString(R.string.order_details_buy) : getString(R.string.order_details_sell));
                            // Symbol, description and price come from the fragment arguments, not
                            // from the response.
                            symbolView.setText(symbol);
                            descriptionView.setText(description);

                            // The remark is trimmed only for this test; a blank remark leaves
                            // remarkLayout at the visibility set in the layout.
                            if (!"".equals(response.getRemark().trim()))
                            {
                                remarkLayout.setVisibility(View.VISIBLE);
                                remarkView.setText(response.getRemark());
                            }

                            String status = response.getStatus();
                            long restQty = response.getOutstandingQty();

                            // A rejected order that still has outstanding quantity is shown as
                            // waiting. Example: "reject" with 50 outstanding becomes "Waiting".
                            // This test ignores case, but the switch below matches exact case, so
                            // "reject" with 0 outstanding falls to the default.
                            if (status.equalsIgnoreCase("Reject") && restQty > 0) {
                                status = "Waiting";
                            }

                            // Several server states share one label: In Market and Override
                            // Success show queuing; Override Fail, Reject, Reject New and Approval
                            // Rejected show rejected; Cancel and Market Close Cancel show
                            // cancelled. Any unlisted text shows the literal "Error".
                            switch (status)
                            {
                                case "Filled":
                                    statusView.setText(getString(R.string.order_status_status_matched));
                                    break;
                                case "Partially Filled":
                                    statusView.setText(getString(R.string.order_status_status_partially_matched));
                                    break;
                                case "Cancel":
                                    statusView.setText(getString(R.string.order_status_status_cancelled));
                                    break;
                                case "In Market":
                                    statusView.setText(getString(R.string.order_status_status_queuing));
                                    break;
                                case "Override Success":
                                    statusView.setText(getString(R.string.order_status_status_queuing));
                                    break;
                                case "Override Fail":
                                    statusView.setText(getString(R.string.order_status_status_rejected));
                                    break;
                                case "Reject":
                                    statusView.setText(getString(R.string.order_status_status_rejected));
                                    break;
                                case "Reject New":
                                    statusView.setText(getString(R.string.order_status_status_rejected));
                                    break;
                                case "Waiting":
                                    statusView.setText(getString(R.string.order_status_status_waiting));
                                    break;
                                case "Approval Required":
                                    statusView.setText(getString(R.string.order_status_status_approval_req));
                                    break;
                                case "Approving":
                                    statusView.setText(getString(R.string.order_status_status_approving));
                                    break;
                                case "Approval Rejected":
                                    statusView.setText(getString(R.string.order_status_status_rejected));
                                    break;
                                case "Overriding":
                                    statusView.setText(getString(R.string.order_status_status_overriding));
                                    break;
                                case "Market Close Cancel":
                                    statusView.setText(getString(R.string.order_status_status_cancelled));
                                    break;
                                default:
                                    statusView.setText("Error");
                                    break;
                            }

                            priceView.setText(price);
                            // Total executed quantity over all records, formatted with no
                            // decimals.
                            execQtyView.setText(AppConfig.integerFormat.format(totalExcQty));
                            // Shows 0 when nothing was executed, since the division is skipped for
                            // a zero total.
                            execPriceAvgView.setText(Util.formatNumberAutoDigits(excAvgPrice));

                            // Written as a plain number, without the integer formatter used for
                            // the executed quantity.
                            openSellQtyView.setText(String.valueOf(response.getOutstandingQty()));

                            // Grey market
                            if(tradeType.equalsIgnoreCase("G")){
                                typeView.setText(getString(R.string.order_status_market_grey));
                            }
                            // Other Case
                            else{
                                // Uses the parallel resource arrays; a type missing from the
                                // symbol array shows the first name.
                                typeView.setText(tradeTypeName(tradeType));
                            }

                            orderNoView.setText(orderId);
                            // Both parts are formatted from the same Date, so date and time always
                            // agree.
                            dateTimeView.setText(dateFormat.format(dateTime.getTime()) + " " + timeFormat.format(dateTime.getTime()));


                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception exception)
        {

        }
    };

    /**
     * Returns null for every position; this fragment sends its request through requestOrderDetails
     * instead.
     */
    @Override
    protected PairedFlagIntent createRequest(int position){
        return null;
    }

    /**
     * Inflates the layout and caches every view the response runnable writes to; those fields stay
     * null until this has run.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_order_details, container, false);

        this.buySellView = (TextView) view.findViewById(R.id.text_view_order_details_buy_sell);
        this.symbolView = (TextView) view.findViewById(R.id.text_view_order_details_symbol);
        this.descriptionView = (AutoResizeTextView) view.findViewById(R.id.text_view_order_details_desp);
        this.statusView = (TextView) view.findViewById(R.id.text_view_order_details_status);
        this.remarkView = (TextView) view.findViewById(R.id.text_view_order_details_remark);
        this.priceView = (TextView) view.findViewById(R.id.text_view_order_details_price);
        this.execQtyView = (TextView) view.findViewById(R.id.text_view_order_details_exec_qty);
        this.execPriceAvgView = (TextView) view.findViewById(R.id.text_view_order_details_exec_price_avg);
        this.openSellQtyView = (TextView) view.findViewById(R.id.text_view_order_details_o_s_qty);
        this.typeView = (TextView) view.findViewById(R.id.text_view_order_details_type);
        this.orderNoView = (TextView) view.findViewById(R.id.text_view_order_details_order_no);
        this.dateTimeView = (TextView) view.findViewById(R.id.text_view_order_details_date_time);
        this.remarkLayout = (LinearLayout) view.findViewById(R.id.layout_order_details_remark);
        this.historyContainer = view.findViewById(R.id.layout_transaction_history_container);
        this.historyRowContainer = (LinearLayout) view.findViewById(R.id.layout_transaction_history_row_container);

        return view;

    }

    @Override
    protected void initViews(View view)
    {
    }

    /**
     * Loads the lookup arrays and argument fields, then sends the request last, so orderId and the
     * arrays are ready before any reply. The arguments must be present, and "trade_type" must be
     * non-null, because the runnable calls equalsIgnoreCase on it.
     */
    @Override
    protected void bindListeners(View view)
    {
        this.tradeTypeNames = this.getResources().getStringArray(R.array.enterprise_iasia_trading_type);
        this.tradeTypeSymbols = this.getResources().getStringArray(R.array.enterprise_iasia_trading_type_symbol);

        // Retrieve data passed in the fragment arguments.
        this.tradeType = this.getArguments().getString("trade_type");
        this.orderId = this.getArguments().getString("order_id");
        this.description = this.getArguments().getString("desp");
        this.symbol = this.getArguments().getString("symbol");
        this.price = this.getArguments().getString("price");

        requestOrderDetails();

    }
}
