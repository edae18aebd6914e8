/*
 * Drives the Swing rendering of a single chart. start() and property changes submit a
 * ChartRendererThread to the engine's executor, handing it the chart builder, the renderer and the
 * render panel. The builder is created while the object is being constructed, and subclasses swap
 * it out through createChartBuilder(). On the first build, the builder adds two popup menu actions
 * to the chart panel: one shows the source data in a table dialog, the other exports the chart as
 * an SVG file. Property changes either trigger a full rebuild or only a plot redraw, and legend
 * properties are applied after either.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartRendererThread;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.event.PlotChangeEvent;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class BaseChartSwingRendererSupport extends SwingRendererSupport<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, JPanel>
{
  
  /**
   * Names of chart properties that need a full rebuild rather than a plot redraw;
   * isPropertyChangeForceToRepaint checks against this list.
   */
  public static final List<String> CHART_PROPERTIES_FORCE_TO_REPAINT = Arrays.asList("useXInterval",
      "xIntervalWidth", "autoXInterval", "rendererType", 
      "domainZoomable", "rangeZoomable");
  private static final String DEFAULT_CHART_FILE_NAME = "chart";
  private static final String SVG_EXTENSION = ".svg";
  
  /**
   * Returns true when the property belongs to the context's data group or is named in
   * CHART_PROPERTIES_FORCE_TO_REPAINT. Composite charts also call it with a child context.
   */
  public static boolean isPropertyChangeForceToRepaint(String property, AbstractContext componentContext)
  {
    VariableDefinition vd = componentContext.getVariableDefinition(property);    
    // A property with no variable definition is never treated as a data property, but it can still
    // match the name list.
    boolean isDataProperty = vd != null && WBaseChartContext.GROUP_DATA.equals(vd.getGroup());
    return isDataProperty || BaseChartSwingRendererSupport.CHART_PROPERTIES_FORCE_TO_REPAINT.contains(property);    
  }
  
  /**
   * This initializer runs before the constructor body of this class and of any subclass. An
   * overriding createChartBuilder must therefore not read subclass fields while creating the
   * builder; it may only read them later, when the builder runs.
   */
  protected BaseChartBuilder chartBuilder = createChartBuilder();

  public BaseChartSwingRendererSupport(AbstractSwingRenderer<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
  }
  
  protected BaseChartBuilder createChartBuilder()
  {
    return new BaseChartSwingBuilder();
  }
  
  /**
   * Wraps the base builder so that the chart panel it produces gets this support's context menu
   * items.
   */
  protected class BaseChartSwingBuilder extends BaseChartBuilder
  {
    
    @Override
    public ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts, boolean firstRender) throws Exception
    {
      ChartPanel chartPanel = super.buildChartPanel(chartContext, childContexts, firstRender);
      
      // Only the first build adds the menu items. Rebuilds caused by property changes pass false,
      // so the popup menu does not collect repeated entries.
      if (firstRender)
        addContextMenuItems(chartContext, chartPanel);
      
      return chartPanel;
    }
    
  }
  
  /**
   * Appends two actions to the chart panel's popup menu. Both actions report failures through
   * fireExceptionEvent on the renderer's component context instead of throwing.
   */
  protected void addContextMenuItems(WComponentContext chartContext, ChartPanel chartPanel)
  {    
    chartPanel.getPopupMenu().add(new AbstractAction(Res.get().getString("chViewSourceData"))
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // Opens a table dialog over the main frame that shows the source data of the chart
          // context captured when the menu was built.
          DataTableEditorDialog.showData(ComponentHelper.getMainFrame().getFrame(),
              Res.get().getString("chChartSourceData"), ((WBaseChartContext)chartContext).getSourceData());
        }
        catch (Exception ex)
        {
          ((WBaseChartContext) getRenderer().getComponentContext()).fireExceptionEvent(Res.get().getString("errShowingChartData") + ": " + ex.getMessage(), ex);
        }       
      }
      
    });
    chartPanel.getPopupMenu().add(new AbstractAction(Res.get().getString("chExportAsVectorDrawing"))
    {
    
      @Override
      public void actionPerformed(ActionEvent e)
      {
    
        try
        {    
          JFileChooser fc = new JFileChooser(DEFAULT_CHART_FILE_NAME + SVG_EXTENSION);
          // Starts the chooser in the shared directory of the main frame when there is one.
          // Otherwise the chooser keeps its own default.
          File dir = ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getCommonDirectory() : null;
          if (dir != null)
          {
            fc.setCurrentDirectory(dir);
          }
          int returnVal = fc.showSaveDialog(chartPanel);
          if (returnVal == JFileChooser.APPROVE_OPTION)
          {
            if (ComponentHelper.getMainFrame() != null)
            {
              // Stores the folder the user picked, so the next file dialog opens there.
              ComponentHelper.getMainFrame().setCommonDirectory(fc.getCurrentDirectory());
            }
            File file = fc.getSelectedFile();
            
            // A name with no extension gets ".svg" added, so "report" becomes "report.svg". A name
            // such as "report.png" is kept as typed.
            if (FileUtils.getExtension(file) == null)
              file = new File(file.getAbsolutePath() + SVG_EXTENSION);
                        
            // Batik needs a DOM document with an "svg" root to host the SVG graphics that the
            // chart is drawn into.
            DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
            Document document = domImpl.createDocument(null, "svg", null);
    
            SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
            // Writes coordinates in the SVG output with up to 6 digits of precision.
            svgGenerator.getGeneratorContext().setPrecision(6);
    
            // Draws the chart at the component's current size; a 400 by 300 component, for
            // example, yields an SVG canvas from (0,0) to (400,300).
            chartPanel.getChart().draw(svgGenerator,
                new Rectangle2D.Double(0, 0, chartContext.getComponent().getWidth(), chartContext.getComponent().getHeight()), null);
    
            boolean useCSS = true; // we want to use CSS style attributes
            // Writes the file as UTF-8 and streams the SVG with CSS style attributes.
            Writer out = new OutputStreamWriter(new FileOutputStream(file), StringUtils.UTF8_CHARSET);
            svgGenerator.stream(out, useCSS);
            out.close();
          }
        }
        catch (Exception ex)
        {
          ((WBaseChartContext) getRenderer().getComponentContext()).fireExceptionEvent(Res.get().getString("errExportingChartData") + ": " + ex.getMessage(), ex);
        }  
      }
     
    });
    
  }
  
  /**
   * Building the chart runs as a task on the engine's executor, not on the caller's thread; each
   * call submits a new task.
   */
  private void renderInThread(JPanel panel, boolean firstRender)
  {
    getRenderer().getEngine().getExecutorService().submit(new ChartRendererThread(firstRender, chartBuilder, getRenderer(), panel));
  }

  @Override
  public void start()
  {
    super.start();
    
    // The first build is requested only after super.start() has finished, and it is the only build
    // that passes firstRender as true.
    renderInThread(getRenderer().getRender(), true);
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    // Data properties and listed properties rebuild the chart. A background change copies the
    // component's background paint onto the chart before rebuilding. Any other property only asks
    // the plot's listeners to redraw.
    if (isPropertyChangeForceToRepaint(property, getRenderer().getComponentContext()))
      renderInThread(getRenderer().getRender(), false);
    else if ("background".equals(property))
    {
      getRenderer().getComponent().getChart().setBackgroundPaint(getRenderer().getComponent().getBackgroundPaint());
      renderInThread(getRenderer().getRender(), false);
    }
    else
      getRenderer().getComponent().getPlot().notifyListeners(new PlotChangeEvent(getRenderer().getComponent().getPlot()));
    
    // Legend properties are applied in every branch, directly on the chart object.
    ChartBuilder.handleLegendProperties(property, getRenderer().getComponent().getChart());
    
    // The base handling runs last, after the chart has been updated or a rebuild has been queued.
    super.componentPropertyChanged(property);
  }

}
