/*
 * Listener for the price-spread warning: confirming opens the amend confirmation for the
 * fragment's selected order, and cancelling does nothing.
 */
package app.order;

import app.dialog.ConfirmDialog;

class SpreadWarningCallback implements ConfirmDialog.ConfirmListener {

    final SpreadCheckHandler handler;

    SpreadWarningCallback(SpreadCheckHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onConfirm() {
        handler.fragment.showAmendConfirm(true, handler.fragment.selectedOrder);
    }

    @Override
    public void onCancel() {
    }
}
