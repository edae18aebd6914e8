/*
 * Holds the summary of a ping series as handlePingRequests fills it: the requests, the packet loss
 * percentage, the last and average round-trip times in milliseconds, and whether any recent
 * request succeeded.
 */
package com.renretec.linkserver.util.ping;

import java.util.List;

public class PingInfo {

  private List<PingRequest> pingRequests;
  private float packetLoss;
  /**
   * lastTime and averageTime stay null when no matching successful request exists.
   */
  private Integer lastTime;
  private Integer averageTime;
  private boolean successful;

  public Integer getAverageTime() {
    return averageTime;
  }

  public void setAverageTime(Integer averageTime) {
    this.averageTime = averageTime;
  }

  public List<PingRequest> getPingRequests() {
    return pingRequests;
  }

  public void setPingRequests(List<PingRequest> pingRequests) {
    this.pingRequests = pingRequests;
  }

  public float getPacketLoss() {
    return packetLoss;
  }

  public void setPacketLoss(float packetLoss) {
    this.packetLoss = packetLoss;
  }

  public Integer getLastTime() {
    return lastTime;
  }

  public void setLastTime(Integer lastTime) {
    this.lastTime = lastTime;
  }

  public boolean getSuccessful() {
    return successful;
  }

  public void setSuccessful(boolean success) {
    this.successful = success;
  }

}
