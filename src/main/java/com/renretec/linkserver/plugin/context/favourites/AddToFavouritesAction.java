/*
 * Lets the user pick source contexts and, for each one, choose one of the actions that the
 * "utilities" context's actionsByMask function returns for that context's path. It then asks the
 * defining favourites container to create a child favourite pointing at that context and action.
 * For each source it builds a one-field, one-row table whose selection values come from the
 * returned records' "value" and "description" fields, and the user edits that table in a dialog. A
 * cancelled dialog or an empty choice skips that source. Any exception is rethrown wrapped in
 * ContextRuntimeException.
 */
package com.renretec.linkserver.plugin.context.favourites;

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

public class AddToFavouritesAction extends ServerAction
{
  @Override
  public ActionResult execute(ServerActionInput params)
  {
    // The cast expects the action to be defined on a FavouritesContext, which is where
    // constructCreateActionDefinition registers it.
    FavouritesContext ctx = (FavouritesContext) getDefiningContext();
    
    try
    {
      // Sources come from drag-and-drop or from a selection prompt labelled conSelectSource; an
      // empty list skips the loop and the action returns null.
      List<ServerContext> cons = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), params, getCallerController());
      
      for (ServerContext con : cons)
      {
        DataTable availableActions = Server.getContextManager().get("utilities", getCallerController()).callFunction("actionsByMask", getCallerController(), new Object[] {con.getPath(), true});
        
        // If no action is available, a level-3 message is shown and the loop moves on to the next
        // source instead of failing the whole batch.
        if (availableActions.getRecordCount() == 0)
        {
          getProcessor().showMessage(ctx.getDescription(), Lsres.get().getString("autorunNoSuitableActions"), 3);
          continue;
        }
        
        String actionFieldName = "action";
        FieldFormat ff = FieldFormat.create(actionFieldName, 'S');
        ff.setDescription(Lsres.get().getString("favActionToAddToFavourites"));
        
        // LinkedHashMap keeps the order that actionsByMask returned; a duplicate "value" keeps its
        // first position but takes the last description.
        Map<Object, String> selValues = new LinkedHashMap<Object, String>();
        for (DataRecord rec : availableActions)
        {
          selValues.put(rec.getString("value"), rec.getString("description"));
        }
        ff.setSelectionValues(selValues);
        // The list is not extendable, so the user can only choose one of the listed actions.
        ff.setExtendableSelectionValues(false);
        
        // Min and max records of 1 force exactly one row, so rec() below reads that row.
        TableFormat rf = new TableFormat(ff);
        rf.setMinRecords(1);
        rf.setMaxRecords(1);
        
        DataTable t = new DataTable(rf, true);
        
        // A null result is treated as a cancel for this source.
        DataTable selectedTable = getProcessor().editData(ctx.getDescription(), t, "st_favourite", "ls_conref_favourites_a_add", null);
        if (selectedTable == null) continue;          

        String  selectedActionName = selectedTable.rec().getString(actionFieldName);
        if (selectedActionName == null) continue;
        // The selection is limited to listed values, so looking the chosen value up in
        // availableActions recovers its description.
        String selectedActionDesc = availableActions.select("value", selectedActionName).getString("description");
        
        String cname = ctx.generateChildName();
        DataTable data = ActionInputHelper.findMatchingParameters(Collections.singletonList(con), selectedActionName, true, getCallerController());
        // Example: action description "Reset" on a context described "Device A" gives "Reset in
        // Device A", using the localized "in", then truncated to 100 characters.
        String description = StringUtils.truncate(selectedActionDesc + " " + Cres.get().getString("in") + " " + con.getDescription(), 100);
        // The values are passed positionally and must follow the create function's input order;
        // data holds the parameters that findMatchingParameters found for the chosen action on
        // this context.
        ctx.callFunction("create", getCallerController(), new Object[] {cname, description, con.getPath(), selectedActionName, true, data});
      }
    } catch (Exception ex)
    {
      throw new ContextRuntimeException(ex);
    }
    return null;
  }
  
}
