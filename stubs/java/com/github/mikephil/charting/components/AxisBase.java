// Stand-in for MPAndroidChart (com.github.mikephil.charting; not served by Maven Central, the only
// registry reached here): the pie chart pieces the account and portfolio pages call.
// An axis: handed to IAxisValueFormatter with the value it labels.
package com.github.mikephil.charting.components;

public abstract class AxisBase {
}
