/*
 * Polls one notification query. The proxy-based constructor runs the query and wraps the resulting
 * event source in a reader, and poll drains that reader into a list. Name and request text take no
 * part in polling; they serve lookup by name and the check for a changed query.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.LinkedList;
import java.util.List;

public class WmiEventPollerImpl implements WmiEventPoller
{
  protected String name;
  protected String request;
  protected WmiEventReader reader;
  
  public WmiEventPollerImpl(String requestNameString, WmiProxy aWmiProxy, String requestString) throws WmiException
  {
    this(requestNameString, requestString, new WmiEventReaderImpl(aWmiProxy.executeNotificationQuery(requestString)));
  }
  
  public WmiEventPollerImpl(String requestNameString, String requestTextString, WmiEventReader aWmiEventReader)
  {
    name = requestNameString;
    request = requestTextString;
    reader = aWmiEventReader;
  }
  
  @Override
  public List<WmiEvent> poll(WmiProxy aWmiProxy) throws WmiException
  {
    List<WmiEvent> events = new LinkedList<WmiEvent>();
    WmiEvent event;
    
    // getNextEvent returns null when no further event is available, which ends the loop; an empty
    // list means nothing arrived since the last poll.
    while ((event = reader.getNextEvent(aWmiProxy)) != null)
      events.add(event);
    
    return events;
  }
  
  @Override
  public WmiEventReader getReader()
  {
    return reader;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Only the reader takes part, matching equals; name and request are ignored, so two pollers
    // with equal readers compare equal whatever their names.
    result = prime * result + ((reader == null) ? 0 : reader.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    WmiEventPollerImpl other = (WmiEventPollerImpl) obj;
    if (reader == null)
    {
      if (other.reader != null)
        return false;
    }
    else if (!reader.equals(other.reader))
      return false;
    return true;
  }
  
  @Override
  public boolean isEqualTo(WmiEventPoller aWmiEventPoller)
  {
    // Follows the same rules as equals, so a poller of another class is never equal.
    return this.equals(aWmiEventPoller);
  }
  
  @Override
  public String getName()
  {
    return name;
  }
  
  @Override
  public String getRequest()
  {
    return request;
  }
}
