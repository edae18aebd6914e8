/*
 * Works out the dialog type on the calling thread, then shows the message later on the Swing
 * thread and answers at once with an empty response.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.event.EventLevel;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows the command's message, as a warning or error for those event levels, without waiting for the
 * user.
 */
public class ShowMessageExecutor extends AbstractCommandExecutor
{
  public ShowMessageExecutor()
  {
    super("showMessage");
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, final GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    final String message = rec.getString("message");
    // A record without the level field, or with a null level, gives null here and so an
    // information dialog.
    Integer level = rec.hasField("level") ? rec.getInt("level") : null;
    // Below WARNING or no level gives information, exactly WARNING gives a warning, and anything
    // above it gives an error, so a level one above WARNING already shows as an error.
    final int messageType = level == null || level < EventLevel.WARNING ? JOptionPane.INFORMATION_MESSAGE : level == EventLevel.WARNING ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE;
    
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        JOptionPane.showMessageDialog(DefaultExecutors.getOwner(), message, cmd.getTitle(), messageType);
      }
    });
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
