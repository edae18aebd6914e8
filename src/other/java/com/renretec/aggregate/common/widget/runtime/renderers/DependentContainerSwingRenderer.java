/*
 * Renders a container whose layout depends on its children, and tells the parent renderer to redo
 * its layout whenever anything in it changes. The constructor registers a listener on the
 * component, and `stop` removes it. When the component's "children" property changes, the listener
 * starts the shared worker, which re-fires "width" and "gridx" through `componentPropertyChanged`.
 * Every call to `componentPropertyChanged` flags the parent renderer for recomposition and sends
 * it a "width" change.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public class DependentContainerSwingRenderer<T extends ContainerSwingRenderer> extends PanelSwingRenderer
{
  /**
   * One worker instance is created per renderer and reused for every "children" event.
   */
  private AggreGateSwingWorker propertyChangedActivator = new AggreGateSwingWorker()
  {
    public void run()
    {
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
  @SuppressWarnings("unchecked")
  public void componentPropertyChanged(String prop)
  {
    super.componentPropertyChanged(prop);
    
    // The parent is found through the viewer from this renderer's context; a null result means
    // there is no parent renderer to notify.
    T parRenderer = (T) getEngine().getViewer().getComponentRenderer(getEngine().getViewer().getParentContext(getComponentContext()));
    if (parRenderer != null)
    {
      // The parent is marked to recompose before its "width" handler runs, so that handler sees
      // the flag.
      parRenderer.setShouldRecompose(true);
      parRenderer.componentPropertyChanged("width");
    }
  }
  
  @Override
  public JPanel createRender()
  {
    JPanel render = super.createRender();
    
    // Unless the context defines an "opaque" variable, the panel is made transparent so the
    // parent's background shows through.
    if (getComponentContext().getVariableDefinition("opaque") == null)
    {
      render.setOpaque(false);
    }
    return render;
  }
  
  @Override
  public void stop()
  {
    // The listener is detached before the superclass stops, so later "children" events no longer
    // start the worker.
    getComponent().removePropertyChangeListener(childrenListener);
    super.stop();
  }
}
