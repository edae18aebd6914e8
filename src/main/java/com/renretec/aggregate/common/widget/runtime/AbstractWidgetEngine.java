/*
 * Holds a widget template together with the services its scripts and viewer need; everything is
 * fixed at construction except the widget itself. Two listeners registered on the widget keep the
 * viewer in step. An added or removed button group gets or loses its component context, and an
 * added or removed script empties the compiled-script cache and is passed on to the root
 * component. executeScript compiles a named script on first use, under a lock on the cache, then
 * makes a fresh instance for every call and runs it in an environment bound to this engine and the
 * cause. Subclasses supply getViewer and showErrorToClient.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.WScriptDefaultExecutionEnvironment;
import com.renretec.aggregate.common.widget.WidgetScript;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;
import com.renretec.aggregate.extensions.script.ScriptCompiler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Engine base: holds the widget and the environment it runs in (server contexts, caller,
 * connector, executor), passes changes of the widget's button groups and scripts on to the viewer,
 * and compiles each widget script once, caching the class by script class name.
 */
public abstract class AbstractWidgetEngine<T extends WidgetViewer> implements WidgetEngine<T>
{
  /**
   * The only field that changes after construction; setWidget moves the listeners to the new
   * widget and empties the script cache each time it is replaced.
   */
  private WidgetTemplate widget;
  
  private final String title;
  private final String uniqueScriptPrefix;
  private final ContextManager serverContextManager;
  private final Context defaultServerContext;
  private final CallerController callerController;
  private final DataTable input;
  private final Map<String, Object> environment;
  private final RemoteConnector connector;
  private final ExecutorService executorService;
  private final boolean editor;
  private final ReferredActionExecutor actionExecutor;
  private final ScriptCompiler scriptCompiler;
  
  /**
   * Compiled script classes keyed by script class name. executeScript holds its lock for lookup
   * and store, and the cache is emptied whenever the widget or its script list changes, so old
   * code is not run.
   */
  private final Map<String, Class> compiledScripts = new LinkedHashMap<String, Class>();
  
  private final CollectionListenerAdapter buttonGroupsCollectionListener = new CollectionListenerAdapter(new CollectionChangeListener()
  {
    public void collectionElementAdded(CollectionElementAddedEvent event)
    {
      // Nothing is done while there is no viewer. Events of other collections also reach this
      // listener and are dropped by the property-name check.
      if ("buttonGroups".equals(event.getPropertyName()) && getViewer() != null)
      {
        getViewer().createNewComponentContext((WButtonGroup) event.getAddedValue());
      }
    }
    
    public void collectionElementRemoved(CollectionElementRemovedEvent event)
    {
      if ("buttonGroups".equals(event.getPropertyName()) && getViewer() != null)
      {
        WButtonGroup bg = (WButtonGroup) event.getRemovedValue();
        // The context is looked up first, so a group that never got one (for example, one added
        // while there was no viewer) is skipped rather than removed.
        if (getViewer().getComponentContextByName(bg.getName()) != null)
        {
          getViewer().removeContext(bg.getName());
        }
      }
    }
  });
  
  private final CollectionListenerAdapter scriptsCollectionListener = new CollectionListenerAdapter(new CollectionChangeListener()
  {
    public void collectionElementAdded(CollectionElementAddedEvent event)
    {
      if ("scripts".equals(event.getPropertyName()))
      {
        // Any change to the script list drops every compiled class, not only the added one, so
        // each script is compiled again on its next run.
        compiledScripts.clear();
        WComponentContext root = getViewer() != null ? getViewer().getRootContext() : null;
        if (root != null)
        {
          // The event is passed on to the root component with the same property name, value and
          // index, so listeners of the root context see script changes too. With no viewer or root
          // it goes nowhere.
          root.getComponent().fireCollectionElementAddedEvent(event.getPropertyName(), event.getAddedValue(), event.getAddedIndex());
        }
      }
    }
    
    public void collectionElementRemoved(CollectionElementRemovedEvent event)
    {
      if ("scripts".equals(event.getPropertyName()))
      {
        compiledScripts.clear();
        WComponentContext root = getViewer() != null ? getViewer().getRootContext() : null;
        if (root != null)
        {
          root.getComponent().fireCollectionElementRemovedEvent(event.getPropertyName(), event.getRemovedValue(), event.getRemovedIndex());
        }
      }
    }
  });
  
  public AbstractWidgetEngine(String title, ContextManager serverContextManager, Context defaultServerContext, CallerController callerController, WidgetTemplate widget, DataTable input,
      Map<String, Object> environment, String uniqueScriptPrefix, RemoteConnector connector, ExecutorService executorService, boolean editor, ReferredActionExecutor actionExecutor,
      ScriptCompiler scriptCompiler)
  {
    this.title = title;
    this.serverContextManager = serverContextManager;
    this.defaultServerContext = defaultServerContext;
    this.callerController = callerController;
    this.input = input;
    this.environment = environment;
    // A null prefix becomes the empty prefix, so neither getUniqueScriptPrefix nor the widget ever
    // receives null.
    this.uniqueScriptPrefix = uniqueScriptPrefix != null ? uniqueScriptPrefix : "";
    this.connector = connector;
    this.executorService = executorService;
    this.editor = editor;
    this.actionExecutor = actionExecutor;
    this.scriptCompiler = scriptCompiler;
    // Must come after uniqueScriptPrefix is set, because setWidget passes the prefix to the widget
    // along with registering the listeners.
    setWidget(widget);
  }
  
  public WidgetTemplate getWidget()
  {
    return widget;
  }
  
  /**
   * Replaces the widget; the engine follows the changes of its button groups and scripts.
   */
  public void setWidget(WidgetTemplate widget)
  {
    // The listeners leave the old widget first, so it no longer feeds the viewer or clears this
    // engine's cache.
    if (this.widget != null)
    {
      this.widget.removePropertyChangeListener(buttonGroupsCollectionListener);
      this.widget.removePropertyChangeListener(scriptsCollectionListener);
    }
    
    if (widget != null)
    {
      widget.setUniqueScriptPrefix(uniqueScriptPrefix);
      // Removing before adding keeps exactly one registration of each listener when the same
      // widget is set again.
      widget.removePropertyChangeListener(buttonGroupsCollectionListener);
      widget.removePropertyChangeListener(scriptsCollectionListener);
      widget.addPropertyChangeListener(buttonGroupsCollectionListener);
      widget.addPropertyChangeListener(scriptsCollectionListener);
    }
    
    this.widget = widget;
    // Cached classes came from the previous widget's scripts, so they are dropped even when the
    // same widget is set again.
    compiledScripts.clear();
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public String getUniqueScriptPrefix()
  {
    return uniqueScriptPrefix;
  }
  
  public ContextManager getServerContextManager()
  {
    return serverContextManager;
  }
  
  public Context getDefaultServerContext()
  {
    return defaultServerContext;
  }
  
  public CallerController getCallerController()
  {
    return callerController;
  }
  
  /**
   * The input data the widget was started with, or null.
   */
  public DataTable getInput()
  {
    return input;
  }
  
  /**
   * Named values of the environment the widget was started in, or null.
   */
  public Map<String, Object> getEnvironment()
  {
    return environment;
  }
  
  public AggreGateDeviceController getDeviceController()
  {
    // The connector doubles as device controller only when it implements
    // AggreGateDeviceController. Otherwise, and for a null connector, the result is null.
    return connector instanceof AggreGateDeviceController ? (AggreGateDeviceController) connector : null;
  }
  
  public RemoteConnector getConnector()
  {
    return connector;
  }
  
  public ExecutorService getExecutorService()
  {
    return executorService;
  }
  
  /**
   * True when the widget is shown in the editor rather than run for a user.
   */
  public boolean isEditor()
  {
    return editor;
  }
  
  public ReferredActionExecutor getActionExecutor()
  {
    return actionExecutor;
  }
  
  public ScriptCompiler getScriptCompiler()
  {
    return scriptCompiler;
  }
  
  /**
   * True for the engine of a widget shown inside another widget.
   */
  public boolean isEmbedded()
  {
    return false;
  }
  
  /**
   * Does nothing here; subclasses override it to react.
   */
  public void startupBindingsProcessed()
  {
  }
  
  /**
   * Runs a script of the widget. Every failure while finding or compiling it reaches the caller as
   * IllegalStateException.
   */
  public Object executeScript(String name, Reference cause, Object... parameters)
  {
    if (widget == null)
    {
      throw new IllegalStateException("No widget to run script '" + name + "' of");
    }
    
    // The class name is both the cache key and the text put in place of the placeholder in the
    // code, so the compiled class and its key agree.
    String className = widget.getScriptClassName(name);
    Class compiledScript;
    
    // Lookup, compile and store happen under one lock. Two threads running the same uncompiled
    // script therefore compile it once, and the second finds the class stored by the first.
    synchronized (compiledScripts)
    {
      compiledScript = compiledScripts.get(className);
      
      if (compiledScript == null)
      {
        try
        {
          String code = widget.getScripts().get(name);
          
          if (code == null)
          {
            // Thrown inside the try, so it reaches the caller wrapped like any compile failure.
            // For example, a missing script x arrives as "Failed to compile script 'x': Script 'x'
            // doesn't exist".
            throw new IllegalArgumentException("Script '" + name + "' doesn't exist");
          }
          
          // Every occurrence of the placeholder is replaced with the class name, so the source
          // declares exactly the class the compiler is asked for.
          code = code.replace("%ScriptClassNamePattern%", className);
          
          ScriptCompiler compiler = getScriptCompiler();
          
          if (compiler == null)
          {
            throw new IllegalStateException("Script compiler not available");
          }
          
          compiledScript = compiler.compile(className, code);
          // Only successful compilations are cached; a failure stores nothing, so the next call
          // tries to compile again.
          compiledScripts.put(className, compiledScript);
        }
        catch (Exception ex)
        {
          throw new IllegalStateException("Failed to compile script '" + name + "': " + ex.getMessage(), ex);
        }
      }
    }
    
    WidgetScript script;
    try
    {
      // A new instance is made for every call, outside the lock, so no instance state carries over
      // between runs. The class needs an accessible no-argument constructor, and a class that is
      // not a WidgetScript fails here and is reported the same way.
      script = (WidgetScript) compiledScript.newInstance();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException("Failed to create script '" + name + "': " + ex.getMessage(), ex);
    }
    
    // The environment gives the script this engine and the reference that caused the run.
    // Exceptions thrown by the script itself are not wrapped and reach the caller as thrown.
    WScriptDefaultExecutionEnvironment env = new WScriptDefaultExecutionEnvironment(this, cause);
    return script.execute(env, parameters);
  }
  
  /**
   * Detaches the engine from its widget.
   */
  public void stop()
  {
    // Only the listeners are removed; the widget reference and the compiled classes are kept.
    if (widget != null)
    {
      widget.removePropertyChangeListener(buttonGroupsCollectionListener);
      widget.removePropertyChangeListener(scriptsCollectionListener);
    }
  }
  
  /**
   * Implemented by each engine to report an error, with a caption, a message and the exception, to
   * its client; nothing in this class calls it.
   */
  protected abstract void showErrorToClient(String caption, String message, Exception ex);
}
