package com.valletro.mwinner.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valletro.cms.R;

/**
 * The ask (sell) side of the order book: one row per price level, best ask first.
 */
public class AskQueueView extends QueueView {

    public AskQueueView(Context context) {
        this(context, null);
    }

    public AskQueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getTextColorRes() {
        return R.color.widgets_queue_ask_text;
    }
}
