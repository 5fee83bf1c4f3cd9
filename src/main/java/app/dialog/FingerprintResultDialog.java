/*
 * Shows the result of a fingerprint action in a frameless dialog with a single close button.
 * Pressing close dismisses the dialog and then notifies the optional ResultListener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;

public class FingerprintResultDialog
        extends BaseDialogFragment
        implements View.OnClickListener {
    public static final String TAG  = "r";

    public interface ResultListener {
        void onClose();
    }

    private Button         closeButton;
    /**
     * Optional; it stays null unless setListener is called, and onClick checks it first.
     */
    private ResultListener listener;

    @Override protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override protected View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.cms_dialog_fingerprint_result,
                container,
                false
        );

        closeButton = (Button) view.findViewById(R.id.button_close);

        return view;
    }

    @Override protected void bindListeners(View view) {

    }

    @Override protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
    }

    @Override protected void bindData(View view) {
        closeButton.setOnClickListener(this);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Only the close button is handled; clicks on any other view are ignored.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.button_close) {
            dismissAllowingStateLoss();
            // The listener, if one was set through setListener, runs
            // after the dialog's own close step.
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation so the dialog uses the frameless DialogTheme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
