/*
 * Lists the user's IPO application history and opens the details page for a tapped row.
 * bindListeners, and event 1, call requestHistory, which sends request 532. On success, each
 * record is copied into a PlainIntentG in items, the list handed to the adapter, with an empty
 * "aa1" name. When records exist, requestStockNames sends request 444 for their codes, and
 * onResponse writes the returned names into "aa1" and refreshes the adapter. The loading dialog
 * shown by requestHistory stays up across both requests and is hidden in onResponse, or earlier on
 * errors or an empty list.
 */
package app.order;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.cms.ui.IpoApplicationHistoryAdapter;
import app.core2.AbstractRequestCallback;
import app.ipo.IpoHistoryResponse;
import q2.Request;
import app.model.IpoItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model4.PlainIntentE;
import app.model4.PlainIntentG;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class IpoApplicationHistoryFragment extends BaseTradingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    ListView listView;
    private TextView errorView;

    /**
     * The adapter is built in initViews over items. items is cleared and refilled in place, then
     * notifyDataSetChanged is called, so it stays the same list object.
     */
    IpoApplicationHistoryAdapter adapter;
    private ArrayList<PlainIntentG> items;


    /**
     * This does nothing without "aa01" account info. Loading stays shown until an error reply, a
     * failed request, the empty-list path or onResponse hides it.
     */
    private void requestHistory(){
        PlainIntentE info = intentData.getParcelableExtra("aa01");
        if ( null == info ){
            return;
        }

        ( (MainActivity) getActivity()).showLoadingDialog();
        // Field 0 carries the "aa0" value and field 54 the "aa6" value from the account info;
        // field 2 is the language code picked by the intentData index (default 0).
        Request request = super.getApiClient().newRequest( callback );
        request.put( 0, info.getStringExtra("aa0") );
        request.put( 2, AppUrls.languageCodes[intentData.getIntExtra( "language", 0  )] );
        request.put(  54, info.getStringExtra("aa6") );
        super.sendRequestWithCheck( ( short ) 532, request, false );

    }
    private void requestStockNames(){

        // A set is used so that several applications for the same symbol produce a single code in
        // the query.
        Set<Integer> symbolList = new HashSet<>();

        for (PlainIntentG item  : items ) {

            String symbol = item.getStringExtra("aa0");
            symbolList.add( Util.parseIntSafe( symbol ) );
        }

        Util.logInfo(TAG, "query stock name for ... " + symbolList.toString() );

        PairedFlagIntent bundle = new PairedFlagIntent();
        bundle.putExtra( "code_list", new ArrayList<Integer>(symbolList) );
        // The language here comes from the activity's app settings with default 2, not from
        // intentData as in requestHistory.
        bundle.putExtra( "language", ( (MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2 ));
        // High part 444 tags this request so that onResponse can recognise its reply.
        bundle.setHighPart( 444 );

        ((MainActivity) getActivity()).sendRequest( bundle, this );
    }

    @Override
    public void onResponse(Response response) {

        // Every response hides the loading dialog if it is showing, which ends the wait that began
        // in requestHistory.
        MainActivity act =  ((MainActivity) getActivity());
        if( act.isDialogShowing()) {
            act.hideLoadingDialog();
        }

        // The original request is read before super.onResponse, and its high part then decides how
        // the body is used.
        final PairedFlagIntent req = ( PairedFlagIntent ) response.getParcelableExtra( "request" );
        super.onResponse(response);

        // Only replies to the 444 name query are merged; the adapter is refreshed for any
        // response.
        if ( ( req.getHighPart() == 444 )){

            ArrayList<Parcelable> list = response.getParcelableArrayListExtra( "body" );

            if (list != null) {
                // Each returned IpoItem is compared with every history row by parsed code, so all
                // rows for the same symbol get the name. A null name, or the text "null", is
                // stored as "".
                for (int iIpoItem = 0; iIpoItem < list.size(); iIpoItem++) {
                    for (int iHistoryItem = 0; iHistoryItem < items.size(); iHistoryItem++) {

                        if (Util.parseIntSafe(  ((IpoItem) list.get(iIpoItem)).getStringExtra("code") ) ==
                                Util.parseIntSafe( items.get(iHistoryItem).getStringExtra("aa0") ) ) {
                            items.get( iHistoryItem ).putExtra( "aa1", ( ( ( IpoItem ) list.get( iIpoItem ) ).getStringExtra( "name" ) == null || ( ( IpoItem ) list.get  ( iIpoItem ) ).getStringExtra("name").equalsIgnoreCase("null")  ) ? "" :  ( ( IpoItem ) list.get  ( iIpoItem ) ).getStringExtra("name"));
                        }

                    }
                }
            }


        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Does nothing once the activity is gone. Otherwise it posts to the UI thread and hides the
     * dialog only if it is still showing.
     */
    private void hideLoadingOnUiThread() {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.isDialogShowing()) {
                    act.hideLoadingDialog();
                }
            }
        });
    }

    private AbstractRequestCallback callback = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, Object response) {

            // On an error reply, loading is hidden first. "Error.NoRecord" puts its message into
            // errorView, and any other error is shown as a message dialog.
            final IpoHistoryResponse result = (IpoHistoryResponse) response;
            if ( result.hasError() ) {
                hideLoadingOnUiThread();

                if ( result.getErrorCode().equals( "Error.NoRecord" ) ) {
                    ( ( MainActivity ) getActivity() ).setTextOnUiThread(errorView, result.getErrorMessage() );
                } else {
                    ( ( MainActivity ) getActivity() ).showMessage(result.getErrorMessage(), result.getErrorCode() );
                }
            }else {
                // Success is applied only while the fragment is attached, because the posted
                // Runnable uses getActivity() and getString().
                if (isAdded()) {

                    if (result.hasError()) {
                        showError(result.getErrorMessage(), result.getErrorCode());
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final IpoHistoryResponse result = (IpoHistoryResponse) response;

                            int iSize = result.getSize();

                            // Clearing first means a reload replaces the old rows instead of
                            // adding to them. "aa1" starts empty until the name query fills it.
                            items.clear();
                            for (int i = 0; i < iSize; i++) {
                                result.moveTo(i);
                                PlainIntentG item = new PlainIntentG();
                                item.putExtra("aa0", result.getSymbol());
                                item.putExtra("aa1", "");
                                item.putExtra("aa2", result.getQuantity());
                                item.putExtra("aa3", result.getApplyDate());
                                item.putExtra("aa4", result.getOrderNo());
                                item.putExtra("aa12", result.getStatus());
                                item.putExtra("aa5", result.getApplyType());
                                item.putExtra("aa6", result.getMarginRatio());
                                item.putExtra("aa7", result.getAllottedQuantity());
                                item.putExtra("aa8", result.getNetAmount());
                                item.putExtra("aa9", result.getApplyFee());
                                item.putExtra("aa10", result.getNetAmount());
                                item.putExtra("aa11", result.getExtraAmount());

                                items.add(item);
                            }
                            // An empty result ends here, so loading is hidden locally. A non-empty
                            // one keeps loading up for requestStockNames, whose reply hides it in
                            // onResponse.
                            if ( items.isEmpty() ) {
                                if( ((MainActivity) getActivity()).isDialogShowing()) {
                                    ((MainActivity) getActivity()).hideLoadingDialog();
                                }
                                Util.showSuccessFailSimple( getChildFragmentManager(), getString( R.string.cms_error_no_record_found ), false, null );
                            } else {
                                requestStockNames();
                            }
                        }
                    });
                }
            }
        }

        // Uses e.toString() when the exception has no message, so the dialog never shows a null
        // message.
        @Override
        public void handleError(Request request, Exception e) {
            if (!isAdded()) {
                return;
            }
            hideLoadingOnUiThread();
            ( ( MainActivity ) getActivity() ).showMessage( e.getMessage() != null ? e.getMessage() : e.toString(), "" );
        }

    };

    @Override
    protected PairedFlagIntent createRequest(int type) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View contentView = layoutInflater.inflate(R.layout.fragment_ipo_application_history, parent, false);

        listView = contentView.findViewById(R.id.list_view_ipo_application_history);

        errorView = contentView.findViewById( R.id.text_view_error);

        return contentView;
    }

    @Override
    protected void initViews(View rootView) {

        items =  new ArrayList<>();
        // The adapter gets the language index from intentData (default 0) and this fragment.
        adapter =  new app.cms.ui.IpoApplicationHistoryAdapter( getContext(), items, intentData.getIntExtra( "language" , 0 ), this );

    }

    @Override
    public void onReceiveEvent(int type) {
        // Event 1 reloads the history; every other event goes to the base class.
        switch( type ) {
            case 1:
                requestHistory();
                break;
            default:
                super.onReceiveEvent(type);
        }
    }



    /**
     * Resets the error text on every bind before starting the first load, so a stale no-record
     * message is not left showing.
     */
    @Override
    protected void bindListeners(View rootView) {

        listView.setAdapter( adapter );
        listView.setOnItemClickListener( this );

        errorView.setVisibility( View.GONE );
        errorView.setText( "" );

        requestHistory();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Copies each field of the tapped row into a Bundle under the keys the details page reads,
        // with numbers defaulting to 0, then opens page 518 with it.
        if ( adapterView.getId() == R.id.list_view_ipo_application_history ){
                PlainIntentG item = (PlainIntentG) adapterView.getAdapter().getItem( i );

                Bundle bundle = new Bundle();
                bundle.putString("aa0", item.getStringExtra("aa0"));
                bundle.putString("aa1", item.getStringExtra("aa1"));
                bundle.putString("aa3", item.getStringExtra("aa3"));
                bundle.putString("aa4", item.getStringExtra("aa4"));
                bundle.putDouble("aa2", item.getDoubleExtra("aa2", 0));
                bundle.putString("aa12", item.getStringExtra("aa12"));
                bundle.putString("aa5", item.getStringExtra("aa5"));
                bundle.putDouble("aa6", item.getDoubleExtra("aa6", 0));
                bundle.putDouble("aa7", item.getDoubleExtra("aa7", 0));
                bundle.putDouble("aa8", item.getDoubleExtra("aa8", 0));
                bundle.putDouble("aa9", item.getDoubleExtra("aa9", 0));
                bundle.putDouble("aa10", item.getDoubleExtra("aa10", 0));
                bundle.putDouble("aa11", item.getDoubleExtra("aa11", 0));

                ( ( MainActivity ) getActivity() ).openPageWithBundle( 518, bundle );
        }
    }
}
