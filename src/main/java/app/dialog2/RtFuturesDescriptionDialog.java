/*
 * Shows a fixed futures contract description in a frameless dialog that sends no requests and
 * closes from its confirm button or the outer popup layout.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valletro.cms.R;

import app.model.PairedFlagIntent;
import app.fragment.BaseDialogFragment;

/**
 * A dialog for future contract description.
 */
public class RtFuturesDescriptionDialog extends BaseDialogFragment implements View.OnClickListener {

    @Override
    protected PairedFlagIntent createRequest(int eventId) {
        // No event id produces a request for this dialog.
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_rt_futures_description, container, false);
    }

    @Override
    protected void bindListeners(View contentView) {
    }

    @Override
    protected void bindData(View contentView) {
        // All three views get this listener, but onClick closes only for the first two; the centre
        // layout becomes clickable, so taps on it are consumed and leave the dialog open.
        contentView.findViewById(R.id.button_confirm).setOnClickListener(this);
        contentView.findViewById(R.id.linear_layout_popup_window).setOnClickListener(this);
        contentView.findViewById(R.id.linear_layout_popup_window_center).setOnClickListener(this);
    }

    /**
     * Closes the dialog on clicks of the following views:
     * <ul>
     * <li>{@link R.id#button_confirm}</li>
     * <li>{@link R.id#linear_layout_popup_window}</li>
     * </ul>
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm:
            case R.id.linear_layout_popup_window:
                // Dismisses even when the activity has already saved its state.
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a frameless style with the calculator theme.
        setStyle(STYLE_NO_FRAME, R.style.CalculatorTheme);
    }
}
