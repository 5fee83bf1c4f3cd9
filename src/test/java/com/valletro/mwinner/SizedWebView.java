package com.valletro.mwinner;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The tests' web view (robolectric.properties): Robolectric's web view engine drops the frame a
 * layout gives the view; this one passes it on to View, as a real engine does, so a web view's size
 * callback fires (the chart page loads its chart from ChartWebView.onSizeChanged).
 */
@Implements(WebView.class)
public class SizedWebView extends ShadowWebView {
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return ((WebView) realView).new PrivateAccess().super_setFrame(left, top, right, bottom);
    }
}
