/*
 * Turns a group's current mapped children into explicit members. It adds each child by path
 * through the group's "add" function, then clears the validityExpression field of the group's
 * childInfo variable.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Server;

import java.util.List;

public class ConvertGroupToStatic extends ServerAction {

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        Context groupContext = getDefiningContext();
        // The list is read once, before the expression is cleared, so the loop adds exactly the
        // children mapped at that moment.
        List<Context> mappedChildren = groupContext.getMappedChildren(Server.getCallerController());
        for (Context member : mappedChildren) {
            groupContext.callFunction("add", getCallerController(), member.getPath());
        }
        groupContext.setVariableField("childInfo", "validityExpression", "", getCallerController());
        // Returning null means this action produces no follow-up result.
        return null;
    }
}
