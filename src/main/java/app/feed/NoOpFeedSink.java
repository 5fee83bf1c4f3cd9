package app.feed;

import java.nio.ByteBuffer;

/**
 * Sink that ignores every callback and accepts no feed kind.
 */
public final class NoOpFeedSink implements FeedSink {
  @Override
  public void onHeader(short messageId, CharSequence[] keys, Object... values) {

  }

  @Override
  public void onBuffer(short messageId, ByteBuffer buffer) {

  }

  @Override
  public void onUpdate(short messageId, CharSequence[] fieldNames, Object... values) {

  }

  @Override
  public void onDelete(short messageId, CharSequence[] fieldNames, Object... values) {

  }

  @Override
  public boolean isEnabled(CharSequence feedKind) {
    // Rejecting every feed kind means a caller that checks isEnabled first forwards nothing here.
    return false;
  }

  @Override
  public void onBatch(short dataSetId, ByteBuffer value1, ByteBuffer add, ByteBuffer del) {

  }

  @Override
  public void onBufferEnd(short dataSetId, ByteBuffer buf) {

  }
}
