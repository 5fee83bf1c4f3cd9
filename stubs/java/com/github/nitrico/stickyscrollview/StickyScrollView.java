/*
 * Stand-in for StickyScrollView of the com.github.nitrico.stickyscrollview library, which no
 * package registry serves. Written here from what the app uses: a NestedScrollView (scroll
 * position, scroll-change listener, touch listener); the app sets no sticky header on it.
 */
package com.github.nitrico.stickyscrollview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class StickyScrollView extends NestedScrollView {

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
