package com.daasuu.bl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the BubbleLayout library (com.daasuu:BubbleLayout, not served here): the frame a
 * bubble popup shows its content in. The library draws an arrowed bubble; this one shows the
 * frame's own background.
 */
public class BubbleLayout extends FrameLayout {

    public BubbleLayout(Context context) {
        super(context);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
