/*
 * Contract for pulling the next pending event from a WMI event source, returning null when none is
 * waiting.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;

public interface WmiEventReader
{
  public SWbemEventSource getEventSource();
  
  public WmiEvent getNextEvent(WmiProxy aWmiProxy) throws WmiException;
}
