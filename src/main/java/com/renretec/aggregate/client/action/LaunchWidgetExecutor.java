/*
 * Resolves the widget and default contexts from the command, picks the template from the command
 * or else from the widget context, and builds a SwingWidgetComponent inside
 * DefaultExecutors.invokeAndWait. The component is given a ClientReferredActionExecutor for
 * actions its widget refers to. It is shown in a frame named "widget" and only then started. The
 * answer returns at once, carries no data, and is not a batch answer; this executor has no cancel
 * override.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.guibuilder.SwingWidgetComponent;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.Dimension;
import java.util.concurrent.Callable;

/**
 * Runs the command's widget in a frame sized to it; without a template in the command, the widget
 * context's own template is run.
 */
public class LaunchWidgetExecutor extends AbstractCommandExecutor
{
  public LaunchWidgetExecutor()
  {
    super(LaunchWidget.CMD_LAUNCH_WIDGET);
  }
  
  @Override
  public GenericActionResponse execute(final Operation originator, GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    final Context widgetContext = DefaultExecutors.getContext(originator, rec.getString(LaunchWidget.CF_WIDGET_CONTEXT));
    final Context defaultContext = DefaultExecutors.getContext(originator, rec.getString(LaunchWidget.CF_DEFAULT_CONTEXT));
    String template = rec.getString(LaunchWidget.CF_TEMPLATE);
    try
    {
      // The widgetContext must be non-null on this path; the template is taken from the "template"
      // field of the first record of its "childInfo" variable.
      if (template == null)
      {
        template = widgetContext.getVariable("childInfo").rec().getString("template");
      }
    }
    catch (ContextException ex)
    {
      // A ContextException from reading the variable is rethrown unchecked, keeping its message
      // and cause.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
    
    final String widgetTemplate = template;
    SwingWidgetComponent widget = DefaultExecutors.invokeAndWait(new Callable<SwingWidgetComponent>()
    {
      @Override
      public SwingWidgetComponent call()
      {
        // The script prefix comes from the widget context, or from the originator's own context
        // when the widget context did not resolve.
        String prefix = WidgetUtils.uniqueScriptPrefixFor(widgetContext != null ? widgetContext : originator.getContext());
        return new SwingWidgetComponent(ComponentHelper.getMainFrame(), originator.getContext().getContextManager(), defaultContext, widgetTemplate, prefix,
            DefaultExecutors.getController(originator), new ClientReferredActionExecutor(), WidgetUtils.defaultScriptCompiler());
      }
    });
    
    // Measured from the root panel after construction; for example a 0 by 300 panel fails the test
    // below because both sides must be positive, and SIZE_GENERIC is used.
    Dimension size = new Dimension(widget.getEngine().getWidget().getRootPanel().getWidth(), widget.getEngine().getWidget().getRootPanel().getHeight());
    DefaultExecutors.showFrame("widget", cmd.getTitle(), widget, cmd, size.width > 0 && size.height > 0 ? size : InternalFrame.SIZE_GENERIC, null);
    // Started only after showFrame has been called with it.
    widget.start();
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
