/*
 * A start/end date pair stored as the first and second elements of a Pair, with accessors named
 * after their role.
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.util.Pair;

import java.util.Date;

public class DateInterval extends Pair<Date, Date>
{
  
  public DateInterval(Date startDate, Date endDate)
  {
    super(startDate, endDate);
    
    // The check runs only when both ends are set, so either end may be null; equal dates pass
    // because after() is strict, while start 10:00 with end 09:00 throws.
    if (startDate != null && endDate != null && startDate.after(endDate))
      throw new IllegalArgumentException("The start date: " + startDate + " is after the end date: " + endDate);
  }
  
  public Date getStartDate()
  {
    return super.getFirst();
  }
  
  public Date getEndDate()
  {
    return super.getSecond();
  }
  
  @Override
  public String toString()
  {
    return "Date interval with start date '" + getStartDate() + "' and end date '" + getEndDate() + "'";
  }

}
