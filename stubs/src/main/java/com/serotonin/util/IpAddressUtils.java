// Stand-in for the IpAddressUtils class of the BACnet4J stack (not served by any registry): IPv4
// addresses between dotted text and bytes.
package com.serotonin.util;

public class IpAddressUtils
{
  /**
   * The four bytes of a dotted IPv4 address ("192.168.0.1"); an empty or malformed text gives
   * 0.0.0.0.
   */
  public static byte[] toIpAddress(String address)
  {
    byte[] res = new byte[4];
    if (address == null)
    {
      return res;
    }
    String[] parts = address.trim().split("\\.");
    if (parts.length != 4)
    {
      return res;
    }
    try
    {
      for (int i = 0; i < 4; i++)
      {
        res[i] = (byte) Integer.parseInt(parts[i].trim());
      }
    }
    catch (NumberFormatException ex)
    {
      return new byte[4];
    }
    return res;
  }
  
  public static String toIpString(byte[] address)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < address.length; i++)
    {
      if (i > 0)
      {
        sb.append('.');
      }
      sb.append(address[i] & 0xff);
    }
    return sb.toString();
  }
}
