package app.series;

import java.util.ArrayList;
import java.util.List;

/**
 * The series one chart draws, in drawing order; series i pairs with the renderer's series
 * renderer i.
 */
public class SeriesConfig {
    private final List<DataSeries> series = new ArrayList<>();

    public synchronized void addSeries(DataSeries s) {
        series.add(s);
    }

    public synchronized void clear() {
        series.clear();
    }

    public synchronized DataSeries getSeries(int index) {
        return series.get(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public int size() {
        return getSeriesCount();
    }
}
