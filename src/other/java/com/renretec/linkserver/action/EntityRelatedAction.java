/*
 * Base for actions that operate on entities named in input rows. Each row supplies a context path,
 * an entity name, an optional nested record and a field name. The row's context is resolved for
 * the caller, and a missing context throws. Subclasses receive each row through processEntity.
 * Rows are handled in order, so a failure stops the remaining rows.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;

public abstract class EntityRelatedAction extends ServerAction
{
    
    protected abstract void processEntity(ServerContext con, String entity, DataRecord record, String field, ServerActionInput parameters) throws ContextException;
    
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
        for (DataRecord rec : parameters.getData())
        {
            String context = rec.getString("context");
            String entity = rec.getString("entity");
            DataTable table = rec.getDataTable("record");
            // The record is null when the row carries no "record" table.
            DataRecord record = table != null ? table.rec() : null;
            String field = rec.getString("field");
            
            ServerContext con = (ServerContext) LinkServer.getContextManager().get(context, getCallerController());
            
            if (con == null)
            {
                throw new ContextException(Cres.get().getString("conNotAvail") + context);
            }
            
            processEntity(con, entity, record, field, parameters);
        }
        
        return null;
    }
}
