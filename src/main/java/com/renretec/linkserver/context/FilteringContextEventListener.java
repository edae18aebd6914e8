/*
 * Serves as a base for context event listeners that decide whether to handle an event by calling
 * EventHelper.shouldHandleEvent. It passes the context manager given at construction, together
 * with the caller controller and listener code held by DefaultContextEventListener.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.event.EventHelper;

public abstract class FilteringContextEventListener extends DefaultContextEventListener
{
  
  private final ContextManager contextManager;

  
  public FilteringContextEventListener(ContextManager contextManager, CallerController<ServerCallerData> callerController, Integer listenerCode)
  {
    super(callerController, listenerCode);
    
    this.contextManager = contextManager;
  }

  
  @Override
  public boolean shouldHandle(Event ev) throws EventHandlingException
  {
    // Any EventHandlingException from the helper reaches the caller unchanged.
    return EventHelper.shouldHandleEvent(ev, contextManager, getCallerController(), getListenerCode());
  }
  
}
