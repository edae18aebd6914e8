/*
 * Adds trending settings to the child series of a mixed XY chart. Static blocks build shared table
 * formats and variable definitions. Among them is a clone of the XY renderer's source format that
 * gains a trending choice and bindings enabling the trending fields when source is 3 and the
 * axis-index fields otherwise. Each accepted child gets that source format plus the eight trending
 * definitions. The source-plot definition is read through a getter that offers the names of
 * sibling charts other than the child and other than trend charts, and returns the child's current
 * source plot ID.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

public class WMixedXYChartContext extends WAbstractMixedChartContext<WComponentContext, WMixedXYChart>
{
  /**
   * Group built from "default" and the localized trending label; every trending definition below
   * is placed in it.
   */
  public static final String GROUP_TRENDING = ContextUtils.createGroup(new String[]{"default", Res.get().getString("chTrending")});

  /**
   * Cloned from the XY renderer's source format; the static block below adds the trending choice
   * and bindings only to this clone.
   */
  public static final TableFormat VFT_SOURCE = WXYItemRendererContext.VFT_SOURCE.clone();

  static
  {
    // Each binding ties the enabled state of the field named before "$#enabled" to the expression
    // that follows.
    String sourceIsTrending = "{source} == 3";
    VFT_SOURCE.getField("source").addSelectionValue(WXYItemRendererChart.SOURCE_TRENDING, Cres.get().getString("wTrending"));
    VFT_SOURCE.addBinding("sourceDataPlotID$#enabled", sourceIsTrending);
    VFT_SOURCE.addBinding("trendingType$#enabled", sourceIsTrending);
    VFT_SOURCE.addBinding("period$#enabled", sourceIsTrending);
    VFT_SOURCE.addBinding("skipPeriod$#enabled", sourceIsTrending);
    VFT_SOURCE.addBinding("pointCount$#enabled", sourceIsTrending);
    VFT_SOURCE.addBinding("percentile$#enabled", sourceIsTrending);
    VFT_SOURCE.addBinding("seriesNames$#enabled", sourceIsTrending);

    String sourceIsNotTrending = "{source} != 3";
    VFT_SOURCE.addBinding("domainAxisIndex$#enabled", sourceIsNotTrending);
    VFT_SOURCE.addBinding("rangeAxisIndex$#enabled", sourceIsNotTrending);
  }

  /**
   * Assigned in the next static block. Static initializers run in textual order, so VFT_SOURCE is
   * already set up by then.
   */
  public static final TableFormat VFT_TRENDING_TYPE;
  public static final TableFormat VFT_PLOT_ID;
  public static final TableFormat VFT_POINT_COUNT;
  public static final TableFormat VFT_PERCENTILE;
  public static final TableFormat VFT_PERIOD;
  public static final TableFormat VFT_SKIP_PERIOD;
  public static final TableFormat VFT_FORECAST_FACTOR;
  public static final TableFormat VFT_SERIES_NAMES;

  /**
   * Not final, but assigned once in the static block and then shared by every child context.
   */
  public static VariableDefinition SOURCE_DATA_PLOT_ID_VD;
  public static VariableDefinition TRENDING_TYPE_VD;
  public static VariableDefinition POINT_COUNT_VD;
  public static VariableDefinition PERIOD_VD;
  public static VariableDefinition SKIP_PERIOD_VD;
  public static VariableDefinition FORECAST_FACTOR_VD;
  public static VariableDefinition PERCENTILE;
  public static VariableDefinition SERIES_NAMES_VD;

  static
  {
    VFT_TRENDING_TYPE = new TableFormat(1, 1,
        "<trendingType><I>");
    FieldFormat<Integer> ff = VFT_TRENDING_TYPE.getField(0);
    ff.addSelectionValue(WXYItemRendererChart.TRENDING_LINEAR, Res.get().getString("chLinear"));
    ff.addSelectionValue(WXYItemRendererChart.TRENDING_EXPONENTIAL, Res.get().getString("chExponential"));
    ff.addSelectionValue(WXYItemRendererChart.TRENDING_MOVING_AVERAGE, Res.get().getString("chMovingAverage"));
    ff.addSelectionValue(WXYItemRendererChart.TRENDING_PERCENTILE, Res.get().getString("chPercentile"));

    // Period and skipPeriod are enabled only when trendingType is 2, pointCount and forecastFactor
    // whenever it is not 2, and percentile only when it is 3.
    String isMovingAverage = "{trendingType} == 2";
    String isPercentile = "{trendingType} == 3";

    String isNotMovingAverage = "{trendingType} != 2";

    VFT_TRENDING_TYPE.addBinding("period$#enabled", isMovingAverage);
    VFT_TRENDING_TYPE.addBinding("skipPeriod$#enabled", isMovingAverage);
    VFT_TRENDING_TYPE.addBinding("pointCount$#enabled", isNotMovingAverage);
    VFT_TRENDING_TYPE.addBinding("forecastFactor$#enabled", isNotMovingAverage);
    VFT_TRENDING_TYPE.addBinding("percentile$#enabled", isPercentile);

    VFT_PLOT_ID = new TableFormat(1, 1,
        "<sourceDataPlotID><S>");

    // The upper bound is Integer.MAX_VALUE, so any non-negative int is accepted.
    VFT_POINT_COUNT = new TableFormat(1, 1,
        "<pointCount><I><V=<L=0 2147483647>>");

    // Limited to the range 0 to 100.
    VFT_PERCENTILE = new TableFormat(1, 1,
        "<percentile><F><A=95><V=<L=0 100>>");

    // Float.MIN_VALUE is the smallest positive float, so the period must be strictly above zero,
    // while skipPeriod and forecastFactor below accept zero.
    VFT_PERIOD = new TableFormat(1, 1,
        "<period><F><V=<L=" + Float.MIN_VALUE + " " + Float.MAX_VALUE + ">>");

    VFT_SKIP_PERIOD = new TableFormat(1, 1,
        "<skipPeriod><F><V=<L=0 " + Float.MAX_VALUE + ">>");

    VFT_FORECAST_FACTOR = new TableFormat(1, 1,
        "<forecastFactor><F><V=<L=0 " + Float.MAX_VALUE + ">>");

    // Series names are wrapped by createListFormat into a list of single string fields; the
    // matching definition's value class is set to String below.
    VFT_SERIES_NAMES = createListFormat(new TableFormat(1, 1,
        "<seriesNames><S><D=" + Cres.get().getString("name") + ">"));

    // Plot IDs get no fixed choices here; SourcePlotGetter adds them on each read. Point count
    // offers the presets 0, 2, 3, 5, 10 and 100, and 0 carries the "same as series" label.
    VFT_PLOT_ID.getField("sourceDataPlotID").setExtendableSelectionValues(true);
    VFT_POINT_COUNT.getField("pointCount").setExtendableSelectionValues(true)
        .addSelectionValue(0, Res.get().getString("chZeroSameAsSeries"))
        .addSelectionValue(2, "2")
        .addSelectionValue(3, "3")
        .addSelectionValue(5, "5")
        .addSelectionValue(10, "10")
        .addSelectionValue(100, "100");

    SOURCE_DATA_PLOT_ID_VD = new VariableDefinition("sourceDataPlotID", VFT_PLOT_ID, true, true, Res.get().getString("chSourceDataChartID"), GROUP_TRENDING);
    TRENDING_TYPE_VD = new VariableDefinition("trendingType", VFT_TRENDING_TYPE, true, true, Res.get().getString("chTrendingType"), GROUP_TRENDING);
    POINT_COUNT_VD = new VariableDefinition("pointCount", VFT_POINT_COUNT, true, true, Res.get().getString("chPointCount"), GROUP_TRENDING);
    PERIOD_VD = new VariableDefinition("period", VFT_PERIOD, true, true, Res.get().getString("chPeriod"), GROUP_TRENDING);
    SKIP_PERIOD_VD = new VariableDefinition("skipPeriod", VFT_SKIP_PERIOD, true, true, Res.get().getString("chSkipPeriod"), GROUP_TRENDING);
    FORECAST_FACTOR_VD = new VariableDefinition("forecastFactor", VFT_FORECAST_FACTOR, true, true, Res.get().getString("chForecastFactor"), GROUP_TRENDING);
    PERCENTILE = new VariableDefinition("percentile", VFT_PERCENTILE, true, true, Res.get().getString("chPercentile"), GROUP_TRENDING);
    SERIES_NAMES_VD = new VariableDefinition("seriesNames", VFT_SERIES_NAMES, true, true, Res.get().getString("chSeriesNames"), GROUP_TRENDING);
    SERIES_NAMES_VD.setValueClass(String.class);

    // Only the plot-ID definition has a custom getter, so its choices always reflect the current
    // siblings.
    SOURCE_DATA_PLOT_ID_VD.setGetter(new SourcePlotGetter());
  }

  public WMixedXYChartContext(WMixedXYChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void addSharedProperties()
  {
    super.addSharedProperties();

    WXYItemRendererContext.addPlotProperties(this);
    setCrosshairAccessors();
  }

  @Override
  public void editAcceptedChildVariables(WComponentContext child)
  {
    super.editAcceptedChildVariables(child);

    // The source definition may be absent; the trending definitions are still added.
    VariableDefinition sourceVD = child.getVariableDefinition("source");

    if (sourceVD != null)
      sourceVD.setFormat(VFT_SOURCE);

    // The same static instances are added to every child, so a change to one definition affects
    // all children.
    child.addVariableDefinition(SOURCE_DATA_PLOT_ID_VD);
    child.addVariableDefinition(TRENDING_TYPE_VD);
    child.addVariableDefinition(POINT_COUNT_VD);
    child.addVariableDefinition(PERIOD_VD);
    child.addVariableDefinition(FORECAST_FACTOR_VD);
    child.addVariableDefinition(SKIP_PERIOD_VD);
    child.addVariableDefinition(PERCENTILE);
    child.addVariableDefinition(SERIES_NAMES_VD);
  }

  private static class SourcePlotGetter implements VariableGetter
  {
    @Override
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
        throws ContextException
    {
      // A fresh clone per read keeps sibling names from piling up in the static VFT_PLOT_ID across
      // calls.
      TableFormat formatWithSelectionValues = VFT_PLOT_ID.clone();
      WComponentContext componentContext = (WComponentContext) con;
      // Both the owner component and every sibling are cast to WXYItemRendererChart; any other
      // child type throws ClassCastException.
      WXYItemRendererChart xyChart = (WXYItemRendererChart) componentContext.getComponent();

      for (WComponent c : componentContext.getParentContainer().getChildren())
      {
        // Example: with siblings A, B (a trend) and C, reading for A offers only C.
        boolean notMyself = c != xyChart;
        boolean notTrendingChart = !((WXYItemRendererChart) c).isTrend();

        if (notMyself && notTrendingChart)
        {
          String siblingName = c.getName();
          formatWithSelectionValues.getField("sourceDataPlotID").addSelectionValue(siblingName, siblingName);
        }
      }

      // Returns a one-record table holding the child's stored plot ID, with the freshly built
      // selection values attached to its format.
      return new DataRecord(formatWithSelectionValues, new Object[]{xyChart.getSourceDataPlotID()}).wrap();
    }
  }
}
