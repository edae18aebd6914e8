/*
 * Describes the financial chart's editable properties and turns its source data into a JFreeChart
 * OHLC dataset. Static initialization builds a table format per property, selection lists for
 * renderer type and auto width method, and bindings that enable the candlestick fields only while
 * rendererType is CANDLESTICK and the high-low fields only while it is HIGH_LOW.
 * createVariableDefinitions registers these properties in two groups and replaces the base tooltip
 * and item label generator definitions with high-low variants. buildDataset evaluates each
 * expression set against every source record and groups the resulting day periods into series
 * keyed by the evaluated series value.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCHighLowItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.jfree.chart.renderer.xy.CandlestickRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.ohlc.OHLCSeries;
import org.jfree.data.time.ohlc.OHLCSeriesCollection;

public class WFinancialChartContext extends WXYItemRendererContext
{
  /**
   * The renderer type and auto width method formats get their field in the static block because
   * they need selection values; the others declare their field inline, named after the matching
   * WFinancialChart property.
   */
  public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
  public static final TableFormat VFT_AUTO_WIDTH_METHOD = new TableFormat(1, 1);
  public static final TableFormat VFT_AUTO_WIDTH_FACTOR = new TableFormat(1, 1, "<" + WFinancialChart.V_AUTO_WIDTH_FACTOR + "><F>");
  public static final TableFormat VFT_AUTO_WIDTH_GAP = new TableFormat(1, 1, "<" + WFinancialChart.V_AUTO_WIDTH_GAP + "><F>");
  public static final TableFormat VFT_CANDLE_WIDTH = new TableFormat(1, 1, "<" + WFinancialChart.V_CANDLE_WIDTH + "><F>");
  public static final TableFormat VFT_MAX_CANDLE_WIDTH = new TableFormat(1, 1, "<" + WFinancialChart.V_MAX_CANDLE_WIDTH_IN_MILLISECONDS + "><F>");
  public static final TableFormat VFT_USE_OUTLINE_PANT = new TableFormat(1, 1, "<" + WFinancialChart.V_USE_OUTLINE_PAINT + "><B>");
  public static final TableFormat VFT_DRAW_OPEN_TICKS = new TableFormat(1, 1, "<" + WFinancialChart.V_DRAW_OPEN_TICKS + "><B>");
  public static final TableFormat VFT_DRAW_CLOSE_TICKS = new TableFormat(1, 1, "<" + WFinancialChart.V_DRAW_CLOSE_TICKS + "><B>");
  public static final TableFormat VFT_TICK_LENGTH = new TableFormat(1, 1, "<" + WFinancialChart.V_TICK_LENGTH + "><F>");
  
  /**
   * Assigned in the static block; addCandlestickPD and addHighLowPD tag each definition with one
   * of them.
   */
  public static final String GROUP_CANDLESTICK_RENDERER;
  public static final String GROUP_HIGH_LOW_RENDERER;
  
  static
  {
    FieldFormat<Integer> ff;
    
    // The selection values pair the chart's CANDLESTICK and HIGH_LOW codes with localized labels.
    ff = FieldFormat.create(WFinancialChart.V_RENDERER_TYPE, 'I');
    ff.addSelectionValue(WFinancialChart.CANDLESTICK, Res.get().getString("chCandlestick"));
    ff.addSelectionValue(WFinancialChart.HIGH_LOW, Res.get().getString("chHighLow"));
    VFT_RENDERER_TYPE.addField(ff);
    
    // Runs once the rendererType field exists, since every binding expression reads that field.
    addRendererPropertiesBindings();
    
    ff = FieldFormat.create(WFinancialChart.V_AUTO_WIDTH_METHOD, 'I');
    ff.addSelectionValue(CandlestickRenderer.WIDTHMETHOD_AVERAGE, Res.get().getString("chAverage"));
    ff.addSelectionValue(CandlestickRenderer.WIDTHMETHOD_SMALLEST, Res.get().getString("chSmallest"));
    VFT_AUTO_WIDTH_METHOD.addField(ff);
    
    // Each group combines "default" with a localized tab title, one for candlestick settings and
    // one for high-low settings.
    GROUP_CANDLESTICK_RENDERER = ContextUtils.createGroup(new String[] {"default", Res.get().getString("chCandlestickPropertiesTab")});
    GROUP_HIGH_LOW_RENDERER = ContextUtils.createGroup(new String[] {"default", Res.get().getString("chHighLowPropertiesTab")});
  }
  
  private static void addRendererPropertiesBindings()
  {
    String[] candlestickProperties = new String[]
        {
      WFinancialChart.V_AUTO_WIDTH_METHOD,
      WFinancialChart.V_AUTO_WIDTH_FACTOR,
      WFinancialChart.V_AUTO_WIDTH_GAP,
      WFinancialChart.V_CANDLE_WIDTH,
      WFinancialChart.V_MAX_CANDLE_WIDTH_IN_MILLISECONDS,
      WFinancialChart.V_UP_PAINT,
      WFinancialChart.V_DOWN_PAINT,
      WFinancialChart.V_USE_OUTLINE_PAINT
        };
    
    for (String fieldName : candlestickProperties)
    {
      // Each binding targets "<name>$#enabled" with the expression "{rendererType} == 0", since
      // CANDLESTICK is 0, so the property is enabled only while the candlestick renderer is
      // selected.
      VFT_RENDERER_TYPE.addBinding(fieldName + "$#" + "enabled", "{" + WFinancialChart.V_RENDERER_TYPE + "} == " + WFinancialChart.CANDLESTICK);
    }
    
    String[] highLowProperties = new String[]
        {
      WFinancialChart.V_DRAW_OPEN_TICKS,
      WFinancialChart.V_DRAW_CLOSE_TICKS,
      WFinancialChart.V_OPEN_TICK_PAINT,
      WFinancialChart.V_CLOSE_TICK_PAINT,
      WFinancialChart.V_TICK_LENGTH
        };
    
    for (String fieldName : highLowProperties)
    {
      // Same pattern with "== 1" for HIGH_LOW, so the tick settings are enabled only while the
      // high-low renderer is selected.
      VFT_RENDERER_TYPE.addBinding(fieldName + "$#" + "enabled", "{" + WFinancialChart.V_RENDERER_TYPE + "} == " + WFinancialChart.HIGH_LOW);
    }
  }
  
  public static OHLCSeriesCollection buildDataset(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
  {
    HashMap<Comparable, OHLCSeries> series = evaluateSeries(context, expressionsList);    
    
    if (series == null)
    {
      return null;
    }
    
    OHLCSeriesCollection dataset = new OHLCSeriesCollection();
    
    // The map is a LinkedHashMap, so series are added in the order their keys first appear in the
    // source data.
    for (Comparable key : series.keySet())
    {
      dataset.addSeries(series.get(key));
    }

    return dataset;
  }
  
  /**
   * Walks every source record and, inside it, every expression set, so one record can feed several
   * series.
   */
  private static HashMap<Comparable, OHLCSeries> evaluateSeries(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
  {
    HashMap<Comparable, OHLCSeries> series = null;
    
    try
    {
      series = new LinkedHashMap<Comparable, OHLCSeries>();
      
      DataTable sourceData = context.getComponent().getSourceData();
      Evaluator evaluator = new Evaluator(sourceData);
      
      for (int i = 0; i < sourceData.getRecordCount(); i++)
      {
        // Selects record i as the default row before that record's expressions are evaluated.
        evaluator.getDefaultResolver().setDefaultRow(i);
        
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
        {
          // Equal keys from different records or expression sets go into the same series.
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));

          // The date expression must yield a Date; any other result fails this cast with
          // ClassCastException, which the catch below does not handle.
          Date date = (Date) evaluator.evaluate(targetToExpression.get(WFinancialChart.DATE));
          // Each price is evaluated as a number and narrowed to float.
          float open = evaluator.evaluateToNumber(targetToExpression.get(WFinancialChart.OPEN)).floatValue();
          float high = evaluator.evaluateToNumber(targetToExpression.get(WFinancialChart.HIGH)).floatValue();
          float low = evaluator.evaluateToNumber(targetToExpression.get(WFinancialChart.LOW)).floatValue();
          float close = evaluator.evaluateToNumber(targetToExpression.get(WFinancialChart.CLOSE)).floatValue();
          
          if (series.get(key) == null)
          {
            // A series is created the first time its key appears and reused for later records.
            series.put(key, new OHLCSeries(key));
          }
          
          // Each date becomes a Day in the default time zone, dropping the time of day: records at
          // 09:00 and 17:00 on the same date map to the same Day period.
          series.get(key).add(RegularTimePeriod.createInstance(Day.class, date, TimeZone.getDefault()), open, high, low, close);
        }
      }
    }
    catch (AggreGateException e)
    {
      // On an evaluation error the message is reported through an exception event and the method
      // goes on to return the series built so far, so records processed before the failure still
      // reach the dataset.
      context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
    }
    
    return series;
  }
  
  public WFinancialChartContext(WFinancialChart component, WidgetTemplate widget)
  {
    super(component, widget);
    
  }
  
  protected void createVariableDefinitions()
  {
    // Runs first so the base definitions, including baseToolTipGenerator and
    // baseItemLabelGenerator, exist to be cloned below.
    super.createVariableDefinitions();

    addCandlestickPD(WFinancialChart.V_AUTO_WIDTH_METHOD, Res.get().getString("chAutoWidthMethod"), VFT_AUTO_WIDTH_METHOD);
    addCandlestickPD(WFinancialChart.V_AUTO_WIDTH_FACTOR, Res.get().getString("chAutoWidthFactor"), VFT_AUTO_WIDTH_FACTOR);
    addCandlestickPD(WFinancialChart.V_AUTO_WIDTH_GAP, Res.get().getString("chAutoWidthGap"), VFT_AUTO_WIDTH_GAP);
    addCandlestickPD(WFinancialChart.V_CANDLE_WIDTH, Res.get().getString("chCandleWidth"), VFT_CANDLE_WIDTH);
    addCandlestickPD(WFinancialChart.V_MAX_CANDLE_WIDTH_IN_MILLISECONDS, Res.get().getString("chMaxCandleWidthInMilliseconds"), VFT_MAX_CANDLE_WIDTH);
    // Up and down paints use FCPaint.FORMAT, while the tick paints below use the nullable format.
    addCandlestickPD(WFinancialChart.V_UP_PAINT, Res.get().getString("chUpPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addCandlestickPD(WFinancialChart.V_DOWN_PAINT, Res.get().getString("chDownPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addCandlestickPD(WFinancialChart.V_USE_OUTLINE_PAINT, Res.get().getString("chUseOutlinePaint"), VFT_USE_OUTLINE_PANT);
    
    addHighLowPD(WFinancialChart.V_DRAW_OPEN_TICKS, Res.get().getString("chDrawOpenTicks"), VFT_DRAW_OPEN_TICKS);
    addHighLowPD(WFinancialChart.V_DRAW_CLOSE_TICKS, Res.get().getString("chDrawCloseTicks"), VFT_DRAW_CLOSE_TICKS);
    addHighLowPD(WFinancialChart.V_OPEN_TICK_PAINT, Res.get().getString("chOpenTickPaint"), FCPaint.FORMAT_NULLABLE).setHelpId("ls_widgets_paint");
    addHighLowPD(WFinancialChart.V_CLOSE_TICK_PAINT, Res.get().getString("chCloseTickPaint"), FCPaint.FORMAT_NULLABLE).setHelpId("ls_widgets_paint"); 
    addHighLowPD(WFinancialChart.V_TICK_LENGTH, Res.get().getString("chTickLength"), VFT_TICK_LENGTH);
    
    // The clone is taken before the original is removed, keeping the base definition's other
    // settings while the format becomes the high-low generator format and the name becomes the
    // chart's HL property name; after removal only the renamed variant is left.
    VariableDefinition hlBaseToolTipGenerator = getVariableDefinition("baseToolTipGenerator").clone();
    hlBaseToolTipGenerator.setFormat(FCHighLowItemLabelGenerator.FORMAT_NULLABLE);
    hlBaseToolTipGenerator.setName(WFinancialChart.V_HL_BASE_TOOL_TIP_GENERATOR);
    
    removeVariableDefinition("baseToolTipGenerator");
    addVariableDefinition(hlBaseToolTipGenerator);
    
    VariableDefinition hlBaseItemLabelGenerator = getVariableDefinition("baseItemLabelGenerator").clone();
    hlBaseItemLabelGenerator.setFormat(FCHighLowItemLabelGenerator.FORMAT_NULLABLE);
    hlBaseItemLabelGenerator.setName(WFinancialChart.V_HIGH_LOW_BASE_ITEM_LABEL_GENERATOR);
    
    removeVariableDefinition("baseItemLabelGenerator");
    addVariableDefinition(hlBaseItemLabelGenerator);
  }
  
  private VariableDefinition addCandlestickPD(String name, String description, TableFormat format)
  {
    // Registers the component property and tags it with the candlestick group; the definition is
    // returned so callers can chain setHelpId.
    VariableDefinition vd = addComponentPropertyDefinition(name, description, format);
    vd.setGroup(GROUP_CANDLESTICK_RENDERER);
    return vd;
  }

  private VariableDefinition addHighLowPD(String name, String description, TableFormat format)
  {
    VariableDefinition vd = addComponentPropertyDefinition(name, description, format);
    vd.setGroup(GROUP_HIGH_LOW_RENDERER);
    return vd;
  }
  
  public void addRendererProperties()
  {
    // The renderer type definition is added before the base renderer properties.
    addRendererPD(WFinancialChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
    super.addRendererProperties();
  }
  
  public OHLCSeriesCollection buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    // The instance form passes this context to the static builder.
    return WFinancialChartContext.buildDataset(this, expressionsList);
  }
}
