/*
 * Lets the user pick one or more source contexts, choose for each one an action it supports, and
 * creates an entry in the AutorunActionsContext that runs that action on that context. For each
 * source context it lists available actions through the utilities context, shows a one-record
 * selection table, matches execution parameters for the chosen action, and calls the defining
 * context's create function.
 */
package com.renretec.linkserver.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.aggregate.common.action.ServerAction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddToAutorunAction extends ServerAction
{

  @Override
  public ActionResult execute(ServerActionInput params)
  {
    try
    {
      // The action must be defined in an AutorunActionsContext; otherwise the cast fails and the
      // exception is rethrown wrapped as a ContextRuntimeException.
      AutorunActionsContext autorunContext = (AutorunActionsContext) getDefiningContext();

      List<ServerContext> cons = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), params, getCallerController());

      for (ServerContext con : cons)
      {

        // Fetch supported actions.
        DataTable availableActions = Server.getContextManager().get("utilities", getCallerController()).callFunction("actionsByMask", getCallerController(), con.getPath(), true);

        // A context with no suitable actions gets a message and is skipped; the loop goes on with
        // the next one.
        if (availableActions.getRecordCount() == 0)
        {
          getProcessor().showMessage(getDefiningContext().getDescription(), Lsres.get().getString("autorunNoSuitableActions"), 3);
          continue;
        }

        String actionFieldName = "action";

        FieldFormat ff = FieldFormat.create(actionFieldName, 'S');
        ff.setDescription(Lsres.get().getString("autorunActionToAutorun"));
        Map<Object, String> selValues = new LinkedHashMap<Object, String>();

        // Each record of the actionsByMask result supplies an action name as the key and its
        // description as the label.
        for (DataRecord rec : availableActions)
          selValues.put(rec.getString("value"), rec.getString("description"));

        ff.setSelectionValues(selValues);
        // Non-extendable selection values limit the user to the listed actions.
        ff.setExtendableSelectionValues(false);

        TableFormat rf = new TableFormat(ff);
        // Exactly one record is required, so the dialog returns a single chosen action.
        rf.setMinRecords(1);
        rf.setMaxRecords(1);
        DataTable t = new DataTable(rf, true);

        // Let user choose an action.
        DataTable selectedTable = getProcessor().editData(getDefiningContext().getDescription(), t, "st_autorun", "ls_conref_autorun_a_add", null);

        // A null result from editData leaves this context without a new entry.
        if (selectedTable != null)
        {
          String selectedActionName = selectedTable.rec().getString(actionFieldName);
          String selectedActionDesc = availableActions.select("value", selectedActionName).getString("description");

          if (selectedActionName != null)
          {
            con.getActionDefinition(selectedActionName);

            String cname = autorunContext.generateChildName();

            DataTable data = ActionInputHelper.findMatchingParameters(Collections.singletonList(con), selectedActionName, true, getCallerController());

            // The new child's description combines the action description and the context
            // description, for example "Reset in Device 1".
            autorunContext.callFunction("create", getCallerController(), cname, selectedActionDesc + " " + Cres.get().getString("in") + " " + con.getDescription(), con.getPath(), selectedActionName, true, data);

          }
        }
      }

      // The result of each create call is not returned; the action itself returns null.
      return null;
    }
    catch (Exception ex)
    {
      throw new ContextRuntimeException(ex);
    }
  }
}
