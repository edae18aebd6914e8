/*
 * Base context for chart widgets: it declares the properties a chart exposes for editing and loads
 * the chart's source data. createVariableDefinitions first lets the superclass create the common
 * definitions and then adds the data-source properties. Next it removes several generic component
 * properties and adds the shared plot and chart properties, and last it adds the subclass's own
 * plot properties. The static helpers let other widget contexts reuse the same chart and plot
 * property set. bindingsExpressionList turns each chart-binding row into a map from field name to
 * expression, and subclasses pass that list to buildDataset to build their Dataset.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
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
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.chart.converters.FCTextTitle;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.collections.Transformer;
import org.jfree.chart.title.ImageTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.Dataset;

public abstract class WBaseChartContext<T extends WBaseChart> extends WAbstractContext<T>
{
  /**
   * Each of these formats is built with the arguments 1, 1 and a field encoding, and each backs
   * one of the plot or chart property definitions added below.
   */
  private static final TableFormat VFT_ANTI_ALIAS = new TableFormat(1, 1, "<antiAlias><B><A=1>");
  private static final TableFormat VFT_BORDER_VISIBLE = new TableFormat(1, 1, "<borderVisible><B><A=0>");
  private static final TableFormat VFT_BACKGROUND_ALPHA = new TableFormat(1, 1, "<backgroundAlpha><F><D=Background Alpha><A=1.0><V=<L=0 1>>");
  private static final TableFormat VFT_FOREGROUND_ALPHA = new TableFormat(1, 1, "<foregroundAlpha><F><D=Foreground Alpha><A=1.0><V=<L=0 1>>");
  /**
   * The default no-data text is read from the resources once, when the class loads, and is then
   * kept in the format string.
   */
  private static final TableFormat VFT_NO_DATA_MESSAGE = new TableFormat(1, 1, new StringBuilder().append("<noDataMessage><S><D=No Data Message><A=").append(Res.get().getString("chNoData")).append("><F=N>").toString());
  private static final TableFormat VFT_OUTLINE_VISIBLE = new TableFormat(1, 1, "<outlineVisible><B><A=1><D=Outline Visible>");

  private static final TableFormat VFT_BACKGROUND_IMAGE = new TableFormat(1, 1, new StringBuilder().append("<backgroundImage><A><F=IN><D=").append(Res.get().getString("chBackgroundImage")).append(">").append("<E=").append("image").append(">").toString());
  /**
   * This format is created without fields; the static block below adds its single alignment field,
   * so it must not be used before class initialisation finishes.
   */
  private static final TableFormat VFT_BACKGROUND_IMAGE_ALIGNMENT = new TableFormat(1, 1);
  private static final TableFormat VFT_BACKGROUND_IMAGE_ALPHA = new TableFormat(1, 1, "<backgroundImageAlpha><F><V=<L=0 1>>");

  /**
   * Each group string joins "default" with a localized tab name; addPlotPD assigns GROUP_PLOT and
   * addDataPD assigns GROUP_DATA.
   */
  public static final String GROUP_PLOT = ContextUtils.createGroup(new String[] { "default", Res.get().getString("chPlotPropertiesTab") });
  public static final String GROUP_DATA = ContextUtils.createGroup(new String[] { "default", Res.get().getString("chDataPropertiesTab") });

  public static final String INDEX = "index";
  /**
   * Integer key field whose allowed values run from 0 up to 2147483647, the largest int.
   */
  public static final FieldFormat INDEX_FORMAT = FieldFormat.create(new StringBuilder().append("<index><I><D=").append(Cres.get().getString("index")).append("><F=K><V=<L=0 ").append(2147483647).append(">>").toString());

  static
  {
    // These bindings tie the enabled state of the outline paint and outline stroke properties to
    // the outlineVisible value.
    VFT_OUTLINE_VISIBLE.addBinding("outlinePaint$#enabled", "{outlineVisible}");
    VFT_OUTLINE_VISIBLE.addBinding("outlineStroke$#enabled", "{outlineVisible}");

    // The alignment values combine the single-side values, going by their labels: top-left 5 is
    // 1+4, bottom-right 10 is 2+8, fit horizontal 12 is 4+8, fit vertical 3 is 1+2, and fit 15
    // sets all four.
    FieldFormat ff = FieldFormat.create("backgroundImageAlignment", 'I', Res.get().getString("chBackgroundImageAlignment"));
    ff.addSelectionValue(Integer.valueOf(0), Cres.get().getString("wCenter"));
    ff.addSelectionValue(Integer.valueOf(1), Cres.get().getString("wTop"));
    ff.addSelectionValue(Integer.valueOf(2), Cres.get().getString("wBottom"));
    ff.addSelectionValue(Integer.valueOf(4), Cres.get().getString("wLeft"));
    ff.addSelectionValue(Integer.valueOf(8), Cres.get().getString("wRight"));
    ff.addSelectionValue(Integer.valueOf(5), Cres.get().getString("wTopLeft"));
    ff.addSelectionValue(Integer.valueOf(9), Cres.get().getString("wTopRight"));
    ff.addSelectionValue(Integer.valueOf(6), Cres.get().getString("wBottomLeft"));
    ff.addSelectionValue(Integer.valueOf(10), Cres.get().getString("wBottomRight"));
    ff.addSelectionValue(Integer.valueOf(12), Res.get().getString("chFitHorizontal"));
    ff.addSelectionValue(Integer.valueOf(3), Res.get().getString("chFitVertical"));
    ff.addSelectionValue(Integer.valueOf(15), Res.get().getString("chFit"));
    VFT_BACKGROUND_IMAGE_ALIGNMENT.addField(ff);
  }

  public WBaseChartContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  /**
   * Static so that any WAbstractContext can get the chart property set: it removes the generic
   * properties first, then adds the plot group and then the chart-level properties.
   */
  public static void addChartAndPlotProperties(WAbstractContext chartContext)
  {
    removeComponentProperties(chartContext);
    addPlotProperties(chartContext);
    addChartProperties(chartContext);
  }

  /**
   * Removes five inherited component definitions from the given context.
   */
  public static void removeComponentProperties(WAbstractContext chartContext)
  {
    chartContext.removeVariableDefinition("enabled");
    chartContext.removeVariableDefinition("font");
    chartContext.removeVariableDefinition("toolTipText");
    chartContext.removeVariableDefinition("foreground");
    chartContext.removeVariableDefinition("opaque");
  }

  /**
   * These chart-level definitions are added without a group. The three subtitle properties hold
   * lists made with createListFormat, with TextTitle, LegendTitle or ImageTitle as the element
   * class.
   */
  public static void addChartProperties(WAbstractContext chartContext)
  {
    chartContext.addComponentPropertyDefinition("borderVisible", Res.get().getString("chChartBorderVisible"), VFT_BORDER_VISIBLE);
    chartContext.addComponentPropertyDefinition("borderPaint", Res.get().getString("chChartBorderPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    chartContext.addComponentPropertyDefinition("borderStroke", Res.get().getString("chChartBorderStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    chartContext.addComponentPropertyDefinition("padding", Res.get().getString("chPadding"), FCRectangleInsets.FORMAT).setHelpId("ls_widgets_charts_rectangle_insets");

    chartContext.addComponentPropertyDefinition("title", Res.get().getString("chTitle"), FCTextTitle.FORMAT).setHelpId("ls_widgets_charts_title");
    chartContext.addComponentPropertyDefinition("textSubtitles", Res.get().getString("chTextSubtitles"), createListFormat(FCTextTitle.FORMAT), TextTitle.class).setHelpId("ls_widgets_charts_title");
    chartContext.addComponentPropertyDefinition("legendSubtitles", Res.get().getString("chLegendSubtitles"), createListFormat(FCLegendTitle.FORMAT), LegendTitle.class);
    chartContext.addComponentPropertyDefinition("imageSubtitles", Res.get().getString("chImageSubtitles"), createListFormat(FCImageTitle.FORMAT), ImageTitle.class).setHelpId("ls_widgets_charts_image_subtitle");
    chartContext.addComponentPropertyDefinition("antiAlias", Res.get().getString("chAntiAlias"), VFT_ANTI_ALIAS);
  }

  /**
   * Each plot property goes through the static addPlotPD with a null value class, which puts it in
   * GROUP_PLOT; the paint, stroke, font and insets entries also get help ids.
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

  @Override
  protected void createVariableDefinitions()
  {
    // The superclass must run first, because removeComponentProperties inside
    // addChartAndPlotProperties deletes definitions it created.
    super.createVariableDefinitions();

    addDataSourceProperties();
    addChartAndPlotProperties(this);
    // This is the subclass's abstract addPlotProperties(), not the private static overload called
    // through addChartAndPlotProperties above, so chart-specific properties come after the shared
    // ones.
    addPlotProperties();
  }

  /**
   * Shared by the static setup and the instance overloads: it adds the definition through the
   * context and then moves it into GROUP_PLOT.
   */
  public static VariableDefinition addPlotPD(WAbstractContext context, String name, String description, TableFormat format, Class valueClass)
  {
    VariableDefinition definition = context.addComponentPropertyDefinition(name, description, format, valueClass, false);
    definition.setGroup(GROUP_PLOT);
    return definition;
  }

  /**
   * Subclasses build their Dataset from the per-row expression maps produced by
   * bindingsExpressionList.
   */
  public abstract Dataset buildDataset(ExpressionsList paramList);

  /**
   * Evaluates the startup binding that writes to this chart's sourceData and stores the result on
   * the component. If no such binding is found, a ContextException with a localized message is
   * thrown.
   */
  public void loadRealData(ContextManager contextManager, Context evaluatorContext)
    throws AggreGateException
  {
    DataTable dtBindings = (DataTable)getVariable("bindings");

    // Find the startup binding that targets this component's sourceData property
    String expressionString = null;
    // The loop stops at the first record that matches, so any later matching bindings are ignored.
    for (DataRecord rBinding : dtBindings)
    {
      Reference target = new Reference(rBinding.getString("target"));
      boolean schemaIsForm = "form".equals(target.getSchema());
      boolean contextIsIAm = getName().equals(target.getContext());
      boolean entityIsSourceData = "sourceData".equals(target.getEntity());
      // The target must name the whole sourceData entity, with no field, property or parameters,
      // or the record is skipped.
      boolean theRestIsNull = (target.getField() == null) && (target.getProperty() == null) && (target.getParameters().isEmpty());
      boolean onStartup = rBinding.getBoolean("onstartup");

      if ((schemaIsForm) && (contextIsIAm) && (entityIsSourceData) && (theRestIsNull) && (onStartup))
      {
        expressionString = rBinding.getString("expression");
        break;
      }

    }

    if (expressionString != null)
    {
      Expression expression = new Expression(expressionString);
      // The evaluator works against the caller's context manager and context; its other two
      // arguments are passed as null.
      Evaluator evaluator = new Evaluator(contextManager, evaluatorContext, null, null);
      DataTable newSourceData = evaluator.evaluateToDataTable(expression);

      // The format is cloned so that its fields can be made writable without changing the format
      // of the evaluated table.
      TableFormat formatClone = newSourceData.getFormat().clone();
      for (FieldFormat ff : formatClone) {
        ff.setReadonly(false);
      }
      DataTable clone = new DataTable(formatClone);
      DataTableReplication.copy(newSourceData, clone, true, true, true);
      ((WBaseChart)getComponent()).setSourceData(clone);
    }
    else
    {
      // The message is filled with the localized name of the sourceData property.
      throw new ContextException(MessageFormat.format(Res.get().getString("errNoBindingsToSourceData"), new Object[] { Res.get().getString("chSourceData") }));
    }
  }

  /**
   * Registers sourceData with a null format, and chartBindings with the format of the component's
   * current chart-bindings table and ChartDataBinding as its value class, both in GROUP_DATA; it
   * needs the component to be set already.
   */
  protected void addDataSourceProperties()
  {
    VariableDefinition vd = addDataPD("sourceData", Res.get().getString("chSourceData"), null);
    vd.setHelpId("ls_widgets_charts_data_custom");

    DataTable chartBindings = ((WBaseChart)getComponent()).getChartBindings();
    vd = addDataPD("chartBindings", Res.get().getString("chSourceDataBindings"), chartBindings.getFormat(), ChartDataBinding.class);
    vd.setHelpId("ls_widgets_charts_data_custom");
  }

  public abstract void addPlotProperties();

  /**
   * Builds one map per binding row: every field name maps to an Expression parsed from that
   * field's string value. For example, a table with fields x and y and two rows gives a list of
   * two maps, each holding the keys x and y. The maps are HashMaps, so they do not keep field
   * order.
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

  /**
   * Returns the current value of the sourceData variable, cast to DataTable.
   */
  public DataTable getSourceData() throws ContextException
  {
    return ((DataTable)getVariable("sourceData"));
  }

  public VariableDefinition addDataPD(String name, String description, TableFormat format)
  {
    return addDataPD(name, description, format, null);
  }

  /**
   * Puts the new definition in GROUP_DATA, next to sourceData and chartBindings.
   */
  public VariableDefinition addDataPD(String name, String description, TableFormat format, Class valueClass)
  {
    VariableDefinition definition = addComponentPropertyDefinition(name, description, format, valueClass, false);
    definition.setGroup(GROUP_DATA);
    return definition;
  }

  /**
   * This instance overload and the next one hand off to the static addPlotPD with this context.
   */
  public VariableDefinition addPlotPD(String name, String description, TableFormat format)
  {
    return addPlotPD(this, name, description, format, null);
  }

  public VariableDefinition addPlotPD(String name, String description, TableFormat format, Class valueClass)
  {
    return addPlotPD(this, name, description, format, valueClass);
  }

  public VariableDefinition addSeriesPD(String name, String description, TableFormat format)
  {
    return addSeriesPD(name, description, format, null);
  }

  /**
   * Series properties use the group constant declared in WRendererChartContext.
   */
  public VariableDefinition addSeriesPD(String name, String description, TableFormat format, Class valueClass)
  {
    VariableDefinition definition = addComponentPropertyDefinition(name, description, format, valueClass, false);
    definition.setGroup(WRendererChartContext.GROUP_SERIES);
    return definition;
  }
  /**
   * Ordered list with one map per chart-binding row, in the order the rows are read from the
   * table.
   */
  public static class ExpressionsList extends ArrayList<WBaseChartContext.TargetToExpression> {
  }
  /**
   * Maps a binding field name to the expression parsed from that field.
   */
  public static class TargetToExpression extends HashMap<String, Expression> {
  }
  /**
   * Subclasses apply a Dataset, for example one returned by buildDataset.
   */
  public abstract void setDataset(Dataset paramDataset);

  /**
   * Commons Collections Transformer that maps a VariableDefinition to its name; any other input
   * fails with a ClassCastException.
   */
  public static class VDToNameTransformer
    implements Transformer
  {
    public Object transform(Object o)
    {
      return ((VariableDefinition)o).getName();
    }
  }
}
