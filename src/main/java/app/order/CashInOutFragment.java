/*
 * Shows the account balance and the transactions of the last 30 days. bindListeners calls
 * requestBalance (request 526). Its callback fills the balance views on the UI thread and then
 * calls requestTransactionList (request 530), which onReceiveEvent(1) can also trigger. The
 * transaction callback turns each response row into a PlainIntentC and adds it to the transactions
 * list that the adapter was built over in initViews. That list is cleared and refilled in place,
 * and notifyDataSetChanged updates the screen. Both requests do nothing when the "aa01" extra is
 * missing; otherwise they show the loading dialog, which endLoading hides once the transaction
 * list answers or fails.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.cms.ui.CashInOutAdapter;
import app.core2.AbstractRequestCallback;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentC;
import app.model4.PlainIntentE;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import q2.ApiClient;
import q2.CurrencyRateResponse;
import q2.DialogUtils;
import q2.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CashInOutFragment extends BaseTradingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    TextView balanceText;
    TextView balanceDecimalText;
    TextView currencyText;
    TextView recentTransactionText;
    BounceListView listView;
    CashInOutAdapter adapter;
    /**
     * The same list object the adapter holds. It is only cleared and refilled, never replaced, so
     * the adapter keeps seeing the current rows.
     */
    ArrayList<PlainIntentC> transactions;
    ArrayList<ArrayList<PlainIntentC>> transactionGroups;

    private TextView errorText;

    /**
     * Balance and currency code from the last "HKD" row of the balance response.
     */
    double balance = 0;
    String currency = "";

    @Override
    protected PairedFlagIntent createRequest(int accordionId) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_in_out, container, false);
        balanceText = (TextView) view.findViewById(R.id.text_view_fund_in_out_available_balance);
        balanceDecimalText = (TextView) view.findViewById(R.id.text_view_cash_in_out_available_balance_decimal);
        currencyText = (TextView) view.findViewById(R.id.text_view_cash_in_out_available_balance_currency);
        recentTransactionText = (TextView) view.findViewById(R.id.text_view_cash_in_out_recent_transaction);
        listView = (BounceListView) view.findViewById(R.id.list_view_cash_in_out_list);
        errorText = (TextView) view.findViewById(R.id.text_view_error);

        return view;
    }

    @Override
    protected void initViews(View view) {
        transactions = new ArrayList<PlainIntentC>();
        transactionGroups = new ArrayList<ArrayList<PlainIntentC>>();
        // The adapter wraps transactions directly, so any change to that list is shown after
        // notifyDataSetChanged.
        adapter = new CashInOutAdapter(getContext(), transactions, getResources());
        listView.setAdapter(adapter);
    }

    @Override
    public void onReceiveEvent(int code) {
        // Event 1 reloads only the transaction list, not the balance; every other code goes to the
        // base class.
        switch (code) {
            case 1:
                requestTransactionList();
                break;
            default:
                super.onReceiveEvent(code);
                break;
        }
    }

    @Override
    protected void bindListeners(View view) {
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        errorText.setVisibility(View.GONE);
        errorText.setText("");
        // Starts the chain: when the balance succeeds, its callback requests the transaction list.
        requestBalance();
    }


    private void requestBalance() {
        PlainIntentE intent = intentData.getParcelableExtra("aa01");
        // Without the "aa01" extra no request is sent and no loading dialog is shown.
        if (intent == null)
            return;

        ((MainActivity)getActivity()).showLoadingDialog();

        ApiClient apiClient = super.getApiClient();

        Request request = apiClient.newRequest(balanceCallback);
        request.addParam(0, intent.getStringExtra("aa0"));
        // The language setting, default 0, indexes AppUrls.languageCodes; for example, setting 1
        // sends languageCodes[1].
        request.addParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.addParam(54, intent.getStringExtra("aa6"));
        // checkLogin is false, so MainActivity gets the request without the login check flag.
        super.sendRequestWithCheck((short) 526, request, false);

    }

    private AbstractRequestCallback balanceCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, Object result) {
            // Results of any other type are ignored.
            if (result instanceof CurrencyRateResponse) {
                CurrencyRateResponse response = (CurrencyRateResponse) result;
                // On a server error the transaction list is not requested.
                if (response.hasError()) {
                    showError(response.getErrorMessage(), response.getErrorCode());
                } else if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CurrencyRateResponse response = (CurrencyRateResponse) result;
                            int i;
                            int size = response.getSize();
                            // Only rows whose currency is "HKD" update the views. If several
                            // match, the last one wins; if none matches, the views keep their
                            // earlier text.
                            for (i = 0; i < size; i++) {
                                response.moveToItem(i);
                                if (response.getCurrency().equals("HKD")) {
                                    balance = response.getRate();
                                    currency = response.getCurrency();
                                    // Integer part and decimal part are shown in separate views
                                    String values [] = Util.formatNumberSigned(balance, 1, true, 2).split("\\.");
                                    balanceText.setText(values[0]);
                                    balanceDecimalText.setText("."+values[1]);
                                    if ("HKD".equals(currency)) {
                                        currencyText.setText(getString(R.string.cms_currency_hkd));
                                    } else if ("CNY".equals(currency)) {
                                        currencyText.setText(getString(R.string.cms_currency_rmb));
                                    } else if ("USD".equals(currency)) {
                                        currencyText.setText(getString(R.string.cms_currency_usd));
                                    }
                                }
                            }
                        }
                    });
                    // Runs on the callback's thread right after the runnable is posted, so the
                    // list request can start before the balance views are filled.
                    requestTransactionList();
                }
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            handleRequestError(e);
        }
    };


    public void requestTransactionList() {
        PlainIntentE loginIntent = intentData.getParcelableExtra("aa01");
        if (loginIntent == null)
            return;

        ((MainActivity)getActivity()).showLoadingDialog();

        ApiClient apiClient = super.getApiClient();
        Request request = apiClient.newRequest(transactionListCallback);
        request.addParam(0, loginIntent.getStringExtra("aa0"));

        // From 29 days before today until today
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        // from moves back 29 days while to stays at now, so the inclusive range covers 30 calendar
        // days. Both ends are sent as yyyyMMdd in params 29 and 30.
        from.add(Calendar.DATE, -29);
        request.addParam(29, new SimpleDateFormat("yyyyMMdd").format(from.getTime()));
        request.addParam(30, new SimpleDateFormat("yyyyMMdd").format(to.getTime()));
        request.addParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.addParam(54, loginIntent.getStringExtra("aa6"));

        super.sendRequestWithCheck((short) 530, request, false);
    }

    private AbstractRequestCallback transactionListCallback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(final Request request, Object result) {
            // Nothing is done once the fragment is detached.
            if (!isAdded())
                return;

            // Posted before the result is examined, so the refresh indicator and loading dialog
            // end whether or not the response is an error.
            getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            endLoading();
                        }
                    }
            );

            final DialogUtils response = (DialogUtils) result;

            if (response.hasError()) {
                // "Error.NoRecord" is treated as an empty result: the server message goes into
                // errorText and the rows are cleared. Any other error goes to showError and leaves
                // the current rows in place.
                if (response.getErrorCode().equals("Error.NoRecord")) {
                    // The text is set through MainActivity's UI-thread helper; visibility and the
                    // clearing happen in the runnable below.
                    setTextViewText(errorText, response.getErrorMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            errorText.setVisibility(View.VISIBLE);
                            transactions.clear();
                            transactionGroups.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    showError(response.getErrorMessage(), response.getErrorCode());
                }
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        errorText.setVisibility(View.GONE);
                        errorText.setText("");

                        // The list is rebuilt from scratch on each response, so a reload never
                        // duplicates rows.
                        transactions.clear();
                        transactionGroups.clear();
                        int i;
                        int size = response.getSize();
                        for (i = 0; i < size; i++) {
                            response.moveToItem(i);
                            PlainIntentC intent = new PlainIntentC();
                            intent.putExtra("aa0", response.getType());
                            intent.putExtra("aa1", response.getItemCode());
                            intent.putExtra("aa2", response.getItemName());
                            intent.putExtra("aa3", response.getItemValue());

                            // Turns a yyyyMMddHHmmss timestamp into yyyy/MM/dd HH:mm:ss for "aa4".
                            // If parsing fails, "aa4" is empty and the row is still added.
                            try {
                                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                                Date d = df.parse(response.getTimestamp());
                                df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                intent.putExtra("aa4", df.format(d));
                            } catch (ParseException e) {
                                intent.putExtra("aa4", "");
                                e.printStackTrace();
                            }

                            // Date and time come as separate fields. Each is parsed on its own and
                            // then joined with a space into "aa5". If either fails to parse, "aa5"
                            // is empty.
                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                                SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
                                Date date = dateFormat.parse(response.getDate());
                                Date time = timeFormat.parse(response.getTime());

                                dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                timeFormat = new SimpleDateFormat("HH:mm:ss");
                                intent.putExtra("aa5", dateFormat.format(date) + " " + timeFormat.format(time));
                            } catch (ParseException e) {
                                intent.putExtra("aa5", "");
                                e.printStackTrace();
                            }

                            transactions.add(intent);


                        }
                        // Shows the no-record dialog when the response had zero rows.
                        refreshTransactionView();
                    }
                });
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {
            handleRequestError(exception);
        }
    };

    /**
     * Clicks on views and on list rows do nothing on this screen.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Checks isAdded twice: before getActivity, which is null once detached, and again inside the
     * runnable, because the fragment can detach before the runnable runs.
     */
    private void handleRequestError(final Exception e) {
        if (!isAdded())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                endLoading();
                // Falls back to toString when the exception has no message, so the dialog never
                // shows null.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                Util.showSuccessFailSimple(getChildFragmentManager(), message, false, null);
            }
        });
    }

    /**
     * Must run on the UI thread; every caller here invokes it from a posted runnable.
     */
    private void endLoading() {
        if (listView.isRefreshing()) {
            listView.setRefreshing(false);
        }
        ((MainActivity) getActivity()).hideLoadingDialog();
    }

    /**
     * Must run on the UI thread: it updates the adapter and, when there are no rows, opens a "no
     * record found" dialog.
     */
    public void refreshTransactionView() {
        adapter.notifyDataSetChanged();
        if (transactions.size() == 0) {
            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_error_no_record_found), false, null);
        }
    }
}
