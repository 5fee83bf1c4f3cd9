/*
 * Keys each record by its value at index 30000; a null value makes ObjectCache skip the record.
 */
package cache;

import app.model3.DataRecord;

public class TimeoutKeyExtractor implements ObjectCache.KeyExtractor<DataRecord> {
  @Override
  public Object extractKey(DataRecord entry) {
    return entry.getValue(30000);
  }
}
