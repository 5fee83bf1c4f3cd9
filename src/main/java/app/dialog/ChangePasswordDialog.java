/*
 * Collects the current password, a new password and its confirmation, and checks only the new
 * password before handing all three strings to a listener. The new password must be 8 to 20
 * characters and made only of letters and digits, with at least one of each. The isFirstTimeLogin
 * argument, read in onCreate, decides what the second button does. In first-time login it is
 * labelled reset and clears the fields. Otherwise it shows the login disclaimer, notifies the
 * listener and closes. The back key asks whether to quit the app instead of closing the dialog,
 * and every dismissal wipes the three fields.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class ChangePasswordDialog extends BaseDialogFragment implements View.OnClickListener {

    private EditText originalPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView errorView;
    private Button confirmButton;
    private Button cancelButton;
    private ChangePasswordListener listener;
    /**
     * Set from the arguments in onCreate, before the view hooks run, so bindData and onClick see
     * the final value.
     */
    private boolean firstTimeLogin = false;

    @Override
    protected PairedFlagIntent createRequest(int event) {

        return null;
    }

    @Override
    protected View createContentView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cms_dialog_change_password_first_time, container, false);
        originalPasswordField = view.findViewById(R.id.edit_text_original_login_password);
        newPasswordField = view.findViewById(R.id.edit_text_new_login_password);
        confirmPasswordField = view.findViewById(R.id.edit_text_confirm_new_password);
        errorView = view.findViewById(R.id.text_view_error_please_verify_password);
        confirmButton = view.findViewById(R.id.button_confirm);
        cancelButton = view.findViewById(R.id.button_cancel);
        return view;
    }

    @Override
    protected void bindListeners(View createdContentView) {

        // A back press on key down is consumed and opens a quit-app confirmation, so this dialog
        // stays open. Key-up events and all other keys return false and get the default handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Util.showConfirmDialogText(getFragmentManager(),
                            getString(R.string.quit_app_confirm),
                            getString(R.string.confirm),
                            getString(R.string.cancel));

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void bindData(View createdContentView) {

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Only the label changes here; the reset-versus-cancel behaviour itself is chosen in
        // onClick.
        if (firstTimeLogin) {
            cancelButton.setText(getString(R.string.reset));
        } else {
            cancelButton.setText(getString(R.string.cancel));
        }
    }

    /**
     * Returns true only if every character is a letter or digit and at least one of each appears.
     * For example, abc12345 passes, abcdefgh fails for lacking a digit, and abc 1234 fails at the
     * space. An empty string returns false because neither flag gets set. Length is not checked
     * here, and Character.isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    public boolean isValidPassword(String input) {
        boolean isLetter = false;
        boolean isDigit = false;
        for (int i = 0; i < input.length(); i++) {
            if (Character.isLetterOrDigit(input.charAt(i))
                    && Character.isSpaceChar(input.charAt(i)) == false) {
                if (Character.isLetter(input.charAt(i))) {
                    isLetter = true;
                }

                if (Character.isDigit(input.charAt(i))) {
                    isDigit = true;
                }
            } else {
                return false;
            }
        }

        return isLetter & isDigit;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.button_confirm) {
            String newPassword = newPasswordField.getText().toString();
            // Length must be 8 to 20 inclusive: a 7-character password fails the first bound and a
            // 21-character one fails the second. On failure, a message is shown in a child
            // fragment and the dialog stays open with its input intact.
            if (isValidPassword(newPassword) == false
                    || newPassword.length() <= 7
                    || newPassword.length() >= 21
            ) {

                Util.showSuccessFailSimple(getChildFragmentManager(),
                        getString(R.string.cms_change_password_error_failed_condition),
                        false,
                        null);

            } else {
                // Whether the confirmation matches the new password is not checked here. All three
                // raw strings go to the listener, and the dialog stays open, so closing it or
                // showing the error through setErrorVisible is left to the caller.
                if (listener != null) {
                    listener.onConfirm(
                            originalPasswordField.getText().toString(),
                            newPassword,
                            confirmPasswordField.getText().toString());
                }
            }

        } else if (viewId == R.id.button_cancel) {
            // In first-time login the button acts as a reset: it clears the fields and neither
            // notifies the listener nor closes.
            if (firstTimeLogin) {
                originalPasswordField.setText("");
                newPasswordField.setText("");
                confirmPasswordField.setText("");

            } else {
                // If showing the disclaimer throws, for example because the host is not a
                // MainActivity, the exception is only logged, and the cancel still reaches the
                // listener and closes the dialog.
                try {
                    Util.showLoginDisclaimer(
                            (MainActivity) getActivity(),
                            ((MainActivity) getActivity()).getAppSettings(),
                            getActivity().getSupportFragmentManager());

                } catch (Exception ex) {
                    Util.logExceptionWithMessage("ChangePasswordDialog", ex);
                }

                // No null check here, so a listener must be set whenever the dialog is not in
                // first-time login.
                listener.onCancel();
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);

        // getArguments must be non-null, so the dialog has to be created with an arguments bundle.
        // The flag falls back to false when the key is absent.
        firstTimeLogin = getArguments().getBoolean("isFirstTimeLogin", false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        // Runs on every dismissal, whatever the cause, so no typed password stays in the fields
        // once the dialog closes.
        originalPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
    }

    public void setListener(ChangePasswordListener listener) {
        this.listener = listener;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden error takes up no layout space.
     */
    public void setErrorVisible(boolean visible) {
        errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface ChangePasswordListener {
        void onConfirm(String original, String newPassword, String confirmPassword);

        void onCancel();
    }
}
