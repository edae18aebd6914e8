// Stand-in for the UnsignedInteger class of the BACnet4J stack (not served by any registry): the BACnet unsigned integer.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

import java.math.BigInteger;

public class UnsignedInteger extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private BigInteger value;
  
  public UnsignedInteger(int value)
  {
    this(BigInteger.valueOf(value));
  }
  
  public UnsignedInteger(long value)
  {
    this(BigInteger.valueOf(value));
  }
  
  public UnsignedInteger(BigInteger value)
  {
    if (value.signum() < 0)
    {
      throw new IllegalArgumentException("Unsigned integer cannot be negative: " + value);
    }
    this.value = value;
  }
  
  public UnsignedInteger(ByteQueue queue)
  {
    read(queue);
  }
  
  public int intValue()
  {
    return value.intValue();
  }
  
  public long longValue()
  {
    return value.longValue();
  }
  
  public BigInteger bigIntegerValue()
  {
    return value;
  }
  
  @Override
  public String toString()
  {
    return value.toString();
  }
}
