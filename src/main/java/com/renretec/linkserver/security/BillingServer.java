/*
 * Holds the address, port and credentials of a billing server. All fields are fixed at
 * construction.
 */
package com.renretec.linkserver.security;

/**
 * A billing server named by the licence, to which the hourly usage statistics are sent.
 */
public class BillingServer
{
  private final String address;
  private final int port;
  private final String username;
  private final String password;
  
  public BillingServer(String address, int port, String username, String password)
  {
    this.address = address;
    this.port = port;
    this.username = username;
    this.password = password;
  }
  
  public String getAddress()
  {
    return address;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  @Override
  public String toString()
  {
    // Only the address and port are shown, so logging a BillingServer leaves out the username and
    // password.
    return address + ":" + port;
  }
}
