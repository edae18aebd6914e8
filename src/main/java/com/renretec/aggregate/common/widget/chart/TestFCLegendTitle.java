/*
 * Round-trip test for FCLegendTitle, returned through its FCTitle type. A LegendTitle over a new
 * PiePlot gets eight properties set, and after conversion each is checked one by one instead of
 * comparing whole titles.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.chart.converters.FCLegendTitle;
import com.renretec.aggregate.common.widget.chart.converters.FCTitle;

import java.awt.Color;
import java.awt.Font;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.junit.Test;

public class TestFCLegendTitle extends AbstractTestFormatConverter
{

  @Override
  public FCTitle create()
  {
    return new FCLegendTitle();
  }

  @Test
  public void convertGracefully(){
    LegendTitle value = new LegendTitle(new PiePlot());
    // Deriving bold from the current item font keeps its family and size, so only the style
    // differs from what the title started with.
    Font font = value.getItemFont().deriveFont(Font.BOLD);
    // One insets object serves as both item label padding and graphic padding, and both assertions
    // compare against it.
    RectangleInsets padding = new RectangleInsets(1, 2, 3, 4);
    value.setBackgroundPaint(Color.BLACK);
    value.setItemFont(font);
    value.setItemLabelPadding(padding);
    value.setItemPaint(Color.BLACK);
    value.setLegendItemGraphicAnchor(RectangleAnchor.BOTTOM_RIGHT);
    value.setLegendItemGraphicEdge(RectangleEdge.RIGHT);
    value.setLegendItemGraphicLocation(RectangleAnchor.BOTTOM_RIGHT);
    value.setLegendItemGraphicPadding(padding);

    LegendTitle converted = (LegendTitle) backAndForth(value);

    // The paint getters return Paint, so they are cast to Color to match the expected Color
    // values.
    MatcherAssert.assertThat((Color)converted.getBackgroundPaint(), Is.is(Color.BLACK));
    MatcherAssert.assertThat(converted.getItemFont(),Is.is(font));
    MatcherAssert.assertThat(converted.getItemLabelPadding(), Is.is(padding));
    MatcherAssert.assertThat((Color) converted.getItemPaint(), Is.is(Color.BLACK));
    MatcherAssert.assertThat(converted.getLegendItemGraphicAnchor(), Is.is(RectangleAnchor.BOTTOM_RIGHT));
    MatcherAssert.assertThat(converted.getLegendItemGraphicEdge(), Is.is(RectangleEdge.RIGHT));
    MatcherAssert.assertThat(converted.getLegendItemGraphicLocation(), Is.is(RectangleAnchor.BOTTOM_RIGHT));
    MatcherAssert.assertThat(converted.getLegendItemGraphicPadding(),Is.is(padding));
  }
}
