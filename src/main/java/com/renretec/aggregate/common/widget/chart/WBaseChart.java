/*
 * Base widget component that wraps a JFreeChart whose plot comes from a subclass, and exposes
 * chart and plot settings as bean-style getters and setters. The constructor runs init, which
 * builds default source data and bindings, sets the size, creates the chart around createPlot()
 * and applies the current chart theme. Most setters read the old value from the chart or plot,
 * write the new one through, then fire a property change under the matching V_ constant. Source
 * data and chart bindings are each kept next to a default, and the "default" setters replace both
 * without firing. clone deep-copies the tables, image data and chart, and points legends at the
 * copied plot.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.LinkedList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.ImageTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.ui.RectangleInsets;

/**
 * P is the concrete plot type: getPlot casts the chart's plot to P unchecked, so createPlot must
 * return a P or callers of getPlot fail with a ClassCastException where they use the result.
 */
public abstract class WBaseChart<P extends Plot> extends WAbstractComponent
{
  public static final int DEFAULT_HEIGHT = 400;
  public static final int DEFAULT_WIDTH = 400;
  
  public static final float BASE_ALPHA = 0.85f;
  
  /**
   * Series labels are the localized "chSeries" text plus an ordinal suffix, resolved once when the
   * class loads.
   */
  public static final String SERIES_I = Res.get().getString("chSeries") + " 1";
  public static final String SERIES_II = Res.get().getString("chSeries") + " 2";
  public static final String SERIES_III = Res.get().getString("chSeries") + " 3";
  public static final String CATEGORY_TXT = Res.get().getString("chCategory");
  
  public static final String SERIES = "series";
  /**
   * Created once at class load from a field-format string that embeds the localized series label.
   */
  public static final FieldFormat SERIES_FORMAT = FieldFormat.create("<series><S><D=" + Res.get().getString("chSeries") + "><F=K><R=<K>>");

  /**
   * Property names passed to firePropertyChange by the matching setters; V_INDEX's value is also
   * the literal that treeSortProperty returns.
   */
  public static final String V_SOURCE_DATA = "sourceData";
  public static final String V_CHART_BINDINGS = "chartBindings";
  public static final String V_NO_DATA_MESSAGE = "noDataMessage";
  public static final String V_NO_DATA_MESSAGE_FONT = "noDataMessageFont";
  public static final String V_NO_DATA_MESSAGE_PAINT = "noDataMessagePaint";
  public static final String V_PARENT = "parent";
  public static final String V_INSETS = "insets";
  public static final String V_BACKGROUND_PAINT = "backgroundPaint";
  public static final String V_BACKGROUND_ALPHA = "backgroundAlpha";
  public static final String V_BACKGROUND_IMAGE = "backgroundImage";
  public static final String V_BACKGROUND_IMAGE_ALIGNMENT = "backgroundImageAlignment";
  public static final String V_BACKGROUND_IMAGE_ALPHA = "backgroundImageAlpha";
  public static final String V_OUTLINE_VISIBLE = "outlineVisible";
  public static final String V_OUTLINE_STROKE = "outlineStroke";
  public static final String V_OUTLINE_PAINT = "outlinePaint";
  public static final String V_FOREGROUND_ALPHA = "foregroundAlpha";
  public static final String V_BORDER_VISIBLE = "borderVisible";
  public static final String V_BORDER_STROKE = "borderStroke";
  public static final String V_BORDER_PAINT = "borderPaint";
  public static final String V_PADDING = "padding";
  public static final String V_TITLE = "title";
  public static final String V_LEGEND_SUBTITLES = "legendSubtitles";
  public static final String V_IMAGE_SUBTITLES = "imageSubtitles";
  public static final String V_TEXT_SUBTITLES = "textSubtitles";
  public static final String V_ANTI_ALIAS = "antiAlias";
  public static final String V_TEXT_ANTI_ALIAS = "textAntiAlias";
  public static final String V_DOMAIN_ZOOMABLE = "domainZoomable";
  public static final String V_RANGE_ZOOMABLE = "rangeZoomable";
  public static final String V_INDEX = "index";

  /**
   * After setDefaultSourceData both fields refer to the same table, until setSourceData installs
   * another one.
   */
  private DataTable sourceData;
  private DataTable defaultSourceData;

  private DataTable chartBindings;
  private DataTable defaultChartBindings;

  /**
   * Created in init and never null afterwards; clone synchronizes on it.
   */
  protected JFreeChart chart;
  
  /**
   * Raw bytes behind the plot's background image; the plot keeps only the decoded image, so
   * getBackgroundImage returns this.
   */
  private Data imageData;

  /**
   * Ordering key used by greaterThan and, for headless components, by treeSortProperty; starts at
   * 1.
   */
  private int index = 1;
  private boolean domainZoomable = true;
  private boolean rangeZoomable = true;

  /**
   * Builds a table with one string field per source field, keeping its name and description, using
   * the "expression" editor and defaulting to a reference to that field, e.g. source field "value"
   * gives binding field "value" with default "{value}". A source format with no fields yields a
   * record with no fields.
   */
  public static DataTable createDefaultChartBindings(TableFormat sourceDataFormat)
  {
    TableFormat bindingsFormat = new TableFormat(true);
    
    for (FieldFormat ff : sourceDataFormat)
    {
      FieldFormat ffBinding = FieldFormat.create(ff.getName(), 'S', ff.getDescription(), "{" + ff.getName() + "}").setEditor("expression");
      bindingsFormat.addField(ffBinding);
    }
    
    return new DataRecord(bindingsFormat).wrap();
  }
  
  /**
   * init runs here, so the subclass overrides createDefaultSourceData and createPlot execute
   * before the subclass's own field initializers and constructor body and must not rely on them.
   */
  public WBaseChart(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
    init();
  }
    
  /**
   * Called once, from init; its result becomes the chart's plot and is what getPlot casts to P.
   */
  protected abstract Plot createPlot();

  @Override
  public WBaseChart clone()
  {
    // Each non-null table and the image data are replaced by their own clones, so the copy shares
    // none of them with this component.
    WBaseChart clone = (WBaseChart)super.clone();
  
    try
    {
      if (sourceData != null)
        clone.sourceData = sourceData.clone();
      if (defaultSourceData != null)
        clone.defaultSourceData = defaultSourceData.clone();
  
      if (chartBindings != null)
        clone.chartBindings = chartBindings.clone();
      if (defaultChartBindings != null)
        clone.defaultChartBindings = defaultChartBindings.clone();
      
      if(imageData != null)
        clone.imageData = imageData.clone();
      
      // Cloning while holding the chart's monitor keeps other code that synchronizes on the same
      // chart from changing it mid-copy.
      synchronized(chart)
      {
        clone.chart = (JFreeChart)chart.clone();
        
        // Legend subtitles in the cloned chart are rewired to the cloned plot, so they list the
        // copy's items rather than the original's.
        for(Object subtitle : clone.getLegendSubtitles())
        {
          ((org.jfree.chart.title.LegendTitle)subtitle).setSources(new LegendItemSource[]{clone.getPlot()});
        }
      }
  
      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      // A clone failure from any table or the image data is rethrown unchecked, keeping the clone
      // signature free of checked exceptions.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  @Override
  public String treeSortProperty()
  {
    // Headless charts sort by their index property; the others use the inherited sort property.
    return isHeadless() ? "index" : super.treeSortProperty();
  }

  @Override
  public boolean greaterThan(WComponent other)
  {
    // Between two charts only the index decides: index 3 against 2 gives true, and equal indexes
    // give false. Any other component falls back to the inherited comparison.
    return (other instanceof WBaseChart) ? getIndex() > ((WBaseChart) other).getIndex() : super.greaterThan(other);
  }

  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    return WidgetComponentFactory.ComponentGroup.CHART_OTHER;
  }
  
  /**
   * Subclasses override this to supply sample data; its format decides the default bindings built
   * in init.
   */
  protected DataTable createDefaultSourceData()
  {
    return new DataTable();
  }
  
  /**
   * Source data comes first because the default bindings are derived from its format; the theme is
   * applied last so it styles the plot and title created just before.
   */
  protected void init()
  {
    DataTable defaultSourceData = createDefaultSourceData();
    setDefaultSourceData(defaultSourceData);
    setDefaultChartBindings(createDefaultChartBindings(defaultSourceData.getFormat()));
    
    setWidth(DEFAULT_WIDTH);
    setHeight(DEFAULT_HEIGHT);
    
    // An empty title, with the last argument asking JFreeChart for a legend, so a LegendTitle
    // subtitle exists from the start for getLegendSubtitles to find.
    chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, createPlot(), true);
    chart.getPlot().setNoDataMessage(Res.get().getString("chNoData"));

    ChartThemeProvider.currentTheme().apply(chart);
  }
  
  /**
   * Restores the default table instance itself, not a copy, and fires a source-data change.
   */
  public void resetSourceData()
  {
    setSourceData(getDefaultSourceData());
  }
  
  public P getPlot()
  {
    return (P) chart.getPlot();
  }
  
  public JFreeChart getChart()
  {
    return chart;
  }

  public DataTable getSourceData()
  {
    return sourceData;
  }
  
  public void setSourceData(DataTable sourceData)
  {
    Object old = this.sourceData;
    this.sourceData = sourceData;
    firePropertyChange(V_SOURCE_DATA, old, sourceData);
  }

  public DataTable getDefaultSourceData()
  {
    return defaultSourceData;
  }
  
  /**
   * Fires no event and points both the current and the default source data at the same table.
   */
  public void setDefaultSourceData(DataTable sourceData)
  {
    this.sourceData = sourceData;
    this.defaultSourceData = sourceData;
  }
  
  public DataTable getChartBindings()
  {
    return chartBindings;
  }
  
  public void setChartBindings(DataTable chartBindings)
  {
    Object old = this.chartBindings;
    this.chartBindings = chartBindings;
    firePropertyChange(V_CHART_BINDINGS, old, chartBindings);
  }
  
  /**
   * Taken from the default bindings, so the format stays fixed even after setChartBindings
   * installs another table.
   */
  public TableFormat getChartBindingsFormat()
  {
    return defaultChartBindings.getFormat();
  }
  
  public DataTable getDefaultChartBindings()
  {
    return defaultChartBindings;
  }
  
  /**
   * Like setDefaultSourceData, sets both fields to one table and fires no event.
   */
  public void setDefaultChartBindings(DataTable chartBindings)
  {
    this.defaultChartBindings = chartBindings;
    this.chartBindings = chartBindings;
  }
  
  public boolean isBorderVisible()
  {
    return chart.isBorderVisible();
  }
  
  public void setBorderVisible(boolean visible)
  {
    Object old = chart.isBorderVisible();
    chart.setBorderVisible(visible);
    firePropertyChange(V_BORDER_VISIBLE, old, visible);
  }
  
  public Stroke getBorderStroke()
  {
    return chart.getBorderStroke();
  }

  public void setBorderStroke(Stroke stroke)
  {
    Object old = chart.getBorderStroke();
    chart.setBorderStroke(stroke);
    firePropertyChange(V_BORDER_STROKE, old, stroke);
  }
  
  public Paint getBorderPaint()
  {
    return chart.getBorderPaint();
  }
  
  public void setBorderPaint(Paint paint)
  {
    Object old = chart.getBorderPaint();
    chart.setBorderPaint(paint);
    firePropertyChange(V_BORDER_PAINT, old, paint);
  }
  
  public RectangleInsets getPadding()
  {
    return chart.getPadding();
  }

  public void setPadding(RectangleInsets padding)
  {
    Object old = chart.getPadding();
    chart.setPadding(padding);
    firePropertyChange(V_PADDING, old, padding);
  }

  public TextTitle getTitle()
  {
    return chart.getTitle();
  }
  
  public void setTitle(TextTitle title)
  {
    Object old = chart.getTitle();
    chart.setTitle(title);
    firePropertyChange(V_TITLE, old, title);
  }
  
  /**
   * Collects the chart's legend subtitles in chart order into a new list; changing that list does
   * not change the chart.
   */
  public List<LegendTitle> getLegendSubtitles()
  {
    LinkedList<LegendTitle> result = new LinkedList<LegendTitle>();
    
    for(Object subtitle : getChart().getSubtitles())
    {
      if(subtitle instanceof LegendTitle)
      {
        result.add((LegendTitle)subtitle);
      }
    }
    
    return result;
  }
    
  /**
   * The old value is captured before removal and the new value is re-read from the chart after, so
   * listeners see what the chart actually holds. Each incoming legend is bound to this chart's
   * plot and appended after all other subtitles, which can change their relative order.
   */
  public void setLegendSubtitles(List<LegendTitle> value)
  {
    Object old = getLegendSubtitles();
    
    for(Object subtitle : getChart().getSubtitles())
    {
      if(subtitle instanceof LegendTitle)
      {
        getChart().removeSubtitle((Title)subtitle);
      }
    }
    
    for(LegendTitle lt : value)
    {
      lt.setSources(new LegendItemSource[]{getPlot()});
      getChart().addSubtitle(lt);
    }
    
    firePropertyChange(V_LEGEND_SUBTITLES, old, getLegendSubtitles());
  }
  
  public List<TextTitle> getTextSubtitles()
  {
    LinkedList<TextTitle> result = new LinkedList<TextTitle>();
    
    for(Object subtitle : getChart().getSubtitles())
    {
      if(subtitle instanceof TextTitle)
      {
        result.add((TextTitle)subtitle);
      }
    }
    
    return result;
  }
    
  /**
   * Same replace-and-append pattern as the legend setter, but text titles need no item source.
   */
  public void setTextSubtitles(List<TextTitle> value)
  {
    Object old = getTextSubtitles();
    
    for(Object subtitle : getChart().getSubtitles())
    {
      if(subtitle instanceof TextTitle)
      {
        getChart().removeSubtitle((Title)subtitle);
      }
    }
    
    for(TextTitle lt : value)
    {
      getChart().addSubtitle(lt);
    }
    
    firePropertyChange(V_TEXT_SUBTITLES, old, getTextSubtitles());
  }
  
  public List<ImageTitle> getImageSubtitles()
  {
    LinkedList<ImageTitle> result = new LinkedList<ImageTitle>();
    
    for(Object subtitle : getChart().getSubtitles())
    {
      if(subtitle instanceof ImageTitle)
      {
        result.add((ImageTitle)subtitle);
      }
    }
    
    return result;
  }
    
  /**
   * Same pattern again, limited to image subtitles.
   */
  public void setImageSubtitles(List<ImageTitle> value)
  {
    Object old = getImageSubtitles();
    
    for(Object subtitle : getChart().getSubtitles())
    {
      if(subtitle instanceof ImageTitle)
      {
        getChart().removeSubtitle((Title)subtitle);
      }
    }
    
    for(ImageTitle lt : value)
    {
      getChart().addSubtitle(lt);
    }
    
    firePropertyChange(V_IMAGE_SUBTITLES, old, getImageSubtitles());
  }
  
  public boolean getAntiAlias()
  {
    return chart.getAntiAlias();
  }
  
  public void setAntiAlias(boolean flag)
  {
    Object old = chart.getAntiAlias();
    chart.setAntiAlias(flag);
    firePropertyChange(V_ANTI_ALIAS, old, flag);
  } 
  
  /**
   * Returns the chart's text antialiasing rendering-hint object, while the setter takes a boolean.
   */
  public Object getTextAntiAlias()
  {
    return chart.getTextAntiAlias();
  }
  
  public void setTextAntiAlias(boolean flag)
  {
    Object old = chart.getTextAntiAlias();
    chart.setTextAntiAlias(flag);
    firePropertyChange(V_TEXT_ANTI_ALIAS, old, flag);
  }
  
  
  /**
   * The settings from here on live on the plot rather than the chart, so they follow whatever
   * getPlot returns.
   */
  public String getNoDataMessage()
  {
    return getPlot().getNoDataMessage();
  }

  public void setNoDataMessage(String message)
  {
    Object old = getPlot().getNoDataMessage();
    getPlot().setNoDataMessage(message);
    firePropertyChange(V_NO_DATA_MESSAGE, old, message);
  }
  
  public Font getNoDataMessageFont()
  {
    return getPlot().getNoDataMessageFont();
  }

  public void setNoDataMessageFont(Font font)
  {
    Object old = getPlot().getNoDataMessageFont();
    getPlot().setNoDataMessageFont(font);
    firePropertyChange(V_NO_DATA_MESSAGE_FONT, old, font);
  }
  
  public Paint getNoDataMessagePaint()
  {
    return getPlot().getNoDataMessagePaint();
  }

  public void setNoDataMessagePaint(Paint paint)
  {
    Object old = getPlot().getNoDataMessagePaint();
    getPlot().setNoDataMessagePaint(paint);
    firePropertyChange(V_NO_DATA_MESSAGE_PAINT, old, paint);
  }
  
  public Plot getParent()
  {
    return getPlot().getParent();
  }
  
  public void setParent(Plot parent)
  {
    Object old = getPlot().getParent();
    getPlot().setParent(parent);
    firePropertyChange(V_PARENT, old, parent);
  }
  
  public RectangleInsets getInsets()
  {
    return getPlot().getInsets();
  }
  
  public void setInsets(RectangleInsets insets)
  {
    Object old = getPlot().getInsets();
    getPlot().setInsets(insets);
    firePropertyChange(V_INSETS, old, insets);
  }
  
  public Paint getBackgroundPaint()
  {
    return getPlot().getBackgroundPaint();
  }
  
  public void setBackgroundPaint(Paint paint)
  {
    Object old = getPlot().getBackgroundPaint();
    getPlot().setBackgroundPaint(paint);
    firePropertyChange(V_BACKGROUND_PAINT, old, paint);
  }
  
  public float getBackgroundAlpha()
  {
    return getPlot().getBackgroundAlpha();
  }

  public void setBackgroundAlpha(float alpha)
  {
    Object old = getPlot().getBackgroundAlpha();
    getPlot().setBackgroundAlpha(alpha);
    firePropertyChange(V_BACKGROUND_ALPHA, old, alpha);
  }
  
  public Data getBackgroundImage()
  {
    return imageData;
  }

  /**
   * The old value reported is the plot's decoded image, while the new value is the Data passed in.
   * A null argument clears the plot image; otherwise the bytes are decoded by ImageUtils.
   * imageData is assigned only after decoding, so a decoding exception leaves it unchanged.
   */
  public void setBackgroundImage(Data image)
  {
    Object old = getPlot().getBackgroundImage();
    
    if(image == null)
    {
      getPlot().setBackgroundImage(null);
    }
    else
    {
      getPlot().setBackgroundImage(ImageUtils.readBufferedImage(image.getData()));
    }

    imageData = image;
    
    firePropertyChange(V_BACKGROUND_IMAGE, old, image);
  }
  
  public int getBackgroundImageAlignment()
  {
    return getPlot().getBackgroundImageAlignment();
  }

  /**
   * The alignment code is handed to the plot unchanged.
   */
  public void setBackgroundImageAlignment(int alignment)
  {
    Object old = getPlot().getBackgroundImageAlignment();
    getPlot().setBackgroundImageAlignment(alignment);
    firePropertyChange(V_BACKGROUND_IMAGE_ALIGNMENT, old, alignment);
  }
  
  public float getBackgroundImageAlpha()
  {
    return getPlot().getBackgroundImageAlpha();
  }

  public void setBackgroundImageAlpha(float alpha)
  {
    Object old = getPlot().getBackgroundImageAlpha();
    getPlot().setBackgroundImageAlpha(alpha);
    firePropertyChange(V_BACKGROUND_IMAGE_ALPHA, old, alpha);
  }
  
  public boolean isOutlineVisible()
  {
    return getPlot().isOutlineVisible();
  }
  
  public void setOutlineVisible(boolean visible)
  {
    Object old = getPlot().isOutlineVisible();
    getPlot().setOutlineVisible(visible);
    firePropertyChange(V_OUTLINE_VISIBLE, old, visible);
  }
  
  public Stroke getOutlineStroke()
  {
    return getPlot().getOutlineStroke();
  }

  public void setOutlineStroke(Stroke stroke)
  {
    Object old = getPlot().getOutlineStroke();
    getPlot().setOutlineStroke(stroke);
    firePropertyChange(V_OUTLINE_STROKE, old, stroke);
  }
  
  public Paint getOutlinePaint()
  {
    return getPlot().getOutlinePaint();
  }

  public void setOutlinePaint(Paint paint)
  {
    Object old = getPlot().getOutlinePaint();
    getPlot().setOutlinePaint(paint);
    firePropertyChange(V_OUTLINE_PAINT, old, paint);
  }
  
  public float getForegroundAlpha()
  {
    return getPlot().getForegroundAlpha();
  }

  public void setForegroundAlpha(float alpha)
  {
    Object old = getPlot().getForegroundAlpha();
    getPlot().setForegroundAlpha(alpha);
    firePropertyChange(V_FOREGROUND_ALPHA, old, alpha);
  }
  
  public int getIndex()
  {
    return index;
  }

  /**
   * Changing the index changes where this chart sorts against other charts in greaterThan.
   */
  public void setIndex(int index)
  {
    int oldIndex = this.index;
    this.index = index;
    firePropertyChange(V_INDEX, oldIndex, index);
  }

  public boolean getDomainZoomable()
  {
    return domainZoomable;
  }
  
  /**
   * The zoom flags are only stored here and announced by event; nothing shown applies them to the
   * chart or plot.
   */
  public void setDomainZoomable(boolean flag)
  {
    Object old = domainZoomable;
    domainZoomable = flag;
    firePropertyChange(V_DOMAIN_ZOOMABLE, old, flag);
  }
    
  public boolean getRangeZoomable()
  {
    return rangeZoomable;
  }
  
  public void setRangeZoomable(boolean flag)
  {
    Object old = rangeZoomable; 
    rangeZoomable = flag;
    firePropertyChange(V_RANGE_ZOOMABLE, old, flag);
  }
}
