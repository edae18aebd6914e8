package com.renretec.linkserver.plugin.context.attendance;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class contains the whole information of a shift.
 */
public class Shift {

  private String name;
  private String description;
  private int type;
  private boolean otBeforeBegin;
  private boolean otAfterEnd;
  private boolean otDuringLunch;
  private boolean otDayOff;
  private boolean autoOut;
  private Date startDate;
  
  /**
   * LinkedHashMap keeps the days in the order they were first added; re-adding a day replaces its
   * entry but keeps its position.
   */
  private Map<Integer, DayShiftEntry> dayEntries = new LinkedHashMap<Integer, DayShiftEntry>();
  /**
   * Duplicates are allowed; removeException removes only the first equal element.
   */
  private List<ShiftException> exceptions = new LinkedList<ShiftException>();

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }  
  
  public boolean isAutoOut() {
    return autoOut;
  }

  public void setAutoOut(boolean autoOut) {
    this.autoOut = autoOut;
  }
  
  public boolean isOtBeforeBegin() {
    return otBeforeBegin;
  }

  public void setOtBeforeBegin(boolean otBeforeBegin) {
    this.otBeforeBegin = otBeforeBegin;
  }

  public boolean isOtAfterEnd() {
    return otAfterEnd;
  }

  public void setOtAfterEnd(boolean otAfterEnd) {
    this.otAfterEnd = otAfterEnd;
  }

  public boolean isOtDuringLunch() {
    return otDuringLunch;
  }

  public void setOtDuringLunch(boolean otDuringLunch) {
    this.otDuringLunch = otDuringLunch;
  }

  public boolean isOtDayOff() {
    return otDayOff;
  }

  public void setOtDayOff(boolean otDayOff) {
    this.otDayOff = otDayOff;
  }

  public Shift(String name, String description) {
    super();
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getType() {
    return type;
  }
  
  public void setType(int type) {
    this.type = type;
  }
  
  /**
   * Adds explicit rules of how to process daily employee's work hours on the week day specified by the 'day' argument.
   *
   * @param day - number representing the week day.
   * @param entry - a DayShiftEntry object containing the employee's work hours (or work day off) rules.
   */
  public void addDayEntry(int day, DayShiftEntry entry) {
    // An existing entry for the same day is replaced.
    dayEntries.put(day, entry);
  }

  /**
   * Removes the work day rules set previously by addDayEntry for the day specified by the 'day' argument.
   */
  public void removeDayEntry(int day) {
    dayEntries.remove(day);
  }

  /**
   * Returns the map of week day numbers to DayShiftEntry objects with the shift's specified hours (or work day off) rules.
   */
  public Map<Integer, DayShiftEntry> getDayEntries() {
    // Returns the live map, so changes made through it change this shift.
    return dayEntries;
  }

  /**
   * Adds an ShiftException to the shift. An ShiftException is used to set explicit rules of how to handle punches
   * received on a given working day.
   *
   * @param exception - an ShiftException object specifying the rules to the shift's class.
   */
  public void addException(final ShiftException exception) {
    exceptions.add(exception);
  }

  /**
   * Removes the exception rules set previously by addException.
   */
  public void removeException(final ShiftException exception) {
    exceptions.remove(exception);
  }

  /**
   * Returns the list of ShiftException objects with the shift's specified rules of how to handle punches
   * received during specific working days.
   */
  public List<ShiftException> getExceptions() {
    // Returns the live list, so changes made through it change this shift.
    return exceptions;
  }
}
