/*
 * Shows a modal JOptionPane built from the command's message, option type and message type on the
 * event thread and waits for the answer, which goes back as the response's data. cancel may come
 * from another thread while the dialog is open; it disposes the dialog so the waiting call returns
 * with CLOSED_OPTION.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.Confirm;
import com.renretec.aggregate.common.datatable.DataRecord;

import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Asks the command's question and answers with the option chosen; CLOSED_OPTION when the dialog was
 * closed or the action cancelled.
 */
public class ConfirmExecutor extends AbstractCommandExecutor
{
  /**
   * Volatile because it is set on the event thread and read by cancel on another thread.
   */
  private volatile JDialog dialog;
  
  public ConfirmExecutor()
  {
    super(Confirm.CMD_CONFIRM);
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, final GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    final String message = rec.getString(Confirm.CF_MESSAGE);
    final int optionType = rec.getInt(Confirm.CF_OPTION_TYPE);
    final int messageType = rec.getInt(Confirm.CF_MESSAGE_TYPE);
    
    int option = DefaultExecutors.invokeAndWait(new Callable<Integer>()
    {
      @Override
      public Integer call()
      {
        JOptionPane pane = new JOptionPane(message, messageType, optionType);
        dialog = pane.createDialog(DefaultExecutors.getOwner(), cmd.getTitle());
        // Blocks until the modal dialog is answered, closed or disposed by cancel.
        dialog.setVisible(true);
        dialog.dispose();
        // The value is an Integer only when a button was pressed; closing the dialog or cancel
        // leaves a non-Integer value, which gives CLOSED_OPTION.
        return pane.getValue() instanceof Integer ? (Integer) pane.getValue() : JOptionPane.CLOSED_OPTION;
      }
    });
    
    return new GenericActionResponse(Confirm.createResponse(option), false, cmd.getRequestId());
  }
  
  @Override
  public void cancel()
  {
    DefaultExecutors.dispose(dialog);
  }
}
