/*
 * Renders a dependent container as a panel that keeps its parent container's layout in step with
 * itself. Any property change makes the parent renderer recompose, and a "children" change on the
 * component starts a worker that replays width and gridx changes to redo size calculations. The
 * listener is attached in the constructor and removed in stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public class DependentContainerSwingRenderer<T extends ContainerSwingRenderer> extends PanelSwingRenderer
{

  /**
   * A single worker instance is started on each "children" change.
   */
  private AggreGateSwingWorker propertyChangedActivator = new AggreGateSwingWorker()
  {
    public void run()
    {
      //we need to trigger size-related calculation only
      componentPropertyChanged("width");
      componentPropertyChanged("gridx");
    }
  };

  private PropertyChangeListener childrenListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      if ("children".equals(evt.getPropertyName()))
      {
        propertyChangedActivator.start();
      }
    }
  };


  public DependentContainerSwingRenderer(WDependentContainerContext context, AbstractSwingWidgetEngine engine)
  {
    super(context, engine);
    context.getComponent().addPropertyChangeListener(childrenListener);
  }

  @Override
  public void componentPropertyChanged(String prop)
  {
    super.componentPropertyChanged(prop);
    T parRenderer;
    // Looks up the renderer of the parent context and casts it to the type parameter, so the
    // parent is expected to be a container renderer.
    parRenderer = (T) getEngine().getViewer().getComponentRenderer(getEngine().getViewer().getParentContext(getComponentContext()));

    if (parRenderer != null)
    {
      // Setting the flag first makes the parent's next compose relay out even when its children
      // list is unchanged.
      parRenderer.setShouldRecompose(true);
      parRenderer.componentPropertyChanged("width");
    }
  }

  @Override
  public JPanel createRender()
  {
    JPanel oc = super.createRender();
    // The panel is transparent unless the widget defines an "opaque" variable.
    if (getComponentContext().getVariableDefinition("opaque") == null)
    {
      oc.setOpaque(false);
    }

    return oc;
  }

  @Override
  public void stop()
  {
    // Removing the listener first keeps later "children" changes from starting the worker on a
    // stopped renderer.
    getComponent().removePropertyChangeListener(childrenListener);
    super.stop();
  }
}
