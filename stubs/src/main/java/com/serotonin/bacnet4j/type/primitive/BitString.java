// Stand-in for the BitString class of the BACnet4J stack (not served by any registry): a BACnet
// bit string. Subclasses name their bits through is... methods.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

public class BitString extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private boolean[] value;
  
  public BitString(boolean[] value)
  {
    this.value = value;
  }
  
  public BitString(int size, boolean defaultValue)
  {
    value = new boolean[size];
    for (int i = 0; i < size; i++)
    {
      value[i] = defaultValue;
    }
  }
  
  public BitString(ByteQueue queue)
  {
    read(queue);
  }
  
  public boolean[] getValue()
  {
    return value;
  }
  
  protected boolean getArgument(int index)
  {
    return index < value.length && value[index];
  }
  
  protected void setArgument(int index, boolean bit)
  {
    value[index] = bit;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < value.length; i++)
    {
      sb.append(i > 0 ? "," : "").append(value[i]);
    }
    return sb.append(']').toString();
  }
}
