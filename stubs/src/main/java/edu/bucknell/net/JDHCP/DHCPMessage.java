// Stand-in for the DHCPMessage class of the "JDHCP" library (not served by any registry): a DHCP
// message (RFC 2131) with its destination, encoded to and decoded from the wire format.
package edu.bucknell.net.JDHCP;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class DHCPMessage
{
  private static final int FIXED_LENGTH = 236;
  private static final byte[] MAGIC_COOKIE = { 99, (byte) 130, 83, 99 };
  private static final int OPTION_PAD = 0;
  private static final int OPTION_END = 255;
  
  private InetAddress destination;
  private int port;
  
  private byte op;
  private byte htype;
  private byte hlen;
  private byte hops;
  private int xid;
  private short secs;
  private short flags;
  private byte[] ciaddr = new byte[4];
  private byte[] yiaddr = new byte[4];
  private byte[] siaddr = new byte[4];
  private byte[] giaddr = new byte[4];
  private byte[] chaddr = new byte[16];
  private byte[] sname = new byte[64];
  private byte[] file = new byte[128];
  private final Map<Integer, byte[]> options = new LinkedHashMap<Integer, byte[]>();
  
  public DHCPMessage(InetAddress destination, int port)
  {
    this.destination = destination;
    this.port = port;
  }
  
  public InetAddress getDestinationAddress()
  {
    return destination;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public void setOp(byte op)
  {
    this.op = op;
  }
  
  public void setHtype(byte htype)
  {
    this.htype = htype;
  }
  
  public void setHlen(byte hlen)
  {
    this.hlen = hlen;
  }
  
  public void setHops(byte hops)
  {
    this.hops = hops;
  }
  
  public void setXid(int xid)
  {
    this.xid = xid;
  }
  
  public int getXid()
  {
    return xid;
  }
  
  public void setSecs(short secs)
  {
    this.secs = secs;
  }
  
  public void setFlags(short flags)
  {
    this.flags = flags;
  }
  
  public void setChaddr(byte[] chaddr)
  {
    this.chaddr = fit(chaddr, 16);
  }
  
  public void setGiaddr(byte[] giaddr)
  {
    this.giaddr = fit(giaddr, 4);
  }
  
  /**
   * The address the server offers ("your" address).
   */
  public byte[] getYiaddr()
  {
    return yiaddr;
  }
  
  public void setOption(int code, byte[] value)
  {
    options.put(code, value);
  }
  
  private static byte[] fit(byte[] value, int length)
  {
    byte[] res = new byte[length];
    if (value != null)
    {
      System.arraycopy(value, 0, res, 0, Math.min(length, value.length));
    }
    return res;
  }
  
  public byte[] externalize()
  {
    int length = FIXED_LENGTH + MAGIC_COOKIE.length + 1;
    for (byte[] value : options.values())
    {
      length += 2 + (value != null ? value.length : 0);
    }
    
    byte[] res = new byte[length];
    res[0] = op;
    res[1] = htype;
    res[2] = hlen;
    res[3] = hops;
    putInt(res, 4, xid);
    res[8] = (byte) (secs >> 8);
    res[9] = (byte) secs;
    res[10] = (byte) (flags >> 8);
    res[11] = (byte) flags;
    System.arraycopy(ciaddr, 0, res, 12, 4);
    System.arraycopy(yiaddr, 0, res, 16, 4);
    System.arraycopy(siaddr, 0, res, 20, 4);
    System.arraycopy(giaddr, 0, res, 24, 4);
    System.arraycopy(chaddr, 0, res, 28, 16);
    System.arraycopy(sname, 0, res, 44, 64);
    System.arraycopy(file, 0, res, 108, 128);
    System.arraycopy(MAGIC_COOKIE, 0, res, FIXED_LENGTH, MAGIC_COOKIE.length);
    
    int pos = FIXED_LENGTH + MAGIC_COOKIE.length;
    for (Map.Entry<Integer, byte[]> option : options.entrySet())
    {
      byte[] value = option.getValue() != null ? option.getValue() : new byte[0];
      res[pos++] = (byte) option.getKey().intValue();
      res[pos++] = (byte) value.length;
      System.arraycopy(value, 0, res, pos, value.length);
      pos += value.length;
    }
    res[pos] = (byte) OPTION_END;
    
    return res;
  }
  
  public void internalize(byte[] packet, int length)
  {
    if (length < FIXED_LENGTH)
    {
      throw new IllegalArgumentException("DHCP message too short: " + length + " bytes");
    }
    op = packet[0];
    htype = packet[1];
    hlen = packet[2];
    hops = packet[3];
    xid = ((packet[4] & 0xff) << 24) | ((packet[5] & 0xff) << 16) | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
    secs = (short) (((packet[8] & 0xff) << 8) | (packet[9] & 0xff));
    flags = (short) (((packet[10] & 0xff) << 8) | (packet[11] & 0xff));
    ciaddr = copy(packet, 12, 4);
    yiaddr = copy(packet, 16, 4);
    siaddr = copy(packet, 20, 4);
    giaddr = copy(packet, 24, 4);
    chaddr = copy(packet, 28, 16);
    sname = copy(packet, 44, 64);
    file = copy(packet, 108, 128);
    
    options.clear();
    int pos = FIXED_LENGTH + MAGIC_COOKIE.length;
    while (pos < length)
    {
      int code = packet[pos++] & 0xff;
      if (code == OPTION_END)
      {
        break;
      }
      if (code == OPTION_PAD || pos >= length)
      {
        continue;
      }
      int len = packet[pos++] & 0xff;
      options.put(code, copy(packet, pos, Math.min(len, length - pos)));
      pos += len;
    }
  }
  
  private static byte[] copy(byte[] source, int offset, int length)
  {
    byte[] res = new byte[length];
    System.arraycopy(source, offset, res, 0, length);
    return res;
  }
  
  private static void putInt(byte[] target, int offset, int value)
  {
    target[offset] = (byte) (value >> 24);
    target[offset + 1] = (byte) (value >> 16);
    target[offset + 2] = (byte) (value >> 8);
    target[offset + 3] = (byte) value;
  }
}
