/*
 * Declares storage operations for library PersistedEvent values: building one from a
 * TransportContext and an EventInternal, saving and deleting batches as Iterables, listing the
 * stored contexts, counting, and reading or updating a long per context. Every method is abstract,
 * so all behavior comes from the implementing class.
 */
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
  public abstract void delete(Iterable<PersistedEvent> events);
  
  public abstract int count();
  
  public abstract void save(Iterable<PersistedEvent> events);
  
  public abstract Iterable<TransportContext> getTransportContexts();
  
  public abstract PersistedEvent createEvent(TransportContext transportContext, EventInternal event);
  
  public abstract void updateSequence(TransportContext transportContext, long sequence);
  
  public abstract Iterable<PersistedEvent> getEvents(TransportContext transportContext);
  
  public abstract long getSequence(TransportContext transportContext);
  
  /**
   * Answers for one context, unlike count, which takes no context.
   */
  public abstract boolean hasEvents(TransportContext transportContext);
}
