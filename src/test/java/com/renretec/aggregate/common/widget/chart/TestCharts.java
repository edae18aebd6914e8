/*
 * Converts chart settings between JFreeChart objects and their table forms, and checks two chart
 * helpers. The converter cases build a JFreeChart object, turn it into a DataTable, and read the
 * first record, or go from the table back to an object and compare. The remaining cases exercise
 * the statistical chart's per-series flags and the stacked series synchronisation, checking the
 * resulting renderer flags and series points.
 */
package com.renretec.aggregate.common.widget.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.junit.Test;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.chart.category.WStatisticalChart;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCRange;
import com.renretec.aggregate.common.widget.chart.converters.FCXYItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZToolTipGenerator;
import com.renretec.aggregate.common.widget.chart.util.StackedXYSeries;

public class TestCharts
{
  @Test
  public void testStatisticalSeriesFlagsGoToLineRendererWhileBarsAreShown()
  {
    WStatisticalChart chart = new WStatisticalChart("stat1");
    // Bar mode is chosen and series 1 is preset to true, so the assertions show that the setters
    // still reach the line-and-shape renderer and what they do to series the map leaves out.
    chart.setRendererType(WStatisticalChart.BAR);
    chart.getLASRenderer().setSeriesLinesVisible(1, true);
    Map<Integer, Boolean> flags = new HashMap<Integer, Boolean>();
    flags.put(0, false);
    
    chart.setSeriesLinesVisible(flags);
    chart.setSeriesShapesVisible(flags);
    chart.setSeriesShapesFilled(flags);
    
    assertEquals(Boolean.FALSE, chart.getLASRenderer().getSeriesLinesVisible(0));
    // Series 1 had true before and now has no value, so setting the map replaces all earlier
    // per-series flags rather than merging into them.
    assertNull(chart.getLASRenderer().getSeriesLinesVisible(1));
    assertEquals(Boolean.FALSE, chart.getLASRenderer().getSeriesShapesVisible(0));
    assertFalse(chart.getLASRenderer().getSeriesShapesFilled(0));
  }
  
  @Test
  public void testDateBubbleLabelGeneratorIsStoredAsDates()
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    // The same date format is given for x, y and z; the converter's table is cast to DataTable and
    // its first record read.
    DataRecord rec = ((DataTable) new FCXYZItemLabelGenerator().convertToTable(new BubbleXYItemLabelGenerator("{1} {2} {3}", f, f, f), null)).rec();
    // The x format type is recorded as DATE_FORMATTER and the z pattern is kept as text, using
    // field names declared on the XY converter.
    assertEquals(FCXYItemLabelGenerator.DATE_FORMATTER, rec.getInt(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE).intValue());
    assertEquals("yyyy-MM-dd", rec.getString(FCXYZItemLabelGenerator.VF_Z_FORMAT));
  }
  
  @Test
  public void testDateXYZToolTipGeneratorIsStoredAsDates()
  {
    SimpleDateFormat f = new SimpleDateFormat("HH:mm");
    // Same check for the tool-tip generator, with an "HH:mm" pattern.
    DataRecord rec = ((DataTable) new FCXYZToolTipGenerator().convertToTable(new StandardXYZToolTipGenerator("{1} {2} {3}", f, f, f), null)).rec();
    assertEquals(FCXYItemLabelGenerator.DATE_FORMATTER, rec.getInt(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE).intValue());
    assertEquals("HH:mm", rec.getString(FCXYZItemLabelGenerator.VF_Z_FORMAT));
  }
  
  @Test
  public void testTextureAnchorAwayFromOriginSurvivesTable()
  {
    // The anchor starts at (10, 20) with size 30 by 40, away from the origin, so equality after
    // the round trip shows both position and size are stored.
    TexturePaint paint = new TexturePaint(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), new Rectangle2D.Float(10, 20, 30, 40));
    TexturePaint back = (TexturePaint) FCPaint.createPaint(FCPaint.createTable(paint));
    assertEquals(new Rectangle2D.Float(10, 20, 30, 40), back.getAnchorRect());
  }
  
  @Test
  public void testNewRangeRecordConvertsToRange()
  {
    // A range table created with one record gives Range(0, 1), so that record's values convert to
    // lower 0 and upper 1.
    assertEquals(new Range(0, 1), FCRange.toBean(new DataTable(FCRange.FORMAT, true)));
  }
  
  @Test
  public void testStackingAddsNoPointBeforeSeriesStart()
  {
    // Series a has points at x 10 and 20, series b at x 5 and 15.
    XYSeries series = new XYSeries("a");
    series.add(10, 4);
    series.add(20, 4);
    XYSeries other = new XYSeries("b");
    other.add(5, 1);
    other.add(15, 1);
    
    new StackedXYSeries(series).synchronizing(new StackedXYSeries(other));
    
    // After synchronizing, a has points at 10, 15 and 20: b's 15 was added, but b's 5 was not, as
    // it lies before a's first x.
    assertEquals(3, series.getItemCount());
    assertEquals(10.0, series.getX(0).doubleValue(), 0);
    // The added point at 15 has y 4, the same as both of its neighbours.
    assertEquals(4.0, series.getY(series.indexOf(15.0)).doubleValue(), 0);
  }
}
