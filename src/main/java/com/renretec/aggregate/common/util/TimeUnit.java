package com.renretec.aggregate.common.util;

/**
 * A unit of time (see TimeHelper for the codes): its code, its length in milliseconds and its
 * name, which is also its text in lists.
 */
public class TimeUnit
{
  private final int unit;
  private final long length;
  private final String description;
  
  public TimeUnit(int unit, long length, String description)
  {
    this.unit = unit;
    this.length = length;
    this.description = description;
  }
  
  public int getUnit()
  {
    return unit;
  }
  
  public long getLength()
  {
    return length;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof TimeUnit && ((TimeUnit) obj).unit == unit;
  }
  
  @Override
  public int hashCode()
  {
    return unit;
  }
  
  @Override
  public String toString()
  {
    return description;
  }
}
