/*
 * Reads events one at a time from a WMI event source and turns each returned object into a
 * WmiEvent whose table is built with the proxy.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;

public class WmiEventReaderImpl implements WmiEventReader
{
  protected SWbemEventSource eventSource;
  
  public WmiEventReaderImpl(SWbemEventSource anSWbemEventSource)
  {
    eventSource = anSWbemEventSource;
  }
  
  @Override
  public SWbemEventSource getEventSource()
  {
    return eventSource;
  }
  
  @Override
  public WmiEvent getNextEvent(WmiProxy aWmiProxy) throws WmiException
  {
    SWbemObject event = eventSource.getNextEvent();
    
    // A null from the source means no event is waiting; passing it on stops the poller's loop.
    if (event == null)
      return null;
    
    return new WmiEvent(event.asDataTable(aWmiProxy));
  }
}
