/*
 * Handles a server reply for GreyMarketFragment on the UI thread. A BalanceResponse whose error
 * body carries 8252 opens a confirmation dialog, and its ConfirmCallback then resumes the same
 * path; any other BalanceResponse goes straight to sendNprCheckRequest when isBuy is set, or to
 * showTradingConfirmDialog otherwise.
 */
package app.order;

import android.app.Activity;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.core2.AbstractRequestCallback;
import q2.BalanceResponse;
import q2.Request;

class OrderResponseCallback extends AbstractRequestCallback {

    final GreyMarketFragment fragment;

    OrderResponseCallback(GreyMarketFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Request request, final Object response) {
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity, and the reply is then dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                OrderResponseCallback.this.handleResponse(response);
            }
        });
    }

    private void handleResponse(Object response) {
        // Only BalanceResponse replies act; the 8252 check looks in the third '|'-separated field
        // of the body.
        if (response instanceof BalanceResponse) {
            BalanceResponse balanceResponse = (BalanceResponse) response;
            // error 8252 asks the user to confirm a price beyond 24 spreads
            if (balanceResponse.hasError() && balanceResponse.getBody().toString().split("\\|")[2].contains("8252")) {
                // Confirming runs the same branch as a reply without the warning; cancelling stops
                // here.
                Util.showConfirmDialogWithCallback(fragment.getChildFragmentManager(), fragment.getString(R.string.cms_place_order_24_price_spreads_warning_message), fragment.getString(R.string.confirm), fragment.getString(R.string.cancel), new ConfirmCallback(this));
            } else if (fragment.isBuy) {
                fragment.sendNprCheckRequest();
            } else {
                fragment.showTradingConfirmDialog();
            }
        }
    }

    @Override
    public void handleError(Request request, Exception exception) {
    }
}
