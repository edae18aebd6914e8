/*
 * Shows information about one variable. It calls the variableInfo function of the utilities
 * context with the context path and the variable name, then opens the returned table in a data
 * editor titled by the acVariableInfo resource.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;

public class VariableInfoAction extends VariableRelatedAction
{
    @Override
    protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
    {
      Context utilsContext = LinkServer.getContextManager().get("utilities", getCallerController());
      // The record, field and parameters go unused; only the context path and the variable name
      // are passed on.
      DataTable info = utilsContext.callFunction("variableInfo", getCallerController(), new Object[]{con.getPath(), vd.getName()});
      getProcessor().editData(Lsres.get().getString("acVariableInfo"), info, false, true);
    }
}
