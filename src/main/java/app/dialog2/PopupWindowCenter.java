/*
 * A frameless popup that hosts a caller-supplied view and title inside its container. Callers set
 * these with setContentView and setTitle. onStart and onResume attach them, and onPause detaches
 * the view, so the same view can be attached again when the popup returns. Tapping the outer
 * linear layout dismisses the popup.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class PopupWindowCenter extends BaseDialogFragment implements View.OnClickListener {

    private LinearLayout linearLayout;
    private RelativeLayout relativeLayout;
    private TextView titleView;
    private FrameLayout popupContainer;

    private View contentView;
    private String title;

    @Override
    protected PairedFlagIntent createRequest(int event) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_window_center, container, false);
        popupContainer = (FrameLayout)view.findViewById(R.id.layout_popup_container);
        linearLayout = (LinearLayout)view.findViewById(R.id.linear_layout_popup_window_center);
        relativeLayout = (RelativeLayout)view.findViewById(R.id.relative_layout_popup_window_center);
        titleView = (TextView)view.findViewById(R.id.text_view_popup_title);
        return view;
    }

    @Override
    protected void bindListeners(View view) {

    }

    @Override
    protected void bindData(View view) {
        linearLayout.setOnClickListener(this);
        // The inner layout gets the listener too, but onClick has no case for it, so tapping it
        // does nothing.
        relativeLayout.setOnClickListener(this);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.linear_layout_popup_window_center:
            dismiss();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CalculatorTheme);
    }

    /**
     * Reapplies the stored view and title, and needs the views to exist already. Clearing first
     * stops the view from being added twice, which Android rejects for a view that already has a
     * parent.
     */
    public void refresh() {
        popupContainer.removeAllViews();
        if (contentView != null) {
            popupContainer.addView(contentView);
        }
        titleView.setText(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here lets the next onStart or onResume add the same view again without it
        // still being a child of this container.
        popupContainer.removeAllViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        popupContainer.removeAllViews();
        if (contentView != null) {
            popupContainer.addView(contentView);
        }
        titleView.setText(title);
    }
}
