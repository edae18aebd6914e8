/*
 * Exposes sending an SNMP trap as a server function. The function's implementation builds an
 * SnmpTrap from the call parameters and returns what its send() yields. A root-context action
 * calls that function by name on the given context. Only IOException is turned into a
 * ContextException.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;

import java.io.IOException;

public class SnmpTrapSender
{
  /**
   * Name shared by the function, its action and the localized description key.
   */
  public static final String F_SEND_SNMP_TRAP = "sendSnmpTrap";

  /**
   * Registers the function on the given context and a root-level action that calls it, both
   * limited to manager permissions.
   */
  public static void install(Context networkManagementContext)
  {
    // Input format is SnmpTrap's send-trap format and output is its inform-response format, so
    // callers get the table send() returns.
    FunctionDefinition fd = new FunctionDefinition(F_SEND_SNMP_TRAP, SnmpTrap.FIFT_SEND_SNMP_TRAP, SnmpTrap.FOFT_SNMP_INFORM_RESPONSE, Lres.get().getString(F_SEND_SNMP_TRAP));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    FunctionImplementation fi = new FunctionImplementation()
    {
      // Only the parameters table is used; context, caller and request controller are ignored.
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController rc, DataTable parameters) throws ContextException
      {
        return sendTrapSafely(parameters);
      }
    };
    fd.setImplementation(fi);
    networkManagementContext.addFunctionDefinition(fd);

    ServerContext rootContext = Server.getContextManager().getRoot();
    // The action finds the function by name on networkManagementContext, so that function must be
    // registered there, as done above.
    CallFunctionAction action = new CallFunctionAction
    (
        F_SEND_SNMP_TRAP, 
        Lres.get().getString(F_SEND_SNMP_TRAP), 
        networkManagementContext, 
        F_SEND_SNMP_TRAP
    );
    
    action.setGroup(Lres.get().getString("networkManagementActionsGroup"));
    // The dialog lets the user fill in the trap fields before the call, and the returned table is
    // shown afterwards.
    action.setShowParamsDialog(true);
    action.setShowResult(true);
    action.setPermissions(ServerPermissionChecker.getManagerPermissions());
    rootContext.addActionDefinition(action);
  }

  /**
   * Wraps I/O failures in ContextException so that callers of the function receive a context-level
   * error.
   */
  static DataTable sendTrapSafely(DataTable parameters) throws ContextException
  {
    try
    {
      // Each call builds a new SnmpTrap, so calls share no state here.
      return new SnmpTrap(parameters).send();
    } catch (IOException ex)
    {
      throw new ContextException(Lres.get().getString("unableToSendSnmpTrap"), ex);
    }
  }
}
