/*
 * Defines the editable properties and click events of a category-plot chart widget. Static table
 * formats describe the shape of each property value. The static registration methods attach plot,
 * axis, crosshair and gridline property definitions to any WAbstractContext, and the instance
 * overrides add series and renderer properties plus two click events. Mouse events first go to the
 * superclass's createChartEvent; only when that yields nothing is the clicked entity checked for a
 * category item or a category label, which is then turned into an event record.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCCategoryItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCCategorySeriesLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCCategoryToolTipGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCLegendItem;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCRectangleInsets;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.chart.properties.CategoryAnnotationProperties;
import com.renretec.aggregate.common.widget.chart.properties.CategoryAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.properties.CategoryMarkerProperties;
import com.renretec.aggregate.common.widget.chart.properties.MarkerProperties;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.util.CategoryPlotAdapter;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;

/**
 * Abstract base binding the chart context to a WCategoryItemRendererChart, whose plot receives the
 * dataset in setDataset and is wrapped in a CategoryPlotAdapter when a clicked item's dataset
 * index is looked up.
 */
public abstract class WCategoryItemRendererContext extends WRendererChartContext<WComponentContext, WCategoryItemRendererChart> {

  /**
   * Event names are registered in createVariableDefinitions and reused as the ids of the
   * EventWithData objects built in createChartEvent, so the two places must use the same
   * constants.
   */
  public static final String E_CATEGORY_ITEM_CLICK = "categoryItemClick";
  public static final String E_CATEGORY_LABEL_CLICK = "categoryLabelClick";

  /**
   * Field names in the click-event records: EF_ROW_KEY and EF_COLUMN_KEY are filled from a clicked
   * item's row and column keys, and EF_KEY from a clicked category label's key.
   */
  public static final String EF_ROW_KEY = "rowKey";
  public static final String EF_COLUMN_KEY = "columnKey";
  public static final String EF_KEY = "key";

  /**
   * List formats built from each properties class's FORMAT; addBaselineProperties registers them
   * as the domainAxisProperties and rangeAxisProperties definitions.
   */
  public static final TableFormat VFT_DOMAIN_AXIS_PROPERTIES = createListFormat(CategoryAxisAndLocationProperties.FORMAT);
  public static final TableFormat VFT_AXIS_AND_LOCATION_PROPERTIES =
      createListFormat(ValueAxisAndLocationProperties.FORMAT);
  /**
   * One-field formats for scalar plot settings; each field name matches the property name it
   * backs, e.g. domainGridlinesVisible is registered in addGridLineProperties with a field of the
   * same name.
   */
  public static final TableFormat VFT_DOMAIN_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<domainGridlinesVisible><B>");
  public static final TableFormat VFT_RANGE_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<rangeGridlinesVisible><B>");
  public static final TableFormat VFT_RANGE_MINOR_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<rangeMinorGridlinesVisible><B>");
  public static final TableFormat VFT_RANGE_ZERO_BASELINE_VISIBLE = new TableFormat(1, 1, "<rangeZeroBaselineVisible><B>");
  public static final TableFormat VFT_DOMAIN_CROSSHAIR_VISIBLE = new TableFormat(1, 1, "<domainCrosshairVisible><B>");
  public static final TableFormat VFT_RANGE_CROSSHAIR_VISIBLE = new TableFormat(1, 1, "<rangeCrosshairVisible><B>");
  public static final TableFormat VFT_RANGE_CROSSHAIR_VALUE = new TableFormat(1, 1, "<rangeCrosshairValue><F>");
  public static final TableFormat VFT_RANGE_CROSSHAIR_LOCKED_ON_DATA = new TableFormat(1, 1, "<rangeCrosshairLockedOnData><B>");
  /**
   * Shared by both columnRenderingOrder and rowRenderingOrder in addPlotProperties, so its field
   * is named sortOrder rather than after either property; changing it affects both.
   */
  public static final TableFormat VFT_SORT_ORDER = new TableFormat(1, 1, ChartConverters.FC_SORT_ORDER.createFieldFormat("sortOrder"));
  public static final TableFormat VFT_RANGE_PANNABLE = new TableFormat(1, 1, "<rangePannable><B>");
  /**
   * The orientation field format comes from ChartConverters.FC_PLOT_ORIENTATION, just as sort
   * order and gridline position take theirs from their own converters.
   */
  public static final TableFormat VFT_ORIENTATION =
      new TableFormat(1, 1, ChartConverters.FC_PLOT_ORIENTATION.createFieldFormat("orientation"));
  public static final TableFormat VFT_DOMAIN_MARKERS = createListFormat(CategoryMarkerProperties.FORMAT);
  public static final TableFormat VFT_RANGE_MARKERS = createListFormat(MarkerProperties.FORMAT);
  public static final TableFormat VFT_FIXED_LEGEND_ITEMS = createListFormat(FCLegendItem.FORMAT);
  /**
   * Map formats keyed by INDEX_FORMAT whose values are nullable generator tables, used for the
   * per-series generator properties registered in addSeriesProperties.
   */
  public static final TableFormat VFT_SERIES_ITEM_LABEL_GENERATOR_MAP =
      createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("seriesItemLabelGenerators", Res.get().getString("chSeriesItemLabelGenerator"), FCCategoryItemLabelGenerator.FORMAT_NULLABLE));
  public static final TableFormat VFT_TOOLTIP_GENERATOR_MAP =
      createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("seriesToolTipGenerators", Res.get().getString("chSeriesItemToolTipGenerator"), FCCategoryToolTipGenerator.FORMAT_NULLABLE));
  /**
   * List of annotation entries, registered as the annotations plot property with
   * CategoryAnnotationProperties as its class argument.
   */
  public static final TableFormat VFT_ANNOTATIONS = createListFormat(CategoryAnnotationProperties.FORMAT);
  public static final TableFormat VFT_DOMAIN_GRIDLINE_POSITION =
      new TableFormat(1, 1, ChartConverters.FC_CATEGORY_ANCHOR.createFieldFormat("domainGridlinePosition"));
  /**
   * Formats for the domain crosshair's column and row keys; the row-key definition is registered
   * in addCrosshairProperties but marked hidden.
   */
  public static final TableFormat VFT_DOMAIN_CROSSHAIR_CATEGORY_KEY =
      new TableFormat(1, 1, "<domainCrosshairColumnKey><S><F=N>");
  public static final TableFormat VFT_DOMAIN_CROSSHAIR_SERIES_KEY =
      new TableFormat(1, 1, "<domainCrosshairRowKey><S><F=N>");

  /**
   * Assigned in the static block below: it starts from a clone of EFT_CHART_EVENT and appends
   * datasetIndex, rowKey and columnKey, which createChartEvent fills for item clicks.
   */
  public static final TableFormat EFT_CATEGORY_ITEM_CLICK;

  static {
    // The base chart event fields come first, so an item-click record carries them plus the three
    // category fields.
    EFT_CATEGORY_ITEM_CLICK = EFT_CHART_EVENT.clone();
    EFT_CATEGORY_ITEM_CLICK.addField('I', "datasetIndex", Res.get().getString("chDataSetIndex"));
    EFT_CATEGORY_ITEM_CLICK.addField('S', EF_ROW_KEY, Res.get().getString("chRowKey"));
    EFT_CATEGORY_ITEM_CLICK.addField('S', EF_COLUMN_KEY, Res.get().getString("chColumnKey"));
  }

  /**
   * Label-click format: the base chart event fields plus a single key field, filled in
   * createChartEvent from the clicked label.
   */
  public static final TableFormat EFT_CATEGORY_LABEL_CLICK;

  static {
    EFT_CATEGORY_LABEL_CLICK = EFT_CHART_EVENT.clone();
    EFT_CATEGORY_LABEL_CLICK.addField('S', EF_KEY, Res.get().getString("chKey"));
  }

  /**
   * Registers plot-level definitions on the given context, then the baseline, crosshair and
   * gridline groups, then the two fixed axis spaces; the call order is the order in which the
   * definitions are added. A class argument is passed for markers, annotations, legend items, axis
   * properties and axis spaces, and null for the scalar settings.
   */
  public static void addPlotProperties(WAbstractContext cxt) {
    addPlotPD(cxt, "orientation", Res.get().getString("chOrientation"), VFT_ORIENTATION, null);
    addPlotPD(cxt, "axisOffset", Res.get().getString("chAxesOffset"), FCRectangleInsets.FORMAT, null).
        setHelpId("ls_widgets_charts_rectangle_insets");
    addPlotPD(cxt, "domainMarkers", Res.get().getString("chDomainMarkers"), VFT_DOMAIN_MARKERS, CategoryMarkerProperties.class).
        setHelpId("ls_widgets_charts_marker");
    addPlotPD(cxt, "rangeMarkers", Res.get().getString("chRangeMarkers"), VFT_RANGE_MARKERS, MarkerProperties.class).
        setHelpId("ls_widgets_charts_marker");
    addPlotPD(cxt, "annotations", Res.get().getString("chAnnotations"), VFT_ANNOTATIONS, CategoryAnnotationProperties.class);
    addPlotPD(cxt, "columnRenderingOrder", Res.get().getString("chColumnRenderingOrder"), VFT_SORT_ORDER, null);
    addPlotPD(cxt, "rowRenderingOrder", Res.get().getString("chRowRenderingOrder"), VFT_SORT_ORDER, null);
    addPlotPD(cxt, "fixedLegendItems", Res.get().getString("chFixedLegendItems"), VFT_FIXED_LEGEND_ITEMS, LegendItem.class).
        setHelpId("ls_widgets_charts_legend_item");
    addPlotPD(cxt, "rangePannable", Res.get().getString("chRangePannable"), VFT_RANGE_PANNABLE, null);
    // The three helpers place their definitions in the axes, crosshair and gridlines groups
    // through addAxesPD, addCrosshairPD and addGridlinesPD rather than the plot group.
    addBaselineProperties(cxt);
    addCrosshairProperties(cxt);
    addGridLineProperties(cxt);
    // Both axis-space definitions share ChartConverters.VFT_AXIS_SPACE and differ only in property
    // name and label.
    addAxesPD(cxt, "fixedDomainAxisSpace", Res.get().getString("chFixedDomainAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
    addAxesPD(cxt, "fixedRangeAxisSpace", Res.get().getString("chFixedRangeAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
  }

  /**
   * Adds the domain and range axis property lists along with the range zero-baseline visibility,
   * stroke and paint, all in the axes group.
   */
  private static void addBaselineProperties(WAbstractContext cxt) {
    addAxesPD(cxt, "domainAxisProperties", Res.get().getString("chDomainAxesProperties"), VFT_DOMAIN_AXIS_PROPERTIES, CategoryAxisAndLocationProperties.class).
        setHelpId("ls_widgets_charts_category_axis");
    addAxesPD(cxt, "rangeAxisProperties", Res.get().getString("chRangeAxesProperties"), VFT_AXIS_AND_LOCATION_PROPERTIES, ValueAxisAndLocationProperties.class).
        setHelpId("ls_widgets_charts_value_axis");
    addAxesPD(cxt, "rangeZeroBaselineVisible", Res.get().getString("chRangeZeroBaselineVisible"), VFT_RANGE_ZERO_BASELINE_VISIBLE, null);
    addAxesPD(cxt, "rangeZeroBaselineStroke", Res.get().getString("chRangeZeroBaselineStroke"), FCStroke.FORMAT, null).
        setHelpId("ls_widgets_stroke");
    addAxesPD(cxt, "rangeZeroBaselinePaint", Res.get().getString("chRangeZeroBaselinePaint"), FCPaint.FORMAT, null).
        setHelpId("ls_widgets_paint");
  }

  /**
   * Adds domain crosshair settings (visibility, column key, hidden row key, stroke, paint)
   * followed by range crosshair settings (visibility, value, stroke, paint, locking on data).
   */
  private static void addCrosshairProperties(WAbstractContext cxt) {
    addCrosshairPD(cxt, "domainCrosshairVisible", Res.get().getString("chDomainCrosshairVisible"), VFT_DOMAIN_CROSSHAIR_VISIBLE);
    addCrosshairPD(cxt, "domainCrosshairColumnKey", Res.get().getString("chDomainCrosshairCategory"), VFT_DOMAIN_CROSSHAIR_CATEGORY_KEY);
    // The row-key definition still exists and keeps its format, but setHidden(true) is applied to
    // it.
    addCrosshairPD(cxt, "domainCrosshairRowKey", Res.get().getString("chDomainCrosshairSeries"), VFT_DOMAIN_CROSSHAIR_SERIES_KEY).
        setHidden(true);
    addCrosshairPD(cxt, "domainCrosshairStroke", Res.get().getString("chDomainCrosshairStroke"), FCStroke.FORMAT).
        setHelpId("ls_widgets_stroke");
    addCrosshairPD(cxt, "domainCrosshairPaint", Res.get().getString("chDomainCrosshairPaint"), FCPaint.FORMAT).
        setHelpId("ls_widgets_paint");
    addCrosshairPD(cxt, "rangeCrosshairVisible", Res.get().getString("chRangeCrosshairVisible"), VFT_RANGE_CROSSHAIR_VISIBLE);
    addCrosshairPD(cxt, "rangeCrosshairValue", Res.get().getString("chRangeCrosshairValue"), VFT_RANGE_CROSSHAIR_VALUE);
    addCrosshairPD(cxt, "rangeCrosshairStroke", Res.get().getString("chRangeCrosshairStroke"), FCStroke.FORMAT).
        setHelpId("ls_widgets_stroke");
    addCrosshairPD(cxt, "rangeCrosshairPaint", Res.get().getString("chRangeCrosshairPaint"), FCPaint.FORMAT).
        setHelpId("ls_widgets_paint");
    addCrosshairPD(cxt, "rangeCrosshairLockedOnData", Res.get().getString("chRangeCrosshairLockedOnData"), VFT_RANGE_CROSSHAIR_LOCKED_ON_DATA);
  }

  /**
   * Adds domain gridline visibility, position, stroke and paint, then the same settings for major
   * and minor range gridlines.
   */
  private static void addGridLineProperties(WAbstractContext cxt) {
    addGridlinesPD(cxt, "domainGridlinesVisible", Res.get().getString("chDomainGridlinesVisible"), VFT_DOMAIN_GRIDLINES_VISIBLE);
    addGridlinesPD(cxt, "domainGridlinePosition", Res.get().getString("chDomainGridlinePosition"), VFT_DOMAIN_GRIDLINE_POSITION);
    addGridlinesPD(cxt, "domainGridlineStroke", Res.get().getString("chDomainGridlineStroke"), FCStroke.FORMAT).
        setHelpId("ls_widgets_stroke");
    addGridlinesPD(cxt, "domainGridlinePaint", Res.get().getString("chDomainGridlinePaint"), FCPaint.FORMAT).
        setHelpId("ls_widgets_paint");
    addGridlinesPD(cxt, "rangeGridlinesVisible", Res.get().getString("chRangeGridlinesVisible"), VFT_RANGE_GRIDLINES_VISIBLE);
    addGridlinesPD(cxt, "rangeGridlineStroke", Res.get().getString("chRangeGridlineStroke"), FCStroke.FORMAT).
        setHelpId("ls_widgets_stroke");
    addGridlinesPD(cxt, "rangeGridlinePaint", Res.get().getString("chRangeGridlinePaint"), FCPaint.FORMAT).
        setHelpId("ls_widgets_paint");
    addGridlinesPD(cxt, "rangeMinorGridlinesVisible", Res.get().getString("chRangeMinorGridlinesVisible"), VFT_RANGE_MINOR_GRIDLINES_VISIBLE);
    addGridlinesPD(cxt, "rangeMinorGridlineStroke", Res.get().getString("chRangeMinorGridlineStroke"), FCStroke.FORMAT).
        setHelpId("ls_widgets_stroke");
    addGridlinesPD(cxt, "rangeMinorGridlinePaint", Res.get().getString("chRangeMinorGridlinePaint"), FCPaint.FORMAT).
        setHelpId("ls_widgets_paint");
  }

  /**
   * Passes the chart component and widget template straight to the renderer chart context; this
   * class keeps no instance state of its own.
   */
  public WCategoryItemRendererContext(WCategoryItemRendererChart component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions() {
    // The base definitions are created first; the two events and the removal of domainZoomable
    // below apply on top of whatever that call registered.
    super.createVariableDefinitions();

    // Each event is paired with the format whose records createChartEvent builds, so event data
    // matches its declared format.
    addEventDefinition(new EventDefinition(E_CATEGORY_ITEM_CLICK, EFT_CATEGORY_ITEM_CLICK, Res.get().getString("chCategoryItemClick")));
    addEventDefinition(new EventDefinition(E_CATEGORY_LABEL_CLICK, EFT_CATEGORY_LABEL_CLICK, Res.get().getString("chCategoryLabelClick")));
    removeVariableDefinition("domainZoomable");
  }

  @Override
  public void addSeriesProperties() {
    super.addSeriesProperties();
    addSeriesPD("seriesItemLabelGenerators", Res.get().getString("chSeriesItemLabelGenerators"),
        VFT_SERIES_ITEM_LABEL_GENERATOR_MAP, StandardCategoryItemLabelGenerator.class).
        setHelpId("ls_widgets_charts_category_item_label_generator");
    addSeriesPD("seriesToolTipGenerators", Res.get().getString("chSeriesItemToolTipGenerators"),
        VFT_TOOLTIP_GENERATOR_MAP, StandardCategoryToolTipGenerator.class).
        setHelpId("ls_widgets_charts_category_tool_tip_generator");
  }

  @Override
  public void addRendererProperties() {
    super.addRendererProperties();
    addRendererPD("baseItemLabelGenerator", Res.get().getString("chDefaultItemLabelGenerator"), FCCategoryItemLabelGenerator.FORMAT_NULLABLE).setHelpId("ls_widgets_charts_category_item_label_generator");
    addRendererPD("baseToolTipGenerator", Res.get().getString("chDefaultToolTipGenerator"), FCCategoryToolTipGenerator.FORMAT_NULLABLE).setHelpId("ls_widgets_charts_category_tool_tip_generator");
    addRendererPD("legendItemLabelGenerator", Res.get().getString("chLegendItemLabelGeneratorFormat"), FCCategorySeriesLabelGenerator.FORMAT_NULLABLE);
    addRendererPD("legendItemToolTipGenerator", Res.get().getString("chLegendItemToolTipGeneratorFormat"), FCCategorySeriesLabelGenerator.FORMAT_NULLABLE);
  }

  @Override
  public void addPlotProperties() {
    addPlotProperties(this);
  }

  @Override
  public void setDataset(Dataset dataset) {
    getComponent().getPlot().setDataset((CategoryDataset) dataset);
  }

  @Override
  protected WBaseChartContext<WComponentContext, WCategoryItemRendererChart>.EventWithData createChartEvent(ChartMouseEvent event) {
    WBaseChartContext<WComponentContext, WCategoryItemRendererChart>.EventWithData s = super.createChartEvent(event);
    // A non-null result from the superclass takes precedence, so the category checks below run
    // only for entities the base class did not handle.
    if (s != null) {
      return s;
    } else if (event.getEntity() instanceof CategoryItemEntity) {
      final CategoryItemEntity entity = (CategoryItemEntity) event.getEntity();
      DataRecord eventDataRecord = new DataRecord(EFT_CATEGORY_ITEM_CLICK);
      // Row and column keys are stored through toString, so the record holds their string forms
      // whatever Comparable type the dataset uses.
      eventDataRecord.setValue(EF_ROW_KEY, entity.getRowKey().toString());
      eventDataRecord.setValue(EF_COLUMN_KEY, entity.getColumnKey().toString());
      // The dataset index is looked up among the plot's datasets through the adapter; when no
      // index is found the datasetIndex field is simply left unset rather than failing.
      Integer datasetIndex = findDatasetIndex(new CategoryPlotAdapter(getComponent().getPlot()), entity.getDataset());
      if (datasetIndex != null) {
        eventDataRecord.setValue("datasetIndex", datasetIndex);
      }
      return new EventWithData(E_CATEGORY_ITEM_CLICK, eventDataRecord.wrap());
    } else if (event.getEntity() instanceof CategoryLabelEntity) {
      final CategoryLabelEntity entity = (CategoryLabelEntity) event.getEntity();
      DataRecord eventDataRecord = new DataRecord(EFT_CATEGORY_LABEL_CLICK);
      // The label key is set directly into the string-typed EF_KEY field without an explicit
      // toString conversion.
      eventDataRecord.setValue(EF_KEY, entity.getKey());
      return new EventWithData(E_CATEGORY_LABEL_CLICK, eventDataRecord.wrap());
    } else {
      // Any other entity, or a click on no entity at all, yields null.
      return null;
    }
  }
}
