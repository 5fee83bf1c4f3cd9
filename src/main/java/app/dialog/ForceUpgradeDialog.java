/*
 * Shows an upgrade prompt with close and update buttons and reports the user's choice to an
 * optional ForceUpgradeListener. Callers set the listener and choose whether the close button is
 * shown through the setters. The visibility flag is applied to the view only in onResume. A
 * setCloseButtonVisible call therefore takes effect when made before showing, or before the next
 * resume.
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

public class ForceUpgradeDialog extends BaseDialogFragment implements View.OnClickListener {
    private ForceUpgradeListener listener = null;
    /**
     * Defaults to true, so the close button shows unless a caller hides it.
     */
    private boolean closeButtonVisible = true;

    // Views
    private Button closeButton, updateButton;


    @Override
    protected PairedFlagIntent createRequest(int userCode) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.cms_dialog_force_upgrade, container, false);
        closeButton = (Button) v.findViewById(R.id.button_close);
        updateButton = (Button) v.findViewById(R.id.button_update);
        return v;
    }

    @Override
    protected void bindListeners(View rootView) {

    }

    @Override
    protected void bindData(View rootView) {
        closeButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    public void setListener(ForceUpgradeListener listener){
        this.listener = listener;
    }

    public void setCloseButtonVisible(boolean visible){
        closeButtonVisible = visible;
    }

    /**
     * Each button dismisses first, then notifies the listener; with no listener set, the callback
     * is simply skipped.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.button_close:
                dismissAllowingStateLoss();
                if(listener != null){
                    listener.onCancel();
                }
                break;
            case R.id.button_update:
                dismissAllowingStateLoss();
                if(listener != null){
                    listener.onUpdate();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override
    public void onResume() {
        super.onResume();

        // GONE removes the close button from the layout rather than leaving an empty gap.
        closeButton.setVisibility(closeButtonVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the two buttons call these: onUpdate for the update button and onCancel for the close
     * button.
     */
    public interface ForceUpgradeListener{
        void onUpdate();
        void onCancel();
    }
}
