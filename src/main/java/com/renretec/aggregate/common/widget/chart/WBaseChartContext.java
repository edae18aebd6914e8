/*
 * Defines the shared context layer for chart widgets. It declares the chart, plot and data-source
 * property definitions, the click events a chart can fire, and the logic that turns chart mouse
 * clicks and data bindings into context data. createVariableDefinitions registers all definitions,
 * and subclasses supply chart-type-specific plot properties and dataset building through abstract
 * methods. At run time, fireChartEvent maps the clicked JFreeChart entity to one of five events
 * and fills its record, using a plot adapter to find axis and dataset indexes. loadRealData
 * evaluates the startup binding aimed at this context's sourceData and installs a writable copy of
 * the result on the component. Static formats and initializers are shared by all instances and are
 * fully built once class initialization completes.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;
import com.renretec.aggregate.common.widget.chart.converters.FCImageTitle;
import com.renretec.aggregate.common.widget.chart.converters.FCLegendTitle;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCRectangleInsets;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.chart.converters.FCTextTitle;
import com.renretec.aggregate.common.widget.chart.util.CategoryPlotAdapter;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;
import com.renretec.aggregate.common.widget.chart.util.XYPlotAdapter;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.collections.Transformer;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.entity.JFreeChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.PlotEntity;
import org.jfree.chart.entity.TitleEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.ImageTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.Dataset;
import org.jfree.ui.Align;

/**
 * Type parameter C is the component context type and T the chart component, whose getPlot,
 * getChartBindings and setSourceData this class calls.
 */
public abstract class WBaseChartContext<C extends WComponentContext, T extends WBaseChart> extends WAbstractContext<C, T>
{

  /**
   * Event names; each is registered in createVariableDefinitions and chosen in createChartEvent by
   * the class of the clicked chart entity.
   */
  public static final String E_PLOT_CLICK = "plotClick";
  public static final String E_CHART_CLICK = "chartClick";
  public static final String E_LEGEND_ITEM_CLICK = "legendItemClick";
  public static final String E_TITLE_CLICK = "titleClick";
  public static final String E_AXIS_CLICK = "axisClick";

  /**
   * Field names of the event records; tool tip and area are filled for every chart event, the
   * index and series fields only for legend-item and axis clicks.
   */
  public static final String EF_TOOL_TIP_TEXT = "toolTipText";
  public static final String EF_AREA = "area";
  public static final String EF_DATASET_INDEX = "datasetIndex";
  public static final String EF_SERIES_KEY = "seriesKey";
  public static final String EF_DOMAIN_AXIS_INDEX = "domainAxisIndex";
  public static final String EF_RANGE_AXIS_INDEX = "rangeAxisIndex";

  /**
   * Single-field, single-record formats built from format strings, used as the value formats of
   * the chart and plot property definitions below.
   */
  private static final TableFormat VFT_ANTI_ALIAS = new TableFormat(1, 1, "<antiAlias><B><A=1>");
  private static final TableFormat VFT_BORDER_VISIBLE = new TableFormat(1, 1, "<borderVisible><B><A=0>");
  private static final TableFormat VFT_BACKGROUND_ALPHA = new TableFormat(1, 1, "<backgroundAlpha><F><D=Background Alpha><A=1.0><V=<L=0 1>>");
  private static final TableFormat VFT_FOREGROUND_ALPHA = new TableFormat(1, 1, "<foregroundAlpha><F><D=Foreground Alpha><A=1.0><V=<L=0 1>>");
  private static final TableFormat VFT_NO_DATA_MESSAGE = new TableFormat(1, 1, "<noDataMessage><S><D=No Data Message><A=" + Res.get().getString("chNoData") + "><F=N>");
  private static final TableFormat VFT_OUTLINE_VISIBLE = new TableFormat(1, 1, "<outlineVisible><B><A=1><D=Outline Visible>");
  private static final TableFormat VFT_BACKGROUND_IMAGE = new TableFormat(1, 1, "<backgroundImage><A><F=IN><D=" + Res.get().getString("chBackgroundImage") + ">" + "<E=" + "image" + ">");
  /**
   * Created without fields; the last static block adds the backgroundImageAlignment selection
   * field, and because static initialization completes before any method of this class runs, the
   * field is present whenever addPlotProperties uses this format.
   */
  private static final TableFormat VFT_BACKGROUND_IMAGE_ALIGNMENT = new TableFormat(1, 1);
  private static final TableFormat VFT_BACKGROUND_IMAGE_ALPHA = new TableFormat(1, 1, "<backgroundImageAlpha><F><V=<L=0 1>>");
  private static final TableFormat VFT_DOMAIN_ZOOMABLE = new TableFormat(1, 1, "<domainZoomable><B><A=1>");
  private static final TableFormat VFT_RANGE_ZOOMABLE = new TableFormat(1, 1, "<rangeZoomable><B><A=1>");

  /**
   * Base format for all chart click events: a clone of the inherited mouse-event format plus tool
   * tip text and clicked area, so fillMouseEvent can fill the mouse fields of any chart event
   * record.
   */
  public static final TableFormat EFT_CHART_EVENT = EFT_MOUSE.clone();
  static
  {
    EFT_CHART_EVENT.addField('S', EF_TOOL_TIP_TEXT, Res.get().getString("chToolTipText"), null, true);
    // The area field defaults to an empty table of the shape format, the same format
    // FCShape.toTable fills in fireChartEvent.
    EFT_CHART_EVENT.addField('T', EF_AREA, Res.get().getString("chArea"), new DataTable(FCShape.FORMAT));
  }

  /**
   * Cloned after the block above has run, so legend-item records also contain the tool tip and
   * area fields that fireChartEvent sets.
   */
  public static final TableFormat EFT_LEGEND_ITEM_CLICK = EFT_CHART_EVENT.clone();
  static
  {
    EFT_LEGEND_ITEM_CLICK.addField('I', EF_DATASET_INDEX, Res.get().getString("chDataSetIndex"));
    EFT_LEGEND_ITEM_CLICK.addField('S', EF_SERIES_KEY, Res.get().getString("chSeriesKey"));
  }

  /**
   * Axis clicks also build on the chart-event format; either index field may stay unset when the
   * clicked axis is not among the plot's domain or range axes.
   */
  public static final TableFormat EFT_AXIS_CLICK = EFT_CHART_EVENT.clone();
  static
  {
    EFT_AXIS_CLICK.addField('I', EF_DOMAIN_AXIS_INDEX, Res.get().getString("chDomainAxisIndex"), null, true);
    EFT_AXIS_CLICK.addField('I', EF_RANGE_AXIS_INDEX, Res.get().getString("chRangeAxisIndex"), null, true);
  }

  /**
   * Order matters: the inherited component properties that do not apply to charts are removed
   * before the plot and chart properties are added.
   */
  public static void addChartAndPlotProperties(WAbstractContext chartContext)
  {
    removeComponentProperties(chartContext);
    addPlotProperties(chartContext);
    addChartProperties(chartContext);
  }

  /**
   * Removes inherited general component property definitions, such as font and foreground, so
   * chart contexts do not expose them.
   */
  public static void removeComponentProperties(WAbstractContext chartContext)
  {
    chartContext.removeVariableDefinition("enabled");
    chartContext.removeVariableDefinition("font");
    chartContext.removeVariableDefinition("toolTipText");
    chartContext.removeVariableDefinition("foreground");
    chartContext.removeVariableDefinition("opaque");
    chartContext.removeVariableDefinition("cursor");
    chartContext.removeVariableDefinition("popupMenu");
    chartContext.removeVariableDefinition("focusable");
  }

  /**
   * Registers chart-level properties without setting a group, unlike addPlotPD; the three subtitle
   * properties use list formats with TextTitle, LegendTitle or ImageTitle as their value class.
   */
  public static void addChartProperties(WAbstractContext chartContext)
  {
    chartContext.addComponentPropertyDefinition("borderVisible", Res.get().getString("chChartBorderVisible"), VFT_BORDER_VISIBLE);
    chartContext.addComponentPropertyDefinition("borderPaint", Res.get().getString("chChartBorderPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    chartContext.addComponentPropertyDefinition("borderStroke", Res.get().getString("chChartBorderStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    chartContext.addComponentPropertyDefinition("padding", Res.get().getString("chPadding"), FCRectangleInsets.FORMAT).setHelpId("ls_widgets_charts_rectangle_insets");
    chartContext.addComponentPropertyDefinition("title", Res.get().getString("chTitle"), FCTextTitle.FORMAT).setHelpId("ls_widgets_charts_title");
    chartContext.addComponentPropertyDefinition("textSubtitles", Res.get().getString("chTextSubtitles"), WAbstractContext.createListFormat(FCTextTitle.FORMAT), TextTitle.class).setHelpId("ls_widgets_charts_title");
    chartContext.addComponentPropertyDefinition("legendSubtitles", Res.get().getString("chLegendSubtitles"), WAbstractContext.createListFormat(FCLegendTitle.FORMAT), LegendTitle.class);
    chartContext.addComponentPropertyDefinition("imageSubtitles", Res.get().getString("chImageSubtitles"), WAbstractContext.createListFormat(FCImageTitle.FORMAT), ImageTitle.class).setHelpId("ls_widgets_charts_image_subtitle");
    chartContext.addComponentPropertyDefinition("antiAlias", Res.get().getString("chAntiAlias"), VFT_ANTI_ALIAS);
    chartContext.addComponentPropertyDefinition("domainZoomable", Res.get().getString("chDomainZoomable"), VFT_DOMAIN_ZOOMABLE);
    chartContext.addComponentPropertyDefinition("rangeZoomable", Res.get().getString("chRangeZoomable"), VFT_RANGE_ZOOMABLE);
  }

  /**
   * Registers properties common to every plot type, each placed in GROUP_PLOT by addPlotPD; plot
   * properties specific to a chart type come from the abstract addPlotProperties().
   */
  private static void addPlotProperties(WAbstractContext chartContext)
  {
    addPlotPD(chartContext, "insets", Res.get().getString("chInsets"), FCRectangleInsets.FORMAT, null).setHelpId("ls_widgets_charts_rectangle_insets");
    addPlotPD(chartContext, "backgroundAlpha", Res.get().getString("chBackgroundAlpha"), VFT_BACKGROUND_ALPHA, null);
    addPlotPD(chartContext, "backgroundPaint", Res.get().getString("chBackgroundPaint"), FCPaint.FORMAT_NULLABLE, null).setHelpId("ls_widgets_paint");
    addPlotPD(chartContext, "backgroundImage", Res.get().getString("chBackgroundImage"), VFT_BACKGROUND_IMAGE, null);
    addPlotPD(chartContext, "backgroundImageAlignment", Res.get().getString("chBackgroundImageAlignment"), VFT_BACKGROUND_IMAGE_ALIGNMENT, null);
    addPlotPD(chartContext, "backgroundImageAlpha", Res.get().getString("chBackgroundImageAlpha"), VFT_BACKGROUND_IMAGE_ALPHA, null);
    addPlotPD(chartContext, "foregroundAlpha", Res.get().getString("chForegroundAlpha"), VFT_FOREGROUND_ALPHA, null);
    addPlotPD(chartContext, "outlineVisible", Res.get().getString("chOutlineVisible"), VFT_OUTLINE_VISIBLE, null);
    addPlotPD(chartContext, "outlinePaint", Res.get().getString("chOutlinePaint"), FCPaint.FORMAT, null).setHelpId("ls_widgets_paint");
    addPlotPD(chartContext, "outlineStroke", Res.get().getString("chOutlineStroke"), FCStroke.FORMAT, null).setHelpId("ls_widgets_stroke");
    addPlotPD(chartContext, "noDataMessage", Res.get().getString("chNoDataMessage"), VFT_NO_DATA_MESSAGE, null);
    addPlotPD(chartContext, "noDataMessageFont", Res.get().getString("chNoDataMessageFont"), FCFont.FORMAT, null).setHelpId("ls_widgets_font");
    addPlotPD(chartContext, "noDataMessagePaint", Res.get().getString("chNoDataMessagePaint"), FCPaint.FORMAT, null).setHelpId("ls_widgets_paint");
  }

  /**
   * Variable definition for component plot property with default group specific for plot properties.
   */
  public static VariableDefinition addPlotPD(WAbstractContext context, String name, String description, TableFormat format, Class valueClass)
  {
    VariableDefinition definition = context.addComponentPropertyDefinition(name, description, format, valueClass, false);
    // The group is set after creation, and the same definition is returned so callers can chain
    // setHelpId.
    definition.setGroup(GROUP_PLOT);
    return definition;
  }

  /**
   * Group identifiers built from a default group and a localized title; the plot and data helper
   * methods assign these to the definitions they create.
   */
  public static final String GROUP_PLOT = ContextUtils.createGroup("default", Res.get().getString("chPlotPropertiesTab"));
  public static final String GROUP_DATA = ContextUtils.createGroup("default", Res.get().getString("chDataPropertiesTab"));

  /**
   * Turns a bindings table into one map per record, keyed by field name, with that field's string
   * value parsed as an Expression. For a record with fields x and y holding {a} and {b}, the entry
   * maps x to Expression({a}) and y to Expression({b}). An empty table gives an empty list, and
   * record order is kept.
   */
  public static ExpressionsList bindingsExpressionList(DataTable chartBindings)
  {
    ExpressionsList result = new ExpressionsList();
    for (DataRecord chartBinding : chartBindings)
    {
      TargetToExpression expressions = new TargetToExpression();
      for (int i = 0; i < chartBinding.getFieldCount(); i++)
      {
        String target = chartBinding.getFormat().getField(i).getName();
        Expression expression = new Expression(chartBinding.getString(i));
        expressions.put(target, expression);
      }
      result.add(expressions);
    }
    return result;
  }

  public WBaseChartContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  public abstract void setDataset(Dataset dataset);

  /**
   * Subclasses build a dataset from per-record expression maps such as those produced by
   * bindingsExpressionList.
   */
  public abstract Dataset buildDataset(ExpressionsList dataExpressions);

  /**
   * Hook for plot properties that only a specific chart type has; createVariableDefinitions calls
   * it after the common plot properties are added.
   */
  public abstract void addPlotProperties();

  @Override
  protected void createVariableDefinitions()
  {
    // Inherited definitions are created first, so the removals in addChartAndPlotProperties act on
    // definitions that are already present.
    super.createVariableDefinitions();

    // Data properties take their format from the component's chart bindings table, so the
    // component must already be set when this runs.
    addDataSourceProperties();

    addChartAndPlotProperties(this);
    addPlotProperties();
    // Plot, chart and title clicks share the base event format; legend-item and axis clicks use
    // the extended formats.
    addEventDefinition(new EventDefinition(E_PLOT_CLICK, EFT_CHART_EVENT, Res.get().getString("chPlotClick")));
    addEventDefinition(new EventDefinition(E_CHART_CLICK, EFT_CHART_EVENT, Res.get().getString("chChartClick")));
    addEventDefinition(new EventDefinition(E_LEGEND_ITEM_CLICK, EFT_LEGEND_ITEM_CLICK, Res.get().getString("chLegendItemClick")));
    addEventDefinition(new EventDefinition(E_TITLE_CLICK, EFT_CHART_EVENT, Res.get().getString("chTitleClick")));
    addEventDefinition(new EventDefinition(E_AXIS_CLICK, EFT_AXIS_CLICK, Res.get().getString("chAxisClick")));
  }

  /**
   * Variable definition for component property with default group specific for data properties.
   */
  public VariableDefinition addDataPD(String name, String description, TableFormat format)
  {
    return addDataPD(name, description, format, null);
  }

  /**
   * Variable definition for component property with default group specific for data properties.
   */
  public VariableDefinition addDataPD(String name, String description, TableFormat format, Class valueClass)
  {
    // Same pattern as the static addPlotPD, but the definition is grouped under GROUP_DATA.
    VariableDefinition definition = addComponentPropertyDefinition(name, description, format, valueClass, false);
    definition.setGroup(GROUP_DATA);
    return definition;
  }

  public void fireChartEvent(ChartMouseEvent event)
  {
    // Null comes back for any entity that is not a plot, chart, title, axis or legend-item entity;
    // such clicks are logged and dropped.
    EventWithData eventWithData = createChartEvent(event);
    if (eventWithData == null)
    {
      Log.CONTEXT_EVENTS.error("Error firing chart event, ChartMouseEvent not handled properly. Chart entity: '" + event.getEntity() + "'");
      return;
    }
    // Every event format derives from EFT_CHART_EVENT, so the mouse, tool tip and area fields
    // exist in each record filled here.
    DataRecord eventDataRec = eventWithData.eventData.rec();
    fillMouseEvent(event.getTrigger(), eventDataRec);
    eventDataRec.setValue(EF_TOOL_TIP_TEXT, event.getEntity().getToolTipText());
    eventDataRec.setValue(EF_AREA, FCShape.toTable(event.getEntity().getArea()));
    fireEvent(eventWithData.event, eventWithData.eventData);
  }

  /**
   * Chooses the event by the clicked entity's class, checking plot, chart and title entities
   * first. For a legend click on series Temp of the plot's second dataset, the record gets
   * datasetIndex 1 and seriesKey Temp.
   */
  protected EventWithData createChartEvent(ChartMouseEvent event)
  {
    if (event.getEntity() instanceof PlotEntity)
    {
      return new EventWithData(E_PLOT_CLICK, new DataRecord(EFT_CHART_EVENT).wrap());
    } else if (event.getEntity() instanceof JFreeChartEntity)
    {
      return new EventWithData(E_CHART_CLICK, new DataRecord(EFT_CHART_EVENT).wrap());
    } else if (event.getEntity() instanceof TitleEntity)
    {
      return new EventWithData(E_TITLE_CLICK, new DataRecord(EFT_CHART_EVENT).wrap());
    } else
    {
      // Built here, inside the fall-through branch, because plot, chart and title clicks never
      // need index lookups.
      PlotAdapterAbstract plotAdapter = createPlotAdapter();
      if (event.getEntity() instanceof AxisEntity)
      {
        AxisEntity axisEntity = (AxisEntity) event.getEntity();
        DataRecord eventDataRecord = new DataRecord(EFT_AXIS_CLICK);
        Axis axis = axisEntity.getAxis();
        // The axis is searched among both domain and range axes, and each index is set only when
        // found, so an unmatched axis gives a record with both index fields unset.
        Integer domainAxisIndex = findDomainAxisIndex(plotAdapter, axis);
        if (domainAxisIndex != null)
        {
          eventDataRecord.setValue(EF_DOMAIN_AXIS_INDEX, domainAxisIndex);
        }
        Integer rangeAxisIndex = findRangeAxisIndex(plotAdapter, axis);
        if (rangeAxisIndex != null)
        {
          eventDataRecord.setValue(EF_RANGE_AXIS_INDEX, rangeAxisIndex);
        }
        return new EventWithData(E_AXIS_CLICK, eventDataRecord.wrap());

      } else if (event.getEntity() instanceof LegendItemEntity)
      {
        LegendItemEntity entity = (LegendItemEntity) event.getEntity();
        DataRecord eventDataRec = new DataRecord(EFT_LEGEND_ITEM_CLICK);
        Integer datasetIndex = findDatasetIndex(plotAdapter, entity.getDataset());
        if (datasetIndex != null)
        {
          eventDataRec.setValue(EF_DATASET_INDEX, datasetIndex);
        }
        eventDataRec.setValue(EF_SERIES_KEY, entity.getSeriesKey());
        return new EventWithData(E_LEGEND_ITEM_CLICK, eventDataRec.wrap());
      }
    }
    // Reached for any other entity type; fireChartEvent treats null as an unhandled click.
    return null;
  }

  /**
   * Any plot that is not an XYPlot is cast to CategoryPlot; the adapter gives both plot kinds one
   * interface for axis and dataset lookup.
   */
  protected PlotAdapterAbstract createPlotAdapter()
  {
    Plot plot = getComponent().getPlot();
    PlotAdapterAbstract plotAdapter;
    if (plot instanceof XYPlot)
    {
      plotAdapter = new XYPlotAdapter((XYPlot) plot);
    } else
    {
      plotAdapter = new CategoryPlotAdapter((CategoryPlot) plot);
    }
    return plotAdapter;
  }

  /**
   * Loads data from connected datasource
   */
  public void loadRealData(Evaluator evaluator) throws AggreGateException
  {
    // Only the first binding that meets every condition below is used; later matches are ignored.
    DataTable dtBindings = getVariable("bindings");
    String expressionString = null;

    for (DataRecord rBinding : dtBindings)
    {
      // A matching target refers to the form schema, to this context by name and to the sourceData
      // entity, names no field, property or parameters, and the binding is flagged to run on
      // startup.
      Reference target = new Reference(rBinding.getString("target"));

      boolean schemaIsForm = "form".equals(target.getSchema());
      // If the target names no context, equals returns false and the binding is skipped.
      boolean contextIsIAm = getName().equals(target.getContext());
      boolean entityIsSourceData = "sourceData".equals(target.getEntity());
      boolean theRestIsNull = null == target.getField() && null == target.getProperty() && target.getParameters().isEmpty();
      boolean onStartup = rBinding.getBoolean("onstartup");

      if (schemaIsForm && contextIsIAm && entityIsSourceData && theRestIsNull && onStartup)
      {
        expressionString = rBinding.getString("expression");
        break;
      }
    }

    if (expressionString != null)
    {
      Expression expression = new Expression(expressionString);
      DataTable newSourceData = evaluator.evaluateToDataTable(expression);

      // The evaluated table's format is cloned with every field made writable, so the source data
      // installed on the component can be edited.
      TableFormat formatClone = newSourceData.getFormat().clone();
      for (FieldFormat ff : formatClone)
      {
        ff.setReadonly(false);
      }

      DataTable clone = new DataTable(formatClone);
      // Rows of the evaluated table are copied into the writable table before it replaces the
      // component's source data.
      DataTableReplication.copy(newSourceData, clone, true, true, true);

      getComponent().setSourceData(clone);
    } else
    {
      // With no startup binding to sourceData there is nothing to load, so a context error naming
      // the source data property is thrown.
      throw new ContextException(MessageFormat.format(Res.get().getString("errNoBindingsToSourceData"), Res.get().getString("chSourceData")));
    }
  }

  /**
   * Loads data from connected datasource, resolving the binding's references against a context of
   * the server.
   */
  public void loadRealData(ContextManager contextManager, Context evaluatorContext) throws AggreGateException
  {
    // Builds an evaluator over the given context manager and default context, with its two
    // remaining constructor arguments passed as null.
    loadRealData(new Evaluator(contextManager, evaluatorContext, null, null));
  }
  
  protected void addDataSourceProperties()
  {
    // sourceData is registered with a null format, while chartBindings takes its format from the
    // component's current bindings table and uses ChartDataBinding as its value class.
    VariableDefinition vd = addDataPD("sourceData", Res.get().getString("chSourceData"), null);
    vd.setHelpId("ls_widgets_charts_data_custom");

    DataTable chartBindings = getComponent().getChartBindings();
    vd = addDataPD("chartBindings", Res.get().getString("chSourceDataBindings"), chartBindings.getFormat(), ChartDataBinding.class);
    vd.setHelpId("ls_widgets_charts_data_custom");
  }

  /**
   * Reads the sourceData variable through the context's variable access, which can throw
   * ContextException.
   */
  public DataTable getSourceData() throws ContextException
  {
    return getVariable("sourceData");
  }

  /**
   * Instance shortcuts to the static addPlotPD, with this context as the target.
   */
  public VariableDefinition addPlotPD(String name, String description, TableFormat format)
  {
    return addPlotPD(this, name, description, format, null);
  }

  public VariableDefinition addPlotPD(String name, String description, TableFormat format, Class valueClass)
  {
    return addPlotPD(this, name, description, format, valueClass);
  }

  /**
   * Variable definition for series property with default group specific for series properties.
   */
  public VariableDefinition addSeriesPD(String name, String description, TableFormat format)
  {
    return addSeriesPD(name, description, format, null);
  }

  public VariableDefinition addSeriesPD(String name, String description, TableFormat format, Class valueClass)
  {
    // Series properties go in the group defined by WRendererChartContext rather than a group of
    // this class.
    VariableDefinition definition = addComponentPropertyDefinition(name, description, format, valueClass, false);
    definition.setGroup(WRendererChartContext.GROUP_SERIES);
    return definition;
  }

  /**
   * Linear search that returns the index of the first domain axis equal to the clicked one, or
   * null. With domain axes at indexes 0 and 1, clicking the second gives 1; the loop bound is the
   * adapter's count of non-null domain axes.
   */
  private Integer findDomainAxisIndex(PlotAdapterAbstract plotAdapter, Axis axis)
  {
    if (axis == null)
    {
      return null;
    }

    for (int i = 0; i < plotAdapter.getDomainNotNullAxisCount(); i++)
    {
      if (axis.equals(plotAdapter.getDomainAxis(i)))
      {
        return i;
      }
    }

    return null;
  }

  /**
   * Same search over the range axes, so an axis can get a range index while its domain index stays
   * null.
   */
  private Integer findRangeAxisIndex(PlotAdapterAbstract plotAdapter, Axis axis)
  {
    if (axis == null)
    {
      return null;
    }

    for (int i = 0; i < plotAdapter.getRangeNotNullAxisCount(); i++)
    {
      if (axis.equals(plotAdapter.getRangeAxis(i)))
      {
        return i;
      }
    }

    return null;
  }

  /**
   * Returns the index of the first plot dataset equal to the given one, or null when the dataset
   * is null or absent from the plot; it is protected, so subclasses can call it.
   */
  protected Integer findDatasetIndex(PlotAdapterAbstract plotAdapter, Dataset dataset)
  {
    if (dataset == null)
    {
      return null;
    }

    for (int i = 0; i < plotAdapter.getDatasetCount(); i++)
    {
      if (dataset.equals(plotAdapter.getDataset(i)))
      {
        return i;
      }
    }

    return null;
  }

  /**
   * Pairs an event name with its one-record data table; the outer class reads the private fields
   * directly, which Java allows for inner classes.
   */
  public class EventWithData
  {
    private final String event;
    private final DataTable eventData;

    public EventWithData(String event, DataTable eventData)
    {
      super();
      this.event = event;
      this.eventData = eventData;
    }

  }

  /**
   * Named type for one binding record's map from target field name to expression.
   */
  public static class TargetToExpression extends HashMap<String, Expression>
  {
  }

  /**
   * Ordered list of those maps, one per bindings record, as built by bindingsExpressionList.
   */
  public static class ExpressionsList extends ArrayList<TargetToExpression>
  {
  }

  /**
   * Transformer for commons-collections operations that maps each VariableDefinition to its name;
   * any other object type makes the cast throw ClassCastException.
   */
  public static class VDToNameTransformer implements Transformer
  {

    @Override
    public Object transform(Object o)
    {
      return ((VariableDefinition) o).getName();
    }

  }

  public static final String INDEX = "index";
  /**
   * Shared key field for an index, whose validator bounds are built from 0 and Integer.MAX_VALUE.
   */
  public static final FieldFormat INDEX_FORMAT = FieldFormat.create("<" + INDEX + "><I><D=" + Cres.get().getString("index") + "><F=K><V=<L=0 " + Integer.MAX_VALUE + ">>");
  static
  {
    // This last static block runs after every static field above is initialized; the bindings tie
    // the enabled state of the outlinePaint and outlineStroke properties to the outlineVisible
    // value.
    VFT_OUTLINE_VISIBLE.addBinding("outlinePaint$#enabled", "{outlineVisible}");
    VFT_OUTLINE_VISIBLE.addBinding("outlineStroke$#enabled", "{outlineVisible}");

    // Integer selection field whose values are JFreeChart Align constants with localized labels;
    // it is added to the format that addPlotProperties registers as backgroundImageAlignment.
    FieldFormat<Integer> ff = FieldFormat.create("backgroundImageAlignment", FieldFormat.INTEGER_FIELD, Res.get().getString("chBackgroundImageAlignment"));
    ff.addSelectionValue(Align.CENTER, Cres.get().getString("wCenter"));
    ff.addSelectionValue(Align.TOP, Cres.get().getString("wTop"));
    ff.addSelectionValue(Align.BOTTOM, Cres.get().getString("wBottom"));
    ff.addSelectionValue(Align.LEFT, Cres.get().getString("wLeft"));
    ff.addSelectionValue(Align.RIGHT, Cres.get().getString("wRight"));
    ff.addSelectionValue(Align.TOP_LEFT, Cres.get().getString("wTopLeft"));
    ff.addSelectionValue(Align.TOP_RIGHT, Cres.get().getString("wTopRight"));
    ff.addSelectionValue(Align.BOTTOM_LEFT, Cres.get().getString("wBottomLeft"));
    ff.addSelectionValue(Align.BOTTOM_RIGHT, Cres.get().getString("wBottomRight"));
    ff.addSelectionValue(Align.FIT_HORIZONTAL, Res.get().getString("chFitHorizontal"));
    ff.addSelectionValue(Align.FIT_VERTICAL, Res.get().getString("chFitVertical"));
    ff.addSelectionValue(Align.FIT, Res.get().getString("chFit"));
    VFT_BACKGROUND_IMAGE_ALIGNMENT.addField(ff);
  }
}
