package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.function.AbstractFunction;
import com.renretec.aggregate.common.expression.function.Functions;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.aggregate.common.widget.engine.CachingReferenceResolver;
import com.renretec.aggregate.common.widget.engine.WidgetBindingProcessor;
import com.renretec.aggregate.common.widget.engine.WidgetBindingProvider;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;

import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Rejects a template that setWidget cannot read, keeping the cause. Builds the evaluator, bindings
 * and per-component contexts; bindings do not run until start().
 */
@SuppressWarnings({"rawtypes"})
public abstract class AbstractSwingWidgetEngine<T extends AbstractSwingViewer> extends AbstractGUIEngine<T> {

  public static final String SCRIPT_FUNCTION = "script";

  private JFrame parentFrame;

  private final WidgetDataModel dataModel;

  private final T viewer;

  private final WidgetBindingProvider bindingProvider;

  private final WidgetBindingProcessor bindingProcessor;

  private final ContextManager contextManager;

  private final Context defaultContext;

  @Override
  public T getViewer() {
    return viewer;
  }

  /**
   * Default constructor for engine wrapper. This constructor sets up environment for further use of engine. However it doesn't start the engine and it is required to invoke start() explicitly
   * when it will be appropriate.
   * 
   * @param parentFrame
   *          parent frame of dialog which displays widget
   * @param cm
   *          context manager to use for resolving context paths
   * @param defaultContext
   *          default context for substitution of absent path prefixes
   * @param template
   *          template to build widget from
   * @param uniqueScriptPrefix
   *          prefix for scripts loaded from this template
   * @param deviceController
   *          device controller associated with widget
   * @param executorService
   *          executor service to submit asynchronous tasks to
   * @param editorMode
   *          true if widget is displayed in editor mode
   */
  public AbstractSwingWidgetEngine(JFrame parentFrame, ContextManager cm, Context defaultContext, WidgetTemplate template, String uniqueScriptPrefix,
                                   AggreGateDeviceController deviceController, ExecutorService executorService, boolean editorMode) {
    super(uniqueScriptPrefix, deviceController, executorService);

    // A template that setWidget cannot read becomes an IllegalArgumentException, so construction
    // never yields an engine without a widget.
    try {
      setWidget(template);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Failed to read widget: " + ex.getMessage(), ex);
    }

    dataModel = createDataModel();
    this.defaultContext = defaultContext;
    this.contextManager = cm;
    setParentFrame(parentFrame);

    viewer = createGEViewer();

    // Implements script(name, args...). For example, script("x", 1, 2) runs script "x" with params
    // [1, 2]. With no arguments it throws EvaluationException. A non-String first argument fails
    // the cast.
    AbstractFunction scriptFunction = new AbstractFunction(Functions.GROUP_OTHER, "", "Object") {

      @Override
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException {
        if (parameters.length == 0) {
          throw new EvaluationException("Insufficient parameter count");
        }

        String name = (String) parameters[0];
        Object[] params = new Object[parameters.length - 1];
        System.arraycopy(parameters, 1, params, 0, params.length);

        return executeScript(name, null, params);
      }
    };

    // The same resolver goes to both the evaluator and the binding provider, so they resolve paths
    // against one default context and manager.
    CachingReferenceResolver resolver = new CachingReferenceResolver(defaultContext);
    resolver.setContextManager(cm);

    Evaluator evaluator = new Evaluator(resolver);
    evaluator.registerFunction(SCRIPT_FUNCTION, scriptFunction);
    evaluator.setResolver("form", new FormReferenceResolver(viewer));

    bindingProvider = new WidgetBindingProvider(this, editorMode, resolver, getActionExecutor(), deviceController);
    bindingProcessor = new WidgetBindingProcessor(bindingProvider, evaluator, editorMode);

    if (getWidget() != null) {
      viewer.emptyContents(true);

      // Creating all the component contexts
      for (WComponent comp : getWidget().getFullComponentList()) {
        // Components with an empty name get no context.
        if (!comp.getName().equals("")) {
          viewer.createNewComponentContext(comp);
        }
      }

      // Hiding/unhiding all child variables
      viewer.editAllChildVariables();

    }

  }

  /**
   * Creates GEViewer to use by this engine implementation and returns it.
   */
  protected abstract T createGEViewer();

  @Override
  public ContextManager getContextManager() {
    return contextManager;
  }

  /**
   * Auxiliary method to schedule showing error when binding processor fails.
   */
  public void errorInBindingProcessor(final Binding binding, final int method, final String activator, final Exception error) {
    // Runs on the Swing event thread. With no root context, ignore stays true, so the error is
    // only logged. The bindingError event fires whether or not errors are ignored.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {

        // check if error should be ignored
        boolean ignore = true;
        WComponentContext rootContext = viewer.getRootContext();
        if (rootContext != null) {
          ignore = ((WRootPanel) rootContext.getComponent()).isIgnoreBindingErrors();

          DataTable dt = WRootPanelContext.createBindingErrorData(binding, method, activator, error);
          rootContext.fireEvent("bindingError", dt);
        }

        if (ignore || parentFrame == null) {
          Logger.getLogger("ag.bindings").error(Res.get().getString("wBindingError"), error);
        } else {
          showErrorToClient(Res.get().getString("wBindingError"), Res.get().getString("wBindingProcessorError") + ": " + error.getMessage(), error);
        }
      }
    });

  }

  public WidgetBindingProvider getBindingProvider() {
    return bindingProvider;
  }

  // Binding startup runs on the executor. Results are handled in done() on the event thread.
  public void start() {
    SwingWorker sw = new SwingWorker<Exception, Object>() {

      @Override
      public Exception doInBackground() {
        try {
          // The session is committed in the finally block even when the processor fails to start.
          // A failure is returned rather than thrown, so done() can report it.
          getBindingProvider().startBindingSession();

          try {
            bindingProcessor.start();

          } catch (Exception e) {
            return e;

          } finally {
            getBindingProvider().commitBindingSession();
          }

        } catch (Exception ex) {
          return ex;
        }

        return null;
      }

      @Override
      public void done() {
        try {
          // get() does not block here because done() runs after the background work finishes.
          Exception e = get();

          if (e != null) {
            onStartFailed(e);
            Logger.getLogger("ag.widgets").error("Error during widget engine startup", e);
            stop();

          } else {
            // Renderers start only after bindings started without error.
            getViewer().startRenderers();

            onStartSuccess();
          }
        } catch (Exception ex) {
          throw new IllegalStateException(ex);
        }
      }
    };

    getExecutorService().submit(sw);

  }

  /**
   * Called on successful widget engine startup. Must be run in GUI Thread.
   */
  protected void onStartSuccess() {
    resetMainComponent();
  }

  /**
   * Called on failed widget engine startup. Must be run in GUI Thread.
   */
  protected void onStartFailed(Exception ex) {
    errorMessage(Res.get().getString("wWidgetStartFailed"), ex);
    stop();
  }

  // Stops the bindings, empties the viewer and calls afterEngineStopped() on the event thread,
  // both when called on that thread and off it.
  @Override
  public void stop() {
    super.stop();

    // On the event thread, the teardown moves to the executor so the GUI does not block.
    // afterEngineStopped() then runs from done().
    if (SwingUtilities.isEventDispatchThread()) {
      SwingWorker sw = new SwingWorker() {

        @Override
        protected Object doInBackground() throws Exception {
          // Failures are logged, not rethrown, so doInBackground still returns null and done()
          // still calls afterEngineStopped().
          try {
            bindingProcessor.stop();
            getViewer().emptyContents(false);

            getViewer().stop();

          } catch (Exception ex) {
            Logger.getLogger("ag.widgets").warn(Res.get().getString("wFailedStopBindProc"), ex);
          }

          return null;
        }

        @Override
        public void done() {
          try {
            if (get() == null) {
              AbstractSwingWidgetEngine.this.afterEngineStopped();
            }
          } catch (Exception ex) {
            throw new IllegalStateException(ex);
          }
        }

      };

      getExecutorService().submit(sw);

    } else {
      bindingProcessor.stop();

      getViewer().stopRenderers();
      getViewer().emptyContents(false);

      try {
        // Blocks until afterEngineStopped() finishes on the event thread. viewer.stop() runs only
        // after that.
        SwingUtilities.invokeAndWait(new Runnable() {

          @Override
          public void run() {
            afterEngineStopped();
          }
        });
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }

      getViewer().stop();
    }
  }

  /**
   * Implementation of this method must perform any additional tasks needed for engine stopping. Guaranteed to be called in GUI thread.
   */
  protected abstract void afterEngineStopped();

  /**
   * Returns associated data model.
   */
  public WidgetDataModel getDataModel() {
    return dataModel;
  }

  public JFrame getParentFrame() {
    return parentFrame;
  }

  public Context getDefaultContext() {
    return defaultContext;
  }

  public WidgetBindingProcessor getBindingProcessor() {
    return bindingProcessor;
  }

  protected WidgetDataModel createDataModel() {
    return new WidgetDataModel();
  }

  public void setParentFrame(JFrame parentFrame) {
    this.parentFrame = parentFrame;
  }

  // Without a parent frame there is nothing to show a dialog over, so the message is logged as a
  // warning.
  private void errorMessage(String message, Exception ex) {
    if (parentFrame != null) {
      showErrorToClient(null, message, ex);
    } else {
      Logger.getLogger("ag.widgets").warn(message, ex);
    }
  }

}
