/*
 * Immutable value type that pairs a numeric event id with the TransportContext and EventInternal
 * it belongs to, and extends the library's PersistedEvent so it can be passed wherever that type
 * is expected. The constructor rejects null parts, and equals, hashCode and toString are all built
 * from the same three fields.
 */
package app.persist;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

final class PersistedEvent extends com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent
{
  private final long eventId;
  private final TransportContext transportContext;
  private final EventInternal event;
  
  /**
   * The id is a primitive and is stored as is; only context and event are checked, so
   * getTransportContext and getEvent never return null.
   */
  PersistedEvent(long eventId, TransportContext transportContext, EventInternal event)
  {
    this.eventId = eventId;
    if (transportContext == null) {
      throw new NullPointerException("Null transportContext");
    }
    this.transportContext = transportContext;
    if (event == null) {
      throw new NullPointerException("Null event");
    }
    this.event = event;
  }
  
  @Override
  public EventInternal getEvent()
  {
    return this.event;
  }
  
  @Override
  public long getId()
  {
    return this.eventId;
  }
  
  @Override
  public TransportContext getTransportContext()
  {
    return this.transportContext;
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (other == this) {
      return true;
    }
    // Any library PersistedEvent with the same id, context and event counts as equal, not only
    // instances of this class.
    if ((other instanceof com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent))
    {
      com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent that = (com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent)other;
      return (this.eventId == that.getId()) && (this.transportContext.equals(that.getTransportContext())) && (this.event.equals(that.getEvent()));
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    long id = this.eventId;
    // Folds the id's upper and lower 32 bits together, then mixes in the context and event hashes
    // with the multiplier 1000003, so two instances equal under equals give the same hash.
    int hash = ((int)(id ^ id >>> 32) ^ 0xF4243) * 1000003;
    hash = hash ^ this.transportContext.hashCode();
    hash *= 1000003;
    hash ^= this.event.hashCode();
    return hash;
  }
  
  @Override
  public String toString()
  {
    return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
  }
}
