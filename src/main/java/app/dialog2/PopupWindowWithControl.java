/*
 * A frameless popup with a title and a close button that hosts a caller-supplied view.
 * setContentView and setTitle must be called before onStart, which attaches the view and shows or
 * hides the title. Only the close button dismisses the popup.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valletro.cms.R;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class PopupWindowWithControl extends BaseDialogFragment implements View.OnClickListener {

    private TextView titleView;
    private Button closeButton;
    private FrameLayout popupContainer;

    private View contentView;
    private String title;

    @Override
    protected PairedFlagIntent createRequest(int event) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_window_with_control_button, container, false);
        titleView = (TextView)view.findViewById(R.id.text_view_popup_title);
        closeButton = (Button)view.findViewById(R.id.button_close);
        popupContainer = (FrameLayout)view.findViewById(R.id.layout_popup_container);
        return view;
    }

    @Override
    protected void bindListeners(View contentView) {

    }

    @Override
    protected void bindData(View contentView) {
        closeButton.setOnClickListener(this);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.button_close:
            dismiss();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing first means a restart re-adds the same view instead of a second copy; the view
        // must not belong to any other parent.
        popupContainer.removeAllViews();
        if(contentView != null) {
            popupContainer.addView(contentView);
        }
        // A null title hides the title view entirely instead of showing it empty.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        if(title != null) {
            titleView.setText(title);
        }
    }
}
