/*
 * Holds the date range over which a shift's exception day rules apply; everything about the day
 * itself comes from DayShiftEntry, and this class adds only the two bounds, both null after the
 * no-argument constructor.
 */
package com.renretec.linkserver.plugin.context.attendance;

import java.util.Date;

/**
 * Day rules of a shift that replace its regular schedule for the days from startDate to endDate.
 */
public class ShiftException extends DayShiftEntry {

  private Date startDate;
  private Date endDate;

  public ShiftException() {
  }

  public ShiftException(Date startDate, Date endDate) {
    this.startDate = startDate;
    this.endDate = endDate;
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }
}
