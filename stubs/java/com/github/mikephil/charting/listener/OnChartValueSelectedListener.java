// Stand-in for MPAndroidChart (com.github.mikephil.charting; not served by Maven Central, the only
// registry reached here): the pie chart pieces the account and portfolio pages call.
// Told which slice a touch selects, or that it selects none.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
