package app.chart;

/**
 * The chart model a warrant data master hands out for a symbol (cache.ProviderInterface).
 */
public interface ChartModel {
}
