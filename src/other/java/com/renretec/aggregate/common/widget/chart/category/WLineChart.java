/*
 * A category chart widget that holds four JFreeChart renderers (line-and-shape, 3D line, step and
 * level) and installs one of them on its CategoryPlot according to an integer renderer type.
 * createPlot builds all four and starts the plot on the line-and-shape renderer. setRendererType
 * swaps the plot's renderer through setRendererCopyingProperties, and copyRendererProperties adds
 * the three per-series list names to that copy. Each property setter reads the old value, writes
 * the new one to one or more held renderers, then fires a property change under a V_ name. The
 * per-series maps live on the widget and are pushed to the renderer through
 * synchronizeRendererList before the field is replaced.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryStepRenderer;
import org.jfree.chart.renderer.category.LevelRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.LineRenderer3D;

public class WLineChart extends WCategoryItemRendererChart
{
	/**
	 * Field order is series, category, value, filled by the static block below; every record in
	 * defaultSourceData must follow this order.
	 */
	public static final TableFormat DATASET_FORMAT = new TableFormat(true);
	
	static
	{
		DATASET_FORMAT.addField(SERIES_FORMAT);
		DATASET_FORMAT.addField(CATEGORY_FORMAT);
		// The value field is appended last and its description comes from the Cres resource
		// bundle.
		DATASET_FORMAT.addField("<value><F>" + "<A=><D=" + Cres.get().getString("value") + ">");
	}
	
	/**
	 * Sample data of three series, each with the same five categories, giving 15 records; each
	 * array holds series, category and value in DATASET_FORMAT's field order.
	 */
	public static DataTable defaultSourceData()
	{
		DataTable res = new DataTable(DATASET_FORMAT);
		
		res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 1", 21.0f });
		res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 2", 50.0f });
		res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 3", 152.0f });
		res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 4", 184.0f });
		res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 5", 299.0f });
		
		res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 1", 275.0f });
		res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 2", 121.0f });
		res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 3", 98.0f });
		res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 4", 103.0f });
		res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 5", 210.0f });
		
		res.addRecord(new Object[] { SERIES_III, CATEGORY_TXT + " 1", 198.0f });
		res.addRecord(new Object[] { SERIES_III, CATEGORY_TXT + " 2", 165.0f });
		res.addRecord(new Object[] { SERIES_III, CATEGORY_TXT + " 3", 55.0f });
		res.addRecord(new Object[] { SERIES_III, CATEGORY_TXT + " 4", 34.0f });
		res.addRecord(new Object[] { SERIES_III, CATEGORY_TXT + " 5", 77.0f });
		
		return res;
	}
	
	/**
	 * Property keys passed to firePropertyChange; WLineChartContext uses the same strings as field
	 * names, so renaming one here changes that binding too.
	 */
	public static final String V_BASE_LINES_VISIBLE = "baseLinesVisible";
	public static final String V_BASE_SHAPES_VISIBLE = "baseShapesVisible";
	public static final String V_BASE_SHAPES_FILLED = "baseShapesFilled";
	public static final String V_USE_FILL_PAINT = "useFillPaint";
	public static final String V_DRAW_OUTLINES = "drawOutlines";
	public static final String V_USE_OUTLINE_PAINT = "useOutlinePaint";
	public static final String V_USE_SERIES_OFFSET = "useSeriesOffset";
	public static final String V_ITEM_MARGIN = "itemMargin";
	public static final String V_SERIES_LINES_VISIBLE = "seriesLinesVisible";
	public static final String V_SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
	public static final String V_SERIES_SHAPES_FILLED = "seriesShapesFilled";
	
	public static final String V_X_OFFSET = "XOffset";
	public static final String V_Y_OFFSET = "YOffset";
	public static final String V_WALL_PAINT = "wallPaint";
	public static final String V_MAXIMUM_ITEM_WIDTH = "maximumItemWidth";
	
	public static final String V_RENDERER_TYPE = "rendererType";
	
	/**
	 * Renderer type codes; WLineChartContext's enable bindings compare against the literals 0 to
	 * 3, so these values must stay as they are.
	 */
	public static final int LINE = 0;
	public static final int LINE_3D = 1;
	public static final int STEP = 2;
	public static final int LEVEL = 3;
	
	/**
	 * Same strings as the V_SERIES_* keys, used as list names for copyRendererProperties and
	 * synchronizeRendererList.
	 */
	public static final String SERIES_LINES_VISIBLE = "seriesLinesVisible";
	public static final String SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
	public static final String SERIES_SHAPES_FILLED = "seriesShapesFilled";
	
	/**
	 * Starts at 0 (LINE), which matches the line-and-shape renderer that createPlot puts on the
	 * plot.
	 */
	private int rendererType;
	
	/**
	 * All four renderers stay alive whichever one is on the plot, so settings made while a type is
	 * inactive are kept and shared setters can reach every renderer.
	 */
	private LineAndShapeRenderer lineAndShapeRenderer;
	private LineRenderer3D line3DRenderer;
	private LevelRenderer levelRenderer;
	private CategoryStepRenderer stepRenderer;
	
	/**
	 * Per-series flags keyed by series index; they are stored by reference and handed to the
	 * renderer through synchronizeRendererList.
	 */
	private HashMap<Integer, Boolean> seriesLinesVisible = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> seriesShapesVisible = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> seriesShapesFilled = new HashMap<Integer, Boolean>();
	
	public WLineChart(String name)
	{
		super(name, "lineChart", WLineChartContext.class, Cres.get().getString("wLineChart"), "gb_component_chart_line", "ls_widgets_charts_line");
	}
	
	/**
	 * Renderers and maps are cloned so that the copy and the original do not share mutable
	 * renderer settings or series maps; a renderer that refuses cloning surfaces as
	 * IllegalStateException.
	 */
	public WLineChart clone()
	{
		WLineChart clone = (WLineChart) super.clone();
		
		try
		{
			clone.lineAndShapeRenderer = (LineAndShapeRenderer) lineAndShapeRenderer.clone();
			clone.line3DRenderer = (LineRenderer3D) line3DRenderer.clone();
			clone.levelRenderer = (LevelRenderer) levelRenderer.clone();
			clone.stepRenderer = (CategoryStepRenderer) stepRenderer.clone();
			clone.seriesLinesVisible = (HashMap<Integer, Boolean>) seriesLinesVisible.clone();
			clone.seriesShapesVisible = (HashMap<Integer, Boolean>) seriesShapesVisible.clone();
			clone.seriesShapesFilled = (HashMap<Integer, Boolean>) seriesShapesFilled.clone();
			
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * The cast holds for all four held renderers, since each is an AbstractCategoryItemRenderer.
	 */
	public AbstractCategoryItemRenderer getRenderer()
	{
		return (AbstractCategoryItemRenderer) getPlot().getRenderer();
	}
	
	protected DataTable createDefaultSourceData()
	{
		return defaultSourceData();
	}
	
	/**
	 * Renderer fields are created here, so setters that touch them directly (item margin, offsets,
	 * wall paint, width) need this to have run first; the plot starts with a null dataset.
	 */
	protected Plot createPlot()
	{
		lineAndShapeRenderer = new LineAndShapeRenderer();
		line3DRenderer = new LineRenderer3D();
		levelRenderer = new LevelRenderer();
		stepRenderer = new CategoryStepRenderer();
		
		return new CategoryPlot(null, defaultCategoryAxis(), defaultAxis(), lineAndShapeRenderer);
	}
	
	/**
	 * These three per-series lists are copied in addition to the base renderer properties.
	 */
	public void copyRendererProperties(AbstractRenderer toRenderer)
	{
		String[] additionalLists =
		{ SERIES_LINES_VISIBLE, SERIES_SHAPES_VISIBLE, SERIES_SHAPES_FILLED };
		copyRendererProperties(toRenderer, additionalLists);
	}
	
	public int getRendererType()
	{
		return rendererType;
	}
	
	/**
	 * The new renderer is installed before the field changes, and the event carries old and new
	 * type codes; for example setRendererType(STEP) installs stepRenderer and fires 0 -> 2 when
	 * coming from LINE.
	 */
	public void setRendererType(int rendererType)
	{
		Object oldValue = getRendererType();
		
		AbstractRenderer renderer = null;
		
		if (rendererType == LINE)
			renderer = lineAndShapeRenderer;
		else if (rendererType == LINE_3D)
			renderer = line3DRenderer;
		else if (rendererType == STEP)
			renderer = stepRenderer;
		else if (rendererType == LEVEL)
			renderer = levelRenderer;
		
		setRendererCopyingProperties(renderer);
		this.rendererType = rendererType;
		
		firePropertyChange(V_RENDERER_TYPE, oldValue, rendererType);
	}
	
	/**
	 * LineRenderer3D extends LineAndShapeRenderer, so for LINE and LINE_3D this returns the
	 * renderer on the plot, while for STEP and LEVEL it falls back to the held line-and-shape
	 * renderer.
	 */
	private LineAndShapeRenderer getLASRenderer()
	{
		return getPlot().getRenderer() instanceof LineAndShapeRenderer ? (LineAndShapeRenderer) getPlot().getRenderer() : lineAndShapeRenderer;
	}
	
	public HashMap<Integer, Boolean> getSeriesLinesVisible()
	{
		return seriesLinesVisible;
	}
	
	/**
	 * The old map is passed to synchronizeRendererList before the field is replaced so both maps
	 * are available to it; the new map is kept without copying.
	 */
	public void setSeriesLinesVisible(HashMap<Integer, Boolean> seriesLinesVisible)
	{
		Map<Integer, Boolean> oldValue = this.seriesLinesVisible;
		
		synchronizeRendererList(oldValue, seriesLinesVisible, SERIES_LINES_VISIBLE);
		
		this.seriesLinesVisible = seriesLinesVisible;
		firePropertyChange(V_SERIES_LINES_VISIBLE, oldValue, seriesLinesVisible);
	}
	
	public HashMap<Integer, Boolean> getSeriesShapesVisible()
	{
		return seriesShapesVisible;
	}
	
	public void setSeriesShapesVisible(HashMap<Integer, Boolean> seriesShapesVisible)
	{
		Map<Integer, Boolean> oldValue = this.seriesShapesVisible;
		
		synchronizeRendererList(oldValue, seriesShapesVisible, SERIES_SHAPES_VISIBLE);
		
		this.seriesShapesVisible = seriesShapesVisible;
		firePropertyChange(V_SERIES_SHAPES_VISIBLE, oldValue, seriesShapesVisible);
	}
	
	public HashMap<Integer, Boolean> getSeriesShapesFilled()
	{
		return seriesShapesFilled;
	}
	
	public void setSeriesShapesFilled(HashMap<Integer, Boolean> seriesShapesFilled)
	{
		Map<Integer, Boolean> oldValue = this.seriesShapesFilled;
		
		synchronizeRendererList(oldValue, seriesShapesFilled, SERIES_SHAPES_FILLED);
		
		this.seriesShapesFilled = seriesShapesFilled;
		firePropertyChange(V_SERIES_SHAPES_FILLED, oldValue, seriesShapesFilled);
	}
	
	/**
	 * Reads whichever renderer getLASRenderer picks, so the result can change after switching
	 * between LINE and LINE_3D.
	 */
	public boolean getBaseLinesVisible()
	{
		return getLASRenderer().getBaseLinesVisible();
	}
	
	public void setBaseLinesVisible(boolean baseLinesVisible)
	{
		Object oldValue = getLASRenderer().getBaseLinesVisible();
		
		getLASRenderer().setBaseLinesVisible(baseLinesVisible);
		
		firePropertyChange(V_BASE_LINES_VISIBLE, oldValue, baseLinesVisible);
	}
	
	public boolean getBaseShapesFilled()
	{
		return getLASRenderer().getBaseShapesFilled();
	}
	
	public void setBaseShapesFilled(boolean baseShapesFilled)
	{
		Object oldValue = getLASRenderer().getBaseShapesFilled();
		
		getLASRenderer().setBaseShapesFilled(baseShapesFilled);
		
		firePropertyChange(V_BASE_SHAPES_FILLED, oldValue, baseShapesFilled);
	}
	
	public boolean getBaseShapesVisible()
	{
		return getLASRenderer().getBaseShapesVisible();
	}
	
	public void setBaseShapesVisible(boolean baseShapesVisible)
	{
		Object oldValue = getLASRenderer().getBaseShapesVisible();
		
		getLASRenderer().setBaseShapesVisible(baseShapesVisible);
		
		firePropertyChange(V_BASE_SHAPES_VISIBLE, oldValue, baseShapesVisible);
	}
	
	public boolean getDrawOutlines()
	{
		return getLASRenderer().getDrawOutlines();
	}
	
	public void setDrawOutlines(boolean drawOutlines)
	{
		Object oldValue = getLASRenderer().getDrawOutlines();
		
		getLASRenderer().setDrawOutlines(drawOutlines);
		
		firePropertyChange(V_DRAW_OUTLINES, oldValue, drawOutlines);
	}
	
	/**
	 * Reads only the line-and-shape renderer; the setter writes the same margin to the line, 3D
	 * and level renderers, so they stay equal while set through here.
	 */
	public double getItemMargin()
	{
		return lineAndShapeRenderer.getItemMargin();
	}
	
	/**
	 * The step renderer is not updated, matching the context binding that disables item margin for
	 * type 2.
	 */
	public void setItemMargin(double margin)
	{
		Object oldValue = lineAndShapeRenderer.getItemMargin();
		
		lineAndShapeRenderer.setItemMargin(margin);
		line3DRenderer.setItemMargin(margin);
		levelRenderer.setItemMargin(margin);
		
		firePropertyChange(V_ITEM_MARGIN, oldValue, margin);
	}
	
	public boolean getUseFillPaint()
	{
		return getLASRenderer().getUseFillPaint();
	}
	
	public void setUseFillPaint(boolean useFillPaint)
	{
		Object oldValue = getLASRenderer().getUseFillPaint();
		
		getLASRenderer().setUseFillPaint(useFillPaint);
		
		firePropertyChange(V_USE_FILL_PAINT, oldValue, useFillPaint);
	}
	
	public boolean getUseOutlinePaint()
	{
		return getLASRenderer().getUseOutlinePaint();
	}
	
	public void setUseOutlinePaint(boolean useOutlinePaint)
	{
		Object oldValue = getLASRenderer().getUseOutlinePaint();
		
		getLASRenderer().setUseOutlinePaint(useOutlinePaint);
		
		firePropertyChange(V_USE_OUTLINE_PAINT, oldValue, useOutlinePaint);
	}
	
	/**
	 * Reads the line-and-shape renderer; the setter keeps the line and 3D series offset and the
	 * step renderer's stagger in step.
	 */
	public boolean getUseSeriesOffset()
	{
		return lineAndShapeRenderer.getUseSeriesOffset();
	}
	
	public void setUseSeriesOffset(boolean offset)
	{
		Object oldValue = lineAndShapeRenderer.getUseSeriesOffset();
		
		lineAndShapeRenderer.setUseSeriesOffset(offset);
		line3DRenderer.setUseSeriesOffset(offset);
		stepRenderer.setStagger(offset);
		
		firePropertyChange(V_USE_SERIES_OFFSET, oldValue, offset);
	}
	
	/**
	 * X offset, Y offset and wall paint exist only on the 3D renderer and take effect when LINE_3D
	 * is active.
	 */
	public double getXOffset()
	{
		return line3DRenderer.getXOffset();
	}
	
	public void setXOffset(double offset)
	{
		Object oldValue = line3DRenderer.getXOffset();
		
		line3DRenderer.setXOffset(offset);
		
		firePropertyChange(V_X_OFFSET, oldValue, offset);
	}
	
	public double getYOffset()
	{
		return line3DRenderer.getYOffset();
	}
	
	public void setYOffset(double offset)
	{
		Object oldValue = line3DRenderer.getYOffset();
		
		line3DRenderer.setYOffset(offset);
		
		firePropertyChange(V_Y_OFFSET, oldValue, offset);
	}
	
	public Paint getWallPaint()
	{
		return line3DRenderer.getWallPaint();
	}
	
	public void setWallPaint(Paint wallPaint)
	{
		Object oldValue = line3DRenderer.getWallPaint();
		
		line3DRenderer.setWallPaint(wallPaint);
		
		firePropertyChange(V_WALL_PAINT, oldValue, wallPaint);
	}
	
	/**
	 * Maximum item width is held only by the level renderer and matters only for LEVEL.
	 */
	public double getMaximumItemWidth()
	{
		return levelRenderer.getMaximumItemWidth();
	}
	
	public void setMaximumItemWidth(double maximumItemWidth)
	{
		Object oldValue = levelRenderer.getMaximumItemWidth();
		
		levelRenderer.setMaximumItemWidth(maximumItemWidth);
		
		firePropertyChange(V_MAXIMUM_ITEM_WIDTH, oldValue, maximumItemWidth);
	}
}
