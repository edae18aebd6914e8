/*
 * Mutable bean of client details. Only the window size setters check their input; the other
 * setters store whatever they are given.
 */
package com.renretec.web.integration;

/**
 * What the browser of a session reported about itself: operating system, browser name and version,
 * and the size of its window. The size starts at 1024x768 until the client sends its own.
 */
public class UserAgentInfo
{
  public static final int DEFAULT_CLIENT_WIDTH = 1024;
  public static final int DEFAULT_CLIENT_HEIGHT = 768;
  
  private String operatingSystem;
  private String browser;
  /**
   * Zero until it is set.
   */
  private float browserVersion;
  /**
   * Both size fields start at the defaults, so a client that never reports its size still has a
   * usable width and height.
   */
  private int clientWidth = DEFAULT_CLIENT_WIDTH;
  private int clientHeight = DEFAULT_CLIENT_HEIGHT;
  
  public String getOperatingSystem()
  {
    return operatingSystem;
  }
  
  public void setOperatingSystem(String operatingSystem)
  {
    this.operatingSystem = operatingSystem;
  }
  
  public String getBrowser()
  {
    return browser;
  }
  
  public void setBrowser(String browser)
  {
    this.browser = browser;
  }
  
  public float getBrowserVersion()
  {
    return browserVersion;
  }
  
  public void setBrowserVersion(float browserVersion)
  {
    this.browserVersion = browserVersion;
  }
  
  public int getClientWidth()
  {
    return clientWidth;
  }
  
  /**
   * A size that is not positive is ignored, so the last known (or default) size stays.
   */
  public void setClientWidth(int clientWidth)
  {
    if (clientWidth > 0)
      this.clientWidth = clientWidth;
  }
  
  public int getClientHeight()
  {
    return clientHeight;
  }
  
  public void setClientHeight(int clientHeight)
  {
    // Same rule as the width: zero or a negative height keeps the current value, so a call with 0
    // after 800 leaves 800.
    if (clientHeight > 0)
      this.clientHeight = clientHeight;
  }
  
  @Override
  public String toString()
  {
    // Example: browser "B", version 3.5, system "S" and the default size give "B 3.5 (S)
    // 1024x768"; strings that were never set print as "null".
    return browser + " " + browserVersion + " (" + operatingSystem + ") " + clientWidth + "x" + clientHeight;
  }
}
