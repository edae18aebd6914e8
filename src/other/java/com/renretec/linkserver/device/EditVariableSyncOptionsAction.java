/*
 * Lets a user edit the synchronization options of one variable: it finds that variable's row in
 * the context's settingSyncOptions table, shows it in an editor limited to one record with the
 * name and description columns hidden, and writes the edited values back into the full table. If
 * no row exists or the editor returns null, nothing changes.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;

public class EditVariableSyncOptionsAction extends VariableRelatedAction
{
  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
  {
    DataTable syncOptions = con.getVariable("settingSyncOptions", getCallerController());
    DataRecord rec = syncOptions.select("name", vd.getName());
    
    if (rec == null)
    {
      return;
    }
    
    // The format is cloned so hiding fields and fixing the record count do not change the stored
    // table's format.
    TableFormat format = rec.getFormat().clone();
    format.getField("name").setHidden(true);
    format.getField("description").setHidden(true);
    format.setMinRecords(1).setMaxRecords(1);
    
    DataTable data = new DataTable(format);
    
    DataTableReplication.copy(rec.wrap(), data);
    
    data = getProcessor().editData(Lsres.get().getString("devSyncOptions"), data, "var_sync", "ls_devices_settings_sync_options", null);
    
    if (data == null)
    {
      return;
    }
    
    // The edited values go into the row of the original table, so the other variables' rows are
    // kept when the whole table is saved.
    DataTableReplication.copyRecord(data.rec(), rec);
    
    con.setVariable("settingSyncOptions", getCallerController(), syncOptions);
  }
}
