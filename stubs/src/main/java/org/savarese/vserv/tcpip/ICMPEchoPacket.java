// Stand-in for the ICMPEchoPacket class of the "vserv-tcpip" packet library (not served by any
// registry): an ICMP echo request or reply (identifier and sequence number after the type, code
// and checksum).
package org.savarese.vserv.tcpip;

public class ICMPEchoPacket extends ICMPPacket
{
  public ICMPEchoPacket(int size)
  {
    super(size);
  }
  
  @Override
  public int getICMPHeaderByteLength()
  {
    return 8;
  }
  
  public void setIdentifier(int identifier)
  {
    setShort(icmpOffset() + 4, identifier);
  }
  
  public int getIdentifier()
  {
    return getShort(icmpOffset() + 4);
  }
  
  public void setSequenceNumber(int sequence)
  {
    setShort(icmpOffset() + 6, sequence);
  }
}
