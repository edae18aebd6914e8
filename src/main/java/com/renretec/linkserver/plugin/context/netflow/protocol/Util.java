/*
 * Converts packet bytes into numbers and into dotted IPv4 text for the protocol readers.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

/**
 * Reading of big-endian unsigned numbers and IPv4 addresses from packet bytes.
 */
public class Util
{
  /**
   * The unsigned big-endian number of len bytes (at most 4) at off.
   */
  public static int to_int(byte[] buf, int off, int len)
  {
    return (int) to_long(buf, off, len);
  }
  
  /**
   * The unsigned big-endian number of len bytes (at most 8) at off.
   */
  public static long to_long(byte[] buf, int off, int len)
  {
    long res = 0;
    for (int i = 0; i < len; i++)
    {
      // Masking with 0xFF stops sign extension, so byte 0x80 adds 128 rather than -128. Bytes 01
      // 02 with len 2 give 258.
      res = (res << 8) | (buf[off + i] & 0xFF);
    }
    return res;
  }
  
  /**
   * An IPv4 address given as a number, in dotted decimal: 0xC0A80101 gives "192.168.1.1".
   */
  public static String str_addr(long addr)
  {
    return ((addr >> 24) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + (addr & 0xFF);
  }
}
