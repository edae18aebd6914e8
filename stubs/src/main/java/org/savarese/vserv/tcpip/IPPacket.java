// Stand-in for the IPPacket class of the "vserv-tcpip" packet library (not served by any
// registry): a view of an IPv4 packet held in a byte array, reading and writing the header fields
// in place.
package org.savarese.vserv.tcpip;

public class IPPacket
{
  protected byte[] data;
  
  public IPPacket(int size)
  {
    data = new byte[size];
  }
  
  /**
   * Makes the packet a view of the array (no copy).
   */
  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  /**
   * Copies the packet's bytes into the array (as many as fit).
   */
  public void getData(byte[] destination)
  {
    System.arraycopy(data, 0, destination, 0, Math.min(data.length, destination.length));
  }
  
  protected int getShort(int offset)
  {
    return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
  }
  
  protected void setShort(int offset, int value)
  {
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }
  
  public void setIPVersion(int version)
  {
    data[0] = (byte) ((data[0] & 0x0f) | ((version & 0x0f) << 4));
  }
  
  /**
   * Header length in 32-bit words (5 for a header without options).
   */
  public void setIPHeaderLength(int words)
  {
    data[0] = (byte) ((data[0] & 0xf0) | (words & 0x0f));
  }
  
  public int getIPHeaderLength()
  {
    return data[0] & 0x0f;
  }
  
  public int getIPHeaderByteLength()
  {
    return getIPHeaderLength() << 2;
  }
  
  public void setIPPacketLength(int length)
  {
    setShort(2, length);
  }
  
  public int getIPPacketLength()
  {
    return getShort(2);
  }
  
  public void setIdentification(int id)
  {
    setShort(4, id);
  }
  
  public void setTTL(int ttl)
  {
    data[8] = (byte) ttl;
  }
  
  public int getTTL()
  {
    return data[8] & 0xff;
  }
  
  public void setProtocol(int protocol)
  {
    data[9] = (byte) protocol;
  }
  
  public int getProtocol()
  {
    return data[9] & 0xff;
  }
  
  public void setSourceAsWord(int source)
  {
    OctetConverter.intToOctets(source, data, 12);
  }
  
  public void setDestinationAsWord(int destination)
  {
    OctetConverter.intToOctets(destination, data, 16);
  }
  
  /**
   * Internet checksum (RFC 1071) of length bytes from offset, with the given start sum.
   */
  protected int checksum(int offset, int length, int sum)
  {
    int end = offset + length;
    int i = offset;
    for (; i + 1 < end; i += 2)
    {
      sum += ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
    }
    if (i < end)
    {
      sum += (data[i] & 0xff) << 8;
    }
    while ((sum >>> 16) != 0)
    {
      sum = (sum & 0xffff) + (sum >>> 16);
    }
    return ~sum & 0xffff;
  }
  
  public int computeIPChecksum()
  {
    setShort(10, 0);
    int sum = checksum(0, getIPHeaderByteLength(), 0);
    setShort(10, sum);
    return sum;
  }
}
