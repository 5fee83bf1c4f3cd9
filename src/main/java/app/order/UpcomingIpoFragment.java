/*
 * Shows recent IPOs in a ListView and opens an application page for the one the user taps. Loading
 * runs in two stages. First, requestIpoList sends a dated list request, and its callback rebuilds
 * the shared items list on the UI thread. Then sendRecordRequest asks MainActivity for detail
 * records, and onResponse merges them into matching items by code, sorts the list and refreshes
 * the adapter. bindListeners relies on the adapter that initViews creates, and event 1 repeats the
 * whole load.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;

import app.config.DateFormats;
import app.cms.ui.UpcomingIpoAdapter;
import app.core2.AbstractRequestCallback;
import app.model.IpoItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model4.PlainIntentE;
import app.model4.PlainIntentO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import app.api.IpoListResponse;
import q2.Request;

public class UpcomingIpoFragment extends BaseTradingFragment implements View.OnClickListener {

    /**
     * Shared static formatter used only by compareByDate; it parses digits written as year, month
     * and day with no separators.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Backing list handed to the adapter in initViews; it is cleared and refilled in place rather
     * than replaced, so the adapter keeps seeing the same object.
     */
    private ArrayList<PlainIntentO> items;

    private UpcomingIpoAdapter adapter;

    private ListView listView;

    private TextView errorView;

    private AbstractRequestCallback callback = new AbstractRequestCallback() {

        // Walks the response like a cursor: moveTo(i) positions it on row i, and the getters then
        // read that row. Each row becomes a new PlainIntentO, keyed by the short extra names that
        // onResponse and onClick read back. The row count comes from rp while the values come from
        // obj; the one call shown passes the same response as both.
        private void addItemsToList(Object obj, IpoListResponse rp) {
            IpoListResponse response = (IpoListResponse) obj;
            int rowCount = rp.getSize();
            for (int i = 0; i < rowCount; i++) {
                response.moveTo(i);
                PlainIntentO item = new PlainIntentO();
                item.putExtra("aa1", response.getCode());
                item.putExtra("aa9", response.getName());
                item.putExtra("aa11", response.getCurrency());
                item.putExtra("aa17", response.getIssueSize());
                item.putExtra("aa18", response.getName());
                item.putExtra("aa0", response.getStatus());
                item.putExtra("aa20", response.getStartDate());
                item.putExtra("aa21", response.getEndDate());
                item.putExtra("aa19", response.getLotSize());
                item.putExtra("aa22", response.getHkShares());
                item.putExtra("aa23", response.getNoShares());
                items.add(item);
            }
        }

        @Override
        public void onSuccess(Request req, Object result) {
            // The loading dialog shown by requestIpoList is hidden before any branch, so it also
            // closes when the response reports an error.
            if (((MainActivity) getActivity()).isDialogShowing()) {
                ((MainActivity) getActivity()).hideLoadingDialog();
            }
            if (result instanceof IpoListResponse) {
                IpoListResponse response = (IpoListResponse) result;
                if (!response.isError()) {
                    // The list is cleared and refilled on the UI thread. The record request
                    // sent next merges its fields into these same items by code.
                    getActivity().runOnUiThread(() -> {
                        items.clear();
                        addItemsToList(result, response);
                        sendRecordRequest();
                    });
                } else {
                    // A no-record error writes a fixed text into errorView instead of a popup; any
                    // other error code goes to showMessage with the server's message.
                    if (response.getErrorCode().equals("Error.NoRecord")) {
                        ((MainActivity) getActivity()).setTextOnUiThread(errorView, getString(R.string.cms_error_no_eipo_record_found));
                    } else {
                        ((MainActivity) getActivity()).showMessage(response.getErrorMessage(), response.getErrorCode());
                    }
                }
            }
        }

        @Override
        public void handleError(Request req, Exception exception) {
            MainActivity activity = (MainActivity) getActivity();
            // Returns without doing anything once the fragment has no activity, since there is no
            // dialog to hide or place to show the message.
            if (activity == null) {
                return;
            }
            if (activity.isDialogShowing()) {
                activity.hideLoadingDialog();
            }
            activity.showMessage(exception.getMessage(), "");
        }
    };

    private void requestIpoList() {
        PlainIntentE server = intentData.getParcelableExtra("aa01");
        // Without a server entry under "aa01" nothing is sent and no loading dialog appears.
        if (server == null) {
            return;
        }
        ((MainActivity) getActivity()).showLoadingDialog();
        Request request = super.getApiClient().newRequest(callback);
        Calendar calendar = Calendar.getInstance();
        // Parameter 29 is the start of a window 29 days back and parameter 30 its end one day
        // ahead, both as yyyyMMdd. Calendar.add rolls across month ends, so on day 5 of a month
        // the start falls in the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -29);
        Calendar maxCalendar = Calendar.getInstance();
        maxCalendar.add(Calendar.DAY_OF_MONTH, 1);
        request.setParam(29, new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
        request.setParam(30, new SimpleDateFormat("yyyyMMdd").format(maxCalendar.getTime()));
        // The language index stored in the intent, 0 when absent, picks the code from
        // AppUrls.languageCodes.
        request.setParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.setParam(54, server.getStringExtra("aa6"));
        super.sendRequestWithCheck((short) 527, request, false);
    }

    /**
     * Orders newest first because it compares o2's date to o1's, so a later date sorts earlier. A
     * null item or an unparsable string compares as equal and keeps its relative place.
     */
    private static int compareByDate(PlainIntentO o1, PlainIntentO o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        try {
            return dateFormat.parse(o2.getStringExtra("aa0"))
                    .compareTo(dateFormat.parse(o1.getStringExtra("aa0")));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private void sendRecordRequest() {
        // Event id 1 makes createRequest set high part 120; MainActivity delivers the reply to
        // onResponse on this fragment.
        PairedFlagIntent request = createRequest(1);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    @Override
    public void onResponse(Response response) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity.isDialogShowing()) {
            activity.hideLoadingDialog();
        }
        // Any status other than 0, including the default 5 when the field is missing, skips the
        // merge and redraws the list as the list request left it.
        int status = response.getIntExtra("status", 5);
        if (status != 0) {
            adapter.notifyDataSetChanged();
            return;
        }
        SimpleDateFormat simpleDateFormatRequired = new SimpleDateFormat("yyyy/MM/dd");
        ArrayList<IpoItem> body = response.getParcelableArrayListExtra("body");
        // For each record, items is scanned for the first entry whose "aa1" code, parsed as an
        // int, equals the record's "code". That entry is filled in and the scan breaks. Records
        // with no matching item are dropped, and Integer.parseInt throws if an item code is not
        // numeric.
        for (int i = 0; i < body.size(); i++) {
            for (int j = 0; j < items.size(); j++) {
                int codeSec = body.get(i).getIntExtra("code", 0);
                int code = Integer.parseInt(items.get(j).getStringExtra("aa1"));
                if (codeSec == code) {
                    PlainIntentO o = items.get(j);
                    o.putExtra("aa2", body.get(i).getStringExtra("name"));
                    try {
                        // offer_day is expected as two yyyy/MM/dd values joined by a hyphen, with
                        // spaces stripped first. The first part becomes "aa3" and the second
                        // "aa4". A parse failure skips the rest of this block, including "aa8",
                        // but the price and share fields below are still set.
                        String date = body.get(i).getStringExtra("offer_day").replace(" ", "");
                        Date d1 = simpleDateFormatRequired.parse(date.split("-")[0]);
                        o.putExtra("aa3", new SimpleDateFormat("yyyy/MM/dd").format(d1));
                        Date d2 = simpleDateFormatRequired.parse(date.split("-")[1]);
                        o.putExtra("aa4", new SimpleDateFormat("yyyy/MM/dd").format(d2));

                        // listed_date is read as epoch milliseconds, 0 when absent, and formatted
                        // with the shared listing-date format.
                        Date d3 = new Date(body.get(i).getLongExtra("listed_date", 0));
                        o.putExtra("aa8", DateFormats.listingDateFormat.format(d3));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    o.putExtra("aa7", body.get(i).getStringExtra("offer_price"));
                    o.putExtra("aa10", body.get(i).getLongExtra("lotsize", 0));
                    o.putExtra("aa14", body.get(i).getDoubleExtra("hk_offer_shares", 0));
                    o.putExtra("aa15", body.get(i).getDoubleExtra("no_offer_shares", 0));
                    o.putExtra("aa16", body.get(i).getStringExtra("sponsor"));
                    break;
                }
            }
        }
        if (items.size() > 0) {
            // Sorting runs after the merge so the adapter is notified once with the final order.
            Collections.sort(items, (o1, o2) -> compareByDate(o1, o2));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected PairedFlagIntent createRequest(int eventId) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(TAG);
        // The language comes from the app settings, with a default of 2 here.
        request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));

        // Only event 1 sets a high part; any other id returns a request carrying just the action
        // and language.
        switch (eventId) {
            case 1:
                request.setHighPart(120);
                break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upcoming_ipo, container, false);
        listView = view.findViewById(R.id.list_view_upcoming_ipo);
        errorView = view.findViewById(R.id.text_view_error);
        return view;
    }

    @Override
    protected void initViews(View view) {
        items = new ArrayList<>();
        adapter = new UpcomingIpoAdapter(getContext(), items, this);
    }

    @Override
    public void onReceiveEvent(int eventId) {
        switch (eventId) {
            case 1:
                requestIpoList();
                break;
            default:
                super.onReceiveEvent(eventId);
                break;
        }
    }

    @Override
    protected void bindListeners(View view) {
        // Attaches the adapter and resets the error view to hidden and empty before the first load
        // starts.
        listView.setAdapter(adapter);
        // init view
        errorView.setVisibility(View.GONE);
        errorView.setText("");
        // init data
        requestIpoList();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_upcoming_ipo_apply) {
            // The apply button's tag is cast to int and used as the row index into items.
            int position = (int) v.getTag();
            PlainIntentO item = items.get(position);
            Bundle bundle = new Bundle();
            bundle.putString("aa1", item.getStringExtra("aa1"));
            bundle.putString("aa2", item.getStringExtra("aa2"));
            bundle.putDouble("aa17", item.getDoubleExtra("aa17", 0));
            bundle.putDouble("aa19", item.getDoubleExtra("aa19", 0));
            bundle.putDouble("aa18", item.getDoubleExtra("aa18", 0));
            bundle.putString("aa20", item.getStringExtra("aa20"));
            bundle.putString("aa21", item.getStringExtra("aa21"));
            bundle.putString("aa0", item.getStringExtra("aa0"));
            bundle.putString("aa23", item.getStringExtra("aa23"));
            bundle.putDouble("aa22", item.getDoubleExtra("aa22", 0));
            ((MainActivity) getActivity()).openPageWithBundle(510, bundle);
        }
    }
}
