/*
 * Holds the settings of one Device Server account as plain properties with no checks, shown in
 * text by owner and name.
 */
package com.renretec.aggregate.common.data;

/**
 * A Device Server account: the hardware unit that connects devices to the server.
 */
public class DeviceServer
{
  private String owner;
  private String name;
  /**
   * Kept as given; toString leaves it out.
   */
  private String password;
  private String description;
  private boolean registerindns;
  private boolean blocked;
  private boolean inbandpassthrough;
  private String deviceplugin;
  /**
   * Held as a string exactly as set; nothing here parses or checks it.
   */
  private String timezone;

  /**
   * All strings start null and all flags start false.
   */
  public DeviceServer()
  {
  }
  
  @Override
  public String toString()
  {
    // Example: owner admin and name ds1 give "admin.ds1"; string concatenation shows a null part
    // as "null".
    return owner + "." + name;
  }
  

  public String getOwner()
  {
    return owner;
  }

  public void setOwner(String owner)
  {
    this.owner = owner;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean isRegisterindns()
  {
    return registerindns;
  }

  public void setRegisterindns(boolean registerindns)
  {
    this.registerindns = registerindns;
  }

  public boolean isBlocked()
  {
    return blocked;
  }

  public void setBlocked(boolean blocked)
  {
    this.blocked = blocked;
  }

  public boolean isInbandpassthrough()
  {
    return inbandpassthrough;
  }

  public void setInbandpassthrough(boolean inbandpassthrough)
  {
    this.inbandpassthrough = inbandpassthrough;
  }

  public String getDeviceplugin()
  {
    return deviceplugin;
  }

  public void setDeviceplugin(String deviceplugin)
  {
    this.deviceplugin = deviceplugin;
  }

  public String getTimezone()
  {
    return timezone;
  }

  public void setTimezone(String timezone)
  {
    this.timezone = timezone;
  }

}
