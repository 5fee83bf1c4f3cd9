/*
 * Finds a series provider and a chart model by key.
 */
package cache;

import app.chart.ChartModel;
import app.model2.SeriesProvider;

public interface ProviderInterface extends BaseFragment {
  SeriesProvider findSeriesProvider(CharSequence key);

  ChartModel findChartModel(CharSequence key);
}
