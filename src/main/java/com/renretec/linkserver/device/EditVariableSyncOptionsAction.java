/*
 * Lets a user edit one variable's synchronization options: it finds that variable's row in the
 * context's settingSyncOptions table, shows it as a single-record editor with name and description
 * hidden, and writes the whole table back once the editor returns data.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;

public class EditVariableSyncOptionsAction extends VariableRelatedAction
{
  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters)
          throws ContextException
  {
    DataTable syncOptions = con.getVariable("settingSyncOptions", getCallerController());

    DataRecord rec = syncOptions.select("name", vd.getName());

    // No row for this variable means there is nothing to edit.
    if (rec == null)
    {
      return;
    }

    // The format is cloned so hiding fields and fixing one record leave the stored table's format
    // alone.
    TableFormat format = rec.getFormat().clone();

    format.getField("name").setHidden(true);
    format.getField("description").setHidden(true);
    format.setMinRecords(1);
    format.setMaxRecords(1);

    DataTable data = new SimpleDataTable(format);

    DataTableReplication.copy(rec.wrap(), data, true, true);

    data = getProcessor().editData(Lsres.get().getString("devSyncOptions"), data, "var_sync", "ls_devices_settings_sync_options", null);

    // A null result leaves the variable untouched.
    if (data == null)
    {
      return;
    }

    // Edited values go into the selected row in place, so writing syncOptions back keeps all other
    // rows as they were.
    DataTableReplication.copyRecord(data.rec(), rec);

    con.setVariable("settingSyncOptions", getCallerController(), syncOptions);
  }
}
