/*
 * Swing support for a single chart: the chart is built on the engine's executor through a
 * ChartRendererThread, on start and again on property changes that affect data or renderer type.
 * The builder is made by an overridable factory in the constructor; its Swing subclass adds two
 * popup menu actions to every chart panel it builds, one showing the source data and one exporting
 * the chart as SVG. Property changes either rebuild the chart, update its background and rebuild,
 * or only notify the plot, and every change then updates legend settings and reaches the base
 * handler.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.context.AbstractContext;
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
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.event.PlotChangeEvent;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class BaseChartSwingRendererSupport extends SwingRendererSupport<WBaseChart, WBaseChartContext<WBaseChart>, JPanel> {
    
    /**
     * Name part of the SVG file offered by the file chooser.
     */
    private static final String DEFAULT_CHART_FILE_NAME = "chart";
    
    /**
     * Extension added to an export file whose name has none.
     */
    private static final String SVG_EXTENSION = ".svg";
    
    /**
     * The property must have a definition in the context, since its group is read; true for any
     * property in the data group or for "rendererType", false otherwise.
     */
    public static boolean isPropertyChangeForceToRepaint(String property, AbstractContext componentContext) {
        boolean isDataProperty = WBaseChartContext.GROUP_DATA.equals(componentContext.getVariableDefinition(property).getGroup());
        boolean isRendererTypeProperty = "rendererType".equals(property);
        if (!isDataProperty && !isRendererTypeProperty) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Set once in the constructor and handed to every render thread, so renders share one builder.
     */
    protected BaseChartBuilder chartBuilder;
    
    /**
     * Creates a new BaseChartSwingRendererSupport instance.
     * 
     * @param renderer - chart renderer
     */
    public BaseChartSwingRendererSupport(AbstractSwingRenderer<WBaseChart, WBaseChartContext<WBaseChart>, JPanel, SwingRendererSupport> renderer) {
        super(renderer);
        // The factory is called from the constructor, so an override runs before the subclass's
        // own fields are initialised.
        chartBuilder = createChartBuilder();
    }
    
    protected BaseChartBuilder createChartBuilder() {
        return new BaseChartSwingBuilder();
    }
    
    /**
     * Inner rather than static so that it can call the enclosing support's addContextMenuItems.
     */
    protected class BaseChartSwingBuilder extends BaseChartBuilder {
        
        @Override
        public ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts) throws Exception {
            // The base builder creates the panel, then the menu items are added, so each newly
            // built panel carries both actions.
            ChartPanel chartPanel = super.buildChartPanel(chartContext, childContexts);
            BaseChartSwingRendererSupport.this.addContextMenuItems(chartContext, chartPanel);
            return chartPanel;
        }
    }
    
    protected void addContextMenuItems(final WComponentContext chartContext, final ChartPanel chartPanel) {
        // Shows the chart context's source data in a dialog owned by the main frame; any failure
        // is logged so it does not escape the Swing event handler.
        chartPanel.getPopupMenu().add(new AbstractAction(Res.get().getString("chViewSourceData")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    DataTableEditorDialog.showData(ComponentHelper.getMainFrame(), Res.get().getString("chChartSourceData"), ((WBaseChartContext) chartContext).getSourceData());
                } catch (Exception ex) {
                    Logger.getLogger("ag.widgets").error("Error viewing chart source data", ex);
                }
            }
        });
        
        chartPanel.getPopupMenu().add(new AbstractAction(Res.get().getString("chExportAsVectorDrawing")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    JFileChooser fc = new JFileChooser(DEFAULT_CHART_FILE_NAME + SVG_EXTENSION);
                    // The main frame's shared directory is used as the start folder and is stored
                    // back after approval, so successive exports open in the last folder used.
                    File dir = ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getCommonDirectory() : null;
                    if (dir != null) {
                        fc.setCurrentDirectory(dir);
                    }
                    
                    int returnVal = fc.showSaveDialog(chartPanel);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        if (ComponentHelper.getMainFrame() != null) {
                            ComponentHelper.getMainFrame().setCommonDirectory(fc.getCurrentDirectory());
                        }
                        File file = fc.getSelectedFile();
                        // Only when FileUtils finds no extension is ".svg" added: a name such as
                        // report becomes report.svg, and a name that already has an extension is
                        // kept.
                        if (FileUtils.getExtension(file) == null) {
                            file = new File(file.getAbsolutePath() + SVG_EXTENSION);
                        }
                        
                        // Batik records the drawing into a DOM document with an "svg" root through
                        // SVGGraphics2D.
                        DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
                        Document document = domImpl.createDocument(null, "svg", null);
                        SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
                        // Coordinates are written with six significant digits.
                        svgGenerator.getGeneratorContext().setPrecision(6);
                        
                        // The chart is drawn at the component's configured width and height, not
                        // at the panel's size on screen; no rendering info is collected.
                        chartPanel.getChart().draw(svgGenerator, new Rectangle2D.Double(0, 0, chartContext.getComponent().getWidth(), chartContext.getComponent().getHeight()),
                                null);
                        
                        // With useCSS set to true, Batik writes style properties as CSS style
                        // attributes instead of separate presentation attributes.
                        boolean useCSS = true;
                        // The file is written as UTF-8, and the writer is closed after streaming.
                        Writer out = new OutputStreamWriter(new FileOutputStream(file), StringUtils.UTF8_CHARSET);
                        svgGenerator.stream(out, useCSS);
                        out.close();
                    }
                    
                } catch (Exception ex) {
                    Logger.getLogger("ag.widgets").error("Error exporting chart to SVG", ex);
                }
            }
        });
    }
    
    private void renderInThread(JPanel panel) {
        Thread thread = new ChartRendererThread(chartBuilder, getRenderer(), panel);
        // The thread object is submitted to the engine's executor as a task instead of being
        // started, so the render runs on the pool.
        getRenderer().getEngine().getExecutorService().submit(thread);
    }
    
    @Override
    public void start() {
        super.start();
        // The panel shows its loading label until the first render started here replaces it.
        renderInThread((JPanel) getRenderer().getRender());
    }
    
    /**
     * A listener for the property changes in a chart. Data and renderer type changes re-render the chart, a background change
     * updates the chart background and re-renders it, other changes notify the plot listeners.
     * 
     * @param property - name of the changed property
     */
    @Override
    public void componentPropertyChanged(String property) {
        // Data-group and "rendererType" changes rebuild the whole chart, because the dataset or
        // renderer has to be built again.
        if (isPropertyChangeForceToRepaint(property, getRenderer().getComponentContext())) {
            renderInThread((JPanel) getRenderer().getRender());
        } else if ("background".equals(property)) {
            ((WBaseChart) getRenderer().getComponent()).getChart().setBackgroundPaint(((WBaseChart) getRenderer().getComponent()).getBackgroundPaint());
            renderInThread((JPanel) getRenderer().getRender());
        } else {
            ((WBaseChart) getRenderer().getComponent()).getPlot().notifyListeners(new PlotChangeEvent(((WBaseChart) getRenderer().getComponent()).getPlot()));
        }
        
        // Legend settings are handled for every property, whichever branch ran above.
        ChartBuilder.handleLegendProperties(property, ((WBaseChart) getRenderer().getComponent()).getChart());
        
        super.componentPropertyChanged(property);
    }
}
