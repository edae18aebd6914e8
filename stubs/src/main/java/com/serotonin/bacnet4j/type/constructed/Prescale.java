// Stand-in for the Prescale class of the BACnet4J stack (not served by any registry): the prescale of a pulse counter.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class Prescale extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private UnsignedInteger multiplier;
  private UnsignedInteger moduloDivide;
  
  public Prescale(UnsignedInteger multiplier, UnsignedInteger moduloDivide)
  {
    this.multiplier = multiplier;
    this.moduloDivide = moduloDivide;
  }
  
  public Prescale(ByteQueue queue)
  {
    read(queue);
  }
  
  public UnsignedInteger getMultiplier()
  {
    return multiplier;
  }
  
  public UnsignedInteger getModuloDivide()
  {
    return moduloDivide;
  }
  
  @Override
  public String toString()
  {
    return multiplier + " " + moduloDivide;
  }
}
