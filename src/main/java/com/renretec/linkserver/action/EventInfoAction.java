/*
 * Shows details of an event definition. It calls the eventInfo function of the "utilities" context
 * with the target context path and the event name, then opens the returned table in an editor
 * titled with the acEventDefInfo text.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

public class EventInfoAction extends EventRelatedAction {

  @Override
  protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException {
    // The utilities context is resolved for the same caller as the action, as is the function
    // call.
    Context utilsContext = Server.getContextManager().get("utilities", getCallerController());
    DataTable info = utilsContext.callFunction("eventInfo", getCallerController(), new Object[] {con.getPath(), ed.getName()});
    getProcessor().editData(Lsres.get().getString("acEventDefInfo"), info, false, true);
  }

}
