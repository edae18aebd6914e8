/*
 * Adds to the base renderer a way to rebuild its single Swing component from the component's
 * current properties.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JComponent;

/**
 * Renderer of a component that is drawn by a single Swing component; its common properties are
 * applied to that component by the renderer support.
 */
public abstract class DefaultSwingComponentRenderer<C extends WAbstractComponent, T extends WAbstractContext, O extends JComponent, S extends SwingRendererSupport> extends AbstractSwingRenderer<C, T, O, S>
{
  public DefaultSwingComponentRenderer(WAbstractContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  /**
   * Drops the render so that it is created again, with the current properties, the next time it
   * is needed.
   */
  public void recreateRender()
  {
    // initView builds the new render immediately, moving the listeners off the old one.
    // renderChanged then makes the parent container lay the new component out again.
    getRendererSupport().initView();
    getRendererSupport().renderChanged();
  }
}
