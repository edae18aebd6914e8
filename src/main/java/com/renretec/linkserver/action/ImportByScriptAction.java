/*
 * Lets the user pick a script context, imports a generic data table, and hands that table to the
 * script's "execute" action through a redirect. A null from the selection, the context lookup or
 * the import ends the action with no result. Any exception is wrapped in a ContextException.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.script.ScriptContext;

public class ImportByScriptAction extends AbstractImportAction {
  
  @Override
  public ActionResult execute(ServerActionInput params) throws ContextException {
    try {
      // The caller's scripts context name is passed to the selector; null when the caller has no
      // username.
      String expanded = getCallerController().getUsername() != null ? ContextUtils.scriptsContextName(getCallerController().getUsername()) : null;
      
      String context = getProcessor().selectContext(Lsres.get().getString("acSelectImportScript"), ScriptContext.class, null, expanded);
      
      if (context == null) return null;
      
      ServerContext scriptContext = Server.getContextManager().get(context, getCallerController());
      
      if (scriptContext == null) return null;
      
      DataTable data = importGenericDataTable(Cres.get().getString("ieScriptImportDataHelp"));
      
      if (data == null) return null;
      
      // The redirect's result is returned as this action's result.
      return redirect(scriptContext, scriptContext.getActionDefinition("execute"), new ServerActionInput(data));
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
}
