/*
 * Static event helpers: one issues process-wide increasing ids from a shared atomic counter, and
 * the other two look up event definitions, either in one context or across every context a mask
 * expands to, merged by name.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EventUtils
{
  /**
   * Last id handed out, shared by all threads. It starts at 0, so the first call returns the clock
   * value.
   */
  private static final AtomicLong LAST_ID = new AtomicLong();
  
  /**
   * A new event id, unique in this process and increasing: the current time in microseconds, or
   * one more than the last id when that is larger.
   */
  public static Long generateEventId()
  {
    long candidate = System.currentTimeMillis() * 1000;
    while (true)
    {
      long last = LAST_ID.get();
      // Example: a clock of 5 ms gives candidate 5000. If LAST_ID is already 5000 (a second call
      // in the same millisecond), next is 5001. compareAndSet retries when another thread moved
      // LAST_ID in between, so no two callers get the same id.
      long next = Math.max(candidate, last + 1);
      if (LAST_ID.compareAndSet(last, next))
      {
        return next;
      }
    }
  }
  
  /**
   * The events of the name (all of them for "*" or an empty name) that the caller may see in one
   * context.
   */
  public static List<EventDefinition> getEvents(Context context, String name, CallerController caller)
  {
    List<EventDefinition> res = new ArrayList<EventDefinition>();
    
    // A null name, an empty name and the any-event constant all select every definition visible to
    // the caller.
    if (name == null || name.length() == 0 || EventFilterRule.ANY_EVENT.equals(name))
    {
      res.addAll(context.getEventDefinitions(caller));
      return res;
    }
    
    EventDefinition ed = context.getEventDefinition(name, caller);
    if (ed != null)
    {
      res.add(ed);
    }
    return res;
  }
  
  /**
   * The events of the name in all contexts fitting the mask, each name once.
   */
  public static List<EventDefinition> getEventDefinitions(ContextManager contextManager, String contextMask, String name, CallerController caller)
  {
    Map<String, EventDefinition> res = new LinkedHashMap<String, EventDefinition>();
    
    for (Context con : ContextUtils.expandMaskToContexts(contextMask, contextManager, caller))
    {
      for (EventDefinition ed : getEvents(con, name, caller))
      {
        // The first context in mask order wins, and a later same-named definition is skipped; the
        // LinkedHashMap keeps first-seen order in the returned list.
        if (!res.containsKey(ed.getName()))
        {
          res.put(ed.getName(), ed);
        }
      }
    }
    
    return new ArrayList<EventDefinition>(res.values());
  }
}
