/*
 * A line chart widget that can switch its plot among four JFreeChart category renderers:
 * line-and-shape, 3D line, step and level. createPlot builds all four and installs the
 * line-and-shape one. setRendererType later swaps in another through setRendererCopyingProperties.
 * Each property setter reads the old value, writes it to the renderers that support it and fires a
 * property change under the matching V_* name. The per-series flag maps are kept here and pushed
 * to renderers through synchronizeRendererList. The renderer fields are null until createPlot
 * runs, so the accessors and clone depend on it having been called.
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
	 * Column layout for source data: series, category and value, added in that order by the static
	 * block. The records in defaultSourceData follow the same column order.
	 */
	public static final TableFormat DATASET_FORMAT = new TableFormat(true);
	
	/** LineAndShapeRenderer, LineRenderer3D properties **/
	public static final String V_BASE_LINES_VISIBLE = "baseLinesVisible";
	public static final String V_BASE_SHAPES_VISIBLE = "baseShapesVisible";
	public static final String V_BASE_SHAPES_FILLED = "baseShapesFilled";
	public static final String V_USE_FILL_PAINT = "useFillPaint";
	public static final String V_DRAW_OUTLINES = "drawOutlines";
	public static final String V_USE_OUTLINE_PAINT = "useOutlinePaint";
	public static final String V_USE_SERIES_OFFSET = "useSeriesOffset";
	public static final String V_ITEM_MARGIN = "itemMargin";
	/** /LineAndShapeRenderer, LineRenderer3D properties **/
	
	/** LineAndShapeRenderer properties **/
	public static final String V_SERIES_LINES_VISIBLE = "seriesLinesVisible";
	public static final String V_SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
	public static final String V_SERIES_SHAPES_FILLED = "seriesShapesFilled";
	/** /LineAndShapeRenderer properties **/
	
	/** LineRenderer3D properties **/
	public static final String V_X_OFFSET = "XOffset";
	public static final String V_Y_OFFSET = "YOffset";
	public static final String V_WALL_PAINT = "wallPaint";
	/** /LineRenderer3D properties **/
	
	/** LevelRenderer properties **/
	public static final String V_MAXIMUM_ITEM_WIDTH = "maximumItemWidth";
	/** /LevelRenderer properties **/
	
	public static final String V_RENDERER_TYPE = "rendererType";
	
	/**
	 * Renderer type codes 0 to 3. WLineChartContext uses them as selection values and in its
	 * enable-binding expressions, so renumbering them changes both.
	 */
	public static final int LINE = 0;
	public static final int LINE_3D = LINE + 1;
	public static final int STEP = LINE + 2;
	public static final int LEVEL = LINE + 3;
	
	/**
	 * Extra list property names passed to copyRendererProperties; they are the same strings as the
	 * V_SERIES_* constants.
	 */
	public static final String SERIES_LINES_VISIBLE = "seriesLinesVisible";
	public static final String SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
	public static final String SERIES_SHAPES_FILLED = "seriesShapesFilled";
	
	/**
	 * Defaults to 0 (LINE), which matches the line-and-shape renderer that createPlot installs.
	 */
	private int rendererType;
	
	/**
	 * Only one renderer is installed in the plot at a time. The other three stay here so their
	 * settings survive a switch and return when that type is chosen again.
	 */
	private LineAndShapeRenderer lineAndShapeRenderer;
	private LineRenderer3D line3DRenderer;
	private LevelRenderer levelRenderer;
	private CategoryStepRenderer stepRenderer;
	
	/**
	 * Per-series flags keyed by series index. The setters replace these maps whole rather than
	 * editing them.
	 */
	private HashMap<Integer, Boolean> seriesLinesVisible = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> seriesShapesVisible = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> seriesShapesFilled = new HashMap<Integer, Boolean>();
	
	static
	{
		DATASET_FORMAT.addField(SERIES_FORMAT);
		DATASET_FORMAT.addField(CATEGORY_FORMAT);
		
		// Numeric value column whose description comes from the localized "value" resource.
		DATASET_FORMAT.addField("<value><F><A=><D=" + Cres.get().getString("value") + ">");
	}
	
	/**
	 * Sample data of three series times five categories, giving 15 records, each as series,
	 * category and float value.
	 */
	public static DataTable defaultSourceData()
	{
		DataTable res = new DataTable(DATASET_FORMAT);
		
		res.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 1", 21.0f});
		res.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 2", 50.0f});
		res.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 3", 152.0f});
		res.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 4", 184.0f});
		res.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 5", 299.0f});
		
		res.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 1", 275.0f});
		res.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 2", 121.0f});
		res.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 3", 98.0f});
		res.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 4", 103.0f});
		res.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 5", 210.0f});
		
		res.addRecord(new Object[] {SERIES_III, CATEGORY_TXT + " 1", 198.0f});
		res.addRecord(new Object[] {SERIES_III, CATEGORY_TXT + " 2", 165.0f});
		res.addRecord(new Object[] {SERIES_III, CATEGORY_TXT + " 3", 55.0f});
		res.addRecord(new Object[] {SERIES_III, CATEGORY_TXT + " 4", 34.0f});
		res.addRecord(new Object[] {SERIES_III, CATEGORY_TXT + " 5", 77.0f});
		
		return res;
	}
	
	public WLineChart(String name)
	{
		super(name, "lineChart", WLineChartContext.class, Cres.get().getString("wLineChart"), "gb_component_chart_line", "ls_widgets_charts_line");
	}
	
	@Override
	public WLineChart clone()
	{
		// super.clone gives a shallow copy, so the renderers and maps are cloned again here.
		// Without this, changing the clone's renderer or series flags would also change the
		// original.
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
		} catch (CloneNotSupportedException e)
		{
			// JFreeChart renderer cloning declares CloneNotSupportedException, so it is rethrown
			// unchecked to keep the clone signature free of checked exceptions.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	@Override
	public AbstractCategoryItemRenderer getRenderer()
	{
		// Returns whichever renderer is currently installed in the plot, which after
		// setRendererType is one of the four held in the fields.
		return (AbstractCategoryItemRenderer) getPlot().getRenderer();
	}
	
	@Override
	protected DataTable createDefaultSourceData()
	{
		return defaultSourceData();
	}
	
	@Override
	protected Plot createPlot()
	{
		// Every call builds a new set of four renderers. Properties set on earlier instances do
		// not carry over.
		lineAndShapeRenderer = new LineAndShapeRenderer();
		line3DRenderer = new LineRenderer3D();
		levelRenderer = new LevelRenderer();
		stepRenderer = new CategoryStepRenderer();
		
		// The plot starts with no dataset and the line-and-shape renderer, consistent with
		// rendererType starting at LINE.
		return new CategoryPlot(null, defaultCategoryAxis(), defaultAxis(), lineAndShapeRenderer);
	}
	
	@Override
	public void copyRendererProperties(AbstractRenderer toRenderer)
	{
		// Adds the three per-series flag lists to the properties copied, so they follow the plot
		// across a renderer switch.
		String[] additionalLists =
		{
			SERIES_LINES_VISIBLE,
			SERIES_SHAPES_VISIBLE,
			SERIES_SHAPES_FILLED
			
		};
		copyRendererProperties(toRenderer, additionalLists);
	}
	
	public int getRendererType()
	{
		return rendererType;
	}
	
	/**
	 * Maps the type code to a stored renderer, for example STEP (2) selects stepRenderer, and
	 * hands it to setRendererCopyingProperties. Only then does it record the new type and fire the
	 * change.
	 */
	public void setRendererType(int type)
	{
		// Captured before the field changes so the event carries the previous type.
		Object oldType = getRendererType();
		Object renderer = null;
		
		if (type == LINE)
		{
			renderer = lineAndShapeRenderer;
		} else if (type == LINE_3D)
		{
			renderer = line3DRenderer;
		} else if (type == STEP)
		{
			renderer = stepRenderer;
		} else if (type == LEVEL)
		{
			renderer = levelRenderer;
		}
		
		setRendererCopyingProperties((AbstractRenderer) renderer);
		rendererType = type;
		
		firePropertyChange(V_RENDERER_TYPE, oldType, type);
	}
	
	private LineAndShapeRenderer getLASRenderer()
	{
		// LineRenderer3D extends LineAndShapeRenderer in JFreeChart, so for LINE and LINE_3D this
		// returns the active renderer. For STEP and LEVEL it falls back to the stored
		// line-and-shape renderer, so the value is kept until LINE is chosen again.
		return getPlot().getRenderer() instanceof LineAndShapeRenderer ? (LineAndShapeRenderer) getPlot().getRenderer() : lineAndShapeRenderer;
	}
	
	public HashMap<Integer, Boolean> getSeriesLinesVisible()
	{
		return seriesLinesVisible;
	}
	
	public void setSeriesLinesVisible(HashMap<Integer, Boolean> seriesLinesVisible)
	{
		Map<Integer, Boolean> oldValue = this.seriesLinesVisible;
		// The sync runs before the field is replaced, so it still receives both the old map and
		// the new one. The old reference is also reused as the event's old value.
		synchronizeRendererList(oldValue, seriesLinesVisible, V_SERIES_LINES_VISIBLE);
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
		// Same order as setSeriesLinesVisible: sync the renderer from old to new, then store the
		// map, then fire.
		synchronizeRendererList(oldValue, seriesShapesVisible, V_SERIES_SHAPES_VISIBLE);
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
		// Same order as the other series setters, for the shapes-filled flags.
		synchronizeRendererList(oldValue, seriesShapesFilled, V_SERIES_SHAPES_FILLED);
		this.seriesShapesFilled = seriesShapesFilled;
		firePropertyChange(V_SERIES_SHAPES_FILLED, oldValue, seriesShapesFilled);
	}
	
	public boolean getBaseLinesVisible()
	{
		// Base flags are read from getLASRenderer, so with LINE_3D active they show the 3D
		// renderer's own values, not the stored line-and-shape ones.
		return getLASRenderer().getBaseLinesVisible();
	}
	
	public void setBaseLinesVisible(boolean value)
	{
		Object oldValue = getLASRenderer().getBaseLinesVisible();
		getLASRenderer().setBaseLinesVisible(value);
		firePropertyChange(V_BASE_LINES_VISIBLE, oldValue, value);
	}
	
	public boolean getBaseShapesFilled()
	{
		return getLASRenderer().getBaseShapesFilled();
	}
	
	public void setBaseShapesFilled(boolean value)
	{
		Object oldValue = getLASRenderer().getBaseShapesFilled();
		getLASRenderer().setBaseShapesFilled(value);
		firePropertyChange(V_BASE_SHAPES_FILLED, oldValue, value);
	}
	
	public boolean getBaseShapesVisible()
	{
		return getLASRenderer().getBaseShapesVisible();
	}
	
	public void setBaseShapesVisible(boolean value)
	{
		Object oldValue = getLASRenderer().getBaseShapesVisible();
		getLASRenderer().setBaseShapesVisible(value);
		firePropertyChange(V_BASE_SHAPES_VISIBLE, oldValue, value);
	}
	
	public boolean getDrawOutlines()
	{
		return getLASRenderer().getDrawOutlines();
	}
	
	public void setDrawOutlines(boolean value)
	{
		Object oldValue = getLASRenderer().getDrawOutlines();
		getLASRenderer().setDrawOutlines(value);
		firePropertyChange(V_DRAW_OUTLINES, oldValue, value);
	}
	
	public double getItemMargin()
	{
		// Read from the stored line-and-shape renderer whatever type is active. setItemMargin
		// keeps the three renderers that support it equal.
		return lineAndShapeRenderer.getItemMargin();
	}
	
	public void setItemMargin(double value)
	{
		Object oldValue = lineAndShapeRenderer.getItemMargin();
		// Written to the line, 3D and level renderers but not the step renderer. This matches the
		// context binding that disables item margin when STEP is selected.
		lineAndShapeRenderer.setItemMargin(value);
		line3DRenderer.setItemMargin(value);
		levelRenderer.setItemMargin(value);
		firePropertyChange(V_ITEM_MARGIN, oldValue, value);
	}
	
	public boolean getUseFillPaint()
	{
		return getLASRenderer().getUseFillPaint();
	}
	
	public void setUseFillPaint(boolean value)
	{
		Object oldValue = getLASRenderer().getUseFillPaint();
		getLASRenderer().setUseFillPaint(value);
		firePropertyChange(V_USE_FILL_PAINT, oldValue, value);
	}
	
	public boolean getUseOutlinePaint()
	{
		return getLASRenderer().getUseOutlinePaint();
	}
	
	public void setUseOutlinePaint(boolean value)
	{
		Object oldValue = getLASRenderer().getUseOutlinePaint();
		getLASRenderer().setUseOutlinePaint(value);
		firePropertyChange(V_USE_OUTLINE_PAINT, oldValue, value);
	}
	
	// LineAndShapeRenderer, LineRenderer3D, CategoryStepRenderer
	public boolean getUseSeriesOffset()
	{
		// Read from the line-and-shape renderer. The setter keeps the 3D offset and the step
		// renderer's stagger equal to it.
		return lineAndShapeRenderer.getUseSeriesOffset();
	}
	
	// LineAndShapeRenderer, LineRenderer3D, CategoryStepRenderer
	public void setUseSeriesOffset(boolean value)
	{
		Object oldValue = lineAndShapeRenderer.getUseSeriesOffset();
		lineAndShapeRenderer.setUseSeriesOffset(value);
		line3DRenderer.setUseSeriesOffset(value);
		// CategoryStepRenderer has no series-offset property, so the same flag drives its stagger
		// setting instead.
		stepRenderer.setStagger(value);
		firePropertyChange(V_USE_SERIES_OFFSET, oldValue, value);
	}
	
	// LineRenderer3D
	public double getXOffset()
	{
		// Stored on the 3D renderer even while another type is active, and applied when LINE_3D is
		// selected.
		return line3DRenderer.getXOffset();
	}
	
	// LineRenderer3D
	public void setXOffset(double value)
	{
		Object oldValue = line3DRenderer.getXOffset();
		line3DRenderer.setXOffset(value);
		firePropertyChange(V_X_OFFSET, oldValue, value);
	}
	
	// LineRenderer3D
	public double getYOffset()
	{
		return line3DRenderer.getYOffset();
	}
	
	// LineRenderer3D
	public void setYOffset(double value)
	{
		Object oldValue = line3DRenderer.getYOffset();
		line3DRenderer.setYOffset(value);
		firePropertyChange(V_Y_OFFSET, oldValue, value);
	}
	
	// LineRenderer3D
	public Paint getWallPaint()
	{
		return line3DRenderer.getWallPaint();
	}
	
	// LineRenderer3D
	public void setWallPaint(Paint value)
	{
		// The wall paint lives only on the 3D renderer, so it has no effect on the other renderer
		// types.
		Object oldValue = line3DRenderer.getWallPaint();
		line3DRenderer.setWallPaint(value);
		firePropertyChange(V_WALL_PAINT, oldValue, value);
	}
	
	// LevelRenderer
	public double getMaximumItemWidth()
	{
		// Held only by the level renderer and used when LEVEL is active.
		return levelRenderer.getMaximumItemWidth();
	}
	
	// LevelRenderer
	public void setMaximumItemWidth(double value)
	{
		Object oldValue = levelRenderer.getMaximumItemWidth();
		levelRenderer.setMaximumItemWidth(value);
		firePropertyChange(V_MAXIMUM_ITEM_WIDTH, oldValue, value);
	}
	
}
