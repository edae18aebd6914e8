/*
 * Lets the user pick a script context, import a data table, and run that script's execute action
 * with the table as its input. The selection dialog starts in the caller's scripts folder when a
 * username is known. Cancelling at any step returns null, and any failure is rethrown as a
 * ContextException.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.AbstractImportAction;

public class ImportByScriptAction extends AbstractImportAction
{

  @Override
  public ActionResult execute(ServerActionInput params) throws ContextException
  {
    try
    {
      // Without a username there is no per-user folder, so the selector gets null as its starting
      // path.
      String expanded = getCallerController().getUsername() != null ? ContextUtils.scriptsContextPath(getCallerController().getUsername()) : null;
      String context = getProcessor().selectContext(Lsres.get().getString("acSelectImportScript"), ScriptContext.class, null, expanded);
      
      if (context == null)
        return null;
      
      ServerContext scriptContext = Server.getContextManager().get(context, getCallerController());
      if (scriptContext == null)
        return null;
      
      DataTable data = importGenericDataTable(Cres.get().getString("ieScriptImportDataHelp"));
      if (data == null)
        return null;
      
      // Redirects to the execute action that ScriptContext.setupMyself registers, which calls the
      // script's execute function with the imported table as its parameters.
      return redirect(scriptContext, scriptContext.getActionDefinition("execute"), new ServerActionInput(data));
    } catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
}
