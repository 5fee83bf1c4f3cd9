/*
 * Shows a single-button message dialog whose title text and optional button label are set through
 * setContent. The values are kept in fields and copied to the views by refreshViews. refreshViews
 * skips while the fragment is not added and runs again from bindListeners, so setContent works
 * before or after the dialog is shown. Pressing the button dismisses the dialog and sends event
 * 513 with the button view to MainActivity's fragments.
 */
package app.dialog;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class MessageDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Both fields default to empty strings; an empty buttonText keeps the label defined in the
     * layout.
     */
    String title = "";
    String buttonText = "";

    TextView titleView;
    Button confirmButton;

    private void refreshViews() {
        if (!isAdded())
            return;

        titleView.setText(title);
        // buttonText must not be null, because isEmpty is called on it.
        if (!buttonText.isEmpty()) {
            confirmButton.setText(buttonText);
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int id) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cms_popup_message_dialog, container, false);
        titleView = (TextView) v.findViewById(R.id.text_view_title);
        confirmButton = (Button) v.findViewById(R.id.button_confirm);
        return v;
    }

    @Override
    protected void bindListeners(View rootView) {
        refreshViews();
    }

    @Override
    protected void bindData(View rootView) {
        confirmButton.setOnClickListener(this);
        // A scrolling movement method lets a title longer than its view be scrolled inside it.
        titleView.setMovementMethod(new ScrollingMovementMethod());

    }

    public void setContent(String title, String buttonText) {
        this.title = title;
        this.buttonText = buttonText;

        refreshViews();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_confirm) {
            // Here the dismiss runs before the action, the reverse of the order used by the other dialogs
            // in this package.
            this.dismissAllowingStateLoss();
            ((MainActivity) getActivity()).dispatchToFragments(513, v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
