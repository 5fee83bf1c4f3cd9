package app.persist;

import f3.Event;
import f3.TransportContext;

final class PersistedEvent extends EventRecord
{
  private final long eventId;
  private final TransportContext transportContext;
  private final Event event;
  
  PersistedEvent(long paramLong, TransportContext paramTransportContext, Event paramEvent)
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
  public Event getEvent()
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
    // Any EventRecord with the same id, context and event counts as equal, not only PersistedEvent
    // instances.
    if ((paramObject instanceof EventRecord))
    {
      EventRecord localEventRecord = (EventRecord)paramObject;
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
