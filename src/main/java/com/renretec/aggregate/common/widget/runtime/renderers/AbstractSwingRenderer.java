/*
 * Holds a widget component's context, its engine, the lazily created Swing component (the render)
 * and the support that builds and updates it. The render is built on first need through the
 * support's initView, which calls back createRender and stores the result in the package-visible
 * render field. A guard lets the support ask for the render during that build without looping.
 * start and stop record the running state and hand over to the support.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JComponent;

/**
 * Renders a component into a Swing component. The work that depends on how the widget is shown
 * (running or being designed) is done by the renderer support.
 */
public abstract class AbstractSwingRenderer<C extends WAbstractComponent, T extends WAbstractContext, O extends JComponent, S extends SwingRendererSupport> implements WidgetComponentRenderer
{
  private final T componentContext;
  private final AbstractSwingWidgetEngine engine;
  
  /**
   * Package-visible so the support can store a new render without going through setRender, which
   * subclasses may extend.
   */
  O render;
  private S rendererSupport;
  
  /**
   * Volatile so isStarted sees the latest value from any thread.
   */
  private volatile boolean started;
  
  private boolean buildingView;
  
  public AbstractSwingRenderer(WAbstractContext componentContext, AbstractSwingWidgetEngine engine)
  {
    this.componentContext = (T) componentContext;
    this.engine = engine;
    // The default support is a plain SwingRendererSupport; a renderer that needs another kind
    // installs it through setRendererSupport before the render is first built.
    this.rendererSupport = (S) new SwingRendererSupport(this);
  }
  
  /**
   * Creates a new Swing component for the widget component.
   */
  public abstract O createRender();
  
  public T getComponentContext()
  {
    return componentContext;
  }
  
  public C getComponent()
  {
    return (C) componentContext.getComponent();
  }
  
  public String getComponentName()
  {
    return componentContext.getName();
  }
  
  public AbstractSwingWidgetEngine getEngine()
  {
    return engine;
  }
  
  /**
   * The Swing component, created on the first call.
   */
  public O getRender()
  {
    if (render == null)
    {
      buildView();
    }
    return render;
  }
  
  /**
   * Has the support build the view; a support that asks for the render while it does (to wrap it
   * before its own view is built) gets a plain one.
   */
  private void buildView()
  {
    // A getRender made while the support's initView runs lands here. Creating the render directly
    // ends a recursion that would otherwise loop back into initView.
    if (buildingView)
    {
      render = createRender();
      return;
    }
    buildingView = true;
    try
    {
      rendererSupport.initView();
    }
    finally
    {
      // The flag is cleared even if initView throws, so a later getRender tries again instead of
      // always taking the direct path.
      buildingView = false;
    }
  }
  
  /**
   * The render if it was created, without creating it.
   */
  public O getCurrentRender()
  {
    return render;
  }
  
  public void setRender(O render)
  {
    this.render = render;
  }
  
  public S getRendererSupport()
  {
    return rendererSupport;
  }
  
  public void setRendererSupport(S rendererSupport)
  {
    this.rendererSupport = rendererSupport;
  }
  
  /**
   * The Swing component to put into the container: the render, or what the support wraps it in.
   */
  public JComponent getProduction()
  {
    // A support whose renderer makes no render (a cell filler of the GUI builder) builds its view
    // here; a support that renders for another renderer (the GUI builder's wrapper) keeps the view
    // it built there
    if (rendererSupport.getRenderer().getCurrentRender() == null)
    {
      buildView();
    }
    return rendererSupport.getProduction();
  }
  
  public void componentPropertyChanged(String property)
  {
    rendererSupport.componentPropertyChanged(property);
  }
  
  public void start()
  {
    // Set before the support attaches its listeners and cleared only after stop detaches them, so
    // isStarted is true for the whole time events can fire.
    started = true;
    rendererSupport.start();
  }
  
  public void stop()
  {
    rendererSupport.stop();
    started = false;
  }
  
  public boolean isStarted()
  {
    return started;
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + " of " + componentContext;
  }
}
