package com.valletro.mwinner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The stock chart's bar of chart type, main indicator and period buttons. A button stands for
 * one value by its tag: "chart:N" (chart type), "main:N" (main chart indicator), "period:N"
 * (period); setting a value marks the matching button selected and clears the others of that
 * kind.
 */
public class ChartTypeMenuBar extends LinearLayout {

    public ChartTypeMenuBar(Context context) {
        super(context);
    }

    public ChartTypeMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bar's buttons report their clicks to the listener too, each by its own id. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        listen(this, listener);
    }

    private static void listen(ViewGroup group, OnClickListener listener) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof String) {
                child.setOnClickListener(listener);
            } else if (child instanceof ViewGroup) {
                listen((ViewGroup) child, listener);
            }
        }
    }

    public void setChartType(int type) {
        select("chart:", type);
    }

    public void setMainChartType(int type) {
        select("main:", type);
    }

    public void setPeriodType(int type) {
        select("period:", type);
    }

    private void select(String kind, int value) {
        select(this, kind, kind + value);
    }

    private static void select(ViewGroup group, String kind, String tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Object childTag = child.getTag();
            if (childTag instanceof String && ((String) childTag).startsWith(kind)) {
                child.setSelected(tag.equals(childTag));
            }
            if (child instanceof ViewGroup) {
                select((ViewGroup) child, kind, tag);
            }
        }
    }
}
