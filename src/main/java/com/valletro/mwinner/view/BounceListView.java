/*
 * Implements pull-to-refresh by resizing a header row that starts at zero height. onTouchEvent
 * follows a drag that begins with the list at its top and sets the header's height to half the
 * drag, capped at openHeight. On release the list either enters the refreshing state and calls
 * reload, or collapses the header. While refreshing, with no listener, or with the header not
 * visible, every touch goes straight to the list.
 */
package com.valletro.mwinner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;

/**
 * A list that is pulled down at its top to refresh: a header row opens as the list is pulled,
 * and letting go once it is fully open shows the header as "loading" and asks the
 * RefreshListener to reload. The owner calls setRefreshing(false) when the answer is in.
 */
public class BounceListView extends ListView {

    public interface RefreshListener {
        void reload();
    }

    private RefreshListener refreshListener;
    private boolean refreshing;
    /**
     * Non-selectable header whose height is the only thing a pull changes.
     */
    private final TextView refreshHeader;
    /**
     * Full height, from a dimension resource; a release at this height triggers the refresh.
     */
    private final int openHeight;
    private int headerHeight;
    /**
     * Y of the point where the pull began, or -1 while no pull is being followed.
     */
    private float downY = -1;

    public BounceListView(Context context) {
        this(context, null);
    }

    public BounceListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        openHeight = getResources().getDimensionPixelSize(R.dimen.bounce_refresh_header_height);
        refreshHeader = new TextView(context);
        refreshHeader.setGravity(Gravity.CENTER);
        refreshHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // Added first, in the constructor, so it sits at position 0, the position atTop checks.
        addHeaderView(refreshHeader, null, false);
    }

    public void setOnRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * On, it shows the loading text at full height; off, it restores the pull text and collapses
     * the header.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        refreshHeader.setText(refreshing ? R.string.bounce_refreshing : R.string.bounce_pull_to_refresh);
        setHeaderHeight(refreshing ? openHeight : 0);
    }

    /**
     * Hiding the header also turns pull handling off, because onTouchEvent checks its visibility.
     */
    public void setBouceRefreshHeaderVisibility(int visibility) {
        refreshHeader.setVisibility(visibility);
    }

    public int getRefreshHeaderVisibleHeight() {
        return headerHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshListener == null || refreshing || refreshHeader.getVisibility() != VISIBLE) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A pull is followed only if the list is at its top when the finger goes down.
                downY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that scrolls the list back to its top partway through starts the pull
                // from that point.
                if (downY < 0 && atTop()) {
                    downY = ev.getY();
                }
                if (downY >= 0) {
                    // the header opens at half the finger's travel, up to its full height
                    int pulled = (int) Math.max(0, Math.min(openHeight, (ev.getY() - downY) / 2));
                    refreshHeader.setText(pulled >= openHeight ? R.string.bounce_release_to_refresh
                            : R.string.bounce_pull_to_refresh);
                    setHeaderHeight(pulled);
                    // A drag of 300 px with openHeight 120 gives min(120, 150) = 120, the release
                    // text. Returning true consumes the move so the list does not scroll while the
                    // header opens; at 0 the move scrolls the list as usual.
                    if (pulled > 0) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only an ACTION_UP at full height refreshes; an ACTION_CANCEL at full height just
                // collapses the header.
                boolean open = headerHeight >= openHeight && ev.getActionMasked() == MotionEvent.ACTION_UP;
                downY = -1;
                if (open) {
                    setRefreshing(true);
                    refreshListener.reload();
                    return true;
                }
                boolean pulledOpen = headerHeight > 0;
                setHeaderHeight(0);
                if (pulledOpen) {
                    // After a partial pull the list gets a copy of the event as ACTION_CANCEL, so
                    // it ends its own gesture instead of handling the release.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        // An empty list counts as at its top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    private void setHeaderHeight(int height) {
        headerHeight = height;
        // The header got AbsListView.LayoutParams in the constructor, so the cast holds; setting
        // the params again makes the list lay the header out at the new height.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) refreshHeader.getLayoutParams();
        params.height = height;
        refreshHeader.setLayoutParams(params);
    }
}
