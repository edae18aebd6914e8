/*
 * Wraps the command's message and its "ex" details in an AggreGateException and hands it to
 * ClientUtils.showError at INFO level with the command's title. It then answers at once with no
 * data and no batch flag.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.DataRecord;

import org.apache.log4j.Level;

/**
 * Shows the command's error message with its details (the server's stack trace) without waiting for
 * the user.
 */
public class ShowErrorExecutor extends AbstractCommandExecutor
{
  public ShowErrorExecutor()
  {
    super("showError");
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    String message = rec.getString("message");
    // Parameters are read by the literal field names "message" and "ex"; the exception is built
    // only to carry them to the error display and is never thrown.
    ClientUtils.showError(DefaultExecutors.getOwner(), Level.INFO, cmd.getTitle(), null, new AggreGateException(message, rec.getString("ex")));
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
