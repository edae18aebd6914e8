/*
 * Answers the guide command by telling the user it is unsupported and returning an empty response
 * with the command's request id, so the action does not stop.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;

/**
 * This client has no guide player: the user is told so, and the action goes on.
 */
public class ShowGuideExecutor extends AbstractCommandExecutor
{
  public ShowGuideExecutor()
  {
    super("showGuide");
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, GenericActionCommand cmd)
  {
    DefaultExecutors.showUnsupported(cmd);
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
