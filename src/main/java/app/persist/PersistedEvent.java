package app.persist;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

final class PersistedEvent extends com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent
{
  private final long eventId;
  private final TransportContext transportContext;
  private final EventInternal event;
  
  PersistedEvent(long paramLong, TransportContext paramTransportContext, EventInternal paramEvent)
  {
    this.eventId = paramLong;
    // The context and event are rejected when null. equals and hashCode call methods on both
    // without null checks.
    if (paramTransportContext == null) {
      throw new NullPointerException("Null transportContext");
    }
    this.transportContext = paramTransportContext;
    if (paramEvent == null) {
      throw new NullPointerException("Null event");
    }
    this.event = paramEvent;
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
  public boolean equals(Object paramObject)
  {
    if (paramObject == this) {
      return true;
    }
    // Any library PersistedEvent with the same id, context and event counts as equal, not only
    // instances of this class.
    if ((paramObject instanceof com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent))
    {
      com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent localEventRecord = (com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent)paramObject;
      return (this.eventId == localEventRecord.getId()) && (this.transportContext.equals(localEventRecord.getTransportContext())) && (this.event.equals(localEventRecord.getEvent()));
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    long l = this.eventId;
    // This uses the same three fields as equals, so equal records hash alike. Keep both methods in
    // step.
    int i = ((int)(l ^ l >>> 32) ^ 0xF4243) * 1000003;
    i = i ^ this.transportContext.hashCode();
    i *= 1000003;
    i ^= this.event.hashCode();
    return i;
  }
  
  @Override
  public String toString()
  {
    return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
  }
}
