/*
 * Shows a share application for confirmation: code, description, share range, shares applied for
 * and total cost, all as strings shown exactly as given. setData stores the values and calls
 * updateViews, which writes them only while the fragment is added, and bindListeners repeats it
 * after inflation. So setData may be called before or after the dialog is shown. Cancel dispatches
 * 501 and confirm dispatches 507 to the activity's fragments with the clicked view, and then the
 * dialog closes.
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

public class EipoAddConfirmationDialog extends BaseDialogFragment implements View.OnClickListener {

    String code;
    String description;
    String shareRange;
    String sharesApplied;
    String totalCost;
    TextView codeView;
    TextView descriptionView;
    TextView shareRangeView;
    TextView sharesAppliedView;
    TextView totalCostView;
    Button cancelButton;
    Button confirmButton;

    /**
     * Does no formatting, so callers must pass display-ready text. Before setData is called, the
     * fields are null.
     */
    private void updateViews() {
        if (isAdded()) {
            codeView.setText(code);
            descriptionView.setText(description);
            shareRangeView.setText(shareRange);
            sharesAppliedView.setText(sharesApplied);
            totalCostView.setText(totalCost);
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int event) {
        // Builds no request; results travel only as events dispatched through MainActivity.
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cms_dialog_e_ipo_add_confirmation, container, false);
        codeView = view.findViewById(R.id.text_view_code);
        descriptionView = view.findViewById(R.id.text_view_desp);
        shareRangeView = view.findViewById(R.id.text_view_share_range);
        sharesAppliedView = view.findViewById(R.id.text_view_no_of_share_applied_for);
        totalCostView = view.findViewById(R.id.text_view_total_share_cost);
        cancelButton = view.findViewById(R.id.button_cancel);
        confirmButton = view.findViewById(R.id.button_confirm);

        return view;
    }

    @Override
    protected void bindListeners(View createdContentView) {
        updateViews();
    }

    @Override
    protected void bindData(View createdContentView) {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public void setData(String code, String description, String shareRange,
                        String sharesApplied, String totalCost) {
        this.code = code;
        this.description = description;
        this.shareRange = shareRange;
        this.sharesApplied = sharesApplied;
        this.totalCost = totalCost;

        updateViews();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state, where a plain dismiss would throw. The host must be a MainActivity.
        if (viewId == R.id.button_cancel) {
            ((MainActivity) getActivity()).dispatchToFragments(501,
                    view);
            dismissAllowingStateLoss();
        } else if (viewId == R.id.button_confirm) {
            ((MainActivity) getActivity()).dispatchToFragments(507, view);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
