/*
 * Variable-related action that calls the "utilities" context's variableInfo function for the
 * chosen variable. It shows the returned table in an edit-data dialog titled with the localized
 * variable-info string.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;

public class VariableInfoAction extends VariableRelatedAction {
	
	@Override
	protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field,
			ServerActionInput parameters) throws ContextException {
		Context utilsContext = Server.getContextManager().get("utilities", this.getCallerController());
		
		// Passes the context path and the variable name. This action's caller controller is used
		// both to look up the utilities context and to call the function.
		DataTable info = utilsContext.callFunction("variableInfo", this.getCallerController(),
				new Object[]{con.getPath(), vd.getName()});
		
		this.getProcessor().editData(Cres.get().getString("acVariableInfo"), info, false, true);
	}
}
