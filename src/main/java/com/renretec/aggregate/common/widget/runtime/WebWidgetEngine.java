/*
 * An abstract variant of DefaultSwingWidgetEngine for web use. It swaps in a
 * WebWidgetBindingProvider and leaves the main container's layout untouched. It also records
 * whether the engine was stopped by an action. The no-argument stop() counts as stopped by action;
 * a caller that stops for another reason calls stop(false). The flag lives in an AtomicBoolean, so
 * other threads reading isStoppedByAction see the latest value.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.engine.WebWidgetBindingProvider;
import com.renretec.aggregate.common.widget.engine.WidgetBindingProvider;
import com.renretec.aggregate.extensions.script.ScriptCompiler;

import java.awt.Frame;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WebWidgetEngine extends DefaultSwingWidgetEngine
{
  /**
   * The flag starts false and is set only by stop(boolean), or by stop(), which passes true.
   */
  private final AtomicBoolean stoppedByAction = new AtomicBoolean(false);

  public WebWidgetEngine(String title, Frame parentFrame, ContextManager cm, Context defaultContext, CallerController caller, WidgetTemplate template,
                         DataTable input, Map<String, Object> environment, String uniqueScriptPrefix, RemoteConnector connector, 
                         ExecutorService executorService, ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler)
  {
    super(title, parentFrame, cm, defaultContext, caller, template, input, environment, uniqueScriptPrefix, connector, executorService,
        actionExecutor, scriptCompiler);
  }

  @Override
  protected WidgetBindingProvider createBindingProvider(CallerController caller, RemoteConnector connector, boolean editorMode, DefaultReferenceResolver resolver)
  {
    // The web provider receives this engine together with the editor mode, resolver, connector and
    // caller, in its own argument order.
    return new WebWidgetBindingProvider(this, editorMode, resolver, connector, caller);
  }

  public boolean isStoppedByAction() {
    return stoppedByAction.get();
  }

  @Override
  public void stop() {
    stop(true);
  }

  public void stop(boolean stoppedByAction) {
    // The reason is stored before super.stop() runs, so code that checks isStoppedByAction while
    // the engine is stopping already sees it. The value returned by getAndSet is not used.
    this.stoppedByAction.getAndSet(stoppedByAction);
    super.stop();
  }

  @Override
  protected void setMainContainerLayout()
  {
    // Do nothing on web engine. Don't set up any layout on the main container
  }

}
