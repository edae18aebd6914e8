/*
 * Adapts a JFreeChart CategoryPlot and its renderer at index 0 into a widget whose settings are
 * read and written as bean-style properties. Most getters read straight from the plot or from
 * getRenderer(). Each setter reads the old value, writes the new one to the plot or renderer, then
 * calls firePropertyChange with a property name so listeners receive both values. List-valued
 * settings (axes, markers, annotations, legend items) move through wrapper objects: the getter
 * builds a fresh list, and the setter clears the plot's state and re-adds every entry in order.
 * Per-series label and tool tip generators are tracked in two index sets, because the renderer is
 * only asked for them by index. init() sets plot and renderer defaults, and clone() gives the copy
 * its own index sets, a copied renderer and legend annotations bound to the copy's plot.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.properties.CategoryAnnotationProperties;
import com.renretec.aggregate.common.widget.chart.properties.CategoryAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.properties.CategoryMarkerProperties;
import com.renretec.aggregate.common.widget.chart.properties.MarkerProperties;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;

import java.awt.Paint;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.annotations.CategoryAnnotation;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.CategoryAnchor;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategorySeriesLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.ObjectList;
import org.jfree.util.PublicCloneable;
import org.jfree.util.SortOrder;

/**
 * Abstract, so only subclasses are instantiated. The code here assumes the plot is a CategoryPlot
 * whose renderer at index 0 is an AbstractCategoryItemRenderer, because getRenderer() casts to
 * that type.
 */
public abstract class WCategoryItemRendererChart extends WRendererChart<CategoryPlot>
{
  /**
   * The V_ constants are the property names the setters below pass to firePropertyChange, so
   * listeners can tell which setting changed.
   */
  public static final String V_ORIENTATION = "orientation";
  
  public static final String V_AXIS_OFFSET = "axisOffset";
  public static final String V_DOMAIN_AXIS_PROPERTIES = "domainAxisProperties";
  public static final String V_RANGE_AXIS_PROPERTIES = "rangeAxisProperties";
  
  public static final String V_DOMAIN_GRIDLINES_VISIBLE = "domainGridlinesVisible";
  public static final String V_DOMAIN_GRIDLINE_POSITION = "domainGridlinePosition";
  public static final String V_DOMAIN_GRIDLINE_PAINT = "domainGridlinePaint";
  public static final String V_DOMAIN_GRIDLINE_STROKE = "domainGridlineStroke";
  
  public static final String V_RANGE_GRIDLINES_VISIBLE = "rangeGridlinesVisible";
  public static final String V_RANGE_GRIDLINE_STROKE = "rangeGridlineStroke";
  public static final String V_RANGE_GRIDLINE_PAINT = "rangeGridlinePaint";
  public static final String V_RANGE_MINOR_GRIDLINES_VISIBLE = "rangeMinorGridlinesVisible";
  public static final String V_RANGE_MINOR_GRIDLINE_STROKE = "rangeMinorGridlineStroke";
  public static final String V_RANGE_MINOR_GRIDLINE_PAINT = "rangeMinorGridlinePaint";
  public static final String V_RANGE_ZERO_BASELINE_VISIBLE = "rangeZeroBaselineVisible";
  public static final String V_RANGE_ZERO_BASELINE_STROKE = "rangeZeroBaselineStroke";
  public static final String V_RANGE_ZERO_BASELINE_PAINT = "rangeZeroBaselinePaint";
  
  public static final String V_DOMAIN_CROSSHAIR_VISIBLE = "domainCrosshairVisible";
  public static final String V_DOMAIN_CROSSHAIR_COLUMN_KEY = "domainCrosshairColumnKey";
  public static final String V_DOMAIN_CROSSHAIR_ROW_KEY = "domainCrosshairRowKey";
  public static final String V_DOMAIN_CROSSHAIR_PAINT = "domainCrosshairPaint";
  public static final String V_DOMAIN_CROSSHAIR_STROKE = "domainCrosshairStroke";
  
  public static final String V_RANGE_CROSSHAIR_VISIBLE = "rangeCrosshairVisible";
  public static final String V_RANGE_CROSSHAIR_VALUE = "rangeCrosshairValue";
  public static final String V_RANGE_CROSSHAIR_STROKE = "rangeCrosshairStroke";
  public static final String V_RANGE_CROSSHAIR_PAINT = "rangeCrosshairPaint";
  public static final String V_RANGE_CROSSHAIR_LOCKED_ON_DATA = "rangeCrosshairLockedOnData";
  
  public static final String V_DOMAIN_MARKERS = "domainMarkers";
  public static final String V_RANGE_MARKERS = "rangeMarkers";
  public static final String V_ANNOTATIONS = "annotations";
  public static final String V_FIXED_DOMAIN_AXIS_SPACE = "fixedDomainAxisSpace";
  public static final String V_FIXED_RANGE_AXIS_SPACE = "fixedRangeAxisSpace";
  public static final String V_COLUMN_RENDERING_ORDER = "columnRenderingOrder";
  public static final String V_ROW_RENDERING_ORDER = "rowRenderingOrder";
  public static final String V_FIXED_LEGEND_ITEMS = "fixedLegendItems";
  public static final String V_RANGE_PANNABLE = "rangePannable";
  
  /**
   * Names for generator settings that live on the renderer rather than on the plot.
   */
  public static final String V_BASE_ITEM_LABEL_GENERATOR = "baseItemLabelGenerator";
  public static final String V_BASE_TOOL_TIP_GENERATOR = "baseToolTipGenerator";
  public static final String V_LEGEND_ITEM_LABEL_GENERATOR = "legendItemLabelGenerator";
  public static final String V_LEGEND_ITEM_TOOL_TIP_GENERATOR = "legendItemToolTipGenerator";
  public static final String V_SERIES_ITEM_LABEL_GENERATORS = "seriesItemLabelGenerators";
  public static final String V_SERIES_TOOL_TIP_GENERATORS = "seriesToolTipGenerators";
  
  /**
   * Series indexes given an item label generator by the last call to setSeriesItemLabelGenerators.
   * getSeriesItemLabelGenerators asks the renderer only at these indexes. Insertion order is kept,
   * so the returned map follows the order of that call's keys.
   */
  private Set<Integer> seriesItemLabelGeneratorsIndexes = new LinkedHashSet();
  /**
   * Same role as the set above, for per-series tool tip generators.
   */
  private Set<Integer> seriesToolTipGeneratorsIndexes = new LinkedHashSet();

  /**
   * Names of the renderer's private per-series generator lists. They are handed to
   * ReflectUtils.getPrivateField so the series setters can empty those lists before installing a
   * new map.
   */
  public static final String ITEM_LABEL_GENERATOR_LIST = "itemLabelGeneratorList";
  public static final String TOOL_TIP_GENERATOR_LIST = "toolTipGeneratorList";
  
  public static final String CATEGORY = "category";
  public static final String VALUE = "value";

  /**
   * Shared field format for a category column. It is created once when the class loads, from a
   * descriptor string that includes the localized text stored under the chCategory resource key.
   */
  public static final FieldFormat CATEGORY_FORMAT = FieldFormat.create("<category><S><D=" + Res.get().getString("chCategory") + ">");
  
  /**
   * Passes every argument to WRendererChart unchanged and adds no state beyond the field
   * initialisers.
   */
  public WCategoryItemRendererChart(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }
  
  @Override
  public WCategoryItemRendererChart clone()
  {
    // super.clone() produces the copy. The index sets are then copied into new LinkedHashSets, so
    // later series-generator calls on one chart leave the other chart's recorded indexes alone.
    WCategoryItemRendererChart clone = (WCategoryItemRendererChart) super.clone();
    
    clone.seriesItemLabelGeneratorsIndexes = new LinkedHashSet(seriesItemLabelGeneratorsIndexes);
    clone.seriesToolTipGeneratorsIndexes = new LinkedHashSet(seriesToolTipGeneratorsIndexes);
    
    // From here on, every step works on the plot held by the clone.
    CategoryPlot clonePlot = clone.getPlot();
    try {
      // Only the renderer at index 0 is replaced, and only when it implements PublicCloneable; any
      // other renderer stays the same instance. Passing false to setRenderer skips the plot's
      // change event.
      CategoryItemRenderer notClonedRenderer = clonePlot.getRenderer();
      if (notClonedRenderer instanceof PublicCloneable) {
        CategoryItemRenderer cloneRenderer = (CategoryItemRenderer) ((PublicCloneable) notClonedRenderer).clone();
        clonePlot.setRenderer(0, cloneRenderer, false);
      }
    }
    catch (CloneNotSupportedException e) {
      // CloneNotSupportedException is checked, so it is wrapped in an unchecked
      // IllegalStateException and keeps the original as its cause.
      throw new IllegalStateException(e.getMessage(), e);
    }

    // Legend titles held as annotations are pointed at the clone's plot, so a legend inside the
    // copy lists the copy's items. This runs after the renderer swap, so the plot passed in
    // already holds the copied renderer.
    bindLegendAnnotationSources(clonePlot, clone.getAnnotations());
    
    return clone;
  }
  
  @Override
  protected void init()
  {
    // Parent setup runs first. getPlot() is used right after it, so a plot must exist once
    // super.init() returns.
    super.init();

    // In JFreeChart, weight is the share of space a subplot gets inside a combined plot. A weight
    // of 1 is the starting value that getWeight reports.
    getPlot().setWeight(1);
    getPlot().setRangePannable(true);
    // Minor range gridlines start with the major gridline paint as read at this moment. A later
    // setRangeGridlinePaint does not change the minor paint.
    getPlot().setRangeMinorGridlinePaint(getPlot().getRangeGridlinePaint());

    // The null check lets init run on a plot with no renderer; in that case the renderer defaults
    // are skipped.
    AbstractCategoryItemRenderer renderer = getRenderer();
    if (renderer != null)
    {
      // With auto-populate off, series strokes and shapes are not filled in from the plot's
      // drawing supplier. Series without their own stroke or shape fall back to the renderer's
      // base values.
      renderer.setAutoPopulateSeriesStroke(false);
      renderer.setAutoPopulateSeriesShape(false);
      // Standard generators make item labels and tool tips work without further setup.
      // setBaseItemLabelGenerator and setBaseToolTipGenerator below replace them.
      renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
      renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
    }
  }

  @Override
  public AbstractCategoryItemRenderer getRenderer()
  {
    // Returns the plot's renderer at index 0, cast to AbstractCategoryItemRenderer. A renderer of
    // another type raises ClassCastException. The renderer-backed accessors below call methods on
    // the result, so they need a renderer to be set.
    return (AbstractCategoryItemRenderer) getPlot().getRenderer();
  }
  
  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    // Places this chart in the CHART_CATEGORY group of WidgetComponentFactory.
    return WidgetComponentFactory.ComponentGroup.CHART_CATEGORY;
  }
  
  /**
   * For each XYTitleAnnotation whose title is a LegendTitle, makes the given plot or renderer the
   * legend's only item source. Other annotations are left alone, and an empty list does nothing.
   */
  private void bindLegendAnnotationSources(LegendItemSource plotOrRenderer, List<CategoryAnnotationProperties> annotationProperties)
  {
    for (CategoryAnnotationProperties annProp : annotationProperties)
    {
      if (annProp.getAnnotation() instanceof XYTitleAnnotation)
      {
        XYTitleAnnotation titleAnnotation = (XYTitleAnnotation)annProp.getAnnotation();
        if (titleAnnotation.getTitle() instanceof LegendTitle)
        {
          LegendTitle legendTitle = (LegendTitle) titleAnnotation.getTitle();
          // A one-element array replaces any sources the legend had before rather than adding to
          // them.
          legendTitle.setSources(new LegendItemSource[]{plotOrRenderer});
        }
      }
    }
  }

  /**
   * Categories are read from the plot each time, not cached here.
   */
  public List getCategories() {return getPlot().getCategories();};

  public SortOrder getColumnRenderingOrder() {return getPlot().getColumnRenderingOrder();}
  /**
   * Pattern shared by the setters below: read the old value, write the new one to the plot, then
   * fire the change. This order makes the event carry the value that was replaced.
   */
  public void setColumnRenderingOrder(SortOrder value)
  {
    Object o = getPlot().getColumnRenderingOrder();
    getPlot().setColumnRenderingOrder(value);
    firePropertyChange(V_COLUMN_RENDERING_ORDER, o, value);
  }
  
  public int getDatasetCount() {return getPlot().getDatasetCount();}
  
  public Comparable getDomainCrosshairColumnKey() {return getPlot().getDomainCrosshairColumnKey();}
  public void setDomainCrosshairColumnKey(Comparable value)
  {
    Object o = getPlot().getDomainCrosshairColumnKey();
    getPlot().setDomainCrosshairColumnKey(value);
    firePropertyChange(V_DOMAIN_CROSSHAIR_COLUMN_KEY, o, value);
  }

  public Comparable getDomainCrosshairRowKey() {return getPlot().getDomainCrosshairRowKey();}
  public void setDomainCrosshairRowKey(Comparable value)
  {
    Object o = getPlot().getDomainCrosshairRowKey();
    getPlot().setDomainCrosshairRowKey(value);
    firePropertyChange(V_DOMAIN_CROSSHAIR_ROW_KEY, o, value);
  }
  
  public CategoryAnchor getDomainGridlinePosition() {return getPlot().getDomainGridlinePosition();}
  public void setDomainGridlinePosition(CategoryAnchor value)
  {
    Object o = getPlot().getDomainGridlinePosition();
    getPlot().setDomainGridlinePosition(value);
    firePropertyChange(V_DOMAIN_GRIDLINE_POSITION, o, value);
  }
  
  public SortOrder getRowRenderingOrder() {return getPlot().getRowRenderingOrder();}
  public void setRowRenderingOrder(SortOrder value)
  {
    Object o = getPlot().getRowRenderingOrder();
    getPlot().setRowRenderingOrder(value);
    firePropertyChange(V_ROW_RENDERING_ORDER, o, value);
  }
  
  /**
   * Returns the axis of the first non-null domain axis slot, which is not always plot index 0.
   * With no domain axes, the empty list makes get(0) throw IndexOutOfBoundsException.
   */
  public CategoryAxis getDomainAxis() {return getDomainAxisProperties().get(0).getAxis();}
  /**
   * Builds one wrapper, holding the axis and its location, for each non-null domain axis slot.
   * Empty slots are skipped, so list positions can differ from plot indexes. Example: axes at
   * indexes 0 and 2, with 1 empty, give a two-element list.
   */
  public List<CategoryAxisAndLocationProperties> getDomainAxisProperties()
  {
    List<CategoryAxisAndLocationProperties> result = new ArrayList<>(getPlot().getDomainAxisCount());
    for (int i = 0; i < getPlot().getDomainAxisCount(); i++)
      if (getPlot().getDomainAxis(i) != null)
        result.add(new CategoryAxisAndLocationProperties(getPlot().getDomainAxis(i), getPlot().getDomainAxisLocation(i)));
    return result;
  }
  /**
   * Removes every domain axis, then installs list entry i at plot index i with its location. A
   * get-then-set round trip packs the axes into consecutive indexes: the example above ends with
   * axes at 0 and 1. The old list is built before clearing so the event carries the previous axes.
   */
  public void setDomainAxisProperties(List<CategoryAxisAndLocationProperties> domainAxisProperties)
  {
    Object o = getDomainAxisProperties();
    
    getPlot().clearDomainAxes();
    for (int i = 0; i < domainAxisProperties.size(); i++)
    {
      getPlot().setDomainAxis(i, domainAxisProperties.get(i).getAxis());
      getPlot().setDomainAxisLocation(i, domainAxisProperties.get(i).getLocation());
    }
    
    firePropertyChange(V_DOMAIN_AXIS_PROPERTIES, o, domainAxisProperties);
  }
  
  /**
   * Uses the same first-non-null rule as getDomainAxis, and throws the same exception when the
   * plot has no range axes.
   */
  public ValueAxis getRangeAxis() {return getRangeAxisProperties().get(0).getAxis();}
  /**
   * Range counterpart of getDomainAxisProperties, with the same skipping of empty slots.
   */
  public List<ValueAxisAndLocationProperties> getRangeAxisProperties()
  {
    List<ValueAxisAndLocationProperties> result = new ArrayList<>(getPlot().getRangeAxisCount());
    for (int i = 0; i < getPlot().getRangeAxisCount(); i++)
      if (getPlot().getRangeAxis(i) != null)
        result.add(new ValueAxisAndLocationProperties(getPlot().getRangeAxis(i), getPlot().getRangeAxisLocation(i)));
    return result;
  }
  
  /**
   * Clears every range axis, then re-adds the entries at indexes 0 to size minus 1. An empty list
   * leaves the plot with no range axis.
   */
  public void setRangeAxisProperties(List<ValueAxisAndLocationProperties> rangeAxisProperties)
  {
    Object o = getRangeAxisProperties();
  
    getPlot().clearRangeAxes();    
    for (int i = 0; i < rangeAxisProperties.size(); i++) 
    {
      getPlot().setRangeAxis(i, rangeAxisProperties.get(i).getAxis());
      getPlot().setRangeAxisLocation(i, rangeAxisProperties.get(i).getLocation());
    }
    
    firePropertyChange(V_RANGE_AXIS_PROPERTIES, o, rangeAxisProperties);
  }
  
  /**
   * Collects foreground markers first and background markers second, each tagged with its layer so
   * setDomainMarkers can put it back on the same layer. The null checks cover a layer with no
   * markers, and the cast requires every domain marker to be a CategoryMarker.
   */
  public List<CategoryMarkerProperties> getDomainMarkers()
  {
    List<CategoryMarkerProperties> result = new LinkedList<>();
    
    Collection domainMarkers = getPlot().getDomainMarkers(Layer.FOREGROUND);
    if (domainMarkers != null)
      for (Object marker : domainMarkers)
        result.add(new CategoryMarkerProperties((CategoryMarker)marker, Layer.FOREGROUND));
    
    domainMarkers = getPlot().getDomainMarkers(Layer.BACKGROUND);
    if (domainMarkers != null)
      for (Object marker : domainMarkers)
        result.add(new CategoryMarkerProperties((CategoryMarker)marker, Layer.BACKGROUND));
    
    return result;
  }
  /**
   * Clears the domain markers, then adds each entry to its recorded layer in list order. Passing
   * the getter's result back restores the same markers, and an empty list removes them all.
   */
  public void setDomainMarkers(List<CategoryMarkerProperties> mp)
  {
    Object o = getDomainMarkers();
    
    getPlot().clearDomainMarkers();
    for (CategoryMarkerProperties p : mp)
      getPlot().addDomainMarker(p.getMarker(), p.getLayer());
    
    firePropertyChange(V_DOMAIN_MARKERS, o, mp);
  }
  
  /**
   * Uses the same foreground-then-background order as getDomainMarkers, but wraps entries as
   * MarkerProperties because range markers can be any Marker type.
   */
  public List<MarkerProperties> getRangeMarkers()
  {
    List<MarkerProperties> result = new LinkedList<>();
    
    Collection rangeMarkers = getPlot().getRangeMarkers(Layer.FOREGROUND);
    if (rangeMarkers != null)
      for (Object marker : rangeMarkers)
        result.add(new MarkerProperties((Marker)marker, Layer.FOREGROUND));
    
    rangeMarkers = getPlot().getRangeMarkers(Layer.BACKGROUND);
    if (rangeMarkers != null)
      for (Object marker : rangeMarkers)
        result.add(new MarkerProperties((Marker)marker, Layer.BACKGROUND));
    
    return result;
  }
  /**
   * Clears the range markers and re-adds each entry with its recorded layer, in list order.
   */
  public void setRangeMarkers(List<MarkerProperties> mp)
  {
    Object o = getRangeMarkers();
    
    getPlot().clearRangeMarkers();
    for (MarkerProperties p : mp)
      getPlot().addRangeMarker(p.getMarker(), p.getLayer());
    
    firePropertyChange(V_RANGE_MARKERS, o, mp);
  }
  
  /**
   * Wraps each plot annotation in a new CategoryAnnotationProperties, keeping the plot's order.
   * The cast requires every annotation to be a CategoryAnnotation.
   */
  public List<CategoryAnnotationProperties> getAnnotations()
  {
    List<CategoryAnnotationProperties> list = new LinkedList <> ();
    for (Object o : getPlot().getAnnotations())
      list.add(new CategoryAnnotationProperties((CategoryAnnotation)o));
    return list;
  }
  /**
   * Replaces all plot annotations with the wrapped ones, in list order. Legend title sources are
   * not rebound here; bindLegendAnnotationSources runs only from clone().
   */
  public void setAnnotations(List<CategoryAnnotationProperties> annotations) 
  {
    Object o = getAnnotations();
    
    getPlot().clearAnnotations();
    for (CategoryAnnotationProperties a : annotations)      
      getPlot().addAnnotation(a.getAnnotation());
    
    firePropertyChange(V_ANNOTATIONS, o, annotations);    
  }
  
  public RectangleInsets getAxisOffset() {return getPlot().getAxisOffset();}
  public void setAxisOffset(RectangleInsets value)
  {
    Object o = getPlot().getAxisOffset();
    getPlot().setAxisOffset(value);
    firePropertyChange(V_AXIS_OFFSET, o, value);
  }
  
  public Paint getDomainCrosshairPaint() {return getPlot().getDomainCrosshairPaint();}
  public void setDomainCrosshairPaint(Paint value)
  {
    Object o = getPlot().getDomainCrosshairPaint();
    getPlot().setDomainCrosshairPaint(value);
    firePropertyChange(V_DOMAIN_CROSSHAIR_PAINT, o, value);
  }
  
  public Stroke getDomainCrosshairStroke() {return getPlot().getDomainCrosshairStroke();}
  public void setDomainCrosshairStroke(Stroke value)
  {
    Object o = getPlot().getDomainCrosshairStroke();
    getPlot().setDomainCrosshairStroke(value);
    firePropertyChange(V_DOMAIN_CROSSHAIR_STROKE, o, value);
  }
  
  public boolean isDomainCrosshairVisible() {return getPlot().isDomainCrosshairVisible();}
  public void setDomainCrosshairVisible(boolean value)
  {
    // Primitive old values are boxed into Object here, so events for boolean, double and int
    // settings carry Boolean, Double and Integer values.
    Object o = getPlot().isDomainCrosshairVisible();
    getPlot().setDomainCrosshairVisible(value);
    firePropertyChange(V_DOMAIN_CROSSHAIR_VISIBLE, o, value);
  }
  
  public Paint getDomainGridlinePaint() {return getPlot().getDomainGridlinePaint();}
  public void setDomainGridlinePaint(Paint value)
  {
    Object o = getPlot().getDomainGridlinePaint();
    getPlot().setDomainGridlinePaint(value);
    firePropertyChange(V_DOMAIN_GRIDLINE_PAINT, o, value);
  }
  
  public Stroke getDomainGridlineStroke() {return getPlot().getDomainGridlineStroke();}
  public void setDomainGridlineStroke(Stroke value)
  {
    Object o = getPlot().getDomainGridlineStroke();
    getPlot().setDomainGridlineStroke(value);
    firePropertyChange(V_DOMAIN_GRIDLINE_STROKE, o, value);
  }
  
  public boolean isDomainGridlinesVisible() {return getPlot().isDomainGridlinesVisible();}
  public void setDomainGridlinesVisible(boolean value)
  {
    Object o = getPlot().isDomainGridlinesVisible();
    getPlot().setDomainGridlinesVisible(value);
    firePropertyChange(V_DOMAIN_GRIDLINES_VISIBLE, o, value);
  }
  
  public AxisSpace getFixedDomainAxisSpace() {return getPlot().getFixedDomainAxisSpace();}
  public void setFixedDomainAxisSpace(AxisSpace value)
  {
    Object o = getPlot().getFixedDomainAxisSpace();
    getPlot().setFixedDomainAxisSpace(value);
    firePropertyChange(V_FIXED_DOMAIN_AXIS_SPACE, o, value);
  }
  
  /**
   * Copies the plot's fixed legend items into a new list. When the plot holds null, the result is
   * an empty list.
   */
  public List<LegendItem> getFixedLegendItems()
  {
    ArrayList<LegendItem> result = new ArrayList<>();
    LegendItemCollection legendItems = getPlot().getFixedLegendItems();
    if (legendItems != null)
      for (int i = 0; i < legendItems.getItemCount(); i++)
        result.add(legendItems.get(i));
    return result;
  }
  /**
   * An empty list is stored on the plot as null, not as an empty collection. With null, the plot
   * builds its legend from its renderers instead of showing a fixed set. The getter turns null
   * back into an empty list, so setting an empty list and reading it back gives an empty list.
   */
  public void setFixedLegendItems(List<LegendItem> value)
  {
    Object o = getFixedLegendItems();
    
    LegendItemCollection lic = null;
    if (!value.isEmpty())
    {
      lic = new LegendItemCollection();
      for (LegendItem li : value)
        lic.add(li);
    }
    
    getPlot().setFixedLegendItems(lic);
    
    firePropertyChange(V_FIXED_LEGEND_ITEMS, o, value);
  }
  
  public AxisSpace getFixedRangeAxisSpace() {return getPlot().getFixedRangeAxisSpace();}
  public void setFixedRangeAxisSpace(AxisSpace value)
  {
    Object o = getPlot().getFixedRangeAxisSpace();
    getPlot().setFixedRangeAxisSpace(value);
    firePropertyChange(V_FIXED_RANGE_AXIS_SPACE, o, value);
  }
  
  public PlotOrientation getOrientation() {return getPlot().getOrientation();}
  public void setOrientation(PlotOrientation value)
  {
    Object o = getPlot().getOrientation();
    getPlot().setOrientation(value);
    firePropertyChange(V_ORIENTATION, o, value);
  }
  
  public boolean isRangeCrosshairLockedOnData() {return getPlot().isRangeCrosshairLockedOnData();}
  public void setRangeCrosshairLockedOnData(boolean value)
  {
    Object o = getPlot().isRangeCrosshairLockedOnData();
    getPlot().setRangeCrosshairLockedOnData(value);
    firePropertyChange(V_RANGE_CROSSHAIR_LOCKED_ON_DATA, o, value);
  }
  
  public Paint getRangeCrosshairPaint() {return getPlot().getRangeCrosshairPaint();}
  public void setRangeCrosshairPaint(Paint value)
  {
    Object o = getPlot().getRangeCrosshairPaint();
    getPlot().setRangeCrosshairPaint(value);
    firePropertyChange(V_RANGE_CROSSHAIR_PAINT, o, value);
  }
  
  public Stroke getRangeCrosshairStroke() {return getPlot().getRangeCrosshairStroke();}
  public void setRangeCrosshairStroke(Stroke value)
  {
    Object o = getPlot().getRangeCrosshairStroke();
    getPlot().setRangeCrosshairStroke(value);
    firePropertyChange(V_RANGE_CROSSHAIR_STROKE, o, value);
  }
  
  public double getRangeCrosshairValue() {return getPlot().getRangeCrosshairValue();}
  public void setRangeCrosshairValue(double value)
  {
    Object o = getPlot().getRangeCrosshairValue();
    getPlot().setRangeCrosshairValue(value);
    firePropertyChange(V_RANGE_CROSSHAIR_VALUE, o, value);
  }
  
  public boolean isRangeCrosshairVisible() {return getPlot().isRangeCrosshairVisible();}
  public void setRangeCrosshairVisible(boolean value)
  {
    Object o = getPlot().isRangeCrosshairVisible();
    getPlot().setRangeCrosshairVisible(value);
    firePropertyChange(V_RANGE_CROSSHAIR_VISIBLE, o, value);
  }
  
  public Paint getRangeGridlinePaint() {return getPlot().getRangeGridlinePaint();}
  public void setRangeGridlinePaint(Paint value)
  {
    Object o = getPlot().getRangeGridlinePaint();
    getPlot().setRangeGridlinePaint(value);
    firePropertyChange(V_RANGE_GRIDLINE_PAINT, o, value);
  }
  
  public Stroke getRangeGridlineStroke() {return getPlot().getRangeGridlineStroke();}
  public void setRangeGridlineStroke(Stroke value)
  {
    Object o = getPlot().getRangeGridlineStroke();
    getPlot().setRangeGridlineStroke(value);
    firePropertyChange(V_RANGE_GRIDLINE_STROKE, o, value);
  }
  
  public boolean isRangeGridlinesVisible() {return getPlot().isRangeGridlinesVisible();}
  public void setRangeGridlinesVisible(boolean value)
  {
    Object o = getPlot().isRangeGridlinesVisible();
    getPlot().setRangeGridlinesVisible(value);
    firePropertyChange(V_RANGE_GRIDLINES_VISIBLE, o, value);
  }
  
  public Paint getRangeMinorGridlinePaint() {return getPlot().getRangeMinorGridlinePaint();}
  public void setRangeMinorGridlinePaint(Paint value)
  {
    Object o = getPlot().getRangeMinorGridlinePaint();
    getPlot().setRangeMinorGridlinePaint(value);
    firePropertyChange(V_RANGE_MINOR_GRIDLINE_PAINT, o, value);
  }
  
  public Stroke getRangeMinorGridlineStroke() {return getPlot().getRangeMinorGridlineStroke();}
  public void setRangeMinorGridlineStroke(Stroke value)
  {
    Object o = getPlot().getRangeMinorGridlineStroke();
    getPlot().setRangeMinorGridlineStroke(value);
    firePropertyChange(V_RANGE_MINOR_GRIDLINE_STROKE, o, value);
  }
  
  public boolean isRangeMinorGridlinesVisible() {return getPlot().isRangeMinorGridlinesVisible();}
  public void setRangeMinorGridlinesVisible(boolean value)
  {
    Object o = getPlot().isRangeMinorGridlinesVisible();
    getPlot().setRangeMinorGridlinesVisible(value);
    firePropertyChange(V_RANGE_MINOR_GRIDLINES_VISIBLE, o, value);
  }
  
  public boolean isRangePannable() {return getPlot().isRangePannable();}
  public void setRangePannable(boolean value)
  {
    Object o = getPlot().isRangePannable();
    getPlot().setRangePannable(value);
    firePropertyChange(V_RANGE_PANNABLE, o, value);
  }
  
  public Paint getRangeZeroBaselinePaint() {return getPlot().getRangeZeroBaselinePaint();}
  public void setRangeZeroBaselinePaint(Paint value)
  {
    Object o = getPlot().getRangeZeroBaselinePaint();
    getPlot().setRangeZeroBaselinePaint(value);
    firePropertyChange(V_RANGE_ZERO_BASELINE_PAINT, o, value);
  }
  
  public Stroke getRangeZeroBaselineStroke() {return getPlot().getRangeZeroBaselineStroke();}
  public void setRangeZeroBaselineStroke(Stroke value)
  {
    Object o = getPlot().getRangeZeroBaselineStroke();
    getPlot().setRangeZeroBaselineStroke(value);
    firePropertyChange(V_RANGE_ZERO_BASELINE_STROKE, o, value);
  }
  
  public boolean isRangeZeroBaselineVisible() {return getPlot().isRangeZeroBaselineVisible();}
  public void setRangeZeroBaselineVisible(boolean value)
  {
    Object o = getPlot().isRangeZeroBaselineVisible();
    getPlot().setRangeZeroBaselineVisible(value);
    firePropertyChange(V_RANGE_ZERO_BASELINE_VISIBLE, o, value);
  }
  
  /**
   * Weight is stored on the plot, and init() sets it to 1. The setter fires under the literal name
   * weight rather than a V_ constant.
   */
  @Override
  public int getWeight() {return getPlot().getWeight();}
  @Override
  public void setWeight(int v)
  {
    Object o = getPlot().getWeight();
    getPlot().setWeight(v);
    firePropertyChange("weight", o, v);
  }

  /**
   * From here on, properties are read from and written to the renderer returned by getRenderer(),
   * not the plot, so a renderer must be set at index 0.
   */
  public CategoryItemLabelGenerator getBaseItemLabelGenerator() {return getRenderer().getBaseItemLabelGenerator();}
  public void setBaseItemLabelGenerator(CategoryItemLabelGenerator value)
  {
    Object o = getRenderer().getBaseItemLabelGenerator();
    getRenderer().setBaseItemLabelGenerator(value);
    firePropertyChange(V_BASE_ITEM_LABEL_GENERATOR, o, value);
  }

  public CategoryToolTipGenerator getBaseToolTipGenerator() {return getRenderer().getBaseToolTipGenerator();}
  public void setBaseToolTipGenerator(CategoryToolTipGenerator value)
  {
    Object o = getRenderer().getBaseToolTipGenerator();
    getRenderer().setBaseToolTipGenerator(value);
    firePropertyChange(V_BASE_TOOL_TIP_GENERATOR, o, value);
  }
  
  public CategorySeriesLabelGenerator getLegendItemLabelGenerator() {return getRenderer().getLegendItemLabelGenerator();}
  public void setLegendItemLabelGenerator(CategorySeriesLabelGenerator value)
  {
    Object o = getRenderer().getLegendItemLabelGenerator();
    getRenderer().setLegendItemLabelGenerator(value);
    firePropertyChange(V_LEGEND_ITEM_LABEL_GENERATOR, o, value);
  }
  
  public CategorySeriesLabelGenerator getLegendItemToolTipGenerator() {return getRenderer().getLegendItemToolTipGenerator();}
  public void setLegendItemToolTipGenerator(CategorySeriesLabelGenerator value)
  {
    Object o = getRenderer().getLegendItemToolTipGenerator();
    getRenderer().setLegendItemToolTipGenerator(value);
    firePropertyChange(V_LEGEND_ITEM_TOOL_TIP_GENERATOR, o, value);
  }

  /**
   * Maps each recorded series index to the renderer's current generator at that index, in recorded
   * order. Only indexes recorded by the setter appear, and a value is null if the setter's map
   * held null for that key.
   */
  public Map<Integer, CategoryItemLabelGenerator> getSeriesItemLabelGenerators()
  {
    Map<Integer, CategoryItemLabelGenerator> result = new LinkedHashMap<>();
    
    for (Integer i : seriesItemLabelGeneratorsIndexes)
      result.put(i, getRenderer().getSeriesItemLabelGenerator(i));
    
    return result;
  }
  public void setSeriesItemLabelGenerators(Map<Integer, CategoryItemLabelGenerator> value)
  {
    // The old map is taken before the renderer's private itemLabelGeneratorList is emptied through
    // ReflectUtils.getPrivateField. The clearing removes generators at indexes missing from the
    // new map, which setting entries one by one would leave in place.
    Object o = getSeriesItemLabelGenerators();
    
    ((ObjectList)ReflectUtils.getPrivateField(getRenderer(), ITEM_LABEL_GENERATOR_LIST)).clear();
    
    // Each entry is installed by index. Example: with {0: a, 2: b} recorded and a new map {1: c},
    // the clear drops a and b, series 1 gets c, and the index set becomes {1}.
    for (Integer i : value.keySet())
      getRenderer().setSeriesItemLabelGenerator(i, value.get(i));
    
    // The stored set is the key set of the passed map itself, so the getter follows that map's key
    // order.
    seriesItemLabelGeneratorsIndexes = value.keySet();
    
    firePropertyChange(V_SERIES_ITEM_LABEL_GENERATORS, o, value);
  }

  /**
   * Tool tip counterpart of getSeriesItemLabelGenerators, keyed by the indexes recorded in
   * seriesToolTipGeneratorsIndexes.
   */
  public Map<Integer, CategoryToolTipGenerator> getSeriesToolTipGenerators()
  {
    Map<Integer, CategoryToolTipGenerator> result = new LinkedHashMap<>();
    
    for (Integer i : seriesToolTipGeneratorsIndexes)
      result.put(i, getRenderer().getSeriesToolTipGenerator(i));
    
    return result;
  }
  public void setSeriesToolTipGenerators(Map<Integer, CategoryToolTipGenerator> value)
  {
    // Same steps as setSeriesItemLabelGenerators, applied to tool tips. The old map is taken
    // first. The renderer's private toolTipGeneratorList is then cleared by reflection, the
    // entries are installed by index, and the map's key set becomes the recorded index set.
    Object o = getSeriesToolTipGenerators();
    
    ((ObjectList)ReflectUtils.getPrivateField(getRenderer(), TOOL_TIP_GENERATOR_LIST)).clear();
    
    for (Integer i : value.keySet())
      getRenderer().setSeriesToolTipGenerator(i, value.get(i));
    
    seriesToolTipGeneratorsIndexes = value.keySet();
    
    firePropertyChange(V_SERIES_TOOL_TIP_GENERATORS, o, value);
  }
}
