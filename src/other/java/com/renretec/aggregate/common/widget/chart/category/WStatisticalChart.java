/*
 * Implements a statistical category chart widget that plots a mean and a deviation for each series
 * and category pair. It holds two JFreeChart renderers, a statistical bar renderer and a
 * statistical line-and-shape renderer, and puts one or the other on the plot depending on the
 * renderer type. createPlot builds both renderers and starts the plot on the line renderer, which
 * matches the initial rendererType of LINE. Each setter writes to the renderer, or to both
 * renderers for shared settings, and then fires a property change carrying the old and new values.
 * Getters for shared settings read the line renderer only.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Paint;
import java.awt.Stroke;
import java.util.Map;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StatisticalBarRenderer;
import org.jfree.chart.renderer.category.StatisticalLineAndShapeRenderer;
import org.jfree.util.BooleanList;

public class WStatisticalChart extends WAbstractBarChart {

    /**
     * Describes the source table: series, category, mean and deviation columns, with the columns
     * added by the static block below.
     */
    public static final TableFormat DATASET_FORMAT = new TableFormat(true);

    public static final String MEAN = "mean";
    public static final String DEVIATION = "deviation";

    static {
        DATASET_FORMAT.addField(SERIES_FORMAT);
        DATASET_FORMAT.addField(CATEGORY_FORMAT);
        // The mean and deviation columns use the F type code and take their descriptions from
        // resources; the default data fills them with float values.
        DATASET_FORMAT.addField("<" + MEAN + "><F><D=" + Res.get().getString("chMean") + ">");
        DATASET_FORMAT.addField("<" + DEVIATION + "><F><D=" + Res.get().getString("chDeviation") + ">");
    }

    public static final String V_BASE_LINES_VISIBLE = "baseLinesVisible";
    public static final String V_BASE_SHAPES_VISIBLE = "baseShapesVisible";
    public static final String V_BASE_SHAPES_FILLED = "baseShapesFilled";
    public static final String V_USE_FILL_PAINT = "useFillPaint";
    public static final String V_DRAW_OUTLINES = "drawOutlines";
    public static final String V_USE_OUTLINE_PAINT = "useOutlinePaint";
    public static final String V_USE_SERIES_OFFSET = "useSeriesOffset";
    public static final String V_SERIES_LINES_VISIBLE = "seriesLinesVisible";
    public static final String V_SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
    public static final String V_SERIES_SHAPES_FILLED = "seriesShapesFilled";
    /**
     * These three constants hold the same strings as the V_SERIES_* constants above, so either set
     * names the same property.
     */
    public static final String SERIES_LINES_VISIBLE = "seriesLinesVisible";
    public static final String SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
    public static final String SERIES_SHAPES_FILLED = "seriesShapesFilled";
    public static final String V_ERROR_INDICATOR_PAINT = "errorIndicatorPaint";
    public static final String V_ERROR_INDICATOR_STROKE = "errorIndicatorStroke";
    public static final String V_RENDERER_TYPE = "rendererType";
    /**
     * These are the renderer type codes accepted by setRendererType and offered as selection
     * values by the context's renderer type field.
     */
    public static final int BAR = 0;
    public static final int LINE = 1;

    /**
     * Starts at LINE, which matches createPlot placing the line renderer on the plot.
     */
    private int rendererType = 1;
   
    /**
     * Both renderers are created in createPlot and kept for the widget's lifetime, so settings
     * made on the inactive renderer are still there after switching back.
     */
    private StatisticalBarRenderer barRenderer;
    private StatisticalLineAndShapeRenderer lineRenderer;

    public WStatisticalChart(String sdataTag) {
        super(sdataTag, "statisticalChart", WStatisticalChartContext.class, Cres.get().getString("wStatisticalChart"),
                "gb_component_chart_statistical", "ls_widgets_charts_statistical");
    }

    @Override
    public WStatisticalChart clone() {
        // The copy gets its own renderer objects, so a setter called on one widget does not change
        // the other widget's renderer fields.
        WStatisticalChart clone = (WStatisticalChart) super.clone();
        try {
            clone.barRenderer = (StatisticalBarRenderer) barRenderer.clone();
            clone.lineRenderer = (StatisticalLineAndShapeRenderer) lineRenderer.clone();
        } catch (CloneNotSupportedException ex) {
            // The renderers are expected to support cloning, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return clone;
    }

    @Override
    protected DataTable createDefaultSourceData() {
        DataTable dataset = new DataTable(DATASET_FORMAT);
        dataset.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 1", 100f, 24f});
        dataset.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 2", 150f, 44f});
        dataset.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 3", 130f, 21f});
        dataset.addRecord(new Object[] {SERIES_I, CATEGORY_TXT + " 4", 70f, 13f});
        dataset.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 1", 220f, 24f});
        dataset.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 2", 180f, 44f});
        dataset.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 3", 280f, 21f});
        dataset.addRecord(new Object[] {SERIES_II, CATEGORY_TXT + " 4", 170f, 13f});
        return dataset;
    }

    @Override
    public AbstractCategoryItemRenderer getRenderer() {
        // Returns whichever renderer the plot currently holds, so the result follows the last
        // setRendererType call rather than a fixed field.
        return ((AbstractCategoryItemRenderer) getPlot().getRenderer());
    }

    @Override
    protected Plot createPlot() {
        barRenderer = new StatisticalBarRenderer();
        lineRenderer = new StatisticalLineAndShapeRenderer();
        // Only the line renderer gets an item label generator here; the bar renderer keeps its own
        // default.
        lineRenderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        // The plot starts with no dataset. Its renderer must be the line renderer to agree with
        // rendererType's initial value of LINE.
        return new CategoryPlot(null, defaultCategoryAxis(), defaultAxis(), lineRenderer);
    }
    
    @Override
    public BarRenderer getBarRenderer(){
        return barRenderer;
    }
    
    public LineAndShapeRenderer getLASRenderer(){
        return lineRenderer;
    }
    
    public int getRendererType(){
        return rendererType;
    }
    
    public void setRendererType(int type){
        // The old value is read before anything changes so that the event reports the actual
        // transition, for example from 1 to 0 when switching to bars.
        Object oldValue = getRendererType();
        AbstractRenderer renderer = null;
        // Maps BAR to the stored bar renderer and LINE to the stored line renderer. The chosen
        // renderer is installed before rendererType is updated and before the event fires.
        switch(type){
            case BAR: renderer = barRenderer;
                break;
            case LINE: renderer = lineRenderer;
                break;
        }
        setRendererCopyingProperties(renderer);
        rendererType = type;
        firePropertyChange(V_RENDERER_TYPE, oldValue, type);
    }

    public Map<Integer, Boolean> getSeriesLinesVisible() {
        // Builds an index-to-flag map through booleanMap, keyed by this property's name.
        return booleanMap(SERIES_LINES_VISIBLE);
    }

    public void setSeriesLinesVisible(Map<Integer, Boolean> seriesVisible) {
        // The old map is taken before the renderer's list is cleared. Otherwise the event would
        // not reflect the earlier state.
        Object oldValue = getSeriesLinesVisible();
        // Clears the per-series flags held by the line renderer, read through
        // reflection. The field name must match the private field of the library class. Series
        // missing from the map then fall back to the base setting, not to their previous value.
        BooleanList seriesLinesVisible = (BooleanList) ReflectUtils.getPrivateField(getLASRenderer(), "seriesLinesVisible");
        seriesLinesVisible.clear();
        // Each entry sets the flag for one series index. An empty map therefore leaves every
        // series on the base setting.
        for (int i : seriesVisible.keySet()) {
            getLASRenderer().setSeriesLinesVisible(i, seriesVisible.get(i));
        }
        firePropertyChange(SERIES_LINES_VISIBLE, oldValue, seriesVisible);
    }

    public Map<Integer, Boolean> getSeriesShapesVisible() {
        return booleanMap(SERIES_SHAPES_VISIBLE);
    }

    public void setSeriesShapesVisible(Map<Integer, Boolean> seriesVisible) {
        // Works like setSeriesLinesVisible but on the renderer's private seriesShapesVisible list.
        // Series missing from the map fall back to the base shapes-visible setting.
        Object oldValue = getSeriesShapesVisible();
        BooleanList seriesShapesVisible = (BooleanList) ReflectUtils.getPrivateField(getLASRenderer(), "seriesShapesVisible");
        seriesShapesVisible.clear();
        for (int i : seriesVisible.keySet()) {
            getLASRenderer().setSeriesShapesVisible(i, seriesVisible.get(i));
        }
        firePropertyChange(SERIES_SHAPES_VISIBLE, oldValue, seriesVisible);
    }

    public Map<Integer, Boolean> getSeriesShapesFilled() {
        return booleanMap(SERIES_SHAPES_FILLED);
    }

    public void setSeriesShapesFilled(Map<Integer, Boolean> seriesVisible) {
        // Works like setSeriesShapesFilled's siblings: the private seriesShapesFilled list is
        // cleared first, so only series in the map keep their own fill flag.
        Object oldValue = getSeriesShapesFilled();
        BooleanList seriesShapesFilled = (BooleanList) ReflectUtils.getPrivateField(getLASRenderer(), "seriesShapesFilled");
        seriesShapesFilled.clear();
        for (int i : seriesVisible.keySet()) {
            getLASRenderer().setSeriesShapesFilled(i, seriesVisible.get(i));
        }
        firePropertyChange(SERIES_SHAPES_FILLED, oldValue, seriesVisible);
    }

    public boolean getBaseLinesVisible() {
        // The base and outline settings from here down to setDrawOutlines exist only on the line
        // renderer, so they have no effect while the bar renderer is on the plot.
        return lineRenderer.getBaseLinesVisible();
    }

    public void setBaseLinesVisible(boolean value) {
        Object oldValue = lineRenderer.getBaseLinesVisible();
        lineRenderer.setBaseLinesVisible(value);
        firePropertyChange(V_BASE_LINES_VISIBLE, oldValue, value);
    }

    public boolean getBaseShapesFilled() {
        return lineRenderer.getBaseShapesFilled();
    }

    public void setBaseShapesFilled(boolean value) {
        Object oldValue = lineRenderer.getBaseShapesFilled();
        lineRenderer.setBaseShapesFilled(value);
        firePropertyChange(V_BASE_SHAPES_FILLED, oldValue, value);
    }

    public boolean getBaseShapesVisible() {
        return lineRenderer.getBaseShapesVisible();
    }

    public void setBaseShapesVisible(boolean value) {
        Object oldValue = lineRenderer.getBaseShapesVisible();
        lineRenderer.setBaseShapesVisible(value);
        firePropertyChange(V_BASE_SHAPES_VISIBLE, oldValue, value);
    }

    public boolean getDrawOutlines() {
        return lineRenderer.getDrawOutlines();
    }

    public void setDrawOutlines(boolean value) {
        Object oldValue = lineRenderer.getDrawOutlines();
        lineRenderer.setDrawOutlines(value);
        firePropertyChange(V_DRAW_OUTLINES, oldValue, value);
    }
    
    @Override
    public double getItemMargin(){
        // Reads the line renderer only. The setter keeps both renderers equal, so either renderer
        // would give the same value.
        return lineRenderer.getItemMargin();
    }
    
    @Override
    public void setItemMargin(double value){
        Object oldValue = lineRenderer.getItemMargin();
        // The margin is written to both renderers so that switching renderer type does not change
        // the spacing.
        barRenderer.setItemMargin(value);
        lineRenderer.setItemMargin(value);
        firePropertyChange("itemMargin", oldValue, value);
    }

    public boolean getUseFillPaint() {
        // The fill, outline paint and series offset settings below affect only the line renderer.
        return lineRenderer.getUseFillPaint();
    }

    public void setUseFillPaint(boolean value) {
        Object oldValue = lineRenderer.getUseFillPaint();
        lineRenderer.setUseFillPaint(value);
        firePropertyChange(V_USE_FILL_PAINT, oldValue, value);
    }

    public boolean getUseOutlinePaint() {
        return lineRenderer.getUseOutlinePaint();
    }

    public void setUseOutlinePaint(boolean value) {
        Object oldValue = lineRenderer.getUseOutlinePaint();
        lineRenderer.setUseOutlinePaint(value);
        firePropertyChange(V_USE_OUTLINE_PAINT, oldValue, value);
    }

    public boolean getUseSeriesOffset() {
        return lineRenderer.getUseSeriesOffset();
    }

    public void setUseSeriesOffset(boolean value) {
        Object oldValue = lineRenderer.getUseSeriesOffset();
        lineRenderer.setUseSeriesOffset(value);
        firePropertyChange(V_USE_SERIES_OFFSET, oldValue, value);
    }

    public Paint getErrorIndicatorPaint() {
        // Read from the line renderer. The setter writes the same value to both renderers.
        return lineRenderer.getErrorIndicatorPaint();
    }

    public void setErrorIndicatorPaint(Paint value) {
        Object oldValue = lineRenderer.getErrorIndicatorPaint();
        // The error indicator paint goes to both renderers so that the error bars look the same in
        // either renderer type.
        barRenderer.setErrorIndicatorPaint(value);
        lineRenderer.setErrorIndicatorPaint(value);
        firePropertyChange(V_ERROR_INDICATOR_PAINT, oldValue, value);
    }

    public Stroke getErrorIndicatorStroke() {
        return lineRenderer.getErrorIndicatorStroke();
    }

    public void setErrorIndicatorStroke(Stroke value) {
        Object oldValue = lineRenderer.getErrorIndicatorStroke();
        // As with the paint, the stroke is shared by both renderers so that switching type keeps
        // the error bar style.
        barRenderer.setErrorIndicatorStroke(value);
        lineRenderer.setErrorIndicatorStroke(value);
        firePropertyChange(V_ERROR_INDICATOR_STROKE, oldValue, value);
    } 
    
}
