/*
 * Base for event writers that keeps the writer's configuration and implements shouldWrite from it,
 * leaving write and terminate to subclasses.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.config.EventWriterConfiguration;

public abstract class AbstractEventWriter implements EventWriter {

  private EventWriterConfiguration configuration;

  public AbstractEventWriter(EventWriterConfiguration configuration) throws ContextException {
    this.configuration = configuration;
  }

  public EventWriterConfiguration getConfiguration() {
    return configuration;
  }

  public String toString() {
    return getClass().getName() + " (" + configuration.getName() + ")";
  }

  /**
   * Both checks must pass: the event's name must equal the configured event and its context must
   * match the configured mask, so a matching name with a non-matching context is rejected.
   */
  public boolean shouldWrite(Event ev) {
    if (!Util.equals(configuration.getEvent(), ev.getName())) {
      return false;
    }
    
    
    if (!ContextUtils.matchesToMask(configuration.getMask(), ev.getContext())) {
      return false;
    }
    
    return true;
  }
}
