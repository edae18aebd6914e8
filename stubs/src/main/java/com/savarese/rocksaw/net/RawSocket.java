// Stand-in for the RawSocket class of the "RockSaw" raw socket library (native code, not served by
// any registry). The JDK offers no raw sockets, so open() fails with a SocketException and callers
// take their error path; nativePingHost hands on to InetAddress.isReachable.
package com.savarese.rocksaw.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;

public class RawSocket
{
  public static final int PF_INET = 2;
  
  private boolean open;
  private int receiveTimeout;
  private int sendTimeout;
  private boolean useSelectTimeout;
  private boolean ipHeaderInclude;
  
  /**
   * The protocol number of a name as in the system protocol list ("icmp" 1, "tcp" 6, "udp" 17),
   * -1 for an unknown name.
   */
  public static int getProtocolByName(String name)
  {
    // A fixed table here, while RockSaw asks the system protocol database, so a name the system
    // knows but this list lacks gives -1.
    if (name == null)
    {
      return -1;
    }
    String n = name.toLowerCase();
    if (n.equals("ip"))
    {
      return 0;
    }
    if (n.equals("icmp"))
    {
      return 1;
    }
    if (n.equals("tcp"))
    {
      return 6;
    }
    if (n.equals("udp"))
    {
      return 17;
    }
    if (n.equals("ipv6-icmp") || n.equals("icmpv6"))
    {
      return 58;
    }
    return -1;
  }
  
  public void open(int protocolFamily, int protocol) throws IOException
  {
    // This always throws, so open stays false, whereas RockSaw opens a native socket here.
    throw new SocketException("Raw sockets are not available in this runtime (family " + protocolFamily + ", protocol " + protocol + ")");
  }
  
  private void checkOpen() throws SocketException
  {
    if (!open)
    {
      throw new SocketException("Raw socket is not open");
    }
  }
  
  public void bind(InetAddress address) throws IOException
  {
    checkOpen();
  }
  
  public void setSendTimeout(int timeout) throws SocketException
  {
    sendTimeout = timeout;
  }
  
  public void setReceiveTimeout(int timeout) throws SocketException
  {
    receiveTimeout = timeout;
  }
  
  public void setUseSelectTimeout(boolean useSelect)
  {
    useSelectTimeout = useSelect;
  }
  
  public void setIPHeaderInclude(boolean include) throws SocketException
  {
    checkOpen();
    ipHeaderInclude = include;
  }
  
  public int read(byte[] data, byte[] srcAddress) throws IOException
  {
    checkOpen();
    return -1;
  }
  
  public int write(InetAddress address, byte[] data, int offset, int length) throws IOException
  {
    checkOpen();
    return 0;
  }
  
  public int write(InetAddress address, byte[] data) throws IOException
  {
    return write(address, data, 0, data.length);
  }
  
  public InputStream getInputStream() throws IOException
  {
    checkOpen();
    return null;
  }
  
  public void close() throws IOException
  {
    open = false;
  }
  
  /**
   * The outcome of one echo: the round trip in milliseconds (-1 when no answer came) and the time
   * to live of the answer (unknown here: -1).
   */
  public static class PingResult
  {
    private final float rtt;
    private final int ttl;
    
    public PingResult(float rtt, int ttl)
    {
      this.rtt = rtt;
      this.ttl = ttl;
    }
    
    public float getRtt()
    {
      return rtt;
    }
    
    public int getTtl()
    {
      return ttl;
    }
  }
  
  /**
   * One echo to the address, through InetAddress.isReachable (ICMP where the process may, else a
   * TCP probe of the echo port).
   */
  public static PingResult nativePingHost(InetAddress address, long timeout, int dataSize) throws IOException
  {
    long start = System.nanoTime();
    boolean reachable = address.isReachable((int) Math.min(Integer.MAX_VALUE, Math.max(0, timeout)));
    float rtt = (System.nanoTime() - start) / 1E6f;
    return new PingResult(reachable ? rtt : -1.0F, -1);
  }
}
