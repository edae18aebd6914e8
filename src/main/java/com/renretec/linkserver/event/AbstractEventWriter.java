/*
 * Base for event writers: it keeps the configuration a subclass is built with and uses it to
 * decide which events reach write. An event is accepted only when its name equals the configured
 * event name and its context matches the configured mask.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.aggregate.common.event.EventWriterConfiguration;
import com.renretec.aggregate.common.util.Util;

public abstract class AbstractEventWriter implements EventWriter{
  
  private final EventWriterConfiguration configuration;

  public AbstractEventWriter(EventWriterConfiguration configuration){
    this.configuration = configuration;
  }
  
  public EventWriterConfiguration getConfiguration(){
    return configuration;
  }
  
  @Override
  public String toString(){
    // The result is the full class name followed by the configuration name in parentheses.
    return getClass().getName() + " (" + configuration.getName() + ")";
  }
  
  @Override
  public boolean shouldWrite(Event ev) {
    if (!Util.equals(configuration.getEvent(), ev.getName()))
      return false;
    
    if (!ContextUtils.matchesToMask(configuration.getMask(), ev.getContext()))
      return false;
    
    return true;
    
  }    
}
