/*
 * Lets a user add favourites for the source contexts that the processor fetches for this action.
 * For each source context, it asks the utilities context which actions fit that context's path and
 * shows a one-row dialog to pick one. It then calls the favourites context's create function with
 * a generated child name, a readable description, the context path as mask, the chosen action and
 * the parameters matched for it. A context with no suitable actions, or one where no action is
 * chosen, is skipped, and the loop goes on to the next context.
 */
package com.renretec.linkserver.favourite;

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

public class AddToFavouritesAction extends ServerAction {
    @Override
    public ActionResult execute(ServerActionInput params) {
        // The defining context is the favourites container, because the add action is registered
        // there. Its description titles every message and dialog.
        FavouritesContext ctx = (FavouritesContext) getDefiningContext();

        try {
            List<ServerContext> cons = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), params, getCallerController());

            for (ServerContext con : cons) {
                DataTable availableActions = Server.getContextManager().get("utilities", getCallerController())
                        .callFunction("actionsByMask", getCallerController(), con.getPath(), true);

                if (availableActions.getRecordCount() == 0) {
                    getProcessor().showMessage(ctx.getDescription(), Lsres.get().getString("autorunNoSuitableActions"), 3);
                    continue;
                }

                String actionFieldName = Favourite.FIELD_ACTION;

                FieldFormat ff = FieldFormat.create(actionFieldName, 'S');

                ff.setDescription(Lsres.get().getString("favActionToAddToFavourites"));

                // LinkedHashMap keeps the choices in the order actionsByMask returned them,
                // mapping each action's value to its description.
                Map<Object, String> selValues = new LinkedHashMap<Object, String>();

                for (DataRecord rec : availableActions) {
                    selValues.put(rec.getString("value"), rec.getString("description"));
                }

                ff.setSelectionValues(selValues);

                // Stops the user entering a value that is not in the list.
                ff.setExtendableSelectionValues(false);

                TableFormat rf = new TableFormat(ff);

                // A minimum and maximum of one make the dialog edit exactly one row.
                rf.setMinRecords(1);

                rf.setMaxRecords(1);

                DataTable t = new DataTable(rf, true);

                DataTable selectedTable = getProcessor().editData(ctx.getDescription(), t, "st_favourite", "ls_conref_favourites_a_add", null);

                // A null table means the dialog returned nothing, so no favourite is created for
                // this context.
                if (selectedTable != null) {
                    String selectedActionName = selectedTable.rec().getString("action");

                    if (selectedActionName == null) {
                        continue;
                    }

                    String selectedActionDesc = availableActions.select("value", selectedActionName).getString("description");

                    con.getActionDefinition(selectedActionName);

                    String cname = ctx.generateChildName();

                    DataTable data = ActionInputHelper.findMatchingParameters(Collections.singletonList(con), selectedActionName, true, getCallerController());

                    // The description reads as "<action description> <localized 'in'> <context
                    // description>". The context path becomes the favourite's mask.
                    ctx.callFunction("create", getCallerController(), cname, selectedActionDesc + " " + Cres.get().getString("in") + " " + con.getDescription(), con.getPath(),
                            selectedActionName, true, data);
                }
            }

            return null;
        } catch (Exception ex) {
            throw new ContextRuntimeException(ex);
        }
    }
}
