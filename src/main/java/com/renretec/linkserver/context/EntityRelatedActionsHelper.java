/*
 * Registers the actions that the context manager offers on variables and events. Each descriptor
 * combines an optional context path mask, an optional entity or group filter, an action group, an
 * action name, a localized title and a short key. The two static methods build their descriptors
 * and pass them one at a time to addVariableAction or addEventAction, and they keep no state of
 * their own.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

public class EntityRelatedActionsHelper
{

	
	
	
	
	
	public static void initVariableActions()
	{
		String mask, allowedEntities;
		EntityRelatedActionDescriptor ac;
		
		mask = ContextUtils.deviceContextPath("*", "*");
		// This descriptor applies only to variables on paths that match the device context path
		// with both segments wildcarded, and only to the remote entity group.
		ac = new EntityRelatedActionDescriptor(mask, EntityGroupHelper.createGroupName("remote"), null, "editVariableSyncOptions", Lsres.get().getString("devEditSyncOptions"), "var_sync");
		Server.getContextManager().addVariableAction(ac);
	
		ac = new EntityRelatedActionDescriptor(null, null, "utilities", "variableHistory", Lsres.get().getString("acViewChangeHistory"), "cm_history");
		Server.getContextManager().addVariableAction(ac);
		
		ac = new EntityRelatedActionDescriptor(null, null, "utilities", "variableInfo", Lsres.get().getString("acViewVariableInfo"), "cm_variable");
		Server.getContextManager().addVariableAction(ac);
		
		mask = ContextUtils.deviceContextPath("*", "*");
		// The two group names are joined by a single space into one string, which is passed as the
		// allowed-entities argument, so the statistics action names both the remote and the custom
		// group.
		allowedEntities = EntityGroupHelper.createGroupName("remote") + " " + EntityGroupHelper.createGroupName("custom");
		ac = new EntityRelatedActionDescriptor(mask, allowedEntities, null, "viewStatistics", Lsres.get().getString("devViewStatistics"), "var_statistics");
		Server.getContextManager().addVariableAction(ac);
		
		ac = new EntityRelatedActionDescriptor(null, "activeAlerts", "events", "acknowledgeAlert", Lsres.get().getString("acAckAlert"), null);
		Server.getContextManager().addVariableAction(ac);
		
		mask = ContextUtils.alertContextPath("*", "*");
		// acknowledgeAlert is registered twice: first for activeAlerts with no path mask, then for
		// activeInstances limited to alert context paths with both segments wildcarded.
		ac = new EntityRelatedActionDescriptor(mask, "activeInstances", "events", "acknowledgeAlert", Lsres.get().getString("acAckAlert"), null);
		Server.getContextManager().addVariableAction(ac);
	}

	
	public static void initEventActions()
	{
		EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, "utilities", "eventInfo", Lsres.get().getString("acViewEventDef"), "cm_event");
		Server.getContextManager().addEventAction(ac);
	}
}
