/*
 * Asks the user to confirm turning fingerprint login off, in a frameless dialog with Cancel and
 * Disable buttons. Cancel only dismisses the dialog. Disable dismisses it and then calls the
 * DisableListener set through setListener.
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

public class FingerprintDisableDialog
        extends BaseDialogFragment
        implements View.OnClickListener {
    public static final String TAG              = "p";

    /**
     * Implemented by the caller to perform the disable step after the user confirms.
     */
    public interface DisableListener {
        void onDisable();
    }

    private Button         cancelButton;
    private Button         disableButton;
    private DisableListener listener;

    @Override protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override protected View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.cms_dialog_fingerprint_disable,
                container,
                false
        );

        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        disableButton = (Button) view.findViewById(R.id.button_disable);

        return view;
    }

    @Override protected void bindListeners(View view) {

    }

    @Override protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
    }

    @Override protected void bindData(View view) {
        cancelButton.setOnClickListener(this);
        disableButton.setOnClickListener(this);
    }

    /**
     * Must be called before the user can press Disable, because onClick calls the listener without
     * a null check.
     */
    public void setListener(DisableListener listener) {
        this.listener = listener;
    }

    @Override public void onClick(View v) {
        switch (v
                .getId()) {
            case R.id.button_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.button_disable:
                // The dialog is dismissed first, so onDisable runs after dismissal has been
                // requested.
                dismissAllowingStateLoss();
                listener.onDisable();
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate so every instance uses the frameless DialogTheme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
