package app.model;

/**
 * The data point a touch on a chart picks: its series and index.
 */
public class Highlight {
    public final int seriesIndex;
    public final int index;

    public Highlight(int seriesIndex, int index) {
        this.seriesIndex = seriesIndex;
        this.index = index;
    }
}
