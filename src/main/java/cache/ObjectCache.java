/*
 * Stores entries in a map keyed by the string form of a key that a pluggable extractor takes from
 * each entry. add replaces any entry with the same key. findFirst scans in map iteration order,
 * which is insertion order for the default LinkedHashMap.
 */
package cache;

import app.util.Selector;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectCache<M> implements Cache<M> {

  private final KeyExtractor<M> keyExtractor;
  private Map<CharSequence, M> entries;

  public ObjectCache(KeyExtractor<M> keyExtractor) {
    this.entries = new LinkedHashMap<CharSequence, M>();
    this.keyExtractor = keyExtractor;
  }

  public ObjectCache(KeyExtractor<M> keyExtractor, Map<CharSequence, M> entries) {
    this.entries = new LinkedHashMap<CharSequence, M>();
    this.keyExtractor = keyExtractor;
    // The supplied map is used directly, so its ordering applies and its owner sees every change.
    this.entries = entries;
  }

  @Override
  public M findFirst(Selector<M, Boolean> selector) {
    for (M master : entries.values()) {
      if (selector.apply(master)) {
        return master;
      }
    }
    return null;
  }

  @Override
  public void add(M entry) {
    Object keyExtract = this.keyExtractor.extractKey(entry);
    // Entries whose key is null are skipped silently.
    if (keyExtract == null) {
      return;
    }
    this.entries.put(keyExtract.toString(), entry);
  }

  @Override
  public Map<CharSequence, M> getEntries() {
    return this.entries;
  }

  public interface KeyExtractor<M> {
    Object extractKey(M entry);
  }
}
