/*
 * Continues an order after the user confirms a warning dialog: with the fragment's isBuy set it
 * calls sendNprCheckRequest, otherwise showTradingConfirmDialog; cancelling does nothing.
 */
package app.order;

import app.dialog.ConfirmDialog;

class ConfirmCallback implements ConfirmDialog.ConfirmListener {
    final OrderResponseCallback callback;

    ConfirmCallback(OrderResponseCallback instance) {
        callback = instance;
    }

    @Override
    public void onConfirm() {
        if (callback.fragment.isBuy) {
            callback.fragment.sendNprCheckRequest();
        } else {
            callback.fragment.showTradingConfirmDialog();
        }
    }

    @Override
    public void onCancel() {
    }
}
