/*
 * Base class for actions applied to entities listed in the input rows. For every record it reads
 * the context path, entity name, optional nested record and field, resolves that context for the
 * caller and passes them to processEntity. The first context that cannot be resolved stops
 * processing with ContextException, and earlier rows stay processed. The action result is always
 * null.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;

public abstract class EntityRelatedAction extends ServerAction {

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    for (DataRecord rec : parameters.getData()) {
      String context = rec.getString("context");
      String entity = rec.getString("entity");
      DataTable table = rec.getDataTable("record");
      // An empty "record" column gives a null record rather than an error.
      DataRecord record = table != null ? table.rec() : null;
      String field = rec.getString("field");

      ServerContext con = Server.getContextManager().get(context, getCallerController());

      if (con == null) {
        throw new ContextException(Cres.get().getString("conNotAvail") + context);
      }

      processEntity(con, entity, record, field, parameters);
    }

    return null;
  }

  protected abstract void processEntity(final ServerContext con, final String entity, final DataRecord record, final String field, final ServerActionInput parameters) throws ContextException;

}
