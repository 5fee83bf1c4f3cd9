/*
 * Looks up series and chart providers by key.
 */
package cache;

import app.model2.ChartProvider;
import app.model2.SeriesProvider;

public interface ProviderFactory extends BaseFragment {
  SeriesProvider getSeriesProvider(CharSequence key);
  ChartProvider getChartProvider(CharSequence key);
}
