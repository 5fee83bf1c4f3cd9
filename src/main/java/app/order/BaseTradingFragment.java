/*
 * Base for trading screens: it takes the app settings intent from the hosting MainActivity before
 * views are created, then sends requests, text updates, errors and the trading-password prompt
 * through that activity. onPreCreateView must run before isLoggedIn, checkTradingPassword or any
 * subclass request, because all of them read intentData. sendRequestWithCheck checks connectivity
 * first; when offline it sends nothing, hides any loading dialog and shows a network error. The
 * password dialog is created on first use, reused after that, and dismissed in onPause.
 */
package app.order;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.TradingPasswordDialog;
import app.data.SearchHistoryIntent;
import app.fragment.BaseFragment;
import app.model4.PlainIntentE;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import q2.ApiClient;
import q2.Request;

public abstract class BaseTradingFragment extends BaseFragment {

    public static final String TAG = "u0.b";

    private TradingPasswordDialog tradingPasswordDialog;
    /**
     * Settings intent from MainActivity; it stays null until onPreCreateView has run.
     */
    protected SearchHistoryIntent intentData;

    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        intentData = ((MainActivity) getActivity()).getAppSettings();
    }

    protected ApiClient getApiClient() {
        return ((MainActivity) getActivity()).getApiClient();
    }

    protected boolean isLoggedIn() {
        // The "aa01" extra only has to be present to count as logged in; its content is not
        // checked here.
        return intentData.hasExtra("aa01");
    }

    protected void sendRequest(short code, Request request) {
        // Always passes true for checkLogin; subclasses that need false call sendRequestWithCheck
        // directly.
        sendRequestWithCheck(code, request, true);
    }

    protected void sendRequestWithCheck(short code, Request request, boolean checkLogin) {
        if (Util.isNetworkConnected(getActivity()))
            ((MainActivity) getActivity()).sendRequest(code, request, checkLogin);
        else {
            // A caller may have shown a loading dialog before sending, and no response will ever
            // hide it, so it is hidden here.
            if (((MainActivity) getActivity()).isDialogShowing()) ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

            Util.showSuccessFailSimple(getFragmentManager(), getString(R.string.network_error), false, null);
        }
    }

    protected void setTextViewText(TextView view, String text) {
        ((MainActivity) getActivity()).setTextOnUiThread(view, text);
    }

    protected void showError(String message, String errorCode) {
        ((MainActivity) getActivity()).showMessage(message, errorCode);
    }

    protected void checkTradingPassword() {
        if (isLoggedIn()) {
            PlainIntentE loginIntent = intentData.getParcelableExtra("aa01");
            // When the "aa7" flag is false or absent, event 502 is dispatched to the fragments and
            // no dialog is shown.
            if (!loginIntent.getBooleanExtra("aa7", false)) {
                ((MainActivity) getActivity()).dispatchToFragments(502, null);
            }
            else {
                if (tradingPasswordDialog == null) {
                    tradingPasswordDialog = new TradingPasswordDialog();
                }
                tradingPasswordDialog.show(getChildFragmentManager(), "TradingPasswordDialog");
            }
        }
        else {
            Toast.makeText(getActivity(), "Login First", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the dismiss that tolerates state loss, so it throws no exception if the fragment
        // state has already been saved.
        if (tradingPasswordDialog != null) tradingPasswordDialog.dismissAllowingStateLoss();
    }

}
