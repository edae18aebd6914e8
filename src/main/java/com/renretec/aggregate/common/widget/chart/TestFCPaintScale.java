/*
 * Round-trip tests for FCPaintScale through the shared base class, covering a gray scale and a
 * lookup scale.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.chart.converters.FCPaintScale;

import java.awt.Color;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.PaintScale;
import org.junit.Test;

public class TestFCPaintScale extends AbstractTestFormatConverter
{

  @Override
  public FCPaintScale create()
  {
    return new FCPaintScale();
  }

  @Test
  public void convertsGrayPaintScale(){
    // Range 2 to 3 with alpha 10.
    PaintScale actual = new GrayPaintScale(2., 3., 10);

    MatcherAssert.assertThat((PaintScale)backAndForth(actual), Is.is(actual));
  }

  @Test
  public void convertsLookupPaintScale(){
    // Range 2 to 4 with orange as the default paint, plus one lookup entry mapping 3 to cyan, so
    // the entry list has to survive as well.
    LookupPaintScale actual = new LookupPaintScale(2., 4., Color.orange);
    actual.add(3., Color.cyan);

    MatcherAssert.assertThat((LookupPaintScale)backAndForth(actual), Is.is(actual));
  }
}
