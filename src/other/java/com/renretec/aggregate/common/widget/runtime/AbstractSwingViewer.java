/*
 * Keeps the live component contexts of a widget and the Swing renderers that draw them. Contexts
 * are held by component name, with the root under the empty name. Each non-root context is also
 * added as a child of the root of a context manager, which is rebuilt whenever a new root is
 * created. The manager and root exist only after emptyContents(true) has run, so that call has to
 * come before other components are registered. A shared name listener re-keys the name map on
 * renames and posts renderer updates to the Swing event thread, and a root listener resets the
 * engine's main component on size changes.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.widget.WButtonGroup;
import com.renretec.aggregate.common.widget.WComponent;
import com.renretec.aggregate.common.widget.WContainer;
import com.renretec.aggregate.common.widget.WRootPanel;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class AbstractSwingViewer<T extends WidgetComponentRenderer> implements WidgetViewer<JComponent, T> {

  protected AbstractGUIEngine engine;
  /**
   * Renderers keyed by context object. Headless components never get an entry, so lookups for them
   * return null.
   */
  protected Map<WComponentContext, T> renderers = new LinkedHashMap<WComponentContext, T>();
  private DefaultContextManager<WComponentContext> componentContextManager;
  /**
   * Contexts by component name, with the root stored under "". nameListener moves an entry when
   * its component's name changes.
   */
  private Map<String, WComponentContext> compContexts = new LinkedHashMap<String, WComponentContext>();

  public AbstractSwingViewer(AbstractGUIEngine engine) {
    this.engine = engine;
  }

  public Collection<WComponentContext> getComponentContexts() {
    return compContexts.values();
  }

  @Override
  public JComponent getMainTemlateComponent() {
    return getComponentRepresentation(getRootContext());
  }

  @Override
  public WComponentContext getRootContext() {
    return getComponentContextByName("");
  }

  @Override
  public WComponentContext getComponentContextByName(String name) {
    return compContexts.get(name);
  }

  /**
   * Shared by creation and rename. The context is put into the name map and its listeners are
   * refreshed only after the manager and renderer steps succeed. A failure is logged and rethrown
   * as IllegalStateException, and the name map is left unchanged.
   */
  private WComponentContext registerComponentContext(WComponentContext compContext, String name, boolean createRenderer) {
    try {
      if (compContext == null) {
        throw new IllegalStateException("Unable to create component: " + name);
      }
      // The root is never added as a child, and a name that is already present is not
      // added twice.
      if (!(compContext.getComponent() instanceof WRootPanel) && !"".equals(compContext.getName()) && componentContextManager.getRoot().getChild(compContext.getName()) == null) {
        componentContextManager.getRoot().addChild(compContext);
      }

      if (createRenderer && !compContext.getComponent().isHeadless()) {
        createNewComponentContextRenderer(compContext);
      }


    } catch (Exception ex) {
      Logger.getLogger("ag.widgets").warn(ex.getMessage(), ex);
      throw new IllegalStateException("Failed to create component: " + (compContext != null ? compContext.getName() : name) + ": " + ex.getMessage(), ex);
    }
    compContexts.put(name, compContext);
    // Removing first keeps the component from holding the same listener twice when a context is
    // registered again, as happens on rename.
    removeListeners(compContext);
    addNecessaryListeners(compContext);
    return compContext;
  }

  @Override
  public WComponentContext createNewComponentContext(WComponent comp) {
    // Any renderer already registered under this name is stopped before the new context and its
    // renderer replace it.
    T rend = getComponentRenderer(comp.getName());
    if (rend != null) {
      rend.stop();
    }

    WComponentContext compContext = WidgetComponentFactory.createWComponentContext(comp, getEngine().getWidget());
    return registerComponentContext(compContext, comp.getName(), true);
  }

  /**
   * Lets each container context apply its accepted child variables to every one of its registered
   * children.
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
    if (compContext.getComponent().getKey().equals("root")) {
      compContext.getComponent().addPropertyChangeListener(rootListener);
    }
  }

  /**
   * Listeners come off every context before the tree is destroyed from the root, then renderers
   * are stopped and both maps are replaced with new empty ones. With createRoot true, a fresh root
   * context and context manager are built from the template's root panel.
   */
  public synchronized void emptyContents(boolean createRoot) {
    if (compContexts.size() > 0) {
      for (WComponentContext ctx : compContexts.values()) {
        removeListeners(ctx);
      }
      destroyWithChildren(getRootContext());
    }
    stopRenderers();
    compContexts = new LinkedHashMap<String, WComponentContext>();
    renderers = new LinkedHashMap<WComponentContext, T>();
    if (createRoot) {
      createNewRoot();
    }
  }

  /**
   * Destroys depth first, children before their container, passing false to each destroy call.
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
    // Order matters here: the context leaves the manager tree, is stopped, loses its listeners,
    // and has its own and its children's renderers removed before the subtree is destroyed. The
    // children are found through the name map, so the entry is dropped last. resID must name a
    // registered context.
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
    // Renaming to the same id does nothing.
    if (!oldID.equals(newID)) {
      WComponentContext context = getComponentContextByName(oldID);
      if (context == null) { //Means this is buttonGroup
        WButtonGroup bg = WidgetComponentUtils.getButtonGroupByID(getEngine().getWidget(), oldID);
        if (bg == null) {
          throw new IllegalArgumentException("Unknown component id: '" + oldID + "'");
        }

        // Only the group's setName is called; no viewer context is touched.
        bg.setName(newID);

      } else {
        // The renderer is taken out before setName, so the name listener fired by the rename finds
        // no renderer to notify. That listener also moves the map entry to newID, and registration
        // then re-adds the context under newID without building a new renderer.
        T rend = removeComponentRenderer(context);

        componentContextManager.getRoot().removeChild(oldID);

        context.getComponent().setName(newID);

        registerComponentContext(context, newID, false);

        // The same renderer is reattached; if there was none, as for a headless component,
        // setComponentContextRenderer ignores the null.
        setComponentContextRenderer(rend, context);

      }

    }
  }

  private synchronized T createNewComponentContextRenderer(WComponentContext compContext) {
    T renderer = createComponentContextRenderer(compContext);

    setComponentContextRenderer(renderer, compContext);

    return renderer;
  }

  @Override
  public synchronized T getComponentRenderer(WComponentContext context) {
    return renderers.get(context);
  }

  public synchronized T getComponentRenderer(WComponent component) {
    // An unknown name resolves to a null context. Since setComponentContextRenderer never stores a
    // null key, the result is then null.
    return renderers.get(getComponentContextByName(component.getName()));
  }
  
  @Override
  public synchronized T getComponentRenderer(String cont) {
    return renderers.get(getComponentContextByName(cont));
  }

  protected abstract T createComponentContextRenderer(WComponentContext compContext);

  public AbstractGUIEngine getEngine() {
    return engine;
  }

  /**
   * Tears down any existing tree, then builds the root context. Registration skips the manager for
   * a WRootPanel, which matters because the manager is still null on the first call. The old
   * manager is stopped and replaced by one rooted at the new context. The name map is reset to
   * hold only the root under "", whatever the root panel's own name.
   */
  private void createNewRoot() {
    WRootPanel root = engine.getWidget().getRootPanel();
    if (compContexts.size() > 0) {
      for (WComponentContext ctx : compContexts.values()) {
        removeListeners(ctx);
      }
      destroyWithChildren(getRootContext());
    }
    WComponentContext rc = createNewComponentContext(root);
    if (componentContextManager != null) {
      componentContextManager.stop();
    }
    componentContextManager = createContextManager(rc);
    compContexts.clear();
    compContexts.put("", rc);
  }

  protected DefaultContextManager<WComponentContext> createContextManager(WComponentContext rc) {
    // Whenever the manager registers a context event listener on a component context, that
    // context's property listeners are removed and added back, so repeated registrations do not
    // stack them.
    return new DefaultContextManager<WComponentContext>(rc, true) {
      @Override
      protected void addListenerToContext(Context con, String event, ContextEventListener listener, boolean mask) {
        super.addListenerToContext(con, event, listener, mask);
        if (con instanceof WComponentContext) {
          removeListeners((WComponentContext) con);
          addNecessaryListeners((WComponentContext) con);
        }

      }
    };
  }

  /**
   * Mirrors addNecessaryListeners: every component carries nameListener, and only the component
   * keyed "root" also carries rootListener.
   */
  protected void removeListeners(WComponentContext ctx) {
    ctx.getComponent().removePropertyChangeListener(nameListener);
    if (ctx.getComponent().getKey().equals("root")) {
      ctx.getComponent().removePropertyChangeListener(rootListener);
    }
  }

  private final PropertyChangeListener nameListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      // A name change moves the map entry from the old name to the new one before the lookup
      // below, so the context is found under its new name. For example, renaming "button1" to "ok"
      // leaves the context under "ok".
      if (evt.getPropertyName().equals("name")) {
        String oldName = (String) evt.getOldValue();
        String newName = (String) evt.getNewValue();
        WComponentContext ctx = compContexts.remove(oldName);
        compContexts.put(newName, ctx);
      }
      WComponentContext compContext = getComponentContextByName(((WComponent) evt.getSource()).getName());
      // The context decides from the event and its registered children whether its renderer must
      // be told; non-containers pass null.
      List<WComponentContext> childContexts = compContext instanceof WContainerContext ? getChildComponentContexts((WContainerContext) compContext) : null;
      if (compContext != null && compContext.shouldInformRendererAboutChange(evt, childContexts)) {

        final T renderer = getComponentRenderer(compContext);
        if (renderer != null) {
          // The renderer update runs later on the Swing event thread. Exceptions there are logged
          // and not passed to the caller.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              try {
                renderer.componentPropertyChanged(evt.getPropertyName());
              } catch (Exception ex) {
                Logger.getLogger("ag.widgets").error("Error changing property '" + evt.getPropertyName() + "' of component '" + ((WComponent) evt.getSource()).getName() + "'", ex);
              }
            }
          });
        }
      }

    }
  };

  @Override
  public List<WComponentContext> getChildComponentContexts(WContainerContext container) {
    List<WComponentContext> children = new LinkedList<WComponentContext>();
    for (WComponent childC : ((WContainer) container.getComponent()).getChildren()) {
      WComponentContext compContext = getComponentContextByName(childC.getName());
      if (compContext != null && !compContext.getComponent().getKey().equals("buttonGroup")) {
        children.add(compContext);
      }
    }
    return children;
  }

  /**
   * For a dependent-containers holder, returns true when at least one child has registered
   * children of its own, e.g. a holder whose page contains a label; an empty page does not count.
   * For other components, returns true only for a container with at least one registered child.
   */
  public boolean hasValuableChildren(WComponentContext comp) {
    if (comp instanceof WDependentContainersHolderContext) {
      for (WComponentContext child : getChildComponentContexts((WContainerContext) comp)) {
        if (getChildComponentContexts((WContainerContext) child).size() > 0) {
          return true;
        }
      }
      return false;
    } else {
      if (comp.getComponent().isContainer() && getChildComponentContexts((WContainerContext) comp).size() > 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * A dependent-containers holder must keep at least one child. When its single child is this
   * component the answer is false; with two children, or for any other container, it is true.
   */
  public boolean canDeleteDependentComponent(WContainerContext container, WComponentContext child) {
    if (container instanceof WDependentContainersHolderContext) {
      WContainer contComp = (WContainer) container.getComponent();
      if (contComp.getChildren().size() == 1 && contComp.getChildren().contains(child.getComponent())) {
        return false;
      }
    }
    return true;
  }

  private final PropertyChangeListener rootListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only width or height changes on the root make the engine reset its main component.
      if (evt.getPropertyName().equals("width") || evt.getPropertyName().equals("height")) {
        getEngine().resetMainComponent();
      }
    }

  };

  @Override
  public JComponent getComponentRepresentation(WComponentContext cContext) {
    T renderer = getComponentRenderer(cContext);
    if (renderer != null) {
      return (JComponent) renderer.getProduction();
    } else {
      return null;
    }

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
    // Iterates over a copy of the renderer values, so the map can change during start or stop
    // without disturbing the loop.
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

  public synchronized void setComponentContextRenderer(T renderer, WComponentContext ctx) {
    // Null renderers or contexts are ignored, so callers can pass a missing renderer through.
    if (renderer != null && ctx != null) {
      this.renderers.put(ctx, renderer);
    }
  }

  @Override
  public WContainerContext<WContainer> getParentContext(WComponentContext child) {
    // The parent is found in the template's component tree and then mapped to its context by name.
    // The result is null when the component has no parent container.
    WContainer cont = WidgetComponentUtils.getComponentParent(child.getComponent(), getEngine().getWidget());
    if (cont != null) {
      return (WContainerContext) getComponentContextByName(cont.getName());
    } else {
      return null;
    }
  }

  public synchronized DefaultContextManager<WComponentContext> getComponentContextManager() {
    return componentContextManager;
  }

  public synchronized T removeComponentRenderer(WComponentContext ctx) {
    return renderers.remove(ctx);
  }

  /**
   * Removes renderers for the whole subtree, children first, without stopping them.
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
   * Stops only the context manager; renderers and contexts are left as they are.
   */
  public void stop() {
    if (componentContextManager != null) {
      componentContextManager.stop();
    }
  }

}
