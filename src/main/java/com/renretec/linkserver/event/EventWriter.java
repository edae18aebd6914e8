/*
 * Contract for event sinks: filter with shouldWrite, persist with write, release resources with
 * terminate.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;

public interface EventWriter {
  public boolean shouldWrite(Event ev);

  public void write(Event ev) throws EventHandlingException;

  public void terminate();
}
