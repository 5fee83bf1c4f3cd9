/*
 * The popup inflates a layout holding a title and an empty content holder. setContent swaps the
 * single view it is given into the holder, and showAnchoredTo drops the popup below its anchor.
 */
package app.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valletro.cms.R;

/**
 * A small titled menu shown under the view it is anchored to; hide() and dismiss() both close
 * it. Touching outside closes it.
 */
public class QuickActionPopup extends PopupWindow {

    private final ViewGroup contentHolder;
    private final TextView title;

    public QuickActionPopup(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_quick_action, null, false),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentHolder = (ViewGroup) getContentView().findViewById(R.id.layout_popup_content);
        title = (TextView) getContentView().findViewById(R.id.text_view_popup_title);
        setOutsideTouchable(true);
        // A fully transparent background, so only the inflated layout's own drawing shows.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setContent(View content) {
        // Clears the previous content so only one view is shown at a time.
        contentHolder.removeAllViews();
        // A view can have only one parent, and addView throws IllegalStateException otherwise. So
        // a view reused from elsewhere is detached first.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        contentHolder.addView(content);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void showAnchoredTo(View anchor) {
        showAsDropDown(anchor);
    }

    public void hide() {
        dismiss();
    }
}
