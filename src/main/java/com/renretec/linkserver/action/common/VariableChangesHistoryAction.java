/*
 * Shows the change history of one variable: it calls the "variableHistory" function of the
 * "utilities" context and opens the returned table in the processor's data editor under a
 * localized title.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.VariableRelatedAction;

public class VariableChangesHistoryAction extends VariableRelatedAction
{
  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field,
          ServerActionInput parameters) throws ContextException
  {
    // The utilities context is looked up with the caller's controller, so lookup and function call
    // share the same permissions.
    Context utilsContext = Server.getContextManager().get("utilities", getCallerController());

    // A variable with no format counts as single-record, so multiRecord is false when getFormat()
    // is null.
    boolean multiRecord = vd.getFormat() != null && !vd.getFormat().isSingleRecord();
    
    // Positional arguments: context path, variable name, two nulls, then the multi-record flag.
    DataTable history = utilsContext.callFunction("variableHistory", getCallerController(), new Object[]{con.getPath(), vd.getName(), null, null, multiRecord});
    
    getProcessor().editData(Lsres.get().getString("conVariableHistory"), history, false, true);
  }
}
