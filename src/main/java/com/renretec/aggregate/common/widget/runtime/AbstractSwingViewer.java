/*
 * Keeps a registry of widget component contexts keyed by component name, plus a second map from
 * each context to its Swing renderer, and mirrors every non-root context as a child of a context
 * manager's root. createNewComponentContext builds a context from a component, registers it and
 * creates a renderer unless the component is headless; emptyContents and removeContext tear
 * contexts and renderers down recursively through container children. Property-change listeners on
 * each component keep the name map in step with renames and pass relevant changes to the renderer,
 * through the engine's executor when one exists. The root context lives under the empty-string
 * name, and registering a context with a non-empty name needs the context manager that
 * createNewRoot sets up.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Swing-based implementation of the component context and model transformation.
 *
 */
public abstract class AbstractSwingViewer<T extends WidgetComponentRenderer> implements WidgetViewer<JComponent, T> {
  
  /**
   * Supplies the widget model, its root panel and the optional executor used for renderer updates.
   */
  protected AbstractWidgetEngine engine;
  
  /**
   * Synchronized because renderers are read from listener callbacks; LinkedHashMap keeps
   * registration order, so startRenderers and stopRenderers visit renderers in the order they were
   * created.
   */
  protected Map<WComponentContext, T> renderers = Collections.synchronizedMap(new LinkedHashMap<WComponentContext, T>());
  
  /**
   * Its root is the root context; every other registered context is added as a direct child of
   * that root, so the tree here is flat.
   */
  private DefaultContextManager<WComponentContext> componentContextManager;
  
  /** The map of components IDs to their contexts. */
  private Map<String, WComponentContext> compContexts = new LinkedHashMap<String, WComponentContext>();
  
  public AbstractSwingViewer(AbstractWidgetEngine engine) {
    this.engine = engine;
  }
  
  /**
   * Returns collection of all loaded component contexts.
   * 
   * @return collection of component contexts
   */
  public Collection<WComponentContext> getComponentContexts() {
    // A live view of the current map; emptyContents replaces the map, so a view taken earlier
    // keeps showing the old contexts.
    return compContexts.values();
  }
  
  @Override
  public JComponent getMainTemlateComponent() {
    return getComponentRepresentation(getRootContext());
  }
  
  @Override
  public WComponentContext getRootContext() {
    // The root is stored under the empty name by createNewRoot, so this returns null until a root
    // has been created.
    return getComponentContextByName("");
  }
  
  @Override
  public WComponentContext getComponentContextByName(String name) {
    return compContexts.get(name);
  }
  
  /**
   * Shared by creation and rename: it links the context to the manager, optionally builds a
   * renderer, stores it under name and reattaches the viewer's listeners; any failure, including a
   * null context, is rethrown as IllegalStateException.
   */
  private WComponentContext registerComponentContext(final WComponentContext compContext, String name, boolean createRenderer) {
    
    try {
      if (compContext == null) {
        throw new IllegalStateException("Unable to create component: " + name);
      }
      
      // The root has the empty name and is the manager's root itself, so it is skipped; the child
      // check stops a context from being added twice when it is re-registered.
      if (!"".equals(compContext.getName()) && componentContextManager.getRoot().getChild(compContext.getName()) == null) {
        componentContextManager.getRoot().addChild(compContext);
      }
      
      if (createRenderer && !compContext.getComponent().isHeadless()) {
        // Headless components get no renderer
        createNewComponentContextRenderer(compContext);
      }
    } catch (Exception ex) {
      Log.WIDGETS.warn(ex.getMessage(), ex);
      throw new IllegalStateException("Failed to create component: " + (compContext != null ? compContext.getName() : name) + ": " + ex.getMessage(), ex);
    }
    
    // A context already stored under the same name is replaced.
    compContexts.put(name, compContext);
    
    // Detaching before attaching leaves exactly one copy of each listener, even when this context
    // was registered before.
    removeListeners(compContext);
    addNecessaryListeners(compContext);
    return compContext;
    
  }
  
  @Override
  public WComponentContext createNewComponentContext(WComponent comp) {
    
    // A renderer still registered under this name is stopped before the new context takes the name
    // over.
    T rend = getComponentRenderer(comp.getName());
    if (rend != null) {
      rend.stop();
    }
    
    WComponentContext compContext = WidgetComponentFactory.createWComponentContext(comp, getEngine().getWidget());
    
    return registerComponentContext(compContext, comp.getName(), true);
  }
  
  /**
   * For every container context, lets the container edit the variables of each child it accepts;
   * button-group children are excluded by getChildComponentContexts.
   */
  public void editAllChildVariables() {
    for (WComponentContext ctx : getComponentContexts()) {
      if (ctx instanceof WContainerContext) {
        WContainerContext container = (WContainerContext) ctx;
        
        List<WComponentContext> children = getChildComponentContexts(container);
        for (WComponentContext child : children) {
          container.editAcceptedChildVariables(child);
        }
      }
    }
  }
  
  protected void addNecessaryListeners(WComponentContext compContext) {
    compContext.getComponent().addPropertyChangeListener(nameListener);
    // Only the component keyed "root" also gets the size listener that resets the main component.
    if (compContext.getComponent().getKey().equals("root")) {
      compContext.getComponent().addPropertyChangeListener(rootListener);
    }
  }
  
  /**
   * Removes all components and their renderers.
   * 
   * @param createRoot whether a new root context is created afterwards
   */
  public synchronized void emptyContents(boolean createRoot) {
    
    // Listeners come off every context first, then the tree is destroyed starting from the root
    // context.
    if (compContexts.size() > 0) {
      for (WComponentContext ctx : compContexts.values()) {
        removeListeners(ctx);
      }
      destroyWithChildren(getRootContext());
    }
    
    stopRenderers();
    
    // Both maps are replaced with new instances rather than cleared.
    compContexts = new LinkedHashMap<String, WComponentContext>();
    renderers = Collections.synchronizedMap(new LinkedHashMap<WComponentContext, T>());
    
    if (createRoot) {
      createNewRoot();
    }
  }
  
  /**
   * Post-order: all children, at any depth, are destroyed before their parent.
   */
  private void destroyWithChildren(WComponentContext ctx) {
    
    if (ctx instanceof WContainerContext) {
      
      for (WComponentContext child : getChildComponentContexts((WContainerContext) ctx)) {
        destroyWithChildren(child);
      }
    }
    ctx.destroy(false);
  }
  
  @Override
  public WComponentContext removeContext(String resID) {
    // Expects resID to name a registered context; the context is detached from the manager,
    // stopped, stripped of listeners and of its own and its children's renderers, then destroyed.
    componentContextManager.getRoot().removeChild(resID);
    WComponentContext removed = getComponentContextByName(resID);
    removed.stop();
    removeListeners(removed);
    removeRenderersWithChildren(removed);
    destroyWithChildren(removed);
    compContexts.remove(removed.getName());
    return removed;
  }
  
  public void renameWidgetComponentContext(String oldID, String newID) {
    if (!oldID.equals(newID)) {
      WComponentContext context = getComponentContextByName(oldID);
      if (context == null) {
        // Button groups have no context, so an unknown ID is looked up among the widget's button
        // groups; only if neither exists is the ID rejected.
        WButtonGroup bg = WidgetUtils.getButtonGroupByID(getEngine().getWidget(), oldID);
        if (bg == null) {
          throw new IllegalArgumentException("Unknown component id: '" + oldID + "'");
        }
        bg.setName(newID);
      } else {
        // The renderer is taken off, the context re-registered under the new name without building
        // a new renderer, and then the same renderer is put back on the same context.
        T rend = removeComponentRenderer(context);
        componentContextManager.getRoot().removeChild(oldID);
        context.setName(newID);
        registerComponentContext(context, newID, false);
        setComponentContextRenderer(rend, context);
      }
    }
  }
  
  /**
   * Synchronized with startRenderers and stopRenderers so a renderer is not added while those copy
   * the renderer list.
   */
  private synchronized T createNewComponentContextRenderer(WComponentContext compContext) {
    T renderer = createComponentContextRenderer(compContext);
    setComponentContextRenderer(renderer, compContext);
    return renderer;
  }
  
  @Override
  public T getComponentRenderer(WComponentContext context) {
    return renderers.get(context);
  }
  
  public T getComponentRenderer(WComponent component) {
    WComponentContext context = getComponentContextByName(component.getName());
    if (context == null) {
      return null;
    }
    return renderers.get(context);
  }
  
  @Override
  public T getComponentRenderer(String cont) {
    // An unknown name yields a null context, and since setComponentContextRenderer never stores a
    // null key, the result is then null.
    return renderers.get(getComponentContextByName(cont));
  }
  
  protected abstract T createComponentContextRenderer(WComponentContext compContext);
  
  public AbstractWidgetEngine getEngine() {
    return engine;
  }
  
  /**
   * Creates new context and renderer for the root component.
   * 
   */
  private void createNewRoot() {
    
    WRootPanel root = engine.getWidget().getRootPanel();
    
    // Clears out any previous tree the same way emptyContents does before the new root context is
    // built.
    if (compContexts.size() > 0) {
      for (WComponentContext ctx : compContexts.values()) {
        removeListeners(ctx);
      }
      destroyWithChildren(getRootContext());
    }
    WComponentContext rc = createNewComponentContext(root);
    
    // The old manager is stopped before a new one is built around the new root context.
    if (componentContextManager != null) {
      componentContextManager.stop();
    }
    componentContextManager = createContextManager(rc);
    
    // Leaves the map holding only the root, under the empty name.
    compContexts.clear();
    compContexts.put("", rc);
  }
  
  protected DefaultContextManager<WComponentContext> createContextManager(WComponentContext rc) {
    
    // Whenever the manager adds an event listener to a context, the viewer's property listeners
    // are detached and attached again so the component keeps exactly one copy of each.
    return new DefaultContextManager<WComponentContext>(rc, true) {
      
      @Override
      protected void addListenerToContext(WComponentContext con, String event, ContextEventListener listener, boolean mask, boolean weak) {
        super.addListenerToContext(con, event, listener, mask, weak);
        if (con != null) {
          removeListeners(con);
          addNecessaryListeners(con);
        }
      }
    };
    
  }
  
  protected void removeListeners(WComponentContext ctx) {
    ctx.getComponent().removePropertyChangeListener(nameListener);
    if (ctx.getComponent().getKey().equals("root")) {
      ctx.getComponent().removePropertyChangeListener(rootListener);
    }
  }
  
  private final PropertyChangeListener nameListener = new PropertyChangeListener() {
    
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("name")) {
        String oldName = (String) evt.getOldValue();
        String newName = (String) evt.getNewValue();
        // Moves the entry to the new key; for example, a rename from "button1" to "ok" removes the
        // "button1" entry and stores the same context under "ok".
        WComponentContext ctx = compContexts.remove(oldName);
        compContexts.put(newName, ctx);
      }
      
      // Looked up by the component's current name, which after a rename is already the new key.
      final WComponentContext compContext = getComponentContextByName(((WComponent) evt.getSource()).getName());
      // Child contexts are gathered only for containers and passed so the context can decide
      // whether the change affects its renderer.
      List<WComponentContext> childContexts = compContext instanceof WContainerContext ? getChildComponentContexts((WContainerContext) compContext) : null;
      if (compContext != null && compContext.shouldInformRendererAboutChange(evt, childContexts)) {
        
        final T renderer = getComponentRenderer(compContext);
        if (renderer != null) {
          // The renderer update runs as a worker; an exception inside it is reported as an
          // exception event of the context, with a localized message naming the property and
          // component.
          AggreGateSwingWorker targetTask = new AggreGateSwingWorker() {
            
            public void run() {
              try {
                renderer.componentPropertyChanged(evt.getPropertyName());
              } catch (Exception ex) {
                compContext.fireExceptionEvent(MessageFormat.format(Res.get().getString("errComponentChangingProperty"), evt.getPropertyName(), ((WComponent) evt.getSource()).getName()), ex);
              }
            }
          };
          
          runTaskInSwingThread(targetTask);
        }
      }
    }
    
  };
  
  /**
   * With an executor the worker is started asynchronously on that executor; without one it is
   * started at once on the calling thread.
   */
  private void runTaskInSwingThread(AggreGateSwingWorker targetTask) {
    Runnable wrapperTask = new Runnable() {
      
      @Override
      public void run() {
        targetTask.start();
      }
    };
    if (getEngine().getExecutorService() != null) {
      getEngine().getExecutorService().execute(wrapperTask);
    } else {
      wrapperTask.run();
    }
  }
  
  private final PropertyChangeListener rootListener = new PropertyChangeListener() {
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only width and height changes of the root component rebuild the engine's main component;
      // other root properties are ignored here.
      if (evt.getPropertyName().equals("width") || evt.getPropertyName().equals("height")) {
        getEngine().resetMainComponent();
      }
    }
  };
  
  /**
   * Returns contexts of the child components, button groups excluded.
   */
  @Override
  public List<WComponentContext> getChildComponentContexts(WContainerContext container) {
    
    // Follows the container's child order; children without a registered context and button groups
    // are skipped.
    List<WComponentContext> children = new LinkedList<WComponentContext>();
    
    for (WComponent childC : ((WContainer) container.getComponent()).getChildren()) {
      WComponentContext compContext = getComponentContextByName(childC.getName());
      if (compContext != null && !compContext.getComponent().getKey().equals("buttonGroup")) {
        children.add(compContext);
      }
    }
    
    return children;
  }
  
  public boolean hasValuableChildren(WComponentContext comp) {
    // For a holder of dependent containers, true only when some child container has children
    // itself; a holder whose two child containers are both empty gives false.
    if (comp instanceof WDependentContainersHolderContext) {
      for (WComponentContext child : getChildComponentContexts((WContainerContext) comp)) {
        if (getChildComponentContexts((WContainerContext) child).size() > 0) {
          return true;
        }
      }
    } else if (comp.getComponent().isContainer() && getChildComponentContexts((WContainerContext) comp).size() > 0) {
      return true;
    }
    
    return false;
  }
  
  public boolean canDeleteDependentComponent(WContainerContext container, WComponentContext child) {
    if (container instanceof WDependentContainersHolderContext) {
      WContainer contComp = (WContainer) container.getComponent();
      // Refuses when the child is the holder's only child, so a dependent-containers holder keeps
      // at least one container.
      if (contComp.getChildren().size() == 1 && contComp.getChildren().contains(child.getComponent())) {
        return false;
      }
    }
    
    return true;
  }
  
  @Override
  public JComponent getComponentRepresentation(WComponentContext cContext) {
    T renderer = getComponentRenderer(cContext);
    if (renderer != null) {
      // Null when the context has no renderer, as for headless components or an unknown context.
      return renderer.getProduction();
    }
    return null;
  }
  
  public JComponent getComponentRepresentation(WComponent component) {
    WComponentContext ctx = getComponentContextByName(component.getName());
    return getComponentRepresentation(ctx);
  }
  
  public JComponent getComponentRepresentation(String name) {
    WComponentContext ctx = getComponentContextByName(name);
    return getComponentRepresentation(ctx);
  }
  
  public synchronized void startRenderers() {
    // Copies the values so the renderers are not iterated on the synchronized map itself, whose
    // lock is not held during iteration.
    List<T> list = new LinkedList<T>(renderers.values());
    for (T r : list) {
      r.start();
    }
  }
  
  public synchronized void stopRenderers() {
    List<T> list = new LinkedList<T>(renderers.values());
    for (T r : list) {
      r.stop();
    }
  }
  
  public void setComponentContextRenderer(T renderer, WComponentContext ctx) {
    // A null renderer or context is ignored, so the map never gets null keys or values.
    if (renderer != null && ctx != null) {
      renderers.put(ctx, renderer);
    }
  }
  
  /**
   * Returns the context of the parent container of the given component.
   */
  @Override
  public WContainerContext<WComponentContext, WContainer> getParentContext(WComponentContext child) {
    if (child != null) {
      // Finds the parent component through the widget tree, then its context by name; null when
      // there is no parent or no context for it.
      WContainer cont = WidgetUtils.getComponentParent(child.getComponent(), getEngine().getWidget());
      if (cont != null) {
        return (WContainerContext<WComponentContext, WContainer>) getComponentContextByName(cont.getName());
      }
    }
    return null;
  }
  
  @Override
  public synchronized DefaultContextManager<WComponentContext> getComponentContextManager() {
    return componentContextManager;
  }
  
  public T removeComponentRenderer(WComponentContext ctx) {
    return renderers.remove(ctx);
  }
  
  /**
   * Post-order removal, the mirror of destroyWithChildren, so no descendant keeps a renderer after
   * its ancestor is removed.
   */
  private void removeRenderersWithChildren(WComponentContext ctx) {
    if (ctx instanceof WContainerContext) {
      for (WComponentContext child : getChildComponentContexts((WContainerContext) ctx)) {
        removeRenderersWithChildren(child);
      }
    }
    removeComponentRenderer(ctx);
  }
  
  /**
   * Stops only the context manager; contexts and renderers stay registered until emptyContents or
   * removeContext clears them.
   */
  public void stop() {
    if (componentContextManager != null) {
      componentContextManager.stop();
    }
    
  }
  
}
