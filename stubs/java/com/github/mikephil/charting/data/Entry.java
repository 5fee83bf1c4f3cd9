// Stand-in for MPAndroidChart (com.github.mikephil.charting; not served by Maven Central, the only
// registry reached here): the pie chart pieces the account and portfolio pages call.
// One value of a data set, with any object the caller tags it with.
package com.github.mikephil.charting.data;

public class Entry {
    private float y;
    private Object data;

    public Entry(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
