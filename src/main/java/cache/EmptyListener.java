/*
 * Quote update listener whose onUpdate ignores every update.
 */
package cache;

import app.market.QuoteData;

public class EmptyListener implements ListenerInterface {

  @Override
  public void onUpdate(QuoteData quoteData) {

  }
}
