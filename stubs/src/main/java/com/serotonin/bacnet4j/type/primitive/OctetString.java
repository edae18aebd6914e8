// Stand-in for the OctetString class of the BACnet4J stack (not served by any registry): a BACnet
// octet string; a BACnet/IP address is one of six octets, the IPv4 address then the port.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.IpAddressUtils;
import com.serotonin.util.queue.ByteQueue;

public class OctetString extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private byte[] value;
  
  public OctetString(byte[] value)
  {
    this.value = value;
  }
  
  /**
   * The six octets of a BACnet/IP address.
   */
  public OctetString(byte[] ipAddress, int port)
  {
    value = new byte[6];
    System.arraycopy(ipAddress, 0, value, 0, Math.min(4, ipAddress.length));
    value[4] = (byte) (port >> 8);
    value[5] = (byte) port;
  }
  
  public OctetString(ByteQueue queue)
  {
    read(queue);
  }
  
  public byte[] getBytes()
  {
    return value;
  }
  
  /**
   * The dotted IPv4 address in the first four octets.
   */
  public String toIpString()
  {
    byte[] ip = new byte[Math.min(4, value.length)];
    System.arraycopy(value, 0, ip, 0, ip.length);
    return IpAddressUtils.toIpString(ip);
  }
  
  /**
   * The port in the two octets after the IPv4 address, 0 when there are none.
   */
  public int getPort()
  {
    return value.length >= 6 ? ((value[4] & 0xff) << 8) | (value[5] & 0xff) : 0;
  }
  
  @Override
  public String toString()
  {
    if (value.length == 6)
    {
      return toIpString() + ":" + getPort();
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : value)
    {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }
}
