/*
 * Shows a frameless alert with a change-password button and an OK button, and reports the choice
 * to a listener before closing itself. createContentView looks up both buttons, and bindData makes
 * this object their click handler, so the buttons respond only after both base-class hooks have
 * run. setListener must be called before the user can click, because onClick calls the listener
 * without checking for null.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valletro.cms.R;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class ChangePasswordAlertDialog extends BaseDialogFragment implements View.OnClickListener {

    private ChangePasswordAlertListener listener;
    private Button okButton;
    private Button changePasswordButton;

    /**
     * Builds no request for any event, because this dialog reports only through its listener.
     */
    @Override
    protected PairedFlagIntent createRequest(int event) {

        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cms_dialog_change_password_alert, container, false);
        changePasswordButton = view.findViewById(R.id.button_change_password);
        okButton = view.findViewById(R.id.button_ok);
        return view;
    }

    @Override
    protected void bindListeners(View createdContentView) {

    }

    @Override
    protected void bindData(View createdContentView) {

        changePasswordButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // Each button calls the listener first and then dismisses, so the listener runs while the
        // dialog is still attached.
        if (viewId == R.id.button_change_password) {
            listener.onChangePassword();
            dismiss();
        } else if (viewId == R.id.button_ok) {
            // OK maps to onCancel; the interface has no separate acknowledge callback.
            listener.onCancel();
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog window is built, so the frameless
        // DialogTheme takes effect.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    public void setListener(ChangePasswordAlertListener listener) {
        this.listener = listener;
    }

    public interface ChangePasswordAlertListener {
        void onChangePassword();
        void onCancel();
    }
}
