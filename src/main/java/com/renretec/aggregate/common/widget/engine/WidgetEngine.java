package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.awt.Frame;
import java.util.concurrent.ExecutorService;

/**
 * Engine that runs a widget template and exposes its viewer, bindings, connector and executors. T
 * is the viewer type.
 */
public interface WidgetEngine<T extends WidgetViewer>
{
  WidgetDataModel getDataModel();
  
  T getViewer();
  
  WidgetBindingProvider getBindingProvider();
  
  void start();
  
  void stop();

  void startupBindingsProcessed();
  
  /**
   * WidgetBindingProvider passes the binding method as level. Activator is the cause reference's
   * image, or null.
   */
  void errorInBindingProcessor(Binding binding, int level, String activator, Exception error);

  void resetMainComponent();
  
  RemoteConnector getConnector();
  
  ContextManager getServerContextManager();
  
  Context getDefaultServerContext();
  
  CallerController getCallerController();
  
  WidgetBindingProcessor getBindingProcessor();
  
  WidgetTemplate getWidget();
  
  void setWidget(WidgetTemplate widget);
  
  /**
   * Prefix of the class names of the compiled scripts of this engine's widget.
   */
  String getUniqueScriptPrefix();
  
  /**
   * The connector as a device controller, null if it is none.
   */
  AggreGateDeviceController getDeviceController();
  
  /**
   * The window the widget is shown in (owner of the dialogs it opens).
   */
  Frame getMainFrame();
  
  ExecutorService getExecutorService();
  
  /**
   * Called by the binding provider with a function reference's entity as scriptId, followed by the
   * cause and the written value.
   */
  Object executeScript(String scriptId, Reference cause, Object... variables);
  
  ReferredActionExecutor getActionExecutor();
  
}
