/*
 * Contract between the widget engine and the renderer of one component. The renderers below
 * implement componentPropertyChanged by updating their render for the properties they know and
 * passing every other property on to their superclass.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WComponentContext;

import javax.swing.JComponent;

/**
 * Draws one widget component: creates its visual representation and keeps it in step with the
 * component's properties while the widget runs.
 */
public interface WidgetComponentRenderer
{
  /**
   * Context of the component drawn.
   */
  WComponentContext getComponentContext();
  
  /**
   * The visual object that represents the component in its container.
   */
  JComponent getProduction();
  
  /**
   * The Swing component drawing the component itself, created on the first call.
   */
  JComponent getRender();
  
  /**
   * Called when a property of the component changed.
   */
  void componentPropertyChanged(String property);
  
  void start();
  
  void stop();
}
