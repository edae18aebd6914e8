/*
 * Wraps a byte array with a moving read position. Each read checks that enough bytes remain,
 * decodes the value with Util and advances past it. A position can be saved and restored in order
 * to read a part again.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.linkserver.plugin.context.netflow.FlowParsingException;

/**
 * A read position in packet bytes, for formats read field after field (sFlow). Numbers are
 * big-endian and unsigned, except readInt, which returns the 32 bits as they are. Reading past the
 * end throws FlowParsingException.
 */
public class Stream
{
  private final byte[] data;
  private int offset;
  private int savedOffset;
  
  public Stream(byte[] data, int offset)
  {
    this.data = data;
    this.offset = offset;
  }
  
  private void check(int length) throws FlowParsingException
  {
    // The check runs before the position moves, so a failed read leaves the position where it was.
    if (length < 0 || offset + length > data.length || offset < 0)
    {
      throw new FlowParsingException("Unexpected end of packet data at offset " + offset);
    }
  }
  
  public int readByte() throws FlowParsingException
  {
    check(1);
    return data[offset++] & 0xFF;
  }
  
  public int readShort() throws FlowParsingException
  {
    check(2);
    int res = Util.to_int(data, offset, 2);
    offset += 2;
    return res;
  }
  
  public int readInt() throws FlowParsingException
  {
    check(4);
    // Bytes FF FF FF FF give -1 here, while readShort on FF FF gives 65535.
    int res = (int) Util.to_long(data, offset, 4);
    offset += 4;
    return res;
  }
  
  public String readIpv4Addr() throws FlowParsingException
  {
    check(4);
    String res = Util.str_addr(Util.to_long(data, offset, 4));
    offset += 4;
    return res;
  }
  
  public void skipBytes(int count) throws FlowParsingException
  {
    check(count);
    offset += count;
  }
  
  /**
   * Moves the position count bytes back.
   */
  public void back(int count)
  {
    // The position is clamped at zero so it never becomes negative.
    offset = Math.max(0, offset - count);
  }
  
  public int getOffset()
  {
    return offset;
  }
  
  /**
   * Remembers a position to come back to with loadOffset.
   */
  public void saveOffset(int offset)
  {
    // This stores the given value, not the current position. Before any call to it, loadOffset
    // goes back to 0.
    this.savedOffset = offset;
  }
  
  public void loadOffset()
  {
    this.offset = savedOffset;
  }
}
