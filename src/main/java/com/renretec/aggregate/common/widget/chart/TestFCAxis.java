/*
 * Round-trip tests for the axis converters: each test configures a JFreeChart axis, converts it to
 * a table and back, and asserts the result equals the original. FCValueAxis handles number,
 * symbol, date, logarithmic and period axes, so each cast checks that the concrete subclass is
 * rebuilt. FCCategoryAxis handles plain and extended category axes. The two private helpers set
 * the shared properties.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.chart.converters.FCCategoryAxis;
import com.renretec.aggregate.common.widget.chart.converters.FCValueAxis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ExtendedCategoryAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.PeriodAxis;
import org.jfree.chart.axis.PeriodAxisLabelInfo;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.time.Day;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Quarter;
import org.jfree.ui.RectangleInsets;
import org.junit.Test;

public class TestFCAxis
{

  @Test
  public void canConvertNumberAxis()
  {
    FCValueAxis context = new FCValueAxis();
    // The expected axis is a NumberAxis3D; the result is only cast to NumberAxis, and the equality
    // check compares it with the 3D original.
    NumberAxis expected = new NumberAxis3D("e");
    setUpValueAxis(expected);

    Object t = context.convertToTable(expected);
    NumberAxis value = (NumberAxis) context.convertToBean(t, null);

    MatcherAssert.assertThat(value, Is.is(expected));
  }

  @Test
  public void canConvertSymbolAxis()
  {
    FCValueAxis context = new FCValueAxis();
    // The symbol list includes an empty string between two words, so an empty entry has to survive
    // the conversion in its position.
    SymbolAxis expected = new SymbolAxis("e", new String[]{"some", "", "string"});
    setUpValueAxis(expected);
    expected.setGridBandAlternatePaint(Color.orange);
    expected.setGridBandPaint(Color.cyan);

    Object t = context.convertToTable(expected);
    SymbolAxis value = (SymbolAxis) context.convertToBean(t, null);

    MatcherAssert.assertThat(value, Is.is(expected));
  }

  @Test
  public void canConvertDateAxis()
  {
    FCValueAxis context = new FCValueAxis();
    DateAxis expected = new DateAxis("e");
    setUpValueAxis(expected);

    Object t = context.convertToTable(expected);
    DateAxis value = (DateAxis) context.convertToBean(t, null);

    MatcherAssert.assertThat(value, Is.is(expected));
  }

  @Test
  public void canConvertLogAxis()
  {
    FCValueAxis context = new FCValueAxis();
    LogarithmicAxis expected = new LogarithmicAxis("name");
    setUpValueAxis(expected);

    Object t = context.convertToTable(expected);
    LogarithmicAxis value = (LogarithmicAxis) context.convertToBean(t, null);

    MatcherAssert.assertThat(value, Is.is(expected));
  }

  @Test
  public void canConvertPeriodAxis()
  {
    FCValueAxis context = new FCValueAxis();
    // Two Day periods bound the axis, with the time zone and locale both built from "ja".
    PeriodAxis expected = new PeriodAxis("label", new Day(), new Day(), TimeZone.getTimeZone("ja"), new Locale("ja"));
    setUpValueAxis(expected);
    expected.setAutoRangeTimePeriodClass(Quarter.class);
    expected.setMajorTickTimePeriodClass(Day.class);
    expected.setMinorTickTimePeriodClass(Millisecond.class);
    // Every constructor argument is set: period class, date format, insets 1,3,4,5, a plain
    // 12-point sans-serif font, label paint, a false divider flag, a 2-wide divider stroke and a
    // divider paint.
    PeriodAxisLabelInfo labelInfo = new PeriodAxisLabelInfo(Minute.class, DateFormat.getInstance(), new RectangleInsets(1, 3, 4, 5), new Font(Font.SANS_SERIF, Font.PLAIN, 12), Color.orange, false, new BasicStroke(2f), Color.cyan);
    expected.setLabelInfo(new PeriodAxisLabelInfo[]{labelInfo});

    Object t = context.convertToTable(expected);
    PeriodAxis value = (PeriodAxis) context.convertToBean(t, null);

    MatcherAssert.assertThat(value, Is.is(expected));
  }

  @Test
  public void canConvertCategoryAxis(){
    FCCategoryAxis context = new FCCategoryAxis();
    CategoryAxis expected = new CategoryAxis("e");
    setupCategoryAxis(expected);

    Object t = context.convertToTable(expected);
    // No cast is needed here because FCCategoryAxis returns a CategoryAxis directly.
    CategoryAxis value = context.convertToBean(t, null);

    MatcherAssert.assertThat(value, Is.is(expected));
  }

  @Test
  public void canConvertExtendedCategoryAxis(){
    FCCategoryAxis context = new FCCategoryAxis();
    ExtendedCategoryAxis expected = new ExtendedCategoryAxis("e");
    setupCategoryAxis(expected);
    // The sublabel is keyed by "key", so the extended axis has to carry its sublabel map through
    // the conversion.
    expected.addSubLabel("key", "sublabel");

    Object t = context.convertToTable(expected);
    ExtendedCategoryAxis value = (ExtendedCategoryAxis) context.convertToBean(t, null);

    MatcherAssert.assertThat(value, Is.is(expected));
  }

  private void setUpValueAxis(ValueAxis expected)
  {
    // Applied to every value axis before conversion, so each test also checks these shared
    // ValueAxis properties.
    expected.setMinorTickMarkInsideLength(1);
    expected.setMinorTickMarkOutsideLength(2);
    expected.setAutoRangeMinimumSize(1.0);
    expected.setUpperMargin(1.0);
    expected.setLowerMargin(0.0);
  }

  private void setupCategoryAxis(CategoryAxis expected)
  {
    expected.setLowerMargin(0.0);
    expected.setUpperMargin(0.0);
    expected.setCategoryMargin(0.0);
    // A down-rotation of 0 radians gives label positions built through the CategoryLabelPositions
    // factory.
    expected.setCategoryLabelPositions(CategoryLabelPositions.createDownRotationLabelPositions(0));

    // These three per-category entries use distinct keys k1 to k3, so the font, paint and tooltip
    // maps each hold one entry to carry over.
    expected.setTickLabelFont("k1", new Font("Arial", Font.ITALIC, 14));
    expected.setTickLabelPaint("k2", Color.orange);
    expected.addCategoryLabelToolTip("k3", "tooltip");
  }

}
