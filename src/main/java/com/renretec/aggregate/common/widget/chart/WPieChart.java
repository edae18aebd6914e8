/*
 * A pie chart widget that exposes the settings of a JFreeChart PiePlot as bean properties. Each
 * setter writes to the active plot and fires a property change carrying the old and new values.
 * Two plots are made together, a flat PiePlot and a PiePlot3D; setChart3D copies every setting
 * from the active plot into the other one and swaps it into the chart by reflection. Per-section
 * paints, outline paints and outline strokes are held in three local Integer-keyed maps and
 * mirrored, by reflection, into the backing "store" of the plot's private section maps. Explode
 * percents are read and cleared through the plot's private explodePercentages field.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PieLabelLinkStyle;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.ObjectUtilities;
import org.jfree.util.Rotation;

public class WPieChart<T extends PiePlot> extends WBaseChart<T> {

  /**
   * Dataset layout: the parent's series field followed by one value field. Both fields are added
   * in the static block, so records are two-element arrays of key and value.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);

  public static final String VALUE = "value";

  /**
   * Property names passed to firePropertyChange by the setter of the same property.
   */
  public static final String V_PIE_INDEX = "pieIndex";
  public static final String V_START_ANGLE = "startAngle";
  public static final String V_DIRECTION = "direction";
  public static final String V_INTERIOR_GAP = "interiorGap";
  public static final String V_CIRCULAR = "circular";
  public static final String V_IGNORE_NULL_VALUES = "ignoreNullValues";
  public static final String V_IGNORE_ZERO_VALUES = "ignoreZeroValues";
  public static final String V_BASE_SECTION_PAINT = "baseSectionPaint";
  public static final String V_AUTO_POPULATE_SECTION_PAINTS = "autoPopulateSectionPaints";
  public static final String V_SECTION_PAINTS = "sectionPaints";
  public static final String V_SECTION_OUTLINES_VISIBLE = "sectionOutlinesVisible";
  public static final String V_BASE_SECTION_OUTLINE_PAINT = "baseSectionOutlinePaint";
  public static final String V_SECTION_OUTLINE_PAINTS = "sectionOutlinePaints";
  public static final String V_SECTION_OUTLINE_STROKES = "sectionOutlineStrokes";
  public static final String V_AUTO_POPULATE_SECTION_OUTLINE_PAINTS = "autoPopulateSectionOutlinePaints";
  public static final String V_BASE_SECTION_OUTLINE_STROKE = "baseSectionOutlineStroke";
  public static final String V_AUTO_POPULATE_SECTION_OUTLINE_STROKES = "autoPopulateSectionOutlineStrokes";
  public static final String V_EXPLODE_PERCENTS = "explodePercents";
  public static final String V_SHADOW_PAINT = "shadowPaint";
  public static final String V_SHADOW_X_OFFSET = "shadowXOffset";
  public static final String V_SHADOW_Y_OFFSET = "shadowYOffset";
  public static final String V_LABEL_GAP = "labelGap";
  public static final String V_MAXIMUM_LABEL_WIDTH = "maximumLabelWidth";
  public static final String V_LABEL_LINKS_VISIBLE = "labelLinksVisible";
  public static final String V_LABEL_LINK_STYLE = "labelLinkStyle";
  public static final String V_LABEL_LINK_MARGIN = "labelLinkMargin";
  public static final String V_LABEL_LINK_PAINT = "labelLinkPaint";
  public static final String V_LABEL_LINK_STROKE = "labelLinkStroke";
  public static final String V_LABEL_FONT = "labelFont";
  public static final String V_LABEL_PAINT = "labelPaint";
  public static final String V_LABEL_BACKGROUND_PAINT = "labelBackgroundPaint";
  public static final String V_LABEL_OUTLINE_PAINT = "labelOutlinePaint";
  public static final String V_LABEL_OUTLINE_STROKE = "labelOutlineStroke";
  public static final String V_LABEL_SHADOW_PAINT = "labelShadowPaint";
  public static final String V_LABEL_PADDING = "labelPadding";
  public static final String V_SIMPLE_LABELS = "simpleLabels";
  public static final String V_SIMPLE_LABEL_OFFSET = "simpleLabelOffset";
  public static final String V_MINIMUM_ARC_ANGLE_TO_DRAW = "minimumArcAngleToDraw";
  public static final String V_LEGEND_ITEM_SHAPE = "legendItemShape";
  public static final String V_LABEL_GENERATOR = "labelGenerator";
  public static final String V_TOOL_TIP_GENERATOR = "toolTipGenerator";
  public static final String V_3D = "chart3D";
  public static final String V_DEPTH_FACTOR = "depthFactor";
  public static final String V_DARKER_SIDES = "darkerSides";
  /**
   * Name of the plot's private explode map field. It is read by reflection in getExplodePercents,
   * setExplodePercents and copyPiePlotMapProperties.
   */
  public static final String EXPLODE_PERCENTAGES = "explodePercentages";
  
  /**
   * Names of the plot's private section map fields. Each map object keeps its entries in a field
   * named by STORE, which getStoreFromMap reaches.
   */
  private static final String SECTION_PAINT_MAP = "sectionPaintMap";
  private static final String SECTION_OUTLINE_PAINT_MAP = "sectionOutlinePaintMap";
  private static final String SECTION_OUTLINE_STROKE_MAP = "sectionOutlineStrokeMap";
  private static final String STORE = "store";
  
  /**
   * Method name invoked reflectively to copy both a section map object and its store.
   */
  public static final String CLONE = "clone";
  
  /**
   * Tells which plot is active. Only setChart3D changes it, and only after the plot swap has
   * succeeded.
   */
  private boolean chart3D = false;

  /**
   * Both plots exist from createPlot onward. Depth factor and darker sides are always written to
   * piePlot3D, whichever plot is active.
   */
  private PiePlot3D piePlot3D;
  private PiePlot piePlot;
  
  /**
   * Per-section settings as the user set them, keyed by Integer. The setters replace these maps
   * and sync the plot store. The getters hand out copies. resetObjectList and
   * copyPiePlotMapProperties rebuild plot state from these maps, not from the plot.
   */
  private HashMap<Integer, Paint> sectionPaints = new HashMap<Integer, Paint>();
  private HashMap<Integer, Paint> sectionOutlinePaints = new HashMap<Integer, Paint>();
  private HashMap<Integer, Stroke> sectionOutlineStrokes = new HashMap<Integer, Stroke>();

  static {
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<value><F><D=" + Cres.get().getString("value") + ">");
  }

  /**
   * Uses WPieChartContext. The other constructor lets a subclass pass its own key, context class
   * and resources.
   */
  public WPieChart(String name) {
    super(name, "pieChart", WPieChartContext.class, Cres.get().getString("wPieChart"), "gb_component_chart_pie", "ls_widgets_charts_pie");
  }

  public WPieChart(String name, String key, Class<WRingChartContext> contextClass, String description, String iconId, String helpId) {
    super(name, key, contextClass, description, iconId, helpId);
  }

  /**
   * The three local maps get shallow HashMap copies, so edits to the clone's maps do not touch
   * this widget's maps, though the Paint and Stroke values are shared. copyStoreMapTo then places
   * copies of this plot's section maps on the clone's plot. The legend shape goes through
   * FCShape.toTable and FCShape.toBean, and the result is set on the clone, which also fires a
   * change on the clone.
   */
  @Override
  public WBaseChart clone() {
    WPieChart clone = (WPieChart)super.clone();
    clone.sectionPaints  = (HashMap)sectionPaints.clone();
    clone.sectionOutlinePaints = (HashMap)sectionOutlinePaints.clone();
    clone.sectionOutlineStrokes = (HashMap)sectionOutlineStrokes.clone();
    copyStoreMapTo(SECTION_PAINT_MAP, clone);
    copyStoreMapTo(SECTION_OUTLINE_PAINT_MAP, clone);
    copyStoreMapTo(SECTION_OUTLINE_STROKE_MAP, clone);
    clone.setLegendItemShape(FCShape.toBean(FCShape.toTable(getLegendItemShape())));
    return clone;
  }
  
  /**
   * Reads the map object from this plot's field and calls its public clone method. It clones the
   * store the same way, puts the cloned store into the cloned map's STORE field, and sets that map
   * on the destination's plot. Any failure, including a missing clone method or a null field,
   * becomes an IllegalStateException.
   */
  private void copyStoreMapTo(String listName, WPieChart destinationPie) {
    try{
      Object storeOfMap = getStoreFromMap(listName);
      Object map = ReflectUtils.getPrivateField(getPlot(), listName);
      // The store is cloned on its own and injected, so the destination's map holds its own store
      // instance.
      Object clonedStore = storeOfMap.getClass().getMethod(CLONE).invoke(storeOfMap);
      Object clonedMap = map.getClass().getMethod(CLONE).invoke(map);
      ReflectUtils.setPrivateField(clonedMap, STORE, clonedStore);
      ReflectUtils.setPrivateField(destinationPie.getPlot(), listName, clonedMap);
    }catch(Exception e){
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
  
  @Override
  protected DataTable createDefaultSourceData() {
    // Sample data of four records, "<chKey> 1" to "<chKey> 4", with Float values 1.0 to 4.0.
    DataTable res = new DataTable(DATASET_FORMAT);
    String key1 = Res.get().getString("chKey");
    res.addRecord(new Object[] {key1 + " 1", 1.0f});
    res.addRecord(new Object[] {key1 + " 2", 2.0f});
    res.addRecord(new Object[] {key1 + " 3", 3.0f});
    res.addRecord(new Object[] {key1 + " 4", 4.0f});
    return res;
  }
  
  @Override
  protected Plot createPlot() {
    piePlot = new PiePlot();
    piePlot3D = new PiePlot3D();
    return piePlot;
  }
  
  @Override
  protected void init() {
    // super.init runs first. The generators and alpha below then go to the active flat plot.
    // copyPiePlotProperties later clones these generators into the other plot.
    super.init();
    ((PiePlot)getPlot()).setLabelGenerator(new StandardPieSectionLabelGenerator());
    ((PiePlot)getPlot()).setToolTipGenerator(new StandardPieToolTipGenerator());
    ((PiePlot)getPlot()).setForegroundAlpha(0.85f);
  }
  
  /**
   * Runs in three steps. A bean copy of the common properties comes first. copyPiePlotProperties
   * then overwrites the pie settings with cloned values, and copyPiePlotMapProperties rebuilds the
   * section and explode maps. A bean copy failure becomes an IllegalStateException before the
   * later steps run.
   */
  protected void copyPlot(T to) throws CloneNotSupportedException {
    try {
      PropertyUtils.copyProperties(to, getPlot());
    } catch (Exception e) {
      throw new IllegalStateException("Error copying plot properties: " + e.getMessage(), e);
    }
    copyPiePlotProperties(to);
    copyPiePlotMapProperties(to);
  }
  
  /**
   * First it removes from the plot store each key that is in oldValue but not in newValue. Then it
   * puts each non-null entry of newValue. A key mapped to null in newValue is neither put nor
   * removed, so the store keeps whatever it held. Example: old {0,1,2} and new {1=red, 2=null}
   * leaves the store without key 0, with key 1 set to red, and with key 2 unchanged. A null map
   * throws NullPointerException.
   */
  protected void synchronizeRendererList(Map oldValue, HashMap newValue, String listName){
    Collection deleted =  CollectionUtils.subtract(oldValue.keySet(), newValue.keySet());
    Map map = getStoreFromMap(listName);
    for(Object d : deleted){
      map.remove(d);
    }
    for(Object i : newValue.keySet()){
      if(newValue.get(i) != null){
        map.put(i, newValue.get(i));
      }
    }
  }
  
  /**
   * Empties the plot store and refills it with only the non-null entries of the local map. Any
   * entry the plot added on its own, or any left behind for a null key, is dropped.
   */
  private void resetObjectList(HashMap map, String listName){
    Map store = getStoreFromMap(listName);
    store.clear();
    for(Object i : map.keySet()){
      if(map.get(i) != null){
        store.put(i, map.get(i));
      }
    }
  }
  
  // The plot keeps its section maps in private fields; their backing store is reached by reflection
  private Map getStoreFromMap(String listName){
    // Both reflective reads go to the active plot, so after setChart3D they reach the new plot.
    // The Map returned is the live store, and writing to it bypasses the plot's setters.
    Object mapWithStore = ReflectUtils.getPrivateField(getPlot(), listName);
    return (Map)ReflectUtils.getPrivateField(mapWithStore, STORE);
  }
  
  /**
   * Scalars are copied directly. Paints, strokes, fonts, insets and the legend shape go through
   * CloneUtils.genericClone. Each generator is cloned with ObjectUtilities.clone only when the
   * source has one. A null generator on the source therefore leaves the target's own generator in
   * place instead of clearing it.
   */
  private void copyPiePlotProperties(PiePlot to) throws CloneNotSupportedException {
    PiePlot from = (PiePlot)getPlot();
    to.setPieIndex(from.getPieIndex());
    to.setInteriorGap(from.getInteriorGap());
    to.setCircular(from.isCircular());
    to.setStartAngle(from.getStartAngle());
    to.setDirection(from.getDirection());
    to.setIgnoreZeroValues(from.getIgnoreZeroValues());
    to.setIgnoreNullValues(from.getIgnoreNullValues());
    to.setBaseSectionPaint(CloneUtils.genericClone(from.getBaseSectionPaint()));
    to.setSectionOutlinesVisible(from.getSectionOutlinesVisible());
    to.setBaseSectionOutlinePaint(CloneUtils.genericClone(from.getBaseSectionOutlinePaint()));
    to.setBaseSectionOutlineStroke(CloneUtils.genericClone(from.getBaseSectionOutlineStroke()));
    to.setShadowPaint(CloneUtils.genericClone(from.getShadowPaint()));
    to.setShadowXOffset(from.getShadowXOffset());
    to.setShadowYOffset(from.getShadowYOffset());
    if (from.getLabelGenerator() != null) {
      to.setLabelGenerator((PieSectionLabelGenerator)ObjectUtilities.clone(from.getLabelGenerator()));
    }
    to.setLabelFont(CloneUtils.genericClone(from.getLabelFont()));
    to.setLabelPaint(CloneUtils.genericClone(from.getLabelPaint()));
    to.setLabelBackgroundPaint(CloneUtils.genericClone(from.getLabelBackgroundPaint()));
    to.setLabelOutlinePaint(CloneUtils.genericClone(from.getLabelOutlinePaint()));
    to.setLabelOutlineStroke(CloneUtils.genericClone(from.getLabelOutlineStroke()));
    to.setLabelShadowPaint(CloneUtils.genericClone(from.getLabelShadowPaint()));
    to.setSimpleLabels(from.getSimpleLabels());
    to.setSimpleLabelOffset(CloneUtils.genericClone(from.getSimpleLabelOffset()));
    to.setLabelPadding(CloneUtils.genericClone(from.getLabelPadding()));
    to.setMaximumLabelWidth(from.getMaximumLabelWidth());
    to.setLabelGap(from.getLabelGap());
    to.setLabelLinkMargin(from.getLabelLinkMargin());
    to.setLabelLinksVisible(from.getLabelLinksVisible());
    to.setLabelLinkStyle(from.getLabelLinkStyle());
    to.setLabelLinkPaint(CloneUtils.genericClone(from.getLabelLinkPaint()));
    to.setLabelLinkStroke(CloneUtils.genericClone(from.getLabelLinkStroke()));
    if (from.getToolTipGenerator() != null) {
      to.setToolTipGenerator(
          (PieToolTipGenerator)ObjectUtilities.clone(from.getToolTipGenerator())
      );
    }
    to.setMinimumArcAngleToDraw(from.getMinimumArcAngleToDraw());
    to.setLegendItemShape(CloneUtils.genericClone(from.getLegendItemShape()));
    if (from.getLegendLabelGenerator() != null) {
      to.setLegendLabelGenerator(
          (PieSectionLabelGenerator)ObjectUtilities.clone(from.getLegendLabelGenerator())
      );
    }
    if (from.getLegendLabelToolTipGenerator() != null) {
      to.setLegendLabelToolTipGenerator(
          (PieSectionLabelGenerator)ObjectUtilities.clone(from.getLegendLabelToolTipGenerator())
      );
    }
    // The auto-populate flags are copied last.
    to.setAutoPopulateSectionPaint(from.getAutoPopulateSectionPaint());
    to.setAutoPopulateSectionOutlinePaint(from.getAutoPopulateSectionOutlinePaint());
    to.setAutoPopulateSectionOutlineStroke(from.getAutoPopulateSectionOutlineStroke());
  }
  
  /**
   * The sources are the local section maps, not the source plot's stores. Each target map is
   * cleared, passing false, and then refilled entry by entry.
   */
  private void copyPiePlotMapProperties(T to){
    Map sectionPaintsCopy = new HashMap(getSectionPaints());
    to.clearSectionPaints(false);
    for(Object key : sectionPaintsCopy.keySet()) {
      to.setSectionPaint((Comparable)key, (Paint)sectionPaintsCopy.get(key));
    }
    
    Map sectionOutlinePaintsCopy = new HashMap(getSectionOutlinePaints());
    to.clearSectionOutlinePaints(false);
    for(Object key : sectionOutlinePaintsCopy.keySet()) {
      to.setSectionOutlinePaint((Comparable)key, (Paint)sectionOutlinePaintsCopy.get(key));
    }
    
    Map sectionOutlineStrokesCopy = new HashMap(getSectionOutlineStrokes());
    to.clearSectionOutlineStrokes(false);
    for(Object key : sectionOutlineStrokesCopy.keySet()) {
      to.setSectionOutlineStroke((Comparable)key, (Stroke)sectionOutlineStrokesCopy.get(key));
    }
    
    // The snapshot matters when the target is the active plot itself, as when setChart3D is called
    // with the current mode. Then getExplodePercents returns the very map cleared on the next
    // line, and without the copy every explode percent would be lost. The values are cast to
    // Double.
    Map explodePercentsCopy = new HashMap(getExplodePercents());
    ((Map)ReflectUtils.getPrivateField(to, EXPLODE_PERCENTAGES)).clear();
    for(Object key : explodePercentsCopy.keySet()) {
      to.setExplodePercent((Comparable)key, (Double)explodePercentsCopy.get(key));
    }
  }

  public boolean isChart3D() {
    return chart3D;
  }
  
  /**
   * Copies the current plot's settings into the target plot, then replaces the chart's private
   * "plot" field with it. Calling this with the mode already in effect copies the active plot into
   * itself.
   */
  public void setChart3D(boolean is3D) {
    Object newPlot = is3D ? piePlot3D : piePlot;
    try {
      copyPlot((T)newPlot);
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
    ReflectUtils.setPrivateField(chart, "plot", newPlot);
    ((PiePlot)newPlot).removeChangeListener(chart);
    ((PiePlot)newPlot).addChangeListener(chart);
    // Read before chart3D changes, so the event carries the previous mode.
    Object oldValue = isChart3D();
    chart3D = is3D;
    firePropertyChange(V_3D, oldValue, is3D);
  }

  public int getPieIndex() {
    return ((PiePlot)getPlot()).getPieIndex();
  }

  /**
   * Setters of this form read the old value from the active plot, write the new value to it, and
   * fire the V_ name. After a mode switch they act on whichever plot is now active.
   */
  public void setPieIndex(int index) {
    Object oldValue = ((PiePlot)getPlot()).getPieIndex();
    ((PiePlot)getPlot()).setPieIndex(index);
    firePropertyChange(V_PIE_INDEX, oldValue, index);
  }

  public double getStartAngle() {
    return ((PiePlot)getPlot()).getStartAngle();
  }

  public void setStartAngle(double angle) {
    Object oldValue = ((PiePlot)getPlot()).getStartAngle();
    ((PiePlot)getPlot()).setStartAngle(angle);
    firePropertyChange(V_START_ANGLE, oldValue, angle);
  }

  public Rotation getDirection() {
    return ((PiePlot)getPlot()).getDirection();
  }

  public void setDirection(Rotation direction) {
    Object oldValue = ((PiePlot)getPlot()).getDirection();
    ((PiePlot)getPlot()).setDirection(direction);
    firePropertyChange(V_DIRECTION, oldValue, direction);
  }

  public double getInteriorGap() {
    return ((PiePlot)getPlot()).getInteriorGap();
  }

  public void setInteriorGap(double percent) {
    Object oldValue = ((PiePlot)getPlot()).getInteriorGap();
    ((PiePlot)getPlot()).setInteriorGap(percent);
    firePropertyChange(V_INTERIOR_GAP, oldValue, percent);
  }

  public boolean isCircular() {
    return ((PiePlot)getPlot()).isCircular();
  }

  public void setCircular(boolean flag) {
    Object oldValue = ((PiePlot)getPlot()).isCircular();
    ((PiePlot)getPlot()).setCircular(flag);
    firePropertyChange(V_CIRCULAR, oldValue, flag);
  }

  public boolean getIgnoreNullValues() {
    return ((PiePlot)getPlot()).getIgnoreNullValues();
  }

  public void setIgnoreNullValues(boolean flag) {
    Object oldValue = ((PiePlot)getPlot()).getIgnoreNullValues();
    ((PiePlot)getPlot()).setIgnoreNullValues(flag);
    firePropertyChange(V_IGNORE_NULL_VALUES, oldValue, flag);
  }

  public boolean getIgnoreZeroValues() {
    return ((PiePlot)getPlot()).getIgnoreZeroValues();
  }

  public void setIgnoreZeroValues(boolean flag) {
    Object oldValue = ((PiePlot)getPlot()).getIgnoreZeroValues();
    ((PiePlot)getPlot()).setIgnoreZeroValues(flag);
    firePropertyChange(V_IGNORE_ZERO_VALUES, oldValue, flag);
  }

  public Paint getBaseSectionPaint() {
    return ((PiePlot)getPlot()).getBaseSectionPaint();
  }

  public void setBaseSectionPaint(Paint paint) {
    Object oldValue = ((PiePlot)getPlot()).getBaseSectionPaint();
    ((PiePlot)getPlot()).setBaseSectionPaint(paint);
    firePropertyChange(V_BASE_SECTION_PAINT, oldValue, paint);
  }

  public boolean getAutoPopulateSectionPaints() {
    return ((PiePlot)getPlot()).getAutoPopulateSectionPaint();
  }

  /**
   * After the flag changes, the plot store is reset to the local map's non-null entries,
   * discarding any entries the plot added.
   */
  public void setAutoPopulateSectionPaints(boolean auto) {
    Object oldValue = ((PiePlot)getPlot()).getAutoPopulateSectionPaint();
    ((PiePlot)getPlot()).setAutoPopulateSectionPaint(auto);
    resetObjectList(sectionPaints, SECTION_PAINT_MAP);
    firePropertyChange(V_AUTO_POPULATE_SECTION_PAINTS, oldValue, auto);
  }

  /**
   * Returns a copy. Edits to it reach the plot only when passed back through setSectionPaints.
   */
  public HashMap<Integer, Paint> getSectionPaints() {
    return new HashMap<Integer, Paint>(sectionPaints);
  }

  /**
   * The argument map is kept by reference as the new local map. Later outside edits to it change
   * the local map but not the plot store until the next sync. The event carries the previous map
   * instance as the old value.
   */
  public void setSectionPaints(HashMap<Integer, Paint> SectionPaints) {
    Map<Integer, Paint> oldValue = sectionPaints;
    synchronizeRendererList(oldValue, SectionPaints, SECTION_PAINT_MAP);
    sectionPaints = SectionPaints;
    firePropertyChange(V_SECTION_PAINTS, oldValue, SectionPaints);
  }

  public Paint getBaseSectionOutlinePaint() {
    return ((PiePlot)getPlot()).getBaseSectionOutlinePaint();
  }

  public void setBaseSectionOutlinePaint(Paint paint) {
    Object oldValue = ((PiePlot)getPlot()).getBaseSectionOutlinePaint();
    ((PiePlot)getPlot()).setBaseSectionOutlinePaint(paint);
    firePropertyChange(V_BASE_SECTION_OUTLINE_PAINT, oldValue, paint);
  }

  public boolean getAutoPopulateSectionOutlinePaints() {
    return ((PiePlot)getPlot()).getAutoPopulateSectionOutlinePaint();
  }

  /**
   * Same reset as setAutoPopulateSectionPaints, applied to the outline paint store.
   */
  public void setAutoPopulateSectionOutlinePaints(boolean auto) {
    Object oldValue = ((PiePlot)getPlot()).getAutoPopulateSectionOutlinePaint();
    ((PiePlot)getPlot()).setAutoPopulateSectionOutlinePaint(auto);
    resetObjectList(sectionOutlinePaints, SECTION_OUTLINE_PAINT_MAP);
    firePropertyChange(V_AUTO_POPULATE_SECTION_OUTLINE_PAINTS, oldValue, auto);
  }

  public HashMap<Integer, Paint> getSectionOutlinePaints() {
    return new HashMap<Integer, Paint>(sectionOutlinePaints);
  }

  /**
   * Same flow as setSectionPaints, for the outline paint store.
   */
  public void setSectionOutlinePaints(HashMap<Integer, Paint> sectionPaint) {
    Map<Integer, Paint> oldValue = sectionOutlinePaints;
    synchronizeRendererList(oldValue, sectionPaint, SECTION_OUTLINE_PAINT_MAP);
    sectionOutlinePaints = sectionPaint;
    firePropertyChange(V_SECTION_OUTLINE_PAINTS, oldValue, sectionPaint);
  }

  public Stroke getBaseSectionOutlineStroke() {
    return ((PiePlot)getPlot()).getBaseSectionOutlineStroke();
  }

  public void setBaseSectionOutlineStroke(Stroke stroke) {
    Object oldValue = ((PiePlot)getPlot()).getBaseSectionOutlineStroke();
    ((PiePlot)getPlot()).setBaseSectionOutlineStroke(stroke);
    firePropertyChange(V_BASE_SECTION_OUTLINE_STROKE, oldValue, stroke);
  }

  public boolean getAutoPopulateSectionOutlineStrokes() {
    return ((PiePlot)getPlot()).getAutoPopulateSectionOutlineStroke();
  }

  /**
   * Same reset as setAutoPopulateSectionPaints, applied to the outline stroke store.
   */
  public void setAutoPopulateSectionOutlineStrokes(boolean auto) {
    Object oldValue = ((PiePlot)getPlot()).getAutoPopulateSectionOutlineStroke();
    ((PiePlot)getPlot()).setAutoPopulateSectionOutlineStroke(auto);
    resetObjectList(sectionOutlineStrokes, SECTION_OUTLINE_STROKE_MAP);
    firePropertyChange(V_AUTO_POPULATE_SECTION_OUTLINE_STROKES, oldValue, auto);
  }

  public HashMap<Integer, Stroke> getSectionOutlineStrokes() {
    return new HashMap<Integer, Stroke>(sectionOutlineStrokes);
  }

  /**
   * Same flow as setSectionPaints, for the outline stroke store.
   */
  public void setSectionOutlineStrokes(HashMap<Integer, Stroke> seriesStroke) {
    Map<Integer, Stroke> oldValue = sectionOutlineStrokes;
    synchronizeRendererList(oldValue, seriesStroke, SECTION_OUTLINE_STROKE_MAP);
    sectionOutlineStrokes = seriesStroke;
    firePropertyChange(V_SECTION_OUTLINE_STROKES, oldValue, seriesStroke);
  }

  public boolean getSectionOutlinesVisible() {
    return ((PiePlot)getPlot()).getSectionOutlinesVisible();
  }

  public void setSectionOutlinesVisible(boolean visible) {
    Object oldValue = ((PiePlot)getPlot()).getSectionOutlinesVisible();
    ((PiePlot)getPlot()).setSectionOutlinesVisible(visible);
    firePropertyChange(V_SECTION_OUTLINES_VISIBLE, oldValue, visible);
  }
  
  public Paint getShadowPaint() {
    return ((PiePlot)getPlot()).getShadowPaint();
  }

  public void setShadowPaint(Paint paint) {
    Object oldValue = ((PiePlot)getPlot()).getShadowPaint();
    ((PiePlot)getPlot()).setShadowPaint(paint);
    firePropertyChange(V_SHADOW_PAINT, oldValue, paint);
  }

  public double getShadowXOffset() {
    return ((PiePlot)getPlot()).getShadowXOffset();
  }

  public void setShadowXOffset(double offset) {
    Object oldValue = ((PiePlot)getPlot()).getShadowXOffset();
    ((PiePlot)getPlot()).setShadowXOffset(offset);
    firePropertyChange(V_SHADOW_X_OFFSET, oldValue, offset);
  }

  public double getShadowYOffset() {
    return ((PiePlot)getPlot()).getShadowYOffset();
  }

  public void setShadowYOffset(double offset) {
    Object oldValue = ((PiePlot)getPlot()).getShadowYOffset();
    ((PiePlot)getPlot()).setShadowYOffset(offset);
    firePropertyChange(V_SHADOW_Y_OFFSET, oldValue, offset);
  }
  
  /**
   * Returns the active plot's live map, not a copy. Callers that clear it take a HashMap snapshot
   * first.
   */
  public Map getExplodePercents() {
    return (Map)ReflectUtils.getPrivateField(getPlot(), EXPLODE_PERCENTAGES);
  }

  /**
   * Values must be Number instances, because each one is cast before use. Any other type throws
   * ClassCastException part-way through, after the map has already been cleared. Keys are passed
   * to the plot as Comparable section keys. The clear means sections absent from the argument lose
   * their explode setting.
   */
  public void setExplodePercents(Map map) {
    // This snapshot is taken before the clear below, because the live map would be empty by the
    // time the event fires.
    Object oldValue = new HashMap(getExplodePercents());
    // Copying the argument keeps it intact when a caller passes the live map from
    // getExplodePercents, which the next line clears.
    Map values = new HashMap(map);
    ((Map)ReflectUtils.getPrivateField(getPlot(), EXPLODE_PERCENTAGES)).clear();
    for (Object k: values.keySet()) {
      Object v = values.get(k);
      ((PiePlot)getPlot()).setExplodePercent((Comparable)k, ((Number)v).doubleValue());
    }
    // The event carries the caller's map, not the copy used for the loop.
    firePropertyChange(V_EXPLODE_PERCENTS, oldValue, map);
  }

  public double getLabelGap() {
    return ((PiePlot)getPlot()).getLabelGap();
  }

  public void setLabelGap(double gap) {
    Object oldValue = ((PiePlot)getPlot()).getLabelGap();
    ((PiePlot)getPlot()).setLabelGap(gap);
    firePropertyChange(V_LABEL_GAP, oldValue, gap);
  }

  public double getMaximumLabelWidth() {
    return ((PiePlot)getPlot()).getMaximumLabelWidth();
  }

  public void setMaximumLabelWidth(double width) {
    Object oldValue = ((PiePlot)getPlot()).getMaximumLabelWidth();
    ((PiePlot)getPlot()).setMaximumLabelWidth(width);
    firePropertyChange(V_MAXIMUM_LABEL_WIDTH, oldValue, width);
  }

  public boolean getLabelLinksVisible() {
    return ((PiePlot)getPlot()).getLabelLinksVisible();
  }

  public void setLabelLinksVisible(boolean visible) {
    Object oldValue = ((PiePlot)getPlot()).getLabelLinksVisible();
    ((PiePlot)getPlot()).setLabelLinksVisible(visible);
    firePropertyChange(V_LABEL_LINKS_VISIBLE, oldValue, visible);
  }

  public PieLabelLinkStyle getLabelLinkStyle() {
    return ((PiePlot)getPlot()).getLabelLinkStyle();
  }

  public void setLabelLinkStyle(PieLabelLinkStyle style) {
    Object oldValue = ((PiePlot)getPlot()).getLabelLinkStyle();
    ((PiePlot)getPlot()).setLabelLinkStyle(style);
    firePropertyChange(V_LABEL_LINK_STYLE, oldValue, style);
  }

  public double getLabelLinkMargin() {
    return ((PiePlot)getPlot()).getLabelLinkMargin();
  }

  public void setLabelLinkMargin(double margin) {
    Object oldValue = ((PiePlot)getPlot()).getLabelLinkMargin();
    ((PiePlot)getPlot()).setLabelLinkMargin(margin);
    firePropertyChange(V_LABEL_LINK_MARGIN, oldValue, margin);
  }

  public Paint getLabelLinkPaint() {
    return ((PiePlot)getPlot()).getLabelLinkPaint();
  }

  public void setLabelLinkPaint(Paint paint) {
    Object oldValue = ((PiePlot)getPlot()).getLabelLinkPaint();
    ((PiePlot)getPlot()).setLabelLinkPaint(paint);
    firePropertyChange(V_LABEL_LINK_PAINT, oldValue, paint);
  }

  public Stroke getLabelLinkStroke() {
    return ((PiePlot)getPlot()).getLabelLinkStroke();
  }

  public void setLabelLinkStroke(Stroke stroke) {
    Object oldValue = ((PiePlot)getPlot()).getLabelLinkStroke();
    ((PiePlot)getPlot()).setLabelLinkStroke(stroke);
    firePropertyChange(V_LABEL_LINK_STROKE, oldValue, stroke);
  }

  public Font getLabelFont() {
    return ((PiePlot)getPlot()).getLabelFont();
  }

  public void setLabelFont(Font font) {
    Object oldValue = ((PiePlot)getPlot()).getLabelFont();
    ((PiePlot)getPlot()).setLabelFont(font);
    firePropertyChange(V_LABEL_FONT, oldValue, font);
  }

  public Paint getLabelPaint() {
    return ((PiePlot)getPlot()).getLabelPaint();
  }

  public void setLabelPaint(Paint paint) {
    Object oldValue = ((PiePlot)getPlot()).getLabelPaint();
    ((PiePlot)getPlot()).setLabelPaint(paint);
    firePropertyChange(V_LABEL_PAINT, oldValue, paint);
  }

  public Paint getLabelBackgroundPaint() {
    return ((PiePlot)getPlot()).getLabelBackgroundPaint();
  }

  public void setLabelBackgroundPaint(Paint paint) {
    Object oldValue = ((PiePlot)getPlot()).getLabelBackgroundPaint();
    ((PiePlot)getPlot()).setLabelBackgroundPaint(paint);
    firePropertyChange(V_LABEL_BACKGROUND_PAINT, oldValue, paint);
  }

  public Paint getLabelOutlinePaint() {
    return ((PiePlot)getPlot()).getLabelOutlinePaint();
  }

  public void setLabelOutlinePaint(Paint paint) {
    Object oldValue = ((PiePlot)getPlot()).getLabelOutlinePaint();
    ((PiePlot)getPlot()).setLabelOutlinePaint(paint);
    firePropertyChange(V_LABEL_OUTLINE_PAINT, oldValue, paint);
  }

  public Stroke getLabelOutlineStroke() {
    return ((PiePlot)getPlot()).getLabelOutlineStroke();
  }

  public void setLabelOutlineStroke(Stroke stroke) {
    Object oldValue = ((PiePlot)getPlot()).getLabelOutlineStroke();
    ((PiePlot)getPlot()).setLabelOutlineStroke(stroke);
    firePropertyChange(V_LABEL_OUTLINE_STROKE, oldValue, stroke);
  }

  public Paint getLabelShadowPaint() {
    return ((PiePlot)getPlot()).getLabelShadowPaint();
  }

  public void setLabelShadowPaint(Paint paint) {
    Object oldValue = ((PiePlot)getPlot()).getLabelShadowPaint();
    ((PiePlot)getPlot()).setLabelShadowPaint(paint);
    firePropertyChange(V_LABEL_SHADOW_PAINT, oldValue, paint);
  }

  public RectangleInsets getLabelPadding() {
    return ((PiePlot)getPlot()).getLabelPadding();
  }

  public void setLabelPadding(RectangleInsets padding) {
    Object oldValue = ((PiePlot)getPlot()).getLabelPadding();
    ((PiePlot)getPlot()).setLabelPadding(padding);
    firePropertyChange(V_LABEL_PADDING, oldValue, padding);
  }

  public boolean getSimpleLabels() {
    return ((PiePlot)getPlot()).getSimpleLabels();
  }

  public void setSimpleLabels(boolean simple) {
    Object oldValue = ((PiePlot)getPlot()).getSimpleLabels();
    ((PiePlot)getPlot()).setSimpleLabels(simple);
    firePropertyChange(V_SIMPLE_LABELS, oldValue, simple);
  }

  public RectangleInsets getSimpleLabelOffset() {
    return ((PiePlot)getPlot()).getSimpleLabelOffset();
  }

  public void setSimpleLabelOffset(RectangleInsets offset) {
    Object oldValue = ((PiePlot)getPlot()).getSimpleLabelOffset();
    ((PiePlot)getPlot()).setSimpleLabelOffset(offset);
    firePropertyChange(V_SIMPLE_LABEL_OFFSET, oldValue, offset);
  }

  public double getMinimumArcAngleToDraw() {
    return ((PiePlot)getPlot()).getMinimumArcAngleToDraw();
  }

  public void setMinimumArcAngleToDraw(double angle) {
    Object oldValue = ((PiePlot)getPlot()).getMinimumArcAngleToDraw();
    ((PiePlot)getPlot()).setMinimumArcAngleToDraw(angle);
    firePropertyChange(V_MINIMUM_ARC_ANGLE_TO_DRAW, oldValue, angle);
  }

  /**
   * Reads from the active plot. clone passes this value through FCShape before setting it on the
   * copy.
   */
  public Shape getLegendItemShape() {
    return ((PiePlot)getPlot()).getLegendItemShape();
  }

  public void setLegendItemShape(Shape shape) {
    Object oldValue = ((PiePlot)getPlot()).getLegendItemShape();
    ((PiePlot)getPlot()).setLegendItemShape(shape);
    firePropertyChange(V_LEGEND_ITEM_SHAPE, oldValue, shape);
  }
  
  /**
   * Depth factor and darker sides always go to piePlot3D, even while the flat plot is active. The
   * bean copy into piePlot3D in copyPlot leaves them alone, because the source flat plot has no
   * such properties, so they keep their values across mode switches.
   */
  public double getDepthFactor() {
    return piePlot3D.getDepthFactor();
  }

  public void setDepthFactor(double depthFactor) {
    Object oldValue = piePlot3D.getDepthFactor();
    piePlot3D.setDepthFactor(depthFactor);
    firePropertyChange(V_DEPTH_FACTOR, oldValue, depthFactor);
  }

  public boolean getDarkerSides() {
    return piePlot3D.getDarkerSides();
  }

  /**
   * Fires even when the flat plot is active and the change has no visible effect until 3D is
   * chosen.
   */
  public void setDarkerSides(boolean darkerSides) {
    Object oldValue = piePlot3D.getDarkerSides();
    piePlot3D.setDarkerSides(darkerSides);
    firePropertyChange(V_DARKER_SIDES, oldValue, darkerSides);
  }
  
  public PieSectionLabelGenerator getLabelGenerator() {
    return ((PiePlot)getPlot()).getLabelGenerator();
  }

  /**
   * A null set here does not carry over to the other plot on a mode switch, because
   * copyPiePlotProperties clones only non-null generators.
   */
  public void setLabelGenerator(PieSectionLabelGenerator value) {
    Object oldValue = ((PiePlot)getPlot()).getLabelGenerator();
    ((PiePlot)getPlot()).setLabelGenerator(value);
    firePropertyChange(V_LABEL_GENERATOR, oldValue, value);
  }

  public PieToolTipGenerator getToolTipGenerator() {
    return ((PiePlot)getPlot()).getToolTipGenerator();
  }

  /**
   * Same carry-over rule as setLabelGenerator: a null tooltip generator leaves the other plot's
   * generator as it was.
   */
  public void setToolTipGenerator(PieToolTipGenerator value) {
    Object oldValue = ((PiePlot)getPlot()).getToolTipGenerator();
    ((PiePlot)getPlot()).setToolTipGenerator(value);
    firePropertyChange(V_TOOL_TIP_GENERATOR, oldValue, value);
  }
  
}
