/*
 * Shows an available balance in a frameless dialog with a single close button. A caller passes the
 * balance text through setBalance, which stores it and writes it to the view only while the
 * fragment is added. bindListeners applies the stored value again, so a balance set before the
 * view exists still appears. Pressing close sends event 501 with the button to the activity's
 * fragments and then dismisses the dialog.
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

public class AvailableBalanceDialog extends BaseDialogFragment
        implements View.OnClickListener {

    TextView balanceText;
    Button closeButton;
    /**
     * Holds the last text given to setBalance, so it can be reapplied once the view is bound.
     */
    String  balance;

    @Override protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cms_dialog_e_ipo_available_balance, container, false);

        balanceText = (TextView) view.findViewById(R.id.text_view_available_balance);
        closeButton = (Button) view.findViewById(R.id.button_close);

        return view;
    }

    @Override protected void bindListeners(View view) {
        // Writes any balance stored before this point into the freshly inflated text view.
        updateBalanceText();
    }

    @Override protected void bindData(View view) {
        closeButton.setOnClickListener(this);
    }

    public void setBalance(String s) {
        balance = s;
        updateBalanceText();
    }

    private void updateBalanceText() {
        // While the fragment is not attached, nothing is written and the value stays only in the
        // field.
        if (isAdded()) {
            balanceText.setText(balance);
        }
    }

    @Override public void onClick(View v) {
        // The host activity must be a MainActivity, or this cast throws. Dispatch comes before
        // dismissal so the activity is still reachable.
        if (v.getId() == R.id.button_close) {
            ((MainActivity) getActivity()).dispatchToFragments(501, v);
            dismissAllowingStateLoss();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called on every creation, so the frameless DialogTheme style is in place before the
        // dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
