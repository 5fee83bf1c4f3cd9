package com.valletro.mwinner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging: a row held for a long press and released over
 * another row is dropped there, and the drop listener moves the item in its lists. Header rows
 * don't move. A drag that starts without the long press scrolls the list.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragPosition = INVALID_POSITION;

    public TouchInterceptor(Context context) {
        super(context);
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
        // A handled long press stops the list from scrolling for the rest of the gesture, so the
        // row under the finger changes as it moves and the release drops there.
        setOnItemLongClickListener(listener == null ? null : (parent, view, position, id) -> true);
    }

    private int itemAt(MotionEvent event) {
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (position == INVALID_POSITION) {
            return INVALID_POSITION;
        }
        position -= getHeaderViewsCount();
        return position >= 0 && position < getCount() - getHeaderViewsCount() - getFooterViewsCount()
                ? position : INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
            dragPosition = itemAt(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int from = dragPosition;
        int target = itemAt(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = target;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
        }
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && dropListener != null
                && from != INVALID_POSITION && target != INVALID_POSITION && target != from) {
            dropListener.drop(from, target);
            return true;
        }
        return handled;
    }
}
