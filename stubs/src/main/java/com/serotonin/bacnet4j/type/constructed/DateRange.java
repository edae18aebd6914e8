// Stand-in for the DateRange class of the BACnet4J stack (not served by any registry): a range of dates.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.util.queue.ByteQueue;

public class DateRange extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Date startDate;
  private Date endDate;
  
  public DateRange(Date startDate, Date endDate)
  {
    this.startDate = startDate;
    this.endDate = endDate;
  }
  
  public DateRange(ByteQueue queue)
  {
    read(queue);
  }
  
  public Date getStartDate()
  {
    return startDate;
  }
  
  public Date getEndDate()
  {
    return endDate;
  }
  
  @Override
  public String toString()
  {
    return startDate + " - " + endDate;
  }
}
