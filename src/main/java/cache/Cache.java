/*
 * Keyed entry store with insertion and lookup by a predicate.
 */
package cache;

import app.util.Selector;

import java.util.Map;

public interface Cache<M> extends BaseFragment {
  M findFirst(Selector<M, Boolean> selector);

  void add(M entry);

  Map<CharSequence, M> getEntries();
}
