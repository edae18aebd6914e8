// Stand-in for the UDPPacket class of the "vserv-tcpip" packet library (not served by any
// registry): the UDP datagram after the IP header of an IPPacket.
package org.savarese.vserv.tcpip;

public class UDPPacket extends IPPacket
{
  protected int udpDataLength;
  
  public UDPPacket(int size)
  {
    super(size);
  }
  
  protected int udpOffset()
  {
    return getIPHeaderByteLength();
  }
  
  public void setSourcePort(int port)
  {
    setShort(udpOffset(), port);
  }
  
  public void setDestinationPort(int port)
  {
    setShort(udpOffset() + 2, port);
  }
  
  public void setUDPPacketLength(int length)
  {
    setShort(udpOffset() + 4, length);
  }
  
  public int getUDPPacketLength()
  {
    return getShort(udpOffset() + 4);
  }
  
  public void setUDPDataByteLength(int length)
  {
    udpDataLength = Math.max(0, length);
  }
  
  /**
   * Checksum over the IPv4 pseudo header (addresses, protocol, UDP length) and the datagram.
   */
  public int computeUDPChecksum()
  {
    int offset = udpOffset();
    setShort(offset + 6, 0);
    int length = getUDPPacketLength();
    int sum = 0;
    for (int i = 12; i < 20; i += 2)
    {
      sum += getShort(i);
    }
    sum += getProtocol();
    sum += length;
    int result = checksum(offset, Math.min(length, data.length - offset), sum);
    if (result == 0)
    {
      result = 0xffff;
    }
    setShort(offset + 6, result);
    return result;
  }
}
