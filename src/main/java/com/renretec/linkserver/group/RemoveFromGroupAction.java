/*
 * Server action that removes one context from a group by calling the group context's remove
 * function with the target path taken from the action input.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;

public class RemoveFromGroupAction extends ServerActionDefinition
{
	private final DefaultGroupContext groupContext;

	public RemoveFromGroupAction(String name, String description, DefaultGroupContext groupContext)
	{
		super(name, description, RemoveFromGroupActionImpl.class);

		// A group context is required; its path becomes the execution group.
		if (groupContext == null)
			throw new IllegalArgumentException("Group context is null");

		this.groupContext = groupContext;
		setExecutionGroup(groupContext.getPath());
	}

	public static class RemoveFromGroupActionImpl extends ServerAction
	{
		@Override
		public ActionResult execute(ServerActionInput parameters) throws ContextException
		{
			RemoveFromGroupAction def = (RemoveFromGroupAction) getActionDefinition();

			// Anything other than exactly one input record is ignored, and nothing is removed.
			if (parameters.getData().getRecordCount() != 1)
				return null;

			String targetContext = parameters.getData().rec().getString("targetContext");

			def.groupContext.callFunction("remove", getCallerController(), targetContext);

			return null;
		}
	}
}
