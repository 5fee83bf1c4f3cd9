/*
 * Builds a cache key by joining the record's values at its index slots with underscores, in slot
 * order; e.g. values A and 7 give A_7.
 */
package cache;

import app.model3.DataRecord;

public class IdKeyExtractor implements ObjectCache.KeyExtractor<DataRecord> {

  private String buildKey(DataRecord entry) {
    int[] slots = entry.getIndexes();
    StringBuilder output = new StringBuilder();
    int length = slots.length;
    for (int index = 0; index < length; index++) {
      output.append(entry.getValue(slots[index]));
      if (index < length - 1) {
        output.append("_");
      }
    }
    return output.toString();
  }

  @Override
  public Object extractKey(DataRecord entry) {
    return buildKey(entry);
  }
}
