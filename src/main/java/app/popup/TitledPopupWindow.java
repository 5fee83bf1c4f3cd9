/*
 * Builds a drop-down popup from one inflated layout. The constructor looks up the header, the two
 * title arrangements and the content holder once, and each setter then changes only those views.
 * setContent swaps the caller's view into the holder. setTitle fills the single title and
 * setTitles the two-line one. The visibility setters choose which arrangement shows, so a caller
 * pairs a text setter with the matching visibility call.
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
 * A drop-down popup with a coloured header holding one title, or a title and a subtitle, above
 * the content the caller sets. Touching outside closes it.
 */
public class TitledPopupWindow extends PopupWindow {

    private final ViewGroup contentHolder;
    private final View header;
    private final TextView singleTitle;
    private final View dualTitle;
    private final TextView title1;
    private final TextView title2;

    public TitledPopupWindow(Context context) {
        // Full width of the anchor's window, and only as tall as the content needs.
        this(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public TitledPopupWindow(Context context, int width, int height) {
        // The last argument makes the popup focusable, so it takes key and touch input while it is
        // shown.
        super(LayoutInflater.from(context).inflate(R.layout.popup_titled_window, null, false), width, height, true);
        View root = getContentView();
        contentHolder = (ViewGroup) root.findViewById(R.id.layout_popup_content);
        header = root.findViewById(R.id.layout_popup_header);
        singleTitle = (TextView) root.findViewById(R.id.text_view_popup_title);
        dualTitle = root.findViewById(R.id.layout_popup_dual_title);
        title1 = (TextView) root.findViewById(R.id.text_view_popup_title_1);
        title2 = (TextView) root.findViewById(R.id.text_view_popup_title_2);
        setOutsideTouchable(true);
        // Colour 0 is fully transparent in ARGB, so the layout's own background is what shows.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setContent(View content) {
        // Only one content view is kept, so earlier content is dropped first.
        contentHolder.removeAllViews();
        // A view can have only one parent, and addView throws if the view is still attached
        // elsewhere, e.g. to a popup it was shown in before.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        contentHolder.addView(content);
    }

    public void setTitle(CharSequence title) {
        singleTitle.setText(title);
    }

    public void setTitles(CharSequence title, CharSequence subtitle) {
        title1.setText(title);
        title2.setText(subtitle);
    }

    public void setSingleTitleVisibility(int visibility) {
        singleTitle.setVisibility(visibility);
    }

    public void setDualTitleVisibility(int visibility) {
        dualTitle.setVisibility(visibility);
    }

    public void setHeaderColor(int color) {
        header.setBackgroundColor(color);
    }
}
