/*
 * Gantt chart on a horizontal CategoryPlot with a DateAxis for values and a GanttRenderer. init
 * installs date interval label and tool tip generators plus complete and incomplete paints. Each
 * setter reads the renderer's old value, applies the new one and fires a property change, so
 * listeners see both values. createDefaultSourceData builds ten sample tasks in the DATASET_FORMAT
 * layout.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.ChartThemeProvider;

import java.awt.Paint;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.IntervalCategoryItemLabelGenerator;
import org.jfree.chart.labels.IntervalCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.GanttRenderer;

public class WGanttChart extends WAbstractBarChart {

  /**
   * Fields are added in the static block below. That block runs after this assignment because
   * static initializers execute in textual order. The field order (series, description, start,
   * end, percent) must match the Object[] records built in createDefaultSourceData.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);

  static {
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<description><S><D=" + Res.get().getString("chDescription") + ">");
    DATASET_FORMAT.addField("<startDate><D><D=" + Res.get().getString("chStartDate") + ">");
    DATASET_FORMAT.addField("<endDate><D><D=" + Res.get().getString("chEndDate") + ">");
    DATASET_FORMAT.addField("<percentComplete><F><D=" + Res.get().getString("chPercentComplete") + ">");
  }

  public static final String DESCRIPTION = "description";
  public static final String START_DATE = "startDate";
  public static final String END_DATE = "endDate";
  public static final String PERCENT_COMPLETE = "percentComplete";

  public static final String V_COMPLETE_PAINT = "completePaint";
  public static final String V_INCOMPLETE_PAINT = "incompletePaint";
  public static final String V_START_PERCENT = "startPercent";
  public static final String V_END_PERCENT = "endPercent";


  public WGanttChart(String name) {
    super(name, "ganttChart", WGanttChartContext.class, Cres.get().getString("wGanttChart"), "gb_component_chart_gantt", "ls_widgets_charts_gantt");
  }

  @Override
  public GanttRenderer getRenderer() {
    return (GanttRenderer) getPlot().getRenderer();
  }

  @Override
  protected DataTable createDefaultSourceData() {
    DataTable res = new DataTable(DATASET_FORMAT);

    // Fixed seed, so the durations and percentages repeat on every run, while the dates shift with
    // the current day.
    Random r = new Random(229512847L);

    Calendar cEndDate = Calendar.getInstance();
    // Each task starts where the calendar stands, ends 0 to 6 days later, and the next one starts
    // a day after that. For example, if nextInt returns 3, a task starting day 0 ends on day 3 and
    // the next starts on day 4. Tasks never overlap, and a task can have zero length.
    for (int i = 0; i < 10; i++) {
      Date startDate = cEndDate.getTime();
      cEndDate.add(Calendar.DATE, r.nextInt(7));
      // Percent complete is nextFloat, in the range [0, 1).
      res.addRecord(new Object[]{SERIES_I, Res.get().getString("chTask") + " " + i, startDate, cEndDate.getTime(), Float.valueOf(r.nextFloat())});
      cEndDate.add(Calendar.DATE, 1);
    }
    return res;
  }

  @Override
  protected Plot createPlot() {
    // Created with a null dataset, which setDataset supplies later. HORIZONTAL orientation lays
    // the categories out vertically and the dates horizontally.
    CategoryPlot plot = new CategoryPlot(null, defaultCategoryAxis(), new DateAxis(), new GanttRenderer());
    plot.setOrientation(PlotOrientation.HORIZONTAL);
    return plot;
  }

  @Override
  protected void init() {
    super.init();
    // In JFreeChart's interval generators, {3} and {4} are the interval start and end values,
    // formatted here with the default-locale date format. super.init() runs first, before these
    // renderer settings are applied.
    getRenderer().setBaseItemLabelGenerator(new IntervalCategoryItemLabelGenerator("{3} - {4}", DateFormat.getDateInstance()));
    getRenderer().setBaseToolTipGenerator(new IntervalCategoryToolTipGenerator("{3} - {4}", DateFormat.getDateInstance()));

    getRenderer().setCompletePaint(ChartThemeProvider.GREEN_PAINT);
    getRenderer().setIncompletePaint(ChartThemeProvider.RED_PAINT);
  }

  public Paint getCompletePaint() {
    return getRenderer().getCompletePaint();
  }

  /**
   * The old value is read before the renderer changes so that the event carries both the old and
   * the new paint.
   */
  public void setCompletePaint(Paint value) {
    Object o = getRenderer().getCompletePaint();
    getRenderer().setCompletePaint(value);
    firePropertyChange(V_COMPLETE_PAINT, o, value);
  }

  public double getEndPercent() {
    return getRenderer().getEndPercent();
  }

  public void setEndPercent(double value) {
    // The double is autoboxed so that it can be passed as the old value of the event. The
    // start-percent setter follows the same pattern.
    Object o = getRenderer().getEndPercent();
    getRenderer().setEndPercent(value);
    firePropertyChange(V_END_PERCENT, o, value);
  }

  public Paint getIncompletePaint() {
    return getRenderer().getIncompletePaint();
  }

  public void setIncompletePaint(Paint value) {
    Object o = getRenderer().getIncompletePaint();
    getRenderer().setIncompletePaint(value);
    firePropertyChange(V_INCOMPLETE_PAINT, o, value);
  }

  public double getStartPercent() {
    return getRenderer().getStartPercent();
  }

  public void setStartPercent(double value) {
    Object o = getRenderer().getStartPercent();
    getRenderer().setStartPercent(value);
    firePropertyChange(V_START_PERCENT, o, value);
  }

  /**
   * The cast throws ClassCastException if the renderer's base generator has been replaced by a
   * different generator type.
   */
  public IntervalCategoryItemLabelGenerator getIntervalItemLabelGenerator() {
    return (IntervalCategoryItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
  }

  public void setIntervalItemLabelGenerator(IntervalCategoryItemLabelGenerator value) {
    Object o = getRenderer().getBaseItemLabelGenerator();
    getRenderer().setBaseItemLabelGenerator(value);
    // Unlike the paint and percent setters, these two fire with literal property names rather than
    // V_ constants.
    firePropertyChange("intervalItemLabelGenerator", o, value);
  }

  public IntervalCategoryToolTipGenerator getIntervalToolTipGenerator() {
    return (IntervalCategoryToolTipGenerator) getRenderer().getBaseToolTipGenerator();
  }

  public void setIntervalToolTipGenerator(IntervalCategoryToolTipGenerator value) {
    Object o = getRenderer().getBaseToolTipGenerator();
    getRenderer().setBaseToolTipGenerator(value);
    firePropertyChange("intervalToolTipGenerator", o, value);
  }
}
