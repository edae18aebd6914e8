/*
 * Runs the edit-widget command from the calling thread. It resolves the two contexts and the
 * template from the command's one record, then builds and starts a GUI builder on the Swing thread
 * through DefaultExecutors.invokeAndWait. It then blocks on a latch until the builder's window
 * closes. The builder subclass writes its result code into a one-element array, which the calling
 * thread reads after the latch opens to pick the answer. The builder is also kept in a volatile
 * field, so cancel, called from another thread, can stop it.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Edits the command's widget template in the GUI builder and waits until its window closes. The
 * answer says "saved" with the template when the builder finished with Done, else "closed".
 */
public class EditWidgetExecutor extends AbstractCommandExecutor
{
  /**
   * Volatile because cancel runs on another thread than execute; it is null until the first
   * builder is returned from invokeAndWait.
   */
  private volatile GUIBuilder builder;
  
  public EditWidgetExecutor()
  {
    super(ServerActionCommandProcessor.CMD_EDIT_WIDGET);
  }
  
  @Override
  public GenericActionResponse execute(final Operation originator, final GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    final Context defaultContext = DefaultExecutors.getContext(originator, rec.getString("defaultContext"));
    final Context widgetContext = DefaultExecutors.getContext(originator, rec.getString("widgetContext"));
    final String template = rec.getString("template");
    // An array so the anonymous builder can write the result; the latch's countDown and await make
    // a write made before the window closed visible to the waiting thread.
    final boolean[] done = new boolean[1];
    final CountDownLatch closed = new CountDownLatch(1);
    
    builder = DefaultExecutors.invokeAndWait(new Callable<GUIBuilder>()
    {
      @Override
      public GUIBuilder call()
      {
        // Scripts get a prefix unique to the widget context, or to the operation's own context
        // when the command names none.
        String prefix = WidgetUtils.uniqueScriptPrefixFor(widgetContext != null ? widgetContext : originator.getContext());
        GUIBuilder builder = new GUIBuilder(cmd.getTitle(), originator.getContext().getContextManager(), widgetContext, defaultContext, template, prefix,
            DefaultExecutors.getController(originator), ComponentHelper.getIoThreadPool())
        {
          @Override
          public void setResultCode(boolean result)
          {
            super.setResultCode(result);
            done[0] = result;
          }
        };
        // The listener is attached before start, so any close after start opens the latch.
        builder.getDockableHolder().addWindowListener(new WindowAdapter()
        {
          @Override
          public void windowClosed(WindowEvent e)
          {
            closed.countDown();
          }
        });
        builder.start();
        return builder;
      }
    });
    
    try
    {
      // Blocks until the window-closed event counts the latch down; an interrupt ends the command
      // with an unchecked exception and no answer.
      closed.await();
    }
    catch (InterruptedException ex)
    {
      throw new IllegalStateException(ex);
    }
    
    DataTable response = new SimpleDataTable(ServerActionCommandProcessor.RFT_EDIT_TEMPLATE);
    response.addRecord().addString(done[0] == GUIBuilder.DONE ? ActionUtils.RESPONSE_SAVED : ActionUtils.RESPONSE_CLOSED).addString(builder.getResultTemplate());
    return new GenericActionResponse(response, false, cmd.getRequestId());
  }
  
  @Override
  public void cancel()
  {
    if (builder != null)
    {
      builder.stop();
    }
  }
}
