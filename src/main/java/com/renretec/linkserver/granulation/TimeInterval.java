/*
 * Holds a from and a to date as a value for use as a map key. Two intervals are equal when both
 * ends match, and the hash is built from both ends the same way, so equal intervals hash alike.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.util.Util;

import java.util.Date;

/**
 * A span of time from one date to another, used as a key when events are fetched per interval.
 */
public class TimeInterval
{
  private final Date from;
  private final Date to;
  
  public TimeInterval(Date from, Date to)
  {
    // The Dates are stored as given and not copied, so changing a passed Date later changes this
    // interval and its hash.
    this.from = from;
    this.to = to;
  }
  
  public Date getFrom()
  {
    return from;
  }
  
  public Date getTo()
  {
    return to;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof TimeInterval))
    {
      return false;
    }
    TimeInterval that = (TimeInterval) o;
    return Util.equals(from, that.from) && Util.equals(to, that.to);
  }
  
  @Override
  public int hashCode()
  {
    // The hash is 31 * hash(from) + hash(to), and a null end adds 0.
    return 31 * (from != null ? from.hashCode() : 0) + (to != null ? to.hashCode() : 0);
  }
  
  @Override
  public String toString()
  {
    return "[" + from + " - " + to + "]";
  }
}
