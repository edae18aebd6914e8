/*
 * Narrows the entity step of an entity-related action to variables. The entity name is resolved to
 * a variable definition of the given context, and subclasses receive that definition through
 * processVariable.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.server.ServerContext;

public abstract class VariableRelatedAction extends EntityRelatedAction {
	
	@Override
	protected void processEntity(ServerContext con, String entity, DataRecord record, String field,
			ServerActionInput parameters) throws ContextException {
		VariableDefinition vd = con.getVariableDefinition(entity);
		
		// An unknown variable name ends the action with a ContextException whose message is the
		// localized not-available text followed directly by the name.
		if (vd == null) {
			throw new ContextException(Cres.get().getString("conVarNotAvail") + entity);
		}
		
		processVariable(con, vd, record, field, parameters);
	}
	
	protected abstract void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field,
			ServerActionInput parameters) throws ContextException;
}
