/*
 * Carries a host's aggregated ping statistics, filled in by handlePingRequests and mapped through
 * its getters onto the VFT_PING result fields.
 */
package com.renretec.linkserver.util.ping;

import java.util.List;

public class PingInfo
{
  /**
   * The same list object that Ping keeps in its cache, so later pings of the host change it.
   */
  private List<PingRequestResult> pingRequests;
  /**
   * Loss as a percentage from 0 to 100.
   */
  private float packetLoss;
  /**
   * Stays null unless the newest cached request succeeded.
   */
  private Integer lastTime;
  /**
   * Stays null when no cached request succeeded, which the naming expression shows as a failed
   * ping.
   */
  private Integer averageTime;
  private boolean successful;
  
  public Integer getAverageTime()
  {
    return this.averageTime;
  }
  
  public void setAverageTime(Integer averageTime)
  {
    this.averageTime = averageTime;
  }
  
  public List<PingRequestResult> getPingRequests()
  {
    return this.pingRequests;
  }
  
  public void setPingRequests(List<PingRequestResult> pingRequests)
  {
    this.pingRequests = pingRequests;
  }
  
  public float getPacketLoss()
  {
    return this.packetLoss;
  }
  
  public void setPacketLoss(float packetLoss)
  {
    this.packetLoss = packetLoss;
  }
  
  public Integer getLastTime()
  {
    return this.lastTime;
  }
  
  public void setLastTime(Integer lastTime)
  {
    this.lastTime = lastTime;
  }
  
  public boolean getSuccessful()
  {
    return this.successful;
  }
  
  public void setSuccessful(boolean successful)
  {
    this.successful = successful;
  }
}
