/*
 * A JFreeChart time period that spans from millisecond 0 to Long.MAX_VALUE. It is used as one
 * shared instance so that every time falls into a single bucket.
 */
package com.renretec.aggregate.common.util;

import java.util.Calendar;

import org.jfree.data.time.RegularTimePeriod;

/**
 * The one period that holds every time, for totals over a whole series.
 */
public class Eternity extends RegularTimePeriod
{
  public static final Eternity INSTANCE = new Eternity();
  
  private Eternity()
  {
  }
  
  @Override
  public RegularTimePeriod previous()
  {
    // Nothing lies before or after the whole span, so there is no neighbouring period.
    return null;
  }
  
  @Override
  public RegularTimePeriod next()
  {
    return null;
  }
  
  @Override
  public long getSerialIndex()
  {
    return 0;
  }
  
  @Override
  public void peg(Calendar calendar)
  {
  }
  
  @Override
  public long getFirstMillisecond()
  {
    // Starts at 0, the epoch, whatever the calendar, so earlier times fall outside it.
    return 0;
  }
  
  @Override
  public long getFirstMillisecond(Calendar calendar)
  {
    return 0;
  }
  
  @Override
  public long getLastMillisecond()
  {
    return Long.MAX_VALUE;
  }
  
  @Override
  public long getLastMillisecond(Calendar calendar)
  {
    return Long.MAX_VALUE;
  }
  
  @Override
  public int compareTo(Object o)
  {
    // Equal to any Eternity and later than every other period, so it always sorts last.
    return o instanceof Eternity ? 0 : 1;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof Eternity;
  }
  
  @Override
  public int hashCode()
  {
    // Constant, to match equals(), which treats every instance as equal.
    return 0;
  }
  
  @Override
  public String toString()
  {
    return "Eternity";
  }
}
