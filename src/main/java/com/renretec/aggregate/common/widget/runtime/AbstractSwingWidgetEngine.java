package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.expression.function.AbstractFunction;
import com.renretec.aggregate.common.expression.function.Functions;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.aggregate.common.widget.engine.WidgetBindingProcessor;
import com.renretec.aggregate.common.widget.engine.WidgetBindingProvider;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;
import com.renretec.aggregate.extensions.script.ScriptCompiler;

import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Engine of a widget shown with Swing. The constructor builds the evaluator, the bindings and a
 * context for every component; bindings and renderers run only after start().
 */
@SuppressWarnings({"rawtypes"})
public abstract class AbstractSwingWidgetEngine<T extends AbstractSwingViewer> extends AbstractWidgetEngine<T>
{
  public static final String SCRIPT_FUNCTION = "script";
  
  private Frame parentFrame;
  
  private final WidgetDataModel dataModel;
  
  private final T viewer;
  
  private final WidgetBindingProvider bindingProvider;
  
  private final WidgetBindingProcessor bindingProcessor;
  
  /**
   * @param title
   *          title of the widget, used in messages and by embedded widgets
   * @param parentFrame
   *          frame of the dialogs the engine shows, may be null
   * @param cm
   *          context manager to resolve context paths with
   * @param defaultServerContext
   *          context that paths without a context are resolved against
   * @param callerController
   *          caller on whose behalf the widget accesses the server
   * @param template
   *          widget to show
   * @param input
   *          input data of the widget, may be null
   * @param environment
   *          named values available to the widget, may be null
   * @param uniqueScriptPrefix
   *          prefix of the class names of the widget's scripts
   * @param connector
   *          connection to the server, may be null
   * @param executorService
   *          executor of the engine's background tasks
   * @param editorMode
   *          true if the widget is shown in the editor
   * @param actionExecutor
   *          executor of the actions bindings start
   * @param scriptCompiler
   *          compiler of the widget's scripts
   */
  public AbstractSwingWidgetEngine(String title, Frame parentFrame, ContextManager cm, Context defaultServerContext, CallerController callerController, WidgetTemplate template,
      DataTable input, Map<String, Object> environment, String uniqueScriptPrefix, RemoteConnector connector, ExecutorService executorService, boolean editorMode,
      ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler)
  {
    super(title, cm, defaultServerContext, callerController, template, input, environment, uniqueScriptPrefix, connector, executorService, editorMode, actionExecutor, scriptCompiler);
    
    this.parentFrame = parentFrame;
    
    dataModel = createDataModel();
    
    viewer = createGEViewer();
    
    AbstractFunction scriptFunction = new AbstractFunction(Functions.GROUP_OTHER, "", "Object")
    {
      @Override
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        if (parameters.length == 0)
        {
          throw new EvaluationException("Insufficient parameter count");
        }
        
        String name = (String) parameters[0];
        Object[] params = new Object[parameters.length - 1];
        System.arraycopy(parameters, 1, params, 0, params.length);
        
        return executeScript(name, null, params);
      }
    };
    
    // a caching resolver keeps a function's result until a binding session of its own empties it,
    // which the widget binding provider never does: every later call would get the first result
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setDefaultContext(defaultServerContext);
    resolver.setContextManager(cm);
    resolver.setCallerController(callerController);
    
    Evaluator evaluator = new Evaluator(resolver);
    evaluator.registerFunction(SCRIPT_FUNCTION, scriptFunction);
    evaluator.setResolver("form", new FormReferenceResolver(viewer));
    
    bindingProvider = createBindingProvider(callerController, connector, editorMode, resolver);
    bindingProcessor = new WidgetBindingProcessor(bindingProvider, evaluator, editorMode);
    
    if (getWidget() != null)
    {
      viewer.emptyContents(true);
      
      for (WComponent comp : getWidget().getFullComponentList())
      {
        // The root panel has the empty name, its context is created by the viewer.
        if (!comp.getName().equals(""))
        {
          viewer.createNewComponentContext(comp);
        }
      }
      
      viewer.editAllChildVariables();
    }
  }
  
  /**
   * Engine of a client that talks to the server through a device controller: the caller and the
   * connector are the controller's. The action executor and the script compiler are taken from
   * getActionExecutor() and getScriptCompiler(), which subclasses override.
   */
  public AbstractSwingWidgetEngine(Frame parentFrame, ContextManager cm, Context defaultContext, WidgetTemplate template, String uniqueScriptPrefix,
      AggreGateDeviceController deviceController, ExecutorService executorService, boolean editorMode)
  {
    this(null, parentFrame, cm, defaultContext, deviceController != null ? deviceController.getCallerController() : null, template, null, null, uniqueScriptPrefix,
        deviceController, executorService, editorMode, null, null);
  }
  
  /**
   * Creates the viewer of this engine.
   */
  protected abstract T createGEViewer();
  
  protected WidgetBindingProvider createBindingProvider(CallerController caller, RemoteConnector connector, boolean editorMode, DefaultReferenceResolver resolver)
  {
    return new WidgetBindingProvider(this, editorMode, resolver, connector, caller);
  }
  
  /**
   * Resolvers of the named schemas the widget's expressions use besides the server's, for editors
   * that evaluate expressions outside the engine.
   */
  protected Map<String, ReferenceResolver> createReferenceResolvers()
  {
    Map<String, ReferenceResolver> resolvers = new HashMap<String, ReferenceResolver>();
    resolvers.put("form", bindingProcessor.getEvaluator().getResolver("form"));
    return resolvers;
  }
  
  public T getViewer()
  {
    return viewer;
  }
  
  public WidgetBindingProvider getBindingProvider()
  {
    return bindingProvider;
  }
  
  public WidgetBindingProcessor getBindingProcessor()
  {
    return bindingProcessor;
  }
  
  public WidgetDataModel getDataModel()
  {
    return dataModel;
  }
  
  protected WidgetDataModel createDataModel()
  {
    return new WidgetDataModel();
  }
  
  public Frame getParentFrame()
  {
    return parentFrame;
  }
  
  public void setParentFrame(Frame parentFrame)
  {
    this.parentFrame = parentFrame;
  }
  
  /**
   * Frame of the widget's dialogs.
   */
  public Frame getMainFrame()
  {
    return parentFrame;
  }
  
  /**
   * Reports a failed binding: fires the "bindingError" event of the root panel and shows the error
   * unless the root panel ignores binding errors.
   */
  public void errorInBindingProcessor(final Binding binding, final int method, final String activator, final Exception error)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        boolean ignore = true;
        WComponentContext rootContext = viewer.getRootContext();
        if (rootContext != null)
        {
          ignore = ((WRootPanel) rootContext.getComponent()).isIgnoreBindingErrors();
          
          DataTable dt = WRootPanelContext.createBindingErrorData(binding, method, activator, error);
          rootContext.fireEvent(WRootPanelContext.E_BINDING_ERROR, dt);
        }
        
        if (ignore || parentFrame == null)
        {
          Log.BINDINGS.error(Res.get().getString("wBindingError"), error);
        }
        else
        {
          showErrorToClient(Res.get().getString("wBindingError"), Res.get().getString("wBindingProcessorError") + ": " + error.getMessage(), error);
        }
      }
    });
  }
  
  /**
   * Starts the bindings in the background; renderers start when the startup bindings were
   * processed without error.
   */
  public void start()
  {
    // The renders are made before the startup bindings change the components: a renderer applies
    // a change to the render it made
    new AggreGateSwingWorker()
    {
      @Override
      public void run()
      {
        getViewer().getMainTemlateComponent();
      }
    }.execute();
    
    SwingWorker<Exception, Object> sw = new SwingWorker<Exception, Object>()
    {
      @Override
      public Exception doInBackground()
      {
        try
        {
          getBindingProvider().startBindingSession();
          try
          {
            bindingProcessor.start();
          }
          catch (Exception e)
          {
            return e;
          }
          finally
          {
            getBindingProvider().commitBindingSession();
          }
        }
        catch (Exception ex)
        {
          return ex;
        }
        return null;
      }
      
      @Override
      public void done()
      {
        try
        {
          Exception e = get();
          
          if (e != null)
          {
            Log.WIDGETS.error("Error during widget engine startup", e);
            onStartFailed(e);
          }
          else
          {
            getViewer().startRenderers();
            onStartSuccess();
            // A subclass that leaves the widget out of its container on success still gets it shown
            JComponent main = getViewer().getMainTemlateComponent();
            if (main != null && main.getParent() == null)
            {
              resetMainComponent();
              main.revalidate();
            }
          }
        }
        catch (Exception ex)
        {
          throw new IllegalStateException(ex);
        }
      }
    };
    
    if (getExecutorService() != null)
    {
      getExecutorService().submit(sw);
    }
    else
    {
      sw.execute();
    }
  }
  
  /**
   * Called on successful startup, in the GUI thread.
   */
  protected void onStartSuccess()
  {
    resetMainComponent();
  }
  
  /**
   * Called on failed startup, in the GUI thread.
   */
  protected void onStartFailed(Exception ex)
  {
    if (parentFrame != null)
    {
      showErrorToClient(null, Res.get().getString("wWidgetStartFailed"), ex);
    }
    else
    {
      Log.WIDGETS.warn(Res.get().getString("wWidgetStartFailed"), ex);
    }
    stop();
  }
  
  /**
   * Stops the bindings and the renderers, empties the viewer and calls afterEngineStopped() in the
   * GUI thread.
   */
  @Override
  public void stop()
  {
    super.stop();
    
    if (SwingUtilities.isEventDispatchThread())
    {
      SwingWorker<Object, Object> sw = new SwingWorker<Object, Object>()
      {
        @Override
        protected Object doInBackground() throws Exception
        {
          try
          {
            bindingProcessor.stop();
            getViewer().stopRenderers();
            getViewer().emptyContents(false);
            getViewer().stop();
          }
          catch (Exception ex)
          {
            Log.WIDGETS.warn(Res.get().getString("wFailedStopBindProc"), ex);
          }
          return null;
        }
        
        @Override
        public void done()
        {
          afterEngineStopped();
        }
      };
      
      if (getExecutorService() != null)
      {
        getExecutorService().submit(sw);
      }
      else
      {
        sw.execute();
      }
    }
    else
    {
      bindingProcessor.stop();
      
      getViewer().stopRenderers();
      getViewer().emptyContents(false);
      
      try
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
            afterEngineStopped();
          }
        });
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
      
      getViewer().stop();
    }
  }
  
  /**
   * Additional tasks of stopping the engine; called in the GUI thread.
   */
  protected abstract void afterEngineStopped();
}
