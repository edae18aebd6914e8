/*
 * Defines how a widget is shown. The viewer keeps a context for each component, registered by name
 * in a DefaultContextManager, and a renderer of type T for each context. Contexts can be looked up
 * by name or through their parent and child containers, each one's visual object of type R can be
 * fetched, and the renderers can be started and stopped as a group.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

import java.util.List;

/**
 * Shows a widget: keeps a context and a renderer for each of its components. R is the class of the
 * visual objects the renderers produce.
 */
public interface WidgetViewer<R, T extends WidgetComponentRenderer>
{
  /**
   * The visual object of the root panel.
   */
  R getMainTemlateComponent();
  
  /**
   * The context of the widget's root panel, the top of the context tree.
   */
  WComponentContext getRootContext();
  
  WComponentContext getComponentContextByName(String name);
  
  /**
   * Creates and registers the context of a component, with its renderer.
   */
  WComponentContext createNewComponentContext(WComponent comp);
  
  /**
   * Unregisters and destroys the context of a component, with its children.
   */
  WComponentContext removeContext(String name);
  
  /**
   * Two lookups for the same renderer: one by context, one by the component's name.
   */
  T getComponentRenderer(WComponentContext context);
  
  T getComponentRenderer(String name);
  
  List<WComponentContext> getChildComponentContexts(WContainerContext container);
  
  /**
   * The visual object of type R that the renderer of the given context produces.
   */
  R getComponentRepresentation(WComponentContext context);
  
  WContainerContext<WComponentContext, WContainer> getParentContext(WComponentContext child);
  
  DefaultContextManager<WComponentContext> getComponentContextManager();
  
  void startRenderers();
  
  void stopRenderers();
  
  /**
   * The flag tells the implementation whether to create a new root after emptying.
   */
  void emptyContents(boolean createRoot);
  
  void stop();
}
