package adapter;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * The text setter the data-binding classes in app.databinding.stock write bound values through.
 */
public class TextBindingAdapter {

    /**
     * Sets the text only when it differs from what the view shows, so a rebind with the same
     * value leaves the view (and its layout) alone.
     */
    public static void setText(TextView view, CharSequence text) {
        if (TextUtils.equals(view.getText(), text)) {
            return;
        }
        view.setText(text);
    }
}
