/*
 * Holds the online state of one monitored port together with the text shown for it in offline
 * reports.
 */
package com.renretec.linkserver.plugin.device.ip.generic;

public class ServiceMonitor
{
  /**
   * Offline by default, so a monitor created without a saved state counts as offline until a check
   * succeeds.
   */
  private boolean online = false;
  private String description;
  
  public ServiceMonitor(String descriptionString)
  {
    this.description = descriptionString;
  }
  
  public ServiceMonitor(String descriptionString, boolean isOnlineBoolean)
  {
    this(descriptionString);
    this.online = isOnlineBoolean;
  }
  
  public boolean isOffline()
  {
    return !isOnline();
  }
  
  public boolean isOnline()
  {
    return online;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setOnline(boolean aBoolean)
  {
    this.online = aBoolean;
  }
}
