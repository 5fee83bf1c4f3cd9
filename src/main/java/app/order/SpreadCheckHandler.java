/*
 * Handles the reply to the modify request sent by OrderStatusFragment.sendModifyOrder. On the UI
 * thread it hides loading. A BalanceResponse error whose third "|" field contains "8252" shows the
 * price-spread warning, whose confirm goes to SpreadWarningCallback. Any other BalanceResponse
 * opens the amend confirmation and resets pendingAction to NA.
 */
package app.order;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.core2.AbstractRequestCallback;
import q2.BalanceResponse;
import q2.Request;

class SpreadCheckHandler extends AbstractRequestCallback {

    /**
     * Package-private so that SpreadWarningCallback can reach selectedOrder through it.
     */
    final OrderStatusFragment fragment;

    SpreadCheckHandler(OrderStatusFragment fragment) {
        this.fragment = fragment;
    }

    private void handleSpreadCheck(Object response) {
        if (((MainActivity) fragment.getActivity()).isDialogShowing()) {
            ((MainActivity) fragment.getActivity()).hideLoadingDialog();
        }
        if (response instanceof BalanceResponse) {
            BalanceResponse balance = (BalanceResponse) response;
            if (balance.hasError()) {
                String rawBalanceStr = balance.getRawData().toString();
                String[] balanceData = rawBalanceStr.split("\\|");
                // The raw data is split on "|" and only the field at index 2 is searched. On a
                // match the method returns before pendingAction is reset.
                if (balanceData[2].contains("8252")) {
                    Util.showConfirmDialogWithCallback(fragment.getChildFragmentManager(),
                            fragment.getString(R.string.cms_place_order_24_price_spreads_warning_message),
                            fragment.getString(R.string.confirm), fragment.getString(R.string.cancel),
                            new SpreadWarningCallback(SpreadCheckHandler.this));
                    return;
                }
            }
            fragment.showAmendConfirm(true, fragment.selectedOrder);
            fragment.pendingAction = OrderStatusFragment.PendingAction.NA;
        }
    }

    @Override
    public void onSuccess(Request request, Object response) {
        fragment.getActivity().runOnUiThread(() -> handleSpreadCheck(response));
    }

    @Override
    public void handleError(Request request, Exception ex) {
    }
}
