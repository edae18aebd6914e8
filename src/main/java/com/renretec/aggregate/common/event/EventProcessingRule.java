/*
 * Each process call first drops an event whose id equals the previous event's id, then sets the
 * event's expiration from the period and counts it. The counters are atomic, so they can be read
 * while other threads are processing events.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.data.Event;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Overrides how long events of one name fired in contexts fitting a mask (all contexts when the
 * mask is null) are kept: a positive period keeps them that many milliseconds, zero keeps them
 * out of storage. Counts the events it saved, kept out and found to be duplicates.
 */
public class EventProcessingRule
{
  /**
   * A negative period means no override, so the event keeps its own expiration.
   */
  public static final long DEFAULT_PERIOD = -1;
  
  private String mask;
  private String event;
  private long period = DEFAULT_PERIOD;
  
  private final AtomicLong filtered = new AtomicLong();
  private final AtomicLong saved = new AtomicLong();
  private final AtomicLong duplicates = new AtomicLong();
  
  /**
   * Only the last id is remembered, so only consecutive duplicates are caught; an event with a
   * null id is never a duplicate but does reset this to null.
   */
  private Long lastId;
  
  public EventProcessingRule(String mask, String event)
  {
    this.mask = mask;
    this.event = event;
  }
  
  /**
   * Applies the rule to a fired event; false drops it as a duplicate of the last one processed.
   */
  public boolean process(Event ev)
  {
    synchronized (this)
    {
      // The check and the update happen under one lock, so two threads cannot both pass with the
      // same id.
      if (ev.getId() != null && ev.getId().equals(lastId))
      {
        duplicates.incrementAndGet();
        return false;
      }
      lastId = ev.getId();
    }
    
    if (period == 0)
    {
      // Period zero clears the expiration and counts the event as filtered.
      ev.setExpirationtime(null);
      filtered.incrementAndGet();
    }
    else if (period > 0)
    {
      // Expiry counts from the creation time, or from now when there is none; for example,
      // creation at t with period 60000 expires at t plus one minute.
      Date base = ev.getCreationtime() != null ? ev.getCreationtime() : new Date();
      ev.setExpirationtime(new Date(base.getTime() + period));
      saved.incrementAndGet();
    }
    else if (ev.getExpirationtime() != null)
    {
      // With the default period, only events that already carry an expiration are counted as
      // saved; the rest pass without being counted.
      saved.incrementAndGet();
    }
    
    return true;
  }
  
  public String getMask()
  {
    return mask;
  }
  
  public void setMask(String mask)
  {
    this.mask = mask;
  }
  
  public String getEvent()
  {
    return event;
  }
  
  public void setEvent(String event)
  {
    this.event = event;
  }
  
  public long getPeriod()
  {
    return period;
  }
  
  public void setPeriod(long period)
  {
    this.period = period;
  }
  
  public long getFiltered()
  {
    return filtered.get();
  }
  
  public long getSaved()
  {
    return saved.get();
  }
  
  public long getDuplicates()
  {
    return duplicates.get();
  }
  
  @Override
  public String toString()
  {
    // A null mask is shown as *, matching the all-contexts meaning it has here.
    return (mask != null ? mask : "*") + ":" + event;
  }
}
