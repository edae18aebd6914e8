// Stand-in for the AmbiguousValue class of the BACnet4J stack (not served by any registry): a value
// whose type is not known, kept as the raw bytes it was read from.
package com.serotonin.bacnet4j.type;

import com.serotonin.util.queue.ByteQueue;

public class AmbiguousValue extends Encodable
{
  private static final long serialVersionUID = 1L;
  
  private byte[] data;
  
  /**
   * Takes all bytes left on the queue.
   */
  public AmbiguousValue(ByteQueue queue)
  {
    // BACnet4J reads only the next tagged value here; this stub also takes any values that follow
    // it.
    data = queue.popAll();
  }
  
  @Override
  public void write(ByteQueue queue)
  {
    queue.push(data);
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("Ambiguous(");
    for (byte b : data)
    {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.append(')').toString();
  }
}
