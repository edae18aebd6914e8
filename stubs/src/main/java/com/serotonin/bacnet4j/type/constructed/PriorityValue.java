// Stand-in for the PriorityValue class of the BACnet4J stack (not served by any registry): one slot
// of a priority array: null (relinquished), a real, a binary value, an integer or a constructed
// value.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class PriorityValue extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Null nullValue;
  private Real realValue;
  private BinaryPV binaryValue;
  private UnsignedInteger integerValue;
  private BaseType constructedValue;
  
  public PriorityValue(Null nullValue)
  {
    this.nullValue = nullValue;
  }
  
  public PriorityValue(Real realValue)
  {
    this.realValue = realValue;
  }
  
  public PriorityValue(BinaryPV binaryValue)
  {
    this.binaryValue = binaryValue;
  }
  
  public PriorityValue(UnsignedInteger integerValue)
  {
    this.integerValue = integerValue;
  }
  
  /**
   * Sorts a value of one of the simple kinds into its slot; any other value is a constructed one.
   */
  public PriorityValue(BaseType value)
  {
    if (value instanceof Null)
    {
      nullValue = (Null) value;
    }
    else if (value instanceof Real)
    {
      realValue = (Real) value;
    }
    else if (value instanceof BinaryPV)
    {
      binaryValue = (BinaryPV) value;
    }
    else if (value instanceof UnsignedInteger)
    {
      integerValue = (UnsignedInteger) value;
    }
    else
    {
      constructedValue = value;
    }
  }
  
  public PriorityValue(ByteQueue queue)
  {
    read(queue);
  }
  
  public Null getNullValue()
  {
    return nullValue;
  }
  
  public Real getRealValue()
  {
    return realValue;
  }
  
  public BinaryPV getBinaryValue()
  {
    return binaryValue;
  }
  
  public UnsignedInteger getIntegerValue()
  {
    return integerValue;
  }
  
  public BaseType getConstructedValue()
  {
    return constructedValue;
  }
  
  @Override
  public String toString()
  {
    if (nullValue != null)
    {
      return String.valueOf(nullValue);
    }
    if (realValue != null)
    {
      return String.valueOf(realValue);
    }
    if (binaryValue != null)
    {
      return String.valueOf(binaryValue);
    }
    if (integerValue != null)
    {
      return String.valueOf(integerValue);
    }
    return String.valueOf(constructedValue);
  }
}
