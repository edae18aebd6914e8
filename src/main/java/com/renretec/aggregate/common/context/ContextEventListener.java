/*
 * Pairs a filter, shouldHandle, with a handler, handle, and both may throw EventHandlingException;
 * the other getters carry the caller, the listener code and the asynchronous flag that delivery
 * needs.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;

/**
 * Receives events fired by contexts. A listener answers for the caller whose rights decide
 * whether it may see an event; a listener code, when set, ties it to the events fired for it.
 */
public interface ContextEventListener
{
  /**
   * Checked before handle; false skips the event for this listener.
   */
  boolean shouldHandle(Event event) throws EventHandlingException;
  
  /**
   * Reached only for events that shouldHandle accepted.
   */
  void handle(Event event) throws EventHandlingException;
  
  CallerController getCallerController();
  
  Integer getListenerCode();
  
  /**
   * True when the event is handed over through the context manager's event queue instead of the
   * firing thread.
   */
  boolean isAsync();
}
