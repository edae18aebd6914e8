/*
 * Holds the plugin's global setting: one flag that turns the proxy web application and the browse
 * actions on or off.
 */
package com.renretec.linkserver.plugin.device.httpproxy;

public class GlobalConfig
{
  
  private boolean webServerEnabled = false;
  
  public GlobalConfig()
  {
  }
  
  public boolean isWebServerEnabled()
  {
    return webServerEnabled;
  }
  
  public void setWebServerEnabled(boolean webServerEnabled)
  {
    this.webServerEnabled = webServerEnabled;
  }
}
