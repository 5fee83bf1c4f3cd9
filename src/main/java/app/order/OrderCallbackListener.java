package app.order;

import android.app.Activity;

import app.core2.AbstractRequestCallback;
import app.dialog.ConfirmDialog;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import q2.BalanceResponse;
import q2.Request;

/**
 * The pre-check of an order in order entry (function 519): a price beyond 24 spreads (error 8252)
 * asks the user to confirm first; then, as with any other reply, the order goes on to the cash
 * check and the confirmation (refreshData).
 */
class OrderCallbackListener extends AbstractRequestCallback {

    final OrderEntryFragment fragment;

    OrderCallbackListener(OrderEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Request request, final Object response) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> handleResponse(response));
    }

    private void handleResponse(Object response) {
        if (response instanceof BalanceResponse) {
            BalanceResponse balanceResponse = (BalanceResponse) response;
            if (balanceResponse.hasError() && balanceResponse.getRawData().toString().split("\\|")[2].contains("8252")) {
                Util.showConfirmDialogWithCallback(fragment.getChildFragmentManager(), fragment.getString(R.string.cms_place_order_24_price_spreads_warning_message),
                        fragment.getString(R.string.confirm), fragment.getString(R.string.cancel), new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                fragment.refreshData();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            } else {
                fragment.refreshData();
            }
        }
    }

    @Override
    public void handleError(Request request, Exception exception) {
    }
}
