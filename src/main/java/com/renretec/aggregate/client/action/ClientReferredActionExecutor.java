/*
 * Runs the action named by a Reference on every context its context mask matches. The mask is
 * expanded through the device controller's context manager, and each match is invoked via
 * InvokeActionOperation with the given data table. The instance method adapts the RemoteConnector
 * interface to the static form by casting.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;

import java.util.List;

public class ClientReferredActionExecutor implements ReferredActionExecutor
{
  public static boolean executeAction(Reference ref, AggreGateDeviceController controller, DataTable dt)
  {
    // A reference with no context part does nothing and reports false.
    if (ref.getContext() == null)
    {
      return false;
    }

      List<Context> contexts = ContextUtils.expandMaskToContexts(ref.getContext(), controller.getContextManager(), null);
      
      // An empty match throws instead of returning false, so false only ever means the reference
      // lacked a context.
      if (contexts.size() == 0)
      {
        throw new IllegalArgumentException("Mask '" + ref.getContext() + "' does not match any available context");
      }

      // Invokes sequentially; an exception for one context ends the loop, leaving later contexts
      // uninvoked.
      for (Context context : contexts)
      {
        InvokeActionOperation.invoke(ref.getEntity(), context, controller, dt);
      }
      
    return true;
  }

  public boolean executeReferredAction(Reference ref, RemoteConnector controller, DataTable dt)
  {
    // Throws ClassCastException for connectors that aren't AggreGateDeviceController instances.
    return executeAction(ref, (AggreGateDeviceController) controller, dt);
  }
}
