// Stand-in for the SignedInteger class of the BACnet4J stack (not served by any registry): the BACnet signed integer.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

import java.math.BigInteger;

public class SignedInteger extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private BigInteger value;
  
  public SignedInteger(int value)
  {
    this(BigInteger.valueOf(value));
  }
  
  public SignedInteger(long value)
  {
    this(BigInteger.valueOf(value));
  }
  
  public SignedInteger(BigInteger value)
  {
    this.value = value;
  }
  
  public SignedInteger(ByteQueue queue)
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
