/*
 * Shows the details of one IPO application record and lets the user cancel it. createView binds
 * the views, initViews copies the record from the fragment arguments into fields, and
 * bindListeners formats those fields into the views, so initViews has to run before bindListeners.
 * The status label comes from IpoStatusCache when it has text for the status, and from string
 * resources otherwise. The status and application type also decide whether the cancel button is
 * shown. The button opens a confirm dialog, event 503 calls submitCancelRequest, and
 * cancelCallback hides the loading dialog and reports the outcome.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.config.DateFormats;
import app.core2.AbstractRequestCallback;
import app.dialog.CancelOrderConfirmDialog;
import q2.Request;
import app.api.WithdrawalResultResponse;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;
import app.net.IpoStatusCache;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IpoApplicationHistoryDetailsFragment extends BaseTradingFragment implements View.OnClickListener{
    /**
     * View references are filled once in createView and written to in bindListeners.
     */
    TextView symbolView;
    TextView descriptionView;
    TextView appDateView;
    TextView orderNoView;
    TextView quantityView;
    TextView statusView;
    TextView appTypeView;
    TextView marginRatioView;
    TextView allocatedView;
    TextView netAmountView;
    TextView appFeeView;
    TextView payableAmountView;

    Button cancelButton;

    //parameters from ipo application history
    String symbol;
    String description;
    String appDateRaw;
    String orderNo;
    /**
     * The numeric values are boxed, but they are always set from Bundle.getDouble, which gives 0.0
     * for a missing key, so they are never null after initViews.
     */
    Double quantity;
    String status;
    String appType;
    Double marginRatio;
    Double allocatedAmount;
    Double netAmount;
    Double appFee;
    Double extraValue1;
    Double extraValue2;

    /**
     * The dialog is created on first use and reused after that; onResume dismisses any instance
     * that is still open.
     */
    CancelOrderConfirmDialog cancelDialog;

    /**
     * The order info is set again before every show, so a reused dialog always carries this
     * record's symbol, description and order number.
     */
    private void showCancelDialog(){
        if ( cancelDialog == null )
            cancelDialog = new CancelOrderConfirmDialog();
        cancelDialog.setOrderInfo( symbol, description, orderNo );
        cancelDialog.show(getChildFragmentManager(), "IPOApplicationHistoryCancelConfirmDialog");
    }

    @Override
    protected PairedFlagIntent createRequest(int type) {
        // This page builds no request through the base factory; the cancel request is built
        // directly in submitCancelRequest.
        return null;
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the caller attaches the returned view itself.
        View contentView = layoutInflater.inflate(R.layout.fragment_ipo_application_history_details, parent, false);
        symbolView = contentView.findViewById( R.id.text_view_ipo_history_details_symbol );
        descriptionView = contentView.findViewById( R.id.text_view_ipo_history_details_desp );
        appDateView = contentView.findViewById( R.id.text_view_ipo_history_details_app_date );
        orderNoView = contentView.findViewById( R.id.text_view_ipo_history_details_order_no );
        quantityView = contentView.findViewById( R.id.text_view_ipo_history_details_qty );
        statusView = contentView.findViewById( R.id.text_view_ipo_history_details_status );
        appTypeView = contentView.findViewById( R.id.text_view_ipo_history_details_app_type );
        marginRatioView = contentView.findViewById( R.id.text_view_ipo_history_details_margin_ratio );
        allocatedView = contentView.findViewById( R.id.text_view_ipo_history_details_allocated );
        netAmountView = contentView.findViewById( R.id.text_view_ipo_history_details_net_amount );
        appFeeView = contentView.findViewById( R.id.text_view_ipo_history_details_app_fee );
        payableAmountView = contentView.findViewById( R.id.text_view_ipo_history_details_payable_amount );
        cancelButton = contentView.findViewById( R.id.button_ipo_history_details_cancel );

        return contentView;
    }

    /**
     * Reads the keys that IpoApplicationHistoryFragment.onItemClick writes into the bundle. "aa7"
     * holds the allotted quantity, which is stored here as allocatedAmount. getArguments() must
     * return a bundle, since each line dereferences it.
     */
    @Override
    protected void initViews(View rootView) {
        //get all parameters from arguments
        symbol = getArguments().getString("aa0");
        description = getArguments().getString("aa1");
        appDateRaw = getArguments().getString("aa3");
        orderNo = getArguments().getString("aa4");
        quantity = getArguments().getDouble("aa2");
        status = getArguments().getString("aa12");
        appType = getArguments().getString("aa5");
        marginRatio = getArguments().getDouble("aa6");
        allocatedAmount = getArguments().getDouble("aa7");
        netAmount = getArguments().getDouble("aa8");
        appFee = getArguments().getDouble("aa9");
        extraValue1 = getArguments().getDouble("aa10");
        extraValue2 = getArguments().getDouble("aa11");

    }

    @Override
    public void onEventClick(int type, View data) {
        // Type 509 asks MainActivity to open page 22, type 503 sends the cancellation, and any
        // other type falls through to the base handler.
        switch( type ){
            case 509:
                ( (MainActivity) getActivity() ).openPage(22);
                break;
            case 503:
                submitCancelRequest();
                break;
            default:
                super.onEventClick(type, data);
        }
    }

    @Override
    protected void bindListeners(View rootView) {

        symbolView.setText( symbol );
        descriptionView.setText( description );
        // The raw date is parsed as yyyyMMddHHmmss and shown as yyyy/MM/dd. Both formatters use
        // the default time zone, so the date fields pass through unchanged. If parsing fails, only
        // the stack trace is printed and the date view keeps its layout text.
        try {
            SimpleDateFormat ori_sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = ori_sdf.parse(appDateRaw);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            appDateView.setText( sdf.format( date ) );
        } catch (ParseException e) {
            e.printStackTrace();
        }
        orderNoView.setText( orderNo );
        quantityView.setText( Util.formatNumberSigned( quantity , 1, true, 0 ) );
        statusView.setText( status );

        // Code "1" shows the margin label and "2" shows the cash label; any other value leaves the
        // view's text as it is.
        switch ( appType ){
            case "1":
                appTypeView.setText( getString( R.string.cms_ipo_history_margin ) );
                break;
            case "2":
                appTypeView.setText( getString( R.string.cms_ipo_history_cash ) );
                break;
        }

        // The cache is looked up by the raw status and the language index from intentData (0 if
        // absent). A non-empty answer wins. An allotted record with zero allocation is looked up
        // again as "not_allotted", so "Allotted" with allocatedAmount 0 shows the not-allotted
        // text.
        String queryString =    IpoStatusCache.getInstance().getStatus( status,  intentData.getIntExtra( "language" , 0) );
        if ( queryString != null && ! queryString.isEmpty() ){
            if ( status.equalsIgnoreCase("allotted") && allocatedAmount == 0 ){
                queryString =   IpoStatusCache.getInstance().getStatus( "not_allotted",  intentData.getIntExtra( "language" , 0) );
            }
            statusView.setText( queryString );
        }else{
            // Fallback when the cache has nothing: known statuses map to string resources,
            // case-insensitively. An unknown status keeps the raw text set earlier.
            if ( status.equalsIgnoreCase("Accepted") ){
                statusView.setText(  getString( R.string.cms_ipo_history_status_accepted) );
            }else if ( status.equalsIgnoreCase("Rejected") ){
                statusView.setText( getString( R.string.cms_ipo_history_status_rejected) );
            }else if ( status.equalsIgnoreCase("Processing") ){
                statusView.setText( getString( R.string.cms_ipo_history_status_processing) );
            }else if ( status.equalsIgnoreCase("Opening") ){
                statusView.setText( getString( R.string.cms_ipo_history_status_opening) );
            }else if ( status.equalsIgnoreCase("Cancelled") ){
                statusView.setText( getString( R.string.cms_ipo_history_status_cancelled) );
            }else if ( status.equalsIgnoreCase("Allotted") ){
                // The same zero-allocation rule as the cache path: an allotted record with 0
                // allotted is shown as not allotted.
                if ( allocatedAmount == 0 ){
                    statusView.setText( getString( R.string.cms_ipo_history_status_not_allotted) );
                }else {
                    statusView.setText( getString( R.string.cms_ipo_history_status_allotted) );
                }
            }else if ( status.equalsIgnoreCase("Invalid") ){
                statusView.setText( getString( R.string.cms_ipo_history_status_invalid) );
            }

        }

        // Cancel is offered only for Processing or Opening records whose type is "2". The other
        // listed statuses hide the button, and an unknown status leaves the layout's visibility
        // unchanged.
        if ( status.equalsIgnoreCase("Accepted") ){
            cancelButton.setVisibility( View.GONE );
        }else if ( status.equalsIgnoreCase("Rejected") ){
            cancelButton.setVisibility( View.GONE );
        }else if ( status.equalsIgnoreCase("Processing") ){
            cancelButton.setVisibility( appType.equals( "2" ) ? View.VISIBLE : View.GONE );
        }else if ( status.equalsIgnoreCase("Opening") ){
            cancelButton.setVisibility( appType.equals( "2" ) ? View.VISIBLE : View.GONE );
        }else if ( status.equalsIgnoreCase("Cancelled") ){
            cancelButton.setVisibility( View.GONE );
        }else if ( status.equalsIgnoreCase("Allotted") ){
            cancelButton.setVisibility( View.GONE );
        }else if ( status.equalsIgnoreCase("Invalid") ){
            cancelButton.setVisibility( View.GONE );
        }

        // The margin ratio gets a literal percent sign; the value itself is passed unscaled.
        marginRatioView.setText( Util.formatNumberSigned( marginRatio , 1, true, 2 ) + "%" );
        allocatedView.setText( Util.formatNumberSigned( allocatedAmount , 1, true, 0 ) );
        netAmountView.setText( Util.formatNumberSigned( netAmount , 1, true, 2 ) );
        appFeeView.setText( Util.formatNumberSigned( appFee , 1, true, 2 ) );
        // Payable is net amount plus fee, e.g. 10000 + 50 gives 10050.
        payableAmountView.setText( Util.formatNumberSigned( netAmount + appFee , 1, true, 2 ) );

        // One listener serves the fragment, and onClick filters by view id.
        cancelButton.setOnClickListener( this );

    }

    /**
     * Returns without showing anything when intentData has no "aa01" account info. Otherwise it
     * shows the loading dialog before sending, and cancelCallback is responsible for hiding it.
     */
    public void submitCancelRequest() {
        PlainIntentE info = intentData.getParcelableExtra("aa01");
        if ( null == info ){
            return;
        }
        ( (MainActivity) getActivity() ).showLoadingDialog();
        Request request = super.getApiClient().newRequest( cancelCallback );

        // Account fields come from the "aa01" parcel, and the order fields come from this record.
        request.put( 0, info.getStringExtra( "aa0") );
        request.put( 151, symbol );
        request.put( 602, appType );
        // intValue drops any fraction, so 1000.0 is sent as 1000.
        request.put( 606, quantity.intValue() );
        request.put( 603, 0 );
        request.put( 604, 0 );
        request.put( 605, 0 );
        request.put( 608, orderNo );
        request.put( 607,  "D" );
        // The language index from intentData (default 0) selects the code from
        // DateFormats.languageCodes.
        request.put( 2,  DateFormats.languageCodes[intentData.getIntExtra("language", 0)] );
        request.put(  54, info.getStringExtra( "aa6") );

        // Sends the request as type 533 through the base class's checked send.
        super.sendRequestWithCheck( ( short ) 533, request, false );
    }

    /**
     * UI work in this callback is posted with runOnUiThread. Each method first returns if the
     * fragment is no longer added, so getActivity() is only used while attached.
     */
    private AbstractRequestCallback cancelCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, Object response ) {
            // The reply can arrive after the user has left the page, when there is no activity.
            if (!isAdded()) {
                return;
            }

            // Loading is hidden for every reply while attached, whether or not the reply is an
            // error.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ( (MainActivity) getActivity() ).hideLoadingDialog();
                }
            });

            // Replies of any other type only hide the loading dialog.
            if( response instanceof WithdrawalResultResponse) {
                final WithdrawalResultResponse result = (WithdrawalResultResponse) response;
                if( result.hasError() ) {
                    showError( result.getErrorMessage(), result.getErrorCode() );
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WithdrawalResultResponse result = (WithdrawalResultResponse) response;
                            // Whether the cancellation was accepted picks both the message text
                            // and the success or fail style of the dialog.
                            String msg = result.isAccepted()? getString( R.string.cms_dialog_amend_cancel_fail_success_cancel_order_accepted ) : getString( R.string.cms_dialog_amend_cancel_fail_success_cancel_order_rejected );
                            Util.showSuccessFailSimple( getChildFragmentManager(), msg, result.isAccepted(), null );
                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            if (!isAdded()) {
                return;
            }
            // The message dialog also hides the loading shown by submitCancelRequest.
            showError( e.getMessage(), "" );
        }
    };

    @Override
    public void onClick(View view) {
        // Only the cancel button opens the confirm dialog.
        if ( view.getId() == R.id.button_ipo_history_details_cancel ){
            showCancelDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A confirm dialog left open when the page was paused is closed on return.
        // dismissAllowingStateLoss avoids the exception a plain dismiss can throw after state has
        // been saved.
        if ( cancelDialog != null ){
            cancelDialog.dismissAllowingStateLoss();
        }

    }
}
