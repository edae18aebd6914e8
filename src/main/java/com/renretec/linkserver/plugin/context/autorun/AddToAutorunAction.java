/*
 * Adds autorun entries for source contexts picked or dropped onto the autorun container that
 * defines this action. For each source, it asks the utilities context which actions suit that
 * source's path and shows a one-row form to pick one. It then calls the container's create
 * function with a fresh child name, default parameters and a description. A source is skipped,
 * without affecting the others, if it has no suitable actions, the form is cancelled or nothing is
 * picked.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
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
      AutorunActionsContext autorunContext = (AutorunActionsContext) getDefiningContext();

      // Each returned context is handled on its own pass of the loop, so a multi-source drop
      // creates one autorun entry per source.
      List<ServerContext> cons = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), params, getCallerController());
      for (ServerContext con : cons)
      {
        // The actionsByMask function is called with the source path. An empty result only shows a
        // message and moves on to the next source.
        DataTable availableActions = Server.getContextManager().get("utilities", getCallerController()).callFunction("actionsByMask", getCallerController(), con.getPath(), true);
        if (availableActions.getRecordCount() == 0)
        {
          getProcessor().showMessage(getDefiningContext().getDescription(), Lsres.get().getString("autorunNoSuitableActions"), 3);
          continue;
        }

        String actionFieldName = "action";
        FieldFormat ff = FieldFormat.create(actionFieldName, 'S');
        ff.setDescription(Lsres.get().getString("autorunActionToAutorun"));
        // LinkedHashMap keeps the order of the returned rows, so the choice list shows actions in
        // the order the function listed them.
        Map<Object, String> selValues = new LinkedHashMap<Object, String>();

        for (DataRecord rec : availableActions)
        {
          selValues.put(rec.getString("value"), rec.getString("description"));
        }

        ff.setSelectionValues(selValues);
        // Non-extendable selection values limit the field to the listed action names.
        ff.setExtendableSelectionValues(false);

        TableFormat rf = new TableFormat(ff);
        // Setting both min and max to 1 makes the form hold exactly one row, which rec() reads
        // below.
        rf.setMinRecords(1);
        rf.setMaxRecords(1);

        DataTable t = new DataTable(rf, true);
        DataTable selectedTable = getProcessor().editData(getDefiningContext().getDescription(), t, "st_autorun", "ls_conref_autorun_a_add", null);

        // editData returns null when the user cancels the form.
        if (selectedTable == null)
        {
          continue;
        }

        String selectedActionName = selectedTable.rec().getString(actionFieldName);

        if (selectedActionName == null)
        {
          continue;
        }

        // The description is looked up in the same table the choices came from, keyed by the
        // chosen value.
        String selectedActionDesc = availableActions.select("value", selectedActionName).getString("description");

        String cname = autorunContext.generateChildName();

        // Default input for the chosen action is built against this single source context.
        DataTable data = ActionInputHelper.findMatchingParameters(Collections.singletonList(con), selectedActionName, true, getCallerController());

        // For example, "Restart" + " " + the "in" string + " " + "Device A" is cut to at most 100
        // characters.
        String description = StringUtils.truncate(selectedActionDesc + " " + Cres.get().getString("in") + " " + con.getDescription(), 100);

        autorunContext.callFunction("create", getCallerController(), cname, description, con.getPath(), selectedActionName, true, data);
      }

      return null;
    } catch (Exception ex)
    {
      // Any failure, including from the create call, stops the remaining sources.
      throw new ContextRuntimeException(ex);
    }
  }

}
