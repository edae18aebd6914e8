package com.renretec.aggregate.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The time units a period editor offers, from a smallest to a largest (see TimeHelper), and the
 * conversions between a period in milliseconds and a count of units.
 */
public class TimeUnitsManager
{
  private final List<TimeUnit> units = new ArrayList<TimeUnit>();
  
  public TimeUnitsManager(int minUnit, int maxUnit)
  {
    int min = Math.max(TimeHelper.MILLISECOND, Math.min(minUnit, maxUnit));
    int max = Math.min(TimeHelper.YEAR, Math.max(minUnit, maxUnit));
    for (int unit = min; unit <= max; unit++)
    {
      units.add(TimeHelper.getTimeUnit(unit));
    }
  }
  
  /**
   * @param editorOptions the smallest and the largest unit, separated by white space (as a period
   *          field's editor options hold them); null or empty for all units
   */
  public TimeUnitsManager(String editorOptions)
  {
    this(parse(editorOptions)[0], parse(editorOptions)[1]);
  }
  
  private static int[] parse(String editorOptions)
  {
    if (editorOptions == null || editorOptions.trim().length() == 0)
    {
      return new int[] { TimeHelper.MILLISECOND, TimeHelper.YEAR };
    }
    
    String[] parts = editorOptions.trim().split("\\s+");
    try
    {
      return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[parts.length - 1]) };
    }
    catch (NumberFormatException ex)
    {
      return new int[] { TimeHelper.MILLISECOND, TimeHelper.YEAR };
    }
  }
  
  public List<TimeUnit> getUnits()
  {
    return units;
  }
  
  /**
   * The largest unit that divides the period evenly; the smallest unit if none does (or for 0).
   */
  public TimeUnit selectUnitByPeriod(long period)
  {
    if (period != 0)
    {
      for (int i = units.size() - 1; i >= 0; i--)
      {
        if (period % units.get(i).getLength() == 0)
        {
          return units.get(i);
        }
      }
    }
    return units.get(0);
  }
  
  public TimeUnit getUnitByDescription(String description)
  {
    for (TimeUnit unit : units)
    {
      if (unit.getDescription().equals(description))
      {
        return unit;
      }
    }
    return null;
  }
  
  /**
   * The period as a text, in the largest units first: e.g. 5400000 with hours and minutes gives
   * "1 hour 30 minutes". What is less than the smallest unit is left out.
   */
  public String createTimeString(long period)
  {
    StringBuilder sb = new StringBuilder();
    long rest = Math.abs(period);
    
    for (int i = units.size() - 1; i >= 0; i--)
    {
      TimeUnit unit = units.get(i);
      long count = rest / unit.getLength();
      if (count > 0)
      {
        rest -= count * unit.getLength();
        if (sb.length() > 0)
        {
          sb.append(' ');
        }
        sb.append(count).append(' ').append(count == 1 ? TimeHelper.getUnitDescription(unit.getUnit()) : unit.getDescription());
      }
    }
    
    if (sb.length() == 0)
    {
      sb.append(0).append(' ').append(units.get(0).getDescription());
    }
    
    return period < 0 ? "-" + sb : sb.toString();
  }
  
  public String createTimeString(Long period)
  {
    return period != null ? createTimeString(period.longValue()) : null;
  }
}
