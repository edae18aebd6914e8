/*
 * Describes one server to connect to: its address and port, the login account, and the name, type
 * and id shown for it. Address and port start at localhost and DEFAULT_PORT unless set. The name
 * falls back to the account and address, so a server with username admin and nothing else set
 * shows as "admin@localhost:6460".
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.Cres;

/**
 * A server reached through its client port, with the account to log in with. It is also a bean
 * (address, port, username, password, description, disabled and the timeouts) for account forms.
 */
public class RemoteServer extends AggreGateDevice
{
  public static final String DEFAULT_ADDRESS = "localhost";
  public static final int DEFAULT_PORT = 6460;
  
  /**
   * The id is the same for every instance, so it does not tell two servers apart.
   */
  public static final String ID = "server";
  
  private String address = DEFAULT_ADDRESS;
  private int port = DEFAULT_PORT;
  private String username;
  private String password;
  
  public RemoteServer()
  {
  }
  
  /**
   * The given values replace the defaults as they are, nulls included.
   */
  public RemoteServer(String address, int port, String username, String password)
  {
    this.address = address;
    this.port = port;
    this.username = username;
    this.password = password;
  }
  
  /**
   * Its own type, not the one a device class sets for all devices.
   */
  @Override
  public String getType()
  {
    return Cres.get().getString("server");
  }
  
  @Override
  public String getId()
  {
    return ID;
  }
  
  /**
   * The name given by setName(), else username@address:port.
   */
  @Override
  public String getName()
  {
    String name = super.getName();
    // Without a username the "@" is left out as well, giving just address:port.
    return name != null ? name : (username != null ? username + "@" : "") + getInfo();
  }
  
  @Override
  public String getInfo()
  {
    // A null address gives "null:" followed by the port, through string concatenation.
    return address + ":" + port;
  }
  
  public String getAddress()
  {
    return address;
  }
  
  /**
   * Null for a server whose connection was opened by the server itself.
   */
  public void setAddress(String address)
  {
    this.address = address;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public void setPort(int port)
  {
    this.port = port;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public void setUsername(String username)
  {
    this.username = username;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
}
