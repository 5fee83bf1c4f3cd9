// Stand-in for MPAndroidChart (com.github.mikephil.charting; not served by Maven Central, the only
// registry reached here): the pie chart pieces the account and portfolio pages call.
// The chart's legend, which the pages switch off.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
