/*
 * Renderer support for a composite chart in the form designer. On start and on every property
 * change it rebuilds the whole chart from the container's context and its current child contexts,
 * then swaps the result into the renderer's existing view. Drops of template components or form
 * components are routed to a CompositeChartTransferHandler built for this container; other flavors
 * go to the parent class. A failed build shows a failure label instead of the chart.
 */
package com.renretec.aggregate.client.guibuilder.renderers.charts;

import com.renretec.aggregate.client.guibuilder.CompositeChartTransferHandler;
import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.TransferableTemplateComponent;
import com.renretec.aggregate.client.guibuilder.renderers.DefaultEditorComponentRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CombinedChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CompositeChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.MixedDynamicChartBuilder;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;

public class CompositeChartEditorRendererSupport
        extends
        DefaultEditorComponentRendererSupport<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel>
{

  protected CustomTransferHandler transferHandler;
  protected CompositeChartBuilder chartBuilder;

	
	public CompositeChartEditorRendererSupport(
			AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel, SwingRendererSupport> renderer)
	{
		super(renderer);
		// Both overridable factories run inside the constructor, so an override runs before any
		// subclass field is assigned. createChartBuilder also needs the renderer's component key
		// and the builder's viewer at this point.
		transferHandler = createTransferHandler((WContainerContext) renderer.getComponentContext());
		chartBuilder = createChartBuilder();
	}

	protected CompositeChartBuilder createChartBuilder()
	{
			String compKey = getRenderer().getComponent().getKey();
			
			// Only these two component keys get a MixedDynamicChartBuilder, which is given the
			// viewer's engine; every other key gets a CombinedChartBuilder.
			if ("mixedXYChart".equals(compKey) || "mixedCategoryChart".equals(compKey))
				return new MixedDynamicChartBuilder(getGuiBuilder().getViewer().getEngine());
			
      return new CombinedChartBuilder(false);
	}

	protected CompositeChartTransferHandler createTransferHandler(WContainerContext<WComponentContext, WContainer> compContext)
	{
		return new CompositeChartTransferHandler(compContext, getGuiBuilder());
	}

	public CustomTransferHandler getCustomTransferHandler(DataFlavor flavor)
	{
		boolean smellsLikeTemplateComponent = TransferableTemplateComponent.getTemplateComponentFlavor().equals(flavor);
		boolean smellsLikeFormComponent = TransferableComponentContext.getFormComponentFlavor().equals(flavor);
		// Both the template flavor and the form-component flavor go to this chart's own handler,
		// so that handler decides how the dragged item joins the chart.
		if (smellsLikeTemplateComponent || smellsLikeFormComponent)
		{
			return transferHandler;
		}
		else
		{
            return super.getCustomTransferHandler(flavor);
		}
	}
	
	public void start()
	{
		super.start();
		// The chart is replaced only after the parent's start has run, and the parent width is
		// refreshed after the new chart is in place.
		replaceChartWithNewOne();
        refreshParentWidth();
	}



	public void componentPropertyChanged(String property)
	{
		// The chart is rebuilt before the parent handles the property, so the parent sees the new
		// chart.
		replaceChartWithNewOne();
		super.componentPropertyChanged(property);
	}


	private void replaceChartWithNewOne()
	{
		ChartPanel chartPanel = null;
		Exception exception = null;

		try 
		{
			chartPanel = renderChart();
		}
		catch (Exception ex)
		{
			exception = ex;
		}
		
		// A null panel, from an exception or a null return, falls back to the failure label built
		// from the caught exception.
		WidgetComponentRendererUtilities.replaceMainComponent(getRenderer().getRender(), chartPanel==null?ChartRendererHelper.createChartRenderingFailedLabelAndLog(exception):chartPanel);
	}

	protected ChartPanel renderChart() throws Exception
	{
	  GUIBuilder guiBuilder = getGuiBuilder();
    // Child contexts are fetched through the viewer on every build, so the chart always reflects
    // the children the container has now.
    List<WComponentContext> childContexts = guiBuilder.getViewer().getChildComponentContexts((WContainerContext) getRenderer().getComponentContext());
		return chartBuilder.buildChartPanel(getRenderer().getComponentContext(), childContexts);
	}


}
