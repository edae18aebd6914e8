package com.renretec.aggregate.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestTimeUnitsManager
{
  @Test
  public void testEditorOptionsLimitTheUnits()
  {
    // "1 3" leaves three units, seconds first. 7200000 ms is 2 hours, 90 minutes is 1.5 hours and
    // 1500 ms is 1.5 seconds.
    TimeUnitsManager tum = new TimeUnitsManager("1 3");
    assertEquals(3, tum.getUnits().size());
    assertEquals(TimeHelper.SECOND, tum.getUnits().get(0).getUnit());
    assertEquals(TimeHelper.HOUR, tum.selectUnitByPeriod(7200000).getUnit());
    assertEquals(TimeHelper.MINUTE, tum.selectUnitByPeriod(90 * 60000).getUnit());
    assertEquals(TimeHelper.SECOND, tum.selectUnitByPeriod(1500).getUnit());
  }
  
  @Test
  public void testTimeStringUsesLargestUnitsFirst()
  {
    TimeUnitsManager tum = new TimeUnitsManager(TimeHelper.SECOND, TimeHelper.HOUR);
    // 5400000 ms is 1 hour plus 30 minutes; zero is still written in the smallest unit.
    assertEquals("1 hour 30 minutes", tum.createTimeString(5400000L));
    assertEquals("0 seconds", tum.createTimeString(0L));
  }
}
