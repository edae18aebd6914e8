/*
 * Contract for a named WMI notification query whose poll returns the events that have arrived,
 * backed by a reader, with its query text exposed for comparison.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.List;

public interface WmiEventPoller
{
  public boolean isEqualTo(WmiEventPoller aWmiEventPoller);
  
  public List<WmiEvent> poll(WmiProxy aWmiProxy) throws WmiException;
  
  public WmiEventReader getReader();
  
  public String getName();
  
  public String getRequest();
}
