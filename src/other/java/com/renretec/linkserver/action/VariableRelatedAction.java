/*
 * Narrows entity-related actions to variables. processEntity treats the entity as a variable name,
 * resolves its definition on the context and hands it, with the other arguments unchanged, to the
 * subclass hook processVariable.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.server.ServerContext;

public abstract class VariableRelatedAction extends EntityRelatedAction
{
    /**
     * Called only with a definition that processEntity has found, so vd is never null here.
     */
    protected abstract void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException;

    @Override
    protected void processEntity(ServerContext con, String entity, DataRecord record, String field, ServerActionInput parameters) throws ContextException
    {
      VariableDefinition vd = con.getVariableDefinition(entity);
      
      // An unknown variable name fails before the subclass runs, with the conVarNotAvail message
      // followed directly by the name.
      if (vd == null)
        throw new ContextException(Cres.get().getString("conVarNotAvail") + entity);
  
      processVariable(con, vd, record, field, parameters);
    }
  
}
