/*
 * Describes and runs XY item-renderer charts. Static table formats define each editable plot,
 * axis, gridline, crosshair, renderer and data-source property, and static helpers register them
 * as property definitions on a chart context. Static initializers fill in selection values and
 * enabling bindings, so choosing a data source or time-range mode enables only the editors that
 * apply. At run time the context puts a dataset into the component's XY plot. It flattens event or
 * variable series back into series/time/value rows and turns a click on a plotted item into an
 * item-click event carrying dataset, series and item indexes.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.widget.chart.EventSeries;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCLegendItem;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCPoint;
import com.renretec.aggregate.common.widget.chart.converters.FCRectangleInsets;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.chart.converters.FCXYItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCXYSeriesLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCXYToolTipGenerator;
import com.renretec.aggregate.common.widget.chart.properties.MarkerProperties;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.properties.XYAnnotationProperties;
import com.renretec.aggregate.common.widget.chart.util.XYPlotAdapter;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Paint;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;

public abstract class WXYItemRendererContext extends WRendererChartContext<WComponentContext, WXYItemRendererChart>
{
  /**
   * Name of the item-click event; createVariableDefinitions registers it with EFT_XY_ITEM_CLICK as
   * its format, and createChartEvent fires it.
   */
  public static final String E_XY_ITEM_CLICK = "xyItemClick";
  
  /**
   * Field names in the click event record, filled from the clicked entity's series index and item
   * index.
   */
  public static final String EF_SERIES = "series";
  public static final String EF_ITEM = "item";
  
  /**
   * List of axis-and-location records, shared by both domainAxisProperties and
   * rangeAxisProperties.
   */
  public static final TableFormat VFT_AXIS_AND_LOCATION_PROPERTIES = WAbstractContext.createListFormat(ValueAxisAndLocationProperties.FORMAT);
  
  /**
   * Map from quadrant number to a paint for that quadrant of the plot, built in the block below.
   */
  public static final TableFormat VFT_QUADRANTS_PAINT;
  static
  {
    // The quadrant key is an integer with four labelled values: 0 negative domain/positive range,
    // 1 positive/positive, 2 negative/negative, 3 positive/negative.
    FieldFormat<Integer> quadrantsKeyFormat = FieldFormat
        .create("<quadrant><I><D=" + Res.get().getString("chQuadrant") + ">");
    quadrantsKeyFormat.addSelectionValue(0, Res.get().getString("chNegativeDomainPositiveRange"));
    quadrantsKeyFormat.addSelectionValue(1, Res.get().getString("chPositiveDomainPositiveRange"));
    quadrantsKeyFormat.addSelectionValue(2, Res.get().getString("chNegativeDomainNegativeRange"));
    quadrantsKeyFormat.addSelectionValue(3, Res.get().getString("chPositiveDomainNegativeRange"));
    // Read-only key, so each row stays tied to its quadrant and only the paint column is edited.
    quadrantsKeyFormat.setReadonly(true);
    
    VFT_QUADRANTS_PAINT = WAbstractContext.createMapFormat(quadrantsKeyFormat, DataTableConversion.createTableField("quadrantsPaint",
        Res.get().getString("chPaint"), FCPaint.FORMAT));
    // Nullable paint lets a quadrant be left unfilled.
    VFT_QUADRANTS_PAINT.getField("quadrantsPaint").setNullable(true);
    // Minimum and maximum of four fix the table at exactly one row per quadrant.
    VFT_QUADRANTS_PAINT.setMinRecords(4);
    VFT_QUADRANTS_PAINT.setMaxRecords(4);
  }
  
  /**
   * Each of these formats is bounded to a single record by its 1, 1 arguments, with one field
   * named after the plot property it edits.
   */
  public static final TableFormat VFT_DOMAIN_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<domainGridlinesVisible><B>");
  public static final TableFormat VFT_RANGE_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<rangeGridlinesVisible><B>");
  public static final TableFormat VFT_DOMAIN_MINOR_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<domainMinorGridlinesVisible><B>");
  public static final TableFormat VFT_RANGE_MINOR_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<rangeMinorGridlinesVisible><B>");
  public static final TableFormat VFT_DOMAIN_ZERO_BASELINE_VISIBLE = new TableFormat(1, 1, "<domainZeroBaselineVisible><B>");
  public static final TableFormat VFT_RANGE_ZERO_BASELINE_VISIBLE = new TableFormat(1, 1, "<rangeZeroBaselineVisible><B>");
  public static final TableFormat VFT_DOMAIN_CROSSHAIR_VISIBLE = new TableFormat(1, 1, "<domainCrosshairVisible><B>");
  public static final TableFormat VFT_DOMAIN_CROSSHAIR_VALUE = new TableFormat(1, 1, "<domainCrosshairValue><F>");
  public static final TableFormat VFT_DOMAIN_CROSSHAIR_LOCKED_ON_DATA = new TableFormat(1, 1, "<domainCrosshairLockedOnData><B>");
  public static final TableFormat VFT_RANGE_CROSSHAIR_VISIBLE = new TableFormat(1, 1, "<rangeCrosshairVisible><B>");
  public static final TableFormat VFT_RANGE_CROSSHAIR_VALUE = new TableFormat(1, 1, "<rangeCrosshairValue><F>");
  public static final TableFormat VFT_RANGE_CROSSHAIR_LOCKED_ON_DATA = new TableFormat(1, 1, "<rangeCrosshairLockedOnData><B>");
  /**
   * Rendering order and orientation take their field formats from ChartConverters rather than from
   * a format string.
   */
  public static final TableFormat VFT_SERIES_RENDERING_ORDER = new TableFormat(1, 1,
      ChartConverters.FC_SERIES_RENDERING_ORDER.createFieldFormat("seriesRenderingOrder"));
  public static final TableFormat VFT_DOMAIN_PANNABLE = new TableFormat(1, 1, "<domainPannable><B>");
  public static final TableFormat VFT_RANGE_PANNABLE = new TableFormat(1, 1, "<rangePannable><B>");
  public static final TableFormat VFT_ORIENTATION = new TableFormat(1, 1,
      ChartConverters.FC_PLOT_ORIENTATION.createFieldFormat("orientation"));
  
  /**
   * One marker list format, used for both domainMarkers and rangeMarkers.
   */
  public static final TableFormat VFT_MARKERS = WAbstractContext.createListFormat(MarkerProperties.FORMAT);
  
  public static final TableFormat VFT_FIXED_LEGEND_ITEMS = WAbstractContext.createListFormat(FCLegendItem.FORMAT);
  
  /**
   * Keyed by series index, so each series can carry its own item label generator or leave the
   * entry null.
   */
  public static final TableFormat VFT_SERIES_ITEM_LABEL_GENERATOR_MAP = WAbstractContext.createMapFormat(INDEX_FORMAT, DataTableConversion
      .createTableField("seriesItemLabelGenerators", Res.get().getString("chSeriesItemLabelGenerator"), FCXYItemLabelGenerator.FORMAT_NULLABLE));
  
  public static final TableFormat VFT_TOOLTIP_GENERATOR_MAP = WAbstractContext.createMapFormat(INDEX_FORMAT, DataTableConversion
      .createTableField("seriesToolTipGenerators", Res.get().getString("chSeriesItemToolTipGenerator"), FCXYToolTipGenerator.FORMAT_NULLABLE));
  
  /**
   * Plot annotations use FORMAT, while renderer annotations use the FORMAT_WITH_LAYER variant.
   */
  public static final TableFormat VFT_ANNOTATIONS = WAbstractContext.createListFormat(XYAnnotationProperties.FORMAT);
  public static final TableFormat VFT_RENDERER_ANNOTATIONS = WAbstractContext.createListFormat(XYAnnotationProperties.FORMAT_WITH_LAYER);
  
  public static final TableFormat VFT_AUTO_SORT = new TableFormat(1, 1, "<autoSort><B><A=1>");
  public static final TableFormat VFT_ALLOW_DUPLICATE_X_VALUES = new TableFormat(1, 1, "<allowDuplicateXValues><B><A=1>");
  /**
   * Created without fields; the static block below adds a field with selection values to each,
   * since those maps must be built first.
   */
  public static final TableFormat VFT_SOURCE = new TableFormat(1, 1);
  public static final TableFormat VFT_TIME_UNIT = new TableFormat(1, 1);
  /**
   * The default expression evaluates to 86,400,000, the number of milliseconds in one day; the
   * field uses the period editor.
   */
  public static final TableFormat VFT_TIME_RANGE = new TableFormat(1, 1,
      "<timeRange><L><A=" + 1000 * 60 * 60 * 24 + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 8) + ">");
  
  public static final TableFormat VFT_ENABLE_TIME_RANGE = new TableFormat(1, 1);
  
  /**
   * Bindings in the static block below replace a null start with now() and a null end with now()
   * plus one hour.
   */
  public static final TableFormat VFT_START_DATE = new TableFormat(1, 1, "<startDate><D><F=N>");
  public static final TableFormat VFT_END_DATE = new TableFormat(1, 1, "<endDate><D><F=N>");
  
  public static final TableFormat VFT_INCLUDE_HISTORY = new TableFormat(1, 1, "<includeHistory><B><A=1>");
  public static final TableFormat VFT_INCLUDE_REALTIME = new TableFormat(1, 1, "<includeRealtime><B><A=1>");
  
  /**
   * Cloned, so adding the click fields below leaves the shared EFT_CHART_EVENT unchanged.
   */
  public static final TableFormat EFT_XY_ITEM_CLICK = EFT_CHART_EVENT.clone();
  
  /**
   * Runs after the fields above are initialized, because Java runs static initializers in textual
   * order.
   */
  static
  {  
    // The source field offers three keyed choices: event data, variable data and custom data.
    FieldFormat sourceF = FieldFormat.create("<source><I>");
    Map<Integer, String> sourceSV = new HashMap<Integer, String>();
    sourceSV.put(WXYItemRendererChart.SOURCE_EVENT, Cres.get().getString("event"));
    sourceSV.put(WXYItemRendererChart.SOURCE_VARIABLE, Cres.get().getString("variable"));
    sourceSV.put(WXYItemRendererChart.SOURCE_CUSTOM, Cres.get().getString("wCustomData"));
    sourceF.setSelectionValues(sourceSV);
    
    VFT_SOURCE.addField(sourceF);
    
    // The bindings compare the stored key with the literals 0, 1 and 2. They only track the
    // selection when the SOURCE_ constants used as keys above hold those values.
    String sourceIsCustomData = "{source} == 2";
    String sourceIsEvent = "{source} == 0";
    String sourceIsVariable = "{source} == 1";
    String sourceIsVariableOrEvent = "({source} == 0) || ({source} == 1)";    
    
    // Each binding enables the named property's editor only while its condition holds. For
    // example, with source 1, variableSeries and all time settings are enabled, while eventSeries,
    // sourceData and chartBindings are disabled. The target names must match the property names
    // registered in addDataSourceProperties.
    VFT_SOURCE.addBinding("eventSeries$#enabled", sourceIsEvent);
    VFT_SOURCE.addBinding("variableSeries$#enabled", sourceIsVariable);
    VFT_SOURCE.addBinding("timeUnit$#enabled", sourceIsVariableOrEvent);
    VFT_SOURCE.addBinding("includeHistory$#enabled", sourceIsVariableOrEvent);
    VFT_SOURCE.addBinding("includeRealtime$#enabled", sourceIsVariableOrEvent);
    VFT_SOURCE.addBinding("enableTimeRange$#enabled", sourceIsVariableOrEvent);
    VFT_SOURCE.addBinding("timeRange$#enabled", sourceIsVariableOrEvent);
    VFT_SOURCE.addBinding("sourceData$#enabled", sourceIsCustomData);
    VFT_SOURCE.addBinding("chartBindings$#enabled", sourceIsCustomData);
    
    // The choice 1 enables the relative timeRange, and 2 enables the explicit start and end dates.
    // timeRange is also bound by VFT_SOURCE, so it has two enabling bindings.
    VFT_ENABLE_TIME_RANGE.addField(FieldFormat.create("<enableTimeRange><I>").setSelectionValues(timeRangeSelectionValues()));
    
    VFT_ENABLE_TIME_RANGE.addBinding("timeRange$#enabled", "{enableTimeRange} == 1");
    VFT_ENABLE_TIME_RANGE.addBinding("startDate$#enabled", "{enableTimeRange} == 2");
    VFT_ENABLE_TIME_RANGE.addBinding("endDate$#enabled", "{enableTimeRange} == 2");
    
    // With an explicit date range (2), the realtime option is disabled; with any other choice, it
    // is enabled.
    VFT_ENABLE_TIME_RANGE.addBinding("includeRealtime$#enabled", "{enableTimeRange} != 2");
    
    // These bindings target the field they read, so a null date is replaced by its default, and a
    // set date is kept.
    VFT_START_DATE.addBinding("startDate", "{startDate} == null ? now() : {startDate}");
    VFT_END_DATE.addBinding("endDate", "{endDate} == null ? dateAdd(now(), 1, 'h') : {endDate}");
    
    // The time unit selection covers each TimeHelper unit from year down to millisecond.
    FieldFormat unitF = FieldFormat.create("<timeUnit><I><A=2>");
    HashMap<Integer, String> unitSV = new HashMap<Integer, String>();
    unitSV.put(TimeHelper.YEAR, Cres.get().getString("tuYear"));
    unitSV.put(TimeHelper.QUARTER, Cres.get().getString("tuQuarter"));
    unitSV.put(TimeHelper.MONTH, Cres.get().getString("tuMonth"));
    unitSV.put(TimeHelper.WEEK, Cres.get().getString("tuWeek"));
    unitSV.put(TimeHelper.DAY, Cres.get().getString("tuDay"));
    unitSV.put(TimeHelper.HOUR, Cres.get().getString("tuHour"));
    unitSV.put(TimeHelper.MINUTE, Cres.get().getString("tuMinute"));
    unitSV.put(TimeHelper.SECOND, Cres.get().getString("tuSecond"));
    unitSV.put(TimeHelper.MILLISECOND, Cres.get().getString("tuMillisecond"));
    unitF.setSelectionValues(unitSV);
    VFT_TIME_UNIT.addField(unitF);
    
    // Three integer fields appended to the cloned event format; createChartEvent fills them when
    // an XY item is clicked.
    EFT_XY_ITEM_CLICK.addField('I', "datasetIndex", Res.get().getString("chDataSetIndex"));
    EFT_XY_ITEM_CLICK.addField('I', EF_SERIES, Res.get().getString("chSeries"));
    EFT_XY_ITEM_CLICK.addField('I', EF_ITEM, Res.get().getString("chItem"));
    
  }
  
  /**
   * Builds the key-to-label map for enableTimeRange, with boxed Integer keys from the three
   * TIME_RANGE_ constants.
   */
  private static Map<Object, String> timeRangeSelectionValues()
  {
    HashMap<Object, String> result = new HashMap<>();
    
    result.put(Integer.valueOf(WXYItemRendererChart.TIME_RANGE_FULL_HISTORY), Res.get().getString("chFullHistory"));
    result.put(Integer.valueOf(WXYItemRendererChart.TIME_RANGE_LAST_VALUES), Res.get().getString("chLastValues"));
    result.put(Integer.valueOf(WXYItemRendererChart.TIME_RANGE_DATE_RANGE), Res.get().getString("chDateRange"));
    
    return result;
  }
  
  /**
   * Row format produced by getSourceData for event and variable sources: series key, time and
   * float value.
   */
  public static final TableFormat CHART_TIME_DATA_FORMAT = new TableFormat(true);
  
  static
  {
    // Fields are added in the same order as the Object[] built in getSourceData, which fills the
    // row by position.
    CHART_TIME_DATA_FORMAT.addField(WBaseChart.SERIES_FORMAT);
    CHART_TIME_DATA_FORMAT.addField("<time><D><D=" + Cres.get().getString("time") + ">");
    CHART_TIME_DATA_FORMAT.addField("<value><F><D=" + Cres.get().getString("value") + ">");
  }
  
  /**
   * Registers every plot-level property on the given context, then the axis, crosshair and
   * gridline groups. Static so any chart context can use it; the instance addPlotProperties
   * delegates here. Table-valued properties pass the class their rows convert to, and simple
   * properties pass null.
   */
  public static void addPlotProperties(WAbstractContext chartContext)
  {
    addPlotPD(chartContext, "orientation", Res.get().getString("chOrientation"), VFT_ORIENTATION, null);
    addPlotPD(chartContext, "axisOffset", Res.get().getString("chAxesOffset"), FCRectangleInsets.FORMAT, null)
        .setHelpId("ls_widgets_charts_rectangle_insets");
    addPlotPD(chartContext, "quadrantOrigin", Res.get().getString("chQuadrantOrigin"), FCPoint.FORMAT, null);
    addPlotPD(chartContext, "quadrantsPaint", Res.get().getString("chQuadrantsPaint"), VFT_QUADRANTS_PAINT, Paint.class)
        .setHelpId("ls_widgets_paint");
    addPlotPD(chartContext, "domainMarkers", Res.get().getString("chDomainMarkers"), VFT_MARKERS, MarkerProperties.class)
        .setHelpId("ls_widgets_charts_marker");
    addPlotPD(chartContext, "rangeMarkers", Res.get().getString("chRangeMarkers"), VFT_MARKERS, MarkerProperties.class)
        .setHelpId("ls_widgets_charts_marker");
    addPlotPD(chartContext, "annotations", Res.get().getString("chAnnotations"), VFT_ANNOTATIONS, XYAnnotationProperties.class);
    addPlotPD(chartContext, "domainTickBandPaint", Res.get().getString("chDomainTickBandPaint"), FCPaint.FORMAT_NULLABLE, null)
        .setHelpId("ls_widgets_paint");
    addPlotPD(chartContext, "rangeTickBandPaint", Res.get().getString("chRangeTickBandPaint"), FCPaint.FORMAT_NULLABLE, null)
        .setHelpId("ls_widgets_paint");
    addPlotPD(chartContext, "fixedLegendItems", Res.get().getString("chFixedLegendItems"), VFT_FIXED_LEGEND_ITEMS, LegendItem.class)
        .setHelpId("ls_widgets_charts_legend_item");
    addPlotPD(chartContext, "domainPannable", Res.get().getString("chDomainPannable"), VFT_DOMAIN_PANNABLE, null);
    addPlotPD(chartContext, "rangePannable", Res.get().getString("chRangePannable"), VFT_RANGE_PANNABLE, null);
    addAxisLineProperties(chartContext);
    addCrosshairProperties(chartContext);
    addGridlineProperties(chartContext);
  }
  
  /**
   * Adds visible, stroke and paint for each of domain/range crossed with major/minor gridlines,
   * twelve definitions in all.
   */
  public static void addGridlineProperties(WAbstractContext chartContext)
  {
    addGridlinesPD(chartContext, "domainGridlinesVisible", Res.get().getString("chDomainGridlinesVisible"), VFT_DOMAIN_GRIDLINES_VISIBLE);
    addGridlinesPD(chartContext, "domainGridlineStroke", Res.get().getString("chDomainGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addGridlinesPD(chartContext, "domainGridlinePaint", Res.get().getString("chDomainGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");

    addGridlinesPD(chartContext, "rangeGridlinesVisible", Res.get().getString("chRangeGridlinesVisible"), VFT_RANGE_GRIDLINES_VISIBLE);
    addGridlinesPD(chartContext, "rangeGridlineStroke", Res.get().getString("chRangeGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addGridlinesPD(chartContext, "rangeGridlinePaint", Res.get().getString("chRangeGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");

    addGridlinesPD(chartContext, "domainMinorGridlinesVisible", Res.get().getString("chDomainMinorGridlinesVisible"),
        VFT_DOMAIN_MINOR_GRIDLINES_VISIBLE);
    addGridlinesPD(chartContext, "domainMinorGridlineStroke", Res.get().getString("chDomainMinorGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addGridlinesPD(chartContext, "domainMinorGridlinePaint", Res.get().getString("chDomainMinorGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    
    addGridlinesPD(chartContext, "rangeMinorGridlinesVisible", Res.get().getString("chRangeMinorGridlinesVisible"),
        VFT_RANGE_MINOR_GRIDLINES_VISIBLE);
    addGridlinesPD(chartContext, "rangeMinorGridlineStroke", Res.get().getString("chRangeMinorGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addGridlinesPD(chartContext, "rangeMinorGridlinePaint", Res.get().getString("chRangeMinorGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
  }
  
  /**
   * Adds axis property lists, zero-baseline visibility, stroke and paint for both axes, and fixed
   * axis space for both.
   */
  public static void addAxisLineProperties(WAbstractContext chartContext)
  {
    addAxesPD(chartContext, "domainAxisProperties", Res.get().getString("chDomainAxesProperties"), VFT_AXIS_AND_LOCATION_PROPERTIES,
        ValueAxisAndLocationProperties.class).setHelpId("ls_widgets_charts_value_axis");
    addAxesPD(chartContext, "rangeAxisProperties", Res.get().getString("chRangeAxesProperties"), VFT_AXIS_AND_LOCATION_PROPERTIES,
        ValueAxisAndLocationProperties.class).setHelpId("ls_widgets_charts_value_axis");
    
    addAxesPD(chartContext, "domainZeroBaselineVisible", Res.get().getString("chDomainZeroBaselineVisible"), VFT_DOMAIN_ZERO_BASELINE_VISIBLE, null);
    addAxesPD(chartContext, "domainZeroBaselineStroke", Res.get().getString("chDomainZeroBaselineStroke"), FCStroke.FORMAT, null).setHelpId("ls_widgets_stroke");
    addAxesPD(chartContext, "domainZeroBaselinePaint", Res.get().getString("chDomainZeroBaselinePaint"), FCPaint.FORMAT, null).setHelpId("ls_widgets_paint");
    
    addAxesPD(chartContext, "rangeZeroBaselineVisible", Res.get().getString("chRangeZeroBaselineVisible"), VFT_RANGE_ZERO_BASELINE_VISIBLE, null);
    addAxesPD(chartContext, "rangeZeroBaselineStroke", Res.get().getString("chRangeZeroBaselineStroke"), FCStroke.FORMAT, null).setHelpId("ls_widgets_stroke");
    addAxesPD(chartContext, "rangeZeroBaselinePaint", Res.get().getString("chRangeZeroBaselinePaint"), FCPaint.FORMAT, null).setHelpId("ls_widgets_paint");
    
    addAxesPD(chartContext, "fixedDomainAxisSpace", Res.get().getString("chFixedDomainAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
    addAxesPD(chartContext, "fixedRangeAxisSpace", Res.get().getString("chFixedRangeAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
  }
  
  /**
   * Adds visibility, value, stroke, paint and lock-on-data for the domain crosshair and then for
   * the range crosshair.
   */
  public static void addCrosshairProperties(WAbstractContext chartContext)
  {
    addCrosshairPD(chartContext, "domainCrosshairVisible", Res.get().getString("chDomainCrosshairVisible"), VFT_DOMAIN_CROSSHAIR_VISIBLE);
    addCrosshairPD(chartContext, "domainCrosshairValue", Res.get().getString("chDomainCrosshairValue"), VFT_DOMAIN_CROSSHAIR_VALUE);
    addCrosshairPD(chartContext, "domainCrosshairStroke", Res.get().getString("chDomainCrosshairStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addCrosshairPD(chartContext, "domainCrosshairPaint", Res.get().getString("chDomainCrosshairPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addCrosshairPD(chartContext, "domainCrosshairLockedOnData", Res.get().getString("chDomainCrosshairLockedOnData"),
        VFT_DOMAIN_CROSSHAIR_LOCKED_ON_DATA);
    
    addCrosshairPD(chartContext, "rangeCrosshairVisible", Res.get().getString("chRangeCrosshairVisible"), VFT_RANGE_CROSSHAIR_VISIBLE);
    addCrosshairPD(chartContext, "rangeCrosshairValue", Res.get().getString("chRangeCrosshairValue"), VFT_RANGE_CROSSHAIR_VALUE);
    addCrosshairPD(chartContext, "rangeCrosshairStroke", Res.get().getString("chRangeCrosshairStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addCrosshairPD(chartContext, "rangeCrosshairPaint", Res.get().getString("chRangeCrosshairPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addCrosshairPD(chartContext, "rangeCrosshairLockedOnData", Res.get().getString("chRangeCrosshairLockedOnData"),
        VFT_RANGE_CROSSHAIR_LOCKED_ON_DATA);
  }
  
  /**
   * Takes an instance because addDataPD is not static. The property names here are the targets of
   * the enabling bindings in the static initializer, so renaming one also means changing its
   * binding string.
   */
  public static void addDataSourceProperties(WXYItemRendererContext context)
  {
    context.addDataPD("source", Cres.get().getString("wDataSourceType"), VFT_SOURCE);
    context.addDataPD("eventSeries", Cres.get().getString("wEventData"), WAbstractContext.createListFormat(EventSeries.FORMAT),
        EventSeries.class);
    context.addDataPD("variableSeries", Cres.get().getString("wVariableData"), WAbstractContext.createListFormat(VariableSeries.FORMAT),
        VariableSeries.class);
    context.addDataPD("includeRealtime", Cres.get().getString("wIncludeRealtime"), VFT_INCLUDE_REALTIME);
    context.addDataPD("includeHistory", Cres.get().getString("wIncludeHistory"), VFT_INCLUDE_HISTORY);
    context.addDataPD("enableTimeRange", Cres.get().getString("wLimitTimeRange"), VFT_ENABLE_TIME_RANGE);
    context.addDataPD("timeRange", Cres.get().getString("wTimeRange"), VFT_TIME_RANGE);
    context.addDataPD("startDate", Res.get().getString("chStartDate"), VFT_START_DATE);
    context.addDataPD("endDate", Res.get().getString("chEndDate"), VFT_END_DATE);
    context.addDataPD("timeUnit", Cres.get().getString("wTimeUnit"), VFT_TIME_UNIT);
  }
  
  public WXYItemRendererContext(WXYItemRendererChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  /**
   * The parent's definitions are created first, then the item-click event is added on top of them.
   */
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    addEventDefinition(new EventDefinition(E_XY_ITEM_CLICK, EFT_XY_ITEM_CLICK, Res.get().getString("chXYItemClick")));
  }
  
  /**
   * Casts to XYDataset, so passing any other dataset type throws ClassCastException.
   */
  @Override
  public void setDataset(Dataset dataset)
  {
    getComponent().getPlot().setDataset((XYDataset) dataset);
  }
  
  /**
   * After the parent's series properties, adds per-series item label and tooltip generator maps
   * keyed by series index.
   */
  @Override
  public void addSeriesProperties()
  {
    super.addSeriesProperties();
    
    addSeriesPD("seriesItemLabelGenerators", Res.get().getString("chSeriesItemLabelGenerators"), VFT_SERIES_ITEM_LABEL_GENERATOR_MAP,
        StandardXYItemLabelGenerator.class).setHelpId("ls_widgets_charts_xy_item_label_generator");
    addSeriesPD("seriesToolTipGenerators", Res.get().getString("chSeriesItemToolTipGenerators"), VFT_TOOLTIP_GENERATOR_MAP,
        StandardXYToolTipGenerator.class).setHelpId("ls_widgets_charts_category_tool_tip_generator");
  }
  
  /**
   * After the parent's renderer properties, adds the default generators, rendering order, renderer
   * annotations and the legend label and tooltip generators.
   */
  @Override
  public void addRendererProperties()
  {
    super.addRendererProperties();
    
    addRendererPD("baseItemLabelGenerator", Res.get().getString("chDefaultItemLabelGenerator"), FCXYItemLabelGenerator.FORMAT_NULLABLE)
        .setHelpId("ls_widgets_charts_xy_item_label_generator");
    addRendererPD("baseToolTipGenerator", Res.get().getString("chDefaultToolTipGenerator"), FCXYToolTipGenerator.FORMAT_NULLABLE);
    addRendererPD("seriesRenderingOrder", Res.get().getString("chSeriesRenderingOrder"), VFT_SERIES_RENDERING_ORDER);
    addRendererPD("rendererAnnotations", Res.get().getString("chRendererAnnotations"), VFT_RENDERER_ANNOTATIONS, XYAnnotationProperties.class);
    addRendererPD("legendItemLabelGenerator", Res.get().getString("chLegendItemLabelGeneratorFormat"), FCXYSeriesLabelGenerator.FORMAT_NULLABLE);
    addRendererPD("legendItemToolTipGenerator", Res.get().getString("chLegendItemToolTipGeneratorFormat"), FCXYSeriesLabelGenerator.FORMAT_NULLABLE);
  }
  
  /**
   * For event or variable sources, rebuilds the table from the plot's primary dataset instead of
   * stored source data; other sources delegate to the parent.
   */
  @Override
  public DataTable getSourceData() throws ContextException
  {
    DataTable result;
    
    if (getComponent().getSource() == WXYItemRendererChart.SOURCE_EVENT || getComponent().getSource() == WXYItemRendererChart.SOURCE_VARIABLE)
    {
      XYDataset xyDataset = this.getComponent().getPlot().getDataset();
      
      result = new DataTable(CHART_TIME_DATA_FORMAT);
      
      // Walks every series, then every item in it, producing rows grouped by series in dataset
      // order.
      for (int s = 0; s < xyDataset.getSeriesCount(); s++)
      {
        for (int i = 0; i < xyDataset.getItemCount(s); i++)
        {
          // Items with a null x or y are skipped. X is read as epoch milliseconds through
          // longValue, dropping any fraction, and y is narrowed to float. For example, series "A"
          // with x 1000.7 and y 2.5 gives the row ("A", Date(1000), 2.5f).
          if (xyDataset.getX(s, i) != null && xyDataset.getY(s, i) != null)
            result.addRecord(new Object[] { xyDataset.getSeriesKey(s), new Date(xyDataset.getX(s, i).longValue()),
                Float.valueOf(xyDataset.getY(s, i).floatValue()) });
        }
      }
    }
    else
    {
      result = super.getSourceData();
    }
    
    return result;
  }
  
  /**
   * Delegates to the static helper so this context gets the same plot properties as any other
   * caller.
   */
  @Override
  public void addPlotProperties()
  {
    addPlotProperties(this);
  }
  
  /**
   * The record is always built from EFT_XY_ITEM_CLICK and the event is always fired, but fields
   * are filled only when an XY item was hit. Clicks elsewhere produce a record with unset fields.
   */
  @Override
  protected EventWithData createChartEvent(ChartMouseEvent event)
  {
    DataRecord chartEvent = new DataRecord(EFT_XY_ITEM_CLICK);

    if (event.getEntity() instanceof XYItemEntity)
    {
      XYItemEntity entity = (XYItemEntity)event.getEntity();
      
      // Looks up the clicked item's dataset among the plot's datasets through the adapter; if the
      // lookup returns null, datasetIndex is left unset.
      Integer datasetIndex = findDatasetIndex(new XYPlotAdapter(getComponent().getPlot()), entity.getDataset());
      
      if (datasetIndex != null)
        chartEvent.setValue("datasetIndex", datasetIndex);
      
      chartEvent.setValue(EF_SERIES, entity.getSeriesIndex());
      chartEvent.setValue(EF_ITEM, entity.getItem());
    }
    
    return new EventWithData(E_XY_ITEM_CLICK, chartEvent.wrap());
  }
}
