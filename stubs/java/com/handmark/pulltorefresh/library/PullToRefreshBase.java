/*
 * Stand-in for PullToRefreshBase of the pull-to-refresh library (com.handmark.pulltorefresh).
 * The registry serves version 2.1.1 only as an apklib without setAllViewScrollingToTop, which the
 * app calls, so the members the app uses are written here: a layout holding the refreshable view;
 * a downward drag of more than a quarter of its height, begun while the refreshable view is at
 * its top and pulling is allowed, tells the listener to refresh until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private OnRefreshListener<T> listener;
    private boolean pullAllowed = true;
    private boolean refreshing;
    private float downY = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first line. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    /** Whether a drag may start a refresh: the app allows it while its content is at the top. */
    public void setAllViewScrollingToTop(boolean allowed) {
        this.pullAllowed = allowed;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = pullAllowed && !refreshing && isReadyForPull() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                return downY >= 0 && event.getY() - downY > 0;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (downY < 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (event.getY() - downY > getHeight() / 4f && listener != null) {
                refreshing = true;
                listener.onRefresh(this);
            }
            downY = -1;
        }
        return true;
    }
}
