/*
 * Event callback taking a StockDataProvider, with key filtering through accept.
 */
package cache;

import app.market.StockDataProvider;

public interface Listener extends BaseFragment {
  void onEvent(StockDataProvider provider);

  boolean accept(String key);
}
