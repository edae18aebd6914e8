/*
 * Builds a JFreeChart theme. A 16-color paint sequence and one 1.5-wide stroke feed a drawing
 * supplier. An anonymous StandardChartTheme subclass applies that same stroke and the first paint
 * to pie, spider-web, XY and category plots and renderers, and hides plot outlines. Each
 * currentTheme call returns a new theme, while the colors are static and shared.
 */
package com.renretec.aggregate.common.widget.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class ChartThemeProvider {
  /**
   * The drawing supplier hands these out in order, one per series, and repeats from the start
   * after the sixteenth; the renderer overrides below also use entry 0 as their base paint.
   */
  public static final Paint[] PAINT_SEQUENCE = {
      Color.decode("#445a6c"),
      Color.decode("#ec6031"),
      Color.decode("#a2adb6"),
      Color.decode("#fbcb9c"),
      Color.decode("#aba000"),
      Color.decode("#790000"),
      Color.decode("#8ab94c"),
      Color.decode("#109550"),
      Color.decode("#18a3d8"),
      Color.decode("#0054a6"),
      Color.decode("#873184"),
      Color.decode("#d82962"),
      Color.decode("#8c6239"),
      Color.decode("#c69c6d"),
      Color.decode("#bd8cbf"),
      Color.decode("#82ca9c")
  };
  
  public static final Color GREEN_PAINT = Color.decode("#85fd85");
  public static final Color RED_PAINT = Color.decode("#fd8585");
  
  public static StandardChartTheme currentTheme() {
    // Square caps and bevel joins; this one object is captured by every override below, so themed
    // outlines, ring separators and series lines all share it.
    BasicStroke stroke = new BasicStroke(1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);

    // With a single entry the supplier returns this stroke for every series.
    Stroke[] sequence = {stroke};

    DefaultDrawingSupplier ds = new DefaultDrawingSupplier(
        PAINT_SEQUENCE,
        DefaultDrawingSupplier.DEFAULT_FILL_PAINT_SEQUENCE,
        DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE, sequence,
        DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
        DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);

    // Every override calls super first so the stock theme settings are applied and these
    // adjustments then take precedence.
    StandardChartTheme theme = new StandardChartTheme("JFree") {
      @Override
      protected void applyToPlot(Plot plot) {
        super.applyToPlot(plot);
        // suppress outline drawing
        plot.setOutlineVisible(false);
      }

      @Override
      protected void applyToPiePlot(PiePlot plot) {
        super.applyToPiePlot(plot);
        plot.setBaseSectionOutlineStroke(stroke);
        // RingPlot is a PiePlot, so it reaches this method and also gets its ring separators drawn
        // with the shared stroke.
        if (plot instanceof RingPlot) {
          ((RingPlot) plot).setSeparatorStroke(stroke);
        }
      }

      @Override
      protected void applyToSpiderWebPlot(SpiderWebPlot plot) {
        super.applyToSpiderWebPlot(plot);
        plot.setBaseSeriesOutlineStroke(stroke);
      }

      @Override
      protected void applyToXYPlot(XYPlot plot) {
        super.applyToXYPlot(plot);
        plot.setRangeTickBandPaint(Color.decode("#f5f5dc"));
        plot.setRangeMinorGridlinePaint(Color.lightGray);
        plot.setRangeMinorGridlinesVisible(true);
      }

      @Override
      protected void applyToXYItemRenderer(XYItemRenderer renderer) {
        super.applyToXYItemRenderer(renderer);
        renderer.setBaseStroke(stroke);
        renderer.setBasePaint(PAINT_SEQUENCE[0]);
        // The cast holds because XYLineAndShapeRenderer extends AbstractRenderer; other XY
        // renderers do not get the gray base fill.
        if (renderer instanceof XYLineAndShapeRenderer) {
          AbstractRenderer r = (AbstractRenderer) renderer;
          r.setBaseFillPaint(Color.gray);
        }
      }

      @Override
      protected void applyToCategoryItemRenderer(CategoryItemRenderer renderer) {
        super.applyToCategoryItemRenderer(renderer);
        renderer.setBaseStroke(stroke);
        renderer.setBasePaint(PAINT_SEQUENCE[0]);
      }
    };

    theme.setDrawingSupplier(ds);
    theme.setPlotBackgroundPaint(Color.white);
    theme.setDomainGridlinePaint(Color.lightGray);
    theme.setRangeGridlinePaint(Color.lightGray);
    return theme;
  }
}
