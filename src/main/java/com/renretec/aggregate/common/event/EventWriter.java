/*
 * Three calls per writer: a per-event selection test, a store that may throw
 * EventHandlingException, and a final release.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.data.Event;

/**
 * A custom event sink: shouldWrite selects events, write stores one, terminate releases
 * resources.
 */
public interface EventWriter
{
  boolean shouldWrite(Event ev);
  
  void write(Event ev) throws EventHandlingException;
  
  void terminate();
}
