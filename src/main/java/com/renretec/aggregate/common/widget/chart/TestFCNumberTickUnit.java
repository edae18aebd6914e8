/*
 * Checks that FCNumberTickUnit converts a NumberTickUnit of size 6 with a "0.00" DecimalFormat and
 * 5 minor ticks to a table and back to an equal unit.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.chart.converters.FCNumberTickUnit;

import java.text.DecimalFormat;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.junit.Test;

public class TestFCNumberTickUnit
{

  @Test
  public void canConvertNumberTickUnitToTable(){
    FCNumberTickUnit context = new FCNumberTickUnit();
    NumberTickUnit value = new NumberTickUnit(6, new DecimalFormat("0.00"), 5);

    Object t = context.convertToTable(value);
    TickUnit convertedValue = context.convertToBean(t, null);
    // The result is typed as TickUnit, so it is cast to NumberTickUnit for the comparison.
    MatcherAssert.assertThat((NumberTickUnit)convertedValue, Is.is(value));
  }
}
