/*
 * Turns a group's current membership into explicit entries. It calls the group's "add" function
 * for each child the group now maps, then empties the validityExpression field of the group's
 * childInfo variable. The member list is read before the expression is emptied.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.action.ServerAction;

public class ConvertGroupToStatic extends ServerAction {

  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    Context groupContext = getDefiningContext();
    
    // Children are listed with the server's caller controller, while the "add" calls run with the
    // action's own caller controller.
    for(Context member: groupContext.getMappedChildren(LinkServer.getCallerController()))
    {
      groupContext.callFunction("add", getCallerController(), new Object[]{member.getPath()});
    }
    
    groupContext.setVariableField("childInfo", "validityExpression", "", getCallerController());
    return null;
  }
}
