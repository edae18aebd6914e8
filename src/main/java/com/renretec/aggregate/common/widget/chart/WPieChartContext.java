/*
 * Defines the editable properties of the pie chart widget and builds its pie data from bound
 * source rows. At class load, the first static block fills the choice converters. The TableFormat
 * constants are built next, and the second static block then wires enablement bindings onto the 3D
 * format. createVariableDefinitions runs the base definitions, narrows chartBindings and adds the
 * label properties, while the overridden addPlotProperties adds plot properties followed by
 * section properties. buildDataset evaluates each series/value expression pair per source row into
 * a DefaultPieDataset, and setDataset hands a dataset to the component's PiePlot.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCPieSectionLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCPieToolTipGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCRectangleInsets;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import org.apache.log4j.Logger;
import org.jfree.chart.plot.PieLabelLinkStyle;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Property context for the pie chart widget. It adds plot, label and section properties to the
 * base chart ones and turns bound source rows into a pie dataset.
 */
public class WPieChartContext extends WBaseChartContext<WComponentContext, WPieChart>
{
  /**
   * Converter whose choices tie a key string and a localized label to each JFreeChart
   * PieLabelLinkStyle constant; VFT_LABEL_LINK_STYLE builds its field format from it.
   */
  private static final ChoicesConverter FC_PIE_LABEL_LINK_STYLE = new ChoicesConverter(PieLabelLinkStyle.class);
  /**
   * Shape converter holding two legend item shapes; it is filled in the static block below.
   */
  private static final ChoicesConverter FC_SHAPES = new ChoicesConverter(Shape.class);
  
  /**
   * Static blocks and fields initialize in textual order. The choices must be filled before
   * VFT_LABEL_LINK_STYLE calls createFieldFormat on this converter.
   */
  static
  {
    // Each add pairs a key string, a localized label fetched from Res and the constant it stands
    // for, so the stored key "quad" is tied to PieLabelLinkStyle.QUAD_CURVE.
    FC_PIE_LABEL_LINK_STYLE.add("standard", Res.get().getString("chStandard"), PieLabelLinkStyle.STANDARD);
    FC_PIE_LABEL_LINK_STYLE.add("quad", Res.get().getString("chQuad"), PieLabelLinkStyle.QUAD_CURVE);
    FC_PIE_LABEL_LINK_STYLE.add("cubic", Res.get().getString("chCubic"), PieLabelLinkStyle.CUBIC_CURVE);
    
    // Registration is global, so any table conversion of a PieLabelLinkStyle value uses these
    // three choices.
    DataTableConversion.registerFormatConverter(FC_PIE_LABEL_LINK_STYLE);
    
    // The two shape choices reuse the legend box and circle shapes that Plot already defines as
    // constants.
    FC_SHAPES.add("rectangle", Res.get().getString("chRectangle"), Plot.DEFAULT_LEGEND_ITEM_BOX);
    FC_SHAPES.add("ellipse", Res.get().getString("chEllipse"), Plot.DEFAULT_LEGEND_ITEM_CIRCLE);
  }
  
  /**
   * Each field name inside these specs equals the property name it is registered under below. The
   * 3D bindings also refer to the names depthFactor, darkerSides and explodePercents, so renaming
   * a field means updating those bindings too.
   */
  private static final TableFormat VFT_3D = new TableFormat(1, 1, "<chart3D><B><D=Pie Chart 3D><A=0>");
  private static final TableFormat VFT_DEPTH_FACTOR = new TableFormat(1, 1, "<depthFactor><F><V=<L=0 1>>");
  private static final TableFormat VFT_DARKER_SIDES = new TableFormat(1, 1, "<darkerSides><B><A=1>");
  private static final TableFormat VFT_AUTO_POPULATE_SECTION_OUTLINE_PAINTS = new TableFormat(1, 1, "<autoPopulateSectionOutlinePaints><B><D=Auto poulate section outline paint><A=0>");
  private static final TableFormat VFT_AUTO_POPULATE_SECTION_OUTLINE_STROKES = new TableFormat(1, 1, "<autoPopulateSectionOutlineStrokes><B><D=Auto populate section outline stroke><A=0>");
  private static final TableFormat VFT_AUTO_POPULATE_SECTION_PAINTS = new TableFormat(1, 1, "<autoPopulateSectionPaints><B><D=Auto populate section paint><A=1>");
  private static final TableFormat VFT_CIRCULAR = new TableFormat(1, 1, "<circular><B><D=Circular><A=1>");
  /**
   * The direction field spec comes from the shared rotation converter instead of a literal string,
   * so its choices are the ones that converter defines.
   */
  private static final TableFormat VFT_DIRECTION = new TableFormat(1, 1, ChartConverters.FC_ROTATION.createFieldFormat("direction"));
  private static final TableFormat VFT_IGNORE_NULL_VALUES = new TableFormat(1, 1, "<ignoreNullValues><B><A=0><D=Ingnore null values>");
  private static final TableFormat VFT_IGNORE_ZERO_VALUES = new TableFormat(1, 1, "<ignoreZeroValues><B><A=0><D=Ingnore zero values>");
  private static final TableFormat VFT_INTERIOR_GAP = new TableFormat(1, 1, "<interiorGap><F><A=0.08><D=Interior gap><V=<L=0 1>>");
  private static final TableFormat VFT_LABEL_GAP = new TableFormat(1, 1, "<labelGap><F><V=<L=0 1>>");
  private static final TableFormat VFT_LABEL_LINK_MARGIN = new TableFormat(1, 1, "<labelLinkMargin><F><V=<L=0 1>>");
  private static final TableFormat VFT_LABEL_LINK_STYLE = new TableFormat(1, 1, FC_PIE_LABEL_LINK_STYLE.createFieldFormat("labelLinkStyle"));
  private static final TableFormat VFT_LABEL_LINKS_VISIBLE = new TableFormat(1, 1, "<labelLinksVisible><B><A=1>");
  private static final TableFormat VFT_MAXIMUM_LABEL_WIDTH = new TableFormat(1, 1, "<maximumLabelWidth><F><A=0.14><V=<L=0 1>>");
  private static final TableFormat VFT_MINIMUM_ARC_ANGLE_TO_DRAW = new TableFormat(1, 1, "<minimumArcAngleToDraw><F><A=1.0E-5>");
  private static final TableFormat VFT_SECTION_OUTLINES_VISIBLE = new TableFormat(1, 1, "<sectionOutlinesVisible><B><A=1>");
  private static final TableFormat VFT_SHADOW_X_OFFSET = new TableFormat(1, 1, "<shadowXOffset><F><A=4.0>");
  private static final TableFormat VFT_SHADOW_Y_OFFSET = new TableFormat(1, 1, "<shadowYOffset><F><A=4.0>");
  private static final TableFormat VFT_SIMPLE_LABELS = new TableFormat(1, 1, "<simpleLabels><B><A=0>");
  private static final TableFormat VFT_START_ANGLE = new TableFormat(1, 1, "<startAngle><F><A=90.0>");
  
  /**
   * Map formats keyed by WBaseChart.SERIES_FORMAT, so each series gets its own paint, explode
   * percent or outline stroke.
   */
  public static final TableFormat VFT_SECTION_PAINTS = createMapFormat(WBaseChart.SERIES_FORMAT, DataTableConversion.createTableField("sectionPaints", Cres.get().getString("wPaint"), FCPaint.FORMAT));
  /**
   * The localized percents label is concatenated into the spec text; the field inside the map is
   * named explodePercents, matching the binding target in the static block below.
   */
  public static final TableFormat VFT_EXPLODE_PERCENTS = createMapFormat(WBaseChart.SERIES_FORMAT, FieldFormat.create("<explodePercents><F><D=" + Res.get().getString("chPercents") + "><A=0.0>"));
  public static final TableFormat VFT_SECTION_OUTLINE_STROKES = createMapFormat(WBaseChart.SERIES_FORMAT, DataTableConversion.createTableField("sectionOutlineStrokes", Res.get().getString("chStroke"), FCStroke.FORMAT));
  
  /**
   * Each group string combines "default" with a localized tab name. addLabelPD assigns GROUP_LABEL
   * and addSectionPD assigns GROUP_SECTION to every definition they create.
   */
  private static final String GROUP_LABEL = ContextUtils.createGroup(new String[] { "default", Res.get().getString("chLabelPropertiesTab") });
  private static final String GROUP_SECTION = ContextUtils.createGroup(new String[] { "default", Res.get().getString("chSectionsPropertiesTab") });
  
  /**
   * Must follow the VFT_3D declaration, since static initializers run top to bottom. Depth factor
   * and darker sides are enabled only for a 3D chart, and explode percents only for a flat one.
   */
  static
  {
    // The binding targets name fields of other properties, and the expressions read this format's
    // chart3D field. The negation on the third binding makes explodePercents the opposite of the
    // other two, so one toggle always switches between the two sets.
    VFT_3D.addBinding("depthFactor$#enabled", "{chart3D}");
    VFT_3D.addBinding("darkerSides$#enabled", "{chart3D}");
    VFT_3D.addBinding("explodePercents$#enabled", "!{chart3D}");
  }
  
  /**
   * Passes the widget component and its editor template straight to the base chart context.
   */
  public WPieChartContext(WPieChart component, WidgetTemplate editor)
  {
    super(component, editor);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Must come before the lookup below, which needs the chartBindings definition created by the
    // base class.
    super.createVariableDefinitions();
    
    // Runs after the superclass has defined chartBindings; it narrows the value class to
    // ChartDataBinding.
    getVariableDefinition("chartBindings").setValueClass(ChartDataBinding.class);
    
    // Label properties are added here rather than inside addPlotProperties, after every base
    // definition exists.
    addLabelProperties();
  }
  
  /**
   * Label properties carry no value class and sit on their own "Label" tab.
   */
  public VariableDefinition addLabelPD(String name, String description, TableFormat fs)
  {
    VariableDefinition vd = addComponentPropertyDefinition(name, description, fs, null, false);
    vd.setGroup(GROUP_LABEL);
    return vd;
  }
    
  @Override
  public void addPlotProperties()
  {
    // chart3D is registered first; its format carries the bindings that enable depthFactor,
    // darkerSides and explodePercents.
    addPlotPD("chart3D", Res.get().getString("ch3D"), VFT_3D);
    addPlotPD("depthFactor", Res.get().getString("chDepthFactor"), VFT_DEPTH_FACTOR);
    addPlotPD("darkerSides", Res.get().getString("chDarkerSides"), VFT_DARKER_SIDES);
    addPlotPD("startAngle", Res.get().getString("chStartAngle"), VFT_START_ANGLE);
    addPlotPD("direction", Res.get().getString("chDirection"), VFT_DIRECTION);
    addPlotPD("interiorGap", Res.get().getString("chInteriorGap"), VFT_INTERIOR_GAP);
    addPlotPD("circular", Res.get().getString("chCircular"), VFT_CIRCULAR);
    addPlotPD("ignoreNullValues", Res.get().getString("chIgnoreNullValues"), VFT_IGNORE_NULL_VALUES);
    addPlotPD("ignoreZeroValues", Res.get().getString("chIgnoreZeroValues"), VFT_IGNORE_ZERO_VALUES);
    
    // Paint, stroke, font, shape and insets properties reuse the shared converter formats and
    // attach a help id; boolean and numeric ones use the local VFT formats and have none.
    addPlotPD("shadowPaint", Res.get().getString("chShadowPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addPlotPD("shadowXOffset", Res.get().getString("chShadowXOffset"), VFT_SHADOW_X_OFFSET);
    addPlotPD("shadowYOffset", Res.get().getString("chShadowYOffset"), VFT_SHADOW_Y_OFFSET);
    
    // The label and tooltip generators use the nullable variants of their converter formats.
    addPlotPD("labelGenerator", Res.get().getString("chLabelGenerator"), FCPieSectionLabelGenerator.FORMAT_NULLABLE);
    addPlotPD("toolTipGenerator", Res.get().getString("chToolTipGenerator"), FCPieToolTipGenerator.FORMAT_NULLABLE);
    
    addPlotPD("minimumArcAngleToDraw", Res.get().getString("chMinimumArcAngleToDraw"), VFT_MINIMUM_ARC_ANGLE_TO_DRAW);
    
    addPlotPD("legendItemShape", Res.get().getString("chLegendItemShape"), FCShape.FORMAT).setHelpId("ls_widgets_shape");
    
    // Section properties are added last, so they follow the plot properties.
    addSectionProperties();
  }
  
  @Override
  public void setDataset(Dataset dataSet)
  {
    // The component's plot must be a PiePlot and the dataset a PieDataset; anything else fails
    // with ClassCastException.
    PiePlot plot = (PiePlot) getComponent().getPlot();
    // Replaces whatever dataset the plot held, so each call swaps in the latest data.
    plot.setDataset((PieDataset) dataSet);
  }
  
  /**
   * Evaluates every series/value expression pair against every source row. A repeated series key
   * overwrites its earlier value, so with rows ("A", 1) and ("A", 3) the slice A ends up as 3.
   */
  @Override
  public DefaultPieDataset buildDataset(ExpressionsList expressionList)
  {
    // An evaluation error is logged, not thrown. The rows set before the error are still returned,
    // and null comes back only if the failure happens before the dataset is created.
    DefaultPieDataset result = null;
    try
    {
      // The evaluator is bound to the component's source data table; expressions resolve fields
      // against the row set below.
      Evaluator evaluator = new Evaluator(getComponent().getSourceData());
      result = new DefaultPieDataset();
      // With zero source rows the loop never runs and an empty dataset is returned.
      for (int i = 0; i < getComponent().getSourceData().getRecordCount(); i++)
      {
        // Points field references in the expressions at row i.
        evaluator.getDefaultResolver().setDefaultRow(i);
        // Every pair runs for every row, so two pairs over three rows give six setValue calls.
        for (TargetToExpression targetToExpression : expressionList)
        {
          // The series expression yields the slice key and the value expression its size.
          // DefaultPieDataset rejects a null key with IllegalArgumentException, which is not an
          // AggreGateException and is not caught below.
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          Number value = evaluator.evaluateToNumber(targetToExpression.get("value"));
          
          // A new key is appended in first-seen order, and a repeated key keeps its first position
          // while its value is replaced.
          result.setValue(key, value);
        }
      }
    }
    catch (AggreGateException e)
    {
      // Logged under the "ag.expressions" logger with the message and stack trace; the caller
      // receives the partly filled dataset or null.
      Logger.getLogger("ag.expressions").error(e.getMessage(), e);
    }
    
    return result;
  }
  
  private void addSectionProperties()
  {
    // explodePercents comes first on the Sections tab; it is enabled only while chart3D is false.
    addSectionPD("explodePercents", Res.get().getString("chExplodePercents"), VFT_EXPLODE_PERCENTS);
    addSectionPD("baseSectionPaint", Res.get().getString("chDefaultSectionPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addSectionPD("autoPopulateSectionPaints", Res.get().getString("chAutoPopulateSectionPaints"), VFT_AUTO_POPULATE_SECTION_PAINTS);
    // Map properties pass a value class (Paint or Stroke) through the four-argument overload,
    // while scalar section properties use the three-argument one.
    addSectionPD("sectionPaints", Res.get().getString("chSectionPaintMap"), VFT_SECTION_PAINTS, Paint.class).setHelpId("ls_widgets_paint");
    
    addSectionPD("sectionOutlinesVisible", Res.get().getString("chSectionOutlinesVisible"), VFT_SECTION_OUTLINES_VISIBLE);
    addSectionPD("baseSectionOutlinePaint", Res.get().getString("chDefaultSectionOutlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addSectionPD("autoPopulateSectionOutlinePaints", Res.get().getString("chAutoPopulateSectionOutlinePaints"), VFT_AUTO_POPULATE_SECTION_OUTLINE_PAINTS);
    // Reuses the section paint map format, so its inner field is also named "sectionPaints".
    addSectionPD("sectionOutlinePaints", Res.get().getString("chSectionOutlinePaints"), VFT_SECTION_PAINTS, Paint.class).setHelpId("ls_widgets_paint");
    addSectionPD("baseSectionOutlineStroke", Res.get().getString("chDefaultSectionOutlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addSectionPD("autoPopulateSectionOutlineStrokes", Res.get().getString("chAutoPopulateSectionOutlineStrokes"), VFT_AUTO_POPULATE_SECTION_OUTLINE_STROKES);
    // The stroke map uses its own format, whose inner field is named sectionOutlineStrokes.
    addSectionPD("sectionOutlineStrokes", Res.get().getString("chSectionOutlineStrokes"), VFT_SECTION_OUTLINE_STROKES, Stroke.class).setHelpId("ls_widgets_stroke");
  }
  
  private void addLabelProperties()
  {
    // Numeric and boolean label settings use the local VFT formats; paints, strokes, the font and
    // the insets use the shared converter formats with help ids.
    addLabelPD("labelGap", Res.get().getString("chLabelGap"), VFT_LABEL_GAP);
    addLabelPD("maximumLabelWidth", Res.get().getString("chMaximumLabelWidth"), VFT_MAXIMUM_LABEL_WIDTH);
    addLabelPD("labelLinksVisible", Res.get().getString("chLabelLinksVisible"), VFT_LABEL_LINKS_VISIBLE);
    addLabelPD("labelLinkStyle", Res.get().getString("chLabelLinkStyle"), VFT_LABEL_LINK_STYLE);
    addLabelPD("labelLinkMargin", Res.get().getString("chLabelLinkMargin"), VFT_LABEL_LINK_MARGIN);
    addLabelPD("labelLinkPaint", Res.get().getString("chLabelLinkPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addLabelPD("labelLinkStroke", Res.get().getString("chLabelLinkStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addLabelPD("labelFont", Res.get().getString("chLabelFont"), FCFont.FORMAT).setHelpId("ls_widgets_font");
    addLabelPD("labelPaint", Res.get().getString("chLabelPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addLabelPD("labelBackgroundPaint", Res.get().getString("chLabelBackgroundPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addLabelPD("labelOutlinePaint", Res.get().getString("chLabelOutlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addLabelPD("labelOutlineStroke", Res.get().getString("chLabelOutlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addLabelPD("labelShadowPaint", Res.get().getString("chLabelShadowPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addLabelPD("labelPadding", Res.get().getString("chLabelPadding"), FCRectangleInsets.FORMAT).setHelpId("ls_widgets_charts_rectangle_insets");
    addLabelPD("simpleLabels", Res.get().getString("chSimpleLabels"), VFT_SIMPLE_LABELS);
    addLabelPD("simpleLabelOffset", Res.get().getString("chSimpleLabelOffset"), FCRectangleInsets.FORMAT).setHelpId("ls_widgets_charts_rectangle_insets");
  }
  
  public VariableDefinition addSectionPD(String name, String description, TableFormat fs)
  {
    // Delegates with a null value class, matching what addLabelPD passes.
    return addSectionPD(name, description, fs, null);
  }
  
  /**
   * Section properties go on the "Sections" tab. The value class may be null, as the
   * three-argument overload passes.
   */
  public VariableDefinition addSectionPD(String name, String description, TableFormat fs, Class vc)
  {
    // Uses the same false flag as addLabelPD; only the group and the optional value class differ
    // between the two helpers.
    VariableDefinition vd = addComponentPropertyDefinition(name, description, fs, vc, false);
    vd.setGroup(GROUP_SECTION);
    return vd;
  }
}
