/*
 * Carries the network address (MAC, IP, port), version, access method and an optional open byte
 * channel of a device server seen on the network. Owner and name are kept by DeviceServer.
 */
package com.renretec.aggregate.common.data;

/**
 * A Device Server found on the network that is not connected to this server.
 */
public class ExternalDeviceServer extends DeviceServer
{
  private String mac;
  private String ip;
  private int port;
  private String version;
  private int accessMethod;
  /**
   * No constructor sets it; it stays null until setChannel is called.
   */
  private java.nio.channels.ByteChannel channel;

  public ExternalDeviceServer()
  {
  }
  
  /**
   * Version and channel are left null; owner and name go through the inherited setters.
   */
  public ExternalDeviceServer(String mac, String ip, int port, String owner, String name, int accessMethod)
  {
    this.mac = mac;
    this.ip = ip;
    this.port = port;
    this.accessMethod = accessMethod;
    setOwner(owner);
    setName(name);
  }
  

  public String getMac()
  {
    return mac;
  }

  public void setMac(String mac)
  {
    this.mac = mac;
  }

  public String getIp()
  {
    return ip;
  }

  public void setIp(String ip)
  {
    this.ip = ip;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public int getAccessMethod()
  {
    return accessMethod;
  }

  public void setAccessMethod(int accessMethod)
  {
    this.accessMethod = accessMethod;
  }

  public java.nio.channels.ByteChannel getChannel()
  {
    return channel;
  }

  public void setChannel(java.nio.channels.ByteChannel channel)
  {
    this.channel = channel;
  }

}
