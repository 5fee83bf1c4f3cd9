/*
 * Shows whether a submission succeeded or failed, with a message, in a frameless dialog. setStatus
 * stores the message and the success flag and refreshes the views while the fragment is added.
 * bindListeners applies them again once the view is bound. The flag controls which of the two
 * status labels is visible and which event code close sends: 508 on success and 501 otherwise.
 * After sending, close dismisses the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

public class SubmissionStatusDialog extends BaseDialogFragment
        implements View.OnClickListener {

    TextView successText;
    TextView failText;
    TextView descriptionText;
    Button closeButton;
    /**
     * Defaults to false, so without a setStatus call the fail label shows and close sends 501.
     */
    boolean success;
    String  message;

    @Override protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cms_dialog_e_ipo_submission_status, container, false);

        descriptionText = (TextView) view.findViewById(R.id.text_view_desp);
        successText = (TextView) view.findViewById(R.id.text_view_submission_status_successful);
        failText = (TextView) view.findViewById(R.id.text_view_submission_status_fail);
        closeButton = (Button) view.findViewById(R.id.button_close);

        return view;
    }

    @Override protected void bindListeners(View view) {
        updateViews();
    }

    @Override protected void bindData(View view) {
        closeButton.setOnClickListener(this);
    }

    /**
     * Stores both values before refreshing, so a status set before the view exists is applied when
     * bindListeners runs.
     */
    public void setStatus(String msg, boolean isSuccess) {
        success = isSuccess;
        message = msg;
        updateViews();
    }

    private void updateViews() {
        // Nothing is written while the fragment is detached; the fields keep the values for the
        // next refresh.
        if (isAdded()) {
            descriptionText.setText(message);
            // Exactly one of the two labels is visible: success shows the successful label, and
            // otherwise the fail label shows.
            successText.setVisibility(success ? View.VISIBLE : View.GONE);
            failText.setVisibility(success ? View.GONE : View.VISIBLE);
        }
    }

    @Override public void onClick(View v) {
        // The event code follows the stored flag at click time. For example, setStatus(msg, true)
        // followed by close sends 508 to the fragments before dismissing.
        if (v.getId() == R.id.button_close) {
            ((MainActivity) getActivity()).dispatchToFragments(success ? 508 : 501, v);
            dismissAllowingStateLoss();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
