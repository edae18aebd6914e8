/*
 * Parses an IPv4 address once into four bytes, then compares, hashes and prints it by those bytes.
 * The static checks try the dotted decimal pattern first and the hex pattern second, both on the
 * trimmed string. Conversions go from string to bytes through decToBytes or hexToBytes, and back
 * through bytesToDec or bytesToHex. The hex output is always lowercase, two digits per byte,
 * joined by colons.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * An IPv4 address as it appears in IP SLA tables: either dotted decimal ("192.168.1.1") or the
 * octet string the SNMP driver shows for address columns, hex bytes separated by colons
 * ("c0:a8:01:01"). Two addresses are equal when their bytes are, whatever form they were given in.
 */
public class IpString
{
  private static final Pattern DEC_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");
  /**
   * Either four groups of one or two hex digits, each separated by ':', '-' or a space (separators
   * may be mixed), or eight hex digits with no separator: "c0-a8-1-1" and "C0A80101" both match.
   */
  private static final Pattern HEX_PATTERN = Pattern.compile("^[0-9a-fA-F]{1,2}([:\\- ][0-9a-fA-F]{1,2}){3}$|^[0-9a-fA-F]{8}$");
  
  private static final String SEPARATOR = ":";
  
  private final byte[] bytes;
  
  /**
   * The string must be an address in either form (see isIpAddress).
   */
  public IpString(String address)
  {
    // The two patterns never both match, since only the decimal form has dots. Null and any other
    // string fail both and are rejected.
    if (isDecIpAddress(address))
    {
      bytes = decToBytes(address);
    }
    else if (isHexIpAddress(address))
    {
      bytes = hexToBytes(address);
    }
    else
    {
      throw new IllegalArgumentException("Not an IP address: " + address);
    }
  }
  
  public static boolean isIpAddress(String address)
  {
    return isDecIpAddress(address) || isHexIpAddress(address);
  }
  
  public static boolean isDecIpAddress(String address)
  {
    return address != null && DEC_PATTERN.matcher(address.trim()).matches();
  }
  
  public static boolean isHexIpAddress(String address)
  {
    return address != null && HEX_PATTERN.matcher(address.trim()).matches();
  }
  
  /**
   * "c0:a8:01:01" gives "192.168.1.1".
   */
  public static String convertHexToDecIp(String address) throws IpSlaException
  {
    if (!isHexIpAddress(address))
    {
      throw new IpSlaException("Not a hex IP address: " + address);
    }
    return bytesToDec(hexToBytes(address));
  }
  
  /**
   * "192.168.1.1" gives "c0:a8:01:01". A string that is not a dotted decimal address is returned
   * unchanged.
   */
  public static String convertIpToBytesSequencesString(String address)
  {
    // A null address is returned as null.
    if (!isDecIpAddress(address))
    {
      return address;
    }
    return bytesToHex(decToBytes(address));
  }
  
  public static String defaultDecIpString()
  {
    return "0.0.0.0";
  }
  
  public static String defaultBytesIpString()
  {
    // Four zero bytes give "00:00:00:00", the hex form of defaultDecIpString.
    return bytesToHex(new byte[4]);
  }
  
  public byte[] getBytes()
  {
    // A copy, so changing the returned array leaves this address and its hash unchanged.
    return bytes.clone();
  }
  
  private static byte[] decToBytes(String address)
  {
    String[] parts = address.trim().split("\\.");
    byte[] res = new byte[4];
    for (int i = 0; i < 4; i++)
    {
      // Values 128 to 255 wrap to negative bytes (192 becomes -64); bytesToDec and bytesToHex mask
      // with 0xFF to get 192 back.
      res[i] = (byte) Integer.parseInt(parts[i]);
    }
    return res;
  }
  
  private static byte[] hexToBytes(String address)
  {
    String s = address.trim();
    byte[] res = new byte[4];
    // The eight-digit form is cut into pairs: "c0a80101" gives c0, a8, 01 and 01.
    if (s.length() == 8 && s.matches("[0-9a-fA-F]{8}"))
    {
      for (int i = 0; i < 4; i++)
      {
        res[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
      }
      return res;
    }
    String[] parts = s.split("[:\\- ]");
    for (int i = 0; i < 4; i++)
    {
      res[i] = (byte) Integer.parseInt(parts[i], 16);
    }
    return res;
  }
  
  private static String bytesToDec(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++)
    {
      if (i > 0)
      {
        sb.append('.');
      }
      sb.append(bytes[i] & 0xFF);
    }
    return sb.toString();
  }
  
  private static String bytesToHex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++)
    {
      if (i > 0)
      {
        sb.append(SEPARATOR);
      }
      String hex = Integer.toHexString(bytes[i] & 0xFF);
      // A value under 16 is padded, so 1 gives "01" and not "1".
      sb.append(hex.length() < 2 ? "0" + hex : hex);
    }
    return sb.toString();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof IpString && Arrays.equals(bytes, ((IpString) obj).bytes);
  }
  
  @Override
  public int hashCode()
  {
    return Arrays.hashCode(bytes);
  }
  
  @Override
  public String toString()
  {
    return bytesToDec(bytes);
  }
}
