/*
 * Turns prepared JFreeChart objects into Swing ChartPanels for widget chart components. Subclasses
 * implement the three-argument build; BaseChartBuilder, for example, gets a dataset from
 * prepareDataset and then calls createChartPanel. The builder keeps one panel and reuses it, so
 * only the first createChartPanel call instantiates it and later calls only refresh the background
 * and zoom flags. Subtitle ordering is a static helper, which handleLegendProperties also runs
 * when a subtitle-related property changes.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.title.ImageTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.Dataset;

public abstract class ChartBuilder {
  /**
   * Names of the properties whose change requires the subtitles to be re-sorted;
   * handleLegendProperties checks this set.
   */
  private static Set<String> legendAffectProperties = new HashSet<String>(Arrays.asList("legendSubtitles",
      "textSubtitles", "imageSubtitles"));

  /**
   * Panel created lazily by createChartPanel and returned by every later call; while it is null,
   * the two-argument build treats the next render as the first.
   */
  private ChartPanel chartPanel = null;
  
  /**
   * When true, prepareDataset reads the component's default chart bindings instead of its
   * configured ones.
   */
  private final boolean useDefaultChartBindings;

  protected ChartBuilder() {
    useDefaultChartBindings = false;
  }
  

  protected ChartBuilder(boolean useDefaultChartBindings) {
    this.useDefaultChartBindings = useDefaultChartBindings;
  }

  public abstract ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts, boolean firstRender) throws Exception;

  /**
   * Builds the panel; it is the first render while this builder has created no panel yet.
   */
  public ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts) throws Exception {
    return buildChartPanel(chartContext, childContexts, chartPanel == null);
  }

  /**
   * Ranks subtitles as other 0, image 1, text 2 and legend 3, so [legend, text, image] becomes
   * [image, text, legend]. Collections.sort is stable, so titles of equal rank keep their relative
   * order. The sorted list is set back on the chart so it takes the new order.
   */
  public static void setupAndSortSubtitles(JFreeChart baseChart) {
    List sortSubtitles = baseChart.getSubtitles();
    Collections.sort(sortSubtitles, new Comparator() {

      @Override
      public int compare(Object o1, Object o2) {
        Integer r1 = rank(o1);
        Integer r2 = rank(o2);
        return r1.compareTo(r2);
      }

      private Integer rank(Object o) {
        if (o instanceof LegendTitle) {
          return 3;
        }
        if (o instanceof TextTitle) {
          return 2;
        }
        if (o instanceof ImageTitle) {
          return 1;
        }
        return 0;
      }
    });
    baseChart.setSubtitles(sortSubtitles);
  }
  
  public static void handleLegendProperties(String property, JFreeChart chart) {
    if (legendAffectProperties.contains(property)) {
      setupAndSortSubtitles(chart);
    }
  }
  
  /**
   * Turns the chosen binding table into an expression list and lets the context build the dataset.
   * The result is only returned; the caller stores it on the context.
   */
  protected Dataset prepareDataset(WBaseChartContext rendererChartContext) throws Exception {
    WBaseChart baseChart = (WBaseChart) rendererChartContext.getComponent();
    DataTable chartBindings = useDefaultChartBindings ? baseChart.getDefaultChartBindings() : baseChart.getChartBindings(); 
    return rendererChartContext.buildDataset(WBaseChartContext.bindingsExpressionList(chartBindings));
  }
  

  protected ChartPanel instantiateChartPanel(JFreeChart chart, final WBaseChartContext chartContext) {
    // The arguments are a preferred size of 0x0, a minimum draw size of 1x1 and an unbounded
    // maximum, so the chart is drawn at the panel's real size and never scaled. The six flags turn
    // on buffering, the properties, save and print menu items, zooming and tooltips.
    ChartPanel chartPanel = new ChartPanel(chart, 0, 0, 1, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, true, true, true, true, true, true) {

      @Override
      public void paintComponent(Graphics g) {
        try {
          super.paintComponent(g);
  
        } catch (Exception e) {
          // When painting throws, the error text from the helper is drawn centred instead. For
          // example, in a 400x200 panel with text 120 wide and descent 4, it is drawn at x =
          // 200-60 = 140 with baseline y = 100+4 = 104.
          Graphics2D g2d = (Graphics2D)g;
          JLabel label = ChartRendererHelper.createChartRenderingFailedLabelAndLog(chartContext, e);
          String text = label.getText();
          
          int xx = getWidth();
          int yy = getHeight();
          int w2 = g.getFontMetrics().stringWidth(text) / 2;
          int h2 = g.getFontMetrics().getDescent();
          g2d.drawString(text, xx/2-w2, yy/2+h2);
          
        }
      }
      
    };

    // Clicks are forwarded only when a context is given; createChartPanel passes null for contexts
    // that are not WBaseChartContext, so such panels ignore clicks.
    if (chartContext != null) {
      chartPanel.addChartMouseListener(new ChartMouseListener() {
  
        public void chartMouseClicked(ChartMouseEvent event) {
          chartContext.fireChartEvent(event);
        }
  
        public void chartMouseMoved(ChartMouseEvent event) {
        }
        
      });
    }
    
    // Enables drag zoom on both axes and wheel zoom; the fully transparent, non-opaque background
    // lets whatever is behind the panel show around the chart.
    chartPanel.setMouseZoomable(true, true);
    chartPanel.setMouseWheelEnabled(true);
    chartPanel.setBackground(new Color(0, 0, 0, 0));
    chartPanel.setOpaque(false);
  
    return chartPanel;
  }


  /**
   * Returns the ChartPanel for the given chart, creating it on first use, and applies the
   * component's background and zoom settings.
   * 
   * @param chart
   *          The already prepared chart object for which to build a panel
   * @param chartContext
   *          The context of the chart component
   * @return the ChartPanel of this builder
   */
  public ChartPanel createChartPanel(JFreeChart chart, WComponentContext chartContext) {
    WAbstractComponent chartComponent = (WAbstractComponent)chartContext.getComponent();
    
    // The background is applied on every call, not only when the panel is first created.
    chart.setBackgroundPaint(chartComponent.getBackground());

    if (chartPanel == null) {
      // instantiate the ChartPanel object or pass null if the chartContext
      // is not an instance of the WBaseChartContext
      chartPanel = instantiateChartPanel(chart, chartContext instanceof WBaseChartContext ? (WBaseChartContext) chartContext : null);
    }

    // Zoom flags are re-read on each call so a changed setting reaches the reused panel; for other
    // components the panel keeps the zoom set at instantiation.
    if (chartComponent instanceof WRendererChart) {
      chartPanel.setDomainZoomable(((WRendererChart<?>) chartComponent).getDomainZoomable());
      chartPanel.setRangeZoomable(((WRendererChart<?>) chartComponent).getRangeZoomable());
    }

    return chartPanel;
  }
}
