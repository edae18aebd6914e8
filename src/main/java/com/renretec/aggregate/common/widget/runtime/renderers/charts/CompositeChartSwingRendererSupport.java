/*
 * Renders charts that combine several child charts. Child component contexts are fetched from the
 * engine's viewer, and a ChartRendererThread is submitted on start and on property changes that
 * require a rebuild. The builder is picked from the component key while the object is being
 * constructed; unknown keys get no builder. Changes that need no rebuild only redraw the composite
 * plot, and legend properties are applied every time.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartRendererThread;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CombinedChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.MixedChartBuilder;

import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.event.PlotChangeEvent;

public class CompositeChartSwingRendererSupport extends SwingRendererSupport<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel>
{
  /**
   * Created during construction from the component key, so getRenderer() must already be usable
   * once the superclass constructor has returned.
   */
  protected ChartBuilder chartBuilder = createChartBuilder();

  public CompositeChartSwingRendererSupport(AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
  }

  @Override
  public void componentPropertyChanged(String property)
  {
    List childContexts = getRenderer().getEngine().getViewer().getChildComponentContexts((WContainerContext)getRenderer().getComponentContext());
    // The first child's context decides whether the property needs a rebuild. With no children,
    // every change only redraws the composite plot.
    if (childContexts.size() > 0 && BaseChartSwingRendererSupport.isPropertyChangeForceToRepaint(property, (AbstractContext)childContexts.get(0)))
      renderInThread(getRenderer().getRender(), false);
    else
      getRenderer().getComponent().getCompositePlot().notifyListeners(new PlotChangeEvent(getRenderer().getComponent().getCompositePlot()));
 
    // Legend properties are applied to the composite chart after either branch.
    ChartBuilder.handleLegendProperties(property, getRenderer().getComponent().getCompositeChart());
      
    super.componentPropertyChanged(property);
  }
  
  @Override
  public void start()
  {
    super.start();
    // The first build runs after the base start, with firstRender set to true.
    renderInThread(getRenderer().getRender(), true);
  }
  
  private void renderInThread(JPanel panel, boolean firstRender)
  {
    // Reads the child contexts at submit time and hands them to the task, so the build uses the
    // children present at that moment.
    List<WComponentContext> childContexts = getRenderer().getEngine().getViewer().getChildComponentContexts((WContainerContext)getRenderer().getComponentContext());
    
    getRenderer().getEngine().getExecutorService().submit(new ChartRendererThread(firstRender, chartBuilder, getRenderer(), panel, childContexts));
  }
     
  /**
   * Picks the builder from the component key. For example, "combinedRangeCategoryChart" gives a
   * CombinedChartBuilder and "mixedCategoryChart" gives a MixedChartBuilder.
   */
  protected ChartBuilder createChartBuilder()
  {
    String compKey = getRenderer().getComponent().getKey();
    
    if ("combinedDomainCategoryChart".equals(compKey) || "combinedRangeCategoryChart".equals(compKey))
      return new CombinedChartBuilder();
    else if ("mixedCategoryChart".equals(compKey))
    {
      return new MixedChartBuilder();
    }
    
    // Any other key returns null, so subclasses that handle other chart kinds override this
    // method.
    return null;
  }

}
