/*
 * Registers the editable property descriptors shared by category-plot chart contexts and hands
 * datasets to the chart's CategoryPlot. The static TableFormat constants describe the table shape
 * of each editable value. The static addPlotProperties registers plot-level entries and then fills
 * the axes, crosshair and gridline groups through three private helpers. Because it takes any
 * WAbstractContext, the instance override simply passes this. The series and renderer overrides
 * call super first and then append the category-specific label and tool tip generator entries.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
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
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;

public abstract class WCategoryItemRendererContext extends WRendererChartContext<WCategoryItemRendererChart> {

    /**
     * List formats wrap the single-item FORMAT of the named properties or converter class through
     * createListFormat, so one property can hold several axes, markers, legend items or
     * annotations.
     */
    public static final TableFormat VFT_DOMAIN_AXIS_PROPERTIES = createListFormat(CategoryAxisAndLocationProperties.FORMAT);
    public static final TableFormat VFT_AXIS_AND_LOCATION_PROPERTIES = createListFormat(ValueAxisAndLocationProperties.FORMAT);
    /**
     * Each one-field format names its field in the first angle-bracket tag, and that name matches
     * the property name passed to the add...PD call that uses it, for example
     * domainGridlinesVisible at both places.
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
     * The field format comes from the sort-order converter and is named sortOrder, not after a
     * property, because columnRenderingOrder and rowRenderingOrder both reuse this constant.
     */
    public static final TableFormat VFT_SORT_ORDER = new TableFormat(1, 1, ChartConverters.FC_SORT_ORDER.createFieldFormat("sortOrder"));
    public static final TableFormat VFT_RANGE_PANNABLE = new TableFormat(1, 1, "<rangePannable><B>");
    public static final TableFormat VFT_ORIENTATION = new TableFormat(1, 1, ChartConverters.FC_PLOT_ORIENTATION.createFieldFormat("orientation"));
    public static final TableFormat VFT_DOMAIN_MARKERS = createListFormat(CategoryMarkerProperties.FORMAT);
    public static final TableFormat VFT_RANGE_MARKERS = createListFormat(MarkerProperties.FORMAT);
    public static final TableFormat VFT_FIXED_LEGEND_ITEMS = createListFormat(FCLegendItem.FORMAT);
    /**
     * Map format keyed by INDEX_FORMAT whose value is a nullable item label generator table, with
     * a localized column title. It backs the per-series seriesItemLabelGenerators entry in
     * addSeriesProperties.
     */
    public static final TableFormat VFT_SERIES_ITEM_LABEL_GENERATOR_MAP = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("seriesItemLabelGenerators", Res.get().getString("chSeriesItemLabelGenerator"), FCCategoryItemLabelGenerator.FORMAT_NULLABLE));
    /**
     * Same shape as the label generator map, but the value is a nullable tool tip generator. It
     * backs seriesToolTipGenerators.
     */
    public static final TableFormat VFT_TOOLTIP_GENERATOR_MAP = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("seriesToolTipGenerators", Res.get().getString("chSeriesItemToolTipGenerator"), FCCategoryToolTipGenerator.FORMAT_NULLABLE));
    public static final TableFormat VFT_ANNOTATIONS = createListFormat(CategoryAnnotationProperties.FORMAT);
    public static final TableFormat VFT_DOMAIN_GRIDLINE_POSITION = new TableFormat(1, 1, ChartConverters.FC_CATEGORY_ANCHOR.createFieldFormat("domainGridlinePosition"));
    /**
     * The field names match the crosshair property names domainCrosshairColumnKey and
     * domainCrosshairRowKey. The row-key property is registered hidden.
     */
    public static final TableFormat VFT_DOMAIN_CROSSHAIR_CATEGORY_KEY = new TableFormat(1, 1, "<domainCrosshairColumnKey><S><F=N>");
    public static final TableFormat VFT_DOMAIN_CROSSHAIR_SERIES_KEY = new TableFormat(1, 1, "<domainCrosshairRowKey><S><F=N>");

    /**
     * Registers plot entries first, then the baseline, crosshair and gridline groups, and finally
     * the two fixed axis spaces. The last argument of addPlotPD and addAxesPD is the value class
     * where one is given and null otherwise. setHelpId is chained on the descriptor each call
     * returns.
     */
    public static void addPlotProperties(WAbstractContext cxt) {
        addPlotPD(cxt, "orientation", Res.get().getString("chOrientation"), VFT_ORIENTATION, null);
        // axisOffset uses the insets converter's FORMAT directly instead of a VFT constant
        // declared in this class.
        addPlotPD(cxt, "axisOffset", Res.get().getString("chAxesOffset"), FCRectangleInsets.FORMAT, null).setHelpId("ls_widgets_charts_rectangle_insets");
        addPlotPD(cxt, "domainMarkers", Res.get().getString("chDomainMarkers"), VFT_DOMAIN_MARKERS, CategoryMarkerProperties.class).setHelpId("ls_widgets_charts_marker");
        addPlotPD(cxt, "rangeMarkers", Res.get().getString("chRangeMarkers"), VFT_RANGE_MARKERS, MarkerProperties.class).setHelpId("ls_widgets_charts_marker");
        addPlotPD(cxt, "annotations", Res.get().getString("chAnnotations"), VFT_ANNOTATIONS, CategoryAnnotationProperties.class);
        // Column and row rendering orders share one format, so a change to VFT_SORT_ORDER affects
        // both entries.
        addPlotPD(cxt, "columnRenderingOrder", Res.get().getString("chColumnRenderingOrder"), VFT_SORT_ORDER, null);
        addPlotPD(cxt, "rowRenderingOrder", Res.get().getString("chRowRenderingOrder"), VFT_SORT_ORDER, null);
        addPlotPD(cxt, "fixedLegendItems", Res.get().getString("chFixedLegendItems"), VFT_FIXED_LEGEND_ITEMS, LegendItem.class).setHelpId("ls_widgets_charts_legend_item");
        addPlotPD(cxt, "rangePannable", Res.get().getString("chRangePannable"), VFT_RANGE_PANNABLE, null);

        addBaselineProperties(cxt);
        addCrosshairProperties(cxt);
        addGridLineProperties(cxt);

        // Both fixed axis spaces share the converter's VFT_AXIS_SPACE format and the AxisSpace
        // value class, and they go in the axes group rather than the plot group.
        addAxesPD(cxt, "fixedDomainAxisSpace", Res.get().getString("chFixedDomainAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
        addAxesPD(cxt, "fixedRangeAxisSpace", Res.get().getString("chFixedRangeAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);

    }

    /**
     * Along with the range zero-baseline visibility, stroke and paint, registers the domain and
     * range axis property lists. All of these go to the axes group through addAxesPD.
     */
    private static void addBaselineProperties(WAbstractContext cxt) {
        addAxesPD(cxt, "domainAxisProperties", Res.get().getString("chDomainAxesProperties"), VFT_DOMAIN_AXIS_PROPERTIES, CategoryAxisAndLocationProperties.class).setHelpId("ls_widgets_charts_category_axis");
        addAxesPD(cxt, "rangeAxisProperties", Res.get().getString("chRangeAxesProperties"), VFT_AXIS_AND_LOCATION_PROPERTIES, ValueAxisAndLocationProperties.class).setHelpId("ls_widgets_charts_value_axis");
        addAxesPD(cxt, "rangeZeroBaselineVisible", Res.get().getString("chRangeZeroBaselineVisible"), VFT_RANGE_ZERO_BASELINE_VISIBLE, null);
        addAxesPD(cxt, "rangeZeroBaselineStroke", Res.get().getString("chRangeZeroBaselineStroke"), FCStroke.FORMAT, null).setHelpId("ls_widgets_stroke");
        addAxesPD(cxt, "rangeZeroBaselinePaint", Res.get().getString("chRangeZeroBaselinePaint"), FCPaint.FORMAT, null).setHelpId("ls_widgets_paint");
    }

    /**
     * Registers domain crosshair entries (visibility, column key, row key, stroke, paint), then
     * range crosshair entries (visibility, value, stroke, paint, locked-on-data).
     */
    private static void addCrosshairProperties(WAbstractContext cxt) {
        addCrosshairPD(cxt, "domainCrosshairVisible", Res.get().getString("chDomainCrosshairVisible"), VFT_DOMAIN_CROSSHAIR_VISIBLE);
        addCrosshairPD(cxt, "domainCrosshairColumnKey", Res.get().getString("chDomainCrosshairCategory"), VFT_DOMAIN_CROSSHAIR_CATEGORY_KEY);
        // Unlike the column key, the row-key descriptor is marked hidden.
        addCrosshairPD(cxt, "domainCrosshairRowKey", Res.get().getString("chDomainCrosshairSeries"), VFT_DOMAIN_CROSSHAIR_SERIES_KEY).setHidden(true);
        addCrosshairPD(cxt, "domainCrosshairStroke", Res.get().getString("chDomainCrosshairStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
        addCrosshairPD(cxt, "domainCrosshairPaint", Res.get().getString("chDomainCrosshairPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");

        addCrosshairPD(cxt, "rangeCrosshairVisible", Res.get().getString("chRangeCrosshairVisible"), VFT_RANGE_CROSSHAIR_VISIBLE);
        addCrosshairPD(cxt, "rangeCrosshairValue", Res.get().getString("chRangeCrosshairValue"), VFT_RANGE_CROSSHAIR_VALUE);
        addCrosshairPD(cxt, "rangeCrosshairStroke", Res.get().getString("chRangeCrosshairStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
        addCrosshairPD(cxt, "rangeCrosshairPaint", Res.get().getString("chRangeCrosshairPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addCrosshairPD(cxt, "rangeCrosshairLockedOnData", Res.get().getString("chRangeCrosshairLockedOnData"), VFT_RANGE_CROSSHAIR_LOCKED_ON_DATA);
    }

    /**
     * Only the domain side has a gridline position entry. The range side has both major and minor
     * gridline visibility, stroke and paint.
     */
    private static void addGridLineProperties(WAbstractContext cxt) {
        addGridlinesPD(cxt, "domainGridlinesVisible", Res.get().getString("chDomainGridlinesVisible"), VFT_DOMAIN_GRIDLINES_VISIBLE);
        addGridlinesPD(cxt, "domainGridlinePosition", Res.get().getString("chDomainGridlinePosition"), VFT_DOMAIN_GRIDLINE_POSITION);
        addGridlinesPD(cxt, "domainGridlineStroke", Res.get().getString("chDomainGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
        addGridlinesPD(cxt, "domainGridlinePaint", Res.get().getString("chDomainGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addGridlinesPD(cxt, "rangeGridlinesVisible", Res.get().getString("chRangeGridlinesVisible"), VFT_RANGE_GRIDLINES_VISIBLE);
        addGridlinesPD(cxt, "rangeGridlineStroke", Res.get().getString("chRangeGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
        addGridlinesPD(cxt, "rangeGridlinePaint", Res.get().getString("chRangeGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addGridlinesPD(cxt, "rangeMinorGridlinesVisible", Res.get().getString("chRangeMinorGridlinesVisible"), VFT_RANGE_MINOR_GRIDLINES_VISIBLE);
        addGridlinesPD(cxt, "rangeMinorGridlineStroke", Res.get().getString("chRangeMinorGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
        addGridlinesPD(cxt, "rangeMinorGridlinePaint", Res.get().getString("chRangeMinorGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    }

    /**
     * Passes the chart component and template straight to the base context. The registration
     * methods below run later, when the base class calls them.
     */
    public WCategoryItemRendererContext(WCategoryItemRendererChart component, WidgetTemplate widget) {
        super(component, widget);
    }

    /**
     * Keeps the inherited series entries and adds per-series maps of label and tool tip
     * generators. These use the JFreeChart standard category generator classes as value types.
     */
    @Override
    public void addSeriesProperties() {
        super.addSeriesProperties();
        addSeriesPD("seriesItemLabelGenerators", Res.get().getString("chSeriesItemLabelGenerators"), VFT_SERIES_ITEM_LABEL_GENERATOR_MAP, StandardCategoryItemLabelGenerator.class).setHelpId("ls_widgets_charts_category_item_label_generator");
        addSeriesPD("seriesToolTipGenerators", Res.get().getString("chSeriesItemToolTipGenerators"), VFT_TOOLTIP_GENERATOR_MAP, StandardCategoryToolTipGenerator.class).setHelpId("ls_widgets_charts_category_tool_tip_generator");
    }

    /**
     * Keeps the inherited renderer entries and adds the default item label and tool tip
     * generators. The two legend generator entries both use the nullable series label generator
     * format.
     */
    @Override
    public void addRendererProperties() {
        super.addRendererProperties();
        addRendererPD("baseItemLabelGenerator", Res.get().getString("chDefaultItemLabelGenerator"), FCCategoryItemLabelGenerator.FORMAT_NULLABLE).setHelpId("ls_widgets_charts_category_item_label_generator");
        addRendererPD("baseToolTipGenerator", Res.get().getString("chDefaultToolTipGenerator"), FCCategoryToolTipGenerator.FORMAT_NULLABLE).setHelpId("ls_widgets_charts_category_tool_tip_generator");
        addRendererPD("legendItemLabelGenerator", Res.get().getString("chLegendItemLabelGeneratorFormat"), FCCategorySeriesLabelGenerator.FORMAT_NULLABLE);
        addRendererPD("legendItemToolTipGenerator", Res.get().getString("chLegendItemToolTipGeneratorFormat"), FCCategorySeriesLabelGenerator.FORMAT_NULLABLE);
    }

    /**
     * Delegates to the static registration so that the same descriptor set is produced for this
     * instance.
     */
    @Override
    public void addPlotProperties() {
        addPlotProperties(this);
    }

    /**
     * The cast throws ClassCastException for any dataset that is not a CategoryDataset. The plot
     * is reached through getComponent() on each call.
     */
    @Override
    public void setDataset(Dataset dataset) {
        getComponent().getPlot().setDataset((CategoryDataset) dataset);
    }
}
