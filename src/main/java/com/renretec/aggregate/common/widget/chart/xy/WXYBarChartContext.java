/*
 * Declares the property-editor formats for WXYBarChart and turns its source table into JFreeChart
 * datasets. The static formats describe each bar property, and their bindings enable or disable
 * editor fields from other values such as the renderer type code. buildDataset chooses between a
 * DefaultTableXYDataset of plain x/y series and an XYIntervalSeriesCollection of interval series,
 * based on useXInterval and the installed renderer. Both paths evaluate the expression list
 * against every source row and group the results by the evaluated series key, in first-seen order.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.converters.FCXYBarPainter;
import com.renretec.aggregate.common.widget.chart.properties.ItemLabelPositionProperties;

import java.util.LinkedHashMap;

import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;

public class WXYBarChartContext extends WXYItemRendererContext
{
  /**
   * Each format names its single field after the matching WXYBarChart property constant, so editor
   * field names and property names coincide.
   */
  public static final TableFormat VFT_MARGIN = new TableFormat(1, 1, "<" + WXYBarChart.V_MARGIN + "><F>");
  public static final TableFormat VFT_DRAW_BAR_OUTLINE = new TableFormat(1, 1, "<" + WXYBarChart.V_DRAW_BAR_OUTLINE + "><B>");
  public static final TableFormat VFT_BASE = new TableFormat(1, 1, "<" + WXYBarChart.V_BASE + "><F>");
  public static final TableFormat VFT_USE_X_INTERVAL = new TableFormat(1, 1, "<" + WXYBarChart.V_USE_X_INTERVAL + "><B><A=1>");
  public static final TableFormat VFT_USE_Y_INTERVAL = new TableFormat(1, 1, "<" + WXYBarChart.V_USE_Y_INTERVAL + "><B>");
  public static final TableFormat VFT_AUTO_X_INTERVAL = new TableFormat(1, 1, "<" + WXYBarChart.V_AUTO_X_INTERVAL + "><B><A=1>");
  public static final TableFormat VFT_X_INTERVAL_WIDTH = new TableFormat(1, 1, "<" + WXYBarChart.V_X_INTERVAL_WIDTH + "><I><A=1>");
  public static final TableFormat VFT_BAR_ALIGNMENT_FACTOR = new TableFormat(1, 1, "<" + WXYBarChart.V_BAR_ALIGNMENT_FACTOR + "><F>");
  public static final TableFormat VFT_SHADOWS_VISIBLE = new TableFormat(1, 1, "<" + WXYBarChart.V_SHADOWS_VISIBLE + "><B>");
  public static final TableFormat VFT_SHADOW_X_OFFSET = new TableFormat(1, 1, "<" + WXYBarChart.V_SHADOW_X_OFFSET + "><F>");
  public static final TableFormat VFT_SHADOW_Y_OFFSET = new TableFormat(1, 1, "<" + WXYBarChart.V_SHADOW_Y_OFFSET + "><F>");
  public static final TableFormat VFT_RENDER_AS_PERCENTAGES = new TableFormat(1, 1, "<" + WXYBarChart.V_RENDER_AS_PERCENTAGES + "><B>");
  public static final TableFormat VFT_CENTER_BAR_AT_START_VALUE = new TableFormat(1, 1, "<" + WXYBarChart.V_CENTER_BAR_AT_START_VALUE + "><B>");
  public static final TableFormat VFT_RENDERER_TYPE;
  static
  {
    // autoXInterval is editable only when useXInterval is off. That matches buildDataset, which
    // uses the auto-width setting only on its non-interval path.
    VFT_USE_X_INTERVAL.addBinding(WXYBarChart.V_AUTO_X_INTERVAL + "$#enabled", "!{" + WXYBarChart.V_USE_X_INTERVAL + "}");
    // xIntervalWidth is editable only when auto width is off, just as buildDataset applies the
    // fixed width only in that case.
    VFT_AUTO_X_INTERVAL.addBinding(WXYBarChart.V_X_INTERVAL_WIDTH + "$#enabled", "!{" + WXYBarChart.V_AUTO_X_INTERVAL + "}");
    
    VFT_RENDERER_TYPE = new TableFormat(1, 1);
    // The selection values show labels for the three renderer codes instead of raw integers.
    FieldFormat<Integer> ff = FieldFormat.create(WXYBarChart.V_RENDERER_TYPE, 'I', Res.get().getString("chRendererType"));
    
    ff.addSelectionValue(WXYBarChart.SIMPLE, Res.get().getString("chSimpleRenderer"));
    ff.addSelectionValue(WXYBarChart.STACKED, Res.get().getString("chStackedRenderer"));
    ff.addSelectionValue(WXYBarChart.CLUSTERED, Res.get().getString("chClusteredRenderer"));
    
    VFT_RENDERER_TYPE.addField(ff);
    
    // The literals 1 and 3 are WXYBarChart.STACKED and CLUSTERED. Percentages apply only to the
    // stacked renderer, and centre-at-start applies only to the clustered one.
    VFT_RENDERER_TYPE.addBinding(WXYBarChart.V_RENDER_AS_PERCENTAGES + "$#enabled", "{" + WXYBarChart.V_RENDERER_TYPE + "} == 1");
    VFT_RENDERER_TYPE.addBinding(WXYBarChart.V_CENTER_BAR_AT_START_VALUE + "$#enabled", "{" + WXYBarChart.V_RENDERER_TYPE + "} == 3");
    
    // Base and Y-interval fields are disabled while the stacked type (1) is selected.
    VFT_RENDERER_TYPE.addBinding(WXYBarChart.V_BASE + "$#enabled", "{" + WXYBarChart.V_RENDERER_TYPE + "} != 1");
    VFT_RENDERER_TYPE.addBinding(WXYBarChart.V_USE_Y_INTERVAL + "$#enabled", "{" + WXYBarChart.V_RENDERER_TYPE + "} != 1");
    
    // Bar alignment factor is editable only for the simple type (0).
    VFT_RENDERER_TYPE.addBinding(WXYBarChart.V_BAR_ALIGNMENT_FACTOR + "$#enabled", "{" + WXYBarChart.V_RENDERER_TYPE + "} == 0");
  }
  
  public WXYBarChartContext(WXYBarChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void addDataSourceProperties()
  {
    // Registers this context's data-source descriptors through the overload, then the inherited
    // ones, then auto-sort. The evaluate methods pass isAutoSort to each series they create.
    addDataSourceProperties(this);
    super.addDataSourceProperties();
    
    addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
  }
  
  @Override
  public void addRendererProperties()
  {
    // The renderer type descriptor is registered ahead of the inherited renderer descriptors.
    addRendererPD(WXYBarChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
    super.addRendererProperties();
    
    addBarPD(WXYBarChart.V_RENDER_AS_PERCENTAGES, Res.get().getString("chRenderAsPercentages"), VFT_RENDER_AS_PERCENTAGES);
    addBarPD(WXYBarChart.V_CENTER_BAR_AT_START_VALUE, Res.get().getString("chCenterBarAtStartValue"), VFT_CENTER_BAR_AT_START_VALUE);
    addBarPD(WXYBarChart.V_MARGIN, Res.get().getString("chMargin"), VFT_MARGIN);
    addBarPD(WXYBarChart.V_DRAW_BAR_OUTLINE, Res.get().getString("chDrawBarOutline"), VFT_DRAW_BAR_OUTLINE);
    addBarPD(WXYBarChart.V_BASE, Res.get().getString("chBase"), VFT_BASE);
    addBarPD(WXYBarChart.V_USE_X_INTERVAL, Res.get().getString("chUseXInterval"), VFT_USE_X_INTERVAL);
    addBarPD(WXYBarChart.V_USE_Y_INTERVAL, Res.get().getString("chUseYInterval"), VFT_USE_Y_INTERVAL);
    addBarPD(WXYBarChart.V_AUTO_X_INTERVAL, Res.get().getString("chAutoXInterval"), VFT_AUTO_X_INTERVAL);
    addBarPD(WXYBarChart.V_X_INTERVAL_WIDTH, Res.get().getString("chXIntervalWidth"), VFT_X_INTERVAL_WIDTH);
    addBarPD(WXYBarChart.V_BAR_ALIGNMENT_FACTOR, Res.get().getString("chBarAlignmentFactor"), VFT_BAR_ALIGNMENT_FACTOR);
    addBarPD(WXYBarChart.V_BAR_PAINTER, Res.get().getString("chBarPainter"), FCXYBarPainter.FORMAT);
    addBarPD(WXYBarChart.V_SHADOWS_VISIBLE, Res.get().getString("chShadowsVisible"), VFT_SHADOWS_VISIBLE);
    addBarPD(WXYBarChart.V_SHADOW_X_OFFSET, Res.get().getString("chShadowXOffset"), VFT_SHADOW_X_OFFSET);
    addBarPD(WXYBarChart.V_SHADOW_Y_OFFSET, Res.get().getString("chShadowYOffset"), VFT_SHADOW_Y_OFFSET);
    // The legend shape and label fallback use formats from their converter classes, and each gets
    // its own help id.
    addBarPD(WXYBarChart.V_LEGEND_BAR, Res.get().getString("chLegendBar"), FCShape.FORMAT).setHelpId("ls_widgets_shape");
    addBarPD(WXYBarChart.V_ITEM_LABEL_POSITION_FALLBACK, Res.get().getString("chItemLabelPositionFallback"), ItemLabelPositionProperties.FORMAT).setHelpId("ls_widgets_charts_item_label_position");
  }
  
  @Override
  public XYDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    WXYBarChart component = (WXYBarChart)getComponent();
    
    // When X intervals are off, bars get their widths from the dataset rather than from
    // xLow/xHigh.
    boolean autoWidth = !component.getUseXInterval();
    
    // Stacked charts take this branch even when useXInterval is on. Here xLow, xHigh and yLow are
    // ignored, and each bar's value is yHigh.
    if (autoWidth || (component.getRenderer() instanceof StackedXYBarRenderer))
    {
      // On an evaluation error, evaluateSeries still returns the series built so far, after firing
      // an exception event.
      LinkedHashMap<Comparable, XYSeries> series = evaluateSeries(this, expressionsList);
      if (series == null)
        return null;
      
      DefaultTableXYDataset dataset = new DefaultTableXYDataset();
      // With auto width off, every bar gets the fixed width. For example, an xIntervalWidth of 1
      // gives bars one x-unit wide.
      dataset.setAutoWidth(component.getAutoXInterval());
      if (!dataset.isAutoWidth())
        dataset.setIntervalWidth(component.getxIntervalWidth());
      
      for (XYSeries xySeries : series.values())
      {
        // Each XYSeries was created with duplicate x values disallowed, which
        // DefaultTableXYDataset requires of the series it accepts.
        dataset.addSeries(xySeries);
      }
      
      return dataset;
    }
    else
    {
      LinkedHashMap<Comparable, XYIntervalSeries> series = evaluateIntervalSeries(expressionsList);
      if (series == null)
        return null;
      
      // Interval series keep each item's own x and y bounds, so bar widths come from xLow/xHigh.
      XYIntervalSeriesCollection dataset = new XYIntervalSeriesCollection();
      for (XYIntervalSeries xySeries : series.values())
      {
        dataset.addSeries(xySeries);
      }
      
      return dataset;
    }
  }
  
  /**
   * context is used only to report an evaluation failure. For each row, the series key, x and
   * yHigh are evaluated for every target expression. If the expressions select the matching
   * columns, the default row {I, 1, 0.7, 1.3, 40, 70} yields the point (1, 70) in series I.
   */
  private LinkedHashMap<Comparable, XYSeries> evaluateSeries(WXYBarChartContext context, WBaseChartContext.ExpressionsList expressionsList)
  {
    LinkedHashMap<Comparable, XYSeries> series = null;
    
    try
    {
      series = new LinkedHashMap<Comparable, XYSeries>();
      WXYItemRendererChart xyBarChart = getComponent();
      
      Evaluator evaluator = new Evaluator(xyBarChart.getSourceData());
      
      for (int i = 0; i < xyBarChart.getSourceData().getRecordCount(); i++)
      {
        // Column references in the expressions resolve against the default row, so it must be set
        // to row i before anything is evaluated.
        evaluator.getDefaultResolver().setDefaultRow(i);
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
        {
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          Number x = evaluator.evaluateToNumber(targetToExpression.get(WXYBarChart.X));
          Number y = evaluator.evaluateToNumber(targetToExpression.get(WXYBarChart.Y_HIGH));
          // A series is created the first time its key appears. The LinkedHashMap keeps that
          // first-seen order, which becomes the dataset's series order. A repeated x within one
          // series makes XYSeries.add throw, because duplicates are disallowed.
          if (series.get(key) == null)
            series.put(key, new XYSeries(key, xyBarChart.isAutoSort(), false));
          
          series.get(key).add(x, y);
        }
      }
    }
    catch (AggreGateException e)
    {
      // Failures go to listeners as an exception event, and the points added before the failing
      // expression are kept.
      context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
    }
    
    return series;
  }
  
  /**
   * Same row-by-row, expression-by-expression evaluation as evaluateSeries, but it reads all six
   * columns. On an AggreGateException it logs the error instead of firing an event, and returns
   * the partial map.
   */
  private LinkedHashMap<Comparable, XYIntervalSeries> evaluateIntervalSeries(WBaseChartContext.ExpressionsList expressionsList)
  {
    LinkedHashMap<Comparable, XYIntervalSeries> series = null;
    
    try
    {
      series = new LinkedHashMap<Comparable, XYIntervalSeries>();
      WXYItemRendererChart xyBarChart = getComponent();
      
      Evaluator evaluator = new Evaluator(xyBarChart.getSourceData());
      
      for (int i = 0; i < xyBarChart.getSourceData().getRecordCount(); i++)
      {
        evaluator.getDefaultResolver().setDefaultRow(i);
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
        {
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          Number x = evaluator.evaluateToNumber(targetToExpression.get(WXYBarChart.X));
          Number xLow = evaluator.evaluateToNumber(targetToExpression.get(WXYBarChart.X_LOW));
          Number xHigh = evaluator.evaluateToNumber(targetToExpression.get(WXYBarChart.X_HIGH));
          Number yLow = evaluator.evaluateToNumber(targetToExpression.get(WXYBarChart.Y_LOW));
          Number yHigh = evaluator.evaluateToNumber(targetToExpression.get(WXYBarChart.Y_HIGH));
          
          if (series.get(key) == null)
            series.put(key, new XYIntervalSeries(key, xyBarChart.isAutoSort(), false));
          
          // The item's y value is yHigh and its y bounds are yLow..yHigh. The default row above
          // gives x 1, x bounds 0.7..1.3, y 70 and y bounds 40..70.
          series.get(key).add(x.doubleValue(), xLow.doubleValue(), xHigh.doubleValue(), yHigh.doubleValue(), yLow.doubleValue(), yHigh.doubleValue());
        }
      }
    }
    catch (AggreGateException e)
    {
      Log.EXPRESSIONS.error(e.getMessage(), e);
    }
    
    return series;
  }
  
}
