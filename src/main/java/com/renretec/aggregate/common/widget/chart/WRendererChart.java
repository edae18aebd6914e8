/*
 * Wraps a JFreeChart AbstractRenderer, supplied by a subclass through getRenderer, and exposes its
 * settings as bean properties. Each setter reads the old value, writes the new one to the
 * renderer, and then fires a property change. Paints, strokes, shapes, fill paints, outline paints
 * and outline strokes for single series are kept in local maps and pushed into the renderer's
 * private object lists by reflection. Visibility, legend and item-label settings are read back
 * from those renderer lists instead. copyRendererProperties moves all of this onto another
 * renderer, and setRendererCopyingProperties then installs that renderer on the XY, category or
 * polar plot.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.properties.ItemLabelPositionProperties;
import com.renretec.aggregate.common.widget.chart.properties.LegendProperties;
import com.renretec.aggregate.common.widget.chart.properties.SeriesItemLabelProperties;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.PolarItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.util.AbstractObjectList;
import org.jfree.util.BooleanList;

/**
 * Specific widget for charts which need an instance of AbstractRenderer. 
 *
 */
public abstract class WRendererChart<T extends Plot> extends WBaseChart<T>
{
	
	/**
	 * Property-change name fired by setLegendProperties, with the previously rebuilt map as the
	 * old value and the caller's map as the new one.
	 */
	public static final String V_LEGEND_PROPERTIES = "legendProperties";
	
	public static final String V_SERIES_ITEM_LABEL_PROPERTIES = "seriesItemLabelProperties";
	
	/**
	 * Property-change names for the renderer-wide defaults; each one is fired by the setter whose
	 * name matches it, once the renderer has been updated.
	 */
	public static final String V_BASE_OUTLINE_STROKE = "baseOutlineStroke";
	public static final String V_BASE_SERIES_VISIBLE = "baseSeriesVisible";
	public static final String V_BASE_SERIES_VISIBLE_IN_LEGEND = "baseSeriesVisibleInLegend";
	public static final String V_BASE_PAINT = "basePaint";
	public static final String V_AUTO_POPULATE_SERIES_PAINTS = "autoPopulateSeriesPaints";
	public static final String V_BASE_FILL_PAINT = "baseFillPaint";
	public static final String V_AUTO_POPULATE_SERIES_FILL_PAINTS = "autoPopulateSeriesFillPaints";
	public static final String V_BASE_OUTLINE_PAINT = "baseOutlinePaint";
	public static final String V_AUTO_POPULATE_SERIES_OUTLINE_PAINTS = "autoPopulateSeriesOutlinePaints";
	public static final String V_BASE_STROKE = "baseStroke";
	public static final String V_AUTO_POPULATE_SERIES_STROKES = "autoPopulateSeriesStrokes";
	public static final String V_AUTO_POPULATE_SERIES_OUTLINE_STROKES = "autoPopulateSeriesOutlineStrokes";
	public static final String V_BASE_SHAPE = "baseShape";
	public static final String V_AUTO_POPULATE_SERIES_SHAPES = "autoPopulateSeriesShapes";
	public static final String V_BASE_ITEM_LABELS_VISIBLE = "baseItemLabelsVisible";
	public static final String V_BASE_ITEM_LABEL_FONT = "baseItemLabelFont";
	public static final String V_BASE_ITEM_LABEL_PAINT = "baseItemLabelPaint";
	public static final String V_BASE_ITEM_LABEL_POSITION = "baseItemLabelPosition";
	public static final String V_ITEM_LABEL_ANCHOR_OFFSET = "itemLabelAnchorOffset";
	public static final String V_BASE_CREATE_ENTITIES = "baseCreateEntities";
	public static final String V_DEFAULT_ENTITY_RADIUS = "defaultEntityRadius";
	public static final String V_BASE_LEGEND_SHAPE = "baseLegendShape";
	public static final String V_BASE_LEGEND_TEXT_FONT = "baseLegendTextFont";
	public static final String V_BASE_LEGEND_TEXT_PAINT = "baseLegendTextPaint";
	public static final String V_DATA_BOUNDS_INCLUDES_VISIBLE_SERIES_ONLY = "dataBoundsIncludesVisibleSeriesOnly";
	
	
	/**
	 * Property-change names for the per-series maps, each fired by the setter of the matching
	 * per-series property.
	 */
	public static final String V_SERIES_VISIBILITY = "seriesVisibility";
	public static final String V_SERIES_PAINTS = "seriesPaints";
	public static final String V_SERIES_STROKES = "seriesStrokes";
	public static final String V_SERIES_SHAPES = "seriesShapes";
	public static final String V_SERIES_FILL_PAINTS = "seriesFillPaints";
	public static final String V_SERIES_LEGEND_VISIBILITY = "seriesLegendVisibility";
	public static final String V_SERIES_OUTLINE_PAINT = "seriesOutlinePaints";
	public static final String V_SERIES_OUTLINE_STROKE = "seriesOutlineStrokes";
	
	public static final String V_WEIGHT = "weight";
	
	/**
	 * Fired only by setDomainAxisIndex and setRangeAxisIndex; the Silent variants change the index
	 * without an event.
	 */
	public static final String V_DOMAIN_AXIS_INDEX = "domainAxisIndex";
	public static final String V_RANGE_AXIS_INDEX = "rangeAxisIndex";
	
	
	/**
	 * Each string must equal the name of a private field on the renderer, because ReflectUtils
	 * looks the field up by this name. The legend font and paint entries are read as
	 * AbstractObjectList like the others.
	 */
	private static final String SERIES_VISIBLE_LIST = "seriesVisibleList";
	private static final String PAINT_LIST = "paintList";
	private static final String STROKE_LIST = "strokeList";
	private static final String SHAPE_LIST = "shapeList";
	private static final String FILL_PAINT_LIST = "fillPaintList";
	private static final String SERIES_VISIBLE_IN_LEGEND_LIST = "seriesVisibleInLegendList";
	private static final String OUTLINE_PAINT_LIST = "outlinePaintList";
	private static final String OUTLINE_STROKE_LIST = "outlineStrokeList";
	private static final String LEGEND_SHAPE_LIST = "legendShapeList";
	private static final String LEGEND_TEXT_FONT = "legendTextFont";
	private static final String LEGEND_TEXT_PAINT = "legendTextPaint";
	private static final String ITEM_LABELS_VISIBLE_LIST = "itemLabelsVisibleList";
	private static final String ITEM_LABEL_FONT_LIST = "itemLabelFontList";
	private static final String ITEM_LABEL_PAINT_LIST = "itemLabelPaintList";
	private static final String POSITIVE_ITEM_LABEL_POSITION_LIST = "positiveItemLabelPositionList";
	private static final String NEGATIVE_ITEM_LABEL_POSITION_LIST = "negativeItemLabelPositionList"; 
	
	/**
	 * Handle to AbstractObjectList.set(int, Object), used to write an entry at any series index of
	 * a renderer list, or to write null there to drop the entry.
	 */
	private static final Method OBJECT_LIST_SET_METHOD;
	
	static
	{
		try
		{
			// setAccessible makes the method callable reflectively on any list instance, whatever
			// its declared access.
			OBJECT_LIST_SET_METHOD = AbstractObjectList.class.getDeclaredMethod("set", int.class, Object.class);
			
			OBJECT_LIST_SET_METHOD.setAccessible(true);
		}
		catch (NoSuchMethodException ex)
		{
			// Throwing from the static initializer makes loading this class fail at once, rather
			// than failing later on the first list write.
			throw new IllegalStateException("No 'set' method in AbstractObjectList.class", ex);
		}
	}
	
	/**
	 * Series indexes given to the last setLegendProperties call; getLegendProperties reports
	 * exactly these keys. The setter replaces this with a plain HashSet, so from then on iteration
	 * follows hash order.
	 */
	private HashSet<Integer> legendPropertiesKeys = new LinkedHashSet<Integer>();
	
	/**
	 * Series indexes given to the last setSeriesItemLabelProperties call. It drives
	 * getSeriesItemLabelProperties in the same way the legend keys drive getLegendProperties.
	 */
	private HashSet<Integer> seriesItemLabelKeys = new LinkedHashSet<Integer>();
	
	/**
	 * Local mirror of the per-series paints, keyed by series index. Its key set is the baseline
	 * that synchronizeRendererList compares against to find removed series.
	 * setAutoPopulateSeriesPaints also rebuilds the renderer's list from it.
	 */
	private HashMap<Integer, Paint> seriesPaints = new LinkedHashMap<Integer, Paint>();
	
	/**
	 * Mirror for fill paints, used the same way as seriesPaints but against FILL_PAINT_LIST.
	 */
	private HashMap<Integer, Paint> seriesFillPaints = new LinkedHashMap<Integer, Paint>();
	
	/**
	 * Mirror for outline paints, synchronized against OUTLINE_PAINT_LIST.
	 */
	private HashMap<Integer, Paint> seriesOutlinePaints = new LinkedHashMap<Integer, Paint>();
	
	/**
	 * Mirror for outline strokes, synchronized against OUTLINE_STROKE_LIST.
	 */
	private HashMap<Integer, Stroke> seriesOutlineStrokes = new LinkedHashMap<Integer, Stroke>();
	
	/**
	 * Mirror for series shapes, synchronized against SHAPE_LIST.
	 */
	private HashMap<Integer, Shape> seriesShapes = new LinkedHashMap<Integer, Shape>();
	
	/**
	 * Mirror for series strokes, synchronized against STROKE_LIST.
	 */
	private HashMap<Integer, Stroke> seriesStrokes = new LinkedHashMap<Integer, Stroke>();
	
	/**
	 * Index of the domain axis for this chart. It starts at 1, and in this class it is only
	 * stored, reported and announced.
	 */
	private int domainAxisIndex = 1;
	
	private int rangeAxisIndex = 1;
	
	
	public WRendererChart(String name, String key, Class contextType, String description, String iconId, String helpId)
	{
		super(name, key, contextType, description, iconId, helpId);
	}
	
	/**
	 * Nearly every accessor below dereferences this without checking, so it must return a renderer
	 * before they are called. Only clone and copyRendererProperties test it for null.
	 */
	public abstract AbstractRenderer getRenderer();
	
	@Override
	public WBaseChart clone()
	{
		// super.clone copies the fields by reference, so each set and map is cloned so that the
		// copies do not share containers. HashMap.clone is shallow, so the Paint, Stroke and Shape
		// values inside are still shared.
		WRendererChart clone = (WRendererChart) super.clone();
		clone.legendPropertiesKeys = (HashSet) legendPropertiesKeys.clone();
		clone.seriesItemLabelKeys = (HashSet) seriesItemLabelKeys.clone();
		clone.seriesPaints = (HashMap) seriesPaints.clone();
		clone.seriesFillPaints = (HashMap) seriesFillPaints.clone();
		clone.seriesOutlinePaints = (HashMap) seriesOutlinePaints.clone();
		clone.seriesOutlineStrokes = (HashMap) seriesOutlineStrokes.clone();
		clone.seriesShapes = (HashMap) seriesShapes.clone();
		clone.seriesStrokes = (HashMap) seriesStrokes.clone();
		
		/*
		 * Clone the shapes to break the reference to the original objects.
		 */
		if (getRenderer() != null)
		{
			// Rebuilding each shape through FCShape.toTable and toBean gives the clone new Shape
			// objects. The setters act on whatever renderer the clone's getRenderer returns, and
			// they fire their property changes there.
			clone.setBaseShape(FCShape.toBean(FCShape.toTable(getBaseShape())));
			clone.setBaseLegendShape(FCShape.toBean(FCShape.toTable(getBaseLegendShape())));
		}
		
		return clone;
	}
	
	/**
	 * Same as the two-argument form, with no extra list names.
	 */
	public void copyRendererProperties(AbstractRenderer toRenderer)
	{
		copyRendererProperties(toRenderer, null);
	}
	
	/**
	 * Does nothing when either renderer is null. Otherwise every failure, including a missing
	 * field, is rethrown as IllegalStateException.
	 */
	public void copyRendererProperties(AbstractRenderer toRenderer, String[] additionalLists)
	{
		AbstractRenderer fromRenderer = getRenderer();
		if (toRenderer != null && fromRenderer != null)
		{
			try
			{
				// Copies the bean-accessible properties only. The per-series values live in
				// private lists that have no bean getters, hence the reflective copying that
				// follows.
				PropertyUtils.copyProperties(toRenderer, getRenderer());
				// These lists are looked up as fields declared on AbstractRenderer itself, which
				// is the third argument to ReflectUtils.
				String[] listsToClone =
						new String[]
						{ SERIES_VISIBLE_LIST,
								SERIES_VISIBLE_IN_LEGEND_LIST,
								PAINT_LIST,
								FILL_PAINT_LIST,
								OUTLINE_PAINT_LIST,
								STROKE_LIST,
								OUTLINE_STROKE_LIST,
								SHAPE_LIST,
								ITEM_LABELS_VISIBLE_LIST,
								ITEM_LABEL_FONT_LIST,
								ITEM_LABEL_PAINT_LIST,
								POSITIVE_ITEM_LABEL_POSITION_LIST,
								NEGATIVE_ITEM_LABEL_POSITION_LIST,
								LEGEND_SHAPE_LIST,
								LEGEND_TEXT_FONT,
								LEGEND_TEXT_PAINT };
				for (String listName : listsToClone)
				{
					AbstractObjectList list = (AbstractObjectList) ReflectUtils.getPrivateField(fromRenderer, listName,
							AbstractRenderer.class);
					// The target receives the value of list.clone() rather than the source list,
					// so a later per-series change on one renderer is not written into the other's
					// list object.
					ReflectUtils.setPrivateField(toRenderer, listName, list.clone(), AbstractRenderer.class);
				}
				
				// Extra list names are looked up without naming AbstractRenderer as the declaring
				// class. A field whose value is null is skipped rather than copied.
				if (additionalLists != null && additionalLists.length > 0)
				{
					for (String listName : additionalLists)
					{
						AbstractObjectList list = (AbstractObjectList) ReflectUtils.getPrivateField(fromRenderer,
								listName);
						if (list != null)
						{
							ReflectUtils.setPrivateField(toRenderer, listName, list.clone());
						}
					}
				}
			}
			catch (Exception ex)
			{
				throw new IllegalStateException("Error copying renderer properties", ex);
			}
		}
	}
	
	public void setRendererCopyingProperties(AbstractRenderer newRenderer)
	{
		copyRendererProperties(newRenderer);
		// The renderer is attached only after its properties are copied, so the plot receives it
		// already configured.
		setRendererToPlot(newRenderer);
	}
	
	protected void setRendererToPlot(AbstractRenderer newRenderer)
	{
		// The cast follows the plot type. A renderer that does not implement the matching
		// item-renderer interface throws ClassCastException, and any other plot type leaves the
		// plot unchanged.
		if (getPlot() instanceof XYPlot)
		{
			((XYPlot) getPlot()).setRenderer((XYItemRenderer) newRenderer);
		}
		else if (getPlot() instanceof CategoryPlot)
		{
			((CategoryPlot) getPlot()).setRenderer((CategoryItemRenderer) newRenderer);
		}
		else if (getPlot() instanceof PolarPlot)
		{
			((PolarPlot) getPlot()).setRenderer((PolarItemRenderer) newRenderer);
		}
	}
	
	public void clearRendererLists(String[] listsToClear, AbstractRenderer object)
	{
		// Empties each named list in place. The legend and item-label setters call this before
		// rewriting, so series missing from the new map lose their old entries.
		for (String s : listsToClear)
		{
			((AbstractObjectList) ReflectUtils.getPrivateField(object, s)).clear();
		}
	}
	
	/**
	 * Makes the renderer list match newValue while touching only the indexes involved. Keys that
	 * are in oldValue but not in newValue are set to null, and keys in newValue with a non-null
	 * value are written. For example, old {0:red, 2:blue, 3:gray} and new {2:green, 3:null} null
	 * out index 0, write green at 2, and leave gray at 3. Index 3 survives because a null in the
	 * new map is skipped, and because key 3 is not counted as deleted.
	 */
	protected void synchronizeRendererList(Map oldValue, HashMap newValue, String listName)
	{
		Collection deleted = CollectionUtils.subtract(oldValue.keySet(), newValue.keySet());
		
		AbstractObjectList objectList = (AbstractObjectList) ReflectUtils.getPrivateField(getRenderer(), listName);
		
		try
		{
			for (Object i : deleted)
			{
				// Reflection unboxes the Integer key to the int index parameter, and passing null
				// drops the series-specific value at that index.
				OBJECT_LIST_SET_METHOD.invoke(objectList, i, null);
			}
			
			for (Object i : newValue.keySet())
			{
				if (newValue.get(i) != null)
				{
					OBJECT_LIST_SET_METHOD.invoke(objectList, i, newValue.get(i));
				}
			}
		}
		catch (Exception ex)
		{
			// Any reflective failure, or an exception thrown inside set, is rethrown unchecked,
			// with the message kept.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Unlike synchronizeRendererList, this clears the whole list first and then rewrites the map's
	 * non-null entries. Any entry that is not in the map is dropped, including ones the renderer
	 * filled in itself while auto-populating. For example, a list holding generated paints at 0 to
	 * 4, with a map of {1:red}, ends up holding only red at 1.
	 */
	private void resetObjectList(HashMap map, String listName)
	{
		AbstractObjectList aol = (AbstractObjectList) ReflectUtils.getPrivateField(getRenderer(), listName);
		
		aol.clear();
		try
		{
			for (Object i : map.keySet())
			{
				if (map.get(i) != null)
				{
					OBJECT_LIST_SET_METHOD.invoke(aol, i, map.get(i));
				}
			}
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * Reads the named list from the renderer currently in use.
	 */
	protected Map<Integer, Boolean> booleanMap(String booleanListName)
	{
		return booleanMap(getRenderer(), booleanListName);
	}
	
	/**
	 * Turns a private BooleanList into a map of the indexes that have a flag, in ascending order.
	 * A list of [TRUE, null, FALSE] gives {0:true, 2:false}, so an index with no own flag is
	 * absent from the map rather than reported as false.
	 */
	protected Map<Integer, Boolean> booleanMap(Object renderer, String booleanListName)
	{
		Map<Integer, Boolean> result = new LinkedHashMap<Integer, Boolean>();
		
		BooleanList seriesVisible = (BooleanList) ReflectUtils.getPrivateField(renderer, booleanListName);
		for (int i = 0; i < seriesVisible.size(); i++)
		{
			if (seriesVisible.getBoolean(i) != null)
			{
				result.put(i, seriesVisible.getBoolean(i));
			}
		}
		
		return result;
	}
	
	protected CategoryAxis defaultCategoryAxis()
	{
		// The default category axis is the 3D variant, which pairs with the NumberAxis3D from
		// defaultAxis.
		return new CategoryAxis3D();
	}
	
	protected NumberAxis defaultAxis()
	{
		NumberAxis xAxis = new NumberAxis3D();
		// Integer tick units keep the ticks on whole numbers even when the data range is small.
		xAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// Adds 1% of the range as padding at each end. For a range of 0 to 100, that is 1 unit
		// below and 1 unit above.
		xAxis.setLowerMargin(0.01);
		xAxis.setUpperMargin(0.01);
		// Auto-ranging does not stretch to zero, so data from 50 to 60 keeps an axis near 50 to
		// 60.
		xAxis.setAutoRangeIncludesZero(false);
		
		return xAxis;
	}
	
	//
	// Renderer
	//
	
	public Map<Integer, LegendProperties> getLegendProperties()
	{
		// Rebuilt from the renderer on every call, so editing the returned map or its objects does
		// not reach the renderer. An attribute the renderer holds as null is left unset on the new
		// LegendProperties.
		Map<Integer, LegendProperties> result = new LinkedHashMap<Integer, LegendProperties>();
		
		for (Integer i : legendPropertiesKeys)
		{
			LegendProperties p = new LegendProperties();
			
			if (getRenderer().getLegendShape(i) != null)
			{
				p.setShape(getRenderer().getLegendShape(i));
			}
			
			if (getRenderer().getLegendTextFont(i) != null)
			{
				p.setFont(getRenderer().getLegendTextFont(i));
			}
			
			if (getRenderer().getLegendTextPaint(i) != null)
			{
				p.setPaint(getRenderer().getLegendTextPaint(i));
			}
			
			result.put(i, p);
		}
		
		return result;
	}
	
	public void setLegendProperties(Map<Integer, LegendProperties> legendProperties)
	{
		// The old value has to be captured before the lists are cleared, because it is rebuilt
		// from the renderer's lists.
		Object oldValue = getLegendProperties();
		
		String[] listsToClear =
				new String[]
				{ LEGEND_SHAPE_LIST,
						LEGEND_TEXT_FONT,
						LEGEND_TEXT_PAINT };
		
		clearRendererLists(listsToClear, getRenderer());
		
		// Only non-null attributes are written. A key whose properties are all null still lands in
		// legendPropertiesKeys and is reported back with an empty LegendProperties.
		for (Integer k : legendProperties.keySet())
		{
			LegendProperties prop = legendProperties.get(k);
			
			if (prop.getShape() != null)
			{
				getRenderer().setLegendShape(k, prop.getShape());
			}
			if (prop.getFont() != null)
			{
				getRenderer().setLegendTextFont(k, prop.getFont());
			}
			if (prop.getPaint() != null)
			{
				getRenderer().setLegendTextPaint(k, prop.getPaint());
			}
		}
		
		legendPropertiesKeys = new HashSet<Integer>(legendProperties.keySet());
		
		firePropertyChange(V_LEGEND_PROPERTIES, oldValue, legendProperties);
	}
	
	/**
	 * Built fresh from the renderer for each key in seriesItemLabelKeys, in that set's iteration
	 * order.
	 */
	public Map<Integer, SeriesItemLabelProperties> getSeriesItemLabelProperties()
	{
		Map<Integer, SeriesItemLabelProperties> result = new LinkedHashMap<Integer, SeriesItemLabelProperties>();
		
		for (Integer i : seriesItemLabelKeys)
		{
			SeriesItemLabelProperties p = new SeriesItemLabelProperties();
			// Visibility is always filled in, using the value the renderer reports for the series,
			// while font, paint and positions are copied only when the renderer has a series value
			// for them.
			p.setVisible(getRenderer().isSeriesItemLabelsVisible(i));
			
			if (getRenderer().getSeriesItemLabelFont(i) != null)
			{
				p.setFont(getRenderer().getSeriesItemLabelFont(i));
			}
			if (getRenderer().getSeriesItemLabelPaint(i) != null)
			{
				p.setPaint(getRenderer().getSeriesItemLabelPaint(i));
			}
			if (getRenderer().getSeriesPositiveItemLabelPosition(i) != null)
			{
				p.setPositiveItemsPosition(getRenderer().getSeriesPositiveItemLabelPosition(i));
			}
			if (getRenderer().getSeriesNegativeItemLabelPosition(i) != null)
			{
				p.setNegativeItemsPosition(getRenderer().getSeriesNegativeItemLabelPosition(i));
			}
			
			result.put(i, p);
		}
		
		return result;
	}
	
	public void setSeriesItemLabelProperties(Map<Integer, SeriesItemLabelProperties> seriesItemLabelProperties)
	{
		// Read before the clear below, for the same reason as in setLegendProperties.
		Object oldValue = getSeriesItemLabelProperties();
		
		String[] listsToClear =
				new String[]
				{
					ITEM_LABELS_VISIBLE_LIST,
					ITEM_LABEL_FONT_LIST,
					ITEM_LABEL_PAINT_LIST,
					POSITIVE_ITEM_LABEL_POSITION_LIST,
					NEGATIVE_ITEM_LABEL_POSITION_LIST };
		
		clearRendererLists(listsToClear, getRenderer());
		
		for (Integer k : seriesItemLabelProperties.keySet())
		{
			SeriesItemLabelProperties p = seriesItemLabelProperties.get(k);
			
			// The third argument asks the renderer to notify its own listeners, so each series
			// written here sends a renderer change event in addition to the single property change
			// fired at the end.
			getRenderer().setSeriesItemLabelsVisible(k, p.isVisible(), true);
			if (p.getFont() != null)
			{
				getRenderer().setSeriesItemLabelFont(k, p.getFont());
			}
			if (p.getPaint() != null)
			{
				getRenderer().setSeriesItemLabelPaint(k, p.getPaint());
			}
			if (p.getPositiveItemsPosition() != null)
			{
				getRenderer().setSeriesPositiveItemLabelPosition(k, p.getPositiveItemsPosition());
			}
			if (p.getNegativeItemsPosition() != null)
			{
				getRenderer().setSeriesNegativeItemLabelPosition(k, p.getNegativeItemsPosition());
			}
		}
		
		// The key set is replaced after the writes, so getSeriesItemLabelProperties then reports
		// exactly the keys of the map just given.
		seriesItemLabelKeys = new HashSet<Integer>(seriesItemLabelProperties.keySet());
		
		firePropertyChange(V_SERIES_ITEM_LABEL_PROPERTIES, oldValue, seriesItemLabelProperties);
	}
	
	/**
	 * Only series with an explicit flag appear, as booleanMap skips indexes that have none.
	 */
	public Map<Integer, Boolean> getSeriesVisibility()
	{
		return booleanMap(SERIES_VISIBLE_LIST);
	}
	
	/**
	 * Clears the list and then writes each entry, so series missing from the map go back to having
	 * no own visibility flag. Reading the old value first keeps it from being cleared away.
	 */
	public void setSeriesVisibility(Map<Integer, Boolean> seriesVisible)
	{
		Object oldValue = getSeriesVisibility();
		
		((BooleanList) ReflectUtils.getPrivateField(getRenderer(), SERIES_VISIBLE_LIST)).clear();
		
		for (Integer i : seriesVisible.keySet())
		{
			getRenderer().setSeriesVisible(i, seriesVisible.get(i));
		}
		
		firePropertyChange(V_SERIES_VISIBILITY, oldValue, seriesVisible);
	}
	
	/**
	 * Returns a copy of the map. Changes made to it do not reach the renderer until the map is passed
	 * back to setSeriesPaints.
	 */
	public HashMap<Integer, Paint> getSeriesPaints()
	{
		// A LinkedHashMap copy keeps the key order of the stored map.
		return new LinkedHashMap<Integer, Paint>(seriesPaints);
	}
	
	public void setSeriesPaints(HashMap<Integer, Paint> seriesPaints)
	{
		// The stored map itself, not a copy, is both the baseline for finding deleted series and
		// the old value in the event.
		Map<Integer, Paint> oldValue = this.seriesPaints;
		
		synchronizeRendererList(oldValue, seriesPaints, PAINT_LIST);
		
		// The caller's map is kept by reference. Later edits made to it by the caller are not
		// pushed to the renderer until the setter is called again, though they do show up in the
		// copies that getSeriesPaints returns.
		this.seriesPaints = seriesPaints;
		
		firePropertyChange(V_SERIES_PAINTS, oldValue, seriesPaints);
	}
	
	public HashMap<Integer, Stroke> getSeriesStrokes()
	{
		return new LinkedHashMap<Integer, Stroke>(seriesStrokes);
	}
	
	/**
	 * Same sequence as setSeriesPaints: diff against the current mirror, update STROKE_LIST,
	 * replace the mirror, and fire.
	 */
	public void setSeriesStrokes(HashMap<Integer, Stroke> seriesStrokes)
	{
		Map<Integer, Stroke> oldValue = this.seriesStrokes;
		
		synchronizeRendererList(oldValue, seriesStrokes, STROKE_LIST);
		
		this.seriesStrokes = seriesStrokes;
		
		firePropertyChange(V_SERIES_STROKES, oldValue, seriesStrokes);
	}
	
	public HashMap<Integer, Shape> getSeriesShapes()
	{
		return new LinkedHashMap<Integer, Shape>(seriesShapes);
	}
	
	/**
	 * Same sequence as setSeriesPaints, applied to SHAPE_LIST.
	 */
	public void setSeriesShapes(HashMap<Integer, Shape> seriesShapes)
	{
		Map<Integer, Shape> oldValue = this.seriesShapes;
		
		synchronizeRendererList(oldValue, seriesShapes, SHAPE_LIST);
		
		this.seriesShapes = seriesShapes;
		
		firePropertyChange(V_SERIES_SHAPES, oldValue, seriesShapes);
	}
	
	public HashMap<Integer, Paint> getSeriesFillPaints()
	{
		return new LinkedHashMap<Integer, Paint>(seriesFillPaints);
	}
	
	/**
	 * Same sequence as setSeriesPaints, applied to FILL_PAINT_LIST.
	 */
	public void setSeriesFillPaints(HashMap<Integer, Paint> seriesFillPaints)
	{
		Map<Integer, Paint> oldValue = this.seriesFillPaints;
		
		synchronizeRendererList(oldValue, seriesFillPaints, FILL_PAINT_LIST);
		
		this.seriesFillPaints = seriesFillPaints;
		
		firePropertyChange(V_SERIES_FILL_PAINTS, oldValue, seriesFillPaints);
	}
	
	public Map<Integer, Boolean> getSeriesLegendVisibility()
	{
		return booleanMap(SERIES_VISIBLE_IN_LEGEND_LIST);
	}
	
	/**
	 * Mirrors setSeriesVisibility for the legend flags: old value first, then clear, then rewrite
	 * only the given series.
	 */
	public void setSeriesLegendVisibility(Map<Integer, Boolean> seriesVisible)
	{
		Object oldValue = getSeriesLegendVisibility();
		
		((BooleanList) ReflectUtils.getPrivateField(getRenderer(), SERIES_VISIBLE_IN_LEGEND_LIST)).clear();
		
		for (Integer i : seriesVisible.keySet())
		{
			getRenderer().setSeriesVisibleInLegend(i, seriesVisible.get(i));
		}
		
		firePropertyChange(V_SERIES_LEGEND_VISIBILITY, oldValue, seriesVisible);
	}
	
	public HashMap<Integer, Paint> getSeriesOutlinePaints()
	{
		return new LinkedHashMap<Integer, Paint>(seriesOutlinePaints);
	}
	
	/**
	 * Same sequence as setSeriesPaints, applied to OUTLINE_PAINT_LIST.
	 */
	public void setSeriesOutlinePaints(HashMap<Integer, Paint> seriesPaint)
	{
		Map<Integer, Paint> oldValue = seriesOutlinePaints;
		
		synchronizeRendererList(oldValue, seriesPaint, OUTLINE_PAINT_LIST);
		
		seriesOutlinePaints = seriesPaint;
		
		firePropertyChange(V_SERIES_OUTLINE_PAINT, oldValue, seriesPaint);
	}
	
	public HashMap<Integer, Stroke> getSeriesOutlineStrokes()
	{
		return new LinkedHashMap<Integer, Stroke>(seriesOutlineStrokes);
	}
	
	/**
	 * Same sequence as setSeriesPaints, applied to OUTLINE_STROKE_LIST.
	 */
	public void setSeriesOutlineStrokes(HashMap<Integer, Stroke> seriesStroke)
	{
		Map<Integer, Stroke> oldValue = seriesOutlineStrokes;
		
		synchronizeRendererList(oldValue, seriesStroke, OUTLINE_STROKE_LIST);
		
		seriesOutlineStrokes = seriesStroke;
		
		firePropertyChange(V_SERIES_OUTLINE_STROKE, oldValue, seriesStroke);
	}
	
	public Stroke getBaseOutlineStroke()
	{
		return getRenderer().getBaseOutlineStroke();
	}
	
	public void setBaseOutlineStroke(Stroke stroke)
	{
		// The base setters from here on read the old value from the renderer just before changing
		// it, so the event carries what the renderer held rather than a cached copy.
		Object oldValue = getRenderer().getBaseOutlineStroke();
		
		getRenderer().setBaseOutlineStroke(stroke);

		firePropertyChange(V_BASE_OUTLINE_STROKE, oldValue, stroke);
	}
	
	public boolean getBaseSeriesVisible()
	{
		return getRenderer().getBaseSeriesVisible();
	}
	
	public void setBaseSeriesVisible(boolean visible)
	{
		// The primitive old and new values are boxed to Boolean for the event. The other boolean,
		// int and double setters below do the same.
		Object oldValue = getRenderer().getBaseSeriesVisible();
		
		getRenderer().setBaseSeriesVisible(visible);
		
		firePropertyChange(V_BASE_SERIES_VISIBLE, oldValue, visible);
	}
	
	public boolean getBaseSeriesVisibleInLegend()
	{
		return getRenderer().getBaseSeriesVisibleInLegend();
	}
	
	public void setBaseSeriesVisibleInLegend(boolean visible)
	{
		Object oldValue = getRenderer().getBaseSeriesVisibleInLegend();
		
		getRenderer().setBaseSeriesVisibleInLegend(visible);
		
		firePropertyChange(V_BASE_SERIES_VISIBLE_IN_LEGEND, oldValue, visible);
	}
	
	public Paint getBasePaint()
	{
		return getRenderer().getBasePaint();
	}
	
	public void setBasePaint(Paint paint)
	{
		Object oldValue = getRenderer().getBasePaint();
		
		getRenderer().setBasePaint(paint);
		
		firePropertyChange(V_BASE_PAINT, oldValue, paint);
	}
	
	public boolean getAutoPopulateSeriesPaints()
	{
		return getRenderer().getAutoPopulateSeriesPaint();
	}
	
	public void setAutoPopulateSeriesPaints(boolean auto)
	{
		Object oldValue = getRenderer().getAutoPopulateSeriesPaint();
		
		getRenderer().setAutoPopulateSeriesPaint(auto);
		
		// After the flag changes, the paint list is rebuilt from seriesPaints alone, so entries
		// that are not in the map, such as generated ones, are removed.
		resetObjectList(seriesPaints, PAINT_LIST);
		
		firePropertyChange(V_AUTO_POPULATE_SERIES_PAINTS, oldValue, auto);
	}
	
	public Paint getBaseFillPaint()
	{
		return getRenderer().getBaseFillPaint();
	}
	
	public void setBaseFillPaint(Paint paint)
	{
		Object oldValue = getRenderer().getBaseFillPaint();
		
		getRenderer().setBaseFillPaint(paint);
		
		firePropertyChange(V_BASE_FILL_PAINT, oldValue, paint);
	}
	
	public boolean getAutoPopulateSeriesFillPaints()
	{
		return getRenderer().getAutoPopulateSeriesFillPaint();
	}
	
	public void setAutoPopulateSeriesFillPaints(boolean auto)
	{
		Object oldValue = getRenderer().getAutoPopulateSeriesFillPaint();
		
		getRenderer().setAutoPopulateSeriesFillPaint(auto);
		
		// Rebuilds FILL_PAINT_LIST from seriesFillPaints after the flag changes, as
		// setAutoPopulateSeriesPaints does for paints.
		resetObjectList(seriesFillPaints, FILL_PAINT_LIST);
		
		firePropertyChange(V_AUTO_POPULATE_SERIES_FILL_PAINTS, oldValue, auto);
	}
	
	public Paint getBaseOutlinePaint()
	{
		return getRenderer().getBaseOutlinePaint();
	}
	
	public void setBaseOutlinePaint(Paint paint)
	{
		Object oldValue = getRenderer().getBaseOutlinePaint();
		
		getRenderer().setBaseOutlinePaint(paint);
		
		firePropertyChange(V_BASE_OUTLINE_PAINT, oldValue, paint);
	}
	
	public boolean getAutoPopulateSeriesOutlinePaints()
	{
		return getRenderer().getAutoPopulateSeriesOutlinePaint();
	}
	
	public void setAutoPopulateSeriesOutlinePaints(boolean auto)
	{
		Object oldValue = getRenderer().getAutoPopulateSeriesOutlinePaint();
		
		getRenderer().setAutoPopulateSeriesOutlinePaint(auto);
		
		// Rebuilds OUTLINE_PAINT_LIST from seriesOutlinePaints in the same way.
		resetObjectList(seriesOutlinePaints, OUTLINE_PAINT_LIST);
		
		firePropertyChange(V_AUTO_POPULATE_SERIES_OUTLINE_PAINTS, oldValue, auto);
	}
	
	public Stroke getBaseStroke()
	{
		return getRenderer().getBaseStroke();
	}
	
	public void setBaseStroke(Stroke stroke)
	{
		Object oldValue = getRenderer().getBaseStroke();
		
		getRenderer().setBaseStroke(stroke);
		
		firePropertyChange(V_BASE_STROKE, oldValue, stroke);
	}
	
	public boolean getAutoPopulateSeriesStrokes()
	{
		return getRenderer().getAutoPopulateSeriesStroke();
	}
	
	public void setAutoPopulateSeriesStrokes(boolean auto)
	{
		Object oldValue = getRenderer().getAutoPopulateSeriesStroke();
		
		getRenderer().setAutoPopulateSeriesStroke(auto);
		
		// Rebuilds STROKE_LIST from seriesStrokes in the same way.
		resetObjectList(seriesStrokes, STROKE_LIST);
		
		firePropertyChange(V_AUTO_POPULATE_SERIES_STROKES, oldValue, auto);
	}
	
	public boolean getAutoPopulateSeriesOutlineStrokes()
	{
		return getRenderer().getAutoPopulateSeriesOutlineStroke();
	}
	
	public void setAutoPopulateSeriesOutlineStrokes(boolean auto)
	{
		Object oldValue = getRenderer().getAutoPopulateSeriesOutlineStroke();
		
		getRenderer().setAutoPopulateSeriesOutlineStroke(auto);
		
		// Rebuilds OUTLINE_STROKE_LIST from seriesOutlineStrokes in the same way.
		resetObjectList(seriesOutlineStrokes, OUTLINE_STROKE_LIST);
		
		firePropertyChange(V_AUTO_POPULATE_SERIES_OUTLINE_STROKES, oldValue, auto);
	}
	
	public Shape getBaseShape()
	{
		return getRenderer().getBaseShape();
	}
	
	public void setBaseShape(Shape shape)
	{
		Object oldValue = getRenderer().getBaseShape();
		
		getRenderer().setBaseShape(shape);
		
		firePropertyChange(V_BASE_SHAPE, oldValue, shape);
	}
	
	public boolean getAutoPopulateSeriesShapes()
	{
		return getRenderer().getAutoPopulateSeriesShape();
	}
	
	public void setAutoPopulateSeriesShapes(boolean auto)
	{
		Object oldValue = getRenderer().getAutoPopulateSeriesShape();
		
		getRenderer().setAutoPopulateSeriesShape(auto);
		
		// Rebuilds SHAPE_LIST from seriesShapes in the same way.
		resetObjectList(seriesShapes, SHAPE_LIST);
		
		firePropertyChange(V_AUTO_POPULATE_SERIES_SHAPES, oldValue, auto);
	}
	
	public boolean isBaseItemLabelsVisible()
	{
		return getRenderer().getBaseItemLabelsVisible();
	}
	
	public void setBaseItemLabelsVisible(boolean visible)
	{
		Object oldValue = getRenderer().getBaseItemLabelsVisible();
		
		getRenderer().setBaseItemLabelsVisible(visible);
		
		firePropertyChange(V_BASE_ITEM_LABELS_VISIBLE, oldValue, visible);
	}
	
	public Font getBaseItemLabelFont()
	{
		return getRenderer().getBaseItemLabelFont();
	}
	
	public void setBaseItemLabelFont(Font font)
	{
		Object oldValue = getRenderer().getBaseItemLabelFont();
		
		getRenderer().setBaseItemLabelFont(font);
		
		firePropertyChange(V_BASE_ITEM_LABEL_FONT, oldValue, font);
	}
	
	public Paint getBaseItemLabelPaint()
	{
		return getRenderer().getBaseItemLabelPaint();
	}
	
	public void setBaseItemLabelPaint(Paint paint)
	{
		Object oldValue = getRenderer().getBaseItemLabelPaint();
		
		getRenderer().setBaseItemLabelPaint(paint);
		
		firePropertyChange(V_BASE_ITEM_LABEL_PAINT, oldValue, paint);
	}
	
	public ItemLabelPositionProperties getBaseItemLabelPosition()
	{
		// Combines the renderer's separate positive and negative base positions into a single
		// value, which is a new object on each call.
		return new ItemLabelPositionProperties(getRenderer().getBasePositiveItemLabelPosition(), getRenderer()
				.getBaseNegativeItemLabelPosition());
	}
	
	public void setBaseItemLabelPosition(ItemLabelPositionProperties value)
	{
		Object oldValue = getRenderer().getBasePositiveItemLabelPosition();
		
		// Both base positions are taken from the one value, and the positive position is written
		// first.
		getRenderer().setBasePositiveItemLabelPosition(value.getPositiveItemLabelPosition());
		getRenderer().setBaseNegativeItemLabelPosition(value.getNegativeItemLabelPosition());
		
		firePropertyChange(V_BASE_ITEM_LABEL_POSITION, oldValue, value);
	}
	
	public double getItemLabelAnchorOffset()
	{
		return getRenderer().getItemLabelAnchorOffset();
	}
	
	public void setItemLabelAnchorOffset(double offset)
	{
		// The double offset is boxed for the event, in the same way as the boolean setters.
		Object oldValue = getRenderer().getItemLabelAnchorOffset();
		
		getRenderer().setItemLabelAnchorOffset(offset);
		
		firePropertyChange(V_ITEM_LABEL_ANCHOR_OFFSET, oldValue, offset);
	}
	
	public boolean getBaseCreateEntities()
	{
		return getRenderer().getBaseCreateEntities();
	}
	
	public void setBaseCreateEntities(boolean create)
	{
		Object oldValue = getRenderer().getBaseCreateEntities();
		
		getRenderer().setBaseCreateEntities(create);
		
		firePropertyChange(V_BASE_CREATE_ENTITIES, oldValue, create);
	}
	
	public int getDefaultEntityRadius()
	{
		return getRenderer().getDefaultEntityRadius();
	}
	
	public void setDefaultEntityRadius(int radius)
	{
		Object oldValue = getRenderer().getDefaultEntityRadius();
		
		getRenderer().setDefaultEntityRadius(radius);
		
		firePropertyChange(V_DEFAULT_ENTITY_RADIUS, oldValue, radius);
	}
	
	/**
	 * Gets the base shape that is used for interactive legends.
	 * 
	 * @return The shape.
	 */
	public Shape getBaseLegendShape()
	{
		// Read straight from the renderer, so clone relies on this to copy the shape through
		// FCShape.
		return getRenderer().getBaseLegendShape();
	}
	
	/**
	 * Sets the base shape that is used for interactive legends.
	 * 
	 * @param shape
	 *            the shape.
	 */
	public void setBaseLegendShape(Shape shape)
	{
		Object oldValue = getRenderer().getBaseLegendShape();
		
		getRenderer().setBaseLegendShape(shape);
		
		firePropertyChange(V_BASE_LEGEND_SHAPE, oldValue, shape);
	}
	
	/**
	 * Gets the base font for interactive legends.
	 * 
	 * @return The font.
	 */
	public Font getBaseLegendTextFont()
	{
		return getRenderer().getBaseLegendTextFont();
	}
	
	/**
	 * Sets the base font for interactive legends.
	 * 
	 * @param font
	 *            the font.
	 */
	public void setBaseLegendTextFont(Font font)
	{
		Object oldValue = getRenderer().getBaseLegendTextFont();
		
		getRenderer().setBaseLegendTextFont(font);
		
		firePropertyChange(V_BASE_LEGEND_TEXT_FONT, oldValue, font);
	}
	
	public Paint getBaseLegendTextPaint()
	{
		return getRenderer().getBaseLegendTextPaint();
	}
	
	public void setBaseLegendTextPaint(Paint paint)
	{
		Object oldValue = getRenderer().getBaseLegendTextPaint();
		
		getRenderer().setBaseLegendTextPaint(paint);
		
		firePropertyChange(V_BASE_LEGEND_TEXT_PAINT, oldValue, paint);
	}
	
	public boolean getDataBoundsIncludesVisibleSeriesOnly()
	{
		return getRenderer().getDataBoundsIncludesVisibleSeriesOnly();
	}
	
	public void setDataBoundsIncludesVisibleSeriesOnly(boolean visibleOnly)
	{
		Object oldValue = getRenderer().getDataBoundsIncludesVisibleSeriesOnly();
		
		getRenderer().setDataBoundsIncludesVisibleSeriesOnly(visibleOnly);
		
		firePropertyChange(V_DATA_BOUNDS_INCLUDES_VISIBLE_SERIES_ONLY, oldValue, visibleOnly);
	}
	
	//
	// Widget
	//
	
	public void setDomainAxisIndex(int domainAxisIndex)
	{
		// The axis index is held by this widget and not by the renderer, so the old value comes
		// from the field rather than from getRenderer.
		Object oldValue = this.domainAxisIndex;
		
		this.domainAxisIndex = domainAxisIndex;
		
		firePropertyChange(V_DOMAIN_AXIS_INDEX, oldValue, domainAxisIndex);
	}
	
	/**
	 * Changes the index without notifying listeners, unlike setDomainAxisIndex.
	 */
	public void setDomainAxisIndexSilent(int domainAxisIndex)
	{
		this.domainAxisIndex = domainAxisIndex;
	}
	
	public int getDomainAxisIndex()
	{
		return domainAxisIndex;
	}
	
	public void setRangeAxisIndex(int rangeAxisIndex)
	{
		Object oldValue = this.rangeAxisIndex;
		
		this.rangeAxisIndex = rangeAxisIndex;
		
		firePropertyChange(V_RANGE_AXIS_INDEX, oldValue, rangeAxisIndex);
	}
	
	/**
	 * Changes the range index without notifying listeners.
	 */
	public void setRangeAxisIndexSilent(int rangeAxisIndex)
	{
		this.rangeAxisIndex = rangeAxisIndex;
	}
	
	public int getRangeAxisIndex()
	{
		return rangeAxisIndex;
	}
	
	// Weight
	
	public int getWeight()
	{
		return 0;
	}
	
	public void setWeight(int weight)
	{
		
	}
	
}
