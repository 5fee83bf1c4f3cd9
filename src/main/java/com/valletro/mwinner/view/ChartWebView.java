package com.valletro.mwinner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view showing a chart page whose URL carries the chart's size: once the view has a size,
 * and whenever it changes, the listener is told the width and height so it can load the chart.
 */
public class ChartWebView extends WebView {

    public interface ChartWebViewListener {
        void loadChart(int width, int height);
    }

    private ChartWebViewListener listener;

    public ChartWebView(Context context) {
        super(context);
    }

    public ChartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChartWebViewEventListener(ChartWebViewListener listener) {
        this.listener = listener;
        if (listener != null && getWidth() > 0 && getHeight() > 0) {
            listener.loadChart(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null && w > 0 && h > 0) {
            listener.loadChart(w, h);
        }
    }
}
