/*
 * Holds the settings of one remote peer: its name, description, disabled flag and the connection
 * and command timeouts. The type and id that getType and getId return are static fields, not
 * per-instance state. Description and toString fall back to the name.
 */
package com.renretec.aggregate.common.protocol;

/**
 * A peer that speaks the client protocol: a server, an agent. Device classes set type and id in
 * their static initializer.
 */
public class AggreGateDevice
{
  /**
   * 20000 ms is 20 seconds, the default wait for a connection to open.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 20000;
  /**
   * 3600000 ms is one hour, the default wait for a command's reply.
   */
  public static final long DEFAULT_COMMAND_TIMEOUT = 3600000;
  
  protected static String type;
  protected static String id;
  
  private String name;
  private String description;
  private boolean disabled;
  private long connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
  private long commandTimeout = DEFAULT_COMMAND_TIMEOUT;
  
  public AggreGateDevice()
  {
  }
  
  public AggreGateDevice(String name)
  {
    this.name = name;
  }
  
  public String getType()
  {
    return type;
  }
  
  public String getId()
  {
    return id;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    // Falls back to the name when no description was set, so toString shows the name; both may be
    // null.
    return description != null ? description : name;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public boolean isDisabled()
  {
    return disabled;
  }
  
  public void setDisabled(boolean disabled)
  {
    this.disabled = disabled;
  }
  
  /**
   * Time to wait for a connection to open, in ms.
   */
  public long getConnectionTimeout()
  {
    return connectionTimeout;
  }
  
  public void setConnectionTimeout(long connectionTimeout)
  {
    this.connectionTimeout = connectionTimeout;
  }
  
  /**
   * Time to wait for the reply to a command, in ms.
   */
  public long getCommandTimeout()
  {
    return commandTimeout;
  }
  
  public void setCommandTimeout(long commandTimeout)
  {
    this.commandTimeout = commandTimeout;
  }
  
  /**
   * Where the device is, for messages.
   */
  public String getInfo()
  {
    // Gives only the name here, so subclasses can override it with location details for messages.
    return getName();
  }
  
  @Override
  public String toString()
  {
    return getDescription();
  }
}
