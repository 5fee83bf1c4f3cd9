/*
 * Shows a title with confirm and cancel buttons whose texts come from setTexts or
 * setTextsAndHideCancel. The texts are kept in fields, so they can be given before or after the
 * view exists. updateViews writes them only while the fragment is added, and bindListeners calls
 * it once more after inflation. A click goes to the listener if one is set. Otherwise it is
 * dispatched to the activity's fragments as 513 for confirm or 514 for cancel, together with the
 * clicked view. Either way the dialog then closes.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class ConfirmDialog extends BaseDialogFragment implements View.OnClickListener {

    TextView titleView;
    Button confirmButton;
    Button cancelButton;
    ConfirmListener listener;

    String title = "";
    String confirmText = "";
    String cancelText = "";
    boolean hideCancel = false;

    /**
     * The title is always written, so an empty title clears it. Empty confirm or cancel texts
     * leave the layout's default button labels. When the fragment is not added, nothing is written
     * and the stored strings wait for bindListeners.
     */
    private void updateViews() {
        if (isAdded()) {
            titleView.setText(title);

            if (!confirmText.isEmpty()) {
                confirmButton.setText(confirmText);
            }

            if (!cancelText.isEmpty()) {
                cancelButton.setText(cancelText);
            }
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int event) {
        return null;
    }

    @Override
    protected View createContentView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cms_confirm_dialog, container, false);

        titleView = view.findViewById(R.id.text_view_title);
        confirmButton = view.findViewById(R.id.button_confirm);
        cancelButton = view.findViewById(R.id.button_cancel);

        // hideCancel is read only here, at inflation. Passing it through setTextsAndHideCancel
        // after the view exists does not hide the button, because updateViews never touches
        // visibility.
        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    protected void bindListeners(View createdContentView) {

        updateViews();
    }

    @Override
    protected void bindData(View createdContentView) {

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setListener(ConfirmListener listener) {

        this.listener = listener;
    }

    public void setTexts(String title, String confirmText, String cancelText) {

        this.title = title;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        updateViews();
    }

    public void setTextsAndHideCancel(String title, String confirmText, String cancelText, boolean hideCancel) {

        this.title = title;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.hideCancel = hideCancel;
        updateViews();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // Without a listener, the host must be a MainActivity, since it is cast without checks;
        // its fragments receive the event code and the clicked view.
        if (viewId == R.id.button_cancel) {
            if (listener != null) {
                listener.onCancel();
            } else {
                ((MainActivity) getActivity()).dispatchToFragments(514, view);
            }
            dismiss();
        } else if (viewId == R.id.button_confirm) {
            if (listener != null) {
                listener.onConfirm();

            } else {
                ((MainActivity) getActivity()).dispatchToFragments(513, view);
            }
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    public interface ConfirmListener {

        void onConfirm();

        void onCancel();

    }
}
