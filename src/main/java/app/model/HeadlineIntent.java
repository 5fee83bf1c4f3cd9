package app.model;

import android.content.Intent;

/**
 * Intent which represents a headline string.
 */
public class HeadlineIntent extends Intent {

    @Override
    public String toString() {
        // Returns null when the headline extra is absent.
        return getStringExtra("headline");
    }
}
