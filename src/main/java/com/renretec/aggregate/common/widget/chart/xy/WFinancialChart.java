/*
 * Builds a financial chart widget that plots open/high/low/close prices on a date axis with either
 * a candlestick or a high-low renderer. createPlot makes both renderers and puts the candlestick
 * one on an XYPlot, and init then styles both, so both renderer fields are null until createPlot
 * has run. The two renderers live side by side: setRendererType changes which one the plot uses,
 * the candlestick and high-low accessors always edit their own renderer whether or not it is
 * showing, and the label and tooltip generator accessors act on whichever renderer the plot holds.
 * Each setter reads the old value first and fires a property change under the matching V_ name.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.ChartThemeProvider;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.util.Calendar;
import java.util.Random;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.HighLowItemLabelGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.CandlestickRenderer;
import org.jfree.chart.renderer.xy.HighLowRenderer;
import org.jfree.ui.RectangleInsets;

public class WFinancialChart extends WXYItemRendererChart
{
  /**
   * Row layout for source data: the series field, one date field and four float price fields,
   * filled in by the static block below; createDefaultSourceData writes its records in exactly
   * this column order.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);
  
  public static final String DATE = "date";
  public static final String OPEN = "open";
  public static final String HIGH = "high";
  public static final String LOW = "low";
  public static final String CLOSE = "close";
  
  /**
   * Values of the rendererType property; getRendererType reports HIGH_LOW for any plot renderer
   * that is not a CandlestickRenderer.
   */
  public static final int CANDLESTICK = 0;
  public static final int HIGH_LOW = 1;
  
  /**
   * Property names used in the change events fired by the setters below; the context class reuses
   * them as variable and field names, so renaming one here renames the property there too.
   */
  public static final String V_RENDERER_TYPE = "rendererType";
  public static final String V_AUTO_WIDTH_METHOD = "autoWidthMethod";
  public static final String V_AUTO_WIDTH_FACTOR = "autoWidthFactor";
  public static final String V_AUTO_WIDTH_GAP = "autoWidthGap";
  public static final String V_CANDLE_WIDTH = "candleWidth";
  public static final String V_MAX_CANDLE_WIDTH_IN_MILLISECONDS = "maxCandleWidthInMilliseconds";
  public static final String V_UP_PAINT = "upPaint";
  public static final String V_DOWN_PAINT = "downPaint";
  public static final String V_DRAW_VOLUME = "drawVolume";
  public static final String V_VOLUME_PAINT = "volumePaint";
  public static final String V_USE_OUTLINE_PAINT = "useOutlinePaint";
  public static final String V_DRAW_OPEN_TICKS = "drawOpenTicks";
  public static final String V_DRAW_CLOSE_TICKS = "drawCloseTicks";
  public static final String V_OPEN_TICK_PAINT = "openTickPaint";
  public static final String V_CLOSE_TICK_PAINT = "closeTickPaint";
  public static final String V_TICK_LENGTH = "tickLength";
  public static final String V_HIGH_LOW_BASE_ITEM_LABEL_GENERATOR = "highLowBaseItemLabelGenerator";
  public static final String V_HL_BASE_TOOL_TIP_GENERATOR = "HLBaseToolTipGenerator";

  static
  {
    DATASET_FORMAT.addField(SERIES_FORMAT);
    // Each descriptor has the form "<name><type><D=description>", with type code D on the date
    // field and F on the four prices, and the description taken from localized resources.
    DATASET_FORMAT.addField("<" + DATE + "><D><D=" + Res.get().getString("chDate") + ">");
    DATASET_FORMAT.addField("<" + OPEN + "><F><D=" + Res.get().getString("chFinOpen") + ">");
    DATASET_FORMAT.addField("<" + HIGH + "><F><D=" + Res.get().getString("chHigh") + ">");
    DATASET_FORMAT.addField("<" + LOW + "><F><D=" + Res.get().getString("chLow") + ">");
    DATASET_FORMAT.addField("<" + CLOSE + "><F><D=" + Res.get().getString("chClose") + ">");  
  }
  
  /**
   * Both renderers are kept for the widget's lifetime, so settings made on the one that is not
   * showing are kept and appear once it is switched in.
   */
  private CandlestickRenderer candlestickRenderer;
  private HighLowRenderer highLowRenderer;
  
  public WFinancialChart(String name)
  {
    super(name, "financialChart", WFinancialChartContext.class, Cres.get().getString("wFinancialChart"), "gb_component_chart_financial", "ls_widgets_charts_financial");
  }

  public WFinancialChart clone()
  {
    WFinancialChart clone = (WFinancialChart) super.clone();
    try
    {
      // Renderers are cloned so the copy and this widget do not share renderer instances and
      // editing one cannot restyle the other.
      clone.candlestickRenderer = (CandlestickRenderer) candlestickRenderer.clone();
      clone.highLowRenderer = (HighLowRenderer) highLowRenderer.clone();
      
      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      // A CloneNotSupportedException from a renderer is rethrown unchecked, so clone keeps a
      // signature without checked exceptions.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
  
  protected DataTable createDefaultSourceData()
  {
    // Builds 25 days of sample prices, one record per calendar day starting from the current date.
    // Trace: open 120 and close 200 give a high between 200 and 300 and a low between 20 and 120;
    // because low subtracts up to 100 from the smaller price, values below zero occur, e.g. open
    // 30, close 50 and a draw of 80 give low -50.
    DataTable res = new DataTable(DATASET_FORMAT);

    // Fixed seed so the sample data is the same every time
    Random r = new Random(229512847L);
    Calendar c = Calendar.getInstance();
    
    // The float counter takes the values 0 to 24, giving 25 records.
    for (float i = 0; i < 25; i++)
    {
      float open = r.nextFloat() * 300F;
      float close = r.nextFloat() * 300F;
      float high = Math.max(open, close) + r.nextFloat() * 100F;
      float low = Math.min(open, close) - r.nextFloat() * 100F;
      
      // Every sample record carries the same SERIES_I value, so all 25 rows form one series.
      res.addRecord(new Object[]{SERIES_I, c.getTime(), open, high, low, close});
      
      // The date is advanced only after it is stored, so the first record gets the current date;
      // c.getTime() returns a new Date each call, so records do not share one mutable date.
      c.add(Calendar.DATE, 1);
    }
    
    return res;
  }
  
  protected Plot createPlot()
  {
    // Both renderers are made here, and the rest of the class relies on these fields being set;
    // the candlestick one gets HighLowItemLabelGenerator instances so its labels and tooltips show
    // the item's date and OHLC values.
    candlestickRenderer = new CandlestickRenderer();
    highLowRenderer = new HighLowRenderer();
    candlestickRenderer.setBaseItemLabelGenerator(new HighLowItemLabelGenerator());
    candlestickRenderer.setBaseToolTipGenerator(new HighLowItemLabelGenerator());
    
    // The plot starts with no dataset, a DateAxis for the domain and the candlestick renderer, so
    // getRendererType returns CANDLESTICK until setRendererType is called.
    return new XYPlot(null, new DateAxis(), defaultAxis(), candlestickRenderer);
  }  
  
  protected void init()
  {
    super.init();
    
    // Leaves a gap of 5 units between the data area and the axes on every side.
    getPlot().setAxisOffset(new RectangleInsets(5, 5, 5, 5));
    
    candlestickRenderer.setUpPaint(ChartThemeProvider.GREEN_PAINT);
    candlestickRenderer.setDownPaint(ChartThemeProvider.RED_PAINT);
    candlestickRenderer.setBaseStroke(new BasicStroke(1));
    
    // These go to whichever renderer the plot holds after super.init; the high-low renderer
    // receives generators only this way or through the generator setters, never from createPlot.
    getRenderer().setBaseItemLabelGenerator(new HighLowItemLabelGenerator());
    getRenderer().setBaseToolTipGenerator(new HighLowItemLabelGenerator());
    
    // Styled even while inactive so the high-low look is ready when the renderer type is switched.
    highLowRenderer.setTickLength(3);
  }

  @Override
  public AbstractXYItemRenderer getRenderer()
  {
    // The cast holds for both renderers, since CandlestickRenderer and HighLowRenderer both extend
    // AbstractXYItemRenderer.
    return (AbstractXYItemRenderer) getPlot().getRenderer();
  }
  
  public int getRendererType()
  {
    return getRenderer() instanceof CandlestickRenderer ? CANDLESTICK : HIGH_LOW;
  }
  
  public void setRendererType(int t)
  {
    // The old type is read before the switch so the event carries both values, e.g. 0 then 1 when
    // moving to high-low. Any t other than CANDLESTICK selects the high-low renderer: t = 5
    // installs it and fires 5 as the new value.
    Object o = getRendererType();
    setRendererCopyingProperties((AbstractRenderer) (t == CANDLESTICK ? candlestickRenderer : highLowRenderer));
    firePropertyChange(V_RENDERER_TYPE, o, t);
  }  

  public double getAutoWidthFactor()
  {
    return candlestickRenderer.getAutoWidthFactor();
  }
  
  public void setAutoWidthFactor(double value)
  {
    // Like every candlestick and high-low setter below, reads the old value before writing so the
    // boxed old and new values go into the event; the write happens even when the other renderer
    // is active and takes effect once this one is switched in.
    Object o = candlestickRenderer.getAutoWidthFactor();
    candlestickRenderer.setAutoWidthFactor(value);
    firePropertyChange(V_AUTO_WIDTH_FACTOR, o, value);
  }

  public double getAutoWidthGap()
  {
    return candlestickRenderer.getAutoWidthGap();
  }
  
  public void setAutoWidthGap(double value)
  {
    Object o = candlestickRenderer.getAutoWidthGap();
    candlestickRenderer.setAutoWidthGap(value);
    firePropertyChange(V_AUTO_WIDTH_GAP, o, value);
  }

  public int getAutoWidthMethod()
  {
    return candlestickRenderer.getAutoWidthMethod();
  }
  
  public void setAutoWidthMethod(int value)
  {
    Object o = candlestickRenderer.getAutoWidthMethod();
    // Takes CandlestickRenderer's WIDTHMETHOD constants, the same values the context offers as
    // selection choices.
    candlestickRenderer.setAutoWidthMethod(value);
    firePropertyChange(V_AUTO_WIDTH_METHOD, o, value);
  }

  public double getCandleWidth()
  {
    return candlestickRenderer.getCandleWidth();
  }
  
  public void setCandleWidth(double value)
  {
    Object o = candlestickRenderer.getCandleWidth();
    candlestickRenderer.setCandleWidth(value);
    firePropertyChange(V_CANDLE_WIDTH, o, value);
  }

  public Paint getDownPaint()
  {
    return candlestickRenderer.getDownPaint();
  }
  
  public void setDownPaint(Paint value)
  {
    Object o = candlestickRenderer.getDownPaint();
    candlestickRenderer.setDownPaint(value);
    firePropertyChange(V_DOWN_PAINT, o, value);
  }

  public boolean getDrawVolume()
  {
    return candlestickRenderer.getDrawVolume();
  }
  
  public void setDrawVolume(boolean value)
  {
    Object o = candlestickRenderer.getDrawVolume();
    candlestickRenderer.setDrawVolume(value);
    firePropertyChange(V_DRAW_VOLUME, o, value);
  }

  public double getMaxCandleWidthInMilliseconds()
  {
    return candlestickRenderer.getMaxCandleWidthInMilliseconds();
  }
  
  public void setMaxCandleWidthInMilliseconds(double value)
  {
    Object o = candlestickRenderer.getMaxCandleWidthInMilliseconds();
    // The cap is in date-axis milliseconds; the sample data is one day, 86,400,000 ms, per record.
    candlestickRenderer.setMaxCandleWidthInMilliseconds(value);
    firePropertyChange(V_MAX_CANDLE_WIDTH_IN_MILLISECONDS, o, value);
  }

  public Paint getUpPaint()
  {
    return candlestickRenderer.getUpPaint();
  }
  
  public void setUpPaint(Paint value)
  {
    Object o = candlestickRenderer.getUpPaint();
    candlestickRenderer.setUpPaint(value);
    firePropertyChange(V_UP_PAINT, o, value);
  }

  public boolean getUseOutlinePaint()
  {
    return candlestickRenderer.getUseOutlinePaint();
  }
  
  public void setUseOutlinePaint(boolean value)
  {
    Object o = candlestickRenderer.getUseOutlinePaint();
    candlestickRenderer.setUseOutlinePaint(value);
    firePropertyChange(V_USE_OUTLINE_PAINT, o, value);
  }

  public Paint getVolumePaint()
  {
    return candlestickRenderer.getVolumePaint();
  }
  
  public void setVolumePaint(Paint value)
  {
    Object o = candlestickRenderer.getVolumePaint();
    candlestickRenderer.setVolumePaint(value);
    firePropertyChange(V_VOLUME_PAINT, o, value);
  }

  public Paint getCloseTickPaint()
  {
    return highLowRenderer.getCloseTickPaint();
  }
  
  public void setCloseTickPaint(Paint value)
  {
    Object o = highLowRenderer.getCloseTickPaint();
    // From here the accessors mirror the candlestick ones but read and write highLowRenderer.
    highLowRenderer.setCloseTickPaint(value);
    firePropertyChange(V_CLOSE_TICK_PAINT, o, value);
  }

  public boolean getDrawCloseTicks()
  {
    return highLowRenderer.getDrawCloseTicks();
  }
  
  public void setDrawCloseTicks(boolean value)
  {
    Object o = highLowRenderer.getDrawCloseTicks();
    highLowRenderer.setDrawCloseTicks(value);
    firePropertyChange(V_DRAW_CLOSE_TICKS, o, value);
  }

  public boolean getDrawOpenTicks()
  {
    return highLowRenderer.getDrawOpenTicks();
  }
  
  public void setDrawOpenTicks(boolean value)
  {
    Object o = highLowRenderer.getDrawOpenTicks();
    highLowRenderer.setDrawOpenTicks(value);
    firePropertyChange(V_DRAW_OPEN_TICKS, o, value);
  }

  public Paint getOpenTickPaint()
  {
    return highLowRenderer.getOpenTickPaint();
  }
  
  public void setOpenTickPaint(Paint value)
  {
    Object o = highLowRenderer.getOpenTickPaint();
    highLowRenderer.setOpenTickPaint(value);
    firePropertyChange(V_OPEN_TICK_PAINT, o, value);
  }

  public double getTickLength()
  {
    return highLowRenderer.getTickLength();
  }
  
  public void setTickLength(double value)
  {
    Object o = highLowRenderer.getTickLength();
    highLowRenderer.setTickLength(value);
    firePropertyChange(V_TICK_LENGTH, o, value);
  }

  public HighLowItemLabelGenerator getHighLowBaseItemLabelGenerator()
  {
    // The cast throws ClassCastException if the active renderer's base generator is some other
    // generator type; a null generator passes through as null.
    return (HighLowItemLabelGenerator)getRenderer().getBaseItemLabelGenerator();
  }
  
  public void setHighLowBaseItemLabelGenerator(HighLowItemLabelGenerator value)
  {
    Object o = getRenderer().getBaseItemLabelGenerator();
    // Unlike the setters above, this acts on the active renderer, so a generator set while
    // high-low is showing does not reach the candlestick renderer, and the reverse.
    getRenderer().setBaseItemLabelGenerator(value);
    firePropertyChange(V_HIGH_LOW_BASE_ITEM_LABEL_GENERATOR, o, value);
  }

  public HighLowItemLabelGenerator getHLBaseToolTipGenerator()
  {
    return (HighLowItemLabelGenerator)getRenderer().getBaseToolTipGenerator();
  }
  
  public void setHLBaseToolTipGenerator(HighLowItemLabelGenerator value)
  {
    Object o = getRenderer().getBaseToolTipGenerator();
    getRenderer().setBaseToolTipGenerator(value);
    firePropertyChange(V_HL_BASE_TOOL_TIP_GENERATOR, o, value);
  }
}
