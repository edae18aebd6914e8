/*
 * Tracks, for one event trigger, whether it is active, the alert event tied to it, and the events
 * collected since the last change. Callers add events, then call
 * deleteOldEventsAndGetRemainingEventCount to drop events older than a window and count the rest.
 * updateActivationDetails replaces the active flag and the alert, and empties the list.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.data.Event;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class EventTriggerStatus
{
  private boolean active;

  private final List<Event> events = new LinkedList<Event>();
  private Event alert;

  public boolean isActive()
    {
      return active;
    }

  void updateActivationDetails(boolean active, Event alert)
    {
      this.active = active;
      this.alert = alert;

      clearEvents();
    }

  void addEvent(Event event)
    {
      events.add(event);
    }

  private List<Event> getEvents()
    {
      return events;
    }

  private void clearEvents()
    {
      events.clear();
    }

  Event getAlert()
    {
      return alert;
    }

  void setAlert(Event alert)
    {
      this.alert = alert;
    }

  /**
   * Age is the current time minus the event's instantiation time, in ms. With period 60000, an
   * event 61000 ms old is removed and one exactly 60000 ms old stays, because the test is strictly
   * greater than.
   */
  int deleteOldEventsAndGetRemainingEventCount(long period)
    {
      long curTime = System.currentTimeMillis();

      for (final Iterator<Event> iterator = getEvents().iterator(); iterator.hasNext();)
      {
        final Event cur = iterator.next();
        if ((curTime - cur.getInstantiationtime().getTime()) > period)
        {
          iterator.remove();
        }
      }
      return getEvents().size();
    }
}
