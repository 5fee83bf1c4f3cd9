package app.persist;

import f3.Event;
import f3.TransportContext;

import java.io.Closeable;

/**
 * Holds EventRecords grouped by TransportContext, each context with its own long sequence. The
 * store is released through Closeable.close.
 */
public abstract interface EventStore
  extends Closeable
{
  public abstract void delete(Iterable<EventRecord> paramIterable);
  
  public abstract int count();
  
  public abstract void save(Iterable<EventRecord> paramIterable);
  
  public abstract Iterable<TransportContext> getTransportContexts();
  
  public abstract EventRecord createEvent(TransportContext paramTransportContext, Event paramEvent);
  
  public abstract void updateSequence(TransportContext paramTransportContext, long paramLong);
  
  public abstract Iterable<EventRecord> getEvents(TransportContext paramTransportContext);
  
  public abstract long getSequence(TransportContext paramTransportContext);
  
  public abstract boolean hasEvents(TransportContext paramTransportContext);
}
