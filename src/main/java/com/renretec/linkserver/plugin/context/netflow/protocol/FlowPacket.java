/*
 * Carries the header values and the flow list of one decoded packet. The fields are protected and
 * have no setters, so only subclasses fill them, and consumers read them through the getters.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpPacket;

import java.util.Date;
import java.util.List;

/**
 * One decoded flow export packet: its header values and the flow records it carried.
 */
public abstract class FlowPacket implements UdpPacket
{
  protected int version;
  protected Date timeStamp;
  protected String routerIp;
  protected int count;
  protected long sysUptime;
  protected long unixSecs;
  protected long unixNSecs;
  protected long sequence;
  protected List<Flow> flows;
  
  public int getVersion()
  {
    return version;
  }
  
  public Date getTimeStamp()
  {
    return timeStamp;
  }
  
  public String getRouterIp()
  {
    return routerIp;
  }
  
  public int getCount()
  {
    return count;
  }
  
  public long getSysUptime()
  {
    return sysUptime;
  }
  
  public long getUnixSecs()
  {
    return unixSecs;
  }
  
  public long getUnixNSecs()
  {
    return unixNSecs;
  }
  
  public long getSequence()
  {
    return sequence;
  }
  
  /**
   * The flows read from the packet; null when the packet carried none (a template-only packet).
   */
  public List<Flow> getFlows()
  {
    return flows;
  }
}
