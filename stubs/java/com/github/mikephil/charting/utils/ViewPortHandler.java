// Stand-in for MPAndroidChart (com.github.mikephil.charting; not served by Maven Central, the only
// registry reached here): the pie chart pieces the account and portfolio pages call.
// The area of the view the chart draws in, after its offsets.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF content = new RectF();

    public void setContent(float left, float top, float right, float bottom) {
        content.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return content;
    }
}
