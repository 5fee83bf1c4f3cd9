// Stand-in for MPAndroidChart (com.github.mikephil.charting; not served by Maven Central, the only
// registry reached here): the pie chart pieces the account and portfolio pages call.
// The text a chart may show in a corner; the pages pass null for none.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
