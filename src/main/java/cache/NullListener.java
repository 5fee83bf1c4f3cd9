/*
 * Listener that accepts every key and does nothing when an event arrives.
 */
package cache;

import app.market.StockDataProvider;

public class NullListener implements Listener {
  @Override
  @Deprecated
  public boolean accept(String key) {
    return true;
  }

  @Override
  public void onEvent(StockDataProvider provider) {
    // no op
  }
}
