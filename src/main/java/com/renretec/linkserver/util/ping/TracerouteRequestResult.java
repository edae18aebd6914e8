/*
 * Holds the result of one traceroute probe in a mutable bean; toString prints the error text when
 * there is one, and otherwise the answering address, ICMP type, code and time.
 */
package com.renretec.linkserver.util.ping;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The reply to one probe of a traceroute: the address that answered, the ICMP type and code of
 * the reply (-1 for none), the time it took in milliseconds, or an error text when no usable reply
 * came.
 */
public class TracerouteRequestResult
{
  private byte[] address;
  private int type = -1;
  private int code = -1;
  private long time;
  private String error;
  
  public byte[] getAddress()
  {
    return address;
  }
  
  public void setAddress(byte[] address)
  {
    this.address = address;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public int getCode()
  {
    return code;
  }
  
  public void setCode(int code)
  {
    this.code = code;
  }
  
  public long getTime()
  {
    return time;
  }
  
  public void setTime(long time)
  {
    this.time = time;
  }
  
  /**
   * Null for a reply that was received.
   */
  public String getError()
  {
    return error;
  }
  
  public void setError(String error)
  {
    this.error = error;
  }
  
  @Override
  public String toString()
  {
    // An error hides every other field, even a type or address that was set along with it.
    if (error != null)
    {
      return error;
    }
    
    String host;
    try
    {
      // InetAddress.getByAddress accepts only 4 or 16 bytes; any other length throws
      // UnknownHostException, and the host then prints as "null", as it does for a null address.
      host = address != null ? InetAddress.getByAddress(address).getHostAddress() : null;
    }
    catch (UnknownHostException ex)
    {
      host = null;
    }
    return host + ", type " + type + ", code " + code + ", " + time + " ms";
  }
}
