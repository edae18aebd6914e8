/*
 * Checks that FCBlockFrame turns a default LineBorder into a table and back into a BlockFrame
 * equal to it, using the border's equals.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.chart.converters.FCBlockFrame;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jfree.chart.block.BlockFrame;
import org.jfree.chart.block.LineBorder;
import org.junit.Test;

public class TestFCBlockFrame
{

  @Test
  public void canConvert()
  {
    FCBlockFrame context = new FCBlockFrame();
    BlockFrame e = new LineBorder();
    Object t = context.convertToTable(e);
    BlockFrame v = context.convertToBean(t, null);
    MatcherAssert.assertThat(v, Matchers.is(e));
  }
}
