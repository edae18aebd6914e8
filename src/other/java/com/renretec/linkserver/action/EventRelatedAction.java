/*
 * Narrows entity actions to events. The entity name is looked up as an event definition in the
 * resolved context, and a missing event throws ContextException with the name appended. Only the
 * context, definition and parameters reach processEvent; the row's record and field are not passed
 * on.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.server.ServerContext;

public abstract class EventRelatedAction extends EntityRelatedAction
{
    
    protected abstract void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException;
    
    @Override
    protected void processEntity(ServerContext con, String entity, DataRecord record, String field, ServerActionInput parameters) throws ContextException
    {
        EventDefinition ed = con.getEventDefinition(entity);
        
        if (ed == null)
        {
            throw new ContextException(Cres.get().getString("conEvtNotAvail") + entity);
        }
        
        processEvent(con, ed, parameters);
    }
}
