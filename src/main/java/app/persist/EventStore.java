package app.persist;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.io.Closeable;

/**
 * Holds PersistedEvents grouped by TransportContext, each context with its own long sequence. The
 * store is released through Closeable.close.
 */
public abstract interface EventStore
  extends Closeable
{
  public abstract void delete(Iterable<PersistedEvent> paramIterable);
  
  public abstract int count();
  
  public abstract void save(Iterable<PersistedEvent> paramIterable);
  
  public abstract Iterable<TransportContext> getTransportContexts();
  
  public abstract PersistedEvent createEvent(TransportContext paramTransportContext, EventInternal paramEvent);
  
  public abstract void updateSequence(TransportContext paramTransportContext, long paramLong);
  
  public abstract Iterable<PersistedEvent> getEvents(TransportContext paramTransportContext);
  
  public abstract long getSequence(TransportContext paramTransportContext);
  
  public abstract boolean hasEvents(TransportContext paramTransportContext);
}
