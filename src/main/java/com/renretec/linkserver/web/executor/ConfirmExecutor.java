/*
 * Shows a confirmation dialog for the session and blocks the calling thread until the dialog
 * closes, then returns the chosen option as a one-row table. A latch released by the dialog's
 * close listener connects the page side to the waiting execute call. The dialog controller is kept
 * in a field so its option can be read after the wait.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.Confirm;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.ConfirmController;
import com.renretec.web.model.Renderable;

import java.util.concurrent.CountDownLatch;

public class ConfirmExecutor extends WebExecutor
{
  private ConfirmController confirmComponent;
  
  public ConfirmExecutor()
  {
    super("confirm");
  }

  @Override
  public ActionResponse execute(ActionCommand actionCommand)
  {
    GenericActionCommand cmd = (GenericActionCommand) actionCommand;
    final String title = cmd.getTitle();
    DataRecord rec = cmd.getParameters().rec();
    final String message = rec.getString("message");
    final int optionType = rec.getInt("optionType");
    final int messageType = rec.getInt("messageType");

    // The latch has a count of one, so a single close of the dialog releases the waiting execute
    // call.
    final CountDownLatch l = new CountDownLatch(1);

    Renderable.RenderableClosedListener listener = new Renderable.RenderableClosedListener()
    {
      @Override
      public void renderableClosed()
      {
        l.countDown();
      }
    };
   
    getSessionContext().lockAndExecute(new Runnable()
    {
      @Override
      public void run()
      {
        confirmComponent = Utilities.confirm(getSessionContext(), message, title, optionType, messageType, listener, false);
      }
    });
    
    // Rendering happens before the wait, and the thread then blocks until the listener counts
    // down.
    getSessionContext().render();
    
    try
    {
      l.await();
    }
    catch (InterruptedException ex)
    {
      // An interrupt ends the wait with an unchecked exception, and no option is read.
      throw new IllegalStateException(ex);
    }
    
    DataTable respTable = createResponseData(confirmComponent.getOption());
    
    return new GenericActionResponse(respTable, false, cmd.getRequestId());
  }

  @Override
  public void cancel()
  {
  }
  
  /**
   * Builds a single record in the RFT_CONFIRM format. The record takes the table's format before
   * the option is appended as its int value.
   */
  public static DataTable createResponseData(int option)
  {
    DataTable respTable = new DataTable(Confirm.RFT_CONFIRM);
    DataRecord dr = respTable.addRecord();
    dr.cloneFormatFromTable();
    dr.addInt(option);

    return respTable;
  }
}
