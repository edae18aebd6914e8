/*
 * Wraps a number together with its quality and time, so it can travel wherever a Number is
 * expected. The conversions delegate to the wrapped number, and the extra data is read through
 * getters.
 */
package com.renretec.aggregate.common.util;

import java.util.Date;

/**
 * A number that carries the quality (see Quality) and the time of the reading it came from.
 */
public class ExtendedNumber extends Number
{
  private final Number number;
  private final Integer quality;
  private final Date timestamp;
  
  public ExtendedNumber(Number number, Integer quality, Date timestamp)
  {
    this.number = number;
    this.quality = quality;
    this.timestamp = timestamp;
  }
  
  public Number getNumber()
  {
    return number;
  }
  
  public Integer getQuality()
  {
    return quality;
  }
  
  public Date getTimestamp()
  {
    return timestamp;
  }
  
  @Override
  public int intValue()
  {
    // If the wrapped number is null, every conversion throws NullPointerException.
    return number.intValue();
  }
  
  @Override
  public long longValue()
  {
    return number.longValue();
  }
  
  @Override
  public float floatValue()
  {
    return number.floatValue();
  }
  
  @Override
  public double doubleValue()
  {
    return number.doubleValue();
  }
  
  @Override
  public String toString()
  {
    // Shows only the number, or "null" when there is none; quality and timestamp are left out.
    return String.valueOf(number);
  }
}
