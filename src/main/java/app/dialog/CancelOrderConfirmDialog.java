/*
 * Shows a confirmation dialog for cancelling an order, with a red title, the symbol and stock
 * name, and the order number. Callers pass the order fields through setOrderInfo, either before or
 * after the view exists. refreshViews does nothing until the fragment is added, and the base
 * class's view binding calls it again. Confirming sends event 503 with the clicked view to the
 * main activity's fragments, and cancelling dispatches event 501; both buttons then dismiss the
 * dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class CancelOrderConfirmDialog extends BaseDialogFragment implements View.OnClickListener {
    private Button confirmButton, cancelButton;
    private TextView titleView, symbolAndNameView, orderNoView;

    private String symbol;
    private String stockName;
    private String orderNo;

    /**
     * Returns early while the fragment is not added; bindListeners applies the stored fields
     * later.
     */
    private void refreshViews() {
        if (!isAdded()) {
            return;
        }

        titleView.setText(R.string.cms_dialog_title_cancel_order_confirmation);
        titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.cms_common_red));
        // A null symbol or name is joined in as the literal text "null".
        symbolAndNameView.setText(symbol + " " + stockName);
        orderNoView.setText(orderNo);
    }

    @Override
    protected PairedFlagIntent createRequest(int id) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cms_dialog_ipo_application_history_cancel_confirmation, container, false);
        titleView = (TextView) v.findViewById(R.id.text_view_title);
        symbolAndNameView = (TextView) v.findViewById(R.id.text_view_symbol_and_name);
        orderNoView = (TextView) v.findViewById(R.id.text_view_order_no);
        cancelButton = (Button) v.findViewById(R.id.button_cancel);
        confirmButton = (Button) v.findViewById(R.id.button_confirm);
        return v;
    }

    @Override
    protected void bindListeners(View rootView) {
        // Copies any order info set before the view was built into the views just found.
        refreshViews();
    }

    @Override
    protected void bindData(View rootView) {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public void setOrderInfo(String symbol, String stockName, String orderNo) {
        this.symbol = symbol;
        this.stockName = stockName;
        this.orderNo = orderNo;

        refreshViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm:
                ((MainActivity) getActivity()).dispatchToFragments(503, v);
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state.
                this.dismissAllowingStateLoss();
                break;
            case R.id.button_cancel:
                ((MainActivity) getActivity()).dispatchEvent(501);
                this.dismissAllowingStateLoss();
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

}
