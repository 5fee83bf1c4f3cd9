/*
 * Shows a full-width, focusable drop-down whose layout is inflated once. The constructor keeps its
 * title line and content holder, and the two setters replace the holder's view or the title text.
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
 * A full-width drop-down panel under the title bar: a description line above the content the
 * caller sets. Touching outside closes it.
 */
public class UpperPopupWindow extends PopupWindow {

    private final ViewGroup contentHolder;
    private final TextView title;

    public UpperPopupWindow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_upper_window, null, false),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentHolder = (ViewGroup) getContentView().findViewById(R.id.layout_popup_content);
        title = (TextView) getContentView().findViewById(R.id.text_view_popup_title);
        setOutsideTouchable(true);
        // Colour 0 is fully transparent, leaving the layout's own background visible.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setPopupContent(View content) {
        contentHolder.removeAllViews();
        // Detaches the view from any earlier parent first, since addView rejects a view that
        // already has one.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        contentHolder.addView(content);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }
}
