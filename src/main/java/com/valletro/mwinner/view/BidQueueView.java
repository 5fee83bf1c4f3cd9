package com.valletro.mwinner.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valletro.cms.R;

/**
 * The bid (buy) side of the order book: one row per price level, best bid first. A tapped row is
 * reported to the listener as {row, column}.
 */
public class BidQueueView extends QueueView {

    public interface BidQueueViewEventListener {
        void onQueueEvent(int[] itemAndPosition);
    }

    private BidQueueViewEventListener listener;

    public BidQueueView(Context context) {
        this(context, null);
    }

    public BidQueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBidQueueViewEventListener(BidQueueViewEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getTextColorRes() {
        return R.color.widgets_queue_bid_text;
    }

    @Override
    protected void onRowTapped(int row, int column) {
        if (listener != null) {
            listener.onQueueEvent(new int[]{row, column});
        }
    }
}
