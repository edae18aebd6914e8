/*
 * Registers a manager-only executeRemoteScript function in the utilities context, plus a matching
 * action in the root context that calls it. install looks both contexts up through the given
 * context manager. The function's implementation hands each call's parameter table to a new
 * RemoteScript and returns the table it builds.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class RemoteExecutor
{
	public static final String F_EXECUTE_REMOTE_SCRIPT = "executeRemoteScript";

	public static void install(ContextManager aContextManager, CallerController aCallerController)
	{
		Context utilitiesContext = aContextManager.get("utilities", aCallerController);
		
		// Input and output formats come from RemoteScript, so the action's dialog and the returned
		// table share one field layout.
		FunctionDefinition fd = new FunctionDefinition(F_EXECUTE_REMOTE_SCRIPT, RemoteScript.getInputFormat(), RemoteScript.getOutputFormat(), Lres.get().getString("executeRemoteString"));
		fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
		
		fd.setImplementation(new FunctionImplementation()
		{
			@Override
			public DataTable execute(Context aContext, FunctionDefinition aDefinition, CallerController aCallerController, RequestController aRequestController, DataTable aParameters) throws ContextException
			{
				try
				{
					// A new RemoteScript per call keeps no state between invocations, and any
					// exception it raises is rethrown as a ContextException carrying the localized
					// message and the original cause.
					RemoteScript rs = new RemoteScript(aParameters);
					return rs.execute();
				}
				catch (Exception ex)
				{
					throw new ContextException(Lres.get().getString("unableToExecuteRemoteScript"), ex);
				}
				
			}
		});
		
		utilitiesContext.addFunctionDefinition(fd);
	
		ServerContext rootContext = (ServerContext) aContextManager.getRoot();
		// The action refers to the function by the utilities context and the name
		// F_EXECUTE_REMOTE_SCRIPT, so both must match what was just registered. Showing the
		// parameter dialog lets users fill in the script form, and showing the result displays the
		// output table.
		CallFunctionAction executeRemoteScript = new CallFunctionAction(F_EXECUTE_REMOTE_SCRIPT, Lres.get().getString("executeRemoteString"), utilitiesContext, F_EXECUTE_REMOTE_SCRIPT);
		executeRemoteScript.setGroup(Lres.get().getString("networkManagementActionsGroup"));
		executeRemoteScript.setShowParamsDialog(true);
		executeRemoteScript.setShowResult(true);
		// Uses the same manager permissions as the function it calls.
		executeRemoteScript.setPermissions(ServerPermissionChecker.getManagerPermissions());
		rootContext.addActionDefinition(executeRemoteScript);
		
	}
}
