/*
 * Holds one day's rules for a shift: whether it is a work day, the work begin and finish hours, a
 * lunch window with a hasLunch flag, and minimum and maximum overtime. Shift keeps one of these
 * per week day number through addDayEntry. Numbers default to 0 and flags to false until set, and
 * no setter checks ranges or that a begin hour comes before its finish hour.
 */
package com.renretec.linkserver.plugin.context.attendance;

public class DayShiftEntry {

  private int minimumOT;
  private int maximumOT;
  private int lunchBeginHour;
  private int lunchFinishHour;
  private boolean hasLunch;
  private boolean workDay;
  private int workBeginHour;
  private int workFinishHour;

  public int getWorkBeginHour() {
    return workBeginHour;
  }

  public void setWorkBeginHour(int workBeginHour) {
    this.workBeginHour = workBeginHour;
  }

  public int getWorkFinishHour() {
    return workFinishHour;
  }

  public void setWorkFinishHour(int workFinishHour) {
    this.workFinishHour = workFinishHour;
  }

  public int getMinimumOT() {
    return minimumOT;
  }

  public void setMinimumOT(int minimumOT) {
    this.minimumOT = minimumOT;
  }

  public int getMaximumOT() {
    return maximumOT;
  }

  public void setMaximumOT(int maximumOT) {
    this.maximumOT = maximumOT;
  }

  public int getLunchBeginHour() {
    return lunchBeginHour;
  }

  public void setLunchBeginHour(int lunchBeginHour) {
    this.lunchBeginHour = lunchBeginHour;
  }

  public int getLunchFinishHour() {
    return lunchFinishHour;
  }

  public void setLunchFinishHour(int lunchFinishHour) {
    this.lunchFinishHour = lunchFinishHour;
  }

  public boolean isWorkDay() {
    return workDay;
  }

  public void setWorkDay(boolean workDay) {
    this.workDay = workDay;
  }

  public boolean isHasLunch() {
    return hasLunch;
  }

  public void setHasLunch(boolean hasLunch) {
    this.hasLunch = hasLunch;
  }
  
  
}
