package app.chart.base;

/**
 * Told when a chart's visible x range moves (a pan or zoom) or its latest point ticks. master
 * identifies the chart that moved, so linked charts can follow it.
 */
public interface ChartListener {

    void onChartTick(int master, double xNew, double xRange, String message);

    void onChartRangeChanged(int master, double xMin, double xMax, String message);
}
