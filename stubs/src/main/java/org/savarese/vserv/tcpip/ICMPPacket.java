// Stand-in for the ICMPPacket class of the "vserv-tcpip" packet library (not served by any
// registry): the ICMP message after the IP header of an IPPacket.
package org.savarese.vserv.tcpip;

public class ICMPPacket extends IPPacket
{
  protected int icmpDataLength;
  
  public ICMPPacket(int size)
  {
    super(size);
  }
  
  protected int icmpOffset()
  {
    return getIPHeaderByteLength();
  }
  
  public int getICMPHeaderByteLength()
  {
    return 4;
  }
  
  public int getCombinedHeaderByteLength()
  {
    return getIPHeaderByteLength() + getICMPHeaderByteLength();
  }
  
  public void setICMPDataByteLength(int length)
  {
    icmpDataLength = Math.max(0, length);
  }
  
  public int getICMPDataByteLength()
  {
    return icmpDataLength;
  }
  
  public int getICMPPacketByteLength()
  {
    return getICMPHeaderByteLength() + icmpDataLength;
  }
  
  public void setType(int type)
  {
    data[icmpOffset()] = (byte) type;
  }
  
  public int getType()
  {
    return data[icmpOffset()] & 0xff;
  }
  
  public void setCode(int code)
  {
    data[icmpOffset() + 1] = (byte) code;
  }
  
  public int getCode()
  {
    return data[icmpOffset() + 1] & 0xff;
  }
  
  public int computeICMPChecksum()
  {
    int offset = icmpOffset();
    setShort(offset + 2, 0);
    int length = Math.min(getICMPPacketByteLength(), data.length - offset);
    int sum = checksum(offset, length, 0);
    setShort(offset + 2, sum);
    return sum;
  }
}
