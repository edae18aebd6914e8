/*
 * Binds a widget template to a viewer and compiles and runs the template's scripts. setWidget
 * moves two collection listeners from the previous template to the new one. One turns additions
 * and removals in the template's "buttonGroups" list into viewer component contexts, and the other
 * forwards "scripts" changes to the root component. executeScript compiles a named script on first
 * use, caches the class, and runs a fresh instance in an environment that carries this engine and
 * the cause reference. Subclasses supply the main frame, the script compiler and error display.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.extensions.script.ScriptCompiler;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.WScriptDefaultExecutionEnvironment;
import com.renretec.aggregate.common.widget.WidgetScript;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;

public abstract class AbstractGUIEngine<T extends WidgetViewer> implements WidgetEngine<T> {

  /**
   * The current template. It stays null until setWidget is called, and executeScript and stop read
   * it directly.
   */
  private WidgetTemplate widget;
  private final String uniqueScriptPrefix;
  private final AggreGateDeviceController deviceController;
  private final ExecutorService executorService;
  
  public AbstractGUIEngine(String uniqueScriptPrefix, AggreGateDeviceController deviceController, ExecutorService executorService) {
    this.uniqueScriptPrefix = uniqueScriptPrefix;
    this.deviceController = deviceController;
    this.executorService = executorService;
  }

  /**
   * Compiled script classes, keyed by the class name the template gives a script rather than by
   * the script's own name. Once a key is present, the script source is not read or compiled again.
   */
  private final Map<String, Class> compiledScripts = new LinkedHashMap<String, Class>();
  /**
   * Each added button group gets a new component context in the viewer. A removed group has its
   * context removed only when the viewer still holds a context under the group's name.
   */
  public CollectionListenerAdapter buttonGroupsCollectionListener = new CollectionListenerAdapter(new CollectionChangeListener() {
    @Override
    public void collectionElementAdded(CollectionElementAddedEvent event) {
      if (event.getPropertyName().equals("buttonGroups")) {
        WButtonGroup bg = (WButtonGroup) event.getAddedValue();
        getViewer().createNewComponentContext(bg);
      }

    }

    @Override
    public void collectionElementRemoved(CollectionElementRemovedEvent event) {
      if (event.getPropertyName().equals("buttonGroups")) {
        WButtonGroup bg = (WButtonGroup) event.getRemovedValue();
        if (getViewer().getComponentContextByName(bg.getName()) != null) {
          getViewer().removeContext(bg.getName());
        }
      }

    }

  });
  /**
   * Script additions and removals are fired again on the root component with the same property
   * name, value and index. When the viewer has no root context yet, the event is dropped.
   */
  public CollectionListenerAdapter scriptsCollectionListener = new CollectionListenerAdapter(new CollectionChangeListener() {
    @Override
    public void collectionElementAdded(CollectionElementAddedEvent event) {
      if (event.getPropertyName().equals("scripts")) {
        WComponentContext root = getViewer().getRootContext();
        if (root != null) {
          root.getComponent().fireCollectionElementAddedEvent(event.getPropertyName(), event.getAddedValue(), event.getAddedIndex());
        }
      }
    }

    @Override
    public void collectionElementRemoved(CollectionElementRemovedEvent event) {
      if (event.getPropertyName().equals("scripts")) {
        WComponentContext root = getViewer().getRootContext();
        if (root != null) {
          root.getComponent().fireCollectionElementRemovedEvent(event.getPropertyName(), event.getRemovedValue(), event.getRemovedIndex());
        }

      }
    }

  });

  @Override
  public WidgetTemplate getWidget() {
    return widget;
  }

  @Override
  public void setWidget(WidgetTemplate widget) {
    // Listeners leave the previous template first, so its later collection changes no longer reach
    // this engine's viewer.
    if (this.widget != null) {
      this.widget.removePropertyChangeListener(buttonGroupsCollectionListener);
      this.widget.removePropertyChangeListener(scriptsCollectionListener);
    }

    if (widget != null) {
      widget.setUniqueScriptPrefix(uniqueScriptPrefix);
      // Removing before adding keeps a listener from being registered twice when the same template
      // is set again.
      widget.removePropertyChangeListener(buttonGroupsCollectionListener);
      widget.removePropertyChangeListener(scriptsCollectionListener);
      widget.addPropertyChangeListener(buttonGroupsCollectionListener);
      widget.addPropertyChangeListener(scriptsCollectionListener);
    }

    this.widget = widget;
  }

  @Override
  public Object executeScript(String name, Reference cause, Object... parameters) {
    // The template maps the script name to a class name, and that class name is the cache key.
    String className = widget.getScriptClassName(name);
    if (!compiledScripts.containsKey(className)) {
      try {

        String code = getWidget().getScripts().get(name);

        if (code == null) {
          throw new IllegalArgumentException("Script '" + name + "' doesn't exist");
        }

        // Every placeholder occurrence is replaced, so the source refers to the same class name
        // that is passed to the compiler and used as the cache key.
        code = code.replace("%ScriptClassNamePattern%", className);

        ScriptCompiler sc = getScriptCompiler();
        if (sc == null) {
          throw new IllegalStateException("Script compiler not available");
        }

        Class compiledScript = sc.compile(className, code);

        compiledScripts.put(className, compiledScript);
      } catch (Exception ex) {
        throw new IllegalStateException("Failed to compile script '" + name + "': " + ex.getMessage(), ex);
      }
    }

    Class compiledScript = compiledScripts.get(className);

    WidgetScript script;
    try {
      // A new instance is created on every call, so script objects carry no state between
      // executions. The compiled class needs an accessible no-argument constructor.
      script = (WidgetScript) compiledScript.newInstance();
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to create script '" + name + "': " + ex.getMessage(), ex);
    }

    // The environment gives the script this engine and the reference that triggered the call. The
    // parameters are passed through unchanged, and the script's return value is returned as is.
    WScriptDefaultExecutionEnvironment env = new WScriptDefaultExecutionEnvironment(this, cause);
    return script.execute(env, parameters);
  }

  @Override
  public String getUniqueScriptPrefix() {
    return uniqueScriptPrefix;
  }

  @Override
  public AggreGateDeviceController getDeviceController() {
    return deviceController;
  }
  
  @Override
  public abstract JFrame getMainFrame();

  public abstract ScriptCompiler getScriptCompiler();

  @Override
  public ExecutorService getExecutorService() {
    return executorService;
  }

  @Override
  public void stop() {
    // Detaches both collection listeners from the current template, but the widget field itself
    // stays set.
    widget.removePropertyChangeListener(buttonGroupsCollectionListener);
    widget.removePropertyChangeListener(scriptsCollectionListener);

  }

  protected abstract void showErrorToClient(String caption, String message, Exception ex);
}
