/*
 * Declares the callbacks through which feed data is delivered: headers, buffers, updates, deletes,
 * batches of added and removed data, and buffer ends. isEnabled lets a caller ask whether a feed
 * kind, such as one of the three named constants, is accepted.
 */
package app.feed;

import java.nio.ByteBuffer;

public interface FeedSink {
  CharSequence PARSED_FEED = "parsed-feed";
  CharSequence RAW_FEED = "raw-feed";
  CharSequence SNAPSHOT_FEED = "snapshot-feed";

  void onHeader(short messageId, CharSequence[] keys, Object... values);
  void onBuffer(short messageId, ByteBuffer buffer);
  void onUpdate(short messageId, CharSequence[] fieldNames, Object... values);
  void onDelete(short messageId, CharSequence[] fieldNames, Object... values);
  boolean isEnabled(CharSequence feedKind);
  void onBatch(short dataSetId, ByteBuffer value1, ByteBuffer add, ByteBuffer del);
  void onBufferEnd(short dataSetId, ByteBuffer buf);
}
