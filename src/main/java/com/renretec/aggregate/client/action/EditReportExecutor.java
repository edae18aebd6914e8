/*
 * Answers the report editing step without editing anything: an unsupported-command warning is
 * queued for the user on the event thread, and the response, with no data and the command's
 * request id, returns at once.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;

/**
 * This client has no report template editor: the user is told so, and the action gets no answer.
 */
public class EditReportExecutor extends AbstractCommandExecutor
{
  public EditReportExecutor()
  {
    super("editReport");
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, GenericActionCommand cmd)
  {
    DefaultExecutors.showUnsupported(cmd);
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
