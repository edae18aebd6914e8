// Stand-in for the ShedLevel class of the BACnet4J stack (not served by any registry): the shed
// level of a load control object: a percent, a level or an amount.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class ShedLevel extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private UnsignedInteger percent;
  private UnsignedInteger level;
  private Real amount;
  
  /**
   * A percent (isPercent) or a level.
   */
  public ShedLevel(UnsignedInteger value, boolean isPercent)
  {
    if (isPercent)
    {
      percent = value;
    }
    else
    {
      level = value;
    }
  }
  
  public ShedLevel(Real amount)
  {
    this.amount = amount;
  }
  
  public ShedLevel(ByteQueue queue)
  {
    read(queue);
  }
  
  /**
   * 0 for a percent, 1 for a level, 2 for an amount.
   */
  public int getChoiceType()
  {
    return percent != null ? 0 : (level != null ? 1 : 2);
  }
  
  public UnsignedInteger getPercent()
  {
    return percent;
  }
  
  public UnsignedInteger getLevel()
  {
    return level;
  }
  
  public Real getAmount()
  {
    return amount;
  }
  
  @Override
  public String toString()
  {
    return percent != null ? percent + "%" : (level != null ? String.valueOf(level) : String.valueOf(amount));
  }
}
