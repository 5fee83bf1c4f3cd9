/*
 * Callback that receives QuoteData through onUpdate.
 */
package cache;

import app.market.QuoteData;

public interface ListenerInterface extends BaseFragment {
  void onUpdate(QuoteData quoteData);
}
