/*
 * Narrows EntityRelatedAction to events: the entity name is looked up as an event definition in
 * the resolved context and passed on to processEvent. The record and field columns are not used,
 * and an unknown event name stops processing with ContextException.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.server.ServerContext;

public abstract class EventRelatedAction extends EntityRelatedAction {

  @Override
  protected void processEntity(ServerContext con, String entity, DataRecord record, String field, ServerActionInput parameters) throws ContextException {
    EventDefinition ed = con.getEventDefinition(entity);

    if (ed == null) {
      throw new ContextException(Cres.get().getString("conEvtNotAvail") + entity);
    }

    processEvent(con, ed, parameters);
  }

  protected abstract void processEvent(final ServerContext con, final EventDefinition ed, final ServerActionInput parameters) throws ContextException;
}
