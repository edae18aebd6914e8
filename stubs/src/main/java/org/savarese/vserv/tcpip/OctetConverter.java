// Stand-in for the OctetConverter class of the "vserv-tcpip" packet library (not served by any
// registry): big-endian conversion between numbers and byte arrays.
package org.savarese.vserv.tcpip;

public final class OctetConverter
{
  private OctetConverter()
  {
  }
  
  public static int octetsToInt(byte[] octets, int offset)
  {
    return ((octets[offset] & 0xff) << 24) | ((octets[offset + 1] & 0xff) << 16) | ((octets[offset + 2] & 0xff) << 8) | (octets[offset + 3] & 0xff);
  }
  
  public static long octetsToLong(byte[] octets, int offset)
  {
    return ((long) octetsToInt(octets, offset) << 32) | (octetsToInt(octets, offset + 4) & 0xffffffffL);
  }
  
  public static void intToOctets(int value, byte[] octets, int offset)
  {
    for (int i = 3; i >= 0; i--)
    {
      octets[offset + i] = (byte) value;
      value >>>= 8;
    }
  }
  
  public static void longToOctets(long value, byte[] octets, int offset)
  {
    for (int i = 7; i >= 0; i--)
    {
      octets[offset + i] = (byte) value;
      value >>>= 8;
    }
  }
}
