/*
 * Base event listener that carries a caller controller and an optional listener code, decides in
 * shouldHandle whether an event is meant for it, and leaves handle empty for subclasses to fill.
 * The caller controller is only stored and returned here; nothing in this class reads it.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;

/**
 * A listener acting for a caller. An event fired for a listener code reaches only the listener
 * with that code; an event fired without a code reaches only listeners without a code. Accepting
 * events without a listener code widens this: a listener with a code then also takes events
 * fired without one, and a listener without a code takes every event.
 */
public class DefaultContextEventListener<T extends CallerController> implements com.renretec.aggregate.common.event.ContextEventListener
{
  /**
   * Null when the no-argument constructor is used, until setCallerController is called.
   */
  private T callerController;
  private Integer listenerCode;
  /**
   * False by default, so events are matched on the listener code alone until the setter turns it
   * on.
   */
  private boolean acceptEventsWithoutListenerCode;
  
  public DefaultContextEventListener()
  {
  }
  
  public DefaultContextEventListener(T callerController)
  {
    this.callerController = callerController;
  }
  
  public DefaultContextEventListener(T callerController, Integer listenerCode)
  {
    this(callerController);
    this.listenerCode = listenerCode;
  }
  
  public boolean shouldHandle(Event event) throws EventHandlingException
  {
    Integer eventCode = event.getListener();
    Integer code = getListenerCode();
    
    // With listener code 7 and the flag off, an event without a code is refused; with the flag on
    // it is taken.
    if (eventCode == null)
    {
      return code == null || acceptEventsWithoutListenerCode;
    }
    
    // Calling equals on the event's code keeps a null listener code from throwing. Event code 5
    // against listener code 7 gives false even with the flag on, because the flag widens only
    // listeners without a code.
    return eventCode.equals(code) || (code == null && acceptEventsWithoutListenerCode);
  }
  
  /**
   * Does nothing; listeners override it.
   */
  public void handle(Event event) throws EventHandlingException
  {
  }
  
  public T getCallerController()
  {
    return callerController;
  }
  
  public void setCallerController(T callerController)
  {
    this.callerController = callerController;
  }
  
  public Integer getListenerCode()
  {
    return listenerCode;
  }
  
  public void setListenerCode(Integer listenerCode)
  {
    this.listenerCode = listenerCode;
  }
  
  public boolean isAcceptEventsWithoutListenerCode()
  {
    return acceptEventsWithoutListenerCode;
  }
  
  public void setAcceptEventsWithoutListenerCode(boolean acceptEventsWithoutListenerCode)
  {
    this.acceptEventsWithoutListenerCode = acceptEventsWithoutListenerCode;
  }
  
  public boolean isAsync()
  {
    return false;
  }
  
  @Override
  public String toString()
  {
    // A listener code of 3 appends " (3)" to the class name; without a code only the class name is
    // shown.
    return getClass().getName() + (listenerCode != null ? " (" + listenerCode + ")" : "");
  }
}
