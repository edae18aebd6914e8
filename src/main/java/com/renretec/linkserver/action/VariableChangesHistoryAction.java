/*
 * Shows the change history of one variable. It calls the variableHistory function of the utilities
 * context with the context path and the variable name, then opens the returned table in a data
 * editor titled from a resource string.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;

public class VariableChangesHistoryAction extends VariableRelatedAction
{
  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
  {
    Context utilsContext = Server.getContextManager().get("utilities", getCallerController());
    // Arguments are positional: the context path comes first, then the variable name. The record,
    // field and parameters are not used.
    DataTable history = utilsContext.callFunction("variableHistory", getCallerController(), new Object[]{con.getPath(), vd.getName()});
    getProcessor().editData(Lsres.get().getString("conVariableHistory"), history, false, true);
  }
}
