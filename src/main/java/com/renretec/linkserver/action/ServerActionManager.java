/*
 * Extends the shared action manager so that each server-side action registration first tries to
 * fire an "action" event in the administration context, then hands off to the base registration.
 * The event is a one-row table holding the caller's username, the numeric execution mode code, the
 * defining context's path, and the action definition's name and description. Any exception while
 * building or firing the event is logged and swallowed, so event reporting does not stop the
 * registration.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionContext;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionDirectory;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Server;

public class ServerActionManager extends ActionManager {
	
	public ServerActionManager(ActionDirectory actionDirectory) {
		super(actionDirectory);
	}
	
	/**
	 * Fires an "action" event in the administration context (if available) before registering the action execution.
	 */
	
	@Override
	protected ActionIdentifier registerAction(ActionContext actionContext, Action action, ActionExecutionMode mode) {
		try {
			// The administration context is found from the root of the action's defining context
			// using the server caller controller, not the action's own caller.
			Context administrationContext = actionContext.getDefiningContext().getRoot()
					.get("administration", Server.getCallerController());
			
			if (administrationContext != null) {
				// A missing caller controller puts a null username into the event instead of
				// failing.
				String username = actionContext.getCallerController() != null
						? actionContext.getCallerController().getUsername() : null;
				ActionDefinition def = actionContext.getActionDefinition();
				
				// Actions lacking a name or a description are registered without any event.
				if (def.getName() != null && def.getDescription() != null) {
					// The value order must match the field order of the administration context's
					// "action" event format.
					DataTable eventData = new SimpleDataTable(
							administrationContext.getEventDefinition("action").getFormat(),
							new Object[]{username, Integer.valueOf(mode.getCode()),
									actionContext.getDefiningContext().getPath(), def.getName(), def.getDescription()});
					administrationContext.fireEvent("action", EventLevel.INFO, eventData);
				}
			}
		} catch (Exception ex) {
			Log.CONTEXT_ACTIONS.error("Error registering action execution", ex);
		}
		
		// Reached after both the event path and the logged-failure path, so the identifier comes
		// from the base manager either way.
		return super.registerAction(actionContext, action, mode);
	}
	
}
