/*
 * Round-trip test for FCLegendItem built on the shared base class, comparing one fully set
 * LegendItem with its converted copy.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCLegendItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.jfree.chart.LegendItem;
import org.junit.Test;

public class TestFCLegendItem extends AbstractTestFormatConverter
{

  @Override
  public FCLegendItem create()
  {
    // The ChartConverters instance is discarded, so it is built only for what its constructor does
    // before the converter exists.
    new ChartConverters();
    return new FCLegendItem();
  }

  @Test
  public void converts(){
    LegendItem expected = new LegendItem("1", null, "toolTip", "url", new Ellipse2D.Float(-1, -1, 1, 1), Color.orange, new BasicStroke(4f), Color.orange);
    MatcherAssert.assertThat((LegendItem) backAndForth(expected), Is.is(expected));
  }
}
